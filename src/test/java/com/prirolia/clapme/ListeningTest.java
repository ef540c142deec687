/*
 * Drives whole listening sessions. The shadow AudioRecord feeds the recorder a chosen sound, and a
 * screen-off broadcast makes the receiver start listening through ClapService. The test thread
 * then polls state that the recorder and detector threads change: the ringtone, the notification,
 * and which threads still run. Host.reset before and after each test stops any threads left
 * running and clears the app's static fields, so no session leaks into the next.
 */
package com.prirolia.clapme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.FrameLayout;

import com.musicg.wave.WaveHeader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Listening with the screen off, clap and whistle detection, the alert and its stop. */
@RunWith(RobolectricTestRunner.class)
public class ListeningTest {
    /**
     * One frame of 16-bit mono audio: 2048 bytes hold 1024 samples, which is the length of every
     * sound built here.
     */
    private static final int SAMPLES = RecorderThread.FRAME_SIZE / 2;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = app.getSharedPreferences("ClapPref", Context.MODE_PRIVATE);
    /**
     * Bytes the shadow microphone has handed the recorder thread since the last hear. It is
     * written on that thread and read on this one, hence atomic.
     */
    private final AtomicInteger bytesRead = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @After
    public void tearDown() throws Exception {
        Host.reset();
        // Drops this test's sound source, so the next test does not start with it.
        ShadowAudioRecord.clearSource();
    }

    /** A 280-sample chirp from 1 to 10 kHz, then silence. */
    static short[] clap() {
        short[] s = new short[SAMPLES];
        for (int i = 0; i < 280; i++) {
            double t = i / 44100.0;
            // The phase is 2π(1000t + 9000t²/(2T)) with T = 280/44100 s, about 6.35 ms. The
            // frequency 1000 + 9000t/T therefore sweeps from 1 kHz at sample 0 to about 9968 Hz at
            // sample 279, and the other 744 samples stay zero.
            s[i] = (short) (8000 * Math.sin(2 * Math.PI * (1000 * t + 9000 * t * t / (2 * 280 / 44100.0))));
        }
        return s;
    }

    static short[] whistle() {
        short[] s = new short[SAMPLES];
        for (int i = 0; i < SAMPLES; i++) {
            // A steady 1500 Hz tone filling all 1024 samples, about 34.8 cycles, at the clap's
            // amplitude of 8000.
            s[i] = (short) (8000 * Math.sin(2 * Math.PI * 1500 * i / 44100.0));
        }
        return s;
    }

