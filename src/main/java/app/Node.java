/*
 * Wraps a character buffer into display lines and paints them, optionally adding a right-aligned
 * column decoded from hex digits on each line. It also draws panels and bevels, keeps two label
 * tables, draws text with either bitmap or device fonts, and picks a connection by stepping
 * through Config.urls. initKeys uses the cube-mod arithmetic to check a signed block and to build
 * codeTable. Per-connection state lives on a record found through Registry, by lookup(this) or by
 * an id derived from anchorY2, so those accessors return defaults or do nothing when no record is
 * found. initLines must run before layoutLines, and layoutLines before paint, because each relies
 * on arrays or rowHeight set by the one before.
 */
package app;

import java.util.Vector;
import javax.microedition.io.ContentConnection;
import javax.microedition.lcdui.Graphics;

public final class Node implements Runnable {

    public static Node current;
    public static Vector entries;
    /**
     * Modulus that glyphAdvance is cubed against in initKeys.
     */
    private static int[] keyWords;
    private static Node lastNode;
    public static String[] labels;
    private static String[] altLabels;
    protected static byte[] buffer;
    private static byte[] seed;
    public static Node active;
    public static byte[] nodeData;
    public static Display2 screen;
    /**
     * Block checked by initKeys; set to null once the check passes, so the check runs only once.
     */
    public static int[] glyphAdvance;
    public static byte[] codeTable;
    /**
     * Modulus used to build codeTable; its word count also fixes the byte length of the padded
     * block.
     */
    public static int[] glyphOffsets;
    public static int counter;
    public static boolean busyFlag;
    public static byte[] cookieBytes;
    public static boolean autoLoadEnabled;
    public static int pendingCount;
    public boolean cached;
    public String[] altNames;
    public Vector children;
    public int attempt;
    public boolean enabled;
    public boolean selected;
    public boolean focused;
    public byte kind;
    public Node parent;
    public int top;
    public Page page;
    public int height;
    /**
     * Right edge in pixels; layout and paint treat it as an absolute x, not a width.
     */
    public int viewWidth;
    private boolean busy;
    /**
     * Used as the left x of the text area, both as the starting line width in layoutLines and as
     * the paint origin.
     */
    public int bitCount;
    public int depth;
    public int borderWidth;
    public char[] charBuf;
    public String text;
    public int marginTop;
    public int anchorBase;
    public Vector columns;
    public int pendingState;
    /**
     * Both start at -1; the Registry accessors derive their record id from anchorY2, and
     * openConnection copies both anchors from the parent.
     */
    public int anchorX2 = -1;
    public int anchorY2 = -1;
    private ContentConnection connection2;
    private boolean busy3;
    private Node nextEntry;
    private Node pendingTail;
    private long deadline;
    private String cookie;
    public boolean compact;
    public boolean expired;
    /**
     * Set by layoutLines and used as a divisor in paint, so paint depends on layout having run.
     */
    private int rowHeight;
    /**
     * After layout or paint this holds the number of rows that fit in the height, not a pixel
     * offset.
     */
    public int scrollPos;
    public int firstRow;
    /**
     * Holds the charBuf offset where each line starts, plus one end entry equal to charBuf.length
     * at index cellCount.
     */
    public int[] cellWidths;
    public int cellCount;
    private int fillColor;

    /**
     * Reads the field from the Registry record for this node rather than from this object, and
     * gives null when there is no record.
     */
    public final ContentConnection getConnection() {
        Node rec = Registry.lookup(this, null);
        return rec != null ? rec.connection2 : null;
    }

    public final void setConnection(ContentConnection c) {
        Node rec = Registry.lookup(this, null);
        if (rec != null) rec.connection2 = c;
    }

    public final boolean isBusy() {
        Node rec = Registry.lookup(this, null);
        return rec != null && rec.busy3;
    }

    public final void setBusy(boolean b) {
        Node rec = Registry.lookup(this, null);
        if (rec != null) rec.busy3 = b;
    }

    /**
     * The record is found through anchorY2, so a node whose anchors were copied from a parent
     * shares that parent's next entry.
     */
    private Node getNextEntry() {
        Node e = Registry.findById(Registry.idOf(anchorY2));
        return e != null ? e.nextEntry : null;
    }

    private void setNextEntry(Node r) {
        Node e = Registry.findById(Registry.idOf(anchorY2));
        if (e != null) e.nextEntry = r;
    }

    private void setPrevEntry(Node r) {
        Node e = Registry.findById(Registry.idOf(anchorY2));
        if (e != null) e.pendingTail = r;
    }

    private void setLastUsed(long t) {
        Node e = Registry.findById(Registry.idOf(anchorY2));
        if (e != null) e.deadline = t;
    }

