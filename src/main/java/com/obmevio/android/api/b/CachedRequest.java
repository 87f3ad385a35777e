/*
 * Immutable URL and body text of one queued request, which RequestCache writes to disk as Gson
 * JSON under the keys "url" and "body" and reads back when replaying. Instances come only from the
 * Builder, and a field whose setter is never called stays null.
 */
package com.obmevio.android.api.b;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 請求快取資料
 */
class CachedRequest implements Serializable {

  @SerializedName("url")
  private final String url;

  @SerializedName("body")
  private final String body;

  private CachedRequest(Builder builder) {
    this.url = builder.url;
    this.body = builder.body;
  }

  public String getUrl() {
    return url;
  }

  public String getBody() {
    return body;
  }

  public static final class Builder {
    private String url;
    private String body;

    public Builder setUrl(String url) {
      this.url = url;
      return this;
    }

    public Builder setBody(String body) {
      this.body = body;
      return this;
    }

    public CachedRequest build() {
      return new CachedRequest(this);
    }
  }
}
