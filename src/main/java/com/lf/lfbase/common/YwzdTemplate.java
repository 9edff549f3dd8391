/*
 * Describes one template stored in xt_ywzd_template, with its detail rows in xt_ywzd_template_sub,
 * and writes new ones. load fills the public fields from a row of at least nine values, then
 * queries the detail rows whose fid equals id, five values per row. createBillTemplate checks the
 * named table, its two columns and the column lists against table metadata. It then builds a
 * delete script and an insert script as CRLF-joined SQL and saves them through SpecialDbScripts
 * under a title-based name. Finally it runs that script, rebuilds the view and runs the script
 * named cwzdmbtz.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.create.SpecialDbScripts;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.PinyinInitials;
import com.lf.lfbase.util.WebUtil;

public final class YwzdTemplate {
	
	public String id;
	public String title;
	public String ywbName;
	public String djhColName;
	public String rqColName;
	public String filter;
	public String[] sourceCols;
	public String[] targetCols;
	public String autoKeyword;
	public YwzdTemplateSub[] subTemplates;
	
	public final void load(final String[] row) throws Exception {
		// A row with fewer than nine values returns silently, leaving every field as it was and
		// skipping the detail query.
		if (row.length < 9) return;
		id = row[0];
		title = row[1];
		ywbName = row[2];
		djhColName = row[3];
		rqColName = row[4];
		filter = row[5];
		// Columns 6 and 7 hold comma-separated column lists, split with surrounding spaces
		// trimmed.
		sourceCols = WebUtil.splitTrimmed(row[6],",");
		targetCols = WebUtil.splitTrimmed(row[7],",");
		autoKeyword = row[8];
		
		// The id is embedded as a quoted literal, so sqlLiteral doubles any quote in it.
		String subSql = "select * from xt_ywzd_template_sub where fid = '" + sqlLiteral(id) + "' ";
		
		String[] subRow = new String[5];
		String[] subValues = SqlQuery.queryRows(subSql);
		
		// The array length uses integer division, so 12 values give 2 detail templates and the two
		// leftover values are ignored.
		subTemplates = new YwzdTemplateSub[subValues.length / 5];
		
		for (int i = 0; i < subValues.length / 5; i++) {
			for (int j = 0; j < 5; j++) {
				// subRow is one array reused for every detail row, refilled before each
				// loadFromRow call.
				subRow[j] = subValues[5 * i + j];
			}
			
			subTemplates[i] = new YwzdTemplateSub();
			subTemplates[i].loadFromRow(subRow);
		}
	}
	
	/**
	 * Doubles single quotes so the value can sit inside '...' in SQL, e.g. a'b becomes a''b. A
	 * null input returns null, which string concatenation writes as the text null.
	 */
	private static String sqlLiteral(final String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Every check that throws runs before any script is deleted or saved, so invalid input leaves
	 * stored scripts untouched. The ten numbered source/target pairs become detail rows.
	 */
	public static void createBillTemplate(
		String title,
		String ywbName,
		String djhColName,
		String rqColName,
		String filter,
		String sourceCols,
		String targetCols,
		String sourceCols1,
		String targetCols1,
		String sourceCols2,
		String targetCols2,
		String sourceCols3,
		String targetCols3,
		String sourceCols4,
		String targetCols4,
		String sourceCols5,
		String targetCols5,
		String sourceCols6,
		String targetCols6,
		String sourceCols7,
		String targetCols7,
		String sourceCols8,
		String targetCols8,
		String sourceCols9,
		String targetCols9,
		String sourceCols10,
		String targetCols10) throws Exception {
			
		String[] ywbNameParts;
		TableDefinition tableDefinition;
		
		if (WebUtil.isBlank(title)) {
			throw new Exception(" 标题不存在！");
		}
		
		// Only the first comma-separated name is looked up in metadata. The full ywbName string is
		// still stored in the template row.
		ywbNameParts = WebUtil.splitTrimmed(ywbName, ",");
		
		tableDefinition = TableMetaUtil.getTableInfo(ywbNameParts[0]);
		
		if (tableDefinition == null)
			throw new Exception(" 业务表:[" + ywbName + "]不存在！");
			
		// A qualified name such as t.djh is checked as djh, i.e. the part after the first dot. An
		// unqualified name is checked as given.
		String[] djhColParts = WebUtil.splitTrimmed(djhColName, ".");
		String djhColNameApostrophes;
		
		if (djhColParts.length > 1) {
			djhColNameApostrophes = djhColParts[1];
		}
		else {
			djhColNameApostrophes = djhColName;
		}
		
		if (!tableDefinition.isValidField(djhColNameApostrophes))
			throw new Exception(" 单据号列:[" + djhColName + "]不存在！");
			
		// The date column follows the same rule: for t.rq, the checked name is rq.
		String[] rqColParts = WebUtil.splitTrimmed(rqColName, ".");
		String rqColNameApostrophes;
		
		if (rqColParts.length > 1) {
			rqColNameApostrophes = rqColParts[1];
		}
		else {
			rqColNameApostrophes = rqColName;
		}
		
		if (!tableDefinition.isValidField(rqColNameApostrophes))
			throw new Exception(" 单据日期列:[" + rqColName + "]不存在！");
			
		// targetCols is checked against cw_jzpz and sourceCols against the named table. Each
		// numbered target list is checked against cw_jzpz_sub, while numbered source lists only
		// get a count comparison below.
		TableDefinition cwJzpzTable = TableMetaUtil.getTableInfo("cw_jzpz");
		
		cwJzpzTable.checkFields(targetCols);
		tableDefinition.checkFields(sourceCols);
		
		TableDefinition cwJzpzSubTable = TableMetaUtil.getTableInfo("cw_jzpz_sub");
		
		cwJzpzSubTable.checkFields(targetCols1);
		cwJzpzSubTable.checkFields(targetCols2);
		cwJzpzSubTable.checkFields(targetCols3);
		cwJzpzSubTable.checkFields(targetCols4);
		cwJzpzSubTable.checkFields(targetCols5);
		cwJzpzSubTable.checkFields(targetCols6);
		cwJzpzSubTable.checkFields(targetCols7);
		cwJzpzSubTable.checkFields(targetCols8);
		cwJzpzSubTable.checkFields(targetCols9);
		cwJzpzSubTable.checkFields(targetCols10);
		
		String ln = "\r\n";
		// deleteSql removes an existing template, sql installs the new one
		String deleteSql = "";
		String sql = "";
		
		
		PinyinInitials pinyinEngine = new PinyinInitials();
		// id is derived from the title alone, so a new template whose title converts to an
		// existing id replaces that template through the delete statements. autoKeyword appends
		// the same conversion of the table's displayName.
		String id = pinyinEngine.convertToInitials(title);
		
		String dsqmcs = pinyinEngine.convertToInitials(tableDefinition.displayName);
		String autoKeyword = id + dsqmcs;
		
		// The xt_triger_copy row keyed tableName_cwjzpz pairs the named table with cw_jzpz.
		// Deleting it first lets a rerun insert it again without a duplicate.
		deleteSql += "delete xt_triger_copy where id = '"
			+ tableDefinition.tableName + "_cwjzpz' "
			+ ln;
			
		String sql2 = "insert xt_triger_copy (id,source_table,target_table) values ('"
			+ tableDefinition.tableName + "_cwjzpz','"
			+ tableDefinition.tableName + "','cw_jzpz')";
			
		sql += sql2 + ln;
		
		// The template row and all its detail rows are removed by id, so rerunning for the same
		// title rewrites them rather than adding to them.
		deleteSql += "delete xt_ywzd_template where id = '" + sqlLiteral(id) + "' " + ln;
		deleteSql += "delete xt_ywzd_template_sub where fid = '" + sqlLiteral(id) + "' " + ln;
		
		sql2 = "insert xt_ywzd_template ( id,title,ywb_name,djh_col_name,rq_col_name,filter,source_cols,target_cols,autokeyword)values ('"
			+ sqlLiteral(id) + "','"
			+ sqlLiteral(title) + "','"
			+ sqlLiteral(ywbName) + "','"
			+ sqlLiteral(djhColName) + "','"
			+ sqlLiteral(rqColName) + "','"
			+ sqlLiteral(filter) + "','"
			+ sqlLiteral(sourceCols) + "','"
			+ sqlLiteral(targetCols) + "','"
			+ sqlLiteral(autoKeyword) + "')";
		sql += sql2 + ln;
		
		String sql3;
		String subid;
		
		// subIndex advances only when a pair is written, so detail ids stay consecutive. If pairs
		// 1 and 3 are filled and pair 2 is blank, the ids are id+"0" and id+"1".
		int subIndex = 0;
		subid = id + Integer.toString(subIndex);
		
		// A pair is skipped when either side is blank. Lists of unequal length abort the call:
		// "a,b" against "x" compares 2 with 1 and throws, reporting the current subIndex.
		if (!WebUtil.isBlank(sourceCols1) && !WebUtil.isBlank(targetCols1)) {
			if (WebUtil.splitTrimmed(sourceCols1, ",").length != WebUtil.splitTrimmed(targetCols1, ",").length)
				throw new Exception(" 业务表制单内容的第 ["
					+ Integer.toString(subIndex)
					+ "]行来源列数目和目标列的数目不一致！; ");
					
			sql3 = "insert xt_ywzd_template_sub (id,fid,source_cols,target_cols) values ('" + sqlLiteral(subid) + "','" + sqlLiteral(id) + "','" + sqlLiteral(sourceCols1) + "','" + sqlLiteral(targetCols1) + "')";
			
			sql += sql3 + ln;
			subIndex += 1;
			subid = id + Integer.toString(subIndex);
		}
		
		// Pairs 2 through 10 repeat the same skip, count check, insert and index advance.
		if (!WebUtil.isBlank(sourceCols2) && !WebUtil.isBlank(targetCols2)) {
			if (WebUtil.splitTrimmed(sourceCols2, ",").length != WebUtil.splitTrimmed(targetCols2, ",").length)
				throw new Exception(" 业务表制单内容的第 ["
					+ Integer.toString(subIndex)
					+ "]行来源列数目和目标列的数目不一致！; ");
					
			sql3 = "insert xt_ywzd_template_sub (id,fid,source_cols,target_cols) values ('" + sqlLiteral(subid) + "','" + sqlLiteral(id) + "','" + sqlLiteral(sourceCols2) + "','" + sqlLiteral(targetCols2) + "')";
			
			sql += sql3 + ln;
			subIndex += 1;
			subid = id + Integer.toString(subIndex);
		}
		
		if (!WebUtil.isBlank(sourceCols3) && !WebUtil.isBlank(targetCols3)) {
			if (WebUtil.splitTrimmed(sourceCols3, ",").length != WebUtil.splitTrimmed(targetCols3, ",").length)
				throw new Exception(" 业务表制单内容的第 ["
					+ Integer.toString(subIndex)
					+ "]行来源列数目和目标列的数目不一致！; ");
					
			sql3 = "insert xt_ywzd_template_sub (id,fid,source_cols,target_cols) values ('" + sqlLiteral(subid) + "','" + sqlLiteral(id) + "','" + sqlLiteral(sourceCols3) + "','" + sqlLiteral(targetCols3) + "')";
			
			sql += sql3 + ln;
			subIndex += 1;
			subid = id + Integer.toString(subIndex);
		}
		
		if (!WebUtil.isBlank(sourceCols4) && !WebUtil.isBlank(targetCols4)) {
			if (WebUtil.splitTrimmed(sourceCols4, ",").length != WebUtil.splitTrimmed(targetCols4, ",").length)
				throw new Exception(" 业务表制单内容的第 ["
					+ Integer.toString(subIndex)
					+ "]行来源列数目和目标列的数目不一致！; ");
					
			sql3 = "insert xt_ywzd_template_sub (id,fid,source_cols,target_cols) values ('" + sqlLiteral(subid) + "','" + sqlLiteral(id) + "','" + sqlLiteral(sourceCols4) + "','" + sqlLiteral(targetCols4) + "')";
			
			sql += sql3 + ln;
			subIndex += 1;
			subid = id + Integer.toString(subIndex);
		}
		
		if (!WebUtil.isBlank(sourceCols5) && !WebUtil.isBlank(targetCols5)) {
			if (WebUtil.splitTrimmed(sourceCols5, ",").length != WebUtil.splitTrimmed(targetCols5, ",").length)
				throw new Exception(" 业务表制单内容的第 ["
					+ Integer.toString(subIndex)
					+ "]行来源列数目和目标列的数目不一致！; ");
					
			sql3 = "insert xt_ywzd_template_sub (id,fid,source_cols,target_cols) values ('" + sqlLiteral(subid) + "','" + sqlLiteral(id) + "','" + sqlLiteral(sourceCols5) + "','" + sqlLiteral(targetCols5) + "')";
			
			sql += sql3 + ln;
			subIndex += 1;
			subid = id + Integer.toString(subIndex);
		}
		
		// The error message reports subIndex, which counts written pairs rather than the parameter
		// number. If pairs 1 to 5 were blank, a mismatch here reports 0.
		if (!WebUtil.isBlank(sourceCols6) && !WebUtil.isBlank(targetCols6)) {
			if (WebUtil.splitTrimmed(sourceCols6, ",").length != WebUtil.splitTrimmed(targetCols6, ",").length)
				throw new Exception(" 业务表制单内容的第 ["
					+ Integer.toString(subIndex)
					+ "]行来源列数目和目标列的数目不一致！; ");
					
			sql3 = "insert xt_ywzd_template_sub (id,fid,source_cols,target_cols) values ('" + sqlLiteral(subid) + "','" + sqlLiteral(id) + "','" + sqlLiteral(sourceCols6) + "','" + sqlLiteral(targetCols6) + "')";
			
			sql += sql3 + ln;
			subIndex += 1;
			subid = id + Integer.toString(subIndex);
		}
		
		if (!WebUtil.isBlank(sourceCols7) && !WebUtil.isBlank(targetCols7)) {
			if (WebUtil.splitTrimmed(sourceCols7, ",").length != WebUtil.splitTrimmed(targetCols7, ",").length)
				throw new Exception(" 业务表制单内容的第 ["
					+ Integer.toString(subIndex)
					+ "]行来源列数目和目标列的数目不一致！; ");
					
			sql3 = "insert xt_ywzd_template_sub (id,fid,source_cols,target_cols) values ('" + sqlLiteral(subid) + "','" + sqlLiteral(id) + "','" + sqlLiteral(sourceCols7) + "','" + sqlLiteral(targetCols7) + "')";
			
			sql += sql3 + ln;
			subIndex += 1;
			subid = id + Integer.toString(subIndex);
		}
		
		if (!WebUtil.isBlank(sourceCols8) && !WebUtil.isBlank(targetCols8)) {
			if (WebUtil.splitTrimmed(sourceCols8, ",").length != WebUtil.splitTrimmed(targetCols8, ",").length)
				throw new Exception(" 业务表制单内容的第 ["
					+ Integer.toString(subIndex)
					+ "]行来源列数目和目标列的数目不一致！; ");
					
			sql3 = "insert xt_ywzd_template_sub (id,fid,source_cols,target_cols) values ('" + sqlLiteral(subid) + "','" + sqlLiteral(id) + "','" + sqlLiteral(sourceCols8) + "','" + sqlLiteral(targetCols8) + "')";
			
			sql += sql3 + ln;
			subIndex += 1;
			subid = id + Integer.toString(subIndex);
		}
		
		if (!WebUtil.isBlank(sourceCols9) && !WebUtil.isBlank(targetCols9)) {
			if (WebUtil.splitTrimmed(sourceCols9, ",").length != WebUtil.splitTrimmed(targetCols9, ",").length)
				throw new Exception(" 业务表制单内容的第 ["
					+ Integer.toString(subIndex)
					+ "]行来源列数目和目标列的数目不一致！; ");
					
			sql3 = "insert xt_ywzd_template_sub (id,fid,source_cols,target_cols) values ('" + sqlLiteral(subid) + "','" + sqlLiteral(id) + "','" + sqlLiteral(sourceCols9) + "','" + sqlLiteral(targetCols9) + "')";
			
			sql += sql3 + ln;
			subIndex += 1;
			subid = id + Integer.toString(subIndex);
		}
		
		// The last pair does not advance subIndex or subid because no pair follows it.
		if (!WebUtil.isBlank(sourceCols10) && !WebUtil.isBlank(targetCols10)) {
			if (WebUtil.splitTrimmed(sourceCols10, ",").length != WebUtil.splitTrimmed(targetCols10, ",").length)
				throw new Exception(" 业务表制单内容的第 ["
					+ Integer.toString(subIndex)
					+ "]行来源列数目和目标列的数目不一致！; ");
					
			sql3 = "insert xt_ywzd_template_sub (id,fid,source_cols,target_cols) values ('" + sqlLiteral(subid) + "','" + sqlLiteral(id) + "','" + sqlLiteral(sourceCols10) + "','" + sqlLiteral(targetCols10) + "')";
			
			sql += sql3 + ln;
		}
		
		String scriptName;
		
		// The script name is the fixed prefix plus the raw title, so a later call with the same
		// title deletes and replaces this script.
		scriptName = "业务制单：" + title;
		
		// Any earlier script with this name is deleted first. saveScript then receives the name
		// twice, followed by the delete and insert SQL.
		SpecialDbScripts.deleteScriptByName(scriptName);
		
		SpecialDbScripts.saveScript(scriptName, scriptName, deleteSql, sql);
		// The new script runs by name immediately after it is saved. Only then is the view rebuilt
		// and the fixed script cwzdmbtz run.
		SpecialDbScripts.runScriptsByName(scriptName);
		YwzdViewBuilder.rebuildView();
		scriptName = "cwzdmbtz";
		SpecialDbScripts.runScriptsByName(scriptName);
	}
}
