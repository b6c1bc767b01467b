package app.browser;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/*
 * Deflate writer for PNG image data. Mode 0 writes the zlib form (header, deflate data,
 * Adler-32) that an IDAT chunk needs; any other mode writes bare deflate data.
 */
public class DeflateOutputStream extends DeflaterOutputStream {
	public DeflateOutputStream(OutputStream out, int level, byte mode) {
		super(out, new Deflater(level, mode != 0));
	}

	public void close() throws IOException {
		try {
			super.close();
		} finally {
			def.end();
		}
	}
}
