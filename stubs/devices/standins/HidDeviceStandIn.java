package standins;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

/**
 * Stand-in for a BLE HID keyboard with a battery, a device that can't be had here, built on
 * Robolectric's Bluetooth shadows: it serves the HID service with its key input characteristic
 * and the battery service with its level, connects when asked and sends key input on request.
 */
public class HidDeviceStandIn {
    public static final UUID HID_SERVICE = UUID.fromString("00001812-0000-1000-8000-00805f9b34fb");
    public static final UUID KEY_INPUT = UUID.fromString("00002a44-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    private final BluetoothGattCharacteristic keyInput = new BluetoothGattCharacteristic(KEY_INPUT,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    private BluetoothGatt gatt;

    public HidDeviceStandIn(String name, String address, int batteryLevel) {
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        keyInput.setValue(new byte[]{0});
        keyInput.addDescriptor(HeadsetStandIn.clientConfiguration());
        final BluetoothGattService hid = new BluetoothGattService(HID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        hid.addCharacteristic(keyInput);
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(BATTERY_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        level.setValue(new byte[]{(byte) batteryLevel});
        final BluetoothGattService battery = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        battery.addCharacteristic(level);
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt newGatt) {
                gatt = newGatt;
                shadowOf(gatt).addDiscoverableService(hid);
                shadowOf(gatt).addDiscoverableService(battery);
                shadowOf(gatt).allowCharacteristicNotification(keyInput);
                HeadsetStandIn.later(new Runnable() {
                    @Override
                    public void run() {
                        shadowOf(gatt).notifyConnection(device.getAddress());
                    }
                });
            }
        });
    }

    /**
     * Sends a key input report as a notification, once the phone has turned them on in the client
     * configuration.
     */
    public void sendKey(byte[] report) {
        keyInput.setValue(report);
        if (HeadsetStandIn.notifying(keyInput)) {
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, keyInput, report);
        }
    }
}
