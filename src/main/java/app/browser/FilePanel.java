/*
 * Manages one panel of the file manager: a folder listing, its marks, sorting, filtering and
 * paging, and the file jobs on that folder. reloadList sends the listing through the owner view,
 * whose page load calls listing. listing runs list on the calling thread and writes the visible
 * page of entries in the page format. start runs the other jobs on a worker thread (delete, paste,
 * zip pack and unpack, or a list when there is no view). Each non-list job ends by relisting this
 * panel and the other one. The clipboard fields are static and shared by both panels, so copy on
 * one panel and paste on the other work together.
 */
package app.browser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * One panel of the two-panel file manager over Config.getFileStore(): the listed directory ("" is
 * the list of roots), its entries (directories end with '/'), the marked names, sort, filter and
 * paging, and the file operations. The owner view shows a folder as the page listing() builds;
 * copy, move, delete and zip jobs run on a background thread.
 */
public final class FilePanel implements Runnable, CommandListener {
	// names on the clipboard, their folder, and whether paste moves them
	static Vector clip;
	/**
	 * Folder the clipboard names belong to; paste joins it with each name to get the source path.
	 */
	static String clipDir;
	static boolean clipMove;
	// entries on one listing page
	static final int PAGE = 50;

	/**
	 * 0 or 1; other returns the panel at 1 - index.
	 */
	public final int index;
	/**
	 * "" stands for the list of storage roots; any other value ends with '/'.
	 */
	public String dir = "";
	public Vector entries = new Vector();
	public Vector marks = new Vector();
	public String selectedName;
	public int sortColumn;
	public boolean descending;
	public String pattern;
	/**
	 * Index of the first entry on the shown page; it steps by 50.
	 */
	public int first;
	public int mode;
	public BrowserView owner;
	/**
	 * The thread whose listing counts; list drops its results when another thread, or null, has
	 * taken its place.
	 */
	public Thread loader;
	// last file opened from this panel, the request waiting on it, loading state
	public String url;
	public Object pending;
	public boolean loading;
	// saved state for Config.savePanel: directory, sort column, descending, filter
	public Object[] data;
	public boolean changed;
	/**
	 * Folders left by navigate, enter and listing, popped by goBack.
	 */
	private final Vector history = new Vector();
	private TextBox input;
	/**
	 * Name being renamed, or null when the text box creates a folder.
	 */
	private String renaming;
	// job of the worker: 0 list, 3 delete, 4 paste, 5 pack, 6 unpack
	private int job;
	private Vector jobNames;
	private String jobFrom, jobTo;

	/**
	 * State is restored only from an array with at least four items; otherwise the panel starts at
	 * the root list, sorted by name ascending.
	 */
	public FilePanel(int index, Object[] saved) {
		this.index = index;
		if (saved != null && saved.length >= 4) {
			dir = (String) saved[0];
			sortColumn = ((Integer) saved[1]).intValue();
			descending = ((Boolean) saved[2]).booleanValue();
			pattern = (String) saved[3];
		}
		data = new Object[] { dir, new Integer(sortColumn), new Boolean(descending), pattern };
	}

	public final String getDirectory() {
		return dir;
	}

	public final String location() {
		return Config.concat("file:///", selectedName != null ? Config.concat(dir, selectedName) : dir);
	}

	public final boolean isPending() {
		// Marks count as pending, so a panel with marked entries reports pending even when idle.
		return loading || marks.size() > 0;
	}

	public final void setLoading(boolean on) {
		loading = on;
	}

	public final void setMode(int m) {
		mode = m;
	}

	// A folder path becomes the directory; a file path selects the file in its folder.
	public final void setPath(String path) {
		// Example: "E:/a/b.txt" gives dir "E:/a/" and selects "b.txt"; "E:/a/" gives dir "E:/a/"
		// and no selection.
		dir = FileUtil.isFile(path) ? path.substring(0, path.lastIndexOf('/') + 1) : path;
		selectedName = FileUtil.isFile(path) ? path.substring(dir.length()) : null;
		first = 0;
	}

	// ".." goes up; a folder URL or path is shown in view; a file is opened.
	public final void navigate(BrowserView view, String target) {
		if (view != null) {
			owner = view;
		}
		// A target the panel already shows is not pushed onto history again, but it is still
		// relisted.
		String path = "..".equals(target) ? parent(dir) : FileUtil.toPath(target);
		if (FileUtil.isFile(path)) {
			open(path);
			return;
		}
		if (!path.equals(dir)) {
			history.addElement(dir);
			dir = path;
			first = 0;
		}
		reloadList();
	}

	private static String parent(String path) {
		// Example: "E:/Music/" gives "E:/"; "E:/" has no earlier slash and gives "", the root
		// list.
		int slash = path.lastIndexOf('/', path.length() - 2);
		return slash < 0 ? "" : path.substring(0, slash + 1);
	}

