/*
 * Keeps chats on the device in one SQLite file, with a table of targets (one row per account and
 * target) and a table of messages. Both managers are built lazily, once, on one shared open
 * helper. Each manager synchronizes its own methods, but the two managers do not lock each other.
 * Saving a target also inserts its unsaved messages, updating rewrites a stored message's
 * changeable state, and reading returns one chat in time order. Every row carries my_id, so each
 * account on the device keeps its own chats.
 */
package com.evnolio.live.db.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evnolio.live.application.PMLokApp;
import com.evnolio.live.bean.ChatMessage;
import com.evnolio.live.bean.ChatUser;

import java.util.ArrayList;
import java.util.List;

/**
 * The local chat store (SQLite): each user's chat targets with their last message, and the messages with each target.
 */
public final class DaoUtils {
    private static ChatTargetManager targetManager;
    private static ChatMessageManager messageManager;

    private DaoUtils() {
    }

    public static synchronized ChatTargetManager getChatTargetManager() {
        if (targetManager == null) targetManager = new ChatTargetManager(helper());
        return targetManager;
    }

    public static synchronized ChatMessageManager getChatMessageManager() {
        if (messageManager == null) messageManager = new ChatMessageManager(helper());
        return messageManager;
    }

    private static Helper helper;

    /**
     * Both managers get this one helper and so work on the same open database.
     */
    private static synchronized Helper helper() {
        if (helper == null) helper = new Helper();
        return helper;
    }

    private static final class Helper extends SQLiteOpenHelper {
        Helper() {
            // Schema version 1; onUpgrade does nothing, so raising this number leaves the existing
            // tables as they are.
            super(PMLokApp.getInstance(), "chat.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The composite key gives one row per account and target, which lets the REPLACE in
            // saveTargetLastMessage overwrite a row and not add a second.
            db.execSQL("CREATE TABLE chat_target (my_id INTEGER, target_id INTEGER, nickname TEXT, head_image TEXT,"
                    + " sex INTEGER, last_message TEXT, last_content_type INTEGER, last_time INTEGER, keep_level INTEGER,"
                    + " PRIMARY KEY (my_id, target_id))");
            // AUTOINCREMENT ids start at 1, so a stored row never has _id 0, and
            // saveTargetLastMessage reads 0 as not stored yet.
            db.execSQL("CREATE TABLE chat_message (_id INTEGER PRIMARY KEY AUTOINCREMENT, my_id INTEGER, target_id INTEGER,"
                    + " msg_id INTEGER, content TEXT, content_type INTEGER, time INTEGER, is_mine INTEGER, voice_time INTEGER,"
                    + " photo_type INTEGER, has_answer INTEGER, answer_type INTEGER, answer_one TEXT, answer_two TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /** The chat targets of each user. */
    public static final class ChatTargetManager {
        private final Helper helper;

        ChatTargetManager(Helper helper) {
            this.helper = helper;
        }

        /** Saves the target with its last message, and the messages with it not stored yet. */
        public synchronized void saveTargetLastMessage(int myUserId, ChatUser target) {
            SQLiteDatabase db = helper.getWritableDatabase();
            ChatMessage last = null;
            for (ChatMessage message : target.mMsgList) {
                // Chat-coin hints are never stored and never become the target's last message.
                if (message.isChatCoinHint()) continue;
                if (message.get_id() == 0) {
                    // The row id is set back on the message so that the next save of the same list
                    // skips it.
                    message.set_id(db.insert("chat_message", null, messageValues(myUserId, message)));
                }
                // Ends as the last stored message in list order, so the list must be oldest first.
                // For example, text, then voice, then a coin hint leaves the voice message.
                last = message;
            }
            ContentValues values = new ContentValues();
            values.put("my_id", myUserId);
            values.put("target_id", target.mId);
            values.put("nickname", target.mNickname);
            values.put("head_image", target.mHeadImageUrl);
            values.put("sex", target.sex);
            values.put("keep_level", target.mKeepLevel);
            // With no stored message these columns are left out, and the REPLACE then writes them
            // as null.
            if (last != null) {
                values.put("last_message", last.getMContent());
                values.put("last_content_type", last.getMContentType());
                values.put("last_time", last.getMTime());
            }
            // REPLACE deletes the old row for this my_id and target_id and inserts this one, so
            // every column comes from this call.
            db.insertWithOnConflict("chat_target", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        private static ContentValues messageValues(int myUserId, ChatMessage message) {
            ContentValues values = new ContentValues();
            values.put("my_id", myUserId);
            values.put("target_id", message.getMTargetId());
            values.put("msg_id", message.getMMsgId());
            values.put("content", message.getMContent());
            values.put("content_type", message.getMContentType());
            values.put("time", message.getMTime());
            values.put("is_mine", message.getMIsMine() ? 1 : 0);
            values.put("voice_time", message.getMVoiceTime());
            values.put("photo_type", message.getMPhotoType());
            values.put("has_answer", message.getHasAnwser() ? 1 : 0);
            values.put("answer_type", message.getAnswerType());
            values.put("answer_one", message.getAnswer_one());
            values.put("answer_two", message.getAnswer_two());
            return values;
        }
    }

    /** The messages with each target. */
    public static final class ChatMessageManager {
        private final Helper helper;

        ChatMessageManager(Helper helper) {
            this.helper = helper;
        }

        /** Stores a stored message's answer state, content type and photo type. */
        public synchronized void updateMessage(ChatMessage message) {
            // Only these four columns change; the content, time and answer texts stay as first
            // stored.
            ContentValues values = new ContentValues();
            values.put("has_answer", message.getHasAnwser() ? 1 : 0);
            values.put("answer_type", message.getAnswerType());
            values.put("content_type", message.getMContentType());
            values.put("photo_type", message.getMPhotoType());
            // Matches on _id, so a message that was never saved (id 0) updates no row.
            helper.getWritableDatabase().update("chat_message", values, "_id = ?", new String[]{String.valueOf(message.get_id())});
        }

        /** The stored messages with the target, oldest first: what a chat opened with the target shows. */
        public synchronized List<ChatMessage> getMessages(int myUserId, int targetId) {
            List<ChatMessage> messages = new ArrayList<>();
            // try-with-resources closes the cursor even when reading a row throws.
            try (Cursor c = helper.getReadableDatabase().rawQuery("SELECT _id, msg_id, content, content_type, time, is_mine,"
                    + " voice_time, photo_type, has_answer, answer_type, answer_one, answer_two"
                    + " FROM chat_message WHERE my_id = ? AND target_id = ?"
                    + " ORDER BY time, _id", new String[]{String.valueOf(myUserId), String.valueOf(targetId)})) {
                while (c.moveToNext()) {
                    // Takes targetId from the query's argument, since the target column is not
                    // selected.
                    ChatMessage message = new ChatMessage(targetId);
                    message.set_id(c.getLong(0));
                    message.setMMsgId(c.getLong(1));
                    message.setMContent(c.getString(2));
                    message.setMContentType(c.getInt(3));
                    message.setMTime(c.getLong(4));
                    message.setMIsMine(c.getInt(5) == 1);
                    message.setMVoiceTime(c.getInt(6));
                    message.setMPhotoType(c.getInt(7));
                    message.setHasAnwser(c.getInt(8) == 1);
                    message.setAnswerType(c.getInt(9));
                    message.setAnswer_one(c.getString(10));
                    message.setAnswer_two(c.getString(11));
                    messages.add(message);
                }
            }
            return messages;
        }
    }
}
