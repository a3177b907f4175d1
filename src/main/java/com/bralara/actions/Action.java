package com.bralara.actions;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.bralara.common.app.PbPermiso;
import com.bralara.common.bluetooth.PbBluetoothUtils;
import com.bralara.common.collections.ArrayUtils;
import com.bralara.common.collections.PbArraysPlatform;
import com.bralara.common.location.PbLocationUtils;
import com.bralara.common.logging.PbLog;
import com.bralara.common.os.PbPlatformManager;
import com.bralara.common.os.PbPlatformUtils;
import com.bralara.common.os.PbResources;
import com.bralara.common.permissions.PbPermissionUtils;
import com.bralara.common.util.PbStringUtils;
import com.bralara.common.util.PbUtils;

import java.util.UUID;

/**
 * Represents a context/state/optionally-parameterized action available for association with a physical device
 * such as button press on the device or the device being out of range.
 *
 */
public abstract class Action implements Comparable<Action> {
    private static final String TAG = PbLog.TAG("Action");


    /**
     * Device ID extra, as a long.
     */
    public static final String EXTRA_DEVICE_ID = "Action.EXTRA_DEVICE_ID";

    /**
     * Device Model Number extra, as an int.
     */
    public static final String EXTRA_DEVICE_MODEL_NUMBER = "Action.EXTRA_DEVICE_MODEL_NUMBER";

    /**
     * Trigger Type extra, as an int.
     */
    public static final String EXTRA_TRIGGER_TYPE = "Action.EXTRA_TRIGGER_TYPE";

    /**
     * Latitude/Longitude extra, as a String.
     */
    public static final String EXTRA_LATITUDE_LONGITUDE = "Action.EXTRA_LATITUDE_LONGITUDE";

    /**
     * Contains an original intent.  Allows the original intent to be passed through
     */
    public static final String EXTRA_INTENT = "Action.EXTRA_INTENT";

    /**
     * Key to retrieve the selected {@link com.google.android.gms.location.places.Place} instance
     * after the {@link com.google.android.gms.location.places.ui.PlacePicker} activity has finished.
     */
    public static final String EXTRA_PLACE_PICKER_SELECTED_PLACE = "selected_place";


    public static Bundle getDefaultExtras(final String deviceAddress, final int deviceModelNumber, final int deviceTriggerType,
                                          final Location location) {
        // The address is converted to the long device ID that validateExtras checks against -1.
        return getDefaultExtras(PbBluetoothUtils.macAddressStringToLong(deviceAddress), deviceModelNumber, deviceTriggerType, location);
    }

    /**
     * Returns device extras prepared according to {@link #EXTRA_DEVICE_ID}, {@link #EXTRA_DEVICE_MODEL_NUMBER}, {@link #EXTRA_TRIGGER_TYPE} and {@link #EXTRA_LATITUDE_LONGITUDE}.
     */
    public static Bundle getDefaultExtras(final long deviceId, final int deviceModelNumber, final int deviceTriggerType,
                                          final Location location) {
        // A new bundle is built on every call, so callers may modify it freely.
        final Bundle result = new Bundle();

        // Device info.
        result.putLong(EXTRA_DEVICE_ID, deviceId);
        result.putInt(EXTRA_DEVICE_MODEL_NUMBER, deviceModelNumber);
        result.putInt(EXTRA_TRIGGER_TYPE, deviceTriggerType);

        // Location.
        final String latitudeLongitude = PbLocationUtils.toLatLongString(location);
        // The lat/long string is stored only when it is non-null. Readers must treat
        // EXTRA_LATITUDE_LONGITUDE as optional, while the three device keys are always present.
        if (latitudeLongitude != null) {
            result.putString(EXTRA_LATITUDE_LONGITUDE, latitudeLongitude);
        }

        return result;
    }

    /**
     * Validates extras prepared according to {@link #getDefaultExtras(long, int, int, android.location.Location)}.
     */
    public static void validateExtras(final Bundle extras) {
        // Null and empty bundles are rejected before any key is read, so an empty bundle fails
        // with this message rather than a per-key one.
        if ((extras == null) || extras.isEmpty()) {
            throw new IllegalArgumentException("extras must not be null/empty");
        }

        // Each key falls back to -1 when absent, so a missing key reaches the range checks below
        // as an out-of-range value.
        final long deviceId = extras.getLong(EXTRA_DEVICE_ID, -1L);
        final int deviceModelNumber = extras.getInt(EXTRA_DEVICE_MODEL_NUMBER, -1);
        final int triggerType = extras.getInt(EXTRA_TRIGGER_TYPE, -1);

        validateExtras(deviceId, deviceModelNumber, triggerType);
    }

