package app.browser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.lcdui.game.Sprite;

/**
 * The main canvas. It holds the views of every tab (one stack per tab, the page view at the
 * bottom, menus, dialogs, overlays and the address field above it), hands keys, pointer and paint
 * on to them, draws the chrome and keeps the view registry that the connection code reads.
 */
public class Registry extends Canvas implements CommandListener {
	// screen geometry (logical, after rotation)
	public static int screenWidth, screenHeight, screenSize;
	public static int barHeight, softBarHeight;
	public static Command[] commands;
	public static int leftCommand = 141, fireCommand, rightCommand = 4;
	public static boolean softKeysByPointer, keyboardVisible, keyboardShown, silent, online;
	public static Image cornerTop, cornerBottomLeft, cornerBottomRight, edgeRight, edgeBottom;
	public static byte[] iconData;
	public static TextInputBox inputBox;
	// tabs: the page view of each tab; stacks: the views of each tab, bottom to top
	public static Object[] tabs = new Object[0];
	public static Vector[] stacks = new Vector[0];
	public static int currentTab;
	public static Displayable savedScreen;
	// sync state written and read by the request code
	public static boolean syncEnabled, dirty;
	public static int syncFlags, syncRevision, sentRevision, confirmedRevision;
	public static int used, limit, screenState, expected;
	public static String userName, password, deviceName, token;
	public static Pending pendingRequest;
	private static int nextKey = 1;
	private static boolean busy, progressShown;

	public BrowserView activeView, top, overlay, tabView;
	public CacheManager cacheManager;
	public Timer timer;
	public Object state, popup;
	public InputTarget inputTarget;
	public PageHistory focusedLink = new PageHistory();
	public CommandTask pendingTask;
	public Image cachedImage, pageIcon;
	public String progressText;
	private String statusText, statusTitle;
	public long lastKeyTime = -1;
	public int headerHeight, layoutMode, pointerX, pointerY;
	public boolean pointerMode, playerActive, spinning, connecting, timersStarted, inputMode, refreshPending;
	private BrowserView pressedView;
	private boolean rotated, closeTabs;
	// the soft bar's left and right commands as the canvas carries them (see softKeys)
	private final Command[] softCommands = new Command[2];

	/** A scheduled asynchronous request. */
	public static final class Pending {
		public long retryAt;
	}

	/** What a TextInputBox opened by showInput hands its text to (state 1 once it has it). */
	public static final class InputTarget {
		public boolean awaitingInput;
		public int state, purpose;
		public BrowserView view;
		public Page page;
		public String text;
	}

	/** Takes the focused link of the active view into the current-URL statics before a copy, launch or download. */
	public static final class PageHistory {
		public void record(boolean base) {
			BrowserView v = Browser.canvas.activeView;
			if (v != null) {
				v.resolveUrl(base);
			}
		}
	}

	public Registry() {
		Browser.canvas = this;
		// the full-screen setting is also the canvas mode (45122 re-applies it after turning)
		setFullScreenMode(Config.fullScreen);
		updateGeometry();
		timer = new Timer();
		// commands[i] is labelled text i: 0 OK, 1 Cancel, 4 Back, 9 Menu; 9, 26, 29, 52 go on lists
		commands = new Command[53];
		int[] ids = {0, 1, 4, 9, 26, 29, 52};
		for (int i = 0; i < ids.length; i++) {
			int k = ids[i];
			commands[k] = new Command(Config.text(k), k == 4 ? Command.BACK : k == 1 ? Command.CANCEL
					: k == 0 || k == 9 ? Command.OK : Command.SCREEN, k);
		}
		setCommandListener(this);
		softKeysByPointer = hasPointerEvents() && Config.touchEnabled;
		cornerTop = blank(4, 4);
		cornerBottomLeft = blank(4, 4);
		cornerBottomRight = blank(4, 4);
		edgeRight = blank(4, 1);
		edgeBottom = blank(1, 4);
		iconData = readResource("/Registry.icon.png");
		BrowserView.initFonts();
		if (Config.cacheEnabled) {
			cacheManager = new CacheManager(-1);
		}
		addTab();
		Config.setCurrent(this);
		activeView.navigate(Config.commandUrl(45114), null, null);
		if (!restore(Config.loadState())) {
			open(Config.commandUrl(45056));
		}
	}

	private static Image blank(int w, int h) {
		return Image.createRGBImage(new int[w * h], w, h, true);
	}

	private static byte[] readResource(String name) {
		try {
			InputStream in = Registry.class.getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int c; (c = in.read()) != -1;) {
				out.write(c);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return new byte[0];
		}
	}

	// ---- geometry -------------------------------------------------------------------------

	private void updateGeometry() {
		int w = getWidth(), h = getHeight();
		// orientation 2 turns the screen; auto-rotate keeps a landscape device in portrait
		rotated = Config.orientation == 2 || Config.autoRotate && w > h;
		screenWidth = Config.screenWidth = rotated ? h : w;
		screenHeight = Config.screenHeight = rotated ? w : h;
		screenSize = Math.min(screenWidth, screenHeight);
		barHeight = softBarHeight = Config.fontHeight(0) + 4;
		headerHeight = (hasTitleBar() ? barHeight : 0) + (hasStatusBar() ? barHeight : 0);
		cachedImage = null;
	}

