/*
 * Shows every stored scene as a page in a view pager fed by a cursor loader over the scene content
 * provider, and lets the user add, copy, delete, rename, lock and pick music for scenes. Inserts
 * and deletes go through the content resolver; the loader then delivers a new cursor to
 * onLoadFinished, which reads mOperation (set just before the write) to choose the page to show
 * and then resets it. When the pager comes to rest, handleDeleteAndSelectOfScene reads the current
 * page's row, stores its id under "last_selected_color_index", makes it mSceneBean, sends it to
 * the device and looks up its song. A global layout listener, attached in onResume and removed in
 * onPause, infers keyboard visibility from the window's visible frame, hides the pager and
 * add/remove icons while typing, and saves the name once the keyboard closes. The randomize and
 * play buttons exclude each other: switching one on switches the other off.
 */
package com.zaldedex;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldedex.adapters.AvailableSceneAdapter;
import com.zaldedex.adapters.SceneListPagerAdapter;
import com.zaldedex.bean.SceneBean;
import com.zaldedex.bean.SongsBean;
import com.zaldedex.contentprovider.AppContentProvider;
import com.zaldedex.dialog.AppDialog;
import com.zaldedex.dialog.DialogActionListener;
import com.zaldedex.preferences.AppPreferences;
import com.zaldedex.util.AppConstants;
import com.zaldedex.util.AppUtilMethods;
import com.zaldedex.util.MusicPlayer;
import com.zaldedex.views.pager.CustomViewPager;
import com.zaldedex.views.pager.ScrollerCustomDuration;
import com.lanviro.libZaldedex.ZaldedexDevice;
import com.lanviro.libZaldedex.ZaldedexManager;
import com.lanviro.libZaldedex.ZaldedexTypes;
import com.lanviro.rigablue.util.AndroidUtils;

import java.util.ArrayList;

/**
 *	Scene list fragment
 */
public class SceneListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        TextView.OnEditorActionListener, MusicSelectedListener {

    /**
     * Values of mOperation. ADD and DELETE are set just before an insert or delete so
     * onLoadFinished can place the pager, NONE means nothing is pending, and INVALID blocks the
     * add and remove buttons while the delete confirmation dialog is open, since both buttons act
     * only on NONE.
     */
    private static final int OPERATION_ADD=1;
    private static final int OPERATION_DELETE=2;
    private static final int OPERATION_NONE=0;
    private static final int OPERATION_INVALID=-1;

    /**
     * OnGlobalLayoutListener instance
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;

    /**
     * Its tree observer carries mGlobalLayoutListener, and its visible display frame is compared
     * with the root view height to detect the keyboard.
     */
    private View mActivityRootView;
    
    /**
     * One page per scene row; paging is switched off while the keyboard is visible.
     */
    private CustomViewPager mContentVp;

    /**
     * Filled from the cursor by setCurrentSceneName and written back to the current row by
     * handleSceneNameChange.
     */
    private EditText mSceneNameEt;

    /**
     * Built-in scenes; it is shown and hidden together with mAvailableBgIv and mCancelTv through
     * setAvailableSceneVisibility, and a click inserts a copy of the chosen scene.
     */
    private ListView mAvailableScenesLv;

    private TextView mCancelTv;

	/**
	 * Hidden while the user drags the pager and shown again when the scroll goes idle.
	 */
	private TextView mEditTv;

    /**
     * Its image follows mSceneBean.getLocked(): 0 shows the unlocked drawable, anything else the
     * locked one.
     */
    private ImageButton mSceneLockButton;

    /**
     * Its selected state means playback is on; onClick reads it to decide between turnMusicOn and
     * turnMusicOff.
     */
    private ImageButton mMusicPlayButton;

	/**
	 * Displays blurredBg behind the built-in scene list.
	 */
	private ImageView mAvailableBgIv;

    /**
     * Holds one indicator image per scene, kept in step with the cursor count by handleIndicator;
     * the child at the current page index is the selected one.
     */
    private LinearLayout mPagerIndicatorLl;
    
    /**
     * Hidden while the keyboard is visible, visible otherwise.
     */
    private ImageView mAddIv;
    
    /**
     * Invisible on pages 0 to 5 and visible from page 6 on, and gone while the keyboard is
     * visible.
     */
    private ImageView mRemoveIv;
    
    /**
     * Indicator currently marked selected; it is deselected before the next one is chosen at
     * scroll idle.
     */
    private View mCurrentPagerIndicatorView;

	/** SceneListPagerAdapter instance */
    private SceneListPagerAdapter mSceneListPagerAdapter;

    /** Currently selected scene */
    private SceneBean mSceneBean;

    /**
     * Shared player from MusicPlayer.getInstance; its state is checked before pausing or preparing
     * a song.
     */
    private MusicPlayer mMusicPlayer;

	/** Last selected pager position */
    private int mLastPosition;

	/** Blurred Image which will shown behind the available scene list */
    private Bitmap blurredBg;

    /**
     * Row id of the scene confirmed for deletion, or -1; compared with the stored selection to
     * decide whether another scene must be selected.
     */
    private long mDeletedId=-1;

    /**
     * Page of the scene being deleted when it is the last page, whose delete waits until the pager
     * has scrolled away and gone idle; -1 otherwise.
     */
    private int mDeletePosition=-1;

    /**
     * Set when a reload follows an add, so the keyboard opens for the new scene's name once the
     * scroll is idle and the built-in list is closed.
     */
    private boolean mIsShowKeyBoard=false;

