/*
 * Drives the headset implementation against a HeadsetStandIn that answers over classic (method 1)
 * or BLE (method 2), advancing the main looper with TestHost.runFor instead of waiting. Each test
 * starts from a fresh singleton in setUp, with one listener that turns events into strings in
 * events. Checks compare that list and the getters with what the HeadsetStandIn holds. Some tests
 * call setUp again to get a second instance; events is not cleared by it, so later checks clear it
 * first or only use contains.
 */
package com.rennotia.blueparrottsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.UserManager;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standins.HeadsetStandIn;

@RunWith(RobolectricTestRunner.class)
public class BPHeadsetTest {
    private final List<String> events = new ArrayList<>();
    /**
     * Failure codes are appended to the string, so a check such as failure 5 pins the exact code.
     */
    private final IBPHeadsetListener listener = new BPHeadsetListener() {
        @Override
        public void onConnect() {
            events.add("connect");
        }

        @Override
        public void onConnectFailure(int errorCode) {
            events.add("failure " + errorCode);
        }

        @Override
        public void onValuesRead() {
            events.add("values");
        }

        @Override
        public void onEnterpriseValuesRead() {
            events.add("enterprise");
        }

        @Override
        public void onModeUpdate() {
            events.add("mode");
        }

        @Override
        public void onModeUpdateFailure(int status) {
            events.add("mode failure " + status);
        }

        @Override
        public void onDisconnect() {
            events.add("disconnect");
        }

        @Override
        public void onTap(int button) {
            events.add("tap");
        }

        @Override
        public void onDoubleTap(int button) {
            events.add("double tap");
        }
    };
    private Application app;
    private BPHeadset headset;

    @Before
    public void setUp() {
        app = TestHost.start();
        // TestHost.start cleared the singleton, so this builds a new instance and the listener is
        // its only one.
        headset = BPSdk.getBPHeadset(app);
        headset.addListener(listener);
    }

    private HeadsetStandIn plug(String name, String address) {
        HeadsetStandIn standIn = new HeadsetStandIn(name, address);
        standIn.connect(app);
        return standIn;
    }

    /** A connected headset holding values of its own. */
    private HeadsetStandIn plugConfigured() {
        // Firmware is not set here, yet assertHeadsetValues expects 1.0.7, so that value comes
        // from HeadsetStandIn itself.
        HeadsetStandIn standIn = plug("B450-XT", "3C:68:16:00:00:01");
        standIn.setMode(1);
        standIn.setString(HeadsetStandIn.SPEED_DIAL, "5550100");
        standIn.setString(HeadsetStandIn.APP_KEY, "mykey");
        standIn.setString(HeadsetStandIn.APP_NAME, "myapp");
        standIn.setProximity(1);
        standIn.setEnterpriseValue(1, "one");
        standIn.setEnterpriseValue(10, "ten");
        return standIn;
    }

    private void connect(int method) {
        headset.connect(method);
        // BLE gets 4000 ms of looper time to scan, connect and read; classic and method 0 get 100
        // ms.
        TestHost.runFor(method == 2 ? 4000 : 100);
    }

    @Test
    public void connectOverClassicReadsHeadsetValuesAndDisconnects() {
        plugConfigured();
        connect(1);

        // Over classic these three events come in this fixed order.
        assertEquals(Arrays.asList("connect", "values", "enterprise"), events);
        assertHeadsetValues("0029", 1);

        headset.disconnect();
        TestHost.runFor(1100);
        assertTrue(events.contains("disconnect"));
        assertEquals(0, headset.getConnectedState());
    }

    @Test
    public void connectOverBleReadsHeadsetValuesAndDisconnects() {
        plugConfigured();
        connect(2);

        assertTrue(events.containsAll(Arrays.asList("enterprise", "connect", "values")));
        // Over BLE the event order is not fixed, and the model reads as 29 rather than the classic
        // 0029.
        assertHeadsetValues("29", 2);

        headset.disconnect();
        TestHost.runFor(1100);
        assertEquals("disconnect", events.get(events.size() - 1));
        assertEquals(0, headset.getConnectedState());
    }

    private void assertHeadsetValues(String model, int method) {
        assertTrue(headset.connected());
        assertTrue(headset.valuesRead());
        assertEquals("B450-XT", headset.getFriendlyName());
        assertEquals("3C:68:16:00:00:01", headset.getMacAddress());
        assertEquals("1.0.7", headset.getFirmwareVersion());
        assertEquals(model, headset.getModel());
        assertEquals(1, headset.getMode());
        assertEquals("mykey", headset.getAppKey());
        assertEquals("myapp", headset.getAppName());
        assertEquals("5550100", headset.getSpeedDialNumber());
        assertEquals(1, headset.getProximityState());
        assertEquals(method, headset.getConnectedMethod());
    }

