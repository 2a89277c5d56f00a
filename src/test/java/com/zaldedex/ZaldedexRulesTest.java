/*
 * Checks two rules of the device library against hand-built input. The scan-record test builds
 * advertising data from length-type-value structures with bytes, record and uuids128, wraps it in
 * a ZaldedexAvailableDevice through advertised, and reads the lock flag, the bootloader flag and
 * the name. The frame test connects a StandInStrand with startConnected and sends a batch of
 * values through the first connected ZaldedexDevice. It waits once with StandInStrand.settle and
 * then compares what the strand recorded: control frames by position from the end, and length and
 * colour writes by characteristic.
 */
package com.zaldedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import com.lanviro.libZaldedex.ZaldedexAvailableDevice;
import com.lanviro.libZaldedex.ZaldedexDevice;
import com.lanviro.libZaldedex.ZaldedexManager;
import com.lanviro.rigablue.RigAvailableDeviceData;
import com.zaldedex.host.StandInStrand;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * The rules the device jobs rest on: what ZaldedexAvailableDevice reads from a scan record, and
 * the frames ZaldedexDevice sends to a strand.
 */
public class ZaldedexRulesTest extends HostTestBase {

    @Test
    public void scanRecordGivesLockAndBootloaderState() {
        // A single structure of type 0x07 (complete list of 128-bit service uuids) holding only
        // the service uuid; the records below reuse it.
        byte[] zaldedexList = uuids128(StandInStrand.ZALDEDEX_SERVICE);
        // A manufacturer-specific structure (length 2, type 0xFF) with value 0x01 reads as locked.
        // Value 0x02 reads as unlocked, and so does a structure that claims a data byte but ends
        // before it.
        ZaldedexAvailableDevice locked = advertised(record(bytes(0x02, 0xFF, 0x01), zaldedexList));
        assertTrue(locked.isLocked());
        assertFalse(locked.isBootloaderDevice());
        // With no bootloader uuid present, the name comes from the BluetoothDevice that advertised
        // set up.
        assertEquals("Porch", locked.getName());
        assertFalse(advertised(record(bytes(0x02, 0xFF, 0x02), zaldedexList)).isLocked());
        assertFalse(advertised(bytes(0x02, 0xFF)).isLocked());

        // The DFU uuid second in a 128-bit list, behind a 16-bit list: a bootloader, listed
        // under its fixed name.
        ZaldedexAvailableDevice bootloader = advertised(record(bytes(0x05, 0x03, 0x30, 0x15, 0x9B, 0x0E),
                uuids128(StandInStrand.ZALDEDEX_SERVICE, StandInStrand.DFU_SERVICE)));
        assertTrue(bootloader.isBootloaderDevice());
        assertEquals("ZaldedexUpdater", bootloader.getName());
        // 0x1530 in a 16-bit list is a Bluetooth base uuid, not the DFU service.
        assertFalse(advertised(record(bytes(0x02, 0xFF, 0x00), bytes(0x03, 0x03, 0x30, 0x15))).isBootloaderDevice());
    }

