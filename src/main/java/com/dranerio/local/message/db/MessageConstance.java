/*
 * Holds the provider authority and the content URIs built from it and the table name. It also
 * holds the codes 1, 2 and 3, named for whole-table, by-id and spec requests, and a method name
 * and result key for an item-count call.
 */
package com.dranerio.local.message.db;

import android.net.Uri;

public class MessageConstance {
    public static final String METHOD_GET_ITEM_COUNT = "METHOD_GET_ITEM_COUNT";
    public static final String KEY_ITEM_COUNT = "KEY_ITEM_COUNT";

    public static final String AUTHORITY="com.dranerio.local.message.db.DBContentProvider";
    public static final Uri MESSAGE_URI = Uri.parse("content://" + AUTHORITY + "/" + Columns.TABLE_NAME);
    public static final Uri MESSAGE_URI_SPEC = Uri.parse("content://" + AUTHORITY + "/" + Columns.TABLE_NAME +"/spec");

    public static final int TABLE = 1;
    public static final int TABLE_ID = 2;
    public static final int TABLE_SPEC = 3;
}
