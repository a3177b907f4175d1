/*
 * Draws an image clipped to a caller-supplied path that is scaled to the view's smaller side.
 * setClipPath stores a copy of the path and clears the scaled version. onSizeChanged rebuilds the
 * scaled version, and draw builds it on demand if it is still missing before clipping the canvas.
 */
package com.bralara.common.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.bralara.common.logging.PbLog;

public class PbClipPathImageView extends AppCompatImageView {
    private final static String LOG_TAG = PbLog.TAG(PbClipPathImageView.class);

    /**
     * A copy of the caller's path; scaledClipPath is derived from it for the current size and
     * stays null until computed.
     */
    private Path clipPath;
    private Path scaledClipPath;

    public PbClipPathImageView(Context context) {
        super(context);
        // Makes sure draw runs so the clip can be applied.
        setWillNotDraw(false);
    }

    public PbClipPathImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public PbClipPathImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    /**
     * Sets debugName meant for debugging purposes.
     * Has no functional purpose.
     *
     * @param debugName
     */
    public void setDebugName(String debugName) {
    }

    @Override
    public String toString() {
        return toString(true);
    }

    public String toString(boolean includeHash) {
        return (includeHash ? getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()) : super.toString());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Scales the copy so its bounds become size by size, where size is the smaller side. For
        // example, bounds of 10x20 in a 200x300 view give scale factors of 20 and 10, resulting in
        // 200x200. Only scaling is applied, with no translation.
        if (clipPath != null) {
            scaledClipPath = new Path(clipPath);
            RectF bounds = new RectF();
            scaledClipPath.computeBounds(bounds, true);
            int size = (w < h ? w : h);
            Matrix m = new Matrix();
            m.setScale(size / bounds.width(), size / bounds.height());
            scaledClipPath.transform(m);
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // A path set after the last size change has no scaled copy yet, so it is built here from
        // the current size.
        if (clipPath != null && scaledClipPath == null) {
            onSizeChanged(getWidth(), getHeight(), 0, 0);
        }

        // Save and restore keep the clip from affecting anything drawn on the canvas after this
        // view.
        canvas.save();
        if (scaledClipPath != null) {
            canvas.clipPath(scaledClipPath);
        }
        super.draw(canvas);
        canvas.restore();
    }

    public void setClipPath(Path clipPath) {
        setClipPath(clipPath, null);
    }

    public void setClipPath(Path clipPath, String debugName) {
        // The copy keeps later changes by the caller from reaching this view, and null removes
        // clipping. debugName is ignored.
        this.clipPath = clipPath != null ? new Path(clipPath) : clipPath;
        this.scaledClipPath = null;
        invalidate();
    }
}
