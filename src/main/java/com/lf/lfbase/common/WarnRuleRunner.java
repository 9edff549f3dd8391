/*
 * Sends warning notices defined in WarnDefineCache when bill records change, and builds the
 * strings and SQL that warning rules use. The change, insert, update, delete and all-rules events
 * each fetch their own definitions and call sendNotice with a code from "1" to "4". A change
 * notice goes out only when a watched main-area column differs between the old and new templates.
 * The ListModel helpers read one row from a flat values array in which each row holds
 * listItems.size() consecutive values, and formatBracketPlaceholders fills [title] markers from
 * such a row.
 */
package com.lf.lfbase.common;

import java.text.DecimalFormat;
import java.util.ArrayList;

import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

public final class WarnRuleRunner {
	/**
	 * Returns false when either template is null or sendStatus is blank. Columns are paired by
	 * position, so both templates need their main-area columns in the same order. sendStatus is
	 * searched as plain text, so a column name that appears inside a longer name also counts as
	 * watched.
	 */
	private static boolean isFieldChanged(BillTemplate tmpSource, BillTemplate tmpData, String sendStatus) {
		if (tmpSource != null && tmpData != null && !WebUtil.isBlank(sendStatus)) {
			for (int i = 0; i < tmpData.mainArea.columns.length; ++i) {
				if (sendStatus.indexOf(tmpData.mainArea.columns[i].tableColName) >= 0) {
					String newValue = tmpData.mainArea.columns[i].value;
					String oldValue = tmpSource.mainArea.columns[i].value;
					// The comparison ignores case, so "abc" changed to "ABC" does not count as a
					// change.
					if (!oldValue.equalsIgnoreCase(newValue)) {
						return true;
					}
				}
			}

			return false;
		} else {
			return false;
		}
	}

	/**
	 * Does nothing unless both templates are present. Each receive definition whose watched fields
	 * changed gets notice code "2" for currentId.
	 */
	public static void fireChangeWarns(BillTemplate tmpSource, BillTemplate tmpData, String tabName, String currentId)
			throws Exception {
		if (tmpSource == null) {
			return;
		}
		if (tmpData == null) {
			return;
		}
		ArrayList list = WarnDefineCache.getReceiveDefines(tabName);
		if (list == null || list.size() == 0) {
			return;
		}
		for (int i = 0; i < list.size(); ++i) {
			if (isFieldChanged(tmpSource, tmpData, ((WarnDefine) list.get(i)).sendStatus)) {
				((WarnDefine) list.get(i)).sendNotice("2", currentId);
			}
		}

	}

	/**
	 * Every definition returned by getTxDefines is notified with code "1" for the new record id.
	 */
	public static void fireInsertWarns(String tabName, String id) throws Exception {
		ArrayList list = WarnDefineCache.getTxDefines(tabName);
		if (list == null || list.size() == 0) {
			return;
		}
		for (int i = 0; i < list.size(); ++i) {
			((WarnDefine) list.get(i)).sendNotice("1", id);
		}

	}

	/**
	 * Every definition returned by getYjDefines is notified with code "3" for the record id.
	 */
	public static void fireUpdateWarns(String tabName, String id) throws Exception {
		ArrayList list = WarnDefineCache.getYjDefines(tabName);
		if (list == null || list.size() == 0) {
			return;
		}
		for (int i = 0; i < list.size(); ++i) {
			((WarnDefine) list.get(i)).sendNotice("3", id);
		}

	}

	/**
	 * Uses the single definition for the table, skips it when enableFlag is "0", and sends code
	 * "4" with an empty id.
	 */
	public static void fireDeleteWarns(String tabName) throws Exception {
		WarnDefine define = WarnDefineCache.getDefine(tabName);
		if (define == null || define.enableFlag.equalsIgnoreCase("0")) {
			return;
		}
		define.sendNotice("4", "");
	}

	/**
	 * Notifies every definition from getXzzxDefines with code "4" and an empty id.
	 */
	public static void fireAllWarns() throws Exception {
		ArrayList list = WarnDefineCache.getXzzxDefines();
		if (list == null || list.size() == 0) {
			return;
		}
		for (int i = 0; i < list.size(); ++i) {
			((WarnDefine) list.get(i)).sendNotice("4", "");
		}

	}

