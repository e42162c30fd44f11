/*
 * Downloads remote voice-message audio ahead of playback and merges concurrent requests for the
 * same URL into one download. The message-level entry points keep only incoming voice messages,
 * turn the sound element's source into an absolute URL and pass it to prefetchUrl. prefetchUrl
 * answers from the local cache when the file exists. Otherwise the first request for a URL
 * registers a listener list in a lock-guarded static map and starts the download, while later
 * requests only append to that list until the download ends and the entry is removed. Requests to
 * the IM API host carry the login token as a header.
 */
package io.openim.android.ouicore.voice;

import android.net.Uri;
import android.text.TextUtils;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouicore.utils.GetFilePathFromUri;
import io.openim.android.ouicore.voice.cache.VoiceCacheUtils;
import io.openim.android.ouicore.voice.listener.OnDownloadListener;
import io.openim.android.ouicore.voice.netWork.VoiceDownloadUtil;
import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.SoundElem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * All members are static. pendingListeners is the only shared state and is touched only inside
 * synchronized (pendingListeners) blocks. A URL has an entry from the request that starts its
 * download until that download reports success or failure.
 */
public final class VoicePrefetchManager {

    /** url -> pending callbacks */
    private static final HashMap<String, ArrayList<OnDownloadListener>> pendingListeners =
        new HashMap<>();

    private VoicePrefetchManager() {
    }

    /**
     * Messages rejected by shouldPrefetchMessage are dropped silently, and a null listener is
     * passed, so the download only fills the cache.
     */
    public static void prefetchMessage(Message message) {
        if (!shouldPrefetchMessage(message)) {
            return;
        }
        prefetchUrl(resolveVoiceRemoteUrl(message.getSoundElem()), null);
    }

    /**
     * A null or empty list is a no-op, and each message is filtered on its own.
     */
    public static void prefetchMessages(List<Message> messageList) {
        if (null == messageList || messageList.isEmpty()) {
            return;
        }
        for (Message message : messageList) {
            prefetchMessage(message);
        }
    }

    public static void prefetchUrl(String url, OnDownloadListener listener) {
        // Anything that is not an http(s) URL returns without ever calling the listener, including
        // the empty string produced for a missing sound element.
        if (!isRemoteVoiceUrl(url)) {
            return;
        }

        String cachePath = resolveCachedVoicePath(url);
        if (!TextUtils.isEmpty(cachePath)) {
            // On a cache hit the listener gets onDownloading(100) and then onDownloadSuccess on
            // the caller's thread, and no download or map entry is created.
            dispatchImmediateSuccess(listener, cachePath);
            return;
        }

        final boolean[] startDownload = {false};
        // Looking up and creating the entry under one lock means only one caller per URL finds no
        // list and starts the download, while every other caller just appends its listener.
        synchronized (pendingListeners) {
            ArrayList<OnDownloadListener> listeners = pendingListeners.get(url);
            if (null == listeners) {
                listeners = new ArrayList<>();
                pendingListeners.put(url, listeners);
                startDownload[0] = true;
            }
            // A null listener from a plain prefetch still creates the entry, so a later playback
            // request for the same URL joins the running download instead of starting a second
            // one.
            if (null != listener) {
                listeners.add(listener);
            }
        }

        if (!startDownload[0]) {
            return;
        }

        // The download is started outside the lock, and only by the caller that created the entry.
        VoiceDownloadUtil.instance().download(url, buildVoiceDownloadHeaders(url), new OnDownloadListener() {
            @Override
            public void onDownloadSuccess(File file) {
                // takeListeners removes the entry, so after success or failure the next request
                // for this URL starts again from the cache check.
                ArrayList<OnDownloadListener> listeners = takeListeners(url);
                if (null == listeners || listeners.isEmpty()) {
                    return;
                }
                for (OnDownloadListener downloadListener : listeners) {
                    if (null != downloadListener) {
                        downloadListener.onDownloadSuccess(file);
                    }
                }
            }

            @Override
            public void onDownloading(int progress) {
                // Progress works on a copy taken under the lock and leaves the entry in place, so
                // listeners run outside the lock and listeners added meanwhile do not disturb this
                // loop.
                ArrayList<OnDownloadListener> listeners = snapshotListeners(url);
                if (null == listeners || listeners.isEmpty()) {
                    return;
                }
                for (OnDownloadListener downloadListener : listeners) {
                    if (null != downloadListener) {
                        downloadListener.onDownloading(progress);
                    }
                }
            }

            @Override
            public void onDownloadFailed(Exception e) {
                // Failure also removes the entry, so a retry starts a fresh download.
                ArrayList<OnDownloadListener> listeners = takeListeners(url);
                if (null == listeners || listeners.isEmpty()) {
                    return;
                }
                for (OnDownloadListener downloadListener : listeners) {
                    if (null != downloadListener) {
                        downloadListener.onDownloadFailed(e);
                    }
                }
            }
        });
    }

