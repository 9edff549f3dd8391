/*
 * Builds HTML editing forms from SQL query results and writes the posted values back, for two data
 * sets: subject balances in cw_kjkm, filtered by a type code, and month-end stock rows in
 * kc_kcspz. Each build method returns a two-element array, with the filter controls in element 0
 * and the data table in element 1. Each save method then reads request parameters whose names the
 * matching build method generated (kmbh_, ncye_ and so on keyed by subject code; jcdj_ and jcje_
 * keyed by row id). The build step must therefore run before the save step. The methods share only
 * the static quoting helpers sqlText, sqlNumber and htmlText, and keep no state between calls.
 * queryBalanceTotals is a separate read-only query that returns one row of signed balance sums.
 */
package com.lf.lfbase.product;

import com.lf.lfbase.common.OptionService;
import com.lf.lfbase.common.UserLogin;
import com.lf.lfbase.service.Api;
import com.lf.lfbase.service.LFException;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * All members are static, and requests are handled only through the HttpServletRequest passed to
 * each method, so concurrent calls share nothing but the database.
 */
public final class InventoryAccountService {
	/**
	 * 保存各字段数据，要与buildSubjectBalanceForm中的字段生成逻辑保持一致。
	 */
	public static void saveSubjectBalances(HttpServletRequest request)
			throws Exception {
		// The session attribute "userInfo" is cast to String[], so it must hold a String array or
		// null, or the cast throws ClassCastException before any SQL is built.
		UserLogin userLogin = new UserLogin();
		userLogin.fillFromRow((String[]) request.getSession().getAttribute(
				"userInfo"));

		// Collects one UPDATE statement per editable subject; nothing is executed until every
		// statement has been built.
		ArrayList updateSql = new ArrayList();
		Enumeration paramNames = request.getParameterNames();
		while (paramNames.hasMoreElements()) {
			String name = (String) paramNames.nextElement();
			// Only parameters whose names begin with "kmbh_" select a row, and
			// buildSubjectBalanceForm emits those hidden inputs only for leaf subjects without
			// auxiliary accounting, so read-only rows are never written. For example,
			// "kmbh_100201" yields kmbh "100201", and its values are read from "ncye_100201",
			// "ljjf_100201" and so on.
			if (name.indexOf("kmbh_") == 0) {
				String kmbh = name.substring(5);
				String sql = "update cw_kjkm set ";
				// Each value passes through sqlNumber, so a non-numeric entry throws
				// NumberFormatException while the list is being built, and none of the statements
				// reach executeScript.
				sql += " ncye="
						+ sqlNumber(WebUtil.getRequestParamOrZero("ncye_" + kmbh, request))
						+ ",";
				sql += " ljjf="
						+ sqlNumber(WebUtil.getRequestParamOrZero("ljjf_" + kmbh, request))
						+ ",";
				sql += " ljdf="
						+ sqlNumber(WebUtil.getRequestParamOrZero("ljdf_" + kmbh, request))
						+ ",";
				sql += " qcye="
						+ sqlNumber(WebUtil.getRequestParamOrZero("qcye_" + kmbh, request))
						+ ",";

				// The four foreign-currency columns are always written. If the form rendered no
				// foreign-currency inputs, the values come from whatever
				// WebUtil.getRequestParamOrZero returns for a missing parameter.
				sql += " wbncye="
						+ sqlNumber(WebUtil.getRequestParamOrZero("wbncye_" + kmbh,
								request)) + ",";
				sql += " wbljjf="
						+ sqlNumber(WebUtil.getRequestParamOrZero("wbljjf_" + kmbh,
								request)) + ",";
				sql += " wbljdf="
						+ sqlNumber(WebUtil.getRequestParamOrZero("wbljdf_" + kmbh,
								request)) + ",";
				sql += " wbqcye="
						+ sqlNumber(WebUtil.getRequestParamOrZero("wbqcye_" + kmbh,
								request));
				// The update is scoped by the "kmlx" parameter as well as the code, so the posted
				// type must match the type the table was built for; buildSubjectBalanceForm posts
				// it back in a hidden field.
				sql += " where kmlx='" + sqlText(request.getParameter("kmlx"))
						+ "' and kmbh='" + sqlText(kmbh) + "'";
				updateSql.add(sql);
			}
		}
		// Copies the raw ArrayList into a String[] because executeScript takes an array; all
		// updates go to the database in this single call.
		String[] sqls = new String[updateSql.size()];
		for (int i = 0; i < sqls.length; i++) {
			sqls[i] = (String) updateSql.get(i);
		}
		SqlUpdater.executeScript(sqls);
	}

