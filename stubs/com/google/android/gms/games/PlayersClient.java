/*
 * Stand-in for Play Games' com.google.android.gms.games.PlayersClient: the current player of the
 * signed-in Google account ("g" followed by the account id).
 */
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

public class PlayersClient {
    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Player> getCurrentPlayer() {
        // Finished at once here, unlike Play Games.
        return new Task<>(new Player("g" + account.getId(), account.getDisplayName()), null);
    }
}
