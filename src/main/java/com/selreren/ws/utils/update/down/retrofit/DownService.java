package com.selreren.ws.utils.update.down.retrofit;

import com.selreren.ws.utils.SelreRenConfig;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

public class DownService {

    /**
     * A download service on the app's server; the @Url of each call decides the address it loads.
     */
    public static DownRetrofitService getService() {
        return new Retrofit.Builder()
                .baseUrl(SelreRenConfig.baseUrl + "/")
                .client(new OkHttpClient())
                .build()
                .create(DownRetrofitService.class);
    }
}
