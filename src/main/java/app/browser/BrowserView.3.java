/*
 * Computes where a view sits on screen and how big it is, then lays out its Page to fit.
 * layoutChildren first calls layout(false), reads the page's preferred size, and picks one of four
 * placement branches by flag: 16, 2, 8 or 1. The flag 1 branch shares one static Display2 buffer,
 * screen, among all views. getHeight2 gives the usable height once a horizontal scrollbar is taken
 * off.
 */
package app.browser;
import java.util.Vector;

public final class BrowserView implements Runnable {
    public static BrowserView root;
    public static Vector views;
    public static String[] labels;
    protected static byte[] data;
    public static BrowserView focused;
    public static BrowserView previous;
    public static Display2 screen;
    public static int[] positions;
    public static String homeTitle;
    public static String statusText;
    public static int count;
    public byte kind;
    public String[] options;
    public int anchorY = -1;
    public Vector items;
    public boolean enabled;
    public boolean modal;
    public boolean focusable;
    public BrowserView parent;
    public int top;
    public Page page;
    public int maxWidth;
    public int layer;
    public int contentWidth;
    public int height;
    public int scrollOffset;
    public int width;
    private boolean needsRepaint;
    private boolean hasEditor;
    public int x;
    private int extraHeight;
    public int position;
    public String title;
    public int itemCount;
    public boolean active;
    public int originY = -1;
    public int originX = -1;
    /**
     * The top recorded the first time the flag 16 branch runs with an editor; the view is never
     * pushed above it.
     */
    private int minTop;
    /**
     * -1 until the first flag 16 layout with an editor, then holds that layout's extraHeight, so
     * later passes reserve the same room.
     */
    private int lastPick = -1;

