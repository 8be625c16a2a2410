/*
 * Holds one seat's id, name and address as read from a seats row; the sole constructor overwrites
 * every field default, and toString prints one labelled line per field.
 */
package com.sollania.demoandroidservice;

public class SeatData {

    private int id;
    private String name = "Baby";
    private String seatAddress = "";

    public SeatData(int id, String name, String seatAddress) {
        this.id = id;
        this.name = name;
        this.seatAddress = seatAddress;
    }

    public int getId() {return this.id;}

    public String getName() {return this.name;}

    public String getSeatAddress() {return this.seatAddress;}

    @Override
    public String toString() {

        String result = "";

        result += "Id: " + id + "\n";
        result += "Name: " + name + "\n";
        result += "Address: " + seatAddress + "\n";

        return result;
    }

}
