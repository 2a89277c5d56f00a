package com.lanviro.libZaldedex;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Sends raw bytes to one GATT characteristic; every ZaldedexControl command goes out through
 * this.
 */
public interface IZaldedexDevice {
    void writeDataToCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data);
}
