package com.lf.lfbase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.service.Serve;

/**
 * Makes a business module the way the program does: the table is declared in xt_tables/xt_tables_define (the rows
 * the table designer writes, cf. CustomExcelService.saveDefine), then Serve.autoCreatBill generates the bills, list,
 * modules, admin rights, menu, count and the physical table.
 * <pre>
 *   ModuleSupport.defineTable("me_goods", "商品", new String[][] {
 *       {"mc", "名称", "1"}, {"sl", "数量", "2"}, {"rq", "日期", "3"}}, "shbz");
 *   Map&lt;String, String&gt; m = ModuleSupport.createModule(session, "me_goods", true);
 * </pre>
 * Column rows are {colume_name, display_name, colume_type[, item_option_source_id]}; colume_type is a
 * 'sqlserverdatatype' code: 1 text(200), 2 number, 3 date, 4 long text, 6 int. The first column is name_col and
 * required; the first date column (else lrrq) is date_col. jlbz is always on (lrbm/lrr/lrrq columns). Flags are
 * further xt_tables flag columns set to '1': shbz (audit: shr/shrq/shzt), jzbz (post), hzbz (approve), gbbz (close),
 * enabled_control, ywybz ... A primary key column "id" is added by the generator.
 * <p>
 * The map holds the xt_modul ids made for the table, keyed by the part between the table name and "Modul":
 * "list", "add", "modify", "delete", "detail", "printBill", "listPrint", "listExportExcel", with flags "shenhe",
 * "qishen", "jizhang", "quxiaojizhang", ..., batch "psp_"..., and "count" when withCount; plus "table", the bill ids
 * "addBill" (table_addBill), "updateBill", "detailBill", "printBill_id", the list id "listId" (table_List), the count
 * id "count_id" (table_c_) and "menu" (the menu folder id). Calling the jobs on the module:
 * <ul>
 * <li>insert: Serve.billActionInsert(request("_control_bill_id_", m.get("addBill"), "mc", "苹果", "sl", "3",
 *     "lrr", "admin", "lrbm", "100", "lrrq", "2026-01-02")) returns the new id. Send lrr/lrbm/lrrq as the add form does
 *     (the form resolves their defaults getuserid/getuserbm/getdate; unsent they are saved literally).</li>
 * <li>update: Serve.billActionUpdate(request("_control_bill_id_", m.get("updateBill"), "lfbaseprimarykey", id,
 *     columns ...)); open forms: getBillEditTemplate / commonGetSheetForModify, getBillDetailTemplate (id).</li>
 * <li>list: Serve.getListTemplate / getListResult(request("modul_id", m.get("list"))).</li>
 * <li>count: Serve.getCountResult with the count module m.get("count") / count id m.get("count_id").</li>
 * </ul>
 * Use table names unique to your test class (prefix them with your name): all tests share one database.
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
        List<String> sql = new ArrayList<>();
        List<Object[]> params = new ArrayList<>();
        sql.add("delete xt_tables where table_name = ?");
        params.add(new Object[] {table});
        sql.add("delete xt_tables_define where table_name = ?");
        params.add(new Object[] {table});
        sql.add("insert into xt_tables (" + cols + ") values (" + vals + ")");
        params.add(new Object[] {table, table, title, columns[0][0], dateCol});
        for (int i = 0; i < columns.length; i++) {
            String[] c = columns[i];
            String option = c.length > 3 ? c[3] : "";
            sql.add("insert into xt_tables_define (id,table_name,row_index,colume_name,display_name,"
                + "colume_type,is_required,is_unique,is_index,is_primary,is_readonly,is_hidden,item_option_source_id,"
                + "is_add,is_update,is_detail,is_list,is_list_keyword_item,is_list_filter,is_list_order,enabled,"
                + "bdxmlx,decimal_num) values (?,?,?,?,?,?,?,'0','0','0','0','0',?,'1','1','1','1',?,'1','1','1',?,?)");
            params.add(new Object[] {table + c[0], table, String.valueOf(i + 1), c[0], c[1], c[2], i == 0 ? "1" : "0", option,
                "1".equals(c[2]) ? "1" : "0", "3".equals(c[2]) ? "130" : option.isEmpty() ? "020" : "030",
                "2".equals(c[2]) ? "2" : "0"});
        }
        SqlUpdater.executeUpdates(sql.toArray(new String[0]), params.toArray(new Object[0][]));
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
