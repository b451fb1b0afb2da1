/*
 * Builds the HTTP stack for one session: an OkHttp client with fixed timeouts and two
 * interceptors, a Retrofit instance wrapped by ApiService, and a DownloadService. The server
 * address lives in one MutableBaseUrl handed to both Retrofit and DownloadService, so setServer
 * redirects both without rebuilding anything. setSessionId stores the id that SessionInjector
 * reads on every request and copies it into downloadService; until it is called, requests go out
 * without a session cookie.
 */
package de.velvitra.android.session;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;

import de.velvitra.android.api.ApiService;
import de.velvitra.android.api.DownloadService;
import de.velvitra.android.api.InputStreamConverterFactory;
import de.velvitra.android.api.UserAgentInterceptor;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import retrofit.BaseUrl;
import retrofit.GsonConverterFactory;
import retrofit.Retrofit;
import retrofit.RxJavaCallAdapterFactory;

public class ServiceManager {
    private static final long   CONNECT_TIMEOUT_MILLIS = 15000; // =15s
    private static final long   READ_TIMEOUT_MILLIS = 60000; // =60s
    private final MutableBaseUrl endpoint;
    private final ApiService    service;
    private final DownloadService downloadService;
    private String sessionId;


    public ServiceManager(final String server) {
        // HttpUrl.parse returns null for a string it cannot parse, and that null is stored as is.
        endpoint = new MutableBaseUrl(HttpUrl.parse(server));
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(CONNECT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        client.setReadTimeout(READ_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        // Interceptors run in list order, so the user agent is set before the session cookie is
        // added.
        client.interceptors().add(new UserAgentInterceptor("velvitra-android/1.3.7"));
        client.interceptors().add(new SessionInjector());
        Retrofit retrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(endpoint)
                .addConverterFactory(InputStreamConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        service = new ApiService(retrofit);
        downloadService = new DownloadService(endpoint);
    }

    public String getServer() {
        return endpoint.url().toString();
    }

    public void setServer(String server) {
        endpoint.update(HttpUrl.parse(server));
    }

    public boolean hasSessionId() {
        return getSessionId() != null;
    }

    public String getSessionId() {
        return sessionId;
    }

    public ApiService getService() {
        return service;
    }

    public DownloadService getDownloadService() {
        return downloadService;
    }
    /**
     * Keeps both copies of the id in step; passing null stops SessionInjector from adding the
     * cookie.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
        downloadService.setSessionId(sessionId);
    }
    public void setDownloadId(String downloadId){
       downloadService.setDownloadId(downloadId);
    }

    /**
     * Retrofit and DownloadService hold this object rather than a URL, so update() changes the
     * address they see on their next url() read.
     */
    private static class MutableBaseUrl implements BaseUrl {
        private HttpUrl url;
        public MutableBaseUrl(HttpUrl url) { this.url = url; }
        public void update(HttpUrl url) { this.url = url; }
        @Override public HttpUrl url() { return url; }
    }

    /**
     * Non-static so it reads the sessionId field at request time; a request made before
     * setSessionId, such as the login call, carries no cookie.
     */
    private class SessionInjector implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            if(sessionId == null) return chain.proceed(chain.request());
            else return chain.proceed(chain.request().newBuilder()
                    .addHeader("Cookie", "sid=" + sessionId)
                    .build());
        }
    }
}
