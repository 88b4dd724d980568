/*
 * Stand-in for the platform: a record, its values kept by property name. A dotted name reads through a reference,
 * which holds either the referenced DynamicObject or its bare id (then only "x.id" can be read).
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.MainEntityType;

public class DynamicObject {

    private final MainEntityType dataEntityType;

    private final Map<String, Object> values = new LinkedHashMap<>(16);

    public DynamicObject(MainEntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public MainEntityType getDataEntityType() {
        return dataEntityType;
    }

    /**
     * The values as they are held, for the store and the runner.
     */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            return values.get(name);
        }
        Object ref = values.get(name.substring(0, dot));
        String rest = name.substring(dot + 1);
        if (ref instanceof DynamicObject) {
            return ((DynamicObject) ref).get(rest);
        }
        // a bare id only knows itself
        return ref != null && "id".equals(rest) ? ref : null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || String.valueOf(value).isEmpty() ? 0L : Long.parseLong(String.valueOf(value));
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue() != 0L;
        }
        return value != null && ("true".equals(value) || "1".equals(value));
    }

    /**
     * An empty reference (null, 0 or "") reads as null; a bare id as a record holding only that id.
     */
    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject || value == null) {
            return (DynamicObject) value;
        }
        if ("0".equals(String.valueOf(value)) || "".equals(value)) {
            return null;
        }
        DynamicObject ref = new DynamicObject(null);
        ref.set("id", value);
        return ref;
    }

    /**
     * A missing entry of this record starts empty.
     */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null && name.indexOf('.') < 0) {
            value = new DynamicObjectCollection();
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return value == null ? new OrmLocaleValue() : new OrmLocaleValue(String.valueOf(value));
    }

    /**
     * A deep copy: the store keeps and hands out copies, never the caller's objects.
     */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(dataEntityType);
        values.forEach((key, value) -> copy.values.put(key, copyValue(value)));
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).copy();
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            ((DynamicObjectCollection) value).forEach(row -> rows.add(row.copy()));
            return rows;
        }
        if (value instanceof OrmLocaleValue) {
            OrmLocaleValue text = new OrmLocaleValue();
            text.putAll((OrmLocaleValue) value);
            return text;
        }
        if (value instanceof List) {
            return ((List<?>) value).stream().map(DynamicObject::copyValue).collect(Collectors.toList());
        }
        return value;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
