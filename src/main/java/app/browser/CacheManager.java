/*
 * Keeps an on-disk page cache: each page lives in its own opmXXXX.omc file, and an index file
 * (dcache4.url, tagged "db420.1") lists every file with its body, header, last-access time and
 * URL. All disk work runs on a background thread through run(); the schedule methods set job,
 * and for some of them args or pendingEntry, before starting it. The entries vector mirrors the
 * index, recentPages holds a bounded list of recently written page metadata, and selection holds
 * indices into entries for bulk removal. Lookups match first on body and fall back to entries with
 * an empty body and a matching header.
 */
package app.browser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

public final class CacheManager implements Runnable {
	/**
	 * job picks what run() does next (1 init, 5 remove selected, 7 save then init, 8 write
	 * page, 9 remove one); run() resets it to 0 and priority to -1 when done. Starting at 1 makes
	 * the constructor's run initialise the store.
	 */
	int job = 1, priority;

	private FileStore storage;
	/**
	 * Index rows: [0] file key, [1] body, [2] header, [3] Long last-access time, [4] URL.
	 */
	Vector entries;
	/**
	 * Recent-page items keyed by file name at [0], oldest first, capped at Config.maxRecentPages.
	 */
	private Vector recentPages;
	/**
	 * Set whenever findEntry updates an access time; cleared only by a successful saveIndex.
	 */
	boolean dirty;
	/**
	 * Holds the entry connection opened by prepareRead, which is not closed there.
	 */
	Connection connection;

	private Page pendingEntry;
	private Object[] args;
	public Vector selection;

	public static boolean isIdle() {
		// True only after a background job has finished, because run() is the only place that sets
		// job 0 with priority -1.
		return Browser.canvas.cacheManager == null ? false : (Browser.canvas.cacheManager.job == 0 && Browser.canvas.cacheManager.priority == -1);
	}

	private Connection openIndex() throws IOException {
		storage.setCurrentPath(Config.concat(Config.cacheDir, "dcache4.url"));
		return openStore(Connector.READ_WRITE);
	}

	private Connection openRoot() throws IOException {
		storage.setCurrentPath(Config.cacheDir);
		return openStore(Connector.READ);
	}

	private Connection openEntry(String file, int mode) throws IOException {
		storage.setCurrentPath(Config.concat(Config.cacheDir, file));
		return openStore(mode);
	}

	private Connection openStore(int mode) throws IOException {
		return storage.openFileWithMode(Config.concat("file:///", storage.getCurrentPath()), mode);
	}

	/**
	 * Returns the first UTF string of the file, or null if it cannot be read.
	 */
	private String readTag(Connection conn) {
		DataInputStream in = null;
		String magic = null;
		try {
			in = storage.openDataInputStream(conn);
			magic = in.readUTF();
		} catch (IOException ignored) {
		} finally {
			Config.close(in);
		}
		return magic;
	}

