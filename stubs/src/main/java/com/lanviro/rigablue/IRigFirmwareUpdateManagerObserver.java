// Stand-in for the rigablue Bluetooth LE library (com.lanviro.rigablue), which no registry
// serves; written on Android's own Bluetooth LE API.
package com.lanviro.rigablue;

/**
 * Receives the progress of a firmware update. Called on the Bluetooth thread.
 */
public interface IRigFirmwareUpdateManagerObserver {
    void updateProgress(int progress);

    void updateStatus(String status, int error);

    void didFinishUpdate();
}
