/*
 * Drives one Bluetooth LE LED strip controller. On construction it scans the device's discovered
 * GATT services and decides whether the unit runs its main firmware or a bootloader. With main
 * firmware it caches the Device Information strings and binds the strip's characteristics by UUID.
 * Each send method checks its argument, updates the cached field where there is one, packs a small
 * byte array and hands it to writeDataToCharacteristic, which copies the bytes and posts the real
 * write to the Bluetooth thread. Replies arrive through didUpdateValue on that thread:
 * control-point notifications refresh the on and off times, and lock notifications update
 * mIsLocked and are passed to registered observers.
 */
package com.lanviro.libZaldedex;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.graphics.Color;
import android.text.format.Time;

import com.lanviro.rigablue.IRigLeBaseDeviceObserver;
import com.lanviro.rigablue.RigCoreBluetooth;
import com.lanviro.rigablue.RigLeBaseDevice;
import com.lanviro.rigablue.util.AndroidUtils;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Wraps one connected RigLeBaseDevice. It reads the Device Information and Zaldedex services once
 * at construction and turns each setting into a characteristic or control-point write. All writes
 * are queued onto the Bluetooth thread.
 */
public class ZaldedexDevice implements IZaldedexDevice, IRigLeBaseDeviceObserver, IZaldedexListing {
    
    /**
     * UUIDs of the strip's custom service and its characteristics. initCharacteristics binds
     * fields by comparing against these, and getNameOfCharacteristic maps them back to log labels.
     */
    private static final UUID ZaldedexServiceUuid = UUID.fromString("9a143caf-d775-4cfb-9eca-6e3a9b0f966b");
    private static final UUID ZaldedexLengthUuid = UUID.fromString("9a143cb0-d775-4cfb-9eca-6e3a9b0f966b");
    private static final UUID ZaldedexLockedUuid = UUID.fromString("9a143cb1-d775-4cfb-9eca-6e3a9b0f966b");
    private static final UUID ZaldedexEffectUuid = UUID.fromString("9a143cb2-d775-4cfb-9eca-6e3a9b0f966b");
    private static final UUID ZaldedexSpeedUuid = UUID.fromString("9a143cb3-d775-4cfb-9eca-6e3a9b0f966b");
    private static final UUID ZaldedexBrightnessUuid = UUID.fromString("9a143cb4-d775-4cfb-9eca-6e3a9b0f966b");
    private static final UUID ZaldedexDirectionUuid = UUID.fromString("9a143cb5-d775-4cfb-9eca-6e3a9b0f966b");
    private static final UUID ZaldedexColor1Uuid = UUID.fromString("9a143cb6-d775-4cfb-9eca-6e3a9b0f966b");
    private static final UUID ZaldedexColor2Uuid = UUID.fromString("9a143cb7-d775-4cfb-9eca-6e3a9b0f966b");
    private static final UUID ZaldedexColor3Uuid = UUID.fromString("9a143cb8-d775-4cfb-9eca-6e3a9b0f966b");
    private static final UUID ZaldedexColor4Uuid = UUID.fromString("9a143cb9-d775-4cfb-9eca-6e3a9b0f966b");
    private static final UUID ZaldedexColor5Uuid = UUID.fromString("9a143cba-d775-4cfb-9eca-6e3a9b0f966b");
    private static final UUID ZaldedexColor6Uuid = UUID.fromString("9a143cbb-d775-4cfb-9eca-6e3a9b0f966b");
    private static final UUID ZaldedexColor7Uuid = UUID.fromString("9a143cbc-d775-4cfb-9eca-6e3a9b0f966b");
    private static final UUID ZaldedexColor8Uuid = UUID.fromString("9a143cbd-d775-4cfb-9eca-6e3a9b0f966b");
    private static final UUID ZaldedexControlPointUuid = UUID.fromString("9a143cbe-d775-4cfb-9eca-6e3a9b0f966b");
    /**
     * If this service is listed before the main Zaldedex service, initProperties puts the object
     * into bootloader mode.
     */
    private static final UUID BootloaderServiceUuid = UUID.fromString("00001530-eb68-4181-a6df-42562b7fef98");
    
    /**
     * Standard Device Information Service UUID, plus its manufacturer name, hardware, firmware and
     * software revision string characteristics, which initDeviceProperties reads once.
     */
    private static final UUID ZaldedexDisUuid = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID ZaldedexMfgNameUuid = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    private static final UUID ZaldedexHwVersionUuid = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    private static final UUID ZaldedexFwVersionUuid = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    private static final UUID ZaldedexSwVersionUuid = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    
    private RigLeBaseDevice mRigLeBaseDevice;
    private BluetoothGattService mZaldedexService;
    
