package com.torsaVex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.torsaVex.android.network.HttpUtil;
import com.torsaVex.android.upgrade.UpgradeManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import stubs.StandInBackend;

/** The phone's part in tests and in the start: the launcher, the system starting activities, time passing. */
public final class Phone {

    private Phone() {
    }

    /** Starts the stand-in backend, then the manifest's launcher activity as a phone's launcher does. */
    public static Activity launch() {
        StandInBackend.start();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        return start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg));
    }

    /** Creates, starts and resumes the activity the intent names, then lets its requests finish. */
    public static Activity start(Intent intent) {
        try {
            // The intent must name a component; its class name picks the activity class.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs create, start, post-create, resume and visible in order.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the app's activity that it asked for last, as the system does; null when it asked for none. */
    public static Activity next() {
        Intent intent = null;
        // Robolectric hands the started intents back newest first.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            // Keeps the first intent with a component, which is the newest; the rest are drained
            // so the next call starts clean.
            intent = intent != null || i.getComponent() == null ? intent : i;
        }
        return intent == null ? null : start(intent);
    }

    /** A running screen to open a page from: with target SDK 23, only an activity may start one without a new task. */
    public static Activity caller() {
        // A plain Activity, so none of the app's own start-up code runs.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Waits for HttpUtil's workers and runs what they posted to the main looper, until both are quiet. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) HttpUtil.getExecutor();
        // With every worker started, a request is queued or counted active, bar the instant a worker takes
        // it from the queue: quiet counts only when seen twice.
        pool.prestartAllCoreThreads();
        long end = System.currentTimeMillis() + 15000;
        for (int quiet = 0; quiet < 2; ) {
            shadowOf(Looper.getMainLooper()).idle();
            // A looper task can queue requests and a worker can post to the looper, so all three
            // must be idle together.
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("requests still running after 15 s");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and stops waiting.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Lets the given time pass on the main looper (count-downs), settling requests on the way. */
    public static void pass(long millis) {
        // Steps of 500 ms: 3000 gives six steps, and 1200 rounds up to three steps, which is 1500
        // ms.
        for (long t = 0; t < millis; t += 500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            settle();
        }
    }

    /**
     * What a new process starts without: the singletons that tests in one JVM would otherwise share
     * (the local broadcast receivers of earlier tests' screens, the upgrade manager's signature check).
     */
    public static void newProcess() {
        try {
            for (Class<?> type : new Class<?>[]{LocalBroadcastManager.class, UpgradeManager.class}) {
                for (Field field : type.getDeclaredFields()) {
                    // Only static fields of the class's own type, that is the cached instance, are
                    // cleared to null.
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                        // The cached fields are private, so access has to be opened before set.
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity's title as its title bar shows it. */
    public static String title(Activity activity) {
        TextView title = activity.findViewById(R.id.title_text);
        // An absent title bar or an empty title text falls back to the activity's own title.
        return title == null || title.getText().length() == 0 ? String.valueOf(activity.getTitle()) : String.valueOf(title.getText());
    }
}
