/*
 * Checks the main screen through Host, which launches MainActivity as the launcher does and runs
 * each ClapService start it sends. It covers what the launch sets up, how the clap button stores
 * and shows the startDetection flag and which ClapService action it sends, and how the exit dialog
 * decides whether ClapService is stopped. Each test starts from Host.reset, and sp is the same
 * ClapPref file the app uses.
 */
package com.prirolia.clapme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.android.gms.ads.NativeExpressAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/** The start, the clap button, and leaving. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = app.getSharedPreferences("ClapPref", Context.MODE_PRIVATE);

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    private static void assertShows(MainActivity main, boolean on) {
        // Compares the resource ids the drawables were created from: the button shows on or off,
        // and the layout background active or deactive.
        assertEquals(on ? R.drawable.on : R.drawable.off, shadowOf(main.clapButton.getDrawable()).getCreatedFromResId());
        assertEquals(on ? R.drawable.active : R.drawable.deactive,
                shadowOf(main.lay_main.getBackground()).getCreatedFromResId());
    }

    private static void click(MainActivity main) {
        main.clapButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherStartsServiceWhichListensForScreenAndAppActions() throws Exception {
        MainActivity main = Host.launch().get();
        // The manifest's receiver takes the app's own explicit broadcasts.
        assertNotNull(app.getPackageManager().getReceiverInfo(new ComponentName(app, LockScreenReceiver.class), 0));
        assertNotNull(Host.service);
        assertTrue(main.findViewById(R.id.adView) instanceof NativeExpressAdView);
        assertNotNull(ClapService.helper);
        // Non-null because Host.reset gave the default ringtone media info that the shadow media
        // player can load.
        assertNotNull(Helper.ringtone);
        // Helper lets go of the camera that it opened to set up the torch.
        assertNull(Helper.mCam);
        // The service reads the same ClapPref preferences that this test writes.
        assertEquals(sp, ClapService.sp);
        String[] actions = {Intent.ACTION_SCREEN_OFF, Intent.ACTION_USER_PRESENT, ClapService.START_DETECTION,
                ClapService.STOP_DETECTION, ClapService.STOP_PLAYING};
        boolean registered = false;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver receiver = w.getBroadcastReceiver();
            // Matching the count and then each action means the filter holds exactly these five,
            // since IntentFilter adds no duplicate action.
            if (receiver instanceof LockScreenReceiver && w.getIntentFilter().countActions() == actions.length) {
                for (String action : actions) {
                    assertTrue(action, w.getIntentFilter().hasAction(action));
                }
                registered = true;
            }
        }
        // Fails if no registered LockScreenReceiver had that filter.
        assertTrue(registered);
    }

    @Test
    public void clapButtonTurnsDetectionOnAndOff() {
        MainActivity main = Host.launch().get();
        // Fresh preferences start with detection off.
        assertShows(main, false);
        click(main);
        assertTrue(sp.getBoolean("startDetection", false));
        assertShows(main, true);

        // A new main screen shows the stored state on resume.
        main = Host.launch().get();
        assertShows(main, true);
        click(main);
        assertFalse(sp.getBoolean("startDetection", true));
        assertShows(main, false);
        // Host.launch already consumed the earlier start intents, so the first one naming
        // ClapService is the one this click sent.
        Intent stop = shadowOf(app).getNextStartedService();
        while (!stop.getComponent().getClassName().equals(ClapService.class.getName())) {
            stop = shadowOf(app).getNextStartedService();
        }
        assertEquals(ClapService.STOP_DETECTION, stop.getAction());
    }

    private AlertDialog back(MainActivity main) {
        main.onBackPressed();
        // The exit dialog that the back press showed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        assertEquals("Do you Wish to exit application?", message.getText().toString());
        return dialog;
    }

    @Test
    public void backAsksBeforeLeavingAndStopsServiceOnlyWithDetectionOff() {
        ActivityController<MainActivity> controller = Host.launch();
        MainActivity main = controller.get();
        back(main).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing No keeps the activity open.
        assertFalse(main.isFinishing());

        back(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        controller.pause().stop().destroy();
        // With detection off, destroying the activity stops ClapService.
        assertEquals(ClapService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        sp.edit().putBoolean("startDetection", true).commit();
        Host.launch().pause().stop().destroy();
        // The earlier stop was already taken, so null means this destroy, with detection on,
        // stopped nothing.
        assertNull(shadowOf(app).getNextStoppedService());
    }
}