    /**
     * Gives an empty string rather than null when no record exists.
     */
    public final String getCookie() {
        Node e = Registry.findById(Registry.idOf(anchorY2));
        return e != null ? e.cookie : "";
    }

    public final void setCookie(String s) {
        Node e = Registry.findById(Registry.idOf(anchorY2));
        if (e != null) e.cookie = s;
    }

    /**
     * Initial capacity is one slot per ten characters, e.g. 250 chars give 25 slots; layoutLines
     * grows the array when more lines are needed.
     */
    public final void initLines() {
        scrollPos = 0;
        cellCount = 0;
        fillColor = Config.colors[60];
        cellWidths = new int[charBuf.length / 10];
    }

    /**
     * Lines break at CR, LF, CRLF or when the next glyph would pass the right limit. It rebuilds
     * cellWidths from scratch, then clamps firstRow so a full page stays visible.
     */
    public final void layoutLines() {
        if (charBuf == null) {
            return;
        }
        rowHeight = Config.lineHeight(0);
        cellCount = 0;
        int idx = 0;
        if (charBuf.length != 0) {
            do {
                // Grows by 100 spare slots so long texts are not reallocated on every line.
                if (cellCount >= cellWidths.length) {
                    cellWidths = Config.grow(cellWidths, cellCount + 100);
                }
                cellWidths[cellCount++] = idx;
                int pos = idx;
                boolean done = false;
                // Width starts at the left x, so the limit below is compared against an absolute
                // position.
                int accum = bitCount;
                char ch = charBuf[pos];
                while (!done) {
                    // A CR ends the line, and a directly following LF is consumed too, so CRLF
                    // yields one break rather than two.
                    if (ch == '\r') {
                        done = true;
                        pos++;
                        if (pos < charBuf.length - 1) {
                            ch = charBuf[pos];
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
                    if (pos > charBuf.length - 1) {
                        done = true;
                        continue;
                    }
                    ch = charBuf[pos];
                }
                // -1 marks that the buffer has been used up and ends the outer loop.
                idx = pos > charBuf.length - 1 ? -1 : pos;
            } while (idx != -1);
            if (cellCount >= cellWidths.length) {
                cellWidths = Config.grow(cellWidths, cellCount + 1);
            }
            // The end entry lets a row's end be computed from the following start without a
            // special case.
            cellWidths[cellCount] = charBuf.length;
        }
        // This uses firstRow before the clamping below, so the offset reflects the row the view
        // was on.
        page.scrollOffset = firstRow * rowHeight;
        // Whole rows that fit, e.g. height 62 and rowHeight 12 give 5.
        scrollPos = (height - 2) / rowHeight;
        if (cellCount == 0) {
            firstRow = 0;
        } else if (firstRow + scrollPos > cellCount) {
            firstRow = cellCount - scrollPos;
        } else if (firstRow >= cellCount) {
            firstRow = cellCount - 1;
        }
        if (firstRow < 0) {
            firstRow = 0;
        }
        // Two extra rows of slack are added below the text.
        page.contentHeight = (cellCount + 2) * rowHeight;
    }

    /**
     * Gives the charBuf offset of the row after firstRow, capped at the last slot of cellWidths,
     * or 0 when there are no lines.
     */
    public final int nextLineOffset() {
        if (cellCount == 0) {
            return 0;
        }
        int idx = firstRow < cellWidths.length - 1 ? firstRow + 1 : cellWidths.length - 1;
        return cellWidths[idx];
    }

    /**
     * With topOverride -1 the first row comes from page.scrollOffset, otherwise topOverride is the
     * row index. Both firstRow and scrollPos are written back.
     */
    public final void paint(Graphics g, int topOverride) {
        int startX = bitCount;
        int startY = top;
        int right = viewWidth;
        int width = right - startX;
        int avail = height;
        Config.drawBackground(g, startX, startY, width, avail);
        g.setColor(fillColor);
        g.fillRect(startX, startY, width, avail);
        // An empty buffer gets only background and border, which also avoids dividing by
        // rowHeight.
        if (charBuf == null || charBuf.length == 0) {
            Config.drawBorder(g);
            return;
        }
        int firstVisible;
        scrollPos = (avail - 2) / rowHeight;
        if (topOverride == -1) {
            firstVisible = Config.clampIndex(page.scrollOffset / rowHeight);
            firstRow = firstVisible;
        } else {
            firstVisible = topOverride;
            firstRow = firstVisible;
        }
        // When clamping is on, firstRow is pinned to the last line, and scrollOffset is set to
        // that row's pixel offset negated.
        if (Config.clampScroll && firstRow > cellCount - 1) {
            firstRow = cellCount - 1;
            page.scrollOffset = -(cellCount - 1) * rowHeight;
        }
        int yPos = top;
        // Example: firstRow 3 and 5 visible rows draw rows 3 to 7, capped at the last line.
        int lastLine = firstRow + scrollPos - 1;
        if (lastLine > cellCount - 1) {
            lastLine = cellCount - 1;
        }
        StringBuffer hexBuf = new StringBuffer();
        for (int ri = firstRow; ri <= lastLine; ri++) {
            int contentStart = cellWidths[ri];
            int contentEnd;
            // The last row runs to the end of the buffer because there is no next start to
            // subtract from.
            if (ri + 1 >= cellCount) {
                contentEnd = charBuf.length - 1;
            } else {
                contentEnd = cellWidths[ri + 1] - 1;
            }
            int ll = 0;
            for (int ci = contentStart; ci <= contentEnd; ci++) {
                char ch = charBuf[ci];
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
            if (borderWidth == 3 && Config.infoMode != 0) {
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
                int tw = Config.measureChars(1, page.lineChars, 0, decoded.length);
                // Right-aligns the decoded text, leaving 2 pixels plus fontPad before the right
                // edge.
                int xPos = right - 2 - tw - Config.fontPad;
                int drawIdx = 0;
                int drawLen = decoded.length;
                g.setColor(0);
                g.setFont(Config.fonts[1]);
                drawChars(g, 1, page.lineChars, drawIdx, drawLen, xPos, yPos);
            }
            yPos += rowHeight;
        }
        Config.drawBorder(g);
    }

    private static void enableReporting() {
        Config.screenDirty = true;
    }

    /**
     * Returns after resetTables when Config is ready or glyphOffsets is missing. Otherwise it
     * checks glyphAdvance when present, and builds codeTable once if it is null.
     */
    private static synchronized void initKeys() {
        if (Config.isReady() || glyphOffsets == null) {
            resetTables();
            return;
        }
        if (glyphAdvance != null) {
            Node stream = new Node((byte) 0);
            // The cubed block must start 0, 1, be all -1 bytes up to a 0 just before the final
            // 0x20 bytes, and hold nothing else there; any mismatch resets the tables.
            byte[] decoded = Config.intsToBytes(modMultiply(glyphAdvance, keyWords));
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
            // The stream is fed both halves of Config.clockMs and the bytes of glyphOffsets. After
            // finish(decoded), the first 0x20 bytes must equal the last 0x20 bytes.
            stream.appendInt((int)(Config.clockMs >> 32));
            stream.appendInt((int)Config.clockMs);
            byte[] offBytes = Config.intsToBytes(glyphOffsets);
            stream.update(offBytes, 0, glyphOffsets.length << 2);
            stream.finish(decoded);
            for (int i = 0; i < 0x20; ++i) {
                if (decoded[i] != decoded[i + decoded.length - 0x20]) {
                    resetTables();
                    return;
                }
            }
            glyphAdvance = null;
        }
        if (codeTable == null) {
            Node hash = hashOf(seed);
            // Block length matches the modulus: 4 bytes per word of glyphOffsets.
            byte[] data = new byte[glyphOffsets.length << 2];
            // Fill the padding with non-zero bytes
            for (int ii = 2; ii < data.length - 0x20; ++ii) {
                // Repeats until the byte is non-zero, so the 0 placed before the last 0x20 bytes
                // stays the only separator after the header.
                while (data[ii] == 0) {
                    hash.updateMac(data, ii);
                }
            }
            data[0] = 0;
            data[1] = 2;
            data[data.length - 0x20 - 1] = 0;
            // The final 0x20 bytes come from the hash and are handed to lastNode and to the hash
            // itself through setSource before the block is cubed into codeTable.
            hash.updateMac(data, data.length - 0x20);
            lastNode.setSource(data, data.length - 0x20);
            hash.setSource(data, data.length - 0x20);
            int[] keys = Config.bytesToInts(data, 0, data.length);
            keys = modMultiply(keys, glyphOffsets);
            codeTable = Config.intsToBytes(keys);
            counter = 0;
        }
    }

    // Computes a cubed modulo b.
    private static int[] modMultiply(int[] a, int[] b) {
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
                int carry = src.length - 1;
                int sj = shifted.length - 1;
                long borrow = 0;
                long diff;
                do {
                    diff = (src[carry] & 0xFFFFFFFFL) - (shifted[sj--] & 0xFFFFFFFFL) + borrow;
                    src[carry--] = (int)diff;
                    borrow = (int)(diff >> 63);
                } while (sj >= position);
                // Passes any remaining borrow into the higher words of src.
                while (carry >= offset && diff < 0) {
                    diff = (src[carry] & 0xFFFFFFFFL) + borrow;
                    src[carry--] = (int)diff;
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
    public static String getLabel(int index, Node r) {
        if (r != null && r.compact) {
            return altLabels[index] != null ? altLabels[index] : "";
        }
        return labels[index] != null ? labels[index] : "";
    }

    /**
     * Writes only when the value differs. A refresh is requested only for index 1 in the main
     * table, never for the compact table.
     */
    public static void setLabel(Node r, int index, String value, boolean refresh) {
        if (r != null && r.compact) {
            if (altLabels[index] == null || !altLabels[index].equals(value))
                altLabels[index] = value;
        } else {
            if (labels[index] == null || !labels[index].equals(value)) {
                labels[index] = value;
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
        return altLabels[1];
    }

    public static boolean isFlagOn() {
        return autoLoadEnabled;
    }

    public static void setFlagOn(boolean on) {
        autoLoadEnabled = on;
    }

    /**
     * Reuses the parent's next entry unless the parent has expired, navigation is under way, or
     * the entry was last used more than 600000 ms ago. While navigating it steps to the next
     * allowed URL and returns null when the list runs out; the chosen node inherits the parent's
     * anchors so both resolve to the same record.
     */
    public static synchronized Record openConnection(Object[] url, int[] arr, Node parent) {
        Node r = null;
        if (parent != null) {
            r = parent.getNextEntry();
        }
        if (r != null && parent.expired) {
            r.disconnect(false);
            r = null;
        }
        if (Config.navigating) {
            if (r != null) {
                r.disconnect(false);
                r = null;
            }
            if (Config.secureMode) {
                Config.fetchMode = 2;
            }
            do {
                boolean keepGoing;
                if (Config.retryCount > 0) {
                    keepGoing = true;
                } else if (Config.listIndex != Config.listStart && Config.navigating) {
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
                if (Config.listIndex >= 0 && Config.urls[Config.listIndex].startsWith("http://")) {
                    if (Config.skipNext && !Config.skipped) {
                        Config.skipped = true;
                    } else {
                        Config.listIndex += 1;
                        Config.skipped = false;
                    }
                } else {
                    Config.listIndex += 1;
                    Config.skipped = false;
                }

                Config.skipNext = false;
                // Running off the end resets listIndex to -1 and gives no request.
                if (Config.listIndex >= Config.urls.length) {
                    Config.listIndex = -1;
                    return null;
                }
                // Skip addresses the current fetch mode does not allow
            } while (Config.urls[Config.listIndex].startsWith("socket://")
                    ? Config.fetchMode == 2 && (Config.retryCount != 2 || Config.secureMode)
                    : Config.fetchMode == 1 && Config.retryCount != 2);

            // The newly chosen address becomes the start, and the shared data, the parent's
            // pending tail and the tables are cleared.
            Config.listStart = Config.listIndex;
            nodeData = null;
            if (parent != null) {
                parent.setPrevEntry(null);
            }
            resetTables();
            Config.requestRefresh(false);

        } else {
            if (r != null) {
                Node entry = Registry.findById(Registry.idOf(parent.anchorY2));
                long lastUsed = entry != null ? entry.deadline : -1L;
                // A missing record yields -1, which always counts as too old.
                if (System.currentTimeMillis() - lastUsed > 600000L) {
                    r.disconnect(false);
                    r = null;
                }
            }
        }

        if (parent != null) {
            parent.setLastUsed(System.currentTimeMillis());
        }
        if (r == null) {
            r = new Node();
            // Only socket addresses are stored as the parent's reusable next entry.
            if (Config.urls[Config.listStart].startsWith("socket://") && parent != null) {
                parent.setNextEntry(r);
            }
        }

        if (parent != null) {
            r.anchorX2 = parent.anchorX2;
            r.anchorY2 = parent.anchorY2;
            r.compact = parent.compact;
        }
        return r.buildRequest(url, arr);
    }

    public static String getCurrentUrl() {
        int measured = Config.measureIndex(0, Config.listStart);
        return Config.urls[measured];
    }

    /**
     * Font indexes 6 and up draw bitmap glyphs in the current color, adding each glyph's advance
     * to x. Lower indexes use the device font with its baseline offset, and anchor 20 is
     * Graphics.TOP | Graphics.LEFT.
     */
    public static void drawChars(Graphics g, int fontIndex, char[] chars, int start, int size, int x, int y) {
        int font = Config.fontIndex(fontIndex);
        if (font >= 6) {
            Node glyphs = pickFont(font);
            glyphs.selectFrame(g.getColor());

            for (int i = start; i < start + size; ++i) {
                int advance = glyphs.drawGlyph(g, chars[i], x, y);
                x += advance;
            }
        } else {
            g.setFont(Config.fonts[font]);
            if (Config.useStringDraw) {
                g.drawString(new String(chars, start, size), x, y + Config.fontBaselines[font], 20);
            } else {
                g.drawChars(chars, start, size, x, y + Config.fontBaselines[font], 20);
            }
        }

    }
}
