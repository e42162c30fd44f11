package io.openim.android.ouicore.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.net.AppEndpoints;
import io.openim.android.ouicore.net.EndpointPolicy;

import java.io.File;
import java.util.List;

/**
 * Server addresses and local directories.
 *
 * <p>Every server URL comes from one setting, read on each call from system properties, so tests
 * and the start command can point the app at any server:
 * <ul>
 *     <li>{@value #SERVER_PROPERTY}: base URL of the server, for example
 *     "http://localhost:10008". The business (chat) API is then at "/chat/", the IM API at
 *     "/api" and the IM WebSocket at "/msg_gateway" on the same host.</li>
 *     <li>{@value #CHAT_URL_PROPERTY}, {@value #IM_API_URL_PROPERTY},
 *     {@value #IM_WS_URL_PROPERTY}: the business API, the IM API and the IM WebSocket one by
 *     one, each taking precedence over the address derived from the base URL.</li>
 * </ul>
 * Without a setting the app uses the endpoint AppEndpoints selected, else the first endpoint the
 * policy allows, over https.
 */
public class Constants {
    public static final String SERVER_PROPERTY = "openim.server";
    public static final String CHAT_URL_PROPERTY = "openim.chat_url";
    public static final String IM_API_URL_PROPERTY = "openim.im_api_url";
    public static final String IM_WS_URL_PROPERTY = "openim.im_ws_url";

    private static final String CHAT_PATH = "/chat/";
    private static final String IM_API_PATH = "/api";
    private static final String IM_WS_PATH = "/msg_gateway";

    /** Downloaded files; each path ends with the separator, so a file name can be appended. */
    public static final String File_DIR;
    /** Pictures made by the app: compressed copies and video thumbnails. */
    public static final String PICTURE_DIR;
    /** Recorded voice messages. */
    public static final String AUDIO_DIR;

    static {
        Context context = BaseApp.inst();
        File files = context != null ? context.getFilesDir()
                : new File(System.getProperty("java.io.tmpdir"), "openim");
        File cache = context != null ? context.getCacheDir() : files;
        File_DIR = directory(files, "file");
        PICTURE_DIR = directory(cache, "picture");
        AUDIO_DIR = directory(files, "audio");
    }

    private static String directory(File parent, String name) {
        return new File(parent, name).getAbsolutePath() + File.separator;
    }

    /** Base URL of the business (chat) API, ending in "/", for example "http://host/chat/". */
    public static String getChatTokenUrl() {
        String url = property(CHAT_URL_PROPERTY);
        if (url == null) url = getServerUrl() + CHAT_PATH;
        return url.endsWith("/") ? url : url + "/";
    }

    /** The one-click login is served by the business API. */
    public static String getAppAuthUrl() {
        return getChatTokenUrl();
    }

    /** The device endpoints (profile marking) are served by the business API. */
    public static String getDeviceAuthUrl() {
        return getChatTokenUrl();
    }

    /**
     * Base URL of the IM API, without a trailing "/", for example "http://host/api". A setting
     * on one of the policy's endpoints is moved onto the endpoint AppEndpoints selected, so the
     * IM SDK follows a switch as the business API does.
     */
    public static String getImApiUrl() {
        String url = property(IM_API_URL_PROPERTY);
        if (url == null) url = getServerUrl() + IM_API_PATH;
        return AppEndpoints.rewrite(url).replaceAll("/+$", "");
    }

    /** The IM WebSocket: its own setting, else the IM API's host over ws or wss. */
    public static String getImWsUrl() {
        String url = property(IM_WS_URL_PROPERTY);
        if (url != null) return url;
        Uri api = Uri.parse(getImApiUrl());
        String scheme = "http".equalsIgnoreCase(api.getScheme()) ? "ws" : "wss";
        String authority = TextUtils.isEmpty(api.getEncodedAuthority())
                ? getHost() : api.getEncodedAuthority();
        return scheme + "://" + authority + IM_WS_PATH;
    }

    /**
     * The server's host, with the port when the setting names one ("localhost:10008"): the one of
     * the setting, else the endpoint AppEndpoints selected, else the first the policy allows.
     */
    public static String getHost() {
        String base = settingBase();
        if (base != null) return Uri.parse(base).getEncodedAuthority();
        String selected = AppEndpoints.host();
        if (EndpointPolicy.allowedHost(selected)) return selected;
        List<String> candidates = EndpointPolicy.candidates();
        return candidates.isEmpty() ? "" : candidates.get(0);
    }

    /**
     * Absolute URL of a media asset. A server URL is moved onto the endpoint in use (an asset
     * stored under one server host stays reachable after the app switched to another); other URLs
     * and local paths come back trimmed, null as "".
     */
    public static String resolveAssetUrl(String url) {
        if (url == null) return "";
        String value = url.trim();
        if (value.startsWith("http://") || value.startsWith("https://")) {
            return AppEndpoints.resource(value);
        }
        return value;
    }

    /** scheme://host[:port] of the server, without a trailing "/". */
    private static String getServerUrl() {
        String base = settingBase();
        return base != null ? base : "https://" + getHost();
    }

    /**
     * scheme://host[:port] the setting names: the base URL, else the business API's, else the IM
     * API's; null without a usable setting.
     */
    private static String settingBase() {
        String[] names = {SERVER_PROPERTY, CHAT_URL_PROPERTY, IM_API_URL_PROPERTY};
        for (String name : names) {
            String value = property(name);
            if (value == null) continue;
            Uri uri = Uri.parse(value);
            if (!TextUtils.isEmpty(uri.getScheme()) && !TextUtils.isEmpty(uri.getEncodedAuthority())) {
                return uri.getScheme() + "://" + uri.getEncodedAuthority();
            }
        }
        return null;
    }

    private static String property(String name) {
        String value = System.getProperty(name);
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }
}
