/*
 * Builds request bodies for the audit clear-conversation, card proxy-send and contact-policy
 * endpoints, and checks their responses. Whenever an input or response field is missing or
 * inconsistent, it throws IllegalArgumentException with a user-facing message. Callers build a
 * body, send it, then pass the response to the matching validate method. validateClearResult also
 * needs the body that clearBody produced. No state is kept between calls.
 */
package io.openim.android.ouicore.repository;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.math.BigInteger;

/** Pure fail-closed validation and wire shaping for the extended audit endpoints. */
public final class AuditExtendedPolicy {
    private AuditExtendedPolicy(){}

    public static JSONObject clearBody(String conversationID,String userA,String userB,String owner,String clientRequestID){
        pair(userA,userB); require(conversationID); require(clientRequestID);
        // owner must be non-null, because equals is called on it, and it must exactly equal one of
        // the two users.
        if(!owner.equals(userA)&&!owner.equals(userB)) throw new IllegalArgumentException("请选择此对话的一方");
        JSONObject body=pairBody(userA,userB);
        body.put("conversationID",conversationID); body.put("selectedOwnerUserID",owner); body.put("clientRequestID",clientRequestID);
        return body;
    }

    public static JSONObject cardBody(String userA,String userB,String sendAs,String cardUserID,String sessionID,
                                      long selectionVersion,String clientRequestID){
        pair(userA,userB); require(cardUserID); require(sessionID); require(clientRequestID);
        // && binds tighter than ||, so this rejects a sendAs that matches neither user, and also
        // any selectionVersion of zero or less.
        if(!sendAs.equals(userA)&&!sendAs.equals(userB)||selectionVersion<=0) throw new IllegalArgumentException("处理身份已失效");
        JSONObject body=pairBody(userA,userB);
        // contentType is fixed at 108 for every body built here.
        body.put("sendAsUserID",sendAs); body.put("contentType",108); body.put("cardUserID",cardUserID);
        body.put("handlingSessionID",sessionID); body.put("selectionVersion",selectionVersion); body.put("clientRequestID",clientRequestID);
        return body;
    }

    /**
     * Holds one user's confirmed blockStrangers setting and its revision. contactBody uses it to
     * build an update tied to that revision.
     */
    public static final class ContactPolicy {
        public final String userID;
        public final boolean blockStrangers;
        public final long revision;
        public ContactPolicy(String userID,boolean blockStrangers,long revision){
            this.userID=userID; this.blockStrangers=blockStrangers; this.revision=revision;
        }
    }

    public static ContactPolicy parseContact(JSONObject raw,String expectedUserID){
        // expectedUserID must be non-null. The response must echo it and must hold a real Boolean
        // and a non-negative integer revision.
        if(raw==null||!expectedUserID.equals(raw.getString("userID"))||!(raw.get("blockStrangers") instanceof Boolean)
                ||!(isNonnegativeInteger(raw.get("revision")))) throw new IllegalArgumentException("联系设置尚未确认，请刷新");
        return new ContactPolicy(expectedUserID,raw.getBooleanValue("blockStrangers"),raw.getLongValue("revision"));
    }

    public static JSONObject contactBody(ContactPolicy policy,boolean value){
        if(policy==null) throw new IllegalArgumentException("请先获取联系设置");
        JSONObject body=new JSONObject(); body.put("targetUserID",policy.userID); body.put("blockStrangers",value);
        // The parsed revision is sent back as expectedRevision.
        body.put("expectedRevision",policy.revision); return body;
    }

    public static JSONObject parseCardUser(JSONObject result){
        JSONArray users=result==null?null:result.getJSONArray("users");
        // Exactly one user must match; zero results or several results both throw.
        if(users==null||users.size()!=1) throw new IllegalArgumentException("未找到唯一用户，请核对用户ID");
        JSONObject user=users.getJSONObject(0);
        if(user==null) throw new IllegalArgumentException("用户资料未确认");
        require(user.getString("userID"));
        JSONObject out=new JSONObject();
        // Only userID, nickname and faceURL are copied; nickname and faceURL may be null.
        out.put("userID",user.getString("userID")); out.put("nickname",user.getString("nickname")); out.put("faceURL",user.getString("faceURL"));
        return out;
    }

