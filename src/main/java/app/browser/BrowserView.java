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
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Displayable;

/**
 * Browser view node. The same class also carries the state of the SHA-256
 * digest, the HMAC wrapper, the RC4 keystream and the inflate decoder.
 */
public final class BrowserView implements Runnable {
	public static BrowserView entropyPool;

	public static Vector views;

	/* SHA-256 round constants */
	private static int[] roundConstants;

    /**
     * Modulus that serverSignature is cubed against in initKeys.
     */
	private static int[] keyModulus;

	private static BrowserView keyGenerator;

	public static String[] messages;

	private static String[] names;

    /**
     * Last-written field values by field index 0 to 60. A field equal to its cached value is left
     * out of the next request, and nulling every entry forces all fields to be sent again.
     */
	private static Object[] lastFields;

    /**
     * Last-written values[] entry for each field index, compared in the same way when the field
     * object itself is null.
     */
	private static int[] lastValues;

	protected static byte[] nonce;

	/* Inflate base tables */
 // таблицы deflate: базовые длины и расстояния
	private static int[] lengthBase;

	private static int[] distBase;

	private static byte[] seed;

	public static Image currentIcon;

	public static Image defaultIcon;

	public static BrowserView altFontView;

	public static BrowserView mainFontView;

	/**
	 * Shared output stream for digestFonts, encodeGlyphs and writeBits; it is non-null only
	 * while digestFonts runs.
	 */
	public static ByteArrayBuffer sharedBuffer;

    /**
     * Eight bytes taken from a type 15 reply and echoed back in a type 15 header of each later
     * request.
     */
	public static byte[] sessionToken;

	public static int glyphHeight;

	public static int frameSlots;

	public static int[] pixelScratch;

 // символы текущей клавиши и позиция выбранного среди них
	public static char[] keyChars;

	public static int keyCharIndex;

	public static Display2 screen;

    /**
     * Incremented for every request built and lowered, never below zero, by a type 9 reply. A
     * nonzero count when the next request starts discards sessionToken and child.
     */
	public static int unackedRequests;

	/**
	 * Result of digestFonts; when withTables is false it holds exactly the 32 bytes written by
	 * finish.
	 */
	public static byte[] fontDigest;

    /**
     * Block checked by initKeys; set to null once the check passes, so the check runs only once.
     * resetTables releases it together with encryptedSecret and serverModulus.
     */
	public static int[] serverSignature;

	public static byte[] encryptedSecret;

    /**
     * Modulus used to build encryptedSecret; its word count also fixes the byte length of the padded
     * block.
     */
	public static int[] serverModulus;

    /**
     * Its bits 16 to 23 and 0 to 7 seed the derivation block, and its value before the increment
     * is sent as the session number.
     */
	public static int sessionCounter;

    /**
     * Set once a sync block has been written. Cleared on logout, when an async request restores
     * cached fields, and when sessionToken is missing.
     */
	public static boolean syncSent;

	public static String statusLine;

	public static String statusTitle;

	public static String statusDetail;

    /**
     * Index into Audio.items used by command 53294; handleCommand checks it against the
     * list size before removing anything.
     */
	public static int downloadIndex;

	public static byte[] statusData;

	public static boolean statusShown;

	/**
	 * This field, screenHeight and softKeyHeight start at -1 in initStatics, and drawTooltip treats -1
	 * as not yet recorded.
	 */
	public static int screenWidth;

	public static int screenHeight;

	public static int softKeyHeight;

	/**
	 * Scratch image reused by glyphWidth for every off-screen measurement; it is created on first
	 * use.
	 */
	public static Image measureImage;

	public static int digestCount;

	public boolean hasBorder;

	/**
	 * Index of the file panel passed to Config.panel to pick the page this view drives. Command
	 * 45070 flips it between 0 and 1, and command 12307 also uses it to index labels.
	 */
	public byte mode;

	public String[] labels;

    /**
     * Starts at -1.
     */
	public int selection = -1;

	public boolean expanded;

	public int position;

	public boolean changed;

	/**
	 * Indexed by mode, so it needs a slot for each panel index. Command 12307 stores the panel's
	 * selected name here before entering that entry.
	 */
	public String[] altNames;

	/**
	 * Receives the raw URL of special-id 903 commands when the URL's list is the bookmarks list,
	 * so it must exist before such a command arrives.
	 */
	public Vector children;

	public int state;

	public boolean focused;

	public boolean pressed;

	public boolean hidden;

	public byte kind;

	/**
	 * View that opened this one. Several branches forward navigation to it, refresh it or close
	 * it (handlers close this view first), and the si: branch also reaches parent.parent.
	 */
	public BrowserView parent;

    /**
     * Top y of the view; pointer handlers subtract it to get view-relative y.
     */
	public int totalLength;

	public Page element;

	public int linkCount;

	/**
	 * Used as the prefilled text of the input prompt opened by command 45062.
	 */
	public String baseUrl;

    /**
     * Null-checked by most handlers; its filePage, fileList, cacheList and historyList flags
     * decide which branch a command takes.
     */
	public Page page;

	public int cursor;

	public int anchorY;

 /**
  * Bytes still to copy: the pending back-reference length in compressed blocks, or the bytes left
  * in a stored block.
  */
	public int anchorX;

	public int bytesRead;

	/**
	 * Passed to the address editor by command 130.
	 */
	public String name;

    /**
     * Base time for checkTimeout; the connection counts as idle once stamp plus idleTimeout lies
     * in the past.
     */
	public long stamp;

    /**
     * Width of the page area without the vertical scroll bar; presses at relX >= lineHeight hit
     * that bar.
     */
	public int lineHeight;

 /**
  * Holds each glyph's atlas row after construction, and is reused as scratch code lengths when
  * Huffman tables are built.
  */
	private byte[] blockBuffer;

	public int pendingCount;

	public int fullHeight;

	private byte[] inputBuffer;

	public boolean loading;

    /**
     * Right edge in pixels; layout and paint treat it as an absolute x, not a width.
     */
	public int viewWidth;

	public boolean reloading;

	private boolean started;

    /**
     * The Page that navigateTo most recently started loading; paintContent compares it
     * with page to decide whether to draw the soft focus.
     */
	public Page frame;

	private String host;

 /**
  * Ring buffer that inflate writes into; pendingCount is the write position and viewWidth its size.
  */
	protected byte[] window;

	public boolean closed;

	public boolean reused;

	private boolean editing;

	private boolean hasEditor;

	private boolean rowsDragged;

    /**
     * Last non-empty Hashtable field seen while sizing a request; each value is an Object[] whose
     * entry 0 is a String and entry 1 an Integer byte count.
     */
	private Hashtable uploads;

    /**
     * Target of type 11 payloads, which are pulled back out with inflate. It is taken from the
     * registry view's prevEntry when a request is built and replaced by a type 17 reply.
     */
	private BrowserView child;

	public boolean touchMode;

	public boolean canceled;

    /**
     * Left x of the view; pointer handlers subtract it to get view-relative x, and painting
     * offsets everything by it. For the text area it is also the starting line width in layoutLines.
     */
	public int depth3;

	/**
	 * Holds Object arrays, each of which is passed whole to navigateTo.
	 */
	public Vector history;

	public Object[] entries;

	private BrowserView inputSource;

	private ImageSet[] cells;

	private ImageSet currentSlot;

    /**
     * Horizontal offset added to the paint position and used as the lower bound of the clip's left
     * edge; a connection keeps its idle timeout in milliseconds here.
     */
	private int rowCount;

	private int borderWidth3;

    /**
     * Origin of the wrap-around buffer, kept in [0, screen.width) by paintContent: scrollX and
     * scrollY give where the view's top-left sits inside the screen buffer; coordinates at or past
     * the buffer size wrap back to its start.
     */
	private int scrollX;

    /**
     * Vertical counterpart of scrollX, kept in [0, screen.height).
     */
	private int scrollY;

	private int slideShift;

	private int slideStart;

	/**
	 * Id of the last dispatched command. It is written both before and after the general switch.
	 */
	public int lastCommand;

	public boolean pinned;

    /**
     * Gesture chosen by pointerPressed: 0 content, 1 and 3 page up/down on the vertical bar, 2
     * vertical thumb drag, 4 and 6 page left/right, 5 horizontal thumb drag, -1 ignore the
     * gesture.
     */
	private int gesture;

    /**
     * Press position inside the grabbed thumb, so that a drag moves the thumb by the pointer's
     * travel rather than snapping its edge to the pointer.
     */
	private int grabOffset;

    /**
     * False until the first full request is built. While false, the next request carries the
     * session preamble and derives the four per-session objects.
     */
	private boolean measured;

    /**
     * Records still open on this connection, looked up by id through findById and emptied by
     * failPending.
     */
	private Vector chunks;

    /**
     * Absolute index of the highlighted suggestion in Config.suggestions, or -1 for none; the text caret
     * is drawn only when it is -1.
     */
	private int suggestionIndex;

    /**
     * Index of the first suggestion row shown in the dropdown, which acts as the list's scroll
     * offset; a negative value pins the suggestion thumb to the top.
     */
	private int firstSuggestion;

	private int lastKey;

    /**
     * Character still being composed, or -1 when nothing is pending.
     */
	private int pendingChar;

    /**
     * Insertion index into input and textChars.
     */
	private int cursorPos;

	private int textScroll;

	private int pressY;

	private int pressFirstRow;

	private int inputWidth;

	private int pendingWidth;

	private int caretOffset;

    /**
     * Sequence number given to each outgoing record before its check bytes are computed.
     */
	private int maxScroll;

    /**
     * Number of dropdown rows drawn; the list gets a scroll bar only when Config.suggestions holds more
     * entries than this.
     */
	private int scrollDelta;

	private int listHeight;

	private int fieldWidth;

	private int caretPos;

    /**
     * Sequence number for incoming records, advanced in step with the peer's own count.
     */
	private int iconWidth;

    /**
     * Id of the request record most recently built.
     */
	private int labelWidth;

    /**
     * 1 while writing, 2 once written, 3 after the flush; it shows how far a send got before it
     * failed.
     */
	private int ioState;

    /**
     * 1 to 4 mark the header read, header unmasked, payload read and payload unmasked steps of
     * receiveLoop.
     */
	private int heightCache;

	private boolean caseShown;

	/**
	 * When it equals 2, commands 12327 and 12328 filter with ">>" or "<<"; otherwise they use the
	 * page's next or previous index.
	 */
	public int marginTop;

	/**
	 * Commands 12334 and 12335 open full screen only while this is non-null.
	 */
	public char[] textChars;

	public String referrer;

	public int cursorRow;

	public int cursorColumn;

	public Vector columns;

	public int rowHeight;

	public int fillColor;

	public boolean bold;

    /**
     * Cleared when loading is cancelled by command 8200, then put back for type 9 views that were
     * reloading so their session can switch to mode 2.
     */
	public boolean italic;

	public boolean searchBackward;

    /**
     * Set on the parent after a positive count in handleFind; while set, the back path loads page
     * 521 instead of closing, and command 521 clears it.
     */
	public boolean unsaved;

	public String mimeType;

	public String caption;

	public int charset;

	public boolean fullscreen;

	public String username;

	private boolean shiftOnce;

	private boolean capsLock;

    /**
     * One-shot flag: navigateTo reads it for its cache and lookup decisions and then clears it.
     */
	private boolean dirtyLayout;

	/**
	 * The tab this view belongs to: index into Registry.stacks and the argument to Registry.viewAt
	 * and closeTab (command 53341); -1 until a tab is assigned. openConnection copies both tab fields
	 * from the parent.
	 */
	public int tabIndex = -1;

	/**
	 * Registry key of the tab's page view (-1 until assigned): the Registry accessors find the view's
	 * record by it, and the bookmark and saved-page trees keep this view's folder and position under
	 * it (getStoredPath, assignPath, savePosition).
	 */
	public int tabKey = -1;

    /**
     * The top recorded the first time the flag 16 branch runs with an editor; the view is never
     * pushed above it.
     */
	private int minTop;

    /**
     * -1 until the first flag 16 layout with an editor, then holds that layout's rowCount, so
     * later passes reserve the same room.
     */
	private int extraHeight = -1;

    /**
     * Copied from the aborted flag of a finished Record; while it is true, readInto throws, which
     * ends the receive loop.
     */
	private boolean suspended;

	private long startTime = -1L;

	private long endTime;

	private long uploadProgress = -1L;

    /**
     * On the registry view, buildRequest uses this as a running count of the attribute table's
     * encoded bytes.
     */
	private long uploadSize;

	private ContentConnection contentConnection;

	private boolean busy;

	private BrowserView nextEntry;

	private BrowserView prevEntry;

	private long lastUsed;

	private String cookie;

	private Object[] fields;

	private int priority;

	private SyncTree tree;

 // таблицы кодов Хаффмана (deflate)
	private short[] litLenTable;

	private short[] distTable;

	private int[] palette;

	private CommandTask commitTask;

	private char[] charBuf;

	private Object closingOutput;

	private Object closingInput;

	private Object closingConnection;

    /**
     * Receive buffer of at least 1024 bytes: header and payload use 0 to 1019 and the computed
     * check bytes 1020 to 1023. It also serves as the derivation block when a session starts.
     */
	private byte[] block;

	private StringBuffer input;

	private TextInputBox textBox;

	private ByteArrayBuffer rawStream;

	private boolean connected2;

    /**
     * Page scroll offset at the last paint; the next paint diffs against it to find how far the
     * buffer has to move.
     */
	private int bitBuffer;

	private int inputLimit;

	private int iconOffset;

	private Connection connection;

	private DataInputStream inputStream;

	private DataOutputStream output;

    /**
     * Counterpart of parent for incoming data: it computes the four check bytes compared against
     * each received record.
     */
	private BrowserView receiveMac;

    /**
     * Applies xorKeystream to every outgoing byte from the keyed part of the preamble onward.
     */
	private BrowserView indexChannel;

    /**
     * Applies xorKeystream to every incoming header and payload before either is parsed.
     */
	private BrowserView ackChannel;

	public boolean hasImage;

	public boolean compact;

	public boolean hasBackground;

	public boolean active;

	public boolean imageLoaded;

	public int maxRetries;

	/**
	 * The repeating task currently scheduled by setActive, or null; there is never more than one.
	 */
	public CommandTask command;

    /**
     * Set by layoutLines and used as a divisor in paint, so paint depends on layout having run.
     */
	private int textRowHeight;

    /**
     * After layout or paint this holds the number of rows that fit in the height, not a pixel
     * offset.
     */
	public int visibleRows;

	public int firstRow;

    /**
     * Holds the textChars offset where each line starts, plus one end entry equal to
     * textChars.length at index lineCount.
     */
	public int[] lineStarts;

	public int lineCount;

	private int backgroundColor;
	public String query;
	public int queryStart, queryFlags;
	public boolean searching;
	/**
	 * Folder context of the bookmark tree this view shows (its tabKey), read by BookmarkSync.
	 */
	public int rootFolder;
	private boolean fallback;

	static {
		Static.regClass(4);
		initStatics();
	}

