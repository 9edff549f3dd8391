/*
 * Builds list exports and printouts for a module. Each public entry point gets the module's
 * ListModel from ConfigCache, fills it in place with init, applyColumnOrder and applyPermissions,
 * then passes it to a private writer. The writers reload the saved SQL and page number through
 * SqlBackup using tempSqlId. The current-page variants fetch one page with SqlRunner.queryPage,
 * and the full variants fetch every row with SqlQuery.queryRows. Excel output is written straight
 * to the response stream with jxl, while print output is returned as an HTML string. Two link
 * builders emit anchors that pass the same request parameters on to the print and export JSP
 * pages.
 */
package com.lf.lfbase.common;

import java.text.DecimalFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlRunner;
import com.lf.lfbase.util.Pager;
import com.lf.lfbase.util.WebUtil;

/**
 * 列表导出与打印。
 *
 * <p>提供：
 * <ul>
 *   <li><b>Excel 导出</b>（基于 jxl 的 WritableWorkbook）：当前页导出与全部导出</li>
 *   <li><b>HTML 打印</b>（两种模式）:
 *       <ul>
 *         <li>当前页打印：按 tempSqlId 中的 SQL 与页码分页取数</li>
 *         <li>全部打印：按打印分页行数 (printRowsPerPage) 将全部数据
 *             拆成多个表格</li>
 *       </ul>
 *   </li>
 *   <li>打印链接与导出链接的 HTML 片段</li>
 * </ul>
 * </p>
 */
public final class ListExporter {

    // ================================================================
    // Excel Export
    // ================================================================

    /**
     * Excel 导出当前页，写入 response 输出流。
     *
     * @param request 包含 modul_id / tempSqlId 参数
     * @param response HTTP 响应，xls 内容写入其输出流
     * @throws Exception 任何查询或 jxl 操作异常
     */
    public static void exportExcel(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Every public entry point runs the same setup order: look up the model, call init with
        // the menu URL, reorder columns to selectedItems, then apply permissions. The writer reads
        // listItems only after all three calls.
        String modulName = ModuleCache.getModuleName(request);
        ListModel listModel = ConfigCache.getOrCreate(modulName);
        String modulID = request.getParameter("modul_id");
        MenuItem theModule = ModuleCache.getModule(modulID);//根据模块 ID 获取该模块菜单对象
        String selfUrl = "";
        // A module ID with no menu entry leaves selfUrl empty instead of failing.
        if (theModule != null) selfUrl = theModule.hrefUrl;
        listModel.init("", "", selfUrl, modulID, request);
        ListItem.applyColumnOrder(listModel.listItems, listModel.selectedItems);
        listModel.applyPermissions(request);
        writeExcelPage(listModel, request, response);
    }

