/*
 * Shows a preview of the current scene's lighting effect on eight circle images, with next and
 * previous buttons that step through the effect values. initViews finds the circles and calls
 * initViewAccordingToScene, which reads the scene from the parent SceneColorMainFragment, raises
 * every colour to full brightness and calls handleEffectChange. handleEffectChange builds fresh
 * drawables and starts one effect routine. Most routines run a Timer whose 600 ms ticks post work
 * to the UI thread and update shared fields such as mIndex, mCircleColorIndex, mFromTop and
 * mCircleCount. The fade routines run an 8 s AnimatorSet instead. handleCleanUp must run before
 * another effect starts, and onPause and onResume stop and restart the preview.
 */
package com.zaldedex;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldedex.bean.SceneBean;
import com.zaldedex.util.AppUtilMethods;
import com.lanviro.libZaldedex.ZaldedexTypes;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class EffectListFragment extends BaseFragment implements IUpdateSceneChanges {
    /**
     * Period of every Timer-driven effect: twinkle, cross wave, multi ball, random, stack and tri
     * color.
     */
    private static final long TIMER_TIME_IN_MILLIS = 600L;
    /**
     * Length of one pass of the fade AnimatorSet; with infinite repeat, one cycle through the
     * colours takes this long.
     */
    private static final long ANIMATOR_TIME_IN_MILLIS = 8000;
    /**
     * Circles in layout order, filled by initViews; index order is the order the cross wave and
     * stack effects sweep in.
     */
    private ImageView[] mCircleIVs;
    private TextView mEffectNameTV;
    private TimerTask mTimerTask;
    /**
     * One drawable per circle, reloaded by initDrawables on each effect change; cross wave and
     * stack replace slot 0 with a newly loaded drawable on each paint.
     */
    private GradientDrawable[] mColorDrawable;
    private SceneColorMainFragment mSceneColorMainFragment;
    private SceneBean mSceneBean;
    private AnimatorSet mAnimatorSet;
    private Timer mTimer;
    /**
     * While true, tri color shows its list unrotated on the next tick; handleCleanUp sets it back
     * to true.
     */
    private boolean mFirstTime = true;
    private ArrayList<Integer> mColorList;
    private int mColorSize;
    private final Random mRandom = new Random(new Date().getTime());
    private boolean mFromTop = false;
    /**
     * Current circle for cross wave and stack; -1 means before the first circle, the value
     * handleCleanUp leaves for stackAnimation.
     */
    private int mIndex = -1;
    /**
     * Column of the multi-ball matrix shown on the next tick; handleCleanUp does not reset it.
     */
    private int mCounter;
    private int mCircleCount = 8;
    private int mCircleColorIndex = 0;
    /**
     * Effect constants in declaration order, so an ordinal computed in onClick maps back to a
     * constant.
     */
    private ArrayList<ZaldedexTypes.LpyEffectEnum> mEffectOrdialList;
    private ZaldedexTypes.LpyEffectEnum[] mEffectsOrdials;
    private int mTotalEffects;
    private Resources mResources;

    private EffectListFragment() {

    }

    public static EffectListFragment newInstance() {
        return new EffectListFragment();
    }

    /**
     * Returns a value from 0 to max - 1; max must be positive.
     */
    private int randInt(int max) {
        return mRandom.nextInt(max);
    }

    /**
     * Colours the circles by cycling through the scene colours; with three colours, circles 0 to 7
     * get 0,1,2,0,1,2,0,1. Each tick then plays the blink animation on one random circle. A tick
     * does nothing while mZaldedexActivity is null.
     */
    private void blinkAnimation() {
        for (int i = 0; i < 8; i++) {
            mColorDrawable[i].setColor(mColorList.get(i % mColorSize));
            mCircleIVs[i].setImageDrawable(mColorDrawable[i]);
        }

        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (mZaldedexActivity != null) {
                    mZaldedexActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Animation animBlink = AnimationUtils.loadAnimation(mApplicationContext,
                                    R.anim.blink);
                            // Each tick loads a new Animation, and the same circle may be picked
                            // on consecutive ticks.
                            mCircleIVs[randInt(mCircleIVs.length)].startAnimation(animBlink);
                        }
                    });
                }
            }
        };
        mTimer.schedule(mTimerTask, 0,
                TIMER_TIME_IN_MILLIS);
    }

    /**
     * Sweeps one colour across the circles, first from circle 7 down to 0, then from 0 up to 7,
     * and switches to the next colour at each turn. Starting at mIndex 8 with mFromTop false makes
     * the first tick paint circle 7. Each sweep takes nine ticks: eight paints and one turn. With
     * colours [A,B], the circles fill with A from the end down, then with B from the start up.
     */
    private void crossWaveanimation() {
        for (int i = 0; i < 8; i++) {
            mCircleIVs[i].setImageDrawable(mColorDrawable[0]);
        }
        mCircleColorIndex = 0;
        mIndex = 8;
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (mZaldedexActivity != null) {
                    mZaldedexActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mFromTop) {
                                mIndex++;
                                if (mIndex < 8) {
                                    // Each paint uses its own drawable object. Calling setColor on
                                    // one object shared by several circles would recolour all of
                                    // them.
                                    mColorDrawable[0] = (GradientDrawable) mResources.getDrawable(R.drawable.x_sd_circle_new);
                                    mColorDrawable[0].setColor(mColorList.get(mCircleColorIndex));
                                    mCircleIVs[mIndex].setImageDrawable(mColorDrawable[0]);
                                } else {
                                    mIndex = 8;
                                    mFromTop = false;
                                    // The colour index wraps, so with three colours it goes 0, 1,
                                    // 2, 0.
                                    if (mCircleColorIndex < mColorSize - 1)
                                        mCircleColorIndex = mCircleColorIndex + 1;
                                    else mCircleColorIndex = 0;
                                }
                            } else {
                                mIndex--;
                                if (mIndex >= 0) {
                                    mColorDrawable[0] = (GradientDrawable) mResources.getDrawable(R.drawable.x_sd_circle_new);
                                    mColorDrawable[0].setColor(mColorList.get(mCircleColorIndex));
                                    mCircleIVs[mIndex].setImageDrawable(mColorDrawable[0]);
                                } else {
                                    mIndex = -1;
                                    mFromTop = true;
                                    if (mCircleColorIndex < mColorSize - 1)
                                        mCircleColorIndex = mCircleColorIndex + 1;
                                    else mCircleColorIndex = 0;
                                }
                            }
                        }
                    });

                }
            }
        };
        mTimer.schedule(mTimerTask, 0,
                TIMER_TIME_IN_MILLIS);
    }

    /**
     * Draws a static pattern with no timer. Drawable j for j below the colour count holds colour
     * j, so circle i shows colour i % size.
     */
    private void fillSolidColor() {
        for (int i = 0; i < 8; i++) {
            mColorDrawable[i].setColor(mColorList.get(i % mColorSize));
            mCircleIVs[i].setImageDrawable(mColorDrawable[i % mColorSize]);
        }
    }

    /**
     * Stops whichever timer or animator is running and resets the counters each effect relies on
     * as its starting state. Without this, an old timer would keep repainting the circles
     * alongside the new effect. Timer.cancel drops all scheduled runs, and purge clears the
     * cancelled tasks from its queue.
     */
    private void handleCleanUp() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
        }
        mTimerTask = null;
        mAnimatorSet = null;
        mTimer = null;
        mIndex = -1;
        mCircleCount = 8;
        mCircleColorIndex = 0;
        mFromTop = false;
        mFirstTime = true;
    }

    /**
     * Reloads the drawables, shows the effect name and starts the matching routine. The colour
     * list must not be empty, because the modulo and index steps in the routines need at least one
     * colour. An effect value not listed starts no timer or animator and leaves the circles as
     * they are.
     */
    private void handleEffectChange() {
        initDrawables();
        mEffectNameTV.setText(
                mSceneBean.getEffect().getEffectName(mSceneBean.getEffect().getLpyEffectEnum()));
        switch (mSceneBean.getEffect().getLpyEffectEnum()) {
            case LpyEffect_SolidColor:
                fillSolidColor();
                break;
            case LpyEffect_Stack:
                stackAnimation();
                break;
            case LpyEffect_MultiBall:
                multiBallAnimation();
                break;
            case LpyEffect_TriColor:
                triColorAnimation();
                break;
            case LpyEffect_FadeSingle:
                singleFadeAnimation();
                break;
            case LpyEffect_FadeRainbow:
                rainbowFadeAnimation();
                break;
            case LpyEffect_FadeMultiLed:
                multiFadeAnimation();
                break;
            case LpyEffect_Twinkle:
                blinkAnimation();
                break;
            case LpyEffect_CrossWave:
                crossWaveanimation();
                break;
            case LpyEffect_RandomColor:
                randomAnimation();
                break;
            default:
                break;
        }

    }

    /**
     * Fresh drawables mean no colour or filter from the previous effect carries over. The parent
     * reference is refreshed here as well.
     */
    private void initDrawables() {
        mSceneColorMainFragment = (SceneColorMainFragment) getParentFragment();
        mColorDrawable = new GradientDrawable[8];
        for (int i = 0; i < 8; i++) {
            mColorDrawable[i] = (GradientDrawable) mResources.getDrawable(R.drawable.x_sd_circle_new);
        }
    }

    /**
     * Caches the resources and the list of effect values. mTotalEffects is the modulus for the
     * next and previous wraparound.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mResources = mApplicationContext.getResources();
        mEffectOrdialList = new ArrayList<>(10);
        mSceneColorMainFragment = (SceneColorMainFragment) getParentFragment();
        mEffectsOrdials = ZaldedexTypes.LpyEffectEnum.values();
        for (int i = 0; i < mEffectsOrdials.length; i++) {
            mEffectOrdialList.add(mEffectsOrdials[i]);
        }
        mTotalEffects = mEffectsOrdials.length;

    }

    /**
     * Works on a copy of the scene's colours, so the brightness change below does not alter the
     * scene bean. Any exception from starting the effect is printed and swallowed, which leaves
     * the preview without an effect instead of crashing.
     */
    private void initViewAccordingToScene() {
        handleCleanUp();

        mSceneBean = mSceneColorMainFragment.getSceneBean();
        mColorList = new ArrayList<>(mSceneBean.getColorArrayList());
        mColorSize = mColorList.size();
        // Show every scene color at full brightness in the preview
        ArrayList<Integer> tempColorList = new ArrayList<>();
        for (Integer color : mColorList) {
            float[] hsv = new float[3];
            android.graphics.Color.RGBToHSV(android.graphics.Color.red(color),
                    android.graphics.Color.green(color), android.graphics.Color.blue(color), hsv);
            // Keeps hue and saturation and sets value to full: dim red (128,0,0) becomes
            // (255,0,0), and black (0,0,0), with zero saturation, becomes white.
            hsv[2] = 1.0f;
            tempColorList.add(android.graphics.Color.HSVToColor(hsv));
        }
        mColorList.clear();
        mColorList.addAll(tempColorList);

        try {
            handleEffectChange();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Array position follows the id suffix, giving the sweep order. The clicks on next and
     * previous reach onClick, and the effect starts at once from the parent's current scene.
     */
    @Override
    protected void initViews(View rootView) {
        mCircleIVs = new ImageView[8];
        mCircleIVs[0] = rootView.findViewById(R.id.iv_circle);
        mCircleIVs[1] = rootView.findViewById(R.id.iv_circle1);
        mCircleIVs[2] = rootView.findViewById(R.id.iv_circle2);
        mCircleIVs[3] = rootView.findViewById(R.id.iv_circle3);
        mCircleIVs[4] = rootView.findViewById(R.id.iv_circle4);
        mCircleIVs[5] = rootView.findViewById(R.id.iv_circle5);
        mCircleIVs[6] = rootView.findViewById(R.id.iv_circle6);
        mCircleIVs[7] = rootView.findViewById(R.id.iv_circle7);
        mEffectNameTV = rootView.findViewById(R.id.tv_effect_name);
        rootView.findViewById(R.id.iv_next).setOnClickListener(this);
        rootView.findViewById(R.id.iv_previous).setOnClickListener(this);
        initViewAccordingToScene();
    }

    /**
     * Row i of ret is the colour list rotated left by i, so ret[i][j] = colours[(i + j) % n]; the
     * i == 0 branch gives the same value. On each tick circle i takes ret[i % n][mCounter]. With
     * [A,B,C], tick 0 shows A B C A B C A B and tick 1 shows B C A B C A B C, so the pattern moves
     * one step per tick.
     */
    private void multiBallAnimation() {
        final int[][] ret;
        // The timer works on a snapshot of the list taken when the effect started.
        ArrayList<Integer> colorList = new ArrayList<>(mColorList);
        final int colorSize = colorList.size();

        ret = new int[colorList.size()][colorList.size()];
        for (int i = 0; i < colorSize; i++) {
            for (int j = 0; j < colorSize; j++) {
                if (i == 0) {
                    ret[i][j] = colorList.get(j);
                } else {
                    ret[i][j] = colorList.get((j + i) % colorSize);
                }
            }
        }

        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (mZaldedexActivity != null) {
                    mZaldedexActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Wraps before use, so a value left larger by an earlier run with
                                // more colours starts again at 0.
                                if (mCounter >= colorSize) {
                                    mCounter = 0;
                                }
                                for (int i = 0; i < mCircleIVs.length; i++) {
                                    mColorDrawable[i].setColor(ret[i % colorSize][mCounter]);
                                    mCircleIVs[i].setImageDrawable(mColorDrawable[i]);
                                }
                                mCounter++;
                            } catch (ArrayIndexOutOfBoundsException exception) {
                                exception.printStackTrace();
                            }

                        }
                    });
                }
            }
        };
        mTimer.schedule(mTimerTask, 0,
                TIMER_TIME_IN_MILLIS);
    }

    /**
     * Circle i fades through the row rotated by i % n, so neighbouring circles are one colour
     * apart. RESTART jumps back to the row's first colour after each 8 s pass. ArgbEvaluator
     * blends each channel separately; plain int interpolation of the packed value would produce
     * unrelated in-between colours.
     */
    private void multiFadeAnimation() {

        for (int i = 0; i < 8; i++) {
            mCircleIVs[i].setImageDrawable(mColorDrawable[i]);
        }
        int[][] ret = new int[mColorList.size()][mColorList.size()];

        for (int i = 0; i < mColorSize; i++) {
            for (int j = 0; j < mColorSize; j++) {
                if (i == 0) {
                    ret[i][j] = mColorList.get(j);
                } else {
                    ret[i][j] = mColorList.get((j + i) % mColorSize);
                }
            }
        }

        ObjectAnimator[] objectAnimators = new ObjectAnimator[mCircleIVs.length];
        for (int i = 0; i < mCircleIVs.length; i++) {
            ObjectAnimator colorAnim = ObjectAnimator.ofInt(mColorDrawable[i], "color",
                    ret[i % mColorSize]);
            colorAnim.setEvaluator(new ArgbEvaluator());
            colorAnim.setRepeatCount(ValueAnimator.INFINITE);
            colorAnim.setRepeatMode(ValueAnimator.RESTART);
            objectAnimators[i] = colorAnim;
        }
        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.playTogether(objectAnimators);
        mAnimatorSet.setDuration(ANIMATOR_TIME_IN_MILLIS);
        mAnimatorSet.start();
    }


    /**
     * Next wraps from the last ordinal to 0 and previous from 0 to the last. With 10 effects, next
     * from 9 gives 0 and previous from 0 gives 9.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_next:
                int ordinal = (mSceneBean.getEffect().getLpyEffectEnum().ordinal() + 1) % mTotalEffects;
                handleClickChange(ordinal);

                break;
            case R.id.iv_previous:
                ordinal = mSceneBean.getEffect().getLpyEffectEnum().ordinal() - 1;
                if (ordinal == -1) {
                    ordinal = mTotalEffects - 1;
                }
                handleClickChange(ordinal);
                break;
        }

    }

    /**
     * Stores the new effect, stops the old one and records it globally. It then sends the scene to
     * the device, starts the preview and flags the parent that the scene changed.
     */
    private void handleClickChange(int ordinal) {
        mSceneBean.getEffect().setLpyEffectEnum(mEffectOrdialList.get(ordinal));
        handleCleanUp();
        ZaldedexApplication.zaldedexEffect = mSceneBean.getEffect().getLpyEffectEnum();
        AppUtilMethods.updateSceneOnDevice(mSceneBean);
        handleEffectChange();
        mSceneColorMainFragment.setSceneChanged(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_effect_list, container, false);
    }

    /**
     * Stops ticks while the fragment is not visible; handleCleanUp leaves the timer and animator
     * null.
     */
    @Override
    public void onPause() {
        handleCleanUp();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts only when nothing is running, so a second timer is never stacked on a live one.
        // Solid colour sets neither field, so it is simply redrawn.
        if (mTimer == null && mAnimatorSet == null) {
            handleEffectChange();
        }
    }

    @Override
    public void onCurrentFragmentChanged(int position) {
    }

    /**
     * A scene changed elsewhere re-reads its colours and restarts the preview from scratch.
     */
    @Override
    public void onSceneChanged(SceneBean sceneBean) {
        initViewAccordingToScene();
    }

    /**
     * Every circle animates through the same full colour list in the same phase, so all eight show
     * one colour at a time as it fades from one scene colour to the next.
     */
    private void rainbowFadeAnimation() {
        ObjectAnimator[] objectAnimators = new ObjectAnimator[mCircleIVs.length];
        int[] ret;
        ret = new int[mColorList.size()];
        int i = 0;
        for (int color : mColorList) {
            ret[i++] = color;
        }

        for (i = 0; i < 8; i++) {
            mCircleIVs[i].setImageDrawable(mColorDrawable[i]);
        }
        for (i = 0; i < mCircleIVs.length; i++) {
            ObjectAnimator colorAnim = ObjectAnimator.ofInt(mColorDrawable[i], "color", ret);
            colorAnim.setEvaluator(new ArgbEvaluator());
            colorAnim.setRepeatCount(ValueAnimator.INFINITE);
            objectAnimators[i] = colorAnim;
        }
        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.playTogether(objectAnimators);
        mAnimatorSet.setDuration(ANIMATOR_TIME_IN_MILLIS);
        mAnimatorSet.start();
    }

    /**
     * Each circle starts with colour i % size. Each tick gives a random circle a randomly chosen
     * drawable other than the one it already shows. The check compares drawable objects, not
     * colours, so two drawables of equal colour can still be swapped in. With eight drawables the
     * retry loop always finds another one.
     */
    private void randomAnimation() {
        for (int i = 0; i < 8; i++) {
            mColorDrawable[i].setColor(mColorList.get(i % mColorSize));
            mCircleIVs[i].setImageDrawable(mColorDrawable[i]);
        }

        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (mZaldedexActivity != null) {
                    mZaldedexActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int pos = randInt(mCircleIVs.length);
                            int drawablePos = randInt(mColorDrawable.length);
                            while (mCircleIVs[pos].getDrawable() == mColorDrawable[drawablePos]) {
                                drawablePos = randInt(mColorDrawable.length);
                            }
                            mCircleIVs[pos].setImageDrawable(mColorDrawable[drawablePos]);
                        }
                    });
                }
            }
        };
        mTimer.schedule(mTimerTask, 0, TIMER_TIME_IN_MILLIS);
    }

    /**
     * The keyframes alternate each colour with transparent, [A, T, B, T, ...], so every colour
     * fades in and out in turn. With n colours there are 2n keyframes, and each of the 2n - 1
     * segments lasts 8000 / (2n - 1) ms; for two colours that is about 2667 ms.
     */
    private void singleFadeAnimation() {
        ObjectAnimator[] objectAnimators = new ObjectAnimator[mCircleIVs.length];
        int[] ret;
        ret = new int[mColorList.size() * 2];
        for (int i = 0; i < mColorSize * 2; ) {
            ret[i] = mColorList.get(i / 2);
            ret[i + 1] = mApplicationContext.getResources().getColor(android.R.color.transparent);
            i += 2;
        }

        for (int i = 0; i < 8; i++) {
            mCircleIVs[i].setImageDrawable(mColorDrawable[i]);
        }
        for (int i = 0; i < mCircleIVs.length; i++) {
            ObjectAnimator colorAnim = ObjectAnimator.ofInt(mColorDrawable[i], "color", ret);
            colorAnim.setEvaluator(new ArgbEvaluator());
            colorAnim.setRepeatCount(ValueAnimator.INFINITE);
            objectAnimators[i] = colorAnim;
        }
        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.playTogether(objectAnimators);
        mAnimatorSet.setDuration(ANIMATOR_TIME_IN_MILLIS);
        mAnimatorSet.start();
    }

    /**
     * Drops colour dots that fall from circle 0 toward the end and pile up there. Tracing from
     * mIndex -1 and mCircleCount 8, ticks 1 to 8 move the first dot from circle 0 to circle 7.
     * Tick 9 lowers the limit to 7, leaving circle 7 filled, and switches colour. When the pile is
     * full, the next ticks lower the count below zero and then clear every circle and start over.
     * This routine relies on handleCleanUp having set mIndex to -1.
     */
    private void stackAnimation() {
        mCircleCount = 8;
        mCircleColorIndex = 0;
        for (int i = 0; i < 8; i++) {
            mColorDrawable[i] = (GradientDrawable) mResources.getDrawable(R.drawable.x_sd_circle_transparent);
            mCircleIVs[i].setImageDrawable(mColorDrawable[i]);
        }
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (mZaldedexActivity != null) {
                    mZaldedexActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mIndex++;
                            if (mIndex < mCircleCount) {
                                if (mIndex < mCircleCount) {
                                    if (mIndex - 1 >= 0) {
                                        // Clears only the dot's previous position, which is always
                                        // below the limit, so circles already stacked stay
                                        // coloured.
                                        mCircleIVs[mIndex - 1].setImageDrawable(mResources.getDrawable(R.drawable.x_sd_circle_transparent));
                                    }
                                    mColorDrawable[0] = (GradientDrawable) mResources.getDrawable(R.drawable.x_sd_circle_new);
                                    // Tints the newly loaded circle with a colour filter instead
                                    // of setColor, and SRC_ATOP keeps its shape.
                                    mColorDrawable[0].setColorFilter(mColorList.get(mCircleColorIndex), PorterDuff.Mode.SRC_ATOP);
                                    mCircleIVs[mIndex].setImageDrawable(mColorDrawable[0]);
                                }
                            } else {
                                if (mCircleCount >= 0) {
                                    mCircleCount--;
                                    mIndex = -1;
                                    if (mCircleColorIndex < mColorSize - 1)
                                        mCircleColorIndex = mCircleColorIndex + 1;
                                    else mCircleColorIndex = 0;
                                } else {
                                    mCircleCount = 8;
                                    mCircleColorIndex = 0;
                                    mIndex = -1;

                                    for (int i = 0; i < 8; i++) {
                                        mColorDrawable[i] = (GradientDrawable) mResources.getDrawable(R.drawable.x_sd_circle_transparent);
                                        mCircleIVs[i].setImageDrawable(mColorDrawable[i]);
                                    }
                                }
                            }

                        }
                    });

                }
            }
        };
        mTimer.schedule(mTimerTask, 0,
                TIMER_TIME_IN_MILLIS);
    }

    /**
     * Builds a list holding each colour three times in a row, and circle i shows entry i. One
     * colour gives 8 copies. Two colours run the loop four times, giving A A A B B B A A A B B B.
     * Three or more give 3n entries. Every case holds at least the 8 entries the circles read.
     * mCircleColorIndex serves here as the colour counter.
     */
    private void triColorAnimation() {
        final ArrayList<Integer> tempColorList = new ArrayList<>();
        mCircleColorIndex = 0;

        if (mColorSize == 1) {
            for (int i = 0; i < mCircleIVs.length; i++) {
                tempColorList.add(mColorList.get(0));
            }
        } else if (mColorSize == 2) {
            for (int i = 0; i < (mColorSize + 2) * 3; i += 3) {
                tempColorList.add(i, mColorList.get(mCircleColorIndex));
                tempColorList.add(i + 1, mColorList.get(mCircleColorIndex));
                tempColorList.add(i + 2, mColorList.get(mCircleColorIndex));
                if (mCircleColorIndex == mColorSize - 1) {
                    mCircleColorIndex = 0;
                } else {
                    mCircleColorIndex++;
                }
            }
        } else {
            for (int i = 0; i < mColorSize * 3; i += 3) {
                tempColorList.add(i, mColorList.get(mCircleColorIndex));
                tempColorList.add(i + 1, mColorList.get(mCircleColorIndex));
                tempColorList.add(i + 2, mColorList.get(mCircleColorIndex));
                mCircleColorIndex++;
            }
        }

        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (mZaldedexActivity != null) {
                    mZaldedexActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The first tick shows the list unrotated. Each later tick moves the
                            // head to the tail, so the groups of three shift one circle per tick.
                            if (mFirstTime) mFirstTime = false;
                            else {
                                int removedColor = tempColorList.get(0);
                                tempColorList.remove(0);
                                tempColorList.add(removedColor);
                            }

                            for (int i = 0; i < mCircleIVs.length; i++) {
                                mColorDrawable[i].setColor(tempColorList.get(i));
                                mCircleIVs[i].setImageDrawable(mColorDrawable[i]);
                            }
                        }
                    });
                }
            }
        };
        mTimer.schedule(mTimerTask, 0, TIMER_TIME_IN_MILLIS);
    }
}
