/*
 * Stand-in for the Motorola file API (a device library that cannot be had): the members that
 * MotorolaFileAccess calls, shaped as JSR-75's FileConnection. The program uses it only on those phones;
 * on MicroEmulator file:// connections are JSR-75 ones and FileSystem serves them.
 */
package com.motorola.io.file;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.StreamConnection;

public interface FileConnection extends StreamConnection {
	boolean exists();

	void create() throws IOException;

	void delete() throws IOException;

	void mkdir() throws IOException;

	void rename(String newName) throws IOException;

	Enumeration list(String filter, boolean includeHidden) throws IOException;

	void truncate(long byteOffset) throws IOException;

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
