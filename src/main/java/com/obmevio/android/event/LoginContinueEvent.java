/*
 * Reports a consecutive-login date to the server as a login_continue task event, gated by the user
 * context. execute stores the callback and stops early when the user context says the date is not
 * stale. Otherwise it resolves the server code and role id through WGSDK and enqueues sendEvent
 * with this object as the network callback. Unlike the other events, both result methods check for
 * a missing callback before reporting.
 */
package com.obmevio.android.event;

import com.obmevio.android.WGSDK;
import com.obmevio.android.api.a.ApiCallback;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.services.ApiClient;

public class LoginContinueEvent implements ApiCallback<ApiResponse>, AppEvent {

    private EventCallback callback;
    private String serverCode;
    private String date;
    private String roleId;

    public LoginContinueEvent(String serverCode, String date) {
        // Default roleId
        this(serverCode, date, "");
    }

    /**
     * @param serverCode game level server code applied.
     */
    public LoginContinueEvent(String serverCode, String date, String roleId) {
        this.serverCode = serverCode;
        this.date = date;
        this.roleId = roleId;
    }

    @Override
    public void execute(EventCallback callback) {
        this.callback = callback;
        // When isLoginContinueStale(date) returns false the event is rejected locally with no
        // network call; per the error text this limits the report to once a day.
        if(!WGSDK.get().getUserContext().isLoginContinueStale(date)) {
            onFailed(new EventError("Login continue only request once a day."));
            return;
        }
        WGSDK.get().toServerCode(serverCode, roleId, new ApiCallback<String>() {
            @Override
            public void onSuccess(String s) {
                ApiClient.getInstance().getTaskApi().sendEvent("", s, "login_continue", date)
                        .enqueue(LoginContinueEvent.this);
            }

            @Override
            public void onFailed(EventError error) {
                LoginContinueEvent.this.onFailed(error);
            }
        });
    }

    @Override
    public void onSuccess(ApiResponse data) {
        if(callback != null) {
            callback.onEventResponse(null);
        }
    }

    @Override
    public void onFailed(EventError eventError) {
        if(callback != null) {
            callback.onEventResponse(eventError);
        }
    }
}
