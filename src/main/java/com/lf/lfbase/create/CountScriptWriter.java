/*
 * Generates SQL scripts that set up a statistics template for one table. The script fills group
 * rows in xt_count_group, target rows in xt_count_target, the xt_count header, an xt_modul entry,
 * an admin permission row in xt_qxz_qx and an xt_menu_tree entry. Both builders read metadata from
 * TableMetaUtil and field settings through SqlQuery, and they collect statements in the static
 * deleteSql and insertSql fields, which each build resets first. Every generated id starts with
 * the static templatePrefix, so the synchronized public methods set it before calling a builder.
 * writeCountScript checks caller-chosen defaults and writes a file, while generateCountSql derives
 * defaults and returns the SQL.
 */
package com.lf.lfbase.create;

import com.lf.lfbase.common.MenuTreeBuilder;
import com.lf.lfbase.common.TableDefine;
import com.lf.lfbase.common.TableDefinition;
import com.lf.lfbase.common.TableMetaUtil;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * 统计脚本生成
 * 
 */
public final class CountScriptWriter {

	/**
	 * Collects delete statements, each ended by lineSeparator; both builders write it, and the
	 * public methods read it after a build.
	 */
	private static String deleteSql = ""; // 删除语句
	/**
	 * Collects insert statements the same way; the public methods emit it after deleteSql.
	 */
	private static String insertSql = ""; // 创建模板的插入语句
	private static String lineSeparator = "\r\n";
	/**
	 * Start of every generated id, set by the public methods before a build; e.g. table orders
	 * with suffix 2 gives orders2, so buildCountSql's count id is orders2_count.
	 */
	private static String templatePrefix;

