package com.obmevio.android.event;

import com.obmevio.android.WGSDK;
import com.obmevio.android.api.a.ApiCallback;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.services.ApiClient;

/**
 * The class to pay event.
 */
public class PayEvent implements ApiCallback<ApiResponse>, AppEvent {

    private String gameInfo = "";
    private EventCallback callback;
    private String serverCode;
    private String roleName;
    private String purchaseJson;
    private String signature;
    private String roleId;
    private String productId;

    /**
     * The constructor of PayEvent.
     *
     * @param serverCode   the value of serverCode were provided by the developer of games.
     * @param roleName     the name of the role.
     * @param purchaseJson the JSON of purchase result.
     * @param signature    the signature of purchase result.
     * @param gameInfo     the extra info of this purchase item.
     */
    public PayEvent(String serverCode,
                    String roleName,
                    String purchaseJson,
                    String signature,
                    String roleId,
                    String productId,
                    String gameInfo) {
        this.serverCode = serverCode;
        this.roleName = roleName;
        this.purchaseJson = purchaseJson;
        this.signature = signature;
        this.roleId = roleId;
        this.productId = productId;
        this.gameInfo = gameInfo;
    }

    /**
     * The constructor of PayEvent.
     *
     * @param serverCode   the value of serverCode were provided by the developer of games.
     * @param roleName     the name of the role.
     * @param purchaseJson the JSON of purchase result.
     * @param signature    the signature of purchase result.
     */
    public PayEvent(String serverCode,
                    String roleName,
                    String purchaseJson,
                    String signature,
                    String roleId,
                    String productId) {
        this(serverCode, roleName, purchaseJson, signature, roleId, productId, "");
    }

    @Override
    public void execute(EventCallback callback) {
        this.callback = callback;
        WGSDK.get().toServerCode(serverCode, roleId, new ApiCallback<String>() {
            @Override
            public void onSuccess(String s) {
                WGSDK.get().getUserContext().updateLastPurchaseTime();
                ApiClient.getInstance().getPaymentApi()
                        .payGoogle("", s, roleName, "", purchaseJson, productId, signature, gameInfo)
                        .enqueue(PayEvent.this);
            }

            @Override
            public void onFailed(EventError error) {
                PayEvent.this.onFailed(error);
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
