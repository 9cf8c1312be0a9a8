// Stand-in for the platform's database: one in-memory store, rows by table, every read a fresh copy.
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    private static final Map<String, List<DynamicObject>> TABLES = new HashMap<>();

    private DataStore() {
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    private static List<DynamicObject> table(String entityName) {
        return TABLES.computeIfAbsent(EntityMetadataCache.getDataEntityType(entityName).getAlias().toLowerCase(),
                key -> new ArrayList<>());
    }

    /** Puts a row built from name/value pairs in the store and gives back the stored row. */
    public static DynamicObject insert(String entityName, Object... nameValues) {
        DynamicObject row = new DynamicObject(entityName);
        for (int i = 0; i < nameValues.length; i += 2) {
            row.set((String) nameValues[i], nameValues[i + 1]);
        }
        save(entityName, row);
        return row;
    }

    /** Inserts or replaces the row by id; a row without id gets one, as the platform's save does. */
    public static synchronized void save(String entityName, DynamicObject row) {
        Object pk = row.getPkValue();
        if (pk == null || Long.valueOf(0L).equals(pk)) {
            row.set("id", ORM.create().genLongId(entityName));
        }
        List<DynamicObject> rows = table(entityName);
        String id = QFilter.normalize(row.getPkValue());
        rows.removeIf(stored -> id.equals(QFilter.normalize(stored.getPkValue())));
        rows.add(row.copy(entityName));
    }

    /** Copies of the matching rows under the asked entity name; orderBy is "f" or "f desc"; top 0 means all. */
    public static synchronized DynamicObject[] query(String entityName, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = table(entityName).stream()
                .filter(row -> filters == null || Arrays.stream(filters).allMatch(filter -> filter == null || filter.test(row)))
                .collect(Collectors.toList());
        if (orderBy != null && !orderBy.isBlank()) {
            String[] parts = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> order = Comparator.comparing(row -> QFilter.normalize(row.get(parts[0])), DataStore::compare);
            rows.sort(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? order.reversed() : order);
        }
        return rows.stream().limit(top > 0 ? top : Long.MAX_VALUE).map(row -> row.copy(entityName)).toArray(DynamicObject[]::new);
    }

    public static synchronized int delete(String entityName, QFilter[] filters) {
        List<DynamicObject> rows = table(entityName);
        int before = rows.size();
        rows.removeIf(row -> Arrays.stream(filters).allMatch(filter -> filter.test(row)));
        return before - rows.size();
    }

    private static int compare(String left, String right) {
        if (left == null || right == null) {
            return left == null ? (right == null ? 0 : -1) : 1;
        }
        try {
            return new BigDecimal(left).compareTo(new BigDecimal(right));
        } catch (NumberFormatException e) {
            return left.compareTo(right);
        }
    }
}
