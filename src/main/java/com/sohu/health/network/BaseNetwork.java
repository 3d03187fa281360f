/*
 * Provides the shared Retrofit error handler, which returns each RetrofitError unchanged so the
 * caller's callback gets it.
 */
package com.sohu.health.network;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;

public class BaseNetwork {

    public static class BaseErrorHandler implements ErrorHandler{

        @Override
        public Throwable handleError(RetrofitError cause) {
            return cause;
        }

    }
}
