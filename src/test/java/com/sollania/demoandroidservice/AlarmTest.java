/*
 * Tests how BabiService reacts when a link drops. With an occupied seat it raises an alarm after
 * 30 s of main-looper time: a notification, a looping sound at full music volume, and vibration or
 * torch as set. After 60 s it sends one push call per stored token, and a reconnect cancels either
 * step. twoSeats must run first in each test, since it fills the rig, service and devices every
 * helper reads. Work done on the alarm's timer thread is awaited by polling real time, while
 * main-looper delays are advanced with idleFor.
 */
package com.sollania.demoandroidservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Vibrator;

import com.google.firebase.functions.FirebaseFunctions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    /**
     * Set by twoSeats; each test builds its own rig.
     */
    private BabisitRig rig;
    private BabiService service;
    private BluetoothDevice anna;
    private BluetoothDevice luca;

    /** Anna (seat 1) and Luca (seat 2) on bonded cushions, both connected, at 45.5,9.25. */
    private void twoSeats() throws Exception {
        rig = new BabisitRig();
        rig.seatRow(1, "Anna", "AA:00:00:00:00:01");
        rig.seatRow(2, "Luca", "AA:00:00:00:00:02");
        rig.keychainRow("AA:00:00:00:00:09");
        anna = rig.device("AA:00:00:00:00:01", "TRAKPAD-1");
        luca = rig.device("AA:00:00:00:00:02", "TRAKPAD-2");
        rig.bond(anna, luca);
        service = rig.start();
        // connect needs the GATT client the service opened during start for each bonded cushion.
        // The location fix comes last, so both seats are connected when it arrives.
        BabisitRig.connect(anna);
        BabisitRig.connect(luca);
        rig.locate(45.5, 9.25);
    }

    private void reconnect(BluetoothDevice cushion) {
        // The bridge call comes first so that connect, which acts on the device's newest GATT
        // client, answers the one this reconnection opens.
        rig.bridge.notifyConnection(cushion);
        BabisitRig.connect(cushion);
    }

    private DataSource sound(int id) {
        return DataSource.toDataSource("android.resource://" + rig.app.getPackageName() + "/" + id);
    }

    /** What the alarm's timer thread made the phone vibrate, waiting up to 2 s for it. */
    private long vibrated() throws InterruptedException {
        // Polls the Vibrator shadow every 100 ms, at most 20 times; a phone that never vibrates
        // costs the full 2 s and returns 0.
        for (int wait = 0; wait < 20 && shadowOf(rig.app.getSystemService(Vibrator.class)).getMilliseconds() == 0; wait++) {
            Thread.sleep(100);
        }
        return shadowOf(rig.app.getSystemService(Vibrator.class)).getMilliseconds();
    }

    @Test
    public void seatLeftWithABabyAlarmsAfter30sAndNotifiesThePhonesAfter60s() throws Exception {
        twoSeats();
        rig.bridge.updateSeatName(1, "Anna Maria");
        // 0xB2 is 0x80 plus 50, and MonitorTest reads battery 50 from it. With the 0x80 bit the
        // seat counts as occupied, so this drop leads to an alarm, while 0x32 in the next test
        // only brings the disconnect notice.
        BabisitRig.send(anna, 0xB2);

        BabisitRig.drop(anna);
        // At 29 s after the drop nothing has fired; one more second reaches the 30 s alarm delay.
        BabisitRig.idleFor(29);
        assertFalse(rig.bridge.getAlarmState());
        BabisitRig.idleFor(1);

        assertTrue(rig.bridge.getAlarmState());
        assertTrue(rig.bridge.isInAlarm(1));
        assertFalse(rig.bridge.isInAlarm(2));
        // The text carries the name set through updateSeatName and the place from the fix in
        // twoSeats.
        assertEquals("Warning: Anna Maria has been abandoned at: 45.5,9.25", rig.notification(500));
        assertTrue(BabisitRig.player(service).isPlaying());
        assertTrue(BabisitRig.player(service).isLooping());
        assertEquals(sound(R.raw.alarmclock), rig.sounds.get(0));
        AudioManager audio = rig.app.getSystemService(AudioManager.class);
        // The alarm raises the music stream to its maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(300, vibrated());
        // Push calls come later than the alarm: none at 30 s, then one per token (tokenA, tokenB
        // from the rig) by 60 s, with the body prefixed by hour and minute.
        assertTrue(FirebaseFunctions.CALLS.isEmpty());
        BabisitRig.idleFor(30);
        assertEquals(2, FirebaseFunctions.CALLS.size());
        assertTrue(FirebaseFunctions.CALLS.get(0).matches("sendNotification \\{.*token=tokenA.*"));
        assertTrue(FirebaseFunctions.CALLS.get(1).matches(
                "sendNotification \\{.*body=h \\d\\d:\\d\\d - Anna Maria has been abandoned at: 45.5,9.25.*"));
        assertTrue(FirebaseFunctions.CALLS.get(1).contains("token=tokenB"));
        assertTrue(FirebaseFunctions.CALLS.get(1).contains("title=Warning"));

        rig.bridge.stopAlarm();
        assertFalse(rig.bridge.getAlarmState());
    }

    @Test
    public void seatLeftEmptyOnlyNotifiesTheDisconnect() throws Exception {
        twoSeats();
        BabisitRig.send(anna, 0x32);

        BabisitRig.drop(anna);
        BabisitRig.idleFor(60);

        assertEquals("Cushion disconnected: The cushion disconnected with no baby on the seat.", rig.notification(302));
        assertFalse(rig.bridge.getAlarmState());
        assertTrue(FirebaseFunctions.CALLS.isEmpty());
    }

    @Test
    public void reconnectStopsTheAlarmOrPreventsIt() throws Exception {
        twoSeats();
        BabisitRig.send(anna, 0xB2);
        BabisitRig.drop(anna);
        BabisitRig.idleFor(30);

        // A reconnect while the alarm runs clears both the global state and seat 1's flag. The
        // second round shows that reconnecting 10 s after a drop keeps both the alarm and the
        // pushes from ever firing.
        reconnect(anna);
        assertFalse(rig.bridge.getAlarmState());
        assertFalse(rig.bridge.isInAlarm(1));

        BabisitRig.drop(anna);
        BabisitRig.idleFor(10);
        reconnect(anna);
        BabisitRig.idleFor(60);
        assertFalse(rig.bridge.getAlarmState());
        assertTrue(FirebaseFunctions.CALLS.isEmpty());
    }

    @Test
    public void alarmHistoryIsReadBySeatId() throws Exception {
        twoSeats();
        BabisitRig.send(anna, 0xB2);
        // The minute is read on both sides of drop, so a minute turning over in between cannot
        // fail the time check below.
        String before = new SimpleDateFormat("HH:mm").format(new Date());
        BabisitRig.drop(anna);
        String after = new SimpleDateFormat("HH:mm").format(new Date());
        BabisitRig.idleFor(30);
        reconnect(anna);

        // Seat 7 has no row and reads as false and empty strings; resetWasInAlarm clears the flag
        // but keeps the stored location.
        assertTrue(rig.bridge.getWasInAlarm(1));
        assertEquals("45.5,9.25", rig.bridge.getLastAlarmLocation(1));
        assertTrue(rig.bridge.getLastAlarmTime(1).equals(before) || rig.bridge.getLastAlarmTime(1).equals(after));
        assertFalse(rig.bridge.getWasInAlarm(2));
        assertEquals("", rig.bridge.getLastAlarmTime(2));
        assertFalse(rig.bridge.getWasInAlarm(7));
        assertEquals("", rig.bridge.getLastAlarmLocation(7));
        assertEquals("", rig.bridge.getLastAlarmTime(7));
        rig.bridge.resetWasInAlarm();
        assertFalse(rig.bridge.getWasInAlarm(1));
        assertEquals("45.5,9.25", rig.bridge.getLastAlarmLocation(1));
    }

    @Test
    public void keychainShowsOccupiedSeatsAndWarnsWhenItDrops() throws Exception {
        twoSeats();
        // Only Luca's seat is occupied. The keychain has a row from twoSeats but is not bonded, so
        // it is connected through reconnect.
        BabisitRig.send(luca, 0xB2);
        BluetoothDevice keychain = rig.device("AA:00:00:00:00:09", "ALERTY-9");
        reconnect(keychain);

        // Pins the exact five bytes the service writes back after the keychain's 0x50
        // notification, taken while Luca sits.
        BabisitRig.send(keychain, 0x50);
        assertArrayEquals(new byte[]{0x32, 0, 1, 0, 0}, BabisitRig.written(keychain));
        // Losing the keychain while both cushions stay connected produces nothing before 30 s,
        // then the two push calls naming Luca.
        BabisitRig.drop(keychain);
        BabisitRig.idleFor(29);
        assertTrue(FirebaseFunctions.CALLS.isEmpty());
        BabisitRig.idleFor(1);

        assertEquals(2, FirebaseFunctions.CALLS.size());
        assertTrue(FirebaseFunctions.CALLS.get(0).contains(" - Luca has been abandoned at: "));
    }

    @Test
    public void updatedSettingsChooseTheNextAlarm() throws Exception {
        twoSeats();
        rig.bridge.updateSettings(false, false, "siren");
        BabisitRig.send(anna, 0xB2);
        BabisitRig.drop(anna);
        BabisitRig.idleFor(30);

        assertEquals(sound(R.raw.siren), rig.sounds.get(0));
        // With vibration off, vibrated() waits its full 2 s before returning 0.
        assertEquals(0, vibrated());

        reconnect(anna);
        // After "chime" the next alarm loads R.raw.alarmclock. sounds keeps every loaded source,
        // so index 1 is the second alarm's.
        rig.bridge.updateSettings(false, false, "chime");
        BabisitRig.drop(anna);
        BabisitRig.idleFor(30);
        assertEquals(sound(R.raw.alarmclock), rig.sounds.get(1));
    }

    /** The torch of camera 0: off until the alarm's timer thread first sets it. */
    private static boolean torch(CameraManager cameras) {
        try {
            return shadowOf(cameras).getTorchMode("0");
        } catch (NullPointerException neverSet) {
            return false;
        }
    }

    @Test
    public void flashSettingBlinksTheTorchUntilTheAlarmStopsEvenIfTurnedOffMeanwhile() throws Exception {
        twoSeats();
        CameraManager cameras = rig.app.getSystemService(CameraManager.class);
        // Camera "0" has to exist for a torch mode to be set on it.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        rig.bridge.updateSettings(false, true, "loudAlarm");
        BabisitRig.send(anna, 0xB2);
        BabisitRig.drop(anna);
        BabisitRig.idleFor(30);

        // The torch is switched from the timer thread, so it is polled for up to 2 s.
        for (int wait = 0; wait < 20 && !torch(cameras); wait++) {
            Thread.sleep(100);
        }
        assertTrue(torch(cameras));
        assertEquals(sound(R.raw.loudalarm), rig.sounds.get(0));
        // Flash is turned off in settings before stopping. The torch must still be off right after
        // stopAlarm and again after 1.1 s, so no later blink relights it.
        rig.bridge.updateSettings(false, false, "loudAlarm");
        rig.bridge.stopAlarm();
        assertFalse(torch(cameras));
        Thread.sleep(1100);
        assertFalse(torch(cameras));
    }

    @Test
    public void twoDropsStartOneAlarmAndStopActsOnlyOnARunningAlarm() throws Exception {
        twoSeats();
        // stopAlarm with no alarm running leaves notification 301 with its connected text.
        rig.bridge.stopAlarm();
        assertEquals("Cushion connected: The cushion is connected and watching the seat.", rig.notification(301));
        BabisitRig.send(anna, 0xB2);
        BabisitRig.send(luca, 0xB2);

        BabisitRig.drop(anna);
        BabisitRig.drop(luca);
        BabisitRig.idleFor(30);

        assertTrue(rig.bridge.isInAlarm(1));
        assertTrue(rig.bridge.isInAlarm(2));
        // Two drops within the same 30 s load a single sound, so only one player is started.
        assertEquals(1, rig.sounds.size());
        rig.bridge.stopAlarm();
        assertFalse(BabisitRig.player(service).isPlaying());
    }
}
