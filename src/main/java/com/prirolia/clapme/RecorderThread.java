package com.prirolia.clapme;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Records the microphone and hands the audio on in frames of FRAME_SIZE bytes. The detector takes
 * each frame as one FFT frame, so the size is a power of two whatever the microphone's buffer is.
 */
public class RecorderThread extends Thread {

    public static final int SAMPLE_RATE = 44100;
    public static final int FRAME_SIZE = 2048; // bytes: 1024 samples of 16-bit mono
    private final AudioRecord audioRecord;
    // Bounded, so a recorder that runs ahead waits for the detector instead of filling memory.
    private final BlockingQueue<byte[]> frames = new ArrayBlockingQueue<byte[]>(16);
    private volatile boolean isRecording = true;

    public RecorderThread() {
        // The buffer holds at least one whole frame. If getMinBufferSize returns 3528, the buffer
        // is 3528 bytes; if it returns less than 2048, or a negative error code, the buffer is
        // 2048 bytes.
        int bufferSize = Math.max(FRAME_SIZE, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
    }

    @Override
    public void run() {
        audioRecord.startRecording();
        try {
            while (isRecording) {
                byte[] frame = new byte[FRAME_SIZE];
                int read = 0;
                // A read may return fewer bytes than asked, so reading goes on until the frame is
                // full or recording stops.
                while (isRecording && read < FRAME_SIZE) {
                    int n = audioRecord.read(frame, read, FRAME_SIZE - read);
                    // A negative value is an AudioRecord error code. The thread ends here, and the
                    // finally block still stops and releases the microphone.
                    if (n < 0) {
                        Log.d("RecorderThread", "read failed: " + n);
                        return;
                    }
                    read += n;
                }
                // A frame cut short by stopRecording is dropped, so the detector only gets whole
                // frames.
                if (read == FRAME_SIZE) {
                    // This blocks while the queue holds 16 frames: 16 × 1024 samples / 44100 Hz is
                    // about 0.37 s of audio.
                    frames.put(frame);
                }
            }
        } catch (InterruptedException e) {
            // stopRecording interrupts a recorder that waits for room in the queue.
        } finally {
            // This is in finally so that every exit releases the microphone, whether by the flag,
            // an interrupt or a read error.
            audioRecord.stop();
            audioRecord.release();
        }
    }

    /**
     * The next recorded frame, each one once and in order, or null when none comes within the
     * wait.
     */
    public byte[] getFrameBytes() throws InterruptedException {
        // The bounded wait lets the detector re-check its flag. An interrupt from stopDetection
        // ends the wait with InterruptedException.
        return frames.poll(100, TimeUnit.MILLISECONDS);
    }

    /**
     * Ends the thread and returns once the microphone is stopped and released.
     */
    public void stopRecording() {
        isRecording = false;
        // The flag ends a loop that is between reads, and the interrupt ends a put that is waiting
        // for room.
        interrupt();
        try {
            // This must not run on the recorder thread itself, which would wait forever.
            join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
