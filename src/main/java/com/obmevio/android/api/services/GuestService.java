/*
 * Declares the guest-account endpoints on the guest API host, all posting form fields without an
 * access_token. If the current account is a guest, SignatureInterceptor fills an empty guest_id
 * field with the stored account before signing.
 */
package com.obmevio.android.api.services;

import com.obmevio.android.api.call.ApiCall;
import com.obmevio.android.api.response.ApiResponse;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface GuestService {
    @FormUrlEncoded
    @POST("guest/register")
    ApiCall<ApiResponse> registerGuest(@Field("source") String source,
                                        @Field("auth_data") String authData);

    @FormUrlEncoded
    @POST("guest/set-role")
    ApiCall<ApiResponse> setGuestRole(@Field("guest_id") String guestId,
                                       @Field("server_code") String serverCode,
                                       @Field("role_id") String roleId,
                                       @Field("role_name") String roleName);

    @FormUrlEncoded
    @POST("guest/bind-account")
    ApiCall<ApiResponse> bindGuestAccount(@Field("guest_id") String guestId,
                                           @Field("username") String username,
                                           @Field("password") String password);

    @FormUrlEncoded
    @POST("guest/freeze")
    ApiCall<ApiResponse> freezeGuest(@Field("guest_id") String guestId,
                                       @Field("password") String password);
}
