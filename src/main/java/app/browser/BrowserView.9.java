/*
 * Builds framed request packets for one multiplexed connection and splits the replies read from it
 * back out to per-request Record slots. buildRequest works out the exact packet size first, then
 * writes an optional session preamble, an optional sync block and a field block that carries only
 * the fields that changed since the last request. Every record gets an 8-byte header whose first
 * four bytes are reserved here and filled later by indexRecords. receiveLoop reads one record at a
 * time, checks its four leading bytes and acts on its type; data records go to whichever Record a
 * reader has given a target buffer. Static arrays hold the last-sent field values across requests,
 * and the accessors at the end redirect reads and writes to an owner or registry view rather than
 * to this instance.
 */
package app.browser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.SocketConnection;

// One part of the BrowserView class: building and sending a request packet, the receive loop,
// connection shutdown and simple state accessors. Members used here but not declared here
// belong to the other parts of the class.
public final class BrowserView implements Runnable {
    public static BrowserView current;
    public static Vector entries;
    private static BrowserView lastNode;
    public static String[] labels;
    /**
     * Last-written field values by field index 0 to 60. A field equal to its cached value is left
     * out of the next request, and nulling every entry forces all fields to be sent again.
     */
    private static Object[] cacheValues;
    /**
     * Last-written values[] entry for each field index, compared in the same way when the field
     * object itself is null.
     */
    private static int[] frameIndexes;
    protected static byte[] buffer;
    private static byte[] seed;
    public static BrowserView active2;
    public static BrowserView dragTarget;
    /**
     * Eight bytes taken from a type 15 reply and echoed back in a type 15 header of each later
     * request.
     */
    public static byte[] nodeData;
    public static Display2 screen;
    /**
     * Incremented for every request built and lowered, never below zero, by a type 9 reply. A
     * nonzero count when the next request starts discards nodeData and child.
     */
    public static int maxDepth;
    public static byte[] bodyBytes;
    public static int[] glyphAdvance;
    public static byte[] codeTable;
    public static int[] glyphOffsets;
    /**
     * Its bits 16 to 23 and 0 to 7 seed the derivation block, and its value before the increment
     * is sent as the session number.
     */
    public static int counter;
    /**
     * Set once a sync block has been written. Cleared on logout, when an async request restores
     * cached fields, and when nodeData is missing.
     */
    public static boolean isBusy;
    public static String lastUrl;
    public static String baseUrl2;
    public static String currentUrl;
    public static int bestIndex;
    public static byte[] cookieBytes;
    public static int pendingCount;
    public static int acceptedRev;
    public boolean dirty4;
    public byte kind2;
    public String[] headers2;
    public int anchorY2 = -1;
    public boolean busy4;
    public int depth3;
    public boolean cached;
    public String[] altNames;
    public Vector children;
    public byte kind;
    public BrowserView parent;
    public String baseUrl;
    public Page page;
    public int bytesRead;
    /**
     * Base time for checkTimeout; the connection counts as idle once stamp plus idleTimeout lies
     * in the past.
     */
    public long stamp;
    public int sortKey;
    public Page frame;
    private String host;
    public boolean fullscreen;
    private boolean busy;
    /**
     * Last non-empty Hashtable field seen while sizing a request; each value is an Object[] whose
     * entry 0 is a String and entry 1 an Integer byte count.
     */
    private Hashtable attributes;
    /**
     * Target of type 11 payloads, which are pulled back out with inflate. It is taken from the
     * registry view's pendingTail when a request is built and replaced by a type 17 reply.
     */
    private BrowserView child;
    private BrowserView feeder;
    /**
     * Compared against System.currentTimeMillis, so it is in milliseconds.
     */
    private int idleTimeout;
    /**
     * False until the first full request is built. While false, the next request carries the
     * session preamble and derives the four per-session objects.
     */
    private boolean finished;
    /**
     * Records still open on this connection, looked up by id through findById and emptied by
     * failPending.
     */
    private Vector chunks;
    /**
     * Sequence number given to each outgoing record before its check bytes are computed.
     */
    private int contentWidth;
    /**
     * Sequence number for incoming records, advanced in step with the peer's own count.
     */
    private int iconWidth;
    /**
     * Id of the request record most recently built.
     */
    private int labelWidth;
    /**
     * 1 while writing, 2 once written, 3 after the flush; it shows how far a send got before it
     * failed.
     */
    private int sendState;
    /**
     * 1 to 4 mark the header read, header unmasked, payload read and payload unmasked steps of
     * receiveLoop.
     */
    private int receiveState;
    public int borderWidth;
    public char[] charBuf;
    public String charset;
    public int depth;
    public Vector columns;
    public int depth2;
    public int index = -1;
    /**
     * Copied from the aborted flag of a finished Record; while it is true, readInto throws, which
     * ends the receive loop.
     */
    private boolean connected2;
    private long cacheStamp = -1L;
    private long cacheTime;
    private long lastRead = -1L;
    /**
     * On the registry view, buildRequest uses this as a running count of the attribute table's
     * encoded bytes.
     */
    private long sentTime;
    private BrowserView pendingTail;
    private Object[] data;
    private int retries;
    private SyncTree listener;
    private Object lock;
    /**
     * Receive buffer of at least 1024 bytes: header and payload use 0 to 1019 and the computed
     * check bytes 1020 to 1023. It also serves as the derivation block when a session starts.
     */
    private byte[] block;
    private ByteArrayBuffer outBuffer;
    private Connection connection;
    private DataInputStream inputStream;
    private DataOutputStream output;
    /**
     * Counterpart of parent for incoming data: it computes the four check bytes compared against
     * each received record.
     */
    private BrowserView firstChild;
    /**
     * Applies xorKeystream to every outgoing byte from the keyed part of the preamble onward.
     */
    private BrowserView indexChannel;
    /**
     * Applies xorKeystream to every incoming header and payload before either is parsed.
     */
    private BrowserView ackChannel;

