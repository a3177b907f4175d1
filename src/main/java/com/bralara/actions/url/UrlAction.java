package com.bralara.actions.url;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.SwitchCompat;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bralara.actions.Action;
import com.bralara.actions.ActionsAdapter;
import com.bralara.actions.R;
import com.bralara.common.logging.PbLog;
import com.bralara.common.network.PbWebAddress;
import com.bralara.common.os.PbPlatformManager;
import com.bralara.common.os.PbPlatformUtils;
import com.bralara.common.util.PbStringUtils;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UrlAction defines a Action that allows one to launch a web browser session to a particular URL, when the Hive
 * Button is pressed, or make a URL request given a set of configurable parameters (ex. send device id and location).
 */
public class UrlAction extends Action {
    public static final String ID = "UrlAction";

    private static final String TAG = PbLog.TAG("UrlAction");

    /**
     * Key for the request URL string value.
     */
    private static final String KEY_REQUEST_URL = "RequestUrl";
    private static final String KEY_SEND_DEVICE_ID = "SendDeviceId";
    private static final String KEY_SEND_TRIGGER_TYPE = "SendTriggerType";
    private static final String KEY_SEND_LOCATION = "SendLocation";
    /**
     * Key for the launch browser indicator.
     */
    private static final String KEY_LAUNCH_BROWSER = "LaunchBrowser";

    /**
     * Shared by every urlRequest call. It is created on the first request from the context given
     * then, and reused after that.
     */
    private static RequestQueue sRequestQueue;

    private String mRequestUrl;
    private boolean mSendDeviceId;
    private boolean mSendTriggerType;
    private boolean mSendLocation;
    private boolean mLaunchBrowser;

    public UrlAction(PbPlatformManager platformManager) {
        super(platformManager, ID,
                R.string.action_url_title, R.string.action_url_subtitle,
                R.drawable.button_action_url,
                R.string.action_url_information);
    }

    /**
     * Loads the stored action values into this object.
     * 
     * @param settings The mapped key-value pairs of the latest settings stored for this action.
     * @return The supplied Bundle.
     */
    @NonNull
    @Override
    protected Bundle loadConfiguration(@NonNull final Bundle settings) {
        super.loadConfiguration(settings);
        // An empty default marks an unconfigured action. Triggering it then throws
        // IllegalArgumentException from the static buildUri.
        mRequestUrl = settings.getString(KEY_REQUEST_URL, "");
        // The three send flags default to on and browser launch defaults to off, so a fresh action
        // posts device id, trigger type and location to the URL.
        mSendDeviceId = settings.getBoolean(KEY_SEND_DEVICE_ID, true);
        mSendTriggerType = settings.getBoolean(KEY_SEND_TRIGGER_TYPE, true);
        mSendLocation = settings.getBoolean(KEY_SEND_LOCATION, true);
        mLaunchBrowser = settings.getBoolean(KEY_LAUNCH_BROWSER, false);
        return settings;
    }

    /**
     * Serializes all internal action settings to the supplied Bundle and
     * returns the supplied Bundle.
     * 
     * @param settings The Bundle to write the settings to.
     * @return The supplied Bundle, with any internal action settings added to
     *         it.
     */
    @NonNull
    @Override
    protected Bundle saveConfiguration(@NonNull final Bundle settings) {
        // These keys must match those read in loadConfiguration so a saved action reloads with the
        // same values.
        super.saveConfiguration(settings);
        settings.putString(KEY_REQUEST_URL, mRequestUrl);
        settings.putBoolean(KEY_SEND_DEVICE_ID, mSendDeviceId);
        settings.putBoolean(KEY_SEND_TRIGGER_TYPE, mSendTriggerType);
        settings.putBoolean(KEY_SEND_LOCATION, mSendLocation);
        settings.putBoolean(KEY_LAUNCH_BROWSER, mLaunchBrowser);
        return settings;
    }

