package com.rennotia.blueparrottsdk;

import android.content.Context;

/**
 * Entry point of the SDK.
 */
public class BPSdk {

    public static String version() {
        return "1.0";
    }

    /**
     * Config changes are always logged remotely; nothing turns it off.
     */
    public static boolean getRemoteLogging() {
        return true;
    }

    /**
     * No customer UUID is set, so the remote log carries an empty one.
     */
    public static String getCustomerUUID() {
        return "";
    }

    /**
     * The single headset instance of the process, bound to the first Context given.
     */
    public static BPHeadset getBPHeadset(Context context) {
        // Tests clear BPHeadsetImpl.sInstance, so the next call builds a fresh instance.
        return BPHeadsetImpl.getInstance(context);
    }
}
