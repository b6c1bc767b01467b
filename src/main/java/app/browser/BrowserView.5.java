/*
 * Holds the state of one browser view (its page, parent view, stack index, flags and edit state)
 * alongside static state shared by all views, and turns numeric commands into actions on pages,
 * saved lists, sync and downloads. Most handlers follow one order: close this view through
 * Browser.instance.close(this), fall back to close(-1, next) when that returns false, then reload,
 * update or close the parent so it reflects the change. Long jobs such as syncing block the
 * calling thread, polling Worker.isIdle in 50 ms waits between showWait and hideWait. Work that
 * must run later is handed to Config.runLater as a new BrowserView, which is a Runnable.
 */
package app.browser;

import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.io.ContentConnection;
import javax.microedition.lcdui.Displayable;

public final class BrowserView implements Runnable {
    public static BrowserView current;
    public static Vector queue;
    public static String[] labels;
    private static Object[] cache;
    protected static byte[] buffer;
    private static int[] markers;
    public static BrowserView pending;
    public static BrowserView previous;
    public static Display2 screen;
    public static int[] offsets;
    public static int[] lengths;
    public static boolean started;
    public static String baseUrl;
    public static String lastUrl;
    /**
     * Index into Downloads.finished used by command 53294; handleCommand checks it against the
     * list size before removing anything.
     */
    public static int selectedIndex;
    public static byte[] payload;
    public static int phase;
    public static int counter;
    public boolean active;
    public byte slot;
    public String[] fields;
    public int key = -1;
    public boolean visible;
    public int position;
    public String[] values;
    public int type;
    public boolean secure;
    /**
     * View this one was opened from; handlers close this view first and then reload, update or
     * close the parent.
     */
    public BrowserView parent;
    public Page originalPage;
    public int flags;
    public Page page;
    public int status;
    public int offset;
    public String title;
    public long startTime;
    public int retries;
    private byte[] data;
    public int size;
    public boolean busy;
    public int mode;
    public boolean dirty;
    public boolean closed;
    public boolean visited;
    public int anchor;
    public Object[] arguments;
    public int count;
    public boolean focused;
    public int cursor;
    public char[] chars;
    public String text;
    public int length;
    public int selection;
    public boolean editing;
    /**
     * Cleared when loading is cancelled by command 8200, then put back for type 9 views that were
     * reloading so their session can switch to mode 2.
     */
    public boolean reloading;
    public boolean backward;
    /**
     * Set on the parent after a positive count in handleFind; while set, the back path loads page
     * 521 instead of closing, and command 521 clears it.
     */
    public boolean unsaved;
    public String input;
    /**
     * Index into ViewManager.stacks and the argument to ViewManager.viewAt; it starts at -1.
     */
    public int stackIndex = -1;
    /**
     * Destination row for the bookmark and saved-page moves in handleCommand; the source row comes
     * from the parent's selected row.
     */
    public int targetIndex = -1;
    private ContentConnection connection;
    private Object lock;
    public boolean restoring;
    public boolean reusable;
    public int level;
    public int[] positions;

    /**
     * Stops playback, then marks any active transfer both cancelled and done and asks the browser
     * to refresh; an exception in that step is ignored, and playback stays stopped.
     */
    private static void stopPlayback() {
        MediaPlayerCanvas.playing = false;
        if (FileUtil.activeTransfer != null) {
            try {
                // The flags and the refresh request change under the transfer's own monitor, so
                // code synchronized on the same transfer sees them together.
                synchronized (FileUtil.activeTransfer) {
                    FileUtil.activeTransfer.cancelled = true;
                    FileUtil.activeTransfer.done = true;
                    Browser.instance.refreshPending = true;
                    ViewManager.refresh();
                }
                return;
            } catch (Exception ignored) {}
        }
    }

