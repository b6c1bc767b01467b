/*
 * Part of the stand-in for the vendor's gateway server (see Gateway.java): fetches the requested
 * document (a file: path, or an http:// address on this machine) and turns it into the opg1 page
 * format of app.browser.Page. Simple HTML only: title, headings, text, links, anchors, form fields
 * and submit buttons, images (PNG/JPEG bytes as they are). The submit of a POST form goes to its
 * action as a POST, with the files uploaded for its fields when it is multipart/form-data.
 */
package gateway;

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.regex.*;

final class Pages {
	static final int MAX = 1 << 20, MAX_IMAGE = 48 << 10;
	// the forms of the pages built, by action: {method, enctype, page}; the files uploaded for the pages' fields, by
	// "page field": {file name, bytes}, which go with the form's values when it is posted as multipart/form-data
	static final Map<String, String[]> forms = new java.util.concurrent.ConcurrentHashMap<>();
	static final Map<String, Object[]> files = new java.util.concurrent.ConcurrentHashMap<>();

	static final class Doc {
		byte[] data;
		String type = "", base;
	}

	// request fields: 53 url, values[3] bit 1 images off
	static byte[] fetch(String url, Object[] fields, int[] values) throws Exception {
		Doc d = load(url);
		String t = d.type.toLowerCase(Locale.ROOT);
		if (t.equals("application/x-opg1")) return d.data;
		if (t.startsWith("image/")) {
			Out o = new Out();
			o.str('T', url.substring(url.lastIndexOf('/') + 1));
			o.image(url, 0, 0, d.data);
			return o.bytes();
		}
		// a file that is no page (an archive, a sound...): its link, which the menu's Download (45066) takes
		// to the download pages (17457, 17458); a sound plays from the file manager once it is saved
		if (!t.startsWith("text/") && !t.contains("html") && !t.contains("xml")) {
			String name = url.substring(url.lastIndexOf('/') + 1);
			Out o = new Out();
			o.str('T', name);
			o.link(url, name);
			o.str('P', t + ", " + d.data.length + " bytes: a file, not a page. Menu, Download saves it.");
			return o.bytes();
		}
		String text = new String(d.data, charset(t, d.data));
		if (t.contains("html")) return new Html(d.base, (values[3] & 2) == 0, url).convert(text);
		Out o = new Out();
		o.str('T', url.substring(url.lastIndexOf('/') + 1));
		for (String l : text.split("\r?\n")) {
			if (l.isEmpty()) o.b.write('B');
			else o.str('P', l);
		}
		return o.bytes();
	}

	// hidden (F x, as the client's own error page): no visit in the global history
	static byte[] text(String title, String text, boolean hidden) throws IOException {
		Out o = new Out();
		if (hidden) o.str('F', "x");
		o.str('T', title);
		o.str('P', text);
		return o.bytes();
	}

