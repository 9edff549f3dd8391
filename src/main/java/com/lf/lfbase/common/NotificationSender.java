/*
 * Queues notifications by inserting rows into xt_wait_email, xt_wait_short_message and oa_alert,
 * with SQL built from strings passed through WebUtil.escapeSqlQuote and run by SqlUpdater. It also
 * reads contact pairs for customers, suppliers and users, and checks xt_tables_define for customer
 * or supplier columns. startAll and stopAll run template updates over every WarnDefine that
 * WarnDefineCache holds for a table.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

import java.util.ArrayList;

/**
 * Title: 消息通知的API。 Description: 将产生的消息写入到数据库中的指定表中等待后台再次发送。
 */

public final class NotificationSender {

	
	/*
	 * 取得指定客户的手机号码和email
	 * @return String[2]
	 *     0:手机号
	 *     1: email
	 */
	public static String[] getCustomerContact( String customerId) throws Exception{
		// queryRows returns a flat array, so exactly two cells means one matching row. No row or
		// several rows give a new String[2] whose entries are null, not "".
		String[] cont = SqlQuery.queryRows("select lxdh ,email from kh_da where id = '"+WebUtil.escapeSqlQuote(customerId) +"'");
		if( cont == null || cont.length != 2){
			cont = new String[2];
		}
		return cont;
	}
	
	/*
	 * 取得指定供应商的手机号码和email
	 * @return String[2]
	 *     0:手机号
	 *     1: email
	 */
	public static String[] getSupplierContact( String supplierId)throws Exception{
		// Same rule as the customer lookup: anything other than exactly one row gives two nulls.
		String[] cont = SqlQuery.queryRows("select lxdh ,email from gys_da where id = '"+WebUtil.escapeSqlQuote(supplierId) +"'");
		if( cont == null || cont.length != 2){
			cont = new String[2];
		}
		return cont;
	}
	/*
	 * 取得用户的手机号码和email
	 * @return String[2]
	 *     0:手机号
	 *     1: email
	 */
	public static String[] getUserContact( String userId) throws Exception{
		// Here the phone number comes from column sj, with the same two-null fallback.
		String[] cont = SqlQuery.queryRows("select sj,email from xt_yh where id = '"+WebUtil.escapeSqlQuote(userId) +"'");
		if( cont == null || cont.length != 2){
			cont = new String[2];
		}
		return cont;
	}
	
	public final static void queueEmail(String email,String title,String text,int retryCount) throws Exception{
		// A retry count of zero or less is stored as 1; for example, -3 gives xfscs '1'. A blank
		// title queues nothing and raises no error.
		if( retryCount <= 0) retryCount = 1;
		String date = WebUtil.nowDateTime();
		if( WebUtil.isBlank(title) )
			return ;
		// Every row gets a new id from WebUtil.generateSerialId and the current time in sj.
		String sql = "insert xt_wait_email (id,email,bt,nr,xfscs,sj) values ('"+WebUtil.generateSerialId()+
			"','"+WebUtil.escapeSqlQuote(email)+
			"','"+WebUtil.escapeSqlQuote(title)+
			"','"+WebUtil.escapeSqlQuote(text)+
			"','"+String.valueOf(retryCount)+
			"','"+date+
			"')";
		SqlUpdater.executeUpdate(sql);
	}
	public final static void queueShortMessage(String tel,String name,int retryCount) throws Exception{
		// As with email, a count of zero or less becomes 1, and blank content returns without an
		// insert.
		if( retryCount <= 0) retryCount = 1;
		String date = WebUtil.nowDateTime();
		if( WebUtil.isBlank(name) )
			return ;
		String sql = "insert xt_wait_short_message (id,sjh,nr,xfscs,sj) values ('"+WebUtil.generateSerialId()+
			"','"+WebUtil.escapeSqlQuote(tel)+
			"','"+WebUtil.escapeSqlQuote(name)+
			"','"+String.valueOf(retryCount)+
			"','"+date+
			"')";
		SqlUpdater.executeUpdate(sql);
	}
	
