/*
 * Checks copying one bill into another, red bills that negate a source, and the related-bill view.
 * The module setup runs once per class run, guarded by the static so: it defines a source and a
 * target table, writes a copy rule and a red rule on the source, then reloads. Each test creates
 * orders through the add form with order() and posts the copy or red form back with filled.
 */
package com.lf.lfbase.common;

import static com.lf.lfbase.common.BillFormJobsTest.filled;
import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.ModuleSupport;
import com.lf.lfbase.service.Serve;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;

/** Copy a bill into another (and red bills), and the related bills of a bill. */
public class BillCopyJobsTest extends JobSupport {
    static Map<String, String> so;
    /**
     * Module ids of the copy and red rules written in the setup, used directly as modul_id.
     */
    static final String COPY = "bill_so_bill_out_m", RED = "BCM_bill_so";

    @Before
    public void modules() throws Exception {
        // so is static, so the tables, copy rule and red rule are set up by the first test only
        // and reused after that.
        if (so == null) {
            ModuleSupport.defineTable("bill_so", "比尔订单", new String[][] {{"mc", "名称", "1"}, {"sl", "数量", "2"}}, "czbz", "shbz");
            SqlUpdater.executeUpdate("update xt_tables_define set is_required_sum = '1' where id = 'bill_sosl'"); // 数量合计
            so = ModuleSupport.createModule(session, "bill_so", false);
            ModuleSupport.defineTable("bill_out", "比尔出库", new String[][] {{"bt", "标题", "1"}, {"cksl", "出库数量", "2"}}, "czbz", "shbz");
            ModuleSupport.createModule(session, "bill_out", false);
            // Columns map by position: mc to bt, sl to cksl, the literal 'bill_so' to czbm and id
            // to cz_id; bill_so.sl>0 limits which orders can be copied.
            Serve.creatBillCopy("bill_so", "mc,sl,'bill_so',id", "", "", "bill_so.sl>0", "bill_out", "bt,cksl,czbm,cz_id", "", "", "参照订单");
            // The red rule fills sl with -1*sl, so an order of 6 opens a red form showing -6.00.
            Serve.creatBillRed("bill_so", "-1*sl,mc", "", "", "sl,mc", "");
            // Runs after the copy and red rules are written and before any test uses COPY or RED.
            Serve.reloadAll();
        }
    }

    /**
     * Inserts an order as a page does: opens the add form, fills mc and sl, and posts every field
     * back.
     */
    String order(String mc, String sl) throws Exception {
        String[] form = Serve.commonGetSheetForModify(request("modul_id", so.get("add")));
        return Serve.billActionInsert(request(filled(form[1], "mc", mc, "sl", sl)));
    }

    @Test
    public void copyListOffersOnlySourcesPassingTheRuleFilter() throws Exception {
        String a = order("复制甲", "5"), b = order("复制乙", "0");
        String list = Serve.getCopyListResult(request("modul_id", COPY, "keyword", "复制"))[1];
        assertTrue(list, list.contains("bill_copy_add.jsp?modul_id=" + COPY + "&id=" + a + "'>参照订单</a>"));
        // The order with sl 0 fails the rule filter, so it gets no copy link even though its name
        // matches the keyword.
        assertFalse(list.contains("id=" + b + "'"));
    }

    @Test
    public void copiedFormIsSavedAsTheTargetBill() throws Exception {
        String a = order("订单一", "5");
        String[] form = Serve.getCopySheetForModify(request("modul_id", COPY, "id", a));
        assertTrue(form[1], form[1].contains("name=\"bt\"  type=\"text\" regName =\"标题\"  reg = \"_r_\" value=\"订单一\""));
        assertTrue(form[1].contains("value=\"5.00\"") && form[1].contains("比尔出库登记"));
        String out = Serve.billCopyActionInsert(request(filled(form[1], "cksl", "4")));
        // The copied title comes from mc, cksl keeps the edited 4 rather than the source 5, and
        // czbm/cz_id point back at the source order.
        assertArrayEquals(new String[] {"订单一", "4.00000000", "bill_so", a},
            SqlQuery.queryRows("select bt,cksl,czbm,cz_id from bill_out where id = '" + out + "'"));
        // Without an id the copy form is empty, and posting with a module that is not a copy rule
        // saves nothing and returns "".
        assertArrayEquals(new String[] {null, null}, Serve.getCopySheetForModify(request("modul_id", COPY)));
        assertEquals("", Serve.billCopyActionInsert(request("modul_id", so.get("add"), "bt", "x")));
    }

    @Test
    public void redBillNegatesTheSourceAndStampsIt() throws Exception {
        String a = order("订单红", "6");
        String[] red = Serve.getCopySheetForModify(request("modul_id", RED, "id", a));
        assertEquals("", red[0]);
        assertTrue(red[1], red[1].contains("stamp_hongzi.gif") && red[1].contains("value=\"-6.00\""));
        try {
            // Posting sl back as 6 makes the red bill positive, which the save rejects with the
            // message checked below.
            Serve.billCopyActionInsert(request(filled(red[1], "sl", "6", "czbm", "bill_so", "cz_id", a, "czhxzd", "czhxzd")));
            fail("positive red bill saved");
        } catch (Exception e) {
            assertEquals("在回冲的红字单据中，比尔订单的数量不允许大于0；", e.getMessage());
        }
        String r = Serve.billCopyActionInsert(request(filled(red[1], "czbm", "bill_so", "cz_id", a, "czhxzd", "czhxzd")));
        assertArrayEquals(new String[] {"订单红", "-6.00000000", "bill_so", a}, SqlQuery.queryRows("select mc,sl,czbm,cz_id from bill_so where id = '" + r + "'"));
        // Saving the red bill marks the source order's czhxzd as 1.
        assertEquals("1", SqlQuery.queryRows("select czhxzd from bill_so where id = '" + a + "'")[0]);
    }

    @Test
    public void relatedBillsListTheChainBothWays() throws Exception {
        String a = order("订单关联", "2");
        String[] form = Serve.getCopySheetForModify(request("modul_id", COPY, "id", a));
        String out = Serve.billCopyActionInsert(request(filled(form[1])));
        String html = Serve.getBillRelateTemplate(request("table", "bill_so", "id", a));
        // The chain counts two bills, the order and its copy, whether viewed from the order or
        // from the copy.
        assertTrue(html, html.contains("比尔订单订单关联  相关单据查询") && html.contains("合计: 2 条记录"));
        assertTrue(html.contains("modul_id=bill_out_detailModul&id=" + out + "'"));
        String back = Serve.getBillRelateTemplate(request("table", "bill_out", "id", out));
        assertTrue(back, back.contains("modul_id=bill_so_detailModul&id=" + a + "'") && back.contains("合计: 2 条记录"));
        try {
            Serve.getBillRelateTemplate(request("table", "bill_none", "id", a));
            fail("unknown table");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("不存在"));
        }
    }
}