	/**
	 * Doubles each single quote so the value fits inside a '...' SQL literal, e.g. O'Neil becomes
	 * O''Neil; null comes back as null, and concatenation then prints it as the text null.
	 */
	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 生成某个表的统计模板的删除脚本和创建脚本（统计分组、统计指标、统计设置、模块、权限、目录）
	 * 
	 */
	private static void buildCountSql(String tableName, String dateColumeName, String defaultTargetColumeNames, String defaultHeadGroupColumeName, String defaultLeftGroupColumeNames, String isAllowUserGroup, String countMenuCode) throws Exception {
		// Resetting here keeps statements from an earlier call out of this script.
		deleteSql = ""; // 删除语句
		insertSql = ""; // 创建模板的插入语句
		// 1000 means not found for every index lookup in this method; a name match with the wrong
		// type also leaves 1000, because each loop breaks on the first name match.
		int dateColumeIndex = 1000; // 日期字段的索引编号
		TableDefinition tableInfo;
		String lowerTableName = tableName.toLowerCase();
		// The metadata lookup uses the lower-cased name, while the SQL below uses the name as
		// given, escaped from the next step on.
		if ((tableInfo = TableMetaUtil.getTableInfo(lowerTableName)) == null) // 根据表名称得到表定义
		{
			throw new Exception("表名称不正确：" + tableName);
		}
		tableName = escapeLiteral(tableName);
		countMenuCode = escapeLiteral(countMenuCode);

		// 得到日期字段的索引编号
		if (!WebUtil.isBlank(dateColumeName)) {
			int i = 0;
			for (i = 0; i < tableInfo.fields.size(); i++) {
				if (((TableDefine) tableInfo.fields.get(i)).columnName.equalsIgnoreCase(dateColumeName)) {
					// Only a field with columnType "3" is accepted; a name match with another type
					// exits with the sentinel still set and reaches the exception below.
					if (((TableDefine) tableInfo.fields.get(i)).columnType.equalsIgnoreCase("3")) {
						dateColumeIndex = i;
					}
					break;
				}
			}
			if (dateColumeIndex == 1000) {
				throw new Exception("日期的字段名称不正确：" + dateColumeName);
			}
		}

		// 检测默认的统计项目是否正确
		if (WebUtil.isBlank(defaultTargetColumeNames)) {
			throw new Exception("默认的统计项目不存在：" + defaultTargetColumeNames);
		}
		// Names are checked in order and the first failure throws, e.g. for "amount,qty" with qty
		// absent the message names qty.
		String[] defaultTargetColumeNameArray = WebUtil.splitTrimmed(defaultTargetColumeNames, ",");// 默认的统计项目字段名称列表
		int[] defaultTargetColumeIndexs = new int[defaultTargetColumeNameArray.length]; // 默认的统计项目的索引编号
		for (int i = 0; i < defaultTargetColumeIndexs.length; i++) {
			defaultTargetColumeIndexs[i] = 1000;
		}
		for (int i = 0; i < defaultTargetColumeNameArray.length; i++) {
			int j = 0;

			for (j = 0; j < tableInfo.fields.size(); j++) {
				TableDefine one = (TableDefine) tableInfo.fields.get(j);
				if (one.columnName.equalsIgnoreCase(defaultTargetColumeNameArray[i])) {
					// 如果此字段不是数字的，检测不通过
					if (one.columnType.equalsIgnoreCase("2") || one.columnType.equalsIgnoreCase("6")) {
						defaultTargetColumeIndexs[i] = j;
					}
					break;
				}
			}

			if (defaultTargetColumeIndexs[i] == 1000) {
				throw new Exception("默认的统计项目不存在：" + defaultTargetColumeNameArray[i]);
			}
		}

		// 检测默认的头部统计分类
		int defaultHeadGroupColumeIndex = 1000;// 默认的头部统计分类字段的索引编号
		if (!WebUtil.isBlank(defaultHeadGroupColumeName)) {
			int j = 0;
			for (j = 0; j < tableInfo.fields.size(); j++) {
				TableDefine one = (TableDefine) tableInfo.fields.get(j);
				if (one.columnName.equalsIgnoreCase(defaultHeadGroupColumeName)) {
					// The head group needs a non-blank itemOptionSourceId; an existing column
					// without one is reported the same way as a missing column.
					if (!WebUtil.isBlank(one.itemOptionSourceId)) {
						defaultHeadGroupColumeIndex = j;
					}
					break;
				}
			}
			if (defaultHeadGroupColumeIndex == 1000) {
				throw new Exception("默认的头部统计分类错误：" + defaultHeadGroupColumeName); // 不存在，或者没有代码的情况下都是错误的
			}
		}

		// 检测默认的左侧统计分类
		String[] defaultLeftGroupColumeNameArray = WebUtil.splitTrimmed(defaultLeftGroupColumeNames, ",");// 默认的左侧统计分类字段名称
		int[] defaultLeftGroupColumeIndexs = new int[defaultLeftGroupColumeNameArray.length]; // 默认的左侧统计分类的索引编号
		for (int i = 0; i < defaultLeftGroupColumeIndexs.length; i++) {
			defaultLeftGroupColumeIndexs[i] = 1000;
		}

		for (int i = 0; i < defaultLeftGroupColumeNameArray.length; i++) {
			int j = 0;
			for (j = 0; j < tableInfo.fields.size(); j++) {
				TableDefine one = (TableDefine) tableInfo.fields.get(j);
				if (one.columnName.equalsIgnoreCase(defaultLeftGroupColumeNameArray[i])) {
					// 如果此字段没有代码，检测不通过
					if (!WebUtil.isBlank(one.itemOptionSourceId)) {
						defaultLeftGroupColumeIndexs[i] = j;
					}
					break;
				}
			}
			if (defaultLeftGroupColumeIndexs[i] == 1000) {
				throw new Exception("默认的左侧统计分类错误：" + defaultLeftGroupColumeNameArray[i]);
			}
		}
		// 是否允许重新分组
		if (!isAllowUserGroup.equalsIgnoreCase("0") && !isAllowUserGroup.equalsIgnoreCase("1")) {
			throw new Exception("是否允许定义重新分组错误(0|1)：" + isAllowUserGroup);
		}

		// 创建统计模板
		// 得到相关列表的信息
		String sql = "select id,qx_bm_cols,qx_ry_cols from xt_list where table_names='" + tableName + "'"; // 得到相关数据的设置
		// The result is read as one flat row: index 0 is the list id, 1 qx_bm_cols, 2 qx_ry_cols;
		// later rows are ignored.
		String[] listInfo = SqlQuery.queryRows(sql);
		if (listInfo == null || listInfo.length < 1) {
			throw new Exception("表的相关列表不存在");
		}
		String relationListId = escapeLiteral(listInfo[0]);// 关联的列表的主键
		String qxBmCols = escapeLiteral(listInfo[1]);// 关联的列表的权限部门
		String qxRyCols = escapeLiteral(listInfo[2]);// 关联的列表的权限人员

		// The same countid links the delete statements to the group, target and header rows they
		// remove.
		String countid = templatePrefix + "_count";// 统计模板设置主键
		// xt_count_group
		// 当主标记已经存在了，就删除对应的统计分组设置、用于操作多次的问题
		deleteSql += "delete xt_count_group where count_id = '" + countid + "'" + lineSeparator;
		sql = "select display_name,colume_name,item_option_source_id from xt_tables_define where table_name = '" + tableName + "' and item_option_source_id <> ''";// 得到字段的用户自定义设置的代码列表
		// queryRows results are read as a flat array of three values per row, so length / 3 is the
		// row count.
		String[] usefullFieldInfoArray = SqlQuery.queryRows(sql);

		// 设置的分组的默认分组以及分组列表
		String defaultHeadGroupId = "";// 默认的头部分组设置
		String defaultLeftGroupIds = "";// 默认的左侧分组设置列表 逗号隔开

		// 分组设置 Begin
		for (int i = 0; i < usefullFieldInfoArray.length / 3; i++) {
			String displayName = escapeLiteral(usefullFieldInfoArray[i * 3]);
			String columeName = escapeLiteral(usefullFieldInfoArray[i * 3 + 1]);
			String itemOptionSourceId = escapeLiteral(usefullFieldInfoArray[i * 3 + 2]);
			// One group per coded field, with id prefix_g_column; if the column equals the
			// requested head group, its id becomes defaultHeadGroupId, otherwise that stays empty.
			String thisgroupId = templatePrefix + "_g_" + columeName;
			if (columeName.equalsIgnoreCase(defaultHeadGroupColumeName)) {
				defaultHeadGroupId = thisgroupId;
			}

			// A column named several times in the left-group list is appended once per occurrence.
			for (int j = 0; j < defaultLeftGroupColumeNameArray.length; j++) {
				if (defaultLeftGroupColumeNameArray[j].equalsIgnoreCase(columeName)) {

					defaultLeftGroupIds += "," + thisgroupId;
				}
			}

			sql = "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('" + thisgroupId + "','" + countid + "','" + displayName + "','" + tableName + "','" + columeName + "','" + itemOptionSourceId + "')" + lineSeparator;
			insertSql += sql;

			// 省份的定义的特殊处理
			if (itemOptionSourceId.equalsIgnoreCase("202")) {
				String thisgroupId2 = thisgroupId + "_sf";
				sql = "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('" + thisgroupId2 + "','" + countid + "','省份','" + tableName + "','" + columeName + "','shengfen')" + lineSeparator;
				insertSql += sql;
			}

		}
		// 日期字段的分组
		for (int i = 0; i < tableInfo.fields.size(); i++) {
			TableDefine one = (TableDefine) tableInfo.fields.get(i);
			// Date groups come from the metadata fields rather than a query: columnType "3" or
			// bdxmlx "131"; each is also appended to the default left groups.
			if (one.columnType.equalsIgnoreCase("3") || one.bdxmlx.equalsIgnoreCase("131")) {
				String displayName = escapeLiteral(one.displayName);// one--->发生日期 columeName--->fsrq

				String columeName = escapeLiteral(one.columnName);
				String itemOptionSourceId = "dateopt";
				String thisgroupId = templatePrefix + "_gd_" + columeName;

				defaultLeftGroupIds += "," + thisgroupId; // 左侧分组也自动勾选起来

				sql = "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('" + thisgroupId + "','" + countid + "','" + displayName + "','" + tableName + "','" + columeName + "','" + itemOptionSourceId + "')" + lineSeparator;

				insertSql += sql;

				// 日期字段补充月份和季度的分组
				if (i == dateColumeIndex) {
					displayName = escapeLiteral(one.displayName + "(月份)");
					// In a yyyy-MM-dd text value, characters 6 and 7 are the month, e.g. -07-
					// yields 07.
					columeName = "substring(" + tableName + "." + escapeLiteral(one.columnName) + ",6,2)";
					itemOptionSourceId = "017";
					thisgroupId = templatePrefix + "_gdm_" + escapeLiteral(one.columnName);

					sql = "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('" + thisgroupId + "','" + countid + "','" + displayName + "','$datespecialgroup$','" + columeName + "','" + itemOptionSourceId + "')" + lineSeparator;

					insertSql += sql;

					displayName = escapeLiteral(one.displayName + "(季度)");
					// Quarter by integer division: month 07 gives (7-1)/3+1 = 3, and month 12
					// gives 11/3+1 = 4.
					columeName = "cast((substring(" + tableName + "." + escapeLiteral(one.columnName) + ",6,2)-1)/3+1 as varchar(50))";
					itemOptionSourceId = "018";
					thisgroupId = templatePrefix + "_gdq_" + escapeLiteral(one.columnName);

					sql = "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('" + thisgroupId + "','" + countid + "','" + displayName + "','$datespecialgroup$','" + columeName + "','" + itemOptionSourceId + "')" + lineSeparator;

					insertSql += sql;
				}
			}
		}

		if (!WebUtil.isBlank(defaultLeftGroupIds)) {
			// Drops the leading comma, e.g. ,t_g_a,t_gd_b becomes t_g_a,t_gd_b.
			defaultLeftGroupIds = defaultLeftGroupIds.substring(1);// 去掉头部的逗号
		}

		// xt_count_target
		// 当主标记已经存在了，就删除对应的统计指标设置、用于操作多次的问题
		deleteSql += "delete xt_count_target where count_id = '" + countid + "'" + lineSeparator;

		String defaultTargetIds = "";
		// Each row returns four values: column, display name, decimal count (0 for type "6"), and
		// table.column, which becomes count_type.
		sql = "select colume_name,display_name,case when colume_type='6' then 0 else decimal_num end,table_name +'.'+colume_name from xt_tables_define where table_name = '" + tableName + "' " + "and (colume_type = '2' or colume_type = '6') and is_required_sum = '1' ";// 得到需要合计的数字字段
		String[] usefullTargetInfos = SqlQuery.queryRows(sql);
		for (int i = 0; i < usefullTargetInfos.length / 4; i++) {
			String columeName = escapeLiteral(usefullTargetInfos[i * 4]);
			String displayName = escapeLiteral(usefullTargetInfos[i * 4 + 1]);
			// The decimal count is turned into the number pattern stored as value_type.
			String decimal_num = WebUtil.groupedNumberPattern(WebUtil.parseIntSafe(usefullTargetInfos[i * 4 + 2]));
			String targetCode = escapeLiteral(usefullTargetInfos[i * 4 + 3]);
			String thisTargetId = templatePrefix + "_t_" + columeName;// 设置的子设置主键
			// 默认的统计项目包括其中
			for (int j = 0; j < defaultTargetColumeNameArray.length; j++) {
				if (defaultTargetColumeNameArray[j].equalsIgnoreCase(columeName)) {
					// Only targets named in defaultTargetColumeNames become defaults; a validated
					// name whose field lacks is_required_sum = '1' gets no target row and so is
					// left out of the list.
					defaultTargetIds += "," + thisTargetId;
				}
			}

			sql = "insert into xt_count_target (id,count_id,target_name,title,value_type,count_type,filter)values ('" + thisTargetId + "','" + countid + "','" + columeName + "','" + displayName + "','" + decimal_num + "','" + targetCode + "','')" + lineSeparator;
			insertSql += sql;
		}
		if (!WebUtil.isBlank(defaultTargetIds)) {
			defaultTargetIds = defaultTargetIds.substring(1);
		}
		// 单独处理记录数为指标，这样才能统计到记录数
		String countTargetName = "commontargenum";
		String countDisplayName = "记录数";
		String countItemOptionSourceId = "0"; // 统计的字段类型，这个始终是数量
		// The record count is a distinct count over tableName.id, inserted with the extra
		// count_function column that the other target rows omit.
		String countCountTargetCode = tableName + ".id";// 必须是主键，这样才能统计记录数目
		String countThisTargetId = templatePrefix + "_t_" + countTargetName;// 设置的子设置主键
		sql = "insert into xt_count_target (id,count_id,target_name,title,value_type,count_type,filter,count_function)values ('" + countThisTargetId + "','" + countid + "','" + countTargetName + "','" + countDisplayName + "','" + countItemOptionSourceId + "','" + countCountTargetCode + "','','distinct_count')" + lineSeparator;
		insertSql += sql;
		// xt_count_target _ end

		// xt_count
		deleteSql += "delete xt_count   where id = '" + countid + "'" + lineSeparator;
		// The header row ties together the list found earlier, its permission columns, the default
		// targets, head group and left groups, and ifdefine from isAllowUserGroup.
		sql = "insert xt_count (id,count_name,count_title,list_id,qx_bm_cols,qx_ry_cols,default_target_ids,default_head_group,default_left_groups,ifdefine)     values ('" + countid + "','" + tableName + "_count','" + escapeLiteral(tableInfo.displayName) + "统计','" + relationListId + "','" + qxBmCols + "','" + qxRyCols + "','" + defaultTargetIds + "','"
				+ defaultHeadGroupId + "','" + defaultLeftGroupIds + "','" + isAllowUserGroup + "')" + lineSeparator;
		insertSql += sql;
		// xt_count_group xt_count_target xt_count _ end

		// xt_modul
		String countModulId = templatePrefix + "_countModul";// 统计模块设置的主键
		// display_bill_id in the module row is countid, which links the module to this template.
		deleteSql += "   delete  from xt_modul where id =  '" + countModulId + "'" + lineSeparator;
		sql = "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name) values( '" + countModulId + "','" + escapeLiteral(tableInfo.displayName) + "统计','" + "','" + "/emadmin/jsp/common/count.jsp" + "','0','" + "','"
				+ countid + "','0','5','" + "','" + escapeLiteral(tableInfo.tableName) + "')" + lineSeparator;
		insertSql += sql;
		// xt_modul _end

		// 权限的设置
		String qxQxzQxId = templatePrefix + "_countQxz";// 权限主键设置
		// Grants the module to the admin group; the delete matches both the id and qxz_id.
		deleteSql += "delete from xt_qxz_qx where id = '" + qxQxzQxId + "' and qxz_id='admin' " + lineSeparator;
		sql = "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + qxQxzQxId + "','admin','" + countModulId + "','4')" + lineSeparator;
		insertSql += sql;

		// 更新目录
		deleteSql += "delete from xt_menu_tree where id = '" + countMenuCode + "'" + lineSeparator;
		sql = "insert into xt_menu_tree (id,name,modul_id) values('" + countMenuCode + "','" + escapeLiteral(tableInfo.displayName) + "统计','" + countModulId + "')" + lineSeparator;
		insertSql += sql;
	}

