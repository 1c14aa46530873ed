/*
 * Calls the record bridge methods the way the page does and checks their replies and the files
 * under records in the app's files directory. Records get an FWTJ-year-counter number and an
 * optional per-prefix commission number. They are saved, drafted with a revision check, pinned,
 * listed and deleted. Restore adds backup records as new copies and leaves the disk as it was when
 * a backup is bad. A new App is created before each test, and the helpers build record JSON and
 * parse the bridge's string replies.
 */
package cn.bririvio.housingrecord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 4 and 5: records and restore, through the bridge as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    private App app;

    @Before public void start() {
        app = new App();
    }

    /**
     * A minimal record: an id, a values object given as raw JSON, no photos and no done items.
     */
    private static String record(String id, String values) {
        return "{\"id\":\"" + id + "\",\"values\":" + values + ",\"photos\":{},\"done\":[]}";
    }

    /**
     * Creation answers an empty string when refused, which becomes null here. The second argument
     * is the two-digit year placed in the number.
     */
    private JSONObject create(String id, String values) throws Exception {
        String created = (String) app.call("createNumberedRecord", record(id, values), "26");
        return created.isEmpty() ? null : new JSONObject(created);
    }

    private JSONObject load(String id) throws Exception {
        return new JSONObject((String) app.call("loadRecord", id));
    }

    private static String number(JSONObject record) throws Exception {
        return record.getJSONObject("values").getString("recordNo");
    }

    private JSONArray list() throws Exception {
        return new JSONArray((String) app.call("listRecords"));
    }

    /**
     * A draft holds the record without photos and with a changed name, wrapped with an empty photo
     * manifest. Any draftRevision on the record is kept, and the app checks it.
     */
    private static String draft(JSONObject record, String name) throws Exception {
        JSONObject copy = new JSONObject(record.toString());
        copy.remove("photos");
        copy.getJSONObject("values").put("name", name);
        return new JSONObject().put("record", copy).put("photoManifest", new JSONObject()).toString();
    }

    @Test public void recordsAreCreatedListedLoadedSavedDraftedPinnedAndDeleted() throws Exception {
        JSONObject first = create("1700000000001", "{\"name\":\"一号楼\",\"address\":\"东路1号\"}");
        // The counter is padded to four digits, so the first record of year 26 is FWTJ-26-0001.
        assertEquals("FWTJ-26-0001", number(first));
        JSONObject second = create("1700000000002", "{\"name\":\"二号楼\",\"commissionPrefix\":\"W-\"}");
        assertEquals("FWTJ-26-0002", number(second));
        // A commission prefix has its own counter, appended directly: W- then 0001.
        assertEquals("W-0001", second.getJSONObject("values").getString("commissionNo"));
        assertEquals("1700000000002", new JSONObject((String) app.call("loadCurrentRecord")).getString("id"));

        second.getJSONObject("values").put("notes", "墙面开裂").put("recordNo", "改号");
        // Saving keeps the assigned number even when the saved copy tries to change it.
        assertEquals(true, app.call("saveRecord", second.toString()));
        assertEquals("墙面开裂", load("1700000000002").getJSONObject("values").getString("notes"));
        assertEquals("FWTJ-26-0002", number(load("1700000000002")));

        // The first draft of a record returns revision 1 and stores it as draftRevision.
        assertEquals(1L, app.call("saveRecordDraft", draft(first, "一号楼（改）")));
        assertEquals("一号楼（改）", load("1700000000001").getJSONObject("values").getString("name"));
        assertEquals(1L, load("1700000000001").getLong("draftRevision"));
        JSONArray listed = list();
        assertEquals(2, listed.length());
        // Pinning the second list entry moves it to the top with a positive pinnedAt. Unpinning
        // sets pinnedAt back to 0 and it returns to second place.
        String last = listed.getJSONObject(1).getString("id");
        for (int i = 0; i < 2; i++) {
            if (listed.getJSONObject(i).getString("id").equals("1700000000001")) {
                assertEquals("一号楼（改）", listed.getJSONObject(i).getString("name"));
            }
        }
        assertEquals(true, app.call("setRecordPinned", last, true));
        assertEquals(last, list().getJSONObject(0).getString("id"));
        assertTrue(list().getJSONObject(0).getLong("pinnedAt") > 0);
        assertEquals(true, app.call("setRecordPinned", last, false));
        assertEquals(0L, list().getJSONObject(1).getLong("pinnedAt"));

        assertEquals(true, app.call("deleteRecord", "1700000000002"));
        assertEquals(1, list().length());
        // A deleted record loads as an empty string, and the current record, which was this one,
        // clears as well.
        assertEquals("", app.call("loadRecord", "1700000000002"));
        assertEquals("", app.call("loadCurrentRecord"));
        // Deleting or pinning an id that is not there returns false.
        assertEquals(false, app.call("deleteRecord", "1700000000002"));
        assertEquals(false, app.call("setRecordPinned", "1700000000002", true));
    }

    @Test public void numbersTakeTheSmallestFreeCounterOfTheYearAndOldRecordsAreNumberedFirst() throws Exception {
        // A number from an earlier year is kept as it stands.
        assertEquals(true, app.call("saveRecord", record("1", "{\"name\":\"去年\",\"recordNo\":\"FWTJ-25-0001\"}")));
        assertEquals(true, app.call("saveRecord", record("2", "{\"name\":\"未编号\"}")));
        // A lowercase number still takes counter 0002 of year 26.
        assertEquals(true, app.call("saveRecord", record("3", "{\"name\":\"占号\",\"recordNo\":\"fwtj-26-0002\"}")));
        // A blank name is refused.
        assertEquals(false, app.call("saveRecord", record("4", "{\"name\":\" \"}")));
        // Creating first numbers the older unnumbered record with the free 0001. The new record
        // then skips the taken 0002 and gets 0003.
        assertEquals("FWTJ-26-0003", number(create("5", "{\"name\":\"新\"}")));
        assertEquals("FWTJ-26-0001", number(load("2")));
        assertEquals("FWTJ-25-0001", number(load("1")));
        // A four-digit year is refused. A later two-digit year leaves existing numbers unchanged.
        assertEquals(false, app.call("ensureRecordNumbers", "2026"));
        assertEquals(true, app.call("ensureRecordNumbers", "27"));
        assertEquals("FWTJ-26-0001", number(load("2")));
    }

    @Test public void commissionNumbersAreNeverReusedAndRunOut() throws Exception {
        // Commission counters only go up: deleting the record holding W0001 does not free that
        // number, so the next is W0002.
        assertEquals("W0001", create("1", "{\"name\":\"a\",\"commissionPrefix\":\"W\"}").getJSONObject("values").getString("commissionNo"));
        assertEquals(true, app.call("deleteRecord", "1"));
        assertEquals("W0002", create("2", "{\"name\":\"b\",\"commissionPrefix\":\"W\"}").getJSONObject("values").getString("commissionNo"));
        File counters = new File(app.activity.getFilesDir(), "records/commission-counters.json");
        // At 9999 no four-digit commission number is left, so creation fails and nothing is added.
        Files.write(counters.toPath(), "{\"W\":9999}".getBytes());
        assertEquals(null, create("3", "{\"name\":\"c\",\"commissionPrefix\":\"W\"}"));
        // A prefix containing a space is refused, and so is an id that already exists.
        assertEquals(null, create("4", "{\"name\":\"d\",\"commissionPrefix\":\"有 空格\"}"));
        assertEquals(null, create("2", "{\"name\":\"重复\"}"));
        assertEquals(1, list().length());
    }

    @Test public void staleDraftsAndSavesAreRefusedAndDeletedRecordsStayDeleted() throws Exception {
        JSONObject value = create("1", "{\"name\":\"a\"}");
        // A draft without a revision is accepted once as revision 1. The same draft sent again is
        // now stale and gets -1, and a full save without the revision is refused.
        assertEquals(1L, app.call("saveRecordDraft", draft(value, "b")));
        assertEquals(-1L, app.call("saveRecordDraft", draft(value, "c")));
        assertEquals(false, app.call("saveRecord", value.toString()));
        // A draft must not carry photos, so adding a photos object gets -1 even with the current
        // revision.
        JSONObject withPhotos = new JSONObject(draft(value.put("draftRevision", 1), "d"));
        withPhotos.getJSONObject("record").put("photos", new JSONObject());
        assertEquals(-1L, app.call("saveRecordDraft", withPhotos.toString()));
        // With the current revision, the full save succeeds.
        assertEquals(true, app.call("saveRecord", value.toString()));
        assertEquals(true, app.call("deleteRecord", "1"));
        // After deletion, both save paths stay refused and the record file is gone from disk.
        assertEquals(false, app.call("saveRecord", value.toString()));
        assertEquals(-1L, app.call("saveRecordDraft", draft(value, "e")));
        assertEquals("", app.call("loadRecord", "1"));
        assertFalse(new File(app.activity.getFilesDir(), "records/1.json").exists());
    }

    /**
     * Two records: one with a single data-URL photo, and one already numbered in year 24.
     */
    private static String backup(String photoSource) {
        return "[{\"id\":\"1700000000000\",\"values\":{\"name\":\"甲\",\"recordNo\":\"FWTJ-26-0001\"},\"done\":[],"
                + "\"photos\":{\"现场照片\":[{\"no\":\"1\",\"src\":\"" + photoSource + "\",\"width\":4,\"height\":3}]}},"
                + "{\"id\":\"5\",\"values\":{\"name\":\"乙\",\"recordNo\":\"FWTJ-24-0007\"},\"photos\":{},\"done\":[]}]";
    }

    @Test public void restoreAddsCopiesWithNewIdsKeepingFreeNumbers() throws Exception {
        create("1", "{\"name\":\"现有\"}");
        // Both records are added. The first record's FWTJ-26-0001 is already held, so it takes
        // 0002 and gets a new id, keeping the old id in restoredFrom. The year-24 number is free
        // and is kept.
        JSONObject result = new JSONObject((String) app.call("restoreProjects", backup("data:image/jpeg;base64,AAAA"), "26"));
        assertEquals(2, result.getInt("count"));
        JSONArray listed = list();
        assertEquals(3, listed.length());
        for (int i = 0; i < 3; i++) {
            JSONObject restored = load(listed.getJSONObject(i).getString("id"));
            String name = restored.getJSONObject("values").getString("name");
            if (name.equals("甲")) {
                assertEquals("FWTJ-26-0002", number(restored));
                assertEquals("1700000000000", restored.getString("restoredFrom"));
                assertNotEquals("1700000000000", restored.getString("id"));
            }
            if (name.equals("乙")) assertEquals("FWTJ-24-0007", number(restored));
        }
    }

    @Test public void aBadBackupIsRefusedWithTheDiskUntouched() throws Exception {
        create("1", "{\"name\":\"现有\"}");
        File directory = new File(app.activity.getFilesDir(), "records");
        String[] before = directory.list();
        byte[] index = Files.readAllBytes(new File(directory, "index.json").toPath());
        // Refused archives are a photo from a web URL, an empty list, and a list whose two records
        // share one id.
        for (String archive : new String[] {backup("http://x/1.jpg"), "[]", backup("data:image/png;base64,AA").replace("\"5\"", "\"1700000000000\"")}) {
            JSONObject result = new JSONObject((String) app.call("restoreProjects", archive, "26"));
            assertFalse(result.getBoolean("ok"));
            assertEquals("恢复失败，未覆盖现有项目。请检查备份文件及可用空间。", result.getString("error"));
        }
        // The directory listing and the index bytes must match what was there before the failed
        // restores.
        String[] after = directory.list();
        Arrays.sort(before);
        Arrays.sort(after);
        assertArrayEquals(before, after);
        assertArrayEquals(index, Files.readAllBytes(new File(directory, "index.json").toPath()));
    }
}
