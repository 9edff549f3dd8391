/*
 * Drives the module generator in Serve end to end. Each test defines a table through ModuleSupport
 * and then generates, regenerates, joins or deletes its modules. It then reads the xt_ tables and
 * the physical table to see what was written. The expected ids follow the generator's naming
 * rules, such as <table>_<kind>Modul, <table>_List and menu ids made by appending digits to the
 * module's menu id. Each test uses its own gen_ table, so no test needs another's rows. Inserts
 * into the physical tables show which columns the generator created.
 */
package com.lf.lfbase.create;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.ModuleSupport;
import com.lf.lfbase.service.Serve;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;

/** Generating modules from table definitions. */
public class ModuleGenerationTest extends JobSupport {
    /**
     * Name, title and type code for three columns, shared by most tests.
     */
    private static final String[][] GOODS = {{"mc", "名称", "1"}, {"sl", "数量", "2"}, {"rq", "日期", "3"}};

    /**
     * Short form of SqlQuery.queryRows: the values of every selected column and row come back as
     * one flat string array.
     */
    private static String[] rows(String sql) throws Exception {
        return SqlQuery.queryRows(sql);
    }

    /** Adds a column to a table definition the way the designer's item page does. */
    private static void addColumn(String table, String column, String title) throws Exception {
        SqlUpdater.executeUpdate("insert into xt_tables_define (id,table_name,row_index,colume_name,display_name,colume_type,"
            + "is_add,is_update,is_detail,is_list,enabled,bdxmlx) values ('" + table + column + "','" + table + "',50,'"
            + column + "','" + title + "','1','1','1','1','1','1','020')");
    }

    @Test
    public void autoCreatBillMakesBillsListModulesRightsMenuCountAndTable() throws Exception {
        ModuleSupport.defineTable("gen_goods", "商品", GOODS, "shbz");
        // true also asks for the count module. The returned map gives module ids by kind, the menu
        // id and the list id.
        Map<String, String> m = ModuleSupport.createModule(session, "gen_goods", true);

        // Because shbz is on, the kinds include shenhe and qishen as well as list, add, modify,
        // delete, detail and count; each of them must have an admin right.
        for (String kind : new String[] {"list", "add", "modify", "delete", "detail", "shenhe", "qishen", "count"}) {
            assertEquals(kind, "gen_goods_" + kind + "Modul", m.get(kind));
            assertEquals(kind, "1", one("select count(*) from xt_qxz_qx where qxz_id = 'admin' and modul_id = '" + m.get(kind) + "'"));
        }
        assertEquals("4", one("select count(*) from xt_bills where id like 'gen_goods_%Bill'"));
        assertArrayEquals(new String[] {"mc", "sl", "rq"},
            rows("select table_col_name from xt_list_item where list_id = 'gen_goods_List' and table_col_name in ('mc','sl','rq') order by row_index"));
        assertEquals("商品", one("select name from xt_menu_tree where id = '" + m.get("menu") + "'"));
        // Submenus use the menu id plus three digits; menu + 100 opens the list module.
        assertEquals("gen_goods_listModul", one("select modul_id from xt_menu_tree where id = '" + m.get("menu") + "100'"));
        // The count id is the table name plus _c_.
        assertEquals("gen_goods_c_", one("select id from xt_count where id = 'gen_goods_c_'"));
        // the physical table has the defined columns and those of the flags (jlbz, shbz)
        SqlUpdater.executeUpdate("insert into gen_goods (id, mc, sl, rq, lrr, shzt) values ('g1', '苹果', 2, '2026-01-02', 'admin', '0')");
        assertEquals("苹果", one("select mc from gen_goods where id = 'g1'"));
    }

