package com.prirolia.clapme;

import com.musicg.api.WhistleApi;
import com.musicg.wave.WaveHeader;

/**
 * Checks each frame of the recorder with ClapApi, or with WhistleApi when whistle is chosen in
 * Settings, and tells the listener of each match.
 */
public class DetectorThread extends Thread {

    private final RecorderThread recorder;
    private ClapApi clapApi;
    private WhistleApi whistleApi;
    private volatile boolean isDetecting = true;
    private OnSignalsDetectedListener onSignalsDetectedListener;

    public DetectorThread(RecorderThread recorder) {
        this.recorder = recorder;
        // The recorder's format: mono, 16-bit, 44100 Hz.
        WaveHeader waveHeader = new WaveHeader();
        waveHeader.setChannels(1);
        waveHeader.setBitsPerSample(16);
        waveHeader.setSampleRate(RecorderThread.SAMPLE_RATE);
        // Read on each creation, so a choice made in Settings after the service started counts.
        if (ClapService.sp.getBoolean("whistle", false)) {
            whistleApi = new WhistleApi(waveHeader);
        } else {
            clapApi = new ClapApi(waveHeader);
        }
    }

    public void setOnSignalsDetectedListener(OnSignalsDetectedListener listener) {
        onSignalsDetectedListener = listener;
    }

    @Override
    public void run() {
        try {
            while (isDetecting) {
                byte[] frame = recorder.getFrameBytes();
                // Null means the 100 ms wait ran out with no frame, so the loop checks isDetecting
                // again and a stop is seen even when no audio arrives.
                if (frame == null) {
                    continue;
                }
                // The constructor sets exactly one of the two, so the chosen branch never meets a
                // null api.
                boolean detected = whistleApi != null ? whistleApi.isWhistle(frame) : clapApi.isClap(frame);
                // A match that is checked after stopDetection has cleared the flag raises no
                // alert.
                if (detected && isDetecting && onSignalsDetectedListener != null) {
                    onSignalsDetectedListener.onWhistleDetected();
                }
            }
        } catch (InterruptedException e) {
            // stopDetection interrupts the wait for a frame.
        }
    }

    /**
     * Ends the thread and returns once it has checked its last frame.
     */
    public void stopDetection() {
        // The flag ends a loop that is between waits, and the interrupt ends one that is blocked
        // in the poll.
        isDetecting = false;
        interrupt();
        try {
            // This must not run on this thread, for example from the listener, because a thread
            // that joins itself waits forever.
            join();
        } catch (InterruptedException e) {
            // The interrupt status is restored so that the caller still sees it.
            Thread.currentThread().interrupt();
        }
    }
}