    /**
     * Cached settings hold the last value read from or sent to the device. The plain setters
     * further down change only these fields and write nothing.
     */
    private int mLength;
    private boolean mIsLocked;
    /**
     * Falls back to a fixed label when the Bluetooth name is null, and is replaced by sendName or
     * setName.
     */
    private String mName;
    private ZaldedexTypes.LpyEffectEnum mEffectEnum;
    private int mSpeed;
    private int mBrightness;
    
    /**
     * Time of day in milliseconds. It is either the value passed to sendOnTime or sendOffTime, or,
     * after a control-point reply, the result of convertDateAsStringToLong, which is -1 if the
     * parse failed.
     */
    private long mOnTime;
    private long mOffTime;
    
    /**
     * Each stays null until initCharacteristics finds its UUID, so all of them remain null in
     * bootloader mode.
     */
    private BluetoothGattCharacteristic mZaldedexLengthCharacteristic;
    private BluetoothGattCharacteristic mZaldedexLockedCharacteristic;
    private BluetoothGattCharacteristic mZaldedexEffectCharacteristic;
    private BluetoothGattCharacteristic mZaldedexSpeedCharacteristic;
    private BluetoothGattCharacteristic mZaldedexDirectionCharacteristic;
    private BluetoothGattCharacteristic mZaldedexControlPointCharacteristic;
    
    private ZaldedexControl mZaldedexControl;

    /**
     * Maps a colour slot index to the packed ARGB int that sendColor last sent for it.
     */
    private HashMap<Integer, Integer> mColorHashMap;
    /**
     * Each listed observer receives lockStatusDidUpdate whenever didUpdateValue handles a lock
     * update.
     */
    private List<IZaldedexDeviceObserver> mObserverList;
    
    /**
     * Colour characteristics by slot: Color1 goes at index 0 through Color8 at index 7, so
     * sendColor(ndx, ...) writes colour number ndx+1.
     */
    private ArrayList<BluetoothGattCharacteristic> mColorCharacteristicList;

    private String mMfgName;
    private ZaldedexTypes.LpyStrandTypeEnum mStrandType;
    private String mRadioFirmwareVersion;
    private String mControllerFirmwareVersion;
    /**
     * -1 means no firmware programming is in progress. initProperties resets it to -1, and
     * isFirmwareProgrammingInProgress tests against that value.
     */
    private int mFirmwareProgrammingProgress = -1;
    private boolean mIsInBootloader;
    
    /**
     * Registers itself with the base device before initProperties so updates from the
     * notifications enabled during initialisation reach didUpdateValue. Initialisation runs here,
     * so on a main-firmware unit the constructor must run on the Bluetooth thread, which
     * initDeviceProperties and initCharacteristics check.
     */
    public ZaldedexDevice(RigLeBaseDevice rigLeDevice) {
        mRigLeBaseDevice = rigLeDevice;
        mColorHashMap = new HashMap<Integer, Integer>();
        mObserverList = new ArrayList<>();
        mColorCharacteristicList = new ArrayList<>();
        
        mRigLeBaseDevice.setObserver(this);
        initProperties();
    }
    
    /**
     * Null, and an observer already in the list, are ignored, so each observer is notified once
     * per lock update.
     */
    public void setObserver(IZaldedexDeviceObserver observer) {
        if (observer != null) {
            if (!mObserverList.contains(observer)) {
                mObserverList.add(observer);
            }
        }
    }

    /**
     * Picks the mode from the service list first. It then either labels the device as an updater,
     * or reads device information before binding characteristics. initDeviceProperties must run
     * before initCharacteristics, because the length adjustment there depends on the strand type
     * it sets.
     */
    private void initProperties() {
        LLog.d("__ZaldedexDevice.initProperties__");
        List<BluetoothGattService> tmpServiceList = mRigLeBaseDevice.getServiceList();
        // Clears any leftover progress so a new connection reports no programming in progress.
        setFirmwareProgrammingProgress(-1);
        // The loop stops at whichever of the Zaldedex or bootloader service appears first in the
        // list.
        for (BluetoothGattService service : tmpServiceList) {
            if (service.getUuid().equals(ZaldedexServiceUuid)) {
                mZaldedexService = service;
                mIsInBootloader = false;
                break;
            } else if (service.getUuid().equals(BootloaderServiceUuid)) {
                mIsInBootloader = true;
                break;
            }
        }
        
        // In the bootloader no Zaldedex characteristics are bound and no controller is created.
        // Any send then reaches writeDataToCharacteristic_ with a null characteristic and writes
        // nothing.
        if (mIsInBootloader) {
            LLog.i("Zaldedex Device is already in bootloader, needs update!");
            mName = "Zaldedex Updater";
        } else {
            initDeviceProperties();
            initCharacteristics();
            if(mRigLeBaseDevice.getBluetoothDevice().getName() == null) { // Defend against null from getName call
                mName = "Zaldedex";
            }
            else {
                mName = mRigLeBaseDevice.getBluetoothDevice().getName();
            }
        }
    }
    
