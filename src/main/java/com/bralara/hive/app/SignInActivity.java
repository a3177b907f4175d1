/*
 * Runs a two-step sign-in screen: the user enters an email address to have a verification code
 * requested, then enters that code to have it verified, after which LauncherActivity starts and
 * this activity finishes. Static factory methods turn an incoming link, or an email and code pair,
 * into an ACTION_VERIFY_CODE intent, which handleIntent picks up in onCreate or onNewIntent to
 * start verification directly. Both attempt methods share mPendingRequestTag, which is non-null
 * while a request runs and blocks a second one; the back button cancels it. The current step, the
 * pending tag and the keyboard state go into saved instance state, and a request pending at save
 * time is cancelled on restore rather than resumed.
 */
package com.bralara.hive.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralara.common.annotations.NonNullNonEmpty;
import com.bralara.common.app.KeyboardObserver;
import com.bralara.common.logging.PbLog;
import com.bralara.common.network.PbDataConnectionListener;
import com.bralara.common.network.PbDataConnectionManager;
import com.bralara.common.os.PbPlatformUtils;
import com.bralara.common.util.PbHtml;
import com.bralara.common.util.PbStringUtils;
import com.bralara.hive.PbHiveAuthManager;
import com.bralara.hive.data.RealmUserModel;

import io.realm.Realm;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A login screen that offers login via email and verification code.
 */
public class SignInActivity extends AbsHiveNotAuthenticatedAndSignedInActivity {
    // region - Constants
    private static final String TAG = PbLog.TAG(SignInActivity.class);

    /**
     * When the email field holds exactly this text, tapping the logo flips the debug flag and
     * clears the field instead of treating the text as an address.
     */
    private static final String DEBUG_KEY = "debug";
    /**
     * Applied to the email field through an InputFilter.LengthFilter, so typed or pasted text past
     * 42 characters is cut off.
     */
    private static final int EMAIL_ADDRESS_MAX_LENGTH = 42;
    /**
     * Only caps what the code field accepts; whether its submit button is enabled is decided
     * separately by PbHiveAuthManager.isValidVerificationCode.
     */
    private static final int VERIFICATION_CODE_LENGTH = 6;
    // endregion - Constants
    // region - Static Member Variables
    public static final String ACTION_VERIFY_CODE = "ACTION_VERIFY_CODE";
    /**
     * Extra keys read by handleIntent; both must be present for a verify intent to start
     * verification, otherwise the screen opens on its normal step.
     */
    public static final String EXTRA_EMAIL_ADDRESS = "EXTRA_EMAIL_ADDRESS";

    public static final String EXTRA_VERIFICATION_CODE = "EXTRA_VERIFICATION_CODE";
    /**
     * The ordinal of the current step is written to saved state, so reordering these constants
     * would restore a different step after recreation.
     */
    private enum SignInStep {
        RequestCode, VerifyCode
    }

    //endregion - Static Member Variables
    // region - Member Variables
    private SignInStep mCurrentSignInStep;
    private TextInputEditText mSignInRequestEmailTextView;
    private Button mSignInRequestSubmitButton;
    private View mSignInRequestFormView;
    /**
     * Tag of the in-flight auth request, or null when idle; every callback below resets it to
     * null, and both attempt methods refuse to start while it is set.
     */
    private String mPendingRequestTag;
    /**
     * Spinner shown while mPendingRequestTag is set; the callbacks and onBackPressed hide it.
     */
    private View mProgressView;
    private TextInputEditText mSignInVerifyCodeTextView;
    private Button mSignInVerifySubmitButton;
    private View mSignInVerifyFormView;
    //endregion - Member Variables

    //region - Construction
    @Override
    protected String getSubTag() {
        return TAG;
    }

