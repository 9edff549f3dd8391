/*
 * Builds Excel workbooks in memory, posts each one as a multipart upload in field myfile, and
 * calls the InitImportExcelService import for organization, warehouses, products, opening stock,
 * customers, receivables, suppliers or payables. The tests then check the rows written and the
 * ids, codes and numbers generated. Within a test the imports run in dependency order: warehouses
 * name departments and users, stock names warehouses and products, and receivables and payables
 * name customers and suppliers. Error cases check messages by spreadsheet row number and check
 * that the tables keep their earlier rows. Imported names and accounts start with oa so the class
 * cleanup can find them.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.AfterClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;

/**
 * The initial data imports from the Excel templates (uploaded as field myfile). Each import replaces its
 * tables, as it does on a new system.
 */
public class InitImportExcelServiceTest extends JobSupport {

    /** A sheet titled in A1, its rows from row index first on; numbers go in as numeric cells. */
    private static void sheet(HSSFWorkbook wb, String title, int first, String[]... rows) {
        // Row 0 holds only the title in A1, and data starts at index first. Because messages count
        // rows from one, data index 10 is reported as row 11.
        HSSFSheet s = wb.createSheet();
        s.createRow(0).createCell(0).setCellValue(title);
        for (int i = 0; i < rows.length; i++) {
            HSSFRow r = s.createRow(first + i);
            for (int j = 0; j < rows[i].length; j++) {
                // Null or empty strings leave the cell absent, so the import meets a missing cell
                // rather than an empty text cell.
                if (rows[i][j] != null && !rows[i][j].isEmpty()) {
                    HSSFCell c = r.createCell(j);
                    // Only plain integers or decimals, optionally negative, become numeric cells.
                    // Text such as hyphenated dates or the account 6222-01 stays a string cell.
                    if (rows[i][j].matches("-?\\d+(\\.\\d+)?")) {
                        c.setCellValue(Double.parseDouble(rows[i][j]));
                    } else {
                        c.setCellValue(rows[i][j]);
                    }
                }
            }
        }
    }

