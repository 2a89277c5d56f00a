/*
 * Lets the user switch two app settings, firmware update requirement and auto connect, and leave
 * the screen. Each switch starts from its stored preference and writes the new value as soon as it
 * is toggled, so there is no separate save step. Both the done and connect buttons only go back
 * through the host activity.
 */
package com.zaldedex;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.zaldedex.preferences.AppPreferences;

public class DeviceOptionsFragment extends BaseFragment {

    private Switch requireUpdateSwitch;
    private Switch autoConnectSwitch;
    private Button doneButton;
    private Button connectButton;

    /**
     * Private, so newInstance is the only way to build it.
     */
    private DeviceOptionsFragment(){}

    public static DeviceOptionsFragment newInstance(){return new DeviceOptionsFragment();}

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device_options, container, false);
    }

    @Override
    protected void initViews(View v) {
        requireUpdateSwitch = v.findViewById(R.id.device_options_require_update_switch);
        autoConnectSwitch = v.findViewById(R.id.device_options_auto_connect_switch);
        doneButton = v.findViewById(R.id.device_options_btn_done);
        connectButton = v.findViewById(R.id.device_options_btn_connect);

        // The stored state is set before the listener is attached, so loading it does not write
        // the preference back.
        requireUpdateSwitch.setChecked(AppPreferences.INSTANCE.getBoolean("require_firmware_update"));
        requireUpdateSwitch.setOnCheckedChangeListener(requireUpdateSwitchListener);

        autoConnectSwitch.setChecked(AppPreferences.INSTANCE.getBoolean("auto_connect"));
        autoConnectSwitch.setOnCheckedChangeListener(autoConnectSwitchListener);

        doneButton.setOnClickListener(doneButtonListener);
        // Connect shares the done listener, so both buttons only go back.
        connectButton.setOnClickListener(doneButtonListener);
    }

    /**
     * Each toggle is written at once under its key; leaving the screen does not undo it.
     */
    private final CompoundButton.OnCheckedChangeListener requireUpdateSwitchListener  = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            AppPreferences.INSTANCE.setBoolean("require_firmware_update", isChecked);
        }
    };

    private final CompoundButton.OnCheckedChangeListener autoConnectSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            AppPreferences.INSTANCE.setBoolean("auto_connect", isChecked);
        }
    };

    private final View.OnClickListener doneButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Leaves the screen through the host activity's normal back handling.
            mZaldedexActivity.onBackPressed();
        }
    };
}
