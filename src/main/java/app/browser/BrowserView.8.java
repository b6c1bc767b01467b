/*
 * Manages one browser view: painting a page from a wrapping off-screen buffer with scrollbars and
 * input-mode indicators, building the address-bar suggestion list, dimming, and sending request
 * cancellations and file uploads as framed packets over the open connection. Outgoing data is
 * framed into outBuffer with beginPacket, writeHeader and endPacket, then taken with takeBytes and
 * written to output, so each packet must be completed before the next one starts. Suggestions land
 * in the shared Core.suggestions vector, and suggestionData is kept index-aligned with it.
 */
package app.browser;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Graphics;

// The members used here but not declared in this file are declared in the other parts of this class.
public final class BrowserView implements Runnable {
    public static BrowserView current;
    public static Vector views;
    public static String[] titles;
    protected static byte[] sharedBuffer;
    public static BrowserView foreground;
    public static BrowserView background;
    public static char[] modeChars;
    public static int modeCursor;
    public static Screen screen;
    public static int[] lineStarts;
    public static int[] lineEnds;
    public static String statusText;
    public static byte[] keyData;
    public static int viewCount;
    public static int maxViews;
    public boolean loading;
    public boolean visible;
    public int status;
    public boolean secure;
    public String[] responseHeaders;
    public int top;
    public Page page;
    public int layer;
    public int viewWidth;
    public boolean fullScreen;
    public int right;
    private boolean wasDimmed;
    protected byte[] digest;
    public boolean dimmed;
    private boolean suggestionsOff;
    private boolean stopped;
    private Hashtable uploads;
    private BrowserView hasher;
    public Vector frames;
    public Object[] formValues;
    /**
     * Horizontal offset added to the paint position and used as the lower bound of the clip's left
     * edge.
     */
    private int offsetX;
    /**
     * originX and originY give where the view's top-left sits inside the screen buffer;
     * coordinates at or past the buffer size wrap back to its start.
     */
    private int originX;
    private int originY;
    public int selectedIndex;
    public boolean selected;
    private Vector suggestionData;
    /**
     * Index of the highlighted suggestion, or -1 when none is highlighted.
     */
    private int suggestionIndex;
    /**
     * First visible suggestion row; a negative value pins the suggestion thumb to the top.
     */
    private int suggestionScroll;
    private int cursor;
    private int visibleSuggestions;
    private int suggestionListHeight;
    private int uploadId;
    private int suggestionListTop;
    private boolean showInputMode;
    public int maxLength;
    private boolean shiftOnce;
    private boolean capsLock;
    private String pendingUrl;
    private byte[] block;
    private StringBuffer input;
    private PacketBuffer outBuffer;
    private int scrollY;
    private int scrollX;
    private int inputHeight;
    private Connection connection;
    private DataOutputStream output;

    /**
     * The indicator shows while cursor is not -1 or showInputMode is set. Mode characters are
     * drawn at the right edge, and the case indicator goes to their left at the x that
     * drawIndicator returns.
     */
    public final void paintInputMode(Graphics graphics) {
        if (cursor != -1 || showInputMode) {
            int x = right - 3;
            int y = top + inputHeight + 7;
            if (modeChars != null && modeChars.length > 0 && modeCursor != -1) {
                x = drawIndicator(graphics, modeChars, x, y, modeCursor);
            }
            if (showInputMode) {
                // "Ab" means shift for one letter, "AB" means caps lock, and "ab" means lower
                // case.
                drawIndicator(graphics, shiftOnce ? new char[]{'A', 'b'} : capsLock ? new char[]{'A', 'B'} : new char[]{'a', 'b'}, x, y, -1);
            }
        }
    }

