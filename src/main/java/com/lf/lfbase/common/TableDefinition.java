/*
 * Holds one configured table's metadata: header settings from xt_tables in the public fields, and
 * its column definitions as TableDefine entries in fields. loadTable fills both from the database
 * and has to run, or fields has to be assigned, before any method that walks fields. From that
 * state, buildScript emits create or alter DDL for the physical table and buildInsertScript emits
 * statements that rewrite the xt_tables row. The other instance methods look up, check, format and
 * filter columns. uniqueTableName, buildJoinCondition and buildJoinClause are static and use no
 * instance state.
 */
package com.lf.lfbase.common;

import java.text.DecimalFormat;
import java.util.ArrayList;

import com.lf.lfbase.util.WebUtil;

public final class TableDefinition {
	public TableDefinition() {
	}

	//原表名
	public String tableName; 
	
	
	/**
	 * Returns the name unchanged when xt_tables has no such row; otherwise returns the name plus
	 * the smallest free numeric suffix.
	 */
	public static String uniqueTableName(String tableName) throws Exception {
		String tableNameA = tableName;
		String[] tmpRows;
		
		if ((tmpRows = com.lf.lfbase.sql.SqlQuery.queryRows(
				"select table_name from xt_tables where table_name = '"
						+ tableNameA + "'")) != null
				&& tmpRows.length > 0) {

			int i = 0;

			// Trace for "t" taken and "t0" taken: the query for t0 finds a row (i becomes 1), the
			// query for t1 finds none (i becomes 2), and the result is t1.
			while (tmpRows != null && tmpRows.length > 0) {
				tmpRows = com.lf.lfbase.sql.SqlQuery.queryRows("select table_name from xt_tables where table_name = '"
								+ tableNameA
								+ Integer.toString(i) + "'");
				i++;
			}
			// i has already been advanced past the first free suffix
			tableNameA += Integer.toString(i - 1);			
		}
		return tableNameA; 
	}

	  /**
	   * A blank name or value leaves the labels as they are; otherwise it sets displayName on
	   * every column with that name, ignoring case, not just the first.
	   */
	  private void setFieldValue(String fieldName, String value) {
	    if (WebUtil.isBlank(fieldName)) {
	      return;
	    }
	    if (WebUtil.isBlank(value)) {
	      return;
	    }
	    for (int i = 0; i < fields.size(); i++) {
	      TableDefine tfi = (TableDefine) fields.get(i);
	      if (tfi.columnName.equalsIgnoreCase(fieldName)) {
	        tfi.displayName = value;
	      }
	    }
	  }

	  /**
	   * Builds one ALTER TABLE ... ADD statement for the defined columns that the physical table
	   * does not yet have; it never drops or changes existing columns.
	   */
	  private String buildAlterSql() throws Exception {

	    String oldTableName = tableName;
	    String tmpSql = "select name from view_table_type where table_type = 'table' and name = '"+oldTableName+"'";
	    String[] tmpRows = com.lf.lfbase.sql.SqlQuery.queryRows(tmpSql);
	    // Returns "" with no trailing newline when no object of type 'table' has this name.
	    if (tmpRows==null || tmpRows.length<1) {
	      return "";
	    }
	    String ret = "";
	    tmpSql = "select a.name colume_name From syscolumns A Inner Join sysobjects D On A.ID=D.ID where d.name = '"+oldTableName+"'";
	    tmpRows = com.lf.lfbase.sql.SqlQuery.queryRows(tmpSql);
	    // Existing column names go into a LowerCaseMap, so "Qty" in the database matches "qty" in
	    // the definition.
	    LowerCaseMap fieldMap = new LowerCaseMap();
	    for (int i = 0; i < tmpRows.length; i++) {
	      fieldMap.putIgnoreCase(tmpRows[i], tmpRows[i]);
	    }

	    for (int i = 0; i < fields.size(); i++) {
	      String fn = null;
	      TableDefine tfi = (TableDefine) fields.get(i);
	      fn = (String) fieldMap.getIgnoreCase(tfi.columnName);
	      if (WebUtil.isBlank(fn)) {
	        ret += "   " + tfi.columnName + "   ";
	        // Type "2" gets a fixed numeric(19, 8) not null default 0 instead of the looked-up
	        // type, so rows already in the table receive 0.
	        if (!tfi.columnType.equalsIgnoreCase("2")) {
	          ret += getSqlDataType(tfi.columnType);
	        }
	        else {
	          ret += "numeric(19, 8)   not null default 0";
	        }
	        ret += ",";
	      }
	    }
	    if (!WebUtil.isBlank(ret)) {
	      ret = " alter table " + oldTableName + " add  " + ret;
	      // trim then cutting the last character removes the trailing comma: "alter table t add
	      // a int," becomes "alter table t add   a int".
	      ret = ret.trim();
	      ret = ret.substring(0, ret.length() - 1);
	    }
	    // When no column is missing, ret is blank and only " \r\n " is returned.
	    return ret + " \r\n ";
	  }

