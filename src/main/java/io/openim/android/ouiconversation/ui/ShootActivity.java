package io.openim.android.ouiconversation.ui;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouicore.utils.L;

/**
 * Camera capture screen. The caller's "result" extra says what may be captured: 257 a photo,
 * 258 a video, 259 (default) either, chosen here. Capture goes through the system camera
 * (MediaStore.ACTION_IMAGE_CAPTURE / ACTION_VIDEO_CAPTURE) into a file of the app cache. The
 * result carries "fileUrl" (the absolute path of the photo or video) and, for a video,
 * "firstFrameUrl" (a JPEG of its first frame).
 */
public class ShootActivity extends AppCompatActivity {
    public static final int BUTTON_STATE_ONLY_CAPTURE = 257;
    public static final int BUTTON_STATE_ONLY_RECORDER = 258;
    public static final int BUTTON_STATE_BOTH = 259;
    private static final String STATE_OUTPUT = "shoot_output";

    private File output;
    private boolean video;

    private final ActivityResultLauncher<Intent> captureLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> onCaptured(result.getResultCode()));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getString(STATE_OUTPUT) != null) {
            output = new File(savedInstanceState.getString(STATE_OUTPUT));
            video = output.getName().endsWith(".mp4");
        }
        int mode = getIntent().getIntExtra("result", BUTTON_STATE_BOTH);
        buildChooser(mode);
        if (savedInstanceState == null) {
            if (mode == BUTTON_STATE_ONLY_CAPTURE) capture(false);
            else if (mode == BUTTON_STATE_ONLY_RECORDER) capture(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (output != null) outState.putString(STATE_OUTPUT, output.getAbsolutePath());
    }

    private void buildChooser(int mode) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0xFF000000);
        int pad = dp(24);
        root.setPadding(pad, pad, pad, pad);
        TextView title = label(getString(R.string.shoot_title), 20, 0xFFFFFFFF);
        root.addView(title);
        if (mode != BUTTON_STATE_ONLY_RECORDER) {
            TextView photo = button(getString(R.string.shoot_take_photo));
            photo.setOnClickListener(v -> capture(false));
            root.addView(photo, buttonParams());
        }
        if (mode != BUTTON_STATE_ONLY_CAPTURE) {
            TextView record = button(getString(R.string.shoot_record_video));
            record.setOnClickListener(v -> capture(true));
            root.addView(record, buttonParams());
        }
        TextView cancel = label(getString(R.string.cancel), 16, 0xFFBFC4CC);
        cancel.setPadding(pad, pad, pad, pad);
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        root.addView(cancel);
        setContentView(root);
    }

    private void capture(boolean recordVideo) {
        try {
            File dir = new File(getCacheDir(), "shoot");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("no dir");
            video = recordVideo;
            output = new File(dir, "shoot_" + System.currentTimeMillis()
                    + (recordVideo ? ".mp4" : ".jpg"));
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", output);
            Intent intent = new Intent(recordVideo ? MediaStore.ACTION_VIDEO_CAPTURE
                    : MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.setClipData(ClipData.newRawUri("output", uri));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (intent.resolveActivity(getPackageManager()) == null) {
                Toast.makeText(this, R.string.shoot_no_camera, Toast.LENGTH_SHORT).show();
                output = null;
                return;
            }
            captureLauncher.launch(intent);
        } catch (Exception e) {
            L.e("open camera failed: " + e.getClass().getSimpleName());
            Toast.makeText(this, R.string.shoot_no_camera, Toast.LENGTH_SHORT).show();
            output = null;
        }
    }

    private void onCaptured(int resultCode) {
        File captured = output;
        if (resultCode != RESULT_OK || captured == null || !captured.isFile()
                || captured.length() == 0) {
            if (captured != null) captured.delete();
            output = null;
            int mode = getIntent().getIntExtra("result", BUTTON_STATE_BOTH);
            if (mode != BUTTON_STATE_BOTH) {
                setResult(RESULT_CANCELED);
                finish();
            }
            return;
        }
        Intent data = new Intent();
        data.putExtra("fileUrl", captured.getAbsolutePath());
        if (video) {
            String firstFrame = saveFirstFrame(captured);
            if (firstFrame != null) data.putExtra("firstFrameUrl", firstFrame);
        }
        setResult(RESULT_OK, data);
        finish();
    }

    private String saveFirstFrame(File videoFile) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoFile.getAbsolutePath());
            Bitmap frame = retriever.getFrameAtTime(0,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame == null) return null;
            File jpeg = new File(videoFile.getParentFile(),
                    videoFile.getName().replace(".mp4", "_frame.jpg"));
            try (FileOutputStream out = new FileOutputStream(jpeg)) {
                frame.compress(Bitmap.CompressFormat.JPEG, 85, out);
            }
            return jpeg.getAbsolutePath();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private TextView label(String text, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private TextView button(String text) {
        TextView view = label(text, 16, 0xFF000000);
        view.setBackgroundColor(0xFFFFFFFF);
        view.setPadding(dp(16), dp(14), dp(16), dp(14));
        return view;
    }

    private LinearLayout.LayoutParams buttonParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(16);
        return params;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
