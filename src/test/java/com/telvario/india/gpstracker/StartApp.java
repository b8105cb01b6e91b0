/*
 * Starts whatever activity the app's launch intent names, then renders its window to PNG once the
 * 500 ms wait is over.
 */
package com.telvario.india.gpstracker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: starts the stand-in server, boots the launcher activity and saves
 * a picture of its screen as target/screen.png. Not a test (surefire runs only *Test classes).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartApp extends AppHarness {

    @Test
    public void start() throws Exception {
        startServer();
        // The class comes from the package manager's launch intent rather than a fixed name, so
        // whichever activity the manifest marks as launcher is the one started.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        idleFor(500);
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out pixel size: at xxhdpi (density 3) the 411x731
        // dp screen gives 1233x2193 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screen.png");
        FileOutputStream stream = new FileOutputStream(out);
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        System.out.println("Started " + activity.getClass().getName() + "; screen saved to " + out.getAbsolutePath());
    }
}
