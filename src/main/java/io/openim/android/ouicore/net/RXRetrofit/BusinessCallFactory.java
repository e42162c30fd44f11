/*
 * Routes each request to one of three clients derived from the given one, differing only in call
 * timeout. Retrofit methods marked @Streaming get none, multipart uploads get ten minutes, and all
 * other requests get 25 seconds. The @Streaming check runs first, so it wins over multipart.
 */
package io.openim.android.ouicore.net.RXRetrofit;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Invocation;
import retrofit2.http.Streaming;

public final class BusinessCallFactory implements Call.Factory {
  private final OkHttpClient ordinary;
  private final OkHttpClient upload;
  private final OkHttpClient stream;

  public BusinessCallFactory(OkHttpClient client) {
    ordinary = client.newBuilder().callTimeout(25, TimeUnit.SECONDS).build();
    upload = client.newBuilder().callTimeout(10, TimeUnit.MINUTES).build();
    // A zero call timeout means OkHttp never times out the whole call.
    stream = client.newBuilder().callTimeout(0, TimeUnit.MILLISECONDS).build();
  }

  @Override
  public Call newCall(Request request) {
    // Retrofit attaches this tag. Requests not built by Retrofit have none and are routed only by
    // their body.
    Invocation invocation = request.tag(Invocation.class);
    if (invocation != null && invocation.method().isAnnotationPresent(Streaming.class)) {
      return stream.newCall(request);
    }
    if (request.body() instanceof MultipartBody) return upload.newCall(request);
    return ordinary.newCall(request);
  }
}