	public static boolean hasTitleBar() {
		return Config.showToolbar && !Config.fullScreen;
	}

	public static boolean hasStatusBar() {
		return Config.showStatus && !Config.fullScreen;
	}

	public boolean hasSoftBar() {
		return !Config.hideSoftBar;
	}

	// device point -> logical screen point (the logical screen is drawn turned by 90 degrees)
	public static int toScreenX(int x, int y) {
		return Browser.canvas.rotated ? y : x;
	}

	public static int toScreenY(int x, int y) {
		return Browser.canvas.rotated ? screenHeight - 1 - x : y;
	}

	protected void sizeChanged(int w, int h) {
		updateGeometry();
		for (int t = 0; t < stacks.length; t++) {
			for (int i = 0; i < stacks[t].size(); i++) {
				((BrowserView) stacks[t].elementAt(i)).layoutChildren();
			}
		}
		repaint();
	}

	public void updateLayout(boolean force, int mode) {
		if (force || mode != layoutMode) {
			layoutMode = mode;
			sizeChanged(-1, -1);
		}
	}

	public void setFullScreen(boolean on) {
		Config.fullScreen = on;
		setFullScreenMode(on);
		updateLayout(true, layoutMode);
	}

	public void repaintAll() {
		updateLayout(true, layoutMode);
	}

	// ---- painting -------------------------------------------------------------------------