    /** The multipart/form-data POST of a page's upload form with the workbook as field myfile. */
    private MockHttpServletRequest upload(String fileName, HSSFWorkbook wb) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The part header names the field myfile and the given file name. The name's extension is
        // checked separately from the content, as wrongFilesAreRefused shows.
        body.write(("--oaBoundary\r\nContent-Disposition: form-data; name=\"myfile\"; filename=\"" + fileName
                + "\"\r\nContent-Type: application/vnd.ms-excel\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        // The workbook bytes go straight into the part body, and the closing boundary follows.
        wb.write(body);
        body.write("\r\n--oaBoundary--\r\n".getBytes(StandardCharsets.UTF_8));
        // (setContentType would need spring-web's MediaType, not on the test classpath)
        MockHttpServletRequest req = new MockHttpServletRequest(CONTEXT, "POST", "/api/InitImportExcelService") {
            @Override
            public String getContentType() {
                // This boundary must match oaBoundary written into the body, or the parts cannot
                // be found.
                return "multipart/form-data; boundary=oaBoundary";
            }
        };
        // The upload runs in the logged-in session that the test base provides.
        req.setSession(session);
        req.setContent(body.toByteArray());
        return req;
    }

    /** The tests share one database: the rows these imports made go again (what they replaced is not brought back). */
    @AfterClass
    public static void removeImportedRows() throws Exception {
        // Deletes by the oa prefix. Users' role grants go first because their subquery finds users
        // through xt_yh, and contacts are removed before the records they belong to.
        SqlUpdater.executeScript(new String[] { "delete from xt_yh_qxz where yh_id in (select id from xt_yh where zhanghao like 'oa_u%')",
                "delete from xt_yh where zhanghao like 'oa_u%'", "delete from xt_bm where name like 'oa%'",
                "delete from xt_option_code where code_title like 'oa%'", "delete from jc_cksz where ckmc like 'oa%'",
                "delete from jc_chda where chmc like 'oa%'", "delete from kc_kcspz where chmc like 'oa%'",
                "delete from kh_lxr where kh like 'oa%'", "delete from kh_da where khjc like 'oa%'", "delete from gys_lxr where gys like 'oa%'",
                "delete from gys_da where gysjc like 'oa%'", "delete from sf_ysd where kh like 'oa%'", "delete from sf_yfd where gys like 'oa%'" });
    }

    private static String[] q(String sql) throws Exception {
        // Every column of every row comes back in one array, row after row; all the multi-column
        // expectations here follow that layout.
        return SqlQuery.queryRows(sql);
    }

    private static String today(String pattern) {
        // Formats the current date in the JVM's default time zone, to predict generated receipt
        // numbers and default creation dates.
        return new SimpleDateFormat(pattern).format(new Date());
    }

    @Test
    public void organizationWarehousesProductsAndOpeningStock() throws Exception {
        HSSFWorkbook org = new HSSFWorkbook();
        // Departments start at data index 7, and only the first row has a third column. The
        // leading spaces on oa一组 make it a child of the row above.
        sheet(org, "部门信息", 7, new String[] { "oa销售部", "oa销售", "8801" }, new String[] { "  oa一组", "oa一组" },
                new String[] { "oa仓储部", "oa仓储" });
        // Users start at index 11 and name their department, including the indented one by its
        // name without spaces. The fourth column gives a role title, stored as the grant admin
        // checked below.
        sheet(org, "用户信息", 11, new String[] { "oa_u1", "oa张三", "oa仓储部" },
                new String[] { "oa_u2", "oa李四", "oa一组", "系统管理员" });
        sheet(org, "公司信息", 6, new String[] { "公司", "oa有限公司", "oa路1号" });
        InitImportExcelService.InitImportExcel_Organize_doImport(upload("org.xls", org));
        assertTrue(InitImportExcelService.InitImportExcel_Organize_isFinished());
        // a two-space indent is one level down: ids 100 + 101, 101001, 102
        assertArrayEquals(new String[] { "100", "公司", "100101", "oa销售部", "100101001", "oa一组", "100102", "oa仓储部" },
                q("select id,name from xt_bm order by id"));
        // Imported users get password 123456 and the generated id of their department.
        assertArrayEquals(new String[] { "oa_u1", "100102", "123456", "oa_u2", "100101001", "123456" },
                q("select zhanghao,bm_id,password from xt_yh where id<>'admin' order by zhanghao"));
        assertArrayEquals(new String[] { "admin" },
                q("select a.qxz_id from xt_yh_qxz a, xt_yh b where a.yh_id=b.id and b.zhanghao='oa_u2'"));
        assertArrayEquals(new String[] { "公司", "oa有限公司", "oa路1号" }, q("select gsjc,gsqc,gsdz from xt_gs_da"));

        HSSFWorkbook ck = new HSSFWorkbook();
        // Column 2 names the keeper by user name and column 7 gives the order. The codes CK001 and
        // CK002 follow that order, and kg holds the keeper's user id, or empty when no keeper is
        // given.
        sheet(ck, "仓库信息", 8, new String[] { "oa一号库", "oa仓储部", "oa张三", "", "", "", "", "1" },
                new String[] { "oa二号库", "oa销售部", "", "", "", "", "", "2" });
        InitImportExcelService.InitImportExcel_ck_doImport(upload("ck.xls", ck));
        assertTrue(InitImportExcelService.InitImportExcel_ck_isFinished());
        String u1 = q("select id from xt_yh where zhanghao='oa_u1'")[0];
        assertArrayEquals(new String[] { "CK001", "oa一号库", "100102", u1, "CK002", "oa二号库", "100101", "" },
                q("select ckbm,ckmc,ssbm,kg from jc_cksz order by row_index"));

        HSSFWorkbook ch = new HSSFWorkbook();
        // Product types use the same two-space nesting. Children take their parent's code plus a
        // two-digit suffix: 11 gives 1101 and 1102.
        sheet(ch, "产品类型", 6, new String[] { "oa五金" }, new String[] { "  oa螺钉" }, new String[] { "  oa螺母" });
        // P1 leaves the tax rate in column 5 empty, while P2 gives 0.13. P2 also fills unit 盒,
        // count 100 and 是 in columns 10 to 12, and 是 is stored as flag 1.
        sheet(ch, "产品目录", 10, new String[] { "P1", "oa螺钉M4", "oa螺钉", "M4", "个", "", "1.5", "2" },
                new String[] { "P2", "oa螺母M5", "oa螺母", "M5", "个", "0.13", "0.5", "0.8", "", "", "盒", "100", "是" });
        InitImportExcelService.InitImportExcel_Ch_doImport(upload("ch.xls", ch));
        assertTrue(InitImportExcelService.InitImportExcel_Ch_isFinished());
        assertArrayEquals(new String[] { "23911", "11", "oa五金", "2391101", "1101", "oa螺钉", "2391102", "1102", "oa螺母" },
                q("select id,code_value,code_title from xt_option_code where group_name='产品类型' order by id"));
        // no tax rate: 17 %; no costing method: 全月平均法 (001); 是/否 flags as codes
        assertArrayEquals(new String[] { "P1", "1101", "0.17", "1.5", "", "0", "001", "0", "P2", "1102", "0.13", "0.5", "盒", "100", "001", "1" },
                q("select chbm,chlx,cast(sl as decimal(9,2)),cast(ckcbj as decimal(9,1)),bzdw,cast(hsl as int),jjfs,xt_cpfz_sfpcgl from jc_chda order by chbm"));

        HSSFWorkbook kc = new HSSFWorkbook();
        // Columns 5 to 7 are quantity, unit price and amount, and column 8 is the batch; only the
        // P2 row gives one.
        sheet(kc, "库存期初信息", 10, new String[] { "oa一号库", "P1", "oa螺钉M4", "M4", "个", "100", "1.5", "150" },
                new String[] { "oa二号库", "P2", "oa螺母M5", "M5", "个", "20", "0.5", "10", "B01" });
        InitImportExcelService.InitImportExcel_Chqc_doImport(upload("kc.xls", kc));
        assertTrue(InitImportExcelService.InitImportExcel_Chqc_isFinished());
        assertArrayEquals(new String[] { "oa一号库", "P1", "oa螺钉M4", "个", "100", "150", "", "oa二号库", "P2", "oa螺母M5", "个", "20", "10", "B01" },
                q("select ckmc,chbm,chmc,dw,cast(jcsl as int),cast(jcje as int),xt_cpfz_pc from kc_kcspz order by chbm"));
        // rls is expected to be '0' followed by the warehouse id, the product id and B01, joined
        // with SQL +. The expectation therefore follows whatever ids were generated.
        assertEquals(q("select '0'+a.id+b.id+'B01' from jc_cksz a, jc_chda b where a.ckmc='oa二号库' and b.chbm='P2'")[0],
                q("select rls from kc_kcspz where chbm='P2'")[0]);

        // a batch-managed product without its batch, and an unknown product: refused, the stock stays
        sheet(kc = new HSSFWorkbook(), "库存期初信息", 10, new String[] { "oa二号库", "P2", "oa螺母M5", "M5", "个", "5", "1", "5" },
                new String[] { "oa一号库", "P9", "oa无", "M9", "个", "5", "1", "5" });
        try {
            InitImportExcelService.InitImportExcel_Chqc_doImport(upload("kc.xls", kc));
            fail();
        } catch (Exception e) {
            // Both bad rows are reported in one exception: the missing batch at row 11 and the
            // unknown product at row 12.
            assertTrue(e.getMessage(), e.getMessage().contains("第 11 行的产品的批次不允许为空") && e.getMessage().contains("第 12 行的产品编码 产品名称 规格型号 在产品目录中定义中不存在"));
        }
        // Still only the two rows from the first successful stock import.
        assertEquals(2, q("select id from kc_kcspz").length);

        // a batch too long for its column fails on the second row's insert: nothing is replaced
        sheet(kc = new HSSFWorkbook(), "库存期初信息", 10, new String[] { "oa一号库", "P1", "oa螺钉M4", "M4", "个", "7", "1", "7" },
                new String[] { "oa二号库", "P2", "oa螺母M5", "M5", "个", "5", "1", "5", "B".repeat(250) });
        try {
            InitImportExcelService.InitImportExcel_Chqc_doImport(upload("kc.xls", kc));
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("库存期初导入执行出错误"));
        }
        // Quantities 100 and 20 are the ones from the first import; the 7 sent for P1 in the
        // failed file was not kept.
        assertArrayEquals(new String[] { "P1", "100", "P2", "20" }, q("select chbm,cast(jcsl as int) from kc_kcspz order by chbm"));
    }

