/*
 * The orgs the current user may use, in this app or on a form.
 */
package kd.taxc.tsate.common.util;

import kd.bos.context.RequestContext;
import kd.bos.form.FormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionUtils {

    /** The orgs permitted on the view's form in the tsate app. */
    public static HasPermOrgResult getAllPermOrgs(FormView view) {
        return getAllPermOrgs("tsate", view.getFormShowParameter().getFormId(), null);
    }

    public static HasPermOrgResult getAllPermOrgs(String appId, String entity, String permItemId) {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getUserId(), appId, entity, permItemId);
    }
}