    private int mOperation=OPERATION_NONE;

    /** boolean to check the keyboard visibility */
    private boolean mKeyboardVisible;

    /**
     * Latch set while the keyboard is up and cleared on the first layout after it closes, so the
     * name is saved once per keyboard session rather than on every layout pass.
     */
    private boolean mIsKeyBoardVisibilityState;

    /**
     * Selected while the combo effect from turnRandomOn is active.
     */
    private ImageButton mRandomizeButton;

    /** create new instance...*/
    private SceneListFragment(int selection) {
        // Fallback page for the first load, used when no row matches the stored selection.
        this.mLastPosition = selection;
    }

    /**
     * False for the first load so the initial jump is not animated; onLoadFinished sets it to true
     * at its end, so later moves animate.
     */
    private boolean mIsSmoothScroll;

    /**
     * Makes the scan for the stored selection in onLoadFinished run only on the first cursor.
     */
    private boolean isFirstLoadFinished;

    /**
     * Shows the song title and artist or a placeholder; a click opens the music picker, and it is
     * disabled while random mode is on.
     */
    private TextView mMusicTitle;

    /** Returns a new instance of SceneListFragment */
    public static SceneListFragment newInstance(int position) {
        // The constructor is private, so this factory is how callers create the fragment; position
        // becomes the fallback page.
        return new SceneListFragment(position);
    }

	/**
	 * Handles the page change of pager
	 */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        // Offsets are not needed; the work happens on selection and scroll-state changes.
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        // Records the page to return to after the next reload. With mOperation at DELETE and
        // mDeletePosition not the last page, the stored index is one less than the selected page:
        // with 5 pages and mDeletePosition -1, selecting page 3 stores 2. Otherwise the selected
        // page is stored as is.
        @Override
        public void onPageSelected(int currentPage) {
	        // while deleting, skip the page being removed
            if(mOperation==OPERATION_DELETE){
                if(mDeletePosition !=mSceneListPagerAdapter.getCount()-1)
                    mLastPosition = currentPage - 1;
            }else{
	            mLastPosition = currentPage;
            }
        }

