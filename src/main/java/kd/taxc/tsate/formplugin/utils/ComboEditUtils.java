/*
 * Limits a combo field to some of its declared options.
 */
package kd.taxc.tsate.formplugin.utils;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

public class ComboEditUtils {

    /**
     * Offers the declared options whose value is listed, in declared order. The field keeps its
     * value when it is offered, else takes the first option (none when nothing is offered).
     */
    public static void setOptions(ComboEdit ctl, List<String> values) {
        List<ComboItem> items = ((ComboProp) ctl.getProperty()).getComboItems().stream()
                .filter(i -> values.contains(i.getValue()))
                .map(i -> new ComboItem(i.getName(), i.getValue())).collect(Collectors.toList());
        ctl.setComboItems(items);
        Object value = ctl.getModel().getValue(ctl.getKey());
        if (items.stream().noneMatch(i -> i.getValue().equals(value))) {
            ctl.getModel().setValue(ctl.getKey(), items.isEmpty() ? null : items.get(0).getValue());
        }
    }
}
