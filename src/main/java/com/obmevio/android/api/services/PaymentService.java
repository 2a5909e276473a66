/*
 * Declares the store purchase endpoints on the payment host, with purchase data sent as form
 * fields beside an access_token query that SignatureInterceptor fills for registered accounts. The
 * cache header on the two purchase reports makes the interceptor pass the signed request to
 * WGSDK.storeCache before sending it.
 */
package com.obmevio.android.api.services;

import com.obmevio.android.api.call.ApiCall;
import com.obmevio.android.api.response.ApiResponse;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface PaymentService {
    @FormUrlEncoded
    @POST("payment/google")
    @Headers({"cache: 1"})
    ApiCall<ApiResponse> payGoogle(@Query("access_token") String token,
                                  @Field("server_code") String serverCode,
                                  @Field("role_name") String roleName,
                                  @Field("guest_id") String guestId,
                                  @Field("inapp_purchase_data") String purchaseData,
                                  @Field("inapp_data_signature") String dataSignature);

    @FormUrlEncoded
    @POST("payment/one-store")
    @Headers({"cache: 1"})
    ApiCall<ApiResponse> payOneStore(@Query("access_token") String token,
                                  @Field("payload") String payload,
                                  @Field("purchase_id") String purchaseId,
                                  @Field("guest_id") String guestId);


    /**
     * Has no cache header, so this request is sent without being stored first.
     */
    @FormUrlEncoded
    @POST("payment/one-store-payload")
    ApiCall<ApiResponse> payOneStorePayload(@Query("access_token") String token,
                               @Field("server_code") String serverCode,
                               @Field("role_name") String roleName,
                               @Field("guest_id") String guestId,
                               @Field("inapp_product_id") String sceKey);
}
