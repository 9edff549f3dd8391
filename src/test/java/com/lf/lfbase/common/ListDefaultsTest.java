/*
 * Saves a list's default columns and a preset SQL filter on the list_dflt module, then checks the
 * editor page, the refusals for empty or invalid input, and the list page that results.
 * Serve.reloadAll has to run between saving the filter and using it, so the filter editor offers
 * the new item.
 */
package com.lf.lfbase.common;

import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Test;

import com.lf.lfbase.service.Serve;
import com.lf.lfbase.sql.SqlQuery;

/** A list's default columns and its system (preset SQL) filters, on a module of its own. */
public class ListDefaultsTest extends ListJobSupport {
    @Test
    public void defaultItemsAreSavedAndShownAsSelected() throws Exception {
        Map<String, String> d = module("list_dflt");
        String listId = "list_dflt_list";
        // The two selectitem values are saved comma-joined in posted order.
        Serve.saveListDefaultItems(request("id", listId, "selectitem", "list_dflt_list_sl", "selectitem", "list_dflt_list_mc"));
        assertEquals("list_dflt_list_sl,list_dflt_list_mc", SqlQuery.queryRows("select default_items from xt_list where id = ?", listId)[0]);
        String html = Serve.getListDefaultItems(request("id", listId));
        // The chosen select comes after the non-chosen one, so cutting at its name gives the
        // chosen options in order.
        String chosen = html.substring(html.indexOf("name=\"selectitem\""));
        assertTrue(chosen, chosen.indexOf("list_dflt_list_sl") < chosen.indexOf("list_dflt_list_mc") && !chosen.contains("list_dflt_list_rq"));
        // The part between the two select names holds the columns that were not chosen.
        String other = html.substring(html.indexOf("name=\"nonselectitem\""), html.indexOf("name=\"selectitem\""));
        assertTrue(other.contains("list_dflt_list_rq") && !other.contains("list_dflt_list_sl"));
        try {
            Serve.saveListDefaultItems(request("id", listId));
            fail();
        } catch (Exception e) {
            assertEquals("你没有选择默认项目!", e.getMessage());
        }

        insert(d, "大件", "9", "2026-12-01");
        insert(d, "小件", "1", "2026-12-01");
        // default_filter is a condition on the table's columns. Only 大件 has sl above 4.
        Serve.saveListSystemFilter(request("id", listId, "modul_id", d.get("list"), "xxbt", "大数量", "default_filter", "list_dflt.sl>4"));
        String[] item = SqlQuery.queryRows("select id, default_filter from xt_list_filter_item where list_id = ? and item_title = '大数量'", listId);
        assertEquals("list_dflt.sl>4", item[1]);
        try {
            // A condition that names an unknown column is refused, and no filter item is created.
            Serve.saveListSystemFilter(request("id", listId, "modul_id", d.get("list"), "xxbt", "坏", "default_filter", "no_such_col>4"));
            fail();
        } catch (Exception e) {
            assertEquals("你录入的筛选条件不合法！", e.getMessage());
        }
        // once the caches are reloaded the preset filter can be ticked in the filter editor, and then narrows the list
        Serve.reloadAll();
        String form = Serve.getFilterSetTemplateJsp(request("filtertemplateid", listId + "_d", "modul_id", d.get("list")));
        assertTrue(form.contains("name=\"" + item[0] + "\""));
        String template = Serve.saveNewFilterSetTemplate(request("filtertemplateid", listId + "_d", item[0], "1", item[0] + "_row_index", "1"));
        // The preset item's value parameter is its id plus "611". Sending "1" applies it, so only
        // 大件 remains.
        String[] page = Serve.getListResult(request("modul_id", d.get("list"), "is_reopen", "1", "filtertemplateid", template,
            item[0] + "611", "1"));
        assertEquals("1", total(page[1]));
        assertTrue(page[1].contains("大件&nbsp;"));
        // the list shows the default columns, in their order
        String header = page[1].substring(0, page[1].indexOf("</tr>", page[1].indexOf("行号")));
        assertTrue(header, header.indexOf(">数量<") > 0 && header.indexOf(">数量<") < header.indexOf(">名称<") && !header.contains(">日期<"));
    }
}
