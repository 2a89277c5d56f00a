/*
 * Shows the Zaldedex devices that a Bluetooth scan finds, together with those already connected,
 * and drives connection, passcode entry, auto-connect, firmware updates and bootloader recovery
 * from one refresh routine. Every scan and connection callback from the manager observer goes
 * through update(), which posts updateUi to the UI thread. updateUi rebuilds the shared device
 * list, then either connects a bootloader device in recovery mode or starts programming the first
 * eligible connected device. A chain of AlertDialogs sets the hardware type and the update or
 * recovery mode flags that later refreshes act on. The firmware manager reports progress and
 * completion back through the observer methods, and the last of these, didFinishUpdate, clears the
 * in-progress device so that refreshes resume.
 */
package com.zaldedex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldedex.adapters.DeviceListAdapter;
import com.zaldedex.dialog.AppDialog;
import com.zaldedex.dialog.DialogActionListener;
import com.zaldedex.preferences.AppPreferences;
import com.zaldedex.util.AppConstants;
import com.zaldedex.util.AppUtilMethods;
import com.lanviro.libZaldedex.ZaldedexAvailableDevice;
import com.lanviro.libZaldedex.ZaldedexDevice;
import com.lanviro.libZaldedex.ZaldedexManager;
import com.lanviro.libZaldedex.ZaldedexManagerObserver;
import com.lanviro.libZaldedex.ZaldedexTypes;
import com.lanviro.rigablue.IRigFirmwareUpdateManagerObserver;
import com.lanviro.rigablue.util.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists Zaldedex devices found by scanning and those already connected, auto-connects, and runs
 * firmware updates and bootloader recovery. It also acts as the firmware update observer, so
 * progress and finish callbacks land here.
 */
public class DeviceListFragment extends BaseFragment implements IRigFirmwareUpdateManagerObserver {
    /**
     * Set in onResume and used to start programming, keep the screen on and post progress redraws,
     * so those calls depend on onResume having run.
     */
    private MainActivity mParentActivity;
    private ListView mListViewAvailable;
    private Button mDoneButton;
    private Button mRecoveryButton;
    private Button mScenesButton;
    private Button mOptionsButton;
    private TextView mRecoveryInfoTextView;
    private LinearLayout mRecoveryLayout;
    private Dialog mSettingsDialog;
    private AlertDialog alertDialogFirmwareUpdate;
    private AlertDialog alertDialogHardwareType;
    private AlertDialog alertDialogRecoveryQuestion;
    private AlertDialog alertDialogRecoveryWarning;
    private AlertDialog alertDialogWarning;
    private DeviceListAdapter mDeviceListAdapter;
    /**
     * Holds ZaldedexAvailableDevice and ZaldedexDevice objects together, with available devices
     * first and connected devices after them. The adapter receives this same list in onCreate, so
     * updateUi clears and refills it in place instead of replacing it.
     */
    private List<Object> mLumenDevices;
    /**
     * Non-null only while a device is being programmed. While it is set, update() drops refreshes
     * and a discovery timeout does not restart the scan.
     */
    private ZaldedexDevice mZaldedexDeviceBeingUpdated;
    /**
     * The last progress value that was handled; -1 means none yet, and didFinishUpdate resets it
     * to -1.
     */
    private int mLastProgressIndication = -1;
    /**
     * Passed to startFirmwareUpdate. It is 1 or 2 and comes from the device's strand type or from
     * a hardware choice dialog.
     */
    private int mHardwareType = 1;
    /**
     * Counts consecutive refreshes that found no devices at all; updateUi resets it whenever it
     * rebuilds the list.
     */
    private int mCountBeforeUpdatingList;
    /**
     * Counts refreshes up to 4, and at 4 the recovery layout appears.
     */
    private int mCountBeforeShowingRecoveryButton;
    /**
     * The device the adapter may auto-connect, compared by reference in deviceShouldAutoConnect.
     */
    private ZaldedexAvailableDevice autoConnectCandidate;
    /**
     * Read from the "auto_connect" preference on each resume and cleared once an auto-connect
     * begins.
     */
    private boolean shouldAutoConnect;
    private boolean mStoppedSearchingForLumenplays; //set when searching stops to connect to a bootloader device in recovery mode
    private boolean mRecoveryModeEnabled;
    private boolean mFirmwareUpdateModeEnabled;
    private ZaldedexManager mZaldedexManager;

