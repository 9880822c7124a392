package com.renrevia.gasentradangdutofflineterpopulerbonussuper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the tests: hands each started intent to the running instance of its
 * service (creating one when there is none), waits for IntentService workers, and records every
 * local broadcast it is asked to hear.
 */
final class ServiceHost {

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    ServiceHost(String... actions) {
        // statics outlive Robolectric's application between tests
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = running.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            running.put(cls, controller);
        }
        return (T) controller.get();
    }

    void destroy(Class<? extends Service> cls) {
        running.remove(cls).destroy();
    }

    /**
     * Hands the intent to its service's onStartCommand, as the system does, and with waitForWorker
     * waits until an IntentService has handled it.
     */
    @SuppressWarnings("unchecked")
    void deliver(Intent intent, boolean waitForWorker) {
        try {
            Service service = service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
            service.onStartCommand(intent, 0, ++startId);
            if (waitForWorker && service instanceof IntentService) {
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    Intent nextStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Runs every service that was started, and every one that those start, to the end.
     */
    void run() {
        Intent intent;
        while ((intent = nextStarted()) != null) {
            deliver(intent, true);
        }
    }

    void await(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    Intent broadcast(String action) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                return intent;
            }
        }
        return null;
    }
}
