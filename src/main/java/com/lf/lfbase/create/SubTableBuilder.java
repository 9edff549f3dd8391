/*
 * Turns the metadata of a child table and its parent table into SQL that adds the child table to
 * the parent's bill screens, and then runs that SQL. `createSubTable` is the only entry point, and
 * it is synchronized because every step shares the static fields. `prepareSubTable` resets that
 * state, validates the pair and loads the parent's bill templates, and these steps must come
 * before the area, template, area-item and relation builders that read the loaded ids. Cleanup
 * statements collect in `sqlScript`, while inserts and updates are stored in `sqlBatch` under
 * their row ids. `createSubTable` then executes them in a fixed order, followed by the child
 * table's own create script, permission updates and, unless configured off, the parent's count
 * list.
 */
package com.lf.lfbase.create;

import com.lf.lfbase.common.FilterGroupMatcher;
import com.lf.lfbase.common.LowerCaseMap;
import com.lf.lfbase.common.SystemPreference;
import com.lf.lfbase.common.TableDefine;
import com.lf.lfbase.common.TableDefinition;
import com.lf.lfbase.common.TableMetaUtil;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

import java.util.ArrayList;

/**
 * 根据主表信息，生成子表信息。
 */

public final class SubTableBuilder {
	/**
	 * Maps a row id (bill id, area row id or relation id) or `addBillAreaItemKey` to the SQL text
	 * for that row. `createSubTable` reads it back key by key, so the key used to store an entry
	 * must equal the field it is later looked up with.
	 */
	private static LowerCaseMap sqlBatch = new LowerCaseMap();

	// 生成the Sql 语句
	private static String sqlScript = "";

	// 换行符
	private static String newline = "\r\n";

	// 定义的主类，表示将要生成的表
	private static TableDefinition tableInfo;

	// 主表的单据编号
	private static String mainBillId = "";

	// 主表的 编单修改界面的 单据编号
	private static String updateBillId = "";

	// 主表的 编单查看界面的 单据编号
	private static String detailBillId = "";

	// 主表的打印界面的编号
	private static String printBillId = "";

	// 主表的单据模板
	private static String mainBillTemplate = "";

	/**
	 * Template of the parent's edit bill (bill type 2).
	 */
	private static String updateBillTemplate = "";

	// 主表查看界面的 单据模板
	private static String detailBillTemplate = "";

	/**
	 * Template of the parent's print bill (bill type 4).
	 */
	private static String printBillTemplate = "";

	// 子表区域的ID编号
	private static String subAreaId = "";

	// 子表在 增加编单中 的编号
	private static String addSubAreaId = "";

	// 子表在 编单修改界面的 编号
	private static String updateSubAreaId = "";

	// 子表在 编单查看界面的 编号
	private static String detailSubAreaId = "";

	// 子表在 打印界面的编号
	private static String printSubAreaId = "";

	// 编出子表中区域条目的编号 赋值为 addBillAreaItem
	private static String addBillAreaItemKey = "addBillAreaItem";

	// 表关系记录的编号
	private static String billKey = "";

	// 是否需要自动生成主键
	private static boolean needsGeneratedKey = true;

	// 主键的字段
	private static String primaryKeyColumn = "id";

	// the loopup-key of the table
	private static String bindingKey;

	/**
	 * 准备子表的基本信息，收集生成子表所需要的各种信息,
	 */
	private static void prepareSubTable(String subTable, String mainTable, java.lang.String foreignKeyColShow)
			throws java.lang.Exception {
		// 将产生的Sql脚本清空
		sqlScript = "";
		// These fields are static and outlive each call, so they must be reset before a new child
		// table is prepared.
		sqlBatch.clear();
		needsGeneratedKey = true;
		primaryKeyColumn = "id";

		// 设置BindingKey
		bindingKey = mainTable + "_" + subTable;
		// 从xt_table_define表中获取子表生成的信息
		tableInfo = TableMetaUtil.getTableInfo (	subTable		);

		//判断主子表配置的合法性
		validateTables (	subTable, mainTable, foreignKeyColShow		);

		// 判断主键是否为 ID
		boolean isIdTypeIsId = false;
		// The first field flagged primary supplies the key column and ends the loop. Otherwise the
		// loop records whether any column is literally named id. For example, fields (id, name)
		// with no primary flag leave `needsGeneratedKey` true and `isIdTypeIsId` true, which
		// triggers the exception below.
		for (int i = 0; i < tableInfo.fields.size(); i++) {
			TableDefine cif = (TableDefine) tableInfo.fields.get(i);
			if (cif.isPrimary.equalsIgnoreCase("1")) {
				needsGeneratedKey = false;
				primaryKeyColumn = cif.columnName;
				break;
			}
			if (cif.columnName.equalsIgnoreCase("id")) {
				isIdTypeIsId = true;
			}
		}
		// A generated key would be named id, so an unflagged table that already has an id column
		// is rejected.
		if (needsGeneratedKey && isIdTypeIsId) {
			throw new Exception("主键需要自动生成，但是ID已经被占用!");
		}

		// Requires at least one view bill (type 3) whose area of type 0 is bound to the parent
		// table, before any SQL is built.
		String sqlAll = "select id,bill_template,bill_type from xt_bills where id in(select bill_id from xt_bill_area  where table_name = '"
				+ escapeSql(mainTable) + "' and area_type = '0')" + "and bill_type in ('" + "3" + "')";
		String[] bills = SqlQuery.queryRows(sqlAll);
		if (bills == null || bills.length < 1) {
			throw new Exception("主表的模板没有创建，不能建立子表的模板");
		}
		// 取得主的编单模板和编单区域主键编码
		// 和 打印模板编号
		loadBillTemplates (	mainTable		);

		// 编出子表区域
		addSubAreas (	foreignKeyColShow		);

		// 更新编单界面，重置网页代码
		updateBillTemplates ();

		// 编出子表中区域条目
		buildBillAreaItemSql (	foreignKeyColShow		);

		// 表关系
		saveTableRelation (	subTable, mainTable, foreignKeyColShow		);
	}

