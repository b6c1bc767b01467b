/*
 * Holds one tree of sync rows: nodes is a Vector of Object[] rows in which slot 1 is a name, slot
 * 9 a parent path and slot 5 a numeric status, and the code reads and rewrites these slots in
 * place. Each context's current folder lives in folderPaths under an int key, is read through
 * getStoredPath and replaced through storePath, and navigation (assignPath, cutLastSegment) works
 * by rewriting that stored path. Selection is a list of row indices; deleteSelected hands it to
 * deleteNode, which clears rows (and, for folders, everything below them) and then compacts nodes.
 * The static helpers work on any row Vector, and the tree equal to Config.bookmarks behaves
 * differently in several places.
 */
package app.browser;

import java.util.Hashtable;
import java.util.Vector;

public final class SyncTree {

    boolean needsFlush;
    /**
     * Set together with needsFlush but never cleared by setNeedsFlush, so it stays true after
     * needsFlush is turned off.
     */
    boolean deferredFlush;
    private final String rootName;
    public String basePath;
    public final Vector selectedIds = new Vector(0);
    /**
     * When true, takeStored treats every key in folderPaths as matching, so a read returns
     * whichever entry the enumeration yields first and a store replaces all entries.
     */
    private boolean keepAll;
    /**
     * Maps an Integer context index to that context's current folder path; a context with no entry
     * reads as "/".
     */
    private final Hashtable folderPaths = new Hashtable();
    public boolean hasSelection;
    Vector nodes;
    public Object[] editedEntry;
    /**
     * Static, so one result is shared by all trees; normalizePaths recomputes it on every call.
     */
    public static boolean rescanNeeded = false;
    public boolean enabled;
    public boolean mergeImport;
    /**
     * Stays -1 until savePosition records a row; savedPath and hasSavedPos are set alongside it.
     */
    int savedIndex;
    public Vector excludedIds;
    public int currentIndex;
    public boolean hasSavedPos;
    public String savedPath;
    String[] pathParts;
    public TextInputBox listener;
    public final int treeId;
    /**
     * Edit state of the list screens: a copied (cutMode false) or cut row waiting to be pasted.
     */
    public boolean editing;
    public boolean cutMode;
    public Object clipboard;

    /**
     * The label is resolved once here; rootName is what getPath shows for an empty path and what
     * getSummary starts with. Both positions start at -1, meaning none.
     */
    public SyncTree(int id, int rootLabel, boolean keepAll) {
        this.treeId = id;
        this.rootName = Config.text(rootLabel);
        this.basePath = "";
        this.savedIndex = -1;
        this.currentIndex = -1;
        this.keepAll = keepAll;
    }

    public final void setNeedsFlush(boolean needed) {
        needsFlush = needed;
        if (needed) {
            deferredFlush = needed;
        }
    }

    /**
     * Strips at most one leading and one trailing slash from the stored path and falls back to
     * rootName when nothing is left: "/a/b/" gives "a/b", and "/" gives "" and so rootName.
     */
    public final String getPath(int idx) {
        String path;
        if (Config.startsWithChar(getStoredPath(idx), '/')) {
            path = getStoredPath(idx).substring(1);
        } else {
            path = getStoredPath(idx);
        }
        if (Config.endsWithChar(path, '/'))
            path = path.substring(0, path.length() - 1);
        if (path.length() == 0)
            path = rootName;
        return path;
    }

    public final Vector getNodes() {
        return nodes;
    }

    /**
     * Never returns null; a context with no stored path reads as the root "/".
     */
    public final String getStoredPath(int idx) {
        var stored = (String) takeStored(idx, true);
        if (stored == null)
            stored = "/";
        return stored;
    }

    /**
     * With clearAll true every stored path is dropped and path is ignored; otherwise the old
     * entries for idx (all entries when keepAll) are removed before path is stored, so at most one
     * remains per key.
     */
    public final void storePath(String path, boolean clearAll, int idx) {
        if (clearAll) {
            folderPaths.clear();
        } else {
            takeStored(idx, false);
            folderPaths.put(new Integer(idx), path);
        }
    }

