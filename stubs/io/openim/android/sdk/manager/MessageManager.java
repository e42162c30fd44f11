// Part of the stand-in for the IM SDK: makes, sends, fetches and searches messages against the
// stand-in IM server; local files are uploaded to it before a media message is sent.
package io.openim.android.sdk.manager;

import android.graphics.BitmapFactory;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.enums.ViewType;
import io.openim.android.sdk.internal.ImCore;
import io.openim.android.sdk.listener.OnAdvanceMsgListener;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.listener.OnMsgSendCallback;
import io.openim.android.sdk.models.AdvancedMessage;
import io.openim.android.sdk.models.CustomElem;
import io.openim.android.sdk.models.FileElem;
import io.openim.android.sdk.models.LocationElem;
import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.OfflinePushInfo;
import io.openim.android.sdk.models.PictureElem;
import io.openim.android.sdk.models.PictureInfo;
import io.openim.android.sdk.models.PublicUserInfo;
import io.openim.android.sdk.models.QuoteElem;
import io.openim.android.sdk.models.SearchParams;
import io.openim.android.sdk.models.SearchResult;
import io.openim.android.sdk.models.SoundElem;
import io.openim.android.sdk.models.TextElem;
import io.openim.android.sdk.models.VideoElem;

/**
 * Content types: 101 text, 102 picture, 103 sound, 104 video, 105 file, 109 location, 110 custom,
 * 114 quote. Session types: 1 single chat, 3 group. Status: 1 sending, 2 sent, 3 failed.
 */
public class MessageManager {
    private final ImCore core = ImCore.get();

    public void setAdvancedMsgListener(OnAdvanceMsgListener listener) {
        core.setMsgListener(listener);
    }

    // ---- making messages ----

    private Message base(int contentType) {
        long now = System.currentTimeMillis();
        Message message = new Message();
        message.setClientMsgID(UUID.randomUUID().toString().replace("-", ""));
        message.setCreateTime(now);
        message.setSendTime(now);
        message.setSendID(core.userID());
        PublicUserInfo self = core.self();
        if (self != null) {
            message.setSenderNickname(self.getNickname());
            message.setSenderFaceUrl(self.getFaceURL());
        }
        message.setMsgFrom(100);
        message.setSenderPlatformID(2);
        message.setContentType(contentType);
        message.setStatus(1);
        return message;
    }

    public Message createTextMessage(String text) {
        Message message = base(101);
        TextElem elem = new TextElem();
        elem.setContent(text);
        message.setTextElem(elem);
        return message;
    }

    public Message createQuoteMessage(String text, Message quoteMessage) {
        Message message = base(114);
        QuoteElem elem = new QuoteElem();
        elem.setText(text);
        elem.setQuoteMessage(quoteMessage);
        message.setQuoteElem(elem);
        return message;
    }

    public Message createCustomMessage(String data, String extension, String description) {
        Message message = base(110);
        CustomElem elem = new CustomElem();
        elem.setData(data);
        elem.setExtension(extension);
        elem.setDescription(description);
        message.setCustomElem(elem);
        return message;
    }

    public Message createLocationMessage(double latitude, double longitude, String description) {
        Message message = base(109);
        LocationElem elem = new LocationElem();
        elem.setLatitude(latitude);
        elem.setLongitude(longitude);
        elem.setDescription(description);
        message.setLocationElem(elem);
        return message;
    }

    /** A copy of message to send again (new IDs, times and sender). */
    public Message createForwardMessage(Message message) {
        if (message == null) return null;
        Message copy = core.gson.fromJson(core.gson.toJson(message), Message.class);
        Message fresh = base(message.getContentType());
        copy.setClientMsgID(fresh.getClientMsgID());
        copy.setServerMsgID(null);
        copy.setSeq(0);
        copy.setRead(false);
        copy.setCreateTime(fresh.getCreateTime());
        copy.setSendTime(fresh.getSendTime());
        copy.setSendID(fresh.getSendID());
        copy.setSenderNickname(fresh.getSenderNickname());
        copy.setSenderFaceUrl(fresh.getSenderFaceUrl());
        copy.setRecvID(null);
        copy.setGroupID(null);
        copy.setStatus(1);
        return copy;
    }

