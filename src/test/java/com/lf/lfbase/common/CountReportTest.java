/*
 * Tests the generated count report of list_goods, its saved defaults, its Excel export and its
 * chart. Serve.getCountResult returns the toolbar of selectable groups at index 0 and the rendered
 * table at index 1; given a response it also writes a workbook into it. A request names a target
 * (TARGET counts records), left groups and optionally a head group; a drill request adds isdrill,
 * userCutLen, userCutValue and drillCol to open one level. The assertions expect three list_goods
 * records, one in November and two in December 2026, all in quarter 4. Option-column tests define
 * their own tables and insert records through billActionInsert, and HTML is collapsed to single
 * spaces before matching.
 */
package com.lf.lfbase.common;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import com.lf.lfbase.ModuleSupport;
import com.lf.lfbase.service.Serve;
import com.lf.lfbase.sql.SqlQuery;

/** The generated count of list_goods (record count by date), its defaults, and its chart. */
public class CountReportTest extends ListJobSupport {
    /**
     * The count-of-records target; the drill helpers and the defaults test all select it.
     */
    private static final String TARGET = "list_goods_t_commontargenum";

    /**
     * Drills into the date group at 2026 with a cut length of 4; the assertions expect one row per
     * month of that year.
     */
    private String[] drill2026() {
        return new String[] {"modul_id", m.get("count"), "isdrill", "1", "selecttarget", TARGET, "selectleftgroup",
            "list_goods_gd_rq", "userCutLen", "4", "userCutValue", "2026", "drillCol", "0"};
    }

    @Test
    public void countByMonthAndLinkToTheList() throws Exception {
        // With no groups chosen the table still shows the grand total of 3.
        String all = Serve.getCountResult(request("modul_id", m.get("count")), null)[1].replaceAll("\\s+", " ");
        assertTrue(all, all.contains("<h3>清单商品统计</h3>") && all.contains("合计 </td> <td nowrap align=right> 3 </td>"));
        String months = Serve.getCountResult(request(drill2026()), null)[1].replaceAll("\\s+", " ");
        // Month labels and counts are both links; the regexes skip the link attributes with [^>]*
        // and check only the number.
        assertTrue(months, months.matches(".*>2026年11月</a> </td> <td nowrap align=right> <a [^>]*>1</a>.*"));
        assertTrue(months, months.matches(".*>2026年12月</a> </td> <td nowrap align=right> <a [^>]*>2</a>.*"));
        // the month and quarter groups generated for the date column (option sources 017 and 018)
        assertTrue(level("list_goods_gdm_rq").matches(".*<td nowrap align=left> 11 </td> <td nowrap align=right> <a [^>]*userCutValue=11\"[^>]*>1</a>.*"));
        assertTrue(level("list_goods_gdm_rq").matches(".*<td nowrap align=left> 12 </td> <td nowrap align=right> <a [^>]*>2</a>.*"));
        assertTrue(level("list_goods_gdq_rq").matches(".*<td nowrap align=left> 4 </td> <td nowrap align=right> <a [^>]*>3</a>.*"));
        // Maps the count module back to the list module its count links open.
        assertEquals(m.get("list"), Serve.getListModulOfCountList(request("modul_id", m.get("count"))));
    }

    @Test
    public void crossCountByQuarterExportsToExcel() throws Exception {
        // Quarters across the head, months down the left, giving a cross table.
        String[] cross = {"modul_id", m.get("count"), "selecttarget", TARGET, "selectheadgroup", "list_goods_gdq_rq",
            "selectleftgroup", "list_goods_gdm_rq"};
        String html = Serve.getCountResult(request(cross), null)[1].replaceAll("\\s+", " ");
        assertTrue(html, html.contains("<td rowspan=\"1\" colspan=1 align=center> 4 </td>"));
        // The same request with a response writes an xls workbook, read back here with jxl.
        MockHttpServletResponse response = new MockHttpServletResponse();
        Serve.getCountResult(request(cross), response);
        jxl.Workbook book = jxl.Workbook.getWorkbook(new ByteArrayInputStream(response.getContentAsByteArray()));
        jxl.Sheet sheet = book.getSheet(0);
        StringBuilder text = new StringBuilder();
        // Flattens every cell into pipe-separated text, one line per sheet row, so whole rows can
        // be matched as substrings.
        for (int r = 0; r < sheet.getRows(); r++) {
            for (int c = 0; c < sheet.getColumns(); c++) {
                text.append(sheet.getCell(c, r).getContents().trim()).append('|');
            }
            text.append('\n');
        }
        book.close();
        // head: the quarters (and 未录入); rows: totals per quarter, all three records in the fourth
        assertTrue(text.toString(), text.toString().startsWith("清单商品统计|"));
        assertTrue(text.toString(), text.toString().contains("\n|合计|1|2|3|4|未录入|\n"));
        assertTrue(text.toString(), text.toString().contains("\n合计|3|0|0|0|3|0|\n"));
    }