	  /**
	   * Emits CREATE TABLE with every defined column in list order, its looked-up type and
	   * "primary key" where isPrimary is "1", each followed by a comma separator.
	   */
	  private String buildCreateSql() throws Exception {
	    String oldTableName = tableName;
	    String memo = "";
	    String ret = "";
	    ret += "" + memo + "create table " + oldTableName + "  (";

	    for (int i = 0; i < fields.size(); i++) {
	      TableDefine tfi = (TableDefine) fields.get(i);
	      ret = ret + "   " + tfi.columnName + "   ";
	      ret = ret + getSqlDataType(tfi.columnType);
	      if (tfi.isPrimary.equalsIgnoreCase("1")) {
	        ret += "  primary key ";
	      }
	      ret += "  ,   ";
	    }
	    ret += ")";

	    return ret + " \r\n ";
	  }

	  /**
	   * Matches on name only: no row in view_table_type gives the create statement, any row gives
	   * buildAlterSql, which itself returns "" unless that object's type is 'table'.
	   */
	  public final String buildScript() throws Exception {
	    String oldTableName = tableName;
	    String ret = null;
	    String isExists = "select name from view_table_type where name = '"+oldTableName+"'";
	    String tmpRows[] = com.lf.lfbase.sql.SqlQuery.queryRows(isExists);
	    if (tmpRows.length == 0) {
	      ret = buildCreateSql();
	    }
	    else {
	      ret = buildAlterSql();
	    }
	    return ret;
	  }

	  /**
	   * Maps a columnType code to the text of the first xt_inneroption_code row in group
	   * sqlserverdatatype; an unknown code yields "", so the column gets no type text.
	   */
	  private static String getSqlDataType(String valueType) throws Exception {
	    String querySQL = "select code_title from xt_inneroption_code where code_value = '"+valueType+"' and group_name = '"+"sqlserverdatatype"+"'";
	    String tmpRows[] = com.lf.lfbase.sql.SqlQuery.queryRows(querySQL);
	    if(tmpRows.length>0){
	      return tmpRows[0];
	    }else {
	      return "";
	    }
	  }
	
	
	public String displayName; //显示名称
	public String enabledControl;
	public String auditFlag;
	public String lockFlag;
	public String recordFlag;
	public String autoNumberFlag;
	public String autoKeyword;
	
	public String closeFlag;
	public String enableFlag;
	public String nameColumn;
	public String dateColumn;
	/**
	 * Set by loadTable from the comma-separated log_cols value, and an empty array rather than
	 * null when that value is blank.
	 */
	public String[] logColumns;
	
	public String operatorFlag;
	
	public String deptColumnTitle;
	public String staffColumnTitle; //业务员
	
	public String operateFlag;//操作表标志
	public String splitCount;
	public String mergeFlag;
	public String lockedFlag;
	public String redFlag;
	  public String mainColumns;
	  public String description;
	  
	  
	/**
	 * TableDefine entries in row_index order, possibly led by a synthetic "id" key; null until
	 * loadTable or a caller assigns it.
	 */
	public ArrayList fields;