    private static void validateExtras(final long deviceId, final int deviceModelNumber, final int triggerType) {
        // -1 is the "absent" default passed to getLong above, so a bundle without EXTRA_DEVICE_ID
        // is rejected here. A real device ID equal to -1 would be rejected too.
        if (deviceId == -1L) {
            throw new IllegalArgumentException("deviceId must not be -1");
        }
        // The trigger type must lie in 1..9, both ends included. A missing key reads as -1 and
        // fails here, so callers must always set EXTRA_TRIGGER_TYPE explicitly.
        if ((triggerType < TriggerTypes.First) || (triggerType > TriggerTypes.Last)) {
            throw new IllegalArgumentException("triggerType must be >= TriggerTypes.First and <= TriggerTypes.Last");
        }
    }

    /**
     * Constructs an instance of {@link Action}.
     */
    public Action(@NonNull PbPlatformManager platformManager, @NonNull String id, int titleStringResource, int subtitleStringResource, int iconDrawableResource, int detailsStringResource) {
        this(platformManager, id, titleStringResource, subtitleStringResource, iconDrawableResource, detailsStringResource, false);
    }

    /**
     * Constructs an instance of {@link Action}.
     */
    public Action(@NonNull PbPlatformManager platformManager, @NonNull String id, int titleStringResource, int subtitleStringResource, int iconDrawableResource, int detailsStringResource, boolean isOngoingTrigger) {
        mPlatformManager = platformManager;
        // The application context must be assigned before the getString calls below, since
        // getString reads mApplicationContext. Invalid string resource IDs throw
        // Resources.NotFoundException from the constructor.
        mApplicationContext = mPlatformManager.getApplicationContext();

        mId = id;
        mTitle = getString(titleStringResource);
        mSubtitle = getString(subtitleStringResource);
        mIconResourceId = iconDrawableResource;
        mIconDrawable = PbResources.getDrawable(mApplicationContext, mIconResourceId);
        mDetails = getString(detailsStringResource);
        mIsOngoing = isOngoingTrigger;
    }

    @Override
    public String toString() {
        return "{ mId=" + mId + ", mIsEnabled=" + mIsEnabled + ", ..., mIsOngoing=" + mIsOngoing + "}";
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }

    protected ActionUiCallbacks mActionUiCallbacks;

    protected final PbPlatformManager mPlatformManager;

    protected final Context mApplicationContext;

    /**
     * Returns a formatted string from the application context's resources.
     */
    @NonNull
    public String getString(int resId, Object... formatArgs) throws Resources.NotFoundException {
        return mApplicationContext.getString(resId, formatArgs);
    }

    /**
     * The ID of this action, used when persisting configuration.
     * <p>
     * Recommended practice is that this is a local constant prefixed with the full package name, e.g.
     * <p>
     * {@code private static final String ACTION_ID = "com.example.actions.CallPhoneNumber";}
     */
    @NonNull
    public final String getId() {
        return mId;
    }

    @NonNull
    private final String mId;

    /**
     * Returns the title of this action.
     */
    @NonNull
    public final String getTitle() {
        return mTitle;
    }

    @NonNull
    private final String mTitle;

    /**
     * Returns the subtitle of this action.
     */
    @NonNull
    public final String getSubtitle() {
        return mSubtitle;
    }

    @NonNull
    private final String mSubtitle;

    /**
     * Returns the icon drawable resource for this action.
     */
    @DrawableRes
    public final int getIconResourceId() {
        return mIconResourceId;
    }

    @DrawableRes
    private final int mIconResourceId;

    @NonNull
    private final Drawable mIconDrawable;

    /**
     * Returns the details of this action.
     */
    @NonNull
    public final String getDetails() {
        return mDetails;
    }

    @NonNull
    private final String mDetails;

    public boolean isEnabled() {
        return mIsEnabled;
    }

    void enable(boolean isEnabled) {
        mIsEnabled = isEnabled;
    }

    private boolean mIsEnabled;

    public final boolean isOngoing() {
        return mIsOngoing;
    }

    private final boolean mIsOngoing;

    public final boolean isVibrating() {
        return mIsVibrating;
    }

    protected boolean mIsVibrating;

    @Override
    public boolean equals(Object object) {
        // Identity is the persisted ID alone. Title, icon and enabled state play no part in
        // equality.
        return (object instanceof Action) && mId.equals(((Action) object).mId);
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }

    @Override
    public int compareTo(@NonNull Action other) {
        // Ordering is by title, for display, while equals compares IDs. Two different actions with
        // the same title compare as 0, so a sorted set keyed on this ordering keeps only one of
        // them.
        return mTitle.compareTo(other.mTitle);
    }

    /**
     * Callback interface to allow an action to request permissions at trigger time (see triggerWithPermissionsCheck). Allows a handler
     * for permission result callback to be saved.
     */
    public interface ActionPermissionsRequestStateCallbacks {

        void saveInstanceState(@NonNull String actionId, Bundle permissionsRequestState);
    }

    /**
     * Callback interface to allow an action to make UI requests like showing a prompt with a single button, or
     * start child activities such as ringtone or contact selection, etc.
     */
    public interface ActionUiCallbacks extends ActionPermissionsRequestStateCallbacks {
        /**
         * Returns an {@link Activity} representing the top-level UI context.
         */
        @NonNull
        Activity getActivity();

        /**
         * Returns the ID of the currently-enabled action.
         */
        @NonNull
        String getEnabledActionId();

        /**
         * Returns the request code to associate with starting "select contact" activities.
         */
        int getSelectContactRequestCode();

        /**
         * Returns the request code to associate with starting "select ringtone" activities.
         */
        int getSelectRingtoneRequestCode();

        /**
         * Returns the request code to associate with starting place picker activities.
         */
        int getPlacePickerRequestCode();

        /**
         * Returns a {@link Bundle} providing the configuration for the action with the provided {@code actionId}
         */
        @NonNull
        Bundle getActionConfiguration(@NonNull String actionId);

        /**
         * Returns a {@link Bundle} holding extras such as {@link Action#EXTRA_DEVICE_ID}, {@link Action#EXTRA_DEVICE_MODEL_NUMBER}, and {@link Action#EXTRA_TRIGGER_TYPE}.
         *
         * @see Action#getDefaultExtras(long, int, int, android.location.Location)
         */
        Bundle getActionExtras();

        /**
         * Called when an action has been selected for expansion.
         */
        void onActionExpanded(@NonNull Action action);

        /**
         * Called when an action has been selected for collapse.
         */
        void onActionCollapsed(@NonNull Action action);

        /**
         * Called to save the provided action's configuration.
         */
        boolean onActionSave(@NonNull Action action);

        /**
         * Called to enable/disable the provided action.
         */
        boolean onActionEnable(@NonNull Action action, boolean enable);

        /**
         * Called to show the title and details of an action.
         */
        void onActionInfo(@NonNull String actionTitle, @NonNull String actionInfo);

        /**
         * Shows a prompt for the action, with the given title, message and a single button.
         */
        void showActionPromptSingleButton(@NonNull String actionId, @NonNull String title, @NonNull String message, String buttonText);

        /**
         * Returns true if headset is connected, false otherwise.
         */
        boolean isHeadsetConnected();

        /**
         * Returns the text to display for the action just under the title.
         */
        String getSubtitleText(Action action);

        /**
         * Returns the visibility of the subtitle.
         */
        int getSubtitleVisibility(Action action);

        /**
         * Starts an activity.
         */
        ComponentName startActivity(@NonNull Intent intent);

        /**
         * Starts an activity for a result.
         */
        ComponentName startActivityForResult(@NonNull Intent intent, int requestCode);
    }

    /**
     * Represents result of a trigger.
     */
    public static class ActionTriggerResult {
        public ActionTriggerResult(Action action, Bundle extras, String[] deniedPermissions, boolean isSuccess, String resultMessage) {
            this(action, extras, deniedPermissions, isSuccess, resultMessage, false, false);
        }

        public ActionTriggerResult(Action action, Bundle extras, String[] deniedPermissions, boolean isSuccess, String resultMessage, boolean isRunning, boolean isUnsolicited) {
            mAction = action;
            mExtras = extras;
            mPermissionsDenied = deniedPermissions;
            mSuccess = isSuccess;
            mMessage = resultMessage;
            mIsRunning = isRunning;
            mIsUnsolicited = isUnsolicited;
        }

        @Override
        public String toString() {
            return "{ " +
                    "mTriggerId=" + mTriggerId +
                    ", mAction=" + mAction +
                    ", mExtras=" + PbPlatformUtils.toString(mExtras) +
                    ", mPermissionsDenied=" + PbStringUtils.toString(mPermissionsDenied) +
                    ", mSuccess=" + mSuccess +
                    ", mMessage=" + PbStringUtils.quote(mMessage) +
                    ", mIsRunning=" + mIsRunning +
                    ", mIsUnsolicited=" + mIsUnsolicited +
                    "}";
        }