	/**
	 * Rewrites the page file only when the page is modified or the file is missing, but always
	 * refreshes the page's item in recentPages. Returns false on any exception.
	 */
	private synchronized boolean writeEntry(Page page, String key) {
		Connection conn = null;
		DataOutputStream out = null;

		try {
			conn = openEntry(key, Connector.READ_WRITE);
			final boolean exists = storage.exists(conn);

			if (page.isModified() || !exists) {
				page.prepareForSave();

				// Empty fields are stored as the literal "null", which findEntry treats as empty
				// when matching.
				final String urlValue = Config.isEmpty(page.url) ? "null" : page.url;
				final byte[] bytes = Config.toBytes(urlValue);
				final String bodyValue = Config.isEmpty(page.body) ? "null" : page.body;
				final String headerValue = Config.isEmpty(page.header) ? "null" : page.header;

				if (exists) storage.delete(conn);
				storage.create(conn);
				out = storage.openDataOutputStream(conn);

				// The URL is stored as a short byte count plus raw bytes, unlike the UTF strings
				// that follow; prepareRead relies on this layout to skip it.
				out.writeShort(bytes.length);
				out.write(bytes);

				out.writeUTF(bodyValue);
				out.writeUTF(headerValue);

				// Content length is stored in three bytes, high byte first: 70000 (0x11170) is
				// written as byte 0x01 and short 0x1170.
				out.writeByte(page.content.length >> 16);
				out.writeShort(page.content.length);

				// On platform 6 the content is written in 16384-byte chunks; elsewhere in one
				// call.
				if (Config.platform == 6) {
					final int BUFFER_SIZE = 16384;
					int offset = 0;
					while (offset < page.content.length) {
						final int remaining = page.content.length - offset;
						final int len = remaining < BUFFER_SIZE ? remaining : BUFFER_SIZE;
						out.write(page.content, offset, len);
						offset += len;
					}
				} else out.write(page.content);

				out.flush();
			}

			final Object[] item = new Object[7];
			item[0] = key;
			item[1] = page.savedEntry;
			item[2] = page.savedTitle;
			item[3] = new Integer(page.position);
			item[4] = page.savedReferrer;
			item[5] = new Boolean(page.secure);
			item[6] = new Boolean(page.complete);

			// Removes any earlier item for the same key so the refreshed one moves to the end.
			for (int index = 0; index < recentPages.size(); index++) {
				final Object[] existing = (Object[]) recentPages.elementAt(index);
				if (existing != null && existing[0].equals(key)) {
					recentPages.removeElementAt(index);
					break;
				}
			}

			// Drops the oldest items until there is room, keeping recentPages at most
			// Config.maxRecentPages long.
			while (recentPages.size() >= Config.maxRecentPages)
				recentPages.removeElement(recentPages.firstElement());
			recentPages.addElement(item);
		} catch (Exception ignored) {
			return false;
		} finally {
			Config.close(out);
			Config.close(conn);
		}
		return true;
	}

	/**
	 * Returns {stream, recent-page item}. With includeStream the stream is left positioned at the
	 * content-length bytes, after the URL, body and header; otherwise the stream is null. The item
	 * is null when the key is not in recentPages.
	 */
	private synchronized Object[] prepareRead(Object[] item, boolean includeStream) throws IOException {
		if (item == null) return null;
		connection = null;
		DataInputStream in = null;
		String key = (String) item[0];

		if (includeStream) {
			connection = openEntry(key, Connector.READ);
			try {
				final int len = (in = storage.openDataInputStream(connection)).readShort();
				if (Config.streamSkipMode == 2 || Config.platform == 2) {
					// Some configurations skip the URL bytes by reading them one at a time instead of
					// calling skip().
					for (int i = len; --i >= 0; in.read()) ;
				} else in.skip(len);
				in.readUTF();
				in.readUTF();
			} catch (IOException e) {
				// a file that cannot be read leaves nothing open
				Config.close(in);
				Config.close(connection);
				throw e;
			}
		}

		Object[] hit = null;
		int index = -1;
		for (int i = 0, length = recentPages.size(); i < length; ++i) {
			hit = (Object[]) recentPages.elementAt(i);
			if (hit[0].equals(key)) {
				index = i;
				break;
			}
		}
		if (index == -1) hit = null;
		return new Object[]{in, hit};
	}

	private long readSizeKb() {
		Connection conn = null;
		try {
			conn = openRoot();
			// Shifts bytes to KB, so 5000 bytes gives 4; -1 on failure, which never exceeds a
			// non-negative limit.
			return storage.getDirectorySize(conn) >> 10;
		} catch (Exception ignored) {
			return -1L;
		} finally {
			Config.close(conn);
		}
	}

	/**
	 * Picks the entry with the smallest access time earlier than now and removes it. Returns false
	 * when nothing could be removed, which ends the trimming loop in storeEntry.
	 */
	private synchronized boolean evictOldest() {
		final int count = entries.size();
		long oldest = System.currentTimeMillis();
		Object[] target = null;
		for (int i = 0; i < count; ++i) {
			final Object[] entry = (Object[]) entries.elementAt(i);
			if (entry == null) continue;
			final long timestamp = ((Long) entry[3]).longValue();
			if (oldest > timestamp) {
				oldest = timestamp;
				target = entry;
			}
		}
		if (target != null && removeEntry((String) target[1], (String) target[2]))
			return true;
		return false;
	}

