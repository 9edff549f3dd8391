/*
 * Imports sales receivables from an uploaded binary .xls workbook into the sf_ysd table.
 * importExcel parses the multipart request and checks that the workbook has exactly one sheet
 * whose cell (0,0) holds the expected title. It then walks the data rows from index 8 twice. The
 * first pass only collects per-row messages and finds where the data ends. The second pass runs
 * only when no message was collected: it builds one SQL batch that deletes all existing rows,
 * inserts one row per sheet row, copies customer fields from kh_da, and runs it through a single
 * executeUpdate call.
 */
package com.lf.lfbase.product;

import com.lf.lfbase.common.ExcelCellReader;
import com.lf.lfbase.common.FileUploadHelper;
import com.lf.lfbase.common.OptionService;
import com.lf.lfbase.common.DjhProcedure;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.PinyinInitials;
import com.lf.lfbase.util.WebUtil;

import java.io.InputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Has only static members and no fields, so nothing is kept between calls.
 */
public final class SalesReceivableImport {
	/**
	 * Returns true when the query yields an array of at least one entry; a null result or an empty
	 * array gives false.
	 */
	public static boolean hasReceivables() throws Exception {
		String sql;
		String[] rows;
		sql = "select top 1 id from sf_ysd ";
		do {
			if ((rows = SqlQuery.queryRows("select top 1 id from sf_ysd ")) != null
					&& rows.length >= 1) {
				return true;
			}
		} while (false);
		return false;
	}

