/*
 * Rebuilds the list configuration for relation entries from TableRelationCache: the table_names
 * column of xt_list and the rows of xt_table_relation, xt_list_keyword_item, xt_list_filter_item,
 * xt_list_item and xt_count_group. The public entry points walk the cached relations and pick
 * entries by table name or list id. They pass each match to private helpers, which look up the
 * matching xt_list or xt_count row and build delete-then-insert SQL text. That text is run through
 * SqlUpdater.executeScript. Builders join statements with lineSeparator and the executors split on
 * it, so every generated statement must end with it. The three single-target entry points clear
 * the relation cache first; rebuildAllListTables reads whatever the cache already holds.
 */
package com.lf.lfbase.create;

import com.lf.lfbase.common.TableDefinition;
import com.lf.lfbase.common.TableDefine;
import com.lf.lfbase.common.TableMetaUtil;
import com.lf.lfbase.common.TableRelationCache;
import com.lf.lfbase.common.TableRelationInfo;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

import java.util.ArrayList;

public final class ListTableSqlBuilder {
	/**
	 * Shared statement terminator; builder output is split on this exact value, so a statement
	 * built with another separator would reach the database merged with its neighbour.
	 */
	private static String lineSeparator = "\r\n";

	// 按全部表关联信息重建列表关联与统计分组
	public static void rebuildAllListTables() throws Exception {

		String listId;
		TableRelationInfo table_relation_info;
		// The cache is not cleared here, unlike the single-target entry points.
		ArrayList relations = TableRelationCache.getRelations();

		// A null relation list makes the whole rebuild a no-op.
		for (int i = 0; (relations != null && i < relations.size()); i++)
		{
			table_relation_info = (TableRelationInfo) relations.get(i);
			// 统计表只更新统计分组

			if (table_relation_info.tableName.equalsIgnoreCase("jc_chda"))
			{
				// Entries for jc_chda only get their count groups refreshed, once per list id;
				// each list id is passed as the statistics table name.
				TableDefinition main_table = TableMetaUtil.getTableInfo(table_relation_info.tableName);
				for (int j = 0; table_relation_info.listIds != null && j < table_relation_info.listIds.length; j++)
				{
					listId = table_relation_info.listIds[j];
					updateCountGroupForTable(listId, table_relation_info, main_table);
				}
			}
			// 根据业务表建立列表关联（业务表）
			else {
				// Every other entry gets a full list rebuild per list id; is_main_table is false
				// here, so the is_required_sum reset in executeListItemUpdate is not issued from
				// this path.
				TableDefinition main_table = TableMetaUtil.getTableInfo(table_relation_info.tableName);
				for (int j = 0; table_relation_info.listIds != null && j < table_relation_info.listIds.length; j++)
				{
					listId = table_relation_info.listIds[j];
					rebuildListTables(listId, table_relation_info, false, main_table);
				}
			}
		}

	}

	// 重建指定统计表的关联
	public static void rebuildRelationForList(String statisticsTableName, String listId) throws Exception {
		// Clearing first makes getRelations reload, so relation changes just written are seen.
		TableRelationCache.clearCache();
		ArrayList table_relations = TableRelationCache.getRelations();
		for (int i = 0; (table_relations != null && i < table_relations.size()); i++)
		{
			TableRelationInfo table_relation_info = (TableRelationInfo) table_relations.get(i);

			// Only jc_chda entries are considered, and the method returns after the first matching
			// list id, so any later match is left untouched.
			if (!table_relation_info.tableName.equalsIgnoreCase("jc_chda"))
			{
				continue;
			}

			for (int j = 0; table_relation_info.listIds != null && j < table_relation_info.listIds.length; j++)
			{

				if ((table_relation_info.listIds[j]).equalsIgnoreCase(listId))
				{
					// statisticsTableName becomes updateCountGroup's mainTableName, which selects
					// the xt_count row "<name>_c_".
					updateCountGroup(statisticsTableName, listId, table_relation_info);
					return;
				};

			}
		}
	};

