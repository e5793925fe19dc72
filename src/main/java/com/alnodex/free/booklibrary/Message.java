/*
 * Represents one stored message with its server reference, sent, read and reply flags and its
 * timestamps. fromCursor maps the cursor's current row to an instance. After construction only the
 * server id and sent flag can change, through the two setters; every other field is fixed.
 */
package com.alnodex.free.booklibrary;

import android.database.Cursor;

public class Message {

    private int messageId;
    private String title;
    private int serverId;
    private String body;
    private boolean isReply;
    private boolean sent;
    private boolean readed;
    private String created;
    private String syncTime;
    private String replyBy;

    public Message(int id, int serverRefId, String title, String messageBody, boolean sent, boolean readed, boolean isReply, String createdTime, String syncTime, String replyTo){
        messageId = id;
        serverId = serverRefId;
        this.title = title;
        body = messageBody;
        this.sent = sent;
        this.readed = readed;
        this.isReply = isReply;
        created = createdTime;
        this.syncTime = syncTime;
        replyBy = replyTo;
    }

    /**
     * Reads only the cursor's current row, so the caller must already have moved the cursor onto a
     * row. Column names are looked up exactly as written, including SycnTime, so the query must
     * return columns with these names. syncTime and replyBy are stored but have no getters here.
     */
    public static Message fromCursor(Cursor cursor){
        int messageId = cursor.getInt(cursor.getColumnIndex("_id"));
        String title = cursor.getString(cursor.getColumnIndex("Title"));
        String body = cursor.getString(cursor.getColumnIndex("Message"));
        int serverRefId = cursor.getInt(cursor.getColumnIndex("ServerID"));
        String createdTime = cursor.getString(cursor.getColumnIndex("Created"));
        String syncTime = cursor.getString(cursor.getColumnIndex("SycnTime"));
        String replyTo = cursor.getString(cursor.getColumnIndex("ReplyBy"));

        // The flags are stored as integers. Only exactly 1 reads as true; 0 or any other value
        // reads as false.
        boolean readed = false;
        if (cursor.getInt(cursor.getColumnIndex("Readed")) == 1)
            readed = true;
        boolean sent = false;
        if (cursor.getInt(cursor.getColumnIndex("Sent")) == 1)
            sent = true;
        boolean isReply = false;
        if (cursor.getInt(cursor.getColumnIndex("IsReply")) == 1)
            isReply = true;

        return new Message(messageId, serverRefId, title, body, sent, readed, isReply, createdTime, syncTime, replyTo);
    }

    /**
     * Together with setSent, these are the only mutators, letting a message's server reference and
     * sent state be updated in place.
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

    public String getTitle() {
        return title;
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

    public int getServerId() {
        return serverId;
    }
}
