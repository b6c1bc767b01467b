/*
 * Previous/next step of the media screens (Config.getNavigator()). Tracks move through
 * MediaPlayerCanvas.playlist; images move through the image files of the folder of the file store's
 * current path, which is the image the viewer shows.
 */
package app.browser;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;

public final class MediaNavigator {

	public void previousTrack() {
		track(-1);
	}

	public void nextTrack() {
		track(1);
	}

	public void previousImage() {
		image(-1);
	}

	public void nextImage() {
		image(1);
	}

	/**
	 * Stops the shown player and starts the neighbour entry on a new player screen; nothing
	 * happens before the first or after the last entry.
	 */
	private static void track(int step) {
		String[] list = MediaPlayerCanvas.playlist;
		int i = MediaPlayerCanvas.playlistIndex + step;
		if (list == null || i < 0 || i >= list.length) {
			return;
		}
		if (Audio.currentSound != null) {
			Audio.currentSound.stopPlayer();
		}
		MediaPlayerCanvas.playlistIndex = i;
		String url = list[i];
		new MediaPlayerCanvas(url.indexOf(':') == -1 ? Config.concat("file:///", url) : url, true);
	}

	private static void image(int step) {
		FileStore store = Config.getFileStore();
		String path = store.getCurrentPath();
		int slash;
		if (path == null || (slash = path.lastIndexOf('/')) == -1) {
			return;
		}
		String dir = path.substring(0, slash + 1);
		Vector images = new Vector();
		// in the order of the file panel that lists the folder, else as the platform lists it
		FilePanel panel = Config.leftPanel != null && dir.equals(Config.leftPanel.getDirectory()) ? Config.leftPanel : Config.rightPanel;
		panel = panel != null && dir.equals(panel.getDirectory()) ? panel : null;
		try {
			Connection conn = panel != null ? null : store.openFile(Config.concat("file:///", dir));
			for (Enumeration e = panel != null ? panel.entries.elements() : store.listChildren(conn); e.hasMoreElements();) {
				String name = (String) e.nextElement();
				String lower = Config.toLowerCase(name);
				if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".gif") || lower.endsWith(".bmp")) {
					images.addElement(name);
				}
			}
			Config.close(conn);
		} catch (Exception e) {
			store.setCurrentPath(path);
			return;
		}
		int i = images.indexOf(path.substring(slash + 1)) + step;
		if (i < 0 || i >= images.size()) {
			store.setCurrentPath(path);
			return;
		}
		store.setCurrentPath(Config.concat(dir, (String) images.elementAt(i)));
		MediaPlayerCanvas viewer = new MediaPlayerCanvas();
		Config.setCurrent(viewer);
		viewer.loadImage(store, true);
	}
}