    public static void validateCardResult(JSONObject response){
        validateProxyResult(response);
    }

    public static void validateProxyResult(JSONObject response){
        // proxied must be exactly Boolean.TRUE, duplicate may be either Boolean, and sendTime must
        // be an integer type above zero.
        if(response==null||!nonemptyString(response.get("messageID"))||!nonemptyString(response.get("clientMsgID"))
                ||!Boolean.TRUE.equals(response.get("proxied"))||!(response.get("duplicate") instanceof Boolean)
                ||!isNonnegativeInteger(response.get("sendTime"))||response.getLongValue("sendTime")<=0) {
            throw new IllegalArgumentException("代发结果尚未确认，请沿用原请求重试");
        }
    }

    private static boolean nonemptyString(Object value){
        return value instanceof String&&!((String)value).trim().isEmpty();
    }

    public static void validateClearResult(JSONObject request,JSONObject response){
        // The response must list the pair in ascending string order. For a request with userA "u2"
        // and userB "u1", it must return userA "u1" and userB "u2".
        String owner=request.getString("selectedOwnerUserID"), a=request.getString("userA"), b=request.getString("userB");
        String sorted1=a.compareTo(b)<0?a:b, sorted2=a.compareTo(b)<0?b:a;
        // affectedUserIDs must hold only the selected owner. clearSeq may be 0, but clearedAt must
        // be positive.
        if(response==null||!request.getString("conversationID").equals(response.getString("conversationID"))
                ||!sorted1.equals(response.getString("userA"))||!sorted2.equals(response.getString("userB"))
                ||response.getString("operationID")==null||response.getString("operationID").trim().isEmpty()
                ||!owner.equals(response.getString("selectedOwnerUserID"))
                ||response.getJSONArray("affectedUserIDs")==null||response.getJSONArray("affectedUserIDs").size()!=1
                ||!owner.equals(response.getJSONArray("affectedUserIDs").getString(0))||!(isNonnegativeInteger(response.get("clearSeq")))
                ||!isNonnegativeInteger(response.get("clearedAt"))||response.getLongValue("clearedAt")<=0
                ||!(response.get("syncQueued") instanceof Boolean)) {
            throw new IllegalArgumentException("清空结果未确认，请沿用原请求重试");
        }
    }

    /** Accepts integral values that are not negative and fit in a long. */
    private static boolean isNonnegativeInteger(Object value){
        // A BigInteger passes only if it fits in a long. 2^63 has bitLength 64 and is rejected;
        // 2^63-1 has 63 and passes.
        if(value instanceof BigInteger) {
            BigInteger number=(BigInteger)value;
            return number.signum()>=0&&number.bitLength()<=63;
        }
        // Floating-point values are rejected even when whole, so 5.0 fails.
        return (value instanceof Byte||value instanceof Short||value instanceof Integer||value instanceof Long)
                &&((Number)value).longValue()>=0;
    }

    public static boolean cardAllowed(boolean identityCurrent,boolean userCurrent,boolean sessionCurrent,
                                      boolean cardCurrent,long selection,boolean requestReserved,
                                      boolean actionCurrent,boolean revoked){
        // All eight checks must hold: every current flag and requestReserved true, selection
        // positive, and revoked false.
        return identityCurrent&&userCurrent&&sessionCurrent&&cardCurrent&&selection>0
                &&requestReserved&&actionCurrent&&!revoked;
    }

    private static JSONObject pairBody(String a,String b){
        // The pair is stored in the caller's order, unsorted.
        JSONObject body=new JSONObject(); body.put("userA",a); body.put("userB",b); return body;
    }

    private static void pair(String a,String b){
        require(a); require(b);
        // Rejects blank users and a user paired with themself.
        if(a.equals(b)) throw new IllegalArgumentException("对话双方无效");
    }

    private static void require(String value){
        // Whitespace-only values count as missing.
        if(value==null||value.trim().isEmpty()) throw new IllegalArgumentException("缺少必要信息");
    }
}
