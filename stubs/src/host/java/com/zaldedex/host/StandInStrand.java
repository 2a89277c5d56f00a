// Stand-in for a Zaldedex LED strand, the Bluetooth LE peripheral the app controls: it plays the
// device through Robolectric's Bluetooth shadows (adapter scan callbacks, device connection
// interceptor, shadow GATT).
package com.zaldedex.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import com.lanviro.rigablue.RigCoreBluetooth;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A Zaldedex strand in the host. It advertises to the host adapter's LE scans, offers the Device
 * Information, Zaldedex and DFU services on every GATT connection the app makes to its device,
 * keeps what the app writes, and answers control-point commands with notifications.
 * <p>
 * Use: {@code StandInStrand s = new StandInStrand("AA:BB:CC:DD:EE:01", "Porch", "H", "1.1.5",
 * "1.1.5", "0000", 50); s.install(); s.advertise(); StandInStrand.settle();}
 */
public class StandInStrand {
    public static final UUID ZALDEDEX_SERVICE = zaldedexUuid(0xaf);
    public static final UUID LENGTH = zaldedexUuid(0xb0);
    public static final UUID LOCKED = zaldedexUuid(0xb1);
    public static final UUID EFFECT = zaldedexUuid(0xb2);
    public static final UUID SPEED = zaldedexUuid(0xb3);
    public static final UUID BRIGHTNESS = zaldedexUuid(0xb4);
    public static final UUID DIRECTION = zaldedexUuid(0xb5);
    /** Color1 is COLOR[0] ... Color8 is COLOR[7]. */
    public static final UUID[] COLOR = {zaldedexUuid(0xb6), zaldedexUuid(0xb7), zaldedexUuid(0xb8),
            zaldedexUuid(0xb9), zaldedexUuid(0xba), zaldedexUuid(0xbb), zaldedexUuid(0xbc), zaldedexUuid(0xbd)};
    public static final UUID CONTROL_POINT = zaldedexUuid(0xbe);
    public static final UUID DFU_SERVICE = UUID.fromString("00001530-eb68-4181-a6df-42562b7fef98");
    public static final UUID DFU_PACKET = UUID.fromString("00001532-eb68-4181-a6df-42562b7fef98");
    public static final UUID DEVICE_INFORMATION = bluetoothUuid(0x180a);
    public static final UUID MANUFACTURER_NAME = bluetoothUuid(0x2a29);
    public static final UUID HARDWARE_REVISION = bluetoothUuid(0x2a27);
    public static final UUID FIRMWARE_REVISION = bluetoothUuid(0x2a26);
    public static final UUID SOFTWARE_REVISION = bluetoothUuid(0x2a28);
    private static final UUID CLIENT_CONFIG = bluetoothUuid(0x2902);

    // Control-point command bytes (ZaldedexCommands; unlock and set-PIN go out as enum ordinals)
    private static final int CMD_UNLOCK = 3;
    private static final int CMD_SET_NAME = 5;
    private static final int CMD_SET_PIN = 6;
    private static final int CMD_SET_TIME = 0x40;
    private static final int CMD_SET_ON_TIME = 0x41;
    private static final int CMD_SET_OFF_TIME = 0x42;
    private static final int CMD_GET_ON_TIME = 0x43;
    private static final int CMD_GET_OFF_TIME = 0x44;
    private static final int CMD_STRAND_ON = 0xFD;
    private static final int CMD_STRAND_OFF = 0xFE;

    /** One write the app made: the characteristic and the bytes. */
    public static final class Write {
        public final UUID uuid;
        public final byte[] value;

        Write(UUID uuid, byte[] value) {
            this.uuid = uuid;
            this.value = value;
        }

        @Override
        public String toString() {
            return uuid + " " + Arrays.toString(value);
        }
    }

