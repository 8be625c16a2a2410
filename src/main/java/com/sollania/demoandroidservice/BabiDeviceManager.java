/*
 * Keeps the in-memory registry of paired seats and the single keychain, and answers per-device
 * queries by id for the service. Seats live in a static list searched linearly by id, and several
 * getters send a negative id to the keychain, which is stored apart from the seats. A device whose
 * address is still the placeholder "connecting" is bound by notifySystemConnection to the first
 * unknown Bluetooth device that connects. Alarm callbacks from the devices pass through to one
 * AlarmManager, and two static helpers summarise seat state for the keychain.
 */
package com.sollania.demoandroidservice;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

// manages all the device that are created and connected
class BabiDeviceManager implements AlarmListener{

    /**
     * Static, so the static keychain helpers can read it; each new manager replaces it with an
     * empty list, dropping seats held by any earlier instance.
     */
    private static ArrayList<BabiDevice> babiDeviceList; // default list of devices
    /**
     * The one ALERT device, kept apart from the seats; null until loaded or added, and set back to
     * null by removeKeychain.
     */
    private BabiDevice keychain;
    /**
     * Static and replaced as a whole object by both update methods, so readers see the newest
     * object rather than a changed one.
     */
    static Settings settings;
    /**
     * Every device gets this manager as its AlarmListener, so alarm start and stop for all of them
     * go through this one instance.
     */
    private AlarmManager alarmManager;

    BabiDeviceManager(){
        babiDeviceList = new ArrayList<>();
        alarmManager = new AlarmManager();
    }

    /**
     * Clears the was-in-alarm flag on every seat; the keychain is not touched.
     */
    public void resetWasInAlarm(){
        for(BabiDevice dev : babiDeviceList){
            dev.resetWasInAlarm();
        }
    }

    /**
     * The seat is found by its id, as in getSeatLocation; with no such seat the answer is false
     * here and "" below.
     */
    public boolean getWasInAlarm(int id){
        for (BabiDevice seat : babiDeviceList) {
            if (seat.getId() == id) {
                return seat.getWasInAlarm();
            }
        }

        return  false;
    }

    public String getLastAlarmLocation(int id){
        for (BabiDevice seat : babiDeviceList) {
            if (seat.getId() == id) {
                return seat.getLastAlarmLocation();
            }
        }

        return  "";
    }

    public String getLastAlarmTime(int id){
        for (BabiDevice seat : babiDeviceList) {
            if (seat.getId() == id) {
                return seat.getLastAlarmTime();
            }
        }

        return  "";
    }

    /**
     * One state for the shared AlarmManager, not per seat; isInAlarm answers for a single seat.
     */
    public boolean getAlarmState(){
        if(alarmManager != null){
            return alarmManager.getAlarmState();
        }else{
            return  false;
        }
    }

    @Override
    public void onAlarmStart(Context context, String babyName, String location, String time) {
        alarmManager.startAlarm(context, babyName, location, time);
    }

    @Override
    public void onAlarmStop(Context context) {
        alarmManager.stopAlarm(context);
    }

    @Override
    public void regularNotification(Context context, String title, String body, int id) {
        alarmManager.showNotification(context,title,body,id);

    }

    @Override
    public void remoteNotification(String title, String body) {
        alarmManager.sendRemoteNotification(title,body);
    }

    /**
     * The object from the database is taken as is; toString is called on it at once for the log
     * line.
     */
    void updateSettings(Settings newSettings){
        settings = newSettings;
        Log.d("DevManager", "SETTINGS:\n" + settings.toString());
    }

    void updateSettingsVar(boolean vibration, boolean flash, String alarmName){
        settings = new Settings(vibration,flash,alarmName);
        Log.d("DevManager", "SETTINGS:\n" + settings.toString());
    }

    /**
     * Adds every stored seat without the address check used by addNewSeat, so a second call adds
     * the same seats again; the Activity may be null, as the service passes it.
     */
    void setSeatsFromDB(ArrayList<SeatData> seats, Context context, Activity activity){
        for(SeatData seat : seats){
            babiDeviceList.add(new BabiDevice(
                    context,
                    seat.getId(),
                    seat.getName(),
                    seat.getSeatAddress(),
                    DeviceType.SEAT,
                    activity,this));
            Log.d("DevManager", "Added seat: " + seat.getId() + " - " + seat.getName());
        }
    }

