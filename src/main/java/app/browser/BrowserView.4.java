package app.browser;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.io.ContentConnection;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Holds static state shared by every view (the active, main and overlay views, screen size, URLs)
 * next to per-view state (page, parent link, history, file panel index). Background work is
 * started by building new instances and handing them to StateManager.execute as Runnables.
 */
public final class BrowserView implements Runnable {
	public static BrowserView activeView;
	public static Vector entries;
	private static int[] savedCodes;
	private static BrowserView lastView;
	public static String[] titles;
	private static Object[] pendingItem;
	protected static byte[] bufferData;
	private static int[] layout;
	public static Image icon;
	public static BrowserView mainView;
	public static BrowserView overlayView;
	public static Screen screen;
	public static int[] offsetsX;
	public static int[] offsetsY;
	public static boolean busy;
	public static String homeUrl;
	public static String lastUrl;
	public static String currentUrl;
	public static int counter;
	public static byte[] data;
	public static boolean loading;
	public static int width;
	public static int height;
	public static Image background;
	public boolean visible;
	/**
	 * Index of the file panel passed to StateManager.panel. Command 45070 flips it between 0 and
	 * 1, and command 12307 also uses it to index labels.
	 */
	public byte kind2;
	public String[] items;
	public int selectedIndex = -1;
	public boolean dirty;
	public int scrollY;
	public boolean focused;
	/**
	 * Indexed by kind2, so it needs a slot for each panel index. Command 12307 stores the panel's
	 * selected name here before entering that entry.
	 */
	public String[] labels;
	/**
	 * Receives the raw URL of special-id 903 commands when the URL's list is the bookmarks list,
	 * so it must exist before such a command arrives.
	 */
	public Vector bookmarkQueue;
	public int state;
	public boolean closable;
	public boolean modal;
	public boolean editable;
	public byte mode;
	/**
	 * View that opened this one. Several branches forward navigation to it, refresh it or close
	 * it, and the si: branch also reaches parent.parent, so those paths need the chain to be set.
	 */
	public BrowserView parent;
	public int index;
	public Page ownerPage;
	public int itemCount;
	/**
	 * Used as the prefilled text of the input prompt opened by command 45062.
	 */
	public String inputText;
	public Page page;
	public int historyIndex;
	public int position;
	public int offset;
	/**
	 * Passed to the address editor by command 130.
	 */
	public String address;
	public long timestamp;
	public int status;
	private byte[] rawData;
	public int startX;
	public int startY;
	public boolean reloadEntry;
	public int version;
	public boolean needsLayout;
	public Page openedFile;
	protected byte[] payload;
	public boolean expanded;
	public boolean pinned;
	public boolean optionEnabled;
	public boolean secure;
	public int depth;
	/**
	 * Holds Object arrays, each of which is passed whole to loadEntry.
	 */
	public Vector historyEntries;
	public Object[] currentEntry;
	private int cursor;
	/**
	 * Id of the last dispatched command. It is written both before and after the general switch.
	 */
	public int attempt;
	private int scrollX;
	private boolean scrolling;
	private int dragX;
	private int dragY;
	private int contentWidth;
	private int contentHeight;
	private int viewportHeight;
	/**
	 * When it equals 2, commands 12327 and 12328 filter with ">>" or "<<"; otherwise they use the
	 * page's next or previous index.
	 */
	public int anchorX2;
	/**
	 * Commands 12334 and 12335 open full screen only while this is non-null.
	 */
	public char[] textBuffer;
	public int selectionStart;
	public int selectionEnd;
	public Vector children;
	public int loadProgress;
	public boolean detached;
	public boolean closing;
	public boolean hidden;
	public boolean initialized;
	public String label;
	public boolean locked;
	public String charset;
	private boolean painted;
	private boolean invalid;
	/**
	 * Stays -1 until a tab id is assigned; command 53341 closes the tab with this id.
	 */
	public int tabId = -1;
	/**
	 * Defaults to -1 and is passed as the folder argument to the bookmark tree's insert, createIn
	 * and delete calls.
	 */
	public int folderId = -1;
	private long startTime = -1L;
	private long elapsed;
	private ContentConnection connection;
	private int retries;
	public boolean finished;
	public int progress;

