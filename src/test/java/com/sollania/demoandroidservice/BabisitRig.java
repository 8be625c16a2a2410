/*
 * Builds the Robolectric phone every test shares. The constructor writes trakbaby.db and resets
 * static state, start creates and binds BabiService and runs the app's startService, and the
 * static helpers play one BLE device at a time through its newest GATT client. Rows and bonds must
 * be in place before start. connect must follow start and precede send, drop and written for a
 * device, because those read the client the service opened. Sounds loaded by any MediaPlayer are
 * collected in sounds for the alarm tests.
 */
package com.sollania.demoandroidservice;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.functions.FirebaseFunctions;
import com.tns.NativeScriptActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * Shared setup: trakbaby.db from the shipped schema, BabiService created and bound as Android would,
 * and cushions or keychains played through Robolectric's Bluetooth shadows.
 */
public final class BabisitRig {

    /**
     * The handshake service and the writable characteristic that connect offers; written() then
     * shows what the service sent.
     */
    public static final UUID HAND_SHAKE = UUID.fromString("874c4250-b0d0-4a4e-bcf2-fa27382ca96f");
    public static final UUID HAND_SHAKE_CHAR = UUID.fromString("6b446c84-2d59-49e1-96cb-8b392c555c1b");
    /**
     * The standard Bluetooth Device Information service and its System ID characteristic, as
     * 16-bit ids on the Bluetooth base UUID.
     */
    static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID SYSTEM_ID = UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb");

    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    /**
     * Filled by the media info provider set in the constructor: one entry per data source the
     * shadow players look up, in order.
     */
    final List<DataSource> sounds = new ArrayList<>();
    final SQLiteDatabase db;
    ServiceController<BabiService> controller;
    /**
     * Set only by start(), null before it.
     */
    ServiceBridge bridge;

