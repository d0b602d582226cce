package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Stands in for Android's running of an app's services, which Robolectric only records: while the
 * main looper goes, the services the app starts are created and handed each start, and those it
 * stops, or that stop themselves, are destroyed. A run calls install() first.
 */
public final class Services {
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static int starts;

    private Services() {}

    /** Destroys what an earlier run left and starts watching this run's services. */
    public static void install() {
        stopAll();
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override public void run() {
                poll();
                main.postDelayed(this, 100);
            }
        });
    }

    public static void stopAll() {
        for (ServiceController<? extends Service> c : running.values()) c.destroy();
        running.clear();
    }

    @SuppressWarnings("unchecked")
    private static void poll() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent i; (i = app.getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            ServiceController<? extends Service> c = running.get(name);
            try {
                if (c == null) running.put(name, c = Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(name), i).create());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            c.withIntent(i).startCommand(0, ++starts);
        }
        for (Intent i; (i = app.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> c = running.remove(i.getComponent().getClassName());
            if (c != null) c.destroy();
        }
        running.values().removeIf(c -> {
            if (!shadowOf(c.get()).isStoppedBySelf()) return false;
            c.destroy();
            return true;
        });
    }
}
