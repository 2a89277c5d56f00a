/*
 * Draws a rectangular colour field into a bitmap sized from the view and lets the user pick a
 * colour by pressing and dragging on it. onMeasure stores the size, onSizeChanged builds the
 * bitmap, and onDraw paints it with either a ring while the finger is down or a small filled
 * pointer after release. Touches are tested against the field: presses inside sample a bitmap
 * pixel and report it through the colour listener, and presses outside go to the outside listener.
 * While the picker is inactive, a press first goes through the view's click handling, and onClick
 * replays it as a fresh press. A ValueAnimator bounces the ring or pointer radius between these
 * states.
 */
package com.zaldedex.views.colorpicker;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.zaldedex.R;

import java.util.ArrayList;

public class ColorPicker extends View implements View.OnClickListener {

    /**
     * These select which marker onDraw paints over the field: nothing, the stroked ring shown
     * while pressing, or the filled pointer shown after release.
     */
    private static final int DRAW_NONE = 0;
    private static final int DRAW_RING = 1;
    private static final int DRAW_POINTER = 2;


    /**
     * Size of the colour bitmap. It is the view size less the spacing on each side and,
     * vertically, less the done button height.
     */
    private int mBitmapWidth;
    private int mBitmapHeight;

    private Paint mColorRingPaint;
    private Paint mColorWheelPaint;
    private Paint mColorPointerPaint;
    private Paint mColorBoundaryPaint;
    private Bitmap mColorWheelBitmap;

    private float mDoneButtonHeight;
    private float mCornerRadius;
    /**
     * These are defaults only; init replaces both with dimension resources before any layout.
     */
    private float mHorizontalSpacingFromBoundary = 20;
    private float mVerticalSpacingFromBoundary = 100;

    /**
     * Bounds of the marker last drawn. handleTouch also accepts presses inside it, so the hit area
     * follows the marker.
     */
    private RectF mColorPointerCoords;
    /**
     * Bitmap bounds in view coordinates, used to clamp touches so that pixel lookups stay inside
     * the bitmap.
     */
    private RectF mBitmapRect;

    /**
     * The plain radius is what the animator changes and onDraw uses; the Final value is the
     * resting size loaded in onMeasure and used as the animation target.
     */
    private float mRingPointerRadius;
    private float mRingPointerRadiusFinal;

    private float mSmallCirclePointerRadius;
    private float mSmallCirclePointerRadiusFinal;

    // Animations
    private ValueAnimator mAnimator;
    private int mDrawMode = DRAW_NONE;

    /**
     * When true, touches on the field are handled directly; when false, a press first goes through
     * click handling. It starts true and is cleared only on cancel or outside events.
     */
    private boolean mIsClicked;
    private int mCurrentColor;
    private float pointerY;
    private float pointerX;

    private IColorChangeListener mColorChangeListener;
    /** Told of a press that lands outside the colour field. */
    private IOutsideListener mOutsideListener;
    /**
     * Copy of the press taken while inactive, which onClick replays and then recycles.
     */
    private MotionEvent mMotionEvent;
    /**
     * Size from the last onMeasure, read by createColorWheelBitmap.
     */
    private int width;
    private int height;
    /**
     * Regions of the field in bitmap coordinates, rebuilt with the bitmap. onTouchEvent treats a
     * touch as on the field only when it falls inside one of them.
     */
    private ArrayList<RectF> rectangles = new ArrayList<>(21);

