/*
 * Drives the BlueParrot wrapper through a BA given this test object; each text it raises reaches
 * _bp_message and is kept in messages. The connect helper sets whether HeadsetStandIn answers
 * classic and how long the looper runs: 1000 ms is enough over classic, while a silent classic
 * headset needs 8000 ms for the BLE fallback to finish. Tests then compare the messages with the
 * headset's own mode and app key.
 */
package ro.lanbelio.pocketrxtxlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import anywheresoftware.b4a.BA;

import com.rennotia.blueparrottsdk.BPSdk;
import com.rennotia.blueparrottsdk.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standins.HeadsetStandIn;

@RunWith(RobolectricTestRunner.class)
public class BlueParrotTest {
    private final List<String> messages = new ArrayList<>();
    private final BlueParrot blueParrot = new BlueParrot();
    private Application app;

    /** The app's bp_message sub. */
    void _bp_message(String text) {
        messages.add(text);
    }

    @Before
    public void setUp() {
        app = TestHost.start();
    }

    private HeadsetStandIn connect(String name, boolean answersClassic, long millis) {
        HeadsetStandIn headset = new HeadsetStandIn(name, "3C:68:16:00:00:01");
        headset.answersClassic = answersClassic;
        headset.connect(app);
        blueParrot.bpConnect(new BA(app, this));
        TestHost.runFor(millis);
        return headset;
    }

    @Test
    public void bpConnectOverClassicEnablesSdkMode() {
        HeadsetStandIn headset = connect("B450-XT", true, 1000);

        assertEquals(Arrays.asList("Connecting to BlueParrot ...", "Progress: Found classic headset",
                "Progress: Using BT classic", "Connected", "Enabling SDK...", "Name: B450-XT",
                "Firmware version: 1.0.7", "Mode Updated"), messages);
        // bpConnect enables SDK mode, which leaves the headset in mode 2 with the app key sdk.
        assertEquals(2, headset.getMode());
        assertEquals("sdk", headset.getString(HeadsetStandIn.APP_KEY));
    }

    @Test
    public void bpConnectFallsBackToBleWhenClassicStaysSilent() {
        HeadsetStandIn headset = connect("B450", false, 8000);

        // The third message shows classic was tried first; BLE progress messages may interleave,
        // so only their presence is checked, then the closing five.
        assertEquals("Progress: Using BT classic", messages.get(2));
        assertTrue(messages.containsAll(Arrays.asList("Progress: BLE scanning ...", "Progress: Found BP service",
                "Progress: Connecting to BLE ...", "Progress: Reading headset values")));
        assertEquals(Arrays.asList("Connected", "Enabling SDK...", "Name: B450", "Firmware version: 1.0.7",
                "Mode Updated"), messages.subList(messages.size() - 5, messages.size()));
        assertEquals(2, headset.getMode());
        assertEquals("sdk", headset.getString(HeadsetStandIn.APP_KEY));
    }

    @Test
    public void relaysHeadsetEventsOverClassic() {
        assertRelaysEvents(connect("B450-XT", true, 1000));
    }

    @Test
    public void relaysHeadsetEventsOverBle() {
        assertRelaysEvents(connect("B450", false, 8000));
    }

    private void assertRelaysEvents(HeadsetStandIn headset) {
        messages.clear();
        for (HeadsetStandIn.Button button : HeadsetStandIn.Button.values()) {
            headset.press(button);
            TestHost.runFor(10);
        }
        headset.setProximity(1);
        TestHost.runFor(10);

        // Messages follow the order of HeadsetStandIn.Button.values(), then the proximity change.
        assertEquals(Arrays.asList("Button Up", "Button Down", "Tap", "DoubleTap", "Long Press",
                "Proximity Change =1"), messages);
    }

    @Test
    public void bpDisconnectLeavesSdkModeThenDisconnects() {
        // A wrapper that never connected raises no message on bpDisconnect.
        new BlueParrot().bpDisconnect();
        TestHost.runFor(10);
        assertTrue(messages.isEmpty());

        HeadsetStandIn headset = connect("B450-XT", true, 1000);
        messages.clear();
        blueParrot.bpDisconnect();
        TestHost.runFor(2000);

        // Disconnecting first leaves SDK mode, hence Mode Updated and mode 0 on the headset, then
        // the link goes down within 2000 ms.
        assertEquals(Arrays.asList("Disconnecting..", "Mode Updated"), messages.subList(0, 2));
        assertEquals(0, headset.getMode());
        assertFalse(BPSdk.getBPHeadset(app).connected());
        assertEquals(0, BPSdk.getBPHeadset(app).getConnectedState());
    }

    @Test
    public void codesBecomeText() {
        assertEquals("No BlueParrot headset found", blueParrot.getErrorName(BlueParrot.NO_HEADSET_CONNECTED));
        // Unknown codes such as 42 map to fallback texts in each of the three lookups.
        assertEquals("Unknown error", blueParrot.getErrorName(42));
        assertEquals("Writing to headset over BLE failed", blueParrot.getModeUpdateError(BlueParrot.WRITE_FAILED));
        assertEquals("Unknow update error", blueParrot.getModeUpdateError(42));
        assertEquals("Connecting to BLE ...", blueParrot.getStatusDescription(BlueParrot.CONNECTING_TO_BLE));
        assertEquals("Unknown status", blueParrot.getStatusDescription(42));
    }
}
