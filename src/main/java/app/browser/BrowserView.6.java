/*
 * Routes user commands for one browser view to whichever list its window shows: a file page, the
 * file browser, the cache manager list, a bookmark tree or the history list. Most handlers test
 * these in the same order (hasActiveWindow, then isListActive, then the cache list, the tree, then
 * history), so a file page takes priority over every list. Mode switches write shared static flags
 * in CacheDump, mark needsFlush and save the page or file browser so the change persists. Static
 * fields are shared by all views, while instance fields hold each view's window, selection and
 * scroll state.
 */
package app.browser;
import java.util.Vector;
import javax.microedition.lcdui.Displayable;

public final class BrowserView implements Runnable
{
    public static BrowserView currentView;
    public static Vector entries;
    public static String[] labels;
    protected static byte[] sharedBuffer;
    public static BrowserView mainView;
    public static BrowserView auxiliaryView;
    public static Display2 screen;
    public static int[] offsets;
    public static int[] lengths;
    public static String statusText;
    /**
     * Index passed to CacheDump.getPage to pick the page this view drives.
     */
    public byte selected;
    public int index = -1;
    public boolean visible;
    public int focusIndex;
    public Vector children;
    /**
     * Null-checked by most handlers; its filePage, fileList, cacheList and historyList flags
     * decide which branch a command takes.
     */
    public Page window;
    public int lineCount;
    public String name;
    public int topIndex;
    public boolean hidden;
    public int viewHeight;
    public boolean closed;
    public Page previousWindow;
    protected byte[] data;
    public boolean showForm;
    public boolean blockInput;
    private boolean hasEditControl;
    public boolean open;
    public boolean loadPending;
    public int maxVisibleEntries;
    public Object[] params;
    public int posX2;
    public int posY2;
    /**
     * Starts at -1; passed to getStoredPath as the anchor when rows are moved and when the
     * bookmark keys check for the root path.
     */
    public int anchorY2 = -1;
    private TextInputBox urlBox;
    public int holdPosition;

    private void toggleDisplayMode()
    {
        // needsFlush is set even when neither branch below runs.
        CacheDump.needsFlush = true;
        if (isListActive())
        {
            CacheDump.shifted = !CacheDump.shifted;
            CacheDump.fileBrowser.save();
        }
        else if (hasActiveWindow())
        {
            CacheDump.fileSystem = !CacheDump.fileSystem;
            CacheDump.getPage(selected).save();
        }
    }

    /**
     * Same pattern as the other switchToMode methods: the file list takes listMode and a file page
     * takes mode, here both 0, then whichever one changed is saved.
     */
    private void switchToMode0()
    {
        CacheDump.needsFlush = true;
        if (isListActive())
        {
            CacheDump.listMode = 0;
            CacheDump.fileBrowser.save();
        }
        else if (hasActiveWindow())
        {
            CacheDump.mode = 0;
            CacheDump.getPage(selected).save();
        }

    }

    private void switchToMode6()
    {
        CacheDump.needsFlush = true;
        if (isListActive())
        {
            CacheDump.listMode = 6;
            CacheDump.fileBrowser.save();
        }
        else if (hasActiveWindow())
        {
            CacheDump.mode = 6;
            CacheDump.getPage(selected).save();
        }

    }

    private void switchToMode3()
    {
        CacheDump.needsFlush = true;
        if (isListActive())
        {
            CacheDump.listMode = 3;
            CacheDump.fileBrowser.save();
        }
        else if (hasActiveWindow())
        {
            CacheDump.mode = 3;
            CacheDump.getPage(selected).save();
        }
    }

    private void switchToMode2()
    {
        CacheDump.needsFlush = true;
        if (isListActive())
        {
            CacheDump.listMode = 2;
            CacheDump.fileBrowser.save();
        }
        else if (hasActiveWindow())
        {
            CacheDump.mode = 2;
            CacheDump.getPage(selected).save();
        }

    }

    private void switchToMode1()
    {
        CacheDump.needsFlush = true;
        if (isListActive())
        {
            CacheDump.listMode = 1;
            CacheDump.fileBrowser.save();
        }
        else if (hasActiveWindow())
        {
            CacheDump.mode = 1;
            CacheDump.getPage(selected).save();
        }

    }

