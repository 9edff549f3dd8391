/*
 * Builds the HTML for a set of ledger reports, each made of a query form, a link to the result
 * page, and the result page. Result pages read the nd, yf and optional kmbh request parameters and
 * return an empty string when the year or month is blank. SqlQuery.queryRows returns one flat
 * array, and each page walks it in steps of its column count, building rows with the shared
 * tableHead, rowStart, td, money and balance helpers. Amounts are combined as BigDecimal through
 * add and decimal, with debit balances positive and shown as a direction plus an absolute amount.
 */
package com.lf.lfbase.product;

import com.lf.lfbase.common.MenuItem;
import com.lf.lfbase.common.ModuleCache;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

import java.math.BigDecimal;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

/**
 * 财务账表：科目余额表，科目的部门、供应商、客户、个人、项目、外币余额表，现金日记账和银行日记账。
 * 每张账表有查询条件表单（年度 nd、月份 yf、科目 kmbh）、结果页面的链接和结果页面。
 *
 * <p>科目余额取自 view_cw_kmhzz（期初、本期借贷、期末）；辅助核算余额和日记账取自凭证
 * cw_jzpz（djrq 日期，djh 凭证号，zdzy 摘要）与凭证分录 cw_jzpz_sub（fid 凭证主键，kmbm 科目，
 * jfje/dfje 借贷金额，bm/gys/kh/gr/xm 及其 _id 辅助核算，biz/wbjfje/wbdfje 外币，jsfs 结算方式，
 * ph 票号，dfkm 对方科目）。参与核算的科目由 cw_kjkm 的 bmhs、gyswl、khwl、grwl、xmhs、wb、
 * rjz、yxz 标出。</p>
 */
public final class BankJournalReport {

	private static final String NL = "\r\n";

	// ---------- 科目余额表 ----------

	public static String buildPeriodQueryForm(HttpServletRequest request) throws Exception {
		// This form has no subject selector, which is why buildSubjectBalanceUrl passes false and
		// leaves kmbh out of the link.
		return AttendanceHtml.buildYearMonthSelects(request) + submitButton();
	}

	public static String buildSubjectBalanceUrl(HttpServletRequest request) throws Exception {
		return buildUrl(request, false);
	}

	public static String buildSubjectBalanceHtml(HttpServletRequest request) throws Exception {
		String nd = request.getParameter("nd"), yf = request.getParameter("yf");
		if (WebUtil.isBlank(nd) || WebUtil.isBlank(yf)) {
			return "";
		}
		// The two placeholders are bound to nd and yf in order, and each result row contributes
		// six values to the flat array.
		String[] rs = SqlQuery.queryRows("select a.kmbh,b.kmmc,a.qcye,a.jfje,a.dfje,a.qmye from view_cw_kmhzz a"
				+ " left join cw_kjkm b on a.kmbh = b.kmbh where a.nd = ? and a.yf = ? order by a.kmbh", nd, yf);
		String html = tableHead("科目余额表", nd, yf, new String[] {"科目编号", "科目名称", "期初余额", "本期借方", "本期贷方", "期末余额"});
		double[] total = new double[4];
		// The condition i + 5 < rs.length drops an incomplete trailing row, so 14 values give 2
		// rows and 2 leftover values are ignored.
		for (int i = 0; i + 5 < rs.length; i += 6) {
			// i / 6 is the zero-based row number, which rowStart uses to alternate the stripe
			// class.
			html += rowStart(i / 6) + td(rs[i]) + td(rs[i + 1]);
			for (int j = 0; j < 4; j++) {
				html += money(rs[i + 2 + j]);
				// 一级科目（4位编号）相加为合计
				if (rs[i].trim().length() <= 4) {
					total[j] += WebUtil.parseDoubleSafe(rs[i + 2 + j]);
				}
			}
			html += "</tr>" + NL;
		}
		// The totals are kept in double, unlike the BigDecimal sums the other reports build with
		// add.
		html += "<tr>" + td("合计") + td("");
		for (int j = 0; j < 4; j++) {
			html += money(String.valueOf(total[j]));
		}
		return html + "</tr>" + NL + "</table>" + NL;
	}

