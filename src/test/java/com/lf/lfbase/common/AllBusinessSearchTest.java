/*
 * Checks the search over all business tables: a keyword matches a record's detail link, its name
 * and its source table in the HTML, every space-separated word must match the same record, a blank
 * keyword yields empty output, and a missing modul_id throws LFException.
 */
package com.lf.lfbase.common;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lf.lfbase.service.LFException;
import com.lf.lfbase.service.Serve;

/** The search over all business tables the user may list. */
public class AllBusinessSearchTest extends ListJobSupport {
    @Test
    public void keywordFindsTheRecordInItsTable() throws Exception {
        String html = Serve.getAllBusinessTemplate(request("keyword", "香蕉", "modul_id", m.get("list")));
        // Splitting the keyword into words still finds the record, since each word matches on its
        // own.
        assertTrue(html, html.contains("detail.jsp?modul_id=list_goods_detailModul&id=" + ids[1]));
        assertTrue(html.contains("名称：香蕉") && html.contains("来源： 清单商品") && !html.contains("苹果"));
        // every word must match
        assertTrue(Serve.getAllBusinessTemplate(request("keyword", "香 蕉", "modul_id", m.get("list"))).contains("名称：香蕉"));
        // No record holds both words, so the page shows the not-found text.
        assertTrue(Serve.getAllBusinessTemplate(request("keyword", "香蕉 苹果", "modul_id", m.get("list"))).contains("抱歉，没有查询到相关信息!"));
    }

    @Test
    public void blankKeywordOrMissingModuleIsHandled() throws Exception {
        // A keyword of only a space returns an empty page rather than every record.
        assertEquals("", Serve.getAllBusinessTemplate(request("keyword", " ", "modul_id", m.get("list"))));
        try {
            Serve.getAllBusinessTemplate(request("keyword", "香蕉"));
            fail();
        } catch (LFException e) {
            assertEquals("访问的地址未包含正确的参数！", e.getMessage());
        }
    }
}