	/**
	 * Finds the entry by body/header, drops it from entries, deletes its file and rewrites the
	 * index, then drops matching recent-page items.
	 */
	public final boolean removeEntry(String body, String header) {
		boolean removed = false;
		Object[] hit = findEntry(body, header);
		if (hit != null) {
			if (entries.removeElement(hit)) {
				deleteFile((String) hit[0]);
				removed = saveIndex();
			}
			for (int i = 0; i < recentPages.size(); i++) {
				if (((String) ((Object[]) recentPages.elementAt(i))[0]).equals(hit[0])) {
					recentPages.removeElementAt(i);
					removed = true;
				}
			}
		}
		return removed;
	}

	private synchronized boolean deleteFile(String key) {
		return storage.deletePath(Config.concat(Config.cacheDir, key));
	}

	/**
	 * Rebuilds entries by scanning the cache directory for opm*.omc files and reading the URL,
	 * body and header each starts with, stamping every row with the current time, then writes the
	 * index. Any exception stops the scan, keeping the rows read so far.
	 */
	private void rebuildIndex() {
		if (entries == null) entries = new Vector(0);
		Connection root = null;
		Connection entry = null;
		DataInputStream in = null;
		try {
			root = openRoot();
			final String[] files = FileUtil.toArray(storage.listChildren(root), "");
			Config.close(root);
			for (int i = 0; i < files.length; i++) {
				final String file = files[i];
				if (!FileUtil.isFile(file) || !file.endsWith(".omc") || !file.startsWith("opm"))
					continue;
				entry = openEntry(file, Connector.READ);
				final String url = Config.readByteString(in = storage.openDataInputStream(entry));
				final String body = in.readUTF();
				final String header = in.readUTF();
				Config.close(in);
				Config.close(entry);
				final Object[] row = new Object[5];
				row[0] = file;
				row[1] = StringEncoder.encode("null".equals(body) ? null : body);
				row[2] = StringEncoder.encode("null".equals(header) ? null : header);
				row[3] = new Long(System.currentTimeMillis());
				row[4] = url;
				entries.addElement(row);
			}
		} catch (Exception ignored) {
		} finally {
			Config.close(in);
			Config.close(root);
			Config.close(entry);
		}
		saveIndex();
	}

	public final synchronized boolean saveIndex() {
		Connection conn = null;
		DataOutputStream out = null;
		try {
			conn = openIndex();
			out = storage.openDataOutputStream(conn);
			// The tag written here is the one run() compares against readTag to decide whether
			// the index must be rebuilt.
			out.writeUTF("db420.1");
			final int count = entries.size();
			out.writeInt(count);
			for (int i = 0; i < count; i++) {
				final Object[] row = (Object[]) entries.elementAt(i);
				// Field order here must match readIndex exactly.
				out.writeUTF(Config.safeString((String) row[0]));
				out.writeUTF(Config.safeString((String) row[1]));
				out.writeUTF(Config.safeString((String) row[2]));
				out.writeLong(((Long) row[3]).longValue());
				out.writeUTF(Config.safeString((String) row[4]));
			}
			dirty = false;
		} catch (Throwable t) {
			return false;
		} finally {
			Config.close(out);
			Config.close(conn);
		}
		return true;
	}

	private synchronized void readIndex() {
		Connection conn = null;
		DataInputStream in = null;
		try {
			conn = openIndex();
			in = storage.openDataInputStream(conn);
			if (in != null) {
				// Skips the format tag; run() has already checked it.
				in.readUTF();
				final int count = in.readInt();
				for (int i = 0; i < count; i++) {
					final Object[] row = new Object[5];
					row[0] = in.readUTF();
					row[1] = in.readUTF();
					row[2] = in.readUTF();
					row[3] = new Long(in.readLong());
					row[4] = in.readUTF();
					entries.addElement(row);
				}
			}
		} catch (Throwable ignored) {
		} finally {
			Config.close(in);
			Config.close(conn);
		}
	}

	public final void scheduleWrite(Page source) {
		pendingEntry = source;
		job = 8;
		priority = -1;
		Config.execute(this);
	}

	public final void scheduleRemoveSelected() {
		job = 5;
		priority = 0;
		Config.execute(this);
	}

	/**
	 * Expects the body at item[0] and the header at item[4], as case 9 reads them.
	 */
	public final void scheduleRemove(Object[] item) {
		job = 9;
		priority = 0;
		args = item;
		Config.execute(this);
	}

