package app.browser;

/*
 * One reply channel of a gateway connection, kept in the connection's chunks. A reader asks for
 * data by setting target, offset and length and waits on the record; receiveLoop copies or
 * inflates into target, sets length to the bytes delivered, adds them to total, clears target
 * and wakes the reader. done ends the channel; status bits say why (1 link closed, 2 timeout,
 * 4 server reset).
 */
public class Record {
	public BrowserView owner;
	public int id;
	public byte[] target;
	public int offset;
	public int length;
	public int total;
	public boolean done;
	public boolean aborted;
	public int status;
	public boolean timedOut;

	/**
	 * Drops the channel: it leaves the connection's table and the server is told it is closed
	 * (record type 7).
	 */
	public void close() {
		owner.cancelRequest(id, 7);
	}
}
