/*
 * Keeps accounts, a queue of pending reports (outbox), a device list and a wujiang cache in one
 * SQLite database, each row holding a JSON string plus a few key columns copied out of it. Every
 * writing method is synchronized on the helper and uses the helper's writable connection. Public
 * read methods use a separate read-only connection from readDb, which can read while a write is
 * running because onConfigure puts the database in WAL mode. Account edits load the current JSON
 * through the writable connection, merge the new fields (tryParseNumber turns numeric strings into
 * numbers), and replace the row. Outbox rows are enqueued, read back as the newest row of each
 * (action, id, guid) group, and removed group by group in ackReport.
 */
package com.alneria;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 本地 SQLite 账号存储。
 * 核心理念：存 JSON blob。服务器端字段增减时不用改这里——整条记录就是原样的 JSON 字符串。
 * setField / setFields / mergeAccount 走“读-改-写”：取出旧记录、合并传入字段、再写回。
 */
public class DbHelper extends SQLiteOpenHelper {
    private static final String TAG = "AlneRia.DB";
    /**
     * Both the helper's own connection and the read-only one in readDb find the file through this
     * name, so both always open the same database.
     */
    private static final String DB_NAME = "accounts.db";
    // v5：wujiang 增加 zizhanfa 列，唯一键改为 (quancheng, zizhanfa)
    private static final int VER = 5;
    // 只读连接：WAL 模式下可与写连接并发读，读写互不阻塞。
    // 所有读操作都走这里，写操作绝不经由它。
    private volatile SQLiteDatabase readConnection;
    /**
     * Only used to get the database file path when readDb opens the read-only connection.
     */
    private final Context appContext;

    public DbHelper(Context ctx) {
        // VER is compared with the version stored in the file when a connection is opened; a lower
        // stored version runs onUpgrade with that stored version as oldVersion.
        super(ctx.getApplicationContext(), DB_NAME, null, VER);
        appContext = ctx.getApplicationContext();
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // This runs only for connections the helper opens itself. The read-only connection in
        // readDb does not go through it, so it stays in the journal mode that was set here and
        // gets its own busy_timeout.
        super.onConfigure(db);
        // WAL：读写并发不互斥；NORMAL：WAL 下安全且快；busy_timeout：写锁争用时最多等 5 秒而非立刻 SQLITE_BUSY。
        // PRAGMA 统一用 rawQuery 执行，pragma() 先走一步游标，语句才真正执行。
        pragma(db, "PRAGMA journal_mode=WAL");
        pragma(db, "PRAGMA synchronous=NORMAL");
        pragma(db, "PRAGMA busy_timeout=5000");
    }

    private static void pragma(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        try { c.moveToFirst(); } finally { c.close(); }
    }

    /** 懒建只读连接。WAL 模式下只读连接与主写连接可真正并发，读写互不阻塞。 */
    private SQLiteDatabase readDb() {
        // Double-checked locking. The volatile field lets the usual path return without taking the
        // lock. The check is repeated inside the lock because another thread may have opened the
        // connection in the meantime. The lock is this helper, the same monitor the synchronized
        // write methods and close use, so opening the reader waits for a write method that is
        // running.
        SQLiteDatabase r = readConnection;
        if (r != null && r.isOpen()) return r;
        synchronized (this) {
            if (readConnection == null || !readConnection.isOpen()) {
                getWritableDatabase(); // 确保数据库文件/WAL 已初始化，只读连接才能打开
                // The file path comes from the same DB_NAME the helper passed to its superclass,
                // so readers see what the writer has committed.
                readConnection = SQLiteDatabase.openDatabase(
                        appContext.getDatabasePath(DB_NAME).getPath(),
                        null,
                        SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS
                );
                // Needed here because this connection skips onConfigure. Without it, a read that
                // hits a lock fails at once with SQLITE_BUSY instead of waiting up to 5 seconds.
                pragma(readConnection, "PRAGMA busy_timeout=5000");
            }
            return readConnection;
        }
    }

