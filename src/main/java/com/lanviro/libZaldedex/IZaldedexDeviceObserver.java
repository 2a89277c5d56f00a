/*
 * Callback that reports a device's new lock state, with the device it applies to.
 */
package com.lanviro.libZaldedex;

public interface IZaldedexDeviceObserver {
    void lockStatusDidUpdate(ZaldedexDevice lpyDevice, boolean locked);
}
