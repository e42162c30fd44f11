package io.openim.android.demo.ui.main;

/**
 * The main screen as opened from a tapped message notification (SplashActivity hands it every
 * extra, "aiyu_push" and "search_message" included). MainActivity stores that route and opens the
 * chat over the conversation list once the IM login is ready. The splash screen has already
 * started the cached login, so this screen does not own the login session: it neither restarts it
 * nor asks for the notification permission, and a pending login does not clear its ready state.
 */
public class PushRouteActivity extends MainActivity {

    @Override
    protected boolean ownsLoginSession() {
        return false;
    }

    /** The chat opens over the conversation list, so leaving it lands there. */
    @Override
    protected int requestedHomeTab() {
        return TAB_CONVERSATION;
    }
}
