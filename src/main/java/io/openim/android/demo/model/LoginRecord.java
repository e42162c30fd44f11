/*
 * Immutable entry of a login history list, parsed from a decoded map through alias keys as
 * DeviceSession does, but without online or current state. Missing strings become "" and a missing
 * time becomes 0.
 */
package io.openim.android.demo.model;

import java.util.Map;

public class LoginRecord {
    private final String deviceID;
    private final String displayName;
    private final String platform;
    private final String os;
    private final String ip;
    private final long loginTime;

    /**
     * The parameter order differs from the field order: displayName comes first and deviceID last,
     * so positional callers must follow this signature.
     */
    public LoginRecord(String displayName, String platform, String os, String ip, long loginTime, String deviceID) {
        this.deviceID = deviceID;
        this.displayName = displayName;
        this.platform = platform;
        this.os = os;
        this.ip = ip;
        this.loginTime = loginTime;
    }

    public static LoginRecord fromObject(Object raw) {
        Map<String, Object> map = BusinessParsers.asMap(raw);
        // Unlike DeviceSession, a generic "id" key is accepted as the device ID as a last resort.
        String deviceID = BusinessParsers.readString(map, "deviceID", "deviceId", "device_id", "id");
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
        String os = BusinessParsers.readString(map, "os", "osVersion", "os_version", "systemVersion", "system_version");
        String ip = BusinessParsers.readString(map, "ip", "ipAddr", "ipAddress", "ip_address");
        // Times are normalized to milliseconds, and "lastLoginTime" is tried only after the
        // creation-time aliases.
        long loginTime = BusinessParsers.readLongMillis(
                map,
                "loginTime",
                "loginAt",
                "timestamp",
                "createTime",
                "createAt",
                "lastLoginTime"
        );
        // Uses the same fallback as DeviceSession: model, then platform, OS, device ID, and
        // finally "Unknown Device".
        String safeDisplayName = BusinessParsers.firstNonEmpty("Unknown Device", displayName, platform, os, deviceID);
        return new LoginRecord(safeDisplayName, platform, os, ip, loginTime, deviceID);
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

    public long getLoginTime() {
        return loginTime;
    }
}