    @Test
    public void modeChangesOverClassic() {
        assertModeChanges(plugConfigured(), 1);
    }

    @Test
    public void modeChangesOverBle() {
        assertModeChanges(plugConfigured(), 2);
    }

    private void assertModeChanges(HeadsetStandIn standIn, int method) {
        connect(method);
        // Clearing here leaves exactly one mode event per change: mute, speed dial, app, SDK on,
        // SDK off and custom make six.
        events.clear();

        headset.setMuteMode();
        TestHost.runFor(100);
        assertEquals(0, headset.getMode());
        // The 22-digit number comes back cut to its first 20 digits, 55512345678901234567.
        headset.setSpeedDialMode("5551234567890123456789");
        TestHost.runFor(100);
        assertEquals(1, standIn.getMode());
        assertEquals("55512345678901234567", headset.getSpeedDialNumber());
        headset.setAppMode("partner", "partner app", "com.partner");
        TestHost.runFor(100);
        assertEquals(2, headset.getMode());
        assertEquals("partner", headset.getAppKey());
        assertFalse(headset.sdkModeEnabled());
        headset.enableSDKMode();
        TestHost.runFor(100);
        assertTrue(headset.sdkModeEnabled());
        assertEquals("sdk", standIn.getString(HeadsetStandIn.APP_KEY));
        headset.disableSDKMode();
        TestHost.runFor(100);
        assertFalse(headset.sdkModeEnabled());
        // disableSDKMode leaves the headset in mode 0 rather than restoring the app mode 2 set
        // before SDK mode.
        assertEquals(0, standIn.getMode());
        headset.setCustomMode(5);
        TestHost.runFor(100);
        assertEquals(5, headset.getMode());

        assertEquals(Collections.nCopies(6, "mode"), events);
    }

    @Test
    public void enterpriseValuesOverClassic() {
        assertEnterpriseValues(1);
    }

    @Test
    public void enterpriseValuesOverBle() {
        assertEnterpriseValues(2);
    }

    private void assertEnterpriseValues(int method) {
        HeadsetStandIn standIn = plugConfigured();
        connect(method);
        // Both transports read the enterprise values during connect, so no further request is
        // needed.
        assertTrue(headset.enterpriseValuesRead());
        assertEquals("one", headset.getConfigValue(1));
        assertEquals("ten", headset.getConfigValue(10));
        events.clear();

        // A config write raises onModeUpdate, as a mode change does, and changes only key 10.
        headset.setConfigValue(10, "changed");
        TestHost.runFor(100);

        assertEquals(Arrays.asList("mode"), events);
        assertEquals("changed", standIn.getEnterpriseValue(10));
        assertEquals("changed", headset.getConfigValue(10));
        assertEquals("one", headset.getConfigValue(1));
    }

    @Test
    public void bondableChangeShowsOnTheNextStateRequest() {
        HeadsetStandIn standIn = plugConfigured();
        connect(1);
        assertEquals(1, headset.getBondable());

        // The write reaches the headset at once, but getBondable keeps its old value until another
        // request, here setMuteMode, makes the headset report its state again.
        headset.setBondableOverBREDR(false);
        TestHost.runFor(100);
        assertEquals(0, standIn.bondable);
        headset.setMuteMode();
        TestHost.runFor(100);
        assertEquals(0, headset.getBondable());

        // A second fresh instance repeats the write over BLE, where it must leave the link up.
        setUp();
        plugConfigured();
        connect(2);
        headset.setBondableOverBREDR(false);
        TestHost.runFor(100);
        assertTrue(headset.connected());
    }

    @Test
    public void bleRequestsWaitForTheReadAwaitingItsAnswer() {
        HeadsetStandIn standIn = plugConfigured();
        // Holding the app-name read keeps the BLE reads unfinished, so connect fires but values
        // does not.
        standIn.holdReads(HeadsetStandIn.APP_NAME);
        connect(2);
        assertTrue(events.contains("connect"));
        assertFalse(events.contains("values"));

        // While that read awaits its answer the mute write waits too: the headset stays in mode 1
        // and no mode event comes.
        headset.setMuteMode();
        TestHost.runFor(100);
        assertEquals(1, standIn.getMode());
        assertFalse(events.contains("mode"));
        // Answering the held read lets values arrive, and then the waiting mute write ends with
        // mode as the last event.
        standIn.answerRead(HeadsetStandIn.APP_NAME, "myapp");
        TestHost.runFor(100);
        assertEquals(0, standIn.getMode());
        assertTrue(events.contains("values"));
        assertEquals("mode", events.get(events.size() - 1));

        // A read that fails before the headset gave any value
        standIn.holdReads(HeadsetStandIn.SPEED_DIAL);
        // A null answer is a failed read that gave no value; the headset must stay connected.
        standIn.answerRead(HeadsetStandIn.SPEED_DIAL, null);
        assertTrue(headset.connected());
    }

