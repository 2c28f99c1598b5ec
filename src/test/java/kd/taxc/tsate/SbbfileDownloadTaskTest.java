/*
 * Checks SbbfileDownloadTask against the seeded host. doExecute is run directly, and the tests
 * assert which tsate_declare_record rows get saved and which calls land in
 * DispatchServiceHelper.CALLS. The private doSend and filteRecord methods are reached by
 * reflection and fed hand-built maps and rows. A last test looks up channel support by supplier.
 * Each test starts from the base class's fresh seed, so records and calls from one test never
 * reach another.
 */
package kd.taxc.tsate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.formplugin.sbpzgl.enums.ChannelDeclareTypeSupportEnum;
import kd.taxc.tsate.formplugin.task.SbbfileDownloadTask;

public class SbbfileDownloadTaskTest extends HostTestBase {

    /**
     * Given to the runner's task command, which builds the class reflectively and calls execute,
     * not doExecute as the other tests do.
     */
    private static final String TASK = "kd.taxc.tsate.formplugin.task.SbbfileDownloadTask";

    /**
     * Adds a declared VAT row for last month whose nsrsbh is "S" plus the org id (101 gives S101),
     * matching the seeded unifiedsocialcode.
     */
    private void declared(long org) {
        run("insert tsate_declare_query_list org=" + org + " nsrsbh=S" + org + " type=zzsybnsr skssqq=" + LAST_MONTH
                + " skssqz=" + LAST_MONTH_END + " declarestatus=declared");
    }

    @Test
    public void doExecuteSavesOneRecordAndSendsOneMessage() {
        // Only 101 and 103 get a declare config, and 103 already has a downloaded return for the
        // same type and period. With all three declared, only 101 should produce a record; 102 is
        // left out because it has no config.
        run("insert tsate_declare_config org=101 taxorgan=201 nsrsbh=S101", "insert tsate_declare_config org=103 taxorgan=201 nsrsbh=S103",
                "insert tsate_sbpz_admin org=103 type=zzsybnsr skssqq=" + LAST_MONTH + " skssqz=" + LAST_MONTH_END + " name=申报表 datasource=1");
        declared(101);
        declared(102);
        declared(103);
        new SbbfileDownloadTask().doExecute(RequestContext.get(), new HashMap<>());

        List<DynamicObject> records = rows("tsate_declare_record");
        assertEquals(1, records.size());
        DynamicObject record = records.get(0);
        assertEquals(101L, record.getLong("org"));
        // 401 is YZF: 101's tax office 202 has parent 201, where channel row 601 lists zzsybnsr.
        assertEquals(401L, record.getLong("declarechannel"));
        assertEquals("1", record.getString("executestatus"));
        assertEquals(1, DispatchServiceHelper.CALLS.size());
        assertEquals("MessageSendPlugin", DispatchServiceHelper.CALLS.get(0)[2]);
        // Each CALLS entry holds the plug-in name at index 2 and the argument array at index 4;
        // the message map is that array's first element.
        Map<?, ?> params = (Map<?, ?>) ((Object[]) DispatchServiceHelper.CALLS.get(0)[4])[0];
        assertEquals("S101", params.get("nsrsbh"));
        assertEquals(LAST_MONTH.toString(), params.get("skssqq"));
        assertEquals(LAST_MONTH_END, params.get("skssqz"));
        // The message carries the saved record's id, tying the dispatch to the record.
        assertEquals(record.getLong("id"), params.get("recordid"));
        assertEquals("YZF", params.get("supplier"));
    }

    @Test
    public void theSchedulerRunIsRefusedByTheLicence() {
        run("insert tsate_declare_config org=101 taxorgan=201 nsrsbh=S101");
        declared(101);
        // Runner prints "ended" only after execute returns without throwing, so the run completes
        // yet must leave no record and no call.
        assertTrue(run("task " + TASK).contains("ended"));
        assertTrue(rows("tsate_declare_record").isEmpty());
        assertTrue(DispatchServiceHelper.CALLS.isEmpty());
    }

