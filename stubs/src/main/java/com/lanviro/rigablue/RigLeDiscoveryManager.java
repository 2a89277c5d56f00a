// Stand-in for the rigablue Bluetooth LE library (com.lanviro.rigablue), which no registry
// serves; written on Android's own Bluetooth LE API.
package com.lanviro.rigablue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;

import java.util.UUID;

/**
 * Singleton that runs one LE scan at a time for the service uuids of a RigDeviceRequest. Each
 * result goes to the request's observer; after the request's duration the scan stops and the
 * observer hears discoveryDidTimeout.
 */
public class RigLeDiscoveryManager {
    private static RigLeDiscoveryManager mInstance = null;

    // Used on the Bluetooth thread only
    private RigDeviceRequest mRequest;
    private boolean mIsScanning;

    private final BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            final long discoveryTime = SystemClock.elapsedRealtime();
            RigCoreBluetooth.getInstance().postToBluetoothThread(new Runnable() {
                @Override
                public void run() {
                    if (mIsScanning && mRequest.getObserver() != null) {
                        mRequest.getObserver().didDiscoverDevice(new RigAvailableDeviceData(device, rssi, scanRecord, discoveryTime));
                    }
                }
            });
        }
    };

    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
            if (mRequest.getObserver() != null) {
                mRequest.getObserver().discoveryDidTimeout();
            }
        }
    };

    public static RigLeDiscoveryManager getInstance() {
        if (null == mInstance) {
            mInstance = new RigLeDiscoveryManager();
        }
        return mInstance;
    }

    private RigLeDiscoveryManager() {
    }

    /**
     * Starts a scan for the request, replacing any scan in progress. Without Bluetooth the
     * observer hears bluetoothDoesNotSupported; with Bluetooth off, bluetoothPowerStateChanged(false).
     */
    public void startDiscoverDevices(final RigDeviceRequest request) {
        RigCoreBluetooth.getInstance().postToBluetoothThread(new Runnable() {
            @Override
            public void run() {
                stopScan();
                mRequest = request;
                IRigLeDiscoveryManagerObserver observer = request.getObserver();
                BluetoothAdapter adapter = RigCoreBluetooth.getInstance().getBluetoothAdapter();
                if (adapter == null) {
                    if (observer != null) {
                        observer.bluetoothDoesNotSupported();
                    }
                    return;
                }
                if (!adapter.isEnabled()) {
                    if (observer != null) {
                        observer.bluetoothPowerStateChanged(false);
                    }
                    return;
                }

                String[] uuidStrings = request.getUuidList();
                UUID[] uuids = new UUID[uuidStrings.length];
                for (int i = 0; i < uuidStrings.length; i++) {
                    uuids[i] = UUID.fromString(uuidStrings[i]);
                }
                mIsScanning = adapter.startLeScan(uuids, mScanCallback);
                if (mIsScanning) {
                    RigCoreBluetooth.getInstance().postDelayed(mTimeoutRunnable, request.getTimeout());
                } else {
                    RigLog.e("startLeScan failed");
                }
            }
        });
    }

    /**
     * Stops the scan in progress; the observer is not told.
     */
    public void stopDiscoveringDevices() {
        RigCoreBluetooth.getInstance().postToBluetoothThread(new Runnable() {
            @Override
            public void run() {
                stopScan();
            }
        });
    }

    /**
     * Called on the Bluetooth thread when the adapter is switched on or off. Switching off ends
     * the scan in progress.
     */
    void bluetoothPowerStateChanged(boolean isPowerOn) {
        if (!isPowerOn) {
            stopScan();
        }
        if (mRequest != null && mRequest.getObserver() != null) {
            mRequest.getObserver().bluetoothPowerStateChanged(isPowerOn);
        }
    }

    private void stopScan() {
        RigCoreBluetooth.getInstance().removeCallbacks(mTimeoutRunnable);
        if (mIsScanning) {
            mIsScanning = false;
            BluetoothAdapter adapter = RigCoreBluetooth.getInstance().getBluetoothAdapter();
            if (adapter != null) {
                adapter.stopLeScan(mScanCallback);
            }
        }
    }
}
