/*
 * Checks Word-defined businesses. getUserWordDefineSet parses a Word template's bracketed labels
 * into rows of xt_uword_define_colume. buildUserWordDefine turns those rows, plus per-column
 * choices posted under their ids, into a table, its modules, a menu entry and a bill template.
 * Clear and delete undo these steps. The parse must run before column() can look up the ids used
 * in the posted field names. Each test uses its own definition id, and defineWord replaces any
 * earlier template under that id.
 */
package com.lf.lfbase.common;

import static com.lf.lfbase.create.TableDefineCopyTest.assertFails;
import static org.junit.Assert.*;

import org.junit.Test;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.service.Serve;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;

/** Word-defined businesses, from the template's [columns] to the generated bill and back. */
public class WordDefineTest extends JobSupport {

    /**
     * Four bracketed labels; the third holds markup inside its brackets, and the column parsed
     * from it is named 类别 without the tags.
     */
    private static final String TEMPLATE =
        "<tr><td>名称：[名称]</td><td>数量：[数量]</td></tr><tr><td>类别：[<b>类别</b>]</td><td>审核：[审核人]</td></tr>";

    /**
     * Delete and insert go together, so defining an id again replaces its template instead of
     * failing on the existing row.
     */
    private void defineWord(String id, String name, String template) throws Exception {
        SqlUpdater.executeUpdates(new String[] {"delete xt_uword_define where id = ?",
            "insert into xt_uword_define (id, name, word_template) values (?, ?, ?)"},
            new Object[][] {{id}, {id, name, template}});
    }

    /**
     * Id of the column row parsed from a label; it is the suffix of posted fields such as
     * is_required_ plus the id. Throws on [0] if no such label was parsed.
     */
    private String column(String id, String title) throws Exception {
        return SqlQuery.queryRows("select id from xt_uword_define_colume where fid = ? and display_name = ?", id, title)[0];
    }

    @Test
    public void templateBecomesABillAndIsCleared() throws Exception {
        defineWord("metawd1", "metaword", TEMPLATE);
        String page = Serve.getUserWordDefineSet(request("id", "metawd1"));
        assertTrue(page, page.contains(">名称&nbsp;</td>") && page.contains(">类别&nbsp;</td>"));
        // data types, item types and default schemes can be chosen
        assertTrue(page, page.contains(">整数</option>") && page.contains(">审核人</option>") && page.contains(">当前日期</option>"));
        // row_index keeps the order in which the labels appear in the template.
        assertArrayEquals(new String[] {"名称", "wus_mc", "数量", "wus_sl", "类别", "wus_lb", "审核人", "wus_shr"},
            SqlQuery.queryRows("select display_name, colume_name from xt_uword_define_colume where fid = 'metawd1' order by row_index"));
        // the page is built again from the saved columns, without doubling them
        Serve.getUserWordDefineSet(request("id", "metawd1"));
        // Parsing again rebuilds the page from the saved rows, so the count stays at four.
        assertEquals("4", SqlQuery.queryRows("select count(*) from xt_uword_define_colume where fid = 'metawd1'")[0]);

        String mc = column("metawd1", "名称"), je = column("metawd1", "数量"), lb = column("metawd1", "类别"),
            sh = column("metawd1", "审核人");
        // The posted choices make 名称 required with a default scheme, 数量 of type 2 with 2 decimals,
        // 类别 an option list 甲,乙,丙, and 审核人 of item type shr.
        Serve.buildUserWordDefine(request("id", "metawd1", "is_required_" + mc, "1", "colume_type_" + je, "2",
            "decimal_num_" + je, "2", "option_value_" + lb, "甲,乙,丙", "item_type_" + sh, "shr", "xtdefaultdefine_" + mc, "getusermc"));

        String table = SqlQuery.queryRows("select table_name from xt_uword_define where id = 'metawd1'")[0];
        assertTrue(table, table.startsWith("wordu_metaword"));
        assertArrayEquals(new String[] {"metaword", "1", "wus_mc", "246"},
            SqlQuery.queryRows("select display_name, shbz, name_col, type from xt_tables where table_name = ?", table));
        // 审核人 with item type shr gets no column of its own: the table's shbz flag becomes 1 and
        // the bill carries a control_id_shr field instead.
        assertArrayEquals(new String[] {"wus_mc", "1", "1", "wus_sl", "2", "0", "wus_lb", "1", "0"},
            SqlQuery.queryRows("select colume_name, colume_type, is_required from xt_tables_define where table_name = ?"
                + " order by row_index", table));
        String option = SqlQuery.queryRows("select item_option_source_id from xt_tables_define where table_name = ?"
            + " and colume_name = 'wus_lb'", table)[0];
        // The options are stored as a code table in the order given, so code 0002 reads back as
        // the second option, 乙.
        assertEquals("乙", OptionService.translateCodes(option, "0002"));
        // the physical table, its modules under the 246 branch, and the bill template made from the Word template
        assertEquals("0", SqlQuery.queryRows("select count(*) from " + table)[0]);
        String menu = SqlQuery.queryRows("select id from xt_menu_tree where modul_id = ?", table + "_listModul")[0];
        assertTrue(menu, menu.startsWith("246"));
        assertEquals(1, SqlQuery.queryRows("select id from xt_modul where id = ?", table + "_shenheModul").length);
        String bill = SqlQuery.queryRows("select bill_template from xt_bills where id = ?", table + "_addBill")[0];
        assertTrue(bill, bill.contains("名称：<input type=\"text\" name=\"control_id_wus_mc\"  value=\"名称\">"));
        assertTrue(bill, bill.contains("name=\"control_id_shr\""));
        // The adjusted copy of the bill template starts out identical to the generated one.
        assertEquals(bill, SqlQuery.queryRows("select bill_template from xt_bills_after_adjust where id = ?", table + "_addBill")[0]);
        String form = Serve.commonGetSheetForModify(request("modul_id", table + "_addModul"))[1];
        assertTrue(form, form.contains("value=\"系统管理员\"")); // the column's default: the current user's name

        // clearing drops the business and its options but keeps the definition
        Serve.userWordDefineClear(request("id", "metawd1"));
        assertEquals("", SqlQuery.queryRows("select table_name from xt_uword_define where id = 'metawd1'")[0]);
        assertEquals("0", SqlQuery.queryRows("select count(*) from xt_uword_define_colume where fid = 'metawd1'")[0]);
        assertEquals(0, SqlQuery.queryRows("select id from xt_option_source where id = ?", option).length);
        assertEquals(0, SqlQuery.queryRows("select id from xt_modul where table_name = ?", table).length);
        assertEquals(0, SqlQuery.queryRows("select table_name from xt_tables where table_name = ?", table).length);

        Serve.userWordDefineDelete(request("id", "metawd1"));
        // Delete removes the definition row that clearing kept.
        assertEquals(0, SqlQuery.queryRows("select id from xt_uword_define where id = 'metawd1'").length);
    }

