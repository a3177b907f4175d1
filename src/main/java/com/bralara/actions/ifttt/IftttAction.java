/*
 * Reports a device trigger by POSTing to a triggers endpoint whose path carries the device model
 * number, device id and trigger type, and lets the user open the IFTTT service page.
 * triggerInternal checks the three extras, fires iftttCall with no callback and returns success at
 * once, before any response arrives. iftttCall builds the URL and a User-Agent and queues a Volley
 * request on one RequestQueue shared by the whole process. The nested view holder refuses
 * validation until the action extras mark the user as verified, showing a single-button prompt
 * otherwise. onActionPromptSingleButtonResult answers such a prompt by opening the service page
 * through iftttConfigure.
 */
package com.bralara.actions.ifttt;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bralara.actions.Action;
import com.bralara.actions.R;
import com.bralara.common.logging.PbLog;
import com.bralara.common.network.PbWebAddress;
import com.bralara.common.os.PbPlatformManager;
import com.bralara.common.os.PbPlatformUtils;
import com.bralara.common.util.PbStringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * IftttAction posts device trigger events to the triggers API for use with IFTTT.
 */
public class IftttAction extends Action {
    public static final String ID = "IftttAction";
    private static final String TAG = PbLog.TAG("IftttAction");
    /**
     * Base URL for the POST; it passes through PbWebAddress.onServerSetting before the three path
     * segments are appended in iftttCall.
     */
    private static final String HTTP_API_BRALARA_COM_v1_IFTTT_TRIGGERS = "https://api.tags.example/v1/log/triggers/";
    /**
     * Name/value pairs that getHeaders copies onto every request; each inner array must hold
     * exactly two entries, name first.
     */
    private static final String[][] API_HEADERS = new String[][]{
            {"PB-Dev-Key", "YOUR_DEV_KEY"},
    };
    private static final String INTERNAL_KEY_STATUS_CODE = "IfttAction.response.statusCode";
    public static final String EXTRA_USER_IFTTT_VERIFIED = "IftttAction.EXTRA_USER_IFTTT_VERIFIED";
    public static final String HTTP_IFTTT_COM_BRALARA = "https://ifttt.com/example_tags";
    /**
     * Created lazily by getRequestQueue and then reused for every call in the process.
     */
    private static RequestQueue sRequestQueue;

    public IftttAction(@NonNull final PbPlatformManager platformManager) {
        super(platformManager, ID,
                R.string.action_ifttt_title, R.string.action_ifttt_subtitle,
                R.drawable.button_action_ifttt, R.string.action_ifttt_information);
    }


    @Override
    @NonNull
    protected ActionTriggerResult triggerInternal(@NonNull ActionTriggerCallbacks callbacks, Bundle extras) {
        // -1 is the sentinel for a missing extra, so a real value of -1 is rejected as well.
        long deviceId = -1;
        int deviceModelNumber = -1;
        int triggerType = -1;
        if (extras != null) {
            deviceId = extras.getLong("Action.EXTRA_DEVICE_ID", -1);
            deviceModelNumber = extras.getInt("Action.EXTRA_DEVICE_MODEL_NUMBER", -1);
            triggerType = extras.getInt("Action.EXTRA_TRIGGER_TYPE", -1);
        }
        // All three extras are required; a null extras Bundle leaves every value at -1 and also
        // ends here.
        if (deviceId == -1 || deviceModelNumber == -1 || triggerType == -1) {
            throw new IllegalArgumentException("IftttAction.trigger(...) missing extras EXTRA_DEVICE_ID, EXTRA_DEVICE_MODEL_NUMBER, and EXTRA_TRIGGER_TYPE");
        }

        // The null callback means the request's outcome is only logged; the toast message below
        // does not depend on it.
        iftttCall(callbacks.getContext(), deviceId, deviceModelNumber, triggerType, null);

        final String message = mPlatformManager.getString(R.string.action_ifttt_toast);
        return new ActionTriggerResult(this, extras, null, true, message);
    }

    @Override
    public ActionViewHolder onCreateViewHolder(ViewGroup parent) {
        return new IftttActionViewHolder(parent);
    }

    @Override
    public boolean onActionPromptSingleButtonResult(ActionUiCallbacks callbacks) {
        // Returning true after opening the page reports the prompt result as handled.
        iftttConfigure(callbacks);
        return true;
    }

    /**
     * Opens the IFTTT service page so that the user can configure it.
     */
    public static void iftttConfigure(ActionUiCallbacks callbacks) {
        // Starting the activity goes through the callbacks, so no Context is needed here.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(HTTP_IFTTT_COM_BRALARA));
        callbacks.startActivity(intent);
    }

