/*
 * Checks that TransformHelper's two conversions undo each other: a message is turned into
 * ContentValues, those values are laid into a one-row cursor shaped like the table, and the
 * message read back from that cursor must equal the original field by field. The recipient list is
 * checked both in its stored comma-joined form and after reading back.
 */
package com.dranerio.local.message.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.MatrixCursor;

import com.dranerio.local.message.model.ZkLocalMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TransformHelperTest {
    /**
     * Every table column the helper fills or reads; rowOf builds its cursor from these names.
     */
    private static final String[] COLUMNS = {Columns.MSG_ID, Columns.MESSAGE_TYPE, Columns.SEND_USER_ID,
            Columns.TO_USER_LIST, Columns.CHAT_CONTENT, Columns.DEVICE_TYPE, Columns.GROUP_ID, Columns.TIME,
            Columns.RET_CODE};

    /** A cursor positioned on one row holding the values, as the table would return them. */
    private static MatrixCursor rowOf(ContentValues values) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        Object[] row = new Object[COLUMNS.length];
        for (int i = 0; i < COLUMNS.length; i++) {
            // ContentValues.get gives null for a key that was never put, so an unset field becomes
            // a null cell.
            row[i] = values.get(COLUMNS[i]);
        }
        cursor.addRow(row);
        // The helper reads the current row, so the cursor is moved onto it first.
        cursor.moveToFirst();
        return cursor;
    }

    @Test
    public void messageRoundTripsThroughContentValuesAndCursor() {
        ZkLocalMessage message = new ZkLocalMessage();
        message.setMessageType(2);
        message.setRetCode(3);
        message.setMsgId("m1");
        message.setSendUserId("u1");
        message.setChatContent("hello");
        message.setDeviceType("android");
        message.setGroupId("");
        // A value beyond int range checks that time keeps all of its bits through the row.
        message.setTime(1700000000123L);
        message.setToUserList(Arrays.asList("a", "b", "c"));

        ContentValues values = TransformHelper.getZkLocalMessageContentValues(message);
        assertEquals("a,b,c", values.getAsString(Columns.TO_USER_LIST));

        ZkLocalMessage read = TransformHelper.getZkLocalMessage(rowOf(values));
        assertEquals(2, read.getMessageType());
        assertEquals(3, read.getRetCode());
        assertEquals("m1", read.getMsgId());
        assertEquals("u1", read.getSendUserId());
        assertEquals("hello", read.getChatContent());
        assertEquals("android", read.getDeviceType());
        assertEquals("", read.getGroupId());
        assertEquals(1700000000123L, read.getTime());
        assertEquals(Arrays.asList("a", "b", "c"), read.getToUserList());
    }

    @Test
    public void emptyRecipientListReadsBackEmpty() {
        ZkLocalMessage message = new ZkLocalMessage();
        message.setMsgId("m2");
        message.setToUserList(new ArrayList<String>());

        ContentValues values = TransformHelper.getZkLocalMessageContentValues(message);
        // An empty recipient list must come back empty rather than as a list holding one blank
        // name.
        assertTrue(TransformHelper.getZkLocalMessage(rowOf(values)).getToUserList().isEmpty());
    }
}
