package com.zaldedex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaldedex.R;

/**
 * This class is used as adapter for Available scene list.
 * 
 */
public class AvailableSceneAdapter extends BaseAdapter {

  /** String array for holding names of available scenes. */
  private String[] mAvailableSceneArray;

  /** LayoutInflater object to get layout inflater. */
  private LayoutInflater mLayoutInflater;

  /**
   * Constructor to get available scene array and context.
   * 
   * @param sceneArray
   *          SceneArray array with names of available scene effects.
   * @param context
   *          Context which is used for getting layout inflater from system.
   */
  public AvailableSceneAdapter(final String[] sceneArray, final Context context) {
    // The array is kept, not copied. It must be non-null, since getCount reads its length.
    mAvailableSceneArray = sceneArray;
    mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public int getCount() {

    return mAvailableSceneArray.length;
  }

  @Override
  public Object getItem(final int position) {

    return mAvailableSceneArray[position];
  }

  @Override
  public long getItemId(final int position) {

    // Row ids are positions, so an id stays with a scene only while the array order is unchanged.
    return position;
  }

  @Override
  public View getView(final int position, final View convertView, final ViewGroup parent) {

    View view;

    // Recycled rows are reused. The row layout's root must be a TextView for the cast below.
    if (convertView == null) {
      view = mLayoutInflater.inflate(R.layout.row_available_scene, parent, false);
    } else {
      view = convertView;
    }

    ((TextView) view).setText(mAvailableSceneArray[position]);

    return view;
  }
}