    /**
     * Called when the {@link Action} is triggered. Either launches a browser on the configured URL or
     * sends a request to it.
     * 
     * @param callbacks A {@link ActionTriggerCallbacks} instance used to start activities and get the context.
     * @param extras    The optional extras used to build the request URL.
     * @return An {@link ActionTriggerResult} detailing the results of the trigger.
     */
    @NonNull
    @Override
    protected ActionTriggerResult triggerInternal(@NonNull final ActionTriggerCallbacks callbacks, final Bundle extras) {
        // The Uri is built before branching, so the browser and the background request carry the
        // same query parameters.
        Uri uri = buildUri(extras);
        // A browser session opens the URL itself. Otherwise urlRequest POSTs it with no callback,
        // so the server's answer is not reported here.
        if (mLaunchBrowser) {
            callbacks.startActivity(getBrowserIntent(uri));
        } else {
            // TODO: UrlAction how to provide UrlCallbacks back to UrlAction from here...
            urlRequest(callbacks.getContext(), uri, null);
        }
        String toast = mPlatformManager.getString(R.string.action_url_toast);
        // Success is always reported once the browser is started or the request is queued. It does
        // not wait for a server reply.
        return new ActionTriggerResult(this, extras, null, true, toast);
    }

    /**
     * Creates the {@link ActionViewHolder} used to configure this action.
     *
     * @param parent The parent {@link ViewGroup} that the {@link ActionViewHolder}'s {@link View} should be inflated into.
     * @return A non-null {@link ActionViewHolder} to use to represent the state of the {@link Action}.
     */
    @Override
    public ActionViewHolder onCreateViewHolder(final ViewGroup parent) {
        return new UrlActionViewHolder(parent);
    }

    /**
     * Builds and returns the configured Uri using the passed in Bundle of extras.
     * @param extrasReceived Extras received while being triggered. Device id, trigger type and location are
     * only included when enabled in the configuration of the action.
     * @return Uri configured for the server we'll hit and its extras.
     */
    public Uri buildUri(final Bundle extrasReceived) {
        PbLog.i(TAG, "buildUri(extras=" + PbPlatformUtils.toString(extrasReceived) + ")");

        // -1 and null mean "omit this parameter" to the static buildUri. A null extras Bundle
        // therefore yields the bare URL, and a real value of -1 is never sent.
        long deviceId = -1;
        int triggerType = -1;
        String latitudeLongitude = null;
        if (extrasReceived != null) {
            // Each flag gates reading its extra. A missing key falls back to the same sentinel.
            if (mSendDeviceId) {
               // Extract these values from intent extras here
                deviceId = extrasReceived.getLong("Action.EXTRA_DEVICE_ID", -1);
            }
            if (mSendTriggerType) {
                triggerType = extrasReceived.getInt("Action.EXTRA_TRIGGER_TYPE", -1);
            }
            if (mSendLocation ) {
                // Extract these values from intent extras here
                latitudeLongitude = extrasReceived.getString("Action.EXTRA_LATITUDE_LONGITUDE", null);
            }
        }

        Uri uri = buildUri(mRequestUrl, deviceId, triggerType, latitudeLongitude);
        return uri;
    }


    /**
     * Builds & returns Uri for a URL request. The arguments are appended to the url as query parameters:
     * d (device id in hex), t (trigger type) and ll (latitude,longitude).
     * @param url String representing the base url on the server you're trying to hit
     * @param deviceId -1 when device id not selected in configuration
     * @param triggerType -1 when trigger type not selected in configuration
     * @param latitudeLongitude null when location not selected in configuration
     * @return Configured Uri
     */
    public static Uri buildUri(final String url, final long deviceId, final int triggerType, final String latitudeLongitude) {
        // Rejects a null or empty URL, so a trigger before any URL is saved throws instead of
        // building a request.
        if (PbStringUtils.isNullOrEmpty(url)) throw new IllegalArgumentException("urlString must not be null");
        // appendQueryParameter adds after any query already in the configured URL and does not
        // replace existing keys.
        Uri.Builder uriBuilder = Uri.parse(new PbWebAddress(url).toString()).buildUpon();
        if (deviceId != -1) {
            // Long.toHexString treats the id as unsigned. 255 becomes d=ff, and -2 becomes
            // d=fffffffffffffffe.
            uriBuilder.appendQueryParameter("d", Long.toHexString(deviceId));
        }
        if (triggerType != -1) {
            uriBuilder.appendQueryParameter("t", String.valueOf(triggerType));
        }
        if (latitudeLongitude != null) {
            // The value is percent-encoded, so "12.3,-45.6" goes out as ll=12.3%2C-45.6.
            uriBuilder.appendQueryParameter("ll", latitudeLongitude);
        }
        Uri uri = uriBuilder.build();
        PbLog.i(TAG, "buildUri: uri=" + uri);
        return uri;
    }

