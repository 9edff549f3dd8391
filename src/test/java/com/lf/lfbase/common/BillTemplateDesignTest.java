/*
 * Tests the services that edit a generated table's column definitions and its bill templates,
 * checking each result by querying the definition tables directly rather than through the pages.
 * Each test defines its own table (gen_item, gen_itemup, gen_tpl) from COLUMNS, builds its module
 * with ModuleSupport, then calls Serve with request parameters and reads back xt_tables_define,
 * xt_option_code, xt_bill_area_item, xt_bills and xt_bills_after_adjust. Order matters: a column
 * added by saveYwItemAdd is only in the physical table and in the bill areas after autoReCreatBill
 * has run.
 */
package com.lf.lfbase.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.ModuleSupport;
import com.lf.lfbase.service.Serve;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;

/** Editing a table's item definitions and its bill templates. */
public class BillTemplateDesignTest extends JobSupport {
    /**
     * Each row is column name, display title and a type code; all three tests build their tables
     * from it.
     */
    private static final String[][] COLUMNS = {{"mc", "名称", "1"}, {"sl", "数量", "2"}};

    @Test
    public void saveYwItemAddAppendsColumnsWithTheirOwnOptionList() throws Exception {
        ModuleSupport.defineTable("gen_item", "物品", COLUMNS);
        ModuleSupport.createModule(session, "gen_item", false);

        // The assertions below expect the new columns to be named user_bzsm and user_ys, and their
        // definition rows to be keyed as table name plus column name, e.g. gen_item + user_bzsm.
        Serve.saveYwItemAdd(request("id", "gen_item", "display_name", "备注说明", "colume_type", "1"));
        // A comma-separated option_content becomes an option group whose codes follow the entry
        // order: 红, 绿, 蓝 get 0001, 0002, 0003.
        Serve.saveYwItemAdd(request("id", "gen_item", "display_name", "颜色", "colume_type", "2", "option_content", "红,绿,蓝"));
        assertArrayEquals(new String[] {"user_bzsm", "1", "020", "0"}, SqlQuery.queryRows(
            "select colume_name, colume_type, bdxmlx, is_list_filter from xt_tables_define where id = 'gen_itemuser_bzsm'"));
        // The fourth column is the generated option source id, used to find the group; only the
        // first three are compared.
        String[] color = SqlQuery.queryRows("select colume_type, bdxmlx, is_list_filter, item_option_source_id from xt_tables_define where id = 'gen_itemuser_ys'");
        assertArrayEquals(new String[] {"1", "030", "1"}, new String[] {color[0], color[1], color[2]});
        assertArrayEquals(new String[] {"0001", "红", "0002", "绿", "0003", "蓝"}, SqlQuery.queryRows("select code_value, code_title from xt_option_code"
            + " where group_name = (select option_name from xt_option_source where id = '" + color[3] + "') and ischild = '1' order by code_order"));

        // the new columns reach the table and its bills when the module is rebuilt
        Serve.autoReCreatBill(request("tableName", "gen_item"));
        // This insert only succeeds if the rebuild added both columns to the table; 0002 is the
        // code given to 绿.
        SqlUpdater.executeUpdate("insert into gen_item (id, user_bzsm, user_ys) values ('i1', 'x', '0002')");
        assertEquals("user_ys", one("select table_col_name from xt_bill_area_item where area_id = 'gen_item_addBillArea' and table_col_name = 'user_ys'"));

        // Each call must be rejected: an empty title, a title already used (颜色, added above), a
        // one-entry option list (only the message prefix is checked), and a table id with no
        // definition.
        assertEquals("请输入项目名称!", error(() -> Serve.saveYwItemAdd(request("id", "gen_item", "display_name", ""))));
        assertEquals("列名称重复了，请重新命名!", error(() -> Serve.saveYwItemAdd(request("id", "gen_item", "display_name", "颜色"))));
        assertTrue(error(() -> Serve.saveYwItemAdd(request("id", "gen_item", "display_name", "尺寸", "option_content", "大"))).startsWith("下拉列表内容只有一个"));
        assertEquals("系统发生错误，请系统管理员重新启用系统!", error(() -> Serve.saveYwItemAdd(request("id", "gen_nosuch", "display_name", "x"))));
    }