	/**
	 * 生成表关系信息
	 */
	private static void saveTableRelation(String subTable, String mainTable, java.lang.String foreignKeyColShow)
			throws java.lang.Exception {
		// The relation row id reuses `bindingKey`. For example, parent order with child order_line
		// gives order_order_line.
		billKey = bindingKey;
		String billKeyShow = billKey;

		//---主表与子表的关系表中;
		sqlScript = sqlScript + "   delete  from xt_table_relation where main_table_name='" + escapeSql(mainTable)
				+ "' and sub_table_name ='" + escapeSql(subTable) + "' " + newline;
		//向 主表的关系中，添加数据
		TableDefinition mainTableInfo = TableMetaUtil.getTableInfo (	mainTable		);
		// Stays empty when the parent table defines no name column.
		String mainNameShowString = "";
		if (!WebUtil.isBlank(mainTableInfo.nameColumn)) {
			mainNameShowString = mainTableInfo.nameColumn;
		}
		String sqlStr = "";
		// The relation links the parent's primary column, which is blank if none is flagged, to
		// the child's foreign-key column. It sets `main_delete_control` to '1'.
		sqlStr = sqlStr + " insert into xt_table_relation (id,main_table_name , main_col_name,  sub_table_name, sub_table_col_name  ,main_delete_control,main_name_col_name) values ";
		sqlStr = sqlStr + "('" + escapeSql(billKey) + "','" + escapeSql(mainTable) + "' , '" + escapeSql(getPrimaryColumn (	mainTable		)) + "',  ";
		sqlStr = sqlStr + "'" + escapeSql(subTable) + "', '" + escapeSql(foreignKeyColShow) + "'  ,'1'";
		sqlStr = sqlStr + ",'" + escapeSql(mainNameShowString) + "'";
		sqlStr = sqlStr + "   )";

		sqlStr = sqlStr + newline;
		sqlStr = sqlStr + newline;
		sqlStr = sqlStr + newline;

		// Stored under `billKey` so that `createSubTable` can find it after the bill and area
		// entries.
		sqlBatch.putIgnoreCase(billKeyShow,sqlStr);
	}

	/**
	 * 检查主子表的名称和外键配置是否正确
	 */
	private static void validateTables(String subTable, String mainTable, java.lang.String foreignKeyColShow)
			throws java.lang.Exception {
		// 检测主子表是否已经建立。这样的子表,不能,制作
		String sqlTemp = "select id from xt_tables where table_name = '" + escapeSql(subTable) + "' or table_name = '"
				+ escapeSql(mainTable) + "'";
		// The query matches either name, so exactly two rows are needed. The check fails when
		// either table is missing, when both names are the same, or when a name is registered
		// twice.
		String tables[] = SqlQuery.queryRows(sqlTemp);
		if (tables == null || tables.length != 2) {
			throw new Exception("主表或子表的名称不正确！");
		}

		// 检测主子表的关系是否正确
		sqlTemp = "select id from xt_tables_define where table_name = '" + escapeSql(subTable) + "' and colume_name = '"
				+ escapeSql(foreignKeyColShow) + "'";
		// The foreign-key column must exist exactly once in the child table's column definitions.
		String tableDefines[] = SqlQuery.queryRows(sqlTemp);
		if (tableDefines == null || tableDefines.length != 1) {
			throw new Exception("表的外键不正确！");
		}

		return;
	}

	/**
	 * 在主表各单据模板中加入子表区域控件
	 */
	private static void updateBillTemplates() throws java.lang.Exception {
		// The control is a text input named `control_subarea_` plus `subAreaId`, for example
		// `control_subarea_sub_order_order_line`, and it is appended to the end of each template.
		String controlTag = "    <input type=\"text\" name=\"control_subarea_" + subAreaId
				+ "\"  value=\"" + "**[子表]：" + tableInfo.displayName + "**\" >  " + newline;
		String tempStr = "";

		String subControlName = "control_subarea_" + subAreaId;

		// 修改主表的编单模板
		if (!WebUtil.isBlank(mainBillId) && (mainBillTemplate.indexOf(subControlName) < 0)) {
			tempStr = "" + "";
			tempStr = tempStr + "update xt_bills set bill_template ='" + escapeSql(mainBillTemplate) + "' ";
			tempStr = tempStr + "where id = '" + mainBillId + "'";
			tempStr = tempStr + newline;
			tempStr = tempStr + newline;
			tempStr = tempStr + newline;
			// This statement writes the template's current text back and is put in front of
			// `sqlScript`. The version with the control appended is stored in `sqlBatch` under the
			// bill id and runs later.
			sqlScript = tempStr + sqlScript;
			tempStr = "";
			tempStr = tempStr + "update xt_bills set bill_template ='" + escapeSql(mainBillTemplate + controlTag) + "' ";
			tempStr = tempStr + "where id = '" + mainBillId + "'";
			tempStr = tempStr + newline;
			sqlBatch.putIgnoreCase(mainBillId,tempStr);
		}

		//修改编单的编单模板
		if (!WebUtil.isBlank(updateBillId) && (updateBillTemplate.indexOf(subControlName) < 0)) {
			tempStr = "";
			tempStr = tempStr + "update xt_bills set bill_template ='" + escapeSql(updateBillTemplate) + "' ";
			tempStr = tempStr + "where id = '" + updateBillId + "'";
			tempStr = tempStr + newline;
			tempStr = tempStr + newline;
			tempStr = tempStr + newline;
			sqlScript = tempStr + sqlScript;
			tempStr = "";
			tempStr = tempStr + "update xt_bills set bill_template ='" + escapeSql(updateBillTemplate + controlTag) + "' ";
			tempStr = tempStr + "where id = '" + updateBillId + "'";
			tempStr = tempStr + newline;
			sqlBatch.putIgnoreCase(updateBillId,tempStr);
		}

		//修改查看界面的单据模板
		if (!WebUtil.isBlank(detailBillId) && (detailBillTemplate.indexOf(subControlName) < 0)) {
			tempStr = "";
			tempStr = tempStr + "update xt_bills set bill_template ='" + escapeSql(detailBillTemplate) + "' ";
			tempStr = tempStr + "where id = '" + detailBillId + "'";
			tempStr = tempStr + newline;
			tempStr = tempStr + newline;
			tempStr = tempStr + newline;
			sqlScript = tempStr + sqlScript;
			tempStr = "";
			tempStr = tempStr + "update xt_bills set bill_template ='" + escapeSql(detailBillTemplate + controlTag) + "' ";
			tempStr = tempStr + "where id = '" + detailBillId + "'";
			tempStr = tempStr + newline;
			sqlBatch.putIgnoreCase(detailBillId,tempStr);
		}

		//修改打印界面的单据模板
		if (!WebUtil.isBlank(printBillId) && (printBillTemplate.indexOf(subControlName) < 0)) {
			tempStr = "";
			tempStr = tempStr + "update xt_bills set bill_template ='" + escapeSql(printBillTemplate) + "' ";
			tempStr = tempStr + "where id = '" + printBillId + "'";
			tempStr = tempStr + newline;
			tempStr = tempStr + newline;
			tempStr = tempStr + newline;
			sqlScript = tempStr + sqlScript;
			tempStr = "";
			tempStr = tempStr + "update xt_bills set bill_template ='" + escapeSql(printBillTemplate + controlTag) + "' ";
			tempStr = tempStr + "where id = '" + printBillId + "'";
			tempStr = tempStr + newline;
			sqlBatch.putIgnoreCase(printBillId,tempStr);
		}
	}

