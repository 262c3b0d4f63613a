/*
 * Names the single message table and its columns, and builds the SQL that creates and drops it.
 * The same name constants are used by the helper that creates the table and by the code that turns
 * rows into objects and back.
 */
package com.dranerio.local.message.db;

import android.provider.BaseColumns;

public class Columns implements BaseColumns{
    /** DATA BASE RELATED FIELDS */
    public static final String TABLE_NAME = "tb_message";
    public static final String MSG_ID = "msgId";
    public static final String MESSAGE_TYPE = "messageType";
    public static final String SEND_USER_ID = "sendUserId";
    public static final String TO_USER_LIST = "toUserList";
    public static final String CHAT_CONTENT = "chatContent";
    public static final String DEVICE_TYPE = "deviceType";
    public static final String GROUP_ID = "groupId";
    public static final String TIME = "time";
    public static final String RET_CODE = "retCode";
    /**
     * msgId is the primary key, so two rows with the same id cannot both be stored; the whole
     * recipient list goes into one text column.
     */
    public static final String CREATE_ACCOUNT_TABLE = "create table if not exists "+ TABLE_NAME +" ("+
            MSG_ID +" text primary key, "+
            MESSAGE_TYPE +" integer,"+
            SEND_USER_ID +" text,"+
            TO_USER_LIST +" text,"+
            CHAT_CONTENT +" text,"+
            DEVICE_TYPE +" text,"+
            GROUP_ID +" text,"+
            TIME +" text,"+
            RET_CODE +" integer"+
            ");";
    public static final String DELETE_ACCOUNT_TABLE = "drop table "+ TABLE_NAME;
}
