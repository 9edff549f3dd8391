/*
 * Holds one column definition of a database table and moves it between a 42-cell string row and
 * SQL. loadFromArray fills the fields by position, normalises several of them and ends with
 * applyDefaults, which derives the form item type bdxmlx when it is blank. getTypeCode and
 * isSpecialType classify the loaded column, copy duplicates it field by field, and toInsertSql
 * writes it back to xt_tables_define as a delete followed by an insert on the same id.
 */
package com.lf.lfbase.common;

/**
 * 数据库表字段定义
 */
public final class TableDefine {
	/**
	 * The fields from defineId down to sfTjssfz take cells 0 to 41 of the loadFromArray row, in
	 * declaration order.
	 */
	public String defineId;
	public String tableName     = ""; // 表名
	public String rowIndex      = ""; // 行号
	public String columnName    = ""; // 列名
	public String displayName   = ""; // 列标题
	public String columnType    = ""; // 列类型
	public String defaultValue  = ""; // 默认值
	public String isRequired    = ""; // 是否必须项
	public String isUnique      = ""; // 是否唯一
	public String isIndex       = ""; // 是否索引
	public String isPrimary     = ""; // 是否主键
	public String isReadonly    = ""; // 是否只读
	public String isHidden      = ""; // 是否隐藏
	public String itemNoSourceId      = ""; // 编码方案ID
	public String itemOptionSourceId  = ""; // 选项方案ID
	public String isQxBm        = ""; // 是否部门权限
	public String isQxRy        = ""; // 是否人员权限
	public String isAdd         = ""; // 是否允许添加
	public String isUpdate      = ""; // 是否允许编辑 修改
	public String isDetail      = ""; // 是否显示详细表
	public String isList        = ""; // 是否显示在列表
	public String isListKeywordItem = ""; // 是否为列表快速查询条件项
	public String isListFilter  = ""; // 是否为列表过滤条件项
	public String isListOrder   = ""; // 是否列表自定义排序列
	public String listOrderType = ""; // 排序方式
	public String enabled       = "1"; // 是否启用

	/**
	 * Loaded from cell 26; when non-blank it also replaces defaultValue.
	 */
	public String xtDefaultDefine = ""; // 系统默认值定义

	/**
	 * Loaded from cell 27; it becomes defaultValue when cell 26 is blank.
	 */
	public String finalDefine = "";
	public String multicolumnUnique = ""; // 联合唯一字段
	 
	/*
	 * 表单项类型
	 */
	public String bdxmlx = "";

	public String datedemo = "";

	/*
	 * 自动汉字 码变换
	 */
	public String autoKeyword = "";
	
	/*
	 * 是否必须字段和
	 */
	public String isRequiredSum = "";
	
	/*
	 * 定义上传/选择主表主要字段
	 */
	 public String uploadMainColName  = "";
	 public String uploadMainColTitle = "";
	 public String uploadMainColType  = "";
	 
	 // 小数 个数
	 public int decimalNum;
	 
	 // 选项来源名称
	 public String itemOptionSourceName ;	
	 
	// 是否拼音字段
	 public String isPyzj = "0"; 
	 
	// 是否总计行
	 public String isTotalLine = "0";
	// 单元格占列行
	 public int colLine = 0 ;
	 
	 public String sfTjssfz = "0";
	 
	 /**
	  * No method of this class reads or writes this field.
	  */
	 public String ruleFlag = "0" ;
	 
	/**
	 * Assigns each loaded field in turn, so a field added to the class must also be added here to
	 * survive the copy.
	 */
	public final TableDefine copy() {
		TableDefine v = new TableDefine();
		v.defineId = defineId;
		v.tableName = tableName;
		v.rowIndex = rowIndex;
		v.columnName = columnName;
		v.displayName = displayName;
		v.columnType = columnType;
		v.defaultValue = defaultValue;
		v.isRequired = isRequired;
		v.isUnique = isUnique;
		v.isIndex = isIndex;
		v.isPrimary = isPrimary;
		v.isReadonly = isReadonly;
		v.isHidden = isHidden;
		v.itemNoSourceId = itemNoSourceId;
		v.itemOptionSourceId = itemOptionSourceId;
		v.isQxBm = isQxBm;
		v.isQxRy = isQxRy;
		v.isAdd = isAdd;
		v.isUpdate = isUpdate;
		v.isDetail = isDetail;
		v.isList = isList;
		v.isListKeywordItem = isListKeywordItem;
		v.isListFilter = isListFilter;
		v.isListOrder = isListOrder;
		v.listOrderType = listOrderType;
		v.enabled = enabled;
		v.xtDefaultDefine = xtDefaultDefine;
		v.finalDefine = finalDefine;
		v.multicolumnUnique = multicolumnUnique;
		v.bdxmlx = bdxmlx;
		v.datedemo = datedemo;
		v.autoKeyword = autoKeyword;
		v.isRequiredSum = isRequiredSum;
		
		v.uploadMainColName  = uploadMainColName  ;
		v.uploadMainColTitle = uploadMainColTitle ;
		v.uploadMainColType  = uploadMainColType  ;
		v.decimalNum = decimalNum;
		v.itemOptionSourceName = itemOptionSourceName;
		v.isPyzj = isPyzj;
		v.isTotalLine=isTotalLine;
		v.colLine = colLine;
		v.sfTjssfz = sfTjssfz;
		return v;
	}

