package com.obmevio.android.event;

/**
 * error is null when the event succeeded.
 */
public interface EventCallback {
    void onEventResponse(EventError error);
}
