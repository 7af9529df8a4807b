/*
 * Wraps the BlueParrot SDK headset for a B4A app. bpConnect stores the BA, obtains the headset,
 * attaches headsetListener and starts a connection if none exists. The listener turns each SDK
 * callback into text sent as a bp_message event, and it enables SDK mode once connected.
 * bpDisconnect needs a prior bpConnect, because headset is null until then. Three code groups
 * reuse the same small integers, so each lookup method decodes only the group from its own
 * callback.
 */
package ro.lanbelio.pocketrxtxlib;

import anywheresoftware.b4a.BA;

import com.rennotia.blueparrottsdk.BPHeadset;
import com.rennotia.blueparrottsdk.BPHeadsetListener;
import com.rennotia.blueparrottsdk.BPSdk;
import com.rennotia.blueparrottsdk.IBPHeadsetListener;

@BA.ShortName("BlueParrot")
public class BlueParrot {

    /**
     * Progress codes delivered to onConnectProgress and decoded by getStatusDescription.
     */
    public static final int WAITING_TO_CONNECT = 0;
    public static final int STARTED = 1;
    public static final int FOUND_CLASSIC_HEADSET = 2;
    public static final int REUSING_CONNECTION = 3;
    public static final int BLE_SCANNING = 4;
    public static final int FOUND_BP_SERVICE = 5;
    public static final int CONNECTING_TO_BLE = 6;
    public static final int READING_HEADSET_VALUES = 7;
    public static final int USING_BT_CLASSIC = 8;
    /**
     * Failure codes for onConnectFailure. They share values 1 to 8 with the progress codes, so
     * only the callback that supplied a number tells which meaning applies.
     */
    public static final int NOT_CONNECTED = 1;
    public static final int BLUETOOTH_NOT_AVAILABLE = 2;
    public static final int ALREADY_CONNECTED = 3;
    public static final int ALREADY_CONNECTING = 4;
    public static final int NO_HEADSET_CONNECTED = 5;
    public static final int HEADSET_NOT_SUPPORTED = 6;
    public static final int UPDATE_YOUR_FIRMWARE = 7;
    public static final int UPDATE_YOUR_SDK_APP = 8;
    public static final int HEADSET_DISCONNECTED = 9;
    public static final int TIMEOUT = 10;
    public static final int BLE_REQUIRES_LOLLIPOP = 11;
    /**
     * Codes for onModeUpdateFailure, again reusing 1 to 3.
     */
    public static final int UPDATE_ANDROID = 1;
    public static final int WRITE_FAILED = 2;
    public static final int UPDATE_TIMEOUT = 3;

    private BA ba;
    private BPHeadset headset;

    /**
     * Each call overwrites ba and headset and adds headsetListener again.
     */
    public void bpConnect(BA _ba) {
        ba = _ba;
        headset = BPSdk.getBPHeadset(ba.context);
        // The listener is attached before connect is started, so progress and failure callbacks
        // from this attempt have a receiver.
        headset.addListener(headsetListener);
        if (!headset.connected()) {
            BPmessage("Connecting to BlueParrot ...");
            headset.connect(WAITING_TO_CONNECT);
        }
    }

