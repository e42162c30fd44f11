/*
 * Shows a QR code and a public user ID, both fetched from PersonalQrRepository, in a dialog. The
 * constructor inflates the layout, styles the window and starts the fetch. The callback hides the
 * spinner, then either draws the returned text as a QR bitmap with ZXing or shows a short notice.
 * The width is set again on every show. The loading flag is the only mutable state, and it blocks
 * a second fetch while one is pending.
 */
package io.openim.android.demo.ui.user;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import io.openim.android.demo.R;
import io.openim.android.ouicore.repository.PersonalQrRepository;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.widget.AppNotice;

final class PersonalQrDialog extends Dialog {
    /**
     * The repository is taken from getInstance() once per dialog and is used for its single get
     * call.
     */
    private final PersonalQrRepository repository = PersonalQrRepository.getInstance();
    private final ImageView qrImage;
    private final ProgressBar loadingView;
    private final TextView publicIdView;
    /**
     * This is true from the start of load() until either callback runs finishLoading().
     */
    private boolean loading;

    PersonalQrDialog(Context context) {
        super(context);
        View content = LayoutInflater.from(context).inflate(R.layout.dialog_personal_qr, null, false);
        setContentView(content);
        setCanceledOnTouchOutside(true);

        qrImage = content.findViewById(R.id.qrImage);
        loadingView = content.findViewById(R.id.loading);
        publicIdView = content.findViewById(R.id.publicId);
        content.findViewById(R.id.close).setOnClickListener(v -> dismiss());

        configureWindow();
        // The fetch starts at construction, so it may already be running or finished before show()
        // is called.
        load();
    }

    @Override
    public void show() {
        // The layout is set after super.show() so this width takes effect on the window that is
        // now showing.
        super.show();
        Window window = getWindow();
        if (window != null) {
            // The width is the smaller of dp2px(356) and the screen width minus dp2px(40). For
            // example, if those give 1068 and 120 on a 1080 px screen, the width is min(1068, 960)
            // = 960.
            int width = Math.min(Common.dp2px(356), getContext().getResources().getDisplayMetrics().widthPixels - Common.dp2px(40));
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    private void configureWindow() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = window.getAttributes();
        // This dims whatever lies behind the dialog to 28% darkness; it only works because
        // FLAG_DIM_BEHIND was added above.
        params.dimAmount = 0.28f;
        window.setAttributes(params);
    }

    private void load() {
        // This guard stops a second repository request while one is in flight.
        if (loading) {
            return;
        }
        loading = true;
        loadingView.setVisibility(View.VISIBLE);
        repository.get(new PersonalQrRepository.Callback<PersonalQrRepository.PersonalQr>() {
            @Override
            public void onSuccess(PersonalQrRepository.PersonalQr data) {
                // The spinner is hidden before the data is checked, so it also goes away on the
                // null-data path.
                finishLoading();
                if (data == null || data.qrText == null) {
                    showLoadError(null);
                    return;
                }
                // If render fails, it returns null and has already shown a notice, and
                // setImageBitmap(null) leaves the image empty.
                qrImage.setImageBitmap(render(data.qrText));
                publicIdView.setText(getContext().getString(R.string.profile_user_id, data.publicUserID));
            }

            @Override
            public void onError(int code, String message) {
                finishLoading();
                // A null message falls back to the generic load-failed string in showLoadError.
                showLoadError(message);
            }
        });
    }

    private void finishLoading() {
        loading = false;
        loadingView.setVisibility(View.GONE);
    }

    private void showLoadError(String message) {
        AppNotice.makeText(getContext(),
                message == null ? getContext().getString(R.string.personal_qr_load_failed) : message,
                Toast.LENGTH_SHORT).show();
    }

    private Bitmap render(String text) {
        try {
            // The QR code is drawn at 720 by 720 pixels whatever the view size, and the ImageView
            // scales it.
            int size = 720;
            BitMatrix matrix = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Set matrix bits become opaque black and clear bits opaque white. RGB_565 is
                    // enough because no alpha is needed.
                    bitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
            return bitmap;
        } catch (Exception e) {
            // Encoding errors, such as text too long for a QR code, show the same generic notice
            // as a failed fetch.
            showLoadError(null);
            return null;
        }
    }
}