    /**
     * Returns the Record that receives this request's reply. fields and values are indexed 0 to 60
     * and updated in place; the method starts a thread on this view after building outBuffer.
     */
    private synchronized Record buildRequest(final Object[] fields, final int[] values) {
        try {
            Registry.pendingRequest = null;
            // Keeps the method as passed in, so the logout, login and signup tests further down
            // see the original value even after the async case rewrites fields[53].
            final String method = (String) fields[53];
            // An async request resends the previous request: every field and value is restored
            // from the cache, the method becomes the test or sync string depending on GatewayMode,
            // and field 38 is dropped.
            if ("myopera:async".equals(method)) {
                BrowserView.isBusy = false;
                for (int i = 0; i < fields.length; i++) {
                    fields[i] = BrowserView.cacheValues[i];
                    values[i] = BrowserView.frameIndexes[i];
                }
                if (Config.GatewayMode == 1) {
                    fields[53] = "server:test";
                } else {
                    fields[53] = "myopera:sync";
                }
                fields[38] = null;
            }
            this.baseUrl = (String) fields[53];
            this.host = (String) fields[42];
            // Screens at least 160 pixels high send fieldValue(1) in the preamble and accept type
            // 15 replies.
            this.fullscreen = Config.ScreenHeight >= 160;
            this.initKeys();
            this.resetTimer(Config.timeoutSeconds);
            int requestSize = 0;
            short sessionNumber = 0;
            int labelIndex2;
            // Picks the lowest id from 1 upward that no open Record uses; with ids 1, 2 and 4
            // open, the new request gets 3.
            for (labelIndex2 = 1; this.findById(labelIndex2) != null; labelIndex2++) {
            }
            final Record task = new Record();
            this.chunks.addElement(task);
            task.owner = this;
            task.id = labelIndex2;
            this.labelWidth = labelIndex2;
            if (!this.finished) {
                if (BrowserView.codeTable == null) {
                    sessionNumber = -1;
                } else {
                    // Each of the four session objects is built from the block after another
                    // updateMac step, so each starts from different block contents.
                    byte[] block;
                    (block = this.block)[0] = (byte) (BrowserView.counter >> 16);
                    block[1] = (byte) BrowserView.counter;
                    BrowserView.lastNode.hashBlock(block, 2);
                    BrowserView.lastNode.updateMac(block, 0);
                    this.parent = new BrowserView(block, 0);
                    this.parent.feed(BrowserView.buffer, 0, 8);
                    BrowserView.lastNode.updateMac(block, 0);
                    this.firstChild = new BrowserView(block, 0);
                    this.firstChild.feed(BrowserView.buffer, 0, 8);
                    BrowserView.lastNode.updateMac(block, 0);
                    this.indexChannel = new BrowserView(block);
                    this.indexChannel.xorKeystream(block, 0, 1024);
                    BrowserView.lastNode.updateMac(block, 0);
                    this.ackChannel = new BrowserView(block);
                    this.ackChannel.xorKeystream(block, 0, 1024);
                    sessionNumber = (short) BrowserView.counter++;
                }
                // Without a codeTable, only an 11-byte packet is sent: 1, 1, 0 and eight bytes of
                // buffer after hashOf(seed). finished stays false, so the next call starts over.
                if (sessionNumber < 0) {
                    this.initBuffer(11);
                    this.outBuffer.write(1);
                    this.outBuffer.write(1);
                    this.outBuffer.write(0);
                    hashOf(BrowserView.seed);
                    System.arraycopy(BrowserView.seed, 0, BrowserView.buffer, 0, 8);
                    this.outBuffer.write(BrowserView.buffer);
                    Config.startThread(this);
                    return task;
                }
                // 39 covers 3 marker bytes, 8 seed bytes, the 2-byte session number, the 2-byte
                // UTF length, 16 check bytes and the 8-byte header of the type 128 record. The
                // other terms are the variable-length parts.
                requestSize = 39 + Config.concat(this.fieldValue(0, this), "\0", Config.platformInfo, "\0").getBytes().length
                        + Config.deviceId.length + (this.fullscreen ? this.fieldValue(1, this).length() : 0)
                        + BrowserView.codeTable.length;
                BrowserView browserView;
                // Reuses the pendingTail of the registry view for this index as the inflate
                // source, if one exists.
                this.child = (browserView = Registry.viewFor(Registry.keyFor(this.index))) != null ? browserView.pendingTail : null;
                this.setPrevEntry(null);
                if (BrowserView.maxDepth > 0) {
                    BrowserView.nodeData = null;
                    this.child = null;
                    BrowserView.maxDepth = 0;
                }
                // With no nodeData the peer is treated as holding no field state, so the cache is
                // wiped and every field goes out in full.
                if (BrowserView.nodeData != null) {
                    requestSize += 8 + BrowserView.nodeData.length;
                } else {
                    for (int j = 0; j < 61; j++) {
                        BrowserView.cacheValues[j] = null;
                        BrowserView.frameIndexes[j] = 0;
                    }
                    this.child = null;
                    BrowserView.isBusy = false;
                }
                // A zero-length type 16 record, sent whenever there is no inflate source, costs
                // just its 8-byte header.
                if (this.child == null) {
                    requestSize += 8;
                }
            }
            values[0] = 6;
            fields[40] = this.fieldValue(0, this);
            fields[33] = this.fieldValue(2, this);
            if (BrowserView.bodyBytes == null) {
                this.buildGlyphCache(false);
            }
            fields[6] = BrowserView.bodyBytes;
            values[32] = !Config.compactMode ? 7 : 0;
            // Starts at 4 for the int that opens the field block.
            int headerBytes = 4;
            this.setSentTime(0L);
            // Must match the write loop below byte for byte, because the final
            // setSize(requestSize) trusts this total.
            for (int k = 0; k < 61; k++) {
                if (fields[k] != null) {
                    if (fields[k] instanceof byte[]
                            && (!(BrowserView.cacheValues[k] instanceof byte[]) || !Config.bytesEqual((byte[]) fields[k], (byte[]) BrowserView.cacheValues[k]))) {
                        // Tag byte plus 4-byte length plus the bytes, sent only when the cached
                        // value is not an equal byte array.
                        headerBytes += 5 + ((byte[]) fields[k]).length;
                    } else if (fields[k] instanceof Hashtable && !((Hashtable) fields[k]).isEmpty()) {
                        // The table's bytes are counted but never written by this method. Per
                        // entry they take 2 plus the key's UTF length, 2 plus the string's, and 4
                        // plus the Integer; the table itself adds 5.
                        this.attributes = (Hashtable) fields[k];
                        this.setSentTime(5L);
                        final Enumeration enumeration = this.attributes.keys();
                        while (enumeration.hasMoreElements()) {
                            final String key = (String) enumeration.nextElement();
                            final Object[] entry = (Object[]) this.attributes.get(key);
                            this.setSentTime(this.getSentTime() + 2L + Config.utfLength(key));
                            this.setSentTime(this.getSentTime() + 2L + Config.utfLength((String) entry[0]));
                            this.setSentTime(this.getSentTime() + 4L + ((Integer) entry[1]).intValue());
                        }
                    } else if ((BrowserView.cacheValues[k] == null || !fields[k].equals(BrowserView.cacheValues[k])) && fields[k] instanceof String) {
                        final int length = Config.utfLength((String) fields[k]);
                        headerBytes += length + (length > 254 ? 5 : 2);
                    }
                } else if (BrowserView.frameIndexes[k] != values[k] || BrowserView.cacheValues[k] != null) {
                    if (values[k] > 254) {
                        headerBytes += 5;
                    } else {
                        headerBytes += 2;
                    }
                }
            }
            // 16 pays for the type 5 and type 8 headers, plus 8 for every further chunk header;
            // 70000 bytes gives 70000 / 65529 = 1 extra header.
            requestSize += headerBytes + 16 + 8 * (headerBytes / 65529);
            ByteArrayBuffer byteArrayBuffer = null;
            // Parsed as logout, or login/signup with no sync pending or an unsent revision, or
            // sync enabled with no sync pending, unsaved changes or an unconfirmed revision.
            if (method.equals("myopera:logout") || (method.startsWith("myopera:login") || method.startsWith("myopera:signup"))
                    && (!BrowserView.isBusy || Registry.syncRevision != Registry.sentRevision)
                    || Registry.syncEnabled && (!BrowserView.isBusy || Registry.dirty || Registry.syncRevision != Registry.confirmedRevision)) {
                Config.prepareItems(Config.syncStore.items);
                // Login always sends both lists; otherwise syncFlags bit 0 selects queued items
                // and bit 1 selects stored items.
                final boolean includeQueued = method.startsWith("myopera:login") || (Registry.syncFlags & 0x1) != 0x0;
                final boolean includeStored = method.startsWith("myopera:login") || (Registry.syncFlags & 0x2) != 0x0;
                byteArrayBuffer = new ByteArrayBuffer();
                final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayBuffer);
                dataOutputStream.write(6);
                dataOutputStream.writeUTF(Registry.userName);
                dataOutputStream.writeInt(Registry.syncRevision);
                // Bit 3 marks logout; syncFlags 2 on logout goes out as 10.
                dataOutputStream.write(Registry.syncFlags | (method.equals("myopera:logout") ? 1 : 0) << 3);
                dataOutputStream.writeUTF(Registry.password);
                dataOutputStream.writeUTF(Registry.deviceName);
                // The item count is unknown until the loop ends, so a zero short is written here
                // and patched afterwards.
                final int countOffset = byteArrayBuffer.size();
                dataOutputStream.writeShort(0);
                int itemCount = 0;
                final int storedCount = includeStored ? Config.syncStore.items.size() : 0;
                boolean queued = false;
                final int total = storedCount + (includeQueued ? Config.syncQueue.size() : 0);
                boolean statusChanged = false;
                for (int l = 0; l < total; l++) {
                    Object[] item;
                    if (l < storedCount) {
                        item = (Object[]) Config.syncStore.itemAt(l);
                    } else {
                        item = (Object[]) Config.syncQueue.elementAt(l - storedCount);
                        queued = true;
                    }
                    int status;
                    // Items with status 83 or 84 are skipped and not counted.
                    if ((status = Config.intAt(item, 5)) != 83 && status != 84) {
                        itemCount++;
                        // Status 97 or 0 is rewritten to 65 in the item itself, and both lists are
                        // saved afterwards.
                        if (status == 97 || status == 0) {
                            item[5] = new Integer(65);
                            status = 65;
                            statusChanged = true;
                        }
                        // Stored items send 0; a queued item sends its queue position plus one.
                        dataOutputStream.write(queued ? l - storedCount + 1 : 0);
                        dataOutputStream.write(status);
                        // Stored items get flags 31 and carry both 16-byte fields; queued items
                        // get 28, bit 1 is clear, and they carry neither.
                        final int itemFlags = 31 - (queued ? 3 : 0);
                        dataOutputStream.write(itemFlags);
                        if (!queued) {
                            dataOutputStream.write((byte[]) item[7], 0, 16);
                        }
                        if ((itemFlags & 0x2) != 0x0) {
                            dataOutputStream.write((byte[]) item[8], 0, 16);
                        }
                        dataOutputStream.writeUTF((String) item[0]);
                        dataOutputStream.writeUTF((String) item[1]);
                        final byte[] extra;
                        if ((extra = (byte[]) item[2]) != null && extra.length != 0) {
                            dataOutputStream.writeShort(extra.length);
                            dataOutputStream.write(extra, 0, extra.length);
                        } else {
                            dataOutputStream.writeShort(0);
                        }
                    }
                }
                // Fills the placeholder left at countOffset with the real item count.
                Config.putShort(itemCount, byteArrayBuffer.array(), countOffset);
                if (statusChanged) {
                    Config.saveItems(Config.syncStore.items, false);
                    Config.saveItems(Config.syncQueue, false);
                }
                // 25 is the type 5 header plus its one byte (9), the type 6 header (8) and the
                // first type 10 header (8); each extra chunk adds 8 more.
                requestSize += 25 + byteArrayBuffer.size() + 8 * (byteArrayBuffer.size() / 65529);
            }
            this.initBuffer(requestSize);
            final DataOutputStream dataOutputStream2 = new DataOutputStream(this.outBuffer);
            int record4Ptr = 0;
            if (!this.finished) {
                // Preamble markers 1, 1, 1, unlike the 1, 1, 0 of the short packet without a
                // codeTable.
                dataOutputStream2.write(1);
                dataOutputStream2.write(1);
                dataOutputStream2.write(1);
                dataOutputStream2.write(BrowserView.seed, 0, 8);
                dataOutputStream2.write(Config.deviceId);
                dataOutputStream2.writeShort(sessionNumber);
                dataOutputStream2.write(BrowserView.codeTable);
                // Everything from here on, including the 16 check bytes, is passed through
                // indexChannel.xorKeystream.
                final int keyedStart = this.outBuffer.size();
                dataOutputStream2.writeUTF(this.fullscreen ? this.fieldValue(1, this) : "");
                // Both check objects take in the preamble from byte 2 on, so the first two marker
                // bytes are not covered.
                this.parent.feed(this.outBuffer.array(), 2, this.outBuffer.size() - 2);
                this.firstChild.feed(this.outBuffer.array(), 2, this.outBuffer.size() - 2);
                // emit writes 16 bytes past the current size; setSize then takes them into the
                // packet.
                this.parent.emit(this.outBuffer.array(), this.outBuffer.size(), 16);
                this.outBuffer.setSize(this.outBuffer.size() + 16);
                this.indexChannel.xorKeystream(this.outBuffer.array(), keyedStart, this.outBuffer.size() - keyedStart);
                // Records start here and are given check bytes by indexRecords; on later requests
                // this stays 0 and every record is covered.
                record4Ptr = this.outBuffer.size();
                final byte[] bytes = Config.concat(this.fieldValue(0, this), "\0", Config.platformInfo, "\0").getBytes();
                this.writeHeader(128, 2, bytes.length);
                dataOutputStream2.write(bytes);
                // nodeData is always 8 bytes long, so the header length of 8 matches its contents.
                if (BrowserView.nodeData != null) {
                    this.writeHeader(15, 0, 8);
                    dataOutputStream2.write(BrowserView.nodeData);
                }
                if (this.child == null) {
                    this.writeHeader(16, 0, 0);
                }
            }
            if (byteArrayBuffer != null) {
                this.writeHeader(5, 0, 1);
                dataOutputStream2.write(1);
                final int size = byteArrayBuffer.size();
                // Splits the sync payload into type 10 records of at most 65529 bytes, copied
                // directly into the buffer after each header.
                for (int offset = 0; offset < size; offset += 65529) {
                    final int chunk = Config.min(size - offset, 65529);
                    this.writeHeader(10, 0, chunk);
                    System.arraycopy(byteArrayBuffer.array(), offset, this.outBuffer.array(), this.outBuffer.size(), chunk);
                    this.outBuffer.setSize(this.outBuffer.size() + chunk);
                }
                this.writeHeader(6, 0, 0);
                BrowserView.isBusy = true;
                Registry.sentRevision = Registry.syncRevision;
            }
            if ("myopera:logout".equals(method)) {
                BrowserView.isBusy = false;
            }
            // Counts this request as outstanding until a type 9 reply lowers the count.
            ++BrowserView.maxDepth;
            this.writeHeader(5, labelIndex2, 0);
            // The first field chunk is at most 65529 bytes; longer blocks are split after the
            // loop.
            this.writeHeader(8, labelIndex2, Config.min(headerBytes, 65529));
            // Total field block size after this int, including the attribute bytes counted in
            // sentTime.
            dataOutputStream2.writeInt(headerBytes - 4 + (int) this.getSentTime());
            // Tag top bits: 00 short string, 01 tag plus 4-byte length and bytes, 10 tag plus one
            // value byte, 11 tag plus 4-byte value. The index fills the low 6 bits.
            for (int n14 = 0; n14 < 61; n14++) {
                if (fields[n14] != null) {
                    if (fields[n14] instanceof byte[]
                            && (!(BrowserView.cacheValues[n14] instanceof byte[]) || !Config.bytesEqual((byte[]) fields[n14], (byte[]) BrowserView.cacheValues[n14]))) {
                        dataOutputStream2.write(0x40 | n14);
                        dataOutputStream2.writeInt(((byte[]) fields[n14]).length);
                        dataOutputStream2.write((byte[]) fields[n14]);
                    } else if ((!(fields[n14] instanceof Hashtable) || ((Hashtable) fields[n14]).size() <= 0)
                            && (BrowserView.cacheValues[n14] == null || !fields[n14].equals(BrowserView.cacheValues[n14])) && fields[n14] instanceof String) {
                        if (Config.utfLength((String) fields[n14]) <= 254) {
                            // Short strings reuse the UTF length's high byte as the field tag
                            final int size3 = this.outBuffer.size();
                            dataOutputStream2.writeUTF((String) fields[n14]);
                            this.outBuffer.array()[size3] = (byte) n14;
                        } else {
                            // A zero short followed by the UTF length makes a 4-byte length, so
                            // long strings are framed exactly like byte arrays.
                            dataOutputStream2.write(0x40 | n14);
                            dataOutputStream2.writeShort(0);
                            dataOutputStream2.writeUTF((String) fields[n14]);
                        }
                    }
                } else if (BrowserView.frameIndexes[n14] != values[n14] || BrowserView.cacheValues[n14] != null) {
                    final int value;
                    if ((value = values[n14]) <= 254) {
                        dataOutputStream2.write(0x80 | n14);
                        dataOutputStream2.write(value);
                    } else {
                        dataOutputStream2.write(0xC0 | n14);
                        dataOutputStream2.writeInt(value);
                    }
                }
                // Every index is cached after it is written, so the next request is encoded as a
                // difference from this one.
                BrowserView.cacheValues[n14] = fields[n14];
                BrowserView.frameIndexes[n14] = values[n14];
            }
            // Split the field block into chunks, making room for an 8-byte header before each
            int chunkStart = this.outBuffer.size() - headerBytes;
            // For headerBytes 70000, the 4471 bytes past the first 65529 move up 8, a header for
            // 4471 bytes fills the gap, and the loop ends.
            while (headerBytes > 65529) {
                System.arraycopy(this.outBuffer.array(), chunkStart + 65529, this.outBuffer.array(), chunkStart + 65529 + 8, headerBytes - 65529);
                chunkStart += 65537;
                headerBytes -= 65529;
                // Moves the write position back into the 8-byte gap so that writeHeader fills it,
                // not the end of the buffer.
                this.outBuffer.setSize(chunkStart - 8);
                this.writeHeader(8, labelIndex2, Config.min(headerBytes, 65529));
            }
            // Restores the full size computed in advance, which also drops the write position the
            // split loop left behind.
            this.outBuffer.setSize(requestSize);
            this.indexRecords(record4Ptr);
            // Later requests on this connection skip the preamble and reuse the session objects
            // and sequence counters.
            this.finished = true;
            Config.startThread(this);
            return task;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Writes the whole prepared packet and counts its bytes as sent.
     */
    private void flushOutput() throws IOException {
        final byte[] bytes = this.outBuffer.array();
        // outBuffer is released before the write, so a failed write leaves no half-sent buffer
        // behind.
        this.outBuffer = null;
        this.sendState = 1;
        this.output.write(bytes);
        this.sendState = 2;
        Config.addSent(bytes.length);
        // Only socket connections are flushed here.
        if (this.connection instanceof SocketConnection) {
            this.output.flush();
        }
        this.sendState = 3;
    }

    /**
     * Writes an 8-byte header: 4 bytes skipped for the check bytes added later, a 2-byte length,
     * then the type and channel. The stored length is payload plus 2, so it counts the type and
     * channel bytes.
     */
    private void writeHeader(final int type, final int channel, final int length) {
        this.outBuffer.setSize(this.outBuffer.size() + 4);
        this.outBuffer.write(length + 2 >> 8);
        this.outBuffer.write(length + 2);
        this.outBuffer.write(type);
        this.outBuffer.write(channel);
    }

    /**
     * Fills block at offset with exactly length bytes, or throws if a finished reader aborted or
     * the stream ends early.
     */
    private void readInto(final int offset, final int length) throws IOException {
        if (this.connected2) {
            throw new IOException();
        }
        this.inputStream.readFully(this.block, offset, length);
        Config.addReceived(length);
    }

    /**
     * Walks the records from start: feeds parent the length, type, channel and payload of each,
     * then writes 4 check bytes into the slot writeHeader reserved.
     */
    private void indexRecords(final int start) {
        int offset = start;
        while (offset < this.outBuffer.size()) {
            final int length = Config.getShort(this.outBuffer.array(), offset + 4);
            this.parent.setSequence(this.contentWidth++);
            this.parent.feed(this.outBuffer.array(), offset + 4, length + 2);
            this.parent.emit(this.outBuffer.array(), offset, 4);
            // A 10-byte payload is stored as 12, so the next record starts 18 bytes later: 4 check
            // bytes, 2 length bytes and 12.
            offset += length + 6;
        }
        // Masking comes after the check bytes, so the check covers the unmasked contents.
        this.indexChannel.xorKeystream(this.outBuffer.array(), start, this.outBuffer.size() - start);
    }

    /**
     * Reads records until an exception. With returnAfter set, it returns right after a type 11
     * payload has been handed to child.
     */
    private void receiveLoop(final boolean returnAfter) throws IOException {
        readLoop:
        while (true) {
            this.receiveState = 1;
            this.readInto(0, 6);
            this.receiveState = 2;
            this.resetTimer(Config.timeoutSeconds);
            this.ackChannel.xorKeystream(this.block, 0, 6);
            int length;
            // 6 header bytes plus at most 1014 keep the record clear of the check bytes at 1020 to
            // 1023.
            if ((length = Config.getShort(this.block, 4)) > 1014) {
                throw new IOException();
            }
            this.receiveState = 3;
            this.readInto(6, length);
            this.receiveState = 4;
            this.ackChannel.xorKeystream(this.block, 6, length);
            // Builds check bytes for this record the same way indexRecords does for outgoing ones;
            // a mismatch on any of the four bytes ends the loop.
            this.firstChild.setSequence(this.iconWidth++);
            this.firstChild.feed(this.block, 4, length + 2);
            this.firstChild.emit(this.block, 1020, 4);
            if (this.block[1020] != this.block[0] || this.block[1021] != this.block[1] || this.block[1022] != this.block[2] || this.block[1023] != this.block[3]) {
                throw new IOException();
            }
            final byte type = this.block[6];
            final byte channel = this.block[7];
            // From here length counts only the payload, which starts at offset 8.
            length -= 2;
            this.setLastUsed(System.currentTimeMillis());
            switch (type) {
                // Type 4 fails every open Record with status bit 1 and closes the connection.
                case 4: {
                    this.failPending(1);
                    this.disconnect(false);
                    continue;
                }
                // Opens a Record under the channel id; mode 1 hands it to a CommandTask on its own
                // thread, and any other mode closes it at once.
                case 5: {
                    final byte mode = this.block[8];
                    final Record record = new Record();
                    this.chunks.addElement(record);
                    record.owner = this;
                    record.id = channel;
                    if (mode == 1) {
                        final CommandTask commandTask = new CommandTask(30);
                        commandTask.record = record;
                        Config.startThread(commandTask);
                        continue;
                    }
                    record.close();
                    continue;
                }
                case 6: {
                    this.openEntry(channel, 7);
                    continue;
                }
                case 7: {
                    this.removeRequest(channel);
                    continue;
                }
                case 9: {
                    BrowserView.maxDepth = Config.max(BrowserView.maxDepth - 1, 0);
                    this.buildGlyphCache(false);
                    continue;
                }
                // Types 10 and 11 carry request data and leave the switch for the delivery code
                // below; every other type returns to reading.
                case 10:
                    break;
                case 11: {
                    this.child.feeder = this;
                    this.child.setInputBuffer(this.block, 8, length);
                    if (returnAfter) {
                        return;
                    }
                    break;
                }
                case 12: {
                    Registry.showMessage("Server says", Config.readUtf(this.block, 8));
                    continue;
                }
                // When no nodeData exists it is created; otherwise it is overwritten and every
                // open Record fails with status bit 4.
                case 15: {
                    if (this.fullscreen) {
                        if (BrowserView.nodeData != null) {
                            System.arraycopy(this.block, 8, BrowserView.nodeData, 0, 8);
                            this.failPending(4);
                            continue;
                        }
                        BrowserView.nodeData = new byte[8];
                        System.arraycopy(this.block, 8, BrowserView.nodeData, 0, 8);
                    }
                    continue;
                }
                // A fresh inflate source with a 32768-byte buffer replaces child for later type 11
                // data.
                case 17: {
                    this.child = new BrowserView(new byte[32768], (byte) 0);
                    continue;
                }
                default:
                    continue;
            }
            // Delivers the payload to the Record with the channel's id. With no such Record the
            // payload is dropped, after draining child for type 11.
            Record record = this.findById(channel);
            int offset = 8;
            int drained = 0;
            while (true) {
                if (record == null) {
                    if (type == 11) {
                        while (this.child.inflate(null, 0, 1024) > 0) {
                        }
                    }
                    break;
                }
                while (true) {
                    // A reader asks for data by setting target, offset and length. Until it does,
                    // or until it marks itself done, this waits in 1000 ms steps.
                    if (record.target == null) {
                        if (!record.done) {
                            // Wait until the reader supplies a target buffer
                            this.connected2 = false;
                            Config.waitOn(record, 1000);
                            continue;
                        }
                        // Takes over the reader's abort so that the next readInto fails.
                        this.connected2 = record.aborted;
                        record = null;
                    } else {
                        // Type 10 copies raw bytes; type 11 lets child inflate into the target, up
                        // to the length the reader asked for.
                        int count = Config.min(record.length, length);
                        if (type == 10) {
                            System.arraycopy(this.block, offset, record.target, record.offset, count);
                            final int rest = count - length;
                            // Evaluates to 1 only when count equals length; with 500 bytes and a
                            // 200-byte request it stays 0, and the remaining 300 wait for the next
                            // target.
                            drained = (rest | -rest) >>> 31 ^ 1;
                            record.total += count;
                        } else {
                            final int inflated = this.child.inflate(record.target, record.offset, record.length);
                            count = inflated;
                            drained = (inflated | -inflated) >>> 31 ^ 1;
                            record.total += this.child.bytesRead;
                        }
                        // Hands the reader its byte count and clears target, so more data needs a
                        // new request.
                        record.length = count;
                        record.target = null;
                        Config.complete(record);
                        offset += count;
                        length -= count;
                    }
                    // Once the payload is used up, or inflate returns 0, the next record is read;
                    // otherwise the same Record is offered the rest.
                    if (drained != 0) {
                        continue readLoop;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Detaches the streams and connection, passes them to a new BrowserView run on its own thread,
     * and finishes every open Record without adding status bits.
     */
    private synchronized void closeConnection(final boolean notify) {
        this.outBuffer = null;
        this.clearIfCurrent(notify, this);
        final DataOutputStream output = this.output;
        final DataInputStream inputStream = this.inputStream;
        final Connection connection = this.connection;
        Config.startThread(new BrowserView(output, inputStream, connection));
        this.output = null;
        this.inputStream = null;
        this.connection = null;
        this.failPending(0);
    }

    /**
     * With b set, the next entry's connection is closed first, then this one.
     */
    public final void disconnect(final boolean b) {
        BrowserView browserView;
        if (b && (browserView = this.getNextEntry()) != null) {
            browserView.closeConnection(b);
        }
        this.closeConnection(b);
    }

    private synchronized void removeRequest(final int id) {
        Record record;
        if ((record = this.findById(id)) != null) {
            this.chunks.removeElement(record);
        }
    }

    /**
     * Adds code to each open Record's status, marks it done so waiting readers can proceed, then
     * forgets them all.
     */
    private synchronized void failPending(final int code) {
        for (int i = 0; i < this.chunks.size(); ++i) {
            Record record;
            if ((record = (Record) this.chunks.elementAt(i)) != null) {
                record.status |= code;
                record.done = true;
            }
        }
        this.chunks.removeAllElements();
    }

    /**
     * Once the idle time has passed, the Record is marked timed out, the connection is closed and
     * an IOException is thrown.
     */
    public final void checkTimeout(final Record record) throws IOException {
        final int idleTimeout = this.idleTimeout;
        if (this.stamp + idleTimeout - System.currentTimeMillis() < 0L) {
            final int excess = idleTimeout - 10000;
            // Status becomes 2 only when idleTimeout is exactly 10000: excess 0 gives 1, shifted
            // left once. Any other timeout gives 0.
            record.status = ((excess | -excess) >>> 31 ^ 0x1) << 1;
            record.timedOut = true;
            this.disconnect(false);
            throw new IOException();
        }
    }

    /**
     * Sets currentUrl, lastUrl and baseUrl2 from the focused link. It acts only on a non-blank
     * page that is not still loading and has flag 1 or 4; afterwards none of the three is null.
     */
    public final void resolveUrl(final boolean b) {
        if (this.page != null && (!this.page.loading || this.page.loaded) && (this.hasFlag(1) || this.hasFlag(4)) && !this.page.isBlank()) {
            final Object[] link;
            if ((link = this.page.linkAt(this.page.focusIndex, b)) != null && link[0] != null) {
                // Local links, and ".." on pages with parentLinks, give an empty currentUrl unless
                // the page is framed or embedded, in which case link[1] is used; type 902 still
                // gives empty.
                if (Config.isLocalUrl(BrowserView.currentUrl = Config.normalizeUrl((String) link[0], true))
                        || this.page.parentLinks && BrowserView.currentUrl.equals("..")) {
                    if (!this.page.framed && !this.page.embedded || Config.urlType(BrowserView.currentUrl) == 902) {
                        BrowserView.currentUrl = "";
                    } else {
                        BrowserView.currentUrl = (String) link[1];
                    }
                }
                // Framed and preview pages leave lastUrl and baseUrl2 unchanged.
                if (!this.page.framed && !this.page.preview) {
                    BrowserView.lastUrl = Config.normalizeUrl((String) link[0], false);
                    BrowserView.baseUrl2 = (String) link[1];
                }
                if (BrowserView.currentUrl.startsWith("ghb://")) {
                    final int indexOf = BrowserView.currentUrl.indexOf(":", 6);
                    BrowserView.currentUrl = Config.urlType(BrowserView.currentUrl) != -1 ? "" : BrowserView.currentUrl.substring(indexOf + 1);
                    BrowserView.lastUrl = "";
                    BrowserView.baseUrl2 = "";
                }
            } else {
                BrowserView.currentUrl = "";
                if (!this.page.framed) {
                    BrowserView.lastUrl = "";
                    BrowserView.baseUrl2 = "";
                }
            }
            if (BrowserView.currentUrl == null) {
                BrowserView.currentUrl = "";
            }
            if (BrowserView.lastUrl == null) {
                BrowserView.lastUrl = "";
            }
            if (BrowserView.baseUrl2 == null) {
                BrowserView.baseUrl2 = "";
            }
        }
    }

    /**
     * Any view other than the active one stores state as the kind of its registry view, with 7
     * forced when the page is missing or locked; a redraw always follows.
     */
    public final void setState(byte state) {
        if (this != Browser.instance.activeView) {
            if (this.page == null || this.page.locked && !this.page.isUnlocked()) {
                state = 7;
            }
            final byte newKind = state;
            BrowserView browserView;
            if ((browserView = Registry.viewFor(Registry.keyFor(this.index))) != null) {
                browserView.kind = newKind;
            }
        }
        Browser.instance.refresh();
    }

    /**
     * These accessors read and write fields on the owner Registry.ownerOf returns, not on this
     * view; with no owner, getters return null or -1 and setters do nothing.
     */
    public final SyncTree getListener() {
        BrowserView owner;
        if ((owner = Registry.ownerOf(this, null)) != null) {
            return owner.listener;
        }
        return null;
    }

    public final void setListener(final SyncTree listener) {
        BrowserView owner;
        if ((owner = Registry.ownerOf(this, null)) != null) {
            owner.listener = listener;
        }
    }

    private Object[] getData() {
        BrowserView owner;
        if ((owner = Registry.ownerOf(this, null)) != null) {
            return owner.data;
        }
        return null;
    }

    public final void setData(final Object[] data) {
        BrowserView owner;
        if ((owner = Registry.ownerOf(this, null)) != null) {
            owner.data = data;
        }
    }

    /**
     * Reads the owner's retries field.
     */
    private int getPriority2() {
        BrowserView owner;
        if ((owner = Registry.ownerOf(this, null)) != null) {
            return owner.retries;
        }
        return -1;
    }

    public final void setPriority2(final int retries) {
        BrowserView owner;
        if ((owner = Registry.ownerOf(this, null)) != null) {
            owner.retries = retries;
        }
    }

    public final long getStartTime() {
        BrowserView owner;
        if ((owner = Registry.ownerOf(this, null)) != null) {
            return owner.cacheStamp;
        }
        return -1L;
    }

    public final void setStartTime(final long cacheStamp) {
        BrowserView owner;
        if ((owner = Registry.ownerOf(this, null)) != null) {
            owner.cacheStamp = cacheStamp;
        }
    }

    public final long getEndTime() {
        BrowserView owner;
        if ((owner = Registry.ownerOf(this, null)) != null) {
            return owner.cacheTime;
        }
        return -1L;
    }

    public final void setEndTime(final long cacheTime) {
        BrowserView owner;
        if ((owner = Registry.ownerOf(this, null)) != null) {
            owner.cacheTime = cacheTime;
        }
    }

    /**
     * These accessors use the registry view for this index, so buildRequest's sentTime counting is
     * stored there as well.
     */
    public final long getTimeout() {
        BrowserView browserView;
        if ((browserView = Registry.viewFor(Registry.keyFor(this.index))) != null) {
            return browserView.lastRead;
        }
        return -1L;
    }

    private void setTimeout(final long lastRead) {
        BrowserView browserView;
        if ((browserView = Registry.viewFor(Registry.keyFor(this.index))) != null) {
            browserView.lastRead = lastRead;
        }
    }

    public final long getSentTime() {
        BrowserView browserView;
        if ((browserView = Registry.viewFor(Registry.keyFor(this.index))) != null) {
            return browserView.sentTime;
        }
        return -1L;
    }

    private void setSentTime(final long sentTime) {
        BrowserView browserView;
        if ((browserView = Registry.viewFor(Registry.keyFor(this.index))) != null) {
            browserView.sentTime = sentTime;
        }
    }
}
