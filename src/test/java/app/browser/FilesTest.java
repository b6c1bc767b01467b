package app.browser;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/* Jobs 23-27: file manager, upload, downloads, FTP client, bookmark sync. The file manager works in a
 * folder of its own under MicroEmulator's JSR-75 root (~/.microemulator/filesystem/c). */
public class FilesTest {
	static File root;
	static String dir;
	static java.util.List<File> made = new java.util.ArrayList<>();

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}

	@AfterClass
	public static void clean() throws Exception {
		for (File f : made) {
			try (var w = Files.walk(f.toPath())) {
				w.sorted(java.util.Comparator.reverseOrder()).forEach(q -> q.toFile().delete());
			}
		}
	}

	// a new folder for each test under the emulator's root c, with a folder sub/ and a file a.txt
	static void folder() throws Exception {
		root = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/t4-" + System.nanoTime());
		made.add(root);
		new File(root, "sub").mkdirs();
		Files.write(new File(root, "a.txt").toPath(), "hello".getBytes());
		dir = "file:///c/" + root.getName() + "/";
	}

	static void command(int id) throws Exception {
		Emulator.onUi(() -> Registry.activeView().navigate(Config.commandUrl(id), null, null));
	}

	// moves the focus up or down the listing to the link named name
	static void focus(String name) throws Exception {
		Emulator.waitFor(() -> (" " + links() + " ").contains(" " + name + " "), 10000);
		Page p = Registry.activePage();
		int i = 0;
		while (p.linkAt(i, false) != null && !name.equals(p.linkAt(i, false)[1])) {
			i++;
		}
		for (int n = 0; n < 20 && p.focusIndex != i; n++) {
			Emulator.key(p.focusIndex < i ? -2 : -1);
		}
		assertEquals(i, p.focusIndex);
	}

	static String links() {
		Page p = Registry.activePage();
		StringBuilder b = new StringBuilder();
		for (int i = 0; p.linkAt(i, false) != null; i++) {
			b.append(p.linkAt(i, false)[1]).append(' ');
		}
		return b.toString().trim();
	}

	// waits for the page the last command opened (the download dialog is the gateway's page)
	static void settle() throws Exception {
		Emulator.waitFor(() -> Registry.activePage().loaded && !Registry.activePage().loading, 40000);
	}

	static Displayable current() {
		return Display.getDisplay(Browser.instance).getCurrent();
	}

	static void listed(String url, String names) throws Exception {
		Emulator.waitFor(() -> {
			Page p = Registry.activePage();
			return url.equals(p.url) && p.loaded && !p.loading && names.equals(links());
		}, 20000);
	}

	@Test
	public void fileManagerListsEntersCopiesPastesDeletesAndGoesBack() throws Exception {
		folder();
		Page p = Emulator.open(dir);
		assertTrue(p.filePage);
		listed(dir, ".. sub/ a.txt");
		focus("a.txt");
		command(12288);
		focus("sub/");
		Emulator.key(-5);
		listed(dir + "sub/", "..");
		command(12305);
		listed(dir + "sub/", ".. a.txt");
		assertEquals("hello", new String(Files.readAllBytes(new File(root, "sub/a.txt").toPath())));
		// Delete in the menu asks first (a submenu); its Delete deletes
		focus("a.txt");
		Emulator.menu("Delete");
		Emulator.waitFor(() -> Registry.activePage().loaded && "Delete".equals(Registry.activePage().title), 30000);
		assertTrue(new File(root, "sub/a.txt").exists());
		Emulator.key(-2);
		Emulator.key(-5);
		listed(dir + "sub/", "..");
		assertFalse(new File(root, "sub/a.txt").exists());
		command(12321);
		listed(dir, ".. sub/ a.txt");
		// Back (the right soft key) from sub/ takes the panel along: a new folder goes into dir
		focus("sub/");
		Emulator.key(-5);
		listed(dir + "sub/", "..");
		Emulator.key(-7);
		listed(dir, ".. sub/ a.txt");
		Emulator.menu("New folder");
		answer("new");
		listed(dir, ".. new/ sub/ a.txt");
	}

	// Back (the right soft key) to a folder whose file went into sub/ meanwhile shows the folder as it is now
	@Test
	public void backShowsTheFolderAsItIsNow() throws Exception {
		folder();
		Emulator.open(dir);
		focus("sub/");
		Emulator.key(-5);
		listed(dir + "sub/", "..");
		Files.move(new File(root, "a.txt").toPath(), new File(root, "sub/a.txt").toPath());
		Emulator.key(-7);
		listed(dir, ".. sub/");
		// so does the history list, a page the program builds from its own list: it lists the visit made meanwhile
		Emulator.open(Config.commandUrl(45057));
		String before = links();
		Emulator.open(Emulator.site + "second.html?" + System.nanoTime());
		Emulator.key(-7);
		Emulator.waitFor(() -> Config.commandId(Registry.activePage().url) == 45057 && Registry.activePage().loaded && !links().equals(before), 20000);
	}

	// through the folder's menu: marked files are copied together into the second panel's folder
	@Test
	public void marksAndCopiesIntoTheSecondPanel() throws Exception {
		folder();
		Files.write(new File(root, "b.txt").toPath(), "bb".getBytes());
		Emulator.open(dir);
		listed(dir, ".. sub/ a.txt b.txt");
		focus("a.txt");
		Emulator.menu("Mark");
		listed(dir, ".. sub/ * a.txt b.txt");
		focus("b.txt");
		Emulator.menu("Mark");
		listed(dir, ".. sub/ * a.txt * b.txt");
		Emulator.menu("Copy");
		Emulator.menu("Switch panel");
		Emulator.waitFor(() -> Registry.activePage().url.equals("file:///" + Config.panel(1).dir), 10000);
		Emulator.open(dir + "sub/");
		Emulator.menu("Paste");
		listed(dir + "sub/", ".. a.txt b.txt");
		assertEquals("bb", new String(Files.readAllBytes(new File(root, "sub/b.txt").toPath())));
		// back in the first panel, whose marks the paste dropped
		Emulator.menu("Switch panel");
		listed(dir, ".. sub/ a.txt b.txt");
		Emulator.menu("Select all");
		listed(dir, ".. * sub/ * a.txt * b.txt");
		focus("* a.txt");
		Emulator.menu("Unmark");
		listed(dir, ".. * sub/ a.txt * b.txt");
		Emulator.menu("Select none");
		listed(dir, ".. sub/ a.txt b.txt");
		Emulator.menu("Sort by size");
		listed(dir, ".. sub/ b.txt a.txt");
		// b.txt packed into b.txt.zip, deleted, and unpacked again
		focus("b.txt");
		Emulator.menu("Pack");
		listed(dir, ".. sub/ b.txt a.txt b.txt.zip");
		new File(root, "b.txt").delete();
		focus("b.txt.zip");
		Emulator.menu("Unpack");
		Emulator.waitFor(() -> new File(root, "b.txt").length() == 2 && FileUtil.worker == null, 10000);
		assertEquals("bb", new String(Files.readAllBytes(new File(root, "b.txt").toPath())));
		// Attributes (12298) sets the zip's bits and takes it to be moved: Paste in sub/ moves it there
		focus("b.txt.zip");
		Emulator.menu("Attributes");
		focus("sub/");
		Emulator.key(-5);
		listed(dir + "sub/", ".. b.txt a.txt");
		Emulator.menu("Paste");
		listed(dir + "sub/", ".. b.txt a.txt b.txt.zip");
		assertFalse(new File(root, "b.txt.zip").exists());
		Emulator.menu("Sort by name");
		listed(dir + "sub/", ".. a.txt b.txt b.txt.zip");
	}

	// the TextBox the panel asks a name with (not a TextInputBox another test's prompt left), answered OK
	static void answer(String text) throws Exception {
		Emulator.waitFor(() -> current() != null && current().getClass() == TextBox.class, 10000);
		TextBox box = (TextBox) current();
		Emulator.onUi(() -> {
			box.setString(text);
			Config.panel(0).commandAction(new Command("OK", Command.OK, 1), box);
		});
	}

	@Test
	public void makesAFolderRenamesShowsInfoAndAsksBeforeOverwriting() throws Exception {
		folder();
		Files.write(new File(root, "b.txt").toPath(), "bb".getBytes());
		Emulator.open(dir);
		listed(dir, ".. sub/ a.txt b.txt");
		Emulator.menu("New folder");
		answer("new");
		listed(dir, ".. new/ sub/ a.txt b.txt");
		assertTrue(new File(root, "new").isDirectory());
		focus("b.txt");
		command(12291);
		answer("c.txt");
		listed(dir, ".. new/ sub/ a.txt c.txt");
		assertEquals("bb", new String(Files.readAllBytes(new File(root, "c.txt").toPath())));
		command(12330);
		Emulator.waitFor(() -> current() instanceof javax.microedition.lcdui.Alert, 10000);
		String info = ((javax.microedition.lcdui.Alert) current()).getString();
		assertTrue(info, info.contains("\n" + Config.text(365) + "2\n"));
		Emulator.onUi(() -> Config.setCurrent((Displayable) Browser.canvas));
		// c.txt onto a c.txt in new/: the panel asks, and Cancel keeps the file there
		Files.write(new File(root, "new/c.txt").toPath(), "old".getBytes());
		command(12288);
		focus("new/");
		Emulator.key(-5);
		listed(dir + "new/", ".. c.txt");
		command(12305);
		Emulator.waitFor(() -> current() instanceof Form, 10000);
		assertTrue(((javax.microedition.lcdui.StringItem) ((Form) current()).get(0)).getText().endsWith("\n" + Config.text(365) + "2"));
		Emulator.onUi(() -> FileUtil.progress.commandAction(new Command("Cancel", Command.CANCEL, 2), current()));
		Emulator.waitFor(() -> current() == Browser.canvas && FileUtil.worker == null, 10000);
		assertEquals("old", new String(Files.readAllBytes(new File(root, "new/c.txt").toPath())));
		// with nothing focused or marked in new/, Info shows none (not the c.txt chosen in the folder above)
		command(12330);
		Thread.sleep(500);
		assertSame(Browser.canvas, current());
	}

	// pyftpdlib (Debian package python3-pyftpdlib) on 127.0.0.1 serving folder with user u, password p
	static Process ftpServer(File folder, int[] port) throws Exception {
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			port[0] = s.getLocalPort();
		}
		String py = new File("/usr/bin/python3").exists() ? "/usr/bin/python3" : "python3";
		Process p = new ProcessBuilder(py, "-m", "pyftpdlib", "-i", "127.0.0.1", "-p", String.valueOf(port[0]), "-d",
				folder.getPath(), "-w", "-u", "u", "-P", "p").redirectErrorStream(true).redirectOutput(new File(folder.getParentFile(), folder.getName() + ".log")).start();
		Emulator.waitFor(() -> {
			try (java.net.Socket s = new java.net.Socket("127.0.0.1", port[0])) {
				return true;
			} catch (Exception e) {
				return false;
			}
		}, 20000);
		return p;
	}

	@Test
	public void ftpClientLogsInListsAndDownloadsIntoThePanelFolder() throws Exception {
		folder();
		File remote = new File(root, "sub");
		Files.write(new File(remote, "f.txt").toPath(), "remote".getBytes());
		int[] port = new int[1];
		Process server = ftpServer(remote, port);
		try {
			Files.write(new File(root, "b.txt").toPath(), "longer text".getBytes());
			Emulator.open(dir);
			// nothing marked: Upload sends the focused b.txt, not a.txt that Mark chose before
			focus("a.txt");
			Emulator.menu("Mark");
			listed(dir, ".. sub/ * a.txt b.txt sub.log");
			Emulator.menu("Unmark");
			listed(dir, ".. sub/ a.txt b.txt sub.log");
			focus("b.txt");
			// the address fills the connection form, whose Connect logs in
			Emulator.onUi(() -> Browser.canvas.open("ftp://u:p@127.0.0.1:" + port[0] + "/"));
			BookmarksTest.waitPage(Config.commandUrl(53356));
			focus("Connect");
			Emulator.key(-5);
			String list = Config.commandUrl(53360);
			listed(list, "f.txt  6");
			int depth = Registry.activeView().history.size();
			focus("f.txt  6");
			Emulator.key(-5);
			Emulator.waitFor(() -> new File(root, "f.txt").exists() && Config.ftp.done, 20000);
			// the download leaves the view on the list, visiting no folder page that Back would show
			listed(list, "f.txt  6");
			assertEquals(depth, Registry.activeView().history.size());
			assertEquals("remote", new String(Files.readAllBytes(new File(root, "f.txt").toPath())));
			// the list's menu: Upload sends the folder's focused b.txt, the list sorts by size and by name,
			// Connection shows the server's greeting, Disconnect logs out
			Emulator.menu("Upload");
			listed(list, "b.txt  11 f.txt  6");
			assertEquals("longer text", new String(Files.readAllBytes(new File(remote, "b.txt").toPath())));
			Emulator.menu("Sort by size");
			listed(list, "f.txt  6 b.txt  11");
			Emulator.menu("Sort by name");
			listed(list, "b.txt  11 f.txt  6");
			Emulator.menu("Connection");
			Emulator.waitFor(() -> current() instanceof javax.microedition.lcdui.Alert, 10000);
			assertTrue(current().getTitle().startsWith("127.0.0.1:" + port[0] + "\n"));
			assertEquals("Connection", alert());
			Emulator.menu("Disconnect");
			Emulator.waitFor(() -> Config.ftp.connection == null, 10000);
			// a wrong password typed into the form: the server's 530 reply is shown
			Emulator.onUi(() -> Browser.canvas.open("ftp://127.0.0.1/"));
			BookmarksTest.waitPage(Config.commandUrl(53356));
			Emulator.fill("127.0.0.1", "" + port[0], "u", "wrong");
			focus("Connect");
			Emulator.key(-5);
			Emulator.waitFor(() -> current() instanceof javax.microedition.lcdui.Alert, 20000);
			String error = ((javax.microedition.lcdui.Alert) current()).getString();
			assertTrue(error, error.startsWith("530"));
			Emulator.onUi(() -> Config.setCurrent((Displayable) Browser.canvas));
		} finally {
			server.destroy();
		}
	}

	// 45066 takes the focused link; the download page (17457, the server's) queues it with 17457 and the
	// next one (17458) starts the manager with 45068; the file goes to the first root. The same again, without overwrite, fails.
	@Test
	public void downloadsTheFocusedLinkIntoTheFileStore() throws Exception {
		File target = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/t4get.txt");
		target.delete();
		try {
			Emulator.open(Emulator.site + "files/index.html");
			for (int i = 0; i < 2; i++) {
				int n = Audio.items.size();
				focus("A file");
				command(45066);
				focus("Download");
				Emulator.key(-5);
				focus("Start");
				Emulator.key(-5);
				Emulator.waitFor(() -> Audio.items.size() > n && !Audio.running, 20000);
				EditField item = (EditField) Audio.items.elementAt(n);
				assertEquals("file:///c/t4get.txt", item.getPath());
				assertTrue(i == 0 ? item.isComplete() : item.isFailed());
				assertEquals("downloaded\n", new String(Files.readAllBytes(target.toPath())));
				Emulator.open(Emulator.site + "files/index.html");
			}
			command(45109);
			Emulator.waitFor(() -> Config.commandId(Registry.activePage().url) == 17456 && Registry.activePage().loaded && !CommandTask.running, 10000);
			// the list draws the downloads from the first (on this small screen the detail panel leaves room for one)
			javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(Registry.screenWidth, Registry.screenHeight);
			Emulator.onUi(() -> Browser.canvas.paint(screen.getGraphics()));
			ProgressView list = Registry.activeView().progressView;
			assertEquals(0, list.hitStart);
			assertTrue(list.hitEnd >= 0);
			// Up to the first row, Down to the second: the list shows it selected and its commands take it
			for (int k = Audio.items.size(); k > 0; k--) {
				Emulator.key(-1);
			}
			// the first, a good download: "OK" and no "Error" under it
			java.util.List<String> shown = ScreensTest.texts(Browser.canvas);
			assertTrue(shown.toString(), shown.contains(Config.text(0)) && !shown.contains(Config.text(38)));
			Emulator.key(-2);
			Emulator.onUi(() -> Browser.canvas.paint(screen.getGraphics()));
			assertEquals(1, list.selectedIndex);
			assertSame(Audio.items.elementAt(1), Audio.selected());
			// Remove finished asks, then takes the finished downloads out of the list and keeps the failed one;
			// Remove asks, then takes the selected row out
			Object failed = Audio.items.lastElement();
			BookmarksTest.ok(BookmarksTest.menuDialog("Remove finished"));
			assertTrue(Audio.items.contains(failed));
			for (Object o : Audio.items) {
				assertFalse(((EditField) o).isComplete());
			}
			Emulator.key(-1);
			Object row = Audio.selected();
			BookmarksTest.ok(BookmarksTest.menuDialog("Remove"));
			assertFalse(Audio.items.contains(row));
		} finally {
			target.delete();
		}
	}

	// a link to a file that is no page (pack.zip): the gateway answers with its link, which Download in
	// the menu takes to the download pages; Download and Start fetch it into the first root. Then an
	// image shown as a page, which has no links: Download takes its address, not the zip's again
	@Test
	public void aLinkToAFileThatIsNoPageIsOfferedForDownload() throws Exception {
		Emulator.open(Emulator.site + "files/index.html");
		focus("A zip");
		Emulator.key(-5);
		listed(Emulator.site + "files/pack.zip", "pack.zip");
		for (String name : new String[] { "files/pack.zip", "browse/dot.png" }) {
			File target = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/" + name.substring(6));
			target.delete();
			if (name.endsWith(".png")) {
				Emulator.open(Emulator.site + name);
			}
			// as the page says: Menu, Download (nothing has the focus)
			Emulator.menu("Download");
			for (String link : new String[] { "Download", "Start" }) {
				focus(link);
				Emulator.key(-5);
			}
			byte[] file = Emulator.class.getResourceAsStream("/site/" + name).readAllBytes();
			Emulator.waitFor(() -> target.length() == file.length && !Audio.running, 20000);
			assertArrayEquals(file, Files.readAllBytes(target.toPath()));
			target.delete();
		}
	}

	// Copy link on a file in its folder gives the file's address; typed into the form's file field,
	// Upload (53339) in the menu sends the file as field 9
	@Test
	public void uploadsAFileToTheGatewayAsField9() throws Exception {
		folder();
		Emulator.open(dir);
		focus("a.txt");
		Emulator.menu("Copy link");
		Emulator.waitFor(() -> current() instanceof javax.microedition.lcdui.Alert, 10000);
		assertEquals(dir + "a.txt", TextInputBox.lastValue);
		Emulator.waitFor(() -> current() == Browser.canvas, 10000);
		Emulator.open(Emulator.site + "files/index.html");
		focus("A file");
		Emulator.fill(TextInputBox.lastValue);
		Emulator.menu("Upload");
		Emulator.waitFor(() -> current() instanceof javax.microedition.lcdui.Alert, 20000);
		assertEquals("Upload up: a.txt, 5 bytes", ((javax.microedition.lcdui.Alert) current()).getString());
		Emulator.onUi(() -> Config.setCurrent((Displayable) Browser.canvas));
	}

	// the folder chooser's URLs: cwd: sets its folder ("..": up one), mkdir: asks a name and makes the folder there
	@Test
	public void folderChooserChangesFolderAndMakesOne() throws Exception {
		folder();
		String path = dir.substring(8);
		Emulator.open(dir);
		cwd(path + "sub/");
		assertEquals(path + "sub/", FileUtil.directory);
		cwd("..");
		assertEquals(path, FileUtil.directory);
		Emulator.onUi(() -> Registry.activeView().navigate("mkdir:", null, null));
		Emulator.waitFor(() -> current() instanceof TextInputBox, 10000);
		TextInputBox box = (TextInputBox) current();
		Page shown = Registry.activePage();
		Emulator.onUi(() -> {
			box.setString("made");
			Browser.canvas.commandAction(Registry.commands[0], box);
		});
		Emulator.waitFor(() -> new File(root, "made").isDirectory(), 10000);
		reloaded(shown);
		cwd("/");
		assertNull(FileUtil.directory);
	}

	static void cwd(String arg) throws Exception {
		Page shown = Registry.activePage();
		Emulator.onUi(() -> Registry.activeView().navigate("cwd:" + arg, null, null));
		reloaded(shown);
	}

	// a cwd: reloads the view on a thread of its own: the next step waits for the new page
	static void reloaded(Page before) throws Exception {
		Emulator.waitFor(() -> Registry.activePage() != before && Registry.activePage().loaded && !Registry.activePage().loading, 10000);
	}

	// a server of its own: a page linking t4slow.bin, 4096 bytes whose second half waits for the latch
	static HttpServer slowServer(CountDownLatch rest) throws Exception {
		HttpServer http = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/t4slow.html", ex -> {
			byte[] b = "<html><head><title>Slow</title></head><body><a href=\"t4slow.bin\">slow</a></body></html>".getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		http.createContext("/t4slow.bin", ex -> {
			ex.sendResponseHeaders(200, 4096);
			try {
				ex.getResponseBody().write(new byte[2048]);
				ex.getResponseBody().flush();
				rest.await(30, java.util.concurrent.TimeUnit.SECONDS);
				ex.getResponseBody().write(new byte[2048]);
			} catch (Exception e) {
			}
			ex.close();
		});
		http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		http.start();
		return http;
	}

	// 53301 cancels the running download (it is paused); 53300 on a paused one queues it again
	@Test
	public void cancelsAndResumesARunningDownload() throws Exception {
		CountDownLatch rest = new CountDownLatch(1);
		HttpServer http = slowServer(rest);
		File target = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/t4slow.bin");
		target.delete();
		try {
			Emulator.open("http://127.0.0.1:" + http.getAddress().getPort() + "/t4slow.html");
			focus("slow");
			command(45066);
			settle();
			command(17457);
			settle();
			command(45068);
			Emulator.waitFor(() -> EditField.active != null && EditField.active.url.endsWith("t4slow.bin") && EditField.active.getReceived() >= 2048, 20000);
			// the list is saved as at exit (Browser.finish) while the item runs
			Browser.finish(false);
			EditField running = EditField.active;
			command(53301);
			assertTrue(running.isPaused());
			// the worker leaves its read loop with the next block
			rest.countDown();
			Emulator.waitFor(() -> !Audio.running, 20000);
			assertTrue(running.isPaused());
			// a new start reads the list back (Config.load): the item comes back paused
			int n = Audio.items.size();
			Audio.items.removeAllElements();
			Config.readDownloads();
			assertEquals(n, Audio.items.size());
			EditField item = (EditField) Audio.items.lastElement();
			assertEquals(running.url, item.url);
			assertTrue(item.isPaused());
			// the list cursor on the item, as the download list moves it; pause again resumes it
			Audio.queue.index = Audio.items.indexOf(item);
			command(53300);
			Emulator.waitFor(() -> item.isComplete(), 20000);
			assertEquals(4096, target.length());
		} finally {
			rest.countDown();
			http.stop(0);
			target.delete();
		}
	}

	// a finished download (as the worker leaves it) of name into the test's folder, at the end of the list
	static EditField finished(String name) {
		EditField item = new EditField(Emulator.site + name, name, dir, false, false, false);
		item.phase = 3;
		Audio.items.addElement(item);
		return item;
	}

	// the downloads list, its cursor moved with Down onto item
	static void downloads(EditField item) throws Exception {
		command(45109);
		Emulator.waitFor(() -> Config.commandId(Registry.activePage().url) == 17456 && Registry.activePage().loaded && !CommandTask.running, 10000);
		for (int n = 0; n < 2 * Audio.items.size() && Audio.selected() != item; n++) {
			Emulator.key(-2);
		}
		assertSame(item, Audio.selected());
	}

	// Remove finished while a download runs: the cursor stays on the failed row below the running one, Up
	// and Down move over the two, and Remove takes the focused one
	@Test
	public void removeFinishedWhileADownloadRunsLeavesTheCursorOnTheRowsThatStay() throws Exception {
		folder();
		CountDownLatch rest = new CountDownLatch(1);
		HttpServer http = slowServer(rest);
		try {
			for (int i = 0; i < 3; i++) {
				finished("f" + i + ".txt");
			}
			// the running one as the download dialog queues it and Start starts it
			Audio.current = "http://127.0.0.1:" + http.getAddress().getPort() + "/t4slow.bin";
			Audio.fileName = "";
			Audio.folder = dir;
			command(45068);
			Emulator.waitFor(() -> EditField.active != null && EditField.active.folder == dir && EditField.active.getReceived() >= 2048, 20000);
			EditField running = EditField.active;
			EditField failed = finished("gone.txt");
			failed.phase = 4;
			downloads(failed);
			BookmarksTest.ok(BookmarksTest.menuDialog("Remove finished"));
			assertSame(failed, Audio.selected());
			Emulator.key(-1);
			assertSame(running, Audio.selected());
			Emulator.key(-2);
			assertSame(failed, Audio.selected());
			BookmarksTest.ok(BookmarksTest.menuDialog("Remove"));
			assertFalse(Audio.items.contains(failed));
			assertTrue(Audio.items.contains(running));
		} finally {
			rest.countDown();
			Emulator.waitFor(() -> !Audio.running, 20000);
			http.stop(0);
		}
		Emulator.open(Emulator.startUrl);
	}

	// Open in the downloads list's menu on a finished tune plays it in the player, as the folder's Open does
	@Test
	public void openOnAFinishedTunePlaysIt() throws Exception {
		folder();
		javax.sound.midi.Sequence q = new javax.sound.midi.Sequence(javax.sound.midi.Sequence.PPQ, 24);
		javax.sound.midi.Track t = q.createTrack();
		t.add(new javax.sound.midi.MidiEvent(new javax.sound.midi.ShortMessage(0x90, 60, 90), 0));
		t.add(new javax.sound.midi.MidiEvent(new javax.sound.midi.ShortMessage(0x80, 60, 0), 48));
		javax.sound.midi.MidiSystem.write(q, 0, new File(root, "tune.mid"));
		downloads(finished("tune.mid"));
		Emulator.menu("Open");
		Emulator.waitFor(() -> Browser.canvas.playerActive, 10000);
		Emulator.waitFor(() -> !Browser.canvas.playerActive, 10000);
		// the player's thread ends within its 250 ms poll
		Thread.sleep(300);
		Emulator.open(Emulator.startUrl);
	}

	// Install (522) on a finished download hands its file to the phone and keeps the file
	@Test
	public void installHandsAFinishedDownloadToThePhone() throws Exception {
		folder();
		downloads(finished("a.txt"));
		java.util.List<String> asked = new java.util.ArrayList<>();
		org.microemu.app.ui.Message.addListener((level, title, text, e) -> asked.add(text));
		command(522);
		Emulator.waitFor(() -> !asked.isEmpty(), 5000);
		assertTrue(asked.get(0), asked.get(0).endsWith(" " + dir + "a.txt"));
		assertTrue(new File(root, "a.txt").exists());
		Emulator.open(Emulator.startUrl);
	}

	static String alert() throws Exception {
		Emulator.waitFor(() -> current() instanceof javax.microedition.lcdui.Alert && Registry.activePage().loaded && !Registry.activePage().loading, 20000);
		String text = ((javax.microedition.lcdui.Alert) current()).getString();
		Emulator.onUi(() -> Config.setCurrent((Displayable) Browser.canvas));
		return text;
	}

	// The sync page (49) without an account is the gateway's login form; its submit puts the
	// account into the sync block, and myopera:login sends every bookmark in it. The gateway keeps
	// them and answers with the account's bookmarks and a type 12 note.
	@Test
	public void logsInAndSyncsTheBookmarksWithTheGateway() throws Exception {
		String user = "t4-" + System.nanoTime();
		Emulator.open(Emulator.site + "second.html");
		command(12352);
		Emulator.waitFor(() -> Config.bookmarks.nodes.size() > 0, 10000);
		Emulator.open(Config.commandUrl(49));
		try {
			Emulator.fill(user, "pw");
			Emulator.key(-2);
			Emulator.key(-5);
			BookmarksTest.waitPage("myopera:login");
			// the new account keeps each address once (folders have none)
			int n = Config.bookmarks.nodes.size();
			java.util.Set<Object> urls = new java.util.HashSet<>();
			for (int i = 0; i < n; i++) {
				urls.add(((Object[]) Config.bookmarks.nodes.elementAt(i))[0]);
			}
			urls.remove("");
			assertEquals("Sync: " + n + " bookmarks received from " + Registry.deviceName + ", " + urls.size() + " new", alert());
			Page p = Registry.activePage();
			int i = 0;
			while (p.linkAt(i, false) != null && !(Emulator.site + "second.html").equals(p.linkAt(i, false)[0])) {
				i++;
			}
			assertNotNull(p.linkAt(i, false));
			// a second login in the session sends the account again: refused with another
			// password, taken with the right one; then it logs out
			for (String pw : new String[] { "other", "pw" }) {
				Emulator.open(Config.commandUrl(49));
				Emulator.fill(user, pw);
				Emulator.key(-2);
				Emulator.key(-5);
				BookmarksTest.waitPage("myopera:login");
				assertTrue(alert().startsWith(pw.equals("pw") ? "Sync: " + n + " bookmarks received" : "Sync: wrong password for " + user));
			}
			Emulator.open("myopera:logout");
			assertEquals("Sync: " + user + " logged out", alert());
		} finally {
			Registry.userName = Registry.password = Registry.deviceName = null;
		}
	}
}
