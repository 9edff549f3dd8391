/*
 * Builds a date-range filter: two text inputs whose names come from paramPrefix + paramSuffix plus
 * "1" or "2", filled from the request or from today's date. render reads both parameters, puts the
 * values into whereClause through WebUtil.replaceHtmlTagBefore, and fills html, queryString and
 * displayText from the same values. Callers read those public fields only after render. Because
 * render rewrites whereClause, a template instance is usually reused through copy before
 * rendering.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.util.WebUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

/**
 * Title: Date Range Control Description: 日期区间控件的辅助类，使用WhereClause的HTML备注来构造二个参数。
 */

public final class DateRangeControl {
	/**
	 * Stores the arguments without checks; a null columnName later makes render do nothing and
	 * buildQueryString return "".
	 */
	public DateRangeControl(String columnName, String whereClause, String label,
			String paramPrefix, String paramSuffix, String format,
			String defaultValue, String type) {
		this.columnName = columnName;
		this.whereClause = whereClause;
		this.label = label;
		this.paramPrefix = paramPrefix;
		this.paramSuffix = paramSuffix;
		this.format = format;
		this.defaultValue = defaultValue;
		this.type = type;
	}

	/**
	 * Copies only the constructor values, so the copy's startValue, endValue, html, queryString
	 * and displayText start again at "". whereClause is copied as it stands, so a copy made after
	 * render carries the already substituted text.
	 */
	public DateRangeControl copy() {
		DateRangeControl r = new DateRangeControl(this.columnName,
				this.whereClause, this.label, this.paramPrefix,
				this.paramSuffix, this.format, this.defaultValue, this.type);
		return r;
	}

	public String columnName, type;

	public String whereClause, label, paramPrefix, paramSuffix, format,
			defaultValue;

	/**
	 * Stays "" until render runs; after that it holds the request value or, if that was blank,
	 * WebUtil.today().
	 */
	public String startValue = "";

	public String endValue = "";

	public String html = "";

	public String queryString = "";

	public String displayText = "";

	// render 会修改whereClause
	public void render(HttpServletRequest request) {
		// With no column every output field keeps its earlier value, "" on a fresh instance.
		if (this.columnName == null)
			return;
		// For example, prefix "d" and suffix "_x" give the parameter names "d_x1" and "d_x2".
		String p1 = paramPrefix + paramSuffix + "1";
		String p2 = paramPrefix + paramSuffix + "2";
		startValue = request.getParameter(p1);
		endValue = request.getParameter(p2);
		if (WebUtil.isBlank(startValue))
			startValue = WebUtil.today();
		if (WebUtil.isBlank(endValue))
			endValue = WebUtil.today();
		// 占位符不在可替换的标签内时替换不会改变文本，此时停止
		String before = null;
		// indexOf(p1) > 0 means a placeholder at position 0 is not replaced. Each pass handles one
		// occurrence, and before stops the loop once a pass leaves the text the same.
		while (whereClause.indexOf(p1) > 0 && !whereClause.equals(before)) {
			before = whereClause;
			whereClause = WebUtil.replaceHtmlTagBefore(whereClause, p1,
					this.startValue);
		}
		before = null;
		while (whereClause.indexOf(p2) > 0 && !whereClause.equals(before)) {
			before = whereClause;
			whereClause = WebUtil.replaceHtmlTagBefore(whereClause, p2,
					this.endValue);
		}
		// Only the two date values go through escapeHtml before they are placed in the value
		// attributes; the label and the parameter names are inserted as given.
		html = label
				+ ":"
				+ ("<input name=\"" + p1 + "\" type=\"text\" "
						+ " reg=\"_date_\" regName=\"" + label
						+ "\" value=\"" + escapeHtml(startValue) + "\" size=9>")
				+ ("<a href='#' onclick='doSelectCalendar(\"" + p1 + "\")'>选择</a>");
		html += "&nbsp;——&nbsp;";
		html += ("<input name=\"" + p2 + "\" type=\"text\" "
				+ " reg=\"_date_\" regName=\"" + label + "\" value=\""
				+ escapeHtml(endValue) + "\" " + " size=9>")
				+ ("<a href='#' onclick='doSelectCalendar(\"" + p2 + "\")'>选择</a>");

		// buildQueryString reads the same two parameters again and assigns startValue and endValue
		// the same values they already hold, so calling it here does not change displayText.
		queryString = buildQueryString(request);
		displayText = label + "&nbsp;:&nbsp;" + escapeHtml(startValue) + "&nbsp;——&nbsp;"
				+ escapeHtml(endValue);
	}

	/**
	 * Returns "&p1=start&p2=end" with UTF-8 URL encoding and a leading '&', so the result can be
	 * appended to an existing query. For example, a start value of "a b" is encoded as "a+b".
	 */
	private String buildQueryString(HttpServletRequest request) {
		if (this.columnName == null)
			return "";
		String p1 = paramPrefix + paramSuffix + "1";
		String p2 = paramPrefix + paramSuffix + "2";
		startValue = request.getParameter(p1);
		endValue = request.getParameter(p2);
		if (WebUtil.isBlank(startValue))
			startValue = WebUtil.today();
		if (WebUtil.isBlank(endValue))
			endValue = WebUtil.today();
		String res = "&" + p1 + "=" + URLEncoder.encode(startValue, StandardCharsets.UTF_8) + "&" + p2 + "="
				+ URLEncoder.encode(endValue, StandardCharsets.UTF_8);
		return res;
	}

	/**
	 * Replaces the five characters & < > " and ' with entities, so "a<b" becomes "a&lt;b". The
	 * StringBuilder starts at the input length because the output is at least that long.
	 */
	private static String escapeHtml(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