	public final void enter() {
		// A focused file opens; a focused folder is entered and pushed onto history.
		selectFocused();
		if (selectedName == null) {
			return;
		}
		if (FileUtil.isFile(selectedName)) {
			open(null);
			return;
		}
		history.addElement(dir);
		dir = Config.concat(dir, selectedName);
		selectedName = null;
		first = 0;
		reloadList();
	}

	public final void goBack() {
		// Without history it goes to the parent folder; the root list's parent is the root list.
		if (history.size() > 0) {
			dir = (String) history.lastElement();
			history.removeElementAt(history.size() - 1);
		} else {
			dir = parent(dir);
		}
		first = 0;
		reloadList();
	}

	// lists again: the shown listing is reloaded, else only the entries
	public final void reloadList() {
		String url = Config.concat("file:///", dir);
		// Reloads the page when the owner already shows this folder, else navigates there.
		// start(0) is used only when the panel has no view.
		if (owner != null && owner.page != null && owner.page.filePage && url.equals(owner.page.url)) {
			owner.reload(true, false);
		} else if (owner != null) {
			owner.navigate(url, null, null);
		} else {
			start(0);
		}
	}

	// The listing page of folderUrl (null: the current folder) in the format Page decodes: flag g,
	// the folder as title, ".." and a link per entry from first on, and the next/prev page starts.
	public final byte[] listing(String folderUrl) {
		// Called by the page loader for a folder URL; a different folder becomes current, which is
		// how a view navigation changes dir.
		String path = folderUrl != null ? FileUtil.toPath(folderUrl) : dir;
		if (!path.equals(dir)) {
			history.addElement(dir);
			dir = path;
			first = 0;
		}
		// Lists on the loading thread and claims loader, so a list already running elsewhere gives
		// up its result.
		list(Config.getFileStore(), loader = Thread.currentThread());
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		try {
			o.writeUTF("opg1");
			o.write('F');
			o.writeUTF("g");
			o.write('T');
			o.writeUTF(dir.length() == 0 ? "/" : dir);
			if (dir.length() > 0) {
				o.write('L');
				o.writeUTF(Config.concat("file:///", parent(dir)));
				o.writeUTF("..");
			}
			// Example: 120 entries with first 50 give links 50..99, a prev start "0" and a next
			// start "100".
			int end = Math.min(entries.size(), first + PAGE);
			for (int i = first; i < end; i++) {
				String name = (String) entries.elementAt(i);
				o.write('L');
				o.writeUTF(Config.concat("file:///", Config.concat(dir, name)));
				o.writeUTF(marks.contains(name) ? Config.concat("* ", name) : name);
			}
			if (first > 0) {
				o.write('A');
				o.writeUTF("prev");
				o.writeUTF(String.valueOf(Math.max(0, first - PAGE)));
			}
			if (end < entries.size()) {
				o.write('A');
				o.writeUTF("next");
				o.writeUTF(String.valueOf(end));
			}
		} catch (IOException e) {
		}
		return b.toByteArray();
	}

	// selectedName takes the entry focused in the folder's listing: on the owner view's page, else on
	// the last of the folder's pages with a focus that the view's history keeps; none focused: none
	private void selectFocused() {
		String base = Config.concat("file:///", dir), selectedUrl;
		// Index history.size() stands for the current page, lower indexes for saved pages, newest
		// first; with no owner the loop starts at -1, runs no pass, and selectedName stays as it
		// was.
		for (int i = owner == null ? -1 : owner.history.size(); i >= 0; i--) {
			Object page = i == owner.history.size() ? owner.page : Page.lookup((Object[]) owner.history.elementAt(i));
			if (page instanceof Page && ((Page) page).filePage && base.equals(((Page) page).url) && (selectedUrl = ((Page) page).getSelectedUrl()) != null) {
				// Only the first page found with a focus counts; a focus outside the folder, such
				// as the ".." link, clears the selection.
				selectedName = selectedUrl.startsWith(base) && selectedUrl.length() > base.length() ? selectedUrl.substring(base.length()) : null;
				return;
			}
		}
		if (owner != null) {
			selectedName = null;
		}
	}

	// stops the running list and lists again
	public final void invalidate() {
		// Clearing loader makes a running list stop after its next entry and drop its result.
		loader = null;
		reloadList();
	}

	// inverts the marks of all entries
	public final void invertMarks() {
		for (int i = 0; i < entries.size(); i++) {
			toggle((String) entries.elementAt(i));
		}
		reloadList();
	}

	private void toggle(String name) {
		if (!marks.removeElement(name)) {
			marks.addElement(name);
		}
	}

	public final void mark(boolean on) {
		selectFocused();
		if (selectedName != null) {
			// Removing first keeps each name marked at most once.
			marks.removeElement(selectedName);
			if (on) {
				marks.addElement(selectedName);
			}
		}
		reloadList();
	}

	public final void selectAll(boolean on) {
		marks.removeAllElements();
		for (int i = 0; on && i < entries.size(); i++) {
			marks.addElement(entries.elementAt(i));
		}
		reloadList();
	}

