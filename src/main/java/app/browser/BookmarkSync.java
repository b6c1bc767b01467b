package app.browser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

public final class BookmarkSync implements Runnable {
    private byte retryCount;

    private int mode;

    private Thread worker;

    private boolean cancelled;

    public int iconMode;

    public static int depth;

    public static int addedCount;

    public static int skippedCount;

    public static int speedialAdded;

    public static int speedialSkipped;

    public static int searcherAdded;

    public static int searcherSkipped;

    private FileUtil owner;

    private boolean bookmarksSeen;

    private boolean speedialSeen;

    private boolean searchersSeen;

    private int section;

    private String lastStatus;

    static {
        Static.regClass(16);
        initStatics();
    }

    public BookmarkSync(FileUtil owner) {
        this.owner = owner;
    }

    // Parses one line of the bookmark HTML into an entry of the current section.
    private Vector[] parseLine(char[] data, Vector[] sections,
            boolean includeBookmarks, boolean includeSpeedial, boolean includeSearchers) throws Exception {
        if (data == null || data.length == 0) {
            return null;
        }
        int len = data.length;
        boolean inFolder = false;
        Object[] entry = Config.newEntry(section == 0, true);
        StringBuffer hrefBuf = new StringBuffer();
        StringBuffer titleBuf = new StringBuffer();
        int i = 0;
        while (true) {
            if (cancelled) {
                throw new Exception();
            }
            char c = data[i];
            if (c == '\n' && (hrefBuf.length() != 0 || titleBuf.length() != 0)) {
                if ((!includeBookmarks && section == 0) || (!includeSpeedial && section == 1)
                        || (!includeSearchers && section == 2)) {
                    sections[section].addElement(null);
                } else {
                    if (section == 0 && inFolder && Config.getType(entry) != 4) {
                        entry[3] = new Integer(12);
                    } else if (section == 0 && !inFolder && Config.getType(entry) != 0) {
                        entry[3] = new Integer(8);
                    }
                    if (entry.length == 10 && section > 0) {
                        Object[] trimmed = new Object[9];
                        System.arraycopy(entry, 0, trimmed, 0, 9);
                        entry = trimmed;
                    }
                    if (entry.length == 10 && ((String) entry[9]).length() == 0) {
                        entry[9] = "/";
                    }
                    sections[section].addElement(entry);
                }
                return sections;
            }
            if (c == '<') {
                if (!bookmarksSeen && Config.isEmpty((String) entry[1])
                        && matchesAt(data, "<H1>Bookmarks</H1>", i)) {
                    bookmarksSeen = true;
                    section = 0;
                } else if (!speedialSeen && Config.isEmpty((String) entry[1])
                        && matchesAt(data, "<H1>Speeddial</H1>", i)) {
                    speedialSeen = true;
                    section = 1;
                } else if (!searchersSeen && Config.isEmpty((String) entry[1])
                        && matchesAt(data, "<H1>Searchers</H1>", i)) {
                    searchersSeen = true;
                    section = 2;
                }
                switch (data[i + 1]) {
                case 'A':
                case 'a':
                    if (data[i + 2] == ' ' && data[i + 3] != '\n') {
                        while (true) {
                            if (data[i] != '"' && data[i] != '\n') {
                                i++;
                                continue;
                            }
                            i++;
                            while (data[i] != '"' && data[i] != '\n') {
                                hrefBuf.append(data[i]);
                                i++;
                            }
                            String href = hrefBuf.toString();
                            if ("op:bkmfolder".equals(href)) {
                                entry[0] = Config.commandUrl(903);
                                inFolder = true;
                            } else {
                                entry[0] = href;
                                inFolder = false;
                            }
                            while (data[i] != '>') {
                                i++;
                            }
                            i++;
                            while (data[i] != '<') {
                                titleBuf.append(data[i]);
                                i++;
                            }
                            entry[1] = titleBuf.toString();
                            break;
                        }
                    }
                    break;
                case 'P':
                case 'p':
                    if (matchesAt(data, "ar", i + 2)) {
                        i += 15;
                        while (!matchesAt(data, "val", i) && data[i + 3] != '\n') {
                            i++;
                        }
                        i += 4;
                        while (data[i] != '"' && data[i] != '\n') {
                            i++;
                        }
                        i++;
                        StringBuffer typeBuf = new StringBuffer();
                        while (data[i] != ':' && data[i] != '\n') {
                            typeBuf.append(data[i]);
                            i++;
                        }
                        int type = Config.parseIndex(typeBuf.toString());
                        if (!speedialSeen && !searchersSeen && type < 8) {
                            type |= 8;
                        }
                        entry[3] = new Integer(type);
                        i--;
                        if (data[i + 1] == ':') {
                            i++;
                            i++;
                            StringBuffer pathBuf = new StringBuffer();
                            while (data[i] != '"' && data[i] != '\n') {
                                pathBuf.append(data[i]);
                                i++;
                            }
                            if (speedialSeen || searchersSeen) {
                                break;
                            }
                            entry[9] = pathBuf.toString();
                        } else {
                            entry[9] = "/";
                        }
                        if (SyncTree.isFolderEntry(entry)) {
                            entry[3] = new Integer(12);
                        }
                    }
                    break;
                case 'd':
                case 'D':
                    if (matchesAt(data, "ata", i + 2)) {
                        while (!matchesAt(data, "nam", i) && data[i + 3] != '\n') {
                            i++;
                        }
                        i += 4;
                        while (data[i] != '"' && data[i] != '\n') {
                            i++;
                        }
                        i++;
                        StringBuffer keyBuf = new StringBuffer();
                        while (data[i] != '"' && data[i] != '\n') {
                            keyBuf.append(data[i]);
                            i++;
                        }
                        while (!matchesAt(data, "val", i) && data[i + 3] != '\n') {
                            i++;
                        }
                        i += 4;
                        while (data[i] != '"' && data[i] != '\n') {
                            i++;
                        }
                        i++;
                        StringBuffer dataBuf = new StringBuffer();
                        while (data[i] != '"' && data[i] != '\n') {
                            dataBuf.append(data[i]);
                            i++;
                        }
                        int index;
                        switch (index = Config.parseIndex(keyBuf.toString().substring(3))) {
                        case 4:
                        case 5:
                        case 6:
                            entry[index] = new Integer(Config.parseIndex(dataBuf.toString()));
                            break;
                        case 7:
                        case 8:
                            entry[index] = Config.hexToBytes(dataBuf.toString());
                            break;
                        }
                    }
                    break;
                case 'I':
                case 'i':
                    if (matchesAt(data, "mg", i + 2)) {
                        while (!matchesAt(data, "src", i) && data[i + 3] != '\n') {
                            i++;
                        }
                        while (data[i] != '"' && data[i] != '\n') {
                            i++;
                        }
                        i++;
                        StringBuffer srcBuf = new StringBuffer();
                        while (data[i] != '"' && data[i] != '\n') {
                            srcBuf.append(data[i]);
                            i++;
                        }
                        String src = srcBuf.toString();
                        if (src == null || src.length() < 5) {
                            entry[2] = null;
                            break;
                        }
                        if (src.toLowerCase().startsWith("data:image/png;base64,")) {
                            showStatus(Config.text(528));
                            try {
                                entry[2] = Config.decodeBase64(src.substring(22).getBytes());
                            } catch (Throwable e) {
                                // a broken inline icon is ignored
                            }
                        } else if (!staysInsideRoot(src)) {
                            entry[2] = null;
                        } else {
                            srcBuf.setLength(0);
                            showStatus(srcBuf.append(Config.text(528)).append('\n').append(src).toString());
                            srcBuf.setLength(0);
                            entry[2] = (byte[]) readBytes(srcBuf.append(owner.getBaseDirectory()).append(src).toString());
                        }
                    }
                    break;
                }
            }

            if (++i < len) {
                continue;
            }
            break;
        }
        return sections;
    }

