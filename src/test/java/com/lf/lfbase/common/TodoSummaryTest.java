package com.lf.lfbase.common;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lf.lfbase.service.Serve;
import com.lf.lfbase.sql.SqlUpdater;

/**
 * The to-do summary. The to-do definitions (xt_dbsx) have no page in the program that writes them, so the
 * test configures two, as an administrator would: one that counts two goods, one that counts none.
 */
public class TodoSummaryTest extends ListJobSupport {
    @Test
    public void summaryCountsEachDefinitionAndLeavesOutEmptyOnes() throws Exception {
        String insert = "insert into xt_dbsx (id, table_name, display_name, filter, name, list_id, modul_id, linkstr) values (?, 'list_goods', '清单', ?, ?, 'list_goods_list', 'list_goods_listModul', ?)";
        SqlUpdater.executeUpdates(new String[] {insert, insert}, new Object[][] {
            {"list_db1", "list_goods.sl>4", "list大数量", "&keyword=x"}, {"list_db2", "list_goods.sl>100", "list超大", ""}});
        String html = Serve.getDaiBanShiXiangResult(request()).replaceAll("\\s+", " ");
        assertTrue(html, html.contains("<a href='/emadmin/jsp/common/list.jsp?modul_id=list_goods_listModul&keyword=x'>查看</a>&nbsp;</td>"));
        assertTrue(html, html.contains("list大数量&nbsp;</td> <td class='list_content_td0'>2&nbsp;</td>"));
        assertFalse(html.contains("list超大"));
        // a session without roles has nothing to do
        session.removeAttribute("userQxz");
        String none = Serve.getDaiBanShiXiangResult(request());
        assertTrue(none.contains("合计:   项") && !none.contains("查看"));
    }
}