	Vector chosen() {
		selectFocused();
		return chosen(marks, selectedName);
	}

	// the marked names, else the selected one (also FileList's, over its own listing)
	static Vector chosen(Vector marks, String selectedName) {
		// A copy, so later changes to marks do not change a running job's names; with no marks it
		// holds the selected name, or nothing when there is none.
		Vector v = new Vector();
		for (int i = 0; i < marks.size(); i++) {
			v.addElement(marks.elementAt(i));
		}
		if (v.size() == 0 && selectedName != null) {
			v.addElement(selectedName);
		}
		return v;
	}

	private FilePanel other() {
		return Config.panel(1 - index);
	}

	// copy and move put the marked or selected names on the clipboard; paste copies or moves them here
	public final void copySelected() {
		clip(false);
	}

	public final void moveSelected() {
		clip(true);
	}

	public final void cut() {
		clip(true);
	}

	private void clip(boolean move) {
		// Keeps the folder with the names, since paste joins each name to clipDir.
		clip = chosen();
		clipDir = dir;
		clipMove = move;
	}

	public final void paste() {
		// Nothing is pasted from an empty clipboard, into the root list or into the clipboard's
		// own folder.
		if (clip == null || clip.size() == 0 || dir.length() == 0 || dir.equals(clipDir)) {
			return;
		}
		jobNames = clip;
		jobFrom = clipDir;
		jobTo = dir;
		if (clipMove) {
			// After a move the clipboard is cleared, so the moved names cannot be pasted again; a
			// copy can be pasted again.
			clip = null;
		}
		start(4);
	}

	public final void deleteSelected() {
		if (dir.length() > 0) {
			jobNames = chosen();
			jobFrom = dir;
			// Marks are dropped before the job, since the names will be gone.
			marks.removeAllElements();
			start(3);
		}
	}

	// Attribute bits of the marked or selected files: 1 hidden, 2 readable, 4 writable.
	public final void setAttribute(int bits) {
		// Each file gets all three flags set to the given bits. A file that fails is skipped
		// without a message.
		FileStore store = Config.getFileStore();
		Vector names = chosen();
		for (int i = 0; i < names.size(); i++) {
			Connection conn = null;
			try {
				conn = store.openFile(Config.concat("file:///", Config.concat(dir, (String) names.elementAt(i))));
				store.setHidden(conn, (bits & 1) != 0);
				store.setReadable(conn, (bits & 2) != 0);
				store.setWritable(conn, (bits & 4) != 0);
			} catch (Exception e) {
			} finally {
				Config.close(conn);
			}
		}
	}

	public final void sortBy(int column, String command) {
		// The same column again reverses the order; a new column starts ascending.
		descending = column == sortColumn && !descending;
		sortColumn = column;
		sort();
		save();
		reloadList();
	}

	// Paging by "<<", ">>" or a start index after '\0', otherwise a name pattern (empty clears it).
	public final void filter(String command) {
		// The argument is the text after the first '\0', or the whole command when it has none.
		String arg = command.substring(command.indexOf('\0') + 1);
		if ("<<".equals(arg)) {
			first = 0;
		} else if (">>".equals(arg)) {
			// With 120 entries ">>" shows 70..119, the last full page.
			first = Math.max(0, entries.size() - PAGE);
		} else if (arg.length() > 0 && Character.isDigit(arg.charAt(0))) {
			first = Integer.parseInt(arg);
		} else {
			// A command without '\0' always clears the filter, whatever its text.
			pattern = arg.length() == 0 || command.indexOf('\0') < 0 ? null : arg;
			first = 0;
			save();
		}
		reloadList();
	}

	public final void showInfo() {
		selectFocused();
		if (selectedName == null) {
			return;
		}
		FileStore store = Config.getFileStore();
		Connection conn = null;
		StringBuffer sb = new StringBuffer(Config.concat(dir, selectedName));
		try {
			// Opened read-only; any failure leaves only the path, or the lines already added, in
			// the message.
			conn = store.openFileWithMode(Config.concat("file:///", Config.concat(dir, selectedName)), Connector.READ);
			long size = FileUtil.isFile(selectedName) ? store.getFileSize(conn) : store.getDirectorySize(conn);
			sb.append('\n').append(Config.text(365)).append(size);
			sb.append('\n').append(new java.util.Date(store.getLastModified(conn)).toString());
			sb.append('\n').append(store.canRead(conn) ? 'r' : '-').append(store.canWrite(conn) ? 'w' : '-')
					.append(store.isHidden(conn) ? 'h' : '-');
		} catch (Exception e) {
		} finally {
			Config.close(conn);
		}
		Registry.showMessage(-1, sb.toString(), selectedName);
	}

