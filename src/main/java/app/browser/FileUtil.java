package app.browser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * File helpers of the file manager: path and URL conversion, stream copy with abort, the overwrite
 * prompt, the file-store picker, URL classes and the state of the folder chooser (cwd:). An instance
 * is the progress display of copy/move and the file session BookmarkSync reads and writes through.
 */
public final class FileUtil implements CommandListener {
	// abort flags of copy/move; MotorolaFileAccess and SiemensFileAccess read cancelled, the others aborted
	public static volatile boolean aborted;
	public static volatile boolean cancelled;
	public static FileUtil progress = new FileUtil(null);
	// running FTP transfer, stopped with playback
	public static FileList activeTransfer;
	// folder chooser: root and directory under it, null at the list of roots
	public static String root;
	public static String directory;
	// copy/move job and list jobs of the panels
	public static Thread worker;
	public static volatile boolean searchStopped;
	public static boolean mediaPlaying;
	public static Displayable viewer;
	private static int answer;
	private static Command yes;
	private static Command no;

	// export target below the base directory, file chosen for import, bytes used by the last readChunk
	public String rootPath;
	public String pendingPath;
	public int chunkLength;

	public FileUtil(String path) {
		rootPath = path;
	}

	// the chooser's folder, else the folder of the first panel, else the first root (where the cache's folder is)
	public final String getBaseDirectory() {
		String dir = directory != null ? directory : Config.panel(0).getDirectory();
		String[] roots;
		return Config.hasText(dir) || (roots = Config.getFileStore().getRoots()) == null || roots.length == 0 ? dir : roots[0];
	}

	// Reads one line (up to '\n', at most size - off bytes) of the import file, UTF-8 when utf.
	public final String readChunk(DataInputStream in, int off, int size, boolean utf) throws IOException {
		byte[] buf = new byte[256];
		int n = 0, b;
		chunkLength = 0;
		while (off + n < size && (b = in.read()) != -1) {
			if (n == buf.length) {
				byte[] grown = new byte[n * 2];
				System.arraycopy(buf, 0, grown, 0, n);
				buf = grown;
			}
			buf[n++] = (byte) b;
			if (b == '\n') {
				break;
			}
		}
		chunkLength = n;
		return utf ? utf8(buf, 0, n) : latin(buf, 0, n);
	}

	// progress of copy/move: the item on the status line under the operation title
	public final void show(String title, String item) {
		Browser.canvas.showStatusLine(item, title);
	}

	public final void commandAction(Command c, Displayable d) {
		synchronized (progress) {
			answer = c == yes ? 1 : 2;
			progress.notifyAll();
		}
	}

	// Asks whether dst is overwritten by src: 1 overwrite, 2 skip, 3 when the operation was stopped.
	public static int resolveConflict(String src, long srcSize, String dst, long dstSize) {
		if (aborted || cancelled) {
			return 3;
		}
		Form form = new Form(baseName(dst));
		form.append(Config.concat(src, Config.concat("\n", Config.concat(Config.text(365), String.valueOf(srcSize)))));
		form.append(Config.concat("\n", Config.concat(dst, Config.concat("\n", Config.concat(Config.text(365), String.valueOf(dstSize))))));
		form.addCommand(yes = new Command(Config.text(0), Command.OK, 1));
		form.addCommand(no = new Command(Config.text(1), Command.CANCEL, 2));
		form.setCommandListener(progress);
		synchronized (progress) {
			answer = 0;
			Config.setCurrent(form);
			while (answer == 0 && !aborted && !cancelled) {
				try {
					progress.wait(200);
				} catch (InterruptedException e) {
				}
			}
		}
		Config.setCurrent(Browser.canvas);
		return answer == 0 ? 3 : answer;
	}

	// Copies length bytes (all when length <= 0); a stop throws, so a move keeps its source.
	public static void copy(InputStream in, OutputStream out, int length) throws IOException {
		byte[] buf = new byte[4096];
		int left = length, n;
		while ((length <= 0 || left > 0) && (n = in.read(buf, 0, length <= 0 || left > buf.length ? buf.length : left)) > 0) {
			if (aborted || cancelled) {
				throw new IOException();
			}
			out.write(buf, 0, n);
			left -= n;
		}
		out.flush();
	}

	public static String toPath(String url) {
		return url.startsWith("file:///") ? url.substring(8) : url.startsWith("file://") ? url.substring(7) : url;
	}

	public static String toUrl(String path) {
		return path.startsWith("file:") ? path : Config.concat("file:///", path);
	}

