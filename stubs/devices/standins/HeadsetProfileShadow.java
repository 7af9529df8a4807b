package standins;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothHeadset;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the headset stand-in: the phone's headset profile, which lists the headsets that are
 * connected over classic and carries vendor commands to them.
 */
@Implements(BluetoothHeadset.class)
public class HeadsetProfileShadow extends ShadowBluetoothHeadset {
    static final List<HeadsetStandIn> connected = new ArrayList<>();

    @Implementation
    @Override
    protected List<BluetoothDevice> getConnectedDevices() {
        List<BluetoothDevice> devices = new ArrayList<>();
        for (HeadsetStandIn headset : connected) {
            devices.add(headset.device);
        }
        return devices;
    }

    @Implementation
    @Override
    protected boolean sendVendorSpecificResultCode(BluetoothDevice device, String vendor, String command) {
        for (HeadsetStandIn headset : connected) {
            // Only vendor "+ANDROID" is delivered here; Android delivers any vendor's code.
            if (headset.device.getAddress().equals(device.getAddress()) && vendor.equals("+ANDROID")) {
                headset.receive(command);
                return true;
            }
        }
        return false;
    }

    /** Disconnects every headset. */
    public static void reset() {
        connected.clear();
    }
}
