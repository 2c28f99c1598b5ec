/*
 * Stand-in for the platform: permissions. A user may use every org unless permitted orgs were set
 * for that user.
 */
package kd.bos.servicehelper.permission;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    public static final Map<String, List<Long>> PERMITTED_ORGS = new HashMap<>();

    public static HasPermOrgResult getAllPermOrgs(String userId, String appId, String entity, String permItemId) {
        return new HasPermOrgResult(PERMITTED_ORGS.get(userId));
    }
}
