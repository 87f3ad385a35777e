/*
 * Carries the payload of AccountApi.sendMail inside a BaseResponse wrapper: an email and a hash
 * string plus the longs sendTime and expired. Each setter stores its argument as given, and each
 * getter returns it; absent keys leave null or 0.
 */
package com.obmevio.android.api.response.login;

public class EmailResponse {
    private String email;
    private long sendTime;
    private long expired;
    private String hash;

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setExpired(long expired) {
        this.expired = expired;
    }

    public long getExpired() {
        return expired;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getHash() {
        return hash;
    }
}
