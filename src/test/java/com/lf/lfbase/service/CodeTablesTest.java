/*
 * Covers code tables: a group (xt_option_group) with a template of digit counts per level, a tree
 * of codes (xt_option_code) under it, and the option source (xt_option_source) made for the group.
 * The g and c maps hold the bill and module ids of the group and code forms, fetched again before
 * each test. group and code insert through the bill actions; code ids are the father id plus the
 * code value, so a level's id extends its parent's. Groups are created with their own names per
 * test, so the tests do not share rows.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.common.OptionService;
import com.lf.lfbase.sql.SqlQuery;

/** Code tables (dictionaries): groups, their codes, and the option sources made from them. */
public class CodeTablesTest extends JobSupport {
    private Map<String, String> g;
    private Map<String, String> c;

    @Before
    public void forms() throws Exception {
        g = SystemBills.codeGroups(session);
        c = SystemBills.codes(session);
    }

    private String group(String name, String template) throws Exception {
        // sdzd is sent as 1; the group's id is then looked up by its unique name, since this
        // insert's return value is not used.
        Serve.billDMBTYPEActionInsert(request("_control_bill_id_", g.get("addBill"), "group_name", name, "template", template, "sdzd", "1"));
        return SqlQuery.queryRows("select id from xt_option_group where group_name = ?", name)[0];
    }

    private String code(String father, String value, String title) throws Exception {
        // code_order is set to the code value, and the result is either the new code's id or an
        // error code string such as error101.
        return Serve.DMBBillActioninsertDmb(request("_control_bill_id_", c.get("addBill"), "father_id", father, "code_value", value,
            "code_title", title, "code_order", value, "enabled", "1", "ischild", "1"));
    }

    private static String sourceOf(String name) throws Exception {
        return SqlQuery.queryRows("select id from xt_option_source where option_name = ?", name)[0];
    }

    @Test
    public void groupAndTreeOfCodesBecomeAnOptionList() throws Exception {
        String gid = group("sys颜色", "2,2");
        // Creating a group also adds a code row whose id is the group id, with ischild 0, as the
        // root of its tree.
        assertArrayEquals(new String[] {gid, "0"}, SqlQuery.queryRows("select id, ischild from xt_option_code where group_name = 'sys颜色'"));
        String source = sourceOf("sys颜色");
        String sheet = Serve.getDMBSheetForEdit(request("father_id", gid, "modul_id", c.get("add")));
        // With no codes yet, the form proposes 01, two digits as the first level of template 2,2
        // asks.
        assertTrue(sheet, sheet.contains("name=\"code_value\"  type=\"text\" regName =\"代码\" value=\"01\" readonly")); // next code proposed
        assertEquals(gid + "01", code(gid, "01", "红"));
        assertEquals(gid + "02", code(gid, "02", "蓝"));
        // A second-level code under 01 takes the next two digits, giving id gid + 0101.
        assertEquals(gid + "0101", code(gid + "01", "0101", "深红"));
        sheet = Serve.getDMBSheetForEdit(request("father_id", gid, "modul_id", c.get("add")));
        assertTrue(sheet, sheet.contains("value=\"03\" readonly"));
        // Options list value and title in tree order; codes without children carry the √ mark.
        assertArrayEquals(new String[] {"01", "红", "0101", "深红 √", "02", "蓝 √"}, OptionService.getOptions(source));

        assertEquals(gid + "01", Serve.DMBBillActionUpdateDMB(request("_control_bill_id_", c.get("updateBill"), "lfbaseprimarykey", gid + "01",
            "code_value", "01", "code_title", "大红", "code_order", "01", "enabled", "0", "ischild", "1")));
        // Disabling 01 also sets enabled 0 on its child 0101.
        assertArrayEquals(new String[] {"大红", "0", "0"}, SqlQuery.queryRows(
            "select a.code_title, a.enabled, b.enabled from xt_option_code a, xt_option_code b where a.id = ? and b.id = ?", gid + "01", gid + "0101"));
        assertArrayEquals(new String[] {"02", "蓝 √"}, OptionService.getOptions(source)); // a disabled code hides its branch

        String tree = Serve.getDmTreeleft();
        assertTrue(tree, tree.contains("fld" + gid + "=gFld(\"sys颜色\", \"list.jsp?father_id=" + gid + "&modul_id=Bill_List_XT_M146\",\"work\");"));
        // The same module id and father_id as in the tree's link open the group's list.
        String list = Serve.getDmListTemplate(request("modul_id", "Bill_List_XT_M146", "father_id", gid)); // the tree's link
        assertTrue(list, list.contains("<input type=\"hidden\" name=\"father_id\" value=\" " + gid + "\">"));
        // Only the group's first level is listed, so the second-level code is absent and the count
        // is 2.
        assertTrue(list, list.contains(">大红&nbsp;</td>") && list.contains(">蓝&nbsp;</td>") && !list.contains("深红")); // one level
        assertTrue(list, list.contains("共  <span class='list_result_row_count'>2</span> 条"));
        // deleteDMLX removes the group's codes and its option source.
        Serve.deleteDMLX(gid);
        assertEquals("0", SqlQuery.queryRows("select count(*) from xt_option_code where group_name = 'sys颜色'")[0]);
        assertEquals(0, SqlQuery.queryRows("select id from xt_option_source where option_name = 'sys颜色'").length);
    }

