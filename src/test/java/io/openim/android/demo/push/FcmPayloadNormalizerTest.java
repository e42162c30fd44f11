package io.openim.android.demo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/** FCM data messages are turned into the payload JSON the push router shows. */
public class FcmPayloadNormalizerTest {
    private static Map<String, String> data(String payload) {
        Map<String, String> data = new HashMap<>();
        data.put("payload", payload);
        data.put("title", "Alice");
        data.put("body", "hello");
        data.put("kind", "message");
        data.put("recipientUserID", "me");
        return data;
    }

    @Test
    public void payloadThatIsNotAnObjectGivesNull() {
        assertNull(FcmPayloadNormalizer.normalize(data(null)));
        assertNull(FcmPayloadNormalizer.normalize(data("")));
        assertNull(FcmPayloadNormalizer.normalize(data("[1,2]")));
        assertNull(FcmPayloadNormalizer.normalize(data("{broken")));
    }

    @Test
    public void outerTitleAndBodyFillOnlyEmptyFields() {
        JSONObject filled =
                JSON.parseObject(FcmPayloadNormalizer.normalize(data("{\"title\":\"\"}")));
        assertEquals("Alice", filled.getString("title"));
        assertEquals("hello", filled.getString("desc"));
        JSONObject kept = JSON.parseObject(
                FcmPayloadNormalizer.normalize(data("{\"title\":\"T\",\"desc\":\"D\"}")));
        assertEquals("T", kept.getString("title"));
        assertEquals("D", kept.getString("desc"));
    }

    @Test
    public void messageIsRebuiltFromNavigationAsText() {
        String payload = "{\"messageNavigation\":{\"clientMsgID\":\"c1\",\"senderID\":\"alice\","
                + "\"seq\":7,\"sessionType\":1}}";
        JSONObject message = JSON.parseObject(FcmPayloadNormalizer.normalize(data(payload)))
                .getJSONObject("message");
        assertEquals("c1", message.getString("clientMsgID"));
        assertEquals("alice", message.getString("sendID"));
        assertEquals("me", message.getString("recvID"));
        assertEquals("Alice", message.getString("senderNickname"));
        assertEquals(7L, message.getLongValue("seq"));
        assertEquals(0L, message.getLongValue("sendTime"));
        assertEquals(101, message.getIntValue("contentType"));
        assertEquals("hello", message.getJSONObject("textElem").getString("content"));
    }

    @Test
    public void noRebuildForCallsOrPayloadsCarryingTheirOwnMessage() {
        String navigation = "\"messageNavigation\":{\"clientMsgID\":\"c1\"}";
        Map<String, String> call = data("{" + navigation + "}");
        call.put("kind", "call");
        assertFalse(JSON.parseObject(FcmPayloadNormalizer.normalize(call)).containsKey("message"));
        assertFalse(JSON.parseObject(FcmPayloadNormalizer.normalize(
                data("{" + navigation + ",\"contentType\":102}"))).containsKey("message"));
        assertEquals("own", JSON.parseObject(FcmPayloadNormalizer.normalize(
                data("{" + navigation + ",\"message\":\"own\"}"))).getString("message"));
    }
}
