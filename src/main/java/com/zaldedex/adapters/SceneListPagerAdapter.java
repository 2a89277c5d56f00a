/*
 * Shows scenes from a cursor as pager pages, one page per row, each with the scene's color ring
 * and an editable name field. The name fields of the pages that are currently attached are kept in
 * a list, so that changeEditTextVisibility can show or hide them all at once, and new pages take
 * the last visibility that was set. getItemPosition always returns POSITION_NONE, so
 * notifyDataSetChanged makes the pager drop and rebuild every page; this is how a cursor passed to
 * setCursor reaches the screen.
 */
package com.zaldedex.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zaldedex.R;
import com.zaldedex.bean.SceneBean;
import com.zaldedex.views.CircularRing;

import java.util.ArrayList;

public class SceneListPagerAdapter extends PagerAdapter {
    private Cursor mCursor;
    private LayoutInflater mInflater;
    /**
     * Name fields of the live pages: instantiateItem adds to it and destroyItem removes from it,
     * so visibility changes reach only attached pages.
     */
    private ArrayList<EditText> mViews;
    /**
     * Starts at 0, which equals View.VISIBLE, so the fields show until told otherwise.
     */
    private int mVisibility;

    public SceneListPagerAdapter(Cursor cursor, Context context) {
        mCursor = cursor;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mViews = new ArrayList<>();
    }

    public void changeEditTextVisibility(int visibility) {
        this.mVisibility = visibility;
        for (EditText editText : mViews) {
            editText.setVisibility(visibility);
        }
    }

    @Override
    public void destroyItem(ViewGroup viewGroup, int position, Object obj) {
        // Drops the page's field from the list so that later visibility changes don't reach views
        // the pager has discarded.
        mViews.remove(((View) obj).findViewById(R.id.et_scene_name));
        viewGroup.removeView((View) obj);
    }

    public int getCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    public Cursor getCursor() {
        return mCursor;
    }

    public long getItemId(int position) {
        // Returns -1 when the position is outside the cursor.
        return mCursor.moveToPosition(position) ? mCursor.getLong(mCursor.getColumnIndexOrThrow("_id")) : -1;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public Object instantiateItem(ViewGroup viewGroup, int position) {
        View view = mInflater.inflate(R.layout.row_scene_list, viewGroup, false);
        // If the move fails, the page is still added but keeps the layout's default content, and
        // its field is not tracked.
        if (mCursor.moveToPosition(position)) {
            SceneBean sceneBean = new SceneBean(mCursor);
            ((CircularRing) view.findViewById(R.id.cr_ring)).setColors(sceneBean.getColorArrayList());
            EditText editText = view.findViewById(R.id.et_scene_name);
            editText.setText(sceneBean.getSceneName());
            editText.setVisibility(this.mVisibility);
            mViews.add(editText);
        }
        viewGroup.addView(view);
        return view;
    }

    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }

    /**
     * Only replaces the reference; the pages show the new rows after notifyDataSetChanged.
     */
    public void setCursor(Cursor cursor) {
        mCursor = cursor;
    }

}
