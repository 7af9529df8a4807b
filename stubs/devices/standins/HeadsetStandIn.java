/*
 * Keeps the headset's whole state in two GATT services built in the constructor, and reaches the
 * SDK by one of two paths. Once a GATT connection made through the interceptor is up, button
 * presses and proximity go out as notifications, which fire only after the phone has written the
 * enable value to the client configuration descriptor; otherwise they go out as vendor headset
 * broadcasts. Vendor commands come in through HeadsetProfileShadow as "BP,NAME,VALUE" and update
 * the same table. INIT or STATE replays the fields, then END plus the request, then the enterprise
 * keys in ascending key order, then ENDENT plus the request. Broadcasts use the context stored by
 * connect, so connect must come before any classic event.
 */
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for the push-to-talk headset, a device that can't be had here, built on Robolectric's
 * Bluetooth shadows. Its GATT table holds its state; over classic it answers the SDK's vendor
 * commands from that state with vendor headset events, over BLE the SDK reads and writes the table.
 */
public class HeadsetStandIn {
    public static final String SERVICE = "95665a00-8704-11e5-960c-0002a5d5c51b";
    public static final String ENTERPRISE_SERVICE = "088dfe09-e428-4dc4-aba5-13113a281300";
    public static final String MODE = "8D2EDDE0-D55A-11E5-A6C4-0002A5D5C51B";
    public static final String SPEED_DIAL = "A984E520-D55A-11E5-94DE-0002A5D5C51B";
    public static final String APP_KEY = "D24B6EC0-D55A-11E5-8476-0002A5D5C51B";
    public static final String APP_NAME = "C3356EE0-D55A-11E5-8C19-0002A5D5C51B";
    public static final String MODEL = "E068B6C0-D55A-11E5-B756-0002A5D5C51B";
    public static final String PB_VERSION = "F3F8A600-D55A-11E5-89FD-0002A5D5C51B";
    public static final String FIRMWARE = "4A2B5193-640D-4398-8D4A-491EB95DC51B";
    public static final String PROXIMITY = "BAC38178-55ED-446B-8180-7442F7FAC51B";
    public static final String BUTTON = "66339E60-D55A-11E5-B7CB-0002A5D5C51B";
    static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Button actions, each with its BLE value (the ordinal) and its classic PTT letter. */
    public enum Button {
        UP("r"), DOWN("p"), TAP("t"), DOUBLE_TAP("d"), LONG_PRESS("l");

        final String letter;

        Button(String letter) {
            this.letter = letter;
        }
    }

