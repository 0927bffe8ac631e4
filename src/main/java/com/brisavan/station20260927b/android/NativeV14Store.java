/*
 * Keeps a per-account inbox for a messaging channel in one SQLite database under the no-backup
 * files directory, opened lazily by db and shared through a static handle. Callers register a
 * hashed session with enable and check it with enabled. accept validates conversations and
 * messages and stores them in one transaction under count and size quotas, queuing notification
 * work. pending pages stored messages out by cursor. read and clear move per-conversation
 * watermarks forward, and accept consults those watermarks to skip or flag later messages; the
 * notification methods move queued work out of the pending state.
 */
package com.brisavan.station20260927b.android;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeV14Store{
    /**
     * Stays null until the first db call finishes setup, and every method reaches the database
     * through db.
     */
    private static SQLiteDatabase database;
    /**
     * Opens the database and creates the schema once; later calls return the cached handle without
     * checking it again.
     */
    private static SQLiteDatabase db(Context context){
        if(database==null){
            File directory=context.getNoBackupFilesDir();
            SQLiteDatabase store=SQLiteDatabase.openOrCreateDatabase(new File(directory,"nicq-station-20260927b-v14-inbox.db"),null);
            try(Cursor cursor=store.rawQuery("PRAGMA journal_mode=WAL",null)){
                // Setting WAL returns the mode actually in effect, and any other answer aborts the
                // open instead of running without it.
                if(!cursor.moveToFirst()||!"wal".equalsIgnoreCase(cursor.getString(0)))throw new IllegalStateException("新通道耐久存储不可用");
            }
            // FULL syncs at each commit, so a committed inbox write survives a power loss.
            store.execSQL("PRAGMA synchronous=FULL");
            // Each statement uses IF NOT EXISTS, so reopening an existing file leaves its tables
            // and rows untouched.
            store.execSQL("CREATE TABLE IF NOT EXISTS capabilities(uid INTEGER PRIMARY KEY,stamp TEXT NOT NULL)");
            store.execSQL("CREATE TABLE IF NOT EXISTS conversations(uid INTEGER,cid TEXT,body TEXT NOT NULL,PRIMARY KEY(uid,cid))");
            store.execSQL("CREATE TABLE IF NOT EXISTS watermarks(uid INTEGER,cid TEXT,clear_cursor INTEGER NOT NULL DEFAULT 0,read_cursor INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(uid,cid))");
            store.execSQL("CREATE TABLE IF NOT EXISTS messages(uid INTEGER,id TEXT,cid TEXT,cursor INTEGER,body TEXT NOT NULL,bytes INTEGER,unread INTEGER NOT NULL,PRIMARY KEY(uid,id))");
            store.execSQL("CREATE INDEX IF NOT EXISTS message_order ON messages(uid,cursor)");
            store.execSQL("CREATE TABLE IF NOT EXISTS notification_work(uid INTEGER,id TEXT,cid TEXT,cursor INTEGER,state TEXT NOT NULL,PRIMARY KEY(uid,id))");
            store.execSQL("CREATE INDEX IF NOT EXISTS notification_pending ON notification_work(uid,state,cursor)");
            // The handle is shared only once WAL and every table are set up.
            database=store;
        }
        return database;
    }
    // Session tokens are stored only as a lowercase hex SHA-256 digest.
    private static String stamp(String session)throws Exception{
        // Rejects a session that is null, empty, longer than 4096 chars, or contains CR or LF,
        // with an IOException thrown before hashing.
        if(session==null||session.isEmpty()||session.length()>4096||session.indexOf('\r')>=0||session.indexOf('\n')>=0)throw new IOException("新通道会话无效");
        byte[]bytes=MessageDigest.getInstance("SHA-256").digest(session.getBytes(StandardCharsets.UTF_8));
        StringBuilder value=new StringBuilder();
        // Masking with 255 prints each signed byte as unsigned, so -1 becomes "ff", and 32 digest
        // bytes give a 64-character string.
        for(byte current:bytes)value.append(String.format(Locale.ROOT,"%02x",current&255));
        return value.toString();
    }
    /**
     * Both V14Message checks must pass first; the capabilities object itself is not stored, only
     * the session digest.
     */
    static void enable(Context context,long uid,String session,JSONObject capabilities)throws Exception{
        if(!V14Message.account(uid)||!V14Message.capabilities(capabilities))throw new IOException("需明确登记本会话的新通道能力");
        String value=stamp(session);
        SQLiteDatabase store=db(context);
        store.beginTransaction();
        try{
            try(Cursor cursor=store.rawQuery("SELECT stamp FROM capabilities WHERE uid=?",new String[]{Long.toString(uid)})){
                // When the account already holds a different digest, its pending work becomes
                // session-ended, so notificationWork stops returning it. A first registration or
                // the same session leaves that work alone.
                if(cursor.moveToFirst()&&!value.equals(cursor.getString(0)))store.execSQL("UPDATE notification_work SET state='session-ended' WHERE uid=? AND state='pending'",new Object[]{uid});
            }
            store.execSQL("INSERT OR REPLACE INTO capabilities VALUES(?,?)",new Object[]{uid,value});
            store.setTransactionSuccessful();
        }finally{store.endTransaction();}
    }
    /**
     * Returns true only when a digest is stored and equals this session's digest. An invalid
     * account gives false, while an invalid session throws from stamp, and it only reaches stamp
     * when a row exists.
     */
    static boolean enabled(Context context,long uid,String session)throws Exception{
        if(!V14Message.account(uid))return false;
        try(Cursor cursor=db(context).rawQuery("SELECT stamp FROM capabilities WHERE uid=?",new String[]{Long.toString(uid)})){
            return cursor.moveToFirst()&&cursor.getString(0).equals(stamp(session));
        }
    }
    /**
     * Runs an aggregate over messages, where uid 0 means all accounts. COUNT and the
     * COALESCE-wrapped SUM both give 0 on an empty set.
     */
    private static long total(Context context,String name,long uid){
        SQLiteDatabase store=db(context);
        try(Cursor cursor=store.rawQuery("SELECT "+name+" FROM messages"+(uid==0?"":" WHERE uid=?"),uid==0?new String[0]:new String[]{Long.toString(uid)})){
            return cursor.moveToFirst()?cursor.getLong(0):0;
        }
    }
    /**
     * Returns {clear_cursor, read_cursor}, or {0,0} when no row is stored.
     */
    private static long[]watermark(Context context,long uid,String cid){
        try(Cursor cursor=db(context).rawQuery("SELECT clear_cursor,read_cursor FROM watermarks WHERE uid=? AND cid=?",new String[]{Long.toString(uid),cid})){
            return cursor.moveToFirst()?new long[]{cursor.getLong(0),cursor.getLong(1)}:new long[]{0,0};
        }
    }
    /**
     * Each list must be free of duplicate ids, and every entry must pass V14Message.conversation.
     * A remote entry replaces a stored one but keeps its position, and new ids are appended; for
     * example, persisted [a,b] and remote [b,c] give [a, remote b, c]. A null remote counts as
     * empty.
     */
    static JSONArray merge(JSONArray persisted,JSONArray remote)throws Exception{
        if(persisted==null||persisted.length()>5000||remote!=null&&remote.length()>100)throw new IOException("新通道会话列表无效");
        Map<String,JSONObject>result=new LinkedHashMap<>();for(JSONArray source:new JSONArray[]{persisted,remote==null?new JSONArray():remote}){Set<String>seen=new HashSet<>();for(int index=0;index<source.length();index++){JSONObject conversation=source.getJSONObject(index);String id=conversation.optString("id");if(!V14Message.conversation(conversation)||!seen.add(id))throw new IOException("新通道会话格式无效");result.put(id,conversation);}}
        // The cap is checked again because 5000 stored entries plus new remote ids can exceed it.
        if(result.size()>5000)throw new IOException("新通道会话列表过大");
        JSONArray merged=new JSONArray();for(JSONObject conversation:result.values())merged.put(conversation);return merged;
    }
    /**
     * Passes notify as true, so unread new messages queue pending notification work.
     */
    static JSONObject accept(Context context,long uid,JSONArray conversations,JSONArray messages)throws Exception{return accept(context,uid,conversations,messages,true);}
    /**
     * Returns the ids handled, the messages to surface as fresh, and whether a quota stopped the
     * batch. All input is checked before the transaction opens, and any later exception rolls back
     * every write.
     */
    static JSONObject accept(Context context,long uid,JSONArray conversations,JSONArray messages,boolean notify)throws Exception{
        if(!V14Message.account(uid)||conversations==null||conversations.length()>5000||messages==null||messages.length()>100)throw new IOException("新通道收件数据无效");
        Map<String,JSONObject>next=new HashMap<>();
        for(int index=0;index<conversations.length();index++){JSONObject conversation=conversations.getJSONObject(index);if(!V14Message.conversation(conversation)||next.put(conversation.getString("id"),conversation)!=null)throw new IOException("新通道会话格式无效");}
        // Each message must validate against its conversation from this same batch, which is null
        // when absent, and must serialize to at most 32768 UTF-8 bytes.
        for(int index=0;index<messages.length();index++){JSONObject message=messages.getJSONObject(index);if(!V14Message.valid(message,next.get(message.optString("conversation_id")),uid))throw new IOException("新通道消息或匿名身份格式无效");if(message.toString().getBytes(StandardCharsets.UTF_8).length>32768)throw new IOException("新通道消息过大");}
        SQLiteDatabase store=db(context);
        store.beginTransaction();
        JSONArray ids=new JSONArray(),advanced=new JSONArray();
        try{
            // A conversation already stored as closed keeps its terminal state.
            for(JSONObject incoming:next.values()){
                String id=incoming.getString("id");JSONObject prior=null;
                try(Cursor cursor=store.rawQuery("SELECT body FROM conversations WHERE uid=? AND cid=?",new String[]{Long.toString(uid),id})){if(cursor.moveToFirst())prior=new JSONObject(cursor.getString(0));}
                // Two closed states must agree on close reason and final cursor. An open incoming
                // state for a stored closed conversation is replaced in next by the stored one, so
                // the later checks and the written row use the closed state.
                if(prior!=null&&prior.optBoolean("closed")){if(incoming.optBoolean("closed")){if(!incoming.getString("close_reason").equals(prior.getString("close_reason"))||incoming.getLong("final_cursor")!=prior.getLong("final_cursor"))throw new IOException("新通道终态冲突");}else next.put(id,prior);}
                else if(incoming.optBoolean("closed")){try(Cursor cursor=store.rawQuery("SELECT COALESCE(MAX(cursor),0) FROM messages WHERE uid=? AND cid=?",new String[]{Long.toString(uid),id})){if(cursor.moveToFirst()&&cursor.getLong(0)>incoming.getLong("final_cursor"))throw new IOException("新通道终态游标无效");}}
            }
            // This checks against the merged state, so a message past the final cursor of a
            // conversation closed earlier or in this batch fails the whole batch.
            for(int index=0;index<messages.length();index++){JSONObject message=messages.getJSONObject(index),state=next.get(message.getString("conversation_id"));if(state.optBoolean("closed")&&message.getLong("cursor")>state.getLong("final_cursor"))throw new IOException("新通道消息不符合已保存终态");}
            // Rewrites every conversation in next, including stored closed states that were put
            // back.
            for(JSONObject conversation:next.values())store.execSQL("INSERT OR REPLACE INTO conversations VALUES(?,?,?)",new Object[]{uid,conversation.getString("id"),conversation.toString()});
            // The quota counters start from stored rows plus NativeReceipts staged figures, and
            // the global byte total passes uid 0.
            long count=total(context,"COUNT(*)",uid)+NativeReceipts.stagedCount(context,uid);
            long bytes=total(context,"COALESCE(SUM(bytes),0)",uid)+NativeReceipts.bytes(context,uid);
            long globalBytes=total(context,"COALESCE(SUM(bytes),0)",0)+NativeReceipts.bytes(context,0);
            boolean full=false;
            for(int index=0;index<messages.length();index++){
                JSONObject message=messages.getJSONObject(index);String id=message.getString("id");boolean stored;
                try(Cursor cursor=store.rawQuery("SELECT 1 FROM messages WHERE uid=? AND id=?",new String[]{Long.toString(uid),id})){stored=cursor.moveToFirst();}
                long[]marks=watermark(context,uid,message.getString("conversation_id"));
                // A stored id, or a cursor at or below the clear watermark, is reported in
                // message_ids without being stored again, so a resend does not restore cleared
                // messages.
                if(stored||message.getLong("cursor")<=marks[0]){ids.put(id);continue;}
                String body=message.toString();int messageBytes=body.getBytes(StandardCharsets.UTF_8).length;
                // Per-account count/size and global size quotas.
                if(count>=5000||bytes+messageBytes>32*1024*1024||globalBytes+messageBytes>128*1024*1024){full=true;break;}
                // Own messages are never unread; other messages are unread only past the read
                // watermark.
                boolean unread=!message.getBoolean("mine")&&message.getLong("cursor")>marks[1];
                store.execSQL("INSERT INTO messages VALUES(?,?,?,?,?,?,?)",new Object[]{uid,id,message.getString("conversation_id"),message.getLong("cursor"),body,messageBytes,unread?1:0});
                // A work row is written for every stored message, but only unread ones accepted
                // with notify get the pending state.
                store.execSQL("INSERT INTO notification_work VALUES(?,?,?,?,?)",new Object[]{uid,id,message.getString("conversation_id"),message.getLong("cursor"),notify&&unread?"pending":"history-or-read"});
                count++;bytes+=messageBytes;globalBytes+=messageBytes;ids.put(id);
                // The conversation comes from next, so it may be the stored closed state.
                if(message.getBoolean("mine")||message.getLong("cursor")>marks[1])advanced.put(new JSONObject().put("conversation",next.get(message.getString("conversation_id"))).put("message",message));
            }
            // The result is built before marking success, and the finally block commits when it
            // ends the transaction.
            JSONObject result=new JSONObject().put("message_ids",ids).put("fresh",advanced).put("full",full);store.setTransactionSuccessful();return result;
        }finally{store.endTransaction();}
    }
    /**
     * Lists up to 100 pending items in cursor order. The joins are LEFT, so an item whose message
     * or conversation row is gone, or whose message is no longer unread, still appears with only
     * its id.
     */
    static JSONArray notificationWork(Context context,long uid)throws Exception{
        JSONArray work=new JSONArray();
        try(Cursor cursor=db(context).rawQuery("SELECT n.id,m.body,c.body,m.unread FROM notification_work n LEFT JOIN messages m ON m.uid=n.uid AND m.id=n.id LEFT JOIN conversations c ON c.uid=n.uid AND c.cid=n.cid WHERE n.uid=? AND n.state='pending' ORDER BY n.cursor LIMIT 100",new String[]{Long.toString(uid)})){
            while(cursor.moveToNext()){JSONObject item=new JSONObject().put("id",cursor.getString(0));String message=cursor.getString(1),conversation=cursor.getString(2);if(message!=null&&conversation!=null&&cursor.getInt(3)==1)item.put("message",new JSONObject(message)).put("conversation",new JSONObject(conversation));work.put(item);}
        }
        return work;
    }
    static boolean claimNotification(Context context,long uid,String id,String state)throws Exception{
        if(!V14Message.account(uid)||!V14Message.opaque(id)||!"attempted".equals(state)&&!"suppressed".equals(state))throw new IOException("新通道通知决定无效");
        // Moves one item out of pending and returns true. A missing or already claimed item
        // returns false and changes nothing.
        SQLiteDatabase store=db(context);store.beginTransaction();boolean found;try{try(Cursor cursor=store.rawQuery("SELECT 1 FROM notification_work WHERE uid=? AND id=? AND state='pending'",new String[]{Long.toString(uid),id})){found=cursor.moveToFirst();}if(found)store.execSQL("UPDATE notification_work SET state=? WHERE uid=? AND id=? AND state='pending'",new Object[]{state,uid,id});store.setTransactionSuccessful();}finally{store.endTransaction();}return found;
    }
    /**
     * Marks pending work session-ended and removes the digest in one transaction, so enabled
     * returns false until enable runs again.
     */
    static void retireNotifications(Context context,long uid){SQLiteDatabase store=db(context);store.beginTransaction();try{store.execSQL("UPDATE notification_work SET state='session-ended' WHERE uid=? AND state='pending'",new Object[]{uid});store.execSQL("DELETE FROM capabilities WHERE uid=?",new Object[]{uid});store.setTransactionSuccessful();}finally{store.endTransaction();}}
    static JSONObject pending(Context context,long uid,long cursor)throws Exception{
        // The upper bound is 2^53−1, the largest integer a double holds exactly.
        if(!V14Message.account(uid)||cursor<0||cursor>9007199254740991L)throw new IOException("新通道游标无效");
        JSONArray messages=new JSONArray(),conversations=new JSONArray();JSONObject cleared=new JSONObject();
        // cursor is reassigned to each row, so next_cursor is the last one sent, or the input when
        // nothing is newer; for example, input 10 with rows at 12 and 15 gives 15.
        try(Cursor rows=db(context).rawQuery("SELECT body,cursor FROM messages WHERE uid=? AND cursor>? ORDER BY cursor LIMIT 100",new String[]{Long.toString(uid),Long.toString(cursor)})){while(rows.moveToNext()){messages.put(new JSONObject(rows.getString(0)));cursor=rows.getLong(1);}}
        // Conversations and clear watermarks are returned in full on every page, without a cursor
        // limit.
        try(Cursor rows=db(context).rawQuery("SELECT body FROM conversations WHERE uid=?",new String[]{Long.toString(uid)})){while(rows.moveToNext())conversations.put(new JSONObject(rows.getString(0)));}
        try(Cursor rows=db(context).rawQuery("SELECT cid,clear_cursor FROM watermarks WHERE uid=? AND clear_cursor>0",new String[]{Long.toString(uid)})){while(rows.moveToNext())cleared.put(rows.getString(0),rows.getLong(1));}
        return new JSONObject().put("messages",messages).put("conversations",conversations).put("next_cursor",cursor).put("cleared",cleared);
    }
    static JSONObject read(Context context,long uid,String cid,long cursor)throws Exception{
        if(!V14Message.account(uid)||!V14Message.opaque(cid)||cursor<0||cursor>9007199254740991L)throw new IOException("新通道已读范围无效");
        SQLiteDatabase store=db(context);store.beginTransaction();
        try{
            long[]marks=watermark(context,uid,cid);
            // The read mark only moves forward, and the clear mark is carried over because INSERT
            // OR REPLACE rewrites the whole row.
            store.execSQL("INSERT OR REPLACE INTO watermarks VALUES(?,?,?,?)",new Object[]{uid,cid,marks[0],Math.max(marks[1],cursor)});
            store.execSQL("UPDATE messages SET unread=0 WHERE uid=? AND cid=? AND cursor<=?",new Object[]{uid,cid,cursor});
            // Pending work up to the cursor becomes read, so notificationWork stops returning it.
            store.execSQL("UPDATE notification_work SET state='read' WHERE uid=? AND cid=? AND cursor<=? AND state='pending'",new Object[]{uid,cid,cursor});
            JSONObject result=counts(context,uid);store.setTransactionSuccessful();return result;
        }finally{store.endTransaction();}
    }
    static JSONObject clear(Context context,long uid,String cid,long cursor)throws Exception{
        if(!V14Message.account(uid)||!V14Message.opaque(cid)||cursor<0||cursor>9007199254740991L)throw new IOException("新通道清空范围无效");
        SQLiteDatabase store=db(context);store.beginTransaction();
        try{
            // Clearing a conversation that is not stored throws, and the transaction rolls back.
            try(Cursor conversation=store.rawQuery("SELECT 1 FROM conversations WHERE uid=? AND cid=?",new String[]{Long.toString(uid),cid})){if(!conversation.moveToFirst())throw new IOException("新通道会话不存在");}
            long latest=0;
            long[]marks=watermark(context,uid,cid);
            try(Cursor rows=store.rawQuery("SELECT COALESCE(MAX(cursor),0) FROM messages WHERE uid=? AND cid=?",new String[]{Long.toString(uid),cid})){if(rows.moveToFirst())latest=rows.getLong(0);}
            // The target never falls below the old clear mark or the newest stored message, so a
            // clear empties the conversation. For example, clear 10, request 5, latest 30 and read
            // 12 give target 30 and read 30.
            long target=Math.max(Math.max(marks[0],cursor),latest),read=Math.max(marks[1],target);
            int removed=0;
            // Counted before the delete, to report it as cleared_count.
            try(Cursor rows=store.rawQuery("SELECT COUNT(*) FROM messages WHERE uid=? AND cid=? AND cursor<=?",new String[]{Long.toString(uid),cid,Long.toString(target)})){if(rows.moveToFirst())removed=rows.getInt(0);}
            // The raised clear mark makes accept skip any later message at or below it.
            store.execSQL("INSERT OR REPLACE INTO watermarks VALUES(?,?,?,?)",new Object[]{uid,cid,target,read});
            store.execSQL("DELETE FROM messages WHERE uid=? AND cid=? AND cursor<=?",new Object[]{uid,cid,target});
            store.execSQL("DELETE FROM notification_work WHERE uid=? AND cid=? AND cursor<=?",new Object[]{uid,cid,target});
            JSONObject result=counts(context,uid).put("clear_cursor",target).put("read_cursor",read).put("cleared_count",removed);
            store.setTransactionSuccessful();return result;
        }finally{store.endTransaction();}
    }
    static JSONObject counts(Context context,long uid)throws Exception{
        if(!V14Message.account(uid))throw new IOException("账号无效");
        JSONObject result=new JSONObject();int global=0;
        // Per-conversation counts stay exact while the total is capped at 9999; for example, 9000
        // and 2000 give 9999.
        try(Cursor cursor=db(context).rawQuery("SELECT cid,COUNT(*) FROM messages WHERE uid=? AND unread=1 GROUP BY cid",new String[]{Long.toString(uid)})){while(cursor.moveToNext()){int count=cursor.getInt(1);result.put(cursor.getString(0),count);global=Math.min(9999,global+count);}}
        return new JSONObject().put("unread",global).put("conversations",result);
    }
    /**
     * Declares no checked exceptions, so any failure in counts is rethrown as an
     * IllegalStateException with its cause kept.
     */
    static int unread(Context context,long uid){try{return counts(context,uid).getInt("unread");}catch(Exception error){throw new IllegalStateException("新通道未读读取失败",error);}}
}
