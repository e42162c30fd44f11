/*
 * Takes content shared from other apps through send intents, copies each shared stream into the
 * app cache, and hands the text and copied files to a chat the user picks. onCreate either parses
 * a new send intent or, when started with the resume action, reloads a share saved earlier in
 * ExternalShareStore. Parsing gathers text and deduplicated content or file URIs, caps their
 * number, copies them asynchronously while counting failures, then saves the payload and moves on.
 * Moving on opens a conversation picker when logged in; otherwise it restores a cached login or
 * sends the user to the login screen. The cancelled flag is shared by every async callback and
 * stops them from acting after a cancel or after the handoff to chat.
 */
package io.openim.android.demo.ui.share;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import io.openim.android.demo.R;
import io.openim.android.demo.databinding.ActivityExternalShareBinding;
import io.openim.android.demo.share.ExternalShareStore;
import io.openim.android.demo.ui.login.LoginActivity;
import io.openim.android.ouiconversation.ui.ChatActivity;
import io.openim.android.ouiconversation.ui.fragment.ConversationListFragment;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.utils.DisplayScaleManager;
import io.openim.android.ouicore.utils.GetFilePathFromUri;
import io.openim.android.ouicore.utils.L;
import io.openim.android.ouicore.utils.LanguageUtil;
import io.openim.android.ouicore.utils.ThemeManager;
import io.openim.android.ouicore.vm.UserLogic;
import io.openim.android.ouicore.widget.AppNotice;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ExternalShareActivity extends AppCompatActivity {
    /**
     * Marks an intent that should reload the saved share instead of reading send extras.
     */
    public static final String ACTION_RESUME_PENDING_SHARE = "io.openim.android.demo.action.RESUME_PENDING_SHARE";
    private static final String TAG = "ExternalShareActivity";

    /**
     * Builds an explicit intent with the resume action, so onCreate takes the restorePendingShare
     * path rather than parseIncomingShare.
     */
    public static Intent createResumeIntent(Context context) {
        return new Intent(context, ExternalShareActivity.class)
            .setAction(ACTION_RESUME_PENDING_SHARE);
    }

    private ActivityExternalShareBinding view;
    /**
     * Text and copied items being shared. It stays null until parsed or loaded, and the later
     * steps treat null as nothing to send.
     */
    private ExternalShareStore.Payload payload;
    /**
     * Set on cancel and just before the handoff to chat. The copy callbacks, the login callback
     * and the picker listener check it so they do nothing afterwards.
     */
    private boolean cancelled;
    /**
     * Keeps the picker from being added twice if continueAfterPreparation runs again, for example
     * through a retry.
     */
    private boolean targetPickerLaunched;
    /**
     * Filled by the picker listener and passed to ChatActivity as the "Id" extra, with targetName
     * as "name".
     */
    private String targetUserId;
    private String targetName;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The theme wrapper is applied first, then display scale, then locale. The share screen
        // therefore follows the same settings as the rest of the app.
        super.attachBaseContext(LanguageUtil.getNewLocalContext(DisplayScaleManager.wrap(ThemeManager.wrap(newBase))));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureSystemBars();
        view = ActivityExternalShareBinding.inflate(getLayoutInflater());
        setContentView(view.getRoot());
        view.back.setOnClickListener(v -> cancelPendingShare());
        view.cancelAction.setOnClickListener(v -> cancelPendingShare());
        // Shows the working state before either path runs, so a title and a cancel button are
        // visible while the async work is in progress.
        showWorking(getString(R.string.external_share_preparing_title), getString(R.string.external_share_preparing));

        if (ACTION_RESUME_PENDING_SHARE.equals(getIntent().getAction())) {
            restorePendingShare();
        } else {
            parseIncomingShare(getIntent());
        }
    }

    private void configureSystemBars() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Dark mode is read from the night bits of uiMode, not from the theme.
        boolean darkTheme = (getResources().getConfiguration().uiMode
            & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        int barColor = ContextCompat.getColor(this, io.openim.android.ouicore.R.color.page_bg);
        window.setStatusBarColor(barColor);
        window.setNavigationBarColor(barColor);

        int flags = 0;
        if (!darkTheme) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        // The light navigation bar flag is only set on API 26 and above. In dark mode flags stays
        // 0, which clears both light-icon flags.
        if (!darkTheme && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }

    private void restorePendingShare() {
        // A null load is shown as an expired share, with no retry button.
        payload = ExternalShareStore.load(this);
        if (payload == null) {
            showError(getString(R.string.external_share_expired), null);
            return;
        }
        continueAfterPreparation();
    }

    private void parseIncomingShare(Intent intent) {
        // Clears any earlier saved share, so a new share replaces it instead of being resumed
        // later.
        ExternalShareStore.clear(this);
        if (intent == null ||
            !(Intent.ACTION_SEND.equals(intent.getAction()) ||
                Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()))) {
            showError(getString(R.string.external_share_unsupported), null);
            return;
        }

        payload = new ExternalShareStore.Payload();
        payload.text = extractSharedText(intent);

        List<Uri> uris = collectSharedUris(intent);
        // For example, with a limit of 9 and 12 URIs, overflowCount becomes 3 and only the first 9
        // are copied.
        if (uris.size() > ExternalShareStore.MAX_STREAM_COUNT) {
            payload.overflowCount = uris.size() - ExternalShareStore.MAX_STREAM_COUNT;
            // subList is only a view, so it is copied into its own list.
            uris = new ArrayList<>(uris.subList(0, ExternalShareStore.MAX_STREAM_COUNT));
        }
        // A text-only share skips copying and goes straight to saving.
        if (uris.isEmpty()) {
            finishPreparingPayload();
            return;
        }

        // Results are stored by index, so item order matches URI order even if the copies finish
        // out of order. A slot left null means that copy failed.
        ExternalShareStore.Item[] copiedItems = new ExternalShareStore.Item[uris.size()];
        // Counts copies still outstanding. The atomic decrement lets exactly one callback see zero
        // and assemble the payload.
        AtomicInteger pending = new AtomicInteger(uris.size());
        String intentType = intent.getType();
        view.status.setText(getResources().getQuantityString(
            R.plurals.external_share_preparing_count, uris.size(), uris.size()));
        for (int i = 0; i < uris.size(); i++) {
            final int index = i;
            Uri uri = uris.get(i);
            // Name and MIME type are resolved before the copy starts, and the callback captures
            // them for its index.
            String displayName = GetFilePathFromUri.getDisplayName(this, uri);
            String mimeType = resolveMimeType(uri, displayName, intentType);
            GetFilePathFromUri.copyUriToCacheAsync(this, uri, path -> {
                // After a cancel the count never reaches zero, so the payload is never assembled
                // or saved.
                if (cancelled || isFinishing() || isDestroyed()) {
                    return;
                }
                // A copy counts only if the returned path is an existing regular file. For
                // example, 3 URIs with one failed copy give 2 items and unreadableCount 1.
                if (!TextUtils.isEmpty(path) && new File(path).isFile()) {
                    copiedItems[index] = new ExternalShareStore.Item(path, mimeType, displayName);
                }
                if (pending.decrementAndGet() == 0) {
                    for (ExternalShareStore.Item item : copiedItems) {
                        if (item == null) {
                            payload.unreadableCount++;
                        } else {
                            payload.items.add(item);
                        }
                    }
                    finishPreparingPayload();
                }
            });
        }
    }

    private void finishPreparingPayload() {
        if (cancelled || payload == null) {
            return;
        }
        // A payload that reports itself empty, such as one with no text where every copy failed,
        // is rejected without retry.
        if (payload.isEmpty()) {
            showError(getString(R.string.external_share_unsupported), null);
            return;
        }

        // The save result only matters when not logged in. A logged-in user goes on with the
        // in-memory payload, but a share that must outlive the login screen has to be stored.
        boolean persisted = ExternalShareStore.save(this, payload);
        if (payload.overflowCount > 0) {
            toast(getResources().getQuantityString(R.plurals.external_share_limit,
                ExternalShareStore.MAX_STREAM_COUNT, ExternalShareStore.MAX_STREAM_COUNT));
        }
        if (payload.unreadableCount > 0) {
            toast(getResources().getQuantityString(R.plurals.external_share_unreadable,
                payload.unreadableCount, payload.unreadableCount));
        }
        // Both toasts are shown before this check, so the user learns about dropped files even
        // when the flow stops here.
        if (!persisted && !IMUtil.isLogged()) {
            showError(getString(R.string.external_share_store_failed), null);
            return;
        }
        continueAfterPreparation();
    }

    private void continueAfterPreparation() {
        if (IMUtil.isLogged()) {
            openTargetPicker();
            return;
        }

        // Without a cached certificate the user must log in, which is only useful if the share is
        // saved and can be resumed.
        LoginCertificate certificate = LoginCertificate.getCache(this);
        if (certificate == null) {
            if (!ExternalShareStore.hasPending(this)) {
                showError(getString(R.string.external_share_store_failed), null);
                return;
            }
            toast(getString(R.string.external_share_login_required));
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        // Installs the cached certificate before asking UserLogic to log in as the cached user,
        // and shows the connecting state meanwhile.
        BaseApp.inst().setLoginCertificate(certificate);
        showWorking(getString(R.string.external_share_connecting_title),
            getString(R.string.external_share_connecting));
        try {
            Easy.find(UserLogic.class).loginCacheUser(userId ->
                runOnUiThread(() -> {
                    if (cancelled || isFinishing() || isDestroyed()) {
                        return;
                    }
                    if (!TextUtils.isEmpty(userId) && IMUtil.isLogged()) {
                        openTargetPicker();
                    } else {
                        // Retry runs the whole continuation again, which first checks whether a
                        // login has since succeeded.
                        showError(getString(R.string.external_share_connect_failed),
                            this::continueAfterPreparation);
                    }
                }));
        } catch (Exception e) {
            // Only the exception class name is logged.
            L.e(TAG + " login restore failed: " + e.getClass().getSimpleName());
            showError(getString(R.string.external_share_connect_failed),
                this::continueAfterPreparation);
        }
    }

    private void openTargetPicker() {
        if (cancelled || targetPickerLaunched || payload == null || payload.isEmpty()) {
            return;
        }
        targetPickerLaunched = true;
        // Hides this screen's own layout because the picker replaces android.R.id.content on top
        // of it.
        view.getRoot().setVisibility(View.GONE);
        ConversationListFragment picker = ConversationListFragment.newSelectionInstance();
        picker.setConversationSelectionListener((userId, displayName) -> {
            if (cancelled || TextUtils.isEmpty(userId)) {
                return;
            }
            targetUserId = userId;
            // A blank display name falls back to a generic target label, while a blank user id is
            // ignored.
            targetName = TextUtils.isEmpty(displayName)
                ? getString(R.string.external_share_target_fallback)
                : displayName;
            openChatAndSend();
        });
        // commitAllowingStateLoss avoids the exception commit would throw if this runs after the
        // activity state was saved, for example when a login callback arrives while the app is in
        // the background.
        getSupportFragmentManager()
            .beginTransaction()
            .replace(android.R.id.content, picker, "external_share_conversation_picker")
            .commitAllowingStateLoss();
    }

    private void openChatAndSend() {
        if (cancelled || payload == null || payload.isEmpty()) {
            return;
        }
        // Three parallel lists share one index per item. Skipped items are left out of all three,
        // and null MIME types or names become empty strings, so the lists stay the same length.
        ArrayList<String> paths = new ArrayList<>(payload.items.size());
        ArrayList<String> mimes = new ArrayList<>(payload.items.size());
        ArrayList<String> names = new ArrayList<>(payload.items.size());
        for (ExternalShareStore.Item item : payload.items) {
            if (item == null || TextUtils.isEmpty(item.path)) {
                continue;
            }
            paths.add(item.path);
            mimes.add(item.mimeType == null ? "" : item.mimeType);
            names.add(item.displayName == null ? "" : item.displayName);
        }
        Intent intent = new Intent(this, ChatActivity.class)
            .putExtra("Id", targetUserId)
            .putExtra("name", targetName)
            .putExtra("external_share_text", payload.text)
            .putStringArrayListExtra("external_share_paths", paths)
            .putStringArrayListExtra("external_share_mime_types", mimes)
            .putStringArrayListExtra("external_share_names", names);
        // Setting cancelled before the handoff makes any late callback a no-op. The store is
        // cleared because the intent extras now carry the share.
        cancelled = true;
        ExternalShareStore.clear(this);
        startActivity(intent);
        finish();
    }

    private void showWorking(String title, String message) {
        view.progress.setVisibility(View.VISIBLE);
        view.stateTitle.setText(title);
        view.status.setText(message);
        view.primaryAction.setVisibility(View.GONE);
        view.cancelAction.setVisibility(View.VISIBLE);
    }

    /**
     * With a null retry no primary button is shown. Otherwise the button runs the given Runnable.
     * The cancel button is relabelled as close in both cases.
     */
    private void showError(String message, Runnable retry) {
        view.progress.setVisibility(View.GONE);
        view.stateTitle.setText(R.string.external_share_error_title);
        view.status.setText(message);
        if (retry == null) {
            view.primaryAction.setVisibility(View.GONE);
        } else {
            view.primaryAction.setVisibility(View.VISIBLE);
            view.primaryAction.setText(R.string.external_share_retry);
            view.primaryAction.setOnClickListener(v -> retry.run());
        }
        view.cancelAction.setVisibility(View.VISIBLE);
        view.cancelAction.setText(R.string.external_share_close);
    }

    /**
     * Drops the saved share so a later resume intent finds nothing and shows the expired message.
     */
    private void cancelPendingShare() {
        cancelled = true;
        ExternalShareStore.clear(this);
        finish();
    }

    @Override
    public void onBackPressed() {
        cancelPendingShare();
    }

    /**
     * Text is taken from EXTRA_TEXT, then HTML text, then the first clip item that has text. The
     * subject goes on its own line before it unless the text already starts with it. For example,
     * subject "Hi" with text "Hi there" gives "Hi there", and with "body" gives "Hi\nbody".
     */
    private String extractSharedText(Intent intent) {
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        CharSequence subject = intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT);
        if (TextUtils.isEmpty(text)) {
            text = intent.getCharSequenceExtra(Intent.EXTRA_HTML_TEXT);
        }
        if (TextUtils.isEmpty(text) && intent.getClipData() != null) {
            ClipData clipData = intent.getClipData();
            for (int i = 0; i < clipData.getItemCount(); i++) {
                CharSequence item = clipData.getItemAt(i).getText();
                if (!TextUtils.isEmpty(item)) {
                    text = item;
                    break;
                }
            }
        }
        if (TextUtils.isEmpty(subject)) {
            return text == null ? null : text.toString();
        }
        if (TextUtils.isEmpty(text)) {
            return subject.toString();
        }
        String subjectValue = subject.toString();
        String textValue = text.toString();
        return textValue.startsWith(subjectValue) ? textValue : subjectValue + '\n' + textValue;
    }

    private List<Uri> collectSharedUris(Intent intent) {
        // Keyed by URI string so the same URI from extras, clip data and data is kept once, in order.
        Map<String, Uri> uris = new LinkedHashMap<>();
        // Multiple sends carry a list of streams and single sends carry one. Clip data and intent
        // data are added afterwards for both.
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Uri> streamUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streamUris != null) {
                for (Uri uri : streamUris) {
                    addUri(uris, uri);
                }
            }
        } else {
            Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            addUri(uris, stream);
        }

        ClipData clipData = intent.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                addUri(uris, clipData.getItemAt(i).getUri());
            }
        }
        addUri(uris, intent.getData());
        List<Uri> result = new ArrayList<>(uris.size());
        // File URIs that resolve inside this app's data directory are dropped before copying.
        for (Uri uri : uris.values()) {
            if (!isAppPrivateFile(uri)) {
                result.add(uri);
            }
        }
        return result;
    }

    /**
     * Returns true to reject. A file URI with no path, or one whose canonical path cannot be
     * computed, is treated as inside the data directory. Non-file schemes are never rejected here.
     */
    private boolean isAppPrivateFile(Uri uri) {
        if (!"file".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            return true;
        }
        try {
            String target = new File(path).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            // The separator is appended, so if dataDir were /x/app, /x/app/files/a matches but
            // /x/app2/a does not. Canonical paths resolve ".." segments before the comparison.
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Only content and file schemes are kept. Putting a key that already exists keeps that key's
     * first position in the LinkedHashMap.
     */
    private static void addUri(Map<String, Uri> uris, Uri uri) {
        if (uri == null || TextUtils.isEmpty(uri.getScheme())) {
            return;
        }
        String scheme = uri.getScheme();
        if ("content".equalsIgnoreCase(scheme) || "file".equalsIgnoreCase(scheme)) {
            uris.put(uri.toString(), uri);
        }
    }

    private String resolveMimeType(Uri uri, String displayName, String intentType) {
        String mimeType = null;
        try {
            // Exceptions from the provider are swallowed so the name and intent-type fallbacks
            // still run.
            mimeType = getContentResolver().getType(uri);
        } catch (Exception ignored) {
        }
        if (TextUtils.isEmpty(mimeType) && !TextUtils.isEmpty(displayName)) {
            mimeType = URLConnection.guessContentTypeFromName(displayName);
        }
        if (TextUtils.isEmpty(mimeType) && !TextUtils.isEmpty(intentType) &&
            !"*/*".equals(intentType)) {
            mimeType = intentType;
        }
        return mimeType;
    }

    private void toast(String message) {
        AppNotice.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
