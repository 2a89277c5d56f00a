/*
 * Draws a brightness dial: an icon in the centre, a 260-degree ring with a gap at the bottom, a
 * highlighted part of that ring and a draggable handle. Touches become an angle measured clockwise
 * from the top, and handleMovement maps that angle to a sweep of 0 to 260 degrees and a percentage
 * of 0 to 100. It then retints the lower part of the icon in proportion and reports the value to
 * the listener. onMeasure sets the centre and ring radius that every handle placement uses, and it
 * re-places the handle from mHandleAngle. setBrightness runs the mapping backwards, and
 * startAnimatedView makes the handle radius bounce on press and release.
 */
package com.zaldedex.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.zaldedex.R;

/**
 * Custom view to set the brightness.
 */
public class BrightnessView extends View {
    /**
     * Android arc angle, measured clockwise from the 3 o'clock direction; 140 here equals 230 in
     * the clockwise-from-top angles used by the touch code, so the ring starts where the sweep is
     * 0.
     */
    private static final int START_ANGLE = 140;

    /**
     * The remaining 100 degrees (130 to 230 from the top) form the gap, and 260 / 2.6 gives 100
     * percent.
     */
    private final static int SWEEP_ANGLE = 260;

    /**
     * Length of the highlighted arc in degrees, from 0 to 260.
     */
    private float mSweepAngle;
    private RectF mHandleCircleRectF = new RectF();
    private Paint mColorRingPaint, mSmallRingPaint, mHandleCirclePaint, mHighlightRingPaint;
    /**
     * mSpacingRingBoundry is the space between the icon and the ring; mCircleRing, set in
     * onMeasure, is the distance from the centre to the ring, on which the handle and the start
     * marker are placed.
     */
    private float mSpacingRingBoundry, mCircleRing;
    private Bitmap mDrawBitmap;
    private int mCentreBitmapWidth, mCentreBitmapHeight;
    private RectF mCentreBitmapOval = new RectF();
    private PointF mViewCentre, mHandleCircleCentre, mSmallCircleCentre;
    /**
     * mHandleCircleRadius is the drawn radius that the animator changes, mHandleCircleRadiusFinal
     * is its resting value, and mHandleCircleRadiusSquare is half the side of the square touch
     * target around the handle.
     */
    private float mHandleCircleRadius, mHandleCircleRadiusFinal, mHandleCircleRadiusSquare;
    private float mSmallCircleRadius, mSmallerCircleRadius;
    private boolean mIsDown;
    private float mPercentage = 0;
    private IBrightnessChangeListener mBrightnessChangeListner;
    private ValueAnimator mAnimator;
    private int mMashColor;
    private RectF mRingOval = new RectF();
    /**
     * Handle position in degrees clockwise from the top; 230 is the start of the arc, matching 0
     * percent.
     */
    private float mHandleAngle = 230;

    public BrightnessView(Context context) {
        super(context);
        init(context);
    }

