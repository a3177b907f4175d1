package com.bralara.hive.data;

import android.location.Location;
import android.support.annotation.IntRange;
import android.support.annotation.Size;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.bralara.bluetooth.devices.PbBleDeviceModelNumbers;
import com.bralara.common.PbRuntime;
import com.bralara.common.annotations.NonNullNonEmpty;
import com.bralara.common.logging.PbLog;
import com.bralara.common.util.PbBoolean;
import com.bralara.common.util.PbDateUtils;
import com.bralara.common.util.PbMetricUtils;
import com.bralara.common.util.PbStringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * The Retrofit service definition for the REST API.
 */
public interface BralaraRestApi {

    /**
     * The base URL for the REST API.
     */
    String URL = "https://api.tracker-service.example";


    /**
     * Contains the constants for the REST API HTTP request headers.
     */
    public interface HEADERS {
        /**
         * The HTTP request header name for the authorization token.
         */
        String AUTHORIZATION = "Authorization";

        /**
         * The HTTP request header name for the app id.
         */
        String PB_APP_ID = "PB-APP-ID";

        /**
         * The HTTP request header name for the debug flag.
         */
        String PB_DEBUG = "PB-Debug";

        /**
         * The HTTP request header name.
         * This will be the HTTP user-agent header.
         */
        String USER_AGENT = "User-Agent";
    }


    /**
     * Verifies the user's email and PIN for Alexa.
     */
    @POST("/alexa/verify")
    Call<RequestDataMessageResponse> alexaVerify(@Body AlexaVerify alexaVerify);

    /**
     * The JSON data used for the {@link #alexaVerify(AlexaVerify)} POST request.
     */
    public static class AlexaVerify {

        /**
         * The field for the user email.
         */
        public String email;

        /**
         * The field for the user PIN.
         */
        public String pin;


        /**
         * The annotations are not checked at runtime, so both values are stored as given.
         */
        public AlexaVerify(@NonNullNonEmpty String email, @NonNullNonEmpty String pin) {
            this.email = email;
            this.pin = pin;
        }

        private static final String TAG = PbLog.TAG(AlexaVerify.class);

        @Override
        public String toString() {
            return TAG + "{ email=" + PbStringUtils.quote(email) + ", pin=" + PbStringUtils.quote(pin) + " }";
        }
    }


    /**
     * This call is made by the android app to grab user profile from the REST API.
     */
    @GET("v1/users")
    Call<RequestUserGetResponse> userGet(
            @Header(HEADERS.AUTHORIZATION) String authHeader
    );


    /**
     * This call is made by the android app to update user profile.
     *
     * @param authHeader the auth header
     * @param remoteUser the user object. Converted into JSON in the body of the PUT request.
     */
    @PUT("v1/users")
    Call<RequestUserUpdateResponse> userUpdate(
            @Header(HEADERS.AUTHORIZATION) String authHeader
            , @Body RemoteUser remoteUser
    );

    /**
     * Represents the message field in the JSON _data_. <br />
     * Example: <br />
     * <pre>
     *     "data": {
     *         "message":"This is a psuedo user object in this fake JSON response."
     *     }
     * </pre>
     */
    public static class RequestUserUpdateResponse {
        public RequestUserUpdateResponseData data;

        private static final String TAG = PbLog.TAG(RequestUserUpdateResponse.class);

        @Override
        public String toString() {
            return TAG + "{ data=" + data + " }";
        }

        public static class RequestUserUpdateResponseData {
            public String message;

            private static final String TAG = PbLog.TAG(RequestUserUpdateResponseData.class);

            @Override
            public String toString() {
                return TAG + "{ message=" + PbStringUtils.quote(message) + " }";
            }
        }
    }


    /**
     * This call is made by the android app to upload any recently discovered devices to the REST API
     * for location tracking, etc.
     *
     * @param authHeader           the auth header
     * @param scanDataByMacAddress a map from the device MAC address to a list of scan data points for the given device.
     */
    @POST("v1/devices/data/batch")
    Call<RequestDevicesDataBatchResponse> devicesDataBatch(
            @Header(HEADERS.AUTHORIZATION) String authHeader
            , @Body Map<String, List<RemoteDeviceScanData>> scanDataByMacAddress
    );

