/*
 * Runs a bound Android service that owns one BabiDeviceManager and hands itself to clients in the
 * same process through LocalBinder; most public methods just forward to the manager. onCreate
 * loads settings, seats and the keychain from the SQLite database, and on Android 8.0 and later
 * onStartCommand puts the service in the foreground with a notification. When the app task is
 * removed, tryStop leaves the foreground only if no device is connected, and
 * checkRestartForeground brings it back.
 */
package com.sollania.demoandroidservice;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public class BabiService extends Service{

    /**
     * Returned to every client in onBind; getService gives the caller this very instance, which
     * only works inside the same process.
     */
    private final IBinder binder = new LocalBinder();
    class LocalBinder extends Binder {
        BabiService getService() {
            return BabiService.this;
        }
    }
    private boolean isRunning;
    /**
     * Set by tryStop and cleared by checkRestartForeground; nothing in this class reads it.
     */
    private boolean foregroundStopped = false;
    /**
     * Field initializers run when the service object is built, before onCreate, so the manager
     * exists for getDataFromDB; its constructor also resets the static seat list.
     */
    private BabiDeviceManager babiDeviceManager = new BabiDeviceManager();
    public void notifyBluetoothOff() {
        babiDeviceManager.notifyBluetoothOff();
    }

    public void resetWasInAlarm(){
        babiDeviceManager.resetWasInAlarm();
    }

    public boolean getWasInAlarm(int id){
        return babiDeviceManager.getWasInAlarm(id);
    }

    public String getLastAlarmLocation(int id){
        return babiDeviceManager.getLastAlarmLocation(id);
    }

    public String getLastAlarmTime(int id){
        return babiDeviceManager.getLastAlarmTime(id);
    }

    public String getActualFWversion(int id){
        return babiDeviceManager.getActualFWversion(id);
    }

    public void startOTA(int id, String filePath, boolean large){
        babiDeviceManager.startOTA(id, filePath, large);
    }

    public int getOTAstatus(int id){
        return babiDeviceManager.getOTAstatus(id);
    }

    public int getOTAperc(int id){
        return babiDeviceManager.getOTAperc(id);
    }

    public void startScan(int id){
        if(babiDeviceManager != null){
            babiDeviceManager.startScan(id);
        }
    }

    public boolean getAlarmState(){
        if(babiDeviceManager != null){
            return babiDeviceManager.getAlarmState();
        }

        return  false;
    }

    public void stopAlarm(){
        if(babiDeviceManager != null){
            // The application context lets the alarm be stopped without any Activity.
            babiDeviceManager.onAlarmStop(getApplicationContext());
        }
    }

    public String getKeychainDeviceName(){
        if(babiDeviceManager != null) {
            return babiDeviceManager.getKeychainDeviceName();
        }

        return "";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("SERVICE", "onStartCommand");

        isRunning = true;

        // Android 26 and above needs foregroud service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Posted on every start command, not only the first; the fixed notification id keeps
            // it a single notification.
            setForegroundServiceNotification();
        }


        // START_STICKY=1 is more likey to restart the service when it it closed
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("SERVICE", "onBind");

        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("SERVICE", "onDestroy");
        this.stopSelf();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d("SERVICE", "onTaskRemoved");
        tryStop();
    }

    void tryStop(){
        // on task destroyed, stop this service if no active connections
        if(!babiDeviceManager.hasActiveConnections()){
            // stopForeground(true) also removes the ongoing notification, and cancelAll then
            // clears every other notification this app has posted.
            stopForeground(true);
            this.getApplicationContext().getSystemService(NotificationManager.class).cancelAll();
            foregroundStopped = true;
        }
    }

    public void notifyConnection(BluetoothDevice aDevice, Context aContext, DeviceType aType){
        babiDeviceManager.notifySystemConnection(aDevice, aContext, aType);
    }

    /**
     * The flag is cleared even below Android 8.0, where no notification is posted.
     */
    void checkRestartForeground(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setForegroundServiceNotification();
        }
        foregroundStopped = false;
    }

    public void notifyDisconnection(BluetoothDevice aDevice){
        babiDeviceManager.notifySystemDisconnection(aDevice);
    }
    private SQLiteManager sqLiteManager;

    /**
     * Runs once from onCreate and keeps the helper in the field; settings are loaded first, then
     * seats, then the keychain, and the devices get the application context and a null Activity,
     * since the service has none to give.
     */
    private void getDataFromDB(){
        sqLiteManager = new SQLiteManager(getApplicationContext(), "trakbaby.db", null,1);
        babiDeviceManager.updateSettings(sqLiteManager.getSettings());
        Log.d("SQLite", "Settings OK");
        babiDeviceManager.setSeatsFromDB(sqLiteManager.getSeatsData(),getApplicationContext(),null);
        Log.d("SQLite", "SeatDataOK");
        babiDeviceManager.setKeychainFromDB(sqLiteManager.getKeychain(),getApplicationContext(),null);
        Log.d("SQLite", "KeychainOK");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("SERVICE", "onCreate");
        isRunning = true;

        // read Database and init augments
        getDataFromDB();
    }

    public boolean isRunning() {
        return isRunning;
    }

    private void setForegroundServiceNotification() {

        Intent notificationIntent = null;
        try {
            // Tapping the notification opens the activity found here by class name at run time.
            notificationIntent = new Intent(this, Class.forName("com.tns.NativeScriptActivity"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, 0);


        // On Android 8.0 and later the "serviceChannel" channel must exist before the notification
        // is posted, so channels are created on every call; creating an existing channel again
        // does not add a second one.
        initChannels(getApplicationContext());
        Notification notification =
                new Notification.Builder(this, "serviceChannel")
                .setContentTitle("Babisit " + getApplicationContext().getString(R.string.serviceNotificationTitle))
                .setContentText(getApplicationContext().getString(R.string.serviceNotificationMessage))
                .setSmallIcon(R.drawable.icon)
                .setContentIntent(pendingIntent)
                .build();

        // The id must be nonzero; reusing the same id on each call updates one notification
        // instead of adding more.
        startForeground(160, notification);

    }

    public void initChannels(Context context) {
        // Notification channels only exist from Android 8.0, so older versions return before
        // NotificationChannel is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel("serviceChannel",
                "Service channel",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Service channel");

        // A second channel, "connectChannel", is created for other notifications; the service
        // notification uses only "serviceChannel".
        NotificationChannel alarmChannel = new NotificationChannel("connectChannel",
                "Connect channel",
                NotificationManager.IMPORTANCE_DEFAULT);
        alarmChannel.setDescription("Connect channel");

        notificationManager.createNotificationChannel(channel);
        notificationManager.createNotificationChannel(alarmChannel);
    }

    /**
     * Replaces the manager's static settings with a new object built from these three values.
     */
    public void updateSettings(boolean vibration, boolean flash, String alarmName) {
        Log.d("BabiService", "Update settings");
        if(babiDeviceManager != null)
            babiDeviceManager.updateSettingsVar(vibration, flash, alarmName);
    }

    public void deleteSeat(int id){
        babiDeviceManager.deleteSeat(id);
    }

    public void removeKeychain() {
        babiDeviceManager.removeKeychain();
    }

    public void addNewSeat(int id, String name, String address, Context context, Activity activity){
        babiDeviceManager.addNewSeat(id, name, address,context,activity);
    }

    public void addNewKeychain(int id, String name, Context context, Activity activity) {
        babiDeviceManager.addNewKeychain(id,name,context,activity);
    }

    public void updateSeatName(int id, String newName){
        babiDeviceManager.updateSeatName(id, newName);
    }

    /**
     * A negative id means the keychain; with no keychain the result is 0, and an unknown seat id
     * gives -1.
     */
    public int getSeatConnectionStatus(int id){
        return babiDeviceManager.getSeatConnectionStatus(id);
    }

    public int getSeatBatteryLevel(int id){
        return babiDeviceManager.getSeatBatteryLevel(id);
    }

    public String getSeatLocation(int id){
        return babiDeviceManager.getSeatLocation(id);
    }

    public String getSeatAddress(int id){
        return babiDeviceManager.getSeatAddress(id);
    }

    public boolean isInAlarm(int id){
        return babiDeviceManager.isInAlarm(id);
    }
}
