/*
 * Holds the data part of account replies, filled by Gson from its snake and camel case keys or
 * built locally with the Builder. It is Parcelable, but the parcel carries only the account
 * fields: uid, username, both tokens and expiries, the flags, password and bind state. Anything
 * else, such as points, servers, categories or payload, comes back from a parcel at its default
 * value.
 */
package com.obmevio.android.api.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class ResponseData implements Parcelable {

  @SerializedName("platform_uid")
  private String platformUid;
  @SerializedName("username")
  private String username;

  @SerializedName("accessToken")
  private String accessToken;
  @SerializedName("refreshToken")
  private String refreshToken;
  @SerializedName("accessTokenExpired")
  private long accessTokenExpired;
  @SerializedName("refreshTokenExpired")
  private long refreshTokenExpired;

  @SerializedName("exist")
  private boolean exist;

  @SerializedName("played_game")
  private boolean playedGame;

  @SerializedName("first_login")
  private boolean firstLogin;
  @SerializedName("password")
  private String password;

  @SerializedName("points")
  private long points;

  @SerializedName("unfreeze_time")
  private long unfreezeTime;

  @SerializedName("server_code")
  private String serverCode;
  @SerializedName("groups")
  private Map<String, String> groups;
  @SerializedName("servers")
  private Map<String, Map<String, String>> servers;
  @SerializedName("categories_v2")
  private List<QuestionCategoryData> categories;

  @SerializedName("count")
  private int count;
  @SerializedName("link")
  private String link;

  @SerializedName("types")
  private Map<String, Map<String, QuestionTypeData>> types;

  @SerializedName("payload")
  private String payload;

  @SerializedName("polled_ids")
  private List<Integer> polledIds;

  /**
   * Read as "account_bind" from JSON and kept across parcels as the last byte written.
   */
  @SerializedName("account_bind")
  private boolean isBind;


  /**
   * Copies only the Builder's account fields; every other field keeps its default of null, 0 or
   * false.
   */
  private ResponseData(Builder builder) {
    platformUid = builder.platformUid;
    username = builder.username;
    accessToken = builder.accessToken;
    refreshToken = builder.refreshToken;
    accessTokenExpired = builder.accessTokenExpired;
    refreshTokenExpired = builder.refreshTokenExpired;
    exist = builder.exist;
    playedGame = builder.playedGame;
    password = builder.password;
    isBind = builder.isBind;
  }

  public String getPlatformUid() {
    return platformUid;
  }

  public String getUsername() {
    return username;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public String getRefreshToken() {
    return refreshToken;
  }

  public long getAccessTokenExpired() {
    return accessTokenExpired;
  }

  public long getRefreshTokenExpired() {
    return refreshTokenExpired;
  }

  /**
   * Boxes the primitive field, so the result is never null.
   */
  public Boolean getExist() {
    return exist;
  }

  public boolean isPlayedGame() {
    return playedGame;
  }

  public boolean isFirstLogin() {
    return firstLogin;
  }

  public String getPassword() {
    return password;
  }

  public String getServerCode() {
    return serverCode;
  }

  public Map<String, String> getGroups() {
    return groups;
  }

  public Map<String, Map<String, String>> getServers() {
    return servers;
  }

  public List<QuestionCategoryData> getCategories() {
    return categories;
  }

  public Map<String, Map<String, QuestionTypeData>> getTypes() {
    return types;
  }

  public int getCount() {
    return count;
  }

  public String getLink() {
    return link;
  }

  public long getUnfreezeTime() {
    return unfreezeTime;
  }

  public void setPlatformUid(String platformUid) {
    this.platformUid = platformUid;
  }

  public void setPlayedGame(boolean playedGame) {
    this.playedGame = playedGame;
  }

  public void setFirstLogin(boolean firstLogin) {
    this.firstLogin = firstLogin;
  }

  public void setAccessToken(String accessToken) {
    this.accessToken = accessToken;
  }

  public String getPayload() {
    return payload;
  }

  public List<Integer> getPolledIds() {
    return polledIds;
  }

  public long getPoints() {
    return points;
  }

  @Override
  public String toString() {
    // Lists the ten account fields, tokens and password included, and none of the Gson-only
    // fields.
    return "ResponseData{" +
        "platformUid='" + platformUid + '\'' +
        ", username='" + username + '\'' +
        ", accessToken='" + accessToken + '\'' +
        ", refreshToken='" + refreshToken + '\'' +
        ", accessTokenExpired=" + accessTokenExpired +
        ", refreshTokenExpired=" + refreshTokenExpired +
        ", exist=" + exist +
        ", playedGame=" + playedGame +
        ", firstLogin=" + firstLogin +
        ", password='" + password + '\'' +
        '}';
  }

  @Override
  public int describeContents() {
    // Zero flags that the parcel holds no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order here must match the read order in the Parcel constructor exactly, since
    // values are read back by position.
    dest.writeString(this.platformUid);
    dest.writeString(this.username);
    dest.writeString(this.accessToken);
    dest.writeString(this.refreshToken);
    dest.writeLong(this.accessTokenExpired);
    dest.writeLong(this.refreshTokenExpired);
    // Booleans travel as single bytes, 1 for true and 0 for false, and read back true for any
    // nonzero byte.
    dest.writeByte(this.exist ? (byte) 1 : (byte) 0);
    dest.writeByte(this.playedGame ? (byte) 1 : (byte) 0);
    dest.writeByte(this.firstLogin ? (byte) 1 : (byte) 0);
    dest.writeString(this.password);
    dest.writeByte((byte) (isBind ? 1 : 0));
  }

  /**
   * Reads fields in the exact order writeToParcel wrote them; the fields it skips stay at their
   * defaults.
   */
  protected ResponseData(Parcel in) {
    this.platformUid = in.readString();
    this.username = in.readString();
    this.accessToken = in.readString();
    this.refreshToken = in.readString();
    this.accessTokenExpired = in.readLong();
    this.refreshTokenExpired = in.readLong();
    this.exist = in.readByte() != 0;
    this.playedGame = in.readByte() != 0;
    this.firstLogin = in.readByte() != 0;
    this.password = in.readString();
    this.isBind = in.readByte() != 0;
  }

  public static final Parcelable.Creator<ResponseData> CREATOR = new Parcelable.Creator<ResponseData>() {
    public ResponseData createFromParcel(Parcel source) {
      return new ResponseData(source);
    }

    public ResponseData[] newArray(int size) {
      return new ResponseData[size];
    }
  };

  public boolean isBind() {
    return isBind;
  }

  public void setBind(boolean bind) {
    isBind = bind;
  }

  /**
   * Collects the values for locally made instances; build() passes the builder to the private
   * constructor, which copies its account fields.
   */
  public static final class Builder {
    private String platformUid;
    private String username;
    private String accessToken;
    private String refreshToken;
    private long accessTokenExpired;
    private long refreshTokenExpired;
    private boolean exist;
    private boolean playedGame;
    private String password;
    private String type;
    private boolean isBind;

    public Builder setPlatformUid(String platformUid) {
      this.platformUid = platformUid;
      return this;
    }

    public Builder setUsername(String username) {
      this.username = username;
      return this;
    }

    public Builder setAccessToken(String accessToken) {
      this.accessToken = accessToken;
      return this;
    }

    public Builder setRefreshToken(String refreshToken) {
      this.refreshToken = refreshToken;
      return this;
    }

    public Builder setAccessTokenExpired(long accessTokenExpired) {
      this.accessTokenExpired = accessTokenExpired;
      return this;
    }

    public Builder setRefreshTokenExpired(long refreshTokenExpired) {
      this.refreshTokenExpired = refreshTokenExpired;
      return this;
    }

    public Builder setExist(boolean exist) {
      this.exist = exist;
      return this;
    }

    public Builder setPlayedGame(boolean playedGame) {
      this.playedGame = playedGame;
      return this;
    }

    public Builder setPassword(String password) {
      this.password = password;
      return this;
    }

    public Builder setType(String type) {
      this.type = type;
      return this;
    }

    public Builder setBind(boolean bind) {
      isBind = bind;
      return this;
    }

    public ResponseData build() {
      return new ResponseData(this);
    }
  }
}
