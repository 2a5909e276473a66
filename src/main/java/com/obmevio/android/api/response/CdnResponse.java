/*
 * Gson model of the per-game settings file read from the CDN. Only getters are exposed, so values
 * come solely from parsing. Absent keys keep Java defaults: null for menu, env, facebook_share_url
 * and cache, false for the booleans and 0 for the two versions.
 */
package com.obmevio.android.api.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * CDN version/{gameCode}/{version}.json, the game's SDK settings:
 * <pre>{"menu":[1,1,0],"env":null,"log":false,"policy_version":1,"bulletin_version":1,
 * "multi_role":false,"facebook_share_url":"...","cache":{"role_id_map":0,"purchase":0}}</pre>
 */
public class CdnResponse {
    private List<Integer> menu;
    private String env;
    private boolean log;
    @SerializedName("policy_version")
    private int policyVersion;
    @SerializedName("bulletin_version")
    private int bulletinVersion;
    @SerializedName("multi_role")
    private boolean multiRole;
    @SerializedName("facebook_share_url")
    private String facebookShareUrl;
    /**
     * Null when the file has no "cache" object, so callers must check it before reading its times.
     */
    private Cache cache;

    public List<Integer> getMenu() {
        return menu;
    }

    public String getEnv() {
        return env;
    }

    public boolean isLog() {
        return log;
    }

    public int getPolicyVersion() {
        return policyVersion;
    }

    public int getBulletinVersion() {
        return bulletinVersion;
    }

    public boolean isMultiRole() {
        return multiRole;
    }

    public String getFacebookShareUrl() {
        return facebookShareUrl;
    }

    public Cache getCache() {
        return cache;
    }

    /**
     * Times (epoch seconds) at which the server invalidated cached client data.
     */
    public static class Cache {
        /**
         * Both times default to 0 when absent, which is earlier than any real invalidation time.
         */
        @SerializedName("role_id_map")
        private long roleIdMap;
        private long purchase;

        public long getRoleIdMap() {
            return roleIdMap;
        }

        public long getPurchase() {
            return purchase;
        }
    }
}
