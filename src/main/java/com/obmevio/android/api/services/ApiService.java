/*
 * Declares the Retrofit endpoints served from the member API host. ServiceManager builds the proxy
 * against that host's base address plus a placeholder gameCode segment, so each relative path such
 * as platform/register lands under it. Every call passes through SignatureInterceptor, which
 * re-encodes form fields under wg_ names, puts the configured game code into the gameCode segment
 * and substitutes access_token and guest_id query values. Results come back as ApiCall wrappers
 * from ApiCallAdapterFactory, with Gson decoding the JSON body.
 */
package com.obmevio.android.api.services;

import com.obmevio.android.api.call.ApiCall;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.response.PaymentResponse;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * An access_token query parameter acts as a slot: for a registered account the passed value is
 * replaced by the stored token, refreshed first if expired, and otherwise it is sent as given.
 */
public interface ApiService {
    @FormUrlEncoded
    @POST("platform/register")
    ApiCall<ApiResponse> registerPlatform(@Field("username") String username,
                                           @Field("password") String password,
                                           @Field("email") String email);

    @FormUrlEncoded
    @POST("platform/login")
    ApiCall<ApiResponse> loginPlatform(@Field("username") String username,
                                        @Field("password") String password,
                                        @Field("device") String device,
                                        @Field("location") String location);

    /**
     * Has only a form field and no access_token query, so SignatureInterceptor.refreshAccessToken
     * can call it from inside the interceptor without starting another refresh.
     */
    @FormUrlEncoded
    @POST("platform/refresh-token")
    ApiCall<ApiResponse> refreshToken(@Field("refresh_token") String refreshToken);

    @FormUrlEncoded
    @POST("third-party/register")
    ApiCall<ApiResponse> registerThirdParty(@Field("source") String source,
                                             @Field("unique_id") String uniqueId,
                                             @Field("open_id") String openId,
                                             @Field("device") String device,
                                             @Field("email") String email);

    @FormUrlEncoded
    @POST("third-party/bind-account")
    ApiCall<ApiResponse> bindThirdPartyAccount(@Query("access_token") String token,
                                                @Field("username") String username,
                                                @Field("password") String password,
                                                @Field("zone") String zone,
                                                @Field("cellphone") String cellphone);

    @GET("game/get-servers")
    ApiCall<ApiResponse> getServers(@Query("access_token") String token);

    @FormUrlEncoded
    @POST("member/set-role")
    ApiCall<ApiResponse> setMemberRole(@Query("access_token") String token,
                                        @Field("server_code") String serverCode,
                                        @Field("role_name") String roleName,
                                        @Field("game_uid") String gameUid);

    @GET("member/get-server-code")
    ApiCall<ApiResponse> getMemberServerCode(@Query("access_token") String token,
                                              @Query("server_group") String serverGroup,
                                              @Query("role_id") String roleId);

    /**
     * When the current account is a guest, SignatureInterceptor replaces the guest_id query value
     * with the stored account whatever was passed.
     */
    @GET("guest/get-server-code")
    ApiCall<ApiResponse> getGuestServerCode(@Query("guest_id") String guestId,
                                             @Query("server_group") String serverGroup,
                                             @Query("role_id") String roleId);


    @GET("service/get-categories")
    ApiCall<ApiResponse> getServiceCategories(@Query("access_token") String token);

    @GET("service/get-reply-notify")
    ApiCall<ApiResponse> getReplyNotify(@Query("access_token") String token);

    /**
     * Retrofit writes the int fields category and type into the form as decimal text, and
     * SignatureInterceptor then copies them into the signed body.
     */
    @FormUrlEncoded
    @POST("service/create")
    ApiCall<ApiResponse> createServiceTicket(@Query("access_token") String token,
                                              @Field("server_code") String serverCode,
                                              @Field("category") int category,
                                              @Field("type") int type,
                                              @Field("title") String title,
                                              @Field("content") String content);

    /**
     * The only endpoint here decoded into PaymentResponse rather than ApiResponse.
     */
    @GET("payment/get-list")
    ApiCall<PaymentResponse> getPaymentList(@Query("access_token") String token,
                                             @Query("server_code") String serverCode);

    /**
     * The interceptor replaces access_token for a registered account and guest_id for a guest,
     * leaving the other as passed.
     */
    @FormUrlEncoded
    @POST("poll/poll")
    ApiCall<ApiResponse> submitPoll(@Query("access_token") String token,
                                     @Query("guest_id") String guestId,
                                     @Field("poll_id") int pollId,
                                     @Field("poll_item_id") int pollItemId);

    @GET("poll/get-polled-ids")
    ApiCall<ApiResponse> getPolledIds(@Query("access_token") String token,
                                       @Query("guest_id") String guestId);
}