    /**
     * Out-of-range indices give null rather than an exception; nodes must already be set.
     */
    public final synchronized Object getNode(int idx) {
        if (idx < 0 || idx >= nodes.size())
            return null;
        return nodes.elementAt(idx);
    }

    public final int getNodeCount() {
        return nodes.size();
    }

    /**
     * Appends at the end, so existing indices stay valid, and flags the tree for flushing.
     */
    public final void addNode(Object[] node) {
        nodes.addElement(node);
        setNeedsFlush(true);
    }

    /**
     * Shifts every Integer in vec down by one in place and leaves null and non-Integer elements
     * untouched: [3, "x", 0] becomes [2, "x", -1].
     */
    static void decrementIds(Vector vec) {
        for (var i = 0; i < vec.size(); i++) {
            var entry = vec.elementAt(i);
            if (entry == null || !(entry instanceof Integer))
                continue;
            var idx = ((Integer) entry).intValue() - 1;
            vec.setElementAt(new Integer(idx), i);
        }
    }

    /**
     * Only rows of type 12 or 10 can be entered: the row's name is joined onto the context's
     * current path, and the result becomes the new current path. Any other row leaves the path
     * alone and returns false.
     */
    public final boolean assignPath(int idx, int ctx) {
        var row = (Object[]) nodes.elementAt(idx);
        if (Config.getType(row) != 12 && Config.getType(row) != 10)
            return false;
        storePath(Config.joinPath(getStoredPath(ctx), (String) row[1]), false, ctx);
        return true;
    }

    /**
     * Moves the context one level up and returns the removed segment with its trailing slash.
     * Searching for '/' from length-2 skips the final slash: "/a/b/" finds index 2, returns "b/"
     * and stores "/a/", while "/a/" finds index 0, returns "a/" and resets to "/". Paths of two
     * characters or fewer reset to "/" and return an empty string.
     */
    public final String cutLastSegment(int idx) {
        var text = "";
        if (getStoredPath(idx) == null || getStoredPath(idx).length() <= 2) {
            storePath("/", false, idx);
            return text;
        }
        var pos = getStoredPath(idx).lastIndexOf(47, getStoredPath(idx).length() - 2);
        text = getStoredPath(idx).substring(pos + 1);
        if (pos > 0) {
            storePath(getStoredPath(idx).substring(0, pos + 1), false, idx);
        } else {
            storePath("/", false, idx);
        }
        return text;
    }

    /**
     * Ignored when there is neither a row index nor a multi-selection; otherwise records the row
     * together with the context's current path.
     */
    public final void savePosition(int selection, int ctx) {
        if (selection == -1 && !hasSelection)
            return;
        savedIndex = selection;
        savedPath = getStoredPath(ctx);
        hasSavedPos = true;
    }

    /**
     * Clears the saved position first. Row[0] of the chosen row is converted in place, so the
     * stored row itself changes. With a multi-selection the result is the count, label 190 and a
     * NUL. Otherwise it is the row's name, a NUL, and row[0] or a single space when row[0] is
     * empty. With neither, it is an empty string.
     */
    public final String formatSelection(int idx) {
        hasSavedPos = false;
        savedPath = null;
        Object[] row = null;
        if (idx != -1) {
            row = getRow(idx);
            row[0] = Config.convertText((String) row[0], false);
        }
        if (hasSelection)
            return Config.concat(String.valueOf(selectedIds.size()), Config.text(190), "\0");
        if (row != null)
            return Config.concat((String) row[1], "\0", Config.isEmpty((String) row[0]) ? " " : (String) row[0]);
        return "";
    }

    /**
     * A single row sel counts as the selection when nothing is selected yet. clearNode only nulls
     * slots, so the indices in selectedIds keep referring to the same positions throughout the
     * loop. Compaction runs once afterwards, and then the selection and saved position are
     * cleared.
     */
    public final void deleteSelected(int sel, int ctx, boolean remove) {
        if (!hasSelection && getRow(sel) != null) {
            selectedIds.addElement(new Integer(sel));
            hasSelection = true;
        }
        for (var i = 0; i < selectedIds.size(); i++) {
            var id = ((Integer) selectedIds.elementAt(i)).intValue();
            deleteNode(id, ctx, remove);
        }
        Config.compact(nodes);
        clearSelection(true);
    }

