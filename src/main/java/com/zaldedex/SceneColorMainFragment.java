/*
 * Edits one scene, passed in the arguments, across four child pages: colors, effects, speed and
 * brightness. Header icons or swipes move the pager between pages. A scroll-state listener keeps
 * the icons and title in step with the page. It also tells the effects page which page is current
 * and gives it the edited scene when setSceneChanged has flagged an edit. The scene is sent to the
 * device whenever the views are built and saved to the database on every pause.
 */
package com.zaldedex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldedex.adapters.ColorMainFragmentStatePagerAdapter;
import com.zaldedex.bean.SceneBean;
import com.zaldedex.util.AppUtilMethods;
import com.zaldedex.views.pager.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

public class SceneColorMainFragment extends BaseFragment {

    /**
     * These indices match both the order of mFragments and the tags set on the header icons, so a
     * tag can be used directly as a page number.
     */
    private static final int FRAGMENT_COLOR_LIST = 0;
    public static final int FRAGMENT_EFFECT_LIST = 1;
    private static final int FRAGMENT_SPEED = 2;
    private static final int FRAGMENT_BRIGHTNESS = 3;
    private CustomViewPager mContentVP;
    private LinearLayout mHeaderLL;
    private List<Fragment> mFragments;
    /**
     * Icon of the page last settled on or clicked; onClick compares against it to ignore taps on
     * the current page.
     */
    private View mCurrentSelectedView;
    private ImageView mColorIV, mEffectIV, mSpeedIV, mBrightnessIV;
    private ColorMainFragmentStatePagerAdapter colorMainFragmentStatePagerAdapter;
    private TextView mTitleText;
    /**
     * Set when a drag from the color page has already refreshed the effects page, so the idle
     * state skips a second refresh.
     */
    private boolean mIsDragCalled;
    private boolean mIsSceneUpdated;
    private SceneBean mSceneBean;