    public static String resolveVoiceRemoteUrl(SoundElem soundElem) {
        // A null sound element yields "", which isRemoteVoiceUrl later rejects.
        return null == soundElem ? "" : resolveAbsoluteMediaUrl(soundElem.getSourceUrl());
    }

    /**
     * Returns a path only when the cache indexes the URL and the file still exists on disk. An
     * indexed but deleted file yields "", so prefetchUrl downloads it again.
     */
    public static String resolveCachedVoicePath(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String cachePath = VoiceCacheUtils.instance().hasCache(url);
        if (!TextUtils.isEmpty(cachePath) && GetFilePathFromUri.fileIsExists(cachePath)) {
            return cachePath;
        }
        return "";
    }

    public static boolean isRemoteVoiceUrl(String url) {
        return !TextUtils.isEmpty(url)
            && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * Returns false for anything other than a voice message, when nobody is logged in, or when the
     * logged-in user sent the message.
     */
    public static boolean shouldPrefetchMessage(Message message) {
        // 103: voice message content type
        if (null == message || null == message.getSoundElem()
            || message.getContentType() != 103) {
            return false;
        }
        if (null == BaseApp.inst().loginCertificate) {
            return false;
        }
        // TextUtils.equals tolerates a null sender id, which then counts as someone else.
        return !TextUtils.equals(message.getSendID(), BaseApp.inst().loginCertificate.userID);
    }

    private static void dispatchImmediateSuccess(OnDownloadListener listener, String cachePath) {
        if (null == listener) {
            return;
        }
        File file = new File(cachePath);
        listener.onDownloading(100);
        listener.onDownloadSuccess(file);
    }

    private static ArrayList<OnDownloadListener> takeListeners(String url) {
        synchronized (pendingListeners) {
            return pendingListeners.remove(url);
        }
    }

    private static ArrayList<OnDownloadListener> snapshotListeners(String url) {
        synchronized (pendingListeners) {
            ArrayList<OnDownloadListener> listeners = pendingListeners.get(url);
            if (null == listeners) {
                return null;
            }
            return new ArrayList<>(listeners);
        }
    }

    /**
     * The token is added only for the IM API host. chatToken is preferred and imToken is the
     * fallback. For other hosts, or when both tokens are empty, the map is returned empty.
     */
    private static HashMap<String, String> buildVoiceDownloadHeaders(String url) {
        HashMap<String, String> httpHeader = new HashMap<>();
        if (!isImServerUrl(url)) {
            return httpHeader;
        }
        String token = "";
        if (null != BaseApp.inst().loginCertificate) {
            if (!TextUtils.isEmpty(BaseApp.inst().loginCertificate.chatToken)) {
                token = BaseApp.inst().loginCertificate.chatToken;
            } else if (!TextUtils.isEmpty(BaseApp.inst().loginCertificate.imToken)) {
                token = BaseApp.inst().loginCertificate.imToken;
            }
        }
        if (!TextUtils.isEmpty(token)) {
            httpHeader.put("token", token);
        }
        return httpHeader;
    }

    private static boolean isImServerUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri target = Uri.parse(url.trim());
        String targetHost = target.getHost();
        if (TextUtils.isEmpty(targetHost)) {
            return false;
        }
        Uri apiUri = Uri.parse(Constants.getImApiUrl());
        String apiHost = apiUri.getHost();
        if (TextUtils.isEmpty(apiHost)) {
            apiHost = Constants.getHost();
        }
        if (TextUtils.isEmpty(apiHost) || !targetHost.equalsIgnoreCase(apiHost)) {
            return false;
        }
        // An API URL without a scheme counts as https.
        String apiScheme = TextUtils.isEmpty(apiUri.getScheme()) ? "https" : apiUri.getScheme();
        return "https".equalsIgnoreCase(target.getScheme())
            || apiScheme.equalsIgnoreCase(target.getScheme());
    }

    private static String resolveAbsoluteMediaUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String trimmedUrl = url.trim();
        if (trimmedUrl.startsWith("http://") || trimmedUrl.startsWith("https://")) {
            // Absolute URLs skip the host joining and go through Constants.resolveAssetUrl.
            return Constants.resolveAssetUrl(trimmedUrl);
        }
        Uri apiUri = Uri.parse(Constants.getImApiUrl());
        String scheme = TextUtils.isEmpty(apiUri.getScheme()) ? "https" : apiUri.getScheme();
        String host = apiUri.getHost();
        if (TextUtils.isEmpty(host)) {
            host = Constants.getHost();
        }
        if (TextUtils.isEmpty(host)) {
            return trimmedUrl;
        }
        // Uri.getPort returns -1 when the URL has no port, so no ":port" is added.
        String port = apiUri.getPort() > 0 ? ":" + apiUri.getPort() : "";
        if (trimmedUrl.startsWith("//")) {
            return scheme + ":" + trimmedUrl;
        }
        String path = trimmedUrl.startsWith("/") ? trimmedUrl : "/" + trimmedUrl;
        return scheme + "://" + host + port + path;
    }
}