    /**
     * A service whose hash code is its place in the service list: the shadow GATT keeps the
     * discoverable services in a HashSet, and these small hash codes make it list them in order.
     */
    private static class OrderedService extends BluetoothGattService {
        private final int mOrder;

        OrderedService(UUID uuid, int order) {
            super(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            mOrder = order;
        }

        @Override
        public int hashCode() {
            return mOrder;
        }
    }

    private final BluetoothDevice mDevice;
    private final boolean mIsBootloader;
    private final List<BluetoothGattService> mServices = new ArrayList<>();
    private BluetoothGattCharacteristic mLockedCharacteristic;
    private BluetoothGattCharacteristic mControlPoint;
    private boolean mAdvertisesLocked;
    /**
     * Every advertisement carries this same signal strength, and nothing changes it, whereas a
     * real radio's RSSI varies from one received packet to the next.
     */
    private int mRssi = -60;

    // The connection in use, if any
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mAppCallback;

    // What the strand holds; the app changes it by its writes
    private final List<Write> mWrites = new CopyOnWriteArrayList<>();
    private String mName;
    private String mPin;
    private boolean mIsLocked;
    private int mLength;
    // An "L" (low-voltage) strand reports one less than its length, after a write too
    private boolean mReportsOneLess;
    private BluetoothGattCharacteristic mLengthCharacteristic;
    private int mEffect;
    private int mSpeed = 50;
    private int mDirection;
    private final int[] mColors = new int[8];
    private boolean mIsStrandOn = true;
    private int[] mTime = new int[3];
    private int[] mOnTime = {18, 0, 0};
    private int[] mOffTime = {23, 0, 0};
    private final ByteArrayOutputStream mDfuData = new ByteArrayOutputStream();

    /**
     * A strand in normal mode. strandType is "H" or "L", versions are "major.minor.build", and it
     * is locked unless pin is "0000".
     */
    public StandInStrand(String address, String name, String strandType, String radioFirmwareVersion,
                         String controllerFirmwareVersion, String pin, int length) {
        this(address, name, false);
        mPin = pin;
        mIsLocked = !"0000".equals(pin);
        mLength = length;
        mReportsOneLess = "L".equals(strandType);
        mColors[0] = 0xFFFFFF;

        BluetoothGattService dis = new OrderedService(DEVICE_INFORMATION, 1);
        addCharacteristic(dis, MANUFACTURER_NAME, BluetoothGattCharacteristic.PROPERTY_READ, "Zaldedex".getBytes(StandardCharsets.UTF_8));
        addCharacteristic(dis, HARDWARE_REVISION, BluetoothGattCharacteristic.PROPERTY_READ, strandType.getBytes(StandardCharsets.UTF_8));
        addCharacteristic(dis, FIRMWARE_REVISION, BluetoothGattCharacteristic.PROPERTY_READ, radioFirmwareVersion.getBytes(StandardCharsets.UTF_8));
        addCharacteristic(dis, SOFTWARE_REVISION, BluetoothGattCharacteristic.PROPERTY_READ, controllerFirmwareVersion.getBytes(StandardCharsets.UTF_8));
        mServices.add(dis);

        int readWrite = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        BluetoothGattService zaldedex = new OrderedService(ZALDEDEX_SERVICE, 2);
        mLengthCharacteristic = addCharacteristic(zaldedex, LENGTH, readWrite, lengthValue());
        mLockedCharacteristic = addCharacteristic(zaldedex, LOCKED,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, lockValue());
        addCharacteristic(zaldedex, EFFECT, readWrite, new byte[]{(byte) mEffect});
        addCharacteristic(zaldedex, SPEED, readWrite, new byte[]{(byte) mSpeed});
        addCharacteristic(zaldedex, BRIGHTNESS, readWrite, new byte[]{100});
        addCharacteristic(zaldedex, DIRECTION, readWrite, new byte[]{(byte) mDirection});
        for (int i = 0; i < COLOR.length; i++) {
            addCharacteristic(zaldedex, COLOR[i], readWrite,
                    new byte[]{(byte) (mColors[i] >> 16), (byte) (mColors[i] >> 8), (byte) mColors[i]});
        }
        mControlPoint = addCharacteristic(zaldedex, CONTROL_POINT,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        mServices.add(zaldedex);

        addDfuService(3);
    }

    /** A strand in its bootloader: it advertises the DFU service and offers only that. */
    public static StandInStrand inBootloader(String address) {
        StandInStrand strand = new StandInStrand(address, "ZaldedexUpdater", true);
        strand.addDfuService(1);
        return strand;
    }

    private StandInStrand(String address, String name, boolean isBootloader) {
        mDevice = ShadowBluetoothDevice.newInstance(address);
        shadowOf(mDevice).setName(name);
        mName = name;
        mIsBootloader = isBootloader;
    }

    private void addDfuService(int order) {
        BluetoothGattService dfu = new OrderedService(DFU_SERVICE, order);
        addCharacteristic(dfu, DFU_PACKET,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, null);
        mServices.add(dfu);
    }

    private static BluetoothGattCharacteristic addCharacteristic(BluetoothGattService service, UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        if (value != null) {
            characteristic.setValue(value);
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** Makes the strand answer GATT connections to its device. */
    public void install() {
        shadowOf(mDevice).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                accept(gatt);
            }
        });
    }

