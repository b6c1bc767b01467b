/*
 * Actions of the menu and dialog pages (Page.actions). The edit commands work on the open input
 * box (Config.inputHandler) with its selection, clipboard and transliteration, and show it again;
 * the list commands add the page the dialog was opened over to a row list or remove the selected
 * row of the list page; applyTo runs a find/replace dialog against the view it was opened from.
 */
package app.browser;

import java.util.Vector;

public final class PageActions {
	private final Page page;
	/**
	 * Text of the input box before the last paste, cut or clear (each command has a page of its own).
	 */
	private static String undoText;

	public PageActions(Page page) {
		this.page = page;
	}

	/**
	 * Find dialog: form fields "q" find, "r" replace with, "c" = "1" match case, "b" = "1"
	 * backwards. Without a replacement (or text to replace in) the find goes to the parent (-1);
	 * otherwise every hit in the parent's text is replaced and the count returned.
	 */
	public int applyTo(BrowserView parent) {
		String query = (String) page.formValues.get("q");
		String repl = (String) page.formValues.get("r");
		boolean matchCase = "1".equals(page.formValues.get("c"));
		parent.query = query;
		parent.queryFlags = matchCase ? 1 : 0;
		parent.searchBackward = "1".equals(page.formValues.get("b"));
		if (repl == null || parent.textChars == null || !Config.hasText(query)) {
			return -1;
		}
		String text = new String(parent.textChars);
		String find = matchCase ? text : text.toLowerCase();
		String key = matchCase ? query : query.toLowerCase();
		StringBuffer sb = new StringBuffer(text.length());
		int count = 0;
		int from = 0;
		for (int at; (at = find.indexOf(key, from)) != -1; from = at + key.length()) {
			sb.append(text.substring(from, at)).append(repl);
			count++;
		}
		if (count > 0) {
			parent.textChars = sb.append(text.substring(from)).toString().toCharArray();
		}
		return count;
	}

	/**
	 * Check item of the input menu: Latin letters when set, Cyrillic when cleared.
	 */
	public void toggle(boolean on) {
		TextInputBox box = Config.inputHandler;
		if (box != null) {
			box.transliterate(on);
			Config.setCurrent(box);
		}
	}

	/**
	 * Copies the marked text, or the whole text when nothing is marked, to the clipboard.
	 */
	public void copy() {
		TextInputBox box = Config.inputHandler;
		if (box != null) {
			if (TextInputBox.isSelectionActive()) {
				box.commitSelection(true);
			} else {
				box.commitInput(true);
			}
			Config.setCurrent(box);
		}
	}

	/**
	 * Marks the start of a selection at the caret and goes back to the box; copy ends it. The
	 * menu view then closes with no command of its own (0).
	 */
	public int startSelection() {
		TextInputBox box = Config.inputHandler;
		if (box != null) {
			box.startSelection();
			Config.setCurrent(box);
		}
		return 0;
	}

	public void paste() {
		TextInputBox box = Config.inputHandler;
		if (box != null) {
			undoText = box.getFormattedText();
			box.pasteLast(true);
			Config.setCurrent(box);
		}
	}

	public void clear() {
		TextInputBox box = Config.inputHandler;
		if (box != null) {
			undoText = box.getFormattedText();
			box.setText("");
			Config.setCurrent(box);
		}
	}

	// copy shows the box again: the text is cleared here without a second setCurrent, whose queued
	// hideNotify would hide the box again
	public void cut() {
		copy();
		TextInputBox box = Config.inputHandler;
		if (box != null) {
			undoText = box.getFormattedText();
			box.setText("");
		}
	}

	/**
	 * Puts back the text from before the last paste, cut or clear; a second undo redoes it.
	 */
	public void undo() {
		TextInputBox box = Config.inputHandler;
		if (box != null && undoText != null) {
			String text = box.getFormattedText();
			box.setText(undoText);
			undoText = text;
			Config.setCurrent(box);
		}
	}

	/**
	 * Hands this page over to parent, whose view then shows it.
	 */
	public void attach(BrowserView parent) {
		page.view = parent;
		parent.page = page;
	}

	/**
	 * Adds the page (or the address in the dialog's field "b") to list as a new row (status 97, not
	 * yet synced): for the speed dial at the selected slot when it is empty, else at the first free
	 * one, else at the end. False when the address is empty or already in the list.
	 */
	public boolean addTo(Vector list) {
		Page target = target();
		String url = (String) page.formValues.get("b"), title = url;
		// an empty address field adds the page below, and with none below nothing
		if (url == null || !Config.hasText(url) && target != page) {
			url = target.getAddress();
			title = target.title;
		}
		if (list == null || !Config.hasText(url)) {
			return false;
		}
		for (int i = 0; i < list.size(); i++) {
			Object[] row = (Object[]) list.elementAt(i);
			if (row != null && url.equals(row[0])) {
				return false;
			}
		}
		Object[] row = Config.newEntry(list == Config.bookmarks.getNodes() || list == Config.savedPages.getNodes());
		row[0] = url;
		row[1] = Config.hasText(title) ? title : url;
		row[5] = new Integer(97);
		int slot = Page.selectedRow;
		if (list == Config.speedDial && (slot < 0 || slot >= list.size() || !Config.isEmptyDial(Config.rowAt(list, slot)))) {
			for (slot = 0; slot < list.size() && !Config.isEmptyDial(Config.rowAt(list, slot)); slot++) {
			}
		}
		if (list == Config.speedDial && slot < list.size()) {
			list.setElementAt(row, slot);
		} else {
			list.addElement(row);
		}
		Config.saveList(list, true);
		Config.notifyChange(Config.listId(list));
		return true;
	}

	/**
	 * Removes the selected row of the shown list; false when no row is selected.
	 */
	public boolean remove() {
		Vector list = Page.items;
		int row = Page.selectedRow;
		if (list == null || row < 0 || row >= list.size()) {
			return false;
		}
		list.removeElementAt(row);
		Page.selectedRow = -1;
		Config.saveList(list, true);
		Config.notifyChange(Config.listId(list));
		return true;
	}

	/**
	 * Sends the focused link, or the page address, as a text message to Config.sendTarget: the
	 * number in the dialog's field "n", when it has one.
	 */
	public void sendLink() {
		Page target = target();
		String url = target.getSelectedUrl();
		String number = (String) page.formValues.get("n");
		if (number != null) {
			Config.sendTarget = number;
		}
		SmsSender.send(url != null ? url : target.getAddress(), Config.sendTarget);
	}

	// the page the dialog was opened over, or this page itself
	private Page target() {
		BrowserView v = page.view;
		return v != null && v.parent != null && v.parent.page != null ? v.parent.page : page;
	}
}
