package app.browser;

import java.io.ByteArrayOutputStream;

/*
 * A ByteArrayOutputStream that hands out its own array. Callers write into array() past size()
 * and then take the bytes in with setSize, so the array is never copied and grows only when a
 * write or setSize needs more room.
 */
public class ByteArrayBuffer extends ByteArrayOutputStream {
	public ByteArrayBuffer() {
	}

	public ByteArrayBuffer(int size) {
		super(size);
	}

	public final byte[] getBuffer() {
		return buf;
	}

	public final byte[] array() {
		return buf;
	}

	/**
	 * Sets the byte count; a larger count grows the array to exactly that size first.
	 */
	public final synchronized void setSize(int size) {
		if (size > buf.length) {
			byte[] grown = new byte[size];
			System.arraycopy(buf, 0, grown, 0, count);
			buf = grown;
		}
		count = size;
	}

	/**
	 * Returns a copy of the buffered bytes and empties the buffer for the next packet.
	 */
	public final synchronized byte[] takeBytes() {
		byte[] bytes = toByteArray();
		count = 0;
		return bytes;
	}
}
