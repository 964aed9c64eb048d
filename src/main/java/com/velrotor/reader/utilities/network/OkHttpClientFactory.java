/*
 * Builds one shared OkHttp client on the first getInstance call, with fixed timeouts, a 32 MiB
 * disk response cache and a chain of network interceptors. Every network request passes through
 * the User-Agent prefix, the app headers, the Cache-Control rewrite and, in wrapper builds,
 * logging, in that order. clearCache empties that client's cache and does nothing before the first
 * getInstance call.
 */
package com.velrotor.reader.utilities.network;

import android.os.Build;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.velrotor.reader.Application;
import com.velrotor.reader.utilities.L;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class OkHttpClientFactory {

	private static final String TAG = OkHttpClientFactory.class.getSimpleName();

	private static OkHttpClient mClient;

	private static final String OK_HTTP_CACHE_DIR = "com.velrotor.okhttp.cache";

	/**
	 * 1024 × 1024 × 32 = 33,554,432 bytes.
	 */
	private static final long SIZE_OF_CACHE = 1024 * 1024 * 32;

	/**
	 * Marks responses for URLs starting with the playlist-items prefix as cacheable for 300
	 * seconds, so the cache can answer repeat requests for five minutes; other responses pass
	 * through unchanged.
	 */
	private static final Interceptor REWRITE_CACHE_CONTROL_INTERCEPTOR = new Interceptor() {
		@Override
		public Response intercept(Chain chain) throws IOException {
			Response originalResponse = chain.proceed(chain.request());
			if (originalResponse.request().url().toString().startsWith("https://www.googleapis.com/youtube/v3/playlistItems")) {
				return originalResponse.newBuilder()
						.header("Cache-Control", "public, max-age=" + 300)
						.build();
			}
			return originalResponse;
		}
	};

	/**
	 * Gets the OkHttpClient. Clients should get an OkHttpClient via this
	 * factory as much as possible. This way, some defaults using interceptors
	 * can be added on every request. See interceptors for more info.
	 *
	 * @return the OkHttpClient singleton. Never null.
	 */
	public static OkHttpClient getInstance() {
		// Creation has no locking, and all setup runs only on the first call.
		if (mClient == null) {
			mClient = new OkHttpClient();
			mClient.setConnectTimeout(15, TimeUnit.SECONDS);
			mClient.setWriteTimeout(15, TimeUnit.SECONDS);
			mClient.setReadTimeout(30, TimeUnit.SECONDS);
			// Earlier interceptors see the request first and the response last. Logging, added
			// last, therefore shows the request with all added headers and the response before the
			// Cache-Control rewrite. With SDK_INT 23 the prefix is Dalvik/23/.
			mClient.networkInterceptors().add(new UserAgentInterceptor("Dalvik" + "/" + Build.VERSION.SDK_INT + "/"));
			mClient.networkInterceptors().add(new VelrotorHeaderInterceptor());
			mClient.networkInterceptors().add(REWRITE_CACHE_CONTROL_INTERCEPTOR);
			if (Application.isWrapper()) {
				mClient.networkInterceptors().add(new LoggingInterceptor());
			}
			OkHttpClientFactory.enableCache(mClient, OK_HTTP_CACHE_DIR);
		}
		return mClient;
	}

	/**
	 * Any failure is only logged, and the client then works without a cache.
	 */
	private static void enableCache(OkHttpClient client, String nameOfCacheDir) {
		try {
			File cacheDirectory = new File(Application.getAppContext().getCacheDir().getAbsolutePath(), nameOfCacheDir);
			Cache responseCache = new Cache(cacheDirectory, SIZE_OF_CACHE);
			client.setCache(responseCache);
		} catch (Exception e) {
			L.d(TAG, "Unable to set http cache", e);
		}
	}

	public static void clearCache() {
		if (mClient != null) {
			Cache cache = mClient.getCache();
			if (cache != null) {
				try {
					cache.evictAll();
				} catch (IOException e) {
					L.e(TAG, e.getMessage(), e);
				}
			}
		}
	}

	private static class LoggingInterceptor implements Interceptor {
		@Override
		public Response intercept(Chain chain) throws IOException {
			Request request = chain.request();

			// Elapsed nanoseconds divided by 1e6 give milliseconds, e.g. 12,345,678 ns prints as
			// 12.3ms.
			long t1 = System.nanoTime();
			L.v(TAG, String.format("Sending request %s on %s%n%s",
					request.url(), chain.connection(), request.headers()));

			Response response = chain.proceed(request);

			long t2 = System.nanoTime();
			L.v(TAG, String.format("Received response for %s in %.1fms%n%s",
					response.request().url(), (t2 - t1) / 1e6d, response.headers()));

			return response;
		}
	}

	private static class VelrotorHeaderInterceptor implements Interceptor {
		@Override
		public Response intercept(Chain chain) throws IOException {
			Request originalRequest = chain.request();
			final Request.Builder builder = originalRequest.newBuilder();

			String genericVersion = "v2.15.09-6-g2e1f05c";
			String versionName = Application.getVersionName();
			int versionCode = Application.getVersionCode();
			// Package name, version code and version name joined by spaces; code 42 and name 3.1
			// give the package name followed by 42 3.1.
			String app =  Application.getAppContext().getPackageName() + " " + versionCode + " " + versionName;
			builder.addHeader("X-VL-App", app);
			builder.addHeader("X-VL-Base", genericVersion);
			builder.addHeader("X-VL-Device", Build.MODEL);
			builder.addHeader("X-VL-OS", "Android " + Build.VERSION.SDK_INT);
			if (Application.isDebugBuildType()) {
				builder.addHeader("X-VL-Debug", "true");
			}

			Request requestWithHeaders = builder.build();
			return chain.proceed(requestWithHeaders);
		}
	}

	private static class UserAgentInterceptor implements Interceptor {

		private final String userAgent;

		public UserAgentInterceptor(String userAgent) {
			this.userAgent = userAgent;
		}

		@Override
		public Response intercept(Chain chain) throws IOException {
			Request originalRequest = chain.request();
			String originalUserAgent = originalRequest.header("User-Agent");
			// Prepends the prefix to the request's existing User-Agent; removing the old header
			// first leaves exactly one User-Agent value.
			String newUserAgent = userAgent + originalUserAgent;

			Request requestWithUserAgent = originalRequest.newBuilder()
					.removeHeader("User-Agent")
					.addHeader("User-Agent", newUserAgent)
					.build();
			return chain.proceed(requestWithUserAgent);
		}

	}
}
