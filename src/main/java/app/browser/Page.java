/*
 * Page format. The gateway's reply to a page request, a page in the cache (Page.content, the bytes
 * CacheManager writes after the 3-byte length) and a saved page file all hold the same bytes, read
 * by decode() below as a java.io.DataInputStream:
 *
 *   UTF "opg1"                  magic (bytes 00 04 6F 70 67 31)
 *   then records up to the end of the data, each a kind byte and its fields:
 *   'T' UTF title               page title (the last one wins)
 *   'P' UTF text                paragraph, wrapped to the page width
 *   'H' UTF text                heading: a bold paragraph
 *   'L' UTF url, UTF text       link, focusable; an empty text shows the url
 *   'I' UTF name, UTF value, UTF label   text field; formValues[name] starts as value
 *   'S' UTF url, UTF label      submit button: opens url + "?" + the urlEncoded values of its form's fields
 *   'Q'                         form boundary: the fields and buttons after it are another form
 *   'G' UTF alt, short w, short h, int n, n bytes   image (PNG/JPEG; n may be 0) at its own size;
 *                               with images off or bytes that do not decode, a w x h box (0 = fit
 *                               the alt text) with the alt text
 *   'N' UTF name                anchor: "url#name" scrolls here
 *   'B'                         empty line
 *   'A' UTF key, UTF value      page attribute (attributes table; "charset", "about", "meta"
 *                               = metadata, "next"/"prev" = nextIndex/prevIndex)
 *   'F' UTF letters             page kind flags: d dialog, h home, x hidden (not in global history),
 *                               e excluded, l local, m embedded, f framed, p preview, r readOnly,
 *                               k locked, u unlocked, a autoStart, o modal, z frozen, c cacheList,
 *                               y historyList, i fileList, g filePage, t ftpListing, w listView,
 *                               q playlist, n parentLinks, s showsChildren, v expanded, b hasForm
 *   'O' UTF key                 dialog option, in the options table the confirming command reads
 *                               ("a": 513 clears the whole cache)
 *   'K' byte n                  the records that follow belong to dialog section n (0..254) of
 *                               downloadDialog (only the shown section is laid out: 0 until
 *                               downloadDialog.show(n), none after hide()); 255 = all sections
 *   any other kind byte ends the page.
 * Data without the magic is shown as an image when it is PNG/JPEG, else as UTF-8 text, one
 * paragraph per line (local files).
 *
 * Request (loadFrom through BrowserView.openConnection, fields/values 0..60): fields[53] the URL
 * (a submit appends its form values to it), fields[42] its host, fields[44] the referrer,
 * fields[45] args[3] when it is a String, fields[9] the upload {field -> {name, Integer size,
 * path}} of upload(); values[1]/values[2] page width/height in pixels, values[3] bit 0 forced
 * reload, bit 1 images off, values[4] zoom (0..2). The reply on the request's Record, up to
 * Record.done, is the page bytes; a Record status other than 0 is an error.
 */
