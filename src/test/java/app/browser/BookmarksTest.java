package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/*
 * Jobs 7-14: bookmarks, speed dial, search, find, feeds, saved pages and the page cache, driven
 * through the commands and list links the views dispatch, and the store/load round trip of issue 5.
 * The dialogs these commands open are the gateway's pages in the product; the stand-in gateway
 * builds the find and bookmark edit forms, which the tests fill as the user does; for the others it
 * shows its error page and the test ticks what the user would (options).
 */
public class BookmarksTest {
	static String a, b;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		a = Emulator.site + "lists/a.html";
		b = Emulator.site + "lists/b.html";
	}

	static void go(String url) throws Exception {
		Emulator.onUi(() -> Registry.activeView().navigate(url, null, null));
	}

	static void cmd(int id) throws Exception {
		go(Config.commandUrl(id));
	}

	static Page waitPage(String url) throws Exception {
		Emulator.waitFor(() -> {
			Page p = Registry.activePage();
			return p != null && p.loaded && !p.loading && url.equals(p.url) && p.view.frame == null;
		}, 30000);
		return Registry.activePage();
	}

	static Page screen(int id) throws Exception {
		Emulator.onUi(() -> Browser.canvas.showScreen(id));
		return waitPage(Config.commandUrl(id));
	}

	/** Moves the focus down, then up the page until the link url has it. */
	static void focus(String url) throws Exception {
		Emulator.waitFor(() -> Registry.activePage().view.frame == null, 30000);
		for (int i = 0; i < 60 && !url.equals(Registry.activePage().getSelectedUrl()); i++) {
			Emulator.key(i < 20 ? -2 : -1);
		}
		assertEquals(url, Registry.activePage().getSelectedUrl());
	}

	/** Opens the dialog of command id over the active view (a "dialog:" link) and waits for its page. */
	static BrowserView dialog(String url) throws Exception {
		BrowserView owner = Registry.activeView();
		go("dialog:" + url);
		return shown(owner);
	}

	/** Fires the menu's entry label, which opens a dialog over the active view, and waits for its page. */
	static BrowserView menuDialog(String label) throws Exception {
		BrowserView owner = Registry.activeView();
		Emulator.menu(label);
		return shown(owner);
	}

	static BrowserView shown(BrowserView owner) throws Exception {
		Emulator.waitFor(() -> {
			BrowserView v = Registry.activeView();
			return v != owner && v.hasFlag(4) && v.page != null && v.page != owner.page && v.page.loaded && !v.page.loading;
		}, 30000);
		return Registry.activeView();
	}

	/** OK (113) in the dialog view with the left soft key, then back to its owner. */
	static void ok(BrowserView dialog) throws Exception {
		assertSame(dialog, Registry.activeView());
		Emulator.key(-6);
		Emulator.waitFor(() -> Registry.activeView() != dialog, 10000);
	}

	static int rowOf(Vector list, String url) {
		for (int i = 0; i < list.size(); i++) {
			Object[] r = (Object[]) list.elementAt(i);
			if (r != null && url.equals(r[0])) {
				return i;
			}
		}
		return -1;
	}

	// Job 7: bookmark the page (12352), show the list (8202), open the row's link, delete it (8203, OK).
	@Test
	public void bookmarksThePageOpensAndDeletesIt() throws Exception {
		Emulator.open(a);
		cmd(12352);
		int row = Config.bookmarks.nodes.size() - 1;
		Object[] added = (Object[]) Config.bookmarks.nodes.elementAt(row);
		assertEquals(a, added[0]);
		assertEquals("Page A", added[1]);
		cmd(8202);
		waitPage(Config.commandUrl(45073));
		assertSame(Config.bookmarks.getNodes(), Page.items);
		focus("bookmark:" + row);
		Emulator.key(-5);
		waitPage(a);
		screen(45073);
		focus("bookmark:" + row);
		ok(dialog("bookmark:" + row + ":" + Config.commandUrl(8203)));
		assertFalse(Config.bookmarks.nodes.contains(added));
	}

	// Job 7: 53 adds the page through the edit dialog; Edit in the list's menu (45092) edits the focused row (the form's title "a").
	@Test
	public void addsAndEditsABookmarkInItsDialog() throws Exception {
		Emulator.open(b);
		cmd(53);
		BrowserView add = Browser.canvas.overlay;
		Emulator.waitFor(() -> add.page != null && add.page.loaded, 30000);
		ok(add);
		int row = rowOf(Config.bookmarks.nodes, b);
		assertTrue(row >= 0);
		screen(45073);
		focus("bookmark:" + row);
		Emulator.menu("Edit");
		BrowserView edit = Browser.canvas.overlay;
		Emulator.waitFor(() -> edit.page != null && edit.page.loaded, 30000);
		Emulator.fill("Renamed");
		ok(edit);
		assertEquals("Renamed", ((Object[]) Config.bookmarks.nodes.elementAt(row))[1]);
		assertEquals(b, ((Object[]) Config.bookmarks.nodes.elementAt(row))[0]);
		// Move down and Move up (98, 97) in the menu: the focused row changes places with the next one
		Object[] next = Config.copyEntry((Object[]) Config.bookmarks.nodes.elementAt(row));
		next[0] = a;
		Config.bookmarks.addNode(next);
		screen(45073);
		focus("bookmark:" + row);
		Emulator.menu("Move down");
		Emulator.waitFor(() -> rowOf(Config.bookmarks.nodes, b) == row + 1, 10000);
		waitPage(Config.commandUrl(45073));
		focus("bookmark:" + (row + 1));
		Emulator.menu("Move up");
		Emulator.waitFor(() -> rowOf(Config.bookmarks.nodes, b) == row, 10000);
		Config.bookmarks.nodes.removeElement(next);
	}

	// Job 7: a folder row is entered (903) and left (902); a marked row (8195) is copied (8197) or
	// cut (8198) and pasted (8199) into the folder the list shows.
	@Test
	public void copiesAndMovesABookmarkIntoAFolder() throws Exception {
		Object[] folder = Config.newEntry(true, false);
		folder[1] = "Work/";
		folder[3] = new Integer(12);
		folder[9] = "/";
		Config.bookmarks.addNode(folder);
		Emulator.open(a);
		cmd(12352);
		int f = Config.bookmarks.nodes.indexOf(folder), row = rowOf(Config.bookmarks.nodes, a);
		screen(45073);
		focus("bookmark:" + row);
		go("bookmark:" + row + ":" + Config.commandUrl(8195));
		go("bookmark:" + row + ":" + Config.commandUrl(8197));
		waitPage(Config.commandUrl(45073));
		String into = "bookmark:" + f + ":" + Config.commandUrl(903);
		focus(into);
		Emulator.key(-5);
		Emulator.waitFor(() -> "Work".equals(Registry.activePage().title) && Registry.activePage().loaded, 30000);
		int n = Config.bookmarks.nodes.size();
		go("bookmark:-1:" + Config.commandUrl(8199));
		Vector rows = Config.bookmarks.nodes;
		Emulator.waitFor(() -> rows.size() == n + 1, 5000);
		Object[] copy = (Object[]) rows.lastElement();
		assertEquals(a, copy[0]);
		assertTrue(((String) copy[9]).indexOf("Work") > 0);
		assertEquals("/", ((Object[]) rows.elementAt(rowOf(rows, a)))[9]);
		waitPage(Config.commandUrl(45073));
		focus("bookmark:-1:" + Config.commandUrl(902));
		Emulator.key(-5);
		Emulator.waitFor(() -> !"Work".equals(Registry.activePage().title) && Registry.activePage().loaded, 30000);
		int root = rowOf(rows, a);
		focus("bookmark:" + root);
		go("bookmark:" + root + ":" + Config.commandUrl(8195));
		go("bookmark:" + root + ":" + Config.commandUrl(8198));
		waitPage(Config.commandUrl(45073));
		focus(into);
		Emulator.key(-5);
		Emulator.waitFor(() -> "Work".equals(Registry.activePage().title) && Registry.activePage().loaded, 30000);
		go("bookmark:-1:" + Config.commandUrl(8199));
		// both rows of a (the copy and the moved one) are in the folder; rows other classes left stay out of it
		for (int i = 0; i < rows.size(); i++) {
			Object[] r = (Object[]) rows.elementAt(i);
			assertTrue(r == folder || !a.equals(r[0]) || ((String) r[9]).indexOf("Work") > 0);
		}
		go("bookmark:-1:" + Config.commandUrl(902));
	}

	// Job 9: 52 puts the page into the speed dial; speeddial:N opens it; 50 clears the slot, which
	// then opens the add page 52.
	@Test
	public void speedDialAddsOpensAndClearsASlot() throws Exception {
		Emulator.open(a);
		ok(dialog(Config.commandUrl(52)));
		int slot = rowOf(Config.speedDial, a);
		assertTrue(slot >= 0);
		screen(45056);
		assertSame(Config.speedDial, Page.items);
		go("speeddial:" + slot);
		waitPage(a);
		screen(45056);
		focus("speeddial:" + slot);
		ok(menuDialog("Clear speed-dial entry"));
		assertTrue(Config.isEmptyDial((Object[]) Config.speedDial.elementAt(slot)));
		go("speeddial:" + slot);
		waitPage(Config.commandUrl(52));
		// the add page of the empty slot takes an address, and its OK puts it into that slot
		Emulator.fill(b);
		focus(Config.commandUrl(113));
		Emulator.key(-5);
		Emulator.waitFor(() -> b.equals(((Object[]) Config.speedDial.elementAt(slot))[0]), 10000);
	}

	// Job 9: pages added one after the other through the menu take two free slots
	@Test
	public void speedDialAddsTwoPagesIntoTwoSlots() throws Exception {
		String[] urls = { a + "?1", b + "?1" };
		// no slot chosen on the start page
		Page.selectedRow = -1;
		int free = 0;
		while (!Config.isEmptyDial(Config.rowAt(Config.speedDial, free))) {
			free++;
		}
		for (String url : urls) {
			Emulator.open(url);
			ok(menuDialog("Add to speed dial"));
		}
		assertEquals(free, rowOf(Config.speedDial, urls[0]));
		assertTrue(rowOf(Config.speedDial, urls[1]) > free);
	}

	// Job 10: search:N asks for the query and opens the engine's address with it; a space typed in
	// the address bar makes the search entry the suggestion that opens.
	@Test
	public void searchesWithAnEngine() throws Exception {
		Object[] engine = Config.newEntry(false, false);
		engine[0] = Emulator.site + "lists/search.html?q=";
		engine[1] = "Test search";
		Config.searchEngines.insertElementAt(engine, 0);
		Emulator.open(a);
		go("search:0");
		Emulator.waitFor(() -> Browser.display.getCurrent() instanceof TextInputBox, 10000);
		TextInputBox box = (TextInputBox) Browser.display.getCurrent();
		assertEquals("Test search", box.getTitle());
		Emulator.onUi(() -> {
			box.setString("red");
			Browser.canvas.commandAction(Registry.commands[0], box);
		});
		waitPage(Emulator.site + "lists/search.html?q=red");
		boolean mode = Config.inputMode;
		Config.inputMode = true;
		cmd(45058);
		Emulator.waitFor(() -> Registry.activeView().hasFlag(16), 10000);
		for (int k : new int[] { 50, 48, 50 }) {
			Emulator.key(k);
		}
		Thread.sleep(1300);
		Emulator.key(-5);
		Config.inputMode = mode;
		waitPage(Emulator.site + "lists/search.html?q=" + Config.urlEncode("a a"));
		Config.searchEngines.removeElement(engine);
	}

	// Job 11: the find dialog (12332) finds the word in the page it was opened over, or says that
	// nothing was found.
	@Test
	public void findsTextInThePage() throws Exception {
		Page p = Emulator.open(b);
		BrowserView view = Registry.activeView();
		BrowserView d = dialog(Config.commandUrl(12332));
		Emulator.fill("more");
		ok(d);
		assertTrue(view.searching);
		assertEquals(24, p.layout);
		d = dialog(Config.commandUrl(12332));
		Emulator.fill("cherries");
		ok(d);
		Emulator.waitFor(() -> Browser.display.getCurrent() instanceof javax.microedition.lcdui.Alert, 5000);
		assertEquals(Config.text(144), ((javax.microedition.lcdui.Alert) Browser.display.getCurrent()).getString());
		Emulator.onUi(() -> Browser.display.setCurrent(Browser.canvas));
	}

	// Job 12: 141 adds the page to the feeds, the feeds list shows it and 139 deletes it; with no
	// row focused 139 changes nothing.
	@Test
	public void addsAndDeletesAFeed() throws Exception {
		Emulator.open(a);
		ok(dialog(Config.commandUrl(141)));
		assertTrue(rowOf(Config.feeds, a) >= 0);
		screen(136);
		assertSame(Config.feeds, Page.items);
		assertEquals(-1, Registry.activeView().selectedRow());
		ok(menuDialog("Delete"));
		assertTrue(rowOf(Config.feeds, a) >= 0);
		focus(a);
		ok(menuDialog("Delete"));
		assertEquals(-1, rowOf(Config.feeds, a));
	}

	static boolean cached(String url) {
		return CacheManager.isIdle() && Browser.canvas.cacheManager.contains(new Object[] { url });
	}

	// Job 14: a visited page is in the cache and, with loading from the cache on, opens from it;
	// 513 with its option "a" clears the cache.
	@Test
	public void opensAVisitedPageFromTheCacheAndClearsIt() throws Exception {
		Emulator.open(a);
		Emulator.waitFor(() -> cached(a), 10000);
		Emulator.open(b);
		Config.forceLoad = true;
		Page p;
		try {
			p = Emulator.open(a);
		} finally {
			Config.forceLoad = false;
		}
		assertTrue(p.cached);
		BrowserView d = menuDialog("Clear cache");
		Emulator.waitFor(() -> CacheManager.isIdle(), 10000);
		ok(d);
		Emulator.waitFor(() -> CacheManager.isIdle() && !Browser.canvas.cacheManager.contains(new Object[] { a }), 10000);
	}

	// Job 13: 45083 saves the page; the saved-pages list opens it again offline, from the copy.
	@Test
	public void savesAPageAndReopensItOffline() throws Exception {
		Emulator.open(b);
		cmd(45083);
		assertTrue(rowOf(Config.savedPages.nodes, b) >= 0);
		Emulator.waitFor(() -> cached(b), 10000);
		screen(12338);
		assertSame(Config.savedPages.nodes, Page.items);
		// Sort in the list's menu orders the saved pages by title and shows the list again
		Vector rows = Config.savedPages.nodes;
		Object[] saved = (Object[]) rows.elementAt(rowOf(rows, b)), first = Config.copyEntry(saved);
		first[0] = Emulator.site + "lists/first.html";
		first[1] = " first";
		Config.savedPages.addNode(first);
		Emulator.menu("Sort");
		Emulator.waitFor(() -> rows.indexOf(first) < rows.indexOf(saved), 5000);
		waitPage(Config.commandUrl(12338));
		Config.savedPages.nodes.removeElement(first);
		Emulator.onUi(() -> Browser.canvas.setOffline(true));
		try {
			focus(b);
			Emulator.key(-5);
			assertTrue(waitPage(b).cached);
		} finally {
			Emulator.onUi(() -> Browser.canvas.setOffline(false));
		}
		// Delete in the list's menu asks first
		screen(12338);
		focus(b);
		BrowserView d = menuDialog("Delete");
		assertEquals("Confirm", d.page.title);
		ok(d);
		Emulator.waitFor(() -> rowOf(Config.savedPages.nodes, b) < 0, 10000);
	}

	/** Issue 39: a saved page shown from its copy, and saved again, opens again from it. */
	@Test(timeout = 120000)
	public void aSavedPageShownFromItsCopyAndSavedAgainOpensAgain() throws Exception {
		String a = Emulator.site + "lists/a.html";
		Emulator.open(a);
		cmd(45083);
		Emulator.waitFor(() -> cached(a), 10000);
		for (int i = 0; i < 2; i++) {
			screen(12338);
			focus(a);
			Emulator.key(-5);
			assertTrue(waitPage(a).cached);
			cmd(45083);
		}
		Config.savedPages.nodes.removeElementAt(rowOf(Config.savedPages.nodes, a));
	}

	// Job 8: 12312 writes bookmarks, speed dial and engines to bookmarks.htm in the chosen folder;
	// 12313 on that file in the folder list reads them back.
	@Test
	public void exportsAndImportsTheBookmarkFile() throws Exception {
		String[] roots = Config.getFileStore().getRoots();
		String dir = FileUtil.directory, panelDir = Config.panel(0).dir;
		// no folder chosen nor opened: the file goes into the first root
		FileUtil.directory = null;
		Config.panel(0).dir = "";
		try {
			exportAndImport(roots[0]);
		} finally {
			FileUtil.directory = dir;
			Config.panel(0).dir = panelDir;
			for (int i = Config.searchEngines.size() - 1; i >= 0; i--) {
				if (((String) ((Object[]) Config.searchEngines.elementAt(i))[0]).startsWith(Emulator.site)) {
					Config.searchEngines.removeElementAt(i);
				}
			}
		}
	}

	static void exportAndImport(String root) throws Exception {
		Object[] engine = Config.newEntry(false, false);
		engine[0] = Emulator.site + "lists/search.html?e=";
		engine[1] = "Kept engine";
		Config.searchEngines.addElement(engine);
		String b = BookmarksTest.b + "?export";
		Emulator.open(b);
		cmd(12352);
		Object[] row = (Object[]) Config.bookmarks.nodes.lastElement();
		cmd(12312);
		Emulator.waitFor(() -> !BookmarkSync.isBusy(), 20000);
		Config.bookmarks.nodes.removeElement(row);
		assertEquals(-1, rowOf(Config.bookmarks.nodes, b));
		String file = "file:///" + root + "bookmarks.htm";
		Emulator.open("file:///" + root);
		focus(file);
		cmd(12313);
		Emulator.waitFor(() -> !BookmarkSync.isBusy(), 20000);
		// a moment later the report is still up: it stays until its OK
		Thread.sleep(500);
		assertTrue(FilesTest.alert().startsWith(Config.text(7) + ":"));
		int count = Config.bookmarks.nodes.size();
		assertTrue(rowOf(Config.bookmarks.nodes, b) >= 0);
		// the import replaces the lists by the file's: the speed dial keeps its nine slots and
		// the engines come back; a second import leaves the same rows
		assertEquals(9, Config.speedDial.size());
		assertTrue(rowOf(Config.searchEngines, engine[0].toString()) >= 0);
		cmd(12313);
		Emulator.waitFor(() -> !BookmarkSync.isBusy(), 20000);
		FilesTest.alert();
		assertEquals(count, Config.bookmarks.nodes.size());
	}

	static boolean hasLink(Page p, String url) {
		for (int i = 0; p.linkAt(i, false) != null; i++) {
			if (url.equals(p.linkAt(i, false)[0])) {
				return true;
			}
		}
		return false;
	}

	// Job 7 rule: a deleted bookmark that the account sync knows (status 83) stays as a deletion
	// mark (82) for the next sync, and the list no longer shows it.
	@Test
	public void deletingASyncedBookmarkLeavesADeletionMark() throws Exception {
		Object[] row = Config.newEntry(true, false);
		row[0] = Emulator.site + "lists/synced.html";
		row[1] = "Synced";
		row[3] = new Integer(8);
		row[5] = new Integer(83);
		row[9] = "/";
		Config.bookmarks.addNode(row);
		int i = Config.bookmarks.nodes.indexOf(row);
		Emulator.open(a);
		screen(45073);
		go("bookmark:-1:" + Config.commandUrl(902));
		focus("bookmark:" + i);
		ok(dialog("bookmark:" + i + ":" + Config.commandUrl(8203)));
		assertSame(row, Config.bookmarks.nodes.elementAt(i));
		assertEquals(82, Config.rowInt(row, 5));
		assertFalse(hasLink(waitPage(Config.commandUrl(45073)), "bookmark:" + i));
	}

	// Issue 5: a bookmark, a visited page and a changed setting written by the save path are what
	// the load path reads back.
	@Test
	public void loadReadsBackWhatTheSavePathWrote() throws Exception {
		Emulator.open(a);
		Object[] row = Config.newEntry(true, false);
		row[0] = Emulator.site + "lists/kept.html";
		row[1] = "Kept";
		row[9] = "/";
		Config.bookmarks.addNode(row);
		cmd(8208);
		boolean tabBar = Config.showTabBar;
		Config.saveBookmarks(null);
		Config.saveHistory(null);
		Config.saveOptions(null);
		Config.showTabBar = !tabBar;
		java.lang.reflect.Field loaded = Config.class.getDeclaredField("loaded");
		loaded.setAccessible(true);
		loaded.setBoolean(null, false);
		Config.applyFlags();
		assertEquals(tabBar, Config.showTabBar);
		assertEquals("Kept", ((Object[]) Config.bookmarks.nodes.elementAt(rowOf(Config.bookmarks.nodes, row[0].toString())))[1]);
		assertTrue(rowOf(Config.history, a) >= 0);
		cmd(8208);
	}
}