    @Test
    public void customersAndReceivables() throws Exception {
        HSSFWorkbook kh = new HSSFWorkbook();
        sheet(kh, "客户分类", 6, new String[] { "oa批发" }, new String[] { "oa零售" });
        // Twenty-six cells span the customer template. Unset ones stay empty, so sheet leaves them
        // out, and b starts as a copy of the same blanks.
        String[] a = new String[26];
        java.util.Arrays.fill(a, "");
        String[] b = a.clone();
        // Index 3 is the customer level by name, 13 the relationship grade, 18 the source, 19 the
        // account and 24 the registration date.
        a[0] = "oa甲"; a[1] = "oa甲公司"; a[2] = "oa批发"; a[3] = "重要客户"; a[9] = "oa王五"; a[13] = "3"; a[18] = "oa展会"; a[19] = "6222-01"; a[24] = "2020-05-01";
        b[0] = "oa乙"; b[1] = "oa乙公司"; b[2] = "oa零售"; b[3] = "一般客户";
        sheet(kh, "客户档案信息", 9, a, b);
        InitImportExcelService.InitImportExcel_kh_doImport(upload("kh.xls", kh));
        assertTrue(InitImportExcelService.InitImportExcel_kh_isFinished());
        // Customer types get ids 204001 and 204002 and code values 001 and 002, in sheet order.
        assertArrayEquals(new String[] { "204001", "001", "oa批发", "204002", "002", "oa零售" },
                q("select id,code_value,code_title from xt_option_code where group_name='客户类型' order by id"));
        // each template column in its own column (客户来源 khly after 开户银行 khh)
        assertArrayEquals(new String[] { "KH00001", "oa甲", "001", "001", "3", "", "oa展会", "6222-01", "2020-05-01", "KH00002", "oa乙", "002", "002", "0", "", "", "", "" },
                q("select khbh,khjc,khlx,khjb,gxdj,khh,khly,gszh,zcdjrq from kh_da order by khbh"));
        assertArrayEquals(new String[] { "oa甲公司", "oa王五", "KH00001" }, q("select kh,xm,khbh from kh_lxr"));

        HSSFWorkbook ys = new HSSFWorkbook();
        // Only the second row fills columns 8 and 9, and its 现金 and 是 come out as jsfs 001 and
        // sfkp 1; the first row leaves both empty.
        sheet(ys, "销售应收款信息", 8, new String[] { "2024-01-05", "oa甲", "100", "17", "117", "2024-02-05" },
                new String[] { "2024-01-06", "oa乙", "200", "34", "234", "2024-02-06", "", "", "现金", "是" });
        InitImportExcelService.InitImportExcel_sfys_doImport(upload("ys.xls", ys));
        assertTrue(InitImportExcelService.InitImportExcel_sfys_isFinished());
        // Receipt numbers are YS, today's date, and a four-digit counter assigned in row order.
        String no = "YS" + today("yyyyMMdd");
        assertArrayEquals(new String[] { "oa甲公司", "KH00001", "117", "001", "001", "", "", no + "0001",
                "oa乙公司", "KH00002", "234", "001", "001", "001", "1", no + "0002" },
                q("select kh,khbh,cast(jshj as int),xslx,sklx,jsfs,sfkp,ysdh from sf_ysd order by djrq"));

        // an unknown customer: refused, the receivables stay
        sheet(ys = new HSSFWorkbook(), "销售应收款信息", 8, new String[] { "2024-01-07", "oa丙", "1", "0", "1", "2024-02-07" });
        try {
            InitImportExcelService.InitImportExcel_sfys_doImport(upload("ys.xls", ys));
            fail();
        } catch (Exception e) {
            // Only the row number 9, surrounded by spaces, is checked in the message.
            assertTrue(e.getMessage(), e.getMessage().contains(" 9 "));
        }
        assertEquals(2, q("select id from sf_ysd").length);
    }

