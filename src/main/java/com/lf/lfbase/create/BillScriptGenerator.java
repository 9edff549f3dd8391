/*
 * Turns one table's metadata into the database rows that define its bills, bill areas and area
 * items, its list with keyword, filter, order and list items, its modules, module links, admin
 * grants and menu entries, and then either runs those rows or writes them to a file. Each of the
 * three instance entry points resets the per-run fields, calls checkTable to load the
 * TableDefinition into table, and then calls the private builders in a fixed order. The order
 * matters because later builders read ids that earlier ones store in fields: bill ids feed areas,
 * listId feeds the list parts, and module ids feed links, grants and menus. Each builder appends
 * its delete statements to the shared sql field and returns insert text, which the caller splits
 * on CRLF into a list. generate and generateListScripts run all deletes first as one script, then
 * each insert, then build filter schemes and refresh caches. The per-run state lives in public
 * instance fields and is overwritten by each call.
 */
package com.lf.lfbase.create;

import com.lf.lfbase.common.LowerCaseMap;
import com.lf.lfbase.common.TableMetaUtil;
import com.lf.lfbase.common.SystemPreference;
import com.lf.lfbase.common.MenuTreeBuilder;
import com.lf.lfbase.common.ListItem;
import com.lf.lfbase.common.FilterScheme;
import com.lf.lfbase.common.ListModel;
import com.lf.lfbase.common.FilterTemplate;
import com.lf.lfbase.common.FilterItem;
import com.lf.lfbase.common.TableDefinition;
import com.lf.lfbase.common.CacheRefresher;
import com.lf.lfbase.common.BillSettings;
import com.lf.lfbase.common.ConfigCache;
import com.lf.lfbase.common.SysNameCache;
import com.lf.lfbase.common.FilterTemplateItem;
import com.lf.lfbase.common.TableDefine;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * 单据生成工具类，主要用于生成 单据、单据区域、单据域、列表、列表项目等 的创建SQL文
 */
public final class BillScriptGenerator {
	/**
	 * Accumulates the delete statements that every builder emits before its inserts, one per
	 * CRLF-ended line. Callers clear it after checkTable and run it as one script ahead of the
	 * collected inserts, or print it under the deleteSql banner when exporting.
	 */
	public String sql = "";
	/**
	 * Primary key column, set by checkTable from table.getPrimaryKeyName() and written into each
	 * bill area's pk_table_col_name; the initial "id" holds only until checkTable runs.
	 */
	public String keyColumn = "id";
	/**
	 * Prefix for every generated id (bill, area, list, module, grant). It can differ from
	 * table.tableName: generateListScripts adds "_for_count" and exportTemplateScript adds the
	 * caller's suffix, while SQL columns that name the physical table use table.tableName.
	 */
	public String tableName = "";
	/**
	 * Metadata loaded by checkTable; every builder reads its fields and flags, so no builder may
	 * run before checkTable.
	 */
	public TableDefinition table = null;
	// 以下是单据ID
	public String addBillId = ""; // 新增单据
	public String updateBillId = ""; // 修改单据
	public String detailBillId = ""; // 详细单据
	public String printBillId = ""; // 单据打印
	// 以下是单据区域ID
	public String addBillAreaId = ""; // 新增单据区域
	public String updateBillAreaId = ""; // 修改单据区域
	public String detailBillAreaId = ""; // 详细单据区域
	public String printBillAreaId = ""; // 单据打印区域
	// 以下是列表ID
	public String listId = "";
	// 以下是模块ID
	public String detailModulId = ""; // 详细模块
	public String listModulId = ""; // 列表模块
	public String addModulId = ""; // 登记模块
	public String deleteModulId = ""; // 删除模块
	public String modifyModulId = ""; // 修改模块
	public String printBillModulId = ""; // 打印单据模块
	/**
	 * This status-module id and the ones below start as null. buildModulSql assigns them only when
	 * the matching table flag is "1" and TableMetaUtil.isView returns true, and
	 * buildBillModulDefineSql and buildQxzQxSql read them under the same or stricter conditions.
	 */
	public String shenheModulId; // 审核模块
	public String qishenModulId; // 取消审核模块
	public String jizhangModulId; // 记帐模块
	public String quxiaojizhangModulId; // 取消记帐模块
	public String hezhunModulId; // 核准模块
	public String quxiaohezhunModulId; // 取消核准模块
	public String guanbiModulId; // 关闭模块
	public String quxiaoguanbiModulId; // 取消关闭模块
	public String jinyongModulId; // 禁用模块
	public String qiyongModulId; // 启用模块
	public String listPrintModulId; // 列表打印模块
	/**
	 * Set together with listModulId and listPrintModulId whenever list modules are built, so its
	 * blank checks in the link and grant steps follow the list.
	 */
	public String listExportExcelModulId; // 列表导出EXCEL模块
	// 菜单相关
	public boolean fullMenu; // 完全菜单
	/**
	 * Menu code chosen by buildMenuTreeSql: either the trimmed caller code or the first free
	 * three-digit prefix. The batch menus in generate, the count list menu and the menu entry of
	 * buildListModulSql are all derived from it by appending BillSettings suffixes, so
	 * buildMenuTreeSql must run before them.
	 */
	public String menuId = ""; // 菜单编号
	/**
	 * When true, buildMenuTreeSql still picks menuId but returns no menu inserts. The parent batch
	 * node, the count list menu code and the list-module menu entry are also left out, and the
	 * cancel batch builders receive the flag too.
	 */
	public boolean skipMenu = false; // 跳过菜单

	// 清空变量
	private void resetFields() {
		// fullMenu starts true on every run. generate turns it off when neither list form is
		// requested, which makes buildMenuTreeSql write a single node instead of a parent with
		// children.
		fullMenu = true;
		sql = "";
		addBillId = "";
		updateBillId = "";
		detailBillId = "";
		printBillId = "";
		addBillAreaId = "";
		updateBillAreaId = "";
		detailBillAreaId = "";
		printBillAreaId = "";
		listId = "";
		detailModulId = "";
		listModulId = "";
		addModulId = "";
		deleteModulId = "";
		modifyModulId = "";
		printBillModulId = "";
		shenheModulId = "";
		qishenModulId = "";
		jizhangModulId = "";
		quxiaojizhangModulId = "";
		jinyongModulId = "";
		qiyongModulId = "";
		listPrintModulId = "";
	}

	// 检查模板保证建单的顺利进行
	private void checkTable(String tableName) throws Exception {
		// Only the presence of a row in xt_tables matters here; the two selected columns are never
		// read. No row, or a null result, stops the run before anything is built.
		String checkSql = "select shbz,jzbz from xt_tables where table_name = '"
				+ WebUtil.escapeSqlQuote(tableName) + "'";
		String[] result = SqlQuery.queryRows(checkSql);
		if (result == null || result.length == 0) {
			throw new Exception("需要建立的表单不存在");
		}
		// From here on every builder reads this field. The name and date columns checked next come
		// from it, not from the xt_tables row fetched above.
		table = TableMetaUtil.getTableInfo(tableName);

		// 检测名称字段和日期字段
		if (WebUtil.isBlank(table.nameColumn) == false
				|| WebUtil.isBlank(table.dateColumn) == false) {
			// Each configured column must match exactly one xt_tables_define row for this table;
			// zero rows and duplicate rows both throw.
			if (WebUtil.isBlank(table.nameColumn) == false) {
				String columnSql = "  colume_name = '" + WebUtil.escapeSqlQuote(table.nameColumn)
						+ "' ";
				checkSql = "select id from xt_tables_define where table_name = '"
						+ WebUtil.escapeSqlQuote(tableName) + "' and " + columnSql;
				String[] result2 = SqlQuery.queryRows(checkSql);
				if (result2 == null || result2.length != 1) {
					throw new Exception("名称字段在表定义中不存在！");
				}
			}
			// The date column skips this lookup when it is lrrq in any letter case, so no
			// xt_tables_define row is required for it.
			if (WebUtil.isBlank(table.dateColumn) == false
					&& table.dateColumn.equalsIgnoreCase("lrrq") == false) {
				String columnSql = "  colume_name = '" + WebUtil.escapeSqlQuote(table.dateColumn)
						+ "' ";
				checkSql = "select id from xt_tables_define where table_name = '"
						+ WebUtil.escapeSqlQuote(tableName) + "' and " + columnSql;
				String[] result2 = SqlQuery.queryRows(checkSql);
				if (result2 == null || result2.length != 1) {
					throw new Exception("日期字段在表定义中不存在！");
				}
			}
		}

		// Read before the early returns below, so keyColumn is set even for tables that skip the
		// reserved-field check.
		keyColumn = table.getPrimaryKeyName();
		// Only a prefix at position 0 counts: "xt_user" returns here, "my_xt_user" does not.
		if (tableName.toLowerCase().indexOf("xt_") == 0) { // 以 xt_ 开头的表不需要检查
			return;
		}

		String unDeleteFields = BillSettings.fieldListText;
		// 豁免的表不做字段占用检查
		String[] allowTables = WebUtil.splitTrimmed(BillSettings.tableListText, ",");
		// Table names in BillSettings.tableListText are split on commas and trimmed; a
		// case-insensitive match exempts the table from the reserved-field check below.
		for (int i = 0; i < allowTables.length; i++) {
			if (tableName.equalsIgnoreCase(allowTables[i]))
				return;
		}

		// 检查系统控制字段是否被占用
		if (WebUtil.isBlank(unDeleteFields) == false) {
			// For each field whose ruleFlag is not "1", a name matching any entry of
			// BillSettings.fieldListText, ignoring case, aborts the run. Example: with the list
			// "lrr,lrrq", a field named LRR throws, while the same field with ruleFlag "1" passes.
			String[] result3 = WebUtil.splitTrimmed(unDeleteFields, ",");
			for (int i = 0; i < table.fields.size(); i++) {
				for (int j = 0; j < result3.length; j++) {
					if (((TableDefine) table.fields.get(i)).ruleFlag.equalsIgnoreCase("1") == false
							&& ((TableDefine) table.fields.get(i)).columnName.equalsIgnoreCase(result3[j])) {
						throw new Exception("表控制字段:" + unDeleteFields
								+ " 其中之一 已经被占用!");
					}
				}
			}
		}
	}

