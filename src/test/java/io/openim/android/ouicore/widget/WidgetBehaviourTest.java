package io.openim.android.ouicore.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.ex.Ex;
import io.openim.android.ouicore.ex.MultipleChoice;

/** The shared widgets do what their callers rely on. */
@RunWith(RobolectricTestRunner.class)
public class WidgetBehaviourTest {

    private Activity activity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        return activity;
    }

    @Test
    public void avatarInitialIsFirstLetterUpperCased() {
        assertEquals("A", AvatarImage.initialOf("  alice "));
        assertEquals("张", AvatarImage.initialOf("张三"));
        // A character outside the BMP is kept whole, not split into half a surrogate pair.
        assertEquals("\uD83D\uDE00", AvatarImage.initialOf("\uD83D\uDE00 smile"));
        assertNull(AvatarImage.initialOf("   "));
        assertNull(AvatarImage.initialOf(null));
    }

    @Test
    public void keyedItemsAreEqualByKey() {
        assertEquals(new Ex("a"), new Ex("a"));
        assertNotEquals(new Ex("a"), new Ex("b"));
        MultipleChoice choice = new MultipleChoice("u1", "Alice", "http://example.invalid/a.png");
        assertEquals("u1", choice.key);
        assertTrue(choice.isEnabled);
        assertFalse(choice.isSelect);
    }

    @Test
    public void lockedLayoutSwallowsTouchesMeantForChildren() {
        Activity activity = activity();
        InterceptLinearLayout layout = new InterceptLinearLayout(activity);
        Button child = new Button(activity);
        AtomicInteger clicks = new AtomicInteger();
        child.setOnClickListener(v -> clicks.incrementAndGet());
        layout.addView(child, new LinearLayout.LayoutParams(200, 100));
        activity.setContentView(layout);
        layout.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 400, 200);

        tap(layout, 50, 50);
        ShadowLooper.idleMainLooper();
        assertEquals(1, clicks.get());

        layout.setIntercept(true);
        tap(layout, 50, 50);
        ShadowLooper.idleMainLooper();
        assertEquals(1, clicks.get());

        layout.setIntercept(false);
        tap(layout, 50, 50);
        ShadowLooper.idleMainLooper();
        assertEquals(2, clicks.get());
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    @Test
    public void searchFieldOffersClearOnlyWithText() {
        SearchView searchView = new SearchView(activity());
        View clear = searchView.findViewById(R.id.clearIv);
        EditText input = searchView.getEditText();
        assertEquals(View.GONE, clear.getVisibility());
        input.setText("abc");
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        assertEquals("", input.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());
    }

    @Test
    public void confirmationDialogShowsAtOnce() {
        CommonDialog dialog = new CommonDialog(activity()).atShow();
        assertTrue(dialog.isShowing());
        dialog.getMainView().tips.setText("Delete?");
        dialog.getMainView().cancel.setOnClickListener(v -> dialog.dismiss());
        dialog.getMainView().cancel.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void progressRingClampsToPercent() {
        CirclePgBar bar = new CirclePgBar(activity());
        bar.setProgress(140);
        assertEquals(100, bar.getProgress());
        bar.setProgress(-3);
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void coordinatesAreReadFromTypedText() {
        assertArrayEquals(new double[]{31.2304, 121.4737},
            AMapLocationActivity.parseCoordinates(" 31.2304, 121.4737 "), 1e-9);
        assertArrayEquals(new double[]{-33.86, 151.2},
            AMapLocationActivity.parseCoordinates("-33.86，151.2"), 1e-9);
        assertNull(AMapLocationActivity.parseCoordinates("91, 10"));
        assertNull(AMapLocationActivity.parseCoordinates("Shanghai"));
    }

    @Test
    public void locationPickerReturnsTheTypedPoint() {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("action", "pick_only");
        intent.setClassName("io.openim.android.demo", AMapLocationActivity.class.getName());
        ActivityController<AMapLocationActivity> controller =
            Robolectric.buildActivity(AMapLocationActivity.class, intent);
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        AMapLocationActivity activity = controller.setup().get();
        View send = activity.findViewById(R.id.locationAction);
        EditText input = activity.findViewById(R.id.searchInput);

        input.setText("31.2304, 121.4737");
        ShadowLooper.idleMainLooper();
        assertTrue(send.isEnabled());
        send.performClick();

        ShadowActivity shadow = Shadows.shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Bundle result = shadow.getResultIntent().getBundleExtra("result");
        assertEquals(31.2304, result.getDouble("latitude"), 1e-9);
        assertEquals(121.4737, result.getDouble("longitude"), 1e-9);
        assertEquals("31.230400, 121.473700", result.getString("description"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void existingTargetCountsAsDownloaded() throws Exception {
        File dir = Files.createTempDirectory("download").toFile();
        File present = new File(dir, "present.txt");
        Files.write(present.toPath(), "x".getBytes(StandardCharsets.UTF_8));
        FileDownloadView view = new FileDownloadView(activity());
        view.setRes("https://example.invalid/present.txt", present.getPath());
        assertTrue(view.isDownloaded());
        assertEquals(present, view.getTarget());
        view.setRes("https://example.invalid/absent.txt", new File(dir, "absent.txt").getPath());
        assertFalse(view.isDownloaded());
    }
}