    /**
     * Takes a new connection: puts itself between the shadow GATT and the app's callback, offers
     * its services and reports the connection.
     */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        mAppCallback = shadowGatt.getGattCallback();
        mGatt = gatt;
        shadowGatt.setGattCallback(new Link());
        for (BluetoothGattService service : mServices) {
            shadowGatt.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(CLIENT_CONFIG);
                if (clientConfig != null) {
                    clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    shadowGatt.allowCharacteristicNotification(characteristic);
                }
            }
        }
        shadowGatt.notifyConnection(mDevice.getAddress());
    }

    /**
     * Sits between the shadow GATT and the app's callback: sees every write and passes every event
     * on.
     */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == mGatt) {
                mGatt = null;
            }
            mAppCallback.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mAppCallback.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic == mLengthCharacteristic) {
                // the strand answers with what it holds, not with the app's last write
                characteristic.setValue(lengthValue());
            }
            mAppCallback.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            // The app's write callback runs before the strand takes in the value, so inside that
            // callback the getters and the held state still show the old values. On a real link,
            // the peripheral handles a write request before its response reaches the app.
            mAppCallback.onCharacteristicWrite(gatt, characteristic, status);
            received(characteristic.getUuid(), Arrays.copyOf(value, value.length));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mAppCallback.onDescriptorWrite(gatt, descriptor, status);
        }
    }

    private void received(UUID uuid, byte[] value) {
        mWrites.add(new Write(uuid, value));
        if (uuid.equals(LENGTH) && value.length >= 2) {
            mLength = (value[0] & 0xFF) | ((value[1] & 0xFF) << 8);
        } else if (uuid.equals(EFFECT)) {
            mEffect = value[0] & 0xFF;
        } else if (uuid.equals(SPEED)) {
            mSpeed = value[0] & 0xFF;
        } else if (uuid.equals(DIRECTION)) {
            mDirection = value[0] & 0xFF;
        } else if (uuid.equals(DFU_PACKET)) {
            mDfuData.write(value, 0, value.length);
        } else if (uuid.equals(CONTROL_POINT)) {
            command(value);
        } else {
            for (int i = 0; i < COLOR.length; i++) {
                if (uuid.equals(COLOR[i]) && value.length >= 3) {
                    mColors[i] = ((value[0] & 0xFF) << 16) | ((value[1] & 0xFF) << 8) | (value[2] & 0xFF);
                }
            }
        }
    }

    private void command(byte[] frame) {
        switch (frame[0] & 0xFF) {
            case CMD_UNLOCK: {
                boolean match = new String(frame, 1, 4, StandardCharsets.US_ASCII).equals(mPin);
                if (match) {
                    mIsLocked = false;
                }
                mLockedCharacteristic.setValue(lockValue());
                notifyApp(mLockedCharacteristic, new byte[]{(byte) (match ? 0 : 1)});
                break;
            }
            case CMD_SET_PIN:
                mPin = new String(frame, 1, 4, StandardCharsets.US_ASCII);
                mIsLocked = !"0000".equals(mPin);
                mLockedCharacteristic.setValue(lockValue());
                break;
            case CMD_SET_NAME: {
                int end = 1;
                while (end < frame.length && frame[end] != 0) {
                    end++;
                }
                mName = new String(frame, 1, end - 1, StandardCharsets.UTF_8);
                shadowOf(mDevice).setName(mName);
                break;
            }
            case CMD_SET_TIME:
                mTime = new int[]{frame[1], frame[2], frame[3]};
                break;
            case CMD_SET_ON_TIME:
                mOnTime = new int[]{frame[1], frame[2], frame[3]};
                break;
            case CMD_SET_OFF_TIME:
                mOffTime = new int[]{frame[1], frame[2], frame[3]};
                break;
            case CMD_GET_ON_TIME:
                notifyApp(mControlPoint, new byte[]{(byte) CMD_GET_ON_TIME, (byte) mOnTime[0], (byte) mOnTime[1], (byte) mOnTime[2]});
                break;
            case CMD_GET_OFF_TIME:
                notifyApp(mControlPoint, new byte[]{(byte) CMD_GET_OFF_TIME, (byte) mOffTime[0], (byte) mOffTime[1], (byte) mOffTime[2]});
                break;
            case CMD_STRAND_ON:
                mIsStrandOn = true;
                break;
            case CMD_STRAND_OFF:
                mIsStrandOn = false;
                break;
            default:
                break;
        }
    }

    /** Sends a notification, when the app has turned notifications on for the characteristic. */
    private void notifyApp(BluetoothGattCharacteristic characteristic, byte[] value) {
        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(CLIENT_CONFIG);
        if (mGatt != null && Arrays.equals(clientConfig.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            characteristic.setValue(value);
            // The app's callback is called directly on the thread that is handling the write,
            // inside the chain that began with onCharacteristicWrite. Android instead delivers
            // GATT callbacks on its own binder threads, separately from the write's completion.
            mAppCallback.onCharacteristicChanged(mGatt, characteristic, value);
        }
    }

    private byte[] lengthValue() {
        int reported = mReportsOneLess ? mLength - 1 : mLength;
        return new byte[]{(byte) reported, (byte) (reported >> 8)};
    }

    private byte[] lockValue() {
        return new byte[]{(byte) (mIsLocked ? 1 : 0)};
    }

    /**
     * Delivers one advertisement to every LE scan running on the host's adapter.
     */
    public void advertise() {
        byte[] scanRecord = scanRecord();
        // Each call delivers exactly one advertisement, synchronously on the calling thread, to
        // the scans running at that moment. A real peripheral keeps advertising at an interval
        // until it is connected, so a scan that starts after this call sees nothing until
        // advertise() runs again.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(mDevice, mRssi, scanRecord);
        }
    }

    /**
     * The advertising data: first a manufacturer-specific structure whose one data byte (index 2
     * of the record) is the lock flag, then the flags, the 128-bit service uuid (Zaldedex, or DFU
     * in the bootloader) and the name, padded to 62 bytes.
     */
    private byte[] scanRecord() {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{0x02, (byte) 0xFF, (byte) (mAdvertisesLocked ? 1 : 0)}, 0, 3);
        record.write(new byte[]{0x02, 0x01, 0x06}, 0, 3);
        UUID service = mIsBootloader ? DFU_SERVICE : ZALDEDEX_SERVICE;
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        record.write(new byte[]{0x11, 0x07}, 0, 2);
        record.write(uuid.array(), 0, 16);
        byte[] name = mName.getBytes(StandardCharsets.UTF_8);
        record.write(new byte[]{(byte) (name.length + 1), 0x09}, 0, 2);
        record.write(name, 0, name.length);
        byte[] data = record.toByteArray();
        return Arrays.copyOf(data, Math.max(62, data.length));
    }

    /** Whether the advertisement says the strand is locked (byte 2 = 1); off by default. */
    public void setAdvertisesLocked(boolean advertisesLocked) {
        mAdvertisesLocked = advertisesLocked;
    }

    /**
     * Switches the host's Bluetooth adapter on or off and broadcasts the change, as the system
     * does.
     */
    public static void setBluetoothEnabled(boolean enabled) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enabled);
        // Only the final state is broadcast, with no EXTRA_PREVIOUS_STATE, so receivers reading
        // that extra get their default. Android also sends STATE_TURNING_ON or STATE_TURNING_OFF
        // before the final state and fills in the previous state.
        Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        intent.putExtra(BluetoothAdapter.EXTRA_STATE, enabled ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /**
     * Runs the main looper and the app's Bluetooth thread until neither has work due now. Call it
     * on the main (test) thread; delayed work (scan and connection timeouts) waits for the clock,
     * e.g. shadowOf(getMainLooper()).idleFor(...).
     */
    public static void settle() {
        ShadowLooper bluetooth = shadowOf(bluetoothLooper());
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 100; i++) {
            bluetooth.idle();
            main.idle();
            if (main.isIdle() && bluetooth.isIdle()) {
                return;
            }
        }
    }

    private static Looper bluetoothLooper() {
        final Looper[] looper = new Looper[1];
        final CountDownLatch latch = new CountDownLatch(1);
        RigCoreBluetooth.getInstance().postToBluetoothThread(new Runnable() {
            @Override
            public void run() {
                looper[0] = Looper.myLooper();
                latch.countDown();
            }
        });
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return looper[0];
    }

    private static UUID zaldedexUuid(int low) {
        return UUID.fromString(String.format("9a143c%02x-d775-4cfb-9eca-6e3a9b0f966b", low));
    }

    private static UUID bluetoothUuid(int shortUuid) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    // What the strand holds and received

    public BluetoothDevice getBluetoothDevice() {
        return mDevice;
    }

    public boolean isConnected() {
        return mGatt != null;
    }

    /** Every write the app made, in order. */
    public List<Write> getWrites() {
        return new ArrayList<>(mWrites);
    }

    /** The frames written to the control point, in order. */
    public List<byte[]> getControlFrames() {
        List<byte[]> frames = new ArrayList<>();
        for (Write write : mWrites) {
            if (write.uuid.equals(CONTROL_POINT)) {
                frames.add(write.value);
            }
        }
        return frames;
    }

    public String getName() {
        return mName;
    }

    public String getPin() {
        return mPin;
    }

    public boolean isLocked() {
        return mIsLocked;
    }

    public int getLength() {
        return mLength;
    }

    public int getEffect() {
        return mEffect;
    }

    public int getSpeed() {
        return mSpeed;
    }

    public int getDirection() {
        return mDirection;
    }

    /** The eight colours as 0xRRGGBB. */
    public int[] getColors() {
        return mColors.clone();
    }

    public boolean isStrandOn() {
        return mIsStrandOn;
    }

    /** The last time set, {hour, minute, second}. */
    public int[] getTime() {
        return mTime.clone();
    }

    public int[] getOnTime() {
        return mOnTime.clone();
    }

    public int[] getOffTime() {
        return mOffTime.clone();
    }

    /** Everything written to the DFU packet characteristic, in order. */
    public byte[] getDfuData() {
        return mDfuData.toByteArray();
    }

    public int getDfuByteCount() {
        return mDfuData.size();
    }
}
