/*
 * Wraps a Siemens FileConnection behind the FileStore methods, mostly by casting the given
 * Connection and forwarding the call of the same name. Connections come from openFile or
 * openFileWithMode, which also store a path derived from the URL. A separate set of methods uses
 * the connection field, so openTarget has to be called before targetExists, deleteTarget,
 * createTarget and the others. copy copies or moves whole trees through recursion, deletePath
 * deletes by path, and collectFiles collects the file paths of a tree.
 */
package app.browser;

import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.io.file.FileSystemRegistry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

public final class SiemensFileAccess implements FileStore {
   /**
    * Assigned only in openTarget; the later methods use it unchecked and throw
    * NullPointerException before that call.
    */
   private FileConnection connection;
   /**
    * Updated by openFile and openFileWithMode through FileUtil.toPath and cleared by close.
    */
   private String path;

   public final String getCurrentPath() {
      return this.path;
   }

   public final void setCurrentPath(String path) {
      this.path = path;
   }

   public final Connection openFile(String url) throws IOException {
      // Stored before the open call, so the path changes even if opening fails.
      this.path = FileUtil.toPath(url);
      return Connector.open(url);
   }

   public final Connection openFileWithMode(String url, int mode) throws IOException {
      // The caller's mode is forwarded as is; listing in this class uses Connector.READ.
      this.path = FileUtil.toPath(url);
      return Connector.open(url, mode);
   }

   public final Enumeration listRoots() {
      return FileSystemRegistry.listRoots();
   }

   public final String[] getRoots() {
      // Root names are returned just as FileUtil.toArray yields them, with no characters stripped.
      return FileUtil.toArray(FileSystemRegistry.listRoots(), "");
   }

   /**
    * Recursively adds file paths under dir to one shared Vector; if files is null, one sized to
    * the top level's entry count is created, and a failure before that returns null.
    */
   public final Vector collectFiles(String dir, Vector files) {
      FileConnection dirConnection = null;

      try {
         // This read-only connection is closed right after listing, before descending.
         dirConnection = (FileConnection)Connector.open(Config.concat("file:///", dir), Connector.READ);
         String[] entries = FileUtil.toArray(dirConnection.list("*", Config.showHidden), dir);
         dirConnection.close();
         if(files == null) {
            files = new Vector(entries.length);
         }

         for(int i = 0; i < entries.length; ++i) {
            FileConnection entry = (FileConnection)Connector.open(Config.concat("file:///", entries[i]), Connector.READ);
            // Entries that FileUtil.isFile rejects are descended into; each nested call catches
            // its own errors and appends into the same files.
            if(!FileUtil.isFile(Config.concat("file:///", entries[i]))) {
               entry.close();
               this.collectFiles(entries[i], files);
            } else {
               entry.close();
               files.addElement(entries[i]);
            }
         }
      } catch (Exception e) {
         closeQuietly(dirConnection);
      }

      // On an exception the loop for this directory ends, but paths added so far stay.
      return files;
   }

   public final Enumeration listChildren(Connection conn) throws IOException {
      // Whether hidden entries show depends on Config.showHidden.
      return ((FileConnection)conn).list("*", Config.showHidden);
   }

   public final Enumeration listMatching(Connection conn, String filter, boolean includeHidden) throws IOException {
      return ((FileConnection)conn).list(filter, includeHidden);
   }

   public final boolean exists(Connection conn) {
      return ((FileConnection)conn).exists();
   }

   /**
    * Performs create on the target; true means no exception.
    */
   public final boolean create(Connection conn) throws IOException {
      ((FileConnection)conn).create();
      return true;
   }

   /**
    * Performs delete on the target; true means no exception.
    */
   public final boolean delete(Connection conn) throws IOException {
      ((FileConnection)conn).delete();
      return true;
   }

   /**
    * Performs mkdir on the target; true means no exception.
    */
   public final boolean mkdir(Connection conn) throws IOException {
      ((FileConnection)conn).mkdir();
      return true;
   }

   public final boolean renameTo(Connection conn, String newName) throws IOException {
      ((FileConnection)conn).rename(newName);
      return true;
   }

   public final OutputStream openOutputStream(Connection conn) throws IOException {
      return ((FileConnection)conn).openOutputStream();
   }

   public final DataOutputStream openDataOutputStream(Connection conn) throws IOException {
      return ((FileConnection)conn).openDataOutputStream();
   }

   public final DataInputStream openDataInputStream(Connection conn) throws IOException {
      return ((FileConnection)conn).openDataInputStream();
   }

   /**
    * Gives the data input stream.
    */
   public final InputStream openInputStream(Connection conn) throws IOException {
      return ((FileConnection)conn).openDataInputStream();
   }

