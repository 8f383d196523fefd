/*
 * The launcher activity is resolved from the package's launch intent instead of being named, then
 * run until its delayed hand-over produces the intent for Home. Home is built from that intent,
 * its version label and button states are checked, and its whole window is drawn with native
 * graphics at the configured screen size. The drawn window is saved as a PNG, and every non-empty
 * text it contains is printed.
 */
package com.brilevo.InsTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brilevo.InsTools.MainActivityPackage.MainActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the app from the manifest's launcher as Android does, lets the splash hand
 * over to Home, prints Home's texts and writes a picture of it to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppTest {

    @Test
    public void launcherShowsSplashThenHomeWithGreyServices() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The component's class is loaded by name and narrowed to Activity; asSubclass throws
        // ClassCastException if the launcher is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();

        // One second of virtual time must be enough for the splash to fire the hand-over it
        // posted.
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(splash.isFinishing());
        // Robolectric records started activities rather than running them, so Home is built by
        // hand from this intent.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), next.getComponent().getClassName());

        ActivityController<MainActivity_> controller = Robolectric.buildActivity(MainActivity_.class, next).setup();
        MainActivity_ home = controller.get();
        TextView version = home.findViewById(R.id.versionTextView);
        // The expected label is built from the installed package's versionName, so the test holds
        // for any version.
        assertEquals("@Ineo-Sense v" + home.getPackageManager().getPackageInfo(home.getPackageName(), 0).versionName,
                version.getText().toString());
        assertFalse(((Button) home.findViewById(R.id.zoneTuneTestButton)).isClickable());
        assertFalse(((Button) home.findViewById(R.id.expertModeButton)).isClickable());
        assertTrue(((Button) home.findViewById(R.id.blelocatorButton)).isClickable());

        View screen = home.getWindow().getDecorView();
        System.out.println("Home screen:");
        printTexts(screen);
        // The bitmap takes the laid-out decor view's pixel size, which follows the @Config
        // qualifiers; NATIVE graphics mode is what makes draw produce real pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The relative path is resolved against the working directory, and the target directory
        // must already exist or FileOutputStream throws.
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of Home: " + png.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first, parent before children; buttons are TextViews too, so their
     * labels are printed, while empty texts are skipped.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
