/*
 * Listens for Bluetooth broadcasts and passes them on through ServiceBridge. When the adapter
 * turns off, all seats are told they disconnected; ACL connect and disconnect events are passed on
 * only for devices whose upper-cased name starts with one of the listed prefixes. On connect the
 * service is started first, and the device is handed over one second later on the main thread.
 */
package com.sollania.demoandroidservice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Locale;

public class BluetoothReceiver extends BroadcastReceiver {
    ServiceBridge serviceBridge;
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("BluetoothReceiver", "onReceive " + intent.getAction());

        // Created on the first broadcast from the receiving context and reused for as long as this
        // receiver instance lives.
        if (serviceBridge == null)
            serviceBridge = new ServiceBridge(context);

        String action = intent.getAction();
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // ERROR is the default, so a missing state extra lands in the default branch and is
            // only logged.
            switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                case BluetoothAdapter.STATE_ON:
                    Log.d("Receiver","BT ON");
                    break;
                case BluetoothAdapter.STATE_OFF:
                    Log.d("Receiver","BT OFF");
                    serviceBridge.notifyBluetoothOff();
                    break;
                default:
                    Log.d("Receiver","BT STATE_CHANGED");
                    break;
            }
        }else {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Unnamed devices are skipped, and Locale.ROOT keeps the upper-casing the same
            // whatever the phone's language.
            if(device.getName() != null &&
                    (device.getName().toUpperCase(Locale.ROOT).startsWith("TRAKPAD") ||
                            device.getName().toUpperCase(Locale.ROOT).startsWith("BABI") ||
                            device.getName().toUpperCase(Locale.ROOT).startsWith("BABIY") ||
                            device.getName().toUpperCase(Locale.ROOT).startsWith("ALERTY")
                    )){
                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {

                    serviceBridge.startService();

                    // give the service time to start before forwarding the connection
                    final Handler handler = new Handler(Looper.getMainLooper());
                    // Runs on the main looper after 1000 ms, after onReceive has already returned;
                    // device is final so the Runnable can capture it.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            serviceBridge.notifyConnection(device);
                        }
                    }, 1000);


                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {

                    // Disconnects are forwarded at once, without starting the service.
                    serviceBridge.notifyDisconnection(device);
                }
            }
        }
    }
}
