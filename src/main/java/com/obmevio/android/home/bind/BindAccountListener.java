/*
 * Receives the old account, the new account and the new token after a bind.
 */
package com.obmevio.android.home.bind;

public interface BindAccountListener {
    void onBindAccount(String oldAccount, String newAccount, String newToken);
}