	// Doubles single quotes so the value can sit inside a SQL string literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Reads the upload from the form field myfile. The name check accepts any file name that
	 * contains xls in any letter case, for example Data.XLS.
	 */
	public static void importExcel(HttpServletRequest request) throws Exception {
		Map fileMap;
		FileItem fileItem;
		fileMap = FileUploadHelper.parseUploadForm(request);
		fileItem = (FileItem) fileMap.get("myfile");
		if (fileItem.getName().toLowerCase().indexOf("xls") < 0) {
			throw new Exception("\u4e0a\u4f20\u7684\u6587\u4ef6\u4e0d\u662fEXCEL\u6587\u4ef6!");
		}
		// A zero-size upload returns without reading the workbook or touching the table.
		if (fileItem.getSize() > 0) {
			InputStream inputStream;
			POIFSFileSystem fileSystem;
			HSSFWorkbook workbook;
			HSSFSheet sheet;
			String title;
			String newline = "\r\n";
			String errors = "";
			inputStream = fileItem.getInputStream();
			fileSystem = new POIFSFileSystem(inputStream);
			workbook = new HSSFWorkbook(fileSystem);
			// Both template checks throw before any row is read; the title is trimmed and compared
			// ignoring case.
			if (workbook.getNumberOfSheets() != 1) {
				throw new Exception("\u6a21\u677f\u7684\u5de5\u4f5c\u8868\u6570\u91cf\u5e94\u8be5\u662f1\u4e2a,\u8bf7\u68c0\u67e5\u662f\u5426\u4f7f\u7528\u4e86\u6b63\u786e\u7684\u6a21\u677f!");
			}
			sheet = workbook.getSheetAt(0);
			title = ExcelCellReader.getCellText(sheet, 0, 0).trim();
			if (!title.equalsIgnoreCase("\u9500\u552e\u5e94\u6536\u6b3e\u4fe1\u606f")) {
				throw new Exception("\u6a21\u677f\u7684\u7b2c\u4e00\u4e2a\u5de5\u4f5c\u8868\u5e94\u8be5\u662f\u5e94\u6536\u4fe1\u606f,\u8bf7\u68c0\u67e5\u662f\u5426\u4f7f\u7528\u4e86\u6b63\u786e\u7684\u6a21\u677f!");
			}
			// Starts one past the last row index POI reports. The first pass lowers it to the
			// first empty row, so the second pass and the final count check stop at the same
			// place.
			int lastRow = sheet.getLastRowNum() + 1;
			// Data rows start at index 8; a row with empty date, customer and amount ends the data
			for (int row = 8; row < lastRow; row++) {
				String dateText;
				String customerName;
				String noTaxAmount;
				String taxAmount;
				String deadlineText;
				dateText = ExcelCellReader.getCellText(sheet, row, 0);
				// A blank date together with blank columns 1 and 2 ends the data. A blank date
				// with anything in column 1 or 2 is recorded as an error, and the row is still
				// checked further.
				if (WebUtil.isBlank(dateText)) {
					if (WebUtil.isBlank(ExcelCellReader.getCellText(sheet, row, 1))
							&& WebUtil.isBlank(ExcelCellReader.getCellText(
									sheet, row, 2))) {
						lastRow = row;
						break;
					} else {
						// Messages are appended with <br> and CRLF, so every problem in every row
						// is reported together in one exception.
						errors += " \u9500\u552e\u5e94\u6536\u6b3e\u4fe1\u606f\u7684\u7b2c "
								+ Integer.toString(row + 1) + " \u884c\u7684\u5355\u636e\u65e5\u671f\u4e0d\u5141\u8bb8\u4e3a\u7a7a"
								+ ";<br> " + newline;
					}
				}
				if (!WebUtil.isDateString(dateText)) {
					errors += " \u9500\u552e\u5e94\u6536\u6b3e\u4fe1\u606f\u7684\u7b2c "
							+ Integer.toString(row + 1)
							+ " \u884c\u7684\u5355\u636e\u65e5\u671f\u683c\u5f0f\u4e0d\u6b63\u786e,\u683c\u5f0f\u4e3a 2008-01-01 " + ";<br> "
							+ newline;
				}
				customerName = ExcelCellReader.getCellText(sheet, row, 1);
				if (WebUtil.isBlank(customerName)) {
					errors += " \u9500\u552e\u5e94\u6536\u6b3e\u4fe1\u606f\u7684\u7b2c " + Integer.toString(row + 1)
							+ " \u884c\u7684\u5ba2\u6237\u4e0d\u5141\u8bb8\u4e3a\u7a7a" + ";<br> " + newline;
				}
				// Customer text must resolve to a non-blank value under option code 252; the same
				// lookup later supplies kh_id.
				if (WebUtil.isBlank(OptionService.lookupColumnValue("252",
						customerName))) {
					errors += " \u9500\u552e\u5e94\u6536\u6b3e\u4fe1\u606f\u7684\u7b2c "
							+ Integer.toString(row + 1)
							+ " \u884c\u7684\u5ba2\u6237\u5728\u5ba2\u6237\u5b9a\u4e49\u4e2d\u4e0d\u6b63\u786e\uff0c\u8bf7\u68c0\u67e5\u662f\u5ba2\u6237\u7b80\u79f0\u5f55\u5165\u4e0d\u6b63\u786e,\u8fd8\u662f\u672a\u5728\u5ba2\u6237\u4fe1\u606f\u4e2d\u5b9a\u4e49"
							+ ";<br> " + newline;
				}
				noTaxAmount = ExcelCellReader.getCellText(sheet, row, 2);
				if (WebUtil.isBlank(noTaxAmount)) {
					errors += " \u9500\u552e\u5e94\u6536\u6b3e\u4fe1\u606f\u7684\u7b2c " + Integer.toString(row + 1)
							+ " \u884c\u7684\u65e0\u7a0e\u91d1\u989d\u4e0d\u5141\u8bb8\u4e3a\u7a7a" + ";<br> " + newline;
				}
				taxAmount = ExcelCellReader.getCellText(sheet, row, 3);
				if (WebUtil.isBlank(taxAmount)) {
					errors += " \u9500\u552e\u5e94\u6536\u6b3e\u4fe1\u606f\u7684\u7b2c " + Integer.toString(row + 1)
							+ " \u884c\u7684\u7a0e\u989d\u4e0d\u5141\u8bb8\u4e3a\u7a7a" + ";<br> " + newline;
				}
				// Column 5 gets the same blank and date checks as column 0. Column 4 is not
				// validated here and is only read as a number in the second pass.
				deadlineText = ExcelCellReader.getCellText(sheet, row, 5);
				if (WebUtil.isBlank(deadlineText)) {
					errors += " \u9500\u552e\u5e94\u6536\u6b3e\u4fe1\u606f\u7684\u7b2c " + Integer.toString(row + 1)
							+ " \u884c\u7684\u6536\u6b3e\u671f\u9650\u4e0d\u5141\u8bb8\u4e3a\u7a7a" + ";<br> " + newline;
				}
				if (!WebUtil.isDateString(deadlineText)) {
					errors += " \u9500\u552e\u5e94\u6536\u6b3e\u4fe1\u606f\u7684\u7b2c "
							+ Integer.toString(row + 1)
							+ " \u884c\u7684\u6536\u6b3e\u671f\u9650\u683c\u5f0f\u4e0d\u6b63\u786e,\u683c\u5f0f\u4e3a 2008-01-01 " + ";<br> "
							+ newline;
				}
			}
			// Any collected message aborts before SQL is built, so one bad row means nothing is
			// imported.
			if (!WebUtil.isBlank(errors)) {
				throw new Exception(errors);
			}
			String id;
			String customerId;
			String wsje;
			String se;
			String jshj;
			String ysType;
			String xslxCode;
			String sklxText;
			String sklxCode;
			String jsfsCode;
			String sfkpCode;
			String bmName;
			String bmId;
			String ywyName;
			String ywyText;
			String ywyId;
			String userSql;
			String[] rows;
			String voucherNo;
			String sql = "";
			// The whole import replaces the existing receivables in one batch
			sql += "delete sf_ysd " + newline;
			// One converter is reused for every row to build autokeyword from the customer text in
			// column 1.
			PinyinInitials initials = new PinyinInitials();
			for (int row = 8; row < lastRow; row++) {
				id = WebUtil.generateSerialId();
				customerId = ExcelCellReader
						.getCellText(sheet, row, 1);
				customerId = OptionService.lookupColumnValue("252", customerId);
				// Columns 2 to 4 go through Double.toString, so a cell holding 100 is written as
				// '100.0' inside the quoted literal.
				wsje = Double.toString(ExcelCellReader.readCellDouble(sheet,
						row, 2));
				se = Double.toString(ExcelCellReader.readCellDouble(sheet, row,
						3));
				jshj = Double.toString(ExcelCellReader.readCellDouble(sheet,
						row, 4));
				ysType = ExcelCellReader.getCellText(sheet, row, 6);
				// A blank type falls back to a fixed default text before the lookup under code
				// 243; column 7 does the same under code 920.
				if (WebUtil.isBlank(ysType)) {
					ysType = "\u666e\u901a\u9500\u552e";
				}
				xslxCode = OptionService.lookupColumnValue("243", ysType);

				sklxText = ExcelCellReader.getCellText(sheet, row, 7);
				if (WebUtil.isBlank(sklxText)) {
					sklxText = "\u6b3e\u5230\u53d1\u8d27";
				}
				sklxCode = OptionService.lookupColumnValue("920", sklxText);

				// Columns 8 and 9 have no default and are looked up exactly as read.
				jsfsCode = ExcelCellReader.getCellText(sheet, row, 8);
				jsfsCode = OptionService.lookupColumnValue("915", jsfsCode);

				sfkpCode = ExcelCellReader.getCellText(sheet, row, 9);
				sfkpCode = OptionService.lookupColumnValue("010", sfkpCode);

				bmName = "";
				bmId = "";
				ywyName = "";
				ywyText = ExcelCellReader
						.getCellText(sheet, row, 10);
				// Department and salesperson fields stay empty unless findUserId returns an id and
				// the join query returns more than one value. In that case the values are taken as
				// name, department id and department name, in that order.
				ywyId = ExcelCellReader.findUserId(ywyText);
				if (!WebUtil.isBlank(ywyId)) {
					userSql = "select a.name,b.id bm_id,b.name bmmc  from xt_yh a,xt_bm b where a.bm_id = b.id and a.id = '"
							+ escapeSql(ywyId) + "'";
					rows = SqlQuery.queryRows(userSql);
					if (rows != null && rows.length > 1) {
						ywyName = rows[0];
						bmId = rows[1];
						bmName = rows[2];
					}
				}
				// A new voucher number is fetched for each row and stored in ysdh.
				voucherNo = DjhProcedure.callComplexDjh("11690308058880767",
						"", "", "");
				// Every value, numbers included, is written as a quoted string. shzt is fixed to
				// '1', shr and lrr to 'admin', and shrq and lrrq to WebUtil.today().
				sql += "insert sf_ysd (id,djrq,        kh_id,     wsje,        se,        jshj,     skqx,        xslx,          sklx,  jsfs,   sfkp,                zy,  ysdh, ywbm_mc,ywbm_id,ywy_id,ywy_mc,autokeyword,shzt ,shr,shrq,lrr,lrrq )"
						+ "values('"
						+ id
						+ "',"
						+ "'"
						+ escapeSql(ExcelCellReader.getCellText(sheet, row, 0))
						+ "',"
						+ "'"
						+ escapeSql(customerId)
						+ "',"
						+ "'"
						+ wsje
						+ "',"
						+ "'"
						+ se
						+ "',"
						+ "'"
						+ jshj
						+ "',"
						+ "'"
						+ escapeSql(ExcelCellReader.getCellText(sheet, row, 5))
						+ "',"
						+ "'"
						+ escapeSql(xslxCode)
						+ "',"
						+ "'"
						+ escapeSql(sklxCode)
						+ "',"
						+ "'"
						+ escapeSql(jsfsCode)
						+ "',"
						+ "'"
						+ escapeSql(sfkpCode)
						+ "',"
						+ "'"
						+ escapeSql(ExcelCellReader.getCellText(sheet, row, 11))
						+ "',"
						+ "'"
						+ escapeSql(voucherNo)
						+ "',"
						+ "'"
						+ escapeSql(bmName)
						+ "',"
						+ "'"
						+ escapeSql(bmId)
						+ "',"
						+ "'"
						+ escapeSql(ywyId)
						+ "',"
						+ "'"
						+ escapeSql(ywyName)
						+ "',"
						+ "'"
						+ escapeSql(initials.convertToInitials(ExcelCellReader
								.getCellText(sheet, row, 1)))
						+ "',"
						+ "'1',"
						+ "'admin',"
						+ "'"
						+ WebUtil.today()
						+ "',"
						+ "'admin',"
						+ "'"
						+ WebUtil.today() + "')" + newline;
			}
			// When the first data row already ends the data, lastRow stays 8 and this throws.
			// Because the batch is never executed, the delete at its head does not run either.
			if (lastRow <= 8) {
				throw new Exception("\u6ca1\u6709\u53ef\u4ee5\u5bfc\u5165\u7684\u6570\u636e\uff01");
			}
			// Placed after the inserts in the same batch, so kh and khbh are filled from kh_da by
			// kh_id for the rows just added.
			sql += "update sf_ysd set kh = kh_da.khqc ,khbh = kh_da.khbh from kh_da where sf_ysd.kh_id = kh_da.id\t "
					+ newline;
			SqlUpdater.executeUpdate(sql);
			OptionService.clearCache();
		}
	}
}