	// Opens path (null: the selected file): folders are entered, images and media shown, other files opened as pages.
	public final void open(String path) {
		if (path == null) {
			selectFocused();
			if (selectedName == null) {
				return;
			}
			path = Config.concat(dir, selectedName);
		}
		// Folders go through navigate; files keep their URL in url, for the player or page to use.
		path = FileUtil.toPath(path);
		if (!FileUtil.isFile(path)) {
			navigate(owner, path);
			return;
		}
		url = FileUtil.toUrl(path);
		if (FileUtil.isImage(path)) {
			FileStore store = Config.getFileStore();
			store.setCurrentPath(path);
			MediaPlayerCanvas viewer = new MediaPlayerCanvas();
			FileUtil.viewer = viewer;
			Config.setCurrent(viewer);
			viewer.loadImage(store, true);
		} else if (FileUtil.isAudio(path) || FileUtil.isVideo(path)) {
			FileUtil.setMediaPlaying(true);
			// the sound an earlier player left playing (Back) stops, and the new player comes forward
			MediaPlayerCanvas.close(true);
			// audio: the player's thread brings the player screen (or its error) forward itself;
			// video is drawn on the player canvas
			MediaPlayerCanvas player = new MediaPlayerCanvas(url, true);
			if (FileUtil.isVideo(path)) {
				Config.setCurrent(player);
			}
		} else if (owner != null) {
			// Other files are opened as a page through the "open:0:" URL when the panel has a
			// view.
			owner.navigate(Config.concat("open:0:", path), null, null);
		}
	}

	// hands the selected file to the platform
	public final void openSelected() {
		selectFocused();
		if (selectedName != null) {
			Config.launch(Config.concat("file:///", Config.concat(dir, selectedName)));
		}
	}

	// uploads the selected file (put:)
	public final void sendFile() {
		selectFocused();
		if (selectedName != null && FileUtil.isFile(selectedName) && owner != null) {
			// Only files are sent, through a "put:" URL on the owner view.
			owner.navigate(Config.concat("put:", Config.concat("file:///", Config.concat(dir, selectedName))), null, null);
		}
	}

	public final void createFolder() {
		if (dir.length() > 0) {
			// The box starts empty unless Config.suggestNames is set.
			ask(null, Config.text(171), Config.suggestNames ? Config.text(257) : "");
		}
	}

	public final void renameSelected() {
		selectFocused();
		if (selectedName != null) {
			ask(selectedName, selectedName, FileUtil.baseName(selectedName));
		}
	}

	private void ask(String name, String title, String text) {
		renaming = name;
		// Input is limited to 255 characters.
		input = new TextBox(title, text, 255, TextField.ANY);
		input.addCommand(new Command(Config.text(0), Command.OK, 1));
		input.addCommand(new Command(Config.text(1), Command.CANCEL, 2));
		input.setCommandListener(this);
		Config.setCurrent(input);
	}

	public final void commandAction(Command c, Displayable d) {
		// Switches back to the browser before acting, so the text box is gone on OK and on cancel
		// alike.
		String name = input.getString();
		Config.setCurrent(Browser.canvas);
		// Cancel or an empty name does nothing.
		if (c.getCommandType() != Command.OK || name.length() == 0) {
			return;
		}
		FileStore store = Config.getFileStore();
		Connection conn = null;
		try {
			// A new folder is opened by its path with a trailing '/'; a rename passes only the new
			// name.
			if (renaming == null) {
				conn = store.openFile(Config.concat("file:///", Config.concat(dir, Config.concat(name, "/"))));
				store.mkdir(conn);
			} else {
				conn = store.openFile(Config.concat("file:///", Config.concat(dir, renaming)));
				store.renameTo(conn, name);
			}
		} catch (Exception e) {
			Registry.showError(e.toString());
		} finally {
			Config.close(conn);
		}
		// The listing is reloaded after success and after failure, and the marks are cleared.
		marks.removeAllElements();
		reloadList();
	}

	// packs the marked or selected entries of this folder into a zip (stored) here, named after the entry or the folder
	public final void pack() {
		if (dir.length() > 0) {
			jobNames = chosen();
			jobFrom = dir;
			// A single entry names the zip after itself, more than one after the folder
			// (FileUtil.baseName plus ".zip"). The zip is written into this folder.
			jobTo = Config.concat(dir, Config.concat(FileUtil.baseName(jobNames.size() == 1 ? (String) jobNames.elementAt(0) : dir), ".zip"));
			if (jobNames.size() > 0) {
				start(5);
			}
		}
	}

	// unpacks the selected zip into this folder
	public final void unpack() {
		selectFocused();
		if (selectedName != null && FileUtil.isFile(selectedName)) {
			// Any selected file is unpacked; a file that is not a zip fails in unpack and its
			// error is shown.
			jobFrom = Config.concat(dir, selectedName);
			jobTo = dir;
			start(6);
		}
	}

	// state kept by Config.savePanel
	public final void save() {
		data = new Object[] { dir, new Integer(sortColumn), new Boolean(descending), pattern };
		changed = true;
		Browser.canvas.requestRepaint();
	}

