/*
 * Caches system item definitions read from xt_tables_define_sys in a shared static list, and turns
 * the definitions of one item type into TableDefine entries for a given table. When
 * BillSettings.enabledFlag is "1", the list is loaded once and reused until clear is called;
 * otherwise it is reloaded on every collectItems call. buildDeleteSql always reloads and returns a
 * script that deletes the table and re-inserts every definition. The public methods are
 * synchronized, and loadFromDatabase is reached only through them, so loads and reads of the list
 * do not interleave.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;

import com.lf.lfbase.sql.SqlQuery;

/**
 * 系统项目定义设置缓存
 */
public final class ItemDefineCache {

	/**
	 * Holds SysTableDefine objects in sys_item_type, row_index order; only loadFromDatabase fills
	 * it.
	 */
	private static ArrayList items = new ArrayList();

	/**
	 * Emptying the list makes the next collectItems call with caching on reload from the database.
	 */
	public static synchronized void clear() {
		items.clear();
	}

	/**
	 * 从数据库中加载表格定义
	 */
	private static void loadFromDatabase() throws Exception {
		// The list is cleared first so a reload replaces it instead of appending a second copy.
		items.clear();
		String sql;
		// Exactly 41 columns are selected, and their order must match the positions
		// SysTableDefine.load reads from the record array. Adding or moving a column means
		// changing the 41s below as well.
		sql = " select ";
		sql = sql + "id                     " + "\t        ,";
		sql = sql + "sys_item_type          " + "\t        ,";
		sql = sql + "row_index              " + "\t        ,";
		sql = sql + "colume_name            " + "\t        ,";
		sql = sql + "display_name           " + "\t        ,";
		sql = sql + "colume_type            " + "\t        ,";
		sql = sql + "default_value          " + "\t        ,";
		sql = sql + "is_required            " + "\t        ,";
		sql = sql + "is_unique              " + "\t        ,";
		sql = sql + "is_index               " + "\t        ,";
		sql = sql + "is_primary             " + "\t        ,";
		sql = sql + "is_readonly            " + "\t        ,";
		sql = sql + "is_hidden              " + "\t        ,";
		sql = sql + "item_no_source_id      " + "\t        ,";
		sql = sql + "item_option_source_id  " + "\t        ,";
		sql = sql + "is_qx_bm               " + "\t        ,";
		sql = sql + "is_qx_ry               " + "\t        ,";
		sql = sql + "is_add                 " + "\t        ,";
		sql = sql + "is_update              " + "\t        ,";
		sql = sql + "is_detail              " + "\t        ,";
		sql = sql + "is_list                " + "\t        ,";
		sql = sql + "is_list_keyword_item   " + "\t        ,";
		sql = sql + "is_list_filter         " + "\t        ,";
		sql = sql + "is_list_order          " + "\t        ,";
		sql = sql + "list_order_type        " + "\t        ,";
		sql = sql + "enabled "				  + "\t\t    \t        ,";
		sql = sql + "xtdefaultdefine "		  + "\t    \t        ,";
		sql = sql + "finaldefine            " + "\t        ,";
		sql = sql + "multicolumn_unique     " + "\t        ,";
		sql = sql + "bdxmlx                 " + "\t        ,";
		sql = sql + "datedemo               " + "\t        ,";
		sql = sql + "autokeyword            " + "\t        ,";
		sql = sql + "is_required_sum        " + "\t        ,";
		sql = sql + "upload_main_col_name" + "\t        ,";
		sql = sql + "upload_main_col_title" + "\t        ,";
		sql = sql + "upload_main_col_type" + "\t        ,";
		sql = sql + "decimal_num  "+ "\t\t        ,";
		sql = sql + "item_option_source_name"+ "\t        ,";
		sql = sql + "is_pyzj"		 		+"\t\t\t        ,";
		sql = sql + "is_total_line "		 		+"\t\t        ,";
		sql = sql + "col_line "		 		+"\t\t\t";
		sql = sql + " from xt_tables_define_sys ";
		// This order makes collected items come out grouped by type and sorted by row_index within
		// each type.
		sql = sql + " order by sys_item_type,row_index ";

		// One buffer is refilled for every record before load is called.
		String[] r = new String[41];
		// The result is one flat array, row after row, with 41 values each. For example, 82 values
		// make two records, and a short tail would be dropped by the integer division.
		String[] rows = SqlQuery.queryRows(sql);
		for (int i = 0; i < rows .length / 41; i ++) {
			for (int m = 0; m < 41; m ++) {
				r[m] = rows[i * 41  + m];
			}
			SysTableDefine aItem = new SysTableDefine();
			aItem.load(r);
			items.add(aItem);
		}
	}

