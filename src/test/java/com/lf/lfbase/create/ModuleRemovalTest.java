/*
 * Checks that the delete services remove what generation wrote and nothing more. Helpers define
 * and generate a two-column table and can join a detail table to it. Each test then deletes by
 * table name, counts the rows left in the xt_ tables by id or prefix, and asks view_table_type
 * whether the physical table still exists. Modules of other tables, one of them with a name that
 * shares a prefix, are made alongside to show they are left alone.
 */
package com.lf.lfbase.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.ModuleSupport;
import com.lf.lfbase.service.Serve;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;

/** Removing generated modules. */
public class ModuleRemovalTest extends JobSupport {
    /**
     * Two columns, so each definition has exactly two define rows; the multi-delete tests count
     * them.
     */
    private static final String[][] COLUMNS = {{"mc", "名称", "1"}, {"sl", "数量", "2"}};

    private static boolean tableExists(String table) throws Exception {
        // One row in view_table_type with the table's name means the physical table exists.
        return SqlQuery.queryRows("select name from view_table_type where name = '" + table + "'").length == 1;
    }

    private Map<String, String> module(String table, boolean withCount) throws Exception {
        // The title is 删 plus the table name; the multi-delete page shows it.
        ModuleSupport.defineTable(table, "删" + table, COLUMNS);
        return ModuleSupport.createModule(session, table, withCount);
    }

    /** Joins a detail table to the module: its count then reads the tables '<table>,<table>_sub'. */
    private void attachDetail(String table) throws Exception {
        // fid holds the main record's id.
        ModuleSupport.defineTable(table + "_sub", "明细", new String[][] {{"sp", "商品", "1"}, {"fid", "主表", "1"}});
        Serve.autoCreatSubBill(request("subTableName", table + "_sub", "tableName", table, "foreignKey", "fid"));
    }

    @Test
    public void autoDeleteBillRemovesModulesMenuRightsAndOptionallyTheTable() throws Exception {
        Map<String, String> m = module("gen_del", true);
        attachDetail("gen_del");
        module("gen_keep", false);
        SqlUpdater.executeUpdate("insert into gen_keep (id, mc) values ('k1', 'a')");

        // drop_main_table=1 drops the physical table as well.
        Serve.autoDeleteBill(request("tableName", "gen_del", "drop_main_table", "1"));
        assertEquals("0", one("select count(*) from xt_modul where table_name = 'gen_del'"));
        assertEquals("0", one("select count(*) from xt_bills where id like 'gen_del_%'"));
        assertEquals("0", one("select count(*) from xt_list where id like 'gen_del_%'"));
        assertEquals("0", one("select count(*) from xt_count where id = 'gen_del_c_'"));
        assertEquals("0", one("select count(*) from xt_qxz_qx where modul_id like 'gen_del_%'"));
        // The LIKE on the menu id removes the whole subtree, submenus included.
        assertEquals("0", one("select count(*) from xt_menu_tree where id like '" + m.get("menu") + "%'"));
        assertTrue(!tableExists("gen_del"));
        assertEquals("1", one("select count(*) from xt_tables where table_name = 'gen_del'")); // the definition stays

        // without drop_main_table the data stay; a blank table name does nothing
        Serve.autoDeleteBill(request("tableName", "gen_keep"));
        assertEquals("0", one("select count(*) from xt_modul where table_name = 'gen_keep'"));
        assertEquals("a", one("select mc from gen_keep where id = 'k1'"));
        Serve.autoDeleteBill(request("tableName", ""));
    }

    @Test
    public void autoDeleteBillRemovesTheRightsAndMenuFoldersOfTheBatchModules() throws Exception {
        ModuleSupport.defineTable("gen_delb", "删批量", COLUMNS, "shbz", "jzbz");
        Map<String, String> m = ModuleSupport.createModule(session, "gen_delb", false);
        // With shbz and jzbz on, batch modules with their own rights and a 160 menu folder are
        // generated, and these must go too.
        Serve.autoDeleteBill(request("tableName", "gen_delb"));
        assertEquals("0", one("select count(*) from xt_qxz_qx where modul_id like 'gen_delb_%'"));
        assertEquals("0", one("select count(*) from xt_menu_tree where id like '" + m.get("menu") + "%'")); // <menu> and <menu>160 too
    }

