/*
 * Singleton that runs the scan, connect and discovery cycle and keeps two lists: devices seen
 * while scanning and devices fully connected. Scan results arrive in didDiscoverDevice and are
 * deduplicated by Bluetooth address. connectZaldedex starts a connection, didConnectDevice starts
 * service discovery, and discoveryDidComplete wraps the device, moves it from the available list
 * to the connected list and notifies the observer. Disconnects and Bluetooth power loss prune the
 * lists. Each list has its own semaphore, and the getters return copies.
 */
package com.lanviro.libZaldedex;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import com.lanviro.rigablue.IRigLeBaseDeviceObserver;
import com.lanviro.rigablue.IRigLeConnectionManagerObserver;
import com.lanviro.rigablue.IRigLeDiscoveryManagerObserver;
import com.lanviro.rigablue.RigAvailableDeviceData;
import com.lanviro.rigablue.RigCoreBluetooth;
import com.lanviro.rigablue.RigDeviceRequest;
import com.lanviro.rigablue.RigLeBaseDevice;
import com.lanviro.rigablue.RigLeConnectionManager;
import com.lanviro.rigablue.RigLeDiscoveryManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class ZaldedexManager implements IRigLeDiscoveryManagerObserver,
                                         IRigLeConnectionManagerObserver,
                                         IRigLeBaseDeviceObserver {
    /**
     * All three UUIDs go into each scan request built by searchForLumenplays.
     */
    private final static String ZALDEDEX_SERVICE_UUID = "9a143caf-d775-4cfb-9eca-6e3a9b0f966b";
    private final static String ZALDEDEX_DFU_SERVICE_UUID = "00000e9b-0000-1000-8000-00805f9b34fb";
    private final static String ZALDEDEX_OLD_DFU_SERVICE_UUID = "00001530-eb68-4181-a6df-42562b7fef98";

    private final static String ZaldedexLibraryVersion =  "Zaldedex Library v1";

    private static ZaldedexManager mInstance = null;

    // private members
    private final Semaphore mAvailableLock = new Semaphore(1, true);
    /**
     * Fair single-permit semaphores used as mutexes, one per list; each method releases them
     * before calling the observer.
     */
    private final Semaphore mConnectedLock = new Semaphore(1, true);
    // requires locks
    private volatile List<ZaldedexAvailableDevice> mAvailableDevices;
    /**
     * volatile covers only the reference; reading or changing the list contents still needs the
     * matching semaphore.
     */
    private volatile List<ZaldedexDevice> mConnectedDevices;
    private ZaldedexManagerObserver mObserver = null;

    /**
     * The first call creates the instance, logs the library version and, through the constructor,
     * registers it as the connection manager's observer.
     */
    public static ZaldedexManager getInstance() {
        if (null == mInstance) {
            mInstance = new ZaldedexManager();
            LLog.w(ZaldedexLibraryVersion);
        }
        return mInstance;
    }

    private ZaldedexManager() {
        mAvailableDevices = new ArrayList<ZaldedexAvailableDevice>();
        mConnectedDevices = new ArrayList<ZaldedexDevice>();
        // Only connection events are registered here; discovery events come through the request in
        // searchForLumenplays, and device events come after didConnectDevice sets this as
        // observer.
        RigLeConnectionManager.getInstance().setObserver(this);
    }

    public void searchForLumenplays(int duration) {
        LLog.d("ZaldedexManager.searchForLumenplays");
        String[] serviceUuids = {ZALDEDEX_SERVICE_UUID, ZALDEDEX_DFU_SERVICE_UUID, ZALDEDEX_OLD_DFU_SERVICE_UUID};
        RigDeviceRequest req = new RigDeviceRequest(serviceUuids, duration);
        req.setObserver(this);

        // The available list is emptied before discovery starts, so results from this search are
        // not cleared away.
        mAvailableLock.acquireUninterruptibly();
        mAvailableDevices.clear();
        mAvailableLock.release();

        RigLeDiscoveryManager.getInstance().startDiscoverDevices(req);
    }

    public void stopSearchingForLumenplays() {
        LLog.d("ZaldedexManager.stopSearchingForLumenplays");
        RigLeDiscoveryManager.getInstance().stopDiscoveringDevices();
    }

    public void connectZaldedex(ZaldedexAvailableDevice availableZaldedex, int timeout) {
        LLog.d("ZaldedexManager.connectZaldedex");
        // This only starts the connection; the device joins the connected list later, in
        // discoveryDidComplete.
        RigLeConnectionManager.getInstance().connectDevice(availableZaldedex.getRigAvailableDeviceData(), timeout);
    }

    public void disconnectZaldedex(ZaldedexDevice device) {
        LLog.d("ZaldedexManager.disconnect");
        // The device leaves the connected list before the disconnect request, so a later
        // didDisconnectDevice finds nothing to remove but still notifies the observer.
        mConnectedLock.acquireUninterruptibly();
        mConnectedDevices.remove(device);
        mConnectedLock.release();

        RigLeConnectionManager.getInstance().disconnectDevice(device.getRigLeBaseDevice());
    }

    public List<ZaldedexAvailableDevice> getAvailableDevices() {
        mAvailableLock.acquireUninterruptibly();
        // The copy is made under the lock so callers can iterate while scan callbacks change the
        // live list.
        List<ZaldedexAvailableDevice> list = new ArrayList<ZaldedexAvailableDevice>(mAvailableDevices);
        mAvailableLock.release();
        return list;
    }

    public List<ZaldedexDevice> getConnectedDevices() {
        mConnectedLock.acquireUninterruptibly();
        List<ZaldedexDevice> list = new ArrayList<ZaldedexDevice> (mConnectedDevices);
        mConnectedLock.release();
        return list;
    }

    // IRigLeConnectionManagerObserver methods
    @Override
    public void didConnectDevice(RigLeBaseDevice device) {
        LLog.d("ZaldedexManager.didConnectDevice");
        // The device observer must be set before runDiscovery so that discoveryDidComplete reaches
        // this manager.
        device.setObserver(this);
        device.runDiscovery();
    }

    /**
     * A timed-out or failed connection leaves both lists unchanged, and the observer is not told.
     */
    @Override
    public void deviceConnectionDidTimeout(RigAvailableDeviceData device) {

    }

    @Override
    public void deviceConnectionDidFail(RigAvailableDeviceData device) {

    }

    @Override
    public void didDisconnectDevice(BluetoothDevice device) {
        LLog.d("ZaldedexManager.didDisconnectDevice");

        // Devices are matched by Bluetooth address, since the callback carries only the
        // BluetoothDevice.
        ZaldedexDevice found = null;
        mConnectedLock.acquireUninterruptibly();
        for (ZaldedexDevice connectedDevice : mConnectedDevices) {
            RigLeBaseDevice rigLeBaseDevice = connectedDevice.getRigLeBaseDevice();
            String checkAddress = rigLeBaseDevice.getBluetoothDevice().getAddress();
            String passedAddress = device.getAddress();
            if (checkAddress.equals(passedAddress)) {
                found = connectedDevice;
                break;
            }
        }

        if (null != found) {
            mConnectedDevices.remove(found);
        }
        mConnectedLock.release();

        // notify the user
        if (null != mObserver) {
            mObserver.didDisconnectZaldedex();
        }
    }
    // End IRigLeConnectionManagerObserver methods

    // IRigLeDiscoveryManagerObserver methods
    @Override
    public void didDiscoverDevice(RigAvailableDeviceData deviceData) {

        // do we have this in our list already?
        boolean inList = false;
        // Repeat scan results for the same address are ignored, so the first result's name, lock
        // flag and RSSI stay for the rest of the search.
        mAvailableLock.acquireUninterruptibly();
        for (ZaldedexAvailableDevice availableDeviceData : mAvailableDevices) {
            final String checkAddress = availableDeviceData.getRigAvailableDeviceData().getBluetoothDevice().getAddress();
            final String passedAddress = deviceData.getBluetoothDevice().getAddress();
            if (checkAddress.equals(passedAddress)) {
                inList = true;
                break;
            }
        }

        if (!inList) {
            // add to our list
            ZaldedexAvailableDevice availableZaldedex = new ZaldedexAvailableDevice(deviceData);
            mAvailableDevices.add(availableZaldedex);
            // The lock is released before the callback so the observer can call
            // getAvailableDevices without blocking on this non-reentrant semaphore.
            mAvailableLock.release();
            // notify the observer
            if (null != mObserver) {
                mObserver.didRefresh();
            }
        }
        else {
            mAvailableLock.release();
        }
    }

    @Override
    public void discoveryDidTimeout() {
        LLog.d("ZaldedexManager.discoveryTimeout");
        if (null != mObserver) {
            mObserver.discoveryFinishedByTimeout();
        }
    }

    @Override
    public void bluetoothPowerStateChanged(boolean isPowerOn) {
        // Power loss empties both lists without calling didDisconnectZaldedex, while power-on
        // leaves them as they are.
        if (!isPowerOn) {
            mAvailableLock.acquireUninterruptibly();
            mAvailableDevices.clear();
            mAvailableLock.release();
            mConnectedLock.acquireUninterruptibly();
            mConnectedDevices.clear();
            mConnectedLock.release();
        }

        if (null != mObserver) {
            mObserver.bluetoothPowerStateChanged(isPowerOn);
        }
    }

    @Override
    public void bluetoothDoesNotSupported() {
        mAvailableLock.acquireUninterruptibly();
        mAvailableDevices.clear();
        mAvailableLock.release();
        mConnectedLock.acquireUninterruptibly();
        mConnectedDevices.clear();
        mConnectedLock.release();

        if (null != mObserver) {
            mObserver.bluetoothNotSupported();
        }
    }
    // End IRigLeDiscoveryManagerObserver methods

    @Override
    public void didUpdateValue(RigLeBaseDevice device, BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public void didUpdateNotifyState(RigLeBaseDevice device, BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public void didWriteValue(RigLeBaseDevice device, BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public void discoveryDidComplete(RigLeBaseDevice device) {
        RigCoreBluetooth.checkBluetoothThread();

        // create new Zaldedex
        ZaldedexDevice lpyDevice = new ZaldedexDevice(device);

        mConnectedLock.acquireUninterruptibly();
        mConnectedDevices.add(lpyDevice);
        mConnectedLock.release();

        // remove from available device list
        ZaldedexAvailableDevice found = null;
        // Connected devices leave the available list, matched by address, so getAvailableDevices
        // no longer offers them.
        mAvailableLock.acquireUninterruptibly();
        for (ZaldedexAvailableDevice availableDevice : mAvailableDevices) {
            String goodAddress = availableDevice.getRigAvailableDeviceData().getBluetoothDevice().getAddress();
            String checkAddress = device.getBluetoothDevice().getAddress();
            if (goodAddress.equals(checkAddress)) {
                found = availableDevice;
                break;
            }
        }

        if (null != found) {
            mAvailableDevices.remove(found);
        }

        mAvailableLock.release();

        // sendTime runs only when an observer is set and is skipped for bootloader devices; either
        // way the device is already in the connected list.
        if (null != mObserver) {
            if (!lpyDevice.isInBootloader()) {
                lpyDevice.sendTime();
            }
            mObserver.didConnectZaldedex();
        }
    }

    /**
     * There is a single observer: a new one replaces the old, and null silences every callback.
     */
    public void setObserver(ZaldedexManagerObserver observer) {
        mObserver = observer;
    }
}
