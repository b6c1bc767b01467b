/*
 * Static state of the download manager and of the notification sound. items holds the downloads
 * (EditField) in list order, the finished ones among them. The download dialog works
 * on current (the URL), fileName, folder and the three flags; queue.flush() turns them into a new
 * item and runs the waiting items one after another on the worker (queue, also Audio.task while it
 * runs). The sound half keeps the settings of the notification sound and currentSound, the one
 * player (a player screen or the sound playSound started).
 */
package app.browser;

import java.util.TimerTask;
import java.util.Vector;

public final class Audio {
	public static Vector items = new Vector();
	public static DownloadQueue queue = new DownloadQueue();
	/**
	 * URL the download dialog works on (null: none); cancelling the dialog goes back to initial.
	 */
	public static String current;
	public static String initial;
	public static boolean started;
	public static boolean paused;
	public static boolean running;
	/**
	 * Stored download settings, String[] {url, name, folder, flags} as toPreset builds them.
	 */
	public static Vector presets = new Vector();
	public static String fileName = "";
	public static String folder = "";
	public static boolean overwrite;
	public static boolean resumeFlag;
	public static boolean retryFlag;
	public static TimerTask task;
	// notification sound
	public static MediaPlayerCanvas currentSound;
	public static int volume = 100;
	/**
	 * 1 tone, 2 tone sequence, 4 file, anything else no sound.
	 */
	public static int soundType;
	public static String primaryTone, secondaryTone;
	public static String primarySequence, secondarySequence;
	public static String primaryFile, secondaryFile;

	public static void start() {
		started = true;
		resume();
	}

	/**
	 * The queue is dropped when a dialog is cancelled offline, so it is made again here.
	 */
	public static void resume() {
		paused = false;
		if (queue == null) {
			queue = new DownloadQueue();
		}
	}

	public static void cancelAll() {
		cancelAll(false);
	}

	/**
	 * Stops the worker and pauses every unfinished download; with delete their files go too.
	 */
	public static void cancelAll(boolean delete) {
		if (task != null) {
			task.cancel();
			task = null;
		}
		for (int i = 0; i < items.size(); i++) {
			EditField item = (EditField) items.elementAt(i);
			if (item.phase <= 1) {
				item.abort(delete);
			}
		}
		Browser.canvas.repaint();
	}

	/**
	 * Removes row k, or the selected row for -1; a running download is stopped first, and delete
	 * also removes its file. False when there is no such row.
	 */
	public static boolean remove(int k, boolean delete) {
		if (k == -1 && queue != null) {
			k = queue.index;
		}
		if (k < 0 || k >= items.size()) {
			return false;
		}
		((EditField) items.elementAt(k)).abort(delete);
		items.removeElementAt(k);
		// the queue's positions on the rows below move up with them; a span left empty is none, and the
		// cursor past the end goes to the last row
		if (queue != null) {
			if (k < queue.batchFirst) {
				queue.batchFirst--;
			}
			if (k <= queue.batchLast) {
				queue.batchLast--;
			}
			if (queue.batchFirst > queue.batchLast) {
				queue.batchFirst = queue.batchLast = -1;
			}
			if (k < queue.index || queue.index >= items.size() && queue.index > 0) {
				queue.index--;
			}
		}
		return true;
	}

	public static EditField selected() {
		if (queue == null || queue.index < 0 || queue.index >= items.size()) {
			return null;
		}
		return (EditField) items.elementAt(queue.index);
	}

	public static void applyPreset(String[] preset) {
		current = preset[0];
		fileName = preset[1];
		folder = preset[2];
		overwrite = preset[3].indexOf('o') != -1;
		resumeFlag = preset[3].indexOf('r') != -1;
		retryFlag = preset[3].indexOf('a') != -1;
	}

	public static String[] toPreset(EditField item) {
		return new String[] {item.url, item.fileName, item.folder,
				Config.concat(item.overwrite ? "o" : "", item.resume ? "r" : "", item.retry ? "a" : "")};
	}

	/**
	 * Opens the download list.
	 */
	public static void show() {
		Browser.canvas.showDownloads();
	}

	/**
	 * Stops the sound player; when the whole program stops (system false) the downloads are held
	 * too.
	 */
	public static void pause(boolean system) {
		if (currentSound != null) {
			currentSound.stopPlayer();
		}
		if (!system) {
			paused = true;
		}
	}

	/**
	 * Ends the worker and the sound; without keep the playlist is dropped as well.
	 */
	public static void stop(boolean keep) {
		if (task != null) {
			task.cancel();
			task = null;
		}
		if (!keep) {
			MediaPlayerCanvas.stopRequested = true;
			MediaPlayerCanvas.playlist = null;
		}
		if (currentSound != null) {
			currentSound.stopPlayer();
			currentSound = null;
		}
	}
}
