/*
 * Drives the app under Robolectric by following Activity starts breadth first. Each Activity taken
 * from the queue is built, run and snapshotted, and every explicit Intent it started is queued in
 * turn. Intents without a component are only printed. At most 10 Activities are shown, so a chain
 * that keeps starting new screens still ends.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part of a start: launches the manifest's launcher Activity with an Intent made from
 * -Dopen (nothing, a file path or a URI), runs the main looper as a device would for -Dseconds,
 * and for each Activity that comes up prints its class and extras and writes target/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Only launcher Activities of the app's own package are found, and the first match is the
        // one launched.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            System.out.println("no launcher Activity in the manifest");
            return;
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String open = System.getProperty("open", "");
        Intent intent = new Intent(main);
        if (!open.isEmpty()) {
            // A path that exists on the host becomes a file: URI; anything else is parsed as a URI
            // exactly as given.
            Uri data = new File(open).exists() ? Uri.fromFile(new File(open)) : Uri.parse(open);
            // The VIEW intent replaces main and so drops the launcher category, but setClassName
            // below still sends it to the launcher Activity.
            intent = new Intent(Intent.ACTION_VIEW, data);
        }
        intent.setClassName(RuntimeEnvironment.getApplication(), found.get(0).activityInfo.name);
        // Defaults to 8 seconds of main-looper time.
        long seconds = Long.getLong("seconds", 8L);
        Deque<Intent> pending = new ArrayDeque<>();
        pending.add(intent);
        int shown = 0;
        while (!pending.isEmpty() && shown < 10) {
            Intent next = pending.poll();
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // setup drives the Activity through create, start, resume and visible before the loop
            // runs.
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            shown++;
            Bundle extras = next.getExtras();
            System.out.println("Activity " + type.getName() + " data=" + next.getData() + " extras=" + describe(extras));
            // Each step advances the main looper by 100 ms, so 8 seconds give 80 steps. The real
            // 20 ms sleep gives pool threads time to post back. The loop stops early once the
            // Activity finishes.
            for (long step = 0; step < seconds * 10 && !activity.isFinishing(); step++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                // Step 15 comes after 1.6 s of looper time, so a screen that changes within the
                // run is still captured early. The final snapshot writes the same file and
                // replaces this one.
                if (step == 15) {
                    snapshot(activity, shown);
                }
            }
            snapshot(activity, shown);
            Intent started;
            // Drains, in order, every start the Activity made.
            while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
                if (started.getComponent() != null) {
                    pending.add(started);
                } else {
                    System.out.println("started outside the app: " + started + " extras=" + describe(started.getExtras()));
                }
            }
            // A result is printed only for an Activity that is finishing and set a result Intent.
            if (activity.isFinishing() && shadowOf(activity).getResultIntent() != null) {
                System.out.println("result " + shadowOf(activity).getResultCode() + " " + describe(shadowOf(activity).getResultIntent().getExtras()));
            }
        }
    }

    private static String describe(Bundle extras) {
        if (extras == null) {
            return "{}";
        }
        StringBuilder sb = new StringBuilder("{");
        for (String key : extras.keySet()) {
            // A length above 1 means an entry already follows the opening brace, so commas go only
            // between entries.
            sb.append(sb.length() > 1 ? ", " : "").append(key).append('=').append(extras.get(key));
        }
        return sb.append('}').toString();
    }

    private static void snapshot(Activity activity, int index) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A window that was never laid out has no size and cannot be drawn.
        if (root.getWidth() <= 0 || root.getHeight() <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must exist or
        // FileOutputStream throws.
        File file = new File("target", index + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  window: " + file);
    }
}
