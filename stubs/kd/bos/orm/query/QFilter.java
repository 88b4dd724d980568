/*
 * Stand-in for the platform: a filter on records. Operators "=", "!=", "in", "not in" (a collection or one value) and
 * "like" (% for any text), joined left to right with and/or. A reference compares by its id, a number by its value, and
 * an empty value (null) equals 0 and "".
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String field;

    private final String op;

    private final Object value;

    private final List<Object[]> joins = new ArrayList<>(4);

    public QFilter(String field, String op, Object value) {
        this.field = field;
        this.op = op.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        joins.add(new Object[]{Boolean.TRUE, filter});
        return this;
    }

    public QFilter and(String field, String op, Object value) {
        return and(new QFilter(field, op, value));
    }

    public QFilter or(QFilter filter) {
        joins.add(new Object[]{Boolean.FALSE, filter});
        return this;
    }

    public boolean test(DynamicObject record) {
        boolean result = testSelf(record);
        for (Object[] join : joins) {
            boolean next = ((QFilter) join[1]).test(record);
            result = (Boolean) join[0] ? result && next : result || next;
        }
        return result;
    }

    private boolean testSelf(DynamicObject record) {
        Object actual = record.get(field);
        switch (op) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return values().stream().anyMatch(it -> same(actual, it));
            case "not in":
                return values().stream().noneMatch(it -> same(actual, it));
            case "like":
                String regex = Arrays.stream(String.valueOf(value).split("%", -1)).map(Pattern::quote)
                        .reduce((left, right) -> left + ".*" + right).orElse("");
                return actual != null && key(actual).matches(regex);
            default:
                // Operators such as ">", "<", ">=" or "is null", which the platform's QFilter
                // accepts, are not handled in this stub and throw.
                throw new IllegalArgumentException("operator not supported: " + op);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Collections.singletonList(value);
    }

    private static boolean same(Object actual, Object expected) {
        String left = key(actual);
        String right = key(expected);
        if (left == null || right == null) {
            String other = left == null ? right : left;
            return other == null || other.isEmpty() || "0".equals(other);
        }
        return left.equals(right);
    }

    private static String key(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        if (value instanceof String && ((String) value).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) value).stripTrailingZeros().toPlainString();
        }
        return value == null ? null : String.valueOf(value);
    }

    @Override
    public String toString() {
        return field + " " + op + " " + value + (joins.isEmpty() ? "" : " " + joins.size() + " more");
    }
}
