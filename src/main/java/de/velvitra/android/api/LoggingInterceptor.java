/*
 * Logs each OkHttp call at debug level twice: first the method, URL and connection before passing
 * the request down the chain, then the method, URL and elapsed time once the response returns.
 */
package de.velvitra.android.api;

import android.util.Log;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class LoggingInterceptor implements Interceptor {
    private static final String TAG = LoggingInterceptor.class.getName();

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        long t1 = System.nanoTime();
        Log.d(TAG, String.format("OkHttp ⇠ %s %s on %s",
                request.method(), request.url(), chain.connection()));

        Response response = chain.proceed(request);

        long t2 = System.nanoTime();
        // Dividing nanoseconds by 1e6 gives milliseconds, so 12,345,678 ns logs as 12.3ms.
        Log.d(TAG, String.format("OkHttp ⇠ %s %s in %.1fms",
                response.request().method(), response.request().url(),
                (t2 - t1) / 1e6d));

        return response;
    }
}
