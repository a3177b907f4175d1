package com.bralara.actions;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralara.common.app.CallbackFragment;
import com.bralara.common.app.GenericPromptSingleButtonDialogFragment;
import com.bralara.common.app.PbPermiso;
import com.bralara.common.logging.PbLog;
import com.bralara.common.os.PbPlatformUtils;
import com.bralara.common.util.PbStringUtils;
import com.bralara.common.util.PbUtils;

import java.util.ArrayList;
import java.util.List;

/** Displays a list of {@link Action}s that can be assigned to a device. */
public class ActionAssignmentFragment extends CallbackFragment<ActionAssignmentFragment.ActionAssignmentFragmentCallbacks> implements GenericPromptSingleButtonDialogFragment.GenericPromptSingleButtonDialogFragmentCallbacks {
	/**
	 * Optional, String representing the user-visible title to be displayed at the top of this screen, or null to use the default value represented by
	 * R.string.assign_action. This value can be passed through {@link #newInstance(Bundle)}.
	 */
	public static final String	EXTRA_TITLE										= "EXTRA_TITLE";

	/**
	 * ArrayList&lt;String&gt; of the action identifiers to be displayed to the user for assignment, or null to display all registered actions. This list may
	 * be in any order.
	 */
	public static final String	EXTRA_ACTION_IDS_SHOW							= "EXTRA_ACTION_IDS_SHOW";

	/**
	 * Mandatory, A {@link Bundle} of extra configuration settings of type (Action.EXTRA_* or application-defined keys) to pass through to
	 * {@link ActionFactory} methods or to be forwarded to the {@link Action} for internal inspection.
	 */
	public static final String	EXTRA_ACTION_EXTRAS								= "EXTRA_ACTION_EXTRAS";

	/**
	 * Optional, Bundle&lt;String, Integer&gt; of action identifiers to their Integer constants used in {@link View#setVisibility(int)} to control the
	 * visibility of the {@link Action#getSubtitle()} text based on the action identifier. Actions not listed default to {@link View#VISIBLE}.
	 */
	public static final String	EXTRA_ACTION_IDS_SUBTITLES_VISIBILITY			= "EXTRA_ACTION_IDS_SUBTITLES_VISIBILITY";

	/**
	 * Optional, Bundle&lt;String, String&gt; of action identifiers to their String. If specified, this list takes priority over the
	 * {@link Action#getSubtitle()} value.
	 */
	public static final String	EXTRA_ACTION_IDS_SUBTITLES_TEXT					= "EXTRA_ACTION_IDS_SUBTITLES_TEXT";

	/**
	 * Optional, The color filter value to apply to the icons within each {@link Action}. This value will be passed to
	 * {@link ActionsAdapter#setActionIconColorFilter(int)}. Default is {@link Color#WHITE}.
	 */
	public static final String	EXTRA_ACTION_ICON_COLOR_FILTER					= "EXTRA_ACTION_ICON_COLOR_FILTER";

	/** Optional, Boolean, true to collapse all actions, false to expand the current external trigger {@link Action}. Default is false. */
	public static final String	EXTRA_COLLAPSE_ALL								= "EXTRA_COLLAPSE_ALL";

	private static final String	TAG												= PbLog.TAG("ActionAssignmentFragment");

	private static final String	FRAGMENT_DIALOG_ACTION_DETAIL					= "ActionAssignmentFragment.FRAGMENT_DIALOG_ACTION_DETAIL";

	private static final String	FRAGMENT_DIALOG_ACTION_PROMPT					= "ActionAssignmentFragment.FRAGMENT_DIALOG_ACTION_PROMPT";

	// Input parameters
	private long				mDeviceId;
	/**
	 * The device id and trigger type come from EXTRA_ACTION_EXTRAS in onViewCreated. Every
	 * ActionFactory call made by this fragment is scoped by them.
	 */
	private int					mTriggerType;
	private Bundle				mActionExtras;
	private boolean				mCollapseAll;

	// Implementation members
	private int					mRequestSelectContactRequestCode;
	/**
	 * These three request codes are taken from the host in onAttach. onActivityResult uses them to
	 * route results to the expanded action.
	 */
	private int					mRequestSelectRingtoneRequestCode;
	private int					mRequestPlacePickerRequestCode;

