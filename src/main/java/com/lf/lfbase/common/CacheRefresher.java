/*
 * Clears in-memory caches held by other classes, either by table name, by flags in a request, or
 * all at once, and deletes stored per-user list settings. refreshForTable depends on
 * tableNameCache, a lowercase list of the distinct table names in xt_option_source that is filled
 * on first use. refreshAllCaches resets that list to empty, so the next refreshForTable call
 * reloads it. deleteListUserData collects several delete statements and runs them together as one
 * script.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

public final class CacheRefresher {
	/**
	 * Holds lowercase table names read from xt_option_source; null or empty means not loaded yet.
	 * The field is volatile, so a list assigned by one thread is visible to others.
	 */
	public static volatile ArrayList tableNameCache = null;

	/**
	 * Synchronized, so concurrent callers do not load the list twice. The new list is filled
	 * completely before it is assigned, so a reader of the field sees either the old list or the
	 * finished new one.
	 */
	private static synchronized void loadTableNames() throws Exception {
		if (tableNameCache == null || tableNameCache.size() == 0) {
			ArrayList names = new ArrayList();
			String strSql = " select distinct table_name from " + "xt_option_source" + " ";
			// With a single selected column, each returned element is one table name.
			String[] dbTmpValues = SqlQuery.queryRows(strSql);

			for (int i = 0; i < dbTmpValues.length; ++i) {
				String listModelValues = dbTmpValues[i].toLowerCase();
				names.add(listModelValues);
			}
			tableNameCache = names;

		}
	}

	public static void refreshForTable(String tableName) throws Exception {
		if (WebUtil.isBlank(tableName)) {
			return;
		}
		// Loading before the lookup below makes sure tableNameCache is non-null when contains is
		// called.
		loadTableNames();
		// Normalizing here lets the prefix test and the lowercase list compare consistently; for
		// example " XT_List " becomes "xt_list".
		tableName = tableName.trim().toLowerCase();
		if (tableName.indexOf("xt_") == 0) {
			refreshAllCaches();
		} else if (!tableName.equalsIgnoreCase("xt_tables") && !tableName.equalsIgnoreCase("xt_tables_define")) {
			// Other tables clear only the option cache, and only when the table is one of the
			// option-source tables.
			if (tableNameCache.contains(tableName)) {
				OptionService.clearCache();
			}
		} else {
			TableMetaUtil.clearCache();
		}
	}

	/**
	 * Also replaces tableNameCache with an empty list, which loadTableNames treats as unloaded.
	 */
	public static void refreshAllCaches() {
		tableNameCache = new ArrayList();
		ObjectCache.clear();
		PopupBuilder.clearCache();
		BillRules.clearCaches();
		CountCache.clear();
		ConfigCache.clearCache();
		ModuleCache.clearCaches();
		ModuleTypeCache.clear();
		OptionService.clearCache();
		TableMetaUtil.clearCache();
		MasterSubLinkCache.resetCache();
		CacheHolder.clearCache();
		ValueLimitCache.clearCache();
		MenuTreeBuilder.clearCache();
		PermissionCheck.clearCache();
		QxItemCache.clearCache();
		BillRelations.clearRelations();
		TableRelationCache.clearCache();
		BatchBillCache.clearCache();
		SystemPreference.clearCache();
		TableUseLimitCache.clearCache();
		ListCache.clearCache();
		YwzdViewBuilder.clearTemplateCache();
		CountCache2.clearCache();
		LayoutCache.clearCache();
		SysNameCache.clearCache();
		DynamicTableCache.clear();
		WarnDefineCache.clearCache();
		WarnLevelCache.clearCache();
		TemplateCache.clear();
		ItemDefineCache.clear();
	}

	/**
	 * Each non-blank named parameter clears one cache, and several can be combined; for example
	 * Qx=1&XtMenuTree=1 clears only the permission and menu-tree caches. A non-blank "all"
	 * parameter clears every cache, and the other parameters are then ignored.
	 */
	public static void refreshByRequest(HttpServletRequest request) throws Exception {
		if (!WebUtil.isBlank(request.getParameter("all"))) {
			refreshAllCaches();
		} else {
			if (!WebUtil.isBlank(request.getParameter("Qx"))) {
				PermissionCheck.clearCache();
			}

			if (!WebUtil.isBlank(request.getParameter("XtMenuTree"))) {
				MenuTreeBuilder.clearCache();
			}

			if (!WebUtil.isBlank(request.getParameter("BillFactory"))) {
				ObjectCache.clear();
			}

			if (!WebUtil.isBlank(request.getParameter("PopFactory"))) {
				PopupBuilder.clearCache();
			}

			if (!WebUtil.isBlank(request.getParameter("XtBillCopyFactory"))) {
				BillRules.clearCaches();
			}

			if (!WebUtil.isBlank(request.getParameter("XtCountFactory"))) {
				CountCache.clear();
			}

			if (!WebUtil.isBlank(request.getParameter("XtListFactory"))) {
				ConfigCache.clearCache();
			}

			if (!WebUtil.isBlank(request.getParameter("XtModuleFactory"))) {
				ModuleCache.clearCaches();
			}

			if (!WebUtil.isBlank(request.getParameter("XtModulTypeFactory"))) {
				ModuleTypeCache.clear();
			}

			if (!WebUtil.isBlank(request.getParameter("XtOptionFactory"))) {
				OptionService.clearCache();
			}

			if (!WebUtil.isBlank(request.getParameter("XtTableFactory"))) {
				TableMetaUtil.clearCache();
			}

			if (!WebUtil.isBlank(request.getParameter("XtTableRelationFactory"))) {
				MasterSubLinkCache.resetCache();
			}

			if (!WebUtil.isBlank(request.getParameter("XtTableUseLimitFactory"))) {
				CacheHolder.clearCache();
			}

			if (!WebUtil.isBlank(request.getParameter("XtValueLimitFactory"))) {
				ValueLimitCache.clearCache();
			}

		}
	}

	/**
	 * Deletes the saved user filters, order items and select items of every list whose id starts
	 * with listId. It then deletes the xt_count_user rows for counts whose list has table_names
	 * containing listId.
	 */
	public static void deleteListUserData(String listId) throws Exception {
		ArrayList sqlArray = new ArrayList();
		// Single quotes are doubled so the value stays inside the quoted SQL literals built below.
		listId = listId.replace("'", "''");
		sqlArray.add("delete from xt_list_user_filter_value where list_id like  '" + listId + "%'");
		sqlArray.add("delete from xt_list_user_order_item where list_id like  '" + listId + "%'");
		sqlArray.add("delete from xt_list_user_select_item where list_id like  '" + listId + "%'");
		String sql = "select xt_count.id from xt_count ,xt_list where xt_count.list_id = xt_list.id and xt_list.table_names like '%"
				+ listId + "%'";
		String[] dbTmpValues = SqlQuery.queryRows(sql);
		// Starts with an empty-string literal so the IN list is never empty; for example, ids a1
		// and b2 give '','a1','b2'.
		String ids = "''";

		for (int i = 0; dbTmpValues != null && i < dbTmpValues.length; ++i) {
			ids = ids + ",'" + dbTmpValues[i] + "'";
		}

		sqlArray.add("delete xt_count_user where count_id in (" + ids + ")");
		// The statements are passed to executeScript as one array, in the order they were added.
		dbTmpValues = new String[sqlArray.size()];
		sqlArray.toArray(dbTmpValues);
		SqlUpdater.executeScript(dbTmpValues);
	}
}
