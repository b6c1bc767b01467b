/*
 * Hosts one Page inside a rectangle at (bitCount, top) and handles its navigation, pointer input
 * and painting. navigateTo stops the current load, may write the current page back to the cache
 * manager, and then either shows a page found by lookup or starts a new HistoryBuffer frame that
 * loads the target. pointerPressed hit-tests the press against the scroll bars, the suggestion
 * list or the content and stores the result in encodingId, which pointerDragged and
 * pointerReleased then read. paintContent draws either the address bar with its suggestion
 * dropdown (viewType 16) or the page through a wrap-around off-screen buffer that keeps
 * scrollX/scrollY and bufferX/bufferY between calls.
 */
package app.browser;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BrowserView implements Runnable {
    public static BrowserView current;
    public static Vector entries;
    public static String[] labels;
    protected static byte[] buffer;
    public static Image currentIcon;
    public static Image defaultIcon;
    public static BrowserView active;
    public static BrowserView dragTarget;
    public static Display2 screen;
    public static int[] glyphAdvance;
    public static int[] glyphOffsets;
    public static boolean started;
    public static String statusText;
    public static String lastUrl;
    public static int maxItems;
    public static byte[] cookieBytes;
    public static int pendingCount;
    public boolean restricted;
    public String[] headers;
    /**
     * Starts at -1.
     */
    public int lastPick = -1;
    public int index;
    public Vector children;
    public boolean completed;
    public BrowserView parent;
    /**
     * Top y of the view; pointer handlers subtract it to get view-relative y.
     */
    public int top;
    public Page page;
    public int status;
    public int viewType;
    public String typedText;
    public long stamp;
    /**
     * Width of the page area without the vertical scroll bar; presses at relX >= listWidth hit
     * that bar.
     */
    public int listWidth;
    public int height;
    public boolean hasHistory;
    public int viewWidth;
    public boolean reloading;
    private boolean needsLayout;
    /**
     * The HistoryBuffer that navigateTo most recently started loading; paintContent compares it
     * with page to decide whether to draw the soft focus.
     */
    public Page frame;
    protected byte[] data;
    public boolean isEnabled;
    public boolean finished;
    private boolean textSelected;
    private boolean hasEditor;
    private boolean dragScrolled;
    public boolean bold;
    public boolean busy;
    /**
     * Left x of the view; pointer handlers subtract it to get view-relative x, and painting
     * offsets everything by it.
     */
    public int bitCount;
    public Vector history;
    public Object[] arguments;
    private int shiftX;
    private int barHeight;
    /**
     * Origin of the wrap-around buffer, kept in [0, screen.width) by paintContent.
     */
    private int bufferX;
    /**
     * Vertical counterpart of bufferX, kept in [0, screen.height).
     */
    private int bufferY;
    public int lastAction;
    public boolean shown;
    /**
     * Gesture chosen by pointerPressed: 0 content, 1 and 3 page up/down on the vertical bar, 2
     * vertical thumb drag, 4 and 6 page left/right, 5 horizontal thumb drag, -1 ignore the
     * gesture.
     */
    private int encodingId;
    /**
     * Press position inside the grabbed thumb, so that a drag moves the thumb by the pointer's
     * travel rather than snapping its edge to the pointer.
     */
    private int dragY;
    private boolean editing;
    /**
     * Absolute index of the highlighted suggestion in Config.lines, or -1 for none; the text caret
     * is drawn only when it is -1.
     */
    private int fontStyle;
    /**
     * Index of the first suggestion row shown in the dropdown, which acts as the list's scroll
     * offset.
     */
    private int caretPos;
    /**
     * Character still being composed, or -1 when nothing is pending.
     */
    private int pendingChar;
    /**
     * Insertion index into input and textChars.
     */
    private int cursorPos;
    private int preWidth;
    private int cursorY;
    private int dragStartY;
    private int highlightWidth;
    private int pendingCharWidth;
    private int composeWidth;
    private int visibleRows;
    /**
     * Number of dropdown rows drawn; the list gets a scroll bar only when Config.lines holds more
     * entries than this.
     */
    private int frameStart;
    private int contentHeight;
    private int contentWidth;
    private int iconWidth;
    private int contentTop;
    private int caretHeight;
    private int rowHeight;
    public int repaintTimer;
    public boolean dirty;
    /**
     * One-shot flag: navigateTo reads it for its cache and lookup decisions and then clears it.
     */
    private boolean reuseCurrent;
    private int pendingKey = -1;
    private boolean keyRepeat;
    private String cookie;
    private CommandTask layout;
    private char[] textChars;
    private StringBuffer input;
    /**
     * Page scroll offset at the last paint; the next paint diffs against it to find how far the
     * buffer has to move.
     */
    private int scrollY;
    private int scrollX;
    private int barOffset;
    public boolean compact;
    public boolean expired;

    /**
     * Records when the bar height was last set.
     */
    private void setBarHeight(int barHeight) {
        stamp = System.currentTimeMillis();
        this.barHeight = barHeight;
    }

    /**
     * Replaces the typed text and refreshes the suggestion matches before layout, then puts the
     * cursor after the last character.
     */
    public final void setInput(String text) {
        input = new StringBuffer(text);
        refreshMatches(true);
        cursorPos = input.length();
        layoutText();
    }

    public final void setPageMode(int mode) {
        if (page != null) {
            page.setMode(mode);
        }
    }

    /**
     * Shorthand with fromStore and openNew false and select true.
     */
    private void navigateTo(Object[] args, String target, boolean reloadOnly, boolean keepHistory, boolean forceReload) {
        navigateTo(args, target, reloadOnly, keepHistory, forceReload, false, false, true);
    }

    /**
     * Caret column clamped into the page area, e.g. listWidth 100 and caretColumn 130 give 99, and
     * a negative column gives 0.
     */
    public final int getLength() {
        return ((Config) null).clamp(page.caretColumn(), 0, listWidth - 1);
    }

    /**
     * Chooses among three outcomes: the cached copy is loaded through a new frame, an existing
     * Page is shown directly, or a new frame loads the target fresh. args[0] is read as the URL
     * and args[4] as a second cache key.
     */
    public final void navigateTo(Object[] args, String target, boolean reloadOnly, boolean keepHistory, boolean forceReload, boolean fromStore, boolean openNew, boolean select) {
        // Any load in progress is stopped first, so that a finishing load cannot overwrite the
        // page that is about to be shown.
        stopLoading(false);
        if (page != null) {
            page.reset();
        }

        Page found = null;
        boolean cached = false;

        // Before leaving a page that has params and a URL unknown to indexOfUrl, a cache write is
        // scheduled. The loop then waits in 50 ms steps until the cache manager is idle, so the
        // caller blocks for as long as the write takes.
        if (!reuseCurrent && ((Config) null).cacheEnabled && Browser.canvas.cacheManager != null && page != null
                && ((Config) null).indexOfUrl(page.url) == -1 && page.params != null && page.params.length > 0) {
            Browser.canvas.cacheManager.scheduleWrite(page);
            while (!((CacheManager) null).isIdle()) {
                ((Config) null).waitFor((Object) this, 50);
            }
        }

        // The cached copy is used only on a real navigation (not reloadOnly), for a URL unknown to
        // indexOfUrl, when loading is forced globally, by openNew or by the current page, and when
        // the manager holds the args.
        if (!reloadOnly && ((Config) null).cacheEnabled && Browser.canvas.cacheManager != null
                && ((Config) null).indexOfUrl((String) args[0]) == -1
                && (((Config) null).forceLoad || openNew || (page != null && page.forced))
                && Browser.canvas.cacheManager.contains(args)) {
            cached = true;
        }

        if (!cached) {
            // Entries that are not Pages are ignored; in that case the current page is reused only
            // when reuseCurrent was set.
            Object entry = ((Page) null).lookup(args);
            if (entry == null || !(entry instanceof Page)) {
                found = reuseCurrent ? page : null;
            } else {
                found = (Page) entry;
            }
        }

        // Cleared here, after both of its uses above, so it affects a single navigation.
        reuseCurrent = false;

        // With openNew and nothing found, a fresh HistoryBuffer is created and sent an event, and
        // it becomes the page that the else-branch below shows.
        if (!cached && !reloadOnly && openNew && found == null
                && ((Config) null).indexOfUrl((String) args[0]) == -1 && ((Config) null).canOpenNew) {
            found = new HistoryBuffer(this);
            found.setData(args);
            found.keepHistory = keepHistory;
            found.queue.post(53351);
        }

        if (((Config) null).indexOfUrl((String) args[0]) == 45073) {
            Browser.canvas.overlay.setVisible(false);
        }

        // Reloads, misses and cache hits all go through a new loading frame; completed is reset
        // until that frame finishes.
        if (reloadOnly || found == null || cached) {
            if (!cached && !expired && !compact && ((Config) null).largeScreen
                    && ((Config) null).screenWidth >= 160 && labels[1] != null && labels[1].length() > 1
                    && !((Config) null).isSpecialUrl((String) args[0])
                    && !((String) args[0]).startsWith("ext:search:")
                    && !((String) args[0]).startsWith("search:")) {
                ((String) args[0]).startsWith("file:///");
            }

            completed = false;
            frame = new HistoryBuffer(this);
            frame.reloadOnly = reloadOnly;
            if (cached) {
                Object[] stored;
                // On a cache hit, the stored entry's nested args replace the caller's args when
                // they are present; otherwise the caller's args are kept.
                if ((stored = Browser.canvas.cacheManager.get((String) args[0], (String) args[4], false)) != null
                        && stored[1] != null) {
                    args = (Object[]) ((Object[]) stored[1])[1];
                }
                frame.fromCache = cached;
                frame.fromStore = fromStore;
            }
            frame.setData(args);
            frame.keepHistory = keepHistory;
            frame.loadFrom(target, forceReload, cached);
        } else {
            // An existing page gets the new args and is shown and attached without loading again.
            found.setData(args);
            showPage(found, fromStore, select);
            attachPage(found);
        }
    }

    /**
     * Passes the release to the page only when the press started in the content (encodingId 0) or
     * force is set, and never in suggestion-list mode.
     */
    public final void pointerReleased(boolean force) {
        if ((force || encodingId == 0) && !hasFlag(16)) {
            page.release(force);
        }
    }

    /**
     * Navigates again to the current page's own args and target with reloadOnly true, so
     * navigateTo always builds a new loading frame instead of reusing a found page.
     */
    public final void reload(boolean forceReload, boolean keepHistory) {
        if (page != null) {
            BrowserView owner;
            if ((owner = ((Registry) null).viewFor(this, page)) != null && owner.restricted
                    && ((Config) null).indexOfUrl(page.url) == 8200) {
                page.url = ((Config) null).builtinUrl(53362);
            }
            navigateTo(page.getArgs(), page.target, true, keepHistory, forceReload);
        }
    }

    /**
     * Sets reloading before the reload and, when asked, posts event 6 afterwards.
     */
    public final void reloadPage(boolean notify) {
        reloading = true;
        reload(true, false);
        if (notify) {
            postEvent(6, 0);
        }
    }

    /**
     * Returns -1 when there is no page or its location carries no id.
     */
    public final int getPageId() {
        String location;
        if (page != null && ((Config) null).hasId(location = page.location())) {
            return ((Config) null).parseId(location);
        }
        return -1;
    }

    /**
     * Returns -1 when there is no page or its location carries no index.
     */
    public final int getPageIndex() {
        String location;
        if (page != null && ((Config) null).hasIndex(location = page.location())) {
            return ((Config) null).parseIndex(location);
        }
        return -1;
    }

    /**
     * In deferred mode, a pending request is cancelled instead of stopping the page. Otherwise the
     * active page is stopped unless it is already in state 5 or flag 24 is set.
     */
    private void stopLoading(boolean immediate) {
        if (((Config) null).deferStop && pendingSince() > -1L) {
            cancelPending(true);
            return;
        }
        Page loading;
        if ((loading = activePage()) != null && loading.state != 5 && !hasFlag(24)) {
            loading.stop(immediate);
        }
    }

    /**
     * Flag 16 selects the suggestion-list mode. dragScrolled is cleared for every new gesture.
     */
    public final void pointerPressed(int x, int y) {
        boolean tableMode = hasFlag(16);
        dragScrolled = false;

        // Without a page, presses are ignored outside list mode, and encodingId -1 makes the drag
        // and release that follow do nothing.
        if (page == null && !tableMode) {
            encodingId = -1;
            return;
        }

        int relX = x - bitCount;
        int relY = y - top;

        if (tableMode) {
            // A pending composed character is resolved first; that press is consumed and the drag
            // that follows is ignored.
            if (pendingChar != -1 && hasPending(true)) {
                refreshMatches(true);
                layoutText();
                encodingId = -1;
                return;
            }

            // The list's scroll bar starts 4 px left of listWidth and exists only when there are
            // more lines than visible rows.
            if (frameStart < ((Config) null).lines.size() && relX >= listWidth - 4
                    && relX <= listWidth - 4 + ((Config) null).scrollWidth) {
                // Above the thumb, the list moves up one page less one row, floored at 0: caretPos
                // 5 with visibleRows 4 becomes 2.
                if (relY < computeOffset(tableMode)) {
                    encodingId = 1;
                    caretPos = ((Config) null).max(0, caretPos - (visibleRows - 1));
                } else if (relY < computeOffset(tableMode) + computeLength(tableMode)) {
                    encodingId = 2;
                    dragY = relY;
                    dragStartY = caretPos;
                } else {
                    encodingId = 3;
                    // Below the thumb, the list moves down one page less one row, capped at the
                    // last full page: 20 lines, frameStart 6, caretPos 12 and visibleRows 6 give
                    // min(14, 17) = 14.
                    caretPos = ((Config) null).min(((Config) null).lines.size() - frameStart, caretPos + (visibleRows - 1));
                }
            } else {
                // A press on the rows starts a possible drag-scroll measured from cursorY.
                encodingId = 0;
                cursorY = relY;
                dragStartY = caretPos;
            }
        } else if (relX >= listWidth) {
            if (relY < computeOffset(tableMode)) {
                encodingId = 1;
                page.scrollBy(0, -page.pageHeight(), false, true);
            } else if (relY < computeOffset(tableMode) + computeLength(tableMode)) {
                encodingId = 2;
                dragY = relY - computeOffset(tableMode);
            } else {
                encodingId = 3;
                page.scrollBy(0, page.pageHeight(), false, true);
            }
        } else if (relY >= getHeight2()) {
            if (relX < getThumbOffset()) {
                encodingId = 4;
                page.scrollBy(-page.pageWidth(), 0, true, true);
            } else if (relX < getThumbOffset() + getThumbLength()) {
                encodingId = 5;
                dragY = relX - getThumbOffset();
            } else {
                encodingId = 6;
                page.scrollBy(page.pageWidth(), 0, true, true);
            }
        } else {
            // Any other press goes to the page at view-relative coordinates.
            encodingId = 0;
            page.pressAt(relX, relY);
        }
    }

    /**
     * True only for points in the scroll-bar strips to the right of or below the page area; points
     * left of or above the view give negative offsets and return false.
     */
    public final boolean isOutside(int x, int y) {
        int relX = x - bitCount;
        int relY = y - top;
        if (relX >= listWidth) {
            return true;
        }
        if (relY >= getHeight2()) {
            return true;
        }
        return false;
    }

    /**
     * Reads the encodingId chosen by pointerPressed; lastAction is reset so the next paint does
     * not see a stale action.
     */
    public final void pointerDragged(int x, int y) {
        lastAction = -1;
        boolean tableMode = hasFlag(16);
        Browser.canvas.notePointer(x, y, false);
        int relX = x - bitCount;
        int relY = y - top;

        if (tableMode) {
            if (encodingId == 2) {
                // The thumb travel is scaled to rows: with 20 lines and frameStart 6 there are 14
                // scrollable rows, so with contentHeight 60 and thumb 20 a 10 px drag moves
                // 14*10/40 = 3 rows. The result is clamped to [0, lines - frameStart].
                caretPos = ((Config) null).clamp(
                        dragStartY + (((Config) null).lines.size() - frameStart)
                                * (relY - dragY) / (contentHeight - computeLength(true)),
                        0, ((Config) null).lines.size() - frameStart);
            } else if (encodingId == 0 && relY > contentTop
                    && ((Config) null).absOf(relY - cursorY) > 6) {
                // Row dragging starts only below contentTop and after more than 6 px of travel. It
                // moves two rows per rowHeight of travel against the drag direction: with
                // rowHeight 12, dragging down 18 px lowers caretPos by 3.
                dragScrolled = true;
                caretPos = ((Config) null).clamp(
                        dragStartY - 2 * (relY - cursorY) / rowHeight, 0,
                        ((Config) null).lines.size() - frameStart);
            }
            // Relaid after every list drag so the visible rows follow caretPos.
            layoutChildren();
        } else if (encodingId == 2) {
            // The page gets the thumb travel together with the free track length, so it can turn
            // pixels into a scroll position.
            page.dragVertical(relY - dragY, getHeight2() - computeLength(false));
        } else if (encodingId == 5) {
            page.dragHorizontal(relX - dragY, listWidth - getThumbLength());
        } else if (encodingId == 0) {
            page.dragTo(relX, relY);
        }
    }

    /**
     * viewType 2 adds a panel, viewType 16 draws the address bar and dropdown, and any other type
     * draws the page.
     */
    public final void paintContent(Graphics g) {
        if (viewType == 2) {
            drawPanel(g, bitCount, top, viewWidth, height, true);
        }
        if (viewType == 16) {
            int barY = top + barOffset;
            // The repeating 100 ms CommandTask is created once per view, on the first paint of the
            // bar.
            if (layout == null) {
                layout = new CommandTask(33);
                layout.owner = this;
                Browser.canvas.timer.schedule(layout, 100L, 100L);
            }

            // The gradient runs from grey 200 to 240, so at most 41 columns from the right edge
            // are shaded.
            int shade = 200;

            if (hasEditor) {
                ((Registry) null).drawEditBar(g, bitCount, barY, viewWidth, barHeight + 11,
                        ((Config) null).palette[14], ((Config) null).palette[15]);
            } else {
                ((Config) null).drawBar(g, bitCount, barY, viewWidth, barHeight + 9, 0xFFF0F0F0);

                // Gradient from the right edge towards the left
                for (int lineX = viewWidth + bitCount - 1; lineX >= 0 && shade <= 240; lineX--, shade++) {
                    g.setColor(0xFF000000 | shade << 16 | shade << 8 | shade);
                    g.drawLine(lineX, barY, lineX, barY + barHeight + 8);
                }
            }

            // The page icon is drawn below the bar unless the parent's page URL maps to index
            // 45056.
            if (parent.page != null && ((Config) null).indexOfUrl(parent.page.url) != 45056
                    && Browser.canvas.pageIcon != null) {
                ((Config) null).drawRaised(g, bitCount, barY, viewWidth, height);
                g.drawImage(Browser.canvas.pageIcon, bitCount, barY + barHeight + 9, 0);
                ((Config) null).flushGraphics(g);
            }

            ((Config) null).drawBar(g, bitCount + 3, barY + 5, contentWidth + 4, barHeight, 0xFFFFFFFF);
            g.setColor(0xFFDEDEDE);
            g.drawLine(bitCount + 3, barY + 4 + barHeight, bitCount + 6 + contentWidth, barY + 4 + barHeight);
            g.setColor(0xFFBEBEBE);
            g.drawLine(bitCount + 3, barY + 7, bitCount + 3, barY + 4 + barHeight);
            g.setColor(0xFFDEDEDE);
            g.drawLine(bitCount + 4, barY + 7, bitCount + 4, barY + 3 + barHeight);
            g.setColor(0xFFEEEEEE);
            g.drawLine(bitCount + 5, barY + 7, bitCount + 5, barY + 3 + barHeight);
            g.setColor(0xFF3A3A3A);
            g.drawLine(bitCount + 3, barY + 5, bitCount + 3, barY + 5);
            g.setColor(0xFF979797);
            g.drawLine(bitCount + 3, barY + 6, bitCount + 3, barY + 6);
            g.setColor(0xFF373737);
            g.drawLine(bitCount + 6 + contentWidth, barY + 5, bitCount + 6 + contentWidth, barY + 5);
            g.setColor(0xFF707070);
            g.drawLine(bitCount + 4, barY + 5, bitCount + 5 + contentWidth, barY + 5);
            g.setColor(0xFFBEBEBE);
            g.drawLine(bitCount + 4, barY + 6, bitCount + 5 + contentWidth, barY + 6);
            g.setColor(0xFFEEEEEE);
            g.drawLine(bitCount + 5, barY + 7, bitCount + 5 + contentWidth, barY + 7);
            g.setColor(0xFFBEBEBE);
            g.drawLine(bitCount + 6 + contentWidth, barY + 7, bitCount + 6 + contentWidth, barY + 3 + barHeight);
            g.setColor(0xFF979797);
            g.drawLine(bitCount + 6 + contentWidth, barY + 6, bitCount + 6 + contentWidth, barY + 6);

            // Icon centred vertically with one pixel of bias, never above the field: barHeight 16
            // and an icon 10 high give (6 >> 1) + 1 = 4.
            int ty = ((Config) null).max(0, (barHeight - currentIcon.getHeight() >> 1) + 1);
            // With an editor the icon is inset 2 px; otherwise it is centred in the slot that the
            // default icon's width defines.
            int ix = hasEditor ? 2 : defaultIcon.getWidth() - currentIcon.getWidth() >> 1;

            if (editing && !hasEditor) {
                if (currentIcon == defaultIcon) {
                    g.drawImage(currentIcon, bitCount + 6, barY + 5 + ty, 20);
                } else {
                    g.drawImage(currentIcon, bitCount + 6 + ix, barY + 5 + ty, 20);
                }
            }

            // A pending character is drawn on a grey box just after the composed text, and its
            // width is added to highlightWidth.
            if (pendingChar != -1) {
                g.setColor(0xC0C0C0);
                g.fillRect(bitCount + 3 + iconWidth + preWidth + composeWidth, barY + 8, pendingCharWidth + 2, caretHeight);
                char[] pending;
                (pending = new char[1])[0] = (char) pendingChar;
                g.setColor(0x000000);
                drawChars(g, 0, pending, 0, 1, bitCount + 4 + iconWidth + preWidth + composeWidth, barY + 8);
                highlightWidth += pendingCharWidth;
            } else if (!finished && !textSelected && fontStyle == -1) {
                g.setColor(0x404040);
                g.drawLine(bitCount + 4 + iconWidth + preWidth + composeWidth, barY + 8,
                        bitCount + 4 + iconWidth + preWidth + composeWidth, barY + 7 + caretHeight);
            }

            ((Config) null).drawRaised(g, bitCount + 4 + iconWidth, barY + 6, contentWidth - iconWidth + 2, rowHeight + 2);
            g.setColor(0x000000);

            // When composing in mid-text, the text is split at cursorPos and the tail is shifted
            // right by the compose and pending widths, leaving room for the box above.
            if (pendingCharWidth > 0 && cursorPos < textChars.length) {
                drawChars(g, 0, textChars, 0, cursorPos, bitCount + 4 + iconWidth + preWidth, barY + 8);
                drawChars(g, 0, textChars, cursorPos, textChars.length - cursorPos,
                        bitCount + 4 + iconWidth + preWidth + composeWidth + pendingCharWidth, barY + 8);
            } else {
                // Otherwise the whole text is drawn, on a blue highlight when it is selected.
                if (textSelected) {
                    ((Config) null).drawBar(g, bitCount + 4 + iconWidth + preWidth, barY + 8, highlightWidth, caretHeight + 1, 0xB0D0FF);
                    g.setColor(0x000000);
                }
                drawChars(g, 0, textChars, 0, textChars.length, bitCount + 4 + iconWidth + preWidth, barY + 8);
            }

            // Show the remainder of the selected suggestion after the typed text
            if (pendingChar == -1 && fontStyle >= 0 && fontStyle < ((Config) null).lines.size() - 1) {
                String prefix = typedText;
                String suggestion = (String) ((Config) null).lines.elementAt(fontStyle);
                int start = ((Config) null).max(0, 0);
                int matchAt = -1;
                if (prefix.length() == 0) {
                    matchAt = start;
                } else if (start <= suggestion.length() - prefix.length()) {
                    for (int pos = start; pos <= suggestion.length() - prefix.length(); pos++) {
                        if (((Config) null).regionMatches(suggestion, prefix, start)) {
                            matchAt = pos;
                            break;
                        }
                    }
                }
                if (matchAt != -1) {
                    // The completion shown is the part of the suggestion after the typed length,
                    // drawn highlighted after the text: input "exa" matching "example.com" at 0
                    // shows "mple.com".
                    int tailWidth = ((Config) null).textWidth(0, suggestion.substring(matchAt + input.length()));
                    ((Config) null).drawBar(g, bitCount + 4 + iconWidth + preWidth + highlightWidth, barY + 8, tailWidth, caretHeight + 1, 0xB0D0FF);
                    g.setColor(0x000000);
                    drawText(g, 0, suggestion.substring(matchAt + input.length()),
                            bitCount + 4 + iconWidth + preWidth + highlightWidth, barY + 8, 20);
                }
            }

            ((Config) null).flushGraphics(g);

            // The dropdown is drawn only when there are suggestions; it sits contentTop below the
            // bar.
            if (!((Config) null).lines.isEmpty()) {
                ((Config) null).drawBar(g, bitCount + 3, barY + contentTop, viewWidth - 7, contentHeight, 0xFFFFFF);
                g.setColor(0xC0C0C0);
                g.drawRect(bitCount + 3, barY + contentTop, viewWidth - 8, contentHeight);
                drawCorners(g, bitCount + 3, barY + contentTop, viewWidth - 7, contentHeight + 1);

                int rowWidth = viewWidth - 9;

                // When the list overflows, row width shrinks to leave room for the list's scroll
                // bar.
                if (frameStart < ((Config) null).lines.size()) {
                    rowWidth -= ((Config) null).scrollWidth - 1;
                    int trackTop = barY + contentTop + 2;
                    int trackBottom = trackTop + contentHeight - 2;
                    int trackX = bitCount + listWidth - 4 + 1;

                    drawVerticalBevel(g, trackX, trackTop - 1, trackX + ((Config) null).scrollWidth - 1, trackBottom, true, false);
                    drawHorizontalBevel(g, trackX, barY + computeOffset(true), ((Config) null).scrollWidth - 1, computeLength(true) - 2, true);
                }
                g.setColor(0x000000);
                // Draws visible rows caretPos to caretPos + frameStart - 1, highlighting the row
                // whose absolute index equals fontStyle.
                for (int row = 0; row < frameStart && row < ((Config) null).lines.size(); row++) {
                    if (fontStyle == row + caretPos) {
                        ((Config) null).drawBar(g, bitCount + 4, barY + contentTop + 1 + row * rowHeight, rowWidth, rowHeight, 0x4464AC);
                        g.setColor(0xFFFFFF);
                    } else {
                        g.setColor(0x000000);
                    }
                    String label;
                    // Truncated labels are cached in Config.truncated by absolute index, so each
                    // line is measured only once.
                    if (((Config) null).truncated.elementAt(row + caretPos) == null) {
                        label = ((Config) null).truncateText(0,
                                (String) ((Config) null).lines.elementAt(row + caretPos),
                                rowWidth - 1, "...");
                        ((Config) null).truncated.setElementAt(label, row + caretPos);
                    } else {
                        label = (String) ((Config) null).truncated.elementAt(row + caretPos);
                    }
                    drawText(g, 0, label, bitCount + 6, barY + contentTop + 1 + row * rowHeight, 20);
                }
            }
        } else {
            // Any exception during page painting blanks the view instead of leaving it half drawn.
            try {
                // Pages below state 4 are shown as a white area.
                if (page != null && page.state >= 4) {
                    // Holding the page's lock keeps its scroll and selection values steady for the
                    // rest of the paint.
                    synchronized (page) {
                        // Scroll change since the last paint; it moves the buffer origin and
                        // decides which strip is repainted.
                        int dx = page.getScrollX() - scrollX;
                        int dy = page.getScrollY() - scrollY;

                        scrollX += dx;
                        scrollY += dy;

                        ((Config) null).drawRaised(g, bitCount, top, viewWidth, height);

                        int tw = listWidth;
                        int th = getHeight2();
                        int bx = bitCount + tw;
                        int ex = bx + ((Config) null).scrollWidth - 1;
                        int by = top;
                        int ey = top + th;

                        // Scroll bars are drawn only on an axis where the page area is smaller
                        // than the view.
                        if (tw != viewWidth) {
                            drawVerticalBevel(g, bx, by, ex, ey, true, true);
                        }

                        if (th != height) {
                            drawVerticalBevel(g, bitCount, ey, bitCount + viewWidth - ((Config) null).scrollWidth, ((Config) null).scrollWidth, false, true);
                            drawHorizontalBevel(g, bitCount + getThumbOffset(), ey,
                                    getThumbLength(), ((Config) null).scrollWidth - 1, false);
                        }

                        if (tw != viewWidth) {
                            drawHorizontalBevel(g, bx, by + computeOffset(false),
                                    ((Config) null).scrollWidth - 1, computeLength(false), true);
                        }

                        ((Config) null).flushGraphics(g);

                        // navMode chooses the soft focus: mode 0 needs an unlocked page other than
                        // the loading frame and skipFocus off, mode 1 the same without skipFocus,
                        // and mode 2 always.
                        boolean drawSoft = false;

                        if (((Config) null).navMode == 0 && !page.isLocked()
                                && page != frame && !((Config) null).skipFocus) {
                            drawSoft = true;
                        } else if ((((Config) null).navMode == 1 && !page.isLocked()
                                && page != frame) || ((Config) null).navMode == 2) {
                            drawSoft = true;
                        }

                        if (!drawSoft && hasFlag(8)) {
                            ((Registry) null).drawFocus(g, 0);
                        }

                        ((Config) null).drawRaised(g, bitCount, top, listWidth, getHeight2());

                        // Skipped entirely when the clip is empty.
                        if (g.getClipWidth() > 0 && g.getClipHeight() > 0) {
                            // With a screen snapshot the page is kept in a wrap-around buffer;
                            // otherwise the code paints the page straight into g.
                            if (screen != null && screen.snapshot(viewType, this) != null) {
                                Graphics bufferGraphics = screen.buffer.getGraphics();

                                // The buffer is used as a wrap-around surface; track its origin
                                bufferX = (bufferX + dx) % screen.width;
                                if (bufferX < 0) {
                                    bufferX += screen.width;
                                }

                                bufferY = (bufferY + dy) % screen.height;
                                if (bufferY < 0) {
                                    bufferY += screen.height;
                                }

                                // Action 117 always forces a full buffer redraw.
                                if (lastAction == 117) {
                                    needsLayout = true;
                                }

                                // Diagonal scrolling, or scrolling along one axis while the buffer
                                // is wrapped on the other, cannot be patched with one strip, so
                                // the whole buffer is redrawn.
                                if (needsLayout || (dx != 0 && dy != 0)
                                        || (dy != 0 && bufferX != 0)
                                        || (dx != 0 && bufferY != 0)) {
                                    needsLayout = true;
                                } else {
                                    page.setOrigin(shiftX - scrollX, -scrollY);

                                    // Only the newly exposed strip is repainted: with width 240
                                    // and dx 16 it is x 224, width 16, full height, and a negative
                                    // dx exposes the left edge.
                                    int regionX = dx <= 0 ? 0 : screen.width - dx;
                                    int regionY = dy <= 0 ? 0 : screen.height - dy;
                                    int regionW = dy != 0 ? screen.width : ((Config) null).absOf(dx);
                                    int regionH = dx != 0 ? screen.height : ((Config) null).absOf(dy);

                                    // With no scroll at all, only the page's selection rectangle
                                    // is repainted; otherwise a visible selection is merged into
                                    // the strip.
                                    if (regionW == 0) {
                                        regionX = page.selX;
                                        regionY = page.selY;
                                        regionW = page.selW;
                                        regionH = page.selH;
                                    } else if (page.selW > 0 && page.selH > 0
                                            && ((Config) null).rectsOverlap(page.selX, page.selY,
                                                    page.selW, page.selH, 0, 0,
                                                    screen.width, screen.height)) {
                                        if (page.selX < regionX) {
                                            regionW += regionX - page.selX;
                                            regionX = page.selX;
                                        }
                                        regionW = ((Config) null).max(regionX + regionW, page.selX + page.selW) - regionX;
                                        if (page.selY < regionY) {
                                            regionH += regionY - page.selY;
                                            regionY = page.selY;
                                        }
                                        regionH = ((Config) null).max(regionY + regionH, page.selY + page.selH) - regionY;
                                    }

                                    // The wrap seam in screen space; a region crossing it on one
                                    // axis is painted as two pieces, and one crossing both seams
                                    // forces a full redraw.
                                    int splitX = screen.width - bufferX;
                                    int splitY = screen.height - bufferY;

                                    if (regionX < splitX && regionX + regionW > splitX) {
                                        if (regionY < splitY && regionY + regionH > splitY) {
                                            needsLayout = true;
                                        } else {
                                            repaintRegion(bufferGraphics, regionX, regionY, splitX - regionX, regionH);
                                            repaintRegion(bufferGraphics, splitX, regionY, regionW - splitX + regionX, regionH);
                                        }
                                    } else if (regionY < splitY && regionY + regionH > splitY) {
                                        repaintRegion(bufferGraphics, regionX, regionY, regionW, splitY - regionY);
                                        repaintRegion(bufferGraphics, regionX, splitY, regionW, regionH - splitY + regionY);
                                    } else {
                                        repaintRegion(bufferGraphics, regionX, regionY, regionW, regionH);
                                    }
                                }

                                // A full redraw resets the origin from shiftX, restarts at row 0,
                                // clips to the part of the buffer that shiftX leaves valid, clears
                                // it to white and paints the page.
                                if (needsLayout) {
                                    needsLayout = false;
                                    if (shiftX > 0) {
                                        bufferX = screen.width - shiftX;
                                    } else {
                                        bufferX = -shiftX;
                                    }
                                    bufferY = 0;
                                    bufferGraphics.setClip(((Config) null).max(0, -shiftX), 0,
                                            ((Config) null).min(screen.width, screen.width - shiftX),
                                            screen.height);
                                    ((Config) null).drawBar(bufferGraphics, 0, 0, screen.width, screen.height, 0xFFFFFF);
                                    page.paintAt(bufferGraphics, -scrollX, -scrollY);
                                    hide();
                                }

                                // The buffer is blitted twice, shifted by one buffer size, so the
                                // wrapped halves appear continuous: side by side when bufferX is
                                // set, stacked otherwise.
                                if (bufferX != 0) {
                                    g.drawImage(screen.snapshot(viewType, this), bitCount - bufferX, top, 20);
                                    ((Config) null).drawRaised(g, bitCount + screen.width - bufferX, top, bufferX, getHeight2());
                                    g.drawImage(screen.snapshot(viewType, this), bitCount + screen.width - bufferX, top, 20);
                                    ((Config) null).flushGraphics(g);
                                } else {
                                    g.drawImage(screen.snapshot(viewType, this), bitCount, top - bufferY, 20);
                                    ((Config) null).drawRaised(g, bitCount, top + screen.height - bufferY, listWidth, bufferY);
                                    g.drawImage(screen.snapshot(viewType, this), bitCount, top + screen.height - bufferY, 20);
                                    ((Config) null).flushGraphics(g);
                                }
                            } else {
                                // The direct path drops the horizontal shift and paints the page
                                // at its scroll offset.
                                shiftX = 0;
                                if (hasFlag(1) || hasFlag(4)) {
                                    ((Config) null).drawBar(g, g.getClipX(), g.getClipY(),
                                            g.getClipWidth(), g.getClipHeight(), 0xFFFFFF);
                                }
                                if (hasFlag(8)) {
                                    ((Config) null).drawOutline(g, bitCount, top, listWidth, height);
                                }
                                page.paintAt(g, bitCount - scrollX, top - scrollY);
                                hide();
                            }
                            // The overlay is painted after the content in both paths, so it stays
                            // on top.
                            page.paintOverlay(g, bitCount + shiftX - scrollX, top - scrollY);
                        }

                        // The soft focus is drawn last, and only with flag 1 or flag 4.
                        if (drawSoft && (hasFlag(1) || hasFlag(4))) {
                            ((Registry) null).drawFocus(g, 1);
                        }

                        ((Config) null).flushGraphics(g);
                    }
                } else {
                    ((Config) null).drawBar(g, bitCount, top, viewWidth, height, 0xFFFFFF);
                }
            } catch (Exception ex) {
                ((Config) null).drawBar(g, bitCount, top, viewWidth, height, 0xFFFFFF);
            }
        }
    }

    /**
     * Clips to the page area and paints the page at the view origin without the scroll bars.
     */
    public final void paint(Graphics g) {
        ((Config) null).drawRaised(g, bitCount, top, listWidth, getHeight2());
        page.paintPage(g, bitCount, top);
    }

}
