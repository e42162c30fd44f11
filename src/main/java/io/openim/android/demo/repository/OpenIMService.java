/*
 * Declares the Retrofit POST endpoints for login, verification codes and passwords. It also
 * provides turn, a mapper that unwraps the Base envelope parsed by GsonHel into typed data or
 * throws RXRetrofitException.
 */
package io.openim.android.demo.repository;

import io.openim.android.ouicore.net.RXRetrofit.Exception.RXRetrofitException;
import io.openim.android.ouicore.net.bage.Base;
import io.openim.android.ouicore.net.bage.GsonHel;
import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.function.IntConsumer;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface OpenIMService {
    /** Account login. */
    @POST("account/login")
    Observable<ResponseBody> login(@Body RequestBody requestBody);

    /** One-click login. */
    @POST("account/login/oneclick")
    Observable<ResponseBody> loginByOneClick(@Body RequestBody requestBody);

    /** Sends a verification code. */
    @POST("account/code/send")
    Observable<ResponseBody> getVerificationCode(@Body RequestBody requestBody);

    /** Verifies a verification code. */
    @POST("account/code/verify")
    Observable<ResponseBody> checkVerificationCode(@Body RequestBody requestBody);

    /** Resets the password. */
    @POST("account/password/reset")
    Observable<ResponseBody> resetPassword(@Body RequestBody requestBody);

    /** Changes the password. */
    @POST("account/password/change")
    Observable<ResponseBody> changePassword(@Body RequestBody requestBody);

    static <T> Function<ResponseBody, T> turn(Class<T> clz) {
        // Same as the two-argument form, with no failure callback.
        return turn(clz, null);
    }

    static <T> Function<ResponseBody, T> turn(Class<T> clz, IntConsumer failedConsumer) {
        return rs -> {
            Base<T> base = GsonHel.dataObject(rs.string(), clz);
            // A null data on success is replaced by clz.newInstance(), so clz needs an accessible
            // no-argument constructor; otherwise the exception ends the stream with an error.
            if (base.errCode == 0) {
                return base.data == null ? clz.newInstance() : base.data;
            }
            // The callback runs before the throw, so it sees every non-zero code even if the
            // subscriber ignores the error.
            if (null != failedConsumer) failedConsumer.accept(base.errCode);
            throw new RXRetrofitException(base.errCode, base.errDlt);
        };
    }
}
