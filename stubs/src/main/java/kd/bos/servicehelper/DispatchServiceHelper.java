/*
 * Stand-in for the platform: business-service dispatch. The services (the supplier channels) are
 * outside this project, so each call is recorded and answered with success, unless a failure was
 * set for that service's next call.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.api.ApiResult;

public class DispatchServiceHelper {

    /** Each call: app, service app, service, method, params. */
    public static final List<Object[]> CALLS = new ArrayList<>();
    public static final Map<String, String> NEXT_FAILURES = new HashMap<>();

    public static Object invokeBizService(String appId, String serviceAppId, String serviceName, String methodName, Object... params) {
        CALLS.add(new Object[]{appId, serviceAppId, serviceName, methodName, params});
        String failure = NEXT_FAILURES.remove(serviceName);
        return new ApiResult(failure == null, failure == null ? "" : failure);
    }
}
