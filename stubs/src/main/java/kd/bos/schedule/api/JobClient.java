/*
 * Stand-in for the platform's job dispatch: it records each submitted job instead of running it on
 * a scheduler node.
 */
package kd.bos.schedule.api;

import java.util.ArrayList;
import java.util.List;

public class JobClient {

    public static final List<JobInfo> JOBS = new ArrayList<>();

    public static void dispatch(JobInfo job) {
        JOBS.add(job);
    }
}
