package com.prirolia.clapme;

/**
 * Mutable process-wide flags shared across screens. Settings sets CLAP and WHISTLE from stored
 * prefs and toggles.
 */
public class SettingsConstants {
    public static boolean RINGTONETYPE = false;
    public static boolean NOTIFICATION = true; // by default notification is on
    public static boolean FLASHLIGHT = false; // by default flash light is off
    public static boolean CLAP = false; // by default CLAP is off
    public static boolean WHISTLE = false; // by default WHISTLE is off
}