    /**
     * Builds a playlist for the session URL only when it is neither local nor internal and local
     * access is allowed or it is not cached; other URLs just end the loading state.
     */
    private void selectPage() {
        MediaPlayerCanvas.playlist = null;
        // The assignment inside the condition records the session URL as the current file before
        // the checks run.
        if (!FileUtil.isLocal(MediaPlayerCanvas.currentFile = Config.session(slot).url) && !FileUtil.isInternal(MediaPlayerCanvas.currentFile)
                && (Config.allowLocal || !FileUtil.isCached(MediaPlayerCanvas.currentFile))) {
            boolean isSecure = FileUtil.isSecure(Config.session(slot).url);
            // collect gets the parsed session location and a flag that is true for secure or
            // cached URLs; a non-empty result makes its first entry the current file at position
            // 0.
            if ((MediaPlayerCanvas.playlist = MediaPlayerCanvas
                    .collect(FileUtil.parse(Config.session(slot).location()), isSecure || FileUtil.isCached(MediaPlayerCanvas.currentFile = Config.session(slot).url))).length
                    > 0) {
                MediaPlayerCanvas.currentFile = MediaPlayerCanvas.playlist[0];
                MediaPlayerCanvas.position = 0;
                Config.session(slot).setLoading(false);
            }
            return;
        }
        // Local, internal or disallowed cached URLs skip the playlist entirely.
        Config.session(slot).setLoading(false);
    }

    /**
     * Loads page 135 with the query when FileUtil reports it available; otherwise schedules a new
     * view built from this one with arguments 2 and 3.
     */
    private void openSearch(String query) {
        if (FileUtil.isAvailable(false)) {
            // The query is the third load argument; in server mode while online, URL 116 is opened
            // as well.
            load(Config.pageUrl(135), null, query);
            if (Config.serverMode && !Config.offlineMode) {
                Browser.instance.open(Config.urlFor(116));
                return;
            }
        } else {
            Config.runLater((Runnable) new BrowserView(this, 2, 3));
        }
    }

    /**
     * Works on the list's entry, or the shared Page.defaultEntry when list is null; a "b" value in
     * params overwrites entry[0] in place, so the list entry itself changes.
     */
    private void fetchTitle(String params, EntryList list) {
        Object[] entry = list != null ? list.entry : Page.defaultEntry;
        String url;
        if ((url = Config.param(params, "b")) != null) {
            entry[0] = url;
        }
        if (!((String) entry[0]).equals("www.") && ((String) entry[0]).length() != 0) {
            if (((String) entry[0]).startsWith("file:///")) {
                if (Page.defaultEntry == null) {
                    Page.defaultEntry = Config.newEntry(true);
                }
                Page.defaultEntry[0] = entry[0];
                Page.defaultEntry[1] = entry[1];
                Page.defaultEntry[2] = Config.titleFor((String) entry[0]);
                page.cacheMode = "keep";
                reload(false, false);
                return;
            }
            // Any other URL goes to the server title lookup, URL-encoded as the u parameter.
            load(Config.compose("server:gettitle?u=", Config.encode((String) entry[0])), null, null);
            return;
        }
    }

    /**
     * Only command 12332 is handled; actions.applyTo(parent) returns a count, and this view closes
     * before the parent is touched.
     */
    private void handleFind(int command) {
        if (command == 12332) {
            int found = page.actions.applyTo(parent);
            // When the browser does not close the view, close(-1, 0) closes it directly; the same
            // fallback recurs across the handlers.
            if (!Browser.instance.close(this)) {
                close(-1, 0);
            }
            // A positive count reloads the parent, marks it unsaved and shows text 606 composed
            // with the count.
            if (found > 0) {
                parent.reload(false, false);
                parent.unsaved = true;
                ViewManager.showMessage(Config.compose(Config.text(606), String.valueOf(found)), null);
                return;
            }
            // -1 runs a find on the parent's page instead, starting at -1 when searching backward
            // and at queryStart otherwise; a result of 0 shows text 144 and leaves the layout
            // unchanged.
            if (found == -1) {
                if (parent.page.find(parent.query, parent.backward ? -1 : parent.queryStart, parent.queryFlags) == 0) {
                    ViewManager.showMessage(Config.text(144), null);
                    return;
                }
                parent.searching = true;
                // remember the current layout before switching to the search layout
                parent.page.savedLayout = parent.page.layout;
                parent.page.savedZoom = parent.page.zoom;
                parent.page.savedColumns = parent.page.columns;
                parent.page.layout = 24;
                parent.page.columns = 3;
                parent.page.relayout();
            }
            // Any other count leaves nothing to do beyond the close above.
            return;
        }
    }

