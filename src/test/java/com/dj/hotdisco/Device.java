/*
 * Keeps one ServiceController per service class name, created on first request, so tests, screens
 * and delivered intents all reach the same instance. The constructor makes the player and hands
 * its binder to Robolectric's bindService. pump drains the started-service queue into those same
 * instances. A service built outside service() is not in the map, so pump would create a second
 * instance for its intents.
 */
package com.dj.hotdisco;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does what Android does for the app's services under Robolectric: binding one of them hands over
 * the binder of a real, created instance, and pump() delivers each startService intent to that
 * instance's onStartCommand, running the main looper until nothing is left to do.
 */
public class Device {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keys are class names, matching the component class names that pump reads from intents.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Shared across all services and pumps, so each delivery gets a distinct start id, counting
     * from 1.
     */
    private int startId;

    /** The screens bind only the player service: any bindService hands over its binder. */
    public Device() {
        // every data source decodes as a three-second track
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(3000, 0);
            }
        });
        // The player is created here so that binding works before any screen starts.
        Service player = service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), player.onBind(new Intent(app, AudioService.class)));
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        return (T) service(type.getName());
    }

    private Service service(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                // create() runs onCreate once. Every later request for the same class returns that
                // instance.
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(className, e);
            }
            services.put(className, controller);
        }
        return controller.get();
    }

    /** Delivers the started services' intents and runs the main looper, for up to millis ms. */
    public void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowApplication shadow = shadowOf(app);
            Intent intent;
            // Drains the queue completely, including intents started by the deliveries made in
            // this same loop.
            while ((intent = shadow.getNextStartedService()) != null) {
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            }
            // Runs due main-looper tasks, then sleeps 20 ms so background threads can progress. As
            // a do-while, even a call with 0 ms makes one full pass.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the pump early without rethrowing.
                return;
            }
        } while (System.currentTimeMillis() < end);
    }
}
