package io.openim.android.demo.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/** Which devices get FCM delivery, and which pushes they accept. */
public class AndroidFcmPolicyTest {
    private static Map<String, String> push(String kind) {
        Map<String, String> data = new HashMap<>();
        data.put("schemaVersion", "1");
        data.put("recipientUserID", "me");
        data.put("payload", "{}");
        data.put("kind", kind);
        data.put("expiresAt", "2000");
        return data;
    }

    @Test
    public void brandMatchesWholeNamesWithExclusionsFirst() {
        assertEquals("samsung", AndroidFcmPolicy.brand(" SAMSUNG ", "SM-G991B"));
        assertEquals("xiaomi", AndroidFcmPolicy.brand("Xiaomi", "Redmi"));
        assertEquals("oppo", AndroidFcmPolicy.brand("OnePlus", ""));
        assertEquals("", AndroidFcmPolicy.brand("samsung galaxy", null));
        assertEquals("", AndroidFcmPolicy.brand("samsung", "vivo"));
        assertEquals("", AndroidFcmPolicy.brand("HUAWEI", "honor"));
        // Honor is checked before the other companion groups.
        assertEquals("honor", AndroidFcmPolicy.brand("xiaomi", "honor"));
        assertEquals("xiaomi", AndroidFcmPolicy.brand("oppo", "poco"));
    }

    @Test
    public void companionsRejectNonAudioCallMediaWhenForegroundOrKindGiven() {
        assertTrue(AndroidFcmPolicy.acceptsCallMedia("samsung", 200, "video"));
        assertTrue(AndroidFcmPolicy.acceptsCallMedia("oppo", 200, "audio"));
        assertTrue(AndroidFcmPolicy.acceptsCallMedia("oppo", 100, ""));
        assertFalse(AndroidFcmPolicy.acceptsCallMedia("oppo", 200, null));
        assertFalse(AndroidFcmPolicy.acceptsCallMedia("honor", 100, "video"));
    }

    @Test
    public void callsPassForAllSupportedBrandsMessagesOnlyForPrimary() {
        assertTrue(AndroidFcmPolicy.accepts(push("call"), "me", "oppo", 1999));
        assertTrue(AndroidFcmPolicy.accepts(push("message"), "me", "google", 1999));
        assertFalse(AndroidFcmPolicy.accepts(push("message"), "me", "xiaomi", 1999));
        assertFalse(AndroidFcmPolicy.accepts(push("call"), "me", "", 1999));
        assertFalse(AndroidFcmPolicy.accepts(push("other"), "me", "google", 1999));
    }

    @Test
    public void pushMustBeCurrentAddressedAndCarryPayload() {
        assertFalse(AndroidFcmPolicy.accepts(push("call"), "me", "oppo", 2000));
        assertFalse(AndroidFcmPolicy.accepts(push("call"), "you", "oppo", 1));
        Map<String, String> blank = push("call");
        blank.put("payload", " ");
        assertFalse(AndroidFcmPolicy.accepts(blank, "me", "oppo", 1));
        Map<String, String> schema = push("call");
        schema.put("schemaVersion", "2");
        assertFalse(AndroidFcmPolicy.accepts(schema, "me", "oppo", 1));
        Map<String, String> expiry = push("call");
        expiry.put("expiresAt", "9999999999999999999");
        assertEquals(0L, AndroidFcmPolicy.expiry(expiry));
        expiry.put("expiresAt", "-5");
        assertEquals(0L, AndroidFcmPolicy.expiry(expiry));
        expiry.put("expiresAt", "9223372036854775807");
        assertEquals(Long.MAX_VALUE, AndroidFcmPolicy.expiry(expiry));
    }

    @Test
    public void digestCoversTheWholeIdOfCompanionVendorsOnly() {
        // Hex SHA-256 of the complete ID "oppo:x", prefix included.
        assertEquals("b4658a664ca58a8a651718ce9aad8f69d7d58cb9e5ec50fb04f57c5df861624b",
                AndroidFcmPolicy.vendorDigest("oppo:x"));
        assertEquals(AndroidFcmPolicy.vendorDigest("oppo:x"),
                AndroidFcmPolicy.vendorDigest("oppo", "oppo:x"));
        assertEquals("", AndroidFcmPolicy.vendorDigest("oppo:"));
        assertEquals("", AndroidFcmPolicy.vendorDigest(":oppo"));
        assertEquals("", AndroidFcmPolicy.vendorDigest("samsung:x"));
        assertEquals("", AndroidFcmPolicy.vendorDigest("oppo", "xiaomi:x"));
    }

    @Test
    public void sessionAndBindingNeedTheSameNonEmptyIdentity() {
        assertTrue(AndroidFcmPolicy.sameSession(false, 3, 3, "u", "d", "u", "d"));
        assertFalse(AndroidFcmPolicy.sameSession(true, 3, 3, "u", "d", "u", "d"));
        assertFalse(AndroidFcmPolicy.sameSession(false, 2, 3, "u", "d", "u", "d"));
        assertFalse(AndroidFcmPolicy.sameSession(false, 3, 3, "", "d", "", "d"));
        assertTrue(AndroidFcmPolicy.sameBinding("u", "d", null, "u", "d", ""));
        assertFalse(AndroidFcmPolicy.sameBinding("u", "d", "ab", "u", "d", "cd"));
        assertFalse(AndroidFcmPolicy.sameBinding("u", "d", "", "u", "e", ""));
    }
}