    /**
     * Like getNode, but also returns null when nodes is unset, and the result is typed as a row.
     */
    public final Object[] getRow(int idx) {
        if (nodes == null || idx < 0 || idx >= nodes.size())
            return null;
        return (Object[]) nodes.elementAt(idx);
    }

    /**
     * Rewrites the parent path of every row that starts with find, putting repl in place of that
     * prefix through Config.joinPath; other rows are left as they are. The tree is flagged even
     * when nothing matched, and the same nodes Vector is returned.
     */
    public final Vector replacePrefix(String find, String repl) {
        if (nodes != null) {
            for (var i = nodes.size() - 1; i >= 0; i--) {
                var row = (Object[]) nodes.elementAt(i);
                String cur;
                if ((cur = (String) row[9]).startsWith(find))
                    row[9] = Config.joinPath(repl, cur.substring(find.length()));
            }
            setNeedsFlush(true);
        }
        return nodes;
    }

    /**
     * Rows of the synced tree are only marked unless remove is set; in any other tree the slot is
     * always removed outright.
     */
    private void deleteNode(int idx, int ctx, boolean remove) {
        Object[] row = null;

        if ((row = Config.rowAt(nodes, idx)) != null) {
            // Read before clearNode, which blanks row[1]; the folder prefix below needs the
            // original name.
            String path = (String) row[1];
            clearNode(row, idx, this != Config.bookmarks || remove);
            setNeedsFlush(true);
            if (Config.getType(row) == 12) {
                // a folder: also clear every node below it
                var prefix = Config.joinPath(getStoredPath(ctx), path);
                for (var j = 0; j < nodes.size(); j++) {
                    if ((row = Config.rowAt(nodes, j)) == null || (path = (String) row[9]) == null
                            || !path.startsWith(prefix))
                        continue;
                    if (clearNode(row, j, this != Config.bookmarks || remove)) {
                        j--;
                    }
                }
            }
        }
    }

    /**
     * Blanks the name fields. With remove false and a status other than 97, the row stays in place
     * with status 82 and false is returned; otherwise its slot is set to null and true is
     * returned.
     */
    private boolean clearNode(Object[] row, int idx, boolean remove) {
        row[1] = "";
        row[0] = Config.prefixWww ? "www." : "";
        row[2] = null;
        if (!remove && Config.rowInt(row, 5) != 97) {
            row[5] = new Integer(82);
            return false;
        }
        nodes.setElementAt(null, idx);
        return true;
    }

    /**
     * Adds idx when absent, removes it when present, then recomputes hasSelection. Returns false
     * only when idx is the last element of excludedIds; a match elsewhere, or no match, gives
     * true. excludedIds must be non-null.
     */
    public final boolean toggleSelected(int idx) {
        var pos = indexOfSelected(idx);
        if (pos != -1) {
            selectedIds.removeElementAt(pos);
        } else {
            selectedIds.addElement(new Integer(idx));
        }
        hasSelection = !selectedIds.isEmpty();
        var flag = true;
        for (var i = 0; i < excludedIds.size(); i++) {
            if (((Integer) excludedIds.elementAt(i)).intValue() != idx)
                continue;
            if (i == excludedIds.size() - 1)
                flag = false;
            break;
        }
        return flag;
    }

    /**
     * dropSavedPos also drops the saved position.
     */
    public final void clearSelection(boolean dropSavedPos) {
        if (selectedIds != null) {
            selectedIds.removeAllElements();
            hasSelection = false;
        }
        if (dropSavedPos)
            hasSavedPos = false;
    }

    /**
     * Uses string 903 as the default value for row[0]. Rows of type 12 get it whenever theirs
     * differs. Rows outside types 12 and 10 that already carry it get row[3] set to 12, the value
     * normalizePaths gives the folder rows it creates. In both cases a zero status becomes 97.
     */
    public final void applyDefaultName() {
        var name = Config.commandUrl(903);
        var i = nodes.size();
        while (--i >= 0) {
            var row = (Object[]) nodes.elementAt(i);
            var typ = Config.getType(row);
            if (typ == 12 && !name.equals(row[0])) {
                row[0] = name;
                if (Config.rowInt(row, 5) == 0)
                    row[5] = new Integer(97);
                continue;
            }
            if (typ == 12 || typ == 10 || !name.equals(row[0]))
                continue;
            row[3] = new Integer(12);
            if (Config.rowInt(row, 5) == 0) {
                row[5] = new Integer(97);
            }
        }
    }

