package com.prirolia.clapme;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

/**
 * Static holder for the shared alert objects; the constructor must run before any static method,
 * because they all use context or fields set there.
 */
public class Helper {

    public static Ringtone ringtone; // to access ringtone
    public static Uri ringtoneUri; // uri of the default ringtone
    public static Context context; // to get context of particular activity
    public static Thread sos;
    public static Vibrator vibrator; // to acess vibration
    static long[] pattern; // to repeate the same vibration again & again
    public static NotificationCompat.Builder notification; // notification builder
    public static NotificationManager nm; // to access app notifications
    public static final int uniqueID = 1221; // id of the app notification
    public static RemoteViews rv; // to set collections of views in notification
    public static Camera mCam; // to set camera for flash light on/off
    public static Camera.Parameters p; // to set parameters of camera
    /**
     * Holds the last value read; it is returned unchanged if the query throws.
     */
    static boolean check = false; // to check the music is active or not
    static long sos_delay = 300; // to set sos delay
    static AudioManager am;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public Helper(Context main)  {
        context = main;
        init_ringtone();
        init_vibrator();
        init_flash();

        init_noti();

    }

    public static void set_maxRingVolume() {
        am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Raises the ring stream to its maximum with no UI flag, so the alert is audible.
        am.setStreamVolume(AudioManager.STREAM_RING, am
                .getStreamMaxVolume(AudioManager.STREAM_RING), 0);

    }

    public static boolean check_playing_audio() {
        try {
            // am is set only by set_maxRingVolume; before that call this throws, and the previous
            // value is returned.
            check = am.isMusicActive();
        } catch (Exception e) {
        }
        return check;
    }

    public static void init_ringtone() {
        ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), ringtoneUri);
    }

    public static void init_vibrator() {
        // With repeat index 0 in startVibrate, the whole pattern loops until cancel: a 900 ms
        // wait, then 900 ms of vibration.
        pattern = new long[]{900, 0, 0, 900, 0};
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public static void init_noti() {
        notification = new NotificationCompat.Builder(context);
        notification.setAutoCancel(false);
        notification.setSmallIcon(R.drawable.icon);
        notification.setWhen(System.currentTimeMillis());
        Intent StopPlaying = new Intent(context, LockScreenReceiver.class);
        StopPlaying.setAction(LockScreenReceiver.STOP_PLAYING);
        // Tapping the stop button broadcasts STOP_PLAYING to the receiver, which forwards it to
        // the service.
        PendingIntent stopPlayingpi = PendingIntent.getBroadcast(context, 0, StopPlaying, 0);
        rv = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
        rv.setOnClickPendingIntent(R.id.stop_noti, stopPlayingpi);
        notification.setCustomContentView(rv);
        Intent maini = new Intent(context, MainActivity.class);
        PendingIntent mainpi = PendingIntent.getActivity(context, 0, maini, 0);
        notification.setContentIntent(mainpi);
        notification.setPriority(NotificationCompat.PRIORITY_MAX);

        nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void init_flash() {
        try {
            // The camera may be absent or held by another app; failure is only logged, leaving
            // mCam null. It is released at once: SOSFlashOn opens it again when the torch is used.
            mCam = Camera.open();
            p = mCam.getParameters();
            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            SOSFlashOff();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startRinging() {
        try {
            ringtone.play();
        } catch (Exception e) {
        }
    }

    public static void stopRinging() {
        try {
            ringtone.stop();
        } catch (Exception e) {

        }
    }

    public static boolean ringIsPlaying() {
        // ringtone is null before init_ringtone runs, or when there is no default ringtone.
        return ringtone != null && ringtone.isPlaying();
    }

    public static boolean hasFlash() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public static void SOSFlashOn() {


        try {
            // A fresh camera is opened on each call; if open fails, the second block fails too and
            // is silently skipped.
            mCam = Camera.open();
            p = mCam.getParameters();
            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        try {
            mCam.setParameters(p);
            // Torch mode takes effect only while the preview runs.
            mCam.startPreview();
        } catch (Exception e) {

        }
    }
    public static void SOSFlashOff() {
        try {
            if (mCam != null) {
                mCam.stopPreview();
                mCam.setPreviewCallback(null);
                // The camera is released and nulled so another open can succeed, and a second Off
                // call does nothing.
                mCam.release();
                mCam = null;
            }
        } catch (Exception e) {

        }
    }

    public static void startVibrate() {

        try {
            vibrator.vibrate(pattern, 0);
        } catch (Exception e) {
        }
    }

    public static void stopVibrate() {
        try {
            vibrator.cancel();
        } catch (Exception e) {
        }
    }

    public static void notify_ClapToFind() {
        try {
            // Reusing uniqueID replaces any earlier alert notification instead of stacking them.
            nm.notify(uniqueID, notification.build());
        } catch (Exception e) {

        }
    }

    public static void noti_dismiss() {
        try {
            nm.cancel(uniqueID);
        } catch (Exception e) {

        }
    }

}