    /**
     * Builds and returns an Intent which will launch a browser session on the passed in Uri.
     * @param uri Uri to launch the browser on
     * @return Intent which will launch a typical browser application
     */
    public Intent getBrowserIntent(Uri uri) {
       // Implicit ACTION_VIEW intent; the system chooses which app handles the Uri.
       return new Intent(Intent.ACTION_VIEW, uri);
    }


    /**
     * Launches user preferred browser that should end up attempting to pull up the configured URL in a browser session.
     */
    public void urlBrowse(ActionUiCallbacks callbacks) {
        // Extras come from the UI callbacks rather than a trigger, so the parameters included
        // depend on what those callbacks supply.
        Bundle extras = callbacks.getActionExtras();
        PbLog.i(TAG, "urlBrowse: extras=" + PbPlatformUtils.toString(extras));
        Uri uri = buildUri(extras);
        callbacks.startActivity(getBrowserIntent(uri));
    }


    /**
     * onResult is called only with (true, 200), for any response. The error path never calls it.
     */
    public interface UrlCallbacks {
        void onResult(final boolean success, final int statusCode);
    }

    public static void urlRequest(final Context context, final Uri uri, final UrlCallbacks callback) {
        // The result is "<http.agent>; <package> <version>", or just "<package> <version>" when
        // http.agent is unset or empty. "0.0.1" is passed as the version default.
        final String originalUserAgent =  System.getProperty("http.agent", null);
        String packageName = PbPlatformUtils.getPackageName(context);
        String version = PbPlatformUtils.getVersionName(context, "0.0.1");
        StringBuilder userAgent = new StringBuilder();
        if (!PbStringUtils.isNullOrEmpty(originalUserAgent)) {
            userAgent.append(originalUserAgent).append("; ");
        }
        userAgent.append(packageName).append(' ').append(version);
        urlRequest(context, uri, userAgent.toString(), callback);
    }

