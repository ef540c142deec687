/*
 * Runs clap listening in the background and reacts to detections. onCreate registers a
 * LockScreenReceiver for unlock, screen-off and the three custom actions, builds the shared Helper
 * and reads "ClapPref". onStartCommand then turns START, STOP and STOPPLAYING intents into
 * start_recording, stop_recording or silencing of the alert. start_recording chains a
 * RecorderThread into a DetectorThread that calls back onWhistleDetected, which rings, vibrates,
 * flashes and notifies as the preferences allow. The thread references are static and shared
 * across service instances, so they, not the service's lifetime, decide whether listening is
 * active.
 */
package com.prirolia.clapme;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;

public class ClapService extends Service implements OnSignalsDetectedListener {

    /**
     * Null means not running; start_recording only creates a thread when its slot is null, so a
     * repeated START never spawns a second recorder or detector.
     */
    private static RecorderThread recorderThread;
    private static DetectorThread detectorThread;
    private static IntentFilter inf;
    private static LockScreenReceiver lsb;
    public static final String STOP_DETECTION = "STOP";
    public static final String START_DETECTION = "START";
    public static final String STOP_PLAYING = "STOPPLAYING";
    public static int numClapsDetected = 0;
    public static int selectedDetection = 0;
    public static final int DETECT_NONE = 0;
    public static final int DETECT_Clap = 1;
    public static SharedPreferences sp;
    public static SharedPreferences.Editor editor;
    public static boolean clap_value = false;
    public static boolean whistle_value = false;
    public static Helper helper;

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void onCreate() {

        // Screen-off broadcasts reach only receivers registered at runtime, so screen events are
        // delivered only while this service exists.
        lsb = new LockScreenReceiver();
        inf = new IntentFilter();


        inf.addAction(Intent.ACTION_USER_PRESENT);
        inf.addAction(Intent.ACTION_SCREEN_OFF);
        inf.addAction(START_DETECTION);
        inf.addAction(STOP_DETECTION);
        inf.addAction(STOP_PLAYING);

        registerReceiver(lsb, inf);

        // Helper is static, so it is built once per process and later service instances reuse it.
        if (helper == null) {
            helper = new Helper(this);
        }

        sp = getSharedPreferences("ClapPref", Context.MODE_PRIVATE);

        clap_value = sp.getBoolean("clap", false);
        whistle_value = sp.getBoolean("whistle", false);

        editor = sp.edit();

        super.onCreate();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent or action makes this line throw; the catch below handles that case.
            if (intent.getAction().equals(START_DETECTION)) {
                start_recording();
            } else if (intent.getAction().equals(STOP_DETECTION)) {
                stop_recording();
            } else if (intent.getAction().equals(STOP_PLAYING)) {
                // Only the extras enabled in preferences are undone, but the ringtone is always
                // stopped.
                if (sp.getBoolean("vibrate", false)) {
                    Helper.stopVibrate();
                }
                if (sp.getBoolean("flash", false)) {
                    Helper.SOSFlashOff();
                }
                if (sp.getBoolean("noti", false)) {
                    Helper.noti_dismiss();
                }
                Helper.stopRinging();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Only a missing intent or action falls back to listening; a command that fails
            // midway, such as STOP, must not start detection again.
            if (intent == null || intent.getAction() == null) {
                start_recording();
            }
        }
        // START_STICKY makes the system recreate the service after it is killed, delivering a null
        // intent that the catch turns into start_recording.
        return START_STICKY;
    }


    /**
     * The recorder must exist before the detector, which is constructed around it and reports
     * detections to this service.
     */
    public void start_recording() {
        selectedDetection = DETECT_Clap;
        if (recorderThread == null) {
            recorderThread = new RecorderThread();
            recorderThread.start();
        }

        if (detectorThread == null) {
            detectorThread = new DetectorThread(recorderThread);
            detectorThread.setOnSignalsDetectedListener(this);
            detectorThread.start();
        }
        Log.d("Click Occured", "Start Listening");
    }

    /**
     * Nulling both references after stopping lets the next start_recording build fresh threads.
     */
    public void stop_recording() {
        if (recorderThread != null) {
            recorderThread.stopRecording();
            recorderThread = null;
        }

        if (detectorThread != null) {
            detectorThread.stopDetection();
            detectorThread = null;
        }

        // Both branches clear vibration, flash and notification as the preferences allow; only the
        // playing branch stops the ringtone first.
        if (Helper.ringIsPlaying()) {
            Helper.stopRinging();
            if (sp.getBoolean("vibrate", false)) {
                Helper.stopVibrate();
            }

            if (sp.getBoolean("flash", false)) {
                Helper.SOSFlashOff();
            }

            if (sp.getBoolean("noti", false)) {
                Helper.noti_dismiss();
            }
        } else {

            if (sp.getBoolean("vibrate", false)) {
                Helper.stopVibrate();
            }

            if (sp.getBoolean("flash", false)) {
                Helper.SOSFlashOff();
            }

            if (sp.getBoolean("noti", false)) {
                Helper.noti_dismiss();
            }
        }
        selectedDetection = DETECT_NONE;

    }

    /**
     * Builds a notification that opens MainActivity and promotes the service to the foreground
     * under id 1231.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void start_foreground() {

        Intent notificationIntent = new Intent(this, MainActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification notification = new Notification.Builder(this)
                .setContentTitle("CLAP TO FIND")
                .setContentText("Voice Detection Activated")
                .setSmallIcon(R.drawable.icon)
                .setContentIntent(pendingIntent)
                .build();

        startForeground(1231, notification);

    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onDestroy() {
        // Unregisters the receiver registered in onCreate, then stops the threads and any running
        // alert.
        unregisterReceiver(lsb);
        stop_recording();
        super.onDestroy();
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    boolean noti_active = true;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void onWhistleDetected() {
        // A playing ringtone means an alert is already running, so repeated claps are ignored
        // until it is stopped.
        if (!Helper.ringIsPlaying()) {

            // Raise the ring volume so that the ringtone is heard
            Helper.set_maxRingVolume();

            // Start the ringtone
            new Thread(new Runnable() {
                @Override
                public void run() {
                     Helper.startRinging();
                }
            }).start();

            // to perform vibration after detection of clap
            if (sp.getBoolean("vibrate", false)) {
                Helper.startVibrate();
            }

            // To perform flash light on/off after detection of a clap
            if (sp.getBoolean("flash", false)) {
                Helper.SOSFlashOn();
            }

            // The notification carries a stop button that sends STOPPLAYING back through
            // LockScreenReceiver.
            if (sp.getBoolean("noti", false)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    Helper.notify_ClapToFind();
                }
            }

        }
    }
}
