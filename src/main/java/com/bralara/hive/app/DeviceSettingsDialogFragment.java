/*
 * Shows a bottom-sheet dialog for editing one claimed device, chosen by the MAC address and model
 * number passed as arguments, and reports one Canceled or Saved result to a parent fragment or
 * activity. onViewCreated loads the device model through a Realm instance that the fragment keeps
 * until onDestroy closes it, and it fills the name, voice tag and lost switch from that model.
 * Save writes those values back in one Realm transaction. Child ActionAssignmentFragments edit the
 * short-click and left-behind actions, and a confirmation dialog starts an asynchronous unclaim
 * request. Bluetooth manager and battery listeners attached in onResume keep the battery text
 * current until onDestroy detaches them.
 */
package com.bralara.hive.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bralara.actions.Action;
import com.bralara.actions.ActionAssignmentFragment;
import com.bralara.actions.ActionFactory;
import com.bralara.actions.TriggerTypes;
import com.bralara.bluetooth.devices.PbBleDevice;
import com.bralara.bluetooth.devices.PbBleDeviceFeatures;
import com.bralara.bluetooth.devices.PbBleDeviceModelNumbers;
import com.bralara.common.annotations.NonNullNonEmpty;
import com.bralara.common.app.GenericPromptPositiveNegativeDialogFragment;
import com.bralara.common.logging.PbLog;
import com.bralara.common.os.PbPlatformUtils;
import com.bralara.common.reflection.PbReflectionUtils;
import com.bralara.common.util.PbStringUtils;
import com.bralara.hive.HiveApplication;
import com.bralara.hive.PbHiveBluetoothManager;
import com.bralara.hive.PbHiveDeviceManager;
import com.bralara.hive.PbHiveManager;
import com.bralara.hive.data.RealmDeviceModel;
import com.bralara.hive.realm.RealmUtils;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import retrofit2.Call;

/**
 * Implements the confirmation-dialog and action-assignment callback interfaces, so the child
 * fragments it shows through getChildFragmentManager can call back into it.
 */
public class DeviceSettingsDialogFragment extends BottomSheetDialogFragment implements GenericPromptPositiveNegativeDialogFragment.GenericPromptPositiveNegativeDialogFragmentCallbacks, ActionAssignmentFragment.ActionAssignmentFragmentCallbacks {
    private static final String TAG = PbLog.TAG(DeviceSettingsDialogFragment.class);

    /**
     * Argument keys written by newInstance and read back in onCreate, so the values survive the
     * fragment being re-created.
     */
    private static final String ARG_DEVICE_MAC_ADDRESS = "ARG_DEVICE_MAC_ADDRESS";
    private static final String ARG_DEVICE_MODEL_NUMBER = "ARG_DEVICE_MODEL_NUMBER";
    /**
     * Child fragment tags; onGenericPromptPositiveNegativeDialogFragmentResult matches the unclaim
     * tag, and addActionAssignmentFragment uses the other two to find and replace its own earlier
     * fragment.
     */
    private static final String FRAGMENT_DIALOG_UNCLAIM = "FRAGMENT_DIALOG_UNCLAIM";
    private static final String FRAGMENT_MULTI_FUNCTION_BUTTON_ACTIONS = "FRAGMENT_MULTI_FUNCTION_BUTTON_ACTIONS";
    private static final String FRAGMENT_LEFT_BEHIND_ACTIONS = "FRAGMENT_LEFT_BEHIND_ACTIONS";

    /**
     * Stays null in mResult until onResult records the first outcome.
     */
    public enum Result {Canceled, Saved}

    /**
     * The parent fragment or activity must implement this; onResult calls it at most once per
     * fragment, after mResult is set, so getResult and getDeviceModel can be read inside it.
     */
    interface DeviceSettingsDialogFragmentCallbacks {
        void onDeviceSettingsDialogFragmentResult(@NonNull DeviceSettingsDialogFragment fragment);
    }