	/**
	 * 生成统计脚本并写入文件
	 */
	public static synchronized void writeCountScript(String tableName, String dateColumeName, String defaultTargetColumeNames, String defaultHeadGroupColumeName, String defaultLeftGroupColumeNames, String isAllowUserGroup, String CodeNameSuffix, String countMenuCode) throws Exception {

		// 检测目录编号
		MenuTreeBuilder.checkMenuCode(countMenuCode);

		// 设置统计的前缀
		if (WebUtil.isBlank(CodeNameSuffix)) {
			// Code生成采用表名称
			templatePrefix = escapeLiteral(tableName);
		} else {
			// 表名称加上使用者指定的后缀
			templatePrefix = escapeLiteral(tableName + CodeNameSuffix);
		}
		// templatePrefix must already be set, since every id in the script is built from it.
		buildCountSql(tableName, dateColumeName, defaultTargetColumeNames, defaultHeadGroupColumeName, defaultLeftGroupColumeNames, isAllowUserGroup, countMenuCode);

		// The file name is c:count_ plus the raw table name and suffix; a null suffix adds
		// nothing.
		String filename = "c:count_" + tableName + (CodeNameSuffix == null ? "" : CodeNameSuffix);
		File file = new File(filename);
		// The FileOutputStream below truncates any existing content, so a rerun replaces the
		// earlier script.
		if (!file.exists()) {
			file.createNewFile();
		}
		try {
			FileOutputStream fstream = new FileOutputStream(filename);
			PrintWriter out = new PrintWriter(fstream);
			// println adds its own line end after each lineSeparator, so every banner line is
			// followed by an empty line.
			out.println(lineSeparator + "--******************************************---" + lineSeparator);
			out.println("--**--------------------------------------**---" + lineSeparator);
			out.println("--**--------------------------------------**---" + lineSeparator);
			out.println("--**----删除统计模板信息----" + tableName + "----------**---" + lineSeparator);
			out.println("--**-------------- " + WebUtil.nowDateTime() + " -------------**---" + lineSeparator);
			out.println("--**--------------------------------------**---" + lineSeparator);
			out.println("--******************************************---" + lineSeparator);
			out.println("-------deleteSql--开始----" + lineSeparator);
			// Deletes come before inserts, so running the script first clears an earlier template
			// with the same ids.
			out.println(deleteSql);
			out.println("-------deleteSql--结束----" + lineSeparator);
			out.println("--**--------------------------------------**---" + lineSeparator);
			out.println("--**--------------------------------------**---" + lineSeparator);
			out.println("-------创建模板--开始----" + lineSeparator);
			out.println(insertSql);
			out.println("-------创建模板--结束----" + lineSeparator);
			out.println("--**--------------------------------------**---" + lineSeparator);
			out.println("--**--------------------------------------**---" + lineSeparator);
			// PrintWriter swallows IOExceptions, so the error flag is read before close and turned
			// into an IOException afterwards.
			boolean writeFailed = out.checkError();
			out.close();
			if (writeFailed) {
				throw new IOException("统计脚本写入失败：" + filename);
			}
		} catch (IOException e) {
			// IOExceptions reach the caller unchanged.
			throw e;
		}
	}