	/**
	 * Returns copy() of the first column matching case-insensitively, or null when none matches.
	 */
	public final TableDefine findField(String fieldName) {
	  int i;
	  for(i=0;i<fields.size();i++){
	    if(((TableDefine)fields.get(i)).columnName.equalsIgnoreCase(fieldName))
	      return ((TableDefine)fields.get(i)).copy();
	  }
	  return null;
	}
	
	/**
	 * Returns the displayName of the first matching column, or "" when none matches.
	 */
	public final String getFieldValue(String fieldName){
	  int i;
	  for(i=0;i<fields.size();i++){
	    if(((TableDefine)fields.get(i)).columnName.equalsIgnoreCase(fieldName))
	      return ((TableDefine)fields.get(i)).displayName;
	  }
	  return "";
	}

	public final String buildInsertScript(){
	  String ret = "";
	  String divStr = "\r\n";
	  // Removes both the header row and this table's column rows; the script then reinserts only
	  // the xt_tables row.
	  ret += "delete xt_tables where table_name = '" + tableName + "'" + divStr;
	  ret += "delete  xt_tables_define where table_name = '" + tableName + "'" + divStr;
	  // Only displayName and the two column titles pass through escapeSqlQuote, and logColumns is
	  // joined back with commas.
	  ret += "insert into xt_tables "+
	    "(id,"+
	    "                    table_name     ,"+
	    "display_name   ,"+
	    "enabled_control,"+
	    "shbz           ,"+
	    "jzbz           ,"+
	    "jlbz           ,"+
	    "zdbz           ,"+
	    "autokeyword    ,"+
	    "jiezbz         ,"+
	    "qykz           ,"+
	    "name_col       ,"+
	    "date_col       ,"+
	    "log_cols       ,"+
	    "ywybz          ,"+
	    "ywbm_col_title ,"+
	    "ywy_col_title  ,"+
	    "czbz           ,"+
	    "cpfzhs         ,"+
	    "hzbz         ,"+
	    "gbbz         ,"+
	    "hongzibz         ,"+
	    "zycols         ,"+
	    "type         ,"+
	    "description    )"+
	    "values("+
	    "'" + tableName + "'," +
	    "'" + tableName + "'," +
	    "'" + WebUtil.escapeSqlQuote(displayName) + "',"+
	    "'" + enabledControl + "',"+
	    "'" + auditFlag + "',"+
	    "'" + lockFlag + "',"+
	    "'" + recordFlag + "',"+
	    "'" + autoNumberFlag + "',"+
	    "'" + autoKeyword + "',"+
	    "'" + closeFlag + "',"+
	    "'" + enableFlag + "',"+
	    "'" + nameColumn + "',"+
	    "'" + dateColumn + "',"+
	    "'" + WebUtil.join(logColumns,",") + "',"+
	    "'" + operatorFlag + "',"+
	    "'" + WebUtil.escapeSqlQuote(deptColumnTitle) + "',"+
	    "'" + WebUtil.escapeSqlQuote(staffColumnTitle) + "',"+
	    "'" + operateFlag + "',"+
	    "'" + splitCount + "',"+
	    "'" + mergeFlag + "',"+
	    "'" + lockedFlag + "',"+
	    "'" + redFlag + "',"+
	    "'" + mainColumns + "',"+
	    "'" + description + "',"+
	    "''" + ")"+
	    "";
	  // Ends on a line break so further statements can be appended to the script.
	  ret += divStr;

	 
	  return ret;
	}

