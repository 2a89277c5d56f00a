/*
 * Enums shared across the library for strand type, direction, effects, device effect slots and
 * music visualizer settings.
 */
package com.lanviro.libZaldedex;

public class ZaldedexTypes {
    public enum LpyStrandTypeEnum {
        LpyStrandType_HighVoltage,
        LpyStrandType_LowVoltage,
        LpyStrandType_Unknown
    }

    public enum LpyDirectionEnum {
        LpyDirection_Forward,
        LpyDirection_Reverse
    }

    /**
     * Several constants carry effect codes that differ from their ordinals, e.g.
     * LpyEffect_FadeSingle has ordinal 4 and code 6.
     */
    public enum LpyEffectEnum {
        LpyEffect_SolidColor(0),
        LpyEffect_Stack(2),
        LpyEffect_MultiBall(3),
        LpyEffect_TriColor(4),
        LpyEffect_FadeSingle(6),
        LpyEffect_FadeRainbow(5),
        LpyEffect_FadeMultiLed(11),
        LpyEffect_Twinkle(7),
        LpyEffect_CrossWave(8),
        LpyEffect_RandomColor(10);

        private final int mEffect;

        LpyEffectEnum(int effect) {
            mEffect = effect;
        }

        public int effect() {
            return mEffect;
        }

        /**
         * Looks up by declaration position, not by effect code: getLpyEffectEnum(6) returns
         * LpyEffect_FadeMultiLed, whose code is 11. Positions outside 0 to 9 fall back to
         * LpyEffect_SolidColor.
         */
        public static LpyEffectEnum getLpyEffectEnum(int pos) {
            for (LpyEffectEnum lee : LpyEffectEnum.values()) {
                if (lee.ordinal() == pos) {
                    return lee;
                }
            }

            return LpyEffect_SolidColor;
        }
    }

    /**
     * Ordinals run from 0 to 15 in declaration order, and the LpyEffectEnum codes equal them, e.g.
     * LpyDeviceEffect_Stack is ordinal 2 and LpyEffect_Stack has code 2. LpyDeviceEffect_Count's
     * ordinal, 15, equals the number of constants before it.
     */
    public enum LpyDeviceEffectEnum {
        LpyDeviceEffect_SolidColor,
        LpyDeviceEffect_PresentSelector,
        LpyDeviceEffect_Stack,
        LpyDeviceEffect_MultiBall,
        LpyDeviceEffect_TriColor,
        LpyDeviceEffect_Fade,
        LpyDeviceEffect_FadeSingle,
        LpyDeviceEffect_Twinkle,
        LpyDeviceEffect_CrossWave,
        LpyDeviceEffect_Timer,
        LpyDeviceEffect_RandomColor,
        LpyDeviceEffect_FadeMultiLed,
        LpyDeviceEffect_Reserved,
        LpyDeviceEffect_MusicVisualizer,
        LpyDeviceEffect_Combo,
        LpyDeviceEffect_Count
    }

    public enum LpyMusicVisualizerPropertyEnum {
        LpyMusicVisualizerProperty_SetMode,
        LpyMusicVisualizerProperty_SetCurrentPower,
        LpyMusicVisualizerProperty_SetIntensity,
        LpyMusicVisualizerProperty_SetThreshold,
        LpyMusicVisualizerProperty_UseIntensity
    }

    public enum LpyMusicVisualizerModeEnum {
        LpyMusicVisualizerMode_Intensity,
        LpyMusicVisualizerMode_Bar,
        LpyMusicVisualizerMode_Kick
    }

    public enum LpyKickModeIntensityEnum {
        LpyKickModeIntensity_Disable,
        LpyKickModeIntensity_Enable
    }
}
