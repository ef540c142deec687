package com.prirolia.clapme;

// to implement call backs
public interface OnSignalsDetectedListener {
    /**
     * Called by the detector thread on each match; despite the name, ClapService uses it for
     * claps.
     */
    void onWhistleDetected();
}