    /**
     * Represents the message field in the JSON _data_. <br />
     * Example: <br />
     * <pre>
     *     "data": {
     *         "message":"This is a psuedo user object in this fake JSON response."
     *     }
     * </pre>
     */
    public static class RequestDevicesDataBatchResponse {
        public RequestDevicesDataBatchResponseData data;

        private static final String TAG = PbLog.TAG(RequestDevicesDataBatchResponse.class);

        @Override
        public String toString() {
            return TAG + "{ data=" + data + " }";
        }

        public static class RequestDevicesDataBatchResponseData {
            public String message;

            private static final String TAG = PbLog.TAG(RequestDevicesDataBatchResponseData.class);

            @Override
            public String toString() {
                return TAG + "{ message=" + PbStringUtils.quote(message) + " }";
            }

        }
    }

    /**
     * A single device scan data point for the batch upload.
     */
    public static class RemoteDeviceScanData {
        /**
         * One scan point for a device. Lists of these are keyed by MAC address in the batch upload
         * map, and each list is bounded by BATCH_LIMIT.
         */
        private static final String TAG = PbLog.TAG(RemoteDeviceScanData.class);

        /**
         * The maximum sized list for a single device scan data batch upload.
         */
        public static int BATCH_LIMIT = 25;

        /**
         * The location latitude.
         */
        @SerializedName("latitude")
        public Double latitude;

        /**
         * The location longitude.
         */
        @SerializedName("longitude")
        public Double longitude;


        /**
         * The location timestamp.
         */
        @SerializedName("location_time")
        public Long locationTimeMillis;

        /**
         * The device temperature.
         */
        @SerializedName("temperature")
        public Integer temperature;

        /**
         * A null model or a null location leaves all four fields null, so no point carries a time
         * without coordinates.
         */
        public RemoteDeviceScanData(RealmDeviceScanDataModel _realmDeviceScanDataModel) {
            if (_realmDeviceScanDataModel == null) return;

            Location location = _realmDeviceScanDataModel.getLocation();
            if (location == null) return;

            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();

            // getTime() gives milliseconds since the Unix epoch; for example, 1.5 seconds after
            // the epoch is 1500. The timestamp must be non-null once a location exists.
            this.locationTimeMillis = _realmDeviceScanDataModel.getTimestamp().getTime();

            // The temperature is copied as given and may be null.
            this.temperature = _realmDeviceScanDataModel.getTemperatureCelsius();
        }


        @Override
        public String toString() {
            return TAG
                    + "{ latitude=" + latitude
                    + ", longitude=" + longitude
                    + ", locationTimeMillis=" + PbDateUtils.toString(locationTimeMillis, false)
                    + ", temperature=" + temperature + " }";
        }


    }


    /**
     * This call is made by the android app to retrieve user devices information from the REST API.
     */
    @GET("v1/devices")
    Call<RequestDevicesGetResponse> devicesGet(
            @Header(HEADERS.AUTHORIZATION) String authHeader
    );


    /**
     * The JSON response from the REST API for the GET devices request.
     * <br /> <br />
     * <pre>
     *     {
     *         "data": {
     *             "devices": []
     *         }
     *     }
     * </pre>
     */
    public static class RequestDevicesGetResponse {
        public RequestDevicesGetResponseData data;

        private static final String TAG = PbLog.TAG(RequestDevicesGetResponse.class);

        @Override
        public String toString() {
            return TAG + "{ data=" + data + "}";
        }


        public static class RequestDevicesGetResponseData {

            private static final String TAG = PbLog.TAG(RequestDevicesGetResponseData.class);
            public String message;
            /**
             * An absent devices key leaves this null, and an empty array gives an empty list. Each
             * element is built as a RemoteDevice.
             */
            public List<RemoteDevice> devices;

            @Override
            public String toString() {
                return TAG + "{ message=" + PbStringUtils.quote(message) + ", devices=" + devices + "}";
            }

        }
    }


    /**
     * This call is made by the android app to update device info.
     *
     * @param authHeader     the auth header
     * @param macAddressStr  the device MAC address
     * @param fieldsToUpdate the device data to send, as a single-entry map.
     */
    @PUT("v1/devices/{deviceMacAddress}")
    Call<RequestDeviceUpdateResponse> deviceUpdate(
            @Header(HEADERS.AUTHORIZATION) String authHeader
            , @Path("deviceMacAddress") String macAddressStr
            , @Body @Size(value = 1) Map<String, RemoteDevice> fieldsToUpdate
    );