    @Test
    public void saveYwItemUpdateChangesTitlesAndFlagsShownByTheItemPages() throws Exception {
        ModuleSupport.defineTable("gen_itemup", "物品修改", COLUMNS);
        ModuleSupport.createModule(session, "gen_itemup", false);
        // Edit fields are suffixed with the column name, e.g. display_name_sl, and prefilled with
        // the current title.
        String edit = Serve.getYwItemUpdateTemplate(request("id", "gen_itemup"));
        assertTrue(edit.contains("name=\"display_name_sl\"  type=\"text\"  regName =\"项目名称\"  reg = \"_r_\" class=\"input_required\" value=\"数量\""));

        // Only sl's fields are sent; is_hidden_sl is absent, so the row below expects 0 for it.
        Serve.saveYwItemUpdate(request("id", "gen_itemup", "display_name_sl", "件数", "row_index_sl", "5",
            "is_required_sl", "1", "is_required_sum_sl", "1", "finaldefine_sl", "7"));
        assertArrayEquals(new String[] {"件数", "5", "1", "1", "0", "7"}, SqlQuery.queryRows("select display_name, row_index,"
            + " is_required, is_required_sum, is_hidden, finaldefine from xt_tables_define where id = 'gen_itemupsl'"));
        assertEquals("0", one("select is_required from xt_tables_define where id = 'gen_itemupmc'")); // unchecked box clears the flag

        String detail = Serve.getYwItemDetailTemplate(request("id", "gen_itemup"));
        assertTrue(detail.contains("件数") && detail.contains("> 是 &nbsp;"));

        // Renaming sl to 名称 clashes with mc's title; the next check shows the rejected save left
        // sl's title at 件数.
        assertTrue(error(() -> Serve.saveYwItemUpdate(request("id", "gen_itemup", "display_name_sl", "名称"))).contains("[名称]重复了"));
        assertEquals("件数", one("select display_name from xt_tables_define where id = 'gen_itemupsl'"));
    }

    @Test
    public void saveBillTemplatesStoreTheAdjustedLayoutThatRegenerationKeeps() throws Exception {
        ModuleSupport.defineTable("gen_tpl", "样式", COLUMNS);
        ModuleSupport.createModule(session, "gen_tpl", false);

        // The control_id_mc and control_id_sl placeholders mark where each column's control sits
        // in the layout.
        Serve.saveAddBillTemplate(request("id", "gen_tpl", "template", "<p>add control_id_mc control_id_sl</p>"));
        Serve.saveUpdateBillTemplate(request("id", "gen_tpl", "template", "<p>update</p>"));
        Serve.saveDetailBillTemplate(request("id", "gen_tpl", "template", "<p>detail</p>"));
        Serve.savePrintBillTemplate(request("id", "gen_tpl", "template", "<p>print</p>"));
        // Each save writes one adjusted row keyed table + _addBill, _updateBill, _detailBill or
        // _printBill; ordering by id lists them add, detail, print, update.
        assertArrayEquals(new String[] {"gen_tpl_addBill", "<p>add control_id_mc control_id_sl</p>", "gen_tpl_detailBill", "<p>detail</p>",
            "gen_tpl_printBill", "<p>print</p>", "gen_tpl_updateBill", "<p>update</p>"},
            SqlQuery.queryRows("select id, bill_template from xt_bills_after_adjust where id like 'gen_tpl_%' order by id"));
        // Saving also replaces the live template in xt_bills, not just the kept copy.
        assertEquals("<p>print</p>", one("select bill_template from xt_bills where id = 'gen_tpl_printBill'"));

        // a column added later is appended to the kept layout when the module is rebuilt
        Serve.saveYwItemAdd(request("id", "gen_tpl", "display_name", "备注", "colume_type", "1"));
        // With save_old_template set to 1 the adjusted layout is reused, and the later column's
        // control (control_id_user_bz) is appended after it.
        Serve.autoReCreatBill(request("tableName", "gen_tpl", "save_old_template", "1"));
        String add = one("select bill_template from xt_bills where id = 'gen_tpl_addBill'");
        assertTrue(add, add.trim().startsWith("<p>add control_id_mc control_id_sl</p>") && add.contains("control_id_user_bz"));

        // With update_other_template set to 1 one save overwrites all four bills, hence the count
        // of 4.
        Serve.saveDetailBillTemplate(request("id", "gen_tpl", "template", "<p>all</p>", "update_other_template", "1"));
        assertEquals("4", one("select count(*) from xt_bills where id like 'gen_tpl_%Bill' and bill_template = '<p>all</p>'"));
        assertEquals("表样式不存在！", error(() -> Serve.saveAddBillTemplate(request("id", "gen_nosuch", "template", "x"))));
    }
}
