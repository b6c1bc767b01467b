/*
 * Implements FileStore over com.motorola.io.FileConnection, using paths as given with no encoding
 * step. The platform list() returns paths, which stripPaths cuts down to entry names, and
 * toEnumeration wraps arrays so they fit the interface. listChildren also adds entries from
 * knownPaths whose parent is the listed directory, and listMatching returns that same list. As in
 * the other store, Connection methods pair with openFile, a target connection fc serves the Target
 * methods after openTarget, and copy walks directory trees by recursion with progress and abort
 * checks.
 */
package app.browser;

import com.motorola.io.FileConnection;
import com.motorola.io.FileSystemRegistry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

public final class MotorolaFileSystem implements FileStore {
	/**
	 * Set by initStatics from Config.split; listChildren adds each one whose parent matches the
	 * listed directory.
	 */
	private static String[] knownPaths;
	private String currentPath;
	private FileConnection fc;

	static {
		Static.regClass(17);
		initStatics();
	}

	public final String getCurrentPath() {
		return currentPath;
	}
	
	public final void setCurrentPath(String value) {
		this.currentPath = value;
	}
	
	/**
	 * currentPath holds the FileUtil.toPath form, and the path is opened unchanged.
	 */
	public final Connection openFile(String path) throws IOException {
		currentPath = FileUtil.toPath(path);
		return Connector.open(path);
	}
	
	public final Connection openFileWithMode(String path, int mode) throws IOException {
		currentPath = FileUtil.toPath(path);
		return Connector.open(path, mode);
	}
	
	public final Enumeration listRoots() {
		// The registry gives an array, so it is wrapped as an Enumeration.
		return toEnumeration(FileSystemRegistry.listRoots());
	}
	
	public final String[] getRoots() {
		return FileSystemRegistry.listRoots();
	}
	
	// collects the files below the path, descending into directories
	public final Vector collectFiles(String dir, Vector files) {
		FileConnection conn = null;
		try
		{
			conn = (FileConnection)Connector.open(Config.concat("file:///", dir), Connector.READ);
			// Entries from list() are used as returned, without stripPaths, as paths for the type
			// check and the recursion.
			String[] fileNames = conn.list();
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
			// Any failure ends the walk and returns what was gathered so far, which is null if the
			// first listing fails and files was null.
			closeQuietly(conn);
		}
		return files;
	}
	
	public final Enumeration listChildren(Connection conn) throws IOException {
		// A null connection leaves this null, which toEnumeration turns into an empty enumeration.
		String[] fileNames =  null;
		
		if (conn != null)
		{
			// Names are cut to their last segment before the known paths are compared with them.
			fileNames = stripPaths(((FileConnection)conn).list());
			Vector vector = new Vector(fileNames.length);
			for (int i = 0; i < fileNames.length; i++)
			{
					vector.addElement(fileNames[i]);
			}
			
			// add the known paths that belong to this directory but are not listed
			for (int i = 0; i < knownPaths.length; i++)
			{
				// The search starts before the last character so a directory's trailing slash is
				// skipped. Example: for "x/y/" of length 4 it searches from index 2 and finds 1,
				// giving parent "x/" and name "y/".
				int lastSlashIndex = knownPaths[i].lastIndexOf('/', knownPaths[i].length() - 2);
        	
				if (lastSlashIndex != -1)
				{
					String parentPath = knownPaths[i].substring(0, lastSlashIndex + 1);
					// The connection path is compared with the parent after the fixed prefix
					// "a/mobile" is put in front of it.
					if (((FileConnection)conn).getPath().equals(Config.concat("a/mobile", parentPath)))
					{
						boolean found = false;
						for (int j = 0; j < vector.size(); j++)
						{
							String fileName = (String)vector.elementAt(j);
							if (knownPaths[i].substring(lastSlashIndex + 1).equals(fileName))
							{
								found = true;
								break;
							}
						}

						if (!found)
						{
							// The full known path is added, and the stripPaths pass below cuts it
							// to its last segment like the listed names.
							vector.addElement(knownPaths[i]);
						}
					}
				}
			}

			fileNames = new String[vector.size()];
			vector.copyInto(fileNames); 
			fileNames = stripPaths(fileNames);
		}
		
		return toEnumeration(fileNames);
	}
	
	public final Enumeration listMatching(Connection conn, String filter, boolean includeHidden) throws IOException {
		// filter and includeHidden are not used; the result is that of listChildren.
		return listChildren(conn);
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
		return ((FileConnection)conn).rename(Config.concat("file:///", newFullName));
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
	}
	
	public final void setWritable(Connection conn, boolean writable) throws IOException {
		((FileConnection)conn).setWriteable(writable);
	}
	
	public final void close(Connection conn) throws IOException {
		currentPath = null;
		conn.close();
	}
	