	private void start(int kind) {
		job = kind;
		// Clears the cancel flags for copy, delete and zip jobs and registers the worker, so the
		// progress display can stop it.
		loading = true;
		Thread t = new Thread(this);
		if (kind == 0) {
			loader = t;
		} else {
			FileUtil.aborted = FileUtil.cancelled = false;
			FileUtil.worker = t;
		}
		t.start();
	}

	public final void run() {
		// Copied before the job runs, because job may change when a new start comes from the UI.
		int kind = job;
		Thread self = Thread.currentThread();
		FileStore store = Config.getFileStore();
		// A list job ends here without touching the other panel.
		if (kind == 0) {
			list(store, self);
			return;
		}
		try {
			if (kind == 5) {
				pack(store, jobFrom, jobNames, jobTo);
			} else if (kind == 6) {
				unpack(store, jobFrom, jobTo);
			}
			// Pack and unpack (kinds 5 and 6) skip this loop; delete and paste walk jobNames until
			// an abort.
			for (int i = 0; kind <= 4 && jobNames != null && i < jobNames.size() && !FileUtil.aborted; i++) {
				String name = (String) jobNames.elementAt(i);
				String src = Config.concat(jobFrom, name);
				if (kind == 3) {
					FileUtil.progress.show(Config.text(258), src);
					delete(store, src);
				} else if (store.copy(src, Config.concat(jobTo, name), clipMove) == 3) {
					break;
				}
			}
		} catch (Exception e) {
			Registry.showError(e.toString());
		}
		// Clears the worker only if no newer job has replaced it.
		if (FileUtil.worker == self) {
			FileUtil.worker = null;
		}
		// the status line shows the focused link or the page again
		Browser.canvas.showStatusLine(null, null);
		loading = false;
		reloadList();
		// Both panels are listed again, since a paste or move also changes the other folder.
		other().start(0);
	}

	private static void delete(FileStore store, String path) throws Exception {
		// Folder contents, hidden entries included, are deleted before the folder; an abort stops
		// the walk.
		if (!FileUtil.isFile(path)) {
			Connection conn = store.openFileWithMode(Config.concat("file:///", path), Connector.READ);
			String[] names;
			try {
				names = FileUtil.toArray(store.listMatching(conn, "*", true), path);
			} finally {
				Config.close(conn);
			}
			for (int i = 0; i < names.length && !FileUtil.aborted; i++) {
				delete(store, names[i]);
			}
		}
		store.deletePath(path);
	}

	private void list(FileStore store, Thread self) {
		Vector v = new Vector();
		Connection conn = null;
		try {
			// The root list comes from getRoots; a folder uses the filter pattern when set, with
			// hidden files as Config.showHidden says.
			if (dir.length() == 0) {
				String[] roots = store.getRoots();
				for (int i = 0; i < roots.length; i++) {
					v.addElement(roots[i]);
				}
			} else {
				conn = store.openFileWithMode(Config.concat("file:///", dir), Connector.READ);
				Enumeration e = pattern != null ? store.listMatching(conn, pattern, Config.showHidden) : store.listChildren(conn);
				// Stops early when another list takes over or a search is stopped.
				while (e.hasMoreElements() && loader == self && !FileUtil.searchStopped) {
					v.addElement(e.nextElement());
				}
			}
		} catch (Exception e) {
		} finally {
			Config.close(conn);
		}
		// A list that lost its claim leaves entries, marks and loading untouched.
		if (loader != self) {
			return;
		}
		entries = v;
		// Marks whose names are no longer listed are dropped.
		for (int i = marks.size() - 1; i >= 0; i--) {
			if (!v.contains(marks.elementAt(i))) {
				marks.removeElementAt(i);
			}
		}
		sort();
		loading = false;
		loader = null;
	}

	// folders first, then by name, extension, size or date
	private void sort() {
		int n = entries.size();
		Object[] keys = new Object[n];
		// Only size (2) and date (3 and above) need a file store; the root list never reads file
		// details.
		FileStore store = sortColumn >= 2 && dir.length() > 0 ? Config.getFileStore() : null;
		for (int i = 0; i < n; i++) {
			String name = (String) entries.elementAt(i);
			// Column 1 sorts by extension: "a.TXT" gives "txt". A name with no dot, or only a
			// leading one like ".rc", keys on the whole name.
			keys[i] = sortColumn == 1 && name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : name.toLowerCase();
			// Files get a Long size or date; folders keep the name key, which is fine because
			// folders sort first anyway.
			if (store != null && FileUtil.isFile(name)) {
				Connection conn = null;
				try {
					conn = store.openFileWithMode(Config.concat("file:///", Config.concat(dir, name)), Connector.READ);
					keys[i] = new Long(sortColumn == 2 ? store.getFileSize(conn) : store.getLastModified(conn));
				} catch (Exception e) {
					// A file that cannot be read sorts as size or date 0.
					keys[i] = new Long(0);
				} finally {
					Config.close(conn);
				}
			}
		}
		// Insertion sort moving entries and keys together, so equal keys keep the listing order.
		for (int i = 1; i < n; i++) {
			for (int j = i; j > 0 && before(entries.elementAt(j), keys[j], entries.elementAt(j - 1), keys[j - 1]); j--) {
				Object t = entries.elementAt(j);
				entries.setElementAt(entries.elementAt(j - 1), j);
				entries.setElementAt(t, j - 1);
				t = keys[j];
				keys[j] = keys[j - 1];
				keys[j - 1] = t;
			}
		}
	}