package app.browser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Page implements Runnable {
	public static String[] ftpParams;
	public static int connectionIndex;
	public static Object[] defaultEntry;
	public static boolean edited;
	public static Object[] editedEntry;
	public static Image[] icons = blanks(17);
	public static Vector items = new Vector();
	public static int selectedRow = -1;
	private static boolean selectionLocked;

	public BrowserView view;
	// history entry: [0] url [1] title [2] referrer [3] extra [4] 2nd cache key [7] int[6] position
	// ([0],[1] focus x,y [2],[3] scroll x,y [4] autoplay [5] 1 = position valid) [8] this page
	// [10] params [11] Long visit time
	public Object[] historyEntry;
	public int[] savedPosition;
	public Object[] params;
	public String url;
	public String title;
	public String referrer;
	public String cacheMode;
	public String metadata;
	public Hashtable attributes = new Hashtable();
	public Hashtable formValues = new Hashtable();
	// the form of each field, by name: the number of 'Q' records before it
	private Hashtable fieldForms = new Hashtable();
	public Hashtable headers;
	public Hashtable options = new Hashtable();

	public int state;
	public boolean loading, loaded, done, valid, cached, fromCache, fromStore, forced, hidden, excluded, home,
			restored, restoring, autoStart, keepHistory, reloadOnly, uploading;
	public Object pendingInput;
	public Queue queue = new Queue(this);

	public int layout, columns, zoom = 1, savedLayout, savedZoom, savedColumns;
	public int contentHeight, preferredWidth, preferredHeight;
	public char[] lineChars = new char[512];
	public int scrollY;
	public int focusIndex = -1;
	public int selection = -1;
	public int selX, selY, selW, selH;

	public Dialog aboutDialog = new Dialog(this);
	public boolean aboutEnabled;
	public PageActions actions;
	public Dialog downloadDialog = new Dialog(this);
	public boolean cacheList, dialog, embedded, expanded, fileList, filePage, framed, ftpListing, hasForm,
			historyList, listView, local, localFile, locked, parentLinks, playlist, preview, readOnly, showsChildren;
	public int nextIndex, prevIndex;
	public Object[] rowValues;

	// cache record
	public String body, header;
	public byte[] content;
	public Object savedEntry, savedTitle, savedReferrer;
	public int position;
	public boolean secure, complete;

	private boolean incoming, opened, modified, frozen, modal, unlocked, autoPlay, showImages = true, visible = true, stopped, force;
	private int mode, scrollX, contentWidth, vpHeight = -1, originX, received;
	private int pressX, pressY, pressScrollX, pressScrollY;
	private boolean dragged;
	private String findQuery;
	private Hashtable uploads;
	private Scroller scroller;
	private Record record;
	// elements: Object[] {Integer kind, String text, String url or name, value String or Image,
	// int[] {w, h} for images, Integer section}
	private Vector elements = new Vector();
	// boxes: int[] {element, start, end, x, y, w, h}; links: Integer element of each focusable
	private Vector boxes = new Vector();
	private Vector links = new Vector();
	private Hashtable anchors = new Hashtable();
	// the store a list page shows (Page.items while shown) and the page buildInternalPage() is building
	private Vector list;
	private ByteArrayOutputStream built;

	public Page(BrowserView view) {
		this.view = view;
		actions = new PageActions(this);
	}

	private static Image[] blanks(int n) {
		Image[] a = new Image[n];
		Image blank = Image.createImage(16, 16);
		for (int i = 0; i < n; i++) {
			a[i] = blank;
		}
		return a;
	}

	/** The live Page kept in slot 8 of an entry, or whatever else that slot holds. */
	public static Object lookup(Object[] entry) {
		return entry != null && entry.length > 8 ? entry[8] : null;
	}

	public static void setLocked(boolean on) {
		selectionLocked = on;
	}

	// ---- history entry ----

	public void setData(Object[] a) {
		if (a.length < 12) {
			Object[] e = new Object[12];
			System.arraycopy(a, 0, e, 0, a.length);
			a = e;
		}
		historyEntry = a;
		url = (String) a[0];
		// the cache keys CacheManager.storeEntry reads, and the args writeEntry keeps in pending
		body = url;
		header = a[4] == null ? null : String.valueOf(a[4]);
		savedEntry = a;
		if (a[1] instanceof String) {
			title = (String) a[1];
		}
		if (a[2] instanceof String) {
			referrer = (String) a[2];
		}
		if (!(a[7] instanceof int[]) || ((int[]) a[7]).length < 6) {
			a[7] = new int[6];
		}
		savedPosition = (int[]) a[7];
		headers = a[10] instanceof Hashtable ? (Hashtable) a[10] : null;
		params = headers != null && !headers.isEmpty() ? new Object[] { headers } : null;
		restored = a[11] != null;
		home = Config.commandId(url) == 45056;
		localFile = url != null && url.startsWith("file:///");
		secure = url != null && url.startsWith("https:");
		if (state >= 4) {
			restore();
		}
	}

	public Object[] getArgs() {
		if (historyEntry == null) {
			setData(new Object[] { url });
		}
		historyEntry[0] = url;
		historyEntry[1] = title;
		historyEntry[2] = referrer;
		if (state >= 4) {
			saveScroll();
			historyEntry[8] = this;
		}
		if (historyEntry[11] == null) {
			historyEntry[11] = new Long(System.currentTimeMillis());
		}
		return historyEntry;
	}

	public Object[] getLoadEntry() {
		return getArgs();
	}

	/** A copy of the entry with its own position block. */
	public Object[] snapshot() {
		Object[] a = getArgs(), c = new Object[a.length];
		System.arraycopy(a, 0, c, 0, a.length);
		int[] m = new int[6];
		System.arraycopy(savedPosition, 0, m, 0, 6);
		c[7] = m;
		return c;
	}

	public String getTitle() {
		return title != null ? title : getAddress();
	}

	public String getAddress() {
		return url != null ? url : "";
	}

	public String location() {
		return getAddress();
	}

	/** Scheme and host of the address, without a trailing slash. */
	public String baseUrl() {
		String u = getAddress();
		int i = u.indexOf("://");
		int j = u.indexOf('/', i < 0 ? 0 : i + 3);
		return j < 0 ? u : u.substring(0, j);
	}

	public String charset() {
		return (String) attributes.get("charset");
	}

	// ---- load lifecycle ----

	/** Loads the entry set by setData: from the cache, a local file or the gateway, on its own thread. */
	public void loadFrom(String target, boolean forceReload, boolean fromCache) {
		cacheMode = target;
		force = forceReload;
		this.fromCache = fromCache;
		loading = true;
		stopped = false;
		// a shown page reloads in place (upload) and stays paintable
		state = state == 4 ? 4 : 1;
		view.setActive(this, true, false);
		Config.startThread(this);
	}

	/** Sends the page's request again with file {name, Integer size, path} as upload field 9. */
	public void upload(Object[] file) {
		uploads = new Hashtable();
		Object[] e = focusIndex < 0 ? null : element(focusIndex);
		uploads.put(e != null && ((Integer) e[0]).intValue() == 'I' ? e[2] : "file", file);
		loadFrom(cacheMode, true, false);
	}

	/** Shows what the server sends on a channel it opened itself (CommandTask 30) as this page. */
	public void loadRecord(Record r) {
		setData(new Object[1]);
		record = r;
		incoming = opened = true;
		loadFrom(null, false, false);
	}

	/** Opens a local file (open: command) in this page. */
	public void open(String path) {
		opened = true;
		setData(new Object[] { path.startsWith("file:") ? path : Config.concat(path.startsWith("/") ? "file://" : "file:///", path) });
		loadFrom(null, false, false);
	}

	public void run() {
		if (state == 4 && !loading) {
			// on the UI thread: show the finished frame in its view
			if (superseded()) {
				return;
			}
			view.setActive(null, false, true);
			if (view.frame == this || opened) {
				opened = false;
				view.focused = true;
				view.navigate(this, fromStore, true);
				view.attachPage(this);
			} else {
				markAll();
				Browser.canvas.repaint();
			}
			return;
		}
		byte[] data = null;
		try {
			if (incoming) {
				incoming = false;
				data = read(record);
			} else if (fromCache) {
				data = readCache();
			} else if (localFile && !url.endsWith("/")) {
				Connection c = Config.getFileStore().openFile(url);
				try {
					data = Config.getFileStore().readAllBytes(c);
				} finally {
					Config.close(c);
				}
			} else if ((data = buildInternalPage()) == null) {
				data = fetch();
			}
		} catch (Exception e) {
			if (!stopped) {
				data = errorPage(e.getMessage() != null ? e.getMessage() : e.toString());
			}
		}
		uploads = null;
		uploading = false;
		if (stopped) {
			loading = false;
			return;
		}
		if (state < 4) {
			state = 3;
		}
		synchronized (this) {
			content = data != null ? data : new byte[0];
			modified = !fromCache;
			cached = fromCache;
			decode();
			arrange(0, 0, false, false);
			restore();
			loading = false;
			loaded = valid = true;
			state = 4;
		}
		if (modified && !localFile && !local && Config.cacheEnabled && Browser.canvas.cacheManager != null && CacheManager.isIdle()) {
			Browser.canvas.cacheManager.scheduleWrite(this);
		}
		Config.post(this);
	}

	private byte[] readCache() throws IOException {
		Object[] hit = Browser.canvas.cacheManager.get(url, historyEntry[4] == null ? null : String.valueOf(historyEntry[4]), true);
		if (hit == null || hit[0] == null) {
			throw new IOException(url);
		}
		DataInputStream in = (DataInputStream) hit[0];
		try {
			byte[] b = new byte[in.readUnsignedByte() << 16 | in.readUnsignedShort()];
			in.readFully(b);
			return b;
		} finally {
			Config.close(in);
			Config.close(Browser.canvas.cacheManager.connection);
		}
	}

	/** Sends the request through the view's gateway connection and reads the reply through its Record. */
	private byte[] fetch() throws IOException {
		Object[] fields = new Object[61];
		int[] values = new int[61];
		fields[53] = url;
		String b = baseUrl();
		fields[42] = b.substring(b.indexOf("://") < 0 ? 0 : b.indexOf("://") + 3);
		fields[44] = referrer;
		fields[45] = historyEntry[3] instanceof String ? historyEntry[3] : null;
		fields[9] = uploads;
		values[1] = vw();
		values[2] = vh();
		values[3] = (force ? 1 : 0) | (showImages && Config.showImages ? 0 : 2);
		values[4] = zoom;
		// status 4: the server answered a hello or dropped the session; 1: the link failed under it
		// (another page's aborted transfer ends the link); the request goes again once
		for (int attempt = 0;; attempt++) {
			Record r = record = BrowserView.openConnection(fields, values, view);
			if (r == null) {
				throw new IOException(url);
			}
			try {
				return read(r);
			} catch (IOException e) {
				if (attempt > 0 || (r.status & 5) == 0 || stopped) {
					throw e;
				}
			}
		}
	}

	/** A frame the view has replaced by another before it was shown. */
	private boolean superseded() {
		return !opened && view.frame != this && view.page != this;
	}

	/** Reads a reply: offers the Record a buffer and waits until it is filled, up to done. */
	private byte[] read(Record r) throws IOException {
		if (state < 4) {
			state = 2;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[2048];
		try {
			while (!stopped && !superseded()) {
				synchronized (r) {
					r.target = buf;
					r.offset = 0;
					r.length = buf.length;
					Config.notifyLock(r);
					while (r.target != null && !r.done && !stopped && !superseded()) {
						Config.waitOn(r, 1000);
						if (r.target != null) {
							r.owner.checkTimeout(r);
						}
					}
				}
				if (r.target != null) {
					break;
				}
				out.write(buf, 0, r.length);
				received = out.size();
				Browser.canvas.repaint();
			}
		} finally {
			if (superseded()) {
				stopped = true;
			}
			r.target = null;
			r.aborted = stopped;
			r.done = true;
			Config.notifyLock(r);
		}
		if (r.status != 0 && !stopped) {
			throw new IOException(Config.concat(url, " (", String.valueOf(r.status), ")"));
		}
		return out.toByteArray();
	}

	private byte[] errorPage(String msg) {
		title = url;
		built = new ByteArrayOutputStream();
		rec(-1, "opg1", null);
		// hidden: a failed load is no visit in the global history
		rec('F', "x", null);
		rec('P', msg, null);
		return built.toByteArray();
	}

	/**
	 * The internal pages whose content is the client's own data, built here instead of asked from
	 * the gateway (flags l local, x not in the global history); null for any other page. The list
	 * pages are the ids Config.listId gives (notifyChange reloads them), their links the forms
	 * handleCommand dispatches, and their store becomes Page.items while they are shown.
	 */
	private byte[] buildInternalPage() {
		int id = Config.commandId(url);
		list = null;
		if (localFile) {
			return Config.panel(view.mode).listing(url);
		}
		if (id == 53360) {
			return Config.ftp != null ? Config.ftp.listing() : null;
		}
		String t = null, f = "lx";
		Vector v = null;
		built = new ByteArrayOutputStream();
		rec(-1, "opg1", null);
		switch (id) {
		case 45056:
		case 91:
			// the speed-dial slots first (link n = slot n = selectedRow), then the client's screens
			t = Config.text(33);
			listRows(v = Config.speedDial, "speeddial:", 0, null);
			if (id == 45056) {
				rec('B', null, null);
				for (int i = 0; i < HOME.length; i++) {
					rec('L', HOME[i] == 0 ? "file:///" : Config.commandUrl(HOME[i]), name(i));
				}
			}
			break;
		case 45073:
		case 12338: {
			// the folder the view shows: ".." up (902), folders entered (903), entries opened
			SyncTree tree = id == 45073 ? Config.bookmarks : Config.savedPages;
			// saved pages are offline copies: their links open from the page cache
			forced = id == 12338;
			String pre = id == 45073 ? "bookmark:" : "template:", path = tree.getStoredPath(view.tabKey);
			t = path.equals("/") ? name(id == 45073 ? 0 : 2) : tree.getPath(view.tabKey);
			if (!path.equals("/")) {
				rec('L', Config.concat(pre, "-1:", Config.commandUrl(902)), "..");
			}
			for (int i = 0; i < tree.getNodeCount(); i++) {
				Object[] r = tree.getRow(i);
				if (r != null && Config.rowInt(r, 5) != 82 && path.equals(r.length > 9 && Config.hasText((String) r[9]) ? r[9] : "/")) {
					String u = Config.concat(pre, String.valueOf(i));
					rec('L', Config.isFolder(r) ? Config.concat(u, ":", Config.commandUrl(903)) : id == 45073 ? u : (String) r[0],
							label(r, 0, tree.selectedIds, i));
				}
			}
			v = tree.getNodes();
			break;
		}
		case 45057:
			t = name(1);
			f = "lxy";
			listRows(v = Config.history, "history:", 0, Config.selected);
			break;
		case 136:
			t = name(3);
			listRows(v = Config.feeds, null, 0, null);
			break;
		case 67:
			t = name(7);
			listRows(v = Config.searchEngines, "search:", 0, null);
			break;
		case 12358: {
			CacheManager m = Browser.canvas.cacheManager;
			t = "Page cache";
			f = "lxc";
			listRows(m != null ? m.entries : null, null, 4, m != null ? m.selection : null);
			break;
		}
		case 144:
			// the client's own settings: each link is the command that switches one and says on or off
			t = name(6);
			for (int i = 0; i < SETTINGS.length; i += 2) {
				rec('L', Config.commandUrl(SETTINGS[i]), Config.text(SETTINGS[i + 1]));
			}
			rec('L', Config.commandUrl(8205), "Toolbar");
			rec('L', Config.commandUrl(8207), "Status bar");
			rec('L', Config.concat("dialog:", Config.commandUrl(535)), "Colours");
			rec('L', Config.commandUrl(49), "Sync");
			rec('L', Config.commandUrl(45067), "About");
			rec('L', Config.concat("dialog:", Config.commandUrl(32)), "Reset");
			break;
		case 535:
			// the theme colours (the dialog of the settings page): firing one opens the colour editor (fire)
			t = "Colours";
			for (int i = 0; i < Config.customColors.length; i++) {
				String hex = Config.concat("#", Config.toHex(Config.customColors[i]));
				rec('L', hex, Config.concat(String.valueOf(i + 1), ". ", hex));
			}
			break;
		case 53356:
			// the FTP connection form (an ftp:// address fills it): fields 1..4 edit Page.ftpParams, Connect is 53352
			t = "FTP";
			for (int i = 1; i < FTP_FIELDS.length; i++) {
				rec('I', String.valueOf(i), ftpParams[i] != null ? ftpParams[i] : "");
				rec(-1, FTP_FIELDS[i], null);
			}
			rec('L', Config.commandUrl(53352), "Connect");
			break;
		case 17456:
			// ProgressView draws the rows (Audio.items) over this page; two lines per row give the height;
			// as a playlist its Up and Down move the row (Audio.queue.index)
			t = name(4);
			f = "lxwq";
			for (int i = 2 * Audio.items.size(); i > 0; i--) {
				rec('B', null, null);
			}
			break;
		default:
			return null;
		}
		list = v;
		rec('F', f, null);
		rec('T', t, null);
		return built.toByteArray();
	}

	// the start page's links after the speed dial: the commands and pages of the client's screens
	// (0: the file manager, the roots folder); labels the text table lacks are written out
	private static final int[] HOME = { 45073, 94, 12338, 136, 17456, 0, 144, 67 };
	private static final String[] NAMES = { null, "History", "Saved pages", "Feeds", "Downloads", "Files", "Settings", null };

	// settings page: command, label (auto rotate, sound, touch mode, cookies, copy link, compression,
	// orientation, small screen, auto update, proxy)
	private static final int[] SETTINGS = { 45059, 772, 45060, 631, 45095, 13, 45096, 480, 45103, 481, 45105, 786,
			45122, 523, 45125, 89, 45127, 937, 45128, 564 };

	private static final String[] FTP_FIELDS = { null, "Host", "Port", "User", "Password" };

	private static String name(int i) {
		return i == 0 ? Config.text(7) : i == 7 ? Config.text(918) : NAMES[i];
	}

	/**
	 * A link per row of v: prefix and the row index, or without a prefix the address in slot at;
	 * speed-dial slots are numbered.
	 */
	private void listRows(Vector v, String prefix, int at, Vector marks) {
		for (int i = 0; v != null && i < v.size(); i++) {
			Object[] r = Config.rowAt(v, i);
			if (r != null || v == Config.speedDial) {
				String u = r != null && r[at] != null ? r[at].toString() : "", s = label(r, at, marks, i);
				rec('L', prefix != null ? Config.concat(prefix, String.valueOf(i)) : u,
						v == Config.speedDial ? Config.concat(String.valueOf(i + 1), ". ", Config.isEmptyDial(r) ? "" : s) : s);
			}
		}
	}

	/** Text of row i: its title (slot 1, not for cache rows, slot 4), else its address in slot at; marked rows start with "* ". */
	private static String label(Object[] r, int at, Vector marks, int i) {
		Object s = r == null ? null : at != 4 && r[1] instanceof String && Config.hasText((String) r[1]) ? r[1] : r[at];
		return Config.concat(marks != null && marks.contains(new Integer(i)) ? "* " : "", s == null ? "" : s.toString());
	}

	/** Appends a record to the page being built: kind (none when negative), then the strings given. */
	private void rec(int kind, String a, String b) {
		java.io.DataOutputStream o = new java.io.DataOutputStream(built);
		try {
			if (kind >= 0) {
				o.write(kind);
			}
			if (a != null) {
				o.writeUTF(a);
			}
			if (b != null) {
				o.writeUTF(b);
			}
		} catch (IOException e) {
		}
	}

	public void stop() {
		stop(false);
	}

	/** Ends loading and auto scroll; immediate also ends the read of a Record at once. */
	public void stop(boolean immediate) {
		// the shown page stands for its view's load: the frame loading behind it stops too
		if (view.page == this && view.frame != null && view.frame != this) {
			view.frame.stop(immediate);
		}
		boolean was = loading;
		stopped = true;
		loading = false;
		state = 5;
		valid = false;
		Record r = record;
		if (r != null && (was || immediate)) {
			r.aborted = true;
			r.done = true;
			Config.notifyLock(r);
		}
		if (was) {
			view.setActive(null, false, true);
		}
		if (scroller != null) {
			scroller.cancel();
			scroller = null;
		}
	}

	/** Shows what has arrived so far: ends the read, the loader then lays the partial page out. */
	public void endRead() {
		Record r = record;
		if (r != null && loading) {
			r.done = true;
			Config.notifyLock(r);
		}
	}

	/** Clears the pointer, input and find state before the view leaves the page. */
	public void reset() {
		if (state >= 4) {
			saveScroll();
		}
		pendingInput = null;
		dragged = false;
		selW = selH = 0;
	}

	public void close() {
		stop(true);
		Browser.canvas.close(view);
	}

	public void finish(boolean keepOpen) {
		done = true;
		stop(true);
		if (!keepOpen) {
			Browser.canvas.close(view);
		}
	}

	/** The page becomes the shown one: position, shared list and queued events. */
	public void activate() {
		if (!loading) {
			state = 4;
		}
		valid = true;
		getArgs();
		// a dialog keeps the list of the page it was opened over (PageActions.remove, page 54)
		items = list != null ? list : links.isEmpty() || dialog ? items : rows();
		markAll();
		queue.flush();
		Browser.canvas.repaint();
	}

	/**
	 * The page switch: the page is shown still. A page switch marks a new view's first page for
	 * autoplay, so the auto scroll runs only once setAutoPlay turns it on for the shown page ('5').
	 */
	public void commit() {
		if (scroller != null) {
			scroller.cancel();
			scroller = null;
		}
	}

	public boolean isAutoPlay() {
		return autoPlay;
	}

	public void setAutoPlay(boolean on) {
		autoPlay = on;
		if (savedPosition != null) {
			savedPosition[4] = on ? 1 : 0;
		}
		commit();
		if (on && view.page == this) {
			Browser.canvas.timer.schedule(scroller = new Scroller(this), 100L, 100L);
		}
	}

	public void prepare(boolean decodeNow) {
		if (decodeNow && content != null && elements.isEmpty()) {
			decode();
		}
	}

	public void release() {
		saveScroll();
		dragged = false;
	}

	/** Pointer released: a press that did not drag activates the element under it. */
	public void release(boolean force) {
		if (!dragged || force) {
			int e = hit(pressX + pressScrollX, pressY + pressScrollY);
			if (e >= 0 && e == focusIndex) {
				fire();
			}
		}
		dragged = false;
	}

	public boolean isBlank() {
		return links.isEmpty();
	}

	public boolean isFrozen() {
		return frozen;
	}

	public boolean isLoading() {
		return loading;
	}

	public boolean isReload() {
		return reloadOnly;
	}

	public boolean isLocked() {
		return locked;
	}

	public boolean isUnlocked() {
		return unlocked;
	}

	public boolean isModal() {
		return modal || dialog;
	}

	public boolean canEditAddress() {
		return !dialog && !readOnly && !locked;
	}

	public void setVisible(boolean on) {
		visible = on;
		markAll();
		Browser.canvas.repaint();
	}

	// ---- cache record ----

	public boolean isModified() {
		return modified;
	}

	public void prepareForSave() {
		Object[] a = getArgs();
		body = url;
		header = a[4] == null ? null : String.valueOf(a[4]);
		savedTitle = title;
		position = scrollY;
		savedReferrer = referrer;
		complete = state == 4 && !loading;
		if (content == null) {
			content = new byte[0];
		}
		modified = false;
	}

	// ---- decoding ----

	private void decode() {
		elements.removeAllElements();
		links.removeAllElements();
		anchors.clear();
		byte[] d = content;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(d));
		int section = 255, form = 0;
		try {
			if (d.length < 6 || d[0] != 0 || d[1] != 4 || d[2] != 'o' || d[3] != 'p' || d[4] != 'g' || d[5] != '1') {
				if (d.length > 2 && (d[0] == (byte) 0x89 && d[1] == 'P' || d[0] == (byte) 0xFF && d[1] == (byte) 0xD8)) {
					add('G', title == null ? "" : title, null, image(d), null, 255);
				} else {
					String s = new String(d, "UTF-8");
					for (int i = 0, j; i <= s.length(); i = j + 1) {
						j = s.indexOf('\n', i);
						if (j < 0) {
							j = s.length();
						}
						String line = s.substring(i, j > i && s.charAt(j - 1) == '\r' ? j - 1 : j);
						add(line.length() == 0 ? 'B' : 'P', line, null, null, null, 255);
					}
					if (title == null) {
						title = Config.titleFor(url);
					}
				}
				return;
			}
			in.skip(6);
			for (int k; (k = in.read()) != -1;) {
				switch (k) {
				case 'T':
					title = in.readUTF();
					break;
				case 'P':
				case 'H':
					add(k, in.readUTF(), null, null, null, section);
					break;
				case 'L': {
					String u = in.readUTF(), t = in.readUTF();
					add(k, t.length() == 0 ? u : t, u, null, null, section);
					break;
				}
				case 'I': {
					String n = in.readUTF(), v = in.readUTF();
					add(k, in.readUTF(), n, v, null, section);
					// a shown page loaded again in place (an upload) keeps what was typed into it
					if (state < 4 || !formValues.containsKey(n)) {
						formValues.put(n, v);
					}
					fieldForms.put(n, new Integer(form));
					hasForm = true;
					break;
				}
				case 'S': {
					String u = in.readUTF();
					add(k, in.readUTF(), u, new Integer(form), null, section);
					break;
				}
				case 'Q':
					form++;
					break;
				case 'G': {
					String alt = in.readUTF();
					int w = in.readShort(), h = in.readShort();
					byte[] b = new byte[in.readInt()];
					in.readFully(b);
					add(k, alt, null, image(b), new int[] { w, h }, section);
					break;
				}
				case 'N':
					anchors.put(in.readUTF(), new Integer(elements.size()));
					break;
				case 'B':
					add(k, "", null, null, null, section);
					break;
				case 'A': {
					String key = in.readUTF(), v = in.readUTF();
					attributes.put(key, v);
					if (key.equals("meta")) {
						metadata = v;
					} else if (key.equals("about")) {
						aboutEnabled = true;
					} else if (key.equals("next")) {
						nextIndex = Config.parseInt(v, 0);
					} else if (key.equals("prev")) {
						prevIndex = Config.parseInt(v, 0);
					}
					break;
				}
				case 'F':
					flags(in.readUTF());
					break;
				case 'O':
					options.put(in.readUTF(), "");
					break;
				case 'K':
					section = in.read();
					break;
				default:
					return;
				}
			}
		} catch (Exception e) {
			// a truncated page shows what was read
		}
	}

	private void flags(String f) {
		dialog = f.indexOf('d') >= 0;
		home |= f.indexOf('h') >= 0;
		hidden = f.indexOf('x') >= 0;
		excluded = f.indexOf('e') >= 0;
		local = f.indexOf('l') >= 0;
		embedded = f.indexOf('m') >= 0;
		framed = f.indexOf('f') >= 0;
		preview = f.indexOf('p') >= 0;
		readOnly = f.indexOf('r') >= 0;
		locked = f.indexOf('k') >= 0;
		unlocked = f.indexOf('u') >= 0;
		autoStart = f.indexOf('a') >= 0;
		modal = f.indexOf('o') >= 0;
		frozen = f.indexOf('z') >= 0;
		cacheList = f.indexOf('c') >= 0;
		historyList = f.indexOf('y') >= 0;
		fileList = f.indexOf('i') >= 0;
		filePage = f.indexOf('g') >= 0;
		ftpListing = f.indexOf('t') >= 0;
		listView = f.indexOf('w') >= 0;
		playlist = f.indexOf('q') >= 0;
		parentLinks = f.indexOf('n') >= 0;
		showsChildren = f.indexOf('s') >= 0;
		expanded = f.indexOf('v') >= 0;
		hasForm |= f.indexOf('b') >= 0;
	}

	private void add(int kind, String text, String ref, Object value, int[] size, int section) {
		elements.addElement(new Object[] { new Integer(kind), text, ref, value, size, new Integer(section) });
	}

	private static Image image(byte[] b) {
		try {
			return b.length == 0 ? null : Image.createImage(b, 0, b.length);
		} catch (Exception e) {
			return null;
		}
	}

	/** The page's records as text, one a line; a link, field or button with its address or name in <>. */
	public String source() {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < elements.size(); i++) {
			Object[] e = (Object[]) elements.elementAt(i);
			b.append(e[1]).append(e[2] != null ? Config.concat(" <", (String) e[2], ">") : "").append('\n');
		}
		return b.toString();
	}

	/** Link rows {url, text} of the page, the shared Page.items while it is shown. */
	private Vector rows() {
		Vector v = new Vector(links.size());
		for (int i = 0; i < links.size(); i++) {
			Object[] e = element(i);
			v.addElement(new Object[] { e[2], e[1] });
		}
		return v;
	}

	// ---- layout ----

	private Font font(boolean bold) {
		return Font.getFont(Font.FACE_SYSTEM, bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
				zoom <= 0 ? Font.SIZE_SMALL : zoom == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
	}

	private int vw() {
		return Config.max(view.lineHeight, 16);
	}

	private int vh() {
		return vpHeight >= 0 ? vpHeight : Config.max(view.getVisibleHeight(), 16);
	}

	/** Lays the page out in the view's page area (end of the view's layoutChildren). */
	public void arrange(int x, int y, boolean a, boolean b) {
		synchronized (this) {
			layoutItems(mode == 1 ? Config.max(vw(), 2048) : vw());
			preferredWidth = Config.min(naturalWidth(), Registry.screenWidth);
			preferredHeight = contentHeight;
			clampScroll();
			if (focusIndex >= links.size()) {
				focusIndex = links.size() - 1;
			}
			markAll();
		}
	}

	private int naturalWidth() {
		Font f = font(false);
		int w = 0;
		for (int i = 0; i < elements.size(); i++) {
			Object[] e = (Object[]) elements.elementAt(i);
			// a text field is as wide as its value, at least a third of the screen
			String v = ((Integer) e[0]).intValue() == 'I' ? (String) formValues.get(e[2]) : null;
			w = Config.max(w, e[4] != null ? ((int[]) e[4])[0] : Config.max(f.stringWidth((String) e[1]),
					v == null ? 0 : Config.max(f.stringWidth(v), Registry.screenWidth / 3)) + 12);
		}
		return w + 8;
	}

	public void relayout() {
		arrange(0, 0, false, false);
		Browser.canvas.repaint();
	}

	private void layoutItems(int width) {
		boxes.removeAllElements();
		links.removeAllElements();
		Font pf = font(false), bf = font(true);
		int fh = pf.getHeight(), y = 2, right = 0, m = 4;
		for (int i = 0; i < elements.size(); i++) {
			Object[] e = (Object[]) elements.elementAt(i);
			int kind = ((Integer) e[0]).intValue(), sec = ((Integer) e[5]).intValue();
			String t = (String) e[1];
			if (sec != 255 && sec != downloadDialog.shown || layout == 24 && !matches(t)) {
				continue;
			}
			if (kind == 'L' || kind == 'I' || kind == 'S') {
				links.addElement(new Integer(i));
			}
			if (kind == 'G') {
				Image im = showImages && Config.showImages ? (Image) e[3] : null;
				int[] s = (int[]) e[4];
				int w = im != null ? im.getWidth() : s != null && s[0] > 0 ? s[0] : pf.stringWidth(t) + 4;
				int h = im != null ? im.getHeight() : s != null && s[1] > 0 ? s[1] : fh + 4;
				boxes.addElement(new int[] { i, 0, 0, m, y, w, h });
				y += h + 2;
				right = Config.max(right, m + w);
			} else if (kind == 'B') {
				y += fh;
			} else if (kind == 'I' || kind == 'S') {
				String v = kind == 'I' ? (String) formValues.get(e[2]) : t;
				if (kind == 'I' && t.length() > 0) {
					y = wrap(i, t, pf, m, y, width - 2 * m);
				}
				int w = kind == 'I' ? vw() - 2 * m : pf.stringWidth(v == null ? "" : v) + 12;
				boxes.addElement(new int[] { i, -1, 0, m, y, w, fh + 4 });
				y += fh + 6;
			} else {
				y = wrap(i, t, kind == 'H' ? bf : pf, m, y, width - 2 * m);
			}
		}
		for (int i = 0; i < boxes.size(); i++) {
			int[] b = (int[]) boxes.elementAt(i);
			right = Config.max(right, b[3] + b[5]);
		}
		contentHeight = y + 2;
		contentWidth = Config.max(right + m, vw());
	}

	/** Word-wraps text into boxes of one line each; returns the y below them. */
	private int wrap(int el, String t, Font f, int x, int y, int w) {
		int n = t.length(), s = 0, h = f.getHeight();
		while (s < n || s == 0) {
			int e = s, brk = -1, lw = 0;
			while (e < n && (lw += f.charWidth(t.charAt(e))) <= w) {
				if (t.charAt(e) == ' ') {
					brk = e;
				}
				e++;
			}
			if (e < n && brk > s) {
				e = brk + 1;
			} else if (e == s && e < n) {
				e++;
			}
			boxes.addElement(new int[] { el, s, e, x, y, f.substringWidth(t, s, e - s), h });
			y += h;
			if (e >= n) {
				break;
			}
			s = e;
		}
		return y;
	}

	private boolean matches(String t) {
		return findQuery == null || t != null && t.toLowerCase().indexOf(findQuery) >= 0;
	}

	public int getContentWidth() {
		return contentWidth;
	}

	public int getContentHeight() {
		return contentHeight;
	}

	public int pageWidth() {
		return vw();
	}

	public int pageHeight() {
		return vh();
	}

	/** Viewport of a popup view: its page height (x is the left edge, always 0 there). */
	public void setViewport(int x, int height) {
		vpHeight = height;
		clampScroll();
	}

	/** 1 = no wrapping (wide page, horizontal scrolling), else wrapped to the view. */
	public void setMode(int mode) {
		this.mode = mode;
		relayout();
	}

	public void toggleImages() {
		showImages = !showImages;
		relayout();
	}

	public void zoom(boolean in) {
		zoom = Config.clamp(zoom + (in ? 1 : -1), 0, 2);
		relayout();
	}

	// ---- scrolling and focus ----

	private void clampScroll() {
		scrollX = Config.clamp(scrollX, 0, Config.max(contentWidth - vw(), 0));
		scrollY = Config.clamp(scrollY, 0, Config.max(contentHeight - vh(), 0));
	}

	public int getScrollX() {
		return scrollX;
	}

	public int getScrollY() {
		return scrollY;
	}

	public int getX() {
		return scrollX;
	}

	public int getY() {
		return scrollY;
	}

	public void scrollTo(int x, int y) {
		scrollX = x;
		scrollY = y;
		clampScroll();
		Browser.canvas.repaint();
	}

	/** Scrolls by pixels; refocus moves the focus onto the new view area, repaint asks for a paint. */
	public void scrollBy(int dx, int dy, boolean refocus, boolean repaint) {
		scrollX += dx;
		scrollY += dy;
		clampScroll();
		if (refocus && focusIndex >= 0 && !visible(focusIndex)) {
			for (int i = 0; i < links.size(); i++) {
				if (visible(i)) {
					focus(i);
					break;
				}
			}
		}
		if (repaint) {
			Browser.canvas.repaint();
		}
	}

	/** A direction key: the focus moves to the next focusable element near the view, else the page scrolls. */
	public void scroll(int dx, int dy, int gameAction) {
		int step = font(false).getHeight() * 2;
		if (dx != 0 && contentWidth > vw()) {
			scrollBy(dx * step, 0, false, true);
			return;
		}
		int d = dy != 0 ? dy : dx, n = focusIndex + d;
		if (focusIndex < 0 && d > 0) {
			n = 0;
			while (n < links.size() && box(n)[4] < scrollY) {
				n++;
			}
		}
		if (n >= 0 && n < links.size()) {
			int[] b = box(n);
			if (b[4] + b[6] >= scrollY - step && b[4] <= scrollY + vh() + step) {
				ensureVisible(n);
				focus(n);
				Browser.canvas.repaint();
				return;
			}
		}
		scrollBy(0, d * step, true, true);
	}

	private boolean visible(int link) {
		int[] b = box(link);
		return b[4] >= scrollY && b[4] + b[6] <= scrollY + vh();
	}

	private void ensureVisible(int link) {
		int[] b = box(link);
		if (b[4] < scrollY) {
			scrollY = b[4] - 2;
		} else if (b[4] + b[6] > scrollY + vh()) {
			scrollY = b[4] + b[6] + 2 - vh();
		}
		if (b[3] + b[5] > scrollX + vw() || b[3] < scrollX) {
			scrollX = b[3] - 2;
		}
		clampScroll();
	}

	private void focus(int n) {
		if (n == focusIndex) {
			return;
		}
		int[] r = focusRect();
		focusIndex = n;
		selection = n;
		// only the start page's speed dial chooses a row (the slot an add fills when it is empty)
		if (!selectionLocked && list == Config.speedDial) {
			selectedRow = n;
		}
		int[] q = focusRect();
		if (r == null) {
			r = q;
		} else if (q != null) {
			int x = Config.min(r[0], q[0]), y = Config.min(r[1], q[1]);
			r = new int[] { x, y, Config.max(r[0] + r[2], q[0] + q[2]) - x, Config.max(r[1] + r[3], q[1] + q[3]) - y };
		}
		if (r != null) {
			selX = r[0] - scrollX + originX;
			selY = r[1] - scrollY;
			selW = r[2];
			selH = r[3];
		}
	}

	/** Page rectangle of all boxes of the focused element, grown by 2 for the frame. */
	private int[] focusRect() {
		if (focusIndex < 0 || focusIndex >= links.size()) {
			return null;
		}
		int el = ((Integer) links.elementAt(focusIndex)).intValue(), x0 = 1 << 30, y0 = x0, x1 = -x0, y1 = -x0;
		for (int i = 0; i < boxes.size(); i++) {
			int[] b = (int[]) boxes.elementAt(i);
			if (b[0] == el) {
				x0 = Config.min(x0, b[3]);
				y0 = Config.min(y0, b[4]);
				x1 = Config.max(x1, b[3] + b[5]);
				y1 = Config.max(y1, b[4] + b[6]);
			}
		}
		return x1 < x0 ? null : new int[] { x0 - 2, y0 - 2, x1 - x0 + 4, y1 - y0 + 4 };
	}

	private void markAll() {
		selX = selY = 0;
		selW = vw();
		selH = vh();
	}

	/** First box of link n, as {.., .., .., x, y, w, h}. */
	private int[] box(int n) {
		int el = ((Integer) links.elementAt(n)).intValue();
		for (int i = 0; i < boxes.size(); i++) {
			int[] b = (int[]) boxes.elementAt(i);
			if (b[0] == el) {
				return b;
			}
		}
		return new int[7];
	}

	private Object[] element(int link) {
		return (Object[]) elements.elementAt(((Integer) links.elementAt(link)).intValue());
	}

	/** The link index whose box holds the page point, or -1. */
	private int hit(int x, int y) {
		for (int i = 0; i < boxes.size(); i++) {
			int[] b = (int[]) boxes.elementAt(i);
			if (x >= b[3] && x < b[3] + b[5] && y >= b[4] && y < b[4] + b[6]) {
				return links.indexOf(new Integer(b[0]));
			}
		}
		return -1;
	}

	public void setOrigin(int x, int y) {
		originX = x + scrollX;
	}

	public void saveScroll() {
		if (savedPosition != null) {
			int[] r = focusRect();
			savedPosition[0] = r == null ? 0 : r[0];
			savedPosition[1] = r == null ? 0 : r[1];
			savedPosition[2] = scrollX;
			savedPosition[3] = scrollY;
			savedPosition[4] = autoPlay ? 1 : 0;
			savedPosition[5] = 1;
		}
	}

	/** Scroll and focus from the entry: its #anchor, else a valid position block. */
	private void restore() {
		String u = getAddress();
		int h = u.indexOf('#');
		Integer a = h < 0 ? null : (Integer) anchors.get(u.substring(h + 1));
		if (a != null) {
			for (int i = 0; i < boxes.size(); i++) {
				int[] b = (int[]) boxes.elementAt(i);
				if (b[0] >= a.intValue()) {
					scrollY = b[4];
					break;
				}
			}
		} else if (savedPosition != null && savedPosition[5] != 0) {
			scrollX = savedPosition[2];
			scrollY = savedPosition[3];
			autoPlay = savedPosition[4] == 1;
			focusIndex = selection = hit(savedPosition[0] + 2, savedPosition[1] + 2);
		}
		clampScroll();
		markAll();
	}

	public void pressAt(int x, int y) {
		pressX = x;
		pressY = y;
		pressScrollX = scrollX;
		pressScrollY = scrollY;
		dragged = false;
		int n = hit(x + scrollX, y + scrollY);
		if (n >= 0) {
			focus(n);
			Browser.canvas.repaint();
		}
	}

	/** Drag in the content: the page follows the pointer once it has moved more than 4 px. */
	public void dragTo(int x, int y) {
		if (dragged || Math.abs(x - pressX) + Math.abs(y - pressY) > 4) {
			dragged = true;
			scrollTo(pressScrollX + pressX - x, pressScrollY + pressY - y);
		}
	}

	/** Scroll-bar thumb moved to top (of the free track length track). */
	public void dragVertical(int top, int track) {
		scrollTo(scrollX, top * Config.max(contentHeight - vh(), 0) / Config.max(track, 1));
	}

	public void dragHorizontal(int left, int track) {
		scrollTo(left * Config.max(contentWidth - vw(), 0) / Config.max(track, 1), scrollY);
	}

	/**
	 * Link record of link index: [0] url (of a text field its value, e.g. the file 53339 uploads),
	 * [1] text, or the base url when base is set.
	 */
	public Object[] linkAt(int index, boolean base) {
		if (index < 0 || index >= links.size()) {
			return null;
		}
		Object[] e = element(index);
		return new Object[] { ((Integer) e[0]).intValue() == 'I' ? formValues.get(e[2]) : resolve((String) e[2]), base ? baseUrl() : e[1] };
	}

	public String getLinkUrl() {
		Object[] l = linkAt(focusIndex, false);
		return l == null || ((Integer) element(focusIndex)[0]).intValue() != 'L' ? null : (String) l[0];
	}

	public String getSelectedUrl() {
		Object[] l = linkAt(focusIndex, false);
		return l == null ? null : (String) l[0];
	}

	/** X of the focused element in the view, 0 without focus. */
	public int getFocusX() {
		int[] r = focusRect();
		return r == null ? 0 : r[0] + 2 - scrollX;
	}

	/** Y of the focused element in the view, 0 without focus. */
	public int getFocusY() {
		int[] r = focusRect();
		return r == null ? 0 : r[1] + 2 - scrollY;
	}

	private String resolve(String u) {
		if (u == null || u.indexOf(':') > 0 || url == null) {
			return u;
		}
		if (u.startsWith("/")) {
			return Config.concat(baseUrl(), u);
		}
		if (u.startsWith("#")) {
			int h = url.indexOf('#');
			return Config.concat(h < 0 ? url : url.substring(0, h), u);
		}
		int s = url.lastIndexOf('/');
		return Config.concat(s > url.indexOf("://") + 2 ? url.substring(0, s + 1) : Config.concat(url, "/"), u);
	}

	/**
	 * Finds query (case-insensitive) in the element texts: focuses and shows the first hit after
	 * element start (the last hit when start is -1) and returns the number of hits.
	 */
	public int find(String query, int start, int flags) {
		if (query == null || query.length() == 0) {
			findQuery = null;
			return 0;
		}
		String q = query.toLowerCase();
		findQuery = q;
		int hits = 0, to = -1;
		for (int i = 0; i < elements.size(); i++) {
			String t = (String) ((Object[]) elements.elementAt(i))[1];
			if (t != null && t.toLowerCase().indexOf(q) >= 0) {
				hits++;
				if (start < 0 || i > start && to < 0) {
					to = i;
				}
			}
		}
		for (int i = 0; to >= 0 && i < boxes.size(); i++) {
			int[] b = (int[]) boxes.elementAt(i);
			if (b[0] == to) {
				scrollTo(b[3] - 2, b[4] - 2);
				int n = links.indexOf(new Integer(to));
				if (n >= 0) {
					focus(n);
				}
				markAll();
				break;
			}
		}
		return hits;
	}

	/** Fire on the focused element: a link opens, a text field asks for text, a button submits. */
	public void fire() {
		if (focusIndex < 0 || focusIndex >= links.size()) {
			return;
		}
		Object[] e = element(focusIndex);
		int kind = ((Integer) e[0]).intValue();
		if (kind == 'I') {
			pendingInput = e[2];
			Registry.showInput((String) e[1], (String) formValues.get(e[2]), 0, 5, false);
		} else if (kind == 'S' && Config.hasPrefix((String) e[2], "myopera:")) {
			// the account form (login, signup): name and password go in the request's sync block, not in the address
			Registry.userName = (String) formValues.get("u");
			Registry.password = (String) formValues.get("p");
			Registry.deviceName = Config.safeString(System.getProperty("microedition.platform"));
			view.navigate((String) e[2], null, null);
		} else if (kind == 'S') {
			StringBuffer q = new StringBuffer();
			for (Enumeration k = formValues.keys(); k.hasMoreElements();) {
				String n = (String) k.nextElement();
				if (!e[3].equals(fieldForms.get(n))) {
					continue;
				}
				q.append(q.length() == 0 ? "" : "&").append(Config.urlEncode(n)).append('=')
						.append(Config.urlEncode((String) formValues.get(n)));
			}
			String u = resolve((String) e[2]);
			view.navigate(Config.concat(u, u.indexOf('?') < 0 ? "?" : "&", q.toString()), null, null);
		} else if (Config.commandId(url) == 535) {
			// Save in the editor writes Config.customColors[selectedIndex], builds this dialog's rows again
			// and lays the pages out again
			MediaPlayerCanvas editor = new MediaPlayerCanvas(Config.customColors[focusIndex], (String) e[1], null, view);
			editor.selectedIndex = focusIndex;
			Config.setCurrent(editor);
		} else {
			String u = resolve((String) e[2]);
			int h = u.indexOf('#');
			Integer a = h < 0 || !u.substring(0, h).equals(baseOf(url)) ? null : (Integer) anchors.get(u.substring(h + 1));
			if (a != null) {
				url = u;
				restore();
				Browser.canvas.repaint();
			} else {
				view.navigate(u, null, null);
			}
		}
	}

	private static String baseOf(String u) {
		int h = u == null ? -1 : u.indexOf('#');
		return h < 0 ? u : u.substring(0, h);
	}

	/** Right key in a menu: opens the focused entry, else pages down. */
	public void pageDown() {
		if (focusIndex >= 0) {
			fire();
		} else {
			scrollBy(0, vh(), true, true);
		}
	}

	/** Text for the page: the field that asked for it, else the focused button or link opens with it. */
	public void submit(String value) {
		if (pendingInput != null) {
			formValues.put(pendingInput, value);
			if (Config.commandId(url) == 53356) {
				ftpParams[Integer.parseInt((String) pendingInput)] = value;
			}
			pendingInput = null;
			modified = true;
			relayout();
		} else if (value != null && value.length() > 0) {
			view.navigate(resolve(value), null, null);
		}
	}

	// ---- painting ----

	public void paint(Graphics g, int x, int y) {
		paintAt(g, x, y);
	}

	/** Paints the boxes that meet the clip, with the page origin at (x, y). */
	public void paintAt(Graphics g, int x, int y) {
		if (!visible) {
			return;
		}
		synchronized (this) {
			int cy = g.getClipY(), ch = g.getClipHeight(), cx = g.getClipX(), cw = g.getClipWidth();
			Font pf = font(false), bf = font(true);
			int fel = focusIndex < 0 || focusIndex >= links.size() ? -1 : ((Integer) links.elementAt(focusIndex)).intValue();
			for (int i = 0; i < boxes.size(); i++) {
				int[] b = (int[]) boxes.elementAt(i);
				int bx = x + b[3], by = y + b[4];
				if (by > cy + ch || by + b[6] < cy || bx > cx + cw || bx + b[5] < cx) {
					continue;
				}
				Object[] e = (Object[]) elements.elementAt(b[0]);
				int kind = ((Integer) e[0]).intValue();
				String t = (String) e[1];
				if (kind == 'G') {
					Image im = showImages && Config.showImages ? (Image) e[3] : null;
					if (im != null) {
						g.drawImage(im, bx, by, Graphics.TOP | Graphics.LEFT);
					} else {
						g.setColor(0xC0C0C0);
						g.drawRect(bx, by, b[5] - 1, b[6] - 1);
						g.setFont(pf);
						g.setColor(0x808080);
						g.drawString(t == null ? "" : t, bx + 2, by + 2, Graphics.TOP | Graphics.LEFT);
					}
				} else if (b[1] < 0) {
					// text field or button
					String v = kind == 'I' ? (String) formValues.get(e[2]) : t;
					g.setColor(kind == 'I' ? Config.colors[1] : 0xE0E0E0);
					g.fillRect(bx, by, b[5], b[6]);
					g.setColor(0x808080);
					g.drawRect(bx, by, b[5] - 1, b[6] - 1);
					g.setColor(Config.colors[0]);
					g.setFont(pf);
					g.drawString(v == null ? "" : v, bx + (kind == 'I' ? 2 : 6), by + 2, Graphics.TOP | Graphics.LEFT);
				} else {
					g.setFont(kind == 'H' ? bf : pf);
					g.setColor(Config.colors[kind == 'L' ? 2 : 0]);
					g.drawSubstring(t, b[1], b[2] - b[1], bx, by, Graphics.TOP | Graphics.LEFT);
					if (kind == 'L') {
						g.drawLine(bx, by + b[6] - 1, bx + b[5], by + b[6] - 1);
					}
					if (findQuery != null && matches(t.substring(b[1], b[2]))) {
						Config.fillAlpha(g, bx, by, b[5], b[6], 0x40FFFF00, false);
					}
				}
				if (b[0] == fel) {
					drawHighlight(g, bx - 2, by - 1, b[5] + 4, b[6] + 2, 0x300000FF, 0x180000FF, 0xFF0000CC, false);
				}
			}
			selW = selH = 0;
		}
	}

	/** Above the content: the loading bar while the page or its frame loads. */
	public void paintOverlay(Graphics g, int x, int y) {
		Page f = view.frame;
		if (f != null && f.loading) {
			int w = vw(), p = f.received == 0 ? w / 8 : (f.received >> 8) % w;
			g.setColor(Config.colors[2]);
			g.fillRect(x + scrollX, y + scrollY, Config.max(p, 4), 2);
		}
	}

	/** The page at the view origin (x, y), scrolled; the caller clips to the page area. */
	public void paintPage(Graphics g, int x, int y) {
		paintAt(g, x - scrollX, y - scrollY);
		paintOverlay(g, x - scrollX, y - scrollY);
	}

	/**
	 * Translucent box: a vertical blend from fill1 to fill2 (ARGB) with a border line; rounded
	 * leaves the border's four corner pixels out.
	 */
	public void drawHighlight(Graphics g, int x, int y, int w, int h, int fill1, int fill2, int border, boolean rounded) {
		if (w <= 0 || h <= 0) {
			return;
		}
		int[] rgb = new int[w * h];
		for (int i = 0; i < h; i++) {
			int c = 0;
			for (int s = 0; s < 32; s += 8) {
				int a = fill1 >>> s & 0xFF, b = fill2 >>> s & 0xFF;
				c |= (a + (b - a) * i / Config.max(h - 1, 1)) << s;
			}
			for (int j = 0; j < w; j++) {
				rgb[i * w + j] = c;
			}
		}
		// as an image with alpha: drawRGB onto the off-screen buffer does not blend on every device
		g.drawImage(Image.createRGBImage(rgb, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
		g.setColor(border & 0xFFFFFF);
		if (rounded) {
			g.drawLine(x + 1, y, x + w - 2, y);
			g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
			g.drawLine(x, y + 1, x, y + h - 2);
			g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
		} else {
			g.drawRect(x, y, w - 1, h - 1);
		}
	}

	/** Download dialog sections (show/hide) and the about text (showAbout) of a page. */
	public static final class Dialog {
		public int shown;
		private Page page;

		Dialog(Page page) {
			this.page = page;
		}

		/** Lays out section n of the page's dialog records. */
		public void show(int n) {
			shown = n;
			page.relayout();
		}

		public void hide() {
			shown = -1;
			page.relayout();
		}

		/** Shows the page's about text. */
		public void showAbout() {
			Config.showDialog(2, (String) page.attributes.get("about"));
		}
	}

	/** Auto scroll: 2 px every 100 ms while the page is shown, off at the end of the page. */
	static final class Scroller extends TimerTask {
		private Page page;

		Scroller(Page page) {
			this.page = page;
		}

		public void run() {
			Page p = page;
			if (p.view.page != p || p.state < 4) {
				cancel();
				return;
			}
			if (p.scrollY >= p.contentHeight - p.vh()) {
				p.setAutoPlay(false);
				return;
			}
			p.scrollBy(0, 2, false, true);
		}
	}

	/** Commands posted to a page before it is shown, run through its view once it is. */
	public static final class Queue {
		private Vector ids = new Vector();
		private Page page;

		Queue(Page page) {
			this.page = page;
		}

		public void post(int id) {
			ids.addElement(new Integer(id));
		}

		void flush() {
			while (!ids.isEmpty()) {
				int id = ((Integer) ids.elementAt(0)).intValue();
				ids.removeElementAt(0);
				page.view.handleCommand(Config.commandUrl(id), null, null, null);
			}
		}
	}
}
