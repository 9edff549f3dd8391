/*
 * Builds and runs SQL against the oa_alert table for short messages, reading request parameters
 * and the session's userId. sendAlert turns a receiver_type choice into a WHERE fragment over
 * view_xt_yh_have_qx and inserts one alert per matching enabled user. For any receiver_type other
 * than "1" it also inserts a copy that the sender keeps. handleAlertClick updates or deletes the
 * clicked alert and may insert a reply or receipt back to the original sender. getAlerts and
 * getAlertDetail read alerts back for the current receiver, and each statement is built as a
 * string for SqlUpdater or SqlQuery.
 */
package com.lf.lfbase.oa;

import com.lf.lfbase.common.OptionService;
import com.lf.lfbase.common.UserLogin;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * OA实现层辅助的类
 */
public final class AlertService {
	/**
	 * 发送短消息
	 * @param req
	 * @throws Exception
	 */
	public static void sendAlert(HttpServletRequest req)throws Exception{
		UserLogin uli=new UserLogin();
		String[] userInfo=(String[]) req.getSession().getAttribute("userInfo");  //从session中取出用户的信息,当前登陆用户信息
		// uli supplies userId for the sender columns and the default branch, and userName for the
		// department branches "3" and "6".
		uli.fillFromRow(userInfo);
		
		String receiver_type=req.getParameter("receiver_type");
		// A missing receiver_type falls back to "1", which reaches the final else (the sender
		// alone) and later skips the sender's separate copy.
		if(receiver_type==null){
			receiver_type="1";
		}
		// Each branch appends exactly one condition here, and the fragment is concatenated after
		// enabled='1', so it must begin with and.
		String whereSql="  and ";
		String[] receiverArr=null;
		String receiverMc="";
		String receiverTitle;
		if(receiver_type.equalsIgnoreCase("5")){ //指定人
			receiverArr=req.getParameterValues("receiver_user");
			if(receiverArr==null)receiverArr=new String[0];
			// Opening the list with '' keeps the IN list valid when nothing was chosen: no
			// selection gives id in ('') and matches no rows, while ids a and b give id in
			// ('','a','b').
			whereSql+=" id in (''";
			for(int i=0;i<receiverArr.length;i++){
				whereSql+=",'"+WebUtil.escapeSqlQuote(receiverArr[i])+"'";
				// receiverMc gathers display names, each followed by a comma, and is used only in
				// the text of the sender's copy.
				receiverMc+=OptionService.getSecondLevelText(receiverArr[i])+",";
			}
			whereSql+=")";
			receiverTitle="指定人员";
		}else if(receiver_type.equalsIgnoreCase("4")){  //指定部门
			receiverArr=req.getParameterValues("receiver_dep");
			if(receiverArr==null)receiverArr=new String[0];
			whereSql+=" bm_id in (''";
			for(int i=0;i<receiverArr.length;i++){
				whereSql+=",'"+WebUtil.escapeSqlQuote(receiverArr[i])+"'";
				receiverMc+=OptionService.getTopLevelText(receiverArr[i])+",";
			}
			whereSql+=")";
			receiverTitle="指定部门";
		}else if(receiver_type.equalsIgnoreCase("3")){  //本部门
			whereSql+=" bm_id ='"+uli.userName+"'";
			receiverTitle="本部门";
			receiverMc="本部门";
		}else if(receiver_type.equalsIgnoreCase("6")){  //下级部门
			// The LIKE prefix selects every bm_id that starts with this value, so longer codes
			// sharing the prefix match too.
			whereSql+=" bm_id like '"+uli.userName+"%'";
			receiverTitle="本部门及下级";
			receiverMc="本部门及下级";
		}else if(receiver_type.equalsIgnoreCase("2")){  //所有部门
			// 1=1 keeps the and-fragment valid without restricting any rows.
			whereSql+=" 1=1";
			receiverTitle="所有部门";
			receiverMc="所有部门";
		}else{  //默认给本人发短消息
			whereSql+=" id ='"+uli.userId+"'";
			receiverTitle="本人";
			receiverMc="本人";
		}
		//生成短信息
		String alertId=WebUtil.generateSerialId();
		// INSERT ... SELECT writes one alert per row the view returns, so the number of alerts
		// equals the number of enabled users matched by whereSql, and zero matches insert nothing.
		String sql="insert into oa_alert (id,alert_type,is_timer,send_type,alert_time,alert_content,receiver_title,receiver,state,sender,sent_time,fj,receipt) select ";
		// Each id is the shared serial joined to that user's id in the SQL expression, which keeps
		// ids distinct across the recipients of one send.
		sql+="'"+alertId+"'+id,";				
		sql+="'"+WebUtil.escapeSqlQuote(req.getParameter("alert_type_dm"))+"',"; //消息类型
		sql+="'"+WebUtil.escapeSqlQuote(req.getParameter("is_timer"))+"',";       //是否定时			
		sql+="'001',"; //发送方式 001 表示短信息
		// is_timer must be present, because a missing parameter makes equalsIgnoreCase throw a
		// NullPointerException before any SQL runs.
		if(req.getParameter("is_timer").equalsIgnoreCase("0")){       //立即发送
			sql+="'"+WebUtil.nowDateTime()+"',";
		}else{      //定时发送
			// The scheduled time is alert_date, hour, minute and a fixed :00 for seconds:
			// alert_time1 "09" and alert_time2 "30" give alert_date followed by 09:30:00.
			sql+="'"+WebUtil.escapeSqlQuote(req.getParameter("alert_date"))+" "+
			WebUtil.escapeSqlQuote(req.getParameter("alert_time1"))+":"+
			WebUtil.escapeSqlQuote(req.getParameter("alert_time2"))+":00',";  //发送时间为定时时间
			
		}
		sql+="'"+WebUtil.escapeSqlQuote(req.getParameter("alert_content"))+"',"; //消息内容
		sql+="'"+receiverTitle+"',";     //接收人标题
		// The bare id is the view's column, so each recipient's own id is written to receiver.
		sql+=" id,'1',"; //接收状态 1 表示未读  0 已读
		sql+="'"+uli.userId+"',"; //发送人
		sql+="'"+WebUtil.nowDateTime()+"',"; //发送时间
		sql+="'"+WebUtil.escapeSqlQuote(req.getParameter("fj"))+"',"; //附件
		// A missing receipt is stored as 0.
		sql+="'"+WebUtil.escapeSqlQuote(req.getParameter("receipt")==null?"0":req.getParameter("receipt"))+"' ";
		
		// whereSql is appended after enabled='1', so every receiver type is limited to enabled
		// users.
		sql+=" from view_xt_yh_have_qx where enabled='1' "+whereSql;
			
		// The second INSERT is added to the same string after a line break, so both statements run
		// in the single executeUpdate call below.
		if(!receiver_type.equalsIgnoreCase("1")){
			//发送人自己保留一条发送记录
			sql+="\r\ninsert into oa_alert (id,alert_type,is_timer,send_type,alert_time,alert_content,receiver_title,receiver,state,sender,sent_time,fj,receipt) values (";
			sql+="'"+WebUtil.generateSerialId()+"',"; //id
			sql+="'"+WebUtil.escapeSqlQuote(req.getParameter("alert_type_dm"))+"',"; //type
			sql+="'"+WebUtil.escapeSqlQuote(req.getParameter("is_timer"))+"',"; //is_timer
			sql+="'001',"; //发送方式 001 表示短信息
			String tmpTime1="";
			if(req.getParameter("is_timer").equalsIgnoreCase("0")){       //立即发送
				sql+="'"+WebUtil.nowDateTime()+"',";
				tmpTime1=WebUtil.nowDateTime();
				
			}else{      //定时发送
				// The sender's copy always uses the current time as alert_time. For timed sends,
				// the scheduled time appears only in the content text, through tmpTime1.
				sql+="'"+WebUtil.nowDateTime()+"',";
				tmpTime1=WebUtil.escapeSqlQuote(req.getParameter("alert_date"))+" "+
				WebUtil.escapeSqlQuote(req.getParameter("alert_time1"))+":"+
				WebUtil.escapeSqlQuote(req.getParameter("alert_time2"))+":00";
			}
			
			// The copy's content is a header with the receiver names and the delivery time, then a
			// dashed rule, then the message itself.
			sql+="'** 接收人:["+receiverMc+"] 接收时间："+tmpTime1+"\r\n--------------------------------------------------\r\n"+WebUtil.escapeSqlQuote(req.getParameter("alert_content"))+"',";
			sql+="'本人的发送记录','"+uli.userId+"',"; //接收人为本人
			// State '0' stores the copy as already read, so getAlerts, which selects only state
			// '1', does not return it.
			sql+=" '0',"; //接收状态 1 表示未读  0 已读
			sql+="'"+uli.userId+"',"; //发送人
			sql+="'"+WebUtil.nowDateTime()+"',"; //发送时间
			sql+="'"+WebUtil.escapeSqlQuote(req.getParameter("fj"))+"',"; //附件
			sql+="'0' )"; //是否回执	
		}
		SqlUpdater.executeUpdate(sql);
	}
	