	// ---------- 科目部门余额表 ----------

	public static String buildSubjectDeptQueryForm(HttpServletRequest request) throws Exception {
		return queryForm(request, "bmhs");
	}

	public static String buildDeptBalanceUrl(HttpServletRequest request) throws Exception {
		// Passing true adds kmbh to the link so the result page is filtered to the chosen subject.
		return buildUrl(request, true);
	}

	public static String buildDeptBalanceTable(HttpServletRequest request) throws Exception {
		// dim "bm" makes balanceTable read s.bm for the name and group by s.bm_id.
		return balanceTable(request, "科目部门余额表", "bmhs", "bm", "部门");
	}

	// ---------- 供应商往来余额表 ----------

	public static String buildSupplierQueryHtml(HttpServletRequest request) throws Exception {
		return queryForm(request, "gyswl");
	}

	public static String buildSupplierBalanceUrl(HttpServletRequest request) throws Exception {
		return buildUrl(request, true);
	}

	public static String buildSupplierBalanceTable(HttpServletRequest request) throws Exception {
		return balanceTable(request, "供应商往来余额表", "gyswl", "gys", "供应商");
	}

	// ---------- 客户往来余额表 ----------

	public static String buildCustomerQueryHtml(HttpServletRequest request) throws Exception {
		return queryForm(request, "khwl");
	}

	public static String buildCustomerBalanceUrl(HttpServletRequest request) throws Exception {
		return buildUrl(request, true);
	}

	public static String buildCustomerBalanceTable(HttpServletRequest request) throws Exception {
		return balanceTable(request, "客户往来余额表", "khwl", "kh", "客户");
	}

	// ---------- 个人往来余额表 ----------

	public static String buildPersonalQueryHtml(HttpServletRequest request) throws Exception {
		return queryForm(request, "grwl");
	}

	public static String buildPersonalBalanceUrl(HttpServletRequest request) throws Exception {
		return buildUrl(request, true);
	}

	public static String buildPersonalBalanceTable(HttpServletRequest request) throws Exception {
		return balanceTable(request, "个人往来余额表", "grwl", "gr", "个人");
	}

	// ---------- 项目余额表 ----------

	public static String buildBalanceQueryForm(HttpServletRequest request) throws Exception {
		return queryForm(request, "xmhs");
	}

	public static String buildProjectBalanceUrl(HttpServletRequest request) throws Exception {
		return buildUrl(request, true);
	}

	public static String buildSubjectBalanceTable(HttpServletRequest request) throws Exception {
		// Produces the project balance table from the xm and xm_id columns of the entries.
		return balanceTable(request, "项目余额表", "xmhs", "xm", "项目");
	}

	// ---------- 外币余额表 ----------

	public static String buildSubjectQueryForm(HttpServletRequest request) throws Exception {
		// "wb" is handled specially by subjectCondition and flagValue, giving wb <> '' so that
		// subjects with any currency set are listed.
		return queryForm(request, "wb");
	}

	public static String buildSubjectBalanceUrl2(HttpServletRequest request) throws Exception {
		return buildUrl(request, true);
	}

