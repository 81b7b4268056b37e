/*
 * Runs DbHelper against a real SQLite database under Robolectric. Each test gets a fresh helper
 * from setUp, writes through the public methods and reads the results back through the same
 * helper. The assertions therefore pin down stored results rather than internals. The tests cover
 * field-value coercion, keeping the guid column, account selection, the outbox's grouping and
 * acknowledgement, and batch replacement of devices and wujiang. They also cover prefix matching
 * and an upgrade from a hand-built version-2 schema.
 */
package com.alneria;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {
    private Context ctx;
    private DbHelper db;

    @Before public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        db = new DbHelper(ctx);
    }

    @After public void tearDown() { db.close(); }

    /**
     * Expected coercion: "007" reads back as the number 7, "2.50" as 2.5 and "1e3" as 1000, while
     * "+5" stays a string. In setFields a boolean stays a boolean, a JSON null removes the key
     * ("gone"), and the string "12" becomes 12. setField on an id with no row returns null instead
     * of creating one.
     */
    @Test public void setValuesAreStoredAsNumbersOnlyWhenTheyParse() throws Exception {
        db.upsertAccount(1, "g_1", "{\"id\":1,\"guid\":\"g_1\",\"zh\":\"a\"}");
        db.setField(1, "lead", "007");
        db.setField(1, "price", "2.50");
        db.setField(1, "sci", "1e3");
        db.setField(1, "plus", "+5");
        db.setFields(1, new JSONObject("{\"flag\":true,\"gone\":null,\"n\":\"12\"}"));
        JSONObject o = new JSONObject(db.getAccount(1));
        assertEquals(7L, ((Number) o.get("lead")).longValue());
        assertEquals(2.5, o.getDouble("price"), 0);
        assertEquals(1000L, ((Number) o.get("sci")).longValue());
        assertEquals("+5", o.get("plus"));
        assertEquals(true, o.get("flag"));
        assertFalse(o.has("gone"));
        assertEquals(12L, ((Number) o.get("n")).longValue());
        assertNull(db.setField(99, "x", "1"));
    }

    /**
     * mergeAccount stores a body with no guid key under the guid pp_1. The row must still be
     * counted and taken under pp_1 after setField and setFields. So neither write may rebuild the
     * guid column from the JSON body.
     */
    @Test public void setFieldAndSetFieldsKeepTheGuidColumnOfARecordWithoutAGuid() throws Exception {
        db.mergeAccount(1, "pp_1", "{\"OnOff\":1}");
        db.setField(1, "lv", "2");
        assertEquals(1, db.countAccountsByGuid("pp_1"));
        db.setFields(1, new JSONObject("{\"lv\":3}"));
        assertEquals(3, new JSONObject(db.takeNextAccount("pp_1")).getInt("lv"));
    }

    /**
     * Rows 1 and 2 both have guid g and q = "x". Only row 1 is returned and changed; row 2 gains
     * no v. A value that matches no row gives null, and so does an empty guid.
     */
    @Test public void updateFieldWhereTakesTheFirstMatchAndNeedsAnIdInTheJson() throws Exception {
        db.upsertAccount(1, "g", "{\"ID\":1,\"q\":\"x\"}");
        db.upsertAccount(2, "g", "{\"ID\":2,\"q\":\"x\"}");
        db.upsertAccount(3, "h", "{\"q\":\"y\"}");
        assertEquals(1, new JSONObject(db.updateFieldWhere("g", "q", "x", "v", "5")).getInt("ID"));
        assertFalse(new JSONObject(db.getAccount(2)).has("v"));
        assertNull(db.updateFieldWhere("g", "q", "none", "v", "5"));
        assertNull(db.updateFieldWhere("", "q", "y", "v", "5"));
    }

    /**
     * Trace: row 1 is off and row 6 has another guid, which leaves rows 2 (OnOff "1.0", t 2), 3
     * ("1", "7.9"), 4 (1, 7) and 5 (1, 9). The expected pick is row 3. So "1.0" does not count as
     * on, and t "7.9" does not rank after 7.
     */
    @Test public void takeNextAccountPicksTheLowestTAmongOnOffOne() throws Exception {
        db.upsertAccount(1, "g", "{\"id\":1,\"OnOff\":0,\"t\":1}");
        db.upsertAccount(2, "g", "{\"id\":2,\"OnOff\":\"1.0\",\"t\":2}");
        db.upsertAccount(3, "g", "{\"id\":3,\"OnOff\":\"1\",\"t\":\"7.9\"}");
        db.upsertAccount(4, "g", "{\"id\":4,\"OnOff\":1,\"t\":7}");
        db.upsertAccount(5, "g", "{\"id\":5,\"OnOff\":1,\"t\":9}");
        db.upsertAccount(6, "other", "{\"id\":6,\"OnOff\":1,\"t\":0}");
        assertEquals(3, new JSONObject(db.takeNextAccount("g")).getInt("id"));
        assertNull(db.takeNextAccount("nobody"));
    }

    /**
     * Index 0 of each dequeued row is the seq (a Long), index 1 the action and index 4 the data,
     * which may be null for a delete. The two upserts for id 1 and guid g form one group, and only
     * the newest ({"v":2}) is handed out. The delete comes first.
     */
    @Test public void outboxSendsTheNewestOfEachGroupAndAckRemovesOnlyOlderRows() {
        db.enqueueReport("upsert", 1, "g", "{\"v\":1}");
        db.enqueueReport("delete", 2, "g", null);
        db.enqueueReport("upsert", 1, "g", "{\"v\":2}");
        List<Object[]> rows = db.dequeueReports(10);
        assertEquals(2, rows.size());
        assertEquals("delete", rows.get(0)[1]);
        assertNull(rows.get(0)[4]);
        assertEquals("{\"v\":2}", rows.get(1)[4]);
        // Dequeuing does not remove rows: the count below starts from four rows. Acking the
        // {"v":2} seq removes v1 and v2 but not v3, which was queued later. Acking an unknown seq
        // removes nothing, even though 12345 is larger than every queued seq. That leaves the
        // delete and v3.
        long seq = (Long) rows.get(1)[0];
        db.enqueueReport("upsert", 1, "g", "{\"v\":3}");
        db.ackReport(seq);
        db.ackReport(12345);
        assertEquals(2, db.outboxCount());
        assertEquals("{\"v\":3}", db.dequeueReports(10).get(1)[4]);
    }

    /**
     * A device entry needs id or ID, so the third entry is skipped and the count is 2. "[]" and
     * unparseable text leave the table as it is. A non-empty list replaces the whole table, which
     * is why J1 disappears. Wujiang rows are keyed by quancheng together with zizhanfa: "A" with
     * and without zizhanfa gives two rows, and an entry with no quancheng is skipped. Unlike
     * devices, "[]" empties the wujiang table.
     */
    @Test public void batchWritersTreatAnEmptyListDifferently() {
        db.upsertDevicesBatch("[{\"id\":1,\"jihuoma\":\"J1\"},{\"ID\":2,\"jihuoma\":\"J2\"},{\"jihuoma\":\"none\"}]");
        assertEquals(2, db.deviceCount());
        db.upsertDevicesBatch("[]");
        db.upsertDevicesBatch("not json");
        assertEquals(2, db.deviceCount());
        db.upsertDevicesBatch("[{\"id\":3,\"jihuoma\":\"J3\"}]");
        assertNull(db.getDeviceByJihuoma("J1"));
        assertEquals(1, db.deviceCount());

        db.upsertWujiangBatch("[{\"quancheng\":\"A\"},{\"quancheng\":\"A\",\"zizhanfa\":\"x\"},{\"zizhanfa\":\"y\"}]");
        assertEquals(2, db.wujiangCount());
        db.upsertWujiangBatch("[]");
        assertEquals(0, db.wujiangCount());
    }

    @Test public void prefixClearAndCountUseTheSamePattern() {
        for (String g : new String[]{"ab_1", "abc_1", "ab", "xy_1"}) {
            // Ids come from the guid's hash, masked into 0..65535, and the test needs the four ids
            // to be distinct.
            db.upsertAccount(g.hashCode() & 0xffff, g, "{}");
        }
        // Prefix "ab" counts only "ab_1": neither "abc_1" nor the bare guid "ab" matches.
        // countAccountsByGuid is an exact match. An empty prefix clears nothing, and clearing "ab"
        // removes only "ab_1".
        assertEquals(1, db.countAccountsByPrefix("ab"));
        assertEquals(1, db.countAccountsByGuid("ab"));
        db.clearAccountsByPrefix("");
        assertEquals(4, db.accountCount());
        db.clearAccountsByPrefix("ab");
        assertEquals(3, db.accountCount());
        assertEquals(1, db.countAccountsByGuid("abc_1"));
        db.clearAccountsByGuid("ab");
        assertEquals(2, db.accountCount());
    }

    /**
     * Builds a version-2 file by hand, with accounts, outbox and a wujiang table keyed by
     * quancheng alone, and no devices table. Reopening through DbHelper upgrades it. The account
     * row survives, but the old wujiang row is gone. Afterwards "A" with zizhanfa x and "A" with
     * null are separate rows, and reading with "" returns the null one. The new devices table
     * accepts writes.
     */
    @Test public void upgradeFromVersionTwoAddsDevicesRebuildsWujiangAndKeepsAccounts() {
        // Closing releases the helper's connection so the file can be deleted and recreated with
        // the old schema.
        db.close();
        ctx.deleteDatabase("accounts.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("accounts.db"), null);
        old.execSQL("CREATE TABLE accounts (id INTEGER PRIMARY KEY, guid TEXT NOT NULL, data TEXT NOT NULL, updated_at INTEGER NOT NULL)");
        old.execSQL("CREATE TABLE outbox (seq INTEGER PRIMARY KEY AUTOINCREMENT, action TEXT NOT NULL, id INTEGER NOT NULL, guid TEXT NOT NULL, data TEXT, created_at INTEGER NOT NULL)");
        old.execSQL("CREATE TABLE wujiang (quancheng TEXT PRIMARY KEY, data TEXT NOT NULL, updated_at INTEGER NOT NULL)");
        old.execSQL("INSERT INTO accounts VALUES (1, 'g', '{}', 0)");
        old.execSQL("INSERT INTO wujiang VALUES ('A', '{}', 0)");
        old.setVersion(2);
        old.close();

        db = new DbHelper(ctx);
        assertEquals(1, db.accountCount());
        assertEquals(0, db.wujiangCount());
        db.upsertWujiang("A", "x", "{\"n\":1}");
        db.upsertWujiang("A", null, "{\"n\":2}");
        assertEquals(2, db.wujiangCount());
        assertEquals("{\"n\":2}", db.getWujiang("A", ""));
        db.upsertDevice(1, "J", "{}");
        assertEquals(1, db.deviceCount());
    }
}
