/*
 * Shows a 3-D model over a compass background and turns the scene to follow a compass sensor.
 * Magnetic and true north readings from the sensor are passed to the inherited renderer, and
 * callers set the model's own orientation as a quaternion. Permission requests and results are all
 * forwarded to the sensor. Across pause and resume the sensor is paused and resumed with the view,
 * and its state is saved in a Bundle that travels inside the view's own saved state.
 */
package com.bralara.common.views;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.bralara.common.R;
import com.bralara.common.app.PbPermissionsChecker;
import com.bralara.common.location.CompassSensor;
import com.bralara.common.math.Quaternion;

/**
 * A TextureView that is capable of displaying and controlling a model's orientation and
 * uses a background compass graphic.
 */
public class OrientationTextureView extends StlModel3dTextureView
        implements PbPermissionsChecker.PbPermissionsHandler {

    /**
     * Stays null in edit mode. The save, restore, resume and pause paths check for this, but the
     * other methods here assume the sensor exists.
     */
    private CompassSensor compassSensor;

    public OrientationTextureView(Context context) {
        super(context);
        initView(context);
    }

    public OrientationTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * In the layout editor this returns at once, so no sensor is created and no background or
     * model is loaded.
     */
    private void initView(final Context context) {
        if (isInEditMode()) {
            return;
        }
        compassSensor = new CompassSensor(context);
        // Compass readings drive the inherited renderer: magnetic north rolls the camera about Z,
        // and true north is passed on separately.
        compassSensor
                .setChangeEventListener(new CompassSensor.ChangeEventListener() {
                    @Override
                    public void onMagneticNorthChanged(float angle) {
                        mRenderer.setCameraZRoll(angle);
                    }

                    @Override
                    public void onTrueNorthChanged(float angle) {
                        mRenderer.setTrueNorth(angle);
                    }
                });

        mRenderer.setBackground("compass", R.drawable.compass_512px);
        mRenderer.loadStlModel(R.raw.dragon_ultra_low_res, 0xFFFFF0);
    }

    /**
     * Passes the checker straight to the sensor, so it needs a view that was built outside edit
     * mode.
     */
    public void setPermissionsChecker(PbPermissionsChecker checker) {
        compassSensor.setPermissionsChecker(checker);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        OrientationSavedState ourState = new OrientationSavedState(superState);

        // A Bundle is written even when there is no sensor, so the restore path always reads a
        // bundle back.
        Bundle compassState = new Bundle();
        if (compassSensor != null) {
            compassSensor.onSaveInstanceState(compassState);
        }
        ourState.compassState = compassState;
        return ourState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // States not made by this view go straight to the superclass unchanged.
        if (!(state instanceof OrientationSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        OrientationSavedState ourState = (OrientationSavedState) state;
        // The superclass must receive its own nested state, not this wrapper.
        super.onRestoreInstanceState(ourState.getSuperState());

        Bundle compassState = ourState.compassState;
        if (compassSensor != null) {
            compassSensor.onRestoreInstanceState(compassState);
        }
    }

    /**
     * This and the following permission callbacks forward their arguments and results to the
     * compass sensor unchanged.
     */
    @Override
    public String[] getRequiredPermissions() {
        return compassSensor.getRequiredPermissions();
    }

    @Override
    public void onAllPermissionsGranted() {
        compassSensor.onAllPermissionsGranted();
    }

    @Override
    public String getPermissionRequiredToText(int requestCode, String permission) {
        return compassSensor.getPermissionRequiredToText(requestCode, permission);
    }

    @Override
    public void onRequestPermissionsDenied(int requestCode, String permissionsDenied[]) {
        compassSensor.onRequestPermissionsDenied(requestCode, permissionsDenied);
    }

    @Override
    public void onRequestPermissionsGranted(int requestCode, String permissionsGranted[]) {
        compassSensor.onRequestPermissionsGranted(requestCode, permissionsGranted);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (compassSensor != null) {
            compassSensor.onResume();
            // After the sensor resumes, this starts or stops it again to match what it reports as
            // started.
            setCompassEnabled(compassSensor.getWasStarted());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (compassSensor != null) {
            compassSensor.onPause();
        }
    }

    public boolean getCompassEnabled() {
        return compassSensor.getWasStarted();
    }

    /**
     * Starts or stops compass readings. The next onResume re-applies whatever the sensor then
     * reports as started.
     */
    public void setCompassEnabled(boolean enabled) {
        if (enabled) {
            compassSensor.start();
        } else {
            compassSensor.stop();
        }
    }

    public void setModelOrientation(Quaternion orientation) {
        mRenderer.setModelOrientation(orientation);
    }

    /**
     * Saved state for &lt;OrientationTextureView&gt;
     */
    static final class OrientationSavedState extends View.BaseSavedState {
        public Bundle compassState;

        public OrientationSavedState(Parcelable superState) {
            super(superState);
        }

        public OrientationSavedState(Parcel in) {
            // Reads fields in the same order writeToParcel writes them: superclass state first,
            // then the compass bundle.
            super(in);
            compassState = in.readBundle();
        }

        @Override
        public final void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeBundle(compassState);
        }

        //required field that makes Parcelables from a Parcel
        public static final Parcelable.Creator<OrientationSavedState> CREATOR =
                new Parcelable.Creator<OrientationSavedState>() {
                    @Override
                    public OrientationSavedState createFromParcel(Parcel in) {
                        return new OrientationSavedState(in);
                    }

                    @Override
                    public OrientationSavedState[] newArray(int size) {
                        return new OrientationSavedState[size];
                    }
                };
    }

}