	public static String buildForeignCurrencyTable(HttpServletRequest request) throws Exception {
		String nd = request.getParameter("nd"), yf = request.getParameter("yf");
		if (WebUtil.isBlank(nd) || WebUtil.isBlank(yf)) {
			return "";
		}
		// start is the first day of the chosen month and ym its year-month prefix; entries with
		// djrq < start form the opening balance and entries with left(djrq,7) = ym form the
		// month's movement, so both comparisons assume djrq is text beginning with nd-yf in the
		// same form.
		String start = nd + "-" + yf + "-01", ym = nd + "-" + yf;
		// Groups by subject and currency, so a subject used with two currencies gives two rows;
		// the first six ? take start, then come the kmbh pattern, start and ym.
		String[] rs = SqlQuery.queryRows("select s.kmbm,max(k.kmmc),s.biz,"
				+ " sum(case when p.djrq < ? then s.wbjfje - s.wbdfje else 0 end),"
				+ " sum(case when p.djrq < ? then s.jfje - s.dfje else 0 end),"
				+ " sum(case when p.djrq < ? then 0 else s.wbjfje end), sum(case when p.djrq < ? then 0 else s.jfje end),"
				+ " sum(case when p.djrq < ? then 0 else s.wbdfje end), sum(case when p.djrq < ? then 0 else s.dfje end)"
				+ " from cw_jzpz p, cw_jzpz_sub s, cw_kjkm k"
				+ " where s.fid = p.id and s.kmbm = k.kmbh and k.wb <> '' and s.kmbm like ?"
				+ " and (p.djrq < ? or left(p.djrq,7) = ?)"
				+ " group by s.kmbm,s.biz order by s.kmbm,s.biz",
				start, start, start, start, start, start, kmbhLike(request), start, ym);
		String html = tableHead("外币余额表", nd, yf, new String[] {"科目编号", "科目名称", "币种", "期初外币", "期初本币",
				"借方外币", "借方本币", "贷方外币", "贷方本币", "期末外币", "期末本币"});
		for (int i = 0; i + 8 < rs.length; i += 9) {
			html += rowStart(i / 9) + td(rs[i]) + td(rs[i + 1]) + td(rs[i + 2]);
			for (int j = 3; j < 9; j++) {
				html += money(rs[i + j]);
			}
			// Closing equals opening plus debit minus credit, done by prefixing the credit with
			// "-"; with opening 100, debit 30 and credit -5, decimal("--5") is 5 and the result is
			// 135.
			html += money(add(rs[i + 3], rs[i + 5], "-" + WebUtil.nullToEmpty(rs[i + 7])))
					+ money(add(rs[i + 4], rs[i + 6], "-" + WebUtil.nullToEmpty(rs[i + 8]))) + "</tr>" + NL;
		}
		return html + "</table>" + NL;
	}

	// ---------- 现金日记账 ----------

	public static String buildQueryForm(HttpServletRequest request) throws Exception {
		return queryForm(request, "rjz");
	}

	public static String buildReportUrl(HttpServletRequest request) throws Exception {
		return buildUrl(request, true);
	}

	public static String buildReportPage(HttpServletRequest request) throws Exception {
		// false leaves out the settlement method and ticket number, giving six columns per entry.
		return journals(request, "rjz", "现金日记账", false);
	}

	// ---------- 银行日记账 ----------

	public static String buildQueryForm2(HttpServletRequest request) throws Exception {
		return queryForm(request, "yxz");
	}

	public static String buildReportUrl2(HttpServletRequest request) throws Exception {
		return buildUrl(request, true);
	}

	/** 选了科目时出该科目的银行日记账，否则每个银行科目各出一张。 */
	public static String chooseReportPage(HttpServletRequest request) throws Exception {
		// true adds jsfs and ph to the entry query, giving eight columns per entry.
		return journals(request, "yxz", "银行日记账", true);
	}

	// ---------- 公用 ----------

	/** 年度、月份和按 flag 列标出的科目的查询条件。 */
	private static String queryForm(HttpServletRequest request, String flag) throws Exception {
		// The current kmbh only decides which option is marked selected, compared without regard
		// to case.
		String kmbh = WebUtil.nullToEmpty(request.getParameter("kmbh"));
		// flag is written into the SQL text as a column name, so it may only come from the fixed
		// values this class passes.
		String[] rs = SqlQuery.queryRows("select kmbh,kmmc from cw_kjkm where " + subjectCondition(flag)
				+ " order by kmbh", flagValue(flag));
		String html = AttendanceHtml.buildYearMonthSelects(request) + "科目：<select name='kmbh'  > ";
		html += "<option value=''>全部</option>";
		// Each subject contributes two values, code and name.
		for (int i = 0; i + 1 < rs.length; i += 2) {
			html += "<option value='" + escapeHtml(rs[i]) + "'" + (rs[i].equalsIgnoreCase(kmbh) ? "selected" : "")
					+ " >" + escapeHtml(rs[i] + " " + rs[i + 1]) + "</option>";
		}
		return html + "</select>" + submitButton();
	}

