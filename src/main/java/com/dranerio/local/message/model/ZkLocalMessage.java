/*
 * Plain mutable holder for one chat message, with no checks or defaults: fields start at zero or
 * null until set, and TransformHelper copies them to and from table rows.
 */
package com.dranerio.local.message.model;

import java.util.List;

public class ZkLocalMessage {
    private int messageType;
    /**
     * The tests treat a retCode of 3 as unread, and updateMessageState overwrites it.
     */
    private int retCode;
    private String msgId;
    private String sendUserId;
    private String chatContent;
    private String deviceType;
    /**
     * In the tests an empty string marks a one-to-one message, and a non-empty value places the
     * message in that group.
     */
    private String groupId;
    private long time;
    /**
     * Stored as one comma-joined string, so "a", "b", "c" becomes "a,b,c" in the row.
     */
    private List<String> toUserList;

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getSendUserId() {
        return sendUserId;
    }

    public void setSendUserId(String sendUserId) {
        this.sendUserId = sendUserId;
    }

    public String getChatContent() {
        return chatContent;
    }

    public void setChatContent(String chatContent) {
        this.chatContent = chatContent;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public List<String> getToUserList() {
        return toUserList;
    }

    public void setToUserList(List<String> toUserList) {
        this.toUserList = toUserList;
    }
}