    /**
     * Before bpConnect, headset is null. The resulting NullPointerException, like any SDK
     * exception here, is swallowed. SDK mode is turned off before the link is dropped.
     */
    public void bpDisconnect() {
        try {
            if (headset.connected()) {
                BPmessage("Disconnecting..");
                if (headset.sdkModeEnabled()) {
                    headset.disableSDKMode();
                }
                headset.disconnect();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Does nothing until bpConnect has set ba. raiseEventFromDifferentThread lets SDK callbacks on
     * any thread send the event, with this as sender.
     */
    private void BPmessage(String text) {
        if (ba != null) {
            ba.raiseEventFromDifferentThread(this, null, 0, "bp_message", false, new Object[]{text});
        }
    }

    /**
     * Decodes onConnectFailure codes. For example, 5 gives "No BlueParrot headset found", and any
     * value outside 1 to 11 gives "Unknown error".
     */
    public String getErrorName(int error) {
        String val = "";
        switch (error) {
            case NOT_CONNECTED:
                val = "Android OS 4.4 or greater required for Classic Connection";
                break;
            case BLUETOOTH_NOT_AVAILABLE:
                val = "Bluetooth is not turned on";
                break;
            case ALREADY_CONNECTED:
                val = "Parrott Button is already connected";
                break;
            case ALREADY_CONNECTING:
                val = "Another connection attempt is already under way";
                break;
            case NO_HEADSET_CONNECTED:
                val = "No BlueParrot headset found";
                break;
            case HEADSET_NOT_SUPPORTED:
                val = "Headset may not support Configurable Button";
                break;
            case UPDATE_YOUR_FIRMWARE:
                val = "Firmware on the headset is not offering Configurable Button Service. Firmware may be too old";
                break;
            case UPDATE_YOUR_SDK_APP:
                val = "This SDK/App is too old to connect to the firmware version on headset";
                break;
            case HEADSET_DISCONNECTED:
                val = "Headset Bluetooth Classic connection disconnected during BLE connection attempt";
                break;
            case TIMEOUT:
                val = "Unknown error, connection attempt has timed out";
                break;
            case BLE_REQUIRES_LOLLIPOP:
                val = "Android OS 5.0/Lollipop or greater required for BLE Connection";
                break;
            default:
                val = "Unknown error";
                break;
        }
        return val;
    }

    /**
     * For example, 2 gives the write-failure text, and values outside 1 to 3 fall to the default.
     */
    public String getModeUpdateError(int error) {
        String val = "";
        switch (error) {
            case UPDATE_ANDROID:
                val = "BLE connection not available";
                break;
            case WRITE_FAILED:
                val = "Writing to headset over BLE failed";
                break;
            case UPDATE_TIMEOUT:
                val = "Operation timed out";
                break;
            default:
                val = "Unknow update error";
                break;
        }
        return val;
    }

    /**
     * For example, 4 gives "BLE scanning ...". Values outside 0 to 8 give "Unknown status".
     */
    public String getStatusDescription(int status) {
        String value = "";
        switch (status) {
            case STARTED:
                value = "Started";
                break;
            case WAITING_TO_CONNECT:
                value = "Waiting to connect ...";
                break;
            case BLE_SCANNING:
                value = "BLE scanning ...";
                break;
            case FOUND_CLASSIC_HEADSET:
                value = "Found classic headset";
                break;
            case FOUND_BP_SERVICE:
                value = "Found BP service";
                break;
            case CONNECTING_TO_BLE:
                value = "Connecting to BLE ...";
                break;
            case REUSING_CONNECTION:
                value = "Reusing connection";
                break;
            case USING_BT_CLASSIC:
                value = "Using BT classic";
                break;
            case READING_HEADSET_VALUES:
                value = "Reading headset values";
                break;
            default:
                value = "Unknown status";
                break;
        }
        return value;
    }

    /**
     * Adds nothing to BPHeadsetListener.
     */
    public class BpHeadsetListener extends BPHeadsetListener {
    }

    /**
     * Each callback only reports through BPmessage, except onConnect, which may also change
     * headset state.
     */
    IBPHeadsetListener headsetListener = new BPHeadsetListener() {
        @Override
        public void onConnect() {
            BPmessage("Connected");

            // SDK mode is requested only when it is off, so repeated connects do not re-enable it.
            if (!headset.sdkModeEnabled()) {
                BPmessage("Enabling SDK...");
                headset.enableSDKMode();
            }
        }

        @Override
        public void onValuesRead() {
            BPmessage("Name: " + headset.getFriendlyName());
            BPmessage("Firmware version: " + headset.getFirmwareVersion());
        }

        @Override
        public void onConnectProgress(int status) {
            BPmessage("Progress: " + getStatusDescription(status));
        }

        // Disconnection raises no bp_message.
        @Override
        public void onDisconnect() {
        }

        @Override
        public void onConnectFailure(int error) {
            BPmessage("connection failure: " + getErrorName(error));
        }

        @Override
        public void onModeUpdate() {
            BPmessage("Mode Updated");
        }

        @Override
        public void onModeUpdateFailure(int error) {
            BPmessage("Mode Update Failed. Reason" + getModeUpdateError(error));
        }

        @Override
        public void onButtonDown(int button) {
            BPmessage("Button Down");
        }

        @Override
        public void onButtonUp(int button) {
            BPmessage("Button Up");
        }

        @Override
        public void onTap(int button) {
            BPmessage("Tap");
        }

        @Override
        public void onDoubleTap(int button) {
            BPmessage("DoubleTap");
        }

        @Override
        public void onLongPress(int button) {
            BPmessage("Long Press");
        }

        @Override
        public void onProximityChange(int proximity) {
            // The proximity value is sent as its raw integer.
            BPmessage("Proximity Change =" + proximity);
        }
    };

}