    public static Request<String> urlRequest(final Context context, final Uri uri, final String userAgent, final UrlCallbacks callback) {

        final JSONObject payload;
        // Every query parameter is also copied into the JSON body, always as strings. A single
        // value stays a string and a repeated key becomes an array: ?d=ff&t=2&t=3 gives
        // {"d":"ff","t":["2","3"]}. A URI without a query sends no body.
        final Set<String> params = uri.getQueryParameterNames();
        if (params != null && params.size() > 0) {
            payload = new JSONObject();
            for(String key : params) {
                List<String> keyValues = uri.getQueryParameters(key);
                Object value;
                if (keyValues.size() == 1) {
                    value = keyValues.get(0);
                } else {
                    JSONArray jsonArray = new JSONArray();
                    for(String keyValue : keyValues) {
                        jsonArray.put(keyValue);
                    }
                    value = jsonArray;
                }
                try {
                    payload.put(key, value);
                } catch (JSONException je) {

                }
            }
        } else {
            payload = null;
        }

        // The full URI is posted, so the parameters travel both in the query string and in the
        // body.
        Request<String> request = new StringRequest(Request.Method.POST, uri.toString(),
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Any response is reported as success with status code 200.
                    PbLog.i(TAG, "onResponse: response=" + PbStringUtils.quote(response));
                    if (callback != null) {
                        callback.onResult(true, 200);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Errors are logged and reported to the callback, if any.
                    PbLog.e(TAG, "onErrorResponse: error=" + error);
                    if (callback != null) {
                        callback.onResult(false, (error.networkResponse != null) ? error.networkResponse.statusCode : -1);
                    }
                }
            })
        {
            @Override
            public byte[] getBody() {
                try {
                    // The body is the JSON as UTF-8 bytes; returning null makes Volley write no
                    // body.
                    return payload == null ? null : payload.toString().getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    PbLog.e(TAG, "Unsupported Encoding while trying to get the bytes of payload using utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley's base getHeaders returns the immutable Collections.emptyMap(). Calling
                // put on it would throw, so a mutable HashMap replaces it.
                Map<String, String> headers = super.getHeaders();
                if (headers == null || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<>();
                }
                // Set last, so this value replaces any User-Agent already in the map.
                headers.put("User-Agent", userAgent);
                return headers;
            }
        };

        if (sRequestQueue == null) {
            sRequestQueue = Volley.newRequestQueue(context);
        }

        // The queued request is returned so a caller can cancel it.
        return sRequestQueue.add(request);

    }



    /**
     * {@link ActionViewHolder} used to configure a {@link UrlAction}.
     */
    public static class UrlActionViewHolder extends ActionViewHolder {
        private EditText mEditRequestUrl;
        private SwitchCompat mSwitchSendDeviceId;
        private SwitchCompat mSwitchSendTriggerType;
        private SwitchCompat mSwitchSendLocation;
        private SwitchCompat mSwitchLaunchBrowser;

        public UrlActionViewHolder(final ViewGroup parent) {
            super(parent);
        }


        @NonNull
        @Override
        protected UrlAction getAction() {
            return (UrlAction)super.getAction();
        }

        @Override
        public void onBind(
                @NonNull final ActionsAdapter adapter,
                @NonNull final LayoutInflater inflater,
                @NonNull final Action action,
                @NonNull final ActionUiCallbacks actionUiCallbacks) {
            super.onBind(adapter, inflater, action, actionUiCallbacks);

            final UrlAction urlAction = getAction();
            final View actionConfigurationView = inflateContent(inflater, R.layout.action_config_url);

            mEditRequestUrl = (EditText)actionConfigurationView.findViewById(R.id.editTextUrl);
            mSwitchSendDeviceId = (SwitchCompat)actionConfigurationView.findViewById(R.id.switchDeviceId);
            mSwitchSendTriggerType = (SwitchCompat)actionConfigurationView.findViewById(R.id.switchTriggerType);
            mSwitchSendLocation = (SwitchCompat)actionConfigurationView.findViewById(R.id.switchLocation);
            mSwitchLaunchBrowser = (SwitchCompat)actionConfigurationView.findViewById(R.id.switchLaunchBrowser);

            // The browser switch is hidden unless browser launch is already on. A long press on
            // the test button toggles it.
            mSwitchLaunchBrowser.setVisibility(urlAction.mLaunchBrowser ? View.VISIBLE : View.GONE);

            // Set up test button
            final Button buttonTest = (Button)actionConfigurationView.findViewById(R.id.buttonTest);
            buttonTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Validate and save come first, so the test browses the URL just typed. An
                    // invalid URL only shows a toast and nothing is saved.
                    if (UrlActionViewHolder.this.actionValidate()) {
                        UrlActionViewHolder.this.actionSave();
                        urlAction.urlBrowse(actionUiCallbacks);
                    }
                }
            });
            buttonTest.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Toggle visibility of the launch browser switch.
                    boolean visible = (mSwitchLaunchBrowser.getVisibility() == View.VISIBLE);
                    mSwitchLaunchBrowser.setVisibility(visible ? View.GONE : View.VISIBLE);
                    // Returning true consumes the long press so the click listener does not also
                    // run.
                    return true;
                }
            });

            // Set up text edit URL
            mEditRequestUrl.setText(urlAction.mRequestUrl);

            // Set the switches to match state of action
            mSwitchSendDeviceId.setChecked(urlAction.mSendDeviceId);
            mSwitchSendTriggerType.setChecked(urlAction.mSendTriggerType);
            mSwitchSendLocation.setChecked(urlAction.mSendLocation);
            mSwitchLaunchBrowser.setChecked(urlAction.mLaunchBrowser);

        }


        @Override
        protected boolean actionSave() {
            final UrlAction urlAction = getAction();
            // Stored exactly as typed, including surrounding spaces.
            urlAction.mRequestUrl = mEditRequestUrl.getText().toString();
            urlAction.mSendDeviceId = mSwitchSendDeviceId.isChecked();
            urlAction.mSendTriggerType = mSwitchSendTriggerType.isChecked();
            urlAction.mSendLocation = mSwitchSendLocation.isChecked();
            urlAction.mLaunchBrowser = mSwitchLaunchBrowser.isChecked();
            return super.actionSave();
        }


        @Override
        protected boolean actionValidate() {
            final String urlString = mEditRequestUrl.getText().toString();
            // matches() requires the whole string to be a web URL, so "example.com " with a
            // trailing space fails.
            if (!Patterns.WEB_URL.matcher(urlString).matches()) {
                PbPlatformUtils.toastLong(getContext(), R.string.please_enter_a_valid_url);
                return false;
            }
            return super.actionValidate();
        }
    }
}