	private boolean before(Object a, Object ka, Object b, Object kb) {
		boolean da = !FileUtil.isFile((String) a), db = !FileUtil.isFile((String) b);
		if (da != db) {
			return da;
		}
		int c;
		// Longs compare as numbers; other keys compare as strings.
		if (ka instanceof Long && kb instanceof Long) {
			long x = ((Long) ka).longValue(), y = ((Long) kb).longValue();
			c = x < y ? -1 : x > y ? 1 : 0;
		} else {
			c = ka.toString().compareTo(kb.toString());
		}
		return descending ? c > 0 : c < 0;
	}

	// zip with stored entries; folders are taken with the files below them
	private static void pack(FileStore store, String from, Vector names, String to) throws Exception {
		// Folders are expanded to the files below them; the zip stores file paths relative to
		// from.
		Vector files = new Vector();
		for (int i = 0; i < names.size(); i++) {
			String path = Config.concat(from, (String) names.elementAt(i));
			if (FileUtil.isFile(path)) {
				files.addElement(path);
			} else {
				store.collectFiles(path, files);
			}
		}
		Connection out = store.openFile(Config.concat("file:///", to));
		java.io.ByteArrayOutputStream central = new java.io.ByteArrayOutputStream();
		int offset = 0, count = 0;
		try {
			// An existing zip of the same name is replaced.
			if (store.exists(out)) {
				store.delete(out);
			}
			store.create(out);
			OutputStream os = store.openOutputStream(out);
			for (int i = 0; i < files.size() && !FileUtil.aborted; i++) {
				String path = (String) files.elementAt(i);
				FileUtil.progress.show(Config.text(247), path);
				Connection in = store.openFileWithMode(Config.concat("file:///", path), Connector.READ);
				byte[] body;
				try {
					body = store.readAllBytes(in);
				} finally {
					Config.close(in);
				}
				// The name in the zip is relative: from "E:/a/" and "E:/a/d/x.txt" give "d/x.txt".
				byte[] name = path.substring(from.length()).getBytes("UTF-8");
				int crc = crc(body);
				// The local header gets at = -1 and the central record the entry's offset; both
				// carry the same CRC and size.
				header(os, 0x04034b50, -1, crc, body.length, name.length);
				os.write(name);
				os.write(body);
				header(central, 0x02014b50, offset, crc, body.length, name.length);
				central.write(name);
				// Offsets add 30 header bytes, the name and the body: a 5-byte name and 100-byte
				// body put the next entry at 135.
				offset += 30 + name.length + body.length;
				count++;
			}
			byte[] cd = central.toByteArray();
			os.write(cd);
			// End record: signature, disk numbers 0, entry count on this disk and in total,
			// directory size, directory offset, comment length 0 (22 bytes).
			le(os, 0x06054b50, 4);
			le(os, 0, 4);
			le(os, count, 2);
			le(os, count, 2);
			le(os, cd.length, 4);
			le(os, offset, 4);
			le(os, 0, 2);
			os.close();
		} finally {
			Config.close(out);
		}
	}

	// local (at < 0) or central header of a stored entry with a UTF-8 name
	private static void header(OutputStream os, int sig, int at, int crc, int size, int nameLength) throws java.io.IOException {
		// Layout: signature, central only version 20, version 10, flag 0x800 (UTF-8 name), six
		// zero bytes for method 0 and no date, CRC, sizes twice, name length, extra length 0. The
		// central record adds ten zero bytes and the local offset. Local is 30 bytes, central 46.
		le(os, sig, 4);
		if (at >= 0) {
			le(os, 20, 2);
		}
		le(os, 10, 2);
		le(os, 0x800, 2);
		le(os, 0, 6);
		le(os, crc, 4);
		le(os, size, 4);
		le(os, size, 4);
		le(os, nameLength, 2);
		le(os, 0, 2);
		if (at >= 0) {
			le(os, 0, 10);
			le(os, at, 4);
		}
	}

	/**
	 * Writes n little-endian bytes; past the fourth byte it writes zeros, which is how zero runs
	 * of 6 or 10 bytes are made.
	 */
	private static void le(OutputStream os, int v, int n) throws java.io.IOException {
		for (int i = 0; i < n; i++) {
			os.write(i < 4 ? v >>> (8 * i) : 0);
		}
	}