    /**
     * Builds the expected host by reversing the dot-separated package name, e.g. package x.y.z
     * gives host z.y.x; returns null when the intent carries no data or the link matches no known
     * form.
     */
    public static Intent createActionVerifyCodeIntent(final @NonNull Context context, Intent intentIn) {
        Uri intentInData = intentIn.getData();
        PbLog.v(TAG, "createActionVerifyCodeIntent: intentInData=" + intentInData);
        if (intentInData != null) {
            String packageName = PbPlatformUtils.getPackageName(context);
            List<String> packageNameParts = Arrays.asList(packageName.split("\\."));
            Collections.reverse(packageNameParts);
            String packageNameWithPartsReversed = TextUtils.join(".", packageNameParts);
            String scheme = intentInData.getScheme();
            String host = intentInData.getHost();
            switch (scheme){
                case "http":
                    // The host is compared case-insensitively, and only the path /verify is
                    // accepted; any other path falls through to break and ends in null.
                    if (host.equalsIgnoreCase(packageNameWithPartsReversed)) {
                        String path = intentInData.getPath();
                        switch (path) {
                            case "/verify":
                                return createActionVerifyCodeIntent(context, intentInData);
                        }
                    }
                    break;
                // The two custom schemes ignore the path and match on the host verify alone,
                // reading email and code from the query.
                case "bralara":
                case "pebblebeestone":
                   switch (host) {
                       case "verify":
                           return createActionVerifyCodeIntent(context, intentInData);
                   }
                    break;
            }
        }
        return null;
    }

    /**
     * A missing email or code query parameter comes back as null and is simply left out of the
     * extras.
     */
    public static Intent createActionVerifyCodeIntent(final @NonNull Context context, Uri dataIn) {
        String emailAddress = dataIn.getQueryParameter("email");
        String verificationCode = dataIn.getQueryParameter("code");
        return createActionVerifyCodeIntent(context, emailAddress, verificationCode);
    }

    /**
     * The action is what handleIntent switches on, so an intent built here without it would be
     * ignored.
     */
    public static Intent createActionVerifyCodeIntent(final @NonNull Context context, String emailAddress, String verificationCode) {
        Intent intent = createIntent(context, createExtras(emailAddress, verificationCode));
        intent.setAction(ACTION_VERIFY_CODE);
        return intent;
    }

    private static Bundle createExtras(String emailAddress, String verificationCode) {
        Bundle extras = new Bundle();
        if (emailAddress != null) {
            extras.putString(EXTRA_EMAIL_ADDRESS, emailAddress);
        }
        if (verificationCode != null) {
            extras.putString(EXTRA_VERIFICATION_CODE, verificationCode);
        }
        // Returns null when neither value is given; createIntent then adds no extras and
        // handleIntent treats the intent as not handled.
        return extras.isEmpty() ? null : extras;
    }

    private static Intent createIntent(final @NonNull Context context, Bundle extrasIn) {
        Intent result = new Intent(context, SignInActivity.class);
        if (extrasIn != null) {
            result.putExtras(extrasIn);
        }
        return result;
    }
    //endregion - Construction
    //region - Overrides
    @SuppressWarnings("unused")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PbLog.v(TAG, "+onCreate()");
        super.onCreate(savedInstanceState);

        initializeViews();

