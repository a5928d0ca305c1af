package com.zendeza.common.io;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a file front to back through a read-ahead buffer taken from a {@link ByteArrayPool}.
 */
public class PoolingRandomAccessFileReader {

    private static final int BUFFER_SIZE = 4096;

    protected final ByteArrayPool mPool;
    private final RandomAccessFile mFile;
    private final byte[] mBuffer;
    private int mPos;
    private int mCount;

    public PoolingRandomAccessFileReader(String filePath, ByteArrayPool pool) throws IOException {
        mPool = pool;
        mFile = new RandomAccessFile(filePath, "r");
        mBuffer = pool.getBuf(BUFFER_SIZE);
    }

    private boolean fill() throws IOException {
        if (mPos < mCount) {
            return true;
        }
        mPos = 0;
        mCount = Math.max(mFile.read(mBuffer), 0);
        return mCount > 0;
    }

    /**
     * @return the next byte (0-255), or -1 at the end of the file
     */
    public int read() throws IOException {
        return fill() ? mBuffer[mPos++] & 0xff : -1;
    }

    /**
     * Fills {@code buf} as far as the file goes.
     *
     * @return the number of bytes read, or -1 at the end of the file
     */
    public int read(byte[] buf) throws IOException {
        int n = 0;
        while (n < buf.length && fill()) {
            int len = Math.min(buf.length - n, mCount - mPos);
            System.arraycopy(mBuffer, mPos, buf, n, len);
            mPos += len;
            n += len;
        }
        return n == 0 && buf.length > 0 ? -1 : n;
    }

    public void skipBytes(int count) throws IOException {
        int buffered = Math.min(count, mCount - mPos);
        mPos += buffered;
        mFile.seek(mFile.getFilePointer() + count - buffered);
    }

    /**
     * Closes the file and gives the read-ahead buffer back to the pool.
     */
    public void close() throws IOException {
        mPool.returnBuf(mBuffer);
        mFile.close();
    }
}