    public ColorPicker(Context context) {
        super(context);
        init();
    }

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Create the color gradient bitmap and its bounds
     */
    private Bitmap createColorWheelBitmap() {

        final int colorSweep[]   = {0x00FFFFFF, 0x00FFFFFF, 0x1AFFFFFF, 0x33FFFFFF, 0x4DFFFFFF, 0x80FFFFFF, 0x99FFFFFF, 0xB3FFFFFF, 0xCCFFFFFF, 0xE6FFFFFF, 0xFFFFFFFF};
        final int colorWheel[]   = {0xFFFF0000, 0xFFFF2CD6, 0xFFAA35FF, 0xFF4635FF, 0xFF199DFE, 0xFF18FEED, 0xFF19FB3D, 0xFF85FB17, 0xFFFBFB19, 0xFFFFA500};

        // Eleven evenly spaced positions, one for each entry of colorSweep.
        final float whitePickerAt[] = {0.0f, 0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f};
        // Position k/9 for colour k, so the ten colours spread evenly from the top (0) to the
        // bottom (1).
        final float floatColorWheel[] = {0f, 1f / (colorWheel.length-1), 2f / (colorWheel.length-1), 3f / (colorWheel.length-1), 4f / (colorWheel.length-1), 5f / (colorWheel.length-1),
                                         6f / (colorWheel.length-1), 7f / (colorWheel.length-1), 8f / (colorWheel.length-1), 9f / (colorWheel.length-1)};

        // Example: a 1000 by 1600 view with spacings of 20 and 100 and a 120 done button gives a
        // 960 by 1280 bitmap.
        mBitmapWidth  = (int) (width - mHorizontalSpacingFromBoundary * 2);
        mBitmapHeight = (int) (height - mVerticalSpacingFromBoundary * 2 - mDoneButtonHeight);

        Bitmap bitmap = Bitmap.createBitmap(mBitmapWidth, mBitmapHeight, Bitmap.Config.ARGB_8888);
        Shader shaderWheel = new LinearGradient(0, 0, 0, mBitmapHeight, colorWheel, floatColorWheel, Shader.TileMode.MIRROR);
        Shader shaderSweep = new LinearGradient(0, 0, mBitmapWidth, 0, colorSweep, whitePickerAt, Shader.TileMode.CLAMP);
        ComposeShader composeShader;

        // SCREEN combines the two gradients per channel as a + b − a·b, so the horizontal layer
        // can only lighten the vertical one.
        composeShader = new ComposeShader(shaderSweep, shaderWheel, PorterDuff.Mode.SCREEN);
        mColorWheelPaint.setShader(composeShader);

        // Create canvas for the initial bitmap
        Canvas canvas = new Canvas(bitmap);

        // Both values are zero, so the field is one rectangle inset by the horizontal spacing
        // inside the bitmap. With a 960 wide bitmap and a spacing of 20 it spans x 20 to 940.
        float boxSpacing = 0;
        float heightWidthOfColorBox = 0;
        float widthOfCenterRectangle = mBitmapWidth - 2 * boxSpacing - 2 * heightWidthOfColorBox
                - 2 * mHorizontalSpacingFromBoundary;
        RectF rect = new RectF(mHorizontalSpacingFromBoundary + boxSpacing + heightWidthOfColorBox, 0,
                mHorizontalSpacingFromBoundary + boxSpacing + heightWidthOfColorBox + widthOfCenterRectangle,
                mBitmapHeight);
        // The list is cleared first so that a size change leaves a single region. Pixels outside
        // that region stay transparent in the new bitmap.
        rectangles.clear();
        rectangles.add(rect);
        canvas.drawRoundRect(rect, mCornerRadius, mCornerRadius, mColorWheelPaint);

        // The bottom is one less than the bitmap's lower edge so that, after clamping, y maps to a
        // row below mBitmapHeight.
        mBitmapRect = new RectF(
                mHorizontalSpacingFromBoundary,
                mVerticalSpacingFromBoundary,
                mHorizontalSpacingFromBoundary + mBitmapWidth,
                mVerticalSpacingFromBoundary + mBitmapHeight - 1);

        return bitmap;
    }

