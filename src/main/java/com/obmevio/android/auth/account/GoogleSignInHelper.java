/*
 * Wraps Google sign-in with a Play Games player lookup. The constructor builds a client for games
 * sign-in that also requests a server auth code for the given web client id. The caller launches
 * getSignInIntent, then passes the returned Intent to handleSignInResult. That method reads the
 * account, asks the Games players client for the current player, and reports the player id, server
 * auth code and display name, or an ApiException, through GoogleSignInCallback. signOut ends the
 * Google session on the same client.
 */
package com.obmevio.android.auth.account;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class GoogleSignInHelper {
    private Context context;
    private GoogleSignInClient client;

    /**
     * Package-private, so only code in this package (such as UserManager) creates the helper;
     * webClientId is used only to request the server auth code.
     */
    GoogleSignInHelper(Context context, String webClientId) {
        this.context = context;
        this.client = GoogleSignIn.getClient(context,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestServerAuthCode(webClientId).build());
    }

    public Intent getSignInIntent() {
        return client.getSignInIntent();
    }

    /**
     * Errors arrive on one of two paths: synchronously from the catch when the account cannot be
     * read, or later from the player lookup listener. Success is only reported once the player
     * lookup completes.
     */
    public void handleSignInResult(Intent data, GoogleSignInCallback callback) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            // getResult throws ApiException when the sign-in result carries a failure, skipping
            // the player lookup entirely.
            final GoogleSignInAccount account = task.getResult(ApiException.class);
            Games.getPlayersClient(context, account).getCurrentPlayer()
                    .addOnCompleteListener(new OnCompleteListener<Player>() {
                        @Override
                        public void onComplete(@NonNull Task<Player> task) {
                            if (task.isSuccessful()) {
                                // The server auth code comes from the Google account, while the id
                                // and name come from the Games player, so the two lookups must
                                // both succeed.
                                callback.onSignInSuccess(task.getResult().getPlayerId()
                                        , account.getServerAuthCode(), task.getResult().getDisplayName());
                            } else {
                                callback.onSignInError((ApiException) task.getException());
                            }
                        }
                    });
        } catch (ApiException e) {
            callback.onSignInError(e);
        }
    }

    public void signOut() {
        client.signOut();
    }

    public interface GoogleSignInCallback {
        void onSignInSuccess(String playerId, String serverAuthCode, String displayName);
        void onSignInError(ApiException e);
    }
}
