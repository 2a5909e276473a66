package com.obmevio.android.home.gift;

/**
 * What a gift click hands to the game: the role and gift code to redeem, and where the result text
 * goes back.
 */
public interface GiftResultCallback {
    String getServerCode();

    String getRoleId();

    String getRoleName();

    String getGiftCode();

    /**
     * The game calls this when the redeem is done, with the text to show.
     */
    void setResult(String result);
}
