// Stand-in for the rigablue Bluetooth LE library (com.lanviro.rigablue), which no registry
// serves; written on Android's own Bluetooth LE API.
package com.lanviro.rigablue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import com.lanviro.rigablue.util.AndroidUtils;

/**
 * Singleton core of the library: holds the Bluetooth adapter and the Bluetooth thread, on which
 * all Bluetooth work and all observer callbacks run, and reports the adapter's power changes to
 * the discovery observer.
 */
public class RigCoreBluetooth {
    private static RigCoreBluetooth mInstance = null;

    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private HandlerThread mBluetoothThread;
    private Handler mHandler;

    private final BroadcastReceiver mPowerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                final boolean isPowerOn = state == BluetoothAdapter.STATE_ON;
                postToBluetoothThread(new Runnable() {
                    @Override
                    public void run() {
                        RigLeDiscoveryManager.getInstance().bluetoothPowerStateChanged(isPowerOn);
                    }
                });
            }
        }
    };

    public static RigCoreBluetooth getInstance() {
        if (null == mInstance) {
            mInstance = new RigCoreBluetooth();
        }
        return mInstance;
    }

    private RigCoreBluetooth() {
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Gets the adapter (null when the device has no Bluetooth), starts a new Bluetooth thread and
     * watches the adapter's power.
     */
    public void init() {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = (manager != null) ? manager.getAdapter() : null;
        mBluetoothThread = new HandlerThread("RigCoreBluetooth");
        mBluetoothThread.start();
        mHandler = new Handler(mBluetoothThread.getLooper());
        mContext.registerReceiver(mPowerReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public void postToBluetoothThread(Runnable runnable) {
        mHandler.post(runnable);
    }

    /**
     * Reports a debug exception when the current thread is not the Bluetooth thread.
     */
    public static void checkBluetoothThread() {
        if (Thread.currentThread() != getInstance().mBluetoothThread) {
            AndroidUtils.throwDebugException("Not on the Bluetooth thread: " + Thread.currentThread().getName());
        }
    }

    Context getContext() {
        return mContext;
    }

    BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    void postDelayed(Runnable runnable, long delayMillis) {
        mHandler.postDelayed(runnable, delayMillis);
    }

    void removeCallbacks(Runnable runnable) {
        mHandler.removeCallbacks(runnable);
    }
}
