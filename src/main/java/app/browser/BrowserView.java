package app.browser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ContentConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Browser view node. The same class also carries the state of the SHA-256
 * digest, the HMAC wrapper, the RC4 keystream and the inflate decoder.
 */
public final class BrowserView implements Runnable {
	public static BrowserView current;

	public static Vector views;

	/* SHA-256 round constants */
	private static int[] roundConstants;

	private static int[] lookupTable;

	private static BrowserView lastView;

	public static String[] messages;

	private static String[] names;

	private static Object[] cache;

	private static int[] counters;

	protected static byte[] sharedBytes;

	/* Inflate base tables */
	private static int[] lengthBase;

	private static int[] distBase;

	private static byte[] scratchBytes;

	public static Image currentIcon;

	public static Image defaultIcon;

	public static BrowserView focusView;

	public static BrowserView overlay;

	public static ByteArrayBuffer sharedBuffer;

	public static byte[] buffer;

	public static int charCount;

	public static int frameSlots;

	public static int[] pixelScratch;

	public static char[] charScratch;

	public static int scratchLength;

	public static Session session;

	public static int tick;

	public static byte[] readBuffer;

	public static int[] offsets;

	public static byte[] writeBuffer;

	public static int[] sizes;

	public static int pendingRequests;

	public static boolean paused;

	public static String statusLine;

	public static String statusTitle;

	public static String statusDetail;

	public static int statusCode;

	public static byte[] statusData;

	public static boolean statusShown;

	public static int screenWidth;

	public static int screenHeight;

	public static int softKeyHeight;

	public static Image loadingImage;

	public static int digestCount;

	public boolean hasBorder;

	public byte mode;

	public String[] labels;

	public int selection = -1;

	public boolean expanded;

	public int position;

	public boolean changed;

	public String[] altNames;

	public Vector children;

	public int state;

	public boolean focused;

	public boolean pressed;

	public boolean hidden;

	public byte kind;

	public BrowserView parent;

	public int totalLength;

	public Page element;

	public int linkCount;

	public String baseUrl;

	public Page page;

	public int cursor;

	public int anchorY;

	public int anchorX;

	public int bytesRead;

	public String name;

	public long stamp;

	public int lineHeight;

	private byte[] blockBuffer;

	public int pendingCount;

	public int itemCount;

	private byte[] inputBuffer;

	public boolean loading;

	public int viewWidth;

	public boolean modal;

	private boolean started;

	public Page frame;

	private String host;

	protected byte[] window;

	public boolean closed;

	public boolean reused;

	private boolean editing;

	private boolean hasEditor;

	private boolean shown;

	private Hashtable properties;

	private BrowserView child;

	public boolean touchMode;

	public boolean canceled;

	public int depth3;

	public Vector history;

	public Object[] entries;

	private BrowserView inputSource;

	private ImageSet[] cells;

	private ImageSet currentSlot;

	private int rowCount;

	private int borderWidth3;

	private int scrollX;

	private int scrollY;

	private int contentHeight;

	private int lastTime;

	public int level;

	public boolean pinned;

	private int marginLeft;

	private int marginRight;

	private boolean measured;

	private Vector chunks;

	private int fontStyle;

	private int fontSize;

	private int minOffset;

	private int pendingChar;

	private int cursorPos;

	private int startX;

	private int startY;

	private int currentX;

	private int currentY;

	private int dragStartY;

	private int dragY;

	private int maxScroll;

	private int scrollDelta;

	private int caretX;

	private int caretHeight;

	private int caretPos;

	private int iconWidth;

	private int labelWidth;

	private int ioState;

	private int heightCache;

	private boolean blink;

	public int marginTop;

	public char[] textChars;

	public String referrer;

	public int cursorRow;

	public int cursorColumn;

	public Vector columns;

	public int rowHeight;

	public int fillColor;

	public boolean bold;

	public boolean italic;

	public boolean underline;

