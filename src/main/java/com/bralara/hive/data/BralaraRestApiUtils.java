package com.bralara.hive.data;

import android.content.Context;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonWriter;
import com.bralara.common.logging.PbLog;
import com.bralara.common.os.PbPlatformUtils;
import com.bralara.common.reflection.PbReflectionUtils;
import com.bralara.common.util.PbStringUtils;

import io.realm.internal.RealmObjectProxy;

import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utilities class specific to the REST API.
 */
public class BralaraRestApiUtils {
    public static final String TAG = PbLog.TAG(BralaraRestApiUtils.class);

    public static void addHeaders() {

    }

    /**
     * Builds an Authorization header value, so "abc" gives "Bearer abc". A null token gives null
     * rather than the text "Bearer null".
     */
    public static String BEARER(final String accessToken) {
        if (accessToken != null) {
            return String.format("Bearer %s", accessToken);
        } else {
            return null;
        }
    }

    public static String getUserAgent(final Context context) {
        return PbPlatformUtils.getUserAgent(context);
    }

    /**
     * Server timestamps carry no zone, so they are read as GMT. Locale.US keeps field parsing
     * independent of the device locale.
     */
    public static final DateFormat SERVER_DATE_TIME_FORMAT;
    static {
        SERVER_DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SERVER_DATE_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Logs the offending text and returns null when the value does not match
     * SERVER_DATE_TIME_FORMAT.
     */
    public static Date parseServerDateTime(final String dateTimeString) {
        try {
            synchronized (SERVER_DATE_TIME_FORMAT) {
                return SERVER_DATE_TIME_FORMAT.parse(dateTimeString);
            }
        } catch (final ParseException e) {
            PbLog.e(TAG, "parseServerDateTime: value == " + PbStringUtils.quote(dateTimeString), e);
            return null;
        }
    }

    /**
     * Gson then reads and writes RemoteUser and RemoteDevice only through these adapters. Use the
     * returned builder.
     */
    public static GsonBuilder registerTypeAdapters(GsonBuilder builder) {
        builder = builder.registerTypeAdapter(BralaraRestApi.RemoteUser.class, new BralaraRestApi.RemoteUserTypeAdapter());
        builder = builder.registerTypeAdapter(BralaraRestApi.RemoteDevice.class, new BralaraRestApi.RemoteDeviceTypeAdapter());

        return builder;
    }

    /**
     * {@link RemoteWritable} is an annotation that gets applied to properties of model objects that will be sent to the server when
     * they are changed (and they result in a resource that needs to be updated remotely).
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    public @interface RemoteWritable {
    }

    /**
     * Returns false for a null object, a null name, or a name that matches no field. Otherwise it
     * returns true only when the matched field carries RemoteWritable.
     */
    public static boolean isFieldRemoteWritable(final Object modelObject, final String fieldName) {
        if (modelObject == null) {
            return false;
        }
        if (fieldName == null) {
            return false;
        }
        // Get the class Element of the modelObject
        Class<?> clazz = PbReflectionUtils.getClass(modelObject);
        // Walk up past any Realm proxy classes to the model class itself
        while (PbReflectionUtils.isAssignableFrom(RealmObjectProxy.class, clazz)) {
            // Realm generates proxy subclasses of the model. The annotated fields are declared on
            // the model class itself, so the lookup has to start there.
            clazz = clazz.getSuperclass();
        }
        Field field = null;
        // Attempt to get public field with matching name.  This will, however, not consider serialized field name in @SerializedName
        try {
            // getField sees only public fields, inherited ones included. getDeclaredField below
            // also sees private fields, but only those of this one class.
            field = clazz.getField(fieldName);
        } catch (NoSuchFieldException e) {
            field = null;
        }
        // If we didn't succeed via public field, try for declared field
        if (field == null) {
            try {
                field = clazz.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                field = null;
            }
        }
        // If we didn't succeed via public field or declared field, look at Declared Fields to see if fieldName matches a @SerializedName
        if (field == null) {
            // Only SerializedName.value() is matched here, not its alternate names.
            final Field[] fields = clazz.getDeclaredFields();
            for (Field f : fields) {
                final SerializedName serializedName = f.getAnnotation(SerializedName.class);
                if (serializedName == null) continue;
                if (serializedName.value().equals(fieldName)) {
                    field = f;
                    break;
                }
            }
        }
        // If we still haven't found a match, then return false
        if (field == null) {
            return false;
        }
        // This relies on RemoteWritable having RUNTIME retention; without it no field would ever
        // report the annotation.
        return (field.getAnnotation(RemoteWritable.class) != null);
    }

    public static void writeIfValueNotNull(final JsonWriter writer, final String fieldName, final String fieldValue) throws IOException {
        // A null value omits the key entirely rather than writing a JSON null.
        if (fieldValue != null) writer.name(fieldName).value(fieldValue);
    }

    public static void writeIfValueNotNull(final JsonWriter writer, final String fieldName, final Byte fieldValue) throws IOException {
        if (fieldValue != null) writer.name(fieldName).value(fieldValue);
    }

    public static void writeIfValueNotNull(final JsonWriter writer, final String fieldName, final Integer fieldValue) throws IOException {
        if (fieldValue != null) writer.name(fieldName).value(fieldValue);
    }

    public static void writeIfValueNotNull(final JsonWriter writer, final String fieldName, final Long fieldValue) throws IOException {
        if (fieldValue != null) writer.name(fieldName).value(fieldValue);
    }

    public static void writeIfValueNotNull(final JsonWriter writer, final String fieldName, final Double fieldValue) throws IOException {
        if (fieldValue != null) writer.name(fieldName).value(fieldValue);
    }
}
