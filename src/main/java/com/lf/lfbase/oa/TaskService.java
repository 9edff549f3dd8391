/*
 * Reads and updates task rows in oa_rw and appends progress records to oa_rw_sub. Each method
 * takes the task id from the request and the acting user from the session's userId. getTask loads
 * one task, signTask records who signed it and when, completeTask records completion and sets gbzt
 * to '1', and addTaskRecord adds a dated note linked to the task through fid.
 */
package com.lf.lfbase.oa;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * OA实现层辅助的类
 */
public final class TaskService {
	/**
	 * 取得指定的任务
	 * @param req
	 * @throws Exception
	 */
	public static String[] getTask(HttpServletRequest req)throws Exception{
		String id=WebUtil.escapeSqlQuote(req.getParameter("id"));
		String sql="select id,rwlx,ksrq,wcqx,qtzxr,rwzt,rwnr,fj,qsr,qsrq,qssm,wcr,wcrq,wcsm,ywbm_mc,ywy_mc,ywbm_id,ywy_id,lrbm,lrr,lrrq,gbr,gbzt from oa_rw where id='"+id+"'";
		String[] rows=SqlQuery.queryRows(sql);
		// An unknown id raises an exception instead of returning an empty array, so callers can
		// index the columns directly.
		if(rows.length==0)throw new Exception("没有找到指定的任务！");
		return rows;
	}
	
	/**
	 * 签收任务
	 * @param req
	 * @throws Exception
	 */
	public static void signTask(HttpServletRequest req)throws Exception{
		String id=WebUtil.escapeSqlQuote(req.getParameter("id"));
		// Signing overwrites qsr, qssm and qsrq each time it runs, whatever values they held
		// before.
		String sql="update oa_rw set qsr='"+req.getSession().getAttribute("userId")+"',";
		sql+=" qssm='"+WebUtil.escapeSqlQuote(req.getParameter("qssm"))+"',";
		sql+=" qsrq='"+WebUtil.today()+"' ";
		sql+=" where id='"+id+"'";
		SqlUpdater.executeUpdate(sql);
	}
	
	
	/**
	 * 任务完成
	 * @param req
	 * @throws Exception
	 */
	public static void completeTask(HttpServletRequest req)throws Exception{
		String id=WebUtil.escapeSqlQuote(req.getParameter("id"));
		String sql="update oa_rw set wcr='"+req.getSession().getAttribute("userId")+"',";
		// Completion sets wcr and gbr to the same user and gbzt to '1' in a single update.
		sql+=" gbr='"+req.getSession().getAttribute("userId")+"',";
		sql+=" gbzt='1',";
		sql+=" wcsm='"+WebUtil.escapeSqlQuote(req.getParameter("wcsm"))+"',";
		sql+=" wcrq='"+WebUtil.today()+"' ";
		sql+=" where id='"+id+"'";
		SqlUpdater.executeUpdate(sql);
	}
	/**
	 * 任务执行记录添加
	 * @param req
	 * @throws Exception
	 */
	public static void addTaskRecord(HttpServletRequest req)throws Exception{
		String id=WebUtil.escapeSqlQuote(req.getParameter("id"));
		String sql="insert into  oa_rw_sub (id,fid,zxqk,jlr,jlrq) values ( ";
		sql+="'"+WebUtil.generateSerialId()+"',"; 
		// fid links the record to the task. The task is not looked up first, so an id with no
		// matching task still inserts a record.
		sql+="'"+id+"',"; //任务id 
		sql+="'"+WebUtil.escapeSqlQuote(req.getParameter("zxqk"))+"',";
		sql+="'"+req.getSession().getAttribute("userId")+"',";
		sql+="'"+WebUtil.today()+"')" ;
		SqlUpdater.executeUpdate(sql);
	}
}
