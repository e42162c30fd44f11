/*
 * Holds direct references to every view of the image editor layout, so callers can reach the
 * canvas, toolbar buttons, colour swatches, brush-size slider and loading overlay without repeated
 * lookups. A caller gets an instance either by inflating the layout through one of the two inflate
 * methods or by passing an already inflated root to bind. Both paths end in bind, which resolves
 * every view id and builds the object. All references are final, so an instance stays tied to one
 * view tree for its whole life.
 */
package io.openim.android.ouiconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.widget.ImageEditorCanvasView;

public final class ActivityImageEditorBinding implements ViewBinding {
    /**
     * The layout's top-level view, returned by getRoot. bind casts the passed root to
     * ConstraintLayout, so a root of any other type fails there with a ClassCastException.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageButton editorBack;

    @NonNull
    public final LinearLayout editorBrushOptions;

    @NonNull
    public final SeekBar editorBrushSize;

    /**
     * The drawing surface for the edited image. Like every other public field it is non-null on
     * any returned instance, because bind refuses to build the object if a view is absent.
     */
    @NonNull
    public final ImageEditorCanvasView editorCanvas;

    @NonNull
    public final View editorColorBlue;

    @NonNull
    public final View editorColorRed;

    @NonNull
    public final View editorColorWhite;

    @NonNull
    public final View editorColorYellow;

    @NonNull
    public final LinearLayout editorControls;

    @NonNull
    public final TextView editorCrop;

    @NonNull
    public final TextView editorDone;

    @NonNull
    public final FrameLayout editorLoading;

    @NonNull
    public final TextView editorLoadingText;

    @NonNull
    public final TextView editorMark;

    @NonNull
    public final TextView editorMosaic;

    @NonNull
    public final TextView editorRedo;

    @NonNull
    public final LinearLayout editorToolbar;

    @NonNull
    public final TextView editorUndo;