    /**
     * 输出当前页数据的 Excel 表内容到 response 输出流。
     *
     * <p>按 tempSqlId 中的 SQL 与页码分页取数，使用 jxl 的 WritableWorkbook 写出 xls。</p>
     */
    private static void writeExcelPage(ListModel listModel, HttpServletRequest request,
                                       HttpServletResponse response) throws Exception {
        String tempSqlId = request.getParameter("tempSqlId");
        Pager pager = new Pager();
        // queryString[0] 为 SQL，queryString[1] 为当前页码
        String[] queryString = SqlBackup.loadSqlBackup(tempSqlId);
        if (queryString.length != 2) return;

        pager.pageSize = Integer.valueOf(listModel.displayRowsPerPage);
        pager.pageMultiplier = 1;
        String tempCurrentPageStr = queryString[1];
        // A blank saved page number falls back to page 1.
        if (WebUtil.isBlank(tempCurrentPageStr)) {
            tempCurrentPageStr = "1";
        }
        pager.currentPage = WebUtil.parseIntSafe(tempCurrentPageStr);
        // Row [0][0] of the result holds the total count. Row [1] holds the page's cells as one
        // flat array.
        String[][] allResultStrings = SqlRunner.queryPage(queryString[0], pager.currentPage, pager.pageSize);
        pager.totalCount = WebUtil.parseIntSafe(allResultStrings[0][0]);
        pager.extraArgs = allResultStrings[1];
        // 以下为：excel 导出部分
        WritableWorkbook writableWorkbook = Workbook.createWorkbook(response.getOutputStream());
        try {
            int sheetIndex = 0;//  表标号
            //  设置字体
            WritableFont wf = new WritableFont(WritableFont.createFont("宋体"), 10);
            //  设置单元格式
            WritableCellFormat wcf = new WritableCellFormat(wf);
            wcf.setWrap(false);
            // 在 Excel 工作簿中建立一张名为"1111"的工作表，放在工作簿的第一个位置
            WritableSheet wsheet = writableWorkbook.createSheet("1111", sheetIndex);
            //  合并单元格
            wsheet.mergeCells(0, 0, listModel.getColumnCount() - 2, 0);
            //输出 Excel 的表头标题
            wsheet.addCell(new Label(0, 0, listModel.listTitle, wcf));
            //输出 Excel 的第二行列名
            wsheet.addCell(new Label(0, 1, "行号", wcf));
            int seatcol = 1;
            // seatcol advances only for visible items, so the headings sit in adjacent columns
            // with no gaps for hidden ones.
            for (int i1 = 0; i1 < listModel.listItems.size(); i1++) {
                if (!((ListItem) listModel.listItems.get(i1)).hidden.equalsIgnoreCase("1")) {
                    wsheet.addCell(new Label(seatcol++, 1, ((ListItem) listModel.listItems.get(i1)).title, wcf));
                }
            }
            int orecord = 2;
            // Each row in extraArgs takes listItems.size()+1 cells: a leading row number, then one
            // cell per item with hidden items included. With 4 items, rows start at 0, 5 and 10.
            for (int i2 = 0; i2 < pager.extraArgs.length; i2 = i2 + listModel.listItems.size() + 1) {
                // The row number comes from the query result itself, not from the sheet position.
                int seatnumber = WebUtil.parseIntSafe((String) pager.extraArgs[i2]);
                wsheet.addCell(new Label(0, orecord, Integer.toString(seatnumber), wcf));
                seatcol = 1;
                for (int i3 = 0; i3 < listModel.listItems.size(); i3++) {
                    ListItem aListItem = (ListItem) listModel.listItems.get(i3);
                    // Hidden items are skipped for output, but i3 still counts them. This keeps
                    // the index into extraArgs aligned, while seatcol counts only visible columns.
                    if (aListItem.hidden.equalsIgnoreCase("1")) continue;
                    String aCell;
                    // The +1 skips the leading row-number cell of the current row.
                    aCell = aListItem.formatValueOrSpace((String) pager.extraArgs[i2 + i3 + 1]);

                    // Data types "2" and "6" become numeric cells holding parseDoubleSafe of the
                    // formatted value. Every other type is written as a text Label.
                    if (aListItem.dataType.equalsIgnoreCase("2") || aListItem.dataType.equalsIgnoreCase("6")) {
                        jxl.write.Number dgt = new jxl.write.Number(seatcol, orecord, WebUtil.parseDoubleSafe(aCell));
                        wsheet.addCell(dgt);
                    } else {
                        wsheet.addCell(new Label(seatcol, orecord, aCell, wcf));
                    }
                    seatcol++;
                }
                orecord++;
            }
            //输出到 Excel 中
            writableWorkbook.write();
        } catch (Exception e) {
            // The stack trace is printed and the exception rethrown, so the caller still sees the
            // failure after finally closes the workbook.
            e.printStackTrace();
            throw e;
        } finally {
            writableWorkbook.close();
        }
    }

    // ================================================================
    // SQL Excel Export
    // ================================================================

