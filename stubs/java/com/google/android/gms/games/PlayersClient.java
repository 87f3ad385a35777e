// Stand-in for Google Play Games (not served): PlayersClient, whose current player comes from the signed-in account.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) {
        this.account = account;
    }

    /** A completed task with the account's player id and display name. */
    public Task<Player> getCurrentPlayer() {
        final String playerId = account.getId();
        final String displayName = account.getDisplayName();
        return Tasks.<Player>forResult(new Player() {
            @Override
            public String getPlayerId() {
                return playerId;
            }

            @Override
            public String getDisplayName() {
                return displayName;
            }
        });
    }
}
