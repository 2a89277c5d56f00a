// Stand-in for the rigablue Bluetooth LE library (com.lanviro.rigablue), which no registry
// serves; written on Android's own Bluetooth LE API.
package com.lanviro.rigablue;

/**
 * One device search: the service uuids to look for, how long to search (ms) and who hears of it.
 */
public class RigDeviceRequest {
    private final String[] mUuidList;
    private final int mTimeout;
    private IRigLeDiscoveryManagerObserver mObserver;

    public RigDeviceRequest(String[] uuidList, int timeout) {
        mUuidList = uuidList;
        mTimeout = timeout;
    }

    public void setObserver(IRigLeDiscoveryManagerObserver observer) {
        mObserver = observer;
    }

    public String[] getUuidList() {
        return mUuidList;
    }

    public int getTimeout() {
        return mTimeout;
    }

    public IRigLeDiscoveryManagerObserver getObserver() {
        return mObserver;
    }
}
