/*
 * One download of the download manager (Audio.items). download() runs on the manager's worker: it
 * fetches url through the Connector (HttpConnection for http, with a Range request when resuming)
 * and writes the bytes through the FileStore kept connection at the resume offset. ProgressView
 * reads the getters; phase is the life cycle (waiting, running, paused, done, failed).
 */
package app.browser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

public class EditField {
	/**
	 * The transfer the worker runs now; BrowserView resets its state and timestamp on page 17462.
	 */
	public static EditField active;
	/**
	 * 2 while data arrives, 1 after a failure, 0 otherwise; ProgressView picks the arrow colours
	 * from it.
	 */
	public int state;
	/**
	 * Time of the last received block, -1 when none.
	 */
	public long timestamp = -1L;
	public String info;
	public String url;
	public String fileName;
	public String folder;
	public boolean overwrite, resume, retry;
	/**
	 * 0 waiting, 1 running, 2 paused, 3 done, 4 failed.
	 */
	int phase;
	int retries;
	private int status = -1;
	private long size = -1L;
	private long received;
	private long offset;
	private long startTime;

	public EditField(String url, String fileName, String folder, boolean overwrite, boolean resume, boolean retry) {
		this.url = url;
		// Without a name the last path segment of the URL, up to any query, is used.
		if (!Config.hasText(fileName)) {
			int q = url.indexOf('?');
			fileName = FileUtil.baseName(q == -1 ? url : url.substring(0, q));
		}
		this.fileName = fileName;
		this.folder = folder;
		this.overwrite = overwrite;
		this.resume = resume;
		this.retry = retry;
		this.info = url;
		this.status = 0;
	}

	/**
	 * A download read back from its row in the downloads store (row()); one that was waiting or
	 * running at exit comes back paused.
	 */
	EditField(Object[] row) {
		this((String) row[0], (String) row[1], (String) row[2], ((Boolean) row[3]).booleanValue(), ((Boolean) row[4]).booleanValue(), ((Boolean) row[5]).booleanValue());
		phase = Math.max(((Integer) row[6]).intValue(), 2);
		size = ((Long) row[7]).longValue();
		received = ((Long) row[8]).longValue();
		status = -1;
		state = phase == 4 ? 1 : 0;
	}

	/**
	 * The row the downloads store keeps of this download.
	 */
	Object[] row() {
		return new Object[] { url, fileName, folder, new Boolean(overwrite), new Boolean(resume), new Boolean(retry), new Integer(phase), new Long(size), new Long(received) };
	}

	/**
	 * The file as a "file:///" URL.
	 */
	public String getPath() {
		return Config.concat(dir(), fileName);
	}

	// the folder as a "file:///" URL ending in '/'; an empty folder is the first file system root
	private String dir() {
		String dir = folder;
		if (!Config.hasText(dir)) {
			String[] roots = Config.getFileStore().getRoots();
			dir = roots != null && roots.length > 0 ? roots[0] : "";
		}
		if (!dir.startsWith("file:///")) {
			dir = Config.concat("file:///", dir);
		}
		return dir.endsWith("/") ? dir : Config.concat(dir, "/");
	}

	public String getTitle() {
		return Config.hasText(fileName) ? fileName : url;
	}

	public String getName() {
		return fileName;
	}

	public String getProgressText() {
		return Config.concat(String.valueOf(received >> 10), "/", size > 0L ? String.valueOf(size >> 10) : "?", Config.text(367));
	}

	public long getSize() {
		return size;
	}

	public long getReceived() {
		return received;
	}

	/**
	 * Bytes per second of this run, counted from the resume offset.
	 */
	public int getSpeed() {
		long elapsed = System.currentTimeMillis() - startTime;
		return elapsed <= 0L ? 0 : (int) ((received - offset) * 1000L / elapsed);
	}

	/**
	 * Milliseconds since the last block, capped at Config.arcScale: the arc grows and turns red
	 * while the transfer stalls.
	 */
	public int getActivity() {
		return timestamp < 0L ? 0 : (int) Math.min(System.currentTimeMillis() - timestamp, Config.arcScale);
	}

	/**
	 * 0 while waiting in the queue (ProgressView: "Stopped"), -1 (none) once the worker takes it.
	 */
	public int getStatus() {
		return status;
	}

	public boolean hasStatus() {
		return status >= 0;
	}

	public boolean isRunning() {
		return phase == 1;
	}

	public boolean isComplete() {
		return phase == 3;
	}

	public boolean isFailed() {
		return phase == 4;
	}

	public boolean isPaused() {
		return phase == 2;
	}

	public boolean retriesOnFailure() {
		return retry;
	}

	/**
	 * ProgressView arrows: 3 a download, 4 a download receiving data now.
	 */
	public int direction() {
		return state == 2 ? 4 : 3;
	}