	/**
	 * The copy gets its own logColumns array (empty when the source is null) and its own fields
	 * list, but the list holds the same TableDefine objects; fields must not be null.
	 */
	public final TableDefinition copy(){
	  TableDefinition tTable = new TableDefinition();
	  tTable.tableName = tableName;
	  tTable.displayName =displayName;
	  tTable.enabledControl = enabledControl;
	  tTable.auditFlag = auditFlag;
	  tTable.lockFlag = lockFlag;
	  tTable.recordFlag = recordFlag;
	  tTable.autoNumberFlag = autoNumberFlag;
	  tTable.autoKeyword = autoKeyword;
	  tTable.closeFlag = closeFlag;
	  tTable.enableFlag = enableFlag;
	  tTable.nameColumn = nameColumn;
	  tTable.dateColumn = dateColumn;
	  if(logColumns!=null) {
	    tTable.logColumns = new String[logColumns.length];
	    int i;
	    for(i=0;i<logColumns.length;++i) {
	      tTable.logColumns[i] = logColumns[i];
	    }
	  }
	  else {
	    tTable.logColumns = new String[0];
	  }
	  tTable.operatorFlag = operatorFlag;
	  tTable.deptColumnTitle = deptColumnTitle;
	  tTable.staffColumnTitle = staffColumnTitle;
	  tTable.operateFlag = operateFlag;
	  tTable.splitCount = splitCount;
	  tTable.mergeFlag = mergeFlag;
	  tTable.lockedFlag = lockedFlag;
	  tTable.redFlag = redFlag;
	  tTable.mainColumns = mainColumns;
	  tTable.description = description;
	  tTable.fields = new ArrayList();
	  int i;
	  for(i=0;i<fields.size();++i) {
	    tTable.fields.add(fields.get(i));
	  }
	  return tTable;
	}



	/**
	 * Maps each comma-separated name to its 1-based position in fields, or "0" when absent: "a,x"
	 * with fields [id, a] gives ["2", "0"]. Returns null when the split gives nothing.
	 */
	public final String[] getFieldIndexes(String str) throws Exception {
	  String[] st = WebUtil.split(str,",");
	  if(st!=null && st.length>=1) {
	    String[] grids = new String[st.length];
	    int i,j;
	    for(i=0;i<st.length;++i) {
	      int seq = 0;
	      for(j=0;j<fields.size(); ++j) {
	        if(st[i].equalsIgnoreCase(((TableDefine)fields.get(j)).columnName)) {
	          seq = j+1;
	          break;
	        }
	      }
	      grids[i] = Integer.toString(seq);
	    }
	    return grids;
	  }
	  return null;
	}

	public final boolean isLogColumn(String columnName){
	  int i;
	  // A null logColumns ends the loop at once, so the result is false.
	  for(i=0;logColumns!=null && i<logColumns.length;++i) {
	    if(logColumns[i].equalsIgnoreCase(columnName)) {
	      return true;
	    }
	  }
	  return false;
	}

	/**
	 * When operateFlag is "1", reads the row chId in this table for a target table, a key and a
	 * column name, and builds an UPDATE that writes cz into that column of the target row;
	 * otherwise returns "".
	 */
	public final String buildUpdateSql(String chId,String cz) throws Exception {
	  String ret = "";
	  String[] mm = null;

	  if(this.operateFlag.equalsIgnoreCase("1")) {
	    // The results come back flattened, so mm[0], mm[1] and mm[2] are czbm, cz_id and czhxzd of
	    // the first row.
	    mm = com.lf.lfbase.sql.SqlQuery.queryRows(" select czbm,cz_id,czhxzd from "+this.tableName + " where "+this.getPrimaryKeyName() + "='"+chId+"'");
	    if(mm!=null && mm.length>0) {
	      String ywtc_table_name = mm[0];
	      String czhkh = mm[1];
	      String czhxzd = mm[2];
	      // A blank or "0" czhxzd means there is no target column, and "" is returned.
	      if(!WebUtil.isBlank(czhxzd) && !czhxzd.equalsIgnoreCase("0")) {
	        if(!WebUtil.isBlank(ywtc_table_name) && !WebUtil.isBlank(czhkh)) {
	          TableDefinition tDef = TableMetaUtil.getTableInfo(ywtc_table_name);
	          // The target row is found through the primary key of the target table's own
	          // definition, loaded by name.
	          ret = "update " + ywtc_table_name + " set "+czhxzd+" = '"+cz + "' where "+tDef.getPrimaryKeyName()+" ='"+czhkh+"'";
	        }
	      }
	    }
	  }
	  return ret;
	}



