/*
 * Draws a download progress screen in one of two layouts. In compact mode it shows one transfer: a
 * header, a label, direction arrows, a bar, timing and detail lines, and an optional scrolling log
 * drawn by borrowing the browser view's text layout. Otherwise it lists Audio.items with a bar, an
 * activity arc and a flag icon per row, plus a detail panel for the selected row. updateProgress
 * turns byte counts into the strings and bar values that setDetails stores and paint reads. Each
 * paint rebuilds hitRegions, which hitTest uses to pick a row. load hands a URL to a background
 * thread and waits on the shared lock until run clears busy.
 */
package app.browser;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ProgressView implements Runnable {
	/**
	 * True selects the single-transfer layout. It also picks which page reload opens and whether
	 * the timer task is detailed.
	 */
	public boolean compactMode;
	/**
	 * First and last item indices drawn by the last list paint, or -1 when none; hasSelection
	 * tests selectedIndex against this span.
	 */
	public int hitStart;
	/**
	 * Index into Audio.items; clamped by updateSelection, and set by hitTest, which stores -1 on a
	 * miss.
	 */
	public int selectedIndex;
	public int hitEnd;
	public static String statusText;
	private String status;
	private String label;
	/**
	 * When non-zero, the compact layout shows the time elapsed since this moment.
	 */
	public long startTime;
	private String detailLine1;
	private String detailLine2;
	private String header;
	private String notice;
	private String logText;
	private CommandTask timerTask;
	/**
	 * setDetails stores the bar's filled amount here and its full scale in barScale; list-mode
	 * paint reuses both as per-row scratch.
	 */
	public long barFill;
	public long barScale;
	/**
	 * Moves 5 steps modulo 100 on each paint of a running row of unknown size, so that bar's fill
	 * keeps moving.
	 */
	private int spinPhase;
	/**
	 * Each entry is short[5] of {item index, x, y relative to the view top, width, height};
	 * cleared and refilled on every list paint.
	 */
	private final Vector hitRegions;
	private String pendingUrl;
	private String pendingTarget;
	/**
	 * True while run is inside openUrl; load polls it.
	 */
	private boolean busy;
	/**
	 * Reused by join, so each call's result must be taken through toString before the next call.
	 */
	private StringBuffer textBuffer;
	public BrowserView view;
    /**
     * Created in the static initializer; load waits on it and run notifies it.
     */
    private static Object  lock;

	public ProgressView(BrowserView view) {
		this.view = view;
		selectedIndex = 0;
		hitRegions = new Vector();
	}

	/**
	 * Only schedules when no task exists, so a second call does nothing; the task fires every 300
	 * ms from now on the browser canvas timer.
	 */
	public final void startTimer() {
		if (timerTask == null) {
			barFill = 0L;
			barScale = 0L;
			timerTask = new CommandTask(38);
			timerTask.startTime = System.currentTimeMillis();
			timerTask.detailed = !compactMode;
			Browser.canvas.timer.scheduleAtFixedRate(timerTask, 0L, 300L);
			return;
		}
	}

	/**
	 * Clears the task reference after cancelling so startTimer can schedule a fresh one.
	 */
	public final void stopTimer() {
		if (timerTask != null) {
			barFill = 0L;
			barScale = 0L;
			timerTask.startTime = -1L;
			Config.cancelTask(timerTask);
			timerTask = null;
			return;
		}
	}

	/**
	 * Sizes are shown in KB by shifting right by 10, so 2048000 bytes gives 2000. With sizeOnly
	 * only the total is shown and the bar stays empty. Otherwise speed is bytes per second over
	 * the elapsed time, e.g. 512000 bytes in 4000 ms gives 128000.
	 */
	public final void updateProgress(boolean sizeOnly, long startMs, long totalBytes, long loadedBytes, boolean refresh, String statusLine) {
		if (sizeOnly) {
			if (totalBytes > 0L) {
				long totalKb = totalBytes >> 10;
				this.setDetails(false, "", this.join(-1, Config.text(365), (int)totalKb, Config.text(367), -1, null), "", "", (int)totalKb, 0, refresh, statusLine);
			} else {
				this.setDetails(false, "", this.join(-1, Config.text(365), -1, "?", -1, null), "", "", 0, 0, refresh, statusLine);
			}
			return;
		}
		long totalKb = totalBytes >> 10;
		long loadedKb = loadedBytes >> 10;
		long elapsed;
		// A zero elapsed time yields speed 0 instead of dividing by zero.
		long speedBps = (elapsed = System.currentTimeMillis() - startMs) == 0L ? 0L : (int)(1000L * loadedBytes / elapsed);
		if (totalKb > 0L) {
			// Remaining bytes are rebuilt from the KB values, e.g. (2000 - 500) << 10 = 1536000;
			// they are divided by speed only when speed is non-zero.
			long etaMs = speedBps == 0L ? (totalKb - loadedKb << 10) : ((totalKb - loadedKb << 10) / speedBps);
			long formattedEta = Config.clampDuration(etaMs * 1000L);
			// Percent uses whole KB, e.g. 500 of 2000 gives "25%". totalKb goes in as the bar
			// scale and loadedKb as the fill.
			this.setDetails(false, Config.concat(String.valueOf(loadedKb * 100L / totalKb), "%"), this.join((int)loadedKb, Config.text(367), -1, "/", (int)totalKb, Config.text(367)), this.join(-1, Config.text(370), -1, Config.formatDuration(Config.clampDuration(formattedEta)), -1, null), this.join(-1, Config.text(371), (int)speedBps, Config.text(372), -1, null), (int)totalKb, (int)loadedKb, refresh, statusLine);
			return;
		}
		// With an unknown total, the scale is loadedKb and the fill is half of it, so the bar is
		// shown half full.
		this.setDetails(false, "", this.join((int)loadedKb, Config.text(367), -1, null, -1, null), this.join(-1, Config.text(371), (int)speedBps, Config.text(372), -1, null), "", (int)loadedKb, (int)loadedKb >> 1, refresh, statusLine);
	}

	/**
	 * Stores the texts and bar values for the compact layout. It reloads first when reloadFirst
	 * is set and this view is on screen, and it repaints only if refresh is set and the view is
	 * visible.
	 */
	public final void setDetails(boolean reloadFirst, String status, String labelText, String detail1, String detail2, int scale, int fill, boolean refresh, String errorMsg) {
		if (reloadFirst && Browser.canvas.activeView == this.view) {
			this.reload();
		}
		// The header is the transfer's file base name, fitted to the screen width minus 6 pixels.
		this.header = Config.fitText(FileUtil.baseName(Config.transfer.fileName), Registry.screenWidth - 6, true);
		this.status = status;
		this.label = labelText;
		// A non-empty status is appended to the label, giving label + " (" + status + ")".
		if (Config.hasText(this.status)) {
			this.label = Config.concat(this.label, " (", this.status, ")");
		}
		this.detailLine1 = detail1;
		this.detailLine2 = detail2;
		// A positive scale becomes the bar scale; otherwise fill is used as the scale too.
		this.barScale = scale > 0 ? scale : fill;
		this.barFill = fill;
		this.notice = errorMsg;
		if (refresh && Browser.canvas.activeView == this.view) {
			Browser.canvas.repaint();
		}
	}

	public final void clearLog() {
		this.logText = "";
		Browser.canvas.repaint();
	}

	/**
	 * Appends nothing unless Config.logEnabled is set; each message becomes one line, prefix
	 * first.
	 */
	public final void appendLog(String prefix, String message) {
		if (Config.logEnabled) {
			this.logText = Config.concat(this.logText, prefix, message, "\n");
			Browser.canvas.repaint();
		}
	}

	public final String getLog() {
		return this.logText;
	}

	public final String getLabel() {
		return this.label;
	}

	/**
	 * serviceRepaints makes the new label appear before this method returns.
	 */
	public final void setLabel(String newLabel, boolean repaint) {
		this.label = newLabel;
		if (repaint) {
			Browser.canvas.repaint();
			Browser.canvas.serviceRepaints();
		}
	}

	/**
	 * Synchronized so concurrent reloads do not interleave the navigation. It navigates to a
	 * mode-specific page when the current page is missing or invalid, or, in list mode, is not a
	 * list view.
	 */
	public final synchronized void reload() {
		if (this.view == null) {
			this.view = Browser.canvas.activeView;
		}
		this.view.depth3 = 2;
		if (this.view.page == null || !this.view.page.valid || !this.compactMode && !this.view.page.listView) {
			this.view.navigate(Config.commandUrl(this.compactMode ? 53361 : 17456), null, null);
		}
		this.scrollToSelection();
	}

	/**
	 * Applies only in list mode. If the content is taller than the view and the selected row ends
	 * below it, the view scrolls to the middle of the row before the selection, capped at the
	 * maximum scroll. With a row height of 37, selection 10 and height 300: 11*37 = 407 > 300, so
	 * it scrolls to min(9*37 + 18, contentHeight - 300).
	 */
	public final void scrollToSelection() {
		if (!this.compactMode && this.view.page != null) {
			this.updateSelection();
			this.view.layout(true);
			if (this.selectedIndex != -1 && this.view.page != null && this.view.page.contentHeight > this.view.pendingCount && (this.selectedIndex + 1) * rowHeight() > this.view.pendingCount) {
				this.view.page.scrollTo(0, Config.min((this.selectedIndex - 1) * rowHeight() + (rowHeight() >> 1), this.view.page.contentHeight - this.view.pendingCount));
			}
		}
	}

	/**
	 * Equals the list row pitch used in paint: title line (font + 3) plus the half-font + 7 gap
	 * after the bar. A font height of 16 gives 16 + 8 + 10 = 34.
	 */
	public static int rowHeight() {
		return Config.fontHeight(0) + (Config.fontHeight(0) >> 1) + 10;
	}

	public final void paint(Graphics g) {
		// Paints nothing unless this view's bound browser view is the current one.
		if (Browser.canvas.activeView == null || this.view != null && Browser.canvas.activeView != this.view) {
			return;
		}
		int rowHeight;
		int linePitch;
		int lineH = rowHeight = Config.fontHeight(0);
		// lineH is forced odd, e.g. 16 becomes 17; it sizes the activity arc and the highlight.
		if (lineH % 2 == 0) {
			++lineH;
		}
		linePitch = rowHeight + 3;
		int halfRow = rowHeight >> 1;
		int viewWidth = this.view.viewWidth;
		int right = viewWidth - Config.scrollWidth;
		int x = this.view.depth3;
		int y = this.view.totalLength;
		int width = right - x;
		int height = Registry.screenHeight - (Config.fullScreen ? 0 : Registry.softBarHeight + 1);
		int fillHeight = this.view.depth3;
		// Reserves a bottom panel of five text lines plus one pixel; panelTop is its top
		// edge. A font height of 16 gives linePitch = 19 and a panel 96 pixels tall.
		int panelHeight = (linePitch << 2) + linePitch + 1;
		int panelTop = height - panelHeight;
		Config.drawBar(g, x, y, width, fillHeight, 16777215);
		int yPos = y + 4;
		yPos += 4;
		if (!this.compactMode) {
			this.hitRegions.removeAllElements();
			// Hit regions are already cleared, so with no items every tap misses.
			if (Audio.items == null) {
				return;
			}
			this.updateSelection();
			yPos -= this.view.page.scrollY;
			this.hitStart = -1;
			this.hitEnd = -1;
			for (int i = 0; i < Audio.items.size(); ++i) {
				EditField item = (EditField)Audio.items.elementAt(i);
				if (item == null) continue;
				// Rows stop before the detail panel, so hitEnd never covers a row hidden behind
				// it.
				if (yPos >= panelTop) break;
				// Rows scrolled above the top are skipped but still advance yPos, so later rows
				// keep their positions.
				if (yPos > y) {
					if (this.hitStart == -1) {
						this.hitStart = i;
					}
					this.hitEnd = i;
					if (this.selectedIndex == i) {
						int mask = Config.colors[69] & 0xFFFFFF;
						this.view.page.drawHighlight(g, x + 4, yPos, width - 8, lineH - 1, 0x29000000 | mask, 0x29000000 | mask, -16777216 | mask, false);
					}
					// The region covers both the title line and the bar line of the row.
					this.hitRegions.addElement(new short[]{(short)i, (short)(x + 1), (short)(yPos - 1 - y), (short)(width - 3), (short)(linePitch + halfRow + 1)});
					// rowHeight is reused here as the width left for the title; it shrinks when
					// the arc is drawn.
					rowHeight = width - 3;
					if (item.isRunning() && item.getActivity() > 0) {
						// The sweep is negative, so it runs clockwise from the top, in proportion
						// to activity over Config.arcScale. The colour moves from green to red as
						// the sweep grows; a half sweep of -180 gives red 127 and green 128.
						int sweep = -360 * item.getActivity() / Config.arcScale;
						int red = 255 * Config.absOf(sweep) / 360 & 0xFF;
						g.setColor(red << 16 | 255 - red << 8);
						g.fillArc(right - lineH, yPos, lineH, lineH, 90, sweep);
						g.setColor(14211288);
						g.drawArc(right - lineH, yPos, lineH - 1, lineH - 1, 90, 360);
						rowHeight -= lineH + 7;
					}
					int iconX = right - 2;
					if (item.retriesOnFailure()) {
						// The icon's right edge sits at iconX.
						g.drawImage(Page.icons[16], iconX, yPos, Graphics.TOP | Graphics.RIGHT);
					}
					this.setItemColor(g, item, this.selectedIndex == i);
					BrowserView.drawText(g, 0, Config.clipText(0, item.getTitle(), rowHeight), x + 3, yPos, Graphics.TOP | Graphics.LEFT);
				}
				if ((yPos += linePitch) >= panelTop - 6) break;
				if (yPos > y) {
					// getSize becomes the scale and getReceived the fill. When the size is
					// unknown, the branches below supply a scale, and the fill comes from
					// spinPhase instead of the received count.
					this.barScale = item.getSize();
					this.barFill = item.getReceived();
					boolean smooth = false;
					if (this.barScale <= 0L) {
						if (item.isComplete()) {
							this.barScale = this.barFill;
						} else if (item.isRunning()) {
							this.barScale = 100L;
							this.spinPhase = (this.spinPhase + 5) % 100;
							smooth = true;
						} else {
							this.barScale = this.barFill << 1;
							if (this.barScale <= 0L) {
								this.spinPhase = 50;
								this.barScale = 100L;
								this.barFill = 50L;
							}
							smooth = true;
						}
					}
					rowHeight = yPos;
					// State 2 draws two stacked triangles by feeding the first one's returned y
					// into the second. Other states draw one triangle in their own colour.
					if (item.state == 2) {
						g.setColor(65280);
						rowHeight = drawUpArrow(g, x + 2, yPos);
					} else if (item.state == 1) {
						g.setColor(16711680);
					} else {
						g.setColor(14540253);
					}
					rowHeight = drawUpArrow(g, x + 2, rowHeight);
					if (item.state == 2) {
						g.setColor(45568);
						g.drawLine(x + 2, yPos + 3, x + 5, yPos + 6);
					} else if (item.state == 1) {
						g.setColor(11665408);
					} else {
						g.setColor(10197915);
					}
					g.drawLine(x + 2, yPos, x + 5, yPos + 3);
					drawProgressBar(g, x + 12, yPos + 1, width - 12 - 2, this.barScale, smooth == false ? this.barFill : this.spinPhase, this.barFill <= 0L && smooth, smooth && item.isRunning());
				}
				// Together with linePitch this advances exactly rowHeight() per item.
				yPos += halfRow + 7;
			}
			BrowserView.drawPanel(g, x, panelTop, viewWidth - 1, panelHeight);
			if (Config.displayMode == 2) {
				Registry.drawStatus(g, 1);
			}
			EditField selected;
			// The detail panel only draws when the clamped selection points at a non-null item.
			// Failed and paused items end the panel early with their one status line.
			if (!Audio.items.isEmpty() && this.selectedIndex >= 0 && this.selectedIndex < Audio.items.size() && (selected = (EditField)Audio.items.elementAt(this.selectedIndex)) != null) {
				this.setItemColor(g, selected, false);
				int detailY = panelTop + 2;
				int detailX = x + 3;
				drawText(g, selected.getName(), detailX, detailY, viewWidth - detailX);
				detailY += linePitch;
				if (selected.isRunning()) {
					drawText(g, Config.concat(Config.text(371), Config.formatNumber(selected.getSpeed()), Config.text(925)), detailX, detailY, viewWidth - detailX);
					detailY += linePitch;
				}
				drawText(g, selected.getPath(), detailX, detailY, viewWidth - detailX);
				detailY += linePitch;
				if (selected.isFailed()) {
					drawText(g, Config.text(684), detailX, detailY, viewWidth - detailX);
					return;
				}
				if (selected.isComplete()) {
					drawText(g, Config.text(0), detailX, detailY, viewWidth - detailX);
				} else {
					drawText(g, selected.getProgressText(), detailX, detailY, viewWidth - detailX);
				}
				detailY += linePitch;
				if (selected.isPaused()) {
					drawText(g, Config.text(37), detailX, detailY, viewWidth - detailX);
					return;
				}
				if (selected.hasStatus()) {
					// Status 0 and statuses 21 to 27 share one message; every other status uses a
					// second one.
					if (selected.getStatus() == 0 || selected.getStatus() >= 21 && selected.getStatus() < 28) {
						drawText(g, Config.text(344), detailX, detailY, viewWidth - detailX);
						return;
					}
					drawText(g, Config.text(38), detailX, detailY, viewWidth - detailX);
				}
				return;
			}
			return;
		}
		// infoY lies below the header, label and bar rows; logTop lies four info lines lower and is
		// the top of the log panel.
		int infoY = y + (linePitch << 1) + 5 + halfRow + 7;
		int logTop = infoY + (linePitch << 2) + 7;
		int logHeight = height - logTop;
		rowHeight = width - 3;
		g.setColor(0);
		if (this.header != null) {
			BrowserView.drawText(g, 0, Config.clipText(0, this.header, rowHeight), x + 3, yPos, Graphics.TOP | Graphics.LEFT);
		}
		yPos += linePitch;
		if (this.label != null) {
			BrowserView.drawText(g, 0, Config.clipText(0, this.label, rowHeight), x + 3, yPos, Graphics.TOP | Graphics.LEFT);
		}
		int arrowY;
		y = arrowY = yPos + linePitch;
		// Directions 1 and 2 draw green triangles and 3 and 4 draw red ones; 2 and 4 draw a second
		// triangle below the first.
		int direction = Config.transfer.direction();
		if (direction == 1 || direction == 2) {
			g.setColor(65280);
			arrowY = drawUpArrow(g, x + 2, arrowY);
			g.setColor(45568);
			g.drawLine(x + 2, y, x + 5, y + 3);
		}
		if (direction == 2) {
			g.setColor(65280);
			drawUpArrow(g, x + 2, arrowY);
			g.setColor(45568);
			g.drawLine(x + 2, arrowY, x + 5, arrowY + 3);
		}
		if (direction == 3 || direction == 4) {
			g.setColor(16711680);
			arrowY = drawDownArrow(g, x + 5, arrowY);
			g.setColor(11665408);
			g.drawLine(x + 5, y, x + 2, y + 3);
		}
		if (direction == 4) {
			g.setColor(16711680);
			drawDownArrow(g, x + 5, arrowY);
			g.setColor(11665408);
			g.drawLine(x + 4, arrowY + 1, x + 2, arrowY + 3);
		}
		drawProgressBar(g, x + 12, y + 1, width - 12 - 2, (int)this.barScale, (int)this.barFill, false, true);
		g.setColor(0);
		y = infoY;
		if (this.startTime != 0L) {
			drawText(g, Config.concat(Config.text(373), Config.formatDuration(System.currentTimeMillis() - this.startTime)), x, y, width);
			y += linePitch;
		}
		if (this.detailLine1 != null && this.detailLine1.length() != 0) {
			drawText(g, this.detailLine1, x, y, width);
			y += linePitch;
		}
		if (this.detailLine2 != null) {
			drawText(g, this.detailLine2, x, y, width);
			y += linePitch;
		}
		if (this.notice != null && this.notice.length() > 0) {
			y += 7;
			drawText(g, this.join(-1, Config.text(594), -1, this.notice, -1, null), x, y, width);
		}
		// The browser view's text layout is re-pointed at the log panel and fed logText, then all
		// six saved values are restored. Without the restore, the browser view would keep drawing
		// in the panel's geometry.
		if (Config.hasText(this.logText)) {
			BrowserView.drawPanel(g, x, logTop, right - 1, logHeight);
			int savedX = this.view.depth3;
			int savedTop = this.view.totalLength;
			int savedWidth = this.view.viewWidth;
			int savedHeight = this.view.pendingCount;
			int savedScrollY = this.view.page.scrollY;
			int savedContentHeight = this.view.page.contentHeight;
			this.view.depth3 = x + 2;
			this.view.totalLength = logTop + 2;
			this.view.viewWidth = right - 2;
			this.view.pendingCount = height - logTop - 4;
			this.view.page.scrollY = 0;
			this.view.textChars = this.logText.toCharArray();
			this.view.initLines();
			this.view.layoutLines();
			// Showing from lineCount - visibleRows keeps the tail of the log visible.
			if (this.view.lineCount >= this.view.visibleRows) {
				this.view.firstRow = this.view.lineCount - this.view.visibleRows;
				// With trimLog, text before the first visible row is dropped, using
				// lineStarts[firstRow - 1] as the cut offset. The text is then laid out again from
				// row 0, so the log does not keep growing.
				if (Config.trimLog && this.view.firstRow > 1) {
					this.logText = this.logText.substring(this.view.lineStarts[this.view.firstRow - 1]);
					this.view.textChars = this.logText.toCharArray();
					this.view.initLines();
					this.view.layoutLines();
					this.view.firstRow = 0;
				}
			}
			this.view.paint(g, this.view.firstRow);
			this.view.depth3 = savedX;
			this.view.totalLength = savedTop;
			this.view.viewWidth = savedWidth;
			this.view.pendingCount = savedHeight;
			this.view.page.scrollY = savedScrollY;
			this.view.page.contentHeight = savedContentHeight;
		}
		if (Config.displayMode == 2) {
			Registry.drawStatus(g, 1);
		}
	}

	/**
	 * The selected row is drawn black over its highlight. Otherwise the colour is chosen by
	 * priority: complete, failed, paused or has-status, then a default, with the alpha byte masked
	 * off.
	 */
	private static void setItemColor(Graphics g, EditField item, boolean isSelected) {
		int color;
		if (item.isComplete()) {
			color = Config.colors[63] & 0xFFFFFF;
		} else if (item.isFailed()) {
			color = Config.colors[65] & 0xFFFFFF;
		} else if (item.isPaused()) {
			color = Config.colors[64] & 0xFFFFFF;
		} else if (item.hasStatus()) {
			color = Config.colors[64] & 0xFFFFFF;
		} else {
			color = Config.colors[66] & 0xFFFFFF;
		}
		g.setColor(isSelected ? 0 : color);
	}

	/**
	 * Draws four rows of 7, 5, 3 and 1 pixels, each one pixel lower and one pixel further right,
	 * and returns the y of the last row.
	 */
	private static int drawUpArrow(Graphics g, int x, int y) {
		for (int i = 6; i >= 0; i -= 2) {
			g.drawLine(x, y, x + i, y);
			++x;
			++y;
		}
		return --y;
	}

	/**
	 * Draws four rows of 1, 3, 5 and 7 pixels, each one pixel lower and one pixel further left,
	 * and returns the y of the last row.
	 */
	private static int drawDownArrow(Graphics g, int x, int y) {
		for (int i = 0; i <= 6; i += 2) {
			g.drawLine(x, y, x + i, y);
			--x;
			++y;
		}
		return --y;
	}

	/**
	 * Takes the row the list keys moved (Audio.queue.index) and clamps it into 0 to size - 1, e.g.
	 * 7 with five items becomes 4.
	 */
	private void updateSelection() {
		this.selectedIndex = Audio.queue != null ? Audio.queue.index : this.selectedIndex;
		if (Audio.items == null || Audio.items.isEmpty()) {
			this.selectedIndex = -1;
			return;
		}
		this.selectedIndex = Config.max(Config.min(this.selectedIndex, Audio.items.size() - 1), 0);
	}

	/**
	 * True only when the selected row was drawn by the last paint.
	 */
	public final boolean hasSelection() {
		return this.selectedIndex != -1 && this.selectedIndex >= this.hitStart && this.selectedIndex <= this.hitEnd;
	}

	/**
	 * The first region containing the point wins, with edges inclusive. A miss sets selectedIndex
	 * to -1.
	 */
	public final int hitTest(int x, int y) {
		short result = -1;
		for (int i = 0; i < this.hitRegions.size(); ++i) {
			short[] region = (short[])this.hitRegions.elementAt(i);
			if (x < region[1] || x > region[1] + region[3] || y < region[2] || y > region[2] + region[4]) continue;
			result = region[0];
			break;
		}
		return this.selectedIndex = result;
	}

	private static void drawText(Graphics g, String text, int x, int y, int width) {
		BrowserView.drawText(g, 0, Config.fitText(text, width, false), x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * An int of -1 or a null string is skipped, e.g. join(5, "KB", -1, "/", 10, "KB") gives
	 * "5KB/10KB".
	 */
	public final String join(int i1, String s1, int i2, String s2, int i3, String s3) {
		if (this.textBuffer == null) {
			this.textBuffer = new StringBuffer();
		} else {
			this.textBuffer.setLength(0);
		}
		if (i1 != -1) {
			this.textBuffer.append(i1);
		}
		if (s1 != null) {
			this.textBuffer.append(s1);
		}
		if (i2 != -1) {
			this.textBuffer.append(i2);
		}
		if (s2 != null) {
			this.textBuffer.append(s2);
		}
		if (i3 != -1) {
			this.textBuffer.append(i3);
		}
		if (s3 != null) {
			this.textBuffer.append(s3);
		}
		return this.textBuffer.toString();
	}

	/**
	 * Runs this object on another thread and blocks, repeatedly waiting on lock, until busy is
	 * false again.
	 */
	public final void load(String url, String target) {
		this.pendingUrl = url;
		this.pendingTarget = target;
		this.busy = true;
		Config.execute(this);
		do {
			Config.waitOn(lock, 10);
		} while (this.busy);
	}

	/**
	 * busy is cleared before notifying, so a woken load sees the open as finished.
	 */
	public final void run() {
		Browser.canvas.openUrl(this.pendingTarget, this.pendingUrl);
		this.busy = false;
		Config.notifyLock(lock);
	}

	/**
	 * A fill larger than the scale is clamped and marks the bar indeterminate. Fill width is width
	 * * done / total, or 0 when total is 0, e.g. 100 * 30 / 120 = 25. The spin pass redraws a
	 * segment 10 pixels shorter over the fill, and the outline spans 6 rows.
	 */
	private static void drawProgressBar(Graphics g, int x, int y, int width, long total, long done, boolean indeterminate, boolean spin) {
		int loadedWidth;
		if (done > total) {
			indeterminate = true;
			done = total;
		}
		loadedWidth = (int)(total == 0L ? 0L : width * done / total);
		drawBar(g, x, y, width, loadedWidth, indeterminate, false);
		if (spin) {
			drawBar(g, x, y, width, loadedWidth - 10, indeterminate, spin);
		}
		g.setColor(Config.colors[38]);
		g.drawRect(x, y, width, 5);
	}

	/**
	 * A normal pass fills filled + 1 pixels with the bar gradient, inverted when indeterminate. It
	 * then fills the rest and adds up to three shading lines at the boundary, each drawn only when
	 * enough width remains. A spin pass only repaints the first filled pixels in the remainder
	 * colours.
	 */
	private static void drawBar(Graphics g, int x, int y, int width, int filled, boolean indeterminate, boolean spin) {
		int rest;
		int right;
		if (!spin && filled >= 0) {
			Registry.fillGradient(g, x, y, filled + 1, 6, indeterminate ? ~Config.colors[38] : Config.colors[38], indeterminate ? ~Config.colors[39] : Config.colors[39]);
		}
		if ((rest = width - filled) > 0 && !spin || spin && filled > 0) {
			if (spin) {
				Registry.fillGradient(g, x, y, filled, 6, Config.colors[29], Config.colors[30]);
				return;
			}
			Registry.fillGradient(g, x + filled, y, rest, 6, Config.colors[29], Config.colors[30]);
			right = width + x;
			if (rest > 0) {
				g.setColor(Config.colors[32]);
				g.drawLine(x + filled, y, x + filled, y + 5 - 1);
			}
			if (rest >= 2) {
				g.setColor(Config.colors[33]);
				g.drawLine(x + filled + 1, y, x + filled + 1, y + 5 - 1);
				g.drawLine(x + filled + 1, y, right, y);
			}
			if (rest >= 3) {
				g.setColor(Config.colors[34]);
				g.drawLine(x + filled + 2, y + 1, x + filled + 2, y + 5 - 1);
				g.drawLine(x + filled + 2, y + 1, right, y + 1);
			}
		}
	}

    public static void initLock()
    {
       lock = new Object();
    }

	static {
        // Runs at class load, so lock exists before any load call can wait on it.
        Static.regClass(24);
		ProgressView.initLock();
	}
}
