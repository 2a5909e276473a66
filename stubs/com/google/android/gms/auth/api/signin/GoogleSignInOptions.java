/*
 * Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignInOptions: what a
 * sign-in asks for (games sign-in, an id token or a server auth code for a server client id, the
 * e-mail).
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, null, null, false);
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(true, null, null, false);

    final boolean games;
    final String idTokenClientId;
    final String serverAuthClientId;
    final boolean requestEmail;

    private GoogleSignInOptions(boolean games, String idTokenClientId, String serverAuthClientId, boolean requestEmail) {
        this.games = games;
        this.idTokenClientId = idTokenClientId;
        this.serverAuthClientId = serverAuthClientId;
        this.requestEmail = requestEmail;
    }

    public static final class Builder {
        private boolean games;
        private String idTokenClientId;
        private String serverAuthClientId;
        private boolean requestEmail;

        public Builder(GoogleSignInOptions options) {
            games = options.games;
            idTokenClientId = options.idTokenClientId;
            serverAuthClientId = options.serverAuthClientId;
            requestEmail = options.requestEmail;
        }

        public Builder requestIdToken(String serverClientId) {
            idTokenClientId = serverClientId;
            return this;
        }

        /**
         * This server client id is kept apart from the id-token one with no check, while the real
         * builder throws when the two differ.
         */
        public Builder requestServerAuthCode(String serverClientId) {
            serverAuthClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            requestEmail = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(games, idTokenClientId, serverAuthClientId, requestEmail);
        }
    }
}
