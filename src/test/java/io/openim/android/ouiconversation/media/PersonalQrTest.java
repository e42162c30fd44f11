package io.openim.android.ouiconversation.media;

import static io.openim.android.ouiconversation.search.Session.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import io.openim.android.ouiconversation.search.Session;
import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.ui.PortraitQrCaptureActivity;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.repository.PersonalQrRepository;
import io.openim.stub.server.StubServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

/** My QR code, saved as a picture, is read by the scanner from the gallery and resolves to me. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PersonalQrTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = Session.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void signOut() throws Exception {
        Session.out();
    }

    static <T> PersonalQrRepository.Callback<T> into(AtomicReference<Object> box) {
        return new PersonalQrRepository.Callback<T>() {
            @Override
            public void onSuccess(T data) {
                box.set(data);
            }

            @Override
            public void onError(int code, String error) {
                box.set(error);
            }
        };
    }

    @Test
    public void myCodeScannedFromAnImageResolvesToMe() throws Exception {
        String me = Session.as(server, "qr_amy", "Amy");
        AtomicReference<Object> qr = new AtomicReference<>();
        PersonalQrRepository.getInstance().get(into(qr));
        waitFor(() -> qr.get() != null);
        String text = ((PersonalQrRepository.PersonalQr) qr.get()).qrText;

        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        }
        File image = new File(BaseApp.inst().getCacheDir(), "my-qr.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        PortraitQrCaptureActivity scanner =
                Robolectric.buildActivity(PortraitQrCaptureActivity.class).setup().get();
        scanner.findViewById(R.id.qr_album_action).performClick();
        Intent pick = shadowOf(scanner).getNextStartedActivity();
        shadowOf(scanner).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        waitFor(scanner::isFinishing);
        assertEquals(text, shadowOf(scanner).getResultIntent().getStringExtra("SCAN_RESULT"));

        AtomicReference<Object> target = new AtomicReference<>();
        PersonalQrRepository.getInstance().resolve(
                shadowOf(scanner).getResultIntent().getStringExtra("SCAN_RESULT"), into(target));
        waitFor(() -> target.get() != null);
        assertEquals(me, ((PersonalQrRepository.ResolvedTarget) target.get()).userID);
    }

    @Test
    public void aCodeThatIsNoPersonalCodeIsRefused() throws Exception {
        Session.as(server, "qr_ben", "Ben");
        AtomicReference<Object> target = new AtomicReference<>();
        PersonalQrRepository.getInstance().resolve("imqr:not-a-real-token", into(target));
        waitFor(() -> target.get() != null);
        assertTrue(target.get() instanceof String);
    }
}
