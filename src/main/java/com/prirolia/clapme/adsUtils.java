package com.prirolia.clapme;

/**
 * Holds the AdMob interstitial unit id that Settings reads when creating its interstitial.
 */
public class adsUtils {

    public static String Interstial_id="ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
}
