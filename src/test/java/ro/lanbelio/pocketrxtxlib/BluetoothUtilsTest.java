/*
 * Checks BluetoothUtils.getConnectedBluetoothHeadsetName, which reports through the
 * _bt_statusupdate sub and keeps the resulting label in the static BTheadsetName. askName clears
 * updates, times the call, then runs the looper briefly so the answer is delivered.
 */
package ro.lanbelio.pocketrxtxlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import anywheresoftware.b4a.BA;

import com.rennotia.blueparrottsdk.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standins.HeadsetProfileShadow;
import standins.HeadsetStandIn;

@RunWith(RobolectricTestRunner.class)
public class BluetoothUtilsTest {
    private final List<String> updates = new ArrayList<>();
    private Application app;

    /** The app's bt_statusupdate sub. */
    void _bt_statusupdate(String text) {
        updates.add(text);
    }

    @Before
    public void setUp() {
        app = TestHost.start();
        // The adapter is switched on here, so only the test that turns it off sees the disabled
        // path.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private List<String> askName() {
        updates.clear();
        long start = System.nanoTime();
        BluetoothUtils.getConnectedBluetoothHeadsetName(new BA(app, this));
        // The main thread is not held: the proxy answers from its looper.
        assertTrue(System.nanoTime() - start < 900_000_000L);
        TestHost.runFor(10);
        return updates;
    }

    @Test
    public void namesTheConnectedHeadsetWithItsModelLabel() {
        String[][] cases = {
                {"Anysecu b01", "Inrico/Anysecu B01"},
                {"B450-XT", "BlueParrot B450 XT"},
                {"My-Headset", "My Headset"},
        };
        for (String[] names : cases) {
            // Each case starts from a reset profile shadow with one headset connected.
            HeadsetProfileShadow.reset();
            new HeadsetStandIn(names[0], "3C:68:16:00:00:01").connect(app);
            // Known models get the labels shown; an unknown name only has its dash replaced by a
            // space.
            assertEquals(Arrays.asList("Connected Bluetooth Headset: " + names[1]), askName());
            assertEquals(names[1], BluetoothUtils.BTheadsetName);
        }
    }

    @Test
    public void tellsWhyThereIsNoName() {
        // With no headset two updates arrive, and the stored name falls back to Headset.
        assertEquals(Arrays.asList("No Bluetooth headset is connected", "Bluetooth headset disconnected"), askName());
        assertEquals("Headset", BluetoothUtils.BTheadsetName);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(Arrays.asList("Bluetooth is not enabled"), askName());

        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The adapter is still off here, so the permission check comes before the enabled check.
        assertEquals(Arrays.asList("BLUETOOTH_CONNECT permission not granted"), askName());
    }
}