    /**
     * Returns true when the point misses both the bitmap and the current marker, and in that case
     * hides the marker. Otherwise it clamps the point one pixel inside the bitmap bounds, moves
     * the ring there and samples the colour. Example: with a spacing of 20, a touch at x 5 inside
     * the marker becomes x 21, which is bitmap column 1.
     */
    private boolean handleTouch(float x, float y) {

        boolean outside = false;

        if (mBitmapRect.contains(x, y) || mColorPointerCoords.contains(x, y)) {

            if(x <= mBitmapRect.left) x = mBitmapRect.left + 1;
            else if (x >= mBitmapRect.right) x = mBitmapRect.right - 1;

            if(y <= mBitmapRect.top) y = mBitmapRect.top + 1;
            else if (y >= mBitmapRect.bottom) y = mBitmapRect.bottom - 1;

            // Converts view coordinates to bitmap coordinates by removing the offset at which the
            // bitmap is drawn.
            int bitmapx = (int) (x - mHorizontalSpacingFromBoundary);
            int bitmapy = (int) (y - mVerticalSpacingFromBoundary);

            mDrawMode = DRAW_RING;
            pointerX = x;
            pointerY = y;

            int color = mColorWheelBitmap.getPixel(bitmapx, bitmapy);
            // The listener is notified only when the color differs. A transparent pixel (the
            // field's rounded corners) keeps the current color.
            if (color != mCurrentColor && color != Color.TRANSPARENT) {
                setCurrentColor(color);
            }
        } else {
            mDrawMode = DRAW_NONE;
            outside = true;
        }

        return outside;
    }

