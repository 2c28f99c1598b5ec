/*
 * Stand-in for the platform: a control of a form (a button or panel; fields extend it).
 */
package kd.bos.form.control;

import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormView;

public class Control {

    private final String key;
    protected final FormView view;

    public Control(String key, FormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public DataModel getModel() {
        return view.getModel();
    }
}
