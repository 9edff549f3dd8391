/*
 * Writes user operation records into the `xt_log` table. `logAdd`, `logModify` and `logView` each
 * first trigger warning rules through `WarnRuleRunner`, then check the table's metadata for
 * configured log columns. They build an `OperationLog` via `newLog`, fill in the business table,
 * record id, an identifier and a description of the column values, and either save it or return
 * its insert SQL. A table without any log columns produces no record. `logOperation` writes a bare
 * record holding only the user and time.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

/*
 * 用户操作日志
 */
public final class OperationLog
{
	public String logId;   // 记录id，唯一。
	public String uid;         // 操作用户id
	public String opt;         // 操作类型：1新增，2修改，3查看
	public String datetime;    // 事件发生日期时间
	public String ip;          // 客户端ip
	public String ywb;         // 操作业务对应数据表名称
	public String ywId;        // 操作业务对应的数据id
	public String identifier;  // 业务单据标识
	public String content;     // 变更的内容、描述

	/**
	 * The shared, static map of tables seen by `logAdd` is filled the first time each table passes
	 * through, and it lives for the whole application.
	 */
	public final static LowerCaseMap logger = new LowerCaseMap() ;

	/*
	 * 创建记录。
	 */
	private static OperationLog newLog( UserLogin oUser ) throws Exception
	{
		// Each record gets a fresh serial id, the current date-time, and the user's id and client
		// IP. The business fields start as empty strings so that the SQL never carries a Java null
		// for them.
		OperationLog log = new OperationLog();

		log.logId = WebUtil.generateSerialId();
		log.uid = oUser.userId;
		log.opt = "";
		log.datetime = WebUtil.nowDateTime();
		log.ip = oUser.ip;
		log.ywb = "";
		log.ywId = "";
		log.identifier = "";
		log.content = "" ;

		return log;
	}

	// 保存。
	public final void save() throws Exception
	{
		// Every value is single-quoted and has its quotes escaped. `identifier` is escaped
		// directly, while the others pass through `quoteValue`, so a null field is stored as the
		// text 'null'.
		String sql = "insert into xt_log (id,uid,opt,datetime,ip,ywb,yw_id,identifier,content) values("
		+ "'" + quoteValue( logId ) + "'," + "'"
		+ quoteValue( uid ) + "'," + "'"
		+ quoteValue( opt ) + "'," + "'"
		+ quoteValue( datetime ) + "'," + "'"
		+ quoteValue( ip ) + "'," + "'"
		+ quoteValue( ywb ) + "','"
		+ quoteValue( ywId ) + "',"
		+ "'" + WebUtil.escapeSqlQuote( identifier ) + "',"
		+ "'" + quoteValue( content ) + "'"
		+ ")";

		SqlUpdater.executeUpdate( sql );
	}

	// 转义字符串中的单引号；null时按原样输出"null"。
	private static String quoteValue( String v )
	{
		// For example, a null value gives null and so is written as the text 'null', and O'Brien
		// becomes O''Brien.
		return v == null ? "null" : WebUtil.escapeSqlQuote( v );
	}

	/*
	 * 生成插入日志的sql。
	 */
	private String buildInsertSql()
	{
		// This builds the same statement as `save` without executing it, so `logView` can return
		// it and the caller decides when to run it.
		return "insert into xt_log (id,uid,opt,datetime,ip,ywb,yw_id,identifier,content) values("
		+ "'" + quoteValue( logId ) + "'," + "'" +
		quoteValue( uid ) + "'," + "'"
		+ quoteValue( opt ) + "'," + "'"
		+ quoteValue( datetime ) + "'," + "'"
		+ quoteValue( ip ) + "'," + "'"
		+ quoteValue( ywb ) + "','"
		+ quoteValue( ywId ) + "',"
		+ "'" + WebUtil.escapeSqlQuote( identifier ) + "',"
		+ "'" + quoteValue( content ) + "'"
		+ ")";
	}

	/*
	 * 读取表的明细单据；表不存在或没有设置日志字段时返回null。
	 */
	public static BillTemplate loadDetailBill( String selectedTable, String billId ) throws Exception
	{
		// No record is loaded when the table has no metadata or no columns marked for logging.
		TableDefinition tableInfo = TableMetaUtil.getTableInfo( selectedTable );
		if( tableInfo == null )
		{
			return null;
		}
		if( tableInfo.logColumns == null || tableInfo.logColumns.length < 1 )
		{
			return null;  // 没有勾选则退出。
		}

		// Detail bill definitions are found by the table name plus the "_detailBill" suffix.
		String configId = selectedTable +  "_detailBill" ;

		BillTemplate mainBill = BillService.loadBillDefinition( configId, billId ) ;

		return mainBill;
	}

