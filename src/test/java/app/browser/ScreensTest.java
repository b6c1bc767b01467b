package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/*
 * Jobs 16-22 and 28-33: display toggles, settings and about, the colour editor, the key test, the
 * media player and image viewer, PNG/BMP encoding, SMS, clipboard, the text input box, forms and
 * popups, page info and source, the tel: hand-off.
 */
public class ScreensTest {
	static File dir;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		dir = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/ScreensTest");
		dir.mkdirs();
	}

	@After
	public void back() throws Exception {
		Emulator.onUi(() -> {
			Registry.clearAll();
			Config.setCurrent(Browser.canvas);
		});
	}

	static void command(int id) throws Exception {
		command(Config.commandUrl(id));
	}

	static void command(String url) throws Exception {
		Emulator.onUi(() -> Registry.activeView().navigate(url, null, null));
	}

	static Displayable current() {
		return Browser.display.getCurrent();
	}

	static Alert waitAlert() throws Exception {
		Emulator.waitFor(() -> current() instanceof Alert, 10000);
		return (Alert) current();
	}

	/** What the phone's editor does as the user types: the box holds text. */
	static void type(TextInputBox box, String text) {
		box.setChars(text.toCharArray(), 0, text.length());
	}

	/** Whether a painted string (its colour in hex, a blank, the text) reads on each of the theme colours bg. */
	static boolean reads(String painted, int... bg) {
		int fg = brightness(Integer.parseInt(painted.substring(0, painted.indexOf(' ')), 16));
		for (int c : bg) {
			if (Math.abs(fg - brightness(Config.colors[c])) < 125) {
				return false;
			}
		}
		return true;
	}

	static int brightness(int c) {
		return ((c >> 16 & 255) * 299 + (c >> 8 & 255) * 587 + (c & 255) * 114) / 1000;
	}

	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The strings d paints. */
	static List<String> texts(Displayable d) throws Exception {
		return texts(d, 0);
	}

	/** The strings d (a screen or a page) paints; with 1 each after its colour in hex and a blank, with 2 after its y. */
	static List<String> texts(Object d, int with) throws Exception {
		List<String> s = new ArrayList<>();
		org.microemu.device.j2se.J2SEMutableImage m = new org.microemu.device.j2se.J2SEMutableImage(240, 320);
		java.awt.Graphics2D g2 = (java.awt.Graphics2D) m.getImage().getGraphics();
		g2.setClip(0, 0, 240, 320);
		Graphics g = new org.microemu.device.j2se.J2SEDisplayGraphics(g2, m) {
			public void drawString(String t, int x, int y, int a) {
				s.add(with == 1 ? Integer.toHexString(getColor()) + " " + t : with == 2 ? y + " " + t : t);
			}
		};
		Emulator.onUi(() -> {
			if (d instanceof Page) {
				((Page) d).paintAt(g, 0, 0);
			} else if (d instanceof MediaPlayerCanvas) {
				((MediaPlayerCanvas) d).paint(g);
			} else {
				((Registry) d).paint(g);
			}
		});
		return s;
	}

	@Test
	public void displayTogglesChangeTheLayoutAndSayOnOrOff() throws Exception {
		Emulator.open(Config.commandUrl(144));
		int h = Browser.canvas.headerHeight;
		// the settings page's Toolbar link
		BookmarksTest.focus(Config.commandUrl(8205));
		Emulator.key(-5);
		assertEquals(h - Registry.barHeight, Browser.canvas.headerHeight);
		command(8205);
		assertEquals(h, Browser.canvas.headerHeight);
		command(45110);
		assertEquals(0, Browser.canvas.headerHeight);
		command(45110);
		assertEquals(h, Browser.canvas.headerHeight);
		boolean sound = Config.soundEnabled;
		command(45060);
		Alert a = waitAlert();
		assertEquals(!sound, Config.soundEnabled);
		assertEquals(Config.text(sound ? 456 : 455), a.getString());
		assertEquals(Config.text(631), a.getTitle());
		command(45060);
		assertEquals(sound, Config.soundEnabled);
	}

	// Job 17: the start page's Settings link opens the settings page (144); a setting's link
	// switches that setting and says so
	@Test
	public void settingsPageFromTheStartPageSwitchesASetting() throws Exception {
		Emulator.open(Config.commandUrl(45056));
		BookmarksTest.focus(Config.commandUrl(144));
		Emulator.key(-5);
		BookmarksTest.waitPage(Config.commandUrl(144));
		boolean cookies = Config.cookies;
		BookmarksTest.focus(Config.commandUrl(45096));
		Emulator.key(-5);
		assertEquals(Config.text(480), waitAlert().getTitle());
		assertEquals(!cookies, Config.cookies);
		command(45096);
		// the switch's name is the title, On or Off the text, as for every switch
		back();
		BookmarksTest.focus(Config.commandUrl(45095));
		Emulator.key(-5);
		assertEquals(Config.text(13), waitAlert().getTitle());
		command(45095);
	}

	// Job 17: Reset on the settings page asks first; its OK puts the settings back to their
	// defaults and opens the start page
	@Test
	public void resetFromTheSettingsPageRestoresTheDefaults() throws Exception {
		Config.cookies = false;
		BookmarksTest.screen(144);
		BookmarksTest.focus("dialog:" + Config.commandUrl(32));
		BrowserView settings = Registry.activeView();
		Emulator.key(-5);
		BookmarksTest.ok(BookmarksTest.shown(settings));
		BookmarksTest.waitPage(Config.commandUrl(45056));
		assertTrue(Config.cookies);
		// the page cache keeps its folder: a page visited now is cached there, in no "null..." file at the top
		String page = Emulator.site + "second.html?" + System.nanoTime();
		Emulator.open(page);
		Emulator.waitFor(() -> BookmarksTest.cached(page), 10000);
		File top = new File(System.getProperty("user.home"), ".microemulator/filesystem");
		assertEquals(0, top.list((d, n) -> n.startsWith("null")).length);
	}

	@Test
	public void aboutShowsNameVersionAndVendor() throws Exception {
		command(45067);
		assertTrue(waitAlert().getString().startsWith("Browser 1.0.0\nBrowser developers"));
	}

	// 53346 shows the port of the gateway the client connects to (the JAD's Gateway-1)
	@Test
	public void serverPortShowsTheGatewaysPort() throws Exception {
		String gateway = Config.getAppProperty("Gateway-1");
		command(53346);
		assertEquals(gateway.substring(gateway.lastIndexOf(':')), waitAlert().getString());
	}

	// Job 18: Settings -> Colours lists the theme colours; the editor on one saves it into the table,
	// which the dialog's Cancel (right soft key) puts back and its OK keeps, also after a restart
	@Test
	public void colourEditorFromTheSettingsSavesAThemeColour() throws Exception {
		Emulator.open(Config.commandUrl(144));
		int old = Config.customColors[1];
		java.lang.reflect.Method read = Config.class.getDeclaredMethod("readOptions", byte[].class);
		java.lang.reflect.Method store = Config.class.getDeclaredMethod("readStore", String.class);
		read.setAccessible(true);
		store.setAccessible(true);
		// the stores written as at exit (Browser.finish), so nothing earlier is left to write
		Browser.finish(false);
		try {
			for (int softKey : new int[] { -7, -6 }) {
				BookmarksTest.focus(Config.concat("dialog:", Config.commandUrl(535)));
				Emulator.key(-5);
				Emulator.waitFor(() -> Config.commandId(Registry.activePage().url) == 535 && Registry.activePage().loaded, 10000);
				Emulator.key(-2);
				Emulator.key(-2);
				Emulator.key(-5);
				Emulator.waitFor(() -> current() instanceof MediaPlayerCanvas, 5000);
				MediaPlayerCanvas editor = (MediaPlayerCanvas) current();
				Command save = (Command) field(editor, "saveCommand");
				Emulator.onUi(() -> {
					editor.keyPressed(-1);
					editor.commandAction(save, editor);
				});
				assertEquals(old + 0x100000 & 0xFFFFFF, Config.customColors[1]);
				Emulator.waitFor(() -> current() == Browser.canvas, 5000);
				BrowserView dialog = Registry.activeView();
				// the dialog's row shows the value just saved
				Emulator.waitFor(() -> FilesTest.links().contains(Config.concat("2. #", Config.toHex(Config.customColors[1]))), 5000);
				Emulator.key(softKey);
				Emulator.waitFor(() -> Registry.activeView() != dialog, 10000);
				// exit, and the options read as at the next start (Config.load)
				Browser.finish(false);
				Config.customColors[1] = 0;
				read.invoke(null, store.invoke(null, "opts"));
				assertEquals(softKey == -7 ? old : old + 0x100000 & 0xFFFFFF, Config.customColors[1]);
			}
		} finally {
			Config.customColors[1] = old;
		}
	}

	// The page paints its text and links with the theme's text and link colours (entries 1 and 3
	// of the Colours dialog)
	@Test
	public void pagePaintsWithTheThemeColours() throws Exception {
		int text = Config.colors[0], link = Config.colors[2];
		Config.colors[0] = 0x203040;
		Config.colors[2] = 0xee0000;
		try {
			List<String> s = texts(Emulator.open(Emulator.site + "index.html"), 1);
			assertTrue(s.toString(), s.contains("203040 Welcome") && s.contains("ee0000 Second page"));
		} finally {
			Config.colors[0] = text;
			Config.colors[2] = link;
		}
	}

	@Test
	public void colourEditorDigitsAndSaveWriteTheColour() throws Exception {
		TextInputBox box = new TextInputBox("Colour", "#102030", 16, 16, 0, false);
		MediaPlayerCanvas editor = new MediaPlayerCanvas(0x102030, "Colour", box, Registry.activeView());
		Emulator.onUi(() -> {
			Config.setCurrent(editor);
			editor.keyPressed(-4);
			editor.keyPressed(-1);
			editor.keyPressed(-4);
			editor.keyPressed(-4);
			editor.keyPressed(-2);
		});
		List<String> s = texts(editor);
		assertTrue(s.toString(), s.contains("102030"));
		Command save = (Command) field(editor, "saveCommand");
		Emulator.onUi(() -> editor.commandAction(save, editor));
		assertEquals("#112f30", box.getText());
		Emulator.waitFor(() -> current() == box, 5000);
	}

	@Test
	public void keyTestShowsTheKeyAndZeroReturns() throws Exception {
		command(53280);
		Emulator.waitFor(() -> current() instanceof MediaPlayerCanvas, 10000);
		MediaPlayerCanvas t = (MediaPlayerCanvas) current();
		Emulator.onUi(() -> t.keyPressed(53));
		List<String> s = texts(t);
		assertTrue(s.toString(), s.contains("Keycode: 53"));
		assertTrue(s.toString(), s.contains("Label: " + Browser.canvas.getKeyLabel(53)));
		assertTrue(s.toString(), s.contains("Event: pressed"));
		Emulator.onUi(() -> t.keyPressed(48));
		Emulator.waitFor(() -> current() == Browser.canvas, 5000);
	}

	static byte[] wav(int seconds) throws Exception {
		byte[] pcm = new byte[8000 * seconds];
		for (int i = 0; i < pcm.length; i++) {
			pcm[i] = (byte) (i / 10 % 2 == 0 ? 0x60 : 0xA0);
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000, 8, 1, false, false), pcm.length),
				AudioFileFormat.Type.WAVE, o);
		return o.toByteArray();
	}

	/*
	 * MicroEmulator's WAV player reports CLOSED while it plays: the player setting for such phones is
	 * on. It plays on the stand-in sound device (stubs/sound): a short file to its end, a longer one
	 * until the right soft key stops it.
	 */
	@Test
	public void mediaPlayerPlaysAWavFileAndTheRightSoftKeyStopsIt() throws Exception {
		Files.write(new File(dir, "short.wav").toPath(), wav(1));
		Files.write(new File(dir, "tone.wav").toPath(), wav(3));
		Config.closedMeansPlaying = true;
		Emulator.onUi(() -> Config.panel(0).open("c/ScreensTest/short.wav"));
		Emulator.waitFor(() -> Browser.canvas.playerActive, 10000);
		long start = System.currentTimeMillis();
		Emulator.waitFor(() -> !Browser.canvas.playerActive, 5000);
		assertTrue(System.currentTimeMillis() - start >= 900);
		// the player's thread ends within its 250 ms poll
		Thread.sleep(300);
		Emulator.onUi(() -> Config.panel(0).open("c/ScreensTest/tone.wav"));
		Emulator.waitFor(() -> Browser.canvas.playerActive, 10000);
		MediaPlayerCanvas p = Audio.currentSound;
		Clip clip = (Clip) field(field(p, "player"), "clip");
		Emulator.waitFor(clip::isRunning, 5000);
		assertTrue(texts(Browser.canvas).contains("tone.wav"));
		Emulator.key(-7);
		assertFalse(Browser.canvas.playerActive);
		assertFalse(clip.isRunning());
		Emulator.waitFor(() -> p.started && !p.playing, 5000);
		Config.closedMeansPlaying = false;
	}

	// A MIDI file opened in its folder plays in the player screen: the file's name in the panel, the
	// player's soft bar (Back OK Cancel) at the bottom; when it has played, the folder's soft keys again.
	// Back leaves it playing; Open again stops it and shows the player again.
	@Test
	public void midiPlayerShowsTheNameAndItsSoftBarAtTheBottomThenTheFoldersSoftKeys() throws Exception {
		javax.sound.midi.Sequence q = new javax.sound.midi.Sequence(javax.sound.midi.Sequence.PPQ, 24);
		javax.sound.midi.Track t = q.createTrack();
		t.add(new javax.sound.midi.MidiEvent(new javax.sound.midi.ShortMessage(0x90, 60, 90), 0));
		t.add(new javax.sound.midi.MidiEvent(new javax.sound.midi.ShortMessage(0x80, 60, 0), 96));
		// alone in its folder, the list the player goes on with
		new File(dir, "midi").mkdir();
		javax.sound.midi.MidiSystem.write(q, 0, new File(dir, "midi/tune.mid"));
		Emulator.open("file:///c/ScreensTest/midi/");
		FilesTest.focus("tune.mid");
		Emulator.menu("Open");
		Emulator.waitFor(() -> Browser.canvas.playerActive, 10000);
		MediaPlayerCanvas left = Audio.currentSound;
		Emulator.key(-6);
		assertTrue(field(left, "player") != null);
		Emulator.menu("Open");
		Emulator.waitFor(() -> Browser.canvas.playerActive && Audio.currentSound != left, 10000);
		assertTrue(field(left, "player") == null);
		int bar = Registry.screenHeight - Registry.softBarHeight + 2;
		List<String> s = texts(Browser.canvas, 2);
		assertTrue(s.toString(), s.contains(bar + " Back") && s.contains(bar + " Cancel") && s.stream().anyMatch(r -> r.endsWith(" tune.mid")));
		// the name and the time under it read on the panel (its gradient runs from colour 6 to 4)
		s = texts(Browser.canvas, 1);
		int name = s.indexOf(s.stream().filter(r -> r.endsWith(" tune.mid")).findFirst().get());
		assertTrue(s.toString(), reads(s.get(name), 6, 4) && reads(s.get(name + 1), 6, 4));
		Emulator.waitFor(() -> !Browser.canvas.playerActive, 10000);
		// the player's thread ends within its 250 ms poll
		Thread.sleep(300);
		s = texts(Browser.canvas, 2);
		assertTrue(s.toString(), s.contains(bar + " Menu") && s.contains(bar + " Back") && !s.contains(bar + " Cancel"));
		// the title bar's text reads on its gradient (colour 7 to 8)
		String title = texts(Browser.canvas, 1).get(0);
		assertTrue(title, title.endsWith(" " + Registry.activePage().title) && reads(title, 7, 8));
	}

	@Test
	public void aFileThePlatformCannotPlayShowsWhy() throws Exception {
		Files.write(new File(dir, "voice.amr").toPath(), "#!AMR\n".getBytes());
		Emulator.onUi(() -> Config.panel(0).open("c/ScreensTest/voice.amr"));
		assertTrue(waitAlert().getString().startsWith(Config.text(743) + "\n" + Config.text(745)));
	}

	@Test
	public void imageViewerShowsAnImageFileAndASoftKeyCloses() throws Exception {
		java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(20, 10, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 10; y++) {
			for (int x = 0; x < 20; x++) {
				b.setRGB(x, y, 0x3366CC);
			}
		}
		for (String name : new String[] { "pic.png", "pic2.png", "pic3.png", "pic4.png" }) {
			ImageIO.write(b, "png", new File(dir, name));
		}
		// Open in the folder's menu opens the focused file
		Emulator.open("file:///c/ScreensTest/");
		FilesTest.focus("pic.png");
		Emulator.menu("Open");
		Emulator.waitFor(() -> current() instanceof MediaPlayerCanvas, 10000);
		MediaPlayerCanvas v = (MediaPlayerCanvas) current();
		Image shown = Image.createImage(v.getWidth(), v.getHeight());
		Emulator.onUi(() -> v.paint(shown.getGraphics()));
		int[] px = new int[1];
		shown.getRGB(px, 0, 1, v.getWidth() / 2, v.getHeight() / 2, 1, 1);
		assertEquals(0x3366CC, px[0] & 0xFFFFFF);
		// Fire centres the image and leaves the viewer open
		Emulator.onUi(() -> v.keyPressed(-5));
		assertSame(v, current());
		// the image fits: Right and Left step through the folder's images in the listing's order, none after the last
		for (String step : new String[] { "-4 pic2", "-4 pic3", "-4 pic4", "-4 pic4", "-3 pic3" }) {
			MediaPlayerCanvas c = (MediaPlayerCanvas) current();
			Emulator.onUi(() -> {
				c.paint(shown.getGraphics());
				c.keyPressed(Integer.parseInt(step.split(" ")[0]));
			});
			assertEquals("c/ScreensTest/" + step.split(" ")[1] + ".png", Config.getFileStore().getCurrentPath());
		}
		Emulator.onUi(() -> ((MediaPlayerCanvas) current()).keyPressed(-6));
		Emulator.waitFor(() -> current() == Browser.canvas, 5000);
	}

	@Test
	public void imagesEncodeAsPngAndBmp() throws Exception {
		for (int w : new int[] { 5, 6, 7, 8 }) {
			int[] rgb = new int[w * 3];
			for (int i = 0; i < rgb.length; i++) {
				rgb[i] = 0xFF000000 | i * 0x0B1713;
			}
			Image im = Image.createRGBImage(rgb, w, 3, false);
			for (byte[] bytes : new byte[][] { ImageEncoder.encodePng(im), ImageEncoder.encodeBmp(im) }) {
				java.awt.image.BufferedImage b = ImageIO.read(new ByteArrayInputStream(bytes));
				assertEquals(w, b.getWidth());
				for (int i = 0; i < rgb.length; i++) {
					assertEquals(Integer.toHexString(rgb[i]), rgb[i] & 0xFFFFFF, b.getRGB(i % w, i / w) & 0xFFFFFF);
				}
			}
		}
	}

	// Send link in the menu asks the number (45113), whose OK sends the page's address to it by SMS
	@Test
	public void sendingALinkBySmsSendsTheAddress() throws Exception {
		Emulator.open(Emulator.site + "index.html");
		BrowserView d = BookmarksTest.menuDialog("Send link");
		Emulator.fill("+123");
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		Alert a;
		try {
			BookmarksTest.ok(d);
			a = waitAlert();
		} finally {
			System.setOut(stdout);
		}
		assertEquals("+123", Config.sendTarget);
		assertEquals("SMS", a.getTitle());
		assertEquals(Config.text(71), a.getString());
		assertTrue(out.toString(), out.toString().contains("SMS to +123: " + Emulator.site + "index.html\n"));
	}

	@Test
	public void copiedLinkPastesIntoTheAddressField() throws Exception {
		String index = Emulator.site + "index.html";
		Emulator.open(index);
		Emulator.key(-2);
		TextInputBox.lastValue = "";
		Config.copyEnabled = false;
		command(45104);
		assertEquals("", TextInputBox.lastValue);
		Config.copyEnabled = true;
		command(45104);
		assertEquals(Config.text(981), waitAlert().getString());
		assertEquals(Emulator.site + "second.html", TextInputBox.lastValue);
		back();
		boolean inline = Config.inputMode;
		Config.inputMode = true;
		command(45058);
		Config.inputMode = inline;
		assertTrue(Registry.activeView().hasFlag(16));
		command(12337);
		assertEquals(Emulator.site + "second.html", field(Registry.activeView(), "input").toString());
		Emulator.key(-7);
		assertFalse(Registry.activeView().hasFlag(16));
	}

	@Test
	public void inputBoxEditsItsTextInItsMenuHandsItToTheCallerAndPagesLongText() throws Exception {
		String url = Emulator.site + "screens/done.html";
		TextInputBox box = addressBox(url);
		// the box's menu (93) over the page: each edit command, confirmed, works on the box's text and goes back to it
		for (String item : new String[] { "Copy", "Clear", "Paste", "Clear", "Undo" }) {
			BrowserView page = Registry.activeView();
			boxMenu(box, item);
			assertSame(page, Registry.activeView());
			assertEquals(item.equals("Clear") ? "" : url, box.getString());
		}
		// Cut empties the box, which takes the next key typed at once (x on the keyboard, on key 9)
		boxMenu(box, "Cut");
		assertEquals("", box.getString());
		Emulator.onUi(() -> {
			for (Object b : DeviceFactory.getDevice().getButtons()) {
				if ("9".equals(((J2SEButton) b).getName())) {
					((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonPressed((J2SEButton) b, 'x');
				}
			}
		});
		assertEquals("x", box.getString());
		Emulator.onUi(() -> type(box, url));
		Emulator.onUi(() -> Browser.canvas.commandAction(Registry.commands[0], box));
		Emulator.waitFor(() -> url.equals(Registry.activePage().url) && Registry.activePage().loaded, 30000);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 250; i++) {
			b.append((char) ('a' + i % 26));
		}
		TextInputBox t = new TextInputBox("T", b.toString(), 4096, 100, 0, false);
		assertEquals(b.substring(0, 100), t.getString());
		t.nextPage();
		assertEquals(b.substring(100, 200), t.getString());
		type(t, "X" + t.getString());
		t.setPage(3);
		assertEquals(b.substring(199), t.getString());
		assertEquals(b.substring(0, 100) + "X" + b.substring(100), t.getFormattedText());
		// a paste into page 2 goes in at its caret as the platform's box inserts it, once; Copy with
		// nothing marked takes all pages
		String f = b.substring(0, 100) + "X" + b.substring(100);
		javax.microedition.lcdui.TextBox page = new javax.microedition.lcdui.TextBox("", f.substring(100, 200), 4096, 0);
		page.insert("Q", 1);
		t.setPage(2);
		caret(t, 1);
		t.insertText("Q", true);
		assertEquals(page.getString(), t.getString());
		t.commitInput(false);
		assertEquals(f.substring(0, 100) + page.getString() + f.substring(200), TextInputBox.lastValue);
	}

	/**
	 * Issue 39: OK of a question of the box's menu on the skin's soft button (the window's thread
	 * calls commandAction) waits for the event thread, so the canvas's commands change before the
	 * box is shown again, and the box comes back with its own.
	 */
	@Test(timeout = 60000)
	public void aSoftButtonsCommandRunsOnTheEventThread() throws Exception {
		TextInputBox box = addressBox("text");
		Emulator.menu("Clear");
		Emulator.waitFor(() -> Registry.activeView().hasFlag(4) && Registry.activePage().url.startsWith("o:") && Registry.activePage().loaded
				&& !Registry.activePage().loading, 30000);
		BrowserView question = Registry.activeView();
		Command ok = BrowseTest.softCommand(1);
		CountDownLatch hold = new CountDownLatch(1);
		Browser.display.callSerially(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
			}
		});
		Thread window = new Thread(() -> Browser.canvas.commandAction(ok, Browser.canvas));
		try {
			window.start();
			window.join(5000);
			assertFalse(window.isAlive());
			assertSame(question, Registry.activeView());
		} finally {
			hold.countDown();
		}
		Emulator.waitFor(() -> current() == box, 10000);
		assertEquals("", box.getString());
		Emulator.onUi(() -> Browser.canvas.commandAction(Registry.commands[1], box));
	}

	/** The address box (45062) over the test index, with text typed into it. */
	static TextInputBox addressBox(String text) throws Exception {
		Emulator.open(Emulator.site + "index.html");
		command(45062);
		Emulator.waitFor(() -> current() instanceof TextInputBox, 10000);
		TextInputBox box = (TextInputBox) current();
		Emulator.onUi(() -> type(box, text));
		return box;
	}

	/** The box's menu entry item, confirmed with OK; back at the box. */
	static void boxMenu(TextInputBox box, String item) throws Exception {
		Emulator.menu(item);
		// the emulator's list of the box's commands shows the box again, which puts its caret at the end
		caret(box, box.size());
		Emulator.waitFor(() -> Registry.activeView().hasFlag(4) && Registry.activePage().url.startsWith("o:") && Registry.activePage().loaded
				&& !Registry.activePage().loading, 30000);
		BookmarksTest.ok(Registry.activeView());
		Emulator.waitFor(() -> current() == box, 10000);
	}

	/** What the phone's editor does as the user moves the caret (MicroEmulator's own setter). */
	static void caret(TextInputBox box, int at) throws Exception {
		java.lang.reflect.Method m = javax.microedition.lcdui.TextBox.class.getDeclaredMethod("setCaretPosition", int.class);
		m.setAccessible(true);
		m.invoke(box, at);
	}

	// Mark in the box's menu at the caret, Copy with the caret moved on: the marked part goes to
	// the clipboard once
	@Test
	public void inputBoxCopiesTheMarkedPart() throws Exception {
		TextInputBox box = addressBox("one two three");
		caret(box, 4);
		boxMenu(box, "Mark");
		caret(box, 7);
		TextInputBox.history.removeAllElements();
		boxMenu(box, "Copy");
		assertEquals("two", TextInputBox.lastValue);
		assertEquals("[two]", TextInputBox.history.toString());
	}

	@Test
	public void formFieldTypedIntoIsSubmitted() throws Exception {
		Page p = Emulator.open(Emulator.site + "screens/form.html");
		Emulator.key(-2);
		Emulator.key(-5);
		Emulator.waitFor(() -> current() instanceof TextInputBox, 10000);
		TextInputBox box = (TextInputBox) current();
		assertEquals("old", box.getString());
		Emulator.onUi(() -> {
			type(box, "new words");
			Browser.canvas.commandAction(Registry.commands[0], box);
		});
		assertEquals("new words", p.formValues.get("q"));
		Emulator.key(-2);
		Emulator.key(-5);
		Emulator.waitFor(() -> Registry.activePage().url.startsWith(Emulator.site + "screens/done.html") && Registry.activePage().loaded, 30000);
		assertEquals(Emulator.site + "screens/done.html?q=new%20words", Registry.activePage().url);
	}

	@Test
	public void menuPopupOpensItsLinkInThePageBelow() throws Exception {
		Emulator.open(Emulator.site + "index.html");
		BrowserView page = Registry.activeView();
		command("menu:" + Emulator.site + "screens/menu.html");
		BrowserView menu = Registry.activeView();
		assertTrue(menu != page && menu.hasFlag(2));
		Emulator.waitFor(() -> menu.page != null && menu.page.loaded && !menu.page.loading && "Menu".equals(menu.page.title), 30000);
		Emulator.key(-2);
		assertEquals(0, menu.page.focusIndex);
		Emulator.key(-5);
		Emulator.waitFor(() -> Registry.activeView() == page && "Done".equals(Registry.activePage().title), 30000);
	}

	@Test
	public void pageInfoAndSourceShowThePage() throws Exception {
		Page p = Emulator.open(Emulator.site + "index.html");
		command(12346);
		Alert a = waitAlert();
		assertEquals("Test index", a.getTitle());
		assertTrue(a.getString().startsWith(p.url + "\n"));
		back();
		command(110);
		String source = waitAlert().getString();
		assertTrue(source, source.startsWith("Welcome\n") && source.contains("Second page <" + Emulator.site + "second.html>"));
	}

	@Test
	public void telLinkGoesToThePhone() throws Exception {
		Page p = Emulator.open(Emulator.site + "index.html");
		List<String> asked = new ArrayList<>();
		org.microemu.app.ui.Message.addListener((level, title, text, e) -> asked.add(text));
		command("tel://123");
		Emulator.waitFor(() -> !asked.isEmpty(), 5000);
		assertTrue(asked.get(0), asked.get(0).endsWith(" tel://123"));
		assertTrue(Registry.activePage() == p);
	}
}
