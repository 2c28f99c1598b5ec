/*
 * Stand-in for the platform: the control of a field.
 */
package kd.bos.form.field;

import kd.bos.entity.property.FieldProp;
import kd.bos.form.FormView;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private final FieldProp property;

    public FieldEdit(FieldProp property, FormView view) {
        super(property.getName(), view);
        this.property = property;
    }

    public FieldProp getProperty() {
        return property;
    }

    /**
     * Platform checks required fields on save; stub only records the key.
     */
    public void setMustInput(boolean mustInput) {
        if (mustInput) {
            view.getMustInput().add(getKey());
        } else {
            view.getMustInput().remove(getKey());
        }
    }
}
