/*
 * Keeps a long text in a StringBuffer and shows it in the TextBox one page of pageSize characters
 * at a time, with currentPage choosing the slice. Each page move or read first calls syncPageText
 * to merge the edited visible page back into the full text, then showPage to display the new
 * slice. Selection start and end are absolute text indexes (caret plus page offset), and committed
 * selections and inputs go into the shared static lastValue and history. Text can be
 * transliterated in either direction using the russian letter string and translitTable, which are
 * matched by index.
 */
package app.browser;

import java.util.Vector;

import javax.microedition.lcdui.Ticker;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Text box that splits long text into pages of {@code pageSize} characters,
 * supports selection/copy history and Cyrillic transliteration.
 */
public final class TextInputBox extends TextBox {
    private String title;
    private StringBuffer text;
    private final String originalTitle;
    private int maxSize;
    private final int pageSize;
    private int pageCount;
    private int currentPage;
    public boolean modified;
    private int selectionStart;
    private int selectionEnd;
    // caret position saved by rememberCaret(), -1 if none
    private int savedCaret = -1;
    public static String lastValue;
    private static String[] translitTable;
    public static Vector history;
    public static int grantedMaxSize;
    public static int textLength;
    // text length at the moment the selection was started
    public static int selectionTextLength;
    public static boolean selectionActive;
    public int startIndex;

    /**
     * In ticker mode the TextBox gets a null title and the title is shown as a ticker instead;
     * setText runs while currentPage is still 0, so showPage clamps the negative offset to 0
     * before the page fields are set to 1.
     */
    public TextInputBox(String title, String text, int maxSize, int pageSize, int constraints, boolean useTicker) {
        super(useTicker && Config.titleAsTicker ? null : title, "", maxSize, constraints);
        this.originalTitle = title;
        if (useTicker && Config.titleAsTicker) {
            this.title = title;
            if (Config.showTicker) {
                setTicker(new Ticker(Config.resolveText(this.title)));
            }
        }
        // grantedMaxSize records the capacity the device actually accepted, which may be smaller
        // than requested.
        grantedMaxSize = setMaxSize(maxSize);
        this.pageSize = pageSize;
        if (history == null) {
            history = new Vector(0);
        }
        setText(Config.resolveText(text));
        pageCount = 1;
        currentPage = 1;
    }

    /**
     * In ticker mode the title lives only in the field and the ticker; otherwise it goes to the
     * real TextBox title.
     */
    public final void setTitle(String title) {
        if (Config.titleAsTicker) {
            this.title = title;
            if (Config.showTicker) {
                setTicker(new Ticker(Config.resolveText(this.title)));
            }
        } else {
            super.setTitle(title);
        }
    }

    /**
     * Merges the visible page first so the result covers the whole text, not just the page on
     * screen.
     */
    public final String getFormattedText() {
        syncPageText();
        String textString = this.text.toString();
        if (!Config.isEmpty(textString) && getConstraints() == TextField.PHONENUMBER) {
            // phone number: keep only digits and ( ) - + and spaces
            StringBuffer formatted = new StringBuffer(textString);
            int i = 0;
            while (i < formatted.length()) {
                char c = formatted.charAt(i);
                // For example "+1 (555) 12-34x" becomes "+1 (555) 12-34"; the index only advances
                // when a character is kept, because deleting shifts the next one into place.
                if (!Character.isDigit(c) && c != '(' && c != ')' && c != '-' && c != '+' && c != ' ') {
                    formatted.deleteCharAt(i);
                } else {
                    i++;
                }
            }
            return new String(formatted);
        }
        return textString;
    }

    public final String getTitle() {
        if (Config.titleAsTicker) {
            return this.title;
        }
        return super.getTitle();
    }

    public final String getOriginalTitle() {
        return this.originalTitle;
    }

    public final void setString(String text) {
        setText(text);
    }

    /**
     * Replaces the full text and redisplays the current page slice of it.
     */
    public final void setText(String text) {
        this.text = new StringBuffer(text);
        textLength = this.text.length();
        showPage();
    }

    public final void clearDisplay() {
        super.setString("");
    }

    public final char[] getTextChars() {
        syncPageText();
        char[] chars = new char[this.text.length()];
        this.text.getChars(0, this.text.length(), chars, 0);
        return chars;
    }

    public final String getText() {
        return this.text.toString();
    }

    public final int getPageCount() {
        return this.pageCount;
    }

    public final int getCurrentPage() {
        return this.currentPage;
    }

    /**
     * When the platform refuses a size, it retries with half the size, e.g. 8000, then 4000, then
     * 2000, until one is accepted.
     */
    public final int setMaxSize(int newMax) {
        try {
            this.maxSize = super.setMaxSize(newMax);
            return this.maxSize;
        } catch (Exception ex) {
            this.maxSize = setMaxSize(newMax >> 1);
            return this.maxSize;
        }
    }

    public final int getMaxSize() {
        return this.maxSize;
    }

    public static boolean isSelectionActive() {
        return selectionActive;
    }