	public BrowserView(int kindFlags, BrowserView node, int tabKey, int tabIndex,
			boolean compact) {
		this.touchMode = Config.touchEnabled;
		if (node != null) {
			this.tabIndex = node.tabIndex;
			this.tabKey = node.tabKey;
			this.compact = node.compact;
		} else {
			this.tabIndex = tabIndex;
			this.tabKey = tabKey;
			this.compact = compact;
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
		this.suggestionIndex = -1;
		this.lastKey = Integer.MAX_VALUE;
		this.pendingChar = -1;
		this.cursorPos = 0;
		this.editing = false;
		if (kindFlags == 64) {
			this.hasEditor = true;
			kindFlags = 16;
			this.textBox = Registry.inputBox;
		}

		this.active = false;
		this.maxRetries = Config.defaultMaxRetries;
		this.bytesRead = kindFlags;
		this.parent = node;
		if (kindFlags == 16) {
			this.ioState = Config.resolveFont(0);
			this.heightCache = this.ioState + 1;
			defaultIcon = Config.createImage(Registry.iconData, 0,
					Registry.iconData.length, 256, null);
			currentIcon = defaultIcon;
			this.measured = Registry.screenSize > 128;
			this.borderWidth3 = Config.textHeight(this.ioState, defaultIcon.getHeight()) + 5;
			boolean useDefaultUrl = (node.page != null && Config.commandId(node.page.url) == 45056);
			if (this.hasEditor && this.textBox != null) {
				this.input = new StringBuffer(this.textBox.getText());
				this.cursorPos = this.input.length();
			} else if (node.page != null && node.page.url != null
					&& Config.commandId(node.page.url) == -1
					&& !node.page.url.startsWith("myopera:")
					&& !node.page.url.startsWith("feed:")
					&& !node.page.url.startsWith("sk:")) {
				this.input = new StringBuffer(node.page.url);
				this.editing = true;
			} else {
				String initialText;
				if (Config.prefixWww) {
					initialText = "www.";
				} else {
					initialText = "";
				}

				if (useDefaultUrl) {
					node.page.prepare(true);
					Object prefill;
					if ((prefill = node.page.attributes.get("o:a")) != null
							&& prefill instanceof String) {
						initialText = (String) prefill;
					}
				}

				this.input = new StringBuffer(initialText);
				this.cursorPos = this.input.length();
			}

			if (!useDefaultUrl && !this.hasEditor) {
				this.slideStart = (int) System.currentTimeMillis();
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

		this.rootFolder = this.tabKey;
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


	private BrowserView(BrowserView view, int job) {
		this.linkCount = job;
		this.ackChannel = view;
	}


	private BrowserView(BrowserView owner, String url,
			BrowserView view) {
		this.linkCount = 12;
		this.indexChannel = owner;
		this.host = url;
		this.ackChannel = view;
	}


	private BrowserView(Object output, Object input, Object connection) {
		this.linkCount = 8;
		this.closingOutput = output;
		this.closingInput = input;
		this.closingConnection = connection;
	}
	

	private BrowserView(BrowserView view, int jobBase, int jobOffset) {
		this.linkCount = jobBase + jobOffset;
		this.child = view;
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
	protected BrowserView(short marker) {
		blockBuffer = new byte[4];
		palette = new int[64];
		resetDigest();
	}


	private BrowserView() {
		this.linkCount = 6;
		this.block = new byte[1024];
		this.chunks = new Vector(1);
	}
	
	
	private BrowserView(String url) {
		this.linkCount = 4;
		this.name = url;
	}
	
	
	/**
	 * Creates an HMAC over SHA-256 keyed with 32 bytes of the given array.
	 */
	private BrowserView(byte[] key, int offset) {
		this.child = new BrowserView((short)0);

		this.blockBuffer = new byte[0x40];
		this.inputBuffer = new byte[0x40];
		this.window = new byte[0x20];
		System.arraycopy(key, offset, blockBuffer, 0, 0x20);
		System.arraycopy(key, offset, inputBuffer, 0, 0x20);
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


	private BrowserView(BrowserView owner) {
		this.parent = owner;
	}
	
	
	/**
	 * Creates an inflate decoder writing into the given window.
	 */
	protected BrowserView(byte[] window, byte marker)
	{
		this.totalLength = 6;
		this.litLenTable = new short[0x23e];
		this.distTable = new short[0x3e];
		this.blockBuffer = new byte[288];
		this.window = window;
		this.viewWidth = window.length;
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
		if (unconditional || getPrevEntry() == self) {
			setPrevEntry(null);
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
		int j = 0;
		for (int t = 0; t < 256; t++) {
			j = keyValue[i] + this.block[t] + j & 0xff;
			byte v = this.block[t];
			this.block[t] = this.block[j];
			this.block[j] = v;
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
		if (other.containsPoint(depth3, totalLength)
				&& other.containsPoint(depth3 + viewWidth, totalLength + viewWidth)) {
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

	public static synchronized BrowserView seedRandom(byte[] salt) {

		Config.mixCounter(digestCount++);
		entropyPool.finish(salt);
		entropyPool.update(salt, 0, 32);

		BrowserView s = new BrowserView((byte)0);

		s.setMacKey(salt, 0);
		s.hashKey(Config.keyMaterial, Config.keyMaterial.length);
		s.nextRandom(salt, 0);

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
			int t1 = h + (sigma1Ch(e, f, g) + roundConstants[round] + palette[round++]);
			int newE1 = d + t1;
			int newA1 = t1 + sigma0Maj(a, b, c);
			int t2 = g + (sigma1Ch(newE1, e, f) + roundConstants[round] + palette[round++]);
			int newE2 = c + t2;
			int newA2 = t2 + sigma0Maj(newA1, a, b);
			int t3 = f + (sigma1Ch(newE2, newE1, e) + roundConstants[round] + palette[round++]);
			int newE3 = b + t3;
			int newA3 = t3 + sigma0Maj(newA2, newA1, a);
			int t4 = e + (sigma1Ch(newE3, newE2, newE1) + roundConstants[round] + palette[round++]);
			int newE4 = a + t4;
			int newA4 = t4 + sigma0Maj(newA3, newA2, newA1);
			int t5 = newE1 + (sigma1Ch(newE4, newE3, newE2) + roundConstants[round] + palette[round++]);
			h = newA1 + t5;
			d = t5 + sigma0Maj(newA4, newA3, newA2);
			int t6 = newE2 + (sigma1Ch(h, newE4, newE3) + roundConstants[round] + palette[round++]);
			g = newA2 + t6;
			c = t6 + sigma0Maj(d, newA4, newA3);
			int t7 = newE3 + (sigma1Ch(g, h, newE4) + roundConstants[round] + palette[round++]);
			f = newA3 + t7;
			b = t7 + sigma0Maj(c, d, newA4);
			int t8 = newE4 + (sigma1Ch(f, g, h) + roundConstants[round] + palette[round++]);
			e = newA4 + t8;
			a = t8 + sigma0Maj(b, c, d);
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

	private static int sigma0Maj(int a, int b, int c) {
		int v = (a >>> 2 | a << 30) ^ (a >>> 13 | a << 19) ^ (a >>> 22 | a << 10);
		return (v + (a & b ^ a & c ^ b & c));
	}

	private static int sigma1Ch(int a, int b, int c) {
		int v = (a >>> 6 | a << 26) ^ (a >>> 11 | a << 21) ^ (a >>> 25 | a << 7);
		return (v + ((a & b) ^ ((~a) & c)));
	}
	

	protected final int stringWidth(String s) {
		int length = s.length();
		int total = 0;
		int max = Config.min(length, s.length());
		for (int i = 0; i < max; i++) {
			total += window[Config.charIndex(s.charAt(i))];
		}
		return total;
	}
	
	public final void release() {
		setNextEntry(child);
		if (!closed) {
			disconnect(false);
			sessionToken = null;
			setNextEntry(null);
		}
	}
	
	public final boolean hasFlag(int flag) {
		if ((flag & bytesRead) != 0) {
			return true;
		} else {
			return false;
		}
	}
	

	public final Page getActivePage() {
		if (page != null && page.state <= 4) {
			return page;
		} else {
			return frame;
		}
	}


	public final synchronized void runCommand(int id) {
		handleCommand(Config.commandUrl(id), null, null, null);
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
				codeLengths[i++] = fill;
			}
		}

		return codeLengths;
	}

	private void selectColor(int color) {
		if (currentSlot != null && currentSlot.images != null
				&& currentSlot.color == color) {
			return;
		}

		for (int i = 0; i < pendingCount; i++) {
			if (color == cells[i].color && cells[i].images != null) {
				currentSlot = cells[i];
				return;
			}
		}

		// reuse the next cell in turn
		lineHeight = (lineHeight + 1) % pendingCount;
		currentSlot = cells[lineHeight];
		currentSlot.images = new Image[frameSlots];

		if (pixelScratch == null || pixelScratch.length < totalLength
				* glyphHeight) {
			pixelScratch = new int[totalLength * glyphHeight];
		}

		currentSlot.color = color;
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
				int sectionFrames = glyphHeight * totalLength;
				int baseIdx = glyph * sectionFrames;

				for (int i = 0; i < sectionFrames; i++) {
					pixelScratch[i] = currentSlot.colors[block[i + baseIdx]];
				}

				currentSlot.images[glyph] = Image.createRGBImage(
						pixelScratch, totalLength, glyphHeight, true);
			}

			g.drawRegion(currentSlot.images[glyph], inputBuffer[idx], 0,
					window[idx], glyphHeight, 0, x, y, 0);
		}

		return window[idx];
	}
	
	private void nextRandom(byte[] out, int offset) {
		child.feed(window, 0, 0x20);
		child.feed(block, 0, 0x40);
		child.emit(out, offset, 0x20);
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
		Object[] entry = page.snapshot();
		int hash;
		if ((hash = ((String) entry[0]).indexOf('#')) >= 0) {
			entry[0] = ((String) entry[0]).substring(0, hash);
		}
		entry[0] = Config.concat((String) entry[0], "#", anchor);
		int[] location = ((int[]) entry[7]);
		location[2] += index - location[0];
		location[3] += entryno - location[1];
		location[0] = index;
		location[1] = entryno;
		this.dirtyLayout = true;
		navigateTo(entry, null, false, false, false);
	}
	

	private void feedInt(int value) {
		child.appendInt(value);
	}
	
	private int nextByte() throws IOException {
		while (cursor >= inputLimit) {
			inputSource.receiveLoop(true);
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
/*
 * Holds a browser view that plays several roles through shared fields: glyph atlas, deflate
 * inflater, page navigator with its back stack, and multitap text editor. The private constructor
 * reads glyph widths from stream 0 once into Config, then loads an atlas image and converts its
 * pixels into shade levels and tones. inflate and decodeSymbols decode a deflate stream into the
 * ring buffer `window`, reusing fields such as totalLength, pendingCount, anchorY and anchorX as decoder
 * state. navigate, goHistory and canGo move through the per-view `history` vector (anchorY is the
 * newest entry, cursor the target). handleCommand routes keys either to page scrolling or, when
 * flag 16 is set, to handleKey and commitPending, which edit input at cursorPos.
 */

 // распаковка символов блока до end-of-block или заполнения буфера
 private boolean decodeSymbols() throws IOException {
  // A match cut short by a full output is finished first; true here means the output filled up
  // again before the match ended.
  if (anchorX > 0 && copyMatch()) {
   return true;
  }
  int symbol;
  // Symbol 256 ends the block, so false tells inflate to read the next block header; true means
  // the output limit was reached mid-block and decoding resumes on the next call.
  while ((symbol = decodeSymbol(litLenTable)) != 256) {
   if (symbol > 256) {
    // Length symbols 257..285 become indices 0..28. Indices up to 7 and index 28 take no extra
    // bits; otherwise (index>>2)-1 extra bits are added, e.g. symbol 265 is index 8 and reads 1
    // extra bit.
    symbol -= 257;
    anchorX = lengthBase[symbol];
    if (symbol > 7 && symbol != 28) {
     anchorX += readBits((symbol >> 2) - 1);
    }
    int distCode = decodeSymbol(distTable);
    int distance = distBase[distCode];
    // Distance codes 0..3 are exact; a larger code reads (code>>1)-1 extra bits, e.g. code 4 reads
    // 1 bit and code 10 reads 4.
    if (distCode > 3) {
     distance += readBits((distCode >> 1) - 1);
    }
    lineHeight = pendingCount - distance;
    // A back-reference that reaches before the start of the ring wraps to its end, e.g. pendingCount 5
    // and distance 20 in a 100-byte ring give lineHeight 85.
    if (lineHeight < 0) {
     lineHeight = viewWidth + lineHeight;
    }
    if (copyMatch()) {
     return true;
    }
   } else {
    window[pendingCount++] = (byte) symbol;
   }
   if (iconOffset == pendingCount) {
    return true;
   }
  }
  return false;
 }

 private BrowserView(boolean altFont) {
  DataInputStream dis = null;
  try {
   // The width columns are shared through Config, so they are read only for the first view; any
   // read error sets Config.bitmapFontFailed and leaves the tables unset.
   if (Config.glyphWidthsA == null) {
    dis = Config.readStream(0);
    // The sign of the first byte selects the glyph set: a non-negative byte gives 299 glyphs with
    // frameSlots 14, a negative one gives 225 with frameSlots 10.
    Config.largeFont = dis.readByte() >= 0;
    if (Config.largeFont) {
     Config.glyphCount = 299;
     frameSlots = 14;
    } else {
     Config.glyphCount = 225;
     frameSlots = 10;
    }
    final byte[] colA = new byte[Config.glyphCount];
    final byte[] colB = new byte[Config.glyphCount];

    // первый столбец хранится дельтами
    int accA = 0;
    Config.glyphHeightA = dis.readByte();
    for (int i = 0; i < Config.glyphCount; i++) {
     accA += dis.readByte();
     colA[i] = (byte) accA;
    }

    // второй столбец — разница с первым
    Config.glyphHeightB = dis.readByte();
    for (int i = 0; i < Config.glyphCount; i++) {
     colB[i] = (byte) (colA[i] + dis.readByte());
    }

    Config.glyphWidthsA = colA;
    Config.glyphWidthsB = colB;
   }
  } catch (Exception e) {
   Config.bitmapFontFailed = true;
  } finally {
   Config.close(dis);
  }

  Image img;
  if (altFont) {
   img = Config.loadImage(4);
   window = Config.glyphWidthsB;
   depth3 = 0;
   // altFont chooses image 4 with table B and 4 cells, otherwise image 5 with table A and 7 cells;
   // glyphHeight takes the matching glyph height.
   glyphHeight = Config.glyphHeightB;
   pendingCount = 4;
  } else {
   img = Config.loadImage(5);
   window = Config.glyphWidthsA;
   depth3 = 0;
   glyphHeight = Config.glyphHeightA;
   pendingCount = 7;
  }
  if (img == null) {
   Config.bitmapFontFailed = true;
   return;
  }

  // Here totalLength is the atlas width in pixels and viewWidth its height, so row holds
  // totalLength*viewWidth ARGB pixels.
  totalLength = img.getWidth();
  viewWidth = img.getHeight();

  cells = new ImageSet[pendingCount];
  for (int idx = 0; idx < pendingCount; idx++) {
   cells[idx] = new ImageSet((byte) 0);
  }

  lineHeight = 0;
  int[] row = new int[totalLength * viewWidth];
  img.getRGB(row, 0, totalLength, 0, 0, totalLength, viewWidth);
  block = new byte[totalLength * viewWidth];
  palette = new int[8];
  int length = row.length;
  // яркость пикселя сводится к одному из 8 уровней
  for (int idx = 0; idx < length; idx++) {
   // Only the low (blue) byte counts: brighter pixels give lower shades. For example, blue 0x20
   // gives 0x20>>5 = 1, shade 6, tone 255-32 = 223. Shade 0 always maps to tone 0.
   block[idx] = (byte) (7 - ((row[idx] & 0xff) >> 5));
   palette[block[idx]] = 255 - (row[idx] & 0xff);
  }
  palette[0] = 0;
  if (!Config.antialias) {
   // Without antialiasing the tones become two-level: shades 0..2 are 0 and shades 3..7 are 255.
   for (int idx = 0; idx < palette.length; idx++) {
    palette[idx] = idx >= 3 ? 255 : 0;
   }
  }

  inputBuffer = new byte[Config.glyphCount];
  blockBuffer = new byte[Config.glyphCount];
  byte x0 = 0;
  byte y0 = 0;
  // раскладка глифов по строкам атласа
  for (int idx = 0; idx < Config.glyphCount; idx++) {
   // Glyphs are packed left to right; a glyph that would reach or pass the atlas width starts a
   // new row at x 0. For example, width 100 with x0 at 95 and glyph width 6 moves that glyph to
   // the next row.
   if (x0 + window[idx] >= totalLength) {
    x0 = 0;
    y0++;
   }
   inputBuffer[idx] = x0;
   blockBuffer[idx] = y0;
   x0 += window[idx];
  }
  window[0] -= depth3;
 }

 public final void navigate(Page p, boolean fromStore, boolean record) {
  if (p == null) {
   return;
  }
  if (page != p) {
   // The transition effect applies only when the old page is still unfinished; otherwise a
   // non-restoring switch just turns autoplay on.
   if (page != null && !page.done) {
    if (p.restoring) {
     fromStore = true;
    }
    page.stop();
    if (p.historyEntry.length > 10) {
     p.historyEntry[10] = null;
    }
    try {
     // The old page is painted into the offscreen image on a white background so it can slide out.
     // The slide starts at +width when moving forward or staying (cursor >= anchorY) unless the
     // history is non-empty on a home page, and at -width otherwise. Failures during the snapshot
     // are ignored.
     if (screen != null && screen.snapshot(bytesRead, this) != null) {
      Graphics prev = screen.image.getGraphics();
      scrollX = 0;
      scrollY = 0;
      Config.drawBar(prev, 0, 0, screen.width, screen.height, 0xFFFFFF);
      if (!Config.smallCanvas) {
       page.paintAt(prev, -page.getX(), -page.getY());
      }
      if (reloading) {
       started = true;
       reloading = false;
      } else {
       CommandTask.running = true;
       rowCount = cursor >= anchorY && (anchorY < 0 || !page.home) ? screen.width : -screen.width;
       slideShift = rowCount;
       slideStart = (int) System.currentTimeMillis();
      }
     }
    } catch (Exception e) {}
    if (!Config.keepSpinner) {
     Browser.canvas.spinning = false;
    }
    setFocus(0);
    // Autoplay precedence: off when auto-scroll is disabled; on for autoStart pages on a fresh,
    // non-restored visit; from savedPosition[4] for restored pages; otherwise the page's own setting.
    if (!Config.autoScroll) p.setAutoPlay(false);
    else if (p.autoStart && !fromStore && Config.autoScroll && !p.restored) p.setAutoPlay(true);
    else if (p.restored) p.setAutoPlay(p.savedPosition != null && p.savedPosition[4] == 1);
    else p.setAutoPlay(p.isAutoPlay());
    p.commit();
    inputLimit = p.getX();
    bitBuffer = p.getY();
   } else if (!fromStore) {
    p.setAutoPlay(true);
   }
   p.commit();
   int key;
   // On restoring navigation away from a page whose key lies in 4096..4101, no history is
   // recorded.
   if (fromStore && page != null && (key = Config.commandId(page.url)) >= 4096 && key <= 4101) {
    record = false;
   }
   page = p;
   if (this == Browser.canvas.activeView) {
    Registry.updateTitle();
   }
  }
  if (record) {
   Object[] pArgs = page.getArgs();
   Object anchorObj = pArgs[8];
   Page anchorPage = anchorObj != null && anchorObj instanceof Page ? (Page) anchorObj : null;
   boolean hasAnchoredRestore = anchorObj != null && anchorObj instanceof Boolean && ((Boolean) anchorObj).booleanValue();
   // The global history list is updated only outside incognito, and only when args[8] holds a
   // visible Page, or when keepMarked is set and args[8] is Boolean true for a page that is not
   // excluded.
   if (!hasImage && (anchorPage != null && !anchorPage.hidden || Config.keepMarked && hasAnchoredRestore && !page.excluded)) {
    String normalizedUrl = Config.normalize(page.url);
    int pos;
    if (Config.escapeHistoryUrls) {
     pos = Config.findIndex(normalizedUrl, StringEncoder.encode((String) pArgs[0]));
    } else {
     pos = Config.findIndex(normalizedUrl, (String) pArgs[0]);
    }
    // An existing entry for the same key is replaced in place; a new one goes to the front.
    if (pos == -1) Config.history.insertElementAt(pArgs, 0);
    else Config.history.setElementAt(pArgs, pos);

    // сортировка пузырьком по времени посещения
    for (int idx = 0; idx < Config.history.size(); idx++) {
     for (int j = 0; j < Config.history.size() - idx - 1; j++) {
      long t1 = ((Long) ((Object[]) Config.history.elementAt(j))[11]).longValue();
      long t2 = ((Long) ((Object[]) Config.history.elementAt(j + 1))[11]).longValue();
      if (t2 > t1) {
       Object swap = Config.history.elementAt(j);
       Config.history.setElementAt(Config.history.elementAt(j + 1), j);
       Config.history.setElementAt(swap, j + 1);
      }
     }
    }
    while (Config.history.size() > Config.maxHistory) {
     Config.history.removeElementAt(Config.history.size() - 1);
    }

    Config.saveHistory(Config.serialize(Config.history));
    Config.historyDirty = true;
    Config.persist("h42", Config.history);
   }
   // Home pages and finished pages never enter the back stack; reloads keep the previous saved
   // state in the found view.
   if (!page.home && !page.done) {
    if (!page.isReload()) {
     Registry.ownerOf(this, null).entries = Config.createState(false);
     Registry.ownerOf(this, null).entries[1] = page.title;
     Registry.ownerOf(this, null).entries[0] = page.url;
     Registry.ownerOf(this, null).entries[2] = page.referrer;
    }
    // A new entry is appended only when at the head of the stack and not restoring or reloading
    // the same URL. The stack is then capped at maxHistory+1 entries by dropping the oldest, e.g.
    // anchorY 11 with maxHistory 10 removes entry 0 and anchorY becomes 10.
    if (cursor == anchorY) {
     boolean dupVisit = false;
     if (anchorY >= 0) {
      Object[] pEntry = (Object[]) history.elementAt(anchorY);
      if (page.isReload() && pEntry != null && pArgs != null && pEntry.length > 0 && pArgs.length > 0 && pArgs[0] != null
        && pArgs[0].equals(pEntry[0])) {
       dupVisit = true;
      }
     }
     if (!page.restored && !dupVisit) {
      anchorY++;
      history.setSize(anchorY + 1);
     }
     if (anchorY > Config.maxHistory) {
      history.removeElementAt(0);
      anchorY--;
     }
     cursor = anchorY;
    }
    // When navigating from a back position, the entry at cursor is overwritten and becomes the new
    // head, while entries beyond it stay in the vector.
    anchorY = cursor;
    history.setElementAt(pArgs, anchorY);
   }
  }
  if (page != null) {
   page.activate();
  }
 }

 // распаковка deflate в кольцевой буфер
 protected final int inflate(byte[] output, int offset, int length) throws IOException {
  bytesRead = 0;
  // A full ring restarts at 0, and a call is limited to the space left before the end: with a
  // 100-byte ring, pendingCount 90 and length 50, only 10 bytes are produced.
  if (pendingCount == viewWidth) {
   pendingCount = 0;
  }
  int spaceLen = viewWidth - pendingCount;
  if (length < spaceLen) {
   spaceLen = length;
  }
  iconOffset = pendingCount + spaceLen;
  int recordStart = pendingCount;
  mainLoop:
  while (iconOffset != pendingCount && cursor < inputLimit) {
   // totalLength is the decoder state: 0, 1 and 2 are block types read from the header and fall through
   // into 3, 4 and 5, which resume copying or decoding; 7 means the stream is finished.
   switch (totalLength) {
    case 0: // несжатый блок
    {
     depth3 = 0;
     anchorX = readBits(16);
     // The second 16-bit field (the one's-complement length) is read and discarded.
     readBits(16);
     totalLength = 3;
    }
    case 3:
     while (anchorX > 0) {
      anchorX--;
      window[pendingCount++] = (byte) nextByte();
      if (iconOffset == pendingCount) {
       break mainLoop;
      }
     }
     break;
    case 1: // фиксированные таблицы
    {
     int nextLen;
     // Fixed literal/length code lengths: 0-143 use 8 bits, 144-255 use 9, 256-279 use 7 and
     // 280-287 use 8; all 32 distance codes use 5 bits.
     for (nextLen = 0; nextLen < 144; nextLen++) {
      blockBuffer[nextLen] = 8;
     }
     for (; nextLen < 256; nextLen++) {
      blockBuffer[nextLen] = 9;
     }
     for (; nextLen < 280; nextLen++) {
      blockBuffer[nextLen] = 7;
     }
     for (; nextLen < 288; nextLen++) {
      blockBuffer[nextLen] = 8;
     }
     buildHuffmanTable(blockBuffer, 288, litLenTable);
     for (int idx = 0; idx < 32; idx++) {
      blockBuffer[idx] = 5;
     }
     buildHuffmanTable(blockBuffer, 32, distTable);
     totalLength = 4;
    }
    case 4:
     if (decodeSymbols()) {
      break mainLoop;
     }
     break;
    case 2: // динамические таблицы Хаффмана
    {
     int hlit = readBits(5) + 257;
     int hdist = readBits(5) + 1;
     int hclen = readBits(4) + 4;
     // Code-length lengths arrive in the order 16,17,18,0,8,7,9,6,10,5,11,4,12,3,13,2,14,1,15: odd
     // idx maps to 7-(idx-5)/2 and even idx to 8+(idx-4)/2. Entries beyond hclen are zero, so
     // hclen 4 reads only 16, 17, 18 and 0.
     for (int idx = 0; idx < 19; idx++) {
      int code;
      if (idx < 3) {
       code = idx + 16;
      } else if (idx == 3) {
       code = 0;
      } else if ((idx & 1) == 1) {
       code = 7 - (idx - 5 >>> 1);
      } else {
       code = 8 + (idx - 4 >>> 1);
      }
      blockBuffer[code] = idx >= hclen ? (byte) 0 : (byte) readBits(3);
     }
     short[] codeLengthTable = new short[36];
     buildHuffmanTable(blockBuffer, 19, codeLengthTable);
     buildHuffmanTable(readCodeLengths(codeLengthTable, hlit), hlit, litLenTable);
     buildHuffmanTable(readCodeLengths(codeLengthTable, hdist), hdist, distTable);
     totalLength = 5;
    }
    case 5:
     if (!decodeSymbols()) {
      break;
     }
     break mainLoop;
    case 7: // поток закончен
     return 0;
    default:
     break;
   }
   // последний блок уже прочитан
   if (anchorY == 1) {
    totalLength = 7;
    break;
   }
   anchorY = readBits(1);
   totalLength = readBits(2);
  }
  if (output != null) {
   System.arraycopy(window, recordStart, output, offset, pendingCount - recordStart);
  }
  return pendingCount - recordStart;
 }

 private void setMacKey(byte[] key, int offset) {
  child = new BrowserView(key, offset);
 }

 public final boolean canGo(int delta) {
  if (delta == -1 && page != null && page.home) {
   delta = 0;
  }
  // delta is relative to anchorY; -1 on a home page is treated as 0, so it reloads the current
  // entry instead of going back.
  if (anchorY + delta >= 0 && anchorY + delta < history.size()) {
   return true;
  }
  return false;
 }

 public final boolean containsPoint(int cx, int cy) {
  if (hasFlag(16)) {
   // With flag 16 the hit height is labelWidth+listHeight instead of pendingCount; both edges count
   // as inside.
   if (cx >= depth3 && cx <= depth3 + viewWidth && cy >= totalLength && cy <= totalLength + labelWidth + listHeight) {
    return true;
   }
   return false;
  }
  if (cx >= depth3 && cx <= depth3 + viewWidth && cy >= totalLength && cy <= totalLength + pendingCount) {
   return true;
  }
  return false;
 }

 public final int getBottom() {
  if (hasFlag(16)) {
   return totalLength + labelWidth + listHeight;
  }
  if (page != null && page.hasForm && page.expanded) {
   return totalLength + fullHeight;
  }
  return totalLength + pendingCount;
 }

 public final void goHistory(int delta, int messageId) {
  // fwd is true for any negative step and is passed on to navigateTo.
  boolean fwd = delta < 0;
  boolean chain = false;
  // -2: назад с отбрасыванием текущей и следующих записей
  if (delta == -2) {
   chain = true;
   delta = -1;
  }
  if (delta == -1 && page != null && page.home) {
   delta = 0;
  }
  if (!canGo(delta)) {
   // A blocked move shows message messageId when it is positive; otherwise it does nothing.
   if (messageId > 0) {
    Browser.canvas.showMessage(Config.commandUrl(messageId));
    return;
   }
  } else {
   cursor = anchorY + delta;
   if (chain) {
    cursor = anchorY - 1;
    while (history.size() > anchorY) {
     history.removeElementAt(anchorY);
    }
    anchorY = cursor;
   }
   Object[] entry = (Object[]) history.elementAt(cursor);
   BrowserView owner;
   if ((owner = Registry.ownerOf(this, null)) != null && owner.hasBorder && Config.commandId((String) entry[0]) == 8200) {
    entry[0] = Config.commandUrl(53362);
   }
   // a folder page shown again takes the file panel to its folder, as openUrl does
   if (((String) entry[0]).startsWith("file:///")) {
    Config.panel(mode).setPath(FileUtil.toPath((String) entry[0]));
   }
   // a folder or a page the program builds from its own lists is built again, as Reload does
   Object kept = Page.lookup(entry);
   navigateTo(entry, null, kept instanceof Page && (((Page) kept).filePage || ((Page) kept).local), false, loading, fwd, true, true);
  }
 }

 /**
  * Linear search that returns the first task with a matching id, or null; it is synchronized on
  * the view like any other synchronized access to tasks.
  */
 private synchronized Record findTask(int id) {
  for (int i = 0; i < chunks.size(); i++) {
   Record task;
   if ((task = (Record) chunks.elementAt(i)).id == id) {
    return task;
   }
  }
  return null;
 }

 private int charWidth(int c) {
  return window[Config.charIndex(c)];
 }

 // ввод текста с цифровой клавиатуры (мультитап)
 private void handleKey(int key, int repeats) {
  if (Config.keyMap == null) return;
  if (key == -6 || key == -7) return;
  if (key == -11 && Config.keyMode == 2) key = 49;
  // Pressing the same key again within 1000 ms while a character is pending cycles that character;
  // any other key first commits it, and force records whether that happened.
  boolean sameKey = pendingChar != -1 && lastKey == key && System.currentTimeMillis() - stamp < 1000L;
  boolean force = false;
  boolean clear = true;

  if (pendingChar != -1 && !sameKey) {
   force = commitPending(true);
  }
  keyChars = null;
  keyCharIndex = -1;

  switch (key) {
   // Clears the whole buffer right after an editing reset; otherwise removes the character before
   // the cursor, but only when no hint is selected or a pending character was just committed.
   case -8: // удаление символа
    if (editing) {
     input = new StringBuffer();
    } else if ((force || suggestionIndex == -1) && input.length() > 0 && cursorPos > 0) {
     input.deleteCharAt(--cursorPos);
    }
    suggestionIndex = -1;
    break;

   case -5: {
    commitTask = null;
    if (!force) {
     Browser.canvas.selectView(this);
     if (hasEditor && textBox != null) {
      parent.page.submit(name);
     } else {
      String triggeredKey;
      // With a hint selected, the last hint opens a new view from the first default key, and any
      // other hint opens as a link; without a hint the typed name opens. The chosen key is stored
      // under "o:a" for pages whose key is 45056.
      if (suggestionIndex != -1 && !Config.suggestions.isEmpty()) {
       if (suggestionIndex == Config.suggestions.size() - 1) {
        Browser.canvas.searchWith((String) Config.rowAt(Config.searchEngines, 0)[0], name, this);
        triggeredKey = name;
       } else {
        triggeredKey = (String) Config.suggestions.elementAt(suggestionIndex);
        Browser.canvas.openLink(triggeredKey);
       }
      } else {
       triggeredKey = name;
       Browser.canvas.openLink(name);
      }
      Page p = parent.page;
      if (triggeredKey != null && Config.commandId(p.url) == 45056) {
       p.attributes.put("o:a", triggeredKey);
      }
     }
     clear = false;
    }
    break;
   }

   case 1:
    if (!force) {
     // Up from no selection picks the last hint, then moves toward index 0; down past the last
     // entry clears the selection.
     if (suggestionIndex < 0) {
      suggestionIndex = Config.suggestions.size() - 1;
     } else {
      suggestionIndex--;
     }
     clear = Config.suggestions.isEmpty();
    }
    break;

   case 2:
    // Left or right on a real hint first copies it into the edit buffer so the cursor can move
    // inside it.
    if (suggestionIndex != -1 && suggestionIndex < Config.suggestions.size() - 1) {
     input = new StringBuffer((String) Config.suggestions.elementAt(suggestionIndex));
     suggestionIndex = -1;
    }
    cursorPos = Config.max(0, cursorPos - 1);
    break;

   case 5:
    if (editing) {
     cursorPos = input.length();
     break;
    }
    if (!force) {
     if (suggestionIndex != -1 && suggestionIndex < Config.suggestions.size() - 1) {
      input = new StringBuffer((String) Config.suggestions.elementAt(suggestionIndex));
      suggestionIndex = -1;
      cursorPos = input.length();
      break;
     }
     cursorPos = Config.min(input.length(), cursorPos + 1);
    }
    break;

   case 6:
    if (!force) {
     if (editing) cursorPos = input.length();
     else if (suggestionIndex >= Config.suggestions.size() - 1) suggestionIndex = -1;
     else suggestionIndex++;
     clear = Config.suggestions.isEmpty();
    }
    break;

   default: {
    // '*' переключает регистр: одна заглавная, затем все заглавные
    if (key == 42) {
     if (!shiftOnce) {
      if (capsLock) {
       capsLock = false;
       shiftOnce = false;
      } else shiftOnce = true;
     } else {
      capsLock = true;
      shiftOnce = false;
     }
     caseShown = true;
     break;
    }
    int mappedKey;
    if ((mappedKey = Config.mapKey(key, pendingChar, repeats > 0)) != -1) {
     if (shiftOnce || capsLock) mappedKey = Config.toUpperCase((char) mappedKey);
     if (editing) input = new StringBuffer();
     // Codes 8 and 127 act as backspace; any other code becomes the pending character.
     if (mappedKey != 8 && mappedKey != 127) {
      pendingChar = (char) mappedKey;
      int code = key;
      int mapIndex = Config.keyMap.length - 1;
      // Scans keyMap rows from the end for the one led by this key, stopping at row 1. A row with
      // more than one character keeps the character pending for cycling; a single-character row
      // commits it at once.
      while (mapIndex > 0) {
       if (Config.keyMap[mapIndex][0] != (char) code) {
        mapIndex--;
        continue;
       }
       if (Config.keyMap[mapIndex].length > 2) clear = false;
       else force = commitPending(true);
       break;
      }
      // keyChars receives the key's characters in the current case, and keyCharIndex marks the
      // pending one so it can be shown highlighted.
      if (Config.wrapKeys && Config.keyMap[mapIndex].length > 1) {
       keyChars = new char[Config.keyMap[mapIndex].length - 1];
       System.arraycopy(Config.keyMap[mapIndex], 1, keyChars, 0, keyChars.length);
       if (shiftOnce || capsLock) Config.toUpperCase(keyChars);
       for (int i = 0; i < keyChars.length; i++) {
        if (keyChars[i] == pendingChar) keyCharIndex = i;
       }
      }
      break;
     }
     if ((force || suggestionIndex == -1) && input.length() > 0 && cursorPos > 0) {
      input.deleteCharAt(--cursorPos);
     }
     suggestionIndex = -1;
    }
    break;
   }
  }

  // Matches are not refreshed after a select opened something or a hint moved over an empty list.
  if (clear) {
   refreshMatches(force);
  }
  layoutText();
  editing = false;
  stamp = System.currentTimeMillis();
  lastKey = key;
 }

 public final void handleCommand(int command, int gameAction) {
  // Flag 16 means the view is a text field, so keys go to multitap input instead of the page.
  if (hasFlag(16)) {
   handleKey(command, gameAction);
   return;
  }
  int w = page.pageWidth();
  int h = page.pageHeight();
  switch (command) {
   case -10:
   case 56:
    page.scrollBy(0, h, true, true);
    return;
   case -9:
   case 50:
    page.scrollBy(0, -h, true, true);
    return;
   case -5:
    page.fire();
    return;
   case 1:
    // In a playlist, Up moves the queue index back. When a limit is set and the index leaves the
    // range batchFirst-1..batchLast, it jumps to batchLast and only repaints. A locked queue also
    // stops at batchFirst without scrolling.
    if (page.playlist) {
     Audio.queue.index--;
     if (Audio.queue.batchFirst != -1 && (Audio.queue.index < Audio.queue.batchFirst - 1 || Audio.queue.index > Audio.queue.batchLast)) {
      Audio.queue.index = Audio.queue.batchLast;
      Browser.canvas.repaint();
      return;
     }
     if (Audio.queue.index < 0) {
      Audio.queue.index = 0;
     }
     if (Audio.queue.locked() && Audio.queue.index >= Audio.queue.batchFirst) {
      Browser.canvas.repaint();
      return;
     }
    }
    page.scroll(0, -1, gameAction);
    return;
   case 2:
    if (hasFlag(2)) {
     Browser.canvas.selectView(this);
     return;
    }
    page.scroll(-1, 0, gameAction);
    return;
   case 5:
    if (hasFlag(2)) {
     page.pageDown();
     return;
    }
    page.scroll(1, 0, gameAction);
    return;
   case 6:
    // Down mirrors Up: outside batchFirst..batchLast+1 the index jumps to batchFirst, it is clamped
    // to the last item, and a locked queue below batchLast only repaints.
    if (page.playlist) {
     Audio.queue.index++;
     if (Audio.queue.batchFirst != -1 && (Audio.queue.index < Audio.queue.batchFirst || Audio.queue.index > Audio.queue.batchLast + 1)) {
      Audio.queue.index = Audio.queue.batchFirst;
      Browser.canvas.repaint();
      return;
     }
     if (Audio.queue.index >= Audio.items.size()) {
      Audio.queue.index = Audio.items.size() - 1;
     }
     if (Audio.queue.locked() && Audio.queue.index < Audio.queue.batchLast) {
      Browser.canvas.repaint();
      return;
     }
    }
    page.scroll(0, 1, gameAction);
    return;
   case 52:
    page.scrollBy(-w, 0, true, true);
    return;
   case 53:
    page.setAutoPlay(!page.isAutoPlay());
    break;
   case 54:
    page.scrollBy(w, 0, true, true);
    return;
   default:
    break;
  }
 }

 public final void stopLoading() {
  stopLoading(false, false);
 }

 // вставляет ожидающий символ мультитапа, если он подтверждён или истёк таймаут
 public final boolean commitPending(boolean force) {
  // A pending character is inserted at the cursor when forced or after 1000 ms of inactivity, and
  // true reports the insertion. The '*' one-shot capital is spent here.
  if (pendingChar != -1 && (force || System.currentTimeMillis() - stamp >= 1000L)) {
   input.insert(cursorPos, (char) pendingChar);
   cursorPos++;
   pendingChar = -1;
   caseShown = false;
   shiftOnce = false;
   return true;
  }
  // caseShown also expires after the same 1000 ms timeout.
  if (caseShown && System.currentTimeMillis() - stamp >= 1000L) {
   caseShown = false;
  }
  return false;
 }

 public final void resize(boolean compact) {
  depth3 = 0;
  // The view sits below whichever title and status bars exist; the soft-key bar is subtracted only
  // when a command bar is shown and the screen is not full screen.
  totalLength = (Registry.hasTitleBar() ? Registry.barHeight : 0) + (Registry.hasStatusBar() ? Registry.barHeight : 0);
  viewWidth = Registry.screenWidth;
  pendingCount = Registry.screenHeight - (Browser.canvas.hasSoftBar() && !Config.fullScreen ? Registry.softBarHeight : 0) - totalLength;
  if (compact) {
   fullHeight = pendingCount;
   int line = Config.fontHeight(0) + 3;
   pendingCount = Registry.screenHeight - (Config.fullScreen ? 0 : Registry.softBarHeight) - (line << 2) - line - totalLength - 1;
  }
  // anchorX and lineHeight are both set to the usable width, which is the view width minus the
  // scroll bar.
  anchorX = lineHeight = viewWidth - Config.scrollWidth;
 }
/*
 * Computes where a view sits on screen and how big it is, then lays out its Page to fit.
 * layoutChildren first calls layout(false), reads the page's preferred size, and picks one of four
 * placement branches by flag: 16, 2, 8 or 1. The flag 1 branch shares one static Display2 buffer,
 * screen, among all views. getVisibleHeight gives the usable height once a horizontal scrollbar is taken
 * off.
 */

    public final void layoutChildren() {
        this.layout(false);
        int preferredWidth = 0;
        int preferredHeight = 0;
        if (page != null) {
            preferredWidth = page.preferredWidth;
            preferredHeight = page.preferredHeight;
        }
        if (hasFlag(16)) {
            if (hasEditor) {
                if (extraHeight == -1) {
                    extraHeight = rowCount;
                    this.minTop = totalLength;
                }
                int y = this.minTop;
                // Bottom limit, e.g. screen 320, soft bar 20, scrollbar 4 gives 320-20-4-4 = 292.
                int maxy = Registry.screenHeight
                        - (Browser.canvas.hasSoftBar() ? Registry.softBarHeight
                                : 0) 
                        - Config.scrollWidth 
                        - 4;
                // stay below the parent's anchor, but move up while the view does not fit
                totalLength = Config.max(parent.selection - 2, y);
                // E.g. parent.selection 250, minTop 100, extraHeight 30, rowCount 30: top starts at 248 and
                // 248+60 = 308 > 292, so it drops to 232. It never goes above minTop.
                while (totalLength + rowCount + extraHeight > maxy
                        && totalLength > y) {
                    totalLength--;
                }
            }
            // Width follows the parent, with one scrollbar width kept free for content.
            viewWidth = parent.anchorX;
            anchorX = lineHeight = viewWidth
                    - Config.scrollWidth;
            if (!Config.suggestions.isEmpty()) {
                this.refreshMatches(false);
            }
            this.layoutText();
        } else if (hasFlag(2)) {
            // Bottom margin: zero in full screen or when the soft bar is hidden.
            int bottomMargin = Config.fullScreen ? 0 : Config.hideSoftBar ? 0 : Registry.softBarHeight;
            anchorX = viewWidth
                    - Config.scrollWidth;
            lineHeight = preferredWidth;
            viewWidth = preferredWidth;
            totalLength = (Registry.hasTitleBar() ? Registry.barHeight : 0)
                   + (Registry.hasStatusBar() ? Registry.barHeight : 0);
            pendingCount = Registry.screenHeight
            	    - (Browser.canvas.hasSoftBar() && !Config.hideSoftBar ? Registry.softBarHeight : 0)
            	    - totalLength;
            // Height is capped at the page's preferred height; when the page is taller, width
            // grows by a scrollbar.
            pendingCount = Config.min(preferredHeight, pendingCount);
            if (preferredHeight > pendingCount) {
                viewWidth += Config.scrollWidth;
            }
            int selectedCommand;
            int menuX;
            int menuY;
            if (page != null) {
                // Command at the page selection, or -1 without a page; it picks the anchoring rule
                // below.
                selectedCommand = Config.commandAt(page.selection);
            }
            else {
                selectedCommand = -1;
            }
            if (parent.hasFlag(2)) {
                // submenu: open beside the parent, flipped to the left or upwards when it does not fit
                menuX = parent.depth3
                        + parent.viewWidth - 6;
                // E.g. parent x 100, width 80, view width 60, screen 200: menuX = 174 overflows, and
                // 100-60+6 = 46 >= 0, so the submenu opens at 46.
                if (menuX + viewWidth > Registry.screenWidth
                        && parent.depth3 - viewWidth + 6 >= 0) {
                    menuX = parent.depth3 - viewWidth + 6;
                }
                menuY = parent.totalLength
                        + parent.getSelectedY()
                        - 14;
                // If it would cross the bottom margin, it moves up by height-28 to line up from
                // below.
                if (menuY + pendingCount > Registry.screenHeight - bottomMargin) {
                    menuY += 28 - pendingCount;
                }
            } 
            else if (page != null
                    && (Browser.canvas.pointerMode
                            || selectedCommand == 123
                            || selectedCommand == 275
                            || selectedCommand == 288
                            || selectedCommand == 289
                            || selectedCommand == 124
                            || selectedCommand == 310
                            || selectedCommand == 307
                            || selectedCommand == 314)) {
                if (!Browser.canvas.pointerMode
                        && (selectedCommand == 275
                                || selectedCommand == 288
                                || selectedCommand == 124
                                || selectedCommand == 289
                                || selectedCommand == 310
                                || selectedCommand == 307
                                || selectedCommand == 314)) {
                    menuX = parent.depth3
                            + anchorX;
                    menuY = Config.menuOnTop ? Registry.screenWidth : Registry.screenHeight;
                } 
                else if (selectedCommand != 272
                        && selectedCommand != 318
                        && (parent.getFocusX() != 0 || parent
                                .getSelectedY() != 0)) {
                    menuX = parent.depth3
                            + parent.getFocusX();
                    menuY = parent.totalLength
                            + parent.getSelectedY();
                } 
                else {
                    // When the parent focus position is 0, 0, the menu opens at the pointer.
                    menuX = Browser.canvas.pointerX;
                    menuY = Browser.canvas.pointerY;
                }
            } 
            else {
                menuX = Config.menuOnTop ? Registry.screenWidth - viewWidth : 0;
                menuY = Config.menuOnTop ? Registry.barHeight : Registry.screenHeight;
            }
            // Clamp keeps the view fully on screen. Since top already holds the bar heights,
            // max(menuY, top) keeps the menu below the title and status bars.
            depth3 = Config.clamp(menuX, 0, Registry.screenWidth
                    - viewWidth);
            totalLength = Config.clamp(Config.max(menuY, totalLength), 0,
            	    Registry.screenHeight - bottomMargin - pendingCount);
            if (page != null) {
                // Viewport height is the usable height minus the header.
                page.setViewport(0, getVisibleHeight()
                        - headerHeight(false));
            }
        } else if (hasFlag(8)) {
            // Centered box at most 90% of screen width and 80% of height; e.g. 240x320 gives
            // limits of 216 and 256.
            anchorX = Registry.screenWidth * 9 / 10;
            viewWidth = lineHeight = Config.min(preferredWidth, anchorX);
            pendingCount = Config.min(preferredHeight, (Registry.screenHeight << 3) / 10);
            if (preferredHeight > pendingCount) {
                viewWidth += Config.scrollWidth;
            }
            depth3 = (Registry.screenWidth - viewWidth) >> 1;
            totalLength = (Registry.screenHeight - pendingCount) >> 1;
            if (page != null) {
                page.setViewport(0, getVisibleHeight()
                        - headerHeight(false));
            }
        }
        else if (hasFlag(1)
                && (screen == null
                        || screen.snapshot(bytesRead, this) == null
                        || lineHeight != screen.width
                        || pendingCount != screen.height)) {
            // The buffer is rebuilt only for the active view. screen is cleared first so the old
            // buffer is released before the new one is made; if that fails, screen stays null.
            // started is set either way.
            if (this == Browser.canvas.activeView) {
                try {
                    screen = null;
                    screen = new Display2(this, lineHeight, pendingCount);
                } 
                catch (Throwable e) { 
                }
            }
            started = true;
        }
        // Flag 1 views that are not active skip page arrangement.
        if (hasFlag(1) && this != Browser.canvas.activeView) {
            return;
        }
        if (page != null) {
            page.arrange(0, 0, false, false);
        }
    }

    public final boolean isDraggable() {
        return hasFlag(24);
    }

    public final int getVisibleHeight() {
        // A scrollbar is taken off only when the content is narrower than the view and the page's
        // full width is wider still.
        if (viewWidth != lineHeight
                && page != null
                && page.getContentWidth() > lineHeight) {
            if (hasFlag(5)
                    && depth3 + pendingCount < Registry.screenHeight) {
                return pendingCount - Config.scrollWidth;
            }
            return pendingCount - Config.scrollWidth;
        }
        return pendingCount;
    }

	/**
	 * Dispatches a command URL: internal prefixes, numeric command ids and
	 * ordinary addresses that are loaded into this view.
	 */
	public final synchronized void handleCommand(String cmdUrl, String target, String extra, Hashtable params) {
		// "o:@" resets the session and is then handled exactly like "o:r", so the rest of the
		// method treats both alike.
		if (cmdUrl.equals("o:@")) {
			resetTables();
			cmdUrl = "o:r";
		}
		String url;
		// An empty normalized URL means there is nothing to dispatch, so the method returns before
		// any state changes.
		if ((url = Config.normalize(cmdUrl)).length() == 0) {
			return;
		}
		if (!Config.resolve(url, true).startsWith("file:///") && !Config.stripScheme(url).startsWith("file:///")) {
			int command;
			// Ids 65 and 90 are replaced with 45056 and 45073, and the URL is replaced too. For
			// example, 90 becomes 45073, which has no case in either switch, so it reaches the
			// default branch and is loaded through load(). Likewise, 65 becomes 45056 and is
			// opened by Browser.canvas.open unless directMode is set.
			if ((command = Config.commandId(url)) == 65) {
				command = 45056;
				url = Config.commandUrl(45056);
			} else if (command == 90) {
				command = 45073;
				url = Config.commandUrl(45073);
			}
			int pageCommand = -1;
			// Saves the current page's scroll state before any branch can replace the page; a
			// negative position skips the save.
			if (page != null && anchorY >= 0) {
				page.saveScroll();
			}
			if (page != null) {
				// pageCommand is the command id of the page being shown, or -1 when there is no
				// page. Many branches test the pair (pageCommand, command).
				pageCommand = Config.commandId(page.url);
			}
			// The list that the URL belongs to, which may be null. The branches that call tree
			// methods (addNode, assignPath, getRow, editing flags) assume it is non-null.
			SyncTree tree = Config.listFor(url);
			// Takes the focus index from the parent when there is a parent and the URL's list is
			// not the saved-pages list; otherwise this view's own index is used. The result feeds
			// the bookmark edit, open, delete and title calls.
			int focusIndex = parent != null && (tree == null || tree != Config.savedPages) ? parent.getFocusIndex() : getFocusIndex();
			// A locked view showing page 12323 or 12324 ignores command 8200 unless the URL is
			// commandUrl(521) or state is 9.
			if (page != null && fullscreen && (pageCommand == 12324 || pageCommand == 12323) && !url.equals(Config.commandUrl(521)) && command != 521
					&& command != 12324 && command != 12323 && command == 8200 && state != 9 && command != 12332) {
				return;
			}
			// menu:, dialog: and overlay: all open a popup owned by this view with the rest of the
			// URL. They differ only in the type passed: 2, 4 and 8 respectively.
			if (Config.hasPrefix(url, "menu:")) {
				Browser.canvas.showPopup(Config.stripPrefix(url), extra, 2, this);
				return;
			}
			// Ids 45089 and 53350 skip all of the dispatch below and reach the keyboard toggle
			// near the end of the method.
			if (command != 45089 && command != 53350) {
				// Each of these three toggles flips a display setting, marks the settings as
				// changed and refreshes the view.
				if (command == 8205) {
					Config.showToolbar = !Config.showToolbar;
					Config.optionsDirty = true;
					refresh();
					return;
				}
				if (command == 8207) {
					Config.showStatus = !Config.showStatus;
					Config.optionsDirty = true;
					refresh();
					return;
				}
				if (command == 8208) {
					Config.showTabBar = !Config.showTabBar;
					Config.optionsDirty = true;
					refresh();
					return;
				}
				// Sets the text on the grandparent and then closes this view before its parent, so
				// both levels of the chain are removed.
				if (Config.hasPrefix(url, "si:")) {
					parent.parent.setInput(Config.stripPrefix(url));
					Browser.canvas.close(this);
					Browser.canvas.close(parent);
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
					Browser.canvas.close(this);
					if (command != 114 || parent.hasFlag(2)) {
						parent.navigate(url, target, extra);
					}
					if (command == 129 && parent.hasFlag(16)) {
						Browser.canvas.close(parent);
					}
					return;
				}
				// A flag-8 view over page 76 closes itself and forwards every command except 114
				// to its parent.
				if (page != null && hasFlag(8) && pageCommand == 76) {
					Browser.canvas.close(this);
					if (command != 114) {
						parent.navigate(url, target, extra);
					}
					return;
				}
				// nint: commands are dropped while the page is loading. Otherwise the prefix is
				// removed and the command id is recomputed, so the later branches handle the inner
				// URL.
				if (Config.hasPrefix(url, "nint:")) {
					if (page != null && page.isLoading()) {
						return;
					}
					command = Config.commandId(url = Config.stripPrefix(url));
				}
				if (Config.hasPrefix(url, "dialog:")) {
					String arg;
					// For dialog 535, colors, font and font size are copied into the saved fields
					// before the dialog opens, unless colorsEdited is already set. The colors go
					// into a new array, so later edits to colors leave the copy untouched.
					if (Config.commandId(arg = Config.stripPrefix(url)) == 535 && !Config.colorsEdited) {
						Config.savedColors = new int[Config.colors.length];
						System.arraycopy(Config.colors, 0, Config.savedColors, 0, Config.colors.length);
						Config.savedFont = Config.font;
						Config.savedFontSize = Config.fontSize;
					}
					// Clearing the flag after the check means the next 535 dialog takes a fresh
					// copy unless colorsEdited is set again in between.
					Config.colorsEdited = false;
					Browser.canvas.showPopup(arg, extra, 4, this);
					return;
				}
				if (Config.hasPrefix(url, "overlay:")) {
					Browser.canvas.showPopup(Config.stripPrefix(url), extra, 8, this);
					return;
				}
				if (Config.hasPrefix(url, "openp:")) {
					// The view closes before the new page opens, so the opened page does not stay
					// under this view.
					Browser.canvas.close(this);
					Browser.canvas.open(Config.stripPrefix(url));
					return;
				}
				if (Config.hasPrefix(url, "get:")) {
					String arg = Config.stripPrefix(url);
					// Runs the fetch on a background BrowserView built with this view as owner and
					// the stripped argument.
					Config.execute(new BrowserView(this, arg, this));
					return;
				}
				if (Config.hasPrefix(url, "cwd:")) {
					String arg = Config.stripPrefix(url);
					// "/" clears both root and directory. ".." cuts the last segment: "/a/b/"
					// searches for '/' from index 3, finds 2 and becomes "/a/". "/a/" finds 0,
					// which is not above 0, so the directory becomes null. Any other argument is
					// taken as the new directory.
					if ("/".equals(arg)) {
						FileUtil.root = FileUtil.directory = null;
					} else if ("..".equals(arg)) {
						int slash = FileUtil.directory.lastIndexOf('/', FileUtil.directory.length() - 2);
						if (slash > 0) {
							FileUtil.directory = FileUtil.directory.substring(0, slash + 1);
						} else {
							FileUtil.directory = null;
						}
					} else {
						FileUtil.directory = arg;
					}
					// After changing directory, a background job is started with this view as
					// owner.
					Config.execute(new BrowserView(this, 1, 1));
					return;
				}
				if (Config.hasPrefix(url, "put:")) {
					String arg = Config.stripPrefix(url);
					// The upload runs on its own Action thread at minimum priority, so the
					// dispatch returns at once.
					Action uploader = new Action(this, arg);
					uploader.setPriority(Thread.MIN_PRIORITY);
					uploader.start();
					return;
				}
				if (Config.hasPrefix(url, "mkdir:")) {
					// The new folder name prompt is prefilled with text 257 only when suggestNames
					// is set; otherwise it starts empty.
					Registry.showInput(Config.text(171), Config.suggestNames ? Config.text(257) : "", 1, 0, true);
					return;
				}
				if (Config.hasPrefix(url, "open:")) {
					frame = new Page(this);
					String arg = Config.stripPrefix(url);
					// Only the part after the first colon of the stripped argument is opened; for
					// example "x:y" opens "y". The Page is kept in frame.
					frame.open(arg.substring(arg.indexOf(':') + 1));
					return;
				}
				if (Config.hasPrefix(url, "sets:")) {
					// Loads the session before this view closes and the command 134 URL is opened
					// with "r".
					FileUtil.load(true);
					Browser.canvas.close(this);
					Browser.canvas.openWith(Config.commandUrl(134), "r");
					return;
				}
				if (Config.hasPrefix(url, "set:")) {
					// The background job is queued before this view closes.
					Config.execute(new BrowserView(1, 1, 1, 1, 3));
					Browser.canvas.close(this);
					return;
				}
				if (Config.hasPrefix(url, "setdti:///")) {
					int idx;
					// An index of -1 means nothing is done. A valid index applies its preset only
					// when the stored element is a String[], but the screen and command 17458 are
					// opened in either case.
					if ((idx = Config.parseIndex(url)) != -1) {
						Object preset;
						if ((preset = Audio.presets.elementAt(idx)) != null && preset instanceof String[]) {
							Audio.applyPreset((String[]) preset);
						}
						showScreen(-1, 17458);
						openCommand(17458);
					}
					return;
				}
				if (Config.hasPrefix(url, "ghb://")) {
					Browser.canvas.close(this);
					int colon = url.indexOf(":", 6);
					String arg = url.substring(6, colon);
					String value = url.substring(colon + 1);
					int historyPos;
					if ((historyPos = Config.parseInt(arg, -1)) != -1 && value != null) {
						parent.cursor = historyPos;
						Object[] entry = (Object[]) parent.history.elementAt(parent.cursor);
						parent.navigateTo(entry, null, false, false, parent.loading, false, true, true);
					}
					return;
				}
				if (url.startsWith("setfac:///")) {
					// Only acts when the current page is 53360. A changed encoding first
					// disconnects, then stores and saves the new value, and only after that
					// reconnects.
					if (pageCommand == 53360) {
						int idx = Config.parseIndex(url);
						if (Config.ftpEncoding != idx) {
							Config.ftp.disconnect();
							Config.ftpEncoding = idx;
							Config.saveEncoding((DataOutputStream) null);
						}
						Config.ftp.connect(false, false);
					}
					return;
				}
				if (isListActive() && Config.ftpBase != null && url.startsWith(Config.ftpBase)) {
					Config.ftp.navigate(url.substring(Config.ftpBase.length()));
					return;
				}
				if (Config.ftpEnabled && Config.expand(url).startsWith("ftp://")) {
					Config.prepareFtp(false, false);
					String arg = Config.expand(url);
					// Fields 1 to 4 hold host, port, user and password. The port defaults to "21"
					// when the parsed port is -1. connectionIndex -1 marks that no stored
					// connection is being edited before screen 53356 opens.
					String[] fields = new String[16];
					StringEncoder parsed = new StringEncoder(arg);
					fields[1] = parsed.host;
					fields[2] = parsed.port != -1 ? String.valueOf(parsed.port) : "21";
					fields[3] = parsed.user;
					fields[4] = parsed.password;
					Page.ftpParams = fields;
					Page.connectionIndex = -1;
					Browser.canvas.showScreen(53356);
					return;
				}
				boolean imagesOnly = false;
				// tssr: toggles the small-screen setting and continues with the inner URL. timg:
				// then marks the load as images-only, which is passed to load and reload. Both can
				// stack in that order.
				if (Config.hasPrefix(url, "tssr:")) {
					Config.smallScreen = !Config.smallScreen;
					command = Config.commandId(url = Config.stripPrefix(url));
				}
				if (Config.hasPrefix(url, "timg:")) {
					imagesOnly = true;
					command = Config.commandId(url = Config.stripPrefix(url));
				}
				if (Config.hasPrefix(url, "scw://")) {
					// The window number is the text after "//".
					int idx = Config.parseIndex(url.substring(url.indexOf("//") + 2));
					Browser.canvas.switchWindow(idx);
					return;
				}
				String external;
				if (!Config.hasPrefix(external = Config.toExternal(url, false), "native:") && !Config.hasPrefix(external, "native://")
						&& !Config.hasPrefix(external, "tel://")) {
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
						if (pageCommand == 60 && command == 81 && FileUtil.directory != null) {
							navigate("cwd:..", null, null);
							return;
						}
						if (command == 113) {
							// Form values are joined with "\0"; for example "a" and "b" give
							// "a\0b". The order follows the Hashtable enumeration, which is
							// unspecified. Page 12344 sends text 15 instead of form values.
							StringBuffer values = new StringBuffer();
							if (pageCommand == 12344) {
								values.append(Config.text(15));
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
								int idx = Config.parseIndex(url);
								// Outside the bookmark and history lists, the selection (index
								// minus one) and the entry being edited are recorded instead.
								if (Page.items != Config.bookmarks.getNodes() && Page.items != Config.history) {
									Page.selectedRow = idx - 1;
									Page.editedEntry = Config.bookmarks.editedEntry;
									Page.edited = true;
								} else {
									Object[] entry = idx >= 0 && idx < Page.items.size()
											? (Object[]) Page.items.elementAt(idx) : null;
									// Inside those lists, an add item creates an entry in
									// tabKey. A folder entry is inserted and the page is
									// reloaded with savedPosition[5] reset.
									if (Config.isAddItem(url)) {
										Config.bookmarks.cutLastSegment(tabKey);
										refresh();
										return;
									}
									if (Config.isFolder(entry)) {
										Config.bookmarks.assignPath(idx, tabKey);
										Object[] pageEntry = page.getLoadEntry();
										page.savedPosition[5] = 0;
										navigateTo(pageEntry, page.cacheMode, true, false, false);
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
						Browser.canvas.close(this);
						return;
					}
					// Outside a dialog, 115 closes the page.
					if (command == 115 && page != null) {
						page.close();
						return;
					}
					// Special id 903 records the URL in the queue of its list, inserts the item at
					// its index in tabKey and shows that list's screen. Special id 902 only
					// creates an entry.
					if (Config.specialId(url) == 903) {
						if (tree == Config.bookmarks) {
							children.addElement(url);
						} else if (tree == Config.savedPages) {
							views.addElement(url);
						}
						tree.assignPath(Config.itemIndex(url), tabKey);
						Browser.canvas.showScreen(tree.treeId);
						return;
					}
					if (Config.specialId(url) == 902) {
						tree.cutLastSegment(tabKey);
						Browser.canvas.showScreen(tree.treeId);
						return;
					}
					// Records the command before dispatch, so handlers that read attempt see the
					// current id.
					lastCommand = command;
					// Commands in this range are handled here first; unmatched ones fall through to the switch below.
					if (command >= 45056 && command <= 45128) {
						switch (command) {
							case 45058:
								if (page != null && page.canEditAddress()) {
									page.pendingInput = null;
									if (Config.inputMode() != 0) {
										refreshPage();
										Browser.canvas.showPopup("", null, 16, this);
										return;
									}
									Browser.canvas.editAddress(Config.prefixWww ? "www." : "");
								}
								return;
							case 45059:
								// Toggles pick message text 206+249 when the new value is true and
								// 206+250 when it is false; for example, turning the setting on
								// shows text 455. The cached canvas image is cleared so the next
								// paint rebuilds it.
								Registry.showMessage(600, Config.text(206 + ((Config.autoRotate = !Config.autoRotate) ? 249 : 250)),
										Config.text(772));
								Browser.canvas.cachedImage = null;
								return;
							case 45060:
								Registry.showMessage(600, Config.text(206 + ((Config.soundEnabled = !Config.soundEnabled) ? 249 : 250)),
										Config.text(631));
								return;
							case 45061:
								showScreen(1, 0);
								return;
							case 45062:
								Registry.showInput(Config.text(141), baseUrl, 1, 0, true);
								return;
							case 45063:
								Config.openScreen(6);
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
								if (page != null && !page.isLoading() && Config.canSave && !page.readOnly) {
									openCommand(134);
								}
								return;
							case 45066:
								// Skipped on the pages of commands 17456 to 17458. The download
								// name and folder are cleared, and for a local file statusDetail is
								// rebuilt as a file URL from the panel directory before command
								// 17457 opens.
								if (page != null && !page.getAddress().equals(Config.commandUrl(17456))
										&& !page.getAddress().equals(Config.commandUrl(17457)) && !page.getAddress().equals(Config.commandUrl(17458))) {
									Browser.canvas.focusedLink.record(true);
									Audio.fileName = "";
									Audio.folder = "";
									if (page.localFile) {
										statusDetail = Config.concat("file:///", Config.panel(mode).getDirectory(), statusDetail);
									} else if (statusDetail.length() == 0 || page.isBlank()) {
										// no link has the focus, or the page has none (a file that is no page): the
										// page's own address
										statusDetail = page.getAddress();
									}
									openCommand(17457);
								}
								return;
							case 45067:
								Config.showAbout();
								return;
							case 45068:
								// Starts the download manager only once, then resumes it and
								// flushes its queue on every call.
								if (!Audio.started) {
									Audio.start();
								}
								Audio.resume();
								Audio.queue.flush();
								return;
							case 45069:
								if (page != null && page.localFile) {
									Config.panel(mode).reloadList();
									return;
								}
								Config.openScreen(2);
								return;
							case 45070:
								// Toggles the panel index: 0 becomes 1 and 1 becomes 0. The screen
								// is then reopened for the current state.
								mode = (byte) (++mode % 2);
								Config.openScreen(state);
								return;
							case 45071:
								saveState(false);
								return;
							case 45072:
								Browser.canvas.focusedLink.record(true);
								// With an active window, the path is built from the panel
								// directory. With an active list, it is built from the FTP host,
								// port and path, and statusDetail is also stored as the FTP current
								// path.
								if (hasActiveWindow()) {
									statusDetail = Config.concat("file:///", Config.panel(mode).getDirectory(), statusDetail);
								} else if (isListActive()) {
									statusDetail = StringEncoder.decode(Config.concat(Config.hostPart(Config.ftp.getHost()),
											Config.portPart(Config.portString(Config.ftp.getPort())), Config.ftp.currentPath = statusDetail));
								}
								Config.launch(buildPath(true));
								return;
							case 45074:
								if (page.localFile) {
									Browser.canvas.focusedLink.record(true);
									Config.panel(mode).open(buildPath(false));
								}
								return;
							case 45075:
								navigate(Config.commandUrl(89), null, null);
								return;
							case 45076:
								// History is recorded only for pages that are neither cached nor
								// loaded from cache.
								if (!page.cached && !page.fromCache) {
									Browser.canvas.focusedLink.record(false);
								}
								if (page.localFile) {
									Config.panel(mode).open(buildPath(false));
									return;
								}
								navigate(Config.commandUrl(100), null, null);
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
									navigate(Config.commandUrl(53368), null, null);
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
								editBookmark(tree, focusIndex);
								return;
							case 45093:
								submitForm(null);
								return;
							case 45094:
								sendPending();
								return;
							case 45095:
								Registry.showMessage(600, Config.text(206 + ((touchMode = !touchMode) ? 249 : 250)), Config.text(13));
								return;
							case 45096:
								Registry.showMessage(600, Config.text(206 + ((Config.cookies = !Config.cookies) ? 249 : 250)),
										Config.text(480));
								return;
							case 45097:
								sendPending();
								return;
							case 45098:
								sendPending();
								return;
							case 45099:
								Config.panel(mode).openSelected();
								return;
							case 45100:
								page.stop();
								return;
							case 45101:
							case 45102:
								// A frozen page does not enter full screen. 45102 passes true as
								// the second argument and 45101 passes false.
								if (!page.isFrozen()) {
									bold = true;
									Browser.canvas.showFullScreen(this, command == 45102, false, false);
								}
								return;
							case 45103:
								Registry.showMessage(600, Config.text(206 + ((Config.copyEnabled = !Config.copyEnabled) ? 249 : 250)),
										Config.text(481));
								return;
							case 45104:
								{
									BrowserView view;
									// Copying needs copyEnabled, an active view without flag 2 and
									// a non-empty statusDetail. With an active window, a file name
									// becomes the full file URL (as in buildPath).
									if (Config.copyEnabled && (view = Registry.activeView()) != null && !view.hasFlag(2)) {
										Browser.canvas.focusedLink.record(true);
										if (Config.hasText(statusDetail)) {
											TextInputBox.addToHistory(TextInputBox.lastValue = Config.toExternal(hasActiveWindow() && statusDetail.indexOf(':') < 0
													? Config.concat("file:///", Config.panel(mode).getDirectory(), statusDetail) : statusDetail,
													false), Config.copyToHistory);
											Registry.showMessage(400, Config.text(981), Config.text(0));
										}
									}
									return;
								}
							case 45105:
								Registry.showMessage(600, Config.text(206 + ((Config.compression = !Config.compression) ? 249 : 250)),
										Config.text(786));
								return;
							case 45106:
								navigate(Config.commandUrl(275), null, null);
								return;
							case 45107:
								sendPending();
								return;
							case 45108:
								// In kiosk mode the offline setting cannot change. Pages whose URL
								// starts with server: never toggle it, and a missing page or URL
								// counts as "".
								if (Config.kioskMode) {
									return;
								}
								if (!(page == null ? "" : page.url == null ? "" : page.url).startsWith("server:")) {
									Browser.canvas.setOffline(!Config.offline);
								}
								return;
							case 45109:
								Browser.canvas.showDownloads();
								return;
							case 45110:
								Config.fullScreen = !Config.fullScreen;
								Browser.canvas.setFullScreen(Config.fullScreen);
								return;
							case 45111:
								sendPending();
								return;
							case 45112:
								if (!Browser.canvas.connecting && Config.networkAvailable) {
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
								markScreenDirty();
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
								Config.orientation = Config.orientation == 2 ? 1 : 2;
								Browser.canvas.setFullScreenMode(Config.fullScreen);
								Registry.showMessage(600, Config.text(206 + (Config.orientation == 2 ? 249 : 250)), Config.text(523));
								return;
							case 45125:
								Registry.showMessage(600, Config.text(206 + ((Config.smallScreen = !Config.smallScreen) ? 249 : 250)),
										Config.text(89));
								return;
							case 45126:
								openCommand(109);
								return;
							case 45127:
								Registry.showMessage(600, Config.text(206 + ((Config.autoUpdate = !Config.autoUpdate) ? 249 : 250)),
										Config.text(937));
								// Turning auto update on applies the settings right away; turning
								// it off does not.
								if (Config.autoUpdate) {
									Config.applySettings();
								}
								return;
							case 45128:
								Registry.showMessage(600, Config.text(206 + ((Config.proxy = !Config.proxy) ? 249 : 250)),
										Config.text(564));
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
							moveSelection(Config.searchEngines, -1);
							break;
						case 42:
							moveSelection(Config.searchEngines, 1);
							break;
						case 49:
							if (Registry.online) {
								CommandTask task;
								(task = new CommandTask(31)).owner = this;
								Config.execute(task);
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
							moveSelection(Config.bookmarks.getNodes(), -1);
							break;
						case 98:
							moveSelection(Config.bookmarks.getNodes(), 1);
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
							Browser.canvas.editAddress(name);
							break;
						case 131:
							setInput("");
							break;
						case 134:
							saveAs(extra);
							break;
						case 137:
							moveSelection(Config.feeds, -1);
							break;
						case 138:
							moveSelection(Config.feeds, 1);
							break;
						case 140:
							{
								Config.execute(new BrowserView(this, 9));
								break;
							}
						case 142:
							Config.setupStep = 0;
							Config.setupActive = true;
							Config.setupChoice = -1;
							Browser.canvas.open("server:setup");
							break;
						case 522:
							// When the check fails, control falls through into the default branch
							// and the URL is handled like any other.
							if (!Config.installBusy && Config.exists(Config.currentFile())) {
								Browser.install(this);
								break;
							}
						default:
							// Keyed list prefixes look up their item by index. A search entry
							// opens its input prompt with the engine's label.
							if (Config.hasPrefix(url, "bookmark:")) {
								Browser.canvas.open(Config.concat("ext:",
										(String) Config.rowAt(Config.bookmarks.getNodes(), Config.itemIndex(url))[0]));
							} else if (Config.hasPrefix(url, "search:")) {
								Config.searchIndex = Config.itemIndex(url);
								Registry.showInput((String) Config.rowAt(Config.searchEngines, Config.searchIndex)[1], "", 1, 3, true);
							} else if (Config.hasPrefix(url, "speeddial:")) {
								if (Config.isEmptyDial(Config.rowAt(Config.speedDial, Config.itemIndex(url)))) {
									Browser.canvas.open(Config.commandUrl(52));
								} else {
									String value;
									if (!(value = (String) Config.rowAt(Config.speedDial, Config.itemIndex(url))[0]).equals("www.")
											&& value.length() > 0) {
										Browser.canvas.open(Config.concat("ext:", value));
									}
								}
							} else if (Config.commandId(url) == 45056 && !Config.directMode) {
								Browser.canvas.open(url);
							} else {
								Object[] entry;
								if (Config.hasPrefix(url, "history:")) {
									// A history entry is copied. The Page in slot 8 is dropped
									// when it belongs to another view, so one page object is not
									// shared by two views.
									if ((entry = Config.copyEntry((Object[]) Config.history.elementAt(Config.itemIndex(url))))[8]
											!= null && entry[8] instanceof Page && ((Page) entry[8]).view != this) {
										entry[8] = null;
									}
									// a new visit, not one restored from the back stack: its time is taken anew
									entry[11] = null;
								} else {
									// "ext:" with nothing after it loads nothing.
									if (Config.hasPrefix(url, "ext:") && (url = Config.stripPrefix(url)).length() == 0) {
										break;
									}
									(entry = new Object[12])[0] = url;
									entry[3] = extra;
									entry[7] = new int[6];
									entry[10] = params;
								}
								navigateTo(entry, target, false, imagesOnly, false);
							}
							break;
						case 4102:
							Registry.openTab(page.getAddress(), 4, 2);
							break;
						case 5379:
							exportPage();
							break;
						case 8192:
							// Flipping image display needs a fresh layout, so the page is
							// reloaded.
							Config.showImages = !Config.showImages;
							reloading = true;
							reload(true, false);
							break;
						case 8194:
							openBookmark(tree, focusIndex);
							break;
						// After a delete, the layout is marked and the page is reloaded so the
						// list redraws.
						case 8195:
							tree.savePosition(focusIndex, tabKey);
							reloading = true;
							reload(true, false);
							break;
						case 8196:
							// Bookmarks are sorted in place, while saved pages open screen 13
							// instead.
							if (tree == Config.bookmarks) {
								Config.sortBookmarks();
								break;
							}
							if (tree == Config.savedPages) {
								Config.openScreen(13);
							}
							break;
						case 8197:
							// 8197 and 8198 differ only in cutMode (false for 8197, true for
							// 8198). Both clear editing and the clipboard first.
							tree.editing = false;
							tree.clipboard = null;
							tree.cutMode = false;
							if (tree == Config.bookmarks) {
								Config.reloadBookmarks();
								break;
							}
							if (tree == Config.savedPages) {
								Config.openScreen(14);
							}
							break;
						case 8198:
							tree.editing = false;
							tree.clipboard = null;
							tree.cutMode = true;
							if (tree == Config.bookmarks) {
								Config.reloadBookmarks();
								break;
							}
							if (tree == Config.savedPages) {
								Config.openScreen(14);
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
								if (tree == Config.bookmarks) {
									idx = 99;
								} else if (tree == Config.savedPages) {
									idx = 12343;
								}
								if (idx != -1) {
									navigate(Config.commandUrl(idx), null, tree.formatSelection(focusIndex));
								}
								break;
							}
						case 12288:
							Config.panel(mode).copySelected();
							break;
						case 12289:
							Config.panel(mode).moveSelected();
							break;
						case 12290:
							Config.panel(mode).deleteSelected();
							break;
						case 12291:
							Config.panel(mode).renameSelected();
							break;
						case 12292:
							// The four sort commands pass column 0 to 3 along with the URL.
							Config.panel(mode).sortBy(0, url);
							break;
						case 12293:
							Config.panel(mode).sortBy(1, url);
							break;
						case 12294:
							Config.panel(mode).sortBy(2, url);
							break;
						case 12295:
							Config.panel(mode).sortBy(3, url);
							break;
						case 12297:
							advanceUrl();
							break;
						case 12298:
							Config.panel(mode).setAttribute(6);
							Config.panel(mode).moveSelected();
							break;
						case 12300:
							Config.panel(mode).selectAll(true);
							break;
						case 12301:
							Config.panel(mode).selectAll(false);
							break;
						case 12302:
							// Without an active window, 12302 uploads and 12305 downloads over
							// FTP; with one, they mark or paste in the panel.
							if (!hasActiveWindow()) {
								Config.ftp.upload();
								break;
							}
							Config.panel(mode).mark(true);
							break;
						case 12303:
							Config.panel(mode).mark(false);
							break;
						case 12305:
							if (!hasActiveWindow()) {
								Config.ftp.download();
								break;
							}
							FileUtil.clearSelection();
							Config.panel(mode).paste();
							break;
						case 12306:
							Config.panel(mode).createFolder();
							break;
						case 12307:
							// With an active list, the current FTP path is remembered before
							// entering the directory.
							if (isListActive()) {
								Config.lastFtpPath = Config.ftp.currentPath;
								Config.ftp.enterDirectory();
								break;
							}
							FileUtil.clearSelection();
							altNames[mode] = Config.panel(mode).selectedName;
							Config.panel(mode).enter();
							break;
						case 12308:
							{
								Config.panel(mode).open(null);
								break;
							}
						case 12310:
							handleAction();
							break;
						case 12311:
							Config.showHidden = !Config.showHidden;
							break;
						case 12312:
							exportBookmarks(tree);
							break;
						case 12313:
							importBookmarks(tree);
							break;
						case 12314:
							sortByName();
							break;
						case 12315:
							sortBySize();
							break;
						case 12316:
							sortByDate();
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
								TextInputBox.lastValue = Config.concat(Config.panel(mode).getDirectory(), Config.panel(mode).selectedName);
							} else if (isListActive()) {
								TextInputBox.lastValue = Config.concat(Config.ftpBase, Config.ftp.currentPath);
							} else {
								TextInputBox.lastValue = page.getAddress();
							}
							TextInputBox.addToHistory(TextInputBox.lastValue, Config.copyToHistory);
							break;
						case 12321:
							// With an active list, back and reload act on the FTP list; otherwise
							// they act on the panel.
							if (isListActive()) {
								Config.ftp.goBack();
								break;
							}
							Config.panel(mode).goBack();
							break;
						case 12322:
							if (isListActive()) {
								Config.ftp.reloadList();
								break;
							}
							Config.panel(mode).reloadList();
							break;
						case 12325:
							Config.panel(mode).filter(url);
							break;
						case 12327:
							if (marginTop == 2) {
								Config.panel(mode).filter(Config.concat(Config.commandUrl(12325), "\0", ">>"));
								break;
							}
							Config.panel(mode).filter(Config.concat(Config.commandUrl(12325), "\0", String.valueOf(page.nextIndex)));
							break;
						case 12328:
							if (marginTop == 2) {
								Config.panel(mode).filter(Config.concat(Config.commandUrl(12325), "\0", "<<"));
								break;
							}
							Config.panel(mode).filter(Config.concat(Config.commandUrl(12325), "\0", String.valueOf(page.prevIndex)));
							break;
						case 12329:
							break;
						case 12330:
							Config.panel(mode).showInfo();
							break;
						case 12331:
							Config.openScreen(9);
							Config.panel(mode).owner = this;
							break;
						case 12333:
							showProperties(pageCommand);
							break;
						case 12334:
						case 12335:
							if (textChars != null) {
								Browser.canvas.showFullScreen(this, true, true, command == 12334);
							}
							break;
						case 12336:
							{
								Config.autoSave = !Config.autoSave;
								Config.saveSettings((DataOutputStream) null);
								break;
							}
						case 12337:
							if (!Registry.isBusy()) {
								Browser.canvas.paste((TextInputBox) null, true);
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
								if (Config.hasText(value = tree.getSummary())) {
									Registry.showMessage(-1, value, null);
								}
								break;
							}
						case 12352:
							Config.bookmarkPage(this);
							break;
						case 12353:
							{
								Browser.canvas.close(this);
								Config.openScreen(11);
								break;
							}
						case 12354:
							{
								Browser.canvas.close(this);
								Config.openScreen(10);
								break;
							}
						case 12355:
							Config.sharePage(this, false);
							break;
						case 12356:
							Config.panel(mode).pack();
							break;
						case 12357:
							Config.panel(mode).unpack();
							break;
						case 12362:
							// Each of these commands sets a sort order from 0 to 3 and applies the
							// settings.
							Config.sortPending = true;
							Config.sortOrder = 0;
							Config.applySettings();
							break;
						case 12363:
							Config.sortPending = true;
							Config.sortOrder = 1;
							Config.applySettings();
							break;
						case 12364:
							Config.sortPending = true;
							Config.sortOrder = 2;
							Config.applySettings();
							break;
						case 12365:
							Config.sortPending = true;
							Config.sortOrder = 3;
							Config.applySettings();
							break;
						case 12366:
							// Each of these commands sets a view mode from 0 to 3, marks it
							// changed and launches command 12358.
							Config.viewMode = 0;
							Config.viewChanged = true;
							Config.notifyChange(12358);
							break;
						case 12367:
							Config.viewMode = 1;
							Config.viewChanged = true;
							Config.notifyChange(12358);
							break;
						case 12368:
							Config.viewMode = 2;
							Config.viewChanged = true;
							Config.notifyChange(12358);
							break;
						case 12369:
							Config.viewMode = 3;
							Config.viewChanged = true;
							Config.notifyChange(12358);
							break;
						case 12371:
							if (page != null) {
								Audio.fileName = "";
								Audio.folder = "";
								openCommand(17457);
							}
							break;
						case 12372:
							Config.openScreen(21);
							break;
						case 12373:
							Config.openScreen(22);
							break;
						case 12374:
							Config.showDialog(2, Config.aboutText);
							break;
						case 17457:
							Config.clearDownloads();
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
							Audio.overwrite = true;
							Audio.resumeFlag = true;
							page.downloadDialog.show(1);
							break;
						case 17468:
							// For an FTP listing the target comes from form value "U"; otherwise
							// it is built from the active FTP connection, which also updates the
							// FTP current path.
							if (page.ftpListing) {
								Config.launch(StringEncoder.decode(StringEncoder.encode((String) page.formValues.get("U"), false)));
								break;
							}
							if (isListActive()) {
								Config.launch(StringEncoder.decode(Config.concat(Config.hostPart(Config.ftp.getHost()),
										Config.portPart(Config.portString(Config.ftp.getPort())), Config.ftp.currentPath = statusDetail)));
							}
							break;
						case 17469:
							if (page.ftpListing) {
								navigate(Config.concat("0/", StringEncoder.decode(StringEncoder.encode((String) page.formValues.get("U"), false))), null,
										null);
								break;
							}
							if (isListActive()) {
								navigate(StringEncoder.decode(Config.concat(Config.hostPart(Config.ftp.getHost()),
										Config.portPart(Config.portString(Config.ftp.getPort())), Config.ftp.currentPath = statusDetail)), null,
										null);
							}
							break;
						case 53280:
							Config.show((Displayable) new MediaPlayerCanvas((byte) 0));
							break;
						case 53281:
						case 53333:
							page.downloadDialog.hide();
							// The player is closed with true only for 53281.
							MediaPlayerCanvas.close(command == 53281);
							break;
						case 53291:
							{
								EditField download;
								if ((download = Audio.selected()) != null) {
									download.open();
								}
								break;
							}
						case 53298:
							Config.openScreen(23);
							break;
						case 53299:
							Config.openScreen(24);
							break;
						case 53300:
							{
								EditField download;
								if ((download = Audio.selected()) != null) {
									download.pause();
								}
								break;
							}
						case 53301:
							Audio.cancelAll(false);
							break;
						case 53303:
							{
								EditField download;
								if ((download = Audio.selected()) != null) {
									Audio.applyPreset(Audio.toPreset(download));
									openCommand(17458);
								}
								break;
							}
						case 53304:
							Audio.retryFlag = true;
							Audio.overwrite = true;
							Audio.resumeFlag = true;
							page.downloadDialog.show(1);
							break;
						case 53317:
							Config.showDialog(27, Audio.selected() != null ? Audio.selected().info : Config.defaultInfo);
							break;
						case 53324:
							showDetails();
							break;
						case 53325:
							Config.panel(mode).cut();
							break;
						case 53326:
							Config.panel(mode).sendFile();
							break;
						case 53327:
							FileUtil.refresh(true);
							break;
						case 53334:
							// Cancels the running download task and clears the reference so it is
							// not cancelled twice.
							if (Audio.task != null) {
								Audio.task.cancel();
								Audio.task = null;
							}
							break;
						case 53338:
							Audio.fileName = "";
							Audio.folder = "";
							statusDetail = page.getSelectedUrl();
							openCommand(17457);
							break;
						case 53339:
							page.uploading = true;
							new Action(page, page.getSelectedUrl()).start();
							break;
						case 53340:
							Config.launch(page.getSelectedUrl());
							break;
						case 53341:
							Registry.closeTab(tabIndex);
							break;
						case 53342:
							{
								Browser.canvas.showTabs(true, true, true);
								break;
							}
						case 53345:
							{
								Config.execute(new BrowserView(this, 13));
								break;
							}
						case 53346:
							Config.showDialog(2, Config.portPart(Config.serverPort));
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
							Config.ftp.connect(true, false);
							break;
						case 53353:
							{
								String value;
								if (page != null && Config.isLink(value = page.getLinkUrl())) {
									navigate(value, null, null);
								}
								break;
							}
						case 53354:
							Config.ftp.disconnect();
							break;
						case 53358:
							{
								Config.closeFtp();
								Config.ftp.abort();
								break;
							}
						case 53359:
							Config.ftp.retry();
							break;
						case 53363:
							Registry.showMessage(-1, Config.text(792), Config.ftp.connection.getInfo());
							break;
						case 53364:
							Config.openScreen(29);
							break;
						case 53365:
							Config.openScreen(30);
							break;
						case 53366:
							Config.openScreen(31);
							break;
						case 53367:
							saveState(true);
							break;
					}
					// Records the command again after the switch returns.
					lastCommand = command;
					return;
				}
				Config.launch(external);
				return;
			}
			// Both keyboard flags take the negated visible value, so they always agree. The layout
			// is marked as changed.
			Registry.keyboardShown = Registry.keyboardVisible = !Registry.keyboardVisible;
			Config.layoutChanged = true;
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
/*
 * Holds the state of one browser view (its page, parent view, stack index, flags and edit state)
 * alongside static state shared by all views, and turns numeric commands into actions on pages,
 * saved lists, sync and downloads. Most handlers follow one order: close this view through
 * Browser.canvas.close(this), fall back to close(-1, next) when that returns false, then reload,
 * update or close the parent so it reflects the change. Long jobs such as syncing block the
 * calling thread, polling CacheManager.isIdle in 50 ms waits between showWait and hideWait. Work that
 * must run later is handed to Config.execute as a new BrowserView, which is a Runnable.
 */

    /**
     * Stops playback, then marks any active transfer both cancelled and done and asks the browser
     * to refresh; an exception in that step is ignored, and playback stays stopped.
     */
    private static void stopPlayback() {
        MediaPlayerCanvas.stopRequested = true;
        if (FileUtil.activeTransfer != null) {
            try {
                // The flags and the refresh request change under the transfer's own monitor, so
                // code synchronized on the same transfer sees them together.
                synchronized (FileUtil.activeTransfer) {
                    FileUtil.activeTransfer.cancelled = true;
                    FileUtil.activeTransfer.done = true;
                    Browser.canvas.refreshPending = true;
                    Registry.refresh();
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
        if (!FileUtil.isLocal(MediaPlayerCanvas.startFile = Config.panel(mode).url) && !FileUtil.isInternal(MediaPlayerCanvas.startFile)
                && (Config.allowLocal || !FileUtil.isCached(MediaPlayerCanvas.startFile))) {
            boolean isSecure = FileUtil.isSecure(Config.panel(mode).url);
            // collect gets the parsed session location and a flag that is true for secure or
            // cached URLs; a non-empty result makes its first entry the current file at position
            // 0.
            if ((MediaPlayerCanvas.playlist = MediaPlayerCanvas
                    .filterMedia(FileUtil.folderUrls(Config.panel(mode).location()), isSecure || FileUtil.isCached(MediaPlayerCanvas.startFile = Config.panel(mode).url))).length
                    > 0) {
                MediaPlayerCanvas.startFile = MediaPlayerCanvas.playlist[0];
                MediaPlayerCanvas.playlistIndex = 0;
                Config.panel(mode).setLoading(false);
            }
            return;
        }
        // Local, internal or disallowed cached URLs skip the playlist entirely.
        Config.panel(mode).setLoading(false);
    }

    /**
     * Loads page 135 with the query when FileUtil reports it available; otherwise schedules a new
     * view built from this one with arguments 2 and 3.
     */
    private void openSearch(String query) {
        if (FileUtil.isAvailable(false)) {
            // The query is the third load argument; in server mode while online, URL 116 is opened
            // as well.
            load(Config.commandUrl(135), null, query);
            if (Config.serverMode && !Config.offline) {
                Browser.canvas.open(Config.commandUrl(116));
                return;
            }
        } else {
            Config.execute(new BrowserView(this, 2, 3));
        }
    }

    /**
     * Works on the list's entry, or the shared Page.defaultEntry when list is null; a "b" value in
     * params overwrites entry[0] in place, so the list entry itself changes.
     */
    private void fetchTitle(String params, SyncTree list) {
        Object[] entry = list != null ? list.editedEntry : Page.defaultEntry;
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
            load(Config.concat("server:gettitle?u=", Config.urlEncode((String) entry[0])), null, null);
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
            if (!Browser.canvas.close(this)) {
                close(-1, 0);
            }
            // A positive count reloads the parent, marks it unsaved and shows text 606 composed
            // with the count.
            if (found > 0) {
                parent.reload(false, false);
                parent.unsaved = true;
                Registry.showMessage(Config.concat(Config.text(606), String.valueOf(found)), null);
                return;
            }
            // -1 runs a find on the parent's page instead, starting at -1 when searching backward
            // and at queryStart otherwise; a result of 0 shows text 144 and leaves the layout
            // unchanged.
            if (found == -1) {
                if (parent.page.find(parent.query, parent.searchBackward ? -1 : parent.queryStart, parent.queryFlags) == 0) {
                    Registry.showMessage(Config.text(144), null);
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
                Config.panel(mode).pending = null;
                boolean wasReloading = this.italic;
                this.italic = false;
                page.loading = false;
                int viewType;
                // Types 13 and 14 close and queue command 12338, which this method also handles
                // further down.
                if ((viewType = state) == 13 || viewType == 14) {
                    close(-1, 0);
                    queueCommand(12338);
                    return;
                }
                if (viewType == 9) {
                    // A reloading type 9 view keeps that flag, switches its session to mode 2 and
                    // closes; otherwise the saved screen is shown again and the popup dropped.
                    if (wasReloading) {
                        this.italic = true;
                        Config.panel(mode).setMode(2);
                        close(-1, -1);
                        return;
                    }
                    if (Registry.savedScreen != null) {
                        Config.setCurrent(Registry.savedScreen);
                    }
                    Browser.canvas.popup = null;
                    close(-1, -1);
                    return;
                }
                // Types 11 and 10 close and then open page 535.
                if (viewType == 11 || viewType == 10) {
                    if (!Browser.canvas.close(this)) {
                        close(-1, -1);
                    }
                    Browser.canvas.open(Config.commandUrl(535));
                    return;
                }
            }
            // When the overlay is the top view it is popped by hand: top moves to the overlay's
            // parent, the saved editor screen is shown and its reference dropped, and the last
            // entry of the new top's stack is removed.
            if (Browser.canvas.overlay != null && Browser.canvas.overlay == Browser.canvas.top) {
                Browser.canvas.top = Browser.canvas.overlay.parent;
                Config.setCurrent((Displayable) Config.savedPages.listener);
                Config.savedPages.listener = null;
                Registry.stacks[Browser.canvas.top.tabIndex].removeElementAt(Registry.stacks[Browser.canvas.top.tabIndex].size() - 1);
                Browser.canvas.overlay = null;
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
            loadWith(Config.commandUrl(521), null, null, null);
            return;
        }
        // Otherwise the edit state is reset (empty input, no chars, positions or selection) before
        // close(-2, 0).
        Registry.savedScreen = null;
        this.italic = false;
        mimeType = "";
        bold = false;
        textChars = null;
        lineStarts = null;
        cursorColumn = -1;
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
                message = Config.concat(heading, "\n", Config.param(page.metadata, "b"));
            } else {
                message = Config.param(page.metadata, "b");
            }
            SmsSender.text = message;
            SmsSender.send(message, Config.sendTarget);
            return;
        }
        String url;
        // Skipped when the base URL is null, empty or starts with the reserved prefix tested here.
        if ((url = page.baseUrl()) != null && url.length() > 0 && !url.startsWith("myopera:///b/f/")) {
            load(Config.concat(url, "/c/"), page.title, page.charset());
        }
    }

    private void handleSync() {
        // The page whose address id is 17462 is handled first: the active transfer is reset to
        // state 0 with timestamp -1 and all downloads are cancelled.
        if (page != null && Config.commandId(page.getAddress()) == 17462) {
            Browser.canvas.hideWait(true, this);
            if (EditField.active != null) {
                EditField.active.state = 0;
                EditField.active.timestamp = -1L;
            }
            Audio.cancelAll();
            return;
        }
        // When checked, sync is toggled: with syncEnabled a running sync stops and an idle one
        // starts; without it an active sync resumes and an inactive one starts.
        if (isChecked()) {
            Browser.canvas.hideWait(true, this);
            if (Registry.syncEnabled) {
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
        if ((view = Registry.viewAt(tabIndex)) != null && view.compact) {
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
            handleCommand(-5, 0);
            return;
        }
        if (command == 60 && page != null) {
            Config.execute(new BrowserView(this, 11));
            return;
        }
        if (command == 53344) {
            Browser.exit();
            return;
        }
        Browser.canvas.close(this);
    }

    /**
     * Checks run in order and the first match returns, except the local-page and download resets,
     * which fall through to the closing steps.
     */
    private void handleCancel(int command) {
        if (hasFlag(8) && getList() != null) {
            Browser.canvas.close(this);
            setList(null);
            setEntry(null);
            return;
        }
        // While browser input mode and TextInputBox are both active, cancel only dismisses the input
        // handler and leaves the view open.
        if (Browser.canvas.inputMode && TextInputBox.isSelectionActive()) {
            Config.inputHandler.dismiss();
            return;
        }
        // Cancel of the colour dialog (535) puts back the colours and font taken when it opened.
        if (command == 535 && Config.savedColors != null) {
            System.arraycopy(Config.savedColors, 0, Config.colors, 0, Config.colors.length);
            Config.font = Config.savedFont;
            Config.fontSize = Config.savedFontSize;
            parent.refresh();
        }
        if (page != null && page.local) {
            Registry.dirty = false;
            Config.editMode = false;
        }
        // 17458 and 17457 rewind downloads to the initial item and position 0; when Registry
        // reports offline, the download queue is dropped too.
        if (command == 17458 || command == 17457) {
            Audio.current = Audio.initial;
            position = 0;
            if (!Registry.isOnline()) {
                Audio.queue = null;
            }
        }
        // Views without flag 1 save first when autoSave is on and close through the browser; flag
        // 1 views clear the global selection and close with 45056.
        if (!hasFlag(1)) {
            if (Config.autoSave) {
                FileUtil.save(this);
            }
            Browser.canvas.close(this);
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
            Config.show(Dialogs.prompt);
            return;
        }
        // Commands other than 53292 and 53293 clear the view dirty flag and close, with 126 also
        // clearing the pending notice; those two close and reload the downloads page.
        if (command != 53292 && command != 53293) {
            Registry.dirty = false;
            if (!Browser.canvas.close(this)) {
                close(-1, 45056);
            }
            if (command == 126) {
                Config.pendingNotice = false;
            }
            return;
        }
        Browser.canvas.close(this);
        load(Config.commandUrl(45068), null, null);
    }

    /**
     * With flag 8 and a list, stores the entry built from this view: both this view and its parent
     * close, the entry is written at its index or appended, and the list is saved and announced.
     * Without them, the command picks an action on page.actions.
     */
    private void handleEdit(int command) {
        SyncTree list;
        if (hasFlag(8) && (list = getList()) != null) {
            Browser.canvas.close(this);
            Browser.canvas.close(parent);
            if (entryIndex() != -1) {
                // replace the entry at its index, growing the list when needed
                Vector items = list.nodes;
                Object[] entry = buildEntry();
                int index = entryIndex();
                if (items != null && index != -1) {
                    // setSize pads with nulls so setElementAt stays in range: index 5 in a 3-item
                    // vector grows it to 6, leaving slots 3 and 4 null.
                    if (index + 1 > items.size()) {
                        items.setSize(index + 1);
                    }
                    items.setElementAt(entry, index);
                    list.setNeedsFlush(true);
                }
            } else {
                list.addNode(buildEntry());
            }
            // Bookmarks are saved on their own with saveList; other lists go through saveAll.
            if (list == Config.bookmarks) {
                Config.saveList(Config.bookmarks.nodes, true);
            } else {
                Config.saveAll();
            }
            Config.notifyChange(Config.listId(list.nodes));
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
            // The command to close with comes from actions.startSelection().
            close(-1, page.actions.startSelection());
            return;
        }
        if (command == 4098) {
            page.actions.paste();
            // Paste forces a full repaint before the view closes.
            Browser.canvas.repaint(0, 0, true);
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
                    if (!Browser.canvas.close(this)) {
                        close(-1, 0);
                    }
                    // After attaching, the view at the parent's stack index restores the parent's
                    // page, keeping that view's own restoring flag.
                    Registry.viewAt(parent.tabIndex).restore(parent.page, Registry.viewAt(parent.tabIndex).hasImage, false);
                    return;
                }
                boolean added = true;
                // The commands listed here add the page to a list; the rest are 47, 135 or
                // unhandled.
                if (command != 101 && command != 100 && command != 45 && command != 44 && command != 52 && command != 89 && command != 141 && command != 8193
                        && command != 12340 && command != 12339 && command != 12341) {
                    if (command == 47) {
                        page.actions.addTo(Config.favorites);
                        // historyIndex points at the newly added last item before page 109 opens.
                        Config.historyIndex = Config.favorites.size() - 1;
                        Browser.canvas.open(Config.commandUrl(109));
                        return;
                    }
                    if (command == 135) {
                        Browser.canvas.close(this);
                        Config.execute(new BrowserView(this));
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
                            ? command != 52 ? command != 141 ? command <= 47 ? Config.favorites : Config.bookmarks.nodes : Config.feeds
                            : Config.speedDial : Config.savedPages.nodes;
                    added = actions.addTo(vector);
                } else if (Page.selectedRow >= 0) {
                    page.actions.addTo(Config.speedDial);
                } else {
                    actions = page.actions;
                    vector = Config.bookmarks.nodes;
                    added = actions.addTo(vector);
                }
                if (added) {
                    Browser.canvas.close(this);
                    // A parent showing a special title reloads to pick up the addition unless edit
                    // mode is on; in edit mode, edit mode ends and page 45073 loads instead.
                    if (!Config.editMode && parent != null && parent.page != null && Config.isSpecial(parent.page.title)) {
                        parent.reloading = true;
                        parent.reload(true, false);
                    }
                    if (Config.editMode) {
                        Config.editMode = false;
                        load(Config.commandUrl(45073), null, null);
                    }
                    // History additions (commands up to 47) stop here; others clear the dirty flag
                    // and load page 49 when Registry's version differs from the saved one.
                    if (command <= 47) {
                        return;
                    }
                    Registry.dirty = false;
                    if (Registry.syncRevision != Registry.confirmedRevision) {
                        load(Config.commandUrl(49), null, null);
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
                    // With option "r" and a cache manager, every entry is removed first: fresh
                    // selection, selectAll, scheduleRemoveSelected, then 50 ms waits until the
                    // manager is idle; hasSelection records whether entries remain selected.
                    if (page.options.containsKey("r") && Browser.canvas.cacheManager != null) {
                        Browser.canvas.showWait(true, this);
                        Browser.canvas.cacheManager.selection = new Vector(0);
                        Browser.canvas.cacheManager.selectAll();
                        Browser.canvas.cacheManager.scheduleRemoveSelected();
                        while (!CacheManager.isIdle()) {
                            Config.waitOn(this, 50);
                        }
                        Browser.canvas.cacheManager.hasSelection = !Browser.canvas.cacheManager.selection.isEmpty();
                        Config.notifyChange(12358);
                        Browser.canvas.hideWait(false, this);
                    }
                    // Then everything is reset: settings saved, views and the recent and saved
                    // lists cleared, a stored record deleted, the root view's arguments dropped,
                    // and the browser reset and restarted before page 45056 opens.
                    Config.saveSettings();
                    Registry.clearAll();
                    Config.recent.removeAllElements();
                    Config.history.removeAllElements();
                    Config.deleteRecord("h42");
                    Registry.ownerOf(this, null).entries = null;
                    Config.reset(false);
                    Config.restart();
                    Browser.canvas.close(this);
                    Browser.canvas.open(Config.commandUrl(45056));
                    Config.notifyChange(45057);
                    return;
                }
            case 33:
                {
                    Browser.canvas.close(this);
                    Browser.canvas.open("server:reset");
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
                    if (command == 139 && Config.rowAt(Config.feeds, row) != null) {
                        String url = (String) Config.rowAt(Config.feeds, row)[0];
                        Config.execute(new BrowserView(url));
                    }
                    Vector vector;
                    // List per command: 8204 uses Config.history, 12343 saved pages, 99 bookmarks,
                    // 50 speed dial, 139 feeds and 43 history.
                    if ((vector = command != 8204
                            ? command != 12343
                            ? command != 99 ? command != 50 ? command != 139 ? Config.favorites : Config.feeds : Config.speedDial
                            : Config.bookmarks.nodes : Config.savedPages.nodes : Config.history) != null) {
                        // 65535 means no change notice is sent.
                        int notice = 65535;
                        if (command == 99) {
                            Config.bookmarks.deleteSelected(row, tabKey, page.options.containsKey("r"));
                            notice = 45073;
                        } else if (command == 12343) {
                            Config.savedPages.deleteSelected(row, tabKey, false);
                        } else if (command == 8204) {
                            boolean syncing = page.options.containsKey("r") && Browser.canvas.cacheManager != null;
                            if (syncing) {
                                Browser.canvas.showWait(true, this);
                            }
                            if (Config.selected.isEmpty()) {
                                Config.toggleSelected(row);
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
                                    Browser.canvas.cacheManager.scheduleRemove(entry);
                                    while (!CacheManager.isIdle()) {
                                        Config.waitOn(this, 50);
                                    }
                                }
                                entry[8] = null;
                                vector.setElementAt(null, index);
                            }
                            Config.compact(vector);
                            Config.clearSelected();
                            Config.saveSettings();
                            if (syncing) {
                                Config.notifyChange(12358);
                                Browser.canvas.hideWait(false, this);
                            }
                            notice = 45057;
                        } else if (Config.rowAt(vector, row) != null) {
                            Object[] entry;
                            (entry = Config.rowAt(vector, row))[1] = "";
                            entry[0] = vector == Config.speedDial && Config.prefixWww ? "www." : "";
                            entry[2] = null;
                            // Type 97 entries are removed, except in speed dial where the type
                            // becomes 83 with notice 91; feed entries are removed with notice 136;
                            // others keep their slot with type 82.
                            if (Config.rowInt(entry, 5) == 97) {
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
                    Browser.canvas.close(this);
                    parent.reloading = true;
                    parent.reload(true, false);
                    // Only 12343, 99 and 50 go on to the version check that may load page 49.
                    if (command != 12343 && command != 99 && command != 50) {
                        break;
                    }
                    Registry.dirty = false;
                    if (Registry.syncRevision != Registry.confirmedRevision) {
                        load(Config.commandUrl(49), null, null);
                        return;
                    }
                    break;
                }
            case 46:
                {
                    Browser.canvas.close(this);
                    Browser.canvas.open(Config.commandUrl(45062));
                    return;
                }
            case 126:
                {
                    Browser.canvas.close(this);
                    parent.update();
                    return;
                }
            case 144:
                {
                    Browser.canvas.close(this);
                    Registry.showSettings(false);
                    return;
                }
            case 513:
                {
                    // Option "a" is passed to clearCache, and all loads are stopped before the
                    // cache is cleared.
                    boolean containsKey = page.options.containsKey("a");
                    Browser.canvas.showWait(true, this);
                    Browser.canvas.stopAll();
                    Browser.canvas.clearCache(containsKey);
                    Browser.canvas.hideWait(true, this);
                    afterCacheChange();
                    return;
                }
            case 521:
                // The parent's unsaved flag is cleared before it closes with close(-2, -1).
                if (!Browser.canvas.close(this)) {
                    close(-1, -1);
                }
                parent.unsaved = false;
                parent.close(-2, -1);
                return;
            case 522:
                Browser.install(this);
                return;
            case 530:
                Browser.canvas.showWait(true, this);
                if (!Browser.canvas.close(this)) {
                    close(-1, 8200);
                }
                Config.updater().start();
                return;
            case 531:
                Config.dialogState = 0;
                Dialogs.prompt.confirm = false;
                Dialogs.prompt.owner = this;
                Config.show(Dialogs.prompt);
                return;
            case 532:
                {
                    Config.bookmarks.markModified();
                    Config.saveList(Config.bookmarks.nodes, true);
                    Browser.canvas.close(this);
                    load(Config.commandUrl(49), null, null);
                    return;
                }
            case 533:
                {
                    Browser.canvas.close(this);
                    // The stored token becomes "0" and the version 1 before page 49 reloads.
                    Registry.token = "0";
                    Registry.syncRevision = 1;
                    load(Config.commandUrl(49), null, null);
                    return;
                }
            case 536:
                {
                    Config.bookmarks.markSynced();
                    Browser.canvas.close(this);
                    Config.saveList(Config.bookmarks.nodes, true);
                    Config.notifyChange(Config.listId(Config.bookmarks.nodes));
                    return;
                }
            case 537:
                {
                    if (!Browser.canvas.close(this)) {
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
                if (!Browser.canvas.close(this)) {
                    close(-1, 53362);
                }
                Config.sync.reset();
                return;
            case 8206:
                if (Browser.canvas.cacheManager != null) {
                    int row = parent.selectedRow();
                    // The selected row is marked only when nothing is pending already and a row is
                    // selected.
                    if (!Browser.canvas.cacheManager.hasSelection && row != -1) {
                        Browser.canvas.cacheManager.toggleSelected(row);
                    }
                    Browser.canvas.showWait(true, this);
                    Browser.canvas.cacheManager.scheduleRemoveSelected();
                    while (!CacheManager.isIdle()) {
                        Config.waitOn(this, 50);
                    }
                    Browser.canvas.cacheManager.hasSelection = !Browser.canvas.cacheManager.selection.isEmpty();
                    Config.notifyChange(12358);
                    Browser.canvas.hideWait(false, this);
                    Browser.canvas.close(this);
                    parent.reload(true, false);
                    afterCacheChange();
                    return;
                }
                break;
            case 53292:
            case 53293:
                {
                    boolean containsKey = page.options.containsKey("r");
                    if (command == 53293) {
                        Audio.paused = true;
                        Audio.running = false;
                        Audio.queue.reset();
                        // 53293 removes every download; when remove succeeds, the next item shifts
                        // into slot k, so k-- keeps it from being skipped: with [a, b], removing a
                        // moves b to 0 and slot 0 is checked again.
                        for (int k = 0; k < Audio.items.size(); k++) {
                            if (Audio.remove(k, containsKey)) {
                                k--;
                            }
                        }
                    } else {
                        // 53292 passes -1 to Audio.remove instead of a row.
                        Audio.remove(-1, containsKey);
                    }
                    Config.downloadsChanged = true;
                    Browser.canvas.close(this);
                    load(Config.commandUrl(45068), null, null);
                    return;
                }
            case 53294:
            case 53295:
                if (command == 53295) {
                    // the finished downloads leave the list; running, waiting and failed ones stay
                    for (int k = Audio.items.size() - 1; k >= 0; k--) {
                        if (((EditField) Audio.items.elementAt(k)).isComplete()) {
                            Audio.remove(k, false);
                        }
                    }
                    Config.downloadsChanged = true;
                } else if (downloadIndex >= 0 && downloadIndex < Audio.items.size()) {
                    Audio.items.removeElementAt(downloadIndex);
                    Config.downloadsChanged = true;
                }
                if (!Browser.canvas.close(this)) {
                    close(-1, 17466);
                }
                parent.update();
                return;
            default:
                // Dialog pages close this view and the parent and show a start screen sized to the
                // browser.
                if (page.dialog) {
                    Browser.canvas.close(this);
                    parent.close(-1, 0);
                    Config.showScreen(new StartScreen(Browser.canvas.screenWidth, Browser.canvas.screenHeight));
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
    private void openRoot(SyncTree list) {
        list.hasSavedPos = false;
        list.savedPath = null;
        int selected;
        if (list.nodes != null && list.nodes.size() > 1) {
            Config.trimList(list.nodes, list.nodes.size());
            list.storePath("/", true, -1);
            list.setNeedsFlush(true);
            selected = list.currentIndex;
        } else {
            selected = -1;
        }
        if (selected != -1) {
            reload(true, false);
        }
    }
/*
 * Routes user commands for one browser view to whichever list its window shows: a file page, the
 * file browser, the cache manager list, a bookmark tree or the history list. Most handlers test
 * these in the same order (hasActiveWindow, then isListActive, then the cache list, the tree, then
 * history), so a file page takes priority over every list. Mode switches write shared static flags
 * in Config, mark Config.optionsDirty and save the page or file browser so the change persists. Static
 * fields are shared by all views, while instance fields hold each view's window, selection and
 * scroll state.
 */

    private void toggleDisplayMode()
    {
        // optionsDirty is set even when neither branch below runs.
        Config.optionsDirty = true;
        if (isListActive())
        {
            Config.listShifted = !Config.listShifted;
            Config.ftp.sortAndShow();
        }
        else if (hasActiveWindow())
        {
            Config.panelToggle = !Config.panelToggle;
            Config.panel(mode).save();
        }
    }

    /**
     * Same pattern as the other sort and mode switches: the file list takes listMode and a file page
     * takes mode, here both 0, then whichever one changed is saved.
     */
    private void sortByName()
    {
        Config.optionsDirty = true;
        if (isListActive())
        {
            Config.listMode = 0;
            Config.ftp.sortAndShow();
        }
        else if (hasActiveWindow())
        {
            Config.panelMode = 0;
            Config.panel(mode).save();
        }

    }

    private void switchToMode6()
    {
        Config.optionsDirty = true;
        if (isListActive())
        {
            Config.listMode = 6;
            Config.ftp.sortAndShow();
        }
        else if (hasActiveWindow())
        {
            Config.panelMode = 6;
            Config.panel(mode).save();
        }

    }

    private void switchToMode3()
    {
        Config.optionsDirty = true;
        if (isListActive())
        {
            Config.listMode = 3;
            Config.ftp.sortAndShow();
        }
        else if (hasActiveWindow())
        {
            Config.panelMode = 3;
            Config.panel(mode).save();
        }
    }

    private void sortByDate()
    {
        Config.optionsDirty = true;
        if (isListActive())
        {
            Config.listMode = 2;
            Config.ftp.sortAndShow();
        }
        else if (hasActiveWindow())
        {
            Config.panelMode = 2;
            Config.panel(mode).save();
        }

    }

    private void sortBySize()
    {
        Config.optionsDirty = true;
        if (isListActive())
        {
            Config.listMode = 1;
            Config.ftp.sortAndShow();
        }
        else if (hasActiveWindow())
        {
            Config.panelMode = 1;
            Config.panel(mode).save();
        }

    }

    /**
     * Stops whatever the current view is doing, trying each case in priority order: cancel a file
     * operation, reload a pending window, stop the file list, clear the cache selection,
     * clear the tree selection, or clear history state.
     */
    private void handleStop(SyncTree tree)
    {
        if (hasActiveWindow())
        {
            FileUtil.cancel();
            this.refreshDisplay(false);
        }
        else if (canceled)
        {
            page.endRead();
        }
        else if (isListActive())
        {
            FileList.stop();
            this.refreshDisplay(false);
        }
        else if (page != null && page.cacheList && Browser.canvas.cacheManager != null)
        {
            CacheManager mgr = Browser.canvas.cacheManager;
            // The selection vector may be null, so it is guarded, but hasSelection is cleared
            // either way.
            if (mgr.selection != null)
            {
                mgr.selection.removeAllElements();
            }
            mgr.hasSelection = false;
            this.refreshDisplay(false);
        }
        else if (tree != null)
        {
            tree.clearSelection(true);
            // Posting the tree's id makes the tree's display pick up the cleared selection.
            Config.notifyChange(tree.treeId);
        }
        else if (page != null && page.historyList)
        {
            Config.clearSelected();
            // The same command id that handleRefresh and handleItemSelect post for the history
            // list.
            Config.notifyChange(0xb001);
        }

    }

    /**
     * Despite its name this acts on lists: it deletes the file browser's selected items, selects
     * every cache entry, or calls toggleSelected on every tree row. With no window it does
     * nothing.
     */
    private void handleRefresh(SyncTree tree)
    {
        if (page == null)
        {

        }
        else if (hasActiveWindow())
        {
            Config.panel(mode).invertMarks();
            this.refreshDisplay(false);
        }
        else if (isListActive())
        {
            Config.ftp.invertMarks();
            this.refreshDisplay(false);
        }
        else if (page.cacheList && Browser.canvas.cacheManager != null)
        {
            CacheManager mgr = Browser.canvas.cacheManager;
            mgr.selectAll();
            this.refreshDisplay(false);
        }
        else if (tree != null)
        {
            SyncTree current = tree;
            // Size is re-read on each pass, and toggleSelected's return value is ignored here.
            for (int i = 0; i < current.excludedIds.size(); i++)
            {
                int rowId = ((Integer) current.excludedIds.elementAt(i))
                            .intValue();
                current.toggleSelected(rowId);
            }
            Config.notifyChange(tree.treeId);
        }
        else if (page.historyList)
        {
            Config.invertSelection();
            Config.notifyChange(0xb001);
        }

    }

    /**
     * Invalidates the page only while it has a loader; otherwise opens the file browser's
     * autoOpenPath if one is set.
     */
    private void handleAction()
    {
        if (page == null)
        {

        }
        else if (hasActiveWindow() && Config.panel(mode).loader != null)
        {
            Config.panel(mode).invalidate();
        }
        else if (isListActive() && Config.ftp.autoOpenPath != null)
        {
            Config.ftp.openAutoPath();
        }

    }

    /**
     * Falls back to goBack whenever there is no window or its about command is disabled.
     */
    private void handleBookmarks()
    {
        if (page == null || !page.aboutEnabled)
        {
            goBack();
        }
        else
        {
            page.aboutDialog.showAbout();
        }

    }

    // Moves the selected rows of the tree to the given position under the current anchor path.
    private void moveSelectedRows(SyncTree tree, int position)
    {
        int anchor = this.tabKey;
        // First insertion index for the moved rows, derived from the requested position.
        int target = Config.max(0, position);

        // The row at savedIndex joins the selection once; hasSelection keeps later calls from
        // adding it again.
        if (!tree.hasSelection && tree.getNode(tree.savedIndex) != null)
        {
            tree.selectedIds.addElement(new Integer(tree.savedIndex));
            tree.hasSelection = true;
        }

        for (int i = 0; i < tree.selectedIds.size(); i++)
        {
            int rowId = ((Integer) tree.selectedIds.elementAt(i)).intValue();
            // Row ids index straight into rows, and slots may be null, which are skipped.
            Object[] row = (Object[]) tree.nodes.elementAt(rowId);
            if (row == null)
            {
                continue;
            }
            // Root bookmark rows whose field 5 is not 'a' get 'M' in field 5 and bit 2 set in
            // field 6; for example, flags 5 become 7.
            if (tree == Config.bookmarks && Config.rowInt(row, 5) != 'a')
            {
                row[5] = new Integer('M');

                int flags = Config.rowInt(row, 6);
                row[6] = new Integer(flags | 2);
            }

            // Field 9 records the path under the anchor that the row now belongs to.
            row[9] = tree.getStoredPath(anchor);

            // Each row goes at the current target and target then advances, so the selected rows
            // stay together in selection order.
            int insertAt = target++;
            int oldIndex;

            if (tree.nodes != null && row != null)
            {
                oldIndex = tree.nodes.indexOf(row);
                if (oldIndex != -1)
                {
                    tree.nodes.removeElementAt(oldIndex);
                }
                // An insertAt past the end of rows appends instead of throwing.
                if (insertAt != -1 && insertAt < tree.nodes.size())
                {
                    tree.nodes.insertElementAt(row, insertAt);
                }
                else
                {
                    tree.nodes.addElement(row);
                }
                tree.setNeedsFlush(true);
            }
            else
            {
                oldIndex = -1;
            }

            // When the row came from before target, its removal shifted later rows down, so target
            // drops by one and SyncTree.decrementIds lowers every id in selectedIds. Example:
            // oldIndex 1, insertAt 3 leaves target 4, and since 1 < 4 it returns to 3.
            if (oldIndex < target)
            {
                target--;

                SyncTree.decrementIds(tree.selectedIds);
            }

            // For type 12 rows, replacePrefix swaps the URL built from savedPath and the row's
            // name field for the one built from the new anchor path.
            if (Config.getType(row) == 12)
            {
                String oldUrl = Config.joinPath(tree.savedPath,
                                                   (String) row[1]);
                String newUrl = Config.joinPath(tree
                                                   .getStoredPath(anchor), (String) row[1]);
                tree.replacePrefix(oldUrl, newUrl);
            }
        }

        // Selection and saved position are cleared so the next move starts fresh.
        tree.clearSelection(true);
        tree.savedIndex = -1;
        tree.savedPath = null;
        tree.setNeedsFlush(true);

        Config.sortEntries(tree.nodes, false);

        if (tree == Config.bookmarks)
        {
            // With nothing queued, state is saved asynchronously unless the queue has reached its
            // limit; with an item pending, that item is instead retried ten seconds from now.
            if (Registry.pendingRequest == null)
            {
                if (Registry.used != Registry.limit)
                {
                    SyncJob.scheduleSync();
                }

            }
            else
            {
                Registry.pendingRequest.retryAt = System.currentTimeMillis() + 10000L;
            }

        }

        // reloading must be set before cleanup runs.
        reloading = true;
        cleanup(true, false);
    }

    private void handleKeyEvent(int keyCode)
    {
        // Keys 53296 and 53297 skip all handling here and go straight to the canvas.
        if (keyCode != 53296 && keyCode != 53297)
        {
            if (keyCode == 17456)
            {
                position = 0;
                if (isListActive())
                {
                    goHistory(-1, 0);
                    return;
                }
                Audio.show();
                return;
            }
            if (keyCode == 8200)
            {
                if (Config.backGoesUp)
                {
                    if (page.fileList)
                    {
                        // A path of length 1 is the root "/", where going up is not possible, so
                        // the key falls through to runCommand.
                        if (Config.ftp.getCurrentPath().length() > 1)
                        {
                            Config.ftp.navigate("..");
                            return;
                        }
                    }
                    else if (Config.panel(mode).getDirectory().length() != 0)
                    {
                        Config.panel(mode).navigate(this,
                                                             "..");
                        return;
                    }
                }
                runCommand(12333);
                return;
            }
            // Only reached when the root bookmark path at the anchor is not "/"; otherwise the key
            // drops to the generic history step at the end.
            if (keyCode == 45073 && Config.backGoesUp
                    && !Config.bookmarks.getStoredPath(tabKey).equals("/"))
            {
                this.navigate(Config.joinPath(
                                  "bookmark:-1:",
                                  Config.commandUrl(902)),
                              null, null);
                return;
            }
            if (keyCode == 12338)
            {
                if (Config.backGoesUp
                        && !Config.savedPages
                        .getStoredPath(tabKey).equals("/"))
                {
                    this.navigate(Config.joinPath(
                                      "template:-1:",
                                      Config.commandUrl(902)),
                                  null, null);
                    return;
                }
                runCommand(12333);
                return;
            }
            // When there is no history to go back to, key 36 hides the window and dispatches to
            // the canvas, yet still falls through to goHistory below.
            if (keyCode == 36 && !canGo(-1))
            {
                if (page != null)
                {
                    page.setVisible(false);
                }
                Browser.dispatchEvent(this);
            }
            Page.selectedRow = -1;
            goHistory(-1, 0);
            return;
        }
        Browser.dispatchEvent(this);
    }

    private void refreshDisplay(boolean keepSelection)
    {
        if (isListActive())
        {
            Config.ftp.refresh();
            return;
        }
        Config.resetView();

        // The second argument is the inverse of keepSelection.
        Config.updateDisplay(true, !keepSelection);

    }

    private void showErrorMessage(String message)
    {
        // By operator precedence the message is suppressed in state 2 or when a non-modal window
        // is present; a view with no window still shows it.
        if (isState(2) || page != null
                && !page.isModal())
        {
            return;
        }

        this.navigate(Config.commandUrl(513), "", message);
    }

    private void showCurrentUrl()
    {
        // With an edit control the box is preloaded with this view's name and shown; otherwise the
        // canvas opens the name directly.
        if (hasEditor && textBox != null)
        {
            textBox.setText(name);
            Config.setCurrent((Displayable) textBox);
        }
        else
        {
            Browser.canvas.openUrl(name);
        }
    }

    public final void openUrl(String url)
    {
        // Without a page for selected there is nothing to navigate, so the call is dropped.
        if (Config.panel(mode) == null)
        {
            return;
        }
        String resolved = Config.resolve(url, true);
        // The resolved forms are used to detect local files; a non-local url is navigated
        // unchanged.
        if (!resolved.startsWith("file:///"))
        {
            resolved = Config.stripScheme(url);
        }

        if (resolved.startsWith("file:///"))
        {
            String localPath = resolved.substring(8);
            Config.panel(mode).setMode(2);
            Config.panel(mode).setPath(FileUtil.toPath(localPath));
            url = FileUtil.toUrl(localPath);
        }

        Config.panel(mode).navigate(this, url);
    }

    /**
     * Handles selecting row on the current list. For trees, history and the cache list it toggles
     * or selects the row, posts that list's command id, and advances with handleCommand(6, 0)
     * unless the selection was the last row.
     */
    private void handleItemSelect(SyncTree tree, int row)
    {
        if (hasActiveWindow())
        {
            // Page views unlock and list views lock, and each redraw is told whether something is
            // pending or selected.
            Page.setLocked(false);
            this.refreshDisplay(Config
                               .panel(mode).isPending());
        }
        else if (isListActive())
        {
            Page.setLocked(true);
            this.refreshDisplay(Config
                               .ftp.isSelectedAny());
        }
        else if (tree != null)
        {
            Object[] values = tree.getRow(row);
            // Rows that are missing, have no name field or are active cannot be selected.
            if (values == null || values[1] == null || SyncTree.isActive(values))
            {
                return;
            }
            boolean advance = tree.toggleSelected(row);

            if (page.showsChildren)
            {
                // Field 9 of the window's row values goes into this view's children or into the
                // entries vector shared by all views, depending on showsChildren.
                children.addElement(page.rowValues[9]);
            }
            else
            {
                views.addElement(page.rowValues[9]);
            }
            Config.notifyChange(tree.treeId);
            if (advance)
            {
                handleCommand(6, 0);
            }
        }
        else if (page != null && page.historyList)
        {
            Config.toggleSelected(row);
            Config.notifyChange(0xb001);
            if (row < Config.history.size() - 1)
            {
                handleCommand(6, 0);

            }

        }
        else if (page != null && page.cacheList && Browser.canvas.cacheManager != null)
        {
            // A row of -1 is ignored.
            if (row == -1)
            {

            }
            else
            {
                Browser.canvas.cacheManager.toggleSelected(row);
                Config.notifyChange(0x3046);
                if (row < Browser.canvas.cacheManager.entries.size() - 1)
                {
                    handleCommand(6, 0);

                }

            }

        }
        else
        {
            runCommand(53341);

        }

    }

    /**
     * Clears pages, renames, sets the style and relaunches the browser in that order.
     */
    private void resetSession()
    {
        Config.clearPages(true);
        Config.updateTitle();
        runCommand(45113);
        Config.launchBrowser(false);

    }

    private boolean hasActiveWindow()
    {
        // Checked first by most handlers, so a file page with a live page object takes priority
        // over every list.
        return page != null && page.filePage && Config.panel(mode) != null;
    }

    public final boolean isListActive()
    {
        // Needs both a file-list window and an existing file browser; the mode switches use it to
        // decide between listMode and mode.
        return page != null && page.fileList
               && Config.ftp != null;
    }
/*
 * Hosts one Page inside a rectangle at (depth3, totalLength) and handles its navigation, pointer input
 * and painting. navigateTo stops the current load, may write the current page back to the cache
 * manager, and then either shows a page found by lookup or starts a new Page frame that
 * loads the target. pointerPressed hit-tests the press against the scroll bars, the suggestion
 * list or the content and stores the result in gesture, which pointerDragged and
 * pointerReleased then read. paintContent draws either the address bar with its suggestion
 * dropdown (viewType 16) or the page through a wrap-around off-screen buffer that keeps
 * scrollX/scrollY and bitBuffer between calls.
 */

    /**
     * Records when the bar height was last set.
     */
    private void setBarHeight(int barHeight) {
        stamp = System.currentTimeMillis();
        this.borderWidth3 = barHeight;
    }

    /**
     * Replaces the typed text and refreshes the suggestion matches before layout, then puts the
     * cursor after the last character.
     */
    public final void setInput(String text) {
        input = new StringBuffer(text);
        refreshMatches(true);
        cursorPos = input.length();
        layoutText();
    }

    public final void setPageMode(int mode) {
        if (page != null) {
            page.setMode(mode);
        }
    }

    /**
     * Shorthand with fromStore and openNew false and select true.
     */
    private void navigateTo(Object[] args, String target, boolean reloadOnly, boolean keepHistory, boolean forceReload) {
        navigateTo(args, target, reloadOnly, keepHistory, forceReload, false, false, true);
    }

    /**
     * Caret column clamped into the page area, e.g. lineHeight 100 and caretColumn 130 give 99, and
     * a negative column gives 0.
     */
    public final int getFocusX() {
        return Config.clamp(page.getFocusX(), 0, lineHeight - 1);
    }

    /**
     * Chooses among three outcomes: the cached copy is loaded through a new frame, an existing
     * Page is shown directly, or a new frame loads the target fresh. args[0] is read as the URL
     * and args[4] as a second cache key.
     */
    public final void navigateTo(Object[] args, String target, boolean reloadOnly, boolean keepHistory, boolean forceReload, boolean fromStore, boolean openNew, boolean select) {
        // Any load in progress is stopped first, so that a finishing load cannot overwrite the
        // page that is about to be shown.
        stopLoading(false);
        if (page != null) {
            page.reset();
        }

        Page found = null;
        boolean cached = false;

        // Before leaving a page that has params and a URL unknown to Config.commandId, a cache write is
        // scheduled. The loop then waits in 50 ms steps until the cache manager is idle, so the
        // caller blocks for as long as the write takes.
        if (!dirtyLayout && Config.cacheEnabled && Browser.canvas.cacheManager != null && page != null
                && Config.commandId(page.url) == -1 && page.params != null && page.params.length > 0) {
            Browser.canvas.cacheManager.scheduleWrite(page);
            while (!CacheManager.isIdle()) {
                Config.waitOn(this, 50);
            }
        }

        // The cached copy is used only on a real navigation (not reloadOnly), for a URL unknown to
        // Config.commandId, when loading is forced globally, by openNew or by the current page, and when
        // the manager holds the args.
        if (!reloadOnly && Config.cacheEnabled && Browser.canvas.cacheManager != null
                && Config.commandId((String) args[0]) == -1
                && (Config.forceLoad || openNew || (page != null && page.forced))
                && Browser.canvas.cacheManager.contains(args)) {
            cached = true;
        }

        if (!cached) {
            // Entries that are not Pages are ignored; in that case the current page is reused only
            // when dirtyLayout was set.
            Object entry = Page.lookup(args);
            if (entry == null || !(entry instanceof Page)) {
                found = dirtyLayout ? page : null;
            } else {
                found = (Page) entry;
            }
        }

        // Cleared here, after both of its uses above, so it affects a single navigation.
        dirtyLayout = false;

        // With openNew and nothing found, a fresh Page is created and sent an event, and
        // it becomes the page that the else-branch below shows.
        if (!cached && !reloadOnly && openNew && found == null
                && Config.commandId((String) args[0]) == -1 && Config.canOpenNew) {
            found = new Page(this);
            found.setData(args);
            found.keepHistory = keepHistory;
            found.queue.post(53351);
        }

        if (Config.commandId((String) args[0]) == 45073 && Browser.canvas.overlay != null) {
            Browser.canvas.overlay.setVisible(false);
        }

        // Reloads, misses and cache hits all go through a new loading frame; completed is reset
        // until that frame finishes.
        if (reloadOnly || found == null || cached) {
            if (!cached && !hasBackground && !compact && Config.largeScreen
                    && Config.screenWidth >= 160 && messages[1] != null && messages[1].length() > 1
                    && !Config.isSpecialUrl((String) args[0])
                    && !((String) args[0]).startsWith("ext:search:")
                    && !((String) args[0]).startsWith("search:")) {
                ((String) args[0]).startsWith("file:///");
            }

            focused = false;
            frame = new Page(this);
            frame.reloadOnly = reloadOnly;
            if (cached) {
                Object[] stored;
                // On a cache hit, the stored entry's nested args replace the caller's args when
                // they are present; otherwise the caller's args are kept.
                if ((stored = Browser.canvas.cacheManager.get((String) args[0], (String) args[4], false)) != null
                        && stored[1] != null) {
                    // The copy gives the page; the visit stays the caller's: a row of a list opened
                    // again is a new visit, an entry of the back stack is shown again.
                    Object visit = args[11];
                    args = (Object[]) ((Object[]) stored[1])[1];
                    (args = Config.copyEntry(args))[11] = visit;
                }
                frame.fromCache = cached;
                frame.fromStore = fromStore;
            }
            frame.setData(args);
            frame.keepHistory = keepHistory;
            frame.loadFrom(target, forceReload, cached);
        } else {
            // An existing page gets the new args and is shown and attached without loading again.
            found.setData(args);
            navigate(found, fromStore, select);
            attachPage(found);
        }
    }

    /**
     * Passes the release to the page only when the press started in the content (gesture 0) or
     * force is set, and never in suggestion-list mode.
     */
    public final void pointerReleased(boolean force) {
        if ((force || gesture == 0) && !hasFlag(16)) {
            page.release(force);
        }
    }

    /**
     * Navigates again to the current page's own args and target with reloadOnly true, so
     * navigateTo always builds a new loading frame instead of reusing a found page.
     */
    public final void reload(boolean forceReload, boolean keepHistory) {
        if (page != null) {
            BrowserView owner;
            if ((owner = Registry.ownerOf(this, page)) != null && owner.hasBorder
                    && Config.commandId(page.url) == 8200) {
                page.url = Config.commandUrl(53362);
            }
            navigateTo(page.getArgs(), page.cacheMode, true, keepHistory, forceReload);
        }
    }

    /**
     * Sets reloading before the reload and, when asked, posts event 6 afterwards.
     */
    public final void reloadPage(boolean notify) {
        reloading = true;
        reload(true, false);
        if (notify) {
            postEvent(6, 0);
        }
    }

    /**
     * Returns -1 when there is no page or its location carries no id.
     */
    public final int getPageId() {
        String location;
        if (page != null && Config.hasId(location = page.location())) {
            return Config.commandId(location);
        }
        return -1;
    }

    /**
     * Returns -1 when there is no page or its location carries no index.
     */
    public final int getPageIndex() {
        String location;
        if (page != null && Config.hasIndex(location = page.location())) {
            return Config.parseIndex(location);
        }
        return -1;
    }

    /**
     * In deferred mode, a pending request is cancelled instead of stopping the page. Otherwise the
     * active page is stopped unless it is already in state 5 or flag 24 is set.
     */
    private void stopLoading(boolean immediate) {
        if (Config.deferStop && pendingSince() > -1L) {
            cancelPending(true);
            return;
        }
        Page loading;
        if ((loading = getActivePage()) != null && loading.state != 5 && !hasFlag(24)) {
            loading.stop(immediate);
        }
    }

    /**
     * Flag 16 selects the suggestion-list mode. rowsDragged is cleared for every new gesture.
     */
    public final void pointerPressed(int x, int y) {
        boolean suggestionMode = hasFlag(16);
        rowsDragged = false;

        // Without a page, presses are ignored outside list mode, and gesture -1 makes the drag
        // and release that follow do nothing.
        if (page == null && !suggestionMode) {
            gesture = -1;
            return;
        }

        int relX = x - depth3;
        int relY = y - totalLength;

        if (suggestionMode) {
            // A pending composed character is resolved first; that press is consumed and the drag
            // that follows is ignored.
            if (pendingChar != -1 && commitPending(true)) {
                refreshMatches(true);
                layoutText();
                gesture = -1;
                return;
            }

            // The list's scroll bar starts 4 px left of lineHeight and exists only when there are
            // more lines than visible rows.
            if (scrollDelta < Config.suggestions.size() && relX >= lineHeight - 4
                    && relX <= lineHeight - 4 + Config.scrollWidth) {
                // Above the thumb, the list moves up one page less one row, floored at 0: firstSuggestion
                // 5 with maxScroll 4 becomes 2.
                if (relY < thumbPosition(suggestionMode)) {
                    gesture = 1;
                    firstSuggestion = Config.max(0, firstSuggestion - (maxScroll - 1));
                } else if (relY < thumbPosition(suggestionMode) + thumbSize(suggestionMode)) {
                    gesture = 2;
                    grabOffset = relY;
                    pressFirstRow = firstSuggestion;
                } else {
                    gesture = 3;
                    // Below the thumb, the list moves down one page less one row, capped at the
                    // last full page: 20 lines, scrollDelta 6, firstSuggestion 12 and maxScroll 6 give
                    // min(14, 17) = 14.
                    firstSuggestion = Config.min(Config.suggestions.size() - scrollDelta, firstSuggestion + (maxScroll - 1));
                }
            } else {
                // A press on the rows starts a possible drag-scroll measured from pressY.
                gesture = 0;
                pressY = relY;
                pressFirstRow = firstSuggestion;
            }
        } else if (relX >= lineHeight) {
            if (relY < thumbPosition(suggestionMode)) {
                gesture = 1;
                page.scrollBy(0, -page.pageHeight(), false, true);
            } else if (relY < thumbPosition(suggestionMode) + thumbSize(suggestionMode)) {
                gesture = 2;
                grabOffset = relY - thumbPosition(suggestionMode);
            } else {
                gesture = 3;
                page.scrollBy(0, page.pageHeight(), false, true);
            }
        } else if (relY >= getVisibleHeight()) {
            if (relX < horizontalThumbPosition()) {
                gesture = 4;
                page.scrollBy(-page.pageWidth(), 0, true, true);
            } else if (relX < horizontalThumbPosition() + horizontalThumbSize()) {
                gesture = 5;
                grabOffset = relX - horizontalThumbPosition();
            } else {
                gesture = 6;
                page.scrollBy(page.pageWidth(), 0, true, true);
            }
        } else {
            // Any other press goes to the page at view-relative coordinates.
            gesture = 0;
            page.pressAt(relX, relY);
        }
    }

    /**
     * True only for points in the scroll-bar strips to the right of or below the page area; points
     * left of or above the view give negative offsets and return false.
     */
    public final boolean isOutside(int x, int y) {
        int relX = x - depth3;
        int relY = y - totalLength;
        if (relX >= lineHeight) {
            return true;
        }
        if (relY >= getVisibleHeight()) {
            return true;
        }
        return false;
    }

    /**
     * Reads the gesture chosen by pointerPressed; lastCommand is reset so the next paint does
     * not see a stale action.
     */
    public final void pointerDragged(int x, int y) {
        lastCommand = -1;
        boolean suggestionMode = hasFlag(16);
        Browser.canvas.notePointer(x, y, false);
        int relX = x - depth3;
        int relY = y - totalLength;

        if (suggestionMode) {
            if (gesture == 2) {
                // The thumb travel is scaled to rows: with 20 lines and scrollDelta 6 there are 14
                // scrollable rows, so with listHeight 60 and thumb 20 a 10 px drag moves
                // 14*10/40 = 3 rows. The result is clamped to [0, lines - scrollDelta].
                firstSuggestion = Config.clamp(
                        pressFirstRow + (Config.suggestions.size() - scrollDelta)
                                * (relY - grabOffset) / (listHeight - thumbSize(true)),
                        0, Config.suggestions.size() - scrollDelta);
            } else if (gesture == 0 && relY > labelWidth
                    && Config.absOf(relY - pressY) > 6) {
                // Row dragging starts only below labelWidth and after more than 6 px of travel. It
                // moves two rows per heightCache of travel against the drag direction: with
                // heightCache 12, dragging down 18 px lowers firstSuggestion by 3.
                rowsDragged = true;
                firstSuggestion = Config.clamp(
                        pressFirstRow - 2 * (relY - pressY) / heightCache, 0,
                        Config.suggestions.size() - scrollDelta);
            }
            // Relaid after every list drag so the visible rows follow firstSuggestion.
            layoutChildren();
        } else if (gesture == 2) {
            // The page gets the thumb travel together with the free track length, so it can turn
            // pixels into a scroll position.
            page.dragVertical(relY - grabOffset, getVisibleHeight() - thumbSize(false));
        } else if (gesture == 5) {
            page.dragHorizontal(relX - grabOffset, lineHeight - horizontalThumbSize());
        } else if (gesture == 0) {
            page.dragTo(relX, relY);
        }
    }

    // the rows of the download list, made on its first paint
    ProgressView progressView;

    /**
     * viewType 2 adds a panel, viewType 16 draws the address bar and dropdown, and any other type
     * draws the page.
     */
    public final void paintContent(Graphics g) {
        if (bytesRead == 2) {
            drawPanel(g, depth3, totalLength, viewWidth, pendingCount, true);
        }
        if (bytesRead == 16) {
            int barY = totalLength + iconOffset;
            // The bar slides in from above over 300 ms from slideStart.
            if (iconOffset < 0) {
                iconOffset = (-borderWidth3 - 9) * Config.max(0, 300 - ((int) System.currentTimeMillis() - slideStart)) / 300;
                Browser.canvas.repaint();
            }
            // The repeating 100 ms CommandTask is created once per view, on the first paint of the
            // bar.
            if (commitTask == null) {
                commitTask = new CommandTask(33);
                commitTask.owner = this;
                Browser.canvas.timer.schedule(commitTask, 100L, 100L);
            }

            // The gradient runs from grey 200 to 240, so at most 41 columns from the right edge
            // are shaded.
            int shade = 200;

            if (hasEditor) {
                Registry.drawEditBar(g, depth3, barY, viewWidth, borderWidth3 + 11,
                        Config.colors[14], Config.colors[15]);
            } else {
                Config.drawBar(g, depth3, barY, viewWidth, borderWidth3 + 9, 0xFFF0F0F0);

                // Gradient from the right edge towards the left
                for (int lineX = viewWidth + depth3 - 1; lineX >= 0 && shade <= 240; lineX--, shade++) {
                    g.setColor(0xFF000000 | shade << 16 | shade << 8 | shade);
                    g.drawLine(lineX, barY, lineX, barY + borderWidth3 + 8);
                }
            }

            // The page icon is drawn below the bar unless the parent's page URL maps to index
            // 45056.
            if (parent.page != null && Config.commandId(parent.page.url) != 45056
                    && Browser.canvas.pageIcon != null) {
                Config.pushClip(g, depth3, barY, viewWidth, pendingCount);
                g.drawImage(Browser.canvas.pageIcon, depth3, barY + borderWidth3 + 9, 0);
                Config.popClip(g);
            }

            Config.drawBar(g, depth3 + 3, barY + 5, fieldWidth + 4, borderWidth3, 0xFFFFFFFF);
            g.setColor(0xFFDEDEDE);
            g.drawLine(depth3 + 3, barY + 4 + borderWidth3, depth3 + 6 + fieldWidth, barY + 4 + borderWidth3);
            g.setColor(0xFFBEBEBE);
            g.drawLine(depth3 + 3, barY + 7, depth3 + 3, barY + 4 + borderWidth3);
            g.setColor(0xFFDEDEDE);
            g.drawLine(depth3 + 4, barY + 7, depth3 + 4, barY + 3 + borderWidth3);
            g.setColor(0xFFEEEEEE);
            g.drawLine(depth3 + 5, barY + 7, depth3 + 5, barY + 3 + borderWidth3);
            g.setColor(0xFF3A3A3A);
            g.drawLine(depth3 + 3, barY + 5, depth3 + 3, barY + 5);
            g.setColor(0xFF979797);
            g.drawLine(depth3 + 3, barY + 6, depth3 + 3, barY + 6);
            g.setColor(0xFF373737);
            g.drawLine(depth3 + 6 + fieldWidth, barY + 5, depth3 + 6 + fieldWidth, barY + 5);
            g.setColor(0xFF707070);
            g.drawLine(depth3 + 4, barY + 5, depth3 + 5 + fieldWidth, barY + 5);
            g.setColor(0xFFBEBEBE);
            g.drawLine(depth3 + 4, barY + 6, depth3 + 5 + fieldWidth, barY + 6);
            g.setColor(0xFFEEEEEE);
            g.drawLine(depth3 + 5, barY + 7, depth3 + 5 + fieldWidth, barY + 7);
            g.setColor(0xFFBEBEBE);
            g.drawLine(depth3 + 6 + fieldWidth, barY + 7, depth3 + 6 + fieldWidth, barY + 3 + borderWidth3);
            g.setColor(0xFF979797);
            g.drawLine(depth3 + 6 + fieldWidth, barY + 6, depth3 + 6 + fieldWidth, barY + 6);

            // Icon centred vertically with one pixel of bias, never above the field: barHeight 16
            // and an icon 10 high give (6 >> 1) + 1 = 4.
            int ty = Config.max(0, (borderWidth3 - currentIcon.getHeight() >> 1) + 1);
            // With an editor the icon is inset 2 px; otherwise it is centred in the slot that the
            // default icon's width defines.
            int ix = hasEditor ? 2 : defaultIcon.getWidth() - currentIcon.getWidth() >> 1;

            if (measured && !hasEditor) {
                if (currentIcon == defaultIcon) {
                    g.drawImage(currentIcon, depth3 + 6, barY + 5 + ty, 20);
                } else {
                    g.drawImage(currentIcon, depth3 + 6 + ix, barY + 5 + ty, 20);
                }
            }

            // A pending character is drawn on a grey box just after the composed text, and its
            // width is added to inputWidth.
            if (pendingChar != -1) {
                g.setColor(0xC0C0C0);
                g.fillRect(depth3 + 3 + iconWidth + textScroll + caretOffset, barY + 8, pendingWidth + 2, ioState);
                char[] pending;
                (pending = new char[1])[0] = (char) pendingChar;
                g.setColor(0x000000);
                drawChars(g, 0, pending, 0, 1, depth3 + 4 + iconWidth + textScroll + caretOffset, barY + 8);
                inputWidth += pendingWidth;
            } else if (!reused && !editing && suggestionIndex == -1) {
                g.setColor(0x404040);
                g.drawLine(depth3 + 4 + iconWidth + textScroll + caretOffset, barY + 8,
                        depth3 + 4 + iconWidth + textScroll + caretOffset, barY + 7 + ioState);
            }

            Config.pushClip(g, depth3 + 4 + iconWidth, barY + 6, fieldWidth - iconWidth + 2, heightCache + 2);
            g.setColor(0x000000);

            // When composing in mid-text, the text is split at cursorPos and the tail is shifted
            // right by the compose and pending widths, leaving room for the box above.
            if (pendingWidth > 0 && cursorPos < charBuf.length) {
                drawChars(g, 0, charBuf, 0, cursorPos, depth3 + 4 + iconWidth + textScroll, barY + 8);
                drawChars(g, 0, charBuf, cursorPos, charBuf.length - cursorPos,
                        depth3 + 4 + iconWidth + textScroll + caretOffset + pendingWidth, barY + 8);
            } else {
                // Otherwise the whole text is drawn, on a blue highlight when it is selected.
                if (editing) {
                    Config.drawBar(g, depth3 + 4 + iconWidth + textScroll, barY + 8, inputWidth, ioState + 1, 0xB0D0FF);
                    g.setColor(0x000000);
                }
                drawChars(g, 0, charBuf, 0, charBuf.length, depth3 + 4 + iconWidth + textScroll, barY + 8);
            }

            // Show the remainder of the selected suggestion after the typed text
            if (pendingChar == -1 && suggestionIndex >= 0 && suggestionIndex < Config.suggestions.size() - 1) {
                String prefix = name;
                String suggestion = (String) Config.suggestions.elementAt(suggestionIndex);
                int start = Config.max(0, 0);
                int matchAt = -1;
                if (prefix.length() == 0) {
                    matchAt = start;
                } else if (start <= suggestion.length() - prefix.length()) {
                    for (int pos = start; pos <= suggestion.length() - prefix.length(); pos++) {
                        if (Config.startsWith(suggestion, prefix, start)) {
                            matchAt = pos;
                            break;
                        }
                    }
                }
                if (matchAt != -1) {
                    // The completion shown is the part of the suggestion after the typed length,
                    // drawn highlighted after the text: input "exa" matching "example.com" at 0
                    // shows "mple.com".
                    int tailWidth = Config.stringWidth(0, suggestion.substring(matchAt + input.length()));
                    Config.drawBar(g, depth3 + 4 + iconWidth + textScroll + inputWidth, barY + 8, tailWidth, ioState + 1, 0xB0D0FF);
                    g.setColor(0x000000);
                    drawText(g, 0, suggestion.substring(matchAt + input.length()),
                            depth3 + 4 + iconWidth + textScroll + inputWidth, barY + 8, 20);
                }
            }

            Config.popClip(g);

            // The dropdown is drawn only when there are suggestions; it sits labelWidth below the
            // bar.
            if (!Config.suggestions.isEmpty()) {
                Config.drawBar(g, depth3 + 3, barY + labelWidth, viewWidth - 7, listHeight, 0xFFFFFF);
                g.setColor(0xC0C0C0);
                g.drawRect(depth3 + 3, barY + labelWidth, viewWidth - 8, listHeight);
                drawCorners(g, depth3 + 3, barY + labelWidth, viewWidth - 7, listHeight + 1);

                int rowWidth = viewWidth - 9;

                // When the list overflows, row width shrinks to leave room for the list's scroll
                // bar.
                if (scrollDelta < Config.suggestions.size()) {
                    rowWidth -= Config.scrollWidth - 1;
                    int trackTop = barY + labelWidth + 2;
                    int trackBottom = trackTop + listHeight - 2;
                    int trackX = depth3 + lineHeight - 4 + 1;

                    drawVerticalBevel(g, trackX, trackTop - 1, trackX + Config.scrollWidth - 1, trackBottom, true, false);
                    drawHorizontalBevel(g, trackX, barY + thumbPosition(true), Config.scrollWidth - 1, thumbSize(true) - 2, true);
                }
                g.setColor(0x000000);
                // Draws visible rows firstSuggestion to firstSuggestion + scrollDelta - 1, highlighting the row
                // whose absolute index equals suggestionIndex.
                for (int row = 0; row < scrollDelta && row < Config.suggestions.size(); row++) {
                    if (suggestionIndex == row + firstSuggestion) {
                        Config.drawBar(g, depth3 + 4, barY + labelWidth + 1 + row * heightCache, rowWidth, heightCache, 0x4464AC);
                        g.setColor(0xFFFFFF);
                    } else {
                        g.setColor(0x000000);
                    }
                    String label;
                    // Truncated labels are cached in Config.truncated by absolute index, so each
                    // line is measured only once.
                    if (Config.truncated.elementAt(row + firstSuggestion) == null) {
                        label = Config.truncateText(0,
                                (String) Config.suggestions.elementAt(row + firstSuggestion),
                                rowWidth - 1, "...");
                        Config.truncated.setElementAt(label, row + firstSuggestion);
                    } else {
                        label = (String) Config.truncated.elementAt(row + firstSuggestion);
                    }
                    drawText(g, 0, label, depth3 + 6, barY + labelWidth + 1 + row * heightCache, 20);
                }
            }
        } else {
            // Any exception during page painting blanks the view instead of leaving it half drawn.
            try {
                // Pages below state 4 are shown as a white area.
                if (page != null && page.state >= 4) {
                    // Holding the page's lock keeps its scroll and selection values steady for the
                    // rest of the paint.
                    synchronized (page) {
                        // Scroll change since the last paint; it moves the buffer origin and
                        // decides which strip is repainted.
                        int dx = page.getScrollX() - inputLimit;
                        int dy = page.getScrollY() - bitBuffer;

                        inputLimit += dx;
                        bitBuffer += dy;

                        Config.pushClip(g, depth3, totalLength, viewWidth, pendingCount);

                        int tw = lineHeight;
                        int th = getVisibleHeight();
                        int bx = depth3 + tw;
                        int ex = bx + Config.scrollWidth - 1;
                        int by = totalLength;
                        int ey = totalLength + th;

                        // Scroll bars are drawn only on an axis where the page area is smaller
                        // than the view.
                        if (tw != viewWidth) {
                            drawVerticalBevel(g, bx, by, ex, ey, true, true);
                        }

                        if (th != pendingCount) {
                            drawVerticalBevel(g, depth3, ey, depth3 + viewWidth - Config.scrollWidth, Config.scrollWidth, false, true);
                            drawHorizontalBevel(g, depth3 + horizontalThumbPosition(), ey,
                                    horizontalThumbSize(), Config.scrollWidth - 1, false);
                        }

                        if (tw != viewWidth) {
                            drawHorizontalBevel(g, bx, by + thumbPosition(false),
                                    Config.scrollWidth - 1, thumbSize(false), true);
                        }

                        Config.popClip(g);

                        // navMode chooses the soft focus: mode 0 needs an unlocked page other than
                        // the loading frame and skipFocus off, mode 1 the same without skipFocus,
                        // and mode 2 always.
                        boolean drawSoft = false;

                        if (Config.navMode == 0 && !page.isLocked()
                                && page != frame && !Config.skipFocus) {
                            drawSoft = true;
                        } else if ((Config.navMode == 1 && !page.isLocked()
                                && page != frame) || Config.navMode == 2) {
                            drawSoft = true;
                        }

                        if (!drawSoft && hasFlag(8)) {
                            Registry.drawFocus(g, 0);
                        }

                        Config.pushClip(g, depth3, totalLength, lineHeight, getVisibleHeight());

                        // Skipped entirely when the clip is empty.
                        if (g.getClipWidth() > 0 && g.getClipHeight() > 0) {
                            // With a screen snapshot the page is kept in a wrap-around buffer;
                            // otherwise the code paints the page straight into g.
                            if (screen != null && screen.snapshot(bytesRead, this) != null) {
                                Graphics bufferGraphics = screen.image.getGraphics();

                                // The buffer is used as a wrap-around surface; track its origin
                                scrollX = (scrollX + dx) % screen.width;
                                if (scrollX < 0) {
                                    scrollX += screen.width;
                                }

                                scrollY = (scrollY + dy) % screen.height;
                                if (scrollY < 0) {
                                    scrollY += screen.height;
                                }

                                // Action 117 always forces a full buffer redraw.
                                if (lastCommand == 117) {
                                    started = true;
                                }

                                // Diagonal scrolling, or scrolling along one axis while the buffer
                                // is wrapped on the other, cannot be patched with one strip, so
                                // the whole buffer is redrawn.
                                if (started || (dx != 0 && dy != 0)
                                        || (dy != 0 && scrollX != 0)
                                        || (dx != 0 && scrollY != 0)) {
                                    started = true;
                                } else {
                                    page.setOrigin(rowCount - inputLimit, -bitBuffer);

                                    // Only the newly exposed strip is repainted: with width 240
                                    // and dx 16 it is x 224, width 16, full height, and a negative
                                    // dx exposes the left edge.
                                    int regionX = dx <= 0 ? 0 : screen.width - dx;
                                    int regionY = dy <= 0 ? 0 : screen.height - dy;
                                    int regionW = dy != 0 ? screen.width : Config.absOf(dx);
                                    int regionH = dx != 0 ? screen.height : Config.absOf(dy);

                                    // With no scroll at all, only the page's selection rectangle
                                    // is repainted; otherwise a visible selection is merged into
                                    // the strip.
                                    if (regionW == 0) {
                                        regionX = page.selX;
                                        regionY = page.selY;
                                        regionW = page.selW;
                                        regionH = page.selH;
                                    } else if (page.selW > 0 && page.selH > 0
                                            && Config.rectsOverlap(page.selX, page.selY,
                                                    page.selW, page.selH, 0, 0,
                                                    screen.width, screen.height)) {
                                        if (page.selX < regionX) {
                                            regionW += regionX - page.selX;
                                            regionX = page.selX;
                                        }
                                        regionW = Config.max(regionX + regionW, page.selX + page.selW) - regionX;
                                        if (page.selY < regionY) {
                                            regionH += regionY - page.selY;
                                            regionY = page.selY;
                                        }
                                        regionH = Config.max(regionY + regionH, page.selY + page.selH) - regionY;
                                    }

                                    // The wrap seam in screen space; a region crossing it on one
                                    // axis is painted as two pieces, and one crossing both seams
                                    // forces a full redraw.
                                    int splitX = screen.width - scrollX;
                                    int splitY = screen.height - scrollY;

                                    if (regionX < splitX && regionX + regionW > splitX) {
                                        if (regionY < splitY && regionY + regionH > splitY) {
                                            started = true;
                                        } else {
                                            paintRegion(bufferGraphics, regionX, regionY, splitX - regionX, regionH);
                                            paintRegion(bufferGraphics, splitX, regionY, regionW - splitX + regionX, regionH);
                                        }
                                    } else if (regionY < splitY && regionY + regionH > splitY) {
                                        paintRegion(bufferGraphics, regionX, regionY, regionW, splitY - regionY);
                                        paintRegion(bufferGraphics, regionX, splitY, regionW, regionH - splitY + regionY);
                                    } else {
                                        paintRegion(bufferGraphics, regionX, regionY, regionW, regionH);
                                    }
                                }

                                // A full redraw resets the origin from rowCount, restarts at row 0,
                                // clips to the part of the buffer that rowCount leaves valid, clears
                                // it to white and paints the page.
                                if (started) {
                                    started = false;
                                    if (rowCount > 0) {
                                        scrollX = screen.width - rowCount;
                                    } else {
                                        scrollX = -rowCount;
                                    }
                                    scrollY = 0;
                                    bufferGraphics.setClip(Config.max(0, -rowCount), 0,
                                            Config.min(screen.width, screen.width - rowCount),
                                            screen.height);
                                    Config.drawBar(bufferGraphics, 0, 0, screen.width, screen.height, 0xFFFFFF);
                                    page.paintAt(bufferGraphics, -inputLimit, -bitBuffer);
                                    advanceSlide();
                                }

                                // The buffer is blitted twice, shifted by one buffer size, so the
                                // wrapped halves appear continuous: side by side when scrollX is
                                // set, stacked otherwise.
                                if (scrollX != 0) {
                                    g.drawImage(screen.snapshot(bytesRead, this), depth3 - scrollX, totalLength, 20);
                                    Config.pushClip(g, depth3 + screen.width - scrollX, totalLength, scrollX, getVisibleHeight());
                                    g.drawImage(screen.snapshot(bytesRead, this), depth3 + screen.width - scrollX, totalLength, 20);
                                    Config.popClip(g);
                                } else {
                                    g.drawImage(screen.snapshot(bytesRead, this), depth3, totalLength - scrollY, 20);
                                    Config.pushClip(g, depth3, totalLength + screen.height - scrollY, lineHeight, scrollY);
                                    g.drawImage(screen.snapshot(bytesRead, this), depth3, totalLength + screen.height - scrollY, 20);
                                    Config.popClip(g);
                                }
                            } else {
                                // The direct path drops the horizontal shift and paints the page
                                // at its scroll offset.
                                rowCount = 0;
                                if (hasFlag(1) || hasFlag(4)) {
                                    Config.drawBar(g, g.getClipX(), g.getClipY(),
                                            g.getClipWidth(), g.getClipHeight(), 0xFFFFFF);
                                }
                                if (hasFlag(8)) {
                                    Config.drawOutline(g, depth3, totalLength, lineHeight, pendingCount);
                                }
                                page.paintAt(g, depth3 - inputLimit, totalLength - bitBuffer);
                                advanceSlide();
                            }
                            // The overlay is painted after the content in both paths, so it stays
                            // on top.
                            page.paintOverlay(g, depth3 + rowCount - inputLimit, totalLength - bitBuffer);
                            // the download list (page 17456) draws its rows over the page
                            if (page.listView) {
                                if (progressView == null) {
                                    progressView = new ProgressView(this);
                                }
                                progressView.paint(g);
                            }
                        }

                        // The soft focus is drawn last, and only with flag 1 or flag 4.
                        if (drawSoft && (hasFlag(1) || hasFlag(4))) {
                            Registry.drawFocus(g, 1);
                        }

                        Config.popClip(g);
                    }
                } else {
                    Config.drawBar(g, depth3, totalLength, viewWidth, pendingCount, 0xFFFFFF);
                }
            } catch (Exception ex) {
                Config.drawBar(g, depth3, totalLength, viewWidth, pendingCount, 0xFFFFFF);
            }
        }
    }

    /**
     * Clips to the page area and paints the page at the view origin without the scroll bars.
     */
    public final void paint(Graphics g) {
        Config.pushClip(g, depth3, totalLength, lineHeight, getVisibleHeight());
        page.paintPage(g, depth3, totalLength);
    }

/*
 * Manages one browser view: painting a page from a wrapping off-screen buffer with scrollbars and
 * input-mode indicators, building the address-bar suggestion list, dimming, and sending request
 * cancellations and file uploads as framed packets over the open connection. Outgoing data is
 * framed into rawStream with initBuffer, writeHeader and indexRecords, then taken with takeBytes and
 * written to output, so each packet must be completed before the next one starts. Suggestions land
 * in the shared Config.suggestions vector, and Config.truncated is kept index-aligned with it.
 */

    /**
     * The indicator shows while pendingChar is not -1 or caseShown is set. Mode characters are
     * drawn at the right edge, and the case indicator goes to their left at the x that
     * drawIndicator returns.
     */
    public final void paintInputMode(Graphics graphics) {
        if (pendingChar != -1 || caseShown) {
            int x = viewWidth - 3;
            int y = totalLength + iconOffset + 7;
            if (keyChars != null && keyChars.length > 0 && keyCharIndex != -1) {
                x = drawIndicator(graphics, keyChars, x, y, keyCharIndex);
            }
            if (caseShown) {
                // "Ab" means shift for one letter, "AB" means caps lock, and "ab" means lower
                // case.
                drawIndicator(graphics, shiftOnce ? new char[]{'A', 'b'} : capsLock ? new char[]{'A', 'B'} : new char[]{'a', 'b'}, x, y, -1);
            }
        }
    }

    // Draws the characters in a framed box ending at the given right edge and returns the left edge left free.
    private static int drawIndicator(Graphics graphics, char[] chars, int rightEdge, int bottom, int charCursor) {
        int dotWidth = Config.stringWidth(0, ".");
        int textWidth = Config.charsWidth(0, chars);
        int textX;
        // With a dot width of 3, a text width of 12 and a right edge of 100, textX is 85, the box
        // starts at 82 and is 18 wide, and the return value is 79, which leaves one dot of gap
        // before the next indicator.
        int boxX = (textX = rightEdge - dotWidth - textWidth) - dotWidth;
        int boxWidth = textWidth + (dotWidth << 1);
        int boxHeight = Config.fontHeight(0) + 2;
        // The top is raised so the box ends at the bottom line, but it is never placed above y =
        // 2.
        int textY = Config.max(bottom + 1 - boxHeight, 2);
        Config.drawFrame(graphics, boxX, textY - 1, boxWidth, boxHeight);
        if (charCursor != -1) {
            int cursorWidth = Config.substringWidth(0, chars, charCursor, 1);
            // The character at charCursor is highlighted by filling its cell, offset by the width
            // of the characters before it.
            Config.drawBar(graphics, textX + (charCursor > 0 ? Config.substringWidth(0, chars, 0, charCursor) : 0), textY, cursorWidth, Config.fontHeight(0), 3896790);
        }
        graphics.setColor(Config.colors[42]);
        drawChars(graphics, 0, chars, 0, chars.length, textX, textY);
        return textX - (dotWidth << 1);
    }

    private void paintRegion(Graphics graphics, int x, int y, int width, int height) {
        // Negative x or y is cut off at 0, and the extent shrinks by the same amount.
        if (x < 0) {
            width += x;
            x = 0;
        }
        if (y < 0) {
            height += y;
            y = 0;
        }
        int bufferX = x + this.scrollX;
        int bufferY = y + this.scrollY;
        int originX = this.scrollX;
        int originY = this.scrollY;
        // The screen buffer wraps. For example, with width 240, originX 100 and x 180, bufferX is
        // 280 and wraps to 40. The width is then capped so it stops at column 100, where the
        // unwrapped part begins.
        if (bufferX >= screen.width) {
            bufferX -= screen.width;
            originX -= screen.width;
            width = Config.min(bufferX + width, this.scrollX) - bufferX;
        }
        if (bufferY >= screen.height) {
            bufferY -= screen.height;
            originY -= screen.height;
            height = Config.min(bufferY + height, this.scrollY) - bufferY;
        }
        graphics.setClip(Config.max(bufferX, -rowCount), bufferY, width, height);
        // Nothing is painted when the clip is empty. Otherwise the whole buffer is cleared and the
        // page is painted, shifted by the wrapped origin and the scroll offsets, and the clip
        // limits the drawing to the region.
        if (graphics.getClipWidth() > 0 && graphics.getClipHeight() > 0) {
            Config.drawBar(graphics, 0, 0, screen.width, screen.height, 16777215);
            page.paint(graphics, rowCount + originX - inputLimit, originY - bitBuffer);
            if (closed) {
                Config.fillAlpha(graphics, 0, 0, screen.width, screen.height, 553648128, false);
            }
        }
    }

    public final int getFocusY() {
        // Clamps the y of the page's focused element into the visible height, 0 to height minus 1.
        return Config.clamp(page.getFocusY(), 0, getVisibleHeight() - 1);
    }

    private int horizontalThumbPosition() {
        // Maps the page's x scroll (inputLimit) onto the track left over by the thumb. With width
        // 200, content width 800 and scroll 300, the thumb is 50 wide and sits at 300*150/600 = 75. The inner max
        // avoids dividing by zero when the content is no wider than the view.
        return inputLimit * (lineHeight - horizontalThumbSize()) / Config.max(Config.max(page.getContentWidth(), lineHeight) - lineHeight, 1);
    }

    private int horizontalThumbSize() {
        // The thumb takes the view's share of the content width, and is never less than 5 pixels.
        return Config.max(lineHeight * lineHeight / Config.max(page.getContentWidth(), lineHeight), 5);
    }

    private int thumbPosition(boolean suggestions) {
        if (suggestions) {
            if (firstSuggestion < 0) {
                return labelWidth + 1;
            }
            // The suggestion thumb moves across the list height minus the thumb height, in
            // proportion to firstSuggestion over the number of rows that cannot be shown at once.
            return labelWidth + 1 + (listHeight - thumbSize(true)) * firstSuggestion / (Config.suggestions.size() - scrollDelta);
        }
        return bitBuffer * (getVisibleHeight() - thumbSize(false) - (!hasBorder() ? 1 : 0)) / Config.max(Config.max(page.getContentHeight(), getVisibleHeight()) - getVisibleHeight(), 1);
    }

    private int thumbSize(boolean suggestions) {
        if (suggestions) {
            return Config.max(listHeight * scrollDelta / Config.suggestions.size(), Config.proportionalThumb ? Config.max(listHeight >> 3, 5) : 5);
        }
        // With a visible height of 100, a content height of 400 and a border, the size is
        // 10000/400 = 25. The floor is 5, or an eighth of the height (12 here) when proportional
        // thumbs are on.
        return Config
                .max((getVisibleHeight() * getVisibleHeight() - (!hasBorder() ? 1 : 0)) / Config.max(page.getContentHeight(), getVisibleHeight()),
                Config.proportionalThumb ? Config.max(getVisibleHeight() >> 3, 5) : 5);
    }

    // Adds the entries of the source that match the typed prefix to the suggestion list, kept sorted by host.
    private void addMatches(String prefix, Vector source) {
        for (int index = 0; index < source.size(); index++) {
            Object data = null;
            String entry;
            // Typed URLs are plain strings; the other sources hold entries whose element 0 is the
            // URL and element 2 is the data kept with the suggestion.
            if (source == Config.typedUrls) {
                entry = (String) source.elementAt(index);
            } else {
                entry = (String) Config.rowAt(source, index)[0];
                data = Config.rowAt(source, index)[2];
            }
            int schemeEnd = entry.indexOf("://");
            int wwwIndex = entry.indexOf("www.");
            int skip = 0;
            if (Config.startsWith(entry, "http://", 0) && !Config.startsWith(prefix, "http://", 0)) {
                skip = 7;
            }
            matched: {
                if (((Config.startsWith(entry, prefix, skip) ? 0
                        : wwwIndex == 0 && Config.startsWith(entry, prefix, skip + 4) ? 4
                        : schemeEnd != -1 && Config.startsWith(entry, prefix, schemeEnd + 3) ? schemeEnd + 3
                        : schemeEnd != -1 && wwwIndex == schemeEnd + 3 && Config.startsWith(entry, prefix, wwwIndex + 4)
                        ? wwwIndex + 7 : -1) != -1 || prefix.length() == 0) && !entry.equals("www.")) {
                    int start = 0;
                    int end = 0;
                    int slash;
                    // An entry whose first character is a digit and that contains a slash is shown
                    // from just after that first slash.
                    if ((slash = entry.indexOf(47)) != -1 && Character.isDigit(entry.charAt(0))) {
                        start = slash + 1;
                    }
                    if (Config.startsWith(entry, "http://", start)) {
                        start += 7;
                    }
                    if (entry.charAt(entry.length() - 1) == '/') {
                        int scheme;
                        int hostStart = (scheme = entry.indexOf("://")) != -1 ? scheme + 3 : start;
                        if (entry.indexOf(47, hostStart) == entry.length() - 1) {
                            end++;
                        }
                    }
                    String url = entry.substring(start, entry.length() - end);
                    int schemeIndex = url.indexOf("://");
                    String host;
                    if (schemeIndex == -1) {
                        host = url;
                    } else {
                        host = url.substring(schemeIndex + 3);
                    }
                    // Insertion keeps the list sorted by host. An identical URL already present
                    // ends processing of this entry, so there are no duplicates.
                    for (int i = 0; i < Config.suggestions.size(); i++) {
                        String other;
                        int otherScheme;
                        String otherHost = (otherScheme = (other = (String) Config.suggestions.elementAt(i)).indexOf("://")) != -1
                                ? other.substring(otherScheme + 3) : other;
                        int order = url.compareTo(other);
                        int hostOrder = host.compareTo(otherHost);
                        if (order == 0) {
                            break matched;
                        }
                        // The new URL goes before an entry whose host sorts later. With an equal
                        // host, it goes first when it has no scheme, or when it sorts lower and
                        // the other entry has a scheme.
                        if (hostOrder < 0 || hostOrder == 0 && (order < 0 && otherScheme != -1 || schemeIndex == -1)) {
                            Config.suggestions.insertElementAt(url, i);
                            chunks.insertElementAt(data, i);
                            break matched;
                        }
                    }
                    Config.suggestions.addElement(url);
                    chunks.addElement(data);
                }
            }
            // The list is capped at 50 after each source entry by dropping the last element from
            // both vectors, so they stay index-aligned.
            if (Config.suggestions.size() > 50) {
                Config.suggestions.removeElementAt(Config.suggestions.size() - 1);
                chunks.removeElementAt(chunks.size() - 1);
            }
        }
    }

    public final void clearDim() {
        if (closed) {
            // started makes the next paint redraw the undimmed page in full.
            started = true;
            closed = false;
        }
    }

    public final void applyDim() {
        // The dim is painted straight into the screen image with the configured alpha in the top
        // byte, and only once: it is skipped while closed is set or when this view has no layer on
        // the screen.
        if (screen != null && screen.snapshot(bytesRead, this) != null && !closed) {
            Config.fillAlpha(screen.image.getGraphics(), 0, 0, screen.width, screen.height, Config.dimAlpha << 24 | Config.dimColor, false);
            closed = true;
        }
    }

    public final synchronized void cancelRequest(int id, int reason) {
        Record request;
        if ((request = findTask(id)) != null && !request.done) {
            // Reason 7 also removes the request from the table; for other reasons it stays but is
            // marked closed, so a second cancel does nothing.
            if (reason == 7) {
                removeRequest(id);
            }
            request.aborted = true;
            request.done = true;
            try {
                // Over an HTTP connection only the flags change; other connections get an
                // immediate cancel packet. If sending fails, the connection is dropped.
                if (!(connection instanceof HttpConnection)) {
                    // A request built but not yet sent by its thread goes out first, so the
                    // cancel packet does not replace it.
                    if (rawStream != null) {
                        flushOutput();
                    }
                    initBuffer(8);
                    writeHeader(reason, id, 0);
                    indexRecords(0);
                    flushOutput();
                }
                return;
            } catch (Exception e) {
                disconnect(false);
                return;
            }
        }
    }

    // Sends the queued files in chunks of at most 4096 bytes until done or cancelled.
    private void sendUploads() {
        Object source = null;
        InputStream stream = null;
        if (uploads == null) {
            return;
        }
        // The thread priority is lowered for the transfer and restored in finally, whatever the
        // outcome.
        int priority = Thread.currentThread().getPriority();
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        try {
            setUploadProgress(0L);
            byte[] packet;
            // Any packet still buffered is written first so the upload's framing starts on an
            // empty buffer.
            Config.addTraffic((packet = rawStream.takeBytes()).length);
            output.write(packet);
            initBuffer(13);
            // The header's length of 5 covers the single byte and the int written next; the int is
            // the total size minus those 5 bytes.
            writeHeader(8, labelWidth, 5);
            Record request = findTask(labelWidth);
            ((DataOutputStream) (source = new DataOutputStream(rawStream))).write(73);
            ((DataOutputStream) source).writeInt((int) getUploadSize() - 5);
            indexRecords(0);
            source = null;
            stream = null;
            Enumeration fields = uploads.keys();
            // Each pass writes the previous packet, then frames a header carrying the field name,
            // file name and declared size. The checks on request.aborted let a cancelRequest
            // from another thread stop the transfer between files and between chunks.
            while (!request.aborted && fields.hasMoreElements()) {
                byte[] pending;
                Config.addTraffic((pending = rawStream.takeBytes()).length);
                output.write(pending);
                String field = (String) fields.nextElement();
                Object[] file = (Object[]) uploads.get(field);
                int length = Config.utfLength(field) + Config.utfLength((String) file[0]) + 8;
                System.out.println((String) file[0]);
                String fileName = (String) file[0];
                // When the flag is set, names ending in ".jar1" or ".jad1" lose their last
                // character, and the precomputed UTF length shrinks by that one byte.
                if (Browser.flags[0] && (fileName.toLowerCase().endsWith(".jar1") || fileName.toLowerCase().endsWith(".jad1"))) {
                    length--;
                    fileName = fileName.substring(0, fileName.length() - 1);
                }
                initBuffer(length + 8);
                writeHeader(8, labelWidth, length);
                DataOutputStream header;
                (header = new DataOutputStream(rawStream)).writeUTF(field);
                header.writeUTF(fileName);
                int size = (Integer) file[1];
                header.writeInt(size);
                indexRecords(0);
                // file[2] is either a path opened through FileUtil or the file's bytes held in
                // memory.
                if (file[2] instanceof String) {
                    stream = ((InputConnection) (source = FileUtil.open((String) file[2]))).openInputStream();
                } else {
                    stream = new ByteArrayInputStream((byte[]) file[2]);
                }
                byte[] chunk = new byte[4096];
                int sent = 0;
                int read;
                // Each pass first writes the packet framed on the previous pass, then frames the
                // chunk just read, so sending runs one packet behind reading. Progress and the
                // canvas are updated per chunk, and the timeout timer is reset after each write.
                while (!request.aborted && (read = stream.read(chunk)) >= 0 && sent < size) {
                    sent += read;
                    setUploadProgress(getUploadProgress() + read);
                    byte[] data;
                    Config.addTraffic((data = rawStream.takeBytes()).length);
                    Browser.canvas.invalidate(false);
                    Browser.canvas.refresh();
                    output.write(data);
                    // Non-HTTP streams are flushed per chunk; HTTP output is flushed only when
                    // flushAlways is set.
                    if (!(connection instanceof HttpConnection) || Config.flushAlways) {
                        output.flush();
                    }
                    resetTimer(Config.timeout);
                    initBuffer(read + 8);
                    writeHeader(8, labelWidth, read);
                    new DataOutputStream(rawStream).write(chunk, 0, read);
                    indexRecords(0);
                }
                Config.close(stream);
                Config.close(source);
            }
        } catch (Exception e) {
            return;
        } finally {
            Config.close(stream);
            Config.close(source);
            Thread.currentThread().setPriority(priority);
            // Clearing uploads and setting progress to -1 ends the upload state on both success
            // and failure.
            uploads = null;
            setUploadProgress(-1L);
            Browser.canvas.invalidate(false);
            Browser.canvas.refresh();
        }
    }

    private void refreshDim() {
        // Reapplies the dim with the current color and alpha by clearing the flag first, because
        // applyDim does nothing while closed is set.
        if (closed) {
            closed = false;
            applyDim();
        }
    }

    public final void updateSuggestions(boolean resetSelection) {
        // Both vectors are rebuilt from scratch on every call and stay index-aligned with each
        // other.
        Config.suggestions = new Vector<>();
        chunks = new Vector<>();
        String text = new String(input);
        if (!editing && input.length() > 0) {
            // Text containing a space is never matched against URLs; it only gets the search
            // entry.
            if (text.indexOf(32) < 0) {
                addMatches(text, Config.typedUrls);
                addMatches(text, Config.bookmarks.nodes);
                addMatches(text, Config.history);
                addMatches(text, Config.speedDial);
                if (input.length() == 1 && input.charAt(0) == 'w') {
                    Config.suggestions.insertElementAt(Config.prefixWww ? "www." : "", 0);
                    chunks.insertElementAt(null, 0);
                }
                int dot = text.indexOf(46);
                int www = text.indexOf("www.");
                // A trailing dot offers the configured comma-separated domain endings.
                if (Config.domainSuffixes.length() > 0 && input.charAt(input.length() - 1) == '.'
                        && (dot != input.length() - 1 || dot < 3 || www == -1 || www == dot - 4)
                        && text.indexOf(47, dot) == -1 && text.indexOf(32) == -1) {
                    int comma;
                    for (int from = 0; (comma = Config.domainSuffixes.indexOf(44, from)) != -1; from = comma + 1) {
                        Config.suggestions.insertElementAt(Config.appendSuffix(text, Config.domainSuffixes.substring(from, comma)), 0);
                        chunks.insertElementAt(null, 0);
                    }
                }
            }
            // The search entry always comes last, carrying the first search engine's data, or null
            // if there is none.
            Config.suggestions.addElement(Config.text(158, input.toString()));
            Object[] engine = Config.rowAt(Config.searchEngines, 0);
            chunks.addElement(engine != null ? engine[2] : null);
        }
        if (!Config.suggestions.isEmpty()) {
            if (resetSelection) {
                // A reset highlights the first suggestion only when there are more than two or the
                // text holds a space; otherwise nothing is highlighted.
                if (Config.suggestions.size() > 2 || text.indexOf(32) >= 0) {
                    suggestionIndex = 0;
                } else {
                    suggestionIndex = -1;
                }
                firstSuggestion = 0;
            }
        } else {
            suggestionIndex = -1;
            firstSuggestion = 0;
        }
        (Config.truncated = new Vector<>()).setSize(Config.suggestions.size());
    }

    // Pads the key to a 64-byte block with zeros and hashes it into the 32-byte digest.
    private void hashKey(byte[] key, int length) {
        // Bytes from length to 63 are zeroed before the key is copied in, and at most 64 key bytes
        // are used; block must hold at least 64 bytes and digest at least 32.
        for (int i = length; i < 64; i++) {
            block[i] = 0;
        }
        System.arraycopy(key, 0, block, 0, Config.min(64, length));
        child.feed(block, 0, 64);
        child.emit(window, 0, 32);
    }
/*
 * Builds framed request packets for one multiplexed connection and splits the replies read from it
 * back out to per-request Record slots. buildRequest works out the exact packet size first, then
 * writes an optional session preamble, an optional sync block and a field block that carries only
 * the fields that changed since the last request. Every record gets an 8-byte header whose first
 * four bytes are reserved here and filled later by indexRecords. receiveLoop reads one record at a
 * time, checks its four leading bytes and acts on its type; data records go to whichever Record a
 * reader has given a target buffer. Static arrays hold the last-sent field values across requests,
 * and the accessors at the end redirect reads and writes to an owner or registry view rather than
 * to this instance.
 */

    /**
     * Returns the Record that receives this request's reply. fields and values are indexed 0 to 60
     * and updated in place; the method starts a thread on this view after building rawStream.
     */
    private synchronized Record buildRequest(final Object[] fields, final int[] values) {
        try {
            // A packet built for an earlier request and not yet sent by its thread goes out first;
            // building over it would lose it and put both ends' keystream and sequence out of step.
            for (int i = 0; this.rawStream != null && i < 600; i++) {
                this.wait(50);
            }
            Registry.pendingRequest = null;
            // Keeps the method as passed in, so the logout, login and signup tests further down
            // see the original value even after the async case rewrites fields[53].
            final String method = (String) fields[53];
            // An async request resends the previous request: every field and value is restored
            // from the cache, the method becomes the test or sync string depending on GatewayMode,
            // and field 38 is dropped.
            if ("myopera:async".equals(method)) {
                BrowserView.syncSent = false;
                for (int i = 0; i < fields.length; i++) {
                    fields[i] = BrowserView.lastFields[i];
                    values[i] = BrowserView.lastValues[i];
                }
                if (Config.gatewayMode == 1) {
                    fields[53] = "server:test";
                } else {
                    fields[53] = "myopera:sync";
                }
                fields[38] = null;
            }
            this.baseUrl = (String) fields[53];
            this.host = (String) fields[42];
            // Screens at least 160 pixels high send getLabel(1) in the preamble and accept type
            // 15 replies.
            this.closed = Config.screenHeight >= 160;
            this.initKeys();
            this.resetTimer(Config.timeout);
            int requestSize = 0;
            short sessionNumber = 0;
            int requestId;
            // Picks the lowest id from 1 upward that no open Record uses; with ids 1, 2 and 4
            // open, the new request gets 3.
            for (requestId = 1; this.findTask(requestId) != null; requestId++) {
            }
            final Record task = new Record();
            this.chunks.addElement(task);
            task.owner = this;
            task.id = requestId;
            this.labelWidth = requestId;
            if (!this.measured) {
                if (BrowserView.encryptedSecret == null) {
                    sessionNumber = -1;
                } else {
                    // Each of the four session objects is built from the block after another
                    // nextRandom step, so each starts from different block contents.
                    byte[] block;
                    (block = this.block)[0] = (byte) (BrowserView.sessionCounter >> 16);
                    block[1] = (byte) BrowserView.sessionCounter;
                    BrowserView.keyGenerator.hashKey(block, 2);
                    BrowserView.keyGenerator.nextRandom(block, 0);
                    this.parent = new BrowserView(block, 0);
                    this.parent.feed(BrowserView.nonce, 0, 8);
                    BrowserView.keyGenerator.nextRandom(block, 0);
                    this.receiveMac = new BrowserView(block, 0);
                    this.receiveMac.feed(BrowserView.nonce, 0, 8);
                    BrowserView.keyGenerator.nextRandom(block, 0);
                    this.indexChannel = new BrowserView(block);
                    this.indexChannel.xorKeystream(block, 0, 1024);
                    BrowserView.keyGenerator.nextRandom(block, 0);
                    this.ackChannel = new BrowserView(block);
                    this.ackChannel.xorKeystream(block, 0, 1024);
                    sessionNumber = (short) BrowserView.sessionCounter++;
                }
                // Without an encryptedSecret, only an 11-byte packet is sent: 1, 1, 0 and eight bytes of
                // nonce after seedRandom(seed). measured stays false, so the next call starts over.
                if (sessionNumber < 0) {
                    this.initBuffer(11);
                    this.rawStream.write(1);
                    this.rawStream.write(1);
                    this.rawStream.write(0);
                    seedRandom(BrowserView.seed);
                    System.arraycopy(BrowserView.seed, 0, BrowserView.nonce, 0, 8);
                    this.rawStream.write(BrowserView.nonce);
                    Config.startThread(this);
                    return task;
                }
                // 39 covers 3 marker bytes, 8 seed bytes, the 2-byte session number, the 2-byte
                // UTF length, 16 check bytes and the 8-byte header of the type 128 record. The
                // other terms are the variable-length parts.
                requestSize = 39 + Config.concat(this.getLabel(0, this), "\0", Config.platformInfo, "\0").getBytes().length
                        + Config.deviceId.length + (this.closed ? this.getLabel(1, this).length() : 0)
                        + BrowserView.encryptedSecret.length;
                BrowserView browserView;
                // Reuses the prevEntry of the registry view for this index as the inflate
                // source, if one exists.
                this.child = (browserView = Registry.findById(Registry.idOf(this.tabKey))) != null ? browserView.prevEntry : null;
                this.setPrevEntry(null);
                if (BrowserView.unackedRequests > 0) {
                    BrowserView.sessionToken = null;
                    this.child = null;
                    BrowserView.unackedRequests = 0;
                }
                // With no sessionToken the peer is treated as holding no field state, so the cache is
                // wiped and every field goes out in full.
                if (BrowserView.sessionToken != null) {
                    requestSize += 8 + BrowserView.sessionToken.length;
                } else {
                    for (int j = 0; j < 61; j++) {
                        BrowserView.lastFields[j] = null;
                        BrowserView.lastValues[j] = 0;
                    }
                    this.child = null;
                    BrowserView.syncSent = false;
                }
                // A zero-length type 16 record, sent whenever there is no inflate source, costs
                // just its 8-byte header.
                if (this.child == null) {
                    requestSize += 8;
                }
            }
            values[0] = 6;
            fields[40] = this.getLabel(0, this);
            fields[33] = this.getLabel(2, this);
            if (BrowserView.fontDigest == null) {
                this.digestFonts(false);
            }
            fields[6] = BrowserView.fontDigest;
            values[32] = !Config.compactMode ? 7 : 0;
            // Starts at 4 for the int that opens the field block.
            int fieldBytes = 4;
            this.setUploadSize(0L);
            // Must match the write loop below byte for byte, because the final
            // setSize(requestSize) trusts this total.
            for (int k = 0; k < 61; k++) {
                if (fields[k] != null) {
                    if (fields[k] instanceof byte[]
                            && (!(BrowserView.lastFields[k] instanceof byte[]) || !Config.bytesEqual((byte[]) fields[k], (byte[]) BrowserView.lastFields[k]))) {
                        // Tag byte plus 4-byte length plus the bytes, sent only when the cached
                        // value is not an equal byte array.
                        fieldBytes += 5 + ((byte[]) fields[k]).length;
                    } else if (fields[k] instanceof Hashtable && !((Hashtable) fields[k]).isEmpty()) {
                        // The table's bytes are counted but never written by this method. Per
                        // entry they take 2 plus the key's UTF length, 2 plus the string's, and 4
                        // plus the Integer; the table itself adds 5.
                        this.uploads = (Hashtable) fields[k];
                        this.setUploadSize(5L);
                        final Enumeration enumeration = this.uploads.keys();
                        while (enumeration.hasMoreElements()) {
                            final String key = (String) enumeration.nextElement();
                            final Object[] entry = (Object[]) this.uploads.get(key);
                            this.setUploadSize(this.getUploadSize() + 2L + Config.utfLength(key));
                            this.setUploadSize(this.getUploadSize() + 2L + Config.utfLength((String) entry[0]));
                            this.setUploadSize(this.getUploadSize() + 4L + ((Integer) entry[1]).intValue());
                        }
                    } else if ((BrowserView.lastFields[k] == null || !fields[k].equals(BrowserView.lastFields[k])) && fields[k] instanceof String) {
                        final int length = Config.utfLength((String) fields[k]);
                        fieldBytes += length + (length > 254 ? 5 : 2);
                    }
                } else if (BrowserView.lastValues[k] != values[k] || BrowserView.lastFields[k] != null) {
                    if (values[k] > 254) {
                        fieldBytes += 5;
                    } else {
                        fieldBytes += 2;
                    }
                }
            }
            // 16 pays for the type 5 and type 8 headers, plus 8 for every further chunk header;
            // 70000 bytes gives 70000 / 65529 = 1 extra header.
            requestSize += fieldBytes + 16 + 8 * (fieldBytes / 65529);
            ByteArrayBuffer byteArrayBuffer = null;
            // Parsed as logout, or login/signup with no sync pending or an unsent revision, or
            // sync enabled with no sync pending, unsaved changes or an unconfirmed revision.
            if (method.equals("myopera:logout") || (method.startsWith("myopera:login") || method.startsWith("myopera:signup"))
                    && (!BrowserView.syncSent || Registry.syncRevision != Registry.sentRevision)
                    || Registry.syncEnabled && (!BrowserView.syncSent || Registry.dirty || Registry.syncRevision != Registry.confirmedRevision)) {
                Config.prepareItems(Config.bookmarks.nodes);
                // Login always sends both lists; otherwise syncFlags bit 0 selects queued items
                // and bit 1 selects stored items.
                final boolean includeQueued = method.startsWith("myopera:login") || (Registry.syncFlags & 0x1) != 0x0;
                final boolean includeStored = method.startsWith("myopera:login") || (Registry.syncFlags & 0x2) != 0x0;
                byteArrayBuffer = new ByteArrayBuffer();
                final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayBuffer);
                dataOutputStream.write(6);
                dataOutputStream.writeUTF(Registry.userName);
                dataOutputStream.writeInt(Registry.syncRevision);
                // Bit 3 marks logout; syncFlags 2 on logout goes out as 10.
                dataOutputStream.write(Registry.syncFlags | (method.equals("myopera:logout") ? 1 : 0) << 3);
                dataOutputStream.writeUTF(Registry.password);
                dataOutputStream.writeUTF(Registry.deviceName);
                // The item count is unknown until the loop ends, so a zero short is written here
                // and patched afterwards.
                final int countOffset = byteArrayBuffer.size();
                dataOutputStream.writeShort(0);
                int itemCount = 0;
                final int storedCount = includeStored ? Config.bookmarks.nodes.size() : 0;
                boolean queued = false;
                final int total = storedCount + (includeQueued ? Config.syncQueue.size() : 0);
                boolean statusChanged = false;
                for (int l = 0; l < total; l++) {
                    Object[] item;
                    if (l < storedCount) {
                        item = (Object[]) Config.bookmarks.getNode(l);
                    } else {
                        item = (Object[]) Config.syncQueue.elementAt(l - storedCount);
                        queued = true;
                    }
                    int status;
                    // Items with status 83 or 84 are skipped and not counted.
                    if ((status = Config.rowInt(item, 5)) != 83 && status != 84) {
                        itemCount++;
                        // Status 97 or 0 is rewritten to 65 in the item itself, and both lists are
                        // saved afterwards.
                        if (status == 97 || status == 0) {
                            item[5] = new Integer(65);
                            status = 65;
                            statusChanged = true;
                        }
                        // Stored items send 0; a queued item sends its queue position plus one.
                        dataOutputStream.write(queued ? l - storedCount + 1 : 0);
                        dataOutputStream.write(status);
                        // Stored items get flags 31 and carry both 16-byte fields; queued items
                        // get 28, bit 1 is clear, and they carry neither.
                        final int itemFlags = 31 - (queued ? 3 : 0);
                        dataOutputStream.write(itemFlags);
                        if (!queued) {
                            dataOutputStream.write((byte[]) item[7], 0, 16);
                        }
                        if ((itemFlags & 0x2) != 0x0) {
                            dataOutputStream.write((byte[]) item[8], 0, 16);
                        }
                        dataOutputStream.writeUTF((String) item[0]);
                        dataOutputStream.writeUTF((String) item[1]);
                        final byte[] extra;
                        if ((extra = (byte[]) item[2]) != null && extra.length != 0) {
                            dataOutputStream.writeShort(extra.length);
                            dataOutputStream.write(extra, 0, extra.length);
                        } else {
                            dataOutputStream.writeShort(0);
                        }
                    }
                }
                // Fills the placeholder left at countOffset with the real item count.
                Config.putShort(itemCount, byteArrayBuffer.array(), countOffset);
                if (statusChanged) {
                    Config.saveList(Config.bookmarks.nodes, false);
                    Config.saveList(Config.syncQueue, false);
                }
                // 25 is the type 5 header plus its one byte (9), the type 6 header (8) and the
                // first type 10 header (8); each extra chunk adds 8 more.
                requestSize += 25 + byteArrayBuffer.size() + 8 * (byteArrayBuffer.size() / 65529);
            }
            this.initBuffer(requestSize);
            final DataOutputStream out = new DataOutputStream(this.rawStream);
            int recordsStart = 0;
            if (!this.measured) {
                // Preamble markers 1, 1, 1, unlike the 1, 1, 0 of the short packet without an
                // encryptedSecret.
                out.write(1);
                out.write(1);
                out.write(1);
                out.write(BrowserView.seed, 0, 8);
                out.write(Config.deviceId);
                out.writeShort(sessionNumber);
                out.write(BrowserView.encryptedSecret);
                // Everything from here on, including the 16 check bytes, is passed through
                // indexChannel.xorKeystream.
                final int keyedStart = this.rawStream.size();
                out.writeUTF(this.closed ? this.getLabel(1, this) : "");
                // Both check objects take in the preamble from byte 2 on, so the first two marker
                // bytes are not covered.
                this.parent.feed(this.rawStream.array(), 2, this.rawStream.size() - 2);
                this.receiveMac.feed(this.rawStream.array(), 2, this.rawStream.size() - 2);
                // emit writes 16 bytes past the current size; setSize then takes them into the
                // packet.
                this.parent.emit(this.rawStream.array(), this.rawStream.size(), 16);
                this.rawStream.setSize(this.rawStream.size() + 16);
                this.indexChannel.xorKeystream(this.rawStream.array(), keyedStart, this.rawStream.size() - keyedStart);
                // Records start here and are given check bytes by indexRecords; on later requests
                // this stays 0 and every record is covered.
                recordsStart = this.rawStream.size();
                final byte[] bytes = Config.concat(this.getLabel(0, this), "\0", Config.platformInfo, "\0").getBytes();
                this.writeHeader(128, 2, bytes.length);
                out.write(bytes);
                // sessionToken is always 8 bytes long, so the header length of 8 matches its contents.
                if (BrowserView.sessionToken != null) {
                    this.writeHeader(15, 0, 8);
                    out.write(BrowserView.sessionToken);
                }
                if (this.child == null) {
                    this.writeHeader(16, 0, 0);
                }
            }
            if (byteArrayBuffer != null) {
                this.writeHeader(5, 0, 1);
                out.write(1);
                final int size = byteArrayBuffer.size();
                // Splits the sync payload into type 10 records of at most 65529 bytes, copied
                // directly into the buffer after each header.
                for (int offset = 0; offset < size; offset += 65529) {
                    final int chunk = Config.min(size - offset, 65529);
                    this.writeHeader(10, 0, chunk);
                    System.arraycopy(byteArrayBuffer.array(), offset, this.rawStream.array(), this.rawStream.size(), chunk);
                    this.rawStream.setSize(this.rawStream.size() + chunk);
                }
                this.writeHeader(6, 0, 0);
                BrowserView.syncSent = true;
                Registry.sentRevision = Registry.syncRevision;
            }
            if ("myopera:logout".equals(method)) {
                BrowserView.syncSent = false;
            }
            // Counts this request as outstanding until a type 9 reply lowers the count.
            ++BrowserView.unackedRequests;
            this.writeHeader(5, requestId, 0);
            // The first field chunk is at most 65529 bytes; longer blocks are split after the
            // loop.
            this.writeHeader(8, requestId, Config.min(fieldBytes, 65529));
            // Total field block size after this int, including the attribute bytes counted in
            // uploadSize.
            out.writeInt(fieldBytes - 4 + (int) this.getUploadSize());
            // Tag top bits: 00 short string, 01 tag plus 4-byte length and bytes, 10 tag plus one
            // value byte, 11 tag plus 4-byte value. The index fills the low 6 bits.
            for (int field = 0; field < 61; field++) {
                if (fields[field] != null) {
                    if (fields[field] instanceof byte[]
                            && (!(BrowserView.lastFields[field] instanceof byte[]) || !Config.bytesEqual((byte[]) fields[field], (byte[]) BrowserView.lastFields[field]))) {
                        out.write(0x40 | field);
                        out.writeInt(((byte[]) fields[field]).length);
                        out.write((byte[]) fields[field]);
                    } else if ((!(fields[field] instanceof Hashtable) || ((Hashtable) fields[field]).size() <= 0)
                            && (BrowserView.lastFields[field] == null || !fields[field].equals(BrowserView.lastFields[field])) && fields[field] instanceof String) {
                        if (Config.utfLength((String) fields[field]) <= 254) {
                            // Short strings reuse the UTF length's high byte as the field tag
                            final int tagPos = this.rawStream.size();
                            out.writeUTF((String) fields[field]);
                            this.rawStream.array()[tagPos] = (byte) field;
                        } else {
                            // A zero short followed by the UTF length makes a 4-byte length, so
                            // long strings are framed exactly like byte arrays.
                            out.write(0x40 | field);
                            out.writeShort(0);
                            out.writeUTF((String) fields[field]);
                        }
                    }
                } else if (BrowserView.lastValues[field] != values[field] || BrowserView.lastFields[field] != null) {
                    final int value;
                    if ((value = values[field]) <= 254) {
                        out.write(0x80 | field);
                        out.write(value);
                    } else {
                        out.write(0xC0 | field);
                        out.writeInt(value);
                    }
                }
                // Every index is cached after it is written, so the next request is encoded as a
                // difference from this one.
                BrowserView.lastFields[field] = fields[field];
                BrowserView.lastValues[field] = values[field];
            }
            // Split the field block into chunks, making room for an 8-byte header before each
            int chunkStart = this.rawStream.size() - fieldBytes;
            // For fieldBytes 70000, the 4471 bytes past the first 65529 move up 8, a header for
            // 4471 bytes fills the gap, and the loop ends.
            while (fieldBytes > 65529) {
                System.arraycopy(this.rawStream.array(), chunkStart + 65529, this.rawStream.array(), chunkStart + 65529 + 8, fieldBytes - 65529);
                chunkStart += 65537;
                fieldBytes -= 65529;
                // Moves the write position back into the 8-byte gap so that writeHeader fills it,
                // not the end of the buffer.
                this.rawStream.setSize(chunkStart - 8);
                this.writeHeader(8, requestId, Config.min(fieldBytes, 65529));
            }
            // Restores the full size computed in advance, which also drops the write position the
            // split loop left behind.
            this.rawStream.setSize(requestSize);
            this.indexRecords(recordsStart);
            // Later requests on this connection skip the preamble and reuse the session objects
            // and sequence counters.
            this.measured = true;
            Config.startThread(this);
            return task;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Writes the whole prepared packet and counts its bytes as sent.
     */
    private void flushOutput() throws IOException {
        final byte[] bytes = this.rawStream.array();
        // rawStream is released before the write, so a failed write leaves no half-sent buffer
        // behind.
        this.rawStream = null;
        this.ioState = 1;
        this.output.write(bytes);
        this.ioState = 2;
        Config.addTraffic(bytes.length);
        // Only socket connections are flushed here.
        if (this.connection instanceof SocketConnection) {
            this.output.flush();
        }
        this.ioState = 3;
    }

    /**
     * Writes an 8-byte header: 4 bytes skipped for the check bytes added later, a 2-byte length,
     * then the type and channel. The stored length is payload plus 2, so it counts the type and
     * channel bytes.
     */
    private void writeHeader(final int type, final int channel, final int length) {
        this.rawStream.setSize(this.rawStream.size() + 4);
        this.rawStream.write(length + 2 >> 8);
        this.rawStream.write(length + 2);
        this.rawStream.write(type);
        this.rawStream.write(channel);
    }

    /**
     * Fills block at offset with exactly length bytes, or throws if a finished reader aborted or
     * the stream ends early.
     */
    private void readInto(final int offset, final int length) throws IOException {
        if (this.suspended) {
            throw new IOException();
        }
        this.inputStream.readFully(this.block, offset, length);
        Config.addReceived(length);
    }

    /**
     * Walks the records from start: feeds parent the length, type, channel and payload of each,
     * then writes 4 check bytes into the slot writeHeader reserved.
     */
    private void indexRecords(final int start) {
        int offset = start;
        while (offset < this.rawStream.size()) {
            final int length = Config.getShort(this.rawStream.array(), offset + 4);
            this.parent.feedInt(this.maxScroll++);
            this.parent.feed(this.rawStream.array(), offset + 4, length + 2);
            this.parent.emit(this.rawStream.array(), offset, 4);
            // A 10-byte payload is stored as 12, so the next record starts 18 bytes later: 4 check
            // bytes, 2 length bytes and 12.
            offset += length + 6;
        }
        // Masking comes after the check bytes, so the check covers the unmasked contents.
        this.indexChannel.xorKeystream(this.rawStream.array(), start, this.rawStream.size() - start);
    }

    /**
     * Reads records until an exception. With returnAfter set, it returns right after a type 11
     * payload has been handed to child.
     */
    private void receiveLoop(final boolean returnAfter) throws IOException {
        readLoop:
        while (true) {
            this.heightCache = 1;
            this.readInto(0, 6);
            this.heightCache = 2;
            this.resetTimer(Config.timeout);
            this.ackChannel.xorKeystream(this.block, 0, 6);
            int length;
            // 6 header bytes plus at most 1014 keep the record clear of the check bytes at 1020 to
            // 1023.
            if ((length = Config.getShort(this.block, 4)) > 1014) {
                throw new IOException();
            }
            this.heightCache = 3;
            this.readInto(6, length);
            this.heightCache = 4;
            this.ackChannel.xorKeystream(this.block, 6, length);
            // Builds check bytes for this record the same way indexRecords does for outgoing ones;
            // a mismatch on any of the four bytes ends the loop.
            this.receiveMac.feedInt(this.iconWidth++);
            this.receiveMac.feed(this.block, 4, length + 2);
            this.receiveMac.emit(this.block, 1020, 4);
            if (this.block[1020] != this.block[0] || this.block[1021] != this.block[1] || this.block[1022] != this.block[2] || this.block[1023] != this.block[3]) {
                throw new IOException();
            }
            final byte type = this.block[6];
            final byte channel = this.block[7];
            // From here length counts only the payload, which starts at offset 8.
            length -= 2;
            this.setLastUsed(System.currentTimeMillis());
            switch (type) {
                // Type 4 fails every open Record with status bit 1 and closes the connection.
                case 4: {
                    this.failPending(1);
                    this.disconnect(false);
                    continue;
                }
                // Opens a Record under the channel id; mode 1 hands it to a CommandTask on its own
                // thread, and any other mode closes it at once.
                case 5: {
                    final byte mode = this.block[8];
                    final Record record = new Record();
                    this.chunks.addElement(record);
                    record.owner = this;
                    record.id = channel;
                    if (mode == 1) {
                        final CommandTask commandTask = new CommandTask(30);
                        commandTask.record = record;
                        Config.startThread(commandTask);
                        continue;
                    }
                    record.close();
                    continue;
                }
                case 6: {
                    this.cancelRequest(channel, 7);
                    continue;
                }
                case 7: {
                    this.removeRequest(channel);
                    continue;
                }
                case 9: {
                    BrowserView.unackedRequests = Config.max(BrowserView.unackedRequests - 1, 0);
                    this.digestFonts(false);
                    continue;
                }
                // Types 10 and 11 carry request data and leave the switch for the delivery code
                // below; every other type returns to reading.
                case 10:
                    break;
                case 11: {
                    this.child.inputSource = this;
                    this.child.setInputBuffer(this.block, 8, length);
                    if (returnAfter) {
                        return;
                    }
                    break;
                }
                case 12: {
                    Registry.showMessage("Server says", Config.readUtf(this.block, 8));
                    continue;
                }
                // When no sessionToken exists it is created; otherwise it is overwritten and every
                // open Record fails with status bit 4.
                case 15: {
                    if (this.closed) {
                        if (BrowserView.sessionToken != null) {
                            System.arraycopy(this.block, 8, BrowserView.sessionToken, 0, 8);
                            this.failPending(4);
                            continue;
                        }
                        BrowserView.sessionToken = new byte[8];
                        System.arraycopy(this.block, 8, BrowserView.sessionToken, 0, 8);
                    }
                    continue;
                }
                // A fresh inflate source with a 32768-byte buffer replaces child for later type 11
                // data.
                case 17: {
                    this.child = new BrowserView(new byte[32768], (byte) 0);
                    continue;
                }
                default:
                    continue;
            }
            // Delivers the payload to the Record with the channel's id. With no such Record the
            // payload is dropped, after draining child for type 11.
            Record record = this.findTask(channel);
            int offset = 8;
            int drained = 0;
            while (true) {
                if (record == null) {
                    if (type == 11) {
                        while (this.child.inflate(null, 0, 1024) > 0) {
                        }
                    }
                    break;
                }
                while (true) {
                    // A reader asks for data by setting target, offset and length. Until it does,
                    // or until it marks itself done, this waits in 1000 ms steps.
                    if (record.target == null) {
                        if (!record.done) {
                            // Wait until the reader supplies a target buffer
                            this.suspended = false;
                            Config.waitOn(record, 1000);
                            continue;
                        }
                        // Takes over the reader's abort so that the next readInto fails.
                        this.suspended = record.aborted;
                        record = null;
                    } else {
                        // Type 10 copies raw bytes; type 11 lets child inflate into the target, up
                        // to the length the reader asked for.
                        int count = Config.min(record.length, length);
                        if (type == 10) {
                            System.arraycopy(this.block, offset, record.target, record.offset, count);
                            final int rest = count - length;
                            // Evaluates to 1 only when count equals length; with 500 bytes and a
                            // 200-byte request it stays 0, and the remaining 300 wait for the next
                            // target.
                            drained = (rest | -rest) >>> 31 ^ 1;
                            record.total += count;
                        } else {
                            final int inflated = this.child.inflate(record.target, record.offset, record.length);
                            count = inflated;
                            drained = (inflated | -inflated) >>> 31 ^ 1;
                            record.total += this.child.bytesRead;
                        }
                        // Hands the reader its byte count and clears target, so more data needs a
                        // new request.
                        record.length = count;
                        record.target = null;
                        Config.notifyLock(record);
                        offset += count;
                        length -= count;
                    }
                    // Once the payload is used up, or inflate returns 0, the next record is read;
                    // otherwise the same Record is offered the rest.
                    if (drained != 0) {
                        continue readLoop;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Detaches the streams and connection, passes them to a new BrowserView run on its own thread,
     * and finishes every open Record without adding status bits.
     */
    private synchronized void closeConnection(final boolean notify) {
        this.rawStream = null;
        this.clearIfCurrent(notify, this);
        final DataOutputStream output = this.output;
        final DataInputStream inputStream = this.inputStream;
        final Connection connection = this.connection;
        Config.startThread(new BrowserView(output, inputStream, connection));
        this.output = null;
        this.inputStream = null;
        this.connection = null;
        this.failPending(0);
    }

    /**
     * With notify set, the next entry's connection is closed first, then this one.
     */
    public final void disconnect(final boolean notify) {
        BrowserView browserView;
        if (notify && (browserView = this.getNextEntry()) != null) {
            browserView.closeConnection(notify);
        }
        this.closeConnection(notify);
    }

    private synchronized void removeRequest(final int id) {
        Record record;
        if ((record = this.findTask(id)) != null) {
            this.chunks.removeElement(record);
        }
    }

    /**
     * Adds code to each open Record's status, marks it done so waiting readers can proceed, then
     * forgets them all.
     */
    private synchronized void failPending(final int code) {
        for (int i = 0; i < this.chunks.size(); ++i) {
            Record record;
            if ((record = (Record) this.chunks.elementAt(i)) != null) {
                record.status |= code;
                record.done = true;
            }
        }
        this.chunks.removeAllElements();
    }

    /**
     * Once the idle time has passed, the Record is marked timed out, the connection is closed and
     * an IOException is thrown.
     */
    public final void checkTimeout(final Record record) throws IOException {
        final int idleTimeout = this.rowCount;
        if (this.stamp + idleTimeout - System.currentTimeMillis() < 0L) {
            final int excess = idleTimeout - 10000;
            // Status becomes 2 only when idleTimeout is exactly 10000: excess 0 gives 1, shifted
            // left once. Any other timeout gives 0.
            record.status = ((excess | -excess) >>> 31 ^ 0x1) << 1;
            record.timedOut = true;
            this.disconnect(false);
            throw new IOException();
        }
    }

    /**
     * Sets statusDetail, statusLine and statusTitle from the focused link. It acts only on a non-blank
     * page that is not still loading and has flag 1 or 4; afterwards none of the three is null.
     */
    public final void resolveUrl(final boolean base) {
        if (this.page != null && (!this.page.loading || this.page.loaded) && (this.hasFlag(1) || this.hasFlag(4)) && !this.page.isBlank()) {
            final Object[] link;
            if ((link = this.page.linkAt(this.page.focusIndex, base)) != null && link[0] != null) {
                // Local links, and ".." on pages with parentLinks, give an empty statusDetail unless
                // the page is framed or embedded, in which case link[1] is used; type 902 still
                // gives empty.
                if (Config.isLocalUrl(BrowserView.statusDetail = Config.normalize((String) link[0], true))
                        || this.page.parentLinks && BrowserView.statusDetail.equals("..")) {
                    if (!this.page.framed && !this.page.embedded || Config.specialId(BrowserView.statusDetail) == 902) {
                        BrowserView.statusDetail = "";
                    } else {
                        BrowserView.statusDetail = (String) link[1];
                    }
                }
                // Framed and preview pages leave statusLine and statusTitle unchanged.
                if (!this.page.framed && !this.page.preview) {
                    BrowserView.statusLine = Config.normalize((String) link[0], false);
                    BrowserView.statusTitle = (String) link[1];
                }
                if (BrowserView.statusDetail.startsWith("ghb://")) {
                    final int colon = BrowserView.statusDetail.indexOf(":", 6);
                    BrowserView.statusDetail = Config.specialId(BrowserView.statusDetail) != -1 ? "" : BrowserView.statusDetail.substring(colon + 1);
                    BrowserView.statusLine = "";
                    BrowserView.statusTitle = "";
                }
            } else {
                BrowserView.statusDetail = "";
                if (!this.page.framed) {
                    BrowserView.statusLine = "";
                    BrowserView.statusTitle = "";
                }
            }
            if (BrowserView.statusDetail == null) {
                BrowserView.statusDetail = "";
            }
            if (BrowserView.statusLine == null) {
                BrowserView.statusLine = "";
            }
            if (BrowserView.statusTitle == null) {
                BrowserView.statusTitle = "";
            }
        }
    }

    /**
     * Any view other than the active one stores state as the kind of its registry view, with 7
     * forced when the page is missing or locked; a redraw always follows.
     */
    public final void setState(byte state) {
        if (this != Browser.canvas.activeView) {
            if (this.page == null || this.page.locked && !this.page.isUnlocked()) {
                state = 7;
            }
            BrowserView browserView;
            if ((browserView = Registry.findById(Registry.idOf(this.tabKey))) != null) {
                browserView.kind = state;
            }
        }
        Browser.canvas.refresh();
    }

    /**
     * These accessors read and write fields on the owner Registry.ownerOf returns, not on this
     * view; with no owner, getters return null or -1 and setters do nothing.
     */
    public final SyncTree getListener() {
        BrowserView owner;
        if ((owner = Registry.ownerOf(this, null)) != null) {
            return owner.tree;
        }
        return null;
    }

    public final void setListener(final SyncTree listener) {
        BrowserView owner;
        if ((owner = Registry.ownerOf(this, null)) != null) {
            owner.tree = listener;
        }
    }

    private Object[] getData() {
        BrowserView owner;
        if ((owner = Registry.ownerOf(this, null)) != null) {
            return owner.fields;
        }
        return null;
    }

    public final void setData(final Object[] data) {
        BrowserView owner;
        if ((owner = Registry.ownerOf(this, null)) != null) {
            owner.fields = data;
        }
    }

    /**
     * Reads the owner's priority field.
     */
    private int getPriority() {
        BrowserView owner;
        if ((owner = Registry.ownerOf(this, null)) != null) {
            return owner.priority;
        }
        return -1;
    }

    public final void setPriority(final int priority) {
        BrowserView owner;
        if ((owner = Registry.ownerOf(this, null)) != null) {
            owner.priority = priority;
        }
    }

    public final long getStartTime() {
        BrowserView owner;
        if ((owner = Registry.ownerOf(this, null)) != null) {
            return owner.startTime;
        }
        return -1L;
    }

    public final void setStartTime(final long startTime) {
        BrowserView owner;
        if ((owner = Registry.ownerOf(this, null)) != null) {
            owner.startTime = startTime;
        }
    }

    public final long getEndTime() {
        BrowserView owner;
        if ((owner = Registry.ownerOf(this, null)) != null) {
            return owner.endTime;
        }
        return -1L;
    }

    public final void setEndTime(final long endTime) {
        BrowserView owner;
        if ((owner = Registry.ownerOf(this, null)) != null) {
            owner.endTime = endTime;
        }
    }

    /**
     * These accessors use the registry view for this index, so buildRequest's uploadSize counting is
     * stored there as well.
     */
    public final long getUploadProgress() {
        BrowserView browserView;
        if ((browserView = Registry.findById(Registry.idOf(this.tabKey))) != null) {
            return browserView.uploadProgress;
        }
        return -1L;
    }

    private void setUploadProgress(final long uploadProgress) {
        BrowserView browserView;
        if ((browserView = Registry.findById(Registry.idOf(this.tabKey))) != null) {
            browserView.uploadProgress = uploadProgress;
        }
    }

    public final long getUploadSize() {
        BrowserView browserView;
        if ((browserView = Registry.findById(Registry.idOf(this.tabKey))) != null) {
            return browserView.uploadSize;
        }
        return -1L;
    }

    private void setUploadSize(final long size) {
        BrowserView browserView;
        if ((browserView = Registry.findById(Registry.idOf(this.tabKey))) != null) {
            browserView.uploadSize = size;
        }
    }
/*
 * Draws text, framed boxes and tooltips for the browser canvas, measures glyph widths and
 * serialises font metrics into fontDigest. drawText draws system fonts (indices below 6) directly
 * and otherwise draws glyph by glyph through the BrowserView instance chosen by pickFont.
 * digestFonts writes per-font line metrics and sample widths into the shared sharedBuffer and
 * passes each record to update, and can append width tables built by encodeGlyphs and writeBits,
 * which share bit state held in Config. initStatics must run first, because it fills the tables
 * and sets the -1 sentinels that drawTooltip relies on.
 */

	public static void drawText(Graphics gr, int idx, String s, int x, int y, int anchor) {
		int font;
		// Resolved indices below 6 are system fonts, drawn in one call with that font's vertical
		// offset added to y.
		if ((font = Config.resolveFont(idx)) < 6) {
			gr.setFont(Config.fonts[font]);
			gr.drawString(s, x, y + Config.fontYOffset[font], anchor);
			return;
		}
		BrowserView fontView = pickFont(font);
		int len;
		if ((len = s.length()) == 0) {
			return;
		}
		// Anchor bit 1 is HCENTER and bit 8 is RIGHT in MIDP Graphics, so x moves back by half or
		// all of the width that fontView.stringWidth gives for the string.
		if ((anchor & 1) != 0) {
			x -= fontView.stringWidth(s) >> 1;
		} else if ((anchor & 8) != 0) {
			x -= fontView.stringWidth(s);
		}
		// The clip is saved here so the loop may narrow it and the final setClip can restore it.
		int clipX = gr.getClipX();
		int clipY = gr.getClipY();
		int clipW = gr.getClipWidth();
		int clipH = gr.getClipHeight();
		fontView.selectColor(gr.getColor());
		for (int i = 0; i < len; i++) {
			// drawGlyph returns the advance of the character, which moves x to the next glyph
			// position.
			int cw = fontView.drawGlyph(gr, s.charAt(i), x, y);
			if (x + cw <= Integer.MAX_VALUE) {
				x += cw;
			} else {
				int clipStart = Config.max(Integer.MAX_VALUE, clipX);
				gr.setClip(clipStart, clipY, clipW + clipX - clipStart, clipH);
				i--;
			}
		}
		gr.setClip(clipX, clipY, clipW, clipH);
	}

	// Digests the metrics of the system fonts and, when requested, appends the encoded width tables.
	public static void digestFonts(boolean withTables) {
		// A previous non-withTables run leaves exactly 32 bytes, so a repeat call keeps that result.
		if (!withTables && fontDigest != null && fontDigest.length == 32) {
			return;
		}
		BrowserView digest = new BrowserView((short) 0);
		// A fixed set of sample characters whose widths go into each font's record.
		char samples[] = new char[] { ' ', 'm', 'i', '0', 229, 1575, 1503, 936, 1102, 1030, 12353, 19968, 13071 };
		sharedBuffer = new ByteArrayBuffer(32);
		if (Config.systemFontsOnly) {
			Config.progressTotal = 165743;
		} else {
			Config.progressTotal = 220991;
		}
		for (int i = 0; i < 6; i++) {
			// Example: line height 16, ascent 12 and fontYOffset 1 give offset 3 and ssize 13; max
			// keeps offset from going negative.
			int offset = Config.max(0, Config.lineHeightOf(Config.fontSizeOf(i)) - getAscent(i) - Config.fontYOffset[i]);
			int ssize = Config.lineHeightOf(Config.fontSizeOf(i)) - offset;
			sharedBuffer.write(ssize);
			sharedBuffer.write(Config.lineHeightOf(Config.fontSizeOf(i)));
			for (int j = 0; j < samples.length; j++) {
				sharedBuffer.write(glyphWidth(i, samples[j]));
			}
			// Each font's record is passed to update on its own, and reset empties the stream for
			// the next font.
			digest.update(sharedBuffer.getBuffer(), 0, sharedBuffer.size());
			sharedBuffer.reset();
		}
		// initFonts may switch systemFontsOnly to true if building the font objects throws, and
		// that decides whether appendInt(1) is added.
		initFonts();
		if (!Config.systemFontsOnly) {
			digest.appendInt(1);
		}
		// The stream is sized to 32 bytes before finish fills its buffer, and in the withTables
		// branch the table records follow those bytes.
		sharedBuffer.setSize(32);
		digest.finish(sharedBuffer.getBuffer());
		if (withTables) {
			// Each system font record is its index, height and offset, then its widths
			// delta-encoded from code point 1.
			for (int j = 0; j < 6; j++) {
				int offsetX = Config.max(0, Config.lineHeightOf(Config.fontSizeOf(j)) - getAscent(j) - Config.fontYOffset[j]);
				int rfHeight = Config.lineHeightOf(Config.fontSizeOf(j)) - offsetX;
				sharedBuffer.write(j);
				sharedBuffer.write(rfHeight);
				sharedBuffer.write(offsetX);
				encodeGlyphs(j, 1, false);
			}
			if (!Config.systemFontsOnly) {
				// Fonts 6 and 7 take their widths from the BrowserView font objects through
				// charWidth, with glyphHeight - 2 and 2 as header values.
				for (int j = 0; j < 2; j++) {
					sharedBuffer.write(j + 6);
					sharedBuffer.write(glyphHeight - 2);
					sharedBuffer.write(2);
					encodeGlyphs(j, 1, true);
				}
			}
		}
		fontDigest = sharedBuffer.toByteArray();
		sharedBuffer = null;
		Config.progressCount = -1;
	}

	private static void notifyRegistry() {
		Registry.showMessage(Config.text(808));
	}

	// Releases the cached tables and restores the first eight bytes of nonce from seed.
	private static synchronized void resetTables() {
		serverModulus = null;
		serverSignature = null;
		encryptedSecret = null;
		// seed is 32 bytes long from initStatics, so copying its first 8 bytes over nonce always
		// fits.
		System.arraycopy(seed, 0, nonce, 0, 8);
	}

	public static String getHomeUrl(boolean addScheme) {
		Object url = statusDetail;
		if (Config.isEmpty(statusDetail) || Config.isDefaultUrl(statusDetail)) {
			url = "http://";
		} else if (addScheme) {
			url = Config.formatUrl(statusDetail, false);
		}
		return (String) url;
	}

	/**
	 * Fills the box, outlines it, then draws a lighter line one pixel inside along the top and
	 * left edges.
	 */
	public static void drawFrame(Graphics gr, int x, int y, int width, int height) {
		Config.drawBar(gr, x, y, width, height, 16317688);
		gr.setColor(6052956);
		gr.drawRect(x, y, width, height);
		gr.setColor(13684944);
		gr.drawLine(x + 1, y + 1, x + width - 1, y + 1);
		gr.drawLine(x + 1, y + 2, x + 1, y + height - 1);
	}

	public static void drawTooltip(Graphics gr, int x, int width, String title) {
		if (!Config.hasText(title)) {
			return;
		}
		// Nothing is drawn until two calls have recorded x: the first stores it in screenWidth
		// and returns, the second stores it in screenHeight and softKeyHeight, and later calls draw.
		if (screenWidth == -1 || (screenWidth == -1 && screenWidth != x)) {
			screenWidth = x;
		} else if (screenHeight == -1 || (screenHeight == -1 && screenHeight != x)) {
			screenHeight = x;
			softKeyHeight = x;
		}
		if (screenWidth == -1 || screenHeight == -1) {
			return;
		}
		int titleWidth = Config.stringWidth(0, title);
		int titleHeight = Config.fontHeight(0);
		// Two pixels are reserved for the border before lines are wrapped.
		width -= 2;
		Vector vlist = new Vector(1);
		int previousPos = 0;
		// Runs of CR and LF collapse into one break, so "a\r\n\nb" becomes the lines "a" and "b"
		// with no empty line between them.
		for (int i = 0; i < title.length(); i++) {
			if (title.charAt(i) == '\n' || title.charAt(i) == '\r') {
				wrapLines(vlist, title.substring(previousPos, i), width);
				for (; i < title.length() && (title.charAt(i) == '\n' || title.charAt(i) == '\r'); i++) {
				}
				previousPos = i;
			}
		}
		if (previousPos < title.length()) {
			wrapLines(vlist, title.substring(previousPos), width);
		}
		String list[] = new String[vlist.size()];
		vlist.copyInto(list);
		// If screenHeight lies below half the screen height minus one line, the box goes above
		// screenWidth; otherwise it goes below screenHeight + softKeyHeight + 2. Then it is kept under
		// the header.
		int y = screenHeight > (Registry.screenHeight >> 1) - titleHeight ? screenWidth - titleHeight * list.length - 2 : screenHeight + softKeyHeight + 2;
		y = Config.max(Browser.canvas.headerHeight + 4, y);
		// The box shrinks to the title width plus 2 when the title is narrower than the space
		// available.
		width = Config.min(titleWidth + 2, width);
		int oldColor = gr.getColor();
		int ttColor1 = Config.colors[35];
		int ttColor2 = Config.colors[36];
		// Equal theme colours would hide the text, so white fill and a black border are used
		// instead.
		if (ttColor1 == ttColor2) {
			ttColor1 = 16777215;
			ttColor2 = 0;
		}
		gr.setColor(ttColor1);
		gr.fillRect(2, y, width + 1, list.length * titleHeight + 2);
		gr.setColor(ttColor2);
		gr.drawRect(1, y - 1, width + 2, list.length * titleHeight + 2 + 1);
		for (int i = 0; i < list.length; i++) {
			// Anchor 20 is TOP | LEFT, and every line uses font index 0, the same font used to
			// measure the title.
			drawText(gr, 0, list[i], 4, y + i * titleHeight + 1, 20);
		}
		gr.setColor(oldColor);
	}

	/**
	 * Splits title into the longest prefixes that fitText allows within width - 2. It stops when
	 * nothing is left or when no character fits, so it cannot loop forever.
	 */
	private static void wrapLines(Vector vlist, String title, int width) {
		do {
			if (title.length() <= 0) {
				return;
			}
			int i = Config.fitText(title, width - 2, false).length();
			if (i == 0) {
				return;
			}
			vlist.addElement(title.substring(0, i));
			if (i < title.length()) {
				title = title.substring(i);
			} else {
				title = "";
			}
		}while(true);
	}

	/**
	 * Returns altFontView or mainFontView, both of which stay null when systemFontsOnly made initFonts
	 * skip creating them.
	 */
	static BrowserView pickFont(int idx) {
		return Config.useAltFont(idx) ? altFontView : mainFontView;
	}

	/**
	 * Uses the baseline position when the font reports a positive one, otherwise its height plus
	 * the configured adjustment.
	 */
	private static int getAscent(int idx) {
		if(Config.fonts[idx].getBaselinePosition() > 0) {
			return Config.fonts[idx].getBaselinePosition();
		} else {
			return Config.fonts[idx].getHeight() + Config.fontHeightAdjust[idx];
		}
	}

	// Measures a glyph by drawing it off-screen when the font's own widths are unreliable.
	static int glyphWidth(int idx, int c) {
		int imageHeight = -1;
		// Only when measureGlyphs is set, for code points up to 2047 other than space, since the
		// cache is indexed by code point; a cached -1 means not yet measured.
		if (Config.measureGlyphs && c != 32 && c <= 2047) {
			if (Config.glyphWidthCache[idx][c] != -1)
				return Config.glyphWidthCache[idx][c];
			// The scratch image is 32 pixels wide and as tall as the last configured font.
			imageHeight = Config.fonts[Config.fonts.length - 1].getHeight();
			if (measureImage == null)
				measureImage = Image.createImage(32, imageHeight);
			int imageWidth = 32;
			Graphics graphics = measureImage.getGraphics();
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, imageWidth, imageHeight);
			graphics.setColor(0);
			graphics.setFont(Config.fonts[idx]);
			graphics.drawChar((char) c, 0, 0, 20);
			int[] pixels = new int[imageWidth * imageHeight];
			measureImage.getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
			// The bottom-right pixel is taken as the background colour.
			int background = pixels[pixels.length - 1];
			int rightmost = 0;
			// On finding ink, the loop records its column and jumps to the row start, so each row
			// gives only its rightmost ink column; the width is that column plus 2 (ink ending at
			// column 5 gives 7, and a blank glyph gives 2).
			for (int i = pixels.length - 1; i >= 0; i--) {
				if (pixels[i] != background) {
					rightmost = Config.max(i % imageWidth, rightmost);
					i = i - i % imageWidth;
				}
			}
			Config.glyphWidthCache[idx][c] = (byte) (rightmost + 2);
			return Config.glyphWidthCache[idx][c];
		}
		return Config.fonts[idx].charWidth((char) c);
	}

	static int getGlyphHeight() {
		return glyphHeight;
	}

	// Builds a canonical Huffman decoding tree from code lengths; leaves carry the symbol with bit 15 set.
	private static void buildHuffmanTable(byte codeLenArr[], int numberOfCodes, short table[]) {
		// Entries come in pairs, i for bit 0 and i + 1 for bit 1, with the root at 0 and 1, so new
		// pairs start at 2 and a zero entry means unassigned. Codes are given by increasing length
		// and then symbol order. Example: lengths {2,1,2} give symbol 1 code 0 (table[0]), and
		// symbols 0 and 2 codes 10 and 11 (table[2] and table[3]) under the pair that table[1]
		// points to.
		for (int j = 0; j < table.length; j++)
			table[j] = 0;
		short pointer = 2;
		int code = 0;
		for (int codeLength = 1; codeLength <= 16; codeLength++) {
			for (int codeNo = 0; codeNo < numberOfCodes; codeNo++) {
				if (codeLenArr[codeNo] != codeLength)
					continue;
				int i = 0;
				for (int j = codeLength - 1; j >= 0; j--) {
					int bit = 1 << j & code;
					if (bit != 0)
						i++;
					if (j == 0) {
						break;
					}
					if (table[i] == 0) {
						table[i] = pointer;
						i = pointer;
						pointer += 2;
					} else {
						i = table[i];
					}
				}
				table[i] = (short) (32768 | codeNo);
				code++;
			}

			code <<= 1;
		}
	}

	/**
	 * Any Throwable while building the two font objects falls back to system fonts and clears
	 * fontDigest, so digestFonts's early return no longer applies; dropFonts is a one-shot
	 * request to discard them.
	 */
	public static void initFonts() {
		try {
			if (!Config.systemFontsOnly) {
				if (mainFontView == null)
					mainFontView = new BrowserView(false);
				if (altFontView == null)
					altFontView = new BrowserView(true);
			}
		} catch (Throwable t) {
			System.gc();
			Config.systemFontsOnly = true;
			fontDigest = null;
		}
		if (Config.dropFonts) {
			Config.dropFonts = false;
			mainFontView = null;
			altFontView = null;
		}
	}

	// Writes the character widths as deltas with run-length escapes, skipping the unused ranges.
	private static void encodeGlyphs(int idx, int start, boolean bitmapFont) {
		int adjustmentWidth = 0;
		int lastValue = Integer.MAX_VALUE;
		int byteValue = 0;
		int runLength = 0;
		BrowserView font = null;
		if (bitmapFont)
			font = pickFont(idx);
		// Pairs {a, b}: after code a is written, codes a+1 to b are not measured but are counted
		// as zero deltas (an explicit 0 plus a run of b - a - 1), and encoding resumes at b + 1
		// relative to a's width.
		int ranges[] = { 1, 31, 2043, 2303, 7037, 7423, 12353, 12543, 13312, 19903, 19968, 40895, 42183, 42751, 55296, 64255, 65536 };
		int rpos = 0;
		// Bit state starts at width 4 with escape code 8. After an escape, a field twice as wide
		// means 1 to widen by a bit, 2 for a 16-bit run, 3 for the end, or otherwise a run length
		// of 4 or more.
		Config.bitCount = 0;
		Config.bitWidth = 4;
		Config.escapeCode = 1 << Config.bitWidth - 1;
		do {
			if (start > 65535)
				break;
			byteValue = bitmapFont ? font.charWidth(start++) : glyphWidth(idx, start++);
			Config.progressCount++;
			int diff = byteValue - adjustmentWidth;
			adjustmentWidth = byteValue;
			int nPrefix = Config.absOf(diff);
			// Repeats of the last delta build a run, except at a range boundary, which must go
			// through the skip logic below.
			if (diff == lastValue && start - 1 != ranges[rpos]) {
				runLength++;
			} else {
				// Runs shorter than 4 are written as literal deltas, so short run lengths never
				// collide with the control values 1 to 3.
				if (runLength > 0)
					if (runLength < 4) {
						for (int n = 0; n < runLength; n++)
							writeBits(lastValue, Config.bitWidth);

						runLength = 0;
					} else {
						writeBits(Config.escapeCode, Config.bitWidth);
						if (runLength <= 1 << (Config.bitWidth << 1) - 1) {
							writeBits(runLength, Config.bitWidth << 1);
							runLength = 0;
						} else {
							writeBits(2, Config.bitWidth << 1);
							writeBits(runLength, 16);
							runLength = 0;
						}
					}
				// The width grows one bit per escape until the magnitude of diff fits below bit
				// bitWidth - 1, and it never shrinks within one call.
				while (nPrefix >>> Config.bitWidth - 1 != 0) {
					writeBits(Config.escapeCode, Config.bitWidth);
					writeBits(1, Config.bitWidth << 1);
					Config.bitWidth++;
					Config.escapeCode = 1 << Config.bitWidth - 1;
				}
				writeBits(diff, Config.bitWidth);
				if (start - 1 == ranges[rpos]) {
					diff = 0;
					writeBits(diff, Config.bitWidth);
					runLength = ranges[rpos + 1] - ranges[rpos] - 1;
					start = ranges[rpos + 1] + 1;
					rpos += 2;
				}
				lastValue = diff;
			}
		} while (true);
		// A trailing run always uses the 16-bit form.
		if (runLength > 0) {
			writeBits(Config.escapeCode, Config.bitWidth);
			writeBits(2, Config.bitWidth << 1);
			writeBits(runLength, 16);
		}
		writeBits(Config.escapeCode, Config.bitWidth);
		writeBits(3, Config.bitWidth << 1);
		// The last partial byte is padded with zero bits on the right.
		if (Config.bitCount != 0)
			sharedBuffer.write(Config.bitBuffer << 8 - Config.bitCount);
		sharedBuffer.toByteArray();
	}

	private static void writeBits(int value, int numberOfBits) {
		// Bits are packed most significant first, and value is masked to numberOfBits, so negative
		// deltas go out in two's complement. Example: 6 pending bits plus 4 emit one byte and
		// leave 2 pending.
		Config.bitBuffer <<= numberOfBits;
		Config.bitBuffer |= value & (1 << numberOfBits) - 1;
		for (Config.bitCount += numberOfBits; Config.bitCount >= 8;) {
			Config.bitCount -= 8;
			sharedBuffer.write(Config.bitBuffer >> Config.bitCount);
		}
	}

	/**
	 * Width of c in whatever font index 0 resolves to, measured directly for system fonts and read
	 * through charWidth otherwise.
	 */
	private static int charAdvance(int c) {
		int font;
		if ((font = Config.resolveFont(0)) < 6) {
			return glyphWidth(font, c);
		}
		return pickFont(font).charWidth(c);
	}

	private static void startTimers() {
		// The timersStarted flag makes this run once; it schedules CommandTask(41) one second
		// later.
		if (Browser.canvas.timersStarted) {
            return;
        }
		Browser.canvas.startClock();
		Config.startup();
		Browser.canvas.timersStarted = true;
		Browser.canvas.timer.schedule(new CommandTask(41), 1000L);
		Registry.refresh();
	}
	
	public final void disable() {
		// Cancels the repeating task and clears interrupted.
		setActive(null, false, true);
	}

	public final void setActive(Page newPageInView, boolean interrupt, boolean updatePageInView) {
		active = interrupt;
		if (active) {
			imageLoaded = true;
		}
		if (updatePageInView) {
			imageLoaded = false;
		}
		// The old task is always cancelled first, so at most one repeating task runs; a new one
		// starts at once and repeats every second when interrupt is true.
		Config.cancelTask(command);
		command = null;
		if (active) {
			command = new CommandTask(28);
			if (newPageInView != null) {
				command.bind(newPageInView, this);
			}
			Browser.canvas.timer.scheduleAtFixedRate(command, 0L, 1000L);
		}
	}
	
	public static void initStatics() {
		// Must run before the other static members are used. The app property "key", when present,
		// replaces the built-in hex string for keyModulus.
		entropyPool = new BrowserView((short) 0);
		views = new Vector();
		roundConstants = Config.toIntArray(Config.hexToBytes("428a2f9871374491b5c0fbcfe9b5dba53956c25b59f111f1923f82a4ab1c5ed5d807aa9812835b01243185be550c7dc372be5d7480deb1fe9bdc06a7c19bf174e49b69c1efbe47860fc19dc6240ca1cc2de92c6f4a7484aa5cb0a9dc76f988da983e5152a831c66db00327c8bf597fc7c6e00bf3d5a7914706ca63511429296727b70a852e1b21384d2c6dfc53380d13650a7354766a0abb81c2c92e92722c85a2bfe8a1a81a664bc24b8b70c76c51a3d192e819d6990624f40e3585106aa07019a4c1161e376c082748774c34b0bcb5391c0cb34ed8aa4a5b9cca4f682e6ff3748f82ee78a5636f84c878148cc7020890befffaa4506cebbef9a3f7c67178f2"), 0, 256);
		keyModulus = Config.toIntArray(Config.hexToBytes(Config.getAppProperty("key") == null ? "c1dd7ab77e2c967746fe10681026c920f864811321bcb8be6bbfa5a03fda4e16c9c8db3af280f7703366e778e93c55e7159a8852d2b1381e521a337f22b1406cddf41a3114aecb4f4bfe79e0c5aa2ba8824fc989cb8bdcbf8ec5cef5176bfd4059f229b91bfa025126b295f9c409e75f6f6415ee094fd7f5dfd395a1f431668c5a08e88de891dc4dd38d4e9aa9b9c00dc604a0428e3aa5a28ccfa75af099147b" : Config.getAppProperty("key")), 0, 160);
		keyGenerator = new BrowserView((byte)0);
		messages = new String[3];
		names = new String[3];
		lastFields = new Object[61];
		lastValues = new int[61];
		nonce = new byte[8];
		lengthBase = new int[29];
		distBase = new int[30];
		seed = new byte[32];
		statusLine = "";
		statusTitle = "";
		statusDetail = "";
		downloadIndex = -1;
		screenWidth = -1;
		screenHeight = -1;
		softKeyHeight = -1;
	}
/*
 * Wraps a character buffer into display lines and paints them, optionally adding a right-aligned
 * column decoded from hex digits on each line. It also draws panels and bevels, keeps two label
 * tables, draws text with either bitmap or device fonts, and picks a connection by stepping
 * through Config.gatewayUrls. initKeys uses the cube-mod arithmetic to check a signed block and to build
 * encryptedSecret. Per-connection state lives on a record found through Registry, by ownerOf(this) or by
 * an id derived from tabKey, so those accessors return defaults or do nothing when no record is
 * found. initLines must run before layoutLines, and layoutLines before paint, because each relies
 * on arrays or textRowHeight set by the one before.
 */

    /**
     * Reads the field from the Registry record for this node rather than from this object, and
     * gives null when there is no record.
     */
    public final ContentConnection getConnection() {
        BrowserView rec = Registry.ownerOf(this, null);
        return rec != null ? rec.contentConnection : null;
    }

    public final void setConnection(ContentConnection c) {
        BrowserView rec = Registry.ownerOf(this, null);
        if (rec != null) rec.contentConnection = c;
    }

    public final boolean isBusy() {
        BrowserView rec = Registry.ownerOf(this, null);
        return rec != null && rec.busy;
    }

    public final void setBusy(boolean busy) {
        BrowserView rec = Registry.ownerOf(this, null);
        if (rec != null) rec.busy = busy;
    }

    /**
     * The record is found through tabKey, so a node whose anchors were copied from a parent
     * shares that parent's next entry.
     */
    private BrowserView getNextEntry() {
        BrowserView e = Registry.findById(Registry.idOf(tabKey));
        return e != null ? e.nextEntry : null;
    }

    private void setNextEntry(BrowserView entry) {
        BrowserView e = Registry.findById(Registry.idOf(tabKey));
        if (e != null) e.nextEntry = entry;
    }

    private void setPrevEntry(BrowserView entry) {
        BrowserView e = Registry.findById(Registry.idOf(tabKey));
        if (e != null) e.prevEntry = entry;
    }

    private void setLastUsed(long time) {
        BrowserView e = Registry.findById(Registry.idOf(tabKey));
        if (e != null) e.lastUsed = time;
    }

    /**
     * Gives an empty string rather than null when no record exists.
     */
    public final String getCookie() {
        BrowserView e = Registry.findById(Registry.idOf(tabKey));
        return e != null ? e.cookie : "";
    }

    public final void setCookie(String cookie) {
        BrowserView e = Registry.findById(Registry.idOf(tabKey));
        if (e != null) e.cookie = cookie;
    }

    /**
     * Initial capacity is one slot per ten characters, e.g. 250 chars give 25 slots; layoutLines
     * grows the array when more lines are needed.
     */
    public final void initLines() {
        visibleRows = 0;
        lineCount = 0;
        backgroundColor = Config.colors[60];
        lineStarts = new int[textChars.length / 10];
    }

    /**
     * Lines break at CR, LF, CRLF or when the next glyph would pass the right limit. It rebuilds
     * lineStarts from scratch, then clamps firstRow so a full page stays visible.
     */
    public final void layoutLines() {
        if (textChars == null) {
            return;
        }
        textRowHeight = Config.fontHeight(0);
        lineCount = 0;
        int idx = 0;
        if (textChars.length != 0) {
            do {
                // Grows by 100 spare slots so long texts are not reallocated on every line.
                if (lineCount >= lineStarts.length) {
                    lineStarts = Config.grow(lineStarts, lineCount + 100);
                }
                lineStarts[lineCount++] = idx;
                int pos = idx;
                boolean done = false;
                // Width starts at the left x, so the limit below is compared against an absolute
                // position.
                int accum = depth3;
                char ch = textChars[pos];
                while (!done) {
                    // A CR ends the line, and a directly following LF is consumed too, so CRLF
                    // yields one break rather than two.
                    if (ch == '\r') {
                        done = true;
                        pos++;
                        if (pos < textChars.length) {
                            ch = textChars[pos];
                            if (ch == '\n') {
                                pos++;
                            }
                        }
                        continue;
                    }
                    if (ch == '\n') {
                        done = true;
                        pos++;
                        continue;
                    }
                    accum += glyphWidth(0, ch);
                    // On overflow pos is not advanced, so the character that did not fit begins
                    // the next line. Example: viewWidth 100 and fontPad 2 give a limit of 95; a
                    // glyph taking the width to 96 wraps.
                    if (accum > viewWidth - Config.fontPad - 3) {
                        done = true;
                        continue;
                    }
                    pos++;
                    if (pos > textChars.length - 1) {
                        done = true;
                        continue;
                    }
                    ch = textChars[pos];
                }
                // -1 marks that the buffer has been used up and ends the outer loop.
                idx = pos > textChars.length - 1 ? -1 : pos;
            } while (idx != -1);
            if (lineCount >= lineStarts.length) {
                lineStarts = Config.grow(lineStarts, lineCount + 1);
            }
            // The end entry lets a row's end be computed from the following start without a
            // special case.
            lineStarts[lineCount] = textChars.length;
        }
        // This uses firstRow before the clamping below, so the offset reflects the row the view
        // was on.
        page.scrollY = firstRow * textRowHeight;
        // Whole rows that fit, e.g. pendingCount 62 and textRowHeight 12 give 5.
        visibleRows = (pendingCount - 2) / textRowHeight;
        if (lineCount == 0) {
            firstRow = 0;
        } else if (firstRow + visibleRows > lineCount) {
            firstRow = lineCount - visibleRows;
        } else if (firstRow >= lineCount) {
            firstRow = lineCount - 1;
        }
        if (firstRow < 0) {
            firstRow = 0;
        }
        // Two extra rows of slack are added below the text.
        page.contentHeight = (lineCount + 2) * textRowHeight;
    }

    /**
     * Gives the textChars offset of the row after firstRow, capped at the last slot of lineStarts,
     * or 0 when there are no lines.
     */
    public final int nextLineOffset() {
        if (lineCount == 0) {
            return 0;
        }
        int idx = firstRow < lineStarts.length - 1 ? firstRow + 1 : lineStarts.length - 1;
        return lineStarts[idx];
    }

    /**
     * With topOverride -1 the first row comes from page.scrollY, otherwise topOverride is the
     * row index. Both firstRow and visibleRows are written back.
     */
    public final void paint(Graphics g, int topOverride) {
        int startX = depth3;
        int startY = totalLength;
        int right = viewWidth;
        int width = right - startX;
        int avail = pendingCount;
        Config.pushClip(g, startX, startY, width, avail);
        g.setColor(backgroundColor);
        g.fillRect(startX, startY, width, avail);
        // An empty buffer gets only background and border, which also avoids dividing by
        // textRowHeight.
        if (textChars == null || textChars.length == 0) {
            Config.popClip(g);
            return;
        }
        int firstVisible;
        visibleRows = (avail - 2) / textRowHeight;
        if (topOverride == -1) {
            firstVisible = Config.absOf(page.scrollY / textRowHeight);
            firstRow = firstVisible;
        } else {
            firstVisible = topOverride;
            firstRow = firstVisible;
        }
        // When clamping is on, firstRow is pinned to the last line, and page.scrollY is set to
        // that row's pixel offset negated.
        if (Config.clampScroll && firstRow > lineCount - 1) {
            firstRow = lineCount - 1;
            page.scrollY = -(lineCount - 1) * textRowHeight;
        }
        int yPos = totalLength;
        // Example: firstRow 3 and 5 visible rows draw rows 3 to 7, capped at the last line.
        int lastLine = firstRow + visibleRows - 1;
        if (lastLine > lineCount - 1) {
            lastLine = lineCount - 1;
        }
        StringBuffer hexBuf = new StringBuffer();
        for (int ri = firstRow; ri <= lastLine; ri++) {
            int contentStart = lineStarts[ri];
            int contentEnd;
            // The last row runs to the end of the buffer because there is no next start to
            // subtract from.
            if (ri + 1 >= lineCount) {
                contentEnd = textChars.length - 1;
            } else {
                contentEnd = lineStarts[ri + 1] - 1;
            }
            int ll = 0;
            for (int ci = contentStart; ci <= contentEnd; ci++) {
                char ch = textChars[ci];
                // Line-break characters are not drawn; page.lineChars must hold the longest
                // wrapped line.
                if (ch == '\r' || ch == '\n') {
                    break;
                }
                page.lineChars[ll++] = ch;
            }
            g.setColor(0);
            g.setFont(Config.fonts[0]);
            drawChars(g, 0, page.lineChars, 0, ll, startX, yPos);
            // Hex view: decode the hex digits of the line and show them right-aligned
            if (marginTop == 3 && Config.infoMode != 0) {
                hexBuf.setLength(0);
                // Collects at most infoBytes*2 hex digits and skips other characters, e.g.
                // infoBytes 4 and the line "de ad be ef 01" give "deadbeef".
                for (int k = 0; hexBuf.length() < Config.infoBytes << 1 && k < ll; ++k) {
                    if ("0123456789abcdefABCDEF".indexOf(page.lineChars[k]) != -1) {
                        hexBuf.append(String.valueOf(page.lineChars[k]));
                    }
                }
                byte[] decoded = Config.hexToBytes(hexBuf.toString());
                hexBuf.setLength(0);
                if (Config.infoMode == 3) {
                    // A byte carried over in Config.pendingByte is prepended to this line's bytes
                    // and then cleared, so it is used only once.
                    if (Config.pendingByte != 0) {
                        byte[] newBuf = new byte[decoded.length + 1];
                        newBuf[0] = Config.pendingByte;
                        Config.pendingByte = 0;
                        System.arraycopy(decoded, 0, newBuf, 1, decoded.length);
                        decoded = newBuf;
                    }
                    hexBuf.append(Config.bytesToString(decoded, decoded.length));
                    int si = hexBuf.length();
                    // Overwrites the front of lineChars, which was already drawn on the left,
                    // replacing control characters with '.'.
                    while (--si >= 0) {
                        if (hexBuf.charAt(si) < ' ') {
                            page.lineChars[si] = '.';
                        } else {
                            page.lineChars[si] = hexBuf.charAt(si);
                        }
                    }
                } else {
                    int si = decoded.length;
                    while (--si >= 0) {
                        // Masking with 0xFF keeps bytes 0x80 and above from counting as negative,
                        // so only 0x00 to 0x1F become dots.
                        if ((decoded[si] & 0xFF) < 0x20) {
                            page.lineChars[si] = '.';
                        } else {
                            char repl = ((Config.infoMode == 2)) ? (char)(FileUtil.byteToChar(decoded[si] & 0xFF)) : (char)decoded[si];
                            page.lineChars[si] = repl;
                        }
                    }
                }
                int tw = Config.substringWidth(1, page.lineChars, 0, decoded.length);
                // Right-aligns the decoded text, leaving 2 pixels plus fontPad before the right
                // edge.
                int xPos = right - 2 - tw - Config.fontPad;
                int drawIdx = 0;
                int drawLen = decoded.length;
                g.setColor(0);
                g.setFont(Config.fonts[1]);
                drawChars(g, 1, page.lineChars, drawIdx, drawLen, xPos, yPos);
            }
            yPos += textRowHeight;
        }
        Config.popClip(g);
    }

    private static void markScreenDirty() {
        Config.screenDirty = true;
    }

    /**
     * Returns after resetTables when Config is ready or serverModulus is missing. Otherwise it
     * checks serverSignature when present, and builds encryptedSecret once if it is null.
     */
    private static synchronized void initKeys() {
        if (Config.noGatewayLeft() || serverModulus == null) {
            resetTables();
            return;
        }
        if (serverSignature != null) {
            BrowserView digest = new BrowserView((short) 0);
            // The cubed block must start 0, 1, be all -1 bytes up to a 0 just before the final
            // 0x20 bytes, and hold nothing else there; any mismatch resets the tables.
            byte[] decoded = Config.intsToBytes(cubeMod(serverSignature, keyModulus));
            if (decoded[0] != 0 || decoded[1] != 1 || decoded[decoded.length - 0x20 - 1] != 0) {
                resetTables();
                return;
            }
            for (int k = 2; k < decoded.length - 0x20 - 2; ++k) {
                if (decoded[k] != -1) {
                    resetTables();
                    return;
                }
            }
            // The digest is fed both halves of Config.clockMs and the bytes of serverModulus. After
            // finish(decoded), the first 0x20 bytes must equal the last 0x20 bytes.
            digest.appendInt((int)(Config.clockMs >> 32));
            digest.appendInt((int)Config.clockMs);
            byte[] modulusBytes = Config.intsToBytes(serverModulus);
            digest.update(modulusBytes, 0, serverModulus.length << 2);
            digest.finish(decoded);
            for (int i = 0; i < 0x20; ++i) {
                if (decoded[i] != decoded[i + decoded.length - 0x20]) {
                    resetTables();
                    return;
                }
            }
            serverSignature = null;
        }
        if (encryptedSecret == null) {
            BrowserView hash = seedRandom(seed);
            // Block length matches the modulus: 4 bytes per word of serverModulus.
            byte[] data = new byte[serverModulus.length << 2];
            // Fill the padding with non-zero bytes
            for (int ii = 2; ii < data.length - 0x20; ++ii) {
                // Repeats until the byte is non-zero, so the 0 placed before the last 0x20 bytes
                // stays the only separator after the header.
                while (data[ii] == 0) {
                    hash.nextRandom(data, ii);
                }
            }
            data[0] = 0;
            data[1] = 2;
            data[data.length - 0x20 - 1] = 0;
            // The final 0x20 bytes come from the hash and are handed to keyGenerator and to the
            // hash itself through setMacKey before the block is cubed into encryptedSecret.
            hash.nextRandom(data, data.length - 0x20);
            keyGenerator.setMacKey(data, data.length - 0x20);
            hash.setMacKey(data, data.length - 0x20);
            int[] keys = Config.toIntArray(data, 0, data.length);
            keys = cubeMod(keys, serverModulus);
            encryptedSecret = Config.intsToBytes(keys);
            sessionCounter = 0;
        }
    }

    // Computes a cubed modulo b.
    private static int[] cubeMod(int[] a, int[] b) {
        // Arrays are big-endian 32-bit words, most significant first. temp holds a full
        // double-length product, and after reduction the low b.length words are the result.
        int[] dst = new int[b.length];
        int[] temp = new int[b.length << 1];
        multiplyInto(temp, a, a);
        reduceMod(temp, b);
        System.arraycopy(temp, temp.length - dst.length, dst, 0, dst.length);
        // multiplyInto adds into dst, so temp must be zeroed before the second product.
        for (int i = 0; i < temp.length; ++i) temp[i] = 0;
        multiplyInto(temp, dst, a);
        reduceMod(temp, b);
        System.arraycopy(temp, temp.length - dst.length, dst, 0, dst.length);
        return dst;
    }

    /**
     * Schoolbook multiply of unsigned word arrays; dst must be zeroed and x.length+y.length long.
     * Each step's sum is at most 2^64-1, so the unsigned shift recovers the carry exactly.
     */
    private static int[] multiplyInto(int[] dst, int[] x, int[] y) {
        for (int i = y.length - 1; i >= 0; --i) {
            long yi = y[i] & 0xFFFFFFFFL;
            long carry = 0;
            for (int j = x.length - 1; j >= 0; --j) {
                long prod = (carry + ((yi * (x[j] & 0xFFFFFFFFL)) + (dst[i + j + 1] & 0xFFFFFFFFL)));
                dst[i + j + 1] = (int)prod;
                carry = prod >>> 32;
            }
            // Earlier rows never write dst[i], so the carry is stored rather than added.
            dst[i] = (int)carry;
        }
        return dst;
    }

    // Reduces src modulo div in place by shifting and subtracting.
    private static void reduceMod(int[] src, int[] div) {
        // offset is the index of src's first non-zero word and divLen that of div's. shift is how
        // many words longer src's significant part is, so s steps through every bit shift of div
        // from the largest down to 0.
        int offset = src.length - significantWords(0, src);
        int divLen = div.length - significantWords(0, div);
        int shift = src.length - offset - (div.length - divLen);
        // Room for div's significant words plus shift extra words.
        int[] shifted = new int[div.length - divLen + shift];
        for (int s = shift << 5; s >= 0; --s) {
            // shifted = div << s
            int[] target = shifted;
            int bits = s;
            int[] source = div;
            int wordShift = bits >>> 5;
            int bitShift  = bits & 0x1f;
            int dLen      = source.length - divLen;
            if (bitShift == 0) {
                // aligned path: just copy
                System.arraycopy(source, divLen, target, target.length - dLen - wordShift, dLen);
            } else {
                int inv = 32 - bitShift;

                // Bits shifted out of div's top word become a new leading word, which moves the
                // start one word to the left.
                int carry = source[divLen] >>> inv;
                if (carry != 0) ++wordShift;
                int pos = target.length - dLen - wordShift;
                if (carry != 0) target[pos++] = carry;

                int prev = source[divLen];
                int si = divLen + 1;
                while (si < dLen) {
                    int cur = source[si];
                    target[pos++] = (prev << bitShift) | (cur >>> inv);
                    prev = cur;
                    ++si;
                }
                target[pos] = source[divLen + dLen - 1] << bitShift;
            }
            // Index where the shifted divisor begins, used as the stop for the subtraction.
            int position = shifted.length - dLen - wordShift;
            while (true) {
                // Compares by significant word count first, then word by word as unsigned values,
                // stopping at the first difference.
                int ai = src.length - significantWords(offset, src);
                int bi = shifted.length - significantWords(position, shifted);

                boolean exceed = false;
                if (src.length - ai != shifted.length - bi) {
                    if ((src.length - ai) - (shifted.length - bi) < 0) {
                        exceed = true;
                    }
                } else {
                    int cmpA = ai;
                    int cmpB = bi;
                    while (cmpA < src.length - 1 && src[cmpA] == shifted[cmpB]) {
                        ++cmpA;
                        ++cmpB;
                    }
                    // The sign of the 64-bit difference of the masked words shows whether src's
                    // word is smaller, meaning src is below the shifted divisor.
                    if (((src[cmpA] & 0xFFFFFFFFL) - (shifted[cmpB] & 0xFFFFFFFFL)) >> 63 < 0) {
                        exceed = true;
                    }
                }
                if (exceed) break;

                // Subtracts from the least significant word up, carrying a borrow of 0 or -1.
                int srcIndex = src.length - 1;
                int sj = shifted.length - 1;
                long borrow = 0;
                long diff;
                do {
                    diff = (src[srcIndex] & 0xFFFFFFFFL) - (shifted[sj--] & 0xFFFFFFFFL) + borrow;
                    src[srcIndex--] = (int)diff;
                    borrow = (int)(diff >> 63);
                } while (sj >= position);
                // Passes any remaining borrow into the higher words of src.
                while (srcIndex >= offset && diff < 0) {
                    diff = (src[srcIndex] & 0xFFFFFFFFL) + borrow;
                    src[srcIndex--] = (int)diff;
                }
            }
        }
    }

    /**
     * Counts words from the first non-zero one at or after offset to the end, e.g. {0,0,5,7} from
     * 0 gives 2; all zeros give 0.
     */
    private static int significantWords(int offset, int[] src) {
        while (src[offset] == 0) {
            offset++;
            if (offset == src.length) {
                return 0;
            }
        }
        return src.length - offset;
    }

    // When selected, extent is the bottom edge; otherwise it is the height.
    private static void drawVerticalBevel(Graphics g, int xLeftEdge, int yTile, int xRightEdge, int extent, boolean selected, boolean raised) {
        g.setColor(Config.colors[16]);
        if (selected) {
            g.drawLine(xLeftEdge, yTile, xLeftEdge, extent - 1);
            // A raised bevel extends the right edge by fontPad so it joins the neighbouring shape.
            g.drawLine(xRightEdge, yTile, xRightEdge, extent + (raised ? Config.fontPad : -1));
            Registry.drawBevel(g, xLeftEdge + 1, yTile, Config.fontPad - 1, extent - yTile, Config.colors[17], Config.colors[18], selected, raised);
        } else {
            g.drawLine(xLeftEdge, yTile, xRightEdge, yTile);
            g.drawLine(xLeftEdge, yTile + extent - 1, xRightEdge + (raised ? Config.fontPad : 0), yTile + extent - 1);
            Registry.drawBevel(g, xLeftEdge, yTile + 1, xRightEdge - xLeftEdge, Config.fontPad - 1, Config.colors[17], Config.colors[18], selected, raised);
        }
    }

    /**
     * When pressed the two gradient halves split the width, otherwise the height; colors 20 to 21
     * fill the first half and 21 to 22 the second.
     */
    private static void drawHorizontalBevel(Graphics g, int x, int y, int width, int height, boolean pressed) {
        g.setColor(Config.colors[19]);
        if (pressed) {
            g.drawLine(x, y, x, y + height);
            g.drawLine(x + width, y, x + width, y + height);
            int half = width >> 1;
            Registry.drawBevel(g, x + 1, y, half, height + 1, Config.colors[20], Config.colors[21], pressed, false);
            Registry.drawBevel(g, x + half, y, width - half + 1, height + 1, Config.colors[21], Config.colors[22], pressed, false);
        } else {
            g.drawLine(x, y, x + width, y);
            g.drawLine(x, y + height, x + width, y + height);
            int half = height >> 1;
            Registry.drawBevel(g, x, y + 1, width + 1, half, Config.colors[20], Config.colors[21], pressed, false);
            Registry.drawBevel(g, x, y + half, width + 1, height - half + 1, Config.colors[21], Config.colors[22], pressed, false);
        }
    }

    /**
     * Draws an outer frame, an inset gradient, an inner frame and two side lines, then the corner
     * images; a null Graphics draws nothing.
     */
    public static void drawPanel(Graphics g, int x, int y, int width, int height, boolean selected) {
        if (g == null) {
            return;
        }
        g.setColor(Config.colors[3]);
        g.drawRect(x, y, width - 1, height - 1);
        Registry.fillGradient(g, x + 3, y + 2, width - 6, height - 3, Config.colors[6], Config.colors[4]);
        g.setColor(Config.colors[4]);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
        g.setColor(Config.colors[5]);
        g.drawLine(x + 2, y + 2, x + 2, y + height - 2);
        g.drawLine(x + width - 3, y + 2, x + width - 3, y + height - 2);
        drawCorners(g, x, y, width, height);
        if (selected) {
            drawCorners(g, x, y, width, height);
        }

    }

    private static void drawCorners(Graphics g, int x, int y, int width, int height) {
        // Edge images are tiled one pixel apart along the right and bottom edges, starting 4
        // pixels in from the corner.
        if (Config.cornerImages && Config.imagesLoaded && !Config.noImages) {
            int right = x + width;
            g.drawImage(Registry.cornerTop, right, y, 0);
            int bottom = y + height;
            int startY = y + 4;

            for (int row = startY; row < bottom; ++row) {
                g.drawImage(Registry.edgeRight, right, row, 0);
            }

            g.drawImage(Registry.cornerBottomRight, right, bottom, 0);
            int startX = x + 4;

            for (int col = startX; col < right; ++col) {
                g.drawImage(Registry.edgeBottom, col, bottom, 0);
            }

            g.drawImage(Registry.cornerBottomLeft, x, bottom, 0);
        }

    }

    /**
     * Nodes flagged compact read the alternate table; empty slots come back as "" instead of null.
     */
    public static String getLabel(int index, BrowserView view) {
        if (view != null && view.compact) {
            return names[index] != null ? names[index] : "";
        }
        return messages[index] != null ? messages[index] : "";
    }

    /**
     * Writes only when the value differs. A refresh is requested only for index 1 in the main
     * table, never for the compact table.
     */
    public static void setLabel(BrowserView view, int index, String value, boolean refresh) {
        if (view != null && view.compact) {
            if (names[index] == null || !names[index].equals(value))
                names[index] = value;
        } else {
            if (messages[index] == null || !messages[index].equals(value)) {
                messages[index] = value;
                if (index == 1 && refresh) {
                    Config.requestRefresh(false);
                }
            }
        }
    }

    /**
     * Unlike getLabel this can give null.
     */
    protected static String getAltTitle() {
        return names[1];
    }

    public static boolean isFlagOn() {
        return statusShown;
    }

    public static void setFlagOn(boolean on) {
        statusShown = on;
    }

    /**
     * Reuses the parent's next entry unless the parent has expired, navigation is under way, or
     * the entry was last used more than 600000 ms ago. While navigating it steps to the next
     * allowed URL and returns null when the list runs out; the chosen node inherits the parent's
     * anchors so both resolve to the same record.
     */
    public static synchronized Record openConnection(Object[] fields, int[] values, BrowserView parent) {
        BrowserView link = null;
        if (parent != null) {
            link = parent.getNextEntry();
        }
        if (link != null && parent.hasBackground) {
            link.disconnect(false);
            link = null;
        }
        if (Config.navigating) {
            if (link != null) {
                link.disconnect(false);
                link = null;
            }
            if (Config.secureMode) {
                Config.fetchMode = 2;
            }
            do {
                boolean keepGoing;
                if (Config.retryCount > 0) {
                    keepGoing = true;
                } else if (Config.gatewayIndex != Config.currentGateway && Config.navigating) {
                    keepGoing = true;
                } else {
                    keepGoing = false;
                }

                Config.navigating = keepGoing;

                if (!keepGoing) {
                    break;
                }
                // An http address with skipNext set is kept for one more try, with skipped marking
                // that the retry has been used.
                if (Config.gatewayIndex >= 0 && Config.gatewayUrls[Config.gatewayIndex].startsWith("http://")) {
                    if (Config.skipNext && !Config.skipped) {
                        Config.skipped = true;
                    } else {
                        Config.gatewayIndex += 1;
                        Config.skipped = false;
                    }
                } else {
                    Config.gatewayIndex += 1;
                    Config.skipped = false;
                }

                Config.skipNext = false;
                // Running off the end resets gatewayIndex to -1 and gives no request.
                if (Config.gatewayIndex >= Config.gatewayUrls.length) {
                    Config.gatewayIndex = -1;
                    return null;
                }
                // Skip addresses the current fetch mode does not allow
            } while (Config.gatewayUrls[Config.gatewayIndex].startsWith("socket://")
                    ? Config.fetchMode == 2 && (Config.retryCount != 2 || Config.secureMode)
                    : Config.fetchMode == 1 && Config.retryCount != 2);

            // The newly chosen address becomes the start, and the shared data, the parent's
            // pending tail and the tables are cleared.
            Config.currentGateway = Config.gatewayIndex;
            sessionToken = null;
            if (parent != null) {
                parent.setPrevEntry(null);
            }
            resetTables();
            Config.requestRefresh(false);

        } else {
            if (link != null) {
                BrowserView entry = Registry.findById(Registry.idOf(parent.tabKey));
                long lastUsed = entry != null ? entry.lastUsed : -1L;
                // A missing record yields -1, which always counts as too old.
                if (System.currentTimeMillis() - lastUsed > 600000L) {
                    link.disconnect(false);
                    link = null;
                }
            }
        }

        if (parent != null) {
            parent.setLastUsed(System.currentTimeMillis());
        }
        if (link == null) {
            link = new BrowserView();
            // Only socket addresses are stored as the parent's reusable next entry.
            if (Config.gatewayUrls[Config.currentGateway].startsWith("socket://") && parent != null) {
                parent.setNextEntry(link);
            }
        }

        if (parent != null) {
            link.tabIndex = parent.tabIndex;
            link.tabKey = parent.tabKey;
            link.compact = parent.compact;
        }
        return link.buildRequest(fields, values);
    }

    public static String getCurrentUrl() {
        return Config.gatewayUrls[Config.max(0, Config.currentGateway)];
    }

    /**
     * Font indexes 6 and up draw bitmap glyphs in the current color, adding each glyph's advance
     * to x. Lower indexes use the device font with its baseline offset, and anchor 20 is
     * Graphics.TOP | Graphics.LEFT.
     */
    public static void drawChars(Graphics g, int fontIndex, char[] chars, int start, int size, int x, int y) {
        int font = Config.resolveFont(fontIndex);
        if (font >= 6) {
            BrowserView glyphs = pickFont(font);
            glyphs.selectColor(g.getColor());

            for (int i = start; i < start + size; ++i) {
                int advance = glyphs.drawGlyph(g, chars[i], x, y);
                x += advance;
            }
        } else {
            g.setFont(Config.fonts[font]);
            if (Config.useStringDraw) {
                g.drawString(new String(chars, start, size), x, y + Config.fontYOffset[font], 20);
            } else {
                g.drawChars(chars, start, size, x, y + Config.fontYOffset[font], 20);
            }
        }

    }

	public static void drawPanel(Graphics g, int x, int y, int width, int height) {
		drawPanel(g, x, y, width, height, false);
	}

	public final boolean hasBorder() {
		return hasBorder;
	}

	// Base geometry of the view (full page area, or the compact one); the constructor uses its own flag.
	public final void layout() {
		layout(compact);
	}

	public final void layout(boolean compact) {
		resize(compact);
	}

	// Y of the focus in the view, where an editor opened from it lines up (0 on a new page).
	public final void setFocus(int y) {
		selection = y;
	}

	public final void refreshMatches(boolean resetSelection) {
		updateSuggestions(resetSelection);
	}

	/*
	 * Address bar metrics for paintContent: the text and its widths up to the caret, of the pending
	 * character and in all, the text scroll that keeps the caret inside the field, and the dropdown
	 * rows that fit below the bar with the highlighted one among the shown rows.
	 */
	public final void layoutText() {
		name = input.toString();
		charBuf = name.toCharArray();
		int rows = Config.suggestions.size();
		int room = (fieldWidth = viewWidth - 10) - (iconWidth = hasFlag(16) && measured && !hasEditor ? defaultIcon.getWidth() + 4 : 0) - 4;
		caretOffset = Config.substringWidth(0, charBuf, 0, Config.min(cursorPos, charBuf.length));
		pendingWidth = pendingChar != -1 ? Config.stringWidth(0, String.valueOf((char) pendingChar)) : 0;
		inputWidth = Config.charsWidth(0, charBuf);
		if (caretOffset + pendingWidth + textScroll > room) {
			textScroll = room - caretOffset - pendingWidth;
		}
		if (caretOffset + textScroll < 0) {
			textScroll = -caretOffset;
		}
		textScroll = Config.min(0, Config.max(textScroll, room - inputWidth - pendingWidth));
		labelWidth = borderWidth3 + 10;
		maxScroll = scrollDelta = Config.min(rows, (Registry.screenHeight - totalLength - labelWidth - Registry.softBarHeight - 4) / Config.max(heightCache, 1));
		listHeight = rows == 0 ? 0 : scrollDelta * heightCache + 2;
		if (suggestionIndex >= 0 && suggestionIndex < firstSuggestion) {
			firstSuggestion = suggestionIndex;
		} else if (suggestionIndex >= firstSuggestion + scrollDelta) {
			firstSuggestion = suggestionIndex - scrollDelta + 1;
		}
		firstSuggestion = Config.clamp(firstSuggestion, 0, Config.max(rows - scrollDelta, 0));
		Browser.canvas.repaint();
	}

	// frames: a frame still loading for this view stops as well.
	public final void stopLoading(boolean immediate, boolean frames) {
		stopLoading(immediate);
		if (frames && frame != null && frame != page) {
			frame.stop(immediate);
		}
	}

	// Y of the selected row in the view, beside which a submenu opens.
	public final int getSelectedY() {
		return page != null ? getFocusY() : 0;
	}

	// Part of the view above its page: the address bar of a text field view, with bars the title and status bars too.
	public final int headerHeight(boolean bars) {
		return (hasFlag(16) ? labelWidth : 0) + (bars ? Browser.canvas.headerHeight : 0);
	}

	// Row of the focused entry: the index of a list item link ("bookmark:3", "history:5"), else the link's position.
	public final int getFocusIndex() {
		String url;
		int row;
		if (page == null) {
			return -1;
		}
		return (url = page.getSelectedUrl()) != null && (row = Config.itemIndex(url)) >= 0 ? row : page.focusIndex;
	}

	public final int selectedRow() {
		return getFocusIndex();
	}

	public final int engineIndex() {
		return getFocusIndex();
	}

	// After a setting or list change: the views are laid out again and the page is fetched again in place.
	public final void refresh() {
		Browser.canvas.updateLayout(true, Browser.canvas.layoutMode);
		refresh(false);
	}

	public final void refresh(boolean force) {
		reloading = true;
		reload(force, false);
	}

	public final void update() {
		refresh(false);
	}

	public final void scroll(int dx, int dy) {
		if (hasFlag(16)) {
			textScroll = Config.min(0, textScroll - dx);
			Browser.canvas.repaint();
		} else if (page != null) {
			page.scrollBy(dx, dy, true, true);
		}
	}

	// The page is drawn again in full (the off-screen buffer too) before a field opens over it.
	public final void refreshPage() {
		started = true;
		Browser.canvas.repaint();
	}

	// Internal screen screen; without one (-1) this view comes to the front for the page id it opens next.
	public final void showScreen(int screen, int id) {
		if (screen >= 0) {
			Config.openScreen(screen);
			return;
		}
		Browser.canvas.selectView(this);
	}

	// The internal page of command id, loaded in this view without dispatching the command again.
	public final void openCommand(int id) {
		loadWith(Config.commandUrl(id), null, null, null);
	}

	public final void openLocal(String url) {
		Config.panel(mode).owner = this;
		loadWith(url, null, null, null);
	}

	public final void load(String url, String title, String extra) {
		loadWith(url, title, extra, null);
	}

	// History entry [0] url, [1] title, [3] the string sent with the request, [10] form parameters.
	public final void loadWith(String url, String title, String extra, Hashtable params) {
		Object[] entry = new Object[12];
		entry[0] = url;
		entry[1] = title;
		entry[3] = extra;
		entry[7] = new int[6];
		entry[10] = params;
		navigateTo(entry, null, false, false, false);
	}

	// Commands the client leaves to the server (45080, 45081, 45091, ...): the page of the command.
	public final void sendPending() {
		openCommand(lastCommand);
	}

	// Page form sent to the page's address, after extra ("a=").
	public final void submitForm(String extra) {
		if (page == null) {
			return;
		}
		StringBuffer query = new StringBuffer(extra != null ? extra : "");
		for (Enumeration keys = page.formValues.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			query.append(query.length() == 0 ? "" : "&").append(Config.urlEncode(key)).append('=')
					.append(Config.urlEncode((String) page.formValues.get(key)));
		}
		String url = page.getAddress();
		navigate(Config.concat(url, url.indexOf('?') < 0 ? "?" : "&", query.toString()), null, null);
	}

	// 5 and 6 zoom in and out by a step; 1 and 2 (plus step) set the level; below 0 the default level.
	public final void changeZoom(int mode, int step) {
		if (page == null) {
			return;
		}
		if (mode == 5 || mode == 6) {
			page.zoom(mode == 5);
			return;
		}
		page.zoom = mode < 0 ? 1 : Config.clamp(mode + step, 0, 2);
		page.relayout();
	}

	// The focused entry of list swaps places with its neighbour delta rows away; the list is saved and shown again.
	public final void moveSelection(Vector list, int delta) {
		int row = getFocusIndex();
		if (list == null || row < 0 || row + delta < 0 || row + delta >= list.size()) {
			return;
		}
		Object entry = list.elementAt(row);
		list.setElementAt(list.elementAt(row + delta), row);
		list.setElementAt(entry, row + delta);
		if (list == Config.searchEngines) {
			Config.searchEnginesChanged = true;
		}
		Config.saveList(list, true);
	}

	// Saves the session (the address of every tab); with lists, every list store too.
	public final void saveState(boolean lists) {
		if (lists) {
			Config.saveAll();
		}
		Browser.canvas.storeState();
		Config.saveState(Browser.canvas.state);
	}

	// Address of the current link or file (statusDetail): a file of a local page gets its panel folder.
	public final String buildPath(boolean external) {
		String path = Config.hasText(statusDetail) ? statusDetail : page != null ? page.getAddress() : "";
		if (!external && page != null && page.localFile && path.indexOf(':') < 0) {
			path = Config.concat("file:///", Config.panel(mode).getDirectory(), path);
		}
		return external ? Config.toExternal(path, false) : path;
	}

	public final void editBookmark(SyncTree tree, int index) {
		Object[] row;
		if ((row = (tree = tree != null ? tree : Config.bookmarks).getRow(index)) != null) {
			editEntry(tree, row, 45092);
		}
	}

	// A new row for url (the page without one) in the folder the view shows, edited before it is added.
	public final void addBookmark(String url, SyncTree tree) {
		Object[] row = Config.newEntry(true, false);
		tree = tree != null ? tree : Config.bookmarks;
		row[0] = url != null ? url : page != null ? page.getAddress() : "";
		row[1] = url == null && page != null ? page.getTitle() : row[0];
		row[3] = new Integer(8);
		row[5] = new Integer(97);
		row[9] = tree.getStoredPath(tabKey);
		editEntry(tree, row, 53);
	}

	// Edit dialog (an overlay) with the page of command id for row of tree; confirming it stores buildEntry().
	private void editEntry(SyncTree tree, Object[] row, int id) {
		Browser.canvas.showPopup("", null, 8, this);
		BrowserView dialog = Browser.canvas.overlay;
		dialog.setList(tree);
		dialog.setEntry(row);
		dialog.loadWith(Config.commandUrl(id), null, Config.concat((String) row[1], "\0", (String) row[0]), null);
	}

	public final SyncTree getList() {
		return getListener();
	}

	public final void setList(SyncTree list) {
		setListener(list);
	}

	public final void setEntry(Object[] entry) {
		setData(entry);
	}

	// Position of the edited entry in its list, -1 for a new one.
	public final int entryIndex() {
		SyncTree list = getList();
		Object[] entry = getData();
		return list == null || entry == null || list.nodes == null ? -1 : list.nodes.indexOf(entry);
	}

	// The edited entry (a copy) with the dialog's form values: "a" title, "b" address.
	public final Object[] buildEntry() {
		Object[] entry = getData();
		String value;
		entry = entry != null ? Config.copyEntry(entry) : Config.newEntry(true, false);
		if ((value = (String) page.formValues.get("b")) != null) {
			entry[0] = value;
		}
		if ((value = (String) page.formValues.get("a")) != null) {
			entry[1] = value;
		}
		return entry;
	}

	// A folder row is entered (the list shows its rows), any other row opened.
	public final void openBookmark(SyncTree tree, int index) {
		Object[] row;
		if ((row = (tree = tree != null ? tree : Config.bookmarks).getRow(index)) == null) {
			return;
		}
		if (tree.assignPath(index, tabKey)) {
			refresh(false);
		} else {
			Browser.canvas.open(Config.concat("ext:", (String) row[0]));
		}
	}

	// Cut rows move into the folder the view shows; copied rows are added there as new rows.
	public final void pasteBookmark(SyncTree tree) {
		tree = tree != null ? tree : Config.bookmarks;
		if (tree.cutMode) {
			moveSelectedRows(tree, getFocusIndex());
		} else {
			if (!tree.hasSelection && tree.savedIndex >= 0) {
				tree.selectedIds.addElement(new Integer(tree.savedIndex));
			}
			for (int i = 0; i < tree.selectedIds.size(); i++) {
				Object[] row = tree.getRow(((Integer) tree.selectedIds.elementAt(i)).intValue());
				if (row != null) {
					(row = Config.copyEntry(row))[9] = tree.getStoredPath(tabKey);
					row[7] = new byte[16];
					row[8] = new byte[16];
					tree.addNode(row);
				}
			}
			tree.clearSelection(true);
			Config.saveList(tree.nodes, true);
		}
		tree.editing = false;
		tree.clipboard = null;
	}

	// Forward in the back stack.
	public final void advanceUrl() {
		goHistory(1, 0);
	}

	public final void goBack() {
		goHistory(-1, 0);
	}

	// One folder up in the bookmark or saved-page list (45073, 12338), else in the file list or panel.
	public final void goUp(int pageCommand) {
		handleKeyEvent(pageCommand == 45073 || pageCommand == 12338 ? pageCommand : 8200);
	}

	// Popup menu with the server's page of the menu command (92, 93, 96).
	public final void openMenu() {
		Browser.canvas.showPopup("", null, 2, this);
		if (Browser.canvas.top.parent == this) {
			// the address of the page below goes with the request (field 45): the menu offers its commands
			Browser.canvas.top.loadWith(Config.commandUrl(lastCommand), null, page != null ? page.url : null, null);
		}
	}

	public final void showHistory() {
		Config.openScreen(Config.listId(Config.history));
	}

	// The page as text, a record a line (the gateway's page format is binary).
	public final void showSource() {
		if (page != null && page.content != null) {
			Config.showDialog(27, page.source());
		}
	}

	public final void showProperties(int pageCommand) {
		if (hasActiveWindow()) {
			Config.panel(mode).showInfo();
		} else {
			showPageInfo(pageCommand);
		}
	}

	public final void showPageInfo(int pageCommand) {
		if (page != null) {
			Registry.showMessage(-1, Config.concat(page.getAddress(), "\n", Config.formatSize(page.content != null ? page.content.length : 0)), page.getTitle());
		}
	}

	// Address of the focused link.
	public final void showDetails() {
		String url;
		if (page != null && (url = page.getSelectedUrl()) != null) {
			Registry.showMessage(-1, url, page.getTitle());
		}
	}

	/*
	 * Dialog buttons on a page that is not the active dialog: OK (113) runs the action of the page's
	 * command (find, sync, exit, the edit and list actions, then the general ones through
	 * unhandled), Cancel (114) the download or the general cancel, 116 the back step.
	 */
	public final void confirm(int pageCommand) {
		// OK of the Colours dialog keeps its colours: the options are written with them at exit
		Config.optionsDirty |= pageCommand == 535;
		if (pageCommand == 12332) {
			handleFind(pageCommand);
		} else if (pageCommand == 17462) {
			handleSync();
		} else if (pageCommand == 60 || pageCommand == 53344) {
			handleExit(pageCommand);
		} else {
			handleEdit(pageCommand);
		}
	}

	public final void cancel(int pageCommand) {
		if (pageCommand == 531 || pageCommand == 126 || pageCommand == 53292 || pageCommand == 53293) {
			handleDownloads(pageCommand);
		} else {
			handleCancel(pageCommand);
		}
	}

	public final void dismiss(int pageCommand) {
		handleBack(pageCommand);
	}

	// A command no edit or list action knows goes to the general handlers once; after that the view closes.
	public final void unhandled() {
		if (!fallback && page != null) {
			fallback = true;
			handleCommand(Config.commandId(page.url));
			fallback = false;
			return;
		}
		close(-1, 0);
	}

	// The text of the prompt goes to what asked for it (121), or is dropped (122).
	public final void acceptInput(int pageCommand) {
		if (Config.inputHandler != null) {
			Config.inputHandler.returnToBrowser();
		}
		Browser.canvas.close(this);
	}

	public final void rejectInput(int pageCommand) {
		if (Browser.canvas.inputTarget != null) {
			Browser.canvas.inputTarget.awaitingInput = false;
		}
		if (Config.inputHandler != null) {
			Config.inputHandler.dismiss();
		}
		Browser.canvas.close(this);
	}

	// The page as read, in the chosen folder (FileUtil.directory, else panel 0's) under name.
	public final void saveAs(String name) {
		FileStore store = Config.getFileStore();
		Connection c = null;
		if (page == null || page.content == null || store == null || !Config.hasText(name)) {
			return;
		}
		try {
			c = store.openFileWithMode(FileUtil.toUrl(Config.concat(new FileUtil(name).getBaseDirectory(), name)), javax.microedition.io.Connector.READ_WRITE);
			store.writeBytes(c, page.content);
		} catch (Exception e) {
			Registry.showError(e.toString());
		} finally {
			Config.close(c);
		}
	}

	public final void exportPage() {
		String name;
		if (page != null) {
			saveAs(Config.concat(Config.hasText(name = FileUtil.baseName(page.getAddress())) ? name : "index", ".opg"));
		}
	}

	// Bookmarks, speed dial and search engines into a Netscape bookmark file in the chosen folder.
	public final void exportBookmarks(SyncTree tree) {
		(Config.pendingSync = new BookmarkSync(new FileUtil("bookmarks.htm"))).start(27);
	}

	// From the .htm file focused in the folder list.
	public final void importBookmarks(SyncTree tree) {
		Browser.canvas.focusedLink.record(true);
		FileUtil file = new FileUtil(null);
		file.pendingPath = FileUtil.baseName(FileUtil.toPath(Config.hasText(statusDetail) ? statusDetail : page != null && page.getSelectedUrl() != null ? page.getSelectedUrl() : ""));
		(Config.pendingSync = new BookmarkSync(file)).start(28);
	}

	// The address field comes back to the front.
	public final void restore() {
		Browser.canvas.selectView(this);
		layoutChildren();
	}

	// Shows page again without a new history entry, with the view's restoring flag image; reload fetches it again.
	public final void restore(Page page, boolean image, boolean reload) {
		hasImage = image;
		if (page != null && page != this.page) {
			navigate(page, true, false);
			attachPage(page);
		}
		if (reload) {
			refresh(false);
		}
	}

	// A page shown in this view (a finished frame, or a page found again) is laid out and drawn.
	public final void attachPage(Page page) {
		if (frame == page) {
			frame = null;
		}
		layoutChildren();
		// the off-screen buffer holds the old page: the new one is drawn in full (and slides in)
		refreshPage();
	}

	/*
	 * Closes this view when it is a menu, dialog or field; a tab's page view instead steps back
	 * delta entries (-2 also drops the entries after it) or, with nothing to go back to, opens the
	 * command next (none when 0 or less).
	 */
	public final void close(int delta, int next) {
		if (Browser.canvas.close(this)) {
			return;
		}
		if (canGo(delta == -2 ? -1 : delta)) {
			goHistory(delta, 0);
		} else if (next > 0) {
			navigate(Config.commandUrl(next), null, null);
		}
	}

	// Command id runs once the page this view is loading is shown, without one at once.
	public final void queueCommand(int id) {
		if (frame != null && frame.isLoading()) {
			frame.queue.post(id);
		} else {
			handleCommand(Config.commandUrl(id), null, null, null);
		}
	}

	// The check box of a dialog page: form value "c" is "1".
	public final boolean isChecked() {
		return page != null && "1".equals(page.formValues.get("c"));
	}

	// Cache entries were removed: the dialog closes and the cache list shows again.
	public final void afterCacheChange() {
		close(-1, 0);
		Config.notifyChange(12358);
	}

	// After moving rows (reloading set: no slide), the list view closes when asked and its page is fetched again.
	public final void cleanup(boolean reload, boolean closeView) {
		if (closeView) {
			close(-1, 0);
		}
		if (reload) {
			reload(true, false);
		}
	}

	public final boolean isState(int state) {
		return this.state == state;
	}

	public final void setVisible(boolean visible) {
		hidden = !visible;
		if (page != null) {
			page.setVisible(visible);
		}
	}

	// A key event (event 6: down) for this view.
	public final void postEvent(int event, int action) {
		handleCommand(event, action);
	}

	/*
	 * After the page is drawn: the old page of a page switch (its snapshot in the buffer) slides out
	 * while the new one moves in by the shift rowCount, from slideShift down to 0 in 300 ms, one
	 * full buffer redraw per step; then the dim goes back over the page.
	 */
	public final void advanceSlide() {
		if (rowCount != 0) {
			rowCount = slideShift * Config.max(0, 300 - ((int) System.currentTimeMillis() - slideStart)) / 300;
			started = true;
			Browser.canvas.repaint();
		} else {
			CommandTask.running = false;
		}
		refreshDim();
	}

	// BookmarkSync: the position of the list of this view (the bookmarks when it has none).
	public final void savePosition(int selection, int path) {
		SyncTree list = getListener();
		(list != null ? list : Config.bookmarks).savePosition(selection, path);
	}

/*
 * run() does the job of the role the instance was built for, told apart by linkCount: 6 the gateway connection (send,
 * hello reply, receive loop), 8 the closing of a detached link, the others the background jobs the
 * view commands start (2 cwd:, 4 a deleted feed, 5 search, 7 set:, 12 get:, 0, 9, 11 and 13 for
 * commands 135, 140, 60 and 53345).
 */

	public final void run() {
		switch (linkCount) {
			case 6: {
				// The thread that finds no reader on the link reads it; the others only send.
				boolean reader = false;
				try {
					synchronized (this) {
						if (connection == null) {
							connection = javax.microedition.io.Connector.open(getCurrentUrl(),
									javax.microedition.io.Connector.READ_WRITE, true);
							if (connection instanceof HttpConnection) {
								((HttpConnection) connection).setRequestMethod(HttpConnection.POST);
							}
							output = ((javax.microedition.io.StreamConnection) connection).openDataOutputStream();
						}
					}
					// an upload goes out unlocked, so that cancelRequest can stop it between chunks
					sendUploads();
					synchronized (this) {
						// a packet another thread sent, or a failed link dropped, leaves nothing to read for
						if (rawStream == null) {
							return;
						}
						flushOutput();
						if (heightCache != 0) {
							return;
						}
						heightCache = 1;
						reader = true;
					}
					if (inputStream == null) {
						inputStream = ((javax.microedition.io.StreamConnection) connection).openDataInputStream();
					}
					if (!measured) {
						// Hello reply, plain: u16 word count and the words of the server modulus,
						// the same for the signature, then the 64-bit server time. The link stays
						// open and the request is failed with bit 4 so that it is sent again with
						// the keys made from this.
						int[][] words = new int[2][];
						for (int k = 0; k < 2; k++) {
							words[k] = new int[inputStream.readUnsignedShort()];
							for (int i = 0; i < words[k].length; i++) {
								words[k][i] = inputStream.readInt();
							}
							Config.addReceived(2 + (words[k].length << 2));
						}
						Config.clockMs = inputStream.readLong();
						Config.addReceived(8);
						serverModulus = words[0];
						serverSignature = words[1];
						failPending(4);
						return;
					}
					receiveLoop(false);
				} catch (Throwable t) {
					// A link that failed before this thread's packet was out makes the next request
					// try the next address.
					if (!reader) {
						Config.navigating = true;
					}
					synchronized (this) {
						failPending(1);
						disconnect(false);
						// The next request on this object opens a new link with a new preamble; the
						// link is let go in one step, so a request built meanwhile sees all of it.
						measured = false;
						suspended = false;
						maxScroll = 0;
						iconWidth = 0;
						if (reader) {
							heightCache = 0;
							reader = false;
						}
					}
				} finally {
					if (reader) {
						heightCache = 0;
					}
				}
				return;
			}
			case 8:
				// Streams and connection handed over by closeConnection; closing may block.
				Config.close(closingOutput);
				Config.close(closingInput);
				Config.close(closingConnection);
				return;
			case 2:
				// cwd: the folder chooser shows the new directory
				child.reload(true, false);
				return;
			case 4:
				// the deleted feed's cached copy goes too
				if (Browser.canvas.cacheManager != null) {
					Browser.canvas.cacheManager.removeEntry(name, null);
				}
				return;
			case 5:
				// search once no file job runs any more
				FileUtil.isAvailable(true);
				child.navigate(Config.commandUrl(135), null, null);
				return;
			case 7:
				// set: settings and lists are stored off the UI thread
				Config.saveSettings();
				return;
			case 12:
				// get: the argument is loaded in the owner view
				indexChannel.navigate(host, null, null);
				return;
			case 0:
				// command 135 (the search page, as openSearch loads it) once the dialog has closed
				Browser.canvas.open(Config.commandUrl(135));
				return;
			case 11:
				// OK of the folder chooser (page 60) finishes it, as its command 116 does
				ackChannel.page.finish(false);
				return;
			case 9:
			case 13:
				// commands 140 and 53345 load the page of the command, as CommandTask 31 does for 49
				ackChannel.navigate(Config.commandUrl(linkCount == 9 ? 140 : 53345), null, null);
				return;
		}
	}

	/**
	 * The prevEntry of the record for this node, the inflate source kept between connections.
	 */
	private BrowserView getPrevEntry() {
		BrowserView e = Registry.findById(Registry.idOf(tabKey));
		return e != null ? e.prevEntry : null;
	}

	public final int getPosition() {
		return position;
	}

	/**
	 * Starts the idle time checkTimeout measures, in milliseconds.
	 */
	private void resetTimer(int timeout) {
		rowCount = timeout;
		stamp = System.currentTimeMillis();
	}

	private static RuntimeException rethrow(Throwable t) {
		if (t instanceof RuntimeException) {
			return (RuntimeException) t;
		}
		if (t instanceof Error) {
			throw (Error) t;
		}
		return new RuntimeException(t.toString());
	}

	// a frame still loading behind the shown page: the time its entry was made, else -1
	private long pendingSince() {
		if (frame != null && frame != page && frame.isLoading()) {
			return ((Long) frame.getArgs()[11]).longValue();
		}
		return -1L;
	}

	private void cancelPending(boolean immediate) {
		frame.stop(immediate);
	}
}
