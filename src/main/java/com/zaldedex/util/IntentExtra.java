package com.zaldedex.util;

/**
 * This interface holds various intent extra key values
 */
public interface IntentExtra {

    /**
     * Key value for sending position.
     */
    String POSITION = "position";


    /**
     * Key value for sending scene_bean.
     */
    String SCENE_BEAN = "scene_bean";

    /**
     * Key value for sending scene_row_position.
     */
    String SCENE_ROW_POSITION = "scene_row_position";

    /**
     * Key value for strand length
     */
    String STRAND_LENGTH = "strand_length";

    /**
     * Key value for strand name
     */
    String STRAND_NAME = "strand_name";

    /**
     * Key value for Color in int
     */
    String COLOR = "color";


}
