/*
 * Declares a Retrofit call that downloads a file from a full URL, streaming the response body
 * rather than buffering all of it.
 */
package com.selreren.ws.utils.update.down.retrofit;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface DownRetrofitService {

    @Streaming
    @GET
    Call<ResponseBody> downFile(@Url String fileUrl);

}
