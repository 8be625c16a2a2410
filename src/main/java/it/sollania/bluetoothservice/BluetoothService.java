/*
 * Manages one Bluetooth Low Energy link to a device. It scans with an optional name or address
 * filter, opens a GATT connection to the device chosen with setDevice, and reports each step to a
 * BluetoothListener. Once services are discovered, the GATT callback writes the stored password to
 * the handshake characteristic, collects every characteristic and turns on notifications for one
 * of them. Notified or read values are then decoded into battery level and baby presence.
 * Power-off and keychain commands go to the same characteristic, and a firmware update through OTA
 * advances one package at a time from the write-completion callback.
 */
package it.sollania.bluetoothservice;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BluetoothService extends Service {

    private final static String ACTION_GATT_CONNECTED = "ACTION_GATT_CONNECTED";
    private final static String ACTION_GATT_DISCONNECTED = "ACTION_GATT_DISCONNECTED";
    private final static String ACTION_GATT_SERVICES_DISCOVERED = "ACTION_GATT_SERVICES_DISCOVERED";
    private final static String ACTION_DATA_AVAILABLE = "ACTION_DATA_AVAILABLE";
    private final static String ACTION_BABY_BATTERY_DATA_AVAILABLE = "ACTION_BABY_BATTERY_DATA_AVAILABLE";
    private final static String ACTION_RSSI_DATA_AVAILABLE = "ACTION_RSSI_DATA_AVAILABLE";

    private final static String ACTION_GATT_HANDSHAKE_SUCCESS = "ACTION_GATT_HANDSHAKE_SUCCESS";
    private final static String ACTION_GATT_CHARACTERISTIC_WRITTEN = "ACTION_GATT_CHARACTERISTIC_WRITTEN";


    private final static String BABY_DATA = "BABY_DATA";
    private final static String BATTERY_DATA = "BATTERY_DATA";
    /**
     * Service and characteristic UUIDs used for the handshake. Power-off and keychain data go to
     * the same characteristic, and a confirmed write to HAND_SHAKE_CHAR is the cue in
     * onCharacteristicWrite to read the version.
     */
    private final static String HAND_SHAKE = "874c4250-b0d0-4a4e-bcf2-fa27382ca96f";
    private final static String HAND_SHAKE_CHAR = "6b446c84-2d59-49e1-96cb-8b392c555c1b";
    /**
     * Static, so the password from the latest connectDevice call is shared by every instance and
     * reused by each handshake retry.
     */
    private static String CONNECTION_PASSWORD = "";
    /**
     * Sent as a string, so setValue turns it into its UTF-8 bytes before the write.
     */
    private static String POWER_OFF = "0";
    private BluetoothLeScanner btScanner;

    /**
     * Scan length in milliseconds; startScan schedules stopScan this long after it starts.
     */
    private static final long SCAN_PERIOD = 20000;

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    /**
     * Becomes STATE_CONNECTING when the link comes up, STATE_CONNECTED only after the handshake
     * attempts in testHandShake, and STATE_DISCONNECTED again on disconnect.
     */
    private int mConnectionState = STATE_DISCONNECTED;
    /**
     * Decoded by dataUpdate from the high bit of the first data byte; it reads 1 until a first
     * value arrives.
     */
    private int babyPresence = 1;
    private int batteryLevel = 0;
    private String deviceAddress = "";
    private String deviceName = "";
    private boolean checkBusy = false;
    /**
     * Holds the last OTA completion percentage passed to the listener.
     */
    private int oldPercentage = 0;
    private String otaVersion = "";
    /**
     * Routes onCharacteristicRead: while false, the next successful read is stored as the version
     * text; afterwards, reads are decoded as battery data. Cleared after a successful OTA END so
     * the new version is read again.
     */
    private boolean otaVersionChecked = false;

    /**
     * Created by startOTA and used by the GATT callback to send the next package or end the
     * update.
     */
    public OTA otaService;

    BluetoothLogger btLog;
    boolean debug = false;

    /**
     * Built with convertFromInteger; checkVersion reads this service and its System ID
     * characteristic.
     */
    private static final UUID DEVICE_INFORMATION_SERVICE = convertFromInteger(0x180A);
    private static final UUID DEVICE_INFORMATION_SYSTEM_ID_CHARACTERISTIC = convertFromInteger(0x2A23);



    private BluetoothGatt mBluetoothGatt;
    private BluetoothAdapter btAdapter;
    private BluetoothDevice selectedDevice;
    private BluetoothListener listener;
    private List<ScanFilter> filters;
    private ScanSettings settings;
    private Context mContext;

    // Scanner vars
    private ArrayList<BluetoothDevice> bondedDevices;
    /**
     * Scan results go straight to the listener rather than into this list; it is cleared on
     * disconnect.
     */
    private ArrayList<BluetoothDevice> mBTDevices;
    private Handler mHandler;
    private boolean isScanning = false;

    // Services
    private List<BluetoothGattService> gattServices;
    /**
     * Filled by exploreServices and searched by enableCharacteristicsNotifications.
     */
    private List<BluetoothGattCharacteristic> gattCharacteristics;


    // Builds a UUID from a 16-bit Bluetooth SIG assigned number
    private static UUID convertFromInteger(int i) {
        final long MSB = 0x0000000000001000L;
        final long LSB = 0x800000805f9b34fbL;
        long value = i & 0xFFFFFFFF;
        // The 16-bit number lands in bits 32 to 47 of the high half, over the fixed base. For
        // 0x180A the high half becomes 0x0000180A00001000, giving
        // 0000180a-0000-1000-8000-00805f9b34fb.
        return new UUID(MSB | (value << 32), LSB);
    }

    /**
     * Sends the message to BluetoothLogger when debug is set, otherwise to the Android log, under
     * the same tag either way.
     */
    public void updateLog(String msg) {
        if (debug) {
            BluetoothLogger.d("ContentValues", msg);
        } else {
            Log.d("ContentValues", msg);
        }
    }

    public boolean isBtEnabled() {
        return btAdapter.isEnabled();
    }

    public int getBabyPresence() {
        return babyPresence;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public int getmConnectionState() {
        return mConnectionState;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Rebuilds the cached list from the adapter's bonded set on every call, so pairings made since
     * the last call show up.
     */
    public ArrayList<BluetoothDevice> getBondedDevices() {
        bondedDevices = new ArrayList<>(btAdapter.getBondedDevices());
        return bondedDevices;
    }

    /**
     * Must be called before connectDevice, which reports a failure through the listener when no
     * device is set.
     */
    public void setDevice(BluetoothDevice selectedDevice) {
        this.selectedDevice = selectedDevice;
    }

    /**
     * Built directly with a context rather than through Android's service startup. The permission
     * helpers cast this context to Activity, so it has to be one when they run. The logger writes
     * under the app's external cache directory.
     */
    public BluetoothService(Context context, BluetoothListener eventListener) {
        this.mContext = context;
        this.listener = eventListener;
        BluetoothManager btManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = btManager.getAdapter();

        filters = new ArrayList<>();
        mBTDevices = new ArrayList<>();

        btLog = new BluetoothLogger(mContext.getExternalCacheDir().getPath());

    }

    /**
     * Returns false and asks the user to turn Bluetooth on when the adapter is missing or off.
     * Otherwise it requests fine location if not yet granted and returns true without waiting for
     * that answer.
     */
    public boolean hasPermissions() {

        updateLog("Checking permission...");

        if (btAdapter == null || !btAdapter.isEnabled()) {
            updateLog("Requesting BT permission");
            requestBluetoothEnable();
            return false;
        } else {
            updateLog( "BT permission OK");
            getLocationPermissions();
        }

        return true;
    }

    private void requestBluetoothEnable() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Request code 1 comes back in the activity's result callback; nothing restarts the scan
        // here, so the caller must call startScan again.
        ActivityCompat.startActivityForResult((Activity) mContext, enableBtIntent, 1, null);
        updateLog("Requested user enables Bluetooth. Try starting the scan again.");
    }

    private void getLocationPermissions() {

        updateLog("Getting location permission...");

        if (ActivityCompat.checkSelfPermission((Activity) mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 10 comes back in the activity's permission-result callback.
            ActivityCompat.requestPermissions(
                    (Activity) mContext,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    10);
        }
    }

    public void addFilter(String device) {
        updateLog( "Add filter on scan, name: " + device);
        // A fresh list replaces the old one, so only the latest name or address filter applies to
        // the next startScan.
        filters = new ArrayList<>();
        ScanFilter scanFilter = new ScanFilter.Builder().setDeviceName(device).build();
        filters.add(scanFilter);
    }

    public void addFilter(String device, String address) {
        updateLog( "Add filter on scan, address: " + address);
        filters = new ArrayList<>();
        ScanFilter scanFilter = new ScanFilter.Builder().setDeviceAddress(address).build();
        filters.add(scanFilter);
    }

    private void setScanMode() {
        // Aggressive match mode needs API 23; older versions get only low-latency scanning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                    .build();
        } else {
            settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        }
    }

    public void startScan() {
        // stopScan later stops the scan through this same scanner together with mScanCallback.
        btScanner = btAdapter.getBluetoothLeScanner();

        setScanMode();

        // Handler() binds to the calling thread's looper, so startScan must run on a thread that
        // has one. The scan stops itself after SCAN_PERIOD (20 s) from the latest call.
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScan();
            }
        }, SCAN_PERIOD);

        isScanning = true;
        // Matches arrive in mScanCallback.onScanResult; with an empty filter list, every
        // advertising device is reported.
        btScanner.startScan(filters, settings, mScanCallback);
    }

    public void stopScan() {
        // The isScanning flag makes a second call do nothing, such as the timed call after a
        // manual stop.
        if (isScanning && btScanner != null) {
            btScanner.stopScan(mScanCallback);
            isScanning = false;
        }
    }

    /********************************************************************************************
     * BLE
     */

    /* CONNECTION */
    public boolean connectDevice(String password) {

        // Stored before any check so the handshake after service discovery can send it.
        CONNECTION_PASSWORD = password;

        Log.d("BTSERVICE", "Connection password received");

        if (selectedDevice == null) {
            updateLog("Selected device is null, return false");
            listener.onConnectionFailed("Selected device is null, return false");
            return false;
        }

        // Recorded before the adapter check, so the getters report this device even if the attempt
        // stops below.
        deviceAddress = selectedDevice.getAddress();
            deviceName = selectedDevice.getName();
            updateLog( "Selected device address" + deviceAddress);
            updateLog( "Selected device name" + deviceName);

        if (btAdapter == null || selectedDevice.getAddress() == null) {
            updateLog( "BluetoothAdapter not initialized or unspecified address.");
            listener.onConnectionFailed("BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Any earlier GATT client is disconnected and closed first, so at most one client stays
        // open and the old one's callbacks stop.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }

        // connect with autoConnect = false
        BtleGattCallBack callback = new BtleGattCallBack();
            updateLog("Calling connect gatt...");
        // The call returns at once and the outcome arrives later in
        // BtleGattCallBack.onConnectionStateChange, so true here only means the attempt started.
        mBluetoothGatt = selectedDevice.connectGatt(mContext, false, callback);

        updateLog("Trying to create a new connection.");

        return true;
    }

    public void disconnectDevice() {
        // Only starts the disconnect; the client is closed and the lists cleared when
        // onConnectionStateChange reports STATE_DISCONNECTED.
        mBluetoothGatt.disconnect();
    }

    /* Getter */

    public List<BluetoothGattService> getSupportedGattServices() {
        return gattServices;
    }

    public List<BluetoothGattCharacteristic> getSupportedGattCharacteristics() {
        return gattCharacteristics;
    }

    /**
     * Flattens the characteristics of every discovered service into one list and needs
     * gattServices from onServicesDiscovered. A null service ends the walk, keeping only what was
     * gathered before it.
     */
    public void exploreServices() {
        gattCharacteristics = new ArrayList<>();

        for (BluetoothGattService gattService : gattServices) {

            if(gattService == null) {
                return;
            }

            List<BluetoothGattCharacteristic> current_gattCharacteristics = gattService.getCharacteristics();
            gattCharacteristics.addAll(current_gattCharacteristics);
        }

    }

    /**
     * Needs exploreServices to have filled gattCharacteristics and an open GATT client.
     */
    public void enableCharacteristicsNotifications() {
        updateLog( "enableCharacteristicsNotifications after handShake");

        for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
            if(characteristic == null)
                continue;
            updateLog("CHARACTERISTIC: " + characteristic.getValue());
            // Only the first characteristic whose UUID equals the one GattAttributes returns for
            // this service string is handled; the loop breaks after it.
            if(UUID.fromString(GattAttributes.getCharacteristicsOfService("45c453bf-2175-407e-911b-99eb4baee230")).equals(characteristic.getUuid()) ) {
                // This only turns on local delivery; the descriptor write below asks the device
                // itself to send notifications.
                mBluetoothGatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // Refused while the handshake write is still pending, so it is tried again.
                for (int tries = 1; !mBluetoothGatt.writeDescriptor(descriptor) && tries < 3; tries++)
                    SystemClock.sleep(500);
                updateLog( "Characteristc enabled for: " + characteristic.getValue());
                break;
            }
        }
    }

    /**
     * True means only that the write was queued; the device's answer arrives in
     * onCharacteristicWrite, which then reads the version. The listener is told success or failure
     * from this queue result.
     */
    private boolean doTheHandShake() throws InterruptedException {
        boolean result = writeCustomCharacteristic(UUID.fromString(HAND_SHAKE), UUID.fromString(HAND_SHAKE_CHAR) ,CONNECTION_PASSWORD);

        if(result) {
            updateLog( "Hand Shake successful!" );
            listener.onConnectedSuccesses(selectedDevice);
        }
        else {
            updateLog( "Hand Shake failed!" );
            listener.onConnectionFailed("Hand Shake failed!");
        }

        return result;
    }

    /**
     * Writes POWER_OFF to the handshake characteristic; onCharacteristicWrite logs a completion
     * with GATT_READ_NOT_PERMITTED as the device's acknowledgement.
     */
    public boolean sendPowerOff() throws InterruptedException {
        boolean result = writeCustomCharacteristic(UUID.fromString(HAND_SHAKE), UUID.fromString(HAND_SHAKE_CHAR) , POWER_OFF);

        if(result) {
            updateLog( "Device turned off!" );
            listener.onCharacteristicWrite();
        }
        else {
            updateLog( "Power off failed!" );
            listener.onCharacteristicWriteFailure("Power off failed!");
        }

        return result;
    }

    public boolean sendDataToKeychain(String data) throws InterruptedException {
        // Byte 0 is a fixed header, and each character fills the next byte: 0 for '0' and 1 for
        // anything else. So "0110" gives {0x32, 0, 1, 1, 0}. Only four characters fit, and shorter
        // input leaves the trailing bytes at 0.
        byte[] value = new byte[5];
        value[0] = (byte)0x32;
        int i = 0;

        for(char c : data.toCharArray()) {
            if(c == '0')
                value[++i] = 0;
            else
                value[++i] = 1;
        }
        boolean result = writeCustomCharacteristic(UUID.fromString(HAND_SHAKE), UUID.fromString(HAND_SHAKE_CHAR) , value);

        if(result) {
            updateLog( "Sended data" );
            listener.onCharacteristicWrite();
        }
        else {
            updateLog( "Data send failed!" );
            listener.onCharacteristicWriteFailure("Data send failed!");
        }

        return result;
    }

    /**
     * Logs each service UUID with a one-based index between separator lines.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        updateLog( "------------------------------------------------");
        updateLog( "Available services");
        for (int i = 0; i < gattServices.size(); i++) {
            updateLog( (i + 1) + " - SERVICE: " + gattServices.get(i).getUuid().toString());
        }
        updateLog( "------------------------------------------------");
    }

    /*
     * Writes a Custom Characteristic from the Custom Service
     *             to the connected Bluetooth LE device
     *
     * @Params: serviceUuid,  SERVICE UUID to write to
     *          characteristicUuid,  CHARACTERISTIC UUID to write to
     *          stringValue,  UTF value to be written
     * @Return: true if the write was started
     * */
    public boolean writeCustomCharacteristic(UUID serviceUuid, UUID characteristicUuid, String stringValue) {

        if (btAdapter == null || mBluetoothGatt == null) {
            updateLog( "BluetoothAdapter not initialized");
            return false;
        }
        /*check if the service is available on the device*/
        BluetoothGattService mCustomService = mBluetoothGatt.getService(serviceUuid);
        if (mCustomService == null) {
            updateLog("Custom BLE Service not found");
            return false;
        }
        /*get the write characteristic from the service*/
        BluetoothGattCharacteristic mWriteCharacteristic = mCustomService.getCharacteristic(characteristicUuid);
        // A characteristic already set to write-without-response keeps that type. Every other one
        // gets the default acknowledged write, whose completion comes back in
        // onCharacteristicWrite.
        if (mWriteCharacteristic.getWriteType() == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
            mWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        } else {
            mWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
        // setValue with a String stores the string's UTF-8 bytes.
        mWriteCharacteristic.setValue(stringValue);
        // False means the stack did not queue the write, for example while another GATT operation
        // is still pending.
        if (!mBluetoothGatt.writeCharacteristic(mWriteCharacteristic)) {
            updateLog( "Failed to write characteristic");
            return false;
        }
        updateLog( "Characteristic written HANDSHAKE, to device: " + mBluetoothGatt.getDevice().getAddress());
        return true;
    }

    /**
     * Byte-array variant with the same checks; it sends the array as given and leaves the
     * characteristic's write type unchanged.
     */
    public boolean writeCustomCharacteristic(UUID serviceUuid, UUID characteristicUuid, byte[] stringValue) {

        if (btAdapter == null || mBluetoothGatt == null) {
            updateLog( "BluetoothAdapter not initialized");
            return false;
        }
        /*check if the service is available on the device*/
        BluetoothGattService mCustomService = mBluetoothGatt.getService(serviceUuid);
        if(mCustomService == null){
            updateLog("Custom BLE Service not found");
            return false;
        }
        /*get the write characteristic from the service*/
        BluetoothGattCharacteristic mWriteCharacteristic = mCustomService.getCharacteristic(characteristicUuid);
        mWriteCharacteristic.setValue(stringValue);
        if(!mBluetoothGatt.writeCharacteristic(mWriteCharacteristic)){
            updateLog( "Failed to write characteristic");
            return false;
        }
        updateLog( "Characteristic written HANDSHAKE, to device: " + mBluetoothGatt.getDevice().getAddress());
        return true;
    }



    /*
     * Reads battery level (low 7 bits) and baby presence (high bit)
     *             from the first byte, then requests the RSSI
     *
     * @Params: characteristic BluetoothGattCharacteristic
     * @Return: void
     * */
    private void dataUpdate(BluetoothGattCharacteristic characteristic){
        // Needs a non-empty value and reads only its first byte. With raw 0xE4, masking with 0x7F
        // gives 100, and the sign-extended shift masked to one bit gives 1, so battery is 100 and
        // presence is 1.
        byte raw = characteristic.getValue()[0];
        batteryLevel = raw & 0x7F;
        babyPresence = (raw >> 7) & 0x01;
        // The result comes back in onReadRemoteRssi, which only logs it.
        mBluetoothGatt.readRemoteRssi();
    }

    /**
     * Same-process clients get the LocalBinder and call getService to reach this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    // overrides onUnbind
    @Override
    public boolean onUnbind(Intent intent) {
        // Releases the GATT client once all bound clients have unbound.
        close();
        return super.onUnbind(intent);
    }

    /** Closes the GATT client, if any. */
    public void close() {
        // Repeated calls do nothing once the client is null.
        if (mBluetoothGatt == null) {
            return;
        }

        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    // binder class
    public class LocalBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    // Code to manage Service lifecycle.
    private final IBinder mBinder = new LocalBinder();


    /* SCAN CALLER */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            // Results whose device or name is null are dropped, so unnamed devices never reach the
            // listener. Batch results and scan failures go no further than the base class.
            if (result.getDevice() != null && result.getDevice().getName() != null)
                listener.onScanResult(result.getDevice());
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    private void broadcastUpdate(String action) {
    }

    private void broadcastUpdate(String action, BluetoothGattCharacteristic characteristic) {
    }

    /************************************************************************************************************************************/
    /* CALLBACK */
    private class BtleGattCallBack extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            // A link coming up only sets STATE_CONNECTING; STATE_CONNECTED waits for the
            // handshake. The status argument is not checked, so newState alone picks the branch.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = STATE_CONNECTING;
                updateLog("ACTION_GATT_CONNECTED: Connected to GATT server " + gatt.getDevice().getAddress());
                updateLog("Attempting to start service discovery...");
                // Keeps the client from connectDevice; the callback's own client is used only when
                // the field is empty.
                if(mBluetoothGatt == null)
                    mBluetoothGatt = gatt;
                mBluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                listener.onDisconnect(gatt.getDevice());
                // An update cut off by the link loss is marked with status -1 and reported as
                // failed.
                if(otaService != null && otaService.isInProgress()) {
                    otaService.setStatus(-1);
                    listener.onOTAFailed("Disconnection");
                }
                mConnectionState = STATE_DISCONNECTED;
                updateLog( "ACTION_GATT_DISCONNECTED: Disconnected from GATT server. Address: " + gatt.getDevice().getAddress());
                updateLog("Clearing devices list");
                // Discovered data is dropped so stale services and characteristics are not used on
                // the next connection.
                mBTDevices.clear();
                if (gattServices != null)
                    gattServices.clear();
                if (gattCharacteristics != null)
                    gattCharacteristics.clear();

                // The client is closed but the field keeps the reference; the next connectDevice
                // disconnects and closes it before connecting anew.
                if (mBluetoothGatt != null)
                    mBluetoothGatt.close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On success the services are stored and the handshake runs right here on the callback
            // thread, sleeps included.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                listener.onServicesDiscovered();
                updateLog( "on service discovered of device: " + gatt.getDevice().getAddress());
                gattServices = gatt.getServices();

                // testHandShake blocks this callback thread for at least 500 ms and up to 12.5 s.
                testHandShake();


            } else {
                listener.onServicesDiscoveredFailure("Status: " + status);
                updateLog( "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d("DEVTAG", "Characteristic READ OTA: " + characteristic.getValue().toString());

                // The first successful read while the flag is false is the System ID requested by
                // checkVersion, stored as Arrays.toString text such as "[1, 2, 3]". Any later read
                // is decoded as battery data.
                if(!otaVersionChecked) {
                    otaVersion = (Arrays.toString(characteristic.getValue()));
                    otaVersionChecked = true;
                }
                else {
                    dataUpdate(characteristic);
                    Log.d("DEVTAG", "Characteristic read: " + characteristic.getValue().toString());
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The listener sees the raw characteristic before it is decoded. A notification that
            // arrives before the version was read also starts that read.
            listener.onCharacteristicChanged(gatt.getDevice(), characteristic);
            dataUpdate(characteristic);
            if(!otaVersionChecked)
                checkVersion();

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Do some checks first
            if (status == BluetoothGatt.GATT_SUCCESS) {

                // OTA writes chain: each confirmed package write sends the next package, and the
                // last one is followed by the END command, so the update advances only as
                // confirmations arrive.
                if(characteristic.getUuid().equals(UUID.fromString(OTA.CHAR))) {
                    updateLog("Characteristic FOR OTA written with SUCCESS and callback received!");

                    // Iterate the OTA until is still in progress
                    if(otaService != null && otaService.isInProgress()) {
                        int perc = otaService.getCompletionPercentage();
                        oldPercentage = perc;
                        listener.onOTAProcessUpdated(perc);
                        // Check if there is another package
                        if(otaService.hasNextPackage()) {

                            updateLog( "OTA_Has next package: CURRENT: " + otaService.getCurrentPackage() + " of " +otaService.getPackageNumber());
                            // A false return ends the chain, since no further write completes to
                            // trigger the next step.
                            if(!otaService.sendNextPackage())
                                listener.onOTAFailed("Failed NEXT_PACKAGE command");
                        }
                        else {
                            // Send the END command
                            updateLog("Sending END command...");
                            if(otaService.sendEndCommand()) {
                                listener.onOTASuccess();
                                // Cleared so the next read fetches the version after the update.
                                otaVersionChecked = false;
                            }
                            else
                                listener.onOTAFailed("Failed END command");

                            updateLog( "OTA finished");
                        }
                    }
                }
                else if(characteristic.getUuid().equals(UUID.fromString(HAND_SHAKE_CHAR))) {
                    updateLog( "Characteristic FOR HS written with SUCCESS and callback received!" );
                    checkVersion();
                }
            }
            else if(status == BluetoothGatt.GATT_READ_NOT_PERMITTED) {
                // The device's answer to POWER_OFF arrives with this status.
                updateLog( "Power off ACK received! - status: " + status);
            }
            else {
                updateLog( "status! " + status);
                updateLog( "Characteristic written NOT SUCCESS, but callback received!");
                // Any other failure marks a running OTA with status -1; the listener is not told
                // here.
                if(otaService != null && otaService.isInProgress()) {
                    otaService.setStatus(-1);
                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS) {

                // The RSSI is only logged, never stored.
                updateLog(String.format("BluetoothGatt ReadRssi[%d]", rssi));
            } else {
                updateLog(String.format(status + "BluetoothGatt ReadRssi[%d]", rssi));
            }
        }
    };
/***************************************************************************************************************************************************************************/

    private void testHandShake() {
        // Handshake, try up to 3 times
        try {
            // Waits 500 ms, then makes up to three handshake writes with 6 s between them, 12.5 s
            // of sleeping at worst. Only whether the write was queued decides a retry.
            Thread.sleep(500);
            updateLog( "Handshaking... first try... " + mBluetoothGatt.getDevice().getAddress());
            if (!doTheHandShake()) {
                Thread.sleep(6000);
                updateLog( "Handshaking... second try... " + mBluetoothGatt.getDevice().getAddress());
                if (!doTheHandShake()) {
                    Thread.sleep(6000);
                    updateLog( "Handshaking... third try... " + mBluetoothGatt.getDevice().getAddress());
                    doTheHandShake();
                }
            }
                // Set after the tries whatever their result; doTheHandShake has already reported
                // any failure to the listener.
                mConnectionState = STATE_CONNECTED;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Services are logged and characteristics collected only after the handshake, so the
        // notification step below has a list to search.
        displayGattServices(getSupportedGattServices());
        exploreServices();

        enableCharacteristicsNotifications();
    }

    /**
     * Same retry schedule as testHandShake, but it neither sets STATE_CONNECTED nor enables
     * notifications.
     */
    private void keychainHandShake() {
        try {
            Thread.sleep(500);
            updateLog( "Handshaking... first try... " + mBluetoothGatt.getDevice().getAddress());
            if(!doTheHandShake()) {
                Thread.sleep(6000);
                updateLog( "Handshaking... second try... " + mBluetoothGatt.getDevice().getAddress());
                if(!doTheHandShake()) {
                    Thread.sleep(6000);
                    updateLog( "Handshaking... third try... " + mBluetoothGatt.getDevice().getAddress());
                    doTheHandShake();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        displayGattServices(getSupportedGattServices());
        exploreServices();
    }

    private void checkVersion() {
        Log.d("DEVTAG", "Checking version for OTA");
        // Needs an open GATT client.
        BluetoothGattService deviceInfo = mBluetoothGatt.getService(DEVICE_INFORMATION_SERVICE);

        // Devices without the Device Information service or its System ID characteristic are
        // skipped without a message, leaving the version unread.
        if(deviceInfo != null) {
            Log.d("DEVTAG", "ServiceOK");
            BluetoothGattCharacteristic device_info_char = deviceInfo.getCharacteristic(DEVICE_INFORMATION_SYSTEM_ID_CHARACTERISTIC);

            if(device_info_char != null) {
                Log.d("DEVTAG", "Char OK");
                // The read completes later in onCharacteristicRead, so the value logged below is
                // whatever the characteristic held before this read.
                boolean readed = mBluetoothGatt.readCharacteristic(device_info_char);
                Log.d("DEVTAG", "Char Readed: " + readed);
                Log.d("DEVTAG", "Char VALUE: " + device_info_char.getStringValue(0));
            }
        }
    }

    /* If large is true the OTA package size is 256, otherwise 16 */
    public void startOTA(String filePath, boolean large) {
        try {
            File mFile = new File(filePath);
            updateLog( "OTA_filepath: " + filePath + "OTA_file_length: " + mFile.length());

            // The package size of 256 or 16 goes to OTA together with the current GATT client, so
            // a connection must be open first.
            if(large)
                otaService = new OTA(btAdapter, mBluetoothGatt, 256);
            else
                otaService = new OTA(btAdapter, mBluetoothGatt, 16);
            updateLog("Initialized OTA_ service");

            otaService.setOTAfile(mFile);
            updateLog("Setted OTA_ file: " + mFile.getAbsolutePath());
            otaService.fileToByteArray();
            updateLog( "OTA_Converted file to byte array");
            updateLog("OTA_starting...");
            // SEND START COMMAND
            if(otaService.sendStartCommand()) {
                listener.onOTAStart();
            }
            else
                listener.onOTAFailed("Failed START command");
        } catch (Exception e) {
            e.printStackTrace();
            listener.onOTAFailed(e.toString());
        }
    }

    public String getActualVersion() {
        // The version stays empty until the first System ID read, and "NULLA" is returned until
        // then.
        if(otaVersion.equals("")) {
            return "NULLA";
        }

        return otaVersion;
    }

    public int getOTAperc() {
        // -1 tells the caller that no update was started.
        if(otaService == null)
            return -1;

        return otaService.getCompletionPercentage();
    }

    public int getOTAstatus() {
        // otaService is assigned only in startOTA or through the public field, so one of them has
        // to come first.
        return otaService.getStatus();
    }

}