    /**
     * Commands 12323 and 12324 take the last path, which leaves the view unless changes are
     * unsaved; every other command is a cancel or back step that depends on the view type and any
     * overlay.
     */
    private void handleBack(int command) {
        if (command != 12323 && command != 12324) {
            if (command == 8200) {
                // 8200 stops the fetch and clears the session's pending request; reloading is read
                // before being cleared because type 9 views need the old value.
                FileUtil.cancel();
                Config.session(slot).pending = null;
                boolean wasReloading = this.reloading;
                this.reloading = false;
                page.loading = false;
                int viewType;
                // Types 13 and 14 close and queue command 12338, which this method also handles
                // further down.
                if ((viewType = type) == 13 || viewType == 14) {
                    close(-1, 0);
                    queueCommand(12338);
                    return;
                }
                if (viewType == 9) {
                    // A reloading type 9 view keeps that flag, switches its session to mode 2 and
                    // closes; otherwise the saved screen is shown again and the popup dropped.
                    if (wasReloading) {
                        this.reloading = true;
                        Config.session(slot).setMode(2);
                        close(-1, -1);
                        return;
                    }
                    if (ViewManager.savedScreen != null) {
                        Config.setCurrent((Displayable) ViewManager.savedScreen);
                    }
                    Browser.instance.popup = null;
                    close(-1, -1);
                    return;
                }
                // Types 11 and 10 close and then open page 535.
                if (viewType == 11 || viewType == 10) {
                    if (!Browser.instance.close(this)) {
                        close(-1, -1);
                    }
                    Browser.instance.open(Config.pageUrl(535));
                    return;
                }
            }
            // When the overlay is the top view it is popped by hand: top moves to the overlay's
            // parent, the saved editor screen is shown and its reference dropped, and the last
            // entry of the new top's stack is removed.
            if (Browser.instance.overlay != null && Browser.instance.overlay == Browser.instance.top) {
                Browser.instance.top = Browser.instance.overlay.parent;
                Config.setCurrent((Displayable) Config.savedPages.editor);
                Config.savedPages.editor = null;
                ViewManager.stacks[Browser.instance.top.stackIndex].removeElementAt(ViewManager.stacks[Browser.instance.top.stackIndex].size() - 1);
                Browser.instance.overlay = null;
                Config.savedPages.editing = false;
                return;
            }
            // 12338 ends saved-page editing, closes and queues 4096; anything else closes with
            // 45056.
            if (command == 12338) {
                Config.savedPages.editing = false;
                close(-1, 0);
                queueCommand(4096);
                return;
            }
            close(-1, 45056);
            return;
        }
        // With unsaved changes, page 521 loads instead of closing; command 521 in handleCommand
        // then clears the flag and closes the parent.
        if (unsaved) {
            loadWith(Config.pageUrl(521), null, null, null);
            return;
        }
        // Otherwise the edit state is reset (empty input, no chars, positions or selection) before
        // close(-2, 0).
        ViewManager.savedScreen = null;
        this.reloading = false;
        input = "";
        editing = false;
        chars = null;
        positions = null;
        selection = -1;
        close(-2, 0);
    }

    /**
     * With flag 8 and page metadata, sends text built from "a" and "b" joined by a newline, or
     * just "b" when "a" is empty; otherwise loads the base URL with "/c/" appended, using the
     * page's title and charset.
     */
    private void shareLink() {
        if (hasFlag(8) && page != null && Config.hasText(page.metadata)) {
            String heading;
            String message;
            if (Config.hasText(heading = Config.param(page.metadata, "a"))) {
                message = Config.join(heading, "\n", Config.param(page.metadata, "b"));
            } else {
                message = Config.param(page.metadata, "b");
            }
            TextSender.text = message;
            TextSender.send(message, Config.sendTarget);
            return;
        }
        String url;
        // Skipped when the base URL is null, empty or starts with the reserved prefix tested here.
        if ((url = page.baseUrl()) != null && url.length() > 0 && !url.startsWith("myopera:///b/f/")) {
            load(Config.compose(url, "/c/"), page.title, page.charset());
        }
    }