    /** A database with the schema, these settings and two push tokens; no seats yet. */
    BabisitRig(String vibration, String flash, String alarmName) throws Exception {
        // Bluetooth on and location granted by default; MonitorTest denies the permission after
        // construction to cover the other case.
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A one-hour duration with no preparation delay lets a looping alarm keep playing through
        // any idleFor.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source);
            return new ShadowMediaPlayer.MediaInfo(3_600_000, 0);
        });
        // ServiceBridge's service and FirebaseFunctions.CALLS are static and outlive a test, so
        // both are reset before a new one starts.
        ServiceBridge.setService(null);
        FirebaseFunctions.CALLS.clear();
        db = app.openOrCreateDatabase("trakbaby.db", 0, null);
        try (InputStream in = app.getAssets().open("trakbaby.sql")) {
            // Removing whole-line comments lets a segment that held only a comment be skipped as
            // blank.
            String schema = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
            for (String statement : schema.split(";")) {
                if (!statement.isBlank()) db.execSQL(statement);
            }
        }
        // Bound parameters store each value as given, such as "True" or "alarmClock".
        for (String[] row : new String[][]{{"vibration", vibration}, {"flash", flash}, {"alarm", alarmName}}) {
            db.execSQL("INSERT INTO settings (name, value) VALUES (?, ?)", row);
        }
        // Two tokens, so one push round shows up as two FirebaseFunctions calls.
        db.execSQL("INSERT INTO pushsubscriber (token) VALUES (?), (?)", new Object[]{"tokenA", "tokenB"});
    }

    BabisitRig() throws Exception {
        this("True", "False", "alarmClock");
    }

    void seatRow(int id, String name, String address) {
        db.execSQL("INSERT INTO seats (id, name, address) VALUES (?, ?, ?)", new Object[]{id, name, address});
    }

    void keychainRow(String address) {
        db.execSQL("INSERT INTO keychain (address) VALUES (?)", new Object[]{address});
    }

    BluetoothDevice device(String address, String name) {
        // getRemoteDevice returns the shadowed device for this address, and the name set here is
        // what the service reads; null is accepted, and ReceiverTest uses it.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    void bond(BluetoothDevice... devices) {
        // Replaces the whole bonded set, so every device must be passed in one call.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(devices)));
    }

    /** Creates and binds BabiService as Android does, then calls the app's startService. */
    BabiService start() {
        controller = Robolectric.buildService(BabiService.class).create();
        // Registered before startService, so the bridge's bindService receives this service's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BabiService.class), controller.get().onBind(null));
        bridge = new ServiceBridge(app, Robolectric.buildActivity(NativeScriptActivity.class).get());
        bridge.startService();
        // Robolectric's startService only records the intent, so onStartCommand is driven here by
        // hand.
        controller.startCommand(0, 0);
        idle();
        return controller.get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(int seconds) {
        // Advances the paused main looper's clock and runs every delayed task that comes due, so a
        // 30 s alarm fires without real waiting; other threads are not advanced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** A GPS fix at this place, delivered to the location listeners. */
    void locate(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The fix goes to the registered listeners; the idle that follows runs whatever they post.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        idle();
    }

    /** The shown notification with this id as "title: text", or null. */
    String notification(int id) {
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        // A missing title or text extra is printed as "null" by the string concatenation.
        return notification == null ? null
                : notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** The device's latest GATT client, from its last connectGatt. */
    public static BluetoothGatt gatt(BluetoothDevice device) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Throws IndexOutOfBoundsException when the device never had connectGatt, since get(-1) is
        // then called on an empty list.
        return gatts.get(gatts.size() - 1);
    }

    /**
     * The device answers the pending connectGatt: it offers the handshake and device information
     * services, and the link comes up. Its callback drops what the code throws, as a phone's binder
     * thread does.
     */
    public static void connect(BluetoothDevice device) {
        ShadowBluetoothGatt gatt = shadowOf(gatt(device));
        BluetoothGattService handshake = new BluetoothGattService(HAND_SHAKE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        handshake.addCharacteristic(new BluetoothGattCharacteristic(HAND_SHAKE_CHAR,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattService information = new BluetoothGattService(DEVICE_INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic systemId = new BluetoothGattCharacteristic(SYSTEM_ID,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        systemId.setValue(new byte[]{1, 2, 3});
        information.addCharacteristic(systemId);
        gatt.addDiscoverableService(handshake);
        gatt.addDiscoverableService(information);
        // The services and the wrapper are set before notifyConnection, so whatever the connection
        // callback starts finds them. SYSTEM_ID's bytes {1, 2, 3} come back from
        // getActualFWversion as "[1, 2, 3]".
        gatt.setGattCallback(new Dropping(gatt.getGattCallback()));
        gatt.notifyConnection(device.getAddress());
    }

    /** One data notification from the device with this first byte. */
    public static void send(BluetoothDevice device, int value) {
        BluetoothGatt gatt = gatt(device);
        // The characteristic gets a random UUID; only its single value byte is set.
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        data.setValue(new byte[]{(byte) value});
        // Calls the callback directly on the test thread, through Dropping once connect has
        // wrapped it.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data);
    }

    public static void drop(BluetoothDevice device) {
        // Reports the link as down on the newest client.
        shadowOf(gatt(device)).notifyDisconnection(device.getAddress());
    }

    public static byte[] written(BluetoothDevice device) {
        // The last bytes the service wrote to any characteristic of this client.
        return shadowOf(gatt(device)).getLatestWrittenBytes();
    }

    /** The alarm's player, read from the service's private state. */
    static MediaPlayer player(BabiService service) throws Exception {
        // getDeclaredField looks only at each object's own class, so renaming one of these fields
        // or moving it to a superclass fails here with NoSuchFieldException.
        return (MediaPlayer) field(field(field(service, "babiDeviceManager"), "alarmManager"), "mediaPlayer");
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Forwards each callback and logs and drops a RuntimeException, as Android's binder thread does. */
    static final class Dropping extends BluetoothGattCallback {
        private final BluetoothGattCallback target;

        Dropping(BluetoothGattCallback target) {
            this.target = target;
        }

        /**
         * Catches only RuntimeException; an Error, including a failed JUnit assertion, still
         * propagates.
         */
        private static void run(Runnable call) {
            try {
                call.run();
            } catch (RuntimeException e) {
                Log.w("Dropping", "callback threw " + e);
            }
        }

        /**
         * Only these five callbacks are forwarded; any other lands in BluetoothGattCallback's
         * empty default.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            run(() -> target.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            run(() -> target.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            run(() -> target.onCharacteristicWrite(gatt, characteristic, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            run(() -> target.onCharacteristicRead(gatt, characteristic, status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            run(() -> target.onCharacteristicChanged(gatt, characteristic));
        }
    }
}
