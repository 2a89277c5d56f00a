package com.zaldedex;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldedex.bean.SceneBean;
import com.zaldedex.preferences.AppPreferences;
import com.zaldedex.util.AppUtilMethods;
import com.zaldedex.views.SmallCircularRing;

/**
 * Main menu for the current scene. It shows the scene's name and ring colours, and bounces the
 * colour and music icons each time callAnimation runs.
 */
public class SceneMainMenuFragment extends BaseFragment {
    private ImageView mColorIV;
    private ImageView mMusicIV;
    private ImageView mSettingsIV;
    private static final int ANIMATION_DURATION = 200;
    private AnimatorSet set1;
    private AnimatorSet set2;
    private TextView mNameTV;
    private SceneBean mSceneBean;
    private SmallCircularRing mSmallCircularRing;

    private SceneMainMenuFragment() {

    }

    public static SceneMainMenuFragment newInstance() {
        return new SceneMainMenuFragment();
    }


    /**
     * Needs initViews to have built set1 and set2 first. With no scene loaded, only the bounce
     * plays, and the ring and name keep their old content.
     */
    public void callAnimation() {
        set1.start();
        set2.start();
        if (mSceneBean != null) {
            mSmallCircularRing.setColors(mSceneBean.getColorArrayList());
            mNameTV.setText(mSceneBean.getSceneName());
        }
    }


    @Override
    protected void initViews(View view) {
        mColorIV = ((ImageView) view.findViewById(R.id.iv_color));
        mMusicIV = ((ImageView) view.findViewById(R.id.iv_music));
        mSettingsIV = ((ImageView) view.findViewById(R.id.iv_settings));
        mNameTV = (TextView) view.findViewById(R.id.tv_name);
        mSmallCircularRing = (SmallCircularRing) view.findViewById(R.id.scr_ring);
        view.findViewById(R.id.iv_settings).setOnClickListener(this);
        mSmallCircularRing.setOnClickListener(this);
        mColorIV.setOnClickListener(this);
        mMusicIV.setOnClickListener(this);
        mSettingsIV.setOnClickListener(this);


        set1 = new AnimatorSet();
        // Four steps played in order move the icon 0 → 90 → -40 → 10 → 0, a bounce that dies down
        // and ends back at rest. The set's duration applies to each step, so one bounce takes 4 ×
        // 200 = 800 ms after its delay.
        set1.playSequentially(ObjectAnimator.ofFloat(mColorIV, "translationX", new float[]{0.0f, 90.0f}), ObjectAnimator.ofFloat(mColorIV, "translationX", new float[]{90.0f, -40.0f}), ObjectAnimator.ofFloat(mColorIV, "translationX", new float[]{-40.0f, 10.0f}), ObjectAnimator.ofFloat(mColorIV, "translationX", new float[]{10.0f, 0.0f}));
        set1.setDuration(200);
        set1.setStartDelay(200);
        set2 = new AnimatorSet();
        set2.playSequentially(ObjectAnimator.ofFloat(mMusicIV, "translationX", new float[]{0.0f, 90.0f}), ObjectAnimator.ofFloat(mMusicIV, "translationX", new float[]{90.0f, -40.0f}), ObjectAnimator.ofFloat(mMusicIV, "translationX", new float[]{-40.0f, 10.0f}), ObjectAnimator.ofFloat(mMusicIV, "translationX", new float[]{10.0f, 0.0f}));
        set2.setDuration(ANIMATION_DURATION);
        // A 100 ms delay against set1's 200 ms makes the music icon start its bounce before the
        // colour icon.
        set2.setStartDelay(100);
        callAnimation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the scene at the stored index, with -1 when none is stored. If no scene comes
        // back, it falls back to getJsonObject with 1. The next line reads the result with no null
        // check.
        mSceneBean = AppUtilMethods.createSpecifiedOrFirstScene(mApplicationContext, AppPreferences.INSTANCE.getLong("last_selected_color_index", -1));
        if (mSceneBean == null) {
            mSceneBean = AppUtilMethods.getJsonObject(mApplicationContext, 1);
        }
        ZaldedexApplication.zaldedexEffect = mSceneBean.getEffect().getLpyEffectEnum();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scene_main_menu, container, false);
    }
}
