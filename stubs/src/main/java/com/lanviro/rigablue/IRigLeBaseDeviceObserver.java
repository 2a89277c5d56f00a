// Stand-in for the rigablue Bluetooth LE library (com.lanviro.rigablue), which no registry
// serves; written on Android's own Bluetooth LE API.
package com.lanviro.rigablue;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Receives the GATT events of one connected device. Called on the Bluetooth thread.
 */
public interface IRigLeBaseDeviceObserver {
    void didUpdateValue(RigLeBaseDevice device, BluetoothGattCharacteristic characteristic);

    void didUpdateNotifyState(RigLeBaseDevice device, BluetoothGattCharacteristic characteristic);

    void didWriteValue(RigLeBaseDevice device, BluetoothGattCharacteristic characteristic);

    void discoveryDidComplete(RigLeBaseDevice device);
}