    public final void layoutChildren() {
        this.layout(false);
        int dc = 0;
        int dl = 0;
        if (page != null) {
            dc = page.preferredWidth;
            dl = page.preferredHeight;
        }
        if (hasFlag(16)) {
            if (hasEditor) {
                if (lastPick == -1) {
                    lastPick = extraHeight;
                    this.minTop = top;
                }
                int y = this.minTop;
                // Bottom limit, e.g. screen 320, soft bar 20, scrollbar 4 gives 320-20-4-4 = 292.
                int maxy = Registry.screenHeight
                        - (Browser.canvas.hasSoftBar() ? Registry.softBarHeight
                                : 0) 
                        - Config.scrollbarWidth 
                        - 4;
                // stay below the parent's anchor, but move up while the view does not fit
                top = Config.max(parent.anchorY - 2, y);
                // E.g. anchorY 250, minTop 100, extraHeight 30, lastPick 30: top starts at 248 and
                // 248+60 = 308 > 292, so it drops to 232. It never goes above minTop.
                while (top + extraHeight + lastPick > maxy
                        && top > y) {
                    top--;
                }
            }
            // Width follows the parent, with one scrollbar width kept free for content.
            width = parent.maxWidth;
            maxWidth = contentWidth = width
                    - Config.scrollbarWidth;
            if (!Config.matches.isEmpty()) {
                this.refreshMatches(false);
            }
            this.layoutText();
        } else if (hasFlag(2)) {
            // Bottom margin: zero in full screen or when the soft bar is hidden.
            int bk = Config.fullScreen ? 0 : Config.hideSoftBar ? 0 : Registry.softBarHeight;
            maxWidth = width
                    - Config.scrollbarWidth;
            contentWidth = dc;
            width = dc;
            top = (Registry.hasTitleBar() ? Registry.barHeight : 0)
                   + (Registry.hasStatusBar() ? Registry.barHeight : 0);
            height = Registry.screenHeight
            	    - (Browser.canvas.hasSoftBar() && !Config.hideSoftBar ? Registry.softBarHeight : 0)
            	    - top;
            // Height is capped at the page's preferred height; when the page is taller, width
            // grows by a scrollbar.
            height = Config.min(dl, height);
            if (dl > height) {
                width += Config.scrollbarWidth;
            }
            int k;
            int xx;
            int yy;
            if (page != null) {
                // Command at the page selection, or -1 without a page; it picks the anchoring rule
                // below.
                k = Config.commandAt(page.selection);
            }
            else {
                k = -1;
            }
            if (parent.hasFlag(2)) {
                // submenu: open beside the parent, flipped to the left or upwards when it does not fit
                xx = parent.x
                        + parent.width - 6;
                // E.g. parent x 100, width 80, view width 60, screen 200: xx = 174 overflows, and
                // 100-60+6 = 46 >= 0, so the submenu opens at 46.
                if (xx + width > Registry.screenWidth
                        && parent.x - width + 6 >= 0) {
                    xx = parent.x - width + 6;
                }
                yy = parent.top
                        + parent.getSelectedIndex()
                        - 14;
                // If it would cross the bottom margin, it moves up by height-28 to line up from
                // below.
                if (yy + height > Registry.screenHeight - bk) {
                    yy += 28 - height;
                }
            } 
            else if (page != null
                    && (Browser.canvas.pointerMode
                            || k == 123
                            || k == 275
                            || k == 288
                            || k == 289
                            || k == 124
                            || k == 310
                            || k == 307
                            || k == 314)) {
                if (!Browser.canvas.pointerMode
                        && (k == 275
                                || k == 288
                                || k == 124
                                || k == 289
                                || k == 310
                                || k == 307
                                || k == 314)) {
                    xx = parent.x
                            + maxWidth;
                    yy = Config.menuOnTop ? Registry.screenWidth : Registry.screenHeight;
                } 
                else if (k != 272
                        && k != 318
                        && (parent.getLength() != 0 || parent
                                .getSelectedIndex() != 0)) {
                    xx = parent.x
                            + parent.getLength();
                    yy = parent.top
                            + parent.getSelectedIndex();
                } 
                else {
                    // Without a usable parent length or selection, the menu opens at the pointer.
                    xx = Browser.canvas.pointerX;
                    yy = Browser.canvas.pointerY;
                }
            } 
            else {
                xx = Config.menuOnTop ? Registry.screenWidth - width : 0;
                yy = Config.menuOnTop ? Registry.barHeight : Registry.screenHeight;
            }
            // Clamp keeps the view fully on screen. Since top already holds the bar heights,
            // max(yy, top) keeps the menu below the title and status bars.
            x = Config.clamp(xx, 0, Registry.screenWidth
                    - width);
            top = Config.clamp(Config.max(yy, top), 0,
            	    Registry.screenHeight - bk - height);
            if (page != null) {
                // Viewport height is the usable height minus the header.
                page.setViewport(0, getHeight2()
                        - headerHeight(false));
            }
        } else if (hasFlag(8)) {
            // Centered box at most 90% of screen width and 80% of height; e.g. 240x320 gives
            // limits of 216 and 256.
            maxWidth = Registry.screenWidth * 9 / 10;
            width = contentWidth = Config.min(dc, maxWidth);
            height = Config.min(dl, (Registry.screenHeight << 3) / 10);
            if (dl > height) {
                width += Config.scrollbarWidth;
            }
            x = (Registry.screenWidth - width) >> 1;
            top = (Registry.screenHeight - height) >> 1;
            if (page != null) {
                page.setViewport(0, getHeight2()
                        - headerHeight(false));
            }
        }
        else if (hasFlag(1)
                && (screen == null
                        || screen.lookup(layer, this) == null
                        || contentWidth != screen.width
                        || height != screen.height)) {
            // The buffer is rebuilt only for the active view. screen is cleared first so the old
            // buffer is released before the new one is made; if that fails, screen stays null.
            // needsRepaint is set either way.
            if (this == Browser.canvas.activeView) {
                try {
                    screen = null;
                    screen = new Display2(this, contentWidth, height);
                } 
                catch (Throwable e) { 
                }
            }
            needsRepaint = true;
        }
        // Flag 1 views that are not active skip page arrangement.
        if (hasFlag(1) && this != Browser.canvas.activeView) {
            return;
        }
        if (page != null) {
            page.arrange(0, 0, false, false);
        }
    }

    public final boolean isDraggable() {
        return hasFlag(24);
    }

    public final int getHeight2() {
        // A scrollbar is taken off only when the content is narrower than the view and the page's
        // full width is wider still.
        if (width != contentWidth
                && page != null
                && page.fullWidth() > contentWidth) {
            if (hasFlag(5)
                    && x + height < Registry.screenHeight) {
                return height - Config.scrollbarWidth;
            }
            return height - Config.scrollbarWidth;
        }
        return height;
    }
}