    /**
     * The JSON response from the REST API for the PUT device update request.
     */
    public static class RequestDeviceUpdateResponse {
        public RequestDeviceUpdateResponseData data;

        private static final String TAG = PbLog.TAG(RequestDeviceUpdateResponse.class);

        @Override
        public String toString() {
            return TAG + "{ data=" + data + " }";
        }

        public static class RequestDeviceUpdateResponseData {
            public String message;

            private static final String TAG = PbLog.TAG(RequestDeviceUpdateResponseData.class);

            @Override
            public String toString() {
                return TAG + "{ message=" + PbStringUtils.quote(message) + " }";
            }
        }
    }


    /**
     * This call is made by the android app to claim a device for a user.
     *
     * @return a response with a body containing the RemoteDevice.
     */
    @POST("v1/devices/{deviceMacAddress}")
    Call<RequestDeviceClaimResponse> deviceClaim(
            @Header(HEADERS.AUTHORIZATION) String authHeader
            , @Path("deviceMacAddress") String macAddressStr
            , @Body RequestDeviceClaim deviceClaim
    );

    /**
     * The JSON data for the REST API POST request to claim a device.
     */
    public static class RequestDeviceClaim {
        private static final String TAG = PbLog.TAG(RequestDeviceClaim.class);

        /**
         * The device model number.
         */
        @SerializedName("model_number")
        public int deviceModelNumber;


        /**
         * The device name.
         */
        @SerializedName("device_name")
        public String deviceName;

        /**
         * IntRange and NonNullNonEmpty are checked only by static analysis. The values are stored
         * unchanged here.
         */
        public RequestDeviceClaim(
                @IntRange(from = 0, to = 8) int deviceModelNumber,
                @NonNullNonEmpty String deviceName) {
            this.deviceModelNumber = deviceModelNumber;
            this.deviceName = deviceName;
        }

        @Override
        public String toString() {
            return TAG + "{ deviceModelNumber=" + deviceModelNumber + ", deviceName=" + PbStringUtils.quote(deviceName) + " }";
        }
    }

    /**
     * The JSON data in the response for the REST API device claim request.
     */
    public static class RequestDeviceClaimResponse {
        public RequestDeviceClaimResponseData data;

        private static final String TAG = PbLog.TAG(RequestDeviceClaimResponse.class);

        @Override
        public String toString() {
            return TAG + "{ data=" + data + " }";
        }

        public static class RequestDeviceClaimResponseData {
            public String message;
            /**
             * On a claim, the device comes back in the same form as the devices list.
             */
            public RemoteDevice device;

            private static final String TAG = PbLog.TAG(RequestDeviceClaimResponseData.class);

            @Override
            public String toString() {
                return TAG + "{ message=" + PbStringUtils.quote(message) + ", device=" + device + " }";
            }
        }
    }


    /**
     * This call is made by the android app to signal the API to delete/unclaim a device from a user's list of owned devices.
     */
    @DELETE("v1/devices/{deviceMacAddress}")
    Call<RequestDataMessageResponse> deviceUnclaim(
            @Header(HEADERS.AUTHORIZATION) String authHeader
            , @Path("deviceMacAddress") String macAddressStr);


    /**
     * The generic success response of the form '{"data":{ "message":""} }', shared by several requests.
     */
    public static class RequestDataMessageResponse {
        /**
         * This is shared by alexaVerify and deviceUnclaim, which return only a message.
         */
        public RequestDataMessageResponseMessage data;

        private static final String TAG = PbLog.TAG(RequestDataMessageResponse.class);

        @Override
        public String toString() {
            return TAG + "{ data=" + data + " }";
        }

        public static class RequestDataMessageResponseMessage {
            public String message;

            private static final String TAG = PbLog.TAG(RequestDataMessageResponseMessage.class);

            @Override
            public String toString() {
                return TAG + "{ message=" + PbStringUtils.quote(message) + " }";
            }
        }
    }


    /**
     * The JSON data in the error response from the REST API if there is a failed request.
     */
    public static class RequestErrorResponse {

        /**
         * A failed request can carry several errors, one message each.
         */
        public List<RequestErrorResponseError> error;

        private static final String TAG = PbLog.TAG(RequestErrorResponse.class);

        @Override
        public String toString() {
            return TAG + "{ error=" + error + " }";
        }

        public static class RequestErrorResponseError {
            public String message;

            private static final String TAG = PbLog.TAG(RequestErrorResponseError.class);

