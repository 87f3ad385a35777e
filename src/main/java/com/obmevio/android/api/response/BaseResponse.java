/*
 * Gson envelope for replies carrying a single data object, with status, message, error code and
 * response time. The static factory builds a local success reply around login data.
 */
package com.obmevio.android.api.response;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.obmevio.android.api.response.login.LoginData;

public class BaseResponse<T> {
  @SerializedName("status") private int status;
  @SerializedName("message") private String message;
  @SerializedName("code") private int errorCode;
  @SerializedName("responseTime") private long responseTime;
  @SerializedName("data") private T data;

  public int getStatus() {
    return status;
  }

  public boolean isSuccess() {
    // Compares status with OK's ordinal, 1, so a reply with status 1 is a success and 0 or 2 is
    // not.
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

  public T getData() {
    return data;
  }

  @Override
  public String toString() {
    return new Gson().toJson(this);
  }

  /**
   * Returns a raw BaseResponse whose status is 1 and whose code and message keep their defaults of
   * 0 and null.
   */
  public static BaseResponse success(LoginData data) {
    BaseResponse response = new BaseResponse();
    response.status = RESPONSE.OK.ordinal();
    // Whole seconds since the epoch, e.g. 12345678 ms becomes 12345.
    response.responseTime = (System.currentTimeMillis() / 1000);
    response.data = data;
    return response;
  }

  public enum RESPONSE {
    ERROR,
    OK,
    UNKNOWN
  }
}
