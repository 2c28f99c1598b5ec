/*
 * Stand-in for the platform: a filter condition. and/or add a condition or a nested filter (one
 * parenthesised group) to this filter and return it; in one chain AND binds before OR. Ops: =, !=,
 * in, is null. A path such as parent.id or taxorgancopy.fbasedataid follows refs and matches when
 * any row of a multi ref matches; a ref compares by id, an empty ref is id 0.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;

public class QFilter {

    private final String field;
    private final String op;
    private final Object value;
    private final List<QFilter> nested = new ArrayList<>();
    private final List<Boolean> isOr = new ArrayList<>();

    public QFilter(String field, String op, Object value) {
        this.field = field;
        this.op = op;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nested.add(filter);
        isOr.add(false);
        return this;
    }

    public QFilter and(String field, String op, Object value) {
        return and(new QFilter(field, op, value));
    }

    public QFilter or(QFilter filter) {
        nested.add(filter);
        isOr.add(true);
        return this;
    }

    public QFilter or(String field, String op, Object value) {
        return or(new QFilter(field, op, value));
    }

    /**
     * The platform turns a QFilter into a database query; this stub instead tests it in memory
     * against one row, so matching follows same() rather than SQL rules.
     */
    public boolean test(DynamicObject row) {
        boolean any = false;
        boolean all = matches(row);
        for (int i = 0; i < nested.size(); i++) {
            if (isOr.get(i)) {
                any |= all;
                all = nested.get(i).test(row);
            } else {
                all = all && nested.get(i).test(row);
            }
        }
        return any || all;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject row) {
        return filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(row));
    }

    private boolean matches(DynamicObject row) {
        List<Object> found = new ArrayList<>();
        values(row, field, found);
        for (Object v : found) {
            boolean hit;
            switch (op.trim().toLowerCase()) {
                case "=":
                    hit = same(v, value);
                    break;
                case "!=":
                    hit = !same(v, value);
                    break;
                case "in":
                    Collection<?> list = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                    hit = list.stream().anyMatch(x -> same(v, x));
                    break;
                case "is null":
                    hit = v == null;
                    break;
                // Only =, !=, in and is null are evaluated here; the platform's QFilter also takes
                // comparisons such as >, < and like, which this stub rejects with KDException.
                default:
                    throw new KDException("unsupported filter op " + op);
            }
            if (hit) {
                return true;
            }
        }
        return false;
    }

    private static void values(Object current, String path, List<Object> out) {
        if (current instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) current).forEach(r -> values(r, path, out));
        } else if (path == null) {
            out.add(current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current);
        } else if (!(current instanceof DynamicObject)) {
            out.add(null);
        } else if (((DynamicObject) current).containsProperty(path)) {
            values(((DynamicObject) current).get(path), null, out);
        } else {
            int dot = path.indexOf('.');
            values(((DynamicObject) current).get(dot < 0 ? path : path.substring(0, dot)), dot < 0 ? null : path.substring(dot + 1), out);
        }
    }

    /**
     * Unlike SQL, where any comparison with null is false, here null equals null and also equals
     * any number that is zero.
     */
    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            return other == null || other instanceof Number && ((Number) other).doubleValue() == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return a.toString().equals(b.toString());
    }
}
