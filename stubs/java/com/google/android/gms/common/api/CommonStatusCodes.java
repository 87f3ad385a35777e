// Stand-in for Google Play services base (not served): CommonStatusCodes and readable code names.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;
    public static final int NETWORK_ERROR = 7;
    public static final int INTERNAL_ERROR = 8;
    public static final int DEVELOPER_ERROR = 10;

    protected CommonStatusCodes() {
    }

    /** A readable name, e.g. "NETWORK_ERROR" or "SIGN_IN_FAILED"; "statusCode=N" for other codes. */
    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case SUCCESS:
                return "SUCCESS";
            case NETWORK_ERROR:
                return "NETWORK_ERROR";
            case INTERNAL_ERROR:
                return "INTERNAL_ERROR";
            case DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";
            case 12500: // GoogleSignInStatusCodes.SIGN_IN_FAILED
                return "SIGN_IN_FAILED";
            case 12501: // GoogleSignInStatusCodes.SIGN_IN_CANCELLED
                return "SIGN_IN_CANCELLED";
            default:
                return "statusCode=" + statusCode;
        }
    }
}