    /**
     * The saved caret is handed out once by getCaretPosition, which then falls back to the live
     * caret.
     */
    public final void rememberCaret() {
        this.savedCaret = -1;
        this.savedCaret = getCaretPosition();
    }

    public final int getCaretPosition() {
        int i = this.savedCaret;
        this.savedCaret = -1;
        if (i != -1) {
            return i;
        }
        return super.getCaretPosition();
    }

    /**
     * On the last page this adds a new empty page, so the user can page forward past the end of
     * the text to type more.
     */
    public final void nextPage() {
        syncPageText();
        recalcPageCount();
        if (this.currentPage == this.pageCount) {
            this.pageCount++;
        }
        this.currentPage++;
        showPage();
    }

    public final void previousPage() {
        if (this.currentPage != 1) {
            syncPageText();
            recalcPageCount();
            this.currentPage--;
            showPage();
        }
    }

    /**
     * Out-of-range page numbers are clamped into 1..pageCount.
     */
    public final void setPage(int pageNumber) {
        syncPageText();
        recalcPageCount();
        if (pageNumber <= 0) {
            pageNumber = 1;
        }
        if (pageNumber > this.pageCount) {
            pageNumber = this.pageCount;
        }
        this.currentPage = pageNumber;
        showPage();
    }

    /**
     * Integer division plus one: with pageSize 1000, length 2500 gives 3 pages and length 2000
     * also gives 3, the last one empty.
     */
    private int recalcPageCount() {
        if (this.pageSize > 0) {
            this.pageCount = (this.text.length() / this.pageSize) + 1;
        }
        return this.pageCount;
    }

    // writes the edited contents of the visible page back into the full text
    private void syncPageText() {
        // Example: pageSize 1000, page 2, text of 2500 chars; chars 1000..2000 are replaced by the
        // box contents, so 1050 visible chars make the text 2550 long.
        int start = Config.min(getPageOffset(true), this.text.length());
        int end = Config.min(start + this.pageSize, this.text.length());
        replaceRange(this.text, start, end);
    }

    /**
     * Clears the box before setting the slice, and falls back to an empty box if the slice cannot
     * be shown.
     */
    private void showPage() {
        int offset = getPageOffset(true);
        if (offset < 0) {
            offset = 0;
        }
        int start = Config.min(offset, this.text.length());
        int end = Config.min(start + this.pageSize, this.text.length());
        super.setString("");
        try {
            super.setString(this.text.toString().substring(start, end));
        } catch (Exception ex) {
            super.setString("");
        }
        Config.onTextChanged(this);
        textLength = this.text.length();
    }

    public final void updatePage() {
        syncPageText();
        recalcPageCount();
        showPage();
    }

    public final void startSelection() {
        clearSelection();
        // The caret is read before updatePage, because updatePage resets the box string.
        int caret = getCaretPosition();
        // text typed since the page was shown is taken in first
        if (textLength != getEditedLength()) {
            updatePage();
        }
        // Turned into an absolute index so the selection survives page changes.
        this.selectionStart = caret + getPageOffset(true);
        selectionActive = true;
        selectionTextLength = textLength;
    }

    // length the full text would have after merging the visible page
    private int getEditedLength() {
        // Works on a copy, so the real text is not changed.
        StringBuffer temp = new StringBuffer(this.text.toString());
        int start = Config.min(getPageOffset(true), temp.length());
        int end = Config.min(start + this.pageSize, temp.length());
        replaceRange(temp, start, end);
        return temp.length();
    }

    private void replaceRange(StringBuffer buffer, int start, int end) {
        try {
            // Any failure is swallowed, leaving the buffer as far as it got.
            buffer.delete(start, end).insert(start, getString());
        } catch (Exception ignored) {
        }
    }

    public final void clearSelection() {
        this.selectionStart = 0;
        this.selectionEnd = 0;
        selectionActive = false;
    }

    public final void commitSelection(boolean addToHistory) {
        // A length that differs from the one at startSelection means the text changed, so the
        // indexes are stale; the page is only merged and the selection is dropped.
        if (selectionTextLength == getEditedLength()) {
            this.selectionEnd = getCaretPosition() + getPageOffset(true);
            selectionActive = false;
            String formatted = getFormattedText();
            if (Config.hasText(formatted)) {
                // Ordering by min/max allows backward selections, e.g. start 120 and end 50 give
                // substring(50, 120), clamped to the text bounds.
                lastValue = formatted.substring(Config.max(Config.min(this.selectionStart, this.selectionEnd), 0),
                        Config.min(Config.max(this.selectionStart, this.selectionEnd), formatted.length()));
                addToHistory(lastValue, addToHistory);
            }
        } else {
            updatePage();
        }
        clearSelection();
    }

    public final void commitInput(boolean addToHistory) {
        clearSelection();
        String current = getFormattedText();
        if (Config.hasText(current)) {
            lastValue = current;
            addToHistory(current, addToHistory);
        }
    }

    /**
     * The newest value goes to index 0, so history runs newest first.
     */
    public static void addToHistory(String value, boolean addToHistory) {
        if (addToHistory && Config.hasText(value)) {
            if (history == null) {
                history = new Vector(1);
            }
            if (history.isEmpty()) {
                history.addElement(value);
            } else {
                history.insertElementAt(value, 0);
            }
        }
    }

