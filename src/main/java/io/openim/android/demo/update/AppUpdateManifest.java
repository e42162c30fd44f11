package io.openim.android.demo.update;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.Objects;

/**
 * The published update: whether it is the latest release, whether this install must take it,
 * where its APK lives and what the downloaded file must match (size, SHA-256, version code, signer
 * certificate). The server publishes it as JSON beside the package, at PATH on every endpoint
 * host; AppUpdateStore keeps the last one read.
 */
final class AppUpdateManifest {
    /** Where every endpoint host serves the manifest, beside the package it names. */
    static final String PATH = "/download/android/aiyu-latest.json";

    /** True while this manifest describes the release currently published. */
    final boolean latest;
    /** True when an older install may not be used any more until it is updated. */
    final boolean mandatory;
    final String url;
    final Metadata metadata;

    static final class Metadata {
        final String packageName;
        final long versionCode;
        final String versionName;
        final long fileSize;
        final String sha256;
        final String certificateSha256;
        /** Release notes, shown by the mandatory-update dialog. */
        final String notes;

        Metadata(String packageName, long versionCode, String versionName, long fileSize,
                 String sha256, String certificateSha256, String notes) {
            this.packageName = packageName;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.fileSize = fileSize;
            this.sha256 = sha256;
            this.certificateSha256 = certificateSha256;
            this.notes = notes;
        }
    }

    AppUpdateManifest(boolean latest, boolean mandatory, String url, Metadata metadata) {
        this.latest = latest;
        this.mandatory = mandatory;
        this.url = url == null ? "" : url;
        this.metadata = metadata;
    }

    /** Parses a stored or fetched manifest; malformed JSON throws IllegalArgumentException. */
    static AppUpdateManifest fromJson(String raw) {
        try {
            JSONObject json = new JSONObject(raw == null || raw.isEmpty() ? "{}" : raw);
            JSONObject meta = json.optJSONObject("metadata");
            if (meta == null) meta = new JSONObject();
            return new AppUpdateManifest(
                    json.optBoolean("latest", false),
                    json.optBoolean("mandatory", false),
                    json.optString("url", ""),
                    new Metadata(
                            meta.optString("packageName", ""),
                            meta.optLong("versionCode", 0L),
                            meta.optString("versionName", ""),
                            meta.optLong("fileSize", 0L),
                            meta.optString("sha256", ""),
                            meta.optString("certificateSha256", ""),
                            meta.optString("notes", "")));
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad update manifest", e);
        }
    }

    String toJson() {
        try {
            JSONObject meta = new JSONObject()
                    .put("packageName", metadata.packageName)
                    .put("versionCode", metadata.versionCode)
                    .put("versionName", metadata.versionName)
                    .put("fileSize", metadata.fileSize)
                    .put("sha256", metadata.sha256)
                    .put("certificateSha256", metadata.certificateSha256)
                    .put("notes", metadata.notes);
            return new JSONObject()
                    .put("latest", latest)
                    .put("mandatory", mandatory)
                    .put("url", url)
                    .put("metadata", meta)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lower-case hex without separators, e.g. "AB:CD" gives "abcd". */
    String normalizedSha256() {
        return normalizeHex(metadata.sha256);
    }

    String normalizedCertificateSha256() {
        return normalizeHex(metadata.certificateSha256);
    }

    /** True when both manifests name the same file (URL, version, size, digest and signer). */
    boolean sameArtifact(AppUpdateManifest other) {
        return other != null
                && url.equals(other.url)
                && metadata.versionCode == other.metadata.versionCode
                && metadata.fileSize == other.metadata.fileSize
                && normalizedSha256().equals(other.normalizedSha256())
                && normalizedCertificateSha256().equals(other.normalizedCertificateSha256())
                && Objects.equals(metadata.packageName, other.metadata.packageName);
    }

    private static String normalizeHex(String value) {
        return value == null ? ""
                : value.replace(":", "").replaceAll("\\s", "").toLowerCase(Locale.ROOT);
    }
}
