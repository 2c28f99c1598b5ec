/*
 * Stand-in for the platform: an F7 is about to open for a field, with the list it will show.
 */
package kd.bos.form.field.events;

import kd.bos.entity.property.FieldProp;
import kd.bos.list.ListShowParameter;

public class BeforeF7SelectEvent {

    private final FieldProp property;
    private final ListShowParameter formShowParameter;

    public BeforeF7SelectEvent(FieldProp property, ListShowParameter formShowParameter) {
        this.property = property;
        this.formShowParameter = formShowParameter;
    }

    public FieldProp getProperty() {
        return property;
    }

    public ListShowParameter getFormShowParameter() {
        return formShowParameter;
    }
}
