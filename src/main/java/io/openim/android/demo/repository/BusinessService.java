/*
 * Declares the Retrofit POST endpoints of the business server for favorites, account deactivation,
 * devices, session termination reasons and content reports. Each one returns the raw response body
 * as an RxJava Observable. turnData is the matching mapper: it reads the errCode/errDlt/errMsg
 * envelope, throws on a non-zero code and returns the data field.
 */
package io.openim.android.demo.repository;

import android.text.TextUtils;

import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.net.RXRetrofit.Exception.RXRetrofitException;
import io.reactivex.Observable;
import io.reactivex.functions.Function;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/** Business-server contract. */
public interface BusinessService {
    @POST("account/favorite/add")
    Observable<ResponseBody> addFavorite(@Body RequestBody body);

    @POST("account/favorite/remove")
    Observable<ResponseBody> removeFavorite(@Body RequestBody body);

    @POST("account/favorite/list")
    Observable<ResponseBody> listFavorites(@Body RequestBody body);

    @POST("account/favorite/clear")
    Observable<ResponseBody> clearFavorites(@Body RequestBody body);

    @POST("account/deactivate")
    Observable<ResponseBody> deactivateAccount(@Body RequestBody body);

    @POST("account/deactivate/cancel")
    Observable<ResponseBody> cancelDeactivateAccount(@Body RequestBody body);

    @POST("account/deactivate/status")
    Observable<ResponseBody> queryDeactivateStatus(@Body RequestBody body);

    @POST("account/device/list")
    Observable<ResponseBody> getDeviceList(@Body RequestBody body);

    @POST("account/device/login_records")
    Observable<ResponseBody> getDeviceLoginRecords(@Body RequestBody body);

    @POST("account/device/kick")
    Observable<ResponseBody> kickDevice(@Body RequestBody body);

    @POST("account/device/metadata")
    Observable<ResponseBody> updateDeviceMetadata(@Body RequestBody body);

    /**
     * Unlike the other calls, this one sends the user token in a per-request token header.
     */
    @POST("account/session/termination_reason")
    Observable<ResponseBody> getSessionTerminationReason(
            @Header("token") String userToken, @Body RequestBody body);

    @POST("mod/report")
    Observable<ResponseBody> reportContent(@Body RequestBody body);

    @POST("mod/report/list_self")
    Observable<ResponseBody> getMyReportList(@Body RequestBody body);

    static Function<ResponseBody, Object> turnData() {
        return rs -> {
            // rs.string() reads and consumes the body, so this mapper can read a given response
            // only once.
            JSONObject response = JSONObject.parseObject(rs.string());
            if (response == null) throw new RXRetrofitException("Empty response body");
            // A missing errCode reads as 0 and counts as success.
            int code = response.getIntValue("errCode");
            if (code != 0) {
                String message = response.getString("errDlt");
                // errDlt is preferred; errMsg is used only when errDlt is null or empty.
                if (TextUtils.isEmpty(message)) message = response.getString("errMsg");
                throw new RXRetrofitException(code, message);
            }
            Object data = response.get("data");
            // A null or absent data becomes an empty JSONObject so subscribers always get a
            // non-null value. Otherwise data is returned as whatever type it parsed to: object,
            // array or scalar.
            return data == null ? new JSONObject() : data;
        };
    }
}