    /**
     * Excel 导出全部数据。
     *
     * <p>与 {@link #exportExcel} 不同，直接执行 tempSqlId 中的 SQL 取得全部结果（不分页），
     * 再用 jxl 写出 xls。</p>
     */
    public static void exportSqlExcel(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Same setup as exportExcel. Only the writer differs.
        String modulName = ModuleCache.getModuleName(request);
        ListModel listModel = ConfigCache.getOrCreate(modulName);
        String modulID = request.getParameter("modul_id");
        MenuItem theModule = ModuleCache.getModule(modulID);
        String selfUrl = "";
        if (theModule != null) selfUrl = theModule.hrefUrl;
        listModel.init("", "", selfUrl, modulID, request);
        ListItem.applyColumnOrder(listModel.listItems, listModel.selectedItems);
        listModel.applyPermissions(request);
        writeSqlExcel(listModel, request, response);
    }

    private static void writeSqlExcel(ListModel listModel, HttpServletRequest request,
                                      HttpServletResponse response) throws Exception {
        String tempSqlId = request.getParameter("tempSqlId");
        String[] queryString = SqlBackup.loadSqlBackup(tempSqlId);
        // Only the SQL part of the backup is used here; the saved page number is ignored.
        if (queryString.length != 2) return;

        String ansSql = queryString[0];
        // 结果为按行依次排列的全部单元格值
        String[] allResultStrings = SqlQuery.queryRows(ansSql);
        // An empty or null result returns before any workbook is written to the response.
        if (allResultStrings == null || allResultStrings.length == 0) {
            return;
        }
        WritableWorkbook writableWorkbook = Workbook.createWorkbook(response.getOutputStream());
        try {
            int sheetIndex = 0;
            WritableFont wf = new WritableFont(WritableFont.createFont("宋体"), 10);
            WritableCellFormat wcf = new WritableCellFormat(wf);
            wcf.setWrap(false);
            WritableSheet wsheet = writableWorkbook.createSheet("1111", sheetIndex);
            wsheet.mergeCells(0, 0, listModel.getColumnCount() - 2, 0);
            wsheet.addCell(new Label(0, 0, listModel.listTitle, wcf));
            wsheet.addCell(new Label(0, 1, "行号", wcf));
            int seatcol = 1;
            for (int c = 0; c < listModel.listItems.size(); c++) {
                if (!((ListItem) listModel.listItems.get(c)).hidden.equalsIgnoreCase("1")) {
                    wsheet.addCell(new Label(seatcol++, 1, ((ListItem) listModel.listItems.get(c)).title, wcf));
                }
            }
            int orecord = 2;
            // The stride is the item count with no extra cell. With 3 items and 9 cells, rows
            // start at 0, 3 and 6 and land on sheet rows 2, 3 and 4.
            for (int i2 = 0; i2 < allResultStrings.length; i2 = i2 + listModel.listItems.size()) {
                // The row number is derived from the sheet row, so sheet row 2 is numbered 1.
                wsheet.addCell(new Label(0, orecord, Integer.toString(orecord - 1), wcf));
                seatcol = 1;
                for (int i3 = 0; i3 < listModel.listItems.size(); i3++) {
                    ListItem aListItem = (ListItem) listModel.listItems.get(i3);
                    if (aListItem.hidden.equalsIgnoreCase("1")) continue;
                    String aCell;
                    // There is no +1 offset because these rows carry no leading row-number cell.
                    aCell = aListItem.formatValueOrSpace(allResultStrings[i2 + i3]);
                    if (aListItem.dataType.equalsIgnoreCase("2") || aListItem.dataType.equalsIgnoreCase("6")) {
                        jxl.write.Number dgt = new jxl.write.Number(seatcol, orecord, WebUtil.parseDoubleSafe(aCell));
                        wsheet.addCell(dgt);
                    } else {
                        wsheet.addCell(new Label(seatcol, orecord, aCell, wcf));
                    }
                    seatcol++;
                }
                orecord++;
            }
            writableWorkbook.write();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            writableWorkbook.close();
        }
    }

    // ================================================================
    // HTML Print (current page + all pages)
    // ================================================================

