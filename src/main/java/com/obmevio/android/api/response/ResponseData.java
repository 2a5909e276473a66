/*
 * Gson model shared by the data objects of every ApiResponse, so for any one call most fields stay
 * null, false or 0. Getters expose the parsed values, and a few setters plus the Builder let
 * client code build or patch an instance locally.
 */
package com.obmevio.android.api.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * The "data" object of an {@link ApiResponse}; each call fills only the fields it is about.
 */
public class ResponseData {
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("refresh_token")
    private String refreshToken;
    /**
     * Seconds the access token stays valid.
     */
    @SerializedName("access_token_expired")
    private long accessTokenExpired;
    @SerializedName("platform_uid")
    private String platformUid;
    @SerializedName("guest_id")
    private String guestId;
    private String type;
    /**
     * This field has no getter; only the Builder sets it.
     */
    private String password;
    @SerializedName("played_game")
    private boolean playedGame;
    @SerializedName("first_login")
    private boolean firstLogin;
    @SerializedName("server_code")
    private String serverCode;
    /**
     * Null when the key is absent, not an empty list.
     */
    @SerializedName("polled_ids")
    private List<Integer> polledIds;
    private String payload;
    @SerializedName("unfreeze_time")
    private long unfreezeTime;
    private int count;
    private String link;
    private Map<String, String> groups;
    private Map<String, Map<String, String>> servers;
    private List<QuestionCategoryData> categories;
    /**
     * Each inner map has the same shape as QuestionCategoryData's types field, which is filled
     * from this map after parsing.
     */
    private Map<String, Map<String, QuestionTypeData>> types;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getAccessTokenExpired() {
        return accessTokenExpired;
    }

    public String getPlatformUid() {
        return platformUid;
    }

    public void setPlatformUid(String platformUid) {
        this.platformUid = platformUid;
    }

    public String getGuestId() {
        return guestId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isPlayedGame() {
        return playedGame;
    }

    public void setPlayedGame(boolean playedGame) {
        this.playedGame = playedGame;
    }

    public boolean isFirstLogin() {
        return firstLogin;
    }

    public void setFirstLogin(boolean firstLogin) {
        this.firstLogin = firstLogin;
    }

    public String getServerCode() {
        return serverCode;
    }

    public List<Integer> getPolledIds() {
        return polledIds;
    }

    public String getPayload() {
        return payload;
    }

    public long getUnfreezeTime() {
        return unfreezeTime;
    }

    public int getCount() {
        return count;
    }

    public String getLink() {
        return link;
    }

    public Map<String, String> getGroups() {
        return groups;
    }

    public Map<String, Map<String, String>> getServers() {
        return servers;
    }

    public List<QuestionCategoryData> getCategories() {
        return categories;
    }

    public Map<String, Map<String, QuestionTypeData>> getTypes() {
        return types;
    }

    /**
     * The Builder fills a single instance in place, and build() returns that same object, not a
     * copy. Setting values on the Builder after build() therefore changes the instance already
     * handed out.
     */
    public static class Builder {
        private ResponseData data = new ResponseData();

        public Builder setType(String type) {
            data.type = type;
            return this;
        }

        public Builder setGuestId(String guestId) {
            data.guestId = guestId;
            return this;
        }

        public Builder setPlatformUid(String platformUid) {
            data.platformUid = platformUid;
            return this;
        }

        public Builder setPassword(String password) {
            data.password = password;
            return this;
        }

        public Builder setAccessToken(String accessToken) {
            data.accessToken = accessToken;
            return this;
        }

        public Builder setPlayedGame(boolean playedGame) {
            data.playedGame = playedGame;
            return this;
        }

        public ResponseData build() {
            return data;
        }
    }
}
