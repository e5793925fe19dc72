/*
 * Represents one stored reply to a message. It has the same flags and timestamps as Message, plus
 * a parent id and no title. fromCursor maps the cursor's current row to an instance. After
 * construction only the server id and sent flag can change.
 */
package com.alnodex.free.booklibrary;

import android.database.Cursor;

public class MessageReply {

    private int messageId;
    private int parentId;
    private int serverId;
    private String body;
    private boolean isReply;
    private boolean sent;
    private boolean readed;
    private String created;
    private String syncTime;
    private String replyBy;

    public MessageReply(int id, int serverRefId, int parentId, String messageBody, boolean sent, boolean readed, boolean isReply, String createdTime, String syncTime, String replyTo){
        messageId = id;
        serverId = serverRefId;
        this.parentId = parentId;
        body = messageBody;
        this.sent = sent;
        this.readed = readed;
        this.isReply = isReply;
        created = createdTime;
        this.syncTime = syncTime;
        replyBy = replyTo;
    }

    /**
     * Reads only the cursor's current row, so the cursor must already be positioned on a row. The
     * ParentID column becomes parentId, which getParentId exposes. Column names must match exactly
     * as written, including SycnTime. syncTime and replyBy are stored but have no getters.
     */
    public static MessageReply fromCursor(Cursor cursor){
        int messageId = cursor.getInt(cursor.getColumnIndex("_id"));
        String body = cursor.getString(cursor.getColumnIndex("Message"));
        int parentId = cursor.getInt(cursor.getColumnIndex("ParentID"));
        int serverRefId = cursor.getInt(cursor.getColumnIndex("ServerID"));
        String createdTime = cursor.getString(cursor.getColumnIndex("Created"));
        String syncTime = cursor.getString(cursor.getColumnIndex("SycnTime"));
        String replyTo = cursor.getString(cursor.getColumnIndex("ReplyBy"));

        // Only an integer value of exactly 1 makes a flag true; 0 or any other value leaves it
        // false.
        boolean readed = false;
        if (cursor.getInt(cursor.getColumnIndex("Readed")) == 1)
            readed = true;
        boolean sent = false;
        if (cursor.getInt(cursor.getColumnIndex("Sent")) == 1)
            sent = true;
        boolean isReply = false;
        if (cursor.getInt(cursor.getColumnIndex("IsReply")) == 1)
            isReply = true;

        return new MessageReply(messageId, serverRefId, parentId, body, sent, readed, isReply, createdTime, syncTime, replyTo);
    }

    /**
     * With setSent, these are the only mutators, so the server reference and sent state can change
     * while the other fields stay fixed.
     */
    public void setServerId(int id){
        serverId = id;
    }

    public void setSent(boolean isSent){
        sent = isSent;
    }

    public boolean isReply() {
        return isReply;
    }

    public String getCreated() {
        return created;
    }

    public String getBody() {
        return body;
    }

    public boolean isSent() {
        return sent;
    }

    public int getMessageId() {
        return messageId;
    }

    public boolean isReaded() {
        return readed;
    }

    public int getParentId() {
        return parentId;
    }

    public int getServerId() {
        return serverId;
    }
}
