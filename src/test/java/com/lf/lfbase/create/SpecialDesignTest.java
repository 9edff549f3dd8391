/*
 * Builds a generated module once and makes special designs from it: a filtered list, an edit bill
 * for chosen items, and a renamed count copy. Each design is saved through Serve and then checked
 * by reading back the xt_ metadata rows, the admin right row and the cached bill objects. A
 * script-only count is also written to a file. The module's ids sit in a static map filled by the
 * first @Before call, so every test works on the same module and sees rows that earlier tests may
 * have added.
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

import org.junit.Before;
import org.junit.Test;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.ModuleSupport;
import com.lf.lfbase.common.ObjectCache;
import com.lf.lfbase.service.Serve;
import com.lf.lfbase.sql.SqlQuery;

/** Special lists, special update bills and special counts made from a generated module. */
public class SpecialDesignTest extends JobSupport {
    /**
     * Ids returned by ModuleSupport.createModule, read through keys such as listId, updateBill,
     * detail, detailBill, menu and count_id; static so it outlives the per-test instances JUnit
     * creates.
     */
    private static Map<String, String> m;

    @Before
    public void module() throws Exception {
        // Only the first test defines the table and creates the module; later tests reuse it,
        // because creating it again would clash with rows already written.
        if (m == null) {
            // Three columns mc, sl and rq; each row's third value is passed on as is.
            ModuleSupport.defineTable("gen_sp", "特殊", new String[][] {{"mc", "名称", "1"}, {"sl", "数量", "2"}, {"rq", "日期", "3"}});
            m = ModuleSupport.createModule(session, "gen_sp", true);
        }
    }

    private static String item(String list, String column) throws Exception {
        // Looks up the list item id for one column of a list; the values are pasted into the SQL
        // text, so neither may hold a quote.
        return one("select id from xt_list_item where list_id = '" + list + "' and table_col_name = '" + column + "'");
    }

    @Test
    public void saveSpecialListMakesAFilteredListWithItsModuleMenuAndRight() throws Exception {
        String page = Serve.createSpecialListTemplate(request("id", m.get("listId")));
        String mc = item(m.get("listId"), "mc");
        String sl = item(m.get("listId"), "sl");
        // The template page must carry the source list id and offer the sl item as an option under
        // its display name.
        assertTrue(page.contains("value=\"" + m.get("listId") + "\"") && page.contains("<option value=\"" + sl + "\" >数量</option>"));

        // Menu ids grow in three-character segments, so "300" adds one child under the module's
        // menu; the "1001" case below is refused because 4 is not a multiple of 3.
        String menu = m.get("menu") + "300";
        // selectitem repeats to choose two items, mc and sl; rq is not chosen.
        Serve.saveSpecialList(request("list_id", m.get("listId"), "list_name", "big", "list_title", "大数量商品",
            "menu_id", menu, "menu_name", "大数量", "default_filter", "gen_sp.sl > 5", "selectitem", mc, "selectitem", sl,
            "selectdefaultitem", mc));
        // The new list is reached by following menu to module, then module to its display bill id.
        String modul = one("select modul_id from xt_menu_tree where id = '" + menu + "'");
        String list = one("select display_bill_id from xt_modul where id = '" + modul + "'");
        assertArrayEquals(new String[] {"大数量商品", "gen_sp.sl > 5"}, SqlQuery.queryRows("select list_title, default_filter from xt_list where id = '" + list + "'"));
        assertEquals("/emadmin/jsp/common/list.jsp", one("select link_addr from xt_modul where id = '" + modul + "'"));
        assertEquals("1", one("select count(*) from xt_qxz_qx where qxz_id = 'admin' and modul_id = '" + modul + "'"));
        // A chosen item stays visible ("0"), while the unchosen rq is saved hidden ("1").
        assertEquals("0", one("select is_hidden from xt_list_item where list_id = '" + list + "' and table_col_name = 'sl'"));
        assertEquals("1", one("select is_hidden from xt_list_item where list_id = '" + list + "' and table_col_name = 'rq'"));
        // Saving a special list also stores one special DB script named after the list title.
        assertEquals("1", one("select count(*) from xt_business_special_db_script where name = '大数量商品'"));

        // An empty list id and a bad menu id length each end in a message rather than a partial
        // save.
        assertEquals("列表不存在！", error(() -> Serve.saveSpecialList(request("list_id", ""))));
        assertEquals("菜单编号的长度应该是3的倍数", error(() -> Serve.saveSpecialList(request("list_id", m.get("listId"), "menu_id", "1001"))));
    }

