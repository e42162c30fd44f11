package io.openim.android.ouicore.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every server address comes from the settings, read on each call. */
@RunWith(RobolectricTestRunner.class)
public class ConstantsTest {

    @After
    public void clearSettings() {
        System.clearProperty(Constants.SERVER_PROPERTY);
        System.clearProperty(Constants.CHAT_URL_PROPERTY);
        System.clearProperty(Constants.IM_API_URL_PROPERTY);
        System.clearProperty(Constants.IM_WS_URL_PROPERTY);
    }

    @Test
    public void theServerSettingGivesEveryAddress() {
        System.setProperty(Constants.SERVER_PROPERTY, "http://localhost:18080/");
        assertEquals("http://localhost:18080/chat/", Constants.getChatTokenUrl());
        assertEquals("http://localhost:18080/chat/", Constants.getAppAuthUrl());
        assertEquals("http://localhost:18080/chat/", Constants.getDeviceAuthUrl());
        assertEquals("http://localhost:18080/api", Constants.getImApiUrl());
        assertEquals("ws://localhost:18080/msg_gateway", Constants.getImWsUrl());
        assertEquals("localhost:18080", Constants.getHost());
    }

    @Test
    public void eachAddressCanBeSetOnItsOwn() {
        System.setProperty(Constants.CHAT_URL_PROPERTY, "http://localhost:18081");
        System.setProperty(Constants.IM_API_URL_PROPERTY, "http://localhost:18082/");
        assertEquals("http://localhost:18081/", Constants.getChatTokenUrl());
        assertEquals("http://localhost:18082", Constants.getImApiUrl());
        assertEquals("ws://localhost:18082/msg_gateway", Constants.getImWsUrl());
        assertEquals("localhost:18081", Constants.getHost());
        System.setProperty(Constants.IM_WS_URL_PROPERTY, "ws://localhost:18083/ws");
        assertEquals("ws://localhost:18083/ws", Constants.getImWsUrl());
    }

    @Test
    public void assetUrlsAndDirectories() {
        System.setProperty(Constants.SERVER_PROPERTY, "http://localhost:18080");
        assertEquals("", Constants.resolveAssetUrl(null));
        assertEquals("/data/local/file.jpg", Constants.resolveAssetUrl(" /data/local/file.jpg "));
        assertEquals("http://localhost:18080/object/a.jpg",
                Constants.resolveAssetUrl("http://localhost:18080/object/a.jpg"));
        assertTrue(Constants.PICTURE_DIR.endsWith("/picture/"));
        assertTrue(Constants.AUDIO_DIR.endsWith("/audio/"));
        assertTrue(Constants.File_DIR.endsWith("/file/"));
    }
}
