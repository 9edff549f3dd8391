/*
 * Drives an Excel-defined business from start to end through the Serve entry points. writeXls puts
 * a workbook in the upload folder. defineAndSave registers a definition row, lets the define page
 * guess the column settings from that file, and then saves them, which creates the business table.
 * The tests then import, replace, export, delete and clear, and check the database after each
 * step. Each later call is addressed by the list module id, which is the generated table name plus
 * "_listModul", so defineAndSave must run first.
 */
package com.lf.lfbase.common;

import static com.lf.lfbase.create.TableDefineCopyTest.assertFails;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.service.Serve;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;

/** Excel-defined businesses, from the format file to import, batch delete, export and clearing. */
public class ExcelDefineTest extends JobSupport {

    /** Writes an .xls file into the upload folder: first row titles, then the rows. */
    static void writeXls(String file, Object[][] rows) throws Exception {
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet("s");
        // Row r of the array becomes sheet row r, so rows[0] is the title row the import matches
        // against.
        for (int r = 0; r < rows.length; r++) {
            HSSFRow row = sheet.createRow(r);
            for (int c = 0; c < rows[r].length; c++) {
                // Numbers are stored as numeric cells through doubleValue. Anything else is cast
                // to String, so a value of any other type throws ClassCastException.
                if (rows[r][c] instanceof Number) {
                    row.createCell(c).setCellValue(((Number) rows[r][c]).doubleValue());
                } else {
                    row.createCell(c).setCellValue((String) rows[r][c]);
                }
            }
        }
        // The import and define calls are given only the file name (gswj), so the file must sit in
        // this upload folder under webRoot. mkdirs makes the folder the first time.
        File dir = new File(BillSettings.webRoot + "/upload/");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, file))) {
            wb.write(out);
        }
    }

    /**
     * Six rows. Fractional quantities make 数量 a number column, and 类别 repeats only two values.
     */
    private static final Object[][] FIRST = {
        {"名称", "数量", "类别"},
        {"苹果", 3.5, "水果"}, {"香蕉", 2.5, "水果"}, {"白菜", 1.25, "蔬菜"},
        {"梨", 4.5, "水果"}, {"萝卜", 6.5, "蔬菜"}, {"桃", 1.125, "水果"}};

    /**
     * Id of the column definition with the given title. [0] throws ArrayIndexOutOfBoundsException
     * when no column has that title.
     */
    private String column(String defineId, String title) throws Exception {
        return SqlQuery.queryRows("select id from xt_excel_define_colume where fid = ? and display_name = ?", defineId, title)[0];
    }

    /** Sets up the definition as the define page does and returns the business table name. */
    private String defineAndSave(String defineId, String name) throws Exception {
        writeXls(defineId + ".xls", FIRST);
        // The definition names its format file in gswj, and getExcelDefineSet reads that file.
        SqlUpdater.executeUpdate("insert into xt_excel_define (id, name, gswj) values ('" + defineId + "', '" + name
            + "', '" + defineId + ".xls')");
        // Opening the define page reads the file and stores the guessed columns. The triples
        // asserted below give type, sum flag and option flag in file order: 名称 1/0/0, 数量 2/1/0, 类别
        // 1/0/1.
        String page = Serve.getExcelDefineSet(request("id", defineId));
        assertTrue(page, page.contains("名称&nbsp;</td>") && page.contains("类别&nbsp;</td>"));
        // the guessed data type is named, the item types can be chosen
        assertTrue(page, page.contains(">数字&nbsp;</td>") && page.contains(">客户</option>"));
        // the file is read once: type, sum and option columns are guessed from the cells
        assertArrayEquals(new String[] {"名称", "1", "0", "0", "数量", "2", "1", "0", "类别", "1", "0", "1"},
            SqlQuery.queryRows("select display_name, colume_type, is_required_sum, is_option from xt_excel_define_colume"
                + " where fid = ? order by row_index", defineId));
        // Form fields are a setting name followed by the column id, so the ids are needed to build
        // the save request.
        String mc = column(defineId, "名称"), sl = column(defineId, "数量"), lb = column(defineId, "类别");
        // This makes 名称 required, gives 数量 three decimals and a sum, and makes 类别 an option
        // column. Saving fills in table_name, and the step after this reads it.
        Serve.saveExcelDefineSet(request("id", defineId, "is_required_" + mc, "1", "decimal_num_" + sl, "3",
            "is_required_sum_" + sl, "1", "is_option_" + lb, "1"));
        return SqlQuery.queryRows("select table_name from xt_excel_define where id = ?", defineId)[0];
    }

    @Test
    public void defineImportDeleteExportAndClear() throws Exception {
        // The save also imports the format file's six rows as the first batch.
        String table = defineAndSave("metaxd1", "metaxls");
        assertTrue(table, table.startsWith("exb_metax"));
        String modul = table + "_listModul";
        assertEquals(table, SqlQuery.queryRows("select table_name from xt_modul where id = ?", modul)[0]);
        String menu = SqlQuery.queryRows("select id from xt_menu_tree where modul_id = ?", modul)[0];
        assertTrue(menu, menu.startsWith("245"));
        // the file's rows are imported under one batch number; options become codes
        String[] rows = SqlQuery.queryRows("select exb_mc, exb_sl, exb_lb, exb_metax_ph from " + table + " order by exb_sl");
        // queryRows returns the values flattened row by row, so 6 rows of 4 columns give 24
        // entries. Sorted by quantity, rows[0..3] are the 桃 row: name, 1.125, category code, batch
        // number.
        assertEquals(24, rows.length);
        assertEquals("桃", rows[0]);
        assertEquals(1.125, Double.parseDouble(rows[1]), 0);
        // All six rows share this batch number.
        String ph1 = rows[3];
        // The stored category is a code. Translating it through the column's option source gives
        // the text back.
        assertEquals("水果", OptionService.translateCodes(optionOf(table), rows[2]));

        // import a second file as a new batch, with a new option value
        writeXls("metaxd1b.xls", new Object[][] {{"名称", "数量", "类别"}, {"葡萄", 7.5, "水果"}, {"蘑菇", 8.5, "菌类"}});
        // add_type 1 appends the file as a new batch: 6 + 2 = 8 rows. The new value 菌类 gets a code
        // of its own.
        Serve.excelDefineDoImport(request("modul_id", modul, "add_type", "1", "gswj", "metaxd1b.xls"), null);
        assertEquals("8", SqlQuery.queryRows("select count(*) from " + table)[0]);
        String ph2 = SqlQuery.queryRows("select exb_metax_ph from " + table + " where exb_mc = '蘑菇'")[0];
        assertNotEquals(ph1, ph2);
        assertEquals("菌类", OptionService.translateCodes(optionOf(table),
            SqlQuery.queryRows("select exb_lb from " + table + " where exb_mc = '蘑菇'")[0]));

        // replace the second batch by another file
        writeXls("metaxd1c.xls", new Object[][] {{"名称", "数量", "类别"}, {"草莓", 9.5, "水果"}});
        // add_type 2 with replace_ph swaps that batch's two rows for the file's one row, which
        // leaves 7 rows.
        Serve.excelDefineDoImport(request("modul_id", modul, "add_type", "2", "replace_ph", ph2, "gswj", "metaxd1c.xls"), null);
        assertArrayEquals(new String[] {"草莓"}, SqlQuery.queryRows("select exb_mc from " + table + " where exb_metax_ph = ?", ph2));

        // export: the list query of the business, then the workbook
        Serve.getListResult(request("modul_id", modul));
        // Running the list records its query in xt_sql_bak. The newest id there is the tempSqlId
        // that the export calls need.
        String tempSqlId = SqlQuery.queryRows("select top 1 id from xt_sql_bak order by id desc")[0];
        MockHttpServletResponse all = new MockHttpServletResponse();
        Serve.excelDefineAllExportExcel(request("modul_id", modul, "tempSqlId", tempSqlId), all);
        jxl.Sheet sheet = jxl.Workbook.getWorkbook(new ByteArrayInputStream(all.getContentAsByteArray())).getSheet(0);
        assertEquals("名称", sheet.getCell(0, 0).getContents());
        // One title row plus 7 records: 6 from the first batch and 1 from the replacement.
        assertEquals(8, sheet.getRows());
        String exported = "";
        // Columns 0 and 2 give name/category pairs. The check on them shows that categories are
        // exported as text, not as codes.
        for (int r = 1; r < sheet.getRows(); r++) {
            exported += sheet.getCell(0, r).getContents() + "/" + sheet.getCell(2, r).getContents() + " ";
        }
        assertTrue(exported, exported.contains("草莓/水果") && exported.contains("白菜/蔬菜"));
        MockHttpServletResponse page = new MockHttpServletResponse();
        Serve.excelDefineCurrentExportExcel(request("modul_id", modul, "tempSqlId", tempSqlId), page);
        sheet = jxl.Workbook.getWorkbook(new ByteArrayInputStream(page.getContentAsByteArray())).getSheet(0);
        assertEquals("数量", sheet.getCell(1, 0).getContents());
        // With 7 records, the current-page export also comes to 8 rows here.
        assertEquals(8, sheet.getRows());

        // delete the first batch
        Serve.excelDefineDoDeleteBatch(request("modul_id", modul, "delete_ph", ph1), null);
        assertArrayEquals(new String[] {"草莓"}, SqlQuery.queryRows("select exb_mc from " + table));

        // clearing drops the business and its modules, the definition stays without columns
        Serve.excelDefineClear(request("id", "metaxd1"));
        // Clearing keeps the definition row but sets table_name to an empty string, so the same id
        // could be set up again.
        assertEquals("", SqlQuery.queryRows("select table_name from xt_excel_define where id = 'metaxd1'")[0]);
        assertEquals(0, SqlQuery.queryRows("select id from xt_excel_define_colume where fid = 'metaxd1'").length);
        assertEquals(0, SqlQuery.queryRows("select id from xt_modul where table_name = ?", table).length);
        assertEquals(0, SqlQuery.queryRows("select table_name from xt_tables where table_name = ?", table).length);
    }

    @Test
    public void mistakesAreRefused() throws Exception {
        // Each failing call below must refuse before it writes anything, which the count of 6 at
        // the end confirms.
        String table = defineAndSave("metaxd2", "metbxls");
        String modul = table + "_listModul";
        // a file whose titles do not match the definition
        writeXls("metaxd2b.xls", new Object[][] {{"名字", "数量", "类别"}, {"葡萄", 7, "水果"}});
        // The title 名字 does not match the defined 名称.
        assertFails("[名称]在上传文件的第一行中不存在", () -> Serve.excelDefineDoImport(
            request("modul_id", modul, "add_type", "1", "gswj", "metaxd2b.xls"), null));
        // a row without its required name
        writeXls("metaxd2c.xls", new Object[][] {{"名称", "数量", "类别"}, {"葡萄", 7, "水果"}, {" ", 7, "水果"}});
        // A cell holding only a space counts as empty. Row numbers count the title row as row 1.
        assertFails("第3行的[名称]为空了", () -> Serve.excelDefineDoImport(
            request("modul_id", modul, "add_type", "1", "gswj", "metaxd2c.xls"), null));
        // Refused when gswj is empty, when add_type 2 has no replace_ph, when delete_ph is empty,
        // and when the module id has no definition.
        assertFails("按选择上传文件", () -> Serve.excelDefineDoImport(request("modul_id", modul, "add_type", "1", "gswj", ""), null));
        assertFails("需要录入批号", () -> Serve.excelDefineDoImport(
            request("modul_id", modul, "add_type", "2", "gswj", "metaxd2c.xls"), null));
        assertFails("按选择删除的批号", () -> Serve.excelDefineDoDeleteBatch(request("modul_id", modul, "delete_ph", ""), null));
        assertFails("定义信息丢失", () -> Serve.excelDefineDoDeleteBatch(request("modul_id", "meta_none", "delete_ph", "1"), null));
        assertEquals("6", SqlQuery.queryRows("select count(*) from " + table)[0]);
    }

    @Test
    public void laterImportsCheckEveryRequiredColumnAndCodeNewOptionsInTurn() throws Exception {
        String table = defineAndSave("metaxd3", "metcxls");
        String modul = table + "_listModul";
        // 类别 is made required straight in the table, so it is no longer only the first required
        // column.
        SqlUpdater.executeUpdate("update xt_excel_define_colume set is_required = '1' where id = '" + column("metaxd3", "类别") + "'");
        // a blank in the second required column is refused too
        writeXls("metaxd3b.xls", new Object[][] {{"名称", "数量", "类别"}, {"葡萄", 7, "水果"}, {"蘑菇", 8, " "}});
        assertFails("第3行的[类别]为空了", () -> Serve.excelDefineDoImport(
            request("modul_id", modul, "add_type", "1", "gswj", "metaxd3b.xls"), null));
        // two new options, then one more: each gets a code of its own; a long whole number keeps its digits
        writeXls("metaxd3c.xls", new Object[][] {{"名称", "数量", "类别"}, {"蘑菇", 8, "菌类"}, {13812345678L, 9, "坚果"}});
        Serve.excelDefineDoImport(request("modul_id", modul, "add_type", "1", "gswj", "metaxd3c.xls"), null);
        writeXls("metaxd3d.xls", new Object[][] {{"名称", "数量", "类别"}, {"黄豆", 10, "豆类"}});
        Serve.excelDefineDoImport(request("modul_id", modul, "add_type", "1", "gswj", "metaxd3d.xls"), null);
        String option = optionOf(table);
        // Each pair is a name and its expected category. The message is the name. 苹果 checks that
        // the first batch's code still translates after new codes were added.
        for (String[] row : new String[][] {{"蘑菇", "菌类"}, {"13812345678", "坚果"}, {"黄豆", "豆类"}, {"苹果", "水果"}}) {
            assertEquals(row[0], row[1], OptionService.translateCodes(option, one("select exb_lb from " + table + " where exb_mc = '" + row[0] + "'")));
        }
    }

    /**
     * Column definitions are keyed by table name plus column name, so the id of 类别 is table +
     * "exb_lb".
     */
    private static String optionOf(String table) throws Exception {
        return SqlQuery.queryRows("select item_option_source_id from xt_tables_define where id = ?", table + "exb_lb")[0];
    }
}
