/*
 * Implements FileStore over the JSR-75 FileConnection API, passing paths through
 * FileUtil.encodePath when Config.convertPaths is set. Most methods take a Connection the caller
 * opened with openFile or openFileWithMode, which also record currentPath; close clears it. A
 * second style keeps one target connection in fc: openTarget opens it and the Target methods act
 * on it, so openTarget must come first. copyInternal and collectFiles walk directory trees by
 * recursion, reporting progress through FileUtil.progress and stopping on FileUtil.aborted.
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
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileSystem implements FileStore {
	/**
	 * Stored in encoded form when Config.convertPaths is set; getCurrentPath decodes it on the way
	 * out and close sets it to null.
	 */
	private String currentPath;
	/**
	 * Target connection; openTarget closes the previous one before replacing it.
	 */
	private FileConnection fc;
	
	public final String getCurrentPath() {
		return (Config.convertPaths) ? FileUtil.decodePath(currentPath) : currentPath;
	}
	
	public final void setCurrentPath(String value) {
		this.currentPath = Config.convertPaths ? FileUtil.encodePath(value) : value;
	}
	
	public final Connection openFile(String path) throws IOException {
		// currentPath gets the FileUtil.toPath form of the encoded path, while Connector opens the
		// encoded path itself.
		currentPath = FileUtil.toPath(Config.convertPaths ? FileUtil.encodePath(path) : path);
		return Connector.open(Config.convertPaths ? FileUtil.encodePath(path) : path);
	}
	
	public final Connection openFileWithMode(String path, int mode) throws IOException {
		currentPath = FileUtil.toPath(Config.convertPaths ? FileUtil.encodePath(path) : path);
		return Connector.open(Config.convertPaths ? FileUtil.encodePath(path) : path, mode);
	}
	
	public final Enumeration listRoots() {
		// On platform 2 the fixed roots from getRoots are listed instead of asking
		// FileSystemRegistry.
		return (Config.platform == 2) ? 
			new ArrayEnumeration(this.getRoots()) : FileSystemRegistry.listRoots();
	}
	
	/**
	 * On platform 2 four fixed roots are returned; otherwise the registry roots are copied into an
	 * array.
	 */
	public final String[] getRoots() {
		String[] roots;
		if (Config.platform == 2) 
		{
			roots = new String[4];
			roots[0] = "0:/";
			roots[1] = "1:/";
			roots[2] = "2:/";
			roots[3] = "4:/";
		}
		else
		{
			Vector vector = new Vector();
			Enumeration enumeration = FileSystemRegistry.listRoots();
			while (enumeration.hasMoreElements())
			{
				vector.addElement(enumeration.nextElement());
			}
			
			roots = new String[vector.size()];
			// On platform 0 without showHidden only roots shorter than 6 characters are kept, in
			// their original order; for example three roots where one has 8 characters leave i at
			// 2.
			if (Config.platform == 0 && !Config.showHidden)
			{
				int i = 0;
				for (int j = 0; j < vector.size(); j++)
				{
					String root = (String)vector.elementAt(j);
					if (root != null && root.length() < 6)
					{
						roots[i++] = root;
					}
				}
				
				// The array was sized for every root, so it is cut to the i kept entries; without
				// this its tail would hold nulls.
				if (i < vector.size())
				{
					String[] shortRoots = new String[i];
					System.arraycopy(roots, 0, shortRoots, 0, i);
					roots = shortRoots;
				}
			}
			else
			{
				vector.copyInto(roots);
			}
		}
		
		return roots;
	}
	
	// collects the files below the path, descending into directories
	public final Vector collectFiles(String dir, Vector files) {
		FileConnection conn = null;
		try
		{
			conn = (FileConnection)Connector.open(Config.concat("file:///", dir), Connector.READ);
			String[] fileNames = FileUtil.toArray(conn.list("*", Config.showHidden), dir);
			conn.close();
			if (files == null)
			{
				files = new Vector(fileNames.length);
			}
			
			for (int i = 0; i < fileNames.length; i++)
			{
				conn = (FileConnection)Connector.open(Config.concat("file:///", fileNames[i]), Connector.READ);
				if (!FileUtil.isFile(Config.concat("file:///", fileNames[i])))
				{
					conn.close();
					this.collectFiles(fileNames[i], files);
				}
				else
				{
					conn.close();
					files.addElement(fileNames[i]);
				}
			}
		}
		catch (Exception e) 
		{
			// Any failure ends the walk and returns what was gathered so far, which is null when
			// the first listing fails and files was passed as null.
			closeQuietly(conn);
		}
		return files;
	}
	
	public final Enumeration listChildren(Connection conn) throws IOException {
		// Hidden entries are listed only when Config.showHidden is set.
		return ((FileConnection)conn).list("*", Config.showHidden);
	}
	
	public final Enumeration listMatching(Connection conn, String filter, boolean includeHidden) throws IOException {
		return ((FileConnection)conn).list(filter, includeHidden);
	}
	
	public final boolean exists(Connection conn) {
		return ((FileConnection)conn).exists();
	}
	
	public final boolean create(Connection conn) throws IOException {
		((FileConnection)conn).create();
		return true;
	}
	
	public final boolean delete(Connection conn) throws IOException {
		((FileConnection)conn).delete();
		return true;
	}
	
	public final boolean mkdir(Connection conn) throws IOException {
		((FileConnection)conn).mkdir();
		return true;
	}
	
	public final boolean renameTo(Connection conn, String newFullName) throws IOException {
		// Only the new name is encoded; the connection carries its own path already.
		if (Config.convertPaths)
		{
			newFullName = FileUtil.encodePath(newFullName);
		}
		((FileConnection)conn).rename(newFullName);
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
	
	public final InputStream openInputStream(Connection conn) throws IOException {
		return ((FileConnection)conn).openDataInputStream();
	}
	
	public final long getDirectorySize(Connection conn) {
		// Stays -1 when directorySize throws anything, since every Throwable is caught.
		long size = -1;
		try
		{
			size = ((FileConnection)conn).directorySize(true);
		}
		catch (Throwable e) 
		{}
		return size;
	}
	
	public final long getFileSize(Connection conn) throws IOException {
		return ((FileConnection)conn).fileSize();
	}
	
	public final long getAvailableSize(Connection conn) {
		return ((FileConnection)conn).availableSize();
	}
	
	public final long getTotalSize(Connection conn) {
		return ((FileConnection)conn).totalSize();
	}
	
	public final long getLastModified(Connection conn) {
		return ((FileConnection)conn).lastModified();
	}
	
	public final boolean isHidden(Connection conn) {
		return ((FileConnection)conn).isHidden();
	}
	
	public final boolean canRead(Connection conn) {
		return ((FileConnection)conn).canRead();
	}
	
	public final boolean canWrite(Connection conn) {
		return ((FileConnection)conn).canWrite();
	}
	
	public final void setHidden(Connection conn, boolean hidden) throws IOException {
		((FileConnection)conn).setHidden(hidden);
	}
	
	public final void setReadable(Connection conn, boolean readable) throws IOException {
		((FileConnection)conn).setReadable(readable);
	}
	
	public final void setWritable(Connection conn, boolean writable) throws IOException {
		((FileConnection)conn).setWritable(writable);
	}
	
	public final void close(Connection conn) throws IOException {
		currentPath = null;
		conn.close();
	}
	
	public final byte[] readAllBytes(Connection conn) throws IOException {
		// The buffer is sized from fileSize cast to int and filled by readFully, which throws if
		// fewer bytes arrive; the stream is closed either way, the connection is left open.
		long size = this.getFileSize(conn);
		DataInputStream in = this.openDataInputStream(conn);
		byte[] content = new byte[(int)size];

		try
		{
			in.readFully(content);
		}
		finally
		{
			in.close();
		}
			
		return content;
	}
	
	public final boolean writeBytes(Connection conn, byte[] content) throws IOException {
		return writeBytesLength(conn, content, content.length);
	}
	
	public final boolean writeBytesLength(Connection conn, byte[] content, int size) throws IOException {
		// An existing file is deleted and created again, so afterwards it holds only the first
		// size bytes of content and nothing of an older, longer file.
		if (exists(conn))
		{
			delete(conn);
		}
		this.create(conn);
		OutputStream out = this.openOutputStream(conn);
		try
		{
			out.write(content, 0, size);
			out.flush();
		}
		finally
		{
			out.close();
		}
		return true;
	}
	
	public final int copy(String source, String target, boolean move) {
		// Both paths are encoded here, so copyInternal and its recursion see encoded paths only.
		if (Config.convertPaths)
		{
			source = FileUtil.encodePath(source);
			target = FileUtil.encodePath(target);
		}
		return this.copyInternal(source, target, move);
	}
	
	// copies a file or a directory tree, removing the source when cut is set; 0: failed, 1: copied, 3: aborted
	private int copyInternal(String src, String dest, boolean cut) {
		FileConnection destinationConn = null, sourceConn = null;

		try
		{
			// Progress is shown and the abort flag checked on each call, so every file and
			// directory of a tree is a point where the copy can stop with 3.
			FileUtil.progress.show(Config.text(cut ? 258 : 247), src);
			if (FileUtil.aborted)
			{
				return 3;
			}
			
			sourceConn = (FileConnection)Connector.open(Config.concat("file:///", src), Connector.READ);
			if (!sourceConn.exists())
			{
				throw new Exception();
			}
			
			// Directory branch: a file of the same name at dest goes through resolveConflict,
			// whose result other than 1 is returned as is; on 1 the file is deleted and the
			// directory is made, ignoring mkdir errors.
			if (!FileUtil.isFile(src))
			{
				destinationConn = (FileConnection)Connector.open(Config.concat("file:///", dest));
				
				if (destinationConn.exists() && FileUtil.isFile(dest))
				{
					int result = 0;
					if ((result = FileUtil.resolveConflict(src, sourceConn.fileSize(), dest, destinationConn.fileSize())) != 1)
					{
						closeQuietly(destinationConn);
						closeQuietly(sourceConn);
						return result;
					}
					destinationConn.delete();
				}
				
				if (!destinationConn.exists())
				{
					try
					{
						destinationConn.mkdir();
					}
					catch (IOException e) 
					{}
				}
				
				closeQuietly(destinationConn);
				closeQuietly(sourceConn);
					
				int status = 0;
				try
				{
					String[] fileNames;
					sourceConn = (FileConnection)Connector.open(Config.concat("file:///", src), Connector.READ);
					// Passing true lists hidden entries too, and the names are joined to src and
					// dest for each child.
					fileNames = FileUtil.toArray(sourceConn.list("*", true), "");
					sourceConn.close();
					status = 1;
					// The loop goes on while children return 1 or 2 and no abort is set; a 0 or 3
					// stops it and becomes the directory's result. Example: children returning 1,
					// 2, 0 delete only the first in cut mode and end with 0.
					for (int i = 0; i < fileNames.length && (status == 1 || status == 2) && !FileUtil.aborted; i++)
					{	
						status = copyInternal(Config.concat(src, fileNames[i]), Config.concat(dest, fileNames[i]), cut);
						if (cut && status == 1)
						{
							deletePath(Config.concat(src, fileNames[i]));
						}
					}
				}catch (Exception e)
				{
					closeQuietly(sourceConn);
				}
				
				if (cut)
				{
					deletePath(src);
				}
				return status;
			}
		}
		catch (Exception e)
		{
			closeQuietly(destinationConn);
			closeQuietly(sourceConn);
			return 0;
		}

		int result = 0;
		InputStream in = null;
		OutputStream out = null;
		try
		{
			// File branch: sourceConn is still open from the existence check and supplies the size
			// and the input stream.
			destinationConn = (FileConnection)Connector.open(Config.concat("file:///", dest));

			if (destinationConn.exists() && FileUtil.isFile(dest))
			{
				if ((result = FileUtil.resolveConflict(src, sourceConn.fileSize(), dest, destinationConn.fileSize())) != 1)
				{
					return result;
				}
				// On a conflict resolved with 1 the existing file is truncated to zero rather than
				// deleted.
				destinationConn.truncate(0);
			}
			else
			{
				destinationConn.create();
			}

			in = sourceConn.openInputStream();
			out = destinationConn.openOutputStream();
			// The byte count passed is fileSize cast to int.
			FileUtil.copy(in, out, (int)sourceConn.fileSize());
			out.close();
			in.close();
			result = 1;
		}
		catch (Exception e) 
		{
			return 0;
		} finally
		{
			// Runs on each exit of the try, including the early return of a conflict result.
			Config.close(out);
			Config.close(in);
			closeQuietly(destinationConn);
			closeQuietly(sourceConn);
		}

		// Only a copy that reached 1 gets here, so failures keep the source.
		if (cut)
		{
			deletePath(src);
		}

		return result;
	}
	
	/**
	 * Returns false when opening or deleting throws; the connection is closed in both cases.
	 */
	public final boolean deletePath(String path) {
		FileConnection fileConnection = null;
		try
		{
			fileConnection = (FileConnection)Connector.open(Config.concat("file:///", path));
			fileConnection.delete();
		}
		catch (Exception e)
		{
			return false;
		}
		
		finally
		{
			closeQuietly(fileConnection);
		}
		
		return true;
	}
	
	/**
	 * Catches every exception, including the NullPointerException of a null connection, so callers
	 * may pass one that was never opened.
	 */
	private static void closeQuietly(Connection connection)
	{
		try
		{
			connection.close();
		}
		catch (Exception e)
		{}
	}

	/**
	 * The path is encoded like the others and opened read-write; on first use fc is null and
	 * closeQuietly absorbs it.
	 */
	public final boolean openTarget(String fullName) throws IOException {
		if (Config.convertPaths) {
			fullName = FileUtil.encodePath(fullName);
		}
		closeQuietly(fc);
		fc = (FileConnection)Connector.open(fullName, Connector.READ_WRITE);
		return fc != null;
	}

	public final boolean targetExists() {
		return fc.exists();
	}

	public final void deleteTarget() throws IOException {
		fc.delete();
	}

	public final void createTarget() throws IOException {
		fc.create();
	}

	public final long getTargetSize() throws IOException {
		return fc.fileSize();
	}

	public final long getTargetAvailableSize() {
		return fc.availableSize();
	}

	/**
	 * Writing begins at the given byte offset of the target file.
	 */
	public final OutputStream openOutputAt(long position) throws IOException {
		return fc.openOutputStream(position);
	}

	public final void closeTarget() throws IOException {
		fc.close();	
	}

	public final void mkdirTarget() throws IOException {
		fc.mkdir();
	}

	public final String[] listTarget() throws IOException {
		// Goes through listChildren, so hidden entries follow Config.showHidden.
		return FileUtil.toArray(this.listChildren(fc), "");
	}

	public final InputStream openTargetInput() throws IOException {
		return fc.openInputStream();
	}
}
