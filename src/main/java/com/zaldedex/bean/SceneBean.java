/*
 * Holds one lighting scene: its id and name, a list of colors, an effect, a direction, speed,
 * brightness, a locked flag, and an attached song or music id. A scene can be built blank, from
 * the current row of a database cursor, from a parcel, or as a copy of another scene. Each
 * constructor first sets the same defaults and then overwrites them with the source's values, so
 * any field the source lacks keeps its default. The parcel constructor must read the fields in
 * exactly the order writeToParcel writes them.
 */
package com.zaldedex.bean;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanviro.libZaldedex.ZaldedexTypes.LpyDirectionEnum;
import com.lanviro.libZaldedex.ZaldedexTypes.LpyEffectEnum;
import com.zaldedex.util.AppConstants;

import java.util.ArrayList;

public class SceneBean implements Parcelable {
    public static final Creator<SceneBean> CREATOR = new Creator<SceneBean>() {
        @Override
        public SceneBean createFromParcel(Parcel in) {
            return new SceneBean(in);
        }

        @Override
        public SceneBean[] newArray(int size) {
            return new SceneBean[size];
        }
    };
    /**
     * MAX_COLOR_IN_SCENE is only the starting capacity; nothing here limits how many entries
     * callers add.
     */
    private ArrayList<Integer> mColorArrayList;
    private Effect mEffect;
    private long mId;
    private LpyDirectionEnum mLpyDirectionEnum;
    private String mSceneName;
    private int mSpeed;
    private String musicId;
    private SongsBean songsBean;
    private int mBrightness;
    /**
     * Kept as an int read from the locked column; 0 unless the source gives another value.
     */
    private int mLocked;

    public SceneBean() {
        mBrightness = AppConstants.DEFAULT_SCENE_BRIGHTNESS;
        mSpeed = AppConstants.DEFAULT_SCENE_SPEED;
        mColorArrayList = new ArrayList<>(AppConstants.MAX_COLOR_IN_SCENE);
        mEffect = new Effect();
        mLpyDirectionEnum = LpyDirectionEnum.LpyDirection_Forward;
        mLocked = 0;
    }

    /**
     * Reads the cursor's current row, so the caller must position it first; getColumnIndexOrThrow
     * throws IllegalArgumentException if any expected column is missing.
     */
    public SceneBean(Cursor cursor) {
        mBrightness = AppConstants.DEFAULT_SCENE_BRIGHTNESS;
        mSpeed = AppConstants.DEFAULT_SCENE_SPEED;
        mColorArrayList = new ArrayList<>(AppConstants.MAX_COLOR_IN_SCENE);
        mEffect = new Effect();
        mLpyDirectionEnum = LpyDirectionEnum.LpyDirection_Forward;
        mLocked = 0;
        mId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        mSceneName = cursor.getString(cursor.getColumnIndexOrThrow("scene_name"));
        int effect = cursor.getInt(cursor.getColumnIndexOrThrow("function"));
        mSpeed = cursor.getInt(cursor.getColumnIndexOrThrow("speed"));
        mBrightness = cursor.getInt(cursor.getColumnIndexOrThrow("brightness"));
        mLpyDirectionEnum = getDirection(cursor.getInt(cursor.getColumnIndexOrThrow("direction")));
        mLocked = cursor.getInt(cursor.getColumnIndexOrThrow("locked"));
        musicId = cursor.getString(cursor.getColumnIndexOrThrow("music"));
        // An effect number outside the names table keeps the default effect; for example, a value
        // of 10 against ten names leaves multi-ball.
        if (effect >= 0 && effect < Effect.sEffectsNames.length) {
            mEffect.setLpyEffectEnum(LpyEffectEnum.getLpyEffectEnum(effect));
        }
        // colors are stored in columns color1..color8; a 0 marks the end of the list
        for (int i = 1; i <= AppConstants.MAX_COLOR_IN_SCENE; i++) {
            // Because 0 ends the list, a stored color of 0 can never be part of a scene. For
            // example, color1 = red, color2 = blue and color3 = 0 give two entries, and the
            // columns after color3 are not read.
            int color = cursor.getInt(cursor.getColumnIndexOrThrow("color" + i));
            if (color == 0) {
                break;
            }
            mColorArrayList.add(color);
        }
    }

