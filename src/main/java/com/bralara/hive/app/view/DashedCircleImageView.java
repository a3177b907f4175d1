/*
 * Draws the image as an ImageView would, then strokes a dashed oval on top whose dashes crawl
 * along the outline. Layout attributes set the oval's size and centre offset as fractions of the
 * view, and its colour. updateDash turns these fractions into a Path whenever the size or the
 * fractions change. onDraw strokes that path and, on the first draw while attached, starts an
 * endless animator whose updates shift the dash phase and redraw. Detaching cancels the animator
 * so that a later draw starts a fresh one.
 */
package com.bralara.hive.app.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import com.bralara.common.logging.PbLog;
import com.bralara.hive.app.R;

public class DashedCircleImageView extends AppCompatImageView {

    private static final String TAG = PbLog.TAG(DashedCircleImageView.class);

    private String mDashName = null;
    /**
     * Dash length and stroke width are in pixels and are not read from attributes; the dash
     * pattern is 11 on and 11 off, so one period is 22.
     */
    private int mDashLength = 11;
    private int mDashWidth = 4;
    private int mDashDuration = 1000; // Milliseconds
    private int mDashColor = 0xFF00FFFF;
    /**
     * Shift of the oval's centre as a fraction of the stroke-inset view width and height; 0 keeps
     * it centred.
     */
    private float mDashPercentageCenterOffsetX = 0.0f;
    private float mDashPercentageCenterOffsetY = 0.0f;
    /**
     * Oval size as a fraction of the stroke-inset view; 1.0 fills it.
     */
    private float mDashPercentageSize = 1.0f;
    private Paint mDashPaint;
    private Path mDashPath;
    private ValueAnimator mDashPhaseAnimator;

    public DashedCircleImageView(final Context context) {
        super(context);
        initialize(context, null);
    }

    public DashedCircleImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public DashedCircleImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    @RequiresApi(api = 21)
    public DashedCircleImageView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    private void initialize(final Context context, final AttributeSet attrs) {
        // Only the oval fractions, colour and name come from attributes; any value that is absent
        // keeps its field default.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DashedCircleImageView);
        if (a != null) {
            try {
                mDashPercentageCenterOffsetX = a.getFloat(R.styleable.DashedCircleImageView_dashPercentageCenterOffsetX, mDashPercentageCenterOffsetX);
                mDashPercentageCenterOffsetY = a.getFloat(R.styleable.DashedCircleImageView_dashPercentageCenterOffsetY, mDashPercentageCenterOffsetY);
                mDashPercentageSize = a.getFloat(R.styleable.DashedCircleImageView_dashPercentageSize, mDashPercentageSize);
                mDashColor = a.getInt(R.styleable.DashedCircleImageView_dashColor, mDashColor);
                mDashName = a.getString(R.styleable.DashedCircleImageView_dashName);
            } finally {
                // The TypedArray must be recycled, even if a read throws.
                a.recycle();
            }
        }

        mDashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDashPaint.setStyle(Paint.Style.STROKE);
        mDashPaint.setStrokeWidth(mDashWidth);
        mDashPaint.setColor(mDashColor);
        // Phase 0 here matches the animator's start value, so the first animated frame does not
        // jump.
        mDashPaint.setPathEffect(new DashPathEffect(new float[] { mDashLength, mDashLength }, 0));
    }

    public void setDashPercentages(final float dashPercentageCenterOffsetX, final float dashPercentageCenterOffsetY, final float dashPercentageSize) {
        mDashPercentageCenterOffsetX = dashPercentageCenterOffsetX;
        mDashPercentageCenterOffsetY = dashPercentageCenterOffsetY;
        // Before the first layout, width and height are 0, so the path built here is degenerate
        // until onSizeChanged rebuilds it with the real size.
        mDashPercentageSize = dashPercentageSize;
        // Called to update the dash path
        updateDash(getWidth(), getHeight());
    }

    private void updateDash(float w, float h) {
        // Half the stroke, rounded up, keeps the stroke, which is centred on the path, inside the
        // bounds; for width 4 this gives 2.
        float inset_dx = (float) Math.ceil(((float) mDashWidth) / 2.0f);
        RectF dashRectF = new RectF(0, 0, w, h);
        dashRectF.inset(inset_dx, inset_dx);

        final float dashRectF_w = dashRectF.width();
        final float dashRectF_h = dashRectF.height();

        // Example: a 100x100 view inset to 2..98 (96 wide) with size 0.5 is inset by a further 24
        // per side, giving 26..74.
        dashRectF.inset((dashRectF_w - mDashPercentageSize * dashRectF_w) * 0.5f, (dashRectF_h - mDashPercentageSize * dashRectF_h) * 0.5f);
        // The offset uses the width before scaling, so with offset X 0.1 that 26..74 oval moves
        // 9.6 px to 35.6..83.6.
        dashRectF.offset(dashRectF_w * mDashPercentageCenterOffsetX, dashRectF_h * mDashPercentageCenterOffsetY);

        mDashPath = new Path();
        mDashPath.addOval(dashRectF, Path.Direction.CCW);
        mDashPath.close();

        // Redraws so a change made through setDashPercentages shows without waiting for another
        // trigger.
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateDash(getWidth(), getHeight());
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mDashPhaseAnimator != null) {
            // Clearing the field makes onDraw build and start a new animator if the view is
            // attached again.
            mDashPhaseAnimator.cancel();
            mDashPhaseAnimator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(final Canvas canvas) {
        // Call super.onDraw() to draw an image first, if applicable
        super.onDraw(canvas);

        // Draw the dash path
        canvas.drawPath(mDashPath, mDashPaint);

        // Created on the first draw while attached, and repeats indefinitely. It is cancelled when
        // the view is detached.
        if (mDashPhaseAnimator == null)
        {
            // Setup dash animation
            mDashPhaseAnimator = ValueAnimator.ofFloat(0, 2 * mDashLength);
            // Each update replaces the path effect with one at the new phase and invalidates, and
            // the resulting onDraw strokes the shifted dashes.
            mDashPhaseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float phase = (Float) animation.getAnimatedValue();
                    mDashPaint.setPathEffect(new DashPathEffect(new float[] { mDashLength, mDashLength }, phase));
                    invalidate();
                }

            });

            // The animated range is exactly one dash period (0 to 22), so restarting at 0 looks
            // continuous, and a linear interpolator keeps the dashes moving at a constant speed.
            mDashPhaseAnimator.setRepeatMode(ValueAnimator.RESTART);
            mDashPhaseAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mDashPhaseAnimator.setInterpolator(new LinearInterpolator());
            mDashPhaseAnimator.setDuration(mDashDuration);

            // Start the animator
            mDashPhaseAnimator.start();
        }
    }
}