    @Test
    public void savingAgainKeepsTheCreatedColumns() throws Exception {
        defineWord("metawd3", "metawordc", "<td>[名称]</td><td>[数量]</td><td>[审核人]</td>");
        Serve.getUserWordDefineSet(request("id", "metawd3"));
        String sl = column("metawd3", "数量"), sh = column("metawd3", "审核人");
        Serve.buildUserWordDefine(request("id", "metawd3", "colume_type_" + sl, "2", "item_type_" + sh, "shr"));
        String table = SqlQuery.queryRows("select table_name from xt_uword_define where id = 'metawd3'")[0];
        // the form shows no type or item-type inputs for created columns; saving again keeps them
        Serve.buildUserWordDefine(request("id", "metawd3"));
        // The second save posts no type or item type, yet shbz stays 1 and wus_sl keeps type 2.
        assertEquals("1", SqlQuery.queryRows("select shbz from xt_tables where table_name = ?", table)[0]);
        assertEquals("2", SqlQuery.queryRows("select colume_type from xt_tables_define where table_name = ?"
            + " and colume_name = 'wus_sl'", table)[0]);
    }

    @Test
    public void aColumnNameMayHoldAnApostrophe() throws Exception {
        defineWord("metawd4", "metawordd", "<td>[名称]</td><td>[Tom's]</td>");
        String page = Serve.getUserWordDefineSet(request("id", "metawd4"));
        assertTrue(page, page.contains(">Tom's&nbsp;</td>"));
        // The doubled quote in the SQL literal matches the single apostrophe stored in
        // display_name.
        assertEquals(1, SqlQuery.queryRows("select id from xt_uword_define_colume where fid = 'metawd4' and display_name = 'Tom''s'").length);
    }

    @Test
    public void mistakesAreRefused() throws Exception {
        // An empty id gives an empty page rather than an error.
        assertEquals("", Serve.getUserWordDefineSet(request("id", "")));
        defineWord("metawd2", "metawordb", "");
        assertFails("WORD模板不允许为空", () -> Serve.getUserWordDefineSet(request("id", "metawd2")));
        defineWord("metawd2", "metawordb", "<td>名称：(名称)</td>");
        // Labels in parentheses are not columns, so a template without square brackets is refused.
        assertFails("没有查找出你定义的业务列名称", () -> Serve.getUserWordDefineSet(request("id", "metawd2")));
        defineWord("metawd2", "metawordb", "<td>[名称]</td><td>[名称]</td>");
        // The same label twice is refused by name.
        assertFails("[名称]重复了", () -> Serve.getUserWordDefineSet(request("id", "metawd2")));

        defineWord("metawd2", "metawordb", "<td>[名称]</td><td>[类别]</td><td>[核准人]</td>");
        Serve.getUserWordDefineSet(request("id", "metawd2"));
        String lb = column("metawd2", "类别"), hz = column("metawd2", "核准人");
        // The comma in 甲，乙 is not the ASCII comma used in 甲,乙,丙, so the value is read as one
        // option and refused.
        assertFails("选项内容只有一个", () -> Serve.buildUserWordDefine(
            request("id", "metawd2", "option_value_" + lb, "甲，乙")));
        // A column of item type hzr needs a column of item type shr in the same definition.
        assertFails("有核准时,必须现有审核信息", () -> Serve.buildUserWordDefine(
            request("id", "metawd2", "item_type_" + hz, "hzr")));
        // Both refused builds leave the definition without a table.
        assertEquals("", SqlQuery.queryRows("select table_name from xt_uword_define where id = 'metawd2'")[0]);
    }
}
