/*
 * Wraps one scan result as a listable device. The constructor works out the name, lock flag,
 * signal strength and bootloader state from it once. To find the bootloader state, parseUUIDs
 * walks the raw advertising fields and the device counts as a bootloader if the DFU service UUID
 * appears among them. Equality and hashing both defer to the wrapped scan data.
 */
package com.lanviro.libZaldedex;

import com.lanviro.rigablue.RigAvailableDeviceData;
import com.lanviro.rigablue.RigLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ZaldedexAvailableDevice implements IZaldedexListing {

    private RigAvailableDeviceData mRigAvailableDeviceData;
    private String mName;
    private boolean mIsLocked;
    private boolean mIsBootloader;
    private Number mRssi;
    private static final String ZaldedexDfuServiceUuidString = "00001530-eb68-4181-a6df-42562b7fef98";

    public ZaldedexAvailableDevice(RigAvailableDeviceData availDeviceData) {
        mRigAvailableDeviceData = availDeviceData;
        mName = availDeviceData.getBluetoothDevice().getName();
        byte[] scanRecord = availDeviceData.getScanRecord();
        // A device is locked when the record's third byte is 1; a null record, or one of two bytes
        // or fewer, counts as unlocked.
        mIsLocked = scanRecord != null && scanRecord.length > 2 && (scanRecord[2] & 0xff) == 1;
        mRssi = availDeviceData.getRssi();
        mIsBootloader = getBootloaderState();
    }

    public RigAvailableDeviceData getRigAvailableDeviceData() {
        return mRigAvailableDeviceData;
    }

    @Override
    public String getName() {
        // A bootloader device reports a fixed name instead of its Bluetooth name, though toString
        // still prints the Bluetooth name.
        return mIsBootloader ? "ZaldedexUpdater" : mName;
    }

    @Override
    public boolean isLocked() {
        return mIsLocked;
    }

    @Override
    public ZaldedexListingEnum getListingType() {
        return ZaldedexListingEnum.ZaldedexListing_Available;
    }

    public boolean isBootloaderDevice() {
        return mIsBootloader;
    }

    /**
     * Only the 128-bit UUID in ZaldedexDfuServiceUuidString is matched; a null scan record gives
     * an empty list and so false.
     */
    private boolean getBootloaderState() {
        List<UUID> uuidList = parseUUIDs(mRigAvailableDeviceData.getScanRecord());

        UUID dfuServiceUuid = UUID.fromString(ZaldedexDfuServiceUuidString);
        boolean hasDfu = false;
        // if this is in bootloader/DFU mode, it will advertise the DFU service UUID
        for (UUID uuid : uuidList) {
            if (uuid.equals(dfuServiceUuid)) {
                hasDfu = true;
                break;
            }
        }

        return hasDfu;
    }

    @Override
    public String toString() {
        return "Name: " + mName + ", rssi: " + mRssi + ", locked: " + mIsLocked;
    }

    @Override
    public boolean equals(Object otherObject) {
        if (!(otherObject instanceof ZaldedexAvailableDevice)) {
            return false;
        }
        else {
            ZaldedexAvailableDevice zaldedexGuy = (ZaldedexAvailableDevice)otherObject;
            return zaldedexGuy.getRigAvailableDeviceData().equals(getRigAvailableDeviceData());
        }
    }

    @Override
    public int hashCode() {
        return getRigAvailableDeviceData().hashCode();
    }

    private List<UUID> parseUUIDs(final byte[] advertisedData) {
        List<UUID> uuids = new ArrayList<UUID>();
        if (advertisedData == null) {
            return uuids;
        }

        int offset = 0;
        // Each advertising field is a length byte, a type byte, then length minus one data bytes;
        // a zero length marks the padding after the last field.
        while (offset < (advertisedData.length - 2)) {
            int len = advertisedData[offset++] & 0xFF;
            // check if end of real data
            if (0 == len)
                break;

            // The type byte is not masked, so values from 0x80 up become negative and fall to the
            // default case.
            int type = advertisedData[offset++];
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    // Here len still counts the type byte, so len > 1 means at least two data
                    // bytes remain; each pair is read low byte first.
                    while (len > 1 && offset + 1 < advertisedData.length) {
                        int uuid16 = advertisedData[offset++] & 0xFF;
                        uuid16 |= (advertisedData[offset++] & 0xFF) << 8;
                        len -= 2;
                        // Places the 16-bit value in the Bluetooth base UUID, e.g. bytes 0x9b,
                        // 0x0e give 0x0e9b and 00000e9b-0000-1000-8000-00805f9b34fb.
                        uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                    }
                    break;
                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs
                    // Loop through the advertised 128-bit UUID's.
                    while (len >= 16) {
                        try {
                            // Wrap the advertised bits and order them.
                            ByteBuffer buffer = ByteBuffer.wrap(advertisedData,offset++, 16).order(ByteOrder.LITTLE_ENDIAN);
                            long mostSignificantBit = buffer.getLong();
                            long leastSignificantBit = buffer.getLong();
                            uuids.add(new UUID(leastSignificantBit,
                                    mostSignificantBit));
                        } catch (IndexOutOfBoundsException e) {
                            RigLog.e(e.toString());
                        } finally {
                            // Move the offset to read the next uuid.
                            offset += 15;
                            len -= 16;
                        }
                    }
                    break;
                default:
                    // Skips the data of any other field type; it is len - 1 because the type byte
                    // was already read.
                    offset += (len - 1);
                    break;
            }
        }
        return uuids;
    }

}
