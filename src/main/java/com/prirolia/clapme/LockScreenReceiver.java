/*
 * Turns screen and app broadcasts into commands for ClapService and keeps the on/off choice in the
 * "ClapPref" preferences. START only records startDetection. A later screen-off starts listening
 * if that flag is set and otherwise stops it, and unlocking always stops it, so listening happens
 * only while the screen is off. STOP clears the flag and stops at once, and STOPPLAYING is
 * forwarded to silence a running alert.
 */
package com.prirolia.clapme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class LockScreenReceiver extends BroadcastReceiver {
    public static boolean isScreenOff = false;
    public static boolean startDetection = false;
    private static SharedPreferences sp;
    private static SharedPreferences.Editor editor;

    public static final String TAG = "LockScreenReceiver";
    public static final String STOP_DETECTION = "STOP";
    public static final String START_DETECTION = "START";
    public static final String STOP_PLAYING = "STOPPLAYING";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Preferences and editor are fetched once per process and kept in static fields.
        if (sp == null) {
            sp = context.getSharedPreferences("ClapPref", Context.MODE_PRIVATE);
            editor = sp.edit();
        }
        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            editor.putBoolean("isScreenOff", false);
            editor.apply();
            Intent i = new Intent(context, ClapService.class);
            i.setAction(STOP_DETECTION);
            context.startService(i);
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            editor.putBoolean("isScreenOff", true);
            editor.apply();
            // Reading the flag here rather than at START means a choice made while the screen is
            // on takes effect only when it turns off.
            if (sp.getBoolean("startDetection", false)) {
                Intent i = new Intent(context, ClapService.class);
                i.setAction(START_DETECTION);
                context.startService(i);
            } else {
                Intent i = new Intent(context, ClapService.class);
                i.setAction(STOP_DETECTION);
                context.startService(i);
            }

        } else if (intent.getAction().equals(START_DETECTION)) {
            // Nothing starts here: listening begins at the next screen-off.
            editor.putBoolean("startDetection", true);
            editor.apply();
        } else if (intent.getAction().equals(STOP_DETECTION)) {
            editor.putBoolean("startDetection", false);
            editor.apply();
            Intent i = new Intent(context, ClapService.class);
            i.setAction(STOP_DETECTION);
            context.startService(i);
        } else if (intent.getAction().equals(STOP_PLAYING)) {
            Intent i = new Intent(context, ClapService.class);
            i.setAction(STOP_PLAYING);
            context.startService(i);
        }

    }
}