    @Override
    public synchronized void close() {
        // After close, readConnection stays non-null but isOpen() is false, so the next readDb
        // call opens a new read-only connection.
        if (readConnection != null) readConnection.close();
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only a new database file runs onCreate, and it builds the version 5 schema directly.
        // Existing files get their tables from onUpgrade, so any change to a table here needs a
        // matching step there.
        db.execSQL("CREATE TABLE IF NOT EXISTS accounts ("
                + "id INTEGER PRIMARY KEY,"
                + "guid TEXT NOT NULL,"
                + "data TEXT NOT NULL,"
                + "updated_at INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_guid ON accounts(guid)");
        // outbox：待上报缓冲。seq 自增，收到确认（ackReport）后才删。
        db.execSQL("CREATE TABLE IF NOT EXISTS outbox ("
                + "seq INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "action TEXT NOT NULL,"
                + "id INTEGER NOT NULL,"
                + "guid TEXT NOT NULL,"
                + "data TEXT,"
                + "created_at INTEGER NOT NULL)");
        // devices：设备注册表镜像，按 id 为主键，jihuoma 建索引。
        db.execSQL("CREATE TABLE IF NOT EXISTS devices ("
                + "id INTEGER PRIMARY KEY,"
                + "jihuoma TEXT NOT NULL,"
                + "data TEXT NOT NULL,"
                + "updated_at INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_devices_jihuoma ON devices(jihuoma)");
        // wujiang：全量缓存。(quancheng, zizhanfa) 唯一。
        db.execSQL("CREATE TABLE IF NOT EXISTS wujiang ("
                + "quancheng TEXT NOT NULL,"
                + "zizhanfa TEXT NOT NULL DEFAULT '',"
                + "data TEXT NOT NULL,"
                + "updated_at INTEGER NOT NULL,"
                + "PRIMARY KEY (quancheng, zizhanfa))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps add up. A version 2 file runs all three blocks in order: it creates devices,
        // then the single-key wujiang table, then drops that table and builds the version 5 one.
        if (oldVersion < 3) {
            db.execSQL("CREATE TABLE IF NOT EXISTS devices ("
                    + "id INTEGER PRIMARY KEY,"
                    + "jihuoma TEXT NOT NULL,"
                    + "data TEXT NOT NULL,"
                    + "updated_at INTEGER NOT NULL)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_devices_jihuoma ON devices(jihuoma)");
        }
        if (oldVersion < 4) {
            db.execSQL("CREATE TABLE IF NOT EXISTS wujiang ("
                    + "quancheng TEXT PRIMARY KEY,"
                    + "data TEXT NOT NULL,"
                    + "updated_at INTEGER NOT NULL)");
        }
        if (oldVersion < 5) {
            // Dropping the table discards every cached wujiang row. The table stays empty until
            // upsertWujiangBatch or upsertWujiang writes to it again.
            db.execSQL("DROP TABLE IF EXISTS wujiang");
            db.execSQL("CREATE TABLE IF NOT EXISTS wujiang ("
                    + "quancheng TEXT NOT NULL,"
                    + "zizhanfa TEXT NOT NULL DEFAULT '',"
                    + "data TEXT NOT NULL,"
                    + "updated_at INTEGER NOT NULL,"
                    + "PRIMARY KEY (quancheng, zizhanfa))");
        }
    }

    /** 插入或覆盖一整条（以服务器推下来的 JSON 为准）。返回是否成功。 */
    public synchronized boolean upsertAccount(long id, String guid, String data) {
        // Other synchronized methods in this class call this one while already holding the lock.
        // Java monitors are reentrant, so the nested call does not block.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("guid", guid);
        cv.put("data", data);
        cv.put("updated_at", System.currentTimeMillis());
        // CONFLICT_REPLACE：主键已存在就覆盖，不存在就插入
        long r = db.insertWithOnConflict("accounts", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        // insertWithOnConflict returns -1 on failure. Otherwise REPLACE has deleted any row with
        // this id and inserted the new one, so guid, data and updated_at are all rewritten.
        return r != -1;
    }

    /**
     * 给指定 id 记录的某个字段赋值（核心能力）。返回更新后的整条 JSON，找不到返回 null。
     * 字段值尝试按数字解析：能解析成数字就存数字，否则存字符串——保持 JSON 类型正确。
     */
    public synchronized String setField(long id, String field, String value) {
        // This reads through the writable connection while the lock is held, so nothing can change
        // the row between this read and the write below. If there is no row, the method returns
        // null and does not create one; mergeAccount does create one.
        String cur = getAccountInternal(id);
        if (cur == null) return null;
        try {
            JSONObject o = new JSONObject(cur);
            // Examples: "007" matches the integer pattern and is stored as the number 7; "1.0"
            // becomes 1; "abc" and "" stay strings.
            Object parsed = tryParseNumber(value);
            if (parsed != null) o.put(field, parsed);
            else o.put(field, value);
            // The guid column is rewritten from the record's own "guid" field. A record without
            // that field keeps the guid column it has.
            String guid = o.optString("guid", getGuidInternal(id));
            upsertAccount(id, guid, o.toString());
            return o.toString();
        } catch (Exception e) {
            // Any exception, such as stored data that is not a JSON object, is logged and gives
            // null. This is the same result as a missing id.
            Log.e(TAG, "setField id=" + id + " field=" + field, e);
            return null;
        }
    }

    /** 一次性给多个字段赋值。 */
    public synchronized String setFields(long id, JSONObject fields) {
        // Works like setField but takes the values from a JSONObject. The record is written once,
        // after every key has been applied.
        String cur = getAccountInternal(id);
        if (cur == null) return null;
        try {
            JSONObject o = new JSONObject(cur);
            Iterator<String> it = fields.keys();
            while (it.hasNext()) {
                String k = it.next();
                Object raw = fields.opt(k);
                if (raw == null || JSONObject.NULL.equals(raw)) continue;
                // Booleans, nested objects and arrays keep their JSON type. Every other value
                // goes through its string form before number parsing. JSON-null entries leave the
                // field unchanged.
                if (raw instanceof Boolean || raw instanceof JSONObject || raw instanceof JSONArray) {
                    o.put(k, raw);
                    continue;
                }
                // Examples: the number 5 becomes "5" and then 5; a double 2.0 becomes "2.0" and
                // then 2; the string "3" becomes the number 3. A numeric string coming in
                // therefore ends up stored as a number.
                String vs = String.valueOf(raw);
                Object parsed = tryParseNumber(vs);
                if (parsed != null) o.put(k, parsed);
                else o.put(k, vs);
            }
            // The same guid rule as in setField: the JSON "guid" wins, otherwise the current
            // column value is kept.
            String guid = o.optString("guid", getGuidInternal(id));
            upsertAccount(id, guid, o.toString());
            return o.toString();
        } catch (Exception e) {
            Log.e(TAG, "setFields id=" + id, e);
            return null;
        }
    }

    /**
     * 按条件改某字段：扫指定 guid 下（guid 为空则扫全部）的账号，找第一个 where 字段等于 whereValue 的账号，
     * 把它的 setField 改成 setValue 后保存。
     * 返回：成功=改后的整条 JSON；未找到或命中行无有效 id=null。单行解析失败只记日志并继续扫描。
     */
    public synchronized String updateFieldWhere(String guid, String whereField, String whereValue,
                                                String setField, String setValue) {
        // The writable connection is used because the match found here is written back on the same
        // connection. A null or empty guid scans the whole table in id order.
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = (guid == null || guid.isEmpty())
                ? db.query("accounts", new String[]{"data", "guid"}, null, null, null, null, "id ASC")
                : db.query("accounts", new String[]{"data", "guid"}, "guid=?", new String[]{guid}, null, null, "id ASC");
        try {
            while (c.moveToNext()) {
                String data = c.getString(0);
                String rowGuid = c.getString(1);
                try {
                    JSONObject o = new JSONObject(data);
                    Object cur = o.opt(whereField);
                    // A missing or JSON-null field compares as "", so whereValue "" matches
                    // records that lack the field. Numbers compare by their string form, so a
                    // stored 1.0 gives "1.0", not "1".
                    String cs = cur == null || JSONObject.NULL.equals(cur) ? "" : String.valueOf(cur);
                    if (cs.equals(whereValue)) {
                        // The row to rewrite is found from the JSON "ID" key, then "id", not from
                        // the id column. If both are missing, the scan stops and returns null;
                        // later rows are not tried.
                        long rid = o.optLong("ID", o.optLong("id", -1));
                        if (rid < 0) return null;
                        Object parsed = tryParseNumber(setValue);
                        if (parsed != null) o.put(setField, parsed);
                        else o.put(setField, setValue);
                        // The guid comes from the row's guid column, not from the JSON. setField
                        // does the reverse.
                        upsertAccount(rid, rowGuid, o.toString());
                        return o.toString();
                    }
                } catch (Exception e) {
                    // A row whose data cannot be parsed is skipped, and the scan moves on to the
                    // next row.
                    Log.e(TAG, "updateFieldWhere parse fail", e);
                }
            }
        } finally {
            c.close();
        }
        return null;
    }

    /** 把字符串值尽量解析成数字（整数 Long / 浮点 Double），解析不了返回 null（视为字符串）。 */
    private static Object tryParseNumber(String v) {
        if (v == null) return null;
        String t = v.trim();
        if (t.isEmpty()) return null;
        // Integers too large for a long make parseLong throw and fall through to the
        // floating-point branch. For example, "99999999999999999999" becomes 1.0E20, and because
        // it is larger than Long.MAX_VALUE it is returned as a Double.
        if (t.matches("-?\\d+")) {       // 纯整数
            try { return Long.parseLong(t); } catch (NumberFormatException e) { /* fall */ }
        }
        // Only a leading minus is accepted. ".5" and "1.5e3" match; "1.", "+1" and "0x10" do not,
        // so they stay strings.
        if (t.matches("-?\\d*\\.?\\d+([eE][+-]?\\d+)?")) { // 浮点/科学计数
            try {
                double d = Double.parseDouble(t);
                // 整数值浮点转回 long，保持一致（如 1.0 -> 1）
                if (d == Math.floor(d) && !Double.isInfinite(d) && Math.abs(d) <= Long.MAX_VALUE) {
                    return (long) d;
                }
                return d;
            } catch (NumberFormatException e) { return null; }
        }
        return null;
    }

    /**
     * 按 id 合并一条记录（upsert + 合并字段语义）。
     * 若该 id 已存在：把 incomingJson 里的所有字段覆盖到已有记录上再存（缺失字段保留原值）。
     * 若不存在：直接用 incomingJson 插入。返回最终整条 JSON；incomingJson 解析失败返回 null。
     */
    public synchronized String mergeAccount(long id, String guid, String incomingJson) {
        // Read through the writable connection under the lock, like setField.
        String cur = getAccountInternal(id);
        try {
            JSONObject out;
            if (cur == null) {
                // With no existing row, the incoming JSON is stored as it is, even if it has none
                // of the usual account fields.
                out = new JSONObject(incomingJson);
            } else {
                out = new JSONObject(cur);
                JSONObject inc = new JSONObject(incomingJson);
                JSONArray keys = inc.names();
                if (keys != null) {
                    // A shallow overwrite. A nested object or array replaces the old value whole.
                    // Values keep their incoming type with no number parsing, and an incoming JSON
                    // null overwrites the field, which setFields would skip.
                    for (int i = 0; i < keys.length(); i++) {
                        String k = keys.getString(i);
                        out.put(k, inc.get(k));
                    }
                }
            }
            // A non-empty guid argument wins. Otherwise the merged JSON's "guid" is used, and ""
            // if that is missing too.
            String g = (guid != null && !guid.isEmpty()) ? guid : out.optString("guid", "");
            upsertAccount(id, g, out.toString());
            return out.toString();
        } catch (Exception e) {
            // If either JSON fails to parse, nothing is written and null is returned.
            Log.e(TAG, "mergeAccount id=" + id, e);
            return null;
        }
    }

    /**
     * 按字段 zh 匹配，更新全部匹配行的某个字段。
     * 扫描表，JSON 里 "zh" 字段等于 zh 的全部行修改 field=value，并持久化。
     * 返回命中条数。
     */
    public synchronized int updateByZh(String zh, String field, String value) {
        int hit = 0;
        SQLiteDatabase db = getWritableDatabase();
        // Scans every account whatever its guid. There is no transaction, so each matching row is
        // committed by itself; if the scan fails partway, the rows already changed stay changed.
        Cursor c = db.query("accounts", new String[]{"id", "guid", "data"},
                null, null, null, null, "id ASC");
        try {
            while (c.moveToNext()) {
                long id = c.getLong(0);
                String guid = c.getString(1);
                String data = c.getString(2);
                try {
                    JSONObject o = new JSONObject(data);
                    // A missing "zh" gives the string "null", so passing zh = "null" matches
                    // records that have no zh field. A numeric zh of 123 compares as "123".
                    String cz = String.valueOf(o.opt("zh"));
                    if (!zh.equals(cz)) continue;
                    Object parsed = tryParseNumber(value);
                    if (parsed != null) o.put(field, parsed);
                    else o.put(field, value);
                    // The row is rewritten here directly, not through upsertAccount. It keeps the
                    // cursor row's own id and guid columns.
                    ContentValues cv = new ContentValues();
                    cv.put("id", id);
                    cv.put("guid", guid);
                    cv.put("data", o.toString());
                    cv.put("updated_at", System.currentTimeMillis());
                    db.insertWithOnConflict("accounts", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                    // hit counts each matched row. The result of the insert is not checked.
                    hit++;
                } catch (Exception e) {
                    Log.e(TAG, "updateByZh id=" + id, e);
                }
            }
        } finally {
            c.close();
        }
        return hit;
    }

    /**
     * 按 quid 列表批量把 quid 改成新的 value。
     * 扫描表，JSON 里 "quid" 在 quids 列表里的全部行把 quid 设为 value 并持久化。返回命中条数。
     */
    public synchronized int updateByQuid(JSONArray quids, String value) {
        int hit = 0;
        SQLiteDatabase db = getWritableDatabase();
        HashSet<String> set = new HashSet<>();
        for (int i = 0; i < quids.length(); i++) {
            // Each entry is added in its string form, so the numbers 12 and "12" in the list both
            // match a quid of "12".
            set.add(quids.optString(i));
        }
        Cursor c = db.query("accounts", new String[]{"id", "guid", "data"},
                null, null, null, null, "id ASC");
        try {
            while (c.moveToNext()) {
                long id = c.getLong(0);
                String guid = c.getString(1);
                String data = c.getString(2);
                try {
                    JSONObject o = new JSONObject(data);
                    // As in updateByZh, a missing quid compares as "null".
                    String cq = String.valueOf(o.opt("quid"));
                    if (!set.contains(cq)) continue;
                    // The new value is stored as a string with no number parsing, unlike
                    // updateByZh and setField.
                    o.put("quid", value);
                    ContentValues cv = new ContentValues();
                    cv.put("id", id);
                    cv.put("guid", guid);
                    cv.put("data", o.toString());
                    cv.put("updated_at", System.currentTimeMillis());
                    db.insertWithOnConflict("accounts", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                    hit++;
                } catch (Exception e) {
                    Log.e(TAG, "updateByQuid id=" + id, e);
                }
            }
        } finally {
            c.close();
        }
        return hit;
    }

    /**
     * 批量 upsert 账号：在一个事务内逐条写入，不删除已有记录。
     * 解析或写入失败时事务回滚，只记日志。
     */
    public synchronized void upsertAccountsBatch(String newJson) {
        SQLiteDatabase db = getWritableDatabase();
        long t0 = System.currentTimeMillis();
        // One transaction covers the whole array. If one element is not an object, getJSONObject
        // throws and the rows written before it are rolled back as well.
        db.beginTransaction();
        int cnt = 0;
        try {
            JSONArray arr = new JSONArray(newJson);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // The id comes from "id" first, then "ID", which is the reverse of
                // updateFieldWhere. Elements with neither key are skipped and not counted.
                long id = o.optLong("id", -1);
                if (id < 0) id = o.optLong("ID", -1);
                if (id < 0) continue;
                // The guid column comes from the JSON. It is "" when missing, and
                // clearAccountsByGuid cannot then target that row.
                String guid = o.optString("guid", "");
                ContentValues cv = new ContentValues();
                cv.put("id", id);
                cv.put("guid", guid);
                cv.put("data", o.toString());
                cv.put("updated_at", System.currentTimeMillis());
                db.insertWithOnConflict("accounts", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                cnt++;
            }
            db.setTransactionSuccessful();
            Log.i(TAG, "batch upsert ok 条数=" + cnt + " 耗时=" + (System.currentTimeMillis() - t0) + "ms");
        } catch (Exception e) {
            // cnt is the number of rows written before the failure. endTransaction rolls all of
            // them back.
            Log.e(TAG, "upsert batch FAILED 已写=" + cnt, e);
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached; in every other
            // case it rolls back.
            db.endTransaction();
        }
    }

    /** 删除一条。 */
    public synchronized boolean deleteAccount(long id) {
        SQLiteDatabase db = getWritableDatabase();
        // true when at least one row was removed. A missing id gives false.
        return db.delete("accounts", "id=?", new String[]{String.valueOf(id)}) > 0;
    }

    /** 清空某 guid 前缀下的本地账号。 */
    public synchronized void clearAccountsByPrefix(String pre) {
        // Without this guard, an empty prefix would give the pattern "\_%" and delete every guid
        // that starts with "_".
        if (pre == null || pre.isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        // prefixPattern escapes \, % and _ inside pre, so for pre "ab" it matches "ab_1" but not
        // "abc_1" or "ab". SQLite LIKE ignores ASCII case. countAccountsByPrefix uses the same
        // pattern.
        db.delete("accounts", "guid LIKE ? ESCAPE '\\'", new String[]{prefixPattern(pre)});
    }

    private static String prefixPattern(String pre) {
        // Backslashes are escaped first so the escapes added after them are not doubled. Example:
        // "a_b" becomes "a\_b\_%", which matches "a_b_7" but not "axb_7" or "a_b".
        return pre.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "\\_%";
    }

    /** 清空某精确 guid。 */
    public synchronized void clearAccountsByGuid(String guid) {
        // Empty guids are ignored, so rows stored with guid "" are not removed here.
        if (guid == null || guid.isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        db.delete("accounts", "guid=?", new String[]{guid});
    }

    // ===== 查询 =====
    public String getAccount(long id) {
        // The read-only connection sees only committed data. A change made inside a transaction
        // that is still open on the writer is not visible here until it commits.
        SQLiteDatabase db = readDb();
        String r = null;
        Cursor c = db.query("accounts", new String[]{"data"}, "id=?", new String[]{String.valueOf(id)}, null, null, null);
        try { if (c.moveToFirst()) r = c.getString(0); } finally { c.close(); }
        return r;
    }

    /** 写内部用：从可写连接读（事务内读必须走写连接，别走只读连接）。 */
    private String getAccountInternal(long id) {
        SQLiteDatabase db = getWritableDatabase();
        String r = null;
        Cursor c = db.query("accounts", new String[]{"data"}, "id=?", new String[]{String.valueOf(id)}, null, null, null);
        try { if (c.moveToFirst()) r = c.getString(0); } finally { c.close(); }
        return r;
    }

    /** 写内部用：该 id 行的 guid 列，无此行返回 ""。 */
    private String getGuidInternal(long id) {
        // Java evaluates this as optString's fallback argument before the call, so the query runs
        // even when the JSON has a "guid".
        Cursor c = getWritableDatabase().query("accounts", new String[]{"guid"}, "id=?", new String[]{String.valueOf(id)}, null, null, null);
        try { return c.moveToFirst() ? c.getString(0) : ""; } finally { c.close(); }
    }

    public String getAccountsByGuid(String guid) {
        SQLiteDatabase db = readDb();
        // Rows whose data is not a JSON object are logged and left out. The array can then be
        // shorter than countAccountsByGuid.
        Cursor c = db.query("accounts", new String[]{"data"}, "guid=?", new String[]{guid}, null, null, "id ASC");
        JSONArray arr = new JSONArray();
        try {
            while (c.moveToNext()) {
                try { arr.put(new JSONObject(c.getString(0))); } catch (Exception e) { Log.e(TAG, "bad json in db", e); }
            }
        } finally { c.close(); }
        return arr.toString();
    }

    /**
     * 在 OnOff=1 的账号中取 t 最小的一条。返回整条 JSON，无则返回 null。
     * 不改任何值。
     */
    public String takeNextAccount(String guid) {
        SQLiteDatabase db = readDb();
        // Rows arrive in id order and the comparison is strict, so when two rows have the same t,
        // the lower id wins. The stored string is returned exactly as it is in the table.
        Cursor c = db.query("accounts", new String[]{"data"}, "guid=?", new String[]{guid}, null, null, "id ASC");
        String best = null;
        long bestT = Long.MAX_VALUE;
        try {
            while (c.moveToNext()) {
                String data = c.getString(0);
                try {
                    JSONObject o = new JSONObject(data);
                    // toInt truncates numbers, so an OnOff of 1.9 counts as 1. A string "1.0"
                    // fails parseInt and becomes 0, so that row is left out.
                    int onOff = toInt(o.opt("OnOff"));
                    if (onOff != 1) {
                        // 只考虑 OnOff=1 的行
                        continue;
                    }
                    // A missing or unreadable t becomes 0, so such rows come before any row with a
                    // positive t.
                    long t = toLong(o.opt("t"));
                    if (t < bestT) {
                        bestT = t;
                        best = data;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "bad json in db", e);
                }
            }
        } finally { c.close(); }
        return best;
    }

    private static int toInt(Object v) {
        if (v == null) return 0;
        if (v instanceof Number) return ((Number) v).intValue();
        // Any value that cannot be parsed, and any integer string outside the int range, gives 0.
        try { return Integer.parseInt(v.toString().trim()); } catch (Exception e) { return 0; }
    }

    /** 把 JSON 值转成 long：数字直接取；字符串先按整数解析，不行再按浮点截断。解析不了返回 0。 */
    private static long toLong(Object v) {
        if (v == null) return 0;
        if (v instanceof Number) return ((Number) v).longValue();
        String s = v.toString().trim();
        // Examples: "1.7e3" gives 1700, "12.9" gives 12, "abc" gives 0. Huge values such as "1e20"
        // saturate to Long.MAX_VALUE through the cast.
        try { return Long.parseLong(s); } catch (NumberFormatException e) { /* 非整数字符串，按浮点试 */ }
        try {
            double d = Double.parseDouble(s);
            if (Double.isNaN(d) || Double.isInfinite(d)) return 0;
            return (long) d;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** 全部账号（无筛选），按 id 升序。 */
    public String getAllAccounts() {
        SQLiteDatabase db = readDb();
        // Same JSON handling as getAccountsByGuid, but over every row.
        Cursor c = db.query("accounts", new String[]{"data"}, null, null, null, null, "id ASC");
        JSONArray arr = new JSONArray();
        try {
            while (c.moveToNext()) {
                try { arr.put(new JSONObject(c.getString(0))); } catch (Exception e) { Log.e(TAG, "bad json in db", e); }
            }
        } finally { c.close(); }
        return arr.toString();
    }

    public int accountCount() {
        SQLiteDatabase db = readDb();
        // Counts rows at the SQL level, including rows whose data would fail to parse.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM accounts", null);
        try { return c.moveToFirst() ? c.getInt(0) : 0; } finally { c.close(); }
    }

    public int countAccountsByPrefix(String pre) {
        if (pre == null || pre.isEmpty()) return 0;
        SQLiteDatabase db = readDb();
        // Uses the same pattern as clearAccountsByPrefix, so at any moment it counts exactly the
        // rows that method would delete.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM accounts WHERE guid LIKE ? ESCAPE '\\'", new String[]{prefixPattern(pre)});
        try { return c.moveToFirst() ? c.getInt(0) : 0; } finally { c.close(); }
    }

    /** 只数精确 guid 的账号条数（不按前缀匹配）。 */
    public int countAccountsByGuid(String guid) {
        if (guid == null || guid.isEmpty()) return 0;
        SQLiteDatabase db = readDb();
        // Exact match only; an empty or null guid gives 0 without querying.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM accounts WHERE guid=?", new String[]{guid});
        try { return c.moveToFirst() ? c.getInt(0) : 0; } finally { c.close(); }
    }

    // ===== outbox（延迟上报缓冲）=====

    /**
     * 入队一条上报。生成的ID只递增不回收（删不会让编号重复），自增主键天然满足。
     */
    public synchronized void enqueueReport(String action, long id, String guid, String data) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("action", action);
        cv.put("id", id);
        cv.put("guid", guid);
        cv.put("data", data);
        cv.put("created_at", System.currentTimeMillis());
        // seq comes from AUTOINCREMENT, so a new row always gets a larger seq than any row before
        // it, even rows already deleted.
        db.insert("outbox", null, cv);
    }

    /** 按 seq 升序取出最多 limit 条待上报。返回 {seq, action, id, guid, data}(data可能null)。
     * 同(action,id,guid)若攒了多条旧状态，只取每组最新一条上报。
     * 被合并掉的旧行留在表里，ack 该组最大 seq 时会一并删除。 */
    public List<Object[]> dequeueReports(int limit) {
        SQLiteDatabase db = readDb();
        // Example: rows seq 1 (A,7,g), seq 2 (B,7,g), seq 3 (A,7,g). The subquery picks seq 3 and
        // seq 2, so the result is seq 2, then seq 3. Nothing is removed here, so repeated calls
        // return the same rows until they are acked.
        Cursor c = db.rawQuery("SELECT seq,action,id,guid,data FROM outbox "
                        + "WHERE seq IN (SELECT MAX(seq) FROM outbox GROUP BY action,id,IFNULL(guid,'')) "
                        + "ORDER BY seq ASC LIMIT ?",
                new String[]{String.valueOf(limit)});
        List<Object[]> rows = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                // Element types in order: Long seq, String action, Long id, String guid, String
                // data (may be null).
                rows.add(new Object[]{c.getLong(0), c.getString(1), c.getLong(2), c.getString(3), c.getString(4)});
            }
        } finally { c.close(); }
        return rows;
    }

    /** 服务器收到某行后删掉。删除 seq<=该行的**同 (action,id,guid) 组**全部行——含被合并丢弃的旧状态。
     * 仍靠 seq 幂等，重复 ack 无害；入队在后的新同组行 seq 更大，删不到。 */
    public synchronized void ackReport(long seq) {
        SQLiteDatabase db = getWritableDatabase();
        // The seq identifies its group. A seq that is already gone, for example one acked twice,
        // returns here without deleting anything.
        Cursor c = db.rawQuery("SELECT action,id,IFNULL(guid,'') FROM outbox WHERE seq=?", new String[]{String.valueOf(seq)});
        String action; long id; String guid;
        try {
            if (!c.moveToFirst()) return;
            action = c.getString(0); id = c.getLong(1); guid = c.getString(2);
        } finally { c.close(); }
        // Continuing the dequeueReports example, acking seq 3 deletes seq 1 and 3 and leaves seq
        // 2. A seq 4 in group (A,7,g) added after the dequeue is kept. The lookup and the delete
        // both run while the lock is held.
        db.delete("outbox", "action=? AND id=? AND IFNULL(guid,'')=? AND seq<=?",
                new String[]{action, String.valueOf(id), guid, String.valueOf(seq)});
    }

    public int outboxCount() {
        SQLiteDatabase db = readDb();
        // Counts superseded rows as well, so it can be larger than the number of rows
        // dequeueReports returns.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM outbox", null);
        try { return c.moveToFirst() ? c.getInt(0) : 0; } finally { c.close(); }
    }

    // ===== devices（注册表镜像）=====

    /** 插入或覆盖一条设备记录。 */
    public synchronized void upsertDevice(long id, String jihuoma, String data) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("jihuoma", jihuoma);
        cv.put("data", data);
        cv.put("updated_at", System.currentTimeMillis());
        // REPLACE works on the id primary key; jihuoma is not unique, so several rows can share a
        // value.
        db.insertWithOnConflict("devices", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** 批量写入设备列表。以传入列表为准——先清空再写入；空列表不做任何改动。 */
    public synchronized void upsertDevicesBatch(String jsonArrayStr) {
        SQLiteDatabase db = getWritableDatabase();
        JSONArray arr;
        try {
            arr = new JSONArray(jsonArrayStr);
        } catch (Exception e) {
            Log.e(TAG, "upsert devices batch: bad json", e);
            return;
        }
        // An empty array returns before any change, so the current devices stay. A non-empty array
        // replaces the whole table.
        if (arr.length() == 0) return;
        db.beginTransaction();
        try {
            // Clearing inside the transaction means a failure later in the loop restores the old
            // rows through rollback.
            db.delete("devices", null, null);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                long id = o.optLong("id", -1);
                // "id" first, then "ID". Elements with neither key are skipped. For a duplicate
                // id, the later element replaces the earlier one.
                if (id < 0) id = o.optLong("ID", -1);
                if (id < 0) continue;
                String jhm = o.optString("jihuoma", "");
                ContentValues cv = new ContentValues();
                cv.put("id", id);
                cv.put("jihuoma", jhm);
                cv.put("data", o.toString());
                cv.put("updated_at", System.currentTimeMillis());
                db.insertWithOnConflict("devices", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "upsert devices batch FAILED", e);
        } finally {
            db.endTransaction();
        }
    }

    /** 按 jihuoma 取一条设备记录（存在返回 JSON 字符串，否则 null）。 */
    public String getDeviceByJihuoma(String jihuoma) {
        SQLiteDatabase db = readDb();
        // jihuoma is indexed but not unique, so when several devices share it, the one with the
        // lowest id is returned.
        Cursor c = db.query("devices", new String[]{"data"}, "jihuoma=?", new String[]{jihuoma}, null, null, "id ASC", "1");
        try { return c.moveToFirst() ? c.getString(0) : null; } finally { c.close(); }
    }

    /** 删一条设备（按 id 优先，否则按 jihuoma）。 */
    public synchronized void deleteDevice(long id, String jihuoma) {
        SQLiteDatabase db = getWritableDatabase();
        // A non-negative id takes priority and jihuoma is ignored. A negative id with a null or
        // empty jihuoma deletes nothing, and a jihuoma delete removes every row with that value.
        if (id >= 0) db.delete("devices", "id=?", new String[]{String.valueOf(id)});
        else if (jihuoma != null && !jihuoma.isEmpty()) db.delete("devices", "jihuoma=?", new String[]{jihuoma});
    }

    /** 设备总数。 */
    public int deviceCount() {
        SQLiteDatabase db = readDb();
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM devices", null);
        try { return c.moveToFirst() ? c.getInt(0) : 0; } finally { c.close(); }
    }

    // ===== wujiang（全量缓存）=====

    /** 批量写入 wujiang 列表：先清空再写入。 */
    public synchronized void upsertWujiangBatch(String jsonArrayStr) {
        SQLiteDatabase db = getWritableDatabase();
        JSONArray arr;
        try {
            arr = new JSONArray(jsonArrayStr);
        } catch (Exception e) {
            Log.e(TAG, "upsert wujiang batch: bad json", e);
            return;
        }
        // Unlike upsertDevicesBatch, an empty array still clears the table, because the delete
        // runs before the loop.
        db.beginTransaction();
        try {
            db.delete("wujiang", null, null);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                String qc = o.optString("quancheng", "");
                // Elements with an empty or missing quancheng are skipped.
                if (qc.isEmpty()) continue;
                // zizhanfa defaults to "", matching the column default and the null-to-"" mapping
                // in getWujiang and deleteWujiang. Duplicate (quancheng, zizhanfa) pairs keep the
                // last element.
                String zf = o.optString("zizhanfa", "");
                ContentValues cv = new ContentValues();
                cv.put("quancheng", qc);
                cv.put("zizhanfa", zf);
                cv.put("data", o.toString());
                cv.put("updated_at", System.currentTimeMillis());
                db.insertWithOnConflict("wujiang", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "upsert wujiang batch FAILED", e);
        } finally {
            db.endTransaction();
        }
    }

    /** 按 quancheng+zizhanfa 查一条 wujiang。返回 JSON 或 null。 */
    public String getWujiang(String quancheng, String zizhanfa) {
        SQLiteDatabase db = readDb();
        Cursor c = db.query("wujiang", new String[]{"data"}, "quancheng=? AND zizhanfa=?",
                new String[]{quancheng, zizhanfa == null ? "" : zizhanfa}, null, null, null);
        try { return c.moveToFirst() ? c.getString(0) : null; } finally { c.close(); }
    }

    /** 返回全部 wujiang 的 JSON 数组，按 quancheng 升序。 */
    public String getAllWujiang() {
        SQLiteDatabase db = readDb();
        // Sorted by quancheng only; the query does not fix the order of rows that share a
        // quancheng.
        Cursor c = db.query("wujiang", new String[]{"data"}, null, null, null, null, "quancheng ASC");
        JSONArray arr = new JSONArray();
        try {
            while (c.moveToNext()) {
                try { arr.put(new JSONObject(c.getString(0))); } catch (Exception e) { Log.e(TAG, "bad json in wujiang", e); }
            }
        } finally { c.close(); }
        return arr.toString();
    }

    /** 插入或覆盖一条 wujiang。 */
    public synchronized String upsertWujiang(String quancheng, String zizhanfa, String data) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("quancheng", quancheng);
        cv.put("zizhanfa", zizhanfa == null ? "" : zizhanfa);
        cv.put("data", data);
        cv.put("updated_at", System.currentTimeMillis());
        db.insertWithOnConflict("wujiang", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        // Returns the data argument as it was passed in.
        return data;
    }

    /** 删一条 wujiang。 */
    public synchronized void deleteWujiang(String quancheng, String zizhanfa) {
        SQLiteDatabase db = getWritableDatabase();
        // The same null-to-"" mapping as getWujiang, so a null zizhanfa removes the row stored
        // under "".
        db.delete("wujiang", "quancheng=? AND zizhanfa=?",
                new String[]{quancheng, zizhanfa == null ? "" : zizhanfa});
    }

    /** wujiang 总数。 */
    public int wujiangCount() {
        SQLiteDatabase db = readDb();
        // Counts every row in the wujiang table.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM wujiang", null);
        try { return c.moveToFirst() ? c.getInt(0) : 0; } finally { c.close(); }
    }

}