	/**
	 * A non-blank bdxmlx is kept. Otherwise the first match wins: columnType "3" gives "130", "4"
	 * gives "090", an option source gives "030", a number source gives "010", and anything else
	 * gives "020". Example: columnType "1", no option source and itemNoSourceId "5" give "010".
	 */
	private void applyDefaults() {
		if (com.lf.lfbase.util.WebUtil.isBlank(bdxmlx)) {
			if (columnType.equalsIgnoreCase("3")) {
				bdxmlx = "130";
			} else if (columnType.equalsIgnoreCase("4")) {
				bdxmlx = "090";
			} else if(!com.lf.lfbase.util.WebUtil.isBlank(itemOptionSourceId)) {
				bdxmlx = "030" ;
			}
			else if (!com.lf.lfbase.util.WebUtil.isBlank(itemNoSourceId)) {
				bdxmlx = "010";
			} else {
				bdxmlx = "020";
			}
		}
		// Type "131" forces columnType "3", so later reads treat the column as type 3.
		if ( bdxmlx.equalsIgnoreCase("131") ) {
			columnType = "3" ;
		}
	}

	/**
	 * A row shorter than 42 cells is ignored and every field is left as it was. Table and column
	 * names are lower-cased, while the other cells are only trimmed.
	 */
	public final void loadFromArray(String[] s) {
		if (s.length < 42) {
			return;
		}
		defineId = s[0].trim();
		tableName = s[1].trim().toLowerCase();
		rowIndex = s[2].trim();
		columnName = s[3].trim().toLowerCase();
		displayName = s[4].trim();
		columnType = s[5].trim();
		defaultValue = s[6].trim();
		isRequired = s[7].trim();
		isUnique = s[8].trim();
		isIndex = s[9].trim();
		isPrimary = s[10].trim();
		isReadonly = s[11].trim();
		isHidden = s[12].trim();

		itemNoSourceId = s[13].trim();
		itemOptionSourceId = s[14].trim();
		isQxBm = s[15].trim();
		isQxRy = s[16].trim();
		isAdd = s[17].trim();

		isUpdate = s[18].trim();
		isDetail = s[19].trim();
		isList = s[20].trim();
		isListKeywordItem = s[21].trim();
		isListFilter = s[22].trim();

		isListOrder = s[23].trim();
		listOrderType = s[24].trim();
		enabled = s[25].trim();
		// 默认值方案
		xtDefaultDefine = s[26].trim();
		finalDefine = s[27].trim();

		// Cell 26 overrides the plain default, and cell 27 is used only when 26 is blank. Example:
		// cells 6, 26 and 27 holding "x", "" and "y" give "y".
		if (!com.lf.lfbase.util.WebUtil.isBlank(s[26]))
			defaultValue = s[26].trim();
		else if (!com.lf.lfbase.util.WebUtil.isBlank(s[27]))
			defaultValue = s[27].trim();

		multicolumnUnique = s[28].trim();
		bdxmlx = s[29].trim();
		datedemo = s[30].trim();

		autoKeyword = s[31].trim();

		isRequiredSum = s[32].trim() ;
		
		uploadMainColName  = s[33].trim() ;
		uploadMainColTitle = s[34].trim() ;
		uploadMainColType  = s[35].trim() ;
		
		decimalNum = com.lf.lfbase.util.WebUtil.parseIntSafe(s[36].trim());
		
		itemOptionSourceName = s[37].trim();
		isPyzj = s[38].trim();
		isTotalLine =s[39].trim();
		colLine = com.lf.lfbase.util.WebUtil.parseIntSafe(s[40].trim()) ;
		sfTjssfz  = s[41].trim();
		
		// This runs after the default override, so "getuserbm" or "getuserid" coming from cell 6,
		// 26 or 27 supplies option source "000" or "001" when none is set. applyDefaults then sees
		// that source and, with a blank bdxmlx and a columnType other than 3 or 4, picks "030".
		if ( com.lf.lfbase.util.WebUtil.isBlank(itemOptionSourceId)) {
			if ( defaultValue.equalsIgnoreCase("getuserbm")) {
				itemOptionSourceId = "000" ;
			}
			else if(defaultValue.equalsIgnoreCase("getuserid")) {
				itemOptionSourceId = "001" ;
			}
		}
		// The sum flag survives only for column types 2 and 6; any other value, including blank,
		// becomes "0".
		if (  ( columnType.equalsIgnoreCase("2") || columnType.equalsIgnoreCase("6") ) && isRequiredSum.equalsIgnoreCase("1") ) {
			isRequiredSum = "1" ;
		} else {
			isRequiredSum = "0" ;
		}
		// This must run last, because it reads columnType, itemOptionSourceId and itemNoSourceId
		// as adjusted above.
		this.applyDefaults();
	}

