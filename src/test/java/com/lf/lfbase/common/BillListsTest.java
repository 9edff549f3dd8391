package com.lf.lfbase.common;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lf.lfbase.service.Serve;
import com.lf.lfbase.sql.SqlUpdater;

/**
 * Job 23: a bill head with its detail lists. The layout (xt_bill_lists and its items) has no page in the program
 * that writes it, so the test configures it as an administrator would: the detail bill of list_goods shows its head
 * and, below it, the goods list read-only.
 */
public class BillListsTest extends ListJobSupport {
    @Test
    public void headAndEmbeddedList() throws Exception {
        SqlUpdater.executeUpdates(new String[] {
            "insert into xt_bill_lists (id, name, modul_id) values ('list_goods_detailBill', '商品与清单', 'list_goods_detailModul')",
            "insert into xt_bill_lists_items (id, bill_lists_id, modul_id, col_names) values ('list_bli1', 'list_goods_detailBill', 'list_goods_listModul', 'mc')"},
            new Object[][] {{}, {}});
        String html = Serve.XtBillListsActiongetTemplate(request("modul_id", m.get("detail"), "id", ids[1]));
        System.out.println("BILLLISTS " + html);
        String head = html.substring(0, html.indexOf("<table width='100%'>"));
        assertTrue(head, head.contains("香蕉") && !head.contains("橙子"));
        String lists = html.substring(html.indexOf("<table width='100%'>"));
        assertTrue(lists, lists.contains("苹果") && lists.contains("香蕉") && lists.contains("橙子") && lists.contains("更多"));
        // a module with no head-and-lists layout shows nothing
        assertEquals("", Serve.XtBillListsActiongetTemplate(request("modul_id", m.get("list"), "id", ids[1])));
    }
}