	/**
	 * 生成对各科目余额进行调整的表单
	 */
	public static String[] buildSubjectBalanceForm(HttpServletRequest request)
			throws Exception {
		String nextLine = "\r\n";
		// Element 0 holds the type selector and search button; element 1 stays "" unless the
		// option list is non-empty.
		String result[] = new String[2]; // result[0]参数条件，result[1]目录
		result[0] = "";
		result[1] = "";

		String sql = "";

		// 科目类型
		result[0] += "请选择科目类型：" + "<select name='kmlx'> ";
		// The options arrive as a flat array of pairs, with the value at even indexes and the
		// display label at the following odd index.
		String[] kmlxs = OptionService.getOptionsForUser("cwkmlx", request);
		// A null or empty option list skips all rendering and ends in the LFException at the
		// bottom, so callers never get a table without a type selector.
		if (null != kmlxs && 0 != kmlxs.length) {
			String kmlx_par = request.getParameter("kmlx");
			// Defaults to "" so equalsIgnoreCase below cannot fail and the query filters on
			// kmlx=''. That filter presumably matches nothing, which gives an empty table.
			if (kmlx_par == null)
				kmlx_par = "";
			result[0] += "<option value=''>请选择</option>";
			// Steps by two over value/label pairs; an odd-length array would index past its end on
			// kmlxs[i + 1]. The option whose value matches the request's kmlx, ignoring case, is
			// marked selected.
			for (int i = 0; i < kmlxs.length; i += 2) {
				result[0] += "<option value='"
						+ kmlxs[i]
						+ "'"
						+ (kmlxs[i].equalsIgnoreCase(kmlx_par) ? "selected"
								: "") + " >" + kmlxs[i + 1] + "</option>";
			}
			result[0] += "</select><input type='submit' name='search' value='搜索'>";

			// 生成表格
			sql = "select id,kmbh,kmmc,kmlx,kmyefx,bmhs,grwl,khwl,gyswl,xmhs, "
					+ "wb,rjz,yxz,"
					+ " case when (select sum(ncye    ) from cw_kjkm where  kmbh like a.kmbh+'%') is null then 0 else (select sum(ncye    ) from cw_kjkm where  kmbh like a.kmbh+'%') end ncye    , "
					+ " case when (select sum(ljjf        ) from cw_kjkm where  kmbh like a.kmbh+'%') is null then 0 else (select sum(ljjf        ) from cw_kjkm where  kmbh like a.kmbh+'%') end ljjf        , "
					+ " case when (select sum(ljdf       ) from cw_kjkm where  kmbh like a.kmbh+'%') is null then 0 else (select sum(ljdf       ) from cw_kjkm where  kmbh like a.kmbh+'%') end ljdf       , "
					+ " case when (select sum(qcye    ) from cw_kjkm where  kmbh like a.kmbh+'%') is null then 0 else (select sum(qcye    ) from cw_kjkm where  kmbh like a.kmbh+'%') end qcye    , "
					+ " case when (select sum(wbncye ) from cw_kjkm where  kmbh like a.kmbh+'%') is null then 0 else (select sum(wbncye ) from cw_kjkm where  kmbh like a.kmbh+'%') end wbncye , "
					+ " case when (select sum(wbljjf    ) from cw_kjkm where  kmbh like a.kmbh+'%') is null then 0 else (select sum(wbljjf    ) from cw_kjkm where  kmbh like a.kmbh+'%') end wbljjf    , "
					+ " case when (select sum(wbljdf   ) from cw_kjkm where  kmbh like a.kmbh+'%') is null then 0 else (select sum(wbljdf   ) from cw_kjkm where  kmbh like a.kmbh+'%') end wbljdf   , "
					+ " case when (select sum(wbqcye ) from cw_kjkm where  kmbh like a.kmbh+'%') is null then 0 else (select sum(wbqcye ) from cw_kjkm where  kmbh like a.kmbh+'%') end wbqcye , "
					+ "(case when bmhs='1' or grwl='1' or khwl='1' or gyswl='1' or xmhs='1' then '1' else '0' end) isfzhs, "
					+ "(case when (select count(*) from cw_kjkm where kmbh<>a.kmbh and  kmbh like a.kmbh+'%')=0 then '1' else '0' end)  isleaf "
					+ " from cw_kjkm a  where a.kmlx='" + sqlText(kmlx_par) + "'";
			// Ordering by code places every subject immediately before its descendants (for
			// example "1002", "100201", "100202", "1003"), which findChildCodeSuffixes depends on.
			// Each balance column in the query is the sum over this row and every row whose code
			// starts with its code, with a null sum turned into 0.
			sql += " order by a.kmbh ";
			// The result is flat and row-major: 23 strings per row.
			String[] rs = SqlQuery.queryRows(sql);
			// Column map per row: 0 id, 1 kmbh, 2 kmmc, 4 kmyefx, 10 wb, 13-16
			// ncye/ljjf/ljdf/qcye, 17-20 the wb variants, 21 isfzhs ('1' if any of bmhs, grwl,
			// khwl, gyswl, xmhs is '1'), 22 isleaf ('1' when no other code has this code as a
			// prefix).
			int itemcount = 23;

			// 是否有科目使用外币
			boolean subjecthaswb = false;
			// Stops at the first row with a non-empty wb column; one such subject is enough to add
			// the foreign-currency columns to every row.
			for (int i = 0; i < rs.length; i += itemcount) {
				if (rs[i + 10].length() > 0) {
					itemcount = 23;
					subjecthaswb = true;
					break;
				}
			}

			// 生成表格
			String result_page = "";
			result_page += "<table class=\"ck_ch_table\">" + nextLine;
			result_page += "<tr>"
					+ "<td class=\"ck_ch_out_table_title_td1\" nowrap>科目编号</td>"
					+ "<td  class=\"ck_ch_out_table_title_td2\" nowrap>科目名称</td>"
					+ "<td  class=\"ck_ch_out_table_title_td2\" nowrap>方向</td>"
					+ "<td  class=\"ck_ch_out_table_title_td2\" nowrap>辅助核算</td>"
					+ "<td  class=\"ck_ch_out_table_title_td2\" nowrap>年初余额</td>"
					+ "<td  class=\"ck_ch_out_table_title_td2\" nowrap>累计借方</td>"
					+ "<td  class=\"ck_ch_out_table_title_td2\" nowrap>累计贷方</td>"
					+ "<td  class=\"ck_ch_out_table_title_td2\" nowrap>期初余额</td>";
			// Adds the five foreign-currency headers only when some subject uses wb; every row
			// below adds the matching five cells under the same flag, so the columns stay aligned.
			if (subjecthaswb) {
				result_page += "<td  class=\"ck_ch_out_table_title_td2\" nowrap>外币</td>"
						+ "<td  class=\"ck_ch_out_table_title_td2\" nowrap>外币年初余额</td>"
						+ "<td  class=\"ck_ch_out_table_title_td2\" nowrap>外币累计借方</td>"
						+ "<td  class=\"ck_ch_out_table_title_td2\" nowrap>外币累计贷方</td>"
						+ "<td  class=\"ck_ch_out_table_title_td2\" nowrap>外币期初余额</td>";
			}
			result_page += "</tr>" + nextLine;

			String tmpstr = "";
			// i advances by 23, which is odd, so i % 2 alternates between rows: i=0 gives class
			// suffix 0, i=23 gives 1, i=46 gives 0. The three branches below cover non-leaf rows,
			// leaf rows with auxiliary accounting, and plain leaf rows.
			for (int i = 0; i < rs.length; i += itemcount) {
				// Non-leaf rows show rolled-up sums in read-only inputs and carry no kmbh_ field,
				// so saveSubjectBalances ignores them.
				if (!rs[i + 22].equalsIgnoreCase("1")) {
					// 非末级科目：只读，由下级汇总
					result_page += "<tr class='ck_ch_inner_table_tr"
							+ (i % 2)
							+ "' "
							+ "onMouseOver='javascript:this.className=\"mouse_over_td\";'"
							+ " onMouseOut='javascript:this.className=\"ck_ch_inner_table_tr"
							+ (i % 2) + "\";'>";
					result_page += "<td nowrap>" + rs[i + 1] + "&nbsp;</td>";
					result_page += "<td nowrap>" + rs[i + 2] + "&nbsp;</td>";

					// Converts the direction code in column 4 to its display name through the
					// "cwjd" value list.
					result_page += "<td nowrap widht=5%>"
							+ Api.getValueName("cwjd", rs[i + 4]) + "&nbsp;"
							+ "</td>";

					// The auxiliary-accounting cell is left blank for non-leaf rows; only the
					// second branch puts a link here.
					result_page += "<td nowrap widht=5%>";

					result_page += "&nbsp;</td>";

					// Codes longer than four characters have a parent code two characters shorter,
					// so a recount handler can refer to the parent. Four-character codes take the
					// else branch, which has no handler.
					if (rs[i + 1].length() > 4)
					// 二级以上科目
					{
						// For code "100201" the parent is "1002", and the handler becomes
						// recount('1002','-100201-100202'), assuming those two are the direct
						// children returned by findChildCodeSuffixes.
						tmpstr = "onchange=\"recount('"
								+ rs[i + 1].substring(0,
										(rs[i + 1].length() - 2))
								+ "','"
								+ findChildCodeSuffixes(rs[i + 1].substring(0,
										(rs[i + 1].length() - 2)), rs) + "')\"";

						result_page += "<td nowrap><input type=text "
								+ tmpstr
								+ " class='readonly_input' readonly onFocus=\"this.select()\" size=10 regName =\"年初余额\"  reg = \"_real_\"  name='ncye_"
								+ rs[i + 1] + "' value='" + rs[i + 13] + "'></td>";
						result_page += "<td nowrap><input type=text "
								+ tmpstr
								+ " class='readonly_input' readonly onFocus=\"this.select()\" size=10  regName =\"累计借方\"  reg = \"_real_\"   name='ljjf_"
								+ rs[i + 1] + "' value='" + rs[i + 14] + "'></td>";
						result_page += "<td nowrap><input type=text "
								+ tmpstr
								+ " class='readonly_input' readonly onFocus=\"this.select()\" size=10  regName =\"累计贷方\"  reg = \"_real_\"   name='ljdf_"
								+ rs[i + 1] + "' value='" + rs[i + 15] + "'></td>";
						// The qcye input never gets the onchange handler, in this branch or any
						// other.
						result_page += "<td nowrap><input type=text  class='readonly_input' readonly onFocus=\"this.select()\" size=10  regName =\"期初余额\"  reg = \"_real_\"   name='qcye_"
								+ rs[i + 1] + "' value='" + rs[i + 16] + "'></td>";

						if (subjecthaswb) {
							result_page += "<td nowrap  widht=5%>" + rs[i + 10]
									+ "&nbsp;</td>";

							// A subject without wb still emits the four foreign-currency inputs,
							// as hidden fields, so each cell count and field name stays the same
							// whether or not the subject uses a currency.
							if (rs[i + 10].length() > 0) {
								result_page += "<td nowrap><input "
										+ tmpstr
										+ "  class='readonly_input' readonly type=text onFocus=\"this.select()\"  size=10 regName =\"外币年初余额\"  reg = \"_real_\"  name='wbncye_"
										+ rs[i + 1] + "' value='" + rs[i + 17]
										+ "'></td>";
								result_page += "<td nowrap><input "
										+ tmpstr
										+ "  class='readonly_input' readonly type=text onFocus=\"this.select()\"  size=10 regName =\"外币累计借方\"  reg = \"_real_\"   name='wbljjf_"
										+ rs[i + 1] + "' value='" + rs[i + 18]
										+ "'></td>";
								result_page += "<td nowrap><input "
										+ tmpstr
										+ "  class='readonly_input' readonly type=text onFocus=\"this.select()\"  size=10 regName =\"外币累计贷方\"  reg = \"_real_\"   name='wbljdf_"
										+ rs[i + 1] + "' value='" + rs[i + 19]
										+ "'></td>";
								result_page += "<td nowrap><input  class='readonly_input' readonly type=text onFocus=\"this.select()\"  size=10 regName =\"外币期初余额\"  reg = \"_real_\"   name='wbqcye_"
										+ rs[i + 1] + "' value='" + rs[i + 20]
										+ "'></td>";
							} else {
								result_page += "<td nowrap><input "
										+ tmpstr
										+ "  class='readonly_input' readonly type=hidden onFocus=\"this.select()\"  size=10 regName =\"外币年初余额\"  reg = \"_real_\"  name='wbncye_"
										+ rs[i + 1] + "' value='" + rs[i + 17]
										+ "'></td>";
								result_page += "<td nowrap><input "
										+ tmpstr
										+ "  class='readonly_input' readonly type=hidden onFocus=\"this.select()\"  size=10 regName =\"外币累计借方\"  reg = \"_real_\"   name='wbljjf_"
										+ rs[i + 1] + "' value='" + rs[i + 18]
										+ "'></td>";
								result_page += "<td nowrap><input "
										+ tmpstr
										+ "  class='readonly_input' readonly type=hidden onFocus=\"this.select()\"  size=10 regName =\"外币累计贷方\"  reg = \"_real_\"   name='wbljdf_"
										+ rs[i + 1] + "' value='" + rs[i + 19]
										+ "'></td>";
								result_page += "<td nowrap><input   class='readonly_input' readonly type=hidden onFocus=\"this.select()\"  size=10 regName =\"外币期初余额\"  reg = \"_real_\"   name='wbqcye_"
										+ rs[i + 1] + "' value='" + rs[i + 20]
										+ "'></td>";
							}
						}
					} else {
						// Top-level non-leaf rows have no parent to recount, so their inputs carry
						// no handler at all.
						result_page += "<td nowrap><input type=text class='readonly_input' readonly onFocus=\"this.select()\" size=10 regName =\"年初余额\"  reg = \"_real_\"  name='ncye_"
								+ rs[i + 1] + "' value='" + rs[i + 13] + "'></td>";
						result_page += "<td nowrap><input type=text class='readonly_input' readonly onFocus=\"this.select()\" size=10  regName =\"累计借方\"  reg = \"_real_\"   name='ljjf_"
								+ rs[i + 1] + "' value='" + rs[i + 14] + "'></td>";
						result_page += "<td nowrap><input type=text class='readonly_input' readonly onFocus=\"this.select()\" size=10  regName =\"累计贷方\"  reg = \"_real_\"   name='ljdf_"
								+ rs[i + 1] + "' value='" + rs[i + 15] + "'></td>";
						result_page += "<td nowrap><input type=text class='readonly_input' readonly onFocus=\"this.select()\" size=10  regName =\"期初余额\"  reg = \"_real_\"   name='qcye_"
								+ rs[i + 1] + "' value='" + rs[i + 16] + "'></td>";

						if (subjecthaswb) {
							result_page += "<td nowrap  widht=5%>" + rs[i + 10]
									+ "&nbsp;</td>";
							if (rs[i + 10].length() > 0) {
								result_page += "<td nowrap><input class='readonly_input' readonly type=text onFocus=\"this.select()\"  size=10 regName =\"外币年初余额\"  reg = \"_real_\"  name='wbncye_"
										+ rs[i + 1] + "' value='" + rs[i + 17]
										+ "'></td>";
								result_page += "<td nowrap><input class='readonly_input' readonly type=text onFocus=\"this.select()\"  size=10 regName =\"外币累计借方\"  reg = \"_real_\"   name='wbljjf_"
										+ rs[i + 1] + "' value='" + rs[i + 18]
										+ "'></td>";
								result_page += "<td nowrap><input class='readonly_input' readonly type=text onFocus=\"this.select()\"  size=10 regName =\"外币累计贷方\"  reg = \"_real_\"   name='wbljdf_"
										+ rs[i + 1] + "' value='" + rs[i + 19]
										+ "'></td>";
								result_page += "<td nowrap><input class='readonly_input' readonly type=text onFocus=\"this.select()\"  size=10 regName =\"外币期初余额\"  reg = \"_real_\"   name='wbqcye_"
										+ rs[i + 1] + "' value='" + rs[i + 20]
										+ "'></td>";
							} else {
								result_page += "<td nowrap><input class='readonly_input' readonly type=hidden onFocus=\"this.select()\"  size=10 regName =\"外币年初余额\"  reg = \"_real_\"  name='wbncye_"
										+ rs[i + 1] + "' value='" + rs[i + 17]
										+ "'></td>";
								result_page += "<td nowrap><input class='readonly_input' readonly type=hidden onFocus=\"this.select()\"  size=10 regName =\"外币累计借方\"  reg = \"_real_\"   name='wbljjf_"
										+ rs[i + 1] + "' value='" + rs[i + 18]
										+ "'></td>";
								result_page += "<td nowrap><input class='readonly_input' readonly type=hidden onFocus=\"this.select()\"  size=10 regName =\"外币累计贷方\"  reg = \"_real_\"   name='wbljdf_"
										+ rs[i + 1] + "' value='" + rs[i + 19]
										+ "'></td>";
								result_page += "<td nowrap><input class='readonly_input' readonly type=hidden onFocus=\"this.select()\"  size=10 regName =\"外币期初余额\"  reg = \"_real_\"   name='wbqcye_"
										+ rs[i + 1] + "' value='" + rs[i + 20]
										+ "'></td>";
							}
						}
					}

				} else if (rs[i + 21].equalsIgnoreCase("1")) {
					// 末级且有辅助核算：余额在辅助核算中编辑
					result_page += "<tr class='ck_ch_inner_table_tr"
							+ (i % 2)
							+ "' "
							+ "onMouseOver='javascript:this.className=\"mouse_over_td\";'"
							+ " onMouseOut='javascript:this.className=\"ck_ch_inner_table_tr"
							+ (i % 2) + "\";'>";
					result_page += "<td nowrap>" + rs[i + 1] + "&nbsp;</td>";
					result_page += "<td nowrap>" + rs[i + 2] + "&nbsp;</td>";

					result_page += "<td nowrap widht=5%>"
							+ Api.getValueName("cwjd", rs[i + 4]) + "&nbsp;"
							+ "</td>";

					result_page += "<td nowrap widht=5%>";
					// The edit link passes the row id both as id and as _mainID, opening the
					// auxiliary-balance list for this subject in a new window.
					result_page += "<a href=\"/emadmin/jsp/common/list.jsp?modul_id=cw_fzhs_qcye_listModul&id="
							+ rs[i]
							+ "&_mainCN=cw_kjkm&_mainID="
							+ rs[i]
							+ "\" target=\"_blank\">编辑</a>";

					result_page += "</td>";
					// The balances here are read-only because they are edited through the linked
					// page; this row also gets no kmbh_ field, so saveSubjectBalances does not
					// touch it.
					result_page += "<td nowrap><input type=text class='readonly_input' readonly onFocus=\"this.select()\" size=10 regName =\"年初余额\"  reg = \"_real_\"  name='ncye_"
							+ rs[i + 1] + "' value='" + rs[i + 13] + "'></td>";
					result_page += "<td nowrap><input type=text class='readonly_input' readonly onFocus=\"this.select()\" size=10  regName =\"累计借方\"  reg = \"_real_\"   name='ljjf_"
							+ rs[i + 1] + "' value='" + rs[i + 14] + "'></td>";
					result_page += "<td nowrap><input type=text class='readonly_input' readonly onFocus=\"this.select()\" size=10  regName =\"累计贷方\"  reg = \"_real_\"   name='ljdf_"
							+ rs[i + 1] + "' value='" + rs[i + 15] + "'></td>";
					result_page += "<td nowrap><input type=text class='readonly_input' readonly onFocus=\"this.select()\" size=10  regName =\"期初余额\"  reg = \"_real_\"   name='qcye_"
							+ rs[i + 1] + "' value='" + rs[i + 16] + "'></td>";

					if (subjecthaswb) {
						result_page += "<td nowrap  widht=5%>" + rs[i + 10]
								+ "&nbsp;</td>";
						if (rs[i + 10].length() > 0) {
							result_page += "<td nowrap><input class='readonly_input' readonly type=text onFocus=\"this.select()\"  size=10 regName =\"外币年初余额\"  reg = \"_real_\"  name='wbncye_"
									+ rs[i + 1] + "' value='" + rs[i + 17]
									+ "'></td>";
							result_page += "<td nowrap><input class='readonly_input' readonly type=text onFocus=\"this.select()\"  size=10 regName =\"外币累计借方\"  reg = \"_real_\"   name='wbljjf_"
									+ rs[i + 1] + "' value='" + rs[i + 18]
									+ "'></td>";
							result_page += "<td nowrap><input class='readonly_input' readonly type=text onFocus=\"this.select()\"  size=10 regName =\"外币累计贷方\"  reg = \"_real_\"   name='wbljdf_"
									+ rs[i + 1] + "' value='" + rs[i + 19]
									+ "'></td>";
							result_page += "<td nowrap><input class='readonly_input' readonly type=text onFocus=\"this.select()\"  size=10 regName =\"外币期初余额\"  reg = \"_real_\"   name='wbqcye_"
									+ rs[i + 1] + "' value='" + rs[i + 20]
									+ "'></td>";
						} else {
							result_page += "<td nowrap><input class='readonly_input' readonly type=hidden onFocus=\"this.select()\"  size=10 regName =\"外币年初余额\"  reg = \"_real_\"  name='wbncye_"
									+ rs[i + 1] + "' value='" + rs[i + 17]
									+ "'></td>";
							result_page += "<td nowrap><input class='readonly_input' readonly type=hidden onFocus=\"this.select()\"  size=10 regName =\"外币累计借方\"  reg = \"_real_\"   name='wbljjf_"
									+ rs[i + 1] + "' value='" + rs[i + 18]
									+ "'></td>";
							result_page += "<td nowrap><input class='readonly_input' readonly type=hidden onFocus=\"this.select()\"  size=10 regName =\"外币累计贷方\"  reg = \"_real_\"   name='wbljdf_"
									+ rs[i + 1] + "' value='" + rs[i + 19]
									+ "'></td>";
							result_page += "<td nowrap><input class='readonly_input' readonly type=hidden onFocus=\"this.select()\"  size=10 regName =\"外币期初余额\"  reg = \"_real_\"   name='wbqcye_"
									+ rs[i + 1] + "' value='" + rs[i + 20]
									+ "'></td>";
						}
					}
				} else {
					// 末级且无辅助核算：可直接编辑
					result_page += "<tr class='ck_ch_inner_table_tr"
							+ (i % 2)
							+ "' "
							+ "onMouseOver='javascript:this.className=\"mouse_over_td\";'"
							+ " onMouseOut='javascript:this.className=\"ck_ch_inner_table_tr"
							+ (i % 2) + "\";'>";
					// This hidden kmbh_ input appears only in plain leaf rows and is what makes
					// saveSubjectBalances issue an UPDATE for the subject.
					result_page += "<td nowrap>" + rs[i + 1] + "&nbsp;"
							+ "<input type=hidden name='kmbh_" + rs[i + 1]
							+ "' value='" + rs[i + 1] + "'></td>";
					result_page += "<td nowrap>" + rs[i + 2] + "&nbsp;</td>";

					result_page += "<td nowrap widht=5%>"
							+ Api.getValueName("cwjd", rs[i + 4]) + "&nbsp;"
							+ "</td>";

					result_page += "<td nowrap widht=5%>";
					result_page += "&nbsp;</td>";
					if (rs[i + 1].length() > 4)
					// 二级以上科目
					{
						// Editing a value first calls recountye with the code and its direction
						// (column 4), then recount on the parent with its direct-children list, so
						// the parent's read-only totals can be refreshed in the page.
						tmpstr = "onchange=\"recountye('" + rs[i + 1] + "','"
								+ rs[i + 4] + "');" + "recount('"
								+ rs[i + 1].substring(0, rs[i + 1].length() - 2)
								+ "','"
								+ findChildCodeSuffixes(rs[i + 1].substring(0,
										(rs[i + 1].length() - 2)), rs) + "')\"";

						result_page += "<td nowrap><input type=text "
								+ tmpstr
								+ " onFocus=\"this.select()\" size=10 regName =\"年初余额\"  reg = \"_real_\"  name='ncye_"
								+ rs[i + 1] + "' value='" + rs[i + 13] + "'></td>";
						result_page += "<td nowrap><input type=text "
								+ tmpstr
								+ " onFocus=\"this.select()\" size=10  regName =\"累计借方\"  reg = \"_real_\"   name='ljjf_"
								+ rs[i + 1] + "' value='" + rs[i + 14] + "'></td>";
						result_page += "<td nowrap><input type=text "
								+ tmpstr
								+ " onFocus=\"this.select()\" size=10  regName =\"累计贷方\"  reg = \"_real_\"   name='ljdf_"
								+ rs[i + 1] + "' value='" + rs[i + 15] + "'></td>";
						// qcye stays read-only even in editable rows; only ncye, ljjf and ljdf
						// carry the handler.
						result_page += "<td nowrap><input type=text class='readonly_input' readonly onFocus=\"this.select()\" size=10  regName =\"期初余额\"  reg = \"_real_\"   name='qcye_"
								+ rs[i + 1] + "' value='" + rs[i + 16] + "'></td>";

						if (subjecthaswb) {
							result_page += "<td nowrap  widht=5%>" + rs[i + 10]
									+ "&nbsp;</td>";
							if (rs[i + 10].length() > 0) {
								result_page += "<td nowrap><input type=text "
										+ tmpstr
										+ " onFocus=\"this.select()\"  size=10 regName =\"外币年初余额\"  reg = \"_real_\"  name='wbncye_"
										+ rs[i + 1] + "' value='" + rs[i + 17]
										+ "'></td>";
								result_page += "<td nowrap><input type=text "
										+ tmpstr
										+ " onFocus=\"this.select()\"  size=10 regName =\"外币累计借方\"  reg = \"_real_\"   name='wbljjf_"
										+ rs[i + 1] + "' value='" + rs[i + 18]
										+ "'></td>";
								result_page += "<td nowrap><input type=text "
										+ tmpstr
										+ " onFocus=\"this.select()\"  size=10 regName =\"外币累计贷方\"  reg = \"_real_\"   name='wbljdf_"
										+ rs[i + 1] + "' value='" + rs[i + 19]
										+ "'></td>";
								// As with qcye, the foreign-currency qcye input is read-only and
								// has no handler.
								result_page += "<td nowrap><input type=text class='readonly_input' readonly onFocus=\"this.select()\"  size=10 regName =\"外币期初余额\"  reg = \"_real_\"   name='wbqcye_"
										+ rs[i + 1] + "' value='" + rs[i + 20]
										+ "'></td>";
							} else {
								// Hidden inputs still post the stored foreign-currency values, so
								// saving rewrites them unchanged instead of dropping them.
								result_page += "<td nowrap><input type=hidden  onFocus=\"this.select()\"  size=10 regName =\"外币年初余额\"  reg = \"_real_\"  name='wbncye_"
										+ rs[i + 1] + "' value='" + rs[i + 17]
										+ "'></td>";
								result_page += "<td nowrap><input type=hidden  onFocus=\"this.select()\"  size=10 regName =\"外币累计借方\"  reg = \"_real_\"   name='wbljjf_"
										+ rs[i + 1] + "' value='" + rs[i + 18]
										+ "'></td>";
								result_page += "<td nowrap><input type=hidden  onFocus=\"this.select()\"  size=10 regName =\"外币累计贷方\"  reg = \"_real_\"   name='wbljdf_"
										+ rs[i + 1] + "' value='" + rs[i + 19]
										+ "'></td>";
								result_page += "<td nowrap><input type=hidden  onFocus=\"this.select()\"  size=10 regName =\"外币期初余额\"  reg = \"_real_\"   name='wbqcye_"
										+ rs[i + 1] + "' value='" + rs[i + 20]
										+ "'></td>";
							}
						}
					} else {
						// A top-level leaf has no parent, so only recountye runs on change.
						tmpstr = "onchange=\"recountye('" + rs[i + 1] + "','"
								+ rs[i + 4] + "')\"";
						result_page += "<td nowrap><input type=text "
								+ tmpstr
								+ " onFocus=\"this.select()\" size=10 regName =\"年初余额\"  reg = \"_real_\"  name='ncye_"
								+ rs[i + 1] + "' value='" + rs[i + 13] + "'></td>";
						result_page += "<td nowrap><input type=text "
								+ tmpstr
								+ " onFocus=\"this.select()\" size=10  regName =\"累计借方\"  reg = \"_real_\"   name='ljjf_"
								+ rs[i + 1] + "' value='" + rs[i + 14] + "'></td>";
						result_page += "<td nowrap><input type=text "
								+ tmpstr
								+ " onFocus=\"this.select()\" size=10  regName =\"累计贷方\"  reg = \"_real_\"   name='ljdf_"
								+ rs[i + 1] + "' value='" + rs[i + 15] + "'></td>";
						result_page += "<td nowrap><input type=text class='readonly_input' readonly onFocus=\"this.select()\" size=10  regName =\"期初余额\"  reg = \"_real_\"   name='qcye_"
								+ rs[i + 1] + "' value='" + rs[i + 16] + "'></td>";

						if (subjecthaswb) {
							result_page += "<td nowrap  widht=5%>" + rs[i + 10]
									+ "&nbsp;</td>";
							if (rs[i + 10].length() > 0) {
								result_page += "<td nowrap><input type=text "
										+ tmpstr
										+ " onFocus=\"this.select()\"  size=10 regName =\"外币年初余额\"  reg = \"_real_\"  name='wbncye_"
										+ rs[i + 1] + "' value='" + rs[i + 17]
										+ "'></td>";
								result_page += "<td nowrap><input type=text "
										+ tmpstr
										+ " onFocus=\"this.select()\"  size=10 regName =\"外币累计借方\"  reg = \"_real_\"   name='wbljjf_"
										+ rs[i + 1] + "' value='" + rs[i + 18]
										+ "'></td>";
								result_page += "<td nowrap><input type=text "
										+ tmpstr
										+ " onFocus=\"this.select()\"  size=10 regName =\"外币累计贷方\"  reg = \"_real_\"   name='wbljdf_"
										+ rs[i + 1] + "' value='" + rs[i + 19]
										+ "'></td>";
								result_page += "<td nowrap><input type=text class='readonly_input' readonly onFocus=\"this.select()\"  size=10 regName =\"外币期初余额\"  reg = \"_real_\"   name='wbqcye_"
										+ rs[i + 1] + "' value='" + rs[i + 20]
										+ "'></td>";
							} else {
								result_page += "<td nowrap><input type=hidden  onFocus=\"this.select()\"  size=10 regName =\"外币年初余额\"  reg = \"_real_\"  name='wbncye_"
										+ rs[i + 1] + "' value='" + rs[i + 17]
										+ "'></td>";
								result_page += "<td nowrap><input type=hidden  onFocus=\"this.select()\"  size=10 regName =\"外币累计借方\"  reg = \"_real_\"   name='wbljjf_"
										+ rs[i + 1] + "' value='" + rs[i + 18]
										+ "'></td>";
								result_page += "<td nowrap><input type=hidden  onFocus=\"this.select()\"  size=10 regName =\"外币累计贷方\"  reg = \"_real_\"   name='wbljdf_"
										+ rs[i + 1] + "' value='" + rs[i + 19]
										+ "'></td>";
								result_page += "<td nowrap><input type=hidden  onFocus=\"this.select()\"  size=10 regName =\"外币期初余额\"  reg = \"_real_\"   name='wbqcye_"
										+ rs[i + 1] + "' value='" + rs[i + 20]
										+ "'></td>";
							}
						}
					}
				}

			}
			result_page += "</tr>";
			// Posts back the type the table was built for, HTML-escaped, which saveSubjectBalances
			// uses in its where clause.
			result_page += "</table>" + "<input type='hidden' name='kmlx' value='"
					+ htmlText(kmlx_par) + "'>" + nextLine;
			result[1] = result_page;
		} else {
			// 如果没有取到系统的参数定义，提出错误
			throw new LFException("在数据库中没有找到科目类型代码。");
		}
		return result;
	}