    // Draws the characters in a framed box ending at the given right edge and returns the left edge left free.
    private static int drawIndicator(Graphics graphics, char[] chars, int rightEdge, int bottom, int charCursor) {
        int dotWidth = Core.stringWidth(0, ".");
        int textWidth = Core.charsWidth(0, chars);
        int textX;
        // With a dot width of 3, a text width of 12 and a right edge of 100, textX is 85, the box
        // starts at 82 and is 18 wide, and the return value is 79, which leaves one dot of gap
        // before the next indicator.
        int boxX = (textX = rightEdge - dotWidth - textWidth) - dotWidth;
        int boxWidth = textWidth + (dotWidth << 1);
        int boxHeight = Core.fontHeight(0) + 2;
        // The top is raised so the box ends at the bottom line, but it is never placed above y =
        // 2.
        int textY = Core.max(bottom + 1 - boxHeight, 2);
        Core.drawFrame(graphics, boxX, textY - 1, boxWidth, boxHeight);
        if (charCursor != -1) {
            int cursorWidth = Core.substringWidth(0, chars, charCursor, 1);
            // The character at charCursor is highlighted by filling its cell, offset by the width
            // of the characters before it.
            Core.fillRect(graphics, textX + (charCursor > 0 ? Core.substringWidth(0, chars, 0, charCursor) : 0), textY, cursorWidth, Core.fontHeight(0), 3896790);
        }
        graphics.setColor(Core.colors[42]);
        drawChars(graphics, 0, chars, 0, chars.length, textX, textY);
        return textX - (dotWidth << 1);
    }

    private void paintRegion(Graphics graphics, int x, int y, int width, int height) {
        // Negative x or y is cut off at 0, and the extent shrinks by the same amount.
        if (x < 0) {
            width += x;
            x = 0;
        }
        if (y < 0) {
            height += y;
            y = 0;
        }
        int bufferX = x + this.originX;
        int bufferY = y + this.originY;
        int originX = this.originX;
        int originY = this.originY;
        // The screen buffer wraps. For example, with width 240, originX 100 and x 180, bufferX is
        // 280 and wraps to 40. The width is then capped so it stops at column 100, where the
        // unwrapped part begins.
        if (bufferX >= screen.width) {
            bufferX -= screen.width;
            originX -= screen.width;
            width = Core.min(bufferX + width, this.originX) - bufferX;
        }
        if (bufferY >= screen.height) {
            bufferY -= screen.height;
            originY -= screen.height;
            height = Core.min(bufferY + height, this.originY) - bufferY;
        }
        graphics.setClip(Core.max(bufferX, -offsetX), bufferY, width, height);
        // Nothing is painted when the clip is empty. Otherwise the whole buffer is cleared and the
        // page is painted, shifted by the wrapped origin and the scroll offsets, and the clip
        // limits the drawing to the region.
        if (graphics.getClipWidth() > 0 && graphics.getClipHeight() > 0) {
            Core.fillRect(graphics, 0, 0, screen.width, screen.height, 16777215);
            page.paint(graphics, offsetX + originX - scrollX, originY - scrollY);
            if (dimmed) {
                Core.fillAlpha(graphics, 0, 0, screen.width, screen.height, 553648128, false);
            }
        }
    }

    public final int getFocusRow() {
        // Clamps the page's selected line into the visible rows, 0 to height minus 1.
        return Core.clamp(page.getSelectedLine(), 0, getVisibleHeight() - 1);
    }

    private int horizontalThumbPosition() {
        // Maps scrollX onto the track left over by the thumb. With viewWidth 200, content width
        // 800 and scrollX 300, the thumb is 50 wide and sits at 300*150/600 = 75. The inner max
        // avoids dividing by zero when the content is no wider than the view.
        return scrollX * (viewWidth - horizontalThumbSize()) / Core.max(Core.max(page.getContentWidth(), viewWidth) - viewWidth, 1);
    }

    private int horizontalThumbSize() {
        // The thumb takes the view's share of the content width, and is never less than 5 pixels.
        return Core.max(viewWidth * viewWidth / Core.max(page.getContentWidth(), viewWidth), 5);
    }

    private int thumbPosition(boolean suggestions) {
        if (suggestions) {
            if (suggestionScroll < 0) {
                return suggestionListTop + 1;
            }
            // The suggestion thumb moves across the list height minus the thumb height, in
            // proportion to suggestionScroll over the number of rows that cannot be shown at once.
            return suggestionListTop + 1 + (suggestionListHeight - thumbSize(true)) * suggestionScroll / (Core.suggestions.size() - visibleSuggestions);
        }
        return scrollY * (getVisibleHeight() - thumbSize(false) - (!hasBorder() ? 1 : 0)) / Core.max(Core.max(page.getContentHeight(), getVisibleHeight()) - getVisibleHeight(), 1);
    }

