/*
 * Holds the logged-in account and related state in memory, backed by two SecurePreferences files.
 * wg_user_prefs holds the login, tokens, role ids, purchase data and consumer, and wg_global holds
 * policy agreement, bulletin and game-play records that logout does not touch. The constructor
 * loads every value once, and each setter updates its field and writes the matching key with
 * apply(), so reads come from the fields. It also creates the login helpers, leaving Google and
 * Line null when their ids are empty.
 */
package com.obmevio.android.auth.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.CallbackManager;
import com.google.gson.reflect.TypeToken;
import com.securepreferences.SecurePreferences;
import com.obmevio.android.R;
import com.obmevio.android.WGSDK;
import com.obmevio.android.api.model.GamePlayInfo;
import com.obmevio.android.billing.Consumer;
import com.obmevio.android.json.GsonUtils;
import com.obmevio.android.utility.StringUtils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AccountStore {

    /**
     * Used only to build the helpers and preference files and to look up localized type names.
     */
    private Context context;

    // 帳號登入輔助器
    private GoogleLoginHelper googleHelper;
    private ObmevioLoginHelper obmevioHelper;
    private FacebookLoginHelper facebookHelper;
    private LineLoginHelper lineHelper;

    private SharedPreferences userPrefs;
    private SharedPreferences globalPrefs;

    /**
     * Unknow means nobody is logged in; isLoggedIn, isGuest, isThirdParty and isRegistered all
     * derive from this field.
     */
    private LoginType loginType;
    private String account, password, userName, picture, zone, phone;

    private String accessToken, refreshToken;
    private long accessTokenExpiry /* Epoch second */;

    /**
     * Date string of the last login-continue report; saveLogin and logout empty it, so the next
     * check asks for a report again.
     */
    private String loginContinue;

    private List<Integer> polledIds;

    /**
     * Epoch second of the last putRoleId; clearStaleRoleIds compares a given timestamp against it.
     */
    private long lastModifyMapTime /* Epoch second */;
    /**
     * Maps a pair of strings to a role id, and is mirrored in roleIdStrings as
     * "first,second,value" entries because preferences only store string sets.
     */
    private Map<Pair<String, String>, String> roleIdMap = new HashMap<>();
    private Set<String> roleIdStrings;

    /**
     * unfreezeTime has no marked unit and is stored exactly as setUnfreezeTime receives it.
     */
    private long lastPurchaseTime /* Epoch second */, unfreezeTime;
    private Consumer consumer;
    
    private String agreeTimestamp;
    private int policyVersion;

    /**
     * Date of the last day the bulletin was shown, in StringUtils.getTodayDate form; empty until
     * recordBulletinShown first runs.
     */
    private String lastBulletinDate;
    private int bulletinVersion;

    private Map<String, GamePlayInfo> gamePlayMap;

    /**
     * An empty or null googleServerId or lineChannelId leaves that helper null, so getGoogleHelper
     * and getLineHelper can return null.
     */
    public AccountStore(Context context, String googleServerId, String lineChannelId, CallbackManager facebookCallbackManger) {
        this.context = context;

        // 初始化帳號登入輔助器
        if (!TextUtils.isEmpty(googleServerId))
            googleHelper = new GoogleLoginHelper(context, googleServerId);
        obmevioHelper = new ObmevioLoginHelper(context);
        facebookHelper = new FacebookLoginHelper(facebookCallbackManger);
        if (!TextUtils.isEmpty(lineChannelId))
            lineHelper = new LineLoginHelper(context, lineChannelId);

        // 取出使用者登入資料
        userPrefs = new SecurePreferences(context, "YOUR_PREFS_PASSWORD", "wg_user_prefs");

        // Code 0, the default when nothing is stored, maps to Unknow, so a first run starts logged
        // out.
        loginType = LoginType.fromCode(userPrefs.getInt("USER_LOGIN_TYPE_KEY", 0));
        account = userPrefs.getString("USER_ACCOUNT_KEY", "");
        password = userPrefs.getString("USER_PASSWORD_KEY", "");
        userName = userPrefs.getString("USER_NAME_KEY", "");
        picture = userPrefs.getString("USER_PICTURE_KEY", "");
        zone = userPrefs.getString("USER_ZONE_KEY", "");
        phone = userPrefs.getString("USER_PHONE_KEY", "");

        accessToken = userPrefs.getString("ACCESS_TOKEN_KEY", "");
        refreshToken = userPrefs.getString("REFRESH_TOKEN_KEY", "");
        accessTokenExpiry = userPrefs.getLong("ACCESS_TOKEN_EXPIRED_KEY", 0);

        loginContinue = userPrefs.getString("LOGIN_CONTINUE_KEY", "");

        String json = userPrefs.getString("POLLED_IDS_KEY", "");
        polledIds = GsonUtils.fromJson(json, new TypeToken<List<Integer>>() {
        }.getType());

        lastModifyMapTime = userPrefs.getLong("LAST_MODIFY_MAP_TIME_KEY", 0);
        roleIdStrings = userPrefs.getStringSet("ROLE_ID_MAP_KEY", new HashSet<String>());
        // Each entry is split on commas into key first, key second and value, so "a,b,c" becomes
        // (a,b) to c. An entry with fewer than three parts throws and stops the loop, keeping the
        // entries read before it.
        try {
            for (String string : roleIdStrings) {
                String[] data = string.split(",");
                roleIdMap.put(new Pair<>(data[0], data[1]), data[2]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        lastPurchaseTime = userPrefs.getLong("LAST_PURCHASE_TIME_KEY", 0);
        unfreezeTime = userPrefs.getLong("UNFREEZE_TIME_KEY", 0);
        // Parsed from an empty JSON object when no consumer was saved.
        consumer = GsonUtils.fromJson(userPrefs.getString("LAST_CONSUMER_KEY", "{}"), Consumer.class);

        // 取出全域資料
        globalPrefs = new SecurePreferences(context, "YOUR_PREFS_PASSWORD", "wg_global");

        agreeTimestamp = globalPrefs.getString("AGREE_TIMESTAMP_KEY", "");
        // getAgreedPolicyVersion returns -1 until saveAgreeTimestamp runs.
        policyVersion = globalPrefs.getInt("POLICY_VERSION_KEY", -1);
        
        lastBulletinDate = globalPrefs.getString("LAST_BULLETIN_DATE", "");
        // getShownBulletinVersion returns -1 until recordBulletinShown runs.
        bulletinVersion = globalPrefs.getInt("BULLETIN_VERSION_KEY", -1);

        // Defaults to an empty JSON object when nothing has been stored.
        json = globalPrefs.getString("GAME_PLAY_MAP_KEY", "{}");
        Type type = new TypeToken<Map<String, GamePlayInfo>>() {
        }.getType();
        gamePlayMap = GsonUtils.fromJson(json, type);
    }

    // 取得登入帳號資料
    public LoginType getLoginType() {
        return loginType;
    }

    public String getAccount() {
        return account;
    }

    public String getPassword() {
        return password;
    }

    /**
     * 在介面顯示時所使用的名稱, 若 UserName 未設定, 則使用帳號
     */
    public String getDisplayName() {
        return TextUtils.isEmpty(userName) ? account : userName;
    }

    /**
     * 使用者的個人頭像 URL
     */
    public String getPicture() {
        return picture;
    }

    public String getZone() {
        return zone;
    }

    public String getPhone() {
        return phone;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean isAccessTokenExpired() {
        // Expired only once now is strictly past the stored second. With expiry 4600, now 4600 is
        // not expired and 4601 is. With 0, never saved or after logout, it is always expired.
        long epochSecond = System.currentTimeMillis() / 1000;
        return epochSecond > accessTokenExpiry;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    // 取得帳號登入輔助器
    public GoogleLoginHelper getGoogleHelper() {
        return googleHelper;
    }

    public ObmevioLoginHelper getObmevioHelper() {
        return obmevioHelper;
    }

    public FacebookLoginHelper getFacebookHelper() {
        return facebookHelper;
    }

    public LineLoginHelper getLineHelper() {
        return lineHelper;
    }

    /**
     * Stores a login without a user name or picture; both become empty strings, so getDisplayName
     * shows the account.
     */
    public void saveLogin(LoginType loginType, String account, String password) {
        saveLogin(loginType, account, password, "", "");
    }

    public void saveLogin(LoginType loginType, String account, String password, String userName, String picture) {
        // Clears the SDK cache before the new values are stored when the login type or account
        // changes; saving the same login again keeps the cache.
        if (this.loginType != loginType || !this.account.equals(account))
            WGSDK.get().clearCache();

        this.loginType = loginType;
        this.account = account;
        this.password = password;
        this.userName = userName;
        this.picture = picture;
        // An empty loginContinue makes needsLoginContinue true again for a registered login, so
        // the new login reports on its first check.
        loginContinue = "";

        // zone and phone are neither changed nor written here.
        userPrefs.edit()
                .putInt("USER_LOGIN_TYPE_KEY", loginType.getCode())
                .putString("USER_ACCOUNT_KEY", account)
                .putString("USER_PASSWORD_KEY", password)
                .putString("USER_NAME_KEY", userName)
                .putString("USER_PICTURE_KEY", picture)
                .putString("LOGIN_CONTINUE_KEY", "")
                .apply();
    }

    /**
     * expiresIn is in seconds: saved at epoch second 1000 with expiresIn 3600, the expiry becomes
     * 4600. Returns this so calls can chain.
     */
    public AccountStore saveTokens(String accessToken, String refreshToken, long expiresIn) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        long epochSecond = System.currentTimeMillis() / 1000;
        accessTokenExpiry = epochSecond + expiresIn;

        userPrefs.edit()
                .putString("ACCESS_TOKEN_KEY", accessToken)
                .putString("REFRESH_TOKEN_KEY", refreshToken)
                .putLong("ACCESS_TOKEN_EXPIRED_KEY", accessTokenExpiry)
                .apply();
        return this;
    }

    public void logout() {
        // 登出各帳號
        obmevioHelper.logout();
        facebookHelper.logout();
        // The Line helper exists only when a channel id was given to the constructor.
        if (lineHelper != null)
            lineHelper.logout();

        // 清空使用者資料
        clearUserData();
        WGSDK.get().clearCache();
    }

    private void clearUserData() {
        loginType = LoginType.Unknow;
        account = "";
        password = "";

        userName = "";
        picture = "";
        zone = "";
        phone = "";
        accessToken = "";
        refreshToken = "";
        accessTokenExpiry = 0;
        loginContinue = "";

        lastPurchaseTime = 0;
        unfreezeTime = 0;

        // Wipes every key in the user file; wg_global keeps the policy agreement, bulletin and
        // game-play data.
        userPrefs.edit().clear().apply();
    }

    /**
     * Maps the login type to a localized label; Unknow and any other value use the unknown label.
     */
    public String getAccountTypeName() {
        String type;
        switch (loginType) {
            case ObmeVio:
                type = context.getString(R.string.wgstring_account_wg);
                break;
            case Google:
                type = context.getString(R.string.wgstring_account_google);
                break;
            case Facebook:
                type = context.getString(R.string.wgstring_account_fb);
                break;
            case Line:
                type = context.getString(R.string.wgstring_account_line);
                break;
            case Guest:
                type = context.getString(R.string.wgstring_account_guest);
                break;
            case Unknow:
            default:
                type = context.getString(R.string.wgstring_account_unknow);
                break;
        }
        return type;
    }

    /**
     * 使用者已經透過任何形式登入遊戲
     */
    public boolean isLoggedIn() {
        return loginType != LoginType.Unknow;
    }

    public boolean isGuest() {
        return loginType == LoginType.Guest;
    }

    public boolean isThirdParty() {
        // Only Google, Facebook and Line; Guest, ObmeVio and Unknow are not third-party.
        return loginType == LoginType.Google || loginType == LoginType.Facebook || loginType == LoginType.Line;
    }

    /**
     * 使用者已透過 ObmeVio 或第三方帳號登入遊戲
     */
    public boolean isRegistered() {
        return loginType == LoginType.ObmeVio || isThirdParty();
    }

    /**
     * 使用者當天是否需要登入回報
     */
    public boolean needsLoginContinueToday() {
        return needsLoginContinue(StringUtils.getTodayDate());
    }

    /**
     * 使用者是否需要登入回報
     *
     * @param date 當天日期
     */
    public boolean needsLoginContinue(String date) {
        // For a Google login that reported on date D, this returns false for D and true for any
        // other string. Guest and Unknow logins always get false. date must be non-null.
        return isRegistered() && !date.equals(loginContinue);
    }

    /**
     * Marks the date as reported, so needsLoginContinue returns false for that same date.
     */
    public void saveLoginContinue(String date) {
        loginContinue = date;
        userPrefs.edit().putString("LOGIN_CONTINUE_KEY", loginContinue).apply();
    }

    public Map<Pair<String, String>, String> getRoleIdMap() {
        // Returns the field itself; changes made through it reach neither roleIdStrings nor the
        // preferences.
        return roleIdMap;
    }

    /**
     * Updates the map and the string set together, stamps lastModifyMapTime with the current epoch
     * second and writes both.
     */
    public void putRoleId(Pair<String, String> key, String value) {
        roleIdMap.put(key, value);
        roleIdStrings.add(key.first + "," + key.second + "," + value);

        lastModifyMapTime = System.currentTimeMillis() / 1000;
        userPrefs.edit()
                .putStringSet("ROLE_ID_MAP_KEY", roleIdStrings)
                .putLong("LAST_MODIFY_MAP_TIME_KEY", lastModifyMapTime)
                .apply();
    }

    public void clearStaleRoleIds(long timestamp) {
        // Clears every role id when the given epoch second is newer than the last local change.
        // With a last change of 500, a timestamp of 600 clears and 500 keeps.
        if (timestamp > lastModifyMapTime) {
            Log.d(WGSDK.TAG, "toServerCode clear");
            roleIdMap.clear();
            roleIdStrings.clear();
            userPrefs.edit().remove("ROLE_ID_MAP_KEY").apply();
        }
    }

    public long getLastPurchaseTime() {
        return lastPurchaseTime;
    }

    public void recordPurchaseTime() {
        // Stamps the current time in epoch seconds.
        lastPurchaseTime = System.currentTimeMillis() / 1000;
        userPrefs.edit().putLong("LAST_PURCHASE_TIME_KEY", lastPurchaseTime).apply();
    }

    public long getUnfreezeTime() {
        return unfreezeTime;
    }

    public void setUnfreezeTime(long unfreezeTime) {
        this.unfreezeTime = unfreezeTime;
        userPrefs.edit().putLong("UNFREEZE_TIME_KEY", this.unfreezeTime).apply();
    }

    public String getAgreeTimestamp() {
        return agreeTimestamp;
    }

    public int getAgreedPolicyVersion() {
        return policyVersion;
    }

    public void saveAgreeTimestamp(String timestamp) {
        agreeTimestamp = timestamp;
        // Pairs the agreement timestamp with the SDK's current policy version, recording which
        // version the agreement applies to.
        policyVersion = WGSDK.get().getPolicyVersion();
        globalPrefs.edit()
                .putString("AGREE_TIMESTAMP_KEY", agreeTimestamp)
                .putInt("POLICY_VERSION_KEY", policyVersion)
                .apply();
    }

    public int getShownBulletinVersion() {
        return bulletinVersion;
    }

    public boolean isBulletinDue() {
        // True whenever the stored date differs from today's, including the empty default. Once
        // recorded, it stays false for the rest of that day.
        return !lastBulletinDate.equals(StringUtils.getTodayDate());
    }

    public void recordBulletinShown() {
        lastBulletinDate = StringUtils.getTodayDate();
        bulletinVersion = WGSDK.get().getBulletinVersion();
        globalPrefs.edit()
                .putString("LAST_BULLETIN_DATE", lastBulletinDate)
                .putInt("BULLETIN_VERSION_KEY", bulletinVersion)
                .apply();
    }

    public GamePlayInfo getGamePlay(String gameCode) {
        return gamePlayMap.get(gameCode);
    }

    /**
     * Creates a GamePlayInfo when the game has none and otherwise keeps its other fields, then
     * rewrites the whole map as JSON.
     */
    public void setGamePlayValue(String gameCode, String value) {

        GamePlayInfo gpi = getGamePlay(gameCode);
        if (gpi == null) {
            gpi = new GamePlayInfo();
        }
        gpi.setValue(value);
        gamePlayMap.put(gameCode, gpi);

        globalPrefs.edit().putString("GAME_PLAY_MAP_KEY", GsonUtils.toJson(gamePlayMap)).apply();
    }

    /**
     * Same create-or-update path as setGamePlayValue, setting only the played flag.
     */
    public void markGamePlayed(String gameCode) {
        GamePlayInfo gpi = getGamePlay(gameCode);
        if (gpi == null) {
            gpi = new GamePlayInfo();
        }
        gpi.setPlayed(true);
        gamePlayMap.put(gameCode, gpi);
        globalPrefs.edit().putString("GAME_PLAY_MAP_KEY", GsonUtils.toJson(gamePlayMap)).apply();
    }

    public void saveConsumer(Consumer consumer) {
        // Writes only when the new consumer differs by equals, but always replaces the in-memory
        // one; consumer must be non-null.
        if (!consumer.equals(this.consumer)) {
            userPrefs.edit().putString("LAST_CONSUMER_KEY", GsonUtils.toJson(consumer)).apply();
        }
        this.consumer = consumer;
    }

    public Consumer getConsumer() {
        return consumer;
    }

    /**
     * Keeps the given list object itself and writes it as JSON.
     */
    public void savePolledIds(List<Integer> polledIds) {
        this.polledIds = polledIds;
        userPrefs.edit().putString("POLLED_IDS_KEY", GsonUtils.toJson(this.polledIds)).apply();
    }

    public List<Integer> getPolledIds() {
        return polledIds;
    }
}