    @Test
    public void appNameComesFromTheStoredAppWhoseKeyMatches() {
        HeadsetStandIn standIn = plugConfigured();
        standIn.setString(HeadsetStandIn.APP_KEY, "abcdefghi-headset");
        connect(1);

        // The headset key starts abcdefghi: a stored app sharing those nine leading characters
        // supplies the name, one sharing only eight does not, and the headset's own name is used.
        storeApp("abcdefghi-stored");
        assertEquals("Stored App", headset.getAppName());
        storeApp("abcdefgh-other");
        assertEquals("myapp", headset.getAppName());
    }

    private void storeApp(String key) {
        // Writes a one-entry JSON array under the key getAppName consults; commit stores it before
        // the getter runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_vxi_3rd_party_apps",
                "[{\"app_key\":\"" + key + "\",\"name\":\"Stored App\"}]").commit();
    }

    @Test
    public void connectFailsWithItsCode() {
        // The headset reports PB_VERSION 1.9; each step below changes one precondition and expects
        // its own code.
        plug("B450-XT", "3C:68:16:00:00:01").setString(HeadsetStandIn.PB_VERSION, "1.9");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertConnectFails(1, 2);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        // Permissions are checked per transport: missing BLUETOOTH_CONNECT fails classic with 12,
        // missing BLUETOOTH_SCAN fails BLE with 11.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertConnectFails(1, 12);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertConnectFails(2, 11);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // With every permission granted, BLE still fails with 8 against this headset.
        assertConnectFails(2, 8);
        assertFalse(headset.connected());

        events.clear();
        // Of two calls in a row, the second reports 4 at once while the first goes on to connect,
        // as the event order shows.
        headset.connect(1);
        headset.connect(1);
        TestHost.runFor(100);
        assertEquals(Arrays.asList("failure 4", "connect", "values", "enterprise"), events);
        // Connecting while already connected fails with 3.
        assertConnectFails(1, 3);

        setUp();
        plug("B350v25", "3C:68:16:00:00:02");
        // On a fresh instance, a headset with this name is refused with 7.
        assertConnectFails(1, 7);
    }

    private void assertConnectFails(int method, int code) {
        events.clear();
        connect(method);
        assertTrue(events.contains("failure " + code));
        assertFalse(events.contains("values"));
    }

    @Test
    public void connectWaitsUpToEightSecondsForAHeadset() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With no headset on the link the attempt keeps waiting: nothing at 1000 ms, failure 5
        // once 8100 ms have passed.
        headset.connect(1);
        TestHost.runFor(1000);
        assertTrue(events.isEmpty());
        TestHost.runFor(7100);
        assertEquals(Arrays.asList("failure 5"), events);

        events.clear();
        headset.connect(1);
        TestHost.runFor(1000);
        // A headset that appears one second into the wait is picked up within the next 200 ms.
        plugConfigured();
        TestHost.runFor(200);
        assertEquals(Arrays.asList("connect", "values", "enterprise"), events);
    }

    @Test
    public void headsetProfileConnectedWithNoHeadsetListed() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The headset profile reads as connected but lists no device, so classic fails with 5.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        assertConnectFails(1, 5);

        // A work profile cannot see the headset, yet listens for its events and link drops.
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).setManagedProfile(true);
        // In a managed profile the same attempt fails with 14, and the ACL drop below must still
        // leave it disconnected.
        assertConnectFails(1, 14);
        sendAclDisconnected(ShadowBluetoothDevice.newInstance("3C:68:16:00:00:01"));
        assertFalse(headset.connected());
    }

    @Test
    public void xtHeadsetSilentOverClassicFailsWithoutBleFallback() {
        // An -XT name that never answers classic reports 10 first and never falls back to BLE,
        // unlike the plain name in BlueParrotTest.
        plug("B550-XT", "3C:68:16:00:00:01").answersClassic = false;
        headset.connect(0);
        TestHost.runFor(8000);

        assertEquals(Arrays.asList("failure 10"), events.subList(0, 1));
        assertFalse(events.contains("connect"));
    }

    @Test
    public void picksTheBestOfSeveralConnectedHeadsets() {
        String[][] cases = {
                {"Other", "11:22:33:00:00:01", "B450", "3C:68:16:00:00:02", "B450-XT", "00:25:52:00:00:03"},
                {"X-XT", "11:22:33:00:00:01", "B450", "3C:68:16:00:00:02", "Other", "11:22:33:00:00:03"},
                {"Other", "11:22:33:00:00:01", "Y-XT", "11:22:33:00:00:02", "Z-XT", "11:22:33:00:00:03"},
                {"A", "11:22:33:00:00:01", "B", "11:22:33:00:00:02", "C", "11:22:33:00:00:03"},
        };
        // The expectations give the ranking, taking known prefixes as those of the first two
        // entries: an -XT name on a known prefix beats all, a known prefix alone beats -XT on an
        // unknown one, among unknown prefixes -XT wins, earliest first, and with no match the
        // first device is taken.
        String[] best = {"00:25:52:00:00:03", "3C:68:16:00:00:02", "11:22:33:00:00:02", "11:22:33:00:00:01"};
        for (int i = 0; i < cases.length; i++) {
            // TestHost.start, run by setUp, rebuilds the singleton and resets HeadsetProfileShadow
            // before each case.
            setUp();
            for (int d = 0; d < cases[i].length; d += 2) {
                plug(cases[i][d], cases[i][d + 1]);
            }
            connect(1);
            assertEquals(best[i], headset.getMacAddress());
        }
    }

    @Test
    public void classicDropsRepeatsAndDisconnectsOnTheHeadsetsAclDrop() {
        HeadsetStandIn standIn = plugConfigured();
        connect(1);
        events.clear();

        // Two identical taps within 10 ms give one tap event; the repeat is dropped.
        standIn.press(HeadsetStandIn.Button.TAP);
        standIn.press(HeadsetStandIn.Button.TAP);
        TestHost.runFor(10);
        assertEquals(Arrays.asList("tap"), events);

        // An ACL drop from an unrelated device is ignored; only the headset's own device ends the
        // connection.
        sendAclDisconnected(ShadowBluetoothDevice.newInstance("11:22:33:44:55:66"));
        assertTrue(headset.connected());
        sendAclDisconnected(standIn.device);
        assertFalse(headset.connected());
        assertTrue(events.contains("disconnect"));
    }

    private void sendAclDisconnected(BluetoothDevice device) {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        TestHost.runFor(10);
    }

    @Test
    public void unansweredModeChangeFails() {
        HeadsetStandIn standIn = plugConfigured();
        connect(1);
        // The headset stops answering after connecting, so the mute request fails with 3 within
        // 3100 ms.
        standIn.answersClassic = false;
        events.clear();

        headset.setMuteMode();
        TestHost.runFor(3100);

        assertEquals(Arrays.asList("mode failure 3"), events);
    }

    @Test
    public void removedListenerHearsNothingMore() {
        HeadsetStandIn standIn = plugConfigured();
        connect(1);
        events.clear();

        headset.removeListener(listener);
        standIn.press(HeadsetStandIn.Button.TAP);
        TestHost.runFor(10);
        assertTrue(events.isEmpty());
        headset.addListener(listener);
        standIn.press(HeadsetStandIn.Button.DOUBLE_TAP);
        TestHost.runFor(10);
        assertEquals(Arrays.asList("double tap"), events);
    }

    @Test
    public void configChangeIsLoggedRemotelyAndTheSendFailsOffline() throws InterruptedException {
        plugConfigured();
        connect(1);
        headset.setMuteMode();
        TestHost.runFor(100);

        String record = null;
        String outcome = null;
        // The remote log is polled in real time, up to 300 rounds of 100 ms (30 s), until a send
        // failure appears; each round scans a copy of the log list.
        for (int wait = 0; wait < 300 && outcome == null; wait++) {
            Thread.sleep(100);
            for (ShadowLog.LogItem item : new ArrayList<>(ShadowLog.getLogsForTag(BPHeadsetImpl.TAG))) {
                // The pb_config record carries the new mode and the headset address as
                // headset_uid.
                if (item.msg.contains("\"type\": \"pb_config\"")) {
                    record = item.msg;
                } else if (item.msg.startsWith("Could not send remote log")) {
                    outcome = item.msg;
                }
            }
        }
        assertTrue(record.contains("\"mode\": \"0\""));
        assertTrue(record.contains("\"headset_uid\": \"3C:68:16:00:00:01\""));
        assertTrue(outcome != null);
    }
}
