/*
 * Sets up a phone in Robolectric by hand, without BabisitRig. It builds trakbaby.db from the
 * shipped schema and a few rows, turns Bluetooth on with one bonded cushion, binds a created
 * BabiService, then drives ServiceBridge as the app would and prints each answer. The database is
 * written and closed, and the binder registered, before startService, since the bridge binds
 * through Android.
 */
package com.sollania.demoandroidservice.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.tns.NativeScriptActivity;
import com.sollania.demoandroidservice.BabiService;
import com.sollania.demoandroidservice.ServiceBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * Plays the NativeScript app on Robolectric, Android's host here: it creates the app's trakbaby.db,
 * starts the service through ServiceBridge and prints what the library answers.
 */
@RunWith(RobolectricTestRunner.class)
public class BabisitExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // The app's database, from the schema shipped with the library.
        SQLiteDatabase db = app.openOrCreateDatabase("trakbaby.db", 0, null);
        try (InputStream in = app.getAssets().open("trakbaby.sql")) {
            // Whole-line "--" comments are removed first, so a segment holding only a comment
            // turns blank and is skipped instead of reaching execSQL, which runs one statement per
            // call.
            String schema = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
            for (String statement : schema.split(";")) {
                if (!statement.isBlank()) db.execSQL(statement);
            }
        }
        // Settings are stored as the strings 'True' and 'False', the same spellings BabisitRig
        // writes.
        db.execSQL("INSERT INTO settings (name, value) VALUES ('vibration', 'True'), ('flash', 'False'), ('alarm', 'alarmClock')");
        // Only Anna's address is bonded below, so seat 2 has a row but no device behind it.
        db.execSQL("INSERT INTO seats (id, name, address) VALUES (1, 'Anna', 'AA:BB:CC:00:00:01'), (2, 'Luca', 'AA:BB:CC:00:00:02')");
        db.execSQL("INSERT INTO keychain (address) VALUES ('AA:BB:CC:00:00:09')");
        db.execSQL("INSERT INTO pushsubscriber (token) VALUES ('token-of-the-other-phone')");
        db.close();

        // The phone: Bluetooth on, Anna's cushion bonded, the location permission granted.
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // setEnabled makes the adapter report Bluetooth on; setBondedDevices then lists Anna's
        // cushion as the only bonded device.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice cushion = adapter.getRemoteDevice("AA:BB:CC:00:00:01");
        shadowOf(cushion).setName("TRAKPAD-1");
        shadowOf(adapter).setBondedDevices(Collections.singleton(cushion));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Android's part that Robolectric leaves out: media info for the alarm sounds, and the
        // service created and handed to bindService.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        BabiService service = Robolectric.buildService(BabiService.class).create().get();
        // Registering the created service's binder makes the bindService that ServiceBridge issues
        // reach this very instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BabiService.class), service.onBind(null));

        // The app's calls.
        ServiceBridge bridge = new ServiceBridge(app, Robolectric.buildActivity(NativeScriptActivity.class).get());
        // Robolectric only records startService, and nothing here drives onStartCommand, so the
        // service runs through its creation and binding.
        bridge.startService();
        // Runs the main-looper work posted by binding and starting before any query is made.
        shadowOf(Looper.getMainLooper()).idle();
        for (int id = 1; id <= 2; id++) {
            System.out.println("seat " + id + ": address " + bridge.getSeatAddress(id) + ", status " + bridge.getSeatConnectionStatus(id));
        }
        // The literal "connecting" is stored as the address; ReceiverTest shows it being replaced
        // when a matching cushion's ACL connection arrives.
        bridge.addNewSeat(3, "Sara", "connecting");
        System.out.println("seat 3 added: address " + bridge.getSeatAddress(3) + ", status " + bridge.getSeatConnectionStatus(3));
        System.out.println("unknown seat 7: status " + bridge.getSeatConnectionStatus(7));
        // Id -1 reads the keychain row, as SeatTest also checks.
        System.out.println("keychain: address " + bridge.getSeatAddress(-1) + ", device name '" + bridge.getKeychainDeviceName() + "' (not connected yet)");
        bridge.updateSettings(false, false, "siren");
        System.out.println("settings updated: no vibration, no flash, siren");
        bridge.stopService();
        // Robolectric records stopService rather than destroying the service; this prints the
        // class of the recorded intent.
        System.out.println("service stop asked: " + shadowOf(app).getNextStoppedService().getComponent().getShortClassName());
    }
}