	// the main menu's commands (page 92): an id, a dialog:id or menu:id (a submenu), and the label; a list, file folder or
	// downloads page below has its own commands first (a list's go with its prefix)
	static final String[][] LIST_MENU = { { "45092", "Edit" }, { "dialog:8203", "Delete" }, { "8195", "Mark" },
			{ "8197", "Copy" }, { "8198", "Cut" }, { "8199", "Paste" }, { "8196", "Sort" },
			{ "12312", "Export bookmarks" } };
	// the bookmark list's own, before those: the focused row up or down
	static final String[][] BOOKMARK_MENU = { { "97", "Move up" }, { "98", "Move down" } };
	static final String[][] FILE_MENU = { { "45074", "Open" }, { "12288", "Copy" }, { "12289", "Move" }, { "12305", "Paste" }, { "menu:12296", "Delete" },
			{ "12291", "Rename" }, { "12306", "New folder" }, { "12330", "Info" }, { "12313", "Import bookmarks" },
			{ "45070", "Switch panel" }, { "12302", "Mark" }, { "12303", "Unmark" }, { "12300", "Select all" }, { "12301", "Select none" },
			{ "12298", "Attributes" }, { "12292", "Sort by name" }, { "12293", "Sort by type" }, { "12294", "Sort by size" },
			{ "12295", "Sort by date" }, { "12356", "Pack" }, { "12357", "Unpack" } };
	// the FTP list's (53360): upload the first panel's marked or selected files, log out, the server's greeting, sort
	static final String[][] FTP_MENU = { { "12302", "Upload" }, { "53354", "Disconnect" }, { "53363", "Connection" },
			{ "12314", "Sort by name" }, { "12315", "Sort by size" }, { "12316", "Sort by date" } };
	static final String[][] DOWNLOADS_MENU = { { "53291", "Open" }, { "53300", "Pause" }, { "53301", "Cancel" },
			{ "dialog:53292", "Remove" }, { "dialog:53295", "Remove finished" }, { "53317", "Info" } };
	// the client's own list pages by id: downloads, feeds, search engines, history, the start page's speed dial
	static final Map<Integer, String[][]> LIST_MENUS = Map.of(17456, DOWNLOADS_MENU, 53360, FTP_MENU,
			136, new String[][] { { "dialog:139", "Delete" }, { "137", "Move up" }, { "138", "Move down" } },
			67, new String[][] { { "dialog:537", "Delete" }, { "41", "Move up" }, { "42", "Move down" } },
			45057, new String[][] { { "dialog:8204", "Delete" } }, 45056, new String[][] { { "dialog:50", "Clear speed-dial entry" } });
	static final String[][] MENU = { { "45058", "Go to address" }, { "45078", "Reload" }, { "45100", "Stop" }, { "117", "Zoom in" }, { "59", "Zoom out" },
			{ "45117", "Large zoom" }, { "45118", "Normal zoom" }, { "12297", "Forward" },
			{ "53", "Add bookmark" }, { "dialog:52", "Add to speed dial" }, { "dialog:141", "Add feed" }, { "45083", "Save page" },
			{ "dialog:12332", "Find" }, { "45066", "Download" }, { "53339", "Upload" }, { "45109", "Downloads" }, { "8192", "Images" }, { "12346", "Page info" }, { "110", "Source" },
			{ "dialog:45113", "Send link" }, { "45104", "Copy link" }, { "4102", "New tab" }, { "45082", "Tabs" }, { "53280", "Key test" },
			{ "45090", "Close tab" }, { "dialog:513", "Clear cache" }, { "45108", "Offline" }, { "45112", "Connect" }, { "45110", "Full screen" }, { "144", "Settings" },
			{ "dialog:53344", "Exit" } };

	// the input box's menu (93): its text to the caller or dropped, and the edit commands on the box
	static final String[][] INPUT_MENU = { { "121", "OK" }, { "dialog:4097", "Mark" }, { "dialog:4099", "Copy" }, { "dialog:53313", "Cut" },
			{ "dialog:4098", "Paste" }, { "dialog:4096", "Clear" }, { "dialog:4100", "Undo" }, { "122", "Cancel" } };

	// the questions of the client's confirmation dialogs, whose OK runs the command
	static final String[][] CONFIRM = { { "52", "Add this page to the speed dial?" }, { "50", "Clear this speed-dial entry?" },
			{ "141", "Add this page to the feeds?" }, { "139", "Delete this feed?" }, { "99", "Delete the selected entries?" },
			{ "12343", "Delete the selected saved pages?" },
			{ "8204", "Delete the selected entries?" }, { "537", "Delete this search engine?" },
			{ "513", "Clear the page cache?" }, { "53344", "Close the browser?" }, { "32", "Reset all settings and lists?" },
			{ "4097", "Start marking at the cursor?" }, { "4099", "Copy the marked text, or all of it?" },
			{ "53313", "Cut the marked text, or all of it?" }, { "4098", "Paste the copied text at the cursor?" },
			{ "4096", "Clear the text?" }, { "4100", "Undo the last paste, cut or clear?" },
			{ "53292", "Remove this download and delete its file?" }, { "53295", "Clear the list of finished downloads?" } };

