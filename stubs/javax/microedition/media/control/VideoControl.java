/*
 * Stand-in for JSR-135's VideoControl, which no served MicroEmulator package has: the members that
 * MediaPlayerCanvas calls, so that it compiles. MicroEmulator's players hand out no VideoControl,
 * so at run time getControl("VideoControl") gives null and this type is never implemented.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
	int USE_GUI_PRIMITIVE = 0;
	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setDisplayLocation(int x, int y);

	void setDisplaySize(int width, int height) throws MediaException;
}
