/*
 * Turns an LCDUI Image into file bytes in two formats: an RGBA PNG with a deflated IDAT chunk, and
 * an uncompressed 24-bit bottom-up BMP. Pixels are read one row at a time with getRGB, so only one
 * row of ints is held. PNG chunks are framed by writeChunk with a CRC-32 whose lookup table is
 * built lazily and dropped after each PNG. Failures surface unchanged through rethrow, except in
 * encodePng, which returns null.
 */
package app.browser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageEncoder {

    public ImageEncoder() {
    }

    /**
     * Any exception gives null; no progress is shown and level 0 is passed.
     */
    public static byte[] encodePng(Image img) {
        try {
            return encodePngInternal(img.getWidth(), img.getHeight(), img, false, 0);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Shows progress and uses Config.compressionLevel; failures propagate to the caller.
     */
    public static byte[] encodePngLevel(Image img) {
        return encodePngInternal(img.getWidth(), img.getHeight(), img, true, Config.compressionLevel);
    }

    /**
     * Scanline bytes accumulate in a 32 KB buffer that is handed to the deflate stream whenever
     * the next row might not fit. Each row is one filter byte followed by width*4 bytes, so width
     * 100 takes 401 bytes.
     */
    private static byte[] encodePngInternal(int width, int height, Image img, boolean withProgress, int level) {
        try {
            if (withProgress)
                Browser.canvas.showProgress(true, Browser.canvas.progressText);
            var deflated = (byte[]) null;
            var bytePos = 0;
            var rgb = new int[width];

            var baos = new ByteArrayOutputStream(2048);
            var dos = new DeflateOutputStream(baos, level, (byte) 0);

            var buffer = new byte[32768];

            var y = 0;
            while (y < height) {
                // filter type 0 (none) for each scanline
                buffer[bytePos++] = 0;

                img.getRGB(rgb, 0, width, 0, y, width, 1);

                // The flush includes the filter byte just written, so the row's pixels start in a
                // fresh buffer.
                var remaining = 32768 - bytePos;
                var pixelBytes = width << 2;
                if (remaining <= pixelBytes) {
                    dos.write(buffer, 0, bytePos);
                    bytePos = 0;
                }

                var x = 0;
                while (x < width) {
                    // getRGB yields ARGB ints; the bytes are reordered to R, G, B, A as colour
                    // type 6 requires.
                    buffer[bytePos++] = (byte) (rgb[x] >> 16);
                    buffer[bytePos++] = (byte) (rgb[x] >> 8);
                    buffer[bytePos++] = (byte) (rgb[x]);
                    buffer[bytePos++] = (byte) (rgb[x] >> 24);
                    x++;
                }
                y++;
            }

            if (bytePos > 1) {
                dos.write(buffer, 0, bytePos);
            }

            dos.finish();
            dos.close();
            Registry.hideProgress();

            deflated = baos.toByteArray();
            System.gc();

            // The fixed eight-byte PNG file signature.
            var pngSig = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 };

            // 8 bits per channel, colour type 6 (RGBA), no interlace
            var ihdrBaos = new ByteArrayOutputStream(13);
            var ihdrDos = new DataOutputStream(ihdrBaos);
            ihdrDos.writeInt(width);
            ihdrDos.writeInt(height);
            ihdrDos.writeByte(8);
            ihdrDos.writeByte(6);
            ihdrDos.writeByte(0);
            ihdrDos.writeByte(0);
            ihdrDos.writeByte(0);

            var ihdrChunk = makeChunk("IHDR", ihdrBaos.toByteArray());
            var iend = makeChunk("IEND", new byte[0]);

            // Sized exactly; the 12 is the length, type and CRC framing around the IDAT data.
            var result = new ByteArrayBuffer(pngSig.length + ihdrChunk.length + deflated.length + 12 + iend.length);
            var resultDos = new DataOutputStream(result);
            resultDos.write(pngSig);
            resultDos.write(ihdrChunk);
            writeChunk("IDAT", deflated, resultDos);
            resultDos.write(iend);

            var out = result.getBuffer();

            // Releasing the table frees its memory; crc32 rebuilds it on next use.
            crcTable = null;
            System.gc();

            return out;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static byte[] makeChunk(String type, byte[] data) throws IOException {
        var baos = new ByteArrayOutputStream(data.length + 12);
        writeChunk(type, data, new DataOutputStream(baos));
        var out = baos.toByteArray();
        System.gc();
        return out;
    }

    /**
     * Writes the length, the four-byte type, the data, and then a CRC computed over type and data
     * only, started at -1 and inverted at the end.
     */
    private static void writeChunk(String type, byte[] data, DataOutputStream out) throws IOException {
        out.writeInt(data.length);
        var header = new byte[4];
        var h = 0;
        while (h < 4) {
            header[h] = (byte) type.charAt(h);
            h++;
        }
        out.write(header);
        out.write(data);
        out.writeInt(~crc32(crc32(-1, header), data));
    }

    /**
     * Table-driven CRC-32 with the reflected polynomial 0xedb88320; crc is the running value, so
     * calls can chain over several arrays.
     */
    private static int crc32(int crc, byte[] data) {
        if (crcTable == null) {
            crcTable = new int[256];
            var n = 0;
            while (n < 256) {
                var c = n;
                var k = 0;
                while (k < 8) {
                    c = (c & 1) > 0 ? 0xedb88320 ^ (c >>> 1) : (c >>> 1);
                    k++;
                }
                crcTable[n] = c;
                n++;
            }
        }

        var i = 0;
        while (i < data.length) {
            crc = crcTable[(crc ^ data[i]) & 0xff] ^ (crc >>> 8);
            i++;
        }
        return crc;
    }

    public static int[] crcTable = null;

    public static byte[] encodeBmp(Image image) {
        try {
            Browser.canvas.showProgress(true, Browser.canvas.progressText);

            var width = image.getWidth();
            var height = image.getHeight();

            // each pixel row is padded to a multiple of four bytes
            var rowpad = (4 - ((width * 3) % 4)) % 4;

            // 54 is the 14-byte file header plus the 40-byte info header. Width 5 gives rowpad 1,
            // so each row is 16 bytes and a 5x2 image totals 86.
            var size = 54 + (height * ((width * 3) + rowpad));

            var baos = new ByteArrayBuffer(size);
            var dos = new DataOutputStream(baos);

            // file header and info header, little-endian
            dos.writeByte('B');
            dos.writeByte('M');
            // DataOutputStream writes big-endian, so each multi-byte field is swapped first to
            // come out little-endian.
            dos.writeInt(swapInt(size));
            dos.writeInt(0);
            dos.writeInt(swapInt(14 + 40));
            dos.writeInt(swapInt(40));
            dos.writeInt(swapInt(width));
            dos.writeInt(swapInt(height));
            dos.writeShort(swapShort((short) 1));
            dos.writeShort(swapShort((short) 24));
            // Compression, image size, both resolutions and both palette counts are written as
            // zero.
            dos.writeInt(0);
            dos.writeInt(0);
            dos.writeInt(0);
            dos.writeInt(0);
            dos.writeInt(0);
            dos.writeInt(0);

            var rgb = new int[width];
            // height now serves as the row index, starting at the bottom row.
            height--;

            // rows are stored bottom-up
            while (height >= 0) {
                image.getRGB(rgb, 0, width, 0, height, width, 1);

                var x = 0;
                while (x < width) {
                    var pixel = rgb[x];
                    // Written in blue, green, red order; alpha is dropped.
                    dos.writeByte(pixel & 0xff);
                    dos.writeByte((pixel >>> 8) & 0xff);
                    dos.writeByte((pixel >>> 16) & 0xff);
                    x++;
                }

                var p = 0;
                while (p < rowpad) {
                    dos.writeByte(0);
                    p++;
                }

                height--;
            }

            Registry.hideProgress();

            var bmpData = baos.getBuffer();
            baos.close();

            // Checks the size computed above against the bytes actually written.
            if (bmpData.length != size)
                throw new RuntimeException("bad math");

            return bmpData;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Reverses byte order: 54 (0x00000036) becomes 0x36000000, which DataOutputStream writes as
     * bytes 36 00 00 00.
     */
    private static int swapInt(int v) {
        return ((v & 0xff) << 24) | (((v >> 8) & 0xff) << 16) | (((v >> 16) & 0xff) << 8) | (v >>> 24);
    }

    private static short swapShort(short value) {
        return (short) (((value & 0xff) << 8) | ((value >> 8) & 0xff));
    }

    // Rethrows any throwable unchanged without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
