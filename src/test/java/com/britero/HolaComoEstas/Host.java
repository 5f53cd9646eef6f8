package com.britero.HolaComoEstas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Does for the app what the system does on a device: connects the player that the screen binds
 * and runs the services that the app starts. Robolectric's MediaPlayer stands for the device's
 * audio, each stream an hour long.
 */
final class Host {
    /**
     * A single application object, so services, bindings and broadcasts all share one context.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    final AudioService player;

    /**
     * Each test is a new process to the app: the broadcast manager of an earlier test, and the
     * screens still registered with it, are dropped.
     */
    Host() {
        try {
            // Setting the static instance to null makes the next getInstance build a new manager
            // for this test.
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // MediaInfo takes duration then preparation delay: 3600000 ms is one hour, and 0 means
        // prepare completes without moving the clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // Built before binding so that binding and every start reach this same instance.
        player = service(AudioService.class).get();
        // The screen's bindService gets the binder of the kept player, not a second AudioService.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), player.onBind(null));
    }

    /**
     * The running instance of a service, created on first use, as the system keeps one.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> ServiceController<T> service(Class<T> type) {
        // Keyed by class name, so starting a service again reuses the instance created on first
        // use.
        return (ServiceController<T>) services.computeIfAbsent(type.getName(),
                name -> Robolectric.buildService(type).create());
    }

    /**
     * Runs every intent the app has started until none is left, each service's worker included,
     * and delivers what they broadcast.
     */
    void run() {
        // Idles first so intents started from queued main-looper tasks are in the queue before
        // draining.
        idle();
        Intent intent;
        // A started service may start others; the loop ends only when the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            start(intent);
        }
    }

    void start(Intent intent) {
        try {
            ServiceController<? extends Service> controller = service(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            // Every start uses flags 0 and start id 1.
            controller.withIntent(intent).startCommand(0, 1);
            // An IntentService handles the intent on its worker looper, which runs only when idled
            // here.
            if (controller.get() instanceof IntentService) {
                shadowOf(worker((IntentService) controller.get())).idle();
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Delivers on the main looper what the worker posted, local broadcasts included.
        idle();
    }

    /**
     * The looper of an IntentService's worker thread.
     */
    static Looper worker(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
