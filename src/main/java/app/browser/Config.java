package app.browser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.control.ToneControl;
import javax.microedition.rms.RecordStore;

/**
 * Static hub shared by the views: utilities, drawing, glyph tables, internal URLs, texts and the
 * address-bar state, and the settings, lists and connection state below.
 */
public final class Config {

	// ---- strings and numbers

	public static int max(int a, int b) { return a > b ? a : b; }
	public static int min(int a, int b) { return a < b ? a : b; }
	// lo wins when hi < lo, so a negative upper bound still gives lo
	public static int clamp(int v, int lo, int hi) { return max(lo, min(v, hi)); }
	public static int absOf(int v) { return v < 0 ? -v : v; }

	public static String concat(String a, String b) { return cat(new String[] { a, b }); }
	public static String concat(String a, String b, String c) { return cat(new String[] { a, b, c }); }
	public static String concat(String a, String b, String c, String d) { return cat(new String[] { a, b, c, d }); }
	public static String concat(String a, String b, String c, String d, String e) { return cat(new String[] { a, b, c, d, e }); }
	public static String concat(String a, String b, String c, String d, String e, String f, String g) { return cat(new String[] { a, b, c, d, e, f, g }); }

	private static String cat(String[] parts) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < parts.length; i++) sb.append(parts[i]);
		return sb.toString();
	}

	public static boolean isEmpty(String s) { return s == null || s.length() == 0; }
	public static boolean hasText(String s) { return s != null && s.length() > 0; }
	public static String safeString(String s) { return s == null ? "" : s; }
	public static boolean startsWithChar(String s, char c) { return s != null && s.length() > 0 && s.charAt(0) == c; }
	public static boolean endsWithChar(String s, char c) { return s != null && s.length() > 0 && s.charAt(s.length() - 1) == c; }
	// suggestion matching ignores case
	public static boolean startsWith(String s, String prefix, int offset) { return s != null && prefix != null && offset >= 0 && s.regionMatches(true, offset, prefix, 0, prefix.length()); }

	/**
	 * Splits s at sep keeping leading and inner empty parts and dropping one trailing empty part:
	 * "/a/b/" gives {"", "a", "b"}, "/" gives {""}. count > 0 gives exactly count entries, padded
	 * with "".
	 */
	public static String[] split(String s, int count, char sep) {
		Vector parts = new Vector();
		int from = 0, at;
		while ((at = s.indexOf(sep, from)) != -1) {
			parts.addElement(s.substring(from, at));
			from = at + 1;
		}
		if (from < s.length()) parts.addElement(s.substring(from));
		int n = count > 0 ? count : parts.size();
		String[] out = new String[n];
		for (int i = 0; i < n; i++) out[i] = i < parts.size() ? (String) parts.elementAt(i) : "";
		return out;
	}

	// Latin-1 through CLDC, Cyrillic by its two blocks
	public static char toLowerCase(char c) {
		if (c >= 0x410 && c <= 0x42F) return (char) (c + 0x20);
		if (c >= 0x400 && c <= 0x40F) return (char) (c + 0x50);
		return c < 0x100 ? Character.toLowerCase(c) : c;
	}

	public static String toLowerCase(String s) {
		char[] cs = s.toCharArray();
		for (int i = 0; i < cs.length; i++) cs[i] = toLowerCase(cs[i]);
		return new String(cs);
	}

	// upper case of one char, the mirror of toLowerCase
	public static char toUpperCase(char c) {
		if (c >= 0x430 && c <= 0x44F) return (char) (c - 0x20);
		if (c >= 0x450 && c <= 0x45F) return (char) (c - 0x50);
		return c < 0x100 && c != 0xDF && c != 0xFF ? Character.toUpperCase(c) : c;
	}

	public static void toUpperCase(char[] cs) { for (int i = 0; i < cs.length; i++) cs[i] = toUpperCase(cs[i]); }

	public static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	// the trailing run of digits: "8" -> 8, "-2" -> -2, "setdti:///3" -> 3; -1 when there is none
	public static int parseIndex(String s) {
		if (s == null) return -1;
		int end = s.length(), start = end;
		while (start > 0 && s.charAt(start - 1) >= '0' && s.charAt(start - 1) <= '9') start--;
		if (start == end || end - start > 9) return -1;
		return start == 1 && s.charAt(0) == '-' ? -Integer.parseInt(s.substring(1)) : Integer.parseInt(s.substring(start, end));
	}

	public static int[] grow(int[] a, int n) {
		int[] b = new int[n];
		System.arraycopy(a, 0, b, 0, min(a.length, n));
		return b;
	}

	// "hh.mm.ss", the form of the player's "--.--.--" placeholder
	public static String formatDuration(long ms) {
		long s = max(0, (int) (ms / 1000L));
		return concat(two(s / 3600), ".", two(s / 60 % 60), ".", two(s % 60));
	}

	private static String two(long v) { return v < 10 ? "0" + v : String.valueOf(v); }

	// keeps a time in the range formatDuration shows (0 .. 99.59.59); applying it twice is harmless
	public static long clampDuration(long t) { return t < 0 ? 0 : t > 359999000L ? 359999000L : t; }

	// digits grouped by three: 1234567 -> "1 234 567"
	public static String formatNumber(long n) {
		String s = String.valueOf(n < 0 ? -n : n);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			if (i > 0 && (s.length() - i) % 3 == 0) sb.append(' ');
			sb.append(s.charAt(i));
		}
		return n < 0 ? "-" + sb : sb.toString();
	}

	public static String formatSize(long bytes) {
		if (bytes < 1024) return concat(String.valueOf(bytes), " B");
		if (bytes < 1048576) return concat(String.valueOf(bytes >> 10), " KB");
		return concat(String.valueOf(bytes >> 20), ".", String.valueOf((bytes & 1048575) * 10 >> 20), " MB");
	}

	// approximate heap size of one row slot
	public static long sizeOf(Object o) {
		if (o == null) return 0;
		if (o instanceof String) return 16 + 2 * ((String) o).length();
		if (o instanceof byte[]) return 12 + ((byte[]) o).length;
		if (o instanceof int[]) return 12 + 4 * ((int[]) o).length;
		if (o instanceof Object[]) {
			long n = 12 + 4 * ((Object[]) o).length;
			for (int i = 0; i < ((Object[]) o).length; i++) n += sizeOf(((Object[]) o)[i]);
			return n;
		}
		return 16;
	}

	public static boolean contains(int x, int y, int[] r) { return r != null && x >= r[0] && y >= r[1] && x <= r[0] + r[2] && y <= r[1] + r[3]; }
	public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) { return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1; }

	// keeps head and tail around "..." so both ends of a long name stay readable
	public static String shorten(String s, int maxChars) {
		if (s == null || s.length() <= maxChars) return s;
		int head = (maxChars - 3 + 1) / 2;
		return concat(s.substring(0, head), "...", s.substring(s.length() - (maxChars - 3 - head)));
	}

	// ---- bytes and encodings

	private static final String HEX = "0123456789abcdef";
	private static final String B64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	public static String toHex(byte b) { return new String(new char[] { HEX.charAt(b >> 4 & 15), HEX.charAt(b & 15) }); }

	public static String toHex(int rgb) {
		char[] cs = new char[6];
		for (int i = 5; i >= 0; i--, rgb >>= 4) cs[i] = HEX.charAt(rgb & 15);
		return new String(cs);
	}

	public static void putInt(int v, byte[] b, int off) { b[off] = (byte) (v >> 24); b[off + 1] = (byte) (v >> 16); b[off + 2] = (byte) (v >> 8); b[off + 3] = (byte) v; }
	public static void putShort(int v, byte[] b, int off) { b[off] = (byte) (v >> 8); b[off + 1] = (byte) v; }
	public static int getShort(byte[] b, int off) { return (b[off] & 255) << 8 | b[off + 1] & 255; }

	public static byte[] intsToBytes(int[] a) {
		byte[] b = new byte[a.length << 2];
		for (int i = 0; i < a.length; i++) putInt(a[i], b, i << 2);
		return b;
	}

	public static int[] toIntArray(byte[] b) { return toIntArray(b, 0, b.length); }

	public static int[] toIntArray(byte[] b, int off, int len) {
		int[] a = new int[len >> 2];
		for (int i = 0; i < a.length; i++) a[i] = getShort(b, off + (i << 2)) << 16 | getShort(b, off + (i << 2) + 2);
		return a;
	}

	public static byte[] hexToBytes(String hex) {
		byte[] b = new byte[hex.length() >> 1];
		for (int i = 0; i < b.length; i++) b[i] = (byte) (Character.digit(hex.charAt(2 * i), 16) << 4 | Character.digit(hex.charAt(2 * i + 1), 16));
		return b;
	}

	public static boolean bytesEqual(byte[] a, byte[] b) {
		if (a == b) return true;
		if (a == null || b == null || a.length != b.length) return false;
		for (int i = 0; i < a.length; i++) if (a[i] != b[i]) return false;
		return true;
	}

	// bytes of s as DataOutputStream.writeUTF writes them, without the length prefix
	public static int utfLength(String s) {
		int n = 0;
		for (int i = s.length() - 1; i >= 0; i--) {
			char c = s.charAt(i);
			n += c >= 1 && c <= 0x7F ? 1 : c <= 0x7FF ? 2 : 3;
		}
		return n;
	}

	public static String readUtf(byte[] b, int off) {
		try {
			return new DataInputStream(new ByteArrayInputStream(b, off, b.length - off)).readUTF();
		} catch (IOException e) {
			return "";
		}
	}

	// a short length and that many UTF-8 bytes (the URL line of a cached page file)
	public static String readByteString(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readUnsignedShort()];
		in.readFully(b);
		return new String(b, "UTF-8");
	}

	public static byte[] toBytes(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (Exception e) {
			return s.getBytes();
		}
	}

	// lenient UTF-8: a byte that starts no valid sequence stands for itself
	public static String bytesToString(byte[] b, int len) {
		StringBuffer sb = new StringBuffer(len);
		for (int i = 0; i < len; i++) {
			int c = b[i] & 255;
			int n = c >= 0xE0 && c < 0xF0 ? 2 : c >= 0xC0 && c < 0xE0 ? 1 : 0;
			if (n > 0 && i + n < len && (b[i + 1] & 0xC0) == 0x80 && (n == 1 || (b[i + 2] & 0xC0) == 0x80)) {
				c = n == 1 ? (c & 31) << 6 | b[i + 1] & 63 : (c & 15) << 12 | (b[i + 1] & 63) << 6 | b[i + 2] & 63;
				i += n;
			}
			sb.append((char) c);
		}
		return sb.toString();
	}

	public static byte[] encodeBase64(byte[] data, int len) {
		byte[] out = new byte[(len + 2) / 3 * 4];
		for (int i = 0, o = 0; i < len; i += 3, o += 4) {
			int v = (data[i] & 255) << 16 | (i + 1 < len ? (data[i + 1] & 255) << 8 : 0) | (i + 2 < len ? data[i + 2] & 255 : 0);
			for (int k = 0; k < 4; k++) out[o + k] = (byte) (i + k - 1 < len ? B64.charAt(v >> 18 - 6 * k & 63) : '=');
		}
		return out;
	}

	// skips everything that is not a Base64 digit, stops at '='
	public static byte[] decodeBase64(byte[] ascii) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(ascii.length * 3 / 4);
		int v = 0, n = 0;
		for (int i = 0; i < ascii.length && ascii[i] != '='; i++) {
			int d = B64.indexOf(ascii[i]);
			if (d < 0) continue;
			v = v << 6 | d;
			if (++n % 4 == 0) { out.write(v >> 16); out.write(v >> 8); out.write(v); }
		}
		if (n % 4 == 2) out.write(v >> 4);
		else if (n % 4 == 3) { out.write(v >> 10); out.write(v >> 2); }
		return out.toByteArray();
	}

	// percent-encoding of the UTF-8 bytes of a query value
	public static String urlEncode(String s) {
		byte[] b = toBytes(s);
		StringBuffer sb = new StringBuffer(b.length);
		for (int i = 0; i < b.length; i++) {
			char c = (char) (b[i] & 255);
			if (c < 128 && (Character.isDigit(c) || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || "-_.~".indexOf(c) != -1)) sb.append(c);
			else sb.append('%').append(Character.toUpperCase(HEX.charAt(c >> 4))).append(Character.toUpperCase(HEX.charAt(c & 15)));
		}
		return sb.toString();
	}

	// row URL as stored or edited: blanks around it dropped (null becomes "")
	public static String convertText(String s, boolean toInternal) { return s == null ? "" : s.trim(); }

	// ---- drawing, clipping, colours, fonts, text measuring

	/** Physical fonts 0..5 (the last is the tallest); 6 and 7 are the bitmap fonts. */
	public static Font[] fonts = {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE) };
	public static int[] fontYOffset = new int[6];
	public static int[] fontHeightAdjust = new int[6];
	/** Theme colours, see the index notes in the table. */
	public static int[] colors = {
		0x000000, 0xFFFFFF, 0x0000EE, 0xE8ECF0, 0xD0D8E0, 0x4464AC, 0xFFFFFF, 0x24487C, 0x3A64A8, 0x000000, // 0-9: text, panels, title bar 7/8, player's name 9
		0x000000, 0x808080, 0xB0D0FF, 0x000000, 0xF0F0F0, 0x5C5C5C, 0xC0C8D0, 0xFFFFFF, 0x7C8490, 0xA0A8B0, // 10-19: edit bar, bevels
		0x505860, 0xE0E4E8, 0x303840, 0xE0E0E0, 0x000000, 0x808080, 0x000000, 0xC0C0C0, 0x404040, 0x2060C0, // 20-29: progress from 29
		0x80A8E0, 0xD8E0E8, 0x90A0B0, 0x000000, 0xFFFFFF, 0xFFFFE0, 0x000000, 0x808080, 0x4080E0, 0x204080, // 30-39: tooltip 35/36, slider 38/39
		0xE0E0E0, 0x202020, 0xFF8000, 0x000000, 0xFFFFFF, 0x000000, 0xFFFFFF, 0x000000, 0xFFFFFF, 0x000000, // 40-49: indicator 42, title text 44
		0xFFFFFF, 0x000000, 0xFFFFFF, 0x000000, 0xFFFFFF, 0x000000, 0xFFFFFF, 0x000000, 0xFFFFFF, 0x000000, // 50-59
		0x000000, 0x404040, 0x101010, 0x2060C0, 0x808080, 0x20A040, 0xD02020, 0x000000, 0xFFFFFF, 0xFFC000 }; // 60-69: player's soft bar 61/62, download states 63-66, 69
	/** The RGB editor writes into the theme table itself (load colours into it, do not replace it). */
	public static int[] customColors = colors;
	public static int extraColor;
	public static int dimAlpha = 0x80;
	public static int dimColor;
	public static boolean proportionalThumb;
	public static int scrollWidth = 6;
	public static int fontPad = 3;
	public static boolean cornerImages, imagesLoaded, noImages, useStringDraw, dropFonts, measureGlyphs;
	/** The bitmap glyph art is blank, so text goes through the device fonts. */
	public static boolean systemFontsOnly = true;
	public static byte[][] glyphWidthCache = new byte[6][2048];
	public static boolean smallCanvas, screenDirty, largeScreen;
	public static int screenWidth, screenHeight;

	// logical 0 (text) and 1 (small) use the bitmap fonts 7 and 6 when they are built
	public static int resolveFont(int f) { return f >= 6 ? f : !systemFontsOnly && f < 2 ? 7 - f : clamp(f, 0, 5); }
	public static boolean useAltFont(int f) { return f == 7; }
	public static int fontHeight(int f) { return (f = resolveFont(f)) < 6 ? fonts[f].getHeight() : useAltFont(f) ? glyphHeightB : glyphHeightA; }
	public static int fontSizeOf(int i) { return fonts[i].getSize(); }
	public static int lineHeightOf(int size) { return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size).getHeight(); }
	public static int textHeight(int f, int minHeight) { return max(fontHeight(f), minHeight); }
	public static int stringWidth(int f, String s) { return measure(resolveFont(f), s); }
	public static int charsWidth(int f, char[] cs) { return substringWidth(f, cs, 0, cs.length); }

	public static int substringWidth(int f, char[] cs, int off, int len) {
		if ((f = resolveFont(f)) < 6) return fonts[f].charsWidth(cs, off, len);
		int w = 0;
		for (int i = off; i < off + len; i++) w += advance(f, cs[i]);
		return w;
	}

	private static int advance(int f, char c) {
		if (f < 6) return fonts[f].charWidth(c);
		byte[] t = useAltFont(f) ? glyphWidthsB : glyphWidthsA;
		return t == null ? 0 : t[charIndex(c)];
	}

	/** Longest prefix of s that fits width in font 0, with "..." when cut and ellipsis is set. */
	public static String fitText(String s, int width, boolean ellipsis) { return cut(0, s, width, ellipsis ? "..." : ""); }
	public static String clipText(int f, String s, int width) { return cut(f, s, width, "..."); }
	public static String truncateText(int f, String s, int width, String suffix) { return cut(f, s, width, suffix); }

	private static String cut(int f, String s, int width, String suffix) {
		if (s == null) return "";
		if (measure(f = resolveFont(f), s) <= width) return s;
		int w = measure(f, suffix), i = 0;
		while (i < s.length() && (w += advance(f, s.charAt(i))) <= width) i++;
		return concat(s.substring(0, i), suffix);
	}

	private static int measure(int f, String s) {
		if (f < 6) return fonts[f].stringWidth(s);
		int w = 0;
		for (int i = 0; i < s.length(); i++) w += advance(f, s.charAt(i));
		return w;
	}

	private static int[] clipStack = new int[64];
	private static int clipDepth;

	/** Saves the clip and narrows it to the rectangle; popClip restores it (they nest). */
	public static void pushClip(Graphics g, int x, int y, int w, int h) {
		if (clipDepth + 4 > clipStack.length) clipStack = grow(clipStack, clipStack.length * 2);
		clipStack[clipDepth++] = g.getClipX();
		clipStack[clipDepth++] = g.getClipY();
		clipStack[clipDepth++] = g.getClipWidth();
		clipStack[clipDepth++] = g.getClipHeight();
		g.clipRect(x, y, w, h);
	}

	public static void popClip(Graphics g) {
		if (clipDepth < 4) return;
		clipDepth -= 4;
		g.setClip(clipStack[clipDepth], clipStack[clipDepth + 1], clipStack[clipDepth + 2], clipStack[clipDepth + 3]);
	}

	public static void drawBar(Graphics g, int x, int y, int w, int h, int rgb) { g.setColor(rgb & 0xFFFFFF); g.fillRect(x, y, w, h); }

	// blends argb over the area one row at a time
	public static void fillAlpha(Graphics g, int x, int y, int w, int h, int argb, boolean opaque) {
		if (w <= 0 || h <= 0) return;
		int[] row = new int[w];
		for (int i = 0; i < w; i++) row[i] = argb;
		Image line = Image.createRGBImage(row, w, 1, !opaque);
		for (int i = 0; i < h; i++) g.drawImage(line, x, y + i, Graphics.TOP | Graphics.LEFT);
	}

	// box behind the input-mode indicator
	public static void drawFrame(Graphics g, int x, int y, int w, int h) {
		drawBar(g, x, y, w, h, 0xF8FCF8);
		g.setColor(0x5C5C5C);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(0xD0D0D0);
		g.drawLine(x + 1, y + h - 2, x + w - 2, y + h - 2);
		g.drawLine(x + w - 2, y + 1, x + w - 2, y + h - 2);
	}

	// the box of a centred overlay (a view with flag 8): white with a dark border
	public static void drawOutline(Graphics g, int x, int y, int w, int h) {
		drawBar(g, x, y, w, h, 0xFFFFFF);
		g.setColor(0x5C5C5C);
		g.drawRect(x, y, w - 1, h - 1);
	}

	// decodes an image and scales it down to fit maxSize pixels on its longer side
	public static Image createImage(byte[] data, int off, int len, int maxSize, Object extra) {
		Image img = Image.createImage(data, off, len);
		int w = img.getWidth(), h = img.getHeight();
		if (maxSize > 0 && (w > maxSize || h > maxSize)) img = w >= h ? scaleImage(img, 0, max(1, h * maxSize / w), maxSize, false) : scaleImage(img, 0, maxSize, max(1, w * maxSize / h), false);
		return img;
	}

	// nearest-neighbour resize to width x height
	public static Image scaleImage(Image img, int mode, int height, int width, boolean flag) {
		int sw = img.getWidth(), sh = img.getHeight();
		int[] src = new int[sw];
		int[] dst = new int[width * height];
		for (int y = 0, last = -1; y < height; y++) {
			int sy = y * sh / height;
			if (sy != last) img.getRGB(src, 0, sw, 0, last = sy, sw, 1);
			for (int x = 0; x < width; x++) dst[y * width + x] = src[x * sw / width];
		}
		return Image.createRGBImage(dst, width, height, true);
	}

	// numbered resources: /res/<id>
	public static DataInputStream readStream(int id) {
		InputStream in = Config.class.getResourceAsStream("/res/" + id);
		return in == null ? null : new DataInputStream(in);
	}

	public static Image loadImage(int id) {
		try {
			return Image.createImage("/res/" + id);
		} catch (Throwable t) {
			return null;
		}
	}

	// the image file at the store's current path, or null
	public static Image loadImage(FileStore store) {
		Connection c = null;
		InputStream in = null;
		try {
			String path = store.getCurrentPath();
			in = store.openInputStream(c = store.openFile(hasPrefix(path, "file:") ? path : concat("file:///", path)));
			return Image.createImage(in);
		} catch (Throwable t) {
			return null;
		} finally {
			try {
				if (in != null) in.close();
				if (c != null) c.close();
			} catch (IOException e) {
			}
		}
	}

	public static void requestRefresh(boolean full) {
		if (full) screenDirty = true;
		if (Browser.canvas != null) Registry.refresh();
	}

	// ---- bitmap-font glyph tables

	public static byte[] glyphWidthsA, glyphWidthsB;
	public static byte glyphHeightA, glyphHeightB;
	public static int glyphCount;
	public static boolean largeFont, bitmapFontFailed;
	public static boolean antialias = true;
	public static int bitBuffer, bitCount, bitWidth, escapeCode, progressCount, progressTotal;

	/** Glyph order of the atlases: ASCII, Cyrillic, Ё/ё, Latin-1, Latin Extended-A (299 set). */
	private static final int[] GLYPH_RANGES = { 0x20, 0x7E, 0x410, 0x44F, 0x401, 0x401, 0x451, 0x451, 0xA0, 0xFF, 0x100, 0x128 };

	// glyph of ch in the bitmap font, 0 = none
	public static int charIndex(int ch) {
		for (int i = 0, base = 1; i < GLYPH_RANGES.length; base += GLYPH_RANGES[i + 1] - GLYPH_RANGES[i] + 1, i += 2) {
			if (ch >= GLYPH_RANGES[i] && ch <= GLYPH_RANGES[i + 1]) {
				int idx = base + ch - GLYPH_RANGES[i];
				return idx < glyphCount ? idx : 0;
			}
		}
		return 0;
	}

	// ---- URLs and internal command URLs

	/** Internal command URL: "o:" and the id as one char ("o:r" is command 114). */
	public static String commandUrl(int id) { return "o:" + (char) id; }
	// a list row's command ("bookmark:3:o:X", the row's menu) is command X on that list (handleCommand's tree)
	public static int commandId(String url) { return url != null && url.length() == 3 && url.startsWith("o:") ? url.charAt(2) : url != null && url.indexOf(":o:") > 0 ? specialId(url) : -1; }

	// list item URLs are "prefix:index" or "prefix:index:tail", the tail may be a command URL
	public static int itemIndex(String url) {
		int i = url.indexOf(':') + 1, j = url.indexOf(':', i);
		return parseInt(url.substring(i, j == -1 ? url.length() : j), -1);
	}

	public static int specialId(String url) {
		int i = url.indexOf(':'), j = i == -1 ? -1 : url.indexOf(':', i + 1);
		return j == -1 ? -1 : commandId(url.substring(j + 1));
	}

	public static boolean isAddItem(String url) { return specialId(url) == 902; }
	public static boolean isSpecialUrl(String url) { return url != null && (commandId(url) != -1 || specialId(url) != -1); }
	public static boolean hasId(String location) { return commandId(location) != -1; }
	public static boolean hasIndex(String location) { return parseIndex(location) != -1; }
	public static boolean hasPrefix(String url, String prefix) { return url != null && url.regionMatches(true, 0, prefix, 0, prefix.length()); }
	// "open:x:y" -> "x:y"
	public static String stripPrefix(String url) { return url.substring(url.indexOf(':') + 1); }

	// "file:" URLs get the "file:///" form; with local set, a path starting with '/' becomes one too
	public static String resolve(String url, boolean local) {
		String path = hasPrefix(url, "file:") ? url.substring(5) : local && startsWithChar(url, '/') ? url : null;
		if (path == null) return url;
		int i = 0;
		while (i < path.length() && path.charAt(i) == '/') i++;
		return concat("file:///", path.substring(i));
	}

	// the address inside an "ext:" wrapper, resolved as above
	public static String stripScheme(String url) { return hasPrefix(url, "ext:") ? resolve(stripPrefix(url), false) : url; }

	// form handed to the platform or the clipboard: no "ext:" wrapper, "tel:" as "tel://"
	public static String toExternal(String url, boolean keepWrapper) {
		if (!keepWrapper && hasPrefix(url, "ext:")) url = stripPrefix(url);
		return hasPrefix(url, "tel:") && !hasPrefix(url, "tel://") ? concat("tel://", url.substring(4)) : url;
	}

	// "ftp.host/..." without a scheme becomes "ftp://ftp.host/..."
	public static String expand(String url) {
		if (hasPrefix(url, "ext:")) url = stripPrefix(url);
		return hasPrefix(url, "ftp.") ? concat("ftp://", url) : url;
	}

	public static String normalize(String url) { return normalize(url, false); }

	/**
	 * Comparable form of a URL: trimmed, scheme in lower case, no default http port, "/" as the
	 * path of a bare host; noFragment also drops the "#..." part.
	 */
	public static String normalize(String url, boolean noFragment) {
		if (url == null) return "";
		// the blank that ends command 32 ("o:" and char 32, the reset) stays
		if (!url.endsWith(commandUrl(32))) url = url.trim();
		int hash;
		if (noFragment && (hash = url.indexOf('#')) != -1) url = url.substring(0, hash);
		int sep = url.indexOf("://");
		if (sep <= 0) return url;
		String scheme = url.substring(0, sep).toLowerCase();
		int host = sep + 3, path = url.indexOf('/', host);
		String authority = path == -1 ? url.substring(host) : url.substring(host, path);
		if (scheme.endsWith("http") && authority.endsWith(":80")) authority = authority.substring(0, authority.length() - 3);
		// a phone number (tel://) or a native target is no host: it gets no "/"
		boolean bare = authority.length() > 0 && !scheme.equals("tel") && !scheme.equals("native");
		return concat(scheme, "://", authority, path == -1 ? (bare ? "/" : "") : url.substring(path));
	}

	public static boolean isLocalUrl(String url) { return url == null || url.length() == 0 || url.charAt(0) == '#'; }
	public static boolean isDefaultUrl(String url) { return "www.".equals(url) || "http://".equals(url) || "http://www.".equals(url); }

	// an address without a scheme gets "http://"; trimmed is set for addresses taken as typed
	public static String formatUrl(String url, boolean trimmed) {
		if (!trimmed) url = url.trim();
		return url.indexOf("://") != -1 || commandId(url) != -1 || hasPrefix(url, "file:") || hasPrefix(url, "tel:") || hasPrefix(url, "mailto:") ? url : concat("http://", url);
	}

	// file name of a file:/// URL
	public static String titleFor(String url) {
		int end = endsWithChar(url, '/') ? url.length() - 1 : url.length();
		return url.substring(url.lastIndexOf('/', end - 1) + 1, end);
	}

	// value of key in "a=..&b=..", null when absent
	public static String param(String query, String key) {
		if (query == null) return null;
		for (int from = 0; from <= query.length();) {
			int end = query.indexOf('&', from);
			if (end == -1) end = query.length();
			int eq = query.indexOf('=', from);
			if (eq != -1 && eq < end && query.substring(from, eq).equals(key)) return query.substring(eq + 1, end);
			from = end + 1;
		}
		return null;
	}

	public static String hostPart(String host) { return concat("ftp://", host); }
	public static String portPart(String port) { return isEmpty(port) || port.equals("21") ? "" : concat(":", port); }
	public static String portString(int port) { return port < 0 ? "" : String.valueOf(port); }
	public static String serverPort = "";
	public static boolean isLink(String url) { return hasText(url) && url.charAt(0) != '#' && !hasPrefix(url, "javascript:"); }

	// folder paths end with '/', so the parts are joined without doubling it
	public static String joinPath(String folder, String name) { return endsWithChar(folder, '/') && startsWithChar(name, '/') ? concat(folder, name.substring(1)) : concat(folder, name); }

	// "//" collapsed, leading '/'
	public static String normalizePath(String path) {
		StringBuffer sb = new StringBuffer(path.length() + 1);
		for (int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			if (c != '/' || sb.length() == 0 || sb.charAt(sb.length() - 1) != '/') sb.append(c);
		}
		if (sb.length() == 0 || sb.charAt(0) != '/') sb.insert(0, '/');
		return sb.toString();
	}

	public static String formatPath(String path) { path = startsWithChar(path, '/') ? path : concat("/", path); return endsWithChar(path, '/') ? path : concat(path, "/"); }
	public static boolean isInvalidPath(String path) { return path == null || path.length() == 0 || path.charAt(0) != '/' || path.indexOf("//") != -1; }
	public static boolean isValidName(String name) { return name != null && name.length() > 0 && !name.equals("/"); }
	// "exa." + "com"
	public static String appendSuffix(String typed, String suffix) { return endsWithChar(typed, '.') && startsWithChar(suffix, '.') ? concat(typed, suffix.substring(1)) : concat(typed, suffix); }
	/** Domain endings offered after a typed '.', each followed by ','. */
	public static String domainSuffixes = "com,net,org,info,ru,";

	// ---- texts (resource /res/text.txt, "id=text" lines, "\n" for a line break)

	private static Hashtable texts;

	public static String text(int id) {
		if (texts == null) texts = loadTexts();
		String s = (String) texts.get(new Integer(id));
		return s == null ? "" : s;
	}

	// %s in the text takes the argument
	public static String text(int id, String arg) {
		String s = text(id);
		int at = s.indexOf("%s");
		return at == -1 ? concat(s, arg) : concat(s.substring(0, at), arg, s.substring(at + 2));
	}

	public static String resolveText(String s) { return s == null ? "" : s; }

	private static Hashtable loadTexts() {
		Hashtable t = new Hashtable();
		InputStream in = Config.class.getResourceAsStream("/res/text.txt");
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
			String all = new String(out.toByteArray(), "UTF-8");
			for (int from = 0, end; from < all.length(); from = end + 1) {
				if ((end = all.indexOf('\n', from)) == -1) end = all.length();
				String line = all.substring(from, end);
				int eq = line.indexOf('=');
				if (eq > 0 && line.charAt(0) != '#') {
					StringBuffer v = new StringBuffer(line.substring(eq + 1));
					for (int i; (i = v.toString().indexOf("\\n")) != -1;) { v.delete(i, i + 2); v.insert(i, '\n'); }
					t.put(new Integer(parseInt(line.substring(0, eq), -1)), v.toString());
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) {
			}
		}
		return t;
	}

	public static String aboutText = "";
	public static String defaultInfo = "";
	public static String[] defaultLabels = { "", "" };

	// ---- address bar, suggestions, text input, keypad

	/** Address-bar suggestions (the last one is the search entry) and their cut labels by index. */
	public static Vector suggestions = new Vector();
	public static Vector truncated = new Vector();
	/** Multitap rows: [0] the key's char, then its characters; row 0 is never matched. */
	public static char[][] keyMap = { { 0 }, "1.,?!'\"-()@/:_1".toCharArray(), "2abc2".toCharArray(), "3def3".toCharArray(), "4ghi4".toCharArray(),
		"5jkl5".toCharArray(), "6mno6".toCharArray(), "7pqrs7".toCharArray(), "8tuv8".toCharArray(), "9wxyz9".toCharArray(), "0 0".toCharArray() };
	public static int keyMode;
	public static boolean wrapKeys = true;

	/**
	 * Next character of the key's row: the one after the pending char when it is in that row,
	 * else the first; a repeating (held) key gives the row's last char, its digit. -1 without a row.
	 */
	public static int mapKey(int keyCode, int pendingChar, boolean repeat) {
		for (int i = keyMap.length - 1; i > 0; i--) {
			char[] row = keyMap[i];
			if (row[0] != (char) keyCode) continue;
			if (repeat) return row[row.length - 1];
			int at = 0;
			for (int k = 1; pendingChar != -1 && k < row.length && at == 0; k++) if (row[k] == toLowerCase((char) pendingChar)) at = k;
			return row[at == 0 || at == row.length - 1 ? 1 : at + 1];
		}
		return -1;
	}

	public static boolean editing, pending, searching;
	public static String editText;
	public static int searchIndex = -1;

	// an inline edit still open at exit keeps its text in the input history
	public static void commitEdit(String title, String text) {
		editing = false;
		editText = null;
		TextInputBox.addToHistory(text, true);
	}

	public static void flushPending(boolean force) {
		pending = false;
		if (force) saveAll();
	}

	// command of the link at the active page's selection, -1 for none
	public static int commandAt(int selection) {
		Page p = Browser.canvas != null ? Registry.activePage() : null;
		Object[] link = p == null || selection < 0 ? null : p.linkAt(selection, false);
		return link == null || !(link[0] instanceof String) ? -1 : commandId((String) link[0]);
	}

	public static TextInputBox inputHandler;
	public static Object selection;
	public static int selectionIndex = -1;
	public static int dialogState;
	public static String sendTarget;

	static {
		for (int i = 0; i < 6; i++) for (int c = 0; c < 2048; c++) glyphWidthCache[i][c] = -1;
	}

	/*
	 * Settings and the lists (bookmarks, saved pages, history, speed
	 * dial, feeds, search engines) with their record stores, sync, file panels and page cache,
	 * threads and screens, gateway and media state. A save method given a null stream writes its own
	 * record store; given a stream, it writes the same data into it.
	 */
	// ---- settings, stored in "opts"

	static boolean fullScreen;
	static boolean showHidden;
	static boolean autoSave = true;
	static boolean prefixWww = true;
	static boolean soundEnabled = true;
	static boolean offline;
	static boolean autoRotate;
	static boolean autoUpdate;
	static boolean cookies = true;
	static boolean copyEnabled = true;
	static boolean compression = true;
	static boolean proxy;
	static boolean smallScreen;
	static int orientation;
	static boolean showImages = true;
	static boolean showToolbar = true;
	static boolean showStatus = true;
	static boolean showTabBar = true;
	static boolean kioskMode;
	static boolean directMode;
	static boolean canSave = true;
	static boolean suggestNames = true;
	static int viewMode;
	static boolean viewChanged;
	static int sortOrder;
	static boolean sortPending;
	static int font;
	static int fontSize;
	static int[] savedColors;
	static int savedFont;
	static int savedFontSize;
	static boolean colorsEdited;
	static boolean layoutChanged;
	static boolean setupActive;
	static int setupStep;
	static int setupChoice = -1;
	static boolean menuOnTop;
	static boolean hideSoftBar;
	static int displayMode;
	static boolean touchEnabled = true;
	static boolean autoScroll = true;
	static boolean keepSpinner;
	static boolean keepMarked;
	static int maxHistory = 50;
	static int initialCapacity = 10;
	static int defaultMaxRetries = 3;
	static boolean allowLocal = true;
	static boolean deferStop;
	static boolean forceLoad;
	static boolean canOpenNew = true;
	static int navMode;
	static boolean skipFocus;
	static boolean clampScroll = true;
	static boolean titleAsTicker;
	static boolean showTicker = true;
	static boolean directInsert = true;
	static boolean escapeHistoryUrls;
	static int compressionLevel = 6;
	static boolean logEnabled = true;
	static boolean trimLog = true;
	static int arcScale = 100;
	static boolean inputMode;
	static boolean optionsDirty;
	static boolean restoreCanvas;
	static boolean stateSaved;
	static boolean copyToHistory;
	static boolean networkAvailable = true;

	// address editing: non-zero opens the inline editor popup (the same setting as inputMode)
	static int inputMode() {
		return inputMode ? 1 : 0;
	}

	private static boolean loaded;
	private static byte[] defaults;
	private static boolean started;
	private static boolean updateApplied;

	// Start-up flags are known now: the stores are read before the first view is built.
	static void applyFlags() {
		load();
	}

	static void load() {
		if (loaded) {
			return;
		}
		loaded = true;
		if (defaults == null) {
			defaults = optionBytes();
		}
		readOptions(readStore("opts"));
		Registry.online = !offline;
		history = readList("h42");
		bookmarks = new SyncTree(45073, 7, false);
		bookmarks.nodes = readList("bm");
		savedPages = new SyncTree(12338, 7, false);
		savedPages.nodes = readList("sp");
		speedDial = readList("sd");
		for (int i = speedDial.size(); i < 9; i++) {
			speedDial.addElement(newEntry(false, true));
		}
		feeds = readList("fd");
		searchEngines = readList("se");
		if (searchEngines.isEmpty()) {
			searchEngines = createList(false, null, 67);
		}
		favorites = readList("fav");
		syncQueue = readList("sq");
		readDownloads();
		if (deviceId == null) {
			deviceId = new byte[16];
			new Random().nextBytes(deviceId);
			optionsDirty = true;
		}
		getFileStore();
	}

	// Once the MIDlet and the canvas exist: the gateway list and the platform text.
	static void startup() {
		load();
		if (started || Browser.instance == null) {
			return;
		}
		started = true;
		Vector v = new Vector();
		String s;
		for (int i = 1; (s = getAppProperty(Config.concat("Gateway-", String.valueOf(i)))) != null; i++) {
			v.addElement(s.trim());
		}
		if (!v.isEmpty()) {
			gatewayUrls = new String[v.size()];
			v.copyInto(gatewayUrls);
		}
		currentGateway = gatewayIndex = Config.min(currentGateway, gatewayUrls.length - 1);
		// the port of the gateway the client connects to (53346 shows it): socket://host:port, http://host:port/path
		s = BrowserView.getCurrentUrl();
		int i = s.indexOf(':', s.indexOf("//") + 2), j = s.indexOf('/', i + 1);
		serverPort = i < 0 ? "" : s.substring(i + 1, j < 0 ? s.length() : j);
		if (searchEngines.isEmpty()) {
			searchEngines = createList(false, null, 67);
		}
		platformInfo = Config.concat(System.getProperty("microedition.platform"), "\0", getAppProperty("MIDlet-Version"), "\0",
				System.getProperty("microedition.locale"));
		keyMaterial = Config.toBytes(Config.concat(platformInfo, String.valueOf(System.currentTimeMillis()),
				String.valueOf(Runtime.getRuntime().freeMemory())));
	}

	private static byte[] optionBytes() {
		Rows r = new Rows(null);
		try {
			writeOptions(r);
		} catch (IOException e) {
		}
		return r.bytes();
	}

	private static boolean[] flags() {
		return new boolean[] { fullScreen, showHidden, autoSave, prefixWww, soundEnabled, offline, autoRotate, autoUpdate, cookies,
				copyEnabled, compression, proxy, smallScreen, showImages, showToolbar, showStatus, showTabBar, kioskMode, directMode,
				canSave, suggestNames, menuOnTop, hideSoftBar, touchEnabled, autoScroll, keepSpinner, keepMarked, allowLocal, deferStop,
				forceLoad, canOpenNew, skipFocus, clampScroll, titleAsTicker, showTicker, directInsert, escapeHistoryUrls, logEnabled, trimLog,
				listShifted, panelToggle, backGoesUp, convertPaths, cacheEnabled, normalizeCacheKeys, reuseIndexConnection, ftpEnabled,
				secureMode, compactMode, serverMode, flushAlways, closedMeansPlaying, formVideo, playlistEnabled, delayFullScreen,
				copyToHistory, inputMode };
	}

	private static int[] ints() {
		return new int[] { orientation, viewMode, sortOrder, font, fontSize, displayMode, maxHistory, initialCapacity, defaultMaxRetries,
				navMode, compressionLevel, arcScale, listMode, panelMode, platform, streamSkipMode, cacheLimitMode,
				cacheMaxEntries, cacheMaxSizeKb, maxRecentPages, fetchMode, retryCount, timeout, gatewayMode, runMode,
				ftpEncoding, infoBytes, currentGateway };
	}

	private static void writeOptions(DataOutputStream o) throws IOException {
		boolean[] b = flags();
		int[] n = ints();
		o.writeShort(b.length);
		for (int i = 0; i < b.length; i++) {
			o.writeBoolean(b[i]);
		}
		o.writeShort(n.length);
		for (int i = 0; i < n.length; i++) {
			o.writeInt(n[i]);
		}
		o.writeLong(lastSyncTime);
		writeObj(o, cacheDir);
		writeObj(o, deviceId);
		writeObj(o, Config.colors);
	}

	private static void readOptions(byte[] data) {
		if (data == null) {
			return;
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			boolean[] b = flags();
			for (int i = 0, k = in.readShort(); i < k; i++) {
				boolean v = in.readBoolean();
				if (i < b.length) {
					b[i] = v;
				}
			}
			int[] n = ints();
			for (int i = 0, k = in.readShort(); i < k; i++) {
				int v = in.readInt();
				if (i < n.length) {
					n[i] = v;
				}
			}
			int i = 0;
			fullScreen = b[i++]; showHidden = b[i++]; autoSave = b[i++]; prefixWww = b[i++]; soundEnabled = b[i++];
			offline = b[i++]; autoRotate = b[i++]; autoUpdate = b[i++]; cookies = b[i++]; copyEnabled = b[i++];
			compression = b[i++]; proxy = b[i++]; smallScreen = b[i++]; showImages = b[i++]; showToolbar = b[i++];
			showStatus = b[i++]; showTabBar = b[i++]; kioskMode = b[i++]; directMode = b[i++]; canSave = b[i++];
			suggestNames = b[i++]; menuOnTop = b[i++]; hideSoftBar = b[i++]; touchEnabled = b[i++]; autoScroll = b[i++];
			keepSpinner = b[i++]; keepMarked = b[i++]; allowLocal = b[i++]; deferStop = b[i++]; forceLoad = b[i++];
			canOpenNew = b[i++]; skipFocus = b[i++]; clampScroll = b[i++]; titleAsTicker = b[i++]; showTicker = b[i++];
			directInsert = b[i++]; escapeHistoryUrls = b[i++]; logEnabled = b[i++]; trimLog = b[i++]; listShifted = b[i++];
			panelToggle = b[i++]; backGoesUp = b[i++]; convertPaths = b[i++]; cacheEnabled = b[i++]; normalizeCacheKeys = b[i++];
			reuseIndexConnection = b[i++]; ftpEnabled = b[i++]; secureMode = b[i++]; compactMode = b[i++]; serverMode = b[i++];
			flushAlways = b[i++]; closedMeansPlaying = b[i++]; formVideo = b[i++]; playlistEnabled = b[i++];
			delayFullScreen = b[i++]; copyToHistory = b[i++]; inputMode = b[i++];
			i = 0;
			orientation = n[i++]; viewMode = n[i++]; sortOrder = n[i++]; font = n[i++]; fontSize = n[i++]; displayMode = n[i++];
			maxHistory = n[i++]; initialCapacity = n[i++]; defaultMaxRetries = n[i++]; navMode = n[i++];
			compressionLevel = n[i++]; arcScale = n[i++]; listMode = n[i++]; panelMode = n[i++];
			platform = n[i++]; streamSkipMode = n[i++]; cacheLimitMode = n[i++]; cacheMaxEntries = n[i++];
			cacheMaxSizeKb = n[i++]; maxRecentPages = n[i++]; fetchMode = n[i++]; retryCount = n[i++];
			timeout = n[i++]; gatewayMode = n[i++]; runMode = n[i++]; ftpEncoding = n[i++]; infoBytes = n[i++];
			currentGateway = n[i++];
			lastSyncTime = in.readLong();
			cacheDir = (String) readObj(in);
			deviceId = (byte[]) readObj(in);
			int[] c = (int[]) readObj(in);
			if (c != null && c.length == Config.colors.length) {
				System.arraycopy(c, 0, Config.colors, 0, c.length);
			}
		} catch (Exception e) {
			// an older, shorter record leaves the remaining settings at their defaults
		}
	}

	static void saveOptions(DataOutputStream out) {
		try {
			if (out != null) {
				writeOptions(out);
			} else {
				writeStore("opts", optionBytes());
				optionsDirty = false;
			}
		} catch (IOException e) {
		}
		if (searchEnginesChanged) {
			searchEnginesChanged = false;
			saveList(searchEngines, false);
		}
	}

	static void saveSettings(DataOutputStream out) {
		saveOptions(out);
	}

	// settings and every list store
	static void saveSettings() {
		saveOptions(null);
		saveAll();
	}

	static void writeSettings(DataOutputStream out) {
		saveOptions(out);
	}

	// sortPending re-sorts the page-cache list, autoUpdate starts the update check; then saved
	static void applySettings() {
		CacheManager cm = Browser.canvas != null ? Browser.canvas.cacheManager : null;
		if (sortPending && cm != null && cm.entries != null) {
			sortPending = false;
			int key = sortOrder == 0 ? 4 : sortOrder == 1 ? 3 : sortOrder == 2 ? 0 : 1;
			sortRows(cm.entries, key, sortOrder == 1);
			if (cm.selection != null) {
				cm.selection.removeAllElements();
			}
			cm.hasSelection = false;
			notifyChange(12358);
		}
		if (autoUpdate && !updateApplied) {
			updater().start();
		}
		updateApplied = autoUpdate;
		saveOptions(null);
	}

	static void saveState(Object canvasState) {
		Rows r = new Rows(null);
		try {
			writeObj(r, canvasState);
		} catch (IOException e) {
		}
		writeStore("ss", r.bytes());
		stateSaved = true;
	}

	// the session saved by saveState at the last exit, null when there is none
	static Object loadState() {
		return readStoredObj("ss");
	}

	// ---- lists and their stores

	static SyncTree bookmarks;
	static SyncTree savedPages;
	static Vector speedDial = new Vector();
	static Vector feeds = new Vector();
	static Vector searchEngines = new Vector();
	static boolean searchEnginesChanged;
	static Vector history = new Vector();
	static Vector favorites = new Vector();
	static int historyIndex;
	static Vector recent = new Vector();
	static Vector typedUrls = new Vector();
	static Vector selected = new Vector();
	static boolean hasBookmarks = true;
	static boolean hasSpeedDial = true;
	static boolean hasSearchers = true;
	static boolean editMode;
	static boolean bookmarksDirty;
	static boolean historyDirty;
	static boolean favoritesDirty;
	static Vector activeItems = new Vector();
	static Vector queuedItems = new Vector();

	// Serialized rows; it remembers the list it holds so saveBytes can pick the record store.
	static final class Rows extends DataOutputStream {
		final Vector list;

		Rows(Vector list) {
			super(new ByteArrayOutputStream());
			this.list = list;
		}

		byte[] bytes() {
			return ((ByteArrayOutputStream) out).toByteArray();
		}
	}

	private static String storeOf(Vector list) {
		return list == null ? null : list == history ? "h42" : list == bookmarks.nodes ? "bm" : list == savedPages.nodes ? "sp"
				: list == speedDial ? "sd" : list == feeds ? "fd" : list == searchEngines ? "se" : list == favorites ? "fav"
				: list == syncQueue ? "sq" : null;
	}

	static DataOutputStream serialize(Vector list) {
		Rows r = new Rows(list);
		try {
			r.writeInt(list.size());
			for (int i = 0; i < list.size(); i++) {
				writeObj(r, list.elementAt(i));
			}
		} catch (IOException e) {
		}
		return r;
	}

	static void saveBytes(DataOutputStream serialized) {
		if (serialized instanceof Rows) {
			String name = storeOf(((Rows) serialized).list);
			if (name != null) {
				writeStore(name, ((Rows) serialized).bytes());
			}
		}
	}

	private static void save(DataOutputStream out, Vector list) {
		if (out == null || out instanceof Rows) {
			saveBytes(out == null ? serialize(list) : out);
			return;
		}
		try {
			out.write(((Rows) serialize(list)).bytes());
		} catch (IOException e) {
		}
	}

	static void persist(String recordStore, Vector list) {
		writeStore(recordStore, ((Rows) serialize(list)).bytes());
	}

	static void saveHistory(DataOutputStream out) {
		save(out, history);
		historyDirty = false;
	}

	static void saveBookmarks(DataOutputStream out) {
		save(out, bookmarks.nodes);
		save(out, savedPages.nodes);
		bookmarksDirty = false;
	}

	static void saveFavorites(DataOutputStream out) {
		save(out, favorites);
		favoritesDirty = false;
	}

	static void saveList(Vector list, boolean notify) {
		saveBytes(serialize(list));
		if (notify) {
			notifyChange(listId(list));
		}
		if (list == bookmarks.nodes || list == savedPages.nodes) {
			bookmarksDirty = false;
		}
	}

	static void saveAll() {
		Vector[] all = { history, bookmarks.nodes, savedPages.nodes, speedDial, feeds, searchEngines, favorites, syncQueue };
		for (int i = 0; i < all.length; i++) {
			saveList(all[i], false);
		}
	}

	static void deleteRecord(String recordStore) {
		try {
			RecordStore.deleteRecordStore(recordStore);
		} catch (Exception e) {
		}
	}

	private static Vector readList(String name) {
		Vector v = new Vector();
		byte[] b = readStore(name);
		if (b != null) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
				for (int n = in.readInt(); n > 0; n--) {
					v.addElement(readObj(in));
				}
			} catch (IOException e) {
			}
		}
		return v;
	}

	private static byte[] readStore(String name) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, false);
			return rs.getNumRecords() > 0 ? rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId()) : null;
		} catch (Exception e) {
			return null;
		} finally {
			closeStore(rs);
		}
	}

	private static void writeStore(String name, byte[] data) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), data, 0, data.length);
			}
		} catch (Exception e) {
		} finally {
			closeStore(rs);
		}
	}

	private static void closeStore(RecordStore rs) {
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	// Row slots: String, Integer, Long, Boolean, byte[], int[], Object[], Vector, Hashtable; other
	// objects (a live Page) are stored as null.
	private static void writeObj(DataOutputStream o, Object x) throws IOException {
		if (x instanceof String) {
			o.write(1);
			o.writeUTF((String) x);
		} else if (x instanceof Integer) {
			o.write(2);
			o.writeInt(((Integer) x).intValue());
		} else if (x instanceof Long) {
			o.write(3);
			o.writeLong(((Long) x).longValue());
		} else if (x instanceof Boolean) {
			o.write(4);
			o.writeBoolean(((Boolean) x).booleanValue());
		} else if (x instanceof byte[]) {
			o.write(5);
			o.writeInt(((byte[]) x).length);
			o.write((byte[]) x);
		} else if (x instanceof int[]) {
			int[] a = (int[]) x;
			o.write(6);
			o.writeInt(a.length);
			for (int i = 0; i < a.length; i++) {
				o.writeInt(a[i]);
			}
		} else if (x instanceof Object[]) {
			Object[] a = (Object[]) x;
			o.write(7);
			o.writeInt(a.length);
			for (int i = 0; i < a.length; i++) {
				writeObj(o, a[i]);
			}
		} else if (x instanceof Vector) {
			Vector v = (Vector) x;
			o.write(8);
			o.writeInt(v.size());
			for (int i = 0; i < v.size(); i++) {
				writeObj(o, v.elementAt(i));
			}
		} else if (x instanceof Hashtable) {
			Hashtable h = (Hashtable) x;
			o.write(9);
			o.writeInt(h.size());
			for (Enumeration e = h.keys(); e.hasMoreElements();) {
				Object k = e.nextElement();
				writeObj(o, k);
				writeObj(o, h.get(k));
			}
		} else {
			o.write(0);
		}
	}

	private static Object readObj(DataInputStream in) throws IOException {
		int t = in.read();
		if (t == 1) {
			return in.readUTF();
		}
		if (t == 2) {
			return new Integer(in.readInt());
		}
		if (t == 3) {
			return new Long(in.readLong());
		}
		if (t == 4) {
			return new Boolean(in.readBoolean());
		}
		if (t == 5) {
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			return b;
		}
		if (t == 6) {
			int[] a = new int[in.readInt()];
			for (int i = 0; i < a.length; i++) {
				a[i] = in.readInt();
			}
			return a;
		}
		if (t == 7) {
			Object[] a = new Object[in.readInt()];
			for (int i = 0; i < a.length; i++) {
				a[i] = readObj(in);
			}
			return a;
		}
		if (t == 8) {
			Vector v = new Vector();
			for (int n = in.readInt(); n > 0; n--) {
				v.addElement(readObj(in));
			}
			return v;
		}
		if (t == 9) {
			Hashtable h = new Hashtable();
			for (int n = in.readInt(); n > 0; n--) {
				Object k = readObj(in);
				Object v = readObj(in);
				if (k != null && v != null) {
					h.put(k, v);
				}
			}
			return h;
		}
		return null;
	}

	// Object[] row i of v, null when v is null or i is out of range
	static Object[] rowAt(Vector v, int i) {
		return v == null || i < 0 || i >= v.size() ? null : (Object[]) v.elementAt(i);
	}

	// row[3]: 12 and 10 folders, >= 8 bookmark-tree entries
	static int getType(Object[] row) {
		return rowInt(row, 3);
	}

	static int rowInt(Object[] row, int index) {
		return row != null && index < row.length && row[index] instanceof Integer ? ((Integer) row[index]).intValue() : 0;
	}

	static boolean hasFlag(Object[] row, int mask) {
		return (getType(row) & mask) == mask;
	}

	static boolean isFolder(Object[] row) {
		return getType(row) == 12 || getType(row) == 10;
	}

	static boolean isEmptyDial(Object[] row) {
		return row == null || "".equals(row[0]) || "www.".equals(row[0]) || rowInt(row, 5) == 83;
	}

	// Tree rows have 10 slots ([9] parent path), the others 9; [7] and [8] are 16-byte ids.
	static Object[] newEntry(boolean treeRow, boolean defaults) {
		Object[] e = new Object[treeRow ? 10 : 9];
		Integer zero = new Integer(0);
		e[0] = defaults && prefixWww && !treeRow ? "www." : "";
		e[1] = "";
		e[3] = e[4] = e[5] = e[6] = zero;
		e[7] = new byte[16];
		e[8] = new byte[16];
		if (treeRow) {
			e[9] = "";
		}
		return e;
	}

	static Object[] newEntry(boolean treeRow) {
		return newEntry(treeRow, true);
	}

	/*
	 * A list of rows copied from source, or, without a source, the default list of id: the
	 * application property "List-<id>" holding "label|url" pairs separated by ';' (67: search
	 * engines).
	 */
	static Vector createList(boolean treeRows, Vector source, int id) {
		Vector v = new Vector();
		if (source != null) {
			for (int i = 0; i < source.size(); i++) {
				Object[] r = rowAt(source, i);
				v.addElement(r == null ? null : copyEntry(r));
			}
			return v;
		}
		String s = getAppProperty(Config.concat("List-", String.valueOf(id)));
		for (int from = 0; s != null && from < s.length();) {
			int end = s.indexOf(';', from);
			if (end < 0) {
				end = s.length();
			}
			String item = s.substring(from, end);
			int bar = item.indexOf('|');
			if (bar > 0) {
				Object[] e = newEntry(treeRows, false);
				e[1] = item.substring(0, bar).trim();
				e[0] = item.substring(bar + 1).trim();
				v.addElement(e);
			}
			from = end + 1;
		}
		return v;
	}

	// view state [0] url, [1] title, [2] referrer, then the page arguments
	static Object[] createState(boolean flag) {
		return new Object[12];
	}

	static Object[] copyEntry(Object[] row) {
		Object[] c = new Object[row.length];
		System.arraycopy(row, 0, c, 0, row.length);
		return c;
	}

	// removes the null slots in place
	static void compact(Vector v) {
		for (int i = v.size() - 1; i >= 0; i--) {
			if (v.elementAt(i) == null) {
				v.removeElementAt(i);
			}
		}
	}

	static void trimList(Vector v, int size) {
		if (v.size() > size) {
			v.setSize(size);
		}
		v.trimToSize();
	}

	/*
	 * Tree rows grouped by parent path (stable, so a move keeps its order inside a folder);
	 * byTitle also orders each folder by title, folders first.
	 */
	static void sortEntries(Vector rows, boolean byTitle) {
		if (rows == null) {
			return;
		}
		for (int i = 1; i < rows.size(); i++) {
			Object[] r = (Object[]) rows.elementAt(i);
			int j = i;
			while (j > 0 && compareRows((Object[]) rows.elementAt(j - 1), r, byTitle) > 0) {
				rows.setElementAt(rows.elementAt(j - 1), j);
				j--;
			}
			rows.setElementAt(r, j);
		}
		if (bookmarks != null && (rows == bookmarks.nodes || rows == savedPages.nodes)) {
			bookmarksDirty = true;
		}
	}

	private static int compareRows(Object[] a, Object[] b, boolean byTitle) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : 1) : -1;
		}
		String pa = a.length > 9 && a[9] != null ? (String) a[9] : "/";
		String pb = b.length > 9 && b[9] != null ? (String) b[9] : "/";
		int c = pa.compareTo(pb);
		if (c != 0 || !byTitle) {
			return c;
		}
		if (isFolder(a) != isFolder(b)) {
			return isFolder(a) ? -1 : 1;
		}
		return String.valueOf(a[1]).toLowerCase().compareTo(String.valueOf(b[1]).toLowerCase());
	}

	// rows ordered by one slot (String or Long); descending for the newest-first order
	private static void sortRows(Vector rows, int key, boolean descending) {
		for (int i = 1; i < rows.size(); i++) {
			Object[] r = (Object[]) rows.elementAt(i);
			int j = i;
			for (; j > 0; j--) {
				Object[] p = (Object[]) rows.elementAt(j - 1);
				int c = p[key] instanceof Long ? (((Long) p[key]).longValue() > ((Long) r[key]).longValue() ? 1 : -1)
						: String.valueOf(p[key]).compareTo(String.valueOf(r[key]));
				if (descending ? c >= 0 : c <= 0) {
					break;
				}
				rows.setElementAt(p, j);
			}
			rows.setElementAt(r, j);
		}
	}

	static void sortBookmarks() {
		sortEntries(bookmarks.nodes, true);
		bookmarks.setNeedsFlush(true);
		saveList(bookmarks.nodes, true);
	}

	static void reloadBookmarks() {
		notifyChange(bookmarks.treeId);
	}

	// Adds the view's page to the bookmark tree, in the folder the tree shows.
	static void bookmarkPage(BrowserView view) {
		Page p = view.page;
		if (p == null || p.url == null) {
			return;
		}
		Object[] e = newEntry(true, false);
		e[0] = p.url;
		e[1] = p.title != null ? p.title : p.url;
		e[3] = new Integer(8);
		e[5] = new Integer(97);
		e[9] = bookmarks.getStoredPath(view.tabKey);
		bookmarks.addNode(e);
		saveList(bookmarks.nodes, true);
	}

	// Sends the page address (or its selected link) as a text message.
	static void sharePage(BrowserView view, boolean selectedLink) {
		Page p = view.page;
		if (p != null) {
			String url = selectedLink ? p.getSelectedUrl() : null;
			SmsSender.send(url != null ? url : p.getAddress(), Config.sendTarget);
		}
	}

	// position in history of the row for the page url (or its normalized key), -1 if none
	static int findIndex(String normalizedKey, String url) {
		for (int i = 0; i < history.size(); i++) {
			Object[] r = rowAt(history, i);
			if (r != null && r[0] != null && (r[0].equals(url) || r[0].equals(normalizedKey))) {
				return i;
			}
		}
		return -1;
	}

	// page id of the list screen that shows list
	static int listId(Vector list) {
		return list == history ? 45057 : list == bookmarks.nodes ? 45073 : list == savedPages.nodes ? 12338
				: list == speedDial ? 91 : list == feeds ? 136 : list == searchEngines ? 67 : -1;
	}

	// Views that show the page of id (a list) are reloaded.
	static void notifyChange(int id) {
		if (id == 45073 || id == 12338) {
			bookmarksDirty = true;
		}
		if (Browser.canvas == null || id < 0) {
			return;
		}
		for (int t = 0; t < Registry.stacks.length; t++) {
			Vector s = Registry.stacks[t];
			for (int i = 0; s != null && i < s.size(); i++) {
				BrowserView v = (BrowserView) s.elementAt(i);
				if (v.page != null && Config.commandId(v.page.url) == id) {
					v.reload(true, false);
				}
			}
		}
		Registry.refresh();
	}

	static void refreshList(Vector list, boolean changed) {
		if (changed && storeOf(list) != null) {
			if (list == bookmarks.nodes || list == savedPages.nodes) {
				bookmarksDirty = true;
			} else if (list == favorites) {
				favoritesDirty = true;
			} else if (list == history) {
				historyDirty = true;
			} else if (list == searchEngines) {
				searchEnginesChanged = optionsDirty = true;
			} else {
				optionsDirty = true;
			}
		}
		notifyChange(listId(list));
	}

	static void refreshAll() {
		Vector[] all = { bookmarks.nodes, speedDial, searchEngines, feeds, history };
		for (int i = 0; i < all.length; i++) {
			notifyChange(listId(all[i]));
		}
	}

	// the parent shows one of the built-in lists when its title is one of their labels
	static boolean isSpecial(String title) {
		return title != null && (title.equals(Config.text(7)) || title.equals(Config.text(33)) || title.equals(Config.text(918)));
	}

	// "bookmark:..." belongs to the bookmark tree, "template:..." to the saved pages
	static SyncTree listFor(String url) {
		return url == null ? null : url.startsWith("bookmark:") ? bookmarks : url.startsWith("template:") ? savedPages : null;
	}

	// history list selection (Integer rows); no row (-1, nothing focused) selects nothing
	static void toggleSelected(int row) {
		if (rowAt(history, row) == null) {
			return;
		}
		Integer r = new Integer(row);
		if (!selected.removeElement(r)) {
			selected.addElement(r);
		}
	}

	static void invertSelection() {
		for (int i = 0; i < history.size(); i++) {
			toggleSelected(i);
		}
	}

	static void clearSelected() {
		selected.removeAllElements();
	}

	// ---- sync

	static SyncJob sync = new SyncJob();
	static BookmarkSync pendingSync;
	static Vector syncQueue = new Vector();
	static long lastSyncTime;

	// synced rows get their path and checksum before they are sent
	static void prepareItems(Vector rows) {
		if (SyncTree.normalizePaths(rows)) {
			bookmarksDirty = true;
		}
		lastSyncTime = System.currentTimeMillis();
	}

	// row[7]: the first 16 bytes of the SHA-256 of url, title and parent path
	static void updateChecksum(Object[] row) {
		BrowserView d = new BrowserView((short) 0);
		byte[] b = Config.toBytes(Config.concat(String.valueOf(row[0]), "\0", String.valueOf(row[1]), "\0",
				row.length > 9 ? String.valueOf(row[9]) : ""));
		d.update(b, 0, b.length);
		byte[] h = new byte[32];
		d.finish(h);
		byte[] c = new byte[16];
		System.arraycopy(h, 0, c, 0, 16);
		row[7] = c;
	}

	// ---- file panels, FTP, file store, page cache

	static FilePanel leftPanel;
	static FilePanel rightPanel;
	static FileList ftp;
	static String ftpBase;
	static boolean ftpEnabled = true;
	static String lastFtpPath;
	static int ftpEncoding;
	static int listMode;
	static int panelMode;
	static boolean listShifted;
	static boolean panelToggle;
	static boolean backGoesUp = true;
	static boolean convertPaths;
	static int platform = platformOf(System.getProperty("microedition.platform"));
	static int streamSkipMode;
	static boolean reuseIndexConnection;
	static String cacheDir;
	static boolean cacheEnabled = true;
	static int cacheLimitMode;
	static int cacheMaxEntries = 100;
	static int cacheMaxSizeKb = 1024;
	static int maxRecentPages = 10;
	static boolean normalizeCacheKeys = true;
	static boolean cacheDirty;
	static boolean installBusy;
	static int infoMode;
	static int infoBytes = 8;
	static byte pendingByte;
	private static FileStore store;

	// 2: Siemens (fixed roots 0:/ 1:/ 2:/ 4:/); other codes (6: 16 KB cache writes) come from the stored settings
	private static int platformOf(String p) {
		return p != null && p.startsWith("SIE") ? 2 : 0;
	}

	// panel 0 or 1, made from its saved state on first use
	static FilePanel panel(int index) {
		if (index == 0) {
			return leftPanel != null ? leftPanel : (leftPanel = new FilePanel(0, (Object[]) readStoredObj("pn0")));
		}
		return rightPanel != null ? rightPanel : (rightPanel = new FilePanel(1, (Object[]) readStoredObj("pn1")));
	}

	static void savePanel(Object panelData, boolean force) {
		int i = rightPanel != null && panelData == rightPanel.data ? 1 : 0;
		FilePanel p = i == 0 ? leftPanel : rightPanel;
		if (!force && (p == null || !p.changed)) {
			return;
		}
		Rows r = new Rows(null);
		try {
			writeObj(r, panelData);
		} catch (IOException e) {
		}
		writeStore(i == 0 ? "pn0" : "pn1", r.bytes());
		if (p != null) {
			p.changed = false;
		}
	}

	private static Object readStoredObj(String name) {
		byte[] b = readStore(name);
		try {
			return b == null ? null : readObj(new DataInputStream(new ByteArrayInputStream(b)));
		} catch (IOException e) {
			return null;
		}
	}

	static void saveEncoding(DataOutputStream out) {
		saveOptions(out);
	}

	// a new FTP client replaces the old session before the connection form opens
	static void prepareFtp(boolean keepPath, boolean keepList) {
		if (ftp != null) {
			ftp.disconnect();
		}
		ftp = new FileList();
		ftpBase = null;
		if (!keepPath) {
			lastFtpPath = null;
		}
	}

	static void closeFtp() {
		if (ftp != null) {
			ftp.disconnect();
		}
		ftpBase = null;
		lastFtpPath = null;
	}

	// the platform's file store (FileUtil.ensureStore picks it); the cache goes to its first root,
	// also when the options were read back without a cache folder (Reset reads the defaults)
	static FileStore getFileStore() {
		if ((store != null || (store = FileUtil.ensureStore(null)) != null) && cacheDir == null) {
			String[] roots = store.getRoots();
			cacheDir = roots != null && roots.length > 0 ? Config.concat(roots[0], "cache/") : null;
			cacheEnabled &= cacheDir != null;
		}
		return store;
	}

	// the cache index is written when its access times changed
	static void saveCache(DataOutputStream out) {
		CacheManager cm = Browser.canvas != null ? Browser.canvas.cacheManager : null;
		if (cm != null && cm.dirty) {
			cm.saveIndex();
		}
		cacheDirty = false;
	}

	// file of the finished download selected in the download list (install, 522)
	static String currentFile() {
		EditField e = Audio.selected();
		return e != null && e.isComplete() ? e.getPath() : null;
	}

	static boolean fileExists(String path) {
		if (path == null || getFileStore() == null) {
			return false;
		}
		Connection conn = null;
		try {
			return store.exists(conn = store.openFileWithMode(path.startsWith("file:///") ? path : Config.concat("file:///", path), Connector.READ));
		} catch (IOException e) {
			return false;
		} finally {
			close(conn);
		}
	}

	static boolean exists(String path) {
		return fileExists(path);
	}

	// ---- threads, waiting, screens, lifecycle

	static void close(Object o) {
		try {
			if (o instanceof Connection) {
				((Connection) o).close();
			} else if (o instanceof InputStream) {
				((InputStream) o).close();
			} else if (o instanceof OutputStream) {
				((OutputStream) o).close();
			}
		} catch (Exception e) {
		}
	}

	static Thread startThread(Runnable r) {
		Thread t = new Thread(r);
		t.start();
		return t;
	}

	// every job gets its own thread, so a short job never waits behind a long one
	static void execute(Runnable job) {
		Thread t = new Thread(job);
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	// the MIDlet leaves the screen but keeps running
	static void runInBackground() {
		restoreCanvas = true;
		Browser.display.setCurrent(null);
	}

	static void post(Runnable r) {
		Browser.display.callSerially(r);
	}

	static void waitOn(Object lock, int ms) {
		synchronized (lock) {
			try {
				lock.wait(ms);
			} catch (InterruptedException e) {
			}
		}
	}

	static void notifyLock(Object lock) {
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	static void cancelTask(TimerTask t) {
		if (t != null) {
			t.cancel();
		}
	}

	// frees memory before heavy work and after an OutOfMemoryError
	static void freeMemory() {
		for (int i = Config.truncated.size() - 1; i >= 0; i--) {
			Config.truncated.setElementAt(null, i);
		}
		if (Browser.canvas != null) {
			Browser.canvas.cachedImage = null;
		}
		System.gc();
	}

	// Full reset: every store is dropped; the settings go back to their defaults unless kept.
	static void reset(boolean keepOptions) {
		String[] all = { "h42", "bm", "sp", "sd", "fd", "se", "fav", "sq", "pn0", "pn1", "ss", "dl" };
		for (int i = 0; i < all.length; i++) {
			deleteRecord(all[i]);
		}
		if (!keepOptions) {
			deleteRecord("opts");
			readOptions(defaults);
		}
		clearSelected();
		leftPanel = rightPanel = null;
		historyDirty = bookmarksDirty = favoritesDirty = optionsDirty = false;
		loaded = false;
	}

	// after a full reset: the lists are read again (empty, so the defaults)
	static void restart() {
		load();
		stateSaved = false;
		Registry.refresh();
	}

	static void setCurrent(Displayable d) {
		Browser.display.setCurrent(d);
	}

	// a screen or a dialog object (Dialogs.prompt)
	static void show(Object screen) {
		// an alert up (an error, a report) shows the canvas itself after its OK
		if (screen instanceof Displayable && !(screen == Browser.canvas && Browser.display.getCurrent() instanceof Alert)) {
			setCurrent((Displayable) screen);
		}
	}

	static void showScreen(Object screen) {
		show(screen);
	}

	// built-in screen id: 13 and 14 sort and show again the saved pages, as sortBookmarks and
	// reloadBookmarks do for the bookmarks (8196, 8197/8198); any other is the internal page of that id
	static void openScreen(int screenId) {
		if (screenId == 13) {
			sortEntries(savedPages.nodes, true);
			savedPages.setNeedsFlush(true);
			saveList(savedPages.nodes, true);
		} else if (screenId == 14) {
			notifyChange(savedPages.treeId);
		} else {
			Browser.canvas.showScreen(screenId);
		}
	}

	// type 2: information (about, server port); others: plain text (27, download info)
	static void showDialog(int type, String text) {
		Alert a = new Alert(null, text, null, type == 2 ? AlertType.INFO : null);
		a.setTimeout(Alert.FOREVER);
		Browser.display.setCurrent(a, Browser.canvas);
	}

	static void showAbout() {
		showDialog(2, Config.concat(Config.concat(getAppProperty("MIDlet-Name"), " ", getAppProperty("MIDlet-Version")), "\n",
				getAppProperty("MIDlet-Vendor"), "\n", Config.aboutText));
	}

	static void setupList(List l) {
		l.setFitPolicy(Choice.TEXT_WRAP_OFF);
	}

	// a key on another screen counts as activity of the canvas
	static void onUserActivity() {
		Browser.canvas.lastKeyTime = System.currentTimeMillis();
	}

	// the title shows "page/pages" while the text spans several pages
	static void onTextChanged(TextInputBox box) {
		String t = box.getOriginalTitle();
		box.setTitle(box.getPageCount() > 1 ? Config.concat(t, " ", String.valueOf(box.getCurrentPage()), "/",
				String.valueOf(box.getPageCount())) : t);
	}

	// popups are closed; all: the tabs after the first too
	static void clearPages(boolean all) {
		Registry.clearAll();
		for (int t = Registry.tabs.length - 1; all && t > 0; t--) {
			Registry.closeTab(t);
		}
	}

	static void updateTitle() {
		Registry.updateTitle();
	}

	// relaunch after the session was cleared: the start page
	static void launchBrowser(boolean restore) {
		if (!restore || !(loadState() instanceof byte[])) {
			Browser.canvas.open(Config.commandUrl(45056));
		}
	}

	static void resetView() {
		Browser.canvas.resetView();
	}

	// the list on screen is shown again, its selection dropped when asked
	static void updateDisplay(boolean relayout, boolean clearSelection) {
		CacheManager cm = Browser.canvas.cacheManager;
		if (clearSelection) {
			clearSelected();
			if (cm != null && cm.selection != null) {
				cm.selection.removeAllElements();
			}
		}
		BrowserView v = Registry.activeView();
		if (v != null) {
			v.reload(true, false);
		}
		if (relayout) {
			Browser.canvas.repaintAll();
		}
	}

	/*
	 * Update check: the descriptor named by the application property "Update-URL" is read, and a
	 * higher MIDlet-Version there hands that address to the phone to install.
	 */
	static Thread updater() {
		return new Thread(new Runnable() {
			public void run() {
				String url = getAppProperty("Update-URL");
				Connection c = null;
				InputStream in = null;
				try {
					if (url != null) {
						in = ((InputConnection) (c = Connector.open(url, Connector.READ))).openInputStream();
						ByteArrayOutputStream b = new ByteArrayOutputStream();
						for (int n; (n = in.read()) != -1;) {
							b.write(n);
						}
						String jad = new String(b.toByteArray(), "UTF-8");
						int i = jad.indexOf("MIDlet-Version:");
						int end = i < 0 ? -1 : jad.indexOf('\n', i);
						if (i >= 0 && version(jad.substring(i + 15, end < 0 ? jad.length() : end)) > version(getAppProperty("MIDlet-Version"))) {
							launch(url);
						}
					}
				} catch (Exception e) {
				} finally {
					close(in);
					close(c);
					if (Browser.canvas != null) {
						Browser.canvas.hideWait(false, Browser.canvas.activeView);
					}
				}
			}
		});
	}

	// "1.2.3" as 10203, "1.2" as 10200
	private static int version(String v) {
		int r = 0;
		int parts = 0;
		for (int i = 0, part = 0; v != null && i <= v.length() && parts < 3; i++) {
			char ch = i < v.length() ? v.charAt(i) : '.';
			if (ch >= '0' && ch <= '9') {
				part = part * 10 + ch - '0';
			} else if (ch == '.') {
				r = r * 100 + part;
				part = 0;
				parts++;
			}
		}
		for (; parts < 3; parts++) {
			r *= 100;
		}
		return r;
	}

	static String getAppProperty(String key) {
		return Browser.instance == null ? null : Browser.instance.getAppProperty(key);
	}

	// the phone opens url (dialer, native application, file)
	static void launch(String url) {
		try {
			if (Browser.instance.platformRequest(url)) {
				Browser.finish(true);
			}
		} catch (Exception e) {
			Registry.showError(e.toString());
		}
	}

	// ---- gateway connection state

	static String[] gatewayUrls = { "" };
	static int gatewayIndex;
	static int currentGateway;
	static boolean navigating;
	static int retryCount;
	static int fetchMode;
	static boolean secureMode;
	static boolean skipNext;
	static boolean skipped;
	static int timeout = 30000;
	static byte[] deviceId;
	static String platformInfo = "";
	static byte[] keyMaterial = new byte[0];
	static long clockMs;
	static int gatewayMode;
	static boolean compactMode;
	static boolean serverMode;
	static boolean flushAlways;
	static long sent;
	static long received;

	static void addTraffic(int bytes) {
		sent += bytes;
	}

	static void addReceived(int bytes) {
		received += bytes;
	}

	// counter and time go into the shared digest before a random block is taken from it
	static void mixCounter(int n) {
		BrowserView.entropyPool.appendInt(n);
		long t = System.currentTimeMillis();
		BrowserView.entropyPool.appendInt((int) (t >> 32));
		BrowserView.entropyPool.appendInt((int) t);
	}

	// no gateway address left (the list ran out): no session keys are built
	static boolean noGatewayLeft() {
		return gatewayIndex < 0 || gatewayUrls[currentGateway].length() == 0;
	}

	// ---- media, downloads, progress

	static boolean closedMeansPlaying;
	static boolean formVideo;
	static int runMode;
	static boolean playlistEnabled = true;
	static boolean delayFullScreen;
	static EditField transfer;
	static boolean downloadsChanged;
	static boolean pendingNotice;
	private static MediaNavigator navigator;

	static MediaNavigator getNavigator() {
		return navigator != null ? navigator : (navigator = new MediaNavigator());
	}

	// the downloads list (Audio.items) in store "dl", a row each (EditField.row), saved at exit when it changed
	static void saveDownloads() {
		Vector rows = new Vector();
		for (int i = 0; i < Audio.items.size(); i++) {
			rows.addElement(((EditField) Audio.items.elementAt(i)).row());
		}
		persist("dl", rows);
		downloadsChanged = false;
	}

	static void readDownloads() {
		Vector rows = readList("dl");
		for (int i = 0; i < rows.size(); i++) {
			Audio.items.addElement(new EditField((Object[]) rows.elementAt(i)));
		}
	}

	static void clearDownloads() {
		Audio.fileName = "";
		Audio.folder = "";
		Audio.current = BrowserView.statusDetail;
	}

	/*
	 * "tempo;note,duration;note,duration..." (tempo optional, -1 = silence) into a ToneControl
	 * sequence with resolution 64.
	 */
	static byte[] parseToneSequence(String text) {
		Vector parts = new Vector();
		for (int from = 0; from <= text.length();) {
			int end = text.indexOf(';', from);
			if (end < 0) {
				end = text.length();
			}
			parts.addElement(text.substring(from, end).trim());
			from = end + 1;
		}
		int first = 0;
		int tempo = 30;
		if (parts.size() > 0 && ((String) parts.elementAt(0)).indexOf(',') < 0) {
			tempo = Config.parseInt((String) parts.elementAt(0), 120) / 4;
			first = 1;
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(ToneControl.VERSION);
		b.write(1);
		b.write(ToneControl.TEMPO);
		b.write(Config.clamp(tempo, 5, 127));
		b.write(ToneControl.RESOLUTION);
		b.write(64);
		for (int i = first; i < parts.size(); i++) {
			String p = (String) parts.elementAt(i);
			int comma = p.indexOf(',');
			if (comma < 0) {
				continue;
			}
			int note = Config.parseInt(p.substring(0, comma).trim(), -1);
			b.write(note < 0 ? ToneControl.SILENCE : Config.clamp(note, 0, 127));
			b.write(Config.clamp(Config.parseInt(p.substring(comma + 1).trim(), 16), 1, 127));
		}
		return b.toByteArray();
	}
}
