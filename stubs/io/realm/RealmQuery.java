// Stand-in for Realm Java's io.realm.RealmQuery (io.realm:realm-android-library): filters and
// sorts the rows of one class of the in-memory store by field name.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmModel> {
    private final Realm realm;
    private final Class<E> type;
    private final List<Predicate<E>> conditions = new ArrayList<>();
    private Comparator<E> order;

    RealmQuery(Realm realm, Class<E> type) {
        this.realm = realm;
        this.type = type;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return matching(fieldName, current -> Objects.equals(current, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return matching(fieldName, current -> numberEquals(current, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return matching(fieldName, current -> numberEquals(current, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return matching(fieldName, current -> Objects.equals(current, value));
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException("Non-empty 'values' must be provided.");
        }
        Set<String> accepted = new HashSet<>(Arrays.asList(values));
        return matching(fieldName, accepted::contains);
    }

    public RealmQuery<E> greaterThan(String fieldName, long value) {
        return matching(fieldName, current -> current instanceof Number
                && ((Number) current).longValue() > value);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, long value) {
        return matching(fieldName, current -> current instanceof Number
                && ((Number) current).longValue() <= value);
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Field field = RealmStore.field(type, fieldName);
        Comparator<E> byField = (left, right) -> compare(
                RealmStore.read(field, left), RealmStore.read(field, right));
        if (sortOrder == Sort.DESCENDING) byField = byField.reversed();
        // Like chained sorts in Realm, a later sort only orders rows the earlier ones tie on.
        order = order == null ? byField : order.thenComparing(byField);
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, run());
    }

    /** The first matching row, or null when nothing matches. */
    public E findFirst() {
        List<E> rows = run();
        return rows.isEmpty() ? null : rows.get(0);
    }

    private List<E> run() {
        realm.checkIfValid();
        List<E> result = new ArrayList<>();
        for (E row : realm.store().rows(type)) {
            boolean accepted = true;
            for (Predicate<E> condition : conditions) {
                if (!condition.test(row)) {
                    accepted = false;
                    break;
                }
            }
            if (accepted) result.add(row);
        }
        if (order != null) result.sort(order);
        return result;
    }

    private RealmQuery<E> matching(String fieldName, Predicate<Object> test) {
        Field field = RealmStore.field(type, fieldName);
        conditions.add(row -> test.test(RealmStore.read(field, row)));
        return this;
    }

    private static boolean numberEquals(Object current, Number value) {
        if (current == null || value == null) return current == value;
        return current instanceof Number && ((Number) current).longValue() == value.longValue();
    }

    private static boolean integral(Object value) {
        return value instanceof Long || value instanceof Integer || value instanceof Short
                || value instanceof Byte;
    }

    /** Nulls sort first, as in Realm. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object left, Object right) {
        if (left == right) return 0;
        if (left == null) return -1;
        if (right == null) return 1;
        if (integral(left) && integral(right)) {
            return Long.compare(((Number) left).longValue(), ((Number) right).longValue());
        }
        if (left instanceof Number && right instanceof Number) {
            return Double.compare(((Number) left).doubleValue(), ((Number) right).doubleValue());
        }
        return ((Comparable) left).compareTo(right);
    }
}
