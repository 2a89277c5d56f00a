/*
 * Draws a square view that shows either a white disc inset by mSpacingRingBoundry or, once
 * setColors has run, one shadowed dot per colour spaced around a circle whose radius is a quarter
 * of the view's width. setColors builds the paints and the step angle, onMeasure fixes the square
 * size and the disc bounds, and onDraw reads both.
 */
package com.zaldedex.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zaldedex.R;

import java.util.ArrayList;

/**
 * Custom circular ring view to render the colors in a circular motion.
 */
public class CircularRing extends View {

    private Paint mColorRingPaint;
    private RectF mOval;
    private float mSpacingRingBoundry;
    private int mViewWidth, mViewHeight, mTotalColors, mSweepAngle;
    private Paint[] mRingPaints;

    public CircularRing(Context context) {
        super(context);
        init(context);
    }

    public CircularRing(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CircularRing(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mOval = new RectF();
        mSpacingRingBoundry = context.getResources().getDimension(R.dimen.d_spacing_ring_and_boundry);
        mColorRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mColorRingPaint.setStyle(Paint.Style.FILL);
        mColorRingPaint.setDither(true);
        mColorRingPaint.setStrokeJoin(Paint.Join.ROUND);
        mColorRingPaint.setAntiAlias(true);
        mColorRingPaint.setColor(context.getResources().getColor(R.color.c_white));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //If we have colors to render, then render them on the ring
        if (mRingPaints != null) {
            int angle = -90;
            // The quarter width is divided as ints. Starting at -90, where sin is -1 and cos is 0,
            // the first dot sits at the left, and growing angles go on to the bottom, right and
            // top, so four colours with a 90-degree step put one dot on each side.
            float radius = mViewWidth/4;
            double xp, yp;
            for (int i = 0; i < mTotalColors; i++) {
                // The view's layer is switched to software before each dot, so the shadow set in
                // setColors is drawn.
                setLayerType(View.LAYER_TYPE_SOFTWARE, mRingPaints[i]);
                xp = radius * Math.sin(angle * Math.PI / 180) + mViewWidth / 2;
                yp = radius * Math.cos(angle * Math.PI / 180) + mViewHeight / 2;
                canvas.drawCircle((float) xp, (float) yp, getContext().getResources().getDimension(R.dimen.d_color_circle_radius), mRingPaints[i]);
                angle = angle + mSweepAngle;
            }
        } else {
            // With the FILL style, a full 360-degree arc fills the inset square's circle as a
            // white disc.
            canvas.drawArc(mOval, 0f, 360f, false, mColorRingPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        //Ensuring that we measure a square
        int edgeLength = Math.min(parentWidth, parentHeight);
        setMeasuredDimension(edgeLength, edgeLength);

        mViewWidth = edgeLength;
        mViewHeight = edgeLength;
        mOval.left = mSpacingRingBoundry;
        mOval.top = mSpacingRingBoundry;
        mOval.right = mViewWidth - mSpacingRingBoundry;
        mOval.bottom = mViewHeight - mSpacingRingBoundry;
    }

    /**
     * Set the colors to be rendered on the ring.
     * @param colorList list of colors
     */
    public void setColors(ArrayList<Integer> colorList) {
        int colorSize = colorList.size();
        mTotalColors = colorSize;
        mRingPaints = new Paint[mTotalColors];
        //Calculate sweep angle
        mSweepAngle = (int) Math.ceil(360.0 / mTotalColors);
        Paint circlePaint;
        //Map each color to a paint and apply some shadow to it.
        for (int i = 0; i < mTotalColors; i++) {
            circlePaint = new Paint(mColorRingPaint);
            circlePaint.setColor(colorList.get(i % colorSize));
            // Dark grey shadow with a blur radius of 100, shifted 10 pixels right and 10 down.
            circlePaint.setShadowLayer(100, 10, 10, Color.rgb(33, 33, 33));
            mRingPaints[i] = circlePaint;
        }
        invalidate();
    }
}