	public boolean strike;

	public String mimeType;

	public String caption;

	public int charset;

	public boolean fullscreen;

	public String username;

	private boolean busy;

	private boolean gzip;

	private boolean dirtyLayout;

	public int anchorX2 = -1;

	public int anchorY2 = -1;

	private int displayMode;

	private int hoverRow = -1;

	private boolean suspended;

	private long cacheStamp = -1L;

	private long lastActivity;

	private long lastRead = -1L;

	private long pingStart;

	private ContentConnection contentConnection;

	private boolean compression;

	private BrowserView nextEntry;

	private BrowserView prevEntry;

	private long expiry;

	private String location;

	private Object[] fields;

	private int priority;

	private SyncTree tree;

	private short[] litLenTable;

	private short[] distTable;

	private int[] palette;

	private CommandTask task;

	private char[] charBuf;

	private Object lock;

	private Object headers;

	private Object body;

	private byte[] block;

	private StringBuffer input;

	private TextSource charsetRef;

	private ByteArrayBuffer rawStream;

	private boolean connected2;

	private int bitBuffer;

	private int inputLimit;

	private int iconOffset;

	private Connection connection;

	private DataInputStream inputStream;

	private DataOutputStream output;

	private BrowserView ownerView;

	private BrowserView indexChannel;

	private BrowserView ackChannel;

	public boolean hasImage;

	public boolean compact;

	public boolean hasBackground;

	public boolean active;

	public boolean imageLoaded;

	public int maxRetries;

	public CommandTask command;

	private int columnIndex;

	public int pad;

	public int archiveIndex;

	public int[] histogram;

	public int bestIndex;

	private int nrEntries;

	static {
		Static.regClass(4);
		cinitclone();
	}

	public BrowserView(int i, BrowserView node, int constraints, int offset_2,
			boolean isText) {
		this.touchMode = Config.touchEnabled;
		if (node != null) {
			this.anchorX2 = node.anchorX2;
			this.anchorY2 = node.anchorY2;
			this.compact = node.compact;
		} else {
			this.anchorX2 = offset_2;
			this.anchorY2 = constraints;
			this.compact = isText;
		}

		this.position = 0;
		this.kind = -1;
		this.state = 2;
		this.caption = "";
		this.linkCount = 1;
		this.history = new Vector(Config.initialCapacity);
		this.anchorY = -1;
		this.cursor = -1;
		this.baseUrl = "";
		
		if (Config.activeItems != null) {
			Config.activeItems.removeAllElements();
		} else {
			Config.activeItems = new Vector();
		}

		if (Config.queuedItems != null) {
			Config.queuedItems.removeAllElements();
		} else {
			Config.queuedItems = new Vector();
		}

		this.chunks = new Vector();
		this.fontStyle = -1;
		this.minOffset = Integer.MAX_VALUE;
		this.pendingChar = -1;
		this.cursorPos = 0;
		this.editing = false;
		if (i == 64) {
			this.hasEditor = true;
			i = 16;
			this.charsetRef = Registry.textRef;
		}

		this.active = false;
		this.maxRetries = Config.defaultMaxRetries;
		this.bytesRead = i;
		this.parent = node;
		if (i == 16) {
			this.ioState = Config.fontHandle(0);
			this.heightCache = this.ioState + 1;
			defaultIcon = Config.createImage(Registry.iconData, 0,
					Registry.iconData.length, 256, null);
			currentIcon = defaultIcon;
			this.measured = Registry.screenSize > 128;
			this.borderWidth3 = Config.textHeight(this.ioState, defaultIcon.getHeight()) + 5;
			boolean useDefaultUrl = (node.page != null && Config.schemeCode(node.page.url) == 45056);
			if (this.hasEditor && this.charsetRef != null) {
				this.input = new StringBuffer(this.charsetRef.getText());
				this.cursorPos = this.input.length();
			} else if (node.page != null && node.page.url != null
					&& Config.schemeCode(node.page.url) == -1
					&& !node.page.url.startsWith("myopera:")
					&& !node.page.url.startsWith("feed:")
					&& !node.page.url.startsWith("sk:")) {
				this.input = new StringBuffer(node.page.url);
				this.editing = true;
			} else {
				String url2;
				if (Config.prefixWww) {
					url2 = "www.";
				} else {
					url2 = "";
				}

				if (useDefaultUrl) {
					node.page.prepare(true);
					Object s;
					if ((s = node.page.attributes.get("o:a")) != null
							&& s instanceof String) {
						url2 = (String) s;
					}
				}

				this.input = new StringBuffer(url2);
				this.cursorPos = this.input.length();
			}

			if (!useDefaultUrl && !this.hasEditor) {
				this.lastTime = (int) System.currentTimeMillis();
				Registry.startInput();
				this.iconOffset = -this.borderWidth3 - 9;
			}
		} else {
			this.labels = new String[] {
				Config.defaultLabels[0], Config.defaultLabels[1]
			};
			this.altNames = new String[] {
					"", ""
			};
			this.children = new Vector();
		}

		layout();
	}


