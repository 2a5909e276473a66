/*
 * Signs in with Google Play Games and turns the result into a player id, a server auth code and a
 * display name. The constructor builds a games sign-in client that requests a server auth code for
 * the given web server id. Callers start the activity from getSignInIntent and pass the returned
 * Intent to handleSignInResult. That method resolves the account, then looks up the current player
 * asynchronously before reporting to the listener.
 */
package com.obmevio.android.auth.signin;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class GoogleLoginHelper {

    public interface GoogleLoginListener {
        void onSuccess(String userId, String userToken, final String displayName);

        void onError(ApiException exception);
    }

    private Context context;
    private GoogleSignInClient client;

    GoogleLoginHelper(final Context context, final String webServerId) {
        this.context = context;
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestServerAuthCode(webServerId)
                .build();
        client = GoogleSignIn.getClient(context, options);
    }

    public Intent getSignInIntent() {
        return client.getSignInIntent();
    }

    public void handleSignInResult(Intent data, final GoogleLoginListener listener) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            // getResult throws ApiException when sign-in failed or was cancelled; the catch below
            // reports it and no player lookup starts.
            final GoogleSignInAccount account = task.getResult(ApiException.class);
            PlayersClient playersClient = Games.getPlayersClient(context, account);
            Task<Player> playerTask = playersClient.getCurrentPlayer();
            playerTask.addOnCompleteListener(new OnCompleteListener<Player>() {
                @Override
                public void onComplete(@NonNull Task<Player> task) {
                    // A failed player lookup reaches onError with the ApiException that failed it.
                    if (task.isSuccessful()) {
                        // The userToken passed on is the account's server auth code, requested in
                        // the constructor, while id and name come from the Games player.
                        listener.onSuccess(task.getResult().getPlayerId(), account.getServerAuthCode(),
                                task.getResult().getDisplayName());
                    } else {
                        listener.onError((ApiException) task.getException());
                    }
                }
            });
        } catch (ApiException e) {
            listener.onError(e);
        }
    }
}
