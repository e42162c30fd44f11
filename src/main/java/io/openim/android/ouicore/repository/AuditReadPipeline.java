/*
 * Reads and decodes a response body on readWorker into a Result, marks trace points, and delivers
 * on mainThread. Business errors and parse or mapper failures become Result values rather than
 * stream errors. Only failures from the source or from reading the body reach onError.
 */
package io.openim.android.ouicore.repository;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.diagnostics.AuditReadTrace;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.functions.Function;

import okhttp3.ResponseBody;

/** Off-main-thread audit read decoding with explicit trace boundaries. */
final class AuditReadPipeline {
    /**
     * code 0 carries value. A nonzero code carries the business error. parseFailed is true only
     * for an exception during parsing or mapping, with code -1 and the exception message.
     */
    static final class Result<T> {
        final int code; final String error; final T value; final boolean parseFailed;
        Result(int code, String error, T value) { this(code, error, value, false); }
        Result(int code, String error, T value, boolean parseFailed) {
            this.code = code; this.error = error; this.value = value; this.parseFailed = parseFailed;
        }
    }

    static <T> Observable<Result<T>> decode(Observable<ResponseBody> source,
                                            Function<JSONObject, T> mapper,
                                            AuditReadTrace trace,
                                            Scheduler readWorker,
                                            Scheduler mainThread) {
        return source
            .subscribeOn(readWorker)
            .<Result<T>>map(body -> {
                String raw;
                // try-with-resources closes the body even if string() throws. That exception lies
                // outside the inner try, so it becomes a stream error handled by doOnError.
                try (ResponseBody owned = body) { raw = owned.string(); }
                // Marks the body as fully read before parsing starts.
                trace.bodyReady();
                try {
                    JSONObject payload = JSON.parseObject(raw);
                    int code = CustomerServiceRepository.responseCode(payload);
                    if (code != 0) {
                        return new Result<>(code, CustomerServiceRepository.businessError(payload), null);
                    }
                    JSONObject data = payload.getJSONObject("data");
                    // A missing data object is replaced with an empty one, so the mapper never
                    // sees null.
                    return new Result<>(0, null, mapper.apply(data == null ? new JSONObject() : data));
                } catch (Exception e) {
                    trace.failure(e, false);
                    return new Result<>(-1, e.getMessage(), null, true);
                }
            })
            .doOnNext(result -> trace.ready())
            .doOnError(error -> { trace.failure(error, false); trace.ready(); })
            .observeOn(mainThread);
    }

    private AuditReadPipeline() {}
}