	/** flag 列为 '1' 的科目；外币科目为 wb 非空。 */
	private static String subjectCondition(String flag) {
		return flag.equals("wb") ? "wb <> ?" : flag + " = ?";
	}

	/**
	 * Bound to the single ? that subjectCondition produces, so the two must be changed together.
	 */
	private static String flagValue(String flag) {
		return flag.equals("wb") ? "" : "1";
	}

	private static String submitButton() {
		return "<input type='submit' name='search' value='查询'>";
	}

	/** 结果页面的链接：本模块页面，带上查询条件。 */
	private static String buildUrl(HttpServletRequest request, boolean withSubject) throws Exception {
		String modulId = WebUtil.nullToEmpty(request.getParameter("modul_id"));
		// The cached module's hrefUrl is used when modul_id is given and known; otherwise the link
		// points back to the current request URI.
		MenuItem module = WebUtil.isBlank(modulId) ? null : ModuleCache.getModule(modulId);
		String url = (module != null ? module.hrefUrl : request.getRequestURI()) + "?modul_id=" + encode(modulId)
				+ "&nd=" + encode(request.getParameter("nd")) + "&yf=" + encode(request.getParameter("yf"));
		if (withSubject) {
			url += "&kmbh=" + encode(request.getParameter("kmbh"));
		}
		return url;
	}

	/** 科目及其下级科目的 like 条件值。 */
	private static String kmbhLike(HttpServletRequest request) {
		// The trailing % makes a parent code match its children, so "1002" also matches "100201",
		// and a blank kmbh becomes "%" and matches every subject.
		return WebUtil.nullToEmpty(request.getParameter("kmbh")).trim() + "%";
	}

	/** 按科目和辅助核算项目（dim_id、dim 列）汇总凭证分录的余额表。 */
	private static String balanceTable(HttpServletRequest request, String title, String flag, String dim,
			String dimTitle) throws Exception {
		String nd = request.getParameter("nd"), yf = request.getParameter("yf");
		if (WebUtil.isBlank(nd) || WebUtil.isBlank(yf)) {
			return "";
		}
		String start = nd + "-" + yf + "-01", ym = nd + "-" + yf;
		// Selects six values per group: subject, name, the largest dimension name within the id,
		// opening (debit minus credit before the month), month debit and month credit; the ? order
		// is start three times, flagValue, the kmbh pattern, start, ym.
		String[] rs = SqlQuery.queryRows("select s.kmbm,max(k.kmmc),max(s." + dim + "),"
				+ " sum(case when p.djrq < ? then s.jfje - s.dfje else 0 end),"
				+ " sum(case when p.djrq < ? then 0 else s.jfje end), sum(case when p.djrq < ? then 0 else s.dfje end)"
				+ " from cw_jzpz p, cw_jzpz_sub s, cw_kjkm k"
				+ " where s.fid = p.id and s.kmbm = k.kmbh and k." + subjectCondition(flag) + " and s.kmbm like ?"
				+ " and (p.djrq < ? or left(p.djrq,7) = ?)"
				+ " group by s.kmbm,s." + dim + "_id order by s.kmbm,s." + dim + "_id",
				start, start, start, flagValue(flag), kmbhLike(request), start, ym);
		String html = tableHead(title, nd, yf, new String[] {"科目编号", "科目名称", dimTitle, "期初方向", "期初余额",
				"本期借方", "本期贷方", "期末方向", "期末余额"});
		for (int i = 0; i + 5 < rs.length; i += 6) {
			// Closing is opening plus debit minus credit, using the same minus-prefix trick as the
			// foreign currency table.
			String qm = add(rs[i + 3], rs[i + 4], "-" + WebUtil.nullToEmpty(rs[i + 5]));
			html += rowStart(i / 6) + td(rs[i]) + td(rs[i + 1]) + td(rs[i + 2]) + balance(rs[i + 3])
					+ money(rs[i + 4]) + money(rs[i + 5]) + balance(qm) + "</tr>" + NL;
		}
		return html + "</table>" + NL;
	}

