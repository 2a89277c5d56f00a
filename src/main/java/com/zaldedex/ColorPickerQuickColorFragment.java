/*
 * Shows the saved quick colors in a grid and lets the user pick, delete or add one. A CursorLoader
 * reads the colors from the content provider, and onLoadFinished refills the list the grid adapter
 * shares. Tapping a color returns it through the parent ColorPickerMainFragment, unless the delete
 * checkbox is ticked, in which case the matching rows are deleted instead. The add button inserts
 * the current color, which the parent sets through setCurrentColor before the page is shown.
 * Inserts and deletes only write to the provider, so the grid and the duplicate and limit checks
 * rely on the loader delivering a new cursor.
 */
package com.zaldedex;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.zaldedex.adapters.RecentColorGridAdapter;
import com.zaldedex.contentprovider.AppContentProvider;
import com.zaldedex.util.AppConstants;

import java.util.ArrayList;

public class ColorPickerQuickColorFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private Button mDoneBtn;
    private int mCurrentColor;
    private int mCurrentPosition;
    private GridView mQuickColorGV;
    private ImageView mAddIV;
    private CheckBox mDeleteRecentCB;
    /**
     * Taken from getParentFragment in onCreate, so this page only works when nested in a
     * ColorPickerMainFragment; the cast fails otherwise.
     */
    private ColorPickerMainFragment mColorPickerMainFragment;
    /**
     * The same list object is held by the adapter and is cleared and refilled in place on each
     * load.
     */
    private ArrayList<Integer> mQuickColorList;
    private RecentColorGridAdapter mRecentColorGridAdapter;

    private ColorPickerQuickColorFragment(int position, int val) {
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putInt("color",val);
        setArguments(bundle);
    }

    public static ColorPickerQuickColorFragment newInstance(int position, int val) {
        return new ColorPickerQuickColorFragment(position, val);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        mCurrentColor = bundle.getInt("color");
        mCurrentPosition = bundle.getInt("position");
        mColorPickerMainFragment = (ColorPickerMainFragment) getParentFragment();
        // MAX_QUICK_COLORS here is only the initial capacity; the limit itself is enforced in
        // onClick.
        mQuickColorList = new ArrayList<>(AppConstants.MAX_QUICK_COLORS);
        mRecentColorGridAdapter = new RecentColorGridAdapter(mApplicationContext, mQuickColorList);
        // The id and arguments are not used by onCreateLoader, which always queries the quick
        // color table.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void initViews(View v) {
        mQuickColorGV = v.findViewById(R.id.gv_recent_color);
        mAddIV = v.findViewById(R.id.iv_add_current_color);
        mDeleteRecentCB = v.findViewById(R.id.cb_delete_quick_color);
        mQuickColorGV.setAdapter(mRecentColorGridAdapter);
        mDoneBtn = v.findViewById(R.id.btn_custom_color_done);
        // The Done text takes the color from the arguments; setCurrentColor changes the stored
        // color but not this text color.
        mDoneBtn.setTextColor(mCurrentColor);
        mDoneBtn.setOnClickListener(this);
        mAddIV.setOnClickListener(this);
        mQuickColorGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on cells beyond the loaded list do nothing.
                if (position < mQuickColorList.size()) {
                    if (mDeleteRecentCB.isChecked()) {
                        // Deletes by color value, so every row holding that color goes; the grid
                        // changes only when the loader reports new data.
                        mApplicationContext.getContentResolver()
                                .delete(AppContentProvider.CONTENT_URI_QUICK_COLOR, "color = ? ",
                                        new String[]{String.valueOf(mQuickColorList.get(position))});
                    } else {
                        getFragmentManager().popBackStack();
                        mColorPickerMainFragment.performDoneAction(mCurrentPosition, mQuickColorList.get(position));
                    }
                }
            }
        });
        mDeleteRecentCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The adapter is told whether delete mode is on and redraws every cell to show it.
                mRecentColorGridAdapter.setIsChecked(isChecked);
                mRecentColorGridAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btn_custom_color_done:
                // Closes the picker and hands the color back, as Done on the first page does
                mColorPickerMainFragment.performDoneAction(mCurrentPosition, mCurrentColor);
                // falls through: the current color is also added to the quick colors
            case R.id.iv_add_current_color:
                // The checks run in order, limit, then zero, then duplicate; for example, with the
                // list already at MAX_QUICK_COLORS, only the limit toast appears. A color int of 0
                // is fully transparent and is rejected.
                if (mQuickColorList.size() < AppConstants.MAX_QUICK_COLORS) {
                    if (mCurrentColor != 0) {
                        if (mQuickColorList.contains(mCurrentColor)) {
                            Toast.makeText(mApplicationContext, "Color already present in grid", Toast.LENGTH_SHORT).show();
                        } else {
                            ContentValues values = new ContentValues();
                            values.put("color", mCurrentColor);
                            // The list is not updated here; the new color shows up, and counts for
                            // the limit and duplicate checks, once the loader delivers the new
                            // cursor.
                            mApplicationContext.getContentResolver().insert(AppContentProvider.CONTENT_URI_QUICK_COLOR, values);
                            // Hiding the button stops a second insert of the same color before the
                            // list refreshes; setUserVisibleHint shows it again.
                            mAddIV.setVisibility(View.INVISIBLE);
                        }
                    }else{
                        Toast.makeText(mApplicationContext, "Not a valid color to enter", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(mApplicationContext, "Quick color limit reached", Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Requests all columns and all rows, in the provider's default order.
        return new CursorLoader(mApplicationContext, AppContentProvider.CONTENT_URI_QUICK_COLOR, null, null, null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_color_picker_quick_color, container, false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // Clearing first makes each cursor replace the list rather than add to it, and a null or
        // empty cursor leaves the grid empty.
        mQuickColorList.clear();
        mRecentColorGridAdapter.setQuickColorList(mQuickColorList);
        mRecentColorGridAdapter.notifyDataSetChanged();
        if (data != null && data.moveToFirst()) {
            do {
                // getColumnIndexOrThrow throws if the cursor has no "color" column.
                mQuickColorList.add(data.getInt(data.getColumnIndexOrThrow("color")));
            } while (data.moveToNext());
            mRecentColorGridAdapter.setQuickColorList(mQuickColorList);
            mRecentColorGridAdapter.notifyDataSetChanged();
        }
        // The delete checkbox is only offered when there is something to delete.
        if(mQuickColorList.size() > 0){
            mDeleteRecentCB.setVisibility(View.VISIBLE);
        }else{
            mDeleteRecentCB.setVisibility(View.GONE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Shows the add button again each time the page becomes visible, undoing the hide done
        // after an insert.
        if (isVisibleToUser) {
            mAddIV.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The parent calls this before switching to this page; the add button's background is tinted
     * with the color and set back on the view.
     */
    public void setCurrentColor(int currentColor) {
        mCurrentColor = currentColor;
        Drawable drawable = mAddIV.getBackground(); // get the background drawable
        drawable.setColorFilter(mCurrentColor, PorterDuff.Mode.SRC_ATOP);
        mAddIV.setBackground(drawable);     // set the tinted drawable back as background

    }
}
