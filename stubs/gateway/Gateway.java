/*
 * Stand-in for the vendor's gateway server, which cannot be had (Java SE, not part of the MIDlet).
 * It speaks the protocol the MIDlet's connection code (BrowserView buildRequest/receiveLoop/initKeys/run)
 * reads, on a loopback socket:
 *   hello      client 01 01 00 N8; reply (plain) u16 n, n words = session modulus N_s (e = 3),
 *              u16 m, m words = signature, i64 time. The signature is D^d mod K with
 *              D = 00 01 FF.. 00 SHA-256(time ‖ N_s bytes), K = the signing key whose modulus the
 *              MIDlet gets through its "key" property (initKeys checks it, e = 3).
 *   preamble   01 01 01 seed8 deviceId16 c16 codeTable, then RC4 { UTF, MAC16 }; S = last 32 bytes
 *              of codeTable^d mod N_s keys the derivation of the two HMAC-SHA256 and two RC4 keys.
 *   records    MAC4 len16 type ch payload, both ways (see gateway-spec.md).
 * Each page request is answered with the page in the opg1 format of app.browser.Page (Pages.java),
 * deflated (17, then 11 records; plain 10 records with --raw), then type 6 (end of channel) and 9
 * (acknowledgement), on a thread of its own as soon as it is read: the channels do not wait for
 * each other.
 * Keys: generated at first start into a file (default ~/.gateway/keys); the public half of the
 * signing key is printed as "key: <hex>" and written to the file given by --pub, for the JAD.
 * Usage: java gateway.Gateway [port] [--keys FILE] [--pub FILE] [--raw]
 */
package gateway;