            @Override
            public String toString() {
                return TAG + "{ message=" + message + " }";
            }
        }
    }


    /**
     * The data class containing device data.
     */
    public static class RemoteDevice {
        /**
         * Adding a writable key means changing four places together: a KEY_ constant in the
         * writable block, a field marked RemoteWritable, a case in the constructor switch, and a
         * line in RemoteDeviceTypeAdapter.write. KEY_DESCRIPTION, KEY_IMAGE and
         * KEY_TEMPERATURE_CELSIUS_OFFSET have no field here, so read skips them.
         */
        public static final String KEY_DESCRIPTION = "description";
        public static final String KEY_IMAGE = "image";
        public static final String KEY_CLAIMED_DATE = "claimed_at";
        public static final String KEY_GUID = "guid";
        public static final String KEY_ID = "id";
        public static final String KEY_LAST_LOCATION_LATITUDE = "last_latitude";
        public static final String KEY_LAST_LOCATION_LONGITUDE = "last_longitude";
        public static final String KEY_LAST_LOCATION_TIMESTAMP = "last_timestamp";
        public static final String KEY_LAST_TEMPERATURE_CELSIUS = "last_temperature";
        public static final String KEY_MAC_ADDRESS = "mac_address";
        public static final String KEY_MODEL_NUMBER = "model_number";
        public static final String KEY_TEMPERATURE_CELSIUS_OFFSET = "temperature_celsius_offset";
        public static final String KEY_USER_ID = "user_id";

        // Start writable field names
        public static final String KEY_DEVICE_NAME = "device_name";
        public static final String KEY_DEVICE_TAG = "device_tag";
        public static final String KEY_IS_LOST = "is_lost";
        // End writable field names

        private static final String TAG = PbLog.TAG(RemoteDevice.class);

        /**
         * The API ID for the device.
         */
        @SerializedName("id")
        public Integer id;

        /**
         * The API user ID that this device belongs to.
         */
        @SerializedName("user_id")
        public Integer userId;

        /**
         * The device MAC address.
         */
        @SerializedName("mac_address")
        public String macAddress;

        /**
         * The device GUID.
         */
        @SerializedName("guid")
        public String guid;

        /**
         * The device name that the user associates with the device.
         */
        @SerializedName(KEY_DEVICE_NAME)
        @BralaraRestApiUtils.RemoteWritable
        public String deviceName;

        /**
         * The custom tag of the device.
         */
        @SerializedName(KEY_DEVICE_TAG)
        @BralaraRestApiUtils.RemoteWritable
        public String deviceTag;


        /**
         * The flag that indicates that the device has been marked as lost in the backend.
         */
        @SerializedName(KEY_IS_LOST)
        @BralaraRestApiUtils.RemoteWritable
        public Byte isLost;


        /**
         * The device model number.
         */
        @SerializedName("model_number")
        public Integer modelNumber;

        /**
         * The last tracked latitude of the device.
         */
        @SerializedName("last_latitude")
        public Double lastLocationLatitude;

        /**
         * The last tracked longitude of the device.
         */
        @SerializedName("last_longitude")
        public Double lastLocationLongitude;

        /**
         * The last tracked time of the device location.
         */
        @SerializedName("last_timestamp")
        public Long lastLocationTimestamp;

        /**
         * The last tracked temperature of the device.
         */
        @SerializedName("last_temperature")
        public Integer lastTemperatureCelsius;

        /**
         * The time the device was claimed.
         */
        @SerializedName(KEY_CLAIMED_DATE)
        public Date claimedAt;


        /**
         * read uses this constructor and then fills in only the keys present in the JSON, so every
         * field starts out null.
         */
        public RemoteDevice() {
        }


