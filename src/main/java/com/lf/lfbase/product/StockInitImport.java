/*
 * Loads opening stock rows into kc_kcspz from an uploaded .xls workbook, and hasStockInitRows
 * reports whether kc_kcspz already holds any row. importStockInit makes two passes over the first
 * sheet. The first pass checks each data row against jc_chda and the option lookup, collects all
 * problems into one message, and throws it if there are any. Only then does the second pass build
 * a delete for the warehouses named in the file, one insert per row, and an update copying product
 * fields from jc_chda, all sent as one statement. The option cache is cleared after a successful
 * import.
 */
package com.lf.lfbase.product;

import com.lf.lfbase.common.FileUploadHelper;
import com.lf.lfbase.common.LowerCaseMap;
import com.lf.lfbase.common.OptionService;
import com.lf.lfbase.common.ExcelCellReader;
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

public final class StockInitImport {

	public static boolean hasStockInitRows() throws Exception {
		String sql = "select top 1 id from kc_kcspz ";
		String[] rows;
		if ((rows = SqlQuery.queryRows(sql)) != null && rows.length >= 1) {
			return true;
		}
		return false;
	}
	

	public static void importStockInit(HttpServletRequest request) throws Exception {
		Map formFields = FileUploadHelper.parseUploadForm(request);
		FileItem item = (FileItem) formFields.get("myfile");
		String name = item.getName();
		// Only the file name is checked: any name containing "xls" in any case passes, and the
		// content is then read with POI's HSSF classes.
		if (name.toLowerCase().indexOf("xls") < 0) {
			throw new Exception("上传的文件不是EXCEL文件!");
		}
		// An empty upload does nothing and raises no error.
		if (item.getSize() > 0) {
			InputStream stream = item.getInputStream();
			POIFSFileSystem excelPOIFS = new POIFSFileSystem(stream);
			HSSFWorkbook hwb = new HSSFWorkbook(excelPOIFS);
			if (hwb.getNumberOfSheets() < 1) {
				throw new Exception("模板没有工作表,请检查是否使用了正确的模板!");
			}
			HSSFSheet sheet0 = hwb.getSheetAt(0);
			String v00 = ExcelCellReader.getCellText(sheet0, 0, 0).trim();
			// Cell A1 of the first sheet must hold the template heading text, or the workbook is
			// rejected before any row is read.
			if (!v00.equalsIgnoreCase("库存期初信息")) {
				throw new Exception("模板的第一个工作表应该是库存期初,请检查是否使用了正确的模板!");
			}
			String errorInfo = "";
			String enter = "\r\n";
			int rowStart = 10; // 数据从第11行开始
			// getLastRowNum is zero-based, so adding 1 gives the exclusive upper bound used by
			// both loops.
			int rows = sheet0.getLastRowNum() + 1; // 表格行数
			LowerCaseMap whMap = new LowerCaseMap();

			String v;
			String whIdList = "''";
			// This first pass only validates. Each problem is appended to errorInfo with its
			// one-based row number (r + 1), so all errors are reported together.
			for (int r = rowStart; r < rows; r++) {
			
				String ckmc = ExcelCellReader.getCellText(sheet0, r, 0);
				// 检查仓库名称
				if (WebUtil.isBlank(ckmc)) {
					v = ExcelCellReader.getCellText(sheet0, r, 1);
					// A row with columns 0, 1 and 2 all blank ends the data, and rows is cut to r
					// so the insert loop stops at the same place. If only ckmc is blank, the row
					// is reported and checking continues.
					if (WebUtil.isBlank(v) && WebUtil.isBlank(ExcelCellReader.getCellText(sheet0, r, 2))) {
						rows = r;
						break;
					}
					
					errorInfo = errorInfo + " 库存期初的第 " + Integer.toString(r + 1) + " 行的仓库名称为空,请输入正确的仓库"
							+ ";<br> " + enter;
				}
				
				
				// Maps ckmc to its id through option list "242"; a blank result means the name was
				// not found.
				String ck_id = OptionService.lookupColumnValue("242", ckmc);

				if (WebUtil.isBlank(ck_id)) {
					errorInfo = errorInfo + " 库存期初的第 " + Integer.toString(r + 1) + " 行的仓库名称在仓库定义中不存在,请检查是输入了错误,还是缺少定义" + ";<br> "
							+ enter;
				}
				// Each ck_id not yet in whMap is appended to whIdList. The list starts with '', so
				// the IN list built later is never empty.
				if (!whMap.containsKey(ck_id)) {
					whIdList = whIdList + "," + "'" + escapeSql(ck_id) + "'";
					whMap.putIgnoreCase(ck_id, ck_id);
				}
							
				String chbm = ExcelCellReader.getCellText(sheet0, r, 1);
				if (WebUtil.isBlank(chbm)) {
					errorInfo = errorInfo + " 库存期初的第 " + Integer.toString(r + 1) + " 行的产品编码不允许为空" + ";<br> " + enter;
				}
				String chmc = ExcelCellReader.getCellText(sheet0, r, 2);
				if (WebUtil.isBlank(chmc)) {
					errorInfo = errorInfo + " 库存期初的第 " + Integer.toString(r + 1) + " 行的产品名称不允许为空" + ";<br> " + enter;
				}
				String ggxh = ExcelCellReader.getCellText(sheet0, r, 3);
				if (WebUtil.isBlank(ggxh)) {
					errorInfo = errorInfo + " 库存期初的第 " + Integer.toString(r + 1) + " 行的规格型号不允许为空" + ";<br> " + enter;
				}
				v = ExcelCellReader.getCellText(sheet0, r, 4);
				if (WebUtil.isBlank(v)) {
					errorInfo = errorInfo + " 库存期初的第 " + Integer.toString(r + 1) + " 行的计价单位不允许为空" + ";<br> " + enter;
				}
				
				// The product must match on chmc, ggxh and chbm together, and the two returned
				// flags decide below whether batch and date columns are required.
				String sql2 = "select top 1 xt_cpfz_sfpcgl,xt_cpfz_sfbzqgl from jc_chda where chmc = '" + escapeSql(chmc) + "' and ggxh = '" + escapeSql(ggxh)
						+ "' and chbm = '" + escapeSql(chbm) + "'";
				String[] rows0 = SqlQuery.queryRows(sql2);

				v = ExcelCellReader.getCellText(sheet0, r, 5);
				if (WebUtil.isBlank(v)) {
					errorInfo = errorInfo + " 库存期初的第 " + Integer.toString(r + 1) + " 行的结存数量不允许为空" + ";<br> " + enter;
				}
				// Column 5 is checked as text, while columns 6 and 7 are read as doubles and
				// converted back to strings before the check.
				if (!WebUtil.isFloatString(v)) {
					errorInfo = errorInfo + " 库存期初的第 " + Integer.toString(r + 1) + " 行的结存数量不是数字!" + ";<br> " + enter;
				}
				v = Double.toString(ExcelCellReader.readCellDouble(sheet0, r, 6));
				if (!WebUtil.isFloatString(v)) {
					errorInfo = errorInfo + " 库存期初的第 " + Integer.toString(r + 1) + " 行的结存单价不是数字!" + ";<br> " + enter;
				}
				v = Double.toString(ExcelCellReader.readCellDouble(sheet0, r, 7));
				if (!WebUtil.isFloatString(v)) {
					errorInfo = errorInfo + " 库存期初的第 " + Integer.toString(r + 1) + " 行的结存金额不是数字!" + ";<br> " + enter;
				}
				if (rows0 == null || rows0.length < 1) {
					errorInfo = errorInfo + " 库存期初的第 " + Integer.toString(r + 1) + " 行的产品编码 产品名称 规格型号 在产品目录中定义中不存在,请检查是输入错误,还是缺少定义"
							+ ";<br> " + enter;
				} else {
					String sfpcgl = rows0[0];
					String sfbzqgl = rows0[1];
					// A flag other than "0" makes column 8 (pc) required.
					if (!sfpcgl.equalsIgnoreCase("0")) {
						v = ExcelCellReader.getCellText(sheet0, r, 8);
						if (WebUtil.isBlank(v)) {
							errorInfo = errorInfo + " 库存期初的第 " + Integer.toString(r + 1) + " 行的产品的批次不允许为空"
									+ ";<br> " + enter;
						}
					}
					// A flag other than "0" makes columns 9 and 10 required and checks both with
					// WebUtil.isDateString.
					if (!sfbzqgl.equalsIgnoreCase("0")) {

						v = ExcelCellReader.getCellText(sheet0, r, 9);
						if (WebUtil.isBlank(v)) {
							errorInfo = errorInfo + " 库存期初的第 " + Integer.toString(r + 1) + " 行的产品的生产日期不允许为空"
									+ ";<br> " + enter;
						} else if (!WebUtil.isDateString(v)) {
							errorInfo = errorInfo + " 库存期初的第 " + Integer.toString(r + 1) + " 行的产品的生产日期格式不正确,其格式为 2008-01-01 "
									+ ";<br> " + enter;
						}
						v = ExcelCellReader.getCellText(sheet0, r, 10);
						if (WebUtil.isBlank(v)) {
							errorInfo = errorInfo + " 库存期初的第 " + Integer.toString(r + 1) + " 行的产品的失效日期不允许为空"
									+ ";<br> " + enter;
						} else if (!WebUtil.isDateString(v)) {
							errorInfo = errorInfo + " 库存期初的第 " + Integer.toString(r + 1) + " 行的产品的失效日期格式不正确,其格式为 2008-01-01 "
									+ ";<br> " + enter;
						}
					}
				}
			}
			// Nothing is written unless every row passed.
			if (!WebUtil.isBlank(errorInfo)) {
				throw new Exception(errorInfo);
			}
			
			// Removes every existing opening row for each warehouse in the file, not only the
			// products being imported. The delete and the rows below run as one script.
			String sql11 = "delete kc_kcspz where ck_id in (" + whIdList + ") " + enter;
			String sql2;
			
			PinyinInitials pi = new PinyinInitials();
			// The second pass relies on the first. ck_id is looked up again, and ch_id is taken
			// from the first jc_chda row with this chbm alone, without checking rows0 again.
			for (int r = rowStart; r < rows; r++) {
				String stockId = "yj" + WebUtil.generateSerialId();
				String ckmc = ExcelCellReader.getCellText(sheet0, r, 0);
				String ck_id = OptionService.lookupColumnValue("242", ckmc);
				String chbm = ExcelCellReader.getCellText(sheet0, r, 1);
				String chmc = ExcelCellReader.getCellText(sheet0, r, 2);

				String sql22 = "select top 1 id from jc_chda where chbm = '" + escapeSql(chbm) + "' ";
				String[] rows0 = SqlQuery.queryRows(sql22);
				String ch_id = rows0[0];
				// Double.toString keeps a fraction part, so a cell holding 5 is stored as "5.0".
				String jcsl = Double.toString(ExcelCellReader.readCellDouble(sheet0, r, 5));
				String jcdj = Double.toString(ExcelCellReader.readCellDouble(sheet0, r, 6));
				String jcje = Double.toString(ExcelCellReader.readCellDouble(sheet0, r, 7));
				String pc = ExcelCellReader.getCellText(sheet0, r, 8);
			
				// rls joins "0", ck_id, ch_id and pc without separators, so C1, P9 and B2 give
				// 0C1P9B2.
				String rls = "0" +ck_id + ch_id + pc;
				// Each row gets a fresh "yj" id, today's date, the fixed codes '405' and the
				// opening-entry label, and an autokeyword from convertToInitials of ckmc plus
				// chmc.
				String sql1 = "insert kc_kcspz (id,djrq,ywlx,djlx,ckmc,ck_id,jcsl,jcdj,jcje,ch_id,rls,xt_cpfz_pc,xt_cpfz_scrq,xt_cpfz_sxrq,autokeyword "
						+ ")" + "values('" + stockId + "','" + WebUtil.today() + "','405','期初" + "','" + escapeSql(ckmc) + "','" + escapeSql(ck_id)
						+ "','" + jcsl + "','" + jcdj + "','" + jcje + "','" + ch_id + "','" + escapeSql(rls) + "','" + escapeSql(pc) + "','"
						+ escapeSql(ExcelCellReader.getCellText(sheet0, r, 9)) + "','" + escapeSql(ExcelCellReader.getCellText(sheet0, r, 10))
						+ "','" + escapeSql(pi.convertToInitials(ckmc + chmc)) + "'" + ")" + enter;
				System.out.println(sql1);
				System.out.println(r);
				sql11 += sql1;
			}
			// The update fills chbm, chmc, ggxh and dw from jc_chda for every kc_kcspz row with a
			// matching ch_id, not only for the rows inserted above.
			sql2 = "update kc_kcspz set kc_kcspz.chbm = jc_chda.chbm,kc_kcspz.chmc = jc_chda.chmc,kc_kcspz.ggxh = jc_chda.ggxh,  kc_kcspz.dw = jc_chda.jldw  from jc_chda where kc_kcspz.ch_id = jc_chda.id";
			// A failed statement ends the import with a message and rolls the whole script back,
			// so the existing opening stock stays.
			try {
				SqlUpdater.executeUpdate(sql11 + sql2);
			} catch (Exception e) {
				e.printStackTrace();
				errorInfo = errorInfo + " 库存期初导入执行出错误! " + e.getMessage() + ";<br> " + enter;
				// The thrown message includes the database error text, and the original exception
				// is attached as the cause.
				throw new Exception(errorInfo, e);
			}
			
			// The cache is cleared only after the script succeeds, so a failed import leaves it as
			// it was.
			OptionService.clearCache();
		}

	}

	// Doubles single quotes so a value can be placed inside an SQL string literal.
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

}
