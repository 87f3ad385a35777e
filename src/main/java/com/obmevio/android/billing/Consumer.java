/*
 * Holds the server code, role name, role id and game info that go with a purchase report; the
 * SerializedName annotations give each field its snake_case key for Gson. BillingManager builds it
 * when a purchase starts and stores it in the user context, so a later consume can still report
 * for that player.
 */
package com.obmevio.android.billing;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Consumer implements Serializable  {

    @SerializedName("server_code")
    private String serverCode;

    @SerializedName("role_name")
    private String roleName;

    @SerializedName("role_id")
    private String roleId;

    /**
     * The four-argument constructor overwrites this default, so passing null there leaves gameInfo
     * null.
     */
    @SerializedName("game_info")
    private String gameInfo = "";

    public Consumer(String serverCode, String roleName, String roleId, String gameInfo) {
        this.serverCode = serverCode;
        this.roleName = roleName;
        this.roleId = roleId;
        this.gameInfo = gameInfo;
    }

    /**
     * Uses an empty game info, the same value launchPurchase uses when given none.
     */
    public Consumer(String serverCode, String roleName, String roleId) {
        this(serverCode, roleName, roleId, "");
    }

    public String getServerCode() {
        return serverCode;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getRoleId() {
        return roleId;
    }

    /**
     * Compares server code, role name and role id only; two consumers that differ only in game
     * info are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Consumer consumer = (Consumer) o;

        if (serverCode != null ? !serverCode.equals(consumer.serverCode) : consumer.serverCode != null) return false;
        if (roleName != null ? !roleName.equals(consumer.roleName) : consumer.roleName != null) return false;
        return roleId != null ? roleId.equals(consumer.roleId) : consumer.roleId == null;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing the same three fields with 31 as the multiplier; a null field
        // adds 0, e.g. all three null gives 0.
        int result = serverCode != null ? serverCode.hashCode() : 0;
        result = 31 * result + (roleName != null ? roleName.hashCode() : 0);
        result = 31 * result + (roleId != null ? roleId.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Consumer{" +
                "serverCode='" + serverCode + '\'' +
                ", roleName='" + roleName + '\'' +
                ", roleId='" + roleId + '\'' +
                ", gameInfo='" + gameInfo + '\'' +
                '}';
    }

    public String getGameInfo() {
        return gameInfo;
    }
}
