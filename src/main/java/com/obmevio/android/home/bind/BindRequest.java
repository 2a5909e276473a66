/*
 * Holds the data for one bind and the step it has reached. The constructor hashes the password
 * with md5, so only the hash is kept. The first step is New for a new account and Old otherwise.
 */
package com.obmevio.android.home.bind;

import com.obmevio.android.WGSDK;
import com.obmevio.android.utility.StringUtils;

public class BindRequest {

    private String oldUid;
    private String account;
    private String passwordMd5;
    private String email;
    private BindState state;

    public BindRequest(String oldUid, String account, String password, String email, boolean isNew) {
        this.oldUid = oldUid;
        this.account = account;
        this.passwordMd5 = StringUtils.md5(password);
        this.email = email;
        this.state = isNew ? BindState.New : BindState.Old;
    }

    public String getOldUid() {
        return oldUid;
    }

    public String getAccount() {
        return account;
    }

    public String getPasswordMd5() {
        return passwordMd5;
    }

    public String getEmail() {
        return email;
    }

    public BindState getState() {
        return state;
    }

    /**
     * Steps go New → Old → Done, or Old → Freeze → Done. The Old branch goes straight to Done when
     * the SDK has a guest login click listener. Done has no case, so it stays Done.
     */
    public void advanceState() {
        switch (state) {
            case New:
                state = BindState.Old;
                break;
            case Old:
                state = WGSDK.get().hasGuestLoginClickListener() ? BindState.Done : BindState.Freeze;
                break;
            case Freeze:
                state = BindState.Done;
        }
    }

    public enum BindState {
        New,
        Old,
        Freeze,
        Done
    }
}
