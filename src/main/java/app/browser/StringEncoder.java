package app.browser;

import java.io.ByteArrayOutputStream;

/*
 * Splits a URL such as ftp://user:pass@host:21/path into host, port (-1 when absent), user and
 * password, and escapes or unescapes text in the %XX form (UTF-8 bytes, upper-case hex).
 */
public class StringEncoder {
	public String host;
	public int port;
	public String user;
	public String password;

	public StringEncoder(String url) {
		port = -1;
		int start = url.indexOf("://");
		start = start < 0 ? 0 : start + 3;
		int end = start;
		// The authority ends at the first '/', '?' or '#' after the scheme.
		while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
			end++;
		}
		String authority = url.substring(start, end);
		int at = authority.lastIndexOf('@');
		if (at >= 0) {
			String info = authority.substring(0, at);
			authority = authority.substring(at + 1);
			int colon = info.indexOf(':');
			if (colon >= 0) {
				password = decode(info.substring(colon + 1));
				info = info.substring(0, colon);
			}
			user = decode(info);
		}
		int colon = authority.lastIndexOf(':');
		if (colon >= 0) {
			try {
				port = Integer.parseInt(authority.substring(colon + 1));
			} catch (NumberFormatException e) {
				port = -1;
			}
			authority = authority.substring(0, colon);
		}
		host = authority;
	}

	/**
	 * The form used for cache keys: only what cannot stand in a URL is escaped.
	 */
	public static String encode(String s) {
		return encode(s, false);
	}

	/**
	 * Escapes spaces, controls, non-ASCII characters and a '%' that does not start an escape;
	 * with all set, the URL delimiters are escaped as well. Existing %XX escapes are kept, so
	 * encoding twice changes nothing.
	 */
	public static String encode(String s, boolean all) {
		if (s == null) {
			return "";
		}
		StringBuffer out = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c > ' ' && c < 127 && (c != '%' || hexValue(s, i + 1) >= 0 && hexValue(s, i + 2) >= 0)
					&& ("\"<>\\^`{|}".indexOf(c) < 0) && (!all || "!#$&'()*+,/:;=?@[]".indexOf(c) < 0)) {
				out.append(c);
				continue;
			}
			// A character outside ASCII is written as its UTF-8 bytes, two or three escapes.
			if (c < 128) {
				appendEscape(out, c);
			} else if (c < 2048) {
				appendEscape(out, 192 | c >> 6);
				appendEscape(out, 128 | c & 63);
			} else {
				appendEscape(out, 224 | c >> 12);
				appendEscape(out, 128 | c >> 6 & 63);
				appendEscape(out, 128 | c & 63);
			}
		}
		return out.toString();
	}

	/**
	 * Turns %XX escapes back into characters, reading the bytes as UTF-8. A '%' not followed by
	 * two hex digits is kept as it is.
	 */
	public static String decode(String s) {
		if (s == null || s.indexOf('%') < 0) {
			return s;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int hi, lo;
			if (c == '%' && (hi = hexValue(s, i + 1)) >= 0 && (lo = hexValue(s, i + 2)) >= 0) {
				bytes.write(hi << 4 | lo);
				i += 2;
			} else if (c < 128) {
				bytes.write(c);
			} else if (c < 2048) {
				bytes.write(192 | c >> 6);
				bytes.write(128 | c & 63);
			} else {
				bytes.write(224 | c >> 12);
				bytes.write(128 | c >> 6 & 63);
				bytes.write(128 | c & 63);
			}
		}
		try {
			return new String(bytes.toByteArray(), "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static void appendEscape(StringBuffer out, int b) {
		out.append('%').append("0123456789ABCDEF".charAt(b >> 4 & 15)).append("0123456789ABCDEF".charAt(b & 15));
	}

	private static int hexValue(String s, int i) {
		return i < s.length() ? Character.digit(s.charAt(i), 16) : -1;
	}
}
