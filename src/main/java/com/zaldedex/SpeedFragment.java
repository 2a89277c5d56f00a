package com.zaldedex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaldedex.bean.SceneBean;
import com.zaldedex.views.SpeedChangeListener;
import com.zaldedex.views.SpeedView;
import com.lanviro.libZaldedex.ZaldedexDevice;
import com.lanviro.libZaldedex.ZaldedexManager;
import com.lanviro.libZaldedex.ZaldedexTypes;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment which handles the speed and direction of a scene.
 * 
 */
public class SpeedFragment extends BaseFragment {

    /** Time (ms) between manual speed control writes */
    private static final long PAUSE_MS = 100;

    /**
     * Parent fragment.
         */
    private SceneColorMainFragment mSceneColorMainFragment;

    /**
     * SceneBean object having different scene related details.
         */
    private SceneBean mSceneBean;

    /** Speed changer speedChangerView */
    private SpeedView mSpeedChangerSV;

    /** Timer used to manage spacing between writes */
    private Timer mTimer;

    /** The time at which next speed change write to controller will be allowed */
    private long mNextChangeAllowed;
    /** Flag indicating that speed change write to controller is currently allowed */
    private boolean mIsWritable;

    /**
     * Creates a new instance of {@link SpeedFragment}.
     * 
     * @return The new instance.
     */
    public static SpeedFragment newInstance() {

        return new SpeedFragment();
    }

    /**
     * Standard default constructor
     */
    private SpeedFragment() {

    }

    /**
     * Requires this fragment to be nested in a SceneColorMainFragment, or the cast fails. The
     * scene bean is read from it once, here.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (mSceneColorMainFragment == null) {
            mSceneColorMainFragment = (SceneColorMainFragment) getParentFragment();
        }

        mSceneBean = mSceneColorMainFragment.getSceneBean();

        // Starts writable, so the first speed change after creation is sent at once.
        mIsWritable = true;
    }

    @Override
    protected void initViews(final View rootView) {

        mSpeedChangerSV = rootView.findViewById(R.id.sv_speed_changer);

        // Create a timer for managing spacing between speed control writes; it lives as long as
        // the view, since onDestroyView disposes of it
        mTimer = new Timer();

        // Speed writes are limited to one per PAUSE_MS. Values that arrive during a drag inside
        // that window are stored in the bean but not sent. The value on release is scheduled
        // instead, so the devices end on it.
        mSpeedChangerSV.setSpeedChangeListner(new SpeedChangeListener() {

            @Override
            public void onSpeedChange(final float speed, final int direction) {

                // Rounds up to a whole speed, e.g. 42.1 becomes 43. If the whole value is
                // unchanged, nothing is stored or sent.
                int speedVal = (int) Math.ceil(speed);

                if (mSceneBean.getSpeed() != speedVal) {

                    mSceneBean.setSpeed(speedVal);
                    mSceneColorMainFragment.setSceneChanged(true);

                    // Check if it's currently allowable to write speed
                    // change
                    // data
                    if (mNextChangeAllowed < System.currentTimeMillis()) {
                        // The pause window has passed, so writing is allowed again.
                        mIsWritable = true;
                    }

                    // Send data to controller
                    if (mIsWritable) {
                        handleSpeedChange(speedVal);
                    }
                }
            }

            @Override
            public void onSpeedChangeUp(final float speed, final int direction) {

                // Uses the same rounding and pause as onSpeedChange, but a release inside the
                // window is delayed rather than dropped. It is not compared with the stored speed:
                // the drag stores every value, sent or not, so the release always sends its own.
                int speedVal = (int) Math.ceil(speed);

                {

                    mSceneBean.setSpeed(speedVal);
                    mSceneColorMainFragment.setSceneChanged(true);

                    // Check if it's currently allowable to write speed
                    // change
                    // data
                    if (mNextChangeAllowed < System.currentTimeMillis()) {
                        mIsWritable = true;
                    }

                    // Send data to controller
                    if (mIsWritable) {
                        handleSpeedChange(speedVal);
                    } else {
                        // Schedule the final update
                        mTimer.schedule(new TimerTask() {

                            // Fires when the current window ends, e.g. with 60 ms of the window
                            // left the delay is 60 ms. It runs on the Timer thread, not the UI
                            // thread.
                            @Override
                            public void run() {

                                handleSpeedChange(speedVal);
                            }
                        }, mNextChangeAllowed - System.currentTimeMillis());
                    }
                }
            }

            @Override
            public void onDirectionChange(final int direction) {

                // The view reports 1 for forward and any other value for reverse, so it is
                // compared with the forward flag of the scene, and an unchanged direction sends
                // nothing. Direction is sent to every device at once, with no pause.
                if ((direction == SpeedView.DIRECTION_FORWARD) != (mSceneBean.getLpyDirectionEnum() == ZaldedexTypes.LpyDirectionEnum.LpyDirection_Forward)) {

                    if (direction == SpeedView.DIRECTION_FORWARD) {
                        mSceneBean.setLpyDirectionEnum(ZaldedexTypes.LpyDirectionEnum.LpyDirection_Forward);
                    } else {
                        mSceneBean.setLpyDirectionEnum(ZaldedexTypes.LpyDirectionEnum.LpyDirection_Reverse);
                    }

                    // Mark the scene as changed
                    mSceneColorMainFragment.setSceneChanged(true);

                    for (ZaldedexDevice zaldedexDevice : ZaldedexManager.getInstance().getConnectedDevices()) {
                        zaldedexDevice.sendDirection(mSceneBean.getLpyDirectionEnum());
                    }
                }
            }

            // Opens a new PAUSE_MS window before sending, e.g. a send at t=1000 holds back further
            // drag writes until after t=1100.
            private void handleSpeedChange(final int speedVal) {

                // Determine the time when the next change will be
                // allowable
                mNextChangeAllowed = System.currentTimeMillis() + PAUSE_MS;
                mIsWritable = false;

                // Send the speed data to the Zaldedex devices.
                for (ZaldedexDevice zaldedexDevice : ZaldedexManager.getInstance().getConnectedDevices()) {
                    // Devices get the inverted value, e.g. a view speed of 30 is sent as 70.
                    zaldedexDevice.sendSpeed(100 - speedVal);
                }
            }

            @Override
            public void onHandleSelect(boolean isHandleSelected) {
                mSceneColorMainFragment.setPagingEnabled(isHandleSelected);
            }
        });

        // Sets the control from the stored scene before the user touches it.
        mSpeedChangerSV.setSpeedAndDirection(mSceneBean.getSpeed(), mSceneBean.getLpyDirectionEnum());
    }

    @Override
    public void onDestroyView() {

        // Cancel and dispose of the speed control timer
        if (mTimer != null) {
            // Cancelling also drops a scheduled final write that has not yet run.
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }

        super.onDestroyView();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_speed, container, false);
    }

    @Override
    public void onClick(final View view) {

    }

}
