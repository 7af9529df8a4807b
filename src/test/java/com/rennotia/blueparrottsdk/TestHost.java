package com.rennotia.blueparrottsdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standins.HeadsetProfileShadow;

/**
 * What the tests' app does before each test: grants the Bluetooth permissions that the user would,
 * and starts from a fresh headset instance with no headset connected.
 */
public class TestHost {
    public static Application start() {
        // Resetting the package-private singleton makes getBPHeadset bind a new instance to this
        // test's application.
        BPHeadsetImpl.sInstance = null;
        // This drops headsets connected by an earlier test.
        HeadsetProfileShadow.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        return app;
    }

    /** Runs the main looper for the given time. */
    public static void runFor(long millis) {
        // idleFor advances the looper clock and runs the tasks due, so timeouts fire without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
