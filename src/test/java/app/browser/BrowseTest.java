package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

import com.sun.net.httpserver.HttpServer;

/* Jobs 1-5: start, open a URL (link, address bar), move in the page, reload/stop, back/forward. */
public class BrowseTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		clearCache();
	}

	/** Empties the page cache (command 513 with "a"): rows left by other runs would answer for these pages. */
	static void clearCache() throws Exception {
		Emulator.onUi(() -> Browser.canvas.clearCache(true));
		Emulator.waitFor(CacheManager::isIdle, 10000);
	}

	/** Runs command id in the active view, as the menus do. */
	static void command(int id) throws Exception {
		Emulator.onUi(() -> Registry.activeView().navigate(Config.commandUrl(id), null, null));
	}

	/** Opens url and waits for its own load (Emulator.open returns at once when url is already shown). */
	static Page show(String url) throws Exception {
		Emulator.open(url);
		Emulator.waitFor(() -> Registry.activeView().frame == null, 30000);
		return Registry.activePage();
	}

	static void waitShown(String url) throws InterruptedException {
		Emulator.waitFor(() -> {
			Page p = Registry.activePage();
			return p != null && p.loaded && !p.loading && url.equals(p.url);
		}, 30000);
	}

	/** Types text into the address view with the keypad, as multitap: the key of a character is pressed once per place. */
	static void type(String text) throws Exception {
		int last = -1;
		for (char c : text.toCharArray()) {
			int key = -1, n = 0;
			for (int r = 1; r < Config.keyMap.length && key < 0; r++) {
				for (int i = 1; i < Config.keyMap[r].length; i++) {
					if (Config.keyMap[r][i] == c) {
						key = Config.keyMap[r][0];
						n = i;
						break;
					}
				}
			}
			assertTrue("no key for " + c, key > 0);
			if (key == last) {
				Emulator.key(-4); // right commits the pending character
			}
			for (int i = 0; i < n; i++) {
				Emulator.key(key);
			}
			last = key;
		}
		Emulator.key(-4);
	}

	/** The left soft key opens the main menu (the gateway's page 92); its first entry edits the address. */
	static void editAddress() throws Exception {
		BrowserView page = Registry.activeView();
		Emulator.key(-6);
		BrowserView menu = Registry.activeView();
		assertTrue(menu != page && menu.hasFlag(2));
		Emulator.waitFor(() -> menu.page != null && menu.page.loaded && !menu.page.loading && "Menu".equals(menu.page.title), 30000);
		// taller than the screen, it stays at its top: a new view's page does not scroll by itself
		Thread.sleep(300);
		assertEquals(0, menu.page.scrollY);
		Emulator.key(-2);
		Emulator.key(-5);
		Emulator.waitFor(() -> Registry.activeView().hasFlag(16), 10000);
	}

	@Test
	public void startsOnTheStartPage() {
		assertEquals(45056, Config.commandId(Emulator.startUrl));
	}

	@Test
	public void followsALinkGoesBackAndForward() throws Exception {
		String index = Emulator.site + "index.html", second = Emulator.site + "second.html";
		Page p = show(index);
		assertEquals("Test index", p.title);
		assertEquals(second, ((Object[]) Page.items.elementAt(0))[0]);
		Emulator.key(-2);
		Emulator.key(-5);
		waitShown(second);
		assertEquals("Second", Registry.activePage().title);
		// the new page slides in over the old one, drawn in full, and the slide ends
		Emulator.waitFor(() -> !CommandTask.running, 5000);
		Emulator.key(-7);
		waitShown(index);
		assertEquals("Test index", Registry.activePage().title);
		command(12297);
		waitShown(second);
		assertEquals("Second", Registry.activePage().title);
	}

	/** The skin's soft buttons (without full screen they give the canvas's Commands): left opens the menu, right closes it, then goes back. */
	@Test
	public void theSoftButtonsOpenTheMenuAndGoBack() throws Exception {
		String index = Emulator.site + "index.html";
		show(index);
		show(Emulator.site + "second.html");
		BrowserView page = Registry.activeView();
		softButton(1);
		assertTrue(Registry.activeView() != page && Registry.activeView().hasFlag(2));
		softButton(2);
		assertTrue(Registry.activeView() == page);
		softButton(2);
		waitShown(index);
	}

	/** Presses soft button n (1 left, 2 right) as MicroEmulator's skin does: its Command goes to the shown screen's listener. */
	static void softButton(int n) throws Exception {
		Command c = softCommand(n);
		DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
		Emulator.onUi(() -> d.commandAction(c, d.getCurrent()));
		// the canvas hands the key on to the event thread
		Emulator.onUi(() -> {});
	}

	static Command softCommand(int n) {
		Command c = null;
		for (Object b : DeviceFactory.getDevice().getSoftButtons()) {
			c = ((SoftButton) b).getName().equals("SOFT" + n) ? ((SoftButton) b).getCommand() : c;
		}
		assertNotNull(c);
		return c;
	}

	@Test
	public void typesAnAddressAndPicksASuggestion() throws Exception {
		String typed = Emulator.site + "browse/typed.html";
		show(Emulator.site + "index.html");
		boolean mode = Config.inputMode;
		Config.inputMode = true;
		try {
			editAddress();
			type(typed);
			assertEquals(typed, Registry.activeView().name);
			Emulator.key(-5);
			waitShown(typed);
			assertEquals("Typed", Registry.activePage().title);
			show(Emulator.site + "index.html");
			editAddress();
			type(typed.substring(0, typed.length() - 6));
			// the visited address is offered without its scheme; down selects it, fire opens it
			String offered = typed.substring(7);
			assertEquals(offered, Config.suggestions.elementAt(0));
			Emulator.key(-2);
			Emulator.key(-5);
			waitShown(offered);
		} finally {
			Config.inputMode = mode;
		}
	}

	@Test
	public void scrollsPagesZoomsAndJumpsToAnAnchor() throws Exception {
		Page p = show(Emulator.site + "browse/long.html");
		assertEquals(0, p.scrollY);
		Emulator.key(56);
		int down = p.scrollY;
		assertTrue(down > 0);
		Emulator.key(56);
		assertTrue(p.scrollY > down);
		Emulator.key(50);
		assertEquals(down, p.scrollY);
		// '5' starts the auto scroll and stops it again
		Emulator.key(53);
		Emulator.waitFor(() -> p.scrollY > down, 5000);
		Emulator.key(53);
		int stopped = p.scrollY;
		Thread.sleep(300);
		assertEquals(stopped, p.scrollY);
		// the menu's zoom: in and out a step (117, 59), the large and the normal level (45117, 45118)
		int zoom = p.zoom;
		Emulator.menu("Zoom in");
		Emulator.waitFor(() -> p.zoom > zoom, 5000);
		Emulator.menu("Zoom out");
		Emulator.waitFor(() -> p.zoom == zoom, 5000);
		Emulator.menu("Large zoom");
		Emulator.waitFor(() -> p.zoom == 2, 5000);
		Emulator.menu("Normal zoom");
		Emulator.waitFor(() -> p.zoom == 1, 5000);
		Page end = show(Emulator.site + "browse/long.html#end");
		assertTrue(end.scrollY > 3 * down);
	}

	@Test
	public void reloadsAndStops() throws Exception {
		String index = Emulator.site + "index.html";
		Page p = show(index);
		command(45078);
		Emulator.waitFor(() -> Registry.activePage() != p, 30000);
		waitShown(index);
		assertNotSame(p, Registry.activePage());
		// a server that never answers: the load is stopped, the page stays
		try (ServerSocket slow = new ServerSocket(0)) {
			Emulator.onUi(() -> Browser.canvas.open("http://127.0.0.1:" + slow.getLocalPort() + "/slow.html"));
			BrowserView v = Registry.activeView();
			Emulator.waitFor(() -> v.frame != null && v.frame.loading, 10000);
			Page frame = v.frame;
			// Down on the menu whose page has not come yet does nothing; Stop in the menu stops the load
			Throwable[] thrown = new Throwable[1];
			Emulator.onUi(() -> {
				try {
					Browser.canvas.keyPressed(-6);
					Browser.canvas.keyPressed(-2);
				} catch (Throwable t) {
					thrown[0] = t;
				}
			});
			assertNull(thrown[0]);
			Emulator.key(-7);
			Emulator.menu("Stop");
			Emulator.waitFor(() -> !frame.loading, 5000);
			assertEquals(index, Registry.activePage().url);
			assertFalse(Registry.activePage().loading);
		}
		// Images in the menu (8192): the page is asked for again, without its images
		Page shown = show(Emulator.site + "browse/img.html");
		assertTrue(new String(shown.content, "ISO-8859-1").contains("PNG"));
		try {
			Emulator.menu("Images");
			Emulator.waitFor(() -> Registry.activePage() != shown && Registry.activePage().loaded && !Registry.activePage().loading, 30000);
			assertFalse(new String(Registry.activePage().content, "ISO-8859-1").contains("PNG"));
		} finally {
			Config.showImages = true;
		}
	}

	/** A POST form reaches its action as a POST with its own fields only (issue 36): urlencoded, or multipart with the file Upload (53339) sent for its file field (more than a record holds). */
	@Test
	public void postsFormsWithTheirOwnValuesAndUploadedFile() throws Exception {
		byte[] file = new byte[3000];
		new java.util.Random(32).nextBytes(file);
		Files.write(Path.of(System.getProperty("user.home"), ".microemulator/filesystem/c/up.bin"), file);
		String[] got = new String[1];
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			got[0] = ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			byte[] b = ("<form method=post action=/u><input name=a value='1 2'><input type=submit value=U></form><form method=POST"
					+ " enctype=multipart/form-data action=/m><input name=t><input type=file name=f><input type=submit value=M></form>").getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		http.start();
		try {
			String page = "http://127.0.0.1:" + http.getAddress().getPort() + "/form.html";
			show(page);
			FilesTest.focus("U");
			Emulator.key(-5);
			Emulator.waitFor(() -> got[0].contains("/u"), 30000);
			assertEquals("POST /u a=1%202", got[0]);
			show(page);
			FilesTest.focus("U");
			// a value typed before the Upload stays in the form and goes with the file (issue 39)
			Emulator.fill("typed", "file:///c/up.bin");
			Emulator.menu("Upload");
			FilesTest.alert();
			Emulator.key(-2);
			Emulator.key(-5);
			Emulator.waitFor(() -> got[0].contains("/m"), 30000);
			assertTrue(got[0], got[0].startsWith("POST /m ") && !got[0].contains("name=\"a\"")
					&& got[0].contains("name=\"t\"\r\n\r\ntyped\r\n") && got[0].contains("name=\"f\"; filename=\"up.bin\"") && got[0].contains("\r\n\r\n" + new String(file, StandardCharsets.ISO_8859_1) + "\r\n--"));
			// sent again with the file field empty, the field reaches the action empty
			show(page);
			FilesTest.focus("U");
			Emulator.fill("again");
			Emulator.key(-2);
			Emulator.key(-2);
			Emulator.key(-5);
			Emulator.waitFor(() -> got[0].contains("again"), 30000);
			assertTrue(got[0], got[0].contains("name=\"f\"\r\n\r\n\r\n--"));
		} finally {
			http.stop(0);
		}
	}

	/** Issue 36: when a copy in the file manager ends, the status line of the pages after it no longer tells of it. */
	@Test
	public void theStatusLineLeavesACopyThatHasEnded() throws Exception {
		FilesTest.folder();
		Emulator.open(FilesTest.dir);
		FilesTest.focus("a.txt");
		FilesTest.command(12288);
		FilesTest.focus("sub/");
		Emulator.key(-5);
		FilesTest.listed(FilesTest.dir + "sub/", "..");
		FilesTest.command(12305);
		FilesTest.listed(FilesTest.dir + "sub/", ".. a.txt");
		Emulator.open(Emulator.startUrl);
		java.util.List<String> painted = ScreensTest.texts(Browser.canvas);
		assertFalse(painted.toString(), painted.stream().anyMatch(t -> t.startsWith(Config.text(247))));
	}

	/** The sync page of a logged-in account links its logout (myopera:logout). */
	@Test
	public void theSyncPageLogsOutByItsLink() throws Exception {
		Emulator.open(Config.commandUrl(49));
		try {
			Emulator.fill("t32-" + System.nanoTime(), "pw");
			Emulator.key(-2);
			Emulator.key(-5);
			BookmarksTest.waitPage("myopera:login");
			FilesTest.alert();
			FilesTest.focus("Log out");
			Emulator.key(-5);
			BookmarksTest.waitPage("myopera:logout");
			assertTrue(FilesTest.alert().endsWith(" logged out"));
		} finally {
			Registry.userName = Registry.password = Registry.deviceName = null;
		}
	}
}
