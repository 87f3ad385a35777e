// Stand-in for Google Sign-In (not served): GoogleSignIn, reading the account from the result Intent's extras.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    /** Action of the sign-in Intent; no app here answers it. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";
    /** Sign-in Intent extra: the server client id given to requestServerAuthCode. */
    public static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    /** Result Intent extras read by getSignedInAccountFromIntent. */
    public static final String EXTRA_PLAYER_ID = "playerId";
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    public static final String EXTRA_SERVER_AUTH_CODE = "serverAuthCode";
    /** int extra: the status code of a failed sign-in. */
    public static final String EXTRA_STATUS_CODE = "statusCode";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /**
     * A player id extra gives a successful task; otherwise a status code extra gives a task failed
     * with ApiException(that code); otherwise (also for a null Intent) it fails with
     * SIGN_IN_CANCELLED.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        Bundle extras = data != null ? data.getExtras() : null;
        if (extras != null && extras.getString(EXTRA_PLAYER_ID) != null) {
            return Tasks.forResult(new GoogleSignInAccount(extras.getString(EXTRA_PLAYER_ID),
                    extras.getString(EXTRA_DISPLAY_NAME), extras.getString(EXTRA_SERVER_AUTH_CODE)));
        }
        if (extras != null && extras.containsKey(EXTRA_STATUS_CODE)) {
            return Tasks.forException(new ApiException(extras.getInt(EXTRA_STATUS_CODE)));
        }
        return Tasks.forException(new ApiException(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
    }
}
