package com.jt.ticker.newsfeeder.utils;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes an animated GIF that loops forever: each frame gets its own 256-colour table from
 * ColorQuantizer and its LZW-compressed colour indices.
 */
public class GifEncoder {

    private static final int HASH_SIZE = 5003; // prime above the 4096 LZW codes

    private OutputStream out;
    private Bitmap pendingFrame; // last frame added, written once its delay is known
    private int delay; // hundredths of a second
    private boolean screenWritten;

    // LZW codes packed into data sub-blocks of up to 255 bytes
    private final byte[] block = new byte[255];
    private int blockLength;
    private int bits;
    private int bitCount;

    public void start(OutputStream os) throws IOException {
        out = os;
        out.write("GIF89a".getBytes("US-ASCII"));
    }

    public void addFrame(Bitmap frame) throws IOException {
        if (pendingFrame != null) {
            writeFrame(pendingFrame);
        }
        pendingFrame = frame;
    }

    /** Sets the delay of the frame last added, in milliseconds. */
    public void setDelay(int ms) {
        delay = Math.round(ms / 10f);
    }

    public void finish() throws IOException {
        if (pendingFrame != null) {
            writeFrame(pendingFrame);
        }
        out.write(0x3B);
        out.flush();
    }

    private void writeFrame(Bitmap frame) throws IOException {
        int w = frame.getWidth(), h = frame.getHeight();
        int[] argb = new int[w * h];
        frame.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] bgr = new byte[argb.length * 3];
        for (int i = 0, k = 0; i < argb.length; i++) {
            bgr[k++] = (byte) argb[i];
            bgr[k++] = (byte) (argb[i] >> 8);
            bgr[k++] = (byte) (argb[i] >> 16);
        }
        ColorQuantizer quantizer = new ColorQuantizer(bgr, bgr.length, 10);
        byte[] palette = quantizer.quantize(); // blue, green, red of each colour
        byte[] indices = new byte[argb.length];
        for (int i = 0, k = 0; i < indices.length; i++, k += 3) {
            indices[i] = (byte) quantizer.searchNearest(bgr[k] & 0xff, bgr[k + 1] & 0xff, bgr[k + 2] & 0xff);
        }

        if (!screenWritten) {
            writeShort(w);
            writeShort(h);
            out.write(0x70); // no global colour table, 8 bits of colour resolution
            out.write(0); // background colour index
            out.write(0); // pixel aspect ratio
            // NETSCAPE2.0 application extension, loop count 0 = forever
            out.write(new byte[]{0x21, (byte) 0xFF, 11});
            out.write("NETSCAPE2.0".getBytes("US-ASCII"));
            out.write(new byte[]{3, 1, 0, 0, 0});
            screenWritten = true;
        }
        // Graphic control extension: no disposal, no transparency, the delay
        out.write(new byte[]{0x21, (byte) 0xF9, 4, 0});
        writeShort(delay);
        out.write(0);
        out.write(0);
        // Image descriptor with a local colour table of 256 entries
        out.write(0x2C);
        writeShort(0);
        writeShort(0);
        writeShort(w);
        writeShort(h);
        out.write(0x87);
        for (int i = 0; i < palette.length; i += 3) {
            out.write(palette[i + 2]);
            out.write(palette[i + 1]);
            out.write(palette[i]);
        }
        writePixels(indices);
    }

    // LZW-compresses 8-bit colour indices, starting over with a clear code when the table is full
    private void writePixels(byte[] indices) throws IOException {
        int[] keys = new int[HASH_SIZE];
        int[] codes = new int[HASH_SIZE];
        Arrays.fill(keys, -1);
        int codeSize = 9, next = 258;
        out.write(8); // LZW minimum code size
        blockLength = bits = bitCount = 0;
        writeCode(256, codeSize);
        int prefix = indices[0] & 0xff;
        for (int i = 1; i < indices.length; i++) {
            int c = indices[i] & 0xff;
            int key = prefix << 8 | c;
            int slot = key % HASH_SIZE;
            while (keys[slot] != -1 && keys[slot] != key) {
                slot = (slot + 1) % HASH_SIZE;
            }
            if (keys[slot] == key) {
                prefix = codes[slot];
                continue;
            }
            writeCode(prefix, codeSize);
            if (next < 4096) {
                keys[slot] = key;
                codes[slot] = next++;
                if (next > 1 << codeSize) {
                    codeSize++;
                }
            } else {
                writeCode(256, codeSize);
                Arrays.fill(keys, -1);
                codeSize = 9;
                next = 258;
            }
            prefix = c;
        }
        writeCode(prefix, codeSize);
        // the reader adds one more table entry on the last code and may widen its codes with it
        if (next == 1 << codeSize && codeSize < 12) {
            codeSize++;
        }
        writeCode(257, codeSize);
        if (bitCount > 0) {
            writeByte(bits);
        }
        if (blockLength > 0) {
            out.write(blockLength);
            out.write(block, 0, blockLength);
        }
        out.write(0);
    }

    private void writeCode(int code, int size) throws IOException {
        bits |= code << bitCount;
        bitCount += size;
        while (bitCount >= 8) {
            writeByte(bits);
            bits >>>= 8;
            bitCount -= 8;
        }
    }

    private void writeByte(int b) throws IOException {
        block[blockLength++] = (byte) b;
        if (blockLength == 255) {
            out.write(255);
            out.write(block);
            blockLength = 0;
        }
    }

    private void writeShort(int value) throws IOException {
        out.write(value & 0xff);
        out.write(value >> 8 & 0xff);
    }
}