    public BrightnessView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BrightnessView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Util method to create the mashed brightness bitmap.
     *
     * @param percentage brightness
     * @return created bitmap
     */
    private Bitmap createMashedBitMap(int width, int height, float percentage) {
        // The icon is decoded again on every call, so each tint starts from the plain image and no
        // earlier tint remains.
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            options.inMutable = true;
        }
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap firstBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.brightnessbig, options);
        Bitmap mutableBitmap;
        // Canvas needs a mutable bitmap; when decoding did not give one, a mutable copy is made
        // and the immutable original is freed.
        if (firstBitmap.isMutable()) {
            mutableBitmap = firstBitmap;
        } else {
            mutableBitmap = firstBitmap.copy(Bitmap.Config.ARGB_8888, true);
            firstBitmap.recycle();
        }
        // Below 1 percent the icon stays untinted; at exactly 0 the rectangle would be 0 pixels
        // high, which Bitmap.createBitmap does not accept.
        if (percentage < 1) return mutableBitmap;
        mutableBitmap.setHasAlpha(true);
        Canvas canvas = new Canvas(mutableBitmap);
        // The tint covers the bottom share of the icon: with a height of 100 and 42.3 percent, the
        // rectangle is ceil(42.3) = 43 pixels tall and is drawn from y = 100 - 43 = 57.
        Bitmap rectangleBitmap = createRectangleBitmap(width, (int) Math.ceil(height * (percentage / 100.0)), mMashColor);
        Paint paint = new Paint();
        // SRC_ATOP paints the rectangle only where the icon already has pixels, so the icon's
        // shape is tinted while its transparent surroundings stay clear.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        canvas.drawBitmap(rectangleBitmap, 0.0f,
                mCentreBitmapHeight
                        - (int) Math.ceil(height * (percentage / 100.0)),
                paint);
        rectangleBitmap.recycle();
        return mutableBitmap;
    }

    /**
     * Util method to create a rectangular bitmap with the specified color.
     */
    private Bitmap createRectangleBitmap(int width, int height, int color) {
        Rect rect = new Rect(0, 0, width, height);
        Bitmap resultBitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawRect(rect, paint);
        return resultBitmap;
    }

    /**
     * Util method to calculate the sweep angle and other UI movements.
     */
    private void handleMovement(float angle) {
        mHandleAngle = angle;
        // sin gives the x offset and minus cos the y offset, because angles run clockwise from the
        // top while screen y grows downward; 90 degrees lands to the right of the centre.
        mHandleCircleCentre.x = (float) (mViewCentre.x + mCircleRing * (Math.sin(Math.toRadians(angle))));
        mHandleCircleCentre.y = (float) (mViewCentre.y - mCircleRing * (Math.cos(Math.toRadians(angle))));
        // The two active bands map onto one sweep: 230 to 360 gives 0 to 130, and 0 to 130 gives
        // 130 to 260. For example, the top (angle 0) gives a sweep of 130 and 130 / 2.6 = 50
        // percent, and 300 gives 70, about 26.9 percent.
        if (angle <= 130) {
            mSweepAngle = angle + 130;
        } else if (angle >= 230) {
            mSweepAngle = angle - 230;
        }
        mPercentage = mSweepAngle / 2.6f;
        // The tinted icon is rebuilt on every handle move, decoding the resource each time.
        mDrawBitmap = createMashedBitMap(mCentreBitmapWidth, mCentreBitmapHeight, mPercentage);
        if (mBrightnessChangeListner != null) {
            mBrightnessChangeListner.onBrightnessChange(mPercentage);
        }
        invalidate();
    }

    private void init(Context context) {
        // Everything here depends only on resources, so it is shared by all three constructors.
        mSpacingRingBoundry = context.getResources().getDimension(R.dimen.d_spacing_bitmap_and_boundry);
        mColorRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mColorRingPaint.setStrokeWidth(context.getResources().getDimension(R.dimen.d_size_progress_ring_stroke_width));
        mColorRingPaint.setStyle(Paint.Style.STROKE);
        mColorRingPaint.setDither(true);
        mColorRingPaint.setStrokeJoin(Paint.Join.ROUND);
        mColorRingPaint.setStrokeCap(Paint.Cap.ROUND);
        mColorRingPaint.setAntiAlias(true);
        mColorRingPaint.setColor(context.getResources().getColor(R.color.c_circle_boundry));

        // The other paints copy mColorRingPaint's stroke width, round caps and anti-aliasing: the
        // small ring paint fills, the highlight paint is sea green, and the handle paint is a
        // filled sea green.
        mSmallRingPaint = new Paint(mColorRingPaint);
        mSmallRingPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        mHighlightRingPaint = new Paint(mColorRingPaint);
        mHighlightRingPaint.setColor(context.getResources().getColor(R.color.c_sea_green));

        mHandleCirclePaint = new Paint(mHighlightRingPaint);
        mHandleCirclePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the size and densities are read here, without decoding pixels, because onMeasure
        // needs the icon's display size to lay out the ring.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), R.drawable.brightnessbig, options);
        // Converts the stored size to screen pixels with rounding: 48 pixels stored at density 160
        // and shown at 480 give 48 * 3 + 0.5, which truncates to 144.
        float scale = (float) options.inTargetDensity / options.inDensity;
        mCentreBitmapWidth = (int) (options.outWidth * scale + 0.5f);
        mCentreBitmapHeight = (int) (options.outHeight * scale + 0.5f);

        mViewCentre = new PointF();
        mHandleCircleCentre = new PointF();
        mSmallCircleCentre = new PointF();
        mHandleCircleRadius = mHandleCircleRadiusFinal = context.getResources().getDimension(R.dimen.d_radius_handle_circle);
        // For example, a handle radius of 20 gives a touch square of 2 * 36 = 72 pixels on each
        // side.
        mHandleCircleRadiusSquare = mHandleCircleRadius * 1.8f;

        //mSmallerCircleRadius,mSmallCircleRadius are derived from mHandleCircleRadius
        mSmallCircleRadius = mHandleCircleRadius * 0.4f;
        mSmallerCircleRadius = mSmallCircleRadius * 0.5f;
        // With mPercentage still 0, this returns the plain icon and does not read the tint colour.
        mDrawBitmap = createMashedBitMap(mCentreBitmapWidth, mCentreBitmapHeight, mPercentage);
        mSweepAngle = mPercentage;
        mMashColor = context.getResources().getColor(R.color.c_sea_green);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The drawing order sets the layers: icon, grey start marker, full grey ring, highlighted
        // part over it, handle, and last a small sea-green dot inside the start marker.
        canvas.drawBitmap(mDrawBitmap, null, mCentreBitmapOval, null);
        canvas.drawCircle(mSmallCircleCentre.x, mSmallCircleCentre.y, mSmallCircleRadius, mSmallRingPaint);
        canvas.drawArc(mRingOval, START_ANGLE, SWEEP_ANGLE, false, mColorRingPaint);
        canvas.drawArc(mRingOval, START_ANGLE, mSweepAngle, false, mHighlightRingPaint);
        canvas.drawCircle(mHandleCircleCentre.x, mHandleCircleCentre.y, mHandleCircleRadius, mHandleCirclePaint);
        canvas.drawCircle(mSmallCircleCentre.x, mSmallCircleCentre.y, mSmallerCircleRadius, mHandleCirclePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int receivedWidth = MeasureSpec.getSize(widthMeasureSpec);
        int receivedHeight = MeasureSpec.getSize(heightMeasureSpec);
        // The view is a square with the smaller offered side, and the icon box is centred in it
        // using integer halves.
        int edgeLength = Math.min(receivedWidth, receivedHeight);
        setMeasuredDimension(edgeLength, edgeLength);
        mCentreBitmapOval.left = edgeLength / 2 - mCentreBitmapWidth / 2;
        mCentreBitmapOval.top = edgeLength / 2 - mCentreBitmapHeight / 2;
        mCentreBitmapOval.right = edgeLength / 2 + mCentreBitmapWidth / 2;
        mCentreBitmapOval.bottom = edgeLength / 2 + mCentreBitmapHeight / 2;
        float maxBitmapDimen = mCentreBitmapWidth > mCentreBitmapHeight ? mCentreBitmapWidth : mCentreBitmapHeight;
        // The ring's square is sized from the icon's larger side, so the icon fits inside with
        // mSpacingRingBoundry to spare: a 144 by 120 icon with spacing 10 in a 300 view gives 68
        // to 232 and a ring radius of 82.
        mRingOval.left = mRingOval.top = (edgeLength / 2f) - (maxBitmapDimen / 2) - mSpacingRingBoundry;
        mRingOval.right = mRingOval.bottom = (edgeLength / 2f) + (maxBitmapDimen / 2) + mSpacingRingBoundry;

        mCircleRing = (maxBitmapDimen / 2) + mSpacingRingBoundry;
        mViewCentre.y = mViewCentre.x = edgeLength / 2f;

        // Re-places the handle from mHandleAngle after each measure, so a position set earlier
        // lands on the resized ring.
        mHandleCircleCentre.x = (float) (mViewCentre.x + mCircleRing * (Math.sin(Math.toRadians(mHandleAngle))));
        mHandleCircleCentre.y = (float) (mViewCentre.y - mCircleRing * (Math.cos(Math.toRadians(mHandleAngle))));

        // The start marker sits at 230 degrees, where the arc and the 0 percent position begin.
        mSmallCircleCentre.x = (float) (mViewCentre.x + mCircleRing * (Math.sin(Math.toRadians(230))));
        mSmallCircleCentre.y = (float) (mViewCentre.y - mCircleRing * (Math.cos(Math.toRadians(230))));

        // The touch target is recomputed only here, on release and in setBrightness, not during a
        // drag.
        mHandleCircleRectF.set(mHandleCircleCentre.x - mHandleCircleRadiusSquare, mHandleCircleCentre.y - mHandleCircleRadiusSquare,
                mHandleCircleCentre.x + mHandleCircleRadiusSquare, mHandleCircleCentre.y + mHandleCircleRadiusSquare);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        int halfWidth = getWidth() / 2;
        int halfHeight = getHeight() / 2;

        // Offsets are taken from the view centre, so atan2 gives the direction of the touch around
        // the dial.
        x = x - halfWidth;
        y = y - halfHeight;

        // atan2 works on screen axes where y points down, so before the rotation below, right is
        // 0, down is 90 and the dial's top is -90.
        float angle = (float) (Math.atan2(y, x) / Math.PI * 180);
        // Rotate so that 0 degrees points to the top of the ring
        angle = (angle + 90) % 360;
        // Java's % keeps the sign of its operand, so up-left touches stay negative: atan2 gives
        // -135, which becomes -45 and then 315.
        if (angle < 0) {
            angle += 360;
        }

        // Presses and moves in the gap at the bottom of the ring are ignored
        if (angle >= 130 && angle <= 230
                && (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)) {
            // A release in the gap is not caught here, so it still ends the drag below.
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            // A move falls through to the mIsDown check, so it moves the handle only after a press
            // on the handle has started a drag.
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_DOWN:
                // A press grabs the handle only inside its square target, compared in view
                // coordinates; the handle then jumps to the exact touch angle.
                if (mHandleCircleRectF.contains(event.getX(), event.getY())) {
                    mIsDown = true;
                    if (mBrightnessChangeListner != null) {
                        mBrightnessChangeListner.onHandleSelect(true);
                    }
                    startAnimatedView(false);
                    handleMovement(angle);
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_UP:
                mHandleCircleRectF.set(mHandleCircleCentre.x - mHandleCircleRadiusSquare, mHandleCircleCentre.y - mHandleCircleRadiusSquare,
                        mHandleCircleCentre.x + mHandleCircleRadiusSquare, mHandleCircleCentre.y + mHandleCircleRadiusSquare);

                // The release bounce starts first, then the listener hears onHandleSelect(false)
                // followed by the final percentage.
                startAnimatedView(true);
                if (mBrightnessChangeListner != null) {
                    mBrightnessChangeListner.onHandleSelect(false);
                    mBrightnessChangeListner.onBrightnessChangeUp(mPercentage);
                }
                mIsDown = false;
                return super.onTouchEvent(event);
            default:
                return super.onTouchEvent(event);
        }
        if (mIsDown) {
            handleMovement(angle);
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Set the brightness programitically.
     *
     * @param brightness to be set to the view
     */
    public void setBrightness(int brightness) {
        // Runs handleMovement's mapping backwards without calling the listener. For example, 50
        // gives a sweep of 130, which is not above 130, so the handle angle is 130 + 230 = 360,
        // the top; 80 gives a sweep of 208 and a handle angle of 78.
        mPercentage = brightness;
        mSweepAngle = mPercentage * 2.6f;
        if (mSweepAngle > 130) {
            mHandleAngle = mSweepAngle - 130;
        } else if (mSweepAngle < 230) {
            mHandleAngle = mSweepAngle + 230;
        }
        mHandleCircleCentre.x = (float) (mViewCentre.x + mCircleRing * (Math.sin(Math.toRadians(mHandleAngle))));
        mHandleCircleCentre.y = (float) (mViewCentre.y - mCircleRing * (Math.cos(Math.toRadians(mHandleAngle))));
        mHandleCircleRectF.set(mHandleCircleCentre.x - mHandleCircleRadiusSquare, mHandleCircleCentre.y - mHandleCircleRadiusSquare,
                mHandleCircleCentre.x + mHandleCircleRadiusSquare, mHandleCircleCentre.y + mHandleCircleRadiusSquare);
        mDrawBitmap = createMashedBitMap(mCentreBitmapWidth, mCentreBitmapHeight, mPercentage);
        invalidate();
    }

    /**
     * Listener to receive brightness change callbacks.
     *
     * @param iBrightnessChangeListener the callback
     */
    public void setBrightnessChangeListener(IBrightnessChangeListener iBrightnessChangeListener) {
        mBrightnessChangeListner = iBrightnessChangeListener;
    }

    /**
     * Scale acting like a rubber band.
     *
     * @param up true when the handle is released, false when it is pressed
     */
    public void startAnimatedView(boolean up) {
        // A running bounce is cancelled first, so two animators from this method never write
        // mHandleCircleRadius at once.
        if (mAnimator != null && mAnimator.isStarted()) {
            mAnimator.cancel();
        }
        if (up) {
            // On release the radius overshoots to 1.4 times, dips to 0.98, rebounds to 1.1 and
            // settles at rest over 800 ms; only the drawn size changes, and the touch square stays
            // the same.
            mAnimator = ValueAnimator.ofFloat(mHandleCircleRadiusFinal, mHandleCircleRadiusFinal * 1.4f, mHandleCircleRadiusFinal * 0.98f,
                    mHandleCircleRadiusFinal * 1.1f, mHandleCircleRadiusFinal);
            mAnimator.setDuration(800);
            mAnimator.setInterpolator(new DecelerateInterpolator());
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mHandleCircleRadius = (float) animation.getAnimatedValue();
                    postInvalidate();
                }
            });
        } else {
            // On press the radius collapses to 0.2 times, swells to 1.1, dips to 0.9 and settles
            // over 1000 ms.
            mAnimator = ValueAnimator.ofFloat(mHandleCircleRadiusFinal, mHandleCircleRadiusFinal * 0.2f, mHandleCircleRadiusFinal * 1.1f,
                    mHandleCircleRadiusFinal * 0.9f, mHandleCircleRadiusFinal);
            mAnimator.setDuration(1000);
            mAnimator.setInterpolator(new DecelerateInterpolator());
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mHandleCircleRadius = (float) animation.getAnimatedValue();
                    postInvalidate();
                }
            });
        }
        mAnimator.start();
    }
}