	public BrowserView(String snapshotKey, byte dummy) {
		this.linkCount = 3;
		this.name = snapshotKey;
	}


	private BrowserView(byte marker) {
		block = new byte[0x40];
		window = new byte[0x20];
	}


	private BrowserView(BrowserView ch, int siblingCode) {
		this.linkCount = siblingCode;
		this.ackChannel = ch;
	}


	private BrowserView(BrowserView ch, String state2,
			BrowserView sessionSnapshot) {
		this.linkCount = 12;
		this.indexChannel = ch;
		this.host = state2;
		this.ackChannel = sessionSnapshot;
	}


	private BrowserView(Object nodeLabel, Object value, Object type) {
		this.linkCount = 8;
		this.lock = nodeLabel;
		this.headers = value;
		this.body = type;
	}
	

	private BrowserView(BrowserView parent, int nodeType, int childCount) {
		this.linkCount = nodeType + childCount;
		this.child = parent;
	}
	
	
	private BrowserView(int fileSize, int filePosition, int cEntropy,
			int bEntropy, int compressedSize) {
		this.linkCount = fileSize + filePosition + cEntropy + bEntropy
				+ compressedSize;
	}
	
	
	public BrowserView(char nodeCode) {
		this.linkCount = 7;
		this.connected2 = true;
	}
	

	/**
	 * Creates a SHA-256 digest.
	 */
	protected BrowserView(short foo) {
		blockBuffer = new byte[4];
		palette = new int[64];
		resetDigest();
	}


	private BrowserView() {
		this.linkCount = 6;
		this.block = new byte[1024];
		this.chunks = new Vector(1);
	}
	
	
	private BrowserView(String snapshotKey) {
		this.linkCount = 4;
		this.name = snapshotKey;
	}
	
	
	/**
	 * Creates an HMAC over SHA-256 keyed with 32 bytes of the given array.
	 */
	private BrowserView(byte[] key, int numPadBytes) {
		this.child = new BrowserView((short)0);

		this.blockBuffer = new byte[0x40];
		this.inputBuffer = new byte[0x40];
		this.window = new byte[0x20];
		System.arraycopy(key, numPadBytes, blockBuffer, 0, 0x20);
		System.arraycopy(key, numPadBytes, inputBuffer, 0, 0x20);
		// inner and outer pads
		for (int i = 0; i < 0x40; i++) {
			inputBuffer[i] ^= 54;
			blockBuffer[i] ^= 92;
		}

		child.update(inputBuffer, 0, 0x40);
	}
	
	
	public BrowserView(Page page, String text) {
		linkCount = -1;
		this.page = page;
		baseUrl = text;
	}