	/**
	 * Creates and runs the full bill set for one table. isGenList adds the add, update and print
	 * bills with their areas and items, plus the batch modules; without it only the detail bill
	 * and its area are made besides the list. isGenCountList adds the count list through
	 * CountScriptWriter. rootMenuId may be blank, in which case a free menu code is picked. A
	 * failure in checkTable happens before any SQL runs.
	 */
	public final void generate(String tableName, String rootMenuId,
			boolean isGenList, boolean isGenCountList, boolean skipMenu)
			throws Exception {
		// Cleared here so checkTable loads fresh metadata, and again after it so later lookups
		// such as the one inside buildListFilters also reload from the database.
		TableMetaUtil.clearCache();
		// Collects insert text in build order; each entry is later run through its own
		// executeUpdate call.
		ArrayList strSql = new ArrayList(); // 共享的sql语句

		resetFields();

		this.skipMenu = skipMenu;

		// Loads this.table and keyColumn; every build step below depends on both.
		checkTable(tableName); // 主要用于检查是否 可以 创建列表

		TableMetaUtil.clearCache();
		// Drops anything checkTable or a previous run left behind; from here the delete statements
		// accumulate only for this table.
		sql = "";
		this.tableName = tableName;
		// With neither list requested, fullMenu switches off and the menu becomes one node bound
		// to the list module.
		if (isGenList == false && isGenCountList == false)
			fullMenu = false;
		// The bill builders must run before buildBillAreaSql, because that method creates an area
		// only for each bill id that is non-blank at that point. Bill inserts are added whole
		// rather than split on CRLF, because the template HTML inside them contains CRLF and
		// splitting would cut the statement apart.
		if (isGenList) {
			strSql.add(buildAddBillSql()); // 1 添加单据
			strSql.add(buildUpdateBillSql()); // 2 修改单据
			strSql.add(buildPrintBillSql()); // 打印单据
		}
		strSql.add(buildDetailBillSql()); // 3 详细单据
		// --------- 单据区域
		strSql.add(buildBillAreaSql()); // 4 单据区域
		// Area items are built from the area ids set by buildBillAreaSql. Without isGenList the
		// add, update and print area ids stay blank, so only the detail area gets items.
		String[] lines = null;
		if (isGenList) {
			lines = WebUtil.splitTrimmed(buildBillAreaItemSql(addBillAreaId),
					"\r\n"); // 5 单据区域项目
			for (int i = 0; i < lines.length; i++)
				strSql.add(lines[i]);
			lines = WebUtil.splitTrimmed(buildBillAreaItemSql(updateBillAreaId),
					"\r\n"); // 5 单据区域项目
			for (int i = 0; i < lines.length; i++)
				strSql.add(lines[i]);
			lines = WebUtil.splitTrimmed(buildBillAreaItemSql(printBillAreaId),
					"\r\n"); // 5 单据区域项目
			for (int i = 0; i < lines.length; i++)
				strSql.add(lines[i]);
		}
		lines = WebUtil.splitTrimmed(buildBillAreaItemSql(detailBillAreaId),
				"\r\n"); // 5 单据区域项目
		for (int i = 0; i < lines.length; i++)
			strSql.add(lines[i]);
		// --------- 单据区域 ------------------- over
		strSql.add(buildListSql()); // 6 列表
		// buildListSql has just set listId; the keyword, filter, order and list item builders all
		// key their rows on it.
		lines = WebUtil.splitTrimmed(buildListKeywordSql(), "\r\n"); // 7 关字项目
		for (int i = 0; i < lines.length; i++)
			strSql.add(lines[i]);
		// --------
		String[] result = buildFilterItemSql(this.table, listId); // 8 查询字段项目
		// The filter builder returns its delete statement separately, so the delete joins the
		// others in sql while its inserts join strSql.
		sql += result[0]; // 基本项
		lines = WebUtil.splitTrimmed(result[1], "\r\n"); // 扩展项
		for (int i = 0; i < lines.length; i++)
			strSql.add(lines[i]);
		// ---------
		lines = WebUtil.splitTrimmed(buildListOrderSql(), "\r\n"); // 9 列表排序项目
		for (int i = 0; i < lines.length; i++)
			strSql.add(lines[i]);
		// ---------
		lines = WebUtil.splitTrimmed(buildListItemSql(), "\r\n"); // 10 列表项目
		for (int i = 0; i < lines.length; i++)
			strSql.add(lines[i]);
		// ---------
		lines = WebUtil.splitTrimmed(buildModulSql(), "\r\n"); // 11 模块定义
		// The module ids set by buildModulSql drive the next two steps: buildBillModulDefineSql
		// links only modules whose id is non-blank, and buildQxzQxSql grants admin access to the
		// same modules.
		for (int i = 0; i < lines.length; i++)
			strSql.add(lines[i]);
		// ---------
		lines = WebUtil.splitTrimmed(buildBillModulDefineSql(), "\r\n"); // 12 模块关联定义 xt_bill_modul_define
		for (int i = 0; i < lines.length; i++)
			strSql.add(lines[i]);
		// ---------
		lines = WebUtil.splitTrimmed(buildQxzQxSql(), "\r\n"); // 13 管理员权限 xt_qxz_qx
		for (int i = 0; (lines != null) && (i < lines.length); i++)
			strSql.add(lines[i]);
		// --------- 菜单
		lines = WebUtil.splitTrimmed(buildMenuTreeSql(rootMenuId), "\r\n"); // 14 菜单树
		for (int i = 0; (lines != null) && (i < lines.length); i++)
			strSql.add(lines[i]);
		// --------- 批量处理模块
		if (isGenList) {
			// Batch modules are made only for full bill sets, and only when at least one of the
			// four status flags is "1".
			if (table.auditFlag.equalsIgnoreCase("1")
					|| table.lockFlag.equalsIgnoreCase("1")
					|| table.mergeFlag.equalsIgnoreCase("1")
					|| table.lockedFlag.equalsIgnoreCase("1")) {
				// createqx becomes 1 only when the sf_zdsc_plqx preference equals "1", ignoring
				// case. It decides whether a parent menu node is created and whether the cancel
				// batch scripts are generated.
				int createqx = 0;
				String createqxvalue = SystemPreference
						.getPreference("sf_zdsc_plqx");
				if (createqxvalue.equalsIgnoreCase("1")) {
					createqx = 1;
				}

				// Batch menu codes hang off menuId by default. When menus are not skipped and
				// createqx is set, they hang off menuId plus BillSettings.batchMenuSuffix instead,
				// which nests each batch entry under the new parent node.
				String targetMenuId = menuId;
				if (skipMenu == false && createqx != 0) {
					// The parent node is deleted and reinserted with an empty modul_id, so it only
					// groups the batch entries below it.
					String menusql = "delete xt_menu_tree where id = '"
							+ this.menuId + BillSettings.batchMenuSuffix + "' ";
					strSql.add(menusql + "\r\n");
					menusql = "insert into xt_menu_tree (id,name,modul_id) values('"
							+ this.menuId
							+ BillSettings.batchMenuSuffix
							+ "','批量处理','')";
					strSql.add(menusql + "\r\n");
					targetMenuId += BillSettings.batchMenuSuffix;
				}

				String checkSql = null;
				// Each set flag adds its batch script and, with createqx set, the matching cancel
				// script, both split on CRLF. The menu code of each is targetMenuId plus its own
				// BillSettings suffix, and only the cancel builders also receive skipMenu.
				if (table.auditFlag.equalsIgnoreCase("1")) {
					checkSql = BatchBillSqlBuilder.batchAuditSql(table.tableName, targetMenuId + BillSettings.batchAuditMenuSuffix);
					lines = WebUtil.splitTrimmed(checkSql, "\r\n"); // 批量审核
					for (int i = 0; i < lines.length; i++)
						strSql.add(lines[i]);

					if (createqx != 0) {
						checkSql = BatchBillSql.buildCancelAuditSql(
								table.tableName, targetMenuId + BillSettings.batchAuditCancelMenuSuffix, this.skipMenu);
						lines = WebUtil.splitTrimmed(checkSql, "\r\n"); // 解除批量审核
						for (int i = 0; i < lines.length; i++)
							strSql.add(lines[i]);
					}

				}
				if (table.lockFlag.equalsIgnoreCase("1")) {
					checkSql = BatchBillSqlBuilder.batchBookkeepingSql(table.tableName, targetMenuId + BillSettings.batchBookkeepingMenuSuffix);
					lines = WebUtil.splitTrimmed(checkSql, "\r\n"); // 批量记帐
					for (int i = 0; i < lines.length; i++)
						strSql.add(lines[i]);
					if (createqx != 0) {
						checkSql = BatchBillSql.buildCancelBookingSql(
								table.tableName, targetMenuId + BillSettings.batchBookkeepingCancelMenuSuffix,
								this.skipMenu);
						lines = WebUtil.splitTrimmed(checkSql, "\r\n"); // 解除批量记帐
						for (int i = 0; i < lines.length; i++)
							strSql.add(lines[i]);
					}
				}
				if (table.mergeFlag.equalsIgnoreCase("1")) {
					checkSql = BatchBillSqlBuilder.batchCheckSql(table.tableName, targetMenuId + BillSettings.batchApproveMenuSuffix);
					lines = WebUtil.splitTrimmed(checkSql, "\r\n"); // 批量核准
					for (int i = 0; i < lines.length; i++)
						strSql.add(lines[i]);
					if (createqx != 0) {
						checkSql = BatchBillSql.buildCancelApprovalSql(
								table.tableName, targetMenuId + BillSettings.batchApproveCancelMenuSuffix,
								this.skipMenu);
						lines = WebUtil.splitTrimmed(checkSql, "\r\n"); // 解除批量核准
						for (int i = 0; i < lines.length; i++)
							strSql.add(lines[i]);
					}
				}
				if (table.lockedFlag.equalsIgnoreCase("1")) {
					checkSql = BatchBillSqlBuilder.batchCloseSql(table.tableName, targetMenuId + BillSettings.batchCloseMenuSuffix);
					lines = WebUtil.splitTrimmed(checkSql, "\r\n"); // 批量关闭
					for (int i = 0; i < lines.length; i++)
						strSql.add(lines[i]);
					if (createqx != 0) {
						checkSql = BatchBillSql.buildCancelCloseSql(
								table.tableName, targetMenuId + BillSettings.batchCloseCancelMenuSuffix,
								this.skipMenu);
						lines = WebUtil.splitTrimmed(checkSql, "\r\n"); // 解除批量关闭
						for (int i = 0; i < lines.length; i++)
							strSql.add(lines[i]);
					}
				}
			}
		}
		// ---------
		if (isGenCountList) {
			// The count list reuses the permission column lists and this run's listId. When menus
			// are skipped, an empty menu code is passed instead of menuId plus countMenuSuffix.
			String countSql = "";
			if (this.skipMenu) {
				countSql = CountScriptWriter.generateCountSql(tableName, listId,
						qxBmColumns(), qxRyColumns(), "");
			} else {
				countSql = CountScriptWriter.generateCountSql(tableName, listId,
						qxBmColumns(), qxRyColumns(), menuId + BillSettings.countMenuSuffix);
			}
			lines = WebUtil.splitTrimmed(countSql, "\r\n");
			for (int i = 0; (lines != null) && (i < lines.length); i++)
				strSql.add(lines[i]);
		}

		// The script from table.buildScript joins the inserts after everything built above.
		strSql.add(table.buildScript());

		// Runs over the whole xt_bill_area_item table: any area whose id contains "update",
		// including this run's update area, gets its default values blanked.
		strSql.add("update xt_bill_area_item set default_value = '' where area_id like '%update%'");
		// -----------------开始执行数据库语句--------------------------
		lines = WebUtil.splitTrimmed(sql, "\r\n");
		// Order matters: all accumulated deletes run first as one script, so the inserts that
		// follow do not meet rows left by an earlier generation under the same ids.
		SqlUpdater.executeScript(lines);
		lines = new String[strSql.size()];
		strSql.toArray(lines);
		// Each collected entry is printed to standard output and then executed on its own, in
		// build order.
		for (int i = 0; i < lines.length; i++) {
			System.out.println(lines[i]);
			SqlUpdater.executeUpdate(lines[i]);
		}
		// 生成列表过滤方案
		buildListFilters(tableName, listId);
		// These steps and buildListFilters just above read back rows written by the loop
		// (buildListFilters loads the list through ConfigCache, refreshListDefaults reads
		// xt_list), so none of them can move before the executions.
		ListTableSqlBuilder.rebuildListTablesFor(tableName);
		SpecialDbScripts.runScriptsByKeyword(tableName);
		refreshListDefaults(tableName);
		// Refreshed last so every cache sees the rows and filter schemes written above.
		CacheRefresher.refreshAllCaches();
	}

	/**
	 * 只生成综合查询列表
	 */
	public final void generateListScripts(String tableName, String rootMenuId,
			boolean skipMenu) throws Exception {
		// Builds only the count list for a table: a list keyed on tableName plus "_for_count" with
		// its items, filters and list modules, without bills or areas. resetFields and checkTable
		// run first as in generate, so this.table still describes the base table.
		TableMetaUtil.clearCache();
		ArrayList strSql = new ArrayList(); // 共享的sql语句
		String[] result, lines;

		resetFields();

		this.skipMenu = skipMenu;

		checkTable(tableName); // 主要用于检查是否 可以 创建列表

		TableMetaUtil.clearCache();
		// Called only to fix menuId before any id exists. listModulId is still blank here, the
		// inserts it returns are discarded, and the deletes it appended are wiped when sql is
		// reset on the next line.
		buildMenuTreeSql(rootMenuId); // 决定菜单编号
		sql = "";
		// Every id built below carries the "_for_count" suffix; base table t gives list id
		// t_for_count_list and module id t_for_count_listModul, which keeps them apart from the
		// full set made by generate.
		this.tableName = tableName + "_for_count";
		strSql.add(buildListSql()); // 6 列表
		lines = WebUtil.splitTrimmed(buildListKeywordSql(), "\r\n"); // 7 关字项目
		for (int i = 0; i < lines.length; i++)
			strSql.add(lines[i]);
		// --------
		result = buildFilterItemSql(this.table, listId); // 8 查询字段项目
		sql += result[0]; // 基本项
		lines = WebUtil.splitTrimmed(result[1], "\r\n"); // 扩展项
		for (int i = 0; i < lines.length; i++)
			strSql.add(lines[i]);
		// ---------
		lines = WebUtil.splitTrimmed(buildListOrderSql(), "\r\n"); // 9 列表排序项目
		for (int i = 0; i < lines.length; i++)
			strSql.add(lines[i]);
		// ---------
		lines = WebUtil.splitTrimmed(buildListItemSql(), "\r\n"); // 10 列表项目
		for (int i = 0; i < lines.length; i++)
			strSql.add(lines[i]);
		// ---------
		lines = WebUtil.splitTrimmed(buildListModulSql(), "\r\n"); // 列表模块、权限及菜单
		for (int i = 0; i < lines.length; i++)
			strSql.add(lines[i]);

		// -----------------开始执行数据库语句--------------------------
		lines = WebUtil.splitTrimmed(sql, "\r\n");
		// Same execution order as generate: first the delete script, then each insert on its own.
		SqlUpdater.executeScript(lines);
		lines = new String[strSql.size()];
		strSql.toArray(lines);
		for (int i = 0; i < lines.length; i++) {
			SqlUpdater.executeUpdate(lines[i]);
		}
		// 生成列表过滤方案
		buildListFilters(tableName, listId);
		// Post-processing uses the base table name, not this.tableName with its suffix; the same
		// holds for buildListFilters just above, which matches hot links by that name.
		ListTableSqlBuilder.rebuildListTablesFor(tableName);
		SpecialDbScripts.runScriptsByKeyword(tableName);
		CacheRefresher.refreshAllCaches();
	}

	// 重写列表定义中的默认显示项目
	public static void refreshListDefaults(String tableName) throws Exception {
		// Handles the count list first and then the regular list of the same base table; a list
		// whose query returns fewer than two values is skipped. The first value is taken as the
		// list id and the second as its comma-separated table_names.
		String[] result;
		String sql = "select id,table_names from xt_list where id = '"
				+ WebUtil.escapeSqlQuote(tableName) + "_for_count_List'";
		result = SqlQuery.queryRows(sql);
		if ((result != null) && (result.length > 1)) {
			updateDefaultItems(tableName, result[0],
					WebUtil.splitTrimmed(result[1], ","));
		}
		sql = "select id,table_names from xt_list where id = '" + WebUtil.escapeSqlQuote(tableName)
				+ "_List'";
		result = SqlQuery.queryRows(sql);
		if ((result != null) && (result.length > 1)) {
			updateDefaultItems(tableName, result[0],
					WebUtil.splitTrimmed(result[1], ","));
		}
	}

	// 汇总主表的列表字段及录入人等字段，写入列表的默认显示项目
	private static void updateDefaultItems(String listTableName, String listId,
			String[] mainTables) throws Exception {
		// Builds a comma-led column list and stores it in xt_list.default_items. Example: main
		// table t with list columns name and amount plus a list item on lrr gives
		// ",name,amount,lrr".
		String[] resultItems;
		String defaultItems = "";
		String sql;
		// A blank table name or list id, or an empty table list, leaves default_items untouched.
		if (WebUtil.isBlank(listTableName) == true
				|| WebUtil.isBlank(listId) == true)
			return;
		if (mainTables.length < 1)
			return;
		for (int i = 0; i < mainTables.length; i++) {
			// Only table names that contain listTableName contribute, so for base table order both
			// order and order_detail match, while an unrelated main table adds nothing.
			if (mainTables[i].indexOf(listTableName) >= 0) {
				// Visible list columns come back in row_index order, so the default items follow
				// the layout of the table definition.
				sql = "select colume_name from xt_tables_define  where is_list = '1' and table_name = '"
						+ WebUtil.escapeSqlQuote(mainTables[i]) + "' and  is_hidden <> '1'  order by row_index ";
				resultItems = SqlQuery.queryRows(sql);
				for (int j = 0; j < resultItems.length; j++) {
					defaultItems += "," + resultItems[j];
				}
			}
		}
		// Then the list's own items are appended, also in row_index order, for columns lrr, lrrq,
		// ywbm_mc and ywy_mc and for any column named as upload_main_col_name anywhere in
		// xt_tables_define.
		sql = "select table_col_name from xt_list_item  where list_id = '"
				+ WebUtil.escapeSqlQuote(listId) + "' and table_name = '" + WebUtil.escapeSqlQuote(listTableName) + "' "
				+ " and (table_col_name in ('lrr','lrrq','ywbm_mc','ywy_mc') "
				+ " or table_col_name in (select distinct upload_main_col_name "
				+ " from xt_tables_define where upload_main_col_name <> '')) " +
				"order by row_index ";
		resultItems = SqlQuery.queryRows(sql);
		for (int i = 0; i < resultItems.length; i++) {
			defaultItems += "," + resultItems[i];
		}
		// The whole value is replaced, leading comma included.
		sql = "update xt_list set default_items = '" + WebUtil.escapeSqlQuote(defaultItems)
				+ "' where id = '" + WebUtil.escapeSqlQuote(listId) + "'";
		SqlUpdater.executeUpdate(sql);
	}

	/**
	 * 生成全部脚本并写入文件，不执行数据库语句
	 */
	public final void exportTemplateScript(String tableName, String suffix,
			String rootMenuId) throws Exception {
		// Builds the same statements as a full generate, always including the add, update, detail
		// and print bills, but writes them to a file instead of running them. skipMenu is not
		// assigned here, so the instance's current value applies.
		TableMetaUtil.clearCache();
		ArrayList strSql = new ArrayList();

		resetFields();

		// A failed check stops the export before any file is created.
		checkTable(tableName);

		TableMetaUtil.clearCache();
		this.sql = "";
		// Ids carry the caller's suffix, while the field definitions come from the unsuffixed
		// table checked above.
		this.tableName = tableName + suffix;
		strSql.add(buildAddBillSql());
		strSql.add(buildUpdateBillSql());
		strSql.add(buildDetailBillSql());
		strSql.add(buildPrintBillSql());
		strSql.add(buildBillAreaSql());
		String[] lines = WebUtil.splitTrimmed(buildBillAreaItemSql(addBillAreaId), "\r\n");
		for (int i = 0; i < lines.length; i++)
			strSql.add(lines[i]);
		lines = WebUtil.splitTrimmed(buildBillAreaItemSql(updateBillAreaId), "\r\n");
		for (int i = 0; i < lines.length; i++)
			strSql.add(lines[i]);
		lines = WebUtil.splitTrimmed(buildBillAreaItemSql(detailBillAreaId), "\r\n");
		for (int i = 0; i < lines.length; i++)
			strSql.add(lines[i]);
		lines = WebUtil.splitTrimmed(buildBillAreaItemSql(printBillAreaId), "\r\n");
		for (int i = 0; i < lines.length; i++)
			strSql.add(lines[i]);
		strSql.add(buildListSql());
		lines = WebUtil.splitTrimmed(buildListKeywordSql(), "\r\n");
		for (int i = 0; i < lines.length; i++)
			strSql.add(lines[i]);
		String[] result = buildFilterItemSql(this.table, listId);
		this.sql += result[0];
		lines = WebUtil.splitTrimmed(result[1], "\r\n");
		for (int i = 0; i < lines.length; i++)
			strSql.add(lines[i]);
		lines = WebUtil.splitTrimmed(buildListOrderSql(), "\r\n");
		for (int i = 0; i < lines.length; i++)
			strSql.add(lines[i]);
		lines = WebUtil.splitTrimmed(buildListItemSql(), "\r\n");
		for (int i = 0; i < lines.length; i++)
			strSql.add(lines[i]);
		lines = WebUtil.splitTrimmed(buildModulSql(), "\r\n");
		for (int i = 0; i < lines.length; i++)
			strSql.add(lines[i]);
		lines = WebUtil.splitTrimmed(buildBillModulDefineSql(), "\r\n");
		for (int i = 0; i < lines.length; i++)
			strSql.add(lines[i]);
		lines = WebUtil.splitTrimmed(buildQxzQxSql(), "\r\n");
		for (int i = 0; (lines != null) && (i < lines.length); i++)
			strSql.add(lines[i]);
		lines = WebUtil.splitTrimmed(buildMenuTreeSql(rootMenuId), "\r\n");
		for (int i = 0; (lines != null) && (i < lines.length); i++)
			strSql.add(lines[i]);
		strSql.add(table.buildScript());
		lines = new String[strSql.size()];
		strSql.toArray(lines);
		// The file name is "c:" followed by the table name and WebUtil.nowTimestamp(); the file is
		// created empty first if missing, and nothing is written to the database.
		String filePath = "c:" + table.tableName + WebUtil.nowTimestamp();
		File file = new File(filePath);
		if (!file.exists()) {
			file.createNewFile();
		}
		try {
			// The file holds a banner, the deleteSql block taken from the sql field, and then each
			// insert followed by a blank line. PrintWriter does not throw on write errors, so
			// checkError is read before close and turned into an IOException naming the file.
			PrintWriter pw = new PrintWriter(new FileOutputStream(filePath));
			pw.println("\r\n--******************************************---\r\n");
			pw.println("--**--------------------------------------**---\r\n");
			pw.println("--**--------------------------------------**---\r\n");
			pw.println("--**----模板信息----" + table.tableName
					+ "----------**---" + "\r\n");
			pw.println("--**-------------- " + WebUtil.nowDateTime()
					+ " -------------**---" + "\r\n");
			pw.println("--**--------------------------------------**---\r\n");
			pw.println("--******************************************---\r\n");
			pw.println("-------deleteSql--开始----\r\n");
			pw.println(this.sql);
			pw.println("-------deleteSql--结束----\r\n");
			pw.println("--**--------------------------------------**---\r\n");
			pw.println("--**--------------------------------------**---\r\n");
			pw.println("-------创建模板--开始----\r\n");
			for (int i = 0; i < lines.length; i++) {
				pw.println(lines[i] + "\r\n");
			}
			pw.println("-------创建模板--结束----\r\n");
			pw.println("--**--------------------------------------**---\r\n");
			pw.println("--**--------------------------------------**---\r\n");
			boolean writeFailed = pw.checkError();
			pw.close();
			if (writeFailed) {
				throw new IOException("脚本写入失败：" + filePath);
			}
			return;
		} catch (IOException ex) {
			throw ex;
		}
	}