	/**
	 * 取得主表各单据的编号和单据模板
	 */
	private static void loadBillTemplates(String mainTable) throws java.lang.Exception {

		// Bill types 1 to 4 are the add, edit, view and print screens, matching the fields above.
		String sqlAll = "select id,bill_template,bill_type from xt_bills where id in(select bill_id from xt_bill_area  where table_name = '"
				+ escapeSql(mainTable)
				+ "' and area_type = '0')"
				+ "and bill_type in ('"
				+ "1"
				+ "','"
				+ "2"
				+ "','"
				+ "3"
				+ "','" + "4" + "')";

		// All ids and templates are cleared first, so a bill type the parent lacks stays blank and
		// its steps are skipped later.
		mainBillId = "";
		updateBillId = "";
		detailBillId = "";
		printBillId = "";
		mainBillTemplate = "";
		updateBillTemplate = "";
		detailBillTemplate = "";
		printBillTemplate = "";

		String[] bills = SqlQuery.queryRows(sqlAll);

		// 取得主的编单模板和编单区域主键编码
		for (int i = 0; (bills != null) && (i < bills.length / 3); i++) {
			if (bills[i * 3 + 2].equalsIgnoreCase("1")) {
				mainBillId = bills[i * 3];
				mainBillTemplate = bills[i * 3 + 1];
			}
			if (bills[i * 3 + 2].equalsIgnoreCase("2")) {
				updateBillId = bills[i * 3];
				updateBillTemplate = bills[i * 3 + 1];
			}
			if (bills[i * 3 + 2].equalsIgnoreCase("3")
					&& bills[i * 3].equalsIgnoreCase(mainTable + "_detailBill")) {
				detailBillId = bills[i * 3];
				detailBillTemplate = bills[i * 3 + 1];
			}
			if (bills[i * 3 + 2].equalsIgnoreCase("4")) {
				printBillId = bills[i * 3];
				printBillTemplate = bills[i * 3 + 1];
			}
		}
	}

