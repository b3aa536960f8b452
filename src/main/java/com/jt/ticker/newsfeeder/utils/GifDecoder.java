package com.jt.ticker.newsfeeder.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads a GIF and hands out its frames in order, each drawn over the frames before it as their
 * disposal methods say, with the delay of each.
 */
public class GifDecoder {

    private byte[] data;
    private int pos;
    private int width;
    private int height;
    private final ArrayList<Frame> frames = new ArrayList<>();
    private int framePointer;
    private int[] canvas;
    private int[] savedCanvas; // canvas before a frame that restores to previous

    private static class Frame {
        int x, y, w, h, dataStart, delay, dispose;
        int transIndex = -1;
        boolean interlaced;
        int[] table;
    }

    public void read(InputStream is, int contentLength) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(contentLength, 4096));
        byte[] chunk = new byte[16384];
        int n;
        while ((n = is.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        data = buffer.toByteArray();
        if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            throw new IOException("Not a GIF");
        }
        pos = 6;
        width = readShort();
        height = readShort();
        int packed = next();
        pos += 2; // background colour index, pixel aspect ratio
        int[] globalTable = (packed & 0x80) != 0 ? readTable(2 << (packed & 7)) : null;

        // Graphic control values go to the next image, so the frame is made before its image
        Frame frame = new Frame();
        while (pos < data.length) {
            int block = next();
            if (block == 0x2C) {
                frame.x = readShort();
                frame.y = readShort();
                frame.w = readShort();
                frame.h = readShort();
                int p = next();
                frame.interlaced = (p & 0x40) != 0;
                frame.table = (p & 0x80) != 0 ? readTable(2 << (p & 7)) : globalTable;
                frame.dataStart = pos;
                pos++; // LZW minimum code size
                skipBlocks();
                frames.add(frame);
                frame = new Frame();
            } else if (block == 0x21) {
                if (next() == 0xF9) {
                    pos++; // block size
                    int p = next();
                    frame.dispose = (p >> 2) & 7;
                    frame.delay = readShort() * 10;
                    int transIndex = next();
                    if ((p & 1) != 0) {
                        frame.transIndex = transIndex;
                    }
                }
                skipBlocks();
            } else {
                break; // trailer
            }
        }
    }

    public int getFrameCount() {
        return frames.size();
    }

    /** Delay of the current frame in milliseconds. */
    public int getNextDelay() {
        return frames.get(framePointer).delay;
    }

    /** The whole picture as it stands with the current frame drawn. */
    public Bitmap getNextFrame() {
        Frame f = frames.get(framePointer);
        if (canvas == null) {
            canvas = new int[width * height];
        }
        if (f.dispose == 3) {
            savedCanvas = canvas.clone();
        }
        byte[] pixels = decodePixels(f);
        for (int row = 0; row < f.h; row++) {
            int y = f.y + (f.interlaced ? interlacedLine(row, f.h) : row);
            if (y >= height) {
                continue;
            }
            for (int col = 0; col < f.w && f.x + col < width; col++) {
                int index = pixels[row * f.w + col] & 0xff;
                if (index != f.transIndex) {
                    canvas[y * width + f.x + col] = f.table[index];
                }
            }
        }
        return Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888);
    }

    /** Disposes of the current frame and moves to the next one. */
    public void advance() {
        Frame f = frames.get(framePointer);
        if (f.dispose == 2) {
            int left = Math.min(f.x, width), right = Math.min(f.x + f.w, width);
            for (int y = f.y; y < Math.min(f.y + f.h, height); y++) {
                Arrays.fill(canvas, y * width + left, y * width + right, 0);
            }
        } else if (f.dispose == 3 && savedCanvas != null) {
            canvas = savedCanvas;
        }
        framePointer++;
    }

    // Row of the picture that the n-th row of an interlaced image goes to
    private static int interlacedLine(int row, int h) {
        int pass1 = (h + 7) / 8, pass2 = (h + 3) / 8, pass3 = (h + 1) / 4;
        if (row < pass1) {
            return row * 8;
        }
        row -= pass1;
        if (row < pass2) {
            return 4 + row * 8;
        }
        row -= pass2;
        if (row < pass3) {
            return 2 + row * 4;
        }
        return 1 + (row - pass3) * 2;
    }

    // LZW-decodes the colour indices of a frame; missing data leaves the rest at index 0
    private byte[] decodePixels(Frame f) {
        byte[] pixels = new byte[f.w * f.h];
        pos = f.dataStart;
        int minSize = next(), clear = 1 << minSize;
        int codeSize = minSize + 1, mask = (1 << codeSize) - 1, available = clear + 2;
        int old = -1, first = 0, bits = 0, bitCount = 0, blockLeft = 0, count = 0, top = 0;
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        for (int c = 0; c < clear; c++) {
            suffix[c] = (byte) c;
        }
        while (count < pixels.length) {
            while (bitCount < codeSize) {
                if (blockLeft == 0 && (blockLeft = next()) == 0) {
                    return pixels;
                }
                bits |= next() << bitCount;
                bitCount += 8;
                blockLeft--;
            }
            int code = bits & mask;
            bits >>= codeSize;
            bitCount -= codeSize;
            if (code == clear) {
                codeSize = minSize + 1;
                mask = (1 << codeSize) - 1;
                available = clear + 2;
                old = -1;
                continue;
            }
            if (code == clear + 1) {
                break;
            }
            if (old == -1) {
                pixels[count++] = suffix[code];
                old = first = code;
                continue;
            }
            int in = code;
            if (code >= available) { // code being defined right now: old string + its first byte
                stack[top++] = (byte) first;
                code = old;
            }
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xff;
            stack[top++] = (byte) first;
            if (available < 4096) {
                prefix[available] = (short) old;
                suffix[available] = (byte) first;
                if (++available == mask + 1 && codeSize < 12) {
                    codeSize++;
                    mask = (1 << codeSize) - 1;
                }
            }
            old = in;
            while (top > 0 && count < pixels.length) {
                pixels[count++] = stack[--top];
            }
        }
        return pixels;
    }

    private int[] readTable(int size) {
        int[] table = new int[256];
        for (int i = 0; i < size; i++) {
            table[i] = 0xff000000 | next() << 16 | next() << 8 | next();
        }
        return table;
    }

    private void skipBlocks() {
        int n;
        while ((n = next()) > 0) {
            pos += n;
        }
    }

    private int readShort() {
        return next() | next() << 8;
    }

    private int next() {
        return pos < data.length ? data[pos++] & 0xff : 0;
    }
}
