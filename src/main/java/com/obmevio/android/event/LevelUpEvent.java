/*
 * Reports a role's new level to the server as a task event named level_up. execute resolves the
 * server code and role id through WGSDK, then enqueues sendEvent with the resolved string and the
 * level, using this object as the network callback. Resolution errors and request errors both
 * reach onFailed. The EventCallback stored by execute gets null on success or the error.
 */
package com.obmevio.android.event;

import com.obmevio.android.WGSDK;
import com.obmevio.android.api.a.ApiCallback;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.services.ApiClient;

public class LevelUpEvent implements ApiCallback<ApiResponse>, AppEvent {

    private EventCallback callback;
    private String serverCode;
    private String level;
    private String roleId;

    /**
     * Delegates with an empty roleId, so toServerCode is given the server code and an empty role
     * id.
     */
    public LevelUpEvent(String serverCode, String level) {
        // Default roleId
        this(serverCode, level, "");
    }

    /**
     * @param serverCode game level server code applied.
     * @param level      after level up.
     */
    public LevelUpEvent(String serverCode, String level, String roleId) {
        this.serverCode = serverCode;
        this.level = level;
        this.roleId = roleId;
    }

    @Override
    public void execute(EventCallback callback) {
        this.callback = callback;
        WGSDK.get().toServerCode(serverCode, roleId, new ApiCallback<String>() {
            @Override
            public void onSuccess(String s) {
                ApiClient.getInstance().getTaskApi().sendEvent("", s, "level_up", level)
                        .enqueue(LevelUpEvent.this);
            }

            @Override
            public void onFailed(EventError error) {
                LevelUpEvent.this.onFailed(error);
            }
        });
    }

    @Override
    public void onSuccess(ApiResponse data) {
        callback.onEventResponse(null);
    }

    @Override
    public void onFailed(EventError eventError) {
        callback.onEventResponse(eventError);
    }
}