    @Test
    public void codeMistakesAreReported() throws Exception {
        String gid = group("sys尺码", "2");
        code(gid, "01", "大号");
        // A title already used in the group is refused by returning error101 rather than throwing.
        assertEquals("error101", code(gid, "02", "大号"));
        assertEquals("代码值或代码名称已经存在，请重新输入！", Serve.getErrorString("error101"));
        try {
            // Template 2 allows two-digit codes, so a three-digit value is rejected with an
            // exception whose message is an error code string.
            code(gid, "003", "小号");
            fail();
        } catch (LFException e) {
            assertEquals("代码长度不正确", Serve.getErrorString(e.getMessage()));
        }
        try {
            // The template uses a full-width comma, which is rejected as an invalid template type.
            Serve.billDMBTYPEActionInsert(request("_control_bill_id_", g.get("addBill"), "group_name", "sys坏", "template", "2，2", "sdzd", "1"));
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("模板类型不正确"));
        }
    }

    @Test
    public void templateMayOnlyGrow() throws Exception {
        String gid = group("sys地区", "2,2");
        // Index 9 of this parameter array is the template value, changed before each update below.
        String[] update = {"_control_bill_id_", g.get("updateBill"), "lfbaseprimarykey", gid, "group_name", "sys地区", "sdzd", "1", "template", ""};
        update[9] = "2,2,3";
        // Appending a level (2,2 to 2,2,3) is accepted and returns the group id.
        assertEquals(gid, Serve.billDMBTYPEActionUpdate(request(update)));
        // afterDMLXUpdate carries the new template into the group's option source.
        Serve.afterDMLXUpdate(gid);
        assertArrayEquals(new String[] {"2,2,3"}, SqlQuery.queryRows("select template from xt_option_source where option_name = 'sys地区'"));
        update[9] = "3,2";
        // Changing an existing level's length gives error104, and so does dropping a level.
        assertEquals("error104", Serve.billDMBTYPEActionUpdate(request(update)));
        update[9] = "2"; // shorter than the old template
        assertEquals("error104", Serve.billDMBTYPEActionUpdate(request(update)));
        update[9] = "2,x";
        // A non-numeric level gives error103.
        assertEquals("error103", Serve.billDMBTYPEActionUpdate(request(update)));
    }

    @Test
    public void modifyFormKeepsTheName() throws Exception {
        String gid = group("sys币种", "2");
        code(gid, "01", "人民币");
        String page = Serve.getBillEditTemplate(request("modul_id", g.get("modify"), "id", gid));
        // The group name is carried as a hidden input, so the modify form does not let it change.
        assertTrue(page, page.contains("<input name=\"group_name\" value= \"sys币种\" type=hidden>")); // carried, not offered for change
        assertEquals(gid, Serve.billDMBTYPEActionUpdate(request("_control_bill_id_", g.get("updateBill"), "lfbaseprimarykey", gid,
            "group_name", "sys币种", "template", "2,2", "sdzd", "1")));
        Serve.afterDMLXUpdate(gid);
        assertArrayEquals(new String[] {"01", "人民币 √"}, OptionService.getOptions(sourceOf("sys币种"))); // the source follows the type
        Serve.deleteDMLX(gid);
        // Both counts come back in one query through union all: codes with ids starting with the
        // group id, and the group's option source.
        assertArrayEquals(new String[] {"0", "0"}, SqlQuery.queryRows("select count(*) from xt_option_code where id like ? union all "
            + "select count(*) from xt_option_source where option_name = 'sys币种'", gid + "%"));
    }

    @Test
    public void groupSavedAsAPlainBillAndItsScript() throws Exception {
        // A plain billActionInsert stores only the group row, so afterDMLXInsert is called next to
        // make the root code row.
        Serve.billActionInsert(request("_control_bill_id_", g.get("addBill"), "group_name", "sys单位", "template", "0", "sdzd", "0"));
        String gid = SqlQuery.queryRows("select id from xt_option_group where group_name = 'sys单位'")[0];
        Serve.afterDMLXInsert(gid);
        assertArrayEquals(new String[] {gid, "0"}, SqlQuery.queryRows("select id, ischild from xt_option_code where group_name = 'sys单位'"));
        code(gid, "kg", "千克");
        // Template 0 takes the code value kg as given.
        assertArrayEquals(new String[] {"kg", "千克"}, OptionService.getOptions(sourceOf("sys单位")));
        assertEquals(gid, Serve.getDMBFatherId(request("id", gid)));
        // A father_id parameter takes precedence over id.
        assertEquals(gid + "kg", Serve.getDMBFatherId(request("father_id", gid + "kg", "id", gid)));
        // The next URL leads to the code list module and passes listretid through.
        assertEquals("/emadmin/jsp/common/list.jsp?modul_id=" + c.get("list") + "&listretid=7",
            Serve.getDMBEditNextUrl(request("modul_id", c.get("add"), "listretid", "7")));

        String script = Serve.getOptionScriptOuput(request("id", gid));
        // The script deletes and reinserts the group, its codes and its option source, one
        // statement per line ending in CR LF.
        assertTrue(script, script.startsWith("delete xt_option_group  where id = '" + gid + "'\r\n"
            + "insert xt_option_group (  id,group_name,template,sdzd) values ('" + gid + "','sys单位','0','0')\r\n"));
        assertTrue(script, script.contains("values('" + gid + "kg','sys单位','kg','千克','kg','','1','1',"));
        assertTrue(script, script.contains("delete xt_option_source where id = '" + sourceOf("sys单位") + "'"));
        try {
            // An id with no group row throws instead of giving an empty script.
            Serve.getOptionScriptOuput(request("id", "sys_nosuchgroup"));
            fail();
        } catch (Exception e) {
            assertEquals("代码的分组信息不存在！", e.getMessage());
        }
    }
}
