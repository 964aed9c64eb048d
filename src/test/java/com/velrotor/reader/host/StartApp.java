package com.velrotor.reader.host;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import contentserver.ContentServer;

/**
 * Host only: starts the app the way a device does. The content server (stubs/server) comes up,
 * the manifest's launcher activity starts, each activity it starts is followed, and what shows is
 * drawn to target/start-app-START-N-Name.png. Run with
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1000dp")
public class StartApp {

    /** The first start and a later one (a device keeps the app's data in between). */
    @Test
    public void start() throws Exception {
        startServer();
        // The second start finds the database and preferences of the first, as a device keeps them
        // between launches.
        for (int start = 1; start <= 2; start++) {
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            assertNotNull("no launcher activity in the manifest", intent);
            // At most five activities are followed per start, so activities that keep starting
            // each other cannot loop forever.
            for (int n = 0; intent != null && n < 5; n++) {
                Activity activity = launch(intent);
                System.out.println("StartApp: start " + start + ": " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
                // A finishing activity, one that only passes on to another, is not drawn.
                if (!activity.isFinishing()) {
                    System.out.println("StartApp: screenshot " + screenshot(activity, "start-app-" + start + "-" + n + "-" + activity.getClass().getSimpleName()));
                }
                intent = shadowOf(activity).getNextStartedActivity();
                if (intent == null && !activity.isFinishing()) {
                    // A splash ad shows for a while
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                    intent = shadowOf(activity).getNextStartedActivity();
                }
            }
        }
    }

    public static void startServer() throws IOException {
        ContentServer.start(ContentServer.DEFAULT_PORT);
    }

    /** Starts what the splash screen opens, once a splash ad has had its time. */
    public static Activity afterSplash(Activity splash) throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return launch(shadowOf(splash).getNextStartedActivity());
    }

    /** Starts the activity the intent names and lets its background work settle. */
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible, so the decor view is laid
        // out before a screenshot.
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper until the background tasks (server requests) have been quiet for a while. */
    public static void settle() {
        // The cast lets the active count and the queue of AsyncTask's pool be read.
        final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        final long deadline = System.currentTimeMillis() + 60000;
        // Quiet means 20 rounds in a row, each 50 ms of looper time plus 50 ms of sleep, with no
        // running or queued task; the 60 s deadline ends the wait even if tasks never stop.
        for (int quiet = 0; quiet < 20 && System.currentTimeMillis() < deadline; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early.
                return;
            }
            quiet = tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty() ? 0 : quiet + 1;
        }
    }

    public static File screenshot(Activity activity, String name) throws IOException {
        View view = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a width or height of 0, so the view must already be laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which under Maven is the module, hence
        // target/.
        File file = new File("target", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsoluteFile();
    }
}
