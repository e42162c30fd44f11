package io.openim.android.ouicore.widget;

import static org.junit.Assert.assertEquals;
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

import java.util.concurrent.atomic.AtomicInteger;

import io.openim.android.ouicore.R;

/** The shared widgets do what their callers rely on. */
@RunWith(RobolectricTestRunner.class)
public class WidgetBehaviourTest {

    private Activity activity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        return activity;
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
        // No address resolved: the point is the place's title, and no address goes with it.
        assertEquals("31.230400, 121.473700", result.getString("title"));
        assertEquals("", result.getString("description"));
        assertTrue(activity.isFinishing());
    }
}