        /**
         * @param _realmDeviceModel Null leaves all fields unset
         * @param _writableKeys     These keys must be passed together with {@link BralaraRestApiUtils.RemoteWritable} annotations above in this
         *                          class in order to be included in the JSON output of the GSON serialization process.
         *                          If this param is NULL, then all the writable keys will be used.
         */
        public RemoteDevice(RealmDeviceModel _realmDeviceModel, Set<String> _writableKeys) {
            // With a null model every field stays null and write produces `{}`.
            if (_realmDeviceModel == null) {
                return;
            }

            // Keys other than the three writable ones are ignored. An empty set leaves every field
            // null, so the serialized body is an empty object.
            if (_writableKeys != null) {
                for (String key : _writableKeys) {
                    switch (key) {
                        case KEY_DEVICE_NAME:
                            this.deviceName = _realmDeviceModel.getName();
                            break;

                        case KEY_IS_LOST:
                            this.isLost = PbBoolean.toByte(_realmDeviceModel.isLost());
                            break;

                        case KEY_DEVICE_TAG:
                            // The tag is blanked because write drops null values; an empty string
                            // keeps the device_tag key in the body.
                            this.deviceTag = _realmDeviceModel.getDeviceTag();
                            // Send a blank field instead of omitting a missing tag
                            if (this.deviceTag == null) {
                                this.deviceTag = "";
                            }
                            break;
                    }
                }
            } else {
                // A null key set copies all three writable fields, including the blanked tag
                // below.
                this.deviceName = _realmDeviceModel.getName();

                this.isLost = PbBoolean.toByte(_realmDeviceModel.isLost());

                this.deviceTag = _realmDeviceModel.getDeviceTag();
                // Send a blank field instead of omitting a missing tag
                if (this.deviceTag == null) {
                    this.deviceTag = "";
                }
            }

        }


        @Override
        public String toString() {
            return TAG
                    + "{ id=" + id + ", userId=" + userId
                    + ", macAddress=" + PbStringUtils.quote(macAddress)
                    + ", guid=" + PbStringUtils.quote(guid)
                    + ", deviceName=" + PbStringUtils.quote(deviceName)
                    + ", deviceTag=" + PbStringUtils.quote(deviceTag)
                    + ", modelNumber=" + modelNumber
                    + ", isLost=" + isLost
                    + ", lastLocationLatitude=" + lastLocationLatitude
                    + ", lastLocationLongitude=" + lastLocationLongitude
                    + ", lastLocationTimestamp=" + lastLocationTimestamp
                    + ", lastTemperatureCelsius=" + lastTemperatureCelsius
                    + ", claimedAt=" + claimedAt + " }";
        }

        /**
         * Verifies the state of the object for JSON deserialization. If the contract is NOT met, then an IllegalArgumentException will be thrown.
         */
        void verify() {
            // REMOTE REQUIRED
            PbRuntime.throwIllegalArgumentExceptionIfNull(id, "id");
            // The model number is derived only when the server omitted it and a non-empty MAC
            // address was read. Without a MAC address the model number stays null.
            if (modelNumber == null && !PbStringUtils.isNullOrEmpty(macAddress)) {
                modelNumber = PbBleDeviceModelNumbers.getDefaultModelNumber(macAddress);
            }

            // REMOTE OPTIONAL
            if (isLost == null) {
                // A missing is_lost is treated as 0, so callers reading this field after parsing
                // always get a value.
                isLost = (byte) 0;
            }
        }
    }


    /**
     * The GSON type adapter for JSON.
     */
    public static class RemoteDeviceTypeAdapter extends TypeAdapter<RemoteDevice> {
        public static final String TAG = PbLog.TAG(RemoteDeviceTypeAdapter.class);

        @Override
        public void write(JsonWriter out, RemoteDevice device) throws IOException {

            // Only the three writable fields are emitted, and null ones are left out. Read-only
            // fields such as id, mac_address and model_number are never written into a request
            // body.
            out.beginObject();


            // Writable fields
            BralaraRestApiUtils.writeIfValueNotNull(out, RemoteDevice.KEY_DEVICE_NAME, device.deviceName);
            BralaraRestApiUtils.writeIfValueNotNull(out, RemoteDevice.KEY_DEVICE_TAG, device.deviceTag);
            BralaraRestApiUtils.writeIfValueNotNull(out, RemoteDevice.KEY_IS_LOST, device.isLost);

            out.endObject();
        }