    @Test
    public void rowsOfOtherPeriodsOrStatusesAreNotDeclared() {
        // One row ends a month earlier than last month's end; the other ends in the right period
        // but is still declaring. Neither should be picked up.
        run("insert tsate_declare_config org=101 taxorgan=201 nsrsbh=S101",
                "insert tsate_declare_query_list org=101 type=zzsybnsr skssqz=" + LAST_MONTH.minusMonths(1) + " declarestatus=declared",
                "insert tsate_declare_query_list org=101 type=zzsybnsr skssqz=" + LAST_MONTH_END + " declarestatus=declaring");
        new SbbfileDownloadTask().doExecute(RequestContext.get(), new HashMap<>());
        assertTrue(rows("tsate_declare_record").isEmpty());
        assertTrue(DispatchServiceHelper.CALLS.isEmpty());
    }

    @Test
    public void messagesAreRoutedByFlagThenKey() throws Exception {
        Method doSend = SbbfileDownloadTask.class.getDeclaredMethod("doSend", Map.class);
        doSend.setAccessible(true);
        SbbfileDownloadTask task = new SbbfileDownloadTask();
        // Each case is {map key, value, expected plug-in}; null means no dispatch. Every map holds
        // a single entry, so flag routing and key routing are each checked alone.
        String[][] cases = {{"flag", "syn_user_1", "UserMessageSendPlugin"}, {"flag", "syn_sh_1", "ShMessageSendPlugin"},
                {"flag", "other", null}, {"key", "directdeclare", "DirectDeclarePlugin"}, {"key", "qzsb", "DirectDeclarePlugin"},
                {"key", "sbbfile", "MessageSendPlugin"}};
        for (String[] c : cases) {
            DispatchServiceHelper.CALLS.clear();
            Map<String, Object> map = new HashMap<>();
            map.put(c[0], c[1]);
            // doSend must return true exactly when it dispatched.
            assertEquals(c[2] != null, doSend.invoke(task, map));
            // The value is the failure message, so a broken case is named.
            assertEquals(c[1], c[2] == null ? 0 : 1, DispatchServiceHelper.CALLS.size());
            if (c[2] != null) {
                assertEquals(c[2], DispatchServiceHelper.CALLS.get(0)[2]);
            }
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void filteRecordKeepsAnyConfiguredOrgAndDropsExistingDownloads() throws Exception {
        // 101 is configured and already has a downloaded yhs return for last month.
        run("insert tsate_declare_config org=101 taxorgan=201 nsrsbh=S101",
                "insert tsate_sbpz_admin org=101 type=yhs skssqq=" + LAST_MONTH + " skssqz=" + LAST_MONTH_END + " name=申报表 datasource=1");
        Method filte = SbbfileDownloadTask.class.getDeclaredMethod("filteRecord", List.class, DynamicObjectCollection.class);
        filte.setAccessible(true);
        List<DynamicObject> records = new ArrayList<>();
        // Specs are "org type start". Expected: 101 qysdsjb is kept because no return of that type
        // exists; 102 is dropped; 101 yhs last month matches the existing return and is dropped;
        // 101 yhs one month earlier differs in start date and is kept.
        for (String spec : new String[]{"101 qysdsjb " + LAST_MONTH, "102 zzsybnsr " + LAST_MONTH,
                "101 yhs " + LAST_MONTH, "101 yhs " + LAST_MONTH.minusMonths(1)}) {
            String[] s = spec.split(" ");
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("tsate_declare_record");
            // Values go in as strings and are converted by the record entity's field types.
            record.set("org", s[0]);
            record.set("type", s[1]);
            record.set("skssqq", s[2]);
            record.set("skssqz", LAST_MONTH_END);
            records.add(record);
        }
        DynamicObjectCollection sbpzs = QueryServiceHelper.query("tsate_sbpz_admin", "org,type,skssqq,skssqz", null);
        List<DynamicObject> kept = (List<DynamicObject>) filte.invoke(new SbbfileDownloadTask(), records, sbpzs);
        // List equality also checks order, so filteRecord must keep the input order.
        assertEquals(Arrays.asList(records.get(0), records.get(3)), kept);
    }

    @Test
    public void channelSupportIsLookedUpBySupplier() {
        assertTrue(Arrays.asList(ChannelDeclareTypeSupportEnum.valueOfSupplier(SupplierEnum.ZWY).getDeclareTypes())
                .contains(DeclareTypeEnum.FCSCZTDSYS.getCode()));
        // A null supplier must give null rather than throw.
        assertNull(ChannelDeclareTypeSupportEnum.valueOfSupplier(null));
    }
}
