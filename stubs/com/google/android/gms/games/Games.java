/*
 * Stand-in for Play Games' com.google.android.gms.games.Games.
 */
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games {

    /**
     * The context goes unused in this stub; Play Games builds the client with it.
     */
    public static PlayersClient getPlayersClient(Context context, GoogleSignInAccount account) {
        return new PlayersClient(account);
    }
}
