/*
 * Runs the first-use path against the database. For each listed system table, autoCreatBill builds
 * forms, and the add template must contain bill_main_table; then three detail tables are linked to
 * their masters by foreign key. With those forms in place, fr_goods is declared by posting the
 * xt_tables add form with two detail rows, its own forms are generated, and a record is saved
 * through them. Finally, the code-list module must pass the permission check and list its codes.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.sql.SqlQuery;

/**
 * The README's first run on a fresh database: the system tables' seeded declarations generate their forms, a table
 * is then declared through the xt_tables form (with no SQL), and the code list opens under the module id the
 * code-type tree links to.
 */
public class FirstRunTest extends JobSupport {
    /**
     * Each name is run through autoCreatBill in this order; a table whose add template lacks
     * bill_main_table fails with its own name as the message.
     */
    private static final String[] TABLES = {"xt_tables", "xt_tables_define", "xt_yh", "xt_bm", "xt_qxz", "xt_option_group",
        "xt_option_code", "xt_preference", "xt_warn_define", "xt_excel_define", "xt_uword_define", "xt_table_other_relation",
        "xt_popups", "xt_popups_dynamic_filter", "xt_bill_lists", "xt_bill_lists_items", "xt_dbsx", "scan_cpcb", "rs_gz_gzd"};

    @Test
    public void systemFormsDeclareAndGenerateATable() throws Exception {
        for (String t : TABLES) {
            Serve.autoCreatBill(request("tableName", t, "create_update_template", "1"));
            assertTrue(t, Serve.getBillEditTemplate(request("modul_id", t + "_addModul")).contains("bill_main_table"));
        }
        // Each call links a detail table to its master by the named column. The xt_tables link is
        // needed before the insert below, whose detail field names embed both table names.
        Serve.autoCreatSubBill(request("subTableName", "xt_tables_define", "tableName", "xt_tables", "foreignKey", "table_name"));
        Serve.autoCreatSubBill(request("subTableName", "xt_popups_dynamic_filter", "tableName", "xt_popups", "foreignKey", "popup_id"));
        Serve.autoCreatSubBill(request("subTableName", "xt_bill_lists_items", "tableName", "xt_bill_lists", "foreignKey", "bill_lists_id"));

        // Prefix of the detail-row fields inside the xt_tables form. maxcount 2 matches the two
        // indexed rows, suffixed _0 and _1, that follow.
        String sub = "_subarea_sub_xt_tables_xt_tables_define_";
        assertEquals("fr_goods", Serve.billActionInsert(request("_control_bill_id_", "xt_tables_addBill", "table_name", "fr_goods",
            "display_name", "首跑商品", "name_col", "mc", "jlbz", "1", "shbz", "1", sub + "maxcount", "2",
            sub + "display_name_0", "名称", sub + "colume_name_0", "mc", sub + "colume_type_0", "1", sub + "row_index_0", "1",
            sub + "is_add_0", "1", sub + "is_update_0", "1", sub + "is_detail_0", "1", sub + "is_list_0", "1", sub + "enabled_0", "1",
            sub + "display_name_1", "数量", sub + "colume_name_1", "sl", sub + "colume_type_1", "2", sub + "row_index_1", "2",
            sub + "is_add_1", "1", sub + "is_update_1", "1", sub + "is_detail_1", "1", sub + "is_list_1", "1", sub + "enabled_1", "1")));
        // The declaration set shbz to 1, and after generating fr_goods the next line checks that
        // an fr_goods_shenheModul module row exists.
        Serve.autoCreatBill(request("tableName", "fr_goods", "create_update_template", "1"));
        assertEquals("fr_goods_shenheModul", one("select id from xt_modul where id = 'fr_goods_shenheModul'"));
        String id = Serve.billActionInsert(request("_control_bill_id_", "fr_goods_addBill", "mc", "苹果", "sl", "3",
            "lrr", "admin", "lrbm", "100", "lrrq", "2026-01-02"));
        // The number 3 is stored with eight decimal places, and the new row must have shzt 0.
        assertEquals("3.00000000", one("select sl from fr_goods where id = '" + id + "' and mc = '苹果' and shzt = '0'"));

        // Element 1 of getListResult holds the list HTML; it must offer xt_option_code and show a
        // cell of 2020.
        assertTrue(Serve.checkMkQx(request("modul_id", "Bill_List_XT_M146")));
        String codes = Serve.getListResult(request("modul_id", "Bill_List_XT_M146"))[1];
        assertTrue(codes, codes.contains("value=\"xt_option_code\"") && codes.contains(">2020&nbsp;<"));
    }
}
