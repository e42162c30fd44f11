// Stand-in for the IM SDK's upload callback: progress in percent, then {"url": …} as JSON text.
package io.openim.android.sdk.listener;

public interface OnFileUploadProgressListener extends OnBase<String> {
    default void onProgress(long progress) {
    }
}
