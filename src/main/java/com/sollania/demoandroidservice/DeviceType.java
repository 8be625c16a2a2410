/*
 * Kind of device: SEAT for seats, ALERT for the keychain.
 */
package com.sollania.demoandroidservice;

public enum DeviceType {
    SEAT,
    ALERT
}
