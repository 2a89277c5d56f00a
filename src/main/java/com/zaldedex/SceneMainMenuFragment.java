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
import com.zaldedex.util.AppConstants;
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
    private AnimatorSet mColorAnimSet;
    private AnimatorSet mMusicAnimSet;
    private TextView mNameTV;
    private SceneBean mSceneBean;
    private SmallCircularRing mSmallCircularRing;

    private SceneMainMenuFragment() {

    }

    public static SceneMainMenuFragment newInstance() {
        return new SceneMainMenuFragment();
    }


    /**
     * Needs initViews to have built mColorAnimSet and mMusicAnimSet first. With no scene loaded,
     * only the bounce plays, and the ring and name keep their old content.
     */
    public void callAnimation() {
        mColorAnimSet.start();
        mMusicAnimSet.start();
        if (mSceneBean != null) {
            mSmallCircularRing.setColors(mSceneBean.getColorArrayList());
            mNameTV.setText(mSceneBean.getSceneName());
        }
    }


    @Override
    protected void initViews(View view) {
        mColorIV = view.findViewById(R.id.iv_color);
        mMusicIV = view.findViewById(R.id.iv_music);
        mSettingsIV = view.findViewById(R.id.iv_settings);
        mNameTV = view.findViewById(R.id.tv_name);
        mSmallCircularRing = view.findViewById(R.id.scr_ring);
        view.findViewById(R.id.iv_settings).setOnClickListener(this);
        mSmallCircularRing.setOnClickListener(this);
        mColorIV.setOnClickListener(this);
        mMusicIV.setOnClickListener(this);
        mSettingsIV.setOnClickListener(this);


        mColorAnimSet = new AnimatorSet();
        // Four steps played in order move the icon 0 → 90 → -40 → 10 → 0, a bounce that dies down
        // and ends back at rest. The set's duration applies to each step, so one bounce takes 4 ×
        // 200 = 800 ms after its delay.
        mColorAnimSet.playSequentially(ObjectAnimator.ofFloat(mColorIV, "translationX", 0.0f, 90.0f), ObjectAnimator.ofFloat(mColorIV, "translationX", 90.0f, -40.0f), ObjectAnimator.ofFloat(mColorIV, "translationX", -40.0f, 10.0f), ObjectAnimator.ofFloat(mColorIV, "translationX", 10.0f, 0.0f));
        mColorAnimSet.setDuration(ANIMATION_DURATION);
        mColorAnimSet.setStartDelay(200);
        mMusicAnimSet = new AnimatorSet();
        mMusicAnimSet.playSequentially(ObjectAnimator.ofFloat(mMusicIV, "translationX", 0.0f, 90.0f), ObjectAnimator.ofFloat(mMusicIV, "translationX", 90.0f, -40.0f), ObjectAnimator.ofFloat(mMusicIV, "translationX", -40.0f, 10.0f), ObjectAnimator.ofFloat(mMusicIV, "translationX", 10.0f, 0.0f));
        mMusicAnimSet.setDuration(ANIMATION_DURATION);
        // A 100 ms delay against mColorAnimSet's 200 ms makes the music icon start its bounce
        // before the colour icon.
        mMusicAnimSet.setStartDelay(100);
        callAnimation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the scene at the stored index, with -1 when none is stored. If no scene comes
        // back, it falls back to the first default scene. The next line reads the result with no
        // null check.
        mSceneBean = AppUtilMethods.createSpecifiedOrFirstScene(mApplicationContext, AppPreferences.INSTANCE.getLong("last_selected_color_index", -1));
        if (mSceneBean == null) {
            mSceneBean = AppUtilMethods.getDefaultScene(mApplicationContext, AppConstants.DEFAULT_SCENE_POSITION);
        }
        ZaldedexApplication.zaldedexEffect = mSceneBean.getEffect().getLpyEffectEnum();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scene_main_menu, container, false);
    }
}
