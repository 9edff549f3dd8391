/*
 * Builds the HTML and script for popup selection windows from a popup definition that
 * Popup.loadPopup loads by key. getPopupSpec keeps loaded definitions in a shared static cache and
 * hands out a per-call copy. buildPopupHtml (single select) and buildMultiPopupHtml (checkbox
 * multi-select) each load the popup and run two paged queries: "display" fills the visible grid
 * and "bring" fills a script array named myValues. Each returns a two-element array: the form,
 * table and pager markup, then the script block. Popup ids containing "windicsrc_" send the
 * multi-select path to an option-list page built from OptionService instead.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.Pager;
import com.lf.lfbase.util.WebUtil;
import javax.servlet.http.HttpServletRequest;

public final class PopupBuilder
{
  /**
   * Shared by every caller of the static methods and keyed by the trimmed popup key, ignoring
   * case, so " A " and "a" hit the same entry. Entries stay until clearCache empties the map.
   */
  private static final LowerCaseMap cache = new LowerCaseMap();

  /**
   * The definition is loaded only on a cache miss, and later calls reuse the cached instance. A
   * null popupKey fails at trim().
   */
  public static Popup getPopupSpec(String popupKey, HttpServletRequest request) throws Exception {
    Popup p = (Popup)cache.getIgnoreCase(popupKey.trim());
    if (p == null) {
      p = new Popup();
      p.loadPopup(popupKey);
      cache.putIgnoreCase(popupKey.trim(), p);
    }

    // The request selection is applied to the object returned by copy() rather than to the cached
    // entry. The cached entry is what later calls start from.
    Popup result = p.copy();
    if (request != null) {
      result.applyRequestSelection(request);
    }
    return result;
  }

  public static void clearCache() {
    cache.clear();
  }

  /**
   * Finds the item_name of an area item whose popup source id is non-empty, whose area's
   * table_name equals areaKey, and whose value item ids start with itemValue. Both values are
   * quote-escaped before they go into the literals. If no row matches, the input value itself is
   * returned, so callers always get a displayable string.
   */
  public static String queryItemName(String areaKey, String itemValue) throws Exception {
    String sql = "select top 1 item_name from xt_bill_area_item a,xt_bill_area b  where a.area_id = b.area_id and item_popup_source_id <> '' and b.table_name = '" + escapeSql(areaKey) + "' " + " and item_popup_value_item_ids like '" + escapeSql(itemValue) + "%' ";

    String[] rows = SqlQuery.queryRows(sql);
    if (rows.length > 0) {
      return rows[0];
    }
    return itemValue;
  }

  // Doubles single quotes so the value stays inside its SQL string literal.
  private static String escapeSql(String value) {
    // Example: O'Brien becomes O''Brien. A null passes through as null, and string concatenation
    // then writes the text "null".
    return value == null ? null : value.replace("'", "''");
  }

  // Escapes a request value for output inside an HTML attribute.
  private static String escapeHtml(String value) {
    if (value == null) {
      return null;
    }
    // The ampersand is replaced first so the entities added by the later replacements are not
    // escaped again. For example, "<" ends as "&lt;" and not "&amp;lt;".
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;");
  }

  // Escapes a value for output inside a single-quoted script string.
  private static String escapeJs(String value) {
    if (value == null) {
      return "";
    }
    // The backslash is doubled before quotes are escaped, so the backslashes added for quotes are
    // not doubled again: a'b becomes a\'b. Null yields an empty string, so the script literal is
    // '' and never 'null'.
    return value.replace("\\", "\\\\").replace("'", "\\'");
  }

  /**
   * Emits myValues with one inner array per pageStyle-sized group of extraArgs. For example,
   * pageStyle 3 and 6 values give myValues[0] and myValues[1], each with 3 entries. Columns after
   * the first are formatted by the table definition using the (j-1)th comma-separated name in
   * sortExpr, so sortExpr needs at least pageStyle-1 names.
   */
  private static String buildValueScript(Pager pager, String sortExpr, TableDefinition tableDef)
    throws Exception
  {
    String crlf = "\r\n";

    String sb = "";
    sb = sb + "<script language=\"JavaScript\">" + crlf;
    sb = sb + "<!--" + crlf;
    sb = sb + "var clicked_index=-1;" + crlf;
    sb = sb + "var pop_col_num=" + pager.pageStyle + ";" + crlf;

    // Integer division, so extraArgs.length must be a multiple of pageStyle. A partial last group
    // would make the inner loop read past the end of extraArgs.
    sb = sb + "var myValues= new Array(" + pager.extraArgs.length / pager.pageStyle + ");" + crlf;

    String[] mySort = WebUtil.splitTrimmed(sortExpr, ",");

    for (int i = 0; i < pager.extraArgs.length; i += pager.pageStyle) {
      sb = sb + "myValues[" + i / pager.pageStyle + "] = new Array(" + pager.pageStyle + ");" + crlf;

      for (int j = 0; j < pager.pageStyle; j++)
      {
        String value = (String)pager.extraArgs[(i + j)];
        // the first column of each row is not formatted
        if (j > 0) {
          value = tableDef.formatValue(mySort[(j - 1)], value);
        }
        // CRLF pairs are turned into spaces so each assignment stays a single-line script literal.
        sb = sb + "myValues[" + i / pager.pageStyle + "][" + j + "] = '" + escapeJs(value).replaceAll("\r\n", " ") + "';" + crlf;
      }
    }
    sb = sb + "-->" + crlf;
    sb = sb + "</script>" + crlf;

    return sb;
  }

  /**
   * Returns a query-string fragment "&col=value" for each dynamic filter of the popup named by the
   * popid parameter, taking the value from the request. For example, one filter dept with dept=3
   * gives "&dept=3". Values are appended as they arrive. Option-source popups get an empty string.
   */
  public static String buildExtraParams(HttpServletRequest request) throws Exception {
    String strExt = "";
    String popupName = request.getParameter("popid");
    // Matches "windicsrc_" anywhere in the id, not only at the start.
    if (popupName.indexOf("windicsrc_") >= 0) {
      return strExt;
    }

    Popup pp = new Popup();
    pp.loadPopup(popupName);

    if ((pp.dynamicFilters != null) && (pp.dynamicFilters.length > 0)) {
      for (int j = 0; j < pp.dynamicFilters.length; j++) {
        strExt = strExt + "&" + pp.dynamicFilters[j].colName + "=" + request.getParameter(pp.dynamicFilters[j].colName);
      }

    }

    return strExt;
  }

  /**
   * Throws if bringinitems is blank, before the popup is loaded. Otherwise, element 0 holds the
   * search form, the result table and the pager, and element 1 holds the myValues script from the
   * "bring" query.
   */
  public static String[] buildPopupHtml(HttpServletRequest request) throws Exception {
    String[] myHtml = new String[2];

    String popupName = request.getParameter("popid");
    String keyWords = request.getParameter("keywords");

    String sortExpr = request.getParameter("bringinitems");
    if (WebUtil.isBlank(sortExpr)) {
      throw new Exception("弹出窗口出现异常，请重新启用系统");
    }

    int[] myIndexes = null;
    String[] titles = null;
    String[] myColumns = null;

    Popup p = new Popup();
    p.loadPopup(popupName);
    titles = p.getTitleColumnArray();
    myIndexes = p.getIndexes();
    myColumns = p.getDisplayColumnArray();

    Pager show = null;
    Pager v = null;

    // Two queries on the same popup: "display" rows fill the table, and "bring" rows fill the
    // script. Both are indexed by i / pageStyle, matching the _tr_ row ids, so a clicked row pairs
    // with its values when both queries yield rows in the same order.
    show = p.queryPage(request, "display");

    v = p.queryPage(request, "bring");

    int len = 0;
    if (keyWords != null) len = keyWords.length();

    String s = "";
    String crlf = "\r\n";
    s = s + "<table width=\"100%\"  border=\"0\" align=\"center\">" + crlf;
    s = s + "  <tr>" + crlf;

    s = s + "    <td align=\"center\" valign=\"middle\"><table width=\"100%\"  border=\"0\" cellspacing=\"0\" cellpadding=\"5\">" + crlf;

    s = s + "      <tr>" + crlf;
    s = s + "        <td align=\"left\"><form name=\"form1\" method=\"get\" action=\"pop.jsp\">" + crlf;

    // Only the popup with this id gets a department select built from the request. Every other
    // popup gets its stored categoryHtml inserted as-is.
    if (p.popupId.equalsIgnoreCase("win_yh_detail"))
    {
      s = s + Popup.buildDepartmentSelect(request);
    }
    else {
      s = s + p.categoryHtml + crlf;
    }
    s = s + "关键字" + crlf;
    s = s + "<input type=\"text\" name=\"keywords\" value='" + (WebUtil.isBlank(keyWords) ? "" : escapeHtml(keyWords)) + "'>" + crlf;

    s = s + "<input name=\"popid\" type=\"hidden\" id=\"popid\" value=\"" + escapeHtml(popupName) + "\">" + crlf;

    String czbm = request.getParameter("czbm");
    s = s + "<input name=\"czbm\" type=\"hidden\" id=\"czbm\" value=\"" + escapeHtml(czbm) + "\">" + crlf;

    String cz_id = request.getParameter("cz_id");
    s = s + "<input name=\"cz_id\" type=\"hidden\" id=\"cz_id\" value=\"" + escapeHtml(cz_id) + "\">" + crlf;

    s = s + "<input name=\"bringinitems\" type=\"hidden\" id=\"popid\" value=\"" + escapeHtml(sortExpr) + "\">" + crlf;

    String modul_id = request.getParameter("modul_id");
    s = s + "<input name=\"modul_id\" type=\"hidden\" id=\"modul_id\" value=\"" + escapeHtml(modul_id) + "\">" + crlf;

    // Each dynamic filter's current request value is echoed into a hidden field, so a new keyword
    // search through the GET form keeps the same filters.
    if ((p.dynamicFilters != null) && (p.dynamicFilters.length > 0)) {
      for (int j = 0; j < p.dynamicFilters.length; j++) {
        s = s + "<input name=\"" + p.dynamicFilters[j].colName + "\" type=\"hidden\" id=\"" + p.dynamicFilters[j].colName + "\" value=\"" + escapeHtml(request.getParameter(p.dynamicFilters[j].colName)) + "\">" + crlf;
      }

    }

    String s1 = request.getParameter("maincontrolvalue");
    String s2 = request.getParameter("maincontrolitem");

    s = s + "<input name=\"maincontrolvalue\" type=\"hidden\" id=\"maincontrolvalue\" value=\"" + escapeHtml(s1) + "\">" + crlf;

    s = s + "<input name=\"maincontrolitem\" type=\"hidden\" id=\"maincontrolitem\" value=\"" + escapeHtml(s2) + "\">" + crlf;

    s = s + "<input type=\"submit\" name=\"Submit\" value=\"搜索\">" + crlf;
    s = s + "&nbsp;" + crlf;

    s = s + "<tr><td align=\"center\">  </td></tr>" + crlf;

    s = s + "        </form>" + crlf;
    s = s + "          </td>" + crlf;
    s = s + "        </tr>" + crlf;
    s = s + "    </table>" + crlf;

    s = s + "      <table width=\"100%\"  border=\"1\" cellspacing=\"0\" cellpadding=\"3\">" + crlf;
    s = s + "        <tr>" + crlf;

    s = s + "          <td nowrap>行号</td>" + crlf;
    for (int i = 0; i < titles.length; i++) {
      s = s + "          <td nowrap>" + titles[i] + "&nbsp;</td>" + crlf;
    }

    s = s + "        </tr>" + crlf;

    String s_value = null;
    String cellValue = null;
    // Starts the running row number at the offset of the current page. Page 3 with pageSize 20
    // starts at 40, so the first row shows 41.
    int lineNumber = (show.currentPage - 1) * show.pageSize;

    TableDefinition tableDef = TableMetaUtil.getTableInfo(p.tableName);

    // Each result row occupies pageStyle slots in extraArgs, and display column j sits at offset
    // myIndexes[j] + 1 within it. For example, with pageStyle 4 and myIndexes {0,2}, the row at
    // i=4 reads extraArgs[5] and extraArgs[7].
    for (int i = 0; i < show.extraArgs.length; i += show.pageStyle)
    {
      s = s + "        <tr id=_tr_" + Integer.toString(i / show.pageStyle) + "  onclick=\"selectrow(this);\" ondblclick=\"doOK();\">" + crlf;

      lineNumber++;
      // A row number is printed only when the first display column is non-blank. Otherwise the
      // cell holds a non-breaking space, though lineNumber still advances.
      if (!WebUtil.isBlank((String)show.extraArgs[(i + myIndexes[0] + 1)]))
        s = s + "          <td nowrap >" + Integer.toString(lineNumber) + "</td>" + crlf;
      else {
        s = s + "          <td nowrap >&nbsp;</td>" + crlf;
      }
      for (int j = 0; j < myIndexes.length; j++) {
        s = s + "<td  nowrap>" + crlf;
        // The category column is shown through its option code translation when the popup has a
        // category code. All other columns go through the table definition's formatting.
        if ((myColumns[j].equalsIgnoreCase(p.categoryColumn)) && (!WebUtil.isBlank(p.categoryCode)))
        {
          s_value = OptionService.translateCodes(p.categoryCode, (String)show.extraArgs[(i + myIndexes[j] + 1)]);
        } else {
          cellValue = (String)show.extraArgs[(i + myIndexes[j] + 1)];
          s_value = tableDef.formatValue(myColumns[j], cellValue);
        }

        // Escaping runs after formatting or translation, so formatted output is escaped too. A
        // value that is still blank becomes a non-breaking space so the cell keeps its border.
        s_value = escapeHtml(s_value);
        if (WebUtil.isBlank(s_value)) s_value = " &nbsp; ";
        s = s + s_value + crlf;
        s = s + "</td>" + crlf;
      }
      s = s + "       </tr>" + crlf;
    }
    s = s + "      </table>" + crlf;

    String s0 = show.renderPager(request) + crlf;

    myHtml[0] = s + s0;

    myHtml[1] = buildValueScript(v, sortExpr, tableDef);

    return myHtml;
  }

  // Turns "a b,c" into "a+' '+b a0,c a1": space-separated parts are concatenated and each entry gets an alias.
  public static String buildSortExpression(String sortSource)
  {
    // The empty result for blank input is what buildMultiPopupHtml treats as an error.
    if (WebUtil.isBlank(sortSource)) return "";

    String[] aStr = WebUtil.splitTrimmed(sortSource, ",");

    String sortExpr = "";
    for (int i = 0; i < aStr.length; i++)
    {
      // Parts separated by spaces are joined with a literal space in the SQL expression. A
      // single-part entry stays a plain name.
      String[] aName = WebUtil.splitTrimmed(aStr[i], " ");

      String t_name = "";
      for (int k = 0; k < aName.length; k++) {
        if (t_name.length() > 0) t_name = t_name + "+' '+";
        t_name = t_name + aName[k];
      }

      if (sortExpr.length() > 0) sortExpr = sortExpr + ",";
      // Aliases follow the position in the comma list, starting at a0.
      sortExpr = sortExpr + t_name + " a" + i;
    }
    return sortExpr;
  }

  /**
   * The multi-select variant differs in several ways. Ids containing "windicsrc_" go to the
   * option-list page. The form posts to multipop.jsp and stays open until after the pager, so the
   * row checkboxes are submitted with it. Every row gets a number. The script uses the raw
   * bringinitems names.
   */
  public static String[] buildMultiPopupHtml(HttpServletRequest request)
    throws Exception
  {
    String[] myHtml = new String[2];

    String popupName = request.getParameter("popid");

    if (popupName.indexOf("windicsrc_") >= 0) {
      return buildSearchSourceHtml(request);
    }
    String keyWords = request.getParameter("keywords");

    String bringInItems = request.getParameter("bringinitems");

    // Here the built expression only serves to reject a blank or empty bringinitems. The raw value
    // is what later gets echoed and passed to the script.
    String sortExpr = buildSortExpression(bringInItems);
    if (WebUtil.isBlank(sortExpr)) {
      throw new Exception("弹出窗口出现异常，请重新启用系统");
    }

    int[] myIndexes = null;
    String[] titles = null;
    String[] myColumns = null;

    Popup p = new Popup();
    p.loadPopup(popupName);
    titles = p.getTitleColumnArray();
    myIndexes = p.getIndexes();
    myColumns = p.getDisplayColumnArray();

    Pager show = null;
    Pager v = null;

    show = p.queryPage(request, "display");

    v = p.queryPage(request, "bring");

    int len = 0;
    if (keyWords != null) len = keyWords.length();

    String s = "";
    String crlf = "\r\n";

    s = s + "<table width=\"100%\"  border=\"0\" align=\"center\">" + crlf;
    s = s + "  <tr>" + crlf;

    s = s + "    <td align=\"center\" valign=\"middle\"><table width=\"100%\"  border=\"0\" cellspacing=\"0\" cellpadding=\"5\">" + crlf;

    s = s + "      <tr>" + crlf;
    s = s + "        <td align=\"left\"><form name=\"form1\" method=\"get\" action=\"multipop.jsp\">" + crlf;

    if (p.popupId.equalsIgnoreCase("win_yh_detail"))
    {
      s = s + Popup.buildDepartmentSelect(request);
    }
    else {
      s = s + p.categoryHtml + crlf;
    }
    s = s + "关键字" + crlf;
    s = s + "<input type=\"text\" name=\"keywords\" value='" + (WebUtil.isBlank(keyWords) ? "" : escapeHtml(keyWords)) + "'>" + crlf;

    s = s + "<input name=\"popid\" type=\"hidden\" id=\"popid\" value=\"" + escapeHtml(popupName) + "\">" + crlf;

    String czbm = request.getParameter("czbm");
    s = s + "<input name=\"czbm\" type=\"hidden\" id=\"czbm\" value=\"" + escapeHtml(czbm) + "\">" + crlf;

    String cz_id = request.getParameter("cz_id");
    s = s + "<input name=\"cz_id\" type=\"hidden\" id=\"cz_id\" value=\"" + escapeHtml(cz_id) + "\">" + crlf;

    s = s + "<input name=\"bringinitems\" type=\"hidden\" id=\"popid\" value=\"" + escapeHtml(bringInItems) + "\">" + crlf;

    String modul_id = request.getParameter("modul_id");
    s = s + "<input name=\"modul_id\" type=\"hidden\" id=\"modul_id\" value=\"" + escapeHtml(modul_id) + "\">" + crlf;

    if ((p.dynamicFilters != null) && (p.dynamicFilters.length > 0)) {
      for (int j = 0; j < p.dynamicFilters.length; j++) {
        s = s + "<input name=\"" + p.dynamicFilters[j].colName + "\" type=\"hidden\" id=\"" + p.dynamicFilters[j].colName + "\" value=\"" + escapeHtml(request.getParameter(p.dynamicFilters[j].colName)) + "\">" + crlf;
      }

    }

    String s1 = request.getParameter("maincontrolvalue");
    String s2 = request.getParameter("maincontrolitem");

    s = s + "<input name=\"maincontrolvalue\" type=\"hidden\" id=\"maincontrolvalue\" value=\"" + escapeHtml(s1) + "\">" + crlf;

    s = s + "<input name=\"maincontrolitem\" type=\"hidden\" id=\"maincontrolitem\" value=\"" + escapeHtml(s2) + "\">" + crlf;

    s = s + "<input type=\"submit\" name=\"Submit\" value=\"搜索\">" + crlf;
    s = s + "&nbsp;" + crlf;

    s = s + "<tr><td align=\"center\">  </td></tr>" + crlf;

    // The form is deliberately left open here; it is closed with the final markup so the
    // checkboxes and the row count fall inside it.
    s = s + "          </td>" + crlf;
    s = s + "        </tr>" + crlf;
    s = s + "    </table>" + crlf;

    s = s + "      <table width=\"100%\"  border=\"1\" cellspacing=\"0\" cellpadding=\"3\">" + crlf;
    s = s + "        <tr>" + crlf;

    s = s + "          <td align=center nowrap>" + "<input name=\"selall\" type=\"checkbox\" id=\"selall\" value=\"checkbox\" " + "onClick=\"selectAll0(this)\">全选" + "<input name=\"abselall\" type=\"checkbox\" id=\"abselall\" value=\"checkbox\" " + "onClick=\"abselectAll0(this)\">反选" + "</td>" + crlf;

    s = s + "          <td nowrap>行号</td>" + crlf;
    for (int i = 0; i < titles.length; i++) {
      s = s + "          <td nowrap>" + titles[i] + "&nbsp;</td>" + crlf;
    }

    s = s + "        </tr>" + crlf;

    String s_value = null;
    String cellValue = null;
    int lineNumber = (show.currentPage - 1) * show.pageSize;
    TableDefinition tableDef = TableMetaUtil.getTableInfo(p.tableName);
    int myK = 0;

    for (int i = 0; i < show.extraArgs.length; i += show.pageStyle) {
      s = s + "        <tr >" + crlf;
      // Checkboxes are named ln0, ln1 and so on in row order with empty values. Together with
      // alllinenum, this lets the page walk them by index.
      s = s + "<td  align=center nowrap><input type=\"checkbox\" name=\"ln" + String.valueOf(myK) + "\" value=\"\" " + "  >&nbsp;</td>" + crlf;

      myK++;
      lineNumber++;
      s = s + "          <td nowrap >" + Integer.toString(lineNumber) + "</td>" + crlf;
      for (int j = 0; j < myIndexes.length; j++) {
        s = s + "<td  nowrap>" + crlf;
        if ((myColumns[j].equalsIgnoreCase(p.categoryColumn)) && (!WebUtil.isBlank(p.categoryCode)))
        {
          s_value = OptionService.translateCodes(p.categoryCode, (String)show.extraArgs[(i + myIndexes[j] + 1)]);
        } else {
          cellValue = (String)show.extraArgs[(i + myIndexes[j] + 1)];
          s_value = tableDef.formatValue(myColumns[j], cellValue);
        }
        s_value = escapeHtml(s_value);
        if (WebUtil.isBlank(s_value)) s_value = " &nbsp; ";
        s = s + s_value + crlf;
        s = s + "</td>" + crlf;
      }
      s = s + "       </tr>" + crlf;
    }
    // alllinenum carries the number of rows on this page, for example 20 for checkboxes ln0 to
    // ln19.
    s = s + "<input type=\"hidden\" name=\"alllinenum\" value=\"" + String.valueOf(myK) + "\">" + crlf;

    s = s + "      </table>" + crlf;

    String s0 = show.renderPager(request) + crlf;

    myHtml[0] = (s + s0 + "        </form>" + crlf);

    // The script columns are formatted by the comma-separated names in bringInItems, not by the
    // aliased expression.
    myHtml[1] = buildValueScript(v, bringInItems, tableDef);

    return myHtml;
  }

  /**
   * The option source id is whatever follows the first "windicsrc_".length() characters of popid;
   * "windicsrc_abc" gives "abc". The page lists one checkbox row per code/name pair and a
   * three-column script built from the same id.
   */
  private static String[] buildSearchSourceHtml(HttpServletRequest request)
    throws Exception
  {
    String[] myHtml = new String[2];

    String popid = request.getParameter("popid");
    String s_id = popid.substring("windicsrc_".length());

    String s = "";
    String crlf = "\r\n";
    s = s + "<table width=\"100%\"  border=\"0\" align=\"center\">" + crlf;
    s = s + "  <tr>" + crlf;

    s = s + "    <td align=\"center\" valign=\"middle\"><table width=\"100%\"  border=\"0\" cellspacing=\"0\" cellpadding=\"5\">" + crlf;

    s = s + "      <tr>" + crlf;
    s = s + "        <td align=\"left\"><form name=\"form1\" method=\"get\" action=\"multipop.jsp\">" + crlf;

    String modul_id = request.getParameter("modul_id");
    s = s + "<input name=\"modul_id\" type=\"hidden\" id=\"modul_id\" value=\"" + escapeHtml(modul_id) + "\">"

    + crlf;

    s = s + "<input type=\"submit\" name=\"Submit\" value=\"搜索\"   onClick=\"doOK();\" >" + crlf;
    s = s + "&nbsp;" + crlf;

    s = s + "\t\t</td></tr>" + crlf;

    s = s + "    </table>" + crlf;

    s = s + "      <table width=\"100%\"  border=\"1\" cellspacing=\"0\" cellpadding=\"3\">" + crlf;
    s = s + "        <tr>" + crlf;

    s = s + "          <td align=center nowrap>" + "<input name=\"selall\" type=\"checkbox\" id=\"selall\" value=\"checkbox\" " + "onClick=\"selectAll0(this)\">全选" + "<input name=\"abselall\" type=\"checkbox\" id=\"abselall\" value=\"checkbox\" " + "onClick=\"abselectAll0(this)\">反选" + "</td>" + crlf;

    s = s + "          <td  align=center  nowrap>行号</td>" + crlf;

    s = s + "          <td  align=center  nowrap>名称</td>" + crlf;
    s = s + "        </tr>" + crlf;

    // options come as code/name pairs
    String[] vc = OptionService.getOptionsWithPrefix(s_id);
    // With no options, both array entries are still null, so no form or script is returned and
    // callers must handle nulls.
    if ((vc == null) || (vc.length == 0)) return myHtml;
    // Pairs are counted by integer division, so a trailing unpaired entry is ignored. Only the
    // name, at the odd index, is shown.
    int len = vc.length / 2;
    for (int i = 0; i < len; i++)
    {
      s = s + "        <tr >" + crlf;

      s = s + "<td  align=center nowrap><input type=\"checkbox\" name=\"ln" + String.valueOf(i) + "\" value=\"\" " + "  >&nbsp;</td>" + crlf;

      s = s + "          <td nowrap >" + Integer.toString(i + 1) + "</td>" + crlf;
      s = s + "          <td nowrap >" + vc[(i * 2 + 1)] + "</td>" + crlf;
      s = s + "       </tr>" + crlf;
    }
    s = s + "<input type=\"hidden\" name=\"alllinenum\" value=\"" + String.valueOf(len) + "\">" + crlf;

    s = s + "      </table>" + crlf;

    myHtml[0] = (s + "        </form>" + crlf);

    // The script is built from a separate getOptionCopy call. Its rows line up with the ln
    // checkboxes when both calls return the pairs in the same order.
    myHtml[1] = buildDetailScript(s_id);

    return myHtml;
  }

  /**
   * Each option pair becomes a three-entry row: the 1-based row number, the code, and the name
   * with "√" removed and then script-escaped. For example, the pair {"01","A"} gives myValues[0] =
   * ['1','01','A']. A null array from getOptionCopy fails at vc.length.
   */
  private static String buildDetailScript(String s_id) throws Exception
  {
    String s = "";
    String crlf = "\r\n";

    String[] vc = OptionService.getOptionCopy(s_id);

    s = s + "<script language=\"JavaScript\">" + crlf;
    s = s + "<!--" + crlf;
    s = s + "var clicked_index=-1;" + crlf;
    // Fixed at 3 to match the three entries written per row below.
    s = s + "var pop_col_num=3;" + crlf;

    int num1 = vc.length / 2;

    s = s + "var myValues= new Array(" + String.valueOf(num1) + ");" + crlf;

    for (int i = 0; i < num1; i++) {
      s = s + "myValues[" + String.valueOf(i) + "] = new Array(3);" + crlf;

      s = s + "myValues[" + String.valueOf(i) + "][0] = '" + String.valueOf(i + 1) + "';" + crlf;

      s = s + "myValues[" + String.valueOf(i) + "][1] = '" + vc[(2 * i)] + "';" + crlf;

      s = s + "myValues[" + String.valueOf(i) + "][2] = '" + escapeJs(vc[(2 * i + 1)].replace("√", "")) + "';" + crlf;
    }

    s = s + "-->" + crlf;
    s = s + "</script>" + crlf;
    return s;
  }
}