    private static boolean staysInsideRoot(String name) {
        int len = name.length();
        int start = 0;
        for (int i = 0; i <= len; i++) {
            if (i == len || name.charAt(i) == '/' || name.charAt(i) == '\\') {
                String segment = name.substring(start, i).toLowerCase();
                if ("..".equals(segment) || ".%2e".equals(segment) || "%2e.".equals(segment)
                        || "%2e%2e".equals(segment)) {
                    return false;
                }
                start = i + 1;
            }
        }
        return true;
    }

    private static boolean matchesAt(char[] data, String needle, int pos) {
        int end = pos + needle.length();
        if (end > data.length) {
            return false;
        }
        int nPos = 0;
        boolean result = true;
        while (pos < end) {
            if (Config.toLowerCase(data[pos]) != Config.toLowerCase(needle.charAt(nPos))) {
                result = false;
                break;
            }
            pos++;
            nPos++;
        }
        return result;
    }

    private static String sectionHeader(Vector nodes, Vector speedial, Vector searchers) {
        if (nodes != null) {
            return "<H1>Bookmarks</H1>";
        }
        if (speedial != null) {
            return "<H1>Speeddial</H1>";
        }
        if (searchers != null) {
            return "<H1>Searchers</H1>";
        }
        return "<HR>";
    }