    @Test
    public void autoCreatBillRefusesBrokenDefinitions() throws Exception {
        ModuleSupport.defineTable("gen_badname", "坏名称", GOODS);
        // Pointing name_col at a column that is not defined makes generation stop with this
        // message.
        SqlUpdater.executeUpdate("update xt_tables set name_col = 'nosuch' where table_name = 'gen_badname'");
        assertEquals("名称字段在表定义中不存在！", error(() -> ModuleSupport.createModule(session, "gen_badname", false)));

        // lrr is a column the generator adds itself, as the insert in the first test shows, so
        // defining it again is refused.
        ModuleSupport.defineTable("gen_reserved", "占用", new String[][] {{"mc", "名称", "1"}, {"lrr", "录入人", "1"}});
        assertTrue(error(() -> ModuleSupport.createModule(session, "gen_reserved", false)).contains("已经被占用"));
        // Neither refused table left a module row.
        assertEquals("0", one("select count(*) from xt_modul where table_name in ('gen_badname', 'gen_reserved')"));
        assertEquals("需要建立的表单不存在", error(() -> ModuleSupport.createModule(session, "gen_nosuch", false)));
    }

    @Test
    public void autoCreatBillFollowsEveryFlagAndTheGivenMenuAndRegenerationKeepsTheBatchMenus() throws Exception {
        ModuleSupport.defineTable("gen_flags", "标志", GOODS, "shbz", "jzbz", "hzbz", "gbbz", "enabled_control", "ywybz");
        // Menu 968 is created so that 968500 has a parent; 967500 is refused with 必须存在 because no
        // menu 967 exists.
        SqlUpdater.executeUpdate("insert into xt_menu_tree (id, name, modul_id) values ('968', '自定义', '')");
        assertTrue(error(() -> Serve.autoCreatBill(request("tableName", "gen_flags", "create_update_template", "1", "menu_id", "967500"))).contains("必须存在"));
        Serve.autoCreatBill(request("tableName", "gen_flags", "create_update_template", "1", "menu_id", "968500"));

        Map<String, String> m = ModuleSupport.modules("gen_flags");
        // Each of these eight module kinds exists only because of the flags passed to defineTable.
        for (String kind : new String[] {"jizhang", "quxiaojizhang", "hezhun", "quxiaohezhun", "guanbi", "quxiaoguanbi", "jinyong", "qiyong"}) {
            assertTrue(kind, m.containsKey(kind));
        }
        // The given menu_id is used as it is, not replaced by a generated one.
        assertEquals("968500", m.get("menu"));
        // Batch menus sit under the menu id + 160: first the folder, then its entries, in id
        // order.
        String batchMenus = "select name from xt_menu_tree where id like '968500160%' order by id";
        String[] batch = rows(batchMenus);
        assertArrayEquals(new String[] {"批量处理", "批量记账", "批量取消记账", "批量审核", "批量取消审核", "批量核准", "批量取消核准", "批量关闭", "批量取消关闭"}, batch);
        // The insert shows that the flag columns ywbm_id, ywy_id, jzzt, hzzt, gbzt and enabled
        // exist.
        SqlUpdater.executeUpdate("insert into gen_flags (id, mc, ywbm_id, ywy_id, jzzt, hzzt, gbzt, enabled) values ('f1', 'a', '100', 'admin', '0', '0', '0', '1')");

        // Regenerating with save_old_template leaves the nine batch menus with the same names in
        // the same order.
        Serve.autoReCreatBill(request("tableName", "gen_flags", "save_old_template", "1"));
        assertArrayEquals(batch, rows(batchMenus));
    }

    @Test
    public void autoReCreatBillAddsNewColumnsAndKeepsAdjustedTemplatesOnlyWhenAsked() throws Exception {
        ModuleSupport.defineTable("gen_re", "重建", GOODS);
        ModuleSupport.createModule(session, "gen_re", false);
        // A hand-adjusted add bill template is kept in xt_bills_after_adjust under the bill id.
        SqlUpdater.executeUpdate("insert into xt_bills_after_adjust (id, bill_template) values ('gen_re_addBill', '<b>mine</b>')");
        addColumn("gen_re", "bz", "备注");

        // With save_old_template=1 the adjusted row stays, while bz is added to the physical table
        // and to the add bill's area.
        Serve.autoReCreatBill(request("tableName", "gen_re", "save_old_template", "1"));
        SqlUpdater.executeUpdate("insert into gen_re (id, mc, bz) values ('r1', 'a', 'note')");
        assertEquals("note", one("select bz from gen_re where id = 'r1'"));
        assertEquals("bz", one("select table_col_name from xt_bill_area_item where area_id = 'gen_re_addBillArea' and table_col_name = 'bz'"));
        assertEquals("1", one("select count(*) from xt_bills_after_adjust where id = 'gen_re_addBill'"));

        // Without the flag, the adjusted template is discarded.
        Serve.autoReCreatBill(request("tableName", "gen_re"));
        assertEquals("0", one("select count(*) from xt_bills_after_adjust where id = 'gen_re_addBill'"));
    }

