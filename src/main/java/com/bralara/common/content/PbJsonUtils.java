package com.bralara.common.content;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.bralara.common.logging.PbLog;
import com.bralara.common.util.PbStringUtils;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class which provides static methods for {@link JSONObject}-related processing.
 *
 */
public class PbJsonUtils {
    private static final String logTag = PbLog.TAG("PbJsonUtils");
    
    /**
     * Only static helpers, so this class is not meant to be instantiated.
     */
    private PbJsonUtils() { }
    
    // ------------------------------------------------------------------------------------------------------------------------------
    // JSONObject Helpers
    // ------------------------------------------------------------------------------------------------------------------------------
    
    /**
     * Calls {@link JSONObject#optJSONObject(String)} if <code>jsonObj</code> is not null, returning 
     * the result if not null, and a new, empty {@link JSONObject} (never null) otherwise.
     *
     * @param jsonObj The {@link JSONObject} which may contain an object with the given <code>key</code>.
     * @param key The key to search for within <code>jsonObj</code>.
     * @return The {@link JSONObject} associated with <code>key</code>, if found; otherwise, a new {@link JSONObject}.
     */
    public static JSONObject optJSONObject(JSONObject jsonObj, @NonNull String key) {
        // A fresh empty object is returned on a miss, so changes made to it are not stored back
        // into jsonObj.
        return optJSONObject(jsonObj, key, new JSONObject());
    }

    /**
     * Calls {@link JSONObject#optJSONObject(String)} if <code>jsonObj</code> is not null, returning 
     * the result if not null, and <code>defaultObj</code> otherwise.
     *
     * @param jsonObj The {@link JSONObject} which may contain an object with the given <code>key</code>.
     * @param key The key to search for within <code>jsonObj</code>.
     * @param defaultObj The {@link JSONObject} return if <code>key</code> is not found.
     * @return The {@link JSONObject} associated with <code>key</code>, if found; otherwise, the given
     * <code>defaultObj</code>.
     */
    public static JSONObject optJSONObject(JSONObject jsonObj, @NonNull String key, JSONObject defaultObj) {
        // optJSONObject also returns null when the key holds a non-object value, such as a string,
        // so that case falls back to defaultObj too.
        JSONObject obj = (jsonObj != null ? jsonObj.optJSONObject(key) : null);
        if (obj != null) {
            return obj;
        } else {
            return defaultObj;
        }
    }

    // ------------------------------------------------------------------------------------------------------------------------------
    // JSON <-> String Conversion Helpers
    // ------------------------------------------------------------------------------------------------------------------------------
    
    /**
     * Parses a {@link JSONObject} from the given <code>jsonString</code>, if non-null; returns a new, empty {@link JSONObject}
     * (never null) otherwise.
     * 
     * @param jsonString The string containing JSON to wrap in {@link JSONObject}.
     * @return The wrapped {@link JSONObject}, as a non-null value.
     */
    @NonNull
    public static JSONObject newJsonObject(String jsonString) {
        JSONObject obj = null;
        // A null string and unparseable text both give an empty object, so callers cannot tell bad
        // input from "{}".
        if (jsonString != null) {
            try {
                obj = new JSONObject(jsonString);
            } catch (JSONException e) {
                PbLog.w(logTag, "newJsonObject: EXCEPTION parsing jsonString=" + PbStringUtils.quote(jsonString) + "; ignoring");
            }
        }
        if (obj != null) {
            return obj;
        } else {
            return new JSONObject();
        }
    }

    /**
     * Convenience method to call {@link JSONObject#toString(int)} with an indent factor of -1 (no
     * extra spaces or newlines are added).
     * 
     * @param jsonObj The {@link JSONObject} to convert to JSON string.
     * @return The {@link JSONObject} converted to JSON string; null if the given <code>jsonObj</code> is null.
     */
    public static String toString(JSONObject jsonObj) {
        return toString(jsonObj, -1);
    }

    /**
     * Convenience method to call {@link JSONObject#toString(int)} with the given <code>indentSpaces</code>.
     * If <code>indentSpaces</code> is less than 0, {@link JSONObject#toString()} is called instead, and
     * extra spaces or newlines are not added.
     * 
     * @param jsonObj The {@link JSONObject} to convert to JSON string.
     * @param indentSpaces The indent factor passed into {@link JSONObject#toString(int)}.
     * @return The {@link JSONObject} converted to JSON string; null if the given <code>jsonObj</code> is null, or
     * {@link JSONException} occurs.
     */
    public static String toString(JSONObject jsonObj, int indentSpaces) {
        String s = null;
        if (jsonObj == null) {
            s = null;
        } else if (indentSpaces < 0) {
            s = jsonObj.toString();
        } else {
            try {
                // A JSONException here is swallowed, so callers must handle a null result even for
                // a non-null jsonObj.
                s = jsonObj.toString(indentSpaces);
            } catch (JSONException e) {
                // Ignore; allow return of null in this case.
            }
        }
        return s;
    }

    // ------------------------------------------------------------------------------------------------------------------------------
    // Bundle <-> JSON Helpers
    // ------------------------------------------------------------------------------------------------------------------------------
    
