/*
 * Checks the broadcast handling. An ACL connection from a recognised cushion name starts
 * BabiService and, one second later, gives its address to the seat waiting with "connecting".
 * Bluetooth turning off drops that seat's status to 0. clearStartedServices removes the rig's own
 * start, so only a start caused by a broadcast is seen.
 */
package com.sollania.demoandroidservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {

    private BabisitRig rig;

    private void aclConnected(BluetoothDevice device) {
        // Broadcasts are delivered on the main looper, hence the idle.
        rig.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        BabisitRig.idle();
    }

    @Test
    public void aclConnectedStartsTheServiceAndBindsAWaitingSeatAfterASecond() throws Exception {
        rig = new BabisitRig();
        rig.start();
        shadowOf(rig.app).clearStartedServices();
        rig.bridge.addNewSeat(1, "Anna", "connecting");
        BluetoothDevice pad = rig.device("AA:00:00:00:00:01", "TRAKPAD-1");

        aclConnected(pad);
        assertEquals(BabiService.class.getName(), shadowOf(rig.app).getNextStartedService().getComponent().getClassName());
        // At 999 ms the seat still holds "connecting"; one more millisecond completes the 1 s
        // delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals("connecting", rig.bridge.getSeatAddress(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));

        assertEquals("AA:00:00:00:00:01", rig.bridge.getSeatAddress(1));
        BabisitRig.connect(pad);
        assertEquals(2, rig.bridge.getSeatConnectionStatus(1));

        rig.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        BabisitRig.idle();
        assertEquals(0, rig.bridge.getSeatConnectionStatus(1));
    }

    @Test
    public void namePrefixesMatchInAnyCaseAndOthersAreIgnored() throws Exception {
        rig = new BabisitRig();
        rig.start();
        shadowOf(rig.app).clearStartedServices();
        rig.bridge.addNewSeat(1, "Anna", "connecting");

        // A device with no name and one named "Headset" start no service and bind nothing; the
        // lowercase "babiy-3" then takes the waiting seat.
        aclConnected(rig.device("AA:00:00:00:00:07", null));
        aclConnected(rig.device("AA:00:00:00:00:08", "Headset"));
        BabisitRig.idleFor(1);
        assertNull(shadowOf(rig.app).getNextStartedService());
        assertEquals("connecting", rig.bridge.getSeatAddress(1));

        aclConnected(rig.device("AA:00:00:00:00:03", "babiy-3"));
        BabisitRig.idleFor(1);
        assertEquals("AA:00:00:00:00:03", rig.bridge.getSeatAddress(1));
    }
}