   /**
    * Size of the tree including subdirectories, or -1 when directorySize throws anything.
    */
   public final long getDirectorySize(Connection conn) {
      long size = -1L;

      try {
         size = ((FileConnection)conn).directorySize(true);
         return size;
      } catch (Throwable e) {
         return size;
      }
   }

   public final long getFileSize(Connection conn) throws IOException {
      // File size of the target; readAllBytes sizes its buffer from this.
      return ((FileConnection)conn).fileSize();
   }

   public final long getAvailableSize(Connection conn) {
      return ((FileConnection)conn).availableSize();
   }

   public final long getTotalSize(Connection conn) {
      return ((FileConnection)conn).totalSize();
   }

   public final long getLastModified(Connection conn) {
      // Returns lastModified.
      return ((FileConnection)conn).lastModified();
   }

   public final boolean isHidden(Connection conn) {
      return ((FileConnection)conn).isHidden();
   }

   public final boolean canRead(Connection conn) {
      // Returns canRead.
      return ((FileConnection)conn).canRead();
   }

   public final boolean canWrite(Connection conn) {
      // Returns canWrite.
      return ((FileConnection)conn).canWrite();
   }

   public final void setHidden(Connection conn, boolean value) throws IOException {
      ((FileConnection)conn).setHidden(value);
   }

   /**
    * Passes value to setReadable.
    */
   public final void setReadable(Connection conn, boolean value) throws IOException {
      ((FileConnection)conn).setReadable(value);
   }

   /**
    * Passes value to setWritable.
    */
   public final void setWritable(Connection conn, boolean value) throws IOException {
      ((FileConnection)conn).setWritable(value);
   }

   /**
    * Closes the connection and clears the path, removing nothing from storage.
    */
   public final void close(Connection conn) throws IOException {
      this.path = null;
      conn.close();
   }

   /**
    * Reads until the buffer of fileSize bytes is full; a file that ends sooner throws
    * EOFException. Sizes beyond Integer.MAX_VALUE do not fit the int cast.
    */
   public final byte[] readAllBytes(Connection conn) throws IOException {
      long size = this.getFileSize(conn);
      DataInputStream in = this.openDataInputStream(conn);
      byte[] data = new byte[(int)size];
      try {
         in.readFully(data);
      } finally {
         in.close();
      }

      return data;
   }

   public final boolean writeBytes(Connection conn, byte[] data) throws IOException {
      return this.writeBytesLength(conn, data, data.length);
   }

   /**
    * An existing target is deleted before create, so create always works on a path that is gone;
    * then length bytes of data are written, flushed and closed.
    */
   public final boolean writeBytesLength(Connection conn, byte[] data, int length) throws IOException {
      if(this.exists(conn)) {
         this.delete(conn);
      }

      this.create(conn);
      OutputStream out = this.openOutputStream(conn);
      try {
         out.write(data, 0, length);
         out.flush();
      } finally {
         out.close();
      }

      return true;
   }