    /**
     * Private, so within this class instances come only from bind, which has already checked that
     * each argument was found in the tree.
     */
    private ActivityImageEditorBinding(@NonNull ConstraintLayout rootView,
        @NonNull ImageButton editorBack,
        @NonNull LinearLayout editorBrushOptions,
        @NonNull SeekBar editorBrushSize,
        @NonNull ImageEditorCanvasView editorCanvas,
        @NonNull View editorColorBlue,
        @NonNull View editorColorRed,
        @NonNull View editorColorWhite,
        @NonNull View editorColorYellow,
        @NonNull LinearLayout editorControls,
        @NonNull TextView editorCrop,
        @NonNull TextView editorDone,
        @NonNull FrameLayout editorLoading,
        @NonNull TextView editorLoadingText,
        @NonNull TextView editorMark,
        @NonNull TextView editorMosaic,
        @NonNull TextView editorRedo,
        @NonNull LinearLayout editorToolbar,
        @NonNull TextView editorUndo) {
        this.rootView = rootView;
        this.editorBack = editorBack;
        this.editorBrushOptions = editorBrushOptions;
        this.editorBrushSize = editorBrushSize;
        this.editorCanvas = editorCanvas;
        this.editorColorBlue = editorColorBlue;
        this.editorColorRed = editorColorRed;
        this.editorColorWhite = editorColorWhite;
        this.editorColorYellow = editorColorYellow;
        this.editorControls = editorControls;
        this.editorCrop = editorCrop;
        this.editorDone = editorDone;
        this.editorLoading = editorLoading;
        this.editorLoadingText = editorLoadingText;
        this.editorMark = editorMark;
        this.editorMosaic = editorMosaic;
        this.editorRedo = editorRedo;
        this.editorToolbar = editorToolbar;
        this.editorUndo = editorUndo;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root's own layout params from the XML are not applied, and
     * the returned tree is detached until the caller adds getRoot() somewhere.
     */
    @NonNull
    public static ActivityImageEditorBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityImageEditorBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed with attachToRoot false so the inflater can build layout params
        // from it without adding the view. Adding happens on the next lines only when asked; with
        // attachToParent true the parent must be non-null, or addView throws a
        // NullPointerException.
        View root = inflater.inflate(R.layout.activity_image_editor, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Views are resolved after any attaching, so a failing lookup leaves the root already
        // added to the parent.
        return bind(root);
    }

    /**
     * Looks up each required view in a fixed order inside the labelled block. The first lookup
     * that returns null breaks out with id still holding that view's id, and the code after the
     * block turns it into an error. The block returns a new binding only when all eighteen lookups
     * succeed.
     */
    @NonNull
    public static ActivityImageEditorBinding bind(@NonNull View rootView) {
        // Declared outside the block so the id of the failing lookup survives the break.
        int id;
        missingId:
        {
            id = R.id.editorBack;
            // findChildViewById searches the descendants of rootView, not rootView itself. Its
            // generic result is cast to the local's declared type, so a view with this id but
            // another class fails with a ClassCastException rather than being skipped.
            ImageButton editorBack = ViewBindings.findChildViewById(rootView, id);
            if (editorBack == null) {break missingId;}

            id = R.id.editorBrushOptions;
            LinearLayout editorBrushOptions = ViewBindings.findChildViewById(rootView, id);
            if (editorBrushOptions == null) {break missingId;}

            id = R.id.editorBrushSize;
            SeekBar editorBrushSize = ViewBindings.findChildViewById(rootView, id);
            if (editorBrushSize == null) {break missingId;}

            id = R.id.editorCanvas;
            ImageEditorCanvasView editorCanvas = ViewBindings.findChildViewById(rootView, id);
            if (editorCanvas == null) {break missingId;}

            id = R.id.editorColorBlue;
            View editorColorBlue = ViewBindings.findChildViewById(rootView, id);
            if (editorColorBlue == null) {break missingId;}

            id = R.id.editorColorRed;
            View editorColorRed = ViewBindings.findChildViewById(rootView, id);
            if (editorColorRed == null) {break missingId;}

            id = R.id.editorColorWhite;
            View editorColorWhite = ViewBindings.findChildViewById(rootView, id);
            if (editorColorWhite == null) {break missingId;}

            id = R.id.editorColorYellow;
            View editorColorYellow = ViewBindings.findChildViewById(rootView, id);
            if (editorColorYellow == null) {break missingId;}

            id = R.id.editorControls;
            LinearLayout editorControls = ViewBindings.findChildViewById(rootView, id);
            if (editorControls == null) {break missingId;}

            id = R.id.editorCrop;
            TextView editorCrop = ViewBindings.findChildViewById(rootView, id);
            if (editorCrop == null) {break missingId;}

            id = R.id.editorDone;
            TextView editorDone = ViewBindings.findChildViewById(rootView, id);
            if (editorDone == null) {break missingId;}

            id = R.id.editorLoading;
            FrameLayout editorLoading = ViewBindings.findChildViewById(rootView, id);
            if (editorLoading == null) {break missingId;}

            id = R.id.editorLoadingText;
            TextView editorLoadingText = ViewBindings.findChildViewById(rootView, id);
            if (editorLoadingText == null) {break missingId;}

            id = R.id.editorMark;
            TextView editorMark = ViewBindings.findChildViewById(rootView, id);
            if (editorMark == null) {break missingId;}

            id = R.id.editorMosaic;
            TextView editorMosaic = ViewBindings.findChildViewById(rootView, id);
            if (editorMosaic == null) {break missingId;}

            id = R.id.editorRedo;
            TextView editorRedo = ViewBindings.findChildViewById(rootView, id);
            if (editorRedo == null) {break missingId;}

            id = R.id.editorToolbar;
            LinearLayout editorToolbar = ViewBindings.findChildViewById(rootView, id);
            if (editorToolbar == null) {break missingId;}

            id = R.id.editorUndo;
            TextView editorUndo = ViewBindings.findChildViewById(rootView, id);
            if (editorUndo == null) {break missingId;}

            // The root cast comes after all lookups, so a wrong root type is reported only once
            // every child view has been found.
            return new ActivityImageEditorBinding((ConstraintLayout) rootView, editorBack, editorBrushOptions, editorBrushSize,
                editorCanvas, editorColorBlue, editorColorRed, editorColorWhite, editorColorYellow,
                editorControls, editorCrop, editorDone, editorLoading, editorLoadingText, editorMark,
                editorMosaic, editorRedo, editorToolbar, editorUndo);
        }
        // Example: if the layout lacks editorCanvas, the block breaks with id equal to
        // R.id.editorCanvas, and the message ends with that id's full resource name, in the form
        // package:id/editorCanvas.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
