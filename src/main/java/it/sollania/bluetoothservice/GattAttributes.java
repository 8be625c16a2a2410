/*
 * Holds GATT UUID string constants and two static lookup maps filled once by the static
 * initializer; getCharacteristicsOfService reads the characteristics map keyed by service UUID and
 * returns null for a key it does not hold.
 */
package it.sollania.bluetoothservice;

import java.util.HashMap;

class GattAttributes {

    static final String HAND_SHAKE = "";

    static final String BABY_BATTERY_SERVICE = "";

    static final String CLIENT_CHARACTERISTIC_CONFIG = "";

    private static HashMap<String, String> attributes = new HashMap<>();
    private static HashMap<String, String> characteristics = new HashMap<>();



    static {
        attributes.put(HAND_SHAKE, "HandShake");
        attributes.put(BABY_BATTERY_SERVICE, "BabyBatteryService");

        characteristics.put("", "");
        characteristics.put("", "");
    }

    static  String getCharacteristicsOfService(String serviceUUID) {
        return characteristics.get(serviceUUID);
    }
}