    /**
     * HTML 打印（当前页，返回格式化的 HTML 字符串）。
     *
     * <p>输出标题表格、带列头与行号的数据表格，需要合计时附带"总计"行。</p>
     *
     * @param request 包含 modul_id / tempSqlId 参数
     * @return 格式化后的 HTML table 字符串
     */
    public static String buildPrintHtml(HttpServletRequest request) throws Exception {
        // Same setup as the Excel entry points. The result is returned as HTML instead of being
        // streamed.
        String modulName = ModuleCache.getModuleName(request);
        ListModel listModel = ConfigCache.getOrCreate(modulName);
        String modulID = request.getParameter("modul_id");
        MenuItem theModule = ModuleCache.getModule(modulID);//根据模块 ID 获取该模块菜单对象
        String selfUrl = "";
        if (theModule != null) selfUrl = theModule.hrefUrl;
        listModel.init("", "", selfUrl, modulID, request);
        ListItem.applyColumnOrder(listModel.listItems, listModel.selectedItems);
        listModel.applyPermissions(request);
        return buildPrintTable(listModel, request);
    }

    /**
     * 按当前页数据生成 HTML table 字符串。
     */
    private static String buildPrintTable(ListModel listModel, HttpServletRequest request) throws Exception {
        String tempSqlId = request.getParameter("tempSqlId");
        Pager pager = new Pager();
        String[] queryString = SqlBackup.loadSqlBackup(tempSqlId);
        // A malformed backup yields an empty string rather than an empty table.
        if (queryString.length != 2) return "";
        pager.pageSize = Integer.valueOf(listModel.displayRowsPerPage);
        pager.pageMultiplier = 1;
        String tempCurrentPageStr = queryString[1];
        if (WebUtil.isBlank(tempCurrentPageStr)) {
            tempCurrentPageStr = "1";
        }
        pager.currentPage = WebUtil.parseIntSafe(tempCurrentPageStr);
        String[][] allResultStrings = SqlRunner.queryPage(queryString[0], pager.currentPage, pager.pageSize);
        pager.totalCount = WebUtil.parseIntSafe(allResultStrings[0][0]);
        pager.extraArgs = allResultStrings[1];

        String result = "";
        // Every emitted line ends with CRLF.
        String s = "\r\n";
        result = result + " <table width=\"100%\" border=\"0\" cellpadding=\"5\" cellspacing=\"0\">" + s;
        result = result + "     <tr>" + s;
        result = result + "         <td nowrap align=\"center\"  class=\"print_list_title\" >" + s;
        result = result + listModel.listTitle;
        result = result + "\t\t    </td>" + s;
        result = result + "\t    </tr>" + s;
        result = result + "\t </table>" + s;
        // data table
        result = result + " <table width=\"100%\" border=\"1\" cellpadding=\"5\" cellspacing=\"0\" >" + s;
        result = result + "     <tr>" + s;
        result = result + "         <td  nowrap align=\"center\"  class=\"print_list_head_td\" >" + s;
        result = result + "\t\t      &nbsp;序号&nbsp;    " + s;
        result = result + "\t\t    </td>" + s;
        for (int i = 0; i < listModel.listItems.size(); i++) {
            if (!((ListItem) listModel.listItems.get(i)).hidden.equalsIgnoreCase("1")) {
                result = result + "         <td nowrap align=\"center\"   class=\"print_list_head_td\" >" + s;
                result = result + "\t\t      " + ((ListItem) listModel.listItems.get(i)).title + "    " + s;
                result = result + "\t\t    </td>" + s;
            }
        }
        result = result + "\t    </tr>" + s;
        String title = result;
        result = "";
        // The flag is only set inside the row loop, after hidden items are skipped. A page with no
        // rows, or whose summed items are all hidden, therefore gets no total row.
        boolean requiredSum = false;
        // The stride matches writeExcelPage: each row is one leading row number plus one cell per
        // item, hidden ones included.
        for (int i = 0; i < pager.extraArgs.length; i = i + 1 + listModel.listItems.size()) {
            result = result + "     <tr>" + s;
            result = result + "         <td align=\"center\"   class=\"print_list_content_td\" >" + s;
            result = result + pager.extraArgs[i] + s;
            result = result + "\t\t    </td>" + s;
            for (int n = 0; n < listModel.listItems.size(); n++) {
                ListItem items = (ListItem) listModel.listItems.get(n);
                if (items.hidden.equalsIgnoreCase("1")) continue;
                // Numeric types "2" and "6" are right-aligned; all others are left-aligned.
                if (items.dataType.equalsIgnoreCase("6") || items.dataType.equalsIgnoreCase("2")) {
                    result = result + "         <td align=\"right\"  class=\"print_list_content_td\" >" + s;
                } else {
                    result = result + "         <td align=\"left\"  class=\"print_list_content_td\" >" + s;
                }
                // After formatValue, type "6" is reformatted with 0 decimals and type "2" with the
                // item's decimalNum.
                String aCell = items.formatValue((String) pager.extraArgs[i + n + 1]);
                if (items.dataType.equalsIgnoreCase("6")) {
                    aCell = WebUtil.formatNumberWithDecimals(aCell, 0);
                } else if (items.dataType.equalsIgnoreCase("2")) {
                    aCell = WebUtil.formatNumberWithDecimals(aCell, items.decimalNum);
                }
                if (items.requiredSum.equalsIgnoreCase("1")) {
                    requiredSum = true;
                }
                result = result + aCell + s;
                result = result + "\t\t    </td>" + s;
            }
            result = result + "\t    </tr>" + s;
        }
        // 合计
        String sums = "";
        if (requiredSum) {
            // sumStrs is read at index i, the item's position in listItems with hidden items
            // included. Its order must therefore match listItems after applyColumnOrder.
            String[] sumStrs = SqlBackup.queryBackupColumns(tempSqlId, listModel.buildSumSelect());
            sums = sums + "\r\n      <tr>";
            sums = sums + "\r\n          <td  align='center'   nowrap> 总 计</td>";
            for (int i = 0; i < listModel.listItems.size(); i++) {
                ListItem items = (ListItem) listModel.listItems.get(i);
                if (items.hidden.equalsIgnoreCase("1")) continue;
                if (items.requiredSum.equalsIgnoreCase("1")) {
                    // A summed item whose type is neither "2" nor "6" shows a blank cell.
                    String strToDisplay = "&nbsp;";
                    if (items.dataType.equalsIgnoreCase("6")) {
                        strToDisplay = WebUtil.formatNumberWithDecimals(sumStrs[i], 0);
                    } else if (items.dataType.equalsIgnoreCase("2")) {
                        strToDisplay = WebUtil.formatNumberWithDecimals(sumStrs[i], items.decimalNum);
                    }
                    sums = sums + "\r\n          <td  align='right'   nowrap> " + strToDisplay + "</td>";
                } else {
                    sums = sums + "\r\n          <td  align='center'   nowrap> &nbsp;</td>";
                }
            }
            sums = sums + "\r\n      </tr>";
        }
        // The total row is placed directly after the header, above the data rows. The data table
        // is then closed.
        result = title + sums + result + s + "</table>";
        return result;
    }

