/*
 * Connects to a headset over Bluetooth Classic or Bluetooth LE, sends it button-mode and
 * enterprise settings, and reports its events to registered listeners. On Classic, commands go out
 * as vendor-specific result codes through the headset profile proxy, and replies come back as
 * vendor headset event broadcasts handled by BTReceiver. On BLE, GATT operations wait in a queue
 * and run one at a time, and each GATT callback takes the next one through handleNextOperation.
 * connect waits for the headset profile, then picks a transport; with method 0 a Classic timeout
 * can fall back to BLE. Both paths share fields such as connectedState, mode, appKey and
 * configValues, which the getters read, and two timeout handlers end requests that get no reply.
 */
package com.rennotia.blueparrottsdk;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.ArrayMap;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getInstance keeps one instance in sInstance, so all callers share one connection state, one
 * operation queue and one set of listeners.
 */
class BPHeadsetImpl implements BPHeadsetInt, BPHeadset {


    /**
     * Holds a JSON array of objects with mode and name fields, which getMoreFeatureName searches
     * to caption modes outside 0 to 3.
     */
    public static final String PREF_KEY_VXI_MORE_FEATURES = "pref_key_vxi_more_features";
    /**
     * Created on the first getInstance call and then reused, so the context passed on that first
     * call is the one kept.
     */
    protected static BPHeadsetInt sInstance;
    protected static final String TAG = BPHeadsetImpl.class.getName();
    /**
     * The button mode, written by the BLE mode characteristic read or by the Classic MODE event;
     * getModeCaption and getSelectedDescription turn it into text.
     */
    protected int mode;
    protected String appKey;
    protected String speedDialNumber;
    protected String appName;
    protected String model;
    protected String headsetPbVersion;
    protected String friendlyName;
    protected String macAddress;
    protected Context context;
    protected Handler handler;
    protected int pendingValue = -1;
    /**
     * Set to 0 after failures and disconnects, 1 while connect runs, 2 once connected (the only
     * value connected() accepts) and 3 while disconnect waits; all writes go through
     * setConnectedState.
     */
    protected int connectedState = 0;
    /**
     * Stays -1 until the headset reports a value; connectWithMethod sets bondable and
     * proximityState back to -1 on every connect.
     */
    protected int bondable = -1;
    protected int proximityState = -1;
    protected String firmwareVersion = "";
    private BluetoothDevice headsetDevice;
    BluetoothHeadset headsetProfile = null;
    /**
     * Matched against the whole device name; a headset with one of these names is refused with
     * failure code 7 on both the Classic and the BLE path.
     */
    private static final String[] oldFirmwareNames = {
            "Vxi Redline",
            "Redline",
            "VXi B350-XT ver. 1.0",
            "VXi B350-XT ver. X801p",
            "VXi B350-XT ver. 2.0",
            "VXi B350-XT ver. 2.1",
            "VXi B350-XT ver. 2.2",
            "B350v23",
            "B350v24",
            "B350v25",
            "B350v26",
            "B350v27",
            "B350v28",
            "B350v29"
    };

    /**
     * Compared with the first 8 characters of a device address, which is three octets with their
     * colons, when findBestHeadsetMatch ranks headsets.
     */
    private static final String[] vendorMacPrefixes = {"3C:68:16", "00:25:52"};
    /**
     * Methods 0 and 1 start with Classic and 2 goes straight to BLE; only 0 lets a Classic timeout
     * switch to BLE.
     */
    protected int connectMethod = 0;
    /** When connect was called; connectWithMethod waits up to 8 s from then. */
    private long connectStartTime;
    /**
     * Every public setter picks its transport from this flag; connectBLE and a GATT connect set
     * it, and connectClassic clears it.
     */
    protected boolean bleMode = false;
    /**
     * Null while nothing is registered, so registerClassicReceivers registers only once until
     * unregisterClassicReceivers clears it.
     */
    private BroadcastReceiver classicReceiver = null;
    private BluetoothGatt gatt;
    String partnerPackage = "";
    private IntentFilter classicIntentFilter;
    private BPHeadsetCallbacks callbacks;
    /**
     * Maps each enterprise key to its value, filled by enterprise characteristic reads on BLE and
     * ENTKEY events on Classic, and cleared on each connect.
     */
    protected Map<Integer, String> configValues = new ArrayMap<>();
    private boolean valuesRead = false;
    private boolean enterpriseValuesReadFlag = false;
    /**
     * Together with lastEventTime, lets BTReceiver drop an identical vendor event that repeats
     * within 250 ms.
     */
    String lastEvent = "";
    long lastEventTime = 0;
    /**
     * new Handler() binds to the looper of the thread that builds this object, so Classic timeouts
     * run on that thread.
     */
    private Handler classicTimeoutHandler = new Handler();
    private boolean scanning = false;
    private Handler bleTimeoutHandler = new Handler();
    private BluetoothLeScanner bleScanner;

    private BPHeadsetOperationQueueInt operationQueue = new BPHeadsetOperationQueueInt();
    /** True while an operation taken from the queue awaits its GATT callback. */
    private boolean operationInProgress = false;
    /**
     * Chooses how a timeout reports: as a mode update failure when true, as a connect failure
     * otherwise.
     */
    boolean modeChangePending;
    /**
     * Set by requestStateUpdate; it decides whether ENDSTATE or ENDENTSTATE is the event that
     * calls onModeUpdate.
     */
    boolean enterpriseUpdate = false;
    boolean workProfileBug = false;

    /**
     * startBleScan and each handleNextOperation that takes an operation post this for 23 s, so
     * running it means no GATT callback or scan result came in time.
     */
    private Runnable bleTimeoutTask = new Runnable() {
        @Override
        public void run() {
            setConnectedState(3);
            Log.d(TAG, "Timed out - killing operations mBLEKillOperations");
            // Queued operations are dropped before disconnecting, so no late callback starts
            // another request on a closing link.
            operationQueue.clear();
            disconnect();
            if (modeChangePending) {
                Log.d(TAG, "calling onModeUpdateFailure");
                callbacks.onModeUpdateFailure(3);
            } else {
                Log.d(TAG, "calling onConnectFailure");
                callbacks.onConnectFailure(10);
            }
        }
    };