    /**
     * Use this factory method to create a new DeviceListFragment.
     *
     * @return A new instance of fragment DeviceListFragment.
     */
    public static DeviceListFragment newInstance(ZaldedexManager manager) {
        // The manager must come in through this method, because the constructor is private and is
        // the only place mZaldedexManager is assigned.
        DeviceListFragment fragment = new DeviceListFragment(manager);
        return fragment;
    }

    private DeviceListFragment(ZaldedexManager manager){
        mZaldedexManager = manager;
    }

    private void dismissSettingsDialog() {
        if (mSettingsDialog != null && mSettingsDialog.isShowing()) {
            mSettingsDialog.dismiss();
        }
        // The reference is cleared even when the dialog was already hidden, so
        // performZaldedexSearchAction can show it again.
        mSettingsDialog = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list is created before the adapter because the adapter is handed this exact list to
        // display.
        if (mLumenDevices == null)
            mLumenDevices = new ArrayList<>();

        if (mDeviceListAdapter == null)
            mDeviceListAdapter = new DeviceListAdapter(mApplicationContext, mZaldedexActivity, mLumenDevices, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_device_list, container, false);
    }

    @Override
    protected void initViews(View rootView) {
        mDoneButton = rootView.findViewById(R.id.btn_done);
        mRecoveryButton = rootView.findViewById(R.id.recovery_button);
        mScenesButton = rootView.findViewById(R.id.scenes_button);
        mOptionsButton = rootView.findViewById(R.id.options_button);
        mRecoveryInfoTextView = rootView.findViewById(R.id.recovery_textview);
        mRecoveryLayout = rootView.findViewById(R.id.layout_recovery_mode);
        // A new view starts with the recovery layout hidden, so the count starts again too.
        mCountBeforeShowingRecoveryButton = 0;
        mListViewAvailable = rootView.findViewById(R.id.lv_devices);

        // The scenes button stays invisible until a connect callback or a refresh that finds a
        // connected device makes it visible.
        mScenesButton.setOnClickListener(this);
        mScenesButton.setVisibility(View.INVISIBLE);
        mOptionsButton.setOnClickListener(this);
        mListViewAvailable.setAdapter(mDeviceListAdapter);

        // Registering here means callbacks can arrive before onResume starts a search;
        // performZaldedexSearchAction registers the same observer again.
        mZaldedexManager.setObserver(mZaldedexManagerObserver);

        mDoneButton.setOnClickListener(this);
        mRecoveryButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the preference has never been written, auto-connect is on.
        shouldAutoConnect = AppPreferences.INSTANCE.getBoolean("auto_connect", true);
        // The hosting activity must be a MainActivity. This fragment becomes the firmware update
        // observer again on every resume.
        mParentActivity = (MainActivity) getActivity();
        mParentActivity.getRigFirmwareUpdateManager().setObserver(this);
        performZaldedexSearchAction();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Each dialog is dismissed and its reference cleared, so that the null checks in updateUi
        // and the show methods allow it to be shown again after resuming.
        dismissSettingsDialog();

        if (alertDialogWarning != null) {
            alertDialogWarning.dismiss();
            alertDialogWarning = null;
        }

        if (alertDialogFirmwareUpdate != null) {
            alertDialogFirmwareUpdate.dismiss();
            alertDialogFirmwareUpdate = null;
        }

        if (alertDialogRecoveryQuestion != null) {
            alertDialogRecoveryQuestion.dismiss();
            alertDialogRecoveryQuestion = null;
        }

        if (alertDialogRecoveryWarning != null) {
            alertDialogRecoveryWarning.dismiss();
            alertDialogRecoveryWarning = null;
        }

        if (alertDialogHardwareType != null) {
            alertDialogHardwareType.dismiss();
            alertDialogHardwareType = null;
        }

        // Scanning stops while the fragment is paused, and onResume restarts it through
        // performZaldedexSearchAction.
        mZaldedexManager.stopSearchingForLumenplays();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The done button and the scenes button lead to the same scene list screen.
            case R.id.btn_done:
            case R.id.scenes_button:
                SceneListFragment newFragment = SceneListFragment.newInstance(0);
                mZaldedexActivity.switchFragment(R.id.fl_container, newFragment, null, 0, R.anim.in_from_right, R.anim.out_to_left, 0, 0);
                break;
            case R.id.recovery_button:
                // The button toggles recovery mode. Turning it on goes through the question dialog
                // and then the hardware type dialog, while turning it off takes effect at once.
                if (!mRecoveryModeEnabled) {
                    showRecoveryAlertQuestionDialog();
                } else {
                    mRecoveryModeEnabled = false;
                    mRecoveryButton.setText(R.string.txt_btn_zaldedex_recovery_mode);
                    mRecoveryInfoTextView.setText(R.string.devicefrag_txt_zaldedex_missing);
                    // If a refresh in recovery mode had stopped the scan to connect a bootloader
                    // device, the scan must be restarted here or the list would stay frozen.
                    if (mStoppedSearchingForLumenplays) {
                        mStoppedSearchingForLumenplays = false;
                        performZaldedexSearchAction();
                    }
                }
                break;
            case R.id.options_button:
                DeviceOptionsFragment dof = DeviceOptionsFragment.newInstance();
                mZaldedexActivity.switchFragment(R.id.fl_container, dof, null, 0, R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);
                break;
        }
    }

    /**
     * Shown by updateUi for a connected device that needs new firmware. Answering yes only sets
     * the mode flag and the hardware type, and answering no disconnects the device.
     */
    private void showFirmwareUpdateQuestionDialog(final ZaldedexDevice device) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.txt_zaldedex_fw_update_title);
        alertDialogBuilder.setMessage(R.string.txt_zaldedex_fw_update_question);
        alertDialogBuilder.setPositiveButton(R.string.txt_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A device that is in its bootloader only gets an error message here, and the
                // update mode flag stays off.
                if (device.isInBootloader()) {
                    AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                    b.setTitle(R.string.txt_zaldedex_fw_update_error);
                    b.setMessage(R.string.txt_zaldedex_fw_update_in_bootloader);
                    b.show();
                } else {
                    ZaldedexTypes.LpyStrandTypeEnum strandType = device.getStrandType();

                    // A known strand type sets the hardware type directly, while an unknown type
                    // sends the user to the hardware choice dialog. A strand type not listed in
                    // the switch leaves mHardwareType at its previous value, which starts as 1.
                    if (!ZaldedexTypes.LpyStrandTypeEnum.LpyStrandType_Unknown.equals(strandType)) {
                        Log.v("Strand type", "Strand type is: " + strandType);
                        switch (strandType) {
                            case LpyStrandType_HighVoltage:
                                mHardwareType = 1;
                                break;
                            case LpyStrandType_LowVoltage:
                                mHardwareType = 2;
                                break;
                        }

                        mFirmwareUpdateModeEnabled = true;
                        showFirmwareUpdateWarningDialog();
                        alertDialogFirmwareUpdate = null;

                    } else {
                        showFirmwareUpdateHardwareTypeDialog();
                    }
                }
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.txt_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Disconnecting takes the device off the connected list, so later refreshes do not
                // offer the update for it again.
                mZaldedexManager.disconnectZaldedex(device);
                dialog.cancel();
                alertDialogFirmwareUpdate = null;
            }
        });
        alertDialogFirmwareUpdate = alertDialogBuilder.create();
        alertDialogFirmwareUpdate.show();
    }

    private void showFirmwareUpdateHardwareTypeDialog() {
        // The choice index maps to a hardware type: indexes 0 and 3 give type 1, and indexes 1 and
        // 2 give type 2. For example, picking the third entry (index 2) sets mHardwareType to 2.
        // The -1 argument means no entry starts selected.
        final String[] choices = new String[]{"Zaldedex Light Strings", "Zaldedex Color Splashers", "Zaldedex Pre-Lit Foliage", "Santa's Own Foliage"};
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.txt_zaldedex_hw_update_question);
        alertDialogBuilder.setSingleChoiceItems(choices, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                    case 3:
                        mHardwareType = 1;
                        break;
                    case 1:
                    case 2:
                        mHardwareType = 2;
                        break;
                }
                mFirmwareUpdateModeEnabled = true;
                showFirmwareUpdateWarningDialog();
                dialog.cancel();
                alertDialogHardwareType = null;
                alertDialogFirmwareUpdate = null;
            }
        });
        alertDialogHardwareType = alertDialogBuilder.create();
        alertDialogHardwareType.show();
    }

    private void showFirmwareUpdateWarningDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.txt_zaldedex_fw_update_title);
        alertDialogBuilder.setMessage(R.string.txt_zaldedex_fw_update_warning);
        alertDialogBuilder.setNeutralButton(R.string.txt_zaldedex_fw_update_neutral_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                alertDialogWarning = null;
            }
        });
        alertDialogWarning = alertDialogBuilder.create();
        alertDialogWarning.show();
    }

    /**
     * The first step of entering recovery mode. Answering yes opens the hardware type dialog,
     * which is where the mode is actually switched on.
     */
    private void showRecoveryAlertQuestionDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.txt_zaldedex_recovery_mode_title);
        alertDialogBuilder.setMessage(R.string.txt_zaldedex_recovery_mode_question);
        alertDialogBuilder.setPositiveButton(R.string.txt_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showRecoveryAlertHardwareTypeDialog();
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.txt_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                alertDialogRecoveryQuestion = null;
            }
        });
        alertDialogRecoveryQuestion = alertDialogBuilder.create();
        alertDialogRecoveryQuestion.show();
    }

    private void showRecoveryAlertHardwareTypeDialog() {
        final String[] choices = new String[]{"Zaldedex Light Strings", "Zaldedex Color Splashers", "Zaldedex Pre-Lit Foliage", "Santa's Own Foliage"};
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.txt_zaldedex_hw_update_question);
        alertDialogBuilder.setSingleChoiceItems(choices, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Same index mapping as the firmware hardware dialog: 0 and 3 give 1, and 1 and 2
                // give 2.
                switch (which) {
                    case 0:
                    case 3:
                        mHardwareType = 1;
                        break;
                    case 1:
                    case 2:
                        mHardwareType = 2;
                        break;
                }
                // From now on updateUi lists only bootloader devices and connects the first one it
                // finds.
                mRecoveryModeEnabled = true;
                mRecoveryButton.setText(R.string.txt_btn_zaldedex_recovery_mode_exit);
                mRecoveryInfoTextView.setText(R.string.txt_zaldedex_recovery_enabled);
                showRecoveryAlertWarningDialog();
                dialog.cancel();
                alertDialogHardwareType = null;
                alertDialogRecoveryQuestion = null;
            }
        });
        alertDialogHardwareType = alertDialogBuilder.create();
        alertDialogHardwareType.show();
    }

    private void showRecoveryAlertWarningDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.txt_zaldedex_recovery_mode_title);
        alertDialogBuilder.setMessage(R.string.txt_zaldedex_recovery_mode_start);
        alertDialogBuilder.setNeutralButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                alertDialogRecoveryWarning = null;
            }
        });
        alertDialogRecoveryWarning = alertDialogBuilder.create();
        alertDialogRecoveryWarning.show();
    }

    /**
     * Public so that other screens can restart scanning. With Bluetooth off, it shows at most one
     * settings prompt, guarded by mSettingsDialog, until dismissSettingsDialog clears it.
     */
    public void performZaldedexSearchAction() {
        if (AppUtilMethods.isBluetoothActive()) {
            mZaldedexManager.searchForLumenplays(AppConstants.SEARCH_TIME_FOR_STRANDS);
            // The observer is registered again after the search starts, in case another screen
            // replaced it while this fragment was away.
            mZaldedexManager.setObserver(mZaldedexManagerObserver);
            update();
        } else if (mSettingsDialog == null) {
            mSettingsDialog = AppDialog.createAndShowAlertDialog(
                    mZaldedexActivity,
                    getString(R.string.txt_dialog_app_title),
                    getString(R.string.txt_turn_on_bluetooth),
                    getString(R.string.txt_settings),
                    getString(R.string.txt_no),
                    new DialogActionListener() {
                        @Override
                        public void onClick(int item) {
                            // Item 0 is the settings button and opens the system Bluetooth
                            // settings. Any other item leaves this screen by popping the back
                            // stack.
                            if (item == 0) {
                                Intent intentOpenBluetoothSettings = new Intent();
                                intentOpenBluetoothSettings.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                                startActivity(intentOpenBluetoothSettings);
                            } else {
                                getFragmentManager().popBackStack();
                            }
                        }
                    });
        }
    }

    /**
     * Each callback logs and then refreshes through update(). Connect, disconnect and timeout
     * callbacks also restart the scan, so discovery keeps running.
     */
    private final ZaldedexManagerObserver mZaldedexManagerObserver = new ZaldedexManagerObserver() {
        @Override
        public void bluetoothNotSupported() {
            AndroidUtils.Logd();
            update();
        }

        @Override
        public void bluetoothPowerStateChanged(boolean bActive) {
            AndroidUtils.Logd();
            update();
        }

        @Override
        public void didConnectZaldedex() {
            AndroidUtils.Logd();
            // The callback may not be on the UI thread, so the view change is posted to it.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mScenesButton.setVisibility(View.VISIBLE);
                }
            });

            List<ZaldedexDevice> connectedDevices = mZaldedexManager.getConnectedDevices();
            // The first locked device opens the passcode screen and ends the loop. Unlocked
            // devices in the list before it, if not in their bootloader, get the stored effect
            // when one exists.
            for (ZaldedexDevice device : connectedDevices) {
                if (device.isLocked()) {
                    mZaldedexActivity.switchFragment(R.id.fl_container, EnterPasscodeFragment.newInstance(device, "from_adapter_connect_icon"), DeviceListFragment.this, 1, 0, 0, 0, 0);
                    break;
                } else {
                    if (!device.isInBootloader() && ZaldedexApplication.zaldedexEffect != null) {
                        AppUtilMethods.sendEffectToDevice(ZaldedexApplication.zaldedexEffect);
                    }
                }
            }
            update();
            // Scanning starts again after a connection so that other devices keep appearing.
            mZaldedexManager.searchForLumenplays(AppConstants.SEARCH_TIME_FOR_STRANDS);
        }

        @Override
        public void didDisconnectZaldedex() {
            AndroidUtils.Logd();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mScenesButton.setVisibility(View.INVISIBLE);
                }
            });
            mZaldedexManager.searchForLumenplays(AppConstants.SEARCH_TIME_FOR_STRANDS);
            update();
        }

        @Override
        public void didRefresh() {
            AndroidUtils.Logd();
            update();
        }

        @Override
        public void discoveryFinished() {
            AndroidUtils.Logd();
            update();
        }

        @Override
        public void discoveryFinishedByTimeout() {
            AndroidUtils.Logd();
            // During programming the scan is not restarted, and discovery stays stopped until a
            // later callback or resume starts it.
            if (mZaldedexDeviceBeingUpdated != null) {
                AndroidUtils.Logd("ignore discovery timeout because and update is in progress");
            } else {
                mZaldedexManager.searchForLumenplays(AppConstants.SEARCH_TIME_FOR_STRANDS);
                update();
            }
        }
    };

    /**
     * Always run on the UI thread through update(). Its steps run in this order: button labels,
     * recovery counter, list rebuild, recovery connect, firmware update and auto-connect choice.
     */
    private final Runnable updateUi = new Runnable() {

        @Override
        public void run() {

            List<ZaldedexAvailableDevice> zaldedexAvailDevices = mZaldedexManager.getAvailableDevices();
            List<ZaldedexDevice> zaldedexConnectedDevices = mZaldedexManager.getConnectedDevices();

            if (zaldedexConnectedDevices.size() > 0) {
                mDoneButton.setText(R.string.txt_finished_connecting);
            } else {
                mDoneButton.setText(R.string.devicefrag_txt_skip);
            }

            //count four updates before showing the recovery layout
            if (mCountBeforeShowingRecoveryButton != 4) {
                mCountBeforeShowingRecoveryButton++;
                if (mCountBeforeShowingRecoveryButton >= 4) {
                    mRecoveryLayout.setVisibility(View.VISIBLE);
                    mCountBeforeShowingRecoveryButton = 4;
                }
            }

            //if no available or connected devices count two times before updating the UI
            if ((zaldedexAvailDevices.size() + zaldedexConnectedDevices.size()) == 0) {
                mCountBeforeUpdatingList++;
            }

            //don't update the list if nothing is on it and it hasn't fired two times, unless in recovery mode
            if (((zaldedexAvailDevices.size() + zaldedexConnectedDevices.size()) != 0 || mCountBeforeUpdatingList >= 2) || mRecoveryModeEnabled) {
                mCountBeforeUpdatingList = 0;

                // update connected and available device array
                mLumenDevices.clear();

                for (ZaldedexAvailableDevice lpAvailDevice : zaldedexAvailDevices) {
                    // Available devices are kept only when their bootloader state matches the
                    // mode. In normal mode bootloader devices are hidden, and in recovery mode
                    // only bootloader devices are shown.
                    if (mRecoveryModeEnabled == lpAvailDevice.isBootloaderDevice()) {
                        mLumenDevices.add(lpAvailDevice);
                    }
                }

                if (zaldedexConnectedDevices.size() > 0) {
                   mScenesButton.setVisibility(View.VISIBLE);
                }

                mLumenDevices.addAll(zaldedexConnectedDevices);
                mDeviceListAdapter.notifyDataSetChanged();
            }

            // The first available bootloader device stops the scan and is connected with the 2000
            // argument. The return skips the firmware and auto-connect steps for this pass.
            if (mRecoveryModeEnabled) {
                //once in recovery mode, connect to the zaldedex that is in the bootloader instead of doing all this stuff below
                for (ZaldedexAvailableDevice device : zaldedexAvailDevices) {
                    if (device.isBootloaderDevice()) {
                        mZaldedexManager.stopSearchingForLumenplays();
                        mStoppedSearchingForLumenplays = true;
                        mZaldedexManager.connectZaldedex(device, 2000);
                        return;
                    }
                }
            }

            // Connected devices are checked in the manager's order, and this loop decides both the
            // update question and the start of programming.
            for (ZaldedexDevice device : zaldedexConnectedDevices) {

                //If zaldedex is locked, stop here. The passcode has not been entered yet.
                if (device.isLocked()) {
                    // break, not continue, so no device after a locked one is checked on this
                    // pass.
                    break;
                }

                //skip devices whose firmware is already being programmed
                if (device.isFirmwareProgrammingInProgress()) {
                    continue;
                }

                ZaldedexApplication.FirmwareBinInfo firmwareBinInfo = ((ZaldedexApplication) getActivity().getApplication()).getFirmwareBinInfo();

                //ask the user whether to update when the device firmware needs updating
                if (AppUtilMethods.shouldFirmwareUpdate(device, firmwareBinInfo)) {
                    // Only one question dialog is shown at a time. It stays suppressed while its
                    // reference is set or once update mode is on.
                    if (!mFirmwareUpdateModeEnabled && alertDialogFirmwareUpdate == null) {
                        showFirmwareUpdateQuestionDialog(device);
                    }
                }

                // Enabling update or recovery mode from a dialog does not start programming by
                // itself. The next refresh reaches this point. Only the first eligible device, one
                // that needs the update (or any in recovery mode), is updated per pass, and setting
                // mZaldedexDeviceBeingUpdated blocks further refreshes.
                if ((mFirmwareUpdateModeEnabled && AppUtilMethods.shouldFirmwareUpdate(device, firmwareBinInfo)) || mRecoveryModeEnabled) {
                    if (mRecoveryModeEnabled) {
                        // In recovery mode the adapter is given this device so that the progress
                        // can be shown on its row.
                        mDeviceListAdapter.obtainViewHolderFromDeviceList(device);
                    }

                    // Disabling the done button keeps the user on this screen. Progress starts at
                    // 0, and updateProgress and didFinishUpdate use the stored device.
                    mDoneButton.setEnabled(false);
                    device.setFirmwareProgrammingProgress(0);
                    mZaldedexDeviceBeingUpdated = device;

                    AndroidUtils.Logd("starting firmware update");

                    mParentActivity.keepScreenOn();
                    mDeviceListAdapter.hideConnectedDeviceUtilities();
                    mParentActivity.startFirmwareUpdate(device, mHardwareType);

                    break; //exit loop
                }
            }

            // Example: a list of available A1 and A2 followed by connected C1 sets the candidate
            // to A1, then A2, then null at C1, so nothing auto-connects while a device is
            // connected. A list of A1 and A2 only leaves A2 as the candidate, and an empty list
            // keeps the previous candidate.
            if (shouldAutoConnect) {
                for (Object deviceObj : mLumenDevices) {
                    if (deviceObj instanceof ZaldedexAvailableDevice) {
                        autoConnectCandidate = (ZaldedexAvailableDevice) deviceObj;
                    } else if (deviceObj instanceof ZaldedexDevice) {
                        autoConnectCandidate = null;
                        break;
                    }
                }
            }
        }
    };

    /**
     * True only for the same object that updateUi last picked, not for an equal device from a
     * newer scan.
     */
    public boolean deviceShouldAutoConnect(ZaldedexAvailableDevice d) {
        return (d == autoConnectCandidate);
    }

    public void deviceWillAutoConnect(ZaldedexAvailableDevice d) {
        // Only the flag is cleared, so updateUi stops choosing new candidates until onResume reads
        // the preference again.
        shouldAutoConnect = false;
    }

    /**
     * Every observer callback funnels through here. While a firmware update is running, refreshes
     * are dropped completely, so the scan list and connection logic stay frozen until
     * didFinishUpdate clears mZaldedexDeviceBeingUpdated. Synchronized with updateProgress and
     * didFinishUpdate, which read and clear that field.
     */
    private synchronized void update() {
        AndroidUtils.Logd();
        if (mZaldedexDeviceBeingUpdated != null) {
            AndroidUtils.Logd("update() exited early due to fw programming in progress");
        } else if (mZaldedexActivity != null) {
            mZaldedexActivity.runOnUiThread(updateUi);
        }
    }

    /* IRigFirmwareUpdateManagerObserver methods */
    @Override
    public synchronized void updateProgress(int progress) {
        // A repeated value is ignored. For example, 10, 10, 11 gives two list redraws, not three.
        if (mLastProgressIndication != progress) {
            AndroidUtils.Logd("updateProgress=" + progress);
            if (mZaldedexDeviceBeingUpdated != null) {
                mLastProgressIndication = progress;
                mZaldedexDeviceBeingUpdated.setFirmwareProgrammingProgress(progress);
                mDeviceListAdapter.setUpdateProgress(progress);
                // The adapter's data changes here, and the redraw is posted to the UI thread.
                mParentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDeviceListAdapter.notifyDataSetChanged();
                    }
                });
            } else {
                AndroidUtils.Logd("updateProgress() ZaldedexDeviceBeingUpdated is null. Should not be!");
            }
        }
    }

    @Override
    public void updateStatus(String status, int error) {
        // Only the status text reaches the adapter; the error code is not used.
        mDeviceListAdapter.setUpdateStatus(status);
    }

    @Override
    public synchronized void didFinishUpdate() {
        AndroidUtils.Logd();
        if (mZaldedexDeviceBeingUpdated != null) {
            // -1 marks the device as no longer programming. Clearing mZaldedexDeviceBeingUpdated
            // below lets update() refresh the list again.
            mZaldedexDeviceBeingUpdated.setFirmwareProgrammingProgress(-1);
            mDeviceListAdapter.finishedUpdateProgress();
            mLastProgressIndication = -1;
            // Both mode flags are cleared, so the next refresh neither starts programming again
            // nor filters for bootloader devices.
            mRecoveryModeEnabled = false;
            mFirmwareUpdateModeEnabled = false;
            mZaldedexDeviceBeingUpdated = null;
            // The recovery layout is hidden below, and resetting the count lets it appear again
            // after four more refreshes.
            mCountBeforeShowingRecoveryButton = 0;
            mRecoveryLayout.post(new Runnable() {
                @Override
                public void run() {
                    mRecoveryInfoTextView.setText(R.string.devicefrag_txt_zaldedex_missing);
                    mRecoveryButton.setText(R.string.txt_btn_zaldedex_recovery_mode);
                    mRecoveryLayout.setVisibility(View.INVISIBLE);
                }
            });
            // The list is drawn again once the device no longer counts as programming, so its
            // row gets its connect button back.
            mDoneButton.post(new Runnable() {
                @Override
                public void run() {
                    mDeviceListAdapter.notifyDataSetChanged();
                    mDoneButton.setEnabled(true);
                    mParentActivity.clearKeepScreenOn();
                }
            });
        }
        AndroidUtils.Logd("exited");
    }
}
