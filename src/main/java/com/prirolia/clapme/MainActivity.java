/*
 * Main screen that toggles clap detection and shows ads. onCreate starts ClapService so its
 * receiver is registered, then wires a button that sends START or STOP to LockScreenReceiver,
 * which stores the choice under startDetection in "ClapPref". onResume redraws the button and
 * background from that stored flag. The service is stopped on destroy only when detection is off,
 * so an armed detector outlives the screen. An interstitial ad is requested again each time one
 * closes, and a loaded one is shown when opening settings or pressing back.
 */
package com.prirolia.clapme;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;

public class MainActivity extends AppCompatActivity {
    static MainActivity clapmain;
    public ImageButton clapButton;
    public ImageButton settingButton;
    private static SharedPreferences sp;
    private static SharedPreferences.Editor editor;
    RelativeLayout lay_main;
    public static final String deactive_msg = "Detection Stop\nPress Back Button to Exit";
    public static final String active_msg = "Detection Start\nPress Power Button to Start";

    // Admob Ads
    private InterstitialAd mInterstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        clapmain = this;
        Intent i = new Intent(this, ClapService.class);
        // This action matches no branch, so the service is only created.
        i.setAction("hi");
        // Starting the service is what registers the receiver for screen-off and unlock events,
        // which only arrive while the service runs.
        clapmain.startService(i);

        // Banner Ads
        bannerAds();

        InterstitialAdmob();

        // To make sharedpreferences globally
        sp = getSharedPreferences("ClapPref", Context.MODE_PRIVATE);
        editor = sp.edit();
        lay_main = (RelativeLayout) findViewById(R.id.activity_main);
        clapButton = (ImageButton) findViewById(R.id.clapperbutton);
        clapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stored flag, not the button image, decides the toggle; the receiver writes
                // the new flag, while the UI switches immediately.
                if (sp.getBoolean("startDetection", false)) {
                    Intent stopi = new Intent(MainActivity.this, LockScreenReceiver.class);
                    stopi.setAction(LockScreenReceiver.STOP_DETECTION);
                    sendBroadcast(stopi);
                    clapButton.setImageResource(R.drawable.off);
                    clapButton.setAdjustViewBounds(true);
                    lay_main.setBackgroundResource(R.drawable.deactive);

                } else {
                    Intent starti = new Intent(MainActivity.this, LockScreenReceiver.class);
                    starti.setAction(LockScreenReceiver.START_DETECTION);
                    sendBroadcast(starti);
                    clapButton.setImageResource(R.drawable.on);
                    clapButton.setAdjustViewBounds(true);
                    lay_main.setBackgroundResource(R.drawable.active);

                }
            }
        });
        settingButton = (ImageButton) findViewById(R.id.clapSettings);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Settings open first; a loaded interstitial is shown over them, and one not yet
                // loaded is simply skipped.
                startActivity(new Intent(MainActivity.this, Settings.class));
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // Redraws the button and background from the stored flag so the screen matches state
        // changed while the activity was away.
        if (sp.getBoolean("startDetection", false)) {
            clapButton.setImageResource(R.drawable.on);
            clapButton.setAdjustViewBounds(true);
            Intent i = new Intent(this, LockScreenReceiver.class);
            i.setAction(LockScreenReceiver.START_DETECTION);
            startService(i);
            lay_main.setBackgroundResource(R.drawable.active);
        } else {
            clapButton.setImageResource(R.drawable.off);
            clapButton.setAdjustViewBounds(true);
            Intent i = new Intent(this, LockScreenReceiver.class);
            i.setAction(LockScreenReceiver.STOP_DETECTION);
            startService(i);
            lay_main.setBackgroundResource(R.drawable.deactive);
        }
        // Coming back to the app clears any alert notification; failures inside noti_dismiss are
        // swallowed.
        Helper.noti_dismiss();
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // With detection armed the service is kept running so screen-off still starts listening
        // after the activity is gone.
        if (!sp.getBoolean("startDetection", false)) {
            stopService(new Intent(this, ClapService.class));
        }
        super.onDestroy();
    }

    private void bannerAds() {
        // Banner Ads Loading
        NativeExpressAdView adView = (NativeExpressAdView) findViewById(R.id.adView);
        AdRequest request = new AdRequest.Builder()
                .addTestDevice("YOUR_DEVICE_ID")
                .build();
        adView.loadAd(request);
    }

    /**
     * One ad is loaded up front and another is requested each time one closes, so a fresh one is
     * loading for the next settings or back press.
     */
    public void InterstitialAdmob() {
        // prepare the Interstitial Ad
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(adsUtils.Interstitial_id);
        // Interstitial Ad Listener
        mInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                // Prepare the Interstitial Ad Again when it is Closed
                requestNewInterstitial();
            }
        });
        // load the first Interstitial Ad
        requestNewInterstitial();
    }

    protected void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * The exit dialog and a loaded interstitial are both shown; the app finishes only when Yes is
     * chosen.
     */
    @Override
    public void onBackPressed() {
        exitDialog();
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }



    /**
     * Yes finishes the activity; No has an empty handler and just closes the dialog.
     */
    private void exitDialog() {
        new AlertDialog.Builder(MainActivity.this).setMessage("Do you Wish to exit application?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                finish();
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        }).show();
    }
}