	private static int crc(byte[] b) {
		// CRC-32 with the reflected polynomial 0xEDB88320, starting from all ones; an empty body
		// gives ~(-1) = 0.
		int c = -1;
		for (int i = 0; i < b.length; i++) {
			c ^= b[i] & 0xFF;
			for (int k = 0; k < 8; k++) {
				// -(c & 1) is all ones when the low bit is set and 0 otherwise, so the polynomial
				// is XORed in only then.
				c = (c >>> 1) ^ (0xEDB88320 & -(c & 1));
			}
		}
		return ~c;
	}

	private static int get(byte[] b, int at, int n) {
		// Reads n bytes at at as a little-endian number: bytes 0x50,0x4b give 0x4b50.
		int v = 0;
		for (int i = n - 1; i >= 0; i--) {
			v = (v << 8) | (b[at + i] & 0xFF);
		}
		return v;
	}

	// extracts the stored and deflated entries of the zip through its central directory
	private static void unpack(FileStore store, String zip, String to) throws Exception {
		Connection in = store.openFileWithMode(Config.concat("file:///", zip), Connector.READ);
		byte[] z;
		try {
			z = store.readAllBytes(in);
		} finally {
			Config.close(in);
		}
		// Searches backward from the last position where a 22-byte end record fits, for its
		// signature; a zip without one throws.
		int end = z.length - 22;
		while (end >= 0 && get(z, end, 4) != 0x06054b50) {
			end--;
		}
		if (end < 0) {
			throw new java.io.IOException(zip);
		}
		// Count is at end+10 and the directory offset at end+16. Each pass reads one 46-byte
		// central record and its name.
		for (int n = get(z, end + 10, 2), at = get(z, end + 16, 4); n > 0 && !FileUtil.aborted; n--) {
			int method = get(z, at + 10, 2), size = get(z, at + 20, 4), usize = get(z, at + 24, 4), nameLength = get(z, at + 28, 2);
			// Bit 0x800 of the flags selects UTF-8 names, else Latin-1.
			String name = (get(z, at + 8, 2) & 0x800) != 0 ? FileUtil.utf8(z, at + 46, nameLength) : FileUtil.latin(z, at + 46, nameLength);
			int local = get(z, at + 42, 4);
			// File data follows the 30-byte local header and its own name and extra fields, whose
			// lengths can differ from the central ones.
			int data = local + 30 + get(z, local + 26, 2) + get(z, local + 28, 2);
			// Moves to the next central record, past the name, extra and comment fields.
			at += 46 + nameLength + get(z, at + 30, 2) + get(z, at + 32, 2);
			// Any name containing ".." is skipped, so entries cannot point above the target
			// folder.
			if (name.indexOf("..") >= 0) {
				continue;
			}
			String path = Config.concat(to, name);
			FileUtil.progress.show(Config.text(247), path);
			// The parent folders of every entry are prepared before writing, folder entries
			// included.
			Config.close(FileUtil.prepareDirectory(store, path));
			if (!FileUtil.isFile(name)) {
				continue;
			}
			// Only method 0 (stored) and 8 (deflate) are extracted; any other method reports the
			// name and skips the entry.
			if (method != 0 && method != 8) {
				Registry.showError(name);
				continue;
			}
			Connection out = store.openFile(Config.concat("file:///", path));
			try {
				store.writeBytes(out, method == 8 ? inflate(z, data, usize) : sub(z, data, size));
			} finally {
				Config.close(out);
			}
		}
	}

	private static byte[] sub(byte[] b, int at, int n) {
		// Stored entries are copied out with their compressed size.
		byte[] r = new byte[n];
		System.arraycopy(b, at, r, 0, n);
		return r;
	}

