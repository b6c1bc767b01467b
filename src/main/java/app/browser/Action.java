package app.browser;

import javax.microedition.io.Connection;

/*
 * Made with a view alone it is posted to the event thread and hands the view back to the canvas,
 * which closes it (a window whose keys ran out, Browser.dispatchEvent). Made with a path or URL
 * it is a thread that uploads that local file through the page: it opens the file for its size
 * and gives the page the entry {name, Integer size, path} that sendUploads reads.
 */
public class Action extends Thread {
	private final BrowserView view;
	private final Page page;
	private final String path;

	public Action(BrowserView view) {
		this.view = view;
		page = null;
		path = null;
	}

	public Action(BrowserView view, String path) {
		this.view = view;
		page = view.page;
		this.path = path;
	}

	public Action(Page page, String url) {
		view = null;
		this.page = page;
		path = url;
	}

	public void run() {
		if (path == null) {
			Browser.canvas.close(view);
			return;
		}
		if (page == null) {
			return;
		}
		Connection conn = null;
		int size;
		try {
			conn = FileUtil.open(path);
			size = (int) Config.getFileStore().getFileSize(conn);
		} catch (Exception e) {
			size = -1;
		} finally {
			Config.close(conn);
		}
		if (size < 0) {
			page.uploading = false;
			return;
		}
		page.upload(new Object[] { FileUtil.baseName(path), new Integer(size), path });
	}
}
