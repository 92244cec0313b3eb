/*
 * Adds identifying headers to each request sent through ApiManager's shared client: app type,
 * package name, version name, SDK level and network type. Each value is read again for every
 * request.
 */
package co.ralravio.api;

import android.os.Build;

import co.ralravio.utils.NetworkUtils;
import co.ralravio.utils.PackageUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class RequestHeadersInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        Request.Builder builder = request.newBuilder();
        // addHeader appends rather than replaces, so a request that already carries one of these
        // names sends both values.
        builder.addHeader("X-App-Type", "Android");
        builder.addHeader("X-App-Name", PackageUtils.getPackageName());
        builder.addHeader("X-App-Version", PackageUtils.getVersionName());
        builder.addHeader("X-OS-Version", Integer.toString(Build.VERSION.SDK_INT));
        builder.addHeader("X-Network-Type", NetworkUtils.getNetworkType());

        Request newRequest = builder.build();
        return chain.proceed(newRequest);
    }
}
