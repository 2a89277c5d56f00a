// Stand-in for the rigablue Bluetooth LE library (com.lanviro.rigablue), which no registry
// serves; written on Android's own Bluetooth LE API.
package com.lanviro.rigablue;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Updates a device's firmware: reads the radio and controller images and sends them, radio
 * first, in packets written one at a time to the packet characteristic of the device's DFU
 * service. The observer hears the progress (0 to 100, by bytes sent), a status text per stage
 * and, at the end, even after an error, didFinishUpdate. All on the Bluetooth thread.
 */
public class RigFirmwareUpdateManager {
    private static final UUID DfuServiceUuid = UUID.fromString("00001530-eb68-4181-a6df-42562b7fef98");
    private static final UUID DfuPacketUuid = UUID.fromString("00001532-eb68-4181-a6df-42562b7fef98");
    private static final int PACKET_SIZE = 20;
    private static final int ERROR_READ_IMAGE = 1;
    private static final int ERROR_NO_DFU_SERVICE = 2;

    private IRigFirmwareUpdateManagerObserver mObserver;

    // The update in progress, used on the Bluetooth thread only
    private RigLeBaseDevice mDevice;
    private BluetoothGattCharacteristic mPacketCharacteristic;
    private byte[] mImage;
    private int mRadioImageLength;
    private int mBytesSent;
    private int mLastProgress;

    public void setObserver(IRigFirmwareUpdateManagerObserver observer) {
        mObserver = observer;
    }

    public void updateFirmware(final RigLeBaseDevice device, final InputStream radioImage, final InputStream controllerImage) {
        RigCoreBluetooth.getInstance().postToBluetoothThread(new Runnable() {
            @Override
            public void run() {
                startUpdate(device, radioImage, controllerImage);
            }
        });
    }

    private void startUpdate(RigLeBaseDevice device, InputStream radioImage, InputStream controllerImage) {
        reportStatus("Reading firmware images", 0);
        byte[] radio;
        byte[] controller;
        try {
            radio = readAll(radioImage);
            controller = readAll(controllerImage);
        } catch (IOException e) {
            RigLog.e("Could not read firmware image: " + e);
            reportStatus("Could not read firmware image", ERROR_READ_IMAGE);
            finishUpdate();
            return;
        }

        BluetoothGattCharacteristic packetCharacteristic = null;
        for (BluetoothGattService service : device.getServiceList()) {
            if (service.getUuid().equals(DfuServiceUuid)) {
                packetCharacteristic = service.getCharacteristic(DfuPacketUuid);
                break;
            }
        }
        if (packetCharacteristic == null) {
            reportStatus("Device has no firmware update service", ERROR_NO_DFU_SERVICE);
            finishUpdate();
            return;
        }

        mDevice = device;
        mPacketCharacteristic = packetCharacteristic;
        mImage = new byte[radio.length + controller.length];
        System.arraycopy(radio, 0, mImage, 0, radio.length);
        System.arraycopy(controller, 0, mImage, radio.length, controller.length);
        mRadioImageLength = radio.length;
        mBytesSent = 0;
        mLastProgress = -1;
        reportProgress();
        reportStatus("Sending radio firmware", 0);
        sendNextPacket();
    }

    /**
     * Sends the next packet; a packet never spans both images.
     */
    private void sendNextPacket() {
        if (mBytesSent == mImage.length) {
            reportStatus("Firmware update complete", 0);
            finishUpdate();
            return;
        }
        if (mBytesSent == mRadioImageLength) {
            reportStatus("Sending controller firmware", 0);
        }
        int imageEnd = (mBytesSent < mRadioImageLength) ? mRadioImageLength : mImage.length;
        final int packetEnd = Math.min(mBytesSent + PACKET_SIZE, imageEnd);
        mDevice.writeCharacteristic(mPacketCharacteristic, Arrays.copyOfRange(mImage, mBytesSent, packetEnd), new Runnable() {
            @Override
            public void run() {
                mBytesSent = packetEnd;
                reportProgress();
                sendNextPacket();
            }
        });
    }

    private void reportProgress() {
        int progress = (mImage.length == 0) ? 100 : (int) (100L * mBytesSent / mImage.length);
        if (progress != mLastProgress) {
            mLastProgress = progress;
            if (mObserver != null) {
                mObserver.updateProgress(progress);
            }
        }
    }

    private void reportStatus(String status, int error) {
        if (mObserver != null) {
            mObserver.updateStatus(status, error);
        }
    }

    private void finishUpdate() {
        mDevice = null;
        mPacketCharacteristic = null;
        mImage = null;
        if (mObserver != null) {
            mObserver.didFinishUpdate();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }
}
