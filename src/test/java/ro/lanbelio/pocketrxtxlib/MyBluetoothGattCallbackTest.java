/*
 * Connects MyBluetoothGattCallback to a HidDeviceStandIn keyboard with battery level 87 and reads
 * what the callback logs under the B4A tag. log() drains and clears that log, so each check sees
 * only lines written since the previous call; setUp leaves the connect line waiting there.
 */
package ro.lanbelio.pocketrxtxlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.rennotia.blueparrottsdk.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standins.HidDeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class MyBluetoothGattCallbackTest {
    private final MyBluetoothGattCallback callback = new MyBluetoothGattCallback();
    private final HidDeviceStandIn keyboard = new HidDeviceStandIn("HID Keyboard", "AA:BB:CC:DD:EE:01", 87);
    private BluetoothGatt gatt;

    @Before
    public void setUp() {
        Application app = TestHost.start();
        gatt = keyboard.device.connectGatt(app, false, callback);
        TestHost.runFor(10);
    }

    /** What the callback wrote to the app's log since the last call. */
    private static List<String> log() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("B4A")) {
            lines.add(item.msg);
        }
        ShadowLog.clear();
        return lines;
    }

    @Test
    public void logsConnectionBatteryReadsAndKeyInput() {
        assertEquals(Arrays.asList("Connected to HID Keyboard"), log());
        assertNotNull(gatt.getService(HidDeviceStandIn.HID_SERVICE));

        gatt.readCharacteristic(gatt.getService(HidDeviceStandIn.BATTERY_SERVICE)
                .getCharacteristic(HidDeviceStandIn.BATTERY_LEVEL));
        // The raw battery byte is logged in hex first, 87 being 0x57, then as a percentage, then a
        // dashed separator closes the read.
        assertEquals(Arrays.asList("57", "Battery level: 87%", "-------"), log());

        keyboard.sendKey("hi".getBytes());
        // Key input is logged as hex bytes joined by commas, then the text: h and i are 0x68 and
        // 0x69.
        assertEquals(Arrays.asList("68,69 : hi"), log());

        BluetoothGattCharacteristic keyInput = gatt.getService(HidDeviceStandIn.HID_SERVICE)
                .getCharacteristic(HidDeviceStandIn.KEY_INPUT);
        gatt.readCharacteristic(keyInput);
        // Reading the key input logs its UUID after C: and then its current value, hi.
        assertEquals(Arrays.asList("C: " + HidDeviceStandIn.KEY_INPUT, "68,69 : hi", "-------"), log());
        // Android releases before 13 hand over the key input in the characteristic.
        keyInput.setValue("ok".getBytes());
        // The two-argument onCharacteristicChanged is called with the value set on the
        // characteristic: o and k give 6F,6B.
        callback.onCharacteristicChanged(gatt, keyInput);
        assertEquals(Arrays.asList("6F,6B : ok"), log());

        gatt.disconnect();
        assertEquals(Arrays.asList("Disconnected from HID Keyboard"), log());
    }

    @Test
    public void logsFailedDiscoveryAndRead() {
        // Drains the connect line so only the failure lines remain.
        log();
        callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
        callback.onCharacteristicRead(gatt, gatt.getService(HidDeviceStandIn.HID_SERVICE)
                .getCharacteristic(HidDeviceStandIn.KEY_INPUT), BluetoothGatt.GATT_READ_NOT_PERMITTED);

        // Statuses are logged as numbers: GATT_FAILURE is 257, GATT_READ_NOT_PERMITTED is 2.
        assertEquals(Arrays.asList("Service discovery failed: 257", "Characteristic read failed: 2"), log());
    }
}
