/*
 * Deletes a game role on the server as a two-step asynchronous chain. execute first resolves the
 * server code and role id through WGSDK, then enqueues the account API's deleteRole call with the
 * resolved string, using this object as the network callback. Both resolution and request failures
 * reach onFailed, and the stored EventCallback gets null on success or the error.
 */
package com.obmevio.android.event;

import com.obmevio.android.WGSDK;
import com.obmevio.android.api.a.ApiCallback;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.services.ApiClient;

/**
 * Delete role event.
 */
public class DeleteRoleEvent implements ApiCallback<ApiResponse>, AppEvent {

    private String roleId;
    private String serverCode;

    private EventCallback callback;

    public DeleteRoleEvent(String serverCode, String roleId) {
        this.serverCode = serverCode;
        this.roleId = roleId;
    }

    @Override
    public void execute(EventCallback callback) {
        this.callback = callback;
        WGSDK.get().toServerCode(serverCode, roleId, new ApiCallback<String>() {

            @Override
            public void onSuccess(String s) {
                ApiClient.getInstance().getAccountApi().deleteRole("", s)
                        .enqueue(DeleteRoleEvent.this);
            }

            @Override
            public void onFailed(EventError error) {
                DeleteRoleEvent.this.onFailed(error);
            }
        });
    }

    @Override
    public void onSuccess(ApiResponse data) {
        // A null error means success; callback is set in execute, which must run before any
        // response arrives.
        callback.onEventResponse(null);
    }

    @Override
    public void onFailed(EventError eventError) {
        callback.onEventResponse(eventError);
    }
}
