/*
 * Classifies a device by manufacturer and model into a vendor code, then uses that code to decide
 * whether an incoming push data map is accepted, which provider ID and preparation key apply, and
 * whether call media passes companion vendors. It also hashes companion provider IDs and compares
 * session and binding tuples. Every method is static and keeps no state; the vendor code from
 * brand is the value the other checks take as their brand argument.
 */
package io.openim.android.demo.services;

import io.openim.android.ouicore.im.IMUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/** Pure delivery policy shared by FCM and vendor-companion transports. */
public final class AndroidFcmPolicy {
    private AndroidFcmPolicy() {
    }

    /** Maps manufacturer or model to a supported vendor code, or empty when unsupported. */
    public static String brand(String manufacturer, String model) {
        // Trimming and lower-casing make matching ignore case and padding, so " Samsung " becomes
        // "samsung"; null becomes "", which matches no pattern.
        String vendor = normalize(manufacturer);
        String productModel = normalize(model);
        // Excluded vendors are checked first, so they win over later codes: manufacturer "vivo"
        // with model "google" yields "" rather than "google".
        if (matches("huawei", vendor, productModel) || matches("vivo", vendor, productModel)
                || matches("iqoo", vendor, productModel) || matches("meizu", vendor, productModel)) {
            return "";
        }
        if (exactlyMatches("honor", vendor, productModel)) {
            return "honor";
        }
        // Sub-brands collapse into one code, so "redmi" or "poco" both give "xiaomi", and below
        // "oneplus" or "realme" give "oppo".
        if (matches("xiaomi", vendor, productModel) || matches("redmi", vendor, productModel)
                || matches("poco", vendor, productModel)) {
            return "xiaomi";
        }
        if (matches("oppo", vendor, productModel) || matches("oneplus", vendor, productModel)
                || matches("realme", vendor, productModel)) {
            return "oppo";
        }
        // Array order decides ties when vendor and model name different codes: vendor "samsung"
        // with model "motorola" returns "motorola", since it comes first.
        String[] primary = {"nubia", "motorola", "samsung", "zte", "lenovo", "sony", "google"};
        for (String code : primary) {
            if (matches(code, vendor, productModel)) {
                return code;
            }
        }
        return "";
    }

    public static boolean isPrimaryBrand(String brand) {
        return "samsung".equals(brand) || "zte".equals(brand) || "nubia".equals(brand)
                || "lenovo".equals(brand) || "motorola".equals(brand) || "sony".equals(brand)
                || "google".equals(brand);
    }

    /**
     * These are the three non-empty codes brand can return outside the primary list.
     */
    public static boolean isCallCompanion(String brand) {
        return "oppo".equals(brand) || "honor".equals(brand) || "xiaomi".equals(brand);
    }

    /** Companions reject non-audio media when the custom type is 200 or a media type is given. */
    public static boolean acceptsCallMedia(String brand, int customType, String mediaType) {
        // Non-companion brands always accept, and companions always accept "audio". Otherwise a
        // companion accepts only when customType is not 200 and mediaType is null or empty. For
        // example, ("oppo", 200, null) gives false and ("oppo", 100, null) gives true.
        return !isCallCompanion(brand) || !(!"audio".equals(mediaType)
                && (customType == IMUtil.CUSTOM_CALL_INVITE || mediaType != null && !mediaType.isEmpty()));
    }

    /** Provider IDs contain only a stable vendor code and protocol revision. */
    public static String primaryProvider(String brand) {
        // For example "samsung" gives "fcm_samsung_v1", while a companion code such as "oppo"
        // gives "".
        return isPrimaryBrand(brand) ? "fcm_" + brand + "_v1" : "";
    }

    public static String preparationKey(String primaryBrand) {
        // For example "zte" gives "zte_prepared"; non-primary brands get "".
        return isPrimaryBrand(primaryBrand) ? primaryBrand + "_prepared" : "";
    }

