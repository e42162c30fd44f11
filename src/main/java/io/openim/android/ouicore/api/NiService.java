package io.openim.android.ouicore.api;

import io.reactivex.Observable;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * Posts to a full URL the caller builds from a Constants base (chat, auth or IM server), so one
 * service reaches every server.
 */
public interface NiService {
    @POST
    Observable<ResponseBody> post(@Url String url, @Body RequestBody body);

    /**
     * Emits the whole response, a non-2xx status included, so the caller can read the error
     * envelope from errorBody().
     */
    @POST
    Observable<Response<ResponseBody>> postResponse(@Url String url, @Body RequestBody body);

    /** For the IM server, which takes the IM token in the "token" header. */
    @POST
    Observable<ResponseBody> CommNI(@Url String url, @Header("token") String token,
                                    @Body RequestBody body);
}
