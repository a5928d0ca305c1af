/*
 * Thread-safe pool of byte arrays matched by exact length, so readers can reuse read buffers
 * instead of allocating new ones.
 */
package com.zendeza.common.io;

import java.util.ArrayList;
import java.util.List;

/**
 * Reuses byte buffers: {@link #getBuf(int)} hands out a returned buffer of that exact length when
 * there is one, else a new one.
 */
public class ByteArrayPool {

    private final List<byte[]> mBuffers = new ArrayList<byte[]>();

    public synchronized byte[] getBuf(int len) {
        // Linear scan: a pool holding only 4096-byte buffers never serves a request for 2048
        // bytes.
        for (int i = 0; i < mBuffers.size(); i++) {
            if (mBuffers.get(i).length == len) {
                // Removed from the pool, so two callers never hold the same array at once.
                return mBuffers.remove(i);
            }
        }
        // A new array is zero-filled; a reused one keeps whatever its last user wrote.
        return new byte[len];
    }

    public synchronized void returnBuf(byte[] buf) {
        if (buf != null) {
            mBuffers.add(buf);
        }
    }
}