	// escapes what a file URL may not hold: space, %, # and non-ASCII (as UTF-8)
	public static String encodePath(String path) {
		if (path == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(path.length() + 8);
		byte[] bytes;
		try {
			bytes = path.getBytes("UTF-8");
		} catch (Exception e) {
			bytes = path.getBytes();
		}
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xFF;
			if (b <= ' ' || b == '%' || b == '#' || b >= 0x80) {
				sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
			} else {
				sb.append((char) b);
			}
		}
		return sb.toString();
	}

	public static String decodePath(String path) {
		if (path == null || path.indexOf('%') < 0) {
			return path;
		}
		byte[] out = new byte[path.length() * 3];
		int n = 0;
		for (int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			if (c == '%' && i + 2 < path.length() && Character.digit(path.charAt(i + 1), 16) >= 0 && Character.digit(path.charAt(i + 2), 16) >= 0) {
				out[n++] = (byte) Integer.parseInt(path.substring(i + 1, i + 3), 16);
				i += 2;
			} else if (c < 0x80) {
				out[n++] = (byte) c;
			} else {
				try {
					byte[] b = String.valueOf(c).getBytes("UTF-8");
					System.arraycopy(b, 0, out, n, b.length);
					n += b.length;
				} catch (Exception e) {
				}
			}
		}
		return utf8(out, 0, n);
	}

	public static String[] toArray(Enumeration e, String prefix) {
		Vector v = new Vector();
		while (e.hasMoreElements()) {
			v.addElement(Config.concat(prefix, (String) e.nextElement()));
		}
		String[] a = new String[v.size()];
		v.copyInto(a);
		return a;
	}

	// directories end with '/'
	public static boolean isFile(String path) {
		return path != null && path.length() > 0 && !path.endsWith("/");
	}

	public static String baseName(String path) {
		if (path == null) {
			return "";
		}
		int end = path.endsWith("/") ? path.length() - 1 : path.length();
		return path.substring(path.lastIndexOf('/', end - 1) + 1, end);
	}

	// the file at the store's current path
	public static Connection openConnection() throws IOException {
		FileStore store = Config.getFileStore();
		return store.openFile(Config.concat("file:///", store.getCurrentPath()));
	}

	public static Connection openConnection(int mode) throws IOException {
		FileStore store = Config.getFileStore();
		return store.openFileWithMode(Config.concat("file:///", store.getCurrentPath()), mode);
	}

	// a path or file URL opened for reading (upload of a local file)
	public static Connection open(String path) throws IOException {
		return Config.getFileStore().openFileWithMode(toUrl(path), Connector.READ);
	}

	// The store of this device: current when there is one, else the first file API found; null without one.
	public static FileStore ensureStore(FileStore current) {
		if (current != null) {
			return current;
		}
		if (hasClass("javax.microedition.io.file.FileConnection")) {
			return new FileSystem();
		}
		if (hasClass("com.siemens.mp.io.file.FileConnection")) {
			return new SiemensFileAccess();
		}
		if (hasClass("com.motorola.io.file.FileConnection")) {
			return new MotorolaFileAccess();
		}
		if (hasClass("com.motorola.io.FileConnection")) {
			return new MotorolaFileSystem();
		}
		return null;
	}

