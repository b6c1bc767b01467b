/*
 * Declares file-system access in terms of Connection objects and path strings. It covers a current
 * path, root listing, recursive and pattern-matched listings, attribute queries and setters, byte
 * and data streams, size and space figures, whole-file reads and writes, and a kept target
 * connection. Implementations decide the path syntax and failure behaviour; the calls that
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
     * Adds the paths of all files below dir to files (a new Vector when null) and returns it.
     */
    Vector collectFiles(String dir, Vector files);

    Enumeration listChildren(Connection conn) throws IOException;

    /**
     * includeHidden selects whether hidden entries are listed.
     */
    Enumeration listMatching(Connection conn, String pattern, boolean includeHidden) throws IOException;

    boolean exists(Connection conn);

    boolean create(Connection conn) throws IOException;

    boolean delete(Connection conn) throws IOException;

    boolean deletePath(String path);

    boolean mkdir(Connection conn) throws IOException;

    boolean renameTo(Connection conn, String newName) throws IOException;

    OutputStream openOutputStream(Connection conn) throws IOException;

    DataOutputStream openDataOutputStream(Connection conn) throws IOException;

    DataInputStream openDataInputStream(Connection conn) throws IOException;

    InputStream openInputStream(Connection conn) throws IOException;

    long getDirectorySize(Connection conn);

    long getFileSize(Connection conn) throws IOException;

    long getAvailableSize(Connection conn);

    long getTotalSize(Connection conn);

    long getLastModified(Connection conn);

    void close(Connection conn) throws IOException;

    byte[] readAllBytes(Connection conn) throws IOException;

    boolean writeBytes(Connection conn, byte[] data) throws IOException;

    /**
     * Unlike writeBytes, only the first len bytes of data are meant to be written.
     */
    boolean writeBytesLength(Connection conn, byte[] data, int len) throws IOException;

    /**
     * Copies source to target, or moves it when move is set; 0 failed, 1 done, 3 aborted, else
     * the overwrite answer.
     */
    int copy(String source, String target, boolean move);

    boolean isHidden(Connection conn);

    boolean canRead(Connection conn);

    boolean canWrite(Connection conn);

    void setHidden(Connection conn, boolean hidden) throws IOException;

    void setReadable(Connection conn, boolean readable) throws IOException;

    void setWritable(Connection conn, boolean writable) throws IOException;

    /**
     * Opens url and keeps it as the target of the *Target calls and openOutputAt.
     */
    boolean openTarget(String url) throws IOException;

    boolean targetExists();

    void deleteTarget() throws IOException;

    void createTarget() throws IOException;

    long getTargetSize() throws IOException;

    long getTargetAvailableSize();

    /**
     * Opens output starting at the given byte offset rather than at the beginning.
     */
    OutputStream openOutputAt(long offset) throws IOException;

    void closeTarget() throws IOException;

    void mkdirTarget() throws IOException;

    String[] listTarget() throws IOException;

    InputStream openTargetInput() throws IOException;
}