	// 权限部门字段
	private String qxBmColumns() throws Exception {
		// Collects, each with a leading comma, the columns flagged isQxBm "1" or whose
		// itemOptionSourceId is "000". Example: two such columns dept and ywbm give ",dept,ywbm";
		// a table with none gives "". The result is stored as qx_bm_cols on bills and lists.
		String cols = "";
		for (int i = 0; i < table.fields.size(); i++) {
			TableDefine td = ((TableDefine) table.fields.get(i));
			if (td.isQxBm.equalsIgnoreCase("1")) {
				cols += "," + td.columnName;
			} else if (WebUtil.isBlank(td.itemOptionSourceId) == false
					&& td.itemOptionSourceId.equalsIgnoreCase("000")) {
				cols += "," + td.columnName;
			}
		}
		return cols;
	}

	// 权限人员字段
	private String qxRyColumns() throws Exception {
		// Same shape as qxBmColumns, taking columns flagged isQxRy "1" or with itemOptionSourceId
		// "001", "002" or "003"; buildFilterItemSql gives those three sources a popup instead of
		// an option list.
		String cols = "";
		for (int i = 0; i < table.fields.size(); i++) {
			TableDefine td = ((TableDefine) table.fields.get(i));
			if (td.isQxRy.equalsIgnoreCase("1")) {
				cols += "," + td.columnName;
			} else if (WebUtil.isBlank(td.itemOptionSourceId) == false
					&& (td.itemOptionSourceId.equalsIgnoreCase("001")
							|| td.itemOptionSourceId.equalsIgnoreCase("002") || td.itemOptionSourceId
							.equalsIgnoreCase("003"))) {
				cols += "," + td.columnName;
			}
		}
		return cols;
	}

	/**
	 * An adjusted add template gets each split-list field it lacks appended; the update variant
	 * uses the merge list and the detail and print variants use the locked list.
	 */
	private String renderAddTemplate(String template$) {
		ArrayList fields = table.getSplitFieldList();
		return appendControls(fields, template$);
	}

	/**
	 * Reads the stored template for a bill id from xt_bills_after_adjust and returns the first
	 * value, or "" when nothing comes back; the bill builders treat a blank result as the signal
	 * to build fresh HTML.
	 */
	private static String loadBillTemplate(String addBillId) throws Exception {
		String sql = "select bill_template from xt_bills_after_adjust where id = '"
				+ addBillId + "'";
		String[] result = SqlQuery.queryRows(sql);
		if (result != null && result.length >= 1)
			return result[0];
		return "";
	}

	/**
	 * 将模板中缺少的字段控件追加到模板末尾
	 */
	private static String appendControls(ArrayList fields, String template$) {
		String html = template$;
		TableDefine tabledefine;
		for (int i = 0; i < fields.size(); i++) {
			tabledefine = (TableDefine) fields.get(i);
			// A field counts as present when "control_id_" plus its column name occurs in the
			// template at an index above 0; otherwise a single row for it is appended. Each
			// appended row uses the field's list position as row index, so a missing third field
			// gets index 2.
			if (html.indexOf("control_id_" + tabledefine.columnName) > 0) {
				// 该字段在控件中存在
				continue;
			}
			HtmlRow row1 = new HtmlRow(
					((TableDefine) fields.get(i)).columnName,
					((TableDefine) fields.get(i)).displayName);
			html += HtmlRow.buildRowSingle(row1, i);
		}
		return html;
	}

	/**
	 * Lays fields out two per row and returns the row count as text in [0] and the row HTML in
	 * [1]. The first pass covers the first N positions, where N counts fields whose ruleFlag is
	 * "0"; the second pass continues over the remaining positions. A field whose isSpecialType is
	 * true always takes a row of its own.
	 */
	private static String[] buildFormRows(ArrayList fields) {
		HtmlRow row1, row2;
		String html = "";
		int rowIndex = 0;
		// Counted over the whole list but used below as a position limit, so the first pass reads
		// positions 0 to N-1 whatever their flags.
		int grid_okbl = 0;
		for (int i = 0; i < fields.size(); i++) {
			if (((TableDefine) fields.get(i)).ruleFlag.equalsIgnoreCase("0"))
				grid_okbl += 1;
		}

		int i = 0;
		// Trace with five plain fields and N=3: positions 0 and 1 form a pair, position 2 is the
		// last of the pass and becomes a single row, then the second pass pairs 3 and 4, giving
		// three rows and "3" in [0].
		while (i < grid_okbl) {
			// The last position of the first pass always becomes a single row, special or not.
			if (i + 1 == grid_okbl)
			{ // 化为1行,居左
				row1 = new HtmlRow(
						((TableDefine) fields.get(i)).columnName,
						((TableDefine) fields.get(i)).displayName);
				html += HtmlRow.buildRowSingle(row1, rowIndex);
				i = i + 1;
				rowIndex += 1;
				break;
			}else
			{
				if (((TableDefine) fields.get(i)).isSpecialType() ==  true)
				{ // 化为1行，居左
					row1 = new HtmlRow(
							((TableDefine) fields.get(i)).columnName,
							((TableDefine) fields.get(i)).displayName);
					html += HtmlRow.buildRowSingle(row1, rowIndex);
					i = i + 1;
					rowIndex += 1;
					continue;
				} else { // 化为2列
					// Pairing needs the next field to be plain as well; if it is special, the
					// current field gets a pair row with a null partner and the special one is
					// handled on the next turn.
					if (((TableDefine) fields.get(i + 1)).isSpecialType()) {
						row1 = new HtmlRow(
								((TableDefine) fields.get(i)).columnName,
								((TableDefine) fields.get(i)).displayName);
						html += HtmlRow.buildRowPair(row1, null, rowIndex);
						i = i + 1;
						rowIndex += 1;
					} else {
						row1 = new HtmlRow(
								((TableDefine) fields.get(i)).columnName,
								((TableDefine) fields.get(i)).displayName);
						row2 = new HtmlRow(
								((TableDefine) fields.get(i + 1)).columnName,
								((TableDefine) fields.get(i + 1)).displayName);
						html += HtmlRow.buildRowPair(row1, row2, rowIndex);
						i = i + 2;
						rowIndex += 1;
					}
				}
			}
		}
		while(i < fields.size()){
			// In the second pass the last field is a single row only when special; otherwise it
			// becomes a pair with an empty second cell.
			if (i + 1 == fields.size() ) {
                row1 = new HtmlRow(((TableDefine) fields.get(i)).columnName, ((TableDefine) fields.get(i)).displayName);
                if (((TableDefine) fields.get(i)).isSpecialType()) {
                    html += HtmlRow.buildRowSingle(row1, rowIndex);
                } else {
                    html += HtmlRow.buildRowPair(row1, null, rowIndex);
                }
                i = i + 1;
                rowIndex += 1;
                break;
            } else {
                if (((TableDefine) fields.get(i)).isSpecialType() == true) {
                    // 化为1行，居左
                    row1 = new HtmlRow(((TableDefine) fields.get(i)).columnName, ((TableDefine) fields.get(i)).displayName);
                    html += HtmlRow.buildRowSingle(row1, rowIndex);
                    i = i + 1;
                    rowIndex += 1;
                    continue;
                } else {
                    if (((TableDefine) fields.get(i + 1)).isSpecialType()) {
                        row1 = new HtmlRow(((TableDefine) fields.get(i)).columnName, ((TableDefine) fields.get(i)).displayName);
                        html += HtmlRow.buildRowPair(row1,null, rowIndex);
                        i = i + 1;
                        rowIndex += 1;
                    } else {
                        row1 = new HtmlRow(((TableDefine) fields.get(i)).columnName, ((TableDefine) fields.get(i)).displayName);
                        row2 = new HtmlRow(((TableDefine) fields.get(i + 1)).columnName, ((TableDefine) fields.get(i + 1)).displayName);
                        html += HtmlRow.buildRowPair(row1, row2, rowIndex);
                        i = i + 2;
                        rowIndex += 1;
                    }
                }
            }
		}
		String[] result = new String[2];
		result[0] = Integer.toString(rowIndex);
		result[1] = html;
		return result;
	}

	// ============单据相关================
	private String buildAddHtml() {
		// Wraps the split-list rows in a table titled with the display name, adding "登记" unless
		// the name already contains it; "订单" becomes "订单登记".
		ArrayList fields;
		String[] elements;
		String html = "";
		String totalStr = "";
		if (table.displayName.indexOf("登记") >= 0) {
			totalStr = "";
		} else
			totalStr = "登记";
		html += "<table id=\"bill_main_table\" border=\"1\" cellpadding=\"0\" cellspacing=\"0\" borderColorLight=#B3C3D0 borderColorDark=#ffffff>"
				+ "\r\n";
		html += "  <tr align=\"center\">" + "\r\n";
		html += "    <td  align=\"center\" class=\"tabletitle\" colspan=\"4\">"
				+ table.displayName + totalStr + "</td>" + "\r\n";
		html += "  </tr>" + "\r\n";
		fields = table.getSplitFieldList();
		elements = buildFormRows(fields);
		html += elements[1];
		html += "</table>" + "\r\n";
		return html;
	}

	/**
	 * Sets addBillId to tableName plus "_addBill", queues its delete, and returns one insert with
	 * bill_type "1", the template and both permission column lists. An adjusted template found
	 * under the same id is reused with missing controls appended; otherwise new HTML is built from
	 * the split field list.
	 */
	private String buildAddBillSql() throws Exception {
		this.addBillId = tableName + "_addBill";
		String Id = this.addBillId;
		String sqlTop = "";
		sql += "   delete  from xt_bills where id =  '" + Id + "'" + "\r\n";
		String template$;
		String template;
		if (WebUtil.isBlank( template$ = loadBillTemplate(this.addBillId)) == false){
			template$ = renderAddTemplate(template$ );
		}else{
			template$ = buildAddHtml();
		}
		String qxCols = qxBmColumns();
		String qxRyCols = qxRyColumns();
		// The insert puts two CRLF before the template and blank lines after it, so the returned
		// entry spans several lines and must stay whole when the caller collects it.
		template = sqlTop
				+ " insert into xt_bills(id,bill_name,bill_type,bill_template,qx_bm_cols,qx_ry_cols,xtbz,other_property)values ("
				+ "'" + this.addBillId// 单据id
				+ "','" + table.tableName + "_add"// 单据名称
				+ "','1','"// 单据类型
				+ "\r\n" + "\r\n"
				+ WebUtil.escapeSqlQuote(template$) + "\r\n" + "',"
				+ "'" + qxCols + "','" + qxRyCols
				+ "','0','')" + "\r\n" + "\r\n";
		return template + "\r\n";
	}

	private String renderUpdateTemplate(String template$) {
		ArrayList fields = table.getMergeFieldList();
		return appendControls(fields, template$);
	}

	private String buildUpdateHtml() {
		ArrayList fields;
		String[] elements;
		String html = "";
		html += "<table id=\"bill_main_table\" border=\"1\" cellpadding=\"0\" cellspacing=\"0\" borderColorLight=#B3C3D0 borderColorDark=#ffffff>"
				+ "\r\n";
		html += "  <tr align=\"center\">" + "\r\n";
		html += "    <td  align=\"center\" class=\"tabletitle\" colspan=\"4\">"
				+ table.displayName + "修改" + "</td>" + "\r\n";
		html += "  </tr>" + "\r\n";
		fields = table.getMergeFieldList();
		elements = buildFormRows(fields);
		html += elements[1];
		html += "</table>" + "\r\n";
		return html;
	}

	/**
	 * Same pattern as the add bill, with id suffix "_updateBill", bill_type "2", the merge field
	 * list and a title ending in "修改".
	 */
	private String buildUpdateBillSql() throws Exception {
		this.updateBillId = tableName + "_updateBill";
		String Id = this.updateBillId;
		String sqlTop = "";
		sql += "   delete  from xt_bills where id =  '" + Id + "'" + "\r\n";
		String template$;
		String template;
		if (WebUtil.isBlank( template$ = loadBillTemplate(this.updateBillId)) == false){
			template$ = renderUpdateTemplate(template$ );
		}else{//无调整后的模板时重建模板
			template$ = buildUpdateHtml();
		}
		// The permission column lists are computed again here, giving the same values as for the
		// add bill.
		template = sqlTop
				+ " insert into xt_bills(id,bill_name,bill_type,bill_template,qx_bm_cols,qx_ry_cols,xtbz,other_property)values ("
				+ "'" + this.updateBillId// 单据id
				+ "','" + table.tableName + "_update"// 单据名称
				+ "','2','" + WebUtil.escapeSqlQuote(template$) + "','"
				+ qxBmColumns() + "','" + qxRyColumns() + "','0' ," + "'' )"
				+ "\r\n";
		return template;
	}

	private String renderDetailTemplate(String template$) {
		ArrayList fields = table.getLockedFieldList();
		return appendControls(fields, template$);
	}

	private String buildDetailHtml() {
		ArrayList fields;
		String[] elements;
		String html = "";
		html += "<table id=\"bill_main_table\" border=\"1\" cellpadding=\"0\" cellspacing=\"0\" borderColorLight=#B3C3D0 borderColorDark=#ffffff>"
				+ "\r\n";
		html += "  <tr align=\"center\">" + "\r\n";
		html += "    <td  align=\"center\" class=\"tabletitle\" colspan=\"4\">"
				+ table.displayName + "详情" + "</td>" + "\r\n";
		html += "  </tr>" + "\r\n";
		fields = table.getLockedFieldList();
		elements = buildFormRows(fields);
		html += elements[1];
		html += "</table>";
		return html;
	}

