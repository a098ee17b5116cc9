/*
 * Fetches the ad configuration JSON from NetUtils.secondaryUrl and reports the result through an
 * AdConfigCallback. load calls onStart synchronously, then enqueues an asynchronous request whose
 * body arrives as a raw String and is parsed with Jackson into AdConfigItem. A ResultCode of 1
 * leads to onSuccess, and any other code leads to onFailure with the server message. Parse errors
 * and transport failures lead to onError.
 */
package com.renvirix.ShreeKrishnaRingtones.network;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import com.renvirix.ShreeKrishnaRingtones.models.AdConfigItem;
import com.renvirix.ShreeKrishnaRingtones.utils.DebugLog;
import com.renvirix.ShreeKrishnaRingtones.utils.NetUtils;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.JacksonConverterFactory;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.RxJavaCallAdapterFactory;
import retrofit2.http.GET;
import retrofit2.http.Headers;

public class AdConfigLoader {

    private AdConfigCallback callback;

    public AdConfigLoader(AdConfigCallback callback) {
        this.callback = callback;
    }

    public interface ConfigService {
        @Headers({"Accept: application/json"})
        @GET("Comman/GodKrishnaCustomMediation")
        Call<String> fetchConfig();

    }

    public void load() {
        callback.onStart();
        try {
            // StringConverterFactory is added before the Jackson converter so that Call<String>
            // receives the raw body as text. Retrofit uses the first factory that accepts a type.
            Retrofit.Builder builder = new Retrofit.Builder()
                    .baseUrl(NetUtils.secondaryUrl).client(new OkHttpClient())
                    .addConverterFactory(new StringConverterFactory())
                    .addConverterFactory(JacksonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create());
            Retrofit retrofit = builder.build();

            ConfigService requestInterface = retrofit.create(ConfigService.class);

            Call<String> call = requestInterface.fetchConfig();


            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Response<String> response) {

                    ObjectMapper mapper = new ObjectMapper(new JsonFactory());
                    try {

                        DebugLog.log("dasdas : ", response.body());


                        AdConfigItem item = mapper.readValue(response.body(), AdConfigItem.class);

                        // resultCode is an Integer, so a body without ResultCode throws
                        // NullPointerException on unboxing here, and the request ends in onError.
                        if (item.resultCode == 1) {
                            callback.onSuccess(item);
                        } else {
                            callback.onFailure(item.message);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // A null exception message is passed on as an empty string, so onError
                        // never receives null.
                        if (e.getMessage() != null) {
                            callback.onError(e.getMessage());
                        } else {
                            callback.onError("");

                        }
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    t.printStackTrace();
                    // A request that never got a response ends in onError as well.
                    if (t.getMessage() != null) {
                        callback.onError(t.getMessage());
                    } else {
                        callback.onError("");
                    }
                }
            });
        } catch (Exception e) {
            // Errors while building the client or the request are only printed, and the callback
            // gets no further call after onStart.
            e.printStackTrace();
        }
    }
}
