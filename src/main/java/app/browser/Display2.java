package app.browser;

import javax.microedition.lcdui.Image;

/**
 * The one off-screen page buffer that the flag-1 views share. It belongs to the view that made it;
 * other views get null from snapshot and paint straight to the screen.
 */
public class Display2 {
	public int width;
	public int height;
	public Image image;
	private BrowserView owner;

	public Display2(BrowserView owner, int width, int height) {
		this.owner = owner;
		this.width = width;
		this.height = height;
		image = Image.createImage(width, height);
	}

	/**
	 * The buffer image when view owns it and kind (the view's flag bits) is a buffered kind
	 * (flag 1), else null.
	 */
	public Image snapshot(int kind, BrowserView view) {
		return view == owner && (kind & 1) != 0 ? image : null;
	}
}