    /**
     * The scene travels in the arguments under "scene_bean", and onCreate reads it back from
     * there.
     */
    private SceneColorMainFragment(SceneBean sceneBean) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("scene_bean", sceneBean);
        setArguments(bundle);
    }

    public static SceneColorMainFragment newInstance(SceneBean sceneBean) {
        return new SceneColorMainFragment(sceneBean);
    }

    private void animateSelectedHeaderView(View view) {
        mCurrentSelectedView = view;
        // A header click on the effects icon refreshes that page with the current scene before the
        // pager starts moving.
        if (view.getId() == R.id.iv_effect) {
            ((IUpdateSceneChanges)mFragments.get(FRAGMENT_EFFECT_LIST)).onSceneChanged(mSceneBean);
        }
        // The icon's tag is its page index, and the smooth scroll fires the scroll-state callbacks
        // that update the title and icons.
        mContentVP.setCurrentItem((Integer) view.getTag(), true);
    }

    public SceneBean getSceneBean() {
        return mSceneBean;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSceneBean = getArguments().getParcelable("scene_bean");
        // Page order must match the FRAGMENT_ constants. The page at FRAGMENT_EFFECT_LIST is cast
        // to IUpdateSceneChanges elsewhere, so it must implement that interface.
        if (mFragments == null) {
            mFragments = new ArrayList<>(4);
            mFragments.add(ColorListFragment.newInstance("from_scene_color_main_fragment", mSceneBean));
            mFragments.add(EffectListFragment.newInstance());
            mFragments.add(SpeedFragment.newInstance());
            mFragments.add(BrightnessFragment.newInstance());
        }
        if (colorMainFragmentStatePagerAdapter == null) {
            // Uses the child fragment manager so the pages belong to this fragment.
            colorMainFragmentStatePagerAdapter = new ColorMainFragmentStatePagerAdapter(getChildFragmentManager(), mFragments);
        }
    }

    @Override
    protected void initViews(View rootView) {

        mColorIV = rootView.findViewById(R.id.iv_color);
        mEffectIV = rootView.findViewById(R.id.iv_effect);
        mSpeedIV = rootView.findViewById(R.id.iv_speed);
        mBrightnessIV = rootView.findViewById(R.id.iv_brightness);
        mHeaderLL = rootView.findViewById(R.id.ll_header);
        mContentVP = rootView.findViewById(R.id.vp_content);
        mTitleText = rootView.findViewById(R.id.title);
        mTitleText.setText(getString(R.string.txt_title_editcolor));
        mColorIV.setTag(FRAGMENT_COLOR_LIST);
        mEffectIV.setTag(FRAGMENT_EFFECT_LIST);
        mSpeedIV.setTag(FRAGMENT_SPEED);
        mBrightnessIV.setTag(FRAGMENT_BRIGHTNESS);
        ((TextView) rootView.findViewById(R.id.tv_name)).setText(mSceneBean.getSceneName());
        if (mContentVP.getAdapter() == null) {
            mContentVP.setAdapter(colorMainFragmentStatePagerAdapter);
        }
        // The pager starts on page 0, so the color icon begins selected.
        mCurrentSelectedView = mColorIV;
        mColorIV.setSelected(true);
        mBrightnessIV.setOnClickListener(this);
        mSpeedIV.setOnClickListener(this);
        mEffectIV.setOnClickListener(this);
        mColorIV.setOnClickListener(this);

        mContentVP.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

                int currentPage = mContentVP.getCurrentItem();
                // All icons are cleared on every state change, and only the idle state selects one
                // again, so no icon is highlighted while dragging or settling.
                mColorIV.setSelected(false);
                mEffectIV.setSelected(false);
                mSpeedIV.setSelected(false);
                mBrightnessIV.setSelected(false);
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        ((IUpdateSceneChanges)mFragments.get(FRAGMENT_EFFECT_LIST)).onCurrentFragmentChanged(currentPage);
                        switch (currentPage) {
                            case FRAGMENT_COLOR_LIST:
                                mTitleText.setText(getString(R.string.txt_title_editcolor));
                                mColorIV.setSelected(true);
                                break;
                            case FRAGMENT_EFFECT_LIST:
                                mTitleText.setText(getString(R.string.txt_title_effects));
                                // For example, after a color edit sets the flag, a drag from the
                                // color page refreshes the effects page and sets mIsDragCalled, so
                                // arriving there skips this branch and leaves the flag set.
                                // Arriving by a header click refreshes the page here and clears
                                // the flag.
                                if (mIsSceneUpdated && !mIsDragCalled) {
                                    mIsSceneUpdated = false;
                                    ((IUpdateSceneChanges)mFragments.get(FRAGMENT_EFFECT_LIST)).onSceneChanged(mSceneBean);
                                }
                                mEffectIV.setSelected(true);
                                break;
                            case FRAGMENT_SPEED:
                                mTitleText.setText(getString(R.string.txt_title_speed));
                                mSpeedIV.setSelected(true);
                                break;
                            case FRAGMENT_BRIGHTNESS:
                                mTitleText.setText(getString(R.string.txt_title_brightness));
                                mBrightnessIV.setSelected(true);
                                break;
                        }
                        // The current page's icon is the one recorded as selected, however the
                        // page was reached.
                        mCurrentSelectedView = mHeaderLL.findViewWithTag(currentPage);
                        // Reset after every settle, so the drag shortcut applies only to the move
                        // that just ended.
                        mIsDragCalled = false;
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        // Only a drag that starts on the color page with a pending edit refreshes
                        // the effects page ahead of time.
                        if (currentPage == FRAGMENT_COLOR_LIST && mIsSceneUpdated) {
                            mIsDragCalled = true;
                            ((IUpdateSceneChanges)mFragments.get(FRAGMENT_EFFECT_LIST)).onSceneChanged(mSceneBean);
                        }
                        break;
                }
            }

            @Override
            public void onPageSelected(int position) {

            }
        });
        // Sends the scene to the device each time the views are built, including when the view is
        // recreated.
        AppUtilMethods.updateSceneOnDevice(mSceneBean);
    }

    @Override
    public void onClick(View v) {
        // Taps on the current page's icon are ignored.
        if (mCurrentSelectedView.getId() != v.getId()) {
            animateSelectedHeaderView(v);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scene_color_main, container, false);
    }


    @Override
    public void onPause() {
        // Writes the scene to the database on every pause, before super.onPause.
        AppUtilMethods.setSceneChangesInDB(mApplicationContext,mSceneBean);
        super.onPause();
    }

    public void setPagingEnabled(boolean isEnabled) {
        // Forwards the flag to the pager's requestDisallowInterceptTouchEvent, which affects
        // whether the pager's ancestors intercept the current touch gesture.
        mContentVP.requestDisallowInterceptTouchEvent(isEnabled);
    }

    /**
     * Marks the scene as edited; the scroll-state listener reads this flag and clears it when the
     * effects page is refreshed on settling.
     */
    public void setSceneChanged(boolean isChanged) {
        mIsSceneUpdated = isChanged;
    }


}
