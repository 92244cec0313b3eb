/*
 * Builds, once per process, a Retrofit setup on a shared OkHttp client and exposes the typed
 * services made from it. The shared client adds app headers through RequestHeadersInterceptor and
 * parses responses with Gson. Download services get a separate client on each call instead. All
 * services resolve against baseUrl(), so one system property redirects every one of them.
 */
package co.ralravio.api;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiManager {
    private final static String URL = "https://api.service.example";

    private static ApiManager singleton;

    private SystemConfigsService systemConfigsService;
    private RegionsService regionsService;
    private UploadService uploadService;

    private ApiManager() {
        // Allows 30 seconds to connect and 5 minutes to read, and leaves the write timeout at
        // OkHttp's default.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.MINUTES)
                .addInterceptor(new RequestHeadersInterceptor())
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(baseUrl())
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .build();

        systemConfigsService = retrofit.create(SystemConfigsService.class);
        regionsService = retrofit.create(RegionsService.class);
        uploadService = retrofit.create(UploadService.class);
    }

    /**
     * The system property ralravio.api.url, when set, takes the place of URL.
     */
    private static String baseUrl() {
        return System.getProperty("ralravio.api.url", URL);
    }

    /**
     * Synchronized so that two concurrent first calls cannot build two instances. After that, the
     * manager and its services live for the whole process.
     */
    public synchronized static ApiManager getInstance() {
        if (singleton == null) {
            singleton = new ApiManager();
        }

        return singleton;
    }

    public SystemConfigsService getSystemConfigsService() {
        return systemConfigsService;
    }

    public RegionsService getRegionsService() {
        return regionsService;
    }

    /**
     * Each call builds a new client with no write timeout, since 0 means none. This client has no
     * header interceptor and no Gson converter, so its calls return the raw ResponseBody.
     */
    public DownloadService getDownloadService(final ProgressListener progressListener) {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        httpClientBuilder.connectTimeout(30, TimeUnit.SECONDS);
        httpClientBuilder.writeTimeout(0, TimeUnit.SECONDS);
        httpClientBuilder.readTimeout(5, TimeUnit.MINUTES);
        httpClientBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response response;

                // With a listener, the body is wrapped in ProgressResponseBody, which receives the
                // listener. Without one, the response passes through unchanged.
                if (progressListener == null) {
                    response = chain.proceed(chain.request());
                } else {
                    Response originalResponse = chain.proceed(chain.request());
                    response = originalResponse.newBuilder()
                            .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                            .build();
                }

                return response;
            }
        });

        OkHttpClient okHttpClient = httpClientBuilder.build();
        Retrofit retrofit = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(baseUrl())
                .build();

        return retrofit.create(DownloadService.class);
    }

    public UploadService getUploadService() {
        return uploadService;
    }
}
