/*
 * Switch of the bookmark sync (Config.sync). The sync itself rides on the gateway requests: while
 * Registry.syncEnabled is set, BrowserView.buildRequest attaches the sync block to them, so opening
 * the sync page (49) sends one at once. active stays set from the first start until reset.
 */
package app.browser;

public final class SyncJob {
	public boolean active;

	public boolean isRunning() {
		return active && Registry.syncEnabled;
	}

	/**
	 * now sends a sync request at once instead of waiting for the next page request.
	 */
	public void start(boolean now) {
		active = true;
		Registry.syncEnabled = true;
		if (now) {
			Browser.canvas.open(Config.commandUrl(49));
		}
	}

	public void stop() {
		Registry.syncEnabled = false;
	}

	public void resume() {
		start(true);
	}

	/**
	 * Ends the sync and starts the revision count over, so every bookmark is sent again next
	 * time.
	 */
	public void reset() {
		active = false;
		Registry.syncEnabled = false;
		Registry.syncRevision = 0;
		Config.bookmarks.markModified();
		Config.bookmarks.setNeedsFlush(true);
	}

	// a bookmark change rides on the next gateway request while a sync is active
	public static void scheduleSync() {
		if (Config.sync.active) {
			Config.sync.start(false);
		}
	}
}
