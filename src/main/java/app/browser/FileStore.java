/*
 * Declares file-system access in terms of Connection objects and path strings. It covers a current
 * path, root listing, filtered and pattern-matched listings, attribute queries and setters, byte
 * and data streams, size and space figures, whole-file reads and writes, and connect/disconnect of
 * the store itself. Implementations decide the path syntax and failure behaviour; the calls that
 * reach the connection declare IOException.
 */
package app.browser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;

public interface FileStore {

    String getCurrentPath();

    void setCurrentPath(String path);

    Connection openFile(String path) throws IOException;

    Connection openFileWithMode(String path, int mode) throws IOException;

    Enumeration listRoots();

    String[] getRoots();

    /**
     * Takes a directory and a Vector of extensions and returns the matching entries as a Vector.
     */
    Vector listFiltered(String dir, Vector extensions);

    Enumeration listChildren(Connection conn) throws IOException;

    /**
     * ignoreCase selects whether the pattern is matched without regard to case.
     */
    Enumeration listMatching(Connection conn, String pattern, boolean ignoreCase) throws IOException;

    boolean isReadable(Connection conn);

    boolean isWritable(Connection conn) throws IOException;

    boolean isHidden2(Connection conn) throws IOException;

    boolean exists2(String uri);

    boolean isDirectory(Connection conn) throws IOException;

    boolean renameTo(Connection conn, String newName) throws IOException;

    OutputStream openOutputStream2(Connection conn) throws IOException;

    DataOutputStream openDataOutputStream2(Connection conn) throws IOException;

    DataInputStream openDataInputStream2(Connection conn) throws IOException;

    InputStream openInputStream(Connection conn) throws IOException;

    long getFileSize(Connection conn);

    long getLastModified(Connection conn) throws IOException;

    long getAvailableSize(Connection conn);

    long getTotalSize(Connection conn);

    long getUsedSize(Connection conn);

    void deleteFile(Connection uri) throws IOException;

    byte[] readAllBytes(Connection uri) throws IOException;

    boolean writeBytes(Connection uri, byte[] data) throws IOException;

    /**
     * Unlike writeBytes, only the first len bytes of data are meant to be written.
     */
    boolean writeBytesLength(Connection uri, byte[] data, int len) throws IOException;

    /**
     * Returns an int ordering of a and b, with ignoreCase choosing a case-insensitive comparison.
     */
    int compareStrings(String a, String b, boolean ignoreCase);

    boolean isSystemFile(Connection conn);

    boolean isRootDirectory(Connection conn);

    boolean isValidConnection(Connection conn);

    void setReadable2(Connection conn, boolean readable) throws IOException;

    void setHidden2(Connection conn, boolean hidden) throws IOException;

    void setWritable2(Connection conn, boolean writable) throws IOException;

    boolean isValidName(String name) throws IOException;

    boolean isAvailable();

    void release() throws IOException;

    void flush() throws IOException;

    long getFreeSpace() throws IOException;

    long getUsedSpace();

    /**
     * Opens output starting at the given byte offset rather than at the beginning.
     */
    OutputStream openOutputAt(long offset) throws IOException;

    void connect() throws IOException;

    void disconnect() throws IOException;

    String[] listRootNames() throws IOException;

    InputStream openDefaultInput() throws IOException;
}
