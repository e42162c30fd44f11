package io.openim.android.demo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import org.junit.Test;

/** Vivo VoIP pushes ring only for a well-formed, current invitation addressed to this user. */
public class VivoVoipPayloadTest {
    private static final long NOW = 1_000_000L;

    private static JSONObject invite() {
        JSONObject data = new JSONObject();
        data.put("roomID", "room1");
        data.put("inviterUserID", "alice");
        data.put("inviteeUserIDList", JSONArray.of("me", "bob"));
        data.put("mediaType", "video");
        JSONObject envelope = new JSONObject();
        envelope.put("vivoVoIPVersion", 1);
        envelope.put("customType", 200);
        envelope.put("recipientUserID", "me");
        envelope.put("sendID", "alice");
        envelope.put("sendTime", NOW + 30_000L);
        envelope.put("callPushExpiresAt", NOW + 120_000L);
        envelope.put("callPushAckVersion", 1);
        envelope.put("callPushID", "abcdefghijklmnopqrstuv_-");
        envelope.put("data", data);
        return envelope;
    }

    @Test
    public void envelopeIsFoundInRootOrExtraData() {
        assertEquals(1, VivoVoipPayload.envelope("{\"vivoVoIPVersion\":1,\"extraData\":{}}")
                .getIntValue("vivoVoIPVersion"));
        assertEquals(2, VivoVoipPayload.envelope("{\"extraData\":\"{\\\"a\\\":2}\"}")
                .getIntValue("a"));
        assertEquals(3, VivoVoipPayload.envelope("{\"message\":{\"extraData\":{\"a\":3}}}")
                .getIntValue("a"));
        assertNull(VivoVoipPayload.envelope("{\"extraData\":5}"));
        assertNull(VivoVoipPayload.envelope("not json"));
        assertNull(VivoVoipPayload.envelope(null));
        StringBuilder big = new StringBuilder("{\"vivoVoIPVersion\":1,\"p\":\"");
        while (big.length() < 16 * 1024) big.append('x');
        assertNull(VivoVoipPayload.envelope(big.append("\"}").toString()));
    }

    @Test
    public void inviteAtItsTimeLimitsIsValid() {
        assertTrue(VivoVoipPayload.valid(invite(), "me", NOW));
        assertFalse(VivoVoipPayload.valid(invite(), "bob2", NOW));
        assertFalse(VivoVoipPayload.valid(invite(), "", NOW));
        // The inviter never receives its own ringing invite.
        JSONObject own = invite();
        own.put("recipientUserID", "alice");
        assertFalse(VivoVoipPayload.valid(own, "alice", NOW));
    }

    @Test
    public void inviteFieldsOutsideTheirRangesAreRejected() {
        String[][] breaks = {
            {"sendTime", String.valueOf(NOW + 30_001L)},
            {"sendTime", "0"},
            {"callPushExpiresAt", String.valueOf(NOW)},
            {"callPushExpiresAt", String.valueOf(NOW + 120_001L)},
            {"callPushAckVersion", "2"},
            {"callPushID", "short"},
            {"sendID", "bob"},          // an invitee may not send the invite
            {"vivoVoIPVersion", "2"},
            {"customType", "205"},
            {"customType", "many"},     // unconvertible number
        };
        for (String[] change : breaks) {
            JSONObject envelope = invite();
            envelope.put(change[0], change[1]);
            assertFalse(change[0] + "=" + change[1], VivoVoipPayload.valid(envelope, "me", NOW));
        }
        JSONObject audio = invite();
        audio.getJSONObject("data").put("mediaType", "screen");
        assertFalse(VivoVoipPayload.valid(audio, "me", NOW));
        JSONObject blankRoom = invite();
        blankRoom.getJSONObject("data").put("roomID", "  ");
        assertFalse(VivoVoipPayload.valid(blankRoom, "me", NOW));
    }

    @Test
    public void laterSignalsSkipInviteChecksButNeedParticipants() {
        JSONObject hangUp = invite();
        hangUp.put("customType", 204);
        hangUp.put("sendID", "bob");          // any participant may send it
        hangUp.remove("callPushID");
        hangUp.put("sendTime", 0);
        assertTrue(VivoVoipPayload.valid(hangUp, "me", NOW));
        hangUp.put("sendID", "mallory");
        assertFalse(VivoVoipPayload.valid(hangUp, "me", NOW));
        // The inviter is a participant too, though not listed as an invitee.
        hangUp.put("sendID", "bob");
        hangUp.put("recipientUserID", "alice");
        assertTrue(VivoVoipPayload.valid(hangUp, "alice", NOW));
        hangUp.put("recipientUserID", "carol");
        assertFalse(VivoVoipPayload.valid(hangUp, "carol", NOW));
    }
}