	/**
	 * Checks run in order: blank fails, then any entry of BillSettings.fieldListText, any text
	 * containing a quote, or any defined column passes.
	 */
	public final boolean isValidField(String expr) {
	  if(WebUtil.isBlank(expr)) return false;
	  String[] st = WebUtil.split(BillSettings.fieldListText,",");
	  int i;
	  for(i=0;i<st.length;++i) {
	    if(st[i].equalsIgnoreCase(expr)) {
	      return true;
	    }
	  }
	  if(expr.indexOf("'")>=0) {
	    return true;
	  }
	  for(i=0;i<fields.size();++i) {
	    if(((TableDefine)fields.get(i)).columnName.equalsIgnoreCase(expr)) {
	      return true;
	    }
	  }
	  // Last resort: a trial "select top 1" of the expression; any exception makes it invalid.
	  try {
	    com.lf.lfbase.sql.SqlQuery.queryRows(" select top 1 "+expr+" from  "+this.tableName);
	  }
	  catch(Exception e) {
	    return false;
	  }
	  return true;
	}

	/**
	 * CheckFields 检查输入参数中的“,”分割的字段是否有效
	 *
	 * @param fields String 要检查的字段
	 * @throws Exception 字段无效时
	 */
	public final void checkFields(String fields) throws Exception {
	  if (WebUtil.isBlank(fields)) {
	    return;
	  }
	  String[] st = WebUtil.split(fields, ",");
	  int i;
	  for (i = 0; i < st.length; ++i) {
	    // Stops at the first invalid entry, so only that one is named in the message.
	    if (!isValidField(st[i])) {
	        throw new Exception("在[" + tableName + "]表中["+st[i]+"]字段不存在！");
	    }
	  }
	}