	/**
	 * Dispatches a command URL: internal prefixes, numeric command ids and
	 * ordinary addresses that are loaded into this view.
	 */
	public final synchronized void handleCommand(String cmdUrl, String target, String extra, Hashtable params) {
		// "o:@" resets the session and is then handled exactly like "o:r", so the rest of the
		// method treats both alike.
		if (cmdUrl.equals("o:@")) {
			Session.reset();
			cmdUrl = "o:r";
		}
		String url;
		// An empty normalized URL means there is nothing to dispatch, so the method returns before
		// any state changes.
		if ((url = StateManager.normalize(cmdUrl)).length() == 0) {
			return;
		}
		if (!StateManager.resolve(url, true).startsWith("file:///") && !StateManager.stripScheme(url).startsWith("file:///")) {
			int command;
			// Ids 65 and 90 are replaced with 45056 and 45073, and the URL is replaced too. For
			// example, 90 becomes 45073, which has no case in either switch, so it reaches the
			// default branch and is loaded through load(). Likewise, 65 becomes 45056 and is
			// opened by Browser.canvas.open unless directMode is set.
			if ((command = StateManager.commandId(url)) == 65) {
				command = 45056;
				url = StateManager.commandUrl(45056);
			} else if (command == 90) {
				command = 45073;
				url = StateManager.commandUrl(45073);
			}
			int pageCommand = -1;
			// Saves the current page's scroll state before any branch can replace the page; a
			// negative position skips the save.
			if (page != null && position >= 0) {
				page.saveScroll();
			}
			if (page != null) {
				// pageCommand is the command id of the page being shown, or -1 when there is no
				// page. Many branches test the pair (pageCommand, command).
				pageCommand = StateManager.commandId(page.url);
			}
			// The list that the URL belongs to, which may be null. The branches that call tree
			// methods (insert, delete, createIn, editing flags) assume it is non-null.
			BookmarkManager tree = StateManager.listFor(url);
			// Takes the focus index from the parent when there is a parent and the URL's list is
			// not the saved-pages list; otherwise this view's own index is used. The result feeds
			// the bookmark edit, open, delete and title calls.
			int func = parent != null && (tree == null || tree != StateManager.savedPages) ? parent.getFocusIndex() : getFocusIndex();
			// A locked view showing page 12323 or 12324 ignores command 8200 unless the URL is
			// pageUrl(521) or state is 9.
			if (page != null && locked && (pageCommand == 12324 || pageCommand == 12323) && !url.equals(StateManager.pageUrl(521)) && command != 521
					&& command != 12324 && command != 12323 && command == 8200 && state != 9 && command != 12332) {
				return;
			}
			// menu:, dialog: and overlay: all open a popup owned by this view with the rest of the
			// URL. They differ only in the type passed: 2, 4 and 8 respectively.
			if (StateManager.hasPrefix(url, "menu:")) {
				Browser.canvas.showPopup(StateManager.stripPrefix(url), extra, 2, this);
				return;
			}
			// Ids 45089 and 53350 skip all of the dispatch below and reach the keyboard toggle
			// near the end of the method.
			if (command != 45089 && command != 53350) {
				// Each of these three toggles flips a display setting, marks the settings as
				// changed and refreshes the view.
				if (command == 8205) {
					StateManager.showToolbar = !StateManager.showToolbar;
					StateManager.settingsChanged = true;
					refresh();
					return;
				}
				if (command == 8207) {
					StateManager.showStatus = !StateManager.showStatus;
					StateManager.settingsChanged = true;
					refresh();
					return;
				}
				if (command == 8208) {
					StateManager.showTabBar = !StateManager.showTabBar;
					StateManager.settingsChanged = true;
					refresh();
					return;
				}
				// Sets the text on the grandparent and then closes this view before its parent, so
				// both levels of the chain are removed.
				if (StateManager.hasPrefix(url, "si:")) {
					parent.parent.setText(StateManager.stripPrefix(url));
					Browser.canvas.closeView(this);
					Browser.canvas.closeView(parent);
					return;
				}
				// In a view with flag 16, command 132 scrolls left by 8 instead of being
				// dispatched.
				if (hasFlag(16) && command == 132) {
					scroll(-8, 0);
					return;
				}
				// A flag-2 view with a page handles 115 by closing the page only. For anything
				// else it closes itself and forwards the command to its parent, unless the command
				// is 114 and the parent lacks flag 2. Command 129 also closes a parent that has
				// flag 16.
				if (page != null && hasFlag(2)) {
					if (command == 115) {
						page.close();
						return;
					}
					Browser.canvas.closeView(this);
					if (command != 114 || parent.hasFlag(2)) {
						parent.navigate(url, target, extra);
					}
					if (command == 129 && parent.hasFlag(16)) {
						Browser.canvas.closeView(parent);
					}
					return;
				}
				// A flag-8 view over page 76 closes itself and forwards every command except 114
				// to its parent.
				if (page != null && hasFlag(8) && pageCommand == 76) {
					Browser.canvas.closeView(this);
					if (command != 114) {
						parent.navigate(url, target, extra);
					}
					return;
				}
				// nint: commands are dropped while the page is loading. Otherwise the prefix is
				// removed and the command id is recomputed, so the later branches handle the inner
				// URL.
				if (StateManager.hasPrefix(url, "nint:")) {
					if (page != null && page.isLoading()) {
						return;
					}
					command = StateManager.commandId(url = StateManager.stripPrefix(url));
				}
				if (StateManager.hasPrefix(url, "dialog:")) {
					String arg;
					// For dialog 535, colors, font and font size are copied into the saved fields
					// before the dialog opens, unless colorsEdited is already set. The colors go
					// into a new array, so later edits to colors leave the copy untouched.
					if (StateManager.commandId(arg = StateManager.stripPrefix(url)) == 535 && !StateManager.colorsEdited) {
						StateManager.savedColors = new int[StateManager.colors.length];
						System.arraycopy(StateManager.colors, 0, StateManager.savedColors, 0, StateManager.colors.length);
						StateManager.savedFont = StateManager.font;
						StateManager.savedFontSize = StateManager.fontSize;
					}
					// Clearing the flag after the check means the next 535 dialog takes a fresh
					// copy unless colorsEdited is set again in between.
					StateManager.colorsEdited = false;
					Browser.canvas.showPopup(arg, extra, 4, this);
					return;
				}
				if (StateManager.hasPrefix(url, "overlay:")) {
					Browser.canvas.showPopup(StateManager.stripPrefix(url), extra, 8, this);
					return;
				}
				if (StateManager.hasPrefix(url, "openp:")) {
					// The view closes before the new page opens, so the opened page does not stay
					// under this view.
					Browser.canvas.closeView(this);
					Browser.canvas.open(StateManager.stripPrefix(url));
					return;
				}
				if (StateManager.hasPrefix(url, "get:")) {
					String arg = StateManager.stripPrefix(url);
					// Runs the fetch on a background BrowserView built with this view as owner and
					// the stripped argument.
					StateManager.execute((Runnable) new BrowserView(this, arg, this));
					return;
				}
				if (StateManager.hasPrefix(url, "cwd:")) {
					String arg = StateManager.stripPrefix(url);
					// "/" clears both root and directory. ".." cuts the last segment: "/a/b/"
					// searches for '/' from index 3, finds 2 and becomes "/a/". "/a/" finds 0,
					// which is not above 0, so the directory becomes null. Any other argument is
					// taken as the new directory.
					if ("/".equals(arg)) {
						FileSession.root = FileSession.directory = null;
					} else if ("..".equals(arg)) {
						int slash = FileSession.directory.lastIndexOf('/', FileSession.directory.length() - 2);
						if (slash > 0) {
							FileSession.directory = FileSession.directory.substring(0, slash + 1);
						} else {
							FileSession.directory = null;
						}
					} else {
						FileSession.directory = arg;
					}
					// After changing directory, a background job is started with this view as
					// owner.
					StateManager.execute((Runnable) new BrowserView(this, 1, 1));
					return;
				}
				if (StateManager.hasPrefix(url, "put:")) {
					String arg = StateManager.stripPrefix(url);
					// The upload runs on its own Action thread at minimum priority, so the
					// dispatch returns at once.
					Action uploader = new Action(this, arg);
					uploader.setPriority(Thread.MIN_PRIORITY);
					uploader.start();
					return;
				}
				if (StateManager.hasPrefix(url, "mkdir:")) {
					// The new folder name prompt is prefilled with text 257 only when suggestNames
					// is set; otherwise it starts empty.
					Registry.showInput(StateManager.text(171), StateManager.suggestNames ? StateManager.text(257) : "", 1, 0, true);
					return;
				}
				if (StateManager.hasPrefix(url, "open:")) {
					openedFile = new HistoryBuffer(this);
					String arg = StateManager.stripPrefix(url);
					// Only the part after the first colon of the stripped argument is opened; for
					// example "x:y" opens "y". The HistoryBuffer is kept in openedFile.
					openedFile.open(arg.substring(arg.indexOf(':') + 1));
					return;
				}
				if (StateManager.hasPrefix(url, "sets:")) {
					// Loads the session before this view closes and the command 134 URL is opened
					// with "r".
					FileSession.load(true);
					Browser.canvas.closeView(this);
					Browser.canvas.openWith(StateManager.commandUrl(134), "r");
					return;
				}
				if (StateManager.hasPrefix(url, "set:")) {
					// The background job is queued before this view closes.
					StateManager.execute((Runnable) new BrowserView(1, 1, 1, 1, 3));
					Browser.canvas.closeView(this);
					return;
				}
				if (StateManager.hasPrefix(url, "setdti:///")) {
					int idx;
					// An index of -1 means nothing is done. A valid index applies its preset only
					// when the stored element is a String[], but the screen and command 17458 are
					// opened in either case.
					if ((idx = StateManager.parseIndex(url)) != -1) {
						Object preset;
						if ((preset = DownloadManager.presets.elementAt(idx)) != null && preset instanceof String[]) {
							DownloadManager.applyPreset((String[]) preset);
						}
						showScreen(-1, 17458);
						openCommand(17458);
					}
					return;
				}
				if (StateManager.hasPrefix(url, "ghb://")) {
					Browser.canvas.closeView(this);
					int colon = url.indexOf(":", 6);
					String arg = url.substring(6, colon);
					String value = url.substring(colon + 1);
					int historyPos;
					if ((historyPos = StateManager.parseInt(arg, -1)) != -1 && value != null) {
						parent.historyIndex = historyPos;
						Object[] entry = (Object[]) parent.historyEntries.elementAt(parent.historyIndex);
						parent.loadEntry(entry, null, false, false, parent.reloadEntry, false, true, true);
					}
					return;
				}
				if (url.startsWith("setfac:///")) {
					// Only acts when the current page is 53360. A changed encoding first
					// disconnects, then stores and saves the new value, and only after that
					// reconnects.
					if (pageCommand == 53360) {
						int idx = StateManager.parseIndex(url);
						if (StateManager.encoding != idx) {
							StateManager.ftp.disconnect();
							StateManager.encoding = idx;
							StateManager.saveEncoding((DataOutputStream) null);
						}
						StateManager.ftp.connect(false, false);
					}
					return;
				}
				if (StateManager.ftpEnabled && StateManager.expand(url).startsWith("ftp://")) {
					StateManager.prepareFtp(false, false);
					String arg = StateManager.expand(url);
					// Fields 1 to 4 hold host, port, user and password. The port defaults to "21"
					// when the parsed port is -1. connectionIndex -1 marks that no stored
					// connection is being edited before screen 53356 opens.
					String[] fields = new String[16];
					StringEncoder parsed = new StringEncoder(arg);
					fields[1] = parsed.host;
					fields[2] = parsed.port != -1 ? String.valueOf(parsed.port) : "21";
					fields[3] = parsed.user;
					fields[4] = parsed.password;
					HistoryBuffer.ftpParams = fields;
					HistoryBuffer.connectionIndex = -1;
					Browser.canvas.showScreen(53356);
					return;
				}
				boolean imagesOnly = false;
				// tssr: toggles the small-screen setting and continues with the inner URL. timg:
				// then marks the load as images-only, which is passed to load and reload. Both can
				// stack in that order.
				if (StateManager.hasPrefix(url, "tssr:")) {
					StateManager.smallScreen = !StateManager.smallScreen;
					command = StateManager.commandId(url = StateManager.stripPrefix(url));
				}
				if (StateManager.hasPrefix(url, "timg:")) {
					imagesOnly = true;
					command = StateManager.commandId(url = StateManager.stripPrefix(url));
				}
				if (StateManager.hasPrefix(url, "scw://")) {
					// The window number is the text after "//".
					int idx = StateManager.parseNumber(url.substring(url.indexOf("//") + 2));
					Browser.canvas.switchWindow(idx);
					return;
				}
				String external;
				if (!StateManager.hasPrefix(external = StateManager.toExternal(url, false), "native:") && !StateManager.hasPrefix(external, "native://")
						&& !StateManager.hasPrefix(external, "tel://")) {
					// Applies when this view's page is the active dialog page, the page is not
					// 17466, and the command lies outside 45056..45128. Commands that reach this
					// block close the view at the end unless an inner branch has already returned.
					if (page != null && page == Registry.activePage() && page.dialog && pageCommand != 17466 && (command < 45056 || command > 45128)) {
						if (command == 115) {
							page.finish(false);
							return;
						}
						if (pageCommand == 60 && command == 116) {
							page.finish(false);
							return;
						}
						if (pageCommand == 60 && command == 81 && FileSession.directory != null) {
							navigate("cwd:..", null, null);
							return;
						}
						if (command == 113) {
							// Form values are joined with "\0"; for example "a" and "b" give
							// "a\0b". The order follows the Hashtable enumeration, which is
							// unspecified. Page 12344 sends text 15 instead of form values.
							StringBuffer values = new StringBuffer();
							if (pageCommand == 12344) {
								values.append(StateManager.text(15));
							} else {
								Hashtable formValues = page.formValues;
								Object element = null;
								Enumeration enumeration = formValues.elements();
								while (enumeration.hasMoreElements()) {
									if (values.length() != 0) {
										values.append("\0");
									}
									values.append((String) enumeration.nextElement());
								}
							}
							parent.page.submit(values.toString());
						} else if (command != 114) {
							if (pageCommand == 54) {
								int idx = StateManager.parseNumber(url);
								// Outside the bookmark and history lists, the selection (index
								// minus one) and the entry being edited are recorded instead.
								if (Page.items != StateManager.bookmarks.getItems() && Page.items != StateManager.historyItems) {
									Page.selection = idx - 1;
									Page.editedEntry = StateManager.bookmarks.current;
									Page.edited = true;
								} else {
									Object[] entry = idx >= 0 && idx < Page.items.size()
											? (Object[]) Page.items.elementAt(idx) : null;
									// Inside those lists, an add item creates an entry in
									// folderId. A folder entry is inserted and the page is
									// reloaded with metrics[5] reset.
									if (StateManager.isAddItem(url)) {
										StateManager.bookmarks.createIn(folderId);
										refresh();
										return;
									}
									if (StateManager.isFolder(entry)) {
										StateManager.bookmarks.insert(idx, folderId);
										Object[] pageEntry = page.getLoadEntry();
										page.metrics[5] = 0;
										load(pageEntry, page.cacheMode, true, false, false);
										return;
									}
									// Any other item has its first three slots copied into the
									// edited entry, and the parent page is refreshed with
									// cacheMode "keep".
									System.arraycopy(entry, 0, Page.editedEntry, 0, 3);
									parent.page.cacheMode = "keep";
									parent.refresh();
								}
							} else {
								parent.page.submit(url);
							}
						}
						Browser.canvas.closeView(this);
						return;
					}
					// Outside a dialog, 115 closes the page.
					if (command == 115 && page != null) {
						page.close();
						return;
					}
					// Special id 903 records the URL in the queue of its list, inserts the item at
					// its index in folderId and shows that list's screen. Special id 902 only
					// creates an entry.
					if (StateManager.specialId(url) == 903) {
						if (tree == StateManager.bookmarks) {
							bookmarkQueue.addElement(url);
						} else if (tree == StateManager.savedPages) {
							entries.addElement(url);
						}
						tree.insert(StateManager.itemIndex(url), folderId);
						Browser.canvas.showScreen(tree.screenId);
						return;
					}
					if (StateManager.specialId(url) == 902) {
						tree.createIn(folderId);
						Browser.canvas.showScreen(tree.screenId);
						return;
					}
					// Records the command before dispatch, so handlers that read attempt see the
					// current id.
					attempt = command;
					// Commands in this range are handled here first; unmatched ones fall through to the switch below.
					if (command >= 45056 && command <= 45128) {
						switch (command) {
							case 45058:
								if (page != null && page.canEditAddress()) {
									page.pendingInput = null;
									if (StateManager.inputMode() != 0) {
										refreshPage();
										Browser.canvas.showPopup("", null, 16, this);
										return;
									}
									Browser.canvas.editAddress(StateManager.prefillWww ? "www." : "");
								}
								return;
							case 45059:
								// Toggles pick message text 206+249 when the new value is true and
								// 206+250 when it is false; for example, turning the setting on
								// shows text 455. The cached canvas image is cleared so the next
								// paint rebuilds it.
								Registry.showMessage(600, StateManager.text(206 + ((StateManager.autoRotate = !StateManager.autoRotate) ? 249 : 250)),
										StateManager.text(772));
								Browser.canvas.cachedImage = null;
								return;
							case 45060:
								Registry.showMessage(600, StateManager.text(206 + ((StateManager.sound = !StateManager.sound) ? 249 : 250)),
										StateManager.text(631));
								return;
							case 45061:
								showScreen(1, 0);
								return;
							case 45062:
								Registry.showInput(StateManager.text(141), inputText, 1, 0, true);
								return;
							case 45063:
								StateManager.openScreen(6);
								return;
							case 45064:
								{
									// The -8 key is replayed with Registry.silent set, and the
									// flag is cleared again right after.
									Registry.silent = true;
									Browser.canvas.handleKey(-8, 0);
									Registry.silent = false;
									return;
								}
							case 45065:
								if (page != null && !page.isLoading() && StateManager.canSave && !page.readOnly) {
									openCommand(134);
								}
								return;
							case 45066:
								// Skipped on the pages of commands 17456 to 17458. The download
								// name and folder are cleared, and for a local file currentUrl is
								// rebuilt as a file URL from the panel directory before command
								// 17457 opens.
								if (page != null && !page.getAddress().equals(StateManager.commandUrl(17456))
										&& !page.getAddress().equals(StateManager.commandUrl(17457)) && !page.getAddress().equals(StateManager.commandUrl(17458))) {
									Browser.canvas.pageHistory.record(true);
									DownloadManager.fileName = "";
									DownloadManager.folder = "";
									if (page.localFile) {
										currentUrl = StateManager.compose("file:///", StateManager.panel(kind2).getDirectory(), currentUrl);
									}
									openCommand(17457);
								}
								return;
							case 45067:
								StateManager.showAbout();
								return;
							case 45068:
								// Starts the download manager only once, then resumes it and
								// flushes its queue on every call.
								if (!DownloadManager.started) {
									DownloadManager.start();
								}
								DownloadManager.resume();
								DownloadManager.queue.flush();
								return;
							case 45069:
								if (page != null && page.localFile) {
									StateManager.panel(kind2).reloadList();
									return;
								}
								StateManager.openScreen(2);
								return;
							case 45070:
								// Toggles the panel index: 0 becomes 1 and 1 becomes 0. The screen
								// is then reopened for the current state.
								kind2 = (byte) (++kind2 % 2);
								StateManager.openScreen(state);
								return;
							case 45071:
								saveState(false);
								return;
							case 45072:
								Browser.canvas.pageHistory.record(true);
								// With an active window, the path is built from the panel
								// directory. With an active list, it is built from the FTP host,
								// port and path, and currentUrl is also stored as the FTP current
								// path.
								if (hasActiveWindow()) {
									currentUrl = StateManager.compose("file:///", StateManager.panel(kind2).getDirectory(), currentUrl);
								} else if (isListActive()) {
									currentUrl = StringEncoder.decode(StateManager.compose(StateManager.hostPart(StateManager.ftp.getHost()),
											StateManager.portPart(StateManager.portString(StateManager.ftp.getPort())), StateManager.ftp.currentPath = currentUrl));
								}
								StateManager.launch(buildPath(true));
								return;
							case 45074:
								if (page.localFile) {
									Browser.canvas.pageHistory.record(true);
									StateManager.panel(kind2).open(buildPath(false));
								}
								return;
							case 45075:
								navigate(StateManager.pageUrl(89), null, null);
								return;
							case 45076:
								// History is recorded only for pages that are neither cached nor
								// loaded from cache.
								if (!page.cached && !page.fromCache) {
									Browser.canvas.pageHistory.record(false);
								}
								if (page.localFile) {
									StateManager.panel(kind2).open(buildPath(false));
									return;
								}
								navigate(StateManager.pageUrl(100), null, null);
								return;
							case 45077:
								if (page != null && !page.isLoading()) {
									openCommand(77);
									return;
								}
								return;
							case 45078:
								if (page != null && !page.isLoading()) {
									reload(true, imagesOnly);
									return;
								}
								return;
							case 45079:
								if (page != null && !page.isLoading()) {
									navigate(StateManager.pageUrl(53368), null, null);
								}
								return;
							case 45080:
							case 45081:
								sendPending();
								return;
							case 45082:
								{
									Browser.canvas.showTabs(true, false, true);
									return;
								}
							case 45083:
								Browser.canvas.savePage(page, true, false);
								return;
							case 45084:
								Browser.canvas.savePage(page, false, false);
								return;
							case 45085:
								// Tab switching is skipped when there is only one tab.
								if (Registry.tabs.length > 1) {
									Browser.canvas.selectTab(Registry.currentTab - 1, false);
								}
								return;
							case 45086:
								if (Registry.tabs.length > 1) {
									Browser.canvas.selectTab(Registry.currentTab + 1, false);
								}
								return;
							case 45087:
								// Moving a tab is skipped at the first and last positions and when
								// there are fewer than two tabs.
								if (Registry.currentTab > 0 && Registry.tabs != null && Registry.tabs.length >= 2) {
									Browser.canvas.moveTab(-1);
								}
								return;
							case 45088:
								if (Registry.tabs != null && Registry.tabs.length >= 2
										&& Registry.currentTab != Registry.tabs.length - 1) {
									Browser.canvas.moveTab(1);
								}
								return;
							case 45090:
								// Pinned tabs are never closed by this command.
								if (Registry.tabs != null && !Registry.isPinned(Registry.currentTab)) {
									Browser.canvas.closeCurrentTab(false);
								}
								return;
							case 45091:
								sendPending();
								return;
							case 45092:
								editBookmark(tree, func);
								return;
							case 45093:
								submitForm(null);
								return;
							case 45094:
								sendPending();
								return;
							case 45095:
								Registry.showMessage(600, StateManager.text(13), StateManager.text(206 + ((optionEnabled = !optionEnabled) ? 249 : 250)));
								return;
							case 45096:
								Registry.showMessage(600, StateManager.text(206 + ((StateManager.cookies = !StateManager.cookies) ? 249 : 250)),
										StateManager.text(480));
								return;
							case 45097:
								sendPending();
								return;
							case 45098:
								sendPending();
								return;
							case 45099:
								StateManager.panel(kind2).openSelected();
								return;
							case 45100:
								page.stop();
								return;
							case 45101:
							case 45102:
								// A frozen page does not enter full screen. 45102 passes true as
								// the second argument and 45101 passes false.
								if (!page.isFrozen()) {
									detached = true;
									Browser.canvas.showFullScreen(this, command == 45102, false, false);
								}
								return;
							case 45103:
								Registry.showMessage(600, StateManager.text(206 + ((StateManager.copyEnabled = !StateManager.copyEnabled) ? 249 : 250)),
										StateManager.text(481));
								return;
							case 45104:
								{
									BrowserView view;
									// Copying needs copyEnabled, an active view without flag 2 and
									// a non-empty currentUrl. With an active window, the copied
									// text is the full file URL.
									if (StateManager.copyEnabled && (view = Registry.activeView()) != null && !view.hasFlag(2)) {
										Browser.canvas.pageHistory.record(true);
										if (StateManager.isNotEmpty(currentUrl)) {
											Clipboard.copy(Clipboard.text = StateManager.toExternal(hasActiveWindow()
													? StateManager.compose("file:///", StateManager.panel(kind2).getDirectory(), currentUrl) : currentUrl,
													false), StateManager.clipboardOwner);
											Registry.showMessage(400, StateManager.text(981), StateManager.text(0));
										}
									}
									return;
								}
							case 45105:
								Registry.showMessage(600, StateManager.text(206 + ((StateManager.compression = !StateManager.compression) ? 249 : 250)),
										StateManager.text(786));
								return;
							case 45106:
								navigate(StateManager.internalUrl(275), null, null);
								return;
							case 45107:
								sendPending();
								return;
							case 45108:
								// In kiosk mode the offline setting cannot change. Pages whose URL
								// starts with server: never toggle it, and a missing page or URL
								// counts as "".
								if (StateManager.kioskMode) {
									return;
								}
								if (!(page == null ? "" : page.url == null ? "" : page.url).startsWith("server:")) {
									Browser.canvas.setOffline(!StateManager.offline);
								}
								return;
							case 45109:
								Browser.canvas.showDownloads();
								return;
							case 45110:
								StateManager.fullScreen = !StateManager.fullScreen;
								Browser.canvas.setFullScreen(StateManager.fullScreen);
								return;
							case 45111:
								sendPending();
								return;
							case 45112:
								if (!Browser.canvas.connecting && StateManager.networkAvailable) {
									Browser.canvas.connect();
								}
								return;
							case 45114:
								startTimers();
								return;
							case 45115:
								return;
							case 45116:
								Browser.display.setCurrent(null);
								enableReporting();
								return;
							// The five zoom commands differ only in the first argument passed to
							// changeZoom: 2, 1, 5, 6 or -5.
							case 45117:
								changeZoom(2, 0);
								return;
							case 45118:
								changeZoom(1, 0);
								return;
							case 45119:
								changeZoom(5, 0);
								return;
							case 45120:
								changeZoom(6, 0);
								return;
							case 45121:
								changeZoom(-5, 0);
								return;
							case 45122:
								// Orientation alternates between 2 and 1; any value other than 2
								// becomes 2.
								StateManager.orientation = StateManager.orientation == 2 ? 1 : 2;
								Browser.canvas.setFullScreenMode(StateManager.fullScreen);
								Registry.showMessage(600, StateManager.text(206 + (StateManager.orientation == 2 ? 249 : 250)), StateManager.text(523));
								return;
							case 45125:
								Registry.showMessage(600, StateManager.text(206 + ((StateManager.smallScreen = !StateManager.smallScreen) ? 249 : 250)),
										StateManager.text(89));
								return;
							case 45126:
								openCommand(109);
								return;
							case 45127:
								Registry.showMessage(600, StateManager.text(206 + ((StateManager.autoUpdate = !StateManager.autoUpdate) ? 249 : 250)),
										StateManager.text(937));
								// Turning auto update on applies the settings right away; turning
								// it off does not.
								if (StateManager.autoUpdate) {
									StateManager.applySettings();
								}
								return;
							case 45128:
								Registry.showMessage(600, StateManager.text(206 + ((StateManager.proxy = !StateManager.proxy) ? 249 : 250)),
										StateManager.text(564));
								return;
							// Ids in the range with no case here continue into the general switch
							// below.
							default:
								break;
						}
					}
					switch (command) {
						case 41:
							// The paired commands 41/42, 97/98 and 137/138 move the selection by
							// -1 or +1 in the search engine, bookmark and feed lists.
							moveSelection(StateManager.searchEngines, -1);
							break;
						case 42:
							moveSelection(StateManager.searchEngines, 1);
							break;
						case 49:
							if (Registry.online) {
								Task task;
								(task = new Task(31)).owner = this;
								StateManager.execute((Runnable) task);
							}
							break;
						case 51:
							if (page != null) {
								page.toggleImages();
							}
							break;
						case 53:
							addBookmark(extra, tree);
							break;
						case 59:
							page.zoom(false);
							break;
						case 81:
						case 12342:
							goUp(pageCommand);
							break;
						case 92:
						case 93:
						case 96:
							openMenu();
							break;
						case 94:
							showHistory();
							break;
						case 97:
							moveSelection(StateManager.bookmarks.getItems(), -1);
							break;
						case 98:
							moveSelection(StateManager.bookmarks.getItems(), 1);
							break;
						case 110:
							showSource();
							break;
						case 113:
							confirm(pageCommand);
							break;
						case 114:
							cancel(pageCommand);
							break;
						case 116:
							dismiss(pageCommand);
							break;
						case 117:
							page.zoom(true);
							break;
						case 121:
							acceptInput(pageCommand);
							break;
						case 122:
							rejectInput(pageCommand);
							break;
						case 130:
							Browser.canvas.editAddress(address);
							break;
						case 131:
							setText("");
							break;
						case 134:
							saveAs(extra);
							break;
						case 137:
							moveSelection(StateManager.feeds, -1);
							break;
						case 138:
							moveSelection(StateManager.feeds, 1);
							break;
						case 140:
							{
								StateManager.execute((Runnable) new BrowserView(this, 9));
								break;
							}
						case 142:
							StateManager.setupStep = 0;
							StateManager.setupActive = true;
							StateManager.setupChoice = -1;
							Browser.canvas.open("server:setup");
							break;
						case 522:
							// When the check fails, control falls through into the default branch
							// and the URL is handled like any other.
							if (!StateManager.busy && StateManager.exists(StateManager.currentFile())) {
								Browser.install(this);
								break;
							}
						default:
							// Keyed list prefixes look up their item by index. A search entry
							// opens its input prompt with the engine's label.
							if (StateManager.hasPrefix(url, "bookmark:")) {
								Browser.canvas.open(StateManager.concat("ext:",
										(String) StateManager.itemAt(StateManager.bookmarks.getItems(), StateManager.itemIndex(url))[0]));
							} else if (StateManager.hasPrefix(url, "search:")) {
								StateManager.searchIndex = StateManager.itemIndex(url);
								Registry.showInput((String) StateManager.itemAt(StateManager.searchEngines, StateManager.searchIndex)[1], "", 1, 3, true);
							} else if (StateManager.hasPrefix(url, "speeddial:")) {
								if (StateManager.isEmptyDial(StateManager.itemAt(StateManager.speedDial, StateManager.itemIndex(url)))) {
									Browser.canvas.open(StateManager.pageUrl(52));
								} else {
									String value;
									if (!(value = (String) StateManager.itemAt(StateManager.speedDial, StateManager.itemIndex(url))[0]).equals("www.")
											&& value.length() > 0) {
										Browser.canvas.open(StateManager.concat("ext:", value));
									}
								}
							} else if (StateManager.commandId(url) == 45056 && !StateManager.directMode) {
								Browser.canvas.open(url);
							} else {
								Object[] entry;
								if (StateManager.hasPrefix(url, "history:")) {
									// A history entry is copied. The Page in slot 8 is dropped
									// when it belongs to another view, so one page object is not
									// shared by two views.
									if ((entry = StateManager.copyEntry((Object[]) StateManager.historyItems.elementAt(StateManager.itemIndex(url))))[8]
											!= null && entry[8] instanceof Page && ((Page) entry[8]).view != this) {
										entry[8] = null;
									}
								} else {
									// "ext:" with nothing after it loads nothing.
									if (StateManager.hasPrefix(url, "ext:") && (url = StateManager.stripPrefix(url)).length() == 0) {
										break;
									}
									(entry = new Object[12])[0] = url;
									entry[3] = extra;
									entry[7] = new int[6];
									entry[10] = params;
								}
								load(entry, target, false, imagesOnly, false);
							}
							break;
						case 4102:
							Registry.openTab(getCurrentUrl(), 4, 2);
							break;
						case 5379:
							exportPage();
							break;
						case 8192:
							// Flipping image display needs a fresh layout, so the page is
							// reloaded.
							StateManager.showImages = !StateManager.showImages;
							needsLayout = true;
							reload(true, false);
							break;
						case 8194:
							openBookmark(tree, func);
							break;
						// After a delete, the layout is marked and the page is reloaded so the
						// list redraws.
						case 8195:
							tree.delete(func, folderId);
							needsLayout = true;
							reload(true, false);
							break;
						case 8196:
							// Bookmarks are sorted in place, while saved pages open screen 13
							// instead.
							if (tree == StateManager.bookmarks) {
								StateManager.sortBookmarks();
								break;
							}
							if (tree == StateManager.savedPages) {
								StateManager.openScreen(13);
							}
							break;
						case 8197:
							// 8197 and 8198 differ only in cutMode (false for 8197, true for
							// 8198). Both clear editing and the clipboard first.
							tree.editing = false;
							tree.clipboard = null;
							tree.cutMode = false;
							if (tree == StateManager.bookmarks) {
								StateManager.reloadBookmarks();
								break;
							}
							if (tree == StateManager.savedPages) {
								StateManager.openScreen(14);
							}
							break;
						case 8198:
							tree.editing = false;
							tree.clipboard = null;
							tree.cutMode = true;
							if (tree == StateManager.bookmarks) {
								StateManager.reloadBookmarks();
								break;
							}
							if (tree == StateManager.savedPages) {
								StateManager.openScreen(14);
							}
							break;
						case 8199:
							pasteBookmark(tree);
							break;
						case 8202:
							Browser.canvas.showBookmarks();
							break;
						case 8203:
							{
								tree.editing = false;
								tree.clipboard = null;
								// Bookmarks go to command 99 and saved pages to 12343. Any other
								// list leaves idx at -1, and nothing is opened.
								int idx = -1;
								if (tree == StateManager.bookmarks) {
									idx = 99;
								} else if (tree == StateManager.savedPages) {
									idx = 12343;
								}
								if (idx != -1) {
									navigate(StateManager.commandUrl(idx), null, tree.titleAt(func));
								}
								break;
							}
						case 12288:
							StateManager.panel(kind2).copySelected();
							break;
						case 12289:
							StateManager.panel(kind2).moveSelected();
							break;
						case 12290:
							StateManager.panel(kind2).deleteSelected();
							break;
						case 12291:
							StateManager.panel(kind2).renameSelected();
							break;
						case 12292:
							// The four sort commands pass column 0 to 3 along with the URL.
							StateManager.panel(kind2).sortBy(0, url);
							break;
						case 12293:
							StateManager.panel(kind2).sortBy(1, url);
							break;
						case 12294:
							StateManager.panel(kind2).sortBy(2, url);
							break;
						case 12295:
							StateManager.panel(kind2).sortBy(3, url);
							break;
						case 12297:
							advanceUrl();
							break;
						case 12298:
							StateManager.panel(kind2).setAttribute(6);
							StateManager.panel(kind2).moveSelected();
							break;
						case 12300:
							StateManager.panel(kind2).selectAll(true);
							break;
						case 12301:
							StateManager.panel(kind2).selectAll(false);
							break;
						case 12302:
							// Without an active window, 12302 uploads and 12305 downloads over
							// FTP; with one, they mark or paste in the panel.
							if (!hasActiveWindow()) {
								StateManager.ftp.upload();
								break;
							}
							StateManager.panel(kind2).mark(true);
							break;
						case 12303:
							StateManager.panel(kind2).mark(false);
							break;
						case 12305:
							if (!hasActiveWindow()) {
								StateManager.ftp.download();
								break;
							}
							FileSession.clearSelection();
							StateManager.panel(kind2).paste();
							break;
						case 12306:
							StateManager.panel(kind2).createFolder();
							break;
						case 12307:
							// With an active list, the current FTP path is remembered before
							// entering the directory.
							if (isListActive()) {
								StateManager.lastFtpPath = StateManager.ftp.currentPath;
								StateManager.ftp.enterDirectory();
								break;
							}
							FileSession.clearSelection();
							labels[kind2] = StateManager.panel(kind2).selectedName;
							StateManager.panel(kind2).enter();
							break;
						case 12308:
							{
								StateManager.panel(kind2).open(null);
								break;
							}
						case 12310:
							handleAction();
							break;
						case 12311:
							StateManager.showHidden = !StateManager.showHidden;
							break;
						case 12312:
							exportBookmarks(tree);
							break;
						case 12313:
							importBookmarks(tree);
							break;
						case 12314:
							switchToMode0();
							break;
						case 12315:
							switchToMode1();
							break;
						case 12316:
							switchToMode2();
							break;
						case 12317:
							switchToMode3();
							break;
						case 12318:
							switchToMode6();
							break;
						case 12319:
							toggleDisplayMode();
							break;
						case 12320:
							// The copied text is the panel path when a window is active, the FTP
							// base plus path when a list is active, and the page address
							// otherwise.
							if (hasActiveWindow()) {
								Clipboard.text = StateManager.concat(StateManager.panel(kind2).getDirectory(), StateManager.panel(kind2).selectedName);
							} else if (isListActive()) {
								Clipboard.text = StateManager.concat(StateManager.ftpBase, StateManager.ftp.currentPath);
							} else {
								Clipboard.text = page.getAddress();
							}
							Clipboard.copy(Clipboard.text, StateManager.clipboardOwner);
							break;
						case 12321:
							// With an active list, back and reload act on the FTP list; otherwise
							// they act on the panel.
							if (isListActive()) {
								StateManager.ftp.goBack();
								break;
							}
							StateManager.panel(kind2).goBack();
							break;
						case 12322:
							if (isListActive()) {
								StateManager.ftp.reloadList();
								break;
							}
							StateManager.panel(kind2).reloadList();
							break;
						case 12325:
							StateManager.panel(kind2).filter(url);
							break;
						case 12327:
							if (anchorX2 == 2) {
								StateManager.panel(kind2).filter(StateManager.compose(StateManager.commandUrl(12325), "\0", ">>"));
								break;
							}
							StateManager.panel(kind2).filter(StateManager.compose(StateManager.commandUrl(12325), "\0", String.valueOf(page.nextIndex)));
							break;
						case 12328:
							if (anchorX2 == 2) {
								StateManager.panel(kind2).filter(StateManager.compose(StateManager.commandUrl(12325), "\0", "<<"));
								break;
							}
							StateManager.panel(kind2).filter(StateManager.compose(StateManager.commandUrl(12325), "\0", String.valueOf(page.prevIndex)));
							break;
						case 12329:
							break;
						case 12330:
							StateManager.panel(kind2).showInfo();
							break;
						case 12331:
							StateManager.openScreen(9);
							StateManager.panel(kind2).owner = this;
							break;
						case 12333:
							showProperties(pageCommand);
							break;
						case 12334:
						case 12335:
							if (textBuffer != null) {
								Browser.canvas.showFullScreen(this, true, true, command == 12334);
							}
							break;
						case 12336:
							{
								StateManager.autoSave = !StateManager.autoSave;
								StateManager.saveSettings((DataOutputStream) null);
								break;
							}
						case 12337:
							if (!Registry.isBusy()) {
								Browser.canvas.paste((Clipboard) null, true);
							}
							break;
						case 12345:
							submitForm("a=");
							break;
						case 12346:
							showPageInfo(pageCommand);
							break;
						case 12347:
							Browser.canvas.open("server:setup");
							break;
						case 12348:
							{
								String value;
								if (StateManager.isNotEmpty(value = tree.selectedUrl())) {
									Registry.showMessage(-1, value, null);
								}
								break;
							}
						case 12352:
							StateManager.bookmarkPage(this);
							break;
						case 12353:
							{
								Browser.canvas.closeView(this);
								StateManager.openScreen(11);
								break;
							}
						case 12354:
							{
								Browser.canvas.closeView(this);
								StateManager.openScreen(10);
								break;
							}
						case 12355:
							StateManager.sharePage(this, false);
							break;
						case 12356:
							StateManager.panel(kind2).pack();
							break;
						case 12357:
							StateManager.panel(kind2).unpack();
							break;
						case 12362:
							// Each of these commands sets a sort order from 0 to 3 and applies the
							// settings.
							StateManager.sortPending = true;
							StateManager.sortOrder = 0;
							StateManager.applySettings();
							break;
						case 12363:
							StateManager.sortPending = true;
							StateManager.sortOrder = 1;
							StateManager.applySettings();
							break;
						case 12364:
							StateManager.sortPending = true;
							StateManager.sortOrder = 2;
							StateManager.applySettings();
							break;
						case 12365:
							StateManager.sortPending = true;
							StateManager.sortOrder = 3;
							StateManager.applySettings();
							break;
						case 12366:
							// Each of these commands sets a view mode from 0 to 3, marks it
							// changed and launches command 12358.
							StateManager.viewMode = 0;
							StateManager.viewChanged = true;
							StateManager.launchCommand(12358);
							break;
						case 12367:
							StateManager.viewMode = 1;
							StateManager.viewChanged = true;
							StateManager.launchCommand(12358);
							break;
						case 12368:
							StateManager.viewMode = 2;
							StateManager.viewChanged = true;
							StateManager.launchCommand(12358);
							break;
						case 12369:
							StateManager.viewMode = 3;
							StateManager.viewChanged = true;
							StateManager.launchCommand(12358);
							break;
						case 12371:
							if (page != null) {
								DownloadManager.fileName = "";
								DownloadManager.folder = "";
								openCommand(17457);
							}
							break;
						case 12372:
							StateManager.openScreen(21);
							break;
						case 12373:
							StateManager.openScreen(22);
							break;
						case 12374:
							StateManager.showDialog(2, StateManager.aboutText);
							break;
						case 17457:
							StateManager.clearDownloads();
							openCommand(17458);
							break;
						case 17459:
							// The download dialog opens on view 0, 1 or 2. 17467 and 53304 first
							// set their overwrite and resume flags, so view 1 opens with them set.
							page.downloadDialog.show(0);
							break;
						case 17464:
							page.downloadDialog.show(1);
							break;
						case 17465:
							page.downloadDialog.show(2);
							break;
						case 17467:
							DownloadManager.overwrite = true;
							DownloadManager.resumeFlag = true;
							page.downloadDialog.show(1);
							break;
						case 17468:
							// For an FTP listing the target comes from form value "U"; otherwise
							// it is built from the active FTP connection, which also updates the
							// FTP current path.
							if (page.ftpListing) {
								StateManager.launch(StringEncoder.decode(StringEncoder.encode((String) page.formValues.get("U"), false)));
								break;
							}
							if (isListActive()) {
								StateManager.launch(StringEncoder.decode(StateManager.compose(StateManager.hostPart(StateManager.ftp.getHost()),
										StateManager.portPart(StateManager.portString(StateManager.ftp.getPort())), StateManager.ftp.currentPath = currentUrl)));
							}
							break;
						case 17469:
							if (page.ftpListing) {
								navigate(StateManager.concat("0/", StringEncoder.decode(StringEncoder.encode((String) page.formValues.get("U"), false))), null,
										null);
								break;
							}
							if (isListActive()) {
								navigate(StringEncoder.decode(StateManager.compose(StateManager.hostPart(StateManager.ftp.getHost()),
										StateManager.portPart(StateManager.portString(StateManager.ftp.getPort())), StateManager.ftp.currentPath = currentUrl)), null,
										null);
							}
							break;
						case 53280:
							StateManager.show((Displayable) new PlayerScreen((byte) 0));
							break;
						case 53281:
						case 53333:
							page.downloadDialog.hide();
							// The player is closed with true only for 53281.
							PlayerScreen.close(command == 53281);
							break;
						case 53291:
							{
								Download download;
								if ((download = DownloadManager.selected()) != null) {
									download.open();
								}
								break;
							}
						case 53298:
							StateManager.openScreen(23);
							break;
						case 53299:
							StateManager.openScreen(24);
							break;
						case 53300:
							{
								Download download;
								if ((download = DownloadManager.selected()) != null) {
									download.pause();
								}
								break;
							}
						case 53301:
							DownloadManager.cancelAll(false);
							break;
						case 53303:
							{
								Download download;
								if ((download = DownloadManager.selected()) != null) {
									DownloadManager.applyPreset(DownloadManager.toPreset(download));
									openCommand(17458);
								}
								break;
							}
						case 53304:
							DownloadManager.retryFlag = true;
							DownloadManager.overwrite = true;
							DownloadManager.resumeFlag = true;
							page.downloadDialog.show(1);
							break;
						case 53317:
							StateManager.showDialog(27, DownloadManager.selected() != null ? DownloadManager.selected().info : StateManager.defaultInfo);
							break;
						case 53324:
							showDetails();
							break;
						case 53325:
							StateManager.panel(kind2).cut();
							break;
						case 53326:
							StateManager.panel(kind2).sendFile();
							break;
						case 53327:
							FileSession.refresh(true);
							break;
						case 53334:
							// Cancels the running download task and clears the reference so it is
							// not cancelled twice.
							if (DownloadManager.task != null) {
								DownloadManager.task.cancel();
								DownloadManager.task = null;
							}
							break;
						case 53338:
							DownloadManager.fileName = "";
							DownloadManager.folder = "";
							currentUrl = page.getSelectedUrl();
							openCommand(17457);
							break;
						case 53339:
							page.uploading = true;
							new Action(page, page.getSelectedUrl()).start();
							break;
						case 53340:
							StateManager.launch(page.getSelectedUrl());
							break;
						case 53341:
							Registry.closeTab(tabId);
							break;
						case 53342:
							{
								Browser.canvas.showTabs(true, true, true);
								break;
							}
						case 53345:
							{
								StateManager.execute((Runnable) new BrowserView(this, 13));
								break;
							}
						case 53346:
							StateManager.showDialog(2, StateManager.portPart(StateManager.serverPort));
							break;
						case 53347:
							Browser.canvas.savePage(page, true, true);
							break;
						case 53348:
							Browser.canvas.savePage(page, false, true);
							break;
						case 53349:
							{
								BrowserView view;
								if ((view = Registry.findView(16)) != null) {
									view.restore();
								}
								break;
							}
						case 53352:
							StateManager.ftp.connect(true, false);
							break;
						case 53353:
							{
								String value;
								if (page != null && StateManager.isLink(value = page.getLinkUrl())) {
									navigate(value, null, null);
								}
								break;
							}
						case 53354:
							StateManager.ftp.disconnect();
							break;
						case 53358:
							{
								StateManager.closeFtp();
								StateManager.ftp.abort();
								break;
							}
						case 53359:
							StateManager.ftp.retry();
							break;
						case 53363:
							Registry.showMessage(-1, StateManager.text(792), StateManager.ftp.connection.getInfo());
							break;
						case 53364:
							StateManager.openScreen(29);
							break;
						case 53365:
							StateManager.openScreen(30);
							break;
						case 53366:
							StateManager.openScreen(31);
							break;
						case 53367:
							saveState(true);
							break;
					}
					// Records the command again after the switch returns.
					attempt = command;
					return;
				}
				StateManager.launch(external);
				return;
			}
			// Both keyboard flags take the negated visible value, so they always agree. The layout
			// is marked as changed.
			Registry.keyboardShown = Registry.keyboardVisible = !Registry.keyboardVisible;
			StateManager.layoutChanged = true;
			if (hasFlag(2)) {
				// In a flag-2 view, 53350 on page 272 reloads the page, and any other case
				// repaints everything. The size change is signalled in every case.
				if (command == 53350 && pageCommand == 272) {
					reload(true, false);
				} else {
					Browser.canvas.repaintAll();
				}
			}
			Browser.canvas.sizeChanged(-1, -1);
			return;
		}
		// Only file URLs, as selected by the check at the top of the method, reach here.
		openLocal(url);
	}
}