    /**
     * Stops whatever the current view is doing, trying each case in priority order: cancel a file
     * operation, reload a pending window, uninstall the file list, clear the cache selection,
     * clear the tree selection, or clear history state.
     */
    private void handleStop(SyncTree tree)
    {
        if (hasActiveWindow())
        {
            FileUtil.cancel();
            this.updateDisplay(false);
        }
        else if (loadPending)
        {
            window.loadActiveWindow();
        }
        else if (isListActive())
        {
            FileList.uninstall();
            this.updateDisplay(false);
        }
        else if (window != null && window.cacheList && Browser.canvas.cacheManager != null)
        {
            CacheManager mgr = Browser.canvas.cacheManager;
            // The selection vector may be null, so it is guarded, but hasSelection is cleared
            // either way.
            if (mgr.selection != null)
            {
                mgr.selection.removeAllElements();
            }
            mgr.hasSelection = false;
            this.updateDisplay(false);
        }
        else if (tree != null)
        {
            tree.clearSelection(true);
            // Posting the tree's id makes the tree's display pick up the cleared selection.
            CacheDump.postCommand(tree.treeId);
        }
        else if (window != null && window.historyList)
        {
            CacheDump.clearState();
            // The same command id that handleRefresh and handleItemSelect post for the history
            // list.
            CacheDump.postCommand(0xb001);
        }

    }

    /**
     * Despite its name this acts on lists: it deletes the file browser's selected items, selects
     * every cache entry, or calls toggleSelected on every tree row. With no window it does
     * nothing.
     */
    private void handleRefresh(SyncTree tree)
    {
        if (window == null)
        {

        }
        else if (hasActiveWindow())
        {
            CacheDump.getPage(selected).refreshPage();
            this.updateDisplay(false);
        }
        else if (isListActive())
        {
            CacheDump.fileBrowser.deleteSelected();
            this.updateDisplay(false);
        }
        else if (window.cacheList && Browser.canvas.cacheManager != null)
        {
            CacheManager mgr = Browser.canvas.cacheManager;
            mgr.selectAll();
            this.updateDisplay(false);
        }
        else if (tree != null)
        {
            SyncTree current = tree;
            // Size is re-read on each pass, and toggleSelected's return value is ignored here.
            for (int i = 0; i < current.rowIds.size(); i++)
            {
                int rowId = ((Integer) current.rowIds.elementAt(i))
                            .intValue();
                current.toggleSelected(rowId);
            }
            CacheDump.postCommand(tree.treeId);
        }
        else if (window.historyList)
        {
            CacheDump.applySelection();
            CacheDump.postCommand(0xb001);
        }

    }

    /**
     * Invalidates the page only while it has a loader; otherwise opens the file browser's
     * autoOpenPath if one is set.
     */
    private void handleAction()
    {
        if (window == null)
        {

        }
        else if (hasActiveWindow() && CacheDump.getPage(selected).loader != null)
        {
            CacheDump.getPage(selected).invalidate();
        }
        else if (isListActive() && CacheDump.fileBrowser.autoOpenPath != null)
        {
            CacheDump.fileBrowser.openAutoPath();
        }

    }

    /**
     * Falls back to goBack whenever there is no window or its about command is disabled.
     */
    private void handleBookmarks()
    {
        if (window == null || !window.aboutEnabled)
        {
            goBack();
        }
        else
        {
            window.aboutCommand.visible();
        }

    }