    private Runnable classicTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // A timeout left over from a Classic attempt does nothing once BLE has taken over.
            if (bleMode) {
                return;
            }
            Log.d(TAG, "Timed out - killing operations mClassicKillOperations");
            if (modeChangePending) {
                callbacks.onModeUpdateFailure(3);
            } else {
                Log.d(TAG, "mClassicKillOperations We are at 1 with connectMethod" + connectMethod + "  for device " + (headsetDevice != null ? headsetDevice.getName() : "null"));
                // With the default method 0 and a name outside the XT list, the timeout hands over
                // to BLE and returns before disconnect, so the BLE attempt is not torn down.
                if (connectMethod == 0 && !isXtSeries()) {
                    Log.d(TAG, "mClassicKillOperations 2 - calling connectBLE from mClassicKillOperations");
                    connectBLE();
                    return;
                }
                Log.d(TAG, "mClassicKillOperations 3");
                setConnectedState(0);
                callbacks.onConnectFailure(10);

            }
            // Reached for a mode failure and for a final connect failure; disconnect tears down 1
            // s later.
            disconnect();
        }
    };

    /**
     * Protected so that callers go through getInstance; the state starts at 0 and the listener
     * list starts empty.
     */
    protected BPHeadsetImpl(Context context) {
        Log.d(TAG, "Creating BPHeadsetImpl object " + BPSdk.version());
        this.context = context;
        connectedState = 0;
        handler = new Handler();
        bleMode = false;
        callbacks = new BPHeadsetCallbacks();

        // The scan callback needs the LE scanner classes from API 21; below that scanCallback
        // stays null and connectBLE refuses with code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setUpScanCallback();
        }
    }

    /**
     * Safely retrieves a {@link Integer} from {@link SharedPreferences} with a default value.
     */
    private static int getIntPref(Context context, String intKey, int defaultValue) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(intKey, defaultValue);
    }

    /**
     * synchronized so two first callers cannot create two instances; contexts passed on later
     * calls are ignored.
     */
    synchronized static BPHeadsetInt getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BPHeadsetImpl(context);
        }
        return sInstance;
    }

    private static String getLaunchAppName(Context context) {
        return getStringPref(
                context,
                "pref_key_vxi_launch_app_name",
                ""
        );
    }

    /**
     * Returns the name of the first array entry whose mode equals featureMode, where a missing
     * mode counts as -1; an empty preference, no match or unparsable JSON all give Unknown.
     */
    private static String getMoreFeatureName(Context context, int featureMode) {
        String moreFeaturesJson = getStringPref(
                context,
                PREF_KEY_VXI_MORE_FEATURES,
                ""
        );
        if (! moreFeaturesJson.equals("")) {
            try {
                // reconstruct the features arrays
                JSONArray arr = new JSONArray(moreFeaturesJson);
                for (int j = 0; j < arr.length(); j++) {
                    JSONObject featureObj = arr.getJSONObject(j);
                    int mode = featureObj.optInt("mode", - 1);
                    if (mode == featureMode) {
                        return featureObj.optString("name");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "Unknown";
    }

    /**
     * Safely retrieves a {@link String} from {@link SharedPreferences} with a default value.
     */
    private static String getStringPref(Context context, String stringKey, String defaultValue) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(stringKey, defaultValue);


    }

    /**
     * Turns model 41 into 29 and passes any other string through; the Classic MODEL handler then
     * pads the result to four characters.
     */
    private String normalizeModel(String headsetModel) {
        Log.d("headsetmodel", "headsetmodel:" + headsetModel + ".");
        String model = headsetModel;
        if (headsetModel.equals("41")) {
            model = "29";
        }
        return model;
    }

    /**
     * Waits up to 8 s from the connect call for a connected headset profile, checking again every
     * 100 ms from the main looper without blocking it, then clears all headset values from the
     * previous connection before starting.
     */
    private void connectWithMethod(final int method) {

        // Wait up to 8 seconds for the headset profile to report connected
        boolean foundIt = false;
        // Past the 8 s window the check is skipped and the connect goes ahead with foundIt false,
        // so a missing profile connection delays the connect but does not stop it.
        if (SystemClock.uptimeMillis() - connectStartTime < 8 * 1000) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                foundIt = BluetoothProfile.STATE_CONNECTED == adapter.getProfileConnectionState(BluetoothProfile.HEADSET);
            }
            if (! foundIt) {
                // Retrying by posting to the main looper instead of sleeping keeps that thread
                // free; a profile that connects 1.3 s after connect is seen about 13 posts later.
                new Handler(Looper.getMainLooper()).postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                connectWithMethod(method);
                            }
                        },
                        100
                );
                return;
            }
        }
        Log.d(TAG, "Time spent waiting= " + (SystemClock.uptimeMillis() - connectStartTime) + " and headset found is " + foundIt);
        this.connectMethod = method;
        // Leaves mode, appKey, appName, model and speedDialNumber as they were; the new connection
        // overwrites them as its reads or events arrive.
        configValues.clear();
        proximityState = - 1;
        firmwareVersion = "";
        friendlyName = "";
        bondable = - 1;
        valuesRead = false;
        enterpriseValuesReadFlag = false;

        Log.d(TAG, "connect called with connectMethod " + this.connectMethod);
        // A method value outside 0 to 2 matches no case, so nothing starts and connectedState
        // keeps the 1 that connect set.
        switch (this.connectMethod) {
            case 0:
            case 1:
                connectClassic();
                return;
            case 2:
                Log.d(TAG, "fail reason - calling connectBLE from connect()");
                connectBLE();
                return;
        }
    }

    /**
     * From API 31 BLE needs the scan and connect permissions, and before that fine location; a
     * missing permission gives code 11 and an API below 21 gives code 1, both with state 0.
     */
    private void connectBLE() {
        Log.d(TAG, "in connectBLE");
        bleMode = true;
        modeChangePending = false;
        if (!hasBLEPermission()) {
            Log.d(TAG, "BLE Connect requires permission");
            setConnectedState(0);
            callbacks.onConnectFailure(11);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.d(TAG, "Android verison ok - connect");
            connectBLEDoIt();
        } else {
            Log.d(TAG, "Requires Android update");
            setConnectedState(0);
            callbacks.onConnectFailure(1);
        }
    }

    /**
     * Asks for the headset profile proxy; the result arrives in onServiceConnected, which either
     * starts the vendor init exchange or reports a failure code. A missing connect permission
     * gives 12, an API below 19 gives 1, and a missing or disabled adapter gives 2.
     */
    private void connectClassic() {
        workProfileBug = false;
        if (!hasClassicPermission()) {
            Log.d(TAG, "Classic Connect requires BLUETOOTH_CONNECT in Android 12+");
            setConnectedState(0);
            callbacks.onConnectFailure(12);
            return;
        }
        // Without this, a timeout left from an earlier attempt could fire in the middle of this
        // one.
        cancelClassicTimeout();
        Log.d(TAG, "In connectClassic()");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            callbacks.onConnectFailure(1);
            return;
        }
        bleMode = false;
        modeChangePending = false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) {
            adapter.getProfileProxy(
                    context,
                    new BluetoothProfile.ServiceListener() {
                        @Override
                        public void onServiceConnected(
                                int profile,
                                BluetoothProfile proxy
                        ) {
                            Log.d(TAG, "In onServiceConnected()");
                            headsetProfile = null;
                            Log.d(TAG, "getConnectedDevices()" + proxy.getConnectedDevices().size());
                            int deviceCount = proxy.getConnectedDevices().size();
                            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                            boolean headsetConnected = adapter != null
                                    && BluetoothProfile.STATE_CONNECTED == adapter.getProfileConnectionState(BluetoothProfile.HEADSET);
                            // No connected device even though the headset profile reports
                            // connected is treated as a work profile that cannot see the headset.
                            // Receivers are still registered so vendor events can arrive, and
                            // workProfileBug stops disconnectClassic from reporting a disconnect.
                            // Outside a work profile no headset was found.
                            if (deviceCount == 0 && headsetConnected) {
                                // A work profile cannot see the connected headset
                                if (isWorkProfile()) {
                                    Log.d(TAG, "Work Profile bug found - could not find any connected devices");
                                    Log.d(TAG, "Initialising for receipt of AT commands anyway");
                                    registerClassicReceivers();
                                    workProfileBug = true;
                                    callbacks.onConnectFailure(14);
                                    setConnectedState(0);
                                } else {
                                    setConnectedState(0);
                                    callbacks.onConnectFailure(5);
                                }
                            } else {
                                // Picks among the headsets the proxy lists by vendor prefix and
                                // -XT name; the result is null only when the proxy lists none.
                                BluetoothDevice d = findBestHeadsetMatch(profile, proxy);
                                if (d == null) {
                                    Log.d(TAG, "No headset Found in Proxy");
                                    Log.d(TAG, "connectClassic Proxy object not found");
                                    setConnectedState(0);
                                    callbacks.onConnectFailure(5);
                                } else {
                                    Log.d(TAG, "Setting mHfpDevice to Stashed");
                                    headsetDevice = d;
                                    macAddress = d.getAddress();
                                    // The proxy is kept because sendVendorCommand needs it;
                                    // disconnectClassic closes it.
                                    headsetProfile = (BluetoothHeadset) proxy;
                                    friendlyName = d.getName();
                                    if (! Arrays.asList(oldFirmwareNames).contains(headsetDevice.getName())) {
                                        Log.d(TAG, "About to connect using BT Classic");
                                        statusUpdate(8);
                                        // The receivers are registered before the init command so
                                        // no reply event is missed. Each reply event restarts the
                                        // 3 s timeout, and ENDINIT cancels it.
                                        registerClassicReceivers();
                                        scheduleClassicTimeout(3000, "connectClassic() onServiceConnected");
                                        playSilence();
                                        // BP,INIT starts the headset's reply events, which
                                        // BTReceiver stores; ENDINIT marks the end of that reply
                                        // and sets state 2.
                                        Log.d(TAG, "VSP init Sent = " + sendVendorCommand(headsetDevice, "+ANDROID", "BP,INIT"));
                                        return;
                                    }
                                    Log.d(TAG, "Headset needs new firmware");
                                    setConnectedState(0);
                                    callbacks.onConnectFailure(7);
                                }
                            }
                        }

                        @Override
                        public void onServiceDisconnected(int profile) {
                            setConnectedState(0);
                            callbacks.onConnectFailure(9);
                        }

                    }, BluetoothProfile.HEADSET
            );
            return;
        }
        // Reached only when there is no default adapter or it is turned off.
        setConnectedState(0);
        callbacks.onConnectFailure(2);
    }


    /**
     * Any pending run is removed first, so only the latest deadline counts: a reply 2 s after the
     * command moves the timeout to 5 s after the command.
     */
    private void scheduleClassicTimeout(long milliseconds, String whereFrom) {
        classicTimeoutHandler.removeCallbacks(classicTimeoutTask);
        classicTimeoutHandler.postDelayed(classicTimeoutTask, milliseconds);
    }

    private void cancelClassicTimeout() {
        classicTimeoutHandler.removeCallbacks(classicTimeoutTask);
    }

    /**
     * The state is stored in every case, but only notifications (broadcast true) reach listeners,
     * while values read during setup are only recorded.
     */
    protected void handleProximityChange(int proximityState, boolean broadcast) {
        Log.d(TAG, "handleProximityChangeEvent called  " + broadcast + "  " + proximityState);
        this.proximityState = proximityState;
        if (broadcast) {
            callbacks.onProximityChange(proximityState);
        }
    }

    @Override
    public void addListener(IBPHeadsetListener l) {
        callbacks.registerListener(l);
    }

    /**
     * States 0 to 4 come from BLE button notifications and from the Classic PTT letters, and each
     * is passed on as up, down, tap, double tap or long press with the argument 1.
     */
    protected void handleButtonEvent(int buttonState) {
        Log.d(TAG, "handleButtonEvent called - status " + buttonState);
        switch (buttonState) {
            case 0:
                callbacks.onButtonUp(1);
                break;
            case 1:
                callbacks.onButtonDown(1);
                break;
            case 2:
                callbacks.onTap(1);
                break;
            case 3:
                callbacks.onDoubleTap(1);
                break;
            case 4:
                callbacks.onLongPress(1);
                break;
            default:
                Log.d(TAG, "Unknown button status " + buttonState);
        }
    }

    /**
     * Runs as queue operation 4; if the descriptor write starts, its onDescriptorWrite callback is
     * what moves the queue on.
     */
    private void enableNotifications(String service, String characteristic) {
        Log.d(TAG, "Ready to askfornot " + characteristic);
        BluetoothGattService gattService = gatt.getService(UUID.fromString(service));
        // A missing service returns without taking the next operation, so the 23 s timeout from
        // handleNextOperation then ends the wait.
        if (gattService == null) {
            Log.w(TAG, "Custom BLE Service not found");
            return;
        }
        BluetoothGattCharacteristic gattCharacteristic = gattService
                .getCharacteristic(UUID.fromString(characteristic));
        // A characteristic this headset lacks is skipped and the queue moves straight on.
        if (gattCharacteristic == null) {
            Log.d(TAG, "Characteristic " + characteristic + " not found");
            handleNextOperation("Characteristic " + characteristic + " not found");
            return;
        }
        boolean success = gatt.setCharacteristicNotification(gattCharacteristic, true);
        if (! success) {
            Log.w(TAG, "Failed to set notification on  characteristic " + characteristic);
        } else {
            Log.w(TAG, "Success in setting notitification on characteristic" + characteristic);
        }
        // The headset only notifies once its client configuration descriptor is written;
        // onDescriptorWrite then takes the next operation.
        BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (gatt.writeDescriptor(descriptor)) {
                return;
            }
        }
        // If there is no descriptor, or its write could not start, no callback will come, so the
        // next operation is taken here.
        handleNextOperation("askfornot");

    }

    /**
     * Writes an integer value to a specific BLE characteristic.
     */
    private void writeIntCharacteristic(String service, String characteristic, Integer value) {

        BluetoothGattService s = gatt.getService(UUID.fromString(service));
        if (s == null) {
            Log.w(TAG, "BLE Service not found " + service);
            return;
        }
        BluetoothGattCharacteristic c = s.getCharacteristic(UUID.fromString(characteristic));
        c.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        // onCharacteristicWrite moves the queue on; if the write cannot start, no callback comes
        // and only the 23 s timeout ends the wait.
        boolean success = gatt.writeCharacteristic(c);
        if (! success) {
            Log.w(TAG, "VXiReadWrite Failed  " + characteristic);
        } else {
            Log.w(TAG, "VXiReadWrite Success characteristic" + characteristic + "  " + value);
        }
    }

    private void writeStringCharacteristic(String service, String characteristic, String value) {

        // Values are limited to 20 characters, the same cut that truncate applies to Classic
        // commands: a 25-character app name sends its first 20.
        String trimmed = value.substring(0, Math.min(value.length(), 20));
        BluetoothGattService s = gatt.getService(UUID.fromString(service));
        if (s == null) {
            Log.w(TAG, "BLE Service not found " + service);
            return;
        }
        BluetoothGattCharacteristic c = s.getCharacteristic(UUID.fromString(characteristic));
        c.setValue(trimmed);
        if (! gatt.writeCharacteristic(c)) {
            Log.w(TAG, "VXiReadWrite FAILED to write mode characteristic try again " + characteristic + " with value " + trimmed);
        } else {
            Log.w(TAG, "VXiReadWrite complete");
        }
    }

    /**
     * Sends only the vendor command, true as 1 and false as 0; it schedules no timeout and asks
     * for no state update.
     */
    @Override
    public void setBondableOverBREDR(boolean bondable) {
        modeChangePending = true;
        String newMode = bondable ? "1" : "0";
        sendVendorCommand(headsetDevice, "+ANDROID", "BP,BONDABLE," + newMode);
    }

    @Override
    public void connect() {
        connect(0);
    }

    @Override
    public void connect(int method) {
        Log.d(TAG, "in Connect(int)");
        // A second connect while state is 1 or 2 is refused with code 4 or 3. Setting 1 before any
        // posted work means a quick repeat call is also refused.
        if ((connectedState == 2) || (connectedState == 1)) {
            Log.d(TAG, "Already Connected " + connectedState);
            callbacks.onConnectFailure(connectedState == 2
                    ? 3
                    : 4);
            return;
        } else if (connectedState != 2) {
            setConnectedState(1);
        }

        // The start time anchors the 8 s window in connectWithMethod, and the 1 ms post moves the
        // rest of the work onto the main looper.
        connectStartTime = SystemClock.uptimeMillis();
        new Handler(Looper.getMainLooper()).postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        connectWithMethod(method);
                    }
                },
                1
        );
    }

    /**
     * Finds the headset through the Classic headset profile proxy, then either joins an existing
     * GATT link or scans for the headset by address, reporting progress stages 1, 3 and 4.
     */
    public synchronized void connectBLEDoIt() {
        statusUpdate(1);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            callbacks.onConnectFailure(11);
        } else {
            setConnectedState(1);
            // Stops a scan left from an earlier attempt so its callback cannot connect a second
            // time.
            stopBleScan();
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            if (adapter == null || ! adapter.isEnabled()) {
                setConnectedState(0);
                callbacks.onConnectFailure(2);
            } else {
                adapter.getProfileProxy(
                        context,
                        new BluetoothProfile.ServiceListener() {
                            @Override
                            public void onServiceConnected(
                                    int profile,
                                    BluetoothProfile proxy
                            ) {
                                BluetoothDevice d = findBestHeadsetMatch(profile, proxy);
                                if (d == null) {
                                    Log.d(TAG, "connectBLEDoIt Proxy object not found");
                                    setConnectedState(0);
                                    callbacks.onConnectFailure(5);
                                } else {
                                    headsetDevice = d;
                                    if (! Arrays.asList(oldFirmwareNames).contains(headsetDevice.getName())) {
                                        // If the platform already has a GATT link to this address,
                                        // bleConnect is called at once and no scan runs.
                                        if (connectToAlreadyConnected(headsetDevice)) {
                                            statusUpdate(3);
                                        } else {
                                            statusUpdate(4);
                                            startBleScan();
                                        }
                                    } else {
                                        Log.d(TAG, "Headset needs new firmware");
                                        setConnectedState(0);
                                        callbacks.onConnectFailure(7);
                                    }
                                }

                                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                                // The proxy is needed only to find the device, so it is closed
                                // here and not stored in headsetProfile.
                                adapter.closeProfileProxy(profile, proxy);
                            }

                            @Override
                            public void onServiceDisconnected(int profile) {
                                setConnectedState(0);
                                callbacks.onConnectFailure(9);
                            }

                        }, BluetoothProfile.HEADSET
                );
            }
        }
    }

    @Override
    public boolean connected() {
        return connectedState == 2;
    }

    @Override
    public void disableSDKMode() {
        if (bleMode) {
            setMuteModeBLE();
        } else {
            setMuteModeClassic();
        }
    }

    public void disableSDKModeBLE() {
        setMuteModeBLE();
    }

    @Override
    public void disconnect() {
        setConnectedState(3);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "Disconnecting in handler");
                if (bleMode) {
                    disconnectBLE();
                } else {
                    Log.d(TAG, "in BPHeadsetImpl disconnect()");
                    disconnectClassic();
                }
            }
        }, 1000);
    }

    /**
     * With a live GATT client only disconnect is requested here; onConnectionStateChange then
     * tells listeners and closes the client.
     */
    public void disconnectBLE() {
        Log.d(TAG, "About to disconnect BLE");
        stopBleScan();
        if (gatt != null) {
            Log.d(TAG, "About to disconnect Gatt");
            gatt.disconnect();
            setConnectedState(0);
        } else {
            setConnectedState(0);
            callbacks.onDisconnect();
        }
    }

    /**
     * Unregisters the receivers, reports the disconnect unless this is the work profile path, and
     * closes the headset proxy.
     */
    public void disconnectClassic() {
        unregisterClassicReceivers();
        Log.d(TAG, "About to disconnect from classic");
        setConnectedState(0);
        if (! workProfileBug) {
            callbacks.onDisconnect();
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.closeProfileProxy(BluetoothProfile.HEADSET, headsetProfile);
        workProfileBug = false;
    }

    /**
     * Sending runs on its own thread and is not waited for; in BLE mode the queue moves on at
     * once, remote logging on or off, which is what the logging markers in handleNextOperation
     * depend on.
     */
    protected void logEvent(final String event) {
        Log.d(TAG, "Log:" + event);
        // Queue operations 5 and 10 call this method and then leave handleNextOperation without
        // taking the next operation, so in BLE mode the queue has to move on here even when
        // nothing is sent.
        if (! BPSdk.getRemoteLogging()) {
            Log.d(TAG, "remote logging off");
            if (bleMode) {
                handleNextOperation("remote logging off");
            }
            return;
        } else {
            Log.d(TAG, "remote logging");
        }
        // Now log remote if configured
        Thread thread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sendRemoteLog(event);
                        } catch (Exception ex) {
                            Log.d(TAG, "could not launch thread" + ex.getMessage());
                        }

                    }
                }
        );
        thread.start();
        if (bleMode) {
            handleNextOperation("sendRemoteLog");
        }

    }

    @Override
    public void enableSDKMode() {
        if (bleMode) {
            enableSDKModeBLE();
        } else {
            enableSDKModeClassic();
        }
    }

    /**
     * Needs a GATT client and state 2; the app key and name both become sdk, which sdkModeEnabled
     * then checks together with mode 2.
     */
    public void enableSDKModeBLE() {
        if ((gatt != null) && connected()) {
            setAppMode(
                    "sdk",
                    "sdk",
                    context.getApplicationContext().getPackageName()
            );
        } else {
            // disconnected or not ready
            callbacks.onModeUpdateFailure(1);
            return;
        }
    }

    public void enableSDKModeClassic() {
        // On Classic this flag makes a timeout report mode failure code 3 instead of a connect
        // failure.
        modeChangePending = true;

        if (! connected()) {
            // disconnected or not ready
            callbacks.onModeUpdateFailure(1);
            return;
        }
        setAppMode(
                "sdk",
                "sdk",
                context.getApplicationContext().getPackageName()
        );
    }

    @Override
    public boolean enterpriseValuesRead() {
        return enterpriseValuesReadFlag;
    }

    /**
     * Keeps at most the first 20 characters; shorter strings come back unchanged.
     */
    private String truncate(String init) {
        return init.substring(0, Math.min(init.length(), 20));
    }

    /**
     * Registers only while classicReceiver is null, listening for vendor headset events in the
     * company ID category and for ACL disconnects.
     */
    private void registerClassicReceivers() {
        Log.d(TAG, "in registerClassicReceivers");
        if (classicReceiver == null) {
            classicReceiver = new BTReceiver();
            classicIntentFilter = new IntentFilter();
            classicIntentFilter.addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY + ".224");
            classicIntentFilter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
            classicIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            context.registerReceiver(classicReceiver, classicIntentFilter);
        }
    }

    /**
     * Add Silence to wake up the headset
     */
    private void playSilence() {
        // Each call creates its own player and releases it in the completion listener; the command
        // that follows is sent without waiting for playback to end.
        Log.d(TAG, "vjwakeup for state/init");
        MediaPlayer mp = MediaPlayer.create(context.getApplicationContext(), R.raw.silence750msmed);
        mp.setLooping(false);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        mp.start();

    }

    /**
     * A missing key reads as 0, so the first call stores 1.
     */
    public static void incIntPref(Context context, String intKey) {
        final int curValue = getIntPref(context, intKey, 0);
        setIntPref(context, intKey, curValue + 1);
    }

    /**
     * scanning is cleared first so that a result still being delivered is ignored by the scan
     * callback; errors from the scanner are logged and dropped.
     */
    private void stopBleScan() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanning = false;
            try {
                if (bleScanner != null) {
                    Log.d(TAG, "Scanner is not null so calling stopscan");
                    bleScanner.stopScan(scanCallback);
                } else {
                    Log.d(TAG, "Scanner was null so not calling stopscan");
                }
            } catch (Exception ex) {
                Log.d(TAG, "Something went wrong doing stopBLEScan");
            }

        }
    }

    /**
     * If the platform throws IllegalArgumentException, as it does for a receiver that is not
     * registered, the error is logged and classicReceiver keeps its value.
     */
    private void unregisterClassicReceivers() {
        Log.d(TAG, "in unRegisterClassicReceivers");
        try {
            context.unregisterReceiver(classicReceiver);
            classicReceiver = null;
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Changes an integer value in {@link SharedPreferences}.
     */
    public static void setIntPref(Context context, String intKey, int value) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously on the calling thread, and its result is ignored.
        prefs.edit().putInt(intKey, value).commit();
    }

    /**
     * Changes a long value in {@link SharedPreferences}.
     */
    public static void setLongPref(Context context, String key, long value) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putLong(key, value).commit();
    }

    @Override
    public void removeListener(IBPHeadsetListener l) {
        callbacks.unregisterListener(l);
    }

    /**
     * Takes the text after the last lowercase v, or after the last uppercase V if there is none,
     * so B350v28 gives 28; a null name or no v at all gives an empty string.
     */
    public String retrieveFirmwareVersionFromFriendlyName() {
        String ret = "";
        String friendlyName = getFriendlyName();
        if (friendlyName == null) {
            return ret;
        }
        int pos = friendlyName.lastIndexOf('v');
        if (pos == - 1) {
            pos = friendlyName.lastIndexOf('V');
        }
        if (pos != - 1) {
            ret = friendlyName.substring(pos + 1);
        }
        return ret;
    }

    /**
     * Call this when we have finished an operation.
     */
    private void handleNextOperation(String reason) {
        // Each call ends the current wait: the old 23 s timeout is removed, and a new one is
        // posted only if an operation is taken. An empty queue clears operationInProgress, so
        // processOperations can start the next chain.
        bleTimeoutHandler.removeCallbacks(bleTimeoutTask);
        BPHeadsetOperationQueueInt.BLEOperation operation = operationQueue.poll();
        operationInProgress = operation != null;
        if (operation != null) {
            bleTimeoutHandler.postDelayed(bleTimeoutTask, 23000);
            Log.d(TAG, "VXiReadWrite HandleNext found operation of type " + operation.getOperationType());
            // GATT requests 1 to 4 return and wait for their callback to call here again; markers
            // 6 to 9 notify listeners and recurse at once; 5 and 10 rely on logEvent to move on.
            switch (operation.getOperationType()) {
                case 2: {
                    readCharacteristic(operation.getServiceUuid(),
                            operation.getCharacteristicUuid()
                    );

                    return;
                }
                case 4: {
                    enableNotifications(operation.getServiceUuid(),
                            operation.getCharacteristicUuid()
                    );
                    return;
                }
                case 3: {
                    if (operation.getStringValue() != null) {
                        writeStringCharacteristic(
                                operation.getServiceUuid(),
                                operation.getCharacteristicUuid(),
                                operation.getStringValue()
                        );
                    } else {
                        writeIntCharacteristic(
                                operation.getServiceUuid(),
                                operation.getCharacteristicUuid(),
                                operation.getIntValue()
                        );
                    }
                    return;
                }
                case 1: {
                    gatt.discoverServices();
                    return;
                }
                case 6: {
                    // Connected is reported in the middle of the setup chain, after the
                    // subscriptions and before the remaining reads, so onConnect comes before
                    // onValuesRead.
                    setConnectedState(2);
                    bleTimeoutHandler.removeCallbacks(bleTimeoutTask);
                    Log.d(TAG, "BLE_OPERATION_CONNECTED calling l.onConnect for  " + (headsetDevice != null ? headsetDevice.getName() : "null"));
                    callbacks.onConnect();
                    handleNextOperation("after complete");
                    return;
                }
                // The mode update marker goes on with whatever was queued after it, such as the
                // enterprise log entry or the operations of a setter called meanwhile.
                case 7: {
                    Log.d(TAG, "should be calling onModeUpdate");
                    bleTimeoutHandler.removeCallbacks(bleTimeoutTask);
                    Log.d(TAG, "BLE OPERATION COMPLETE calling l.onModeUpdate");
                    callbacks.onModeUpdate();
                    handleNextOperation("mode updated");
                    return;
                }
                case 5: {
                    // break leaves without taking the next operation; logEvent does that in BLE
                    // mode, whether or not remote logging is on.
                    logEvent("pb_config");
                    break;
                }
                case 10: {
                    logEvent("ent_config");
                    break;
                }
                case 8: {
                    bleTimeoutHandler.removeCallbacks(bleTimeoutTask);
                    Log.d(TAG, "BLE_OPERATION_EXTENDEDVALUES_READ calling l.onExtendedValuesRead");
                    valuesRead = true;
                    callbacks.onValuesRead();
                    handleNextOperation("values read");
                    return;
                }
                case 9: {
                    // Only logs the stored enterprise values; configValues was filled by the reads
                    // queued before this marker.
                    getAllEnterpriseData();
                    bleTimeoutHandler.removeCallbacks(bleTimeoutTask);
                    Log.d(TAG, "callling onEnterpriseValuesRead");
                    enterpriseValuesReadFlag = true;
                    callbacks.onEnterpriseValuesRead();
                    handleNextOperation("enterprise values read");
                    return;
                }
                // An unknown type returns with the 23 s timeout still posted, so that timeout ends
                // the connection.
                default:
                    return;
            }

        }
    }

    @Override
    public void setAppMode(String key, String name, String pn) {
        // pn is stored in partnerPackage on Classic, and on BLE it is queued as the string of the
        // logging operation.
        Log.d("BPHeadsetImpl", "setPartnerAppKeyNamePackage" + key + ":" + name + ":" + pn);
        // send out the key and name if we are in 3rd party app mode
        if (bleMode) {
            setPartnerAppModeBLE(key, name, pn);
        } else {
            setPartnerAppModeClassic(key, name, pn);
        }
    }

    @Override
    public void setConfigValue(Integer key, String value) {
        Log.d("setConfigValue", "key:" + key + "value:" + value);
        // The key is formatted as two hex digits to build the characteristic, so key 18 becomes
        // "...281312"; a key above 255 gives three digits and so a different UUID.
        if (bleMode) {
            String name = "088dfe09-e428-4dc4-aba5-13113a2813" + String.format("%02x",
                    key
            );
            // Write, read back, then the mode-update and enterprise-log markers: the read
            // refreshes configValues through onCharacteristicRead before listeners hear
            // onModeUpdate.
            operationQueue.addOperation(
                    3,
                    "088dfe09-e428-4dc4-aba5-13113a281300",
                    name,
                    value
            );
            operationQueue.addOperation(2,
                    "088dfe09-e428-4dc4-aba5-13113a281300",
                    name
            );
            operationQueue.addOperation(7);
            operationQueue.addOperation(10);
            processOperations(true);
        } else {
            // Sends BP,ENTKEY followed by key, a comma and value, so key 18 with value abc gives
            // BP,ENTKEY18,abc. The state request then runs with the enterprise flag, so
            // ENDENTSTATE, not ENDSTATE, calls onModeUpdate.
            modeChangePending = true;
            enterpriseUpdate = true;
            scheduleClassicTimeout(3000, "setEntKey" + key);
            sendVendorCommand(headsetDevice, "+ANDROID", "BP,ENTKEY" + key + "," + value);
            requestStateUpdate(true);
        }
    }

    /**
     * Writes mode 3 to the mode characteristic and reads it back to refresh mode, then queues the
     * config log and the mode-update marker.
     */
    public void setLaunchAppModeBLE() {
        operationQueue.addOperation(
                3,
                "95665a00-8704-11e5-960c-0002a5d5c51b",
                "8D2EDDE0-D55A-11E5-A6C4-0002A5D5C51B",
                3
        );
        operationQueue.addOperation(
                2,
                "95665a00-8704-11e5-960c-0002a5d5c51b",
                "8D2EDDE0-D55A-11E5-A6C4-0002A5D5C51B"
        );
        operationQueue.addOperation(5, null, "");
        operationQueue.addOperation(7);
        processOperations(true);
    }

    /**
     * Sends BP,MODE,3 and then BP,STATE; each reply event restarts the 3 s timeout, and ENDSTATE
     * calls onModeUpdate and logs pb_config.
     */
    public void setLaunchAppModeClassic() {
        modeChangePending = true;
        scheduleClassicTimeout(3000, "setLaunchAppModeClassic");
        sendVendorCommand(headsetDevice, "+ANDROID", "BP,MODE," + 3);
        requestStateUpdate(false);
    }

    /**
     * Sets the current Headset button mode as the mute button
     */
    @Override
    public void setMuteMode() {
        if (bleMode) {
            setMuteModeBLE();
        } else {
            setMuteModeClassic();
        }
    }

    /**
     * Same write, read-back, log and mode-update sequence as the other mode setters, with mode 0.
     */
    public void setMuteModeBLE() {
        operationQueue.addOperation(
                3,
                "95665a00-8704-11e5-960c-0002a5d5c51b",
                "8D2EDDE0-D55A-11E5-A6C4-0002A5D5C51B",
                0
        );
        operationQueue.addOperation(
                2,
                "95665a00-8704-11e5-960c-0002a5d5c51b",
                "8D2EDDE0-D55A-11E5-A6C4-0002A5D5C51B"
        );
        operationQueue.addOperation(5, null, "");
        operationQueue.addOperation(7);
        processOperations(true);
    }

    public void setMuteModeClassic() {
        Log.d(TAG, "Calling setMuteModeClassic");
        modeChangePending = true;
        scheduleClassicTimeout(3000, "mutemodeclassic");
        sendVendorCommand(headsetDevice, "+ANDROID", "BP,MODE," + 0);
        requestStateUpdate(false);
    }

    /**
     * All three writes are queued before the read-backs, so the headset holds mode 2 with the new
     * key and name before any value is read back; key and name are cut to 20 characters by
     * writeStringCharacteristic.
     */
    public void setPartnerAppModeBLE(String key, String name, String pn) {
        operationQueue.addOperation(
                3,
                "95665a00-8704-11e5-960c-0002a5d5c51b",
                "8D2EDDE0-D55A-11E5-A6C4-0002A5D5C51B",
                2
        );
        operationQueue.addOperation(3,
                "95665a00-8704-11e5-960c-0002a5d5c51b",
                "D24B6EC0-D55A-11E5-8476-0002A5D5C51B",
                key
        );
        operationQueue.addOperation(3,
                "95665a00-8704-11e5-960c-0002a5d5c51b",
                "C3356EE0-D55A-11E5-8C19-0002A5D5C51B",
                name
        );
        operationQueue.addOperation(2,
                "95665a00-8704-11e5-960c-0002a5d5c51b",
                "8D2EDDE0-D55A-11E5-A6C4-0002A5D5C51B"
        );
        operationQueue.addOperation(2,
                "95665a00-8704-11e5-960c-0002a5d5c51b",
                "D24B6EC0-D55A-11E5-8476-0002A5D5C51B"
        );
        operationQueue.addOperation(2,
                "95665a00-8704-11e5-960c-0002a5d5c51b",
                "C3356EE0-D55A-11E5-8C19-0002A5D5C51B"
        );
        operationQueue.addOperation(
                5,
                null,
                null,
                pn
        );
        operationQueue.addOperation(7);
        processOperations(true);
    }

    /**
     * Mode 2 is sent first, then the name and key cut to 20 characters; BTReceiver stores the
     * reply events that follow the state request.
     */
    public void setPartnerAppModeClassic(String key, String name, String partnerPackage) {
        modeChangePending = true;
        scheduleClassicTimeout(3000, "setPartnerAppModeClassic");
        this.partnerPackage = partnerPackage;
        sendVendorCommand(headsetDevice, "+ANDROID", "BP,MODE," + 2);
        sendVendorCommand(
                headsetDevice,
                "+ANDROID",
                "BP,APPNAME," + truncate(name)
        );
        sendVendorCommand(
                headsetDevice,
                "+ANDROID",
                "BP,APPKEY," + truncate(key)
        );
        requestStateUpdate(false);
    }

    @Override
    public void setSpeedDialMode(String number) {
        Log.d("Speeddial", "setting to " + number);
        if (bleMode) {
            setSpeedDialModeBLE(number);
        } else {
            setSpeedDialModeClassic(number);
        }
    }

    /**
     * Mode 1 and the number are written, then both are read back; the number is cut to 20
     * characters on write.
     */
    public void setSpeedDialModeBLE(String number) {
        operationQueue.addOperation(
                3,
                "95665a00-8704-11e5-960c-0002a5d5c51b",
                "8D2EDDE0-D55A-11E5-A6C4-0002A5D5C51B",
                1
        );
        operationQueue.addOperation(
                3,
                "95665a00-8704-11e5-960c-0002a5d5c51b",
                "A984E520-D55A-11E5-94DE-0002A5D5C51B",
                number
        );
        operationQueue.addOperation(
                2,
                "95665a00-8704-11e5-960c-0002a5d5c51b",
                "8D2EDDE0-D55A-11E5-A6C4-0002A5D5C51B"
        );
        operationQueue.addOperation(
                2,
                "95665a00-8704-11e5-960c-0002a5d5c51b",
                "A984E520-D55A-11E5-94DE-0002A5D5C51B"
        );
        operationQueue.addOperation(5, null, "");
        operationQueue.addOperation(7);
        processOperations(true);
    }

    public void setSpeedDialModeClassic(String number) {
        modeChangePending = true;
        // Cut to the same 20-character limit the BLE path applies.
        String trimmed = truncate(number);
        Log.d("Speeddial", "trimmed" + trimmed);
        scheduleClassicTimeout(3000, "setSpeedDialModeClassic");
        sendVendorCommand(headsetDevice, "+ANDROID", "BP,MODE," + 1);
        sendVendorCommand(
                headsetDevice,
                "+ANDROID",
                "BP,SPEEDDIAL," + trimmed
        );

        requestStateUpdate(false);
    }

    /**
     * A result is accepted only while scanning is set, only if its advertised services include the
     * headset service, and only if its address equals headsetDevice; then the scan stops and
     * bleConnect opens GATT.
     */
    public void setUpScanCallback() {
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (! scanning) {
                    //race condition
                    Log.d(TAG, "Scanning race condition - scanning has been ordered to stop, not scanning but still get a result");
                    return;
                }
                BluetoothDevice device = result.getDevice();
                ScanRecord rec = result.getScanRecord();
                if (rec != null) {
                    List<ParcelUuid> uuids = rec.getServiceUuids();
                    if (uuids != null) {
                        Log.d(TAG, "Found services" + uuids.size());
                        for (int i = 0; i < uuids.size(); i++) {
                            if (uuids.get(i)
                                    .getUuid()
                                    .compareTo(UUID.fromString("95665a00-8704-11e5-960c-0002a5d5c51b"))
                                    == 0) {
                                Log.d(TAG, "Found BPService on device  " + device.getName());
                                statusUpdate(5);
                                // headsetDevice was set by connectBLEDoIt before the scan started,
                                // so it is not null here.
                                if (device.getAddress().equals(headsetDevice.getAddress())) {
                                    // Found the headset, so stop scanning
                                    if (scanning) {
                                        stopBleScan();
                                    }
                                    Log.d(TAG, "About to bleConnect to " + device.getAddress());
                                    bleConnect(device);
                                }

                            }
                        }
                    }
                } else {
                    Log.d(TAG, "Scan record is null");
                }
            }
        };
    }

    public void statusUpdate(int stage) {
        callbacks.onConnectProgress(stage);
    }

    @Override
    public boolean valuesRead() {
        return valuesRead;
    }

    public void whatsHappening(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Arms the 23 s BLE timeout, starts a low-latency scan filtered to the headset's address 2 s
     * later, and stops it 20 s later, so the scan runs from about 2 s to 22 s, inside the timeout.
     */
    private void startBleScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            stopBleScan();
            bleTimeoutHandler.postDelayed(bleTimeoutTask, 23000);
            scanning = true;
            final ScanSettings.Builder builder = new ScanSettings.Builder();
            builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            final ScanSettings settings = builder.build();
            final List<ScanFilter> filters = new ArrayList<>();
            Log.d(TAG, "Creating filter for device " + headsetDevice.getAddress());
            ScanFilter filter = new ScanFilter.Builder().setDeviceAddress(headsetDevice.getAddress()).build();
            filters.add(filter);
            bleScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            new Handler(Looper.getMainLooper()).postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "starting scan");
                            try {
                                Log.d(TAG, "Scan in the trycatch");
                                // An IllegalStateException from startScan is reported as failure
                                // code 2, and the 23 s timeout stays posted.
                                bleScanner.startScan(filters, settings, scanCallback);
                            } catch (IllegalStateException ex) {
                                Log.d(TAG, "Catch in the trycatch");
                                scanning = false;
                                callbacks.onConnectFailure(2);
                            }

                        }
                    },
                    2000
            );
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    try {
                                                                        Log.d(TAG, "stopScan in the trycatch");
                                                                        bleScanner.stopScan(scanCallback);
                                                                    } catch (IllegalStateException ex) {
                                                                        Log.d(TAG, "Catch in the trycatch for stopscan");
                                                                        scanning = false;
                                                                    }

                                                                }
                                                            },
                    1000 * 20
            );

        }
    }

    /**
     * Called to see if we are in SDKMode
     *
     * @return True if in SDKMode, else false
     */
    @Override
    public boolean sdkModeEnabled() {
        // An appKey not yet read gives false; mode 2 with key sdk gives true, while mode 2 with a
        // partner app's key gives false.
        if (appKey == null) {
            return false;
        }
        boolean rc = (mode == 2 && appKey.equals("sdk"));
        Log.d(TAG, "sdkModeEnabled called - returning " + rc);
        return rc;
    }

    //XXXXXXXXXXXXXXX Bluetooth Classic Routines XXXXXXXXXXXXXXXXXXXXXXXXXXXX


    private boolean sendVendorCommand(BluetoothDevice d, String vendor, String command) {
        // There is no classic proxy after a BLE-only connect.
        return headsetProfile != null && headsetProfile.sendVendorSpecificResultCode(d, vendor, command);
    }

    /**
     * Stays null below API 21, where the constructor does not build it.
     */
    private ScanCallback scanCallback = null;

    /**
     * Receives vendor specific headset events and ACL disconnects.
     */
    public class BTReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Log.d(TAG, "ACL_DISCONNECTED doing a discconnectClassic");
                BluetoothDevice btd = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.d(TAG, btd != null ? "ACL_DISCONNECTED btd " + btd.getName() + btd.getAddress() : "ACL_DISCONNECTED btd null ");
                // Only an ACL drop for the stored headset disconnects; the work profile path
                // registers this receiver without one.
                if ((btd != null) && (headsetDevice != null) && btd.getAddress().equals(headsetDevice.getAddress())) {
                    Log.d(TAG, "valid ACL_DISCONNECT for correct device - disconnectClassic");
                    if ((! bleMode) && connected()) {
                        disconnectClassic();
                    }
                } else {
                    Log.d(TAG, "ACL_DISCONNECT for incorrect device - ignore");
                }
            } else if (BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(action)) {
                Bundle b = intent.getExtras();
                // The event arguments are a qualifier, an event name and data, in that order;
                // positions that are missing become empty strings.
                Object[] args = (Object[]) b.get(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);
                if (args == null) {
                    Log.d(TAG, "Null args for vendor specific event");
                    return;
                }
                String qualifier = args.length >= 1 ? "" + args[0] : "";
                String event = args.length >= 2 ? "" + args[1] : "";
                String data = args.length >= 3 ? "" + args[2] : "";
                // Hack to convert mixed case to lower cse to ensure parity of check
                data = data.toLowerCase();
                if (! qualifier.equals("BP")) {
                    Log.w(TAG, "Unknown Qualifier :" + qualifier);
                    return;
                }
                String currentEvent = event + "," + data;
                long currentTimeStamp = System.currentTimeMillis();
                // The same event and data within 250 ms is dropped: PTT,p at 1000 ms and again at
                // 1200 ms gives one button down, while a repeat at 1300 ms gives two.
                if ((lastEvent != null)
                        && lastEvent.equals(currentEvent)
                        && ((currentTimeStamp - lastEventTime) < 250)) {
                    Log.w(TAG, "Duplicate event ignored " + currentEvent);
                    return;
                }
                lastEvent = currentEvent;
                lastEventTime = currentTimeStamp;
                Log.d(TAG, ":e/d:" + event + ":" + data);
                // Letters p, r, d, l and t map to states 1, 0, 3, 4 and 2; data was lower-cased,
                // so P also counts, and any other letter is ignored.
                if (event.equals("PTT")) {
                    if (data.equals("p")) {
                        handleButtonEvent(1);
                    } else if (data.equals("r")) {
                        handleButtonEvent(0);
                    } else if (data.equals("d")) {
                        handleButtonEvent(3);
                    } else if (data.equals("l")) {
                        handleButtonEvent(4);
                    } else if (data.equals("t")) {
                        handleButtonEvent(2);
                    }
                } else if (event.equals("S1STATE")) {
                    Log.d("S1State", data);
                    // Part of an init or state reply, so the value is stored without telling
                    // listeners and the timeout restarts for the replies still to come; parseInt
                    // needs decimal data.
                    cancelClassicTimeout();
                    int state = Integer.parseInt(data);
                    handleProximityChange(state, false);
                    scheduleClassicTimeout(3000, "after getting S1STATE");
                } else if (event.equals("S1EVENT")) {
                    // Sent by the headset when the state changes, so listeners are told; the
                    // Classic timeout is left as it is.
                    Log.d("S1EVENT", "S1EVENT" + data);
                    int state = Integer.parseInt(data);
                    handleProximityChange(state, true);

                } else if (event.equals("ENDINIT")) {
                    // init done
                    cancelClassicTimeout();
                    // Ends the init reply: the timeout is cancelled, state becomes 2, and
                    // onConnect comes before onValuesRead, since the Classic values arrived within
                    // the init reply.
                    setConnectedState(2);
                    Log.d(TAG, "calling onConnect for device " + (headsetDevice != null ? headsetDevice.getName() : "null"));
                    callbacks.onConnect();
                    valuesRead = true;
                    callbacks.onValuesRead();
                } else if (event.equals("ENDSTATE")) {
                    // state change done
                    Log.d(TAG, "ENDSTATE RECEIVED");
                    cancelClassicTimeout();
                    if (! enterpriseUpdate) {
                        Log.d(TAG, "ENDSTATE received and not enterprise update so calling onModeUpdate()");
                        callbacks.onModeUpdate();
                        logEvent("pb_config");
                    } else {
                        Log.d(TAG, "ENDSTATE received but enterprise update - not calling onModeUpdate()");
                    }
                } else if (event.equals("ENDENTSTATE")) {
                    cancelClassicTimeout();
                    if (enterpriseUpdate) {
                        Log.d(TAG, "ENDENTSTATE received and is an enterprise update so calling onModeUpdate()");
                        callbacks.onModeUpdate();
                        logEvent("ent_config");
                    } else {
                        Log.d(TAG, "ENDENTSTATE received but is not an enterprise update - not calling onModeUpdate()");
                    }
                } else if (event.equals("MODE")) {
                    // The cast uses args[2] itself, not the lower-cased data string, so the extra
                    // must be an Integer object.
                    mode = (int) args[2];
                    cancelClassicTimeout();
                    scheduleClassicTimeout(3000, "after getting mode");
                } else if (event.equals("BONDABLE")) {
                    bondable = (int) args[2];
                    cancelClassicTimeout();
                    scheduleClassicTimeout(3000, "after getting bondable");
                } else if (event.equals("SPEEDDIAL")) {
                    speedDialNumber = data;
                    cancelClassicTimeout();
                    scheduleClassicTimeout(3000, "after getting speeddial");
                } else if (event.equals("APPNAME")) {
                    appName = data;
                    cancelClassicTimeout();
                    scheduleClassicTimeout(3000, "after getting appname");
                } else if (event.equals("APPKEY")) {
                    appKey = data;
                    cancelClassicTimeout();
                    scheduleClassicTimeout(3000, "after getting appkey");
                } else if (event.equals("MODEL")) {
                    // Padded and cut to the last four characters: 29 becomes 0029, 41 also becomes
                    // 0029 through normalizeModel, and 12345 becomes 2345. The BLE read stores
                    // normalizeModel's result without padding.
                    model = "0000" + normalizeModel(data);
                    model = model.substring(model.length() - 4);
                    cancelClassicTimeout();
                    scheduleClassicTimeout(3000, "after getting model");
                } else if (event.equals("PBVERSION")) {
                    headsetPbVersion = data;
                    cancelClassicTimeout();
                    scheduleClassicTimeout(3000, "after getting pbversion");
                }  else if (event.equals("FWVERSION")) {
                    firmwareVersion = data;
                    cancelClassicTimeout();
                    scheduleClassicTimeout(3000, "after getting firmwareVersion");
                } else if (event.startsWith("ENTKEY")) {
                    cancelClassicTimeout();
                    // The key is the text after ENTKEY, read by Integer.decode, so ENTKEY18 and
                    // ENTKEY0x12 both store under 18.
                    Integer keyValue = Integer.decode(event.substring(6, event.length()));
                    configValues.put(keyValue, data);
                    Log.d(TAG, "eventName:" + event);
                    Log.d(TAG, "data:" + data);
                    scheduleClassicTimeout(
                            3000,
                            "after getting " + event
                    );
                } else if (event.equals("ENDENTINIT")) {
                    // Marks the enterprise values complete and leaves the Classic timeout
                    // cancelled.
                    cancelClassicTimeout();
                    Log.d(TAG, "ENDENTINIT received and calling l.onEnterpriseValuesRead()");
                    enterpriseValuesReadFlag = true;
                    callbacks.onEnterpriseValuesRead();
                } else {
                    Log.d(TAG, "eventName:" + event);
                }
            }
        }
    }

    /**
     * Returns true in every case, even when the connect attempt threw; an existing GATT client is
     * disconnected and closed before the new one replaces it.
     */
    private boolean bleConnect(final BluetoothDevice device) {
        Log.d(TAG, "in bleConnect");

        if (connectedState == 2) {
            Log.d(TAG, "Kill asked to connect but already connectedin bleConnect  - current state is " + connectedState);
            return true;
        }
        if (gatt != null) {
            Log.d(TAG, "kill mBluetooth gatt is not null killing");
            gatt.disconnect();
            if (gatt != null) {
                gatt.close();
            }
        }
        statusUpdate(6);
        try {
            Log.d(TAG, "About to do bluetoothGatt connect");
            // Below API 23 the four-argument connectGatt that takes a transport is reached by
            // reflection, with autoConnect true; from API 23 it is called directly with
            // autoConnect false.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Method connectGatt = device.getClass()
                        .getDeclaredMethod(
                                "connectGatt",
                                new Class[] { Context.class,
                                        boolean.class,
                                        BluetoothGattCallback.class,
                                        int.class }
                        );
                // The reflected field is only logged; the call passes the public TRANSPORT_LE
                // constant.
                Field transportLe = device.getClass().getDeclaredField("TRANSPORT_LE");
                Log.d(TAG, "Transport is " + transportLe.getInt(null));
                gatt = (BluetoothGatt) connectGatt.invoke(
                        device,
                        context,
                        true,
                        gattCallback,
                        BluetoothDevice.TRANSPORT_LE
                );
            } else {
                Log.d(TAG, "About to do bluetoothGatt connect using API M");
                gatt = device.connectGatt(
                        context,
                        false,
                        gattCallback,
                        BluetoothDevice.TRANSPORT_LE
                );
            }
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
            Log.d(TAG, "No Such Method");
        } catch (InvocationTargetException ex) {
            ex.printStackTrace();
            Log.d(TAG, "No Such Method");
        } catch (NoSuchFieldException ex) {
            ex.printStackTrace();
            Log.d(TAG, "NoSuchFieldException");
        } catch (IllegalAccessException ex) {
            Log.d(TAG, "IllegalAccessException");
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Logs each enterprise key and value; it returns nothing and changes no state.
     */
    public void getAllEnterpriseData() {
        for (Integer key : configValues.keySet()) {
            Log.d(TAG, "Key = " + key);
            Log.d(TAG, "value=" + configValues.get(key));
        }
    }

    @Override
    public String getAppKey() {
        if (appKey == null) {
            return "";
        } else {
            return this.appKey;
        }
    }

    /**
     * Returns the currently stored appName or "-" if no app key is present
     */
    @Override
    public String getAppName() {
        // Without an appKey this returns -; otherwise it returns the name of the first stored
        // third-party app whose key matches appKey on the first 9 characters, or else appName from
        // the headset.
        if (appKey == null) {
            return "-";
        }
        String appPreference = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("pref_key_vxi_3rd_party_apps", "");
        if (! appPreference.equals("")) {
            try {
                // reconstruct the apps array
                JSONArray arr = new JSONArray(appPreference);
                for (int j = 0; j < arr.length(); j++) {
                    JSONObject appObj = arr.getJSONObject(j);
                    String storedKey = appObj.optString("app_key");
                    if ((appKey != null) && matchesAppKey(storedKey, appKey)) {
                        return appObj.optString("name");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return appName;
    }

    @Override
    public int getBondable() {
        return bondable;
    }

    @Override
    public String getConfigValue(Integer key) {
        Log.d("getConfigValue", "key:" + key + "value:" + configValues.get(key));
        return configValues.get(key);
    }

    @Override
    public Map<Integer, String> getConfigValues() {
        // Returns the live map, which is cleared on each connect and written by reads and events.
        return configValues;
    }

    @Override
    public int getConnectedMethod() {
        // Gives -1 unless state is 2, then 2 for BLE and 1 for Classic, the same numbers connect
        // uses for those transports.
        if (! connected()) {
            return - 1;
        }
        return bleMode ? 2 : 1;
    }

    /**
     * Returns the connected status, which is one of STATE_CONNECTED, STATE_CONNECTING,
     * STATE_DISCONNECTING, or STATE_DISCONNETED.
     */
    @Override
    public int getConnectedState() {
        return connectedState;
    }

    @Override
    public String getFirmwareVersion() {
        // Empty until FWVERSION on Classic or the firmware characteristic on BLE supplies a value,
        // and again after each connect.
        return firmwareVersion != null ? firmwareVersion : "";
    }

    @Override
    public String getFriendlyName() {
        return friendlyName;
    }

    public String getHeadsetPBVersion(){
        return headsetPbVersion;
    }
    @Override
    public String getMacAddress() {
        return macAddress;
    }

    @Override
    public int getMode() {
        return mode;
    }

    /**
     * Modes 0 to 3 have resource captions; any other mode, such as one set through setCustomMode,
     * gets a fixed text.
     */
    public String getModeCaption() {
        if (! connected()) {
            return "Unavailable";
        }

        switch (mode) {
            case 0:
                return context.getResources()
                        .getString(R.string.parrott_button_caption_mute);
            case 1:
                return context.getResources()
                        .getString(R.string.parrott_button_caption_speed_dial);
            case 2:
                return context.getResources()
                        .getString(R.string.parrott_button_caption_third_party_application);
            case 3:
                return context.getResources()
                        .getString(R.string.parrott_button_caption_launch_an_application);
            default:
                return "Firmware Feature Enabled";
        }

    }

    @Override
    public String getModel() {
        return model;
    }

    @Override
    public int getProximityState() {
        return proximityState;
    }

    /**
     * Mode 2 shows the partner app name, 3 the launch app name stored in preferences and 1 the
     * speed dial number; other modes look up their name in the more-features preference, or use
     * Unknown.
     */
    public String getSelectedDescription() {
        if (! connected()) {
            return "Orbitel Button Not Connected";
        }

        switch (mode) {
            case 2:
                return context.getResources().getString(R.string.parrott_menu_option_selected_app,
                        getAppName()
                );
            case 0:
                return context.getResources()
                        .getString(R.string.parrott_menu_option_selected_mute);
            case 1:
                return context.getResources().getString(R.string.parrott_menu_option_selected_speed_dial,
                        getSpeedDialNumber()
                );
            case 3:
                return context.getResources().getString(R.string.parrott_menu_option_selected_app,
                        getLaunchAppName(context)
                );
            default:
                String moreFeature = getMoreFeatureName(context, mode);
                return context.getResources().getString(R.string.parrott_menu_option_selected_more_features,
                        moreFeature
                );

        }
    }

    @Override
    public String getSpeedDialNumber() {
        return speedDialNumber;
    }

    public boolean hasBLEPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Log.d(TAG, "S Bluetooth Permissions");
            boolean connectPermission = hasPermission(Manifest.permission.BLUETOOTH_CONNECT);
            Log.d(TAG, "Connect permission " + connectPermission);
            boolean scanPermission = hasPermission(Manifest.permission.BLUETOOTH_SCAN);
            Log.d(TAG, "Scan permission " + scanPermission);
            return scanPermission && connectPermission;
        } else {
            Log.d(TAG, "Pre S Permissions" + Build.VERSION.SDK_INT);
            return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    /**
     * Before API 31 Classic needs no runtime permission, so this returns true.
     */
    public boolean hasClassicPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Log.d(TAG, "S Classic Permissions");
            boolean connectPermission = hasPermission(Manifest.permission.BLUETOOTH_CONNECT);
            Log.d(TAG, "Connect permission " + connectPermission);
            return connectPermission;
        } else {
            return true;
        }

    }

    private boolean hasPermission(String perm) {
        // Checks the permission for this process's own pid and uid.
        return context.checkPermission(perm, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * handleNextOperation ignores the return value. A missing characteristic moves the queue on,
     * while a missing service or a read that cannot start leaves the wait to the 23 s timeout.
     */
    private boolean readCharacteristic(String service, String characteristic) {
        BluetoothGattService gattService = gatt.getService(UUID.fromString(service));
        if (gattService == null) {
            Log.w(TAG, "Service not found " + service);
            return false;
        }
        BluetoothGattCharacteristic gattCharacteristic = gattService
                .getCharacteristic(UUID.fromString(characteristic));
        if (gattCharacteristic == null) {
            Log.d(TAG, "Characteristic " + characteristic + " not found");
            handleNextOperation("Characteristic " + characteristic + " not found");
            return false;
        }
        boolean success = gatt.readCharacteristic(gattCharacteristic);
        if (! success) {
            Log.w(TAG, "Failed to request read of characteristic " + characteristic);
            return false;
        } else {
            Log.v(TAG, "Request successful to read characteristic" + characteristic);
        }
        return true;
    }

    /**
     * Do some gatt calls to set everything we need up.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "onConnectionStateChange newState is " + newState);

            // A new link starts a fresh queue holding only service discovery; operationInProgress
            // is reset first so a chain left from an earlier link cannot stop processOperations.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                bleMode = true;
                Log.i(TAG, "Connected to GATT server. with status " + status);
                // Attempts to discover services after successful connection.
                macAddress = gatt.getDevice().getAddress();
                friendlyName = gatt.getDevice().getName();
                statusUpdate(7);
                operationQueue.clear();
                operationInProgress = false;
                operationQueue.addOperation(1);
                processOperations(false);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect with status 133 is ignored: the state stays, no listener is told
                // and the client stays open.
                if (status == 133) {
                    Log.d(TAG, "Status 133 - Ignoring Disconnect");
                    return;
                } else {
                    Log.i(TAG, "Disconnected from GATT server. with status " + status);
                    setConnectedState(0);
                    callbacks.onDisconnect();
                    Log.d(TAG, "Closing mbluetoothgatt");
                    // Closing and clearing gatt lets bleConnect and enableSDKModeBLE see that no
                    // client exists.
                    BPHeadsetImpl.this.gatt.close();
                    BPHeadsetImpl.this.gatt = null;
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Queues reads in order: for the enterprise service each characteristic and then
            // marker 9; for the headset service a mode read, two subscriptions, connected marker
            // 6, the remaining reads and marker 8. The order of the service list decides which
            // group runs first.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "onServicesDiscovered - " + gatt.getServices().size());
                for (int i = 0; i < gatt.getServices().size(); i++) {
                    String service = gatt.getServices().get(i).getUuid().toString();
                    BluetoothGattService gattService = gatt.getServices().get(i);
                    Log.d(TAG, "service " + service);
                    if (service.equals("088dfe09-e428-4dc4-aba5-13113a281300")) {
                        Log.d(TAG, "enterprise service found");
                        for (int j = 0; j < gattService.getCharacteristics().size(); j++) {
                            BluetoothGattCharacteristic gattCharacteristic = gattService
                                    .getCharacteristics().get(j);
                            operationQueue.addOperation(2,
                                    "088dfe09-e428-4dc4-aba5-13113a281300",
                                    gattCharacteristic.getUuid().toString()
                            );
                        }
                        operationQueue.addOperation(9);
                    }
                    if (service.equals("95665a00-8704-11e5-960c-0002a5d5c51b")) {
                        Log.d(TAG, "VXI service found");
                        operationQueue.addOperation(2,
                                "95665a00-8704-11e5-960c-0002a5d5c51b",
                                "8D2EDDE0-D55A-11E5-A6C4-0002A5D5C51B"
                        );

                        // Subscriptions
                        operationQueue.addOperation(
                                4,
                                "95665a00-8704-11e5-960c-0002a5d5c51b",
                                "BAC38178-55ED-446B-8180-7442F7FAC51B"
                        );
                        operationQueue.addOperation(
                                4,
                                "95665a00-8704-11e5-960c-0002a5d5c51b",
                                "66339E60-D55A-11E5-B7CB-0002A5D5C51B"
                        );
                        operationQueue.addOperation(6);

                        operationQueue.addOperation(
                                2,
                                "95665a00-8704-11e5-960c-0002a5d5c51b",
                                "A984E520-D55A-11E5-94DE-0002A5D5C51B"
                        );
                        operationQueue.addOperation(
                                2,
                                "95665a00-8704-11e5-960c-0002a5d5c51b",
                                "D24B6EC0-D55A-11E5-8476-0002A5D5C51B"
                        );
                        operationQueue.addOperation(
                                2,
                                "95665a00-8704-11e5-960c-0002a5d5c51b",
                                "C3356EE0-D55A-11E5-8C19-0002A5D5C51B"
                        );
                        operationQueue.addOperation(
                                2,
                                "95665a00-8704-11e5-960c-0002a5d5c51b",
                                "E068B6C0-D55A-11E5-B756-0002A5D5C51B"
                        );
                        operationQueue.addOperation(
                                2,
                                "95665a00-8704-11e5-960c-0002a5d5c51b",
                                "F3F8A600-D55A-11E5-89FD-0002A5D5C51B"
                        );
                        operationQueue.addOperation(
                                2,
                                "95665a00-8704-11e5-960c-0002a5d5c51b",
                                "BAC38178-55ED-446B-8180-7442F7FAC51B"
                        );
                        operationQueue.addOperation(
                                2,
                                "95665a00-8704-11e5-960c-0002a5d5c51b",
                                "4A2B5193-640D-4398-8D4A-491EB95DC51B" // firmware version
                        );
                        operationQueue.addOperation(8);
                    }
                }
                // Starts the chain just built; from here each GATT callback takes the next
                // operation.
                handleNextOperation("onServices Discovered");
            } else {
                // A failed discovery sets state 0 but tells no listener, and no next operation is
                // taken.
                setConnectedState(0);
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(
                BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic,
                int status
        ) {
            Log.d(TAG, "***In onCharacteristic read with status " + status + "  characteristic:" + characteristic.getUuid().toString() + "data:" + (characteristic.getValue() != null ? characteristic.getValue().length : "null"));
            // A read with a failing status takes no next operation, so the 23 s timeout ends the
            // wait.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                boolean handleNextOperation = true;
                byte[] value = characteristic.getValue();
                if (value != null && value.length > 0) {
                    // Decoded with the platform's default charset.
                    String svalue = new String(value);

                    if (characteristic.getService().getUuid().toString().equals("088dfe09-e428-4dc4-aba5-13113a281300")) {
                        String charx = characteristic.getUuid().toString();
                        // Enterprise characteristics end in a two-hex-digit key, so a UUID ending
                        // "...281312" is stored under key 0x12, which is 18, the key that
                        // setConfigValue formats into that UUID.
                        charx = charx.length() > 2 ? charx.substring(charx.length() - 2, charx.length()) : charx;
                        int key = Integer.decode("0x" + charx);
                        configValues.put(key, characteristic.getStringValue(0));
                    }
                    if (characteristic.getUuid()
                            .compareTo(UUID.fromString("8D2EDDE0-D55A-11E5-A6C4-0002A5D5C51B"))
                            == 0) {
                        // The first byte is widened as a signed value, so a byte of 0x80 reads as
                        // -128.
                        mode = value[0];
                    } else if (characteristic.getUuid()
                            .compareTo(UUID.fromString("8009CE56-8D89-481D-9FE8-B92A38852501"))
                            == 0) {
                        bondable = value[0];
                    } else if (characteristic.getUuid()
                            .compareTo(UUID.fromString("A984E520-D55A-11E5-94DE-0002A5D5C51B"))
                            == 0) {
                        speedDialNumber = svalue;
                    } else if (characteristic.getUuid()
                            .compareTo(UUID.fromString("D24B6EC0-D55A-11E5-8476-0002A5D5C51B"))
                            == 0) {
                        appKey = svalue;
                    } else if (characteristic.getUuid()
                            .compareTo(UUID.fromString("C3356EE0-D55A-11E5-8C19-0002A5D5C51B"))
                            == 0) {
                        appName = svalue;
                    } else if (characteristic.getUuid()
                            .compareTo(UUID.fromString("E068B6C0-D55A-11E5-B756-0002A5D5C51B"))
                            == 0) {
                        Log.d(TAG, "***Read the model " + svalue);
                        model = normalizeModel(svalue);
                    } else if (characteristic.getUuid()
                            .compareTo(UUID.fromString("4A2B5193-640D-4398-8D4A-491EB95DC51B"))
                            == 0) {
                        Log.d(TAG, "***Read the firmware version " + svalue);
                        firmwareVersion = svalue;
                    } else if (characteristic.getUuid()
                            .compareTo(UUID.fromString("BAC38178-55ED-446B-8180-7442F7FAC51B"))
                            == 0) {
                        Log.d(TAG, "***Read the proximity status event " + svalue);
                        // Read during setup, so the value is stored without telling listeners.
                        int proximityState = value[0];
                        handleProximityChange(proximityState, false);
                    }else if (characteristic.getUuid()
                            .compareTo(UUID.fromString("F3F8A600-D55A-11E5-89FD-0002A5D5C51B"))
                            == 0) {
                          headsetPbVersion = svalue;
                          // A value not starting with 2, such as 1.4, fails the connect with code
                          // 8 and disconnects; no next operation is taken, so the chain stops
                          // there.
                          if (!headsetPbVersion.startsWith("2")) {
                              handleNextOperation = false;
                              callbacks.onConnectFailure(8);
                              BPHeadsetImpl.this.gatt.disconnect();
                          }
                    }
                }
                if (handleNextOperation) {
                    handleNextOperation("onCharactersiticRead");
                }
            }
        }

        @Override
        public void onCharacteristicWrite(
                BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic,
                int status
        ) {
            // for now do the same as above handler
            handleNextOperation("onCharacteristicWrite");
        }

        @Override
        public void onDescriptorWrite(
                BluetoothGatt gatt,
                BluetoothGattDescriptor descriptor,
                int status
        ) {
            // Completes the operation 4 request started by enableNotifications, whatever its
            // status.
            handleNextOperation("onDescriptorWrite");
        }

        //  On BLE, the headset reports button events and proximity state changes through notifications.
        @Override
        public void onCharacteristicChanged(
                BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic
        ) {
            if (characteristic
                    .getUuid()
                    .compareTo(UUID.fromString("66339E60-D55A-11E5-B7CB-0002A5D5C51B")) == 0) {
                // Read as one unsigned byte, which handleButtonEvent expects as 0 to 4.
                int buttonState = characteristic.getIntValue(
                        BluetoothGattCharacteristic.FORMAT_UINT8,
                        0
                );
                handleButtonEvent(buttonState);
            } else if (characteristic
                    .getUuid()
                    .compareTo(UUID.fromString("BAC38178-55ED-446B-8180-7442F7FAC51B")) == 0) {
                // Read as a signed byte, so 0xFF arrives as -1.
                int proximityState = characteristic.getIntValue(
                        BluetoothGattCharacteristic.FORMAT_SINT8,
                        0
                );
                handleProximityChange(proximityState, true);
            }
        }
    };

    /**
     * Posts a log entry of the given type, with the headset details, to the remote logging endpoint.
     */
    private void sendRemoteLog(final String type) {

        // Runs on the worker thread that logEvent starts; it builds a one-element JSON array,
        // posts it once and logs the response, without retrying on any failure.
        URL url;
        try {
            url = new URL("https://sdk-log.example/headsetlogv1");
        } catch (MalformedURLException e) {
            Log.d(TAG, "malformed url");
            return;
        }
        HttpsURLConnection urlConnection;
        try {
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");

        } catch (IOException e) {
            Log.d(TAG, "could not open connection");
            return;
        }
        urlConnection.setDoOutput(true);
        // A chunk length of 0 makes the connection use its default chunk size.
        urlConnection.setChunkedStreamingMode(0);
        JSONArray jsonArray = new JSONArray();
        JSONObject postDataJson = new JSONObject();
        try {
            // first is the information on the button
            postDataJson.put("platform", "android");
            postDataJson.put("app_id", context.getApplicationContext().getPackageName());
            postDataJson.put("customer_uuid", BPSdk.getCustomerUUID());
            postDataJson.put("ent_1", getConfigValue(1));
            postDataJson.put("ent_2", getConfigValue(2));
            postDataJson.put("ent_3", getConfigValue(3));
            postDataJson.put(
                    "client_uuid",
                    Settings.Secure.getString(
                            context.getContentResolver(), Settings.Secure.ANDROID_ID
                    )
            );
            postDataJson.put("type", type);

            postDataJson.put("app_version", getAppVersionName(context));
            postDataJson.put("model", getModel());
            postDataJson.put("sensor_1", "" + getProximityState());
            String firmwareVersion = getFirmwareVersion();
            // When no firmware version has been read, the number after the last v in the friendly
            // name is sent instead.
            if (firmwareVersion.equals("")) {
                firmwareVersion = retrieveFirmwareVersionFromFriendlyName();
            }
            postDataJson.put("firmware", firmwareVersion);
            postDataJson.put("headset_uid", getMacAddress());
            postDataJson.put("mode", "" + getMode());
            postDataJson.put("sdk_version", "" + BPSdk.version());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        jsonArray.put(postDataJson);
        final String content = jsonArray.toString();
        try {
            Log.d(TAG, jsonArray.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            try (OutputStream os = urlConnection.getOutputStream()) {
                byte[] input = content.getBytes("utf-8");
                os.write(input, 0, input.length);
            }
            int code = urlConnection.getResponseCode();
            Log.d(TAG, "Response Code:" + code);
            // On a status other than 200 the body is read from the error stream and logged.
            if (code != HttpsURLConnection.HTTP_OK) {
                Log.d(TAG, "Invalid response: " + code);
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(
                                urlConnection.getErrorStream(),
                                "utf-8"
                        )
                )) {
                    StringBuilder response = new StringBuilder();
                    String responseLine;
                    while ((responseLine = br.readLine()) != null) {
                        response.append(responseLine.trim());
                    }
                    Log.d(TAG, "Response:" + response);
                }

            } else {
                Log.d(TAG, "Remote log sent");
            }

        } catch (IOException e) {
            Log.d(TAG, "Could not send remote log:" + e.getMessage());
        }

    }

    /**
     * Matches name substrings against a fixed list; a match stops a Classic timeout from switching
     * to BLE.
     */
    private boolean isXtSeries() {
        String name = headsetDevice.getName();
        return

                name.contains("B350-XT II")
                        || name.contains("B450-XT II")
                        || name.contains("C300-XT")
                        || name.contains("B550-XT")
                        || name.contains("M300-XT")
                        || name.contains("B650-XT")
                        || name.contains("S650-XT")
                        || name.contains("Jabra Perform");
    }

    /**
     * Records which end event, ENDSTATE or ENDENTSTATE, calls onModeUpdate, then wakes the headset
     * and sends BP,STATE.
     */
    private void requestStateUpdate(boolean enterpriseCommand) {
        enterpriseUpdate = enterpriseCommand;
        // Play silence to wake the headset before sending the command
        playSilence();
        sendVendorCommand(headsetDevice, "+ANDROID", "BP,STATE");

    }

    public static String getAppVersionName(Context c) {
        String versionName = "";
        try {
            versionName = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }


    /**
     * Only API 30 and above can answer; older versions get false, so the work profile path in
     * connectClassic runs only there.
     */
    private boolean isWorkProfile() {
        UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        if (um != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return um.isManagedProfile();
            }
        }
        return false;
    }

    /**
     * Looks for the headset among devices with a GATT link; on a match it cancels the scan timeout
     * and connects without scanning.
     */
    private boolean connectToAlreadyConnected(BluetoothDevice headsetDevice) {
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bm == null) {
            Log.d(TAG, "bm is NULL !");
            return false;
        }
        List<BluetoothDevice> btds = bm.getConnectedDevices(BluetoothProfile.GATT);
        Log.d(TAG, "Devices found " + btds.size());
        for (int i = 0; i < btds.size(); i++) {
            if (btds.get(i).getAddress().equals(headsetDevice.getAddress())) {
                Log.d(TAG, "Connecting to already connected device  " + btds.get(i).getName());
                bleTimeoutHandler.removeCallbacks(bleTimeoutTask);
                bleConnect(btds.get(i));
                return true;
            }
        }
        return false;

    }

    /**
     * Android runs one GATT request at a time, so operations queued while another awaits its
     * callback are left for the chain to reach.
     */
    private void processOperations(boolean start) {
        if (! operationInProgress) {
            handleNextOperation("processOperations");
        }
    }

    /**
     * synchronized so the write made from callbacks and the one made from the main looper do not
     * overlap.
     */
    protected synchronized void setConnectedState(int connectionState) {
        connectedState = connectionState;
        Log.d(TAG, "setConnectedState set to " + connectionState);
    }

    private boolean matchesAppKey(String stored, String current) {
        // Keys match on their first 9 characters
        String prefix = stored.substring(0, Math.min(stored.length(), 9));
        return current.startsWith(prefix);
    }

    @Override
    public void setCustomMode(int modeIn) {
        if (bleMode) {
            setCustomModeBLE(modeIn);
        } else {
            setCustomModeClassic(modeIn);
        }
    }

    /**
     * Same write, read-back, log and mode-update sequence as the other mode setters, with any mode
     * value.
     */
    public void setCustomModeBLE(int modeIn) {
        operationQueue.addOperation(
                3,
                "95665a00-8704-11e5-960c-0002a5d5c51b",
                "8D2EDDE0-D55A-11E5-A6C4-0002A5D5C51B",
                modeIn
        );
        operationQueue.addOperation(
                2,
                "95665a00-8704-11e5-960c-0002a5d5c51b",
                "8D2EDDE0-D55A-11E5-A6C4-0002A5D5C51B"
        );
        operationQueue.addOperation(5, null, "");
        operationQueue.addOperation(7);
        processOperations(true);

    }

    /**
     * Sends BP,MODE with the given value, then asks for a state update without the enterprise
     * flag.
     */
    public void setCustomModeClassic(int modeIn) {
        modeChangePending = true;
        scheduleClassicTimeout(3000, "setOtherModeClassic");
        sendVendorCommand(headsetDevice, "+ANDROID", "BP,MODE," + modeIn);
        requestStateUpdate(false);
    }

    /**
     * A device whose address has a vendor prefix and whose name contains -XT wins at once.
     * Otherwise a vendor-prefix device replaces a non-vendor choice, an -XT device replaces a
     * choice with neither, and the first device is the fallback. For A with neither, B with -XT
     * only and C with the vendor prefix only, B replaces A and C replaces B.
     */
    public BluetoothDevice findBestHeadsetMatch(
            int profile,
            BluetoothProfile proxy
    ) {
        BluetoothDevice bestMatch = null;
        boolean done = false;
        boolean prevBpVendorMatch = false;
        boolean prevXtMatch = false;

        search:
        for (BluetoothDevice d : proxy.getConnectedDevices()) {
            Log.d(TAG, "Considering device" + d.getName() + d.getAddress());
            // Only the headset profile is ranked; for any other profile the method returns null.
            switch (profile) {
                case BluetoothProfile.HEADSET: {
                    statusUpdate(2);
                    Log.d(TAG, "Considering headset" + d.getName() + d.getAddress());
                    // 3C:68:16:AA:BB:CC gives 3C:68:16, so the comparison with vendorMacPrefixes
                    // is exact and case-sensitive.
                    String foundVendorId = d.getAddress().substring(0, 8);
                    boolean bpVendorMatch = Arrays.asList(vendorMacPrefixes).contains(foundVendorId);
                    boolean xtMatch = d.getName().contains("-XT");
                    if (! done) {
                        done = true;
                        Log.d(TAG, "Found first headset" + d.getName() + d.getAddress());
                        bestMatch = d;
                        prevBpVendorMatch = bpVendorMatch;
                        prevXtMatch = xtMatch;
                        Log.d(TAG, "foundVendorId" + foundVendorId);
                    }
                    if (bpVendorMatch && xtMatch) {
                        Log.d(TAG, "Found best case headset" + d.getName() + d.getAddress());
                        bestMatch = d;
                        prevBpVendorMatch = bpVendorMatch;
                        prevXtMatch = xtMatch;
                        break search;
                    }
                    if ((! prevBpVendorMatch) && bpVendorMatch) {
                        Log.d(TAG, "Found BPVendor headset" + d.getName() + d.getAddress());
                        bestMatch = d;
                        prevBpVendorMatch = bpVendorMatch;
                        prevXtMatch = xtMatch;
                        continue;
                    }
                    if ((! prevXtMatch) && (! prevBpVendorMatch) && xtMatch) {
                        bestMatch = d;
                        prevBpVendorMatch = bpVendorMatch;
                        prevXtMatch = xtMatch;
                        Log.d(
                                TAG,
                                "Found -XT headset" + d.getName() + d.getAddress()
                        );
                    }
                    // This break leaves the switch, not the loop, so the next device is still
                    // considered.
                    break;
                }
            }
        }
        return bestMatch;
    }

}
