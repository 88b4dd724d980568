/*
 * Stand-in for the platform: its database, in memory. Records per entity number, kept as copies; a record or entry row
 * saved with id 0 or none gets a fresh id.
 */
package kd.bos.orm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class MemoryStore {

    private static Map<String, List<DynamicObject>> tables = new LinkedHashMap<>(16);

    private static long nextId = 100001L;

    private static final Deque<List<Runnable>> transactions = new ArrayDeque<>(4);

    public static synchronized List<DynamicObject> query(String entity, QFilter... filters) {
        return table(entity).stream().filter(record -> matches(record, filters)).map(DynamicObject::copy)
                .collect(Collectors.toList());
    }

    /**
     * Inserts the record, or writes the fields it holds over the stored one with the same id (a record read with a
     * field list keeps the fields it was read without); the caller's record gets the new ids.
     */
    public static synchronized void save(String entity, DynamicObject record) {
        giveIds(record);
        List<DynamicObject> table = table(entity);
        DynamicObject copy = record.copy();
        for (int i = 0; i < table.size(); i++) {
            DynamicObject before = table.get(i);
            if (String.valueOf(before.getPkValue()).equals(String.valueOf(record.getPkValue()))) {
                DynamicObject merged = before.copy();
                merged.getValues().putAll(copy.getValues());
                table.set(i, merged);
                undo(() -> table.set(table.indexOf(merged), before));
                return;
            }
        }
        table.add(copy);
        undo(() -> table.remove(copy));
    }

    public static synchronized int delete(String entity, QFilter... filters) {
        List<DynamicObject> table = table(entity);
        List<DynamicObject> deleted = table.stream().filter(record -> matches(record, filters)).collect(Collectors.toList());
        table.removeAll(deleted);
        undo(() -> table.addAll(deleted));
        return deleted.size();
    }

    /**
     * Opens a transaction: the writes from now on can be undone until it ends. Transactions are independent: one
     * that ends kept stays kept when the one around it is undone.
     */
    public static synchronized void begin() {
        transactions.push(new ArrayList<>(16));
    }

    public static synchronized boolean inTransaction() {
        return !transactions.isEmpty();
    }

    public static synchronized void end(boolean rollback) {
        List<Runnable> undos = transactions.pop();
        if (rollback) {
            for (int i = undos.size() - 1; i >= 0; i--) {
                undos.get(i).run();
            }
        }
    }

    private static void undo(Runnable undo) {
        if (!transactions.isEmpty()) {
            transactions.peek().add(undo);
        }
    }

    /**
     * Empties the store; fresh ids go on above the given one.
     */
    public static synchronized void clear(long lastUsedId) {
        tables = new LinkedHashMap<>(16);
        transactions.clear();
        nextId = Math.max(100001L, lastUsedId + 1);
    }

    private static List<DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, key -> new ArrayList<>(16));
    }

    private static boolean matches(DynamicObject record, QFilter[] filters) {
        return filters == null || Arrays.stream(filters).allMatch(filter -> filter == null || filter.test(record));
    }

    private static void giveIds(DynamicObject record) {
        Object id = record.getPkValue();
        if (id == null || "0".equals(String.valueOf(id))) {
            record.set("id", nextId++);
        }
        for (Object value : record.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(MemoryStore::giveIds);
            }
        }
    }
}
