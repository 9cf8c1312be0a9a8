// Stand-in for the platform's QFilter: "=" and "in" on a (dotted) property, joined by or().
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter or(QFilter filter) {
        ors.add(filter);
        return this;
    }

    public String getProperty() {
        return property;
    }

    public boolean test(DynamicObject row) {
        return matches(row) || ors.stream().anyMatch(filter -> filter.test(row));
    }

    private boolean matches(DynamicObject row) {
        String actual = normalize(row.get(property));
        if ("in".equalsIgnoreCase(cp)) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : List.of();
            return values.stream().anyMatch(item -> actual != null && actual.equals(normalize(item)));
        }
        if ("=".equals(cp)) {
            return actual != null && actual.equals(normalize(value));
        }
        // Any compare type other than "=" or "in" throws in this stub, unlike the platform's
        // QFilter, which also serves comparisons such as ">", "<", "!=" and "like".
        throw new UnsupportedOperationException("QFilter compare type " + cp);
    }

    /** Compares as a database would: 1L, "1", '1' and true are one value; a reference by its id. */
    public static String normalize(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        return value == null ? null : value.toString();
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value)
                + (ors.isEmpty() ? "" : " or " + ors);
    }
}
