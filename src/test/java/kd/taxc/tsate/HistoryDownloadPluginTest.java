/*
 * Drives the tsate_history_download form and checks its defaults, the orgs it offers, the date
 * rules, the checks against running and earlier downloads, and the split of the range into tax
 * periods. A submit that passes saves one tsate_declare_record and dispatches one job per org and
 * period. Each refusal checked here saves and dispatches nothing.
 */
package kd.taxc.tsate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.schedule.api.JobClient;
import kd.bos.schedule.api.JobInfo;

public class HistoryDownloadPluginTest extends HostTestBase {

    /**
     * The insert command for a running (executestatus 1) download of last month; the org id is
     * appended by the caller.
     */
    private static final String RUNNING = "insert tsate_declare_record type=zzsybnsr executestatus=1 tasktype=501 skssqq="
            + LAST_MONTH + " skssqz=" + LAST_MONTH_END + " org=";

    private List<String> shown() {
        return runner.getForm().getShown();
    }

    /**
     * Renders each record as "org start end", for example "101 2025-02-01 2025-03-31".
     */
    private List<String> periods() {
        return rows("tsate_declare_record").stream().map(r -> r.getLong("org") + " " + DynamicObject.text(r.get("skssqq"))
                + " " + DynamicObject.text(r.get("skssqz"))).collect(Collectors.toList());
    }

    @Test
    public void submittingSavesOneRecordAndOneJobPerOrgAndMonth() {
        // Opening with a taxpayer org keeps it and defaults to zzsybnsr by month over last month.
        run("open tsate_history_download org=102");
        assertEquals("102", value("org"));
        assertEquals("zzsybnsr", value("taxtype"));
        assertEquals("month", value("taxlimit"));
        assertEquals(LAST_MONTH.toString(), value("startdate"));
        assertEquals(LAST_MONTH_END, value("enddate"));

        // Two orgs over three months (start moved back two months) give 2 × 3 = 6 records and 6
        // jobs.
        run("set org 101,102", "set startdate " + LAST_MONTH.minusMonths(2), "click submit");
        List<DynamicObject> records = rows("tsate_declare_record");
        assertEquals(6, records.size());
        // Bill numbers run on as six-digit strings, the sixth being "000006".
        assertEquals("000006", records.get(5).getString("billno"));
        assertEquals(501L, records.get(0).getLong("tasktype"));
        assertEquals(402L, records.get(0).getLong("declarechannel"));
        assertEquals(6, JobClient.JOBS.size());
        // The sixth job belongs to the sixth record: org 102 and, as checked below, the latest
        // month.
        JobInfo job = JobClient.JOBS.get(5);
        assertEquals("lsxz", job.getParams().get("key"));
        assertEquals("ZWY", job.getParams().get("supplier"));
        assertEquals("S102", job.getParams().get("nsrsbh"));
        assertEquals(records.get(5).getLong("id"), job.getParams().get("recordid"));
        assertEquals(LAST_MONTH.toString(), job.getParams().get("skssqq"));
        assertTrue(shown().contains("closed"));
        FormView page = runner.getForm().getParentView();
        assertTrue(page.getShown().get(0).startsWith("success: "));
    }

    @Test
    public void orgsOutsidePermissionTaxpayersOrChannelsAreNotOffered() {
        // Org 104 gets tax authority 203 but is still not offered, and the unoffered org 103 falls
        // back to 101.
        run("insert tctb_tax_main orgid=104 taxoffice=203", "open tsate_history_download org=103");
        assertEquals("101", value("org"));
        String orgs = run("f7 org");
        assertTrue(orgs.contains("2 rows") && orgs.contains("id=101") && orgs.contains("id=102"));
        // Once only 103, which is not offered, is permitted, no org is chosen at all.
        run("perm 102,103", "open tsate_history_download");
        assertEquals("102", value("org"));
        run("perm 103", "open tsate_history_download org=103");
        assertEquals("", value("org"));
    }

    @Test
    public void datesMustBeWholeMonths() {
        // Start and end must be a month's first and last day: January 2 is refused, and so is
        // October 30, since October ends on the 31st.
        run("open tsate_history_download org=101", "set startdate 2025-01-02", "set enddate 2025-01-31", "click submit");
        assertTrue(shown().get(0).startsWith("error: 税期起止日期请分别选择月份的第一天和最后一天"));
        run("set startdate 2025-01-01", "set enddate 2025-10-30", "click submit");
        assertEquals(2, shown().size());
        assertTrue(rows("tsate_declare_record").isEmpty());
    }

    @Test
    public void runningDownloadsOfTheSameMonthBlockTheSubmit() {
        // A running download of org 101 for the month blocks that org, while org 102's record with
        // executestatus "2" does not block it.
        run(RUNNING + "101", "insert tsate_declare_record type=zzsybnsr executestatus=2 tasktype=501 skssqq=" + LAST_MONTH
                + " skssqz=" + LAST_MONTH_END + " org=102", "open tsate_history_download org=101", "click submit");
        assertTrue(shown().get(0).startsWith("error: One ") && shown().get(0).endsWith("存在正在下载的任务，请勿重复操作"));
        run("set org 102", "click submit");
        assertEquals(3, rows("tsate_declare_record").size());
        JobClient.JOBS.clear();
        // Submitting both orgs opens the operation-result form and adds no record and no job.
        run("set org 101,102", "click submit");
        assertTrue(shown().get(shown().size() - 1).startsWith("opened form bos_operationresult"));
        assertEquals(3, rows("tsate_declare_record").size());
        assertTrue(JobClient.JOBS.isEmpty());
    }

    @Test
    public void earlierDownloadsAskFirstAndOnlyYesDownloads() {
        // An earlier download of the same org, type and period makes the submit ask first. "no"
        // saves nothing, and "yes" saves one record and sends one job.
        run("insert tsate_declare_history org=101 type=zzsybnsr skssqq=" + LAST_MONTH + " skssqz=" + LAST_MONTH_END,
                "open tsate_history_download org=101", "click submit");
        assertTrue(shown().get(0).startsWith("confirm downloadhistory"));
        run("answer no");
        assertTrue(rows("tsate_declare_record").isEmpty());
        run("click submit", "answer yes");
        assertEquals(1, rows("tsate_declare_record").size());
        assertEquals(1, JobClient.JOBS.size());
    }

    @Test
    public void theTaxTypeSetsThePeriodsAndTheRange() {
        // A month-only tax type disables taxperiod and moves the start date back to last month.
        run("open tsate_history_download org=101", "set startdate 2025-01-01", "set taxtype zdsybs_yd");
        assertEquals(LAST_MONTH.toString(), value("startdate"));
        assertEquals("[taxperiod]", runner.getForm().getDisabled().toString());
        run("set taxtype qysdsjb");
        assertEquals("[]", runner.getForm().getDisabled().toString());
        assertEquals("season", value("taxlimit"));

        // Season periods align to calendar quarters and are cut to the range. February's quarter
        // starts in month 1 − 1 % 3 = 0, January, and is cut to February 1. July's quarter is cut
        // to July 31.
        run("set startdate 2025-02-01", "set enddate 2025-07-31", "click submit");
        assertEquals("[101 2025-02-01 2025-03-31, 101 2025-04-01 2025-06-30, 101 2025-07-01 2025-07-31]", periods().toString());
    }
}