	/**
	 * 编出子表区域
	 */
	private static void addSubAreas(String fkColName) throws java.lang.Exception {
		// Every area row shares `area_id` `subAreaId`, for example `sub_order_order_line`, but
		// each row gets its own row id, for example `order_order_line_addSubArea`. `addSubAreaId`
		// is set even when there is no add bill, while the other three ids are set only when their
		// bill exists.
		subAreaId = "sub_" + bindingKey;
		addSubAreaId = bindingKey + "_addSubArea";
		String addSubAreaIdShow = addSubAreaId;
		if (!WebUtil.isBlank(mainBillId)) {
			// The old area row is deleted in the cleanup script, and its insert is kept in
			// `sqlBatch` under the same row id. `area_type` '1' is used for child areas, while the
			// parent area is type '0'.
			sqlScript = sqlScript + "   delete  from xt_bill_area where id =  '" + escapeSql(addSubAreaIdShow) + "'";
			sqlScript = sqlScript + newline;
			String tempStr = "";
			tempStr = tempStr
					+ "   insert xt_bill_area (id,bill_id,area_id,area_name,area_type,table_name,pk_table_col_name,fk_table_col_name,other_property)";
			tempStr = tempStr + " values('" + escapeSql(addSubAreaId) + "','" + mainBillId + "','" + escapeSql(subAreaId) + "','"
					+ escapeSql(tableInfo.displayName) + "','1','" + tableInfo.tableName + "','" + primaryKeyColumn + "','"
					+ escapeSql(fkColName) + "','width=\"100%\"')";
			tempStr = tempStr + newline;
			tempStr = tempStr + newline;
			tempStr = tempStr + newline;

			sqlBatch.putIgnoreCase(addSubAreaIdShow,tempStr);
		}

		// Same steps as the add screen, for the edit bill.
		if (!WebUtil.isBlank(updateBillId)) {
			updateSubAreaId = bindingKey + "_updateSubArea";
			String updateSubItemShow = updateSubAreaId;
			sqlScript = sqlScript + "   delete  from xt_bill_area where id =  '" + escapeSql(updateSubItemShow) + "'";
			sqlScript = sqlScript + newline;
			String tempStr = "";
			tempStr = tempStr
					+ "   insert xt_bill_area (id,bill_id,area_id,area_name,area_type,table_name,pk_table_col_name,fk_table_col_name,other_property)";
			tempStr = tempStr + " values('" + escapeSql(updateSubAreaId) + "','" + updateBillId + "','" + escapeSql(subAreaId) + "','"
					+ escapeSql(tableInfo.displayName) + "','1','" + tableInfo.tableName + "','" + primaryKeyColumn + "','"
					+ escapeSql(fkColName) + "','width=\"100%\"')";
			tempStr = tempStr + newline;
			tempStr = tempStr + newline;
			tempStr = tempStr + newline;
			sqlBatch.putIgnoreCase(updateSubItemShow,tempStr);
		}

		// Same steps for the view bill.
		if (!WebUtil.isBlank(detailBillId)) {
			detailSubAreaId = bindingKey + "_detailSubArea";
			String detailSubAreaShow = detailSubAreaId;
			sqlScript = sqlScript + "   delete  from xt_bill_area where id =  '" + escapeSql(detailSubAreaShow) + "'";
			sqlScript = sqlScript + newline;
			String tempStr = "";
			tempStr = tempStr
					+ "   insert xt_bill_area (id,bill_id,area_id,area_name,area_type,table_name,pk_table_col_name,fk_table_col_name,other_property)";
			tempStr = tempStr + " values('" + escapeSql(detailSubAreaId) + "','" + detailBillId + "','" + escapeSql(subAreaId) + "','"
					+ escapeSql(tableInfo.displayName) + "','1','" + tableInfo.tableName + "','" + primaryKeyColumn + "','"
					+ escapeSql(fkColName) + "','width=\"100%\"')";
			tempStr = tempStr + newline;
			tempStr = tempStr + newline;
			tempStr = tempStr + newline;
			sqlBatch.putIgnoreCase(detailSubAreaShow,tempStr);
		}

		// Same steps for the print bill.
		if (!WebUtil.isBlank(printBillId)) {
			printSubAreaId = bindingKey + "_printSubArea";
			String printSubAreaShow = printSubAreaId;
			sqlScript = sqlScript + "   delete  from xt_bill_area where id =  '" + escapeSql(printSubAreaShow) + "'";
			sqlScript = sqlScript + newline;
			String tempStr = "";
			tempStr = tempStr
					+ "   insert xt_bill_area (id,bill_id,area_id,area_name,area_type,table_name,pk_table_col_name,fk_table_col_name,other_property)";
			tempStr = tempStr + " values('" + escapeSql(printSubAreaId) + "','" + printBillId + "','" + escapeSql(subAreaId) + "','"
					+ escapeSql(tableInfo.displayName) + "','1','" + tableInfo.tableName + "','" + primaryKeyColumn + "','"
					+ escapeSql(fkColName) + "','width=\"100%\"')";
			tempStr = tempStr + newline;
			tempStr = tempStr + newline;
			tempStr = tempStr + newline;
			sqlBatch.putIgnoreCase(printSubAreaShow,tempStr);
		}
	}

