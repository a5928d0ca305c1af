/*
 * Stand-in for the lame-based MP3 recorder (com.kubility.demo.MP3Recorder), which no registry
 * serves. The microphone and the MP3 encoder are not rebuilt: between start() and stop() this
 * records the microphone (16-bit mono PCM at the given rate, silence where no microphone can be
 * had) into the file at the given path, as a WAV file, which the players read as well.
 */
package com.kubility.demo;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.locks.LockSupport;

public class MP3Recorder {

    private static final String TAG = "MP3Recorder";
    private final String mFilePath;
    private final int mSampleRate;
    private volatile boolean mRecording;
    private long mStarted;
    private Thread mThread;

    public MP3Recorder(String filePath, int sampleRate) {
        mFilePath = filePath;
        mSampleRate = sampleRate;
    }

    public void start() {
        if (mRecording) {
            return;
        }
        mRecording = true;
        mStarted = SystemClock.elapsedRealtime();
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        });
        mThread.start();
    }

    /** Ends the recording and returns once the file is complete. */
    public void stop() {
        mRecording = false;
        if (mThread != null) {
            try {
                mThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mThread = null;
        }
    }

    private void record() {
        int bufferSize = Math.max(mSampleRate / 5, AudioRecord.getMinBufferSize(mSampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord recorder = null;
        try (RandomAccessFile file = new RandomAccessFile(mFilePath, "rw")) {
            file.setLength(0);
            // The library's recorder encodes MP3 through LAME as it records; here these 44 zero
            // bytes only hold the place of the WAV header, which is written over them once stop()
            // has ended the loop and the data length is known.
            file.write(new byte[44]);
            try {
                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                recorder.startRecording();
            } catch (RuntimeException e) {
                Log.e(TAG, "no microphone: " + e);
            }
            byte[] buffer = new byte[bufferSize];
            long dataLength = 0;
            while (mRecording) {
                // no more sound than the time recorded holds, where a read returns at once (the host)
                long due = (SystemClock.elapsedRealtime() - mStarted) * mSampleRate / 1000 * 2 - dataLength;
                int read = due <= 0 || recorder == null || recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING
                        ? 0 : recorder.read(buffer, 0, (int) Math.min(buffer.length, due));
                if (read > 0) {
                    file.write(buffer, 0, read);
                    dataLength += read;
                } else {
                    LockSupport.parkNanos(20000000); // SystemClock.sleep would move the host's clock
                }
            }
            file.seek(0);
            file.write(wavHeader(dataLength));
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + mFilePath, e);
        } finally {
            if (recorder != null) {
                if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    recorder.stop();
                }
                recorder.release();
            }
        }
    }

    private byte[] wavHeader(long dataLength) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt((int) (36 + dataLength)).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
        header.putInt(mSampleRate).putInt(mSampleRate * 2).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes()).putInt((int) dataLength);
        return header.array();
    }
}
