package com.zaldedex.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaldedex.DeviceEditorFragment;
import com.zaldedex.DeviceListFragment;
import com.zaldedex.EnterPasscodeFragment;
import com.zaldedex.ZaldedexApplication;
import com.zaldedex.MainActivity;
import com.zaldedex.R;
import com.zaldedex.SleepTimeFragment;
import com.lanviro.libZaldedex.ZaldedexAvailableDevice;
import com.lanviro.libZaldedex.ZaldedexDevice;
import com.lanviro.libZaldedex.ZaldedexManager;
import com.lanviro.rigablue.util.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the list of connected and available Zaldedex devices.
 * 
 */
public class DeviceListAdapter extends BaseAdapter implements View.OnClickListener {

    /** Reference to the fragment using this adapter */
    private DeviceListFragment mFragment;

    /**
     * List of {@link ZaldedexDevice} or {@link ZaldedexAvailableDevice}
     */
    private List<Object> mDeviceList;

    /** {@link Activity} using this adapter */
    private Activity mActivity;

    /** Inflator for the layout inflater */
    private LayoutInflater mLayoutInflater;

    /** String used for formatting the output for a device name */
    private String mFormatNameString;

    /**
     * String used for formatting the output for an available device name
     */
    private String mFormatAvailableNameString;

    /**
     * String used for formatting the text for connect string
     */
    private String mConnectString;

    /**
     * String used for formatting the text for Disconnect string
     */
    private String mDisconnectString;

    /**
     * The ViewHolder for associated with the sleeve update status shown by
     * this Activity, or null if there is no sleeve update status shown.
     */
    private ViewHolder mViewHolderShowingUpdatingDevice;

    /** The connected strands that were turned off from their row's shutdown icon */
    private List<Object> mStrandsTurnedOff = new ArrayList<>();

    /**
     * Flag indicating whether the click handler will act on click events
     */
    private boolean mIsClickable = true;

    /**
     * @param context
     *            The {@link Context}
     * @param activity
     *            The {@link Activity} using this adapter
     * @param deviceList
     *            List of {@link ZaldedexDevice} or {@link ZaldedexAvailableDevice}
     * @param deviceFragment
     *            The fragment using this adapter
     */
    public DeviceListAdapter(final Context context, final Activity activity, final List<Object> deviceList,
            final DeviceListFragment deviceFragment) {
        // Rows hold either ZaldedexAvailableDevice or ZaldedexDevice. Any other type fails the
        // ZaldedexDevice casts in getView and onClick. The list is kept, not copied. The format
        // strings are read once, here.
        Resources resources;

        resources = context.getResources();

        mActivity = activity;
        mFragment = deviceFragment;
        mDeviceList = deviceList;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Figure out the strings we need
        mFormatNameString = resources.getString(R.string.txt_device_name);
        mFormatAvailableNameString = resources.getString(R.string.txt_available_device_name);
        mConnectString = resources.getString(R.string.txt_connect);
        mDisconnectString = resources.getString(R.string.txt_disconnect);
    }

    @Override
    public int getCount() {
        // A null list shows no rows. The other methods read the list with no null check.
        return (mDeviceList == null ? 0 : mDeviceList.size());
    }