    @Test
    public void autoReCreatMultiBillRegeneratesEachTableAndNamesTheOnesThatFail() throws Exception {
        ModuleSupport.defineTable("gen_ma", "多甲", GOODS);
        ModuleSupport.defineTable("gen_mb", "多乙", GOODS);
        ModuleSupport.createModule(session, "gen_ma", false);
        ModuleSupport.createModule(session, "gen_mb", false);
        ModuleSupport.defineTable("gen_mc", "未生成", GOODS); // defined, never generated: no bills to rebuild
        addColumn("gen_ma", "bz", "备注");
        addColumn("gen_mb", "bz", "备注");

        // Takes a SQL query that yields table names; the thrown message names only the tables that
        // could not be rebuilt.
        String message = error(() -> Serve.autoReCreatMultiBill("select table_name from xt_tables where table_name in ('gen_ma','gen_mb','gen_mc')"));
        assertTrue(message, message.contains("gen_mc") && !message.contains("gen_ma") && !message.contains("gen_mb"));
        // gen_mc's failure did not keep gen_ma and gen_mb from getting bz in their add bills.
        assertEquals("2", one("select count(*) from xt_bill_area_item where area_id in ('gen_ma_addBillArea','gen_mb_addBillArea') and table_col_name = 'bz'"));
        // The insert shows that bz reached the physical table too.
        SqlUpdater.executeUpdate("insert into gen_mb (id, bz) values ('b1', 'x')");
    }

    @Test
    public void autoCreatSubBillAndAutoCreatSubAttachMainJoinTheDetailTable() throws Exception {
        ModuleSupport.defineTable("gen_order", "订单", GOODS);
        Map<String, String> m = ModuleSupport.createModule(session, "gen_order", true);
        ModuleSupport.defineTable("gen_order_sub", "订单明细", new String[][] {
            {"sp", "商品", "1"}, {"fid", "订单", "1"}, {"je", "金额", "2"}});

        // foreignKey names the sub table's column that holds the main record's id.
        Serve.autoCreatSubBill(request("subTableName", "gen_order_sub", "tableName", "gen_order", "foreignKey", "fid"));
        assertArrayEquals(new String[] {"gen_order", "gen_order_sub", "fid"},
            rows("select main_table_name, sub_table_name, sub_table_col_name from xt_table_relation where sub_table_name = 'gen_order_sub'"));
        // Four sub areas of type 1 are made for the detail table, and the count list's table_names
        // gains the sub table.
        assertEquals("4", one("select count(*) from xt_bill_area where table_name = 'gen_order_sub' and area_type = '1'"));
        assertTrue(one("select table_names from xt_list where id = 'gen_order_for_count_List'").contains("gen_order_sub"));
        SqlUpdater.executeUpdate("insert into gen_order_sub (id, fid, sp, je) values ('s1', 'o1', '梨', 5)");
        // rebuilding the main module puts the detail table back into its bills
        Serve.autoReCreatBill(request("tableName", "gen_order"));
        assertEquals("4", one("select count(*) from xt_bill_area where table_name = 'gen_order_sub' and area_type = '1'"));
        // The relation is not doubled, and the add bill's template holds the sub area control
        // named control_subarea_sub_<main>_<sub>.
        assertEquals("1", one("select count(*) from xt_table_relation where sub_table_name = 'gen_order_sub'"));
        assertTrue(one("select bill_template from xt_bills where id = 'gen_order_addBill'").contains("control_subarea_sub_gen_order_gen_order_sub"));

        // the sub table's amount is summed into a new main column hjje
        SqlUpdater.executeUpdate("update xt_tables_define set upload_main_col_name = 'hjje', upload_main_col_title = '合计金额',"
            + " upload_main_col_type = '2' where id = 'gen_order_subje'");
        // The define row gen_order_subje (table plus column) carries the main column's name, title
        // and type. autoCreatSubAttachMain adds hjje to the main list and links the sub area's je
        // item to it.
        Serve.autoCreatSubAttachMain(request("tableName", "gen_order", "subTableName", "gen_order_sub"));
        assertEquals("合计金额", one("select item_title from xt_list_item where list_id = '" + m.get("listId") + "' and table_col_name = 'hjje'"));
        assertEquals("hjje", one("select upload_main_col_name from xt_bill_area_item where area_id = 'sub_gen_order_gen_order_sub' and table_col_name = 'je'"));
        // The insert shows that hjje was added to the physical main table.
        SqlUpdater.executeUpdate("insert into gen_order (id, mc, hjje) values ('o1', 'a', 5)");
    }