	private ActionFactory		mActionFactory;
	private Bundle				mActionIdsSubtitlesVisibility;
	private Bundle				mActionIdsSubtitlesText;

	// UI members
	private ActionsAdapter		mActionsAdapter;

	/**
	 * This holds the assigned action's id only when that action is in the displayed list;
	 * otherwise it is null.
	 */
	private String				mActionIdEnabled;
	/**
	 * This is the id of the expanded row, or null. It survives recreation under the
	 * "mActionIdExpanded" key.
	 */
	private String				mActionIdExpanded;

	/* *******************************************************************
	 * Arguments (construction and validation)
	 * ******************************************************************* */

	/**
	 * Converts the arguments to a Bundle suitable for passing to {@link #newInstance(Bundle)}.
	 * 
	 * @param actionIdsShow
	 *            optional {@link ArrayList}&lt;String&gt; of action identifiers to show
	 * @param actionExtras
	 *            mandatory {@link Bundle} of extra data to forward to each {@link ActionFactory} method or to the {@link Action} for internal inspection
	 * @return a valid Bundle of parameter values. This can be passed to {@link #newInstance(Bundle)}.
	 */

	@NonNull
	public static Bundle defaultArguments(final ArrayList<String> actionIdsShow, @NonNull final Bundle actionExtras) {
		final Bundle bundle = new Bundle();
		bundle.putStringArrayList(EXTRA_ACTION_IDS_SHOW, actionIdsShow);
		bundle.putBundle(EXTRA_ACTION_EXTRAS, actionExtras);
		// The same check runs again in newInstance, so a bundle built here passes both.
		validateArguments(bundle);
		return bundle;
	}

	/**
	 * Factory method to create a new instance of this fragment using the provided parameters.
	 * 
	 * @param arguments
	 *            parameters for the fragment, usually created by {@link #defaultArguments(ArrayList, Bundle)}.
	 * @return A new instance of fragment {@link ActionAssignmentFragment}.
	 */
	public static ActionAssignmentFragment newInstance(final Bundle arguments) {
		// The fragment is never created when Action.validateExtras rejects the extras bundle.
		validateArguments(arguments);

		final ActionAssignmentFragment frag = new ActionAssignmentFragment();
		frag.setArguments(arguments);
		return frag;
	}

	private static void validateArguments(@NonNull final Bundle arguments) {
		final Bundle actionExtras = arguments.getBundle(EXTRA_ACTION_EXTRAS);
		// Only EXTRA_ACTION_EXTRAS is checked. Every other key is optional and gets a default in
		// onViewCreated.
		Action.validateExtras(actionExtras);
	}

	/** Dummy instance so that we have a non-null callback at all times. Used only before onAttach() or after onDetach(). */
	public ActionAssignmentFragment() {
		// The placeholder returns a null factory and request code 0. Code that runs outside attach
		// therefore gets neither a factory nor a usable code.
		super(new ActionAssignmentFragmentCallbacks() {
			// @formatter:off
			@Override public ActionFactory getActionFactory() { return null; }
			@Override public int getNextUserRequestCode() { return 0; }
			@Override public boolean isHeadsetConnected() { return false; }
			@Override public void onActionEnabled(@NonNull Action action, Bundle actionExtras, boolean enabled) {}
			// @formatter:on
		});
	}

	/* *******************************************************************
	 * Public API
	 * ******************************************************************* */

	/**
	 * Returns the device identifier passed to the {@link ActionFactory} methods.
	 */
	public long getDeviceId() {
		return mDeviceId;
	}

	/**
	 * Returns the trigger type passed to the {@link ActionFactory} methods.
	 */
	public int getTriggerType() {
		return mTriggerType;
	}

