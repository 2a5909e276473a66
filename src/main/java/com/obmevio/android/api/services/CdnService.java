/*
 * Fetches static JSON and text files from the SDK content host, with the caller putting the game
 * code into the path. Each method carries the skip header, so SignatureInterceptor forwards the
 * request unsigned with a 10 second connect timeout. The scalars converter turns getPopupNews into
 * a plain String.
 */
package com.obmevio.android.api.services;

import com.obmevio.android.api.call.ApiCall;
import com.obmevio.android.api.response.CdnResponse;
import com.obmevio.android.api.response.PolicyResponse;

import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;

public interface CdnService {
    @GET("version/{gameCode}/{version}.json")
    @Headers({"skip: 1"})
    ApiCall<CdnResponse> getVersion(@Path("gameCode") String gameCode,
                                     @Path("version") String version);

    @GET("policy/{gameCode}/contents.json")
    @Headers({"skip: 1"})
    ApiCall<PolicyResponse> getPolicy(@Path("gameCode") String gameCode);

    @GET("popup/{gameCode}/news.txt")
    @Headers({"skip: 1"})
    ApiCall<String> getPopupNews(@Path("gameCode") String gameCode);
}
