/*
 * Reads typed values out of cells of an HSSF (.xls) sheet by zero-based row and column, and looks
 * up user and department ids by name in the database. Each cell reader catches its own exceptions,
 * prints the stack trace and returns a default (kind "1", "", 0 or 0.0), so a missing row or cell
 * never reaches the caller as an error. getCellText builds on readCellString and trims its result.
 */
package com.lf.lfbase.common;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

/**
 * 表格单元读取
 * <p>Description: 单元数值获取 </p>
 */
public final class ExcelCellReader {

	/**
	 * 确认单元数据类型
	 * @param aSheet
	 * @param r
	 * @param c
	 * @return 1文本，2数字，3日期，6整数
	 */
	public static String getCellKind(HSSFSheet aSheet, int r, int c) throws Exception {
		// Text is the default kind. It is also what a missing row yields, because the null row
		// makes getCell throw and the catch keeps "1".
		String v = "1";
		try {
			HSSFRow row = aSheet.getRow(r);
			HSSFCell cell = row.getCell((short)c);
			int t = cell.getCellType();
			// Formula cells are judged by their numeric value. A formula with a text result makes
			// the numeric calls throw, which leaves "1".
			if (t == HSSFCell.CELL_TYPE_NUMERIC || t == HSSFCell.CELL_TYPE_FORMULA) {
				if (HSSFDateUtil.isCellDateFormatted(cell)) {
					v = "3";
				} else {
					v = String.valueOf(cell.getNumericCellValue());
					// 小数部分为0时是整数
					if(cell.getNumericCellValue() % 1 == 0){
						v = "6";
					}else{
						v = "2";
					}

				}

			} else if (t == HSSFCell.CELL_TYPE_STRING) {
				HSSFRichTextString rts = cell.getRichStringCellValue();
				String text = rts.getString();
				v = "1";

				// A text cell counts as a date when its text is not blank and WebUtil.isDateString
				// accepts it.
				if (!WebUtil.isBlank(text) && WebUtil.isDateString(text)) {
					v = "3";
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return v;
	}

	/**
	 * 获取文本
	 * @param aSheet
	 * @param r
	 * @param c
	 * @return String
	 */
	public static String getCellText(HSSFSheet aSheet, int r, int c) throws Exception {
		String v =  readCellString(aSheet, r, c);
		return v.trim();
	}

	/**
	 * 读取字符
	 * @param aSheet
	 * @param r
	 * @param c
	 * @return String
	 */
	public static String readCellString(HSSFSheet aSheet, int r, int c) throws Exception {
		String v = "";
		try {
			HSSFRow row = aSheet.getRow(r);
			HSSFCell cell = row.getCell((short)c);
			if (cell == null) return v;
			int t = cell.getCellType();
			// Probing the numeric value separates text-result formulas: if the probe throws, the
			// formula's string result is returned untrimmed.
			if (t == HSSFCell.CELL_TYPE_FORMULA) {
				try {
					cell.getNumericCellValue();
				} catch (Exception fe) {
					return cell.getRichStringCellValue().getString();
				}
			}
			if (t == HSSFCell.CELL_TYPE_NUMERIC || t == HSSFCell.CELL_TYPE_FORMULA) {
				if (HSSFDateUtil.isCellDateFormatted(cell)) {
					Date dd = cell.getDateCellValue();
					// Date-formatted cells come back as yyyy-MM-dd text.
					SimpleDateFormat spdf = new SimpleDateFormat("yyyy-MM-dd");
					v = spdf.format(dd);
				} else {
					v = String.valueOf(cell.getNumericCellValue());
					// 小数部分为0时是整数
					if(cell.getNumericCellValue() % 1 == 0){
						// Whole numbers drop the ".0" that String.valueOf adds, so 12.0 becomes
						// "12".
						v = String.valueOf((long)cell.getNumericCellValue());
					}
				}

			} else if (t == HSSFCell.CELL_TYPE_STRING) {
				HSSFRichTextString rts = cell.getRichStringCellValue();
				v = rts.getString();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Boolean, blank and error cells reach this point with "", because no branch sets v for
		// them.
		return v;
	}

	/**
	 * 读取整数
	 * @param aSheet
	 * @param r
	 * @param c
	 * @return int
	 */
	public static int readCellInt(HSSFSheet aSheet, int r, int c) throws Exception {
		int v = 0;
		try {
			HSSFRow row = aSheet.getRow(r);
			HSSFCell cell = row.getCell((short)c);

			if (cell == null) return v;
			int t = cell.getCellType();
			// Text and other non-numeric cells read as 0; they are not parsed.
			if (t != HSSFCell.CELL_TYPE_NUMERIC && t != HSSFCell.CELL_TYPE_FORMULA) {
				return 0;
			}

			// The cast drops the fraction toward zero, so 3.9 gives 3 and -3.9 gives -3.
			v = (int)cell.getNumericCellValue();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return v;
	}

	/**
	 * 读取小数
	 * @param aSheet
	 * @param r
	 * @param c
	 * @return double
	 */
	public static double readCellDouble(HSSFSheet aSheet, int r, int c) throws Exception {
		double v = 0.0;
		try {
			HSSFRow row = aSheet.getRow(r);
			HSSFCell cell = row.getCell((short)c);

			if (cell == null) return v;
			int t = cell.getCellType();

			// Non-numeric cells give 0, so a result of 0.0 cannot tell an empty or text cell from
			// a real zero.
			if (t != HSSFCell.CELL_TYPE_NUMERIC && t != HSSFCell.CELL_TYPE_FORMULA) {
				return 0;
			}

			v = cell.getNumericCellValue();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return v;
	}

	/**
	 * 确认单元为空或可读取为数字
	 * @param aSheet HSSFSheet
	 * @param r int
	 * @param c int
	 * @return boolean
	 */
	public static boolean hasNumericCell(HSSFSheet aSheet, int r, int c) throws Exception {
		try {
			HSSFRow row = aSheet.getRow(r);
			// A missing row or cell counts as numeric, which matches the 0 that readCellInt and
			// readCellDouble return for it.
			if (row == null) return true;
			HSSFCell cell = row.getCell((short)c);
			if (cell == null) return true;

			// This read is only a probe. Any exception, such as on a text cell, makes the method
			// return false.
			cell.getNumericCellValue();
			return true;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 查找员工编号
	 * @param name
	 * @return String
	 */
	public static String findUserId(String name) throws Exception {
		if (WebUtil.isBlank(name)) return "";

		// Single quotes are doubled so the name stays one SQL string literal. The same value is
		// matched against both zhanghao and name.
		String safeName = name.replace("'", "''");
		String sql = "select id from xt_yh where zhanghao = '" + safeName + "' or name = '" + safeName + "'";
		String[] items = SqlQuery.queryRows(sql);
		// Only the first id returned is used, and no match gives "".
		if (items != null && items.length > 0) {
			return items[0];
		} else {
			return "";
		}
	}

	/**
	 * 查找部门编号
	 * @param name
	 * @return String
	 */
	public static String findDeptId(String name) throws Exception {
		if (WebUtil.isBlank(name)) return "";

		// Looks for an exact name match in xt_bm and returns the first id found, or "" when there
		// is none.
		String sql = "select id from xt_bm where name = '" + name.replace("'", "''") + "'";
		String[] items = SqlQuery.queryRows(sql);
		if (items != null && items.length > 0) {
			return items[0];
		} else {
			return "";
		}
	}

}