	private static boolean hasClass(String name) {
		try {
			Class.forName(name);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	// Creates the missing folders above path; returns the connection of the last one for the caller to close.
	public static Connection prepareDirectory(FileStore store, String path) throws IOException {
		Connection conn = null;
		int slash = path.indexOf('/');
		while ((slash = path.indexOf('/', slash + 1)) > 0) {
			Config.close(conn);
			conn = store.openFile(Config.concat("file:///", path.substring(0, slash + 1)));
			if (!store.exists(conn)) {
				store.mkdir(conn);
			}
		}
		store.setCurrentPath(path);
		return conn;
	}

	public static boolean isAudio(String name) {
		return hasExtension(name, ".wav.wave.mp3.mid.midi.kar.amr.mmf.imy.bas.m4a.aac.jts.");
	}

	public static boolean isVideo(String name) {
		return hasExtension(name, ".3gp.mpg.mp4.");
	}

	static boolean isImage(String name) {
		return hasExtension(name, ".png.jpg.jpeg.gif.bmp.");
	}

	private static boolean hasExtension(String name, String list) {
		int dot;
		return name != null && (dot = name.lastIndexOf('.')) >= 0 && name.indexOf('/', dot) < 0
				&& list.indexOf(Config.concat(name.substring(dot).toLowerCase(), ".")) >= 0;
	}

	// leaving the image viewer
	public static void release() {
		viewer = null;
		System.gc();
	}

	public static void setMediaPlaying(boolean on) {
		mediaPlaying = on;
	}

	// Stops the copy/move job, waiting for its end when wait is set.
	public static void stopCopy(boolean wait) {
		aborted = cancelled = true;
		synchronized (progress) {
			progress.notifyAll();
		}
		join(worker, wait);
	}

	// Stops the list jobs of both panels.
	public static void stopSearch(boolean wait) {
		searchStopped = true;
		for (int i = 0; i < 2; i++) {
			FilePanel panel = Config.panel(i);
			if (panel != null) {
				join(panel.loader, wait);
			}
		}
		searchStopped = false;
	}

	private static void join(Thread t, boolean wait) {
		if (t != null && wait && t != Thread.currentThread()) {
			try {
				t.join();
			} catch (InterruptedException e) {
			}
		}
	}

	// Stops the running file operation and drops the marks of the panels.
	public static void cancel() {
		stopCopy(false);
		clearSelection();
	}

	// No file job runs and no media file is played (wait: let a running job end first).
	public static boolean isAvailable(boolean wait) {
		join(worker, wait);
		return (worker == null || !worker.isAlive()) && !mediaPlaying;
	}

	public static boolean isLocal(String url) {
		return url != null && url.startsWith("file:///");
	}

	// not a network address (built-in pages and pseudo-URLs)
	public static boolean isInternal(String url) {
		return url == null || !(url.startsWith("http://") || url.startsWith("https://") || url.startsWith("ftp://") || isLocal(url));
	}

	public static boolean isCached(String url) {
		return url != null && Browser.canvas.cacheManager != null && Browser.canvas.cacheManager.contains(new Object[] { url });
	}

	public static boolean isSecure(String url) {
		return url != null && url.startsWith("https://");
	}

	// The file URLs in the folder of location (a file URL, or the FTP folder for ftp:// when connected).
	public static String[] folderUrls(String location) {
		String[] names = new String[0];
		if (location == null) {
			return names;
		}
		String dir = location.substring(0, location.lastIndexOf('/') + 1);
		if (isLocal(dir)) {
			FileStore store = Config.getFileStore();
			Connection conn = null;
			try {
				conn = store.openFileWithMode(dir, Connector.READ);
				names = toArray(store.listChildren(conn), dir);
			} catch (Exception e) {
			} finally {
				Config.close(conn);
			}
		} else if (Config.ftp != null && dir.startsWith("ftp://")) {
			names = Config.ftp.urls(dir);
		}
		return names;
	}

	// autosave on leaving a view: the panel of its slot is stored when changed
	public static void save(BrowserView view) {
		FilePanel panel = Config.panel(view.mode);
		if (panel != null && panel.changed) {
			Config.savePanel(panel.data, true);
			panel.changed = false;
		}
	}

	// folder chooser starts in the directory of the first panel (reset: from the roots)
	public static void load(boolean reset) {
		root = directory = null;
		String dir = Config.panel(0).getDirectory();
		if (!reset && dir.length() > 0) {
			directory = dir;
			root = dir.substring(0, dir.indexOf('/') + 1);
		}
	}

	public static void clearSelection() {
		for (int i = 0; i < 2; i++) {
			FilePanel panel = Config.panel(i);
			if (panel != null) {
				panel.marks.removeAllElements();
			}
		}
	}

	public static void refresh(boolean list) {
		for (int i = 0; i < 2; i++) {
			FilePanel panel = Config.panel(i);
			if (panel != null && list) {
				panel.reloadList();
			}
		}
		Browser.canvas.requestRepaint();
	}

	// windows-1251 (bytes 0x80..0xFF) to Unicode for the text view
	public static int byteToChar(int b) {
		if (b < 0x80) {
			return b;
		}
		if (b >= 0xC0) {
			return b - 0xC0 + 0x410;
		}
		return "\u0402\u0403\u201A\u0453\u201E\u2026\u2020\u2021\u20AC\u2030\u0409\u2039\u040A\u040C\u040B\u040F\u0452\u2018\u2019\u201C\u201D\u2022\u2013\u2014\u0098\u2122\u0459\u203A\u045A\u045C\u045B\u045F\u00A0\u040E\u045E\u0408\u00A4\u0490\u00A6\u00A7\u0401\u00A9\u0404\u00AB\u00AC\u00AD\u00AE\u0407\u00B0\u00B1\u0406\u0456\u0491\u00B5\u00B6\u00B7\u0451\u2116\u0454\u00BB\u0458\u0405\u0455\u0457"
				.charAt(b - 0x80);
	}

	static String utf8(byte[] b, int off, int len) {
		try {
			return new String(b, off, len, "UTF-8");
		} catch (Exception e) {
			return latin(b, off, len);
		}
	}

	static String latin(byte[] b, int off, int len) {
		char[] c = new char[len];
		for (int i = 0; i < len; i++) {
			c[i] = (char) (b[off + i] & 0xFF);
		}
		return new String(c);
	}
}