    @Test
    public void creatAllBatchShenPiAndJiZhangAddsBatchModulesForFlagsTurnedOnLater() throws Exception {
        ModuleSupport.defineTable("gen_batch", "批量", GOODS);
        Map<String, String> m = ModuleSupport.createModule(session, "gen_batch", false);
        // The flags are switched on only after generation, so the batch modules must come from
        // creatAllBatchShenPiAndJiZhang.
        SqlUpdater.executeUpdate("update xt_tables set shbz = '1', jzbz = '1' where table_name = 'gen_batch'");

        Serve.creatAllBatchShenPiAndJiZhang();
        // Batch bill ids are the table name plus _pjz and _ps, listed in id order.
        assertArrayEquals(new String[] {"gen_batch_pjz", "gen_batch_ps"}, rows("select id from xt_batch_bill where table_name = 'gen_batch' order by id"));
        // Menu + 160140 and menu + 160130: the 160 folder, then three more digits for each batch
        // module.
        assertEquals("gen_batch_psp_Modul", one("select modul_id from xt_menu_tree where id = '" + m.get("menu") + "160140'"));
        assertEquals("gen_batch_pjzp_Modul", one("select modul_id from xt_menu_tree where id = '" + m.get("menu") + "160130'"));
        assertTrue(Serve.getXtMenuString("admin").contains("gen_batch_pjzp_Modul")); // under a 批量处理 folder written as generation does
        assertEquals("1", one("select count(*) from xt_qxz_qx where qxz_id = 'admin' and modul_id = 'gen_batch_psp_Modul'"));
    }

    @Test
    public void createOtherRelateToMainTableShowsTheReferencedRecordInTheLists() throws Exception {
        ModuleSupport.defineTable("gen_kh", "客户", new String[][] {{"mc", "客户名称", "1"}, {"dh", "电话", "1"}});
        ModuleSupport.createModule(session, "gen_kh", false);
        ModuleSupport.defineTable("gen_dd", "客户订单", new String[][] {{"dh", "单号", "1"}, {"kh_id", "客户", "1"}});
        ModuleSupport.createModule(session, "gen_dd", false);
        // Owner gen_kh, column kh_id, target gen_dd: each gen_dd record refers to a gen_kh record
        // through kh_id and shows its mc.
        SqlUpdater.executeUpdate("insert into xt_table_other_relation (id, owner_table, column_name, target_tables, modul_id, title,"
            + " column_names, option_source_id) values ('gen_kh', 'gen_kh', 'kh_id', 'gen_dd', 'gen_kh_detailModul', '客户', 'mc', '')");

        // Afterwards gen_dd's list also reads gen_kh, joined on kh_id, with gen_kh columns among
        // its items.
        Serve.createOtherRelateToMainTable();
        assertTrue(one("select table_names from xt_list where id = 'gen_dd_List'").contains("gen_kh"));
        assertEquals("kh_id", one("select main_col_name from xt_table_relation where main_table_name = 'gen_dd' and sub_table_name = 'gen_kh'"));
        assertTrue(rows("select table_col_name from xt_list_item where list_id = 'gen_dd_List' and table_name = 'gen_kh'").length > 0);
    }

