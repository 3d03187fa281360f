/*
 * Builds Retrofit service proxies that share one setup: the host from Constants, an OkHttp client
 * and the error handler the caller passes in.
 */
package com.sohu.health.network;

import com.sohu.health.base.Constants;
import com.squareup.okhttp.OkHttpClient;

import retrofit.ErrorHandler;
import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class NetworkUtils {

    private static RestAdapter.Builder getRestAdapterBuilder() {
        return new RestAdapter.Builder()
                .setEndpoint(Constants.getHost());
    }

    /**
     * Each call makes a new adapter and OkHttpClient and reads the host at that moment. The FULL
     * log level set on the builder is then replaced by FULL or NONE according to
     * Constants.isNetworkLogEnable.
     */
    public static <T> T getService(Class<T> tClass, ErrorHandler errorHandler) {
        RestAdapter restAdapter = getRestAdapterBuilder()
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setClient(new OkClient(new OkHttpClient()))
                .setErrorHandler(errorHandler)
                .build();
        if (Constants.isNetworkLogEnable){
            restAdapter.setLogLevel(RestAdapter.LogLevel.FULL);
        }else {
            restAdapter.setLogLevel(RestAdapter.LogLevel.NONE);
        }
        return restAdapter.create(tClass);
    }
}
