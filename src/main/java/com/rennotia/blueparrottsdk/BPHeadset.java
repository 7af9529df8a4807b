package com.rennotia.blueparrottsdk;

import java.util.Map;

/**
 * The headset as an app sees it; BPSdk.getBPHeadset hands out the single instance.
 */
public interface BPHeadset {
    void addListener(IBPHeadsetListener l);

    void removeListener(IBPHeadsetListener l);

    void connect();

    /**
     * Method 0 tries classic and may fall back to BLE, 1 is classic only, 2 is BLE only.
     */
    void connect(int method);

    boolean connected();

    void disconnect();

    void enableSDKMode();

    void disableSDKMode();

    boolean sdkModeEnabled();

    boolean enterpriseValuesRead();

    boolean valuesRead();

    void setAppMode(String key, String name, String pn);

    void setConfigValue(Integer key, String value);

    void setMuteMode();

    /**
     * The headset keeps at most 20 digits, so "5551234567890123456789" (22 digits) reads back as
     * "55512345678901234567".
     */
    void setSpeedDialMode(String number);

    void setCustomMode(int modeIn);

    void setBondableOverBREDR(boolean bondable);

    String getAppKey();

    String getAppName();

    int getBondable();

    String getConfigValue(Integer key);

    Map<Integer, String> getConfigValues();

    /**
     * This is 1 after a classic connect and 2 after a BLE one, matching the methods of
     * connect(int).
     */
    int getConnectedMethod();

    int getConnectedState();

    String getFirmwareVersion();

    String getFriendlyName();

    String getMacAddress();

    int getMode();

    /**
     * The form depends on the link: the same headset reads "0029" over classic and "29" over BLE.
     */
    String getModel();

    int getProximityState();

    String getSpeedDialNumber();
}
