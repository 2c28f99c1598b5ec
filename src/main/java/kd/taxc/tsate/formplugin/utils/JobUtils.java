/*
 * Submits background jobs of this app to the platform's job dispatch.
 */
package kd.taxc.tsate.formplugin.utils;

import java.util.Map;

import kd.bos.schedule.api.JobClient;
import kd.bos.schedule.api.JobInfo;

public class JobUtils {

    /** Dispatches one tsate job named after the params' key, carrying the params. */
    public static void submitJob(Map<String, Object> params) {
        JobInfo job = new JobInfo();
        job.setAppId("tsate");
        job.setName(String.valueOf(params.get("key")));
        job.setParams(params);
        JobClient.dispatch(job);
    }
}