	/**
	 * 子表未列在 not_creat_sub_to_main_list_and_count 配置中时，才创建统计和列表
	 */
	private static boolean shouldCreateCountList(String tn) throws Exception {
		// The preference is a comma-separated list of table names. Entries are trimmed and
		// compared ignoring case, and any match turns off the count list for that child.
		String value=SystemPreference.getPreference("not_creat_sub_to_main_list_and_count");
		String vs[]=WebUtil.splitTrimmed(value, ",");
		for(int i=0;i<vs.length;i++){
			if(vs[i].equalsIgnoreCase(tn)){
				return false;
			}
		}
		return true;
	}
	/**
	 * 开始创建子表
	 */
	public static synchronized void createSubTable(String subTable, String mainTable, java.lang.String foreignKeyColShow)
			throws java.lang.Exception {
		// Builds the parent's count list first when it is enabled and the
		// `<parent>_for_count_List` row is missing.
		boolean isCountTable =shouldCreateCountList(subTable.trim());
		// Only whether rows come back matters here, not their content.
		String[] tmpCounts = SqlQuery.queryRows ( "select id from xt_list where id = '" + escapeSql(mainTable) + "_for_count_List'"
		) ;
		//当统计列表不存在时 则执行下面相关代码,主要对统计列表打造
		if (isCountTable&&
				(tmpCounts == null || tmpCounts.length == 0 ) ) {
			//根据主表,查询主表列表表单id
			String[] listModuIds = SqlQuery . queryRows ( "select substring (id,1,len(id)-3),* from xt_menu_tree where modul_id = '" + escapeSql(mainTable) + "_listModul" + "'"
			) ;
			//如果查询不到结果则提示 主表的创建信息在菜单上不存在
			if ( listModuIds == null || listModuIds . length == 0  ) {
				throw new Exception ( " 主表的创建信息在菜单上不存在! "  ) ;
			} else {
				String moduleId = listModuIds [0] ;
				BillScriptGenerator rlm = new BillScriptGenerator ();
				//根据主表创建关联表
				rlm . generateListScripts (	mainTable, moduleId, false		) ;
				ListTableSqlBuilder . rebuildListTablesFor (	mainTable		) ;
			}
		}
		//构造建立子表信息 SQL
		prepareSubTable (	subTable, mainTable, foreignKeyColShow		) ;
		// 向数据库中执行 生成的sql 语句
		String myStatements = "";
		ArrayList myList = new ArrayList();
		// The cleanup script goes first as a single string that may hold several CRLF-separated
		// statements. Its deletes and template rewrites must run before the inserts that reuse the
		// same ids.
		myStatements = sqlScript;
		myList.add(myStatements);
		String tempValue = "";

		// Each lookup adds only non-blank entries, so screens the parent lacks add nothing. The
		// order is template updates, then area rows, then the relation.
		tempValue = (String) sqlBatch.getIgnoreCase(mainBillId);
		if (!WebUtil.isBlank(tempValue)) {

			myList.add(tempValue);
		}
		tempValue = (String) sqlBatch.getIgnoreCase(updateBillId);
		if (!WebUtil.isBlank(tempValue)) {
			myList.add(tempValue);
		}
		
		tempValue = (String) sqlBatch.getIgnoreCase (	detailBillId		) ;
		if ( !WebUtil.isBlank ( tempValue ) ) {
			myList.add (	tempValue		) ;
		}
		tempValue = (String) sqlBatch.getIgnoreCase (	printBillId		) ;
		if ( !WebUtil.isBlank ( tempValue ) ) {
			myList.add (	tempValue		) ;
		}   
		tempValue = (String) sqlBatch.getIgnoreCase(addSubAreaId);
		if (!WebUtil.isBlank(tempValue)) {
			myList.add(tempValue);
		}
		tempValue = (String) sqlBatch.getIgnoreCase(updateSubAreaId);
		if (!WebUtil.isBlank(tempValue)) {
			myList.add(tempValue);
		}

		tempValue = (String) sqlBatch.getIgnoreCase(detailSubAreaId);
		if (!WebUtil.isBlank(tempValue)) {
			myList.add(tempValue);
		}

		tempValue = (String) sqlBatch.getIgnoreCase(printSubAreaId);
		if (!WebUtil.isBlank(tempValue)) {
			myList.add(tempValue);
		}

		tempValue = (String) sqlBatch.getIgnoreCase(billKey);
		if (!WebUtil.isBlank(tempValue)) {
			myList.add(tempValue);
		}

		// Area items were stored as one CRLF-joined text and are split here into one statement per
		// line.
		tempValue = (String) sqlBatch.getIgnoreCase(addBillAreaItemKey);
		String tempValueArr[] = WebUtil.splitTrimmed(tempValue,newline);
		for (int i = 0; i < tempValueArr.length; i++) {
			myList.add(tempValueArr[i]);
		}

		// The child table's own create script runs last.
		String s = tableInfo.buildScript();

		myList.add(s);

		String stm[] = new String[myList.size()];

		myList.toArray(stm);
		// Each statement runs on its own. A failure is only printed and the loop continues, so
		// later statements still run.
		for (int i = 0; i < stm.length; i++) {
			try {
				SqlUpdater.executeUpdate(stm[i]);
			} catch (java.lang.Exception e) {
				e.printStackTrace();
			}
		}
		// Runs after the SQL, when the child's tables and areas are in place.
		FilterGroupMatcher.updatePermissions (	mainTable, subTable		) ;
		//按照预配置信息来,根据需要看是否创建子表统计和列表
		if(isCountTable){
			//更新统计列表
			updateCountList (	mainTable		);
			BillScriptGenerator.refreshListDefaults(mainTable);
			ListTableSqlBuilder.rebuildRelationForColumn(mainTable,subTable);
			ListTableSqlBuilder.rebuildRelationForList(mainTable,subTable);
		}
		
	}

	/**
	 * 更新主表的统计列表，加入子表的字段
	 */
	private static void updateCountList(String mainTable) throws java.lang.Exception {
		String listId = "";
		//根据主表的名称 构造查询Sql.查询字段.表名
		String sqlStr = "select id,table_names from xt_list where id = '" + escapeSql(mainTable) + "_for_count_List'";

		//查询统计列表
		String[] optionStr = SqlQuery.queryRows(sqlStr);
		// The result is flattened as (id, `table_names`) for the first row, so index 1 holds the
		// list's current table names.
		if (optionStr != null && optionStr.length >= 1) {
			String listIdStr = optionStr[0];
			listId = listIdStr;
			ArrayList myList = new ArrayList();
			String[] tableNameArr = null;
			tableNameArr = WebUtil.splitTrimmed(optionStr[1],",");
			if (tableNameArr.length < 1) {
				return;
			}
			//根据列表中已有表的数量计算行号的倍数
			long varibaleLoops = 1;
			for (int i = 0; i < tableNameArr.length; i++) {
				varibaleLoops = varibaleLoops * 100;
			}
			//取消主表列表项的合计
			String tempStr = "";
			// Switches off summing on the parent's own items in this list.
			tempStr = tempStr + "update xt_list_item set is_required_sum = '0' where table_name = '" + escapeSql(mainTable)
					+ "' ";
			tempStr = tempStr + "and list_id = '" + listId+ "'";

			myList.add(tempStr);
			tempStr = "";
			//执行sql 更新xt_list表中的表名
			tempStr = "update xt_list set table_names = table_names + '," + tableInfo.tableName + "' where id = '"
					+ listId + "' and table_names not like '%," + tableInfo.tableName + "%'";
			myList.add(tempStr);

			// The key `listId_child` prefixes every keyword, filter and list item id for this
			// child. The `like key%` deletes can therefore clear only this child's earlier rows
			// before inserting them again.
			String key = listId + "_" + tableInfo.tableName;
			//自动为 xt_list_keyword_item 表添加数据
			tempStr = "";
			tempStr = "   delete from xt_list_keyword_item where list_id =  '" + listId + "' and id like '"
					+ key + "%'";
			tempStr = tempStr + newline;
			myList.add(tempStr);
			tempStr = "";
			// Keyword search items are made only for column types 1, 3 and 5 (single-line text,
			// date and list-hidden, per the type legend in `buildBillAreaItemSql`).
			for (int i = 0; i < tableInfo.fields.size(); i++) {
				TableDefine cif = (TableDefine) tableInfo.fields.get(i);
				if (!(cif.columnType.equalsIgnoreCase("1")
						|| cif.columnType.equalsIgnoreCase("3") || cif.columnType
						.equalsIgnoreCase("5"))) {
					continue;
				}
				tempStr = "insert into xt_list_keyword_item ( id,list_id,table_name,table_col_name ) values ( '"
						+ key + "_" + cif.columnName + "','" + listId + "','" + tableInfo.tableName + "','"
						+ cif.columnName + "' )";
				tempStr = tempStr + newline;
				myList.add(tempStr);
			}
			//生成列表过滤条目
			String insertFilterItem = "";

			// Each builder returns CRLF-separated statements, which are split so each becomes its
			// own array entry.
			insertFilterItem = buildFilterItemSql (	listId, key		);

			String tempArr[];
			tempArr = WebUtil.splitTrimmed(insertFilterItem,newline);
			for (int i = 0; i < tempArr.length; i++) {
				myList.add(tempArr[i]);
			}

			String insertItem = "";

			insertItem = buildListItemSql (	listId, key, varibaleLoops		);

			tempArr = WebUtil.splitTrimmed(insertItem,newline);
			for (int i = 0; i < tempArr.length; i++) {
				myList.add(tempArr[i]);
			}
			//更新统计的sql语句
			String updateCount = "";
			updateCount = buildCountSql (	mainTable		);
			tempArr = WebUtil.splitTrimmed(updateCount,newline);
			for (int i = 0; i < tempArr.length; i++) {
				myList.add(tempArr[i]);
			}
			String stm[] = new String[myList.size()];
			myList.toArray(stm);
			//执行更新
			SqlUpdater.executeScript(stm);
			return;
		}
		return;
	}