	// the vendor's pages of the client's internal ids ("o:" + id): the main menu (92) and the input box's (93), the forms whose
	// values the client reads back (find 12332: q the text, c / b "1" match case / backwards; send link 45113: n the
	// number; the bookmark edit 53 and 45092: a title, b address, given in field 45 as "title\0address"), the two
	// download pages and the confirmations
	static byte[] dialog(int id, Object arg) throws IOException {
		Out o = new Out();
		// not in the global history
		o.str('F', "x");
		if (id == 12332) {
			o.str('T', "Find");
			o.str('I', "q", "", "Find");
			o.str('I', "c", "0", "Match case (1 = yes)");
			o.str('I', "b", "0", "Backwards (1 = yes)");
		} else if (id == 45113) {
			o.str('T', "Send link");
			o.str('I', "n", "", "Phone number");
		} else if (id == 53 || id == 45092) {
			String[] t = (arg instanceof String ? (String) arg : "").split("\0", 2);
			o.str('T', "Bookmark");
			o.str('I', "a", t[0], "Title");
			o.str('I', "b", t.length > 1 ? t[1] : "", "Address");
		} else if (id == 92) {
			// the commands of the page below (its address in field 45), as links the menu hands to it
			o.str('T', "Menu");
			String below = arg instanceof String ? (String) arg : "";
			String list = below.equals("o:" + (char) 45073) ? "bookmark:0:" : below.equals("o:" + (char) 12338) ? "template:0:" : null;
			if (list != null && list.startsWith("bookmark")) menu(o, BOOKMARK_MENU, list);
			if (list != null) menu(o, LIST_MENU, list);
			else if (below.startsWith("file:") && below.endsWith("/")) menu(o, FILE_MENU, "");
			else if (below.length() == 3 && below.startsWith("o:") && LIST_MENUS.containsKey((int) below.charAt(2))) menu(o, LIST_MENUS.get((int) below.charAt(2)), "");
			menu(o, MENU, "");
		} else if (id == 12296) {
			// the question before Delete in a folder, a submenu: its link goes down to the folder page as 12290
			o.str('T', "Delete");
			o.str('P', "Delete the selected files and folders?");
			o.link("o:" + (char) 12290, "Delete");
		} else if (id == 93) {
			o.str('T', "Menu");
			menu(o, INPUT_MENU, "");
		} else if (id == 17457 || id == 17458) {
			// the download pages: the first one's command queues the address, the second's starts the manager
			o.str('T', "Download");
			o.link("o:" + (char) (id == 17457 ? 17457 : 45068), id == 17457 ? "Download" : "Start");
		} else {
			for (String[] c : CONFIRM) {
				if (Integer.parseInt(c[0]) == id) {
					o.str('T', "Confirm");
					o.str('P', c[1]);
					// 513 clears the whole cache, 53292 deletes the download's file too
					if (id == 513) o.str('O', "a");
					if (id == 53292) o.str('O', "r");
					// 52 opened as a page from an empty speed-dial slot: an address for the slot, and OK (113)
					if (id == 52) {
						o.str('I', "b", "", "Address (empty: the page below)");
						o.link("o:" + (char) 113, "OK");
					}
					return o.bytes();
				}
			}
			throw new IOException("the stand-in has no page " + id);
		}
		return o.bytes();
	}

	static void menu(Out o, String[][] items, String list) throws IOException {
		for (String[] m : items) {
			String id = m[0].substring(m[0].indexOf(':') + 1);
			o.link(m[0].substring(0, m[0].length() - id.length()) + list + "o:" + (char) Integer.parseInt(id), m[1]);
		}
	}