	private BrowserView(BrowserView prevEntry) {
		this.parent = prevEntry;
	}
	
	
	/**
	 * Creates an inflate decoder writing into the given window.
	 */
	protected BrowserView(byte[] inputData, byte dictionary)
	{
		this.totalLength = 6;
		this.litLenTable = new short[0x23e];
		this.distTable = new short[0x3e];
		this.blockBuffer = new byte[288];
		this.window = inputData;
		this.viewWidth = inputData.length;
		if (distBase[0] == 0) {
			distBase[0] = 1;
			distBase[1] = 2;
			for (int i = 1; i < 29; i++) {
				distBase[i + 1] = (1 << (i >> 1)) + (1 << (i - 1 >> 1)) + 1;
			}
			int v = 3;
			for (int i = 0; i < 28; i++) {
				lengthBase[i] = v;
				v += ((i >= 8) ? (1 << ((i - 4 >> 2))) : (1));
			}

			lengthBase[28] = 258;
		}
	}
	
	protected final void setInputBuffer(byte[] inputData, int offset, int length) {
		this.inputBuffer = inputData;
		this.cursor = offset;
		this.inputLimit = offset + length;
	}
	
	private synchronized void clearIfCurrent(boolean unconditional,
			BrowserView self) {
		if (unconditional || lastNode() == self) {
			setPrevEntry((BrowserView)null);
		}
	}
	
	/**
	 * Creates an RC4 keystream from a 32-byte key.
	 */
	private BrowserView(byte[] keyValue) {
		this.block = new byte[256];
		for (int t = 0; t < 256; t++) {
			this.block[t] = (byte)t;
		}

		int i = 0;
		int i1 = 0;
		for (int t = 0; t < 256; t++) {
			i1 = keyValue[i] + this.block[t] + i1 & 0xff;
			byte v = this.block[t];
			this.block[t] = this.block[i1];
			this.block[i1] = v;
			i = (i + 1) % 32;
		}
	}

	private void xorKeystream(byte[] buf, int offset, int len) {
		for (int i = 0; i < len; i++) {
			borderWidth3 = borderWidth3 + 1 & 0xff;
			heightCache = block[borderWidth3] + heightCache & 0xff;
			byte v = block[borderWidth3];
			block[borderWidth3] = block[heightCache];
			block[heightCache] = v;
			buf[offset + i] = (byte) (buf[offset + i] ^ block[block[borderWidth3] + block[heightCache] & 0xff]);
		}
	}
	
	public final boolean overlaps(BrowserView other) {
		if (other.contains(depth3, totalLength)
				&& other.contains(depth3 + viewWidth, totalLength + viewWidth)) {
			return true;
		}
		return false;
	}

	protected final void update(byte[] inBuf, int offset, int len) {
		while (pendingCount != 0 && len > 0) {
			updateByte(inBuf[offset]);
			offset++;
			len--;
		}

		while (len > blockBuffer.length) {
			processBlock(inBuf, offset);
			offset += blockBuffer.length;
			len -= blockBuffer.length;
			totalLength += blockBuffer.length;
		}

		while (len > 0) {
			updateByte(inBuf[offset]);
			offset++;
			len--;
		}
	}

	private void updateByte(int inByte) {
		blockBuffer[pendingCount++] = (byte) inByte;
		if (pendingCount == blockBuffer.length) {
			processBlock(blockBuffer, 0);
			pendingCount = 0;
		}
		totalLength++;
	}

	private void processBlock(byte[] block, int offset) {
		palette[viewWidth++] = (block[offset] & 0xff) << 24
				| (block[offset + 1] & 0xff) << 16
				| (block[offset + 2] & 0xff) << 8 | block[offset + 3] & 0xff;

		if (viewWidth == 16) {
			transform();
		}
	}

	protected final void appendInt(int v) {
		updateByte(v >> 24);
		updateByte((byte) (v >>> 16));
		updateByte((byte) (v >>> 8));
		updateByte((byte) v);
	}

