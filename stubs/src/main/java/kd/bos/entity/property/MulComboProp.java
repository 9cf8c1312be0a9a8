// Stand-in for the platform's MulComboProp: a multi-select combo property.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.ValueMapItem;

public class MulComboProp extends ComboProp {
    public MulComboProp(String name, List<ValueMapItem> comboItems) {
        super(name, comboItems);
    }
}
