package io.openim.android.ouicore.net.RXRetrofit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.diagnostics.DiagnosticHttpObserver;
import io.openim.android.ouicore.diagnostics.DiagnosticNetworkTrace;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.net.AppDns;
import io.openim.android.ouicore.net.AppEndpoints;
import io.openim.android.ouicore.net.EndpointPolicy;
import io.openim.android.ouicore.net.ObsoleteAccountRequest;
import io.openim.android.ouicore.net.RXRetrofit.Exception.NetworkException;
import io.openim.android.ouicore.net.RXRetrofit.annotations.IdentityEncoding;
import io.openim.android.ouicore.utils.Constants;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Invocation;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * The business HTTP stack. Services with relative paths resolve against the chat API address
 * from Constants (read on every call, so a changed setting applies to the next request); full
 * URLs (@Url) go where they say. Every request goes through AppDns and AppEndpoints' routing,
 * with per-request timeouts from BusinessCallFactory, and no redirect is followed.
 *
 * <p>Requests to the API host carry an operationID and, once signed in, the chat token, unless
 * the call sets its own. The three entry points differ in replay and session:
 * API may let OkHttp resend a request after a failed pooled connection; APIWithoutReplay never
 * resends (for actions that must not run twice); APIAuthentication never resends and sends no
 * session token (sign-in).
 */
public final class N {
    private enum Kind {
        ORDINARY(true, true),
        WITHOUT_REPLAY(false, true),
        AUTHENTICATION(false, false);

        final boolean replay;
        final boolean session;

        Kind(boolean replay, boolean session) {
            this.replay = replay;
            this.session = session;
        }
    }

    private static final Map<String, Retrofit> RETROFITS = new ConcurrentHashMap<>();
    private static final Map<Kind, Call.Factory> FACTORIES = new EnumMap<>(Kind.class);
    /** Weak keys, so an owner that never clears its requests is not kept alive by them. */
    private static final Map<Object, CompositeDisposable> DISPOSABLES = new WeakHashMap<>();
    private static OkHttpClient root;

    private N() {
    }

    public static <T> T API(Class<T> service) {
        return create(Kind.ORDINARY, service);
    }

    public static <T> T APIWithoutReplay(Class<T> service) {
        return create(Kind.WITHOUT_REPLAY, service);
    }

    public static <T> T APIAuthentication(Class<T> service) {
        return create(Kind.AUTHENTICATION, service);
    }