	/**
	 * Same pattern with id suffix "_detailBill", bill_type "3" and the locked field list; generate
	 * calls it even without isGenList, so the detail bill exists in every run.
	 */
	private String buildDetailBillSql() throws Exception {
		this.detailBillId = tableName + "_detailBill";
		String Id = this.detailBillId;
		String sqlTop = "";
		sql += "   delete  from xt_bills where id =  '" + Id + "'" + "\r\n";
		String template$ ;
		String template;
		if (WebUtil.isBlank( template$ = loadBillTemplate(this.detailBillId)) == false){
			template$ = renderDetailTemplate(template$ );
		}else{
			template$ = buildDetailHtml();
		}
		template = sqlTop
				+ " insert into xt_bills(id,bill_name,bill_type,bill_template,qx_bm_cols,qx_ry_cols,xtbz,other_property)values ("
				+ "'" + this.detailBillId// 单据id
				+ "','" + table.tableName + "_detail"// 单据名称
				+ "','3','"
				+ WebUtil.escapeSqlQuote(template$) + "','"
				+ qxBmColumns() + "','" + qxRyColumns() + "','0','')" + "\r\n"
				+ "\r\n" + "\r\n";
		return template;
	}

	private String renderPrintTemplate(String template$) {
		ArrayList fields = table.getLockedFieldList();
		return appendControls(fields, template$);
	}
	private String buildPrintHtml() {
		ArrayList fields;
		String[] elements;
		String html = "";
		html += "<table id=\"bill_main_table\" border=\"1\" cellpadding=\"0\" cellspacing=\"0\" borderColorLight=#B3C3D0 borderColorDark=#ffffff>"
				+ "\r\n";
		html += "  <tr align=\"center\">" + "\r\n";
		html += "    <td  align=\"center\" class=\"tabletitle\" colspan=\"4\">"
				+ table.displayName + "详情" + "</td>" + "\r\n";
		html += "  </tr>" + "\r\n";
		fields = table.getLockedFieldList();
		elements = buildFormRows(fields);
		html += elements[1];
		html += "</table>";
		return html;
	}
	/**
	 * Same pattern with id suffix "_printBill" and bill_type "4"; its fresh HTML equals the detail
	 * bill's, including the "详情" title.
	 */
	private String buildPrintBillSql() throws Exception {
		this.printBillId = tableName + "_printBill";
		String Id = this.printBillId;
		String sqlTop = "";
		sql += "   delete  from xt_bills where id =  '" + Id + "'" + "\r\n";
		String template$;
		String template;
		if (WebUtil.isBlank( template$ = loadBillTemplate(this.printBillId)) == false){
			template$ = renderPrintTemplate(template$ );
		}else{
			 template$ = buildPrintHtml();
		}
		template = sqlTop
				+ " insert into xt_bills(id,bill_name,bill_type,bill_template,qx_bm_cols,qx_ry_cols,xtbz,other_property)values ("
				+ "'" + this.printBillId// 单据id
				+ "','" + table.tableName + "_printBill"// 单据名称
				+ "','4','"
				+ WebUtil.escapeSqlQuote(template$) + "','"
				+ qxBmColumns() + "','" + qxRyColumns() + "','0','')" + "\r\n"
				+ "\r\n" + "\r\n";
		return template;
	}

	// ============单据区域相关================
	private String buildBillAreaSql() throws Exception {
		// Emits one main area (area_type "0") for each bill whose id is already set, each named
		// this.tableName plus an area suffix and bound to table.tableName and keyColumn. Only the
		// add and update areas also fill zj_table_col_names with table.getListFieldNames(). All
		// inserts come back in one string, while each area's delete goes to sql.
		String sqlTop = "";
		String listFieldNames = table.getListFieldNames();
		if (WebUtil.isBlank(this.addBillId) == false) {
			this.addBillAreaId = this.tableName + "_addBillArea";
			String Id = this.addBillAreaId;
			sql += "   delete  from xt_bill_area where id =  '" + Id + "'"
					+ "\r\n";
			sqlTop += "   insert xt_bill_area (id,bill_id,area_id,area_name,area_type,table_name,pk_table_col_name,fk_table_col_name,other_property,zj_table_col_names)";
			sqlTop += " values('" + this.addBillAreaId + "','"
					+ this.addBillId + "','"
					+ this.addBillAreaId// 单据区域ID
					+ "','" + table.tableName + "_addmainarea"// 输入单据名称
					+ "','0'"// 表明为主区域
					+ ",'" + table.tableName + "'" + ",'" + keyColumn// 主表主键
					+ "'" + ",'','','" +
					listFieldNames
					+ "'" + ")";
			sqlTop += "\r\n" + "\r\n" + "\r\n";
		}
		if (WebUtil.isBlank(this.updateBillId) == false) {
			this.updateBillAreaId = this.tableName + "_updateBillArea";
			String Id = this.updateBillAreaId;
			sql += "   delete  from xt_bill_area where id =  '" + Id + "'"
					+ "\r\n";
			sqlTop += "   insert xt_bill_area (id,bill_id,area_id,area_name,area_type,table_name,pk_table_col_name,fk_table_col_name,other_property,zj_table_col_names)";
			sqlTop += " values('" + this.updateBillAreaId + "','"
					+ this.updateBillId + "','"
					+ this.updateBillAreaId// 单据区域ID
					+ "','" + table.tableName + "_updatemainarea"// 输入单据名称
					+ "','0'"// 表明为主区域
					+ ",'" + table.tableName + "'" + ",'" + keyColumn// 主表主键
					+ "'" + ",'','','"+
					listFieldNames
					+ "'" + ")";
			sqlTop += "\r\n" + "\r\n" + "\r\n";
		}
		if (WebUtil.isBlank(this.detailBillId) == false) {
			this.detailBillAreaId = this.tableName + "_detailBillArea";
			String Id = this.detailBillAreaId;
			sql += "   delete  from xt_bill_area where id =  '" + Id + "'"
					+ "\r\n";
			sqlTop += "   insert xt_bill_area (id,bill_id,area_id,area_name,area_type,table_name,pk_table_col_name,fk_table_col_name,other_property)";
			sqlTop += " values('" + this.detailBillAreaId + "','"
					+ this.detailBillId + "','"
					+ this.detailBillAreaId// 单据区域ID
					+ "','" + table.tableName + "_detailmainarea"// 输入单据名称
					+ "','0'"// 表明为主区域
					+ ",'" + table.tableName + "'" + ",'" + keyColumn// 主表主键
					+ "'" + ",'','')";

			sqlTop += "\r\n" + "\r\n" + "\r\n";
		}
		if (WebUtil.isBlank(this.printBillId) == false) {
			this.printBillAreaId = this.tableName + "_printBillArea";
			String Id = this.printBillAreaId;
			sql += "   delete  from xt_bill_area where id =  '" + Id + "'"
					+ "\r\n";
			sqlTop += "   insert xt_bill_area (id,bill_id,area_id,area_name,area_type,table_name,pk_table_col_name,fk_table_col_name,other_property)";
			sqlTop += " values('" + this.printBillAreaId + "','"
					+ this.printBillId + "','"
					+ this.printBillAreaId// 单据区域ID
					+ "','" + table.tableName + "_printmainarea"// 输入单据名称
					+ "','0'"// 表明为主区域
					+ ",'" + table.tableName + "'" + ",'" + keyColumn// 主表主键
					+ "'" + ",'','')";

			sqlTop += "\r\n" + "\r\n" + "\r\n";
		}
		return sqlTop;
	}

	/**
	 * 按表定义的字段生成单据区域项目
	 */
	private String buildBillAreaItemSql(String id) throws Exception {
		// Writes one item per table field for the given area, keyed as area id plus "_" plus
		// column, carrying the field's type, flags, sources, default and decimal settings.
		String sqlTop = "";
		String rowIndex;
		String typeCode; // 写入 item_date_format
		String defaultValue;
		String otherProperty;
		// All items of the area are deleted first, so fields removed from the table definition
		// drop out of the area.
		sql += "   delete  from xt_bill_area_item where area_id = '" + id
				+ "'" + "\r\n";
		for (int i = 0; i < table.fields.size(); i++) {
			TableDefine td = ((TableDefine) table.fields.get(i));
			otherProperty = "";
			// The primary key sorts first with row_index "0"; other fields get their position plus
			// 10, so the field at position 3 gets "13".
			if (td.isPrimary.equalsIgnoreCase("1"))
				rowIndex = "0";
			else
				rowIndex = Integer.toString(i + 10);
			td.columnType.equalsIgnoreCase("4");
			typeCode = td.getTypeCode();
			// A blank default becomes ""; generate later clears defaults again for every area
			// whose id contains "update".
			if (WebUtil.isBlank(defaultValue = td.defaultValue)) {
				defaultValue = "";
			}

			sqlTop = sqlTop
					+ "  insert into xt_bill_area_item (id ,row_index,table_col_name , area_id , "
					+ "item_name , item_title , item_type ,is_hidden , is_readonly , is_required , item_date_format ,"
					+ " item_no_source_id ,item_option_source_id, default_value,is_unique,other_property,is_required_sum ,decimal_num,is_total_line,col_line)"
					+ "values('" + id + "_" + td.columnName + "'" + ","
					+ "'" + rowIndex + "'" + "," // 排序id
					+ "'" + td.columnName + "'" + "," // table_col_name
					+ "'" + id + "'" + "," // 单据区域编码
					+ "'" + td.columnName + "'" + "," // 单据项目的名称
					+ "'" + td.displayName + "'" + "," // 显示名称
					+ "'" + td.bdxmlx + "'," // item_type
					+ "'" + td.isHidden + "',"
					+ "'" + td.isReadonly + "',"
					+ "'" + td.isRequired + "',"
					+ "'" + typeCode + "'," // item_date_format
					+ "'" + td.itemNoSourceId + "'," // item_no_source_id
					+ "'" + td.itemOptionSourceId + "'," // item_option_source_id
					+ "'" + defaultValue + "'," // default_value
					+ "'" + td.isUnique + "','"
					+ otherProperty // other_property
					+ "','" + td.isRequiredSum
					+ "'" + ",'" + td.decimalNum
					+ "'" + ",'"+td.isTotalLine+"'"+",'"+td.colLine+"'"
					+ ")" + "\r\n";
		}
		sqlTop += "\r\n" + "\r\n" + "\r\n" + "";
		return sqlTop;
	}

	// ============列表、查询相关================
	private String buildListSql() throws Exception {

		String sqlTop = "";
		// listId is set here and read by every later list builder and by buildModulSql, which
		// builds the list modules only when it is non-blank.
		this.listId = tableName + "_list";
		String listid = this.listId; // 列表id
		sql += "   delete  from xt_list where id =  '" + listid + "'" + "\r\n";
		String listTitle = table.displayName; // 列表title
		// For count lists the title gains "综合" if absent, otherwise "查询" if absent; regular lists
		// only gain "查询". Example: "订单" gives "订单综合" for a count list and "订单查询" otherwise.
		if (this.tableName.indexOf("_for_count") > 0) {
			if (this.table.displayName.indexOf("综合") < 0)
				listTitle = listTitle + "综合";
			else if (this.table.displayName.indexOf("查询") < 0)
				listTitle = listTitle + "查询";
		} else {
			if (this.table.displayName.indexOf("查询") < 0)
				listTitle = listTitle + "查询";
		}

		String qxBmCol = qxBmColumns();
		String qxRyCol = qxRyColumns();
		sqlTop += "insert into xt_list( ";

		// qx_bm_cols and qx_ry_cols get the same comma-led lists as the bills, and default_filter
		// is left empty.
		sqlTop += "id,list_title,table_names,qx_bm_cols,qx_ry_cols,xtbz ,other_property,default_filter)values (" + "'"
				+ listid +"',"+ "'" + listTitle + "','" + table.tableName // 主表
				+ "','" + qxBmCol				// 权限部门
				+ "','" + qxRyCol					// 权限人员
				+ "','0' ,''," + "'" + ""// default_filter
				+ "')";

		sqlTop += "\r\n";
		return sqlTop;
	}

	/**
	 * Adds a keyword item for each field flagged isListKeywordItem "1" and for the name column
	 * even when unflagged; with neither, only the delete is produced.
	 */
	private String buildListKeywordSql() throws Exception {
		String isListKeywordItem, columnName;
		String sqlTop = "";
		sql += "   delete from xt_list_keyword_item where list_id =  '"
				+ listId + "'" + "\r\n";
		for (int i = 0; i < table.fields.size(); i++) {
			TableDefine td = ((TableDefine) table.fields.get(i));
			isListKeywordItem = td.isListKeywordItem;
			columnName = td.columnName;

			if ((isListKeywordItem.equalsIgnoreCase("1") == false) &&
					(columnName.equalsIgnoreCase(table.nameColumn) == false))
				continue;
			sqlTop += "insert into xt_list_keyword_item ( id,list_id,table_name,table_col_name ) values ( "
					+ "'"
					+ listId
					+ "_"
					+ td.columnName
					+ "'"
					+ ","
					+ "'"
					+ listId
					+ "'"
					+ ","
					+ "'"
					+ table.tableName
					+ "'"
					+ ","
					+ "'" + td.columnName + "'" + " )" + "\r\n";
		}
		sqlTop += "\r\n";
		return sqlTop;
	}

