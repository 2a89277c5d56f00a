/*
 * Wraps one lighting effect value from the library's effect enum, writes it to a parcel as its
 * ordinal, and maps any effect to a display name. sEffectsNames is indexed by enum ordinal, so its
 * order must match the enum's declaration order, and an ordinal of 10 or more throws. A new Effect
 * holds the multi-ball effect.
 */
package com.zaldedex.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanviro.libZaldedex.ZaldedexTypes;

public class Effect implements Parcelable {
    public static final Parcelable.Creator<Effect> CREATOR;
    public static final String[] sEffectsNames;

    static {
        // Ten names in enum ordinal order; SceneBean also uses this length as the valid range for
        // the effect numbers it stores.
        sEffectsNames = new String[]{"Solid Colors", "Stack", "Multi-Ball", "Tri-Color", "Single Fade", "Rainbow Fade", "Multi Fade", "Twinkle", "Crosswave", "Random"};
        CREATOR = new Parcelable.Creator<Effect>() {
            public Effect createFromParcel(Parcel parcel) {
                return new Effect(parcel);
            }

            public Effect[] newArray(int size) {
                return new Effect[size];
            }
        };
    }

    private ZaldedexTypes.LpyEffectEnum mLpyEffectEnum;

    public Effect() {
        mLpyEffectEnum = ZaldedexTypes.LpyEffectEnum.LpyEffect_CrossWave;
        mLpyEffectEnum = ZaldedexTypes.LpyEffectEnum.LpyEffect_MultiBall;
    }

    public Effect(Effect effect) {
        mLpyEffectEnum = ZaldedexTypes.LpyEffectEnum.LpyEffect_CrossWave;
        mLpyEffectEnum = effect.mLpyEffectEnum;
    }

    public Effect(Parcel in) {
        mLpyEffectEnum = ZaldedexTypes.LpyEffectEnum.LpyEffect_CrossWave;
        // Expects the ordinal that writeToParcel wrote and converts it back through the library's
        // getLpyEffectEnum.
        mLpyEffectEnum = ZaldedexTypes.LpyEffectEnum.getLpyEffectEnum(in.readInt());
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Uses its argument rather than this object's effect, so it works as a name lookup for any
     * effect value.
     */
    public String getEffectName(ZaldedexTypes.LpyEffectEnum lpyEffectEnum) {
        return sEffectsNames[lpyEffectEnum.ordinal()];
    }

    public ZaldedexTypes.LpyEffectEnum getLpyEffectEnum() {
        return mLpyEffectEnum;
    }

    public void setLpyEffectEnum(ZaldedexTypes.LpyEffectEnum lpyEffectEnum) {
        mLpyEffectEnum = lpyEffectEnum;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(mLpyEffectEnum.ordinal());
    }
}
