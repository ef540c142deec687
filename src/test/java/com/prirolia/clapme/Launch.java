/*
 * Runs the app once with Robolectric as the device, opening MainActivity from the launcher intent
 * and running the ClapService it starts. It then prints the screen's title, the stored
 * startDetection flag and whether the service runs, and renders the window into target/screen.png.
 * It asserts nothing, so it fails only when launching, drawing or writing throws.
 */
package com.prirolia.clapme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does, with Robolectric as the device (README: mvn test -Dtest=Launch),
 * prints what the main screen shows and saves it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        Host.reset();
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Host.launch().get();
        // Runs what setup posted to the main looper, so the printed state and the drawing reflect
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        boolean on = app.getSharedPreferences("ClapPref", Context.MODE_PRIVATE).getBoolean("startDetection", false);
        System.out.println("Screen: " + main.getTitle() + ", detection " + (on ? "on" : "off")
                + ", service " + (Host.service != null ? "running" : "not running"));
        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or opening the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }
}