        @Override
        public RemoteDevice read(JsonReader in) throws IOException {
            // The object is created only once a first key is seen, so an empty JSON object `{}`
            // makes read return null and skips verify(); callers must handle a null device.
            RemoteDevice object = null;

            in.beginObject();
            while (in.hasNext()) {
                if (object == null) {
                    // Construct the object as-necessary when we have to start reading our own fields.
                    object = new RemoteDevice();
                }
                String fieldName = in.nextName();
                // Each handled key expects a non-null value of the type it is read as. A JSON null
                // for one of them throws from the JsonReader call instead of leaving the field
                // unset.
                switch (fieldName) {
                    case "id":
                        object.id = in.nextInt();
                        break;
                    case "user_id":
                        object.userId = in.nextInt();
                        break;
                    case "mac_address":
                        object.macAddress = in.nextString();
                        break;
                    case "guid":
                        object.guid = in.nextString();
                        break;
                    case "device_name":
                        object.deviceName = in.nextString();
                        break;
                    case "device_tag":
                        object.deviceTag = in.nextString();
                        break;
                    case "model_number":
                        object.modelNumber = in.nextInt();
                        break;
                    case "is_lost":
                        // is_lost arrives as a number, typically 0 or 1, and is narrowed to a
                        // byte.
                        object.isLost = (byte) in.nextInt();
                        break;

                    case "last_latitude":
                        object.lastLocationLatitude = in.nextDouble();
                        break;
                    case "last_longitude":
                        object.lastLocationLongitude = in.nextDouble();
                        break;
                    case "last_timestamp":
                        object.lastLocationTimestamp = in.nextLong();
                        break;
                    // The server value may be fractional, and Math.round rounds half up before the
                    // cast to int. For example, 21.5 gives 22, 21.4 gives 21 and -2.5 gives -2.
                    case "last_temperature": {
                        double lastTemperatureCelsiusDouble = in.nextDouble();
                        object.lastTemperatureCelsius = (int) Math.round(lastTemperatureCelsiusDouble);
                        break;
                    }

                    case "claimed_at":
                        object.claimedAt = BralaraRestApiUtils.parseServerDateTime(in.nextString());
                        break;

                    // Skip any JSON value that we don't know.
                    default:
                        // skipValue also consumes nested objects and arrays, so keys added on the
                        // server do not break parsing.
                        in.skipValue();
                        break;
                }
            }
            in.endObject();

            if (object != null) {
                // verify() runs only after every key is read, so the order of keys in the JSON
                // does not matter. An IllegalArgumentException for a missing id is thrown out of
                // read.
                object.verify();
            }


            return object;
        }

    }


    /**
     * The user profile exchanged with the REST API. Its writable fields are firstname, lastname,
     * isMetric and gcmTo. Each one needs a KEY_ constant, the RemoteWritable annotation, a case in
     * the constructor switch and a line in RemoteUserTypeAdapter.write, all kept in step.
     */
    public static class RemoteUser {
// START: STATIC FIELDS
        public static final String KEY_EMAIL = "email";
        public static final String KEY_USER_ID = "user_id";
        public static final String KEY_IMAGE = "image";
        public static final String KEY_CACHED_DATE = "cached_at";
        public static final String KEY_DEVICES = "devices";
        public static final String KEY_ID = "id";
        public static final String KEY_FIRST_NAME = "firstname";
        public static final String KEY_LAST_NAME = "lastname";
        public static final String KEY_IS_ACTION_FEEDBACK_ENABLED = "is_action_feedback_enabled";
        public static final String KEY_IS_METRIC = "is_metric";
        public static final String KEY_JOIN_DATE = "join_date";
        public static final String KEY_UPDATED_DATE = "updated_at";
        public static final String KEY_PHONE_NUMBER = "phone";
        public static final String KEY_POSTAL_ADDRESS = "postal_address";
        public static final String KEY_GCM_TO = "gcm_to";
// END: STATIC FIELDS

        private static final String TAG = PbLog.TAG(RemoteUser.class);

        /**
         * The API ID for the user.
         */
        @SerializedName(KEY_ID)
        public Integer id;

        @SerializedName(KEY_EMAIL)
        public String email;


        /**
         * The gcm ID of the user's device
         */
        @BralaraRestApiUtils.RemoteWritable
        @SerializedName(KEY_GCM_TO)
        public String gcmTo;

        /**
         * The time the account was created
         */
        @SerializedName(KEY_JOIN_DATE)
        public Date joinDate;

        /**
         * The time of the last account update
         */
        @SerializedName(KEY_UPDATED_DATE)
        public Date updatedAt;

        /**
         * The time of when the user account was cached
         */
        @SerializedName(KEY_CACHED_DATE)
        public Date cachedAt;

        @SerializedName(KEY_FIRST_NAME)
        @BralaraRestApiUtils.RemoteWritable
        public String firstname;

        @SerializedName(KEY_LAST_NAME)
        @BralaraRestApiUtils.RemoteWritable
        public String lastname;