	public final void loadTable(String txName) throws Exception {
	  // Holds one xt_tables_define row of 42 columns; the same array is refilled for each row.
	  String[] row = new String[42];
	  String sql;
	  sql =
	      "select table_name,display_name,enabled_control ,shbz,jzbz,jlbz,zdbz,autokeyword,jiezbz,qykz  ,name_col ,date_col,log_cols,ywybz,ywbm_col_title,ywy_col_title,czbz,cpfzhs,hzbz,gbbz,hongzibz,zycols,type from xt_tables where  table_name='" + txName + "'";
	  String[] m = com.lf.lfbase.sql.SqlQuery.queryRows(sql);

	  // With no header row it returns at once, leaving every field, fields included, as it was.
	  if (m == null || m.length<1)
	    return;

	  // The header's 23 columns fill m[0] to m[22] in select order.
	  tableName = WebUtil.nullToEmpty(m[0]);
	  displayName = WebUtil.nullToEmpty(m[1]);
	  enabledControl = WebUtil.nullToEmpty(m[2]);
	  auditFlag = WebUtil.nullToEmpty(m[3]);
	  lockFlag = WebUtil.nullToEmpty(m[4]);
	  recordFlag = WebUtil.nullToEmpty(m[5]);
	  autoNumberFlag = WebUtil.nullToEmpty(m[6]);
	  autoKeyword = WebUtil.nullToEmpty(m[7]);
	  closeFlag = WebUtil.nullToEmpty(m[8]);
	  enableFlag = WebUtil.nullToEmpty(m[9]);
	  nameColumn = WebUtil.nullToEmpty(m[10]);
	  dateColumn = WebUtil.nullToEmpty(m[11]);
	  if(!WebUtil.isBlank(m[12])) {
	    logColumns = WebUtil.split(m[12],",");
	  }
	  else {
	    logColumns = new String[0];
	  }
	  operatorFlag = WebUtil.nullToEmpty(m[13]);
	  deptColumnTitle = WebUtil.nullToEmpty(m[14]);
	  staffColumnTitle = WebUtil.nullToEmpty(m[15]);
	  operateFlag = WebUtil.nullToEmpty(m[16]);
	  splitCount = WebUtil.nullToEmpty(m[17]);
	  mergeFlag = WebUtil.nullToEmpty(m[18]);
	  lockedFlag = WebUtil.nullToEmpty(m[19]);
	  redFlag = WebUtil.nullToEmpty(m[20]);
	  mainColumns = WebUtil.nullToEmpty(m[21]);
	  description = WebUtil.nullToEmpty(m[22]);

	  // Appends nameColumn when mainColumns does not contain it as a substring: "code" with "name"
	  // becomes "code,name". A blank nameColumn is found at index 0, so nothing is added.
	  if (mainColumns.indexOf(nameColumn) < 0)
	    mainColumns += "," + nameColumn;

	  sql =
	      "select * from xt_tables_define where table_name='" + txName + "' and enabled='1' order by row_index ";
	  String[] m2 = com.lf.lfbase.sql.SqlQuery.queryRows(sql);

	  // Fewer than 42 values means not one enabled column row, which is reported as an undeclared
	  // table.
	  if (m2 == null || m2.length < 42)
	    throw new Exception(" 系统中没有找到此表的声明："+txName);
	    
	  String sql_primaryKey = "select count(*) from xt_tables_define where is_primary = '1' and table_name='"+txName+"'";
	  m = com.lf.lfbase.sql.SqlQuery.queryRows(sql_primaryKey);
	  fields = new ArrayList();
	  // With no primary key declared, a hidden "id" key with type "1" is put first, so
	  // getPrimaryKeyName and getFieldIndexes see it at position 1.
	  if(m==null || m.length<1 || m[0].equalsIgnoreCase("0")) {
	    TableDefine tTableField = new TableDefine();
	    tTableField.rowIndex = "0";
	    tTableField.columnName = "id";
	    tTableField.isPrimary = "1";
	    tTableField.displayName = "primary key";
	    tTableField.isHidden = "1";
	    tTableField.isAdd = "1";
	    tTableField.isDetail = "1";
	    tTableField.isUpdate = "1";
	    tTableField.isList = "1";
	    tTableField.columnType = "1";
	    tTableField.tableName = txName;
	    fields.add(tTableField);
	  }
	  // Each group of 42 consecutive values is one column row.
	  for (int i = 0; i < m2.length/42; ++i) {
	    for (int k = 0; k < 42; k++) {
	      row[k] = m2[i * 42 + k];
	    }
	    TableDefine tTableField = new TableDefine();
	    tTableField.loadFromArray(row);
	    fields.add(tTableField);
	  }
		// For each flag equal to "1", collectItems gets the list with that flag's xt_tables column
		// name as the key.
		if (operatorFlag.equalsIgnoreCase("1")) {
			ItemDefineCache.collectItems(fields, "ywybz", tableName);
		}			 
		  if(this.recordFlag.equalsIgnoreCase("1")) {
			  ItemDefineCache.collectItems(fields, "jlbz", tableName);
		  }
		  if(this.auditFlag.equalsIgnoreCase("1")) {
			  ItemDefineCache.collectItems(fields, "shbz", tableName);
		  }
		 
		  if(this.mergeFlag.equalsIgnoreCase("1")) {
			  ItemDefineCache.collectItems(fields, "hzbz", tableName);
		  }
		 
		  if(this.lockFlag.equalsIgnoreCase("1")) {
			  ItemDefineCache.collectItems(fields, "jzbz", tableName);
		  }
		 
		  if(this.lockedFlag.equalsIgnoreCase("1")) {
			  ItemDefineCache.collectItems(fields, "gbbz", tableName);
		  }
		 

		  if(this.enabledControl.equalsIgnoreCase("1")) {
			  ItemDefineCache.collectItems(fields,"enabled_control", tableName);
		  }
		 
		  if(this.autoNumberFlag.equalsIgnoreCase("1")) {
			  ItemDefineCache.collectItems(fields, "zdbz", tableName);
		  }
		 if(this.autoKeyword.equalsIgnoreCase("1")) {
			  ItemDefineCache.collectItems(fields, "autokeyword", tableName);
		  }
	
		  if(this.closeFlag.equalsIgnoreCase("1")) {
			  ItemDefineCache.collectItems(fields, "jiezbz", tableName);
		  }
		 
		  if(this.operateFlag.equalsIgnoreCase("1")) {
			  ItemDefineCache.collectItems(fields,"czbz", tableName);
		  }
		  
		  if(this.splitCount.equalsIgnoreCase("1")) {
			  ItemDefineCache.collectItems(fields,"cpfzhs", tableName);
		  }
		  if(this.redFlag.equalsIgnoreCase("1")) {
			  ItemDefineCache.collectItems(fields,"hongzibz", tableName);
		  }

	  // Runs after the collectItems calls, so the titles also reach any matching fields left in
	  // the list by those calls.
	  if (!WebUtil.isBlank(deptColumnTitle)) {
	    setFieldValue("ywbm_mc", deptColumnTitle);
	    setFieldValue("ywbm_id", deptColumnTitle);
	  }
	  if (!WebUtil.isBlank(staffColumnTitle)) {
	    setFieldValue("ywy_mc", staffColumnTitle);
	    setFieldValue("ywy_id", staffColumnTitle);
	  }

	}//loadTable 方法结束

