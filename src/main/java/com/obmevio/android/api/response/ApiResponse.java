package com.obmevio.android.api.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.obmevio.android.json.GsonUtils;

/**
 * Answer of every member, guest, task and pay API call. JSON shape:
 * <pre>{"status":1,"message":"...","error_code":0,"data":{...}}</pre>
 * status 1 is a success; any other status is a failure described by message and error_code.
 * data holds the {@link ResponseData} fields (snake_case) or is absent. Refusals are answered
 * with HTTP 200 and status 0, e.g. {"status":0,"message":"guest deleted","error_code":1159}.
 */
public class ApiResponse implements Parcelable {
    private int status;
    private String message;
    @SerializedName("error_code")
    private int errorCode;
    private ResponseData data;

    public static ApiResponse success(ResponseData data) {
        ApiResponse response = new ApiResponse();
        response.status = 1;
        response.data = data;
        return response;
    }

    /**
     * status stays 0, so isSuccess is false and data stays null.
     */
    public static ApiResponse fail(String message, int errorCode) {
        ApiResponse response = new ApiResponse();
        response.message = message;
        response.errorCode = errorCode;
        return response;
    }

    public boolean isSuccess() {
        // Only exactly 1 counts; a status missing from the JSON parses as 0, a failure.
        return status == 1;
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
        // Written as one JSON string and read back by CREATOR through the same GsonUtils, so both
        // directions must keep the same field names; flags are ignored.
        dest.writeString(GsonUtils.toJson(this));
    }

    public static final Creator<ApiResponse> CREATOR = new Creator<ApiResponse>() {
        @Override
        public ApiResponse createFromParcel(Parcel in) {
            return GsonUtils.fromJson(in.readString(), ApiResponse.class);
        }

        @Override
        public ApiResponse[] newArray(int size) {
            return new ApiResponse[size];
        }
    };
}
