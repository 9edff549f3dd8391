/*
 * Checks the popup pages that let a user pick rows of another table: single and multiple choice
 * lists, their paging and dynamic filter, the script that carries picked values back, and select
 * options drawn from a code table. The @Before step builds bill_kh with three customers and
 * inserts one popup definition with a dynamic filter on lx. It is guarded by the static ids, so it
 * runs only while ids is null, and ids keeps the inserted record ids for the assertions.
 */
package com.lf.lfbase.common;

import static com.lf.lfbase.common.BillFormJobsTest.filled;
import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.ModuleSupport;
import com.lf.lfbase.service.Serve;
import com.lf.lfbase.sql.SqlUpdater;

/** Popups (single and multiple choice) and pick lists. */
public class PopupJobsTest extends JobSupport {
    /**
     * The popup id, also used as the prefix of its dynamic filter's id.
     */
    static final String POP = "bill_kh_pop";
    /**
     * Null until the first setup; ids[i] is the id billActionInsert returned for rows[i].
     */
    static String[] ids;

    @Before
    public void customers() throws Exception {
        if (ids != null) {
            return;
        }
        ModuleSupport.defineTable("bill_kh", "比尔客户", new String[][] {{"mc", "名称", "1"}, {"dh", "电话", "1"}, {"lx", "类型", "1"}});
        Map<String, String> m = ModuleSupport.createModule(session, "bill_kh", false);
        String[][] rows = {{"东方公司", "010-1", "A"}, {"东海公司", "021-2", "B"}, {"西山工厂", "0871-3", "A"}};
        ids = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            String[] form = Serve.commonGetSheetForModify(request("modul_id", m.get("add")));
            ids[i] = Serve.billActionInsert(request(filled(form[1], "mc", rows[i][0], "dh", rows[i][1], "lx", rows[i][2])));
        }
        // no page of the program writes popup definitions: the designer's rows, as xt_popups holds them
        SqlUpdater.executeUpdates(new String[] {
            "insert into xt_popups (id,popup_title,title_cols,table_name,category_option_id,category_col,value_cols,display_cols,"
                + "filter,tip,link_template,order_by,order_col,window_features,page_size) values (?,?,?,?,'','',?,?,'','','','',?,'',?)",
            "insert into xt_popups_dynamic_filter (id,popup_id,col_name,operator,always_apply) values (?,?,?,?,?)"},
            new Object[][] {{POP, "选择客户", "名称,电话", "bill_kh", "mc,dh", "mc,dh", "dh", "2"}, {POP + "_lx", POP, "lx", "=", "0"}});
    }

    @Test
    public void popupListsMatchingRowsAndTheirValues() throws Exception {
        // The keyword 东 matches two of the three names. pop[1] is the pick script, which must hold
        // ids[0] as a value because id is one of the bring-in items.
        String[] pop = Serve.getPopResult(request("popid", POP, "bringinitems", "id,mc", "keywords", "东"));
        assertTrue(pop[0], pop[0].contains("<td nowrap>名称&nbsp;</td>") && pop[0].contains("东方公司") && pop[0].contains("东海公司"));
        assertFalse(pop[0].contains("西山工厂"));
        assertTrue(pop[1], pop[1].contains("var pop_col_num=3;") && pop[1].contains("= '" + ids[0] + "';"));
        // page size 2, by dh descending: the second page holds the third row, numbered 3
        String page2 = Serve.getPopResult(request("popid", POP, "bringinitems", "mc", "start_page", "2"))[0];
        // Row numbers continue across pages, so the single row on page 2 is numbered 3.
        assertTrue(page2, page2.contains("<td nowrap >3</td>\r\n<td  nowrap>\r\n东方公司") && !page2.contains("西山工厂"));
        // the dynamic filter column narrows the rows when the request names it
        String typeA = Serve.getMultiPopResult(request("popid", POP, "bringinitems", "mc dh", "lx", "A"))[0];
        assertTrue(typeA, typeA.contains("西山工厂") && typeA.contains("东方公司") && !typeA.contains("东海公司"));
        // Each line of a multiple choice list carries its own input; the first is named ln1.
        assertTrue(typeA.contains("name=\"ln1\""));
        // windicsrc_<option source>: a multiple choice of a code table
        String[] months = Serve.getMultiPopResult(request("popid", "windicsrc_017"));
        // alllinenum counts the lines offered, twelve codes here; myValues is indexed from zero,
        // so index 11 is the twelfth line.
        assertTrue(months[0], months[0].contains("<input type=\"hidden\" name=\"alllinenum\" value=\"12\">"));
        assertTrue(months[1], months[1].contains("myValues[11][1] = '12';"));
        // The control parameter turns the request's dynamic-filter values into a URL suffix: empty
        // for a code-table popup, and &lx=A when the popup's filter column lx is posted.
        assertEquals("", Serve.getPopControlParameter(request("popid", "windicsrc_017")));
        assertEquals("&lx=A", Serve.getPopControlParameter(request("popid", POP, "lx", "A")));
        assertEquals("选择客户", Serve.popGetTitle(POP));
        // An unknown popup id yields an empty title instead of an error.
        assertEquals("", Serve.popGetTitle("bill_none_pop"));
    }

    @Test
    public void popupMistakesAreReported() throws Exception {
        try {
            // Without bringinitems the single choice popup fails with a fixed message rather than
            // one naming the cause.
            Serve.getPopResult(request("popid", POP));
            fail("no bring-in items");
        } catch (Exception e) {
            assertEquals("弹出窗口出现异常，请重新启用系统", e.getMessage());
        }
        try {
            Serve.getMultiPopResult(request("popid", "bill_none_pop", "bringinitems", "mc"));
            fail("unknown popup");
        } catch (Exception e) {
            assertEquals("没有找到此弹出：bill_none_pop", e.getMessage());
        }
    }

    @Test
    public void anApostropheInAValueKeepsThePickScriptWhole() throws Exception {
        // The doubled quote stores a single apostrophe; lx C limits the popup to this row, and the
        // delete in finally keeps the other tests at three customers.
        SqlUpdater.executeUpdate("insert into bill_kh (id, mc, dh, lx) values ('kh_apos', 'D''Arcy公司', '020-4', 'C')");
        try {
            String[] pop = Serve.getPopResult(request("popid", POP, "bringinitems", "id,mc", "lx", "C"));
            // In the script the apostrophe is escaped with a backslash, so the quoted value does
            // not end early.
            assertTrue(pop[1], pop[1].contains("= 'D\\'Arcy公司';"));
        } finally {
            SqlUpdater.executeUpdate("delete bill_kh where id = 'kh_apos'");
        }
    }

    @Test
    public void selectContentListsTheCodesStartingWithTheValue() throws Exception {
        // With controltype 1 the options follow the empty 请选择 entry and list codes 10, 11 and 12
        // for the value 1; controltype 0 yields only the empty entry.
        String months = Serve.getSelectContent(request("optionsourceid", "017", "controltablecol", "code_value", "controlvalue", "1", "controltype", "1"));
        assertEquals("      <option value=''>请选择</option>      <option value='10'>10</option>      <option value='11'>11</option>"
            + "      <option value='12'>12</option>", months);
        String one = Serve.getSelectContent(request("optionsourceid", "017", "controltablecol", "code_value", "controlvalue", "1", "controltype", "0"));
        assertEquals("      <option value=''>请选择</option>", one);
        try {
            // Without controltablecol the call is refused with a definition error.
            Serve.getSelectContent(request("optionsourceid", "017", "controlvalue", "1", "controltype", "1"));
            fail("no column");
        } catch (Exception e) {
            assertEquals("搜索的关联控制项目定义错误！", e.getMessage());
        }
    }
}
