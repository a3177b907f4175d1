/*
 * Draws an oval with a crawling dashed outline that fills the view, with no image behind it. Dash
 * length, stroke width, colour and speed are fixed in the fields, and no attributes are read.
 * onSizeChanged builds the oval path inset by half the stroke. onDraw strokes the path and, on its
 * first call, starts an endless animator that shifts the dash phase and invalidates on each frame.
 * onDetachedFromWindow cancels that animator so that the next draw after reattaching creates a new
 * one.
 */
package com.bralara.hive.app.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.bralara.common.logging.PbLog;

public class DashedLineView extends View {

    private static final String TAG = PbLog.TAG(DashedLineView.class);

    /**
     * Pixels; with the same gap length, one dash period is 22.
     */
    private int mDashLength = 11;
    private int mDashWidth = 4;
    private int mDashDuration = 1000; // Milliseconds
    private int mDashColor = 0xFF00FFFF;

    private Paint mDashPaint;
    private Path mDashPath;
    private ValueAnimator mDashPhaseAnimator;

    public DashedLineView(Context context) {
        super(context);
        initialize(context, null);
    }

    public DashedLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public DashedLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    @RequiresApi(api = 21)
    public DashedLineView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context, attrs);
    }

    private void initialize(final Context context, final AttributeSet attrs) {

        mDashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDashPaint.setStyle(Paint.Style.STROKE);
        mDashPaint.setStrokeWidth(mDashWidth);
        mDashPaint.setColor(mDashColor);
        // Phase 0 matches the animator's start value.
        mDashPaint.setPathEffect(new DashPathEffect(new float[] { mDashLength, mDashLength }, 0));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Rounding half the stroke up keeps the centred stroke inside the bounds; for a 4 px
        // stroke on a 100x50 view the oval spans 2..98 by 2..48.
        float inset_dx = (float) Math.ceil(((float) mDashWidth) / 2.0f);
        mDashPath = new Path();
        mDashPath.addOval(new RectF(inset_dx, inset_dx, w - inset_dx, h - inset_dx), Path.Direction.CCW);
        mDashPath.close();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mDashPhaseAnimator != null) {
            mDashPhaseAnimator.cancel();
            // Nulling the field lets onDraw start a fresh animator after reattachment.
            mDashPhaseAnimator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw the dash path
        canvas.drawPath(mDashPath, mDashPaint);

        // Created lazily on the first draw and cancelled when the view is detached. It keeps
        // invalidating every frame while attached.
        if (mDashPhaseAnimator == null)
        {
            // Setup dash animation
            mDashPhaseAnimator = ValueAnimator.ofFloat(0, 2 * mDashLength);
            // Swapping in a new DashPathEffect at the animated phase and invalidating is what
            // makes the dashes move, since onDraw strokes the path with this paint.
            mDashPhaseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float phase = (Float) animation.getAnimatedValue();
                    mDashPaint.setPathEffect(new DashPathEffect(new float[] { mDashLength, mDashLength }, phase));
                    invalidate();
                }

            });

            // The range 0..22 equals one dash period, so restarting from 0 shows no jump.
            mDashPhaseAnimator.setRepeatMode(ValueAnimator.RESTART);
            mDashPhaseAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mDashPhaseAnimator.setInterpolator(new LinearInterpolator());
            mDashPhaseAnimator.setDuration(mDashDuration);

            // Start the animator
            mDashPhaseAnimator.start();
        }
    }
}
