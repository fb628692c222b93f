package com.lorvelin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Plays React Native's JS side for the tests and the example: calls the module and hears its events. */
class Js implements DeviceEventManagerModule.RCTDeviceEventEmitter {
    final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    final UpdaterModule module;
    /** The payloads of the progress events, in order. */
    final List<Map<?, ?>> progress = new CopyOnWriteArrayList<>();
    /** Runs on each progress event, on the module's worker thread. */
    volatile Consumer<Map<?, ?>> onProgress = event -> { };

    Js() {
        context.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, this);
        // As React Native does: the app's package hands over its modules, and JS calls one by name.
        module = (UpdaterModule) new UpdaterPackage().createNativeModules(context).stream()
                .filter(candidate -> candidate.getName().equals("TamanuUpdater")).findFirst().orElseThrow();
    }

    @Override
    public void emit(String eventName, Object data) {
        if (eventName.equals("tamanuUpdateProgress")) {
            progress.add((Map<?, ?>) data);
            onProgress.accept((Map<?, ?>) data);
        }
    }

    /** Delivers the main looper's work, as Android's main thread would, until done holds. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("waited 30 s in vain");
            Thread.sleep(10);
        }
    }

    /** Waits until the module starts an activity. */
    static Intent nextStartedActivity() throws InterruptedException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = app.getNextStartedActivity()) != null);
        return started[0];
    }

    /** Calls a module method and waits until its promise settles. */
    Call call(Consumer<Promise> method) throws InterruptedException {
        return start(method).await();
    }

    Call start(Consumer<Promise> method) {
        Call call = new Call();
        method.accept(call);
        return call;
    }

    /** A JS promise: resolved with a value, or rejected with a code and message. */
    static final class Call implements Promise {
        private final CountDownLatch settled = new CountDownLatch(1);
        Object value;
        String code;
        String message;

        @Override
        public void resolve(Object value) {
            this.value = value;
            settled.countDown();
        }

        @Override
        public void reject(String code, String message) {
            reject(code, message, null);
        }

        @Override
        public void reject(String code, String message, Throwable throwable) {
            this.code = code;
            this.message = message;
            settled.countDown();
        }

        boolean isSettled() {
            return settled.getCount() == 0;
        }

        /** Waits until the promise settles, delivering the install result broadcasts meanwhile. */
        Call await() throws InterruptedException {
            idleUntil(this::isSettled);
            return this;
        }

        @Override
        public String toString() {
            return code == null ? "resolved " + value : "rejected " + code + ": " + message;
        }
    }
}
