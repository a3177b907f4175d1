package com.bralara.common.network;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * The types through which a {@link PbDataConnectionManager} reports data connection changes.
 */
public final class PbDataConnectionListener {

    private PbDataConnectionListener() {
    }

    public interface PbDataConnectionCallbacks {
        void onDataConnected(PbDataConnectionInfo dataConnectionInfo);

        void onDataDisconnected(PbDataConnectionInfo dataConnectionInfo);
    }

    /**
     * The network a data connection goes over (or none).
     */
    public static class PbDataConnectionInfo {
        /** A {@link ConnectivityManager} TYPE_ constant, or -1 for no network. */
        private final int mType;
        private final String mTypeName;

        PbDataConnectionInfo(int type, String typeName) {
            mType = type;
            mTypeName = typeName;
        }

        /**
         * The network as spoken, e.g. "Wi-Fi" or "mobile data".
         */
        @SuppressWarnings("deprecation")
        public String toSpeech(Context context) {
            switch (mType) {
                case -1:
                    return "no network";
                case ConnectivityManager.TYPE_WIFI:
                    return "Wi-Fi";
                case ConnectivityManager.TYPE_MOBILE:
                    return "mobile data";
                default:
                    return mTypeName;
            }
        }

        @Override
        public String toString() {
            return "PbDataConnectionInfo(" + mTypeName + ")";
        }
    }
}
