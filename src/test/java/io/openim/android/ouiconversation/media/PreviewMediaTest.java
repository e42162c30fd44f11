package io.openim.android.ouiconversation.media;

import static io.openim.android.ouiconversation.search.Session.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.MediaStore;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.ui.PreviewMediaActivity;
import io.openim.android.ouicore.utils.MediaPermissionCompat;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.vm.PreviewMediaVM;

import io.openim.android.ouiconversation.search.Session;
import io.openim.stub.server.StubServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;

/** Two pictures are previewed: a swipe shows the second one's caption, and "save" stores it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewMediaTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = Session.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void signOut() throws Exception {
        Session.out();
    }

    private static PreviewMediaVM.MediaData picture(File file, String caption) {
        PreviewMediaVM.MediaData data = new PreviewMediaVM.MediaData(file.getName());
        data.mediaUrl = file.getAbsolutePath();
        data.caption = caption;
        return data;
    }

    @Test
    public void swipeShowsTheNextCaptionAndSaveStoresThePictureInTheGallery() throws Exception {
        Session.as(server, "preview_amy", "Amy");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(MediaPermissionCompat.mediaSavePermissions());
        File first = ImageEditorTest.whiteImage("first.png");
        File second = ImageEditorTest.whiteImage("second.png");
        Easy.installVM(PreviewMediaVM.class).preview(
                Arrays.asList(picture(first, "the beach"), picture(second, "the walrus")), 0);

        PreviewMediaActivity preview = Robolectric.buildActivity(PreviewMediaActivity.class).setup().get();
        TextView caption = preview.findViewById(R.id.mediaMetaCaption);
        assertEquals("the beach", caption.getText().toString());
        ((ViewPager) preview.findViewById(R.id.pager)).setCurrentItem(1, false);
        assertEquals("the walrus", caption.getText().toString());
        assertEquals("2/2", ((TextView) preview.findViewById(R.id.pageIndex)).getText().toString());

        preview.findViewById(R.id.download).performClick();
        waitFor(() -> shadowOf(app.getContentResolver()).getInsertStatements().stream()
                .anyMatch(s -> s.getUri().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                        && "second.png".equals(s.getContentValues()
                        .getAsString(MediaStore.MediaColumns.DISPLAY_NAME))));
        assertTrue(preview.findViewById(R.id.download).isEnabled());
    }
}