	private void initBuffer(int bufferSize) {
		rawStream = new ByteArrayBuffer(bufferSize);
	}
	

	/**
	 * Pads the message, writes the 32-byte digest to target and resets.
	 */
	protected final void finish(byte[] target) {
		int bi = totalLength << 3;

		updateByte(-128);

		while (pendingCount != 0) {
			updateByte(0);
		}

		if (viewWidth > 14) {
			transform();
		}

		palette[15] = bi;
		transform();

		Config.putInt(bitBuffer, target, 0);
		Config.putInt(inputLimit, target, 4);
		Config.putInt(cursor, target, 8);
		Config.putInt(anchorY, target, 12);
		Config.putInt(bytesRead, target, 16);
		Config.putInt(anchorX, target, 20);
		Config.putInt(iconOffset, target, 24);
		Config.putInt(lineHeight, target, 28);
		
		resetDigest();
	}
	
	public final boolean hasPending() {
		if (getPosition() != pendingCount) {
			return true;
		}
		return false;
	}

	public static synchronized BrowserView hashOf(byte[] salt) {

		Config.mixCounter(digestCount++);
		current.finish(salt);
		current.update(salt, 0, 32);

		BrowserView s = new BrowserView((byte)0);

		s.setSource(salt, 0);
		s.mixKey(Config.keyMaterial, Config.keyMaterial.length);
		s.updateMac(salt, 0);

		return s;
	}

	private void resetDigest()
	{
		this.totalLength = 0;
		this.pendingCount = 0;
		for (int i = 0; i < this.blockBuffer.length; i++) {
			this.blockBuffer[i] = 0;
		}
		this.viewWidth = 0;

		for (int i = 0; i < this.palette.length; i++) {
			this.palette[i] = 0;
		}
		// SHA-256 initial hash values
		this.bitBuffer = 1779033703;
		this.inputLimit = -1150833019;
		this.cursor = 1013904242;
		this.anchorY = -1521486534;
		this.bytesRead = 1359893119;
		this.anchorX = -1694144372;
		this.iconOffset = 528734635;
		this.lineHeight = 1541459225;
	}

	private void transform() {
		// expand the message schedule
		for (int i = 16; i <= 63; i++) {
			int x = palette[i - 2];
			int sigma1 = (x >>> 17 | x << 15) ^ (x >>> 19 | x << 13)
					^ x >>> 10;
			int y = palette[i - 15];
			int sigma0 = (y >>> 7 | y << 25) ^ (y >>> 18 | y << 14)
					^ y >>> 3;
			palette[i] = sigma1 + palette[i - 7] + sigma0 + palette[i - 16];
		}

		int a = this.bitBuffer;
		int b = this.inputLimit;
		int c = this.cursor;
		int d = this.anchorY;
		int e = this.bytesRead;
		int f = this.anchorX;
		int g = this.iconOffset;
		int h = this.lineHeight;

		int round = 0;

		// eight rounds per pass; the working variables rotate through the names
		for (int pass = 0; pass < 8; pass++) {
			int t1 = h + (compress1(e, f, g) + roundConstants[round] + palette[round++]);
			int newE1 = d + t1;
			int newA1 = t1 + compress0(a, b, c);
			int t2 = g + (compress1(newE1, e, f) + roundConstants[round] + palette[round++]);
			int newE2 = c + t2;
			int newA2 = t2 + compress0(newA1, a, b);
			int t3 = f + (compress1(newE2, newE1, e) + roundConstants[round] + palette[round++]);
			int newE3 = b + t3;
			int newA3 = t3 + compress0(newA2, newA1, a);
			int t4 = e + (compress1(newE3, newE2, newE1) + roundConstants[round] + palette[round++]);
			int newE4 = a + t4;
			int newA4 = t4 + compress0(newA3, newA2, newA1);
			int t5 = newE1 + (compress1(newE4, newE3, newE2) + roundConstants[round] + palette[round++]);
			h = newA1 + t5;
			d = t5 + compress0(newA4, newA3, newA2);
			int t6 = newE2 + (compress1(h, newE4, newE3) + roundConstants[round] + palette[round++]);
			g = newA2 + t6;
			c = t6 + compress0(d, newA4, newA3);
			int t7 = newE3 + (compress1(g, h, newE4) + roundConstants[round] + palette[round++]);
			f = newA3 + t7;
			b = t7 + compress0(c, d, newA4);
			int t8 = newE4 + (compress1(f, g, h) + roundConstants[round] + palette[round++]);
			e = newA4 + t8;
			a = t8 + compress0(b, c, d);
		}

		bitBuffer += a;
		inputLimit += b;
		cursor += c;
		anchorY += d;
		bytesRead += e;
		anchorX += f;
		iconOffset += g;
		lineHeight += h;

		viewWidth = 0;
		for (int i = 0; i < 16; i++) {
			palette[i] = 0;
		}
	}

