/*
 * Immutable description of one logged-in device, built by fromObject from a decoded map whose
 * field names vary between camelCase, snake_case and other aliases. Each attribute is looked up
 * through a priority list of keys via BusinessParsers. The caller's own device ID helps decide
 * which session is the current one. Strings default to "" and times to 0 when absent.
 */
package io.openim.android.demo.model;

import android.text.TextUtils;

import java.util.Map;

public class DeviceSession {
    private final String deviceID;
    private final String displayName;
    private final String platform;
    private final String os;
    private final String ip;
    private final long lastLoginTime;
    private final boolean online;
    private final boolean current;

    public DeviceSession(String deviceID, String displayName, String platform, String os, String ip,
                         long lastLoginTime, boolean online, boolean current) {
        this.deviceID = deviceID;
        this.displayName = displayName;
        this.platform = platform;
        this.os = os;
        this.ip = ip;
        this.lastLoginTime = lastLoginTime;
        this.online = online;
        this.current = current;
    }

    /**
     * currentDeviceID is the ID of the device running the app. It matters only when the payload
     * carries no current flag.
     */
    public static DeviceSession fromObject(Object raw, String currentDeviceID) {
        Map<String, Object> map = BusinessParsers.asMap(raw);
        String deviceID = BusinessParsers.readString(map, "deviceID", "deviceId", "device_id");
        String displayName = BusinessParsers.readString(
                map,
                "deviceName",
                "device_name",
                "model",
                "brand",
                "deviceModel",
                "device_model"
        );
        String platform = BusinessParsers.readString(
                map,
                "platform",
                "platformName",
                "platform_name",
                "system",
                "systemName"
        );
        String os = BusinessParsers.readString(
                map,
                "os",
                "osVersion",
                "os_version",
                "systemVersion",
                "system_version"
        );
        String ip = BusinessParsers.readString(map, "lastIP", "lastIp", "last_ip", "ip", "ipAddr", "ipAddress", "ip_address");
        // Because "status" is one of the aliases, a numeric status such as 2 also reads as online.
        // An unrecognized string like "busy" falls through to the later keys.
        Boolean activeSession = BusinessParsers.readBoolean(
                map,
                "activeSession",
                "isOnline",
                "online",
                "status",
                "is_online",
                "onlineStatus",
                "online_status"
        );
        Boolean currentFlag = BusinessParsers.readBoolean(
                map,
                "isCurrent",
                "current",
                "currentDevice",
                "isCurrentDevice"
        );
        // Millisecond keys come first so they win over the generic ones. A seconds-scale value
        // found under a later key is still converted to milliseconds.
        long lastLoginTime = BusinessParsers.readLongMillis(
                map,
                "lastLoginTimeMs",
                "lastLoginTimeMS",
                "last_login_time_ms",
                "lastLoginTime",
                "lastLogin",
                "lastLoginAt",
                "loginTime",
                "loginAt",
                "timestamp",
                "updateTime",
                "lastActiveTime"
        );

        // The display name falls back through platform, OS and device ID. With no model but
        // platform "Android", the name is "Android"; "Unknown Device" appears only when all of
        // these are blank.
        String safeDisplayName = BusinessParsers.firstNonEmpty("Unknown Device", displayName, platform, os, deviceID);
        // An explicit flag, even false, overrides the ID comparison. With no flag, an empty
        // currentDeviceID never matches, so a session with an empty device ID is not marked
        // current.
        boolean current = currentFlag != null
                ? currentFlag
                : (!TextUtils.isEmpty(currentDeviceID) && TextUtils.equals(currentDeviceID, deviceID));

        // The current device counts as online even without an explicit online flag.
        boolean online = current || Boolean.TRUE.equals(activeSession);
        return new DeviceSession(deviceID, safeDisplayName, platform, os, ip, lastLoginTime, online, current);
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPlatform() {
        return platform;
    }

    public String getOs() {
        return os;
    }

    public String getIp() {
        return ip;
    }

    public long getLastLoginTime() {
        return lastLoginTime;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isCurrent() {
        return current;
    }
}
