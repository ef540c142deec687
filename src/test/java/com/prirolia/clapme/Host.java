package com.prirolia.clapme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Does Android's part that Robolectric leaves out: a device with a default ringtone, and ClapService
 * run for each startService intent that names it (Robolectric only records them).
 */
class Host {
    static ServiceController<ClapService> service;

    /** A fresh device; Robolectric keeps the app's static fields from test to test. */
    static void reset() throws Exception {
        for (Class<?> c : new Class<?>[]{LockScreenReceiver.class, ClapService.class, Helper.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Primitive statics are left alone, so a static int or boolean keeps its value
                // from one test to the next.
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                        && !f.getType().isPrimitive()) {
                    f.setAccessible(true);
                    Object value = f.get(null);
                    // Threads are stopped before their field is cleared, otherwise they would go
                    // on reading audio and show up in a later test's thread scan.
                    if (value instanceof RecorderThread) ((RecorderThread) value).stopRecording();
                    if (value instanceof DetectorThread) ((DetectorThread) value).stopDetection();
                    f.set(null, null);
                }
            }
        }
        // The service controller is static too, and runServices creates a fresh one after this.
        service = null;
        Application app = RuntimeEnvironment.getApplication();
        // Without this MediaInfo the default ringtone can't be loaded. ListeningTest resets it to
        // get a device with no ringtone.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo());
    }

    /** Launches MainActivity as the launcher does, and runs the ClapService that it starts. */
    static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // setup has run onCreate through onResume, so any service those steps started is run here.
        runServices();
        return main;
    }

    /** Runs ClapService for every startService intent sent so far that names it. */
    static void runServices() {
        Intent intent;
        // Each started intent is handed out once, so a later call only sees intents sent since
        // this one.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(ClapService.class.getName())) {
                // One instance is created and reused for later intents, as Android does with a
                // service that is already running.
                if (service == null) {
                    service = Robolectric.buildService(ClapService.class).create();
                }
                // Every command is given start id 1.
                service.withIntent(intent).startCommand(0, 1);
            }
        }
    }
}