    @Override
    public Object getItem(final int position) {
        return mDeviceList.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Get the data item for this position
        Object object = mDeviceList.get(position);

        View view;
        final ViewHolder viewHolder;

        if (convertView == null) {
            view = mLayoutInflater.inflate(R.layout.row_device_available_list, parent, false);
            // The holder takes the position here, and a recycled row takes the position it shows
            // below, after the tracked update row is matched.
            viewHolder = new ViewHolder(view, position);
            // One listener serves all five controls, and onClick dispatches on the view id.
            viewHolder.mConnectStatusBtn.setOnClickListener(this);
            viewHolder.mEditIV.setOnClickListener(this);
            viewHolder.mSleepIV.setOnClickListener(this);
            viewHolder.mShutdownIV.setOnClickListener(this);
            viewHolder.mLockIV.setOnClickListener(this);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();

        }

        // When the tracked update row's position is bound, tracking moves to this holder. Status
        // and progress calls then reach the view now showing that position.
        if ((mViewHolderShowingUpdatingDevice != null) && (position == mViewHolderShowingUpdatingDevice.mPosition)) {
            mViewHolderShowingUpdatingDevice = viewHolder;
        }
        viewHolder.mPosition = position;

        // Available device: the connected-only controls and the update UI are hidden. The connect
        // button is shown unless this is a bootloader device.
        if (object instanceof ZaldedexAvailableDevice) {
            setConnectedDeviceVisibility(viewHolder, View.GONE);
            setUpdateVisibility(viewHolder, View.GONE);
            viewHolder.mConnectPb.setVisibility(View.GONE);

            ZaldedexAvailableDevice zaldedexAvailableDevice = (ZaldedexAvailableDevice) object;
            viewHolder.mDeviceNameTv.setText(String.format(mFormatAvailableNameString, zaldedexAvailableDevice.getName()));
            viewHolder.mDeviceNameTv.setSelected(false);

            if (!zaldedexAvailableDevice.isBootloaderDevice()) {
                viewHolder.mConnectStatusBtn.setVisibility(View.VISIBLE);
                viewHolder.mConnectStatusBtn.setText(mConnectString);
                viewHolder.mConnectStatusBtn.setSelected(true);
            } else {
                viewHolder.mConnectStatusBtn.setVisibility(View.GONE);
            }

            // deviceWillAutoConnect is called before the click is posted. The click is posted
            // rather than done inline, so it passes through onClick with its mIsClickable and
            // visibility checks. For a bootloader device the button is GONE, so the click is
            // ignored.
            if (mFragment.deviceShouldAutoConnect(zaldedexAvailableDevice)) {
                mFragment.deviceWillAutoConnect(zaldedexAvailableDevice);
                ZaldedexApplication.uiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        viewHolder.mConnectStatusBtn.performClick();
                    }
                });
            }
        } else {
            // Connected device: the button reads disconnect and is unselected.
            viewHolder.mConnectStatusBtn.setSelected(false);
            viewHolder.mConnectStatusBtn.setText(mDisconnectString);

            ZaldedexDevice zaldedexDevice = (ZaldedexDevice) object;

            // While firmware is being programmed, the update UI is shown and the button is made
            // INVISIBLE, keeping its space. The button layout is left as it was.
            if (zaldedexDevice.isFirmwareProgrammingInProgress()) {
                // Update progress.
                setUpdateVisibility(viewHolder, View.VISIBLE);
                viewHolder.mConnectStatusBtn.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.mConnectStatusBtn.setVisibility(View.VISIBLE);
                setConnectedDeviceVisibility(viewHolder, View.VISIBLE);
            }
            viewHolder.mConnectPb.setVisibility(View.GONE);
            // The format string receives the name first, then the length.
            viewHolder.mDeviceNameTv.setText(String.format(mFormatNameString, zaldedexDevice.getName(), zaldedexDevice
                    .getLength()));
            viewHolder.mDeviceNameTv.setTag(position);
            // The name's selected state follows the shutdown icon, which is selected while the
            // strand is off.
            viewHolder.mShutdownIV.setSelected(mStrandsTurnedOff.contains(zaldedexDevice));
            viewHolder.mDeviceNameTv.setSelected(viewHolder.mShutdownIV.isSelected());
        }

        return view;
    }

    @Override
    public void onClick(final View view) {
        ZaldedexAvailableDevice zaldedexAvailableDevice;
        ViewParent viewParent;
        ViewHolder viewHolder;

        // Clicks are ignored while blocked after a connect or disconnect, or when the clicked
        // control is not visible.
        if (mIsClickable && (view.getVisibility() == View.VISIBLE)) {
            // Get the data item for this position
            Object object = null;
            viewHolder = null;
            zaldedexAvailableDevice = null;

            // Controls inside the button LinearLayout sit one level deeper than the connect
            // button. Climbing once more reaches the row root that carries the ViewHolder tag.
            viewParent = view.getParent();
            if (viewParent instanceof LinearLayout) {
                viewParent = viewParent.getParent();
            }
            if (viewParent instanceof View) {
                View parentView = (View) viewParent;

                // Get ViewHolder from selected view.
                viewHolder = (ViewHolder) parentView.getTag();

                if (viewHolder != null) {
                    // The clicked row becomes the row that update status and progress are shown
                    // on.
                    mViewHolderShowingUpdatingDevice = viewHolder;

                    object = mDeviceList.get(viewHolder.mPosition);

                    if (object instanceof ZaldedexAvailableDevice) {
                        zaldedexAvailableDevice = (ZaldedexAvailableDevice) object;
                        AndroidUtils.Loge(
                                "--Device locked---> "
                                        + zaldedexAvailableDevice.getRigAvailableDeviceData().getRssi() + "---->"
                                        + zaldedexAvailableDevice.isLocked(), false);
                    } else {
                        AndroidUtils.Loge("---Device locked--> " + ((ZaldedexDevice) object).isLocked(), false);
                    }
                }
            }

            // If no holder was found, object stays null. The edit, shutdown and sleep branches
            // then act on nothing.
            switch (view.getId()) {
                case R.id.btn_device_connect_status:
                    // Connect/Disconnect icon clicked.

                    mIsClickable = false;

                    // Every click in the list stays blocked until the delayed reset below, even
                    // when a locked device is left unconnected.
                    if (object instanceof ZaldedexAvailableDevice) {
                        // A locked available device is not connected here.
                        if (!zaldedexAvailableDevice.isLocked()) {
                            // Connect button clicked.
                            viewHolder.mConnectStatusBtn.setVisibility(View.INVISIBLE);
                            // A spinner replaces the button while the connection is made.
                            viewHolder.mConnectPb.setVisibility(View.VISIBLE);
                            viewHolder.mConnectPb.animate();
                            AndroidUtils.Loge("Connect", false);
                            // Scanning is stopped before the connect request.
                            ZaldedexManager.getInstance().stopSearchingForLumenplays();
                            ZaldedexManager.getInstance().connectZaldedex((ZaldedexAvailableDevice) object, 2000);
                        }
                    } else {
                        // Disconnect button clicked.
                        AndroidUtils.Loge("Disconnect", false);
                        ZaldedexManager.getInstance().disconnectZaldedex((ZaldedexDevice) object);

                    }

                    // Allow clicks to be handled again after a 2 second pause
                    ZaldedexApplication.uiThread.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            mIsClickable = true;
                        }
                    }, 2000);

                    break;
                case R.id.iv_edit:
                    // Edit icon clicked.

                    if (object instanceof ZaldedexDevice) {
                        final ZaldedexDevice device = (ZaldedexDevice) object;

                        // Switching to Device Editor Fragment.
                        ((MainActivity) mActivity).switchFragment(R.id.fl_container, DeviceEditorFragment
                                .newInstance(device), mFragment, 1, 0, 0, 0, 0);
                    }
                    break;
                case R.id.iv_shutdown:
                    // Realtime ON/OFF Icon clicked.

                    if (object instanceof ZaldedexDevice) {
                        // A selected shutdown icon means the strand is off. A click turns it on
                        // and clears the selection, and the reverse. The list is then rebound, so
                        // the name's selected state follows the icon.
                        if (view.isSelected()) {
                            ((ZaldedexDevice) mDeviceList.get(viewHolder.mPosition)).getController().strandOn();
                            // Set flag shutdown imageview sleeve is in on state.
                            view.setSelected(false);
                            mStrandsTurnedOff.remove(object);
                        } else {
                            ((ZaldedexDevice) mDeviceList.get(viewHolder.mPosition)).getController().strandOff();
                            // Set flag shutdown imageview sleeve is in off state.
                            view.setSelected(true);
                            mStrandsTurnedOff.add(object);
                        }
                    }
                    notifyDataSetChanged();
                    break;
                case R.id.iv_clock:
                    // 'ZZZ' icon clicked.

                    if (object instanceof ZaldedexDevice) {
                        // Switch to SleepTimeFragment
                        ((MainActivity) mActivity).switchFragment(R.id.fl_container, SleepTimeFragment
                                .newInstance(object), mFragment, 1, 0, 0, 0, 0);
                    }
                    break;
                // Opens the passcode screen for either device type, with no type check.
                case R.id.iv_lock:
                    ((MainActivity) mActivity).switchFragment(R.id.fl_container, EnterPasscodeFragment.newInstance(
                            object, "from_adapter_lock_icon"), mFragment, 1, 0, 0, 0, 0);

                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Searches the device list for a given device, and stores the ViewHolder associated with it.
     *
     * @param device
     *            a Zaldedex sleeve or available sleeve
     */
    public void obtainViewHolderFromDeviceList(final Object device) {
        // An unknown device falls back to index 0. With an empty list this only logs a warning.
        // The fragment's view must exist.
        int deviceIndex = mDeviceList.indexOf(device);
        if (deviceIndex == -1) {
            AndroidUtils.Logd("Unable to find device - going to simply select index[0]");
            deviceIndex = 0;
        }
        if (deviceIndex < mDeviceList.size()) {
            final ListView listViewAvailable = mFragment.getView().findViewById(R.id.lv_devices);
            // getChildAt counts on-screen children from the first visible one, so the index is
            // taken relative to it.
            final View view = listViewAvailable.getChildAt(deviceIndex - listViewAvailable.getFirstVisiblePosition());
            if (view != null) {
                mViewHolderShowingUpdatingDevice = (ViewHolder) view.getTag();
            } else {
                AndroidUtils.Logw("Can't find ViewHolder");
            }
        } else {
            AndroidUtils.Logw("Device List is empty - need content to find a ViewHolder!");
        }
    }

    /**
     * Updates the visibility of the control on the {@link ViewHolder}
     *
     * @param viewHolder
     *            The {@link ViewHolder} to use
     * @param visibility
     *            the visibility to apply to the layout of buttons
     */
    private void setConnectedDeviceVisibility(final ViewHolder viewHolder, final int visibility) {
        viewHolder.mLayoutButtons.setVisibility(visibility);
    }

    /**
     * Updates the visibility of the update controls on the {@link ViewHolder}
     *
     * @param viewHolder
     *            The {@link ViewHolder} to use
     * @param visibility
     *            the visibility to apply to the update controls
     */
    private void setUpdateVisibility(final ViewHolder viewHolder, final int visibility) {
        // Posted to the progress bar's queue, so callers need not be on the UI thread. The change
        // runs later, on the UI thread.
        viewHolder.mUpdatePb.post(new Runnable() {
            @Override
            public void run() {
                viewHolder.mUpdatePb.setVisibility(visibility);
                viewHolder.mProgrammingStatus.setVisibility(visibility);
            }
        });
    }

    /**
     * Set the status of the current update.
     *
     * @param status
     *            the status
     */
    public void setUpdateStatus(final String status) {
        // Does nothing when no row is tracked. The posted task reads the tracked holder again when
        // it runs, and does nothing if finishedUpdateProgress has cleared it by then.
        if (mViewHolderShowingUpdatingDevice != null && mViewHolderShowingUpdatingDevice.mUpdatePb != null) {
            mViewHolderShowingUpdatingDevice.mUpdatePb.post(new Runnable() {
                @Override
                public void run() {
                    if (mViewHolderShowingUpdatingDevice != null) {
                        mViewHolderShowingUpdatingDevice.mProgrammingStatus.setText(status);
                    }
                }
            });
        }
    }

    /**
     * Hide the controls for a sleeve that is being flashed
     */
    public void hideConnectedDeviceUtilities() {
        if (mViewHolderShowingUpdatingDevice != null && mViewHolderShowingUpdatingDevice.mUpdatePb != null) {
            mViewHolderShowingUpdatingDevice.mUpdatePb.post(new Runnable() {
                @Override
                public void run() {
                    if (mViewHolderShowingUpdatingDevice == null) {
                        return;
                    }
                    setConnectedDeviceVisibility(mViewHolderShowingUpdatingDevice, View.GONE);
                    mViewHolderShowingUpdatingDevice.mConnectPb.setVisibility(View.VISIBLE);

                    mViewHolderShowingUpdatingDevice.mConnectPb.animate();
                }
            });
        }
    }

    /**
     * Set the progress of the current update. A null progress is only logged.
     *
     * @param progress
     *            the progress (0-100), or null
     */
    public void setUpdateProgress(final Integer progress) {
        // The tracked holder is checked again inside the task, because finishedUpdateProgress can
        // clear it before this task runs. A null progress is only logged.
        if (mViewHolderShowingUpdatingDevice != null && mViewHolderShowingUpdatingDevice.mUpdatePb != null) {

            mViewHolderShowingUpdatingDevice.mUpdatePb.post(new Runnable() {
                @Override
                public void run() {
                    if(progress != null && mViewHolderShowingUpdatingDevice != null) {
                        mViewHolderShowingUpdatingDevice.mUpdatePb.setProgress(progress);
                    } else {
                        AndroidUtils.Logd("setUpdateProgress(" + String.valueOf(progress) + ") mViewHolderShowingUpdatingDevice == null");
                    }
                }
            });
        }
    }

    /**
     * Hide the firmware update UI after update completes
     */
    public void finishedUpdateProgress() {
        // Does nothing when no row is tracked, now or when the task runs (a repeated call). The
        // holder is handed to setUpdateVisibility before the field is cleared, and that method's
        // own posted task keeps it. Clearing the field last therefore still hides that row's
        // update UI.
        if (mViewHolderShowingUpdatingDevice != null) {
            mViewHolderShowingUpdatingDevice.mUpdatePb.post(new Runnable() {
                @Override
                public void run() {
                    if (mViewHolderShowingUpdatingDevice == null) {
                        return;
                    }
                    setUpdateVisibility(mViewHolderShowingUpdatingDevice, View.GONE);
                    setConnectedDeviceVisibility(mViewHolderShowingUpdatingDevice, View.VISIBLE);
                    mViewHolderShowingUpdatingDevice = null;
                }
            });
        }
    }

    /**
     * ViewHolder for holding views.
     *
     */
    private static class ViewHolder {

        /** Button for connecting or disconnecting the device */
        Button mConnectStatusBtn;
        /** TextView for displaying the device name at the top of the list */
        TextView mDeviceNameTv;
        /** ImageView for the edit icon which brings up the device editing fragment */
        ImageView mEditIV;
        /** ImageView for the lock icon which brings up the password screen */
        ImageView mLockIV;
        /** ImageView for the shutdown icon for turning of realtime events */
        ImageView mShutdownIV;
        /** ImageView for the clock icon for bringing up the sleep timer fragment */
        ImageView mSleepIV;
        /** ProgressBar for connecting pending states */
        ProgressBar mConnectPb;
        /** ProgressBar for firmware update progress */
        ProgressBar mUpdatePb;
        /** The layout containing all of the button views */
        LinearLayout mLayoutButtons;
        /** TextView for any firmware update status text */
        TextView mProgrammingStatus;

        /**
         * The position that the device has in the list
         */
        int mPosition;

        /**
         * @param view
         *            The view associated with this ViewHolder.
         * @param position
         *            The position of the device in the list.
         */
        public ViewHolder(final View view, final int position) {
            // Set when the holder is created, and again each time getView rebinds the row.
            mPosition = position;

            // Get references to the views
            mConnectPb = view.findViewById(R.id.pb_connect);
            mConnectStatusBtn = view.findViewById(R.id.btn_device_connect_status);
            mDeviceNameTv = view.findViewById(R.id.tv_device_name);
            mEditIV = view.findViewById(R.id.iv_edit);
            mLockIV = view.findViewById(R.id.iv_lock);
            mShutdownIV = view.findViewById(R.id.iv_shutdown);
            mSleepIV = view.findViewById(R.id.iv_clock);
            mUpdatePb = view.findViewById(R.id.pb_update);
            mLayoutButtons = view.findViewById(R.id.layout_buttons);
            mProgrammingStatus = view.findViewById(R.id.tv_status_text);
        }
    }
}