	/**
	 * Builds the default filter template and the preset filter schemes for a list, saves them
	 * through FilterScheme, and returns the default scheme id, listId plus "_d". It must run after
	 * the list rows exist, because it loads the list through ConfigCache; if the list has no
	 * filter items yet, it inserts them first and reloads.
	 */
	public static String buildListFilters(String tableName, String listId) throws Exception {
		ArrayList columns = new ArrayList();
		TableDefinition table = TableMetaUtil.getTableInfo(tableName);
		// The cached entry is dropped so getCached reads the list as just written.
		ConfigCache.remove(listId);
		ListModel listModel;
		// With no hot links, only the insert half of buildFilterItemSql runs here, and the whole
		// cache is cleared before reloading.
		if ((listModel = ConfigCache.getCached(listId)).hotLinks == null
				|| listModel.hotLinks.length == 0) {
			// 列表尚无过滤项时先生成过滤项再重新加载
			SqlUpdater.executeUpdate(buildFilterItemSql(table, listId)[1]);
			ConfigCache.clearCache();
			listModel = ConfigCache.getCached(listId);
		}
		// Column order sets the template order: date column, name column, then the flagged filter
		// columns, then the status columns.
		if (WebUtil.isBlank(table.dateColumn) == false) {
			columns.add(table.dateColumn);
		}
		if (WebUtil.isBlank(table.nameColumn) == false) {
			columns.add(table.nameColumn);
		}
		String escapedTableName = WebUtil.escapeSqlQuote(tableName);
		// Takes columns flagged is_list_filter or with a non-empty item_option_source_id or
		// item_no_source_id, excluding the name and date columns already added. If none qualify,
		// the fallback takes the first five non-hidden columns under the same exclusions.
		String[] filterColumns = SqlQuery.queryRows("    \tselect colume_name from xt_tables_define  where  (is_list_filter = '1' or item_option_source_id <> '' or item_no_source_id<>'' ) and table_name = '"
				+ escapedTableName + "' and colume_name <> (select name_col from xt_tables "
				+ " where table_name = '" + escapedTableName + "')"
				+ " and colume_name <>( select date_col from xt_tables where table_name = '" + escapedTableName
				+ "')");
		if (filterColumns.length == 0) {
			filterColumns = SqlQuery.queryRows("    \tselect top 5 colume_name from xt_tables_define  where  (  is_hidden <>'1' ) and table_name = '"
					+ escapedTableName + "' and colume_name <> (select name_col from xt_tables "
					+ " where table_name = '" + escapedTableName + "')"
					+ " and colume_name <>( select date_col from xt_tables where table_name = '" + escapedTableName
					+ "')");
		}
		for (int i = 0; filterColumns != null && i < filterColumns.length; i++) {
			columns.add(filterColumns[i]);
		}
		// Status columns shzt, hzzt and gbzt join when auditFlag, mergeFlag or lockedFlag is "1".
		if (table.auditFlag.equalsIgnoreCase("1")) {
			columns.add("shzt");
		}
		if (table.mergeFlag.equalsIgnoreCase("1")) {
			columns.add("hzzt");
		}
		if (table.lockedFlag.equalsIgnoreCase("1")) {
			columns.add("gbzt");
		}
		FilterTemplate template = new FilterTemplate(listId + "_d", listId, "1");
		// Only columns with a hot link on this table become template items; other columns are left
		// out without notice. hasSource is true when the hot link has an option id or a popup id.
		for (int i = 0; i < columns.size(); i++) {
			for (int j = 0; j < listModel.hotLinks.length; j++) {
				if (listModel.hotLinks[j].tableColName.equalsIgnoreCase((String) columns.get(i))
						&& listModel.hotLinks[j].tableName.equalsIgnoreCase(tableName)) {
					boolean hasSource;
					if (WebUtil.isBlank(listModel.hotLinks[j].itemOptionId)
							&& WebUtil.isBlank(listModel.hotLinks[j].itemPopupId)) {
						hasSource = false;
					} else {
						hasSource = true;
					}
					template.items.add(new FilterTemplateItem(listModel.hotLinks[j].id,
							listModel.hotLinks[j].itemDateFormat, false, hasSource));
					// 日期字段再加一个区间项
					if (((String) columns.get(i)).equalsIgnoreCase(table.dateColumn)) {
						template.items.add(new FilterTemplateItem(listModel.hotLinks[j].id,
								listModel.hotLinks[j].itemDateFormat, true, hasSource));
					}
				}
			}
		}
		// Shared head for the three scope filter items; each is written as a delete plus insert in
		// a single executeUpdate call, with row_index 10000 and the filter text as default_filter.
		String insertHead = "insert xt_list_filter_item(id,list_id,row_index,item_name,table_name, table_col_name,item_title,item_date_format, item_popup_item_name,item_popup_value_index, item_option_id,item_popup_id,default_filter)values('";
		// 本人
		if (listModel.qxRyCols.length > 0) {
			// Each person column present among the list items adds a like test on the getuserid
			// placeholder, joined with or. Example: lrr and ywy on main table t give (t.lrr like
			// '%getuserid%' or t.ywy like '%getuserid%'). With no matching item, the stored filter
			// is "()".
			String[] userColumns = listModel.qxRyCols;
			String condition = "";
			for (int i = 0; i < userColumns.length; i++) {
				if (ListItem.findByTableColumn(listModel.listItems, listModel.tableNames[0], userColumns[i]) != null) {
					if (WebUtil.isBlank(condition) == false) {
						condition += " or ";
					}
					condition += listModel.tableNames[0] + "." + userColumns[i] + " like '%getuserid%'";
				}
			}
			String filter = "(" + condition + ")";
			String itemId = listModel.listId + "_xt_myself";
			String filterSql = " delete  xt_list_filter_item where id = '" + itemId + "'";
			SqlUpdater.executeUpdate(filterSql + insertHead + itemId + "','" + listModel.listId
					+ "','10000','_xt_myself','table_name','table_col_name','本人','1','','','','','"
					+ WebUtil.escapeSqlQuote(filter) + "')");
			// Each scope item is also added to the template with format "7", so it appears in the
			// content every scheme shares.
			template.items.add(new FilterTemplateItem(itemId, "7", false, false));
		}
		// 本部门
		if (listModel.qxBmCols.length > 0) {
			String[] deptColumns = listModel.qxBmCols;
			String condition = "";
			for (int i = 0; i < deptColumns.length; i++) {
				if (ListItem.findByTableColumn(listModel.listItems, listModel.tableNames[0], deptColumns[i]) != null) {
					if (WebUtil.isBlank(condition) == false) {
						condition += " or ";
					}
					// qxBmCodeFlags runs parallel to qxBmCols: flag "1" tests for ,getuserbm,
					// inside the value, any other flag requires the value to equal getuserbm.
					if (listModel.qxBmCodeFlags[i].equalsIgnoreCase("1")) {
						condition += listModel.tableNames[0] + "." + deptColumns[i] + " like '%,getuserbm,%'";
					} else {
						condition += listModel.tableNames[0] + "." + deptColumns[i] + " = 'getuserbm'";
					}
				}
			}
			String filter = "(" + condition + ")";
			String itemId = listModel.listId + "_xt_bbm";
			String filterSql = " delete  xt_list_filter_item where id = '" + itemId + "'";
			SqlUpdater.executeUpdate(filterSql + insertHead + itemId + "','" + listModel.listId
					+ "','10000','_xt_bbm','table_name','table_col_name','本部门','1','','','','','"
					+ WebUtil.escapeSqlQuote(filter) + "')");
			template.items.add(new FilterTemplateItem(itemId, "7", false, false));
		}
		// 本部门及下级
		if (listModel.qxBmCols.length > 0) {
			String[] deptColumns = listModel.qxBmCols;
			String condition = "";
			for (int i = 0; i < deptColumns.length; i++) {
				if (ListItem.findByTableColumn(listModel.listItems, listModel.tableNames[0], deptColumns[i]) != null) {
					if (WebUtil.isBlank(condition) == false) {
						condition += " or ";
					}
					// The 本部门及下级 item matches more loosely: flag "1" tests for ,getuserbm anywhere
					// in the value, other flags require the value to start with getuserbm.
					if (listModel.qxBmCodeFlags[i].equalsIgnoreCase("1")) {
						condition += listModel.tableNames[0] + "." + deptColumns[i] + " like '%,getuserbm%'";
					} else {
						condition += listModel.tableNames[0] + "." + deptColumns[i] + " like 'getuserbm%'";
					}
				}
			}
			String filter = "(" + condition + ")";
			String itemId = listModel.listId + "_xt_bbmjxj";
			String filterSql = " delete  xt_list_filter_item where id = '" + itemId + "'";
			SqlUpdater.executeUpdate(filterSql + insertHead + itemId + "','" + listModel.listId
					+ "','10000','_xt_bbmjxj','table_name','table_col_name','本部门及下级','1','','','','','"
					+ WebUtil.escapeSqlQuote(filter) + "')");
			template.items.add(new FilterTemplateItem(itemId, "7", false, false));
		}

		// ===========过滤方案============
		String content = template.save();
		// Every scheme below reuses content, the saved template, and differs only in id, name from
		// SysNameCache, order value and default condition.
		String defaultSchemeId = listId + "_d";
		String schemeName = SysNameCache.getName("1");
		// index tracks the order value: the default scheme is 1, the three date schemes use fixed
		// 2, 3 and 4 while index advances to 4, and later schemes take index. Example: with a date
		// column and auditFlag "1" the audit schemes get 5 and 6; without a date column they get 2
		// and 3.
		int index = 1;
		new FilterScheme(defaultSchemeId, content, schemeName, "1", String.valueOf(1), "1", "1", "admin").save(listId, "1");
		ArrayList conditions = new ArrayList();
		FilterScheme scheme;
		String condition;
		// Date schemes exist only with a date column and filter on the item id listId plus the
		// date column, the same id form buildFilterItemSql writes.
		if (WebUtil.isBlank(table.dateColumn) == false) {
			index++;
			schemeName = SysNameCache.getName("2");
			conditions.clear();
			conditions.add(new FilterItem(listId + table.dateColumn, "12", "0", "1"));
			condition = FilterItem.joinList(conditions);
			scheme = new FilterScheme(listId + "_today", content, schemeName, "0", String.valueOf(2), "0", "1", "admin");
			scheme.defaultValue = condition;
			scheme.save(listId, "1");
			index++;
			schemeName = SysNameCache.getName("3");
			conditions.clear();
			conditions.add(new FilterItem(listId + table.dateColumn, "12", "0", "3"));
			condition = FilterItem.joinList(conditions);
			scheme = new FilterScheme(listId + "_thisweek", content, schemeName, "0", String.valueOf(3), "0", "1", "admin");
			scheme.defaultValue = condition;
			scheme.save(listId, "1");
			index++;
			schemeName = SysNameCache.getName("4");
			conditions.clear();
			conditions.add(new FilterItem(listId + table.dateColumn, "12", "0", "5"));
			condition = FilterItem.joinList(conditions);
			scheme = new FilterScheme(listId + "_thismonth", content, schemeName, "0", String.valueOf(4), "0", "1", "admin");
			scheme.defaultValue = condition;
			scheme.save(listId, "1");
		}
		// Audit and merge schemes each come as a pair filtering on listId plus shzt or hzzt, one
		// with value "1" and one with "0".
		if (table.auditFlag.equalsIgnoreCase("1")) {
			index++;
			schemeName = SysNameCache.getName("5");
			conditions.clear();
			conditions.add(new FilterItem(listId + "shzt", "41", "1", ""));
			condition = FilterItem.joinList(conditions);
			scheme = new FilterScheme(listId + "_ysh", content, schemeName, "0", String.valueOf(index), "0", "1", "admin");
			scheme.defaultValue = condition;
			scheme.save(listId, "1");
			index++;
			schemeName = SysNameCache.getName("6");
			conditions.clear();
			conditions.add(new FilterItem(listId + "shzt", "41", "0", ""));
			condition = FilterItem.joinList(conditions);
			scheme = new FilterScheme(listId + "_wsh", content, schemeName, "0", String.valueOf(index), "0", "1", "admin");
			scheme.defaultValue = condition;
			scheme.save(listId, "1");
		}
		if (table.mergeFlag.equalsIgnoreCase("1")) {
			index++;
			schemeName = SysNameCache.getName("7");
			conditions.clear();
			conditions.add(new FilterItem(listId + "hzzt", "41", "1", ""));
			condition = FilterItem.joinList(conditions);
			scheme = new FilterScheme(listId + "_yhz", content, schemeName, "0", String.valueOf(index), "0", "1", "admin");
			scheme.defaultValue = condition;
			scheme.save(listId, "1");
			index++;
			schemeName = SysNameCache.getName("8");
			conditions.clear();
			conditions.add(new FilterItem(listId + "hzzt", "41", "0", ""));
			condition = FilterItem.joinList(conditions);
			scheme = new FilterScheme(listId + "_whz", content, schemeName, "0", String.valueOf(index), "0", "1", "admin");
			scheme.defaultValue = condition;
			scheme.save(listId, "1");
		}
		// Scope schemes point at the filter items written above and are created under the same
		// length checks, so each refers to an existing item.
		if (listModel.qxRyCols.length > 0) {
			index++;
			schemeName = SysNameCache.getName("9");
			conditions.clear();
			conditions.add(new FilterItem(listModel.listId + "_xt_myself", "61", "1", ""));
			condition = FilterItem.joinList(conditions);
			scheme = new FilterScheme(listId + "_xt_myself", content, schemeName, "0", String.valueOf(index), "0", "1", "admin");
			scheme.defaultValue = condition;
			scheme.save(listId, "1");
		}
		if (listModel.qxBmCols.length > 0) {
			index++;
			schemeName = SysNameCache.getName("10");
			conditions.clear();
			conditions.add(new FilterItem(listModel.listId + "_xt_bbm", "61", "1", ""));
			condition = FilterItem.joinList(conditions);
			scheme = new FilterScheme(listId + "_xt_bbm", content, schemeName, "0", String.valueOf(index), "0", "1", "admin");
			scheme.defaultValue = condition;
			scheme.save(listId, "1");
		}
		if (listModel.qxBmCols.length > 0) {
			index++;
			schemeName = SysNameCache.getName("11");
			conditions.clear();
			conditions.add(new FilterItem(listModel.listId + "_xt_bbmjxj", "61", "1", ""));
			condition = FilterItem.joinList(conditions);
			scheme = new FilterScheme(listId + "_xt_bbmjxj", content, schemeName, "0", String.valueOf(index), "0", "1", "admin");
			scheme.defaultValue = condition;
			scheme.save(listId, "1");
		}
		return defaultSchemeId;
	}

	// 返回 [0] 删除语句，[1] 查询字段项目的插入语句
	private static String[] buildFilterItemSql(TableDefinition table, String listId) throws Exception {
		// Skips hidden fields and those whose bdxmlx is "080". Each item id is listId plus column
		// with no separator, row_index is position times 100 (position 4 gives 400), and
		// item_date_format takes columnType. [0] holds the delete and [1] the inserts.
		String lineEnd = " \r\n ";
		String[] result = new String[2];
		String itemSql = "";
		// The delete covers only this list's items for this table, so items of other tables on the
		// same list stay.
		String deleteSql = "   delete from xt_list_filter_item where list_id =  '" + listId
				+ "' and table_name = '" + table.tableName + "' " + lineEnd;
		for (int i = 0; i < table.fields.size(); i++) {
			TableDefine td = ((TableDefine) table.fields.get(i));
			if (td.isHidden.equalsIgnoreCase("1") || td.bdxmlx.equalsIgnoreCase("080"))
				continue;
			String dateFormat = td.columnType;
			// Fields with option source 001, 002 or 003 get the win_xt_yh popup returning id,name
			// instead of an option list.
			if (!td.itemOptionSourceId.equalsIgnoreCase("001")
					&& !td.itemOptionSourceId.equalsIgnoreCase("002")
					&& !td.itemOptionSourceId.equalsIgnoreCase("003")) {
				itemSql += "   insert into xt_list_filter_item ( id,list_id,row_index,item_name,table_name,table_col_name,item_title,item_date_format,item_popup_item_name,item_popup_value_index,item_option_id,item_popup_id)values ( '"
						+ listId + td.columnName + "','" + listId + "',"
						+ Integer.toString(i * 100) + ",'" + td.columnName + "','" + table.tableName
						+ "','" + td.columnName + "','" + td.displayName + "','" + dateFormat
						+ "'," + "'','','" + td.itemOptionSourceId + "','')" + lineEnd;
			} else {
				// 人员字段使用人员弹出窗口
				itemSql += "   insert into xt_list_filter_item ( id,list_id,row_index,item_name,table_name,table_col_name,item_title,item_date_format,item_popup_item_name,item_popup_value_index,item_option_id,item_popup_id)values ( '"
						+ listId + td.columnName + "','" + listId + "',"
						+ Integer.toString(i * 100) + ",'" + td.columnName + "','" + table.tableName
						+ "','" + td.columnName + "','" + td.displayName + "','" + dateFormat
						+ "'," + "'" + td.columnName + "','id,name','','win_xt_yh')" + lineEnd;
			}
		}
		result[0] = deleteSql;
		result[1] = itemSql + "" + lineEnd;
		return result;
	}

	/**
	 * Adds order items for fields flagged isListOrder "1", skipping columnType "4"; row_index is
	 * the plain field position and orderby_type comes from listOrderType.
	 */
	private String buildListOrderSql() throws Exception {
		String isListOrder = null, columnName = null, listOrderType = null;
		String sqlTop = "";
		sql += "   delete from xt_list_order_item where list_id =  '" + listId
				+ "'" + "\r\n";
		for (int i = 0; i < table.fields.size(); i++) {
			TableDefine td = ((TableDefine) table.fields.get(i));
			if (td.columnType.equalsIgnoreCase("4"))
				continue;
			isListOrder = td.isListOrder;
			columnName = td.columnName;
			listOrderType = td.listOrderType;
			if (isListOrder.equalsIgnoreCase("1") == false)
				continue;
			sqlTop += "insert into xt_list_order_item (id,list_id,row_index,table_name,table_col_name,orderby_type )values ("
					+ "'"
					+ listId
					+ columnName
					+ "'"
					+ ","
					+ "'"
					+ listId
					+ "'"
					+ ","
					+ Integer.toString(i)
					+ ","
					+ "'"
					+ table.tableName
					+ "'"
					+ ","
					+ "'"
					+ columnName
					+ "'"
					+ ","
					+ "'" + listOrderType + "'" + ")" + "\r\n";
		}
		sqlTop += "\r\n" + "\r\n" + "\r\n";
		return sqlTop;
	}