        @Override
        public void onPageScrollStateChanged(int scrollState) {
            // Dragging hides the Edit label and the keyboard, settling shows the target page's
            // name early, and idle does the selection, deferred delete and indicator work.
            switch (scrollState) {
                case ViewPager.SCROLL_STATE_DRAGGING:
                    mEditTv.setVisibility(View.GONE);
                    AppUtilMethods.hideKeyboard(getActivity(),getView());
                    break;
                case ViewPager.SCROLL_STATE_SETTLING:
                    setCurrentSceneName();
                    break;
                case ViewPager.SCROLL_STATE_IDLE:
                    setCurrentSceneName();

                    // Makes the page the pager rests on the selected scene: stores its id, sends
                    // it to the device and looks up its music.
                    handleDeleteAndSelectOfScene();

                    mEditTv.setVisibility(View.VISIBLE);

                    // Deferred delete of the last page: the dialog handler scrolled the pager back
                    // one page first, so the row is removed only now that the scroll has ended.
                    // The id is read before mDeletePosition is reset, and mOperation is still
                    // DELETE when the resulting reload reaches onLoadFinished.
                    if(mDeletePosition!=-1&&mOperation==OPERATION_DELETE){

                        String id= String.valueOf(mSceneListPagerAdapter.getItemId(mDeletePosition));
                        mDeletePosition=-1;
                        mApplicationContext.getContentResolver().delete(AppContentProvider.CONTENT_URI_SCENE,"_id = ? ", new String[]{id});
                    }

                    if (mCurrentPagerIndicatorView != null)
                        mCurrentPagerIndicatorView.setSelected(false);

                    // Indicators are added in page order, so the child at the current item index
                    // belongs to this page; getChildAt gives null for an index beyond the
                    // children.
                    mCurrentPagerIndicatorView = mPagerIndicatorLl.getChildAt(mContentVp.getCurrentItem());
                    if(mCurrentPagerIndicatorView !=null){
                        mCurrentPagerIndicatorView.setSelected(true);

                        // The flag is cleared right away so the keyboard opens only once per add.
                        if(mIsShowKeyBoard  && mAvailableScenesLv.getVisibility()==View.GONE){
	                        // show keyboard if create new scene call back
                            mSceneNameEt.requestFocus();
                            AppUtilMethods.showKeyBoard(mApplicationContext, mSceneNameEt);
                            mIsShowKeyBoard =false;
                        }

                        // INVISIBLE keeps the icon's space in the layout on pages 0 to 5.
                        if(mContentVp.getCurrentItem()<6){
                            mRemoveIv.setVisibility(View.INVISIBLE);
                        }else
                            mRemoveIv.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

	    // load the last selected scene or create the first one
	    mSceneBean = AppUtilMethods.createSpecifiedOrFirstScene(mApplicationContext,AppPreferences.INSTANCE.getLong("last_selected_color_index", -1L));
        // Fallback when no scene was found: the first default scene.
        if(mSceneBean==null)
            mSceneBean = AppUtilMethods.getDefaultScene(mApplicationContext, AppConstants.DEFAULT_SCENE_POSITION);
        
        // The chosen scene's effect is copied to the static ZaldedexApplication.zaldedexEffect
        // before any view exists.
        ZaldedexApplication.zaldedexEffect = mSceneBean.getEffect().getLpyEffectEnum();

        /**
         * Scene List pager adapter instance
         */
        mSceneListPagerAdapter=new SceneListPagerAdapter(null, mApplicationContext);
        // The adapter starts without a cursor; onLoadFinished hands it each cursor the loader
        // delivers and onLoaderReset clears it again.
        mSceneListPagerAdapter.changeEditTextVisibility(View.INVISIBLE);


        //Instance of music player
	    mMusicPlayer = MusicPlayer.getInstance(mApplicationContext);
    }
    
    /**
     * Only inflates the layout and builds the layout listener here; the listener is attached in
     * onResume and removed in onPause, so it reacts only while the fragment is resumed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_scene_list, container, false);
        mActivityRootView = rootView.findViewById(R.id.rl_root);

	    //Global layout listener to receive callback when layout changes
        mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The blur is built on the first layout pass, once the root has been laid out, and
                // reused while the field is non-null.
                if (blurredBg == null) {
                    blurredBg = BlurBuilder.blur(getView().findViewById(R.id.rl_root));
	                mAvailableBgIv.setImageBitmap(blurredBg);

                }

                // Height hidden from the window is the root view height minus the visible frame
                // height: a root of 1920 px and a frame of 1100 px differ by 820 px, which
                // scalePixToDip converts to dp before the 100 dp test.
                Rect r = new Rect();
                mActivityRootView.getWindowVisibleDisplayFrame(r);
                int heightDiffPix = mActivityRootView.getRootView().getHeight() - (r.bottom - r.top);
                int heightDiffDp = (int) AndroidUtils.scalePixToDip(heightDiffPix);

                if (heightDiffDp > 100) { // if more than 100 dp, its probably a keyboard...
                    // Keyboard up: the pager and both icons are hidden and the latch is set for
                    // the save on close.
                    mContentVp.setVisibility(View.INVISIBLE);

                    mKeyboardVisible = true;

                    mIsKeyBoardVisibilityState = true;

                    mAddIv.setVisibility(View.GONE);

                    mRemoveIv.setVisibility(View.GONE);
                } else {
                    // Keyboard down: pager and add icon return, and the remove icon follows the
                    // same page rule as at scroll idle.
                    mContentVp.setVisibility(View.VISIBLE);

                    mAddIv.setVisibility(View.VISIBLE);

                    if(mContentVp.getCurrentItem()<6){
                        mRemoveIv.setVisibility(View.INVISIBLE);
                        mSceneLockButton.setImageResource(R.drawable.lock_green);
                    }else
                        mRemoveIv.setVisibility(View.VISIBLE);

                    mKeyboardVisible = false;

                    // The first layout after the keyboard closes commits the typed name, then the
                    // latch is cleared.
                    if(mIsKeyBoardVisibilityState){
                        mIsKeyBoardVisibilityState=false;
                        handleSceneNameChange(mSceneNameEt);
                    }
                }

                // The lock image is refreshed from mSceneBean on every layout pass.
                if (mSceneBean.getLocked() == 0)
                    mSceneLockButton.setImageResource(R.drawable.unlocked);
                else {
                    mSceneLockButton.setImageResource(R.drawable.locked);
                }

                // Swiping is off while the keyboard is up, so the page cannot change under the
                // name being typed.
                mContentVp.setPagingEnabled(!mKeyboardVisible);
            }
        };
        return rootView;
    }

    /**
     * Looks up the views, sets their starting visibility, registers this fragment as click and
     * editor listener, configures the pager and starts the scene loader.
     */
    @Override
    protected void initViews(View rootView) {
        mContentVp = rootView.findViewById(R.id.vp_content);
        mSceneNameEt = rootView.findViewById(R.id.et_scene_name);
        mAvailableScenesLv = rootView.findViewById(R.id.lv_available_scenes);
        mCancelTv = rootView.findViewById(R.id.tv_cancel);
        mEditTv = rootView.findViewById(R.id.tv_edit);
        mAvailableBgIv = rootView.findViewById(R.id.iv_available_scene_bg);
        mPagerIndicatorLl = rootView.findViewById(R.id.ll_indicator);
        mAddIv = rootView.findViewById(R.id.iv_add);
        mRemoveIv = rootView.findViewById(R.id.iv_remove);
        mCurrentPagerIndicatorView = null;
        mSceneLockButton = rootView.findViewById(R.id.scene_lock_button);
        mMusicTitle = rootView.findViewById(R.id.music_title);
        mMusicTitle.setOnClickListener(this);
	    mRandomizeButton = rootView.findViewById(R.id.randomize_button);
	    mRandomizeButton.setOnClickListener(this);

        mMusicPlayButton = rootView.findViewById(R.id.music_playpause_button);
        mMusicPlayButton.setOnClickListener(this);
	    mMusicPlayButton.setVisibility(View.INVISIBLE);
        // Positions in this list are the indices later passed to getDefaultScene.
        mAvailableScenesLv.setAdapter(new AvailableSceneAdapter(getResources().getStringArray(R.array.available_scenes),mApplicationContext));
        mAvailableBgIv.setVisibility(View.GONE);
        mAvailableScenesLv.setVisibility(View.GONE);
        mCancelTv.setVisibility(View.GONE);
        mEditTv.setVisibility(View.VISIBLE);
        mSceneLockButton.setVisibility(View.VISIBLE);
        // Page changes take a fixed 1000 ms; with clipToPadding off, pages can draw into the 150
        // px bottom padding.
        mContentVp.setScrollDurationType(ScrollerCustomDuration.ScrollDurationType.FIXED_DURATION);
        mContentVp.setFixedScrollDuration(1000);
        mContentVp.setClipToPadding(false);
        mContentVp.setPadding(0, 0, 0, 150);
        mContentVp.setPageMargin(getResources().getDimensionPixelSize(R.dimen.d_margin_row_pager));
        mContentVp.setAdapter(mSceneListPagerAdapter);
        // Loader 0 uses this fragment's callbacks; its cursor arrives in onLoadFinished and drives
        // pages, indicators and the name field.
        getLoaderManager().initLoader(0, null, this);
        mEditTv.setOnClickListener(this);
        mSceneNameEt.setOnEditorActionListener(this);
        mCancelTv.setOnClickListener(this);
        mSceneLockButton.setOnClickListener(this);
        rootView.findViewById(R.id.iv_add).setOnClickListener(this);
        rootView.findViewById(R.id.iv_remove).setOnClickListener(this);


	    // Runs after mMusicTitle and mMusicPlayButton are found, since the lookup writes to both.
	    findAndPlayMusicForScene(mSceneBean);
        mContentVp.addOnPageChangeListener(pageChangeListener);
        // Picking a built-in scene closes the list and inserts a copy named "Copy of " plus its
        // name with its brightness, speed and colors; OPERATION_ADD makes the reload move to the
        // last page.
        mAvailableScenesLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mAvailableScenesLv.setVisibility(View.GONE);
                mCancelTv.setVisibility(View.GONE);
                SceneBean sceneBean = AppUtilMethods.getDefaultScene(mApplicationContext, position);
                ContentValues contentValues= new ContentValues();
                contentValues.put("scene_name","Copy of "+sceneBean.getSceneName());
                contentValues.put("brightness", sceneBean.getBrightness());
                contentValues.put("speed", sceneBean.getSpeed());

                ArrayList<Integer> colorArrayList = sceneBean.getColorArrayList();

                // Declared outside the loops so the padding loop continues where the color loop
                // stopped: with three colors and MAX_COLOR_IN_SCENE of 8, color1 to color3 hold
                // the colors and color4 to color8 hold Color.TRANSPARENT.
                int i;

                for (i = 0; i < colorArrayList.size(); i++) {
                    contentValues.put("color"+(i+1),colorArrayList.get(i));
                }

                // if colors are less than 8, then store 0 value to mark end of the colors
                for (; i < AppConstants.MAX_COLOR_IN_SCENE; i++) {
                    contentValues.put("color"+(i+1),Color.TRANSPARENT);
                }
                // Set before the insert so it is already in place when the loader delivers the
                // updated cursor.
                mOperation=OPERATION_ADD;
                mApplicationContext.getContentResolver().insert(AppContentProvider.CONTENT_URI_SCENE, contentValues);
	            setAvailableSceneVisibility(View.GONE);
            }
        });
    }

    /**
     * Null projection, selection and sort order: every column of every scene row in the provider's
     * order, so a cursor row index is a page index.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
	    // Load the scene from local data base
        return (new CursorLoader(mApplicationContext, AppContentProvider.CONTENT_URI_SCENE, null, null, null, null));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the removal in onPause so the listener is registered once per resume.
        mActivityRootView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);

	    // Update music title and play pause button
	    if (mSceneBean != null && mSceneBean.getSongsBean() != null) {
		    mMusicTitle.setText(mSceneBean.getSongsBean().getSongTitle() + " - " + mSceneBean.getSongsBean().getSongArtist());
            mMusicPlayButton.setVisibility(View.VISIBLE);
		    // The play button is marked selected only when the shared player is already playing.
		    if (mMusicPlayer.getMediaPlayerState() == MusicPlayer.MediaPlayerState.PLAY)
			    mMusicPlayButton.setSelected(true);
	    }

	    // check for rate up dialog
        AppUtilMethods.maybeRateApp(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // After an add the last row is chosen and the keyboard is flagged to open, e.g. 4 rows
        // give page 3; after a delete a position beyond the row count drops to count - 1, e.g. 7
        // with 5 rows gives 4; otherwise mLastPosition is kept.
        int position=mLastPosition;
        // handle the scroll position
        if(data!=null){
            switch (mOperation){
                case OPERATION_ADD:
                    position=data.getCount()-1;
                    mIsShowKeyBoard =true;
                    break;
                case OPERATION_DELETE:
                    if(position>data.getCount())
                        position=data.getCount()-1;
                    break;
                default:
                    break;
            }
        }
        // Reset before the pager moves, so page callbacks fired by setCurrentItem see NONE.
        mOperation=OPERATION_NONE;

        /**
         * Reload the scene list pager adapter with latest  data
         */
        mSceneListPagerAdapter.setCursor(data);
        mSceneListPagerAdapter.notifyDataSetChanged();

        /** first check the last selected color id or fall back to the last position*/
        if(!isFirstLoadFinished){
            AndroidUtils.Logd();
            isFirstLoadFinished=true;
            int lastId= (int) AppPreferences.INSTANCE.getLong("last_selected_color_index", -1L);
            AndroidUtils.Logd(lastId+"");
            int matchedPosition=-1;
            // The scan runs from the first row; the cursor position is saved and restored, so it
            // leaves the cursor where the adapter had it.
            int savedCursorPosition=data.getPosition();
            data.moveToFirst();
            // do-while because moveToFirst already placed the cursor on row 0; moveToNext returns
            // false after the last row and ends the scan.
            do{
                if (data.getInt(data.getColumnIndex("_id")) == lastId){
                    // remember the position of the matching row
                    matchedPosition=data.getPosition();
                    break;
                }
            } while(data.moveToNext());

            data.moveToPosition(savedCursorPosition);

            if(matchedPosition==-1) {
	            AndroidUtils.Logd();
                mContentVp.setCurrentItem(position,mIsSmoothScroll);
            }else{
                mContentVp.setCurrentItem(matchedPosition,false);
                mLastPosition=matchedPosition;
            }
        }else{
            // Later loads animate the move, since mIsSmoothScroll is true after the first.
            mContentVp.setCurrentItem(position,mIsSmoothScroll);
        }

        // if user delete scene, then handle the operation accordingly
        // If the deleted scene was the stored selection, whatever page is now shown becomes the
        // selection.
        if (mDeletedId !=-1 && mDeletedId == AppPreferences.INSTANCE.getLong("last_selected_color_index")) {
            mDeletedId = -1;
            handleDeleteAndSelectOfScene();
        }
        mIsSmoothScroll =true;

        /**
         * create indicator and set scene name
         */
        handleIndicator(data.getCount());
        setCurrentSceneName();
    }


    /**
     * Handle the scene list visibility
     * @param visibility
     *              visibility of scene list
     */
    private void setAvailableSceneVisibility(int visibility){
        // Background, cancel label and list are shown or hidden together; hiding also detaches the
        // blurred bitmap from the image view before recycling it.
        mAvailableBgIv.setVisibility(visibility);
        mCancelTv.setVisibility(visibility);
        mAvailableScenesLv.setVisibility(visibility);
        if(visibility==View.GONE){
            mAvailableBgIv.setImageBitmap(null);
            blurredBg.recycle();
        }

    }

    /**
     * Handles the scene cursor data according to current item
     */
    private void handleDeleteAndSelectOfScene() {
        // Queries the current page's single row afresh. When found, its id is stored as the
        // selection, it becomes mSceneBean and is sent to the device, and its music is looked up;
        // when no row matches, nothing changes. The cursor is closed either way.
        long id= mSceneListPagerAdapter.getItemId(mContentVp.getCurrentItem());

        Cursor cursor=mApplicationContext.getContentResolver().query(AppContentProvider.CONTENT_URI_SCENE, null, "_id = ? ", new String[]{String.valueOf(id)}, null);

        if(cursor!=null&&cursor.moveToFirst()){
            AppPreferences.INSTANCE.setLong("last_selected_color_index",id);
            final SceneBean sceneBean=new SceneBean(cursor);
            // Music lookup touches views, so it runs on the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findAndPlayMusicForScene(sceneBean);
                }
            });
            mSceneBean = sceneBean;
            AppUtilMethods.updateSceneOnDevice(sceneBean);
        }
        if(cursor!=null)
            cursor.close();
    }

    /**
     * Add the indicator in LinerLayout according to the cursor count
     * @param count
     *             number of scenes
     */
    private void handleIndicator(int count) {
        // Brings the indicator count toward the scene count: missing indicators are appended in
        // order, e.g. 3 children and count 5 add two; with more children than scenes, the last
        // child is removed.
        int linearChildCount = mPagerIndicatorLl.getChildCount();

        int indicatorWidthHeight = getResources().getDimensionPixelSize(R.dimen.d_width_height_pager_indicator);
        int indicatorPadding = getResources().getDimensionPixelSize(R.dimen.d_padding_pager_indicator);

        // One params object, fixed square size with start and end margins, is shared by every
        // indicator added in this call.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(indicatorWidthHeight, indicatorWidthHeight);
        layoutParams.setMarginStart(indicatorPadding);
        layoutParams.setMarginEnd(indicatorPadding);

        if (linearChildCount < count) {

            for (int i = linearChildCount; i < count; i++) {
                ImageView indicatorImageView = new ImageView(mApplicationContext);
                indicatorImageView.setImageResource(R.drawable.x_sd_pager_indicator);
                mPagerIndicatorLl.addView(indicatorImageView,layoutParams);
            }

        } else if (linearChildCount > count) {
            mPagerIndicatorLl.removeViewAt(linearChildCount - 1);
        }

        // A current indicator is chosen here only if none is held yet; otherwise the one picked at
        // scroll idle stays.
        if (mCurrentPagerIndicatorView == null && mPagerIndicatorLl.getChildCount() > 0)
            mCurrentPagerIndicatorView = mPagerIndicatorLl.getChildAt(mContentVp.getCurrentItem());
        mCurrentPagerIndicatorView.setSelected(true);
    }

    /**
	 * Updates the name of the scene
     *
     * @param sceneNameView
     *            Edit text which named scene
     */
    private void handleSceneNameChange(TextView sceneNameView) {
        // Trimmed names longer than 3 characters are written to the current page's row; shorter
        // ones are dropped and the field is reset to the stored name. E.g. "  Abc " trims to "Abc"
        // and is rejected, while "Abcd" is saved.
        String sceneName = sceneNameView.getText().toString().trim();
        if(sceneName.length()>3) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("scene_name", sceneName);
            mApplicationContext.getContentResolver().update(AppContentProvider.CONTENT_URI_SCENE, contentValues, "_id = ? ", new String[]{String.valueOf(mSceneListPagerAdapter.getItemId(mContentVp.getCurrentItem()))});
        } else setCurrentSceneName();
    }

	/**
	 * music selected listener call back
	 */
	@Override
	public void musicSelected(SongsBean selectedSong) {

		// Receives the song picked in the MusicListFragment that onClick registers this fragment
		// on; null changes nothing. The song id goes into the current page's "music" column and
		// onto mSceneBean, and the title shows only the song title.
		if (selectedSong != null) {

            mMusicPlayButton.setVisibility(View.VISIBLE);
			mSceneBean.setMusicId(String.valueOf(selectedSong.getSongId()));
			ContentValues contentValues = new ContentValues();

			contentValues.put("music", selectedSong.getSongId());
			mApplicationContext.getContentResolver().update(AppContentProvider.CONTENT_URI_SCENE, contentValues, "_id = ? ", new String[]{String.valueOf(mSceneListPagerAdapter.getItemId(mContentVp.getCurrentItem()))});
			mSceneBean.setSongsBean(selectedSong);
			mMusicTitle.setText(selectedSong.getSongTitle());

		}
	}

    /**
     * Find the song of the scene and prepare it for playback
     * @param sceneBean
     *            scene whose song is looked up
     */
    private void findAndPlayMusicForScene(SceneBean sceneBean) {

        // With a music id, the media store is queried for the audio row with that _ID; a match
        // attaches a SongsBean to the scene and shows title and play button, and no match pauses
        // playback if it is playing. Without an id the placeholder title is shown, the play button
        // hidden and playback paused.
        if (sceneBean.getMusicId() != null) {

            Uri uri=android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Long.valueOf parses the stored id, so the clause holds a number, e.g. "_id = 42".
            String selectionClause = android.provider.MediaStore.Audio.Media._ID + " = " + Long.valueOf(sceneBean.getMusicId());

                Cursor cur = getActivity().getContentResolver().query(uri, null, selectionClause, null, null);
                Log.i("MUSICCURSOR", "Query finished. " +
                        ((cur == null) ? "Returned NULL." : "Returned a cursor."));
                // A null cursor ends the lookup and leaves title and button as they were.
                if (cur == null) {
                    Log.e("MUSICCURSOR", "Failed to retrieve music: cursor is null :-(");
                    return;
                }
                if (!cur.moveToFirst()) {
                    Log.e("MUSICCURSOR", "Failed to move cursor to first row (no query results).");

                    if (mMusicPlayer.getMediaPlayerState() == MusicPlayer.MediaPlayerState.PLAY) {
                        turnMusicOff();
                    }
                } else {
                    Log.i("MUSICCURSOR", "Listing...");
                    // retrieve the indices of the columns where the ID, title, etc. of the song are
                    int artistColumn = cur.getColumnIndex(
                            android.provider.MediaStore.Audio.Media.ARTIST);
                    int titleColumn = cur.getColumnIndex(
                            android.provider.MediaStore.Audio.Media.TITLE);
                    int dataColumn = cur.getColumnIndex(
                            MediaStore.Audio.Media.DATA);
                    cur.getColumnIndex(
                            android.provider.MediaStore.Audio.Media.DURATION);

                    int idColumn = cur.getColumnIndex(
                            android.provider.MediaStore.Audio.Media._ID);

                    Log.i("MUSICCURSOR", "Title column index: " + String.valueOf(titleColumn));
                    Log.i("MUSICCURSOR", "ID column index: " + String.valueOf(titleColumn));

                    // attach the song to the scene
                    SongsBean songsBean = new SongsBean(cur.getString(titleColumn), cur.getString(titleColumn), cur.getString(titleColumn), cur.getString(artistColumn), cur.getLong(idColumn));
                    sceneBean.setSongsBean(songsBean);
                    // Only prepares when nothing is playing, so a running track is not replaced;
                    // prepareSong gets index 0, the file path from DATA, the title and the row
                    // count.
                    if (mMusicPlayer.getMediaPlayerState() != MusicPlayer.MediaPlayerState.PLAY) {
                        mMusicPlayer.prepareSong(0, cur.getString(dataColumn), cur.getString(titleColumn),cur.getCount());
                    }
	                mMusicTitle.setText(sceneBean.getSongsBean().getTitleAndArtistString());
	                mMusicPlayButton.setVisibility(View.VISIBLE);
                    Log.i("MUSICCURSOR", "ID: " + cur.getString(idColumn) + " Title: " + cur.getString(titleColumn));
                    Log.i("MUSICCURSOR", "Done querying media. MusicRetriever is ready.");
                }
                cur.close();

        } else {
            mMusicTitle.setText("Music Title");
	        mMusicPlayButton.setVisibility(View.INVISIBLE);
            if(mMusicPlayer.getMediaPlayerState() == MusicPlayer.MediaPlayerState.PLAY) {
                turnMusicOff();
            }
        }
    }

    @Override
    public void onClick(View v) {

        // One handler for every view registered in initViews, chosen by view id.
        switch (v.getId()) {
            case R.id.tv_edit:
                onEditButtonClicked();
                break;

            // The picker gets this fragment as listener; the chosen song comes back through
            // musicSelected.
            case R.id.music_title:
                MusicListFragment musicListFragment = MusicListFragment.newInstance();
                musicListFragment.musicSelectedListener = this;
                mZaldedexActivity.switchFragment(R.id.fl_container,musicListFragment,null,FragmentTransaction.TRANSIT_NONE, R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);
                break;
            case R.id.randomize_button:
                // The button's selected state tells whether random mode is on.
                if(mRandomizeButton.isSelected()) {
                    turnRandomOff();
                }
                else
                {
                    turnMusicOff();
                    turnRandomOn();
                }
                break;
            case R.id.scene_lock_button:
                // Flips the flag between 0 and 1 on mSceneBean, on the lock image and in the
                // current page's row.
                int locked = -1;

                if(mSceneBean.getLocked() == 0) {
                    mSceneLockButton.setImageResource(R.drawable.locked);
                    mSceneBean.setLocked(1);
                    locked = 1;
                }
                else {
                    mSceneLockButton.setImageResource(R.drawable.unlocked);
                    mSceneBean.setLocked(0);
                    locked = 0;
                }

                ContentValues contentValues = new ContentValues();
                contentValues.put("locked", locked);
                mApplicationContext.getContentResolver().update(AppContentProvider.CONTENT_URI_SCENE, contentValues, "_id = ? ", new String[]{String.valueOf(mSceneListPagerAdapter.getItemId(mContentVp.getCurrentItem()))});
                break;
            case R.id.music_playpause_button:
                if(mMusicPlayButton.isSelected()) {
                    turnMusicOff();
                }
                else {
                    turnRandomOff();
                    turnMusicOn();
                }
                break;
            case R.id.iv_add:
                // Acting only on NONE stops a second add or remove before the reload of the
                // previous one has placed the pager.
                if(mOperation==OPERATION_NONE){
                    if(mSceneListPagerAdapter.getCount()<AppConstants.MAX_SCENE){
                        ContentValues contentVal= new ContentValues();
                        // A blank scene gets default brightness and speed and only color1 set to
                        // white; other columns are left to the provider.
                        contentVal.put("scene_name", "(empty)");
                        contentVal.put("brightness", AppConstants.DEFAULT_SCENE_BRIGHTNESS);
                        contentVal.put("speed", AppConstants.DEFAULT_SCENE_SPEED);
                        contentVal.put("color1", Color.WHITE);
                        mOperation=OPERATION_ADD;
                        mApplicationContext.getContentResolver().insert(AppContentProvider.CONTENT_URI_SCENE, contentVal);
                    }else{
                        Toast toast= Toast.makeText(mApplicationContext, R.string.val_scene_limit, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
                break;
            case R.id.iv_remove:
                if(mOperation==OPERATION_NONE){
                    // At least one scene must remain, so the last one cannot be deleted.
                    if(mSceneListPagerAdapter.getCount()>1){
                        // INVALID while the dialog is open. "No" or a dismissal (item 1) resets it to NONE.
                        mOperation=OPERATION_INVALID;
                        AppDialog.createAndShowAlertDialog(mZaldedexActivity, getString(R.string.txt_dialog_app_title), getString(R.string.txt_delete_scene_message), getString(R.string.txt_yes), getString(R.string.txt_no), new DialogActionListener() {
                            @Override
                            public void onClick(int item) {

                                // Yes (item 0): on the last page the pager first scrolls back one
                                // page and the row is deleted at scroll idle, and if the scene was
                                // the stored selection the current item is selected at once. On
                                // other pages the row is deleted now and onLoadFinished reselects
                                // when mDeletedId matches the stored selection.
                                if (item == 0) {
                                    mOperation=OPERATION_DELETE;
                                    mDeletePosition = mContentVp.getCurrentItem();
                                    mSceneNameEt.setText("");
                                    mDeletedId=mSceneListPagerAdapter.getItemId(mDeletePosition);
                                    if(mDeletePosition ==mSceneListPagerAdapter.getCount()-1) {
                                        // scroll to lastposition
                                        mContentVp.setCurrentItem(mDeletePosition-1, true);
                                        // reselect if the deleted scene was the selected one
                                        if (mDeletedId==AppPreferences.INSTANCE.getLong("last_selected_color_index")) {
                                            mDeletedId=-1;
                                            handleDeleteAndSelectOfScene();
                                        }
                                    }else{
                                        mDeletePosition=-1;
                                        mApplicationContext.getContentResolver().delete(AppContentProvider.CONTENT_URI_SCENE, "_id = ? ", new String[]{String.valueOf(mDeletedId)});
                                    }
                                } else if (item == 1) {
                                    mOperation=OPERATION_NONE;
                                }
                            }
                        });
                    }else Toast.makeText(mApplicationContext,R.string.val_cannot_delete_last_scene,Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_cancel:
                setAvailableSceneVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    private void onEditButtonClicked() {
        // A scene counts as locked here when a built-in scene exists at index current page + 1 or
        // mSceneBean's flag is 1. Locked scenes are not edited: a duplicate is offered if there is
        // room below MAX_SCENE, else the limit toast shows. Otherwise the color editor opens on
        // the current scene.
        SceneBean sceneBean = AppUtilMethods.getDefaultScene(mApplicationContext,mContentVp.getCurrentItem()+1);

        boolean isLockedScene = sceneBean!= null || mSceneBean.getLocked() == 1;

        if (isLockedScene) {
            boolean isRoomForNewScene = mSceneListPagerAdapter.getCount() < AppConstants.MAX_SCENE;

            if (isRoomForNewScene) {
                AppDialog.createAndShowAlertDialog(getActivity(),getString(R.string.scene_dlg_copy_title),getString(R.string.scene_dlg_copy_message),getString(R.string.scene_dlg_copy_positive),getString(R.string.scene_dlg_copy_negative), new DialogActionListener() {
                    @Override
                    public void onClick(int item) {
                        if (item == 0) {
                            copyCurrentScene();
                        }
                    }
                });
            }
            else {
                Toast toast= Toast.makeText(mApplicationContext, R.string.val_scene_limit, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
        else {
            mOperation = OPERATION_NONE;
            mIsShowKeyBoard = false;
            // Runs before the editor is created so mSceneBean is the current page's scene; a name
            // still being typed is saved and the keyboard closed first.
            handleDeleteAndSelectOfScene();

            if (mKeyboardVisible) {
                handleSceneNameChange(mSceneNameEt);
                AppUtilMethods.hideKeyboard(mZaldedexActivity,mSceneNameEt);
            }

            SceneColorMainFragment newFragment = SceneColorMainFragment.newInstance(mSceneBean);
            mZaldedexActivity.switchFragment(R.id.fl_container, newFragment, null, FragmentTransaction.TRANSIT_NONE, R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right);
        }
    }

    private void copyCurrentScene() {
        ContentValues contentValues = new ContentValues();
        // Writes name, brightness, speed, direction and effect, both as enum ordinals, and colors
        // padded to MAX_COLOR_IN_SCENE; the lock flag and music are not written. OPERATION_ADD
        // moves the reload to the last page.
        String sceneName = mSceneBean.getSceneName() + " (duplicate)";

        contentValues.put("scene_name", sceneName);
        contentValues.put("brightness", mSceneBean.getBrightness());
        contentValues.put("speed", mSceneBean.getSpeed());
        contentValues.put("direction", mSceneBean.getLpyDirectionEnum().ordinal());
        contentValues.put("function", mSceneBean.getEffect().getLpyEffectEnum().ordinal());

        ArrayList<Integer> colorList = mSceneBean.getColorArrayList();

        // With two colors, color1 and color2 get them and every later column gets
        // Color.TRANSPARENT.
        for (int i = 0; i < AppConstants.MAX_COLOR_IN_SCENE; i++) {
            contentValues.put("color" + (i + 1),(i < colorList.size()) ? colorList.get(i) : Color.TRANSPARENT);
        }

        mOperation = OPERATION_ADD;
        mApplicationContext.getContentResolver().insert(AppContentProvider.CONTENT_URI_SCENE, contentValues);
    }

    private void turnMusicOn() {
        // The button's selected state is set with the player call because onClick reads it to
        // choose the next toggle.
        if (mMusicPlayer != null) {
            mMusicPlayer.playSong();
            mMusicPlayButton.setSelected(true);
        }
    }

    private void turnMusicOff() {
        if (mMusicPlayer != null) {
            mMusicPlayer.pauseSong();
            mMusicPlayButton.setSelected(false);
        }
    }

    private void turnRandomOn() {
        // Random mode pauses music and freezes the title; the combo effect goes only to the first
        // connected device, and with none connected only the controls change.
        mRandomizeButton.setSelected(true); //set random button to selected
        Log.w("RANDOMEFFECT", "button is not selected");
        mMusicTitle.setEnabled(false); //disable music title (freeze while random is on)
        turnMusicOff();
        if (ZaldedexManager.getInstance().getConnectedDevices().size() > 0) {
            Log.w("RANDOMEFFECT", "setting to random");
            ZaldedexDevice device = ZaldedexManager.getInstance().getConnectedDevices().get(0);
            device.sendDeviceEffect(ZaldedexTypes.LpyDeviceEffectEnum.LpyDeviceEffect_Combo);
        }
    }

    private void turnRandomOff() {
        mRandomizeButton.setSelected(false); //set random button to de-selected
        mMusicTitle.setEnabled(true);
        Log.w("RANDOMEFFECT", "button is selected");
        // Restoring the scene runs on the UI thread, which owns the pager and its cursor.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ZaldedexManager.getInstance().getConnectedDevices().size() > 0) {
                    Log.w("RANDOMEFFECT", "resetting effect to original effect");
                    handleDeleteAndSelectOfScene();
                }
            }
        });
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any editor action on the name field saves it; returning false leaves the action
        // unconsumed, so the editor's default handling still runs.
        switch (v.getId()){
            case R.id.et_scene_name:
                handleSceneNameChange(v);
                break;
            default:
                return false;
        }
        return false;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor so the adapter stops reading it; the pager is refreshed only while the
        // fragment is visible.
        mSceneListPagerAdapter.setCursor(null);

        if(isVisible()){
            mSceneListPagerAdapter.notifyDataSetChanged();
        }

    }
    private void setCurrentSceneName() {
        final Cursor cursor = mSceneListPagerAdapter.getCursor();

        // Moves the adapter's cursor to the current page and copies its scene_name into the field;
        // with no cursor or an out-of-range page nothing changes, and the cursor stays at that
        // row.
        if (cursor != null && cursor.moveToPosition(mContentVp.getCurrentItem())) {
            mSceneNameEt.setText(cursor.getString(cursor.getColumnIndexOrThrow("scene_name")));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removed here so layout passes while paused do not run the keyboard and blur logic.
        mActivityRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
    }
    
    @Override
    public void onDestroy() {
    	// The layout listener that normally saves the name was removed in onPause, so a name still
    	// being typed is saved here.
    	if (mKeyboardVisible) {
            handleSceneNameChange(mSceneNameEt);
            AppUtilMethods.hideKeyboard(mZaldedexActivity,mSceneNameEt);
    	}
		super.onDestroy();
    }
}
