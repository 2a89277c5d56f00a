package com.zaldedex.util;

/**
 * This class holds various constants.
 */
public class AppConstants {

    /**
     * Each scene holds exactly this many color slots. This count matches the columns color1 to
     * color8, the zero padding in setSceneChangesInDB and the device's MAXIMUM_COLORS slots that
     * sendColorsToDevice fills. Changing it alone would break the database schema and the device
     * color slots.
     */
    public static final int MAX_COLOR_IN_SCENE = 8;

    /**
     * specifies max scene allowed to store in database.
     */
    public static final int MAX_SCENE = 24;
    /**
     * Specifies from where the dialog click event is required to handle i.e from the lock icon of the adapter
     */
    public static final String FROM_ADAPTER_LOCK_ICON = "from_adapter_lock_icon";

    /**
     * Specifies from where the dialog click event is required to handle i.e from the connect icon of the adapter
     */
    public static final String FROM_ADAPTER_CONNECT = "from_adapter_connect_icon";

    /**
     * Specifies from where the dialog click event is required to handle i.e from SceneMainFragment
     */
    public static final String FROM_SCENE_MAIN_FRAGMENT = "from_scene_main_fragment";

    /**
     * Specifies from where the dialog click event is required to handle i.e from SceneColorMainFragment
     */
    public static final String FROM_SCENE_COLOR_MAIN_FRAGMENT = "from_scene_color_main_fragment";

    /**
     * Min length for names.
     */
    public static final int MIN_NAME_LENGTH = 3;

    /**
     * specifies max color to store in quick color database
     */
    public static final int MAX_QUICK_COLORS = 15;
    /**
     * Specifies that the event comes from the passcode entry.
     */
    public static final String FROM_ENTER_PASSCODE = "from_enter_passcode";

    /**
     * Search time for strands.
     */
    public static final int SEARCH_TIME_FOR_STRANDS = 5000;

    /**
     * Min length for strand name
     */
    public static final int MIN_STRAND_NAME_LENGTH = 1;

    /**
     * Initial scene position value.
     */
    public static final int DEFAULT_SCENE_POSITION = 1;

    /**
     * Initial scene speed value.
     */
    public static final int DEFAULT_SCENE_SPEED = 50;

    /**
     * Initial scene brightness value.
     */
    public static final int DEFAULT_SCENE_BRIGHTNESS = 100;

    /**
     * Initial Color value.
     */
    public static final int DEFAULT_COLOR_VALUE = 0;

    /**
     * Specifies minimum delay millis between running two pseudo threads while setting colors
     */
    public static final long MIN_DELAY_MILLIS_FOR_STRAND = 100;

}
