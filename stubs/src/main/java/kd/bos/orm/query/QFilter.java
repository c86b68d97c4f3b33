// Stand-in for the host platform (kd.bos): a query condition, evaluated in Java on the rows of the
// store. and/or nest: each joins the receiver as it stands so far ((a or b) and c) and returns it. A path may go
// through references and entries ("group.enable", "entry.field"); a reference compares by its id;
// "1", true and 1 are equal.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

public class QFilter implements Serializable {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<String> ops = new ArrayList<>();
    private final List<QFilter> nested = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ops.add("and");
        nested.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        ops.add("or");
        nested.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the row meets this condition and the ones joined to it. */
    private boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (int i = 0; i < nested.size(); i++) {
            result = "or".equals(ops.get(i)) ? result || nested.get(i).test(row) : result && nested.get(i).test(row);
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject row) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject row) {
        List<Object> left = isConstant(property) ? Collections.singletonList(property) : values(row, property);
        if (left.isEmpty()) {
            left = Collections.singletonList(null);
        }
        for (Object v : left) {
            if (compare(norm(v))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isConstant(String property) {
        return property.matches("-?\\d+");
    }

    private boolean compare(Object left) {
        switch (cp) {
            case "=":
                return same(left, norm(value));
            case "!=":
            case "<>":
                return !same(left, norm(value));
            case "in":
                return inList(left);
            case "not in":
                return !inList(left);
            case "like":
                return left != null && value != null && likePattern(String.valueOf(value)).matcher(String.valueOf(left)).matches();
            case "not like":
                return left == null || value == null || !likePattern(String.valueOf(value)).matcher(String.valueOf(left)).matches();
            case ">":
                return order(left, norm(value)) > 0;
            case ">=":
                return order(left, norm(value)) >= 0;
            case "<":
                return order(left, norm(value)) < 0;
            case "<=":
                return order(left, norm(value)) <= 0;
            default:
                throw new IllegalArgumentException("compare operator not supported: " + cp);
        }
    }

    private boolean inList(Object left) {
        for (Object v : asList(value)) {
            if (same(left, norm(v))) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> asList(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static Pattern likePattern(String like) {
        StringBuilder re = new StringBuilder();
        for (char c : like.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL);
    }

    /** The values a path reaches on a row; entries and multi-selects give one per row. */
    static List<Object> values(DynamicObject row, String path) {
        List<Object> out = new ArrayList<>();
        DynamicProperty p = row.getDataEntityType().getProperty(path);
        if (p != null) {
            out.add(p instanceof BasedataProp ? row.getRefId(path) : row.get(path));
            return out;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            out.add(row.get(path));
            return out;
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        DynamicProperty headProp = row.getDataEntityType().getProperty(head);
        Object first = row.get(head);
        if (first instanceof DynamicObjectCollection) {
            for (DynamicObject item : (DynamicObjectCollection) first) {
                String itemPath = headProp instanceof MulBasedataProp && item.getDataEntityType().getProperty(rest.split("\\.")[0]) == null
                        ? "fbasedataid." + rest : rest;
                out.addAll(values(item, itemPath));
            }
        } else if (headProp instanceof BasedataProp && "id".equals(rest)) {
            out.add(row.getRefId(head));
        } else if (first instanceof DynamicObject) {
            out.addAll(values((DynamicObject) first, rest));
        }
        return out;
    }

    /** A comparable form: references by id, booleans as "1"/"0", numbers and dates as BigDecimal. */
    static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return norm(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros();
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim()).stripTrailingZeros();
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null && (a instanceof BigDecimal || b instanceof BigDecimal)) {
            return na.compareTo(nb) == 0;
        }
        return a.toString().equals(b.toString());
    }

    /** Orders two normalised values; null comes first. */
    public static int order(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null && (a instanceof BigDecimal || b instanceof BigDecimal)) {
            return na.compareTo(nb);
        }
        return a.toString().compareTo(b.toString());
    }

    /** The value a row gives for sorting by a path. */
    public static Object sortValue(DynamicObject row, String path) {
        List<Object> v = values(row, path);
        return v.isEmpty() ? null : norm(v.get(0));
    }

    /** The condition as text, like SQL, parenthesised as it nests: "(id in (1,2) or boid in (1,2)) and datastatus = '1'". */
    public String toSerializedString() {
        String text = property + ' ' + cp + ' ' + literal(value);
        for (int i = 0; i < nested.size(); i++) {
            QFilter joined = nested.get(i);
            String joinedText = joined.nested.isEmpty() ? joined.toSerializedString() : "(" + joined.toSerializedString() + ")";
            text = (i == 0 ? text : "(" + text + ")") + ' ' + ops.get(i) + ' ' + joinedText;
        }
        return text;
    }

    private static String literal(Object v) {
        if (v instanceof Collection || v != null && v.getClass().isArray()) {
            StringBuilder sb = new StringBuilder("(");
            for (Object item : asList(v)) {
                sb.append(sb.length() > 1 ? "," : "").append(literal(item));
            }
            return sb.append(')').toString();
        }
        if (v instanceof Date) {
            return "'" + new java.sql.Timestamp(((Date) v).getTime()) + "'";
        }
        Object n = norm(v);
        if (n == null) {
            return "null";
        }
        if (n instanceof BigDecimal) {
            return ((BigDecimal) n).toPlainString();
        }
        return "'" + n.toString().replace("'", "''") + "'";
    }

    @Override
    public String toString() {
        return toSerializedString();
    }
}
