/*
 * Holds the four views of a portrait QR scanning layout under a FrameLayout root: the barcode
 * scanner view, a back button, an album action and its progress bar. inflate creates the view tree
 * and hands it to bind. bind looks up each child by id and stops at the first one that is absent,
 * so every field is non-null on any returned instance.
 */
package io.openim.android.ouiconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import io.openim.android.ouiconversation.R;

public final class ActivityPortraitQrCaptureBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final LinearLayout qrAlbumAction;

    @NonNull
    public final ProgressBar qrAlbumProgress;

    @NonNull
    public final ImageButton qrScanBack;

    @NonNull
    public final DecoratedBarcodeView zxingBarcodeScanner;

    private ActivityPortraitQrCaptureBinding(@NonNull FrameLayout rootView,
        @NonNull LinearLayout qrAlbumAction,
        @NonNull ProgressBar qrAlbumProgress,
        @NonNull ImageButton qrScanBack,
        @NonNull DecoratedBarcodeView zxingBarcodeScanner) {
        this.rootView = rootView;
        this.qrAlbumAction = qrAlbumAction;
        this.qrAlbumProgress = qrAlbumProgress;
        this.qrScanBack = qrScanBack;
        this.zxingBarcodeScanner = zxingBarcodeScanner;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityPortraitQrCaptureBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the root's layout params from the XML are not applied, and the
        // caller must attach the returned root itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityPortraitQrCaptureBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating against parent without attaching lets the XML layout params be applied.
        // Attaching happens on the next lines only when requested, and then parent must be
        // non-null or addView throws a NullPointerException.
        View root = inflater.inflate(R.layout.activity_portrait_qr_capture, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityPortraitQrCaptureBinding bind(@NonNull View rootView) {
        // Held outside the labelled block so the id of the first missing view is still known after
        // the break.
        int id;
        missingId:
        {
            id = R.id.qr_album_action;
            // Lookups run in a fixed order, so only the first missing view is named. For example,
            // if qr_scan_back and zxing_barcode_scanner are both absent, the message names
            // qr_scan_back.
            LinearLayout qrAlbumAction = ViewBindings.findChildViewById(rootView, id);
            if (qrAlbumAction == null) {break missingId;}

            id = R.id.qr_album_progress;
            ProgressBar qrAlbumProgress = ViewBindings.findChildViewById(rootView, id);
            if (qrAlbumProgress == null) {break missingId;}

            id = R.id.qr_scan_back;
            ImageButton qrScanBack = ViewBindings.findChildViewById(rootView, id);
            if (qrScanBack == null) {break missingId;}

            id = R.id.zxing_barcode_scanner;
            DecoratedBarcodeView zxingBarcodeScanner = ViewBindings.findChildViewById(rootView, id);
            if (zxingBarcodeScanner == null) {break missingId;}

            // The root cast to FrameLayout comes last, so a root of another type passes every
            // lookup and then fails with a ClassCastException.
            return new ActivityPortraitQrCaptureBinding((FrameLayout) rootView, qrAlbumAction,
                qrAlbumProgress, qrScanBack, zxingBarcodeScanner);
        }
        // getResourceName gives the package:id/name form, so the message shows exactly which view
        // the layout lacks.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
