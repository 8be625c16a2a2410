/*
 * Represents one paired Bluetooth device, a seat (DeviceType.SEAT) or another type such as the
 * ALERT keychain, and handles the callbacks of its own BluetoothService. Connecting starts
 * location updates and, for a seat, clears any alarm. Each reading from the device carries a
 * battery level and a pressure bit. When a seat disconnects while its last pressure bit was set, a
 * 30 s delay decides whether to raise the alarm through AlarmListener, and another 30 s whether to
 * send a remote notification. A keychain forwards BabiDeviceManager's shared status. OTA callbacks
 * fill status fields, and restartForOTA keeps the post-update reboot from raising an alarm.
 */
package com.sollania.demoandroidservice;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import it.sollania.bluetoothservice.BluetoothListener;
import it.sollania.bluetoothservice.BluetoothService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class BabiDevice implements BluetoothListener {

    private Context appContext;
    /**
     * Each device owns its own BluetoothService, created in every constructor with this instance
     * as listener.
     */
    BluetoothService btService;

    private int id;
    /**
     * Null until setDevice is called through a bonded match or a scan result, or set by the
     * constructor that takes a BluetoothDevice; connect needs it set.
     */
    private BluetoothDevice BLEdevice;
    private String address;//mac address
    private String deviceName = "";
    private String babyName;
    private DeviceType deviceType;
    private boolean otaInProgress = false;
    private String actualFWversion;
    private boolean restartForOTA = false;

    /**
     * 0 means disconnected and 2 connected; the checks below compare against these values with <
     * 1, < 2 and > 1.
     */
    private int connectionStatus = 0;
    private int pressure;
    private int oldPressure;
    /**
     * Consecutive readings with pressure 0; reset by any reading with pressure 1 and on each
     * connect.
     */
    private int pressureCont = 0;
    private int batteryLevel;
    private boolean inAlarm = false;

    /**
     * Set after the first battery check, so the low battery notice is posted at most once per
     * connection.
     */
    private boolean checkBattery = false;
    /**
     * Readings since connect, counted up to 3; the third reading triggers the battery and firmware
     * check.
     */
    private int checksCount = 0;
    /**
     * Stays true after an alarm until resetWasInAlarm, unlike inAlarm, which a seat reconnect
     * clears.
     */
    private boolean wasInAlarm = false;

    /**
     * Latest fix as "latitude,longitude"; null until the first location result arrives.
     */
    private String location;
    private LocationRequest locationRequest;
    private LocationManager locationManager;
    private LocationServiceCallback locationServiceCallback;
    private FusedLocationProviderClient fusedLocationClient;

    /**
     * Location and HH:mm time of the most recent alarm; empty until one is raised.
     */
    private String lastAlarmLocation = "";
    private String lastAlarmTime = "";

    private AlarmListener alarmListener;

    /**
     * -1 after a failure, 2 after success, otherwise whatever BluetoothService reports during an
     * update. resetOTAstatus sets it back to 0 ten seconds after a result.
     */
    private int otaStatus;
    private int otaPerc;

    public class LocationServiceCallback extends LocationCallback {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null) {
                Log.d("LocationManager", "onLocationResult == NULL");
                return;
            }
            // When a batch holds several locations, only the last one is kept.
            for (Location location : locationResult.getLocations()) {
                BabiDevice.this.location = location.getLatitude() + "," + location.getLongitude();
            }
        }
    }

    /**
     * Has no baby name and does not look for a bonded device, so BLEdevice stays null until
     * setDevice is called.
     */
    public BabiDevice(Context context, int id, String address, DeviceType devType, AlarmListener alarmListener, Activity mainActivity) {
        this.appContext = context;
        this.btService = new BluetoothService(context, this);
        this.id = id;
        this.address = address;
        this.deviceType = devType;
        this.alarmListener = alarmListener;
        // The permission result is ignored here; startRetrievePosition tries the updates later
        // regardless.
        initLocationManager(context, mainActivity);
    }

    public BabiDevice(Context context, int id, String babyName, String address, DeviceType devType, Activity mainActivity, AlarmListener alarmListener) {
        this.appContext = context;
        this.btService = new BluetoothService(context, this);
        this.id = id;
        this.babyName = babyName;
        this.address = address;
        this.deviceType = devType;
        this.alarmListener = alarmListener;
        // Also connects at once if a bonded device with this address already exists.
        checkIfBonded();
        initLocationManager(context, mainActivity);
    }

    public BabiDevice(Context context, BluetoothDevice device, DeviceType devType, Activity mainActivity, AlarmListener alarmListener) {
        this.appContext = context;
        this.btService = new BluetoothService(context, this);
        this.BLEdevice = device;
        this.address = device.getAddress();
        this.deviceType = devType;
        this.alarmListener = alarmListener;
        initLocationManager(context, mainActivity);
    }

    private void checkIfBonded() {
        // Walks the bonded list until it finds a device with this address while not yet connected,
        // then sets it, connects and stops looking.
        List<BluetoothDevice> bondedDevices = btService.getBondedDevices();
        Iterator<BluetoothDevice> itd = bondedDevices.iterator();
        while (itd.hasNext()) {
            BluetoothDevice dev = itd.next();

            if (dev.getAddress().equals(this.address) && this.connectionStatus < 1) {//valid device
                this.setDevice(dev);
                this.connect();
                break;
            }
        }
    }

    public void connect() {
        // Only starts from the disconnected state, so a call while connected does nothing.
        if (connectionStatus == 0) {
            Log.d("BabiDevice", "Connecting...");
            btService.setDevice(this.BLEdevice);
            // The code passed to connectDevice depends on the upper-cased name prefix; Locale.ROOT
            // keeps the upper-casing independent of the user's language. A name matching neither
            // group sets the device but never connects.
            if (this.BLEdevice.getName().toUpperCase(Locale.ROOT).startsWith("TRAKPAD") || this.BLEdevice.getName().toUpperCase(Locale.ROOT).startsWith("BABISAFE") || this.BLEdevice.getName().toUpperCase(Locale.ROOT).startsWith("BABIALERT"))
                btService.connectDevice("1307");
            else if (this.BLEdevice.getName().toUpperCase(Locale.ROOT).startsWith("BABIY") || this.BLEdevice.getName().toUpperCase(Locale.ROOT).startsWith("ALERTY"))
                btService.connectDevice("2512");
        }
    }

    public void startScan() {
        if (this.btService != null && this.connectionStatus < 1) {
            btService.startScan();
        }
    }

    public boolean initLocationManager(Context nativeScriptContext, Activity mainActivity) {
        // The request is built even without permission, so startRetrievePosition can use it once
        // permission exists.
        locationManager = (LocationManager) nativeScriptContext.getSystemService(Context.LOCATION_SERVICE);

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(nativeScriptContext);

        // Create the location request to start receiving updates
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(10000); //check ogni 10 sec
        locationRequest.setFastestInterval(5000); //minimo 5 sec
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Check if permissions are taken
        if (nativeScriptContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                nativeScriptContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Permission is granted
            return true;
        } else {
            Log.d("LocationManager", "NO PERMISSION");
            // Request permission
            if (mainActivity != null)
                ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 105);
            return false;
        }
    }

    public void startRetrievePosition() {
        Log.d("LocationManager", "Requesting location update");
        // Each call registers a new callback; stopRetrievePosition removes only the one registered
        // last.
        locationServiceCallback = new LocationServiceCallback();

        // Without the location permission the request throws; the seat stays connected with no location.
        try {
            fusedLocationClient.requestLocationUpdates(locationRequest, locationServiceCallback, Looper.getMainLooper());
        } catch (SecurityException e) {
            Log.d("LocationManager", "NO PERMISSION");
        }
    }

    public void stopRetrievePosition() {
        if (locationServiceCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationServiceCallback);
        }
    }

    @Override
    public void onConnectedSuccesses(BluetoothDevice device) {
        Log.d("DevManager", "onConnectedSuccesses");
        // Resetting pressureCont keeps a count from the previous connection from powering the
        // device off early.
        this.connectionStatus = 2;//connected
        pressureCont = 0;
        deviceName = device.getName();
        startRetrievePosition();
        if (this.deviceType == DeviceType.SEAT) {
            restartForOTA = false;
            // A seat reconnecting ends any running alarm, clears the battery and reading state,
            // and posts the connected notice with id 301.
            alarmListener.onAlarmStop(appContext);
            inAlarm = false;
            checksCount = 0;
            checkBattery = false;
            alarmListener.regularNotification(appContext, appContext.getString(R.string.cushionConnected), appContext.getString(R.string.safeConnect), 301);
        }

    }

    @Override
    public void onConnectionFailed(String deviceAddress) {
        Log.d("DevManager", "onConnectionFailed");
    }

    @Override
    public void onDisconnect(BluetoothDevice device) {
        Log.d("DevManager", "onDisconnect");
        stopRetrievePosition();
        // The time is taken when the link drops, so a delayed alarm shows when the seat
        // disconnected, not when the alarm fired.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        String formattedDate = dateFormat.format(c.getTime());
        if (connectionStatus == 0) //already disconnected
            return;
        setConnectionStatus(0);

        if (this.deviceType == DeviceType.SEAT) {
            // The reboot after a successful OTA raises neither an alarm nor a notice.
            if (restartForOTA)
                return;
            if (otaInProgress) {
                // A link lost in the middle of an update marks the update failed.
                otaStatus = -1;//failed
            }
            // pressure still holds the last reading before the drop. 1 takes the delayed alarm
            // path; 0 only posts the disconnected notice with id 302.
            if (pressure == 1) {

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // After 30 000 ms, a status above 1 means the seat has reconnected, so no
                        // alarm is raised.
                        if (BabiDevice.this.connectionStatus > 1) {//dopo 30 secondi se sono ancora disconnesso avvio allarme
                            Log.d("DevManager", "NOT STARTING alarm after 20 SEC");
                            return;
                        } else {
                            Log.d("DevManager", "Starting alarm after 20 SEC");
                            alarmListener.onAlarmStart(appContext, babyName, location, formattedDate);
                            inAlarm = true;
                            wasInAlarm = true;
                            lastAlarmLocation = location;
                            lastAlarmTime = formattedDate;
                            // Another 30 s later, 60 s after the disconnect in all, a remote
                            // notification is sent if the seat is still not connected.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    if (BabiDevice.this.connectionStatus < 2) {//if device still disconnected
                                        alarmListener.remoteNotification(appContext.getString(R.string.warning), "h " + formattedDate + " - " + babyName + " " + appContext.getString(R.string.hasBeenAbandonedAt) + ": " + location);
                                    }

                                }
                            }, 30000);

                        }
                    }
                }, 30000);//aspetto 30 secondi
            } else
                alarmListener.regularNotification(appContext, appContext.getString(R.string.cushionDisconnected), appContext.getString(R.string.safeDisconnect), 302);
        } else {
            Log.d("DevManager", "onDisconnectKeychain");
            // A keychain disconnect only matters when the shared status string contains a 1. Then,
            // after 30 s without reconnecting, a remote notification names the baby given by
            // BabiDeviceManager.
            if (BabiDeviceManager.getStatusForKeychain().contains("1")) {
                //remote notification for keychain
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (BabiDevice.this.connectionStatus < 2) {
                            alarmListener.remoteNotification(appContext.getString(R.string.warning), "h " + formattedDate + " - " + BabiDeviceManager.getBabyNameForKeychain() + " " + appContext.getString(R.string.hasBeenAbandonedAt) + ": " + location);
                        }
                    }
                }, 30000);


            }
        }
    }

    @Override
    public void onServicesDiscovered() {
        Log.d("DevManager", "onServicesDiscovered");
    }

    @Override
    public void onCharacteristicWrite() {
        // A keychain resends the shared status after each completed write while otaStatus is
        // non-zero.
        if (this.deviceType == DeviceType.ALERT && otaStatus != 0) {//keychain che spedisce i dati di stato al suo servizio
            try {

                btService.sendDataToKeychain(BabiDeviceManager.getStatusForKeychain());

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {
        Log.d("DevManager", "--------------------------");
        Log.d("DevManager", "onCharacteristicChanged");
        // Only the first byte is read: the top bit is the pressure flag and the low seven bits are
        // the battery level.
        byte lettura = characteristic.getValue()[0];
        oldPressure = pressure;

        // Shifting left and then right inside a byte drops bit 7, and the mask clears the
        // sign-extended bits. For example, 0x8A gives battery 10 and pressure 1, and 0x32 gives
        // battery 50 and pressure 0.
        byte b1 = (byte) (lettura << 1);
        byte b2 = (byte) (b1 >> 1);

        batteryLevel = b2 & 0x7F;
        // lettura is sign-extended to int before the shift, so the mask with 1 is what leaves only
        // the top bit.
        pressure = (lettura >> 7) & 1;

        checkIfBabyUp();

        Log.d("DevManager", "Baby: " + pressure);
        Log.d("DevManager", "Battery: " + batteryLevel);
        Log.d("DevManager", "Location: " + location);
        Log.d("DevManager", "--------------------------");

        // Runs once per connection. Counts 0 and 1 only increment; at 2 it checks battery and
        // firmware and moves to 3, after which neither branch runs.
        if (checksCount == 2) {
            this.batteryCheck();
            this.actualFWversion = btService.getActualVersion();
            checksCount++;
        } else if (checksCount < 2) {
            checksCount++;
        }

        // A keychain pushes the shared status of all devices back to itself after every reading.
        if (this.deviceType == DeviceType.ALERT) {//keychain che spedisce i dati di stato al suo servizio
            try {

                btService.sendDataToKeychain(BabiDeviceManager.getStatusForKeychain());

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


    }

    private void checkIfBabyUp() {
        // Only the third consecutive empty reading sends the power-off command; later empty
        // readings count past 3 and send nothing more.
        if (pressure == 0)
            pressureCont++;
        else
            pressureCont = 0;

        if (pressureCont == 3) {//appena il bimbo è sceso
            try {
                btService.sendPowerOff();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void batteryCheck() {
        if (!this.checkBattery) {//se la notifica della batteria non è già stata fatta
            // A level below 20, e.g. 19, posts the low battery notice with id 301, which replaces
            // the connected notice.
            if (batteryLevel < 20) {
                alarmListener.regularNotification(appContext, appContext.getString(R.string.warning), appContext.getString(R.string.lowBattery), 301);
                Log.d("BatteryCheck", "Battery level is lower than 20");
            } else
                Log.d("BatteryCheck", "Battery level is OK");
        }
        this.checkBattery = true;

    }

    @Override
    public void onServicesDiscoveredFailure(String deviceAddress) {
        Log.d("DevManager", "onServicesDiscoveredFailure");
    }

    @Override
    public void onCharacteristicWriteFailure(String deviceAddress) {
        Log.d("DevManager", "onCharacteristicWriteFailure");
    }

    @Override
    public void onScanResult(BluetoothDevice result) {
        // Only the device with the stored address is accepted; finding it connects and ends the
        // scan.
        if (result.getAddress().equals(address)) {//Se il device trovato ha lo stesso indirizzo lo riconosco come valido e fermo la ricerca
            Log.d("DevManager", "on valid scan result, connecting....");
            this.setDevice(result);//gli setto l'oggeto device
            this.connect();//lo connetto
            btService.stopScan();
        }
    }

    @Override
    public void onOTAStart() {
        Log.d("DevManager", "onOTAStart");
        otaInProgress = true;
    }

    @Override
    public void onOTAFailed(String error) {
        Log.d("DevManager", "onOTAFailed");
        otaStatus = -1;//failed
        otaInProgress = false;
        // otaStatus stays -1, readable by getOTAstatus, for ten seconds before the reset clears
        // it.
        resetOTAstatus();
    }

    @Override
    public void onOTAProcessUpdated(int percentComplete) {
        Log.d("DevManager", "onOTAProcessUpdated");
        otaPerc = btService.getOTAperc();
        otaStatus = btService.getOTAstatus();
    }

    @Override
    public void onOTASuccess() {
        Log.d("DevManager", "onOTASuccess");
        otaStatus = 2;
        otaInProgress = false;
        // Marks the coming reboot as expected so onDisconnect skips the alarm;
        // onConnectedSuccesses clears the mark on reconnect.
        restartForOTA = true;
        resetOTAstatus();
    }

    private void resetOTAstatus() {
        // Posted to the main looper; a reset still pending from an earlier result also clears a
        // newer status.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                otaStatus = 0;
            }
        }, 10000);//reset OTA status 10 sec later
    }

    /**
     * Clears the flag that getWasInAlarm reports; inAlarm and the last alarm location and time are
     * left unchanged.
     */
    public void resetWasInAlarm() {
        wasInAlarm = false;
    }

    public String getLastAlarmTime() {
        return lastAlarmTime;
    }

    public boolean getWasInAlarm() {
        return wasInAlarm;
    }

    public String getLastAlarmLocation() {
        return lastAlarmLocation;
    }

    int getId() {
        return id;
    }

    public boolean isInAlarm() {
        return inAlarm;
    }

    BluetoothDevice getBLEDevice() {
        return this.BLEdevice;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    void setDevice(BluetoothDevice device) {
        this.BLEdevice = device;
    }

    String getDeviceAddress() {
        return this.address;
    }

    void setDeviceAddress(String address) {
        this.address = address;
    }

    String getActualFWversion() {
        // Asks the service on each call rather than returning the value stored on the third
        // reading.
        return btService.getActualVersion();
    }

    String getBabyName() {
        return this.babyName;
    }

    void setBabyName(String name) {
        this.babyName = name;
    }

    String getLocation() {
        return this.location;
    }

    int getConnectionStatus() {
        return connectionStatus;
    }

    void setConnectionStatus(int status) {
        this.connectionStatus = status;
    }

    int getPressure() {
        return pressure;
    }

    void setPressure(int pressure) {
        this.pressure = pressure;
    }

    int getBatteryLevel() {
        return batteryLevel;
    }

    void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public int getOTAstatus() {
        return otaStatus;
    }

    public int getOTAperc() {
        return otaPerc;
    }

    public void startOTA(String filePath, boolean large) {
        // Progress and the result come back through the OTA callbacks above.
        btService.startOTA(filePath, large);
    }
}