    // Moves the selected rows of the tree to the given position under the current anchor path.
    private void refreshItems(SyncTree tree, int position)
    {
        int anchor = this.anchorY2;
        // First insertion index for the moved rows, derived from the requested position.
        int target = CacheDump.calculateItemPosition(0, position);

        // The row at savedIndex joins the selection once; anchorAdded keeps later calls from
        // adding it again.
        if (!tree.anchorAdded && tree.getNode(tree.savedIndex) != null)
        {
            tree.selectedIds.addElement(new Integer(tree.savedIndex));
            tree.anchorAdded = true;
        }

        for (int i = 0; i < tree.selectedIds.size(); i++)
        {
            int rowId = ((Integer) tree.selectedIds.elementAt(i)).intValue();
            // Row ids index straight into rows, and slots may be null, which are skipped.
            Object[] row = (Object[]) tree.rows.elementAt(rowId);
            if (row == null)
            {
                continue;
            }
            // Root bookmark rows whose field 5 is not 'a' get 'M' in field 5 and bit 2 set in
            // field 6; for example, flags 5 become 7.
            if (tree == CacheDump.rootBookmarks && CacheDump.getField(row, 5) != 'a')
            {
                row[5] = new Integer('M');

                int flags = CacheDump.getField(row, 6);
                row[6] = new Integer(flags | 2);
            }

            // Field 9 records the path under the anchor that the row now belongs to.
            row[9] = tree.getStoredPath(anchor);

            // Each row goes at the current target and target then advances, so the selected rows
            // stay together in selection order.
            int insertAt = target++;
            int oldIndex;

            if (tree.rows != null && row != null)
            {
                oldIndex = tree.rows.indexOf(row);
                if (oldIndex != -1)
                {
                    tree.rows.removeElementAt(oldIndex);
                }
                // An insertAt past the end of rows appends instead of throwing.
                if (insertAt != -1 && insertAt < tree.rows.size())
                {
                    tree.rows.insertElementAt(row, insertAt);
                }
                else
                {
                    tree.rows.addElement(row);
                }
                tree.setNeedsFlush(true);
            }
            else
            {
                oldIndex = -1;
            }

            // When the row came from before target, its removal shifted later rows down, so target
            // drops by one and SyncTree.decrementIds lowers every id in selectedIds. Example:
            // oldIndex 1, insertAt 3 leaves target 4, and since 1 < 4 it returns to 3.
            if (oldIndex < target)
            {
                target--;

                SyncTree.decrementIds(tree.selectedIds);
            }

            // For type 12 rows, replacePrefix swaps the URL built from savedPath and the row's
            // name field for the one built from the new anchor path.
            if (CacheDump.getType(row) == 12)
            {
                String oldUrl = CacheDump.buildUrl(tree.savedPath,
                                                   (String) row[1]);
                String newUrl = CacheDump.buildUrl(tree
                                                   .getStoredPath(anchor), (String) row[1]);
                tree.replacePrefix(oldUrl, newUrl);
            }
        }

        // Selection and saved position are cleared so the next move starts fresh.
        tree.clearSelection(true);
        tree.savedIndex = -1;
        tree.savedPath = null;
        tree.setNeedsFlush(true);

        CacheDump.sortEntries(tree.rows, false);

        if (tree == CacheDump.rootBookmarks)
        {
            // With nothing queued, state is saved asynchronously unless the queue has reached its
            // limit; with an item pending, that item is instead retried ten seconds from now.
            if (QueueManager.pending == null)
            {
                if (QueueManager.used != QueueManager.limit)
                {
                    StateSaver.saveAsyncState();
                }

            }
            else
            {
                QueueManager.pending.retryAt = System.currentTimeMillis() + 10000L;
            }

        }

        // closed must be set before cleanup runs.
        closed = true;
        cleanup(true, false);
    }

    private void handleKeyEvent(int keyCode)
    {
        // Keys 53296 and 53297 skip all handling here and go straight to the canvas.
        if (keyCode != 53296 && keyCode != 53297)
        {
            if (keyCode == 17456)
            {
                focusIndex = 0;
                if (isListActive())
                {
                    goHistory(-1, 0);
                    return;
                }
                HomeScreen.show();
                return;
            }
            if (keyCode == 8200)
            {
                if (CacheDump.enabledFlag)
                {
                    if (window.fileList)
                    {
                        // A path of length 1 is the root "/", where going up is not possible, so
                        // the key falls through to setStyle.
                        if (CacheDump.fileBrowser.getCurrentPath().length() > 1)
                        {
                            CacheDump.fileBrowser.navigate("..");
                            return;
                        }
                    }
                    else if (CacheDump.getPage(selected).getUrlText().length() != 0)
                    {
                        CacheDump.getPage(selected).navigate(this,
                                                             "..");
                        return;
                    }
                }
                setStyle(12333);
                return;
            }
            // Only reached when the root bookmark path at the anchor is not "/"; otherwise the key
            // drops to the generic history step at the end.
            if (keyCode == 45073 && CacheDump.enabledFlag
                    && !CacheDump.rootBookmarks.getStoredPath(anchorY2).equals("/"))
            {
                this.navigate(CacheDump.buildUrl(
                                  "bookmark:-1:",
                                  CacheDump.getString(902)),
                              null, null);
                return;
            }
            if (keyCode == 12338)
            {
                if (CacheDump.enabledFlag
                        && !CacheDump.templateBookmarks
                        .getStoredPath(anchorY2).equals("/"))
                {
                    this.navigate(CacheDump.buildUrl(
                                      "template:-1:",
                                      CacheDump.getString(902)),
                                  null, null);
                    return;
                }
                setStyle(12333);
                return;
            }
            // When there is no history to go back to, key 36 hides the window and dispatches to
            // the canvas, yet still falls through to goHistory below.
            if (keyCode == 36 && !canGo(-1))
            {
                if (window != null)
                {
                    window.setVisible(false);
                }
                Browser.canvas.dispatchEvent(this);
            }
            Page.selectedRow = -1;
            goHistory(-1, 0);
            return;
        }
        Browser.canvas.dispatchEvent(this);
    }

