/*
 * Hosts the app's screens as fragments in two stacked containers and seeds the scene table with
 * the default scenes. On creation it inserts the default scenes if the table is empty, marks scene
 * ids 1 to 6 locked, and shows the device list as the first back-stack entry. Fragments move
 * forward through switchFragment (replace) or addFragment (add on top). Both use the fragment's
 * simple class name as its tag and its back-stack entry name, and onBackPressed depends on that to
 * find the top fragment. A back-stack listener finishes the activity when the stack empties. The
 * activity also toggles the keep-screen-on flag and starts firmware updates from raw resources.
 */
package com.zaldedex;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zaldedex.bean.SceneBean;
import com.zaldedex.contentprovider.AppContentProvider;
import com.zaldedex.util.AppUtilMethods;
import com.lanviro.libZaldedex.ZaldedexDevice;
import com.lanviro.libZaldedex.ZaldedexManager;
import com.lanviro.rigablue.RigFirmwareUpdateManager;
import com.lanviro.rigablue.util.AndroidUtils;

import java.io.InputStream;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    /**
     * Only one of these two containers is clickable at a time; handleClickActivation sets which
     * one.
     */
    private FrameLayout mMainContainerFL,mContainerFL;

    /**
     * Request codes passed to setTargetFragment so a child fragment can report back to the
     * fragment that opened it.
     */
    public static final int REQUEST_CODE_MAIN_MENU_FRAGMENT = 1;
    public static final int REQUEST_CODE_COLOR_PICKER_FRAGMENT = 2;

    private RigFirmwareUpdateManager mRigFirmwareUpdateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        // One manager per activity; getRigFirmwareUpdateManager hands out this same instance that
        // startFirmwareUpdate uses.
        mRigFirmwareUpdateManager = new RigFirmwareUpdateManager();
        // Seeding runs before locking, so on a first launch the table already has rows when
        // lockDefaultScenes counts them.
        insertScenesInDB();
        lockDefaultScenes();
        setContentView(R.layout.activity_main);
        mMainContainerFL = findViewById(R.id.fl_container_main);
        mContainerFL = findViewById(R.id.fl_container);

        // The device list becomes back-stack entry 1; popping it leaves 0 entries, which finishes
        // the activity.
        switchFragment(R.id.fl_container, DeviceListFragment.newInstance(ZaldedexManager.getInstance()),
                null, REQUEST_CODE_MAIN_MENU_FRAGMENT, R.anim.in_from_right, R.anim.out_to_left,
                R.anim.in_from_left, R.anim.out_to_right);
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                int backCount = getSupportFragmentManager().getBackStackEntryCount();
                if (backCount == 0) {
                    finish();
                } else if (backCount == 1) {
                    handleClickActivation(R.id.fl_container_main);
                    Log.e("Back stack count ","----"+backCount);

                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        FragmentManager sfm = getSupportFragmentManager();
        // Looks up the top fragment by the entry's name, which works only because every
        // transaction here names the entry and tags the fragment with the same simple class name.
        FragmentManager.BackStackEntry be = sfm.getBackStackEntryAt(sfm.getBackStackEntryCount() - 1);
        Fragment fragment = sfm.findFragmentByTag(be.getName());
        // The fragment gets its own back handling first; super.onBackPressed then pops the entry.
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).onBackPressed();
        } else {
            AndroidUtils.throwDebugException("unexpected fragment type " + fragment );
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Clears the application-wide current scene when this activity goes away.
        ZaldedexApplication.sCurrentSceneBean =null;
        super.onDestroy();
    }

    /**
     * Unlike switchFragment, this keeps the current fragment and stacks the new one over it in the
     * same container, always with all four animations.
     */
    public void addFragment(int containerId, Fragment fragment, Fragment targetFragment, int requestCode,
                            int enterAnimation, int exitAnimation, int popInAnimation,
                            int popOutAnimation) {
        if (targetFragment != null) {
            fragment.setTargetFragment(targetFragment, requestCode);
        }
        getSupportFragmentManager().beginTransaction().setCustomAnimations(enterAnimation,exitAnimation,popInAnimation,popOutAnimation)
                .add(containerId, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(fragment.getClass().getSimpleName())
                .commitAllowingStateLoss();
    }

    /**
     * Seeds the scene table only when the _id query returns no rows or a null cursor. The loop
     * runs i = 1 to 6, so six default scenes are inserted, each locked. Its colors go to 1-based
     * columns: a scene with three colors fills color1, color2 and color3.
     */
    private void insertScenesInDB()
    {
        int defaultScenes = 7;
       Cursor cursor =  getContentResolver().query(AppContentProvider.CONTENT_URI_SCENE,
                new String[]{"_id"},null,null,null);
        if(cursor == null || cursor.getCount()==0) {

            for (int i = 1; i < defaultScenes; i++) {
                SceneBean sceneBean = AppUtilMethods.getDefaultScene(getApplicationContext(), i);
                ContentValues contentValues = new ContentValues();
                contentValues.put("scene_name", sceneBean.getSceneName());
                contentValues.put("function", sceneBean.getSceneName());
                // The effect is stored as its enum ordinal, as is the direction, so reordering
                // either enum changes what stored rows mean.
                contentValues.put("function", sceneBean.getEffect().getLpyEffectEnum().ordinal());
                contentValues.put("brightness", sceneBean.getBrightness());
                contentValues.put("speed", sceneBean.getSpeed());
                contentValues.put("direction", sceneBean.getLpyDirectionEnum().ordinal());
                contentValues.put("locked",1);
                ArrayList<Integer> colorList = sceneBean.getColorArrayList();
                for (int j = 0; j < colorList.size(); j++) {
                    contentValues.put("color" + (j + 1), colorList.get(j));
                }
                getContentResolver().insert(AppContentProvider.CONTENT_URI_SCENE, contentValues);
            }
        }
        // The cursor is closed on both the seeding and the non-seeding path.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Replaces whatever is in the container and records it on the back stack. If either pop
     * animation is 0, the two-argument form is used and popping runs without custom animations.
     * The call in onCreate passes four nonzero ids, so it takes the four-argument form.
     */
    public void switchFragment(int containerId, Fragment fragment, Fragment targetFragment, int requestCode,
                               int enterAnimation, int exitAnimation, int popInAnimation,
                               int popOutAnimation) {
        if (targetFragment != null) {
            fragment.setTargetFragment(targetFragment, requestCode);
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if ((popInAnimation == 0) || (popOutAnimation == 0)) {
            ft.setCustomAnimations(enterAnimation, exitAnimation);
        } else {
            ft.setCustomAnimations(enterAnimation, exitAnimation, popInAnimation, popOutAnimation);
        }
        ft.replace(containerId, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(fragment.getClass().getSimpleName())
                .commitAllowingStateLoss();
    }
    /**
     * When the table has any rows, sets locked = 1 on the rows whose _id is 1 through 6, so
     * whichever rows hold those ids are locked on every launch.
     */
    private void lockDefaultScenes()
    {
        int defaultScenes = 7;
            Cursor cursor = getContentResolver().query(AppContentProvider.CONTENT_URI_SCENE,
                    new String[]{"_id"}, null, null, null);
            if (cursor.getCount() > 0) {
                for (int i = 1; i < defaultScenes; i++) {
                    AppUtilMethods.getDefaultScene(getApplicationContext(), i);
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("locked", 1);
                    getContentResolver().update(AppContentProvider.CONTENT_URI_SCENE, contentValues,
                            "_id = ? ", new String[]{String.valueOf(i)});
                }
            }
            cursor.close();
    }


    /**
     * A clickable FrameLayout consumes touches, so making exactly one container clickable decides
     * which layer receives taps. fl_container activates the inner container, and any other id
     * activates the main one.
     */
    private void handleClickActivation(int id) {

        Log.e("-Current Id--","---"+id);
        Log.e("Main container-->"+com.zaldedex.R.id.fl_container_main,"----"+com.zaldedex.R.id.fl_container);

        if (id == com.zaldedex.R.id.fl_container) {

            mMainContainerFL.setClickable(false);
            mContainerFL.setClickable(true);

        } else {

            mMainContainerFL.setClickable(true);
            mContainerFL.setClickable(false);

        }
    }

    /**
     * Keeps the display on while this window is visible, until clearKeepScreenOn removes the flag.
     */
    void keepScreenOn() {
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    void clearKeepScreenOn() {
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Strips the extension from the radio file name and from the chosen controller file name,
     * using the last dot ("fw.v2.bin" becomes "fw.v2"). It then looks up each name as a raw
     * resource and hands both streams to the update manager. hardwaretype 1 picks the first
     * controller file and every other value picks the second. If a name is not found,
     * getIdentifier returns 0 and openRawResource throws Resources.NotFoundException.
     */
    void startFirmwareUpdate(ZaldedexDevice lpDevice, int hardwaretype) {

        ZaldedexApplication.FirmwareBinInfo firmwareBinInfo = ((ZaldedexApplication)getApplication()).getFirmwareBinInfo();
        String radioFwFilename = firmwareBinInfo.mRadioFwFilename;
        String controllerFwFilename1 = firmwareBinInfo.mControllerFwFilename1;
        String controllerFwFilename2 = firmwareBinInfo.mControllerFwFilename2;

        String strRadioFwFilenameNoExt;
        if ( radioFwFilename.contains(".")) {
            strRadioFwFilenameNoExt = radioFwFilename.substring(0, radioFwFilename.lastIndexOf('.'));
        } else {
            strRadioFwFilenameNoExt = radioFwFilename;
        }

        String fwFilenameToUse;
        if ( hardwaretype == 1) {
            fwFilenameToUse = controllerFwFilename1;
        } else {
            fwFilenameToUse = controllerFwFilename2;
        }

        String strControllerFwFilenameNoExt;
        if ( fwFilenameToUse.contains(".")) {
            strControllerFwFilenameNoExt = fwFilenameToUse.substring(0, fwFilenameToUse.lastIndexOf('.'));
        } else {
            strControllerFwFilenameNoExt = fwFilenameToUse;
        }

        int radioFWid = getResources().getIdentifier(strRadioFwFilenameNoExt, "raw", getPackageName());
        int controllerFWid = getResources().getIdentifier(strControllerFwFilenameNoExt, "raw", getPackageName());


        InputStream radioImageInputStream = getResources().openRawResource(radioFWid);
        InputStream controllerImageInputStream = getResources().openRawResource(controllerFWid);

        // The two open streams are passed on and are not closed in this method.
        mRigFirmwareUpdateManager.updateFirmware(lpDevice.getRigLeBaseDevice(), radioImageInputStream, controllerImageInputStream);
    }

    RigFirmwareUpdateManager getRigFirmwareUpdateManager()
    {
        return mRigFirmwareUpdateManager;
    }


}