	// 记录一条只含用户信息的操作日志。
	public static void logOperation( UserLogin oUser ) throws Exception
	{
		OperationLog log = newLog( oUser ) ;
		// Uses opt "4", which `newLog` leaves otherwise empty apart from user, time and IP.
		log.opt =  "4" ;
		log.save();
	}

	// 修改保存后写操作日志，只记录有变化的字段。
	public static void logModify( BillTemplate oldBill, BillTemplate mainBill, String selectedTable, String billId,  UserLogin oUser  ) throws Exception
	{
		// 第一步，预警规则处理。
		WarnRuleRunner.fireChangeWarns( oldBill, mainBill, selectedTable, billId ) ;

		// 第二步。写日志
		if( oldBill == null ) return ;  // 没有旧单据时不记录日志。

		// Changes are joined with CRLF line breaks. This point is reached only after the warning
		// rules have already run, so warnings fire even when no log row is written.
		String s = "\r\n";

		TableDefinition tableInfo = TableMetaUtil.getTableInfo( selectedTable );

		if( tableInfo == null ) return;

		if( tableInfo.logColumns == null || tableInfo.logColumns.length < 1 )
		{
			return;  // 没有勾选则退出。
		}

		if( mainBill == null )
		{
			return;
		}

		OperationLog log = newLog( oUser ) ;
		log.opt =  "2" ;
		log.ywb = selectedTable;
		log.ywId = billId;

		String identifier = "";
		String content = "";

		String nameColumn = tableInfo.nameColumn;
		if( WebUtil.isBlank(nameColumn) ) 
		{
			nameColumn = "";
		}

		// The loop pairs old and new columns by the same index, which assumes both bills share the
		// same column layout and length.
		for( int i = 0; i < mainBill.mainArea.columns.length; i++ )
		{                        
			// The identifier comes from the column named by the table's `nameColumn`, and a later
			// match overwrites an earlier one. A blank `nameColumn` becomes "", which only matches
			// a column with an empty `tableColName`.
			if( mainBill.mainArea.columns[ i ].tableColName.equalsIgnoreCase( nameColumn ) )  
			{
				identifier = "[" + mainBill.mainArea.columns[ i ].itemTitle + "]" + mainBill.mainArea.columns[ i ].value;
			}

			if( !tableInfo.isLogColumn( mainBill.mainArea.columns[ i ].tableColName )  ) {    // 如果没有选中

				continue; 
			}

			// Coded values are translated through their option source before comparing, so the log
			// shows readable text and compares old and new in the same form.
			String v2 = mainBill.mainArea.columns[ i ].value; // 新

			if( !WebUtil.isBlank( mainBill.mainArea.columns[ i ].optionSourceId ) )  // 如果字段需要翻译
			{
				v2  = OptionService.translateCodes( mainBill.mainArea.columns[ i ].optionSourceId,  v2 ) ;
			}

			String v1; // 旧
			v1 = oldBill.mainArea.columns[ i ].value; // 旧

			if( !WebUtil.isBlank( oldBill.mainArea.columns[ i ].optionSourceId )  )
			{
				v1  = OptionService.translateCodes( oldBill.mainArea.columns[ i ].optionSourceId,  v1 ) ;
			}

			// The comparison ignores case, so changing "abc" to "ABC" is not logged.
			if( !v1.equalsIgnoreCase( v2 ) )   // 新旧相等时不记录到日志。
			{
				// For example, a title of Qty changing from 5 to 7 appends "[Qty]5 ——> 7;"
				// followed by CRLF.
				content += "[" + mainBill.mainArea.columns[ i ].itemTitle +"]"+ v1 + " ——> " + v2 + ";" + s;
			}
		}

		if(  !WebUtil.isBlank(identifier) ) 
		{
			log.identifier = identifier;  // 标识
		}

		if(  !WebUtil.isBlank(content) )
		{
			log.content = content;
		}

		log.save();
	}

