// Stand-in for the rigablue Bluetooth LE library (com.lanviro.rigablue), which no registry
// serves; written on Android's own Bluetooth LE API.
package com.lanviro.rigablue;

/**
 * Receives the results of a device search and the adapter's power state. Called on the
 * Bluetooth thread.
 */
public interface IRigLeDiscoveryManagerObserver {
    void didDiscoverDevice(RigAvailableDeviceData deviceData);

    void discoveryDidTimeout();

    void bluetoothPowerStateChanged(boolean isPowerOn);

    void bluetoothDoesNotSupported();
}
