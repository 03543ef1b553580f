/*
 * Runs one blocking HTTP GET on the calling thread with a new OkHttp client and returns the body
 * as text, or null when the call fails with an IOException.
 */
package com.quamelia.net;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetUtils {

    public static String executeGetRequest(String url) {
        // The try-with-resources closes the response after its body has been read into a string.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return response.body().string();
        } catch (IOException e) {
            return null;
        }
    }
}