	/**
	 * Doubles each single quote so the value can sit inside a quoted SQL literal, for example a'b
	 * becomes a''b. null is returned unchanged and turns into the text null when concatenated.
	 */
	private static String sqlText(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Escapes the five HTML-special characters for use inside quoted attribute values; null is
	 * returned as null.
	 */
	private static String htmlText(String value) {
		if (value == null) {
			return null;
		}
		// '&' is replaced first so that the ampersands of entities added by the later replacements
		// are not escaped a second time.
		return value.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	/**
	 * Turns a request value into a SQL numeric literal: null or blank becomes SQL null, and
	 * anything else must parse as a BigDecimal.
	 */
	private static String sqlNumber(Object value) {
		if (value == null || value.toString().trim().length() == 0) {
			return "null";
		}
		// toPlainString avoids exponent notation in the SQL, for example "1E+3" becomes 1000. Text
		// that is not a number throws NumberFormatException.
		return new BigDecimal(value.toString().trim()).toPlainString();
	}

	/**
	 * Returns the direct children of code as a string of "-"-prefixed codes, for example
	 * "-100201-100202" for "1002", using the 23-column rows ordered by code.
	 */
	private static String findChildCodeSuffixes(String code, String[] rs)
			throws Exception {
		// Must match the row width of the query in buildSubjectBalanceForm, or the indexes below
		// read the wrong columns.
		int itemcount = 23;
		String childsuffixes = "";
		int i = 0;
		// Finds the row for code, ignoring case; if no row matches, i ends at rs.length, the scan
		// below does not run, and "" is returned.
		for (i = 0; i < rs.length; i += itemcount) {
			if (rs[i + 1].equalsIgnoreCase(code)) {
				break;
			}
		}

		// 紧随其后的直接下级科目（编码长度多两位）
		for (i = i + itemcount; i < rs.length; i += itemcount) {
			// Every row after the parent whose code is longer belongs to its subtree because of
			// the ordering by kmbh; only codes exactly two characters longer are direct children,
			// so "10020101" is skipped.
			if (rs[i + 1].length() > code.length()) {
				if (rs[i + 1].length() == code.length() + 2) {
					childsuffixes += "-" + rs[i + 1];
				}
			} else {
				// The first row whose code is no longer than the parent's ends the subtree.
				break;
			}
		}
		return childsuffixes;
	}

	/**
	 * Applies the prices and amounts posted from buildAdjustForm. It selects the same rows again
	 * using the posted filters and the posted yjrq date, and updates each row by id.
	 */
	public static void adjustUnitPrices(HttpServletRequest request)
			throws Exception {
		String ck = request.getParameter("ck");
		String chlx = request.getParameter("chlx");
		String gjz = request.getParameter("gjz");
		String yjrq = request.getParameter("yjrq");

		// Without both a warehouse and an inventory type there is nothing to adjust, and the
		// method returns without an error.
		if (WebUtil.isBlank(ck) || WebUtil.isBlank(chlx)) {
			return;
		}

		// 取月结余额
		String sql = "";
		// The selection conditions, keyword filter and ordering copy those in buildAdjustForm, so
		// the ids found here are the ones whose jcdj_ and jcje_ inputs were rendered, as long as
		// the data has not changed in between.
		sql = "select a.id "
				+ " from kc_kcspz a , jc_chda b "
				+ " where a.ywlx = '405' and a.djrq = '" + sqlText(yjrq) + "' "
				+ "and a.ck_id = '" + sqlText(ck) + "' " + " "
				+ "and a.ch_id = b.id and b.chlx = '" + sqlText(chlx) + "' "
				+ "and a.jcsl>0";
		if (!WebUtil.isBlank(gjz)) {
			sql += "and ( a.chbm like '%" + sqlText(gjz) + "%' "
					+ "or a.chmc like '%" + sqlText(gjz) + "%' "
					+ "or b.autokeyword like '%" + sqlText(gjz) + "%')";
		}
		sql += " order by a.ck_id,a.chbm,a.ggxh,a.xt_cpfz_pc ";
		String[] rs = SqlQuery.queryRows(sql);
		// No matching rows is reported as an exception, unlike buildAdjustForm, which shows a
		// message instead.
		if (null == rs || rs.length < 1) {
			throw new Exception(" 没有可以调整的记录！ ");
		}

		ArrayList updateSQLArr = new ArrayList();
		// The query selects one column, so each array element is one id and the loop steps by 1.
		for (int h = 0; h < rs.length; h++) {
			String id = rs[h];

			String jcdj = request.getParameter("jcdj_" + id);
			String jcje = request.getParameter("jcje_" + id);
			// A missing or blank jcdj_ or jcje_ parameter becomes SQL null through sqlNumber and
			// clears that column; a non-numeric one throws before any update runs.
			updateSQLArr.add("update kc_kcspz set jcdj=" + sqlNumber(jcdj) + ",jcje="
					+ sqlNumber(jcje) + " where id = '" + sqlText(id) + "'");
		}
		String sqlArr[] = new String[updateSQLArr.size()];
		for (int i = 0; i < sqlArr.length; i++) {
			sqlArr[i] = (String) updateSQLArr.get(i);
		}
		// All updates are sent together in one executeScript call.
		SqlUpdater.executeScript(sqlArr);
	}

	/**
	 * 生成调整表单
	 * 
	 * @return String[]，0表示表单，1表示表格
	 */
	public static String[] buildAdjustForm(HttpServletRequest request)
			throws Exception {
		String nextLine = "\r\n";
		// Element 0 holds the filter controls and submit button; element 1 holds the table or a
		// message, and stays "" when filters are missing.
		String[] result = new String[2]; // 0表示表单，1表示表格
		result[0] = "";
		result[1] = "";

		// 仓库
		String yjrq = "";
		String ck = request.getParameter("ck");
		if(WebUtil.isBlank(ck)) ck = "";
		// Renders the warehouse selector with the current choice, after a blank value has been
		// turned into "".
		result[0] += "请选择"
				+ AttendanceHtml.buildSelect("242", "ck", "仓库", ck, request, "");

		// 存货类型
		String chlx = request.getParameter("chlx");
		if(WebUtil.isBlank(chlx)) chlx = "";
		result[0] += AttendanceHtml.buildSelect("239", "chlx", "存货类型", chlx,
				request, "");

		// 关键字
		String gjz = request.getParameter("gjz");
		if(WebUtil.isBlank(gjz)) gjz = "";
		// The keyword is HTML-escaped because it is written back into a quoted attribute.
		result[0] += "关键字："
				+ "<input onFocus=\"this.select()\"  name=\"gjz\"  value=\""
				+ htmlText(gjz) + "\" type=\"text\" >";
		result[0] += "<input type='submit' value='确定'> ";

		// Stops after the controls until both warehouse and inventory type are chosen, so the
		// first visit shows only the filters.
		if (WebUtil.isBlank(ck) || WebUtil.isBlank(chlx)) {
			return result;
		}

		// 取月结余额
		String sql = "";
		// Uses the latest djrq among rows with ywlx '405' as the single date whose rows are shown
		// and later updated.
		sql = " select max(djrq) from kc_kcspz where ywlx= '405'";
		String[] rs = SqlQuery.queryRows(sql);
		if (null == rs || rs.length < 1) {
			result[1] = "没有可以调整的月结记录！";
			return result;
		}
		// That date is posted back in a hidden field, so adjustUnitPrices updates rows of this
		// date even if a later one appears in between.
		yjrq = rs[0];

		// Ten columns per row: 0 id, 3 chmc, 4 ggxh, 5 dw, 6 xt_cpfz_pc, 7 jcsl, 8 jcdj, 9 jcje;
		// columns 1 and 2 are fetched but not rendered.
		sql = "select a.id,a.ckmc,a.ch_id,a.chmc,a.ggxh,a.dw,a.xt_cpfz_pc,a.jcsl,a.jcdj,a.jcje "
				+ " from kc_kcspz a , jc_chda b "
				+ " where a.ywlx = '405' and a.djrq = '"
				+ sqlText(yjrq)
				+ "' "
				+ "and a.ck_id = '"
				+ sqlText(ck)
				+ "' "
				+ " "
				+ "and a.ch_id = b.id and b.chlx = '" + sqlText(chlx) + "' " + "and a.jcsl>0";
		// The keyword matches as a substring of chbm, chmc or autokeyword; it goes through sqlText
		// so quotes in it cannot end the literal.
		if (!WebUtil.isBlank(gjz)) {
			sql += "and ( a.chbm like '%" + sqlText(gjz) + "%' "
					+ "or a.chmc like '%" + sqlText(gjz) + "%' "
					+ "or b.autokeyword like '%" + sqlText(gjz) + "%')";
		}
		sql += " order by a.ck_id,a.chbm,a.ggxh,a.xt_cpfz_pc ";
		rs = SqlQuery.queryRows(sql);
		if (null == rs || rs.length < 1) {
			result[1] = "没有可以调整的月结记录！";
			return result;
		}

		// 生成表格
		String result_page = "";
		result_page += "<table class=\"list_result_table\" "
				+ " border=\"0\" >" + nextLine;
		// 标题行
		result_page += "<tr class='list_result_title_tr'>" + nextLine;
		result_page += "          <td " + " align='center' nowrap "
				+ " width='10%'> 存货名称 " + " </td> " + nextLine;
		result_page += "          <td " + " align='center' nowrap "
				+ " width='9%'> 规格型号 " + " </td> " + nextLine;
		result_page += "          <td " + " align='center' nowrap "
				+ " width='5%'> 单位 " + " </td> " + nextLine;
		result_page += "          <td " + " align='center' nowrap "
				+ " width='9%'> 批次 " + " </td> " + nextLine;
		result_page += "          <td " + " align='center' nowrap "
				+ " width='17%'> 结存数量 " + " </td> " + nextLine;
		result_page += "          <td " + " align='center' nowrap "
				+ " width='17%'> 结存单价 " + " </td> " + nextLine;
		result_page += "          <td " + " align='center' nowrap "
				+ " width='17%'> 结存金额 " + " </td> " + nextLine;
		result_page += "\t\t</tr>" + nextLine;
		// 数据行
		int itemcount = 10;
		String tmpstr = "";
		// Integer division yields the row count; for 30 strings there are 3 rows, read at offsets
		// 0, 10 and 20.
		for (int i = 0; i < rs.length / itemcount; i++) {
			String id = rs[i * itemcount + 0];
			String chmc = rs[i * itemcount + 3];
			String ggxh = rs[i * itemcount + 4];
			String dw = rs[i * itemcount + 5];
			String pc = rs[i * itemcount + 6];
			String jcsl = rs[i * itemcount + 7];
			String jcdj = rs[i * itemcount + 8];
			String jcje = rs[i * itemcount + 9];

			// Even rows get list_result_td00 and odd rows list_result_td01, giving alternating row
			// styles.
			if (i % 2 == 0) {
				tmpstr = "'list_result_td00'";
			} else {
				tmpstr = "'list_result_td01'";
			}

			result_page += "\t\t\t<tr >" + nextLine;
			result_page += "\t\t\t\t<td "
					+ " nowrap "
					+ " class="
					+ tmpstr
					+ " >"
					+ chmc + "&nbsp;" + "</td>" + nextLine;
			result_page += "\t\t\t\t<td "
					+ " nowrap "
					+ " class="
					+ tmpstr
					+ " >"
					+ ggxh
					+ "&nbsp;" + "</td>" + nextLine;
			result_page += "\t\t\t\t<td "
					+ " nowrap "
					+ " class="
					+ tmpstr
					+ " >"
					+ dw + "&nbsp;" + "</td>" + nextLine;
			result_page += "\t\t\t\t<td "
					+ " nowrap "
					+ " class="
					+ tmpstr
					+ " >"
					+ pc + "&nbsp;" + "</td>" + nextLine;
			result_page += "\t\t\t\t<td "
					+ " nowrap "
					+ " class="
					+ tmpstr
					+ " >"
					+ jcsl + "&nbsp;" + "</td>" + nextLine;

			// The quantity is also posted as a hidden jcsl_ field keyed by id, next to the
			// editable price and amount.
			result_page += "<input type='hidden' name='jcsl_" + id
					+ "' value='" + jcsl + "'>" + nextLine;

			// Changing the price calls count_jcje for this id, and changing the amount (below)
			// calls count_jcdj, so each edit updates the other field in the page. Both inputs are
			// marked required with the "_r__real_" rule.
			result_page += "\t\t\t\t<td "
					+ " nowrap "
					+ " class="
					+ tmpstr
					+ " >"
					+ "<input  onFocus=\"this.select()\"  type='text' name='jcdj_"
					+ id
					+ "' value='"
					+ jcdj
					+ "' onChange=\"count_jcje('"
					+ id
					+ "');\" "
					+ "  regName =\"结存单价\" "
					+ " reg = \"_r__real_\" "
					+ "class=\"input_required\" >"
					+ nextLine
					+ "<span style=\"color:red;\">&nbsp;*</span></td>"
					+ nextLine;

			result_page += "\t\t\t\t<td "
					+ " nowrap "
					+ " class="
					+ tmpstr
					+ " >"
					+ "<input  onFocus=\"this.select()\"  type='text' name='jcje_"
					+ id
					+ "' value='"
					+ jcje
					+ "' onChange=\"count_jcdj('"
					+ id
					+ "');\" "
					+ " regName =\"结存金额\" " + " reg = \"_r__real_\""
					+ " class=\"input_required\" >"
					+ nextLine + "<span style=\"color:red;\">&nbsp;*</span></td>"
					+ nextLine;

			result_page += "\t\t\t</tr>" + nextLine;
		}
		result_page += "</table>";
		// Posts back all four filters so that adjustUnitPrices can rebuild the same row set; ck,
		// chlx and gjz are HTML-escaped.
		result_page += "<input type='hidden' name='ck' value='" + htmlText(ck) + "'>"
				+ nextLine + "<input type='hidden' name='chlx' value='" + htmlText(chlx)
				+ "'>" + nextLine + "<input type='hidden' name='gjz' value='"
				+ htmlText(gjz) + "'>" + nextLine + "<input type='hidden' name='yjrq' value='"
				+ yjrq + "'>" + nextLine;

		result[1] = result_page;
		return result;
	}

	/**
	 * Returns one row of twelve sums over all cw_kjkm rows, in this order: the five ncye totals,
	 * the five qcye totals, then ljjf and ljdf.
	 */
	public static String[] queryBalanceTotals() throws Exception {
		// Type '1' adds the balance when kmyefx is '1' and subtracts it otherwise; types '2' and
		// '3' do the reverse; types '4' and '5' add it unsigned. For example, a type '1' row with
		// kmyefx '2' and ncye 100 contributes -100 to zc_nc.
		String sql = " select sum( case when kmlx='1' then           (case when kmyefx='1' then ncye else -1*ncye end)        else 0 end) as zc_nc,"
				+ "  sum( case when kmlx='2' then           (case when kmyefx='1' then -1*ncye else ncye end)        else 0 end) as fz_nc,"
				+ "  sum( case when kmlx='3' then           (case when kmyefx='1' then -1*ncye else ncye end)        else 0 end) as qy_nc,"
				+ "  sum( case when kmlx='4' then ncye  else 0 end) as cb_nc,"
				+ "  sum( case when kmlx='5' then ncye  else 0 end) as sy_nc,"
				+ "  sum( case when kmlx='1' then           (case when kmyefx='1' then qcye else -1*qcye end)        else 0 end) as zc_qc,"
				+ "  sum( case when kmlx='2' then           (case when kmyefx='1' then -1*qcye else qcye end)        else 0 end) as fz_qc,"
				+ "  sum( case when kmlx='3' then           (case when kmyefx='1' then -1*qcye else qcye end)        else 0 end) as qy_qc,"
				+ "  sum( case when kmlx='4' then qcye  else 0 end) as cb_qc,"
				+ "  sum( case when kmlx='5' then qcye  else 0 end) as sy_qc,"
				+ "sum(ljjf) ljjf," + "sum(ljdf) ljdf"
				+ "  from cw_kjkm\t";
		// The raw result array is returned; callers read the totals by position.
		String[] rs = SqlQuery.queryRows(sql);
		return rs;
	}
}