    public void setKeychainFromDB(String keychain, Context context, Activity activity){

        // An empty string means no keychain was stored, so the field stays as it was; a loaded
        // keychain always gets id -1, which the negative-id routing in the getters expects.
        if(keychain.length()>0) {
            this.keychain = new BabiDevice(context, -1,
                    keychain, DeviceType.ALERT,this,activity);
        }
    }

    /**
     * Duplicates are detected by address, not by id, so two seats with the same id and different
     * addresses are both kept, and id lookups then reach only the first.
     */
    void addNewSeat(int id, String name, String address , Context context, Activity activity){
        if(!checkIfAlreadyInList(address)) {
                babiDeviceList.add(new BabiDevice(context, id, name, address, DeviceType.SEAT, activity,this));
                Log.d("DevManager", "Seat " + address + " added, SIZE: " + babiDeviceList.size());
            }else{
                Log.d("DevManager", "Seat " + address + " NOT added: it already exists");
            }

    }

    public void addNewKeychain(int id, String name, Context context, Activity activity) {
        Log.d("BabiDeviceManager", "addNewKeychain");
        // Replaces any existing keychain with no duplicate check; unlike the database path, the
        // caller's id is kept.
        this.keychain = new BabiDevice(context, id, name, DeviceType.ALERT, this,activity);
    }

    /**
     * Renames only the first seat with this id and stops; a missing id is only logged, not
     * reported to the caller.
     */
    void updateSeatName(int id, String newBabyName){
        for(BabiDevice seat : babiDeviceList){
            if(seat.getId() == id) {
                seat.setBabyName(newBabyName);
                Log.d("DevManager", "Change name seat: " + seat.getId() + " - " + seat.getBabyName());
                return;
            }
        }
        Log.d("DevManager", "Change name FAILED, seat with ID: " + id + " not found.");
    }

    void deleteSeat(int id){
        for(BabiDevice seat : babiDeviceList){
            if(seat.getId() == id) {
                // The return right after the removal means the for-each iterator is never advanced
                // after the list changes.
                babiDeviceList.remove(seat);
                Log.d("DevManager", "DELETE seat: " + seat.getId() + " - " + seat.getBabyName());
                return;
            }
        }
        Log.d("DevManager", "DELETE FAILED, seat with ID: " + id + " not found.");
    }

    /**
     * Only drops the reference; no disconnect is issued on the device here.
     */
    public void removeKeychain() {
        if(keychain != null){
            keychain = null;
        }
    }

    int getSeatConnectionStatus(int id){

        // Negative ids mean the keychain. Example: with no keychain, id -1 gives 0; with one, its
        // own status; a seat id that matches nothing gives -1, so callers can tell a missing
        // keychain from a missing seat.
        if(id<0) {
            if(keychain != null){
                Log.d("DevManager", "Keychain connection status: " + keychain.getConnectionStatus());
                return keychain.getConnectionStatus();
            }
            else  return 0;
        }else {
            for (BabiDevice seat : babiDeviceList) {
                if (seat.getId() == id) {
                    return seat.getConnectionStatus();
                }

            }
            return -1;
        }
    }

    int getSeatBatteryLevel(int id){
        // With a negative id and no keychain, control falls through to the seat loop and ends at
        // -1 unless a seat was stored with that id.
        if(id<0) {
            if(keychain != null){
                return keychain.getBatteryLevel();
            }
        }
        for (BabiDevice seat : babiDeviceList) {
            if (seat.getId() == id) {
                return seat.getBatteryLevel();
            }
        }

        return -1;
    }

    String getSeatLocation(int id) {
        for (BabiDevice seat : babiDeviceList) {
            if (seat.getId() == id) {
                return seat.getLocation();
            }
        }
        return "";
    }

    String getSeatAddress(int id){
        // Only exactly -1 selects the keychain here, while the other getters take any negative id.
        if(id== -1) {
            if(keychain != null) {
                return keychain.getDeviceAddress();
            }
        }
        for(BabiDevice seat : babiDeviceList) {
            if(seat.getId() == id) {
                return seat.getDeviceAddress();
            }
        }
        return "";
    }