	/**
	 * 发送一个发送通知的提醒
	 * @param users 接受提醒的人员的ID数组
	 * @param msg 提醒内容。
	 * @param msgNo 提醒编号，目前简单编号
	 * @param ywTable 业务数据表
	 * @param ywId 业务ID
	 * @throws Exception
	 */
	public final static void queueAlert(	ArrayList users,	String msg,	int msgNo	,	String ywTable, 	String ywId) throws Exception{
		// A null or empty user list, or a blank message, returns without writing anything.
		if( users == null || users.size() == 0 )
			return;
		if( WebUtil.isBlank(msg) )
			return ;
		String subsql = "",msgTitle="";

		//将用户ID变成一个IN的语句。
		String inSql = " id in (''";
		// Starting the list with '' keeps the IN clause valid. For example, users u1 and u2 give "
		// id in ('','u1','u2')".
		for (int i = 0; i < users.size(); i++) {
			inSql += ",'" + WebUtil.escapeSqlQuote((String) users.get(i)) + "'";
			msgTitle += OptionService.getSecondLevelText( (String) users.get(i) ) + ",";
		}inSql += ")" ;

		msgTitle = "指定人员";

		//STATE 状态（1.未发送 2.已发送） 
		//ALERT_IS_TIMER 定时发送标志（0.不定时 1.定时）
		//RECEIPT 是否等待回复（0.否 1.是）
		String alertId = WebUtil.generateSerialId();
		// These fixed values fill the alert type, the timer flag, the send type, the state, the
		// sender and the receipt columns described above.
		String msgTypeId = "003" ;
		String isTimer = "0" ;
		String sendType = "001";
		String nowDate =WebUtil.nowDateTime();
		String msgFlag = "1";		
		String userName = "admin";
		String sentTime = WebUtil.nowDateTime();
		String addFile = "";
		String receipt = "0"; //是无须回复的。

		
		// INSERT ... SELECT writes one oa_alert row per listed user found in view_xt_yh_have_qx
		// with enabled='1'. Listed users that are missing or disabled get no row. Each row id is
		// alertId joined with the user id by '+' in the SQL, so ids stay distinct within one call.
		subsql = "insert into oa_alert (id,alert_type,is_timer,send_type,alert_time,alert_content,receiver_title,receiver,state,sender,sent_time,fj,receipt,table_name,yw_id) " +
				"select '"+alertId+"'+id," +
				"'"+msgTypeId+"'," +
				"'"+isTimer+"'," +
				"'"+sendType+"'," +
				"'"+nowDate+"'," +
				"'"+WebUtil.escapeSqlQuote(msg)+"'," +
				"'"+msgTitle+"'," +
				" id,'"+msgFlag+"'," +
				"'"+userName+"'," +
				"'"+sentTime+"'," +
				"'"+addFile+"'," +
				"'"+receipt+"'," +
				"'"+WebUtil.escapeSqlQuote(ywTable)+"'," +
				"'"+WebUtil.escapeSqlQuote(ywId)+"' ";
		subsql += " from view_xt_yh_have_qx where enabled='1' and " + inSql ;
	
		SqlUpdater.executeUpdate(  subsql  );
	}

	//判断指定的业务表中是否包括客户字段
	public final static boolean isCustomerTable( String tableName) throws Exception{
		if( WebUtil.isBlank( tableName))
			return false;
		// True when any xt_tables_define row for the table has a column named kh or kh_id; a blank
		// name gives false without a query.
		String[] cont = SqlQuery.queryRows("select id from xt_tables_define where table_name = '"+tableName +"' and (colume_name = 'kh' or colume_name = 'kh_id')");
		if( cont == null || cont.length < 1){
			return false;
		}
		return true;
	}
	
	
	//判断指定的业务表中是否包括供应商字段
	public final static boolean isSupplierTable( String tableName) throws Exception{
		if( WebUtil.isBlank( tableName))
			return false;
		// Same check for the columns gys or gys_id.
		String[] cont = SqlQuery.queryRows("select id from xt_tables_define where table_name = '"+tableName +"' and (colume_name = 'gys' or colume_name = 'gys_id') ");
		if( cont == null || cont.length < 1){
			return false;
		}
		return true;		
	}
	/**
	 * Tries updateTemplates on every definition even after a failure, then throws the first
	 * exception once all have been tried; later exceptions are dropped.
	 */
	public final static void startAll(String tableName )throws Exception{
		Exception firstError = null;
		ArrayList warnDefines = WarnDefineCache.getDefinesByTable( tableName );		
		for( int i = 0; i < warnDefines.size(); i++){
			try{
				WarnDefine warnDef = (WarnDefine)warnDefines.get(i);
				warnDef.updateTemplates();
			}catch( Exception e){
				if( firstError == null) firstError = e;
			}
		}
		if( firstError != null) throw firstError;
		
		
	}
	/**
	 * Unlike startAll, the first exception stops the loop, so the definitions after it are not
	 * updated.
	 */
	public final static void stopAll(String tableName )throws Exception{
		ArrayList warnDefines = WarnDefineCache.getDefinesByTable( tableName );		
		for( int i = 0; i < warnDefines.size(); i++){
			WarnDefine warnDef = (WarnDefine)warnDefines.get(i);
			warnDef.updateKcythTemplates();
		}
		
	}    
	
	
}
