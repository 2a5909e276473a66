/*
 * Gson model of the policy file; each text is null when its key is absent.
 */
package com.obmevio.android.api.response;

/**
 * CDN policy/{gameCode}/contents.json: {"agreement":"...","policy":"..."}
 */
public class PolicyResponse {
    private String agreement;
    private String policy;

    public String getAgreement() {
        return agreement;
    }

    public String getPolicy() {
        return policy;
    }
}