    @Test
    public void suppliersAndPayables() throws Exception {
        HSSFWorkbook gys = new HSSFWorkbook();
        sheet(gys, "供应商分类", 6, new String[] { "oa原料" }, new String[] { "oa设备" });
        // Twenty-one cells span the supplier template: index 16 is the licence number, 18 the
        // registration date, 19 the main business and 20 the creation date.
        String[] d = new String[21];
        java.util.Arrays.fill(d, "");
        d[0] = "oa丁"; d[1] = "oa丁公司"; d[2] = "oa原料"; d[9] = "oa赵六"; d[16] = "91110000MA"; d[18] = "2019-03-01"; d[19] = "oa五金"; d[20] = "2020-01-01";
        sheet(gys, "供应商档案信息", 9, d, new String[] { "oa戊", "oa戊公司", "oa设备" });
        InitImportExcelService.InitImportExcel_gys_doImport(upload("gys.xls", gys));
        assertTrue(InitImportExcelService.InitImportExcel_gys_isFinished());
        // the dates are checked in the columns they are read from (registered S, created U), not in the licence number
        assertArrayEquals(new String[] { "GYS00001", "oa丁", "oa丁公司", "001", "91110000MA", "2019-03-01", "oa五金", "2020-01-01",
                "GYS00002", "oa戊", "oa戊公司", "002", "", "", "", today("yyyy-MM-dd") },
                q("select gysbh,gysjc,gysqc,gyslx,yyzzhm,zcdjrq,zyyw,jlrq from gys_da order by gysbh"));
        // Only the supplier whose contact column 9 is filled gets a contact row.
        assertArrayEquals(new String[] { "oa丁公司", "oa赵六" }, q("select gys,xm from gys_lxr"));

        HSSFWorkbook yf = new HSSFWorkbook();
        sheet(yf, "采购应付款信息", 8, new String[] { "2024-01-05", "oa丁", "100", "17", "117", "2024-02-05" },
                new String[] { "2024-01-06", "oa戊", "200", "34", "234", "2024-02-06", "", "", "现金", "否" });
        InitImportExcelService.InitImportExcel_sfyf_doImport(upload("yf.xls", yf));
        assertTrue(InitImportExcelService.InitImportExcel_sfyf_isFinished());
        // Payable numbers follow the same pattern with YF and a counter in row order.
        String no = "YF" + today("yyyyMMdd");
        assertArrayEquals(new String[] { "oa丁公司", "GYS00001", "117", "001", "001", "", "", no + "0001",
                "oa戊公司", "GYS00002", "234", "001", "001", "001", "0", no + "0002" },
                q("select gys,gysbh,cast(jshj as int),cglx,fklx,jsfs,sfkp,yfdh from sf_yfd order by djrq"));

        // a blank supplier type, a registered date that is none: refused, the suppliers stay
        sheet(gys = new HSSFWorkbook(), "供应商分类", 6, new String[] { "oa原料" });
        // d keeps its other values from the first import. Only the type is blanked, and the
        // registration date is given with slashes.
        d[2] = "";
        d[18] = "2019/3/1";
        sheet(gys, "供应商档案信息", 9, d);
        try {
            InitImportExcelService.InitImportExcel_gys_doImport(upload("gys.xls", gys));
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("第 10 行的供应商类型不允许为空")
                    && e.getMessage().contains("第 10 行的注册登记日期格式不正确"));
        }
        // Still the two suppliers from the first successful import.
        assertEquals(2, q("select id from gys_da").length);
    }

    @Test
    public void templatesWithoutDataRowsAreRefusedAndReplaceNothing() throws Exception {
        // Seeds one old row by id in each target table, so the refused imports below can be shown
        // to leave them in place.
        SqlUpdater.executeScript(new String[] { "insert into jc_cksz (id,ckbm,ckmc) values ('oa-w0','CK900','oa旧库')",
                "insert into jc_chda (id,chbm,chmc) values ('oa-c0','P900','oa旧产品')",
                "insert into sf_yfd (id,gys) values ('oa-yf0','oa旧供应商')", "insert into sf_ysd (id,kh) values ('oa-ys0','oa旧客户')" });
        HSSFWorkbook ck = new HSSFWorkbook();
        // A title and no rows after it: the import refuses with the no-data message.
        sheet(ck, "仓库信息", 8);
        assertEquals("没有可以导入的数据！", error(() -> InitImportExcelService.InitImportExcel_ck_doImport(upload("ck.xls", ck))));
        // the product list's heading row (index 9) and no product under it
        HSSFWorkbook ch = new HSSFWorkbook();
        sheet(ch, "产品类型", 6, new String[] { "oa五金" });
        // Only the product list's heading texts at index 9, with no product under them.
        sheet(ch, "产品目录", 9, new String[] { "产品编号", "产品名称", "产品类型" });
        String message = error(() -> InitImportExcelService.InitImportExcel_Ch_doImport(upload("ch.xls", ch)));
        assertTrue(message, message.contains("请录入产品目录"));
        HSSFWorkbook yf = new HSSFWorkbook();
        sheet(yf, "采购应付款信息", 8);
        assertEquals("没有可以导入的数据！", error(() -> InitImportExcelService.InitImportExcel_sfyf_doImport(upload("yf.xls", yf))));
        HSSFWorkbook ys = new HSSFWorkbook();
        sheet(ys, "销售应收款信息", 8);
        // This message is not compared; only the refusal and the kept seed row matter.
        error(() -> InitImportExcelService.InitImportExcel_sfys_doImport(upload("ys.xls", ys)));
        // All four seeded ids must still exist, returned in the order of the union.
        assertArrayEquals(new String[] { "oa-w0", "oa-c0", "oa-yf0", "oa-ys0" }, q("select id from jc_cksz where id = 'oa-w0' union all "
                + "select id from jc_chda where id = 'oa-c0' union all select id from sf_yfd where id = 'oa-yf0' union all select id from sf_ysd where id = 'oa-ys0'"));
        SqlUpdater.executeScript(new String[] { "delete from jc_cksz where id = 'oa-w0'", "delete from jc_chda where id = 'oa-c0'",
                "delete from sf_yfd where id = 'oa-yf0'", "delete from sf_ysd where id = 'oa-ys0'" });
    }

    @Test
    public void wrongFilesAreRefused() throws Exception {
        // One workbook with a single department sheet is reused, so each step fails at a later
        // check: file extension, then first sheet title, then sheet count.
        HSSFWorkbook wb = new HSSFWorkbook();
        sheet(wb, "部门信息", 7, new String[] { "oa部" });
        try {
            InitImportExcelService.InitImportExcel_ck_doImport(upload("ck.txt", wb));
            fail();
        } catch (Exception e) {
            assertEquals("上传的文件不是EXCEL文件!", e.getMessage());
        }
        try {
            InitImportExcelService.InitImportExcel_ck_doImport(upload("ck.xls", wb));
            fail();
        } catch (Exception e) {
            assertEquals("模板的第一个工作表应该是仓库信息,请检查是否使用了正确的模板!", e.getMessage());
        }
        try {
            InitImportExcelService.InitImportExcel_Organize_doImport(upload("org.xls", wb));
            fail();
        } catch (Exception e) {
            assertEquals("模板的工作表数量应该是3个,请检查是否使用了正确的模板!", e.getMessage());
        }
        // a user in a department the sheet does not define: nothing is replaced
        String[] before = q("select id from xt_bm order by id");
        // Adding these two sheets gives the organization import its three sheets, so the call gets
        // past the count check to the row check.
        sheet(wb, "用户信息", 11, new String[] { "oa_u9", "oa某", "oa无此部门" });
        sheet(wb, "公司信息", 6, new String[] { "公司", "oa有限公司" });
        try {
            InitImportExcelService.InitImportExcel_Organize_doImport(upload("org.xls", wb));
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("第 12 行的部门名称在部门信息中没有定义"));
        }
        // The department set is unchanged, so the department rows were not replaced even though
        // they were valid.
        assertArrayEquals(before, q("select id from xt_bm order by id"));
        assertFalse(java.util.Arrays.asList(q("select zhanghao from xt_yh")).contains("oa_u9"));
    }
}