	/* *******************************************************************
	 * Fragment overrides
	 * ******************************************************************* */

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);

		// User request codes
		mRequestSelectContactRequestCode = mCallback.getNextUserRequestCode();
		mRequestSelectRingtoneRequestCode = mCallback.getNextUserRequestCode();
		mRequestPlacePickerRequestCode = mCallback.getNextUserRequestCode();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		try {
			PbLog.v(TAG, "+onSaveInstanceState(outState=" + PbPlatformUtils.toString(outState) + ")");
			super.onSaveInstanceState(outState);

			// The same key is read back in onCreate, onViewStateRestored and onViewCreated.
			outState.putString("mActionIdExpanded", mActionIdExpanded);
		}
		finally {
			PbLog.v(TAG, "-onSaveInstanceState(outState=" + PbPlatformUtils.toString(outState) + ")");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			PbLog.v(TAG, "+onCreate(savedInstanceState=" + PbPlatformUtils.toString(savedInstanceState) + ")");
			super.onCreate(savedInstanceState);

			if (savedInstanceState != null) {
				// onViewCreated reads this key again from the same bundle, so all of these reads
				// agree.
				mActionIdExpanded = savedInstanceState.getString("mActionIdExpanded");
			}

			PbLog.i(TAG, "onCreate: mActionIdExpanded=" + PbStringUtils.quote(mActionIdExpanded));
		}
		finally {
			PbLog.v(TAG, "-onCreate(savedInstanceState=" + PbPlatformUtils.toString(savedInstanceState) + ")");
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		try {
			PbLog.v(TAG, "+onViewStateRestored(savedInstanceState=" + PbPlatformUtils.toString(savedInstanceState) + ")");
			super.onViewStateRestored(savedInstanceState);

			if (savedInstanceState != null) {
				mActionIdExpanded = savedInstanceState.getString("mActionIdExpanded");
			}

			PbLog.i(TAG, "onViewStateRestored: mActionIdExpanded=" + PbStringUtils.quote(mActionIdExpanded));
		}
		finally {
			PbLog.v(TAG, "-onViewStateRestored(savedInstanceState=" + PbPlatformUtils.toString(savedInstanceState) + ")");
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_action_list, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final Bundle arguments = getArguments();
		final String title = arguments.getString(EXTRA_TITLE);
		final ArrayList<String> actionIdsShow = arguments.getStringArrayList(EXTRA_ACTION_IDS_SHOW);
		// Missing optional bundles are replaced with empty ones, so the subtitle lookups in
		// mActionUiCallbacks need no null checks.
		mActionIdsSubtitlesVisibility = arguments.getBundle(EXTRA_ACTION_IDS_SUBTITLES_VISIBILITY);
		if (mActionIdsSubtitlesVisibility == null) {
			mActionIdsSubtitlesVisibility = new Bundle();
		}
		mActionIdsSubtitlesText = arguments.getBundle(EXTRA_ACTION_IDS_SUBTITLES_TEXT);
		if (mActionIdsSubtitlesText == null) {
			mActionIdsSubtitlesText = new Bundle();
		}
		final int iconColorFilter = arguments.getInt(EXTRA_ACTION_ICON_COLOR_FILTER, Color.WHITE);
		mCollapseAll = arguments.getBoolean(EXTRA_COLLAPSE_ALL, false);

		// Input parameters
		mActionExtras = arguments.getBundle(EXTRA_ACTION_EXTRAS);
		PbLog.i(TAG, "onViewCreated: mActionExtras=" + PbPlatformUtils.toString(mActionExtras));
		// These keys are read as literal strings. Absent values read as 0.
		mDeviceId = mActionExtras.getLong("Action.EXTRA_DEVICE_ID");
		mTriggerType = mActionExtras.getInt("Action.EXTRA_TRIGGER_TYPE");

		// The host must return a factory by this point. The placeholder callback's null would fail
		// on the next line.
		mActionFactory = mCallback.getActionFactory();
		// A null actionIdsShow asks for every registered action, as described for
		// EXTRA_ACTION_IDS_SHOW.
		final List<Action> actions = mActionFactory.getActions(mDeviceId, mTriggerType, actionIdsShow, null);

		final RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.actionsRecyclerView);
		recyclerView.setLayoutAnimation(null);
		recyclerView.setItemAnimator(null);

		final Activity activity = getActivity();
		recyclerView.addItemDecoration(new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL));
		recyclerView.setLayoutManager(new LinearLayoutManager(activity));

		mActionsAdapter = new ActionsAdapter(mActionUiCallbacks, actions);
		mActionsAdapter.setActionIconColorFilter(iconColorFilter);
		recyclerView.setAdapter(mActionsAdapter);

		// Title
		activity.setTitle(PbStringUtils.isNullOrEmpty(title) ? getString(R.string.assign_action) : title);

		// Current action, as determined by its support within the filtered list above (if specified)
		// Enabled action can be an action not included in the list
		final Action enabledAction = mActionFactory.getDeviceTriggerAction(mDeviceId, mTriggerType);
		mActionIdEnabled = null;
		// This relies on Action equality. An enabled action outside the list leaves
		// mActionIdEnabled null, so no row shows as enabled.
		if (actions.contains(enabledAction)) {
			mActionIdEnabled = enabledAction != null ? enabledAction.getId() : null;
		}

		/*
		 * Determine expanded action. Use current action if it is in the filtered list of actions (if specified).
		 */
		if (savedInstanceState == null) {
			// On a fresh start the enabled action is expanded. If a filter is given and nothing is
			// enabled, contains(null) is false and nothing expands.
			if ((actionIdsShow == null) || actionIdsShow.contains(mActionIdEnabled)) {
				mActionIdExpanded = mActionIdEnabled;
			}
		}
		else {
			mActionIdExpanded = savedInstanceState.getString("mActionIdExpanded");
		}
	}

	@Override
	public void onResume() {
		PbLog.v(TAG, "onResume()");
		super.onResume();

		// Expand the selected action (or none)
		if (!mCollapseAll) {
			// With EXTRA_COLLAPSE_ALL set, this is skipped and no row is expanded on resume.
			mActionsAdapter.expandItem(mActionIdExpanded, true, false);
		}
	}

	@Override
	public void onPause() {
		PbLog.v(TAG, "onPause()");
		super.onPause();

		// Flush the action selected in the list.
		final Action.ActionViewHolder vh = mActionsAdapter.getViewHolder(mActionIdExpanded);
		if (vh != null) {
			vh.actionSave();
		}
	}

	/* *******************************************************************
	 * Private methods
	 * ******************************************************************* */

	public Bundle getActionExtras() {
		return mActionExtras;
	}

	private Bundle getActionConfiguration(final String actionId) {
		return mActionFactory.getActionConfiguration(mDeviceId, mTriggerType, actionId);
	}

	private String getEnabledActionId() {
		return mActionIdEnabled;
	}

	private void saveInstanceState(final String actionId, final Bundle state) {
		// Save selected action
		mActionIdExpanded = actionId;
	}

	private void onActionExpanded(@NonNull final Action action) {
		PbLog.v(TAG, "onActionExpanded: action=" + action);
		mActionIdExpanded = action.getId();
	}

	private void onActionCollapsed(@NonNull final Action action) {
		PbLog.v(TAG, "onActionCollapsed: action=" + action);
		// Collapsing a row other than the expanded one leaves the expanded id unchanged.
		if (action.getId().equals(mActionIdExpanded)) {
			mActionIdExpanded = null;
		}
	}

	private void onActionInfo(final String title, final String message) {
		final GenericPromptSingleButtonDialogFragment frag = GenericPromptSingleButtonDialogFragment.newInstance(title, message,
				getString(android.R.string.ok));
		frag.show(getChildFragmentManager(), FRAGMENT_DIALOG_ACTION_DETAIL);
	}

	@Override
	public boolean onGenericPromptSingleButtonDialogFragmentResult(final GenericPromptSingleButtonDialogFragment frag) {
		boolean result = false;

		final String tag = frag.getTag();
		switch (tag) {
			case FRAGMENT_DIALOG_ACTION_DETAIL: {
				// INTENTIONAL: No action to take.
				result = false;
				break;
			}
			case FRAGMENT_DIALOG_ACTION_PROMPT: {
				onShowActionDialogResult(frag);
				result = false;
				break;
			}
		}
		return result;
	}

	private boolean onActionSave(@NonNull final Action action) {
		// On failure nothing local changes, and false goes back to the calling row.
		if (!mActionFactory.saveAction(mDeviceId, mTriggerType, action)) {
			PbLog.w(TAG, "onActionSave: saveAction(...)==false; ignoring");
			return false;
		}
		return true;
	}

	@SuppressWarnings("ConstantConditions")
	private boolean onActionEnable(@NonNull final Action action, final boolean enabled) {
		// Permissions check for enabled action
		if (enabled && !PbPermiso.checkPermissions(getContext(), action.getTriggerPermissions()).areAllPermissionsGranted()) {
			PbLog.w(TAG, "onActionEnable: missing required permissions; ignoring");
			return false;
		}

		// Update action assignment
		if (!mActionFactory.setAction(mDeviceId, mTriggerType, (enabled ? action : null), enabled)) {
			PbLog.w(TAG, "onActionEnable: setAction(...)==false; ignoring");
			return false;
		}

		// Local state and the host are updated only after the factory accepts the change. With
		// ActionAssignmentActivity as host, enabling finishes the activity.
		mActionIdEnabled = enabled ? action.getId() : null;
		mCallback.onActionEnabled(action, mActionExtras, enabled);
		return true;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Deliver user request result to selected Action
		if (mActionIdExpanded == null) {
			return;
		}

		// Contact and ringtone results reach the action only on RESULT_OK. Place picker results
		// are passed on with whatever resultCode arrived.
		if ((mRequestSelectContactRequestCode == requestCode) || (mRequestSelectRingtoneRequestCode == requestCode)) {
			if (Activity.RESULT_OK == resultCode) {
				final Action action = mActionsAdapter.getItemById(mActionIdExpanded);
				if (action != null) {
					// Transient UI-specific state information to be rendered
					final Bundle state = new Bundle();

					if (mRequestSelectContactRequestCode == requestCode) {
						action.onSelectContactActivityResult(data, state);
					}
					else if (mRequestSelectRingtoneRequestCode == requestCode) {
						action.onSelectRingtoneActivityResult(data, state);
					}
					else if (mRequestPlacePickerRequestCode == requestCode) {
						action.onPlacePickerResult(data, resultCode, state);
					}

					// Refresh UI with updated state
					mActionsAdapter.expandItem(mActionIdExpanded, true, true);
				}
			}
		}
		else if (mRequestPlacePickerRequestCode == requestCode) {
			final Action action = mActionsAdapter.getItemById(mActionIdExpanded);
			if (action != null) {
				// Transient UI-specific state information to be rendered
				final Bundle state = new Bundle();

				if (mRequestPlacePickerRequestCode == requestCode) {
					action.onPlacePickerResult(data, resultCode, state);
				}

				// Refresh UI with updated state
				mActionsAdapter.expandItem(mActionIdExpanded, true, true);
			}
		}
	}

	private void showActionDialog(final String actionId, final String title, final String message, final String buttonTitle) {
		final GenericPromptSingleButtonDialogFragment frag = GenericPromptSingleButtonDialogFragment.newInstance(title, message, buttonTitle);
		// The actionId is stored in the dialog's own arguments. Fragment arguments survive
		// recreation, so onShowActionDialogResult can still find the action.
		if (!PbStringUtils.isNullOrEmpty(actionId)) {
			final Bundle arguments = frag.getArguments();
			arguments.putString("actionId", actionId);
		}
		frag.show(getChildFragmentManager(), FRAGMENT_DIALOG_ACTION_PROMPT);
	}

	/**
	 * Dialogs without an actionId, or whose action is no longer in the adapter, are ignored.
	 */
	private void onShowActionDialogResult(final GenericPromptSingleButtonDialogFragment frag) {
		final Bundle bundle = frag.getArguments();
		if (bundle == null) {
			return;
		}

		final String actionId = bundle.getString("actionId");
		if (actionId == null) {
			return;
		}

		final Action action = mActionsAdapter.getItemById(actionId);
		if (action != null) {
			action.onActionPromptSingleButtonResult(mActionUiCallbacks);
		}
	}

	/* *******************************************************************
	 * Private classes
	 * ******************************************************************* */

	private final Action.ActionUiCallbacks	mActionUiCallbacks	= new Action.ActionUiCallbacks() {
		@Override
		public void saveInstanceState(@NonNull final String actionId, @NonNull final Bundle instanceState) {
			ActionAssignmentFragment.this.saveInstanceState(actionId, instanceState);
		}

		@Override
		@NonNull
		public Activity getActivity() {
			return ActionAssignmentFragment.this.getActivity();
		}

		@Override
		public boolean isHeadsetConnected() {
			return mCallback.isHeadsetConnected();
		}

		@Override
		public Bundle getActionExtras() {
			return ActionAssignmentFragment.this.getActionExtras();
		}

		@Override
		public int getSelectContactRequestCode() {
			return mRequestSelectContactRequestCode;
		}

		@Override
		public int getSelectRingtoneRequestCode() {
			return mRequestSelectRingtoneRequestCode;
		}

		@Override
		public int getPlacePickerRequestCode() {
			return mRequestPlacePickerRequestCode;
		}

		@Override
		public ComponentName startActivityForResult(@NonNull final Intent intent, final int requestCode) {
			return PbUtils.startActivityForResult(ActionAssignmentFragment.this, intent, requestCode);
		}

		@Override
		public ComponentName startActivity(@NonNull final Intent intent) {
			return PbUtils.startActivity(ActionAssignmentFragment.this.getContext(), intent);
		}

		@Override
		public void showActionPromptSingleButton(@NonNull final String actionId, @NonNull final String title, @NonNull final String message, final String buttonTitle) {
			showActionDialog(actionId, title, message, buttonTitle);
		}

		@Override
		@NonNull
		public Bundle getActionConfiguration(@NonNull final String actionId) {
			return ActionAssignmentFragment.this.getActionConfiguration(actionId);
		}

		@Override
		public int getSubtitleVisibility(final Action action) {
			// Ids missing from EXTRA_ACTION_IDS_SUBTITLES_VISIBILITY default to View.VISIBLE.
			return mActionIdsSubtitlesVisibility.getInt(action.getId(), View.VISIBLE);
		}

		@Override
		public String getSubtitleText(final Action action) {
			// An override from EXTRA_ACTION_IDS_SUBTITLES_TEXT wins. A missing or null entry falls
			// back to Action.getSubtitle().
			String txt = mActionIdsSubtitlesText.getString(action.getId(), null);
			if (txt == null) {
				txt = action.getSubtitle();
			}
			return txt;
		}

		@Override
		@NonNull
		public String getEnabledActionId() {
			return ActionAssignmentFragment.this.getEnabledActionId();
		}

		@Override
		public void onActionExpanded(@NonNull final Action action) {
			ActionAssignmentFragment.this.onActionExpanded(action);
		}

		@Override
		public void onActionCollapsed(@NonNull final Action action) {
			ActionAssignmentFragment.this.onActionCollapsed(action);
		}

		@Override
		public void onActionInfo(@NonNull final String title, @NonNull final String message) {
			ActionAssignmentFragment.this.onActionInfo(title, message);
		}

		@Override
		public boolean onActionSave(@NonNull final Action action) {
			return ActionAssignmentFragment.this.onActionSave(action);
		}

		@Override
		public boolean onActionEnable(@NonNull final Action action, final boolean enabled) {
			return ActionAssignmentFragment.this.onActionEnable(action, enabled);
		}
	};

	/* *******************************************************************
	 * Callbacks interface
	 * ******************************************************************* */

	/**
	 * Interface that must be implemented by the containing activity to receive the results of this fragment.
	 */
	public interface ActionAssignmentFragmentCallbacks {
		/** @return {@link ActionFactory} instance to use to manage actions and their configuration for a given device and trigger type. */
		ActionFactory getActionFactory();

		/** @return The next available user request code for {@link android.app.Activity#startActivityForResult(Intent, int)} */
		int getNextUserRequestCode();

		/**
		 * Returns true if a headset is connected to the device.
		 * @return true if headset is connected; otherwise, false
		 */
		boolean isHeadsetConnected();

		/**
		 * Called after an action has been enabled or disabled.
		 * @param action
		 *            the action marked as enabled; not null
		 * @param actionExtras
		 *            the action extras that were provided as {@link ActionAssignmentFragment#EXTRA_ACTION_EXTRAS}
		 * @param enabled
		 *            true if the action was marked as enabled or false if it was marked as disabled
		 */
		void onActionEnabled(@NonNull Action action, final Bundle actionExtras, boolean enabled);
	}
}
