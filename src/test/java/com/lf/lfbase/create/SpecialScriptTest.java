/*
 * Tests the special business treatments on module meta_att, which is created once and guarded by a
 * static flag. One test attaches bills to a new module through two entries, and another registers
 * a standalone menu module. The other two store special DB scripts and run them one by one or all
 * together, and keep a bill template as a script that can put it back. Serve calls are chosen by
 * the modul_id request value, and results are checked by querying xt_modul, xt_bill_modul_define,
 * xt_menu_tree, xt_qxz_qx and xt_business_special_db_script.
 */
package com.lf.lfbase.create;

import static com.lf.lfbase.create.TableDefineCopyTest.assertFails;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.ModuleSupport;
import com.lf.lfbase.service.Serve;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;

/** Attaching bills and menus to modules, and the stored special DB scripts. */
public class SpecialScriptTest extends JobSupport {
    /**
     * Static so the module is made only once across the per-test instances.
     */
    private static boolean made;

    @Before
    public void module() throws Exception {
        if (!made) {
            ModuleSupport.defineTable("meta_att", "元挂接", new String[][] {{"mc", "名称", "1"}, {"sl", "数量", "2"}});
            // The false flag is passed as is; the list, detail and add bills named meta_att_* come
            // from this call.
            ModuleSupport.createModule(session, "meta_att", false);
            made = true;
        }
    }

    @Test
    public void billsAreAttachedToANewModule() throws Exception {
        // The modul_id value chooses the treatment; the form must offer the module's list and
        // detail bills.
        String form = Serve.getSpecialBusinessTreatTemplate(request("modul_id", "billmodulattach_modul", "id", "meta_att"));
        assertTrue(form, form.contains("<option value=\"meta_att_list\">") && form.contains("<option value=\"meta_att_detailBill\">"));
        // Both entry points build the same form for the same table.
        assertEquals(form, Serve.getModulAttatchBill(request("modul_id", "billmodulattach_modul", "id", "meta_att")));

        // bills repeats to attach two bills; the new module id is modul_ename plus "_Mod".
        Serve.specialBusinessTreatExec(request("modul_id", "billmodulattach_modul", "modul_ename", "meta_print",
            "modul_cname", "元套打", "link_addr", "/emadmin/jsp/common/meta_print.jsp",
            "bills", "meta_att_list", "bills", "meta_att_detailBill"));
        assertArrayEquals(new String[] {"元套打", "/emadmin/jsp/common/meta_print.jsp"},
            SqlQuery.queryRows("select modul_name, link_addr from xt_modul where id = 'meta_print_Mod'"));
        // Rows are flattened two values each and ordered by bill_id: the detail bill is stored
        // with type 0 and the list with type 1.
        assertArrayEquals(new String[] {"meta_att_detailBill", "0", "meta_att_list", "1"},
            SqlQuery.queryRows("select bill_id, type from xt_bill_modul_define where modul_id = 'meta_print_Mod' order by bill_id"));
        assertEquals("admin", SqlQuery.queryRows("select qxz_id from xt_qxz_qx where modul_id = 'meta_print_Mod'")[0]);

        // attached again through the other entry: the saved rollback keeps one row each
        Serve.modulAttatchBillExec(request("modul_ename", "meta_print", "modul_cname", "元套打",
            "link_addr", "/emadmin/jsp/common/meta_print.jsp", "bills", "meta_att_list"));
        // After the second attach there is still one module, one module type and two bill links.
        assertEquals("1", SqlQuery.queryRows("select count(*) from xt_modul where id = 'meta_print_Mod'")[0]);
        assertEquals("1", SqlQuery.queryRows("select count(*) from xt_modul_type where name = '元套打'")[0]);
        assertEquals("2", SqlQuery.queryRows("select count(*) from xt_bill_modul_define where modul_id = 'meta_print_Mod'")[0]);

        // With no bills chosen the input is called incomplete.
        assertFails("录入的信息不全", () -> Serve.modulAttatchBillExec(request("modul_ename", "meta_print2",
            "modul_cname", "元套打二", "link_addr", "/x.jsp")));
        // An unknown table id is refused before any form is built.
        assertFails("不存在需要挂接到的业务表", () -> Serve.getModulAttatchBill(request("id", "meta_none")));
    }

