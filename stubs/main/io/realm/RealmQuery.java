// Stand-in for Realm Java (io.realm), whose native library links Android's libc and cannot load on a desktop JVM.
// Replaces io.realm.RealmQuery with the operators the project uses. Conditions are AND-ed; or() starts an alternative
// within the current group (AND binds tighter); beginGroup/endGroup nest. A field name may be a link path such as
// "owner.idLocal"; through a list ("sharedUsers.idLocal") it matches when any element matches, through a null link
// never. Objects are matched in the order they were stored, unless sorted (nulls first in ascending order).
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmModel> {
    private final Realm mRealm;
    private final Class<E> mClass;
    private final Deque<Group> mGroups = new ArrayDeque<>();
    private String mSortField;
    private Sort mSortOrder;

    /** Alternatives (OR) of conditions (AND). */
    private static final class Group implements Predicate<Object> {
        final List<List<Predicate<Object>>> mAlternatives = new ArrayList<>();

        Group() {
            mAlternatives.add(new ArrayList<>());
        }

        @Override
        public boolean test(Object object) {
            for (List<Predicate<Object>> conditions : mAlternatives) {
                if (conditions.stream().allMatch(condition -> condition.test(object))) {
                    return true;
                }
            }
            return false;
        }
    }

    RealmQuery(Realm realm, Class<E> clazz) {
        mRealm = realm;
        mClass = clazz;
        mGroups.push(new Group());
    }

    public RealmQuery<E> beginGroup() {
        mGroups.push(new Group());
        return this;
    }

    public RealmQuery<E> endGroup() {
        return add(mGroups.pop());
    }

    public RealmQuery<E> or() {
        mGroups.peek().mAlternatives.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return where(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) {
        if (casing == Case.SENSITIVE) {
            return equalTo(fieldName, value);
        }
        return where(fieldName, v -> v == null ? value == null : ((String) v).equalsIgnoreCase(value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return where(fieldName, v -> equal(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return where(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        return in(fieldName, (Object[]) values);
    }

    public RealmQuery<E> in(String fieldName, Integer[] values) {
        return in(fieldName, (Object[]) values);
    }

    private RealmQuery<E> in(String fieldName, Object[] values) {
        return where(fieldName, v -> {
            for (Object value : values) {
                if (equal(v, value)) {
                    return true;
                }
            }
            return false;
        });
    }

    public RealmQuery<E> greaterThan(String fieldName, long value) {
        return where(fieldName, v -> v != null && compare(v, value) > 0);
    }

    public RealmQuery<E> isNull(String fieldName) {
        return where(fieldName, Objects::isNull);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        mSortField = fieldName;
        mSortOrder = sortOrder;
        return this;
    }

    /** The largest value of a numeric field among the matching objects, or null when none has one. */
    public Number max(String fieldName) {
        Number max = null;
        for (E row : evaluate()) {
            Number value = (Number) RealmStore.read(row, fieldName);
            if (value != null && (max == null || compare(value, max) > 0)) {
                max = value;
            }
        }
        return max;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(mRealm, this, false);
    }

    /** Empty until the query runs on this thread's looper, which then calls the results' listeners. */
    public RealmResults<E> findAllAsync() {
        return new RealmResults<>(mRealm, this, true);
    }

    public E findFirst() {
        List<E> rows = evaluate();
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The stored objects that match now, sorted. */
    List<E> evaluate() {
        Group where = mGroups.peekLast();
        List<E> rows = new ArrayList<>();
        for (RealmModel object : mRealm.mStore.table(mClass)) {
            if (where.test(object)) {
                rows.add(mClass.cast(object));
            }
        }
        if (mSortField != null) {
            Comparator<E> order = (a, b) -> {
                Object x = RealmStore.read(a, mSortField);
                Object y = RealmStore.read(b, mSortField);
                return x == null || y == null ? (x == null ? (y == null ? 0 : -1) : 1) : compare(x, y);
            };
            rows.sort(mSortOrder == Sort.DESCENDING ? order.reversed() : order);
        }
        return rows;
    }

    private RealmQuery<E> where(String fieldName, Predicate<Object> test) {
        String[] path = fieldName.split("\\.");
        return add(object -> {
            List<Object> values = new ArrayList<>();
            collect(object, path, 0, values);
            return values.stream().anyMatch(test);
        });
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        List<List<Predicate<Object>>> alternatives = mGroups.peek().mAlternatives;
        alternatives.get(alternatives.size() - 1).add(condition);
        return this;
    }

    /** The values at the end of a field path, through links and every element of lists. */
    private static void collect(Object object, String[] path, int index, List<Object> values) {
        Object value = RealmStore.read(object, path[index]);
        if (index == path.length - 1) {
            values.add(value);
        } else if (value instanceof List) {
            for (Object element : (List<?>) value) {
                collect(element, path, index + 1, values);
            }
        } else if (value != null) {
            collect(value, path, index + 1, values);
        }
    }

    private static boolean equal(Object a, Object b) {
        return a instanceof Number && b instanceof Number ? compare(a, b) == 0 : Objects.equals(a, b);
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            Number x = (Number) a;
            Number y = (Number) b;
            boolean decimal = x instanceof Double || x instanceof Float || y instanceof Double || y instanceof Float;
            return decimal ? Double.compare(x.doubleValue(), y.doubleValue()) : Long.compare(x.longValue(), y.longValue());
        }
        return ((Comparable<Object>) a).compareTo(b);
    }
}
