/*
 * Stand-in for the older Motorola file API (a device library that cannot be had): the members that
 * MotorolaFileSystem calls, in the shape it calls them. The program uses it only on those phones;
 * on MicroEmulator file:// connections are JSR-75 ones and FileSystem serves them.
 */
package com.motorola.io;

import java.io.IOException;

import javax.microedition.io.StreamConnection;

public interface FileConnection extends StreamConnection {
	boolean exists();

	void create() throws IOException;

	void delete() throws IOException;

	void mkdir() throws IOException;

	boolean rename(String newUrl) throws IOException;

	String[] list() throws IOException;

	String getPath();

	long directorySize(boolean includeSubDirs) throws IOException;

	long fileSize() throws IOException;

	long availableSize();

	long totalSize();

	long lastModified();

	boolean isHidden();

	boolean canRead();

	boolean canWrite();

	void setHidden(boolean hidden) throws IOException;

	void setWriteable(boolean writable) throws IOException;
}