    /**
     * onCreate rejects a null or empty MAC address, and it also rejects a model number of -1
     * because it uses that value to mean the key is missing.
     */
    public static DeviceSettingsDialogFragment newInstance(String deviceMacAddress, int deviceModelNumber) {
        Bundle args = new Bundle();
        args.putString(ARG_DEVICE_MAC_ADDRESS, deviceMacAddress);
        args.putInt(ARG_DEVICE_MODEL_NUMBER, deviceModelNumber);
        DeviceSettingsDialogFragment fragment = new DeviceSettingsDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Public Methods.
    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public RealmDeviceModel getDeviceModel() {
        return mDeviceModel;
    }

    public Result getResult() {
        return mResult;
    }

    /**
     * Close, Save, cancel, dismiss and a finished unclaim all end in onResult, and this field
     * being non-null makes every call after the first do nothing.
     */
    protected Result mResult;

    private PbHiveBluetoothManager mBluetoothManager;
    private String mDeviceMacAddress;
    private PbHiveDeviceManager mDeviceManager;
    private RealmDeviceModel mDeviceModel;
    private int mDeviceModelNumber;
    private EditText mEditDeviceName;
    /**
     * Flipped by a long press on the multi-function button label when the model number is 5; when
     * true, UrlAction is offered and the label text changes.
     */
    private boolean mDemoUrlAction;
    private PbHiveManager mHiveManager;
    /**
     * Opened in onViewCreated and closed and nulled in onDestroy; mDeviceModel is read and written
     * through this instance, including by saveDevice.
     */
    private Realm mHiveManagerRealmFragmentMainThreadInstance;
    /**
     * Progress group that is visible exactly while mPendingRequestCall is non-null.
     */
    private ViewGroup mGroupRequesting;
    /**
     * Starts at 1 and is handed out and incremented by getNextUserRequestCode, so the first three
     * calls return 1, 2 and 3.
     */
    private int mNextUserRequestCode = 1;
    /**
     * The in-flight unclaim request; while it is set, unclaimDevice refuses to start another one,
     * and onDestroy cancels it.
     */
    private Call<?> mPendingRequestCall;
    private Spinner mSpinnerVoiceTags;
    private SwitchCompat mSwitchLost;
    private TextView mTextDeviceBatteryLevelPercent;
    private TextView mTextMultiFunctionButton;
    /**
     * Parallel to the spinner entries: index 0 holds null ("no tag") and every other index holds
     * the entry text, so a spinner position maps straight to the tag to store.
     */
    private String[] mVoiceTags;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        mDeviceMacAddress = bundle.getString(ARG_DEVICE_MAC_ADDRESS);
        // Defaults to -1 so that a missing key is caught by the check below.
        mDeviceModelNumber = bundle.getInt(ARG_DEVICE_MODEL_NUMBER, -1);
        if (PbStringUtils.isNullOrEmpty(mDeviceMacAddress)) {
            throw new IllegalArgumentException("ARG_DEVICE_MAC_ADDRESS missing/null/empty");
        }
        if (mDeviceModelNumber == -1) {
            throw new IllegalArgumentException("ARG_DEVICE_MODEL_NUMBER missing");
        }
    }

    /**
     * No-op callback used before onAttach and after onDetach, so onResult can always call
     * mCallback without a null check; onAttach also uses it as the reference for the interface
     * check.
     */
    private final DeviceSettingsDialogFragmentCallbacks mDummyCallback = new DeviceSettingsDialogFragmentCallbacks() {
        @Override
        public void onDeviceSettingsDialogFragmentResult(@NonNull DeviceSettingsDialogFragment fragment) {
        }
    };

