/*
 * Stand-in for the platform: the data of an open form. A value that changes fires the plug-in's
 * propertyChanged, except while the new bill's data is being created.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormView;

public class DataModel {

    private final FormView view;
    private final DynamicObject data;
    private boolean creating;
    private boolean dataChanged;

    public DataModel(FormView view, DynamicObject data) {
        this.view = view;
        this.data = data;
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    public Object getValue(String name) {
        return data.get(name);
    }

    public void setValue(String name, Object value) {
        String before = DynamicObject.text(data.get(name));
        data.set(name, value);
        if (!before.equals(DynamicObject.text(data.get(name)))) {
            dataChanged = true;
            if (!creating) {
                view.getPlugin().propertyChanged(new PropertyChangedArgs(data.getDataEntityType().getProperty(name)));
            }
        }
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    public void setCreating(boolean creating) {
        this.creating = creating;
    }
}
