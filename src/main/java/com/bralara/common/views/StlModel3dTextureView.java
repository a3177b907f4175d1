/*
 * Hosts a Rajawali renderer that draws an STL model, read from a raw resource, in front of a
 * textured background plane. Each view creates its own renderer in initView and registers it as
 * the surface renderer. Callers configure it through mRenderer's setters, which only store values
 * in fields. initScene builds the scene once from those fields, so the background and the model
 * must be set before the scene is set up. The roll, north and orientation values are read again on
 * every frame in onRender.
 */
package com.bralara.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.bralara.common.logging.PbLog;
import com.bralara.common.math.Quaternion;

import org.rajawali3d.Object3D;
import org.rajawali3d.loader.LoaderSTL;
import org.rajawali3d.loader.ParsingException;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.materials.textures.Texture;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.primitives.Plane;
import org.rajawali3d.renderer.Renderer;
import org.rajawali3d.view.TextureView;

/**
 * A TextureView that shows an STL model in front of a background image; Rajawali does the rendering.
 */
public class StlModel3dTextureView extends TextureView {

    /**
     * Each constructor creates this through initView, and nothing in this class replaces it
     * afterwards.
     */
    protected StlModel3dRenderer mRenderer;

    public StlModel3dTextureView(Context context) {
        super(context);
        initView(context);
    }

    public StlModel3dTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // Both constructors share this setup, so the renderer exists whether the view is built in
        // code or inflated from XML.
        mRenderer = new StlModel3dRenderer(context);
        setSurfaceRenderer(mRenderer);
    }

    /**
     * Draws the model over a background plane; the camera rolls about Z, and the background turns by the difference
     * between the camera roll and true north. Rajawali builds the scene on its GL thread, so the setters only record
     * what {@link #initScene()} and {@link #onRender(long, double)} apply.
     */
    public static class StlModel3dRenderer extends Renderer {
        private static final String TAG = PbLog.TAG("StlModel3dRenderer");

        private String mBackgroundName;
        private int mBackgroundResId;
        private int mModelResId;
        private int mModelColor;
        private Plane mBackground;
        private Object3D mModel;
        /**
         * These fields are volatile so that a value written on another thread is seen by the next
         * onRender call.
         */
        private volatile float mCameraZRoll;
        /**
         * NaN means no north has been set yet, and onRender leaves the background unrotated until
         * one is.
         */
        private volatile float mTrueNorth = Float.NaN;
        private volatile org.rajawali3d.math.Quaternion mModelOrientation;

        public StlModel3dRenderer(Context context) {
            super(context);
        }

        public void setCameraZRoll(float angle) {
            mCameraZRoll = angle;
        }

        public void setTrueNorth(float angle) {
            mTrueNorth = angle;
        }

        /** The background image, a drawable. */
        public void setBackground(String name, int drawableResId) {
            mBackgroundName = name;
            mBackgroundResId = drawableResId;
        }

        /** The model, an STL file in a raw resource, colored {@code rgb}. */
        public void loadStlModel(int rawResId, int rgb) {
            mModelResId = rawResId;
            mModelColor = rgb;
        }

        public void setModelOrientation(Quaternion orientation) {
            // Copies w, x, y and z into a new Rajawali quaternion each time, so the volatile
            // reference always points to a complete value that onRender can apply.
            mModelOrientation = new org.rajawali3d.math.Quaternion(orientation.w, orientation.x, orientation.y, orientation.z);
        }

        @Override
        protected void initScene() {
            // With the camera at z=6 and the background plane at z=-2, the plane lies 8 units from
            // the camera, behind the model.
            getCurrentCamera().setZ(6);
            // The name is still null when no background was set; the plane is then never created,
            // and onRender skips it.
            if (mBackgroundName != null) {
                Material material = new Material();
                // A color influence of 0 lets the texture alone set the plane's color.
                material.setColorInfluence(0);
                try {
                    material.addTexture(new Texture(mBackgroundName, mBackgroundResId));
                } catch (ATexture.TextureException e) {
                    PbLog.e(TAG, "initScene: can't load background " + mBackgroundName, e);
                }
                mBackground = new Plane(5, 5, 1, 1);
                mBackground.setMaterial(material);
                mBackground.setZ(-2);
                getCurrentScene().addChild(mBackground);
            }
            // A resource id of 0 means no model was requested.
            if (mModelResId != 0) {
                LoaderSTL loader = new LoaderSTL(getContext().getResources(), getTextureManager(), mModelResId);
                try {
                    loader.parse();
                } catch (ParsingException e) {
                    PbLog.e(TAG, "initScene: can't parse model " + mModelResId, e);
                    // On a parse failure this returns before the model is added, so mModel stays
                    // null and onRender skips the orientation.
                    return;
                }
                Material material = new Material();
                // The OR sets alpha to 0xFF, so an rgb of 0x3366CC becomes the opaque color
                // 0xFF3366CC.
                material.setColor(0xFF000000 | mModelColor);
                mModel = loader.getParsedObject();
                mModel.setMaterial(material);
                getCurrentScene().addChild(mModel);
            }
        }

        @Override
        protected void onRender(long elapsedRealtime, double deltaTime) {
            // The camera roll is applied on every frame, so a change made through setCameraZRoll
            // shows on the next render.
            getCurrentCamera().setRotation(Vector3.Axis.Z, mCameraZRoll);
            if (mBackground != null && !Float.isNaN(mTrueNorth)) {
                // Example: a camera roll of 30 and a true north of 10 turn the background by 20
                // about Z.
                mBackground.setRotation(Vector3.Axis.Z, mCameraZRoll - mTrueNorth);
            }
            if (mModel != null && mModelOrientation != null) {
                mModel.setOrientation(mModelOrientation);
            }
            // The superclass is called last, so Rajawali draws the scene with this frame's
            // rotations already applied.
            super.onRender(elapsedRealtime, deltaTime);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
        }
    }
}
