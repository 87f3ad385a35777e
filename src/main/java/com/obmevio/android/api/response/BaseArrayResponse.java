/*
 * Gson envelope for replies whose data is a list, carrying status, message, error code and
 * response time alongside the items.
 */
package com.obmevio.android.api.response;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BaseArrayResponse<T> {
  @SerializedName("status")        private int status;
  @SerializedName("message")       private String message;
  @SerializedName("code")          private int errorCode;
  @SerializedName("responseTime")  private long responseTime;
  @SerializedName("data")          private List<T> data;

  public int getStatus() {
    return status;
  }
  public boolean isSuccess() {
    // Success means status equals OK's ordinal, 1 (ERROR is 0, UNKNOWN 2), so reordering the enum
    // changes which status counts as success.
    return status == RESPONSE.OK.ordinal();
  }
  public String getMessage() {
    return message;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public long getResponseTime() {
    return responseTime;
  }

  public List<T> getData() {
    return data;
  }

  @Override
  public String toString() {
    // Serializes the whole envelope to JSON with a fresh Gson instance.
    return new Gson().toJson(this);
  }

  public enum RESPONSE {
    ERROR,
    OK,
    UNKNOWN
  }
}
