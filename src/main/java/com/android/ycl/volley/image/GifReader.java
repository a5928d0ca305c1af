/*
 * Reads GIF structures through a pooled file reader: it matches the leading signature, fills
 * colour tables as opaque ARGB ints, and skips chains of length-prefixed sub-blocks.
 */
package com.android.ycl.volley.image;

import com.zendeza.common.io.ByteArrayPool;
import com.zendeza.common.io.PoolingRandomAccessFileReader;

import java.io.IOException;

/**
 * Extremely simple gif reader.
 */
class GifReader extends PoolingRandomAccessFileReader {

    public GifReader(String filePath, ByteArrayPool pool) throws IOException {
        super(filePath, pool);
    }

    boolean checkSignature() throws IOException {
        // Signature: 3 bytes: 'GIF'
        return readAndEquals(3, "GIF");
    }

    void readColorTable(int[] colors, int bitsPerPixel) throws IOException {
        // The table holds 2^(bitsPerPixel+1) entries of three bytes each; for example, 7 gives 256
        // entries, so colors must be at least that long.
        int nColors = 1 << (bitsPerPixel + 1);
        for (int i = 0; i < nColors; i++) {
            int r, g, b;
            r = read();
            g = read();
            b = read();
            colors[i] = (0xff << 24) | (r << 16) | (g << 8) | b;
        }
    }

    boolean readAndEquals(int size, String src) throws IOException {
        boolean res;
        byte[] buf = mPool.getBuf(size);
        // A short read counts as a mismatch, so the byte comparison below only runs on a full
        // buffer.
        if (read(buf) == size) {
            res = true;
        } else {
            res = false;
        }
        if (res) {
            for (int i = 0; i < size; i++) {
                if (buf[i] != src.charAt(i)) {
                    res = false;
                    break;
                }
            }
        }
        mPool.returnBuf(buf);
        return res;
    }

    void skipBlocks() throws IOException {
        int size;
        while (true) {
            size = read();
            // A zero length ends the chain, and so does the -1 that read returns at end of stream.
            if (size <= 0) {
                break;
            }
            skipBytes(size);
        }
    }
}
