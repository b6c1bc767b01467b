package app.browser;

/**
 * Class-init bookkeeping: every class whose statics are set up in its static block (initStatics,
 * or ProgressView's initLock) registers its id here first.
 */
public final class Static {
	private static int registered;

	// ids: 4 BrowserView, 9 Browser, 10 TextInputBox, 16 BookmarkSync, 17 MotorolaFileSystem,
	// 20 MediaPlayerCanvas, 24 ProgressView
	public static void regClass(int classId) {
		registered |= 1 << classId;
	}
}
