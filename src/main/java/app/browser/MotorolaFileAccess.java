package app.browser;

import com.motorola.io.file.FileConnection;
import com.motorola.io.file.FileSystemRegistry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

public final class MotorolaFileAccess implements FileStore {
   /**
    * Set only by openTarget; every method from targetExists to openTargetInput dereferences it
    * with no null check, so each throws NullPointerException if openTarget never ran.
    */
   private FileConnection connection;
   /**
    * Path from FileUtil.toPath for the last URL opened through openFile or openFileWithMode;
    * close sets it back to null.
    */
   private String path;

   public final String getCurrentPath() {
      return this.path;
   }

   public final void setCurrentPath(String path) {
      this.path = path;
   }

   public final Connection openFile(String url) throws IOException {
      // The path is recorded before opening, so it changes even when Connector.open then throws.
      this.path = FileUtil.toPath(url);
      return Connector.open(url);
   }

   public final Connection openFileWithMode(String url, int mode) throws IOException {
      // Mode goes to Connector.open unchanged; this class itself uses Connector.READ for
      // listing and READ_WRITE in openTarget.
      this.path = FileUtil.toPath(url);
      return Connector.open(url, mode);
   }

   public final Enumeration listRoots() {
      return FileSystemRegistry.listRoots();
   }

   public final String[] getRoots() {
      // After the array conversion with an empty second argument, the first character of every
      // root name is dropped, so a root reported as "xyz" comes back as "yz".
      String[] roots = FileUtil.toArray(FileSystemRegistry.listRoots(), "");

      for(int i = 0; i < roots.length; ++i) {
         roots[i] = roots[i].substring(1);
      }

      return roots;
   }