    /**
     * Matches an incoming connection to a registered device: a known address reconnects that
     * device, otherwise the first device whose address is still "connecting" takes the new
     * address, and anything else is ignored. Example: seats [A with address X, B with
     * "connecting"] and a device with address Y: Y is not in the list, checkForConnecting returns
     * 1, B takes Y and connects; a second unknown device then finds no placeholder and is ignored.
     */
    void notifySystemConnection(BluetoothDevice device, Context context, DeviceType devType){
        Log.d("DevManager", "notifySystemConnection");

        if(devType == DeviceType.ALERT){ // KEYCHAIN
            if(keychain != null && keychain.getDeviceAddress().equals(device.getAddress())){ // reconnect
                Log.d("DevManager", "KEYCHAIN " + device.getAddress() + " already exist, reconnecting...");

                keychain.setDevice(device);
                keychain.connect();
            }else if(keychain != null && keychain.getDeviceAddress().equals("connecting")){ // first connection
                Log.d("DevManager", "KEYCHAIN " + device.getAddress() + " first connection");
                keychain.setDevice(device);
                // Storing the real address turns the placeholder into a known device, so its next
                // connection takes the reconnect branch.
                keychain.setDeviceAddress(device.getAddress());
                keychain.connect();
            }else { // unknown device, ignore
                Log.d("DevManager", "KEYCHAIN " + device.getAddress() + " not in list, ignore");
            }
        }else {
            if (checkIfAlreadyInList(device.getAddress())) { // reconnect
                Log.d("DevManager", "BabiDevice" + device.getAddress() + " already exists");
                int index = getBabiDeviceIndex(device.getAddress());
                babiDeviceList.get(index).setDevice(device);
                babiDeviceList.get(index).connect();
            } else if (checkForConnecting() >= 0) { // first time or scanning
                Log.d("DevManager", "BabiDevice" + device.getAddress() + " first connection");
                // Searched again instead of reusing the result from the condition; nothing changes
                // the list in between, so both calls give the same index.
                int index = checkForConnecting();
                babiDeviceList.get(index).setDevice(device);
                babiDeviceList.get(index).setDeviceAddress(device.getAddress());
                babiDeviceList.get(index).connect();
            }else { // unknown device, ignore
                Log.d("DevManager", "BabiDevice" + device.getAddress() + " not in list, ignore");
            }
        }
    }


    /**
     * Returns the list index, not the id, of the first device whose address is "connecting", or
     * -1; null entries are skipped.
     */
    private int checkForConnecting(){
        Log.d("DevManager", "checkForConnecting, size" + babiDeviceList.size());
        for(int i = 0; i < babiDeviceList.size(); i++){
            if(babiDeviceList.get(i) != null) {
                Log.d("DevManager", "checkForConnecting, " + i + " is NOT null");
                if (babiDeviceList.get(i).getDeviceAddress().equals("connecting")) {
                    Log.d("DevManager", "checkForConnecting, " + babiDeviceList.get(i).getDeviceAddress() + " is returning ID: " + babiDeviceList.get(i).getId());
                    return i;
                } else {
                    Log.d("DevManager", "checkForConnecting, " + babiDeviceList.get(i).getDeviceAddress() + " is different from connecting");
                }
            }else{
                Log.d("DevManager", "checkForConnecting, " + i + " is null");
            }
        }
        return -1;
    }

    /**
     * String.equals is exact and case-sensitive, so the same address in another letter case counts
     * as new.
     */
    private boolean checkIfAlreadyInList(String newAddress){
        for(int i = 0; i < babiDeviceList.size(); i++){
            Log.d("checkIfAlreadyInList", "DEV address: " + babiDeviceList.get(i).getDeviceAddress());
            if(babiDeviceList.get(i) != null ) {
                Log.d("checkIfAlreadyInList", "DEV address: " + babiDeviceList.get(i).getDeviceAddress());
                Log.d("checkIfAlreadyInList", "DEVICE address: " + newAddress);
                if (babiDeviceList.get(i).getDeviceAddress().equals(newAddress))
                    return true;
            }
        }
        return false;
    }

    /**
     * Index of the first device with this address, or -1; its one caller checks
     * checkIfAlreadyInList first.
     */
    private int getBabiDeviceIndex(String address){
        for(int i = 0; i < babiDeviceList.size(); i++){
            if(babiDeviceList.get(i).getDeviceAddress().equals(address))
                return  i;
        }
        return -1;
    }

    /**
     * Only logs; no device state changes when a device disconnects.
     */
    void notifySystemDisconnection(BluetoothDevice device){
        Log.d("DevManager", "notifySystemDisconnection");
    }