    /**
     * Returns whether any row was rewritten or added. Rows added inside the loop land at the end
     * of source and are visited by the same loop, because its bound is read on every pass, so
     * their own parents get checked too.
     */
    public static boolean normalizePaths(Vector source) {
        var changed = false;
        var hasEntries = false;
        var emptyChecksum = new byte[16];
        var isBookmarks = source == Config.bookmarks.nodes;
        var sb = new StringBuffer(0);
        for (var i = 0; i < source.size(); i++) {
            var row = (Object[]) source.elementAt(i);
            // Only the synced tree's rows get Config.updateChecksum, and only when row[7] is null
            // or all zero.
            if (isBookmarks && (row[7] == null || Config.bytesEqual((byte[]) row[7], emptyChecksum))) {
                Config.updateChecksum(row);
            }
            hasEntries |= isActive(row);
            String path;
            // An invalid parent path is reset to root; a valid one is replaced by its normalized
            // and formatted form when that differs from the stored value.
            if (Config.isInvalidPath(path = (String) row[9])) {
                row[9] = "/";
                source.setElementAt(row, i);
                changed = true;
                path = (String) row[9];
            } else if (!Config.formatPath(Config.normalizePath(path)).equals(row[9])) {
                row[9] = Config.formatPath(Config.normalizePath(path));
                source.setElementAt(row, i);
                changed = true;
                path = (String) row[9];
            }
            // Rows at the root, or with status 82, need no parent folders.
            if (path.length() == 1 || Config.rowInt(row, 5) == 82)
                continue;
            // add a folder entry for every missing parent folder of the path
            var segments = Config.split(path, 0, '/');
            sb.setLength(0);
            sb.ensureCapacity(path.length());
            for (var j = 0; j < segments.length; j++) {
                sb.append(segments[j]).append('/');
                // The one-character prefix is the root itself and has no parent entry to add.
                if (sb.length() == 1)
                    continue;
                var split = splitParentName(sb.toString());
                // An empty name means this prefix yields no folder; an existing type 12 or 10
                // entry with the same name and parent means the folder is already present.
                if (split[1].length() <= 0 || containsEntry(source, split[1], split[0]))
                    continue;
                var newRow = new Object[10];
                newRow[0] = Config.commandUrl(903);
                newRow[1] = split[1];
                newRow[2] = null;
                newRow[3] = new Integer(12);
                newRow[9] = split[0];
                source.addElement(newRow);
                changed = true;
            }
        }
        // rescan when nothing is active or the timestamp is more than four days old or in the future
        var elapsed = System.currentTimeMillis() - Config.lastSyncTime;
        rescanNeeded = !hasEntries || elapsed > 345600000L || elapsed <= 0L;
        return changed;
    }

    /**
     * Splits at the last slash before any trailing one: "/a/b/" gives {"/a/", "b/"}, "/a/" gives
     * {"/", "a/"}, and a string with no slash such as "ab" gives {"ab", ""}, which the caller
     * skips.
     */
    private static String[] splitParentName(String path) {
        var parts = new String[2];
        var trail = Config.endsWithChar(path, '/') ? 2 : 1;
        var pos = path.lastIndexOf(47, path.length() - trail);
        if (pos == -1) {
            pos = path.length() - 1;
        }
        parts[0] = path.substring(0, pos + 1);
        parts[1] = path.substring(pos + 1);
        return parts;
    }