	/**
	 * Returns the first column with isPrimary "1", or null.
	 */
	public final String getPrimaryKeyName() throws Exception{
	  int i;
	  for(i=0;i<fields.size();++i) {
	    if(((TableDefine)fields.get(i)).isPrimary.equalsIgnoreCase("1")) {
	      return ((TableDefine)fields.get(i)).columnName;
	    }
	  }
	  return null;
	}

	/**
	 * Starts from the date range's whereClause, or r[0] when there is none. Each later table is
	 * joined to r[0] if possible, or else to the first earlier table that links: with [a, b, c]
	 * where c links only to b, the b–c clause is appended. It throws when no table links.
	 */
	public static String buildJoinCondition(DateRangeControl dr, String[] r) throws Exception {
		String ret;
		String temp;
		int i, j;

		if (dr!=null) {
			ret = dr.whereClause;
		} else { //没有设置时间段
			ret = r[0];
		}				
		
		if (r.length > 1) {
			for (i = 1; i < r.length; i++) {
				temp = MasterSubLinkCache.buildJoinClause(r[0], r[i]);
				if (WebUtil.isBlank(temp)) {
					int found = 0;
					for (j = 1; j < i; j++) {
						temp = MasterSubLinkCache.buildJoinClause(r[j], r[i]);
						if (!WebUtil.isBlank(temp)) {
							ret += temp;
							found = 1;
							break;
						}
					}
					if (found == 0) {
						throw new Exception(r[i] + " 没有联接!");
					}
				} else {
					ret += temp;
				}
			}
		}

		return ret;
	}

	/**
	 * Joins each r[i] after the first to r[0] with " and "; a single-table array gives "".
	 */
	public static String buildJoinClause(String[] r) throws Exception {
		
		String ret = "";
		MasterSubLink tr;
		
		if (r.length > 1) {
			
			int i;
			for (i = 1; i < r.length; i++) {
				
				// jc_chda is joined without a lookup, as r[0].ch_id = jc_chda.id.
				if (r[i].equalsIgnoreCase("jc_chda") ){
					if (!WebUtil.isBlank(ret)) {
						ret += " and  ";
					}
					ret += r[0] + ".ch_id = "+r[i]+".id";
				} else {
					tr =MasterSubLinkCache.findRelation(r[0],r[i]);
					if (tr == null){
						throw new Exception(r[0]+" "+r[i]+"的表连接关系没有建立！");
					} else {
						if (!WebUtil.isBlank(ret)) {
							ret += " and  ";
						}
						ret += tr.mainTable + "."+ tr.subTable + "=" + tr.mainLabel+"."+tr.subLabel;
					}
				
				}				
		    }
		}

		return ret ;
	}

