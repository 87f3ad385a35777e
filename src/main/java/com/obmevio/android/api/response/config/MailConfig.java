/*
 * Holds the mail settings returned by AccountApi.getMailConfig as four ints, each behind a setter
 * and getter that store and return it unchanged. Field names, underscores included, are the keys a
 * default Gson reads, and an absent key leaves the int at 0.
 */
package com.obmevio.android.api.response.config;

public class MailConfig {
    private int expired;
    private int interval_time;
    private int limit_per_day;
    private int try_limit;

    public void setExpired(int expired) {
        this.expired = expired;
    }

    public int getExpired() {
        return expired;
    }

    public void setInterval_time(int interval_time) {
        this.interval_time = interval_time;
    }

    public int getInterval_time() {
        return interval_time;
    }

    public void setLimit_per_day(int limit_per_day) {
        this.limit_per_day = limit_per_day;
    }

    public int getLimit_per_day() {
        return limit_per_day;
    }

    public void setTry_limit(int try_limit) {
        this.try_limit = try_limit;
    }

    public int getTry_limit() {
        return try_limit;
    }
}