        /**
         * Whether the user uses metric units.
         */
        @BralaraRestApiUtils.RemoteWritable
        @SerializedName(KEY_IS_METRIC)
        public Byte isMetric;

        /**
         * The MAC addresses of all owned devices.
         */
        @SerializedName(KEY_DEVICES)
        public List<String> ownedDevicesMacAddresses;

        /**
         * This creates an object with only basic empty fields set up.
         */
        public RemoteUser() {
        }

        /**
         * This initializes the state of the remote object based on a given user model object.
         *
         * @param _realmUserModel Null leaves all fields unset
         * @param _writableKeys   These keys must be passed together with {@link BralaraRestApiUtils.RemoteWritable} annotations above in this
         *                        class in order to be included in the JSON output of the GSON serialization process.
         *                        If this param is NULL, then all the writable keys will be used.
         */
        public RemoteUser(RealmUserModel _realmUserModel, Set<String> _writableKeys) {
            // A null model leaves every field null, so the PUT body becomes an empty object.
            if (_realmUserModel == null) {
                return;
            }

            // Keys outside the four writable ones are ignored, and an empty set leaves every field
            // null so that write sends `{}`.
            if (_writableKeys != null) {
                for (String key : _writableKeys) {
                    switch (key) {
                        case KEY_FIRST_NAME:
                            this.firstname = _realmUserModel.getFirstName();
                            break;
                        case KEY_LAST_NAME:
                            this.lastname = _realmUserModel.getLastName();
                            break;
                        case KEY_IS_METRIC:
                            this.isMetric = PbBoolean.toByte(_realmUserModel.isMetric());
                            break;
                        case KEY_GCM_TO:
                            this.gcmTo = _realmUserModel.getGcmTo();
                            break;
                    }
                }
            } else {
                // A null key set copies all four writable fields.
                this.firstname = _realmUserModel.getFirstName();
                this.lastname = _realmUserModel.getLastName();
                this.isMetric = PbBoolean.toByte(_realmUserModel.isMetric());
                this.gcmTo = _realmUserModel.getGcmTo();

            }
        }


        /**
         * Verifies the state of the object for JSON deserialization. If the contract is NOT met, then an IllegalArgumentException will be thrown.
         */
        void verify() {
            // REMOTE REQUIRED
            PbRuntime.throwIllegalArgumentExceptionIfNull(id, "id");

            // When the server omits is_metric, the value from PbMetricUtils.isMetric() is used
            // instead.
            if (isMetric == null) {
                isMetric = PbBoolean.toByte(PbMetricUtils.isMetric());
            }
        }

        @Override
        public String toString() {
            return TAG
                    + "{ id=" + id
                    + ", email=" + PbStringUtils.quote(email)
                    + ", firstname=" + PbStringUtils.quote(firstname)
                    + ", lastname=" + PbStringUtils.quote(lastname)
                    + ", isMetric=" + isMetric
                    + ", gcmTo=" + PbStringUtils.quote(gcmTo)
                    + ", joinDate=" + joinDate
                    + ", updatedAt=" + updatedAt
                    + ", cachedAt=" + cachedAt
                    + ", ownedDevicesMacAddresses=" + ownedDevicesMacAddresses + " }";
        }
    }

    /**
     * The GSON type adapter for JSON.
     */
    public static class RemoteUserTypeAdapter extends TypeAdapter<RemoteUser> {
        public static final String TAG = PbLog.TAG(RemoteUserTypeAdapter.class);

        @Override
        public void write(JsonWriter out, RemoteUser user) throws IOException {
            // Only the four writable fields are written and null ones are left out. id, email, the
            // dates and the device list are never sent.
            out.beginObject();
            BralaraRestApiUtils.writeIfValueNotNull(out, RemoteUser.KEY_FIRST_NAME, user.firstname);
            BralaraRestApiUtils.writeIfValueNotNull(out, RemoteUser.KEY_LAST_NAME, user.lastname);
            BralaraRestApiUtils.writeIfValueNotNull(out, RemoteUser.KEY_IS_METRIC, user.isMetric);
            BralaraRestApiUtils.writeIfValueNotNull(out, RemoteUser.KEY_GCM_TO, user.gcmTo);
            out.endObject();
        }


