/*
 * Shows a scene's colors in a ListView where the user can reorder them by dragging, remove one by
 * dragging it off the list, or tap one to edit it in ColorPickerMainFragment. Two lists are kept:
 * mColorList is the list returned by the scene bean's getColorArrayList, and mAnimationColorList
 * is a display copy, built with each color at full brightness, that the drag listener rearranges
 * live. When a drag ends, the dragged scene color is moved to match the display list, and
 * sceneChanged pushes the scene to the device in a way that depends on whether a
 * SceneColorMainFragment parent exists. The song controls drive the shared MusicPlayer.
 */
package com.zaldedex;

import android.content.ClipData;
import android.graphics.Color;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zaldedex.adapters.ColorListAdapter;
import com.zaldedex.bean.SceneBean;
import com.zaldedex.util.AppUtilMethods;
import com.zaldedex.util.MusicPlayer;
import com.zaldedex.views.CustomFontTextView;

import java.util.ArrayList;

/**
 * Fragment showing the sceneBean colors in a list-view whose items can be
 * reordered by dragging or edited by tapping. It also has music player
 * controls and a back arrow to navigate back from this screen.
 *
 * @see android.support.v4.app.Fragment
 */
public class ColorListFragment extends BaseFragment {

    /**
     * Movement in pixels along either axis beyond which an ACTION_MOVE starts a drag instead of
     * leaving the touch as a tap.
     */
    private static final float MAX_Y_MOVEMENT = 20f;
    private static final float MAX_X_MOVEMENT = 20f;
    private ListView mColorLV;
    private ColorListAdapter mColorListAdapter;
    private SceneBean mSceneBean;
    /**
     * Screen tag from newInstance. Only "from_scene_main_fragment" keeps the song controls visible
     * and makes onStop pause music and restore the current scene.
     */
    private String mFromScreen;
    private SceneColorMainFragment mSceneColorMainFragment;
    private ImageView mPlayPauseIV, mBackBtnIV;
    private RelativeLayout mSongHeadRL;
    private CustomFontTextView mSelectSongTV;
    private MusicPlayer mMusicPlayer;
    private CustomFontTextView mSelectedSongNameTv;
    /**
     * Position passed to the picker by the last onItemClick.
     */
    private int mCurrentPosition;
    /**
     * Touch-down point used to measure drag distance. It is reset to 0 on cancel and on up.
     */
    private float mDownX = 0, mDownY = 0;
    private ArrayList<Integer> mColorList;
    /**
     * Same size as mColorList except while a dragged item is outside the list. The drag listener
     * uses that size difference to tell the two states apart.
     */
    private ArrayList<Integer> mAnimationColorList;
    /**
     * Display color of the item being dragged, reinserted by the drag listener as the pointer
     * moves.
     */
    private Integer mCurrentDragColor;
    /** Index in mColorList of the scene color being dragged. */
    private int mDragFromPosition;
    /**
     * Set once a drag starts so the following ACTION_UP is not treated as a tap.
     */
    private boolean mIsStartDrag;
    /**
     * Static flag, set when a drag leaves the list and cleared when the item is reinserted.
     */
    public static boolean mDrag = false;
    /**
     * Static flag, set true when the views are built and false on the first touch or drag event.
     */
    public static boolean sFirstTime = true;
    /**
     * Static: the current display index of the dragged item, or -1 when no drag is active or the
     * item is outside the list.
     */
    public static int sLastPosition = -1;
    /**
     * Pointer Y at the last live reorder, used to require more than 50 px of vertical travel
     * between reorders. It is reset at drag start and drag end.
     */
    public float mLastY;
    /**
     * Create a new color list fragment which holds the parcelable scene bean passed.
     *
     * @param scene the screen this fragment is opened from; the song controls are
     *              hidden unless it is the scene main fragment.
     */
    private ColorListFragment(final String scene, final SceneBean sceneBean) {
        // The screen tag is held only in this field. The scene bean also goes into the arguments
        // so initViews can read it when there is no parent.
        mFromScreen = scene;
        Bundle args = new Bundle();
        args.putParcelable("scene_bean", sceneBean);
        setArguments(args);
    }

