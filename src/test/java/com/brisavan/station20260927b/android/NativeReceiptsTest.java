/*
 * Tests the unread and receipt bookkeeping that NoticeService and NativeReceipts share, calling
 * them directly without an activity. Packets are written as files, staged by
 * NoticeService.pending, and then counted, committed, erased or read elsewhere. Page snapshots
 * sent through syncUnread replace the counts only when their revision is newer. setUp configures
 * ME with a fixed session, and tearDown resets the static foreground flag that some tests set.
 */
package com.brisavan.station20260927b.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class NativeReceiptsTest {
    private static final long ME = 123456L;
    private static final long PEER = 234567L;
    private static final long OTHER = 345678L;
    private Context c;

    @Before public void setUp() throws Exception {
        c = RuntimeEnvironment.getApplication();
        // Configuring ME comes first; packet files and counts are kept per configured user.
        NoticeService.configure(c, new JSONObject().put("user", ME), "nicq_session=receipts");
    }

    @After public void tearDown() {
        NoticeService.foreground = false;
    }

    private static JSONObject v3(String id, long from) throws Exception {
        return new JSONObject().put("v", 3).put("id", id).put("from", from).put("to", ME)
            .put("sent_at", 1000).put("body", new JSONObject().put("kind", "message").put("text", "hi"));
    }

    /**
     * Version 4 adds burn and accepted_at. The packet is checked with MessageV4.valid for ME here,
     * so a malformed packet fails at the builder, not later in a count.
     */
    private static JSONObject v4(String id, long from, long to) throws Exception {
        JSONObject packet = new JSONObject().put("v", 4).put("id", id).put("from", from).put("to", to)
            .put("sent_at", 1000).put("body", new JSONObject().put("kind", "message").put("text", "hi"))
            .put("burn", JSONObject.NULL).put("accepted_at", 1001);
        assertTrue(MessageV4.valid(packet, ME));
        return packet;
    }

    /**
     * Returns the written file so tests can check its size and whether it still exists.
     */
    private File write(JSONObject packet) throws Exception {
        File file = NoticeService.packetFile(c, ME, packet.getString("id"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(packet.toString().getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    @Test public void stagedIncomingCountsUntilReadElsewhere() throws Exception {
        // Writing alone counts nothing; the pending call on the next line stages the packet.
        write(v4("incoming-v4-000001", PEER, ME));
        assertEquals(1, NoticeService.pending(c, ME).length());
        assertEquals(1, NativeReceipts.unread(c, ME, PEER));
        JSONObject counts = NoticeService.accountCounts(c, ME);
        assertEquals(1, counts.getInt("message_unread"));
        assertEquals(1, counts.getInt("unread"));
        JSONArray tracked = NativeReceipts.v4Unread(c, ME);
        assertEquals(1, tracked.length());
        assertEquals("incoming-v4-000001", tracked.getJSONObject(0).getString("id"));
        assertEquals(PEER, tracked.getJSONObject(0).getLong("peer"));
        // burn is false because the packet's burn field is JSON null.
        assertFalse(tracked.getJSONObject(0).getBoolean("burn"));

        // Marking the id as read elsewhere removes it both from the counts and from the list of
        // tracked v4 unread messages.
        NativeReceipts.remoteRead(c, ME, "incoming-v4-000001");
        assertEquals(0, NoticeService.accountCounts(c, ME).getInt("message_unread"));
        assertEquals(0, NativeReceipts.v4Unread(c, ME).length());
        // Staging the packet again does not bring the count back.
        NoticeService.pending(c, ME);
        assertEquals(0, NativeReceipts.unread(c, ME, PEER));
    }

    @Test public void restagingCountsOnceAndOwnPacketsNotAtAll() throws Exception {
        File incoming = write(v3("incoming-v3-000001", PEER));
        File own = write(v4("outgoing-v4-000001", ME, PEER));
        // Staging twice must not double the counts, so two packets give a stagedCount of 2.
        NoticeService.pending(c, ME);
        NoticeService.pending(c, ME);
        assertEquals(2, NativeReceipts.stagedCount(c, ME));
        assertEquals(incoming.length() + own.length(), NativeReceipts.bytes(c, 0));
        // The packet sent by ME is staged and counted in bytes but never as unread, so PEER's
        // count is 1.
        assertEquals(1, NativeReceipts.unread(c, ME, PEER));
        assertEquals(1, NativeReceipts.unread(c, ME, -1));
        // The metadata covers both packets, the own one included: a count of 2 and the summed file
        // lengths.
        JSONObject metadata = NoticeService.pendingMetadata(c, ME, PEER);
        assertEquals(2, metadata.getInt("count"));
        assertEquals(incoming.length() + own.length(), metadata.getLong("bytes"));
    }

    @Test public void committedIdIsRecordedAndStillCountsUntilTheSnapshot() throws Exception {
        File file = write(v3("committed-v3-00001", PEER));
        NoticeService.pending(c, ME);
        // Committing deletes the file, records the id as a receipt and empties the stage and the
        // index.
        NoticeService.committed(c, ME, "committed-v3-00001");
        assertFalse(file.exists());
        assertTrue(NativeReceipts.contains(c, ME, "committed-v3-00001", false));
        assertEquals(0, NativeReceipts.stagedCount(c, ME));
        assertEquals(0, NativeReceipts.indexed(c, ME).length());
        // The page took it and counts it from its next snapshot on.
        assertEquals(1, NativeReceipts.unread(c, ME, PEER));
        // Each test that syncs sets the foreground flag before calling syncUnread.
        NoticeService.foreground = true;
        // An empty snapshot at revision 1 replaces the stored counts, so PEER's committed message
        // stops counting.
        assertTrue(NoticeService.syncUnread(c, ME, new JSONObject(), new JSONArray(), 1));
        assertEquals(0, NativeReceipts.unread(c, ME, PEER));
    }

    @Test public void erasingAPeerRemovesItsPacketsAndCount() throws Exception {
        File erased = write(v3("erased-v3-0000001", PEER));
        File kept = write(v3("kept-v3-000000001", OTHER));
        NoticeService.pending(c, ME);
        // The receipt remains for the erased id, so the same packet would not be counted again.
        JSONArray ids = NoticeService.erase(c, ME, PEER);
        assertEquals(1, ids.length());
        assertEquals("erased-v3-0000001", ids.getString(0));
        assertFalse(erased.exists());
        assertTrue(kept.exists());
        assertTrue(NativeReceipts.contains(c, ME, "erased-v3-0000001", false));
        assertEquals(0, NativeReceipts.unread(c, ME, PEER));
        assertEquals(1, NativeReceipts.unread(c, ME, OTHER));
        assertEquals(1, NativeReceipts.stagedCount(c, ME));
    }

    @Test public void olderSnapshotIsRefused() throws Exception {
        NoticeService.foreground = true;
        JSONArray unread = new JSONArray().put(new JSONObject()
            .put("id", "page-unread-v4-001").put("peer", PEER).put("burn", true));
        assertTrue(NoticeService.syncUnread(c, ME,
            new JSONObject().put(String.valueOf(PEER), 3), unread, 5));
        // Revision 4 is older than the stored 5, so it is refused and the revision, the count of 3
        // and the single v4 entry from revision 5 all stay.
        assertFalse(NoticeService.syncUnread(c, ME,
            new JSONObject().put(String.valueOf(PEER), 1), new JSONArray(), 4));
        assertEquals(5, NativeReceipts.revision(c, ME));
        assertEquals(3, NativeReceipts.unread(c, ME, PEER));
        assertEquals(3, NoticeService.accountCounts(c, ME).getInt("message_unread"));
        assertEquals(1, NativeReceipts.v4Unread(c, ME).length());
    }

    @Test public void freshFriendRequestIsNotifiedOnceAndCounted() throws Exception {
        JSONArray requests = new JSONArray().put(new JSONObject().put("id", PEER)
            .put("nickname", "Ann").put("request_id", "request-id-000001"));
        NoticeService.configure(c, new JSONObject().put("user", ME).put("requests", requests),
            "nicq_session=receipts");
        // Once this call has run, asking NativeReceipts again reports no fresh requests, so the
        // same request is not notified twice.
        NoticeService.requests(c, ME, requests);
        assertEquals(0, NativeReceipts.requests(c, ME, requests).length());
        assertEquals(1, NoticeService.accountCounts(c, ME).getInt("request_count"));
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        assertEquals(1, Shadows.shadowOf(manager).getAllNotifications().size());
        // A single notification is posted, and its number of 1 matches the request_count.
        assertEquals(1, manager.getActiveNotifications()[0].getNotification().number);
    }

    @Test public void legacyCountsMigrateOnce() throws Exception {
        NoticeService.prefs(c).edit().putInt("count-" + ME + "-" + PEER, 4)
            .putInt("count-" + ME + "--1", 7).commit();
        // After migration the peer's 4 is used and the stored 7 for -1 is not; a later legacy
        // entry of 2 for OTHER is ignored, since migration runs only once.
        NativeReceipts.migrateLegacy(c, ME, NoticeService.prefs(c));
        assertEquals(4, NativeReceipts.unread(c, ME, -1));
        NoticeService.prefs(c).edit().putInt("count-" + ME + "-" + OTHER, 2).commit();
        NativeReceipts.migrateLegacy(c, ME, NoticeService.prefs(c));
        assertEquals(4, NativeReceipts.unread(c, ME, -1));
    }
}
