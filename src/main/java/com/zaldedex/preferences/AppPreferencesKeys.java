package com.zaldedex.preferences;

public interface AppPreferencesKeys {

    /**
     * The stored key text differs from the constant name. Changing the text would orphan values
     * already saved under the old key.
     */
    String LAST_SELECTED_SCENE_ID = "last_selected_color_index";

    String AUTO_CONNECT = "auto_connect";

    /**
     * Key of the flag that enables the firmware update check.
     */
    String REQUIRE_FIRMWARE_UPDATE = "require_firmware_update";
}
