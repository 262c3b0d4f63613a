/*
 * Converts messages between the model object, ContentValues for writing and cursor rows for
 * reading, with every column looked up by its name in Columns. The recipient list is joined into
 * one comma-separated string on write and split back into a list on read.
 */
package com.dranerio.local.message.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.dranerio.local.message.model.ZkLocalMessage;

import java.util.ArrayList;
import java.util.Arrays;

public class TransformHelper {
    public static ContentValues getZkLocalMessageContentValues(ZkLocalMessage message){
        ContentValues values = new ContentValues();
        values.put(Columns.MESSAGE_TYPE,message.getMessageType());
        values.put(Columns.RET_CODE,message.getRetCode());
        values.put(Columns.MSG_ID,message.getMsgId());
        values.put(Columns.SEND_USER_ID,message.getSendUserId());
        values.put(Columns.CHAT_CONTENT,message.getChatContent());
        values.put(Columns.DEVICE_TYPE,message.getDeviceType());
        values.put(Columns.GROUP_ID,message.getGroupId());
        values.put(Columns.TIME,message.getTime());
        // When the list is null or empty, no key is added at all, so an insert leaves the column
        // null and an update leaves the stored value as it was.
        if (message.getToUserList() != null && !message.getToUserList().isEmpty()) {
            StringBuilder userListStr=new StringBuilder();
            int size = message.getToUserList().size();
            // Joins with commas and no spaces, so [a, b, c] becomes "a,b,c".
            for (int i=0; i<size; i++){
                if (i > 0) userListStr.append(",");
                userListStr.append(message.getToUserList().get(i));
            }
            values.put(Columns.TO_USER_LIST, userListStr.toString());
        }
        return values;
    }

    /**
     * Reads the row the cursor already points to and never moves the cursor, so the caller must
     * position it first.
     */
    public static ZkLocalMessage getZkLocalMessage(Cursor cursor){
        if (cursor == null) return null;
        ZkLocalMessage message = new ZkLocalMessage();
        message.setMessageType(cursor.getInt(cursor.getColumnIndex(Columns.MESSAGE_TYPE)));
        message.setRetCode(cursor.getInt(cursor.getColumnIndex(Columns.RET_CODE)));
        message.setMsgId(cursor.getString(cursor.getColumnIndex(Columns.MSG_ID)));
        message.setSendUserId(cursor.getString(cursor.getColumnIndex(Columns.SEND_USER_ID)));
        message.setChatContent(cursor.getString(cursor.getColumnIndex(Columns.CHAT_CONTENT)));
        message.setDeviceType(cursor.getString(cursor.getColumnIndex(Columns.DEVICE_TYPE)));
        message.setGroupId(cursor.getString(cursor.getColumnIndex(Columns.GROUP_ID)));
        message.setTime(cursor.getLong(cursor.getColumnIndex(Columns.TIME)));
        String toUserListStr= cursor.getString(cursor.getColumnIndex(Columns.TO_USER_LIST));
        // The list is always set and is left empty when the column is null or blank, so the
        // returned message never holds a null list.
        message.setToUserList(new ArrayList<String>());
        if (toUserListStr != null && !toUserListStr.isEmpty()) {
            // String.split drops trailing empty strings, so "a,b," yields [a, b].
            String[] toUserListSplit = toUserListStr.split(",");
            message.getToUserList().addAll(Arrays.asList(toUserListSplit));
        }
        return message;
    }

    /**
     * Copies only the first row, moving the cursor there itself; null when the cursor has no row.
     */
    public static ContentValues getContentValuesByCursor(Cursor cursor){
        if (cursor == null || !cursor.moveToFirst()) return null;

        ContentValues values = new ContentValues();
        values.put(Columns.MESSAGE_TYPE,cursor.getInt(cursor.getColumnIndex(Columns.MESSAGE_TYPE)));
        values.put(Columns.RET_CODE,cursor.getInt(cursor.getColumnIndex(Columns.RET_CODE)));
        values.put(Columns.MSG_ID,cursor.getString(cursor.getColumnIndex(Columns.MSG_ID)));
        values.put(Columns.SEND_USER_ID,cursor.getString(cursor.getColumnIndex(Columns.SEND_USER_ID)));
        values.put(Columns.CHAT_CONTENT,cursor.getString(cursor.getColumnIndex(Columns.CHAT_CONTENT)));
        values.put(Columns.DEVICE_TYPE,cursor.getString(cursor.getColumnIndex(Columns.DEVICE_TYPE)));
        values.put(Columns.GROUP_ID,cursor.getString(cursor.getColumnIndex(Columns.GROUP_ID)));
        values.put(Columns.TIME,cursor.getLong(cursor.getColumnIndex(Columns.TIME)));
        // Unlike getZkLocalMessageContentValues, this copies the stored string as it is, so a null
        // column puts a null value under the key instead of leaving the key out.
        values.put(Columns.TO_USER_LIST,cursor.getString(cursor.getColumnIndex(Columns.TO_USER_LIST)));
        return values;
    }
}