	/**
	 * 生成子表的统计分组和统计目标的sql
	 */
	private static String buildCountSql(String mainTable) throws java.lang.Exception {
		String sql = "";
		// Without a `<parent>_c_` count row, only a newline is returned, and it adds no
		// statements.
		String s = "select id from xt_count where id = '" + escapeSql(mainTable) + "_c_'";
		//获取count表的id
		String[] optionStr = SqlQuery.queryRows(s);
		if (optionStr == null || optionStr.length < 1) {
			return newline;
		}
		String countId = optionStr[0];
		String tempStr = "";
		//更新统计关联的列表
		tempStr = "update xt_count set list_id = '" + escapeSql(mainTable) + "_for_count_List'" + " where id = '"
				+ countId + "'";
		// This update runs immediately rather than going into the returned script.
		SqlUpdater.executeUpdate(tempStr);
		// The prefix joins the count id and child table name with no separator. The group and
		// target ids below are built from it.
		String prefix = countId + tableInfo.tableName;

		// Group candidates are child columns that have an option source, leaving out three
		// `bdxmlx` values.
		s = "select display_name,colume_name,item_option_source_id from xt_tables_define where table_name = '"
				+ tableInfo.tableName + "' and item_option_source_id <> '' ";

		s = s + " and  bdxmlx <>'031' and bdxmlx <> '051' and bdxmlx <> '052' ";

		optionStr = SqlQuery.queryRows(s);

		// 删除除 commontargenum 以外的统计目标
		tempStr = "delete from xt_count_target where count_id = '" + countId
				+ "' " + "and " + "target_name <> 'commontargenum'";
		tempStr = tempStr + newline;
		sql = sql + tempStr;
		// 删除子表的统计分组
		tempStr = "delete from xt_count_group where count_id = '" + countId + "' " + "and " + "id  like '"
				+ prefix + "%'";
		tempStr = tempStr + newline;
		sql = sql + tempStr;
		//组内的字段
		for (int i = 0; i < optionStr.length / 3; i++) {
			String groupTitle = optionStr[i * 3];
			String columnName = optionStr[i * 3 + 1];
			String optionId = optionStr[i * 3 + 2];
			String groupId = prefix + "_g_" + columnName;

			tempStr = "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)"
					+ "values"
					+ "('"
					+ groupId
					+ "','"
					+ countId
					+ "','"
					+ groupTitle
					+ "','"
					+ tableInfo.tableName + "','" + columnName + "','" + optionId + "')";
			tempStr = tempStr + newline;
			sql = sql + tempStr;
		}
		//统计目标
		s = "select colume_name,display_name,case when colume_type='6' then '###,##0' else '###,##0.00' end,table_name +'.'+colume_name from xt_tables_define where table_name = '"
				+ tableInfo.tableName + "' ";
		s = s + "and (colume_type = '2' or colume_type = '6') and is_required_sum = '1' ";
		optionStr = SqlQuery.queryRows(s);
		for (int i = 0; i < optionStr.length / 4; i++) {
			String columnName = optionStr[i * 4];
			String title = optionStr[i * 4 + 1];
			String filter = optionStr[i * 4 + 2];
			String valueType = optionStr[i * 4 + 3];
			String targetId = prefix + "_t_" + columnName;

			// In the insert, the format pattern goes into `value_type`, `table.column` goes into
			// `count_type`, and `filter` is left empty.
			tempStr = "insert into xt_count_target (id,count_id,target_name,title,value_type,count_type,filter)"

					+ "values " + "('" + targetId + "'," + "'" + countId + "'," + "'" + columnName + "',"
					+ "'" + title + "','" + filter + "','" + valueType + "','" + "')";

			tempStr = tempStr + newline;
			sql = sql + tempStr;
		}
		return sql + newline;
	}

