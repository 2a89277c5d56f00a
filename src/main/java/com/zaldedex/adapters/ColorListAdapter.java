package com.zaldedex.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zaldedex.ColorListFragment;
import com.zaldedex.R;
import com.zaldedex.util.AppConstants;

import java.util.List;

/**
 * This class used as color list adapter for listing available colors with option to add more colors
 * by showing different drawable.
 * 
 */
public class ColorListAdapter extends BaseAdapter {

  /** List of integer objects having color codes. */
  private List<Integer> mColorList;

  /**
   * LayoutInflater instance which is used for Accessing layout inflater.
   */
  private LayoutInflater mInflator;

  /**
   * Context instance which is used for getting other dependencies as per the current context.
   */
  private Context mContext;

  /**
   * This constructor used for initializing color list to be shown and creating layout inflater to
   * get view dynamically.
   *
   * @param colorList
   *          ArrayList object having color codes.
   * @param context
   *          Instance of Context.
   */
  public ColorListAdapter(final List<Integer> colorList, final Context context) {
    mInflator =
        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mColorList = colorList;
    mContext = context;
  }

  @Override
  public int getCount() {
    int size = mColorList.size();

    // Holds up to 8 colors. With any other count an extra "add" tile follows the colors, e.g. 5
    // colors give 6 items, with the add tile at position 5. With exactly 8 colors there is no add
    // tile.
    if (size != AppConstants.MAX_COLOR_IN_SCENE) {
      size += 1; // One extra drawable must be added - for add option.
    }

    return size;
  }

  @Override
  public Object getItem(final int position) {
    // The add tile has no color, so its item is null.
    return position >= mColorList.size() ? null : mColorList.get(position);
  }

  @Override
  public long getItemId(final int position) {
    return position;
  }

  @Override
  public View getView(final int position, final View convertView, final ViewGroup parent) {

    View view;
    ViewHolder viewHolder;

    if (convertView == null) {
      view = mInflator.inflate(R.layout.row_color_list, parent, false);
      viewHolder = new ViewHolder(view);
      view.setTag(viewHolder);
    } else {
      view = convertView;
      viewHolder = (ViewHolder) view.getTag();
    }


    // The sLastPosition row is hidden with INVISIBLE, which keeps its space. Every other row is
    // made visible again, because rows are recycled.
    if (position == ColorListFragment.sLastPosition) {
      view.setVisibility(View.INVISIBLE);
    } else {
      view.setVisibility(View.VISIBLE);
    }

    if (position == mColorList.size()) {
      viewHolder.coloImageView.setImageResource(R.drawable.add);
      viewHolder.coloImageView.setBackgroundResource(R.drawable.x_sd_circle);

    } else {
      // SRC_ATOP paints the color only over the circle's opaque pixels.
      final Drawable drawable =
          mContext.getResources().getDrawable(R.drawable.x_sd_circle);
      drawable.setColorFilter(mColorList.get(position), PorterDuff.Mode.SRC_ATOP);
      viewHolder.coloImageView.setBackground(drawable);
      viewHolder.coloImageView.setImageResource(R.drawable.picker);
    }

    // Stored under its own key, separate from the ViewHolder tag, and set on every bind because
    // rows are recycled.
    view.setTag(R.id.id_position, position);

    return view;
  }

  /**
   * ViewHolder class for holding views.
   *
   */
  static class ViewHolder {

    /** ImageView having circle view and plus/x-sd_picker icon. */
    ImageView coloImageView;

    /**
     * This constructor used for initializing views.
     *
     * @param view
     *          View using this as holder.
     */
    public ViewHolder(final View view) {
      coloImageView = view.findViewById(R.id.iv_circle);
    }
  }
}
