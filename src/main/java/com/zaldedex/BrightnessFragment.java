/*
 * Controls the brightness of the scene shared by the parent SceneColorMainFragment through a
 * BrightnessView. Each new rounded value is written into the scene bean and marks the scene
 * changed. Values are sent to the device at most once per 100 ms while dragging, and the value on
 * release is always sent.
 */
package com.zaldedex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaldedex.bean.SceneBean;
import com.zaldedex.util.AppUtilMethods;
import com.zaldedex.views.BrightnessView;
import com.zaldedex.views.IBrightnessChangeListener;

public class BrightnessFragment extends BaseFragment {

    /**
     * True when the next brightness change may be sent at once. It is cleared after each send and
     * set again once the 100 ms window has passed.
     */
    private boolean mIsCanWrite;
    /**
     * Time in ms before which drag changes are only stored and not sent.
     */
    private long mNextChangeAllowed;
    private SceneColorMainFragment mSceneColorMainFragment;
    private BrightnessView mBrightnessChangerBV;
    private SceneBean mSceneBean;

    public static BrightnessFragment newInstance() {
        return new BrightnessFragment();
    }

    private BrightnessFragment() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mSceneColorMainFragment == null) {
            mSceneColorMainFragment = ((SceneColorMainFragment) getParentFragment());
        }
        // The parent must be a SceneColorMainFragment. This fragment edits that parent's scene
        // bean directly.
        mSceneBean = mSceneColorMainFragment.getSceneBean();
        mIsCanWrite = true;
    }

    @Override
    protected void initViews(final View rootView) {
        mBrightnessChangerBV = (BrightnessView) rootView
                .findViewById(R.id.bv_brightness_changer);
        mBrightnessChangerBV
                .setBrightnessChangeListener(new IBrightnessChangeListener() {

                    @Override
                    public void onHandleSelect(boolean isHandleSelected) {
                        // The handle's selection state is passed to the parent's paging switch.
                        mSceneColorMainFragment.setPagingEnabled(isHandleSelected);
                    }

                    @Override
                    public void onBrightnessChange(float brightness) {

                        // The float is rounded up, so 42.1 becomes 43. If the rounded value is
                        // unchanged, nothing is stored, marked or sent.
                        int brightVal = (int) Math.ceil(brightness);
                        if (mSceneBean.getBrightness() != brightVal) {
                            mSceneBean.setBrightness(brightVal);
                            mSceneColorMainFragment.setSceneChanged(true);
                            // Example: after a send at 1000 ms the window ends at 1100. A change
                            // at 1050 is stored but not sent, and a change at 1101 is sent.
                            if (mNextChangeAllowed < System.currentTimeMillis()) {
                                mIsCanWrite = true;
                            }
                            if (mIsCanWrite) {
                                handleBrightness();
                            }
                        }
                    }



                    @Override
                    public void onBrightnessChangeUp(float brightness) {
                        // The release is always sent, so the strand ends at the scene's brightness
                        mSceneBean.setBrightness((int) Math.ceil(brightness));
                        handleBrightness();
                    }

                    private void handleBrightness() {
                        // Every send, including the one on release, opens a new 100 ms window.
                        mNextChangeAllowed = System.currentTimeMillis() + 100;
                        mIsCanWrite = false;
                        AppUtilMethods.updateSceneColorsOnDevice(mSceneBean);
                    }
                });

        // Sets the view to the scene's stored brightness before any user input.
        mBrightnessChangerBV.setBrightness(mSceneBean.getBrightness());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_brightness, container,
                false);
        return view;
    }



}