    private int thumbSize(boolean suggestions) {
        if (suggestions) {
            return Core.max(suggestionListHeight * visibleSuggestions / Core.suggestions.size(), Core.proportionalThumb ? Core.max(suggestionListHeight >> 3, 5) : 5);
        }
        // With a visible height of 100, a content height of 400 and a border, the size is
        // 10000/400 = 25. The floor is 5, or an eighth of the height (12 here) when proportional
        // thumbs are on.
        return Core
                .max((getVisibleHeight() * getVisibleHeight() - (!hasBorder() ? 1 : 0)) / Core.max(page.getContentHeight(), getVisibleHeight()),
                Core.proportionalThumb ? Core.max(getVisibleHeight() >> 3, 5) : 5);
    }

    // Adds the entries of the source that match the typed prefix to the suggestion list, kept sorted by host.
    private void addMatches(String prefix, Vector source) {
        for (int index = 0; index < source.size(); index++) {
            Object data = null;
            String entry;
            // Typed URLs are plain strings; the other sources hold entries whose element 0 is the
            // URL and element 2 is the data kept with the suggestion.
            if (source == Core.typedUrls) {
                entry = (String) source.elementAt(index);
            } else {
                entry = (String) Core.entryAt(source, index)[0];
                data = Core.entryAt(source, index)[2];
            }
            int schemeEnd = entry.indexOf("://");
            int wwwIndex = entry.indexOf("www.");
            int skip = 0;
            if (Core.startsWith(entry, "http://", 0) && !Core.startsWith(prefix, "http://", 0)) {
                skip = 7;
            }
            matched: {
                if (((Core.startsWith(entry, prefix, skip) ? 0
                        : wwwIndex == 0 && Core.startsWith(entry, prefix, skip + 4) ? 4
                        : schemeEnd != -1 && Core.startsWith(entry, prefix, schemeEnd + 3) ? schemeEnd + 3
                        : schemeEnd != -1 && wwwIndex == schemeEnd + 3 && Core.startsWith(entry, prefix, wwwIndex + 4)
                        ? wwwIndex + 7 : -1) != -1 || prefix.length() == 0) && !entry.equals("www.")) {
                    int start = 0;
                    int end = 0;
                    int slash;
                    // An entry whose first character is a digit and that contains a slash is shown
                    // from just after that first slash.
                    if ((slash = entry.indexOf(47)) != -1 && Character.isDigit(entry.charAt(0))) {
                        start = slash + 1;
                    }
                    if (Core.startsWith(entry, "http://", start)) {
                        start += 7;
                    }
                    if (entry.charAt(entry.length() - 1) == '/') {
                        int scheme;
                        int hostStart = (scheme = entry.indexOf("://")) != -1 ? scheme + 3 : start;
                        if (entry.indexOf(47, hostStart) == entry.length() - 1) {
                            end++;
                        }
                    }
                    String url = entry.substring(start, entry.length() - end);
                    int schemeIndex = url.indexOf("://");
                    String host;
                    if (schemeIndex == -1) {
                        host = url;
                    } else {
                        host = url.substring(schemeIndex + 3);
                    }
                    // Insertion keeps the list sorted by host. An identical URL already present
                    // ends processing of this entry, so there are no duplicates.
                    for (int i = 0; i < Core.suggestions.size(); i++) {
                        String other;
                        int otherScheme;
                        String otherHost = (otherScheme = (other = (String) Core.suggestions.elementAt(i)).indexOf("://")) != -1
                                ? other.substring(otherScheme + 3) : other;
                        int order = url.compareTo(other);
                        int hostOrder = host.compareTo(otherHost);
                        if (order == 0) {
                            break matched;
                        }
                        // The new URL goes before an entry whose host sorts later. With an equal
                        // host, it goes first when it has no scheme, or when it sorts lower and
                        // the other entry has a scheme.
                        if (hostOrder < 0 || hostOrder == 0 && (order < 0 && otherScheme != -1 || schemeIndex == -1)) {
                            Core.suggestions.insertElementAt(url, i);
                            suggestionData.insertElementAt(data, i);
                            break matched;
                        }
                    }
                    Core.suggestions.addElement(url);
                    suggestionData.addElement(data);
                }
            }
            // The list is capped at 50 after each source entry by dropping the last element from
            // both vectors, so they stay index-aligned.
            if (Core.suggestions.size() > 50) {
                Core.suggestions.removeElementAt(Core.suggestions.size() - 1);
                suggestionData.removeElementAt(suggestionData.size() - 1);
            }
        }
    }

    public final void clearDim() {
        if (dimmed) {
            // wasDimmed records that a dim was in effect before it was cleared.
            wasDimmed = true;
            dimmed = false;
        }
    }