    /** Subscribes on the IO scheduler and delivers on the main thread. */
    public static <T> ObservableTransformer<T, T> IOMain() {
        return upstream -> upstream.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /** Subscribes and delivers on the IO scheduler, for work that continues off the main thread. */
    public static <T> ObservableTransformer<T, T> bothIO() {
        return upstream -> upstream.subscribeOn(Schedulers.io()).observeOn(Schedulers.io());
    }

    /** Tracks a subscription under its owner (usually an Activity) until clearDispose. */
    public static void addDispose(Object owner, Disposable disposable) {
        if (owner == null || disposable == null) return;
        synchronized (DISPOSABLES) {
            CompositeDisposable group = DISPOSABLES.get(owner);
            if (group == null) {
                group = new CompositeDisposable();
                DISPOSABLES.put(owner, group);
            }
            group.add(disposable);
        }
    }

    /** Stops tracking a finished subscription; it is not disposed here. */
    public static void removeDispose(Object owner, Disposable disposable) {
        if (owner == null || disposable == null) return;
        synchronized (DISPOSABLES) {
            CompositeDisposable group = DISPOSABLES.get(owner);
            if (group != null) group.delete(disposable);
        }
    }

    /** Disposes every subscription of the owner and forgets them. */
    public static void clearDispose(Object owner) {
        if (owner == null) return;
        CompositeDisposable group;
        synchronized (DISPOSABLES) {
            group = DISPOSABLES.remove(owner);
        }
        if (group != null) group.dispose();
    }

    private static <T> T create(Kind kind, Class<T> service) {
        String base = baseUrl();
        Retrofit retrofit = RETROFITS.computeIfAbsent(kind.name() + " " + base,
                key -> new Retrofit.Builder()
                        .baseUrl(base)
                        .callFactory(factory(kind))
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .build());
        return retrofit.create(service);
    }

    /** The chat API address, with the trailing slash Retrofit needs for relative paths. */
    private static String baseUrl() {
        String base = Constants.getChatTokenUrl();
        if (base == null || base.trim().isEmpty())
            throw new IllegalStateException("No API address is configured");
        base = base.trim();
        return base.endsWith("/") ? base : base + "/";
    }

    private static synchronized Call.Factory factory(Kind kind) {
        Call.Factory factory = FACTORIES.get(kind);
        if (factory == null) {
            OkHttpClient client = root().newBuilder()
                    .retryOnConnectionFailure(kind.replay)
                    .addInterceptor(N::offline)
                    .addInterceptor(new RequestHeaders(kind.session))
                    .addInterceptor(AppEndpoints.HTTP)
                    .addInterceptor(new DiagnosticHttpObserver())
                    .build();
            factory = new BusinessCallFactory(client);
            FACTORIES.put(kind, factory);
        }
        return factory;
    }

    /** One connection pool and dispatcher shared by the three kinds. */
    private static synchronized OkHttpClient root() {
        if (root == null) {
            AppDns.initialize();
            root = new OkHttpClient.Builder()
                    .dns(AppDns.INSTANCE)
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .eventListenerFactory(DiagnosticNetworkTrace::create)
                    .build();
        }
        return root;
    }

    /**
     * A transport failure while the device has no usable network becomes a NetworkException;
     * cancellations and requests of an ended account stay as they are.
     */
    private static okhttp3.Response offline(Interceptor.Chain chain) throws IOException {
        try {
            return chain.proceed(chain.request());
        } catch (IOException error) {
            if (error instanceof ObsoleteAccountRequest || error instanceof NetworkException
                    || chain.call().isCanceled() || online()) throw error;
            throw new NetworkException(error);
        }
    }

    private static boolean online() {
        try {
            ConnectivityManager manager = (ConnectivityManager) BaseApp.inst()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            Network active = manager == null ? null : manager.getActiveNetwork();
            if (active == null) return false;
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(active);
            return capabilities == null
                    || capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (RuntimeException unknown) {
            // Without a reliable answer the original error is kept.
            return true;
        }
    }

    private static final class RequestHeaders implements Interceptor {
        private final boolean session;

        RequestHeaders(boolean session) {
            this.session = session;
        }

        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Request.Builder builder = request.newBuilder();
            Invocation invocation = request.tag(Invocation.class);
            if (invocation != null
                    && invocation.method().isAnnotationPresent(IdentityEncoding.class)) {
                builder.header("Accept-Encoding", "identity");
            }
            // Tokens only go to the API host, never to a file or third-party URL.
            if (apiHost(request.url())) {
                if (request.header("operationID") == null)
                    builder.header("operationID", UUID.randomUUID().toString());
                String token = session ? chatToken() : null;
                if (request.header("token") == null && token != null && !token.isEmpty())
                    builder.header("token", token);
            }
            return chain.proceed(builder.build());
        }

        private static boolean apiHost(HttpUrl url) {
            if (EndpointPolicy.routed(url.toString(), false)) return true;
            HttpUrl base = HttpUrl.parse(baseUrl());
            return base != null && base.scheme().equals(url.scheme())
                    && base.host().equals(url.host()) && base.port() == url.port();
        }

        private static String chatToken() {
            BaseApp app = BaseApp.inst();
            LoginCertificate certificate = app == null ? null : app.loginCertificate;
            return certificate == null ? null : certificate.chatToken;
        }
    }
}
