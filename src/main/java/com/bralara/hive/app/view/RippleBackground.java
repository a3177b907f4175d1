/*
 * Adds a set of circles as children of this RelativeLayout and animates them as expanding, fading
 * ripples centred in the layout. Attributes give the colour, stroke, radius, duration, count,
 * scale and type (filled when 0, outlined otherwise). startRippleAnimation removes any earlier
 * ripple children, adds mRippleCount new ones that share one Paint and one LayoutParams, and plays
 * scale and alpha animators for all of them together, each ripple delayed by an equal step.
 * stopRippleAnimation ends that set and can hide the ripples. The non-null mAnimatorSet marks a
 * running animation, so start and stop each do nothing when called twice in a row.
 */
package com.bralara.hive.app.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import com.bralara.common.logging.PbLog;
import com.bralara.common.os.PbPlatformUtils;
import com.bralara.hive.app.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class RippleBackground extends RelativeLayout {

    private static final String TAG = PbLog.TAG(RippleBackground.class);

    private int mRippleColor = 0xFF0099CC;
    private float mRippleStrokeWidth;
    private float mRippleRadius;
    /**
     * Milliseconds for one ripple to grow and fade; divided by mRippleCount to get the spacing
     * between ripples.
     */
    private int mRippleDurationTime = 3000;
    private int mRippleCount = 6;
    /**
     * Final scale factor each ripple reaches relative to its laid-out size.
     */
    private float mRippleScale = 6f;
    private int mRippleType = 0;

    /**
     * Holds the ripple children currently added, so a later start can remove them and stop can
     * hide them.
     */
    private final List<RippleView> mRippleViewList = new LinkedList<RippleView>();
    private AnimatorSet mAnimatorSet;

    public RippleBackground(final Context context) {
        super(context);
    }

    public RippleBackground(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RippleBackground(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(final Context context, final AttributeSet attrs) {
        // In the layout editor the fields keep their initial values, and the dip2px defaults and
        // attributes are not applied.
        if (isInEditMode()) {
            return;
        }

        // Defaults that the stroke-width and radius dimension attributes below can override.
        mRippleStrokeWidth = PbPlatformUtils.dip2px(context, 2.0f);
        mRippleRadius = PbPlatformUtils.dip2px(context, 32.0f);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RippleBackground);

        if (a != null) {
            try {
                mRippleColor = a.getColor(R.styleable.RippleBackground_rippleColor, mRippleColor);
                mRippleStrokeWidth = a.getDimension(R.styleable.RippleBackground_rippleStrokeWidth, mRippleStrokeWidth);
                mRippleRadius = a.getDimension(R.styleable.RippleBackground_rippleRadius, mRippleRadius);
                mRippleDurationTime = a.getInt(R.styleable.RippleBackground_rippleDuration, mRippleDurationTime);
                mRippleCount = a.getInt(R.styleable.RippleBackground_rippleCount, mRippleCount);
                mRippleScale = a.getFloat(R.styleable.RippleBackground_rippleScale, mRippleScale);
                mRippleType = a.getInt(R.styleable.RippleBackground_rippleType, mRippleType);
            } finally {
                a.recycle();
            }
        }
    }

    public void startRippleAnimation() {
        PbLog.i(TAG, "startRippleAnimation()");
        if (mAnimatorSet != null) {
            return;
        }
        // Example: 3000 ms and 6 ripples give a 500 ms step, so ripples start at 0, 500, ..., 2500
        // ms and stay evenly spaced through each cycle. A count of 0 throws ArithmeticException
        // here.
        final int rippleDelay = mRippleDurationTime / mRippleCount;
        PbLog.i(TAG, "init: rippleDelay == " + rippleDelay);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        if (mRippleType == 0) {
            // Type 0 fills the circle, so the stroke width is zeroed; this also removes it from
            // the size calculation below and from RippleView's radius.
            mRippleStrokeWidth = 0;
            paint.setStyle(Paint.Style.FILL);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(mRippleStrokeWidth);
        }
        paint.setColor(mRippleColor);

        // The square side covers the radius plus the stroke on each side; for example, radius 64
        // and stroke 4 give 136 px. One params object is shared by every ripple.
        LayoutParams rippleParams = new LayoutParams((int) (2 * (mRippleRadius + mRippleStrokeWidth)), (int) (2 * (mRippleRadius + mRippleStrokeWidth)));
        rippleParams.addRule(CENTER_IN_PARENT, TRUE);

        final ArrayList<Animator> animatorList = new ArrayList<Animator>();
        final Context context = getContext();
        // Ripples left from an earlier start and stop are removed before new ones are added, so
        // the count does not grow.
        for (RippleView v : mRippleViewList) {
            removeViewInLayout(v);
        }
        mRippleViewList.clear();
        for (int i = 0; i < mRippleCount; i++) {
            final RippleView rippleView = new RippleView(context, mRippleStrokeWidth, paint);
            mRippleViewList.add(rippleView);
            // Index i places the ripples before any existing children, so they are drawn
            // underneath them.
            addViewInLayout(rippleView, i, rippleParams);

            // Set up an animation to change the scale and alpha of the ripple
            final ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(rippleView, "ScaleX", 1.0f, mRippleScale);
            // The start delay applies only before the first run and not before repeats, so the
            // stagger between ripples lasts for as long as the animation runs.
            scaleXAnimator.setStartDelay(i * rippleDelay);
            scaleXAnimator.setDuration(mRippleDurationTime);
            scaleXAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            scaleXAnimator.setRepeatMode(ObjectAnimator.RESTART);
            // Add the animation to the set of animations
            animatorList.add(scaleXAnimator);

            final ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(rippleView, "ScaleY", 1.0f, mRippleScale);
            scaleYAnimator.setStartDelay(i * rippleDelay);
            scaleYAnimator.setDuration(mRippleDurationTime);
            scaleYAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            scaleYAnimator.setRepeatMode(ObjectAnimator.RESTART);
            // Add the animation to the set of animations
            animatorList.add(scaleYAnimator);

            // Fading from 0.75 to 0 over the same time as the scale makes each ripple vanish just
            // as it reaches full size.
            final ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(rippleView, "Alpha", 0.75f, 0f);
            alphaAnimator.setStartDelay(i * rippleDelay);
            alphaAnimator.setDuration(mRippleDurationTime);
            alphaAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            alphaAnimator.setRepeatMode(ObjectAnimator.RESTART);
            // Add the animation to the set of animations
            animatorList.add(alphaAnimator);
        }

        // The view*InLayout calls do not request a layout themselves, so a layout and redraw are
        // requested here.
        requestLayout();
        invalidate();

        // Create the animation set and start the animation
        this.mAnimatorSet = new AnimatorSet();
        // Set on the AnimatorSet, the interpolator is passed to every child animator, so each
        // ripple eases in and out.
        mAnimatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        mAnimatorSet.playTogether(animatorList);
        mAnimatorSet.start();

        for (RippleView rv : mRippleViewList) {
            // RippleView starts invisible, so the ripples appear only once their animators are
            // running.
            rv.setVisibility(View.VISIBLE);
        }
    }

    public void stopRippleAnimation() {
        stopRippleAnimation(true);
    }

    public void stopRippleAnimation(final boolean hideViews) {
        PbLog.i(TAG, "stopRippleAnimation()");
        if (mAnimatorSet == null) {
            return;
        }
        // Ending runs the animators to completion; with hideViews false the ripples stay visible
        // in whatever state that leaves them.
        mAnimatorSet.end();
        // Clearing the set lets the next start rebuild the ripples.
        mAnimatorSet = null;
        if (hideViews) {
            for (RippleView rv : mRippleViewList) {
                rv.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * @return Returns true if the ripple animation is active.
     */
    public boolean isRippleAnimationRunning() {
        return mAnimatorSet != null;
    }

    private static class RippleView extends View {
        private final float mRippleStrokeWidth;
        private final Paint mPaint;

        /**
         * The Paint is shared with the other ripples; changing it here would change all of them.
         */
        public RippleView(final Context context, final float rippleStrokeWidth, final Paint paint) {
            super(context);
            mRippleStrokeWidth = rippleStrokeWidth;
            mPaint = paint;
            setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onDraw(final Canvas canvas) {
            // Half the shorter side is both the centre and the outer radius, and subtracting the
            // stroke keeps the outline inside the view; 136 px with a 4 px stroke gives centre 68
            // and radius 64.
            final float cx = 0.5f * Math.min(getWidth(), getHeight());
            canvas.drawCircle(cx, cx, cx - mRippleStrokeWidth, mPaint);
        }
    }

}
