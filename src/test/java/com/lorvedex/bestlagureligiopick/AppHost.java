package com.lorvedex.bestlagureligiopick;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Android's part for the app under Robolectric, which only records what the app starts: runs the services the app
 * starts, hands the bound services to their clients, and gives every MediaPlayer source a length.
 */
final class AppHost {
    static final int TRACK_MILLIS = 60000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> running = new HashMap<>();
    /** The intents the app binds with; Robolectric records a bind as a start too, which Android does not. */
    private final Intent[] bindIntents = {
            new Intent("com.lorvedex.bestlagureligiopick.audio.action.START", null, app, AudioService.class),
            new Intent(app, AudioCacheService.class)};
    private int startId;

    AppHost() {
        // Every source has a 60000 ms length and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        for (Intent bind : bindIntents) {
            // Binds get the onBind of the single shared instance, so a bound client and later
            // starts reach the same service object.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                    service(bind.getComponent().getClassName()).onBind(bind));
        }
    }

    /** The running instance of a service, created on first use. */
    <T extends Service> T service(Class<T> type) {
        return type.cast(service(type.getName()));
    }

    private Service service(String className) {
        Service service = running.get(className);
        if (service == null) {
            // Created once per class and kept for the life of this host; it is never destroyed
            // here.
            service = Robolectric.buildService(serviceClass(className)).create().get();
            running.put(className, service);
        }
        return service;
    }

    private static Class<? extends Service> serviceClass(String className) {
        try {
            return Class.forName(className).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean isBind(Intent intent) {
        for (Intent bind : bindIntents) {
            if (bind.filterEquals(intent)) return true;
        }
        return false;
    }

    /** Runs the main looper and every service start the app asks for, until nothing is left to do. */
    void run() {
        // Idles first, so starts the app posts to the main looper are recorded before the queue is
        // read.
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String className = intent.getComponent().getClassName();
            Class<? extends Service> type = serviceClass(className);
            // A bind Robolectric also recorded as a start is dropped, so onStartCommand is not
            // called for it.
            if (isBind(intent)) {
                continue;
            } else if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create()
                        .handleIntent().destroy();
            } else {
                service(className).onStartCommand(intent, 0, ++startId);
            }
            // A start can post work or start more services; the loop goes on until none is left.
            ShadowLooper.idleMainLooper();
        }
    }
}