    private static StringBuffer appendDepth(StringBuffer sb, int newDepth, boolean closing) {
        String indent = indent(newDepth);
        if (depth < newDepth) {
            sb.append(indent(depth))
                    .append("<DL><P>").append("\n")
                    .append(indent);
        } else if (depth > newDepth) {
            while (depth > newDepth) {
                depth--;
                sb.append(indent(depth))
                        .append("</DL><P>").append("\n");
            }
            if (!closing) {
                sb.append(indent(newDepth));
            }
        } else {
            sb.append(indent);
        }
        depth = newDepth;
        return sb;
    }

    private static String indent(int level) {
        StringBuffer sb = new StringBuffer();
        while (--level >= 0) {
            sb.append("    ");
        }
        return sb.toString();
    }

    private static String imageName(int index) {
        return Config.concat(String.valueOf(index), ".png");
    }

    private static StringBuffer appendImage(StringBuffer sb, int index, byte[] data) {
        sb.append("<img src=\"");
        if (index != -1) {
            sb.append(imageName(index));
        } else if (data != null) {
            sb.append("data:image/png;base64,").append(new String(Config.encodeBase64(data, data.length)));
        }
        sb.append("\" alt=\"\" width=\"12\" height=\"12\"/>");
        return sb;
    }

    private static Object valueOrDefault(Object[] values, int index, Object def) {
        Object current;
        if (values != null && values.length > index && (current = values[index]) != null && current.getClass().equals(def.getClass())) {
            def = current;
        }
        return def;
    }

    private static Integer defaultInt;

    private static byte[] emptyBytes;

    private static StringBuffer appendDataTag(StringBuffer sb, int index, String value) {
        return sb.append("<DATA NAME=\"dat").append(index).append("\" VALUE=\"").append(value).append("\">");
    }