	// 重建指定列表的统计表关系
	public static void rebuildRelationForColumn(String mainTableName, String listId) throws Exception {
		TableRelationCache.clearCache();
		ArrayList table_relations = TableRelationCache.getRelations();
		for (int i = 0; (table_relations != null && i < table_relations.size()); i++)
		{
			TableRelationInfo table_relation_info = (TableRelationInfo) table_relations.get(i);
			// Table info is loaded for every entry, even one with no matching list id.
			TableDefinition main_table = TableMetaUtil.getTableInfo(table_relation_info.tableName);

			for (int j = 0; table_relation_info.listIds != null && j < table_relation_info.listIds.length; j++)
			{
				String l = table_relation_info.listIds[j];
				// Here the requested id is trimmed and compared case-insensitively; break stops at
				// the first match within an entry, but later entries are still scanned.
				if (l.equalsIgnoreCase(listId.trim()))
				{
					// Arguments shift position: mainTableName goes in as rebuildCountListTables'
					// listId, and the matched id l goes in as col_name, which later becomes
					// executeTableRelationUpdate's mainTableName.
					rebuildCountListTables(mainTableName, l, table_relation_info, false, main_table);
					break;
				}
			}
		}
	}

	// 重建指定列表的列表与统计关联
	public static void rebuildListTablesFor(String listId) throws Exception {
		TableRelationCache.clearCache();
		ArrayList table_relations = TableRelationCache.getRelations();
		for (int i = 0; (table_relations != null && i < table_relations.size()); i++)
		{
			TableRelationInfo table_relation_info = (TableRelationInfo) table_relations.get(i);
			TableDefinition main_table = TableMetaUtil.getTableInfo(table_relation_info.tableName);

			for (int j = 0; table_relation_info.listIds != null && j < table_relation_info.listIds.length; j++)
			{
				String l = table_relation_info.listIds[j];
				// Unlike rebuildRelationForColumn, the requested id is not trimmed before the
				// case-insensitive match.
				if (l.equalsIgnoreCase(listId))
				{
					rebuildListTables(l, table_relation_info, false, main_table);
					break;
				}
			}
		}
	}

	// 判断列名是否在关联列集合中
	private static boolean containsColumn(TableRelationInfo table_relation_info, String colName) {
		// Only the probe is trimmed; stored column names are compared as they are, ignoring case.
		colName = colName.trim();
		for (int i = 0; i < table_relation_info.columnNames.length; i++)
		{
			if (colName.equalsIgnoreCase(table_relation_info.columnNames[i]))
				return true;
		}
		return false;
	}

	// 重建单个表/列的列表关系
	private static void rebuildCountListTables(String listId, String col_name, TableRelationInfo table_relation_info, boolean is_main_table, TableDefinition listTable) throws Exception {
		// queryRows yields a flat value array, so index 0 is the xt_list id and index 1 is its
		// comma-separated table list; fewer than two values means no such row, and nothing is run.
		String cmd = "select id,table_names from xt_list where id = '" + listId + "_for_count_List'";
		String[] tableNames = SqlQuery.queryRows(cmd);

		if ((tableNames != null) && (tableNames.length > 1))
		{
			executeTableRelationUpdate(listId, col_name, table_relation_info, tableNames[0], WebUtil.splitTrimmed(tableNames[1], ","), listTable);
		}

	}

	// 重建指定列表的列表关联
	private static void rebuildListTables(String listId, TableRelationInfo table_relation_info, boolean is_main_table, TableDefinition listTable) throws Exception {
		// Both the "_for_count_List" row and the "_List" row are rebuilt when present, each as a
		// separate script.
		String cmd = "select id,table_names from xt_list where id = '" + listId + "_for_count_List'";
		String[] tableNames = SqlQuery.queryRows(cmd);
		if ((tableNames != null) && (tableNames.length > 1))
		{
			executeListItemUpdate(listId, table_relation_info, is_main_table, tableNames[0], WebUtil.splitTrimmed(tableNames[1], ","), listTable);
		}

		cmd = "select id,table_names from xt_list where id = '" + listId + "_List'";
		tableNames = SqlQuery.queryRows(cmd);
		if ((tableNames != null) && (tableNames.length > 1))
		{
			executeListItemUpdate(listId, table_relation_info, is_main_table, tableNames[0], WebUtil.splitTrimmed(tableNames[1], ","), listTable);
		}

	}