    public SceneBean(Parcel in) {
        mBrightness = AppConstants.DEFAULT_SCENE_BRIGHTNESS;
        mSpeed = AppConstants.DEFAULT_SCENE_SPEED;
        mColorArrayList = new ArrayList<>(AppConstants.MAX_COLOR_IN_SCENE);
        mEffect = new Effect();
        mLpyDirectionEnum = LpyDirectionEnum.LpyDirection_Forward;
        mLocked = 0;
        mId = in.readLong();
        mSceneName = in.readString();
        mSpeed = in.readInt();
        mBrightness = in.readInt();
        // readList appends into the empty list created above.
        in.readList(mColorArrayList, Integer.class.getClassLoader());
        mEffect = in.readParcelable(Effect.class.getClassLoader());
        // Maps the direction ordinal written by writeToParcel straight back through values().
        mLpyDirectionEnum = LpyDirectionEnum.values()[in.readInt()];
        // The song may be null; writeParcelable records a null marker and readParcelable returns
        // null for it.
        songsBean = in.readParcelable(SongsBean.class.getClassLoader());
        musicId = in.readString();
        mLocked = in.readInt();
    }

    public SceneBean(SceneBean source) {
        mBrightness = AppConstants.DEFAULT_SCENE_BRIGHTNESS;
        mSpeed = AppConstants.DEFAULT_SCENE_SPEED;
        mColorArrayList = new ArrayList<>(AppConstants.MAX_COLOR_IN_SCENE);
        mEffect = new Effect();
        mLpyDirectionEnum = LpyDirectionEnum.LpyDirection_Forward;
        mLocked = 0;
        this.mId = source.mId;
        this.mSceneName = source.mSceneName;
        this.mSpeed = source.mSpeed;
        this.mBrightness = source.mBrightness;
        // A new list and a new Effect mean that edits to the copy's colors or effect leave the
        // source untouched; the SongsBean is still shared by reference.
        this.mColorArrayList = new ArrayList<>(source.mColorArrayList);
        this.mEffect = new Effect(source.mEffect);
        this.mLpyDirectionEnum = source.mLpyDirectionEnum;
        this.songsBean = source.songsBean;
        this.musicId = source.musicId;
        this.mLocked = source.mLocked;
    }

    public int getBrightness() {
        return mBrightness;
    }

    /**
     * Returns the scene's own list, not a copy, so callers that edit it change the scene.
     */
    public ArrayList<Integer> getColorArrayList() {
        return mColorArrayList;
    }

    /**
     * Maps a stored number to the direction with that ordinal; any value that matches no ordinal,
     * such as -1, falls back to Forward.
     */
    private LpyDirectionEnum getDirection(int direction) {
        for (LpyDirectionEnum lpyDirectionEnum : LpyDirectionEnum.values()) {
            if (lpyDirectionEnum.ordinal() == direction) {
                return lpyDirectionEnum;
            }
        }
        return LpyDirectionEnum.LpyDirection_Forward;
    }

    public SongsBean getSongsBean() {
        return this.songsBean;
    }

    public void setSongsBean(SongsBean songsBean) {
        this.songsBean = songsBean;
    }

    public Effect getEffect() {
        return mEffect;
    }

    public long getId() {
        return mId;
    }

    public LpyDirectionEnum getLpyDirectionEnum() {
        return mLpyDirectionEnum;
    }

    public String getSceneName() {
        return mSceneName;
    }

    public int getSpeed() {
        return mSpeed;
    }

    public int getLocked() {
        return mLocked;
    }

    public void setBrightness(int brightness) {
        mBrightness = brightness;
    }

    public void setLocked(int locked) {
        mLocked = locked;
    }

    public void setId(long id) {
        mId = id;
    }

    public void setLpyDirectionEnum(LpyDirectionEnum lpyDirectionEnum) {
        mLpyDirectionEnum = lpyDirectionEnum;
    }

    public void setSceneName(String sceneName) {
        mSceneName = sceneName;
    }

    public void setSpeed(int speed) {
        mSpeed = speed;
    }

    /**
     * The order must match the Parcel constructor: id, name, speed, brightness, colors, effect,
     * direction ordinal, song, music id, locked.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(mId);
        parcel.writeString(mSceneName);
        parcel.writeInt(mSpeed);
        parcel.writeInt(mBrightness);
        parcel.writeList(mColorArrayList);
        parcel.writeParcelable(mEffect, 0);
        parcel.writeInt(mLpyDirectionEnum.ordinal());
        parcel.writeParcelable(songsBean, 0);
        parcel.writeString(musicId);
        parcel.writeInt(mLocked);
    }

    public int describeContents() {
        return 0;
    }

    public String getMusicId() {
        return musicId;
    }

    public void setMusicId(String musicId) {
        this.musicId = musicId;
    }
}
