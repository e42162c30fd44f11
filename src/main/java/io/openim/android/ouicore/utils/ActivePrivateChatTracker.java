/*
 * Remembers which private-chat peer is on screen, holding the owner only weakly so that a screen
 * that is collected without calling leave stops counting as showing. Every method locks on the
 * class, so enter, leave and the queries see consistent owner/peer pairs.
 */
package io.openim.android.ouicore.utils;

import android.text.TextUtils;

import java.lang.ref.WeakReference;

public final class ActivePrivateChatTracker {
    private static WeakReference<Object> ownerRef = new WeakReference<>(null);
    private static String peerUserId = "";

    private ActivePrivateChatTracker() {
    }

    public static synchronized void enter(Object owner, String userID) {
        if (owner == null || TextUtils.isEmpty(userID)) {
            // A null owner or empty user ID behaves like leaving for that owner.
            leave(owner);
            return;
        }
        ownerRef = new WeakReference<>(owner);
        peerUserId = userID;
    }

    public static synchronized void leave(Object owner) {
        // Reference comparison: a late leave from an older screen is ignored once a newer owner
        // has entered.
        if (ownerRef.get() != owner) {
            return;
        }
        ownerRef.clear();
        peerUserId = "";
    }

    public static synchronized boolean isShowingPeer(String userID) {
        return ownerRef.get() != null
                && !TextUtils.isEmpty(userID)
                && TextUtils.equals(peerUserId, userID);
    }

    public static synchronized String currentPeerUserId() {
        return ownerRef.get() == null ? "" : peerUserId;
    }
}
