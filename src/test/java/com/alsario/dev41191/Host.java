package com.alsario.dev41191;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** The host's part in the tests: runs started services and the main looper. */
final class Host {

    private Host() {
    }

    /** A new LocalBroadcastManager for each test, so no receiver of an earlier test hears it. */
    static void newBroadcastManager() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work done on other threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the service that the app started first of those not run yet. */
    @SuppressWarnings("unchecked")
    static void runStartedService() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Class<? extends IntentService> started = (Class<? extends IntentService>)
                Class.forName(intent.getComponent().getClassName());
        Robolectric.buildIntentService(started, intent).create().handleIntent();
        idle();
    }
}
