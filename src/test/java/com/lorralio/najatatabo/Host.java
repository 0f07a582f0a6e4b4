package com.lorralio.najatatabo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part under Robolectric: the system's side of starting and binding the app's services.
 * A service runs once and gets each intent started for it, as on a device.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    final List<Intent> broadcasts = new ArrayList<>();
    final List<ActivityController<Audio573051>> activities = new ArrayList<>();
    private int startId;

    Host() {
        // The app's static state outlives a test under Robolectric; a new process has none.
        Audio573051_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putMap(Audio573051.AUDIO_CACHE_FILENAME, null);
    }

    /** The cache service, created and bound as the system does on the app's first bind. */
    AudioCacheService cache() {
        if (!services.containsKey(AudioCacheService.class)) {
            AudioCacheService service = (AudioCacheService) service(AudioCacheService.class).get();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, AudioCacheService.class), service.onBind(null));
        }
        return (AudioCacheService) services.get(AudioCacheService.class).get();
    }

    @SuppressWarnings("unchecked")
    ServiceController<? extends Service> service(Class<?> cls) {
        return services.computeIfAbsent(cls, c -> Robolectric.buildService((Class<Service>) c).create());
    }

    /** Starts the main screen, with the cache service it binds. */
    Audio573051 startApp() {
        cache();
        ActivityController<Audio573051> controller = Robolectric.buildActivity(Audio573051.class).setup();
        activities.add(controller);
        idle();
        return controller.get();
    }

    /** Ends the activities started, as the system does when the app is left: none hears a later test's broadcasts. */
    void finish() {
        for (ActivityController<Audio573051> controller : activities)
            controller.pause().stop().destroy();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers the next intent the app started to its service; false if there is none. */
    boolean startNext() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null)
            return false;
        deliver(intent);
        return true;
    }

    void deliver(Intent intent) {
        // Robolectric records the bind of the cache service, which carries no action, as a start.
        if (intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName()))
            return;
        try {
            service(Class.forName(intent.getComponent().getClassName())).get()
                    .onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the app, delivering the services it starts, until done holds. */
    void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            if (!startNext()) {
                idle();
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Records the app's local broadcasts of these actions in broadcasts. */
    void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The last recorded broadcast of the action, or null. */
    Intent heard(String action) {
        Intent found = null;
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(action))
                found = intent;
        return found;
    }

    static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
