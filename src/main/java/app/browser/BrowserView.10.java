/*
 * Draws text, framed boxes and tooltips for the browser canvas, measures glyph widths and
 * serialises font metrics into bodyBytes. drawText draws system fonts (indices below 6) directly
 * and otherwise draws glyph by glyph through the BrowserView instance chosen by pickFont.
 * initFontCache writes per-font line metrics and sample widths into the shared bitStream and
 * passes each record to update, and can append width tables built by encodeGlyphs and writeBits,
 * which share bit state held in Config. initStatics must run first, because it fills the tables
 * and sets the -1 sentinels that drawTooltip relies on.
 */
package app.browser;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Among other things: text and tooltip drawing, glyph width measurement and encoding,
// font setup and static initialisation.
public final class BrowserView implements Runnable {
	
	public static BrowserView current;
	
	public static Vector entries;
	
	private static int[] roundConstants;
	
	private static int[] keyWords;
	
	private static BrowserView lastNode;
	
	public static String[] labels;
	
	private static String[] altLabels;
	
	private static Object[] cacheValues;
	
	private static int[] frameIndexes;
	
	protected static byte[] buffer;
	
	private static int[] lengthBase;
	
	private static int[] distBase;
	
	private static byte[] seed;
	
	public static BrowserView active2;
	
	public static BrowserView dragTarget;

	/**
	 * Shared output stream for initFontCache, encodeGlyphs and writeBits; it is non-null only
	 * while initFontCache runs.
	 */
	public static ByteArrayBuffer bitStream;

	public static int charCount;

	public static Display2 screen;

	/**
	 * Result of initFontCache; when initOnly is false it holds exactly the 32 bytes written by
	 * finish.
	 */
	public static byte[] bodyBytes;

	/**
	 * This field, codeTable and glyphOffsets are all released together by resetTables.
	 */
	public static int[] glyphAdvance;

	public static byte[] codeTable;

	public static int[] glyphOffsets;

	public static boolean isBusy;

	public static String lastUrl;

	public static String baseUrl2;

	public static String currentUrl;

	public static int bestIndex;

	/**
	 * This field, acceptedRev and lastIndex start at -1 in initStatics, and drawTooltip treats -1
	 * as not yet recorded.
	 */
	public static int pendingCount;

	public static int acceptedRev;

	public static int lastIndex;
	
	/**
	 * Scratch image reused by glyphWidth for every off-screen measurement; it is created on first
	 * use.
	 */
	public static Image emptyImage;

	public boolean ready;

	public Vector items;

	public int mode;

	public boolean pending;

	public int offset;

	public Page page;

	public int index;

	public int total;

	private boolean stopped;

	public int rangeStart;

	public int rangeEnd;

	public boolean visible;

	private String label;

	public boolean active;

	public boolean interrupted;

	/**
	 * The repeating task currently scheduled by setActive, or null; there is never more than one.
	 */
	public CommandTask layoutBox;

