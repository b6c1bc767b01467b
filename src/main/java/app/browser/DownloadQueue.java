package app.browser;

import java.util.TimerTask;

/**
 * Cursor over Audio.items on the download list (index) and the download worker, run as a plain
 * Runnable by Config.startThread. While a batch runs, batchFirst..batchLast is the span of rows it
 * was started with (-1 when none) and the list cursor stays inside it.
 */
final class DownloadQueue extends TimerTask {
	public int index;
	public int batchFirst = -1;
	public int batchLast = -1;
	volatile boolean cancelled;

	public boolean locked() {
		return Audio.running && batchFirst != -1;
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
		if (Audio.current != null) {
			EditField item = new EditField(Audio.current, Audio.fileName, Audio.folder, Audio.overwrite, Audio.resumeFlag, Audio.retryFlag);
			Audio.items.addElement(item);
			Audio.presets.addElement(Audio.toPreset(item));
			Audio.current = Audio.initial;
			Audio.overwrite = Audio.resumeFlag = Audio.retryFlag = false;
			Config.downloadsChanged = true;
		}
		if (Audio.running || Audio.paused) {
			return;
		}
		batchFirst = -1;
		for (int i = 0; i < Audio.items.size(); i++) {
			if (((EditField) Audio.items.elementAt(i)).phase == 0) {
				if (batchFirst == -1) {
					batchFirst = i;
				}
				batchLast = i;
			}
		}
		if (batchFirst != -1) {
			cancelled = false;
			Audio.running = true;
			Audio.task = this;
			Config.startThread(this);
		}
	}

	public boolean cancel() {
		cancelled = true;
		return super.cancel();
	}

	public void run() {
		try {
			EditField item;
			while (!cancelled && !Audio.paused && (item = next()) != null) {
				item.download(this);
			}
		} finally {
			Audio.running = false;
			batchFirst = -1;
			batchLast = -1;
			if (Audio.task == this) {
				Audio.task = null;
			}
			Browser.canvas.repaint();
		}
	}

	private static EditField next() {
		for (int i = 0; i < Audio.items.size(); i++) {
			EditField item = (EditField) Audio.items.elementAt(i);
			if (item.phase == 0) {
				return item;
			}
		}
		return null;
	}
}