    /**
     * Creates the paints and loads the spacing, corner radius and done button height from
     * resources. These must be set before onSizeChanged builds the bitmap.
     */
    private void init() {
        Resources res = getContext().getResources();

        mColorPointerPaint = new Paint();
        mColorPointerPaint.setStyle(Paint.Style.FILL);
        mColorPointerPaint.setStrokeWidth(res.getDimension(R.dimen.d_stroke_width_circle_radius));
        mColorPointerPaint.setAntiAlias(true);
        mColorPointerPaint.setARGB(128, 0, 0, 0);

        mColorRingPaint = new Paint();
        mColorRingPaint.setStyle(Paint.Style.STROKE);
        mColorRingPaint.setStrokeWidth(res.getDimension(R.dimen.d_stroke_width_circle_radius));
        mColorRingPaint.setAntiAlias(true);
        mColorRingPaint.setARGB(128, 0, 0, 0);

        mColorWheelPaint = new Paint();
        mColorWheelPaint.setAntiAlias(true);
        mColorWheelPaint.setDither(true);

        mColorBoundaryPaint = new Paint();
        mColorBoundaryPaint.setDither(true);
        mColorBoundaryPaint.setAntiAlias(true);
        mColorBoundaryPaint.setStyle(Paint.Style.STROKE);
        mColorBoundaryPaint.setColor(res.getColor(R.color.c_black));
        mColorBoundaryPaint.setStrokeWidth(res.getDimension(R.dimen.d_stroke_width_circle_boundry));

        mHorizontalSpacingFromBoundary = res.getDimension(R.dimen.d_horizontal_spacing_from_boundry);
        mVerticalSpacingFromBoundary = res.getDimension(R.dimen.d_vertical_spacing_from_boundry);
        mCornerRadius = res.getDimension(R.dimen.d_corner_radius);

        mDoneButtonHeight = res.getDimension(R.dimen.d_height_done_button_color_picker);

        mColorPointerCoords = new RectF();

        // Clicks reach onClick only while mIsClicked is false, because only then does onTouchEvent
        // pass events to the superclass.
        setOnClickListener(this);

        // onClick implementation
        mIsClicked = true;

    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // The bitmap is drawn at the spacing offset, which matches the conversion in handleTouch.
        // It must already exist, so onSizeChanged has to run first.
        canvas.drawBitmap(mColorWheelBitmap, mHorizontalSpacingFromBoundary, mVerticalSpacingFromBoundary, null);
        switch(mDrawMode) {
            case DRAW_RING:
                // Updating the marker bounds here also moves the extra hit area that handleTouch
                // checks.
                mColorPointerCoords.set(pointerX - mRingPointerRadius, pointerY - mRingPointerRadius,
                                pointerX + mRingPointerRadius, pointerY + mRingPointerRadius);
                canvas.drawArc(mColorPointerCoords, 0, 360, false, mColorRingPaint);
                break;
            case DRAW_POINTER:
                mColorPointerCoords.set(pointerX - mSmallCirclePointerRadius, pointerY - mSmallCirclePointerRadius,
                                pointerX + mSmallCirclePointerRadius, pointerY + mSmallCirclePointerRadius);

                // Draw middle pointer
                canvas.drawOval(mColorPointerCoords, mColorPointerPaint);
                // The outline is drawn second so that it sits over the colour fill.
                canvas.drawOval(mColorPointerCoords, mColorBoundaryPaint);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onClick(View view) {
        // Replays the press captured in onTouchEvent as a down event with mIsClicked set, so it
        // runs the direct-handling branch. mMotionEvent and the colour listener are expected to be
        // set.
        mMotionEvent.setAction(MotionEvent.ACTION_DOWN);
        mColorChangeListener.setColorPickerActivated();
        mIsClicked = true;

        // Do not draw ring
        mDrawMode = DRAW_NONE;
        dispatchTouchEvent(mMotionEvent);

        // The copy came from MotionEvent.obtain, so it is recycled and cleared once used.
        mMotionEvent.recycle();
        mMotionEvent = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the offered sizes whatever the measure mode is.
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);

        // The resting radii are reloaded here, which also resets any radius left mid-animation.
        mSmallCirclePointerRadius = mSmallCirclePointerRadiusFinal = getContext().getResources().getDimension(R.dimen.d_size_small_circle_radius);
        mRingPointerRadius = mRingPointerRadiusFinal = getContext().getResources().getDimension(R.dimen.d_size_pressed_ring_radius);

        // The marker starts at the view centre, using integer division: a 1001 wide view gives
        // 500.
        pointerX = width / 2;
        pointerY = height / 2;

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Unwraps the superclass state stored under "super" by onSaveInstanceState. No picker
        // values are saved, so the colour and marker position are not restored.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            super.onRestoreInstanceState(bundle.getParcelable("super"));
        } else super.onRestoreInstanceState(state);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("super", super.onSaveInstanceState());

        return bundle;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldwidth, int oldheight) {
        // Rebuilds the bitmap from the width and height fields set in onMeasure; the parameters
        // shadow those fields and are not read.
        mColorWheelBitmap = createColorWheelBitmap();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        boolean returnValue = false;
        final int action = motionEvent.getAction();
        float x = motionEvent.getX();
        float y = motionEvent.getY();

        boolean isPixelAColor = false;

        // The rectangles are in bitmap coordinates, drawn at the spacing offset. Outside them a
        // press goes to the outside listener and other events are not consumed.
        for (RectF rect : rectangles) {
            if (rect.contains(motionEvent.getX() - mHorizontalSpacingFromBoundary, motionEvent.getY() - mVerticalSpacingFromBoundary)) {
                isPixelAColor = true;
            }
        }

        // When inactive, the view keeps a copy of the event and lets the superclass turn the press
        // into a click, whose onClick then replays it.
        if (isPixelAColor) {
            if (!mIsClicked) {
                // Any earlier copy is recycled before being replaced, so only one copy is held at
                // a time.
                if (mMotionEvent != null) mMotionEvent.recycle();
                mMotionEvent = MotionEvent.obtain(motionEvent);
                returnValue = super.onTouchEvent(motionEvent);
            } else {
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // The ring grows only when the press lands on the bitmap or the pointer;
                        // a press outside them goes to the outside listener.
                        if (!handleTouch(x, y)) {
                            startAnimatedView(true);
                        } else {
                            mOutsideListener.onOutsideTouched(x, y);
                        }
                        invalidate();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Clamping first keeps every move inside the bitmap, so dragging off the
                        // edge slides the ring along it instead of hiding it.
                        if (x <= mBitmapRect.left) x = mBitmapRect.left + 1;
                        else if (x >= mBitmapRect.right) x = mBitmapRect.right - 1;

                        if (y <= mBitmapRect.top) y = mBitmapRect.top + 1;
                        else if (y >= mBitmapRect.bottom) y = mBitmapRect.bottom - 1;

                        handleTouch(x, y);
                        invalidate();
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Release switches to the small pointer, shrinks the radius and reports
                        // the current colour again even if it has not changed, then falls through
                        // to returning true.
                        mDrawMode = DRAW_POINTER;
                        startAnimatedView(false);
                        setCurrentColor(mCurrentColor);
                        invalidate();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture deactivates the picker, so the next press on the field
                    // goes through click handling first.
                    case MotionEvent.ACTION_OUTSIDE:
                        mDrawMode = DRAW_POINTER;
                        mIsClicked = false;
                        startAnimatedView(false);
                        invalidate();
                        return true;
                }
                returnValue = true;
            }
        } else if (action == MotionEvent.ACTION_DOWN) {
            // mOutsideListener must be set before touches arrive.
            mOutsideListener.onOutsideTouched(x, y);
            returnValue = true;
        }

