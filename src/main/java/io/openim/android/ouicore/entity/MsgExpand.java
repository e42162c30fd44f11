/*
 * Per-message display state. Fields marked transient are skipped by Java serialization and by Gson
 * by default, so only `isShowTime` and `isChoice` persist.
 */
package io.openim.android.ouicore.entity;

import android.text.SpannableStringBuilder;

public class MsgExpand {
    public boolean isShowTime;
    public transient SpannableStringBuilder sequence;

    public boolean isChoice;

    public transient boolean isHighlighted;

    public transient boolean isShowInlineTime;

    public transient int fileTransferProgress = -1, fileTransferStage = 0;
    public transient int videoTransferProgress = -1, imageTransferProgress = -1;
}