	// 执行表关联更新
	private static void executeTableRelationUpdate(String listId, String mainTableName, TableRelationInfo table_relation_info, String listIds, String[] quoteTables, TableDefinition listTable) throws Exception {
		// Statements are collected in order and run as one script; each delete precedes its
		// insert, so a rerun replaces rows instead of adding duplicates.
		ArrayList cmd = new ArrayList();
		// 先更新相应的业务表和列关系
		String sql = "";

		// An empty table list ends the call before anything is collected.
		if (quoteTables.length < 1)
		{
			return;
		}
		// 每个关联表使行号倍数放大100倍
		long nFlag = 1;
		// nFlag is 100 raised to the table count; with 3 tables it is 1,000,000, which spreads
		// this table's list item row_index values far apart.
		for (int i = 0; i < quoteTables.length; i++)
		{
			nFlag = nFlag * 100;
		}

		// 检查列表是否已包含该表
		boolean newColumn = true;
		// Case-insensitive membership test; when the table is absent, ",<table>" is appended to
		// table_names.
		for (int i = 0; i < quoteTables.length; i++)
		{
			if (quoteTables[i].equalsIgnoreCase(listTable.tableName))
				newColumn = false;
		}
		// 更新关联
		if (newColumn)
		{
			cmd.add("update xt_list set table_names = table_names + '," + listTable.tableName + "' where id = '" + listIds + "' ");
		}
		// The relation row id is "<mainTableName>_<table>", and the delete matches it by its
		// main/sub table pair.
		sql = "delete from xt_table_relation where main_table_name ='" + mainTableName + "' and sub_table_name='" + listTable.tableName + "'";
		cmd.add(sql);

		// This string is the delete text followed by the insert, so the delete runs a second time
		// just before the insert.
		sql = sql + " insert into xt_table_relation (id,main_table_name , main_col_name,  sub_table_name, sub_table_col_name , main_name_col_name ,main_delete_control) values ('" + mainTableName + "_" + listTable.tableName + "','" + mainTableName + "' , '" + table_relation_info.relationColumn + "',  '" + listTable.tableName + "', 'id' , '' ,'0'   )";

		cmd.add(sql);
		// tableRelation is the id prefix of generated rows; the deletes match it with LIKE
		// "prefix%". For list "a_List" and table "t" that is "a_List_t%", which also matches ids
		// of a table named like "t2".
		String tableRelation = listIds + "_" + listTable.tableName;

		cmd.add("   delete from xt_list_keyword_item where list_id =  '" + listIds + "' and id like '" + tableRelation + "%'" + lineSeparator);
		for (int i = 0; i < listTable.fields.size(); i++)
		{
			// Only fields flagged "1" as list keyword items get a keyword row.
			if (((TableDefine) listTable.fields.get(i)).isListKeywordItem.equalsIgnoreCase("1"))
			{
				sql = "insert into xt_list_keyword_item ( id,list_id,table_name,table_col_name ) values ( '" + tableRelation + "_" + ((TableDefine) listTable.fields.get(i)).columnName + "','" + listIds + "','" + listTable.tableName + "','" + ((TableDefine) listTable.fields.get(i)).columnName + "' )" + lineSeparator;
				cmd.add(sql);
			};
		}

		// 数据过滤项
		sql = buildFilterItemSql(listTable, listIds, tableRelation);
		// Each builder returns separator-joined text, which is split back into single statements
		// in generation order.
		String[] temp = WebUtil.splitTrimmed(sql, lineSeparator);
		for (int i = 0; i < temp.length; i++)
			cmd.add(temp[i]);

		// 构建列表条目
		sql = buildListItemSql(listIds, tableRelation, nFlag, table_relation_info, listTable);
		temp = WebUtil.splitTrimmed(sql, lineSeparator);
		for (int i = 0; i < temp.length; i++)
			cmd.add(temp[i]);

		// A non-null mainTableName makes buildCountGroupSql record the relation-column group under
		// that name instead of listId.
		sql = buildCountGroupSql(listId, table_relation_info, listTable, mainTableName);
		temp = WebUtil.splitTrimmed(sql, lineSeparator);
		for (int i = 0; i < temp.length; i++)
			cmd.add(temp[i]);

		String[] d_temp = new String[cmd.size()];
		cmd.toArray(d_temp);

		SqlUpdater.executeScript(d_temp);
	}

