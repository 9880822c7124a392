/*
 * Runs one player activity under Robolectric and lets the host and main looper work. It then
 * writes every visible text to standard output and renders the whole window into a PNG. The
 * activity class is looked up by name at run time, and native graphics mode makes the drawing
 * produce real pixels.
 */
package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts a player in Robolectric, the app's host here (not a test; the README's start command runs
 * it): -Dplayer names the activity. It prints what the screen shows and saves a picture of it as
 * target/PLAYER.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerStart {

    /**
     * Walks the view tree depth first. Only TextViews that are shown get printed, one per line,
     * with their newlines replaced by " / ". A TextView inside a hidden group is skipped because
     * isShown() is false for it.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText().toString().replace("\n", " / "));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    @Test
    public void start() throws Exception {
        // Without -Dplayer, the player named here is started.
        String name = System.getProperty("player", "Audioplayer_1616655569_6d786b74f0");
        // The name is resolved in this class's package. A class that is not an Activity makes
        // asSubclass throw ClassCastException.
        Class<? extends Activity> player = Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(Activity.class);
        ServiceHost host = new ServiceHost();
        Activity activity = Robolectric.buildActivity(player).setup().get();
        // The host is run and the main looper idled after setup, so pending work finishes before
        // the screen is read.
        host.run();
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        System.out.println(name + " shows:");
        printTexts(screen);
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The target folder must already exist, or FileOutputStream throws FileNotFoundException.
        File file = new File("target", name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file.getAbsolutePath());
    }
}
