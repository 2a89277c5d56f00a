/*
 * Callbacks the manager sends on list refresh, connect, disconnect, scan timeout and Bluetooth
 * state; ZaldedexManager itself never calls discoveryFinished.
 */
package com.lanviro.libZaldedex;

public interface ZaldedexManagerObserver {
    void didRefresh();
    void discoveryFinished();
    void discoveryFinishedByTimeout();
    void didConnectZaldedex();
    void didDisconnectZaldedex();
    void bluetoothPowerStateChanged(boolean powerOn);
    void bluetoothNotSupported();
}
