/*
 * Feeds a grid with a fixed number of round color swatches. The first cells, up to the size of the
 * supplied list, each show one stored color, and every cell after them shows the transparent
 * placeholder drawable. A shared flag overlays a close icon on the filled cells, and each filled
 * cell plays a short shrink-and-grow pulse whenever it is bound. The list size is cached when the
 * list is set, so a caller that changes the list must pass it through setQuickColorList again and
 * then redraw the grid.
 */
package com.zaldedex.adapters;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zaldedex.R;
import com.zaldedex.util.AppConstants;

import java.util.ArrayList;

public class RecentColorGridAdapter extends BaseAdapter {
    private boolean mIsChecked;
    private ArrayList<Integer> mQuickColorList;
    /**
     * Cached copy of the list's size at the last setQuickColorList call; entries added to the same
     * list later stay hidden until the list is set again.
     */
    private int mColorListSize;
    private Drawable mTransparentColor;
    private Context mContext;
    private LayoutInflater mLayoutInflater;

    public RecentColorGridAdapter(Context context, ArrayList<Integer> quickColorList) {
        setQuickColorList(quickColorList);
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mTransparentColor = mContext.getResources().getDrawable(R.drawable.x_sd_quick_color_transparent);
    }

    /**
     * The cell count does not depend on the list length, so positions past the list become
     * placeholders, and entries at or beyond MAX_QUICK_COLORS are never shown.
     */
    public int getCount() {
        return AppConstants.MAX_QUICK_COLORS;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Only stores the flag; cells show or drop the close icon the next time getView binds them.
     */
    public void setIsChecked(boolean isChecked) {
        mIsChecked = isChecked;
    }

    public void setQuickColorList(ArrayList<Integer> quickColorList) {
        mColorListSize = quickColorList.size();
        mQuickColorList = quickColorList;
    }

    public View getView(final int position, View view, ViewGroup viewGroup) {
        ImageView quickColorIV;
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.row_recent_grid, viewGroup, false);
            quickColorIV = view.findViewById(R.id.iv_recent);
            // Keeping the ImageView as the row's tag lets recycled rows skip findViewById.
            view.setTag(quickColorIV);
        } else {
            quickColorIV = (ImageView) view.getTag();
        }
        // For example, with a list of 3 colors, positions 0 to 2 get those colors and every later
        // position gets the placeholder.
        if (position < mColorListSize) {
            // mutate so each cell gets its own color instead of sharing the resource state
            final GradientDrawable colorDrawable = (GradientDrawable) mContext.getResources().getDrawable(R.drawable.x_sd_quick_color).mutate();
            colorDrawable.setColor(mQuickColorList.get(position));
            quickColorIV.setBackground(colorDrawable);

            if (mIsChecked)
                quickColorIV.setImageResource(R.drawable.close);
            else
                quickColorIV.setImageResource(0);

           // Scales the whole cell from 1.0 to 0.75 and back over 500 ms, starting each time the
           // cell is bound, so a full rebind pulses every filled cell at once.
           AnimatorSet scaleAnimatorSet = new AnimatorSet();
           scaleAnimatorSet.playTogether(
                   ObjectAnimator.ofFloat(view, View.SCALE_X, 1.0f, 0.75f, 1.0f),
                   ObjectAnimator.ofFloat(view, View.SCALE_Y, 1.0f, 0.75f, 1.0f));
           scaleAnimatorSet.setDuration(500);
           scaleAnimatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
           scaleAnimatorSet.start();

        } else {
            // A recycled view may still carry a color and close icon from a filled position, so
            // both the image and the background are reset here.
            quickColorIV.setImageResource(0);
            quickColorIV.setBackground(mTransparentColor);
        }
        return view;
    }
}
