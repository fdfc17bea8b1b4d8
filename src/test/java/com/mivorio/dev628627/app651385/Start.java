/*
 * Launches the manifest's launcher activity under Robolectric. If a screen is named, it finds that
 * entry's position in the home list and clicks the row at that position. If the click started
 * another activity, that activity replaces the captured one. After the host has run for the given
 * time, save lays the window out at a fixed size, renders it to a PNG and collects the text of
 * shown TextViews depth first.
 */
package com.mivorio.dev628627.app651385;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/**
 * The app's start in its host: Robolectric stands in for Android. Launches the manifest's launcher activity, taps
 * the home entry named by -Dscreen (a class name, e.g. Radio184974, or a title), lets the app run for -Dseconds,
 * and writes target/start.png and target/start.txt (the visible text). Run it with
 * {@code mvn -B -q test -Dtest=Start -Dscreen=Radio184974}; the normal test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // setup() takes the activity through create, start and resume, so its home list exists
        // before the click below.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            // The class names are searched before the titles, so a value found in both arrays
            // resolves to its class-name position. Either way the index is used directly as the
            // list position, so both arrays must follow the order of the list rows.
            int entry = Arrays.asList(activity.getResources().getStringArray(R.array.home_classes)).indexOf(screen);
            if (entry < 0) {
                entry = Arrays.asList(activity.getResources().getStringArray(R.array.home_titles)).indexOf(screen);
            }
            if (entry < 0) {
                throw new IllegalArgumentException("No home entry " + screen);
            }
            ListView list = activity.findViewById(android.R.id.list);
            // getChildAt counts only rows that have been laid out, so the entry has to be one of
            // the rows currently shown.
            list.performItemClick(list.getChildAt(entry), entry, entry);
            // peek leaves the started intent queued for startNextActivity. With no new activity,
            // the launcher activity is the one saved.
            if (shadowOf(host.app).peekNextStartedActivity() != null) {
                activity = host.startNextActivity();
            }
        }
        // Without -Dseconds, or with a value that is not a number, Long.getLong falls back to 3.
        host.run(Duration.ofSeconds(Long.getLong("seconds", 3)));
        save(activity);
    }

    static void save(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Exact 1080x1920 specs make the image size independent of the emulated display. Measure
        // must run before layout, and layout before draw.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The first line names the captured activity's class, so the text file shows which screen
        // was reached.
        StringBuilder text = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        visibleText(root, text);
        Files.write(new File("target/start.txt").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        System.out.print(text);
    }

    private static void visibleText(View view, StringBuilder out) {
        // isShown is false when this view or any ancestor is not visible, so a hidden container
        // drops its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // Buttons and edit fields are TextView subclasses, so their text is listed too; empty
        // texts add no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
