/*
 * Declares fourteen callbacks: button gestures carry a button code, failures carry a status or
 * error code, and the rest mark connection, value-read and mode-update milestones with no
 * argument.
 */
package com.rennotia.blueparrottsdk;

/**
 * Headset events, as BPHeadsetCallbacks delivers them on the listeners' thread.
 */
public interface IBPHeadsetListener {
    void onButtonDown(int button);

    void onButtonUp(int button);

    void onConnect();

    void onConnectFailure(int errorCode);

    void onConnectProgress(int status);

    void onDisconnect();

    void onDoubleTap(int button);

    void onEnterpriseValuesRead();

    void onLongPress(int button);

    void onModeUpdate();

    void onModeUpdateFailure(int status);

    void onProximityChange(int proximity);

    void onTap(int button);

    void onValuesRead();
}
