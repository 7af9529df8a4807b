/*
 * Sets up a GATT client for a HID device and logs what it receives. A connected state starts
 * service discovery. Discovery then subscribes to the HID keyboard input characteristic, locally
 * and through its client configuration descriptor. Later notifications and characteristic reads
 * are logged as comma-separated hex plus UTF-8 text, with the battery level characteristic logged
 * as a percentage. All results go only to BA.Log.
 */
package ro.lanbelio.pocketrxtxlib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import anywheresoftware.b4a.BA;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class MyBluetoothGattCallback extends BluetoothGattCallback  {
    /**
     * Set on each connect and not cleared on disconnect.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Refreshed on every state change, so disconnect logs use the name current at that moment.
     */
    private String devname="";
    /**
     * Kept as lowercase strings because onCharacteristicChanged compares them with UUID.toString,
     * which yields lowercase. 0x1812 is the standard HID service, 0x2A19 is Battery Level and
     * 0x2902 is the client characteristic configuration descriptor.
     */
    private static final String HID_SERVICE_UUID = "00001812-0000-1000-8000-00805f9b34fb";
    private static final String HID_KEYBOARD_INPUT_UUID = "00002a44-0000-1000-8000-00805f9b34fb";
    private static final UUID BATTERY_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIGURATION_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        devname=gatt.getDevice().getName();

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            BA.Log("Connected to " + devname);
            bluetoothGatt = gatt;
            // The result arrives later in onServicesDiscovered.
            bluetoothGatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            BA.Log("Disconnected from " + devname);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Enable notifications for keyboard input
            BluetoothGattService hidService = gatt.getService(UUID.fromString(HID_SERVICE_UUID));
            if (hidService != null) {
                BluetoothGattCharacteristic inputCharacteristic = hidService.getCharacteristic(UUID.fromString(HID_KEYBOARD_INPUT_UUID));
                if (inputCharacteristic != null) {
                    // Enables notifications locally, then on the keyboard through its client
                    // configuration descriptor.
                    gatt.setCharacteristicNotification(inputCharacteristic, true);
                    BluetoothGattDescriptor descriptor = inputCharacteristic.getDescriptor(CLIENT_CONFIGURATION_UUID);
                    // If the descriptor is absent, only the local notification flag is set.
                    if (descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                    }
                }
            }
        } else {
            // The failure status is logged as its raw integer.
            BA.Log("Service discovery failed: "+status);
        }
    }
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Read the characteristic value
                byte[] data = characteristic.getValue();

                if (characteristic.getUuid().equals(BATTERY_LEVEL_CHARACTERISTIC_UUID)){
                // Handle the Battery Level Characteristic Read
                // Byte is signed, so values above 127 would print negative; normal battery levels
                // are 0 to 100.
                int batteryLevel = data[0];

                BA.Log(byteArrayToHex(data));
                BA.Log("Battery level: " + batteryLevel + "%");
                }
                else{
                    BA.Log("C: "+ characteristic.getUuid().toString());
                    String dataString = "";
                    try {
                        // UTF-8 is a standard charset, so the catch below does not run in
                        // practice. If it did, dataString would stay empty.
                        dataString = new String(data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                    }

                    BA.Log(byteArrayToHex(data) + " : " + dataString);
                }
                BA.Log("-------");
            } else {
                BA.Log("Characteristic read failed: "+status);
            }

    }
    /**
     * Android releases before 13 (API 33) call this form, with the value held in the characteristic.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Both callback forms share the handling below.
        onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // Handle characteristic changes (keyboard input)
        if (characteristic.getUuid().toString().equals(HID_KEYBOARD_INPUT_UUID)) {
            String dataString = "";
            try {
                dataString = new String(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }

            BA.Log(byteArrayToHex(value) + " : " + dataString);
        }
    }
    /**
     * Example: bytes {0x0A, 0xFF} give "0A,FF"; an empty array gives "".
     */
    private static String byteArrayToHex(byte[] a)
    {
        StringBuilder sb = new StringBuilder();
        // Each byte is formatted as two unsigned hex digits followed by a comma, then the final
        // comma is cut. For example, {0x01, 0x2A} builds "01,2A," and returns "01,2A".
        for (byte b : a) sb.append(String.format("%02X", b) + ",");
        return sb.length() == 0 ? "" : sb.substring(0, sb.length() - 1);
    }
}
