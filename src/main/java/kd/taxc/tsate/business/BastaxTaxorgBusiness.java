/*
 * Reads of the tax-org base data: an org's tax authority, its taxpayer record and which orgs are
 * checked taxpayers.
 */
package kd.taxc.tsate.business;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.common.util.CommonInfoUtil;

public class BastaxTaxorgBusiness {

    /** The root of the tax authority the org's tax main record names, or null. */
    public static Long queryTopTaxauthorityByOrgId(Long orgId) {
        DynamicObject taxMain = QueryServiceHelper.queryOne("tctb_tax_main", "taxoffice",
                new QFilter[]{new QFilter("orgid", "=", orgId)});
        if (taxMain == null || taxMain.getLong("taxoffice") == 0) {
            return null;
        }
        return CommonInfoUtil.getParentTaxauthorityById(taxMain.getLong("taxoffice"));
    }

    /** The org's taxpayer name and credit code as entry_taxpayer, entry_unifiedsocialcode, or null. */
    public static DynamicObject queryTaxcOrgInfoByOrgId(Long orgId) {
        return QueryServiceHelper.queryOne("bastax_taxorg",
                "taxpayer as entry_taxpayer,unifiedsocialcode as entry_unifiedsocialcode",
                new QFilter[]{new QFilter("org", "=", orgId)});
    }

    /** Those of the orgs whose tax org is a taxpayer and enabled. */
    public static List<Long> queryIsTaxpayerAndCheckedOrgIds(List<Long> orgIds) {
        QFilter filter = new QFilter("org", "in", orgIds)
                .and(new QFilter("istaxpayer", "=", Boolean.TRUE))
                .and(new QFilter("status", "=", "1"));
        return QueryServiceHelper.query("bastax_taxorg", "org", new QFilter[]{filter}).stream()
                .map(row -> row.getLong("org")).distinct().collect(Collectors.toList());
    }
}