    private static String encodeBytes(byte[] data) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            sb.append(Config.toHex(data[i]));
        }
        return sb.toString();
    }

    // iconMode 1 writes icons as separate files, 2 inlines them as base64
    private String[] writeEntries(DataOutputStream out, Vector nodes, int iconMode, int startIndex, int section)
            throws IOException {
        if (nodes == null) {
            return null;
        }
        int count = nodes.size();
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            Object[] entry = (Object[]) nodes.elementAt(i);
            int newDepth;
            if (entry != null && entry.length > 9) {
                String[] parts = Config.split((String) entry[9], 0, '/');
                newDepth = parts != null ? parts.length : 0;
            } else {
                newDepth = entry != null && entry.length == 9 ? 1 : 0;
            }
            showStatus(Config.concat(Config.text(386), "\n",
                    section == 0 ? Config.text(7) : section == 1 ? Config.text(33) : Config.text(918),
                    "\n", String.valueOf(i), "/", String.valueOf(count)));
            StringBuffer sb = new StringBuffer(1024);
            int type = ((Integer) valueOrDefault(entry, 3, defaultInt)).intValue();
            byte[] icon = (byte[]) valueOrDefault(entry, 2, emptyBytes);
            boolean isFolder = type == 12 || type == 10;
            appendDepth(sb, newDepth, false);
            sb.append("<DT>");
            if (isFolder) {
                sb.append("<H3>");
            }
            if (isFolder) {
                names[i] = null;
            } else {
                if (iconMode == 1 && icon != null && icon.length > 0) {
                    int imgIndex = startIndex + i + 1;
                    appendImage(sb, imgIndex, null);
                    names[i] = imageName(imgIndex);
                } else {
                    if (iconMode == 2 && icon != null && icon.length > 0) {
                        appendImage(sb, -1, icon);
                    } else {
                        appendImage(sb, -1, null);
                    }
                    names[i] = null;
                }
            }
            String href = (String) valueOrDefault(entry, 0, "");
            String title = (String) valueOrDefault(entry, 1, "");
            type = ((Integer) valueOrDefault(entry, 3, defaultInt)).intValue();
            String path = (String) valueOrDefault(entry, 9, "");
            if (type == 12 || type == 10) {
                href = "op:bkmfolder";
            }
            sb.append("<A HREF=\"").append(href).append("\"")
                    .append(">")
                    .append(title)
                    .append("</A>")
                    .append("<PARAM NAME=\"fav\" VALUE=\"")
                    .append(type >= 8 ? type - 8 : type)
                    .append(':')
                    .append(path)
                    .append("\">");
            int[] intIndices = { 4, 5, 6 };
            for (int j = 0; j < intIndices.length; j++) {
                int idx = intIndices[j];
                appendDataTag(sb, idx, String.valueOf(((Integer) valueOrDefault(entry, idx, defaultInt)).intValue()));
            }
            appendDataTag(sb, 7, encodeBytes((byte[]) valueOrDefault(entry, 7, emptyBytes)));
            appendDataTag(sb, 8, encodeBytes((byte[]) valueOrDefault(entry, 8, emptyBytes)));
            if (isFolder) {
                sb.append("</H3>");
            }
            sb.append("\n");
            writeString(out, sb.toString());
        }
        if (depth > 1) {
            writeString(out, appendDepth(new StringBuffer(), 1, true).toString());
        }
        return names;
    }

    private boolean writeIcons(Vector nodes, String[] names) throws IOException {
        boolean result = true;
        StringBuffer sb = new StringBuffer();
        int count = nodes.size();
        for (int i = 0; i < count; i++) {
            if (cancelled) {
                throw new IOException();
            }
            String name = names[i];
            if (name != null) {
                Object[] entry = (Object[]) nodes.elementAt(i);
                byte[] data = (byte[]) valueOrDefault(entry, 2, emptyBytes);
                if (data != null && data.length > 0) {
                    sb.setLength(0);
                    showStatus(sb.append(Config.text(387)).append('\n').append(i + 1).append('/').append(count).toString());
                    FileStore fileStore = Config.getFileStore();
                    fileStore.setCurrentPath(Config.concat(owner.getBaseDirectory(), name));
                    Connection conn = null;
                    try {
                        conn = FileUtil.openConnection();
                        fileStore.writeBytes(conn, data);
                    } catch (IOException e) {
                        result = false;
                    } finally {
                        Config.close(conn);
                    }
                }
            }
        }
        return result;
    }

    private void writeString(DataOutputStream out, String text) throws IOException {
        if (cancelled) {
            throw new IOException();
        }
        out.write(Config.toBytes(text));
    }

    private void importFile(String path, boolean includeBookmarks, boolean includeSpeedial,
            boolean includeSearchers) throws Exception {
        if (!path.toLowerCase().endsWith(".htm")) {
            return;
        }
        Config.bookmarks.setNeedsFlush(true);
        Config.freeMemory();
        showStatus(Config.text(388));
        Vector[] sections = new Vector[] { new Vector(0), new Vector(0), new Vector(0) };
        Connection conn = null;
        DataInputStream in = null;
        try {
            int offset = 0;
            FileStore fileStore = Config.getFileStore();
            fileStore.setCurrentPath(Config.concat(owner.getBaseDirectory(), path));
            conn = FileUtil.openConnection(Connector.READ);
            if (fileStore.exists(conn)) {
                long size = fileStore.getFileSize(conn);
                in = fileStore.openDataInputStream(conn);
                bookmarksSeen = false;
                speedialSeen = false;
                searchersSeen = false;
                section = 0;
                showStatus(Config.text(388));
                boolean finished = false;
                while (!finished) {
                    char[] chunk = owner.readChunk(in, 0, (int) size, true).toCharArray();
                    offset += owner.chunkLength;
                    if (cancelled) {
                        throw new Exception();
                    }
                    showStatus(Config.concat(Config.text(385), "\n",
                            section == 0 ? Config.text(7)
                                    : section == 1 ? Config.text(33)
                                            : Config.text(918)));
                    parseLine(chunk, sections, includeBookmarks, includeSpeedial, includeSearchers);
                    finished = offset >= size || owner.chunkLength <= 0;
                }
            } else {
                return;
            }
        } finally {
            Config.close(in);
            Config.close(conn);
        }
        if (sections[0].isEmpty() && sections[1].isEmpty() && sections[2].isEmpty()) {
            return;
        }
        applyImported(sections);
        Config.bookmarks.deferredFlush = false;
        Browser.canvas.refresh();
        Browser.canvas.requestRepaint();
    }

    private static Object readBytes(String url) {
        if (url == null || url.length() < 4) {
            return null;
        }
        Connection conn = null;
        try {
            FileStore fileStore = Config.getFileStore();
            fileStore.setCurrentPath(url);
            conn = FileUtil.openConnection(Connector.READ);
            if (fileStore.exists(conn)) {
                return fileStore.readAllBytes(conn);
            }
            return null;
        } catch (Exception e) {
            // an unreadable icon file yields no icon
        } finally {
            Config.close(conn);
        }
        return null;
    }

    private static void applyImported(Vector[] sections) {
        Config.bookmarks.setNeedsFlush(true);
        Config.bookmarks.clearSelection(true);
        StringBuffer sb = new StringBuffer(0);
        int i;
        Object[] entry;
        if (Config.bookmarks.mergeImport) {
            for (i = 0; i < sections[0].size(); i++) {
                if ((entry = (Object[]) sections[0].elementAt(i)) != null && entry.length == 10) {
                    boolean isFolder = Config.getType(entry) == 12 || Config.getType(entry) == 10;
                    if (!isFolder && SyncTree.findSiblings(Config.bookmarks.nodes, entry, -1).isEmpty()
                            || isFolder && !SyncTree.containsEntry(Config.bookmarks.nodes, (String) entry[1], (String) entry[9])) {
                        if (Config.bookmarks.mergeImport) {
                            sb.setLength(0);
                            entry[9] = sb.append(Config.bookmarks.prefixFor(Browser.canvas.tabView.rootFolder))
                                    .append(entry[9] != null && ((String) entry[9]).length() > 1
                                            ? ((String) entry[9]).substring(1) : "").toString();
                        }
                        Config.bookmarks.addNode(entry);
                        addedCount++;
                    } else {
                        skippedCount++;
                    }
                } else {
                    skippedCount++;
                }
            }
            speedialSkipped = sections[1].size();
            searcherSkipped = sections[2].size();
            SyncTree.normalizePaths(Config.bookmarks.nodes);
            Config.refreshList(Config.bookmarks.nodes, true);
        } else {
            if (Config.hasBookmarks) {
                Config.bookmarks.nodes.removeAllElements();
                Config.bookmarks.setNeedsFlush(true);
            }
            if (Config.hasSpeedDial) {
                Config.speedDial.removeAllElements();
                // the nine empty slots the file's entries are set into
                for (int k = 0; k < 9; k++) {
                    Config.speedDial.addElement(Config.newEntry(false, true));
                }
            }
            if (Config.hasSearchers) {
                Config.searchEngines.removeAllElements();
            }
            Config.refreshAll();
            if (Config.hasBookmarks) {
                for (i = 0; i < sections[0].size(); i++) {
                    if ((entry = (Object[]) sections[0].elementAt(i)) == null || entry.length != 10) {
                        skippedCount++;
                    } else {
                        Config.bookmarks.addNode(entry);
                        addedCount++;
                    }
                }
                sections[0] = null;
                SyncTree.normalizePaths(Config.bookmarks.nodes);
                Config.refreshList(Config.bookmarks.nodes, true);
            } else {
                skippedCount = sections[0].size();
            }
            if (Config.hasSpeedDial) {
                int count = 0;
                for (i = 0; i < sections[1].size(); i++) {
                    if ((entry = (Object[]) sections[1].elementAt(i)) == null || entry.length != 9 || count >= 9) {
                        speedialSkipped++;
                    } else {
                        Config.speedDial.setElementAt(entry, count++);
                        speedialAdded++;
                    }
                }
                sections[1] = null;
                Config.refreshList(Config.speedDial, true);
            } else {
                speedialSkipped = sections[1].size();
            }
            if (Config.hasSearchers) {
                for (i = 0; i < sections[2].size(); i++) {
                    if ((entry = (Object[]) sections[2].elementAt(i)) == null || entry.length != 9) {
                        searcherSkipped++;
                    } else {
                        Config.searchEngines.addElement(entry);
                        searcherAdded++;
                    }
                }
                sections[2] = null;
                if (Config.searchEngines.isEmpty()) {
                    Config.searchEngines = Config.createList(false, null, 67);
                }
                Config.refreshList(Config.searchEngines, true);
            } else {
                searcherSkipped = sections[2].size();
            }
            Config.bookmarks.storePath("/", true, -1);
        }
        if (Registry.screenState != Registry.expected) {
            Browser.canvas.tabView.navigate(Config.commandUrl(49), null, null);
        }
        Browser.canvas.tabView.savePosition(-1, 0);
        Config.saveBytes(Config.serialize(Config.bookmarks.nodes));
        Config.saveBytes(Config.serialize(Config.speedDial));
    }

    private void showStatus(String text) {
        if (text.equals(lastStatus)) {
            return;
        }
        lastStatus = text;
        Browser.canvas.setActive(false, Browser.canvas.tabView);
        Browser.canvas.showStatusLine(text, Config.concat(Config.text(389), "..."));
    }

    public final void run() {
        boolean showError = false;
        String errorMsg = null;
        cancelled = false;
        try {
            if (mode == 27) {
                Vector nodes = null;
                Vector speedial = null;
                Vector searchers = null;
                if (Config.hasBookmarks) {
                    if (Config.bookmarks.hasSelection) {
                        Vector filtered = new Vector(Config.bookmarks.nodes.size());
                        for (int i = 0; i < Config.bookmarks.selectedIds.size(); i++) {
                            Object[] node = (Object[]) Config.bookmarks.getNode(((Integer) Config.bookmarks.selectedIds.elementAt(i)).intValue());
                            if (node != null) {
                                if (!filtered.contains(node)) {
                                    filtered.addElement(node);
                                }
                                if (Config.getType(node) == 12) {
                                    String prefix = Config.concat(Config.bookmarks.prefixFor(Browser.canvas.tabView.rootFolder), (String) node[1]);
                                    for (int j = 0; j < Config.bookmarks.nodes.size(); j++) {
                                        Object[] child = (Object[]) Config.bookmarks.getNode(j);
                                        if (((String) child[9]).startsWith(prefix) && !filtered.contains(child)) {
                                            filtered.addElement(child);
                                        }
                                    }
                                }
                            }
                        }
                        nodes = filtered;
                    } else {
                        nodes = Config.bookmarks.nodes;
                    }
                }
                if (Config.hasSpeedDial) {
                    speedial = Config.speedDial;
                }
                if (Config.hasSearchers) {
                    searchers = Config.searchEngines;
                }
                String targetPath = owner.rootPath;
                Config.freeMemory();
                showStatus(Config.concat(Config.text(385), "\n", Config.text(261)));
                if (nodes != null && !nodes.isEmpty()) {
                    nodes = SyncTree.collectMatching(nodes, new Vector(), "/");
                }
                int totalCount = (nodes != null ? nodes.size() : 0)
                        + (speedial != null ? speedial.size() : 0)
                        + (searchers != null ? searchers.size() : 0);
                if (totalCount == 0) {
                    Browser.canvas.refresh();
                    Browser.canvas.requestRepaint();
                    owner.cancel();
                } else {
                    Connection conn = null;
                    DataOutputStream out = null;
                    try {
                        FileStore fileStore = Config.getFileStore();
                        fileStore.setCurrentPath(Config.concat(owner.getBaseDirectory(), targetPath));
                        conn = FileUtil.openConnection();
                        if (fileStore.exists(conn)) {
                            fileStore.delete(conn);
                        }
                        fileStore.create(conn);
                        out = fileStore.openDataOutputStream(conn);
                        writeString(out, "<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\n<!--This is generated file from Opera Mini mod v.4.20.\nIt will be read and overwritten.\nDo Not Edit! -->\n<TITLE>Bookmarks</TITLE>");
                        writeString(out, "\n");
                        depth = 1;
                        int imgBase = 0;
                        String[] names;
                        if (nodes != null) {
                            writeString(out, "\n");
                            writeString(out, "<HR>");
                            writeString(out, "\n");
                            writeString(out, sectionHeader(nodes, null, null));
                            writeString(out, "\n");
                            writeString(out, "<DL><P>");
                            writeString(out, "\n");
                            if ((names = writeEntries(out, nodes, iconMode, 0, 0)) != null) {
                                writeIcons(nodes, names);
                                imgBase = names.length;
                            }
                            writeString(out, "</DL><P>");
                            writeString(out, "\n");
                            Config.bookmarks.deferredFlush = false;
                        }
                        if (speedial != null) {
                            writeString(out, "\n");
                            writeString(out, "<HR>");
                            writeString(out, "\n");
                            writeString(out, sectionHeader(null, speedial, null));
                            writeString(out, "\n");
                            writeString(out, "<DL><P>");
                            writeString(out, "\n");
                            if ((names = writeEntries(out, speedial, iconMode, imgBase, 1)) != null) {
                                writeIcons(speedial, names);
                                imgBase += names.length;
                            }
                            writeString(out, "</DL><P>");
                            writeString(out, "\n");
                        }
                        if (searchers != null) {
                            writeString(out, "\n");
                            writeString(out, "<HR>");
                            writeString(out, "\n");
                            writeString(out, sectionHeader(null, null, searchers));
                            writeString(out, "\n");
                            writeString(out, "<DL><P>");
                            writeString(out, "\n");
                            if ((names = writeEntries(out, searchers, iconMode, imgBase, 2)) != null) {
                                writeIcons(searchers, names);
                            }
                            writeString(out, "</DL><P>");
                            writeString(out, "\n");
                        }
                    } finally {
                        Browser.canvas.setInteractive(false, Browser.canvas.tabView);
                        Browser.canvas.refresh();
                        Browser.canvas.requestRepaint();
                        Config.close(out);
                        Config.close(conn);
                        owner.cancel();
                    }
                }
                Config.bookmarks.clearSelection(true);
            } else if (mode == 28) {
                addedCount = 0;
                skippedCount = 0;
                speedialAdded = 0;
                speedialSkipped = 0;
                searcherAdded = 0;
                searcherSkipped = 0;
                importFile(owner.pendingPath, Config.hasBookmarks, Config.hasSpeedDial, Config.hasSearchers);
            }
        } catch (SecurityException e) {
            errorMsg = Config.text(150);
            showError = true;
        } catch (OutOfMemoryError e) {
            Config.freeMemory();
            if (++retryCount < 3 && (mode == 27 || (mode == 28 && !Config.bookmarks.mergeImport))) {
                run();
            } else {
                errorMsg = Config.text(53);
                showError = true;
            }
        } catch (Throwable e) {
            errorMsg = cancelled ? Config.text(639) : e.toString();
            showError = true;
        }
        if (showError) {
            Registry.showError(errorMsg);
        }
        Browser.canvas.refresh();
        Browser.canvas.setInteractive(true, Browser.canvas.tabView);
        Config.bookmarks.mergeImport = false;
        worker = null;
        if (!showError && mode == 28) {
            String bookmarksReport = Config.concat(Config.text(7), ":\n ", Config.text(932), String.valueOf(addedCount), "\n ", Config.text(933), String.valueOf(skippedCount));
            String speedialReport = Config.concat(Config.text(33), ":\n ", Config.text(932), String.valueOf(speedialAdded), "\n ", Config.text(933), String.valueOf(speedialSkipped));
            String searchersReport = Config.concat(Config.text(918), ":\n ", Config.text(932), String.valueOf(searcherAdded), "\n ", Config.text(933), String.valueOf(searcherSkipped));
            Registry.showConfirmation(Config.text(260), Config.concat(bookmarksReport, "\n", speedialReport, "\n", searchersReport));
        }
        mode = 0;
        Config.show(Browser.canvas);
    }

    public final void start(int mode) {
        if (worker == null) {
            this.mode = mode;
            worker = Config.startThread(this);
        }
    }

    public final void cancel() {
        cancelled = true;
    }

    public static boolean isBusy() {
        if (Config.pendingSync != null && Config.pendingSync.mode != 0) {
            return true;
        }
        return false;
    }

    public static void initStatics() {
        defaultInt = new Integer(0);
        emptyBytes = new byte[0];
    }

}