	/**
	 * Falls back to a fixed default label when no title is configured.
	 */
	public final String getDeptLabel() {
		String str = deptColumnTitle;
		if (WebUtil.isBlank(str)) {
			str = "业务部门";
		}

		return str;
	}

	/**
	 * Same fallback rule as getDeptLabel, with its own default.
	 */
	public final String getStaffLabel() {
		String str = staffColumnTitle;
		if (WebUtil.isBlank(str)) {
			str = "业务员";
		}
		return str;
	}
	
	/**
	 * Comma-joins the columns whose isPyzj is "1", dropping the leading comma: ",a,b" becomes
	 * "a,b".
	 */
	public final String getListFieldNames() {
		String names = "";
		for (int i = 0; i < fields.size(); i++) {
			if (((TableDefine) fields.get(i)).isPyzj.equalsIgnoreCase("1")) {
				names += "," + ((TableDefine) fields.get(i)).columnName;
			}
		}
		if(!WebUtil.isBlank(names)) {
			names = names.substring(1);
		}
		return names;
    }
    
	public final String formatValue(String fldName,String val) {
    	if(WebUtil.isBlank(fldName)) return val;
    	// Only the first space-separated word is matched, so "amount desc" looks up amount.
    	String[] strs = WebUtil.split(fldName," ");
    	if(strs.length>1) fldName = strs[0];
    	if(WebUtil.isBlank(val)) return val;
    	int i;
    	for(i=0;i<fields.size();++i) {
    		TableDefine tfi = (TableDefine)fields.get(i);
    		if(tfi.columnName.equalsIgnoreCase(fldName)) {
    			// Type "2" uses a grouped pattern with the column's decimalNum digits; unparseable
    			// text goes through parseDoubleSafe.
    			if(tfi.columnType.equalsIgnoreCase("2")) {
    				double d = WebUtil.parseDoubleSafe(val);
    				DecimalFormat dFormat = new DecimalFormat(WebUtil.groupedNumberPattern(tfi.decimalNum));
    				return dFormat.format(d);
    			}
    			else if(tfi.columnType.equalsIgnoreCase("6")) {
    				double d = WebUtil.parseDoubleSafe(val);
    				DecimalFormat dFormat = new DecimalFormat("###0");
    				return dFormat.format(d);
    			}
    			else {
    				return val;
    			}
    		}
    	}
    	return val;
    }
    
	/**
	 * Columns with isAdd "1" that are not hidden.
	 */
	public final ArrayList getSplitFieldList(){
    	ArrayList alRes = new ArrayList();
    	int count = fields.size();
    	int i;
    	for(i=0;i<count;++i) {
    		TableDefine tFdDef = (TableDefine)fields.get(i);
    		if(tFdDef.isAdd.equalsIgnoreCase("1") && !tFdDef.isHidden.equalsIgnoreCase("1")) {
    			alRes.add(tFdDef);
    		}
    	}
    	return alRes;
    }
    
	/**
	 * Columns with isUpdate "1" that are not hidden.
	 */
	public final ArrayList getMergeFieldList(){
    	ArrayList alRes = new ArrayList();
    	int count = fields.size();
    	int i;
    	for(i=0;i<count;++i) {
    		TableDefine tFdDef = (TableDefine)fields.get(i);
    		if(tFdDef.isUpdate.equalsIgnoreCase("1") && !tFdDef.isHidden.equalsIgnoreCase("1")) {
    			alRes.add(tFdDef);
    		}
    	}
    	return alRes;    	
    }
    
	/**
	 * Columns with isDetail "1" that are not hidden.
	 */
	public final ArrayList getLockedFieldList(){
    	ArrayList alRes = new ArrayList();
    	int count = fields.size();
    	int i;
    	for(i=0;i<count;++i) {
    		TableDefine tFdDef = (TableDefine)fields.get(i);
    		if(tFdDef.isDetail.equalsIgnoreCase("1") && !tFdDef.isHidden.equalsIgnoreCase("1")) {
    			alRes.add(tFdDef);
    		}
    	}
    	return alRes;
    }

}
