/*
 * Feeds a ViewPager from the list passed to the constructor; the field keeps that same list
 * reference, so the page count and each page's fragment are read from it on every call.
 */
package com.zaldedex.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Pages a fixed list of fragments, one page per fragment in list order.
 */
public class ColorMainFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> mFragments;

    public ColorMainFragmentStatePagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
        super(fragmentManager);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // position must lie in 0..size-1, or List.get throws IndexOutOfBoundsException.
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}
