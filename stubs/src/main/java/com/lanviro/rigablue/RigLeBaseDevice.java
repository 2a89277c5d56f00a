// Stand-in for the rigablue Bluetooth LE library (com.lanviro.rigablue), which no registry
// serves; written on Android's own Bluetooth LE API.
package com.lanviro.rigablue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * One connected device and its GATT connection. GATT requests (reads, writes, notification
 * changes) are queued and go out one at a time on the Bluetooth thread, the next one when the
 * previous has completed. Its single observer hears every event on the Bluetooth thread.
 */
public class RigLeBaseDevice {
    private static final UUID ClientCharacteristicConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice mBluetoothDevice;
    private final BluetoothGatt mGatt;
    private IRigLeBaseDeviceObserver mObserver;
    private String mName;

    // Used on the Bluetooth thread only
    private final LinkedList<GattRequest> mRequests = new LinkedList<>();
    private GattRequest mCurrentRequest;

    /**
     * One queued GATT request. start returns true when a GATT callback will complete it.
     */
    private abstract static class GattRequest {
        Runnable mDone;

        abstract boolean start();
    }

    RigLeBaseDevice(BluetoothDevice device, BluetoothGatt gatt) {
        mBluetoothDevice = device;
        mGatt = gatt;
        mName = device.getName();
    }

    public void setObserver(IRigLeBaseDeviceObserver observer) {
        mObserver = observer;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    BluetoothGatt getGatt() {
        return mGatt;
    }

    public List<BluetoothGattService> getServiceList() {
        return mGatt.getServices();
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * Discovers the services, then reads every readable characteristic once so their values are
     * cached, then tells the observer discoveryDidComplete.
     */
    public void runDiscovery() {
        RigCoreBluetooth.getInstance().postToBluetoothThread(new Runnable() {
            @Override
            public void run() {
                if (!mGatt.discoverServices()) {
                    RigLog.e("discoverServices failed for " + mBluetoothDevice.getAddress());
                }
            }
        });
    }

    public void readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        enqueue(new GattRequest() {
            @Override
            boolean start() {
                return mGatt.readCharacteristic(characteristic);
            }
        });
    }

    /**
     * Turns notifications on or off, and writes the characteristic's client configuration
     * descriptor when it has one.
     */
    public void setCharacteristicNotification(final BluetoothGattCharacteristic characteristic, final boolean enable) {
        enqueue(new GattRequest() {
            @Override
            boolean start() {
                if (!mGatt.setCharacteristicNotification(characteristic, enable)) {
                    RigLog.e("setCharacteristicNotification failed for " + characteristic.getUuid());
                    return false;
                }
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(ClientCharacteristicConfigUuid);
                if (descriptor == null) {
                    if (mObserver != null) {
                        mObserver.didUpdateNotifyState(RigLeBaseDevice.this, characteristic);
                    }
                    return false;
                }
                descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                return mGatt.writeDescriptor(descriptor);
            }
        });
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        writeCharacteristic(characteristic, value, null);
    }

    /**
     * Queues a write; done, if not null, runs on the Bluetooth thread once the write has
     * completed or failed to start.
     */
    void writeCharacteristic(final BluetoothGattCharacteristic characteristic, final byte[] value, Runnable done) {
        GattRequest request = new GattRequest() {
            @Override
            boolean start() {
                characteristic.setValue(value);
                if (!mGatt.writeCharacteristic(characteristic)) {
                    RigLog.e("writeCharacteristic failed for " + characteristic.getUuid());
                    return false;
                }
                return true;
            }
        };
        request.mDone = done;
        enqueue(request);
    }

    private void enqueue(final GattRequest request) {
        RigCoreBluetooth.getInstance().postToBluetoothThread(new Runnable() {
            @Override
            public void run() {
                mRequests.add(request);
                startNextRequest();
            }
        });
    }

    private void startNextRequest() {
        while (mCurrentRequest == null && !mRequests.isEmpty()) {
            GattRequest request = mRequests.poll();
            mCurrentRequest = request;
            // A request that does not wait for a callback is finished at once.
            if (!request.start()) {
                finishRequest(request);
            }
        }
    }

    private void finishRequest(GattRequest request) {
        if (mCurrentRequest == request) {
            mCurrentRequest = null;
            if (request.mDone != null) {
                request.mDone.run();
            }
        }
    }

    private void finishCurrentRequest() {
        if (mCurrentRequest != null) {
            finishRequest(mCurrentRequest);
        }
        startNextRequest();
    }

    // GATT events, called on the Bluetooth thread by RigLeConnectionManager

    void onServicesDiscovered(int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            RigLog.e("Service discovery failed with status " + status);
        }
        for (BluetoothGattService service : mGatt.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                    readCharacteristic(characteristic);
                }
            }
        }
        enqueue(new GattRequest() {
            @Override
            boolean start() {
                if (mObserver != null) {
                    mObserver.discoveryDidComplete(RigLeBaseDevice.this);
                }
                return false;
            }
        });
    }

    void onCharacteristicRead(BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            characteristic.setValue(value);
            if (mObserver != null) {
                mObserver.didUpdateValue(this, characteristic);
            }
        } else {
            RigLog.e("Read of " + characteristic.getUuid() + " failed with status " + status);
        }
        finishCurrentRequest();
    }

    void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            characteristic.setValue(value);
            if (mObserver != null) {
                mObserver.didWriteValue(this, characteristic);
            }
        } else {
            RigLog.e("Write of " + characteristic.getUuid() + " failed with status " + status);
        }
        finishCurrentRequest();
    }

    void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (mObserver != null) {
                mObserver.didUpdateNotifyState(this, descriptor.getCharacteristic());
            }
        } else {
            RigLog.e("Descriptor write of " + descriptor.getCharacteristic().getUuid() + " failed with status " + status);
        }
        finishCurrentRequest();
    }

    void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        if (mObserver != null) {
            mObserver.didUpdateValue(this, characteristic);
        }
    }

    @Override
    public String toString() {
        return "RigLeBaseDevice " + mName + " (" + mBluetoothDevice.getAddress() + ")";
    }
}
