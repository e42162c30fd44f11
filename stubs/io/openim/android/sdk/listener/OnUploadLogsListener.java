// Stand-in for the IM SDK's log upload progress listener.
package io.openim.android.sdk.listener;

public interface OnUploadLogsListener {
    void onProgress(long current, long size);
}
