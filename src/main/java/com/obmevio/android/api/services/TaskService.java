/*
 * Declares the single task-progress endpoint on the task API host; type and value go as form
 * fields that SignatureInterceptor re-encodes under wg_ names, and the access_token query is
 * filled with the stored token for registered accounts.
 */
package com.obmevio.android.api.services;

import com.obmevio.android.api.call.ApiCall;
import com.obmevio.android.api.response.ApiResponse;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface TaskService {
    @FormUrlEncoded
    @POST("task/add-value")
    ApiCall<ApiResponse> addTaskValue(@Query("access_token") String token,
                                       @Field("server_code") String serverCode,
                                       @Field("type") String type,
                                       @Field("value") String value);
}