    public final void applyDim() {
        // The dim is painted straight into the screen image with the configured alpha in the top
        // byte, and only once: it is skipped while dimmed is set or when this view has no layer on
        // the screen.
        if (screen != null && screen.getLayer(layer, this) != null && !dimmed) {
            Core.fillAlpha(screen.image.getGraphics(), 0, 0, screen.width, screen.height, Core.dimAlpha << 24 | Core.dimColor, false);
            dimmed = true;
        }
    }

    public final synchronized void cancelRequest(int id, int reason) {
        Request request;
        if ((request = findRequest(id)) != null && !request.closed) {
            // Reason 7 also removes the request from the table; for other reasons it stays but is
            // marked closed, so a second cancel does nothing.
            if (reason == 7) {
                removeRequest(id);
            }
            request.cancelled = true;
            request.closed = true;
            try {
                // Over an HTTP connection only the flags change; other connections get an
                // immediate cancel packet. If sending fails, the connection is dropped.
                if (!(connection instanceof HttpConnection)) {
                    beginPacket(8);
                    writeHeader(reason, id, 0);
                    endPacket(0);
                    flushPackets();
                }
                return;
            } catch (Exception e) {
                disconnect(false);
                return;
            }
        }
    }

    // Sends the queued files in chunks of at most 4096 bytes until done or cancelled.
    private void sendUploads() {
        Object source = null;
        InputStream stream = null;
        if (uploads == null) {
            return;
        }
        // The thread priority is lowered for the transfer and restored in finally, whatever the
        // outcome.
        int priority = Thread.currentThread().getPriority();
        Thread.currentThread().setPriority(1);
        try {
            setProgress(0L);
            byte[] packet;
            // Any packet still buffered is written first so the upload's framing starts on an
            // empty buffer.
            Core.addTraffic((packet = outBuffer.takeBytes()).length);
            output.write(packet);
            beginPacket(13);
            // The header's length of 5 covers the single byte and the int written next; the int is
            // the total size minus those 5 bytes.
            writeHeader(8, uploadId, 5);
            Request request = findRequest(uploadId);
            ((DataOutputStream) (source = new DataOutputStream(outBuffer))).write(73);
            ((DataOutputStream) source).writeInt((int) getTotalSize() - 5);
            endPacket(0);
            source = null;
            stream = null;
            Enumeration fields = uploads.keys();
            // Each pass writes the previous packet, then frames a header carrying the field name,
            // file name and declared size. The checks on request.cancelled let a cancelRequest
            // from another thread stop the transfer between files and between chunks.
            while (!request.cancelled && fields.hasMoreElements()) {
                byte[] pending;
                Core.addTraffic((pending = outBuffer.takeBytes()).length);
                output.write(pending);
                String field = (String) fields.nextElement();
                Object[] file = (Object[]) uploads.get(field);
                int length = Core.utfLength(field) + Core.utfLength((String) file[0]) + 8;
                System.out.println((String) file[0]);
                String fileName = (String) file[0];
                // When the flag is set, names ending in ".jar1" or ".jad1" lose their last
                // character, and the precomputed UTF length shrinks by that one byte.
                if (Browser.flags[0] && (fileName.toLowerCase().endsWith(".jar1") || fileName.toLowerCase().endsWith(".jad1"))) {
                    length--;
                    fileName = fileName.substring(0, fileName.length() - 1);
                }
                beginPacket(length + 8);
                writeHeader(8, uploadId, length);
                DataOutputStream header;
                (header = new DataOutputStream(outBuffer)).writeUTF(field);
                header.writeUTF(fileName);
                int size = (Integer) file[1];
                header.writeInt(size);
                endPacket(0);
                // file[2] is either a path opened through FileAccess or the file's bytes held in
                // memory.
                if (file[2] instanceof String) {
                    stream = ((InputConnection) (source = FileAccess.open((String) file[2]))).openInputStream();
                } else {
                    stream = new ByteArrayInputStream((byte[]) file[2]);
                }
                byte[] chunk = new byte[4096];
                int sent = 0;
                int read;
                // Each pass first writes the packet framed on the previous pass, then frames the
                // chunk just read, so sending runs one packet behind reading. Progress and the
                // canvas are updated per chunk, and the timeout timer is reset after each write.
                while (!request.cancelled && (read = stream.read(chunk)) >= 0 && sent < size) {
                    sent += read;
                    setProgress(getProgress() + read);
                    byte[] data;
                    Core.addTraffic((data = outBuffer.takeBytes()).length);
                    Browser.canvas.invalidate(false);
                    Browser.canvas.refresh();
                    output.write(data);
                    // Non-HTTP streams are flushed per chunk; HTTP output is flushed only when
                    // flushAlways is set.
                    if (!(connection instanceof HttpConnection) || Core.flushAlways) {
                        output.flush();
                    }
                    resetTimer(Core.timeout);
                    beginPacket(read + 8);
                    writeHeader(8, uploadId, read);
                    new DataOutputStream(outBuffer).write(chunk, 0, read);
                    endPacket(0);
                }
                Core.closeQuietly(stream);
                Core.closeQuietly(source);
            }
        } catch (Exception e) {
            return;
        } finally {
            Core.closeQuietly(stream);
            Core.closeQuietly(source);
            Thread.currentThread().setPriority(priority);
            // Clearing uploads and setting progress to -1 ends the upload state on both success
            // and failure.
            uploads = null;
            setProgress(-1L);
            Browser.canvas.invalidate(false);
            Browser.canvas.refresh();
        }
    }