	public final void run() {
		try {
			switch (job) {
				case 5: {
					final int size = selection.size();
					for (int i = 0; i < size; ++i) {
						Object[] item = null;
						final int id = ((Integer) selection.elementAt(i)).intValue();
						// Out-of-range indices are ignored.
						if (id >= 0 && id < entries.size()) {
							item = (Object[]) entries.elementAt(id);
						}
						if (item == null) continue;
						final String key = (String) item[0];
						for (int j = 0; j < recentPages.size(); ++j) {
							if (key.equals(((Object[]) recentPages.elementAt(j))[0])) {
								recentPages.removeElementAt(j);
								break;
							}
						}
						if (!deleteFile(key)) {
							continue;
						}
						// Processed rows are nulled rather than removed so later indices in
						// selection still point at the right rows; the nulls are compacted
						// afterwards.
						entries.setElementAt(null, id);
						selection.setElementAt(null, i);
					}
					Config.compact(entries);
					Config.compact(selection);
					saveIndex();
					break;
				}
				case 9: {
					removeEntry((String) args[0], (String) args[4]);
					args = null;
					break;
				}
				case 8: {
					storeEntry(pendingEntry);
					pendingEntry = null;
					break;
				}
				case 7: {
					saveIndex();
				}
				// after saving, the store is initialised again
				case 1: {
					storage = FileUtil.ensureStore(storage);
					if (storage == null) {
						Config.cacheEnabled = false;
						// The Error is caught below, which disables the cache.
						throw new Error();
					}
					Connection bootstrap = openIndex();
					boolean reset = false;
					// Rebuilds the index when the file is unreadable or its tag is not "db420.1";
					// reset records the second case.
					if (!storage.exists(bootstrap) || (reset = !"db420.1".equals(readTag(bootstrap)))) {
						if (reset) storage.delete(bootstrap);
						if (!Config.reuseIndexConnection) {
							Config.close(bootstrap);
							Config.close(FileUtil.prepareDirectory(storage, Config.concat(Config.cacheDir, "dcache4.url")));
							bootstrap = openIndex();
						}
						storage.create(bootstrap);
						Config.close(bootstrap);
						rebuildIndex();
					}
					Config.close(bootstrap);
					// Rows built by rebuildIndex are discarded here and reloaded from the index file
					// it saved.
					entries = new Vector(0);
					recentPages = new Vector(0);
					selection = new Vector(0);
					readIndex();
					break;
				}
				default:
					break;
			}
		} catch (Throwable t) {
			// Any failure in a job turns caching off for the whole program.
			Config.cacheEnabled = false;
		}
		job = 0;
		priority = -1;
	}

	private boolean storeEntry(Page page) {
		boolean outcome = false;
		try {
			final String bodyValue = page.body;
			final String headerValue = page.header;
			final String urlValue = page.url;
			Object[] row = findEntry(bodyValue, headerValue);
			String key = row != null ? (String) row[0] : null;
			// No existing entry matched, so a new file name and index row are needed.
			if (key == null) {
				// first free file name of the form opmXXXX.omc
				final StringBuffer keyBuffer = new StringBuffer();
				int counter = 0;
				StringBuffer hexBuffer = new StringBuffer();
				do {
					hexBuffer.setLength(0);
					// Pads the hex counter to four digits: counter 10 gives "000a", and 0x1f3
					// gives "0001f3", trimmed to "01f3", so the name becomes opm01f3.omc.
					hexBuffer.append("000").append(Integer.toHexString(counter).toLowerCase());
					hexBuffer = hexBuffer.delete(0, hexBuffer.length() - 4);
					keyBuffer.setLength(0);
					keyBuffer.append("opm").append((Object) hexBuffer).append(".omc");
				} while ((findByKey(keyBuffer.toString()) != null) && ++counter < 65535);
				key = keyBuffer.toString();
				if (writeEntry(page, key)) {
					row = new Object[5];
					row[0] = Config.safeString(key);
					// Body and header are stored encoded, matching the encoded forms findEntry
					// compares with.
					row[1] = StringEncoder.encode(bodyValue);
					row[2] = StringEncoder.encode(headerValue);
					row[3] = new Long(System.currentTimeMillis());
					row[4] = Config.safeString(urlValue);
					entries.addElement(row);
					outcome = saveIndex();
				}
			} else {
				outcome = writeEntry(page, key);
			}
			// Mode 0 limits total size in KB and mode 1 limits the entry count; the oldest entries
			// are evicted until the limit holds or eviction fails.
			while ((Config.cacheLimitMode == 0 && readSizeKb() > Config.cacheMaxSizeKb)
					|| (Config.cacheLimitMode == 1 && (entries != null ? entries.size() : -1) > Config.cacheMaxEntries))
				if (!evictOldest()) break;
		} catch (Exception e) {
			return false;
		}
		return outcome;
	}

