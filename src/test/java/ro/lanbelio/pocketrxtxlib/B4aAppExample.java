package ro.lanbelio.pocketrxtxlib;

import android.app.Application;
import android.bluetooth.BluetoothGatt;

import anywheresoftware.b4a.BA;

import com.rennotia.blueparrottsdk.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standins.HeadsetStandIn;
import standins.HidDeviceStandIn;

/**
 * Plays the B4A app's part, under Robolectric, against the headset and HID device stand-ins:
 * its event subs print what the library raises, then the app's log is printed.
 * Run it with: mvn -q test -Dtest=B4aAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class B4aAppExample {

    /** The app's event subs, named as B4A names them. */
    void _bp_message(String text) {
        // BA reaches these subs only by name, so renaming one silences its event.
        System.out.println("bp_message: " + text);
    }

    void _bt_statusupdate(String text) {
        System.out.println("bt_statusupdate: " + text);
    }

    @Test
    public void session() {
        Application app = TestHost.start();
        HeadsetStandIn headset = new HeadsetStandIn("B450-XT", "3C:68:16:00:00:01");
        headset.connect(app);
        // BA routes library events from this object to the underscore subs above.
        BA ba = new BA(app, this);

        BluetoothUtils.getConnectedBluetoothHeadsetName(ba);
        BlueParrot blueParrot = new BlueParrot();
        blueParrot.bpConnect(ba);
        // 1000 ms is enough for the classic connect and the SDK mode write.
        TestHost.runFor(1000);
        headset.press(HeadsetStandIn.Button.TAP);
        TestHost.runFor(100);
        blueParrot.bpDisconnect();
        // 2000 ms covers leaving SDK mode and then disconnecting.
        TestHost.runFor(2000);

        // The keyboard reports a battery level of 87, logged as "Battery level: 87%".
        HidDeviceStandIn keyboard = new HidDeviceStandIn("HID Keyboard", "AA:BB:CC:DD:EE:01", 87);
        BluetoothGatt gatt = keyboard.device.connectGatt(app, false, new MyBluetoothGattCallback());
        TestHost.runFor(100);
        gatt.readCharacteristic(gatt.getService(HidDeviceStandIn.BATTERY_SERVICE)
                .getCharacteristic(HidDeviceStandIn.BATTERY_LEVEL));
        keyboard.sendKey("hi".getBytes());
        // The GATT callback logs under the tag "B4A".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("B4A")) {
            System.out.println("Log: " + item.msg);
        }
    }
}
