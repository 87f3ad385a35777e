package com.obmevio.android.api.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Server reply with a ResponseData payload; same keys as BaseResponse. Parcelable so it can go back
 * to the game as an Intent extra.
 */
public class ApiResponse implements Parcelable {
  @SerializedName("status") private int status;
  @SerializedName("message") private String message;
  @SerializedName("code") private int errorCode;
  @SerializedName("responseTime") private long responseTime;
  @SerializedName("data") private ResponseData data;

  public boolean isSuccess() {
    return status == BaseResponse.RESPONSE.OK.ordinal();
  }

  public String getMessage() {
    return message;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public ResponseData getData() {
    return data;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Read back in the same order by ApiResponse(Parcel).
    dest.writeInt(status);
    dest.writeString(message);
    dest.writeInt(errorCode);
    dest.writeLong(responseTime);
    dest.writeByte(data != null ? (byte) 1 : (byte) 0);
    if (data != null) {
      data.writeToParcel(dest, flags);
    }
  }

  protected ApiResponse(Parcel in) {
    status = in.readInt();
    message = in.readString();
    errorCode = in.readInt();
    responseTime = in.readLong();
    data = in.readByte() != 0 ? ResponseData.CREATOR.createFromParcel(in) : null;
  }

  public static final Parcelable.Creator<ApiResponse> CREATOR = new Parcelable.Creator<ApiResponse>() {
    @Override
    public ApiResponse createFromParcel(Parcel source) {
      return new ApiResponse(source);
    }

    @Override
    public ApiResponse[] newArray(int size) {
      return new ApiResponse[size];
    }
  };
}
