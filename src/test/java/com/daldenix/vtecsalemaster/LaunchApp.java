/*
 * start resolves the manifest's launcher intent through the package manager, builds that activity
 * with Robolectric and idles the main looper. It then hands the decor view both to dump, which
 * walks it depth first, and to a Canvas that renders it into a bitmap. NATIVE graphics mode is
 * what makes the Canvas produce real pixels for the PNG.
 */
package com.daldenix.vtecsalemaster;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import java.io.FileOutputStream;

/**
 * Not a test (the name matches none of Surefire's default patterns): starts the app.
 * mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 * Starts the backend stand-in, launches the manifest's MAIN/LAUNCHER activity under Robolectric,
 * prints its view tree and writes a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void start() throws Exception {
        // backend() must run first, so the backend.url system property exists before the activity
        // starts.
        System.out.println("Backend stand-in: " + TestApp.backend());
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // With flags 0, resolveActivity returns null when no activity in this package matches
        // ACTION_MAIN with CATEGORY_LAUNCHER.
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
        }
        intent.setClassName(app, info.activityInfo.name);
        // The class name comes from the manifest, not a fixed import. The unchecked cast holds
        // only if that class extends Activity.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // let the enter animations run
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        System.out.println("Started " + cls.getName() + " in " + app.getClass().getName());
        View root = activity.getWindow().getDecorView();
        dump(root, "");
        // setup() has measured and laid out the decor view, so its size can size the bitmap. A
        // width or height of 0 would make createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/launch.png " + root.getWidth() + "x" + root.getHeight());
    }

    /**
     * Prints one line per view, indented two more spaces per level. The line holds the class name,
     * then #entry name of the id (the hex id when no resource name is found, as for generated
     * ids), then quoted text for a TextView, then (hidden) unless the view is VISIBLE.
     */
    private static void dump(View v, String indent) {
        String id = "";
        if (v.getId() != View.NO_ID) {
            try {
                id = " #" + v.getResources().getResourceEntryName(v.getId());
            } catch (Resources.NotFoundException e) {
                id = " #" + Integer.toHexString(v.getId());
            }
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text
                + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