    @Test
    public void deviceFramesFollowTheStrandsRules() {
        StandInStrand strand = strand("AA:BB:CC:DD:EE:01", "Porch");
        startConnected(strand);
        // The strand just started is the only connected device, so index 0 is its ZaldedexDevice.
        ZaldedexDevice device = ZaldedexManager.getInstance().getConnectedDevices().get(0);
        // Only hour, minute and second are changed, and the date stays today. The on-time frame
        // carries 7 and 30, and its remaining bytes are 0 even though the second is 45.
        Calendar onTime = Calendar.getInstance();
        onTime.set(Calendar.HOUR_OF_DAY, 7);
        onTime.set(Calendar.MINUTE, 30);
        onTime.set(Calendar.SECOND, 45);

        // Every send is queued before one settle. Name, on-time, unlock and unlock pin then sit as
        // the last four control frames in send order, which shows that the length and colour sends
        // add no control frames.
        device.sendName("Porch lights by the door");
        // 300 goes out little-endian as [44, 1], since 300 = 1 * 256 + 44, and 512 goes out as [0,
        // 2]. 513 makes no LENGTH write at all, so the strand keeps 512.
        device.sendLength(300);
        device.sendLength(512);
        device.sendLength(513);
        device.sendOnTime(onTime.getTimeInMillis());
        // Across the three colour sends the strand takes nine COLOR writes. Slot 7 ends as
        // 0x123456, while 0x654321 for index 8 shows up in none of the eight slots.
        device.sendColor(0);
        device.sendColor(7, 0x123456);
        device.sendColor(8, 0x654321);
        device.sendUnlock("12345".getBytes(StandardCharsets.US_ASCII));
        device.sendUnlockPin("4321".getBytes(StandardCharsets.US_ASCII));
        StandInStrand.settle();

        List<byte[]> frames = strand.getControlFrames();
        // Frames sent while connecting may come first, so positions are counted back from the last
        // frame.
        int last = frames.size() - 1;
        // The 24-character name is cut to its first 17 bytes, follows a leading 5 and is closed
        // with a 0 byte. The strand's own name matches the cut text.
        assertArrayEquals(record(bytes(5), "Porch lights by t".getBytes(StandardCharsets.US_ASCII), bytes(0)),
                frames.get(last - 3));
        assertEquals("Porch lights by t", strand.getName());
        assertArrayEquals(bytes(0x41, 7, 30, 0, 0, 0), frames.get(last - 2));
        // The five-digit unlock code goes out as only its first four characters, behind a leading
        // 3 and closed with 0. The pin frame has the same shape behind a 6, and the strand keeps
        // the pin.
        assertArrayEquals(bytes(3, '1', '2', '3', '4', 0), frames.get(last - 1));
        assertArrayEquals(bytes(6, '4', '3', '2', '1', 0), frames.get(last));
        assertEquals("4321", strand.getPin());

        List<String> lengths = new ArrayList<>();
        int colorWrites = 0;
        // Writes are sorted by characteristic: each LENGTH payload is kept as text, and writes to
        // any of the COLOR characteristics are only counted.
        for (StandInStrand.Write write : strand.getWrites()) {
            if (write.uuid.equals(StandInStrand.LENGTH)) {
                lengths.add(Arrays.toString(write.value));
            } else if (Arrays.asList(StandInStrand.COLOR).contains(write.uuid)) {
                colorWrites++;
            }
        }
        assertEquals("[[44, 1], [0, 2]]", lengths.toString());
        assertEquals(512, strand.getLength());
        assertEquals(9, colorWrites);
        assertArrayEquals(new int[]{0xFFFFFF, 0, 0, 0, 0, 0, 0, 0x123456}, strand.getColors());
    }

    /**
     * Every device built here has the same address and the name Porch, so the scan record is the
     * only thing that differs between checks.
     */
    private static ZaldedexAvailableDevice advertised(byte[] scanRecord) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:01");
        shadowOf(device).setName("Porch");
        return new ZaldedexAvailableDevice(new RigAvailableDeviceData(device, -60, scanRecord, 0));
    }

    /** A complete list of 128-bit uuids, each little-endian. */
    private static byte[] uuids128(UUID... uuids) {
        // Two header bytes plus 16 bytes per uuid, so one uuid gives 18 bytes.
        ByteBuffer list = ByteBuffer.allocate(2 + 16 * uuids.length).order(ByteOrder.LITTLE_ENDIAN);
        // The length byte counts the type byte and the uuid bytes but not itself: 17 for one uuid,
        // 33 for two.
        list.put((byte) (1 + 16 * uuids.length)).put((byte) 0x07);
        for (UUID uuid : uuids) {
            // The low half is written before the high half, both little-endian, so each uuid's 16
            // bytes come out in reverse of their usual order.
            list.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        }
        return list.array();
    }

    /**
     * The parts are joined back to back in argument order, the way advertising structures follow
     * one another in a scan record.
     */
    private static byte[] record(byte[]... parts) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            record.write(part, 0, part.length);
        }
        return record.toByteArray();
    }

    /**
     * The cast keeps the low 8 bits, so callers can write unsigned literals: 0xFF becomes -1 and
     * 0x9B becomes -101.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }
}
