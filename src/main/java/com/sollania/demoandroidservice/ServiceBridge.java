/*
 * Gives callers one object through which to start, bind, stop and query the BabiService.
 * startService starts the service (as a foreground service on Android 8.0 and later) and binds to
 * it through mConnection, whose callback stores the bound instance in the static babiService field
 * shared by all bridges. Every other method forwards to that instance; most check it for null
 * first and then do nothing or return 0, false or the empty string, while the rest call it
 * directly and need the service already connected. stopService unbinds before stopping.
 */
package com.sollania.demoandroidservice;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.Locale;

public class ServiceBridge {

    private Context appContext;
    /**
     * Static, so a service bound through one bridge is visible to every bridge and to setService
     * callers; cleared on disconnect.
     */
    static BabiService babiService;
    /**
     * Static and written only by the two-argument constructor; passed on to the service by
     * addNewSeat and addNewKeychain.
     */
    static Activity appActivity;
    /**
     * True only while the binding made in startService is registered, so stopService knows whether
     * it must unbind.
     */
    private boolean serviceBinded = false;

    public ServiceBridge(Context context) {
        this.appContext = context;
    }

    public ServiceBridge(Context context, Activity app) {
        this.appContext = context;
        this.appActivity = app;
    }

    public static void setService(BabiService newService) {
        babiService = newService;
    }

    private ServiceConnection mConnection = new ServiceConnection(){
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to BabiService.LocalBinder, so this connection works only with a
            // service that returns that binder type.
            babiService = ((BabiService.LocalBinder)service).getService();
            Log.d("ServiceBridge","Service binded");

            if(babiService != null) {
                Log.d("ServiceBridge","Service is NOT NULL");
                setService(babiService);
            } else {
                Log.d("ServiceBridge","Service is still NULL");
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clearing the field makes the null-checked methods fall back to their defaults until
            // the service connects again.
            babiService = null;
            Log.d("ServiceBridge","Service UNbinded");
        }
    };

    public void startService() {

        Log.d("ServiceBridge","Service is running");

        Intent serviceIntent = new Intent();
        serviceIntent.setClass(appContext,BabiService.class);

        // From Android 8.0 (API 26) the service must be started as a foreground service, and it
        // then has to call startForeground soon after starting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appContext.startForegroundService(serviceIntent);
        } else {
            appContext.startService(serviceIntent);
        }