    public Message createImageMessageFromFullPath(String path) {
        File file = new File(path == null ? "" : path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        PictureInfo info = new PictureInfo();
        info.setUuid(UUID.randomUUID().toString());
        info.setType(options.outMimeType != null ? options.outMimeType : ImCore.guessType(file.getName()));
        info.setWidth(Math.max(0, options.outWidth));
        info.setHeight(Math.max(0, options.outHeight));
        info.setSize(file.length());
        info.setUrl("");
        return createImageMessageByURL(path, info, info, info);
    }

    /** A picture message; empty URLs are filled by uploading sourcePath when it is sent. */
    public Message createImageMessageByURL(String sourcePath, PictureInfo sourcePicture,
                                           PictureInfo bigPicture, PictureInfo snapshotPicture) {
        Message message = base(102);
        PictureElem elem = new PictureElem();
        elem.setSourcePath(sourcePath);
        elem.setSourcePicture(sourcePicture);
        elem.setBigPicture(bigPicture);
        elem.setSnapshotPicture(snapshotPicture);
        message.setPictureElem(elem);
        return message;
    }

    public Message createSoundMessageFromFullPath(String path, long durationSeconds) {
        Message message = base(103);
        SoundElem elem = new SoundElem();
        elem.setUuid(UUID.randomUUID().toString());
        elem.setSoundPath(path);
        elem.setDuration(durationSeconds);
        elem.setDataSize(new File(path == null ? "" : path).length());
        message.setSoundElem(elem);
        return message;
    }

    public Message createVideoMessageFromFullPath(String path, String videoType, long durationSeconds,
                                                  String snapshotPath) {
        Message message = base(104);
        VideoElem elem = new VideoElem();
        elem.setVideoPath(path);
        elem.setVideoUUID(UUID.randomUUID().toString());
        elem.setVideoType(videoType);
        elem.setVideoSize(new File(path == null ? "" : path).length());
        elem.setDuration(durationSeconds);
        elem.setSnapshotPath(snapshotPath);
        if (snapshotPath != null && !snapshotPath.isEmpty()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(snapshotPath, options);
            elem.setSnapshotUUID(UUID.randomUUID().toString());
            elem.setSnapshotSize(new File(snapshotPath).length());
            elem.setSnapshotWidth(Math.max(0, options.outWidth));
            elem.setSnapshotHeight(Math.max(0, options.outHeight));
        }
        message.setVideoElem(elem);
        return message;
    }

    public Message createFileMessageFromFullPath(String path, String fileName) {
        File file = new File(path == null ? "" : path);
        FileElem elem = new FileElem();
        elem.setFilePath(path);
        elem.setUuid(UUID.randomUUID().toString());
        elem.setFileName(fileName == null || fileName.isEmpty() ? file.getName() : fileName);
        elem.setFileSize(file.length());
        elem.setFileType(ImCore.guessType(elem.getFileName()));
        return createFileMessageByURL(elem);
    }

    /** A file message from an elem (sourceUrl set: already uploaded). */
    public Message createFileMessageByURL(FileElem fileElem) {
        Message message = base(105);
        message.setFileElem(fileElem);
        return message;
    }

    // ---- sending ----

    public void sendMessage(OnMsgSendCallback callback, Message message, String recvID, String groupID,
                            OfflinePushInfo offlinePushInfo) {
        send(callback, message, recvID, groupID, offlinePushInfo, false, true);
    }

    /** onlineOnly: delivered only to receivers online now and not kept (call signalling). */
    public void sendMessage(OnMsgSendCallback callback, Message message, String recvID, String groupID,
                            OfflinePushInfo offlinePushInfo, boolean onlineOnly) {
        send(callback, message, recvID, groupID, offlinePushInfo, onlineOnly, true);
    }

    /** Sends without uploading anything (media already carry their URLs). */
    public void sendMessageNotOss(OnMsgSendCallback callback, Message message, String recvID, String groupID,
                                  OfflinePushInfo offlinePushInfo) {
        send(callback, message, recvID, groupID, offlinePushInfo, false, false);
    }

    private void send(OnMsgSendCallback callback, Message message, String recvID, String groupID,
                      OfflinePushInfo offlinePushInfo, boolean onlineOnly, boolean upload) {
        if (message == null) {
            core.fail(callback, 10_001, "message is null");
            return;
        }
        core.execute(() -> {
            String conversation = null;
            try {
                String me = core.requireLogin();
                boolean group = groupID != null && !groupID.isEmpty();
                message.setSendID(me);
                message.setRecvID(group ? "" : recvID);
                message.setGroupID(group ? groupID : "");
                message.setSessionType(group ? 3 : 1);
                message.setStatus(1);
                if (!onlineOnly && (group || recvID != null)) {
                    conversation = OpenIMClient.getInstance().conversationManager
                            .getConversationIDBySessionType(group ? groupID : recvID, message.getSessionType());
                    // Sent again, a failed message is no longer this device's own.
                    core.removeLocal(conversation, message.getClientMsgID());
                }
                if (upload) uploadMedia(message, callback);
                JsonObject sent = core.post("msg/send", ImCore.map("msg", message, "onlineOnly", onlineOnly,
                        "offlinePushInfo", offlinePushInfo)).getAsJsonObject();
                Message answer = core.gson.fromJson(sent, Message.class);
                message.setServerMsgID(answer.getServerMsgID());
                message.setSeq(answer.getSeq());
                message.setSendTime(answer.getSendTime());
                message.setCreateTime(answer.getCreateTime());
                message.setSenderNickname(answer.getSenderNickname());
                message.setSenderFaceUrl(answer.getSenderFaceUrl());
                message.setStatus(2);
                core.onMain(() -> {
                    if (callback != null) callback.onSuccess(message);
                });
                if (!onlineOnly) core.syncConversations(false);
            } catch (ImCore.ImException e) {
                keepFailed(message, conversation);
                core.fail(callback, e.code, e.getMessage());
            } catch (RuntimeException e) {
                keepFailed(message, conversation);
                core.fail(callback, 10_005, String.valueOf(e.getMessage()));
            }
        });
    }

    /**
     * A message the server did not take stays, failed, in this device's history of its chat, and
     * the conversation listener hears of it as the chat's latest message.
     */
    private void keepFailed(Message message, String conversation) {
        message.setStatus(3);
        if (conversation == null) return;
        core.putLocal(conversation, message);
        core.syncConversations(false);
    }

    /** Uploads the local files of a media message whose URLs are still empty. */
    private void uploadMedia(Message message, OnMsgSendCallback callback) throws ImCore.ImException {
        ImCore.Progress progress = percent -> core.onMain(() -> {
            if (callback != null) callback.onProgress(percent);
        });
        PictureElem picture = message.getPictureElem();
        if (picture != null && picture.getSourcePicture() != null && empty(picture.getSourcePicture().getUrl())
                && !empty(picture.getSourcePath())) {
            String url = url(core.upload(new File(picture.getSourcePath()), null, progress));
            for (PictureInfo info : new PictureInfo[]{picture.getSourcePicture(), picture.getBigPicture(),
                    picture.getSnapshotPicture()}) {
                if (info != null) info.setUrl(url);
            }
        }
        SoundElem sound = message.getSoundElem();
        if (sound != null && empty(sound.getSourceUrl()) && !empty(sound.getSoundPath())) {
            sound.setSourceUrl(url(core.upload(new File(sound.getSoundPath()), null, progress)));
        }
        VideoElem video = message.getVideoElem();
        if (video != null) {
            if (empty(video.getSnapshotUrl()) && !empty(video.getSnapshotPath())
                    && new File(video.getSnapshotPath()).isFile()) {
                video.setSnapshotUrl(url(core.upload(new File(video.getSnapshotPath()), null, null)));
            }
            if (empty(video.getVideoUrl()) && !empty(video.getVideoPath())) {
                video.setVideoUrl(url(core.upload(new File(video.getVideoPath()), null, progress)));
            }
        }
        FileElem file = message.getFileElem();
        if (file != null && empty(file.getSourceUrl()) && !empty(file.getFilePath())) {
            file.setSourceUrl(url(core.upload(new File(file.getFilePath()), file.getFileName(), progress)));
        }
    }

    private String url(String uploadAnswer) {
        return com.google.gson.JsonParser.parseString(uploadAnswer).getAsJsonObject().get("url").getAsString();
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    // ---- local storage ----

    /**
     * Keeps a message on this device only (not sent); it shows up in that chat's history and, when
     * it is the newer, as the conversation's latest message (the conversation listener hears of it).
     */
    public void insertSingleMessageToLocalStorage(OnBase<String> callback, Message message, String recvID,
                                                  String sendID) {
        core.call(callback, () -> {
            String me = core.requireLogin();
            if (message == null) throw new ImCore.ImException(10_001, "message is null");
            message.setRecvID(recvID);
            message.setSendID(sendID);
            message.setSessionType(1);
            if (empty(message.getClientMsgID())) message.setClientMsgID(UUID.randomUUID().toString().replace("-", ""));
            if (message.getSendTime() <= 0) message.setSendTime(System.currentTimeMillis());
            if (message.getCreateTime() <= 0) message.setCreateTime(message.getSendTime());
            if (message.getStatus() == 0 || message.getStatus() == 1) message.setStatus(2);
            String peer = me.equals(sendID) ? recvID : sendID;
            core.putLocal(me.compareTo(peer) <= 0 ? "si_" + me + "_" + peer : "si_" + peer + "_" + me, message);
            core.syncConversations(false);
            return core.gson.toJson(message);
        });
    }

    /** Removes a message from this user's view of the conversation. */
    public void deleteMessageFromLocalStorage(String conversationID, String clientMsgID, OnBase<String> callback) {
        core.call(callback, () -> {
            core.requireLogin();
            if (!core.removeLocal(conversationID, clientMsgID)) {
                core.post("msg/delete", ImCore.map("conversationID", conversationID, "clientMsgID", clientMsgID));
            }
            core.syncConversations(false);
            return "";
        });
    }

    /** Clears every message of the conversation for this user; the conversation stays. */
    public void clearConversationAndDeleteAllMsg(String conversationID, OnBase<String> callback) {
        core.call(callback, () -> ConversationManager.clear(conversationID, false));
    }

    // ---- fetching ----

    /**
     * Up to count messages older than startMsg (null: the newest), oldest first, with this
     * device's local-only messages of that span mixed in.
     */
    public void getAdvancedHistoryMessageList(OnBase<AdvancedMessage> callback, String conversationID,
                                              Message startMsg, int count, ViewType viewType) {
        core.call(callback, () -> {
            core.requireLogin();
            long startSeq = startMsg == null ? 0 : startMsg.getSeq();
            AdvancedMessage page = core.parse(core.post("msg/history", ImCore.map("conversationID", conversationID,
                    "startSeq", startSeq, "count", count)), AdvancedMessage.class);
            List<Message> list = page.getMessageList() == null ? new ArrayList<>() : page.getMessageList();
            long upper = startMsg == null ? Long.MAX_VALUE : startMsg.getSendTime();
            long lower = page.isEnd() || list.isEmpty() ? Long.MIN_VALUE : list.get(0).getSendTime();
            for (Message local : core.local(conversationID)) {
                if (local.getSendTime() < upper && local.getSendTime() >= lower) list.add(local);
            }
            list.sort(Comparator.comparingLong(Message::getSendTime));
            page.setMessageList(list);
            return page;
        });
    }

    /**
     * Searches this user's messages (one conversation, or all when conversationID is empty) by
     * keywords (any; all when keywordType is 1), senders, content types and a time window in
     * seconds (startTime the newest, timeSpan back from it; 0: no limit); page counts from 1.
     */
    public void searchLocalMessages(OnBase<SearchResult> callback, String conversationID, List<String> keywords,
                                    int keywordType, List<String> senderUserIDs, List<Integer> contentTypes,
                                    long startTime, long timeSpan, int page, int count) {
        core.call(callback, () -> {
            core.requireLogin();
            return core.parse(core.post("msg/search", ImCore.map("conversationID", conversationID,
                    "keywords", keywords, "keywordType", keywordType, "senderIDs", senderUserIDs,
                    "contentTypes", contentTypes, "startTime", startTime, "timeSpan", timeSpan,
                    "page", page, "count", count)), SearchResult.class);
        });
    }

    /** Messages by client message ID per conversation (findResultItems). */
    public void findMessageList(OnBase<SearchResult> callback, List<SearchParams> params) {
        core.call(callback, () -> {
            core.requireLogin();
            return core.parse(core.post("msg/find", ImCore.map("params", params)), SearchResult.class);
        });
    }
}
