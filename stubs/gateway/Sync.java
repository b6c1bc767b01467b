/*
 * Part of the stand-in for the vendor's gateway server (see Gateway.java): the bookmark sync. It
 * takes the sync block the client sends with a request (06, UTF user, i32 revision, u8 flags,
 * UTF password, UTF device, u16 count, items), keeps each user's bookmarks in a file beside the
 * keys, and answers the myopera: request with a page of them; the note goes out as a type 12 message.
 */
package gateway;

import java.io.*;
import java.util.*;

final class Sync {
	// {note, user}
	static synchronized String[] take(byte[] b, File dir) throws IOException {
		DataInputStream d = new DataInputStream(new ByteArrayInputStream(b));
		if (d.read() != 6) return new String[2];
		String user = d.readUTF();
		int revision = d.readInt(), flags = d.read();
		String password = d.readUTF(), device = d.readUTF();
		Properties p = load(dir, user);
		if (p.getProperty("password") != null && !p.getProperty("password").equals(password)) {
			return new String[] { "Sync: wrong password for " + user, null };
		}
		if ((flags & 8) != 0) return new String[] { "Sync: " + user + " logged out", null };
		p.setProperty("password", password);
		int n = d.readUnsignedShort(), added = 0;
		for (int i = 0; i < n; i++) {
			int q = d.read();
			d.read();
			int f = d.read();
			if (q == 0) d.skipBytes(16);
			if ((f & 2) != 0) d.skipBytes(16);
			String url = d.readUTF(), title = d.readUTF();
			d.skipBytes(d.readUnsignedShort());
			if (url.length() > 0 && p.putIfAbsent("b." + url, title) == null) added++;
		}
		p.setProperty("revision", String.valueOf(revision + 1));
		try (OutputStream o = new FileOutputStream(file(dir, user))) {
			p.store(o, "bookmarks synced from " + device);
		}
		return new String[] { "Sync: " + n + " bookmarks received from " + device + ", " + added + " new", user };
	}

	static Properties load(File dir, String user) throws IOException {
		Properties p = new Properties();
		File f = file(dir, user);
		if (f.exists()) {
			try (InputStream i = new FileInputStream(f)) { p.load(i); }
		}
		return p;
	}

	static File file(File dir, String user) {
		return new File(dir, "sync-" + user.replaceAll("[^A-Za-z0-9_.-]", "_") + ".properties");
	}

	// the answer to myopera:sync|login|logout|signup and the sync page: the user's stored bookmarks
	static synchronized byte[] page(String[] sync, File dir) throws IOException {
		Pages.Out o = new Pages.Out();
		o.str('T', "Sync");
		if (sync == null || sync[0] == null) {
			// no account came with the request: the login form, whose submit the client sends with its sync block
			o.str('I', "u", "", "User name");
			o.str('I', "p", "", "Password");
			o.str('S', "myopera:login", "Log in");
			return o.bytes();
		}
		o.str('P', sync[0]);
		if (sync[1] != null) {
			Properties p = load(dir, sync[1]);
			o.str('H', sync[1]);
			for (String k : new TreeSet<>(p.stringPropertyNames())) {
				if (k.startsWith("b.")) o.link(k.substring(2), p.getProperty(k));
			}
			o.link("myopera:logout", "Log out");
		}
		return o.bytes();
	}
}
