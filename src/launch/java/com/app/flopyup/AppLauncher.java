/*
 * Runs the app's launcher activity under Robolectric with native graphics and records what it
 * shows. launch finds the launcher activity through the package manager and drives it through
 * setup. It then polls the main looper until a RecyclerView with at least one child appears or 30
 * seconds pass. find locates that list by a depth-first walk, and print walks the same tree to
 * echo visible text. The capture runs even when the wait times out, so a screen that is empty or
 * still loading is saved rather than failing the run.
 */
package com.app.flopyup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app: opens the manifest's launcher activity under Robolectric,
 * waits until the Trending tab has loaded, prints the texts on the screen and saves the window as
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launch intent only names the class, so it is loaded by name; asSubclass throws
        // ClassCastException if that class is not an Activity.
        Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, intent).setup().get();
        View window = activity.getWindow().getDecorView();

        // A deadline of 30,000 ms from now; the loop below stops at it whether or not the list has
        // filled.
        long end = System.currentTimeMillis() + 30000;
        RecyclerView list;
        do {
            // Sleeping gives work on other threads time to progress, and idling the main looper
            // then runs whatever callbacks they posted to it.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            // Searched again on every pass because the list may only be created once a fragment's
            // view is attached.
            list = find(window, RecyclerView.class);
        } while ((list == null || list.getChildCount() == 0) && System.currentTimeMillis() < end);

        print(window);
        // The bitmap takes the laid-out size of the decor view; createBitmap throws
        // IllegalArgumentException if either size is zero.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // A relative path resolves against the working directory, and FileOutputStream throws
        // FileNotFoundException if the target directory does not exist.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    /**
     * Pre-order depth-first search that checks the root itself first and returns the first match,
     * or null when no view in the tree has the type.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void print(View view) {
        // A view that is not VISIBLE skips its whole subtree, so the children of a hidden parent
        // are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so only non-empty labels reach the output.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
