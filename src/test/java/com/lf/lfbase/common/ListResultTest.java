/*
 * Drives the list engine through Serve's list calls and checks the HTML it renders against the
 * database it reads. The areas covered are record counts and the sum row, keyword and range
 * filters, an outfilterid handed over from a count page, paging under a user-chosen order,
 * row-link conditions and the condition strings PermissionHelper builds for other callers. Rows
 * and totals are read from element 1 of the returned array, and the print links from element 0.
 * Tests that change an xt_list or xt_modul row call Serve.reloadAll() afterwards so the engine
 * renders from the new definition.
 */
package com.lf.lfbase.common;

import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Test;

import com.lf.lfbase.service.Serve;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;

/** Serve.getListTemplate / getListResult through PermissionHelper (the list query engine). */
public class ListResultTest extends ListJobSupport {
    @Test
    public void listShowsRecordsWithTotalsAndSearchForm() throws Exception {
        String form = Serve.getListTemplate(request("modul_id", m.get("list"), "is_reopen", "1"));
        assertTrue(form, form.contains("name=keyword"));
        String[] page = list();
        assertEquals("3", total(page[1]));
        assertTrue(page[1].contains("苹果&nbsp;") && page[1].contains("香蕉&nbsp;") && page[1].contains("橙子&nbsp;"));
        // Runs of whitespace are collapsed to one space first, so the sum row's markup can be
        // matched as a single string whatever its line breaks; its amount cell shows 15.00 for the
        // three records.
        assertTrue("sum row", page[1].replaceAll("\\s+", " ").contains("总 计</td> <td class='list_result_td10' align='center' nowrap> &nbsp;</td> <td class='list_result_td11' align='right' nowrap> 15.00</td>"));
        // the page's print/export buttons carry the saved query of this page
        String tempSqlId = page[0].replaceAll("(?s).*listprint\\.jsp\\?modul_id=[^&]*&tempSqlId=(\\d+).*", "$1");
        assertTrue(SqlQuery.queryRows("select count(*) from xt_sql_bak where id = ?", tempSqlId)[0].equals("1"));
        // the trial clock has no 000777 row: the list renders and the clock flag is off
        assertEquals(0, SqlQuery.queryRows("select id from xt_option_code where id = '000777'").length);
        assertEquals("0", BillSettings.defaultFlag);
        // lists loaded from now on carry the expired flag: rows keep 详情 but lose 修改 and 删除
        Serve.reloadAll();
        String expired = list()[1];
        assertTrue(expired.contains("detail.jsp?modul_id=list_goods_detailModul&"));
        // Either a modify link or a delete link makes the test fail, so both must be gone while
        // the detail link stays.
        assertFalse(expired.contains("edit.jsp?modul_id=list_goods_modifyModul&") || expired.contains("delete.jsp?"));
    }

    @Test
    public void keywordWordsMustAllMatchAndFilterItemsNarrow() throws Exception {
        assertEquals("1", total(list("keyword", "香蕉")[1]));
        // The keyword is split on spaces and every word must occur in the same record: 苹 and 果
        // both sit in 苹果, but no record holds both 苹 and 蕉.
        assertEquals("1", total(list("keyword", "苹 果")[1]));
        assertEquals("0", total(list("keyword", "苹 蕉")[1]));
        // A keyword holding a quote must still run as a query and matches no record.
        assertEquals("0", total(list("keyword", "x'y")[1]));
        // Quantity range from 4 to 6: only the record with 5 falls inside, so the sum row also
        // shows 5.00.
        String[] range = list("list_goods_listsl211", "4", "list_goods_listsl212", "6");
        assertEquals("1", total(range[1]));
        assertTrue(range[1].contains("香蕉&nbsp;") && !range[1].contains("橙子&nbsp;"));
        assertTrue(range[1].contains("nowrap> 5.00</td>"));
        assertEquals("2", total(list("list_goods_listrq111", "2026-12-01", "list_goods_listrq112", "2026-12-31")[1]));
        // the preset hot link 本人 (lrr = the signed-in user)
        assertEquals("3", total(Serve.getListResult(request("modul_id", m.get("list"), "schemeid", "list_goods_list_xt_myself"))[1]));
    }

    @Test
    public void outFilterFromCountLimitsTheList() throws Exception {
        // Asks the count page for the URL of one group, the date group cut to its first 7
        // characters, and gets back a list URL carrying an outfilterid.
        String url = Serve.getCountListToNormalListUrl(request("modul_id", m.get("count"), "selecttarget",
            "list_goods_t_commontargenum", "selectleftgroup", "list_goods_gd_rq", "userCutValue", "2026-12",
            "userCutLen", "7", "selectheadgroup", ""));
        assertTrue(url, url.startsWith("/emadmin/jsp/common/list.jsp?modul_id=" + m.get("list") + "&outfilterid="));
        // Adding 12 skips the 12 characters of "outfilterid=", so only the id is passed on.
        String[] page = list("outfilterid", url.substring(url.indexOf("outfilterid=") + 12));
        assertEquals("2", total(page[1]));
        assertFalse(page[1].contains("苹果&nbsp;"));
    }