	/**
	 * 生成统计列表的列表条目sql
	 */
	private static String buildListItemSql(String listId, String key, long varibaleLoops)
			throws java.lang.Exception {
		String sql = "";

		String tempStr = "";
		// Clears this child's earlier list items by the key prefix.
		tempStr = "   delete from xt_list_item where list_id =  '" + listId + "' and id like '" + key
				+ "%'";
		tempStr = tempStr + newline;
		sql = sql + tempStr;

		for (int i = 0; i < tableInfo.fields.size(); i++) {
			TableDefine cif = (TableDefine) tableInfo.fields.get(i);
			//主键不加入
			if (cif.isPrimary.equalsIgnoreCase("1")) {
				continue;
			}
			// `row_index` is (i+1)·10·`varibaleLoops`, capped at `Integer.MAX_VALUE`. For example,
			// with one existing table (100) the field at i=2 gets 3000. `i` counts the skipped
			// primary field too, so gaps can appear.
			String rowIndex = Long.toString(Math.min(i * 10 * varibaleLoops + 10 * varibaleLoops, Integer.MAX_VALUE));
			
			// Default is 020, type 3 (date) gives 130, and type 4 (text area) gives 090. An option
			// source overrides all of these with 030.
			String itemType = "020";
			if (cif.columnType.equalsIgnoreCase("3")) {
				itemType = "130";
			}
			if (cif.columnType.equalsIgnoreCase("4")) {
				itemType = "090";
			}
			if (!WebUtil.isBlank(cif.itemOptionSourceId)) {
				itemType = "030";
			}
			

			// The special defaults getuserbm and getuserid map to option ids 000 and 001. Every
			// other field uses its own option source id.
			String defaultValue = "";
			if (cif.defaultValue.equalsIgnoreCase("getuserbm")) {
				defaultValue = "000";
			} else if (cif.defaultValue.equalsIgnoreCase("getuserid")) {
				defaultValue = "001";
			} else {
				defaultValue = cif.itemOptionSourceId;
			}
			

			// Summing stays on only for currency (2) or double (6) columns that request it.
			String isRequiredSumStr="0";
			if((cif.columnType.equalsIgnoreCase("2") || cif.columnType.equalsIgnoreCase("6")) && cif.isRequiredSum.equalsIgnoreCase("1")){
				isRequiredSumStr="1";
			}

			//追加到列表字段中的 字段名
			String itemTitle = cif.displayName;
			// 列表中已有其他表的同名字段时，在显示名字前面加上 子表
			String[] sameColumns = SqlQuery.queryRows("select top 1 id from xt_list_item where list_id = '" + listId
					+ "' and table_col_name = '" + cif.columnName + "' and table_name <> '" + tableInfo.tableName + "'");
			if (sameColumns != null && sameColumns.length > 0) {
				itemTitle = "子表" + itemTitle;
			}

			tempStr = "insert into xt_list_item (id,list_id,row_index,item_type,table_name,table_col_name,item_title"
					+ ",is_primary_key,is_hidden,item_option_id,item_data_type,is_required_sum,other_property,decimal_num)"
					+ "values("
					+ "'"
					+ key
					+ "_"
					+ cif.columnName
					+ "','"
					+ listId
					+ "',"
					+ rowIndex
					+ ",'"
					+ itemType
					+ "'"
					+ ",'"
					+ tableInfo.tableName
					+ "','"
					+ cif.columnName
					+ "','"
					+ itemTitle
					+ "','"
					+ cif.isPrimary
					+ "','"
					+ cif.isHidden
					+ "','"
					+ defaultValue
					+ "','"
					+ cif.columnType + "','" + isRequiredSumStr + "','','" + cif.decimalNum + "')";
			tempStr = tempStr + newline;
			sql = sql + tempStr;
			tempStr = "";

		}
		return sql + newline;
	}

	/**
	 * 生成统计列表的过滤条目sql
	 */
	private static String buildFilterItemSql(String listId, String key) throws java.lang.Exception {
		String sql = "";
		String tempStr = "";
		tempStr = "   delete from xt_list_filter_item where list_id =  '" + listId + "' and id like '"
				+ key + "%'";
		tempStr = tempStr + newline;
		sql = sql + tempStr;
		//检索记录
		String s = "select max(row_index)/100 from xt_list_filter_item where list_id = '" + listId
				+ "'   and row_index<20000";
		//检索 xt_list_filter_item 中行号的最大值
		String[] optionStr = SqlQuery.queryRows(s);
		//取不到则从0开始，取得到则从最大值的下一个开始
		int fBegin = 0;
		if (optionStr != null && (optionStr.length > 0)) {
			fBegin = WebUtil.parseIntSafe(optionStr[0]) + 1;
		}
		for (int j = 0; j < tableInfo.fields.size(); j++) {
			TableDefine cif = (TableDefine) tableInfo.fields.get(j);
			String columnName = cif.columnName;
			String title = cif.displayName;
			String columnType = cif.columnType;

			// Hidden fields and `bdxmlx` 080 fields get no filter.
			if (cif.isHidden.equalsIgnoreCase("1") || cif.bdxmlx.equalsIgnoreCase("080")) {
				continue;
			}

			// Option sources 001, 002 and 003 become a popup filter using `win_xt_yh`, with
			// `id,name` as the value index. Any other field gets a plain filter carrying its
			// option id. Filter ids are the key followed directly by the column name, with no
			// separator.
			if (cif.itemOptionSourceId.equalsIgnoreCase("001")
					|| cif.itemOptionSourceId.equalsIgnoreCase("002")
					|| cif.itemOptionSourceId.equalsIgnoreCase("003")) {
				sql = sql
						+ "   insert into xt_list_filter_item ( id,list_id,row_index,item_name,table_name,table_col_name,item_title"
						+ ",item_date_format,item_popup_item_name,item_popup_value_index,item_option_id,item_popup_id)"
						+ "values ( '" + key + cif.columnName + "','" + listId + "'," + Integer.toString(fBegin * 100)
						+ ",'" + columnName + "','" + tableInfo.tableName + "','" + columnName + "','" + "[" + escapeSql(tableInfo.displayName) + "]"
						+ title + "','" + columnType + "'," + "'" + columnName + "','id,name" + "','','"
						+ "win_xt_yh')" + newline;
			} else {
				sql = sql
						+ "   insert into xt_list_filter_item ( id,list_id,row_index,item_name,table_name,table_col_name,item_title"
						+ ",item_date_format,item_popup_item_name,item_popup_value_index,item_option_id,item_popup_id)"
						+ "values ( '" + key + cif.columnName + "','" + listId + "'," + Integer.toString(fBegin * 100)
						+ ",'" + columnName + "','" + tableInfo.tableName + "','" + columnName + "','" + "[" + escapeSql(tableInfo.displayName) + "]"
						+ title + "','" + columnType + "'," + "'" + "','','" + cif.itemOptionSourceId
						+ "','')" + newline;
			}
			fBegin++;
		}
		return sql;
	}

