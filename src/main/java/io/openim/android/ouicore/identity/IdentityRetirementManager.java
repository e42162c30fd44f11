/*
 * Ties one process-wide IdentityRetirementSync to Android. It supplies a SharedPreferences store
 * keyed by a hash of the user ID, a Retrofit transport that fetches pages synchronously on a
 * single background thread, and change notification delivered on the main thread. Every query
 * first calls loadCurrentAccount, so the sync is bound to the current login certificate before it
 * is read. Login, reconnect, foreground and refresh all start a server sync. Logout binds an empty
 * account, which clears records and makes further syncs finish at once.
 */
package io.openim.android.ouicore.identity;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public final class IdentityRetirementManager {
    private static final IdentityRetirementManager INSTANCE = new IdentityRetirementManager();

    /**
     * This is a revision counter rather than data. Each change posts a new, larger value, so
     * observers are notified once per change.
     */
    private final MutableLiveData<Long> changes = new MutableLiveData<>(0L);
    private final AtomicLong revision = new AtomicLong();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<Runnable> listeners = new CopyOnWriteArraySet<>();
    /**
     * The transport lambda runs on the executor thread and blocks for each page, with the whole
     * call limited to 12 seconds. It posts the cursor as afterID along with the page size.
     */
    private final IdentityRetirementSync sync = new IdentityRetirementSync(
        new PreferenceStore(),
        (token, afterID, limit) -> {
            Call<ResponseBody> call = N.API(Service.class).sync(token,
                new Parameter().add("afterID", afterID).add("limit", limit).buildJsonBody());
            call.timeout().timeout(12, TimeUnit.SECONDS);
            Response<ResponseBody> response = call.execute();
            // Both the success body and the error body are closed whatever the outcome.
            try (ResponseBody body = response.body();
                 ResponseBody ignored = response.errorBody()) {
                if (!response.isSuccessful() || body == null) {
                    throw new IllegalStateException("Retirement HTTP error " + response.code());
                }
                IdentityRetirementSync.Page page = IdentityRetirementSync.Page.parse(body.string());
                // This rebinds to the current certificate after each page. If the login changed
                // meanwhile, activate bumps the generation, and the scan drops this page at its
                // next check.
                loadCurrentAccount();
                return page;
            }
        }, Executors.newSingleThreadExecutor(), this::publishChange);

    private IdentityRetirementManager() {
    }

    public void addListener(Runnable listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    /**
     * Posting keeps setValue on the main looper, as LiveData requires. A listener that throws is
     * skipped so the rest still run, and the copy-on-write set lets listeners be removed during
     * the loop.
     */
    private void publishChange() {
        main.post(() -> {
            changes.setValue(revision.incrementAndGet());
            for (Runnable listener : listeners) {
                try {
                    listener.run();
                } catch (RuntimeException ignored) {
                }
            }
        });
    }

    /**
     * A missing app or certificate becomes an empty account and token, which the sync treats as
     * signed out. Because activate returns early when nothing changed, calling this before every
     * query is cheap.
     */
    public synchronized void loadCurrentAccount() {
        LoginCertificate certificate = BaseApp.inst() == null
            ? null : BaseApp.inst().loginCertificate;
        sync.activate(certificate == null ? "" : certificate.userID,
            certificate == null ? "" : certificate.chatToken);
    }

    public void onLogin() {
        syncFromServer();
    }

    public void onReconnect() {
        syncFromServer();
    }

    public void onForeground() {
        syncFromServer();
    }

    public synchronized void onLogout() {
        sync.activate("", "");
    }

    public synchronized void refresh() {
        syncFromServer();
    }

    public void syncFromServer() {
        syncFromServer(null);
    }

    /**
     * The completion is wrapped so it runs on the main thread. It fires when the scan for the
     * current generation ends, at once if signed out, or when the account or token changes first.
     */
    public synchronized void syncFromServer(Runnable completion) {
        loadCurrentAccount();
        sync.sync(completion == null ? null : () -> main.post(completion));
    }

    public synchronized IdentityRetirement findConversation(String conversationID) {
        loadCurrentAccount();
        return sync.findConversation(conversationID);
    }

    public synchronized IdentityRetirement findRetiredUser(String userID) {
        loadCurrentAccount();
        return sync.findUser(userID);
    }

    public boolean isRetiredConversation(String conversationID) {
        return findConversation(conversationID) != null;
    }

    public boolean isRetiredPeer(String userID) {
        return findRetiredUser(userID) != null;
    }

    public boolean isRetiredUser(String userID) {
        return isRetiredPeer(userID);
    }

    public synchronized String resolveConversation(String conversationID) {
        loadCurrentAccount();
        return sync.resolveConversation(conversationID);
    }

    public synchronized List<IdentityRetirement> snapshot() {
        loadCurrentAccount();
        return sync.snapshot();
    }

    /**
     * This reads the last error without rebinding the account first.
     */
    public String lastError() {
        return sync.lastError();
    }

    public interface Service {
        @POST("account/identity/retirements/sync")
        Call<ResponseBody> sync(@Header("token") String token, @Body RequestBody payload);
    }

    private static final class PreferenceStore implements IdentityRetirementSync.Store {
        private SharedPreferences preferences() {
            return BaseApp.inst().getSharedPreferences("identity_retirements_v1", android.content.Context.MODE_PRIVATE);
        }

        /**
         * The key is "account_" plus 64 lowercase hex digits of the SHA-256 of the user ID. The
         * shift and mask give the right nibble even for negative bytes: for byte -1, -1 >> 4 is
         * -1, and masking with 0xF gives 15, which prints as 'f'.
         */
        private String key(String account) throws Exception {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(account.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder("account_");
            for (byte value : digest) {
                builder.append(Character.forDigit(value >> 4 & 0xF, 16));
                builder.append(Character.forDigit(value & 0xF, 16));
            }
            return builder.toString();
        }

        @Override
        public List<IdentityRetirement> load(String account) throws Exception {
            // A missing key reads as "[]", an empty list. Any malformed entry throws, so the whole
            // load fails and the sync marks the cache unreadable.
            JSONArray values = JSON.parseArray(preferences().getString(key(account), "[]"));
            if (values == null) {
                throw new IllegalStateException("Invalid retirement cache");
            }
            List<IdentityRetirement> records = new ArrayList<>();
            for (int index = 0; index < values.size(); index++) {
                records.add(IdentityRetirement.parse(values.getJSONObject(index)));
            }
            return records;
        }

        @Override
        public void save(String account, List<IdentityRetirement> records) throws Exception {
            // commit writes synchronously and returns false on failure. Throwing here ends the
            // scan with an incomplete-scan error.
            if (!preferences().edit().putString(key(account), JSON.toJSONString(records)).commit()) {
                throw new IllegalStateException("Retirement persistence failed");
            }
        }
    }

    public static IdentityRetirementManager getInstance() {
        return INSTANCE;
    }

    public LiveData<Long> changes() {
        return changes;
    }
}
