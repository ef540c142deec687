/*
 * Drives the Settings screen as opened from the main screen's settings button. Each checkbox click
 * is checked against the ClapPref key it writes, and a fresh Settings screen must show the stored
 * values again. Clap and whistle are checked to clear each other, both in the preferences and on
 * screen. The flash box stores true only once the device reports a camera flash.
 */
package com.prirolia.clapme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = app.getSharedPreferences("ClapPref", Context.MODE_PRIVATE);

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    /** Opens Settings as the main screen's settings button does. */
    private Settings open() {
        MainActivity main = Host.launch().get();
        main.settingButton.performClick();
        // The intent the settings button started, used to build Settings as the system would.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(Settings.class, intent).setup().get();
    }

    private static void click(Settings settings, int id) {
        settings.findViewById(id).performClick();
    }

    @Test
    public void checkboxesStoreTheirKeysAndShowThemAgain() {
        Settings settings = open();
        click(settings, R.id.vibration);
        click(settings, R.id.notitoggle);
        click(settings, R.id.whistle_ch);
        assertTrue(sp.getBoolean("vibrate", false));
        assertTrue(sp.getBoolean("noti", false));
        assertTrue(sp.getBoolean("whistle", false));

        // A new screen reads its checkboxes back from the stored keys.
        settings = open();
        assertTrue(((CheckBox) settings.findViewById(R.id.vibration)).isChecked());
        assertTrue(((CheckBox) settings.findViewById(R.id.notitoggle)).isChecked());
        assertTrue(((CheckBox) settings.findViewById(R.id.whistle_ch)).isChecked());
        // Whistle was chosen, so clap shows unchecked.
        assertFalse(((CheckBox) settings.findViewById(R.id.clap_ch)).isChecked());

        click(settings, R.id.vibration);
        // A second click unchecks the box and stores false.
        assertFalse(sp.getBoolean("vibrate", true));
    }

    @Test
    public void clapAndWhistleExcludeEachOther() {
        Settings settings = open();
        click(settings, R.id.whistle_ch);
        click(settings, R.id.clap_ch);
        assertTrue(sp.getBoolean("clap", false));
        assertFalse(sp.getBoolean("whistle", true));
        assertFalse(((CheckBox) settings.findViewById(R.id.whistle_ch)).isChecked());
        // Choosing clap also sets the shared SettingsConstants.CLAP flag.
        assertEquals(true, SettingsConstants.CLAP);

        click(settings, R.id.whistle_ch);
        assertTrue(sp.getBoolean("whistle", false));
        assertFalse(sp.getBoolean("clap", true));
        assertFalse(((CheckBox) settings.findViewById(R.id.clap_ch)).isChecked());
    }

    @Test
    public void flashIsStoredOnlyOnADeviceWithAFlash() {
        click(open(), R.id.flashtoggle);
        // The device here reports no camera flash until the feature is set below. The default of
        // true means this passes only if the click stored flash as false, not if it left the key
        // absent.
        assertFalse(sp.getBoolean("flash", true));

        // Reports a camera flash, so the next click stores flash as true.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        click(open(), R.id.flashtoggle);
        assertTrue(sp.getBoolean("flash", false));
    }
}