    @Test
    public void drillByAnOptionColumn() throws Exception {
        // The fourth entry gives jb an option source; the assertions expect code 001 titled 重要客户
        // and 002 titled 一般客户.
        ModuleSupport.defineTable("count_kh", "客户", new String[][] {{"mc", "名称", "1"}, {"jb", "客户级别", "1", "203"}});
        Map<String, String> kh = ModuleSupport.createModule(session, "count_kh", true);
        // Two 001 records and one 002 give counts of 2 and 1.
        for (String jb : new String[] {"001", "002", "001"}) {
            Serve.billActionInsert(request("_control_bill_id_", kh.get("addBill"), "modul_id", kh.get("add"), "mc", "客户" + jb, "jb", jb,
                "lrbm", "100", "lrr", "admin", "lrrq", "2026-12-01"));
        }
        // userCutLen and userCutValue of 0 drill from the top level into the jb group.
        String html = Serve.getCountResult(request("modul_id", kh.get("count"), "isdrill", "1", "selecttarget", "count_kh_t_commontargenum",
            "selectleftgroup", "count_kh_g_jb", "userCutLen", "0", "userCutValue", "0", "drillCol", "0"), null)[1].replaceAll("\\s+", " ");
        assertTrue(html, html.matches(".*> 重要客户 </td> <td nowrap align=right> <a [^>]*>2</a>.*"));
        assertTrue(html, html.matches(".*> 一般客户 </td> <td nowrap align=right> <a [^>]*>1</a>.*"));
    }

    @Test
    public void drillKeepsRowsWithoutAKnownOption() throws Exception {
        ModuleSupport.defineTable("count_kj", "客户级别", new String[][] {{"mc", "名称", "1"}, {"jb", "客户级别", "1", "203"}});
        Map<String, String> kj = ModuleSupport.createModule(session, "count_kj", true);
        // One known code, one code (009) that no option names, and an empty value; the assertion
        // expects all three kept, the last two both shown as 未录入 but linked with different
        // userCutValue (0 and 009).
        for (String jb : new String[] {"001", "009", ""}) {
            Serve.billActionInsert(request("_control_bill_id_", kj.get("addBill"), "modul_id", kj.get("add"), "mc", "客户" + jb, "jb", jb,
                "lrbm", "100", "lrr", "admin", "lrrq", "2026-12-01"));
        }
        String html = Serve.getCountResult(request("modul_id", kj.get("count"), "isdrill", "1", "selecttarget", "count_kj_t_commontargenum",
            "selectleftgroup", "count_kj_g_jb", "userCutLen", "0", "userCutValue", "0", "drillCol", "0"), null)[1].replaceAll("\\s+", " ");
        // the known option first, then the unentered one and the code no option names
        assertTrue(html, html.matches(".*> 重要客户 </td> <td nowrap align=right> <a [^>]*>1</a>.*"
            + "> 未录入 </td> <td nowrap align=right> <a [^>]*userCutValue=0\"[^>]*>1</a>.*"
            + "> 未录入 </td> <td nowrap align=right> <a [^>]*userCutValue=009\"[^>]*>1</a>.*"));
    }

    @Test
    public void drillByATableOptionColumn() throws Exception {
        // This column's options come from a table; the stored value admin is expected to show as
        // 系统管理员.
        ModuleSupport.defineTable("count_gw", "岗位", new String[][] {{"mc", "名称", "1"}, {"gw", "岗位", "1", "101"}});
        Map<String, String> gw = ModuleSupport.createModule(session, "count_gw", true);
        Serve.billActionInsert(request("_control_bill_id_", gw.get("addBill"), "modul_id", gw.get("add"), "mc", "张三", "gw", "admin",
            "lrbm", "100", "lrr", "admin", "lrrq", "2026-12-01"));
        String html = Serve.getCountResult(request("modul_id", gw.get("count"), "isdrill", "1", "selecttarget", "count_gw_t_commontargenum",
            "selectleftgroup", "count_gw_g_gw", "userCutLen", "0", "userCutValue", "0", "drillCol", "0"), null)[1].replaceAll("\\s+", " ");
        assertTrue(html, html.matches(".*> 系统管理员 </td> <td nowrap align=right> <a [^>]*>1</a>.*"));
    }

