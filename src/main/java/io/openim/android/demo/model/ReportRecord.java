/*
 * One entry of a user's report history, parsed from a decoded map with many alias keys. fromObject
 * reads the type, the reported message and target, and a status that parseStatus maps from a
 * number, boolean or word. It infers a type when none is given. Getters expose the parsed values,
 * and the label methods turn status and type into localized strings through an Android Context.
 */
package io.openim.android.demo.model;

import android.content.Context;

import io.openim.android.demo.R;

import java.util.Locale;
import java.util.Map;

public class ReportRecord {
    private final String id;
    private final String type;
    private final String reportedUserID;
    private final String reason;
    private final int status;
    private final long createTime;
    private final String detail;
    private final String messageID;
    private final String reportedNickname;

    public ReportRecord(String id, String type, String reportedUserID, String reason,
                        int status, long createTime, String detail, String messageID, String reportedNickname) {
        this.id = id;
        this.type = type;
        this.reportedUserID = reportedUserID;
        this.reason = reason;
        this.status = status;
        this.createTime = createTime;
        this.detail = detail;
        this.messageID = messageID;
        this.reportedNickname = reportedNickname;
    }

    public static ReportRecord fromObject(Object raw) {
        Map<String, Object> map = BusinessParsers.asMap(raw);
        // Lowercased so that "Message" and "MESSAGE" both match isMessageReport.
        String type = BusinessParsers.readString(map, "type", "reportType", "targetType").toLowerCase(Locale.ROOT);
        String messageID = BusinessParsers.readString(map, "messageID", "msgID", "clientMsgID", "serverMsgID");
        // The first present key wins, in the order status, handleResult, result, state. Presence
        // is checked, not null, so a status key holding null gives status 0 even when handleResult
        // is set.
        Object statusRaw = map.containsKey("status")
                ? map.get("status")
                : map.containsKey("handleResult")
                ? map.get("handleResult")
                : map.get(map.containsKey("result") ? "result" : "state");
        int status = parseStatus(statusRaw);
        long createTime = BusinessParsers.readLongMillis(
                map,
                "createTime",
                "createdAt",
                "create_time",
                "time",
                "timestamp"
        );
        String reason = BusinessParsers.readString(map, "reason", "reportReason", "title");
        String reportedUserID = BusinessParsers.readString(
                map,
                "reportedUserID",
                "reportUserID",
                "userID",
                "toUserID"
        );
        String nickname = BusinessParsers.readString(map, "reportedNickname", "reportNickname", "nickname");
        String id = BusinessParsers.readString(map, "id", "reportID", "reportId", "uuid", "recordID", "recordId");
        // With no explicit type, a report that carries any message ID counts as a message report;
        // otherwise it counts as a user report.
        if (type.isEmpty()) {
            type = !messageID.isEmpty() ? "message" : "user";
        }
        return new ReportRecord(
                id,
                type,
                reportedUserID,
                reason,
                status,
                createTime,
                BusinessParsers.readString(map, "detail", "desc", "remark"),
                messageID,
                nickname
        );
    }

    /**
     * Words are matched by substring in a fixed order: "reject" first (2), then "handle" or "done"
     * (1), then "process" or "pending" (0). So "rejected" gives 2 and "handled" gives 1. Other
     * strings are parsed as integers, with "3" giving 3, and unparsable text gives 0. Booleans map
     * true to 1 and false to 0.
     */
    private static int parseStatus(Object raw) {
        if (raw == null) {
            return 0;
        }
        if (raw instanceof Number) {
            return ((Number) raw).intValue();
        }
        if (raw instanceof Boolean) {
            return ((Boolean) raw) ? 1 : 0;
        }
        String value = String.valueOf(raw).toLowerCase(Locale.ROOT);
        if (value.contains("reject")) {
            return 2;
        }
        if (value.contains("handle") || value.contains("done")) {
            return 1;
        }
        if (value.contains("process") || value.contains("pending")) {
            return 0;
        }
        Integer parsed = BusinessParsers.toInt(value);
        return parsed == null ? 0 : parsed;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public boolean isMessageReport() {
        return "message".equals(type);
    }

    public String getReportedUserID() {
        return reportedUserID;
    }

    public String getReason() {
        return reason;
    }

    public int getStatus() {
        return status;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getDetail() {
        return detail;
    }

    public String getMessageID() {
        return messageID;
    }

    public String getReportedNickname() {
        return reportedNickname;
    }

    /**
     * Any status other than 1 or 2, including unknown numbers, is shown as processing.
     */
    public String getStatusLabel(Context context) {
        if (status == 1) {
            return context.getString(R.string.report_status_handled);
        }
        if (status == 2) {
            return context.getString(R.string.report_status_rejected);
        }
        return context.getString(R.string.report_status_processing);
    }

    /**
     * Any type other than "message" is labelled as a user report.
     */
    public String getTypeLabel(Context context) {
        return isMessageReport()
                ? context.getString(R.string.report_type_message)
                : context.getString(R.string.report_type_user);
    }
}