    /**
     * Parses a {@link JSONObject} in the given <code>jsonString</code>, if non-null, and returns the resulting
     * {@link Bundle} from the values in the parsed {@link JSONObject}. Returns a new, empty {@link Bundle}
     * (never null) otherwise.
     * 
     * @param jsonString The string containing JSON to convert to {@link Bundle}.
     * @return The resulting {@link Bundle}, as a non-null value.
     */
    public static Bundle jsonStringToBundle(String jsonString) {
        JSONObject obj = newJsonObject(jsonString);
        return jsonObjectToBundle(obj);
    }

    /**
     * Converts the JSON values in <code>jsonObj</code> to a {@link Bundle} of values and returns it.
     * Returns a new, empty {@link Bundle} (never null) if none are found or <code>jsonObj</code> is null.
     * 
     * @param jsonObj The {@link JSONObject} containing values, which are converted into the resulting {@link Bundle}.
     * @return The {@link Bundle} containing values converted from <code>jsonObj</code>; empty {@link Bundle},
     * as a non-null value.
     */
    @NonNull
    public static Bundle jsonObjectToBundle(JSONObject jsonObj) {
        Bundle bundle = new Bundle();
        if (jsonObj != null) {
            // Only scalar values are copied. Nested objects, arrays and JSONObject.NULL are not
            // null, so they reach the final else and are logged and skipped.
            Iterator<String> iter = jsonObj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Object val = jsonObj.opt(key);
                if (val != null) {
                    // A nested Bundle written by bundleToJsonObject comes back here as a String
                    // holding its JSON, not as a Bundle.
                    if (val instanceof String) {
                        bundle.putString(key, (String) val);
                    } else if (val instanceof Boolean) {
                        bundle.putBoolean(key, (Boolean) val);
                    } else if (val instanceof Long) {
                        bundle.putLong(key, (Long) val);
                    } else if (val instanceof Integer) {
                        bundle.putInt(key, (Integer) val);
                    } else if (val instanceof Short) {
                        bundle.putShort(key, (Short) val);
                    } else if (val instanceof Character) {
                        bundle.putChar(key, (Character) val);
                    } else if (val instanceof Byte) {
                        bundle.putByte(key, (Byte) val);
                    } else if (val instanceof Double) {
                        bundle.putDouble(key, (Double) val);
                    } else if (val instanceof Float) {
                        bundle.putFloat(key, (Float) val);
                    } else {
                        PbLog.w(logTag, "jsonObjectToBundle: unhandled value=" + val + "; skipping");
                    }
                }
            }
        }
        return bundle;
    }

    /**
     * Converts the values in <code>bundle</code> to JSON values in a {@link JSONObject} and 
     * returns it. Returns a new, empty {@link JSONObject} (never null) if none are found or
     * <code>bundle</code> is null.
     * 
     * Only String, Boolean, Long, Integer, Double and nested {@link Bundle} values (stored as
     * JSON strings) are converted; other values are skipped.
     * 
     * @param bundle The {@link Bundle} containing values, which are converted into the resulting 
     * {@link JSONObject}.
     * @return The {@link JSONObject} containing values converted from <code>bundle</code>; empty 
     * {@link JSONObject}, as a non-null value.
     */
    @NonNull
    public static JSONObject bundleToJsonObject(Bundle bundle) {
        JSONObject jsonObj = new JSONObject();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            // A key mapped to null fails every instanceof test, so it is logged and left out of
            // the result.
            for (String key : keys) {
                Object val = bundle.get(key);
                try {
                    if (val instanceof String) {
                        jsonObj.put(key, val);
                    } else if (val instanceof Boolean) {
                        // The unboxing casts pick the primitive put overloads. For Double, put
                        // throws JSONException on NaN or infinity, and the catch below skips that
                        // key.
                        jsonObj.put(key, (boolean)((Boolean) val));
                    } else if (val instanceof Long) {
                        jsonObj.put(key, (long)((Long) val));
                    } else if (val instanceof Integer) {
                        jsonObj.put(key, (int)((Integer) val));
                    } else if (val instanceof Double) {
                        jsonObj.put(key, (double)((Double) val));
                    } else if (val instanceof Bundle) {
                        // Process Bundle-type values (as JSON strings which contain the contents).
                        jsonObj.put(key, bundleToJsonString((Bundle)val));
                    } else {
                        PbLog.w(logTag, "bundleToJsonObject: unhandled value=" + val + "; skipping");
                    }
                } catch (JSONException e) {
                    PbLog.w(logTag, "bundleToJsonObject: EXCEPTION putting value=" + val + "; skipping");
                }
            }
        }
        return jsonObj;
    }

    /**
     * Constructs a {@link JSONObject} from <code>bundle</code> (see {@link #bundleToJsonObject}), and then
     * a string representation of the object by calling {@link JSONObject#toString()}. Returns the string
     * of an empty {@link JSONObject} if <code>bundle</code> is null.
     * 
     * @param bundle The {@link Bundle} containing values, which are converted into an intermediate
     * {@link JSONObject}, which is then converted into the resulting String.
     * @return The {@link JSONObject} containing values converted from <code>bundle</code>, then
     * converted into a String, as a non-null value.
     */
    public static String bundleToJsonString(Bundle bundle) {
        // bundleToJsonObject never returns null, so a null bundle gives the text of an empty
        // object.
        return bundleToJsonObject(bundle).toString();
    }
    
}
