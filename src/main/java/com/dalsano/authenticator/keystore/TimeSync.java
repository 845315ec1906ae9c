/*
 * Estimates how far the device clock differs from a time server's HTTP Date header and keeps the
 * result in a shared singleton. syncTime starts the request on the io scheduler and returns
 * immediately. getTimeOffset reports the latest successful estimate, which is 0 until one arrives.
 */
package com.dalsano.authenticator.keystore;

import android.preference.PreferenceManager;
import android.util.Log;

import com.dalsano.authenticator.BoomAuthenticatorApplication;
import com.dalsano.authenticator.api.TimeApi;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.Date;

import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import okhttp3.ResponseBody;

public class TimeSync {

    /**
     * The value is in milliseconds and is added to local time. It is volatile because the response
     * callback writes it on a background thread while other threads read it.
     */
    private volatile long timeOffset = 0;

    // Define a static class variable
    private static TimeSync INSTANCE = new TimeSync();

    // Make default constructor private
    private TimeSync() {}

    // Define a static method to return the instance of the class
    public static TimeSync getInstance() {
        return INSTANCE;
    }

    public long getTimeOffset() {
        return timeOffset;
    }

    public void syncTime() {
        Log.d("SyncTimeUtil", "Syncing time with example server...");
        // The base URL is read from default shared preferences under time_server_url on every
        // call, so a changed setting applies at the next sync.
        TimeApi timeApi = new Retrofit.Builder()
                .baseUrl(PreferenceManager.getDefaultSharedPreferences(BoomAuthenticatorApplication.getInstance())
                        .getString("time_server_url", "https://time-server.example"))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(TimeApi.class);

        final long requestStart = System.currentTimeMillis();
        timeApi.fetchTime().subscribeOn(Schedulers.io())
                .subscribe(new Consumer<Response<ResponseBody>>() {
                    @Override
                    public void accept(Response<ResponseBody> response) {
                        long requestEnd = System.currentTimeMillis();
                        long timeTaken = (requestEnd - requestStart) / 2;

                        Date date = response.headers().getDate("date");
                        if (date != null) {
                            long serverTimestamp = date.getTime();
                            // Assumes the server stamped its Date midway through the round trip.
                            // For example, start 1000 and end 1400 give timeTaken 200, and server
                            // time 5000 then gives an offset of 5000 - 1200 = 3800.
                            timeOffset = serverTimestamp - (requestEnd - timeTaken);

                            Log.d("SyncTimeUtil", String.format("Sync time success, server time: (%s), local time adjustment: %s", date, timeOffset));
                        }
                    }
                }, new Consumer<Throwable>() {
                    // Failures are only logged, and the previous offset is kept, as it also is
                    // when the response has no Date header.
                    @Override
                    public void accept(Throwable error) throws Exception {
                        Log.d("SyncTimeUtil", String.format("Sync time failure: \"%s\"", error.getMessage()), error);
                        Log.d("SyncTimeUtil", "This turn of synchronization does not result in any clock adjustment");
                    }
                });
    }
}
