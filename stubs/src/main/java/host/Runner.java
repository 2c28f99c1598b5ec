/*
 * Stand-in for the platform host: the start. It reads commands, one a line, and plays the host's
 * part: it holds the data, opens forms and fires their plug-ins' events, runs scheduled tasks, and
 * prints what each step did. README.md lists the commands.
 */
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobClient;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class Runner {

    private static final Pattern WORD = Pattern.compile("(?:[^\\s\"]+|\"[^\"]*\")+");

    private final PrintStream out;
    private final FormView page = new FormView(new FormShowParameter(), null, null);
    private FormView form;

    /** A host with empty data, printing to out. */
    public Runner(PrintStream out) {
        this.out = out;
        BusinessDataServiceHelper.clear();
        ServiceFactory.clear();
        DispatchServiceHelper.CALLS.clear();
        DispatchServiceHelper.NEXT_FAILURES.clear();
        JobClient.JOBS.clear();
        PermissionServiceHelper.PERMITTED_ORGS.clear();
        RequestContext.get().setUserId("1");
    }

    public static void main(String[] args) throws IOException {
        Runner runner = new Runner(System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            runner.exec(line);
        }
    }

    /** The open form, or null. */
    public FormView getForm() {
        return form;
    }

    /** Runs one command line; a failing command prints its error. */
    public void exec(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        out.println("> " + line);
        List<String> words = new ArrayList<>();
        Matcher m = WORD.matcher(line);
        while (m.find()) {
            words.add(m.group().replace("\"", ""));
        }
        try {
            run(words.get(0), words.subList(1, words.size()));
        } catch (RuntimeException e) {
            out.println("error: " + (e.getMessage() == null ? e.toString() : e.getMessage()));
        }
    }

    private void run(String command, List<String> args) {
        switch (command) {
            case "user":
                RequestContext.get().setUserId(args.get(0));
                out.println("user " + args.get(0));
                break;
            case "perm":
                perm(args.get(0));
                break;
            case "insert":
                insert(args.get(0), args.subList(1, args.size()));
                break;
            case "list":
                BusinessDataServiceHelper.rows(args.get(0), null).forEach(r -> out.println(args.get(0) + " " + r.text()));
                break;
            case "open":
                open(args.get(0), args.subList(1, args.size()));
                break;
            case "set":
                openForm().getModel().setValue(args.get(0), args.size() > 1 ? args.get(1) : null);
                out.println(args.get(0) + " = " + DynamicObject.text(form.getModel().getValue(args.get(0))));
                break;
            case "f7":
                f7(args.get(0));
                break;
            case "click":
                click(args.get(0));
                break;
            case "do":
                operate(args.get(0));
                break;
            case "answer":
                answer(args.get(0));
                break;
            case "show":
                show();
                break;
            case "task":
                task(args.get(0));
                break;
            case "reply":
                DispatchServiceHelper.NEXT_FAILURES.put(args.get(0), String.join(" ", args.subList(2, args.size())));
                out.println("next " + args.get(0) + " call fails");
                break;
            case "calls":
                calls();
                break;
            default:
                throw new KDException("unknown command " + command);
        }
    }

    private void perm(String orgs) {
        String user = RequestContext.get().getUserId();
        if ("all".equals(orgs)) {
            PermissionServiceHelper.PERMITTED_ORGS.remove(user);
        } else {
            PermissionServiceHelper.PERMITTED_ORGS.put(user,
                    Arrays.stream(orgs.split(",")).map(Long::valueOf).collect(Collectors.toList()));
        }
        out.println("user " + user + " may use orgs " + orgs);
    }

    private void insert(String entity, List<String> fields) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (String field : fields) {
            String[] pair = field.split("=", 2);
            row.set(pair[0], pair.length > 1 ? pair[1] : null);
        }
        out.println(entity + " id=" + BusinessDataServiceHelper.store(row).getPkValue());
    }

    private void open(String formId, List<String> args) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        String pkId = null;
        for (String arg : args) {
            String[] pair = arg.split("=", 2);
            if ("pkid".equals(pair[0])) {
                pkId = pair[1];
            } else {
                parameter.setCustomParam(pair[0], "true".equals(pair[1]) || "false".equals(pair[1]) ? Boolean.valueOf(pair[1]) : pair[1]);
            }
        }
        String entity = EntityMetadataCache.getForm(formId)[2];
        DynamicObject data;
        if (pkId == null) {
            data = BusinessDataServiceHelper.newDynamicObject(entity);
        } else {
            data = BusinessDataServiceHelper.loadSingle(entity, null, new QFilter[]{new QFilter("id", "=", pkId)});
            if (data == null) {
                throw new KDException("no " + entity + " " + pkId);
            }
            parameter.setStatus(OperationStatus.EDIT);
        }
        form = new FormView(parameter, page, data);
        AbstractFormPlugin plugin = form.getPlugin();
        EventObject event = new EventObject(form);
        plugin.registerListener(event);
        plugin.initialize();
        if (pkId == null) {
            form.getModel().setCreating(true);
            plugin.afterCreateNewData(event);
            form.getModel().setCreating(false);
        }
        plugin.beforeBindData(event);
        plugin.afterBindData(event);
        form.getModel().setDataChanged(false);
        out.println("opened " + formId + (pkId == null ? " (new)" : " pkid=" + pkId));
    }

    private FormView openForm() {
        if (form == null) {
            throw new KDException("no form is open");
        }
        return form;
    }

    private void f7(String field) {
        Control control = openForm().getControl(field);
        if (!(control instanceof BasedataEdit)) {
            throw new KDException(field + " has no F7");
        }
        BasedataEdit edit = (BasedataEdit) control;
        ListShowParameter list = new ListShowParameter();
        for (BeforeF7SelectListener listener : edit.getF7Listeners()) {
            listener.beforeF7Select(new BeforeF7SelectEvent(edit.getProperty(), list));
        }
        List<QFilter> filters = new ArrayList<>(list.getTreeFilterParameter().getQFilters());
        filters.add(list.getListFilterParameter().getFilter());
        // f7 only prints the rows that the listeners' tree and list filters leave in the
        // referenced entity. It opens no selection list and sets no value, unlike the platform,
        // where F7 opens a list from which the user picks a row.
        List<DynamicObject> rows = BusinessDataServiceHelper.rows(edit.getProperty().getRefEntity(), filters.toArray(new QFilter[0]));
        out.println("f7 " + field + (list.getCaption() == null ? "" : " \"" + list.getCaption() + "\"") + ": " + rows.size() + " rows");
        rows.forEach(r -> out.println("  id=" + r.getPkValue() + " number=" + r.getString("number") + " name=" + r.getString("name")));
    }

    private void click(String key) {
        if (!openForm().getClickKeys().contains(key)) {
            out.println("nothing listens to " + key);
            return;
        }
        form.getPlugin().click(new EventObject(form.getControl(key)));
        out.println("clicked " + key);
    }

    private void operate(String opKey) {
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs("save".equals(opKey) ? new Save() : opKey);
        openForm().getPlugin().beforeDoOperation(before);
        if (before.isCancel()) {
            out.println(opKey + " cancelled");
            return;
        }
        OperationResult result = new OperationResult();
        // Only the save key writes data here; any other key fires just the plug-in's before and
        // after events. On the platform, the operation itself also runs, and the result reflects
        // its outcome rather than a new, unfilled OperationResult.
        if ("save".equals(opKey)) {
            SaveServiceHelper.save(new DynamicObject[]{form.getModel().getDataEntity()});
            form.getFormShowParameter().setStatus(OperationStatus.EDIT);
            form.getModel().setDataChanged(false);
        }
        form.getPlugin().afterDoOperation(new AfterDoOperationEventArgs(opKey, result));
        out.println(opKey + (result.isSuccess() ? " succeeded" : " failed") + ("save".equals(opKey) ? " id=" + form.getModel().getDataEntity().getPkValue() : "")
                + (result.isShowMessage() ? "" : " (no message)"));
    }

    private void answer(String answer) {
        ConfirmCallBackListener confirm = openForm().takeConfirm();
        if (confirm == null) {
            throw new KDException("no confirm to answer");
        }
        MessageBoxResult result = "yes".equals(answer) ? MessageBoxResult.Yes : MessageBoxResult.Cancel;
        confirm.getPlugin().confirmCallBack(new MessageBoxClosedEvent(confirm.getCallBackId(), result));
        out.println("answered " + result + " to " + confirm.getCallBackId());
    }

    private void show() {
        FormView view = openForm();
        out.println("form " + view.getFormShowParameter().getFormId() + " " + view.getFormShowParameter().getStatus());
        DynamicObject data = view.getModel().getDataEntity();
        data.getDataEntityType().getProperties().forEach(p -> out.println("  " + p.getName() + " = " + DynamicObject.text(data.get(p.getName()))));
        out.println("  hidden: " + view.getHidden() + " disabled: " + view.getDisabled() + " must input: " + view.getMustInput()
                + " changed: " + view.getModel().isDataChanged());
        view.getControls().values().stream().filter(c -> c instanceof ComboEdit).forEach(c -> out.println("  options " + c.getKey() + ": "
                + ((ComboEdit) c).getComboItems().stream().map(i -> i.getValue() + "/" + i.getCaption()).collect(Collectors.joining(", "))));
        view.getShown().forEach(s -> out.println("  shown: " + s));
        page.getShown().forEach(s -> out.println("  shown on the page: " + s));
        view.getShown().clear();
        page.getShown().clear();
    }

    private void task(String className) {
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException("cannot create task " + className + ": " + e);
        }
        task.execute(RequestContext.get(), new HashMap<>());
        out.println("task " + className + " ended");
    }

    @SuppressWarnings("unchecked")
    private void calls() {
        for (Object[] call : DispatchServiceHelper.CALLS) {
            Object[] params = (Object[]) call[4];
            out.println("call " + call[2] + "." + call[3] + " " + Arrays.stream(params)
                    .map(p -> p instanceof Map ? new TreeMap<>((Map<String, Object>) p).toString() : String.valueOf(p)).collect(Collectors.joining(" ")));
        }
        for (JobInfo job : JobClient.JOBS) {
            out.println("job " + job.getAppId() + "/" + job.getName() + " " + new TreeMap<>(job.getParams()));
        }
        if (DispatchServiceHelper.CALLS.isEmpty() && JobClient.JOBS.isEmpty()) {
            out.println("no calls");
        }
        DispatchServiceHelper.CALLS.clear();
        JobClient.JOBS.clear();
    }
}