        return returnValue;
    }

    public void setColorChangeListener(IColorChangeListener colorChangeListener) {
        mColorChangeListener = colorChangeListener;
    }

    public void setOutsideListener(IOutsideListener outsideListener) {
        mOutsideListener = outsideListener;
    }

    /**
     * Also sets the ring and pointer paints so the marker shows the picked colour. The listener,
     * if set, is called on every call, including the repeat from ACTION_UP.
     */
    public void setCurrentColor(int color) {
        mCurrentColor = color;
        mColorRingPaint.setColor(mCurrentColor);
        mColorPointerPaint.setColor(mCurrentColor);
        if(mColorChangeListener != null) mColorChangeListener.onChangeColor(mCurrentColor);
    }

    /**
     * Cancels any running animation so that only one animator writes a radius. Passing true grows
     * the ring; passing false shrinks it to the pointer.
     */
    public void startAnimatedView(boolean isRing) {
        if (mAnimator != null && mAnimator.isStarted()) {
            mAnimator.cancel();
        }

        if (isRing) {

            // The ring overshoots and then settles: with a small radius of 8 and a ring radius of
            // 20 it runs 8, 28, 19.6, 22, 20 over 800 ms.
            mAnimator = ValueAnimator.ofFloat(mSmallCirclePointerRadiusFinal, 1.4f * mRingPointerRadiusFinal, 0.98f * mRingPointerRadiusFinal, 1.1f * mRingPointerRadiusFinal, mRingPointerRadiusFinal);
            mAnimator.setDuration(800);
            mAnimator.setInterpolator(new DecelerateInterpolator());

            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Only the working radius changes and the Final value stays the target;
                    // postInvalidate redraws on each frame.
                    mRingPointerRadius = (float) animation.getAnimatedValue();
                    postInvalidate();
                }
            });
        } else {

            // The radius starts at the ring size, dips below the target and then settles: with a
            // ring of 20 and a small radius of 8 it runs 20, 1.6, 8.8, 7.2, 8 over 1000 ms.
            mAnimator = ValueAnimator.ofFloat(mRingPointerRadiusFinal, 0.2f * mSmallCirclePointerRadiusFinal, 1.1f * mSmallCirclePointerRadiusFinal, 0.9f * mSmallCirclePointerRadiusFinal, mSmallCirclePointerRadiusFinal);
            mAnimator.setDuration(1000);
            mAnimator.setInterpolator(new DecelerateInterpolator());

            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mSmallCirclePointerRadius = (float) animation.getAnimatedValue();
                    postInvalidate();
                }
            });
        }

        mAnimator.start();
    }
}