	private static int compress0(int a, int b, int c) {
		int v = (a >>> 2 | a << 30) ^ (a >>> 13 | a << 19) ^ (a >>> 22 | a << 10);
		return (v + (a & b ^ a & c ^ b & c));
	}

	private static int compress1(int a, int b, int c) {
		int v = (a >>> 6 | a << 26) ^ (a >>> 11 | a << 21) ^ (a >>> 25 | a << 7);
		return (v + ((a & b) ^ ((~a) & c)));
	}
	

	protected final int hashString(String s) {
		int length = s.length();
		int total = 0;
		int max = Config.limit(length, s.length());
		for (int i = 0; i < max; i++) {
			total += window[Config.charIndex(s.charAt(i))];
		}
		return total;
	}
	
	public final void release() {
		setNextEntry(child);
		if (!closed) {
			disconnect(false);
			buffer = null;
			setNextEntry((BrowserView)null);
		}
	}
	
	public final boolean hasFlag(int flag) {
		if ((flag & bytesRead) != 0) {
			return true;
		} else {
			return false;
		}
	}
	

	public final Page getOwner() {
		if (page != null && page.state <= 4) {
			return page;
		} else {
			return frame;
		}
	}


	public final synchronized void setStyle(int styleId) {
		handleCommand(Config.stringAt(styleId), null, null, null);
	}
	

	public final synchronized void navigate(String url, String type,
			String title) {
		handleCommand(url, type, title, null);
	}


	private byte[] readCodeLengths(short[] table, int tableSize)
			throws IOException {
		byte[] codeLengths = new byte[tableSize];
		int i = 0;
		while (i < tableSize) {
			int code = decodeSymbol(table);
			if (code < 16) {
				codeLengths[i++] = (byte) code;
				continue;
			}

			// 16 repeats the previous length, 17 and 18 repeat zero
			int rpt = readBits(code != 18 ? code - 14 : 7) + 3;
			if (code == 18) {
				rpt += 8;
			}

			if (rpt > tableSize - i) {
				throw new IOException();
			}

			byte fill;
			if (code > 16)
				fill = 0;
			else {
				if (i == 0) {
					throw new IOException();
				}
				fill = codeLengths[i - 1];
			}

			while (rpt-- > 0) {
				codeLengths[i++] = (byte) fill;
			}
		}

		return codeLengths;
	}

	private void selectFrame(int color) {
		if (currentSlot != null && currentSlot.images != null
				&& currentSlot.key == color) {
			return;
		}

		for (int i = 0; i < pendingCount; i++) {
			if (color == cells[i].key && cells[i].images != null) {
				currentSlot = cells[i];
				return;
			}
		}

		// reuse the next cell in turn
		lineHeight = (lineHeight + 1) % pendingCount;
		currentSlot = cells[lineHeight];
		currentSlot.images = new Image[frameSlots];

		if (pixelScratch == null || pixelScratch.length < totalLength
				* charCount) {
			pixelScratch = new int[totalLength * charCount];
		}

		currentSlot.key = color;
		currentSlot.colors = new int[8];
		for (int i = 0; i < 8; i++) {
			currentSlot.colors[i] = ((palette[i] << 24) | color & 0x00ffffff);
		}
	}

