package io.openim.android.ouicore;

import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * What a person meets on a laid-out screen: each control that is shown (clickable, with a click
 * listener, an input or a switch) is reported when it is 0 px wide or tall, or when neither it
 * nor a shown child carries a text, a hint, an image or a content description.
 */
public final class LayoutCheck {
    private LayoutCheck() {
    }

    public static List<String> problems(View root) {
        List<String> found = new ArrayList<>();
        walk(root, found);
        return found;
    }

    public static void assertUsable(View root) {
        List<String> found = problems(root);
        assertTrue(String.join("\n", found), found.isEmpty());
    }

    /**
     * Asserts that text stands out from what it is drawn on: the colour of the nearest background
     * (its own or an ancestor's plain colour or shape) against its text colour, at least 4.5 : 1.
     */
    public static void assertReadable(TextView text) {
        int ink = text.getCurrentTextColor();
        Integer ground = null;
        for (View v = text; v != null && ground == null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            ground = colour(v.getBackground());
        }
        assertTrue(text.getText() + " is drawn on no colour", ground != null);
        float light = Math.max(Color.luminance(ink), Color.luminance(ground));
        float dark = Math.min(Color.luminance(ink), Color.luminance(ground));
        float contrast = (light + 0.05f) / (dark + 0.05f);
        assertTrue(String.format("%s: #%08X on #%08X, contrast %.1f", text.getText(), ink, ground, contrast),
                contrast >= 4.5f);
    }

    private static Integer colour(Drawable background) {
        if (background instanceof DrawableContainer) background = background.getCurrent();
        if (background instanceof ColorDrawable) return ((ColorDrawable) background).getColor();
        if (background instanceof GradientDrawable && ((GradientDrawable) background).getColor() != null) {
            return ((GradientDrawable) background).getColor().getDefaultColor();
        }
        return null;
    }

    private static void walk(View view, List<String> found) {
        if (!view.isShown()) return;
        boolean control = view.isClickable() || view.hasOnClickListeners()
            || view instanceof EditText || view instanceof CompoundButton;
        if (control) {
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                found.add(name(view) + " is shown but " + view.getWidth() + "x" + view.getHeight() + " px");
            } else if (!labelled(view)) {
                found.add(name(view) + " shows no text, hint, image or description");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) walk(group.getChildAt(i), found);
        }
    }

    private static boolean labelled(View view) {
        if (!view.isShown()) return false;
        if (view.getContentDescription() != null && view.getContentDescription().length() > 0) return true;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0 || (text.getHint() != null && text.getHint().length() > 0)) return true;
            for (android.graphics.drawable.Drawable d : text.getCompoundDrawables()) if (d != null) return true;
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (labelled(group.getChildAt(i))) return true;
        }
        return false;
    }

    private static String name(View view) {
        String id;
        try {
            id = view.getId() == View.NO_ID ? "(no id)" : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            id = "#" + Integer.toHexString(view.getId());
        }
        return view.getClass().getSimpleName() + " " + id;
    }
}
