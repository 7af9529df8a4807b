/*
 * Looks up the first connected Bluetooth headset through the HEADSET profile proxy and reports
 * every outcome, including refusals and errors, as a bt_statusupdate event. The found name is
 * normalized and kept in the static BTheadsetName. All state is static and shared by every caller,
 * so the BA from the latest call receives the events.
 */
package ro.lanbelio.pocketrxtxlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;

import anywheresoftware.b4a.BA;

import java.util.List;

@BA.Author("Sam Example")
@BA.ShortName("BluetoothUtils")
public class BluetoothUtils {
    /**
     * Overwritten on each lookup. callback and the permission check read it.
     */
    private static BA ba;
    /**
     * Empty until a headset is found. It is cleared when a lookup finds none and set to "Headset"
     * when the proxy disconnects after such a lookup.
     */
    public static String BTheadsetName = "";
    /**
     * Written by onServiceConnected and read by onServiceDisconnected to decide whether to report
     * the disconnect.
     */
    private static Boolean connected = false;

    /**
     * Result arrives asynchronously through bt_statusupdate events. The profile proxy answers on
     * the main thread, so a caller on the main thread returns at once; another thread is blocked
     * about one second so the proxy usually answers before it returns, but that is not
     * guaranteed.
     */
    public static void getConnectedBluetoothHeadsetName(BA _ba) {
        ba = _ba;

        // Check the permission first for Android 12 (API level 31) and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31 and above, a missing permission ends the lookup with an event and no proxy
            // is requested.
            if (!isBluetoothConnectPermissionGranted()) {
                callback("BLUETOOTH_CONNECT permission not granted");
                return;
            }
        }

        BluetoothManager bluetoothManager = (BluetoothManager)ba.context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null) {
            callback("Bluetooth is not supported on this device");
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            callback("Bluetooth is not enabled");
            return;
        }

        BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profileType, BluetoothProfile bluetoothProfile) {
                if (profileType == BluetoothProfile.HEADSET) {
                    BluetoothHeadset headset = (BluetoothHeadset) bluetoothProfile;
                    List<BluetoothDevice> connectedDevices = headset.getConnectedDevices();
                    if (!connectedDevices.isEmpty()) {
                        // Only the first connected device is used, with hyphens turned into
                        // spaces. For example, "B450-XT" becomes "B450 XT", whose lowercase form
                        // contains "b450", so it ends as "BlueParrot B450 XT".
                        BTheadsetName=connectedDevices.get(0).getName().replace("-", " ");
                        // This test runs first, so a name containing "b01" never gets the
                        // BlueParrot prefix even if it also matches a model below.
                        if(BTheadsetName.toLowerCase().contains("b01")){
                            BTheadsetName="Inrico/Anysecu B01";
                        }
                        else if(BTheadsetName.toLowerCase().contains("b450") ||
                                BTheadsetName.toLowerCase().contains("s650") ||
                                BTheadsetName.toLowerCase().contains("b450") ||
                                BTheadsetName.toLowerCase().contains("s450") ||
                                BTheadsetName.toLowerCase().contains("m300")
                        ) {
                            BTheadsetName = "BlueParrot " + BTheadsetName;
                        }
                        callback("Connected Bluetooth Headset: " + BTheadsetName);
                        connected = true;
                    } else {
                        callback("No Bluetooth headset is connected");
                        BTheadsetName="";
                        connected = false;
                    }
                    // The proxy is released after one read, so each lookup opens and closes its
                    // own.
                    bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset); // Close the profile proxy
                }
            }

            @Override
            public void onServiceDisconnected(int profileType) {
                // The disconnect is reported only when the last lookup found no headset.
                if(!connected) {
                    callback("Bluetooth headset disconnected");
                    BTheadsetName = "Headset";
                }
            }
        };
        // Returns at once. The listener above runs later, when the proxy is ready.
        bluetoothAdapter.getProfileProxy(ba.context, profileListener, BluetoothProfile.HEADSET);
        // Sleeping on the main thread would hold up the very thread the proxy answers on, so only
        // other threads wait.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early. The method then returns as usual.
                e.printStackTrace();
            }
        }
  }

  private static boolean isBluetoothConnectPermissionGranted() {
      return ba.context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Sends with a null sender and does nothing while ba is null.
   */
  private static void callback(String message) {
    if (ba != null) {
        ba.raiseEventFromDifferentThread(null, null, 0, "bt_statusupdate", false, new Object[]{message});
    }
  }
}