    private void handleSync() {
        // The page whose address id is 17462 is handled first: the active transfer is reset to
        // state 0 with timestamp -1 and all downloads are cancelled.
        if (page != null && Config.idOf(page.address()) == 17462) {
            Browser.instance.hideWait(true, this);
            if (Transfer.active != null) {
                Transfer transfer = Transfer.active;
                transfer.state = 0;
                Transfer.active.timestamp = -1L;
            }
            Downloads.cancelAll();
            return;
        }
        // When checked, sync is toggled: with syncEnabled a running sync stops and an idle one
        // starts; without it an active sync resumes and an inactive one starts.
        if (isChecked()) {
            Browser.instance.hideWait(true, this);
            if (Features.syncEnabled) {
                if (Config.sync.isRunning()) {
                    Config.sync.stop();
                    return;
                }
                Config.sync.start(true);
                return;
            }
            if (Config.sync.active) {
                Config.sync.resume();
                return;
            }
            Config.sync.start(true);
            return;
        }
        BrowserView view;
        // Otherwise a reusable view at this stack index is restored first, and refresh(true) runs
        // in either case.
        if ((view = ViewManager.viewAt(stackIndex)) != null && view.reusable) {
            restore(null, false, true);
        }
        refresh(true);
    }

    /**
     * Flag 16 views turn the exit into command(-5, 0); command 60 with a page defers a new view
     * built with argument 11; 53344 exits the browser; anything else just closes this view.
     */
    private void handleExit(int command) {
        if (hasFlag(16)) {
            command(-5, 0);
            return;
        }
        if (command == 60 && page != null) {
            Config.runLater((Runnable) new BrowserView(this, 11));
            return;
        }
        if (command == 53344) {
            Browser.exit();
            return;
        }
        Browser.instance.close(this);
    }

    /**
     * Checks run in order and the first match returns, except the local-page and download resets,
     * which fall through to the closing steps.
     */
    private void handleCancel(int command) {
        if (hasFlag(8) && getList() != null) {
            Browser.instance.close(this);
            setList(null);
            setEntry(null);
            return;
        }
        // While browser input mode and InputState are both active, cancel only dismisses the input
        // handler and leaves the view open.
        if (Browser.instance.inputMode && InputState.isActive()) {
            Config.inputHandler.dismiss();
            return;
        }
        if (page != null && page.local) {
            ViewManager.dirty = false;
            Config.editMode = false;
        }
        // 17458 and 17457 rewind downloads to the initial item and position 0; when ViewManager
        // reports offline, the download queue is dropped too.
        if (command == 17458 || command == 17457) {
            Downloads.current = Downloads.initial;
            position = 0;
            if (!ViewManager.isOnline()) {
                Downloads.queue = null;
            }
        }
        // Views without flag 1 save first when autoSave is on and close through the browser; flag
        // 1 views clear the global selection and close with 45056.
        if (!hasFlag(1)) {
            if (Config.autoSave) {
                FileUtil.save(this);
            }
            Browser.instance.close(this);
            return;
        }
        Config.selection = null;
        Config.selectionIndex = -1;
        close(-1, 45056);
    }

    /**
     * 531 shows the shared prompt with confirm set and this view as owner; case 531 in
     * handleCommand shows it with confirm cleared.
     */
    private void handleDownloads(int command) {
        if (command == 531) {
            Config.dialogState = 0;
            Dialogs.prompt.confirm = true;
            Dialogs.prompt.owner = this;
            Config.show((Object) Dialogs.prompt);
            return;
        }
        // Commands other than 53292 and 53293 clear the view dirty flag and close, with 126 also
        // clearing the pending notice; those two close and reload the downloads page.
        if (command != 53292 && command != 53293) {
            ViewManager.dirty = false;
            if (!Browser.instance.close(this)) {
                close(-1, 45056);
            }
            if (command == 126) {
                Config.pendingNotice = false;
            }
            return;
        }
        Browser.instance.close(this);
        load(Config.urlFor(45068), null, null);
    }

