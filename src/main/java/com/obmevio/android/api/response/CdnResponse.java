package com.obmevio.android.api.response;

import com.google.gson.annotations.SerializedName;

/**
 * Settings file version/&lt;game&gt;/&lt;version&gt;.json.
 */
public class CdnResponse {
  @SerializedName("env") private String env;
  @SerializedName("log") private boolean log;
  @SerializedName("policy_version") private int policyVersion;
  @SerializedName("bulletin_version") private int bulletinVersion;
  @SerializedName("cache") private Cache cache;

  public String getEnv() {
    return env;
  }

  public boolean isLog() {
    return log;
  }

  public int getPolicyVersion() {
    return policyVersion;
  }

  public int getBulletinVersion() {
    return bulletinVersion;
  }

  /**
   * Never null: without a "cache" key both times read 0.
   */
  public Cache getCache() {
    return cache != null ? cache : new Cache();
  }

  /**
   * Times (seconds since the epoch) after which locally cached data is stale.
   */
  public static class Cache {
    @SerializedName("role_id_map") private long roleIdMap;
    @SerializedName("purchase") private long purchase;

    public long getRoleIdMap() {
      return roleIdMap;
    }

    public long getPurchase() {
      return purchase;
    }
  }
}
