package io.openim.android.ouiconversation.media;

import static io.openim.android.ouiconversation.search.Session.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.ui.ImageEditorActivity;
import io.openim.android.ouiconversation.widget.ImageEditorCanvasView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The picker's edit: a brush stroke is drawn, undone and redone, and the export is returned. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditorTest {

    static File whiteImage(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void aStrokeIsDrawnUndoneRedoneAndTheEditedImageIsReturned() throws Exception {
        File source = whiteImage("edit-me.png");
        ImageEditorActivity editor = Robolectric.buildActivity(ImageEditorActivity.class,
                ImageEditorActivity.createPickerIntent(
                        RuntimeEnvironment.getApplication(), source.getAbsolutePath()))
                .setup().get();
        View canvas = editor.findViewById(R.id.editorCanvas);
        View undo = editor.findViewById(R.id.editorUndo);
        waitFor(() -> ((ImageEditorCanvasView) canvas).getSourceWidth() > 0);
        waitFor(() -> canvas.getWidth() > 0);
        assertFalse(undo.isEnabled());

        // The brush size's track shows on the black panel, past the thumb too: at 3/4 of its
        // width it stands out from black at least 3 : 1, as a control's parts need to.
        View size = editor.findViewById(R.id.editorBrushSize);
        Bitmap track = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
        track.eraseColor(Color.BLACK);
        size.draw(new Canvas(track));
        float brightest = 0;
        for (int y = 0; y < track.getHeight(); y++) {
            brightest = Math.max(brightest, Color.luminance(track.getPixel(track.getWidth() * 3 / 4, y)));
        }
        assertTrue("track luminance " + brightest, (brightest + 0.05f) / 0.05f >= 3f);

        long t = SystemClock.uptimeMillis();
        float cx = canvas.getWidth() / 2f;
        float cy = canvas.getHeight() / 2f;
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - 40, cy, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, cx, cy, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, cx + 40, cy, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, cx + 40, cy, 0));
        assertTrue(undo.isEnabled());
        undo.performClick();
        assertFalse(undo.isEnabled());
        editor.findViewById(R.id.editorRedo).performClick();
        assertTrue(undo.isEnabled());

        editor.findViewById(R.id.editorDone).performClick();
        waitFor(editor::isFinishing);
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(ImageEditorActivity.ACTION_RETURN,
                result.getIntExtra(ImageEditorActivity.EXTRA_RESULT_ACTION, 0));
        File out = new File(result.getStringExtra(ImageEditorActivity.EXTRA_OUTPUT_PATH));
        assertNotEquals(source, out);
        Bitmap edited = BitmapFactory.decodeFile(out.getAbsolutePath());
        assertEquals(result.getIntExtra("com.yalantis.ucrop.ImageWidth", 0), edited.getWidth());
        assertNotEquals(Color.WHITE, edited.getPixel(edited.getWidth() / 2, edited.getHeight() / 2));
    }
}
