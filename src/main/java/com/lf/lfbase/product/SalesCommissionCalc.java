/*
 * Builds and runs SQL for commission data from HTTP request parameters. queryAcbjBstzy passes
 * three numeric parameters to a database function and returns its single result, or an empty
 * string when any parameter is blank. rebuildSalesCommission replaces the fx_xstc rows for one
 * nd/yf pair. It deletes them, then writes one row per fx_xsyjd record and per non-empty role id
 * column, using the rate from the matching fx_yjfa scheme. The two helpers at the end format
 * request text for use inside SQL literals.
 */
package com.lf.lfbase.product;

import com.lf.lfbase.service.LFException;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

import java.math.BigDecimal;

import javax.servlet.http.HttpServletRequest;

public final class SalesCommissionCalc {

	public static String queryAcbjBstzy(HttpServletRequest request) throws Exception {
		String s = "";
		String numP = request.getParameter("num_p");
		String numA = request.getParameter("num_a");
		String dj = request.getParameter("dj");
		if (WebUtil.isBlank(numP) || WebUtil.isBlank(numA) || WebUtil.isBlank(dj)) {
			return s;
		}
		// Each value goes through toNumberLiteral, so a non-numeric parameter ends the call with
		// NumberFormatException before any query runs. For example, " 12.50 " becomes 12.50 and
		// "1e3" becomes 1000.
		String sql = "select dbo.func_get_acbj_bstzy (" + toNumberLiteral(numP) + "," + toNumberLiteral(numA) + ","
				+ toNumberLiteral(dj) + ")";
		String rows[] = SqlQuery.queryRows(sql);
		// The function call yields one row, and its first column is returned to the caller.
		s = rows[0];
		return s;
	}

