/*
 * Sizes and command codes for the strip's control protocol; ZaldedexControl puts a code in byte 0
 * of a buffer of LPY_COMMAND_LEN bytes.
 */
package com.lanviro.libZaldedex;

public class ZaldedexCommands {
    /**
     * ZaldedexControl allocates every command buffer at this size and leaves the unused bytes
     * zero.
     */
    public static final int LPY_COMMAND_LEN = 6;
    public static final int LPY_COMMAND_SET_NAME_LEN = 19;
    public static final int MAXIMUM_COLORS = 8 ;
    public static final int MAXIMUM_ZALDEDEX_PIXELS = 512;

    /**
     * Codes start from 0x00, 0x20 and 0x40, plus 0xFD to 0xFF. ZaldedexControl casts cmd() to a
     * byte, so codes above 0x7F are sent as negative Java bytes with the same bit pattern.
     */
    public enum LedStripCommandEnum {
        Cmd_SetStripLength(0),
        Cmd_SetNumberOfStrips(1),
        Cmd_Lock(2),
        Cmd_Unlock(3),
        Cmd_GetLockStatus(4),
        Cmd_SetName(5),
        Cmd_SetPin(6),
        Cmd_SetDefaultEffect(7),

        Cmd_EffectRun (0x20),
        Cmd_EffectAddColor(0x21),
        Cmd_EffectSelect(0x22),
        Cmd_EffectSpeed (0x23),
        Cmd_EffectBrightness(0x24),
        Cmd_EffectCustomParameters(0x25),
        Cmd_EffectResetColors (0x26),
        Cmd_EffectSetColor (0x27),
        Cmd_EffectRemoveColor(0x28),
        Cmd_EffectReplaceColor(0x29),
        Cmd_EffectDirection(0x2A),
        Cmd_EffectSaveCurrentSetup(0x2B),

        Cmd_SetTime (0x40),
        Cmd_SetOnTime(0x41),
        Cmd_SetOffTime(0x42),
        Cmd_GetOnTime(0x43),
        Cmd_GetOffTime(0x44),

        Cmd_StrandOn(0xFD),
        Cmd_StrandOff(0xFE),

        Cmd_ResetIntoBootloader(0xFF);

        private int mCmd;

        LedStripCommandEnum(int cmd){
            mCmd = cmd;
        }

        public int cmd(){
            return mCmd;
        }
    }
}
