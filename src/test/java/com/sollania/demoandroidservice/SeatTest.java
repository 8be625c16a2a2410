/*
 * Checks seat and keychain bookkeeping through ServiceBridge, and the scan that connects a seat.
 * In these reads, status -1 marks an id with no seat, 0 a seat not connected and 2 a connected
 * one. A deleted seat reads "" for text and -1 for battery.
 */
package com.sollania.demoandroidservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@RunWith(RobolectricTestRunner.class)
public class SeatTest {

    @Test
    public void seatsAreAddedOncePerAddressRenamedAndDeleted() throws Exception {
        BabisitRig rig = new BabisitRig();
        rig.start();
        ServiceBridge bridge = rig.bridge;

        bridge.addNewSeat(1, "Anna", "AA:00:00:00:00:01");
        // A second seat with seat 1's address is refused, so id 2 reads -1.
        bridge.addNewSeat(2, "Luca", "AA:00:00:00:00:01");
        bridge.addNewSeat(3, "Sara", "connecting");

        assertEquals("AA:00:00:00:00:01", bridge.getSeatAddress(1));
        assertEquals(-1, bridge.getSeatConnectionStatus(2));
        assertEquals("connecting", bridge.getSeatAddress(3));
        assertEquals(0, bridge.getSeatConnectionStatus(3));
        assertEquals(0, bridge.getSeatBatteryLevel(3));
        // A seat saved with "connecting" instead of an address reports battery 0 and firmware
        // "NULLA".
        assertEquals("NULLA", bridge.getActualFWversion(3));
        // Deleting seat 1 leaves seat 3 as it was.
        bridge.deleteSeat(1);
        assertEquals(-1, bridge.getSeatConnectionStatus(1));
        assertEquals(-1, bridge.getSeatBatteryLevel(1));
        assertEquals("", bridge.getSeatAddress(1));
        assertEquals("", bridge.getSeatLocation(1));
        assertEquals("", bridge.getActualFWversion(1));
        assertEquals(0, bridge.getSeatConnectionStatus(3));
    }

    @Test
    public void keychainConnectsWithItsPasswordAndIsRemoved() throws Exception {
        BabisitRig rig = new BabisitRig();
        rig.start();
        BluetoothDevice keychain = rig.device("AA:00:00:00:00:09", "ALERTY-9");

        rig.bridge.addNewKeychain(5, "AA:00:00:00:00:09");
        rig.bridge.notifyConnection(keychain);
        BabisitRig.connect(keychain);

        // The keychain gets "2512" written, like a babiy cushion. Its device name is the one the
        // connected device carries, and removeKeychain clears it and leaves id -1 at status 0.
        assertArrayEquals("2512".getBytes(), BabisitRig.written(keychain));
        assertEquals("ALERTY-9", rig.bridge.getKeychainDeviceName());
        rig.bridge.removeKeychain();
        assertEquals("", rig.bridge.getKeychainDeviceName());
        assertEquals(0, rig.bridge.getSeatConnectionStatus(-1));
    }

    @Test
    public void negativeIdsReadTheKeychain() throws Exception {
        BabisitRig rig = new BabisitRig();
        rig.keychainRow("AA:00:00:00:00:09");
        rig.start();
        BluetoothDevice keychain = rig.device("AA:00:00:00:00:09", "ALERTY-9");
        rig.bridge.notifyConnection(keychain);
        BabisitRig.connect(keychain);
        // 0x2A is 42, read back as the battery level.
        BabisitRig.send(keychain, 0x2A);

        // Id -4 reads the keychain's status, battery and firmware, but getSeatAddress gives its
        // address only for -1 and "" for -4.
        assertEquals(2, rig.bridge.getSeatConnectionStatus(-4));
        assertEquals(42, rig.bridge.getSeatBatteryLevel(-4));
        assertEquals("[1, 2, 3]", rig.bridge.getActualFWversion(-4));
        assertEquals("AA:00:00:00:00:09", rig.bridge.getSeatAddress(-1));
        assertEquals("", rig.bridge.getSeatAddress(-4));
    }

    @Test
    public void scanConnectsTheResultWithTheSeatsAddressAndStops() throws Exception {
        BabisitRig rig = new BabisitRig();
        rig.start();
        rig.bridge.addNewSeat(1, "Anna", "AA:00:00:00:00:01");
        BluetoothDevice other = rig.device("AA:00:00:00:00:05", "TRAKPAD-5");
        BluetoothDevice seat = rig.device("AA:00:00:00:00:01", "TRAKPAD-1");

        rig.bridge.startScan(1);
        ShadowBluetoothLeScanner scanner = shadowOf(rig.adapter.getBluetoothLeScanner());
        // startScan registers one callback; results are fed to it by hand.
        ScanCallback callback = scanner.getScanCallbacks().iterator().next();
        // A result whose address is not seat 1's opens no GATT client and leaves the scan running;
        // seat 1's address opens exactly one client and stops the scan.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(other, null, -50, 0));
        assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());
        assertEquals(1, scanner.getActiveScans().size());

        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(seat, null, -50, 0));
        assertEquals(1, shadowOf(seat).getBluetoothGatts().size());
        assertTrue(scanner.getActiveScans().isEmpty());
    }
}
