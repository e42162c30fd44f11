package io.openim.android.demo.update;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import io.openim.stub.server.StubServer;

import java.io.File;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * For the update tests (one class each, as WorkManager keeps one instance per process): the
 * device online, the app and the published package signed alike as the package manager reports
 * them.
 */
final class Releases {
    /** The app's signing certificate. */
    private static final Signature SIGNER = new Signature(new byte[]{0x30, 0x03, 0x02, 0x01, 0x07});

    private Releases() {
    }

    /** Online with a validated network (the download waits for one), the app signed by SIGNER. */
    static void prepare(Context context) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).signingInfo = signedBy();
    }

    /** Publishes a package signed by SIGNER, as the package manager reports the archive. */
    static void publish(Context context, StubServer server, long versionCode, boolean mandatory)
            throws Exception {
        byte[] bytes = new byte[300_000];
        new Random(versionCode).nextBytes(bytes);
        PackageInfo archive = new PackageInfo();
        archive.packageName = context.getPackageName();
        archive.setLongVersionCode(versionCode);
        archive.signingInfo = signedBy();
        shadowOf(context.getPackageManager())
                .setPackageArchiveInfo(archive(context, versionCode).getAbsolutePath(), archive);
        StringBuilder certificate = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(SIGNER.toByteArray())) {
            certificate.append(String.format("%02x", b & 0xff));
        }
        server.updates.publish(context.getPackageName(), versionCode, versionCode + ".0", bytes,
                certificate.toString(), mandatory, "Fixes");
    }

    /** Where the download of this version is kept. */
    static File archive(Context context, long versionCode) {
        return new File(new File(context.getFilesDir(), "app-updates"), "aiyu-" + versionCode + ".apk");
    }

    /** Bounded wait; the download runs through WorkManager, slow on a busy machine. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static String text(View view) {
        return String.valueOf(((TextView) view).getText());
    }

    private static SigningInfo signedBy() {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[]{SIGNER});
        return info;
    }
}