    /**
     * Any status above 0 counts as active; the keychain is checked first and the first match ends
     * the search. BabiService.tryStop leaves the foreground only on false.
     */
    public boolean hasActiveConnections(){
        if(keychain != null && keychain.getConnectionStatus() > 0){
            Log.d("DevManager", "There are active connections ALERT");
            return  true;
        }

        for(BabiDevice dev : babiDeviceList){
            if(dev.getConnectionStatus() > 0){
                Log.d("DevManager", "There are active connections SEAT");
                return true;
            }
        }

        Log.d("DevManager", "There are NO active connections");
        return false;
    }

    void notifyBluetoothOff(){
        // Each seat is told it disconnected, with its own BLE device passed back; the keychain is
        // not included.
        for(BabiDevice dev : babiDeviceList){
            dev.onDisconnect(dev.getBLEDevice());
        }
    }


    /**
     * Builds four digits, one per list position, where 1 means that seat has connection status 2
     * and pressure 1. Example: three seats where only the second meets both give btnState
     * {0,1,0,0} and the result "0100"; positions with no seat stay 0. Each byte is appended as its
     * decimal value, so every character is 0 or 1.
     */
    static String getStatusForKeychain(){
        byte btnState[] = {0b0,0b0,0b0,0b0};
        for(int i = 0; i < babiDeviceList.size(); i++){
            if(babiDeviceList.get(i).getConnectionStatus() == 2 &&
                    babiDeviceList.get(i).getPressure() == 1){
                btnState[i] = 0b1;
            }
        }

        String result = "";
        for(byte b : btnState){
            result += b;
        }
        Log.d("DevManager", "Seat status for Keychain: "+result);
        return result;
    }

    /**
     * Name of the first seat in list order meeting the same rule as getStatusForKeychain (status 2
     * and pressure 1), or empty if none does.
     */
    static String getBabyNameForKeychain(){
        for(BabiDevice dev : babiDeviceList){
            if(dev.getConnectionStatus() == 2 &&
                    dev.getPressure() == 1){
                return dev.getBabyName();
            }
        }
        return "";
    }

    public String getActualFWversion(int id){
        if(id<0) {
            if(keychain != null){
                return keychain.getActualFWversion();
            }
        }
        for (BabiDevice seat : babiDeviceList) {
            if (seat.getId() == id) {
                return seat.getActualFWversion();
            }
        }
        Log.d("DevManager", "getActualFWversion FAILED, seat with ID: " + id + " not found.");
        return "";
    }

    /**
     * The keychain update starts only at connection status 2, while a seat starts whatever its
     * status; every seat with the id is started, not only the first.
     */
    public void startOTA(int id, String filePath, boolean large){
        if(id<0) {
            if(keychain != null && keychain.getConnectionStatus() == 2){
                keychain.startOTA(filePath, large);
            }
        }else {
            for (BabiDevice seat : babiDeviceList) {
                if (seat.getId() == id) {
                    seat.startOTA(filePath, large);
                }
            }
        }

    }

    public int getOTAstatus(int id){
        if(id<0) {
            if(keychain != null){
                return keychain.getOTAstatus();
            }
        }
        for (BabiDevice seat : babiDeviceList) {
            if (seat.getId() == id) {
                return seat.getOTAstatus();
            }
        }

        return -1;
    }

    public int getOTAperc(int id){
        if(id<0) {
            if(keychain != null){
                return keychain.getOTAperc();
            }
        }
        for (BabiDevice seat : babiDeviceList) {
            if (seat.getId() == id) {
                return seat.getOTAperc();
            }
        }

        return -1;
    }

    /**
     * A negative id starts the keychain scan and then still runs the seat loop, which also starts
     * any seat stored with that id.
     */
    public void startScan(int id){
        if(id<0) {
            if(keychain != null){
                keychain.startScan();
            }
        }
        for(BabiDevice seat : babiDeviceList) {
            if(seat.getId() == id) {
                seat.startScan();
            }
        }
    }

    public String getKeychainDeviceName(){
        if(keychain != null) {
            return keychain.getDeviceName();
        }
        return "";
    }

    /**
     * Per-seat alarm flag; the keychain is never checked here, so a negative id only matches a
     * seat stored with that id.
     */
    public boolean isInAlarm(int id){
        for(BabiDevice seat : babiDeviceList) {
            if(seat.getId() == id) {
                return seat.isInAlarm();
            }
        }
        return false;
    }
}