        /**
         * Used to match requests with responses when asynchronous callbacks occur.
         */
        public String getTriggerId() {
            return mTriggerId;
        }

        /**
         * A fresh random ID is made per result instance. Two results for the same action and
         * extras still get different trigger IDs.
         */
        private final String mTriggerId = UUID.randomUUID().toString();

        /**
         * The Action being triggered.
         */
        public Action getAction() {
            return mAction;
        }

        private final Action mAction;

        /**
         * The extras passed to the trigger.
         */
        public Bundle getExtras() {
            return mExtras;
        }

        private final Bundle mExtras;

        /**
         * True iff any permissions were denied.
         */
        public boolean isPermissionsDenied() {
            return !ArrayUtils.isNullOrEmpty(mPermissionsDenied);
        }

        /**
         * The permissions denied if any.
         */
        public String[] getPermissionsDenied() {
            return mPermissionsDenied;
        }

        private final String[] mPermissionsDenied;

        /**
         * True iff the action triggered successfully.
         */
        public boolean isSuccess() {
            return mSuccess;
        }

        private final boolean mSuccess;

        /**
         * A result message in case the action failed, usually.
         */
        public String getMessage() {
            return mMessage;
        }

        private final String mMessage;

        /**
         * True iff the action is still running async work.
         */
        public boolean isRunning() {
            return mIsRunning;
        }

        /**
         * Non-final only so onEnded can clear it. All other result fields are fixed at
         * construction.
         */
        private boolean mIsRunning;

        /**
         * True iff the action trigger info corresponds to a callback that was not requested by the UI.
         */
        public boolean isUnsolicited() {
            return mIsUnsolicited;
        }

        private final boolean mIsUnsolicited;

        /**
         * Marks this result as no longer running.
         */
        public void onEnded() {
            mIsRunning = false;
        }
    }

    /**
     * Callback interface for callers to receive trigger results.
     */
    public static abstract class ActionTriggerCallbacks implements ActionPermissionsRequestStateCallbacks {
        /**
         * Provides the caller context for the trigger.
         */
        @NonNull
        public abstract Context getContext();

        /**
         * Caller callback to handle action trigger result.
         */
        @NonNull
        public abstract ActionTriggerResult onActionTriggerResult(@NonNull ActionTriggerResult result);

        /**
         * Caller callback to handle action trigger end.
         */
        public abstract void onActionTriggerEnded(@NonNull ActionTriggerResult result);


        /**
         * Starts an activity.
         */
        public ComponentName startActivity(@NonNull Intent intent) {
            return PbUtils.startActivity(getContext(), intent);
        }
    }

    /**
     * Returns a {@link ActionViewHolder} built in preparation for adding to an adapter.
     */
    public ActionViewHolder onCreateViewHolder(ViewGroup parent) {
        return new ActionViewHolder(parent);
    }

    /**
     * Called when the action is bound to its view; optionally loads the action's configuration.
     */
    public boolean onBind(ActionUiCallbacks actionUiCallbacks, boolean loadConfiguration) {
        // The callbacks are stored before loading so that a subclass's loadConfiguration can
        // already use mActionUiCallbacks. Configuration is fetched by mId, so the ID must stay
        // stable across releases.
        mActionUiCallbacks = actionUiCallbacks;
        if (loadConfiguration) {
            loadConfiguration(mActionUiCallbacks.getActionConfiguration(mId));
        }
        // The ViewHolder stores this value as its loaded flag. Returning false makes the next bind
        // load configuration again.
        return true;
    }

    /**
     * {@link ActionViewHolder} provides subclass-extensible views and events for triggered actions.
     */
    public static class ActionViewHolder extends RecyclerView.ViewHolder {

        private static final String TAG = PbLog.TAG("ActionViewHolder");

        private ActionsAdapter mAdapter;
        private Action mAction;
        protected ActionUiCallbacks mActionUiCallbacks;

        private boolean mIsLoaded;
        private boolean mIsExpanded;
        private boolean mIsSettingSwitch;

        /**
         * The views presented when bound to a given {@link Action}.
         */
        private ImageView mImageViewIcon;
        private TextView mTextViewTitle;
        private TextView mTextViewSubtitle;
        private LinearLayout mGroupActionHeader;
        private SwitchCompat mSwitchActionEnabled;
        private ImageButton mButtonActionInfo;
        private ViewGroup mGroupActionConfig;
        private FrameLayout mGroupActionContent;