import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.zip.Deflater;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Gateway implements Runnable {
	static final BigInteger E = BigInteger.valueOf(3);
	static BigInteger signN, signD, sessN, sessD;
	static int sessLen;
	static File dir;
	static boolean raw;
	// SHA-256 of a codeTable -> the 8 bytes that primed its MACs (the hello nonce), kept in dir/sessions
	static final Map<String, byte[]> sessions = new HashMap<>();
	// the nonces of the last hellos, newest first: the client primes the MACs of all its links with
	// the nonce of its last hello, which another of its links may have sent
	static final LinkedList<byte[]> hellos = new LinkedList<>();

	public static void main(String[] a) throws Exception {
		int port = 9090;
		File keys = new File(System.getProperty("user.home"), ".gateway/keys"), pub = null;
		for (int i = 0; i < a.length; i++) {
			if (a[i].equals("--keys")) keys = new File(a[++i]);
			else if (a[i].equals("--pub")) pub = new File(a[++i]);
			else if (a[i].equals("--raw")) raw = true;
			else port = Integer.parseInt(a[i]);
		}
		dir = keys.getAbsoluteFile().getParentFile();
		dir.mkdirs();
		Properties p = new Properties();
		if (keys.exists()) {
			try (InputStream in = new FileInputStream(keys)) { p.load(in); }
		} else {
			BigInteger[] s = rsa3(1280), t = rsa3(1024);
			p.setProperty("sign.n", s[0].toString(16));
			p.setProperty("sign.d", s[1].toString(16));
			p.setProperty("session.n", t[0].toString(16));
			p.setProperty("session.d", t[1].toString(16));
			try (OutputStream out = new FileOutputStream(keys)) { p.store(out, "gateway stand-in keys (e = 3)"); }
		}
		signN = new BigInteger(p.getProperty("sign.n"), 16);
		signD = new BigInteger(p.getProperty("sign.d"), 16);
		sessN = new BigInteger(p.getProperty("session.n"), 16);
		sessD = new BigInteger(p.getProperty("session.d"), 16);
		sessLen = (sessN.bitLength() + 31) / 32 * 4;
		String hex = hex(fixed(signN, 160));
		System.out.println("key: " + hex);
		if (pub != null) {
			try (Writer w = new FileWriter(pub)) { w.write(hex + "\n"); }
		}
		File sf = new File(dir, "sessions");
		if (sf.exists()) {
			for (String l : java.nio.file.Files.readAllLines(sf.toPath())) {
				String[] f = l.split(" ");
				if (f.length == 2) sessions.put(f[0], unhex(f[1]));
			}
		}
		ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("gateway stand-in on 127.0.0.1:" + port);
		System.out.flush();
		while (true) {
			Socket s = ss.accept();
			Thread t = new Thread(new Gateway(s));
			t.setDaemon(true);
			t.start();
		}
	}

	// e = 3 key of exactly bits bits: {n, d}
	static BigInteger[] rsa3(int bits) {
		SecureRandom r = new SecureRandom();
		while (true) {
			BigInteger p = BigInteger.probablePrime(bits / 2, r), q = BigInteger.probablePrime(bits / 2, r);
			BigInteger n = p.multiply(q), p1 = p.subtract(BigInteger.ONE), q1 = q.subtract(BigInteger.ONE);
			if (n.bitLength() != bits || !p1.gcd(E).equals(BigInteger.ONE) || !q1.gcd(E).equals(BigInteger.ONE)) continue;
			BigInteger l = p1.multiply(q1).divide(p1.gcd(q1));
			return new BigInteger[] { n, E.modInverse(l) };
		}
	}

	// big-endian, left-padded to len bytes
	static byte[] fixed(BigInteger v, int len) {
		byte[] b = v.toByteArray(), r = new byte[len];
		int n = Math.min(b.length, len);
		System.arraycopy(b, b.length - n, r, len - n, n);
		return r;
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02x", x & 255));
		return s.toString();
	}

	static byte[] unhex(String h) {
		byte[] b = new byte[h.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	static byte[] sha256(byte[]... parts) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		for (byte[] p : parts) md.update(p);
		return md.digest();
	}

	static Mac hmac(byte[] key) throws Exception {
		Mac m = Mac.getInstance("HmacSHA256");
		m.init(new SecretKeySpec(key, "HmacSHA256"));
		return m;
	}

	// ARCFOUR with the first 1024 bytes of keystream dropped, as the client's RC4 objects
	static final class Rc4 {
		final byte[] s = new byte[256];
		int i, j;

		Rc4(byte[] key) {
			for (int k = 0; k < 256; k++) s[k] = (byte) k;
			for (int k = 0, m = 0; k < 256; k++) {
				m = m + key[k % key.length] + s[k] & 255;
				byte t = s[k]; s[k] = s[m]; s[m] = t;
			}
			xor(new byte[1024], 0, 1024);
		}

		void xor(byte[] b, int off, int len) {
			for (int k = 0; k < len; k++) {
				i = i + 1 & 255;
				j = j + s[i] & 255;
				byte t = s[i]; s[i] = s[j]; s[j] = t;
				b[off + k] ^= s[s[i] + s[j] & 255];
			}
		}
	}

	// ---- one client socket

	final Socket sock;
	DataInputStream in;
	OutputStream out;
	Mac macUp, macDn;
	Rc4 rc4Up, rc4Dn;
	int seqUp, seqDn;
	// the fields and values the client last sent, by client (codeTable): the client keeps one record of them for all
	// its links, sends a field when it differs from its last request on any link, and all of them on a new link
	// without a session token (the stand-in issues none)
	static final Map<String, Object[]> clients = new HashMap<>();
	String client;
	Object[] fields;
	int[] values;
	final Map<Integer, ByteArrayOutputStream> open = new HashMap<>();
	// channel -> the token of the request being answered on it
	final Map<Integer, Object> answering = new HashMap<>();
	ByteArrayOutputStream syncBlock;
	String[] sync;

	Gateway(Socket s) {
		sock = s;
	}

	public void run() {
		try {
			in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
			out = new BufferedOutputStream(sock.getOutputStream());
			while (true) {
				int a = in.read(), b = in.read(), t = in.read();
				if (a != 1 || b != 1) return;
				if (t == 0) {
					byte[] nonce = new byte[8];
					in.readFully(nonce);
					synchronized (sessions) {
						hellos.addFirst(nonce);
						if (hellos.size() > 16) hellos.removeLast();
					}
					System.out.println("gateway: hello from " + sock.getRemoteSocketAddress());
					hello();
				} else if (t == 1) {
					if (preamble()) records();
					return;
				} else {
					return;
				}
			}
		} catch (EOFException | SocketException e) {
			// the client closed the link
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { sock.close(); } catch (IOException e) { }
		}
	}

	void hello() throws Exception {
		long now = System.currentTimeMillis();
		byte[] mod = fixed(sessN, sessLen), d = new byte[160];
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		new DataOutputStream(t).writeLong(now);
		byte[] h = sha256(t.toByteArray(), mod);
		d[1] = 1;
		Arrays.fill(d, 2, 160 - 33, (byte) 0xFF);
		System.arraycopy(h, 0, d, 160 - 32, 32);
		byte[] sig = fixed(new BigInteger(1, d).modPow(signD, signN), 160);
		DataOutputStream o = new DataOutputStream(out);
		o.writeShort(sessLen / 4);
		o.write(mod);
		o.writeShort(40);
		o.write(sig);
		o.writeLong(now);
		o.flush();
	}

	boolean preamble() throws Exception {
		ByteArrayOutputStream pre = new ByteArrayOutputStream();
		pre.write(1);
		byte[] seed = new byte[8], device = new byte[16], code = new byte[sessLen];
		in.readFully(seed);
		in.readFully(device);
		int c = in.readUnsignedShort();
		in.readFully(code);
		pre.write(seed);
		pre.write(device);
		pre.write(c >> 8);
		pre.write(c);
		pre.write(code);
		byte[] data = fixed(new BigInteger(1, code).modPow(sessD, sessN), sessLen);
		byte[] s = Arrays.copyOfRange(data, sessLen - 32, sessLen);
		String id = hex(sha256(code));
		// B = c >> 16, c, 62 zeros; V = HMAC_S(B); then four times out = HMAC_S(V ‖ B), V = HMAC_S(V)
		Mac kdf = hmac(s);
		byte[] blk = new byte[64];
		blk[0] = (byte) (c >> 16);
		blk[1] = (byte) c;
		byte[] v = kdf.doFinal(blk);
		byte[][] k = new byte[4][];
		for (int i = 0; i < 4; i++) {
			kdf.update(v);
			k[i] = kdf.doFinal(blk);
			v = kdf.doFinal(v);
		}
		macUp = hmac(k[0]);
		macDn = hmac(k[1]);
		rc4Up = new Rc4(k[2]);
		rc4Dn = new Rc4(k[3]);
		byte[] p = pre.toByteArray();
		byte[] ul = read(2);
		byte[] utf = read((ul[0] & 255) << 8 | ul[1] & 255);
		byte[] mac = read(16), nonce = null;
		synchronized (sessions) {
			// the session's nonce, else that of the last hello whose check passes
			List<byte[]> tries = new ArrayList<>(hellos);
			if (sessions.containsKey(id)) tries.add(0, sessions.get(id));
			for (byte[] n : tries) {
				for (byte[] b : new byte[][] { n, p, ul, utf }) macUp.update(b);
				if (Arrays.equals(mac, Arrays.copyOf(macUp.doFinal(), 16))) {
					nonce = n;
					break;
				}
			}
			if (nonce != null && !Arrays.equals(nonce, sessions.get(id))) {
				sessions.put(id, nonce);
				try (Writer w = new FileWriter(new File(dir, "sessions"), true)) { w.write(id + " " + hex(nonce) + "\n"); }
			}
		}
		if (nonce == null) {
			System.err.println("gateway: preamble check failed");
			return false;
		}
		client = id;
		synchronized (clients) {
			clients.put(id, new Object[] { new Object[61], new int[61] });
		}
		// the first record from here covers the preamble
		for (byte[] b : new byte[][] { nonce, p, ul, utf }) macDn.update(b);
		return true;
	}

	byte[] read(int n) throws IOException {
		byte[] b = new byte[n];
		in.readFully(b);
		rc4Up.xor(b, 0, n);
		return b;
	}

	static byte[] int4(int v) {
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	void records() throws Exception {
		while (true) {
			byte[] h = read(6);
			int len = (h[4] & 255) << 8 | h[5] & 255;
			byte[] body = read(len);
			macUp.update(int4(seqUp++));
			macUp.update(h, 4, 2);
			macUp.update(body);
			byte[] m = macUp.doFinal();
			for (int i = 0; i < 4; i++) {
				if (m[i] != h[i]) {
					System.err.println("gateway: record check failed");
					return;
				}
			}
			record(body[0] & 255, body[1] & 255, Arrays.copyOfRange(body, 2, len));
		}
	}

	synchronized void send(int type, int ch, byte[] payload, int off, int len) throws Exception {
		byte[] r = new byte[len + 8];
		r[4] = (byte) (len + 2 >> 8);
		r[5] = (byte) (len + 2);
		r[6] = (byte) type;
		r[7] = (byte) ch;
		System.arraycopy(payload, off, r, 8, len);
		macDn.update(int4(seqDn++));
		macDn.update(r, 4, len + 4);
		System.arraycopy(macDn.doFinal(), 0, r, 0, 4);
		rc4Dn.xor(r, 0, r.length);
		out.write(r);
	}

	void record(int type, int ch, byte[] p) throws Exception {
		switch (type) {
		case 128: // fieldValue(0) \0 platform \0 version \0 locale \0
			System.out.println("gateway: client " + new String(p, StandardCharsets.UTF_8).replace('\0', '|'));
			return;
		case 5:
			if (ch == 0) syncBlock = new ByteArrayOutputStream();
			else open.put(ch, new ByteArrayOutputStream());
			return;
		case 10:
			if (ch == 0 && syncBlock != null) syncBlock.write(p);
			return;
		case 6:
			if (ch == 0 && syncBlock != null) {
				sync = Sync.take(syncBlock.toByteArray(), dir);
				syncBlock = null;
			}
			return;
		case 8: {
			ByteArrayOutputStream b = open.get(ch);
			if (b == null) return;
			b.write(p);
			byte[] a = b.toByteArray();
			if (a.length >= 4 && a.length >= 4 + ((a[0] & 255) << 24 | (a[1] & 255) << 16 | (a[2] & 255) << 8 | a[3] & 255)) {
				open.remove(ch);
				answer(ch, a);
			}
			return;
		}
		default: // 7: the client dropped the channel; 15: session token (none is issued); 16: no
			// inflater (every response starts with a fresh one anyway)
			open.remove(ch);
			synchronized (this) {
				answering.remove(ch);
			}
		}
	}

	// applies the changed fields (the client sends only what differs from its last request)
	void apply(byte[] a) throws IOException {
		DataInputStream d = new DataInputStream(new ByteArrayInputStream(a, 4, a.length - 4));
		for (int t; (t = d.read()) >= 0;) {
			int k = t & 63;
			switch (t >> 6) {
			case 0: {
				byte[] s = new byte[d.readUnsignedByte()];
				d.readFully(s);
				fields[k] = utf(s);
				break;
			}
			case 1: {
				byte[] s = new byte[d.readInt()];
				d.readFully(s);
				fields[k] = k == 6 || k == 9 ? s : utf(s);
				break;
			}
			case 2:
				fields[k] = null;
				values[k] = d.readUnsignedByte();
				break;
			default:
				fields[k] = null;
				values[k] = d.readInt();
			}
		}
	}

	static String utf(byte[] s) throws IOException {
		byte[] b = new byte[s.length + 2];
		b[0] = (byte) (s.length >> 8);
		b[1] = (byte) s.length;
		System.arraycopy(s, 0, b, 2, s.length);
		return new DataInputStream(new ByteArrayInputStream(b)).readUTF();
	}

	void answer(int ch, byte[] block) throws Exception {
		synchronized (clients) {
			Object[] state = clients.get(client);
			fields = (Object[]) state[0];
			values = (int[]) state[1];
			apply(block);
			answer(ch);
		}
	}

	// answers the request on ch with the client's fields as they are now
	void answer(int ch) throws Exception {
		String url = fields[53] instanceof String ? (String) fields[53] : "";
		// a sync block rides on any request; its result goes out as a type 12 message
		String msg = sync == null ? null : sync[0];
		// an upload (field 9: UTF field, UTF file name, i32 size, the bytes) is kept for that field of the page (field 53),
		// whose form sends it when it is posted, and told back the same way: its name and size (a record of the
		// client holds at most 1014 bytes, so not the file's text)
		if (msg == null && fields[9] instanceof byte[]) {
			DataInputStream u = new DataInputStream(new ByteArrayInputStream((byte[]) fields[9]));
			String field = u.readUTF(), name = u.readUTF();
			byte[] data = u.readNBytes(u.readInt());
			Pages.files.put(url + " " + field, new Object[] { name, data });
			msg = "Upload " + field + ": " + name + ", " + data.length + " bytes";
			fields[9] = null;
		}
		// each request is answered on a thread of its own as soon as it is read, so that a slow
		// page holds no other channel; the thread reads the fields and sync result of its request
		Object token = new Object();
		synchronized (this) {
			answering.put(ch, token);
		}
		Object[] f = fields.clone();
		int[] v = values.clone();
		String[] s = sync;
		String m = msg;
		sync = null;
		Thread t = new Thread(() -> {
			try {
				respond(ch, token, url, m, f, v, s);
			} catch (Exception e) {
				// the client closed the link
			}
		});
		t.setDaemon(true);
		t.start();
	}

	void respond(int ch, Object token, String url, String msg, Object[] fields, int[] values, String[] sync) throws Exception {
		byte[] page;
		try {
			// the client's sync page is its internal page 49, "o:1"
			if (url.startsWith("myopera:") || url.equals("o:1")) {
				page = Sync.page(sync, dir);
			} else if (url.equals("server:test")) {
				msg = "Gateway stand-in on " + sock.getLocalSocketAddress() + ": link and keys OK";
				page = Pages.text("Gateway test", msg, false);
			} else if (url.length() == 3 && url.startsWith("o:")) {
				page = Pages.dialog(url.charAt(2), fields[45]);
			} else if (url.startsWith("server:gettitle?u=")) {
				// the page, whose title the client reads, hidden: no visit in the global history
				page = Pages.fetch(URLDecoder.decode(url.substring(18), "UTF-8"), fields, values);
				page = Arrays.copyOf(page, page.length + 4);
				System.arraycopy(new byte[] { 'F', 0, 1, 'x' }, 0, page, page.length - 4, 4);
			} else {
				page = Pages.fetch(url, fields, values);
			}
		} catch (Exception e) {
			page = Pages.text(url, "Cannot load " + url + ": " + e, true);
		}
		// a login, signup or logout ends the session after its answer (type 4): the client's next
		// request starts a new one, without a session token, and so may send an account again
		reply(ch, token, url, msg, page, sync != null && url.startsWith("myopera:"));
	}

	// one whole response at a time (17 restarts the link's one inflater); a channel the client
	// dropped, or gave to a newer request, gets none
	synchronized void reply(int ch, Object token, String url, String msg, byte[] page, boolean end) throws Exception {
		if (answering.get(ch) != token) return;
		answering.remove(ch);
		if (msg != null) {
			ByteArrayOutputStream m = new ByteArrayOutputStream();
			new DataOutputStream(m).writeUTF(msg);
			send(12, ch, m.toByteArray(), 0, m.size());
		}
		// each response: a fresh inflater (17), then one complete raw DEFLATE stream in type 11
		// records (the client's inflater hands over the last bytes only at the final block)
		if (!raw) {
			send(17, 0, new byte[0], 0, 0);
			Deflater z = new Deflater(Deflater.BEST_COMPRESSION, true);
			z.setInput(page);
			z.finish();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			while (!z.finished()) b.write(buf, 0, z.deflate(buf));
			z.end();
			page = b.toByteArray();
		}
		for (int i = 0; i < page.length; i += 1012) {
			send(raw ? 10 : 11, ch, page, i, Math.min(1012, page.length - i));
		}
		send(6, ch, new byte[0], 0, 0);
		send(9, ch, new byte[0], 0, 0);
		if (end) send(4, 0, new byte[0], 0, 0);
		out.flush();
		System.out.println("gateway: " + url + " -> " + page.length + " bytes");
	}
}
