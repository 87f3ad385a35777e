package com.obmevio.android.event;

import com.obmevio.android.api.response.ApiResponse;

public class EventError extends Exception {

    public EventError(String message) {
        super(message);
    }

    public EventError(Throwable cause) {
        super(cause);
    }

    /**
     * Carries the server's message of a failed reply.
     */
    public EventError(ApiResponse response) {
        super(response.getMessage());
    }
}
