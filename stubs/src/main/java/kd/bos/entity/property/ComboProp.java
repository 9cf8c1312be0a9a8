// Stand-in for the platform's ComboProp: a combo property with the items of the entity metadata.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp implements IDataEntityProperty {
    private final String name;
    private final List<ValueMapItem> comboItems;

    public ComboProp(String name, List<ValueMapItem> comboItems) {
        this.name = name;
        this.comboItems = comboItems;
    }

    @Override
    public String getName() {
        return name;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    /** The name of the item that has the given value, or null when no item has it. */
    public String getItemByName(String value) {
        return comboItems.stream().filter(item -> item.getValue().equals(value))
                .map(item -> item.getName().getLocaleValue()).findFirst().orElse(null);
    }
}
