// Stand-in for the rigablue Bluetooth LE library (com.lanviro.rigablue), which no registry
// serves; written on Android's own Bluetooth LE API.
package com.lanviro.rigablue;

import android.bluetooth.BluetoothDevice;

/**
 * Receives connection events. Called on the Bluetooth thread.
 */
public interface IRigLeConnectionManagerObserver {
    void didConnectDevice(RigLeBaseDevice device);

    void deviceConnectionDidTimeout(RigAvailableDeviceData device);

    void deviceConnectionDidFail(RigAvailableDeviceData device);

    void didDisconnectDevice(BluetoothDevice device);
}
