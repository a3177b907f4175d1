/*
 * Hosts one ActionAssignmentFragment on a toolbar screen and returns the action the user enables
 * to the caller. The launching intent's extras become the fragment's arguments. The activity gives
 * the fragment an ActionFactory, which it takes from the Application, and a counter of request
 * codes. When the fragment reports an enabled action, its id and extras go back with RESULT_OK and
 * the activity finishes. Permission lifecycle events and the permission rationale dialog's result
 * are passed to PbPermiso.
 */
package com.bralara.actions;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.bralara.common.app.GenericPromptSingleButtonDialogFragment;
import com.bralara.common.app.PbPermiso;
import com.bralara.common.logging.PbLog;
import com.bralara.common.os.PbPlatformUtils;

/** Simple activity that displays an {@link ActionAssignmentFragment} so that it can be assigned to a specific device. */
public abstract class ActionAssignmentActivity extends AppCompatActivity implements ActionAssignmentFragment.ActionAssignmentFragmentCallbacks, GenericPromptSingleButtonDialogFragment.GenericPromptSingleButtonDialogFragmentCallbacks {
	/** The identifier of the action assigned as a result of this activity. */
	public static final String		EXTRA_ACTION_ID												= "EXTRA_ACTION_ID";

	/**
	 * A {@link Bundle} of extra configuration settings of the assigned action.
	 */
	public static final String		EXTRA_ACTION_EXTRAS											= "EXTRA_ACTION_EXTRAS";

	private static final String		TAG															= PbLog.TAG("ActionAssignmentActivity");

	/** The tag of the single instance of {@link ActionAssignmentFragment} hosted within this activity. */
	private static final String		FRAGMENT_ACTION_ASSIGNMENT									= "ActionAssignmentActivity.FRAGMENT_ACTION_ASSIGNMENT";

	/** The implementation of {@link ActionFactory} given by {@link IPbActionsApplication#getActionFactory()} and assigned during {@link #onCreate(Bundle)} */
	protected ActionFactory			mActionFactory;

	/**
	 * Shared request-code counter: the fragment's onAttach draws three codes, so on a fresh
	 * activity they are 1, 2 and 3.
	 */
	private int						mNextUserRequestCode										= 1;

	/**
	 * Throws IllegalStateException unless the Application implements IPbActionsApplication, so a
	 * misconfigured app fails in onCreate.
	 */
	private void initializeMemberFields() {
		final Application app = getApplication();
		if (!(app instanceof IPbActionsApplication)) {
			throw new IllegalStateException("getApplication()[" + app + "] must implement IPbActionsApplication");
		}

		// Get ActionFactory
		mActionFactory = ((IPbActionsApplication)app).getActionFactory();
	}

	/* *******************************************************************
	 * ActionAssignmentFragmentCallbacks implementation
	 * ******************************************************************* */

	@Override
	public ActionFactory getActionFactory() {
		return mActionFactory;
	}

	@Override
	public int getNextUserRequestCode() {
		// Post-increment returns the current value and then advances it, so no two callers get the
		// same code.
		return mNextUserRequestCode++;
	}

	/* *******************************************************************
	 * Activity overrides
	 * ******************************************************************* */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Sets the factory before the fragment's onViewCreated reads it through getActionFactory.
		initializeMemberFields();

		setContentView(R.layout.activity_action_list);

		// Toolbar
		final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Container Fragment
		if (savedInstanceState == null) {
			Bundle argsActionAssignmentFragment = null;
			final Intent intent = getIntent();
			if (null != intent) {
				// Passed to the fragment unchanged, so callers must include the
				// EXTRA_ACTION_EXTRAS bundle that newInstance validates.
				argsActionAssignmentFragment = intent.getExtras();
			}
			PbLog.i(TAG, "onCreate: intent.getExtras()=" + PbPlatformUtils.toString(argsActionAssignmentFragment));
			final ActionAssignmentFragment frag = ActionAssignmentFragment.newInstance(argsActionAssignmentFragment);

			getSupportFragmentManager().beginTransaction().add(R.id.container, frag, FRAGMENT_ACTION_ASSIGNMENT).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				// Handle back button
				finish();
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Mirrors the activity's resume and pause to PbPermiso.
		PbPermiso.getInstance().onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PbPermiso.getInstance().onPause(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PbPermiso.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}

	@Override
	public boolean onGenericPromptSingleButtonDialogFragmentResult(@NonNull final GenericPromptSingleButtonDialogFragment frag) {
		boolean result = false;

		final String tag = frag.getTag();
		// Only the permission rationale dialog is handled here; any other tag returns false.
		switch (tag) {
			case "FRAGMENT_DIALOG_PERMISSIONS_RATIONALE": {
				result = PbPermiso.getInstance().onRationaleDialogClosed(frag);
				break;
			}
		}
		return result;
	}

	/* *******************************************************************
	 * ActionAssignmentFragmentCallbacks implementation
	 * ******************************************************************* */

	@Override
	public void onActionEnabled(@NonNull Action action, Bundle actionExtras, boolean enabled) {
		// Disabling an action neither sets a result nor closes the screen.
		if (enabled) {
			final String actionId = action.getId();
			final Intent intent = getIntent();
			// Puts the result on the launching intent itself and returns that intent to the
			// caller.
			intent.putExtra(EXTRA_ACTION_ID, actionId);
			intent.putExtra(EXTRA_ACTION_EXTRAS, actionExtras);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
