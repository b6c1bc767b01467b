package app.browser;

import java.util.TimerTask;
import java.util.Vector;

/*
 * The timer and background jobs of the browser; the id given to the constructor picks the job:
 * 28 the 1 s tick of a page (loading progress, then autoplay), 30 a channel the server opened,
 * 31 the bookmark sync (command 49), 33 the 100 ms tick of an address bar, 38 the 300 ms tick of
 * the progress screen, 41 the start-up job 1 s after the timers start, 46 the end of the
 * double-tap window of the image viewer. Every task made is kept until it is cancelled or has run
 * once (one-shot ids), so cancelAll can stop them all on exit.
 */
public class CommandTask extends TimerTask {
	/**
	 * True while a page slide runs.
	 */
	public static boolean running;
	private static final Vector tasks = new Vector();
	private final int id;
	public BrowserView owner;
	public Record record;
	public long startTime;
	public boolean detailed;
	public Object target;
	private Page page;

	public CommandTask(int id) {
		this.id = id;
		tasks.addElement(this);
	}

	public CommandTask(Registry canvas, int id, int arg) {
		this(id);
	}

	public final void bind(Page page, BrowserView view) {
		this.page = page;
		owner = view;
	}

	public static void cancelAll() {
		synchronized (tasks) {
			for (int i = tasks.size() - 1; i >= 0; i--) {
				((TimerTask) tasks.elementAt(i)).cancel();
			}
			tasks.removeAllElements();
		}
	}

	public boolean cancel() {
		tasks.removeElement(this);
		return super.cancel();
	}

	public void run() {
		switch (id) {
			case 28:
				// While the bound page loads its progress is repainted; once shown, autoplay moves
				// it on by one line a second.
				if (page == null) {
					return;
				}
				if (page.isLoading()) {
					Browser.canvas.repaint();
				} else if (page.isAutoPlay()) {
					page.scrollBy(0, Config.fontHeight(0), true, true);
				}
				return;
			case 30:
				// A channel opened by the server: runs on its own thread and is shown as a page.
				tasks.removeElement(this);
				Browser.canvas.openRecord(record);
				return;
			case 31:
				tasks.removeElement(this);
				owner.load(Config.commandUrl(49), null, null);
				return;
			case 33:
				// A multi-tap character is taken in once its 1000 ms have passed.
				if (owner.commitPending(false)) {
					owner.refreshMatches(true);
					owner.layoutText();
					Browser.canvas.repaint();
				}
				return;
			case 38:
				// The elapsed time and speed on the progress screen change with the clock.
				if (startTime != -1L) {
					Browser.canvas.repaint();
				}
				return;
			case 41:
				tasks.removeElement(this);
				if (Config.autoUpdate) {
					Config.updater().start();
				}
				return;
			case 46:
				// No second tap within 1 s: the next tap starts a new count.
				tasks.removeElement(this);
				((MediaPlayerCanvas) target).clickCount = 0;
				return;
			default:
				return;
		}
	}
}
