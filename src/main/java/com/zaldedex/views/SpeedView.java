/*
 * SpeedView is a circular speed dial with a draggable handle that sets both a percentage and a
 * direction. The handle moves along a track: clockwise from the top is forward and
 * counterclockwise is backward. Each side covers 0 to 100 percent. onMeasure lays out the square
 * geometry, and onTouchEvent turns touch points into angles for handleMovement. handleMovement
 * updates the handle position, the highlight arc, the callbacks and a tinted centre bitmap, then
 * onDraw renders them. When the direction is backward, onDraw also turns the bitmap 180 degrees,
 * one frame at a time. setSpeedAndDirection sets the same state from code without touch.
 */
package com.zaldedex.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.zaldedex.R;
import com.lanviro.libZaldedex.ZaldedexTypes;

public class SpeedView extends View {

    private Paint mColorRingPaint;
    private Paint mSmallRingPaint;
    private Paint mHighlightRingPaint;
    private Paint mHandleCirclePaint;

    private Bitmap mDrawBitmap;
    private int mDirection;
    private int mPreviousDirection;
    /**
     * Handle position in degrees, measured clockwise from twelve o'clock (sin for x, minus cos for
     * y); the starting value 360 puts the handle at the top.
     */
    private float mHandleAngle = 360;
    /**
     * Canvas arc angles count clockwise from three o'clock, so the track runs from 140 to 400
     * (that is, 40) and leaves a 100-degree gap at the bottom; in the handle's twelve o'clock
     * frame the track runs from 230 through 360 to 130.
     */
    private static final int START_ANGLE = 140;
    private static final int SWEEP_ANGLE = 260;
    /**
     * Signed sweep of the highlight arc from twelve o'clock: positive (clockwise) for forward,
     * negative for backward.
     */
    private float mSweepAngle;
    private RectF mRingOval;
    private RectF mHandleCircleRectF;
    /**
     * Current rotation of the centre bitmap; onDraw steps it by 30 towards 0 (forward) or 180
     * (backward), so it must stay a multiple of 30 for the equality checks to stop the loop.
     */
    private float mRotateAngle;
    private ValueAnimator mAnimator;
    private Matrix mMatrix;
    private int mCentreBitmapHeight;
    private int mCentreBitmapWidth;
    private float mSpacingRingBoundry;
    private RectF mCentreBitmapOval;
    private PointF mViewCentre;
    private float mCircleRing;
    private PointF mHandleCircleCentre;
    private float mHandleCircleRadius;
    /**
     * Resting handle radius; both touch animations start and end on it, while mHandleCircleRadius
     * holds the animated value that is drawn.
     */
    private float mHandleCircleRadiusFinal;
    private boolean mIsDown;
    /**
     * Half the side of the square hit area around the handle (2.5 times the radius), not a squared
     * value.
     */
    private float mHandleCircleRadiusSquare;
    private SpeedChangeListener mSpeedChangeListner;
    /**
     * Speed from 0 to 100, whatever the direction.
     */
    private float mPercentage = 0;
    private PointF mSmallCircleCentre;
    private float mSmallCircleRadius;
    private float mSmallerCircleRadius;
    public static final int DIRECTION_FORWARD = 1;
    public static final int DIRECTION_BACKWARD = -1;
    private int mMashColor;
    private static final float ROTATION_ANGLE_FOR_DIRECTION = 30;

    public SpeedView(Context context) {
        super(context);
        init(context);
    }