	// 【字段设置管理---创建统计模板】创建某个表的统计模板
	// 返回生成的SQL（删除语句在前，创建语句在后）
	public static synchronized String generateCountSql(String tableName, // 表名称
			String relationListId, // 关联列表表主键
			String qxBmCols, // 权限部门
			String qxRyCols, // 权限人员
			String countMenuCode) // 目录
			throws Exception {
		// 创建统计模板
		templatePrefix = escapeLiteral(tableName);
		// The raw table name is the prefix here; if the table has no metadata, the builder returns
		// right after resetting the buffers, so this method returns an empty string.
		buildCountSqlFromTable(tableName, relationListId, qxBmCols, qxRyCols, countMenuCode);
		String sqlMulti[] = { deleteSql, insertSql };
		// Deletes first, then inserts, as one string with lineSeparator after each statement.
		return deleteSql + insertSql;
	}

	/**
	 * Builds the same kind of script as buildCountSql, but picks the defaults itself and takes the
	 * list id and permission columns from the caller; an unknown table yields no SQL instead of an
	 * exception.
	 */
	private static void buildCountSqlFromTable(String tableName, // 表名称
			String relationListId, // 关联列表表主键
			String qxBmCols, // 权限部门
			String qxRyCols, // 权限人员
			String countMenuCode // 目录编号
	)

