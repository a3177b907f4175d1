/*
 * An action that calls or dials a configured phone number. The number and a direct-call flag are
 * kept in two fields that are read from and written to the action's configuration Bundle. They are
 * edited through the nested view holder and can also be replaced by a contact picked through the
 * base class's select-contact flow. When triggered, the action builds a tel: URI, picks a call or
 * dial intent according to the flag, and starts it through the supplied callbacks. It then returns
 * a result whose text names the number.
 */
package com.bralara.actions.call;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.bralara.actions.Action;
import com.bralara.actions.ActionsAdapter;
import com.bralara.actions.R;
import com.bralara.common.logging.PbLog;
import com.bralara.common.os.PbPlatformManager;
import com.bralara.common.os.PbPlatformUtils;
import com.bralara.common.util.PbStringUtils;

public class MakeCallAction extends Action {

    //
    // Static ...
    //

    public static final String ID = "MakeCallAction";

    /**
     * Log tag derived from ID, so the logs of this action are grouped under its identifier.
     */
    private static final String TAG = PbLog.TAG(ID);

    /**
     * Bundle keys for persisted settings; renaming either one makes previously saved values read
     * back as their defaults.
     */
    private static final String KEY_CALL_PHONE_NUMBER = "CallPhoneNumber";
    private static final String KEY_CALL_DIRECT = "CallDirect";

    /**
     * The only permission listed for triggering. It is reported whether or not direct calling is
     * enabled.
     */
    private static final String[] PERMISSIONS_TRIGGER = {
        Manifest.permission.CALL_PHONE
    };

    //
    // Data ...
    //

    private String mCallPhoneNumber;
    /**
     * True selects ACTION_CALL, which places the call at once; false selects ACTION_DIAL, which
     * opens the dialer with the number filled in. Defaults to true when absent from the
     * configuration.
     */
    private boolean mCallDirect;

    //
    // Construction ...
    //

    public MakeCallAction(PbPlatformManager platformManager) {
        super(
            platformManager,
            ID,
            R.string.action_make_call_title,
            R.string.action_make_call_subtitle,
            R.drawable.button_action_make_call,
            R.string.action_make_call_information
        );
    }

    //
    // Action ...
    //

    @Override
    public String[] getTriggerPermissions() {
        // The same static array is returned to every caller.
        return PERMISSIONS_TRIGGER;
    }

    /**
     * Supplies the rationale text shown for CALL_PHONE; any other permission yields null.
     */
    @Override
    public String getTriggerPermissionRequiredToText(String permission) {
        switch (permission) {
            case Manifest.permission.CALL_PHONE:
                return getString(R.string.action_make_call_trigger_permission_rationale);
            default:
                return null;
        }
    }

    @Override
    @NonNull
    protected Bundle loadConfiguration(@NonNull final Bundle configuration) {
        // Base fields are loaded first. A missing number then reads as "" and a missing flag as
        // true.
        super.loadConfiguration(configuration);
        mCallPhoneNumber = configuration.getString(KEY_CALL_PHONE_NUMBER, "");
        mCallDirect = configuration.getBoolean(KEY_CALL_DIRECT, true);
        return configuration;
    }

    @Override
    @NonNull
    protected Bundle saveConfiguration(@NonNull Bundle configuration) {
        super.saveConfiguration(configuration);
        configuration.putString(KEY_CALL_PHONE_NUMBER, mCallPhoneNumber);
        configuration.putBoolean(KEY_CALL_DIRECT, mCallDirect);
        return configuration;
    }