    static byte[] bytes(short[] samples) {
        byte[] b = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            // Little-endian, low byte first, as 16-bit PCM is laid out: 8000 (0x1F40) becomes
            // 0x40, then 0x1F.
            b[2 * i] = (byte) samples[i];
            b[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return b;
    }

    /** The microphone hears the frame over and over, one copy in each frame that the recorder reads. */
    private void hear(short[] frame) {
        final byte[] sound = bytes(frame);
        // Restarts the count, so awaitFrames measures only frames of this sound.
        bytesRead.set(0);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                // The recorder's frame buffer starts each frame at offset 0.
                for (int i = offset; i < offset + size; i++) {
                    // Since the sound is exactly FRAME_SIZE bytes, i % length puts its byte 0 at
                    // byte 0 of every frame, so each frame is one whole copy.
                    data[i] = sound[i % sound.length];
                }
                bytesRead.addAndGet(size);
                // Always fills the whole request, so each recorder read completes its frame at
                // once.
                return size;
            }
        });
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 30 seconds, then fails with "timed out".
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Launches the app, turns the screen off and runs what the receiver asks of ClapService. */
    private void screenOff(boolean detection) {
        sp.edit().putBoolean("startDetection", detection).commit();
        Host.launch();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Lets the receivers run on the main looper first, so the ClapService starts they send
        // exist for runServices.
        shadowOf(Looper.getMainLooper()).idle();
        Host.runServices();
    }

    private static boolean listening() {
        // Only live threads are listed, and stopRecording and stopDetection join their threads, so
        // stopped ones no longer count.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof RecorderThread || t instanceof DetectorThread) {
                return true;
            }
        }
        return false;
    }

    /** Waits until the detector has checked this many frames of the sound heard last. */
    private void awaitFrames(int frames) throws InterruptedException {
        // The recorder can run up to 18 frames ahead of the detector: 16 in the queue, one waiting
        // in put and one being read. More than frames + 18 frames read therefore means the
        // detector has taken at least this many. For 1 frame that is over 19 × 2048 = 38912 bytes.
        await(() -> bytesRead.get() > (frames + 18) * RecorderThread.FRAME_SIZE);
    }

    private Notification alert() {
        // Null when nothing is posted under Helper.uniqueID or it has been canceled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(Helper.uniqueID);
    }

    @Test
    public void clapWithScreenOffRingsVibratesFlashesAndNotifiesUntilStopPressed() throws Exception {
        sp.edit().putBoolean("vibrate", true).putBoolean("flash", true).putBoolean("noti", true).commit();
        hear(clap());
        screenOff(true);
        await(() -> Helper.ringIsPlaying() && alert() != null);

        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The alert raises the ring stream to its maximum volume.
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_RING), am.getStreamVolume(AudioManager.STREAM_RING));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertArrayEquals(new long[]{900, 0, 0, 900, 0}, shadowOf(vibrator).getPattern());
        Camera camera = Helper.mCam;
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(R.layout.notification_layout, alert().contentView.getLayoutId());

        // Quiet, so that no clap rings again, then the notification's Stop button.
        hear(new short[SAMPLES]);
        // Waits past the queue margin, so every clap frame already recorded has been checked and
        // none can ring after Stop.
        awaitFrames(1);
        // Inflates the notification's custom view in order to click its Stop button.
        alert().contentView.apply(app, new FrameLayout(app)).findViewById(R.id.stop_noti).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Host.runServices();
        assertFalse(Helper.ringIsPlaying());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(shadowOf(camera).isReleased());
        assertNull(alert());
        // Stopping the alert leaves the recorder and detector running.
        assertTrue(listening());

        // Tapping the alert opens the main screen, which removes it.
        Helper.notify_ClapToFind();
        Robolectric.buildActivity(MainActivity.class, shadowOf(alert().contentIntent).getSavedIntent()).setup();
        assertNull(alert());

        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertFalse(listening());
    }

    @Test
    public void withoutDefaultRingtoneClapStillVibratesAndUnlockEndsListening() throws Exception {
        // Removes the media info Host.reset registered for the default ringtone, so it cannot load
        // and Helper.ringtone stays null.
        ShadowMediaPlayer.resetStaticState();
        sp.edit().putBoolean("vibrate", true).commit();
        hear(clap());
        screenOff(true);
        assertNull(Helper.ringtone);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        await(() -> shadowOf(vibrator).isVibrating());
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertFalse(listening());
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void silenceAndOtherSoundsRingNothing() throws Exception {
        hear(new short[SAMPLES]);
        screenOff(true);
        assertTrue(listening());
        awaitFrames(20);
        hear(whistle());
        awaitFrames(20);
        assertFalse(Helper.ringIsPlaying());
    }

    @Test
    public void whistleModeRingsOnWhistleAndNotOnClap() throws Exception {
        // Stored before screenOff, because DetectorThread reads the choice when it is created.
        sp.edit().putBoolean("whistle", true).commit();
        hear(clap());
        screenOff(true);
        awaitFrames(20);
        assertFalse(Helper.ringIsPlaying());
        hear(whistle());
        await(Helper::ringIsPlaying);
    }

    @Test
    public void screenOffWithDetectionOffStartsNothing() throws Exception {
        hear(clap());
        screenOff(false);
        // The launch started ClapService even though screen-off started no listening.
        assertNotNull(Host.service);
        assertFalse(listening());
    }

    @Test
    public void mainButtonStopEndsListening() throws Exception {
        hear(clap());
        screenOff(true);
        await(Helper::ringIsPlaying);
        broadcast(new Intent(app, LockScreenReceiver.class).setAction(LockScreenReceiver.STOP_DETECTION));
        assertFalse(listening());
        assertFalse(Helper.ringIsPlaying());
        // The stop also stores detection as off.
        assertFalse(sp.getBoolean("startDetection", true));
    }

    @Test
    public void clapApiTakesNoiseAndClicksForNoClap() {
        WaveHeader header = new WaveHeader();
        header.setChannels(1);
        header.setBitsPerSample(16);
        header.setSampleRate(RecorderThread.SAMPLE_RATE);
        // The same header DetectorThread builds for the recorder's format.
        ClapApi api = new ClapApi(header);
        short[] noise = new short[SAMPLES];
        // Seeded, so the Gaussian noise, with a standard deviation of 3000, is the same on every
        // run.
        Random random = new Random(1);
        for (int i = 0; i < SAMPLES; i++) {
            noise[i] = (short) (random.nextGaussian() * 3000);
        }
        assertFalse(api.isClap(bytes(noise)));
        short[] click = new short[SAMPLES];
        // A single-sample spike of 20000 followed by silence.
        click[0] = 20000;
        assertFalse(api.isClap(bytes(click)));
    }
}