	private void markLoaded() {
		page.attributes.put("s", "1");
		handleCommand(page.url, page.url, page.getTitle(), page.headers);
	}

	private int drawGlyph(Graphics g, int ch, int x, int y) {
		int idx;

		if ((idx = Config.charIndex(ch)) != 0) {
			byte glyph = blockBuffer[idx];

			// build the glyph image on first use
			if (currentSlot.images[glyph] == null) {
				int sectionFrames = charCount * totalLength;
				int baseIdx = glyph * sectionFrames;

				for (int i = 0; i < sectionFrames; i++) {
					pixelScratch[i] = currentSlot.colors[block[i + baseIdx]];
				}

				currentSlot.images[glyph] = Image.createRGBImage(
						pixelScratch, totalLength, charCount, true);
			}

			g.drawRegion(currentSlot.images[glyph], inputBuffer[idx], 0,
					window[idx], charCount, 0, x, y, 0);
		}

		return window[idx];
	}
	
	private void updateMac(byte[] key, int keyOffset) {
		child.feed(window, 0, 0x20);
		child.feed(block, 0, 0x40);
		child.emit(key, keyOffset, 0x20);
		child.feed(window, 0, 0x20);
		child.emit(window, 0, 0x20);
	}
	
	private int readBits(int n) throws IOException {
		int result = 0;

		for (int i = 0; i < n; i++) {
			if (depth3 == 0) {
				bitBuffer = nextByte();
				depth3 = 8;
			}
			result |= (bitBuffer & 1) << i;
			bitBuffer >>>= 1;

			depth3--;
		}
		return result;
	}


	private void feed(byte[] buf, int pos, int cnt) {
		child.update(buf, pos, cnt);
	}

	private void emit(byte[] out, int pos, int cnt) {
		child.finish(window);
		child.update(blockBuffer, 0, 0x40);
		child.update(window, 0, 0x20);
		child.finish(window);
		System.arraycopy(window, 0, out, pos, cnt);
		child.update(inputBuffer, 0, 0x40);
	}
	
	public final void moveTo(int index, int entryno, String anchor) {
		page.release();
		Object[] domain = page.snapshot();
		int j;
		if ((j = ((String) domain[0]).indexOf('#')) >= 0) {
			domain[0] = ((String) domain[0]).substring(0, j);
		}
		domain[0] = Config.concat((String) domain[0], "#", anchor);
		int[] location = ((int[]) domain[7]);
		location[2] += index - location[0];
		location[3] += entryno - location[1];
		location[0] = index;
		location[1] = entryno;
		this.dirtyLayout = true;
		loadState(domain, null, false, false, false);
	}
	

	private void writeInt2(int value) {
		child.appendInt(value);
	}
	
	private int nextByte() throws IOException {
		while (cursor >= inputLimit) {
			inputSource.fillInput(true);
		}

		bytesRead++;
		return inputBuffer[cursor++] & 0xff;
	}

	private int decodeSymbol(short[] table) throws IOException {
		int node = 0;

		// walk the tree one bit at a time until a leaf (negative entry)
		while (node >= 0) {
			if (depth3 == 0) {
				bitBuffer = nextByte();
				depth3 = 8;
			}
			node = table[node + (bitBuffer & 1)];
			bitBuffer >>>= 1;
			depth3--;
		}

		return node & 0xfff;
	}

	private boolean copyMatch() {
		while (anchorX-- > 0) {
			window[pendingCount++] = window[lineHeight++];

			if (lineHeight == viewWidth) {
				lineHeight = 0;
			}

			if (iconOffset == pendingCount) {
				return true;
			}
		}

		return false;
	}
}
