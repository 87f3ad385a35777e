package com.obmevio.android.auth;

public interface GuestIdCallback {
    void setGuestId(String guestId);
}
