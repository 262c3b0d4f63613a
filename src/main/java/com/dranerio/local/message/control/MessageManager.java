package com.dranerio.local.message.control;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;

import com.dranerio.local.message.db.MessageConstance;
import com.dranerio.local.message.db.TransformHelper;
import com.dranerio.local.message.model.ZkLocalMessage;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Singleton around ContentResolver access to tb_message. Every operation runs on the io scheduler
 * and delivers its result on the Android main thread. init must run before any operation, because
 * mResolver and compositeSubscription are only assigned there.
 */
public class MessageManager {

    private static MessageManager instance = null;
    private Context mContext;
    private ContentResolver mResolver;
    private CompositeSubscription compositeSubscription;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // These entries map the provider authority's paths to MessageConstance codes. The "#"
        // segment matches digits only, so "tb_message/spec" resolves to TABLE_SPEC rather than
        // TABLE_ID.
        uriMatcher.addURI("com.dranerio.local.message.db.DBContentProvider", "tb_message", MessageConstance.TABLE);
        uriMatcher.addURI("com.dranerio.local.message.db.DBContentProvider", "tb_message/#", MessageConstance.TABLE_ID);
        uriMatcher.addURI("com.dranerio.local.message.db.DBContentProvider", "tb_message/spec", MessageConstance.TABLE_SPEC);

    }

    private MessageManager() {

    }

    /**
     * Calling init again replaces the CompositeSubscription. Subscriptions added before that call
     * are then no longer cancelled by releaseResource.
     */
    public void init(Context context) {
        mContext = context;
        mResolver = mContext.getContentResolver();
        compositeSubscription = new CompositeSubscription();
    }

    /**
     * The instance is created under the class lock, so concurrent first calls still produce a
     * single instance.
     */
    public static MessageManager getInstance() {
        if (instance == null) {
            synchronized (MessageManager.class) {
                if (instance == null) {
                    instance = new MessageManager();
                }
            }
        }
        return instance;
    }

    /**
     * Doubles single quotes so the value can sit inside a quoted SQL literal.
     */
    private static String escapeSql(String value) {
        // For example, O'Brien becomes O''Brien. A null value stays null, and String.format then
        // writes it as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * A null message emits false without touching the resolver. Otherwise the method emits true
     * once insert returns, whatever Uri comes back.
     */
    public void insertMessage(final ZkLocalMessage message, Subscriber<Boolean> subscriber) {
        Subscription subscription = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> sub) {
                if (message == null) {
                    sub.onNext(false);
                    sub.onCompleted();
                    return;
                }

                ContentValues contentValues = TransformHelper.getZkLocalMessageContentValues(message);
                mResolver.insert(MessageConstance.MESSAGE_URI, contentValues);
                sub.onNext(true);
                sub.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        // Each subscription is tracked so that releaseResource can cancel work that is still
        // pending.
        compositeSubscription.add(subscription);
    }

    public void deleteMessage(final String msgId, Subscriber<Boolean> subscriber) {
        Subscription subscription = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> sub) {
                // An empty id emits false and runs no delete. Otherwise the result is true however
                // many rows were removed.
                if (msgId.isEmpty()) {
                    sub.onNext(false);
                    sub.onCompleted();
                    return;
                }

                // msgId is bound through selectionArgs, so it needs no quoting or escaping here.
                mResolver.delete(MessageConstance.MESSAGE_URI, "msgId =? ", new String[]{msgId});
                sub.onNext(true);
                sub.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        compositeSubscription.add(subscription);
    }

    /**
     * Reads the current row, changes retCode and writes every column back under the same msgId.
     * Emits false when no ContentValues could be built from the cursor.
     */
    public void updateMessageState(final String msgId, final int retCode, Subscriber<Boolean> subscriber) {
        Subscription subscription = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> sub) {
                if (msgId.isEmpty()) {
                    sub.onNext(false);
                    sub.onCompleted();
                    return;
                }
                String where = "msgId =? ";
                Cursor cursor = mResolver.query(MessageConstance.MESSAGE_URI, null, where, new String[]{msgId}, null);
                ContentValues contentValues = TransformHelper.getContentValuesByCursor(cursor);
                if (contentValues != null) {
                    // Only retCode differs; all other columns are rewritten with the values just
                    // read.
                    contentValues.put("retCode", retCode);
                    mResolver.update(MessageConstance.MESSAGE_URI, contentValues, where, new String[]{msgId});
                    sub.onNext(true);
                } else {
                    sub.onNext(false);
                }
                cursor.close();
                sub.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        compositeSubscription.add(subscription);
    }

    /**
     * Overwrites the row whose msgId equals message.getMsgId() with every column built from
     * message. Emits true even if no row matched.
     */
    public void updateMessageState(final ZkLocalMessage message, Subscriber<Boolean> subscriber) {
        Subscription subscription = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> sub) {
                if (message == null) {
                    sub.onNext(false);
                    sub.onCompleted();
                    return;
                }
                ContentValues contentValues = TransformHelper.getZkLocalMessageContentValues(message);
                String where = "msgId =? ";
                mResolver.update(MessageConstance.MESSAGE_URI, contentValues, where, new String[]{message.getMsgId()});
                sub.onNext(true);
                sub.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        compositeSubscription.add(subscription);
    }

    /**
     * Emits null for an empty id, otherwise the message built from the first matching row.
     */
    public void queryMessageById(final String msgId, Subscriber<ZkLocalMessage> subscriber) {
        Subscription subscription = Observable.create(new Observable.OnSubscribe<ZkLocalMessage>() {
            @Override
            public void call(Subscriber<? super ZkLocalMessage> sub) {

                if (msgId.isEmpty()) {
                    sub.onNext(null);
                    sub.onCompleted();
                    return;
                }
                Cursor cursor = mResolver.query(MessageConstance.MESSAGE_URI, null, "msgId =? ", new String[]{msgId}, null);
                if (cursor != null) {
                    // getZkLocalMessage reads the row at the cursor's position, so the cursor must
                    // first leave its start position before the first row.
                    cursor.moveToFirst();
                }
                ZkLocalMessage zkLocalMessage = TransformHelper.getZkLocalMessage(cursor);
                cursor.close();
                sub.onNext(zkLocalMessage);
                sub.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        compositeSubscription.add(subscription);
    }



    /**
     * Pages the one-to-one conversation between two users in both directions. Rows with a
     * non-empty groupId are excluded, results are newest first, and pageIndex starts at 1.
     */
    public void queryMessageList(final String sendUserId, final String receiveUserId, final int pageIndex,
                                 final int pageSize, Subscriber<List<ZkLocalMessage>> subscriber) {
        Subscription subscription = Observable.create(new Observable.OnSubscribe<List<ZkLocalMessage>>() {
            @Override
            public void call(Subscriber<? super List<ZkLocalMessage>> sub) {
                List<ZkLocalMessage> resultList = new ArrayList<ZkLocalMessage>();
                // A pageIndex below 1 or a non-positive pageSize emits an empty list and runs no
                // query.
                if (pageIndex < 1 || pageSize <= 0) {
                    sub.onNext(resultList);
                    sub.onCompleted();
                    return;
                }
                StringBuilder sql = new StringBuilder();
                // The ids are placed inside quoted literals rather than bound, so each one goes
                // through escapeSql first.
                String where = String.format(" ((sendUserId='%s' and toUserList='%s' ) or (sendUserId='%s' and toUserList='%s' )) and groupId=''",
                        escapeSql(sendUserId), escapeSql(receiveUserId), escapeSql(receiveUserId), escapeSql(sendUserId));
                // With pageIndex 3 and pageSize 20 this appends "limit 20 offset 40", which gives
                // rows 41 to 60 in newest-first order.
                sql.append("select * from ").append("tb_message").append(" where").append(where)
                        .append(" ORDER BY ").append("time").append(" DESC")
                        .append(String.format(" limit %d offset %d", pageSize, (pageIndex - 1) * pageSize));

                // The whole statement goes in the selection argument with no selectionArgs. Every
                // value therefore has to be inlined and escaped before this call.
                Cursor cursor = mResolver.query(MessageConstance.MESSAGE_URI_SPEC, null, sql.toString(), null, null);
                // A null cursor yields an empty list rather than an error.
                if (cursor == null) {
                    sub.onNext(resultList);
                    sub.onCompleted();
                    return;
                }
                while (cursor.moveToNext()) {
                    ZkLocalMessage zkLocalMessage = TransformHelper.getZkLocalMessage(cursor);
                    resultList.add(zkLocalMessage);
                }
                cursor.close();
                sub.onNext(resultList);
                sub.onCompleted();

            }
        }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        compositeSubscription.add(subscription);
    }

    /**
     * Pages one group's messages, newest first. groupId is an int, so it is appended unquoted and
     * needs no escaping.
     */
    public void queryMessageList(final int groupId, final int pageIndex,
                                 final int pageSize, Subscriber<List<ZkLocalMessage>> subscriber) {
        Subscription subscription = Observable.create(new Observable.OnSubscribe<List<ZkLocalMessage>>() {
            @Override
            public void call(Subscriber<? super List<ZkLocalMessage>> sub) {
                List<ZkLocalMessage> resultList = new ArrayList<ZkLocalMessage>();
                if (pageIndex < 1 || pageSize <= 0) {
                    sub.onNext(resultList);
                    sub.onCompleted();
                    return;
                }
                StringBuilder sql = new StringBuilder();
                sql.append("select * from ").append("tb_message").append(" where ").append("groupId")
                        .append(" = ")
                        .append(groupId)
                        .append(" ORDER BY ").append("time").append(" DESC")
                        .append(String.format(" limit %d offset %d", pageSize, (pageIndex - 1) * pageSize));

                Cursor cursor = mResolver.query(MessageConstance.MESSAGE_URI_SPEC, null, sql.toString(), null, null);
                if (cursor == null) {
                    sub.onNext(resultList);
                    sub.onCompleted();
                    return;
                }
                while (cursor.moveToNext()) {
                    ZkLocalMessage zkLocalMessage = TransformHelper.getZkLocalMessage(cursor);
                    resultList.add(zkLocalMessage);
                }
                cursor.close();
                sub.onNext(resultList);
                sub.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        compositeSubscription.add(subscription);
    }

    /**
     * content is used as the LIKE pattern without added wildcards. Callers must include % or _
     * themselves, or the match compares the whole text.
     */
    public void queryMessageList(final String content,
                                 final int pageIndex,
                                 final int pageSize,
                                 Subscriber<List<ZkLocalMessage>> subscriber) {
        Subscription subscription = Observable.create(new Observable.OnSubscribe<List<ZkLocalMessage>>() {
            @Override
            public void call(Subscriber<? super List<ZkLocalMessage>> sub) {
                List<ZkLocalMessage> resultList = new ArrayList<ZkLocalMessage>();
                if (pageIndex < 1 || pageSize <= 0) {
                    sub.onNext(resultList);
                    sub.onCompleted();
                    return;
                }
                StringBuilder sql = new StringBuilder();
                sql.append("select * from ").append("tb_message").append(" where ").append("chatContent")
                        .append(" like '")
                        .append(escapeSql(content))
                        .append("' ORDER BY ").append("time").append(" DESC")
                        .append(String.format(" limit %d offset %d", pageSize, (pageIndex - 1) * pageSize));

                Cursor cursor = mResolver.query(MessageConstance.MESSAGE_URI_SPEC, null, sql.toString(), null, null);
                if (cursor == null) {
                    sub.onNext(resultList);
                    sub.onCompleted();
                    return;
                }
                while (cursor.moveToNext()) {
                    ZkLocalMessage zkLocalMessage = TransformHelper.getZkLocalMessage(cursor);
                    resultList.add(zkLocalMessage);
                }
                cursor.close();
                sub.onNext(resultList);
                sub.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        compositeSubscription.add(subscription);
    }

    /**
     * Same conversation filter and paging as the two-user queryMessageList, further limited to
     * rows with retCode 3.
     */
    public void queryUnReadMessageList(final String sendUserId, final String receiveUserId, final int pageIndex,
                                       final int pageSize, Subscriber<List<ZkLocalMessage>> subscriber) {
        Subscription subscription = Observable.create(new Observable.OnSubscribe<List<ZkLocalMessage>>() {
            @Override
            public void call(Subscriber<? super List<ZkLocalMessage>> sub) {
                List<ZkLocalMessage> resultList = new ArrayList<ZkLocalMessage>();
                if (pageIndex < 1 || pageSize <= 0) {
                    sub.onNext(resultList);
                    sub.onCompleted();
                    return;
                }
                StringBuilder sql = new StringBuilder();
                // The trailing retCode value is formatted with %d, so it is inlined without
                // quotes.
                String where = String.format(" ((sendUserId='%s' and toUserList='%s' ) or (sendUserId='%s' and toUserList='%s' )) and groupId='' and retCode=%d",
                        escapeSql(sendUserId), escapeSql(receiveUserId), escapeSql(receiveUserId), escapeSql(sendUserId), 3);
                sql.append("select * from ").append("tb_message").append(" where").append(where)
                        .append(" ORDER BY ").append("time").append(" DESC")
                        .append(String.format(" limit %d offset %d", pageSize, (pageIndex - 1) * pageSize));

                Cursor cursor = mResolver.query(MessageConstance.MESSAGE_URI_SPEC, null, sql.toString(), null, null);
                if (cursor == null) {
                    sub.onNext(resultList);
                    sub.onCompleted();
                    return;
                }
                while (cursor.moveToNext()) {
                    ZkLocalMessage zkLocalMessage = TransformHelper.getZkLocalMessage(cursor);
                    resultList.add(zkLocalMessage);
                }
                cursor.close();
                sub.onNext(resultList);
                sub.onCompleted();

            }
        }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        compositeSubscription.add(subscription);
    }


    /**
     * Counts rows with retCode 3 in the two-user conversation, excluding group rows. A null cursor
     * emits 0.
     */
    public void getUnReadMessageCount(final String sendUserId, final String receiveUserId, Subscriber<Integer> subscriber) {
        Subscription subscription = Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> sub) {
                String sql = String.format("select count(*) from tb_message where retCode=%d and " +
                                "((sendUserId='%s' and toUserList='%s') or (sendUserId='%s' and toUserList='%s' )) and groupId=''"
                        , 3, escapeSql(sendUserId), escapeSql(receiveUserId), escapeSql(receiveUserId), escapeSql(sendUserId));
                Cursor cursor = mResolver.query(MessageConstance.MESSAGE_URI_SPEC, null, sql, null, null);
                if (cursor == null) {
                    sub.onNext(0);
                    sub.onCompleted();
                    return;
                }
                // count(*) returns a single row, and the count is read from column 0.
                if (cursor.moveToFirst()) {
                    sub.onNext(cursor.getInt(0));
                }
                cursor.close();
                sub.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        compositeSubscription.add(subscription);
    }

    /**
     * Here groupId is a String, so it is quoted and escaped, unlike the int overload of
     * queryMessageList.
     */
    public void getUnReadMessageCount(final String groupId, Subscriber<Integer> subscriber) {
        Subscription subscription = Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> sub) {
                String sql = String.format("select count(*) from tb_message where retCode=%d and groupId='%s'"
                        , 3, escapeSql(groupId));
                Cursor cursor = mResolver.query(MessageConstance.MESSAGE_URI_SPEC, null, sql, null, null);
                if (cursor == null) {
                    sub.onNext(0);
                    sub.onCompleted();
                    return;
                }
                if (cursor.moveToFirst()) {
                    sub.onNext(cursor.getInt(0));
                }
                cursor.close();
                sub.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        compositeSubscription.add(subscription);
    }

    /**
     * 获取全部的未读条数
     *
     * @param subscriber
     */
    public void getUnReadMessageCount(Subscriber<Integer> subscriber) {
        // Counts retCode 3 rows across every conversation and group, with no user or group filter.
        Subscription subscription = Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> sub) {
                String sql = String.format("select count(*) from tb_message where retCode=%d",
                        3);
                Cursor cursor = mResolver.query(MessageConstance.MESSAGE_URI_SPEC, null, sql, null, null);
                if (cursor == null) {
                    sub.onNext(0);
                    sub.onCompleted();
                    return;
                }
                if (cursor.moveToFirst()) {
                    sub.onNext(cursor.getInt(0));
                }
                cursor.close();
                sub.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        compositeSubscription.add(subscription);
    }


    /**
     * Returns early if init never ran. clear() unsubscribes every tracked subscription but leaves
     * the composite usable, so later operations can still add to it.
     */
    public void releaseResource() {
        if (compositeSubscription == null) {
            return;
        }
        compositeSubscription.clear();
    }

}