	private String buildListItemSql() throws Exception {

		String rowIndex = null;

		String sqlTop = "";

		sql += "   delete from xt_list_item where list_id =  '" + listId + "'"
				+ "\r\n";

		for (int i = 0; i < table.fields.size(); i++) {

			TableDefine td = ((TableDefine) table.fields.get(i));

			// Row index is 0 for the primary key and otherwise position times 10 plus 10, so
			// position 2 gives 30. It is computed before the columnType "4" skip, so skipped
			// fields leave gaps in the numbering.
			if (td.isPrimary.equalsIgnoreCase("1"))

				rowIndex = Integer.toString(0);

			else

				rowIndex = Integer.toString(i * 10 + 10);

			if (td.columnType.equalsIgnoreCase("4"))
				continue;

			// Each item takes its table name from the field itself, uses columnType as
			// item_data_type, and gets ' nowrap' as other_property.
			sqlTop += "insert into xt_list_item (id,list_id,row_index,item_type,table_name,table_col_name,item_title,is_primary_key,is_hidden,item_option_id,item_data_type,is_required_sum,other_property,decimal_num)values("
					+ "'"
					+ listId
					+ "_"
					+ td.columnName
					+ "'"
					+ ","
					+ "'"
					+ listId
					+ "'"
					+ ","
					+ rowIndex
					+ ","
					+ "'"
					+ td.bdxmlx
					+ "'"
					+ ","
					+ "'"
					+ td.tableName
					+ "'"
					+ ","
					+ "'"
					+ td.columnName
					+ "'"
					+ ","
					+ "'"
					+ td.displayName
					+ "'"
					+ ","
					+ "'"
					+ td.isPrimary
					+ "'"
					+ ","
					+ "'"
					+ td.isHidden
					+ "'"
					+ ","
					+ "'"
					+ td.itemOptionSourceId
					+ "'"
					+ ","
					+ "'"
					+ td.columnType
					+ "'"
					+ ","
					+ "'"
					+ td.isRequiredSum
					+ "'"
					+ ","
					+ "' nowrap'"
					+ ","
					+ "'"
					+ td.decimalNum + "'" + ")" + "\r\n";

		}

		sqlTop += "\r\n";

		return sqlTop;

	}

	/**
	 * Creates xt_modul rows, each pointing at a jsp under /emadmin/jsp/common/, and stores every
	 * module id in its field for the link and grant steps. List, list print, list export, detail
	 * and bill print modules depend only on the ids already set; add, delete, modify and all
	 * status modules also need TableMetaUtil.isView to return true.
	 */
	private String buildModulSql() throws Exception {
		String sqlTop = "";
		// 为真时才生成增删改等操作模块
		boolean viewFlag = TableMetaUtil.isView(table.tableName);

		// List modules use listId as display bill with display bill type "1"; modul_type is 3 for
		// the list, 6 for list print and 7 for export.
		if (WebUtil.isBlank(this.listId) == false) {

			this.listModulId = tableName + "_listModul";

			String moduleID = this.listModulId;

			sql += "   delete  from xt_modul where id =  '" + moduleID + "'"
					+ "\r\n";
			String listTitle = table.displayName;
			if (this.table.displayName.indexOf("查询") < 0)
				listTitle = listTitle + "查询";

			sqlTop += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name) values( "
					+ "'"
					+ listModulId
					+ "'"
					+ ","
					+ "'"
					+ listTitle
					+ "'"
					+ ","
					+ "'"
					+ ""
					+ "'"
					+ ","
					+ "'"
					+ "/emadmin/jsp/common/"
					+ "list.jsp"
					+ "'"
					+ ","
					+ "'"
					+ "0"
					+ "'"
					+ ","
					+ "'"
					+ ""
					+ "'"
					+ ","
					+ "'"
					+ listId
					+ "'"
					+ ","
					+ "'"
					+ "1"
					+ "'"
					+ ","
					+ "'"
					+ "3"
					+ "'"
					+ ","
					+ "'"
					+ ""
					+ "'"
					+ ","
					+ "'" + table.tableName + "'" + ")" + "\r\n";

			listPrintModulId = tableName + "_listPrintModul";
			moduleID = this.listPrintModulId;
			sql += "   delete  from xt_modul where id =  '" + moduleID + "'"
					+ "\r\n";
			sqlTop += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name) values( "
					+ "'"
					+ listPrintModulId
					+ "'"
					+ ","
					+ "'"
					+ table.displayName
					+ "列表打印"
					+ "','"
					+ "','"
					+ "/emadmin/jsp/common/"
					+ "listprint.jsp"
					+ "','"
					+ "0','"
					+ "','"
					+ listId
					+ "','"
					+ "1"
					+ "','"
					+ "6" // 6 业务列表打印
					+ "','"
					+ "','"
					+ table.tableName + "')" + "\r\n";

			listExportExcelModulId = tableName + "_listExportExcelModul";
			moduleID = this.listExportExcelModulId;
			sql += "   delete  from xt_modul where id =  '" + moduleID + "'"
					+ "\r\n";
			sqlTop += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name) values( "
					+ "'"
					+ listExportExcelModulId
					+ "'"
					+ ","
					+ "'"
					+ table.displayName
					+ "列表导出EXCEL"
					+ "','"
					+ "','"
					+ "/emadmin/jsp/common/"
					+ "listexportexcel.jsp"
					+ "','"
					+ "0','"
					+ "','"
					+ listId
					+ "','"
					+ "1"
					+ "','"
					+ "7"
					+ "','"
					+ "','"
					+ table.tableName + "')" + "\r\n";

		}

		// The detail module shows the detail bill through detail.jsp with modul_type 4.
		if (WebUtil.isBlank(this.detailBillId) == false) {

			this.detailModulId = this.tableName + "_detailModul";

			String moduleID = this.detailModulId;

			sql += "   delete  from xt_modul where id =  '" + moduleID + "'"
					+ "\r\n";

			sqlTop += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name) values( "
					+ "'"
					+ detailModulId
					+ "'"
					+ ","
					+ "'"
					+ table.displayName
					+ "详情"
					+ "','"
					+ "','"
					+ "/emadmin/jsp/common/"
					+ "detail.jsp"
					+ "','"
					+ "0','"
					+ "','"
					+ detailBillId
					+ "','"
					+ "0'"
					+ ",'"
					+ "4'" // 4 页面详情
					+ ",'"
					+ "','"
					+ table.tableName + "')" + "\r\n";

		}
		// Add, delete and modify modules return to the list module through next_modul_id and carry
		// table.enableFlag in xtqykz. The add title gains "登记" unless the display name already has
		// it.
		if (WebUtil.isBlank(this.addBillId) == false && viewFlag ) {
			addModulId = tableName + "_addModul";
			String moduleId = this.addModulId;
			sql += "   delete  from xt_modul where id =  '" + moduleId + "'"
					+ "\r\n";
			String moduleName = "";
			if (this.table.displayName.indexOf("登记") >= 0)
				moduleName = "";
			else
				moduleName = "登记";
			sqlTop += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,xtqykz,table_name)values( "
					+ "'"
					+ addModulId
					+ "'"
					+ ","
					+ "'"
					+ table.displayName
					+ moduleName
					+ "',"
					+ "'"
					+ ""
					+ "','"
					+ "/emadmin/jsp/common/"
					+ "add.jsp"
					+ "','"
					+ "0','"
					+ "','"
					+ addBillId
					+ "','"
					+ "0"
					+ "'"
					+ ",'"
					+ "0'"
					+ ",'"
					+ listModulId + "','" +

					table.enableFlag + "'," + "'"
					+ table.tableName + "')" + "\r\n";

		}
		// The delete module depends on updateBillId like the modify module, but shows the add
		// bill, runs confirmDelete(); as its script function and uses modul_type 2.
		if (WebUtil.isBlank(this.updateBillId) == false && viewFlag) {
			deleteModulId = tableName + "_deleteModul";
			String moduleId = this.deleteModulId;
			sql += "   delete  from xt_modul where id =  '" + moduleId + "'"
					+ "\r\n";
			sqlTop += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,xtqykz,table_name)values( "
					+ "'"
					+ deleteModulId
					+ "'"
					+ ","
					+ "'"
					+ table.displayName
					+ "删除"
					+ "','confirmDelete();','"
					+ "/emadmin/jsp/common/"
					+ "delete.jsp"
					+ "','"
					+ "0','"
					+ "','"
					+ addBillId
					+ "','"
					+ "0"
					+ "'"
					// 2 单据删除
					+","
					+ "'2'"
					+ ","
					+ "'"
					+ listModulId						+ "','" 
					+ table.enableFlag			+ "'," 
					+ "'"+ table.tableName+ "')" + "\r\n";

		}

		// The modify module opens edit.jsp over the update bill with modul_type 1.
		if (WebUtil.isBlank(this.updateBillId) == false && viewFlag) {
			modifyModulId = tableName + "_modifyModul";
			String moduleId = this.modifyModulId;
			sql += "   delete  from xt_modul where id =  '" + moduleId + "'"
					+ "\r\n";
			sqlTop += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,xtqykz,table_name)values( "
					+ "'"
					+ modifyModulId
					+ "'"
					+ ","
					+ "'"
					+ table.displayName
					+ "修改"
					+ "','','"
					+ "/emadmin/jsp/common/"
					+ "edit.jsp"
					+ "','"
					+ "0','"
					+ "','"
					+ updateBillId
					+ "','"
					+ "0"
					+ "'" // 1 修改保存
					+ ",'"
					+ "1'"
					+ ",'"
					+ listModulId
					+ "','"
					+
					table.enableFlag
					+ "','"
					+ table.tableName
					+ "')" + "\r\n";

		}
		// The bill print module skips the isView check, shows the print bill with modul_type 6 and
		// returns to the list module.
		if (WebUtil.isBlank(this.printBillId) == false) {
			printBillModulId = tableName + "_printBillModul";
			String moduleId = this.printBillModulId;
			sql += "   delete  from xt_modul where id =  '" + moduleId + "'"
					+ "\r\n";
			sqlTop += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)values( "
					+ "'"
					+ printBillModulId
					+ "'"
					+ ","
					+ "'"
					+ table.displayName
					+ "表单打印"
					+ "','"
					+ "','"
					+ "/emadmin/jsp/common/"
					+ "bill_print.jsp"
					+ "','"
					+ "0','"
					+ "','"
					+ printBillId
					+ "','"
					+ "0"
					+ "',"
					+ "'"
					+ "6"// 6 表单打印
					+ "',"
					+ "'"
					+ listModulId
					+ "'," + "'" + table.tableName + "')" + "\r\n";

		}

		// 审核取消审核
		if (table.auditFlag.equalsIgnoreCase("1") && viewFlag) {
			// Status modules come in pairs on the update bill and return to the detail module; the
			// modul_type values are 9 and 10 here, then 29 and 28, 11 and 12, 40 and 41, and 42
			// and 43 for the later pairs.
			shenheModulId = tableName + "_shenheModul";
			String moduleID = this.shenheModulId;
			sql += "   delete  from xt_modul where id =  '" + moduleID + "'"
					+ "\r\n";
			sqlTop += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)values( "
					+ "'"
					+ shenheModulId
					+ "'"
					+ ","
					+ "'"
					+ table.displayName
					+ "审核"
					+ "','','"
					+ "/emadmin/jsp/common/"
					+ "shenhe.jsp"
					+ "','"
					+ "0','"
					+ "','"
					+ updateBillId
					+ "','"
					+ "0"
					+ "'"
					// 9 审核
					+ ",'"
					+ "9'"
					+ ",'"
					+ detailModulId
					+ "'," + "'" + table.tableName + "')" + "\r\n";

			qishenModulId = tableName + "_qishenModul";
			moduleID = this.qishenModulId;
			sql += "   delete  from xt_modul where id =  '" + moduleID + "'"
					+ "\r\n";
			sqlTop += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)values( "
					+ "'"
					+ qishenModulId
					+ "'"
					+ ","
					+ "'"
					+ table.displayName
					+ "取消审核"
					+ "','"
					+ "','"
					+ "/emadmin/jsp/common/"
					+ "qishen.jsp"
					+ "','"
					+ "0"
					+ "','"
					+ "','"
					+ updateBillId
					+ "','"
					+ "0"
					+ "'"
					// 10 取消审核
					+ ",'"
					+ "10'"
					+ ",'" + detailModulId + "','" + table.tableName + "')"
					+ "\r\n";
		}

		// 禁用启用
		if (table.enabledControl.equalsIgnoreCase("1") && viewFlag) {
			jinyongModulId = tableName + "_jinyongModul";
			String moduleId = this.jinyongModulId;
			sql += "   delete  from xt_modul where id =  '" + moduleId + "'"
					+ "\r\n";
			sqlTop += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)values( "
					+ "'"
					+ jinyongModulId
					+ "'"
					+ ","
					+ "'"
					+ table.displayName
					+ "禁用"
					+ "','"
					+ "','"
					+ "/emadmin/jsp/common/"
					+ "enable_false.jsp"
					+ "','"
					+ "0','"
					+ "','"
					+ updateBillId
					+ "','"
					+ "0"
					+ "'"
					// 29禁用
					+ ",'"
					+ "29'"
					+ ",'"
					+ detailModulId
					+ "'," + "'" + table.tableName + "')" + "\r\n";

			// This id is tableName plus "qiyongModul" with no underscore; the link and grant steps
			// read this field rather than rebuilding the string.
			qiyongModulId = tableName + "qiyongModul";
			moduleId = this.qiyongModulId;
			sql += "   delete  from xt_modul where id =  '" + moduleId + "'"
					+ "\r\n";
			sqlTop += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)values( "
					+ "'"
					+ qiyongModulId
					+ "'"
					+ ","
					+ "'"
					+ table.displayName
					+ "启用"
					+ "','"
					+ "','"
					+ "/emadmin/jsp/common/"
					+ "enable_true.jsp"
					+ "','"
					+ "0','"
					+ "','"
					+ updateBillId
					+ "','"
					+ "0"
					+ "'"
					// 28启用
					+ ",'"
					+ "28'"
					+ ",'"
					+ detailModulId
					+ "'," + "'" + table.tableName + "')" + "\r\n";

		}

		// 记帐取消记帐
		if (table.lockFlag.equalsIgnoreCase("1") && viewFlag) {
			jizhangModulId = tableName + "_jizhangModul";
			String moduleId = this.jizhangModulId;
			sql += "   delete  from xt_modul where id =  '" + moduleId + "'"
					+ "\r\n";
			sqlTop += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)values( "
					+ "'"
					+ jizhangModulId
					+ "'"
					+ ","
					+ "'"
					+ table.displayName
					+ "记帐"
					+ "','','"
					+ "/emadmin/jsp/common/"
					+ "jizhang.jsp"
					+ "','"
					+ "0','"
					+ "','"
					+ updateBillId
					+ "','"
					+ "0"
					+ "'"
					// 11 记帐
					+ ",'"
					+ "11'"
					+ ",'"
					+ detailModulId
					+ "'," + "'" + table.tableName + "')" + "\r\n";

			quxiaojizhangModulId = tableName + "_quxiaojizhangModul";
			moduleId = this.quxiaojizhangModulId;
			sql += "   delete  from xt_modul where id =  '" + moduleId + "'"
					+ "\r\n";
			sqlTop += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)values( "
					+ "'"
					+ quxiaojizhangModulId
					+ "'"
					+ ","
					+ "'"
					+ table.displayName
					+ "取消记帐"
					+ "','','"
					+ "/emadmin/jsp/common/"
					+ "quxiaojizhang.jsp"
					+ "','"
					+ "0','"
					+ "','"
					+ updateBillId
					+ "','"
					+ "0"
					+ "'"
					// 12 取消记帐
					+ ",'"
					+ "12'"
					+ ",'"
					+ detailModulId
					+ "'," + "'" + table.tableName + "')" + "\r\n";

		}

		// 核准取消核准
		if (table.mergeFlag.equalsIgnoreCase("1") && viewFlag) {
			hezhunModulId = tableName + "_hezhunModul";
			String moduleId = this.hezhunModulId;
			sql += "   delete  from xt_modul where id =  '" + moduleId + "'"
					+ "\r\n";
			sqlTop += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)values( "
					+ "'"
					+ hezhunModulId
					+ "'"
					+ ","
					+ "'"
					+ table.displayName
					+ "核准"
					+ "','"
					+ "','"
					+ "/emadmin/jsp/common/"
					+ "hezhun.jsp"
					+ "','"
					+ "0','"
					+ "','"
					+ updateBillId
					+ "','"
					+ "0"
					+ "'"
					// 40核准
					+ ",'"
					+ "40'"
					+ ",'"
					+ detailModulId
					+ "'," + "'" + table.tableName + "')" + "\r\n";

			quxiaohezhunModulId = tableName + "_quxiaohezhunModul";
			moduleId = this.quxiaohezhunModulId;
			sql += "   delete  from xt_modul where id =  '" + moduleId + "'"
					+ "\r\n";
			sqlTop += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)values( "
					+ "'"
					+ quxiaohezhunModulId
					+ "'"
					+ ","
					+ "'"
					+ table.displayName
					+ "取消核准"
					+ "','"
					+ "','"
					+ "/emadmin/jsp/common/"
					+ "quxiaohezhun.jsp"
					+ "','"
					+ "0','"
					+ "','"
					+ updateBillId
					+ "','"
					+ "0"
					+ "'"
					// 41取消核准
					+ ",'"
					+ "41'"
					+ ",'"
					+ detailModulId
					+ "'," + "'" + table.tableName + "')" + "\r\n";

		}

		// 关闭取消关闭
		if (table.lockedFlag.equalsIgnoreCase("1") && viewFlag) {
			guanbiModulId = tableName + "_guanbiModul";
			String moduleId = this.guanbiModulId;
			sql += "   delete  from xt_modul where id =  '" + moduleId + "'"
					+ "\r\n";
			sqlTop += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)values( "
					+ "'"
					+ guanbiModulId
					+ "'"
					+ ","
					+ "'"
					+ table.displayName
					+ "关闭"
					+ "','"
					+ "','"
					+ "/emadmin/jsp/common/"
					+ "guanbi.jsp"
					+ "','"
					+ "0','"
					+ "','"
					+ updateBillId
					+ "','"
					+ "0"
					+ "'"
					// 42关闭
					+ ",'"
					+ "42'"
					+ ",'"
					+ detailModulId
					+ "'," + "'" + table.tableName + "')" + "\r\n";

			quxiaoguanbiModulId = tableName + "_quxiaoguanbiModul";
			moduleId = this.quxiaoguanbiModulId;
			sql += "   delete  from xt_modul where id =  '" + moduleId + "'"
					+ "\r\n";
			sqlTop += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name)values( "
					+ "'"
					+ quxiaoguanbiModulId
					+ "'"
					+ ","
					+ "'"
					+ table.displayName
					+ "取消关闭"
					+ "','"
					+ "','"
					+ "/emadmin/jsp/common/"
					+ "quxiaoguanbi.jsp"
					+ "','"
					+ "0','"
					+ "','"
					+ updateBillId
					+ "','"
					+ "0"
					+ "'"
					// 43取消关闭
					+ ",'"
					+ "43'"
					+ ",'"
					+ detailModulId
					+ "'," + "'" + table.tableName + "')" + "\r\n";

		}

		sqlTop += "\r\n";
		return sqlTop;

	}