    /**
     * Requests a fresh read of the lock characteristic. mIsLocked itself only changes when
     * didUpdateValue handles an update for that characteristic.
     */
    public void forceLockRead() {
        mRigLeBaseDevice.readCharacteristic(mZaldedexLockedCharacteristic);
    }
        
    /**
     * Takes the values already cached in the Device Information characteristics through
     * getStringValue and issues no reads. If the service is absent it returns before setting
     * mStrandType, which then stays null rather than Unknown.
     */
    private void initDeviceProperties() {
        LLog.d("__ZaldedexDevice.initDeviceProperties__");
        RigCoreBluetooth.checkBluetoothThread();
        
        BluetoothGattService disService = null;
        List<BluetoothGattService> tmpServiceList = mRigLeBaseDevice.getServiceList();
        for (BluetoothGattService service : tmpServiceList) {
            if (service.getUuid().equals(ZaldedexDisUuid)) {
                disService = service;
                break;
            }
        }
        
        if (disService == null) {
            LLog.e("Could not find Device Information Service! Bailing...");
            return;
        }
        
        // Defaults to Unknown so the strand type is still set when no hardware revision
        // characteristic is listed.
        mStrandType = ZaldedexTypes.LpyStrandTypeEnum.LpyStrandType_Unknown;
        
        List<BluetoothGattCharacteristic> tmpCharList = disService.getCharacteristics();
        for (BluetoothGattCharacteristic child : tmpCharList) {
            if (child.getUuid().equals(ZaldedexMfgNameUuid)) {
                mMfgName = child.getStringValue(0);
                LLog.i("Manufacturer: " + mMfgName);
            } else if (child.getUuid().equals(ZaldedexHwVersionUuid)) {
                String hwVersion = child.getStringValue(0);
                LLog.i("Strand Type: " + hwVersion);
                // A hardware revision of "H" selects high voltage and "L" low voltage; any other
                // string falls back to Unknown.
                if (hwVersion.equals("H")) {
                    mStrandType = ZaldedexTypes.LpyStrandTypeEnum.LpyStrandType_HighVoltage;
                } else if (hwVersion.equals("L")) {
                    mStrandType = ZaldedexTypes.LpyStrandTypeEnum.LpyStrandType_LowVoltage;
                } else {
                    mStrandType = ZaldedexTypes.LpyStrandTypeEnum.LpyStrandType_Unknown;
                }
            } else if (child.getUuid().equals(ZaldedexFwVersionUuid)) {
                mRadioFirmwareVersion = child.getStringValue(0);
                LLog.i("Radio Version: " + mRadioFirmwareVersion);
            } else if (child.getUuid().equals(ZaldedexSwVersionUuid)) {
                mControllerFirmwareVersion = child.getStringValue(0);
                LLog.i("Controller Version: " + mControllerFirmwareVersion);
            }
        }
    }
    