	/**
	 * A finished file is opened as the folder's Open does: a tune plays, an image is shown, another
	 * file is opened as a page in the current tab.
	 */
	public void open() {
		if (isComplete()) {
			Config.panel(0).navigate(Registry.viewAt(Registry.currentTab), getPath());
		}
	}

	/**
	 * Pauses a running or waiting download; a paused or failed one goes back into the queue.
	 */
	public void pause() {
		if (phase <= 1) {
			phase = 2;
		} else if (phase != 3) {
			phase = 0;
			status = 0;
			resume = true;
			Audio.resume();
			Audio.queue.flush();
		}
		Browser.canvas.repaint();
	}

	/**
	 * Stops the download loop and marks the item paused; with delete the file is removed too.
	 */
	final void abort(boolean delete) {
		if (phase <= 1) {
			phase = 2;
		}
		// The worker holds the file store while it runs, so the file goes on a thread that waits
		// for it.
		if (delete) {
			Config.startThread(new Runnable() {
				public void run() {
					delete();
				}
			});
		}
	}

	private void delete() {
		FileStore fs = Config.getFileStore();
		synchronized (fs) {
			try {
				fs.openTarget(getPath());
				if (fs.targetExists()) {
					fs.deleteTarget();
				}
				fs.closeTarget();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Runs on the download worker until the data ends, the item leaves the running phase or the
	 * worker is cancelled.
	 */
	final void download(DownloadQueue worker) {
		phase = 1;
		status = -1;
		active = this;
		Config.transfer = this;
		startTime = System.currentTimeMillis();
		Connection conn = null;
		InputStream in = null;
		OutputStream out = null;
		FileStore fs = Config.getFileStore();
		synchronized (fs) {
			try {
				offset = 0L;
				fs.openTarget(getPath());
				if (fs.targetExists()) {
					if (resume) {
						offset = fs.getTargetSize();
					} else if (overwrite) {
						fs.deleteTarget();
						fs.createTarget();
					} else {
						throw new IOException(fileName);
					}
				} else {
					fs.createTarget();
				}
				conn = Connector.open(url, Connector.READ);
				if (conn instanceof HttpConnection) {
					HttpConnection http = (HttpConnection) conn;
					if (offset > 0L) {
						http.setRequestProperty("Range", Config.concat("bytes=", String.valueOf(offset), "-"));
					}
					int code = http.getResponseCode();
					if (code >= HttpConnection.HTTP_BAD_REQUEST) {
						throw new IOException(String.valueOf(code));
					}
					// A server that ignores the range sends the whole file again.
					if (offset > 0L && code != HttpConnection.HTTP_PARTIAL) {
						fs.deleteTarget();
						fs.createTarget();
						offset = 0L;
					}
				}
				// A local file (file:///, downloaded from the file panel) has no content length.
				size = conn instanceof ContentConnection ? ((ContentConnection) conn).getLength() : fs.getFileSize(conn);
				if (size > 0L) {
					size += offset;
				}
				received = offset;
				String type = conn instanceof ContentConnection ? ((ContentConnection) conn).getType() : null;
				info = Config.concat(url, "\n", Config.concat(type != null ? type : "", "\n", getPath()));
				in = ((InputConnection) conn).openInputStream();
				if (offset > 0L && !(conn instanceof HttpConnection)) {
					in.skip(offset);
				}
				out = fs.openOutputAt(offset);
				byte[] buf = new byte[2048];
				int n;
				while (phase == 1 && !worker.cancelled && (n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					received += n;
					timestamp = System.currentTimeMillis();
					state = 2;
					Browser.canvas.repaint();
				}
				if (phase == 1 && !worker.cancelled) {
					phase = size > 0L && received < size ? 4 : 3;
				} else if (phase == 1) {
					phase = 2;
				}
			} catch (Throwable t) {
				info = Config.concat(url, "\n", t.toString());
				if (phase == 1) {
					phase = 4;
				}
			} finally {
				try {
					if (in != null) {
						in.close();
					}
					if (out != null) {
						out.close();
					}
					if (conn != null) {
						conn.close();
					}
					fs.closeTarget();
				} catch (Exception e) {
				}
			}
		}
		state = phase == 4 ? 1 : 0;
		timestamp = -1L;
		// A failed item with the retry flag goes back into the queue, at most three times.
		if (phase == 4 && retry && ++retries <= 3) {
			phase = 0;
			resume = true;
			status = 0;
		}
		if (phase == 3) {
			Config.downloadsChanged = true;
		}
		if (phase >= 3 && Config.soundEnabled) {
			MediaPlayerCanvas.playSound(phase == 3);
		}
		Browser.canvas.repaint();
	}
}