    public final BluetoothDevice device;
    public int bondable = 1;
    /** False for a headset that answers only over BLE. */
    public boolean answersClassic = true;
    private final BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService enterprise = new BluetoothGattService(UUID.fromString(ENTERPRISE_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private Context context;
    private BluetoothGatt gatt;

    public HeadsetStandIn(String name, String address) {
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        int readWrite = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        add(service, MODE, readWrite, new byte[]{0});
        add(service, SPEED_DIAL, readWrite, new byte[0]);
        add(service, APP_KEY, readWrite, new byte[0]);
        add(service, APP_NAME, readWrite, new byte[0]);
        add(service, MODEL, BluetoothGattCharacteristic.PROPERTY_READ, "41".getBytes());
        add(service, PB_VERSION, BluetoothGattCharacteristic.PROPERTY_READ, "2.0".getBytes());
        add(service, FIRMWARE, BluetoothGattCharacteristic.PROPERTY_READ, "1.0.7".getBytes());
        add(service, PROXIMITY, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[]{0});
        add(service, BUTTON, BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[]{0});
        characteristic(PROXIMITY).addDescriptor(clientConfiguration());
        characteristic(BUTTON).addDescriptor(clientConfiguration());
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt newGatt) {
                gatt = newGatt;
                ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
                shadowGatt.addDiscoverableService(service);
                shadowGatt.addDiscoverableService(enterprise);
                shadowGatt.allowCharacteristicNotification(characteristic(PROXIMITY));
                shadowGatt.allowCharacteristicNotification(characteristic(BUTTON));
                // The link comes up after connectGatt has returned the gatt to its caller.
                later(new Runnable() {
                    @Override
                    public void run() {
                        shadowOf(gatt).notifyConnection(device.getAddress());
                    }
                });
            }
        });
    }

    /**
     * Pairs and connects the headset: it is then connected in the headset profile, and its BLE
     * advertisement of the headset service is in range.
     */
    public void connect(Context context) {
        this.context = context;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        HeadsetProfileShadow.connected.add(this);
        // The SDK plays a short silence to wake the headset before its commands.
        int silence = context.getResources().getIdentifier("silence750msmed", "raw", context.getPackageName());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + silence),
                new ShadowMediaPlayer.MediaInfo(750, 0));
        ByteBuffer advertisement = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        UUID uuid = UUID.fromString(SERVICE);
        advertisement.put((byte) 17).put((byte) 0x07)
                .putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement.array()), -50, 0));
    }

    public int getMode() {
        return characteristic(MODE).getValue()[0];
    }

    public void setMode(int mode) {
        characteristic(MODE).setValue(new byte[]{(byte) mode});
    }

    public String getString(String uuid) {
        return new String(characteristic(uuid).getValue());
    }

    public void setString(String uuid, String value) {
        characteristic(uuid).setValue(value);
    }

    public String getEnterpriseValue(int key) {
        BluetoothGattCharacteristic c = enterprise.getCharacteristic(enterpriseUuid(key));
        return c == null ? null : c.getStringValue(0);
    }

    public void setEnterpriseValue(int key, String value) {
        BluetoothGattCharacteristic c = enterprise.getCharacteristic(enterpriseUuid(key));
        if (c == null) {
            c = new BluetoothGattCharacteristic(enterpriseUuid(key),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
            enterprise.addCharacteristic(c);
        }
        c.setValue(value);
    }

    /**
     * Leaves the phone's reads of a characteristic unanswered until answerRead: Robolectric
     * answers no read of a characteristic that holds no value.
     */
    public void holdReads(String uuid) {
        characteristic(uuid).setValue((byte[]) null);
    }

    /** Answers a read that holdReads left waiting, with a value or, when it is null, an error. */
    public void answerRead(String uuid, String value) {
        BluetoothGattCharacteristic c = characteristic(uuid);
        if (value != null) {
            c.setValue(value);
        }
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, c,
                value != null ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_READ_NOT_PERMITTED);
    }

    public void press(final Button button) {
        if (overBle()) {
            notifyChange(BUTTON, (byte) button.ordinal());
        } else {
            send("PTT", button.letter);
        }
    }

    public void setProximity(int proximity) {
        characteristic(PROXIMITY).setValue(new byte[]{(byte) proximity});
        if (overBle()) {
            notifyChange(PROXIMITY, (byte) proximity);
        } else {
            send("S1EVENT", "" + proximity);
        }
    }

    /**
     * A vendor command from the phone, such as "BP,MODE,2" or "BP,STATE".
     */
    void receive(String command) {
        if (!answersClassic) {
            return;
        }
        String[] parts = command.split(",", 3);
        String name = parts.length > 1 ? parts[1] : "";
        String value = parts.length > 2 ? parts[2] : "";
        if (name.equals("INIT") || name.equals("STATE")) {
            sendState(name);
        } else if (name.equals("MODE")) {
            setMode(Integer.parseInt(value));
        } else if (name.equals("APPNAME")) {
            setString(APP_NAME, value);
        } else if (name.equals("APPKEY")) {
            setString(APP_KEY, value);
        } else if (name.equals("SPEEDDIAL")) {
            setString(SPEED_DIAL, value);
        } else if (name.equals("BONDABLE")) {
            bondable = Integer.parseInt(value);
        } else if (name.startsWith("ENTKEY")) {
            setEnterpriseValue(Integer.parseInt(name.substring(6)), value);
        }
    }

    private void sendState(String request) {
        send("S1STATE", "" + characteristic(PROXIMITY).getValue()[0]);
        send("MODE", "" + getMode());
        send("BONDABLE", "" + bondable);
        send("SPEEDDIAL", getString(SPEED_DIAL));
        send("APPNAME", getString(APP_NAME));
        send("APPKEY", getString(APP_KEY));
        send("MODEL", getString(MODEL));
        send("PBVERSION", getString(PB_VERSION));
        send("FWVERSION", getString(FIRMWARE));
        send("END" + request, null);
        Map<Integer, String> values = new TreeMap<>();
        for (BluetoothGattCharacteristic c : enterprise.getCharacteristics()) {
            String uuid = c.getUuid().toString();
            values.put(Integer.parseInt(uuid.substring(uuid.length() - 2), 16), c.getStringValue(0));
        }
        for (Map.Entry<Integer, String> value : values.entrySet()) {
            send("ENTKEY" + value.getKey(), value.getValue());
        }
        send("ENDENT" + request, null);
    }

    /**
     * Broadcasts a vendor headset event as Android does: numeric data arrives as an Integer.
     */
    private void send(String event, String data) {
        Object[] args;
        if (data == null) {
            args = new Object[]{"BP", event};
        } else {
            Object value = data;
            try {
                value = Integer.valueOf(data);
            } catch (NumberFormatException notNumeric) {
            }
            args = new Object[]{"BP", event, value};
        }
        Intent intent = new Intent(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
        intent.addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY + ".224");
        intent.putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS, args);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        context.sendBroadcast(intent);
    }

    /** Sends a notification, once the phone has turned them on in the client configuration. */
    private void notifyChange(String uuid, byte value) {
        BluetoothGattCharacteristic c = characteristic(uuid);
        c.setValue(new byte[]{value});
        if (notifying(c)) {
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, c.getValue());
        }
    }

    static BluetoothGattDescriptor clientConfiguration() {
        return new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
    }

    static boolean notifying(BluetoothGattCharacteristic c) {
        return Arrays.equals(c.getDescriptor(CLIENT_CONFIGURATION).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    private boolean overBle() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    private BluetoothGattCharacteristic characteristic(String uuid) {
        return service.getCharacteristic(UUID.fromString(uuid));
    }

    private static UUID enterpriseUuid(int key) {
        return UUID.fromString(ENTERPRISE_SERVICE.substring(0, 34) + String.format("%02x", key));
    }

    private static void add(BluetoothGattService service, String uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
        c.setValue(value);
        service.addCharacteristic(c);
    }

    static void later(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
