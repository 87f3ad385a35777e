package com.obmevio.android.event;

import com.obmevio.android.WGSDK;
import com.obmevio.android.api.a.ApiCallback;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.services.ApiClient;

/**
 * The class to set role name event.
 */
public class SetRoleEvent implements ApiCallback<ApiResponse>, AppEvent {

    private String roleName;
    private String gameUid;
    private String serverCode;
    private EventCallback callback;
    private String roleId;

    /**
     * The constructor of SetRoleEvent.
     *
     * @param serverCode the serverCode is a string. The value will need the developer of
     *                   game to provide.
     * @param roleName   the name of the role.
     * @param gameUid    the uid of user. The value will need the developer of game to provide.
     */
    public SetRoleEvent(String serverCode, String roleName, String gameUid) {
        this(serverCode, roleName, gameUid, "");
    }


    /**
     * The constructor of SetRoleEvent.
     *
     * @param serverCode the serverCode is a string. The value will need the developer of
     *                   game to provide.
     * @param roleName   the name of the role.
     * @param gameUid    the uid of user. The value will need the developer of game to provide.
     * @param roleId     the id of the role.
     */
    public SetRoleEvent(String serverCode, String roleName, String gameUid, String roleId) {
        this.serverCode = serverCode;
        this.roleName = roleName;
        this.gameUid = gameUid;
        this.roleId = roleId;
    }

    @Override
    public void execute(EventCallback callback) {
        this.callback = callback;
        WGSDK.get().setRoleInfo(serverCode, roleId, roleName);
        WGSDK.get().toServerCode(serverCode, roleId, new ApiCallback<String>() {
            @Override
            public void onSuccess(String s) {
                ApiClient.getInstance().getAccountApi().setRole("", s, roleName, gameUid).enqueue(SetRoleEvent.this);
            }

            @Override
            public void onFailed(EventError error) {
                SetRoleEvent.this.onFailed(error);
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
