/*
 * Stand-in for the platform: the control of a multi ref field.
 */
package kd.bos.form.field;

import kd.bos.entity.property.FieldProp;
import kd.bos.form.FormView;

public class MulBasedataEdit extends BasedataEdit {

    public MulBasedataEdit(FieldProp property, FormView view) {
        super(property, view);
    }
}