	/** 日记账：选了科目出一张，否则 flag 标出的科目各出一张。 */
	private static String journals(HttpServletRequest request, String flag, String title, boolean bank)
			throws Exception {
		String nd = request.getParameter("nd"), yf = request.getParameter("yf");
		if (WebUtil.isBlank(nd) || WebUtil.isBlank(yf)) {
			return "";
		}
		String kmbh = request.getParameter("kmbh");
		// With no subject chosen, every subject marked by flag gets its own table; otherwise only
		// the trimmed chosen code is reported.
		String[] subjects = WebUtil.isBlank(kmbh)
				? SqlQuery.queryRows("select kmbh from cw_kjkm where " + subjectCondition(flag) + " order by kmbh", flagValue(flag))
				: new String[] {kmbh.trim()};
		String html = "";
		for (int i = 0; i < subjects.length; i++) {
			html += journal(subjects[i], nd, yf, title, bank);
		}
		return html;
	}

	/** 一个科目一个月的日记账：期初余额、逐笔分录及余额、本月合计。 */
	private static String journal(String kmbh, String nd, String yf, String title, boolean bank) throws Exception {
		String[] km = SqlQuery.queryRows("select kmmc from cw_kjkm where kmbh = ?", kmbh);
		// The opening balance comes from the summary view for the same month, not from summing
		// earlier entries.
		String[] qc = SqlQuery.queryRows("select sum(qcye) from view_cw_kmhzz where nd = ? and yf = ? and kmbh = ?",
				nd, yf, kmbh);
		// The like pattern also takes entries on child subjects, and ordering by date then voucher
		// number fixes the order in which the running balance accumulates.
		String[] rs = SqlQuery.queryRows("select p.djrq,p.djh,p.zdzy,s.dfkm," + (bank ? "s.jsfs,s.ph," : "")
				+ "s.jfje,s.dfje from cw_jzpz p, cw_jzpz_sub s where s.fid = p.id and s.kmbm like ?"
				+ " and left(p.djrq,7) = ? order by p.djrq,p.djh", kmbh + "%", nd + "-" + yf);
		// Debit and credit are always the last two columns, which the indexes cols - 2 and cols -
		// 1 below rely on.
		int cols = bank ? 8 : 6;
		String[] head = bank
				? new String[] {"日期", "凭证号", "摘要", "对方科目", "结算方式", "票号", "借方", "贷方", "方向", "余额"}
				: new String[] {"日期", "凭证号", "摘要", "对方科目", "借方", "贷方", "方向", "余额"};
		String html = tableHead(title + "：" + kmbh + " " + (km.length > 0 ? km[0] : ""), nd, yf, head);
		String ye = qc.length > 0 ? qc[0] : "0";
		// Blank cells keep the opening row aligned with the header, with two extra blanks for the
		// bank columns.
		html += "<tr>" + td("") + td("") + td("期初余额") + td("") + (bank ? td("") + td("") : "") + td("") + td("")
				+ balance(ye) + "</tr>" + NL;
		String jfTotal = "0", dfTotal = "0";
		for (int i = 0; i + cols - 1 < rs.length; i += cols) {
			String jf = rs[i + cols - 2], df = rs[i + cols - 1];
			// Running balance: with opening 500, debit 200 and credit 50, ye becomes 650.
			ye = add(ye, jf, "-" + WebUtil.nullToEmpty(df));
			// The third argument "0" adds nothing; it only fills add's three-value signature.
			jfTotal = add(jfTotal, jf, "0");
			dfTotal = add(dfTotal, df, "0");
			html += rowStart(i / cols);
			for (int j = 0; j < cols - 2; j++) {
				html += td(rs[i + j]);
			}
			html += money(jf) + money(df) + balance(ye) + "</tr>" + NL;
		}
		// The totals row ends with the month-end balance left in ye after the last entry.
		html += "<tr>" + td("") + td("") + td("本月合计") + td("") + (bank ? td("") + td("") : "") + money(jfTotal)
				+ money(dfTotal) + balance(ye) + "</tr>" + NL;
		return html + "</table>" + NL;
	}