    /**
     * With flag 8 and a list, stores the entry built from this view: both this view and its parent
     * close, the entry is written at its index or appended, and the list is saved and announced.
     * Without them, the command picks an action on page.actions.
     */
    private void handleEdit(int command) {
        EntryList list;
        if (hasFlag(8) && (list = getList()) != null) {
            Browser.instance.close(this);
            Browser.instance.close(parent);
            if (entryIndex() != -1) {
                // replace the entry at its index, growing the list when needed
                Vector items = list.items;
                Object[] entry = buildEntry();
                int index = entryIndex();
                if (items != null && index != -1) {
                    // setSize pads with nulls so setElementAt stays in range: index 5 in a 3-item
                    // vector grows it to 6, leaving slots 3 and 4 null.
                    if (index + 1 > items.size()) {
                        items.setSize(index + 1);
                    }
                    items.setElementAt(entry, index);
                    list.setChanged(true);
                }
            } else {
                list.add(buildEntry());
            }
            // Bookmarks are saved on their own with saveList; other lists go through saveAll.
            if (list == Config.bookmarks) {
                Config.saveList(Config.bookmarks.items, true);
            } else {
                Config.saveAll();
            }
            Config.notifyChange(Config.listId(list.items));
            setList(null);
            setEntry(null);
            return;
        }
        if (command == 53262) {
            page.actions.toggle(isChecked());
            close(-1, 0);
            return;
        }
        if (command == 4099) {
            page.actions.copy();
            close(-1, 0);
            return;
        }
        if (command == 4097) {
            // The command to close with comes from actions.nextCommand().
            close(-1, page.actions.nextCommand());
            return;
        }
        if (command == 4098) {
            page.actions.paste();
            // Paste forces a full repaint before the view closes.
            Browser.instance.repaint(0, 0, true);
            close(-1, 0);
            return;
        }
        if (command == 4096) {
            page.actions.clear();
            close(-1, 0);
            return;
        }
        // 45113, 5377 and 5378 skip to the end and send the link; 53355 and 53356 close only when
        // remove() succeeds.
        if (command != 45113 && command != 5377 && command != 5378) {
            if (command == 53313) {
                page.actions.cut();
                close(-1, 0);
                return;
            }
            if (command == 4100) {
                page.actions.undo();
                close(-1, 0);
                return;
            }
            if (command != 53355 && command != 53356) {
                if (command == 53368) {
                    page.actions.attach(parent);
                    if (!Browser.instance.close(this)) {
                        close(-1, 0);
                    }
                    // After attaching, the view at the parent's stack index restores the parent's
                    // page, keeping that view's own restoring flag.
                    ViewManager.viewAt(parent.stackIndex).restore(parent.page, ViewManager.viewAt(parent.stackIndex).restoring, false);
                    return;
                }
                boolean added = true;
                // The commands listed here add the page to a list; the rest are 47, 135 or
                // unhandled.
                if (command != 101 && command != 100 && command != 45 && command != 44 && command != 52 && command != 89 && command != 141 && command != 8193
                        && command != 12340 && command != 12339 && command != 12341) {
                    if (command == 47) {
                        page.actions.addTo(Config.history);
                        // historyIndex points at the newly added last item before page 109 opens.
                        Config.historyIndex = Config.history.size() - 1;
                        Browser.instance.open(Config.urlFor(109));
                        return;
                    }
                    if (command == 135) {
                        Browser.instance.close(this);
                        Config.runLater((Runnable) new BrowserView(this));
                        return;
                    }
                    unhandled();
                    return;
                }
                PageActions actions;
                Vector vector;
                // 100, 89 and 8193 go to speed dial when a page item is selected, else to
                // bookmarks; the speed-dial branch keeps added true whatever addTo returns.
                if (command != 100 && command != 89 && command != 8193) {
                    actions = page.actions;
                    // List choice: 12339 to 12341 go to saved pages, 52 to speed dial, 141 to
                    // feeds, other commands up to 47 to history and the rest to bookmarks; e.g. 45
                    // goes to history and 101 to bookmarks.
                    vector = command != 12341 && command != 12340 && command != 12339
                            ? command != 52 ? command != 141 ? command <= 47 ? Config.history : Config.bookmarks.items : Config.feeds
                            : Config.speedDial : Config.savedPages.items;
                    added = actions.addTo(vector);
                } else if (Page.selectedIndex >= 0) {
                    page.actions.addTo(Config.speedDial);
                } else {
                    actions = page.actions;
                    vector = Config.bookmarks.items;
                    added = actions.addTo(vector);
                }
                if (added) {
                    Browser.instance.close(this);
                    // A parent showing a special title reloads to pick up the addition unless edit
                    // mode is on; in edit mode, edit mode ends and page 45073 loads instead.
                    if (!Config.editMode && parent != null && parent.page != null && Config.isSpecial(parent.page.title)) {
                        parent.dirty = true;
                        parent.reload(true, false);
                    }
                    if (Config.editMode) {
                        Config.editMode = false;
                        load(Config.urlFor(45073), null, null);
                    }
                    // History additions (commands up to 47) stop here; others clear the dirty flag
                    // and load page 49 when ViewManager's version differs from the saved one.
                    if (command <= 47) {
                        return;
                    }
                    ViewManager.dirty = false;
                    if (ViewManager.version != ViewManager.savedVersion) {
                        load(Config.urlFor(49), null, null);
                    }
                    return;
                }
                return;
            }
            if (page.actions.remove()) {
                close(-1, 0);
            }
            return;
        }
        page.actions.sendLink();
        close(-1, 0);
    }