	// raw deflate data (RFC 1951) at z[at] into n bytes
	private static byte[] inflate(byte[] z, int at, int n) throws IOException {
		// pos counts bits: bit index at*8 is the first bit of byte at. The output size comes from
		// the zip's uncompressed size.
		byte[] out = new byte[n];
		int[] pos = { at * 8 };
		int o = 0, last;
		// Order in which the code-length code lengths are sent.
		short[] order = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };
		do {
			last = bits(z, pos, 1);
			int type = bits(z, pos, 2);
			// Stored block: skip to the next byte, read LEN, skip LEN and NLEN (4 bytes), copy LEN
			// bytes.
			if (type == 0) {
				int p = (pos[0] + 7) >> 3, len = get(z, p, 2);
				System.arraycopy(z, p + 4, out, o, len);
				o += len;
				pos[0] = (p + 4 + len) * 8;
				continue;
			}
			// Literal/length lengths sit at 0..287 and distance lengths at 288..317, so one array
			// feeds both tables.
			int[] lengths = new int[320];
			int nlit = 288, ndist = 30;
			if (type == 1) {
				// Fixed codes: literals 0..143 get 8 bits, 144..255 9, 256..279 7, 280..287 8, and
				// all distance codes 5.
				for (int i = 0; i < 320; i++) {
					lengths[i] = i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : i < 288 ? 8 : 5;
				}
			} else {
				// Dynamic block: counts of literal, distance and code-length codes, e.g. HLIT 29
				// gives 286 literal codes.
				nlit = bits(z, pos, 5) + 257;
				ndist = bits(z, pos, 5) + 1;
				int nlen = bits(z, pos, 4) + 4;
				int[] cl = new int[19];
				for (int i = 0; i < nlen; i++) {
					cl[order[i]] = bits(z, pos, 3);
				}
				int[][] h = huffman(cl, 0, 19);
				for (int i = 0; i < nlit + ndist;) {
					int sym = decode(z, pos, h), rep = 0, v = 0;
					// Symbols 0..15 are lengths; index i past nlit moves into the distance half at
					// 288.
					if (sym < 16) {
						lengths[i < nlit ? i : i - nlit + 288] = sym;
						i++;
						continue;
					}
					// 16 repeats the previous length 3..6 times; 17 repeats zero 3..10 times and
					// 18 repeats it 11..138 times (v stays 0).
					if (sym == 16) {
						v = lengths[i - 1 < nlit ? i - 1 : i - 1 - nlit + 288];
						rep = 3 + bits(z, pos, 2);
					} else {
						rep = sym == 17 ? 3 + bits(z, pos, 3) : 11 + bits(z, pos, 7);
					}
					while (rep-- > 0) {
						lengths[i < nlit ? i : i - nlit + 288] = v;
						i++;
					}
				}
			}
			// Tables are built from the 288 offset whatever nlit is, so distances keep their own
			// half.
			int[][] lit = huffman(lengths, 0, nlit), dist = huffman(lengths, 288, ndist);
			int sym;
			while ((sym = decode(z, pos, lit)) != 256) {
				if (sym < 256) {
					out[o++] = (byte) sym;
					continue;
				}
				sym -= 257;
				// Length symbol 257+s: base 3 plus the span of each earlier code, with (s-4)/4
				// extra bits from s = 8; e.g. s = 8 gives base 11 with 1 extra bit, and s = 28 is
				// always 258.
				int len = sym == 28 ? 258 : 3, d = 1;
				for (int i = 0; i < sym && sym < 28; i++) {
					len += 1 << (i < 8 ? 0 : (i - 4) / 4);
				}
				len += sym < 28 ? bits(z, pos, sym < 8 ? 0 : (sym - 4) / 4) : 0;
				// Distance code ds: base 1 plus earlier spans, with (ds-2)/2 extra bits from ds =
				// 4; e.g. ds = 4 gives base 5 with 1 extra bit.
				int ds = decode(z, pos, dist);
				for (int i = 0; i < ds; i++) {
					d += 1 << (i < 4 ? 0 : (i - 2) / 2);
				}
				d += bits(z, pos, ds < 4 ? 0 : (ds - 2) / 2);
				// Copies byte by byte, so a distance shorter than the length repeats recent
				// output, e.g. d = 1 repeats the last byte.
				while (len-- > 0) {
					out[o] = out[o - d];
					o++;
				}
			}
		} while (last == 0);
		return out;
	}

	private static int bits(byte[] z, int[] pos, int n) {
		int v = 0;
		for (int i = 0; i < n; i++, pos[0]++) {
			// Reads bits from the lowest bit of each byte upward, and the first bit read becomes
			// bit 0 of the result.
			v |= ((z[pos[0] >> 3] >> (pos[0] & 7)) & 1) << i;
		}
		return v;
	}

	// canonical code of lengths[off..off+n]: counts per length and the symbols in code order
	private static int[][] huffman(int[] lengths, int off, int n) {
		// count[len] is the number of codes of each length, and symbol lists the symbols in order
		// of code length, then symbol value; length 0 means unused and is not counted.
		int[] count = new int[16], offs = new int[16], symbol = new int[n];
		for (int i = 0; i < n; i++) {
			count[lengths[off + i]]++;
		}
		count[0] = 0;
		// offs[len] is where the symbols of each length start in symbol; e.g. counts 2 of length
		// 1... give offs[2] = 2.
		for (int len = 1; len < 15; len++) {
			offs[len + 1] = offs[len] + count[len];
		}
		for (int i = 0; i < n; i++) {
			if (lengths[off + i] != 0) {
				symbol[offs[lengths[off + i]]++] = i;
			}
		}
		return new int[][] { count, symbol };
	}

	private static int decode(byte[] z, int[] pos, int[][] h) throws IOException {
		// Walks the canonical code one bit at a time, reading each Huffman code from its first
		// bit. first is the lowest code of the current length, and index is the number of symbols
		// with shorter codes.
		int code = 0, first = 0, index = 0;
		for (int len = 1; len < 16; len++) {
			code |= bits(z, pos, 1);
			int count = h[0][len];
			// code is inside the current length's range when code - first < count, and the symbol
			// sits at index + code - first.
			if (code - count < first) {
				return h[1][index + code - first];
			}
			index += count;
			first = (first + count) << 1;
			code <<= 1;
		}
		// No code matches within 15 bits, so the data is not valid deflate.
		throw new IOException();
	}
}