    /**
     * Builds the trigger URL and User-Agent and enqueues an asynchronous POST; the method returns
     * before the request completes, and the callback, when non-null, gets the outcome on a later
     * Volley delivery.
     */
    public static void iftttCall(final Context context, final long deviceId, final int deviceModelNumber, final int triggerTypeOrdinal, final IftttCallbacks callback) {
        // Falls back to null when the system property is unset, which the check below treats like
        // an empty agent.
        String defaultUserAgent = System.getProperty("http.agent", null);
        String packageName = PbPlatformUtils.getPackageName(context);
        String version = PbPlatformUtils.getVersionName(context, "0.0.1");

        // Append the app's package name and version to the default User-Agent
        StringBuilder agentBuilder = new StringBuilder();
        // With a default agent "A", package "com.x" and version "1.2" the result is "A; com.x
        // 1.2"; without one it is just "com.x 1.2".
        if (!PbStringUtils.isNullOrEmpty(defaultUserAgent)) {
            agentBuilder.append(defaultUserAgent);
            agentBuilder.append("; ");
        }
        agentBuilder.append(packageName);
        agentBuilder.append(' ');
        agentBuilder.append(version);
        final String userAgent = agentBuilder.toString();
        // Path segments are model number in decimal, device id as lowercase hex zero-padded to 12
        // digits, and trigger type in decimal; model 3, id 255, type 1 gives
        // ".../3/0000000000ff/1". Ids needing more than 12 hex digits widen the segment rather
        // than being cut.
        final Uri uri = Uri.parse(PbWebAddress.onServerSetting(HTTP_API_BRALARA_COM_v1_IFTTT_TRIGGERS)).buildUpon()
                .appendPath(String.format(Locale.US, "%d", deviceModelNumber))
                .appendPath(String.format(Locale.US, "%012x", deviceId))
                .appendPath(String.format(Locale.US, "%d", triggerTypeOrdinal))
                .build();
        final String url = uri.toString();
        // Any successful response is reported to the callback as status 200; the body is only
        // logged.
        final Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                PbLog.i(TAG, "onResponse: response=" + PbStringUtils.quote(response));
                if (callback != null) {
                    callback.onResult(true, 200);
                }
            }
        };
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are logged and reported to the callback, if any.
                PbLog.e(TAG, "onErrorResponse: error=" + error);
                if (callback != null) {
                    // Reports the HTTP status when the server answered, or -1 when no response
                    // exists, such as on a timeout or lost connection.
                    callback.onResult(false, (error.networkResponse != null) ? error.networkResponse.statusCode : -1);
                }
            }
        };
        // Request a string response from the provided URL.
        final StringRequest request = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();
                // Volley's base getHeaders returns an immutable empty map, so it is replaced with
                // a HashMap before the puts below.
                if ((headers == null) || headers.equals(Collections.emptyMap())) {
                    headers = new HashMap<>();
                }
                // Add additional requisite headers for our service's API
                for (String[] headerPair : API_HEADERS) {
                    headers.put(headerPair[0], headerPair[1]);
                }
                // Set last, so it replaces any User-Agent that API_HEADERS or the base headers
                // supplied.
                headers.put("User-Agent", userAgent);
                return headers;
            }
        };

        // Add the request to the RequestQueue.
        getRequestQueue(context).add(request);
    }

    /**
     * Synchronized so that concurrent first calls create only one queue; the application context
     * keeps the queue from holding on to an Activity.
     */
    private static synchronized RequestQueue getRequestQueue(final Context context) {
        if (sRequestQueue == null) {
            sRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return sRequestQueue;
    }

    public static class IftttActionViewHolder extends ActionViewHolder {
        private static final String TAG = PbLog.TAG("IftttActionViewHolder");

        public IftttActionViewHolder(@NonNull final ViewGroup parent) {
            super(parent);
        }

        @Override
        @NonNull
        protected IftttAction getAction() {
            return (IftttAction) super.getAction();
        }

        @Override
        protected boolean actionValidate() {
            Bundle extras = mActionUiCallbacks.getActionExtras();
            // A missing Bundle or a missing flag both count as not verified.
            boolean userIftttVerified = (extras != null) && extras.getBoolean(IftttAction.EXTRA_USER_IFTTT_VERIFIED);
            if (!userIftttVerified) {
                final String actionId = getAction().getId();
                final Context context = getContext();
                final String title = context.getString(R.string.action_ifttt_not_verified_title);
                final String message = context.getString(R.string.action_ifttt_not_verified_message);
                final String buttonText = context.getString(android.R.string.ok);
                // The prompt carries the action id; when its button result comes back,
                // onActionPromptSingleButtonResult opens the service page.
                mActionUiCallbacks.showActionPromptSingleButton(actionId, title, message, buttonText);
                return false;
            }
            // Only a verified user reaches the base class checks.
            return super.actionValidate();
        }
    }

    /**
     * IftttCallbacks receives the result of an iftttCall.
     */
    public interface IftttCallbacks {
        /**
         * Called with the result of the call.
         */
        void onResult(boolean success, int statusCode);
    }
}