    @Test
    public void autoDeleteBillLeavesTheBatchBillsOfATableItsNamePrefixes() throws Exception {
        ModuleSupport.defineTable("gen_dp", "删前缀", COLUMNS, "shbz");
        ModuleSupport.createModule(session, "gen_dp", false);
        ModuleSupport.defineTable("gen_dpx", "删前缀x", COLUMNS, "shbz");
        ModuleSupport.createModule(session, "gen_dpx", false);
        // gen_dp is a prefix of gen_dpx; the count taken before the deletion is compared after it.
        String batches = one("select count(*) from xt_batch_bill where table_name = 'gen_dpx'");
        assertTrue(!"0".equals(batches));

        Serve.autoDeleteBill(request("tableName", "gen_dp"));
        assertEquals("0", one("select count(*) from xt_batch_bill where table_name = 'gen_dp'"));
        // Batch bills are matched by the exact table name, so gen_dpx keeps all of them.
        assertEquals(batches, one("select count(*) from xt_batch_bill where table_name = 'gen_dpx'"));
    }

    @Test
    public void multiModuleDeletePageListsTablesAndDropsTheCheckedOnes() throws Exception {
        module("gen_md1", false);
        module("gen_md2", false);

        String html = Serve.getMulityModulDeleteTemplate(request());
        // split with -1 keeps trailing empty parts, so parts minus one is the number of <tr>:
        // 'a<tr>b<tr>' gives 3 parts and 2 rows.
        int rowsShown = html.split("<tr>", -1).length - 1;
        // The page shows as many rows as getMulityModulDeleteLine reports.
        assertEquals(Serve.getMulityModulDeleteLine(), String.valueOf(rowsShown));
        assertTrue(html.contains("value=\"gen_md1\"  >删gen_md1") && html.contains("name=\"delete_define_"));

        // lc is the row count, and rows are read by index as mid_i and delete_define_i. Row 1 has
        // no mid_1 and is passed over; delete_define_i=1 removes the definition as well.
        Serve.MultyModulDelete(request("lc", "3", "mid_0", "gen_md1", "delete_define_0", "1",
            "mid_2", "gen_md2", "delete_define_2", "0"));
        assertTrue(!tableExists("gen_md1") && !tableExists("gen_md2"));
        assertEquals("0", one("select count(*) from xt_modul where table_name in ('gen_md1', 'gen_md2')"));
        assertEquals("0", one("select count(*) from xt_tables_define where table_name = 'gen_md1'"));
        // gen_md2 keeps both define rows because its delete_define is 0.
        assertEquals("2", one("select count(*) from xt_tables_define where table_name = 'gen_md2'"));
        // Once its definition is gone, gen_md1 is no longer offered on the page.
        assertTrue(!Serve.getMulityModulDeleteTemplate(request()).contains("value=\"gen_md1\""));
    }

    @Test
    public void multiModuleDeleteDropsACheckedTableWithoutADefinitionChoice() throws Exception {
        module("gen_md3", false);
        // With no delete_define the table is dropped and its definition kept.
        Serve.MultyModulDelete(request("lc", "1", "mid_0", "gen_md3"));
        assertTrue(!tableExists("gen_md3"));
        assertEquals("2", one("select count(*) from xt_tables_define where table_name = 'gen_md3'"));
    }

    @Test
    public void deleteCountRemovesOnlyTheCountOfTheNamedTables() throws Exception {
        Map<String, String> m = module("gen_cnt", true);
        attachDetail("gen_cnt");
        module("gen_cnt2", true);

        // The names are passed quoted, as an SQL in-list.
        Serve.deleteCount("'gen_cnt'");
        assertEquals("0", one("select count(*) from xt_count where id = 'gen_cnt_c_'"));
        assertEquals("0", one("select count(*) from xt_count_group where count_id = 'gen_cnt_c_'"));
        assertEquals("0", one("select count(*) from xt_modul where id = 'gen_cnt_countModul'"));
        assertEquals("0", one("select count(*) from xt_qxz_qx where modul_id = 'gen_cnt_countModul'"));
        // The count's menu is menu + 800.
        assertEquals("0", one("select count(*) from xt_menu_tree where id = '" + m.get("menu") + "800'"));
        // The list module and gen_cnt2's count remain.
        assertEquals("1", one("select count(*) from xt_modul where id = 'gen_cnt_listModul'"));
        assertEquals("1", one("select count(*) from xt_count where id = 'gen_cnt2_c_'"));
    }
}