	/**
	 * Joins the row's non-blank values from the qxRyCols columns. The result is either "" or
	 * starts and ends with a comma; for example, values u1 and u2 give ",u1,u2,".
	 */
	public static String buildRowValues(ListModel listModel, String[] rowValues, int rowIndex) {
		String result = "";
		int recordSize = listModel.listItems.size();
		// Returns "" when the array is too short to hold row rowIndex; for example, rowIndex 2
		// with 5 items needs at least 15 values.
		if (rowValues == null || rowValues.length < (rowIndex + 1) * recordSize) {
			return result;
		}
		for (int i = 0; i < listModel.qxRyCols.length; ++i) {
			String value = getColumnValue(listModel, rowValues, rowIndex, listModel.qxRyCols[i]);
			if (!WebUtil.isBlank(value)) {
				if (WebUtil.isBlank(result)) {
					result = result + ",";
				}
				result = result + value + ",";
			}
		}
		return result;
	}

	/**
	 * Uses the same joining as buildRowValues, but over the qxBmCols columns.
	 */
	public static String buildFilterValues(ListModel listModel, String[] rowValues, int rowIndex) {
		String result = "";
		int recordSize = listModel.listItems.size();
		if (rowValues == null || rowValues.length < (rowIndex + 1) * recordSize) {
			return result;
		}
		for (int i = 0; i < listModel.qxBmCols.length; ++i) {
			String value = getColumnValue(listModel, rowValues, rowIndex, listModel.qxBmCols[i]);
			if (!WebUtil.isBlank(value)) {
				if (WebUtil.isBlank(result)) {
					result = result + ",";
				}
				result = result + value + ",";
			}
		}
		return result;
	}

	/**
	 * Uses the same joining over column names supplied by the caller, and returns "" when no names
	 * are given.
	 */
	public static String buildColumnValues(ListModel listModel, String[] rowValues, int rowIndex, String[] columnNames) {
		String result = "";
		if (columnNames == null || columnNames.length == 0) {
			return "";
		}
		int recordSize = listModel.listItems.size();
		if (rowValues == null || rowValues.length < (rowIndex + 1) * recordSize) {
			return result;
		}
		for (int i = 0; i < columnNames.length; ++i) {
			String value = getColumnValue(listModel, rowValues, rowIndex, columnNames[i]);
			if (!WebUtil.isBlank(value)) {
				if (WebUtil.isBlank(result)) {
					result = result + ",";
				}
				result = result + value + ",";
			}
		}
		return result;
	}

	/**
	 * Finds the first list item whose column name matches (ignoring case) and which belongs to
	 * tableNames[0], then reads that cell at rowIndex * recordSize + columnIndex. For example,
	 * item 3 of a 5-item row in row 2 is at index 13. Returns "" when no item matches.
	 */
	public static String getColumnValue(ListModel listModel, String[] rowValues, int rowIndex, String columnName) {
		String result = "";
		int recordSize = listModel.listItems.size();
		if (rowValues == null || rowValues.length < (rowIndex + 1) * recordSize) {
			return result;
		}
		String workTableName = listModel.tableNames[0];
		int columnIndex = -1;
		for (int k = 0; k < listModel.listItems.size(); ++k) {
			String tempColumnName = ((ListItem) listModel.listItems.get(k)).columnName;
			String tempTableName = ((ListItem) listModel.listItems.get(k)).tableName;
			if ((tempColumnName.equalsIgnoreCase(columnName)) && (tempTableName.equalsIgnoreCase(workTableName))) {
				columnIndex = k;
				break;
			}
		}
		if (columnIndex >= 0) {
			result = rowValues[rowIndex * recordSize + columnIndex];
		}
		return result;
	}

	/**
	 * Replaces [title] markers one at a time, leftmost first, with the formatted value of the list
	 * item that has that title. A title with no matching item becomes "". The loop stops once no
	 * "]" follows a "[". For example, "No [Code] due" with Code A1 gives "No A1 due".
	 */
	public static String formatBracketPlaceholders(String originalText, ListModel boundList, String[] optionValues,
			int rowIndex) throws Exception {
		String resultText = originalText;
		while (true) {
			int leftPos = resultText.indexOf("[");
			int rightPos = resultText.indexOf("]", leftPos);
			if (leftPos < 0 || rightPos < 0) {
				break;
			}
			String prefix = resultText.substring(0, leftPos);
			String suffix = resultText.substring(rightPos + 1);
			String placeholder = resultText.substring(leftPos + 1, rightPos);
			String formatted = formatPlaceholder(boundList, optionValues, rowIndex, placeholder);
			resultText = prefix + formatted + suffix;
		}
		return resultText;
	}