	public final byte[] readAllBytes(Connection conn) throws IOException {
		// The buffer is sized from fileSize cast to int and filled by readFully, which throws if
		// fewer bytes arrive; the stream is closed either way.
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
		// An existing file is deleted and created again, so it ends up holding only the first size
		// bytes of content.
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

	// copies a file or a directory tree, removing copied files when cut is set; 0: failed, 1: copied, 3: aborted
	public final int copy(String src, String dest, boolean cut) {
		FileConnection destinationConn = null, sourceConn = null;

		try
		{
			// Progress is shown and the abort flag checked on each call, so each file and
			// directory of a tree is a point where the copy can stop with 3.
			FileUtil.progress.show(Config.text(cut ? 258 : 247), src);
			if (FileUtil.aborted)
			{
				return 3;
			}
			
			// Opened in Connector's default read-write mode, where FileSystem opens the source
			// read-only.
			sourceConn = (FileConnection)Connector.open(Config.concat("file:///", src));
			if (!sourceConn.exists())
			{
				throw new Exception();
			}
			
			// Directory branch: a file of the same name at dest goes through resolveConflict,
			// whose result other than 1 is returned as is; on 1 the file is deleted and the
			// directory made, ignoring mkdir errors.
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
					sourceConn = (FileConnection)Connector.open(Config.concat("file:///", src));
					// Names are stripped to their last segment so each child can be joined to src
					// and dest.
					fileNames = stripPaths(sourceConn.list());
					sourceConn.close();
					status = 1;
					// The loop goes on while children return 1 or 2 and no abort is set; a 0 or 3
					// stops it and becomes the directory's result, and in cut mode each child
					// returning 1 is deleted.
					for (int i = 0; i < fileNames.length && (status == 1 || status == 2) && !FileUtil.aborted; i++)
					{	
						status = copy(Config.concat(src, fileNames[i]), Config.concat(dest, fileNames[i]), cut);
						if (cut && status == 1)
						{
							deletePath(Config.concat(src, fileNames[i]));
						}
					}
				}catch (Exception e)
				{
					closeQuietly(sourceConn);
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
				
				// On a conflict resolved with 1 the existing file is deleted and created again.
				destinationConn.delete();
				destinationConn.create();
			}
			else
			{
				destinationConn.create();
			}

			in = sourceConn.openInputStream();
			out = destinationConn.openOutputStream();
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
	 * The name is opened as given, read-write; on first use fc is null and closeQuietly absorbs
	 * it.
	 */
	public final boolean openTarget(String fullName) throws IOException {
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

	public final OutputStream openOutputAt(long position) throws IOException {
		return fc.openOutputStream();
	}

	public final void closeTarget() throws IOException {
		fc.close();	
	}

	public final void mkdirTarget() throws IOException {
		fc.mkdir();
	}

	public final String[] listTarget() throws IOException {
		// Goes through listChildren, so known paths for this directory are included.
		return FileUtil.toArray(this.listChildren(fc), "");
	}

	public final InputStream openTargetInput() throws IOException {
		return fc.openInputStream();
	}
	
	/**
	 * Rewrites the array in place and returns it, or a new empty array for null or empty input.
	 * Example: "a/b/c.txt" has its last slash at 3, giving "c.txt"; "a/b/" has its last slash at
	 * 3, the final index, so the previous slash at 1 is used, giving "b/".
	 */
	private static String[] stripPaths(String[] fullPaths) {
		if (fullPaths != null && fullPaths.length > 0)
		{
			for (int i = 0; i < fullPaths.length; i++)
			{
				String fullPath = fullPaths[i];
				int lastSlashIndex = fullPath.lastIndexOf('/');
								
				if (lastSlashIndex == fullPath.length() - 1)
				{	// directory: drop the parent path, keep the trailing slash
					int parentPathSlashIndex = (lastSlashIndex != -1) ? fullPath.lastIndexOf('/', lastSlashIndex - 1) : -1;
					fullPaths[i] = fullPath.substring(parentPathSlashIndex + 1);
				}
				else
				{	// file: drop the parent path
					fullPaths[i] = fullPath.substring(lastSlashIndex + 1);
				}
			}
			
		}
		else
		{
			fullPaths = new String[0];
		}
		
		return fullPaths;
	}

	private static Enumeration toEnumeration(String[] files) {
		// A null array gives an empty enumeration.
		int length = (files != null) ? files.length : 0;
		Vector vector = new Vector(length);
		
		for (int i = 0; i < length; i++)
		{
			vector.addElement(files[i]);
		}
		
		return vector.elements();
	}

	public static void initStatics() {
		// Called from the static block, so knownPaths is set before any listChildren call.
		knownPaths = Config.split("", 0, '\0');
	}
}
