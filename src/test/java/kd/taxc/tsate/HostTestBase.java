/*
 * Base of the tests: a fresh host (host.Runner) seeded with orgs 101-103 under tax authority 202,
 * whose root is 201; the YZF (401) and ZWY (402) channels at 201 and a base row for YZF.
 */
package kd.taxc.tsate;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;

import org.junit.Before;

import host.Runner;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class HostTestBase {

    /**
     * First day of the previous month, fixed once when the class loads; the declared rows and
     * expected message periods all start here.
     */
    protected static final LocalDate LAST_MONTH = LocalDate.now().minusMonths(1).withDayOfMonth(1);
    /**
     * Day before the first of the current month, so the month's real length (28 to 31 days) comes
     * out of the date arithmetic instead of a fixed count.
     */
    protected static final String LAST_MONTH_END = LAST_MONTH.plusMonths(1).minusDays(1).toString();

    /**
     * Captures everything the Runner prints; the PrintStream over it flushes on each println, so
     * the buffer is current after every command.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    protected Runner runner;

    @Before
    public void seed() {
        // A new Runner clears the shared stores, call log, jobs and permissions in its
        // constructor, so each test sees only the rows below.
        runner = new Runner(new PrintStream(output, true));
        // Org 104 is disabled and has no tax row; org 103 is not a taxpayer. All three taxpayers
        // report to authority 202, whose parent is 201, where both channel rows live. YZF (601)
        // covers only zzsybnsr, ZWY (602) three tax types, and authority 203 has nothing attached.
        run("insert bos_org id=101 number=O1 name=One enable=1", "insert bos_org id=102 number=O2 name=Two enable=1",
                "insert bos_org id=103 number=O3 name=Three enable=1", "insert bos_org id=104 number=O4 name=Off enable=0",
                "insert bastax_taxorg org=101 taxpayer=OneLtd unifiedsocialcode=S101 istaxpayer=true status=1",
                "insert bastax_taxorg org=102 taxpayer=TwoLtd unifiedsocialcode=S102 istaxpayer=true status=1",
                "insert bastax_taxorg org=103 taxpayer=ThreeLtd unifiedsocialcode=S103 istaxpayer=false status=1",
                "insert bastax_taxorgan id=201 number=TA1 name=Root", "insert bastax_taxorgan id=202 number=TA2 name=Child parent=201",
                "insert bastax_taxorgan id=203 number=TA3 name=Other",
                "insert tctb_tax_main orgid=101 taxoffice=202", "insert tctb_tax_main orgid=102 taxoffice=202",
                "insert tctb_tax_main orgid=103 taxoffice=202",
                "insert bastax_taxtype number=zzsybnsr name=Vat", "insert bastax_taxtype number=zdsybs_yd name=Key",
                "insert bastax_taxtype number=qysdsjb name=Cit",
                "insert bastax_declaretable id=301 number=T1 name=VatReturn", "insert bastax_declaretable id=302 number=T2 name=VatList",
                "insert bastax_declaretable id=303 number=T3 name=CitReturn",
                "insert tsate_channel id=401 number=YZF name=Yzf", "insert tsate_channel id=402 number=ZWY name=Zwy",
                "insert tsate_tasktype id=501 number=LSXZ name=History",
                "insert tsate_declare_channel id=601 enable=1 declarechannel=401 taxorgan=201 taxorgancopy=201 taxtypecopy=zzsybnsr",
                "insert tsate_declare_channel id=602 enable=1 declarechannel=402 taxorgan=201 taxorgancopy=201 taxtypecopy=zzsybnsr,zdsybs_yd,qysdsjb",
                "insert tsate_declare_base taxorgan=201 declarechannel=401 sblx=301,302 logintype=1,3 xzqh=110000");
        // Drops the seed's echoed output so it never appears in a test's captured text.
        output.reset();
    }

    /** Runs the commands and gives what they printed. */
    protected String run(String... lines) {
        // Reset first so the returned text holds only these commands' output. Runner.exec prints a
        // failing command as "error: ..." instead of throwing, so callers must inspect this text.
        output.reset();
        for (String line : lines) {
            runner.exec(line);
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    protected static List<DynamicObject> rows(String entity) {
        return BusinessDataServiceHelper.rows(entity, null);
    }

    /**
     * Reads from the form opened by an earlier open command; before any open, getForm() is null
     * and this throws NullPointerException.
     */
    protected Object value(String field) {
        return DynamicObject.text(runner.getForm().getModel().getValue(field));
    }
}
