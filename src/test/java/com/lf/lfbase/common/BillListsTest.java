package com.lf.lfbase.common;

import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Test;

import com.lf.lfbase.ModuleSupport;
import com.lf.lfbase.service.Serve;
import com.lf.lfbase.sql.SqlUpdater;

/**
 * A bill head with its detail lists. The layout (xt_bill_lists and its items) is saved through its own form,
 * generated from the seeded declarations as the README's first run does, keyed by the bill it belongs to: the order's
 * detail bill shows the order and, below it, the list of its lines (a detail table made with Serve.autoCreatSubBill).
 */
public class BillListsTest extends ListJobSupport {
    @Test
    public void headAndItsDetailLines() throws Exception {
        ModuleSupport.defineTable("list_ord", "清单订单", new String[][] {{"mc", "名称", "1"}});
        Map<String, String> o = ModuleSupport.createModule(session, "list_ord", false);
        ModuleSupport.defineTable("list_ord_sub", "清单订单明细", new String[][] {{"sp", "商品", "1"}, {"fid", "订单", "1"}, {"je", "金额", "2"}});
        Map<String, String> s = ModuleSupport.createModule(session, "list_ord_sub", false);
        Serve.autoCreatSubBill(request("subTableName", "list_ord_sub", "tableName", "list_ord", "foreignKey", "fid"));
        String sub = "_subarea_sub_list_ord_list_ord_sub_";
        String first = Serve.billActionInsert(request("_control_bill_id_", o.get("addBill"), "modul_id", o.get("add"), "mc", "一号单",
            "lrbm", "100", "lrr", "admin", sub + "maxcount", "2", sub + "sp_0", "梨", sub + "je_0", "6", sub + "sp_1", "桃", sub + "je_1", "7"));
        Serve.billActionInsert(request("_control_bill_id_", o.get("addBill"), "modul_id", o.get("add"), "mc", "二号单",
            "lrbm", "100", "lrr", "admin", sub + "maxcount", "1", sub + "sp_0", "枣", sub + "je_0", "8"));
        ModuleSupport.createModule(session, "xt_bill_lists", false);
        ModuleSupport.createModule(session, "xt_bill_lists_items", false);
        Serve.autoCreatSubBill(request("subTableName", "xt_bill_lists_items", "tableName", "xt_bill_lists", "foreignKey", "bill_lists_id"));
        String items = "_subarea_sub_xt_bill_lists_xt_bill_lists_items_";
        assertEquals("list_ord_detailBill", Serve.billActionInsert(request("_control_bill_id_", "xt_bill_lists_addBill",
            "id", "list_ord_detailBill", "name", "订单与明细", "modul_id", "list_ord_detailModul", items + "maxcount", "1",
            items + "modul_id_0", s.get("list"), items + "col_names_0", "sp")));

        // opened from the order list's row link, which carries the order as the main record
        String html = Serve.XtBillListsActiongetTemplate(request("modul_id", o.get("detail"), "id", first, "_mainCN", "list_ord", "_mainID", first));
        String head = html.substring(0, html.indexOf("<table width='100%'>"));
        assertTrue(head, head.contains("一号单") && !head.contains("二号单"));
        String lines = html.substring(html.indexOf("<table width='100%'>"));
        assertTrue(lines, lines.contains("梨&nbsp;") && lines.contains("桃&nbsp;") && !lines.contains("枣") && lines.contains("更多"));
        assertEquals("list_ord_sub.fid='" + first + "'", PermissionHelper.getRelationCondition("list_ord_sub",
            request("_mainCN", "list_ord", "_mainID", first)));
        // a module with no head-and-lists layout shows nothing
        assertEquals("", Serve.XtBillListsActiongetTemplate(request("modul_id", o.get("list"), "id", first)));
    }

    @Test
    public void aFileColumnOfTheLinesShowsItsDownloadLink() throws Exception {
        ModuleSupport.defineTable("list_att", "清单附件单", new String[][] {{"mc", "名称", "1"}});
        Map<String, String> o = ModuleSupport.createModule(session, "list_att", false);
        ModuleSupport.defineTable("list_att_sub", "清单附件明细", new String[][] {{"fj", "附件", "1"}, {"fid", "单据", "1"}});
        Map<String, String> s = ModuleSupport.createModule(session, "list_att_sub", false);
        Serve.autoCreatSubBill(request("subTableName", "list_att_sub", "tableName", "list_att", "foreignKey", "fid"));
        String sub = "_subarea_sub_list_att_list_att_sub_";
        String id = Serve.billActionInsert(request("_control_bill_id_", o.get("addBill"), "modul_id", o.get("add"), "mc", "一号单",
            "lrbm", "100", "lrr", "admin", sub + "maxcount", "1", sub + "fj_0", "2026121701.txt"));
        ModuleSupport.createModule(session, "xt_bill_lists", false);
        ModuleSupport.createModule(session, "xt_bill_lists_items", false);
        Serve.autoCreatSubBill(request("subTableName", "xt_bill_lists_items", "tableName", "xt_bill_lists", "foreignKey", "bill_lists_id"));
        String items = "_subarea_sub_xt_bill_lists_xt_bill_lists_items_";
        Serve.billActionInsert(request("_control_bill_id_", "xt_bill_lists_addBill", "id", "list_att_detailBill", "name", "附件单与明细",
            "modul_id", "list_att_detailModul", items + "maxcount", "1", items + "modul_id_0", s.get("list"), items + "col_names_0", "fj"));
        // the list designer made the lines' column a file (item type 080): its value is the stored file's name, with no title after a |
        SqlUpdater.executeUpdates(new String[] {"update xt_list_item set item_type = '080' where table_name = 'list_att_sub' and table_col_name = 'fj'"},
            new Object[][] {{}});
        Serve.reloadAll();
        String html = Serve.XtBillListsActiongetTemplate(request("modul_id", o.get("detail"), "id", id, "_mainCN", "list_att", "_mainID", id));
        assertTrue(html, html.contains("<a href=\"/upload/2026121701.txt\">2026121701.txt"));
    }
}