    /**
     * HTML 打印（全部，返回多页 HTML）。
     *
     * <p>输出：多个表格（每个表格一页），按
     * {@code printRowsPerPage} 分页，每页末尾附带页码。</p>
     *
     * @param request 包含 modul_id / tempSqlId 参数
     * @return 包含多个 &lt;table&gt; 的 HTML 字符串
     */
    public static String buildPagedPrintHtml(HttpServletRequest request) throws Exception {
        // Same setup as the other entry points. This variant prints every row split into pages.
        String modulName = ModuleCache.getModuleName(request);
        ListModel listModel = ConfigCache.getOrCreate(modulName);
        String modulID = request.getParameter("modul_id");
        MenuItem theModule = ModuleCache.getModule(modulID);//根据模块 ID 获取该模块菜单对象
        String selfUrl = "";
        if (theModule != null) selfUrl = theModule.hrefUrl;
        listModel.init("", "", selfUrl, modulID, request);
        ListItem.applyColumnOrder(listModel.listItems, listModel.selectedItems);
        listModel.applyPermissions(request);
        return buildPagedPrintTable(listModel, request);
    }

    /**
     * 按打印分页行数将全部数据拆成多个表格。
     */
    private static String buildPagedPrintTable(ListModel listModel, HttpServletRequest request) throws Exception {
        String tempSqlId = request.getParameter("tempSqlId");
        String[] queryString = SqlBackup.loadSqlBackup(tempSqlId);
        if (queryString.length != 2) return "";
        String ansSql = queryString[0];
        // The result is a flat cell array with listItems.size() cells per row.
        String[] allResultStrings = SqlQuery.queryRows(ansSql);
        if (allResultStrings == null || allResultStrings.length == 0) {
            return "";
        }
        int pageCount = 0;
        int column = listModel.listItems.size();
        int limitedRow = listModel.printRowsPerPage;
        // 未设置打印行数时全部数据打印在一页中
        if (limitedRow <= 0) limitedRow = (allResultStrings.length + column - 1) / column;
        // This is a ceiling division of rows by rows per page. For 100 cells, 4 columns and 10
        // rows per page: 100/4/10 = 2, and since 2*4*10 = 80 < 100, pageCount becomes 3.
        pageCount = allResultStrings.length / column / limitedRow;
        if (pageCount * column * limitedRow < allResultStrings.length) {
            pageCount += 1;
        }

        String result = "";
        String s = "\r\n";
        // nowPage is the printed page number. nowRecord indexes cells in the flat array, not rows.
        // record is the printed row number.
        int nowPage = 1;
        int nowRecord = 0;
        int record = 1;
        String sums = "";
        result = result + " <table width=\"100%\" border=\"0\" cellpadding=\"5\" cellspacing=\"0\" >" + s;
        result = result + "     <tr>" + s;
        result = result + "         <td  align=\"center\" class=\"print_list_title\" >" + s;
        result = result + listModel.listTitle;
        result = result + "\t\t    </td>" + s;
        result = result + "\t    </tr>" + s;
        result = result + "\t </table>" + s;
        // Each pass renders one page and consumes exactly column*limitedRow cells, padding
        // included.
        while (nowRecord < allResultStrings.length) {
            result = result + " <table width=\"100%\" border=\"1\" cellpadding=\"5\" cellspacing=\"0\" >" + s;
            result = result + "     <tr>" + s;
            result = result + "         <td nowrap  align=\"center\"  class=\"print_list_head_td\" >" + s;
            result = result + "\t\t      &nbsp;序号&nbsp;    " + s;
            result = result + "\t\t    </td>" + s;
            for (int i = 0; i < listModel.listItems.size(); i++) {
                if (!((ListItem) listModel.listItems.get(i)).hidden.equalsIgnoreCase("1")) {
                    result = result + "         <td nowrap align=\"center\" class=\"print_list_head_td\" >" + s;
                    result = result + "\t\t      " + ((ListItem) listModel.listItems.get(i)).title + "    " + s;
                    result = result + "\t\t    </td>" + s;
                }
            }
            result = result + "\t    </tr>" + s;
            // title captures everything built so far, earlier pages included, plus this page's
            // header. result then collects only this page's rows.
            String title = result;
            result = "";
            boolean requiredSum = false;
            // Every page prints exactly limitedRow rows, so the last page is padded to full
            // height.
            for (int j = 0; j < limitedRow; j++) {
                result = result + "     <tr>" + s;
                result = result + "         <td align=\"center\"  class=\"print_list_content_td\" >" + s;
                result = result + Integer.toString(record) + s;
                result = result + "\t\t    </td>" + s;
                for (int n = 0; n < column; n++) {
                    ListItem items = (ListItem) listModel.listItems.get(n);
                    // Hidden items still advance nowRecord, keeping the cell index aligned with
                    // the column position.
                    if (items.hidden.equalsIgnoreCase("1")) {
                        nowRecord++;
                        continue;
                    }
                    if (nowRecord < allResultStrings.length) {
                        if (items.dataType.equalsIgnoreCase("6") || items.dataType.equalsIgnoreCase("2")) {
                            result = result + "         <td align=\"right\"  class=\"print_list_content_td\" >" + s;
                        } else {
                            result = result + "         <td align=\"left\"  class=\"print_list_content_td\" >" + s;
                        }
                        // Cells here only get formatValue. Number formatting is applied to the
                        // total row alone.
                        String aCell = items.formatValue(allResultStrings[nowRecord]);
                        if (items.requiredSum.equalsIgnoreCase("1")) {
                            requiredSum = true;
                        }
                        result = result + aCell + s;
                        result = result + "\t\t    </td>" + s;
                        nowRecord++;
                    } else {
                        // 数据不足一页时以空单元格补齐
                        result = result + "         <td align=\"left\"  class=\"print_list_content_td\" >" + s;
                        result = result + "&nbsp;" + s;
                        result = result + "\t\t    </td>" + s;
                        nowRecord++;
                    }
                }
                result = result + "\t    </tr>" + s;
                // record keeps counting across pages. With 10 rows per page, page 2 starts at 11.
                record++;
            }
            // 合计
            sums = "";
            // The total row is rebuilt for each page from the same tempSqlId and sum select,
            // indexed by item position as in buildPrintTable.
            if (requiredSum) {
                String[] sumStrs = SqlBackup.queryBackupColumns(tempSqlId, listModel.buildSumSelect());
                sums = sums + "\r\n      <tr>";
                sums = sums + "\r\n          <td  align='center'   nowrap> 总 计</td>";
                for (int i = 0; i < listModel.listItems.size(); i++) {
                    ListItem items = (ListItem) listModel.listItems.get(i);
                    if (items.hidden.equalsIgnoreCase("1")) continue;
                    if (items.requiredSum.equalsIgnoreCase("1")) {
                        String strToDisplay = "&nbsp;";
                        if (items.dataType.equalsIgnoreCase("6")) {
                            // Here the sum is parsed to a double and formatted with a
                            // DecimalFormat built from groupedNumberPattern, rather than with
                            // formatNumberWithDecimals.
                            double dSum = WebUtil.parseDoubleSafe(sumStrs[i]);
                            DecimalFormat df;
                            df = new DecimalFormat(WebUtil.groupedNumberPattern(0));
                            strToDisplay = df.format(dSum);
                        } else if (items.dataType.equalsIgnoreCase("2")) {
                            double dSum = WebUtil.parseDoubleSafe(sumStrs[i]);
                            DecimalFormat df;
                            df = new DecimalFormat(WebUtil.groupedNumberPattern(items.decimalNum));
                            strToDisplay = df.format(dSum);
                        }
                        sums = sums + "\r\n          <td  align='right'   nowrap> " + strToDisplay + "</td>";
                    } else {
                        sums = sums + "\r\n          <td  align='center'   nowrap> &nbsp;</td>";
                    }
                }
                sums = sums + "\r\n      </tr>";
            }
            // The page's table is closed and followed by a footer showing the current page and
            // pageCount.
            result = title + sums + result + s + "</table>";
            result = result + " \t  <table width=\"100%\" border=\"1\">" + s;
            result = result + "        <tr>" + s;
            result = result + "          <td align=\"center\" class=\"print_list_foot_td\">第&nbsp;" + Integer.toString(nowPage) + "&nbsp;页，&nbsp;&nbsp;&nbsp;&nbsp;共&nbsp;" + Integer.toString(pageCount) + "" + "&nbsp;页&nbsp;" + s;
            result = result + "\t\t\t</td>" + s;
            result = result + "       </tr>" + s;
            result = result + "      </table>" + s;
            nowPage++;
        }
        return result;
    }

