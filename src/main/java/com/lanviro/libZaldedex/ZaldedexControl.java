/*
 * Builds command packets for one strip and hands each to the device's characteristic writer. Each
 * command method allocates an LPY_COMMAND_LEN buffer, sets the command code in byte 0 and passes
 * the buffer to writeControlData, which writes it to the control-point characteristic given at
 * construction.
 */
package com.lanviro.libZaldedex;

import android.bluetooth.BluetoothGattCharacteristic;

public class ZaldedexControl {

    private IZaldedexDevice mZaldedexDevice;
    private BluetoothGattCharacteristic mControlPoint;

    public ZaldedexControl(IZaldedexDevice lpyDevice, BluetoothGattCharacteristic controlChar) {
        mZaldedexDevice = lpyDevice;
        mControlPoint = controlChar;
    }

    public void runEffect() {
        LLog.i("__runEffect__");
        byte[] data = new byte[ZaldedexCommands.LPY_COMMAND_LEN];
        data[0] = (byte) ZaldedexCommands.LedStripCommandEnum.Cmd_EffectRun.cmd();
        writeControlData(data);
    }

    public void setEffectCustomParameters(byte[] customData) {
        LLog.i("__setEffectCustomParameters__");
        byte[] data = new byte[ZaldedexCommands.LPY_COMMAND_LEN];

        // command byte and length byte precede the custom data
        if (customData.length + 2 > ZaldedexCommands.LPY_COMMAND_LEN) {
            LLog.i("Custom parameter data is too long");
            return;
        }

        data[0] = (byte) ZaldedexCommands.LedStripCommandEnum.Cmd_EffectCustomParameters.cmd();
        // The layout is code, length, then the bytes, e.g. two bytes a, b give {0x25, 2, a, b, 0,
        // 0}.
        data[1] = (byte)customData.length;
        System.arraycopy(customData, 0, data, 2, customData.length);
        writeControlData(data);

    }

    public void strandOn() {
        LLog.i("__strandOnWithStrand__");
        byte[] data = new byte[ZaldedexCommands.LPY_COMMAND_LEN];
        data[0] = (byte)ZaldedexCommands.LedStripCommandEnum.Cmd_StrandOn.cmd();
        writeControlData(data);
    }

    public void strandOff() {
        LLog.i("__strandOffWithStrand__");
        byte[] data = new byte[ZaldedexCommands.LPY_COMMAND_LEN];
        data[0] = (byte)ZaldedexCommands.LedStripCommandEnum.Cmd_StrandOff.cmd();
        writeControlData(data);
    }

    public void setDefault() {
        LLog.i("__setDefault__");
        byte[] data = new byte[ZaldedexCommands.LPY_COMMAND_LEN];
        data[0] = (byte)ZaldedexCommands.LedStripCommandEnum.Cmd_EffectSaveCurrentSetup.cmd();
        writeControlData(data);
    }

    /**
     * This is public, so callers can send any raw buffer; its length is not checked against
     * LPY_COMMAND_LEN.
     */
    public void writeControlData(byte[] data) {
        LLog.i("__writeControlData__");
        mZaldedexDevice.writeDataToCharacteristic(mControlPoint, data);
    }

}
