package com.lf.lfbase.common;

import java.util.Map;

import org.junit.Before;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.ModuleSupport;
import com.lf.lfbase.service.Serve;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

/** The list jobs' module: table list_goods (名称, 数量 summed, 日期; audit flag) generated once, with three records. */
public abstract class ListJobSupport extends JobSupport {
    protected static Map<String, String> m;
    protected static String[] ids;

    @Before
    public void goods() throws Exception {
        if (m != null) {
            return;
        }
        m = module("list_goods");
        ids = new String[] {insert(m, "苹果", "3", "2026-11-05"), insert(m, "香蕉", "5", "2026-12-02"),
            insert(m, "橙子", "7", "2026-12-03")};
    }

    /** Defines and generates a goods-like module (with its count) under the given table name. */
    protected Map<String, String> module(String table) throws Exception {
        ModuleSupport.defineTable(table, "清单商品", new String[][] {
            {"mc", "名称", "1"}, {"sl", "数量", "2"}, {"rq", "日期", "3"}}, "shbz");
        SqlUpdater.executeUpdates(new String[] {"update xt_tables_define set is_required_sum = '1' where table_name = ? and colume_name = 'sl'"},
            new Object[][] {{table}});
        return ModuleSupport.createModule(session, table, true);
    }

    /** A new record as the add form posts it (the read-only 录入 fields carry the signed-in admin's values). */
    protected String insert(Map<String, String> mod, String mc, String sl, String rq) throws Exception {
        return Serve.billActionInsert(request("_control_bill_id_", mod.get("addBill"), "modul_id", mod.get("add"),
            "mc", mc, "sl", sl, "rq", rq, "lrbm", "100", "lrr", "admin", "lrrq", WebUtil.today()));
    }

    /** The list page [search form, rows] with a fresh (blank) filter, plus the given parameters. */
    protected String[] list(String... params) throws Exception {
        String[] all = new String[params.length + 6];
        all[0] = "modul_id";
        all[1] = m.get("list");
        all[2] = "is_reopen";
        all[3] = "1";
        all[4] = "filtertemplateid";
        all[5] = m.get("listId") + "_d";
        System.arraycopy(params, 0, all, 6, params.length);
        return Serve.getListResult(request(all));
    }

    /** The number after 共 in a list page's navigation. */
    protected static String total(String rows) {
        return rows.replaceAll("(?s).*list_result_row_count'>(\\d+)<.*", "$1");
    }
}