    // ================================================================
    // Links builders (打印与导出链接)
    // ================================================================

    /**
     * 构建"当前页打印"与"全部打印"链接的 HTML。
     */
    public static String buildPrintLinks(HttpServletRequest request) {
        // Both anchors carry modul_id, tempSqlId, _mainCN and _mainID, each escaped, and open in a
        // new window. The current page goes to current_list_print.jsp and everything else to
        // all_list_print.jsp.
        String result = "";

        String s = "\r\n";
        String modul_id = escapeHtml(request.getParameter("modul_id"));
        String tempSqlId = escapeHtml(request.getParameter("tempSqlId"));
        String mainCn = escapeHtml(request.getParameter("_mainCN"));
        String mainID = escapeHtml(request.getParameter("_mainID"));

        result = result + "   <table width=90%> " + s;
        String pringCurrentPage = "当前页打印";
        String currentPageHref = "current_list_print.jsp";
        result = result + "       <tr>" + s;
        result = result + "          <td class='list_content_td0'  nowrap><a href='" + currentPageHref + "?modul_id=" + modul_id + "&tempSqlId=" + tempSqlId + "&_mainCN=" + mainCn
                + "&_mainID=" + mainID + "'  target= _blank>" + pringCurrentPage + "</a>&nbsp;&nbsp;" + s;
        result = result + "\t\t     </td>" + s;
        result = result + "       </tr>" + s;
        String allPagetitle = "全部打印";
        String allPageHref = "all_list_print.jsp";
        result = result + "       <tr>" + s;
        result = result + "          <td class='list_content_td0'  nowrap><a href='" + allPageHref + "?modul_id=" + modul_id + "&tempSqlId=" + tempSqlId + "&_mainCN=" + mainCn
                + "&_mainID=" + mainID + "'  target= _blank>" + allPagetitle + "</a>&nbsp;&nbsp;" + s;
        result = result + "\t\t     </td>" + s;
        result = result + "       </tr>" + s;
        result = result + "      </table>" + s;
        return result;
    }

