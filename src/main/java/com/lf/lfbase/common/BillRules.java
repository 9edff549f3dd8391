/*
 * Caches bill rules read from xt_bill_copy and uses them to answer existence checks and to build
 * the two HTML pieces of a bill page. loadRules fills two caches in one pass: form definitions
 * keyed by menu name, and for some tables a select prefix that checkExists completes with a quoted
 * id. checkExists and getBillByKey reload on every call when BillSettings.enabledFlag is not "1".
 * Otherwise they load only while the rule cache is empty, and clearCaches forces the next call to
 * reload.
 */
package com.lf.lfbase.common;

import java.text.DecimalFormat;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.sql.SqlQuery;

/**
 * 单据规则
 */
public final class BillRules {
	private static LowerCaseMap ruleCache = new LowerCaseMap();
	/**
	 * Table name to a select prefix ending in "id = "; only rules that pass the checks in
	 * loadRules get an entry.
	 */
	private static LowerCaseMap sqlCache = new LowerCaseMap();

	/**
	 * The query result is one flat array with 16 cells per row, so row i spans cells i*16 to
	 * i*16+15 and its first cell is the menu name. Loading overwrites keys but removes none.
	 * Example: keyFields[0] "-1*flag" on table T yields " select id from T where flag<0 and id =
	 * ".
	 */
	private static void loadRules() throws Exception {
		String sql = "select * from xt_bill_copy ";
		String row[] = new String[16];
		String[] col = SqlQuery.queryRows(sql);
		for (int i = 0; i < col.length / 16; i++) {
			for (int j = 0; j < 16; j++) {
				row[j] = col[i * 16 + j];
			}
			String menuName = col[i * 16];
			FormDefinition form = new FormDefinition();
			form.load(row);

			ruleCache.putIgnoreCase(menuName.trim(), form);

			// A prefix is built only when the table name equals the page title, ignoring case and
			// surrounding spaces. The key field is tried before the first join field; the join
			// field's query joins the nameFields table (a) to the main table (b) through a.fid.
			if (form.tableNames.trim().equalsIgnoreCase(form.pageTitle.trim())) {
				String tableName = form.tableNames.trim().toLowerCase();
				if (form.keyFields[0].indexOf("-1*") >= 0) {
					String name = com.lf.lfbase.util.WebUtil.splitTrimmed(form.keyFields[0], "*")[1];
					sql = " select id from " + form.tableNames + " where " + name + "<0 and id = ";
					sqlCache.putIgnoreCase(tableName.trim(), sql);
				} else if (form.joinFields != null && form.joinFields.length > 0
						&& form.joinFields[0].indexOf("-1*") >= 0) {
					String name = com.lf.lfbase.util.WebUtil.splitTrimmed(form.joinFields[0], "*")[1];
					sql = " select a.id from " + form.nameFields + " a ,";
					sql += form.tableNames + " b where a.fid = b.id and " + "a." + name + "<0 and b.id = ";
					sqlCache.putIgnoreCase(tableName.trim(), sql);
				}
			}
		}
	}

	/**
	 * Blank arguments, or a key with no cached prefix, give false. The key is looked up among
	 * table names, because that is how sqlCache is filled.
	 */
	public static boolean checkExists(String menuName, String id) throws Exception {
		if (com.lf.lfbase.util.WebUtil.isBlank(menuName) || com.lf.lfbase.util.WebUtil.isBlank(id)) {
			return false;
		}
		if (!BillSettings.enabledFlag.equalsIgnoreCase("1")) {
			loadRules();
		} else if (ruleCache.isEmpty()) {
			loadRules();
		}

		String sql = (String) sqlCache.getIgnoreCase(menuName.toLowerCase().trim());
		if (com.lf.lfbase.util.WebUtil.isBlank(sql)) {
			return false;
		}
		sql += "'" + com.lf.lfbase.util.WebUtil.escapeSqlQuote(id) + "'";
		String[] col = SqlQuery.queryRows(sql);
		if (col.length > 0) {
			return true;
		} else {
			// 不存在
			return false;
		}
	}

	/**
	 * 清空缓存, 下次使用时重新从数据库加载
	 */
	public static void clearCaches() {
		ruleCache.clear();
		sqlCache.clear();
	}

	public static FormDefinition findBill(String listid) throws Exception {
		String menuName = ModuleCache.getModuleNameById(listid);
		return getBillByKey(menuName);
	}

	public static FormDefinition getBillByKey(String menuName) throws Exception {
		if (!BillSettings.enabledFlag.equalsIgnoreCase("1")) {
			loadRules();
		} else if (ruleCache.isEmpty()) {
			loadRules();
		}
		@SuppressWarnings("unused")
		FormDefinition t = new FormDefinition();
		return (FormDefinition) ruleCache.getIgnoreCase(menuName.trim());
	}

	// 构造单据页面
	public static String[] buildBillView(HttpServletRequest request) throws Exception {
		String str[] = new String[2];
		String menuName = ModuleCache.getModuleName(request);
		FormDefinition form = getBillByKey(menuName);
		if (form == null) {
			return str;
		}
		BillTemplate bform = null;
		if ((bform = ObjectCache.get(form.ownerField, request)) == null) {
			return str;
		}
		String id = request.getParameter("id");
		if (com.lf.lfbase.util.WebUtil.isBlank(id)) {
			return str;
		}
		String[][] copyInfos = null;
		if ((copyInfos = BillService.queryCopiedBill(bform, form, id)).length > 0) {
			bform.fillFromRows(copyInfos);
		}
		bform.markControlsEnabled(form.groupClause);
		bform.markSubAreaControlsEnabled(form.extraClause);
		int dnum;
		// 按小数位格式化数字列
		for (int i = 0; i < bform.mainArea.columns.length; i++) {
			if (bform.mainArea.columns[i].dateFormat.equalsIgnoreCase("03")) {
				dnum = bform.mainArea.columns[i].decimalNum;
				String fomat = "0.";
				for (int j = 0; j < dnum; j++) {
					fomat += "0";
				}
				DecimalFormat df = new DecimalFormat(fomat);
				bform.mainArea.columns[i].value = df
						.format(com.lf.lfbase.util.WebUtil.parseFloatSafe(bform.mainArea.columns[i].value));
			}
		}
		if (menuName.indexOf("_CH_") < 0) {
			str[0] = bform.renderButtons(request, bform.describeStatusField());
		} else {
			str[0] = "";
			bform.stamped = true;
		}

		String czbm = "";
		String czId = "";

		// The last matching column wins. The operator code and id reach the sub areas only when
		// both are non-blank.
		for (int i = 0; i < bform.mainArea.columns.length; i++) {
			if (bform.mainArea.columns[i].tableColName.equalsIgnoreCase("czbm")) {
				czbm = bform.mainArea.columns[i].value;
			} else if (bform.mainArea.columns[i].tableColName.equalsIgnoreCase("cz_id")) {
				czId = bform.mainArea.columns[i].value;
			}
		}
		if (!com.lf.lfbase.util.WebUtil.isBlank(czbm) && !com.lf.lfbase.util.WebUtil.isBlank(czId)) {
			for (int i = 0; bform.subAreas != null && i < bform.subAreas.length; i++) {
				bform.subAreas[i].operatorCode = czbm;
				bform.subAreas[i].operatorId = czId;
			}
		}
		str[1] = bform.buildFormHtml(request);
		return str;
	}
}