	// 执行列表条目更新
	private static void executeListItemUpdate(String listId, TableRelationInfo table_relation_info, boolean is_main_table, String listIds, String[] quoteTables, TableDefinition listTable) throws Exception {
		ArrayList cmd = new ArrayList();
		// 先更新相应的业务表和列关系
		String sql = "";

		if (quoteTables.length < 1)
		{
			return;
		}
		// 每个关联表使行号倍数放大100倍
		long nFlag = 1;
		for (int i = 0; i < quoteTables.length; i++)
		{
			nFlag = nFlag * 100;
		}

		if (is_main_table)
		{
			// Issued only when is_main_table is true; table_name is matched against listId.
			sql = "update xt_list_item set is_required_sum = '0' where table_name = '" + listId + "' " + "and list_id = '" + listIds + "'";
			cmd.add(sql);
		}
		// 检查列表是否已包含该表
		boolean newColumn = true;
		for (int i = 0; i < quoteTables.length; i++)
		{
			if (quoteTables[i].equalsIgnoreCase(listTable.tableName))
				newColumn = false;
		}
		// 更新关联
		if (newColumn)
		{
			cmd.add("update xt_list set table_names = table_names + '," + listTable.tableName + "' where id = '" + listIds + "' ");
		}
		sql = "delete from xt_table_relation where main_table_name ='" + listId + "' and sub_table_name='" + listTable.tableName + "'";
		cmd.add(sql);

		sql = sql + " insert into xt_table_relation (id,main_table_name , main_col_name,  sub_table_name, sub_table_col_name , main_name_col_name ,main_delete_control) values ('" + listId + "_" + listTable.tableName + "','" + listId + "' , '" + table_relation_info.relationColumn + "',  '" + listTable.tableName + "', 'id' , '' ,'0'   )";

		cmd.add(sql);
		String tableRelation = listIds + "_" + listTable.tableName;

		cmd.add("   delete from xt_list_keyword_item where list_id =  '" + listIds + "' and id like '" + tableRelation + "%'" + lineSeparator);
		for (int i = 0; i < listTable.fields.size(); i++)
		{
			if (((TableDefine) listTable.fields.get(i)).isListKeywordItem.equalsIgnoreCase("1"))
			{
				sql = "insert into xt_list_keyword_item ( id,list_id,table_name,table_col_name ) values ( '" + tableRelation + "_" + ((TableDefine) listTable.fields.get(i)).columnName + "','" + listIds + "','" + listTable.tableName + "','" + ((TableDefine) listTable.fields.get(i)).columnName + "' )" + lineSeparator;
				cmd.add(sql);
			};
		}

		// 数据过滤项
		sql = buildFilterItemSql(listTable, listIds, tableRelation);
		String[] temp = WebUtil.splitTrimmed(sql, lineSeparator);
		for (int i = 0; i < temp.length; i++)
			cmd.add(temp[i]);

		// 构建列表条目
		sql = buildListItemSql(listIds, tableRelation, nFlag, table_relation_info, listTable);
		temp = WebUtil.splitTrimmed(sql, lineSeparator);
		for (int i = 0; i < temp.length; i++)
			cmd.add(temp[i]);

		// 构建关联统计信息SQL
		sql = buildCountGroupSql(listId, table_relation_info, listTable, null);

		temp = WebUtil.splitTrimmed(sql, lineSeparator);
		for (int i = 0; i < temp.length; i++)
			cmd.add(temp[i]);
		String[] d_temp = new String[cmd.size()];
		cmd.toArray(d_temp);

		SqlUpdater.executeScript(d_temp);
	}

