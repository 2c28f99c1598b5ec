/*
 * The declare channels that serve taxpayers, through their declare-info configs.
 */
package kd.taxc.tsate.business;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TsateChannelBusiness {

    /**
     * For each org with a tsate_declare_config: its tax authority (taxorgan), nsrsbh and, when
     * asked, under "channelinfos" the channels (only enabled ones if asked) whose taxorgancopy
     * holds that authority: one entry per channel, or per tax type of the channel with its number
     * as declaretype; each entry holds channelid, channelnumber, channelname.
     */
    public static Map<Long, Map<String, Object>> getDeclareConfigByOrgId(List<Long> orgIds, boolean enabledOnly,
                                                                        boolean withChannels, boolean byTaxType) {
        Map<Long, Map<String, Object>> configs = new HashMap<>();
        DynamicObject[] rows = BusinessDataServiceHelper.load("tsate_declare_config", "id,org,taxorgan,nsrsbh",
                new QFilter[]{new QFilter("org", "in", orgIds)});
        for (DynamicObject row : rows) {
            Map<String, Object> config = new HashMap<>();
            long taxorganId = row.getLong("taxorgan");
            config.put("taxorgan", taxorganId);
            config.put("nsrsbh", row.getString("nsrsbh"));
            if (withChannels) {
                config.put("channelinfos", channelInfos(taxorganId, enabledOnly, byTaxType));
            }
            configs.put(row.getLong("org"), config);
        }
        return configs;
    }

    private static List<Map<String, Object>> channelInfos(long taxorganId, boolean enabledOnly, boolean byTaxType) {
        QFilter filter = new QFilter("taxorgancopy.fbasedataid", "=", taxorganId);
        if (enabledOnly) {
            filter.and(new QFilter("enable", "=", "1"));
        }
        List<Map<String, Object>> infos = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("tsate_declare_channel",
                "id,declarechannel,taxorgancopy,taxtypecopy", new QFilter[]{filter})) {
            DynamicObject channel = row.getDynamicObject("declarechannel");
            if (channel == null) {
                continue;
            }
            List<String> types = !byTaxType ? Collections.singletonList(null)
                    : row.getDynamicObjectCollection("taxtypecopy").stream()
                    .map(t -> t.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toList());
            for (String type : types) {
                Map<String, Object> info = new HashMap<>();
                if (type != null) {
                    info.put("declaretype", type);
                }
                info.put("channelid", channel.getLong("id"));
                info.put("channelnumber", channel.getString("number"));
                info.put("channelname", channel.getString("name"));
                infos.add(info);
            }
        }
        return infos;
    }
}