	/**
	 * Returns "" when the row is out of range or no item's title matches (ignoring case). An item
	 * with an optionId has its code translated and is not number-formatted. Otherwise, data type
	 * "6" is formatted as a grouped number with no decimals, and type "2" with decimalNum
	 * decimals.
	 */
	private static String formatPlaceholder(ListModel boundList, String[] optionValues, int rowIndex,
			String placeholderTitle) throws Exception {
		String result = "";
		int columnCount = boundList.listItems.size();
		if (optionValues == null || optionValues.length < (rowIndex + 1) * columnCount) {
			return result;
		}
		for (int i = 0; i < boundList.listItems.size(); ++i) {
			ListItem item = (ListItem) boundList.listItems.get(i);
			if (item.title.equalsIgnoreCase(placeholderTitle)) {
				result = optionValues[rowIndex * columnCount + i];
				if (!WebUtil.isBlank(item.optionId)) {
					result = OptionService.translateCodes(item.optionId, result);
					break;
				}
				if (item.dataType.equalsIgnoreCase("6")) {
					double temp = WebUtil.parseDoubleSafe(result);
					DecimalFormat formatter = new DecimalFormat(WebUtil.groupedNumberPattern(0));
					result = formatter.format(temp);
					break;
				}
				if (item.dataType.equalsIgnoreCase("2")) {
					double temp = WebUtil.parseDoubleSafe(result);
					DecimalFormat formatter = new DecimalFormat(WebUtil.groupedNumberPattern(item.decimalNum));
					result = formatter.format(temp);
					break;
				}
				break;
			}
		}
		return result;
	}

	/**
	 * Builds a select over every list item's table.column pair from the list's joined tables, and
	 * adds the default filter, enabled and gbzt conditions when they are configured. With a
	 * sourceId, the query is limited to that one record with top 1. Without one, it excludes
	 * records whose txId-prefixed id is already in xt_warn_result for that txId. Returns "" when
	 * PermissionCheck.cacheEnabled is false.
	 */
	public static String buildQuerySql(ListModel listModel, String sourceId, String txId) throws Exception {
		ListItem item = null;
		String condition = "";
		String strSql = "";
		TableDefinition table = null;
		if (!PermissionCheck.cacheEnabled) {
			return "";
		}
		for (int i = 0; i < listModel.listItems.size(); ++i) {
			item = (ListItem) listModel.listItems.get(i);
			condition = condition + item.tableName + ".";
			condition = condition + item.columnName + " ,";
		}

		// Drops the trailing comma, turning "a.x ,b.y ," into "a.x ,b.y ".
		if (condition.endsWith(",")) {
			condition = condition.substring(0, condition.length() - 1);
		}

		strSql = "";
		if (!WebUtil.isBlank(listModel.defaultFilter)) {
			strSql = strSql + "   " + listModel.defaultFilter + " and ";
		}

		if (listModel.enabledControl.equalsIgnoreCase("1")) {
			strSql = strSql + " enabled='1' and ";
		}

		table = TableMetaUtil.getTableInfo(listModel.tableNames[0]);
		if (table.lockedFlag.equalsIgnoreCase("1")) {
			strSql = strSql + " gbzt='0' and ";
		}

		if (!WebUtil.isBlank(sourceId)) {
			strSql = strSql + listModel.tableNames[0] + ".id='" + sourceId + "'  and ";
		} else {
			strSql = strSql + " '" + txId + "'+" + listModel.tableNames[0] + ".id not in ( select id from "
					+ "xt_warn_result" + "  where yj_id = '" + txId + "' ) and ";
		}

		// Every condition ends in "and", so the last one is cut off after trimming; for example
		// "enabled='1' and" becomes "enabled='1' ".
		strSql = strSql.trim();
		if (strSql.endsWith("and")) {
			strSql = strSql.substring(0, strSql.length() - 3);
		}

		String fromTables = TableDefinition.buildJoinCondition(listModel.listModul, listModel.tableNames);
		String querySql;
		if (!WebUtil.isBlank(sourceId)) {
			querySql = "select top 1 " + condition + " from " + fromTables + "  ";
		} else {
			querySql = "select " + condition + " from " + fromTables + "  ";
		}

		if (!WebUtil.isBlank(strSql)) {
			querySql = querySql + "where " + strSql;
		}

		return querySql;
	}

	/**
	 * For every cached definition, deletes the xt_warn_result rows that match the condition it
	 * builds for list_id. Definitions that give a blank condition are skipped, and the first
	 * failure stops the loop and is rethrown.
	 */
	public static void deleteWarnResults(int list_id) throws Exception {
		ArrayList list = WarnDefineCache.getAllDefines();

		for (int i = 0; i < list.size(); ++i) {
			try {
				String condition = ((WarnDefine) list.get(i)).buildYjCondition(list_id);
				if (!WebUtil.isBlank(condition)) {
					String strSql = " delete " + "xt_warn_result" + " where  " + condition;
					SqlUpdater.executeUpdate(strSql);
				}
			} catch (Exception e) {
				throw e;
			}
		}

	}
}
