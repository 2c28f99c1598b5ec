/*
 * Sets up and submits history downloads for one or more tax organizations, a tax type and a date
 * range of whole months. On open, afterCreateNewData fills default values; buildOrgs supplies the
 * list of selectable orgs, and the same list filters the org F7 picker. buildOrgs narrows orgs by
 * permission, by active-taxpayer status and by the tax authorities that enabled declare channels
 * cover. A change of taxtype rebuilds the taxlimit options and can lock the period. On submit,
 * click checks the dates and compares each org and month with running declare records, which block
 * the submit, and with existing history rows, which trigger a confirm prompt. doDownloadHistory
 * then saves one declare record per org and period and submits a job for it, either directly or
 * from confirmCallBack.
 */
package kd.taxc.tsate.formplugin.declare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.TemplateTypeConstant;
import kd.taxc.tsate.common.enums.TaxPeriodType;
import kd.taxc.tsate.common.helper.OrgServiceHelper;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.PermissionUtils;
import kd.taxc.tsate.formplugin.enums.HistoryDownloadPeriodType;
import kd.taxc.tsate.formplugin.utils.ComboEditUtils;
import kd.taxc.tsate.formplugin.utils.JobUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 直连下载
 */
public class HistoryDownloadPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Joins the lines of the confirm detail text that click builds for months that already have
     * history rows.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    /**
     * Tax type numbers passed to getTaxorganIds: only declare channels that cover at least one of
     * these types supply tax authorities, so orgs reachable only through other types never become
     * selectable.
     */
    private static final String[] SUPPORT_NSRTYPES = new String[]{"zzsybnsr", "zdsybs_yd", "qysdsjb"};


    /**
     * The submit button's click goes to click, and opening the org multi-select F7 goes to
     * beforeF7Select with this plugin as the listener.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("submit");
        MulBasedataEdit orgEdit = this.getControl("org");
        orgEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // When the form is opened without custom params, the whole default block is skipped and
        // only taxLimitSetting runs.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams != null) {
            List<Long> orgList = buildOrgs();
            if (EmptyCheckUtils.isNotEmpty(customParams.get("org"))) {
                Object orgId = customParams.get("org");
                if (!CollectionUtils.isEmpty(orgList)) {
                    // 如果没有该税务组织权限
                    if (!orgList.contains(Long.valueOf((String) orgId))) {
                        // The org param is cast to String and parsed with Long.valueOf, so it must
                        // be a numeric string; if the user lacks permission on it, the first
                        // permitted org is used instead.
                        orgId = orgList.get(0);
                    }
                    // With an empty permitted list the passed org is not set at all, so the field
                    // stays blank.
                    this.getModel().setValue("org", new Object[]{orgId});
                }
            } else if (!CollectionUtils.isEmpty(orgList)) {
                this.getModel().setValue("org", new Object[]{orgList.get(0)});
            }
            this.getModel().setValue("taxtype", "zzsybnsr");
            // Defaults the range to the previous calendar month: a day in month M gives the first
            // and last day of month M-1, which passes the day-1 and last-day check in click.
            this.getModel().setValue("startdate", DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1)));
            this.getModel().setValue("enddate", DateUtils.getLastDateOfMonth(DateUtils.addMonth(new Date(), -1)));
        }
        // Runs after taxtype has been set so that the taxlimit options match the default type;
        // setting values here does not call taxperiodSetting.
        taxLimitSetting();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // A taxtype change refreshes the period options first; taxperiodSetting may then overwrite
        // startdate and enddate.
        if ("taxtype".equals(name)) {
            taxLimitSetting();
            taxperiodSetting();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
        if (StringUtils.equals(fieldKey, "org")) {
            List<Long> orgList = buildOrgs();
            QFilter idsFilter = new QFilter("id", "in", orgList);
            QFilter statusFilter = new QFilter("enable", "=", "1");
            formShowParameter.getListFilterParameter().setFilter(idsFilter.and(statusFilter));
            formShowParameter.setCustomParam("orgViewSchemeNumber", "40");
            formShowParameter.getCustomParams().put("orgFuncId", "40");
            formShowParameter.setCaption(ResManager.loadKDString("税务组织", "HistoryDownloadPlugin_0", "taxc-tsate-formplugin", new Object[0]));
        }
    }

    /**
     * Builds the selectable org ids in three narrowing stages: permission scope, then active
     * taxpayers, then orgs whose tax office lies under a tax authority that the declare channels
     * cover.
     */
    private List<Long> buildOrgs() {
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs("tsate", "tsate_declare_history", "2NV2YWY=3JS/");
        List<Long> orgList = new ArrayList<>();
        // A missing permission result, or one that grants every org, falls back to the full org
        // list from OrgServiceHelper.
        if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
            orgList = hasPermOrgResult.getHasPermOrgs();
        } else {
            DynamicObjectCollection objs = OrgServiceHelper.getOrgLists();
            if (!CollectionUtils.isEmpty(objs)) {
                orgList = objs.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
            }
        }
        // 处理是否纳税人
        if (!CollectionUtils.isEmpty(orgList)) {
            // Keeps only orgs that are enabled taxpayers in bastax_taxorg.
            orgList = excludeByTaxPayer(orgList);
        }

        // Tax authority ids from enabled declare channels that match the supplier code and one of
        // SUPPORT_NSRTYPES; a null or empty result ends in an empty org list.
        List<Long> channelTaxorganIds = getTaxorganIds(Collections.singletonList(SupplierEnum.ZWY.getCode()), Arrays.asList(SUPPORT_NSRTYPES));
        if (CollectionUtils.isNotEmpty(channelTaxorganIds)) {
            List<Long> taxorganIds = new ArrayList<>();
            // Expands the channel authorities to themselves plus every descendant; the new empty
            // list is the accumulator that getChildTaxauthorityByIds fills and returns.
            List<Long> childTaxauthorityByIds = getChildTaxauthorityByIds(taxorganIds, channelTaxorganIds);
            if (CollectionUtils.isEmpty(childTaxauthorityByIds)) {
                return new ArrayList<>();
            } else {
                // Loads tax main rows whose tax office is in the expanded set and maps them to
                // their org ids; rows with no org are dropped.
                DynamicObject[] taxMains = BusinessDataServiceHelper.load("tctb_tax_main",
                        "id,taxoffice,orgid",
                        new QFilter[]{new QFilter("taxoffice.id", "in", childTaxauthorityByIds)});
                if (taxMains != null && taxMains.length > 0) {
                    List<Long> orgIds = Arrays.stream(taxMains)
                            .filter(o -> o.getDynamicObject("orgid") != null)
                            .map(o -> o.getDynamicObject("orgid").getLong("id")).collect(Collectors.toList());
                    // Intersects the filtered list with those org ids. For example, permitted
                    // [1,2,3] with taxpayers [1,2] and tax-main orgs [2,4] yields [2].
                    orgList.retainAll(orgIds);
                    return orgList;
                } else {
                    return new ArrayList<>();
                }
            }
        } else {
            // With no matching declare channel, no org is selectable.
            return new ArrayList<>();
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String itemKey = control.getKey();
        if (!"submit".equals(itemKey)) {
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Date startDate = dataEntity.getDate("startdate");
        Date endDate = dataEntity.getDate("enddate");

        // Compares the day of endDate with the day of the last date of its month, so an end on the
        // 30th of a 31-day month fails the check.
        int lastDayOfMonth = DateUtils.getDayOfDate(DateUtils.getLastDateOfMonth(endDate));
        int endDay = DateUtils.getDayOfDate(endDate);
        //开始日期和截止日期当月的第一天和最后一天
        if (DateUtils.getDayOfDate(startDate) != 1 || lastDayOfMonth != endDay) {
            this.getView().showErrorNotification(ResManager.loadKDString("税期起止日期请分别选择月份的第一天和最后一天。",
                    "HistoryDownloadPlugin_1", "taxc-tsate-formplugin", new Object[0]));
            return;
        }

        DynamicObjectCollection orgs = dataEntity.getDynamicObjectCollection("org");
        DynamicObject taxtype = dataEntity.getDynamicObject("taxtype");

        // Month strings in the range, later parsed back to derive each month's first and last day
        // for the duplicate checks.
        List<String> monthBetween = DateUtils.getMonthBetween(startDate, endDate, "yyyy-MM-dd");

        // With no org selected, the submit does nothing and shows no message.
        if (!CollectionUtils.isEmpty(orgs)) {
            List<String> messageList = new ArrayList<>();
            StringBuilder detailMsg = new StringBuilder();
            List<Long> orgIds = orgs.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toList());

            // Keys of running LSXZ declare records for the selected orgs and type; buildHistoryMap
            // gives the keys of existing history rows, in the same format.
            Map<String, String> recordMap = buildRecordMap(taxtype, orgIds);

            Map<String, String> historyMap = buildHistoryMap(taxtype, orgIds);

            for (DynamicObject org : orgs) {
                long orgId = org.getDynamicObject("fbasedataid").getLong("id");
                for (String month : monthBetween) {
                    Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(month));
                    Date latDateOfMonth = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(month));
                    // Key format orgId_typeNumber_yyyy-MM-dd_yyyy-MM-dd must match the keys built
                    // in buildRecordMap and buildHistoryMap. Because the keys here are monthly,
                    // only history rows whose range is exactly one calendar month match; running
                    // records are keyed by each month they span.
                    String key = orgId + "_" + taxtype.getString("number") +
                            "_" + DateUtils.format(firstDateOfMonth, "yyyy-MM-dd") +
                            "_" + DateUtils.format(latDateOfMonth, "yyyy-MM-dd");
                    String typeName = TemplateTypeConstant.getNsrtypemap().get(taxtype.getString("number"));
                    // A running record takes precedence: a month that has both a running record
                    // and a history row is reported only as running.
                    if (recordMap.containsKey(key)) {
                        messageList.add(String.format(ResManager.loadKDString("%s %s 至 %s %s",
                                "HistoryDownloadPlugin_2", "taxc-tsate-formplugin", new Object[0]),
                                org.getDynamicObject("fbasedataid").getString("name"),
                                DateUtils.format(firstDateOfMonth, DateUtils.YYYYMMDD_CHINESE),
                                DateUtils.format(latDateOfMonth, DateUtils.YYYYMMDD_CHINESE),
                                typeName));
                    } else if (historyMap.containsKey(key)) {
                        detailMsg.append(String.format(ResManager.loadKDString("%s %s 至 %s %s",
                                "HistoryDownloadPlugin_2", "taxc-tsate-formplugin", new Object[0]),
                                org.getDynamicObject("fbasedataid").getString("name"),
                                DateUtils.format(firstDateOfMonth, DateUtils.YYYYMMDD_CHINESE),
                                DateUtils.format(latDateOfMonth, DateUtils.YYYYMMDD_CHINESE),
                                typeName)).append(SEPARATOR);
                    }
                }
            }
            // 如果不存在重复，直接生成记录
            if (CollectionUtils.isEmpty(messageList)) {
                // Any running task blocks the whole submit; otherwise any existing history asks
                // for confirmation; only when neither exists does the download start at once.
                if (StringUtils.isBlank(detailMsg)) {
                    doDownloadHistory();
                } else {
                    historyDownloadConfirmTips("downloadhistory", detailMsg.toString());
                }
            } else {
                dealMessage(messageList);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        if (event.getResult() == MessageBoxResult.Yes) {
            if ("downloadhistory".equals(callBackId)) {
                doDownloadHistory();
            }
        }
    }

    /**
     * Reads the form values again from the model, so the confirm path uses the values current when
     * the user answers.
     */
    private void doDownloadHistory() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Date startDate = dataEntity.getDate("startdate");
        Date endDate = dataEntity.getDate("enddate");
        String taxlimitCode = dataEntity.getString("taxlimit");
        // The taxlimit combo code selects the TaxPeriodType that getPeriodDate uses to split the
        // range into periods.
        TaxPeriodType taxlimit = TaxPeriodType.valueCode(taxlimitCode);

        DynamicObjectCollection orgs = dataEntity.getDynamicObjectCollection("org");
        DynamicObject taxtype = dataEntity.getDynamicObject("taxtype");

        List<Date[]> listPeriod = DateUtils.getPeriodDate(startDate, endDate, taxlimit);

        if (!CollectionUtils.isEmpty(orgs)) {
            List<Long> orgIds = orgs.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toList());

            // Maps org id to unified social code; an org with no taxorg row gets a null nsrsbh in
            // its job parameters.
            Map<Long, String> orgMap = buildTaxorgMap(orgIds);

            for (DynamicObject org : orgs) {
                long orgId = org.getDynamicObject("fbasedataid").getLong("id");
                for (Date[] period : listPeriod) {
                    Map<String, Object> paramMap = new HashMap<>(12);
                    paramMap.put("nsrsbh", orgMap.get(orgId));
                    // Widens each period to whole months, the first day of its start month to the
                    // last day of its end month, matching the dates stored on the record.
                    Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(period[0]);
                    Date latDateOfMonth = DateUtils.getLastDateOfMonth(period[1]);
                    paramMap.put("skssqq", DateUtils.format(firstDateOfMonth, "yyyy-MM-dd"));
                    paramMap.put("skssqz", DateUtils.format(latDateOfMonth, "yyyy-MM-dd"));
                    paramMap.put("org", org.getDynamicObject("fbasedataid").getLong("id"));
                    // The record is saved before the job is submitted so the job can carry its id.
                    // With 2 orgs and 3 periods, 6 records are saved and 6 jobs submitted.
                    DynamicObject[] dynamicObjects = assembleDeclareRecord(orgId, firstDateOfMonth, latDateOfMonth,
                            taxtype.getString("number"));
                    paramMap.put("recordid", dynamicObjects[0].getLong("id"));
                    // Fixed job key and supplier code sent with every job, beside the tax type
                    // number.
                    paramMap.put("key", "lsxz");
                    paramMap.put("supplier", SupplierEnum.ZWY.getCode());
                    paramMap.put("type", taxtype.getString("number"));
                    JobUtils.submitJob(paramMap);
                }
            }

            // Closes this form, shows the progress notice on the parent, then sends the pending
            // actions to the parent view so they take effect there.
            this.getView().close();
            this.getView().getParentView().showSuccessNotification(
                    ResManager.loadKDString("历史数据下载中，请稍后刷新界面查看申报结果或前往报税任务监控查看进度",
                            "HistoryDownloadPlugin_3", "taxc-tsate-formplugin", new Object[0]));
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * Collectors.toMap has no merge function here, so two taxorg rows for the same org would throw
     * IllegalStateException.
     */
    private Map<Long, String> buildTaxorgMap(List<Long> orgIds) {
        DynamicObject[] taxorgs = BusinessDataServiceHelper.load("bastax_taxorg", "unifiedsocialcode,org",
                new QFilter[]{new QFilter("org", "in", orgIds)});
        Map<Long, String> taxOrgMap = new HashMap<>();
        if (taxorgs != null && taxorgs.length > 0) {
            Map<Long, String> map = Arrays.stream(taxorgs)
                    .collect(Collectors.toMap(o -> o.getDynamicObject("org").getLong("id"),
                            o -> o.getString("unifiedsocialcode")));
            taxOrgMap.putAll(map);
        }
        return taxOrgMap;
    }

    /**
     * The filter matches what assembleDeclareRecord writes (executestatus "1", task type LSXZ), so
     * records created by this form count as running until their status changes.
     */
    private Map<String, String> buildRecordMap(DynamicObject taxtype, List<Long> orgIds) {
        QFilter qFilter = new QFilter("org", "in", orgIds)
                .and(new QFilter("type", "=", taxtype.getString("number")))
                .and(new QFilter("executestatus", "=", "1"))
                .and(new QFilter("tasktype.number", "=", "LSXZ"));
        DynamicObject[] records = BusinessDataServiceHelper.load("tsate_declare_record",
                MetadataUtil.getAllFieldString("tsate_declare_record"),
                new QFilter[]{qFilter});
        Map<String, String> recordMap = new HashMap<>();
        if (records != null && records.length > 0) {
            // A record of a quarter or a year gets one key per month it spans, so the monthly keys
            // in click find it. When two records share a key, the merge function keeps the later
            // one's id; only key presence is used by click.
            Map<String, String> map = Arrays.stream(records)
                    .flatMap(o -> DateUtils.getMonthBetween(o.getDate("skssqq"), o.getDate("skssqz"), "yyyy-MM-dd").stream()
                            .map(month -> new String[]{o.getDynamicObject("org").getString("id") +
                                    "_" + o.getString("type") +
                                    "_" + month +
                                    "_" + DateUtils.format(DateUtils.getLastDateOfMonth(DateUtils.stringToDate(month)), "yyyy-MM-dd"),
                                    o.getString("id")}))
                    .collect(Collectors.toMap(a -> a[0], a -> a[1], (key1, key2) -> key2));
            recordMap.putAll(map);
        }
        return recordMap;
    }

    /**
     * No status filter: any history row of the same type, org and month counts as already
     * downloaded.
     */
    private Map<String, String> buildHistoryMap(DynamicObject taxtype, List<Long> orgIds) {
        QFilter qFilter = new QFilter("org", "in", orgIds)
                .and(new QFilter("type", "=", taxtype.getString("number")));
        DynamicObject[] records = BusinessDataServiceHelper.load("tsate_declare_history",
                MetadataUtil.getAllFieldString("tsate_declare_history"),
                new QFilter[]{qFilter});
        Map<String, String> dataMap = new HashMap<>();
        if (records != null && records.length > 0) {
            Map<String, String> map = Arrays.stream(records)
                    .collect(Collectors.toMap(o -> o.getDynamicObject("org").getString("id") +
                                    "_" + o.getString("type") +
                                    "_" + DateUtils.format(o.getDate("skssqq"), "yyyy-MM-dd") +
                                    "_" + DateUtils.format(o.getDate("skssqz"), "yyyy-MM-dd"),
                            o -> o.getString("id"), (key1, key2) -> key2));
            dataMap.putAll(map);
        }
        return dataMap;
    }

    /**
     * 直连下载 提示
     */
    private void historyDownloadConfirmTips(String key, String details) {

        // The key becomes the callback id checked in confirmCallBack; the two label entries
        // replace the default Cancel and Yes captions.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(key, this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "HistoryDownloadPlugin_4", "taxc-tsate-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "HistoryDownloadPlugin_5", "taxc-tsate-formplugin", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("已存在直连下载的记录，确认是否要重新下载？", "HistoryDownloadPlugin_6", "taxc-tsate-formplugin", new Object[0]);
        // The details string, one line per month with history, is passed as the dialog's detail
        // text beneath the main question.
        this.getView().showConfirm(msg, details, options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    /**
     * One conflict is shown as a single error notification; several open the operation-result
     * modal with one line per org and month.
     */
    private void dealMessage(List<String> messages) {
        if (messages.size() == 1) {
            this.getView().showErrorNotification(messages.get(0) +
                    ResManager.loadKDString("存在正在下载的任务，请勿重复操作",
                            "HistoryDownloadPlugin_7", "taxc-tsate-formplugin", new Object[0]));
        } else {
            FormShowParameter parameters = new FormShowParameter();
            parameters.getOpenStyle().setShowType(ShowType.Modal);
            parameters.setFormId("bos_operationresult");
            parameters.setShowTitle(true);
            parameters.setCustomParam("operateName", "");
            String title = String.format(ResManager.loadKDString("存在正在下载的任务，请勿重复操作",
                    "HistoryDownloadPlugin_7", "taxc-tsate-formplugin", new Object[0]));
            parameters.setCustomParam("title", title);
            parameters.setCustomParam("errorMsg", messages);
            this.getView().showForm(parameters);
        }
    }

    /**
     * 过滤是否纳税人
     */
    private static List<Long> filterByIsTaxpayer() {
        // Org ids of enabled taxorg rows that are flagged as taxpayers; an empty query result
        // gives an empty list.
        DynamicObjectCollection taxOrgs = QueryServiceHelper.query("bastax_taxorg",
                "org.id as id", new QFilter[]{new QFilter("istaxpayer", "=", Boolean.TRUE)
                        .and(new QFilter("status", "=", "1"))});
        return kd.bos.orm.util.CollectionUtils.isEmpty(taxOrgs) ? new ArrayList<>()
                : taxOrgs.parallelStream().map(s -> s.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 权限控制，根据是否纳税人剔除数据
     *
     * @param orgList 税务组织
     */
    private static List<Long> excludeByTaxPayer(List<Long> orgList) {
        List<Long> orgIds = filterByIsTaxpayer();
        // Filters the given list in place and returns the same instance, so the caller's list
        // object is changed.
        orgList.removeIf(s -> !orgIds.contains(s));
        return orgList;
    }

    /**
     * Creates and saves a running LSXZ declare record for one org and period. It saves twice:
     * first to obtain a stored object for the code rule, then again with the generated billno.
     */
    private static DynamicObject[] assembleDeclareRecord(Long orgId, Date skssqq, Date skssqz, String type) {

        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tsate_declare_record");
        dynamicObject.set("org", orgId);
        dynamicObject.set("skssqq", skssqq);
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("creator", RequestContext.get().getUserId());
        dynamicObject.set("executestatus", "1");
        dynamicObject.set("skssqz", skssqz);
        dynamicObject.set("type", type);
        dynamicObject.set("billstatus", "C");
        // If no LSXZ task type exists, tasktype stays unset and buildRecordMap's filter will never
        // see this record as running.
        DynamicObject taskObj = BusinessDataServiceHelper.loadSingle("tsate_tasktype",
                MetadataUtil.getAllFieldString("tsate_tasktype"),
                new QFilter[]{new QFilter("number", "=", "LSXZ")});
        if (taskObj != null) {
            dynamicObject.set("executetype", "LSXZ");
            dynamicObject.set("tasktype", taskObj.getLong("id"));
        }
        // Channel code and id both come from the channel whose number equals the supplier code;
        // both stay unset if it is missing.
        DynamicObject channelObj = BusinessDataServiceHelper.loadSingle("tsate_channel",
                MetadataUtil.getAllFieldString("tsate_channel"),
                new QFilter[]{new QFilter("number", "=", SupplierEnum.ZWY.getCode())});
        if (channelObj != null) {
            dynamicObject.set("channel", channelObj.getString("number"));
            dynamicObject.set("declarechannel", channelObj.getLong("id"));
        }

        // First save; the saved copy, not the unsaved object, is the one numbered and saved again.
        DynamicObject[] objs = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        dynamicObject = objs[0];

        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        // The code rule service generates a number for the saved object; readNumber then returns
        // it, and it is written into billno.
        codeRuleService.getNumber("tsate_declare_record", dynamicObject, null);
        String number = codeRuleService.readNumber("tsate_declare_record", dynamicObject, null);

        dynamicObject.set("billno", number);

        // The caller reads element 0 of this returned array for the record id.
        return SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * Collects the tax authority ids from the taxorgancopy entries of the matching channels; the
     * set removes duplicates. Returns null when no channel matches, which buildOrgs handles with
     * isNotEmpty.
     */
    private static List<Long> getTaxorganIds(List<String> channels, List<String> nsrTypes) {
        // 根据申报渠道和纳税人类型获取申报渠道维护-税务机关
        QFilter qFilter = new QFilter("enable", "=", "1")
                .and(new QFilter("declarechannel.number", "in", channels))
                .and(new QFilter("taxtypecopy.fbasedataid", "in", nsrTypes));
        DynamicObject[] objs = BusinessDataServiceHelper.load("tsate_declare_channel", "id,declarechannel,taxorgancopy", new QFilter[]{qFilter});
        Set<Long> taxorganIds = new HashSet<>();
        if (objs != null && objs.length > 0) {
            for (DynamicObject obj : objs) {
                obj.getDynamicObjectCollection("taxorgancopy").stream().forEach(o -> taxorganIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
            }
            return new ArrayList<>(taxorganIds);
        }
        return null;

    }

    /**
     * 递归获取上级税务机关的id
     *
     * @param taxauthorityIds 存储上级税务机关id
     * @param ids             待查询的税务机关id
     * @return 上级税务机关的id
     */
    private static List<Long> getParentTaxauthorityById(List<Long> taxauthorityIds, List<Long> ids) {
        // Climbs one level per call: ids with no parent (parent.id 0) are added as roots, and the
        // parents of the others are queried in the next call; recursion stops when a level loads
        // nothing.
        List<Long> parentIds = new ArrayList<>();
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObject[] objs = BusinessDataServiceHelper.load("bastax_taxorgan", "id,parent.id", new QFilter[]{qFilter});
        if (objs != null && objs.length > 0) {
            for (DynamicObject obj : objs) {
                if (obj.getLong("parent.id") == 0) {
                    taxauthorityIds.add(obj.getLong("id"));
                } else {
                    parentIds.add(obj.getLong("parent.id"));
                }
            }
            getParentTaxauthorityById(taxauthorityIds, parentIds);
        }
        return taxauthorityIds;
    }

    /**
     * 获取对应税务机关以及下级的的税务机关的id
     *
     * @param ids             用来存储该税务机关及下级的的税务机关的id
     * @param taxauthorityIds 需要的税务机关的id
     */
    private List<Long> getChildTaxauthorityByIds(List<Long> ids, List<Long> taxauthorityIds) {
        // Walks down one level per call, adding the current ids and then querying their children.
        // For example, [A] adds A, finds B and C, adds them, and stops when B and C have no
        // children. Returns the accumulator list.
        ids.addAll(taxauthorityIds);
        QFilter qFilter = new QFilter("parent", "in", taxauthorityIds);
        List<Long> childIds = new ArrayList<>();
        DynamicObject[] objs = BusinessDataServiceHelper.load("bastax_taxorgan", "id,number,name", new QFilter[]{qFilter});
        if (objs != null && objs.length > 0) {
            for (DynamicObject obj : objs) {
                childIds.add(obj.getLong("id"));
            }
            getChildTaxauthorityByIds(ids, childIds);
        }

        return ids;
    }

    /**
     * 报税期限设置
     */
    private void taxLimitSetting() {
        // Without a tax type the options stay as they are; otherwise the taxlimit combo gets the
        // period codes that HistoryDownloadPeriodType allows for this type.
        DynamicObject dyn = (DynamicObject) getModel().getValue("taxtype");
        if (dyn == null) {
            return;
        }
        String taxType = dyn.getString("number");
        List<String> options = HistoryDownloadPeriodType.getTaxPeriodTypeCodesByTaxCode(taxType);
        ComboEdit ctl = this.getControl("taxlimit");
        ComboEditUtils.setOptions(ctl, options);
    }

    /**
     * 税期起止日期设置
     */
    private void taxperiodSetting() {
        // Only for zdsybs_yd is the range forced to the previous month and the taxperiod field
        // locked; other types only unlock the field and keep their current dates.
        DynamicObject dyn = (DynamicObject) getModel().getValue("taxtype");
        if (dyn == null) {
            return;
        }
        String taxType = dyn.getString("number");
        if ("zdsybs_yd".equals(taxType)) {
            Date lastMonth = DateUtils.addMonth(new Date(), -1);
            Date qq = DateUtils.getFirstDateOfMonth(lastMonth);
            Date qz = DateUtils.getLastDateOfMonth(lastMonth);
            this.getModel().setValue("startdate", qq);
            this.getModel().setValue("enddate", qz);
            this.getView().setEnable(false, "taxperiod");
        } else {
            this.getView().setEnable(true, "taxperiod");
        }
    }
}
