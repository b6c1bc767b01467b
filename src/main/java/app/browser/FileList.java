/*
 * Runs FTP jobs (log in, list, download, upload) one at a time on a worker thread. The UI calls
 * reach start, which stores the job kind and starts run. run logs in over a new Link when there is
 * no connection, does the transfer for kinds 3 and 4, and then lists currentPath again and shows
 * the listing page. Each command goes through expect, which sends a line and reads a reply that
 * may span several lines. LIST, RETR and STOR each get their own data connection from passive. The
 * UI and the worker share entries, marks, currentPath and the busy and cancelled flags.
 */
package app.browser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The FTP browser: a passive-mode FTP client over MIDP socket connections (socket://host:port).
 * Connection fields come from Page.ftpParams (1 host, 2 port, 3 user, 4 password). It keeps the
 * listing of the current folder (folders end with '/'), the marked names, and runs the network
 * work on its own thread. Downloads go to the chosen folder (FileUtil.directory) or the first
 * panel's folder; uploads take the marked or selected files of the first panel.
 */
public final class FileList implements Runnable {
	// command id of the FTP list page
	static final int PAGE = 53360;
	/**
	 * Ends with '/' after every navigate, goBack or login. A fresh connect sets it to null so that
	 * login fills it from the PWD reply.
	 */
	public String currentPath = "/";
	public String autoOpenPath;
	/**
	 * Stays null until a login succeeds, and disconnect sets it back to null; run logs in again
	 * whenever it finds it null.
	 */
	public Link connection;
	/**
	 * list replaces this vector, and sizes and dates, with new objects rather than changing them
	 * in place; refresh and invertMarks change it in place.
	 */
	public Vector entries = new Vector();
	public Vector marks = new Vector();
	public Hashtable sizes = new Hashtable();
	public Hashtable dates = new Hashtable();
	public String selectedName;
	// running transfer: stop request and end
	public volatile boolean cancelled;
	public volatile boolean done;
	/**
	 * While true, start ignores every new job, so only one worker thread runs at a time.
	 */
	public boolean busy;
	private String host;
	private int port = 21;
	private String user;
	private String password;
	/**
	 * Folders left by navigate, popped by goBack; a fresh connect empties it.
	 */
	private final Vector history = new Vector();
	/**
	 * Data connection of the running LIST, RETR or STOR; abort closes it so that a read blocked on
	 * it returns.
	 */
	private StreamConnection data;
	/**
	 * Kind of the job run takes: 1 login, 2 list, 3 download, 4 upload.
	 */
	private int job;
	/**
	 * Kind of the last job that threw, 0 after a job succeeds; retry runs it again.
	 */
	private int failedJob;
	private boolean quiet;
	private Vector jobNames;
	private String jobDir;

	/** The control connection: socket, streams and what the server said at login. */
	public static final class Link {
		StreamConnection socket;
		InputStream in;
		OutputStream out;
		String welcome = "";
		String system = "";
		String host;
		int port;

		/**
		 * Example: host h, port 21, system "215 UNIX" and welcome "220 hi" give "h:21\n215
		 * UNIX\n220 hi".
		 */
		public final String getInfo() {
			return Config.concat(Config.concat(host, Config.concat(":", String.valueOf(port))),
					Config.concat(Config.concat("\n", system), Config.concat("\n", welcome)));
		}
	}

	// stop key on the FTP list: ends the transfer and drops the marks
	public static void stop() {
		// Reads the shared instance from Config.ftp and does nothing when no FTP session exists.
		FileList ftp = Config.ftp;
		if (ftp != null) {
			ftp.cancelled = true;
			ftp.marks.removeAllElements();
			ftp.show();
		}
	}

	public final String getHost() {
		return host;
	}

	public final int getPort() {
		return port;
	}

	public final String getCurrentPath() {
		return currentPath;
	}

	// fresh: take the fields of the connection form and start at the login folder; quiet: no error dialog
	public final void connect(boolean fresh, boolean quiet) {
		// Missing port, user or password fields fall back to 21, "anonymous" and "". The port text
		// is parsed as decimal.
		if (fresh) {
			String[] params = Page.ftpParams;
			host = params[1];
			port = params[2] != null && params[2].length() > 0 ? Integer.parseInt(params[2]) : 21;
			user = params[3] != null && params[3].length() > 0 ? params[3] : "anonymous";
			password = params[4] != null ? params[4] : "";
			currentPath = null;
			history.removeAllElements();
			Config.ftpBase = Config.concat("ftp://", port == 21 ? host : Config.concat(host, Config.concat(":", String.valueOf(port))));
		}
		this.quiet = quiet;
		start(1);
	}

	public final void disconnect() {
		// Clears the field before closing, so a job started meanwhile logs in again instead of
		// using the closing link.
		Link c = connection;
		connection = null;
		if (c != null) {
			try {
				// An error while sending QUIT is ignored so that the socket is still closed.
				send(c, "QUIT");
			} catch (Exception e) {
			}
			close(c);
		}
	}

	// stops the running transfer
	public final void abort() {
		cancelled = true;
		// Closing the data socket first breaks a blocked read or write; ABOR is sent on the
		// control connection only while a job is running.
		Config.close(data);
		if (connection != null && busy) {
			try {
				send(connection, "ABOR");
			} catch (Exception e) {
			}
		}
	}

	// runs the failed job again, reconnecting first
	public final void retry() {
		// With no recorded failure, retry falls back to a plain list. The old connection is
		// dropped so that run logs in again.
		int kind = failedJob != 0 ? failedJob : 2;
		disconnect();
		quiet = false;
		start(kind);
	}

	public final void enterDirectory() {
		selectFocused();
		if (selectedName == null) {
			return;
		}
		// The focused entry decides: a file is downloaded alone or with the marks, a folder is
		// entered.
		if (FileUtil.isFile(selectedName)) {
			download();
			return;
		}
		navigate(selectedName);
	}

	// ".." goes up, a folder name below the current folder or a "/..." path is entered, a file is downloaded
	public final void navigate(String name) {
		// A file path, including a full URL path, downloads only its last segment and drops the
		// marks first.
		if (FileUtil.isFile(name) && !"..".equals(name)) {
			selectedName = name.substring(name.lastIndexOf('/') + 1);
			marks.removeAllElements();
			download();
			return;
		}
		history.addElement(currentPath);
		// Example: currentPath "/pub/" with "docs/" gives "/pub/docs/", "/etc" gives "/etc/", and
		// ".." gives "/".
		currentPath = "..".equals(name) ? parent(currentPath) : name.startsWith("/") ? name : Config.concat(currentPath, name);
		if (!currentPath.endsWith("/")) {
			currentPath = Config.concat(currentPath, "/");
		}
		reloadList();
	}

	private static String parent(String path) {
		// Searches from length-2 to skip the trailing slash: "/pub/docs/" finds index 4 and gives
		// "/pub/"; for "/" the search starts at -1, finds nothing and gives "/".
		int slash = path.lastIndexOf('/', path.length() - 2);
		return slash < 0 ? "/" : path.substring(0, slash + 1);
	}

	public final void goBack() {
		// Without history it goes to the parent folder, so Back still moves up after a fresh
		// connect.
		if (history.size() > 0) {
			currentPath = (String) history.lastElement();
			history.removeElementAt(history.size() - 1);
		} else {
			currentPath = parent(currentPath);
		}
		reloadList();
	}

	public final void reloadList() {
		start(2);
	}

	public final void download() {
		selectFocused();
		// chosen copies the marks, so jobNames keeps the same names if marks change during the
		// job.
		jobNames = FilePanel.chosen(marks, selectedName);
		// Files go to FileUtil.directory when one is set, else to the first panel's folder; an
		// empty folder (the root list) or an empty choice starts nothing.
		String dir = FileUtil.directory != null ? FileUtil.directory : Config.panel(0).getDirectory();
		if (dir.length() > 0 && jobNames.size() > 0) {
			jobDir = dir;
			start(3);
		}
	}

	public final void upload() {
		FilePanel local = Config.panel(0);
		// Takes the first panel's marks or its focused entry, and that panel's folder as the
		// source.
		jobNames = local.chosen();
		jobDir = local.getDirectory();
		if (jobNames.size() > 0) {
			start(4);
		}
	}

	// the display mode changed (Config.listMode, listShifted): sorted and shown again
	public final void sortAndShow() {
		refresh();
		show();
	}

	// sorts again (listMode 1: by size, 2: by date, else by name; folders first) and repaints
	public final void refresh() {
		// Insertion sort with swaps of neighbours only, so entries that compare equal keep their
		// listing order.
		int n = entries.size();
		for (int i = 1; i < n; i++) {
			for (int j = i; j > 0 && before((String) entries.elementAt(j), (String) entries.elementAt(j - 1)); j--) {
				Object t = entries.elementAt(j);
				entries.setElementAt(entries.elementAt(j - 1), j);
				entries.setElementAt(t, j - 1);
			}
		}
		Browser.canvas.requestRepaint();
	}

	private boolean before(String a, String b) {
		// Folders (names that FileUtil.isFile rejects) always come before files, whatever the mode
		// or direction.
		boolean da = !FileUtil.isFile(a), db = !FileUtil.isFile(b);
		if (da != db) {
			return da;
		}
		int c;
		if (Config.listMode == 1) {
			// Every listed name has a Long in sizes because parseLine stores one for each name it
			// adds.
			long x = ((Long) sizes.get(a)).longValue(), y = ((Long) sizes.get(b)).longValue();
			c = x < y ? -1 : x > y ? 1 : 0;
		} else {
			c = (Config.listMode == 2 ? (String) dates.get(a) : a.toLowerCase()).compareTo(Config.listMode == 2 ? (String) dates.get(b) : b.toLowerCase());
		}
		// listShifted reverses the order inside each group; folders still stay first.
		return Config.listShifted ? c > 0 : c < 0;
	}

	// inverts the marks of all entries
	public final void invertMarks() {
		for (int i = 0; i < entries.size(); i++) {
			Object name = entries.elementAt(i);
			// removeElement returns false when the name was not marked, so each entry flips
			// exactly once.
			if (!marks.removeElement(name)) {
				marks.addElement(name);
			}
		}
		show();
	}

	public final boolean isSelectedAny() {
		return marks.size() > 0;
	}

	// opens the file the last download wrote
	public final void openAutoPath() {
		String path = autoOpenPath;
		// Cleared before opening, so each download is opened at most once.
		autoOpenPath = null;
		Config.panel(0).open(path);
	}

	// The listing page in the format Page decodes: flag i, the folder URL as title, ".." and a link per entry.
	public final byte[] listing() {
		// Records written: header "opg1", then 'F' with flag "i", 'T' with the folder URL, and an
		// 'L' record per link holding its URL and its label.
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream o = new java.io.DataOutputStream(b);
		String base = Config.concat(Config.ftpBase, currentPath);
		try {
			o.writeUTF("opg1");
			o.write('F');
			o.writeUTF("i");
			o.write('T');
			o.writeUTF(base);
			// The ".." link is left out only at "/".
			if (currentPath.length() > 1) {
				o.write('L');
				o.writeUTF(Config.concat(Config.ftpBase, parent(currentPath)));
				o.writeUTF("..");
			}
			for (int i = 0; i < entries.size(); i++) {
				String name = (String) entries.elementAt(i);
				o.write('L');
				o.writeUTF(Config.concat(base, name));
				// Labels look like "* a.txt  1024" for a marked file and "pub/" for a folder;
				// sizes come from the sizes table.
				o.writeUTF(Config.concat(marks.contains(name) ? "* " : "", FileUtil.isFile(name) ? Config.concat(name, Config.concat("  ", String.valueOf(sizes.get(name)))) : name));
			}
		} catch (IOException e) {
		}
		return b.toByteArray();
	}

	// shows the listing: the FTP page of the active view is reloaded, else opened
	final void show() {
		BrowserView v = Browser.canvas.activeView;
		// Reloads when the active page is already an FTP list, else navigates to the command URL
		// of PAGE; with no active view nothing is shown.
		if (v != null && v.page != null && v.page.fileList) {
			v.reload(true, false);
		} else if (v != null) {
			v.navigate(Config.commandUrl(PAGE), null, null);
		}
	}

	// selectedName takes the entry focused in the shown listing
	private void selectFocused() {
		BrowserView v = Browser.canvas.activeView;
		String base = Config.concat(Config.ftpBase, currentPath), selectedUrl;
		// Takes the focused link only when it lies below the listed folder URL; otherwise
		// selectedName keeps its previous value.
		if (v != null && v.page != null && v.page.fileList && (selectedUrl = v.page.getSelectedUrl()) != null && selectedUrl.startsWith(base) && selectedUrl.length() > base.length()) {
			selectedName = selectedUrl.substring(base.length());
		}
	}

	// URLs of the listed entries when dir is the listed folder (playlists)
	public final String[] urls(String dir) {
		String base = Config.concat(Config.ftpBase, currentPath);
		// Any other dir gives an empty array.
		String[] r = new String[dir.equals(base) ? entries.size() : 0];
		for (int i = 0; i < r.length; i++) {
			r[i] = Config.concat(base, (String) entries.elementAt(i));
		}
		return r;
	}

	private void start(int kind) {
		// Before any connect, host is null and every job is ignored.
		if (busy || host == null) {
			return;
		}
		job = kind;
		busy = true;
		cancelled = false;
		new Thread(this).start();
	}

	public final void run() {
		// Job kind is copied first because job may be overwritten by the next start once busy
		// clears.
		int kind = job;
		try {
			if (connection == null) {
				login();
			}
			if (kind == 3 || kind == 4) {
				transfer(kind == 3);
			}
			// Each job, transfers included, ends by listing the folder, so the view shows the
			// result.
			list();
			failedJob = 0;
			show();
		} catch (Throwable e) {
			failedJob = kind;
			// An I/O failure drops the connection, so the next job logs in fresh; after a cancel
			// the connection is kept.
			if (connection != null && e instanceof IOException && !cancelled) {
				disconnect();
			}
			if (!quiet && !cancelled) {
				Registry.showError(e.getMessage() != null ? e.getMessage() : e.toString());
			}
		} finally {
			// done and the cleared activeTransfer tell the progress display that the job ended,
			// whether it succeeded or failed.
			busy = false;
			done = true;
			if (FileUtil.activeTransfer == this) {
				FileUtil.activeTransfer = null;
				Browser.canvas.showStatusLine(null, null);
			}
			Browser.canvas.requestRepaint();
		}
	}

	private void login() throws IOException {
		Link c = new Link();
		c.host = host;
		c.port = port;
		// Opens a raw TCP socket to host:port for the control connection.
		c.socket = (StreamConnection) Connector.open(Config.concat("socket://", Config.concat(host, Config.concat(":", String.valueOf(port)))));
		c.in = c.socket.openInputStream();
		c.out = c.socket.openOutputStream();
		try {
			c.welcome = expect(c, null, "2");
			// A 2xx reply means no password is needed; 331 or 332 means PASS must follow.
			String reply = expect(c, Config.concat("USER ", user), "23");
			if (reply.startsWith("331") || reply.startsWith("332")) {
				expect(c, Config.concat("PASS ", password), "2");
			}
			// Binary type, so RETR and STOR move bytes unchanged.
			expect(c, "TYPE I", "2");
			try {
				// A failing SYST is ignored and leaves system as "".
				c.system = expect(c, "SYST", "2");
			} catch (IOException e) {
			}
			if (currentPath == null) {
				reply = expect(c, "PWD", "2");
				// Example: the reply 257 "/home/u" is current gives "/home/u/"; a reply without
				// quotes gives "/".
				int quote = reply.indexOf('"'), endQuote = reply.indexOf('"', quote + 1);
				currentPath = quote >= 0 && endQuote > quote ? reply.substring(quote + 1, endQuote) : "/";
				if (!currentPath.endsWith("/")) {
					currentPath = Config.concat(currentPath, "/");
				}
			}
		} catch (IOException e) {
			// The half-open link is closed and never becomes connection.
			close(c);
			throw e;
		}
		connection = c;
	}

	private void list() throws IOException {
		Link c = connection;
		Vector names = new Vector();
		Hashtable newSizes = new Hashtable(), newDates = new Hashtable();
		// Every listing starts with CWD, so a folder the server rejects throws here and keeps the
		// old entries.
		expect(c, Config.concat("CWD ", currentPath), "2");
		InputStream in = passive(c, "LIST").openInputStream();
		try {
			String line;
			while ((line = readLine(in)) != null) {
				parseLine(line, names, newSizes, newDates);
			}
		} finally {
			Config.close(in);
			Config.close(data);
		}
		// The closing 226 reply is read only after the data stream is closed, because the server
		// sends it when the transfer ends.
		expect(c, null, "2");
		// The new tables replace the old ones only after a full listing, so a failed LIST leaves
		// the old view unchanged.
		entries = names;
		sizes = newSizes;
		dates = newDates;
		// Marks whose names are no longer listed are dropped, walking backwards so removals do not
		// skip elements.
		for (int i = marks.size() - 1; i >= 0; i--) {
			if (!names.contains(marks.elementAt(i))) {
				marks.removeElementAt(i);
			}
		}
		refresh();
	}

	// one line of a unix ("drwxr-xr-x 1 u g 512 Jan 1 12:00 name") or DOS ("01-01-20 12:00PM <DIR> name") listing
	private static void parseLine(String line, Vector names, Hashtable sizes, Hashtable dates) {
		Vector tokens = new Vector();
		int i = 0, n = line.length(), start = 0;
		// Unix listings start with a type letter from "-dlbcps"; any other line is read as DOS
		// style.
		boolean unix = n > 0 && "-dlbcps".indexOf(line.charAt(0)) >= 0;
		int fields = unix ? 8 : 3;
		// Splits the first 8 (unix) or 3 (DOS) space-separated fields; the rest of the line,
		// spaces included, becomes the name.
		while (i < n && tokens.size() < fields) {
			while (i < n && line.charAt(i) == ' ') {
				i++;
			}
			start = i;
			while (i < n && line.charAt(i) != ' ') {
				i++;
			}
			tokens.addElement(line.substring(start, i));
		}
		while (i < n && line.charAt(i) == ' ') {
			i++;
		}
		// Lines with too few fields or no name, such as "total 12", are skipped.
		if (tokens.size() < fields || i >= n) {
			return;
		}
		String name = line.substring(i);
		boolean dir;
		String size;
		if (unix) {
			dir = line.charAt(0) == 'd';
			// Symlinks are listed under their own name, without the " -> target" part.
			if (line.charAt(0) == 'l' && name.indexOf(" -> ") > 0) {
				name = name.substring(0, name.indexOf(" -> "));
			}
			// In "drwxr-xr-x 1 u g 512 Jan 1 12:00 pub", field 4 gives size "512" and fields 5 to
			// 7 give the date "Jan 1 12:00".
			size = (String) tokens.elementAt(4);
			dates.put(dir ? Config.concat(name, "/") : name, Config.concat((String) tokens.elementAt(5), Config.concat(" ", Config.concat((String) tokens.elementAt(6), Config.concat(" ", (String) tokens.elementAt(7))))));
		} else {
			// In "01-01-20 12:00PM <DIR> pub", field 2 is "<DIR>" for folders and holds the size
			// for files.
			dir = "<DIR>".equals(tokens.elementAt(2));
			size = dir ? "0" : (String) tokens.elementAt(2);
			dates.put(dir ? Config.concat(name, "/") : name, Config.concat((String) tokens.elementAt(0), Config.concat(" ", (String) tokens.elementAt(1))));
		}
		if (".".equals(name) || "..".equals(name)) {
			return;
		}
		if (dir) {
			name = Config.concat(name, "/");
		}
		names.addElement(name);
		// A size that is not a number is stored as 0.
		long len = 0;
		try {
			len = Long.parseLong(size);
		} catch (NumberFormatException e) {
		}
		sizes.put(name, new Long(len));
	}

	// download (RETR into jobDir) or upload (STOR from jobDir) of the job's files
	private void transfer(boolean down) throws IOException {
		Link c = connection;
		FileStore store = Config.getFileStore();
		// Registers this as the running transfer so that the status line follows it; run clears it
		// in finally.
		FileUtil.activeTransfer = this;
		FileUtil.aborted = FileUtil.cancelled = done = false;
		expect(c, Config.concat("CWD ", currentPath), "2");
		// Stops before the next file once cancelled; names that FileUtil.isFile rejects (folders)
		// are skipped.
		for (int i = 0; i < jobNames.size() && !cancelled; i++) {
			String name = (String) jobNames.elementAt(i);
			if (!FileUtil.isFile(name)) {
				continue;
			}
			String local = Config.concat(jobDir, name);
			FileUtil.progress.show(Config.text(247), Config.concat(currentPath, name));
			Connection file = store.openFile(Config.concat("file:///", local));
			try {
				if (down) {
					if (store.exists(file)) {
						Long size = (Long) sizes.get(name);
						// A local file of the same name is replaced only when resolveConflict
						// returns 1; any other answer skips that file.
						if (FileUtil.resolveConflict(Config.concat(currentPath, name), size != null ? size.longValue() : 0, local, store.getFileSize(file)) != 1) {
							continue;
						}
						store.delete(file);
					}
					store.create(file);
					OutputStream out = store.openOutputStream(file);
					InputStream in = passive(c, Config.concat("RETR ", name)).openInputStream();
					try {
						pump(in, out);
					} finally {
						Config.close(in);
						Config.close(out);
						Config.close(data);
					}
					// Remembers the last file written, for openAutoPath.
					autoOpenPath = local;
				} else {
					InputStream in = store.openInputStream(file);
					OutputStream out = passive(c, Config.concat("STOR ", name)).openOutputStream();
					try {
						pump(in, out);
					} finally {
						Config.close(out);
						Config.close(in);
						Config.close(data);
					}
				}
			} finally {
				Config.close(file);
			}
			// Each file's completion reply is read before the next PASV is sent.
			expect(c, null, "2");
		}
		marks.removeAllElements();
		if (down) {
			// the folder's entries only: reloadList would take the view off this list to the folder
			Config.panel(0).listing(null);
		}
	}

	private void pump(InputStream in, OutputStream out) throws IOException {
		// Copies in blocks of 4096 bytes; a cancel seen between blocks throws, which also stops
		// run from showing an error.
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			if (cancelled) {
				throw new IOException(Config.text(639));
			}
			out.write(buf, 0, n);
		}
		out.flush();
	}

	// PASV, then the command; the data connection goes to the control host at the given port
	private StreamConnection passive(Link c, String command) throws IOException {
		// Example reply "227 Entering Passive Mode (a,b,c,d,19,137)": the last two numbers give
		// port 19*256+137 = 5001.
		String reply = expect(c, "PASV", "2");
		int open = reply.indexOf('('), lastComma = reply.lastIndexOf(','), prevComma = reply.lastIndexOf(',', lastComma - 1);
		if (open < 0) {
			open = prevComma;
			while (open > 0 && reply.charAt(open - 1) != ' ') {
				open--;
			}
		}
		int end = lastComma + 1;
		while (end < reply.length() && Character.isDigit(reply.charAt(end))) {
			end++;
		}
		int dataPort = Integer.parseInt(reply.substring(prevComma + 1, lastComma).trim()) * 256 + Integer.parseInt(reply.substring(lastComma + 1, end).trim());
		// The IP in the reply is not used; the data socket goes to the control host at that port.
		data = (StreamConnection) Connector.open(Config.concat("socket://", Config.concat(c.host, Config.concat(":", String.valueOf(dataPort)))));
		// The reply must be 1xx (transfer starting) before the stream is used.
		expect(c, command, "1");
		return data;
	}

	// Sends command (none when null) and reads the reply, whose first digit must be one of ok.
	private String expect(Link c, String command, String ok) throws IOException {
		if (command != null) {
			send(c, command);
		}
		String line = readLine(c.in), reply = line;
		if (line == null) {
			// A closed control connection (no line at all) throws an IOException with the host as
			// its message.
			throw new IOException(host);
		}
		// Multi-line replies start "230-" and end at the first line starting "230 "; all lines are
		// joined with '\n'.
		if (line.length() > 3 && line.charAt(3) == '-') {
			String code = line.substring(0, 3);
			while ((line = readLine(c.in)) != null && !(line.startsWith(code) && line.length() > 3 && line.charAt(3) == ' ')) {
				reply = Config.concat(reply, Config.concat("\n", line));
			}
		}
		// Only the first digit is checked: ok "23" accepts 2xx and 3xx replies.
		if (ok.indexOf(reply.charAt(0)) < 0) {
			throw new IOException(reply);
		}
		return reply;
	}

	private static void send(Link c, String command) throws IOException {
		// Each command ends with CRLF and is flushed at once.
		c.out.write(encode(Config.concat(command, "\r\n")));
		c.out.flush();
	}

	// a line in the FTP character set (Config.ftpEncoding: 1 UTF-8, 2 windows-1251, else Latin-1)
	private static String readLine(InputStream in) throws IOException {
		// Reads byte by byte up to '\n', doubling the buffer when full (128, 256, …); returns null
		// only at end of stream with no bytes read.
		byte[] buf = new byte[128];
		int n = 0, b;
		while ((b = in.read()) != -1 && b != '\n') {
			if (n == buf.length) {
				byte[] grown = new byte[n * 2];
				System.arraycopy(buf, 0, grown, 0, n);
				buf = grown;
			}
			buf[n++] = (byte) b;
		}
		if (b == -1 && n == 0) {
			return null;
		}
		// A trailing '\r' is dropped, so CRLF and LF lines give the same text.
		if (n > 0 && buf[n - 1] == '\r') {
			n--;
		}
		if (Config.ftpEncoding == 1) {
			return FileUtil.utf8(buf, 0, n);
		}
		if (Config.ftpEncoding == 2) {
			char[] ch = new char[n];
			for (int i = 0; i < n; i++) {
				ch[i] = (char) FileUtil.byteToChar(buf[i] & 0xFF);
			}
			return new String(ch);
		}
		return FileUtil.latin(buf, 0, n);
	}

	/**
	 * UTF-8 in mode 1. Otherwise each char becomes one byte: in mode 2, chars from 0x80 up become
	 * the byte 0x80..0xFF that FileUtil.byteToChar maps back to them, and other chars keep their
	 * low 8 bits.
	 */
	private static byte[] encode(String s) throws IOException {
		if (Config.ftpEncoding == 1) {
			return s.getBytes("UTF-8");
		}
		byte[] b = new byte[s.length()];
		for (int i = 0; i < b.length; i++) {
			char c = s.charAt(i);
			b[i] = (byte) c;
			for (int k = 0x80; Config.ftpEncoding == 2 && c >= 0x80 && k < 0x100; k++) {
				if (FileUtil.byteToChar(k) == c) {
					b[i] = (byte) k;
				}
			}
		}
		return b;
	}

	private void close(Link c) {
		// Streams are closed before the socket.
		Config.close(c.in);
		Config.close(c.out);
		Config.close(c.socket);
	}
}
