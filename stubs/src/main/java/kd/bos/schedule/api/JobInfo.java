/*
 * Stand-in for the platform: a background job to dispatch, its app, name and params.
 */
package kd.bos.schedule.api;

import java.util.Map;

public class JobInfo {

    private String appId;
    private String name;
    private Map<String, Object> params;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