   // Copies a file or a directory tree from source to target; with move set the source is deleted afterwards.
   // Returns 0 on failure, 1 on success, 3 when aborted, or the answer of the overwrite check.
   public final int copy(String source, String target, boolean move) {
      FileConnection targetConnection = null;
      FileConnection sourceConnection = null;
      FileConnection targetDir = null;

      try {
         // The progress text depends on move and is shown before cancellation is checked.
         FileUtil.progress.show(Config.text(move ? 258 : 247), source);
         // 3 makes a parent's loop stop as well, since it continues only on 1 or 2.
         if(FileUtil.cancelled) {
            return 3;
         }

         // Opened read-only; a nonexistent source throws so the outer catch returns 0.
         sourceConnection = (FileConnection)Connector.open(Config.concat("file:///", source), Connector.READ);
         if(!sourceConnection.exists()) {
            throw new Exception();
         }

         if(!FileUtil.isFile(source)) {
            targetDir = (FileConnection)Connector.open(Config.concat("file:///", target));
            // A plain file in the way is replaced only when the overwrite answer is 1; other
            // answers return to the caller after both connections close.
            if(targetDir.exists() && FileUtil.isFile(target)) {
               int answer = FileUtil.resolveConflict(source, sourceConnection.fileSize(), target, targetDir.fileSize());
               if(answer != 1) {
                  closeQuietly(targetDir);
                  closeQuietly(sourceConnection);
                  return answer;
               }

               targetDir.delete();
            }

            if(!targetDir.exists()) {
               // A failing mkdir is ignored here, and the method goes on to list and recurse.
               try {
                  targetDir.mkdir();
               } catch (IOException e) {
               }
            }

            // Closed before recursion so deeper levels run with no connection held here.
            closeQuietly(targetDir);
            closeQuietly(sourceConnection);
            int result = 0;
            FileConnection listConnection = null;

            try {
               listConnection = (FileConnection)Connector.open(Config.concat("file:///", source), Connector.READ);
               // Hidden entries are always included for copying, regardless of Config.showHidden.
               String[] entries = FileUtil.toArray(listConnection.list("*", true), "");
               listConnection.close();
               // An empty directory therefore reports 1.
               result = 1;

               // The directory reports its last child's result; results 1, 2, 0 end the loop at
               // the third child with 0.
               for(int i = 0; i < entries.length && (result == 1 || result == 2) && !FileUtil.cancelled; ++i) {
                  result = this.copy(Config.concat(source, entries[i]), Config.concat(target, entries[i]), move);
                  // On move, a child that returned 1 is also deleted here; deletePath just returns
                  // false if it is already gone.
                  if(move && result == 1) {
                     this.deletePath(Config.concat(source, entries[i]));
                  }
               }
            } catch (Exception e) {
               closeQuietly(listConnection);
            }

            // Removal of the source directory is attempted even after an early stop; the outcome
            // is ignored.
            if(move) {
               this.deletePath(source);
            }

            return result;
         }
      } catch (Exception e) {
         closeQuietly(targetDir);
         closeQuietly(sourceConnection);
         return 0;
      }

      int result;
      InputStream in = null;
      OutputStream out = null;
      try {
         // The target is opened read-write so it can be created, truncated and written, while
         // sourceConnection remains open from the first try.
         targetConnection = (FileConnection)Connector.open(Config.concat("file:///", target));
         // For an existing file only answer 1 continues; others return, and finally still closes
         // both connections.
         if(targetConnection.exists() && FileUtil.isFile(target)) {
            result = FileUtil.resolveConflict(source, sourceConnection.fileSize(), target, targetConnection.fileSize());
            if(result != 1) {
               return result;
            }

            // Emptying the existing file avoids stale trailing bytes when the new content is
            // shorter.
            targetConnection.truncate(0L);
         } else {
            targetConnection.create();
         }

         in = sourceConnection.openInputStream();
         out = targetConnection.openOutputStream();
         // Byte count comes from the source size, cast to int.
         FileUtil.copy(in, out, (int)sourceConnection.fileSize());
         out.close();
         in.close();
         result = 1;
      } catch (Exception e) {
         // Any failure gives 0, and a move then keeps its source.
         return 0;
      } finally {
         Config.close(out);
         Config.close(in);
         closeQuietly(targetConnection);
         closeQuietly(sourceConnection);
      }

      // Deletion waits until the copy finished and finally closed both connections.
      if(move) {
         this.deletePath(source);
      }

      return result;
   }

   /**
    * Deletes by path, returning false on any exception and true otherwise.
    */
   public final boolean deletePath(String file) {
      FileConnection conn = null;

      try {
         conn = (FileConnection)Connector.open(Config.concat("file:///", file));
         conn.delete();
      } catch (Exception e) {
         return false;
      } finally {
         // Handles conn being null after a failed open.
         closeQuietly(conn);
      }

      return true;
   }

   /**
    * Ignores every Exception, including the NullPointerException raised for a null conn.
    */
   private static void closeQuietly(Connection conn) {
      try {
         conn.close();
      } catch (Exception e) {
      }

   }

   public final boolean openTarget(String url) throws IOException {
      // Opened with Connector's default mode, READ_WRITE, and kept for the methods below.
      closeQuietly(this.connection);
      this.connection = (FileConnection)Connector.open(url);
      return this.connection != null;
   }

   public final boolean targetExists() {
      return this.connection.exists();
   }

   public final void deleteTarget() throws IOException {
      // Deletes the stored target.
      this.connection.delete();
   }

   public final void createTarget() throws IOException {
      // Creates the stored target file.
      this.connection.create();
   }

   public final long getTargetSize() throws IOException {
      // The stored target's file size; getTargetAvailableSize gives its file system's free space.
      return this.connection.fileSize();
   }

   public final long getTargetAvailableSize() {
      return this.connection.availableSize();
   }

   public final OutputStream openOutputAt(long offset) throws IOException {
      // Output starts at the given byte offset into the stored file.
      return this.connection.openOutputStream(offset);
   }

   public final void closeTarget() throws IOException {
      // Closes the stored connection without clearing the field.
      this.connection.close();
   }

   public final void mkdirTarget() throws IOException {
      // Makes a directory at the stored path.
      this.connection.mkdir();
   }

   public final String[] listTarget() throws IOException {
      // Children of the stored connection, honouring Config.showHidden, as an array.
      return FileUtil.toArray(this.listChildren(this.connection), "");
   }

   public final InputStream openTargetInput() throws IOException {
      return this.connection.openInputStream();
   }
}
