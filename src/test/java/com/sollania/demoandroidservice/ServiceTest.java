/*
 * Drives BabiService through BabisitRig under Robolectric. The rig seeds seat, keychain and
 * settings rows, bonds and connects fake devices and starts the service. The tests then read its
 * notifications, the bridge's seat state, and its foreground and stop behaviour.
 */
package com.sollania.demoandroidservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    @Test
    public void startLoadsSeatsAndKeychainAndConnectsABondedSeat() throws Exception {
        BabisitRig rig = new BabisitRig();
        rig.seatRow(1, "Anna", "AA:00:00:00:00:01");
        rig.seatRow(2, "Luca", "AA:00:00:00:00:02");
        // Only seat 1's address is bonded below, so seat 2 stays the unconnected case.
        rig.keychainRow("AA:00:00:00:00:09");
        BluetoothDevice bonded = rig.device("AA:00:00:00:00:01", "TRAKPAD-1");
        rig.bond(bonded);

        rig.start();

        assertEquals("Babisit is running: Watching your seats and keychain.", rig.notification(160));
        assertNotNull(rig.app.getSystemService(NotificationManager.class).getNotificationChannel("connectChannel"));
        assertEquals("AA:00:00:00:00:02", rig.bridge.getSeatAddress(2));
        // Seat -1 asks for the keychain's address rather than a numbered seat.
        assertEquals("AA:00:00:00:00:09", rig.bridge.getSeatAddress(-1));
        BabisitRig.connect(bonded);
        // Once the bonded cushion connects, seat 1 reports status 2, while seat 2, never bonded,
        // stays at 0.
        assertEquals(2, rig.bridge.getSeatConnectionStatus(1));
        assertEquals(0, rig.bridge.getSeatConnectionStatus(2));
        // Stopping through the bridge must both stop BabiService and release every binding.
        rig.bridge.stopService();
        assertEquals(BabiService.class.getName(), shadowOf(rig.app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(rig.app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void taskRemovedLeavesTheForegroundOnlyWhenNothingIsConnected() throws Exception {
        BabisitRig rig = new BabisitRig();
        rig.seatRow(1, "Anna", "AA:00:00:00:00:01");
        BluetoothDevice bonded = rig.device("AA:00:00:00:00:01", "TRAKPAD-1");
        rig.bond(bonded);
        BabiService service = rig.start();
        BabisitRig.connect(bonded);

        // With a device still connected, removing the task keeps the service in the foreground
        // with notification 160 shown.
        service.onTaskRemoved(null);
        assertFalse(shadowOf(service).isForegroundStopped());
        assertNotNull(rig.notification(160));

        // After the only device drops, the same call leaves the foreground and clears
        // notifications 160 and 302.
        BabisitRig.drop(bonded);
        service.onTaskRemoved(null);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(rig.notification(160));
        assertNull(rig.notification(302));
    }

    @Test
    public void onlyTheExactTextFalseTurnsASettingOff() throws Exception {
        // Two settings are stored as "false" and "False", and only the lower-case one reads as
        // off.
        BabisitRig rig = new BabisitRig("false", "False", "siren");

        Settings settings = new SQLiteManager(rig.app, "trakbaby.db", null, 1).getSettings();

        assertTrue(settings.getVibration());
        assertFalse(settings.getFlash());
        assertEquals("siren", settings.getAlarmName());
    }
}
