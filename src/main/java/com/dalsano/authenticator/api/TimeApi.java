/*
 * Declares the single GET request that fetches the server's time page as a raw response.
 */
package com.dalsano.authenticator.api;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.Response;

import okhttp3.ResponseBody;

public interface TimeApi {

    @GET("/time.jsp")
    Observable<Response<ResponseBody>> fetchTime();
}