	// 增加操作日志，业务单据新增后保存日志。
	public static void logAdd( String selectedTable, String billId, UserLogin oUser  ) throws Exception
	{
		// 第一步，预警规则处理。
		WarnRuleRunner.fireInsertWarns( selectedTable, billId ) ;

		// 第二步。写日志
		TableDefinition tableInfo = TableMetaUtil.getTableInfo( selectedTable );

		// Entries for new records are separated by HTML line breaks, unlike the CRLF used for
		// modifications.
		String s = "<br>";

		if( tableInfo == null )
		{
			return;
		}

		// The table is recorded in the shared map as soon as its metadata exists, even if it has
		// no log columns.
		logger.putIgnoreCase( selectedTable.trim(), "正常" ) ;

		if( tableInfo.logColumns == null || tableInfo.logColumns.length < 1 )
		{
			return;  // 没有勾选则退出。
		}

		String configId = selectedTable +  "_detailBill" ;

		// The bill is reloaded by id after the insert, so the record reflects the stored values.
		BillTemplate mainBill = BillService.loadBillDefinition( configId, billId ) ;             
		if( mainBill == null )
		{
			return;
		}

		OperationLog log = newLog( oUser ) ;
		log.opt =  "1" ;
		log.ywb = selectedTable;
		log.ywId = billId;

		String identifier = "";
		String content = "";

		String nameColumn = tableInfo.nameColumn;
		if( WebUtil.isBlank(nameColumn) ) 
		{
			nameColumn = "";
		}
		for( int i = 0; i < mainBill.mainArea.columns.length; i++ )
		{                        
			if( mainBill.mainArea.columns[ i ].tableColName.equalsIgnoreCase( nameColumn ) )  
			{
				identifier = "[" + mainBill.mainArea.columns[ i ].itemTitle + "]" + mainBill.mainArea.columns[ i ].value;
			}

			if( !tableInfo.isLogColumn( mainBill.mainArea.columns[ i ].tableColName )  ) continue;    // 如果没有选中

			String v2 = mainBill.mainArea.columns[ i ].value; // 新

			if( !WebUtil.isBlank( mainBill.mainArea.columns[ i ].optionSourceId ) )  // 如果字段需要翻译
			{
				v2  = OptionService.translateCodes( mainBill.mainArea.columns[ i ].optionSourceId,  v2 ) ;
			}

			// Every logged column is listed with its new value, for example "[Qty]5;<br>".
			content += "[" + mainBill.mainArea.columns[ i ].itemTitle +"]"+ v2 + ";" + s;
		}

		if(  !WebUtil.isBlank(identifier) ) 
		{
			log.identifier = identifier;  // 标识
		}

		if(  !WebUtil.isBlank(content) )
		{
			log.content = content;
		}

		log.save();
	}

	// 查看操作日志。不直接保存，返回插入日志的sql。
	public static String logView( String selectedTable, String billId, UserLogin oUser ) throws Exception
	{
		// 第一步，预警规则处理。
		WarnRuleRunner.fireUpdateWarns( selectedTable, billId ) ;

		// 第二步。写日志
		TableDefinition tableInfo = TableMetaUtil.getTableInfo( selectedTable );

		// Like `logAdd`, entries are separated by HTML line breaks.
		String s = "<br>";

		if( tableInfo == null )
		{
			return "";
		}

		String configId = selectedTable +  "_detailBill" ;

		BillTemplate mainBill = BillService.loadBillDefinition( configId, billId ) ;             
		if( mainBill == null )
		{
			return "";
		}

		// `checkNoChildren` runs on the loaded bill's main area before the log-column check, so it
		// is applied even when no log SQL is returned.
		BillService.checkNoChildren( mainBill.mainArea ) ;

		if( tableInfo.logColumns == null || tableInfo.logColumns.length < 1 )
		{
			return "";  // 没有勾选则退出。
		}

		OperationLog log = newLog( oUser ) ;
		log.opt =  "3" ;
		log.ywb = selectedTable;
		log.ywId = billId;

		String identifier = "";
		String content = "";

		String nameColumn = tableInfo.nameColumn;
		if( WebUtil.isBlank(nameColumn) ) 
		{
			nameColumn = "";
		}

		for( int i = 0; i < mainBill.mainArea.columns.length; i++ )
		{                        
			if( mainBill.mainArea.columns[ i ].tableColName.equalsIgnoreCase( nameColumn ) )
			{
				identifier = "[" + mainBill.mainArea.columns[ i ].itemTitle + "]" + mainBill.mainArea.columns[ i ].value;
			}

			if( !tableInfo.isLogColumn( mainBill.mainArea.columns[ i ].tableColName )  ) continue;    // 如果没有选中

			String v2 = mainBill.mainArea.columns[ i ].value; // 新

			if( !WebUtil.isBlank( mainBill.mainArea.columns[ i ].optionSourceId ) )  // 如果字段需要翻译
			{
				v2  = OptionService.translateCodes( mainBill.mainArea.columns[ i ].optionSourceId,  v2 ) ;
			}

			content += "[" + mainBill.mainArea.columns[ i ].itemTitle +"]"+ v2 + ";" + s;
		}

		if(  !WebUtil.isBlank(identifier) ) 
		{
			log.identifier = identifier;  // 标识
		}

		if(  !WebUtil.isBlank(content) )
		{
			log.content = content;
		}

		// An empty string from any early return tells the caller there is nothing to execute.
		return log.buildInsertSql();   // 如果选中则返回sql
	}
}
