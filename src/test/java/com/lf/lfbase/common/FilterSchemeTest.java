/*
 * Runs the filter-template editor and the favourite schemes against the shared list_goods module
 * from ListJobSupport. A template or scheme is saved through its Serve entry point, and then
 * getListResult is called with its id to show that it narrows the three records. The module and
 * its records are static and made once, so a scheme one test saves stays for the others unless
 * that test deletes it.
 */
package com.lf.lfbase.common;

import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Test;

import com.lf.lfbase.ModuleSupport;
import com.lf.lfbase.service.Serve;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;

/** The filter-item editor and the favourite schemes (收藏夹). */
public class FilterSchemeTest extends ListJobSupport {
    @Test
    public void filterItemEditorSavesANewTemplateThatTheListUses() throws Exception {
        // Like list(), this uses the list id plus "_d" as the template the editor starts from.
        String d = m.get("listId") + "_d";
        String form = Serve.getFilterSetTemplateJsp(request("filtertemplateid", d, "modul_id", m.get("list")));
        assertTrue(form.contains("name=\"list_goods_listmc_31\"") && form.contains("name=\"list_goods_listsl_row_index\""));
        // Only the ticked items are kept, ordered by row_index, so sl (1) comes before mc (2). sl
        // posts no type and is stored with 21; mc keeps the posted 31.
        String id = Serve.saveNewFilterSetTemplate(request("filtertemplateid", d,
            "list_goods_listmc", "1", "list_goods_listmc_row_index", "2", "list_goods_listmc_31", "31",
            "list_goods_listsl", "1", "list_goods_listsl_row_index", "1"));
        assertEquals("list_goods_listsl|21|list_goods_listmc|31", String.join("|", SqlQuery.queryRows(
            "select xt_list_filter_item_id, type from xt_list_filter_template_sub where template_id = ? order by row_index", id)));
        // The filter value's parameter name is the item id followed by its type 31 and "1". Only
        // 香蕉 matches, so the total is 1.
        String[] page = Serve.getListResult(request("modul_id", m.get("list"), "is_reopen", "1", "filtertemplateid", id,
            "list_goods_listmc311", "香蕉"));
        assertEquals("1", total(page[1]));
        // The search form shows only the template's items, so the date input is missing.
        assertTrue(page[0].contains("name=\"list_goods_listmc311\"") && !page[0].contains("list_goods_listrq111"));
        // nothing ticked, or no template: no new template
        assertEquals("", Serve.saveNewFilterSetTemplate(request("filtertemplateid", d)));
        assertEquals("", Serve.saveNewFilterSetTemplate(request()));
    }

    @Test
    public void favouriteSchemeIsAddedRenamedAndDeleted() throws Exception {
        // A collection_title on a list request saves the current filter as a scheme with that
        // title.
        list("list_goods_listmc321", "橙", "collection_title", "list橙子");
        // One row of two columns flattens to [id, default_value].
        String[] scheme = SqlQuery.queryRows("select id, default_value from xt_list_filter_scheme where list_id = ? and title = 'list橙子'",
            m.get("listId"));
        assertEquals(2, scheme.length);
        assertTrue(scheme[1], scheme[1].contains("橙"));
        // the saved scheme narrows the list when chosen
        assertEquals("1", total(Serve.getListResult(request("modul_id", m.get("list"), "schemeid", scheme[0]))[1]));
        String[] fav = {"list_id", m.get("listId"), "listjsp", "/emadmin/jsp/common/list.jsp", "modul_id", m.get("list")};
        String form = Serve.getXtListFilterCollectionEditTemplate(request(fav));
        assertTrue(form, form.contains("list橙子"));
        // post the form as shown, with the scheme renamed and moved
        String[] posted = fav;
        // Matches each text input, capturing its value, and each checked radio, capturing its
        // digit. This rebuilds the form's posted fields as the page shows them.
        java.util.regex.Matcher in = java.util.regex.Pattern.compile(
            "name=\"([^\"]+)\"\\s+type=\"(?:text\"\\s+value=\"([^\"]*)\"|radio\"\\s+value=\"(\\d)\"\\s+checked)").matcher(form);
        while (in.find()) {
            String value = in.group(2) != null ? in.group(2) : in.group(3);
            if (in.group(1).equals(scheme[0] + "_title")) value = "list橙";
            if (in.group(1).equals(scheme[0] + "_row_index")) value = "5";
            posted = concat(posted, in.group(1), value);
        }
        // After saving, the returned URL opens the list with its default scheme.
        String url = Serve.xtListFilterCollectionEditSave(request(posted));
        assertTrue(url, url.toLowerCase().endsWith("&schemeid=list_goods_list_d"));
        assertEquals("list橙", SqlQuery.queryRows("select title from xt_list_filter_scheme where id = ?", scheme[0])[0]);
        assertEquals("5", SqlQuery.queryRows("select row_index from xt_list_filter_scheme_user_face where xt_list_filter_scheme_id = ?", scheme[0])[0]);
        // Posting "<id>_delete" = 1 with the same form removes the scheme.
        Serve.xtListFilterCollectionEditSave(request(concat(posted, scheme[0] + "_delete", "1")));
        assertEquals(0, SqlQuery.queryRows("select id from xt_list_filter_scheme where id = ?", scheme[0]).length);
    }