	static Doc load(String url) throws Exception {
		Doc d = new Doc();
		// the client sends an address as typed: without a scheme it is an http:// one
		if (url.indexOf("://") < 0 && !url.startsWith("file:")) url = "http://" + url;
		URI u = new URI(url.replace(" ", "%20"));
		d.base = url;
		if ("file".equals(u.getScheme())) {
			File f = new File(u.getPath());
			if (f.isDirectory()) {
				Out o = new Out();
				o.str('T', f.getPath());
				if (f.getParentFile() != null) o.link(f.getParentFile().toURI().toString(), "..");
				String[] names = f.list();
				Arrays.sort(names);
				for (String n : names) o.link(new File(f, n).toURI().toString(), n);
				d.data = o.bytes();
				d.type = "application/x-opg1";
				return d;
			}
			d.data = Files.readAllBytes(f.toPath());
			d.type = guess(f.getName());
			return d;
		}
		if (!"http".equals(u.getScheme())) throw new IOException("only file: and http:// addresses");
		if (!InetAddress.getByName(u.getHost()).isLoopbackAddress()) throw new IOException("only addresses on this machine");
		// a submit (the action, "?", the values) of a POST form goes to the action with the values in its body
		int q = url.indexOf('?');
		String[] form = q < 0 ? null : forms.get(url.substring(0, q));
		boolean post = form != null && form[0].equals("post");
		HttpURLConnection c = (HttpURLConnection) (post ? new URI(url.substring(0, q)) : u).toURL().openConnection();
		c.setConnectTimeout(10000);
		c.setReadTimeout(20000);
		c.setRequestProperty("User-Agent", "gateway stand-in");
		if (post) post(c, form, url.substring(q + 1));
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			d.data = in == null ? new byte[0] : in.readNBytes(MAX);
		}
		d.type = c.getContentType() == null ? guess(u.getPath()) : c.getContentType();
		d.base = c.getURL().toString();
		return d;
	}

	// the values as the client sent them (urlencoded), or multipart/form-data with the file uploaded for a field in
	// place of its text (the file's address)
	static void post(HttpURLConnection c, String[] form, String query) throws IOException {
		c.setDoOutput(true);
		if (!form[1].equals("multipart/form-data")) {
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.getOutputStream().write(query.getBytes(StandardCharsets.ISO_8859_1));
			return;
		}
		String boundary = "stand-in" + System.nanoTime();
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (String v : query.split("&")) {
			if (v.isEmpty()) continue;
			int e = v.indexOf('=');
			String name = URLDecoder.decode(e < 0 ? v : v.substring(0, e), "UTF-8");
			String value = URLDecoder.decode(e < 0 ? "" : v.substring(e + 1), "UTF-8");
			// the file uploaded for the field goes only while the field still holds its address
			Object[] file = files.get(form[2] + " " + name);
			if (file != null && !value.endsWith((String) file[0])) file = null;
			b.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"" + (file == null ? ""
					: "; filename=\"" + file[0] + "\"\r\nContent-Type: " + guess((String) file[0])) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			b.write(file != null ? (byte[]) file[1] : value.getBytes(StandardCharsets.UTF_8));
			b.write("\r\n".getBytes());
		}
		b.write(("--" + boundary + "--\r\n").getBytes());
		c.getOutputStream().write(b.toByteArray());
	}

	static String guess(String name) {
		String n = name.toLowerCase(Locale.ROOT);
		return n.endsWith(".html") || n.endsWith(".htm") ? "text/html" : n.endsWith(".png") ? "image/png"
				: n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : n.endsWith(".gif") ? "image/gif"
				: Objects.requireNonNullElse(URLConnection.guessContentTypeFromName(n), "text/plain");
	}

	static Charset charset(String type, byte[] data) {
		Matcher m = Pattern.compile("charset=[\"']?([\\w-]+)").matcher(type);
		if (!m.find()) m = Pattern.compile("(?i)<meta[^>]+charset=[\"']?([\\w-]+)").matcher(new String(data, 0, Math.min(data.length, 2048), StandardCharsets.ISO_8859_1));
		try {
			return m.find(0) ? Charset.forName(m.group(1)) : StandardCharsets.UTF_8;
		} catch (Exception e) {
			return StandardCharsets.UTF_8;
		}
	}

	// opg1 writer
	static final class Out {
		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		final DataOutputStream o = new DataOutputStream(b);

		Out() throws IOException {
			o.writeUTF("opg1");
		}

		void str(int kind, String... s) throws IOException {
			o.write(kind);
			for (String x : s) o.writeUTF(x.length() > 16000 ? x.substring(0, 16000) : x);
		}

		void link(String url, String text) throws IOException {
			str('L', url, text);
		}

		void image(String alt, int w, int h, byte[] data) throws IOException {
			str('G', alt);
			o.writeShort(w);
			o.writeShort(h);
			o.writeInt(data == null ? 0 : data.length);
			if (data != null) o.write(data);
		}

		byte[] bytes() {
			return b.toByteArray();
		}
	}

	static final class Html {
		static final Pattern TAG = Pattern.compile("<!--.*?-->|<[!?][^>]*>|<(/?)([a-zA-Z][a-zA-Z0-9]*)([^>]*)>", Pattern.DOTALL);
		// the named entities of U+00A0..U+00FF in order
		static final String LATIN1 = " nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo not shy reg macr deg plusmn sup2"
				+ " sup3 acute micro para middot cedil sup1 ordm raquo frac14 frac12 frac34 iquest Agrave Aacute Acirc Atilde Auml Aring AElig"
				+ " Ccedil Egrave Eacute Ecirc Euml Igrave Iacute Icirc Iuml ETH Ntilde Ograve Oacute Ocirc Otilde Ouml times Oslash Ugrave"
				+ " Uacute Ucirc Uuml Yacute THORN szlig agrave aacute acirc atilde auml aring aelig ccedil egrave eacute ecirc euml igrave"
				+ " iacute icirc iuml eth ntilde ograve oacute ocirc otilde ouml divide oslash ugrave uacute ucirc uuml yacute thorn yuml ";
		static final Pattern ATTR = Pattern.compile("([a-zA-Z-]+)\\s*(?:=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+))?");
		static final Set<String> BLOCK = new HashSet<>(Arrays.asList("p", "div", "br", "li", "tr", "table", "ul", "ol", "dl", "dt",
				"dd", "blockquote", "pre", "form", "section", "article", "header", "footer", "nav", "center", "td", "th"));
		final String base, page;
		final boolean images;
		final Out out;
		final StringBuilder text = new StringBuilder();
		String title, href, form, heading, field, label, option;
		boolean submit;
		int nImages;

		Html(String base, boolean images, String page) throws IOException {
			this.base = base;
			this.images = images;
			this.page = page;
			out = new Out();
		}

		byte[] convert(String h) throws IOException {
			h = h.replaceAll("(?is)<(script|style)\\b.*?</\\1\\s*>", "");
			Matcher m = TAG.matcher(h);
			int at = 0;
			while (m.find()) {
				text.append(h, at, m.start());
				at = m.end();
				if (m.group(2) != null) tag(m.group(1).length() > 0, m.group(2).toLowerCase(Locale.ROOT), attrs(m.group(3)));
			}
			text.append(h.substring(at));
			flush();
			ByteArrayOutputStream r = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(r);
			o.writeUTF("opg1");
			if (title != null) {
				o.write('T');
				o.writeUTF(title);
			}
			byte[] b = out.bytes();
			r.write(b, 6, b.length - 6);
			return r.toByteArray();
		}

		static Map<String, String> attrs(String s) {
			Map<String, String> a = new HashMap<>();
			Matcher m = ATTR.matcher(s);
			while (m.find()) {
				String v = m.group(2) == null ? "" : m.group(2);
				if (v.startsWith("\"") || v.startsWith("'")) v = v.substring(1, v.length() - 1);
				a.put(m.group(1).toLowerCase(Locale.ROOT), entities(v));
			}
			return a;
		}

		static String entities(String s) {
			if (s.indexOf('&') < 0) return s;
			Matcher m = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);").matcher(s);
			StringBuilder b = new StringBuilder();
			int at = 0;
			while (m.find()) {
				String e = m.group(1), r;
				if (e.startsWith("#x")) r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
				else if (e.startsWith("#")) r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
				else {
					int i = LATIN1.indexOf(" " + e + " ");
					r = switch (e) { case "amp" -> "&"; case "lt" -> "<"; case "gt" -> ">"; case "quot" -> "\""; case "apos" -> "'";
						default -> i < 0 ? m.group() : String.valueOf((char) (159 + LATIN1.substring(0, i + 1).chars().filter(c -> c == ' ').count())); };
				}
				b.append(s, at, m.start()).append(r);
				at = m.end();
			}
			return b.append(s.substring(at)).toString();
		}

		String url(String u) {
			try {
				return new URI(base.replace(" ", "%20")).resolve(u.trim().replace(" ", "%20")).toString();
			} catch (Exception e) {
				return u;
			}
		}

		String take() {
			String s = entities(text.toString()).replaceAll("[\\s\u00a0]+", " ").trim();
			text.setLength(0);
			return s;
		}

		void flush() throws IOException {
			String s = take();
			if (!s.isEmpty()) out.str(heading != null ? 'H' : 'P', s);
		}

		void tag(boolean end, String t, Map<String, String> a) throws IOException {
			if (t.equals("title")) {
				if (end) title = take();
				else flush();
				return;
			}
			if (t.equals("a")) {
				if (!end) {
					flush();
					if (a.containsKey("name")) out.str('N', a.get("name"));
					href = a.get("href");
				} else if (href != null) {
					String s = take();
					out.link(url(href), s);
					href = null;
				}
				return;
			}
			if (href != null && !t.equals("img")) return;
			if (t.matches("h[1-6]")) {
				flush();
				heading = end ? null : t;
			} else if (BLOCK.contains(t)) {
				flush();
			} else if (t.equals("hr") && !end) {
				flush();
				out.b.write('B');
			}
			if (!end && a.containsKey("id")) out.str('N', a.get("id"));
			if (t.equals("form")) {
				if (!end) {
					form = url(a.getOrDefault("action", ""));
					forms.put(form, new String[] { a.getOrDefault("method", "get").toLowerCase(Locale.ROOT), a.getOrDefault("enctype", "").toLowerCase(Locale.ROOT), page });
					submit = false;
				} else {
					if (form != null && !submit) out.str('S', form, "Submit");
					form = null;
				}
				out.str('Q');
			} else if (t.equals("textarea") || t.equals("select")) {
				// the value is the text up to the end tag, or the selected (else the first) option
				if (!end) {
					label = take();
					field = a.getOrDefault("name", "");
					option = null;
				} else if (field != null) {
					String v = take();
					if (!field.isEmpty()) out.str('I', field, t.equals("select") ? option == null ? "" : option : v, label);
					field = null;
				}
			} else if (t.equals("option") && !end && field != null) {
				if (option == null || a.containsKey("selected")) option = a.getOrDefault("value", "");
			} else if (!end && (t.equals("input") || t.equals("button"))) {
				String type = a.getOrDefault("type", t.equals("button") ? "submit" : "text").toLowerCase(Locale.ROOT);
				String name = a.getOrDefault("name", ""), value = a.getOrDefault("value", "");
				if (type.equals("submit") || type.equals("image")) {
					flush();
					out.str('S', form != null ? form : base, value.isEmpty() ? "Submit" : value);
					submit = true;
				} else if (!type.equals("hidden") && !type.equals("reset") && !name.isEmpty()) {
					String label = take();
					out.str('I', name, value, label.isEmpty() ? a.getOrDefault("placeholder", name) : label);
				}
			} else if (!end && t.equals("img")) {
				String alt = a.getOrDefault("alt", ""), src = a.get("src");
				byte[] data = null;
				if (images && src != null && nImages++ < 20) {
					try {
						Doc d = load(url(src));
						if (d.data.length <= MAX_IMAGE && d.type.startsWith("image/")) data = d.data;
					} catch (Exception e) {
						// shown as a box with the alt text
					}
				}
				if (href != null) {
					text.append(alt);
					return;
				}
				flush();
				out.image(alt, num(a.get("width")), num(a.get("height")), data);
			}
		}

		static int num(String s) {
			try {
				return s == null ? 0 : Math.min(Integer.parseInt(s.replaceAll("[^0-9].*", "")), 4096);
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}
}
