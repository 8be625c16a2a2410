package com.sollania.demoandroidservice;

import static org.junit.Assert.assertEquals;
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
    public void startLoadsSettingsSeatsAndKeychainAndConnectsABondedSeat() throws Exception {
        BabisitRig rig = new BabisitRig("False", "False", "siren");
        rig.seatRow(1, "Anna", "AA:00:00:00:00:01");
        rig.seatRow(2, "Luca", "AA:00:00:00:00:02");
        rig.keychainRow("AA:00:00:00:00:09");
        BluetoothDevice bonded = rig.device("AA:00:00:00:00:01", "TRAKPAD-1");
        rig.bond(bonded);

        rig.start();

        NotificationManager notifications = rig.app.getSystemService(NotificationManager.class);
        assertEquals("Babisit is running", shadowOf(notifications).getNotification(160).extras.getString("android.title"));
        assertEquals(2, shadowOf(notifications).getNotificationChannels().size());
        assertEquals("AA:00:00:00:00:02", rig.bridge.getSeatAddress(2));
        assertEquals("AA:00:00:00:00:09", rig.bridge.getSeatAddress(-1));
        assertEquals(1, shadowOf(bonded).getBluetoothGatts().size());
        BabisitRig.connect(bonded);
        assertEquals(2, rig.bridge.getSeatConnectionStatus(1));
        assertEquals(0, rig.bridge.getSeatConnectionStatus(2));
        rig.bridge.stopService();
        assertTrue(shadowOf(rig.app).getNextStoppedService().getComponent().getClassName().endsWith("BabiService"));
    }
}
