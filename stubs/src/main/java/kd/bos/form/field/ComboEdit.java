/*
 * Stand-in for the platform: the control of a combo field. It offers the schema's items until
 * options are set; setting null leaves it with none.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormView;

public class ComboEdit extends FieldEdit {

    private List<ComboItem> comboItems;

    public ComboEdit(ComboProp property, FormView view) {
        super(property, view);
        comboItems = property.getComboItems().stream().map(i -> new ComboItem(i.getName(), i.getValue())).collect(Collectors.toList());
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<>() : comboItems;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
