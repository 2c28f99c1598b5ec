/*
 * The orgs of the platform.
 */
package kd.taxc.tsate.common.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgServiceHelper {

    /** Every org: id, number, name. */
    public static DynamicObjectCollection getOrgLists() {
        return QueryServiceHelper.query("bos_org", "id,number,name", null);
    }
}