    @Test
    public void noStaffGroupsWithoutTheirColumns() throws Exception {
        // list_goods has jlbz but no ywybz: 录入人 is offered, 业务部门/业务员 (ywbm_id/ywy_id) are not
        String toolbar = Serve.getCountResult(request("modul_id", m.get("count")), null)[0];
        assertTrue(toolbar, toolbar.contains("list_goods_g_lrr") && !toolbar.contains("_g_ywbm_id") && !toolbar.contains("_g_ywy_id"));
    }

    /**
     * Opens one top-level drill over the given group and returns its collapsed HTML.
     */
    private String level(String group) throws Exception {
        return Serve.getCountResult(request("modul_id", m.get("count"), "isdrill", "1", "selecttarget", TARGET,
            "selectleftgroup", group, "userCutLen", "0", "userCutValue", "0", "drillCol", "0"), null)[1].replaceAll("\\s+", " ");
    }

    @Test
    public void defaultsAreSavedAndShown() throws Exception {
        String id = m.get("count_id");
        // selectleftgroup is sent twice, so both groups are saved, in order, as one comma-joined
        // value.
        Serve.saveCountDefaultItems(request("id", id, "selectheadgroup", "", "selecttarget", TARGET,
            "selectleftgroup", "list_goods_gd_rq", "selectleftgroup", "list_goods_g_lrr"));
        // Joining the three stored columns with | gives target, empty head group and left groups,
        // hence the double bar.
        assertEquals(TARGET + "||list_goods_gd_rq,list_goods_g_lrr", String.join("|", SqlQuery.queryRows(
            "select default_target_ids, default_head_group, default_left_groups from xt_count where id = ?", id)));
        String html = Serve.getCountDefaultItems(request("id", id));
        // Cuts out just the selectleftgroup select so only the chosen groups are checked;
        // list_goods_gd_lrrq must not be among them.
        String chosen = html.substring(html.indexOf("name=\"selectleftgroup\""));
        chosen = chosen.substring(0, chosen.indexOf("</select>"));
        assertTrue(chosen, chosen.contains("list_goods_gd_rq") && chosen.contains("list_goods_g_lrr") && !chosen.contains("list_goods_gd_lrrq"));
        try {
            // No left group at all must be rejected with the message below.
            Serve.saveCountDefaultItems(request("id", id, "selecttarget", TARGET));
            fail();
        } catch (Exception e) {
            assertEquals("左侧的统计项目不可以为空!", e.getMessage());
        }
    }

    @Test
    public void chartBarsHoldTheCountedValues() throws Exception {
        // Records the content type as a header instead of passing it on, so the test can read it
        // back.
        MockHttpServletResponse response = new MockHttpServletResponse() {
            @Override
            public void setContentType(String contentType) {
                setHeader("X-Content-Type", contentType); // spring-web's MediaType is not on the test classpath
            }
        };
        String[] params = drill2026();
        // Appends result_type=2 to the drill request so show renders a chart instead of a table.
        params = java.util.Arrays.copyOf(params, params.length + 2);
        params[params.length - 2] = "result_type";
        params[params.length - 1] = "2"; // vertical bars
        Serve.show(request(params), response);
        assertEquals("image/png", response.getHeader("X-Content-Type"));
        BufferedImage png = ImageIO.read(new ByteArrayInputStream(response.getContentAsByteArray()));
        assertEquals(700, png.getWidth());
        assertEquals(500, png.getHeight());
        // two red bars (one per month; the bar colour is even down each column): December (2) is twice as tall as November (1)
        int lowest = Integer.MAX_VALUE;
        int highest = 0;
        for (int x = 0; x < png.getWidth(); x++) {
            int height = 0;
            for (int y = 40; y < 420; y++) {
                int rgb = png.getRGB(x, y);
                if (((rgb >> 16) & 255) > 200 && ((rgb >> 8) & 255) < 140 && (rgb & 255) < 140) height++;
            }
            if (height > 0) {
                lowest = Math.min(lowest, height);
                highest = Math.max(highest, height);
            }
        }
        // If November's bar is 150 pixels tall, December's must be about 300, a ratio of 2.0
        // within 0.05.
        assertEquals(2.0, highest / (double) lowest, 0.05);
    }
}