    @Test
    public void favouriteTitleWithAQuoteIsShownWhole() throws Exception {
        // The title contains a double quote.
        list("list_goods_listmc321", "香", "collection_title", "5\" 香蕉");
        String[] fav = {"list_id", m.get("listId"), "listjsp", "/emadmin/jsp/common/list.jsp", "modul_id", m.get("list")};
        String form = Serve.getXtListFilterCollectionEditTemplate(request(fav));
        // the whole title stays in the input, so posting the form back keeps it
        assertTrue(form, form.contains("value=\"5&quot; 香蕉\""));
        // Removes the scheme so that later tests on the shared module do not see it.
        SqlUpdater.executeUpdates(new String[] {"delete xt_list_filter_scheme where title = ?"}, new Object[][] {{"5\" 香蕉"}});
    }

    @Test
    public void presetSchemeLinksHaveTheirTitles() throws Exception {
        String page = Serve.getListResult(request("modul_id", m.get("list")))[0];
        assertTrue(page, page.contains("schemeid=list_goods_list_today' class=\"bill_list_menu_link\">今天</a>")
            && page.contains("schemeid=list_goods_list_wsh' class=\"bill_list_menu_link\">未审核</a>"));
    }

    @Test
    public void auditAndApprovalSchemesNarrowTheList() throws Exception {
        // A separate table with both shbz and hzbz flags, so the audit and approval schemes exist.
        ModuleSupport.defineTable("list_sh", "清单审核", new String[][] {{"mc", "名称", "1"}, {"sl", "数量", "2"}, {"rq", "日期", "3"}}, "shbz", "hzbz");
        Map<String, String> p = ModuleSupport.createModule(session, "list_sh", false);
        String a = insert(p, "甲", "1", "2026-12-01");
        insert(p, "乙", "1", "2026-12-01");
        insert(p, "丙", "1", "2026-12-01");
        // Only record a is audited and then approved, so each "done" scheme counts 1 and each "not
        // done" scheme counts the other 2.
        Serve.Billshenhe(request("modul_id", p.get("shenhe"), "id", a));
        Serve.billHezhun(request("modul_id", p.get("hezhun"), "id", a));
        for (String[] s : new String[][] {{"ysh", "1"}, {"wsh", "2"}, {"yhz", "1"}, {"whz", "2"}}) {
            assertEquals(s[0], s[1], total(Serve.getListResult(request("modul_id", p.get("list"), "schemeid", "list_sh_list_" + s[0]))[1]));
        }
    }

    /**
     * Returns a new array: a followed by b. Neither input is changed.
     */
    private static String[] concat(String[] a, String... b) {
        String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