	public void paint(Graphics g) {
		if (rotated) {
			if (cachedImage == null || cachedImage.getWidth() != screenWidth) {
				cachedImage = Image.createImage(screenWidth, screenHeight);
			}
			paintScreen(cachedImage.getGraphics());
			g.drawRegion(cachedImage, 0, 0, screenWidth, screenHeight, Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
			return;
		}
		paintScreen(g);
	}

	private void paintScreen(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		if (player() != null) {
			// the player's soft keys: Back leaves it playing, Cancel stops it
			leftCommand = 4;
			rightCommand = 1;
			softKeys();
			player().drawPlayer(g);
			return;
		}
		if (leftCommand == 4 && rightCommand == 1) {
			// a player has ended by itself: the soft keys of the view shown come back
			focus(current());
		}
		drawBackground(g, 1);
		Vector stack = stack();
		for (int i = 0; stack != null && i < stack.size(); i++) {
			g.setClip(0, 0, screenWidth, screenHeight);
			((BrowserView) stack.elementAt(i)).paintContent(g);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		if (hasTitleBar()) {
			Page p = activePage();
			fillGradient(g, 0, 0, screenWidth, barHeight, Config.colors[7], Config.colors[8]);
			String title = tabs.length > 1 ? Config.concat(String.valueOf(currentTab + 1), "/", String.valueOf(tabs.length)) : "";
			String t = p == null ? null : p.title != null ? p.title : p.url;
			if (t != null) {
				title = title.length() > 0 ? Config.concat(title, " ", t) : t;
			}
			g.setColor(Config.colors[44]);
			BrowserView.drawText(g, 0, Config.fitText(title, screenWidth - barHeight - 4, true), 2, 2, Graphics.TOP | Graphics.LEFT);
			if (spinning || p != null && p.isLoading()) {
				// the loading spinner: a quarter arc that moves on a quarter turn each second
				g.setColor(Config.colors[42]);
				g.fillArc(screenWidth - barHeight + 2, 2, barHeight - 4, barHeight - 4, (int) (System.currentTimeMillis() / 1000 % 4) * 90, 90);
			}
		}
		if (hasStatusBar() || progressShown || statusText != null) {
			drawStatus(g, 0);
		}
		if (hasSoftBar() && !Config.fullScreen) {
			drawSoftKeys(g, 3, 4, 0);
		}
	}

	public static void drawBackground(Graphics g, int mode) {
		if (mode == 0) {
			fillGradient(g, 0, 0, screenWidth, screenHeight, Config.colors[3], Config.colors[4]);
		} else {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
	}

	// The status bar: a progress or job line when one is shown, else the focused link, else the page.
	public static void drawStatus(Graphics g, int mode) {
		int y = hasTitleBar() ? barHeight : 0;
		Registry c = Browser.canvas;
		fillGradient(g, 0, y, screenWidth, barHeight, Config.colors[3], Config.colors[4]);
		g.setColor(Config.colors[0]);
		String text = progressShown ? c.progressText : c.statusText;
		if (text != null && c.statusTitle != null) {
			text = Config.concat(c.statusTitle, " ", text);
		} else if (text == null) {
			Page p = activePage();
			String link = p == null ? null : p.getLinkUrl();
			BrowserView.statusLine = link == null ? "" : Config.normalize(link, false);
			text = BrowserView.statusLine.length() > 0 ? BrowserView.statusLine : p == null ? "" : p.url == null ? "" : p.url;
		}
		BrowserView.drawText(g, 0, Config.fitText(text, screenWidth - 4, true), 2, y + 2, Graphics.TOP | Graphics.LEFT);
	}

	// The soft bar at the bottom: a gradient of the theme colours from and to, the labels in the theme colour text.
	public void drawSoftKeys(Graphics g, int from, int to, int text) {
		int top = screenHeight - softBarHeight;
		fillGradient(g, 0, top, screenWidth, softBarHeight, Config.colors[from], Config.colors[to]);
		g.setColor(Config.colors[text]);
		int w = screenWidth / 3 - 4;
		BrowserView.drawText(g, 0, Config.fitText(commands[leftCommand].getLabel(), w, true), 2, top + 2, Graphics.TOP | Graphics.LEFT);
		BrowserView.drawText(g, 0, Config.fitText(commands[fireCommand].getLabel(), w, true), screenWidth >> 1, top + 2, Graphics.TOP | Graphics.HCENTER);
		BrowserView.drawText(g, 0, Config.fitText(commands[rightCommand].getLabel(), w, true), screenWidth - 2, top + 2, Graphics.TOP | Graphics.RIGHT);
	}

	// Soft-key command under a point of the soft-key bar, null elsewhere.
	public Object commandAt(int x, int y) {
		if (!hasSoftBar() || y < screenHeight - softBarHeight || y >= screenHeight) {
			return null;
		}
		return commands[x < screenWidth / 3 ? leftCommand : x >= screenWidth * 2 / 3 ? rightCommand : fireCommand];
	}

	private static int mix(int from, int to, int i, int n) {
		if (n <= 1) {
			return from;
		}
		int r = ((from >> 16) & 255) + (((to >> 16) & 255) - ((from >> 16) & 255)) * i / (n - 1);
		int gr = ((from >> 8) & 255) + (((to >> 8) & 255) - ((from >> 8) & 255)) * i / (n - 1);
		int b = (from & 255) + ((to & 255) - (from & 255)) * i / (n - 1);
		return r << 16 | gr << 8 | b;
	}

	// top to bottom
	public static void fillGradient(Graphics g, int x, int y, int w, int h, int fromColor, int toColor) {
		for (int i = 0; i < h; i++) {
			g.setColor(mix(fromColor, toColor, i, h));
			g.drawLine(x, y + i, x + w - 1, y + i);
		}
	}

	// Two-colour gradient across a scroll-bar part: left to right when vertical, else top to bottom;
	// raised runs it the other way round.
	public static void drawBevel(Graphics g, int x, int y, int w, int h, int color1, int color2, boolean vertical, boolean raised) {
		int n = vertical ? w : h;
		for (int i = 0; i < n; i++) {
			g.setColor(raised ? mix(color2, color1, i, n) : mix(color1, color2, i, n));
			if (vertical) {
				g.drawLine(x + i, y, x + i, y + h - 1);
			} else {
				g.drawLine(x, y + i, x + w - 1, y + i);
			}
		}
	}

	public static void drawEditBar(Graphics g, int x, int y, int w, int h, int color1, int color2) {
		fillGradient(g, x, y, w, h, color1, color2);
		g.setColor(0x808080);
		g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
	}

	// Focus frame of the active page: pass 0 fills it under the content, pass 1 frames it.
	public static void drawFocus(Graphics g, int pass) {
		Page p = activePage();
		if (p == null || p.selW <= 0 || p.selH <= 0) {
			return;
		}
		int x = g.getClipX() + p.selX - p.getScrollX(), y = g.getClipY() + p.selY - p.getScrollY();
		g.setColor(Config.colors[42]);
		if (pass == 0) {
			g.fillRect(x, y, p.selW, p.selH);
		} else {
			g.drawRect(x, y, p.selW - 1, p.selH - 1);
		}
	}

	public static void refresh() {
		if (Browser.canvas != null) {
			Browser.canvas.repaint();
		}
	}

	public void requestRepaint() {
		repaint();
		serviceRepaints();
	}

	public void invalidate(boolean full) {
		if (full) {
			cachedImage = null;
		}
		repaint();
	}

	public void repaint(int x, int y, boolean full) {
		invalidate(full);
	}

	public static void updateTitle() {
		if (hasTitleBar()) {
			Browser.canvas.repaint(0, 0, screenWidth, barHeight);
		}
	}

	public void resetView() {
		leavePlayer();
	}

	protected void showNotify() {
		if (rotated != (Config.orientation == 2 || Config.autoRotate && getWidth() > getHeight())
				|| getWidth() != (rotated ? screenHeight : screenWidth)) {
			sizeChanged(getWidth(), getHeight());
		}
	}

	protected void hideNotify() {
		pressedView = null;
		lastKeyTime = -1;
	}

	// ---- keys and pointer -----------------------------------------------------------------

	// device key code -> browser key: -6/-7 soft keys, -8 clear, -5 fire, 1/2/5/6 directions,
	// digits, '*' and '#' as they are
	public int mapKey(int keyCode) {
		if (keyCode == -6 || keyCode == -21 || keyCode == 21 || keyCode == 57345) {
			return -6;
		}
		if (keyCode == -7 || keyCode == -22 || keyCode == 22 || keyCode == 57346) {
			return -7;
		}
		if (keyCode == -8) {
			return -8;
		}
		if (keyCode >= 32) {
			return keyCode;
		}
		int a;
		try {
			a = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return keyCode;
		}
		return a == UP ? 1 : a == DOWN ? 6 : a == LEFT ? 2 : a == RIGHT ? 5 : a == FIRE ? -5 : keyCode;
	}

	// browser key -> action (1, 2, 5, 6, 8 fire, -5, -6, -7); number keys stand for their game action
	public int mapAction(int key) {
		if (key < 0 || key == 1 || key == 2 || key == 5 || key == 6 || key == 8) {
			return key;
		}
		int a;
		try {
			a = getGameAction(key);
		} catch (IllegalArgumentException e) {
			return key;
		}
		return a == UP ? 1 : a == DOWN ? 6 : a == LEFT ? 2 : a == RIGHT ? 5 : a == FIRE ? 8 : key;
	}

	public String getKeyLabel(int keyCode) {
		try {
			return getKeyName(keyCode);
		} catch (IllegalArgumentException e) {
			return String.valueOf(keyCode);
		}
	}

	// While the canvas shows the media player, keys and pointer go to the player screen.
	private MediaPlayerCanvas player() {
		return playerActive ? Audio.currentSound : null;
	}

	protected void keyPressed(int keyCode) {
		lastKeyTime = System.currentTimeMillis();
		pointerMode = false;
		if (player() != null) {
			player().keyPressed(keyCode);
			return;
		}
		handleKey(mapKey(keyCode), 0);
	}

	protected void keyRepeated(int keyCode) {
		if (player() != null) {
			player().keyRepeated(keyCode);
			return;
		}
		handleKey(mapKey(keyCode), 1);
	}

	protected void keyReleased(int keyCode) {
		if (player() != null) {
			player().keyReleased(keyCode);
		} else if (softKeysByPointer && (keyCode == 112 || keyCode == 113)) {
			handleKey(-6, 0);
		}
	}

	public void handleKey(int key, int repeat) {
		BrowserView v = current();
		// a view whose page has not come yet (a menu still loading) takes the back key alone, and
		// the menu key where it opens the main menu over a loading page
		if (v == null || v.page == null && !v.hasFlag(16) && key != -7 && (key != -6 || v.parent != null)) {
			return;
		}
		if (key == -6 || key == -7) {
			// soft keys: the right one cancels a dialog (114), else is the view's back step (a menu or
			// field closes, the page goes back or to the start page 45056); the left one selects on a
			// menu or field, confirms a dialog (113) and opens the main menu (92, a page of commands)
			// on the page
			if (key == -7 && v.parent != null && v.hasFlag(4)) {
				v.navigate(Config.commandUrl(114), null, null);
			} else if (key == -7) {
				v.close(-1, 45056);
			} else if (v.parent != null && (v.hasFlag(2) || v.hasFlag(16))) {
				v.handleCommand(-5, 8);
			} else if (v.parent != null) {
				v.navigate(Config.commandUrl(113), null, null);
			} else {
				v.navigate(Config.commandUrl(92), null, null);
			}
		} else {
			v.handleCommand(key, v.hasFlag(16) ? repeat : mapAction(key));
		}
		repaint();
	}

	public void notePointer(int x, int y, boolean pressed) {
		pointerX = x;
		pointerY = y;
		pointerMode = true;
		if (pressed) {
			lastKeyTime = -1;
		}
	}

	protected void pointerPressed(int x, int y) {
		if (player() != null) {
			player().pointerPressed(x, y);
			return;
		}
		int px = toScreenX(x, y), py = toScreenY(x, y);
		notePointer(px, py, true);
		Object c = Config.fullScreen ? null : commandAt(px, py);
		if (c != null) {
			handleKey(c == commands[leftCommand] ? -6 : c == commands[rightCommand] ? -7 : -5, 0);
			return;
		}
		Vector stack = stack();
		pressedView = null;
		for (int i = stack == null ? -1 : stack.size() - 1; i >= 0 && pressedView == null; i--) {
			BrowserView v = (BrowserView) stack.elementAt(i);
			if (v.containsPoint(px, py) || i == 0) {
				pressedView = v;
			}
		}
		// a press outside an open menu or dialog closes it
		BrowserView v = current();
		if (pressedView != v && v != null && v.parent != null) {
			close(v);
			pressedView = null;
		} else if (pressedView != null) {
			pressedView.pointerPressed(px, py);
		}
		repaint();
	}

	protected void pointerDragged(int x, int y) {
		if (player() != null) {
			player().pointerDragged(x, y);
		} else if (pressedView != null) {
			pressedView.pointerDragged(toScreenX(x, y), toScreenY(x, y));
			repaint();
		}
	}

	protected void pointerReleased(int x, int y) {
		if (player() != null) {
			player().pointerReleased(x, y);
		} else if (pressedView != null) {
			notePointer(toScreenX(x, y), toScreenY(x, y), false);
			pressedView.pointerReleased(false);
			pressedView = null;
			repaint();
		}
	}

	// ---- views and tabs -------------------------------------------------------------------

	private static Vector stack() {
		return currentTab < stacks.length ? stacks[currentTab] : null;
	}

	// A new tab: its page view gets a new registry key (tabKey) and the tab index (tabIndex).
	private static BrowserView addTab() {
		int n = tabs.length;
		Object[] t = new Object[n + 1];
		Vector[] s = new Vector[n + 1];
		System.arraycopy(tabs, 0, t, 0, n);
		System.arraycopy(stacks, 0, s, 0, n);
		BrowserView v = new BrowserView(1, null, nextKey++, n, false);
		t[n] = v;
		s[n] = new Vector();
		s[n].addElement(v);
		tabs = t;
		stacks = s;
		currentTab = n;
		Browser.canvas.focus(v);
		v.layoutChildren();
		return v;
	}

	// The active view; after a view was taken off its stack elsewhere (BrowserView pops an overlay
	// itself) the top of the current stack.
	private BrowserView current() {
		Vector stack = stack();
		if (stack != null && !stack.isEmpty() && (activeView == null || !stack.contains(activeView))) {
			focus((BrowserView) stack.lastElement());
		}
		return activeView;
	}

	private void focus(BrowserView v) {
		activeView = top = v;
		tabView = viewAt(currentTab);
		// soft keys: Menu / Back on a page, OK / Cancel on a menu, dialog or field
		boolean popup = v != null && v.parent != null;
		leftCommand = popup ? 0 : 9;
		rightCommand = popup ? 1 : 4;
		softKeys();
		inputMode = v != null && v.hasFlag(16);
		updateTitle();
	}

	public static BrowserView activeView() {
		return Browser.canvas.activeView;
	}

	public static Page activePage() {
		BrowserView v = Browser.canvas == null ? null : Browser.canvas.activeView;
		while (v != null && v.page == null) {
			v = v.parent;
		}
		return v == null ? null : v.page;
	}

	public static BrowserView viewAt(int tab) {
		return tab >= 0 && tab < tabs.length ? (BrowserView) tabs[tab] : null;
	}

	public static boolean isPinned(int tab) {
		return tab >= 0 && tab < tabs.length && ((BrowserView) tabs[tab]).reused;
	}

	// the view registry: one record (the tab's page view) per key
	public static int idOf(int key) {
		return key;
	}

	public static BrowserView findById(int id) {
		for (int i = 0; i < tabs.length; i++) {
			if (((BrowserView) tabs[i]).tabKey == id) {
				return (BrowserView) tabs[i];
			}
		}
		return null;
	}

	// owner record of a view (or of the view of a page)
	public static BrowserView ownerOf(BrowserView view, Object page) {
		if (view == null && page instanceof Page) {
			view = ((Page) page).view;
		}
		return view == null ? null : findById(idOf(view.tabKey));
	}

	// open view of a kind (16 = text field), topmost first
	public static BrowserView findView(int kind) {
		for (int t = 0; t < stacks.length; t++) {
			for (int i = stacks[t].size() - 1; i >= 0; i--) {
				BrowserView v = (BrowserView) stacks[t].elementAt(i);
				if (v.hasFlag(kind)) {
					return v;
				}
			}
		}
		return null;
	}

	public void selectView(BrowserView v) {
		focus(v);
		repaint();
	}

	// Off while a bookmark import or export runs in v; its status line goes when it ends.
	public void setActive(boolean on, BrowserView v) {
		busy = !on;
		if (on) {
			statusText = statusTitle = null;
		}
		repaint();
	}

	public void setInteractive(boolean on, BrowserView v) {
		setActive(on, v);
	}

	public static boolean isBusy() {
		return busy;
	}

	// Opens a child view of owner: 2 menu, 4 dialog, 8 centred overlay, 16 address field.
	public void showPopup(String url, String extra, int kind, BrowserView owner) {
		BrowserView v = new BrowserView(kind, owner, 0, 0, false);
		push(v, owner);
		if (kind == 8) {
			overlay = v;
		}
		if (url != null && url.length() > 0) {
			v.navigate(url, null, extra);
		}
		v.layoutChildren();
		repaint();
	}

	private void push(BrowserView v, BrowserView owner) {
		int t = owner != null && owner.tabIndex >= 0 && owner.tabIndex < stacks.length ? owner.tabIndex : currentTab;
		stacks[t].addElement(v);
		if (t == currentTab) {
			focus(v);
		}
	}

	// The address in a text screen (45058 without in-canvas input, 122, 130); OK opens it.
	public void editAddress(String prefill) {
		showInput(Config.text(141), prefill, 1, 0, true);
	}

	public static void startInput() {
		Browser.canvas.inputMode = true;
		Browser.canvas.lastKeyTime = System.currentTimeMillis();
	}

	// Closes a menu, dialog, overlay or field and everything above it; false for a tab's page view.
	public boolean close(BrowserView v) {
		for (int t = 0; v != null && v.parent != null && t < stacks.length; t++) {
			int i = stacks[t].indexOf(v);
			if (i > 0) {
				while (stacks[t].size() > i) {
					BrowserView w = (BrowserView) stacks[t].lastElement();
					stacks[t].removeElementAt(stacks[t].size() - 1);
					if (w == overlay) {
						overlay = null;
					}
				}
				if (t == currentTab) {
					focus((BrowserView) stacks[t].lastElement());
				}
				repaint();
				return true;
			}
		}
		return false;
	}

	public static void clearAll() {
		for (int t = 0; t < stacks.length; t++) {
			while (stacks[t].size() > 1) {
				stacks[t].removeElementAt(stacks[t].size() - 1);
			}
		}
		Browser.canvas.overlay = null;
		BrowserView v = viewAt(currentTab);
		Browser.canvas.focus(v);
		refresh();
	}

	public void showFullScreen(BrowserView v, boolean on, boolean select, boolean relayout) {
		if (select) {
			focus(v);
		}
		setFullScreen(on);
	}

	// A channel the server opened (CommandTask 30): its reply is shown as a page in a new tab.
	public void openRecord(Record r) {
		new Page(addTab()).loadRecord(r);
		repaint();
	}

	public static void openTab(String url, int a, int b) {
		load(addTab(), url, null, false);
	}

	public static void closeTab(int tabId) {
		if (tabId < 0 || tabId >= tabs.length) {
			return;
		}
		if (tabs.length == 1) {
			Browser.canvas.open(Config.commandUrl(45056));
			return;
		}
		((BrowserView) tabs[tabId]).stopLoading();
		((BrowserView) tabs[tabId]).disconnect(true);
		Object[] t = new Object[tabs.length - 1];
		Vector[] s = new Vector[t.length];
		for (int i = 0, j = 0; i < tabs.length; i++) {
			if (i != tabId) {
				t[j] = tabs[i];
				s[j++] = stacks[i];
			}
		}
		tabs = t;
		stacks = s;
		renumber();
		Browser.canvas.selectTab(currentTab > tabId || currentTab >= tabs.length ? currentTab - 1 : currentTab, false);
	}

	// stack index (tabIndex) of every view follows the tab order
	private static void renumber() {
		for (int t = 0; t < stacks.length; t++) {
			for (int i = 0; i < stacks[t].size(); i++) {
				((BrowserView) stacks[t].elementAt(i)).tabIndex = t;
			}
		}
	}

	public void closeCurrentTab(boolean force) {
		if (force || !isPinned(currentTab)) {
			closeTab(currentTab);
		}
	}

	public void selectTab(int index, boolean b) {
		if (tabs.length == 0) {
			return;
		}
		currentTab = (index + tabs.length) % tabs.length;
		focus((BrowserView) stacks[currentTab].lastElement());
		repaint();
	}

	public void switchWindow(int n) {
		selectTab(n, false);
	}

	public void moveTab(int delta) {
		int to = currentTab + delta;
		if (to < 0 || to >= tabs.length) {
			return;
		}
		Object t = tabs[to];
		tabs[to] = tabs[currentTab];
		tabs[currentTab] = t;
		Vector s = stacks[to];
		stacks[to] = stacks[currentTab];
		stacks[currentTab] = s;
		currentTab = to;
		renumber();
		repaint();
	}

	// The tab list as an LCDUI list: select switches to the tab (or closes it when close is set),
	// Back returns.
	public void showTabs(boolean select, boolean close, boolean back) {
		List list = new List(null, List.IMPLICIT);
		for (int i = 0; i < tabs.length; i++) {
			Page p = ((BrowserView) tabs[i]).page;
			list.append(p == null ? "" : p.title != null ? p.title : p.url != null ? p.url : "", null);
		}
		list.setSelectedIndex(currentTab, true);
		if (back) {
			list.addCommand(commands[4]);
		}
		initScreen(list);
		list.setCommandListener(this);
		closeTabs = close;
		popup = list;
		Config.setCurrent(list);
	}

	// ---- navigation -----------------------------------------------------------------------

	public void open(String url) {
		openWith(url, null);
	}

	public void openLink(String url) {
		open(url);
	}

	public void openUrl(String url) {
		open(url);
	}

	public void openUrl(String mode, String url) {
		openWith(url, mode);
	}

	// In the current tab's page view, above which menus and dialogs close.
	public void openWith(String url, String mode) {
		load(front(), url, mode, false);
		repaint();
	}

	private BrowserView front() {
		BrowserView v = viewAt(currentTab);
		if (v == null) {
			v = addTab();
		}
		close(stacks[currentTab].size() > 1 ? (BrowserView) stacks[currentTab].elementAt(1) : null);
		focus(v);
		return v;
	}

	// An internal page, and the start page 45056 (whose command hands it back to open()), is loaded
	// directly; anything else goes through the view's command dispatch.
	private static void load(BrowserView v, String url, String mode, boolean direct) {
		if (direct || Config.commandId(url) == 45056) {
			Object[] entry = new Object[12];
			entry[0] = url;
			entry[7] = new int[6];
			v.navigateTo(entry, mode, false, false, false, false, false, true);
		} else {
			v.navigate(url, mode, null);
		}
	}

	// A search with the engine URL url for the typed name.
	public void searchWith(String url, String name, BrowserView owner) {
		open(Config.concat(url, Config.urlEncode(name)));
	}

	// the bookmark list (page 49), the downloads (17456), the settings (144) and other internal screens
	public void showBookmarks() {
		showScreen(45073);
	}

	public void showDownloads() {
		showScreen(17456);
	}

	// Screen 2, the file manager, is the folder of the panel the view shows (its mode).
	public void showScreen(int screenId) {
		BrowserView v = front();
		load(v, screenId == 2 ? Config.concat("file:///", Config.panel(v.mode).getDirectory()) : Config.commandUrl(screenId), null, true);
		repaint();
	}

	public static void showSettings(boolean b) {
		Browser.canvas.showScreen(144);
	}

	// The page goes into the saved pages; its content is kept in the page cache.
	public void savePage(Page page, boolean a, boolean b) {
		if (page == null || page.url == null) {
			return;
		}
		Object[] row = Config.newEntry(true, false);
		row[0] = page.url;
		row[1] = page.title != null ? page.title : page.url;
		Config.savedPages.addNode(row);
		Config.saveList(Config.savedPages.nodes, true);
		if (cacheManager != null) {
			cacheManager.scheduleWrite(page);
		}
	}

	// Pastes the last copied text into the active field.
	public void paste(TextInputBox box, boolean atCaret) {
		String s = box != null ? box.getText() : TextInputBox.lastValue;
		if (activeView != null && activeView.hasFlag(16) && s != null) {
			activeView.setInput(s);
		}
		repaint();
	}

	public void stopAll() {
		for (int t = 0; t < stacks.length; t++) {
			for (int i = 0; i < stacks[t].size(); i++) {
				((BrowserView) stacks[t].elementAt(i)).stopLoading();
			}
		}
	}

	public void clearCache(boolean all) {
		if (cacheManager != null) {
			cacheManager.selection = new Vector(0);
			if (all) {
				cacheManager.selectAll();
			}
			cacheManager.scheduleRemoveSelected();
		}
	}

	// Goes online (45112): the page of the current tab is loaded again over the network.
	public void connect() {
		connecting = true;
		Config.offline = false;
		online = true;
		BrowserView v = viewAt(currentTab);
		if (v != null && v.page != null) {
			v.reload(false, true);
		}
		connecting = false;
	}

	public static boolean isOnline() {
		return online;
	}

	public void setOffline(boolean offline) {
		Config.offline = offline;
		online = !offline;
		if (offline) {
			for (int i = 0; i < tabs.length; i++) {
				((BrowserView) tabs[i]).disconnect(true);
			}
		}
		repaint();
	}

	// Once a second: a repaint asked for from another thread, else the title and status bars.
	public void startClock() {
		timer.schedule(new java.util.TimerTask() {
			public void run() {
				if (refreshPending) {
					refreshPending = false;
					repaint();
				} else if (headerHeight > 0) {
					repaint(0, 0, screenWidth, headerHeight);
				}
			}
		}, 1000L, 1000L);
	}

	// ---- messages, dialogs and input --------------------------------------------------------

	private static void alert(String title, String text, AlertType type, int millis) {
		Alert a = new Alert(title, text, null, type);
		a.setTimeout(millis < 0 ? Alert.FOREVER : millis);
		Browser.display.setCurrent(a, Browser.canvas);
	}

	public static void showMessage(String text) {
		alert(null, text, AlertType.INFO, Alert.FOREVER);
	}

	// (title, text), or (text, null)
	public static void showMessage(String a, String b) {
		if (b == null) {
			showMessage(a);
		} else {
			alert(a, b, AlertType.INFO, Alert.FOREVER);
		}
	}

	public static void showMessage(int millis, String text, String title) {
		alert(title, text, AlertType.INFO, millis);
	}

	public static void showAlert(String title, String text) {
		alert(title, text, AlertType.INFO, Alert.FOREVER);
	}

	public static void showError(String text) {
		alert(null, text, AlertType.ERROR, Alert.FOREVER);
	}

	public static void showConfirmation(String title, String text) {
		alert(title, text, AlertType.CONFIRMATION, Alert.FOREVER);
	}

	public void showStatusLine(String text, String title) {
		statusText = text;
		statusTitle = title;
		repaint();
	}

	public void showProgress(boolean on, String text) {
		progressShown = on;
		progressText = text;
		repaint();
	}

	public static void hideProgress() {
		Browser.canvas.showProgress(false, null);
	}

	public void showWait(boolean on, BrowserView v) {
		spinning = on;
		busy = on;
		repaint();
	}

	public void hideWait(boolean b, BrowserView v) {
		showWait(false, v);
	}

	public void leavePlayer() {
		playerActive = false;
		focus(current());
		repaint();
	}

	public static boolean isPlayerShown() {
		return Browser.display.getCurrent() instanceof MediaPlayerCanvas;
	}

	public static void repaintPlayer() {
		Displayable d = Browser.display.getCurrent();
		if (Browser.canvas.playerActive) {
			Browser.canvas.repaint();
		} else if (d instanceof MediaPlayerCanvas) {
			((MediaPlayerCanvas) d).repaint();
		}
	}

	public void cancelPendingTask() {
		if (pendingTask != null) {
			pendingTask.cancel();
			pendingTask = null;
		}
	}

	// Text screen for a prompt. purpose 3: a search with the engine Config.searchIndex; 5: the form
	// field the active page asked for (Page.pendingInput); 0: the address prompt (45062, titled
	// text 141) opens the address, the folder prompt (mkdir:) makes the folder in FileUtil.directory.
	public static void showInput(String title, String text, int mode, int purpose, boolean ticker) {
		Registry c = Browser.canvas;
		TextInputBox box = new TextInputBox(title, text, mode == 1 ? 256 : 4096, 1024, TextField.ANY, ticker);
		box.addCommand(commands[0]);
		box.addCommand(commands[1]);
		box.addCommand(commands[9]);
		box.setCommandListener(c);
		InputTarget t = c.inputTarget = new InputTarget();
		t.awaitingInput = true;
		t.purpose = purpose == 0 && Config.text(141).equals(title) ? 141 : purpose;
		t.view = c.activeView;
		t.page = activePage();
		inputBox = Config.inputHandler = box;
		c.popup = box;
		Config.setCurrent(box);
	}

	public void applyInput(TextInputBox box) {
		InputTarget t = inputTarget;
		t.text = box.getFormattedText();
		t.awaitingInput = false;
		if (t.purpose == 3) {
			open(Config.concat((String) Config.rowAt(Config.searchEngines, Config.searchIndex)[0], Config.urlEncode(t.text)));
		} else if (t.purpose == 5 && t.page != null) {
			t.page.submit(t.text);
		} else if (t.purpose == 141) {
			if (t.view != null) {
				t.view.baseUrl = t.text;
			}
			open(t.text);
		} else if (FileUtil.directory != null && t.text.length() > 0) {
			try {
				Config.close(FileUtil.prepareDirectory(Config.getFileStore(), Config.concat(FileUtil.directory, t.text, "/")));
			} catch (Exception e) {
				showError(e.toString());
			}
			if (t.view != null) {
				t.view.navigate(Config.concat("cwd:", FileUtil.directory), null, null);
			}
		}
	}

	public static void initScreen(Displayable d) {
		if (Config.titleAsTicker && Config.showTicker && d.getTitle() != null) {
			d.setTicker(new Ticker(Config.resolveText(d.getTitle())));
		}
	}

	// Without full screen the device's soft buttons reach the canvas only as its Commands: it carries
	// the soft bar's left and right commands, the left one of a Back type (the type MicroEmulator's
	// left button takes, the right one takes Screen), and commandAction turns them into the keys -6
	// and -7. The priority holds the index in commands.
	private void softKeys() {
		for (int i = 0; i < 2; i++) {
			int k = i == 0 ? leftCommand : rightCommand;
			if (softCommands[i] == null || softCommands[i].getPriority() != k) {
				if (softCommands[i] != null) {
					removeCommand(softCommands[i]);
				}
				addCommand(softCommands[i] = new Command(commands[k].getLabel(), i == 0 ? Command.BACK : Command.SCREEN, k));
			}
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (d == this) {
			// the skin's buttons call this on the window's thread: the key goes to the event thread as
			// keys do, so that a screen it shows (the text box after a question) gets its commands only
			// after any change of the canvas's own
			final int key = c == softCommands[0] ? -6 : -7;
			Config.post(new Runnable() {
				public void run() {
					keyPressed(key);
				}
			});
			return;
		}
		if (d instanceof TextInputBox && c == commands[0]) {
			((TextInputBox) d).returnToBrowser();
		} else if (d instanceof TextInputBox && c == commands[9]) {
			// the box's menu (93) over the page: OK, Cancel and the edit commands, which go back to the box
			// and work at the caret it has now (showing the box again puts its caret at the end)
			((TextInputBox) d).rememberCaret();
			activeView.navigate(Config.commandUrl(93), null, null);
		} else if (d instanceof List && c.getCommandType() != Command.BACK) {
			if (closeTabs) {
				closeTab(((List) d).getSelectedIndex());
			} else {
				selectTab(((List) d).getSelectedIndex(), false);
			}
		}
		popup = null;
		Config.setCurrent(this);
		repaint();
	}

	// ---- session ----------------------------------------------------------------------------

	// The session: current tab, then the address of every tab.
	public void storeState() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(currentTab);
			out.writeInt(tabs.length);
			for (int i = 0; i < tabs.length; i++) {
				Page p = ((BrowserView) tabs[i]).page;
				out.writeUTF(p == null || p.url == null ? "" : p.url);
			}
			out.close();
			state = bytes.toByteArray();
		} catch (Exception e) {
			state = null;
		}
	}

	private boolean restore(Object saved) {
		if (!(saved instanceof byte[])) {
			return false;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) saved));
			int current = in.readInt(), n = in.readInt();
			boolean any = false;
			for (int i = 0; i < n; i++) {
				String url = in.readUTF();
				if (url.length() > 0) {
					load(any ? addTab() : viewAt(0), url, null, false);
					any = true;
				}
			}
			if (any) {
				selectTab(Math.min(current, tabs.length - 1), false);
			}
			return any;
		} catch (Exception e) {
			return false;
		}
	}

	// First step of shutdown: connections, timer.
	public static void close() {
		Registry c = Browser.canvas;
		if (c == null) {
			return;
		}
		for (int i = 0; i < tabs.length; i++) {
			((BrowserView) tabs[i]).disconnect(true);
		}
		c.timer.cancel();
	}
}
