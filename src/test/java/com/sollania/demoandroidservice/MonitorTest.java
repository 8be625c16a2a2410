/*
 * Checks what a connected cushion triggers: the handshake written on connection, battery level and
 * low-battery warning from data notifications, the location kept for the seat, and a firmware
 * update that cannot start. Each test builds a fresh rig with seat 1 bonded and connected through
 * connectSeat, which needs the rig created first.
 */
package com.sollania.demoandroidservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest {

    private BabisitRig rig;
    private BluetoothDevice cushion;

    private void connectedSeat(String name) throws Exception {
        rig = new BabisitRig();
        connectSeat(name);
    }

    /**
     * Adds seat 1's row, bonds the cushion and starts the service before connect, the order
     * BabisitRig requires.
     */
    private void connectSeat(String name) {
        rig.seatRow(1, "Anna", "AA:00:00:00:00:01");
        cushion = rig.device("AA:00:00:00:00:01", name);
        rig.bond(cushion);
        rig.start();
        BabisitRig.connect(cushion);
    }

    @Test
    public void handshakeConnectsAndNotificationsGivePressureBatteryAndPowerOff() throws Exception {
        connectedSeat("TRAKPAD-1");

        // A TRAKPAD-named cushion gets "1307" written on connection, a babiy-named one "2512";
        // status 2 means connected.
        assertArrayEquals("1307".getBytes(), BabisitRig.written(cushion));
        assertEquals(2, rig.bridge.getSeatConnectionStatus(1));
        assertEquals("Cushion connected: The cushion is connected and watching the seat.", rig.notification(301));
        BabisitRig.send(cushion, 0xB2);
        assertEquals(50, rig.bridge.getSeatBatteryLevel(1));
        // The second notification, at level 10, writes nothing new and raises no warning. The
        // warning comes only with the third, and the fourth makes the service write "0".
        BabisitRig.send(cushion, 0x0A);
        assertArrayEquals("1307".getBytes(), BabisitRig.written(cushion));
        BabisitRig.send(cushion, 0x0A);
        assertEquals("Warning: The cushion battery is low: replace it soon.", rig.notification(301));
        assertEquals("[1, 2, 3]", rig.bridge.getActualFWversion(1));
        BabisitRig.send(cushion, 0x0A);
        assertArrayEquals("0".getBytes(), BabisitRig.written(cushion));
        assertEquals(10, rig.bridge.getSeatBatteryLevel(1));
    }

    @Test
    public void babiyCushionsUseTheSecondPassword() throws Exception {
        connectedSeat("babiy-1");

        assertArrayEquals("2512".getBytes(), BabisitRig.written(cushion));
    }

    @Test
    public void batteryIsCheckedOnTheThirdNotificationOnly() throws Exception {
        connectedSeat("TRAKPAD-1");

        // Here the third notification carries 50, so no warning. The fourth, 0x85 or level 5, is
        // not checked, and notification 301 keeps its connected text.
        BabisitRig.send(cushion, 0xB2);
        BabisitRig.send(cushion, 0xB2);
        BabisitRig.send(cushion, 0xB2);
        BabisitRig.send(cushion, 0x85);

        assertEquals("Cushion connected: The cushion is connected and watching the seat.", rig.notification(301));
    }

    @Test
    public void locationIsKeptWhileTheSeatIsConnected() throws Exception {
        connectedSeat("TRAKPAD-1");

        rig.locate(45.5, 9.25);

        assertEquals("45.5,9.25", rig.bridge.getSeatLocation(1));
    }

    @Test
    public void seatWithoutLocationPermissionStillConnects() throws Exception {
        rig = new BabisitRig();
        // Denied after the rig grants it and before start, so the service starts without the
        // permission.
        shadowOf(rig.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        connectSeat("TRAKPAD-1");

        assertEquals("Cushion connected: The cushion is connected and watching the seat.", rig.notification(301));
    }

    @Test
    public void firmwareUpdateThatCannotStartReportsFailureFor10s() throws Exception {
        connectedSeat("TRAKPAD-1");
        File firmware = File.createTempFile("firmware", ".bin");
        // Forty zero bytes. After startOTA the latest written bytes are still the handshake,
        // status is -1 and progress 0, and status returns to 0 after 10 s.
        Files.write(firmware.toPath(), new byte[40]);

        rig.bridge.startOTA(1, firmware.getPath(), false);

        assertArrayEquals("1307".getBytes(), BabisitRig.written(cushion));
        assertEquals(-1, rig.bridge.getOTAstatus(1));
        assertEquals(0, rig.bridge.getOTAperc(1));
        BabisitRig.idleFor(10);
        assertEquals(0, rig.bridge.getOTAstatus(1));
    }
}
