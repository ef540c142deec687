/*
 * Holds the interstitial ad unit ID that Settings passes to InterstitialAd.
 */
package com.prirolia.clapme;

public class adsUtils {

    public static String Interstitial_id="ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
}
