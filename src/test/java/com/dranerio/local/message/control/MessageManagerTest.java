/*
 * Drives MessageManager end to end against the real provider under Robolectric: each test stores
 * messages through insertMessage, calls one manager method with a TestSubscriber, and checks the
 * value delivered. Every manager call delivers on the main looper, so the result helper pumps that
 * looper until the subscriber ends. Most checks go through small wrappers that build a subscriber
 * and unwrap its single value. Row counts come straight from the provider's call method, so they
 * check the table itself rather than the manager. The asserted counts assume each test starts from
 * an empty table.
 */
package com.dranerio.local.message.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.dranerio.local.message.db.Columns;
import com.dranerio.local.message.db.MessageConstance;
import com.dranerio.local.message.model.ZkLocalMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.observers.TestSubscriber;

@RunWith(RobolectricTestRunner.class)
public class MessageManagerTest {
    private MessageManager manager;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // The manager is a shared singleton, so init runs again in each test against that test's
        // application.
        manager = MessageManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication());
        // Used only for the provider's count call and the raw provider checks at the end.
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Builds a one-recipient message; groupId "" makes it a one-to-one message in the queries
     * below, and retCode 3 makes it unread.
     */
    private static ZkLocalMessage message(String msgId, String from, String to, String groupId, long time, int retCode) {
        ZkLocalMessage message = new ZkLocalMessage();
        message.setMsgId(msgId);
        message.setSendUserId(from);
        message.setToUserList(Collections.singletonList(to));
        message.setGroupId(groupId);
        message.setChatContent("content of " + msgId);
        message.setDeviceType("android");
        message.setMessageType(1);
        message.setTime(time);
        message.setRetCode(retCode);
        return message;
    }

    /** Idles the main looper, where the calls deliver, until the subscriber has ended; returns its one value. */
    private static <T> T result(TestSubscriber<T> subscriber) {
        // A ten-second cap keeps a call that never delivers from hanging the test; when it runs
        // out, assertCompleted fails instead.
        long deadline = System.currentTimeMillis() + 10000;
        while (subscriber.getCompletions() == 0 && subscriber.getOnErrorEvents().isEmpty()
                && System.currentTimeMillis() < deadline) {
            // The short wait gives the background work time to run, and idling the main looper
            // then delivers whatever it posted; without the idle, no event would arrive.
            subscriber.awaitTerminalEvent(5, TimeUnit.MILLISECONDS);
            ShadowLooper.idleMainLooper();
        }
        subscriber.assertNoErrors();
        subscriber.assertCompleted();
        // Each manager call is expected to emit exactly one value and then complete.
        subscriber.assertValueCount(1);
        return subscriber.getOnNextEvents().get(0);
    }

    private boolean insert(ZkLocalMessage message) {
        TestSubscriber<Boolean> subscriber = new TestSubscriber<Boolean>();
        manager.insertMessage(message, subscriber);
        return result(subscriber);
    }

    private void store(ZkLocalMessage... messages) {
        for (ZkLocalMessage message : messages) {
            assertTrue(insert(message));
        }
    }

    private ZkLocalMessage byId(String msgId) {
        TestSubscriber<ZkLocalMessage> subscriber = new TestSubscriber<ZkLocalMessage>();
        manager.queryMessageById(msgId, subscriber);
        return result(subscriber);
    }

    private int rowCount() {
        // Counts all rows through the provider's METHOD_GET_ITEM_COUNT, independently of the
        // manager.
        return resolver.call(MessageConstance.MESSAGE_URI, MessageConstance.METHOD_GET_ITEM_COUNT, null, null)
                .getInt(MessageConstance.KEY_ITEM_COUNT);
    }

    private static List<String> ids(TestSubscriber<List<ZkLocalMessage>> subscriber) {
        List<String> ids = new ArrayList<String>();
        for (ZkLocalMessage message : result(subscriber)) {
            ids.add(message.getMsgId());
        }
        return ids;
    }

    /**
     * pageIndex counts from 1, as the tests below show.
     */
    private List<String> pair(String sendUserId, String receiveUserId, int pageIndex, int pageSize) {
        TestSubscriber<List<ZkLocalMessage>> subscriber = new TestSubscriber<List<ZkLocalMessage>>();
        manager.queryMessageList(sendUserId, receiveUserId, pageIndex, pageSize, subscriber);
        return ids(subscriber);
    }

    /**
     * The group id is passed as an int, while messages store it as a string such as "7".
     */
    private List<String> group(int groupId, int pageIndex, int pageSize) {
        TestSubscriber<List<ZkLocalMessage>> subscriber = new TestSubscriber<List<ZkLocalMessage>>();
        manager.queryMessageList(groupId, pageIndex, pageSize, subscriber);
        return ids(subscriber);
    }

    private List<String> search(String content, int pageIndex, int pageSize) {
        TestSubscriber<List<ZkLocalMessage>> subscriber = new TestSubscriber<List<ZkLocalMessage>>();
        manager.queryMessageList(content, pageIndex, pageSize, subscriber);
        return ids(subscriber);
    }

    private int unreadBetween(String sendUserId, String receiveUserId) {
        TestSubscriber<Integer> subscriber = new TestSubscriber<Integer>();
        manager.getUnReadMessageCount(sendUserId, receiveUserId, subscriber);
        return result(subscriber);
    }

    private int unreadInGroup(String groupId) {
        TestSubscriber<Integer> subscriber = new TestSubscriber<Integer>();
        manager.getUnReadMessageCount(groupId, subscriber);
        return result(subscriber);
    }

    private int unreadInAll() {
        TestSubscriber<Integer> subscriber = new TestSubscriber<Integer>();
        manager.getUnReadMessageCount(subscriber);
        return result(subscriber);
    }

    @Test
    public void insertMessageStoresTheMessage() {
        ZkLocalMessage message = message("m1", "alice", "bob", "", 1000L, 1);
        // Two recipients check that the whole list survives the round trip through the table.
        message.setToUserList(Arrays.asList("bob", "carol"));
        assertTrue(insert(message));

        ZkLocalMessage stored = byId("m1");
        assertEquals("alice", stored.getSendUserId());
        assertEquals(Arrays.asList("bob", "carol"), stored.getToUserList());
        assertEquals("content of m1", stored.getChatContent());
        assertEquals(1000L, stored.getTime());
        // A null message is refused with false and adds no row, so the count stays at 1.
        assertFalse(insert(null));
        assertEquals(1, rowCount());
    }

    @Test
    public void deleteMessageRemovesThatMessageOnly() {
        store(message("m1", "alice", "bob", "", 1000L, 1), message("m2", "bob", "alice", "", 2000L, 1));

        TestSubscriber<Boolean> deleted = new TestSubscriber<Boolean>();
        manager.deleteMessage("m1", deleted);
        assertTrue(result(deleted));
        assertEquals(1, rowCount());
        assertEquals("m2", byId("m2").getMsgId());

        TestSubscriber<Boolean> emptyId = new TestSubscriber<Boolean>();
        // An empty id is answered false, and the row count stays at 1.
        manager.deleteMessage("", emptyId);
        assertFalse(result(emptyId));
        assertEquals(1, rowCount());
    }

    @Test
    public void updateMessageStateSetsTheStateOfThatMessage() {
        store(message("m1", "alice", "bob", "", 1000L, 1), message("m2", "bob", "alice", "", 2000L, 1));

        TestSubscriber<Boolean> updated = new TestSubscriber<Boolean>();
        manager.updateMessageState("m1", 3, updated);
        assertTrue(result(updated));
        assertEquals(3, byId("m1").getRetCode());
        // Only the state changes; the content of the same row stays as stored.
        assertEquals("content of m1", byId("m1").getChatContent());
        assertEquals(1, byId("m2").getRetCode());

        TestSubscriber<Boolean> emptyId = new TestSubscriber<Boolean>();
        manager.updateMessageState("", 3, emptyId);
        assertFalse(result(emptyId));

        TestSubscriber<Boolean> unknownId = new TestSubscriber<Boolean>();
        // An id that matches no row also answers false, not only an empty id.
        manager.updateMessageState("missing", 3, unknownId);
        assertFalse(result(unknownId));
    }

    @Test
    public void updateMessageStateRewritesTheMessage() {
        store(message("m1", "alice", "bob", "", 1000L, 1));
        ZkLocalMessage changed = message("m1", "alice", "bob", "", 1500L, 2);
        changed.setChatContent("edited");

        TestSubscriber<Boolean> updated = new TestSubscriber<Boolean>();
        // This overload rewrites the stored message that has the same msgId, so content, retCode
        // and time all change.
        manager.updateMessageState(changed, updated);
        assertTrue(result(updated));
        ZkLocalMessage stored = byId("m1");
        assertEquals("edited", stored.getChatContent());
        assertEquals(2, stored.getRetCode());
        assertEquals(1500L, stored.getTime());

        TestSubscriber<Boolean> none = new TestSubscriber<Boolean>();
        manager.updateMessageState((ZkLocalMessage) null, none);
        assertFalse(result(none));
    }

    @Test
    public void queryMessageByIdReadsThatMessage() {
        store(message("m1", "alice", "bob", "", 1000L, 1), message("m2", "bob", "alice", "", 2000L, 3));

        ZkLocalMessage stored = byId("m2");
        assertEquals("bob", stored.getSendUserId());
        assertEquals(Collections.singletonList("alice"), stored.getToUserList());
        assertEquals(3, stored.getRetCode());
        // An empty id delivers null as its one value rather than an error.
        assertNull(byId(""));
    }

    @Test
    public void queryMessageListPagesAConversationNewestFirst() {
        store(message("p1", "alice", "bob", "", 1000L, 1),
                message("p2", "bob", "alice", "", 2000L, 1),
                message("p3", "alice", "bob", "", 3000L, 1),
                message("other", "alice", "carol", "", 4000L, 1),
                message("inGroup", "alice", "bob", "7", 5000L, 1));

        // Only ungrouped messages between alice and bob count, in either direction, newest first:
        // p3 (3000), p2 (2000), p1 (1000); page 1 of size 2 holds p3 and p2.
        assertEquals(Arrays.asList("p3", "p2"), pair("alice", "bob", 1, 2));
        // Swapping the two users gives the same conversation, and page 2 holds the leftover p1.
        assertEquals(Collections.singletonList("p1"), pair("bob", "alice", 2, 2));
        // Page 0 comes back empty rather than failing.
        assertTrue(pair("alice", "bob", 0, 2).isEmpty());
    }

    @Test
    public void queryMessageListPagesAGroup() {
        store(message("g1", "alice", "bob", "7", 1000L, 1),
                message("g2", "bob", "alice", "7", 2000L, 1),
                message("g3", "carol", "bob", "7", 3000L, 1),
                message("otherGroup", "alice", "bob", "8", 4000L, 1),
                message("pair", "alice", "bob", "", 5000L, 1));

        // Group 7 newest first is g3, g2, g1; otherGroup and the ungrouped pair message are left
        // out.
        assertEquals(Arrays.asList("g3", "g2"), group(7, 1, 2));
        assertEquals(Collections.singletonList("g1"), group(7, 2, 2));
    }

    @Test
    public void queryMessageListSearchesContentWithALikePattern() {
        ZkLocalMessage first = message("s1", "alice", "bob", "", 1000L, 1);
        first.setChatContent("hello world");
        ZkLocalMessage second = message("s2", "bob", "alice", "7", 2000L, 1);
        second.setChatContent("it's hello");
        ZkLocalMessage third = message("s3", "bob", "alice", "", 3000L, 1);
        third.setChatContent("bye");
        store(first, second, third);

        // The content is used as a LIKE pattern as given, across groups and pairs: both hello
        // messages match, s2 first because it is newer, and bye does not.
        assertEquals(Arrays.asList("s2", "s1"), search("%hello%", 1, 10));
        assertEquals(Collections.singletonList("s1"), search("%hello%", 2, 1));
        // The quote in it's must not break the query, and this prefix pattern matches only s2.
        assertEquals(Collections.singletonList("s2"), search("it's%", 1, 10));
    }

    @Test
    public void queryUnReadMessageListPagesAConversationsUnreadMessages() {
        store(message("p1", "alice", "bob", "", 1000L, 3),
                message("p2", "bob", "alice", "", 2000L, 3),
                message("read", "alice", "bob", "", 3000L, 1),
                message("p3", "alice", "bob", "", 4000L, 3),
                message("other", "alice", "carol", "", 5000L, 3),
                message("inGroup", "alice", "bob", "7", 6000L, 3));

        TestSubscriber<List<ZkLocalMessage>> firstPage = new TestSubscriber<List<ZkLocalMessage>>();
        // Unread means retCode 3 here: read, other and inGroup drop out, leaving p3, p2, p1 newest
        // first.
        manager.queryUnReadMessageList("alice", "bob", 1, 2, firstPage);
        assertEquals(Arrays.asList("p3", "p2"), ids(firstPage));
        TestSubscriber<List<ZkLocalMessage>> secondPage = new TestSubscriber<List<ZkLocalMessage>>();
        manager.queryUnReadMessageList("bob", "alice", 2, 2, secondPage);
        assertEquals(Collections.singletonList("p1"), ids(secondPage));
    }

    @Test
    public void getUnReadMessageCountCountsAConversationAGroupAndAll() {
        store(message("u1", "alice", "bob", "7", 1000L, 3),
                message("u2", "bob", "alice", "7", 2000L, 3),
                message("read", "bob", "alice", "7", 3000L, 1),
                message("u3", "alice", "bob", "8", 4000L, 3),
                message("u4", "alice", "bob", "", 5000L, 3),
                message("u5", "bob", "alice", "", 6000L, 3),
                message("readPair", "bob", "alice", "", 7000L, 1));

        // Between alice and bob only ungrouped unread rows count, which are u4 and u5; readPair is
        // read, and u1, u2 and u3 are in groups.
        assertEquals(2, unreadBetween("alice", "bob"));
        // Group 7 holds u1 and u2 unread; read is excluded.
        assertEquals(2, unreadInGroup("7"));
        // All five unread rows count, whatever their group or pair.
        assertEquals(5, unreadInAll());
    }

    @Test
    public void releaseResourceDropsPendingCalls() {
        TestSubscriber<Boolean> pending = new TestSubscriber<Boolean>();
        manager.insertMessage(message("m1", "alice", "bob", "", 1000L, 1), pending);
        long deadline = System.currentTimeMillis() + 10000;
        // Waits until the insert has reached the table without idling the main looper, so its
        // delivery stays queued there.
        while (rowCount() == 0 && System.currentTimeMillis() < deadline) {
            pending.awaitTerminalEvent(5, TimeUnit.MILLISECONDS);
        }
        // Released while that delivery is still pending.
        manager.releaseResource();

        // The manager keeps working after release, and this insert idles the looper that would
        // have delivered the old call.
        assertTrue(insert(message("m2", "alice", "bob", "", 2000L, 1)));
        assertEquals(2, rowCount());
        // The dropped call never receives its value or its end.
        pending.assertNoValues();
        pending.assertNoTerminalEvent();
    }

    @Test
    public void callCountsAllRows() {
        store(message("m1", "alice", "bob", "", 1000L, 1), message("m2", "bob", "alice", "7", 2000L, 3));
        assertEquals(2, rowCount());
    }

    @Test
    public void providerAnswersTheRowUriAndRefusesOthers() {
        ContentValues values = new ContentValues();
        values.put(Columns.MSG_ID, "m1");
        // Only msgId is set, and the returned URI is the new row's rowid form.
        Uri row = resolver.insert(MessageConstance.MESSAGE_URI, values);
        Cursor cursor = resolver.query(row, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("m1", cursor.getString(cursor.getColumnIndex(Columns.MSG_ID)));
        cursor.close();
        // The same values are refused on a second insert, so the provider answers null.
        assertNull(resolver.insert(MessageConstance.MESSAGE_URI, values));
        assertEquals(1, resolver.delete(row, null, null));
        try {
            // A path the matcher doesn't know must throw IllegalArgumentException.
            resolver.query(Uri.parse("content://" + MessageConstance.AUTHORITY + "/other"), null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
