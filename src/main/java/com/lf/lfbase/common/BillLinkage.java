/*
 * Builds the statement that flags a source bill as used or unused when a bill generated from it is
 * saved or deleted. buildLinkSql reads the candidate source tables for the saved table, finds this
 * bill's czbm/cz_id (from the form first, else from the stored row), and builds the update only
 * when czbm is one of those sources and that source's definition has autoNumberFlag "1".
 */
package com.lf.lfbase.common;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

/**
 * 单据联动：由来源单据生成的单据（xt_triger_copy 中的目标表，如业务制单生成的凭证）
 * 保存或删除时，更新来源单据的制单标志 zdbz。
 */
public final class BillLinkage {

	/**
	 * 生成更新关联（来源）单据的语句。
	 *
	 * @param tableName 本单据主表
	 * @param op        "0" 新增，"1" 修改，"2" 删除
	 * @param id        本单据主键值
	 * @param bill      本单据
	 * @return [0] 更新来源单据的 SQL，[1] 来源表，[2] 来源单据主键值；无联动时均为空串
	 */
	public static String[] buildLinkSql(String tableName, String op, String id, BillTemplate bill) throws Exception {
		// Every early exit returns these three empty strings, so callers can test ret[0] for
		// emptiness instead of null.
		String[] ret = { "", "", "" };
		if (WebUtil.isBlank(tableName) || WebUtil.isBlank(id)) {
			return ret;
		}
		String[] sources = SqlQuery.queryRows("select source_table from xt_triger_copy where target_table = ?", tableName.trim());
		if (sources == null || sources.length < 1) {
			return ret;
		}

		// 本单据的来源：czbm/cz_id，表单中没有时从数据库中读取
		String czbm = "";
		String czId = "";
		// Scans the main area's columns by table column name, case-insensitively; a later column
		// with the same name overwrites an earlier value.
		for (int i = 0; bill != null && bill.mainArea != null && i < bill.mainArea.columns.length; i++) {
			if (bill.mainArea.columns[i].tableColName.equalsIgnoreCase("czbm")) {
				czbm = WebUtil.nullToEmpty(bill.mainArea.columns[i].value).trim();
			} else if (bill.mainArea.columns[i].tableColName.equalsIgnoreCase("cz_id")) {
				czId = WebUtil.nullToEmpty(bill.mainArea.columns[i].value).trim();
			}
		}
		if (WebUtil.isBlank(czbm) || WebUtil.isBlank(czId)) {
			// The stored row is read only when the table really has both columns, so tables
			// without the link columns are skipped without a failing query.
			if (!TableMetaUtil.hasColumn(tableName, "czbm") || !TableMetaUtil.hasColumn(tableName, "cz_id")) {
				return ret;
			}
			String[] row = SqlQuery.queryRows("select czbm,cz_id from " + tableName + " where id = ?", id);
			if (row == null || row.length < 2) {
				return ret;
			}
			czbm = WebUtil.nullToEmpty(row[0]).trim();
			czId = WebUtil.nullToEmpty(row[1]).trim();
		}
		if (WebUtil.isBlank(czbm) || WebUtil.isBlank(czId)) {
			return ret;
		}

		// Only a source entry equal to czbm (ignoring case and surrounding blanks) is used; the
		// first such entry decides the result.
		for (int i = 0; i < sources.length; i++) {
			if (!czbm.equalsIgnoreCase(WebUtil.nullToEmpty(sources[i]).trim())) {
				continue;
			}
			TableDefinition source = TableMetaUtil.getTableInfo(czbm);
			// A matching source whose definition is missing or not auto-numbered ends the search
			// with the empty result; later entries are not tried.
			if (source == null || !source.autoNumberFlag.equalsIgnoreCase("1")) {
				return ret;
			}
			// Op "2" (delete) writes '0'; any other op, new or edit, writes '1'. For example a
			// deleted voucher from source S with cz_id 7 gives "update S set zdbz = '0' where id =
			// '7'".
			String flag = op.equalsIgnoreCase("2") ? "0" : "1";
			// czId is quote-escaped before it is embedded as a string literal.
			ret[0] = "update " + czbm + " set zdbz = '" + flag + "' where id = '" + WebUtil.escapeSqlQuote(czId) + "'";
			ret[1] = czbm;
			ret[2] = czId;
			return ret;
		}
		return ret;
	}
}
