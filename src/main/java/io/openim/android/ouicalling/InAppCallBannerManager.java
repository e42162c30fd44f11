package io.openim.android.ouicalling;

import io.openim.android.ouicore.widget.OngoingCallCapsuleManager;
import io.openim.android.ouicore.widget.OngoingCallCapsuleView;

/**
 * The in-app call banner: the calling module's entry to the shared call capsule, which every
 * screen that hosts a capsule view shows.
 */
public final class InAppCallBannerManager {
    private static final InAppCallBannerManager INSTANCE = new InAppCallBannerManager();

    private InAppCallBannerManager() {
    }

    public static InAppCallBannerManager getInstance() {
        return INSTANCE;
    }

    private static OngoingCallCapsuleManager capsule() {
        return OngoingCallCapsuleManager.getInstance();
    }

    public void bind(OngoingCallCapsuleView view) {
        capsule().bind(view);
    }

    public void unbind(OngoingCallCapsuleView view) {
        capsule().unbind(view);
    }

    public void updatePeer(CharSequence name, String avatarUrl) {
        capsule().updatePeer(name, avatarUrl);
    }

    public void updateStatus(CharSequence status) {
        capsule().updateStatus(status);
    }

    public void updateVisualState(OngoingCallCapsuleView.VisualState state) {
        capsule().updateVisualState(state);
    }

    public void updateMicrophoneEnabled(boolean enabled) {
        capsule().updateMicrophoneEnabled(enabled);
    }

    public void updateSpeakerEnabled(boolean enabled) {
        capsule().updateSpeakerEnabled(enabled);
    }

    /** Shows the banner for a running call: tap returns to the call screen. */
    public void show(Runnable openCall, Runnable openConversation, Runnable toggleMicrophone,
                     Runnable toggleSpeaker, Runnable hangUp) {
        capsule().show(openCall, openConversation, toggleMicrophone, toggleSpeaker, hangUp, true);
    }

    /** Shows the banner in incoming mode: tap opens the call, the buttons accept or reject. */
    public void showIncoming(Runnable openCall, Runnable accept, Runnable reject) {
        capsule().showIncoming(openCall, accept, reject);
    }

    public void updateAudioLevel(float level) {
        capsule().updateAudioLevel(level);
    }

    public void updateNetworkWarnings(boolean remoteWarning, boolean localWarning) {
        capsule().updateNetworkWarnings(remoteWarning, localWarning);
    }

    /** Hides the banner but keeps the call state for a later show. */
    public void hide() {
        capsule().hide();
    }

    /** The call is over: hides the banner and forgets its state. */
    public void end() {
        capsule().end();
    }
}
