package io.openim.android.ouicore.im;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.identity.IdentityRetirementManager;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.utils.L;
import io.openim.android.sdk.models.ConversationInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.BooleanSupplier;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * Unread counts as the account's owner should see them. The SDK counts every unread message; the
 * business server knows which of them the owner cannot see (review actions made in the owner's
 * conversations) and answers owner-visible counts. Once the server has answered in the supported
 * contract the two sides are "negotiated": lists and the launcher badge show the server's counts
 * (never more than the SDK's, so a local read shows at once), and actions that would otherwise
 * leave the owner a wrong count (proxy sends) are allowed. Until then the SDK counts are shown and
 * those actions stay off.
 *
 * <p>The service follows the conversation list through IMEvent and asks the server again (at most
 * every 500 ms) when unread conversations change; the total goes to the presentation sink (the
 * launcher badge) with a freshness check that turns false once a newer total exists, and each
 * answer to the listeners (the conversation list, its folder chips and the tab badge).
 */
public final class OwnerVisibleUnreadService {
    private static final String TAG = "OwnerVisibleUnread";
    private static final String PATH = "conversation/owner_visible_unread";
    private static final int MAX_QUERY = 200;
    private static final long QUERY_DELAY_MS = 500L;
    private static final OwnerVisibleUnreadService INSTANCE = new OwnerVisibleUnreadService();

    /** The HTTP calls: the server's counts, and the launcher-badge sync of the IM server. */
    public interface Api {
        @POST(PATH)
        Observable<ResponseBody> query(@Body RequestBody body);

        /** Posts the total to url (the IM server's badge endpoint) with the IM token. */
        @POST
        Observable<ResponseBody> count(@Url String url, @Header("token") String token,
                                       @Header("operationID") String operationID,
                                       @Body RequestBody body);
    }

    /** Receives each new total; current turns false once it is no longer the latest. */
    public interface PresentationSink {
        void present(String userID, String imToken, int count, BooleanSupplier current);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable query = this::query;
    /** The account's conversations by ID, as the SDK last reported them. */
    private final Map<String, ConversationInfo> conversations = new LinkedHashMap<>();
    private String account = "";
    private OwnerVisibleUnreadState state = OwnerVisibleUnreadState.EMPTY;
    private boolean negotiated;
    private long generation;
    private long presentedGeneration;
    private PresentationSink sink;
    private final CopyOnWriteArraySet<Runnable> listeners = new CopyOnWriteArraySet<>();

    private OwnerVisibleUnreadService() {
    }

    public static OwnerVisibleUnreadService getInstance() {
        return INSTANCE;
    }

    /** True once the server answered for the signed-in account in the supported contract. */
    public synchronized boolean isNegotiated() {
        ensureAccount();
        return negotiated;
    }

    /** The server's entry for the conversation, or null when there is none (or no negotiation). */
    public synchronized OwnerVisibleUnreadState.Entry snapshot(String conversationID) {
        ensureAccount();
        return negotiated ? state.get(conversationID) : null;
    }

    /**
     * The unread count to show for the conversation: 0 for a retired one, else the SDK's count,
     * lowered to the server's owner-visible count when there is one.
     */
    public synchronized int displayUnread(ConversationInfo info) {
        if (info == null) return 0;
        ensureAccount();
        if (IdentityRetirementManager.getInstance().isRetiredConversation(info.getConversationID())) {
            return 0;
        }
        int local = Math.max(0, info.getUnreadCount());
        OwnerVisibleUnreadState.Entry entry = negotiated ? state.get(info.getConversationID()) : null;
        return entry == null ? local : Math.min(local, entry.unreadCount);
    }

    public void setPresentationSink(PresentationSink presentationSink) {
        synchronized (this) {
            sink = presentationSink;
        }
        present();
    }

    /** Runs listener on the main thread after each server answer. */
    public void addListener(Runnable listener) {
        if (listener != null) listeners.add(listener);
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    /** The complete conversation list of the account (after login or a full reload). */
    public void onConversationsLoaded(List<ConversationInfo> list) {
        synchronized (this) {
            ensureAccount();
            conversations.clear();
            put(list);
        }
        changed();
    }

    /** New or changed conversations. */
    public void onConversationsChanged(List<ConversationInfo> list) {
        synchronized (this) {
            ensureAccount();
            put(list);
        }
        changed();
    }

    /** Asks the server again now (connection regained, app back in front). */
    public void refresh() {
        main.removeCallbacks(query);
        main.post(query);
    }

    /** Forgets everything (sign-out). */
    public void reset() {
        synchronized (this) {
            account = "";
            clear();
        }
        main.removeCallbacks(query);
    }

    private void put(List<ConversationInfo> list) {
        if (list == null) return;
        for (ConversationInfo info : list) {
            if (info != null && !TextUtils.isEmpty(info.getConversationID())) {
                conversations.put(info.getConversationID(), info);
            }
        }
    }

    private void changed() {
        present();
        main.removeCallbacks(query);
        main.postDelayed(query, QUERY_DELAY_MS);
    }

    /** Total owner-visible unread of the conversations that notify (receive option 0). */
    private synchronized int total() {
        long sum = 0;
        for (ConversationInfo info : conversations.values()) {
            if (info.getRecvMsgOpt() != 0) continue;
            sum += displayUnread(info);
        }
        return (int) Math.min(Integer.MAX_VALUE, sum);
    }

    private void present() {
        PresentationSink target;
        String user;
        String token;
        int count;
        long presented;
        synchronized (this) {
            ensureAccount();
            target = sink;
            LoginCertificate certificate = certificate();
            if (target == null || certificate == null || TextUtils.isEmpty(account)) return;
            user = account;
            token = certificate.imToken == null ? "" : certificate.imToken;
            count = total();
            presented = ++presentedGeneration;
        }
        target.present(user, token, count, () -> {
            synchronized (OwnerVisibleUnreadService.this) {
                return presented == presentedGeneration && TextUtils.equals(user, account);
            }
        });
    }

    private void query() {
        final String user;
        final long requestGeneration;
        final List<String> ids = new ArrayList<>();
        synchronized (this) {
            ensureAccount();
            LoginCertificate certificate = certificate();
            if (TextUtils.isEmpty(account) || certificate == null
                    || TextUtils.isEmpty(certificate.chatToken)) {
                return;
            }
            user = account;
            requestGeneration = ++generation;
            for (ConversationInfo info : conversations.values()) {
                if (info.getUnreadCount() > 0 && ids.size() < MAX_QUERY) {
                    ids.add(info.getConversationID());
                }
            }
        }
        N.API(Api.class)
                .query(new Parameter().add("userID", user).add("conversationIDs", ids)
                        .add("contractVersion", OwnerVisibleUnreadState.CONTRACT_VERSION)
                        .buildJsonBody())
                .subscribeOn(Schedulers.io())
                .subscribe(body -> {
                    String text;
                    try {
                        text = body.string();
                    } finally {
                        body.close();
                    }
                    JSONObject answer = JSON.parseObject(text);
                    OwnerVisibleUnreadState next = answer != null
                            && answer.getIntValue("errCode", -1) == 0
                            ? OwnerVisibleUnreadState.parse(user, answer.getJSONObject("data"))
                            : null;
                    apply(user, requestGeneration, next);
                }, error -> {
                    L.w(TAG, "owner-visible unread unavailable: " + error.getMessage());
                    apply(user, requestGeneration, null);
                });
    }

    /** Takes an answer if it is the newest for the same account; null withdraws negotiation. */
    private void apply(String user, long requestGeneration, OwnerVisibleUnreadState next) {
        synchronized (this) {
            if (requestGeneration != generation || !TextUtils.equals(user, account)) return;
            negotiated = next != null;
            state = next == null ? OwnerVisibleUnreadState.EMPTY : next;
        }
        main.post(() -> {
            present();
            for (Runnable listener : listeners) listener.run();
        });
    }

    /** Switches to the account signed in now; a change drops the previous account's state. */
    private void ensureAccount() {
        LoginCertificate certificate = certificate();
        String current = certificate == null || certificate.userID == null ? "" : certificate.userID;
        if (current.equals(account)) return;
        account = current;
        clear();
    }

    private void clear() {
        conversations.clear();
        state = OwnerVisibleUnreadState.EMPTY;
        negotiated = false;
        generation++;
        presentedGeneration++;
    }

    private static LoginCertificate certificate() {
        return BaseApp.inst() == null ? null : BaseApp.inst().loginCertificate;
    }
}