    /**
     * Dispatches the remaining commands; most close this view and then reload, update or replace
     * what the parent shows.
     */
    private void handleCommand(int command) {
        switch (command) {
            case 32:
                {
                    // With option "r" and a syncer, a sync runs to completion first: fresh queue,
                    // prepare, start, then 50 ms waits until the worker is idle; hasPending
                    // records whether items remain queued.
                    if (page.options.containsKey("r") && Browser.instance.syncer != null) {
                        Browser.instance.showWait(true, this);
                        Browser.instance.syncer.queue = new Vector(0);
                        Browser.instance.syncer.prepare();
                        Browser.instance.syncer.start();
                        while (!Worker.isIdle()) {
                            Config.waitOn((Object) this, 50);
                        }
                        Browser.instance.syncer.hasPending = !Browser.instance.syncer.queue.isEmpty();
                        Config.notifyChange(12358);
                        Browser.instance.hideWait(false, this);
                    }
                    // Then everything is reset: settings saved, views and the recent and saved
                    // lists cleared, a stored record deleted, the root view's arguments dropped,
                    // and the browser reset and restarted before page 45056 opens.
                    Config.saveSettings();
                    ViewManager.clearAll();
                    Config.recent.removeAllElements();
                    Config.saved.removeAllElements();
                    Config.deleteRecord("h42");
                    ViewManager.rootOf(this, null).arguments = null;
                    Config.reset(false);
                    Config.restart();
                    Browser.instance.close(this);
                    Browser.instance.open(Config.urlFor(45056));
                    Config.notifyChange(45057);
                    return;
                }
            case 33:
                {
                    Browser.instance.close(this);
                    Browser.instance.open("server:reset");
                    return;
                }
            case 43:
            case 50:
            case 99:
            case 139:
            case 8204:
            case 12343:
                {
                    // The row comes from the parent's selection; for 139 the feed URL is read and
                    // deferred before that row is changed below.
                    int row = parent.selectedRow();
                    if (command == 139) {
                        String url = (String) Config.entryAt(Config.feeds, row)[0];
                        Config.runLater((Runnable) new BrowserView(url));
                    }
                    Vector vector;
                    // List per command: 8204 uses Config.saved, 12343 saved pages, 99 bookmarks,
                    // 50 speed dial, 139 feeds and 43 history.
                    if ((vector = command != 8204
                            ? command != 12343
                            ? command != 99 ? command != 50 ? command != 139 ? Config.history : Config.feeds : Config.speedDial
                            : Config.bookmarks.items : Config.savedPages.items : Config.saved) != null) {
                        // 65535 means no change notice is sent.
                        int notice = 65535;
                        if (command == 99) {
                            boolean containsKey = page.options.containsKey("r");
                            Config.bookmarks.move(row, targetIndex, containsKey);
                            notice = 45073;
                        } else if (command == 12343) {
                            Config.savedPages.move(row, targetIndex, false);
                        } else if (command == 8204) {
                            boolean syncing = page.options.containsKey("r") && Browser.instance.syncer != null;
                            if (syncing) {
                                Browser.instance.showWait(true, this);
                            }
                            if (Config.selected.isEmpty()) {
                                Config.select(row);
                            }
                            // Selected slots are nulled first and compacted afterwards so the
                            // stored indices stay valid: with {1, 3} selected, removing index 1
                            // directly would shift the item at 3 down to 2.
                            for (int k = 0; k < Config.selected.size(); k++) {
                                int index = ((Integer) Config.selected.elementAt(k)).intValue();
                                Object[] entry = (Object[]) vector.elementAt(index);
                                // Each removal waits for the syncer's worker to go idle before the
                                // next entry.
                                if (syncing) {
                                    Browser.instance.syncer.remove(entry);
                                    while (!Worker.isIdle()) {
                                        Config.waitOn((Object) this, 50);
                                    }
                                }
                                entry[8] = null;
                                vector.setElementAt(null, index);
                            }
                            Config.compactList(vector);
                            Config.saveSettings();
                            if (syncing) {
                                Config.notifyChange(12358);
                                Browser.instance.hideWait(false, this);
                            }
                            notice = 45057;
                        } else {
                            Object[] entry;
                            (entry = Config.entryAt(vector, row))[1] = "";
                            entry[0] = vector == Config.speedDial && Config.prefixWww ? "www." : "";
                            entry[2] = null;
                            // Type 97 entries are removed, except in speed dial where the type
                            // becomes 83 with notice 91; feed entries are removed with notice 136;
                            // others keep their slot with type 82.
                            if (Config.typeOf(entry, 5) == 97) {
                                if (vector == Config.speedDial) {
                                    entry[5] = new Integer(83);
                                    notice = 91;
                                } else {
                                    vector.removeElementAt(row);
                                }
                            } else if (vector == Config.feeds) {
                                vector.removeElementAt(row);
                                notice = 136;
                            } else {
                                entry[5] = new Integer(82);
                            }
                        }
                        if (vector != null) {
                            Config.saveList(vector, true);
                        }
                        if (notice != 65535) {
                            Config.notifyChange(notice);
                        }
                    }
                    Browser.instance.close(this);
                    parent.dirty = true;
                    parent.reload(true, false);
                    // Only 12343, 99 and 50 go on to the version check that may load page 49.
                    if (command != 12343 && command != 99 && command != 50) {
                        break;
                    }
                    ViewManager.dirty = false;
                    if (ViewManager.version != ViewManager.savedVersion) {
                        load(Config.urlFor(49), null, null);
                        return;
                    }
                    break;
                }
            case 46:
                {
                    Browser.instance.close(this);
                    Browser.instance.open(Config.urlFor(45062));
                    return;
                }
            case 126:
                {
                    Browser.instance.close(this);
                    parent.update();
                    return;
                }
            case 144:
                {
                    Browser.instance.close(this);
                    ViewManager.showSettings(false);
                    return;
                }
            case 513:
                {
                    // Option "a" is passed to clearCache, and all loads are stopped before the
                    // cache is cleared.
                    boolean containsKey = page.options.containsKey("a");
                    Browser.instance.showWait(true, this);
                    Browser.instance.stopAll();
                    Browser.instance.clearCache(containsKey);
                    Browser.instance.hideWait(true, this);
                    afterSync();
                    return;
                }
            case 521:
                // The parent's unsaved flag is cleared before it closes with close(-2, -1).
                if (!Browser.instance.close(this)) {
                    close(-1, -1);
                }
                parent.unsaved = false;
                parent.close(-2, -1);
                return;
            case 522:
                Browser.attach(this);
                return;
            case 530:
                Browser.instance.showWait(true, this);
                if (!Browser.instance.close(this)) {
                    close(-1, 8200);
                }
                Config.updater().start();
                return;
            case 531:
                Config.dialogState = 0;
                Dialogs.prompt.confirm = false;
                Dialogs.prompt.owner = this;
                Config.show((Object) Dialogs.prompt);
                return;
            case 532:
                {
                    Config.bookmarks.clearAll();
                    Config.saveList(Config.bookmarks.items, true);
                    Browser.instance.close(this);
                    load(Config.urlFor(49), null, null);
                    return;
                }
            case 533:
                {
                    Browser.instance.close(this);
                    // The stored token becomes "0" and the version 1 before page 49 reloads.
                    ViewManager.token = "0";
                    ViewManager.version = 1;
                    load(Config.urlFor(49), null, null);
                    return;
                }
            case 536:
                {
                    Config.bookmarks.compact();
                    Browser.instance.close(this);
                    Config.saveList(Config.bookmarks.items, true);
                    Config.notifyChange(Config.listId(Config.bookmarks.items));
                    return;
                }
            case 537:
                {
                    if (!Browser.instance.close(this)) {
                        close(-1, 53362);
                    }
                    // walk up past dialog views to the owning view
                    BrowserView owner;
                    // The loop stops at the first ancestor without flag 2 or 4 and relies on every
                    // flagged view having a parent.
                    for (owner = this; owner.hasFlag(2) || owner.hasFlag(4); owner = owner.parent) {}
                    int engine;
                    // The engine index must fall within the engine list; out of range, nothing is
                    // removed and the switch breaks.
                    if ((engine = owner.engineIndex()) != -1 && engine < Config.searchEngines.size()) {
                        Config.searchEngines.removeElementAt(engine);
                        Config.searchEnginesChanged = true;
                        Config.writeSettings((DataOutputStream) null);
                        owner.update();
                        return;
                    }
                    break;
                }
            case 538:
                if (!Browser.instance.close(this)) {
                    close(-1, 53362);
                }
                Config.sync.reset();
                return;
            case 8206:
                if (Browser.instance.syncer != null) {
                    int row = parent.selectedRow();
                    // The selected row is marked only when nothing is pending already and a row is
                    // selected.
                    if (!Browser.instance.syncer.hasPending && row != -1) {
                        Browser.instance.syncer.mark(row);
                    }
                    Browser.instance.showWait(true, this);
                    Browser.instance.syncer.start();
                    while (!Worker.isIdle()) {
                        Config.waitOn((Object) this, 50);
                    }
                    Browser.instance.syncer.hasPending = !Browser.instance.syncer.queue.isEmpty();
                    Config.notifyChange(12358);
                    Browser.instance.hideWait(false, this);
                    Browser.instance.close(this);
                    parent.reload(true, false);
                    afterSync();
                    return;
                }
                break;
            case 53292:
            case 53293:
                {
                    boolean containsKey = page.options.containsKey("r");
                    if (command == 53293) {
                        Downloads.paused = true;
                        Downloads.running = false;
                        Downloads.queue.reset();
                        // 53293 removes every download; when remove succeeds, the next item shifts
                        // into slot k, so k-- keeps it from being skipped: with [a, b], removing a
                        // moves b to 0 and slot 0 is checked again.
                        for (int k = 0; k < Downloads.items.size(); k++) {
                            if (Downloads.remove(k, containsKey)) {
                                k--;
                            }
                        }
                    } else {
                        // 53292 passes -1 to Downloads.remove instead of a row.
                        Downloads.remove(-1, containsKey);
                    }
                    Config.downloadsChanged = true;
                    Browser.instance.close(this);
                    load(Config.urlFor(45068), null, null);
                    return;
                }
            case 53294:
            case 53295:
                if (command == 53295) {
                    Downloads.finished.removeAllElements();
                    Config.downloadsChanged = true;
                } else if (selectedIndex >= 0 && selectedIndex < Downloads.finished.size()) {
                    Downloads.finished.removeElementAt(selectedIndex);
                    Config.downloadsChanged = true;
                }
                if (!Browser.instance.close(this)) {
                    close(-1, 17466);
                }
                parent.update();
                return;
            default:
                // Dialog pages close this view and the parent and show a start screen sized to the
                // browser.
                if (page.isDialog) {
                    Browser.instance.close(this);
                    parent.close(-1, 0);
                    Config.showScreen(new StartScreen(Browser.instance.width, Browser.instance.height));
                    return;
                }
                unhandled();
                break;
        }
    }

    /**
     * Resets the list's expansion and filter and, only with two or more items, trims it to its
     * size, opens the root path and takes its selection; the page reloads only when a row ends up
     * selected, so with zero or one items nothing reloads.
     */
    private void openRoot(EntryList list) {
        list.expanded = false;
        list.filter = null;
        int selected;
        if (list.items != null && list.items.size() > 1) {
            Config.trimList(list.items, list.items.size());
            list.open("/", true, -1);
            list.setChanged(true);
            selected = list.selected;
        } else {
            selected = -1;
        }
        if (selected != -1) {
            reload(true, false);
        }
    }
}
