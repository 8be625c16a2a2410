/*
 * Callback contract through which Bluetooth scan results, connection, service discovery,
 * characteristic writes and changes, disconnection and firmware-update progress are reported to a
 * listener, most outcomes with a success method and a failure method carrying a message.
 */
package it.sollania.bluetoothservice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

public interface BluetoothListener {

    void onServicesDiscovered();
    void onScanResult(BluetoothDevice bluetoothDevice);
    void onServicesDiscoveredFailure(String message);
    void onConnectedSuccesses(BluetoothDevice device);
    void onConnectionFailed(String message);
    void onCharacteristicWrite();
    void onCharacteristicWriteFailure(String message);
    void onCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic);
    void onDisconnect(BluetoothDevice device);

    /**
     * Firmware-update lifecycle: start, progress as a percentage, then success or a failure
     * message.
     */
    void onOTAStart();
    void onOTAProcessUpdated(int percentage);
    void onOTASuccess();
    void onOTAFailed(String error);
}