    /**
     * True when an entry of type 12 or 10 has the name and parent path given; the scan runs from
     * the end.
     */
    public static boolean containsEntry(Vector source, String name, String parent) {
        var i = source.size();
        while (--i >= 0) {
            if (i == -1) {
                break;
            }
            var row = (Object[]) source.elementAt(i);
            var type = Config.getType(row);
            if (type != 12 && type != 10 || !row[1].equals(name)) {
                continue;
            }
            if (!row[9].equals(parent)) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Collects rows that equal item in parent path, row[0] and name, skipping index excludeIdx and
     * rows of type 2 or 4. Matches come out in descending index order because the scan runs
     * backwards.
     */
    public static Vector findSiblings(Vector items, Object[] item, int excludeIdx) {
        var result = new Vector();

        var j = items.size();
        while (--j >= 0) {
            if (j == excludeIdx) {
                continue;
            }
            var candidate = (Object[]) items.elementAt(j);
            if (Config.getType(candidate) == 4 || Config.getType(candidate) == 2) {
                continue;
            }
            if (!candidate[9].equals(item[9])) {
                continue;
            }
            if (!candidate[0].equals(item[0])) {
                continue;
            }
            if (!candidate[1].equals(item[1])) {
                continue;
            }
            result.addElement(candidate);
        }
        return result;
    }

    /**
     * False only for an active row of the synced tree; other trees, and out-of-range indices, are
     * always selectable.
     */
    public final boolean canSelect(int i) {
        if (this != Config.bookmarks || i < 0 || i >= nodes.size() || !isActive((Object[]) nodes.elementAt(i))) {
            return true;
        }
        return false;
    }

    /**
     * A row is active when any of flags 11, 10 or 14 is set; null is never active.
     */
    public static boolean isActive(Object[] node) {
        if (node == null || !Config.hasFlag(node, 11)
                && !Config.hasFlag(node, 10)
                && !Config.hasFlag(node, 14)) {
            return false;
        }
        return true;
    }

    /**
     * A folder row of an import: its url slot holds the folder marker (string 903).
     */
    public static boolean isFolderEntry(Object[] entry) {
        return entry != null && Config.commandUrl(903).equals(entry[0]);
    }

    /**
     * Parent path under which rows are added in context idx: its current folder.
     */
    public final String prefixFor(int idx) {
        return getStoredPath(idx);
    }

    public static boolean hasFolderType(Object[] entry) {
        if (entry == null || !Config.hasFlag(entry, 12)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the position inside selectedIds, not the row index; if idx occurs twice, the last
     * occurrence is returned.
     */
    public final int indexOfSelected(int id) {
        var i = selectedIds.size();
        while (--i >= 0) {
            if (((Integer) selectedIds.elementAt(i)).intValue() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A key matches when it equals idx, or any key matches when keepAll is set. With read true,
     * returns the value of the first matching key and stops. With read false, removes every
     * matching key and returns null.
     */
    public final Object takeStored(int idx, boolean read) {
        Object value = null;

        var keys = folderPaths.keys();

        while (keys.hasMoreElements()) {
            var k = (Integer) keys.nextElement();
            if (k == null || k.intValue() != idx && !keepAll) {
                continue;
            }
            if (read) {
                value = folderPaths.get(k);
                break;
            }
            folderPaths.remove(k);
        }
        return value;
    }

    /**
     * Puts every row not in status 82 or 84 into status 97 with row[4]=2 and row[6]=0; null slots
     * are skipped.
     */
    public final void markModified() {
        var i = nodes.size();
        while (--i >= 0) {
            var row = (Object[]) nodes.elementAt(i);
            if (row == null) {
                continue;
            }
            var code = Config.rowInt(row, 5);
            if (code == 82 || code == 84) {
                continue;
            }
            row[5] = new Integer(97);
            row[4] = new Integer(2);
            row[6] = new Integer(0);
        }
    }

    /**
     * Rows in status 82 are dropped (nulled, then compacted away); every other row goes to status
     * 83 with the same row[4] and row[6] reset as markModified.
     */
    public final void markSynced() {
        var i = nodes.size();
        while (--i >= 0) {
            var row = (Object[]) nodes.elementAt(i);
            if (row != null && Config.rowInt(row, 5) != 82) {
                row[5] = new Integer(83);
                row[4] = new Integer(2);
                row[6] = new Integer(0);
            } else if (row != null && Config.rowInt(row, 5) == 82) {
                nodes.setElementAt(null, i);
            }
        }
        Config.compact(nodes);
    }

    /**
     * Counts rows of type 12 or 10 against all other rows and sums Config.sizeOf over every slot
     * of every row. Statuses missing from the switch, such as 0, land in no bucket. The per-status
     * lines are appended only for the synced tree.
     */
    public final String getSummary() {
        Object[] row;
        var folders = 0;
        var items = 0;
        var totalSize = 0L;
        var waitSync = 0;
        var changePos = 0;
        var needDel = 0;
        var wasSync = 0;
        var needSync = 0;
        var disbSync = 0;
        var idx = nodes.size();
        while (--idx >= 0) {
            row = (Object[]) nodes.elementAt(idx);
            var type = Config.getType(row);

            if (type != 12 && type != 10)
                items++;
            else
                folders++;
            var col = row.length;
            while (--col >= 0) {
                totalSize += Config.sizeOf(row[col]);
            }
            var status = Config.rowInt(row, 5);
            switch (status) {
                case 77: {
                    changePos++;
                    break;
                }
                case 82: {
                    needDel++;
                    break;
                }
                case 84: {
                    disbSync++;
                    break;
                }
                case 83: {
                    wasSync++;
                    break;
                }
                case 97: {
                    needSync++;
                    break;
                }
                case 65: {
                    waitSync++;
                    break;
                }
            }
        }

        var rows = new String[9];
        rows[0] = String.valueOf(folders);
        rows[1] = String.valueOf(items);
        rows[2] = String.valueOf(totalSize);
        rows[3] = String.valueOf(waitSync);
        rows[4] = String.valueOf(changePos);
        rows[5] = String.valueOf(needDel);
        rows[6] = String.valueOf(wasSync);
        rows[7] = String.valueOf(needSync);
        rows[8] = String.valueOf(disbSync);

        var sb = new StringBuffer(rootName);
        sb.append("\n").append(Config.text(806)).append(rows[0]).append("\n").append(Config.text(807))
                .append(rows[1]).append("\n").append(Config.text(365))
                .append(Config.formatSize(Long.parseLong(rows[2])));

        if (this == Config.bookmarks) {
            var keyIdx = 3;
            sb.append("\n").append("waitsync: ").append(rows[keyIdx++]).append("\n").append("changepos: ")
                    .append(rows[keyIdx++]).append("\n").append("needdel: ").append(rows[keyIdx++]).append("\n")
                    .append("wassync: ").append(rows[keyIdx++]).append("\n").append("needsync: ")
                    .append(rows[keyIdx++]).append("\n").append("disbsync: ").append(rows[keyIdx++]);
        }

        return sb.toString();
    }

    /**
     * Returns level spaces; zero gives an empty string.
     */
    static String makeIndent(int level) {
        var padding = new StringBuffer(level);

        var sp = 0;

        while (sp < level) {
            padding.append(' ');
            sp++;
        }

        return padding.toString();
    }

    /**
     * Elements that are not Strings are skipped instead of failing the cast.
     */
    static boolean containsString(Vector vec, String str) {
        var i = vec.size();

        while (--i >= 0) {
            if (vec.elementAt(i) instanceof String && ((String) vec.elementAt(i)).equals(str))
                return true;
        }

        return false;
    }

    /**
     * Appends to result, depth-first, every row whose normalized parent path equals key. Rows with
     * a valid name that pass hasFolderType are added, and their own children, found under key joined
     * with the name, follow them directly. Rows failing that test are added only when not active,
     * so active ones are left out. Returns result itself.
     */
    public static Vector collectMatching(Vector source, Vector result, String key) {
        var normalized = Config.normalizePath(key);
        var matches = new Vector();

        var i = 0;
        while (i < source.size()) {
            var entry = (Object[]) source.elementAt(i);
            if (Config.normalizePath((String) entry[9]).equals(normalized))
                matches.addElement(new Integer(i));
            i++;
        }

        i = 0;
        while (i < matches.size()) {
            var idx = ((Integer) matches.elementAt(i)).intValue();
            var child = (Object[]) source.elementAt(idx);
            if (child != null && Config.isValidName((String) child[1])
                    && hasFolderType(child)) {
                result.addElement(child);
                collectMatching(source, result, Config.joinPath(key, (String) child[1]));
            } else if (child != null && !isActive(child)) {
                result.addElement(child);
            }
            i++;
        }
        return result;
    }
}