	private static String tableHead(String title, String nd, String yf, String[] titles) {
		String html = "<table class=\"ck_ch_table\">" + NL + "<caption>" + escapeHtml(title) + "（" + escapeHtml(nd)
				+ "年" + escapeHtml(yf) + "月）</caption>" + NL + "<tr>";
		for (int i = 0; i < titles.length; i++) {
			// The first header cell gets class ck_ch_out_table_title_td1 and the rest get
			// ck_ch_out_table_title_td2.
			html += "<td class=\"ck_ch_out_table_title_td" + (i == 0 ? "1" : "2") + "\" nowrap>" + titles[i] + "</td>";
		}
		return html + "</tr>" + NL;
	}

	private static String rowStart(int row) {
		// row % 2 picks one of two stripe classes, and onMouseOut restores the class of the same
		// parity.
		return "<tr class='ck_ch_inner_table_tr" + (row % 2) + "' "
				+ "onMouseOver='javascript:this.className=\"mouse_over_td\";'"
				+ " onMouseOut='javascript:this.className=\"ck_ch_inner_table_tr" + (row % 2) + "\";'>";
	}

	private static String td(String text) {
		// The trailing &nbsp; keeps cells with empty text from collapsing.
		return "<td nowrap>" + escapeHtml(text) + "&nbsp;</td>";
	}

	private static String money(String amount) {
		return "<td nowrap align=right>" + WebUtil.formatNumberWithDecimals(amount, 2) + "</td>";
	}

	/** 余额（借方为正）显示为方向和金额两列。 */
	private static String balance(String amount) {
		BigDecimal v = decimal(amount);
		// A positive value shows 借, a negative one 贷 and zero 平, always with the absolute amount,
		// so -30 shows 贷 and 30.
		return td(v.signum() > 0 ? "借" : (v.signum() < 0 ? "贷" : "平")) + money(v.abs().toPlainString());
	}

	private static String add(String a, String b, String c) {
		// toPlainString keeps the sum free of exponent notation, so it can be passed back into
		// decimal and money.
		return decimal(a).add(decimal(b)).add(decimal(c)).toPlainString();
	}

	private static BigDecimal decimal(String s) {
		// A leading minus is stripped and the rest negated recursively, so "--5" gives 5; this is
		// what lets callers subtract by prefixing "-".
		if (s != null && s.startsWith("-")) {
			return decimal(s.substring(1)).negate();
		}
		// Non-blank values pass through parseDoubleSafe and String.valueOf, so they are held as a
		// double before becoming a BigDecimal.
		return WebUtil.isBlank(s) ? BigDecimal.ZERO : new BigDecimal(String.valueOf(WebUtil.parseDoubleSafe(s)));
	}

	private static String encode(String s) throws Exception {
		// Null becomes an empty parameter value instead of the text null.
		return URLEncoder.encode(WebUtil.nullToEmpty(s), "UTF-8");
	}

	private static String escapeHtml(String s) {
		if (s == null) {
			return "";
		}
		// & is replaced first so the entities added by the later replacements are not escaped a
		// second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}
}