    public SpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SpeedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Decodes the dial bitmap as mutable. When percentage is at least 1, it paints a band of
     * mMashColor over the image: ceil(width * percentage / 100) pixels wide, starting from the
     * left edge for forward or the right edge for backward. SRC_ATOP tints only pixels the image
     * already covers. For example, width 120 at 50 percent gives a 60-pixel band. The right-edge
     * band ends up on the left once onDraw has rotated the bitmap 180 degrees.
     */
    private Bitmap createMashedBitMap(int width, int height, float percentage) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            options.inMutable = true;
        }
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap decodedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.speedbig, options);
        // Immutable decodes are copied so the Canvas below can draw into them, and the decoded
        // original is then released.
        Bitmap newBitmap = decodedBitmap.isMutable() ? decodedBitmap : decodedBitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (!decodedBitmap.isMutable()) {
            decodedBitmap.recycle();
        }
        if (percentage >= 1) {
            newBitmap.setHasAlpha(true);
            Canvas canvas = new Canvas(newBitmap);
            Bitmap maskBitmap = createRectangleBitmap((int) Math.ceil(width * (percentage / 100.0)), height, mMashColor);
            Paint myPaint = new Paint();
            myPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            if (mDirection ==  DIRECTION_FORWARD)
                canvas.drawBitmap(maskBitmap, 0, 0, myPaint);
            else
                canvas.drawBitmap(maskBitmap, mCentreBitmapWidth - (int) Math.ceil(width * (percentage / 100.0)), 0, myPaint);
            maskBitmap.recycle();
        }
        return newBitmap;
    }

    private Bitmap createRectangleBitmap(int width, int height,int color) {
        Rect rect = new Rect(0, 0, width, height);
        Bitmap rectangleBitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rectangleBitmap);
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawRect(rect, paint);
        return rectangleBitmap;
    }

    /**
     * The resources read here set the stroke and handle sizes. The four paints derive from one
     * another, so a later change to mColorRingPaint does not reach the others.
     */
    private void init(Context context) {
        mMatrix = new Matrix();
        mRingOval = new RectF();
        mCentreBitmapOval = new RectF();
        mHandleCircleRectF = new RectF();
        mSpacingRingBoundry = context.getResources().getDimension(R.dimen.d_spacing_bitmap_and_boundry);
        mColorRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mColorRingPaint.setStrokeWidth(context.getResources().getDimension(R.dimen.d_size_progress_ring_stroke_width));
        mColorRingPaint.setStyle(Paint.Style.STROKE);
        mColorRingPaint.setDither(true);
        mColorRingPaint.setStrokeJoin(Paint.Join.ROUND);
        mColorRingPaint.setStrokeCap(Paint.Cap.ROUND);
        mColorRingPaint.setAntiAlias(true);
        mColorRingPaint.setColor(context.getResources().getColor(R.color.c_circle_boundry));
        mSmallRingPaint = new Paint(mColorRingPaint);
        mSmallRingPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mHighlightRingPaint = new Paint(mColorRingPaint);
        mHighlightRingPaint.setColor(context.getResources().getColor(R.color.c_sea_green));
        mHandleCirclePaint = new Paint(mHighlightRingPaint);
        mHandleCirclePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        BitmapFactory.Options bMOptions = new BitmapFactory.Options();
        bMOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), R.drawable.speedbig, bMOptions);
        // Scales the raw bounds by the target-to-source density ratio, rounding to the nearest
        // pixel; for example, 100 pixels with a ratio of 2 gives 200.
        float densityMultiplier = (float) bMOptions.inTargetDensity / bMOptions.inDensity;
        mCentreBitmapWidth = (int) (bMOptions.outWidth * densityMultiplier + 0.5f);
        mCentreBitmapHeight = (int) (bMOptions.outHeight * densityMultiplier + 0.5f);
        mViewCentre = new PointF();
        mHandleCircleCentre = new PointF();
        mSmallCircleCentre = new PointF();
        mHandleCircleRadiusFinal = mHandleCircleRadius = context.getResources().getDimension(R.dimen.d_radius_handle_circle);
        mHandleCircleRadiusSquare = mHandleCircleRadius * 2.5f;
        mSmallCircleRadius = mHandleCircleRadius * .4f;
        mSmallerCircleRadius = mSmallCircleRadius * .5f;
        // This runs before mMashColor is assigned. No band is drawn only because mPercentage is
        // still 0, which is below the threshold of 1.
        mDrawBitmap = createMashedBitMap(mCentreBitmapWidth, mCentreBitmapHeight, mPercentage);
        mSweepAngle = mPercentage;
        mMashColor = context.getResources().getColor(R.color.c_sea_green);
    }

    /**
     * Draws in this order: the bitmap (translated, then rotated about the view centre), the top
     * marker, the grey track, the highlight arc from twelve o'clock, the handle, then a smaller
     * dot in handle colour over the marker.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mMatrix.setTranslate(mCentreBitmapOval.left, mCentreBitmapOval.top);
        mMatrix.postRotate(mRotateAngle, mViewCentre.x, mViewCentre.y);
        canvas.drawBitmap(mDrawBitmap, mMatrix, null);
        canvas.drawCircle(mSmallCircleCentre.x, mSmallCircleCentre.y, mSmallCircleRadius, mSmallRingPaint);
        canvas.drawArc(mRingOval, START_ANGLE, SWEEP_ANGLE, false, mColorRingPaint);
        canvas.drawArc(mRingOval, 270, mSweepAngle, false, mHighlightRingPaint);
        canvas.drawCircle(mHandleCircleCentre.x, mHandleCircleCentre.y, mHandleCircleRadius, mHandleCirclePaint);
        canvas.drawCircle(mSmallCircleCentre.x, mSmallCircleCentre.y, mSmallerCircleRadius, mHandleCirclePaint);
        // Steps the rotation by 30 degrees per frame and calls invalidate again until the target
        // is reached; going from 0 to 180 takes six frames.
        if (mDirection == DIRECTION_BACKWARD && mRotateAngle != 180) {
            mRotateAngle += ROTATION_ANGLE_FOR_DIRECTION;
            invalidate();
        } else if (mDirection == DIRECTION_FORWARD && mRotateAngle != 0) {
            mRotateAngle -= ROTATION_ANGLE_FOR_DIRECTION;
            invalidate();
        }
    }

    /**
     * Forces a square view whose side is the smaller of the given sizes. The bitmap is centred,
     * and the track radius is half the bitmap's larger side plus the spacing. The handle and its
     * hit square are then placed again from mHandleAngle, which is how positions set before layout
     * end up correct.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int minDimension = Math.min(width, height);
        setMeasuredDimension(minDimension, minDimension);
        mCentreBitmapOval.left = minDimension / 2 - mCentreBitmapWidth / 2;
        mCentreBitmapOval.top = minDimension / 2 - mCentreBitmapHeight / 2;
        mCentreBitmapOval.right = minDimension / 2 + mCentreBitmapWidth / 2;
        mCentreBitmapOval.bottom = minDimension / 2 + mCentreBitmapHeight / 2;
        float maxBitmapDimen = (mCentreBitmapWidth > mCentreBitmapHeight) ? mCentreBitmapWidth : mCentreBitmapHeight;
        mRingOval.left = mRingOval.top = (minDimension / 2f) - (maxBitmapDimen / 2f) - mSpacingRingBoundry;
        mRingOval.right = mRingOval.bottom = (minDimension / 2f) + (maxBitmapDimen / 2f) + mSpacingRingBoundry;
        mCircleRing = maxBitmapDimen / 2 + mSpacingRingBoundry;
        mViewCentre.y = mViewCentre.x = minDimension / 2f;
        mHandleCircleCentre.x = (float) (mViewCentre.x + mCircleRing * Math.sin(Math.toRadians(mHandleAngle)));
        mHandleCircleCentre.y = (float) (mViewCentre.y - mCircleRing * Math.cos(Math.toRadians(mHandleAngle)));
        mSmallCircleCentre.x = mViewCentre.x;
        // The top marker always sits on the track at twelve o'clock.
        mSmallCircleCentre.y = mViewCentre.y - mCircleRing;
        mHandleCircleRectF.set(mHandleCircleCentre.x - mHandleCircleRadiusSquare, mHandleCircleCentre.y - mHandleCircleRadiusSquare, mHandleCircleCentre.x + mHandleCircleRadiusSquare, mHandleCircleCentre.y + mHandleCircleRadiusSquare);
    }

    /**
     * Converts the touch point to degrees clockwise from twelve o'clock. atan2 gives 0 at three
     * o'clock, so adding 90 and wrapping negatives makes a touch straight above the centre read 0
     * and one to the left read 270.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float distanceFromTheCentreX = event.getX() - getWidth() / 2;
        float distanceFromTheCentreY = event.getY() - getHeight() / 2;
        float angle = (float) (Math.atan2(distanceFromTheCentreY, distanceFromTheCentreX) / Math.PI * 180);
        angle = (angle + 90) % 360;
        angle = angle < 0 ? angle + 360 : angle;
        // Presses and moves in the gap at the bottom of the ring are ignored; a release there
        // still ends the drag
        if (angle >= 130 && angle <= 230
                && (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            // A drag starts only if the press lands in the hit square around the handle; other
            // presses fall through, and because mIsDown is false they go to super.
            case MotionEvent.ACTION_DOWN:
                if (mHandleCircleRectF.contains(event.getX(), event.getY())) {
                    mIsDown = true;
                    startAnimatedView(false);
                    handleMovement(angle);
                    if (mSpeedChangeListner != null)
                        mSpeedChangeListner.onHandleSelect(true);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                Log.e("mDirection=>"+mDirection,"speed-> upppppppppppppp");
                // The hit square is only rebuilt here and in setSpeedAndDirection, not during
                // moves. It runs for every release, whether or not a drag began, and
                // onSpeedChangeUp reports the final values.
                mHandleCircleRectF.set(mHandleCircleCentre.x - mHandleCircleRadiusSquare, mHandleCircleCentre.y - mHandleCircleRadiusSquare, mHandleCircleCentre.x + mHandleCircleRadiusSquare, mHandleCircleCentre.y + mHandleCircleRadiusSquare);
                startAnimatedView(true);
                if (mSpeedChangeListner != null) {
                    mSpeedChangeListner.onHandleSelect(false);
                    mSpeedChangeListner.onSpeedChangeUp(mPercentage, mDirection);
                }
                mIsDown = false;
                return super.onTouchEvent(event);
            case MotionEvent.ACTION_MOVE:
                break;
            default:
                return super.onTouchEvent(event);
        }
        // Moves are applied only while a drag that began on the handle is active.
        if (mIsDown) {
            handleMovement(angle);
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Maps the angle to a direction and sweep. Angles up to 130 are forward with sweep equal to
     * the angle, and angles from 230 up are backward with sweep 360 minus the angle. Percentage is
     * sweep / 1.3, so 130 degrees gives 100. For example, 300 degrees gives sweep 60, about 46.2
     * percent, and a highlight sweep of -60. onDirectionChange fires only when the direction
     * flips, and it fires before onSpeedChange. The tinted bitmap is rebuilt on every call.
     */
    private void handleMovement(float angle) {
        // Kept in the twelve o'clock frame, so onMeasure places the handle here again.
        mHandleAngle = angle;
        mHandleCircleCentre.x = (float) (mViewCentre.x + mCircleRing * Math.sin(Math.toRadians(angle)));
        mHandleCircleCentre.y = (float) (mViewCentre.y - mCircleRing * Math.cos(Math.toRadians(angle)));
        mPreviousDirection = mDirection;
        if (angle <= 130) {
            mDirection = DIRECTION_FORWARD;
            mSweepAngle = angle;
        } else if (angle >= 230) {
            mSweepAngle = 360 - angle;
            mDirection = DIRECTION_BACKWARD;
        }
        // Uses the sweep before its sign is applied on the next line, so the percentage is never
        // negative.
        mPercentage = mSweepAngle / (SWEEP_ANGLE / 200f);
        mSweepAngle *= mDirection;
        if(mDirection!=mPreviousDirection && mSpeedChangeListner != null)
            mSpeedChangeListner.onDirectionChange(mDirection);
        if (mSpeedChangeListner != null)
            mSpeedChangeListner.onSpeedChange(mPercentage, mDirection);
        mDrawBitmap = createMashedBitMap(mCentreBitmapWidth, mCentreBitmapHeight, mPercentage);
        invalidate();
    }

    /**
     * percentage is expected in 0 to 100 and maps to 1.3 degrees per percent. For example, 50
     * forward gives a sweep of 65 and a handle at 65 degrees, while 50 backward gives a sweep of
     * -65 and a handle at 295 degrees. The rotation is set outright, so no turning animation runs,
     * and no listener callbacks are fired.
     */
    public void setSpeedAndDirection(int percentage, ZaldedexTypes.LpyDirectionEnum direction) {
        if (direction == ZaldedexTypes.LpyDirectionEnum.LpyDirection_Forward) {
            mDirection = DIRECTION_FORWARD;
            mRotateAngle = 0;
            mSweepAngle = (SWEEP_ANGLE / 200f) * percentage;
            // Kept in mHandleAngle so onMeasure can place the handle again. Before layout,
            // mViewCentre and mCircleRing are still zero until then.
            mHandleAngle = mSweepAngle;
        } else {
            mDirection = DIRECTION_BACKWARD;
            mRotateAngle = 180;
            mSweepAngle = -1 * (SWEEP_ANGLE / 200f) * percentage;
            mHandleAngle = mSweepAngle + 360;
        }
        mPercentage = percentage;
        mHandleCircleCentre.x = (float) (mViewCentre.x + mCircleRing * Math.sin(Math.toRadians(mHandleAngle)));
        mHandleCircleCentre.y = (float) (mViewCentre.y - mCircleRing * Math.cos(Math.toRadians(mHandleAngle)));
        mHandleCircleRectF.set(mHandleCircleCentre.x - mHandleCircleRadiusSquare, mHandleCircleCentre.y - mHandleCircleRadiusSquare, mHandleCircleCentre.x + mHandleCircleRadiusSquare, mHandleCircleCentre.y + mHandleCircleRadiusSquare);
        mDrawBitmap = createMashedBitMap(mCentreBitmapWidth, mCentreBitmapHeight, mPercentage);
        invalidate();
    }

    public void setSpeedChangeListner(SpeedChangeListener speedChangeListner) {
        this.mSpeedChangeListner = speedChangeListner;
    }

    /**
     * Any running animation is cancelled first, so the new one starts from the resting radius.
     */
    public void startAnimatedView(boolean up) {
        if (mAnimator != null && mAnimator.isStarted())
            mAnimator.cancel();
        if (up) {
            // On release the handle radius goes through 1, 1.4, 0.98, 1.1 and back to 1 times its
            // resting size over 800 ms, a bounce that settles.
            mAnimator = ValueAnimator.ofFloat(mHandleCircleRadiusFinal, mHandleCircleRadiusFinal * 1.4f, mHandleCircleRadiusFinal * .98f, mHandleCircleRadiusFinal * 1.1f, mHandleCircleRadiusFinal);
            mAnimator.setDuration(800);
            mAnimator.setInterpolator(new DecelerateInterpolator());
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mHandleCircleRadius = (Float) animation.getAnimatedValue();
                    postInvalidate();
                }
            });
        } else {
            // On press the handle radius goes through 1, 0.2, 1.1, 0.9 and back to 1 times its
            // resting size over 1000 ms.
            mAnimator = ValueAnimator.ofFloat(mHandleCircleRadiusFinal, mHandleCircleRadiusFinal * .2f, mHandleCircleRadiusFinal * 1.1f, mHandleCircleRadiusFinal * .9f, mHandleCircleRadiusFinal);
            mAnimator.setDuration(1000);
            mAnimator.setInterpolator(new DecelerateInterpolator());
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mHandleCircleRadius = (Float) animation.getAnimatedValue();
                    postInvalidate();
                }
            });
        }
        mAnimator.start();
    }
}
