/*
 * Fetches a game's poll JSON from the resource host; the skip header keeps SignatureInterceptor
 * from signing or rewriting it.
 */
package com.obmevio.android.api.services;

import com.obmevio.android.api.call.ApiCall;
import com.obmevio.android.api.response.PollResponse;

import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;

public interface PollService {
    @GET("upload/poll/{gameCode}.json")
    @Headers({"skip: 1"})
    ApiCall<PollResponse> getPollUpload(@Path("gameCode") String gameCode);
}
