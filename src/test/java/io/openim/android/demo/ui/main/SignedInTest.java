package io.openim.android.demo.ui.main;

import io.openim.stub.server.StubServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The lifecycle the signed-in screen tests share: one stand-in server per class, started before
 * the Application; frames paused in each test; the account signed out after it.
 */
public abstract class SignedInTest {
    protected static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = SignedIn.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void signOut() throws Exception {
        SignedIn.out();
    }
}