    @Test
    public void createTableColumeNameFillsBlankColumnNamesFromTheTitlesPinyin() throws Exception {
        // The column name is blank, so the definition id is just the table name, gen_py, because
        // ids are the table plus the column.
        ModuleSupport.defineTable("gen_py", "拼音", new String[][] {{"mc", "名称", "1"}, {"", "商品名称", "1"}});
        // Only blank names are filled: 商品名称 becomes spmc, the lower-case initials of its pinyin,
        // while mc is kept.
        Serve.createTableColumeName();
        assertEquals("spmc", one("select colume_name from xt_tables_define where id = 'gen_py'"));
        assertEquals("mc", one("select colume_name from xt_tables_define where id = 'gen_pymc'"));
    }

    @Test
    public void xtRefreshAutoKeyWordsRebuildsTheSearchTextFromTheRecord() throws Exception {
        ModuleSupport.defineTable("gen_kw", "关键字", GOODS, "autokeyword");
        SqlUpdater.executeUpdate("update xt_tables_define set is_pyzj = '1' where id = 'gen_kwmc'"); // search by pinyin initials
        ModuleSupport.createModule(session, "gen_kw", false);
        // billActionInsert saves through the add bill named by _control_bill_id_ and returns the
        // new id; autokeyword is filled on this path.
        String id = Serve.billActionInsert(request("_control_bill_id_", "gen_kw_addBill", "mc", "苹果", "sl", "3",
            "rq", "2026-01-02", "lrr", "admin", "lrbm", "100", "lrrq", "2026-01-02"));
        // Pinyin initials are stored upper case after a comma: 苹果 gives ,PG.
        assertTrue(one("select autokeyword from gen_kw where id = '" + id + "'").contains(",PG"));
        // A direct SQL update leaves autokeyword unchanged, so only the refresh can change it.
        SqlUpdater.executeUpdate("update gen_kw set mc = '香蕉' where id = '" + id + "'");

        Serve.XtRefreshAutoKeyWords();
        String keyword = one("select autokeyword from gen_kw where id = '" + id + "'");
        // The refresh rebuilds the text from the current mc: ,XJ is added and the old ,PG is gone.
        assertTrue(keyword, keyword.contains(",XJ") && !keyword.contains(",PG"));
    }

    @Test
    public void xtRefreshAutoKeyWordsFillsARecordWithoutSearchText() throws Exception {
        ModuleSupport.defineTable("gen_kwn", "关键字空", GOODS, "autokeyword");
        SqlUpdater.executeUpdate("update xt_tables_define set is_pyzj = '1' where id = 'gen_kwnmc'");
        ModuleSupport.createModule(session, "gen_kwn", false);
        // A null autokeyword is filled as well, not only outdated ones.
        SqlUpdater.executeUpdate("insert into gen_kwn (id, mc, sl, autokeyword) values ('n1', '香蕉', 1, null)");

        Serve.XtRefreshAutoKeyWords();
        String keyword = one("select autokeyword from gen_kwn where id = 'n1'");
        assertTrue(keyword, keyword.contains(",XJ"));
    }

    @Test
    public void creatBillFromJspWritesTheScriptFileWithoutTouchingTheDatabase() throws Exception {
        ModuleSupport.defineTable("gen_file", "脚本", GOODS);
        // The script file lands in the working directory with a name starting c:gen_file; earlier
        // files are removed so that exactly one is found.
        for (File old : new File(".").listFiles((d, n) -> n.startsWith("c:gen_file"))) {
            old.delete();
        }
        // The third argument is added after the table name in the bill ids, giving
        // gen_file_copy_addBill.
        Serve.creatBillFromJsp("gen_file", "900", "_copy");
        File[] files = new File(".").listFiles((d, n) -> n.startsWith("c:gen_file"));
        assertEquals(1, files.length);
        String script = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        files[0].delete();
        assertTrue(script.contains("gen_file_copy_addBill"));
        // Only the script is written; no bill rows are stored.
        assertEquals("0", one("select count(*) from xt_bills where id like 'gen_file%'"));
    }
}
