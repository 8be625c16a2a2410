/*
 * Holds the three alarm options built by SQLiteManager.getSettings: vibration, flash and the alarm
 * sound name. Only FALSE is compared against stored values when reading, so any other stored
 * string means enabled; the field defaults are always replaced by the constructor.
 */
package com.sollania.demoandroidservice;

public class Settings {

    public static final String TRUE = "True";
    public static final String FALSE = "False";

    private boolean vibration = true;
    private boolean flash = true;
    private String alarmName = "alarmClock";

    public Settings(boolean vibration, boolean flash, String alarmName) {
        this.vibration = vibration;
        this.flash = flash;
        this.alarmName = alarmName;
    }

    public boolean getVibration() {return this.vibration;}

    public boolean getFlash() {return this.flash;}

    public String getAlarmName() {return this.alarmName;}

    @Override
    public String toString() {
        String result = "";

        result += "vibration: " + vibration + "\n";
        result += "Flash: " + flash + "\n";
        result += "alarmName: " + alarmName + "\n";

        return result;
    }

}
