/*
 * Creates data tables from their definitions: createFromRequest and createTables both end in
 * createTable, which wraps its work in NotificationSender start and stop calls. createTable checks
 * for add and count modules, gathers sub-table relations from the cached detail bill, generates
 * bill scripts, builds each related sub-table, runs keyword-matched scripts and refreshes caches.
 */
package com.lf.lfbase.create;

import com.lf.lfbase.common.BillTemplate;
import com.lf.lfbase.common.CacheRefresher;
import com.lf.lfbase.common.MenuTreeBuilder;
import com.lf.lfbase.common.NotificationSender;
import com.lf.lfbase.common.ObjectCache;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * @description	用于创建数据表
 */
public final class TableBuilder {
	
	/**
	 * 创建数据表
	 * @param request 请求参数：tableName、save_old_template
	 * @throws Exception
	 */
	public static void createFromRequest(HttpServletRequest request) throws Exception {		
		String tableName = request.getParameter("tableName");
		if(tableName != null){
			//转义单引号，防止SQL注入
			tableName = tableName.replace("'", "''");
		}
		String save_old_template;//保存原样式
		// A non-blank save_old_template keeps the adjusted templates; otherwise the add, detail,
		// print and update templates for this table are deleted before rebuilding.
		if(!WebUtil.isBlank(save_old_template = request.getParameter("save_old_template"))){//不删除原样式
			//do nothing
		}else{//删除原样式
			//清空所有动态生成的模板
			SqlUpdater.executeUpdate("delete xt_bills_after_adjust where id in ('"+tableName+"_addBill','"+tableName+"_detailBill','"+tableName+"_printBill','"+tableName+"_updateBill') ");
		}
		createTable(tableName);
	}

	/**
	 * 创建数据表
	 * @param tableName 查询需创建表名的SQL语句
	 */
	public static void createTables(String tableName) throws Exception {
		String manyTables[];
		if(WebUtil.isBlank(tableName)){
			return;
		}
		// The argument is a query, not a name; each returned value is one table to create.
		manyTables = SqlQuery.queryRows(tableName);
		String errorTables = "";
		for (int i = 0; i < manyTables.length; i++) {
			if(WebUtil.isBlank(manyTables[i])){
				continue;
			}
			try {
				tableName = manyTables[i];
				createTable(tableName);
			} catch (Exception e) {
				// Failures are collected rather than thrown, so the remaining tables still get
				// created and all failed names are reported together at the end.
				errorTables += manyTables[i] + ";<br> \r\n";
				e.printStackTrace();
			}
		}
		if(!WebUtil.isBlank(errorTables)){
			throw new Exception("以下为未创建成功的表：<br>\r\n" + errorTables);
		}
	}
	
	/**
	 * 创建数据表
	 * @param tableName 需创建的表名
	 * @throws Exception 
	 */
	public static void createTable(String tableName) throws Exception {
		NotificationSender.startAll(tableName);
		String menuId = MenuTreeBuilder.getParentCode(tableName);
		String result[];

		//检查是否存在新增及统计模块
		boolean addModul = ((result = SqlQuery.queryRows("select id from xt_modul where id = '"+tableName+"_addModul'"))!=null && result.length>0)?true:false;
		boolean countModul = ((result = SqlQuery.queryRows("select id from xt_modul where id = '"+tableName+"_countModul'"))!=null && result.length>0)?true:false;

		//统计子表数据
		BillTemplate temp = ObjectCache.get(tableName+"_detailBill");
		// Starting with an empty literal keeps the IN list valid when there are no sub areas, e.g.
		// ('') or ('','a','b').
		String subTabList = "''";
		for(int i = 0 ; temp.subAreas!=null && i < temp.subAreas.length ; i++){
			subTabList += ",'"+temp.subAreas[i].tableName+"'";
		}
		String relation[] = SqlQuery.queryRows("select sub_table_name,main_table_name,sub_table_col_name from xt_table_relation where  main_table_name='"+tableName+"' and sub_table_name in ("+subTabList+")");

		BillScriptGenerator gen = new BillScriptGenerator();
		gen.generate(tableName, menuId, addModul, countModul, true);

		SqlUpdater.executeUpdate("delete xt_list where id = '"+tableName+"_for_count_list'");

		// Rows come back flat, three values each: sub table, main table, sub column.
		for(int i = 0 ; relation != null && i < relation.length/3 ; i++){
			SubTableBuilder.createSubTable(relation[i*3], relation[i*3+1], relation[i*3+2]);
		}

		SpecialDbScripts.runScriptsByKeyword(tableName);

		NotificationSender.stopAll(tableName);

		CacheRefresher.refreshAllCaches();
		CacheRefresher.deleteListUserData(tableName);	
	}
}
