/*
 * Runs a two-page color picker: page 0 is the full picker and page 1 the saved quick colors, both
 * built in onCreate from the position and color in the arguments. The pages sit in a ViewPager
 * backed by the child fragment manager, so each page can reach this fragment as its parent. A
 * radio group tracks the current page, and two buttons switch pages while showing or hiding each
 * other. Before page 1 is shown, the color chosen on page 0 is copied into it. performDoneAction
 * ends the flow by handing the result to the list fragment and popping the back stack.
 */
package com.zaldedex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zaldedex.adapters.ColorMainFragmentStatePagerAdapter;

import java.util.ArrayList;

public class ColorPickerMainFragment extends BaseFragment {
    private ViewPager mContentVP;
    private RadioGroup mIndicatorLL;
    private int mCurrentColor;
    /**
     * Page 0 is ColorPickerFragment and page 1 is ColorPickerQuickColorFragment; onClick and the
     * page listener cast by these indexes, so the order set in onCreate must stay.
     */
    private ArrayList<Fragment> mFragments;
    private ColorListFragment mColorListFragment;
    private int mCurrentPosition;
    private ColorMainFragmentStatePagerAdapter mFragmentStatePagerAdapter;
    private ImageButton backToMainColorPickerButton, savedColorButton;

    /**
     * Position and color go into the arguments bundle, and onCreate reads them back from there.
     * The list fragment receives the result in performDoneAction; it lives in another fragment
     * manager, so it is kept in a field rather than as the target fragment.
     */
    private ColorPickerMainFragment(int position, int val, Fragment fragment, int requestCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putInt("color",val);
        setArguments(bundle);
        mColorListFragment = (ColorListFragment) fragment;
    }

    /**
     * The constructor is private, so this is the only way to build the fragment.
     */
    public static ColorPickerMainFragment newInstance(int position, int val, Fragment fragment, int requestCode){
        return new ColorPickerMainFragment(position, val, fragment, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Never null here, because the constructor always sets an arguments bundle.
        Bundle bundle = getArguments();
        mCurrentColor = bundle.getInt("color");
        mCurrentPosition = bundle.getInt("position");
        // The pages are built only on the first onCreate of an instance; a later call reuses them
        // but wraps them in a new adapter for the current child fragment manager.
        if (mFragments == null) {
            mFragments = new ArrayList<>(2);
            mFragments.add(ColorPickerFragment.newInstance(mCurrentPosition, mCurrentColor));
            mFragments.add(ColorPickerQuickColorFragment.newInstance(mCurrentPosition, mCurrentColor));
        }
        // Using the child fragment manager nests the pages under this fragment, which is how the
        // quick color page finds this fragment through getParentFragment.
        mFragmentStatePagerAdapter = new ColorMainFragmentStatePagerAdapter(getChildFragmentManager(), mFragments);
    }

    @Override
    protected void initViews(View v) {
        savedColorButton = v.findViewById(R.id.saved_colors_button);
        savedColorButton.setOnClickListener(this);
        backToMainColorPickerButton = v.findViewById(R.id.back_to_main_color_picker);
        backToMainColorPickerButton.setOnClickListener(this);
        // The pager starts on page 0, where only the saved colors button is shown.
        backToMainColorPickerButton.setVisibility(View.INVISIBLE);
        mIndicatorLL = v.findViewById(R.id.rg_indicator);
        mContentVP = v.findViewById(R.id.vp_content);
        mContentVP.setAdapter(mFragmentStatePagerAdapter);
        ((RadioButton)mIndicatorLL.getChildAt(mContentVP.getCurrentItem())).setChecked(true);
        mContentVP.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The indicator and buttons are only synced once scrolling stops, so they reflect
                // the page the pager settled on, not one passed through mid-swipe.
                switch (state){
                    case ViewPager.SCROLL_STATE_IDLE:
                        ((RadioButton)mIndicatorLL.getChildAt(mContentVP.getCurrentItem())).setChecked(true);
                        if(mContentVP.getCurrentItem() == 0){
                            backToMainColorPickerButton.setVisibility(View.INVISIBLE);
                            savedColorButton.setVisibility(View.VISIBLE);
                        }else{
                            backToMainColorPickerButton.setVisibility(View.VISIBLE);
                            savedColorButton.setVisibility(View.INVISIBLE);
                        }
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        // A drag that starts on page 0 pushes the picked color into the quick page
                        // before it comes into view, so its add button is already tinted.
                        if(mContentVP.getCurrentItem() == 0){
                            ((ColorPickerQuickColorFragment)mFragments.get(1)).setCurrentColor(((ColorPickerFragment)mFragments.get(0)).getCurrentColor());
                        }
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                        break;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each branch hides the tapped button and shows the other, the same state the idle branch
        // sets after a swipe.
        switch(v.getId()) {
            case R.id.saved_colors_button:
                ((ColorPickerQuickColorFragment) mFragments.get(1)).setCurrentColor(((ColorPickerFragment) mFragments.get(0)).getCurrentColor());
                mContentVP.setCurrentItem(1);
                v.setVisibility(View.INVISIBLE);
                backToMainColorPickerButton.setVisibility(View.VISIBLE);
                break;

            case R.id.back_to_main_color_picker:

                // Nothing is copied back; page 0 keeps its own color when returning.
                mContentVP.setCurrentItem(0);
                v.setVisibility(View.INVISIBLE);
                savedColorButton.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_color_picker_main, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Called by the pages; the result goes to the list fragment given at construction, and then
     * this fragment's manager pops one back stack entry.
     */
    public void performDoneAction(int position, int color) {
        mCurrentColor = color;
        mCurrentPosition = position;
        mColorListFragment.selectedColorFromPicker(position, color);
        getFragmentManager().popBackStack();
    }
}