	/**
	 * 删除短信信息
	 * @param req
	 * @throws Exception
	 */
	public static void deleteAlert(HttpServletRequest req)throws Exception{
		// The receiver condition limits deletion to alerts addressed to the session's user, so an
		// id addressed to anyone else deletes nothing.
		String sql="delete from oa_alert where id='"+WebUtil.escapeSqlQuote(req.getParameter("id"))+"' and receiver='"+req.getSession().getAttribute("userId")+"'";
		SqlUpdater.executeUpdate(sql);
	}
	
	/**
	 * 处理点击短信息后的状态
	 * @param req
	 * @throws Exception
	 */
	public static void handleAlertClick(HttpServletRequest req)throws Exception{
		String sql_reply="";
		String click_type=req.getParameter("clickType");  //realert 再次提醒，delete 删除，其他值则状态变为已读
		String reply=req.getParameter("reply");
		String receipt=req.getParameter("receipt");  //是否回执
		// A missing clickType becomes nopop, which falls to the final branch and marks the alert
		// read.
		if(click_type==null)click_type="nopop";
		String sql="";
		if(click_type.equalsIgnoreCase("realert")){ //再次提醒，即修改时间
			// Re-alerting resets the alert to unread, timed and without receipt, with a new
			// alert_time, so getAlerts returns it again once that time has passed.
			sql="update oa_alert set state='1',receipt='0',is_timer='1',alert_time='"+
					WebUtil.escapeSqlQuote(req.getParameter("alert_date"))+" "+
					WebUtil.escapeSqlQuote(req.getParameter("alert_time1"))+":"+
					WebUtil.escapeSqlQuote(req.getParameter("alert_time2"))+":00'";
			sql+=" where  id='"+WebUtil.escapeSqlQuote(req.getParameter("id"))+"' and receiver='"+req.getSession().getAttribute("userId")+"'";
		}else if(click_type.equalsIgnoreCase("delete")){  //删除
			sql="delete from oa_alert ";
			sql+=" where  id='"+WebUtil.escapeSqlQuote(req.getParameter("id"))+"' and receiver='"+req.getSession().getAttribute("userId")+"'";
		}else{  //查看,即修改状态为已读
			sql="update oa_alert set state='0' ";
			sql+=" where  id='"+WebUtil.escapeSqlQuote(req.getParameter("id"))+"' and receiver='"+req.getSession().getAttribute("userId")+"'";
		}
		//判断用户是否有回复，如果有回复，则原短消息发送者收到一条回复的短消息
		if(reply!=null){
			// Reply and receipt rows differ only in alert_type ('004' versus '005'), content and
			// receiver_title. Both are immediate and unread, and both go to the user named by the
			// sender parameter.
			sql_reply="insert into oa_alert (id,alert_type,is_timer,send_type,alert_time,alert_content,receiver_title,receiver,state,sender,sent_time,fj,receipt) values( ";
			sql_reply+="'"+WebUtil.generateSerialId()+"',"; //id
			sql_reply+=" '004'," +
				"'0'," +
				"'001'," ;
			sql_reply+="'"+WebUtil.nowDateTime()+"',"; //time
			sql_reply+="'"+WebUtil.escapeSqlQuote(req.getParameter("reply_alert_content"))+"','回复信息',"; //再回复时的短信息
			sql_reply+="'"+WebUtil.escapeSqlQuote(req.getParameter("sender"))+"',"; //收件人 为原短消息发送人
			sql_reply+="'1'," ; //状态
			sql_reply+="'"+req.getSession().getAttribute("userId")+"'," ; //发送人 为当前用户
			sql_reply+="'"+WebUtil.nowDateTime()+"',"; //time
			sql_reply+="'','0') "; //附件、是否回执
		}else if(receipt!=null && receipt.equalsIgnoreCase("1")){ //回执
			sql_reply="insert into oa_alert (id,alert_type,is_timer,send_type,alert_time,alert_content,receiver_title,receiver,state,sender,sent_time,fj,receipt) values( ";
			sql_reply+="'"+WebUtil.generateSerialId()+"',"; //id
			sql_reply+=" '005'," +
					"'0'," +
					"'001'," ;
			sql_reply+="'"+WebUtil.nowDateTime()+"',"; //time
			sql_reply+="'*****  确认已收到了如下信息：******\r\n"+WebUtil.escapeSqlQuote(req.getParameter("old_alert_content"))+"','回执信息',"; //回执的短信息
			sql_reply+="'"+WebUtil.escapeSqlQuote(req.getParameter("sender"))+"',"; //收件人 为原短消息发送人
			sql_reply+="'1'," ; //状态
			sql_reply+="'"+req.getSession().getAttribute("userId")+"'," ; //发送人 为当前用户
			sql_reply+="'"+WebUtil.nowDateTime()+"',"; //time
			sql_reply+="'','0') "; //附件、是否回执
		}
		// The state change runs first, in its own call, so if it throws, no reply or receipt is
		// written.
		SqlUpdater.executeUpdate(sql);
		if(sql_reply.length()>0){
			SqlUpdater.executeUpdate(sql_reply);	
		}
	}
	
