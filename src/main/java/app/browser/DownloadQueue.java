package app.browser;

import java.util.TimerTask;

/**
 * Cursor over Audio.items on the download list (index) and the download worker, run as a plain
 * Runnable by Config.startThread. While a batch runs, itemLimit..baseLimit is the span of rows it
 * was started with (-1 when none) and the list cursor stays inside it.
 */
final class DownloadQueue extends TimerTask {
	public int index;
	public int itemLimit = -1;
	public int baseLimit = -1;
	volatile boolean cancelled;

	public boolean locked() {
		return Audio.running && itemLimit != -1;
	}

	public void reset() {
		cancelled = true;
		index = 0;
		itemLimit = -1;
		baseLimit = -1;
	}

	/**
	 * Adds the download the dialog set up, then starts the worker on the waiting rows unless it
	 * runs already or the manager is paused.
	 */
	public void flush() {
		if (Audio.current != null) {
			Download item = new Download(Audio.current, Audio.fileName, Audio.folder, Audio.overwrite, Audio.resumeFlag, Audio.retryFlag);
			Audio.items.addElement(item);
			Audio.presets.addElement(Audio.toPreset(item));
			Audio.current = Audio.initial;
			Audio.overwrite = Audio.resumeFlag = Audio.retryFlag = false;
			Config.downloadsChanged = true;
		}
		if (Audio.running || Audio.paused) {
			return;
		}
		itemLimit = -1;
		for (int i = 0; i < Audio.items.size(); i++) {
			if (((Download) Audio.items.elementAt(i)).phase == 0) {
				if (itemLimit == -1) {
					itemLimit = i;
				}
				baseLimit = i;
			}
		}
		if (itemLimit != -1) {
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
			Download item;
			while (!cancelled && !Audio.paused && (item = next()) != null) {
				item.download(this);
			}
		} finally {
			Audio.running = false;
			itemLimit = -1;
			baseLimit = -1;
			if (Audio.task == this) {
				Audio.task = null;
			}
			Browser.canvas.repaint();
		}
	}

	private static Download next() {
		for (int i = 0; i < Audio.items.size(); i++) {
			Download item = (Download) Audio.items.elementAt(i);
			if (item.phase == 0) {
				return item;
			}
		}
		return null;
	}
}
