/*
 * Settings screen that stores five check-box choices in the "ClapPref" preferences and copies the
 * clap/whistle choice into SettingsConstants' static flags. onCreate loads a banner and an
 * interstitial ad, attaches a listener to each box that writes its value through one shared
 * editor, and only then sets every box from the stored values, so restoring can trigger those
 * listeners. Clap and whistle are kept mutually exclusive, since checking one unchecks the other.
 * Pressing back shows the interstitial when one is loaded, and closing it requests the next one.
 */
package com.prirolia.clapme;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;

public class Settings extends AppCompatActivity {
    public static Helper helper;
    CheckBox vibrate, flashToggle, notificationToggle, clap_ch, whistle_ch;

    SharedPreferences sp;
    SharedPreferences.Editor editor;
    private InterstitialAd mInterstitialAd;
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before bannerAds and the findViewById calls below, which look up
        // views in it.
        setContentView(R.layout.activity_settings);


        bannerAds();
        // Creates mInterstitialAd, which onBackPressed relies on being set.
        InterstitialAdmob();

        // One editor is kept and reused by every listener, and each change is applied at once.
        sp = getSharedPreferences("ClapPref", Context.MODE_PRIVATE);
        editor = sp.edit();
        // initialize widgets


        vibrate = (CheckBox) findViewById(R.id.vibration);
        flashToggle = (CheckBox) findViewById(R.id.flashtoggle);
        notificationToggle = (CheckBox) findViewById(R.id.notitoggle);

        clap_ch = (CheckBox) findViewById(R.id.clap_ch);

        whistle_ch = (CheckBox) findViewById(R.id.whistle_ch);
        // Flash toggle in setting is on/off
        flashToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // Without a flash the stored value is forced to false, whatever the box shows.
                if (Helper.hasFlash()) {
                    editor.putBoolean("flash", b);
                    editor.apply();
                } else {
                    editor.putBoolean("flash", false);
                    editor.apply();
                }
            }
        });
        // Notification in setting is on/off
        notificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                editor.putBoolean("noti", b);
                editor.apply();
            }
        });


        // Vibrator in setting is on/off
        vibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                editor.putBoolean("vibrate", b);
                editor.apply();



            }
        });
// Set Whistle is on if card checked switch
        whistle_ch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                editor.putBoolean("whistle", b);
                editor.apply();

                // Only checking enforces exclusivity; unchecking leaves the other box and the
                // static flags as they are, so both can end up off.
                if (b) {
                    clap_ch.setChecked(false);
                    SettingsConstants.CLAP = false;
                    SettingsConstants.WHISTLE = true;
                }


            }
        });
// Set clap is on if card checked switch
        clap_ch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                editor.putBoolean("clap", b);
                editor.apply();

                if (b) {
                    whistle_ch.setChecked(false);
                    SettingsConstants.WHISTLE = false;
                    SettingsConstants.CLAP = true;
                }

            }
        });

        // Listeners are attached above, so any setChecked here that changes a box's state also
        // writes that value back to the preferences.
        if (Helper.hasFlash()) {
            if (sp.getBoolean("flash", false)) {
                flashToggle.setChecked(true);
            } else {
                flashToggle.setChecked(false);
            }
        } else {
            flashToggle.setChecked(false);
        }
        if (sp.getBoolean("noti", false)) {
            notificationToggle.setChecked(true);
        } else {
            notificationToggle.setChecked(false);
        }
        if (sp.getBoolean("vibrate", false)) {
            vibrate.setChecked(true);
        } else {
            vibrate.setChecked(false);
        }
        // Worked case: with both "whistle" and "clap" stored true, checking whistle_ch unchecks
        // clap_ch, whose listener stores clap as false. apply updates the in-memory values at
        // once, so the "clap" read below returns false and whistle stays the active choice.
        if (sp.getBoolean("whistle", false)) {
            whistle_ch.setChecked(true);
            SettingsConstants.WHISTLE = true;
            SettingsConstants.CLAP = false;
            clap_ch.setChecked(false);
        } else {
            whistle_ch.setChecked(false);
            SettingsConstants.WHISTLE = false;
        }

        if (sp.getBoolean("clap", false)) {
            clap_ch.setChecked(true);
            SettingsConstants.CLAP = true;
            SettingsConstants.WHISTLE = false;
            whistle_ch.setChecked(false);
        } else {
            clap_ch.setChecked(false);
            SettingsConstants.CLAP = false;
        }
    }

    @Override
    public void onBackPressed() {
        // The ad is shown only if it has finished loading; the activity goes back either way
        // through super.onBackPressed().
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
        super.onBackPressed();

    }

    /**
     * Loads an ad into the adView from the layout, so it needs setContentView to have run first,
     * as it does in onCreate.
     */
    private void bannerAds() {

        // Look up the AdView as a resource and load a request.
        NativeExpressAdView adView = (NativeExpressAdView) this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_DEVICE_ID").build();
        adView.loadAd(adRequest);
    }

    public void InterstitialAdmob() {

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(adsUtils.Interstitial_id);

        // Reloads after each close so that a later back press can show a fresh ad.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });

        requestNewInterstitial();
    }


    protected void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        mInterstitialAd.loadAd(adRequest);

    }


}