    public static ColorListFragment newInstance(final String scene,
                                                final SceneBean sceneBean) {
        return new ColorListFragment(scene, sceneBean);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clears any drag position left in the static field by an earlier instance.
        sLastPosition = -1;
        mMusicPlayer = MusicPlayer.getInstance(mApplicationContext);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_color_list, container, false);
        return view;
    }

    @Override
    protected void initViews(final View rootView) {

        if (mSceneColorMainFragment == null) {
            mSceneColorMainFragment = ((SceneColorMainFragment) getParentFragment());
        }
        // The scene bean comes from the parent SceneColorMainFragment when there is one, and
        // otherwise from the arguments set in the constructor.
        if (mSceneColorMainFragment == null) {
            mSceneBean = getArguments().getParcelable("scene_bean");
        } else {
            mSceneBean = mSceneColorMainFragment.getSceneBean();
        }
        sFirstTime = true;

        mColorLV = rootView.findViewById(R.id.dlv_list);
        mSongHeadRL = rootView.findViewById(R.id.rl_song_head);
        mBackBtnIV = rootView.findViewById(R.id.iv_song_back);
        mPlayPauseIV = rootView.findViewById(R.id.iv_song_play_pause);
        mSelectSongTV = rootView.findViewById(R.id.tv_selectsongs);

        mSelectedSongNameTv = rootView.findViewById(R.id.tv_songs_name);
        mSelectedSongNameTv.setSelected(true);

        mSelectSongTV.setOnClickListener(this);
        mPlayPauseIV.setOnClickListener(this);
        mBackBtnIV.setOnClickListener(this);
        mColorList = mSceneBean.getColorArrayList();

        // Each color is converted to HSV with its value set to 1, so the list shows every color at
        // full brightness. For example, HSV (120, 1, 0.5) is shown as (120, 1, 1), while
        // mColorList keeps the original.
        mAnimationColorList = new ArrayList<>(mColorList);
        final ArrayList<Integer> tempColorList = new ArrayList<>();
        for (final Integer color : mAnimationColorList) {
            final float[] hsv = new float[3];
            Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv);
            hsv[2] = 1f;
            tempColorList.add(Color.HSVToColor(hsv));
        }
        mAnimationColorList.clear();
        mAnimationColorList.addAll(tempColorList);
        mColorListAdapter = new ColorListAdapter(mAnimationColorList, mApplicationContext);
        mColorLV.setAdapter(mColorListAdapter);

        // matches runs a full regex match, which for this literal tag acts as an equality check.
        // Screens with any other tag get no song controls.
        if (!mFromScreen.matches("from_scene_main_fragment")) {
            mSelectSongTV.setVisibility(View.GONE);
            mSongHeadRL.setVisibility(View.GONE);
            mMusicPlayer = MusicPlayer.getInstance(mZaldedexActivity.getApplicationContext());
        }

        // The listener returns true for every event, so the ListView's own touch handling does not
        // run. Taps are dispatched to onItemClick from ACTION_UP here instead.
        mColorLV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {

                sFirstTime = false;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mDownX = motionEvent.getX();
                        mDownY = motionEvent.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        final float changeInX = Math.abs(motionEvent.getX() - mDownX);
                        final float changeInY = Math.abs(motionEvent.getY() - mDownY);
                        // Example: down at (100, 200) and a move to (105, 225) give changes of 5
                        // and 25. Since 25 > 20, a drag starts.
                        if (changeInX > MAX_X_MOVEMENT ||
                                changeInY > MAX_Y_MOVEMENT) {
                            final int pos = mColorLV.pointToPosition((int) motionEvent.getX(),
                                    (int) motionEvent.getY());
                            // Only rows holding a scene color can be dragged. A position equal to
                            // mColorList.size() lies past the last color and is skipped.
                            if (pos != AdapterView.INVALID_POSITION && pos < mColorList.size()) {
                                mIsStartDrag = true;
                                // Adapter positions become child indexes by subtracting the first
                                // visible position. For example, position 5 with position 3 first
                                // visible is child 2.
                                final View viewItem = mColorLV.getChildAt(pos
                                        - mColorLV.getFirstVisiblePosition());
                                // The drag listener never reads this clip data. It works from
                                // mCurrentDragColor and the stored positions.
                                final ClipData data = ClipData.newPlainText("Label", "Hello");

                                final View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(viewItem);
                                // sLastPosition tracks where the dragged item sits in the display
                                // list. mDragFromPosition keeps its starting index in mColorList
                                // for use when the drag ends.
                                sLastPosition = pos;
                                mDragFromPosition = pos;
                                mCurrentDragColor = mAnimationColorList.get(pos);
                                viewItem.startDrag(data, shadowBuilder, viewItem, 0);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        mDownX = 0;
                        mDownY = 0;
                        break;
                    case MotionEvent.ACTION_UP:
                        if (!mIsStartDrag) {
                            final int position = mColorLV.pointToPosition((int) motionEvent.getX(),
                                    (int) motionEvent.getY());
                            if (position != AdapterView.INVALID_POSITION) {
                                onItemClick(mColorLV.getChildAt(position
                                                - mColorLV.getFirstVisiblePosition()), position,
                                        mColorLV.getItemIdAtPosition(position));

                            }
                        }
                        mIsStartDrag = false;
                        mDownX = 0;
                        mDownY = 0;
                        break;
                }
                return true;
            }
        });

        mColorLV.setOnDragListener(myDragListener);
    }


    /**
     * Rearranges mAnimationColorList while an item is dragged over the list, and applies the move
     * to mColorList on ACTION_DRAG_ENDED. Returning true for every event, including
     * ACTION_DRAG_STARTED, keeps the list receiving the rest of the drag's events.
     */
    private final View.OnDragListener myDragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(final View v, final DragEvent event) {

            sFirstTime = false;
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:

                    mLastY = 0;
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:

                    break;
                case DragEvent.ACTION_DRAG_LOCATION:

                    final int pos = mColorLV.pointToPosition((int) event.getX(), (int) event.getY());


                    // Points that miss a row, or whose position equals the display list size, are
                    // ignored.
                    if (pos != AdapterView.INVALID_POSITION && pos != mAnimationColorList.size()) {
                        // A reorder needs more than 50 px of vertical movement since the last one
                        // and a target row different from the current one.
                        if (Math.abs(mLastY - event.getY()) > 50 && sLastPosition != pos) {
                            mLastY = event.getY();

                            // Equal sizes mean the dragged copy is still in the display list, so
                            // it is moved. For example, dragging A in [A, B, C] from 0 to 2
                            // removes index 0 to get [B, C], then inserts at 2 to get [B, C, A].
                            if (mColorList.size() == mAnimationColorList.size()) {
                                mAnimationColorList.remove(sLastPosition);
                                mAnimationColorList.add(pos, mCurrentDragColor);
                                sLastPosition = pos;
                                mColorListAdapter.notifyDataSetChanged();
                            } else {
                                // Otherwise the copy was taken out when the drag left the list, so
                                // it is only inserted back.
                                mAnimationColorList.add(pos, mCurrentDragColor);
                                sLastPosition = pos;
                                if (mDrag) {
                                    mDrag = false;
                                }
                                mColorListAdapter.notifyDataSetChanged();
                            }

                        }
                    }
                    break;
                case DragEvent.ACTION_DROP:

                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    mDrag = true;
                    // Leaving the list takes the dragged copy out of the display list and sets the
                    // position to -1. ACTION_DRAG_ENDED reads -1 as removal unless the drag comes
                    // back in first.
                    if (mColorList.size() == mAnimationColorList.size()) {
                        if (sLastPosition != -1) {
                            mAnimationColorList.remove(sLastPosition);
                        }
                    }
                    mColorListAdapter.notifyDataSetChanged();
                    sLastPosition = -1;

                    break;
                case DragEvent.ACTION_DRAG_ENDED:

                    mLastY = 0;
                    // An empty display list is refilled from mColorList. Otherwise the dragged
                    // scene color moves in mColorList to where its display copy ended, or is removed
                    // when it ended outside the list, and the scene is pushed to the device.
                    if (mAnimationColorList.size() == 0) {
                        mAnimationColorList.addAll(mColorList);
                    } else {
                        // mDragFromPosition is an int, so this removes by index, not by value.
                        // Example: with [A, B, C] dragged from 0 and ended at display index 2,
                        // removing index 0 gives [B, C], and inserting at 2 gives [B, C, A],
                        // matching the display list.
                        final Integer draggedColor = mColorList.remove(mDragFromPosition);
                        if (sLastPosition != -1) {
                            mColorList.add(sLastPosition, draggedColor);
                        }
                        sLastPosition = -1;
                        // Push the reordered colors to the device
                        sceneChanged();
                    }
                    mColorListAdapter.notifyDataSetChanged();

                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Handles the song selection, play/pause and back controls.
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {

            case R.id.tv_selectsongs:
                mZaldedexActivity.switchFragment(R.id.fl_container,
                        MusicListFragment.newInstance(), this, 1, 0, 0, 0, 0);

                break;

            case R.id.iv_song_back:
                getFragmentManager().popBackStack();
                break;

            case R.id.iv_song_play_pause:
                // With no song loaded (DEFAULT), the button opens the song list. Otherwise it
                // toggles between playing and paused, and the icon stays selected while paused.
                switch (mMusicPlayer.getMediaPlayerState()) {

                    case DEFAULT:
                        mZaldedexActivity.switchFragment(R.id.fl_container,
                                MusicListFragment.newInstance(), this, 1, 0, 0, 0, 0);
                        break;

                    case PLAY:
                        mPlayPauseIV.setSelected(true);
                        mMusicPlayer.pauseSong();
                        break;

                    case PAUSE:
                        mPlayPauseIV.setSelected(false);
                        mMusicPlayer.playSongAfterPause();
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * On items clicked, changes the current fragment to ColorPickerMainFragment.
     */
    public void onItemClick(final View view, final int position, final long id) {
        mCurrentPosition = position;

        // Without a parent SceneColorMainFragment, opening the picker clears the music-screen
        // flag; sceneChanged sets it again after an edit.
        if (mSceneColorMainFragment == null) {
            mMusicPlayer.setIsMusicScreenSelected(false);
        }

        // A tap one past the last color adds a color. White is appended to both lists first so the
        // picker has an entry to edit; with 4 colors, position 4 gets a new white entry.
        if (position == mColorList.size()) {
            mAnimationColorList.add(position, mApplicationContext.getResources().getColor(
                    R.color.c_white));
            mColorList.add(position, mApplicationContext.getResources().getColor(R.color.c_white));
            ColorPickerMainFragment newFragment = ColorPickerMainFragment.newInstance(
                    mCurrentPosition, mColorList.get(mCurrentPosition), this, 0);
            mZaldedexActivity.switchFragment(R.id.fl_container, newFragment, null, MainActivity.REQUEST_CODE_COLOR_PICKER_FRAGMENT,
                    R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);
            // The display list grew, so the adapter is refreshed.
            mColorListAdapter.notifyDataSetChanged();
        } else {

            // The picker gets the color from mColorList, not the full-brightness display copy.
            ColorPickerMainFragment newFragment = ColorPickerMainFragment.newInstance(
                    mCurrentPosition, mColorList.get(mCurrentPosition), this, 0);
            mZaldedexActivity.switchFragment(R.id.fl_container, newFragment, null, MainActivity.REQUEST_CODE_COLOR_PICKER_FRAGMENT,
                    R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);
        }

    }

    /**
     * Pushes the updated SceneBean to the device.
     */
    public void sceneChanged() {
        // With a parent, clearing sCurrentSceneBean means a later onStop finds null and sends
        // nothing; the whole scene is sent and the parent is marked changed. Without a parent,
        // only the colors are sent, and the music player is prepared and marked as on the music
        // screen.
        if (mSceneColorMainFragment != null) {
            ZaldedexApplication.sCurrentSceneBean = null;
            AppUtilMethods.updateSceneOnDevice(mSceneBean);
            mSceneColorMainFragment.setSceneChanged(true);
        } else {
            AppUtilMethods.updateSceneColorsOnDevice(mSceneBean);
            mMusicPlayer.prepareDevice();
            mMusicPlayer.setIsMusicScreenSelected(true);
        }
    }

    /**
     * called from ColorPickerMainFragment to update list on the basis of
     * current selection .
     */
    public void selectedColorFromPicker(final int currentPosition, final int currentColor) {
        // Both lists take the picked color at the same index. The display copy takes it as picked,
        // without initViews' full-brightness step, and the change is pushed to the device at once.
        mColorList.set(currentPosition, currentColor);
        mAnimationColorList.set(currentPosition, currentColor);
        mColorListAdapter.notifyDataSetChanged();
        sceneChanged();
    }

    /**
     * Pauses music playback and restores the current scene on the device when
     * this screen stops.
     */
    @Override
    public void onStop() {
        // Only for the scene main screen: music is paused, and the scene in sCurrentSceneBean is
        // sent to the device if it is still set. The static is cleared either way, and mSceneBean
        // takes its value, even null.
        if (mFromScreen.matches("from_scene_main_fragment")) {
            mMusicPlayer.pauseSong();
            mSceneBean = ZaldedexApplication.sCurrentSceneBean;
            ZaldedexApplication.sCurrentSceneBean = null;
            if (mSceneBean != null) {
                AppUtilMethods.updateSceneOnDevice(mSceneBean);
            }
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The song name is blanked each time the screen resumes.
        mSelectedSongNameTv.setText("");
    }
}
