// Stand-in for the rigablue Bluetooth LE library (com.lanviro.rigablue), which no registry
// serves; written on Android's own Bluetooth LE API.
package com.lanviro.rigablue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that connects to and disconnects from devices (GATT), and hands the GATT events of
 * each connection to its RigLeBaseDevice on the Bluetooth thread.
 */
public class RigLeConnectionManager {
    private static RigLeConnectionManager mInstance = null;

    private IRigLeConnectionManagerObserver mObserver;
    // Used on the Bluetooth thread only
    private final List<Connection> mConnections = new ArrayList<>();

    public static RigLeConnectionManager getInstance() {
        if (null == mInstance) {
            mInstance = new RigLeConnectionManager();
        }
        return mInstance;
    }

    private RigLeConnectionManager() {
    }

    public void setObserver(IRigLeConnectionManagerObserver observer) {
        mObserver = observer;
    }

    /**
     * Connects to the device. didConnectDevice follows once it is connected; without a connection
     * after timeout ms the attempt is given up with deviceConnectionDidTimeout.
     */
    public void connectDevice(final RigAvailableDeviceData deviceData, final int timeout) {
        RigCoreBluetooth.getInstance().postToBluetoothThread(new Runnable() {
            @Override
            public void run() {
                Connection connection = new Connection(deviceData);
                mConnections.add(connection);
                RigCoreBluetooth.getInstance().postDelayed(connection.mTimeoutRunnable, timeout);
                connection.mGatt = deviceData.getBluetoothDevice().connectGatt(
                        RigCoreBluetooth.getInstance().getContext(), false, connection);
                if (connection.mGatt == null) {
                    connection.fail();
                }
            }
        });
    }

    /**
     * Disconnects and closes the connection, then tells the observer didDisconnectDevice.
     */
    public void disconnectDevice(final RigLeBaseDevice device) {
        RigCoreBluetooth.getInstance().postToBluetoothThread(new Runnable() {
            @Override
            public void run() {
                for (Connection connection : mConnections) {
                    if (connection.mDevice == device) {
                        connection.close();
                        break;
                    }
                }
                device.getGatt().disconnect();
                device.getGatt().close();
                if (mObserver != null) {
                    mObserver.didDisconnectDevice(device.getBluetoothDevice());
                }
            }
        });
    }

    /**
     * One GATT connection. Its callbacks may come on any thread; they are handled on the
     * Bluetooth thread, and not at all once the connection is closed.
     */
    private class Connection extends BluetoothGattCallback {
        private final RigAvailableDeviceData mDeviceData;
        private BluetoothGatt mGatt;
        private RigLeBaseDevice mDevice;
        private boolean mIsClosed;

        private final Runnable mTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (!mIsClosed && mDevice == null) {
                    close();
                    if (mGatt != null) {
                        mGatt.disconnect();
                        mGatt.close();
                    }
                    if (mObserver != null) {
                        mObserver.deviceConnectionDidTimeout(mDeviceData);
                    }
                }
            }
        };

        Connection(RigAvailableDeviceData deviceData) {
            mDeviceData = deviceData;
        }

        void close() {
            mIsClosed = true;
            RigCoreBluetooth.getInstance().removeCallbacks(mTimeoutRunnable);
            mConnections.remove(this);
        }

        void fail() {
            close();
            if (mGatt != null) {
                mGatt.close();
            }
            if (mObserver != null) {
                mObserver.deviceConnectionDidFail(mDeviceData);
            }
        }

        private void post(final Runnable runnable) {
            RigCoreBluetooth.getInstance().postToBluetoothThread(new Runnable() {
                @Override
                public void run() {
                    if (!mIsClosed) {
                        runnable.run();
                    }
                }
            });
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                        if (mDevice == null) {
                            RigCoreBluetooth.getInstance().removeCallbacks(mTimeoutRunnable);
                            mGatt = gatt;
                            mDevice = new RigLeBaseDevice(mDeviceData.getBluetoothDevice(), gatt);
                            if (mObserver != null) {
                                mObserver.didConnectDevice(mDevice);
                            }
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                        if (mDevice == null) {
                            fail();
                        } else {
                            // The device went away without being asked to.
                            close();
                            gatt.close();
                            if (mObserver != null) {
                                mObserver.didDisconnectDevice(mDevice.getBluetoothDevice());
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, final int status) {
            post(new Runnable() {
                @Override
                public void run() {
                    mDevice.onServicesDiscovered(status);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            final byte[] value = characteristic.getValue();
            final int readStatus = status;
            post(new Runnable() {
                @Override
                public void run() {
                    mDevice.onCharacteristicRead(characteristic, value, readStatus);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            final byte[] value = characteristic.getValue();
            post(new Runnable() {
                @Override
                public void run() {
                    mDevice.onCharacteristicWrite(characteristic, value, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            post(new Runnable() {
                @Override
                public void run() {
                    mDevice.onDescriptorWrite(descriptor, status);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue();
            post(new Runnable() {
                @Override
                public void run() {
                    mDevice.onCharacteristicChanged(characteristic, value);
                }
            });
        }
    }
}