    public final void pasteLast(boolean useCaretPosition) {
        insertText(lastValue, useCaretPosition);
    }

    public final void insertText(String text, boolean useCaretPosition) {
        // Without caret use, the offset includes size(), so the text goes after the end of the
        // visible page.
        int insertPos = (useCaretPosition ? getCaretPosition() : 0) + getPageOffset(useCaretPosition);
        syncPageText();
        // inserted into the shown page only, the full text takes it with the page at the next sync
        if (Config.directInsert) {
            try {
                // The position is made relative to the page and clamped to the box size.
                super.insert(text, Config.min(insertPos - getPageOffset(true), super.size()));
                Config.onTextChanged(this);
                textLength = this.text.length();
                clearSelection();
                return;
            } catch (Exception ignored) {
            }
        }
        // Positions outside the text, or an empty text, make the insert an append.
        if (insertPos < 0 || this.text.length() <= 0 || insertPos >= this.text.length()) {
            this.text.append(text);
        } else {
            this.text.insert(insertPos, text);
        }
        recalcPageCount();
        showPage();
        clearSelection();
    }

    public static void clearLast() {
        lastValue = "";
    }

    /**
     * Start of the current page, or with startOfPage false the index just past its visible
     * contents.
     */
    private int getPageOffset(boolean startOfPage) {
        return ((this.currentPage - 1) * this.pageSize) + (startOfPage ? 0 : size());
    }

    public final void transliterate(boolean toEnglish) {
        syncPageText();
        if (this.text == null || this.text.length() == 0) {
            return;
        }
        String russian = "абвгдезиклмнопрстуфцыьёжйхчшщъэюя";
        if (toEnglish) {
            int i = 0;
            // Each matched Cyrillic letter is replaced by the table entry at the same index,
            // upper-cased if the original was upper case; the index skips the inserted text so it
            // is not scanned again.
            while (i < this.text.length()) {
                char original = this.text.charAt(i);
                char lower = Config.toLowerCase(original);
                boolean isUpper = lower != original;
                int index = russian.indexOf(lower);
                if (index != -1) {
                    this.text.deleteCharAt(i);
                    String translit = translitTable[index];
                    this.text.insert(i, isUpper ? translit.toUpperCase() : translit);
                    i += translit.length();
                } else {
                    i++;
                }
            }
        } else {
            StringBuffer buffer = new StringBuffer(0);
            for (int i = 0; i < this.text.length(); i++) {
                int foundIndex = -1;
                boolean isUpper = false;
                boolean twoCharTranslit = false;
                buffer.setLength(0);
                // Looks at the current and next characters in lower case so two-letter table
                // entries can match.
                buffer.append(Config.toLowerCase(this.text.charAt(i)));
                if (i < this.text.length() - 1) {
                    buffer.append(Config.toLowerCase(this.text.charAt(i + 1)));
                }
                // Every entry is tested, so when several entries prefix the pair, the last one in
                // table order wins.
                for (int j = 0; j < translitTable.length; j++) {
                    if (buffer.toString().startsWith(translitTable[j])) {
                        foundIndex = j;
                        twoCharTranslit = translitTable[j].length() == 2;
                        char original = this.text.charAt(i);
                        char lower = Config.toLowerCase(original);
                        isUpper = lower != original;
                    }
                }
                // A two-letter match removes both source characters; the case of the Cyrillic
                // letter follows the first character only.
                if (foundIndex != -1) {
                    this.text.deleteCharAt(i);
                    if (twoCharTranslit) {
                        this.text.deleteCharAt(i);
                    }
                    this.text.insert(i, isUpper
                            ? Config.toUpperCase(russian.charAt(foundIndex))
                            : russian.charAt(foundIndex));
                }
            }
        }
        showPage();
    }

    /**
     * Drops a running selection and leaves the box for the browser canvas.
     */
    public final void dismiss() {
        clearSelection();
        Config.setCurrent(Browser.canvas);
    }

    /**
     * Replaces the text (the colour editor's result); with apply it goes straight on to the form
     * field that waits for it.
     */
    public final void setValue(String value, boolean apply) {
        // Also marks the box as modified.
        setText(value);
        modified = true;
        if (apply) {
            returnToBrowser();
        }
    }

    /**
     * Acts only when the canvas has an input target waiting for input; it hands this box to the
     * canvas, sets the target state and redraws.
     */
    public final void returnToBrowser() {
        if (Browser.canvas.inputTarget != null && Browser.canvas.inputTarget.awaitingInput) {
            Browser.canvas.applyInput(this);
            Browser.canvas.inputTarget.state = 1;
            Browser.canvas.refresh();
        }
    }

    static {
        Static.regClass(10);
        initStatics();
    }

    /**
     * Resets the last value and reloads the transliteration table from Config.
     */
    public static void initStatics() {
        lastValue = "";
        translitTable = Config.split("", 33, '\0');
    }
}