			throws Exception {
		deleteSql = ""; // 删除语句
		insertSql = ""; // 创建模板的插入语句
		int dateColumeIndex = 1000; // 日期字段的索引编号
		TableDefinition tableInfo;
		String lowerTableName = tableName.toLowerCase();
		if ((tableInfo = TableMetaUtil.getTableInfo(lowerTableName)) == null) // 根据表名称得到表定义
		{
			return;
		}
		tableName = escapeLiteral(tableName);
		relationListId = escapeLiteral(relationListId);
		qxBmCols = escapeLiteral(qxBmCols);
		qxRyCols = escapeLiteral(qxRyCols);
		countMenuCode = escapeLiteral(countMenuCode);

		// The count id is prefix_c_, not the prefix_count used by buildCountSql, so the two
		// builders' template rows have different ids.
		String countId = templatePrefix + "_c_";// 统计模板设置主键
		// xt_count_group
		// 当主标记已经存在了，就删除对应的统计分组设置、用于操作多次的问题
		deleteSql += "delete xt_count_group where count_id = '" + countId + "'" + lineSeparator;
		// Fields with bdxmlx 031, 051 or 052 are excluded, and the row_index order decides which
		// groups count as the first four.
		String sql = "select display_name,colume_name,item_option_source_id from xt_tables_define " + "where table_name = '" + tableName + "' " + "and item_option_source_id <> '' " + " and  bdxmlx <>'031' and bdxmlx <> '051' and bdxmlx <> '052' " + " order by row_index ";// 得到字段的用户自定义设置的代码列表
		String[] usefullFieldInfoArray = SqlQuery.queryRows(sql);

		String defaultHeadGroupId = "";
		String defaultLeftGroupIds = "";

		// 分组设置 Begin
		for (int i = 0; i < usefullFieldInfoArray.length / 3; i++) {
			String displayName = escapeLiteral(usefullFieldInfoArray[i * 3]);
			String columeName = escapeLiteral(usefullFieldInfoArray[i * 3 + 1]);
			String itemOptionSourceId = escapeLiteral(usefullFieldInfoArray[i * 3 + 2]);
			String thisgroupId = templatePrefix + "_g_" + columeName;
			// 前4个分组作为默认的左侧分组
			if (i < 4) {
				defaultLeftGroupIds += "," + thisgroupId;
			}
			sql = "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('" + thisgroupId + "','" + countId + "','" + displayName + "','" + tableName + "','" + columeName + "','" + itemOptionSourceId + "')" + lineSeparator;
			insertSql += sql;

			// 省份的定义的特殊处理
			if (itemOptionSourceId.equalsIgnoreCase("202")) {
				String thisgroupId2 = thisgroupId + "_sf";
				sql = "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('" + thisgroupId2 + "','" + countId + "','省份','" + tableName + "','" + columeName + "','shengfen')" + lineSeparator;
				insertSql += sql;
			}

		}

		// Tables with operatorFlag (ywybz) "1" get department and staff groups on their ywbm_id and ywy_id.
		if (tableInfo.operatorFlag.equalsIgnoreCase("1")) {
			// 写死部门的定义
			String displayName = escapeLiteral(tableInfo.getDeptLabel());
			// Ids become prefix_g_ywbm_id and prefix_g_ywy_id, with labels from the table
			// definition; these groups are not added to the default left groups.
			String columeName = "ywbm_id";
			String itemOptionSourceId = "000";
			String thisgroupId = templatePrefix + "_g_" + columeName;
			sql = "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('" + thisgroupId + "','" + countId + "','" + displayName + "','" + tableName + "','" + columeName + "','" + itemOptionSourceId + "')" + lineSeparator;
			insertSql += sql;
			// 写死业务员的定义
			displayName = escapeLiteral(tableInfo.getStaffLabel());
			columeName = "ywy_id";
			itemOptionSourceId = "002";
			thisgroupId = templatePrefix + "_g_" + columeName;
			sql = "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('" + thisgroupId + "','" + countId + "','" + displayName + "','" + tableName + "','" + columeName + "','" + itemOptionSourceId + "')" + lineSeparator;
			insertSql += sql;
		}
		// Adds groups on the fixed columns lrbm and lrr when auditFlag is 1; like the operator
		// groups, they are not default left groups.
		if (tableInfo.auditFlag.equalsIgnoreCase("1")) {
			// 写死录入部门、录入人的定义
			String displayName = "录入部门";
			String columeName = "lrbm";
			String itemOptionSourceId = "000";
			String thisgroupId = templatePrefix + "_g_" + columeName;
			sql = "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('" + thisgroupId + "','" + countId + "','" + displayName + "','" + tableName + "','" + columeName + "','" + itemOptionSourceId + "')" + lineSeparator;
			insertSql += sql;
			displayName = "录入人";
			columeName = "lrr";
			itemOptionSourceId = "002";
			thisgroupId = templatePrefix + "_g_" + columeName;
			sql = "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('" + thisgroupId + "','" + countId + "','" + displayName + "','" + tableName + "','" + columeName + "','" + itemOptionSourceId + "')" + lineSeparator;
			insertSql += sql;
		}

		// 按时间统计的字段（sf_tjssfz）
		sql = "select display_name,colume_name from xt_tables_define " + "where table_name = '" + tableName + "' " + "and sf_tjssfz='1'  " + "  order by row_index ";
		// Two values per row; each field gets a group with option countontimeopt.
		String[] ontimeinfos = SqlQuery.queryRows(sql);
		for (int i = 0; i < ontimeinfos.length / 2; i++) {
			String displayName = escapeLiteral(ontimeinfos[i * 2]);
			String columeName = escapeLiteral(ontimeinfos[i * 2 + 1]);
			String thisgroupId = templatePrefix + "_g_" + columeName;
			sql = "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('" + thisgroupId + "','" + countId + "','" + displayName + "','" + tableName + "','" + columeName + "','countontimeopt')" + lineSeparator;
			insertSql += sql;
		}

		// 优先使用表定义的默认日期字段，没有则使用第一个日期字段
		String isFoundDefaultDateColum = "";
		// The first pass prefers the column named by tableInfo.dateColumn, whatever its type.
		for (int i = 0; i < tableInfo.fields.size(); i++) {
			TableDefine one = (TableDefine) tableInfo.fields.get(i);
			if (one.columnName.equalsIgnoreCase(tableInfo.dateColumn)) {
				isFoundDefaultDateColum = one.columnName;
				dateColumeIndex = i;
				break;
			}
		}
		// Fallback: the first columnType "3" field is chosen.
		if (WebUtil.isBlank(isFoundDefaultDateColum)) {
			for (int i = 0; i < tableInfo.fields.size(); i++) {
				TableDefine one = (TableDefine) tableInfo.fields.get(i);
				if (one.columnType.equalsIgnoreCase("3")) {

					one = (TableDefine) tableInfo.fields.get(i);
					dateColumeIndex = i;
					break;
				}
			}
		}
		// Every columnType "3" field gets a date group and joins the default left groups; month
		// and quarter groups follow only when dateColumeIndex points at one of these fields, so a
		// dateColumn of another type adds none.
		for (int i = 0; i < tableInfo.fields.size(); i++) {
			TableDefine one = (TableDefine) tableInfo.fields.get(i);
			if (one.columnType.equalsIgnoreCase("3")) {

				one = (TableDefine) tableInfo.fields.get(i);
				String displayName = escapeLiteral(one.displayName);// one--->发生日期 columeName--->fsrq

				String columeName = escapeLiteral(one.columnName);
				String itemOptionSourceId = "dateopt";
				String thisgroupId = templatePrefix + "_gd_" + columeName;

				defaultLeftGroupIds += "," + thisgroupId; // 左侧分组也自动勾选起来

				sql = "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('" + thisgroupId + "','" + countId + "','" + displayName + "','" + tableName + "','" + columeName + "','" + itemOptionSourceId + "')" + lineSeparator;

				insertSql += sql;

				// 日期字段补充月份和季度的分组
				if (i == dateColumeIndex) {
					displayName = escapeLiteral(one.displayName + "(月份)");
					columeName = "substring(" + tableName + "." + escapeLiteral(one.columnName) + ",6,2)";
					itemOptionSourceId = "017";
					thisgroupId = templatePrefix + "_gdm_" + escapeLiteral(one.columnName);

					sql = "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('" + thisgroupId + "','" + countId + "','" + displayName + "','$datespecialgroup$','" + columeName + "','" + itemOptionSourceId + "')" + lineSeparator;

					insertSql += sql;

					displayName = escapeLiteral(one.displayName + "(季度)");
					columeName = "cast((substring(" + tableName + "." + escapeLiteral(one.columnName) + ",6,2)-1)/3+1 as varchar(50))";
					itemOptionSourceId = "018";
					thisgroupId = templatePrefix + "_gdq_" + escapeLiteral(one.columnName);

					sql = "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,option_id)values('" + thisgroupId + "','" + countId + "','" + displayName + "','$datespecialgroup$','" + columeName + "','" + itemOptionSourceId + "')" + lineSeparator;

					insertSql += sql;
				}
			}
		}

		if (!WebUtil.isBlank(defaultLeftGroupIds)) {
			defaultLeftGroupIds = defaultLeftGroupIds.substring(1);// 去掉头部的逗号
		}
		// 分组设置 End

		// xt_count_target
		// 当主标记已经存在了，就删除对应的统计指标设置、用于操作多次的问题
		deleteSql += "delete xt_count_target where count_id = '" + countId + "'" + lineSeparator;

		String defaultTargetIds = "";
		sql = "select colume_name,display_name,case when colume_type='6' then 0 else decimal_num end,table_name +'.'+colume_name from xt_tables_define where table_name = '" + tableName + "' " + "and (colume_type = '2' or colume_type = '6') and is_required_sum = '1'  order by row_index ";// 得到需要合计的数字字段
		String[] usefullTargetInfos = SqlQuery.queryRows(sql);
		for (int i = 0; i < usefullTargetInfos.length / 4; i++) {
			String columeName = escapeLiteral(usefullTargetInfos[i * 4]);
			String displayName = escapeLiteral(usefullTargetInfos[i * 4 + 1]);
			String decimal_num = WebUtil.groupedNumberPattern(WebUtil.parseIntSafe(usefullTargetInfos[i * 4 + 2]));
			String targetCode = escapeLiteral(usefullTargetInfos[i * 4 + 3]);
			String thisTargetId = templatePrefix + "_t_" + columeName;// 设置的子设置主键
			defaultTargetIds += "," + thisTargetId;

			sql = "insert into xt_count_target (id,count_id,target_name,title,value_type,count_type,filter)values ('" + thisTargetId + "','" + countId + "','" + columeName + "','" + displayName + "','" + decimal_num + "','" + targetCode + "','')" + lineSeparator;
			insertSql += sql;
		}
		if (!WebUtil.isBlank(defaultTargetIds)) {
			defaultTargetIds.substring(1);
		}

		// 单独处理记录数为指标，这样才能统计到记录数
		String countTargetName = "commontargenum";
		String countDisplayName = "记录数";
		String countItemOptionSourceId = "0"; // 统计的字段类型，这个始终是数量
		String countCountTargetCode = tableName + ".id";// 必须是主键，这样才能统计记录数目
		// defaultTargetIds is reassigned to this id, so default_target_ids in xt_count names only
		// the record-count target.
		defaultTargetIds = templatePrefix + "_t_" + countTargetName;// 设置的子设置主键，同时作为默认的统计指标
		sql = "insert into xt_count_target (id,count_id,target_name,title,value_type,count_type,filter,count_function)values ('" + defaultTargetIds + "','" + countId + "','" + countTargetName + "','" + countDisplayName + "','" + countItemOptionSourceId + "','" + countCountTargetCode + "','','distinct_count')" + lineSeparator;
		insertSql += sql;
		// xt_count_target _ end

		// xt_count
		// 当主标记已经存在了，就删除对应的统计设置、用于操作多次的问题

		deleteSql += "delete xt_count   where id = '" + countId + "'" + lineSeparator;

		// default_head_group is empty because this builder never sets a head group, and ifdefine
		// is fixed at 1.
		sql = "insert xt_count (id,count_name,count_title,list_id,qx_bm_cols,qx_ry_cols,default_target_ids,default_head_group,default_left_groups,ifdefine)     values ('" + countId + "','" + tableName + "_count','" + escapeLiteral(tableInfo.displayName) + "统计','" + relationListId + "','" + qxBmCols + "','" + qxRyCols + "','"
				+ defaultTargetIds + "','" + defaultHeadGroupId + "','" + defaultLeftGroupIds + "','1')" + lineSeparator;
		insertSql += sql;
		// xt_count _ end

		// xt_modul
		String countModulId = templatePrefix + "_countModul";// 统计模块设置的主键
		deleteSql += "   delete  from xt_modul where id =  '" + countModulId + "'" + lineSeparator;
		sql = "insert into xt_modul ( id,modul_name,script_function,link_addr,pk_index,filter,display_bill_id,display_bill_type,modul_type,next_modul_id,table_name) values( '" + countModulId + "','" + escapeLiteral(tableInfo.displayName) + "统计','" + "','"
				+ "/emadmin/jsp/common/count.jsp" + "','0','" + "','" + countId + "','0','5','" + "','" + escapeLiteral(tableInfo.tableName) + "')" + lineSeparator;
		insertSql += sql;
		// xt_modul _end

		// 权限的设置
		String qxQxzQxId = templatePrefix + "_countQxzQx";// 权限主键设置
		deleteSql += "delete from xt_qxz_qx where id = '" + qxQxzQxId + "' and qxz_id='admin' " + lineSeparator;
		sql = "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx)values('" + qxQxzQxId + "','admin','" + countModulId + "','4')" + lineSeparator;
		insertSql += sql;

		// 更新目录
		if (!WebUtil.isBlank(countMenuCode)) {
			deleteSql += "delete from xt_menu_tree where id = '" + countMenuCode + "'" + lineSeparator;
			sql = "insert into xt_menu_tree (id,name,modul_id) values('" + countMenuCode + "','" + "综合统计" + "','" + countModulId + "')" + lineSeparator;
			insertSql += sql;
		}
	}
}
