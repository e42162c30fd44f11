package io.openim.android.ouicore.im;

import android.text.TextUtils;

/**
 * State of one quick reply from the in-app banner: the account signed in when it opened, the
 * recipient, and the send attempts. One send runs at a time, and once a reply went out the
 * session takes no other. Attempts are numbered from 1, so a late result of an earlier attempt is
 * recognised and ignored.
 */
final class QuickReplySession {
    final String account;
    final String recipient;

    private int attempt;
    private boolean sending;
    private boolean sent;

    QuickReplySession(String account, String recipient) {
        this.account = account;
        this.recipient = recipient;
    }

    /**
     * Starts a send of text by currentAccount and returns its attempt number, or 0 when no send may
     * start: another account, no recipient, blank text, a send still running or a reply already
     * sent.
     */
    synchronized int begin(String currentAccount, String text) {
        if (sending || sent || TextUtils.isEmpty(recipient)
                || !TextUtils.equals(account, currentAccount)
                || text == null || text.trim().isEmpty()) {
            return 0;
        }
        sending = true;
        return ++attempt;
    }

    /**
     * Records the result of an attempt. False for anything but the attempt now running, so stale
     * callbacks change nothing.
     */
    synchronized boolean finish(int finishedAttempt, boolean succeeded) {
        if (!sending || finishedAttempt == 0 || finishedAttempt != attempt) return false;
        sending = false;
        sent = succeeded;
        return true;
    }

    synchronized boolean isSending() {
        return sending;
    }

    synchronized boolean isSent() {
        return sent;
    }
}