    @Test
    public void saveSpecialUpdateMakesAnEditBillForChosenItemsHungOnTheDetail() throws Exception {
        String page = Serve.createSpecialUpdateTemplate(request("id", m.get("updateBill")));
        // The page text is passed as the assertion message, so a failure shows the whole page.
        assertTrue(page, page.contains(m.get("updateBill")));
        // Item ids come from the update bill's area, gen_sp_updateBillArea, not from the list
        // items.
        String mc = one("select id from xt_bill_area_item where area_id = 'gen_sp_updateBillArea' and table_col_name = 'mc'");
        String sl = one("select id from xt_bill_area_item where area_id = 'gen_sp_updateBillArea' and table_col_name = 'sl'");

        // mc is carried over read-only, sl is editable, and the new module is hung on the detail
        // bill.
        Serve.saveSpecialUpdate(request("bill_id", m.get("updateBill"), "bill_name", "qty", "bill_title", "改数量",
            "readonly_title", "代入项", "update_title", "修改项", "selectreadonlyitem", mc, "selectupdateitem", sl,
            "selectputplace", m.get("detail")));
        // The new module is found through its link to the detail bill and its display name, which
        // is the bill title.
        String modul = one("select modul_id from xt_bill_modul_define where bill_id = '" + m.get("detailBill") + "' and modul_display_name = '改数量'");
        String[] mod = SqlQuery.queryRows("select modul_name, link_addr, display_bill_id from xt_modul where id = '" + modul + "'");
        assertEquals("改数量", mod[0]);
        assertEquals("/emadmin/jsp/common/edit.jsp", mod[1]);
        String template = one("select bill_template from xt_bills where id = '" + mod[2] + "'");
        // The copied template shows the read-only title and controls for both chosen items, but
        // none for rq.
        assertTrue(template, template.contains("代入项") && template.contains("name=\"control_id_mc\"") && template.contains("name=\"control_id_sl\"")
            && !template.contains("control_id_rq"));
        assertEquals("1", one("select count(*) from xt_qxz_qx where qxz_id = 'admin' and modul_id = '" + modul + "'"));
        assertEquals("gen_sp", ObjectCache.get(mod[2]).mainArea.tableName); // the copy has its own main area
        assertEquals(m.get("updateBill"), ObjectCache.get(m.get("updateBill")).billId); // and the original keeps its

        // Leaving out selectputplace fails with the message about a missing place to hang the
        // module.
        assertEquals("新建的模块没有挂接的位置！", error(() -> Serve.saveSpecialUpdate(request("bill_id", m.get("updateBill"), "bill_name", "x"))));
        assertEquals("表单不存在！", error(() -> Serve.saveSpecialUpdate(request("bill_id", ""))));
    }

    @Test
    public void saveSpecialUpdateTakesANameWithAnApostrophe() throws Exception {
        String sl = one("select id from xt_bill_area_item where area_id = 'gen_sp_updateBillArea' and table_col_name = 'sl'");
        Serve.saveSpecialUpdate(request("bill_id", m.get("updateBill"), "bill_name", "o'qty", "bill_title", "改数量",
            "update_title", "修改项", "selectupdateitem", sl, "selectputplace", m.get("detail")));
        // The new bill id is the source bill id, "__", then bill_name, so the apostrophe ends up
        // inside the id.
        String bill = m.get("updateBill") + "__o'qty";
        // The quote is doubled to fit in the SQL literal; the stored bill_name is the table name,
        // "_", then the given name.
        assertEquals("gen_sp_o'qty", one("select bill_name from xt_bills where id = '" + bill.replace("'", "''") + "'"));
        // The cached copy resolves by the id that holds the apostrophe and points its main area
        // back at it.
        assertEquals(bill, ObjectCache.get(bill).mainArea.billId);
    }

    @Test
    public void saveCreateAddOtherCountCopiesTheCountUnderANewName() throws Exception {
        String page = Serve.createOtherCountTemplate(request("id", m.get("count_id")));
        // The template keeps the source count id in a hidden field, so the save below knows which
        // count to copy.
        assertTrue(page.contains("name=\"count_id\"  type=\"hidden\"  value=\"" + m.get("count_id") + "\""));

        String menu = m.get("menu") + "810";
        Serve.saveCreateAddOtherCount(request("menu_id", menu, "count_name", "day", "count_title", "按日统计", "menu_name", "日统计",
            "count_id", m.get("count_id"), "selecttarget", "gen_sp_t_commontargenum", "selectleftgroup", "gen_sp_gd_rq", "limitNum", "0"));
        // The copy's id is the source id plus "_" plus count_name; the chosen target and left
        // group ids get the same "_day" suffix.
        String id = m.get("count_id") + "_day";
        assertArrayEquals(new String[] {"按日统计", "gen_sp_t_commontargenum_day", "gen_sp_gd_rq_day"},
            SqlQuery.queryRows("select count_title, default_target_ids, default_left_groups from xt_count where id = '" + id + "'"));
        // Group rows are copied one for one, so both counts have the same number of groups.
        assertEquals(one("select count(*) from xt_count_group where count_id = '" + m.get("count_id") + "'"),
            one("select count(*) from xt_count_group where count_id = '" + id + "'"));
        // The menu entry points at a module named after the new count id with "_countModul".
        assertEquals(id + "_countModul", one("select modul_id from xt_menu_tree where id = '" + menu + "'"));
        assertEquals("1", one("select count(*) from xt_qxz_qx where qxz_id = 'admin' and modul_id = '" + id + "_countModul'"));

        // Menu 999300 sits under a parent that does not exist, and the message says it must exist.
        assertTrue(error(() -> Serve.saveCreateAddOtherCount(request("menu_id", "999300", "count_id", m.get("count_id")))).contains("必须存在"));
    }

    @Test
    public void creatCountWritesTheCountScriptFileOnly() throws Exception {
        String menu = m.get("menu") + "820";
        // Table gen_sp, then column names and flags passed as is; "_file" becomes part of the
        // module id and of the file name.
        Serve.creatCount("gen_sp", "rq", "sl", "", "lrbm", "1", "_file", menu);
        // The file name is "count_" plus the table name plus the suffix.
        File file = new File("c:count_gen_sp_file");
        String script = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The file is deleted before any assertion, so a failing check does not leave it behind.
        file.delete();
        assertTrue(script, script.contains("insert into xt_menu_tree (id,name,modul_id) values('" + menu + "','特殊统计','gen_sp_file_countModul')"));
        // Only the script is written: the module row it describes is not inserted.
        assertEquals("0", one("select count(*) from xt_modul where id = 'gen_sp_file_countModul'"));

        // lrbm is accepted as the default left group above, but mc is refused, and the message
        // names it.
        assertTrue(error(() -> Serve.creatCount("gen_sp", "rq", "sl", "", "mc", "1", "_bad", menu)).equals("默认的左侧统计分类错误：mc"));
    }
}
