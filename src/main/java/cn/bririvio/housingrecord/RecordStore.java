/*
 * Stores JSON records as one file per numeric id in a "records" folder under the app's files
 * directory. An index.json maps each id to a summary used for listing, and separate draft files
 * hold edits that have not been saved yet. Every non-private method takes one static lock, and
 * every file write goes through AtomicFile so a failed write leaves the previous content readable.
 * A draft carries a revision number: load and list apply a draft only when its revision is newer
 * than the record's draftRevision, and save and saveDraft reject input whose draftRevision differs
 * from the highest known revision. Record numbers of the form FWTJ-yy-nnnn and optional prefixed
 * commission numbers are assigned by scanning every indexed record, while SharedPreferences hold
 * the current id, share times and pin times.
 */
package cn.bririvio.housingrecord;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class RecordStore {
    /**
     * The lock is static, so every RecordStore instance in the process shares it, and file and
     * preference changes never interleave.
     */
    private static final Object LOCK = new Object();

    private final Context context;
    private final File directory;
    private final AtomicFile index;

    RecordStore(Context context) {
        this.context = context;
        this.directory = new File(context.getFilesDir(), "records");
        // The folder is created up front so that later AtomicFile writes always have a parent
        // directory.
        directory.mkdirs();
        // Maps each id to the object built by summary(), and nothing else.
        index = new AtomicFile(new File(directory, "index.json"));
    }

    /**
     * Accepts only 1 to 20 ASCII digits and returns the input unchanged. Because ids are joined
     * into file names, a value such as "../x" or "" fails here with an IllegalArgumentException
     * before any path is built.
     */
    private String id(String value) {
        if (value == null || !value.matches("[0-9]{1,20}")) throw new IllegalArgumentException("无效记录编号");
        return value;
    }

    /**
     * readFully falls back to AtomicFile's backup when one exists, and the bytes are decoded as
     * UTF-8.
     */
    private static String read(AtomicFile file) throws IOException {
        return new String(file.readFully(), StandardCharsets.UTF_8);
    }

    /**
     * finishWrite commits the new content in one step; on an IOException, failWrite discards the
     * partial file and the exception is rethrown to the caller.
     */
    private static void write(AtomicFile file, String value) throws IOException {
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            out.write(value.getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
        } catch (IOException exception) {
            if (out != null) file.failWrite(out);
            throw exception;
        }
    }

    /**
     * Precedence: the summary's createdAt, then the record's createdAt, then the id itself when it
     * has exactly 13 digits, then the summary's updatedAt, then 0. For example, id "1700000000000"
     * with neither createdAt field gives 1700000000000.
     */
    private static long createdAt(JSONObject value, JSONObject summary, String id) {
        long idTime = id.matches("[0-9]{13}") ? Long.parseLong(id) : 0L;
        return summary.optLong("createdAt", value.optLong(
                "createdAt", idTime > 0L ? idTime : summary.optLong("updatedAt", 0L)));
    }

    /**
     * Deep structural comparison: object keys are matched regardless of order, arrays are compared
     * element by element in order, and leaves use Objects.equals, so numbers boxed as different
     * types compare unequal.
     */
    private static boolean same(Object left, Object right) throws Exception {
        if (left instanceof JSONObject && right instanceof JSONObject) {
            JSONObject a = (JSONObject) left;
            JSONObject b = (JSONObject) right;
            // Equal sizes, plus every key of a being present in b with an equal value, together
            // imply that both objects have the same key set.
            if (a.length() != b.length()) return false;
            Iterator<String> keys = a.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!b.has(key) || !same(a.get(key), b.get(key))) return false;
            }
            return true;
        }
        if (left instanceof JSONArray && right instanceof JSONArray) {
            JSONArray a = (JSONArray) left;
            JSONArray b = (JSONArray) right;
            if (a.length() != b.length()) return false;
            for (int i = 0; i < a.length(); i++) if (!same(a.get(i), b.get(i))) return false;
            return true;
        }
        return Objects.equals(left, right);
    }

    /**
     * Only these four fields count as content, so timestamps, id and draftRevision never make two
     * records differ; a field missing from both sides compares equal because both opt calls return
     * null.
     */
    private static boolean sameContent(JSONObject left, JSONObject right) throws Exception {
        return same(left.opt("values"), right.opt("values"))
                && same(left.opt("photos"), right.opt("photos"))
                && same(left.opt("done"), right.opt("done"))
                && same(left.opt("location"), right.opt("location"));
    }

    private AtomicFile draftFile(String id) {
        return new AtomicFile(new File(directory, id + ".draft.json"));
    }

    /**
     * Returns the draft only when it has version 1, a positive revision, a matching record id, a
     * values object and a done array, a photoManifest object and no photos key. A missing file,
     * bad JSON or failed check all give null, which callers treat as having no draft.
     */
    private JSONObject readDraft(String id) {
        try {
            JSONObject draft = new JSONObject(read(draftFile(id)));
            JSONObject value = draft.getJSONObject("record");
            if (draft.optInt("version") == 1 && draft.optLong("revision") > 0
                    && id.equals(String.valueOf(value.get("id")))
                    && value.opt("values") instanceof JSONObject
                    && value.opt("done") instanceof JSONArray
                    && draft.opt("photoManifest") instanceof JSONObject
                    && !value.has("photos")) return draft;
        } catch (Exception ignored) { }
        return null;
    }

    /**
     * Normalises photo labels, so "3", "P3" and "3号" all become "P3"; a label the pattern does not
     * match is returned as it is.
     */
    private static String photoKey(String value) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern
                .compile("^(?:P)?([0-9]+)(?:号)?$").matcher(value);
        return matcher.matches() ? "P" + matcher.group(1) : value;
    }

    /**
     * A missing or not-newer draft leaves the stored record untouched. Otherwise the result is a
     * deep copy of the draft record, made by a toString round trip, with photos taken from the
     * stored record.
     */
    private JSONObject restoreDraft(JSONObject value, JSONObject draft) throws Exception {
        if (draft == null || draft.getLong("revision") <= value.optLong("draftRevision", 0)) {
            return value;
        }
        JSONObject result = new JSONObject(draft.getJSONObject("record").toString());
        JSONObject manifest = draft.getJSONObject("photoManifest");
        JSONObject cached = new JSONObject();
        JSONObject stored = value.getJSONObject("photos");
        JSONObject values = result.getJSONObject("values");
        // For each manifest part, the stored photos whose normalised "no" is in the manifest are
        // kept, and parts absent from the manifest get no photos at all. Names in the part's text
        // that the manifest expects but no stored photo backs are removed. Example: manifest
        // ["P1","P2"], stored photo "1", text "1、2、note" gives "1、note".
        Iterator<String> parts = manifest.keys();
        while (parts.hasNext()) {
            String part = parts.next();
            JSONArray keys = manifest.getJSONArray(part);
            JSONArray current = stored.optJSONArray(part);
            JSONArray kept = new JSONArray();
            Set<String> expected = new HashSet<>();
            Set<String> saved = new HashSet<>();
            for (int i = 0; i < keys.length(); i++) {
                expected.add(photoKey(keys.getString(i)));
            }
            if (current != null) for (int i = 0; i < current.length(); i++) {
                JSONObject item = current.getJSONObject(i);
                String key = photoKey(item.optString("no", ""));
                if (expected.contains(key)) {
                    kept.put(item);
                    saved.add(key);
                }
            }
            cached.put(part, kept);
            if (values.opt(part) instanceof String) {
                java.util.List<String> remaining = new java.util.ArrayList<>();
                for (String name : values.getString(part).split("、")) {
                    String key = photoKey(name.trim());
                    if (!expected.contains(key) || saved.contains(key)) remaining.add(name);
                }
                values.put(part, TextUtils.join("、", remaining));
            }
        }
        // The stored record's number wins over the draft's, so a number assigned to the saved
        // record after the draft was written is kept.
        String number = value.getJSONObject("values").optString("recordNo", "");
        if (!number.isEmpty()) values.put("recordNo", number);
        result.put("photos", cached);
        result.put("createdAt", value.optLong("createdAt", result.optLong("createdAt", 0)));
        // Setting draftRevision to the draft's revision lets a later save() with this value pass
        // its revision check.
        result.put("draftRevision", draft.getLong("revision"));
        return result;
    }

    /**
     * Builds the index entry; checked is the count of done entries, or 0 when done is missing or
     * not an array.
     */
    private JSONObject summary(JSONObject value, String id) throws Exception {
        JSONObject values = value.getJSONObject("values");
        JSONObject result = new JSONObject();
        result.put("id", id);
        result.put("createdAt", value.optLong("createdAt", 0L));
        result.put("updatedAt", value.optLong("updatedAt", 0L));
        result.put("draftRevision", value.optLong("draftRevision", 0L));
        result.put("recordNo", values.optString("recordNo", ""));
        result.put("name", values.optString("name", "未命名房屋"));
        result.put("address", values.optString("address", ""));
        result.put("checked", value.optJSONArray("done") == null ? 0 : value.getJSONArray("done").length());
        return result;
    }

    /**
     * The record must already be in the index and on disk. The caller's draftRevision must equal
     * the larger of the index revision and the revision of any draft on disk. Example: index 3,
     * draft on disk 5, caller sends 5: the draft is written as revision 6 and 6 is returned; a
     * caller sending 3 is rejected.
     */
    long saveDraft(String value) throws Exception {
        synchronized (LOCK) {
            JSONObject draft = new JSONObject(value);
            JSONObject record = draft.getJSONObject("record");
            JSONObject manifest = draft.getJSONObject("photoManifest");
            String id = id(String.valueOf(record.get("id")));
            JSONObject indexValue = readIndexForNumbering().optJSONObject(id);
            if (indexValue == null || !new File(directory, id + ".json").isFile()) {
                throw new IOException("房屋记录已不存在");
            }
            if (!(record.opt("values") instanceof JSONObject) || !(record.opt("done") instanceof JSONArray)
                    || record.has("photos")) throw new IOException("草稿格式无效");
            JSONObject old = readDraft(id);
            long current = Math.max(indexValue.optLong("draftRevision", 0),
                    old == null ? 0 : old.getLong("revision"));
            if (record.optLong("draftRevision", 0) != current) {
                throw new IOException("草稿已更新，请重新打开项目");
            }
            // Revisions stop below this fixed bound, so current + 1 never exceeds it.
            if (current >= 9007199254740990L) throw new IOException("草稿序号超限");
            // Every manifest part must be an array and each entry is read with getString, so a
            // malformed manifest throws before anything is written.
            Iterator<String> parts = manifest.keys();
            while (parts.hasNext()) {
                JSONArray keys = manifest.getJSONArray(parts.next());
                for (int i = 0; i < keys.length(); i++) {
                    keys.getString(i);
                }
            }
            // createdAt from the index wins; the caller's value is used only when the index entry
            // has none.
            record.put("createdAt", indexValue.optLong(
                    "createdAt", record.optLong("createdAt", 0L)));
            draft.put("version", 1);
            draft.put("revision", current + 1);
            write(draftFile(id), draft.toString());
            return current + 1;
        }
    }

    /**
     * Returns "" when no current id is stored, and also when load fails for that id.
     */
    String current() {
        synchronized (LOCK) {
            SharedPreferences preferences = context.getSharedPreferences("state", Context.MODE_PRIVATE);
            String id = preferences.getString("current", "");
            return id.isEmpty() ? "" : load(id);
        }
    }

    /**
     * Any failure, whether a bad id, a missing file or bad JSON, returns "". A missing index is
     * tolerated and leaves an empty summary. updatedAt ends as the larger of the summary's value
     * and the record's own, and the record's value defaults to createdAt.
     */
    String load(String id) {
        synchronized (LOCK) {
            try {
                String value = id(id);
                JSONObject result = new JSONObject(read(new AtomicFile(
                        new File(directory, value + ".json"))));
                JSONObject summary = null;
                try { summary = new JSONObject(read(index)).optJSONObject(value); }
                catch (Exception ignored) { }
                if (summary == null) summary = new JSONObject();
                result.put("createdAt", createdAt(result, summary, value));
                result.put("draftRevision", result.optLong("draftRevision", 0L));
                result = restoreDraft(result, readDraft(value));
                result.put("updatedAt", Math.max(summary.optLong("updatedAt", 0L),
                        result.optLong("updatedAt", result.getLong("createdAt"))));
                return result.toString();
            } catch (Exception exception) {
                return "";
            }
        }
    }

    /**
     * Only a new record needs a non-blank name. The revision check mirrors saveDraft: current is
     * the larger of the stored draftRevision and the draft file's revision. A caller that sends
     * draftRevision is treated as editing an existing record, so a missing file or index entry
     * rejects it. Input without draftRevision passes only while current is 0.
     */
    void save(String value) throws Exception {
        synchronized (LOCK) {
            JSONObject result = new JSONObject(value);
            String id = id(String.valueOf(result.get("id")));
            if (!(result.opt("values") instanceof JSONObject)
                    || !(result.opt("photos") instanceof JSONObject)) {
                throw new IllegalArgumentException("记录格式无效");
            }
            boolean exists = new File(directory, id + ".json").isFile();
            if (result.getJSONObject("values").optString("name", "").trim().isEmpty() && !exists) {
                throw new IllegalArgumentException("房屋名称不能为空");
            }
            JSONObject indexValue = readIndexForNumbering();
            JSONObject summary = indexValue.optJSONObject(id);
            if (summary == null) summary = new JSONObject();
            JSONObject existing;
            try {
                existing = new JSONObject(read(new AtomicFile(new File(directory, id + ".json"))));
            } catch (Exception ignored) {
                existing = null;
            }
            JSONObject old = readDraft(id);
            long current = Math.max(existing == null ? 0
                    : existing.optLong("draftRevision", 0L), old == null ? 0 : old.getLong("revision"));
            boolean missing = result.has("draftRevision") && (existing == null || !indexValue.has(id));
            if (missing || result.optLong("draftRevision", 0) != current) {
                throw new IOException("记录已更新或删除，请重新打开项目");
            }
            result.put("draftRevision", current);
            // A number already stored in the record file overrides whatever the caller sent.
            if (existing != null) {
                String number = existing.getJSONObject("values").optString("recordNo", "");
                if (!number.isEmpty()) result.getJSONObject("values").put("recordNo", number);
            }
            // New records take the caller's createdAt, or now. For existing records, the next
            // updatedAt is the caller's value if given, otherwise the previous updatedAt when
            // content is unchanged, otherwise now, and it never falls below the previous value.
            // Example: previous 1000, unchanged content and no caller value give 1000.
            long now = System.currentTimeMillis();
            long created = existing == null ? result.optLong("createdAt", now)
                    : createdAt(existing, summary, id);
            long updated = summary.optLong("updatedAt", existing == null
                    ? created : existing.optLong("updatedAt", created));
            long nextUpdated = existing == null ? result.optLong("updatedAt", created)
                    : Math.max(updated, result.optLong("updatedAt", sameContent(existing, result)
                            ? updated : now));
            result.put("createdAt", created);
            result.put("updatedAt", nextUpdated);
            // The record file is written before the index, so if the index write fails the new
            // record content is on disk while the index still holds the old summary.
            write(new AtomicFile(new File(directory, id + ".json")), result.toString());
            indexValue.put(id, summary(result, id));
            write(index, indexValue.toString());
            SharedPreferences preferences = context.getSharedPreferences("state", Context.MODE_PRIVATE);
            if (!id.equals(preferences.getString("current", ""))) {
                // apply() writes asynchronously and reports no failure.
                preferences.edit().putString("current", id).apply();
            }
            // The draft's edits are now in the record and its revision is kept in draftRevision,
            // so the draft file is removed.
            draftFile(id).delete();
        }
    }

    /**
     * Returns index summaries as a JSON array, or "[]" on any failure, including a missing index.
     * A newer draft overrides name, address, checked and updatedAt, and share and pin times come
     * from preferences. Sort order: pinned items first with the newest pin first, then updatedAt
     * descending. Example: pins A 0, B 50, C 80 give C, B, A.
     */
    String list() {
        synchronized (LOCK) {
            try {
                JSONObject value = new JSONObject(read(index));
                java.util.List<JSONObject> values = new java.util.ArrayList<>();
                Iterator<String> keys = value.keys();
                while (keys.hasNext()) {
                    JSONObject item = value.getJSONObject(keys.next());
                    String id = id(item.getString("id"));
                    item.put("createdAt", createdAt(new JSONObject(), item, id));
                    JSONObject draft = readDraft(id);
                    if (draft != null && draft.getLong("revision") > item.optLong(
                            "draftRevision", 0L)) {
                        JSONObject record = draft.getJSONObject("record");
                        JSONObject draftValues = record.getJSONObject("values");
                        item.put("name", draftValues.optString("name", item.optString("name")));
                        item.put("address", draftValues.optString("address", item.optString("address")));
                        item.put("updatedAt", Math.max(item.optLong("updatedAt", 0L),
                                record.optLong("updatedAt", 0L)));
                        item.put("checked", record.getJSONArray("done").length());
                    }
                    SharedPreferences shares = context.getSharedPreferences(
                            "share_history", Context.MODE_PRIVATE);
                    item.put("shareOriginalAt", shares.getLong(id + "_original", 0L));
                    item.put("shareReportAt", shares.getLong(id + "_report", 0L));
                    item.put("pinnedAt", context.getSharedPreferences(
                            "record_pins", Context.MODE_PRIVATE).getLong(id, 0L));
                    values.add(item);
                }
                java.util.Collections.sort(values, (left, right) -> {
                    long leftPin = left.optLong("pinnedAt"), rightPin = right.optLong("pinnedAt");
                    if ((leftPin > 0) != (rightPin > 0)) return leftPin > 0 ? -1 : 1;
                    if (leftPin > 0 && leftPin != rightPin) return Long.compare(rightPin, leftPin);
                    return Long.compare(right.optLong("updatedAt"), left.optLong("updatedAt"));
                });
                JSONArray array = new JSONArray();
                for (JSONObject item : values) array.put(item);
                return array.toString();
            } catch (Exception exception) {
                return "[]";
            }
        }
    }

    /**
     * Returns an empty object only when neither the index nor AtomicFile's ".bak" or ".new" file
     * exists, so an index that exists but is unreadable throws instead of being treated as empty.
     */
    private JSONObject readIndexForNumbering() throws Exception {
        File base = index.getBaseFile();
        if (!base.exists() && !new File(base.getPath() + ".bak").exists()
                && !new File(base.getPath() + ".new").exists()) return new JSONObject();
        return new JSONObject(read(index));
    }

    /**
     * Every key is validated through id(). Sorting puts shorter ids first and compares equal
     * lengths as text, which is numeric order for digit strings: "9", "10", "100".
     */
    private java.util.ArrayList<String> sortedIds(JSONObject value) throws Exception {
        java.util.ArrayList<String> ids = new java.util.ArrayList<>();
        Iterator<String> keys = value.keys();
        while (keys.hasNext()) ids.add(id(keys.next()));
        java.util.Collections.sort(ids, (left, right) -> left.length() == right.length()
                ? left.compareTo(right) : Integer.compare(left.length(), right.length()));
        return ids;
    }

    /**
     * Throws when the file has no values object or its id differs from the file name, so numbering
     * never reads a mismatched file.
     */
    private JSONObject readRecordForNumbering(String id) throws Exception {
        JSONObject value = new JSONObject(read(new AtomicFile(new File(directory, id(id) + ".json"))));
        if (!(value.opt("values") instanceof JSONObject) || !id.equals(String.valueOf(value.get("id")))) {
            throw new IOException("房屋记录无法核对编号");
        }
        return value;
    }

    private String recordNumber(JSONObject values) {
        // isNull is checked first, so a JSON null yields "" rather than text.
        return values.isNull("recordNo") ? "" : values.optString("recordNo", "").trim();
    }

    /**
     * The year must be two digits. Numbers are upper-cased before matching, so "fwtj-24-0007"
     * counts as 7, while counter 0000 is ignored. Every indexed record file is read, and one
     * unreadable record aborts the whole call.
     */
    private Set<Integer> usedNumbers(JSONObject value, String year) throws Exception {
        if (year == null || !year.matches("[0-9]{2}")) throw new IllegalArgumentException("无效年份");
        Set<Integer> used = new HashSet<>();
        String prefix = "FWTJ-" + year + "-";
        for (String id : sortedIds(value)) {
            String number = recordNumber(readRecordForNumbering(id).getJSONObject("values"))
                    .toUpperCase(java.util.Locale.ROOT);
            if (number.startsWith(prefix) && number.substring(prefix.length()).matches("[0-9]{4}")) {
                int counter = Integer.parseInt(number.substring(prefix.length()));
                if (counter > 0) used.add(counter);
            }
        }
        return used;
    }

    /**
     * Picks the lowest free counter from 1 to 9999 and adds it to used, so repeated calls in one
     * pass never repeat a number. Example: used {1,2,4} gives 3, then 5.
     */
    private String nextNumber(Set<Integer> used, String year) throws IOException {
        for (int counter = 1; counter <= 9999; counter++) {
            if (used.contains(counter)) continue;
            used.add(counter);
            return String.format(java.util.Locale.ROOT, "FWTJ-%s-%04d", year, counter);
        }
        throw new IOException("本年度记录编号已用完");
    }

    /**
     * Records without a number are filled in id order, each record file is written as soon as it
     * is numbered, and the index is written once at the end, only if something changed.
     */
    void ensureRecordNumbers(String year) throws Exception {
        synchronized (LOCK) {
            JSONObject value = readIndexForNumbering();
            Set<Integer> used = usedNumbers(value, year);
            boolean changed = false;
            for (String id : sortedIds(value)) {
                JSONObject record = readRecordForNumbering(id);
                JSONObject values = record.getJSONObject("values");
                if (!recordNumber(values).isEmpty()) continue;
                String recordNo = nextNumber(used, year);
                values.put("recordNo", recordNo);
                write(new AtomicFile(new File(directory, id + ".json")), record.toString());
                value.getJSONObject(id).put("recordNo", recordNo);
                changed = true;
            }
            if (changed) write(index, value.toString());
        }
    }

    /**
     * The prefix must be 1 to 8 printable non-space ASCII characters. The next counter is one more
     * than the larger of the stored counter and the highest matching suffix in any record.
     * Example: stored 12, records up to 15: 16 is stored and prefix + "0016" returned. The counter
     * is saved before the record, so the number stays used even if the later save fails.
     */
    private String reserveCommissionNumber(JSONObject index, String prefix) throws Exception {
        if (prefix == null || !prefix.matches("[!-~]{1,8}")) {
            throw new IOException("委托编号前缀无效");
        }
        AtomicFile file = new AtomicFile(new File(directory, "commission-counters.json"));
        JSONObject counters = !file.getBaseFile().exists()
                && !new File(file.getBaseFile().getPath() + ".bak").exists()
                ? new JSONObject() : new JSONObject(read(file));
        int counter = 0;
        if (counters.has(prefix)) {
            Object saved = counters.get(prefix);
            // The stored counter must be a whole number from 0 to 9999; anything else throws.
            if (!(saved instanceof Number) || ((Number) saved).doubleValue() != ((Number) saved).intValue()
                    || ((Number) saved).intValue() < 0 || ((Number) saved).intValue() > 9999) {
                throw new IOException("委托编号计数损坏");
            }
            counter = ((Number) saved).intValue();
        }
        for (String id : sortedIds(index)) {
            String value = readRecordForNumbering(id).getJSONObject("values").optString("commissionNo", "");
            if (value.startsWith(prefix) && value.substring(prefix.length()).matches("[0-9]{4}")) {
                counter = Math.max(counter, Integer.parseInt(value.substring(prefix.length())));
            }
        }
        if (counter >= 9999) throw new IOException("委托编号已用完");
        counters.put(prefix, counter + 1);
        write(file, counters.toString());
        return prefix + String.format(java.util.Locale.ROOT, "%04d", counter + 1);
    }

    /**
     * Java monitors are reentrant, so the nested calls to ensureRecordNumbers, save and load can
     * take LOCK again. Existing records are numbered first so that usedNumbers sees every number.
     * The input carries no draftRevision, so save treats it as new with current 0.
     */
    String createNumbered(String value, String year) throws Exception {
        synchronized (LOCK) {
            ensureRecordNumbers(year);
            JSONObject result = new JSONObject(value);
            String id = id(String.valueOf(result.get("id")));
            JSONObject indexValue = readIndexForNumbering();
            if (indexValue.has(id) || new File(directory, id + ".json").exists()) {
                throw new IOException("房屋记录已存在");
            }
            JSONObject values = result.getJSONObject("values");
            values.put("recordNo", nextNumber(usedNumbers(indexValue, year), year));
            if (values.has("commissionPrefix")) {
                values.put("commissionNo", reserveCommissionNumber(
                        indexValue, values.getString("commissionPrefix")));
            }
            try {
                save(result.toString());
            } catch (Exception exception) {
                // The earlier existence check guarantees this file did not exist before the call,
                // so deleting it removes only what this call may have written.
                new AtomicFile(new File(directory, id + ".json")).delete();
                throw exception;
            }
            return load(id);
        }
    }


    /**
     * The size cap counts UTF-16 characters, and the backup must hold 1 to 2000 items. Every item
     * is checked and renumbered before any file is written. Each item gets a fresh time-based id
     * and keeps its record number unless that number is empty or already taken. The method returns
     * the number of records restored.
     */
    int restoreProjects(String value, String year) throws Exception {
        synchronized (LOCK) {
            if (value.length() > 100 * 1024 * 1024) throw new IOException("备份超过 100 MB");
            JSONArray backup = new JSONArray(value);
            if (backup.length() < 1 || backup.length() > 2000) throw new IOException("项目数量无效");
            JSONObject indexValue = readIndexForNumbering();
            Set<Integer> used = usedNumbers(indexValue, year);
            Set<String> usedNumbers = new HashSet<>();
            Set<String> oldIds = new HashSet<>();
            for (String id : sortedIds(indexValue)) {
                usedNumbers.add(recordNumber(readRecordForNumbering(id).getJSONObject("values")));
            }
            java.util.List<JSONObject> records = new java.util.ArrayList<>();
            long next = System.currentTimeMillis();
            for (int index = 0; index < backup.length(); index += 1) {
                JSONObject item = new JSONObject(backup.getJSONObject(index).toString());
                JSONObject values = item.getJSONObject("values");
                JSONObject photos = item.getJSONObject("photos");
                item.getJSONArray("done");
                String oldId = id(String.valueOf(item.get("id")));
                // Repeated old ids and blank names reject the whole backup.
                if (!oldIds.add(oldId) || values.optString("name", "").trim().isEmpty()) {
                    throw new IOException("备份格式无效");
                }
                Iterator<String> parts = photos.keys();
                while (parts.hasNext()) {
                    JSONArray cached = photos.getJSONArray(parts.next());
                    for (int i = 0; i < cached.length(); i += 1) {
                        JSONObject photo = cached.getJSONObject(i);
                        // Each photo must have a base64 data URI for jpeg, png or webp and a
                        // positive width and height.
                        if (!photo.getString("src").matches(
                                "(?s)^data:image/(jpeg|png|webp);base64,[A-Za-z0-9+/=\\r\\n]+$")
                                || photo.optDouble("width", 0) <= 0
                                || photo.optDouble("height", 0) <= 0) {
                            throw new IOException("照片格式无效");
                        }
                    }
                }
                // Ids start at the current time and skip any id already in the index or on disk,
                // for example 1700000000000 taken, so 1700000000001 is used.
                while (indexValue.has(String.valueOf(next)) || new File(
                        directory, next + ".json").exists()) next += 1;
                String newId = String.valueOf(next++);
                String recordNo = recordNumber(values);
                if (recordNo.isEmpty() || usedNumbers.contains(recordNo)) {
                    recordNo = nextNumber(used, year);
                }
                usedNumbers.add(recordNo);
                // Records a kept number of this year's format in used, so nextNumber never hands
                // it out again in this call.
                if (recordNo.matches("FWTJ-" + year + "-[0-9]{4}")) {
                    used.add(Integer.parseInt(recordNo.substring(recordNo.length() - 4)));
                }
                values.put("recordNo", recordNo);
                item.put("id", newId);
                item.put("draftRevision", 0);
                item.put("restoredFrom", oldId);
                // Without createdAt, a 13-digit old id is used as the creation time, otherwise the
                // current time.
                long created = item.optLong("createdAt",
                        oldId.length() == 13 ? Long.parseLong(oldId) : System.currentTimeMillis());
                item.put("createdAt", created);
                item.put("updatedAt", item.optLong("updatedAt", created));
                records.add(item);
                indexValue.put(newId, summary(item, newId));
            }
            java.util.List<AtomicFile> written = new java.util.ArrayList<>();
            try {
                for (JSONObject item : records) {
                    AtomicFile file = new AtomicFile(
                            new File(directory, item.getString("id") + ".json"));
                    written.add(file);
                    write(file, item.toString());
                }
                write(index, indexValue.toString());
            } catch (Exception exception) {
                // A failed record or index write deletes every record file started in this call,
                // so no unindexed restored files are left behind.
                for (AtomicFile file : written) file.delete();
                throw exception;
            }
            return records.size();
        }
    }

    /**
     * "both" sets both keys to the same time. An id missing from the index is ignored, while a
     * missing index throws. commit() is synchronous, and its failure is reported as an
     * IOException.
     */
    void markShared(String id, String type) throws Exception {
        synchronized (LOCK) {
            id = id(id);
            java.util.List<String> allowed = java.util.Arrays.asList("original", "report", "both");
            if (!allowed.contains(type)) throw new IllegalArgumentException("无效分享类型");
            if (!new JSONObject(read(index)).has(id)) return;
            SharedPreferences.Editor preferences = context.getSharedPreferences(
                    "share_history", Context.MODE_PRIVATE).edit();
            long now = System.currentTimeMillis();
            if (!"report".equals(type)) preferences.putLong(id + "_original", now);
            if (!"original".equals(type)) preferences.putLong(id + "_report", now);
            if (!preferences.commit()) throw new IOException("分享记录保存失败");
        }
    }

    /**
     * The pin time is the current time, which list() uses to order pinned records; unpinning
     * removes the key.
     */
    void setPinned(String id, boolean pinned) throws Exception {
        synchronized (LOCK) {
            id = id(id);
            if (!new JSONObject(read(index)).has(id)) throw new IOException("房屋记录不存在");
            SharedPreferences.Editor preferences = context.getSharedPreferences(
                    "record_pins", Context.MODE_PRIVATE).edit();
            if (pinned) preferences.putLong(id, System.currentTimeMillis());
            else preferences.remove(id);
            if (!preferences.commit()) throw new IOException("置顶状态保存失败");
        }
    }

    /**
     * Steps run in order: remove from the index, clear the current id, then delete the file. Each
     * failure undoes the earlier steps, rewriting the saved index text and restoring the current
     * id. The cleanup of backup, draft, share and pin entries that follows ignores its results.
     */
    void delete(String value) throws Exception {
        synchronized (LOCK) {
            String id = id(value);
            JSONObject indexValue = new JSONObject(read(index));
            if (!indexValue.has(id)) throw new IOException("房屋记录不存在");
            String old = indexValue.toString();
            SharedPreferences preferences = context.getSharedPreferences("state", Context.MODE_PRIVATE);
            boolean wasCurrent = id.equals(preferences.getString("current", ""));
            indexValue.remove(id);
            write(index, indexValue.toString());
            if (wasCurrent && !preferences.edit().remove("current").commit()) {
                write(index, old);
                throw new IOException("无法更新当前房屋");
            }
            File file = new File(directory, id + ".json");
            if (file.exists() && !file.delete()) {
                write(index, old);
                if (wasCurrent) preferences.edit().putString("current", id).commit();
                throw new IOException("无法删除房屋记录");
            }
            new AtomicFile(file).delete();
            draftFile(id).delete();
            context.getSharedPreferences("share_history", Context.MODE_PRIVATE).edit()
                    .remove(id + "_original").remove(id + "_report").commit();
            context.getSharedPreferences("record_pins", Context.MODE_PRIVATE).edit()
                    .remove(id).commit();
        }
    }
}
