package io.openim.android.demo.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** The "my reports" list reads server records of any of several shapes into labelled rows. */
@RunWith(RobolectricTestRunner.class)
public class ReportRecordTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void statusPrecedenceAndTextForms() {
        Map<String, Object> raw = new HashMap<>();
        raw.put("status", null);
        raw.put("handleResult", "rejected");
        // A present but null status wins over handleResult and reads as processing.
        assertEquals("Processing", ReportRecord.fromObject(raw).getStatusLabel(context));
        raw.remove("status");
        assertEquals("Rejected", ReportRecord.fromObject(raw).getStatusLabel(context));
        raw.put("handleResult", "done");
        assertEquals("Handled", ReportRecord.fromObject(raw).getStatusLabel(context));
    }

    @Test
    public void typeFollowsMessageIdWhenMissing() {
        Map<String, Object> raw = new HashMap<>();
        raw.put("clientMsgID", "m1");
        ReportRecord record = ReportRecord.fromObject(raw);
        assertTrue(record.isMessageReport());
        assertEquals("Message report", record.getTypeLabel(context));
        raw.put("type", "USER");
        assertEquals("User report", ReportRecord.fromObject(raw).getTypeLabel(context));
    }
}