    /**
     * 构建"当前页导出EXCEL"与"全部导出EXCEL"链接的 HTML。
     */
    public static String buildExportLinks(HttpServletRequest request) {
        // Builds the same parameter set as buildPrintLinks, pointing at the current-page and
        // all-rows export JSPs, but without a target attribute.
        String result = "";
        String s = "\r\n";
        String modul_id = escapeHtml(request.getParameter("modul_id"));
        String tempSqlId = escapeHtml(request.getParameter("tempSqlId"));
        String mainCn = escapeHtml(request.getParameter("_mainCN"));
        String mainID = escapeHtml(request.getParameter("_mainID"));

        String string = "当前页导出EXCEL";
        result = result + "   <table width=90%> " + s;
        String stringhref = "current_export_execel.jsp";
        result = result + "       <tr>" + s;
        result = result + "          <td class='list_content_td0'  nowrap><a href='" + stringhref + "?modul_id=" + modul_id + "&tempSqlId=" + tempSqlId + "&_mainCN=" + mainCn
                + "&_mainID=" + mainID + "'  >" + string + "</a>&nbsp;&nbsp;" + s;
        result = result + "\t\t     </td>" + s;
        result = result + "       </tr>" + s;
        String allPagetitle = "全部导出EXCEL";
        String allPageHref = "all_export_execel.jsp";
        result = result + "       <tr>" + s;
        result = result + "          <td class='list_content_td0'  nowrap><a href='" + allPageHref + "?modul_id=" + modul_id + "&tempSqlId=" + tempSqlId + "&_mainCN=" + mainCn
                + "&_mainID=" + mainID + "' >" + allPagetitle + "</a>&nbsp;&nbsp;" + s;
        result = result + "\t\t     </td>" + s;
        result = result + "       </tr>" + s;
        result = result + "       </table>" + s;
        return result;
    }

    /**
     * 转义 HTML 属性值中的特殊字符；null 按字符串 "null" 输出。
     */
    private static String escapeHtml(String value) {
        // A missing parameter becomes the text "null", so the link still carries the parameter
        // name.
        if (value == null) {
            return "null";
        }
        // The & is replaced first so that entities produced by the later replacements are not
        // escaped again; "<" becomes "&lt;", not "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
