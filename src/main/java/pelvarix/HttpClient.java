/*
 * Builds okhttp clients that trust the platform's default CAs, use 10 second connect and read
 * timeouts and put a fixed User-Agent on every request. It exposes them through a retrofit Api
 * with a plain GET and a JSON POST to absolute URLs. getInstance caches one client per User-Agent.
 * An interceptor runs resolve on every request, so the pelvarix.server property can redirect
 * ".example" hosts at call time without rebuilding any client.
 */
package pelvarix;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * The SDK's HTTP client: okhttp + retrofit with the SDK's User-Agent, trusting the system's CAs.
 * <p>
 * Setting: when the system property {@code pelvarix.server} holds a base URL (for example
 * http://127.0.0.1:8080), every request to a host under ".example" (the ad server, the event sink,
 * the static script hosts and every URL the ad server hands out) goes to that base instead.
 */
public class HttpClient {

    /** The ad server: ad requests are GET AD_SERVER + "/ad?...". */
    public static final String AD_SERVER = "https://ads.pelvarix.example";

    public static final String SERVER_PROPERTY = "pelvarix.server";

    /**
     * Keyed by User-Agent text, with a null User-Agent kept under the empty string; a concurrent
     * map because callers may use it from several threads.
     */
    public static ConcurrentHashMap<String, HttpClient> instances = new ConcurrentHashMap<>();

    public interface Api {
        @GET
        Call<ResponseBody> get(@Url String url);

        @POST
        Call<ResponseBody> post(@Url String url, @Body RequestBody body);
    }

    public OkHttpClient client;
    public Api api;

    public HttpClient(String userAgent) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the platform's default trusted CAs.
        tmf.init((KeyStore) null);
        TrustManager[] trustManagers = tmf.getTrustManagers();
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagers, null);

        final String ua = userAgent;
        // okhttp needs the X509TrustManager alongside the socket factory, hence the cast of the
        // first trust manager.
        client = new OkHttpClient.Builder()
                .sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustManagers[0])
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    // header replaces any User-Agent already on the request, and a null ua is sent
                    // as an empty value.
                    Request request = chain.request();
                    return chain.proceed(request.newBuilder()
                            .url(resolve(request.url()))
                            .header("User-Agent", ua == null ? "" : ua)
                            .build());
                })
                .build();
        api = new Retrofit.Builder()
                .baseUrl(AD_SERVER + "/")
                .client(client)
                .build()
                .create(Api.class);
    }

    /**
     * The URL a request really goes to, after the {@code pelvarix.server} setting.
     */
    public static HttpUrl resolve(HttpUrl url) {
        String server = System.getProperty(SERVER_PROPERTY);
        // The URL stays unchanged when the property is unset or empty, or when the host does not
        // end in ".example"; ads.pelvarix.example matches, while example.com does not.
        if (server == null || server.isEmpty() || !url.host().endsWith(".example")) {
            return url;
        }
        // HttpUrl.get throws IllegalArgumentException if the property is not a valid http or https
        // URL.
        HttpUrl base = HttpUrl.get(server);
        return url.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
    }

    /**
     * Always builds a fresh client, bypassing the instances cache.
     */
    public static HttpClient create(String userAgent) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        return new HttpClient(userAgent);
    }

    public static HttpClient getInstance(String userAgent) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // A null User-Agent shares the cache slot of the empty one.
        String key = userAgent == null ? "" : userAgent;
        HttpClient httpClient = instances.get(key);
        if (httpClient == null) {
            httpClient = new HttpClient(userAgent);
            instances.put(key, httpClient);
        }
        return httpClient;
    }

    public void post(String url, String body, Callback<ResponseBody> callback) {
        // A null body is sent as an empty JSON-typed body; the call runs asynchronously and its
        // result goes to callback.
        api.post(url, RequestBody.create(body == null ? "" : body, MediaType.get("application/json; charset=utf-8")))
                .enqueue(callback);
    }

    /**
     * sendRequest and request do the same thing: an asynchronous GET.
     */
    public void sendRequest(String url, Callback<ResponseBody> callback) {
        api.get(url).enqueue(callback);
    }

    public void request(String url, Callback<ResponseBody> callback) {
        api.get(url).enqueue(callback);
    }

    /**
     * A blocking GET; the body of a 2xx answer, else an IOException.
     */
    public ResponseBody execute(String url) throws IOException {
        // Blocks the calling thread until the answer arrives, so it belongs on a worker thread, as
        // in the download task.
        Response<ResponseBody> response = api.get(url).execute();
        if (!response.isSuccessful() || response.body() == null) {
            // The error body is closed before throwing so its connection is released, e.g. a 404
            // gives "HTTP 404 : " plus the URL; on success the caller owns the returned body and
            // must close it.
            if (response.errorBody() != null) response.errorBody().close();
            throw new IOException("HTTP " + response.code() + " : " + url);
        }
        return response.body();
    }
}
