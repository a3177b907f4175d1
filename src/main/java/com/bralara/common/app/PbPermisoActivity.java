/*
 * Hands this activity's lifecycle and permission callbacks to the shared PbPermiso instance.
 * Resuming lets queued permission results run, pausing clears the stored activity, and closing the
 * rationale dialog starts the system permission request.
 */
package com.bralara.common.app;

import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

/**
 * Base {@link android.app.Activity} class that permits user notification of permission changes.
 *
 */
public class PbPermisoActivity extends AppCompatActivity implements GenericPromptSingleButtonDialogFragment.GenericPromptSingleButtonDialogFragmentCallbacks {

	@Override
	protected void onResume() {
		super.onResume();
		// Runs any result action queued by onRequestPermissionsResult, so callbacks fire only once
		// the activity has resumed.
		PbPermiso.getInstance().onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PbPermiso.getInstance().onPause(this);
	}

	/**
	 * Bubble up the onRequestPermissionsResult callback to the
	 * {@link PbPermiso}
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Let Permiso handle the results
		PbPermiso.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}


	@Override
	public boolean onGenericPromptSingleButtonDialogFragmentResult(@NonNull GenericPromptSingleButtonDialogFragment source) {
		final String handlerTag = source.getTag();
		switch (handlerTag) {
			// Only dialogs shown with this tag are treated as permission rationale dialogs; any
			// other tag returns false.
			case PbPermiso.FRAGMENT_DIALOG_PERMISSIONS_RATIONALE:
				return PbPermiso.getInstance().onRationaleDialogClosed(source);

			default:
				return false;
		}
	}
}