    @Test
    public void pagesFollowTheUserOrderAndTotalAllRows() throws Exception {
        Map<String, String> p = module("list_page");
        // The records are inserted out of order with quantities 1 to 5, so any order seen on the
        // pages comes from the sort and not from insertion.
        for (String[] r : new String[][] {{"丁", "4"}, {"甲", "1"}, {"丙", "3"}, {"乙", "2"}, {"戊", "5"}}) {
            insert(p, r[0], r[1], "2026-12-01");
        }
        // Two rows per page gives three pages for five records, the last holding one.
        SqlUpdater.executeUpdate("update xt_list set displayrowsPerPage = 2 where id = 'list_page_list'");
        Serve.reloadAll();
        String[] base = {"modul_id", p.get("list"), "is_reopen", "1", "filtertemplateid", "list_page_list_d"};
        // the first order on a column is descending
        Serve.getListResult(request(concat(base, "userSelectOrder", "list_page_list_sl")));
        assertEquals("戊丁|丙乙|甲", names(base, "1") + "|" + names(base, "2") + "|" + names(base, "3"));
        String last = Serve.getListResult(request(concat(base, "start_page", "3")))[1];
        assertEquals("5", total(last));
        assertTrue("sum of all pages", last.contains("nowrap> 15.00</td>"));
        // ordering again on the same column turns it round
        Serve.getListResult(request(concat(base, "userSelectOrder", "list_page_list_sl")));
        assertEquals("甲乙", names(base, "1"));
        // A page past the end shows no name cells, so names() returns an empty string.
        assertEquals("", names(base, "4"));
    }

    /**
     * Strips the page down to its name cells. The pattern either matches a name cell followed by a
     * right-aligned cell and keeps its text as $1, or matches any single character, for which the
     * unset $1 inserts nothing. A page with 戊 and 丁 rows therefore becomes 戊丁.
     */
    private String names(String[] base, String page) throws Exception {
        String rows = Serve.getListResult(request(concat(base, "start_page", page)))[1];
        return rows.replaceAll("(?s)<td  nowrap  class='list_result_td\\d\\d'>([^&<]+)&nbsp;</td>\\s*<td  align=right|.", "$1");
    }

    /**
     * Returns a new array with b appended after a; base itself is never changed, so every request
     * starts from the same parameters.
     */
    private static String[] concat(String[] a, String... b) {
        String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    public void rowLinkConditionsTakeTheSignedInUserAndDept() throws Exception {
        // Row 0 limits the detail module to the signed-in user and department placeholders, and
        // row 1 clears the filter again; row 1 is applied in finally so later tests see the module
        // unfiltered.
        String[][] filter = {{"lrr = '<sysuseridvalue>' and lrbm = '<sysbmidvalue>'", m.get("detail")}, {"", m.get("detail")}};
        SqlUpdater.executeUpdates(new String[] {"update xt_modul set filter = ? where id = ?"}, new Object[][] {filter[0]});
        Serve.reloadAll();
        try {
            // A split with limit -1 keeps trailing empty pieces, so the piece count minus one
            // equals the number of detail links: all three rows keep theirs.
            assertEquals(3, list()[1].split("detail\\.jsp\\?modul_id=" + m.get("detail") + "&", -1).length - 1);
        } finally {
            SqlUpdater.executeUpdates(new String[] {"update xt_modul set filter = ? where id = ?"}, new Object[][] {filter[1]});
            Serve.reloadAll();
        }
    }

    @Test
    public void unknownModuleIsRefused() throws Exception {
        try {
            Serve.getListResult(request("modul_id", "list_no_such_modul"));
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("没有找到此列表的描述"));
        }
    }

    @Test
    public void conditionsForOtherCallers() throws Exception {
        // A name with no list behind it gets the neutral condition 1=1, and so does the relation
        // condition for list_goods.
        assertEquals("1=1", PermissionHelper.getListCondition("list_no_table", request()));
        assertEquals("1=1", PermissionHelper.getRelationCondition("list_goods", request()));
        String cond = PermissionHelper.getListCondition("list_goods", request("modul_id", m.get("list")));
        // The returned condition is pasted into a plain count query on list_goods and must select
        // all three records.
        assertEquals("3", SqlQuery.queryRows("select count(*) from list_goods where " + cond)[0]);
    }
}
