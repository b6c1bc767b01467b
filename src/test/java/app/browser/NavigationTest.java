package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

/* Jobs 1 (suspend, resume, exit and the next start), 6 global history, 15 tabs, 34 online/offline, 35 server pages and messages. */
public class NavigationTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		BrowseTest.clearCache();
	}

	@Test
	public void suspendsAndResumesOnTheSamePage() throws Exception {
		Page p = BrowseTest.show(Emulator.site + "second.html");
		Emulator.onUi(() -> {
			MIDletBridge.getMIDletAccess(Browser.instance).pauseApp();
			try {
				MIDletBridge.getMIDletAccess(Browser.instance).startApp();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertSame(p, Registry.activePage());
		assertSame(Browser.canvas, Browser.display.getCurrent());
	}

	/** Exit (53344, confirmed with OK) saves the session of two tabs; the next start, a new JVM on the same record stores, shows it again. */
	@Test
	public void exitSavesTheSessionAndTheNextStartRestoresIt() throws Exception {
		Path dir = Files.createTempDirectory("browser-exit");
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String out = run(dir, port, port, "exit");
		assertTrue(out, out.contains("EXITED"));
		out = run(dir, port, port, "start");
		assertTrue(out, out.contains("RESTORED server:test"));
	}

	/** With the server out of reach a page shows the client's own error page. */
	@Test
	public void anUnreachableServerGivesTheErrorPage() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String out = run(Files.createTempDirectory("browser-noserver"), port, 1, "noserver");
		assertTrue(out, out.contains("ERROR http://127.0.0.1:1/x.html history 0"));
	}

	/** Runs main in a new JVM with its record stores in dir; the JAD names the server at jadPort. */
	private static String run(Path dir, int port, int jadPort, String phase) throws Exception {
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Duser.home=" + dir,
				"-cp", System.getProperty("java.class.path"), NavigationTest.class.getName(), dir.toString(), String.valueOf(port),
				String.valueOf(jadPort), phase).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	/** One run of the MIDlet for the exit test: the stand-in gateway and the MIDlet with file record stores. */
	public static void main(String[] a) throws Exception {
		Path dir = Path.of(a[0]);
		File pub = dir.resolve("key.hex").toFile();
		// the gateway writes the file again at each start: wait for this start's key, not the last one's
		pub.delete();
		Thread server = new Thread(() -> {
			try {
				gateway.Gateway.main(new String[] { a[1], "--keys", dir.resolve("keys").toString(), "--pub", pub.toString() });
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		server.setDaemon(true);
		server.start();
		Emulator.waitFor(() -> pub.length() > 0, 60000);
		Path jad = dir.resolve("browser.jad");
		Files.writeString(jad, Files.readString(Path.of("browser.jad.in")).replace("@PORT@", a[2]).replace("@KEY@", Files.readString(pub.toPath()).trim()));
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "--propertiesjad", jad.toString(),
				"app.browser.Browser" });
		try {
			runPhase(a[3]);
		} finally {
			System.exit(0);
		}
	}

	private static void runPhase(String phase) throws Exception {
		Emulator.waitFor(() -> Browser.canvas != null && Registry.activePage() != null && Registry.activePage().loaded, 60000);
		if (phase.equals("exit")) {
			BrowseTest.show("server:test");
			BrowseTest.command(4102);
			BrowseTest.waitShown("server:test");
			// the exit question opens over the page, as from the menu
			Emulator.onUi(() -> Registry.activeView().navigate("dialog:" + Config.commandUrl(53344), null, null));
			Emulator.waitFor(() -> Config.commandId(Registry.activePage().url) == 53344 && Registry.activePage().loaded, 30000);
			Emulator.key(-6);
			Emulator.waitFor(() -> !Browser.started, 30000);
			System.out.println("EXITED");
		} else if (phase.equals("noserver")) {
			String url = "http://127.0.0.1:1/x.html";
			Emulator.open(url);
			// the client's error page is no visit
			System.out.println("ERROR " + Registry.activePage().title + " history " + Config.history.size());
		} else {
			// both tabs load at once, each on its own link of the one session
			Emulator.waitFor(() -> Registry.tabs.length == 2 && shows(0) && shows(1), 30000);
			System.out.println("RESTORED " + Registry.activePage().url);
		}
	}

	private static boolean shows(int tab) {
		Page p = ((BrowserView) Registry.tabs[tab]).page;
		return p != null && "server:test".equals(p.url) && "Gateway test".equals(p.title);
	}

	@Test
	public void historyListsVisitsAndReopensOne() throws Exception {
		String index = Emulator.site + "index.html", second = Emulator.site + "second.html";
		BrowseTest.show(Emulator.site + "lists/a.html");
		BrowseTest.show(index);
		BrowseTest.show(second);
		// the main menu, a page of the gateway's, is no visit
		BrowserView page = Registry.activeView();
		Emulator.key(-6);
		Emulator.waitFor(() -> Registry.activeView() != page && Registry.activePage().url.startsWith("o:") && Registry.activePage().loaded
				&& !Registry.activePage().loading, 30000);
		Emulator.key(-7);
		assertEquals(second, ((Object[]) Config.history.elementAt(0))[0]);
		assertEquals(index, ((Object[]) Config.history.elementAt(1))[0]);
		BrowseTest.command(94);
		Emulator.waitFor(() -> Config.commandId(Registry.activePage().url) == 45057 && Registry.activePage().loaded, 10000);
		assertSame(Config.history, Page.items);
		Emulator.onUi(() -> Registry.activeView().navigate("history:1", null, null));
		BrowseTest.waitShown(index);
		assertEquals("Test index", Registry.activePage().title);
		// Delete in the list's menu removes the focused entry (the reopened one, first as a new visit)
		BookmarksTest.screen(45057);
		BookmarksTest.focus("history:0");
		BookmarksTest.ok(BookmarksTest.menuDialog("Delete"));
		assertEquals(second, ((Object[]) Config.history.elementAt(0))[0]);
		// the next Delete removes the row then focused, not the first one's row again
		Object row = Config.history.elementAt(1);
		BookmarksTest.focus("history:1");
		BookmarksTest.ok(BookmarksTest.menuDialog("Delete"));
		assertEquals(second, ((Object[]) Config.history.elementAt(0))[0]);
		assertFalse(Config.history.contains(row));
	}

	// Each tab has its own link to the gateway, and each request carries only the fields that differ from the
	// client's last request on any link: the menu opened in a tab after the other tab's menu is the menu
	@Test
	public void theMenuOpensInEachTab() throws Exception {
		BrowseTest.show(Emulator.site + "index.html");
		BrowseTest.command(4102);
		BrowseTest.show(Emulator.site + "second.html");
		for (int tab : new int[] { 1, 0 }) {
			Emulator.onUi(() -> Browser.canvas.selectTab(tab, false));
			BrowserView below = Registry.activeView();
			Emulator.key(-6);
			BrowserView menu = Registry.activeView();
			Emulator.waitFor(() -> menu != below && menu.page != null && menu.page.loaded && !menu.page.loading, 30000);
			assertEquals("Go to address", menu.page.linkAt(0, false)[1]);
			Emulator.key(-7);
		}
		BrowseTest.command(45090);
	}

	@Test
	public void opensSwitchesAndClosesTabs() throws Exception {
		String index = Emulator.site + "index.html";
		BrowseTest.show(index);
		BrowserView first = Registry.activeView();
		BrowseTest.command(4102);
		assertEquals(2, Registry.tabs.length);
		assertEquals(1, Registry.currentTab);
		assertNotSame(first, Registry.activeView());
		// the new tab opens the page of the current one
		BrowseTest.waitShown(index);
		BrowseTest.command(45085);
		assertSame(first, Registry.activeView());
		assertEquals(index, Registry.activePage().url);
		BrowseTest.command(45086);
		assertEquals(1, Registry.currentTab);
		BrowseTest.command(45090);
		assertEquals(1, Registry.tabs.length);
		assertSame(first, Registry.activeView());
	}

	@Test
	public void goesOfflineAndOnlineButNotOnAServerPage() throws Exception {
		BrowseTest.show(Emulator.site + "index.html");
		BrowseTest.command(45108);
		assertTrue(Config.offline);
		assertFalse(Registry.isOnline());
		// Connect in the menu (45112) goes online and loads the page again over the network
		Page shown = Registry.activePage();
		Emulator.menu("Connect");
		Emulator.waitFor(() -> Registry.activePage() != shown && Registry.activePage().loaded && !Registry.activePage().cached, 20000);
		assertFalse(Config.offline);
		assertTrue(Registry.isOnline());
		// the connection closed while offline is opened again
		BrowseTest.show(Emulator.site + "second.html");
		BrowseTest.show("server:gettitle?u=" + Config.urlEncode(Emulator.site + "second.html"));
		BrowseTest.command(45108);
		assertFalse(Config.offline);
	}

	@Test
	public void serverPagesAndTheServersMessage() throws Exception {
		Page p = BrowseTest.show("server:gettitle?u=" + Config.urlEncode(Emulator.site + "index.html"));
		assertEquals("Test index", p.title);
		BrowseTest.show("server:test");
		Emulator.waitFor(() -> Browser.display.getCurrent() instanceof Alert, 10000);
		Alert a = (Alert) Browser.display.getCurrent();
		assertEquals("Server says", a.getTitle());
		assertTrue(a.getString().endsWith("link and keys OK"));
		Emulator.onUi(() -> Browser.display.setCurrent(Browser.canvas));
	}

	/** Issue 29: a page that arrives in a tab not shown takes its own history row, not the shown page's; the gateway's error page is no visit. */
	@Test
	public void aPageArrivingInAnotherTabTakesItsOwnHistoryRow() throws Exception {
		CountDownLatch go = new CountDownLatch(1);
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", ex -> {
			try {
				go.await();
			} catch (InterruptedException e) {
			}
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write("<title>Slow</title>late".getBytes());
			ex.close();
		});
		slow.start();
		String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.html", index = Emulator.site + "index.html",
				second = Emulator.site + "second.html", bad = "http://127.0.0.1:1/x.html";
		BrowseTest.show(index);
		BrowseTest.command(4102);
		BrowserView tab = Registry.activeView();
		BrowseTest.waitShown(index);
		Emulator.onUi(() -> Browser.canvas.open(url));
		BrowseTest.command(45085);
		BrowseTest.show(second);
		go.countDown();
		Emulator.waitFor(() -> tab.page != null && url.equals(tab.page.url) && tab.page.loaded && !tab.page.loading, 30000);
		slow.stop(0);
		assertTrue(BookmarksTest.rowOf(Config.history, second) >= 0);
		assertTrue(BookmarksTest.rowOf(Config.history, url) >= 0);
		BrowseTest.command(45086);
		BrowseTest.command(45090);
		BrowseTest.show(bad);
		assertEquals(-1, BookmarksTest.rowOf(Config.history, bad));
	}

	/** Issue 29: Delete on the history list with no row focused deletes nothing and goes on, as on the bookmarks. */
	@Test(timeout = 120000)
	public void deleteWithNoRowFocusedDeletesNothing() throws Exception {
		BrowseTest.show(Emulator.site + "lists/a.html");
		int n = Config.history.size();
		BookmarksTest.screen(45057);
		assertEquals(-1, Registry.activePage().focusIndex);
		BookmarksTest.ok(BookmarksTest.menuDialog("Delete"));
		assertEquals(n, Config.history.size());
	}

	/** Issue 29: the status line shows the focused link, and on a page with none focused the page's own address. */
	@Test
	public void theStatusLineFollowsTheFocus() throws Exception {
		String second = Emulator.site + "second.html";
		BrowseTest.show(Emulator.site + "index.html");
		BookmarksTest.focus(second);
		ScreensTest.texts(Browser.canvas);
		assertEquals(second, BrowserView.statusLine);
		BrowseTest.show(second);
		ScreensTest.texts(Browser.canvas);
		assertEquals("", BrowserView.statusLine);
	}

	/** Issue 35: a page opened from a History or Saved pages row is a new visit: Back returns to the list, its History row comes first. */
	@Test
	public void aPageOpenedFromAListIsANewVisit() throws Exception {
		String a = Emulator.site + "lists/a.html", second = Emulator.site + "second.html";
		BrowseTest.show(a);
		BookmarksTest.cmd(45083);
		Emulator.waitFor(() -> BookmarksTest.cached(a), 10000);
		BrowseTest.show(second);
		for (int list : new int[] { 45057, 12338 }) {
			BookmarksTest.screen(list);
			BookmarksTest.focus(list == 45057 ? "history:" + BookmarksTest.rowOf(Config.history, a) : a);
			Emulator.key(-5);
			BrowseTest.waitShown(a);
			assertEquals(0, BookmarksTest.rowOf(Config.history, a));
			Emulator.key(-7);
			BookmarksTest.waitPage(Config.commandUrl(list));
		}
		Config.savedPages.nodes.removeElementAt(BookmarksTest.rowOf(Config.savedPages.nodes, a));
		BrowseTest.show(second);
	}
}
