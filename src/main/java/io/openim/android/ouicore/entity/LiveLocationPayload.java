/*
 * Mutable fields of one live-location message. The boxed types let null mean absent, which the
 * merger uses to fill gaps from another receipt.
 */
package io.openim.android.ouicore.entity;

public class LiveLocationPayload {
    public String sessionId;
    public String ownerId;
    public String title;
    public String address;
    public Integer customType;
    public Double latitude;
    public Double longitude;
    public String staticMap;
    public String ownerName;
    public String ownerFaceUrl;
    public Boolean initiator;
    public Boolean fixedPoint;
    public Integer approximateMeters;
    public Boolean paused;
    public Long startedAt;
    public Long expiresAt;
    public Long timestamp;
}