	/**
	 * 取得当前用户已到提醒时间的未读消息
	 * @param sess
	 * @return
	 * @throws Exception
	 */
	public static String[] getAlerts(HttpSession sess)throws Exception{
		String sql=" select id,alert_type,is_timer,send_type,alert_time,alert_content,receiver_title,receiver,state,sender,sent_time,fj,receipt ";
		sql+=" from oa_alert";
		// An alert is due when it is unread and either immediate or timed with alert_time at or
		// before the current time.
		sql+=" where state='1' and (is_timer='0' or (is_timer='1' "; //是否已经到时间
		sql+=" and alert_time<='"+WebUtil.nowDateTime()+"'))"; //是否已经到时间
		sql+="  and receiver='"+sess.getAttribute("userId")+"'";
		sql+=" order by alert_time  ";
		return SqlQuery.queryRows(sql);
	}

	/**
	 * 显示短信息的详细信息
	 * @param req
	 * @return
	 * @throws Exception
	 */
	public static String[] getAlertDetail(HttpServletRequest req)throws Exception{
		String sql=" select id,alert_type,is_timer,send_type,alert_time,alert_content,receiver_title,receiver,state,sender,sent_time,fj,receipt,table_name,yw_id ";
		sql+=" from oa_alert";
		sql+=" where id='"+WebUtil.escapeSqlQuote(req.getParameter("id"))+"'";
		// The query reads 15 columns, with table_name at index 13 and yw_id at index 14, and is
		// limited to alerts addressed to the session's user.
		String[] rows=SqlQuery.queryRows(sql+"  and receiver='"+req.getSession().getAttribute("userId")+"'");
		// When the query returns more than 13 values, one extra element is appended. It holds a
		// link to the related document built from table_name and yw_id, or an empty string when
		// table_name is blank.
		if(rows.length>13){
			String[] rows2=new String[rows.length+1];
			for(int i=0;i<rows.length;i++){
				rows2[i]=rows[i];
			}
			rows2[rows.length]="";
			if(!WebUtil.isBlank(rows[13]))
				rows2[rows.length]="<a href='/emadmin/jsp/common/detail.jsp?modul_id="+rows[13]+"_detailModul&id="+rows[14]+"' " +
						"class=\"bill_list_menu_link\" target=\"_blank\">相关单据</a>&nbsp;&nbsp;";
			
			return rows2;
		}else{
			return rows;
		}
		
	}

	/**
	 * 将该消息状态设为 0
	 * @param req
	 * @throws Exception
	 */
	public static void markAlertUnread(HttpServletRequest req)throws Exception{
		// Sets state '0', the value handleAlertClick writes for a viewed alert, so getAlerts stops
		// returning it. The update matches on id alone.
		String sql="update oa_alert set state='0' where id='"+WebUtil.escapeSqlQuote(req.getParameter("id"))+"' ";
		SqlUpdater.executeUpdate(sql);
	}

}