	/**
	 * The checks run in this order, so columnType "2" yields "03" whatever bdxmlx holds. bdxmlx
	 * "131" and columnType "3" both give "04".
	 */
	public final String getTypeCode() {
		// 按列类型和表单项类型返回类型代码
		String s = "";
		if (columnType.equalsIgnoreCase("2")) {
			s = "03" ;
		} else if (columnType.equalsIgnoreCase("6")) {
			s = "02";
		} else if (bdxmlx.equalsIgnoreCase("131")) {
			s = "04";
		} else if ( bdxmlx.equalsIgnoreCase("132") ) {
			s = "11";
		} else if (columnType.equalsIgnoreCase("3")) {
			s = "04";
		} else {
			s = "01";
		}
		return s;
	}

	/**
	 * Returns two statements separated by CRLF: a delete by defineId, then an insert whose values
	 * follow the column list order. Only displayName, defaultValue and xtDefaultDefine pass
	 * through escapeSqlQuote. decimalNum and colLine are written as quoted strings.
	 */
	public final String toInsertSql() {
		String s = "";
		String LN = "\r\n";
		String sql = "delete xt_tables_define where id = '" + defineId + "'";
		s += sql + LN;
		sql = "insert into xt_tables_define (id                      ,table_name              ,row_index               ,colume_name             ,display_name            ,colume_type             ,default_value           ,is_required             ,is_unique               ,is_index                ,is_primary              ,is_readonly             ,is_hidden               ,item_no_source_id       ,item_option_source_id   ,is_qx_bm                ,is_qx_ry                ,is_add                  ,is_update               ,is_detail               ,is_list                 ,is_list_keyword_item    ,is_list_filter          ,is_list_order           ,list_order_type         ,enabled                 ,xtdefaultdefine         ,finaldefine             ,multicolumn_unique      ,bdxmlx      ,datedemo    ,autokeyword\t\t  ,is_required_sum         ,upload_main_col_name\t  ,upload_main_col_title\t  ,upload_main_col_type\t  ,decimal_num\t  ,item_option_source_name\t  ,is_pyzj,is_total_line,col_line,sf_tjssfz)";
		sql += "values(";
		sql += "'" + defineId + "',";
		sql += "'" + tableName + "',";
		sql += "'" + rowIndex + "',";
		sql += "'" + columnName + "',";
		sql += "'" + com.lf.lfbase.util.WebUtil.escapeSqlQuote(displayName) + "',";
		sql += "'" + columnType + "',";
		sql += "'" + com.lf.lfbase.util.WebUtil.escapeSqlQuote(defaultValue) + "',";
		sql += "'" + isRequired + "',";
		sql += "'" + isUnique + "',";
		sql += "'" + isIndex + "',";
		sql += "'" + isPrimary + "',";
		sql += "'" + isReadonly + "',";
		sql += "'" + isHidden + "',";
		sql += "'" + itemNoSourceId + "',";
		// 选项方案id和选项来源
		sql += "'" + itemOptionSourceId + "',";
		sql += "'" + isQxBm + "',";
		sql += "'" + isQxRy + "',";
		sql += "'" + isAdd + "',";
		sql += "'" + this.isUpdate + "',";
		sql += "'" + isDetail + "',";
		sql += "'" + isList + "',";
		sql += "'" + isListKeywordItem + "',";
		sql += "'" + isListFilter + "',";
		sql += "'" + isListOrder + "',";
		sql += "'" + listOrderType + "',";
		sql += "'" + enabled + "',";
		sql += "'" + com.lf.lfbase.util.WebUtil.escapeSqlQuote(xtDefaultDefine) + "',";
		sql += "'" + finalDefine + "',";
		sql += "'" + multicolumnUnique + "',";
		sql += "'" + bdxmlx + "',";
		sql += "'" + datedemo + "',";
		sql += "'" + autoKeyword + "',";
		sql += "'" + isRequiredSum + "',";
		sql += "'" + uploadMainColName + "',";
		sql += "'" + uploadMainColTitle + "',";
		sql += "'" + uploadMainColType + "',";
		sql += "'" + decimalNum + "',";
		sql += "'" + itemOptionSourceName + "',";
		sql += "'" + isPyzj + "',";
		sql += "'" + isTotalLine + "',";
		sql += "'" + colLine + "',";
		sql += "'" + sfTjssfz + "'";
		sql += ")";
		s += sql + LN;
		return s;
	}

	/**
	 * Returns true for a total line, columnType "4" or bdxmlx "140".
	 */
	public final boolean isSpecialType() {
		// 总计行, 列类型 4 或表单项类型 140
		if (isTotalLine.equalsIgnoreCase("1") || columnType.equalsIgnoreCase("4") || bdxmlx.equalsIgnoreCase("140")) {
			return true;
		} else {
			return false;
		}
	}
}
