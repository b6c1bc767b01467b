/*
 * Full-size start screen shown after a dialog page closes: the MIDlet name and version centred on
 * the canvas colours. Any key or tap returns to the browser canvas.
 */
package app.browser;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class StartScreen extends Canvas {
	private final int width;
	private final int height;

	public StartScreen(int width, int height) {
		this.width = width;
		this.height = height;
		setFullScreenMode(true);
	}

	protected void paint(Graphics g) {
		g.setColor(Config.colors[7]);
		g.fillRect(0, 0, width, height);
		g.setColor(Config.colors[44]);
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		g.setFont(font);
		int y = (height - font.getHeight() * 2) >> 1;
		g.drawString(String.valueOf(Browser.instance.getAppProperty("MIDlet-Name")), width >> 1, y, Graphics.TOP | Graphics.HCENTER);
		g.setFont(Font.getDefaultFont());
		g.drawString(String.valueOf(Browser.instance.getAppProperty("MIDlet-Version")), width >> 1, y + font.getHeight(), Graphics.TOP | Graphics.HCENTER);
	}

	protected void keyPressed(int keyCode) {
		Config.setCurrent(Browser.canvas);
	}

	protected void pointerPressed(int x, int y) {
		Config.setCurrent(Browser.canvas);
	}
}