	// 构建过滤项SQL
	private static String buildFilterItemSql(TableDefinition listTable, String listId, String tableRelation) throws Exception {
		String sql = null;
		sql = "   delete from xt_list_filter_item where list_id =  '" + listId + "' and id like '" + tableRelation + "%'" + lineSeparator;
		String[] define_row_index_table_define = null;
		define_row_index_table_define = (SqlQuery.queryRows("select max(row_index)/100 from xt_list_filter_item where list_id = '" + listId + "'   and row_index<20000"));
		int word_index = 1;
		if ((define_row_index_table_define != null) && (define_row_index_table_define.length > 0))
		{
			word_index = WebUtil.parseIntSafe(define_row_index_table_define[0]) + 1;
		}
		for (int i = 0; i < listTable.fields.size(); i++)
		{
			TableDefine field = (TableDefine) listTable.fields.get(i);

			// Hidden fields and fields with bdxmlx "080" get no filter row.
			if (field.isHidden.equalsIgnoreCase("1") || field.bdxmlx.equalsIgnoreCase("080"))
			{
				continue;
			}
			String fieldClass = field.columnType;
			// Option sources 001, 002 and 003 get a popup filter (win_xt_yh, value index
			// "id,name"); any other field stores its option source id instead.
			if ((field.itemOptionSourceId.equalsIgnoreCase("001")) || (field.itemOptionSourceId.equalsIgnoreCase("002")) || (field.itemOptionSourceId.equalsIgnoreCase("003")))
			{
				// Filter ids join tableRelation and the column name without an underscore, unlike
				// keyword and list item ids.
				sql = sql + "   insert into xt_list_filter_item ( id,list_id,row_index,item_name,table_name,table_col_name,item_title,item_date_format,item_popup_item_name,item_popup_value_index,item_option_id,item_popup_id)" + "values ( '" + tableRelation + field.columnName + "','" + listId + "'," + Integer.toString(word_index * 100) + ",'" + field.columnName + "','" + listTable.tableName + "','" + field.columnName + "','" + "[" + WebUtil.escapeSqlQuote(listTable.displayName) + "]" + field.displayName + "','" + fieldClass + "'," + "'" + field.columnName + "','id,name','','win_xt_yh')" + lineSeparator;
				word_index++;
			}
			else {
				sql = sql + "   insert into xt_list_filter_item ( id,list_id,row_index,item_name,table_name,table_col_name,item_title,item_date_format,item_popup_item_name,item_popup_value_index,item_option_id,item_popup_id)" + "values ( '" + tableRelation + field.columnName + "','" + listId + "'," + Integer.toString(word_index * 100) + ",'" + field.columnName + "','" + listTable.tableName + "','" + field.columnName + "','" + "[" + WebUtil.escapeSqlQuote(listTable.displayName) + "]" + field.displayName + "','" + fieldClass + "'," + "'','','" + field.itemOptionSourceId + "','')" + lineSeparator;
				word_index++;
			}
		}
		return sql;
	}

	// 删除并生成列表条目
	private static String buildListItemSql(String listId, String tableRelation, long nFlag, TableRelationInfo table_relation_info, TableDefinition listTable) throws Exception {
		String sql;
		// 构建列表条目
		sql = null;
		sql = "   delete from xt_list_item where list_id =  '" + listId + "' and id like '" + tableRelation + "%'" + lineSeparator;
		for (int i = 0; i < listTable.fields.size(); i++)
		{
			TableDefine field = (TableDefine) listTable.fields.get(i);

			// Column ssbm never gets a list item.
			if (field.columnName.equalsIgnoreCase("ssbm"))
			{
				continue;

			}

			// A field without an option source is kept only when it is one of the relation's
			// columns.
			if ((WebUtil.isBlank(field.itemOptionSourceId)) && (!containsColumn(table_relation_info, field.columnName)))
			{
				continue;
			}

			// row_index is (i+1)*10*nFlag, using the field's position, so skipped fields leave
			// gaps; with nFlag 100 and i = 2 it is 3000. The value is capped at Integer.MAX_VALUE.
			String rowIndex = Long.toString(Math.min(i * 10 * nFlag + 10 * nFlag, Integer.MAX_VALUE));

			// -- create record for list item
			String itemType = "020";
			if (field.columnType.equalsIgnoreCase("3"))
				itemType = "130";
			if (field.columnType.equalsIgnoreCase("4"))
				itemType = "090";

			// A non-blank option source overrides the 020, 130 and 090 type codes with 030.
			if (!WebUtil.isBlank(field.itemOptionSourceId))
				itemType = "030";

			String optionId;
			// The defaultValue markers getuserbm and getuserid map to option ids 000 and 001; any
			// other field uses its own option source.
			if (field.defaultValue.equalsIgnoreCase("getuserbm"))
				optionId = "000";
			else if (field.defaultValue.equalsIgnoreCase("getuserid"))
			{
				optionId = "001";
			}
			else {
				optionId = field.itemOptionSourceId;
			}

			String is_required_sum = "0";
			// Summing is set only for column types 2 or 6 whose isRequiredSum is "1".
			if (((field.columnType.equalsIgnoreCase("2")) || (field.columnType.equalsIgnoreCase("6"))) && (field.isRequiredSum.equalsIgnoreCase("1")))
			{
				is_required_sum = "1";
			}
			sql = sql + "insert into xt_list_item (id,list_id,row_index,item_type,table_name,table_col_name,item_title,is_primary_key,is_hidden,item_option_id,item_data_type,is_required_sum,other_property,decimal_num)" + "values('" + tableRelation + "_" + field.columnName + "'," + "'" + listId + "'," + 
			
			 rowIndex + ",'" + itemType + "','" + listTable.tableName + "','" + field.columnName + "','" + field.displayName + "'," + "'" + field.isPrimary + "','" + field.isHidden + "','" + optionId + "','" + field.columnType + "','" + is_required_sum + "','','" + field.decimalNum + "')" + lineSeparator;
		}

		sql = sql + lineSeparator;

		return sql;
	}

