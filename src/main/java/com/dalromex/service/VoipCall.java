package com.dalromex.service;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents a VoIP Call
 */
public class VoipCall implements Parcelable {
  public VoipCall(){
  }

  /**
   * Fields are read in exactly the order writeToParcel writes them, so a change to one side must
   * be mirrored on the other or every later field is read from the wrong bytes.
   */
  protected VoipCall(Parcel in) {
    callId = in.readString();
    msgId = in.readString();
    voipCallType = in.readInt();
    userName = in.readString();
    // Reader and writer each test their own SDK level, so the profile blob round-trips only when
    // both run TIRAMISU or later. Below that, userProfile stays null and no bytes are consumed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      userProfile = in.readBlob();
    }
    packageName = in.readString();
    activityName = in.readString();
    voipCallState = in.readInt();
    direction = in.readInt();
    // Each flag takes one byte, and any nonzero value reads as true.
    showBannerForIncomingCall = in.readByte() != 0;
    isConferenceCall = in.readByte() != 0;
    isVoiceAnswerSupported = in.readByte() != 0;
  }

  /**
   * Parcelable requires a static field named CREATOR to rebuild instances from a Parcel.
   */
  public static final Creator<VoipCall> CREATOR = new Creator<VoipCall>() {
    @Override
    public VoipCall createFromParcel(Parcel in) {
      return new VoipCall(in);
    }

    @Override
    public VoipCall[] newArray(int size) {
      return new VoipCall[size];
    }
  };

  private String callId;

  private String msgId;

    private String userName;
    private byte[] userProfile;
    private String packageName;

    private String activityName;

    private int voipCallType;
    private int voipCallState;
    private int direction;

  /**
     * Flag used to decide if a banner is shown for an incoming call.
     */
  private boolean showBannerForIncomingCall = true;

  /**
    * Flag used to decide if the call is a conference call or not.
    */
  private boolean isConferenceCall = false;

  /**
    * Flag used to decide if the call can be answered with the voice command.
    */
  private boolean isVoiceAnswerSupported = true;

  /**
   * This write order is the wire format. Insert a new field at the same position here and in the
   * Parcel constructor.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(callId);
    dest.writeString(msgId);
    dest.writeInt(voipCallType);
    dest.writeString(userName);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      dest.writeBlob(userProfile);
    }
    dest.writeString(packageName);
    dest.writeString(activityName);
    dest.writeInt(voipCallState);
    dest.writeInt(direction);
    dest.writeByte((byte) (showBannerForIncomingCall ? 1 : 0));
    dest.writeByte((byte) (isConferenceCall ? 1 : 0));
    dest.writeByte((byte) (isVoiceAnswerSupported ? 1 : 0));
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so no content flags are reported.
    return 0;
  }

  public String getActivityName() {
    return activityName;
  }

  public String getCallId() {
    return callId;
  }

  public int getDirection() {
    return direction;
  }

  public String getMsgId() {return this.msgId;}

  public String getPackageName() {
    return this.packageName;
  }

  public String getUserName() {
    return userName;
  }

  /**
   * Returns the stored array itself, so changes made by a caller are visible in this call.
   */
  public byte[] getUserProfile() {
    return userProfile;
  }

  public int getVoipCallState() {
    return voipCallState;
  }

  public int getVoipCallType() {
    return voipCallType;
  }

  public boolean isConferenceCall() {
      return isConferenceCall;
  }

  public boolean isShowBannerForIncomingCall() {
    return showBannerForIncomingCall;
  }

  public boolean isVoiceAnswerSupported() { return isVoiceAnswerSupported; }

  public void setActivityName(String activityName) {
    this.activityName = activityName;
  }

  public void setCallId(String callId) {this.callId = callId;}

  public void setConferenceCall(boolean is_conference_call) {this.isConferenceCall = is_conference_call;}

  public void setDirection(int direction) {
    this.direction = direction;
  }

  public void setMsgId(String msgId) {this.msgId = msgId; }

  public void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  public void setShowBannerForIncomingCall(boolean show_banner_for_incoming_call) {
      this.showBannerForIncomingCall = show_banner_for_incoming_call;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public void setUserProfile(byte[] profile_icon) {
    this.userProfile = profile_icon;
  }

  public void setVoiceAnswerSupported(boolean is_voice_answer_supported) {
    this.isVoiceAnswerSupported = is_voice_answer_supported;
  }

  public void setVoipCallState(int voip_call_state) {
    this.voipCallState = voip_call_state;
  }

  public void setVoipCallType(int callType) {
    this.voipCallType = callType;
  }
}