	public static void rebuildSalesCommission(HttpServletRequest request) throws Exception {
		String nd = request.getParameter("nd");
		String yf = request.getParameter("yf");
		String bm = request.getParameter("bm");
		// Both nd and yf must be present and non-empty; bm is optional.
		if (nd == null || yf == null || nd.length() == 0 || yf.length() == 0) {
			throw new LFException("必须指定年度和月份。");
		}
		nd = escapeSql(nd);
		yf = escapeSql(yf);
		String bmCondition = "";
		String ssbmCondition = "";
		// A non-empty bm narrows both statements by prefix. The delete matches fx_xstc.bm and the
		// inserts match fx_xsyjd.ssbm, which is the value they write into bm, so a rebuild for a
		// prefix touches the same rows it replaces.
		if (bm != null && !bm.equalsIgnoreCase("")) {
			bmCondition = " and (bm like '" + escapeSql(bm) + "%')";
			ssbmCondition = " and (ssbm like '" + escapeSql(bm) + "%')";
		}
		String[] sqls = new String[2];
		// The delete comes first, so rebuilding the same nd/yf (and bm prefix) replaces the
		// earlier rows instead of adding to them.
		sqls[0] = "delete fx_xstc where nd='" + nd + "' and yf='" + yf + "'" + bmCondition;

		// This is the first of five inserts joined into one statement string. Each selects
		// fx_xsyjd rows whose hkrq has nd in characters 1-4 and yf in characters 6-7. It joins the
		// scheme on yjfa = fabh and writes tcje as hkje times the scheme's rate, so hkje 1000 at
		// rate 0.05 gives 50. ssrq is nd, yf and '25' joined, lrbm is element 3 of the session's
		// userInfo array, and lrr is the session userId.
		sqls[1] = " insert into fx_xstc (id,nd,yf,bm,ssrq,xm,kh,kh_id,hke,tcbl,tcje,lrbm,lrr,lrrq,autokeyword) "
				+ " select a.id+'dq','" + nd + "','" + yf + "',ssbm,'" + nd + "'+'" + yf + "'+'25',dqjl_id,kh,kh_id,hkje," +
				"b.dqjltc,hkje*b.dqjltc,  " + " '"
				+ ((String[]) request.getSession().getAttribute("userInfo"))[3] + "'," + "'" + (String) request.getSession().getAttribute("userId") + "','" + WebUtil.today() + "'," + "kh+khbh+dqjl+ywbm_mc  "
				+ " from fx_xsyjd a,fx_yjfa b  " + " where a.dqjl_id<>'' and a.yjfa=b.fabh and " 
				+ "substring(hkrq,1,4)='" + nd + "' and substring(hkrq,6,2)='" + yf + "'\t " + ssbmCondition;
		// The same insert for bmjl_id with rate bmjltc. The id suffixes ('dq', 'bm', 'pq', 'wy',
		// 'yw') keep apart the rows that one source record yields for different roles.
		sqls[1] = sqls[1]
				+ " insert into fx_xstc (id,nd,yf,bm,ssrq,xm,kh,kh_id,hke,tcbl,tcje,lrbm,lrr,lrrq,autokeyword) "
				+ " select a.id+'bm','" + nd + "','" + yf + "',ssbm,'" + nd + "'+'" + yf + "'+'25',bmjl_id,kh,kh_id,hkje," +
				"b.bmjltc,hkje*b.bmjltc,  " + " '"
				+ ((String[]) request.getSession().getAttribute("userInfo"))[3] + "'," + "'" + (String) request.getSession().getAttribute("userId") + "','" + WebUtil.today() + "'," + "kh+khbh+dqjl+ywbm_mc  "
				+ " from fx_xsyjd a,fx_yjfa b  " + " where a.bmjl_id<>'' and a.yjfa=b.fabh and " 
				+ "substring(hkrq,1,4)='" + nd + "' and substring(hkrq,6,2)='" + yf + "'\t " + ssbmCondition;
		// The same pattern repeats for pqjl_id, wy_id and ywy_id. A record whose role column is
		// empty is skipped for that role, so each record yields between zero and five rows.
		sqls[1] = sqls[1]
				+ " insert into fx_xstc (id,nd,yf,bm,ssrq,xm,kh,kh_id,hke,tcbl,tcje,lrbm,lrr,lrrq,autokeyword) "
				+ " select a.id+'pq','" + nd + "','" + yf + "',ssbm,'" + nd + "'+'" + yf + "'+'25',pqjl_id,kh,kh_id,hkje," 
				+ "b.pqjltc,hkje*b.pqjltc,  " + " '"
				+ ((String[]) request.getSession().getAttribute("userInfo"))[3] + "'," + "'" + (String) request.getSession().getAttribute("userId") + "','" + WebUtil.today() + "'," + "kh+khbh+dqjl+ywbm_mc  "
				+ " from fx_xsyjd a,fx_yjfa b  " + " where a.pqjl_id<>'' and a.yjfa=b.fabh and " 
				+ "substring(hkrq,1,4)='" + nd + "' and substring(hkrq,6,2)='" + yf + "'\t " + ssbmCondition;
		sqls[1] = sqls[1]
				+ " insert into fx_xstc (id,nd,yf,bm,ssrq,xm,kh,kh_id,hke,tcbl,tcje,lrbm,lrr,lrrq,autokeyword) "
				+ " select a.id+'wy','" + nd + "','" + yf + "',ssbm,'" + nd + "'+'" + yf + "'+'25',wy_id,kh,kh_id,hkje," + "b.wytc,hkje*b.wytc,  " + " '"
				+ ((String[]) request.getSession().getAttribute("userInfo"))[3] + "'," + "'" + (String) request.getSession().getAttribute("userId") + "','" + WebUtil.today() + "'," + "kh+khbh+dqjl+ywbm_mc  "
				+ " from fx_xsyjd a,fx_yjfa b  " + " where a.wy_id<>'' and a.yjfa=b.fabh and " 
				+ "substring(hkrq,1,4)='" + nd + "' and substring(hkrq,6,2)='" + yf + "'\t " + ssbmCondition;
		sqls[1] = sqls[1]
				+ " insert into fx_xstc (id,nd,yf,bm,ssrq,xm,kh,kh_id,hke,tcbl,tcje,lrbm,lrr,lrrq,autokeyword) "
				+ " select a.id+'yw','" + nd + "','" + yf + "',ssbm,'" + nd + "'+'" + yf + "'+'25',ywy_id,kh,kh_id,hkje," 
				+ "b.ywytc,hkje*b.ywytc,  " + " '"
				+ ((String[]) request.getSession().getAttribute("userInfo"))[3] + "'," + "'" + (String) request.getSession().getAttribute("userId") + "','" + WebUtil.today() + "'," + "kh+khbh+dqjl+ywbm_mc  "
				+ " from fx_xsyjd a,fx_yjfa b  " + " where a.ywy_id<>'' and a.yjfa=b.fabh and " 
				+ "substring(hkrq,1,4)='" + nd + "' and substring(hkrq,6,2)='" + yf + "'\t " + ssbmCondition;

		// sqls[0] holds the delete and sqls[1] holds all five inserts, and they are passed to the
		// script runner in that order.
		SqlUpdater.executeScript(sqls);
	}

	// Doubles single quotes so a value can be placed inside an SQL string literal.
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	// Parses a value as a decimal number and renders it as a plain SQL numeric literal.
	private static String toNumberLiteral(String value) {
		return new BigDecimal(value.trim()).toPlainString();
	}
}