	// 构建表关联统计分组SQL
	private static String buildCountGroupSql(String listId, TableRelationInfo table_relation_info, TableDefinition listTable, String mainTableName) throws Exception {
		String sql = null;
		// 更新count信息
		String cmd = "select id from xt_count where id = '" + listId + "_c_'";
		String[] count_id = SqlQuery.queryRows(cmd);
		if ((count_id != null) && (count_id.length >= 1))
		{
			String temp = "";
			String countId = count_id[0];
			String groupId = countId + listTable.tableName;
			// Columns with a non-empty option source, apart from bdxmlx 031, 051 and 052, come
			// back as flat triples, read three values at a time.
			cmd = "select display_name,colume_name,item_option_source_id from xt_tables_define where table_name = '" + listTable.tableName + "' and item_option_source_id <> '' " + " and  bdxmlx <>'031' and bdxmlx <> '051' and bdxmlx <> '052' ";

			String[] table_defines = SqlQuery.queryRows(cmd);
			temp = temp + "delete from xt_count_group where count_id = '" + countId + "' and id  like '" + groupId + "%'" + lineSeparator;

			for (int i = 0; i < table_defines.length / 3; i++)
			{
				String titile = table_defines[(i * 3)];
				String columnName = table_defines[(i * 3 + 1)];

				if (columnName.equalsIgnoreCase("ssbm"))
					continue;
				String itemOptionSourceId = table_defines[(i * 3 + 2)];
				String tempGroup = groupId + "_g_" + columnName;
				temp = temp + "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)" + "values('" + tempGroup + "','" + countId + "','" + titile + "','" + listTable.tableName + "','" + columnName + "','" + itemOptionSourceId + "')" + lineSeparator;

				// Option source 202 also gets a second group with the suffix "_sf", titled 省份 and
				// using option shengfen.
				if (itemOptionSourceId.equalsIgnoreCase("202"))
				{
					String tempGroupSf = tempGroup + "_sf";
					temp = temp + "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)" + "values('" + tempGroupSf + "','" + countId + "','省份','" + listTable.tableName + "','" + columnName + "','shengfen')" + lineSeparator;
				}
			}

			// When operatorFlag is "1", a ywbm_id group is added, titled with the relation title
			// plus 所属部门 and using option 000.
			if (listTable.operatorFlag.equalsIgnoreCase("1"))
			{
				String columnName = "ywbm_id";
				String itemOptionSourceId = "000";
				String tempGroup = groupId + "_g_" + columnName;
				String titile = table_relation_info.title;
				temp = temp + "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)" + "values('" + tempGroup + "','" + countId + "','" + titile + "所属部门','" + listTable.tableName + "','" + columnName + "','" + itemOptionSourceId + "')" + lineSeparator;
			}

			// Columns flagged sf_tjssfz = '1' come back as pairs in row_index order, each grouped
			// with option countontimeopt.
			cmd = "select display_name,colume_name from xt_tables_define where table_name = '" + listTable.tableName + "'" + " and sf_tjssfz='1'  " + "  order by row_index ";
			table_defines = SqlQuery.queryRows(cmd);
			for (int i = 0; i < table_defines.length / 2; i++)
			{
				String titile = table_defines[(i * 2)];
				String columnName = table_defines[(i * 2 + 1)];

				String itemOptionSourceId = "countontimeopt";
				String tempGroup = groupId + "_g_" + columnName;
				temp = temp + "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)" + "values('" + tempGroup + "','" + countId + "','" + titile + "','" + listTable.tableName + "','" + columnName + "','" + itemOptionSourceId + "')" + lineSeparator;
			}

			// The relation-column group is written only when the relation has an option source;
			// its table_name is listId unless a main table name was passed.
			if (!WebUtil.isBlank(table_relation_info.optionSourceId))
			{
				String columnName = table_relation_info.relationColumn;
				String itemOptionSourceId = table_relation_info.optionSourceId;
				String tempGroup = groupId + "_g_" + columnName;
				String titile = table_relation_info.title;
				if (WebUtil.isBlank(mainTableName))
					temp = temp + "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)" + "values('" + tempGroup + "','" + countId + "','" + titile + "','" + listId + "','" + columnName + "','" + itemOptionSourceId + "')" + lineSeparator;
				else
					temp = temp + "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)" + "values('" + tempGroup + "','" + countId + "','" + titile + "','" + mainTableName + "','" + columnName + "','" + itemOptionSourceId + "')" + lineSeparator;
			}
			sql = temp + lineSeparator;
		}
		else {
			sql = lineSeparator;
		}
		return sql;

	}

