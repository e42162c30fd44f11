package io.openim.android.ouicore.voice.listener;

import java.io.File;

/** Progress and result of one voice file download. VoiceDownloadUtil calls it on the main thread. */
public interface OnDownloadListener {
    void onDownloadSuccess(File file);

    /** Percent, 0 to 100. */
    void onDownloading(int progress);

    void onDownloadFailed(Exception e);
}
