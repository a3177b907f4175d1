/*
 * Flips from a front view to a back view by turning both about the vertical axis through the
 * view's center. The front view is shown and turns from 0 toward 90 degrees until the interpolated
 * time reaches 0.5. After that the back view is shown and turns from -90 back to 0. initialize
 * clears the halfway flag, so the callback fires once in each new run.
 */
package com.bralara.common.views;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Flips from a front view to a back view, with a callback for when the "halfway-point" of the
 * rotation has occurred.
 */
public class FlipAnimation extends Animation {

    public static final long DEFAULT_DURATION_MILLIS = 700L;

    /**
     * Called at most once per run, on the first frame whose interpolated time is at least 0.5,
     * before the views swap visibility.
     */
    public interface FlipAnimationCallbacks {
        void onOverHalfway(FlipAnimation animation, float interpolatedTime, Transformation transformation);
    }

    private final View frontView;
    private final View backView;
    private final FlipAnimationCallbacks callbacks;
    private final Camera camera;
    private float pivotX;
    private float pivotY;
    private boolean halfwayReached;

    public FlipAnimation(View frontView, View backView, FlipAnimationCallbacks callbacks) {
        this(frontView, backView, callbacks, DEFAULT_DURATION_MILLIS);
    }

    public FlipAnimation(View frontView,
                         View backView,
                         FlipAnimationCallbacks callbacks,
                         long durationMilliseconds) {
        this.frontView = frontView;
        this.backView = backView;
        this.callbacks = callbacks;
        this.camera = new Camera();
        setDuration(durationMilliseconds);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The integer division happens before the float conversion, so a width of 101 gives a
        // pivot of 50.
        this.pivotX = width / 2;
        this.pivotY = height / 2;
        halfwayReached = false;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // The PI factors cancel, so this is interpolatedTime times 180; 0.25 gives 45 degrees.
        final float degrees = (float) (interpolatedTime * Math.PI * 180 / Math.PI);

        // Must capture these values prior to making the change to the views.
        final View useFrontView = frontView;
        final View useBackView = backView;

        float angle = degrees;
        if (interpolatedTime >= 0.5f) {
            if (!halfwayReached) {
                halfwayReached = true;
                if (this.callbacks != null) {
                    callbacks.onOverHalfway(this, interpolatedTime, transformation);
                }
            }
            // Shifts the second half by a half turn so the back view ends up facing the viewer:
            // 0.5 gives 90 - 180 = -90, and 1.0 gives 0.
            angle -= 180;
            useFrontView.setVisibility(View.INVISIBLE);
            useBackView.setVisibility(View.VISIBLE);
        } else {
            useFrontView.setVisibility(View.VISIBLE);
            useBackView.setVisibility(View.INVISIBLE);
        }

        final Matrix matrix = transformation.getMatrix();
        // Saving and restoring the camera keeps each frame's rotation from adding onto the
        // previous one.
        camera.save();
        camera.rotateY(-angle);
        camera.getMatrix(matrix);
        camera.restore();
        // Moving the pivot to the origin before the rotation and back after it makes the flip turn
        // about the view's center.
        matrix.preTranslate(-pivotX, -pivotY);
        matrix.postTranslate(pivotX, pivotY);
    }
}
