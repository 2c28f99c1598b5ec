/*
 * Maintains a declaration-info configuration record that links a taxpayer organization to its
 * top-level tax-period body, its taxpayer name and credit code, and a login mode with its
 * credentials. initialize routes the org, taxorgan and sblx pickers to beforeF7Select, which narrows
 * each list. beforeBindData and afterBindData set up field visibility and rebuild the login-type
 * options from declaration base records. propertyChanged keeps those derived values in step as the
 * user edits. beforeDoOperation rejects a save with no credit code or a second config for the same
 * org. afterDoOperation then, for a successful save, may call a remote service to verify the
 * record over the SupplierEnum.YZF channel.
 */
package kd.taxc.tsate.formplugin.baseinfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.tree.TreeFilterParameter;
import kd.taxc.tsate.business.BastaxTaxorgBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.helper.OrgServiceHelper;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.PermissionUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 申报信息配置维护
 */
public class DeclareInfoConfigPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Changing any of these fields resets validatestatus to "0" in propertyChanged, so a changed
     * credential or org must be verified again.
     */
    private final static String[] LOGIN_FIELDS = {"org","taxorgan", "logintype", "taxusername", "taxpassword", "telephone", "taxmanname", "taxmanpassword","capassword", "jghm","jgport"};
    /**
     * Cleared each time org changes, so values derived from the previous org never stay behind.
     */
    private final static String[] NULL_FIELDS = {"taxorgan", "nsrsbh", "nsrmc"};
    @Override
    public void initialize() {
        super.initialize();
        BasedataEdit basedataEdit = getControl("taxorgan");
        basedataEdit.addBeforeF7SelectListener(this);
        BasedataEdit orgEdit = getControl("org");
        orgEdit.addBeforeF7SelectListener(this);
        BasedataEdit sblxEdit = getControl("sblx");
        sblxEdit.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeBindData(EventObject e) {
        // The iscopy custom parameter is cast to boolean when present; when it is absent the form
        // is treated as not a copy.
        boolean isCopy = getView().getFormShowParameter().getCustomParam("iscopy")!=null?
                (boolean) getView().getFormShowParameter().getCustomParam("iscopy"):false;

        //如果是新增，且没有复制，则密码显示字段初始化
        if (OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus()) && !isCopy) {
            // A fresh, non-copied record starts with the CA fields hidden and no login type or
            // options; afterBindData's dealData rebuilds the options if a taxorgan is already set.
            getView().setVisible(false, new String[]{"jgmb", "capassword"});
            getModel().setValue("logintype",null);

            ComboEdit comboEdit = (ComboEdit) getView().getControl("logintype");
            comboEdit.setComboItems(null);
        } else {
            // Edited or copied records already carry a login type, so visibility and mandatory
            // flags are applied from it.
            dealFields();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //登录模式改变后，验证状态置为未验证
        if (Arrays.asList(LOGIN_FIELDS).contains(e.getProperty().getName())) {
            // Restoring the model's changed flag afterwards keeps this programmatic reset from
            // changing whether the form is marked as modified; the user's own edit stays marked.
            boolean dataChanged = getModel().isDataChanged();
            getModel().setValue("validatestatus", "0");
            getModel().setDataChanged(dataChanged);
        }
        if(e.getProperty().getName().equals("org")){
            buildFormFiledValueByOrgId();
        }else if (e.getProperty().getName().equals("taxorgan")) {
            //处理申报表类型和登录类型
            dealData();
        } else if (e.getProperty().getName().equals("logintype")) {
            dealFields();
        }
    }

    /**
     * Clears the derived fields first, so a cleared org, or an org with no tax info, leaves them
     * empty. Otherwise it fills taxorgan with the org's topmost tax authority, then fills the
     * taxpayer name and credit code from the org's tax record.
     */
    private void buildFormFiledValueByOrgId(){
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        setNullValue(NULL_FIELDS);
        if(org==null){
            return;
        }
        Long id = org.getLong("id");
        //获取 申报成员  的最上级父级 征期主体
        Long taxorganId = BastaxTaxorgBusiness.queryTopTaxauthorityByOrgId(id);
        this.getModel().setValue("taxorgan",taxorganId);

        DynamicObject taxcOrgInfo=BastaxTaxorgBusiness.queryTaxcOrgInfoByOrgId(id);
        if(taxcOrgInfo==null){
            return;
        }
        this.getModel().setValue("nsrmc",taxcOrgInfo.getString("entry_taxpayer"));
        this.getModel().setValue("nsrsbh",taxcOrgInfo.getString("entry_unifiedsocialcode"));

    }
    private void setNullValue(String[] orgChangeFields){
        for(String field:orgChangeFields){
            this.getModel().setValue(field,null);
        }
    }

    /**
     * Maps the login-type code to field rules. "1" (mobile app) makes telephone mandatory and
     * hides the CA fields. "3" (CA) shows jgmb and capassword and makes capassword, jghm and
     * jgport mandatory. "2", "4", "5", "6" or a blank value hide the CA fields and make telephone
     * optional. Every code but "3" makes capassword, jghm and jgport optional again.
     */
    private void dealFields() {
        String value = String.valueOf(getModel().getValue("logintype"));
        FieldEdit fieldEdit = getControl("telephone");
        FieldEdit caEdit = getControl("capassword");
        FieldEdit jghmEdit = getControl("jghm");
        FieldEdit jgportEdit = getControl("jgport");
        if (StringUtils.equals("1", value)) {
            //手机APP登录 字段设置
            fieldEdit.setMustInput(true);
            getView().setVisible(false, new String[]{"jgmb", "capassword"});
            caEdit.setMustInput(false);
            jghmEdit.setMustInput(false);
            jgportEdit.setMustInput(false);
        } else if (StringUtils.equals("3", value)) {
            //ca登录 字段设置
            fieldEdit.setMustInput(false);
            getView().setVisible(true, new String[]{"jgmb", "capassword"});
            caEdit.setMustInput(true);
            jghmEdit.setMustInput(true);
            jgportEdit.setMustInput(true);
        } else if (StringUtils.equals("2", value)
                || StringUtils.equals("4", value)
                || StringUtils.equals("6", value)
                || StringUtils.equals("5", value)
                || StringUtils.isBlank(value)) {
            fieldEdit.setMustInput(false);
            getView().setVisible(false, new String[]{"jgmb", "capassword"});
            caEdit.setMustInput(false);
            jghmEdit.setMustInput(false);
            jgportEdit.setMustInput(false);
        }

    }

    /**
     * Narrows the list behind each picker according to the field being edited; other fields pass
     * through unchanged.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        String fieldKey = beforeF7SelectEvent.getProperty().getName();

        ListShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();

        //征期主体只允许选择没有上级的
        if(StringUtils.equals(fieldKey,"taxorgan")){
            // Only records without a parent (parent null or 0) are top-level tax-period bodies.
            // The same filter goes to both the tree and the list so neither shows child nodes.
            QFilter qFilter = new QFilter("parent", "is null", null).or(new QFilter("parent", "=", 0L));
            TreeFilterParameter treeFilterParameter=new TreeFilterParameter();
            List<QFilter>  treeFilters=new ArrayList<>();
            treeFilters.add(qFilter);
            treeFilterParameter.setQFilters(treeFilters);
            formShowParameter.setTreeFilterParameter(treeFilterParameter);
            formShowParameter.getListFilterParameter().setFilter(qFilter);
        }else if (StringUtils.equals(fieldKey, "sblx")) {
            // The sblx options come in two steps. The channel record for the current taxorgan
            // gives its declarechannel, and the base records of that channel list the allowed
            // table types. With no taxorgan chosen, no filter is added.
            Object obj = getModel().getValue("taxorgan");
            if(obj!=null){
                DynamicObject dynamicObject=(DynamicObject)obj;
                QFilter qFilter = new QFilter("taxorgan", "=", dynamicObject.getLong("id"));
                DynamicObject declareChannel = BusinessDataServiceHelper.loadSingle("tsate_declare_channel", "id,channel, declarechannel", new QFilter[]{qFilter});
                if(declareChannel !=null){
                    DynamicObject channelObj=declareChannel.getDynamicObject("declarechannel");
                    if (channelObj != null) {
                        QFilter baseFilter= new QFilter("declarechannel", "=", channelObj.getLong("id"));
                        DynamicObject[] baseObjs = BusinessDataServiceHelper.load("tsate_declare_base", "id,sblx", new QFilter[]{baseFilter});
                        if (baseObjs != null && baseObjs.length > 0) {
                            // Flattens every base record's sblx multi-select entries into their
                            // ids, skipping entries with no base data. For example, records holding
                            // {A,B} and {B} give [A,B,B]; the repeated id does not change the "in" filter.
                            List<String> sblxIds = Arrays.stream(baseObjs)
                                    .flatMap(o -> o.getDynamicObjectCollection("sblx").stream())
                                    .filter(k -> k.getDynamicObject("fbasedataid") != null)
                                    .map(k -> k.getDynamicObject("fbasedataid").getString("id"))
                                    .collect(Collectors.toList());
                            QFilter idQFilter = new QFilter("id","in",sblxIds);
                            formShowParameter.setCaption(ResManager.loadKDString("申报表类型", "DeclareInfoConfigPlugin_0", "taxc-tsate-formplugin", new Object[0]));
                            formShowParameter.getListFilterParameter().setFilter(idQFilter);

                        }
                    }
                }else{
                    // No channel record for this taxorgan: the filter on id -1 makes the picker
                    // list empty.
                    formShowParameter.getListFilterParameter().setFilter(new QFilter("id","=",-1));

                }
            }
        } else if (StringUtils.equals(fieldKey, "org")) {
            //所属组织取当前用户有权限的组织
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
            List<Long> orgList = new ArrayList<>();
            if ( EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
                orgList = hasPermOrgResult.getHasPermOrgs();
            } else {
                DynamicObjectCollection objs = OrgServiceHelper.getOrgLists();
                if (!CollectionUtils.isEmpty(objs)) {
                    orgList = objs.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
                }
            }
            //过滤出 纳税人组织
            if(!CollectionUtils.isEmpty(orgList)){
                // Keeps only the ids that the tax-org business layer reports as taxpayer orgs that
                // pass its check.
                orgList= excludeByTaxPayer(orgList);
            }
            // Combines the id list with enable = "1", so disabled orgs are never offered.
            QFilter idsFilter = new QFilter("id","in",orgList);
            QFilter statusFilter = new QFilter("enable","=","1");
            formShowParameter.getListFilterParameter().setFilter(idsFilter.and(statusFilter));

            formShowParameter.setCustomParam("orgViewSchemeNumber", "40");

            formShowParameter.getCustomParams().put("orgFuncId", "40");

            formShowParameter.setCaption(ResManager.loadKDString("税务组织", "DeclareInfoConfigPlugin_6", "taxc-tsate-formplugin", new Object[0]));
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        // Only a "save" whose operation result exists and succeeded triggers the sync; other
        // operations and failed saves skip it.
        if(args.getOperationResult() !=null
                && args.getOperationResult().isSuccess()
                && args.getOperateKey().equals("save")){
            //如果保存成功 且 征期主体含有 颐账房渠道，则当前申报信息配置需要同步增值税渠道
            dealSyncData(args);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Both checks run only for Save and only when an org is chosen; either failure cancels the
        // save and shows an error.
        if (args.getSource() instanceof Save) {
            Object obj = getModel().getValue("org");
            if(obj!=null){

                Object nsrsbh=getModel().getValue("nsrsbh");
                if(EmptyCheckUtils.isEmpty(nsrsbh)){
                    args.setCancel(true);
                    getView().showErrorNotification(ResManager.loadKDString("税务组织相关的统一社会信用代码为空，请先维护","DeclareInfoConfigPlugin_5","taxc-tsate-formplugin",new Object[0]));
                    return;
                }
                DynamicObject dynamicObject=(DynamicObject)obj;
                QFilter qFilter = new QFilter("org", "=", dynamicObject.getLong("id"));
                // When editing, the record's own id is excluded, so re-saving an existing config
                // does not count as a duplicate of itself.
                if(!OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())){
                    Long pkId=this.getModel().getDataEntity().getLong("id");
                    qFilter.and(new QFilter("id","!=",pkId));
                }
                DynamicObject[] objs = BusinessDataServiceHelper.load("tsate_declare_config", "id", new QFilter[]{qFilter});
                if (objs != null && objs.length > 0) {
                    args.setCancel(true);
                    getView().showErrorNotification(ResManager.loadKDString("同一个纳税人识别号不允许存在两条配置数据", "DeclareInfoConfigPlugin_1", "taxc-tsate-formplugin", new Object[0]));
                    return;
                }
            }
        }
    }
    /**
     * Sends a "verify" request for the saved taxpayer. It runs only when isNeedSyncData finds the
     * supplier channel enabled on the parent tax authority. A failed call turns the save's result
     * into a failure.
     */
    private void dealSyncData(AfterDoOperationEventArgs args){
        Object obj = getModel().getValue("taxorgan");

        if(obj!=null){
            DynamicObject dynamicObject=(DynamicObject)obj;
            boolean isNeedSyncData=isNeedSyncData(String.valueOf(getModel().getValue("nsrsbh")),dynamicObject.getLong("id"));
            if(isNeedSyncData){
                Map<String,Object> paramMap= new HashMap<>();
                paramMap.put("nsrsbh",getModel().getValue("nsrsbh"));
                DynamicObject org=(DynamicObject) getModel().getValue("org");
                paramMap.put("key", "verify");
                //上期应申报月份
                Date skssqq= DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(),-1));
                Date skssqz= DateUtils.getLastDateOfMonth(DateUtils.addMonth(new Date(),-1));
                paramMap.put("skssqq",DateUtils.format(skssqq,"yyyy-MM-dd"));
                paramMap.put("skssqz",DateUtils.format(skssqz,"yyyy-MM-dd"));
                paramMap.put("type","zzsybnsr");
                paramMap.put("supplier", SupplierEnum.YZF.getCode());
                QFilter qFilter = new QFilter("org", "=", org.getLong("id"));
                // The org's name comes from its bastax_taxorg record, matched on the org id,
                // instead of from the form's nsrmc field.
                DynamicObject taxOrg = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "taxpayer, unifiedsocialcode", new QFilter[]{qFilter});
                paramMap.put("orgname", taxOrg.getString("taxpayer"));

                DynamicObject areaObj=getAreaInfoByTaxorganId(dynamicObject.getLong("id"));
                // sbdq is sent only when a base record for the parent authority on this supplier
                // channel exists.
                if (areaObj!=null){
                    paramMap.put("sbdq",areaObj.getString("xzqh"));
                }

                ApiResult result = (ApiResult) DispatchServiceHelper.invokeBizService("taxc","tsate",
                        "MessageSendPlugin","doCustomService", new Object[]{paramMap});
                if(!result.getSuccess()){
                    getView().showErrorNotification(result.getMessage());
                    // The failure notice is shown here, so the operation's own message is
                    // suppressed to avoid a second notice.
                    args.getOperationResult().setSuccess(false);
                    args.getOperationResult().setShowMessage(false);
                }
            }
        }

    }
    @Override
    public void afterBindData(EventObject e) {
        // Runs after binding so the login-type options and the derived taxpayer fields match the
        // loaded taxorgan and org.
        dealData();
    }

    //根据征期主体获取申报表类型和登录类型
    private void dealData(){
        // The first half rebuilds sbblx and the login-type options from the base records of the
        // selected taxorgan. The second half refreshes the taxpayer name and credit code from the
        // org. Each half runs only when its own field is set.
        boolean dataChanged = getModel().isDataChanged();
        Object obj = getModel().getValue("taxorgan");
        if(obj!=null){
            DynamicObject dynamicObject=(DynamicObject)obj;


            QFilter qFilter = new QFilter("taxorgan", "=", dynamicObject.getLong("id"));
            //申报表类型
            DynamicObject[] baseObjs = BusinessDataServiceHelper.load("tsate_declare_base", "id,sblx,logintype", new QFilter[]{qFilter});

            if (baseObjs != null && baseObjs.length > 0) {

                // Skips records with no sblx entries and entries with no base data, then collects
                // the distinct type names.
                Set<String> taxTypes = Arrays.stream(baseObjs)
                        .filter(o -> o != null && !org.apache.commons.collections.CollectionUtils.isEmpty(o.getDynamicObjectCollection("sblx")))
                        .flatMap(o -> o.getDynamicObjectCollection("sblx").stream())
                        .filter(k -> k != null && k.getDynamicObject("fbasedataid") != null)
                        .map(k -> k.getDynamicObject("fbasedataid").getString("name"))
                        .collect(Collectors.toSet());
                //申报表类型
                if(org.apache.commons.collections.CollectionUtils.isNotEmpty(taxTypes)){
                    // The names are joined with spaces; the set has no defined order, so their
                    // order in sbblx can vary.
                    getModel().setValue("sbblx", StringUtils.join(taxTypes," "));
                    getModel().setDataChanged(dataChanged);
                }


                // Each record's logintype is a comma-separated code list with blanks dropped. For
                // example, "1,3" and "3," give the set {1,3}.
                Set<String> loginTypes = Arrays.stream(baseObjs)
                        .flatMap(o -> Arrays.stream(o.getString("logintype").split(","))
                                .filter(a-> StringUtils.isNotBlank(a)))
                        .collect(Collectors.toSet());
                //登录类型的下拉选项值
                ComboEdit loginTypeEdit =  getControl("logintype");
                // Options are reset before being rebuilt, so no choice from a previously selected
                // taxorgan stays.
                loginTypeEdit.setComboItems(null);
                ComboProp property = (ComboProp) loginTypeEdit.getProperty();
                List<ValueMapItem> valueMapItems =property.getComboItems();
                List<ComboItem> comboItems =new ArrayList<>(valueMapItems.size());
                // Keeps the field's declared options whose value is in the allowed set, in their
                // declared order. The first of them becomes the default only when logintype is
                // still empty, so a saved choice is kept.
                valueMapItems.stream().filter(o ->loginTypes.contains(o.getValue()))
                        .forEach(k -> comboItems.add(new ComboItem(k.getName(), k.getValue())));
                //如果原单据登录类型没有值,则设置第一个为默认值
                if(org.apache.commons.collections.CollectionUtils.isNotEmpty(comboItems) && getModel().getValue("logintype") ==null) {
                    getModel().setValue("logintype", comboItems.get(0).getValue());
                }
                loginTypeEdit.setComboItems(comboItems);
            }else{
                // The taxorgan has no base records, so no login type can be chosen: the options
                // and the value are cleared.
                ComboEdit loginTypeEdit =  getControl("logintype");
                loginTypeEdit.setComboItems(null);
                getModel().setValue("logintype",null);
            }
        }


        // Fills in the same way as buildFormFiledValueByOrgId but does not clear first. It returns
        // early with no tax info and restores the changed flag so the refill alone does not mark the
        // form dirty, while a user's edit that led here stays marked.
        Object orgValue = getModel().getValue("org");
        if(orgValue!=null){
            DynamicObject dynamicObject=(DynamicObject)orgValue;
            DynamicObject taxcOrgInfo=BastaxTaxorgBusiness.queryTaxcOrgInfoByOrgId(dynamicObject.getLong("id"));
            if(taxcOrgInfo==null){
                return;
            }
            getModel().setValue("nsrmc",taxcOrgInfo.getString("entry_taxpayer"));
            getModel().setValue("nsrsbh",taxcOrgInfo.getString("entry_unifiedsocialcode"));
            getModel().setDataChanged(dataChanged);
        }
    }
    /**
     * Delegates to the tax-org business layer, which returns the subset of the given ids that it
     * treats as checked taxpayer orgs.
     */
    private static List<Long> excludeByTaxPayer(List<Long> orgList) {
        return BastaxTaxorgBusiness.queryIsTaxpayerAndCheckedOrgIds(orgList);
    }

    /**
     * 根据征期主体的上级税务机关是否启用了 颐账房渠道 判断是否需要同步
     * @param nsrsbh
     * @param taxOrganId
     */
    public static boolean isNeedSyncData(String nsrsbh,Long taxOrganId){
        // A null or 0 parent tax authority means no sync. Otherwise it returns true when at least
        // one enabled channel record lists that authority in taxorgancopy and uses the
        // SupplierEnum.YZF channel number.
        Long  taxOfficeId=CommonInfoUtil.getParentTaxauthorityById(taxOrganId);
        if(taxOfficeId==null || taxOfficeId == 0){
            return false;
        }
        QFilter qFilter = new QFilter("enable","=","1")
                .and(new QFilter("taxorgancopy.fbasedataid", "=",taxOfficeId))
                .and(new QFilter("declarechannel.number", "=",SupplierEnum.YZF.getCode()));
        DynamicObject[] objs = BusinessDataServiceHelper.load("tsate_declare_channel", "id,declarechannel", new QFilter[]{qFilter});
        return objs !=null && objs.length > 0;
    }

    /**
     * Takes a taxorgan id, resolves its parent tax authority and returns the xzqh and isspecial
     * fields of one base record for that authority on the SupplierEnum.YZF channel. It returns
     * null when there is no parent.
     */
    private static DynamicObject getAreaInfoByTaxorganId(Long taxorganId){
        Long  taxOfficeId=CommonInfoUtil.getParentTaxauthorityById(taxorganId);
        if(taxOfficeId !=null){
            QFilter baseFilter = new QFilter("taxorgan", "=",taxOfficeId)
                    .and(new QFilter("declarechannel.number", "=",SupplierEnum.YZF.getCode()));
            return QueryServiceHelper.queryOne("tsate_declare_base", "xzqh,isspecial", new QFilter[]{baseFilter});
        }
        return null;
    }
}