        // The returned flag only says the bind was accepted; the service instance arrives later in
        // onServiceConnected. BIND_AUTO_CREATE creates the service if it is not yet running, and
        // binding through the application context keeps the binding independent of the calling
        // component.
        serviceBinded = appContext.getApplicationContext().bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);

        Log.d("ServiceBridge","Result of bindService = " + serviceBinded);

    }

    /**
     * Scans the running services reported by ActivityManager and returns true when one has the
     * same fully qualified class name as serviceClass.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass,Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void notifyConnection(BluetoothDevice device) {
        // Names are upper-cased with Locale.ROOT before prefix matching, so for example "BabiY 01"
        // becomes "BABIY 01" and is passed on as a SEAT; a null name or one matching neither group
        // is ignored.
        if(device.getName() != null && (device.getName().toUpperCase(Locale.ROOT).startsWith("BABISAFE") || device.getName().toUpperCase(Locale.ROOT).startsWith("BABIALERT") || device.getName().toUpperCase(Locale.ROOT).startsWith("ALERTY"))) {
            if(babiService != null) babiService.notifyConnection(device,appContext,DeviceType.ALERT);
        } else if(device.getName() != null && (device.getName().toUpperCase(Locale.ROOT).startsWith("TRAKPAD") || device.getName().toUpperCase(Locale.ROOT).startsWith("BABIY"))) {
            if(babiService != null) babiService.notifyConnection(device,appContext,DeviceType.SEAT);
        }
    }

    public void notifyDisconnection(BluetoothDevice device) {
        if(babiService != null) babiService.notifyDisconnection(device);
    }

    public void notifyBluetoothOff() {
        if(babiService != null) babiService.notifyBluetoothOff();
    }

    public void startScan(int id) {
        if(babiService != null) babiService.startScan(id);
    }

    public void stopService() {
        // The binding from startService would keep the service alive after the stop.
        if(serviceBinded) appContext.getApplicationContext().unbindService(mConnection);
        // Reset so a second call does not unbind again, which would throw for a connection that is
        // no longer registered.
        serviceBinded = false;
        appContext.stopService(new Intent(appContext,BabiService.class));
    }

    public void updateSettings(boolean vibration, boolean flashLight, String alarmSoundName) {

        if(babiService != null) {
            Log.d("ServiceBridge","Update settings");
            babiService.updateSettings(vibration,flashLight,alarmSoundName);
        } else {
            Log.d("ServiceBridge","Settings not updated, BABISERVICE is still null");
        }
    }

    public void deleteSeat(int id) {
        babiService.deleteSeat(id);
    }

    public void removeKeychain(){
        babiService.removeKeychain();
    }

    public void addNewSeat(int id,String name,String address) {
        // bindService only starts an asynchronous bind and mConnection sets babiService later, so
        // within this call the seat is added only if the service was already connected.
        if(babiService == null) appContext.bindService(new Intent(appContext,BabiService.class), mConnection, Context.BIND_ABOVE_CLIENT);
        if(babiService != null) babiService.addNewSeat(id,name,address,appContext,appActivity);
    }

    public void addNewKeychain(int id,String address) {
        // Same bind-then-forward pattern as addNewSeat.
        if(babiService == null) appContext.bindService(new Intent(appContext,BabiService.class), mConnection, Context.BIND_ABOVE_CLIENT);
        if(babiService != null) babiService.addNewKeychain(id,address,appContext,appActivity);
    }

    public void updateSeatName(int id,String name) {
        babiService.updateSeatName(id,name);
    }

    public int getSeatConnectionStatus(int id) {
        if(babiService != null) return babiService.getSeatConnectionStatus(id);
        else return 0;
    }

    public int getSeatBatteryLevel(int id) {
        return babiService.getSeatBatteryLevel(id);
    }

    public String getSeatLocation(int id) {
        return babiService.getSeatLocation(id);
    }

    public String getSeatAddress(int id) {
        return babiService.getSeatAddress(id);
    }

    public boolean getAlarmState() {
        if(babiService != null) {
            return babiService.getAlarmState();
        } else {
            return false;
        }
    }

    public String getActualFWversion(int id) {
        return babiService.getActualFWversion(id);
    }

    public boolean isInAlarm(int id) {
        return babiService.isInAlarm(id);
    }

    public void stopAlarm() {
        if(babiService != null) babiService.stopAlarm();
    }

    public void startOTA(int id, String filePath, boolean large) {
        babiService.startOTA(id,filePath,large);
    }

    public int getOTAstatus(int id) {
        return babiService.getOTAstatus(id);
    }

    public int getOTAperc(int id) {
        return babiService.getOTAperc(id);
    }

    public String getKeychainDeviceName() {
        if(babiService != null) {
            return babiService.getKeychainDeviceName();
        } else return "";
    }

    public void resetWasInAlarm() {
        if(babiService != null) babiService.resetWasInAlarm();
    }

    public boolean getWasInAlarm(int id) {
        if(babiService != null) {
            return babiService.getWasInAlarm(id);
        } else {
            return false;
        }
    }

    public String getLastAlarmLocation(int id) {
        if(babiService != null) {
            return babiService.getLastAlarmLocation(id);
        } else {
            return "";
        }
    }

    public String getLastAlarmTime(int id) {
        if(babiService != null) {
            return babiService.getLastAlarmTime(id);
        } else {
            return "";
        }
    }

}