    public static boolean accepts(Map<String, String> data, String recipientId,
            String brand, long nowMillis) {
        // A data map must carry schemaVersion "1", a recipientUserID equal to the non-empty
        // recipientId and a non-blank payload, and the brand must be a companion or primary code.
        if (data == null || recipientId == null || recipientId.isEmpty()
                || !(isCallCompanion(brand) || isPrimaryBrand(brand))
                || !"1".equals(data.get("schemaVersion"))
                || !recipientId.equals(data.get("recipientUserID"))
                || data.get("payload") == null || data.get("payload").trim().isEmpty()) {
            return false;
        }
        String kind = data.get("kind");
        // Companion brands accept only kind "call"; primary brands accept both "call" and
        // "message".
        if (!"call".equals(kind) && (!"message".equals(kind) || !isPrimaryBrand(brand))) {
            return false;
        }
        // Expiry must be strictly later than now; a missing or malformed expiresAt yields 0 and so
        // fails for any non-negative nowMillis.
        return expiry(data) > nowMillis;
    }

    public static long expiry(Map<String, String> data) {
        try {
            String value = data.get("expiresAt");
            // The regex caps length at 19 digits, but a 19-digit value above Long.MAX_VALUE still
            // throws and is mapped to 0 by the catch below.
            return value != null && value.matches("[0-9]{1,19}") ? Long.parseLong(value) : 0L;
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    public static String vendorDigest(String providerId) {
        if (providerId == null) {
            return "";
        }
        int separator = providerId.indexOf(':');
        // The vendor is the text before the first colon: "oppo:abc" is hashed, while a leading
        // colon or no colon yields "".
        return separator <= 0 ? "" : vendorDigest(providerId.substring(0, separator), providerId);
    }

    /** Hex SHA-256 of the complete provider ID for call-companion vendors. */
    public static String vendorDigest(String vendor, String providerId) {
        String prefix = vendor + ":";
        // The ID must start with "vendor:" and have something after it, so "oppo:" yields "".
        if (!isCallCompanion(vendor) || providerId == null || !providerId.startsWith(prefix)
                || providerId.length() <= prefix.length()) {
            return "";
        }
        try {
            // The whole ID, prefix included, is hashed, producing 64 lowercase hex characters.
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(providerId.getBytes(StandardCharsets.UTF_8));
            StringBuilder digest = new StringBuilder(hash.length * 2);
            for (byte item : hash) {
                // Masking with 0xff keeps negative bytes from formatting as sign-extended values.
                digest.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            }
            return digest.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public static boolean sameSession(boolean signedOut, long generation, long activeGeneration,
            String userId, String deviceId, String activeUserId, String activeDeviceId) {
        // Empty or null IDs never match, even when the active IDs are also empty.
        return !signedOut && generation == activeGeneration && userId != null && !userId.isEmpty()
                && deviceId != null && !deviceId.isEmpty()
                && Objects.equals(userId, activeUserId) && Objects.equals(deviceId, activeDeviceId);
    }

    public static boolean sameBinding(String userId, String deviceId, String providerDigest,
            String activeUserId, String activeDeviceId, String activeProviderDigest) {
        // normalizeDigest makes a null digest equal to an empty one on either side.
        return userId != null && !userId.isEmpty() && deviceId != null && !deviceId.isEmpty()
                && Objects.equals(userId, activeUserId) && Objects.equals(deviceId, activeDeviceId)
                && Objects.equals(normalizeDigest(providerDigest),
                normalizeDigest(activeProviderDigest));
    }

    /**
     * Whole-string equality only, so a model such as "samsung galaxy" does not match "samsung".
     */
    private static boolean matches(String pattern, String vendor, String model) {
        return pattern.equals(vendor) || pattern.equals(model);
    }

    private static boolean exactlyMatches(String pattern, String vendor, String model) {
        return pattern.equals(vendor) || pattern.equals(model);
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static String normalizeDigest(String value) {
        return value == null ? "" : value;
    }
}
