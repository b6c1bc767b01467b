/*
 * Runs the app as a MIDlet. startApp builds a Settings handler on its first call and calls that
 * handler's resume on later calls. resume, the interface method, records the instance and Display,
 * shows the canvas again when needed and creates a Registry on the first start. finish saves each
 * piece of Config state marked dirty; when leaving, it first stops copies, audio and searches,
 * then goes to the background or calls shutdown, which closes the Registry, saves canvas state
 * unless already saved and ends the MIDlet.
 */
package app.browser;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Browser extends MIDlet implements HandlerUIIFace {
	public static boolean leaving;
	public static Browser instance;
	public static Registry canvas;
	public static Display display;
	public static boolean started;
	private boolean paused;
	private Settings handler;
	public static boolean[] flags;

	static {
		Static.regClass(9);
		initStatics();
	}
	
	public static void dispatchEvent(BrowserView dispatcher) {
        Config.post(new Action(dispatcher));
    }
	
	/**
	 * With leave false only the saves of dirty state run; with leave true, running work is stopped
	 * first and the call ends in background mode or in shutdown().
	 */
	public static void finish(boolean leave)
	{
		leaving = leave;
		if (leave)
		{
			CommandTask.cancelAll();
			started = true;
			FileUtil.aborted = true;
			FileUtil.stopCopy(true);
			Audio.pause(false);
			Audio.stop(false);
			FileUtil.stopSearch(true);
		}
		
		if (Config.searching) 
		{
			Config.searchIndex = -1;
		}
		
		if (Config.pending)
		{
			Config.flushPending(true);
		}
		
		if (Config.editing) 
		{
			Config.commitEdit("", Config.editText);
		}
		
		if (Config.bookmarksDirty) 
		{
			Config.saveBookmarks(null);
		}
		
		if (Config.historyDirty) 
		{
			Config.saveHistory(null);
		}
		
		if (Config.leftPanel != null && Config.leftPanel.changed)
		{
			Config.savePanel(Config.leftPanel.data, true);
		}
		
		if (Config.rightPanel != null && Config.rightPanel.changed)
		{
			Config.savePanel(Config.rightPanel.data, true);
		}
		
		if (Config.optionsDirty)
		{
			Config.saveOptions(null);
		}
		
		if (Config.favoritesDirty)
		{
			Config.saveFavorites(null);
		}
		
		if (Config.downloadsChanged)
		{
			Config.saveDownloads();
		}
		
		if (Config.cacheDirty)
		{
			Config.saveCache(null);
		}
		
		if (leave)
		{
			if (BrowserView.isFlagOn())
			{
				Config.runInBackground();
			}
			else
			{
				shutdown();
			}
		}
	}
	
	// command 522: the phone installs or opens the finished download
	public static void install(BrowserView view)
	{
		Config.installBusy = true;
		Config.launch(Config.currentFile());
		Config.installBusy = false;
	}
	
	public static void exit()
	{
		finish(true);
	}
	
	public static void shutdown()
	{
		Registry.close();
		// Canvas state is stored and saved only when Config.stateSaved is false; destroyApp runs
		// before notifyDestroyed.
		if (!Config.stateSaved)
		{
			canvas.storeState();
			Config.saveState(canvas.state);
		}
		
		instance.destroyApp(false);
		instance.notifyDestroyed();
	}
	
	public void startApp() {
		if (null == handler) {
            handler = new Settings(this);
        } else {
            handler.resume();
        }
	}
	

	public void destroyApp(boolean unconditional) {
		started = false;
	}
	
	public void pauseApp() {
		paused = true;
		if (Config.soundEnabled) {
			Audio.pause(true);
		}
	}
	
	public final void resume() {
		instance = this;
		display = Display.getDisplay(this);

		// The canvas is put back when a restore was requested or an Alert is on screen.
		if (canvas != null && (Config.restoreCanvas || display.getCurrent() instanceof Alert))
        {
			Config.restoreCanvas = false;
			canvas.repaint();
			display.setCurrent(canvas);
        }
		
		// A return from pauseApp only clears the flag, so a Registry is built only on the first
		// start.
		if (paused) 
		{
			paused = false;
		} else
		if (!started) {
			started = true;
			new Registry();
		}
 	}
	
	public final void loadFlags() {
		if (flags == null)
		{
			flags = new boolean[3];
		}
		
		int[] table = {1, 2, 3};
		for (int i = 0; i < flags.length; i++)
		{
			// Each flag reads Settings.values at index 1, 2 or 3 and is true when that value
			// parses to 1; a non-numeric value makes parseInt throw.
			flags[i] = Integer.parseInt(Settings.values[table[i]]) == 1;
		}
		
		Config.applyFlags();
	}

	public static void initStatics() {}
}