    private DeviceSettingsDialogFragmentCallbacks mCallback = mDummyCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Prefers a parent fragment that implements the callback interface, falls back to the
        // activity, and throws if neither one implements it.
        Fragment parent = getParentFragment();
        if (PbReflectionUtils.isAssignableFrom(mDummyCallback, parent)) {
            mCallback = (DeviceSettingsDialogFragmentCallbacks) parent;
        } else {
            FragmentActivity activity = getActivity();
            if (!PbReflectionUtils.isAssignableFrom(mDummyCallback, activity)) {
                throw new IllegalStateException("getParentFragment()[" + parent + "], or getActivity()[" + activity + "] must be an instance of class that " + PbReflectionUtils.getInstanceSignature(mDummyCallback));
            }
            mCallback = (DeviceSettingsDialogFragmentCallbacks) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset so that a result produced after detaching reaches no stale host.
        mCallback = mDummyCallback;
    }

    @Override
    public void onDestroyView() {
        // For a retained instance, clearing the dismiss message stops the view teardown from
        // reaching onDismiss, which here would record a Canceled result.
        if (getRetainInstance()) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.setDismissMessage(null);
            }
        }
        super.onDestroyView();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Expands the bottom sheet when it is shown, so the whole settings form is visible instead
        // of only the collapsed height.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
                FrameLayout bottomSheet = (FrameLayout) d.findViewById(android.support.design.R.id.design_bottom_sheet);
                // Falls back to the app's own R id when the support library id finds no view; if
                // both lookups fail, the sheet is left in its default state.
                if (bottomSheet == null) {
                    bottomSheet = (FrameLayout) d.findViewById(R.id.design_bottom_sheet);
                }
                if (bottomSheet != null) {
                    BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });

        return dialog;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_device_settings, container, false);

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Assumes the application context is a HiveApplication; the cast throws otherwise.
        HiveApplication application = (HiveApplication) getActivity().getApplicationContext();

        // Get the PbHiveManager from the HiveApplication.
        mHiveManager = application.getHiveManager();

        // Create a Realm instance for the main thread.
        mHiveManagerRealmFragmentMainThreadInstance = mHiveManager.getNewRealmInstance();

        mDeviceManager = mHiveManager.getDeviceManager();
        mBluetoothManager = mDeviceManager.getBluetoothManager();
        // Returns early when no model is stored for this MAC address, which leaves the views
        // unbound; onActivityCreated and onResume check the same field and return early too.
        mDeviceModel = mDeviceManager.getDeviceModel(mHiveManagerRealmFragmentMainThreadInstance, mDeviceMacAddress, null);
        PbLog.v(TAG, "onResume: mDeviceModel=" + mDeviceModel);
        if (mDeviceModel == null) {
            PbLog.e(TAG, "onResume: UNEXPECTED mDeviceModel == null; returning");
            return;
        }

        mGroupRequesting = (ViewGroup) view.findViewById(R.id.groupRequesting);

        // Must run before the two setters below, because it assigns mEditDeviceName and
        // mSwitchLost.
        initializeViews(view, savedInstanceState);

        mEditDeviceName.setText(mDeviceModel.getName());
        mSwitchLost.setChecked(mDeviceModel.isLost());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mDeviceModel == null) {
            return;
        }
        // Posted so that the soft keyboard request runs after the view has been attached, not
        // during creation.
        mEditDeviceName.post(new Runnable() {
            @Override
            public void run() {
                PbPlatformUtils.showSoftInput(mEditDeviceName, false);
            }
        });
    }

    /**
     * Wires Close and Save to onResult, builds the model-dependent sections and the unclaim
     * button. It adds the child action fragments only when savedInstanceState is null, because
     * after re-creation the child fragment manager restores them.
     */
    private void initializeViews(View view, @Nullable Bundle savedInstanceState) {
        ((ImageView) view.findViewById(R.id.imageClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResult(Result.Canceled);
            }
        });

        ((TextView) view.findViewById(R.id.textSave)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResult(Result.Saved);
            }
        });

        mEditDeviceName = (EditText) view.findViewById(R.id.editDeviceName);
        mTextDeviceBatteryLevelPercent = (TextView) view.findViewById(R.id.textDeviceBatteryLevelPercent);

        ViewGroup groupMultiFunctionButton = (ViewGroup) view.findViewById(R.id.groupMultiFunctionButton);
        // Stone models hide the whole multi-function group, so mTextMultiFunctionButton and
        // mSpinnerVoiceTags stay null; saveDevice tolerates the null spinner.
        if (PbBleDeviceModelNumbers.isStone(mDeviceModelNumber)) {
            groupMultiFunctionButton.setVisibility(View.GONE);
        } else {
            mTextMultiFunctionButton = (TextView) view.findViewById(R.id.textMultiFunctionButton);
            if (mDeviceModelNumber == 5) {
                mTextMultiFunctionButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        mDemoUrlAction = !mDemoUrlAction;
                        addActionsFragments();
                        return true;
                    }
                });
            }
            if (savedInstanceState == null) {
                addActionsFragments();
            }

            ViewGroup groupVoiceTag = (ViewGroup) view.findViewById(R.id.groupVoiceTag);
            if (mHiveManager.getCloudPushNotificationManager().isVoiceAssistantSupported()) {
                groupVoiceTag.setVisibility(View.VISIBLE);
                Context context = getContext();
                // Example: with entries ["None", "Kitchen", "Car"] and a stored tag "Car",
                // mVoiceTags becomes [null, "Kitchen", "Car"] and tagIndex becomes 2. With no
                // stored tag or no match, tagIndex stays 0; entry 0's text is shown but never
                // compared.
                CharSequence[] voiceTags = context.getResources().getTextArray(R.array.voice_assistant_voice_tags);
                mVoiceTags = new String[voiceTags.length];
                String deviceTag = mDeviceModel.getDeviceTag();
                int tagIndex = 0;
                for (int i = 0, size = mVoiceTags.length; i < size; i++) {
                    String voiceTag = i == 0 ? null : voiceTags[i].toString();
                    if (voiceTag != null && voiceTag.equals(deviceTag)) {
                        tagIndex = i;
                    }
                    mVoiceTags[i] = voiceTag;
                }
                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(context, R.layout.pb_spinner_item, voiceTags);
                adapter.setDropDownViewResource(R.layout.pb_spinner_item);
                mSpinnerVoiceTags = (Spinner) view.findViewById(R.id.spinnerVoiceTag);
                mSpinnerVoiceTags.setAdapter(adapter);
                mSpinnerVoiceTags.setSelection(tagIndex);
            }
        }

        // The left-behind section is added for every model, including stone models.
        if (savedInstanceState == null) {
            addLeftBehindFragment();
        }

        mSwitchLost = (SwitchCompat) view.findViewById(R.id.switchLost);

        Button buttonUnclaim = (Button) view.findViewById(R.id.buttonUnclaim);
        buttonUnclaim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is read at click time, so the prompt shows the stored name, not unsaved
                // edits in the text field.
                String deviceName = mDeviceModel.getName();
                GenericPromptPositiveNegativeDialogFragment dialog = GenericPromptPositiveNegativeDialogFragment.newInstance(getString(R.string.confirm_unclaim), getString(R.string.would_you_like_to_unclaim_X, deviceName), getString(R.string.yes), getString(R.string.no));
                dialog.show(getChildFragmentManager(), FRAGMENT_DIALOG_UNCLAIM);
            }
        });
    }

    private void addActionsFragments() {
        // Also called from the long-press toggle, so the label and the offered actions are rebuilt
        // together.
        mTextMultiFunctionButton.setText(mDemoUrlAction ? R.string.multi_function_button : R.string.find_my_phone);

        // Example: with mDemoUrlAction true, the ids are [SoundAlarmAction, UrlAction] and the
        // visibilities are [VISIBLE, VISIBLE]; no subtitles are passed.
        List<String> actionIds = new LinkedList<>();
        actionIds.add("SoundAlarmAction");
        if (mDemoUrlAction) {
            actionIds.add("UrlAction");
        }
        List<Integer> visibilities = new LinkedList<>();
        for (int i = 0; i < actionIds.size(); i++) {
            visibilities.add(View.VISIBLE);
        }

        // The extras tie the child fragment's actions to this device and to the ShortClick
        // trigger.
        Bundle extras = Action.getDefaultExtras(mDeviceMacAddress, mDeviceModelNumber, TriggerTypes.ShortClick, null);
        addActionAssignmentFragment(this, R.id.containerMultiFunctionButtonActions, FRAGMENT_MULTI_FUNCTION_BUTTON_ACTIONS, extras, actionIds.toArray(new String[actionIds.size()]), visibilities.toArray(new Integer[visibilities.size()]), null);
    }

    /**
     * Builds one SoundAlarmAction entry with a subtitle and binds it to the LeftBehind trigger for
     * this device.
     */
    private void addLeftBehindFragment() {
        String[] actionIds = {"SoundAlarmAction"};
        Integer[] visibilities = {View.VISIBLE};
        String[] subtitles = {getString(R.string.trigger_left_behind_action_subtitle)};

        Bundle extras = Action.getDefaultExtras(mDeviceMacAddress, mDeviceModelNumber, TriggerTypes.LeftBehind, null);
        addActionAssignmentFragment(this, R.id.containerLeftBehindActions, FRAGMENT_LEFT_BEHIND_ACTIONS, extras, actionIds, visibilities, subtitles);
    }

    /**
     * Turns the parallel arrays into the child fragment's argument bundles, keyed by action id,
     * and swaps it into groupRes under tag. Because an earlier fragment with that tag is removed
     * in the same transaction, calling this again replaces the section rather than stacking a
     * second one.
     */
    private static void addActionAssignmentFragment(@NonNull Fragment parentFragment, int groupRes, @NonNullNonEmpty String tag, Bundle extras, @NonNull String[] actionId, @NonNull Integer[] actionIdVisibility, String[] actionIdSubtitle) {
        // The visibility array must match the id array in length; the subtitle array may be null,
        // and when present it must match too.
        if (actionId.length != actionIdVisibility.length || (actionIdSubtitle != null && actionId.length != actionIdSubtitle.length)) {
            throw new IllegalArgumentException("actionIdsShow.length != actionIdsSubtitleVisibility.length != actionIdsSubtitleText.length");
        }

        FragmentManager fm = parentFragment.getChildFragmentManager();
        FragmentTransaction ft = parentFragment.getChildFragmentManager().beginTransaction();

        // Remove existing Action Assignment Fragment if it exists.
        ActionAssignmentFragment f = (ActionAssignmentFragment) fm.findFragmentByTag(tag);
        if (f != null) {
            ft.remove(f);
        }

        ArrayList<String> actionIdsShow = new ArrayList<>();
        Bundle actionIdsSubtitleVisibility = new Bundle();
        Bundle actionIdsSubtitleText = new Bundle();
        // A null subtitle array or a null entry adds no text for that id. Because the bundles are
        // keyed by id, a repeated id keeps only its last visibility and subtitle while appearing
        // twice in actionIdsShow.
        for (int i = 0, size = actionId.length; i < size; i++) {
            String id = actionId[i];
            int visibility = actionIdVisibility[i];
            String subtitle = actionIdSubtitle == null ? null : actionIdSubtitle[i];

            actionIdsShow.add(id);
            actionIdsSubtitleVisibility.putInt(id, visibility);
            if (subtitle != null) {
                actionIdsSubtitleText.putString(id, subtitle);
            }
        }

        Bundle args = new Bundle();
        args.putStringArrayList("EXTRA_ACTION_IDS_SHOW", actionIdsShow);
        args.putBundle("EXTRA_ACTION_IDS_SUBTITLES_VISIBILITY", actionIdsSubtitleVisibility);
        args.putBundle("EXTRA_ACTION_IDS_SUBTITLES_TEXT", actionIdsSubtitleText);
        args.putInt("EXTRA_ACTION_ICON_COLOR_FILTER", Color.DKGRAY);
        args.putBoolean("EXTRA_COLLAPSE_ALL", true);

        // Extras are optional; when null, the child fragment gets no EXTRA_ACTION_EXTRAS key.
        if (extras != null) {
            args.putBundle("EXTRA_ACTION_EXTRAS", extras);
        }

        ft.add(groupRes, ActionAssignmentFragment.newInstance(args), tag);
        ft.commit();
    }

    @Override
    public void onActionEnabled(@NonNull Action action, Bundle extras, boolean enabled) {
        // For now, do nothing.
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mDeviceModel == null) {
            return;
        }

        // Restores the progress group after the view is rebuilt while an unclaim request is still
        // pending.
        mGroupRequesting.setVisibility(mPendingRequestCall != null ? View.VISIBLE : View.GONE);
        // Registers the Bluetooth manager callbacks and battery listener for the currently scanned
        // device and refreshes the battery text; with no scanned device, the text shows "unknown".
        onAuthorizedBluetoothDeviceAdded(mDeviceManager.getScannedDevice(mDeviceMacAddress));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaches from whichever device is scanned now, then cancels any pending unclaim before
        // closing the Realm that mDeviceModel belongs to.
        detachDeviceListeners(mDeviceManager.getScannedDevice(mDeviceMacAddress));

        pendingRequestCallCancel();
        if (mHiveManagerRealmFragmentMainThreadInstance != null) {
            RealmUtils.close(mHiveManagerRealmFragmentMainThreadInstance, true);
            mHiveManagerRealmFragmentMainThreadInstance = null;
        }
    }

    /**
     * First result wins. Example: Save runs saveDevice, sets mResult to Saved, notifies the host
     * and calls dismiss; the onDismiss that follows calls onResult(Canceled), which returns at
     * once because mResult is already set.
     */
    protected void onResult(Result result) {
        if (mResult != null) {
            return;
        }

        switch (result) {
            case Saved:
                saveDevice();
                break;
            case Canceled:
                break;
        }

        mResult = result;

        mCallback.onDeviceSettingsDialogFragmentResult(this);

        // Dismisses only after the host has been told, so the host sees the recorded result while
        // the dialog still exists.
        dismiss();
    }

    @Override
    public void dismiss() {
        // Makes dismiss a no-op once the fragment is no longer attached to a fragment manager, for
        // example when a late unclaim callback arrives.
        if (getFragmentManager() == null) {
            return;
        }
        super.dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Dismissing the dialog by cancel or by outside touch counts as Canceled, unless a result
        // was already recorded.
        onResult(Result.Canceled);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        onResult(Result.Canceled);
    }

    @Override
    public boolean onGenericPromptPositiveNegativeDialogFragmentResult(@NonNull GenericPromptPositiveNegativeDialogFragment f) {
        // Returns true only for the unclaim prompt; there, only a Positive answer starts the
        // unclaim, and any other answer just closes the prompt.
        switch (f.getTag()) {
            case FRAGMENT_DIALOG_UNCLAIM:
                switch (f.getResult()) {
                    case Positive:
                        unclaimDevice();
                        break;
                }
                return true;
        }
        return false;
    }

    /**
     * Joins a transaction that is already open on the fragment's Realm, or opens one. The changed
     * flag collects whether any setter reported a change.
     */
    private void saveDevice() {
        Realm r = mHiveManagerRealmFragmentMainThreadInstance;
        boolean wasInTransaction = r.isInTransaction();
        if (!wasInTransaction) {
            r.beginTransaction();
        }
        boolean changed = false;

        if (mEditDeviceName != null) {
            String name = mEditDeviceName.getText().toString();
            changed |= mDeviceModel.setName(r, name);
        }

        // Keeps voice tags unique: the device that already holds the selected tag is cleared
        // first, then this device takes the tag. Picking position 0 stores null and clears no
        // other device.
        if (mSpinnerVoiceTags != null && mVoiceTags != null) {
            int selectedTagPosition = mSpinnerVoiceTags.getSelectedItemPosition();
            String selectedTag = mVoiceTags[selectedTagPosition];
            if (selectedTag != null) {
                RealmDeviceModel deviceModelTagMatch = mDeviceManager.getDeviceModelByTag(r, selectedTag);
                if (deviceModelTagMatch != null) {
                    changed |= deviceModelTagMatch.setDeviceTag(r, null);
                }
            }
            changed |= mDeviceModel.setDeviceTag(r, selectedTag);
        }

        if (mSwitchLost != null) {
            boolean isLost = mSwitchLost.isChecked();
            changed |= mDeviceModel.setIsLost(r, isLost);
        }

        if (changed) {
            // The commit happens only when something changed and this method opened the
            // transaction; a transaction that was already open is left for its owner to commit.
            if (!wasInTransaction) {
                r.commitTransaction();
            }
        } else {
            r.cancelTransaction();
        }
    }

    /**
     * Cancels the request and hides the progress group; the callbacks are not expected to clear
     * the field afterwards.
     */
    private void pendingRequestCallCancel() {
        if (mPendingRequestCall == null) {
            return;
        }

        mPendingRequestCall.cancel();
        mPendingRequestCall = null;

        mGroupRequesting.setVisibility(View.GONE);
    }

    /**
     * Allows only one unclaim request at a time. Both callbacks clear the pending call and hide
     * the progress group before they check isRemoving, so that state is reset even when the
     * fragment is going away.
     */
    private void unclaimDevice() {
        if (mPendingRequestCall != null) {
            return;
        }

        mPendingRequestCall = mDeviceManager.unclaim(mDeviceMacAddress, new PbHiveDeviceManager.DeviceUnclaimCallbacks() {
            @Override
            public void onDeviceUnclaimSuccess(@NonNullNonEmpty String deviceMacAddress) {
                mPendingRequestCall = null;
                mGroupRequesting.setVisibility(View.GONE);

                if (isRemoving()) {
                    return;
                }

                // Dismissing after a successful unclaim reaches onDismiss, so the host receives
                // Canceled unless a result was already recorded.
                dismiss();
            }

            @Override
            public void onDeviceUnclaimError(@NonNullNonEmpty String deviceMacAddress, int errorCode, String errorMessage) {
                mPendingRequestCall = null;
                mGroupRequesting.setVisibility(View.GONE);

                if (isRemoving()) {
                    return;
                }

                PbPlatformUtils.toastLong(getContext(), errorMessage);
            }
        });
        // A null call means the request never started, so the failure is reported at once instead
        // of through the callbacks.
        if (mPendingRequestCall != null) {
            mGroupRequesting.setVisibility(View.VISIBLE);
        } else {
            PbPlatformUtils.toastLong(getContext(), "Failed to unclaim device; please try again.");
        }
    }

    @Override
    public boolean isHeadsetConnected() {
        return mHiveManager.isHeadsetConnected();
    }

    @Override
    public ActionFactory getActionFactory() {
        return mHiveManager.getActionManager().getActionFactory();
    }

    /**
     * Post-increment: the first call returns 1, and each later call returns one more than the
     * last.
     */
    @Override
    public int getNextUserRequestCode() {
        return mNextUserRequestCode++;
    }

    /**
     * Charging changes and voltage changes both lead to the same battery text refresh.
     */
    private PbBleDeviceFeatures.IFeatureBatteryLevelListener mDeviceBatteryChangedListener = new PbBleDeviceFeatures.IFeatureBatteryLevelListener() {
        @Override
        public boolean onBatteryLevelMilliVoltsChanged(@NonNull PbBleDeviceFeatures.IFeatureBatteryLevel batteryLevel) {
            return onDeviceBatteryChanged(batteryLevel);
        }

        @Override
        public boolean onBatteryChargingChanged(@NonNull PbBleDeviceFeatures.IFeatureBatteryLevel batteryLevel) {
            return onDeviceBatteryChanged(batteryLevel);
        }
    };

    /**
     * The battery listener is added only when the device supports the battery feature; the manager
     * callbacks are attached in every case.
     */
    private void attachDeviceListeners(PbBleDevice device) {
        mBluetoothManager.attach(mBluetoothManagerCallbacks);
        if (device instanceof PbBleDeviceFeatures.IFeatureBatteryLevel) {
            PbBleDeviceFeatures.IFeatureBatteryLevel feature = (PbBleDeviceFeatures.IFeatureBatteryLevel) device;
            feature.addListener(mDeviceBatteryChangedListener);
        }
    }

    private void detachDeviceListeners(PbBleDevice device) {
        if (device instanceof PbBleDeviceFeatures.IFeatureBatteryLevel) {
            PbBleDeviceFeatures.IFeatureBatteryLevel feature = (PbBleDeviceFeatures.IFeatureBatteryLevel) device;
            feature.removeListener(mDeviceBatteryChangedListener);
        }
        mBluetoothManager.detach(mBluetoothManagerCallbacks);
    }

    private boolean onDeviceBatteryChanged(PbBleDeviceFeatures.IFeatureBatteryLevel batteryLevel) {
        PbBleDevice device = batteryLevel.getDevice();
        updateIfLastSelectedDevice(device);
        return false;
    }

    /**
     * Forwards manager events to the fragment's own handlers, which move the battery listener to
     * the new device and refresh the text.
     */
    private final PbHiveBluetoothManager.PbHiveBluetoothManagerCallbacks mBluetoothManagerCallbacks = new PbHiveBluetoothManager.PbHiveBluetoothManagerCallbacks() {
        @Override
        public void onAuthorizedBluetoothDeviceAdded(PbBleDevice device) {
            DeviceSettingsDialogFragment.this.onAuthorizedBluetoothDeviceAdded(device);
        }

        @Override
        public void onAuthorizedBluetoothDeviceRemoved(PbBleDevice device, long removeTimeMillis, boolean bondLost) {
            DeviceSettingsDialogFragment.this.onAuthorizedBluetoothDeviceRemoved(device, removeTimeMillis, bondLost);
        }
    };

    private void onAuthorizedBluetoothDeviceAdded(PbBleDevice device) {
        attachDeviceListeners(device);
        updateIfLastSelectedDevice(device);
    }

    private void onAuthorizedBluetoothDeviceRemoved(PbBleDevice device, long timeMillis, boolean bondLost) {
        detachDeviceListeners(device);
        updateIfLastSelectedDevice(device);
    }

    /**
     * Ignores events for other devices. A null device passes the check and sets the text to
     * "unknown", as does a level of -1; a level of 57 is formatted through R.string.percent with
     * 57.
     */
    private void updateIfLastSelectedDevice(PbBleDevice scannedDevice) {
        if (scannedDevice != null && !AppUtils.sameMacAddress(mDeviceModel, scannedDevice)) {
            return;
        }

        String batteryText = getString(R.string.unknown);
        if (scannedDevice instanceof PbBleDeviceFeatures.IFeatureBatteryLevel) {
            PbBleDeviceFeatures.IFeatureBatteryLevel battery = (PbBleDeviceFeatures.IFeatureBatteryLevel) scannedDevice;
            int batteryLevelPercent = battery.getBatteryLevelPercent();
            if (batteryLevelPercent != -1) {
                batteryText = getString(R.string.percent, batteryLevelPercent);
            }
        }
        mTextDeviceBatteryLevelPercent.setText(batteryText);
    }
}
