// Stand-in for the rigablue Bluetooth LE library (com.lanviro.rigablue), which no registry
// serves; written on Android's own Bluetooth LE API.
package com.lanviro.rigablue;

import android.bluetooth.BluetoothDevice;

/**
 * One scan result: the device, its signal strength, its advertising data and when it was seen.
 * Two results are equal when they come from the same device address.
 */
public class RigAvailableDeviceData {
    private final BluetoothDevice mBluetoothDevice;
    private final int mRssi;
    private final byte[] mScanRecord;
    private final long mDiscoveryTime;

    public RigAvailableDeviceData(BluetoothDevice device, int rssi, byte[] scanRecord, long discoveryTime) {
        mBluetoothDevice = device;
        mRssi = rssi;
        mScanRecord = scanRecord;
        mDiscoveryTime = discoveryTime;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public int getRssi() {
        return mRssi;
    }

    public byte[] getScanRecord() {
        return mScanRecord;
    }

    public long getDiscoveryTime() {
        return mDiscoveryTime;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RigAvailableDeviceData
                && mBluetoothDevice.getAddress().equals(((RigAvailableDeviceData) o).mBluetoothDevice.getAddress());
    }

    @Override
    public int hashCode() {
        return mBluetoothDevice.getAddress().hashCode();
    }
}
