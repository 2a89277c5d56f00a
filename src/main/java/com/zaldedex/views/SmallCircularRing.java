package com.zaldedex.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zaldedex.R;

import java.util.ArrayList;

/**
 * Custom view to display a small ring of colors.
 */
public class SmallCircularRing extends View {

    private Paint mColorRingPaint;
    private RectF mOval;
    private float mSpacingRingBoundry;
    private int mViewWidth, mViewHeight;
    private Paint[] mRingPaints;
    private int mTotalColors;
    private float mSweepAngle;

    public SmallCircularRing(Context context) {
        super(context);
        init(context);
    }

    public SmallCircularRing(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SmallCircularRing(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mOval = new RectF();
        mSpacingRingBoundry = context.getResources().getDimension(R.dimen.d_spacing_small_ring_and_boundry);
        mColorRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mColorRingPaint.setStrokeWidth(context.getResources().getDimension(R.dimen.d_size_color_small_ring_stroke_width));
        mColorRingPaint.setStyle(Paint.Style.STROKE);
        mColorRingPaint.setDither(true);
        mColorRingPaint.setAntiAlias(true);
        mColorRingPaint.setColor(context.getResources().getColor(R.color.c_white));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //We draw arcs because we have to render multiple colors, if we had one color, then a circle will suffice
        if (mRingPaints != null) {
            // -90 is twelve o'clock in canvas angles, and arcs run clockwise from there.
            float startAngle = -90;
            for (int i = 0; i < mTotalColors; i++) {
                //This is required to make seamless color overlaps
                canvas.drawArc(mOval, startAngle, mSweepAngle + 1, false, mRingPaints[i]);
                startAngle = startAngle + mSweepAngle;
            }
        } else {
            // Without colours this is a plain white stroked ring.
            canvas.drawArc(mOval, 0f, 360f, false, mColorRingPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int receivedWidth = MeasureSpec.getSize(widthMeasureSpec);
        int receivedHeight = MeasureSpec.getSize(heightMeasureSpec);
        int edgeLength = Math.min(receivedWidth, receivedHeight);
        setMeasuredDimension(edgeLength, edgeLength);

        mViewWidth = edgeLength;
        mViewHeight = edgeLength;
        mOval.left = mSpacingRingBoundry;
        mOval.top = mSpacingRingBoundry;
        mOval.right = mViewWidth - mSpacingRingBoundry;
        mOval.bottom = mViewHeight - mSpacingRingBoundry;
    }

    /**
     * Set the colors to be drawn.
     *
     * @param colorList list of colors
     */
    public void setColors(ArrayList<Integer> colorList) {
        int colorSize = colorList.size();
        mTotalColors = colorSize;
        // Repeat the colors until there are at least 5 segments
        while (mTotalColors > 0 && mTotalColors < 5) mTotalColors = mTotalColors * 2;
        // Doubling gives 1 to 8, 2 to 8, 3 to 6 and 4 to 8, with colours repeated through i %
        // colorSize. An empty list stays at 0, which the guard keeps from looping forever, and
        // onDraw then draws nothing.
        mRingPaints = new Paint[mTotalColors];
        //Calculate sweep angle
        mSweepAngle = 360f / mTotalColors;
        Paint circlePaint;
        //Each color is mapped to a paint.
        for (int i = 0; i < mTotalColors; i++) {
            // Each segment paint copies the stroke width and style of the base paint.
            circlePaint = new Paint(mColorRingPaint);
            circlePaint.setColor(colorList.get(i % colorSize));
            mRingPaints[i] = circlePaint;
        }
        invalidate();
    }
}