        // Stays false on restore, so the restored step is redrawn; on a cold start a started
        // verify attempt has already shown VerifyCode, so showStep is skipped then.
        boolean isIntentHandled = false;
        boolean showKeyboard = false;
        if (savedInstanceState == null) {
            // Cold load
            mCurrentSignInStep = SignInStep.RequestCode;
            Intent intent = getIntent();
            isIntentHandled = handleIntent(intent);
        } else {
            // Restoring
            // The callbacks of a request started before the restore belong to the old instance, so
            // that request is cancelled and no tag is kept.
            String pendingRequestTag =  savedInstanceState.getString("mPendingRequestTag");
            if (pendingRequestTag != null) {
                mHttpManager.requestCancel(pendingRequestTag);
            }
            // Falls back to RequestCode when the key is absent; the stored ordinal indexes
            // SignInStep.values().
            mCurrentSignInStep = SignInStep.values()[savedInstanceState.getInt("mCurrentSignInStep", SignInStep.RequestCode.ordinal())];
            // Stays false on a cold start, so the first showStep call hides the soft keyboard.
            showKeyboard =  savedInstanceState.getBoolean("showKeyboard");
        }
        if (!isIntentHandled) {
            showStep(mCurrentSignInStep, showKeyboard);
        }
        PbLog.v(TAG, "-onCreate()");
    }


    @SuppressWarnings("UnusedParameters")
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        PbLog.v(TAG, "+onSaveInstanceState(outState=" + PbPlatformUtils.toString(outState) + ')');
        super.onSaveInstanceState(outState);
        // The saved tag is used only to cancel that request when the activity is restored.
        outState.putString("mPendingRequestTag", mPendingRequestTag);
        outState.putInt("mCurrentSignInStep", mCurrentSignInStep.ordinal());
        // Records whether the keyboard is up now, so the restored step can reopen it.
        outState.putBoolean("showKeyboard", isKeyboardExpanded());
        PbLog.v(TAG, "-onSaveInstanceState(outState=" + PbPlatformUtils.toString(outState) + ')');
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        PbLog.v(TAG, "+onConfigurationChanged(newConfig=" + newConfig + ')');
        super.onConfigurationChanged(newConfig);
        PbLog.v(TAG, "-onConfigurationChanged(newConfig=" + newConfig + ')');
    }

    @Override
    protected void onNewIntent(Intent intent) {
        PbLog.v(TAG, "+onNewIntent(intent=" + PbPlatformUtils.toString(intent) + ')');
        super.onNewIntent(intent);
        // The result is ignored here; when the intent is not a usable verify intent, the current
        // step and fields stay as they are.
        handleIntent(intent);
        PbLog.v(TAG, "-onNewIntent(intent=" + PbPlatformUtils.toString(intent) + ')');
    }

    /**
     * Returns true only when a verify request was actually started; false for a missing action,
     * other actions, missing extras, a pending request, or an existing signed-in user.
     */
    private boolean handleIntent(Intent intent) {
        boolean isIntentHandled = false;
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case ACTION_VERIFY_CODE:
                        Bundle extras = intent.getExtras();
                        if (extras != null) {
                            String emailAddress = extras.getString(EXTRA_EMAIL_ADDRESS, null);
                            String verifyCode = extras.getString(EXTRA_VERIFICATION_CODE, null);
                            // A link with only one of the two values is ignored rather than
                            // filling in part of the form.
                            if ((emailAddress != null) && (verifyCode != null)) {
                                boolean didStart = attemptVerifyUserVerificationCode(emailAddress, verifyCode);
                                isIntentHandled = didStart;
                            }
                        }
                        break;
                }
            }
        }
        return isIntentHandled;
    }

    /**
     * Looks up a user already authenticated with this address and tries to sign them in; returns
     * true after starting LauncherActivity, and false when there is no Realm instance or sign-in
     * fails.
     */
    private boolean startLauncherActivityAndFinishIfCanSignInByEmailAddress(@NonNullNonEmpty String emailAddress) {
        //If a user with this email address is already authenticated on this device, sign them in
        //and start the LauncherActivity instead of requesting a new code.
        if (mHiveManagerRealmActivityMainThreadInstance == null) {
            return false;
        } else {
            RealmUserModel realmUserModel = mAuthManager.getAuthenticatedAndSignedInUserByEmailAddress(mHiveManagerRealmActivityMainThreadInstance, emailAddress);
            if (mAuthManager.signIn(realmUserModel)) {
                PbPlatformUtils.toastLong(this, R.string.already_verified_loading_app);
                LauncherActivity.startLauncherActivityAndFinish(SignInActivity.this);
                return true;
            }
        }
        return false;
    }

    private void initializeViews() {
        // The layout must be set before any findViewById below, or every lookup would return null.
        setContentView(R.layout.activity_sign_in);

        //Initialize the Bralara link-to website in the footer.
        final Uri uriFooter = Uri.parse(getString(R.string.sign_in_footer_url));

        //Open the footer URL when the footer is tapped.
        LinearLayout textFooterLinearLayout = (LinearLayout) findViewById(R.id.textFooter);
        textFooterLinearLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
              Intent intent = new Intent(Intent.ACTION_VIEW, uriFooter);
                startActivity(intent);
            }
        });
        //Inject the Bralara URL into the TextView which has embedded HTML content.
        TextView textFooter2 = (TextView) findViewById(R.id.textFooter2);
        // The footer URL is passed as the format argument of the footer string, and the resulting
        // HTML is made clickable through LinkMovementMethod.
        String footerText = getString(R.string.sign_in_footer2, uriFooter);
        CharSequence charSequence = PbHtml.fromHtml(footerText);
        textFooter2.setText(charSequence);
        textFooter2.setMovementMethod(LinkMovementMethod.getInstance());

        // Sets up the helper that clears edit-text focus when the area with id touch_outside is
        // touched.
        PbPlatformUtils.initializeClearEditTextFocusOnTouchOutside(this, R.id.touch_outside);

        final ImageView signInLogoImageView = (ImageView) findViewById(R.id.signin_logo);
        // Hidden toggle: each tap with the debug text in the email field inverts the stored flag,
        // and clearing the field afterwards means the next tap does nothing until the text is
        // typed again.
        signInLogoImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (DEBUG_KEY.equals(mSignInRequestEmailTextView.getText().toString())) {
                    boolean isDebugEnabled = getIsDebugEnabled();
                    isDebugEnabled = !isDebugEnabled;
                    setIsDebugEnabled(isDebugEnabled);
                    mSignInRequestEmailTextView.setText(null);
                }
            }
        });

        // Set up the login form.
        mSignInRequestFormView = findViewById(R.id.signin_request_form);
        mSignInRequestEmailTextView = (TextInputEditText) findViewById(R.id.signin_request_email);
        mSignInRequestEmailTextView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(EMAIL_ADDRESS_MAX_LENGTH)});
        // The watchers refer to the submit buttons, which are looked up further down, so no text
        // may be set on the fields between adding a watcher and assigning its button.
        mSignInRequestEmailTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                //Enable submitting only for a valid email address
                final String emailAddress = editable.toString();
                boolean valid = PbHiveAuthManager.isValidEmailAddress(emailAddress);
                mSignInRequestSubmitButton.setEnabled(valid);
            }
        });
        mSignInRequestEmailTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Reacts to the IME Done action, or to a raw Enter key-down that is not a repeat;
                // in either case the event is consumed, even when only a toast is shown.
                if ((id == EditorInfo.IME_ACTION_DONE) || (id == EditorInfo.IME_NULL
                        && keyEvent.getRepeatCount() == 0
                        && keyEvent.getAction() == KeyEvent.ACTION_DOWN
                        && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // The button's enabled state, kept by the TextWatcher, serves as the validity
                    // check, so keyboard submit and button submit follow the same rule.
                    if (mSignInRequestSubmitButton.isEnabled()) {
                        attemptRequestUserVerificationCode();
                    } else {
                        PbPlatformUtils.toastLong(SignInActivity.this, R.string.please_enter_a_valid_email_address);
                    }
                    return true;
                }
                return false;
            }
        });

        mSignInRequestSubmitButton = (Button) findViewById(R.id.signin_request_submit);
        mSignInRequestSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRequestUserVerificationCode();
            }
        });

        //If we have a URL for the facebook sign in page, initialize the signin_request_facebook_button Button
        Button facebookButton = (Button) findViewById(R.id.signin_request_facebook_button);
        final String urlFacebookMigration = getString(R.string.facebook_migration_url);
        // With an empty or missing URL string the button is hidden and never gets a click
        // listener.
        if (PbStringUtils.isNullOrEmpty(urlFacebookMigration)) {
            facebookButton.setVisibility(View.GONE);
        } else {
            facebookButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    final Uri uriMigration = Uri.parse(urlFacebookMigration);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uriMigration);
                    startActivity(intent);
                }
            });
        }

        mSignInVerifyFormView = findViewById(R.id.signin_verify_form);
        mSignInVerifyCodeTextView = (TextInputEditText) findViewById(R.id.signin_verify_code);
        // Same pattern as the email field: a length cap here, while the TextWatcher below decides
        // whether submitting is allowed.
        mSignInVerifyCodeTextView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(VERIFICATION_CODE_LENGTH)});

        mSignInVerifyCodeTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                final String verificationCode = editable.toString();
                boolean valid = PbHiveAuthManager.isValidVerificationCode(verificationCode);
                mSignInVerifySubmitButton.setEnabled(valid);
            }
        });
        mSignInVerifyCodeTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if ((id == EditorInfo.IME_ACTION_DONE) || (id == EditorInfo.IME_NULL
                        && keyEvent.getRepeatCount() == 0
                        && keyEvent.getAction() == KeyEvent.ACTION_DOWN
                        && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (mSignInVerifySubmitButton.isEnabled()) {
                        attemptVerifyUserVerificationCode();
                    } else {
                        PbPlatformUtils.toastLong(SignInActivity.this, R.string.please_enter_a_valid_activation_code);
                    }
                    return true;
                }
                return false;
            }
        });
        mSignInVerifySubmitButton = (Button) findViewById(R.id.signin_verify_submit);
        mSignInVerifySubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptVerifyUserVerificationCode();
            }
        });
        Button verifyRetry = (Button) findViewById(R.id.signin_verify_retry);
        verifyRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Goes back to the email step without clearing either field and keeps the current
               // keyboard state.
               showStep(SignInStep.RequestCode);
            }
        });

        mProgressView = findViewById(R.id.signin_progress);

    }

    @Override
    public void onBackPressed() {
        // Back first cancels a pending request and hides the spinner, then steps from VerifyCode
        // back to RequestCode, and only otherwise leaves the screen.
        if (mPendingRequestTag != null) {
            mHttpManager.requestCancel(mPendingRequestTag);
            mPendingRequestTag = null;
            PbPlatformUtils.setVisibility(mProgressView, false);
        } else if (mCurrentSignInStep == SignInStep.VerifyCode) {
            showStep(SignInStep.RequestCode);
        } else {
            super.onBackPressed();
        }
    }

    private boolean isKeyboardExpanded() {
        // Passes mProgressView as the view KeyboardObserver uses to judge whether the soft
        // keyboard is expanded.
        return KeyboardObserver.isKeyboardExpanded(mProgressView);
    }

    //region - Code Request

    private String getRequestEmailAddress() {
        return mSignInRequestEmailTextView.getText().toString();
    }


    private boolean attemptRequestUserVerificationCode() {
        String emailAddress = getRequestEmailAddress();
        return attemptRequestUserVerificationCode(emailAddress);

    }
        /**
         * Returns false without sending anything while a request is pending or when an existing
         * user was signed in instead; otherwise returns true after handing the request to
         * mAuthManager.
         */
        private boolean attemptRequestUserVerificationCode(String emailAddress) {
        if (mPendingRequestTag != null) {
            return false;
        }
        if (startLauncherActivityAndFinishIfCanSignInByEmailAddress(emailAddress)) {
            return false;
        }

        // Setting the text also runs the TextWatcher, so the submit button's enabled state follows
        // this address.
        mSignInRequestEmailTextView.setText(emailAddress);
        // Clears any code from an earlier attempt so it cannot be submitted against the new
        // request.
        mSignInVerifyCodeTextView.setText(null);

        showStep(SignInStep.RequestCode);
        // Show a progress spinner, and request a verification code.
        mPendingRequestTag = mAuthManager.requestUserVerificationCode(emailAddress, new PbHiveAuthManager.RequestUserVerificationCodeCallbacks() {
            @Override
            public void onInvalidEmailAddress(String emailAddress) {
                mPendingRequestTag = null;
                PbPlatformUtils.setVisibility(mProgressView, false);
                mSignInRequestEmailTextView.setError(getString(R.string.please_enter_a_valid_email_address));
                mSignInRequestEmailTextView.requestFocus();
            }
            @Override
            public void onSuccess(String emailAddress) {
                mPendingRequestTag = null;
                PbPlatformUtils.setVisibility(mProgressView, false);
                showStep(SignInStep.VerifyCode);
            }
            @Override
            public void onError(String emailAddress, PbDataConnectionManager.ConnectionState connectionState, PbDataConnectionListener.PbDataConnectionInfo dataConnectionInfo) {
                mPendingRequestTag = null;
                PbPlatformUtils.setVisibility(mProgressView, false);
                int resId = R.string.activation_request_failed_try_again;
                // Any connection state other than OK shows the waiting-on-network message instead
                // of the generic retry message.
                if (connectionState != PbDataConnectionManager.ConnectionState.OK) {
                    resId = R.string.waiting_on_network;
                }
                PbPlatformUtils.toastLong(SignInActivity.this, resId);
            }
        });
        // The spinner is shown only when the auth manager handed back a non-null tag.
        PbPlatformUtils.setVisibility(mProgressView, mPendingRequestTag != null);
        return true;
    }

    private boolean attemptVerifyUserVerificationCode() {
        String emailAddress = getRequestEmailAddress();
        String verificationCode = mSignInVerifyCodeTextView.getText().toString();
        return attemptVerifyUserVerificationCode(emailAddress, verificationCode);
    }
    //Attempt to sign in, given an email address + code.
    //The related UI fields will be populated with these properties.
    private boolean attemptVerifyUserVerificationCode(String emailAddress, String verificationCode) {
        // A second verify or request while one is in flight is dropped, and the false result tells
        // handleIntent that nothing started.
        if (mPendingRequestTag != null) {
            return false;
        }

        if (startLauncherActivityAndFinishIfCanSignInByEmailAddress(emailAddress)) {
            return false;
        }

        // Fills both fields with the given values, which matters when they come from a link rather
        // than from typing; the TextWatchers update the buttons to match.
        mSignInRequestEmailTextView.setText(emailAddress);
        mSignInVerifyCodeTextView.setText(verificationCode);

        // Switches to the verify form before the request starts, so the callbacks below act on the
        // visible form.
        showStep(SignInStep.VerifyCode);


        // Show a progress spinner, and request verification of the code.
        mPendingRequestTag = mAuthManager.requestVerifyUserVerificationCode(emailAddress, verificationCode, new PbHiveAuthManager.RequestVerifyUserVerificationCodeCallbacks() {
            @Override
            public void onInvalidEmailAddress(String emailAddress) {
                mPendingRequestTag = null;
                PbPlatformUtils.setVisibility(mProgressView, false);
                mSignInRequestEmailTextView.setError(getString(R.string.please_enter_a_valid_email_address));
                // An address rejected during verification sends the user back to the email step,
                // with the error shown on that field.
                showStep(SignInStep.RequestCode);
            }
            @Override
            public void onInvalidVerificationCode(String verificationCode) {
                mPendingRequestTag = null;
                PbPlatformUtils.setVisibility(mProgressView, false);
                mSignInVerifyCodeTextView.setError(getString(R.string.activation_code_not_valid_try_again));
                mSignInVerifyCodeTextView.requestFocus();
            }
            @Override
            public void onSuccess(@NonNull Realm realm, @NonNull RealmUserModel realmUser) {
                mPendingRequestTag = null;
                PbPlatformUtils.setVisibility(mProgressView, false);
                LauncherActivity.startLauncherActivityAndFinish(SignInActivity.this);
            }
            @Override
            public void onError(String emailAddress, PbDataConnectionManager.ConnectionState connectionState, PbDataConnectionListener.PbDataConnectionInfo dataConnectionInfo, int errorCode, String errorMessage) {
                mPendingRequestTag = null;
                PbPlatformUtils.setVisibility(mProgressView, false);
                // Selecting the whole code lets the next typed code replace it directly.
                mSignInVerifyCodeTextView.selectAll();
                int resId = R.string.activation_request_failed_try_again;
                if (connectionState != PbDataConnectionManager.ConnectionState.OK) {
                    resId = R.string.waiting_on_network;
                }
                PbPlatformUtils.toastLong(SignInActivity.this, resId);
            }
        });
        // As in the request path, the spinner depends only on whether a tag was returned.
        PbPlatformUtils.setVisibility(mProgressView, mPendingRequestTag != null);
        return true;
    }

    /**
     * Keeps whatever keyboard state is current while switching forms.
     */
    private void showStep(SignInStep signInStep) {
        showStep(signInStep, isKeyboardExpanded());
    }

    /**
     * Records the step, shows only its form, then focuses that form's field and shows or hides the
     * soft keyboard according to showKeyboard.
     */
    private void showStep(SignInStep signInStep, boolean showKeyboard) {
        mCurrentSignInStep = signInStep;
        PbPlatformUtils.setVisibility(mSignInRequestFormView, signInStep == SignInStep.RequestCode);
        PbPlatformUtils.setVisibility(mSignInVerifyFormView, signInStep == SignInStep.VerifyCode);
        View view  = null;
        switch (signInStep) {
            case RequestCode:
                view = mSignInRequestEmailTextView;
                break;
            case VerifyCode:
                view = mSignInVerifyCodeTextView;
                break;
        }
        // Each of the two steps sets a view, so this guard only matters if a step without a case
        // is added.
        if (view != null) {
            // Setting focusable in touch mode before requestFocus lets the field take focus even
            // when the screen is in touch mode.
            PbPlatformUtils.showSoftInput(view, showKeyboard);
            view.setFocusableInTouchMode(true);
            view.requestFocus();
        }
    }
    //endregion - Code Request
    //endregion - Overrides
}
