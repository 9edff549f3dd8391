/*
 * Checks print and Excel export of a queried list. Each list page embeds a tempSqlId in its print
 * link, and that id selects the saved query for the print and export calls. One query is filtered
 * by keyword and one is unfiltered, and both run on the three shared list_goods records. excel
 * reads the workbook back with jxl as one string per row.
 */
package com.lf.lfbase.common;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import com.lf.lfbase.service.Serve;

import jxl.Sheet;
import jxl.Workbook;

/** Print and Excel export of the list the user just queried (by its tempSqlId). */
public class ListExportTest extends ListJobSupport {
    @Test
    public void printAndExportTheQueriedRows() throws Exception {
        // The keyword has a trailing space and still finds only 香蕉.
        String[] page = list("keyword", "香蕉 ");
        // Keeps just the digits after tempSqlId= in the print link. If nothing matches, the whole
        // page is left unchanged.
        String tmp = page[0].replaceAll("(?s).*listprint\\.jsp\\?modul_id=[^&]*&tempSqlId=(\\d+).*", "$1");
        String print = m.get("listPrint");
        String links = Serve.getPrintListIndexResult(request("modul_id", print, "tempSqlId", tmp));
        assertTrue(links, links.contains("current_list_print.jsp?modul_id=" + print + "&tempSqlId=" + tmp)
            && links.contains("all_list_print.jsp?modul_id=" + print + "&tempSqlId=" + tmp));
        String xls = m.get("listExportExcel");
        links = Serve.getListExportExcelIndexResult(request("modul_id", xls, "tempSqlId", tmp));
        assertTrue(links, links.contains("all_export_execel.jsp?modul_id=" + xls + "&tempSqlId=" + tmp));

        // Carriage returns are removed so that each value can be matched between plain newlines.
        // The quantity 5 prints as 5.00.
        String current = Serve.currentListPrint(request("modul_id", print, "tempSqlId", tmp)).replace("\r", "");
        assertTrue(current.contains("\n香蕉\n") && current.contains("\n5.00\n") && !current.contains("苹果"));
        String all = Serve.allListPrint(request("modul_id", print, "tempSqlId", tmp)).replace("\r", "");
        assertTrue(all.contains("\n香蕉\n") && !all.contains("橙子"));

        // the whole list (no keyword) to Excel: the file opens and holds a header and the three rows
        page = list();
        tmp = page[0].replaceAll("(?s).*listprint\\.jsp\\?modul_id=[^&]*&tempSqlId=(\\d+).*", "$1");
        List<String> rows = excel(true, tmp);
        assertEquals(rows.toString(), "清单商品查询", rows.get(0));
        // Blank cells are dropped, so the header lists only the columns that have titles.
        assertEquals("行号|名称|数量|日期|录入人|录入日期", rows.get(1));
        // The sheet title row, the header and the three records.
        assertEquals(5, rows.size());
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.contains("苹果|3")));
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.contains("橙子|7")));
        List<String> allRows = excel(false, tmp);
        // The all-rows export must hold each of the three records in exactly one row.
        assertEquals(rows.toString() + allRows, 3, allRows.stream().filter(r -> r.matches(".*(苹果|香蕉|橙子).*")).count());
    }

    @Test
    public void unknownQueryGivesNothing() throws Exception {
        // An unknown tempSqlId gives an empty print and an empty export body.
        assertEquals("", Serve.currentListPrint(request("modul_id", m.get("listPrint"), "tempSqlId", "list-none")));
        MockHttpServletResponse response = new MockHttpServletResponse();
        Serve.currentExportExcel(request("modul_id", m.get("listExportExcel"), "tempSqlId", "list-none"), response);
        assertEquals(0, response.getContentAsByteArray().length);
    }

    /**
     * Each row joins its non-blank trimmed cells with "|", so column positions are lost and an
     * all-blank row becomes "".
     */
    private List<String> excel(boolean currentPage, String tmp) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        if (currentPage) {
            Serve.currentExportExcel(request("modul_id", m.get("listExportExcel"), "tempSqlId", tmp), response);
        } else {
            Serve.AllExportExcel(request("modul_id", m.get("listExportExcel"), "tempSqlId", tmp), response);
        }
        Workbook book = Workbook.getWorkbook(new ByteArrayInputStream(response.getContentAsByteArray()));
        Sheet sheet = book.getSheet(0);
        List<String> rows = new ArrayList<>();
        for (int r = 0; r < sheet.getRows(); r++) {
            List<String> cells = new ArrayList<>();
            for (int c = 0; c < sheet.getColumns(); c++) {
                String v = sheet.getCell(c, r).getContents().trim();
                if (!v.isEmpty()) cells.add(v);
            }
            rows.add(String.join("|", cells));
        }
        book.close();
        return rows;
    }
}