   /**
    * Gathers every path that FileUtil.isFile accepts under dir, calling itself for the rest with
    * the same Vector so all levels append to one list. When files is null a Vector sized to the
    * top directory's entry count is made; if opening or listing fails before that, null is
    * returned.
    */
   public final Vector collectFiles(String dir, Vector files) {
      FileConnection dirConnection = null;

      try {
         // Opened read-only only to list and closed at once, before any recursion, so no directory
         // connection stays open during the walk.
         dirConnection = (FileConnection)Connector.open(Config.concat("file:///", dir), Connector.READ);
         String[] entries = FileUtil.toArray(dirConnection.list("*", Config.showHidden), dir);
         dirConnection.close();
         if(files == null) {
            files = new Vector(entries.length);
         }

         for(int i = 0; i < entries.length; ++i) {
            FileConnection entry = (FileConnection)Connector.open(Config.concat("file:///", entries[i]), Connector.READ);
            // Anything FileUtil.isFile rejects is treated as a directory; the nested call catches
            // its own exceptions, so a failing subdirectory does not stop this loop.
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

      // An exception part way through ends this directory's loop but keeps the paths already
      // added.
      return files;
   }

   public final Enumeration listChildren(Connection conn) throws IOException {
      // Hidden entries follow the global Config.showHidden flag; listMatching takes filter and
      // flag from the caller instead.
      return ((FileConnection)conn).list("*", Config.showHidden);
   }

   public final Enumeration listMatching(Connection conn, String filter, boolean includeHidden) throws IOException {
      return ((FileConnection)conn).list(filter, includeHidden);
   }

   public final boolean exists(Connection conn) {
      return ((FileConnection)conn).exists();
   }

   /**
    * Creates the file; true only means create did not throw.
    */
   public final boolean create(Connection conn) throws IOException {
      ((FileConnection)conn).create();
      return true;
   }

   /**
    * Deletes the connection's target; failures surface as IOException.
    */
   public final boolean delete(Connection conn) throws IOException {
      ((FileConnection)conn).delete();
      return true;
   }

   /**
    * Makes a directory at the connection's path; true means mkdir returned.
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
    * Hands back the data input stream, so this and openDataInputStream yield the same kind of
    * stream.
    */
   public final InputStream openInputStream(Connection conn) throws IOException {
      return ((FileConnection)conn).openDataInputStream();
   }

   /**
    * Total size including subdirectories; any Throwable from directorySize yields -1, since size
    * still holds its initial value in the catch.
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
      // Returns fileSize, which readAllBytes uses to size its buffer.
      return ((FileConnection)conn).fileSize();
   }

   public final long getAvailableSize(Connection conn) {
      return ((FileConnection)conn).availableSize();
   }

   public final long getTotalSize(Connection conn) {
      return ((FileConnection)conn).totalSize();
   }

   public final long getLastModified(Connection conn) {
      // Returns the target's lastModified value.
      return ((FileConnection)conn).lastModified();
   }

   public final boolean isHidden(Connection conn) {
      return ((FileConnection)conn).isHidden();
   }

   public final boolean canRead(Connection conn) {
      // Returns canRead for the target.
      return ((FileConnection)conn).canRead();
   }

   public final boolean canWrite(Connection conn) {
      // Returns canWrite for the target.
      return ((FileConnection)conn).canWrite();
   }

   public final void setHidden(Connection conn, boolean value) throws IOException {
      ((FileConnection)conn).setHidden(value);
   }

   public final void setReadable(Connection conn, boolean value) {
   }

   public final void setWritable(Connection conn, boolean value) throws IOException {
      ((FileConnection)conn).setWriteable(value);
   }

   /**
    * Only closes the connection and forgets the path; nothing is removed from storage.
    */
   public final void close(Connection conn) throws IOException {
      this.path = null;
      conn.close();
   }

   /**
    * Reads the file into a buffer of fileSize bytes, read after read until it is full; a file that
    * ends sooner throws EOFException. The int cast caps the usable size at Integer.MAX_VALUE.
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
    * Replaces the target's contents: an existing file is deleted first so create runs on a free
    * path, then the first length bytes of data are written, flushed and closed.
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
         // Progress is shown before the cancel check, with the text chosen by move.
         FileUtil.progress.show(Config.text(move ? 258 : 247), source);
         // 3 also ends a parent directory's loop, which continues only on 1 or 2.
         if(FileUtil.cancelled) {
            return 3;
         }

         // Source is opened read-only; a missing source is turned into an exception so the outer
         // catch returns 0.
         sourceConnection = (FileConnection)Connector.open(Config.concat("file:///", source), Connector.READ);
         if(!sourceConnection.exists()) {
            throw new Exception();
         }

         if(!FileUtil.isFile(source)) {
            targetDir = (FileConnection)Connector.open(Config.concat("file:///", target));
            // A plain file at the target would block mkdir, so the user is asked; only answer 1
            // deletes it, and any other answer is returned unchanged.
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
               targetDir.mkdir();
            }

            // Both connections are closed before recursing, so no level holds one open while
            // deeper levels copy.
            closeQuietly(targetDir);
            closeQuietly(sourceConnection);
            int result = 0;
            FileConnection listConnection = null;

            try {
               listConnection = (FileConnection)Connector.open(Config.concat("file:///", source), Connector.READ);
               // Hidden entries are always listed here, whatever Config.showHidden says, and each
               // name is joined to source and target below.
               String[] entries = FileUtil.toArray(listConnection.list("*", true), "");
               listConnection.close();
               // Starting at 1 makes an empty directory count as copied.
               result = 1;

               // The last child's result becomes the directory's; children returning 1, 2, 0 stop
               // the loop after the third and the directory reports 0.
               for(int i = 0; i < entries.length && (result == 1 || result == 2) && !FileUtil.cancelled; ++i) {
                  result = this.copy(Config.concat(source, entries[i]), Config.concat(target, entries[i]), move);
                  // On move a fully copied child is deleted by path here too; deletePath returns
                  // false instead of throwing when it is already gone.
                  if(move && result == 1) {
                     this.deletePath(Config.concat(source, entries[i]));
                  }
               }
            } catch (Exception e) {
               closeQuietly(listConnection);
            }

            // Removal of the source directory is tried even when the loop stopped early, and its
            // result is ignored.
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
         // sourceConnection is still open from the first try; the target is opened read-write so
         // it can be created, truncated and written.
         targetConnection = (FileConnection)Connector.open(Config.concat("file:///", target));
         if(targetConnection.exists() && FileUtil.isFile(target)) {
            result = FileUtil.resolveConflict(source, sourceConnection.fileSize(), target, targetConnection.fileSize());
            if(result != 1) {
               return result;
            }

            // Truncating to zero keeps the existing file but leaves no old bytes behind a shorter
            // copy.
            targetConnection.truncate(0L);
         } else {
            targetConnection.create();
         }

         in = sourceConnection.openInputStream();
         out = targetConnection.openOutputStream();
         // Copies as many bytes as the source size, cast to int.
         FileUtil.copy(in, out, (int)sourceConnection.fileSize());
         out.close();
         in.close();
         result = 1;
      } catch (Exception e) {
         // Any failure in opening, creating or copying yields 0, and a move then leaves the source
         // in place.
         return 0;
      } finally {
         Config.close(out);
         Config.close(in);
         closeQuietly(targetConnection);
         closeQuietly(sourceConnection);
      }

      // A move deletes the source only after the copy succeeded and both connections were closed
      // by finally.
      if(move) {
         this.deletePath(source);
      }

      return result;
   }

   /**
    * Deletes the named path: true when delete returned, false on any exception.
    */
   public final boolean deletePath(String file) {
      FileConnection conn = null;

      try {
         conn = (FileConnection)Connector.open(Config.concat("file:///", file));
         conn.delete();
      } catch (Exception e) {
         return false;
      } finally {
         // conn is still null when Connector.open throws; closeQuietly absorbs that.
         closeQuietly(conn);
      }

      return true;
   }

   /**
    * Swallows every Exception, including the NullPointerException from a null conn, so finally
    * blocks can pass connections that were never opened.
    */
   private static void closeQuietly(Connection conn) {
      try {
         conn.close();
      } catch (Exception e) {
      }

   }

   public final boolean openTarget(String url) throws IOException {
      // Opens READ_WRITE and keeps the connection for every method below; open
      // failures propagate as IOException.
      closeQuietly(this.connection);
      this.connection = (FileConnection)Connector.open(url, Connector.READ_WRITE);
      return this.connection != null;
   }

   public final boolean targetExists() {
      return this.connection.exists();
   }

   public final void deleteTarget() throws IOException {
      // Deletes the stored connection's target.
      this.connection.delete();
   }

   public final void createTarget() throws IOException {
      // Creates the file at the stored path.
      this.connection.create();
   }

   public final long getTargetSize() throws IOException {
      // The stored target's file size, while getTargetAvailableSize returns the free space of its file
      // system.
      return this.connection.fileSize();
   }

   public final long getTargetAvailableSize() {
      return this.connection.availableSize();
   }

   public final OutputStream openOutputAt(long offset) throws IOException {
      return this.connection.openOutputStream();
   }

   public final void closeTarget() throws IOException {
      // Closes the stored connection; the field keeps the closed object until openTarget replaces
      // it.
      this.connection.close();
   }

   public final void mkdirTarget() throws IOException {
      // Makes a directory at the stored path.
      this.connection.mkdir();
   }

   public final String[] listTarget() throws IOException {
      // Lists children using Config.showHidden through listChildren, as an array.
      return FileUtil.toArray(this.listChildren(this.connection), "");
   }

   public final InputStream openTargetInput() throws IOException {
      return this.connection.openInputStream();
   }
}
