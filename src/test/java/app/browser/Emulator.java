package app.browser;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import com.sun.net.httpserver.HttpServer;

/*
 * Starts, once for all tests of a run, the stand-in gateway (stubs/gateway), an HTTP server on
 * 127.0.0.1 with the pages of src/test/resources/site, and the MIDlet in MicroEmulator's headless
 * mode with a JAD that points it at that gateway, as run.sh does.
 */
final class Emulator {
	static String site;
	/** the URL of the page the MIDlet showed first */
	static String startUrl;

	static synchronized void start() throws Exception {
		if (site != null) {
			return;
		}
		Path dir = Files.createTempDirectory("browser-test");
		File pub = dir.resolve("key.hex").toFile();
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String[] args = { String.valueOf(port), "--keys", dir.resolve("keys").toString(), "--pub", pub.toString() };
		Thread server = new Thread(() -> {
			try {
				gateway.Gateway.main(args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		server.setDaemon(true);
		server.start();
		waitFor(() -> pub.length() > 0, 60000);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			try (InputStream in = Emulator.class.getResourceAsStream("/site" + ex.getRequestURI().getPath())) {
				byte[] b = in == null ? new byte[0] : in.readAllBytes();
				ex.sendResponseHeaders(in == null ? 404 : 200, b.length);
				ex.getResponseBody().write(b);
			}
			ex.close();
		});
		http.start();
		String jad = new String(Files.readAllBytes(Path.of("browser.jad.in")))
				.replace("@PORT@", String.valueOf(port)).replace("@KEY@", new String(Files.readAllBytes(pub.toPath())).trim());
		Path jadFile = dir.resolve("browser.jad");
		Files.write(jadFile, jad.getBytes());
		System.setProperty("java.awt.headless", "true");
		// a fresh home per run: MicroEmulator's config and JSR-75 root (~/.microemulator/filesystem)
		System.setProperty("user.home", dir.toString());
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad",
				jadFile.toString(), "app.browser.Browser" });
		waitFor(() -> Browser.canvas != null && Registry.activePage() != null && Registry.activePage().loaded, 60000);
		startUrl = Registry.activePage().url;
		site = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	/** Runs r on the MIDlet's event thread and waits for it; what r throws fails the test. */
	static void onUi(Runnable r) throws Exception {
		Object done = new Object();
		boolean[] ran = new boolean[1];
		Throwable[] thrown = new Throwable[1];
		synchronized (done) {
			Display.getDisplay(Browser.instance).callSerially(() -> {
				try {
					r.run();
				} catch (Throwable e) {
					thrown[0] = e;
				}
				synchronized (done) {
					ran[0] = true;
					done.notifyAll();
				}
			});
			while (!ran[0]) {
				done.wait(10000);
			}
		}
		if (thrown[0] != null) {
			throw new AssertionError(thrown[0]);
		}
	}

	static void key(int keyCode) throws Exception {
		onUi(() -> {
			Browser.canvas.keyPressed(keyCode);
			Browser.canvas.keyReleased(keyCode);
		});
	}

	static void waitFor(BooleanSupplier c, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!c.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
		}
	}

	/** Types each text into the next field of the active page as the user does: down, fire, the text, OK. */
	static void fill(String... texts) throws Exception {
		for (String text : texts) {
			key(-2);
			key(-5);
			waitFor(() -> Browser.display.getCurrent() instanceof TextInputBox, 10000);
			TextInputBox box = (TextInputBox) Browser.display.getCurrent();
			onUi(() -> {
				box.setString(text);
				Browser.canvas.commandAction(Registry.commands[0], box);
			});
			waitFor(() -> Browser.display.getCurrent() == Browser.canvas, 10000);
		}
	}

	/** Opens the menu with the left soft key (on the input box its Menu command) and fires its entry label, as the user does. */
	static void menu(String label) throws Exception {
		BrowserView below = Registry.activeView();
		if (Browser.display.getCurrent() instanceof TextInputBox box) {
			onUi(() -> Browser.canvas.commandAction(Registry.commands[9], box));
		} else {
			key(-6);
		}
		BrowserView menu = Registry.activeView();
		waitFor(() -> menu != below && menu.page != null && menu.page.loaded && !menu.page.loading, 30000);
		Page p = menu.page;
		for (int i = 0; i < 80 && (p.focusIndex < 0 || !label.equals(p.linkAt(p.focusIndex, false)[1])); i++) {
			key(-2);
		}
		key(-5);
	}

	/** Opens url in the active view and waits until its page is shown. */
	static Page open(String url) throws Exception {
		onUi(() -> Browser.canvas.open(url));
		waitFor(() -> {
			Page p = Registry.activePage();
			return p != null && p.loaded && !p.loading && url.equals(p.url);
		}, 60000);
		return Registry.activePage();
	}
}