	/**
	 * 将文本转为 SQL 字符串常量中的内容（单引号成对书写）
	 */
	private static String escapeSql(String value) {
		// Doubles single quotes, so O'Brien becomes O''Brien. A null stays null, and concatenation
		// then writes it as the text null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 获取数据表中的主键字段
	 */
	private static String getPrimaryColumn(String tableName) throws java.lang.Exception {
		// Returns the first column flagged primary, or "" when none is flagged.
		TableDefinition tmpTableInfo=TableMetaUtil.getTableInfo(tableName);
		for (int i = 0; i < tmpTableInfo.fields.size(); i++) {
			if (((TableDefine) tmpTableInfo.fields.get(i)).isPrimary.equalsIgnoreCase("1")) {
				return ((TableDefine) tmpTableInfo.fields.get(i)).columnName;
			}
		}
		return "";
	}

	/**
	 * 编出子表中区域条目
	 */
	private static void buildBillAreaItemSql(String fkColName) throws java.lang.Exception {
		String sql = "";

		String tempStr = "";

		String rowIndex = "";
		// Clears every item of the shared area id. The inserts below go into `sqlBatch` and run
		// after this delete.
		sqlScript = sqlScript + "   delete  from xt_bill_area_item where area_id = '" + escapeSql(subAreaId) + "'"
				+ newline;
		
		for (int i = 0; i < tableInfo.fields.size(); i++) {
			TableDefine cif = (TableDefine) tableInfo.fields.get(i);
			rowIndex = "";
			// The primary key is placed at row 0. Other fields get their list position plus 10, so
			// the fourth field (i=3) gets row 13.
			if(cif.isPrimary.equalsIgnoreCase("1")){
				rowIndex="0";
			}
			else{
				rowIndex = Integer.toString(i +10 );
			}

			// Item types follow the same mapping as `buildListItemSql`. Option-backed items also
			// drop the fixed size attribute.
			String itemType = "020";
			String tempStrout = " size=\"10\" ";
			if (cif.columnType.equalsIgnoreCase("3")) {
				itemType = "130";
			}
			if (cif.columnType.equalsIgnoreCase("4")) {
				itemType = "090";
			}
			if (!WebUtil.isBlank(cif.itemOptionSourceId)) {
				itemType = "030";
				tempStrout = "";// 不允许 自己输入的时候,占一行
			}
			//“1”表示单行文本”，“2”表示“货币格式”，“3”表示“日期文本”，“4”表示“文本区域编辑”，“5”表示“列表隐藏” “6”表示“双精度文本”
			String dateFormate = "01";
	
			if (cif.columnType.equalsIgnoreCase("2")) {
				dateFormate =  "03"; 
			}
			if ( cif.columnType.equalsIgnoreCase("6") ){		
				dateFormate =  "02" ; 
			}
			if (cif.columnType.equalsIgnoreCase("3")) {
				dateFormate =  "04" ; 
			}
			
			String isHidden=cif.isHidden;
			// The foreign-key column is filled from the parent record, so it is hidden, as is any
			// column marked `isAdd` 0.
			if(cif.columnName.equalsIgnoreCase(fkColName) ||
					cif.isAdd.equalsIgnoreCase("0")){
				isHidden="1";
			}
				
			
			tempStr="  insert into xt_bill_area_item ("
					+ "id ,row_index,table_col_name , area_id , item_name , item_title , item_type ,is_hidden , is_readonly , is_required , item_date_format , item_no_source_id ,item_option_source_id, default_value,is_unique,is_required_sum,other_property "+
					",decimal_num,upload_main_col_name , upload_main_col_title,upload_main_col_type"	        +")";
			
			// The item id is `subAreaId` followed directly by the column name, for example
			// `sub_order_order_lineqty`. `other_property` receives the size attribute, or an empty
			// value for option-backed items.
			tempStr = tempStr + "values('" + escapeSql(subAreaId) + cif.columnName  + "','" + rowIndex + "','"
					+ cif.columnName + "','" + escapeSql(subAreaId) + "','" + cif.columnName + "','" + cif.displayName
					+ "','" + itemType + "','" + isHidden + "','" + cif.isReadonly + "','"
					+ cif.isRequired + "','" + dateFormate + "','" + cif.itemNoSourceId + "','"
					+ cif.itemOptionSourceId + "','" + cif.defaultValue 
					+ "','" + cif.isUnique
					+ "','" + cif.isRequiredSum+"','" + tempStrout+ "','"
					+ cif.decimalNum + "','" + cif.uploadMainColName + "','"
					+ cif.uploadMainColTitle + "','" + cif.uploadMainColType + "'"
					+ ")";
			// Each statement ends with CRLF so that `createSubTable` can split them apart again.
			tempStr = tempStr + newline;
			sql = sql + tempStr;
		}
		
		sql = sql + newline;
		sql = sql + newline;
		sql = sql + newline;

		sqlBatch.putIgnoreCase(addBillAreaItemKey,sql);
	}
}
