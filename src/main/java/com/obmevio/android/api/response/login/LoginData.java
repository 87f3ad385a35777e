/*
 * Plain holder for a login result: an access and refresh token with their expiry values, account
 * identity strings, three flags and two further longs. Every setter stores its argument as given
 * and every getter returns it, so no checks or conversions happen here.
 */
package com.obmevio.android.api.response.login;

public class LoginData {

    private String accessToken;
    private String refreshToken;
    /**
     * The two expiry longs are independent of the token strings; each setter changes only its own
     * field, so replacing a token does not update its expiry.
     */
    private long accessTokenExpired;
    private long refreshTokenExpired;
    /**
     * Field names match their source keys exactly, underscores included, so renaming a field
     * changes which key fills it.
     */
    private String platform_uid;
    private String email;
    private String source;
    /**
     * The three flags start false, so a false value cannot tell an absent key from an explicit
     * false.
     */
    private boolean played_game;
    private boolean first_login;
    private boolean account_bind;
    /**
     * Both longs start at 0 when never set, and nothing here checks their range or unit.
     */
    private long registered_time;
    private long first_enter_game_time;

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setAccessTokenExpired(long accessTokenExpired) {
        this.accessTokenExpired = accessTokenExpired;
    }

    public long getAccessTokenExpired() {
        return accessTokenExpired;
    }

    public void setRefreshTokenExpired(long refreshTokenExpired) {
        this.refreshTokenExpired = refreshTokenExpired;
    }

    public long getRefreshTokenExpired() {
        return refreshTokenExpired;
    }

    public void setPlatform_uid(String platform_uid) {
        this.platform_uid = platform_uid;
    }

    public String getPlatform_uid() {
        return platform_uid;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    public void setPlayed_game(boolean played_game) {
        this.played_game = played_game;
    }

    public boolean getPlayed_game() {
        return played_game;
    }

    public void setFirst_login(boolean first_login) {
        this.first_login = first_login;
    }

    public boolean getFirst_login() {
        return first_login;
    }

    public void setAccount_bind(boolean account_bind) {
        this.account_bind = account_bind;
    }

    public boolean getAccount_bind() {
        return account_bind;
    }

    public void setRegistered_time(long registered_time) {
        this.registered_time = registered_time;
    }

    public long getRegistered_time() {
        return registered_time;
    }

    public void setFirst_enter_game_time(long first_enter_game_time) {
        this.first_enter_game_time = first_enter_game_time;
    }

    public long getFirst_enter_game_time() {
        return first_enter_game_time;
    }
}
