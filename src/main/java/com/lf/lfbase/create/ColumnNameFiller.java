/*
 * Fills empty column keys in xt_tables_define with the lowercase pinyin initials of each column's
 * display name, for all tables listed in xt_tables. All updates are collected first and run
 * together as one script.
 */
package com.lf.lfbase.create;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.PinyinInitials;
import com.lf.lfbase.util.WebUtil;

import java.util.ArrayList;

/**
 * @description 自动填充字段键（使用字段中文名的拼音首字母作为字段英文键）
 */
public final class ColumnNameFiller {

	/**
	 * 自动填充字段键
	 * @throws Exception
	 */
	public static void fillColumnNames() throws Exception {
		String manyTabs = "";
		String tables[] = SqlQuery.queryRows("select table_name from xt_tables");
		if(tables == null || tables.length == 0) return;
		for(int i = 0 ; i < tables.length ; i++) {
			manyTabs += ",'"+tables[i]+"'";
		}
		// The early return above guarantees at least one table name, so there is always a leading
		// comma to strip, e.g. ",'a','b'" becomes "'a','b'".
		manyTabs = manyTabs.substring(1);
		String colId [] = SqlQuery.queryRows("select id,display_name from xt_tables_define where table_name in ("+manyTabs+")");
		
		ArrayList<String> list = new ArrayList<String>();
		PinyinInitials hc = null;
		String id = null;
		String displayName = null;
		String hcDisplayName = null;
		if(colId != null){
			// Each row comes back as two consecutive values, so pair i sits at i*2 (id) and i*2+1
			// (display_name).
			for(int i = 0 ;i < colId.length/2 ; i++){
				id = colId[i*2];
				displayName = colId[i*2+1];
				if(WebUtil.isBlank(id) || WebUtil.isBlank(displayName)){
					continue;
				}
				hc = new PinyinInitials();
				hcDisplayName = hc.convertToInitials(displayName);
				hcDisplayName = hcDisplayName.toLowerCase();
				// Only rows whose colume_name is an empty string are changed, so keys already
				// filled in are kept.
				list.add("update xt_tables_define set colume_name = '"+hcDisplayName+"' where id = '"+id+"' and colume_name =''");
			}
		}
		tables = new String[list.size()];
		list.toArray(tables);
		SqlUpdater.executeScript(tables);
	}
}