        /**
         * Constructs an {@link ActionViewHolder} around the provided {@link ViewGroup} representing the enclosing view, e.g. an item view parented by a {@link android.support.v7.widget.RecyclerView}.
         */
        public ActionViewHolder(ViewGroup parentView) {
            // parentView becomes the item view, so the lookups below search the item's own
            // hierarchy.
            super(parentView);

            // Explicitly lookup invariant views.
            mGroupActionHeader = (LinearLayout) parentView.findViewById(R.id.groupActionHeader);
            mButtonActionInfo = (ImageButton) parentView.findViewById(R.id.buttonActionInfo);
            mSwitchActionEnabled = (SwitchCompat) parentView.findViewById(R.id.switchActionEnabled);
        }

        protected final Context getContext() {
            return itemView.getContext();
        }

        @NonNull
        protected Action getAction() {
            return mAction;
        }

        protected final View inflateContent(@NonNull LayoutInflater layoutInflater, int resource) {
            // The content is attached to mGroupActionContent, which is looked up in onBind.
            // Calling this before the holder is bound passes a null parent.
            return layoutInflater.inflate(resource, mGroupActionContent, true);
        }

        /**
         * Called when the viewHolder is bound in preparation for display to a given {@link Action}.
         * <p/>
         * Subclasses should override {@link Action#onBind(ActionUiCallbacks, boolean)}.
         *
         * @param callbacks Callbacks to interact with the UI.
         */
        public void onBind(@NonNull final ActionsAdapter adapter, @NonNull LayoutInflater layoutInflater, @NonNull final Action action, @NonNull ActionUiCallbacks callbacks) {
            mAdapter = adapter;
            mAction = action;
            mActionUiCallbacks = callbacks;

            // These views are looked up on every bind. Only the header, info button and switch are
            // cached once in the constructor.
            mImageViewIcon = (ImageView) itemView.findViewById(R.id.triggerIcon);
            mTextViewTitle = (TextView) itemView.findViewById(R.id.title);
            mTextViewSubtitle = (TextView) itemView.findViewById(R.id.subtitle);
            mGroupActionConfig = (ViewGroup) itemView.findViewById(R.id.groupActionConfig);
            mGroupActionContent = (FrameLayout) itemView.findViewById(R.id.groupActionContent);

            // Bind the header views.
            mImageViewIcon.setImageResource(action.getIconResourceId());
            mTextViewTitle.setText(action.getTitle());
            mTextViewSubtitle.setText(mActionUiCallbacks.getSubtitleText(action));
            mTextViewSubtitle.setVisibility(mActionUiCallbacks.getSubtitleVisibility(action));

            // A recycled holder still carries the previous action's content views. Clearing them
            // first stops rebinds from stacking duplicate content. The action's onBind on the next
            // line receives !mIsLoaded, so configuration is loaded only while mIsLoaded is false.
            // The base Action.onBind returns true, which ends loading after the first bind of this
            // holder.
            mGroupActionContent.removeAllViews();

            // Allow the Action to bind its content views.
            mIsLoaded = action.onBind(mActionUiCallbacks, !mIsLoaded);

            // Header selection means toggle expand/collapse.
            mGroupActionHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActionSelected();
                }
            });

            // Info button means show Details.
            mButtonActionInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActionInfo();
                }
            });

            // Apply the tint filter to the icons.
            int colorFilter = adapter.getActionIconColorFilter();
            // -1 means "no tint". Any other value multiplies the icon and the info button colours
            // by the filter colour.
            if (colorFilter != -1) {
                final PorterDuff.Mode mode = PorterDuff.Mode.MULTIPLY;

                final Drawable triggerIconDrawable = mImageViewIcon.getDrawable();
                // The image view can hold no drawable if the icon resource yielded none. The tint
                // is then skipped for it, but still applied to the info button.
                if (triggerIconDrawable != null) {
                    triggerIconDrawable.setColorFilter(colorFilter, mode);
                }

                mButtonActionInfo.setColorFilter(colorFilter, mode);
            }

            // Initialize Enablement toggle state and Enablement changed handler.
            final String enabledActionId = callbacks.getEnabledActionId();
            final boolean actionIsEnabled = action.getId().equals(enabledActionId);
            // The checked state comes from comparing IDs with the single enabled action ID, not
            // from isEnabled(). At most one action per list shows as on.
            mSwitchActionEnabled.setOnCheckedChangeListener(null);
            mSwitchActionEnabled.setChecked(actionIsEnabled);
            mSwitchActionEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                        if (mIsSettingSwitch) {
                            return;
                        }
                        // Turning the switch on does not enable the action directly. The switch is
                        // forced back off and only set on again after four steps succeed: the
                        // configuration is saved, every trigger permission is granted,
                        // actionValidate passes and onActionEnable returns true. Any failure
                        // leaves it off.
                        if (isChecked) {
                            // Keep the switch off until the action is enabled.
                            buttonView.setChecked(false);

                            // Save a valid configuration for the action.
                            if (!actionSave()) {
                                // If the save fails, no permission request is made and the switch
                                // stays off.
                                return;
                            }

                        PbPermiso.getInstance().requestPermissions(new PbPermiso.IOnPermissionResult<Void>() {
                            @Override
                            public Void onPermissionResult(PbPermiso.ResultSet permissions) {
                                // Enable the action if the permission is granted to do so
                                if (permissions.areAllPermissionsGranted() && actionEnable(true)) {
                                    // This is the only place the switch becomes checked after the
                                    // user turns it on.
                                    mIsSettingSwitch = true;
                                    buttonView.setChecked(true);
                                    mIsSettingSwitch = false;
                                }

                                return null;
                            }

                            @Override
                            public String getPermissionRequiredToText(String permission) {
                                return getAction().getTriggerPermissionRequiredToText(permission);
                            }
                        }, getAction().getTriggerPermissions());
                            } else {
                                // Disable the action.
                                actionEnable(false);
                            }
                        }
                    });
        }

        /**
         * Called when an {@link Action} is selected in the headerView.
         */
        protected void onActionSelected() {
            String actionId = mAction.getId();
            // Only the adapter is asked to change expansion here. mIsExpanded itself changes only
            // through expand().
            boolean expand = !mIsExpanded;
            mAdapter.expandItem(actionId, expand, false);
        }

        /**
         * Called when an {@link Action} is selected to show information regarding the Action.
         */
        protected void onActionInfo() {
            String title = mAction.getTitle();
            String details = mAction.getDetails();
            mActionUiCallbacks.onActionInfo(title, details);
        }

        /**
         * Saves the associated {@link Action}.
         */
        protected boolean actionSave() {
            return mActionUiCallbacks.onActionSave(mAction);
        }

        /**
         * Enables/disables the associated {@link Action}.
         */
        protected boolean actionEnable(boolean enable) {
            // Validation gates only enabling. Disabling always reaches onActionEnable.
            if (enable && !actionValidate()) {
                return false;
            }

            return mActionUiCallbacks.onActionEnable(mAction, enable);
        }

        /**
         * Gets the expansion state of the associated {@link Action}.
         */
        public final boolean isExpanded() {
            return mIsExpanded;
        }

        /**
         * Expands/collapses the contentView to configure the associated {@link Action} presented in this {@link ActionViewHolder}.
         * Upon collapse, the associated Action is saved.
         */
        public final void expand(boolean expand) {
            PbLog.v(TAG, mAction.getId() + " expand(" + expand + ")");

            mGroupActionConfig.setVisibility(expand ? View.VISIBLE : View.GONE);

            // Visibility is applied on every call, but the callbacks run only on a real state
            // change. Collapsing an already collapsed holder neither saves nor notifies.
            if (mIsExpanded != expand) {
                mIsExpanded = expand;

                if (mIsExpanded) {
                    mActionUiCallbacks.onActionExpanded(mAction);
                } else {
                    // The save runs before onActionCollapsed so the callback sees persisted
                    // configuration. The save result is not checked, and collapse proceeds either
                    // way.
                    actionSave();
                    mActionUiCallbacks.onActionCollapsed(mAction);
                }
            }
        }

        /**
         * Returns true if the provided {@link Action} is valid.
         */
        protected boolean actionValidate() {
            // Default implementation always returns valid.
            return true;
        }
    }

    /* Configuration - Implementable by Subclass (Optional) */

    @NonNull
    protected Bundle loadConfiguration(@NonNull Bundle configuration) {
         /*
         * Load the configuration settings for this action, defaulting to enabled.
         */
        mIsEnabled = configuration.getBoolean("ENABLED", true);
        // "ENABLED" defaults to true when absent, while a freshly constructed action has
        // mIsEnabled false until loaded. The key must match the one in saveConfiguration.
        return configuration;
    }

    @NonNull
    protected Bundle saveConfiguration(@NonNull Bundle configuration) {
        /*
         * Save the configuration settings for this action.
         */
        configuration.putBoolean("ENABLED", mIsEnabled);
        // The same bundle is returned so subclasses can add their own keys after calling super.
        return configuration;
    }

    public String getTriggerPermissionRequiredToText(String permission) {
        // Subclasses that override getTriggerPermissions() must also override this method.

        if (!PbArraysPlatform.isNullOrEmpty(getTriggerPermissions())) {
            // A subclass that returns a non-empty permission list without overriding this method
            // fails here at the first permission prompt. With the default null or empty list this
            // returns null.
            throw new IllegalStateException("overriding getTriggerPermissions() requires also overriding getTriggerPermissionRequiredToText(...)");
        }

        return null;
    }

    public String[] getTriggerPermissions() {
        // Default implementation requires no permissions
        return null;
    }

    /**
     * Triggers the action after checking that the permissions from {@link #getTriggerPermissions()} are granted.
     * The result is passed to {@code callbacks.onActionTriggerResult}, whose return value is returned.
     */
    @NonNull
    public final ActionTriggerResult triggerWithPermissionsCheck(@NonNull final ActionTriggerCallbacks callbacks, final Bundle extras) {
        return triggerWithPermissionsCheck(this, callbacks, extras);
    }

    /**
     * Triggers this {@link Action} directly without checking if the needed trigger permissions are currently granted.
     */
    @NonNull
    public final ActionTriggerResult triggerWithoutPermissionsCheck(@NonNull final ActionTriggerCallbacks callbacks, final Bundle extras) {
        // Callers receive what onActionTriggerResult returns, which may be a different object from
        // the one triggerInternal built.
        return callbacks.onActionTriggerResult(triggerInternal(callbacks, extras));
    }

    /**
     * Subclasses should implement {@link #triggerInternal(ActionTriggerCallbacks, Bundle)} to fulfill a trigger request
     */
    @NonNull
    protected abstract ActionTriggerResult triggerInternal(@NonNull ActionTriggerCallbacks callbacks, Bundle extras);

    /**
     * Requests the action's trigger permissions and triggers the action if all of them are granted;
     * otherwise reports a failed result listing the missing permissions.
     */
    @NonNull
    private static ActionTriggerResult triggerWithPermissionsCheck(
            // The action to trigger
            @NonNull final Action action,

            // The callback for the trigger
            @NonNull final ActionTriggerCallbacks callbacks,

            // The extras passed to the trigger
            final Bundle extras) {
        // The permissions come from getTriggerPermissions(). The prompt text for each one comes
        // from getTriggerPermissionRequiredToText, so the two must be overridden together.
        return PbPermiso.getInstance().requestPermissions(new PbPermiso.IOnPermissionResult<ActionTriggerResult>() {
            @Override
            public ActionTriggerResult onPermissionResult(PbPermiso.ResultSet resultSet) {
                // Trigger directly if all permissions are granted
                if (resultSet.areAllPermissionsGranted()) {
                    // On full grant the result follows the same path as an unchecked trigger,
                    // including its pass through onActionTriggerResult.
                    return action.triggerWithoutPermissionsCheck(callbacks, extras);
                }

                // Set failure state in the result if permissions are denied
                String[] deniedPermissions = resultSet.getUngrantedPermissions();
                // Reached only when not every permission was granted. success is true only if the
                // ungranted list is nevertheless empty.
                boolean success = ArrayUtils.isNullOrEmpty(deniedPermissions);
                Context context = callbacks.getContext();
                String deniedLabels = PbPermissionUtils.getPermissionLabels(context, deniedPermissions);
                // The count picks the plural form and the labels fill the message. For example,
                // two denied permissions select the "other" form in English.
                String message = context.getResources().getQuantityString(R.plurals.required_permissions_missing, deniedPermissions.length, deniedLabels);
                ActionTriggerResult result = new ActionTriggerResult(action, extras, deniedPermissions, success, message);

                // Notify caller of result:
                return callbacks.onActionTriggerResult(result);
            }

            @Override
            public String getPermissionRequiredToText(String permission) {
                return action.getTriggerPermissionRequiredToText(permission);
            }
        }, action.getTriggerPermissions());
    }

    public void startSelectContactActivityForResult() {
        // Without UI callbacks there is nothing to show the contact picker from.
        if (mActionUiCallbacks == null) {
            // mActionUiCallbacks is set only by onBind. Before the first bind this returns without
            // prompting.
            return;
        }

        PbPermiso.getInstance().requestPermissions(new PbPermiso.IOnPermissionResult<Void>() {
            @Override
            public Void onPermissionResult(PbPermiso.ResultSet resultSet) {
                // Trigger the request to select a contact, but only after permission is granted
                if (resultSet.areAllPermissionsGranted()) {
                    // The contact picker opens only when READ_CONTACTS is granted. On denial
                    // nothing is shown.
                    ActionUtils.startSelectContactActivityForResult(Action.this);
                }

                return null;
            }

            @Override
            public String getPermissionRequiredToText(String permission) {
                return getString(R.string.read_contacts_permission_required_to_text);
            }

        }, "android.permission.READ_CONTACTS");
    }

    public void onSelectContactActivityResult(Intent data, Bundle extras) {
        PbUtils.onSelectContactActivityResult(getApplicationContext(), data, extras);
    }

    public void startSelectRingtoneActivityForResult(final Uri defaultRingtoneUri) {
        // Without UI callbacks there is nothing to show the ringtone picker from.
        if (mActionUiCallbacks == null) {
            return;
        }

        PbPermiso.getInstance().requestPermissions(new PbPermiso.IOnPermissionResult<Void>() {
            @Override
            public Void onPermissionResult(PbPermiso.ResultSet resultSet) {
                // Warn if READ_EXTERNAL_STORAGE was denied, but show the ringtone picker either way
                if (!resultSet.areAllPermissionsGranted()) {
                    // Unlike the contact and place pickers, the ringtone picker opens even when
                    // the permission is denied. The toast only warns the user.
                    mPlatformManager.showToastLong(R.string.action_alarm_permission_denied, false);
                }
                ActionUtils.startSelectRingtoneActivityForResult(Action.this, defaultRingtoneUri);
                return null;
            }

            @Override
            public String getPermissionRequiredToText(String permission) {
                return getString(R.string.read_ringtones_permission_required_to_text);
            }

        }, "android.permission.READ_EXTERNAL_STORAGE");
    }

    public void onSelectRingtoneActivityResult(Intent data, Bundle extras) {
        PbUtils.onSelectRingtoneActivityResult(getApplicationContext(), data, extras);
    }

    public void startPlacePickerActivityForResult() {
        // Without UI callbacks there is nothing to show the place picker from.
        if (mActionUiCallbacks == null) {
            return;
        }

        PbPermiso.getInstance().requestPermissions(new PbPermiso.IOnPermissionResult<Void>() {
            @Override
            public Void onPermissionResult(PbPermiso.ResultSet resultSet) {
                // Show the place picker only if location permission is granted
                if (resultSet.areAllPermissionsGranted()) {
                    // The place picker opens only when ACCESS_FINE_LOCATION is granted. Otherwise
                    // a toast replaces it.
                    ActionUtils.startPlacePickerActivityForResult(Action.this);
                } else {
                    mPlatformManager.showToastLong(R.string.pick_location_permission_denied, false);
                }

                return null;
            }

            @Override
            public String getPermissionRequiredToText(String permission) {
                return getString(R.string.pick_location_permission_required_to_text);
            }

        }, "android.permission.ACCESS_FINE_LOCATION");
    }

    public Place onPlacePickerResult(Intent data, int resultCode, Bundle extras) {
        PbLog.i(TAG, "onPlacePickerResult(data=" + PbPlatformUtils.toString(data) + ", resultCode=" + resultCode + ", result=" + PbPlatformUtils.toString(extras) + ")");

        // Only RESULT_OK yields a Place. Cancel, error and any other code return null, so callers
        // must handle null.
        if (resultCode == Activity.RESULT_OK) {
            // Get the place selected in the picker
            final Place place = PlacePicker.getPlace(getApplicationContext(), data);

            PbLog.i(TAG, "onPlacePickerResult: place=" + place);
            return place;
        } else if (resultCode == PlacePicker.RESULT_ERROR) {
            /*
             * The place picker failed; a missing API key is a common cause.
             */

            PbLog.e(TAG, "onPlacePickerResult: resultCode=" + resultCode + "; check that com.google.android.geo.API_KEY is specified in AndroidManifest.xml");
        }

        // Reached on cancel, on RESULT_ERROR after logging, and on any other result code.
        return null;
    }

    public boolean onActionPromptSingleButtonResult(ActionUiCallbacks actionUiCallbacks) {
        // The base class handles no prompt result, so it returns false.
        return false;
    }
}
