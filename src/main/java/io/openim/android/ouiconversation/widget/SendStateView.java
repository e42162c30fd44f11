/*
 * Shows a send-failed icon when a message's state is 3 and hides itself for every other state.
 * setSendState remembers the last state and skips the visibility work when the same state arrives
 * and the views already match it.
 */
package io.openim.android.ouiconversation.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.wang.avi.AVLoadingIndicatorView;

import io.openim.android.ouiconversation.R;

public class SendStateView extends FrameLayout {
    /**
     * Starts at Integer.MIN_VALUE so the first setSendState call never matches and always applies
     * visibility.
     */
    private int boundState = Integer.MIN_VALUE;
    private AVLoadingIndicatorView loading;
    private ImageView failedSend;

    public SendStateView(Context context) {
        super(context);
        init();
    }

    public SendStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SendStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.layout_send_state, this);
        loading = findViewById(R.id.loading);
        failedSend = findViewById(R.id.failedSend);
    }

    public void setSendState(int sendState) {
        if (boundState == sendState) {
            // A repeated state exits early only if the views still look right, so a visibility
            // changed elsewhere gets reset.
            if (sendState == 3 && failedSend.getVisibility() == VISIBLE) return;
            if (sendState != 3 && getVisibility() == GONE) return;
        }
        boundState = sendState;
        // Everything is hidden first, the loading indicator included, and then only state 3 shows
        // the container and the failed icon again.
        failedSend.setVisibility(GONE);
        loading.setVisibility(GONE);
        setVisibility(GONE);
        if (sendState == 3) {
            setVisibility(VISIBLE);
            failedSend.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