    private void refreshDim() {
        // Reapplies the dim with the current color and alpha by clearing the flag first, because
        // applyDim does nothing while dimmed is set.
        if (dimmed) {
            dimmed = false;
            applyDim();
        }
    }

    public final void updateSuggestions(boolean resetSelection) {
        // Both vectors are rebuilt from scratch on every call and stay index-aligned with each
        // other.
        Core.suggestions = new Vector<>();
        suggestionData = new Vector<>();
        String text = new String(input);
        if (!suggestionsOff && input.length() > 0) {
            // Text containing a space is never matched against URLs; it only gets the search
            // entry.
            if (text.indexOf(32) < 0) {
                addMatches(text, Core.typedUrls);
                addMatches(text, Core.bookmarks);
                addMatches(text, Core.history);
                addMatches(text, Core.homePage.links);
                if (input.length() == 1 && input.charAt(0) == 'w') {
                    Core.suggestions.insertElementAt(Core.addWwwPrefix ? "www." : "", 0);
                    suggestionData.insertElementAt(null, 0);
                }
                int dot = text.indexOf(46);
                int www = text.indexOf("www.");
                // A trailing dot offers the configured comma-separated domain endings.
                if (Core.domainSuffixes.length() > 0 && input.charAt(input.length() - 1) == '.'
                        && (dot != input.length() - 1 || dot < 3 || www == -1 || www == dot - 4)
                        && text.indexOf(47, dot) == -1 && text.indexOf(32) == -1) {
                    int comma;
                    for (int from = 0; (comma = Core.domainSuffixes.indexOf(44, from)) != -1; from = comma + 1) {
                        Core.suggestions.insertElementAt(Core.appendSuffix(text, Core.domainSuffixes.substring(from, comma)), 0);
                        suggestionData.insertElementAt(null, 0);
                    }
                }
            }
            // The search entry always comes last, carrying the first search engine's data, or null
            // if there is none.
            Core.suggestions.addElement(Core.getText(158, input.toString()));
            Object[] engine = Core.entryAt(Core.searchEngines, 0);
            suggestionData.addElement(engine != null ? engine[2] : null);
        }
        if (!Core.suggestions.isEmpty()) {
            if (resetSelection) {
                // A reset highlights the first suggestion only when there are more than two or the
                // text holds a space; otherwise nothing is highlighted.
                if (Core.suggestions.size() > 2 || text.indexOf(32) >= 0) {
                    suggestionIndex = 0;
                } else {
                    suggestionIndex = -1;
                }
                suggestionScroll = 0;
            }
        } else {
            suggestionIndex = -1;
            suggestionScroll = 0;
        }
        (Core.suggestionCache = new Vector<>()).setSize(Core.suggestions.size());
    }

    // Pads the key to a 64-byte block with zeros and hashes it into the 32-byte digest.
    private void hashKey(byte[] key, int length) {
        // Bytes from length to 63 are zeroed before the key is copied in, and at most 64 key bytes
        // are used; block must hold at least 64 bytes and digest at least 32.
        for (int i = length; i < 64; i++) {
            block[i] = 0;
        }
        System.arraycopy(key, 0, block, 0, Core.min(64, length));
        hasher.update(block, 0, 64);
        hasher.finish(digest, 0, 32);
    }
}