	/**
	 * Count-list counterpart of the module, link, grant and menu steps, returned as one string:
	 * list, list print and export modules, their links on listId, admin grants, and one menu entry
	 * at menuId plus queryMenuSuffix unless skipMenu is set. The menu delete goes into the
	 * returned text rather than sql.
	 */
	private String buildListModulSql() throws Exception {
		String sqlTop = "";

		listModulId = tableName + "_listModul";
		String moduleID = this.listModulId;

		sql += "   delete  from xt_modul where id =  '" + moduleID + "'" + "\r\n";
		// Title example: "订单" gives "订单综合"; a name that has 综合 but not 查询 gains 查询.
		String listTitle = table.displayName;
		if (this.table.displayName.indexOf("综合") < 0)
			listTitle = listTitle + "综合";
		else if (this.table.displayName.indexOf("查询") < 0)
			listTitle = listTitle + "查询";
		sqlTop += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name) values( "
				+ "'"
				+ listModulId
				+ "'"
				+ ","
				+ "'"
				+ listTitle
				+ "'"
				+ ","
				+ "'"
				+ ""
				+ "'"
				+ ","
				+ "'"
				+ "/emadmin/jsp/common/"
				+ "list.jsp"
				+ "'"
				+ ","
				+ "'"
				+ "0"
				+ "'"
				+ ","
				+ "'"
				+ ""
				+ "'"
				+ ","
				+ "'"
				+ listId
				+ "'"
				+ ","
				+ "'"
				+ "1"
				+ "'"
				+ ","
				+ "'"
				+ "3"
				+ "'" + "," + "'" + "" + "'" + "," + "'" + table.tableName + "'"
				+ ")" + "\r\n";

		// ===========列表打印模块============
		listPrintModulId = tableName + "_listPrintModul";
		moduleID = this.listPrintModulId;
		sql += "   delete  from xt_modul where id =  '" + moduleID + "'"
				+ "\r\n";
		// Print and export titles may gain both words: "订单" gives "订单综合查询", so the print module is
		// named "订单综合查询列表打印".
		listTitle = table.displayName;
		if (this.table.displayName.indexOf("综合") < 0)
			listTitle = listTitle + "综合";
		if (listTitle.indexOf("查询") < 0)
			listTitle = listTitle + "查询";
		sqlTop += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name) values( "
				+ "'"
				+ listPrintModulId
				+ "'"
				+ ","
				+ "'"
				+ listTitle
				+ "列表打印"
				+ "','"
				+ "','"
				+ "/emadmin/jsp/common/"
				+ "listprint.jsp"
				+ "','"
				+ "0','"
				+ "','"
				+ listId
				+ "','"
				+ "1"
				+ "','"
				+ "6"
					// 6 业务列表打印
				+ "','"
				+ "','" + table.tableName + "')" + "\r\n";

		// ===========列表导出EXCEL模块============
		listExportExcelModulId = tableName + "_listExportExcelModul";
		moduleID = this.listExportExcelModulId;
		sql += "   delete  from xt_modul where id =  '" + moduleID + "'"
				+ "\r\n";
		sqlTop += "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name) values( "
				+ "'"
				+ listExportExcelModulId
				+ "'"
				+ ","
				+ "'"
				+ listTitle
				+ "列表导出EXCEL"
				+ "','"
				+ "','"
				+ "/emadmin/jsp/common/"
				+ "listexportexcel.jsp"
				+ "','"
				+ "0','"
				+ "','"
				+ listId
				+ "','"
				+ "1"
				+ "','"
				+ "7"
				+ "','"
				+ "','"
				+ table.tableName
				+ "')"
				+ "\r\n";

		// ===========关联模块============
		sql += "   delete  from xt_bill_modul_define where bill_id =  '"
				+ listId + "'" + "\r\n";
		// The detail link names table.tableName plus "_detailModul", the detail module of the base
		// table, which this run does not create; the print and export links sit at link_place "1"
		// with is_depand "1".
		sqlTop += "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place)"
				+ "values "
				+ "('"
				+ listId
				+ "_detailModul"
				+ "','"
				+ listId
				+ "','"
				+ "1"// 1.列表模块type
				+ "','"
				+ table.tableName
				+ "_detailModul"
				+ "','"
				+ "','"
				+ // modul_display_name
				"0','"
				+ // is_pop_up 否
				"0','"
				+ // link_type
				"0')" + "\r\n";
		sqlTop += "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand)"
				+ "values "
				+ "('"
				+ listId
				+ "_listPrintModul"
				+ "','"
				+ listId
				+ "','"
				+ "1"// 1.列表模块type
				+ "','"
				+ listPrintModulId
				+ "','"
				+ "','"
				+ // modul_display_name
				"0','"
				+ // is_pop_up 否
				"0','"
				+ // link_type
				"1','"
				+ "1')" + "\r\n";
		sqlTop += "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,is_depand)"
				+ "values "
				+ "('"
				+ listId
				+ "_listExportExcelModul"
				+ "','"
				+ listId
				+ "','"
				+ "1"// 1.列表模块type
				+ "','"
				+ listExportExcelModulId
				+ "','"
				+ "','"
				+ // modul_display_name
				"0','"
				+ // is_pop_up 否
				"0','"
				+ // link_type
				"1','"
				+ "1')" + "\r\n";

		// ===========管理员权限============
		sql += "   delete  from xt_qxz_qx where modul_id =  '" + listModulId
				+ "' and qxz_id='admin' " + "\r\n";
		// admin gets data_qx "4" on each of the three modules, each grant preceded by its delete
		// in sql.
		sqlTop += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)"
				+ "values('" + this.tableName + "_admin_listModul"// id
				+ "','admin'" + ",'" + listModulId// modul_id
				+ "','4')"
				+ "\r\n";