    @Override
    @NonNull
    protected ActionTriggerResult triggerInternal(@NonNull ActionTriggerCallbacks callbacks, Bundle actionInputData) {

        // Uri.encode escapes characters outside letters, digits and a few marks. For example "+1
        // 555#" becomes "tel:%2B1%20555%23", so '#' is not taken as a URI fragment.
        final Uri uri = Uri.parse("tel:" + Uri.encode(mCallPhoneNumber));

        final String action = mCallDirect
            ? Intent.ACTION_CALL
            : Intent.ACTION_DIAL;

        Intent intent = new Intent(action);
        intent.setData(uri);

        // The activity is launched through the callbacks rather than by the action itself.
        callbacks.startActivity(intent);

        // The toast text is formatted with the configured number, not with the encoded URI.
        final String resultText = mPlatformManager.getString(R.string.action_make_call_toast, mCallPhoneNumber);
        return new ActionTriggerResult(this, actionInputData, null, true, resultText);
    }

    @Override
    public ActionViewHolder onCreateViewHolder(ViewGroup parent) {
        return new MakeCallActionViewHolder(parent);
    }

    @Override
    public void onSelectContactActivityResult(Intent intent, Bundle extras) {
        // The base handling runs first. The picked number then overwrites only the stored number;
        // the direct flag is left as it was.
        super.onSelectContactActivityResult(intent, extras);

        // Get contact's phone number.
        final String contactPhoneNumber = extras.getString(ContactsContract.CommonDataKinds.Phone.NUMBER);
        PbLog.i(TAG, "onSelectContactActivityResult: contactPhoneNumber=" + contactPhoneNumber);
        mCallPhoneNumber = contactPhoneNumber;
    }

    //
    // Nested/Inner ...
    //

    public static class MakeCallActionViewHolder extends ActionViewHolder {

        /**
         * Both widget references are assigned in onBind and are only valid after it has run.
         */
        private EditText mEditTextCallPhoneNumber;
        private SwitchCompat mSwitchCallDirect;

        public MakeCallActionViewHolder(ViewGroup parent) {
            super(parent);
        }

        @NonNull
        @Override
        protected MakeCallAction getAction() {
            return (MakeCallAction)super.getAction();
        }

        @Override
        public void onBind(@NonNull ActionsAdapter adapter, @NonNull final LayoutInflater inflater, @NonNull final Action action, @NonNull final ActionUiCallbacks callbacks) {

            super.onBind(adapter, inflater, action, callbacks);

            final View contentView = inflateContent(inflater, R.layout.action_config_call);
            mEditTextCallPhoneNumber = (EditText) contentView.findViewById(R.id.numberEditText);
            mSwitchCallDirect = (SwitchCompat) contentView.findViewById(R.id.directSwitch);

            ImageButton selectContactImageButton = (ImageButton) contentView.findViewById(R.id.pickContact);
            // The current edits are saved before the contact picker opens, so an unsaved change to
            // the direct switch is kept when the picked number replaces the number field.
            selectContactImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionSave();
                    getAction().startSelectContactActivityForResult();
                }
            });

            // The widgets are filled from the action's fields, which reflects any number set
            // earlier by a contact pick.
            final MakeCallAction currentAction = getAction();
            mEditTextCallPhoneNumber.setText(currentAction.mCallPhoneNumber);
            mSwitchCallDirect.setChecked(currentAction.mCallDirect);
        }

        @Override
        protected boolean actionSave() {
            final MakeCallAction currentAction = getAction();
            // Widget state is copied into the action before the base save, so the base class sees
            // the updated values.
            currentAction.mCallPhoneNumber = mEditTextCallPhoneNumber.getText().toString();
            currentAction.mCallDirect = mSwitchCallDirect.isChecked();

            return super.actionSave();
        }

        @Override
        protected boolean actionValidate() {
            final String phoneNumber = mEditTextCallPhoneNumber.getText().toString();
            // A null or empty number is rejected with a toast before base validation runs; text
            // made only of spaces passes this check.
            if (PbStringUtils.isNullOrEmpty(phoneNumber)) {
                PbPlatformUtils.toastLong(getContext(), R.string.please_enter_a_phone_number);
                return false;
            }

            return super.actionValidate();
        }
    }

}
