/*
 * Stand-in for the platform: a field's value changed.
 */
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.FieldProp;

public class PropertyChangedArgs {

    private final FieldProp property;

    public PropertyChangedArgs(FieldProp property) {
        this.property = property;
    }

    public FieldProp getProperty() {
        return property;
    }
}