	// 更新统计表的分组
	private static void updateCountGroup(String mainTableName, String listId, TableRelationInfo table_relation_info) throws Exception {
		// 更新count信息
		String cmd = "select id from xt_count where id = '" + mainTableName + "_c_'";
		String[] count_id = SqlQuery.queryRows(cmd);
		if ((count_id != null) && (count_id.length >= 1))
		{
			String temp = "";
			String countId = count_id[0];
			String groupId = countId + table_relation_info.tableName;

			temp = temp + "delete from xt_count_group where count_id = '" + countId + "' and id  like '" + groupId + "%'" + lineSeparator;

			if (!WebUtil.isBlank(table_relation_info.optionSourceId))
			{
				String columnName = table_relation_info.relationColumn;
				String itemOptionSourceId = table_relation_info.optionSourceId;
				String tempGroup = groupId + "_g_" + columnName;
				String titile = table_relation_info.title;
				temp = temp + "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)" + "values('" + tempGroup + "','" + countId + "','" + titile + "','" + listId + "','" + columnName + "','" + itemOptionSourceId + "')" + lineSeparator;
			}

			String[] temp2 = WebUtil.splitTrimmed(temp, lineSeparator);

			SqlUpdater.executeScript(temp2);
		};

	}

	// 更新列表表对应的统计分组
	private static void updateCountGroupForTable(String statisticsTableName, TableRelationInfo table_relation_info, TableDefinition listTable) throws Exception {
		// 更新count信息
		String cmd = "select id from xt_count where id = '" + statisticsTableName + "_c_'";
		String[] count_id = SqlQuery.queryRows(cmd);
		if ((count_id != null) && (count_id.length >= 1))
		{
			String temp = "";
			String countId = count_id[0];
			String groupId = countId + listTable.tableName;

			temp = temp + "delete from xt_count_group where count_id = '" + countId + "' and id  like '" + groupId + "%'" + lineSeparator;

			if (!WebUtil.isBlank(table_relation_info.optionSourceId))
			{
				String columnName = table_relation_info.relationColumn;
				String itemOptionSourceId = table_relation_info.optionSourceId;
				String tempGroup = groupId + "_g_" + columnName;
				String titile = table_relation_info.title;
				temp = temp + "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)" + "values('" + tempGroup + "','" + countId + "','" + titile + "','" + statisticsTableName + "','" + columnName + "','" + itemOptionSourceId + "')" + lineSeparator;
			}

			String[] temp2 = WebUtil.splitTrimmed(temp, lineSeparator);

			SqlUpdater.executeScript(temp2);
		}

	}

}