        @Override
        public RemoteUser read(JsonReader in) throws IOException {
            // This holds the list being built for the devices key before it is assigned to the
            // object.
            List<String> ownedDeviceIds = null;
            // As in RemoteDeviceTypeAdapter.read, an empty object `{}` returns null without
            // running verify().
            RemoteUser object = null;

            in.beginObject();
            while (in.hasNext()) {
                if (object == null) {
                    // Construct the object as-necessary when we have to start reading our own fields.
                    object = new RemoteUser();
                }
                String fieldName = in.nextName();
                switch (fieldName) {
                    case RemoteUser.KEY_ID:
                        object.id = in.nextInt();
                        break;
                    case RemoteUser.KEY_EMAIL:
                        object.email = in.nextString();
                        break;
                    case RemoteUser.KEY_FIRST_NAME:
                        object.firstname = in.nextString();
                        break;
                    case RemoteUser.KEY_LAST_NAME:
                        object.lastname = in.nextString();
                        break;
                    case RemoteUser.KEY_IS_METRIC:
                        object.isMetric = (byte) in.nextInt();
                        break;
                    case RemoteUser.KEY_GCM_TO:
                        object.gcmTo = in.nextString();
                        break;
                    case RemoteUser.KEY_JOIN_DATE:
                        object.joinDate = BralaraRestApiUtils.parseServerDateTime(in.nextString());
                        break;
                    case RemoteUser.KEY_UPDATED_DATE:
                        object.updatedAt = BralaraRestApiUtils.parseServerDateTime(in.nextString());
                        break;
                    case RemoteUser.KEY_CACHED_DATE:
                        object.cachedAt = BralaraRestApiUtils.parseServerDateTime(in.nextString());
                        break;
                    case RemoteUser.KEY_DEVICES:
                        // A fresh list is built for each devices key, so an empty array gives an
                        // empty list and an absent key leaves the field null. Every element must
                        // be a JSON string.
                        ownedDeviceIds = new ArrayList<>();
                        in.beginArray();
                        while (in.hasNext()) {
                            ownedDeviceIds.add(in.nextString());
                        }
                        in.endArray();
                        object.ownedDevicesMacAddresses = ownedDeviceIds;
                        break;
                    default:
                        in.skipValue();
                        break;
                }
            }
            in.endObject();

            if (object != null) {
                // verify() throws IllegalArgumentException when no id was read, and the exception
                // leaves read.
                object.verify();
            }
            return object;
        }
    }


    /**
     * The JSON data in the response to the user verification code request.
     */
    public static class RequestVerifyUserVerificationCodeResponse {
        public RequestVerifyUserVerificationCodeResponseData data;

        private static final String TAG = PbLog.TAG(RequestVerifyUserVerificationCodeResponse.class);

        @Override
        public String toString() {
            return TAG + "{ data=" + data + " }";
        }

        public static class UserToken {
            @SerializedName("access_token")
            public String accessToken;

            /**
             * Because the field is a primitive int, a missing expires_in reads as 0 rather than
             * null. For example, a value of 3600 means the access token lasts one hour.
             */
            @SerializedName("expires_in")
            public int accessTokenExpiresInSeconds;

            @SerializedName("refresh_token")
            public String refreshToken;

            private static final String TAG = PbLog.TAG(UserToken.class);

            @Override
            public String toString() {
                return TAG + "{ accessToken=" + PbStringUtils.quote(accessToken) + ", accessTokenExpiresInSeconds=" + accessTokenExpiresInSeconds + ", refreshToken=" + PbStringUtils.quote(refreshToken) + " }";
            }
        }

        public static class RequestVerifyUserVerificationCodeResponseData {
            public String message;

            public UserToken token;
            /**
             * The user in this response is parsed like the one from userGet, so a missing id fails
             * verification.
             */
            public RemoteUser user;

            private static final String TAG = PbLog.TAG(RequestVerifyUserVerificationCodeResponseData.class);

            @Override
            public String toString() {
                return TAG + "{ message=" + PbStringUtils.quote(message) + ", token=" + token + ", user=" + user + " }";
            }
        }
    }


    /**
     * The JSON response for the REST API GET user request.
     */
    public static class RequestUserGetResponse {
        /**
         * This response is read from a top-level user key, unlike the other responses, which wrap
         * their payload in data.
         */
        public RemoteUser user;

        private static final String TAG = PbLog.TAG(RequestUserGetResponse.class);

        @Override
        public String toString() {
            return TAG + "{ user=" + user + " }";
        }
    }


}
