/*
 * Drives the tsate_declare_config form through scripted commands. It checks what choosing an org
 * fills in, which login fields are hidden or required, which login types the combo offers, what
 * each picker lists, and when a save succeeds, is cancelled or fails. A successful save must
 * dispatch one verify message carrying the taxpayer code, last month's bounds and the supplier.
 */
package kd.taxc.tsate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import kd.bos.form.FormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.servicehelper.DispatchServiceHelper;

public class DeclareInfoConfigPluginTest extends HostTestBase {

    private FormView form() {
        return runner.getForm();
    }

    /**
     * Joins the offered values with no separator, so "13" means options "1" and "3" are offered
     * and "" means none is.
     */
    private String options() {
        return ((ComboEdit) form().getControl("logintype")).getComboItems().stream().map(i -> i.getValue()).reduce("", String::concat);
    }

    @Test
    public void choosingAnOrgFillsTheConfigAndSavingSendsAVerify() {
        run("open tsate_declare_config");
        // A new form shows no login type yet, so both of these fields start hidden and the combo
        // offers nothing.
        assertEquals("[capassword, jgmb]", form().getHidden().toString());
        assertEquals("", options());
        run("set org 101");
        assertTrue(form().getModel().isDataChanged());
        assertEquals("201", value("taxorgan"));
        assertEquals("OneLtd", value("nsrmc"));
        assertEquals("S101", value("nsrsbh"));
        // The declare types of the org are held as one space-separated text, here two of them.
        assertEquals(2, value("sbblx").toString().split(" ").length);
        assertTrue(value("sbblx").toString().contains("VatReturn"));
        assertEquals("13", options());
        assertEquals("1", value("logintype"));

        assertTrue(run("do save").contains("save succeeded"));
        assertEquals(1, rows("tsate_declare_config").size());
        assertEquals(1, DispatchServiceHelper.CALLS.size());
        // The verify params are the first element of the array passed as the fifth argument of the
        // first dispatch call.
        Map<?, ?> params = (Map<?, ?>) ((Object[]) DispatchServiceHelper.CALLS.get(0)[4])[0];
        assertEquals("verify", params.get("key"));
        assertEquals("S101", params.get("nsrsbh"));
        // The verify covers last month, from its first day to its last.
        assertEquals(LAST_MONTH.toString(), params.get("skssqq"));
        assertEquals(LAST_MONTH_END, params.get("skssqz"));
        assertEquals("YZF", params.get("supplier"));
        assertEquals("OneLtd", params.get("orgname"));
        assertEquals("110000", params.get("sbdq"));
    }

    @Test
    public void saveRefusesAMissingCodeAndASecondConfigOfTheOrg() {
        run("open tsate_declare_config", "set org 101", "set nsrsbh");
        assertTrue(run("do save").contains("save cancelled"));
        // Clearing nsrsbh is enough to cancel the save, and the first shown message is the error.
        assertTrue(form().getShown().get(0).startsWith("error: 税务组织相关的统一社会信用代码为空"));
        // Saving the same config again after an edit succeeds, so a config never counts as a
        // duplicate of itself.
        run("set nsrsbh S101", "do save", "set telephone 123");
        assertTrue(run("do save").contains("save succeeded"));
        String id = String.valueOf(rows("tsate_declare_config").get(0).getPkValue());

        // A second new config for org 101 is refused and not stored, yet reopening the first one
        // by its id and saving still succeeds.
        run("open tsate_declare_config", "set org 101");
        assertTrue(run("do save").contains("save cancelled"));
        assertTrue(form().getShown().get(0).startsWith("error: 同一个纳税人识别号不允许存在两条配置数据"));
        assertEquals(1, rows("tsate_declare_config").size());
        assertTrue(run("open tsate_declare_config pkid=" + id, "do save").contains("save succeeded"));
    }

    @Test
    public void theLoginTypeSetsTheLoginFieldsAndAnyLoginChangeNeedsVerifying() {
        // Changing the login type resets validatestatus from "1" to "0", so the config needs a new
        // verify. Type "3" shows every login field and requires these three.
        run("open tsate_declare_config", "set org 101", "set validatestatus 1", "set logintype 3");
        assertEquals("[]", form().getHidden().toString());
        assertEquals("[capassword, jghm, jgport]", form().getMustInput().toString());
        assertEquals("0", value("validatestatus"));
        run("do save");
        run("open tsate_declare_config pkid=" + rows("tsate_declare_config").get(0).getPkValue());
        assertEquals("[]", form().getHidden().toString());
        assertTrue(form().getMustInput().contains("capassword"));
        // A freshly opened saved config counts as unchanged; only the later login change marks it
        // changed.
        assertFalse(form().getModel().isDataChanged());
        run("set logintype 1");
        assertTrue(form().getModel().isDataChanged());
        assertEquals("[capassword, jgmb]", form().getHidden().toString());
        assertEquals("[telephone]", form().getMustInput().toString());
        run("set logintype 2");
        assertTrue(!form().getMustInput().contains("telephone"));
        // Authority 203 offers no login types, so the combo empties and logintype becomes blank.
        run("set taxorgan 203");
        assertEquals("", options());
        assertEquals("", value("logintype"));
    }

    @Test
    public void pickersOfferRootAuthoritiesTheChannelsTablesAndPermittedTaxpayers() {
        run("open tsate_declare_config");
        String taxorgans = run("f7 taxorgan");
        // Only the two root authorities, 201 and 203, are offered.
        assertTrue(taxorgans.contains("2 rows") && taxorgans.contains("id=201") && taxorgans.contains("id=203"));
        run("set org 101");
        String tables = run("f7 sblx");
        assertTrue(tables.contains("2 rows") && tables.contains("id=301") && tables.contains("id=302"));
        run("set taxorgan 203");
        // Authority 203 has no declare tables to offer.
        assertTrue(run("f7 sblx").contains(": 0 rows"));

        String orgs = run("f7 org");
        assertTrue(orgs.contains("2 rows") && orgs.contains("id=101") && orgs.contains("id=102"));
        // Only 102 appeared in the earlier org list, so limiting permission to 102, 103 and 104
        // leaves just 102: the picker shows orgs that are both permitted and offered.
        run("perm 102,103,104");
        String permitted = run("f7 org");
        assertTrue(permitted.contains("1 rows") && permitted.contains("id=102"));
    }

    @Test
    public void aFailedVerifyFailsTheSaveWithItsMessage() {
        // The verify reply is scripted to fail with a message, and that message must reach the
        // user as an error.
        run("open tsate_declare_config", "set org 101", "reply MessageSendPlugin fail bad password");
        assertTrue(run("do save").contains("save failed id=") );
        assertTrue(form().getShown().contains("error: bad password"));
    }
}
