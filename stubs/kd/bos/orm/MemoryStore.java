/*
 * Stand-in for the platform: its database, in memory. Records per entity number, kept as copies; a record or entry row
 * saved with id 0 or none gets a fresh id.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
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

    public static synchronized List<DynamicObject> query(String entity, QFilter... filters) {
        return table(entity).stream().filter(record -> matches(record, filters)).map(DynamicObject::copy)
                .collect(Collectors.toList());
    }

    /**
     * Inserts the record, or replaces the stored one with the same id; the caller's record gets the new ids.
     */
    public static synchronized void save(String entity, DynamicObject record) {
        giveIds(record);
        List<DynamicObject> table = table(entity);
        DynamicObject copy = record.copy();
        for (int i = 0; i < table.size(); i++) {
            if (String.valueOf(table.get(i).getPkValue()).equals(String.valueOf(record.getPkValue()))) {
                table.set(i, copy);
                return;
            }
        }
        table.add(copy);
    }

    public static synchronized int delete(String entity, QFilter... filters) {
        List<DynamicObject> table = table(entity);
        int size = table.size();
        table.removeIf(record -> matches(record, filters));
        return size - table.size();
    }

    public static synchronized Map<String, List<DynamicObject>> snapshot() {
        Map<String, List<DynamicObject>> copy = new LinkedHashMap<>(16);
        tables.forEach((entity, records) -> copy.put(entity, records.stream().map(DynamicObject::copy)
                .collect(Collectors.toList())));
        return copy;
    }

    public static synchronized void restore(Map<String, List<DynamicObject>> snapshot) {
        tables = snapshot;
    }

    /**
     * Empties the store; fresh ids go on above the given one.
     */
    public static synchronized void clear(long lastUsedId) {
        tables = new LinkedHashMap<>(16);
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