    @Test
    public void menuModuleIsRegistered() throws Exception {
        String form = Serve.getSpecialBusinessTreatTemplate(request("modul_id", "independModulAttatch_Mod"));
        assertTrue(form, form.contains("name=\"menu_id\""));
        String folder = SqlQuery.queryRows("select id from xt_menu_tree where modul_id = 'meta_att_listModul'")[0];
        // Dropping the last three characters gives the parent folder of the list's menu, and "990"
        // adds a new child in that folder.
        folder = folder.substring(0, folder.length() - 3);
        Serve.specialBusinessTreatExec(request("modul_id", "independModulAttatch_Mod", "modul_ename", "meta_page",
            "modul_cname", "元页面", "link_addr", "/emadmin/jsp/common/meta_page.jsp", "menu_id", folder + "990"));
        assertArrayEquals(new String[] {"元页面", "meta_page_Mod"},
            SqlQuery.queryRows("select name, modul_id from xt_menu_tree where id = ?", folder + "990"));
        assertEquals("/emadmin/jsp/common/meta_page.jsp",
            SqlQuery.queryRows("select link_addr from xt_modul where id = 'meta_page_Mod'")[0]);
        // Menu 987654 has no existing parent and is refused.
        assertFails("必须存在", () -> Serve.specialBusinessTreatExec(request("modul_id", "independModulAttatch_Mod",
            "modul_ename", "meta_page2", "modul_cname", "元页面二", "link_addr", "/x.jsp", "menu_id", "987654")));
        // Without menu_id the input is incomplete, and neither failed attempt leaves a meta_page2
        // module behind.
        assertFails("录入的信息不全", () -> Serve.specialBusinessTreatExec(request("modul_id", "independModulAttatch_Mod",
            "modul_ename", "meta_page2", "modul_cname", "元页面二", "link_addr", "/x.jsp")));
        assertEquals(0, SqlQuery.queryRows("select id from xt_modul where id = 'meta_page2_Mod'").length);
    }

    @Test
    public void storedScriptsRunOneByOneOrAll() throws Exception {
        // saveScript returns the stored id; the third argument undoes what the fourth does, so
        // running it twice still leaves one S1 row.
        String good = SpecialDbScripts.saveScript("meta_s1", "元脚本一", "delete meta_att where mc = 'S1'",
            "insert meta_att (id, mc, sl) values ('meta_s1', 'S1', 1)");
        // No undo script, and an insert into a table that does not exist, so running it fails.
        String bad = SpecialDbScripts.saveScript("meta_s2", "元坏脚本", "", "insert meta_none_table values (1)");

        Serve.XtBusinessSpecialDBScriptExecute(request("modul_id", "specalbussinessexecute_modul", "id", good));
        Serve.XtBusinessSpecialDBScriptExecute(request("modul_id", "specalbussinessexecute_modul", "id", good));
        assertArrayEquals(new String[] {"S1"}, SqlQuery.queryRows("select mc from meta_att where id = 'meta_s1'"));

        // Delete runs the undo script but keeps the stored script row.
        Serve.XtBusinessSpecialDBScriptDelete(request("id", good));
        assertEquals(0, SqlQuery.queryRows("select mc from meta_att where id = 'meta_s1'").length);
        assertEquals(1, SqlQuery.queryRows("select id from xt_business_special_db_script where id = ?", good).length);

        // all scripts run in order; the failing one is named, the others still run
        try {
            Serve.XtBusinessSpecialDBScriptExecuteAll(request());
            fail("the bad script must be reported");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("元坏脚本") && !e.getMessage().contains("元脚本一"));
        }
        // The good script has run again during the run of all scripts, so its row is back.
        assertArrayEquals(new String[] {"S1"}, SqlQuery.queryRows("select mc from meta_att where id = 'meta_s1'"));
        // The failing script is removed so it is not left among the stored scripts.
        SqlUpdater.executeUpdate("delete xt_business_special_db_script where id = '" + bad + "'");

        // An empty id means there is nothing to run.
        assertFails("没有需要执行的业务脚本", () -> Serve.XtBusinessSpecialDBScriptExecute(
            request("modul_id", "specalbussinessexecute_modul", "id", "")));
    }

    @Test
    public void billTemplateIsKeptAsAScript() throws Exception {
        // A known template is set, so the saved script can be checked against it.
        SqlUpdater.executeUpdate("update xt_bills set bill_template = '<table>元模板</table>' where id = 'meta_att_addBill'");
        Serve.XtBusinessSpecialDBScriptExecute(request("modul_id", "billsavepermanent_modul", "id", "meta_att_addBill"));
        Serve.XtBusinessSpecialDBScriptExecute(request("modul_id", "billsavepermanent_modul", "id", "meta_att_addBill"));
        String[] script = SqlQuery.queryRows("select name, create_script from xt_business_special_db_script"
            + " where create_script like '%meta_att_addBill%' and name like '%模板'");
        // Each run stores one more script, so the two calls give two rows.
        assertEquals(2, script.length);
        // The stored script names the bill's area, meta_att_add, in parentheses.
        assertTrue(script[0], script[0].contains("(meta_att_add)"));
        // the script puts the template back after a change
        SqlUpdater.executeUpdate("update xt_bills set bill_template = 'x' where id = 'meta_att_addBill'");
        // Running the stored script as SQL puts the saved template back over the changed one.
        SqlUpdater.executeUpdate(script[1]);
        assertEquals("<table>元模板</table>", SqlQuery.queryRows("select bill_template from xt_bills where id = 'meta_att_addBill'")[0]);
        // An empty bill id is refused with its own message.
        assertFails("没有相关的表单ID", () -> Serve.XtBusinessSpecialDBScriptExecute(
            request("modul_id", "billsavepermanent_modul", "id", "")));
    }
}
