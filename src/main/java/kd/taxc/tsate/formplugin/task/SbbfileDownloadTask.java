/*
 * Scheduled job that turns declarations marked declared in the last tax period into
 * declaration-file download records, then dispatches one message per generated task. It reads
 * declared rows and existing download records for the same period. Per-channel strategies build
 * candidate records, which are dropped when the org has no channel entries or a matching record
 * already exists. The rest are saved. The strategies then build message parameters, and each
 * parameter map is routed to a business service. Channel configuration is looked up twice: once to
 * pick a strategy per declaration and again during filtering.
 */
package kd.taxc.tsate.formplugin.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.sbbfile.SbbfileTaskStrategyFactory;
import kd.taxc.tsate.business.sbpz.SbpzHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.DateUtils;

/**
 * 申报成功的自动下载申报的文件
 *
 */
public class SbbfileDownloadTask extends AbstractTsateTask {

    Log LOGGER = LogFactory.getLog(SbbfileDownloadTask.class);
    /**
     * Entity holding existing download records; the same name supplies both the query target and
     * its full field list.
     */
    private static final String TSATESBPZ = "tsate_sbpz_admin";

    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> map ) throws KDException {
        LOGGER.info("申报文件下载任务开始启动(SbwjDownloadTask)...");
        // 1.查询已申报的申报主表数据
        DynamicObjectCollection declareMains = queryDeclaredRecord();
        LOGGER.info("当月已申报数量：" + declareMains.size());
        // Stopping here skips the channel lookups and the second query when nothing was declared
        // in the period.
        if (declareMains.size() == 0) {
            LOGGER.info("申报文件下载任务完成");
            return;
        }
        // 2.查询已有申报文件记录
        DynamicObjectCollection sbpzs = queryAlreadyDownloadRecord();
        LOGGER.info("当月已下载文件数量：" + sbpzs.size());
        // 3.根据查询出来 的申报主表数据生成对应下载申报文件任务
        List<DynamicObject> taskRecords = genTaskRecordByDeclareMain(declareMains);
        // 4.过滤掉 3中生成的任务记录 与 2中已下载的申报文件记录 重复的任务信息（已下载则不需要在创建任务）
        List<DynamicObject> tobeCreateRecords = filteRecord(taskRecords, sbpzs);
        LOGGER.info("当月需要继续下载文件数量（过滤后）：" + tobeCreateRecords.size());
        if (tobeCreateRecords.size() == 0) {
            LOGGER.info("申报文件下载任务完成");
            return;
        }
        // 5.保存申报监控任务记录
        SaveServiceHelper.save(tobeCreateRecords.toArray(new DynamicObject[0]));
        LOGGER.info("创建申报监控数量：" + tobeCreateRecords.size());
        // 6.根据创建的申报监控任务信息、 构造信息同步任务 消息队列
        List<Map<String, Object>> taskParams = genTaskParansByRecord(tobeCreateRecords, declareMains);
        // 7.利用构造好的消息队列 发送消息同步任务
        sendTask(taskParams);

        LOGGER.info("申报文件下载任务完成");
    }


    /**
     * Messages are sent one by one; doSend's boolean result is not checked.
     */
    private void sendTask(List<Map<String, Object>> params) {
        for (Map<String, Object> param : params) {
            doSend(param);
        }
    }

    /**
     * Routing order: a "flag" key is checked first, and only the "syn_user" and "syn_sh" prefixes
     * dispatch. A flag with any other prefix sends nothing and returns false. Without a flag, the
     * five listed "key" values go to DirectDeclarePlugin and everything else goes to
     * MessageSendPlugin, including a null map.
     */
    private boolean doSend(Map<String, Object> map) {
        boolean flag = false;
        // 带flag的同步消息按flag前缀分发
        if (map != null && map.containsKey("flag")) {
            if (map.get("flag").toString().startsWith("syn_user")) {
                DispatchServiceHelper.invokeBizService("taxc", "tsate", "UserMessageSendPlugin", "doCustomService", new Object[]{map});
                flag = true;
            } else if (map.get("flag").toString().startsWith("syn_sh")) {
                DispatchServiceHelper.invokeBizService("taxc", "tsate", "ShMessageSendPlugin", "doCustomService", new Object[]{map});
                flag = true;
            }
            // 直申接口 单独处理
        } else if (map != null && ("directdeclare".equals(String.valueOf(map.get("key")))
                || "fastpay".equals(String.valueOf(map.get("key"))) || "yyjk".equals(String.valueOf(map.get("key")))
                || "undo".equals(String.valueOf(map.get("key"))) || "qzsb".equals(String.valueOf(map.get("key")))) ) {
            DispatchServiceHelper.invokeBizService("taxc", "tsate", "DirectDeclarePlugin", "doCustomService", new Object[]{map});
            flag = true;
        } else {
            // 其余接口走通用消息发送
            DispatchServiceHelper.invokeBizService("taxc", "tsate", "MessageSendPlugin", "doCustomService", new Object[]{map});
            flag = true;
        }
        return flag;
    }
    /**
     * 查询已申报成功的申报主表数据
     */
    public DynamicObjectCollection queryDeclaredRecord() {
        Date skssqz = DateUtils.getLastMaxMonthDate();
        // Accepts either the date from getLastMaxMonthDate or the last day of that date's month.
        // queryAlreadyDownloadRecord uses the same window, so both result sets cover the same
        // period.
        QFilter filterSkssqz = new QFilter("skssqz", "=", skssqz).or("skssqz", "=", DateUtils.getLastDateOfMonth(skssqz));
        QFilter filter = new QFilter("declarestatus", "=", DeclareStatusEnum.DECLARED.getCode())
                .and(filterSkssqz);
        return QueryServiceHelper.query("tsate_declare_query_list",
                MetadataUtil.getAllFieldString("tsate_declare_query_list"),
                new QFilter[]{filter});
    }

    private DynamicObjectCollection queryAlreadyDownloadRecord(){
        Date skssqz = DateUtils.getLastMaxMonthDate();
        QFilter filterSkssqz = new QFilter("skssqz", "=", skssqz).or("skssqz", "=", DateUtils.getLastDateOfMonth(skssqz));
        // The datasource "1" and the name derived from ExecuteTypeEnums.SBBFILE limit the result
        // to declaration-file download records.
        QFilter filter =  new QFilter("datasource", "=", "1").and(filterSkssqz);
        filter.and("name", "=", SbpzHelper.getPznameByExecuteType(ExecuteTypeEnums.SBBFILE));
        return QueryServiceHelper.query(TSATESBPZ,
                MetadataUtil.getAllFieldString(TSATESBPZ),new QFilter[]{filter});
    }

    /**
     * 根据申报主表记录 生成对应下载申报文件任务
     * @param tobeDownloads
     * @return
     */
    private List<DynamicObject> genTaskRecordByDeclareMain(List<DynamicObject> tobeDownloads) {
        // One batch config lookup covers all orgs. A declaration whose type matches none of its
        // org's channel entries is skipped. A single declaration may yield several records,
        // because the strategy returns a list.
        List<DynamicObject> taskRecords = new ArrayList<>(10);
        // 根据申报主表数据中的纳税人 获取渠道配置
        List<Long> orgIds = tobeDownloads.stream().map(item -> item.getLong("org")).collect(Collectors.toList());
        Map<Long, Map<String,Object>> channelConfigs = TsateChannelBusiness.getDeclareConfigByOrgId(orgIds,
                true,true,true);
        for (DynamicObject declaremain : tobeDownloads) {
            Map<String, Object> map = getChannelByDelcareMain(declaremain, channelConfigs);
            if (map == null) {
                LOGGER.info("通道未配置，不生成对应任务：" + declaremain.toString());
                continue;
            }
            String channelCode = (String)map.get("channelnumber");
            SupplierEnum supplier = SupplierEnum.valueOfCode(channelCode);
            // 按渠道从策略工厂生成任务记录
            List<DynamicObject> records = SbbfileTaskStrategyFactory.get(supplier).genTaskRecordByDeclaremain(declaremain, supplier);
            taskRecords.addAll(records);
        }
        return taskRecords;
    }

    /**
     * 根据任务记录，生成任务参数信息，提供消息同步功能参数信息
     */
    private List<Map<String, Object>> genTaskParansByRecord(List<DynamicObject> records, List<DynamicObject> tobeDownloads) {
        List<Map<String, Object>> taskParams = new ArrayList<>();
        // If an org has several declarations, the later put overwrites the earlier one, leaving
        // one nsrsbh per org. Records whose org is absent get a null nsrsbh.
        Map<Long, String> nsrsbhMap = new HashMap<>(8);
        for (DynamicObject declaremainDyn : tobeDownloads) {
            nsrsbhMap.put(declaremainDyn.getLong("org"), declaremainDyn.getString("nsrsbh"));
        }
        for (DynamicObject recordDyn : records) {
            // 补充纳税人相关信息
            String nsrsbh = nsrsbhMap.get(recordDyn.getLong("org"));
            // The supplier is re-read from the record's stored declarechannel id rather than from
            // channel config, so parameters follow the channel written on the record.
            SupplierEnum supplier = SupplierEnum.valueOfId(recordDyn.getLong("declarechannel"));
            // 构造任务参数信息（即异步任务信息）
            List<Map<String, Object>> params = SbbfileTaskStrategyFactory.get(supplier).genTaskParamsByRecord(recordDyn, nsrsbh, supplier);
            taskParams.addAll(params);
        }
        return taskParams;
    }

    /**
     * 根据申报主表信息查询对应纳税人与渠道关系
     * @return
     */
    private Map<String, Object> getChannelByDelcareMain(DynamicObject declaremainRecord, Map<Long, Map<String, Object>> channelConfig) {
        // Returns a new map with only channelid, channelnumber and channelname from the first
        // entry whose declaretype equals the declaration's type. Entries lacking declaretype
        // compare as "none". The result is null when the org has no config or nothing matches.
        Map<String, Object> channel = new HashMap<>();// 渠道id  渠道名称 渠道编码
        Long orgId = declaremainRecord.getLong("org");
        String declareType = declaremainRecord.getString("type");
        Map<String, Object> orgInfos = channelConfig.getOrDefault(orgId, new HashMap<>(0));
        List<Map<String, Object>> channelInfos = (List<Map<String, Object>>)orgInfos.getOrDefault("channelinfos", new ArrayList<>(0));
        for (Map<String, Object> channelItem : channelInfos) {
            String channelDeclareType = (String) channelItem.getOrDefault("declaretype", "none");
            if (channelDeclareType.equals(declareType)) {
                channel.put("channelid", channelItem.get("channelid"));
                channel.put("channelnumber", channelItem.get("channelnumber"));
                channel.put("channelname", channelItem.get("channelname"));
                return channel;
            }
        }
        return null;
    }


    /**
     * 过滤掉已经存在记录信息
     * @param records
     * @param sbpzs
     * @return
     */
    private List<DynamicObject> filteRecord(List<DynamicObject> records, DynamicObjectCollection sbpzs) {
        // 根据纳税人取出渠道配置
        List<Long> orgIds = records.stream().map(dyn->dyn.getLong("org")).collect(Collectors.toList());
        // Config is fetched again for the candidate orgs. A record is kept when its org has at
        // least one channel entry and no existing download record matches it.
        Map<Long, Map<String,Object>> channelConfig = TsateChannelBusiness.getDeclareConfigByOrgId(orgIds,
                true,true,true);
        List<DynamicObject> tobeCreate = new ArrayList<>(16);
        // 再判断一层，是否已下载并保存到申报监控数据
        for (DynamicObject record : records) {
            Long orgId = record.getLong("org");
            String declareType = record.getString("type");

            // 1.判断当前纳税人是否已配置渠道 2.检查申报类型获取其对应渠道
            Map<String, Object> channelInfo = getChannelByOrg(orgId, declareType, channelConfig);

            // The fallback accepts any channel of the org. For example, an org configured only for
            // type X still keeps a record of type Y, because the typed lookup returns null and the
            // untyped one returns the X entry. A record is dropped here only when its org has no
            // channel entries at all.
            if (channelInfo == null) {
                channelInfo = getChannelByOrg(orgId,null,channelConfig);
                if (channelInfo == null) {
                    LOGGER.info(orgId + "-跳过（通道配置为空）" + declareType);
                    continue;
                }
            }
            // 判断当前数据是否已存在
            boolean exist = false;
            // Linear scan that stops at the first existing record SbpzHelper.matchSbbfileRecord
            // accepts as the same download.
            for (DynamicObject item : sbpzs) {
                if (SbpzHelper.matchSbbfileRecord(record, item)) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                tobeCreate.add(record);
            }
        }
        return tobeCreate;
    }

    /**
     * 获取该纳税人的渠道配置
     * @param orgId
     * @param declareType
     * @param channelConfig
     * @return
     */
    private Map<String, Object> getChannelByOrg(Long orgId, String declareType, Map<Long, Map<String,Object>> channelConfig) {
        // Used only by filteRecord, which checks the result only for null.
        Map<String, Object> channel = new HashMap<>();// 渠道id 渠道名称 渠道编码

        Map<String, Object> orgInfos = channelConfig.getOrDefault(orgId, new HashMap<>(0));
        List<Map<String, Object>> channelInfos = (List<Map<String, Object>>)orgInfos.getOrDefault("channelinfos", new ArrayList<>(0));
        //当申报类型为空时，匹配一条即可，不为空则需要对申报类型进行判断
        if(null==declareType){
            // With a null type, the first config entry itself is returned, not a three-key copy as
            // in the typed branch; an empty list gives null.
            return channelInfos.size() > 0 ? channelInfos.get(0) : null;
        }
        // 匹配当前申报类型对应的渠道
        for (Map<String, Object> channelItem : channelInfos) {
            String channelDeclareType = (String)channelItem.getOrDefault("declaretype", "none");
            if (channelDeclareType.equals(declareType)) {
                channel.put("channelid", channelItem.get("channelid"));
                channel.put("channelnumber", channelItem.get("channelnumber"));
                channel.put("channelname", channelItem.get("channelname"));
                return channel;
            }
        }
        // No entry has the requested type; filteRecord then retries with a null type.
        return null;
    }

}