	public final Object[] get(String body, String header, boolean includeStream) {
		try {
			// Any failure, including an open or read error on the entry file, yields null.
			return prepareRead(findEntry(body, header), includeStream);
		} catch (Exception ignored) {
			return null;
		}
	}

	public final boolean contains(Object[] item) {
		if (item == null) return false;
		final String body = (String) item[0];
		final String header = item.length > 4 ? String.valueOf(item[4]) : null;
		return findEntry(body, header) != null;
	}

	/**
	 * Returns the first row whose body equals the encoded body. Failing that, it returns the
	 * first row with an empty body whose header equals the encoded header. Every matched row
	 * gets a fresh access time and sets dirty.
	 */
	private Object[] findEntry(String body, String header) {
		if (body == null || "null".equals(body)) body = "";
		if (header == null || "null".equals(header)) header = "";
		String bodyKey = StringEncoder.encode(body);
		String headerKey = StringEncoder.encode(header);
		if (Config.normalizeCacheKeys) {
			bodyKey = Config.normalize(bodyKey, true);
			headerKey = Config.normalize(headerKey, true);
		}
		Object[] fallback = null;
		for (int i = 0, cnt = entries.size(); i < cnt; i++) {
			final Object[] entry = (Object[]) entries.elementAt(i);
			String rowBody = Config.safeString((String) entry[1]);
			String rowHeader = Config.safeString((String) entry[2]);
			if (Config.normalizeCacheKeys) {
				rowBody = Config.normalize(rowBody, true);
				rowHeader = Config.normalize(rowHeader, true);
			}
			if (rowBody.equals(bodyKey) && (bodyKey.length() != 0 || rowHeader.equals(headerKey))) {
				entry[3] = new Long(System.currentTimeMillis());
				entries.setElementAt(entry, i);
				dirty = true;
				return entry;
			} else if (fallback != null || rowBody.length() != 0 || !rowHeader.equals(headerKey)) continue;
			entry[3] = new Long(System.currentTimeMillis());
			entries.setElementAt(entry, i);
			dirty = true;
			fallback = entry;
		}
		return fallback;
	}

	/**
	 * Used to find a free file name; returns null when entries is empty or not yet built.
	 */
	private Object[] findByKey(String key) {
		if (entries == null || entries.isEmpty()) return null;
		for (int i = 0, size = entries.size(); i < size; i++) {
			final Object[] entry = (Object[]) entries.elementAt(i);
			final String stored = (String) entry[0];
			if (stored != null && stored.equals(key)) return entry;
		}
		return null;
	}

	public final int indexOfSelected(int row) {
		int index = selection.size();
		while (--index >= 0)
			if (((Integer) selection.elementAt(index)).intValue() == row)
				return index;
		return -1;
	}

	public boolean hasSelection;

	public final void toggleSelected(int row) {
		final int pos = indexOfSelected(row);
		if (pos != -1) selection.removeElementAt(pos);
		else selection.addElement(new Integer(row));
		hasSelection = !selection.isEmpty();
	}

	/**
	 * Toggles every index, so rows already selected become unselected.
	 */
	public final void selectAll() {
		for (int i = 0; i < entries.size(); i++)
			toggleSelected(i);
	}

	/**
	 * Removes items from the front, the oldest, until only keep remain; does nothing when keep is
	 * at least the current size.
	 */
	public final void dropRecentPages(int keep) {
		if (recentPages == null) return;
		while (keep < recentPages.size())
			recentPages.removeElementAt(0);
	}

	public CacheManager(int priority) {
		this.priority = priority;
		Config.execute(this);
	}
}
