/*
 * Exercises BluetoothService against Robolectric's Bluetooth shadows: permission checks, filtered
 * scanning, and connecting to a cushion with the writes and reads that follow. It also covers
 * BluetoothLogger's file and logcat output. Every listener callback lands in calls through a
 * dynamic proxy, so tests assert on the order and device of the service's reports.
 */
package it.sollania.bluetoothservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import com.sollania.demoandroidservice.BabisitRig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
    /** Each listener call as its name, with a device's address where it gets one. */
    private final List<String> calls = new ArrayList<>();
    /**
     * The proxy handles every BluetoothListener method the same way: it records the call, then
     * returns null.
     */
    private final BluetoothService service = new BluetoothService(activity, (BluetoothListener) Proxy.newProxyInstance(
            BluetoothListener.class.getClassLoader(), new Class<?>[]{BluetoothListener.class}, (proxy, method, args) -> {
                // Calls with no arguments, or whose first argument is not a device, are recorded
                // by name alone, as with onConnectionFailed.
                calls.add(method.getName() + (args != null && args[0] instanceof BluetoothDevice ? " " + ((BluetoothDevice) args[0]).getAddress() : ""));
                return null;
            }));

    /**
     * Sets the name through the shadow, since BluetoothDevice has no public setter for it.
     */
    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** A scan result whose advertisement carries this name. */
    private static ScanResult advertised(BluetoothDevice device, String name) {
        // Builds one advertising data structure: a length byte counting the type byte plus the
        // name, type 0x09 (complete local name), then the ASCII name. For example, "BABI-1" gives
        // 7, 0x09 and six name bytes.
        byte[] bytes = name.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[bytes.length + 2];
        record[0] = (byte) (bytes.length + 1);
        record[1] = 0x09;
        System.arraycopy(bytes, 0, record, 2, bytes.length);
        // -50 is the RSSI and 0 the timestamp in nanoseconds.
        return new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0);
    }

    @Test
    public void permissionsAskToEnableBluetoothThenForFineLocation() {
        // With Bluetooth off, hasPermissions fails and starts the system's enable request for a
        // result.
        shadowOf(adapter).setEnabled(false);
        assertFalse(service.hasPermissions());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Once enabled, it passes and requests fine location as its one permission.
        shadowOf(adapter).setEnabled(true);
        assertTrue(service.hasPermissions());
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void filtersReportOnlyMatchingScanResultsForTwentySeconds() {
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // Both results are queued before scanning, so each startScan hands them to the service's
        // filters again.
        scanner.addScanResult(advertised(device("AA:00:00:00:00:01", "BABI-1"), "BABI-1"));
        scanner.addScanResult(advertised(device("AA:00:00:00:00:02", "OTHER"), "OTHER"));

        service.addFilter("BABI-1");
        service.startScan();
        assertEquals(Arrays.asList("onScanResult AA:00:00:00:00:01"), calls);
        // Adding the address makes the second scan report device 2 even though it advertises
        // OTHER. Device 1 is not reported again, which leaves two calls.
        service.addFilter("BABI-1", "AA:00:00:00:00:02");
        service.startScan();
        assertEquals("onScanResult AA:00:00:00:00:02", calls.get(1));
        assertEquals(2, calls.size());

        // Twenty seconds of idle time is enough for the service to stop its own scan.
        BabisitRig.idleFor(20);
        assertTrue(scanner.getActiveScans().isEmpty());
    }

    @Test
    public void connectedDeviceTakesWritesAndGivesItsData() throws Exception {
        BluetoothDevice cushion = device("AA:00:00:00:00:01", "TRAKPAD-1");
        service.setDevice(cushion);
        // The code "1307" is written to the cushion as ASCII bytes only once BabisitRig completes
        // the connection.
        assertTrue(service.connectDevice("1307"));
        BabisitRig.connect(cushion);
        assertArrayEquals("1307".getBytes(), BabisitRig.written(cushion));
        assertTrue(calls.contains("onConnectedSuccesses AA:00:00:00:00:01"));

        // The keychain write is 0x32 followed by each digit as its own byte value, so "1010"
        // becomes 0x32, 1, 0, 1, 0.
        assertTrue(service.sendDataToKeychain("1010"));
        assertArrayEquals(new byte[]{0x32, 1, 0, 1, 0}, BabisitRig.written(cushion));
        assertTrue(service.sendPowerOff());
        assertArrayEquals("0".getBytes(), BabisitRig.written(cushion));
        assertTrue(service.writeCustomCharacteristic(BabisitRig.HAND_SHAKE, BabisitRig.HAND_SHAKE_CHAR, new byte[]{7}));
        assertArrayEquals(new byte[]{7}, BabisitRig.written(cushion));
        assertFalse(service.writeCustomCharacteristic(UUID.randomUUID(), BabisitRig.HAND_SHAKE_CHAR, "x"));

        // After 0xB2 is notified the service reports presence 1, battery 50 and version [1, 2, 3];
        // notifying 0x32 brings presence back to 0.
        BabisitRig.send(cushion, 0xB2);
        assertEquals(1, service.getBabyPresence());
        assertEquals(50, service.getBatteryLevel());
        assertEquals("[1, 2, 3]", service.getActualVersion());
        BabisitRig.send(cushion, 0x32);
        assertEquals(0, service.getBabyPresence());

        service.disconnectDevice();
        assertEquals("onDisconnect AA:00:00:00:00:01", calls.get(calls.size() - 1));
    }

    @Test
    public void connectingWithNoDeviceFails() {
        // Without setDevice there is nothing to connect, so the call fails and the listener hears
        // only onConnectionFailed.
        assertFalse(service.connectDevice("1307"));
        assertEquals(Arrays.asList("onConnectionFailed"), calls);
    }

    @Test
    public void loggerWritesTheDeviceAndEachMessageToItsFileAndLogcat() throws Exception {
        File dir = Files.createTempDirectory("logs").toFile();
        // Constructing the logger points its static methods at this folder's Babisit_logs.log.
        new BluetoothLogger(dir.getPath());
        BluetoothLogger.i("Tag", "info");
        BluetoothLogger.d("Tag", "debug");
        BluetoothLogger.e("Tag", "error");
        BluetoothLogger.v("Tag", "verbose");
        BluetoothLogger.w("Tag", "warning");

        String log = new String(Files.readAllBytes(new File(dir, "Babisit_logs.log").toPath()), StandardCharsets.UTF_8);
        // Each line has a prefix before " : ", so the asserts match from the separator on.
        assertTrue(log.contains(" : Model : " + android.os.Build.MODEL + System.lineSeparator()));
        assertTrue(log.contains(" : Release : " + android.os.Build.VERSION.RELEASE + System.lineSeparator()));
        // The file ends with the last three messages in order, and logcat gets all five at the
        // priority of the method used.
        assertTrue(log.endsWith(" : Tag : error" + System.lineSeparator() + " : Tag : verbose" + System.lineSeparator() + " : Tag : warning" + System.lineSeparator()));
        assertEquals(Arrays.asList(Log.INFO, Log.DEBUG, Log.ERROR, Log.VERBOSE, Log.WARN),
                ShadowLog.getLogsForTag("Tag").stream().map(entry -> entry.type).collect(java.util.stream.Collectors.toList()));
    }
}
