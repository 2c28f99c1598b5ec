/*
 * Stand-in for the platform: an open form. Built from the schema's form line (its entity's fields
 * become controls, its plug-in is created), it records what the plug-in shows, hides, disables,
 * requires, opens and closes, so that the host can print it.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDException;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormView {

    private final FormShowParameter formShowParameter;
    private final FormView parentView;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Set<String> hidden = new TreeSet<>();
    private final Set<String> disabled = new TreeSet<>();
    private final Set<String> mustInput = new TreeSet<>();
    private final Set<String> clickKeys = new HashSet<>();
    private final List<String> shown = new ArrayList<>();
    private DataModel model;
    private AbstractFormPlugin plugin;
    private ConfirmCallBackListener confirm;

    /** A form of the schema with the given data; with no form id, the host's own page. */
    public FormView(FormShowParameter formShowParameter, FormView parentView, DynamicObject data) {
        this.formShowParameter = formShowParameter;
        this.parentView = parentView;
        if (formShowParameter.getFormId() == null) {
            return;
        }
        String[] form = EntityMetadataCache.getForm(formShowParameter.getFormId());
        model = new DataModel(this, data);
        for (FieldProp field : data.getDataEntityType().getProperties()) {
            String type = field.getType();
            controls.put(field.getName(), "ref".equals(type) ? new BasedataEdit(field, this)
                    : "multi".equals(type) ? new MulBasedataEdit(field, this)
                    : field instanceof ComboProp ? new ComboEdit((ComboProp) field, this) : new FieldEdit(field, this));
        }
        for (int i = 4; i < form.length; i++) {
            controls.put(form[i], new Control(form[i], this));
        }
        try {
            plugin = (AbstractFormPlugin) Class.forName(form[3]).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException("cannot create plug-in " + form[3] + ": " + e);
        }
        plugin.setView(this);
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public FormView getParentView() {
        return parentView;
    }

    public DataModel getModel() {
        return model;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    public Control getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            throw new KDException("no control " + key + " on " + formShowParameter.getFormId());
        }
        return control;
    }

    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            if (visible) {
                hidden.remove(key);
            } else {
                hidden.add(key);
            }
        }
    }

    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            if (enable) {
                disabled.remove(key);
            } else {
                disabled.add(key);
            }
        }
    }

    public void showErrorNotification(String text) {
        shown.add("error: " + text);
    }

    public void showSuccessNotification(String text) {
        shown.add("success: " + text);
    }

    /**
     * The platform shows a dialog and later calls confirmCallBack; this stub shows nothing and
     * calls nothing, only keeping this listener until takeConfirm, so a second confirm replaces
     * the first.
     */
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        confirm = listener;
        shown.add("confirm " + listener.getCallBackId() + " " + buttonNames.values() + ": " + msg
                + (detail == null ? "" : System.lineSeparator() + detail.trim()));
    }

    /**
     * The platform opens the described form; this stub only appends the parameter's text to shown
     * and builds no view or plug-in for it.
     */
    public void showForm(FormShowParameter parameter) {
        shown.add("opened form " + parameter);
    }

    public void close() {
        shown.add("closed");
    }

    public void sendFormAction(FormView target) {
        shown.add("sent its actions to " + (target.formShowParameter.getFormId() == null ? "the host page" : target.formShowParameter.getFormId()));
    }

    public Set<String> getHidden() {
        return hidden;
    }

    public Set<String> getDisabled() {
        return disabled;
    }

    public Set<String> getMustInput() {
        return mustInput;
    }

    public Set<String> getClickKeys() {
        return clickKeys;
    }

    public List<String> getShown() {
        return shown;
    }

    /** The last confirm shown, which an answer goes to. */
    public ConfirmCallBackListener takeConfirm() {
        ConfirmCallBackListener last = confirm;
        confirm = null;
        return last;
    }
}
