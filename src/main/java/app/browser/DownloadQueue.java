package app.browser;

import java.util.TimerTask;

/**
 * Cursor over DownloadManager.items on the download list (index) and the download worker, run as a
 * plain Runnable by Config.startThread. While a batch runs, batchFirst..batchLast is the span of
 * rows it was started with (-1 when none) and the list cursor stays inside it.
 */
final class DownloadQueue extends TimerTask {
	public int index;
	public int batchFirst = -1;
	public int batchLast = -1;
	volatile boolean cancelled;

	public boolean locked() {
		return DownloadManager.running && batchFirst != -1;
	}

	public void reset() {
		cancelled = true;
		index = 0;
		batchFirst = -1;
		batchLast = -1;
	}

	/**
	 * Adds the download the dialog set up, then starts the worker on the waiting rows unless it
	 * runs already or the manager is paused.
	 */
	public void flush() {
		if (DownloadManager.current != null) {
			Download item = new Download(DownloadManager.current, DownloadManager.fileName, DownloadManager.folder, DownloadManager.overwrite, DownloadManager.resumeFlag, DownloadManager.retryFlag);
			DownloadManager.items.addElement(item);
			DownloadManager.presets.addElement(DownloadManager.toPreset(item));
			DownloadManager.current = DownloadManager.initial;
			DownloadManager.overwrite = DownloadManager.resumeFlag = DownloadManager.retryFlag = false;
			Config.downloadsChanged = true;
		}
		if (DownloadManager.running || DownloadManager.paused) {
			return;
		}
		batchFirst = -1;
		for (int i = 0; i < DownloadManager.items.size(); i++) {
			if (((Download) DownloadManager.items.elementAt(i)).phase == 0) {
				if (batchFirst == -1) {
					batchFirst = i;
				}
				batchLast = i;
			}
		}
		if (batchFirst != -1) {
			cancelled = false;
			DownloadManager.running = true;
			DownloadManager.task = this;
			Config.startThread(this);
		}
	}

	public boolean cancel() {
		cancelled = true;
		return super.cancel();
	}

	public void run() {
		try {
			Download item;
			while (!cancelled && !DownloadManager.paused && (item = next()) != null) {
				item.download(this);
			}
		} finally {
			DownloadManager.running = false;
			batchFirst = -1;
			batchLast = -1;
			if (DownloadManager.task == this) {
				DownloadManager.task = null;
			}
			Browser.canvas.repaint();
		}
	}

	private static Download next() {
		for (int i = 0; i < DownloadManager.items.size(); i++) {
			Download item = (Download) DownloadManager.items.elementAt(i);
			if (item.phase == 0) {
				return item;
			}
		}
		return null;
	}
}