    /**
     * Binds each characteristic by UUID in whatever order the service lists them, and reads the
     * starting length and lock state from their cached values. Turning on notifications for the
     * lock and control-point characteristics lets later changes and replies reach didUpdateValue.
     */
    private void initCharacteristics() {
        LLog.d("__ZaldedexDevice.initCharacteristics__");
        RigCoreBluetooth.checkBluetoothThread();
        
        List<BluetoothGattCharacteristic> tmpCharList = mZaldedexService.getCharacteristics();
        for (BluetoothGattCharacteristic characteristic : tmpCharList) {
            if (characteristic.getUuid().equals(ZaldedexLengthUuid)) {
                LLog.i("Discovered Length Characteristic");
                mZaldedexLengthCharacteristic = characteristic;
                // The length is an unsigned 16-bit little-endian value at offset 0. For a
                // low-voltage strand one is added, so a stored 49 gives mLength 50.
                mLength = mZaldedexLengthCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                if (mStrandType == ZaldedexTypes.LpyStrandTypeEnum.LpyStrandType_LowVoltage) {
                    mLength++;    
                }
            } else if (characteristic.getUuid().equals(ZaldedexLockedUuid)) {
                LLog.i("Discovered Locked Characteristic");
                mZaldedexLockedCharacteristic = characteristic;
                // Here any non-zero first byte counts as locked.
                mIsLocked = mZaldedexLockedCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) != 0;
                LLog.d("Lock State: " + mIsLocked);
                mRigLeBaseDevice.setCharacteristicNotification(mZaldedexLockedCharacteristic, true);
            } else if (characteristic.getUuid().equals(ZaldedexEffectUuid)) {
                LLog.i("Discovered Effect Characteristic");
                mZaldedexEffectCharacteristic = characteristic;
            } else if (characteristic.getUuid().equals(ZaldedexSpeedUuid)) {
                LLog.i("Discovered Speed Characteristic");
                mZaldedexSpeedCharacteristic = characteristic;
            } else if (characteristic.getUuid().equals(ZaldedexBrightnessUuid)) {
                // The brightness characteristic is only logged: no field keeps it and no send
                // method writes to it.
                LLog.i("Discovered Brightness Characteristic");
            } else if (characteristic.getUuid().equals(ZaldedexDirectionUuid)) {
                LLog.i("Discovered Direction Characteristic");
                mZaldedexDirectionCharacteristic = characteristic;
            } else if (characteristic.getUuid().equals(ZaldedexColor1Uuid)) {
                LLog.i("Discovered Color 1 Characteristic");
                // add(index, ...) requires index to be no larger than the current size, so these
                // inserts keep slot order when lower-numbered colours are listed first.
                mColorCharacteristicList.add(0,  characteristic);
            } else if (characteristic.getUuid().equals(ZaldedexColor2Uuid)) {
                LLog.i("Discovered Color 2 Characteristic");
                mColorCharacteristicList.add(1, characteristic);
            } else if (characteristic.getUuid().equals(ZaldedexColor3Uuid)) {
                LLog.i("Discovered Color 3 Characteristic");
                mColorCharacteristicList.add(2, characteristic);
            } else if (characteristic.getUuid().equals(ZaldedexColor4Uuid)) {
                LLog.i("Discovered Color 4 Characteristic");
                mColorCharacteristicList.add(3, characteristic);
            } else if (characteristic.getUuid().equals(ZaldedexColor5Uuid)) {
                LLog.i("Discovered Color 5 Characteristic");
                mColorCharacteristicList.add(4, characteristic);
            } else if (characteristic.getUuid().equals(ZaldedexColor6Uuid)) {
                LLog.i("Discovered Color 6 Characteristic");
                mColorCharacteristicList.add(5, characteristic);
            } else if (characteristic.getUuid().equals(ZaldedexColor7Uuid)) {
                LLog.i("Discovered Color 7 Characteristic");
                mColorCharacteristicList.add(6, characteristic);
            } else if (characteristic.getUuid().equals(ZaldedexColor8Uuid)) {
                LLog.i("Discovered Color 8 Characteristic");
                mColorCharacteristicList.add(7, characteristic);
            } else if (characteristic.getUuid().equals(ZaldedexControlPointUuid)) {
                LLog.i("Discovered Control Point Characteristic");
                mZaldedexControlPointCharacteristic = characteristic;
                // Notifications are turned on before sendOnOffTimes queues its two requests, so
                // their replies can be parsed in didUpdateValue. The controller is created last,
                // with the bound control point.
                mRigLeBaseDevice.setCharacteristicNotification(mZaldedexControlPointCharacteristic, true);
                sendOnOffTimes();
                mZaldedexControl = new ZaldedexControl(this, mZaldedexControlPointCharacteristic);
            }
        }
    }
    
    public void setFirmwareProgrammingProgress(int fwProgress) {
        mFirmwareProgrammingProgress = fwProgress;
    }
    
    /**
     * True for any progress value other than the -1 sentinel, including 0.
     */
    public boolean isFirmwareProgrammingInProgress() {
        return (mFirmwareProgrammingProgress != -1);
    }
    
    private void initColors() {
        RigCoreBluetooth.checkBluetoothThread();
        LLog.d("__ZaldedexDevice.initColors__");
        mColorHashMap.clear();
        int ndx = 0;
        for (BluetoothGattCharacteristic characteristic : mColorCharacteristicList) {
            byte[] bData = characteristic.getValue();
            if (bData != null && bData.length > 0) {
                int uiColor = Color.rgb(bData[0] & 0xFF, bData[1] & 0xFF, bData[2] & 0xFF);
                mColorHashMap.put(ndx, uiColor);
            }
            ndx++;
        }
    }
    
    /**
     * The first byte carries the reset-colours code, and the remaining LPY_COMMAND_LEN-1 bytes
     * stay zero.
     */
    public void sendResetColors() {
        LLog.d("__ZaldedexDevice.sendResetColors__");
        byte[] cmdByte = new byte[ZaldedexCommands.LPY_COMMAND_LEN];
        cmdByte[0] = (byte)ZaldedexCommands.LedStripCommandEnum.Cmd_EffectResetColors.cmd();
        writeDataToCharacteristic(mZaldedexControlPointCharacteristic, cmdByte);
    }
    
    /**
     * Queues the get-on-time request and then the get-off-time request. cmdByte can be reused for
     * the second command because writeDataToCharacteristic copies the array before posting, so the
     * first queued write keeps its own code.
     */
    private void sendOnOffTimes() {
        LLog.d("__ZaldedexDevice.sendOnOffTimes__");
        byte[] cmdByte = new byte[ZaldedexCommands.LPY_COMMAND_LEN];
        cmdByte[0] = (byte)ZaldedexCommands.LedStripCommandEnum.Cmd_GetOnTime.cmd();
        writeDataToCharacteristic(mZaldedexControlPointCharacteristic, cmdByte);
        cmdByte[0] = (byte)ZaldedexCommands.LedStripCommandEnum.Cmd_GetOffTime.cmd();
        writeDataToCharacteristic(mZaldedexControlPointCharacteristic, cmdByte);
    }
    
    /**
     * Acts only when the value is 0. It writes 0 to every colour slot from 1 to the end of the
     * list, then writes 0xFFFFFFFF, white, to slot 0; other values send nothing.
     */
    public void sendColor(int rgbColor) {
        LLog.d("__ZaldedexDevice.sendColor(int)__ " + Integer.toHexString(rgbColor));
        if (rgbColor == 0) {
            for (int i=1; i< mColorCharacteristicList.size(); ++i) {
                sendColor(i, rgbColor); 
            }
            sendColor(0, 0xFFFFFFFF);
        }
    }
    
    /**
     * An index at or above MAXIMUM_COLORS raises the debug exception and writes nothing. Otherwise
     * the map is updated first, then the RGB channels are packed into three bytes with alpha
     * dropped. For example, 0xFF336699 becomes {0x33, 0x66, 0x99} and is written to that slot's
     * characteristic.
     */
    public void sendColor(int ndx, int rgbColor) {
        LLog.d("__ZaldedexDevice.__sendColor(int,int)__ " + ndx + " " + Integer.toHexString(rgbColor));
        if (ndx >= ZaldedexCommands.MAXIMUM_COLORS) {
            AndroidUtils.throwDebugException();
        } else {
            mColorHashMap.put(ndx, rgbColor);
            byte[] bData = new byte[3];
            bData[0] = (byte)Color.red(rgbColor);
            bData[1] = (byte)Color.green(rgbColor);
            bData[2] = (byte)Color.blue(rgbColor);
            writeDataToCharacteristic(mColorCharacteristicList.get(ndx), bData);
        }
    }
    
    /**
     * Updates the cached name and the base device's name right away. It then sends the name on the
     * control point behind the command byte, zero-padded to LPY_COMMAND_SET_NAME_LEN.
     */
    public void sendName(String newName) {
        LLog.d("__ZaldedexDevice.sendName__ '" + newName + "'");
        mName = newName;
        mRigLeBaseDevice.setName(newName);
        
        byte[] tmpData = new byte[ZaldedexCommands.LPY_COMMAND_SET_NAME_LEN];
        tmpData[0] = (byte)ZaldedexCommands.LedStripCommandEnum.Cmd_SetName.cmd();
        // Names longer than 19 characters are cut to their first 17, so a 25-character name sends
        // 17 characters while a 19-character name is kept whole. The copy below then limits the
        // UTF-8 bytes to what fits in the buffer.
        if (newName.length() > 19) {
            newName = newName.substring(0, 17);
        }
        byte[] nameData = newName.getBytes(Charset.forName("UTF-8"));
        // The name must fit behind the command byte
        System.arraycopy(nameData, 0, tmpData, 1, Math.min(nameData.length, tmpData.length - 1));
        writeDataToCharacteristic(mZaldedexControlPointCharacteristic, tmpData);
    }
    
    /**
     * Packs the length little-endian into two bytes, so 300 becomes {0x2C, 0x01}. Values above
     * MAXIMUM_ZALDEDEX_PIXELS are not written.
     */
    public void sendLength(int newLength) {
        mLength = newLength;
        LLog.d("__ZaldedexDevice.sendLength__ " + newLength);
        byte[] tmpData = new byte[2];
        if (newLength <= ZaldedexCommands.MAXIMUM_ZALDEDEX_PIXELS) {
            tmpData[1] = (byte)((newLength & 0xFF00) >> 8);
            tmpData[0] = (byte)(newLength & 0x00FF);
            writeDataToCharacteristic(mZaldedexLengthCharacteristic,  tmpData);
        }
    }

    /**
     * Effects ordered after LpyEffect_RandomColor raise the debug exception. Accepted effects send
     * their effect() code, not their ordinal, and are cached in mEffectEnum.
     */
    public void sendEffect(ZaldedexTypes.LpyEffectEnum effectEnum) {
        LLog.d("__ZaldedexDevice.sendEffect__ " + effectEnum);
        byte[] bData = new byte[1];
        if (effectEnum.ordinal() > ZaldedexTypes.LpyEffectEnum.LpyEffect_RandomColor.ordinal()) {
            AndroidUtils.throwDebugException();
        } else {
            bData[0] = (byte)effectEnum.effect();
            mEffectEnum = effectEnum;
            writeDataToCharacteristic(mZaldedexEffectCharacteristic, bData);
        }
    }

    /**
     * Writes to the same effect characteristic as sendEffect but sends the enum ordinal. Values up
     * to LpyDeviceEffect_Combo are sent and later ones are dropped; mEffectEnum is left unchanged.
     */
    public void sendDeviceEffect(ZaldedexTypes.LpyDeviceEffectEnum deviceEffect) {
        LLog.d("__ZaldedexDevice.sendDeviceEffect__ " + deviceEffect);
        byte[] bData = new byte[1];
        if (deviceEffect.ordinal() <= ZaldedexTypes.LpyDeviceEffectEnum.LpyDeviceEffect_Combo.ordinal()) {
            bData[0] = (byte)deviceEffect.ordinal();
            writeDataToCharacteristic(mZaldedexEffectCharacteristic, bData);
        }
    }
    
    /**
     * Speed must be between 0 and 100 inclusive. Values outside that range are ignored and mSpeed
     * keeps its old value.
     */
    public void sendSpeed(int newSpeed) {
        LLog.d("__ZaldedexDevice.sendSpeed__ " + newSpeed);
        byte[] bData = new byte[1];
        if ((newSpeed >= 0) && (newSpeed <= 100)) {
            bData[0] = (byte)newSpeed;
            mSpeed = newSpeed;
            writeDataToCharacteristic(mZaldedexSpeedCharacteristic, bData);
        }
    }

    /**
     * Only Forward and Reverse are written, as their ordinals; any other value, or null, sends
     * nothing.
     */
    public void sendDirection(ZaldedexTypes.LpyDirectionEnum newDirection) {
        LLog.d("__ZaldedexDevice.sendDirection__ " + newDirection);
        byte[] bData = new byte[1];
        if ((newDirection == ZaldedexTypes.LpyDirectionEnum.LpyDirection_Forward) || (newDirection == ZaldedexTypes.LpyDirectionEnum.LpyDirection_Reverse)) {
            bData[0] = (byte)newDirection.ordinal();
            writeDataToCharacteristic(mZaldedexDirectionCharacteristic, bData);
        }
    }

    /**
     * Sends a four-byte PIN behind the command byte. pinCode must hold at least four bytes or
     * arraycopy throws, and any bytes after the fourth are ignored.
     */
    public void sendUnlock(byte[] pinCode) {
        LLog.d("__ZaldedexDevice.sendUnlock__");
        byte[] tmpData = new byte[ZaldedexCommands.LPY_COMMAND_LEN];
        tmpData[0] = (byte)ZaldedexCommands.LedStripCommandEnum.Cmd_Unlock.ordinal();
        System.arraycopy(pinCode,  0, tmpData, 1, 4);
        writeDataToCharacteristic(mZaldedexControlPointCharacteristic, tmpData);
    }

    public void sendTime() {
        LLog.d("__ZaldedexDevice.sendTime__ ");
        // Sends the phone's current wall-clock time, including seconds, as the device clock.
        sendTimeData(System.currentTimeMillis(), ZaldedexCommands.LedStripCommandEnum.Cmd_SetTime.cmd());
    }

    public void sendOnTime(long newOnTimeInMilliseconds) {
        LLog.d("__ZaldedexDevice.sendOnTime__ ");
        sendTimeData(newOnTimeInMilliseconds, ZaldedexCommands.LedStripCommandEnum.Cmd_SetOnTime.cmd());
        // The cache is updated after the write is queued, and it keeps the full millisecond value
        // even though only hour and minute are sent.
        mOnTime = newOnTimeInMilliseconds;
    }

    public void sendOffTime(long newOffTimeInMilliseconds) {
        LLog.d("__ZaldedexDevice.sendOffTime__ ");
        sendTimeData(newOffTimeInMilliseconds, ZaldedexCommands.LedStripCommandEnum.Cmd_SetOffTime.cmd());
        mOffTime = newOffTimeInMilliseconds;
    }
    
    /**
     * Splits the milliseconds into local wall-clock fields with android.text.format.Time. Only
     * Cmd_SetTime carries seconds; for on and off times the fourth byte is zero. So 14:05:30
     * becomes {cmd, 14, 5, 30} for the clock and {cmd, 14, 5, 0} otherwise.
     */
    public void sendTimeData(long newTimeInMilliseconds, int command) {
        LLog.d("__ZaldedexDevice.sendTimeData__ " + newTimeInMilliseconds);
        byte[] tmpData = new byte[ZaldedexCommands.LPY_COMMAND_LEN];
        
        Time calendarTime = new Time();
        calendarTime.set(newTimeInMilliseconds);
        tmpData[0] = (byte)command;
        tmpData[1] = (byte)calendarTime.hour;
        tmpData[2] = (byte)calendarTime.minute;
        if (command == ZaldedexCommands.LedStripCommandEnum.Cmd_SetTime.cmd()) {
            tmpData[3] = (byte)calendarTime.second;
        } else {
            tmpData[3] = 0;
        }
        
        writeDataToCharacteristic(mZaldedexControlPointCharacteristic, tmpData);
    }

    // Used to set the passcode on the unit
    public void sendUnlockPin(byte[] newPinCode) {
        LLog.d("__ZaldedexDevice.setUnlockPin__");
        // Uses the same layout as sendUnlock: the command byte followed by the first four bytes of
        // newPinCode.
        byte[] tmpData = new byte[ZaldedexCommands.LPY_COMMAND_LEN];
        tmpData[0] = (byte)ZaldedexCommands.LedStripCommandEnum.Cmd_SetPin.ordinal();
        System.arraycopy(newPinCode,  0, tmpData, 1, 4);
        writeDataToCharacteristic(mZaldedexControlPointCharacteristic, tmpData);
    }

    /**
     * Can be called from any thread. The data is copied so later changes to the caller's array do
     * not affect the queued write, and the write itself runs on the Bluetooth thread.
     */
    @Override
    public void writeDataToCharacteristic(final BluetoothGattCharacteristic chr, byte[] data) {
        final byte[] dataCopy = Arrays.copyOf(data, data.length);
        RigCoreBluetooth.getInstance().postToBluetoothThread(new Runnable() {
            @Override
            public void run() {
                writeDataToCharacteristic_(chr, dataCopy);
            }
        });
    }

    /**
     * Runs on the Bluetooth thread. A null characteristic, as in bootloader mode, triggers the
     * debug exception instead of a write.
     */
    private void writeDataToCharacteristic_(BluetoothGattCharacteristic chr, byte[] data) {
        if (chr == null) {
            AndroidUtils.throwDebugException("Attempted to write to null characteristic!");
        } else {
            LLog.i("writeDataToCharacteristic(" + getNameOfCharacteristic(chr) + ":" + Arrays.toString(data) + ")");
            mRigLeBaseDevice.writeCharacteristic(chr, data);
        }
    }
    
    /**
     * Returns a log label for a known UUID, or null for anything else, such as the Device
     * Information characteristics. It asserts the Bluetooth thread, and both callers run there.
     */
    private String getNameOfCharacteristic(BluetoothGattCharacteristic characteristic) {
        RigCoreBluetooth.checkBluetoothThread();
        
        String name = null;
        if (characteristic.getUuid().equals(ZaldedexLengthUuid)) { name = "Length"; }
        else if (characteristic.getUuid().equals(ZaldedexLockedUuid)) { name = "Locked"; }
        else if (characteristic.getUuid().equals(ZaldedexEffectUuid)) { name = "Effect"; }
        else if (characteristic.getUuid().equals(ZaldedexSpeedUuid)) { name = "Speed"; }
        else if (characteristic.getUuid().equals(ZaldedexBrightnessUuid)) { name = "Brightness"; }
        else if (characteristic.getUuid().equals(ZaldedexDirectionUuid)) { name = "Direction"; }
        else if (characteristic.getUuid().equals(ZaldedexColor1Uuid)) { name = "Color1"; }
        else if (characteristic.getUuid().equals(ZaldedexColor2Uuid)) { name = "Color2"; }
        else if (characteristic.getUuid().equals(ZaldedexColor3Uuid)) { name = "Color3"; }
        else if (characteristic.getUuid().equals(ZaldedexColor4Uuid)) { name = "Color4"; }
        else if (characteristic.getUuid().equals(ZaldedexColor5Uuid)) { name = "Color5"; }
        else if (characteristic.getUuid().equals(ZaldedexColor6Uuid)) { name = "Color6"; }
        else if (characteristic.getUuid().equals(ZaldedexColor7Uuid)) { name = "Color7"; }
        else if (characteristic.getUuid().equals(ZaldedexColor8Uuid)) { name = "Color8"; }
        else if (characteristic.getUuid().equals(ZaldedexControlPointUuid)) { name = "ControlPoint"; }
        return name;
        
    }

    /**
     * Parses an H:m:s string with the default locale, which gives that time of day on the epoch
     * date in the default time zone. On any parse error it logs and returns -1.
     */
    private long convertDateAsStringToLong(String dateString) {
        long timeVal = -1;
        try {
            SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            Date tmpDate = sdfDate.parse(dateString);
            timeVal = tmpDate.getTime();
        } catch (Exception ex) {
            LLog.e("convertDateAsStringToLong. Ex: " + ex.getMessage());
        }
        return timeVal;
    }
    
    // PUBLIC METHODS
    public ZaldedexControl getController() {
        return mZaldedexControl;
    }
    
    public RigLeBaseDevice getRigLeBaseDevice() {
        return mRigLeBaseDevice;
    }
    
    private HashMap<Integer, Integer> getColorHashMap() {
        return mColorHashMap;
    }
    
    @Override
    public String getName() {
        return mName;
    }
    
    /**
     * Like the other plain setters, this changes only the cached value; the send methods are what
     * change the device.
     */
    public void setName(String name) {
        mName = name;
    }
    
    public int getLength() {
        return mLength;
    }
    
    public void setLength(int newLength) {
        mLength = newLength;
    }
    
    @Override
    public boolean isLocked() {
        return mIsLocked;
    }
    
    @Override
    public ZaldedexListingEnum getListingType() {
        return ZaldedexListingEnum.ZaldedexListing_Connected;
    }
    
    public int getSpeed() {
        return mSpeed;
    }
    
    public void setSpeed(int speed) {
        mSpeed = speed;
    }
    
    public int getBrightness() {
        return mBrightness;
    }
    
    public void setBrightness(int brightness) {
        mBrightness = brightness;
    }

    public long getOnTime() {
        return mOnTime;
    }
    
    public void setOnTime(long onTime) {
        mOnTime = onTime;
    }
    
    public long getOffTime() {
        return mOffTime;
    }
    
    public void setOffTime(long offTime) {
        mOffTime = offTime;
    }
    
    public ZaldedexTypes.LpyStrandTypeEnum getStrandType() {
        return mStrandType; 
    }
    
    public String getRadioFirmwareVersion() {
        return mRadioFirmwareVersion;
    }
    
    public String getControllerFirmwareVersion() {
        return mControllerFirmwareVersion;
    }
    
    public boolean isInBootloader() {
        return mIsInBootloader;
    }
    
    @Override
    public String toString() {
        return "Zaldedex Device: " + mName;
    }
    
    /**
     * Two wrappers are equal when they wrap equal base devices, whatever their cached settings.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ZaldedexDevice && getRigLeBaseDevice().equals(((ZaldedexDevice)o).getRigLeBaseDevice());
    }
    
    // RigLe Base Device Observer Methods
    @Override
    public void didUpdateValue(RigLeBaseDevice device, BluetoothGattCharacteristic characteristic) {
        // Runs on the Bluetooth thread. The label may be null for characteristics outside the
        // strip service.
        RigCoreBluetooth.checkBluetoothThread();
        
        LLog.i(getNameOfCharacteristic(characteristic) + " updated: " + Arrays.toString(characteristic.getValue()));
        
        // In the bootloader no Zaldedex characteristics are bound, so there is nothing to match.
        byte[] tmpData = characteristic.getValue();
        if (tmpData == null || tmpData.length == 0 || mIsInBootloader) {
            return;
        }

        // A control-point reply starts with the request's command code, followed by hour, minute
        // and second bytes. For example, {GetOnTime, 7, 30, 0} gives "7:30:0", which is parsed
        // back into milliseconds.
        if (characteristic.getUuid().equals(mZaldedexControlPointCharacteristic.getUuid())) {
            if (tmpData[0] == (byte)ZaldedexCommands.LedStripCommandEnum.Cmd_GetOnTime.cmd()) { // On time
                String tmpTime = tmpData[1] + ":" + tmpData[2] + ":" + tmpData[3];
                LLog.d("Received on time: " + tmpTime);
                mOnTime = convertDateAsStringToLong(tmpTime);
            } else if (tmpData[0] == (byte)ZaldedexCommands.LedStripCommandEnum.Cmd_GetOffTime.cmd()) { // Off time
                String tmpTime = tmpData[1] + ":" + tmpData[2] + ":" + tmpData[3];
                LLog.d("Received on time: " + tmpTime);
                mOffTime = convertDateAsStringToLong(tmpTime);
            }
        } else if (characteristic.getUuid().equals(mZaldedexLockedCharacteristic.getUuid())) {
            byte[] bData = mZaldedexLockedCharacteristic.getValue();
            if (bData != null && bData.length > 0) { 
                // Here only a first byte equal to 1 counts as locked. Every observer is told on
                // each lock update, even when the state has not changed.
                mIsLocked = (bData[0] & 0xFF) == 1;
                if (mObserverList.size() > 0) {
                    for (IZaldedexDeviceObserver observer : mObserverList) {
                        observer.lockStatusDidUpdate(this, mIsLocked);
                    }
                }
            }
        }
    }

    /**
     * The remaining observer callbacks only log.
     */
    @Override
    public void didUpdateNotifyState(RigLeBaseDevice device, BluetoothGattCharacteristic characteristic) {
        LLog.d("__ZaldedexDevice.didUpdateNotifyState__ : " + characteristic.getUuid());
    }

    @Override
    public void didWriteValue(RigLeBaseDevice device, BluetoothGattCharacteristic characteristic) {
        LLog.d("__ZaldedexDevice.didWriteValue__ : " + Arrays.toString(characteristic.getValue()) + " for: " + characteristic.getUuid());
    }

    @Override
    public void discoveryDidComplete(RigLeBaseDevice device) {
        LLog.d("__ZaldedexDevice.discoveryDidComplete__ for " + device.toString());
    }
}
