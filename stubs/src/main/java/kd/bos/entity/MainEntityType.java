// Stand-in for the platform's MainEntityType: an entity's name, table and combo properties.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType {
    private final String name;
    private final String alias;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public MainEntityType(String name, String alias) {
        this.name = name;
        this.alias = alias == null ? name : alias;
    }

    public String getName() {
        return name;
    }

    /** The table the rows are stored in. */
    public String getAlias() {
        return alias;
    }

    public IDataEntityProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public Map<String, IDataEntityProperty> getProperties() {
        return properties;
    }
}
