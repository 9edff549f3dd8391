package com.lf.lfbase;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.service.Serve;

/**
 * Makes a business module the way the program does: the table is declared in xt_tables/xt_tables_define (as the
 * table designer pages and CustomExcelService.saveDefine write them), then Serve.autoCreatBill generates the bills,
 * list, modules, menu, count and the physical table.
 * <pre>
 *   ModuleSupport.defineTable("me_goods", "商品", new String[][] {
 *       {"mc", "名称", "1"}, {"sl", "数量", "2"}, {"rq", "日期", "3"}}, "shbz", "jzbz");
 *   Map&lt;String,String&gt; m = ModuleSupport.createModule(session, "me_goods", true);
 * </pre>
 * Column rows are {colume_name, display_name, colume_type[, item_option_source_id]}; colume_type is a
 * xt_inneroption_code 'sqlserverdatatype' code: 1 text(200), 2 number, 3 date, 4 long text, 6 int. The first
 * column is name_col, the first date column (else lrrq) date_col; jlbz (lrr/lrrq/lrbm) is always on. Flags are
 * xt_tables flag columns set to '1' (shbz audit, jzbz post, hzbz approve, gbbz close, enabled_control, ywybz ...).
 * <p>
 * createModule returns the xt_modul ids found for the table, keyed by kind: "list", "add", "modify", "detail",
 * "delete", "printBill", "listPrint", "listExportExcel", "shenhe", "jizhang", ... ("count" when a count was made),
 * plus "table", "listId" (= table+"_List"), "addBill" (= table+"_addBill"), "updateBill", "detailBill",
 * "printBill_id", "count_id" (= table+"_c_") and "menu" (the menu folder id). How the other jobs use them:
 * <ul>
 * <li>new record: Serve.billActionInsert(request("bill_id", m.get("addBill"), "modul_id", m.get("add"), column
 *     values as "control_id_"+column ...)) — see BillService for the exact parameters it reads;</li>
 * <li>edit: Serve.commonGetSheetForModify / billActionUpdate with bill_id = m.get("updateBill"), modul_id =
 *     m.get("modify"), id = record id;</li>
 * <li>list: Serve.getListTemplate / getListResult with list_id = m.get("listId"), modul_id = m.get("list");</li>
 * <li>detail: Serve.getBillDetailTemplate with bill_id = m.get("detailBill"), modul_id = m.get("detail");</li>
 * <li>count: Serve.getCountResult with id = m.get("count_id"), modul_id = m.get("count").</li>
 * </ul>
 */
public final class ModuleSupport {
    private ModuleSupport() {
    }

    /** Writes the xt_tables row and one xt_tables_define row per column (see the class comment). */
    public static void defineTable(String table, String title, String[][] columns, String... flags) throws Exception {
        String dateCol = "lrrq";
        for (String[] c : columns) {
            if ("3".equals(c[2])) {
                dateCol = c[0];
                break;
            }
        }
        StringBuilder cols = new StringBuilder("id,table_name,display_name,jlbz,name_col,date_col,type");
        StringBuilder vals = new StringBuilder("?,?,?,'1',?,?,''");
        for (String f : flags) {
            cols.append(',').append(f);
            vals.append(",'1'");
        }
        SqlUpdater.executeUpdate("delete xt_tables where table_name = ?", table);
        SqlUpdater.executeUpdate("delete xt_tables_define where table_name = ?", table);
        SqlUpdater.executeUpdate("insert into xt_tables (" + cols + ") values (" + vals + ")",
            table, table, title, columns[0][0], dateCol);
        for (int i = 0; i < columns.length; i++) {
            String[] c = columns[i];
            String option = c.length > 3 ? c[3] : "";
            SqlUpdater.executeUpdate("insert into xt_tables_define (id,table_name,row_index,colume_name,display_name,"
                + "colume_type,is_required,is_unique,is_index,is_primary,is_readonly,is_hidden,item_option_source_id,"
                + "is_add,is_update,is_detail,is_list,is_list_keyword_item,is_list_filter,is_list_order,enabled,"
                + "bdxmlx,decimal_num) values (?,?,?,?,?,?,?,'0','0','0','0','0',?,'1','1','1','1',?,'1','1','1',?,?)",
                table + c[0], table, String.valueOf(i + 1), c[0], c[1], c[2], i == 0 ? "1" : "0", option,
                "1".equals(c[2]) ? "1" : "0", "3".equals(c[2]) ? "130" : option.isEmpty() ? "020" : "030",
                "2".equals(c[2]) ? "2" : "0");
        }
    }

    /**
     * Serve.autoCreatBill on the defined table (bills and list always; count when withCount), in the given
     * signed-in session; returns the module ids (see the class comment).
     */
    public static Map<String, String> createModule(MockHttpSession session, String table, boolean withCount)
            throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(session.getServletContext());
        request.setSession(session);
        request.addParameter("tableName", table);
        request.addParameter("create_update_template", "1");
        if (withCount) {
            request.addParameter("create_count_template", "1");
        }
        Serve.autoCreatBill(request);
        return modules(table);
    }

    /** The xt_modul ids of a generated table keyed by kind (see the class comment). */
    public static Map<String, String> modules(String table) throws Exception {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("table", table);
        String[] ids = SqlQuery.queryRows("select id from xt_modul where id like '" + table + "%Modul'");
        for (String id : ids) {
            String kind = id.substring(table.length()).replaceFirst("^_", "").replaceFirst("Modul$", "");
            m.put(kind, id);
        }
        m.put("listId", table + "_List");
        m.put("addBill", table + "_addBill");
        m.put("updateBill", table + "_updateBill");
        m.put("detailBill", table + "_detailBill");
        m.put("printBill_id", table + "_printBill");
        m.put("count_id", table + "_c_");
        String[] menu = SqlQuery.queryRows("select id from xt_menu_tree where modul_id = '" + table + "_listModul'");
        if (menu.length > 0) {
            m.put("menu", menu[0].substring(0, menu[0].length() - 3));
        }
        return m;
    }
}
