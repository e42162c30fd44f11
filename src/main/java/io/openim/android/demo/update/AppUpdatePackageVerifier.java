/*
 * Checks a downloaded APK against its update manifest in a fixed order: exact byte size, SHA-256
 * of the whole file, package name and version code parsed from the archive, then signing
 * certificates. Each failed check throws AppUpdateTransfer.Failure with its own kind, so callers
 * can handle these the same way as transfer errors. The candidate's current signers must include
 * the manifest's certificate hash and must also share at least one hash with the installed app,
 * where the installed app's rotation history counts.
 */
package io.openim.android.demo.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class AppUpdatePackageVerifier {
    private AppUpdatePackageVerifier() {}

    static void verify(Context context, File file, AppUpdateManifest manifest)
            throws Exception {
        // A size mismatch rejects the file before the whole file is hashed.
        if (file.length() != manifest.metadata.fileSize) {
            throw new AppUpdateTransfer.Failure(
                    AppUpdateTransfer.Kind.TRUNCATED);
        }
        if (!sha256(file).equals(manifest.normalizedSha256())) {
            throw new AppUpdateTransfer.Failure(
                    AppUpdateTransfer.Kind.CHECKSUM);
        }
        PackageManager packages = context.getPackageManager();
        // The archive is parsed only after its checksum has matched; a null result means
        // PackageManager could not read it as a package.
        PackageInfo candidate = packageInfo(packages, file.getAbsolutePath());
        if (candidate == null || !context.getPackageName().equals(
                candidate.packageName)) {
            throw new AppUpdateTransfer.Failure(AppUpdateTransfer.Kind.PACKAGE);
        }
        // API 28 and later report the long version code, which includes the major part; older
        // releases only have the int field.
        long candidateCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? candidate.getLongVersionCode() : candidate.versionCode;
        if (candidateCode != manifest.metadata.versionCode) {
            throw new AppUpdateTransfer.Failure(
                    AppUpdateTransfer.Kind.VALIDATION);
        }
        PackageInfo installed = packageInfo(packages, context.getPackageName());
        Set<String> candidateSigners = signerHashes(candidate, false);
        // Only the installed side may use rotation history: if it rotated from key A to key B, a
        // candidate signed with either A or B still shares a hash.
        Set<String> installedSigners = signerHashes(installed, true);
        if (!candidateSigners.contains(manifest.normalizedCertificateSha256())) {
            throw new AppUpdateTransfer.Failure(
                    AppUpdateTransfer.Kind.CERTIFICATE);
        }
        // Copy first so retainAll does not change candidateSigners.
        Set<String> common = new HashSet<>(candidateSigners);
        common.retainAll(installedSigners);
        if (common.isEmpty()) {
            throw new AppUpdateTransfer.Failure(
                    AppUpdateTransfer.Kind.INSTALLED_SIGNATURE);
        }
    }

    /**
     * A reference that names an existing file is parsed as an archive; anything else is looked up
     * as an installed package name, which throws NameNotFoundException if no such package is
     * installed. The flags choose which signer field is filled in.
     */
    private static PackageInfo packageInfo(
            PackageManager packages, String reference)
            throws PackageManager.NameNotFoundException {
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        return new File(reference).isFile()
                ? packages.getPackageArchiveInfo(reference, flags)
                : packages.getPackageInfo(reference, flags);
    }

    private static Set<String> signerHashes(
            PackageInfo info, boolean allowPastSigners)
            throws NoSuchAlgorithmException {
        Set<String> hashes = new HashSet<>();
        Signature[] signers;
        // When no signer data is available, the set stays empty, which then fails the CERTIFICATE
        // or INSTALLED_SIGNATURE check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && info.signingInfo != null) {
            signers = allowPastSigners
                    && info.signingInfo.hasPastSigningCertificates()
                    ? info.signingInfo.getSigningCertificateHistory()
                    : info.signingInfo.getApkContentsSigners();
        } else {
            signers = info.signatures;
        }
        if (signers != null) {
            for (Signature signer : signers) {
                hashes.add(hex(MessageDigest.getInstance("SHA-256")
                        .digest(signer.toByteArray())));
            }
        }
        return hashes;
    }

    private static String sha256(File file)
            throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            // Streams the file 128 KiB at a time, so the APK is not held in memory whole.
            byte[] buffer = new byte[128 * 1024];
            for (int read; (read = input.read(buffer)) != -1;) {
                digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest());
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // Masking with 0xff keeps negative bytes at two digits: byte -1 gives ff, not
            // ffffffff. Locale.US keeps the digits ASCII.
            builder.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return builder.toString();
    }
}
