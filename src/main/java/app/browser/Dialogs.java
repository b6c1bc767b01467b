/*
 * Holder of the shared prompt screen (command 531). The prompt shows the question of its owner's
 * page (the page title): with confirm it offers OK and Back, otherwise OK only. The answer goes to
 * Config.dialogState (1 OK, 2 Back), the browser canvas comes back and the owner view updates.
 */
package app.browser;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class Dialogs {
	public static Prompt prompt = new Prompt();
}

final class Prompt extends Canvas implements CommandListener {
	public boolean confirm;
	public BrowserView owner;

	Prompt() {
		setCommandListener(this);
	}

	// The commands follow confirm as it was set just before the prompt is shown.
	protected void showNotify() {
		removeCommand(Registry.commands[4]);
		addCommand(Registry.commands[9]);
		if (confirm) {
			addCommand(Registry.commands[4]);
		}
	}

	protected void paint(Graphics g) {
		g.setColor(Config.colors[7]);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(Config.colors[44]);
		if (owner != null && owner.page != null && owner.page.title != null) {
			g.drawString(owner.page.title, getWidth() >> 1, getHeight() >> 1, Graphics.BASELINE | Graphics.HCENTER);
		}
	}

	public void commandAction(Command c, Displayable d) {
		Config.dialogState = c == Registry.commands[9] ? 1 : 2;
		Config.setCurrent(Browser.canvas);
		if (owner != null) {
			owner.update();
		}
	}
}