	/**
	 * 创建删除后重新插入全部定义的语句
	 */
	public static synchronized String buildDeleteSql()  throws Exception {
		// Forces a fresh load so the script reflects what the database holds now.
		clear();
		loadFromDatabase();

		String s = " \r\n ";
		String sql = "delete from xt_tables_define_sys ";
		for (int i = 0; i < items.size(); i ++) {
			SysTableDefine osm = (SysTableDefine) items.get(i);
			// Each insert follows the delete and is followed by a CRLF, so running the script
			// empties the table and writes the same rows back.
			sql = sql + osm.buildInsertSql() + s;
		}
		return sql;
	}

	/**
	 * 搜集表格项目
	 * @param collection 结果集合
	 * @param overCollection 系统项目类型
	 * @param tableNo 所属表格名称
	 */
	public static synchronized void collectItems(ArrayList collection, String overCollection,String tableNo) throws Exception {
		// Any flag value other than "1" turns caching off and reloads on every call.
		if(!BillSettings.enabledFlag.equalsIgnoreCase("1")){
			loadFromDatabase();
		}else{
			if(items.size() == 0){
				loadFromDatabase();
			}
		}
		for (int i = 0; i < items.size(); i++) {
			SysTableDefine define = (SysTableDefine) items.get(i);
			// Item types are compared ignoring case, and other types are skipped.
			if (!define.itemType.equalsIgnoreCase(overCollection)) {
				continue;
			}

			// Every matching definition becomes a new TableDefine bound to tableNo, with all
			// definition fields copied across.
			TableDefine tableDefine = new  TableDefine();

			tableDefine.defineId = define.recordId;
			tableDefine.tableName = tableNo;

			tableDefine.rowIndex = define.rowIndex;
			tableDefine.columnName = define.columnName;
			tableDefine.displayName = define.displayName;
			tableDefine.columnType = define.columnType;
			tableDefine.defaultValue = define.defaultValue;

			tableDefine.isRequired = define.isRequired;
			tableDefine.isUnique = define.isUnique;
			tableDefine.isIndex = define.isIndex;
			tableDefine.isPrimary = define.isPrimary;
			tableDefine.isReadonly = define.isReadonly;
			tableDefine.isHidden = define.isHidden;

			tableDefine.itemNoSourceId = define.itemNoSourceId;
			tableDefine.itemOptionSourceId = define.itemOptionSourceId;

			tableDefine.isQxBm = define.isQxBm;
			tableDefine.isQxRy = define.isQxRy;

			tableDefine.isAdd = define.isAdd;
			tableDefine.isUpdate = define.isUpdate;
			tableDefine.isDetail = define.isDetail;
			tableDefine.isList = define.isList;
			tableDefine.isListKeywordItem = define.isListKeywordItem;
			tableDefine.isListFilter = define.isListFilter;
			tableDefine.isListOrder = define.isListOrder;

			tableDefine.listOrderType = define.listOrderType;
			
			tableDefine.enabled = define.enabled;
			
			tableDefine.xtDefaultDefine = define.xtDefaultDefine;
			tableDefine.finalDefine = define.finalDefine;

			tableDefine.multicolumnUnique = define.multicolumnUnique;
			
			tableDefine.bdxmlx=define.bdXmlx;
			
			tableDefine.datedemo=define.dateDemo;
			
			tableDefine.autoKeyword=define.autoKeyword;
			
			tableDefine.isRequiredSum=define.isRequiredSum;
			
			tableDefine.uploadMainColName=define.uploadMainColName;
			tableDefine.uploadMainColTitle=define.uploadMainColTitle;
			tableDefine.uploadMainColType=define.uploadMainColType;
			tableDefine.decimalNum=define.decimalNum;
			tableDefine.itemOptionSourceName=define.itemOptionSourceName;
			tableDefine.isPyzj=define.isPyzj;
			tableDefine.isTotalLine=define.isTotalLine;
			tableDefine.colLine=define.colLine;
			// Every entry built here gets ruleFlag "1".
			tableDefine.ruleFlag = "1";

			// The caller's list is appended to, not cleared, so repeated calls accumulate entries.
			collection.add(tableDefine);
		}
	}
}