		sql += "   delete  from xt_qxz_qx where modul_id =  '"
				+ listExportExcelModulId + "' and qxz_id='admin' " + "\r\n";
		sqlTop += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)"
				+ "values('" + this.tableName + "_admin_listExportExcelModul"// id
				+ "','admin'" + ",'" + listExportExcelModulId// modul_id
				+ "','4')"
				+ "\r\n";
		sql += "   delete  from xt_qxz_qx where modul_id =  '"
				+ listPrintModulId + "' and qxz_id='admin' " + "\r\n";
		sqlTop += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)"
				+ "values('" + this.tableName + "_admin_listPrintModul"// id
				+ "','admin'" + ",'" + listPrintModulId// modul_id
				+ "','4')"
				+ "\r\n";

		if (skipMenu == false) {

			// ===========菜单============
			sqlTop += "delete xt_menu_tree where id='" + menuId
					+ BillSettings.queryMenuSuffix + "'" + "\r\n";
			// Menu name examples: "订单" yields "综合查询"; "订单综合" yields "订单综合查询".
			String nemuListTitle = table.displayName;
			if (this.table.displayName.indexOf("综合") < 0)
				nemuListTitle = "综合";
			if (this.table.displayName.indexOf("查询") < 0)
				nemuListTitle = nemuListTitle + "查询";
			sqlTop += "insert into xt_menu_tree (id,name,modul_id) values("
					+ "'" + menuId + BillSettings.queryMenuSuffix + "'" + ","
					+ "'" + nemuListTitle + "'" + "," + "'" + listModulId + "')"
					+ "\r\n";

		}
		return sqlTop;
	}

	/**
	 * Links modules to the list (type "1") and to the detail bill (type "0") in
	 * xt_bill_modul_define, after queueing deletes of the existing links for both bill ids. Each
	 * link id is the bill id plus the module's suffix; add, list print and export sit at
	 * link_place "1", the rest at "0".
	 */
	private String buildBillModulDefineSql() throws Exception {
		String sqlTop = ""; // 完整sql语句

		// The same isView result that gated module creation gates the matching links here.
		boolean viewFlag = TableMetaUtil.isView(this.table.tableName);
		// ========列表模块===========
		if (WebUtil.isBlank(this.listId) == false) {
			sql += "   delete  from xt_bill_modul_define where bill_id =  '"
					+ listId + "'" + "\r\n";
			// Each list link requires its module id to be non-blank, so runs without isGenList
			// link only the detail, list print and export modules.
			if (WebUtil.isBlank(this.detailModulId) == false) {
				sqlTop += "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place)"
						+ "values "
						+ "('" + listId + "_detailModul" + "','" + listId
						+ "','" + "1" // 1.列表模块type
						+ "','" + this.detailModulId
						+ "','" + "','" + "0','" + "0','" + "0')" + "\r\n";
			}

			if (WebUtil.isBlank(this.modifyModulId) == false && viewFlag) {
				sqlTop += "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place)"
						+ "values "
						+ "('" + listId + "_modifyModul" + "','" + listId
						+ "','" + "1"
						+ "','" + this.modifyModulId
						+ "','" + "','" + "0','" + "0','" + "0')" + "\r\n";
			}

			if (WebUtil.isBlank(this.modifyModulId) == false && viewFlag) {
				sqlTop += "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place)"
						+ "values "
						+ "('" + listId + "_deleteModul" + "','" + listId
						+ "','" + "1"
						+ "','" + this.deleteModulId
						+ "','" + "','" + "0','" + "0','" + "0')" + "\r\n";
			}

			if (WebUtil.isBlank(this.addModulId) == false && viewFlag) {
				sqlTop += "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place)"
						+ "values "
						+ "('" + listId + "_addModul" + "','" + listId
						+ "','" + "1"
						+ "','" + this.addModulId
						+ "','" + "','" + "0','" + "0','" + "1')" + "\r\n";
			}
			if (WebUtil.isBlank(this.listPrintModulId) == false) {
				sqlTop += "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place)"
						+ "values "
						+ "('" + listId + "_listPrintModul" + "','" + listId
						+ "','" + "1"
						+ "','" + this.listPrintModulId
						+ "','" + "','" + "0','" + "0','" + "1')" + "\r\n";
			}

			if (WebUtil.isBlank(this.listExportExcelModulId) == false) {
				sqlTop += "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place)"
						+ "values "
						+ "('" + listId + "_listExportExcelModul" + "','" + listId
						+ "','" + "1"
						+ "','" + this.listExportExcelModulId
						+ "','" + "','" + "0','" + "0','" + "1')" + "\r\n";
			}
		}

		// ========详细模块===========
		sql += "   delete  from xt_bill_modul_define where bill_id =  '"
				+ detailBillId + "'" + "\r\n";

		// Modify and delete links on the detail bill are both gated by modifyModulId; the delete
		// link uses deleteModulId, which buildModulSql sets under the same condition.
		if (WebUtil.isBlank(this.modifyModulId) == false && viewFlag) {
			sqlTop += "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place)"
					+ "values "
					+ "('" + detailBillId + "_modifyModul" + "','" + detailBillId
					+ "','" + "0" // 0表单模块
					+ "','" + this.modifyModulId
					+ "','" + "','" + "0','" + "0','" + "0')" + "\r\n";
		}
		if (WebUtil.isBlank(this.modifyModulId) == false && viewFlag) {
			sqlTop += "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place)"
					+ "values "
					+ "('" + detailBillId + "_deleteModul" + "','" + detailBillId
					+ "','" + "0"
					+ "','" + this.deleteModulId
					+ "','" + "','" + "0','" + "0','" + "0')" + "\r\n";
		}
		// The print link is the only one opened as a pop-up (is_pop_up "1").
		if (WebUtil.isBlank(this.printBillModulId) == false) {
			sqlTop += "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place)"
					+ "values "
					+ "('" + detailBillId + "_printBillModul" + "','" + detailBillId
					+ "','" + "0"
					+ "','" + this.printBillModulId
					+ "','" + "','" + "1','" // is_pop_up 打开窗口
					+ "0','" + "0')" + "\r\n";
		}

		// 审核取消审核
		if (table.auditFlag.equalsIgnoreCase("1") && viewFlag) {
			sqlTop += "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place)"
					+ "values "
					+ "('" + detailBillId + "_shenheModul" + "','" + detailBillId
					+ "','" + "0"
					+ "','" + this.shenheModulId
					+ "','" + "','" + "0','" + "0','" + "0')" + "\r\n";

			sqlTop += "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place)"
					+ "values "
					+ "('" + detailBillId + "_qishenModul" + "','" + detailBillId
					+ "','" + "0"
					+ "','" + this.qishenModulId
					+ "','" + "','" + "0','" + "0','" + "0')" + "\r\n";
		}
		// 禁用启用
		if (table.enabledControl.equalsIgnoreCase("1") && viewFlag) {
			sqlTop += "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place)"
					+ "values "
					+ "('" + detailBillId + "_jinyongModul" + "','" + detailBillId
					+ "','" + "0"
					+ "','" + this.jinyongModulId
					+ "','" + "','" + "0','" + "0','" + "0')" + "\r\n";

			sqlTop += "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place)"
					+ "values "
					+ "('" + detailBillId + "_qiyongModul" + "','" + detailBillId
					+ "','" + "0"
					+ "','" + this.qiyongModulId
					+ "','" + "','" + "0','" + "0','" + "0')" + "\r\n";
		}

		// 记帐取消记帐
		if (table.auditFlag.equalsIgnoreCase("1") && table.lockFlag.equalsIgnoreCase("1") && viewFlag) {
			// These links require both auditFlag and lockFlag to be "1"; the approval pair below
			// requires auditFlag and mergeFlag and sorts at row_index 110, and the close pair
			// sorts at 120.
			sqlTop += "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place)"
					+ "values "
					+ "('" + detailBillId + "_jizhangModul" + "','" + detailBillId
					+ "','" + "0"
					+ "','" + this.jizhangModulId
					+ "','" + "','" + "0','" + "0','" + "0')" + "\r\n";

			sqlTop += "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place)"
					+ "values "
					+ "('" + detailBillId + "_quxiaojizhangModul" + "','" + detailBillId
					+ "','" + "0"
					+ "','" + this.quxiaojizhangModulId
					+ "','" + "','" + "0','" + "0','" + "0')" + "\r\n";
		}

		// 核准取消核准
		if (table.auditFlag.equalsIgnoreCase("1") && table.mergeFlag.equalsIgnoreCase("1") && viewFlag) {
			sqlTop += "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,row_index)"
					+ "values "
					+ "('" + detailBillId + "_hezhunModul" + "','" + detailBillId
					+ "','" + "0"
					+ "','" + this.hezhunModulId
					+ "','" + "','" + "0','" + "0','" + "0',110)" + "\r\n";

			sqlTop += "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,row_index)"
					+ "values "
					+ "('" + detailBillId + "_quxiaohezhunModul" + "','" + detailBillId
					+ "','" + "0"
					+ "','" + this.quxiaohezhunModulId
					+ "','" + "','" + "0','" + "0','" + "0',110)" + "\r\n";
		}

		// 关闭取消关闭
		if (table.lockedFlag.equalsIgnoreCase("1") && viewFlag) {
			sqlTop += "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,row_index)"
					+ "values "
					+ "('" + detailBillId + "_guanbiModul" + "','" + detailBillId
					+ "','" + "0"
					+ "','" + this.guanbiModulId
					+ "','" + "','" + "0','" + "0','" + "0',120)" + "\r\n";

			sqlTop += "insert into xt_bill_modul_define (id,bill_id,type,modul_id,modul_display_name,is_pop_up,link_type,link_place,row_index)"
					+ "values "
					+ "('" + detailBillId + "_quxiaoguanbiModul" + "','" + detailBillId
					+ "','" + "0"
					+ "','" + this.quxiaoguanbiModulId
					+ "','" + "','" + "0','" + "0','" + "0',120)" + "\r\n";
		}
		sqlTop += "\r\n";
		return sqlTop;
	}

	/**
	 * Grants admin data_qx "4" on each module created in this run, with grant ids of the form
	 * this.tableName plus "_admin_" plus the module suffix. Inserts depend on non-blank ids and
	 * the same isView and flag checks as the links.
	 */
	private String buildQxzQxSql() throws Exception {
		String sqlTop = "";
		// The list module grant is rebuilt only when a list module exists.
		if (WebUtil.isBlank(this.listModulId) == false) {
			// ===========管理员权限============
			sql += "   delete  from xt_qxz_qx where modul_id =  '" + listModulId
					+ "' and qxz_id='admin' " + "\r\n";
			sqlTop += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)"
					+ "values('" + this.tableName + "_admin_listModul"// id
					+ "','admin'" + ",'" + listModulId// modul_id
					+ "','4')"
					+ "\r\n";
		}
		// isView decides the add, delete, modify and status grants, as it did for their modules.
		boolean viewFlag = TableMetaUtil.isView(table.tableName);

		// Deletes for the detail, add, delete and modify grants are queued whatever the ids hold;
		// a blank id yields a delete on modul_id ''.
		sql += "   delete  from xt_qxz_qx where modul_id =  '"
				+ this.detailModulId + "' and qxz_id='admin' " + "\r\n";
		sql += "   delete  from xt_qxz_qx where modul_id =  '"
				+ this.addModulId + "' and qxz_id='admin' " + "\r\n";
		sql += "   delete  from xt_qxz_qx where modul_id =  '"
				+ this.deleteModulId + "' and qxz_id='admin' " + "\r\n";
		sql += "   delete  from xt_qxz_qx where modul_id =  '"
				+ this.modifyModulId + "' and qxz_id='admin' " + "\r\n";

		if (WebUtil.isBlank(this.detailModulId) == false) {
			sqlTop += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)"
					+ "values('" + this.tableName + "_admin_detailModul"// id
					+ "','admin'" + ",'" + this.detailModulId// modul_id
					+ "','4')"
					+ "\r\n";
		}
		if (WebUtil.isBlank(this.addModulId) == false && viewFlag) {
			sqlTop += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)"
					+ "values('" + this.tableName + "_admin_addModul"// id
					+ "','admin'" + ",'" + this.addModulId// modul_id
					+ "','4')"
					+ "\r\n";
		}
		if (WebUtil.isBlank(this.deleteModulId) == false && viewFlag) {
			sqlTop += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)"
					+ "values('" + this.tableName + "_admin_deleteModul"// id
					+ "','admin'" + ",'" + this.deleteModulId// modul_id
					+ "','4')"
					+ "\r\n";
		}
		if (WebUtil.isBlank(this.modifyModulId) == false && viewFlag) {
			sqlTop += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)"
					+ "values('" + this.tableName + "_admin_modifyModul"// id
					+ "','admin'" + ",'" + this.modifyModulId// modul_id
					+ "','4')"
					+ "\r\n";
		}
		// 审核取消审核
		if (table.auditFlag.equalsIgnoreCase("1") && viewFlag) {

			sql += "   delete  from xt_qxz_qx where modul_id =  '"
					+ this.shenheModulId + "' and qxz_id='admin' " + "\r\n";
			sqlTop += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)"
					+ "values('" + this.tableName + "_admin_shenheModul"// id
					+ "','admin'" + ",'" + this.shenheModulId// modul_id
					+ "','4')"
					+ "\r\n";

			sql += "   delete  from xt_qxz_qx where modul_id =  '"
					+ this.qishenModulId + "' and qxz_id='admin' " + "\r\n";
			sqlTop += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)"
					+ "values('" + this.tableName + "_admin_qishenModul"// id
					+ "','admin'" + ",'" + this.qishenModulId// modul_id
					+ "','4')"
					+ "\r\n";
		}
		// 禁用启用
		if (table.enabledControl.equalsIgnoreCase("1") && viewFlag) {

			sql += "   delete  from xt_qxz_qx where modul_id =  '"
					+ this.jinyongModulId + "' and qxz_id='admin' " + "\r\n";
			sqlTop += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)"
					+ "values('" + this.tableName + "_admin_jinyongModul"// id
					+ "','admin'" + ",'" + this.jinyongModulId// modul_id
					+ "','4')"
					+ "\r\n";

			sql += "   delete  from xt_qxz_qx where modul_id =  '"
					+ this.qiyongModulId + "' and qxz_id='admin' " + "\r\n";
			sqlTop += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)"
					+ "values('" + this.tableName + "_admin_qiyongModul"// id
					+ "','admin'" + ",'" + this.qiyongModulId// modul_id
					+ "','4')"
					+ "\r\n";
		}

		// 记帐取消记帐
		if (table.auditFlag.equalsIgnoreCase("1") && table.lockFlag.equalsIgnoreCase("1") && viewFlag) {
			sql += "   delete  from xt_qxz_qx where modul_id =  '"
					+ this.jizhangModulId + "' and qxz_id='admin' " + "\r\n";
			sqlTop += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)"
					+ "values('" + this.tableName + "_admin_jizhangModul"// id
					+ "','admin'" + ",'" + this.jizhangModulId// modul_id
					+ "','4')"
					+ "\r\n";

			sql += "   delete  from xt_qxz_qx where modul_id =  '"
					+ this.quxiaojizhangModulId + "' and qxz_id='admin' "
					+ "\r\n";
			sqlTop += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)"
					+ "values('" + this.tableName + "_admin_quxiaojizhangModul"// id
					+ "','admin'" + ",'" + this.quxiaojizhangModulId// modul_id
					+ "','4')"
					+ "\r\n";
		}

		// 核准取消核准
		if (table.auditFlag.equalsIgnoreCase("1") && table.mergeFlag.equalsIgnoreCase("1") && viewFlag) {
			sql += "   delete  from xt_qxz_qx where modul_id =  '"
					+ this.hezhunModulId + "' and qxz_id='admin' " + "\r\n";
			sqlTop += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)"
					+ "values('" + this.tableName + "_admin_hezhunModul"// id
					+ "','admin'" + ",'" + this.hezhunModulId// modul_id
					+ "','4')"
					+ "\r\n";

			sql += "   delete  from xt_qxz_qx where modul_id =  '"
					+ this.quxiaohezhunModulId + "' and qxz_id='admin' "
					+ "\r\n";
			sqlTop += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)"
					+ "values('" + this.tableName + "_admin_quxiaohezhunModul"// id
					+ "','admin'" + ",'" + this.quxiaohezhunModulId// modul_id
					+ "','4')"
					+ "\r\n";
		}

		// 关闭取消关闭
		if (table.lockedFlag.equalsIgnoreCase("1") && viewFlag) {

			sql += "   delete  from xt_qxz_qx where modul_id =  '"
					+ this.guanbiModulId + "' and qxz_id='admin' " + "\r\n";
			sqlTop += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)"
					+ "values('" + this.tableName + "_admin_guanbiModul"// id
					+ "','admin'" + ",'" + this.guanbiModulId// modul_id
					+ "','4')"
					+ "\r\n";

			sql += "   delete  from xt_qxz_qx where modul_id =  '"
					+ this.quxiaoguanbiModulId + "' and qxz_id='admin' "
					+ "\r\n";
			sqlTop += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)"
					+ "values('" + this.tableName + "_admin_quxiaoguanbiModul"// id
					+ "','admin'" + ",'" + this.quxiaoguanbiModulId// modul_id
					+ "','4')"
					+ "\r\n";
		}

		// List print, export and bill print grants are deleted and inserted without the isView
		// check.
		sql += "   delete  from xt_qxz_qx where modul_id =  '"
				+ this.listPrintModulId + "' and qxz_id='admin' " + "\r\n";
		// 列表打印
		if (WebUtil.isBlank(this.listPrintModulId) == false) {
			sqlTop += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)"
					+ "values('" + this.tableName + "_admin_listPrintModul"// id
					+ "','admin'" + ",'" + this.listPrintModulId// modul_id
					+ "','4')"
					+ "\r\n";
		}

		sql += "   delete  from xt_qxz_qx where modul_id =  '"
				+ this.listExportExcelModulId + "' and qxz_id='admin' " + "\r\n";
		// 列表导出EXCEL
		if (WebUtil.isBlank(this.listExportExcelModulId) == false) {
			sqlTop += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)"
					+ "values('" + this.tableName + "_admin_listExportExcelModul"// id
					+ "','admin'" + ",'" + this.listExportExcelModulId// modul_id
					+ "','4')"
					+ "\r\n";
		}

		sql += "   delete  from xt_qxz_qx where modul_id =  '"
				+ this.printBillModulId + "' and qxz_id='admin' " + "\r\n";
		// 表单打印
		if (WebUtil.isBlank(this.printBillModulId) == false) {
			sqlTop += "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)"
					+ "values('" + this.tableName + "_admin_printBillModul"// id
					+ "','admin'" + ",'" + this.printBillModulId// modul_id
					+ "','4')"
					+ "\r\n";
		}

		sqlTop += "\r\n";
		return sqlTop;
	}

	/**
	 * Decides menuId and returns menu inserts. With full menus it writes a parent node with an
	 * empty modul_id and a child at menuId plus "100" bound to the list module, and it queues
	 * deletes for the batch, query and count nodes whose codes other steps build from menuId.
	 */
	private String buildMenuTreeSql(String rootMenuId) throws Exception {
		String sqlTop = "";
		if (WebUtil.isBlank(rootMenuId) == true) {
			// 决定menuid：取第一个未被占用的编号
			String menuSql = "select substring(id,1,3) from xt_menu_tree where modul_id<>'' order by substring(id,1,3) ";
			// Collects the first three characters of every menu id bound to a module, then scans
			// 100, 110, 120 and on for the first code not taken. Example: taken codes 100 and 110
			// give menuId "120". After 180 taken codes the loop stops at 1900 without checking it.
			String[] result = SqlQuery.queryRows(menuSql);
			LowerCaseMap map = new LowerCaseMap();
			for (int i = 0; i < result.length; i++) {
				map.putIgnoreCase(result[i], result[i]);
			}
			int max = 100;
			for (int i = 0; i < 180; i++) {
				if (map.getIgnoreCase(Integer.toString(max)) == null)
					break;
				max += 10; // 使用10排序序号
			}
			menuId = Integer.toString(max);
		} else {
			// A caller-supplied code goes through MenuTreeBuilder.checkMenuCode first and is then
			// trimmed.
			MenuTreeBuilder.checkMenuCode(rootMenuId);
			menuId = rootMenuId.trim();
		}
		// menuId is set even when menus are skipped, because the batch step in generate still
		// builds its codes from it.
		if (skipMenu == true) {
			return "";
		}
		// 删除旧的菜单
		sql += "   delete  from xt_menu_tree where id =  '" + menuId + "'"
				+ "\r\n";

		// Without full menus the node at menuId itself carries the list module, and nothing is
		// inserted if there is no list module.
		if (fullMenu == false) {
			if (WebUtil.isBlank(this.listModulId) == false) {
				sqlTop += "insert into xt_menu_tree (id,name,modul_id) values(" + "'" + menuId
						+ "'" + "," + "'" + this.table.displayName + "'" + ","
						+ "'" + this.listModulId + "')" + "\r\n";
			}
			return sqlTop;
		}

		sqlTop = "insert into xt_menu_tree (id,name,modul_id) values(" + "'"
				+ menuId + "'" + "," + "'" + table.displayName + "'" + "," +
				"''" + ")\r\n";
		String listTitle = null;
		if (WebUtil.isBlank(this.listModulId) == false) {

			// Child example: menuId "120" gives "120100", named with the display name plus 查询 when
			// it lacks that word.
			listTitle = menuId + "100";
			sql += "   delete  from xt_menu_tree where id =  '"
					+ listTitle + "'" + "\r\n";
			String title = "";
			if (this.table.displayName.indexOf("查询") < 0)
				title = "查询";
			sqlTop += "insert into xt_menu_tree (id,name,modul_id) values(" + "'"
					+ listTitle + "'" + "," + "'" + table.displayName + title + "'"
					+ "," + "'" + listModulId + "')" + "\r\n";
		}

		// These deletes clear the batch, query and count nodes that generate and buildListModulSql
		// address by menuId plus a BillSettings suffix, so a rerun starts from empty codes.
		sql += "   delete  from xt_menu_tree where id =  '" + menuId
				+ BillSettings.batchAuditMenuSuffix + "'" + "\r\n";
		sql += "   delete  from xt_menu_tree where id =  '" + menuId
				+ BillSettings.batchAuditCancelMenuSuffix + "'" + "\r\n";
		sql += "   delete  from xt_menu_tree where id =  '" + menuId
				+ BillSettings.batchBookkeepingMenuSuffix + "'" + "\r\n";
		sql += "   delete  from xt_menu_tree where id =  '" + menuId
				+ BillSettings.batchBookkeepingCancelMenuSuffix + "'" + "\r\n";
		sql += "   delete  from xt_menu_tree where id =  '" + menuId
				+ BillSettings.batchApproveMenuSuffix + "'" + "\r\n";
		sql += "   delete  from xt_menu_tree where id =  '" + menuId
				+ BillSettings.batchApproveCancelMenuSuffix + "'" + "\r\n";
		sql += "   delete  from xt_menu_tree where id =  '" + menuId
				+ BillSettings.batchCloseMenuSuffix + "'" + "\r\n";
		sql += "   delete  from xt_menu_tree where id =  '" + menuId
				+ BillSettings.batchCloseCancelMenuSuffix + "'" + "\r\n";
		sql += "   delete  from xt_menu_tree where id =  '" + menuId
				+ BillSettings.queryMenuSuffix + "'" + "\r\n";
		sql += "   delete  from xt_menu_tree where id =  '" + menuId
				+ BillSettings.countMenuSuffix + "'" + "\r\n";

		sqlTop += "\r\n";
		return sqlTop;
	}

}