	public static void drawText(Graphics gr, int idx, String s, int x, int y, int anchor) {
		int font;
		// Resolved indices below 6 are system fonts, drawn in one call with that font's vertical
		// offset added to y.
		if ((font = Config.resolveFont(idx)) < 6) {
			gr.setFont(Config.fonts[font]);
			gr.drawString(s, x, y + Config.fontYOffset[font], anchor);
			return;
		}
		BrowserView ps = pickFont(font);
		int len;
		if ((len = s.length()) == 0) {
			return;
		}
		// Anchor bit 1 is HCENTER and bit 8 is RIGHT in MIDP Graphics, so x moves back by half or
		// all of the width that ps.hashString gives for the string.
		if ((anchor & 1) != 0) {
			x -= ps.hashString(s) >> 1;
		} else if ((anchor & 8) != 0) {
			x -= ps.hashString(s);
		}
		// The clip is saved here so the loop may narrow it and the final setClip can restore it.
		int clipX = gr.getClipX();
		int clipY = gr.getClipY();
		int clipW = gr.getClipWidth();
		int clipH = gr.getClipHeight();
		ps.selectFrame(gr.getColor());
		for (int i = 0; i < len; i++) {
			// drawGlyph returns the advance of the character, which moves x to the next glyph
			// position.
			int cw = ps.drawGlyph(gr, s.charAt(i), x, y);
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
	public static void initFontCache(boolean initOnly) {
		// A previous non-initOnly run leaves exactly 32 bytes, so a repeat call keeps that result.
		if (!initOnly && bodyBytes != null && bodyBytes.length == 32) {
			return;
		}
		BrowserView ps = new BrowserView((short) 0);
		// A fixed set of sample characters whose widths go into each font's record.
		char c[] = new char[] { ' ', 'm', 'i', '0', 229, 1575, 1503, 936, 1102, 1030, 12353, 19968, 13071 };
		bitStream = new ByteArrayBuffer(32);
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
			bitStream.write(ssize);
			bitStream.write(Config.lineHeightOf(Config.fontSizeOf(i)));
			for (int j = 0; j < c.length; j++) {
				bitStream.write(glyphWidth(i, c[j]));
			}
			// Each font's record is passed to update on its own, and reset empties the stream for
			// the next font.
			ps.update(bitStream.getBuffer(), 0, bitStream.size());
			bitStream.reset();
		}
		// initFonts may switch systemFontsOnly to true if building the font objects throws, and
		// that decides whether appendInt(1) is added.
		initFonts();
		if (!Config.systemFontsOnly) {
			ps.appendInt(1);
		}
		// The stream is sized to 32 bytes before finish fills its buffer, and in the initOnly
		// branch the table records follow those bytes.
		bitStream.setSize(32);
		ps.finish(bitStream.getBuffer());
		if (initOnly) {
			// Each system font record is its index, height and offset, then its widths
			// delta-encoded from code point 1.
			for (int j = 0; j < 6; j++) {
				int offsetX = Config.max(0, Config.lineHeightOf(Config.fontSizeOf(j)) - getAscent(j) - Config.fontYOffset[j]);
				int rfHeight = Config.lineHeightOf(Config.fontSizeOf(j)) - offsetX;
				bitStream.write(j);
				bitStream.write(rfHeight);
				bitStream.write(offsetX);
				encodeGlyphs(j, 1, false);
			}
			if (!Config.systemFontsOnly) {
				// Fonts 6 and 7 take their widths from the BrowserView font objects through
				// byteAt, with charCount - 2 and 2 as header values.
				for (int j = 0; j < 2; j++) {
					bitStream.write(j + 6);
					bitStream.write(charCount - 2);
					bitStream.write(2);
					encodeGlyphs(j, 1, true);
				}
			}
		}
		bodyBytes = bitStream.toByteArray();
		bitStream = null;
		Config.progressCount = -1;
	}

	private static void notifyRegistry() {
		Registry.showMessage(Config.getText(808));
	}

	// Releases the cached tables and restores the first eight bytes of buffer from seed.
	private static synchronized void resetTables() {
		glyphOffsets = null;
		glyphAdvance = null;
		codeTable = null;
		// seed is 32 bytes long from initStatics, so copying its first 8 bytes over buffer always
		// fits.
		System.arraycopy(seed, 0, buffer, 0, 8);
	}

	public static String getHomeUrl(boolean addScheme) {
		Object url = currentUrl;
		if (Config.isEmpty(currentUrl) || Config.isDefaultUrl(currentUrl)) {
			url = "http://";
		} else if (addScheme) {
			url = Config.formatUrl(currentUrl, false);
		}
		return (String) url;
	}

	/**
	 * Fills the box, outlines it, then draws a lighter line one pixel inside along the top and
	 * left edges.
	 */
	public static void drawFrame(Graphics gr, int x, int y, int width, int height) {
		Config.fillBox(gr, x, y, width, height, 16317688);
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
		// Nothing is drawn until two calls have recorded x: the first stores it in pendingCount
		// and returns, the second stores it in acceptedRev and lastIndex, and later calls draw.
		if (pendingCount == -1 || (pendingCount == -1 && pendingCount != x)) {
			pendingCount = x;
		} else if (acceptedRev == -1 || (acceptedRev == -1 && acceptedRev != x)) {
			acceptedRev = x;
			lastIndex = x;
		}
		if (pendingCount == -1 || acceptedRev == -1) {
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
		// If acceptedRev lies below half the screen height minus one line, the box goes above
		// pendingCount; otherwise it goes below acceptedRev + lastIndex + 2. Then it is kept under
		// the header.
		int y = acceptedRev > (Registry.screenHeight >> 1) - titleHeight ? pendingCount - titleHeight * list.length - 2 : acceptedRev + lastIndex + 2;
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
	 * Returns active2 or dragTarget, both of which stay null when systemFontsOnly made initFonts
	 * skip creating them.
	 */
	static BrowserView pickFont(int idx) {
		return Config.useAltFont(idx) ? active2 : dragTarget;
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
		int width = -1;
		// Only when measureGlyphs is set, for code points up to 2047 other than space, since the
		// cache is indexed by code point; a cached -1 means not yet measured.
		if (Config.measureGlyphs && c != 32 && c <= 2047) {
			if (Config.glyphWidthCache[idx][c] != -1)
				return Config.glyphWidthCache[idx][c];
			// The scratch image is 32 pixels wide and as tall as the last configured font.
			width = Config.fonts[Config.fonts.length - 1].getHeight();
			if (emptyImage == null)
				emptyImage = Image.createImage(32, width);
			int font_size = 32;
			Graphics tempGraphics = emptyImage.getGraphics();
			tempGraphics.setColor(16777215);
			tempGraphics.fillRect(0, 0, font_size, width);
			tempGraphics.setColor(0);
			tempGraphics.setFont(Config.fonts[idx]);
			tempGraphics.drawChar((char) c, 0, 0, 20);
			int[] tempArray = new int[font_size * width];
			emptyImage.getRGB(tempArray, 0, font_size, 0, 0, font_size, width);
			// The bottom-right pixel is taken as the background colour.
			int bg_color = tempArray[tempArray.length - 1];
			int st = 0;
			// On finding ink, the loop records its column and jumps to the row start, so each row
			// gives only its rightmost ink column; the width is that column plus 2 (ink ending at
			// column 5 gives 7, and a blank glyph gives 2).
			for (int i = tempArray.length - 1; i >= 0; i--) {
				if (tempArray[i] != bg_color) {
					st = Config.max(i % font_size, st);
					i = i - i % font_size;
				}
			}
			Config.glyphWidthCache[idx][c] = (byte) (st + 2);
			return Config.glyphWidthCache[idx][c];
		}
		return Config.fonts[idx].charWidth((char) c);
	}

	static int getCount() {
		return charCount;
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
	 * bodyBytes, so initFontCache's early return no longer applies; dropFonts is a one-shot
	 * request to discard them.
	 */
	public static void initFonts() {
		try {
			if (!Config.systemFontsOnly) {
				if (dragTarget == null)
					dragTarget = new BrowserView(false);
				if (active2 == null)
					active2 = new BrowserView(true);
			}
		} catch (Throwable t) {
			System.gc();
			Config.systemFontsOnly = true;
			bodyBytes = null;
		}
		if (Config.dropFonts) {
			Config.dropFonts = false;
			dragTarget = null;
			active2 = null;
		}
	}

	// Writes the character widths as deltas with run-length escapes, skipping the unused ranges.
	private static void encodeGlyphs(int idx, int start, boolean bs) {
		int adjustmentWidth = 0;
		int lastValue = Integer.MAX_VALUE;
		int byteValue = 0;
		int runLength = 0;
		BrowserView font = null;
		if (bs)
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
			byteValue = bs ? font.byteAt(start++) : glyphWidth(idx, start++);
			Config.progressCount++;
			int diff = byteValue - adjustmentWidth;
			adjustmentWidth = byteValue;
			int nPrefix = Config.magnitude(diff);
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
			bitStream.write(Config.bitBuffer << 8 - Config.bitCount);
		bitStream.toByteArray();
	}

	private static void writeBits(int value, int numberOfBits) {
		// Bits are packed most significant first, and value is masked to numberOfBits, so negative
		// deltas go out in two's complement. Example: 6 pending bits plus 4 emit one byte and
		// leave 2 pending.
		Config.bitBuffer <<= numberOfBits;
		Config.bitBuffer |= value & (1 << numberOfBits) - 1;
		for (Config.bitCount += numberOfBits; Config.bitCount >= 8;) {
			Config.bitCount -= 8;
			bitStream.write(Config.bitBuffer >> Config.bitCount);
		}
	}

	/**
	 * Width of c in whatever font index 0 resolves to, measured directly for system fonts and read
	 * through byteAt otherwise.
	 */
	private static int charAdvance(int c) {
		int font;
		if ((font = Config.resolveFont(0)) < 6) {
			return glyphWidth(font, c);
		}
		return pickFont(font).byteAt(c);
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
			interrupted = true;
		}
		if (updatePageInView) {
			interrupted = false;
		}
		// The old task is always cancelled first, so at most one repeating task runs; a new one
		// starts at once and repeats every second when interrupt is true.
		Config.cancel(layoutBox);
		layoutBox = null;
		if (active) {
			layoutBox = new CommandTask(28);
			if (newPageInView != null) {
				layoutBox.bind(newPageInView, this);
			}
			Browser.canvas.timer.scheduleAtFixedRate(layoutBox, 0L, 1000L);
		}
	}
	
	public static void initStatics() {
		// Must run before the other static members are used. The app property "key", when present,
		// replaces the built-in hex string for keyWords.
		current = new BrowserView((short) 0);
		entries = new Vector();
		roundConstants = Config.toIntArray(Config.hexToBytes("428a2f9871374491b5c0fbcfe9b5dba53956c25b59f111f1923f82a4ab1c5ed5d807aa9812835b01243185be550c7dc372be5d7480deb1fe9bdc06a7c19bf174e49b69c1efbe47860fc19dc6240ca1cc2de92c6f4a7484aa5cb0a9dc76f988da983e5152a831c66db00327c8bf597fc7c6e00bf3d5a7914706ca63511429296727b70a852e1b21384d2c6dfc53380d13650a7354766a0abb81c2c92e92722c85a2bfe8a1a81a664bc24b8b70c76c51a3d192e819d6990624f40e3585106aa07019a4c1161e376c082748774c34b0bcb5391c0cb34ed8aa4a5b9cca4f682e6ff3748f82ee78a5636f84c878148cc7020890befffaa4506cebbef9a3f7c67178f2"), 0, 256);
		keyWords = Config.toIntArray(Config.hexToBytes(Config.getAppProperty("key") == null ? "c1dd7ab77e2c967746fe10681026c920f864811321bcb8be6bbfa5a03fda4e16c9c8db3af280f7703366e778e93c55e7159a8852d2b1381e521a337f22b1406cddf41a3114aecb4f4bfe79e0c5aa2ba8824fc989cb8bdcbf8ec5cef5176bfd4059f229b91bfa025126b295f9c409e75f6f6415ee094fd7f5dfd395a1f431668c5a08e88de891dc4dd38d4e9aa9b9c00dc604a0428e3aa5a28ccfa75af099147b" : Config.getAppProperty("key")), 0, 160);
		lastNode = new BrowserView((byte)0);
		labels = new String[7-4];
		altLabels = new String[7-4];
		cacheValues = new Object[61];
		frameIndexes = new int[61];
		buffer = new byte[8];
		lengthBase = new int[29];
		distBase = new int[30];
		seed = new byte[32];
		lastUrl = "";
		baseUrl2 = "";
		currentUrl = "";
		bestIndex = -1;
		pendingCount = -1;
		acceptedRev = -1;
		lastIndex = -1;
	}
}
