/*
 * Provides empty bodies for all fourteen IBPHeadsetListener callbacks and keeps no state. A
 * subclass overrides only what it records; in BPHeadsetTest the listener keeps connect, values and
 * tap events, while button down, long press and proximity changes fall through to these no-ops.
 */
package com.rennotia.blueparrottsdk;

/**
 * Does nothing on every event, so a listener overrides only the events it needs.
 */
public class BPHeadsetListener implements IBPHeadsetListener {
    @Override
    public void onButtonDown(int button) {
    }

    @Override
    public void onButtonUp(int button) {
    }

    @Override
    public void onConnect() {
    }

    @Override
    public void onConnectFailure(int errorCode) {
    }

    @Override
    public void onConnectProgress(int status) {
    }

    @Override
    public void onDisconnect() {
    }

    @Override
    public void onDoubleTap(int button) {
    }

    @Override
    public void onEnterpriseValuesRead() {
    }

    @Override
    public void onLongPress(int button) {
    }

    @Override
    public void onModeUpdate() {
    }

    @Override
    public void onModeUpdateFailure(int status) {
    }

    @Override
    public void onProximityChange(int proximity) {
    }

    @Override
    public void onTap(int button) {
    }

    @Override
    public void onValuesRead() {
    }
}