    private void refreshDisplay(boolean keepSelection)
    {
        if (isListActive())
        {
            CacheDump.fileBrowser.refresh();
            return;
        }
        CacheDump.resetView();

        // The second argument is the inverse of keepSelection.
        CacheDump.updateDisplay(true, !keepSelection);

    }

    private void showErrorMessage(String message)
    {
        // By operator precedence the message is suppressed in state 2 or when a non-modal window
        // is present; a view with no window still shows it.
        if (isState(2) || window != null
                && !window.isModal())
        {
            return;
        }

        String title = CacheDump.getMessage(513);
        this.navigate(title, "", message);
    }

    private void showCurrentUrl()
    {
        // With an edit control the box is preloaded with this view's name and shown; otherwise the
        // canvas opens the name directly.
        if (hasEditControl && urlBox != null)
        {
            urlBox.setText(name);
            CacheDump.setDisplay((Displayable) urlBox);
        }
        else
        {
            Browser.canvas.openUrl(name);
        }
    }

    public final void openUrl(String url)
    {
        // Without a page for selected there is nothing to navigate, so the call is dropped.
        if (CacheDump.getPage(selected) == null)
        {
            return;
        }
        String resolved = CacheDump.resolveName(url, true);
        // The resolved forms are used to detect local files; a non-local url is navigated
        // unchanged.
        if (!resolved.startsWith("file:///"))
        {
            resolved = CacheDump.resolveUrl(url);
        }

        if (resolved.startsWith("file:///"))
        {
            String localPath = resolved.substring(8);
            CacheDump.getPage(selected).setMode(2);
            CacheDump.getPage(selected).setPath(FileUtil.toPath(localPath));
            url = FileUtil.toUrl(localPath);
        }

        CacheDump.getPage(selected).navigate(this, url);
    }

    /**
     * Handles selecting row on the current list. For trees, history and the cache list it toggles
     * or selects the row, posts that list's command id, and advances with handleCommand(6, 0)
     * unless the selection was the last row.
     */
    private void handleItemSelect(SyncTree tree, int row)
    {
        if (hasActiveWindow())
        {
            // Page views unlock and list views lock, and each redraw is told whether something is
            // pending or selected.
            Page.setLocked(false);
            this.updateDisplay(CacheDump
                               .getPage(selected).isPending());
        }
        else if (isListActive())
        {
            Page.setLocked(true);
            this.updateDisplay(CacheDump
                               .fileBrowser.isSelectedAny());
        }
        else if (tree != null)
        {
            Object[] values = tree.getRow(row);
            // Rows that are missing, have no name field or are active cannot be selected.
            if (values == null || values[1] == null || SyncTree.isActive(values))
            {
                return;
            }
            boolean advance = tree.toggleSelected(row);

            if (window.showsChildren)
            {
                // Field 9 of the window's row values goes into this view's children or into the
                // entries vector shared by all views, depending on showsChildren.
                children.addElement(window.rowValues[9]);
            }
            else
            {
                entries.addElement(window.rowValues[9]);
            }
            CacheDump.postCommand(tree.treeId);
            if (advance)
            {
                handleCommand(6, 0);
            }
        }
        else if (window != null && window.historyList)
        {
            CacheDump.selectIndex(row);
            CacheDump.postCommand(0xb001);
            if (row < CacheDump.history.size() - 1)
            {
                handleCommand(6, 0);

            }

        }
        else if (window != null && window.cacheList && Browser.canvas.cacheManager != null)
        {
            // A row of -1 is ignored.
            if (row == -1)
            {

            }
            else
            {
                Browser.canvas.cacheManager.toggleSelected(row);
                CacheDump.postCommand(0x3046);
                if (row < Browser.canvas.cacheManager.entries.size() - 1)
                {
                    handleCommand(6, 0);

                }

            }

        }
        else
        {
            setStyle(53341);

        }

    }

    /**
     * Clears pages, renames, sets the style and relaunches the browser in that order.
     */
    private void resetSession()
    {
        CacheDump.clearPages(true);
        CacheDump.renamePage();
        setStyle(45113);
        CacheDump.launchBrowser(false);

    }

    private boolean hasActiveWindow()
    {
        // Checked first by most handlers, so a file page with a live page object takes priority
        // over every list.
        return window != null && window.filePage && CacheDump.getPage(selected) != null;
    }

    public final boolean isListActive()
    {
        // Needs both a file-list window and an existing file browser; the mode switches use it to
        // decide between listMode and mode.
        return window != null && window.fileList
               && CacheDump.fileBrowser != null;
    }
}
