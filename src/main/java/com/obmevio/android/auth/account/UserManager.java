/*
 * Holds the signed-in user's state, loaded once in the constructor from two encrypted
 * SharedPreferences stores and cached in fields. Each setter updates its field and writes through
 * with apply, so the disk write is asynchronous. The per-user store holds the login, tokens, role
 * ids, purchase data and consumer, and logout wipes it. The global store keeps policy agreement,
 * bulletin data, bindings and mail-send data across logouts. A Google sign-in helper exists only
 * when a web client id was given, and logout signs it out before clearing local data and the SDK
 * cache.
 */
package com.obmevio.android.auth.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.gson.reflect.TypeToken;
import com.securepreferences.SecurePreferences;
import com.obmevio.android.GsonHolder;
import com.obmevio.android.R;
import com.obmevio.android.WGSDK;
import com.obmevio.android.billing.Consumer;
import com.obmevio.android.utility.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserManager {
    private static final String USER_LOGIN_TYPE_KEY = "USER_LOGIN_TYPE_KEY";
    private static final String USER_ACCOUNT_KEY = "USER_ACCOUNT_KEY";
    private static final String USER_PASSWORD_KEY = "USER_PASSWORD_KEY";
    private static final String USER_NAME_KEY = "USER_NAME_KEY";
    private static final String USER_PICTURE_KEY = "USER_PICTURE_KEY";
    private static final String USER_ZONE_KEY = "USER_ZONE_KEY";
    private static final String USER_PHONE_KEY = "USER_PHONE_KEY";
    private static final String ACCESS_TOKEN_KEY = "ACCESS_TOKEN_KEY";
    private static final String REFRESH_TOKEN_KEY = "REFRESH_TOKEN_KEY";
    private static final String ACCESS_TOKEN_EXPIRED_KEY = "ACCESS_TOKEN_EXPIRED_KEY";
    private static final String LOGIN_CONTINUE_KEY = "LOGIN_CONTINUE_KEY";
    private static final String POLLED_IDS_KEY = "POLLED_IDS_KEY";
    private static final String LAST_MODIFY_MAP_TIME_KEY = "LAST_MODIFY_MAP_TIME_KEY";
    private static final String ROLE_ID_MAP_KEY = "ROLE_ID_MAP_KEY";
    private static final String LAST_PURCHASE_TIME_KEY = "LAST_PURCHASE_TIME_KEY";
    private static final String UNFREEZE_TIME_KEY = "UNFREEZE_TIME_KEY";
    private static final String LAST_CONSUMER_KEY = "LAST_CONSUMER_KEY";

    private static final String AGREE_TIMESTAMP_KEY = "AGREE_TIMESTAMP_KEY";
    private static final String POLICY_VERSION_KEY = "POLICY_VERSION_KEY";
    private static final String BULLETIN_VERSION_KEY = "BULLETIN_VERSION_KEY";

    private static final String LAST_BULLETIN_DATE = "LAST_BULLETIN_DATE";
    private static final String BIND_MAP_KEY = "BIND_MAP_KEY";
    private static final String LAST_SEND_MAIL_KEY = "LAST_SEND_MAIL_KEY";
    private static final String LAST_VERIFICATION_MAIL_KEY = "LAST_VERIFICATION_MAIL_KEY";

    private Context context;
    /**
     * Per-user store: cleared entirely by clearLoginData, so anything here is lost on logout.
     */
    private SharedPreferences userPrefs;
    /**
     * Global store: clearLoginData does not touch it, so its values outlive a logout.
     */
    private SharedPreferences globalPrefs;
    private LoginType loginType;
    private String account;
    private String password;
    private String displayName;
    private String pictureUrl;
    private String zone;
    private String phone;
    private String accessToken;
    private String refreshToken;
    /**
     * Absolute expiry in epoch seconds, not milliseconds; zero means no token has been stored.
     */
    private long accessTokenExpiry;
    /**
     * Date string of the last daily login; isLoginContinueStale compares it with today's date.
     */
    private String loginContinue;
    private List<Integer> polledIds;
    private long lastModifyMapTime;
    /**
     * Persisted form of roleIdMap, one comma-joined string per entry; putRoleId and
     * clearStaleRoleIds keep the two in step.
     */
    private Set<String> roleIdSet;
    private Map<Pair<String, String>, String> roleIdMap = new HashMap<>();
    private long lastPurchaseTime;
    private long unfreezeTime;
    private Consumer consumer;
    /**
     * Kept in memory only, so it resets to false whenever a new UserManager is built.
     */
    private boolean accountBound = false;

    private String agreeTimestamp;
    private int policyVersion;
    private int bulletinVersion;
    private String lastBulletinDate;
    private Map<String, String> bindMap;
    private long lastSendMailTime;
    private String lastVerificationMail;

    /**
     * Null when no web client id was supplied; callers of getGoogleHelper must handle that case.
     */
    private GoogleSignInHelper googleHelper;

    public UserManager(Context context, String webClientId) {
        this.context = context;
        // An empty or null id skips Google setup, and the later Google sign-out in logout is
        // skipped too.
        if (!TextUtils.isEmpty(webClientId)) {
            this.googleHelper = new GoogleSignInHelper(context, webClientId);
        }
        userPrefs = new SecurePreferences(context, "YOUR_SECURE_PREFS_PASSWORD", "wg_user_prefs");
        // A missing key reads as 0, which fromCode maps to Unknow.
        loginType = LoginType.fromCode(userPrefs.getInt(USER_LOGIN_TYPE_KEY, 0));
        account = userPrefs.getString(USER_ACCOUNT_KEY, "");
        password = userPrefs.getString(USER_PASSWORD_KEY, "");
        displayName = userPrefs.getString(USER_NAME_KEY, "");
        pictureUrl = userPrefs.getString(USER_PICTURE_KEY, "");
        zone = userPrefs.getString(USER_ZONE_KEY, "");
        phone = userPrefs.getString(USER_PHONE_KEY, "");
        accessToken = userPrefs.getString(ACCESS_TOKEN_KEY, "");
        refreshToken = userPrefs.getString(REFRESH_TOKEN_KEY, "");
        accessTokenExpiry = userPrefs.getLong(ACCESS_TOKEN_EXPIRED_KEY, 0L);
        loginContinue = userPrefs.getString(LOGIN_CONTINUE_KEY, "");
        polledIds = GsonHolder.GSON.fromJson(userPrefs.getString(POLLED_IDS_KEY, ""), new TypeToken<List<Integer>>(){}.getType());
        lastModifyMapTime = userPrefs.getLong(LAST_MODIFY_MAP_TIME_KEY, 0L);
        // Rebuilds roleIdMap from the stored strings; with no stored set, both start empty.
        roleIdSet = userPrefs.getStringSet(ROLE_ID_MAP_KEY, new HashSet<String>());
        // each entry is stored as "server,roleId,serverCode"
        try {
            for (String str : roleIdSet) {
                // A limit of -1 keeps trailing empty fields, so "s1,r9," yields a server code of
                // "". An entry with fewer than three parts throws, and the catch then ends the
                // whole loop, so later entries stay unloaded.
                String[] arr = str.split(",", -1);
                roleIdMap.put(new Pair<>(arr[0], arr[1]), arr[2]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        lastPurchaseTime = userPrefs.getLong(LAST_PURCHASE_TIME_KEY, 0L);
        unfreezeTime = userPrefs.getLong(UNFREEZE_TIME_KEY, 0L);
        // With no stored consumer, the default "{}" parses into a Consumer whose fields are all
        // unset.
        consumer = GsonHolder.GSON.fromJson(userPrefs.getString(LAST_CONSUMER_KEY, "{}"), Consumer.class);

        globalPrefs = new SecurePreferences(context, "YOUR_SECURE_PREFS_PASSWORD", "wg_global");
        agreeTimestamp = globalPrefs.getString(AGREE_TIMESTAMP_KEY, "");
        // -1 marks that no policy has been accepted yet; getAgreedPolicyVersion returns it as is.
        policyVersion = globalPrefs.getInt(POLICY_VERSION_KEY, -1);
        lastBulletinDate = globalPrefs.getString(LAST_BULLETIN_DATE, "");
        bulletinVersion = globalPrefs.getInt(BULLETIN_VERSION_KEY, -1);
        // Defaults to an empty JSON object, so getBindValue returns null for unknown names instead
        // of failing on a missing map.
        bindMap = GsonHolder.GSON.fromJson(globalPrefs.getString(BIND_MAP_KEY, "{}"),
                new TypeToken<Map<String, String>>(){}.getType());
        lastSendMailTime = globalPrefs.getLong(LAST_SEND_MAIL_KEY, 0L);
        lastVerificationMail = globalPrefs.getString(LAST_VERIFICATION_MAIL_KEY, "");
    }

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
     * Falls back to the account when no display name is set, such as after the three-argument
     * setUser, which stores "".
     */
    public String getDisplayName() {
        if (TextUtils.isEmpty(displayName)) {
            return account;
        }
        return displayName;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Compares seconds against seconds: with an expiry of 4600 and a clock reading of 4601 s, this
     * returns true.
     */
    public boolean isAccessTokenExpired() {
        return System.currentTimeMillis() / 1000L > accessTokenExpiry;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public GoogleSignInHelper getGoogleHelper() {
        return googleHelper;
    }

    public void setUser(LoginType loginType, String account, String password) {
        setUser(loginType, account, password, "", "");
    }

    /**
     * Changing either the login type or the account clears the SDK cache; for example, Guest "a"
     * to Google "a" clears it. An unchanged user keeps the cache and only rewrites the stored
     * fields.
     */
    public void setUser(LoginType loginType, String account, String password, String displayName, String pictureUrl) {
        // switching to another user drops the cached SDK data
        if (this.loginType != loginType || this.account == null || !this.account.equals(account)) {
            WGSDK.get().clearCache();
        }
        this.loginType = loginType;
        this.account = account;
        this.password = password;
        this.displayName = displayName;
        this.pictureUrl = pictureUrl;
        // Resetting the daily-login date makes isLoginContinueStale true for ObmeVio accounts
        // until setLoginContinue stores today's date.
        loginContinue = "";
        userPrefs.edit().putInt(USER_LOGIN_TYPE_KEY, loginType.getCode()).putString(USER_ACCOUNT_KEY, account)
                .putString(USER_PASSWORD_KEY, password).putString(USER_NAME_KEY, displayName)
                .putString(USER_PICTURE_KEY, pictureUrl).putString(LOGIN_CONTINUE_KEY, "").apply();
    }

    /**
     * expiresIn is a lifetime in seconds; for example, 3600 with the clock at 1000 s stores an
     * expiry of 4600. Returns this so calls can be chained.
     */
    public UserManager setTokens(String accessToken, String refreshToken, long expiresIn) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        accessTokenExpiry = expiresIn + System.currentTimeMillis() / 1000L;
        userPrefs.edit().putString(ACCESS_TOKEN_KEY, accessToken).putString(REFRESH_TOKEN_KEY, refreshToken)
                .putLong(ACCESS_TOKEN_EXPIRED_KEY, accessTokenExpiry).apply();
        return this;
    }

    /**
     * Order matters: the Google session is ended first, then local fields and the user store are
     * cleared, then the SDK cache.
     */
    public void logout() {
        if (googleHelper != null) {
            googleHelper.signOut();
        }
        clearLoginData();
        WGSDK.get().clearCache();
    }

    /**
     * Resets the login fields in memory and removes every key in the user store. The global store,
     * accountBound and the in-memory role id and consumer fields are left as they are.
     */
    private void clearLoginData() {
        loginType = LoginType.Unknow;
        account =
        password =
        displayName =
        pictureUrl =
        accessToken =
        refreshToken =
        loginContinue = "";
        accessTokenExpiry =
                lastPurchaseTime =
                        unfreezeTime = 0L;
        userPrefs.edit().clear().apply();
    }

    /**
     * Only ObmeVio and Google have their own labels; Guest, Facebook and Line fall to the default
     * unknown label.
     */
    public String getLoginTypeLabel() {
        String label;
        switch (loginType) {
            case ObmeVio:
                label = context.getString(R.string.wgstring_account_wg);
                break;
            case Google:
                label = context.getString(R.string.wgstring_account_google);
                break;
            case Unknow: default:
                label = context.getString(R.string.wgstring_account_unknow);
                break;
        }
        return label;
    }

    public boolean isGuest() {
        return loginType == LoginType.Guest;
    }

    /**
     * Counts the Google, Facebook and Line types; Guest and ObmeVio are not third-party.
     */
    public boolean isThirdParty() {
        return loginType == LoginType.Google || loginType == LoginType.Facebook || loginType == LoginType.Line;
    }

    public boolean isObmeVioAccount() {
        return loginType == LoginType.ObmeVio;
    }

    public boolean isDailyLoginRequired() {
        return isLoginContinueStale(StringUtils.getTodayDate());
    }

    /**
     * Applies only to ObmeVio logins; every other type returns false, so it never asks them for a
     * daily login.
     */
    public boolean isLoginContinueStale(String today) {
        if (!isObmeVioAccount()) {
            return false;
        } else {
            return !today.equals(loginContinue);
        }
    }

    /**
     * Stores the date string that isLoginContinueStale compares with today.
     */
    public void setLoginContinue(String loginContinue) {
        this.loginContinue = loginContinue;
        userPrefs.edit().putString(LOGIN_CONTINUE_KEY, loginContinue).apply();
    }

    public long getLastPurchaseTime() {
        return lastPurchaseTime;
    }

    /**
     * Stored in epoch seconds, like the token expiry.
     */
    public void updateLastPurchaseTime() {
        lastPurchaseTime = System.currentTimeMillis() / 1000L;
        userPrefs.edit().putLong(LAST_PURCHASE_TIME_KEY, lastPurchaseTime).apply();
    }

    public int getAgreedPolicyVersion() {
        return policyVersion;
    }
    /**
     * Records the policy version that the SDK currently reports, not one passed in, together with
     * the caller's timestamp.
     */
    public void acceptPolicy(String timestamp) {
        agreeTimestamp = timestamp;
        policyVersion = WGSDK.get().getPolicyVersion();
        globalPrefs.edit().putString(AGREE_TIMESTAMP_KEY, timestamp).putInt(POLICY_VERSION_KEY, policyVersion).apply();
    }

    /**
     * Expects a non-null consumer, since equals is called on it; the store is written only when
     * the value differs from the cached one.
     */
    public void setConsumer(Consumer consumer) {
        if (!consumer.equals(this.consumer)) {
            userPrefs.edit().putString(LAST_CONSUMER_KEY, GsonHolder.GSON.toJson(consumer)).apply();
        }
        this.consumer = consumer;
    }
    public Consumer getConsumer() {
        return consumer;
    }

    /**
     * Reads the bind map loaded at construction; nothing here writes to it.
     */
    public String getBindValue(String name) {
        return bindMap.get(name);
    }
    public long getLastSendMailTime() {
        return lastSendMailTime;
    }
    /**
     * Global-store value, so the last send time survives logout.
     */
    public void setLastSendMailTime(long time) {
        globalPrefs.edit().putLong(LAST_SEND_MAIL_KEY, time).apply();
        lastSendMailTime = time;
    }
    public String getLastVerificationMail() {
        return lastVerificationMail;
    }
    public void setLastVerificationMail(String verifyMail) {
        globalPrefs.edit().putString(LAST_VERIFICATION_MAIL_KEY, verifyMail).apply();
        lastVerificationMail = verifyMail;
    }

    /**
     * Returns the live map, not a copy; changes made through it do not reach roleIdSet or the
     * store.
     */
    public Map<Pair<String, String>, String> getRoleIdMap() {
        return roleIdMap;
    }

    /**
     * Adds the entry to both the map and the string set, then stamps lastModifyMapTime, so
     * clearStaleRoleIds treats this data as fresh.
     */
    public void putRoleId(Pair<String, String> pair, String serverCode) {
        roleIdMap.put(pair, serverCode);
        // Replacing the server code for an existing pair adds a new string and leaves the old one
        // in the set.
        roleIdSet.add(pair.first + "," + pair.second + "," + serverCode);
        lastModifyMapTime = System.currentTimeMillis() / 1000L;
        userPrefs.edit().putStringSet(ROLE_ID_MAP_KEY, roleIdSet).putLong(LAST_MODIFY_MAP_TIME_KEY, lastModifyMapTime).apply();
    }

    /**
     * Clears role ids only when the given map time is newer than the last local change; for
     * example, 500 against 400 clears, and 400 against 400 keeps them.
     */
    public void clearStaleRoleIds(long staticMapTime) {
        if (staticMapTime > lastModifyMapTime) {
            Log.d(WGSDK.TAG, "toServerCode clear");
            roleIdMap.clear();
            roleIdSet.clear();
            // Only the role-id key is removed; lastModifyMapTime and its stored value are kept.
            userPrefs.edit().remove(ROLE_ID_MAP_KEY).apply();
        }
    }

    public boolean isAccountBound() {
        return accountBound;
    }

    public void setAccountBound(boolean accountBound) {
        this.accountBound = accountBound;
    }
}
