/*
 * Sets the detection thresholds that musicg's DetectionApi compares an audio buffer against, and
 * exposes isClap, which passes raw audio bytes to the inherited isSpecificSound check. The values
 * tuned here are frequency and intensity bounds, standard deviation, a band filter, zero-crossing
 * counts and numRobust.
 */
package com.prirolia.clapme;

import android.os.Build;
import android.util.Log;

import com.musicg.api.DetectionApi;
import com.musicg.wave.WaveHeader;

public class ClapApi extends DetectionApi {

    public ClapApi(WaveHeader waveHeader) {
        super(waveHeader);
    }

    @Override
    protected void init() {

        // frequency threshold
        minFrequency = 1000;
        maxFrequency = Double.MAX_VALUE;
        // intensity threshold
        Log.d("ClapApi","INIT");
        minIntensity = 500;
        maxIntensity = 100000;

        // standard deviation threshold
        minStandardDeviation = 0;

        // filter range
        highPass = 100;
        lowPass = 10000;

        // number of zero cross threshold
        minNumZeroCross = 45;

        // Newer devices get a tighter window: zero crossings must fall in 45..100 and deviation at
        // most .01, against 45..250 and .02 below Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            maxStandardDeviation = .01f;
            maxNumZeroCross = 100;
        }
        else {
            maxStandardDeviation = .02f;
            maxNumZeroCross = 250;
        }

        numRobust = 4;
    }

    public boolean isClap(byte[] audioBytes) {
        Log.d("ClapApi", "isClap");
        return isSpecificSound(audioBytes);
    }
}
