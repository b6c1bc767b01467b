package app.browser;

import javax.microedition.midlet.MIDlet;

/**
 * Start-up settings of the MIDlet. values are read from the application property "settings" (a
 * comma-separated list); entries 1 to 3 are the feature flags ("1" = on), a missing entry is "0".
 */
public final class Settings {
	public static String[] values;
	private final HandlerUIIFace ui;

	public Settings(HandlerUIIFace ui) {
		this.ui = ui;
		String s = ui instanceof MIDlet ? ((MIDlet) ui).getAppProperty("settings") : null;
		values = new String[] {"", "0", "0", "0"};
		for (int i = 0, start = 0; s != null && start <= s.length() && i < values.length; i++) {
			int end = s.indexOf(',', start);
			if (end < 0) {
				end = s.length();
			}
			String v = s.substring(start, end).trim();
			if (v.length() > 0) {
				values[i] = v;
			}
			start = end + 1;
		}
		ui.loadFlags();
		ui.resume();
	}

	// The MIDlet came back from a pause (startApp again): hand on to the handler.
	public void resume() {
		ui.resume();
	}
}
