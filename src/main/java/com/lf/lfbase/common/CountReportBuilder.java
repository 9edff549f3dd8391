/*
 * Builds statistics reports from one HTTP request: it reads the count configuration and the user's
 * selections, runs grouped SQL aggregates, and renders them as an HTML toolbar and table, as chart
 * dataset entries, or as a JXL Excel sheet written to the response. buildCountResult writes every
 * selection (head group, left groups, targets, drill column, cut values, limit and compare flags)
 * onto one CountConfig, and all later builders read that shared state. loadConfig or
 * loadDimensions, then resolveJoins, must run before any table or export is built. Result rows
 * travel as flat String arrays of columnCount cells per row through applyLimit,
 * appendParentSubtotals and sortRowsByOptionOrder. Drill and list links encode values joined by
 * BillSettings.dollarMarker, which the next request splits back apart.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.service.LFException;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * 统计报表构建器：生成统计结果表格、图表数据及 Excel 导出。
 */
public final class CountReportBuilder {

    /**
     * 构建统计报表结果：[0] 为工具栏，[1] 为统计表格；传入 response 时直接导出 Excel。
     */
    public static String[] buildCountResult(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Both slots start as null and stay null on the early cache-flag return and on the Excel
        // path, so callers must accept null entries.
        String[] result = new String[2];
        String countTreeId = ModuleCache.getModuleName(request);
        // The config fetched here is mutated in place for the rest of the request; every helper
        // below reads the selections written onto it rather than the request parameters.
        CountConfig config = CountCache.get(countTreeId, request);
        // When PermissionCheck.cacheEnabled is false the method returns the empty result before
        // touching the config, so neither a toolbar nor a table is produced.
        if (!PermissionCheck.cacheEnabled) {
            return result;
        }
        // The list model supplies the filter template, table names and titles that every query and
        // header in this class depends on.
        ListModel listModel = ConfigCache.getOrCreate(config.listId);
        String modulId = request.getParameter("modul_id");
        MenuItem module = ModuleCache.getModule(modulId);
        String href = "";
        if (module != null) {
            href = module.hrefUrl;
        }
        // init runs with the menu item's href, or an empty href when the module id is unknown,
        // before the model is used for where clauses or hidden inputs.
        listModel.init("", "", href, modulId, request);
        // Storing the list model on the config lets the drill URL builders append
        // countDefinition.listModul.queryString without receiving the model as a parameter.
        config.countDefinition = listModel;
        if (config != null && listModel != null) {
            UserLogin userLogin = new UserLogin();
            // The session attribute userInfo is read as a String[] row; the resulting userId keys
            // the saved user configuration and feeds the filter template's where clause.
            userLogin.fillFromRow((String[]) request.getSession().getAttribute("userInfo"));
            // A missing selecttarget parameter marks a request that did not come from the
            // selection form or a drill link.
            if (WebUtil.isBlank(request.getParameter("selecttarget"))) {
                // 首次进入：取用户设置，没有则取默认设置
                if (config.ifDefine.equalsIgnoreCase("1")) {
                    config.loadUserConfig(userLogin.userId);
                }
                // A null selectedLeft after the optional load means no saved user setting exists;
                // head, left groups and targets are then all replaced together from the defaults
                // so the three stay consistent.
                if (config.selectedLeft == null) {
                    config.selectedHead = config.defaultHeadGroup;
                    config.selectedLeft = config.defaultLeftGroups;
                    config.selectedTargetIds = config.defaultTargetIds;
                }
            } else {
                // The head group is always taken from the request on a submit or drill, so a blank
                // selectheadgroup switches the page to the simple (left-only) layout.
                config.selectedHead = request.getParameter("selectheadgroup");
                // Without isdrill the request comes from the selection form, where targets and
                // left groups arrive as multi-select arrays rather than marker-joined strings.
                if (WebUtil.isBlank(request.getParameter("isdrill"))) {
                    config.selectedTargetIds = request.getParameterValues("selecttarget");
                    config.selectedLeft = request.getParameterValues("selectleftgroup");
                    // Limit target, limit order and compare target only overwrite the config when
                    // non-blank, so a submit that omits them keeps the previous values.
                    if (!WebUtil.isBlank(request.getParameter("selectlimitTarget"))) {
                        config.chartGroup = request.getParameter("selectlimitTarget");
                    }
                    if (!WebUtil.isBlank(request.getParameter("selectlimitSeq"))) {
                        config.sortOrder = request.getParameter("selectlimitSeq");
                    }
                    // limitNum is applied only when it is numeric; any other text leaves topCount
                    // as it was, which applyLimit later uses as the row cap.
                    if (WebUtil.isNumber(request.getParameter("limitNum"))) {
                        config.topCount = WebUtil.parseIntSafe(request.getParameter("limitNum"));
                    }
                    if (!WebUtil.isBlank(request.getParameter("selectCompareTarget"))) {
                        config.sortTarget = request.getParameter("selectCompareTarget");
                    }
                    // These two parameters come from checkboxes: a present value sets the flag to
                    // "1" and an absent one to "0", matching the checked state that
                    // buildSelectArea renders.
                    if (WebUtil.isBlank(request.getParameter("compareSfIncreaseNum"))) {
                        config.sortSecondary = "0";
                    } else {
                        config.sortSecondary = "1";
                    }
                    if (WebUtil.isBlank(request.getParameter("compareSfIncreasePersent"))) {
                        config.sortTertiary = "0";
                    } else {
                        config.sortTertiary = "1";
                    }
                    // When a compare target is chosen but both checkboxes are off, the growth-rate
                    // flag is forced on so at least one comparison column appears; for example
                    // sortTarget "amt" with both flags "0" ends with sortTertiary "1".
                    if (!WebUtil.isBlank(config.sortTarget) && config.sortSecondary.equalsIgnoreCase("0")
                            && config.sortTertiary.equalsIgnoreCase("0")) {
                        config.sortTertiary = "1";
                    }
                    // Each gmopt dimension has a text field named by its own id in
                    // buildSelectArea; a non-blank value replaces that dimension's scaleDefine,
                    // while a blank one keeps the current definition.
                    for (int i = 0; i < config.dimensions.length; i++) {
                        String segment;
                        if (config.dimensions[i].optionType.equalsIgnoreCase("gmopt")
                                && !WebUtil.isBlank(segment = request.getParameter(config.dimensions[i].id))) {
                            config.dimensions[i].scaleDefine = segment;
                        }
                    }
                } else {
                    // Drill links pack left groups and targets into one string joined by
                    // BillSettings.dollarMarker (see buildDrillUrl), so they are split back into
                    // arrays here.
                    config.selectedLeft = WebUtil.split(request.getParameter("selectleftgroup"), BillSettings.dollarMarker);
                    config.selectedTargetIds = WebUtil.split(request.getParameter("selecttarget"), BillSettings.dollarMarker);
                    config.loadUserScaleConfig(userLogin.userId);
                    String cutValue = request.getParameter("userCutValue");
                    String cutLength = request.getParameter("userCutLen");
                    String drillCol = request.getParameter("drillCol");
                    String headDrill;
                    // headrill is only put on header links by buildCrossTable; when present its
                    // value is stored as autoAggregate, otherwise autoAggregate keeps its previous
                    // value.
                    if (!WebUtil.isBlank(headDrill = request.getParameter("headrill"))) {
                        config.autoAggregate = headDrill;
                    }
                    // userCutValue and userCutLen are marker-joined lists with one value and one
                    // length per active dimension (plus a head entry on cross links), built per
                    // row in the table builders.
                    config.userCutValue = cutValue;
                    config.userCutLen = cutLength;
                    // 99 表示不下钻
                    if (WebUtil.isBlank(drillCol)) {
                        config.drillCol = 99;
                    } else {
                        // drillCol is the index of the active dimension being drilled;
                        // parseIntSafe turns the text from the link into that index.
                        config.drillCol = WebUtil.parseIntSafe(drillCol);
                    }
                }
                // On every submit or drill the selections are saved for the user when ifDefine is
                // "1", so the next first visit restores them through loadUserConfig.
                if (config.ifDefine.equalsIgnoreCase("1")) {
                    config.saveUserConfig(userLogin.userId);
                }
            }
            // The user's filter condition is computed once and passed to every query, export and
            // table builder below.
            String userCondition = listModel.filterTemplate.buildWhereClause(userLogin);
            // A non-null response means Excel export: the workbook is written to the response and
            // the result array is returned with both slots still null.
            if (response != null) {
                // A non-blank selected head group chooses the cross layout, which needs
                // loadConfig; otherwise only loadDimensions runs. resolveJoins must follow either
                // load before the joins are read.
                if (!WebUtil.isBlank(config.selectedHead)) {
                    config.loadConfig();
                    config.resolveJoins();
                    exportCrossExcel(userCondition, config, listModel, request, response);
                } else {
                    config.loadDimensions();
                    config.resolveJoins();
                    exportSimpleExcel(userCondition, config, listModel, request, response);
                }
                return result;
            }
            // The toolbar is built before the result_type check, so chart-style requests still
            // receive it.
            result[0] = buildToolbar(config, listModel, request);
            // result_type defaults to "0" in the toolbar's hidden input; any other value returns
            // the toolbar with an empty table string and skips the table queries.
            if (request.getParameter("result_type") != null
                    && !request.getParameter("result_type").equalsIgnoreCase("0")) {
                result[1] = "";
                return result;
            }
            if (!WebUtil.isBlank(config.selectedHead)) {
                config.loadConfig();
                config.resolveJoins();
                result[1] = buildCrossTable(userCondition, config, listModel, request);
            } else {
                config.loadDimensions();
                config.resolveJoins();
                result[1] = buildSimpleTable(userCondition, config, listModel, request);
            }
            return result;
        }
        // Reached only when the config or list model check fails, reporting error code error102.
        throw new LFException("error102");
    }

    /**
     * Joins each active dimension's filterValue with BillSettings.dollarMarker, writing "0" for a
     * blank one; with marker M, filter values 01, blank and A give 01M0MA after the leading marker
     * is cut off.
     */
    private static String joinGroupCutValues(CountConfig config) throws Exception {
        String values = "";
        for (int i = 0; i < config.activeDimensions.length; i++) {
            if (!WebUtil.isBlank(config.activeDimensions[i].filterValue)) {
                values = values + BillSettings.dollarMarker + config.activeDimensions[i].filterValue;
            } else {
                values = values + BillSettings.dollarMarker + "0";
            }
        }
        // Stripping the first marker relies on at least one active dimension, which every caller
        // has checked before reaching here.
        return values.substring(BillSettings.dollarMarker.length());
    }

    /**
     * Produces the lengths counterpart of joinGroupCutValues, one segmentLength per active
     * dimension in the same order, e.g. lengths 2 and 6 give 2M6 with marker M.
     */
    private static String joinGroupCutLengths(CountConfig config) throws Exception {
        String lengths = "";
        for (int i = 0; i < config.activeDimensions.length; i++) {
            lengths = lengths + BillSettings.dollarMarker + Integer.toString(config.activeDimensions[i].segmentLength);
        }
        return lengths.substring(BillSettings.dollarMarker.length());
    }

    private static String buildHeadDrillUrl(CountConfig config, HttpServletRequest request) throws Exception {
        // A countontimeopt head dimension gets an empty base URL, so header links built from it
        // carry only their appended parameters.
        if (config.headDimension.optionType.equalsIgnoreCase("countontimeopt")) {
            return "";
        }
        // The cross drill URL carries the targets, head group and left groups, so the drilled
        // request rebuilds the same cross layout.
        String url = buildCrossDrillUrl(config, request);
        int drillCol = 99;
        // Picks the first active dimension whose filterValue is still shorter than its
        // segmentLength, i.e. not yet cut to full depth; with segmentLength 6 and filterValue 01
        // that index is chosen. If every dimension is fully cut, 99 (no drill) remains.
        for (int i = 0; i < config.activeDimensions.length; i++) {
            if (config.activeDimensions[i].segmentLength > config.activeDimensions[i].filterValue.length()) {
                drillCol = i;
                break;
            }
        }
        // The chosen index is returned as drillCol, which buildCountResult parses into
        // config.drillCol on the next request.
        return url + "&drillCol=" + Integer.toString(drillCol);
    }

    /**
     * Builds the base link back to count.jsp with isdrill=1, so the next request takes the drill
     * branch of buildCountResult; callers append userCutValue, userCutLen and drillCol.
     */
    private static String buildCrossDrillUrl(CountConfig config, HttpServletRequest request) throws Exception {
        String modulId;
        if (WebUtil.isBlank(modulId = request.getParameter("modul_id"))) {
            modulId = request.getParameter("_control_modul_id");
        }
        // modul_id falls back to _control_modul_id when blank; encodeParam turns a null id into
        // the text null rather than failing.
        String url = "count.jsp?isdrill=1&modul_id=" + encodeParam(modulId);
        String targets = "";
        for (int i = 0; i < config.selectedTargetIds.length; i++) {
            targets = targets + BillSettings.dollarMarker + config.selectedTargetIds[i];
        }
        // Targets are joined with BillSettings.dollarMarker and URL-encoded, matching the split
        // performed in the drill branch.
        url = url + "&selecttarget=" + encodeParam(targets.substring(BillSettings.dollarMarker.length()));
        url = url + "&selectheadgroup=" + encodeParam(config.selectedHead);
        String groups = "";
        for (int i = 0; i < config.activeDimensions.length; i++) {
            groups = groups + BillSettings.dollarMarker + config.activeDimensions[i].id;
        }
        // Left group ids are joined the same way; this list is appended without URL encoding,
        // unlike the targets.
        url = url + "&selectleftgroup=" + groups.substring(BillSettings.dollarMarker.length());
        // The list module's query string is appended verbatim so the drilled request keeps the
        // list's own parameters.
        if (config.countDefinition.listModul != null) {
            url = url + config.countDefinition.listModul.queryString;
        }
        return url;
    }

    /**
     * Same as buildCrossDrillUrl but without selectheadgroup, so the drilled request has a blank
     * head group and stays in the simple layout.
     */
    private static String buildDrillUrl(CountConfig config, HttpServletRequest request) throws Exception {
        String modulId;
        if (WebUtil.isBlank(modulId = request.getParameter("modul_id"))) {
            modulId = request.getParameter("_control_modul_id");
        }
        // isdrill=1 routes the next request into the drill branch, where selecttarget and
        // selectleftgroup are split on the marker.
        String url = "count.jsp?isdrill=1&modul_id=" + encodeParam(modulId);
        String targets = "";
        for (int i = 0; i < config.selectedTargetIds.length; i++) {
            targets = targets + BillSettings.dollarMarker + config.selectedTargetIds[i];
        }
        url = url + "&selecttarget=" + encodeParam(targets.substring(BillSettings.dollarMarker.length()));
        String groups = "";
        for (int i = 0; i < config.activeDimensions.length; i++) {
            groups = groups + BillSettings.dollarMarker + config.activeDimensions[i].id;
        }
        url = url + "&selectleftgroup=" + groups.substring(BillSettings.dollarMarker.length());
        if (config.countDefinition.listModul != null) {
            url = url + config.countDefinition.listModul.queryString;
        }
        return url;
    }

    /**
     * Builds the base link to countlist.jsp for the simple layout (countType=2); each metric cell
     * appends selecttarget and the row's cut values and lengths.
     */
    private static String buildListUrl(CountConfig config, HttpServletRequest request) throws Exception {
        String modulId;
        if (WebUtil.isBlank(modulId = request.getParameter("modul_id"))) {
            modulId = request.getParameter("_control_modul_id");
        }
        // cleanuserfilter=1 and countType=2 are fixed here; the cross variant uses countType=1 and
        // adds the head group.
        String url = "countlist.jsp?countType=2&cleanuserfilter=1&modul_id=" + encodeParam(modulId);
        String groups = "";
        for (int i = 0; i < config.activeDimensions.length; i++) {
            groups = groups + BillSettings.dollarMarker + config.activeDimensions[i].id;
        }
        String groupList = groups.substring(BillSettings.dollarMarker.length());
        // Unlike the drill URLs, the left group list is URL-encoded here before being appended.
        return url + "&selectleftgroup=" + URLEncoder.encode(groupList, "UTF-8");
    }

    private static String buildCrossListUrl(CountConfig config, HttpServletRequest request) throws Exception {
        String modulId;
        if (WebUtil.isBlank(modulId = request.getParameter("modul_id"))) {
            modulId = request.getParameter("_control_modul_id");
        }
        String url = "countlist.jsp?countType=1&cleanuserfilter=1&modul_id=" + encodeParam(modulId);
        url = url + "&selectheadgroup=" + encodeParam(config.selectedHead);
        String groups = "";
        for (int i = 0; i < config.activeDimensions.length; i++) {
            groups = groups + BillSettings.dollarMarker + config.activeDimensions[i].id;
        }
        String groupList = groups.substring(BillSettings.dollarMarker.length());
        return url + "&selectleftgroup=" + URLEncoder.encode(groupList, "UTF-8");
    }

    /**
     * String.valueOf makes a null value encode as the text null instead of throwing; UTF-8 is the
     * encoding used for every link parameter in this class.
     */
    private static String encodeParam(String value) throws Exception {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    /**
     * Percent-encodes the characters that could break out of the quoted onclick attribute in
     * buildToolbar, while leaving & and = untouched so the query structure survives; null stays
     * null.
     */
    private static String escapeQueryString(String query) {
        if (query == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(query.length());
        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);
            // Single and double quotes, angle brackets, backslash and control characters below
            // 0x20 become %XX; for example ' becomes %27 and a tab becomes %09.
            if (c == '\'' || c == '"' || c == '<' || c == '>' || c == '\\' || c < 0x20) {
                sb.append('%').append(String.format("%02X", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Escapes text for use inside an HTML attribute value; & is replaced first so the entities
     * added afterwards are not escaped a second time.
     */
    private static String escapeAttribute(String value) {
        if (value == null) {
            return null;
        }
        // Example: a<"b" becomes a&lt;&quot;b&quot;.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * 按选项表中的顺序重新排列下钻列的各行，未录入的行排在最后。
     */
    private static String[] sortRowsByOptionOrder(String[] rows, CountConfig config, int columnCount) throws Exception {
        // 99 in drillCol means no drill is active, so the query order is kept.
        if (config.drillCol == 99) {
            return rows;
        }
        // Fewer cells than one full row means there is nothing to reorder.
        if (rows.length < columnCount) {
            return rows;
        }
        // rows is flat: row r occupies cells r*columnCount to r*columnCount+columnCount-1, and the
        // drilled dimension's code sits at offset drillCol.
        int rowCount = rows.length / columnCount;
        String[] drillValues = new String[rowCount];
        // The IN list starts with '' so it is never empty; quotes inside codes are doubled, e.g.
        // codes 01 and O'K give ('','01','O''K').
        String inList = "''";
        for (int i = 0; i < rowCount; i++) {
            drillValues[i] = rows[i * columnCount + config.drillCol];
            inList = inList + ",'" + (drillValues[i] == null ? null : drillValues[i].replace("'", "''")) + "'";
        }
        String inClause = "(" + inList + ")";
        OptionSource source;
        // When the drilled dimension's option source has no table, no order can be looked up and
        // the rows are returned unchanged.
        if (WebUtil.isBlank((source = OptionService.getOptionSource(
                config.activeDimensions[config.drillCol].optionType)).tableName)) {
            return rows;
        }
        // Finds one group_name that appears inside the option source's filter text; it restricts
        // the code lookup to that group when found.
        String groupSql = "select top 1 group_name from xt_option_code a, xt_option_source b  where b.id  = '"
                + source.optionId + "' and   b.filter like '%'+ a.group_name +'%'";
        String[] groupNames = SqlQuery.queryRows(groupSql);
        String groupName = "";
        if (groupNames != null && groupNames.length > 0) {
            groupName = groupNames[0];
        }
        // Selects only the codes actually present in the result rows, skipping empty codes.
        String sql = "select " + source.valueColName + " from " + source.tableName + "  where " + source.valueColName
                + " in " + inClause + " and " + source.valueColName + " <>'' ";
        // The source's extra filter is added only for the xt_option_code and xt_inneroption_code
        // tables.
        if ((source.tableName.equalsIgnoreCase("xt_option_code") || source.tableName.equalsIgnoreCase("xt_inneroption_code"))
                && !WebUtil.isBlank(source.filter)) {
            sql = sql + " and " + source.filter;
        }
        String orderedSql;
        // With a group the codes are ordered by code_order converted to varchar, which is textual
        // order (10 sorts before 2); without one they are ordered by id.
        if (!WebUtil.isBlank(groupName)) {
            String groupedSql = sql + " and group_name = '" + groupName + "' ";
            orderedSql = groupedSql + " order by convert (varchar(20),code_order)";
        } else {
            orderedSql = sql + " order by id ";
        }
        // orderedCodes holds the codes in display order; the rows are rebuilt to follow it.
        String[] orderedCodes = SqlQuery.queryRows(orderedSql);
        String[] sorted = new String[rows.length];
        boolean[] placed = new boolean[rowCount];
        int next = 0;
        // For each code in order, every row whose drilled cell matches it case-insensitively is
        // copied to the next free row slot; e.g. codes [B, A] and rows A, B, C give B, A, then C.
        for (int i = 0; i < orderedCodes.length; i++) {
            for (int r = 0; r < rowCount; r++) {
                if (orderedCodes[i].equalsIgnoreCase(rows[r * columnCount + config.drillCol])) {
                    for (int col = 0; col < columnCount; col++) {
                        sorted[next * columnCount + col] = rows[r * columnCount + col];
                    }
                    placed[r] = true;
                    next++;
                }
            }
        }
        // Rows whose code was not returned, such as codes missing from the option table, are
        // appended after the ordered ones in their original order.
        if (next < rowCount) {
            for (int r = 0; r < rowCount; r++) {
                if (!placed[r]) {
                    for (int col = 0; col < columnCount; col++) {
                        sorted[next * columnCount + col] = rows[r * columnCount + col];
                    }
                    next++;
                }
            }
        }
        return sorted;
    }

    /**
     * 为小计列追加上级编码的汇总行。
     */
    private static String[] appendParentSubtotals(String[] rows, CountConfig config, int columnCount) throws Exception {
        // 99 in skipIndex means no subtotal column, so the rows pass through unchanged.
        if (config.skipIndex == 99) {
            return rows;
        }
        // Fewer cells than one row leaves nothing to subtotal.
        if (rows.length < columnCount) {
            return rows;
        }
        int rowCount = rows.length / columnCount;
        String[] values = new String[rowCount];
        // Builds a quoted IN list of the codes in the skipIndex column, with '' first so the list
        // is never empty and quotes doubled.
        String inList = "''";
        for (int i = 0; i < rowCount; i++) {
            values[i] = rows[i * columnCount + config.skipIndex];
            inList = inList + ",'" + (values[i] == null ? null : values[i].replace("'", "''")) + "'";
        }
        String inClause = "(" + inList + ")";
        // The option source of the subtotal dimension supplies the table and value column for the
        // parent-code lookup.
        OptionSource source = OptionService.getOptionSource(config.activeDimensions[config.skipIndex].optionType);
        String groupSql = "select top 1 group_name from xt_option_code a, xt_option_source b  where b.id  = '"
                + source.optionId + "' and   b.filter like '%'+ a.group_name +'%'";
        String[] groupNames = SqlQuery.queryRows(groupSql);
        String groupName = "";
        if (groupNames != null && groupNames.length > 0) {
            groupName = groupNames[0];
        }
        // Finds codes in the option table that are a prefix of some row code but are not
        // themselves row codes; for row codes 0101, 0102 and 02 with 01 in the table, the parents
        // are [01].
        String sql = "select distinct a." + source.valueColName + " from " + source.tableName + " a, " + source.tableName
                + " b where b." + source.valueColName + " like a." + source.valueColName + "+'%' and b." + source.valueColName
                + " in " + inClause + " and a." + source.valueColName + " not in " + inClause;
        // When a group name was found, both sides of the self-join are restricted to that group.
        if (!WebUtil.isBlank(groupName)) {
            sql = sql + " and a.group_name = '" + groupName + "' and b.group_name = '" + groupName + "' ";
        }
        String[] parents = SqlQuery.queryRows(sql);
        // sums and subtotalRows use the same flat layout as rows, one columnCount-wide slot per
        // parent.
        double[] sums = new double[columnCount * parents.length];
        for (int i = 0; i < sums.length; i++) {
            sums[i] = 0.0;
        }
        String[] subtotalRows = new String[columnCount * parents.length];
        // A row belongs to a parent when its subtotal code starts with the parent code; its metric
        // cells are summed and its dimension cells copied, so the last matching row supplies the
        // other dimension values.
        for (int r = 0; r < rows.length / columnCount; r++) {
            for (int p = 0; p < parents.length; p++) {
                String parent = parents[p];
                // A row can match several parents (e.g. 01 and 010), and then it is counted in
                // each of them.
                if (rows[r * columnCount + config.skipIndex].indexOf(parent) == 0) {
                    for (int col = config.activeDimensions.length; col < columnCount; col++) {
                        sums[p * columnCount + col] += WebUtil.parseDoubleSafe(rows[r * columnCount + col]);
                    }
                    for (int col = 0; col < config.activeDimensions.length; col++) {
                        subtotalRows[p * columnCount + col] = rows[r * columnCount + col];
                    }
                }
            }
        }
        // Sums are written as Double.toString text, e.g. 10 and 5 give 15.0, which parseDoubleSafe
        // reads back in later totals and joins.
        for (int p = 0; p < parents.length; p++) {
            for (int col = config.activeDimensions.length; col < columnCount; col++) {
                subtotalRows[p * columnCount + col] = Double.toString(sums[p * columnCount + col]);
            }
        }
        // The subtotal column of each appended row is overwritten with the parent code, so the row
        // is labelled by the parent.
        for (int p = 0; p < parents.length; p++) {
            subtotalRows[p * columnCount + config.skipIndex] = parents[p];
        }
        // Subtotal rows are appended after all original rows; sortRowsByOptionOrder moves them
        // into code order only when a drill column is set.
        String[] merged = new String[rows.length + subtotalRows.length];
        for (int i = 0; i < rows.length; i++) {
            merged[i] = rows[i];
        }
        for (int i = 0; i < subtotalRows.length; i++) {
            merged[rows.length + i] = subtotalRows[i];
        }
        return merged;
    }

    /**
     * 生成只有左侧分类的统计表格。
     */
    private static String buildSimpleTable(String userCondition, CountConfig config, ListModel listModel,
            HttpServletRequest request) throws Exception {
        // The HTML is accumulated into one string: an outer layout table holding the title,
        // description and the result table.
        String html = "";
        String newLine = "\r\n";
        // With no left groups the method returns a message string instead of a table; the inner
        // check does the same when no targets are selected.
        if (config.selectedLeft != null && config.activeDimensions.length >= 1) {
            if (config.selectedTargetIds != null && config.selectedTargetIds.length >= 1) {
                html = html
                        + "<table width=\"96%\" align=\"center\"  border=\"0\" borderColor=\"#ffffff\" borderColorLight=\"#A20434\" cellPadding=\"0\" cellSpacing=\"0\">"
                        + newLine;
                html = html + "  <tr>" + newLine;
                html = html + "    <td height=\"25\">&nbsp;</td>" + newLine;
                html = html + "  </tr>" + newLine;
                html = html + "  <tr>" + newLine;
                html = html + "    <td height=\"258\" align=\"center\" valign=\"top\"> " + newLine;
                // The heading is the concatenated dimension values followed by the count title.
                html = html + "<div align=\"center\"> <h3>" + config.concatDimensionValues() + config.countTitle + "</h3></div>" + newLine;
                String description;
                if (!WebUtil.isBlank(description = listModel.plainTitle)) {
                    html = html + "<div align=\"center\"> <h4>" + description + "</h4></div>" + newLine;
                }
                html = html
                        + "<table border=\"1\" borderColor=\"#ffffff\" borderColorLight=\"#A20434\" cellPadding=\"25\" cellSpacing=\"0\" width=\"100%\">"
                        + newLine;
                html = html + "\t<tr>" + newLine;
                // First header row: an empty cell spanning all dimension columns, then metric
                // titles and flagged join titles, each spanning two rows.
                html = html + "\t\t\t<td colspan=\"" + Integer.toString(config.activeDimensions.length) + "\">&nbsp;</td>" + newLine;
                for (int i = 0; i < config.activeMetrics.length; i++) {
                    html = html + "<td rowspan=\"2\" align=center> " + config.activeMetrics[i].title + " </td>" + newLine;
                }
                if (config.validJoinCount > 0) {
                    for (int i = 0; i < config.joins.length; i++) {
                        if (config.joins[i].flag) {
                            html = html + "<td rowspan=\"2\" align=center> " + config.joins[i].title + " </td>" + newLine;
                        }
                    }
                }
                html = html + "\t</tr>" + newLine;
                html = html + "\t<tr>" + newLine;
                // Second header row holds only the dimension group titles, under the spanning
                // blank cell.
                for (int i = 0; i < config.activeDimensions.length; i++) {
                    html = html + "\t\t<td align=center>" + config.activeDimensions[i].groupTitle + "</td>" + newLine;
                }
                html = html + "\t</tr>" + newLine;
                // applyLimit throws when the query returned null and otherwise sorts and caps the
                // rows when a limit target is set.
                String[] rows = applyLimit(querySimpleRows(userCondition, config, listModel, request), config);
                // Each result row has one cell per active dimension followed by one per active
                // metric; join columns are computed during rendering and never stored in rows.
                int columnCount = config.activeDimensions.length + config.activeMetrics.length;
                // The drill and list base URLs are built once and shared by every row; only the
                // cut parameters differ per row.
                String drillUrl = buildDrillUrl(config, request);
                joinGroupCutLengths(config);
                String listUrl = buildListUrl(config, request);
                if (rows != null) {
                    // Totals are taken from the limited rows before appendParentSubtotals adds
                    // parent rows, so parent subtotals are not counted twice; dimension slots stay
                    // 0.
                    double[] totals = new double[columnCount];
                    for (int i = 0; i < columnCount; i++) {
                        totals[i] = 0.0;
                    }
                    for (int r = 0; r < rows.length / columnCount; r++) {
                        for (int col = config.activeDimensions.length; col < columnCount; col++) {
                            totals[col] += WebUtil.parseDoubleSafe(rows[r * columnCount + col]);
                        }
                    }
                    html = html + "\t\t\t<tr>" + newLine;
                    // Totals row: blank cells for all but the last dimension column, which holds
                    // the label cell, then one formatted total per metric.
                    for (int i = 0; i < config.activeDimensions.length - 1; i++) {
                        html = html + "\t\t\t<td nowrap align=left> &nbsp;" + newLine;
                        html = html + "\t\t\t</td>" + newLine;
                    }
                    html = html + "\t\t\t\t<td nowrap align=left>\u5408\u8ba1 " + newLine;
                    html = html + "\t\t\t\t</td>" + newLine;
                    for (int col = config.activeDimensions.length; col < columnCount; col++) {
                        // Each metric's valueType is used as the DecimalFormat pattern for its
                        // column.
                        DecimalFormat format = new DecimalFormat(config.activeMetrics[col - config.activeDimensions.length].valueType);
                        html = html + "\t\t\t<td nowrap align=right> " + format.format(totals[col]) + newLine;
                        html = html + "\t\t\t</td>" + newLine;
                    }
                    // Join columns apply each flagged join's calculate to the totals of the
                    // metrics at its index and position, passed as Double.toString text.
                    if (config.validJoinCount > 0) {
                        for (int i = 0; i < config.joins.length; i++) {
                            if (config.joins[i].flag) {
                                String first = Double.toString(totals[config.activeDimensions.length + config.joins[i].index]);
                                String second = Double.toString(totals[config.activeDimensions.length + config.joins[i].position]);
                                html = html + "\t\t\t<td nowrap align=right> " + config.joins[i].calculate(first, second) + newLine;
                                html = html + "\t\t\t</td>" + newLine;
                            }
                        }
                    }
                    html = html + "\t\t\t</tr>" + newLine;
                    // Parent subtotal rows are appended first, then the whole set is reordered by
                    // option order when drilling.
                    String[] sorted = sortRowsByOptionOrder(appendParentSubtotals(rows, config, columnCount), config, columnCount);
                    for (int r = 0; r < sorted.length / columnCount; r++) {
                        html = html + "\t\t\t<tr>" + newLine;
                        // Per row, each dimension adds its value and that value's length, or "0"
                        // with the dimension's full segmentLength when blank; values 0101 and
                        // blank (segmentLength 6) give values 0101M0 and lengths 4M6 with marker
                        // M.
                        String cutValues = "";
                        String cutLengths = "";
                        for (int col = 0; col < config.activeDimensions.length; col++) {
                            if (!WebUtil.isBlank(sorted[r * columnCount + col])) {
                                cutValues = cutValues + BillSettings.dollarMarker + sorted[r * columnCount + col];
                                cutLengths = cutLengths + BillSettings.dollarMarker
                                        + Integer.toString(sorted[r * columnCount + col].length());
                            } else {
                                cutValues = cutValues + BillSettings.dollarMarker + "0";
                                cutLengths = cutLengths + BillSettings.dollarMarker
                                        + Integer.toString(config.activeDimensions[col].segmentLength);
                            }
                        }
                        String cutLengthParam = cutLengths.substring(BillSettings.dollarMarker.length());
                        String cutValueText = cutValues.substring(BillSettings.dollarMarker.length());
                        // Only userCutValue is URL-encoded; the lengths list is digits and markers
                        // appended as is.
                        String cutValueParam = "&userCutValue=" + URLEncoder.encode(cutValueText, "UTF-8");
                        for (int col = 0; col < config.activeDimensions.length; col++) {
                            String value = sorted[r * columnCount + col];
                            String text;
                            // A blank title from lookupTitle is replaced by the placeholder label
                            // for unrecorded values.
                            if (WebUtil.isBlank(text = config.activeDimensions[col].lookupTitle(value))) {
                                text = "\u672a\u5f55\u5165";
                            }
                            html = html + "\t\t\t\t<td nowrap align=left> " + newLine;
                            // A dimension cell links to a drill on that column only when the
                            // dimension is not segmented, its value is blank or at least
                            // segmentLength long, and checkValue rejects it; otherwise the title
                            // is plain text.
                            if (!config.activeDimensions[col].segmented
                                    && (WebUtil.isBlank(value) || value.length() >= config.activeDimensions[col].segmentLength)
                                    && !config.activeDimensions[col].checkValue(value)) {
                                html = html + "\t\t\t\t\t\t<a href=\"" + drillUrl + "&userCutLen=" + cutLengthParam
                                        + cutValueParam + "&drillCol=" + Integer.toString(col) + "\">" + text + "</a>"
                                        + newLine;
                            } else {
                                html = html + text + newLine;
                            }
                            html = html + "\t\t\t\t</td>" + newLine;
                        }
                        for (int t = 0; t < config.activeMetrics.length; t++) {
                            DecimalFormat format = new DecimalFormat(config.activeMetrics[t].valueType);
                            html = html + "\t\t\t\t<td nowrap align=right>" + newLine;
                            String value;
                            // A metric cell links to the detail list in a new window unless it is
                            // blank or exactly "0"; subtotal cells carry text such as 0.0 and are
                            // therefore still linked.
                            if (!WebUtil.isBlank(value = sorted[r * columnCount + config.activeDimensions.length + t])
                                    && !value.equalsIgnoreCase("0")) {
                                html = html + "\t\t\t<a href=\"" + listUrl + "&selecttarget=" + config.activeMetrics[t].id
                                        + "&userCutLen=" + cutLengthParam + cutValueParam + "\" target=\"_blank\">"
                                        + format.format(WebUtil.parseDoubleSafe(value)) + "</a>" + newLine;
                            } else {
                                html = html + "&nbsp;";
                            }
                            html = html + "\t\t\t\t</td>" + newLine;
                        }
                        // Per-row join cells pass the raw metric cell strings, not parsed numbers,
                        // to calculate.
                        if (config.validJoinCount > 0) {
                            for (int f = 0; f < config.joins.length; f++) {
                                if (config.joins[f].flag) {
                                    String first = sorted[r * columnCount + config.activeDimensions.length + config.joins[f].index];
                                    String second = sorted[r * columnCount + config.activeDimensions.length + config.joins[f].position];
                                    html = html + "\t\t\t<td nowrap align=right> " + config.joins[f].calculate(first, second)
                                            + newLine;
                                    html = html + "\t\t\t</td>" + newLine;
                                }
                            }
                        }
                        html = html + "\t\t\t</tr>" + newLine;
                    }
                }
                html = html + "    \t</table>" + newLine;
                html = html + "     </td>" + newLine;
                html = html + "</tr>" + newLine;
                return html + "</table>" + newLine;
            }
            // Message text returned in place of the table when no targets are selected.
            return "\u6ca1\u6709\u7edf\u8ba1\u7684\u9879\u76ee";
        }
        // Message text returned in place of the table when no left groups are selected.
        return "\u6ca1\u6709\u7edf\u8ba1\u7684\u5206\u7c7b";
    }

    /**
     * 填充只有左侧分类的图表数据。
     */
    public static void fillSimpleDataset(String userCondition, CountConfig config, ListModel listModel,
            HttpServletRequest request) throws Exception {
        // Same guards as buildSimpleTable; when they fail the dataset is left untouched rather
        // than cleared.
        if (config.selectedLeft != null && config.activeDimensions.length >= 1) {
            if (config.selectedTargetIds != null && config.selectedTargetIds.length >= 1) {
                // remark holds the title and the list's plain title on two lines for the chart
                // caption.
                config.remark = config.concatDimensionValues() + config.countTitle + "\r\n" + listModel.plainTitle;
                config.updateDimensionLabels();
                String[] sqlParts;
                // Only a four-part query is used: [0] is used as the grouping columns, [1] as the
                // where text that further conditions are and-ed onto, and [3] as the aggregate
                // select list.
                if ((sqlParts = config.buildQueryParts()) != null && sqlParts.length == 4) {
                    String fromClause = TableDefinition.buildJoinCondition(listModel.listModul, listModel.tableNames);
                    if (!WebUtil.isBlank(userCondition)) {
                        sqlParts[1] = sqlParts[1] + " and " + userCondition;
                    }
                    // The permission data filter and relation condition are always and-ed on, so
                    // the chart sees the same rows as the table.
                    sqlParts[1] = sqlParts[1] + " and " + PermissionCheck.buildDataFilterForRequest(config.qxBmCols,
                            config.qxRyCols, config.headGroups, config.leftGroups, request, listModel.tableNames[0]);
                    sqlParts[1] = sqlParts[1] + " and " + PermissionHelper.getRelationCondition(listModel.tableNames[0], request);
                    // The dataset is cleared before filling, so only this call's values are
                    // charted; when a query returns nothing the dataset stays empty.
                    config.dataset.clear();
                    // With one metric the series name is empty and each category is the drilled
                    // dimension's name, so the chart shows a single series.
                    if (config.activeMetrics.length == 1) {
                        if (config.drillCol != 99) {
                            String sql = "select " + sqlParts[0] + "," + sqlParts[3] + " from " + fromClause + "  "
                                    + sqlParts[1] + "  group by " + sqlParts[0] + "  order by " + sqlParts[0];
                            String[] data;
                            // Rows come back as (code, value) pairs, so data.length/2 is the
                            // number of categories; at least one full pair is required.
                            if ((data = SqlQuery.queryRows(sql)) != null && data.length >= 2) {
                                for (int i = 0; i < data.length / 2; i++) {
                                    double value = WebUtil.parseDoubleSafe(data[i * 2 + 1]);
                                    String label;
                                    if (WebUtil.isBlank(label = config.drillDimension.lookupName(data[i * 2]))) {
                                        label = "\u672a\u5f55\u5165";
                                    }
                                    config.dataset.addValue(value, "", label);
                                }
                                return;
                            }
                        } else {
                            // Without a drill column the query is ungrouped, yielding one total
                            // added under an empty category.
                            String sql = "select " + sqlParts[3] + " from " + fromClause + "  " + sqlParts[1];
                            String[] data;
                            if ((data = SqlQuery.queryRows(sql)) != null && data.length > 0) {
                                double value = WebUtil.parseDoubleSafe(data[0]);
                                config.dataset.addValue(value, "", "");
                                return;
                            }
                        }
                    } else {
                        // With several metrics each metric becomes its own series: row [01, 3,
                        // 120] for metrics count and amount adds 3 to count and 120 to amount,
                        // both under 01's name.
                        if (config.drillCol != 99) {
                            String groupColumns = sqlParts[0];
                            String sql = "select " + groupColumns + "," + sqlParts[3] + " from " + fromClause + "  "
                                    + sqlParts[1] + "  group by " + groupColumns + "  order by " + groupColumns;
                            String[] data = SqlQuery.queryRows(sql);
                            // Each returned row holds the drilled code followed by one value per
                            // metric.
                            int columnCount = config.activeMetrics.length + 1;
                            if (data != null && data.length >= columnCount) {
                                for (int r = 0; r < data.length / columnCount; r++) {
                                    String label;
                                    if (WebUtil.isBlank(label = config.drillDimension.lookupName(data[r * columnCount]))) {
                                        label = "\u672a\u5f55\u5165";
                                    }
                                    for (int t = 0; t < config.activeMetrics.length; t++) {
                                        String name = config.activeMetrics[t].title;
                                        double value = WebUtil.parseDoubleSafe(data[r * columnCount + 1 + t]);
                                        config.dataset.addValue(value, name, label);
                                    }
                                }
                            }
                            return;
                        }
                        // Without a drill column the query is ungrouped, so each metric adds one
                        // value under an empty category.
                        String sql = "select " + sqlParts[3] + " from " + fromClause + "  " + sqlParts[1];
                        String[] data = SqlQuery.queryRows(sql);
                        int columnCount = config.activeMetrics.length;
                        if (data != null && data.length >= columnCount) {
                            for (int r = 0; r < data.length / columnCount; r++) {
                                String label = "";
                                for (int t = 0; t < config.activeMetrics.length; t++) {
                                    String name = config.activeMetrics[t].title;
                                    double value = WebUtil.parseDoubleSafe(data[r * columnCount + t]);
                                    config.dataset.addValue(value, name, label);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 填充带表头分类的图表数据。
     */
    public static void fillCrossDataset(String userCondition, CountConfig config, ListModel listModel,
            HttpServletRequest request) throws Exception {
        // Same structure as fillSimpleDataset, but every query also groups by the head columns in
        // sqlParts[2].
        if (config.selectedLeft != null && config.activeDimensions.length >= 1) {
            if (config.selectedTargetIds != null && config.selectedTargetIds.length >= 1) {
                config.remark = config.concatHeadValues() + config.countTitle + "\r\n" + listModel.plainTitle;
                config.updateHeadLabels();
                String[] sqlParts;
                // buildQueryPartsWithHead adds part [2], the head grouping columns, used alongside
                // [0], [1] and [3] as in the simple variant.
                if ((sqlParts = config.buildQueryPartsWithHead()) != null && sqlParts.length == 4) {
                    String fromClause = TableDefinition.buildJoinCondition(listModel.listModul, listModel.tableNames);
                    if (!WebUtil.isBlank(userCondition)) {
                        sqlParts[1] = sqlParts[1] + " and " + userCondition;
                    }
                    sqlParts[1] = sqlParts[1] + " and " + PermissionCheck.buildDataFilterForRequest(config.qxBmCols,
                            config.qxRyCols, config.headGroups, config.leftGroups, request, listModel.tableNames[0]);
                    sqlParts[1] = sqlParts[1] + " and " + PermissionHelper.getRelationCondition(listModel.tableNames[0], request);
                    config.dataset.clear();
                    if (config.activeMetrics.length == 1) {
                        // With one metric and a drill column each row is (left code, head code,
                        // value); the head name is the series and the left name the category.
                        if (config.drillCol != 99) {
                            String sql = "select " + sqlParts[0] + "," + sqlParts[2] + "," + sqlParts[3] + " from "
                                    + fromClause + "  " + sqlParts[1] + "  group by " + sqlParts[0] + "," + sqlParts[2]
                                    + "  order by " + sqlParts[0] + "," + sqlParts[2];
                            String[] data;
                            if ((data = SqlQuery.queryRows(sql)) != null && data.length >= 3) {
                                for (int i = 0; i < data.length / 3; i++) {
                                    double value = WebUtil.parseDoubleSafe(data[i * 3 + 2]);
                                    String headLabel;
                                    if (WebUtil.isBlank(headLabel = config.headDimension.lookupName(data[i * 3 + 1]))) {
                                        headLabel = "\u672a\u5f55\u5165";
                                    }
                                    String label;
                                    if (WebUtil.isBlank(label = config.drillDimension.lookupName(data[i * 3]))) {
                                        label = "\u672a\u5f55\u5165";
                                    }
                                    config.dataset.addValue(value, headLabel, label);
                                }
                                return;
                            }
                        } else {
                            // Without a drill column rows are grouped by head only, so each head
                            // value becomes a category of a single unnamed series.
                            String sql = "select " + sqlParts[2] + "," + sqlParts[3] + " from " + fromClause + "  "
                                    + sqlParts[1] + "  group by " + sqlParts[2] + "  order by " + sqlParts[2];
                            String[] data;
                            if ((data = SqlQuery.queryRows(sql)) != null && data.length >= 2) {
                                for (int i = 0; i < data.length / 2; i++) {
                                    double value = WebUtil.parseDoubleSafe(data[i * 2 + 1]);
                                    String series = "";
                                    String label;
                                    if (WebUtil.isBlank(label = config.headDimension.lookupName(data[i * 2]))) {
                                        label = "\u672a\u5f55\u5165";
                                    }
                                    config.dataset.addValue(value, series, label);
                                }
                                return;
                            }
                        }
                    } else {
                        // With several metrics and a drill column, rows are (left, head, metric
                        // values...) and each metric is a series.
                        if (config.drillCol != 99) {
                            String groupColumns = sqlParts[0] + "," + sqlParts[2];
                            String sql = "select " + groupColumns + "," + sqlParts[3] + " from " + fromClause + "  "
                                    + sqlParts[1] + "  group by " + groupColumns + "  order by " + groupColumns;
                            String[] data = SqlQuery.queryRows(sql);
                            int columnCount = config.activeMetrics.length + 2;
                            if (data != null && data.length >= columnCount) {
                                for (int r = 0; r < data.length / columnCount; r++) {
                                    String label;
                                    if (WebUtil.isBlank(label = config.drillDimension.lookupName(data[r * columnCount]))) {
                                        label = "\u672a\u5f55\u5165";
                                    }
                                    String headLabel;
                                    if (WebUtil.isBlank(headLabel = config.headDimension.lookupName(data[r * columnCount + 1]))) {
                                        headLabel = "\u672a\u5f55\u5165";
                                    }
                                    // The category combines both names, e.g. left North and head A
                                    // give "North [A]", so each left/head pair gets its own
                                    // category.
                                    String category = label + " [" + headLabel.trim() + "]";
                                    for (int t = 0; t < config.activeMetrics.length; t++) {
                                        String name = config.activeMetrics[t].title;
                                        double value = WebUtil.parseDoubleSafe(data[r * columnCount + 2 + t]);
                                        config.dataset.addValue(value, name, category);
                                    }
                                }
                            }
                            return;
                        }
                        // Without a drill column several metrics are grouped by head only:
                        // categories are head names and series are metric titles.
                        String sql = "select " + sqlParts[2] + "," + sqlParts[3] + " from " + fromClause + "  "
                                + sqlParts[1] + "  group by " + sqlParts[2] + "  order by " + sqlParts[2];
                        String[] data = SqlQuery.queryRows(sql);
                        int columnCount = config.activeMetrics.length + 1;
                        if (data != null && data.length >= columnCount) {
                            for (int r = 0; r < data.length / columnCount; r++) {
                                String label;
                                if (WebUtil.isBlank(label = config.headDimension.lookupName(data[r * columnCount]))) {
                                    label = "\u672a\u5f55\u5165";
                                }
                                for (int t = 0; t < config.activeMetrics.length; t++) {
                                    String name = config.activeMetrics[t].title;
                                    double value = WebUtil.parseDoubleSafe(data[r * columnCount + 1 + t]);
                                    config.dataset.addValue(value, name, label);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 生成带表头分类（交叉）的统计表格。
     */
    private static String buildCrossTable(String userCondition, CountConfig config, ListModel listModel,
            HttpServletRequest request) throws Exception {
        String html = "";
        String newLine = "\r\n";
        // Returns an empty string when the cache flag is off, before building any header.
        if (!PermissionCheck.cacheEnabled) {
            return "";
        }
        if (config.selectedLeft != null && config.activeDimensions.length >= 1) {
            if (config.selectedTargetIds != null && config.selectedTargetIds.length >= 1) {
                html = html
                        + "<table width=\"96%\" align=\"center\" border=\"0\" borderColor=\"#ffffff\" borderColorLight=\"#A20434\" cellPadding=\"0\" cellSpacing=\"0\">"
                        + newLine;
                html = html + "  <tr>" + newLine;
                html = html + "    <td height=\"25\">&nbsp;</td>" + newLine;
                html = html + "  </tr>" + newLine;
                html = html + "  <tr>" + newLine;
                html = html + "    <td height=\"258\" align=\"center\" valign=\"top\">" + newLine;
                html = html + "<div align=\"center\"> <h3>" + config.concatHeadValues() + config.countTitle + "</h3></div>" + newLine;
                String description;
                if (!WebUtil.isBlank(description = listModel.plainTitle)) {
                    html = html + "<div align=\"center\"> <h4>" + description + "</h4></div>" + newLine;
                }
                html = html
                        + "<table border=\"1\" borderColor=\"#ffffff\" borderColorLight=\"#A20434\" cellPadding=\"5\" cellSpacing=\"0\" width=\"100%\">"
                        + newLine;
                html = html + "\t<tr>" + newLine;
                // First header row: blank cell over the dimension columns, then a total block
                // spanning all metrics plus flagged joins.
                html = html + "\t\t\t<td colspan=\"" + Integer.toString(config.activeDimensions.length) + "\">&nbsp;</td>" + newLine;
                html = html + "<td rowspan=\"1\" colspan=" + Integer.toString(config.activeMetrics.length + config.validJoinCount)
                        + " align=center> \u5408\u8ba1 </td>" + newLine;
                // The header drill URL and the current cut values and lengths are computed once,
                // then extended per head value in the header links.
                String headDrillUrl = buildHeadDrillUrl(config, request);
                String cutValues = joinGroupCutValues(config);
                String cutLengths = joinGroupCutLengths(config);
                // Head values are flat code/title pairs: index h*2 is the code and h*2+1 the
                // display title, so headValues.length/2 is the number of head groups.
                String[] headValues = config.headDimension.getSelectItems();
                String[] rows;
                // AnalysisBuilder.analyze returns the flat data rows for these head values; null
                // returns only the header built so far.
                if ((rows = AnalysisBuilder.analyze(headValues, userCondition, config, listModel, request)) == null) {
                    return html;
                }
                // For countontimeopt heads the columns are labelled from extraItems once the rows
                // have been analysed.
                if (config.headDimension.optionType.equalsIgnoreCase("countontimeopt")) {
                    headValues = config.headDimension.extraItems;
                }
                // An array of exactly three elements is not code/title pairs; its first element is
                // returned as the whole table text.
                if (headValues.length == 3) {
                    return headValues[0];
                }
                // compareColumns counts the increase and growth-rate columns (0 to 2), which exist
                // only when a compare target is set.
                int compareColumns = 0;
                if (!WebUtil.isBlank(config.sortTarget)) {
                    if (config.sortSecondary.equalsIgnoreCase("1")) {
                        compareColumns++;
                    }
                    if (config.sortTertiary.equalsIgnoreCase("1")) {
                        compareColumns++;
                    }
                }
                if (headValues != null && headValues.length > 0) {
                    // The first head group has no predecessor to compare with, so only later
                    // groups widen by compareColumns; with 2 metrics, 1 join and both flags the
                    // spans are 3, then 5.
                    for (int h = 0; h < headValues.length / 2; h++) {
                        if (h == 0) {
                            html = html + "<td rowspan=\"1\" colspan="
                                    + Integer.toString(config.activeMetrics.length + config.validJoinCount) + " align=center> ";
                        } else {
                            html = html + "<td rowspan=\"1\" colspan="
                                    + Integer.toString(config.activeMetrics.length + config.validJoinCount + compareColumns)
                                    + " align=center> ";
                        }
                        // Head values accepted by checkValue are shown as plain titles; others
                        // link back as a head drill.
                        if (config.headDimension.checkValue(headValues[h * 2])) {
                            html = html + headValues[h * 2 + 1];
                        } else {
                            String cutValue;
                            if (!WebUtil.isBlank(headValues[h * 2])) {
                                cutValue = BillSettings.dollarMarker + headValues[h * 2];
                            } else {
                                cutValue = BillSettings.dollarMarker + "0";
                            }
                            // The head link extends the dimension cuts with the head code, e.g.
                            // values 01 and lengths 2 with code A1 give values 01MA1 and lengths
                            // 2M2; a blank code adds value "0" with length 0.
                            html = html + "\t<a href=\"" + headDrillUrl + "&headrill=1" + "&userCutLen=" + cutLengths
                                    + BillSettings.dollarMarker + String.valueOf(headValues[h * 2].length()) + "&userCutValue="
                                    + URLEncoder.encode(cutValues + cutValue, "UTF-8") + "\">" + headValues[h * 2 + 1]
                                    + "</a>" + newLine;
                        }
                        html = html + " </td>" + newLine;
                    }
                }
                html = html + "\t</tr>" + newLine;
                html = html + "\t<tr>" + newLine;
                // Second header row: dimension titles, then metric and join titles for the total
                // block, then for each head group its metrics with comparison headers after the
                // compare target from the second group on.
                for (int i = 0; i < config.activeDimensions.length; i++) {
                    html = html + "\t\t<td align=center>" + config.activeDimensions[i].groupTitle + "</td>" + newLine;
                }
                for (int t = 0; t < config.activeMetrics.length; t++) {
                    html = html + "<td rowspan=\"1\" align=center> " + config.activeMetrics[t].title + " </td>" + newLine;
                }
                if (config.validJoinCount > 0) {
                    for (int f = 0; f < config.joins.length; f++) {
                        if (config.joins[f].flag) {
                            html = html + "<td rowspan=\"1\" align=center> " + config.joins[f].title + " </td>" + newLine;
                        }
                    }
                }
                // The comparison headers are emitted right after the compare-target metric, which
                // is the same position the data loops use for their comparison cells.
                if (headValues != null && headValues.length > 0) {
                    for (int h = 0; h < headValues.length / 2; h++) {
                        for (int t = 0; t < config.activeMetrics.length; t++) {
                            html = html + "<td rowspan=\"1\" align=center> " + config.activeMetrics[t].title + " </td>" + newLine;
                            if (h != 0 && !WebUtil.isBlank(config.sortTarget)
                                    && config.activeMetrics[t].id.equalsIgnoreCase(config.sortTarget)) {
                                if (config.sortSecondary.equalsIgnoreCase("1")) {
                                    html = html + "<td rowspan=\"1\" align=center> \u589e\u91cf </td>" + newLine;
                                }
                                if (config.sortTertiary.equalsIgnoreCase("1")) {
                                    html = html + "<td rowspan=\"1\" align=center> \u589e\u957f\u7387\uff08%\uff09 </td>"
                                            + newLine;
                                }
                            }
                        }
                        if (config.validJoinCount > 0) {
                            for (int f = 0; f < config.joins.length; f++) {
                                if (config.joins[f].flag) {
                                    html = html + "<td rowspan=\"1\" align=center> " + config.joins[f].title + " </td>"
                                            + newLine;
                                }
                            }
                        }
                    }
                }
                html = html + "\t</tr>" + newLine;
                // A cross row has the dimension cells followed by metrics repeated per head group;
                // 2 dimensions, 3 head groups and 2 metrics give 8 cells. Join and comparison
                // columns are computed when rendered.
                int columnCount = config.activeDimensions.length + headValues.length / 2 * config.activeMetrics.length;
                String drillUrl = buildCrossDrillUrl(config, request);
                String listUrl = buildCrossListUrl(config, request);
                double[] totals = new double[columnCount];
                for (int i = 0; i < columnCount; i++) {
                    totals[i] = 0.0;
                }
                // Column totals come from the analysed rows before parent subtotals are added.
                for (int r = 0; r < rows.length / columnCount; r++) {
                    for (int col = config.activeDimensions.length; col < columnCount; col++) {
                        totals[col] += WebUtil.parseDoubleSafe(rows[r * columnCount + col]);
                    }
                }
                html = html + "\t\t\t<tr>" + newLine;
                for (int i = 0; i < config.activeDimensions.length - 1; i++) {
                    html = html + "\t\t\t<td nowrap align=left> &nbsp;" + newLine;
                    html = html + "\t\t\t</td>" + newLine;
                }
                html = html + "\t\t\t\t<td nowrap align=left>\u5408\u8ba1 " + newLine;
                html = html + "\t\t\t\t</td>" + newLine;
                // targetTotals[t] sums metric t across all head groups; with 2 dimensions and 2
                // metrics, t=1 adds columns 3, 5 and 7.
                double[] targetTotals = new double[config.activeMetrics.length];
                for (int i = 0; i < targetTotals.length; i++) {
                    targetTotals[i] = 0.0;
                }
                for (int t = 0; t < config.activeMetrics.length; t++) {
                    for (int h = 0; h < headValues.length / 2; h++) {
                        targetTotals[t] += totals[config.activeDimensions.length + h * config.activeMetrics.length + t];
                    }
                }
                for (int t = 0; t < config.activeMetrics.length; t++) {
                    DecimalFormat format = new DecimalFormat(config.activeMetrics[t].valueType);
                    html = html + "\t\t\t<td nowrap align=right> " + format.format(targetTotals[t]) + newLine;
                    html = html + "\t\t\t</td>" + newLine;
                }
                if (config.validJoinCount > 0) {
                    for (int f = 0; f < config.joins.length; f++) {
                        if (config.joins[f].flag) {
                            String first = Double.toString(targetTotals[config.joins[f].index]);
                            String second = Double.toString(targetTotals[config.joins[f].position]);
                            html = html + "\t\t\t<td nowrap align=right> " + config.joins[f].calculate(first, second) + newLine;
                            html = html + "\t\t\t</td>" + newLine;
                        }
                    }
                }
                // previous holds the compare metric's total from the preceding head group;
                // increase is current minus previous and growth is
                // (current-previous)/previous*100, e.g. 80 then 100 gives 20 and 25.
                double previous = 0.0;
                for (int h = 0; h < headValues.length / 2; h++) {
                    for (int t = 0; t < config.activeMetrics.length; t++) {
                        DecimalFormat format = new DecimalFormat(config.activeMetrics[t].valueType);
                        html = html + "\t\t\t<td nowrap align=right> "
                                + format.format(totals[config.activeDimensions.length + config.activeMetrics.length * h + t]) + newLine;
                        html = html + "\t\t\t</td>" + newLine;
                        if (!WebUtil.isBlank(config.sortTarget)
                                && config.activeMetrics[t].id.equalsIgnoreCase(config.sortTarget)) {
                            if (h == 0) {
                                previous = totals[config.activeDimensions.length + config.activeMetrics.length * h + t];
                            } else {
                                double current = totals[config.activeDimensions.length + config.activeMetrics.length * h + t];
                                if (config.sortSecondary.equalsIgnoreCase("1")) {
                                    html = html + "\t\t\t<td nowrap align=right> ";
                                    // Either value within about one millionth of zero leaves the
                                    // comparison cell blank, which also avoids dividing by zero in
                                    // the growth rate.
                                    if (!(Math.abs(previous - 0.0) < 9.999999974752427e-07)
                                            && !(Math.abs(current - 0.0) < 9.999999974752427e-07)) {
                                        html = html + format.format(current - previous) + newLine;
                                    } else {
                                        html = html + "&nbsp;";
                                    }
                                    html = html + "\t\t\t</td>" + newLine;
                                }
                                if (config.sortTertiary.equalsIgnoreCase("1")) {
                                    html = html + "\t\t\t<td nowrap align=right> ";
                                    if (!(Math.abs(previous - 0.0) < 9.999999974752427e-07)
                                            && !(Math.abs(current - 0.0) < 9.999999974752427e-07)) {
                                        DecimalFormat percentFormat = new DecimalFormat(BillSettings.zeroAmount);
                                        // The growth rate is formatted with the
                                        // BillSettings.zeroAmount pattern, not the metric's own
                                        // valueType.
                                        html = html + percentFormat.format((current - previous) / previous * 100.0) + newLine;
                                    } else {
                                        html = html + "&nbsp;";
                                    }
                                    html = html + "\t\t\t</td>" + newLine;
                                }
                                previous = current;
                            }
                        }
                    }
                    if (config.validJoinCount > 0) {
                        for (int f = 0; f < config.joins.length; f++) {
                            if (config.joins[f].flag) {
                                String first = Double.toString(totals[config.activeDimensions.length
                                        + config.activeMetrics.length * h + config.joins[f].index]);
                                String second = Double.toString(totals[config.activeDimensions.length
                                        + config.activeMetrics.length * h + config.joins[f].position]);
                                html = html + "\t\t\t<td nowrap align=right> " + config.joins[f].calculate(first, second)
                                        + newLine;
                                html = html + "\t\t\t</td>" + newLine;
                            }
                        }
                    }
                }
                html = html + "\t\t\t</tr>" + newLine;
                String[] sorted;
                // Subtotals and option ordering use the cross columnCount, so parent rows sum
                // every head group's metric cells.
                if ((sorted = sortRowsByOptionOrder(appendParentSubtotals(rows, config, columnCount), config,
                        columnCount)) != null) {
                    for (int r = 0; r < sorted.length / columnCount; r++) {
                        html = html + "\t\t\t<tr>" + newLine;
                        String rowCutValues = "";
                        String rowCutLengths = "";
                        // The row's cut values and lengths are built exactly as in
                        // buildSimpleTable, blank dimensions contributing "0" and their
                        // segmentLength.
                        for (int col = 0; col < config.activeDimensions.length; col++) {
                            if (!WebUtil.isBlank(sorted[r * columnCount + col])) {
                                rowCutValues = rowCutValues + BillSettings.dollarMarker + sorted[r * columnCount + col];
                                rowCutLengths = rowCutLengths + BillSettings.dollarMarker
                                        + Integer.toString(sorted[r * columnCount + col].length());
                            } else {
                                rowCutValues = rowCutValues + BillSettings.dollarMarker + "0";
                                rowCutLengths = rowCutLengths + BillSettings.dollarMarker
                                        + Integer.toString(config.activeDimensions[col].segmentLength);
                            }
                        }
                        String cutLengthParam = rowCutLengths.substring(BillSettings.dollarMarker.length());
                        String cutValueText = rowCutValues.substring(BillSettings.dollarMarker.length());
                        String cutValueParam = "&userCutValue=" + URLEncoder.encode(cutValueText, "UTF-8");
                        for (int col = 0; col < config.activeDimensions.length; col++) {
                            String value = sorted[r * columnCount + col];
                            String text = config.activeDimensions[col].lookupTitle(value);
                            html = html + "\t\t\t\t<td nowrap align=left>" + newLine;
                            // The drill link appends the head dimension's current filterValue and
                            // its length as the last cut entry, so the drilled request keeps the
                            // current head cut.
                            if (!config.activeDimensions[col].segmented
                                    && (value == null || value.length() >= config.activeDimensions[col].segmentLength)
                                    && !config.activeDimensions[col].checkValue(value)) {
                                html = html + "\t\t\t\t\t\t<a href=\"" + drillUrl + cutValueParam + BillSettings.dollarMarker
                                        + config.headDimension.filterValue + "&userCutLen=" + cutLengthParam + BillSettings.dollarMarker
                                        + String.valueOf(config.headDimension.filterValue.length()) + "&drillCol="
                                        + Integer.toString(col) + "\">" + text + "</a>" + newLine;
                            } else {
                                html = html + text + newLine;
                            }
                            html = html + "\t\t\t\t</td>" + newLine;
                        }
                        // Row totals sum each metric across the head groups of this row, feeding
                        // the row's total block and its join cells.
                        double[] rowTotals = new double[config.activeMetrics.length];
                        for (int i = 0; i < targetTotals.length; i++) {
                            rowTotals[i] = 0.0;
                        }
                        for (int t = 0; t < config.activeMetrics.length; t++) {
                            for (int h = 0; h < headValues.length / 2; h++) {
                                rowTotals[t] += WebUtil.parseDoubleSafe(sorted[r * columnCount + config.activeDimensions.length
                                        + h * config.activeMetrics.length + t]);
                            }
                        }
                        for (int t = 0; t < config.activeMetrics.length; t++) {
                            DecimalFormat format = new DecimalFormat(config.activeMetrics[t].valueType);
                            html = html + "\t\t\t<td nowrap align=right> " + format.format(rowTotals[t]) + newLine;
                            html = html + "\t\t\t</td>" + newLine;
                        }
                        if (config.validJoinCount > 0) {
                            for (int f = 0; f < config.joins.length; f++) {
                                if (config.joins[f].flag) {
                                    String first = Double.toString(rowTotals[config.joins[f].index]);
                                    String second = Double.toString(rowTotals[config.joins[f].position]);
                                    html = html + "\t\t\t<td nowrap align=right> " + config.joins[f].calculate(first, second)
                                            + newLine;
                                    html = html + "\t\t\t</td>" + newLine;
                                }
                            }
                        }
                        for (int h = 0; h < headValues.length / 2; h++) {
                            for (int t = 0; t < config.activeMetrics.length; t++) {
                                html = html + "\t\t\t\t<td nowrap align=right>" + newLine;
                                DecimalFormat format = new DecimalFormat(config.activeMetrics[t].valueType);
                                String value;
                                // A cell links to the detail list only when it is non-blank, not
                                // "0" and not numerically near zero; the link adds this head
                                // group's code length and code to the row's cut parameters.
                                if (!WebUtil.isBlank(value = sorted[r * columnCount + config.activeDimensions.length + config.activeMetrics.length * h + t])
                                        && !value.equalsIgnoreCase("0")
                                        && !(Math.abs(WebUtil.parseDoubleSafe(value) - 0.0) < 9.999999974752427e-07)) {
                                    html = html + "\t\t\t<a href=\"" + listUrl + "&selecttarget=" + config.activeMetrics[t].id
                                            + "&userCutLen=" + cutLengthParam + BillSettings.dollarMarker
                                            + String.valueOf(headValues[2 * h].length()) + cutValueParam
                                            + BillSettings.dollarMarker + headValues[2 * h] + "\" target=\"_blank\">"
                                            + format.format(WebUtil.parseDoubleSafe(value)) + "</a>" + newLine;
                                } else {
                                    html = html + "&nbsp;";
                                }
                                html = html + "\t\t\t\t</td>" + newLine;
                                // previous is reset from the first head group of every row, so
                                // comparisons never carry over from the row above.
                                if (!WebUtil.isBlank(config.sortTarget)
                                        && config.activeMetrics[t].id.equalsIgnoreCase(config.sortTarget)) {
                                    if (h == 0) {
                                        previous = WebUtil.parseDoubleSafe(value);
                                    } else {
                                        double current = WebUtil.parseDoubleSafe(value);
                                        if (config.sortSecondary.equalsIgnoreCase("1")) {
                                            html = html + "\t\t\t<td nowrap align=right> ";
                                            if (!(Math.abs(previous - 0.0) < 9.999999974752427e-07)
                                                    && !(Math.abs(current - 0.0) < 9.999999974752427e-07)) {
                                                html = html + format.format(current - previous) + newLine;
                                            } else {
                                                html = html + "&nbsp;";
                                            }
                                            html = html + "\t\t\t</td>" + newLine;
                                        }
                                        if (config.sortTertiary.equalsIgnoreCase("1")) {
                                            html = html + "\t\t\t<td nowrap align=right> ";
                                            if (!(Math.abs(previous - 0.0) < 9.999999974752427e-07)
                                                    && !(Math.abs(current - 0.0) < 9.999999974752427e-07)) {
                                                DecimalFormat percentFormat = new DecimalFormat(BillSettings.zeroAmount);
                                                html = html + percentFormat.format((current - previous) / previous * 100.0)
                                                        + newLine;
                                            } else {
                                                html = html + "&nbsp;";
                                            }
                                            html = html + "\t\t\t</td>" + newLine;
                                        }
                                        previous = current;
                                    }
                                }
                            }
                            // Each head group's join cells use the raw metric strings at the
                            // join's index and position within that group.
                            if (config.validJoinCount > 0) {
                                for (int f = 0; f < config.joins.length; f++) {
                                    if (config.joins[f].flag) {
                                        String first = sorted[r * columnCount + config.activeDimensions.length
                                                + config.activeMetrics.length * h + config.joins[f].index];
                                        String second = sorted[r * columnCount + config.activeDimensions.length
                                                + config.activeMetrics.length * h + config.joins[f].position];
                                        html = html + "\t\t\t<td nowrap align=right> "
                                                + config.joins[f].calculate(first, second) + newLine;
                                        html = html + "\t\t\t</td>" + newLine;
                                    }
                                }
                            }
                        }
                        html = html + "\t\t\t</tr>" + newLine;
                    }
                }
                html = html + "    \t</table>" + newLine;
                html = html + "     </td>" + newLine;
                html = html + "</tr>" + newLine;
                return html + "</table>" + newLine;
            }
            // Message text returned when no targets are selected in the cross layout.
            return "\u6ca1\u6709\u7edf\u8ba1\u9879\u76ee";
        }
        return "\u6ca1\u6709\u5de6\u4fa7\u7684\u5206\u7c7b";
    }

    public static void ensureCountItemsLoaded() throws Exception {
        // The cache is loaded only while empty; once load leaves any items, later calls return at
        // once.
        if (CountItemCache.items.size() > 0) {
            return;
        }
        CountItemCache.load();
    }

    /**
     * 生成统计页面上方的工具栏、高级查询区及脚本。
     */
    private static String buildToolbar(CountConfig config, ListModel listModel, HttpServletRequest request) throws Exception {
        String html = "";
        String newLine = "\r\n";
        // The toolbar table starts with the list model's hidden inputs so the form carries the
        // list's own parameters.
        html = html + "<table width=\"100%\" border=\"1\">" + newLine;
        html = html + listModel.buildHiddenInputs();
        html = html + "  <tr>" + newLine;
        html = html + "    <td width=\"100%\" > ";
        html = html + "<ul  id=\"count_keyword_search\">";
        // The hidden result_type input defaults to "0", the value buildCountResult treats as a
        // table request.
        html = html
                + "<li>&nbsp;\u9009\u62e9\u8f93\u51fa\u6837\u5f0f\uff1a<span id=\"_result_type_title\" onmouseover=\"javascript:_result_type_select.style.visibility='visible';\" onmouseout=\"javascript:_result_type_select.style.visibility='hidden';\" ><img src='chart_img/chart_07.gif' width='30' height='30'/></span><span>&nbsp;&nbsp;&nbsp;&nbsp;</span><input type=\"hidden\" id=\"result_type\" name=\"result_type\" value=\"0\"></li>";
        html = html + " <li><input type='button' onclick='showAdvance()' value=\u9ad8\u7ea7></li>" + newLine;
        html = html
                + " <li><input type='button' onclick='showUserSelectItem()' value=\u7edf\u8ba1\u9879\u76ee\u8bbe\u7f6e></li>"
                + newLine;
        // The export button sends modul_id plus the current query string, escaped by
        // escapeQueryString, so the export page receives the same selection parameters as this
        // page.
        String modulId = request.getParameter("modul_id");
        html = html
                + " <li><input type='button' onclick='javascript:location.href=\"count_export_execel.jsp?modul_id="
                + encodeParam(modulId) + "&" + escapeQueryString(request.getQueryString())
                + "\"' value=\u5bfc\u51faEXCEL></li>" + newLine;
        html = html + "&nbsp;&nbsp;" + FilterScheme.buildSchemeSelect(listModel);
        html = html + "</ul>";
        html = html + " </td>" + newLine;
        html = html + "  </tr>" + newLine;
        html = html + "</table>" + newLine;
        // The filter URL is tagged with schemeid listId + "_d" before the hot links are built from
        // it.
        String filterQuery = listModel.buildFilterUrl() + "&schemeid=" + listModel.listId + "_d";
        html = html + FilterScheme.buildHotLinks(listModel, filterQuery);
        html = html + "\r\n";
        // The advanced filter panel starts hidden and holds the filter template's input rows and
        // the submit, add-to-collection and filter-setting buttons.
        html = html + "\r\n<div id=advance style='display:none'>";
        html = html + "\r\n<table class='list_advance_table' border=\"0\" cellspacing=\"0\" cellpadding=\"0\">";
        html = html + listModel.filterTemplate.buildRows(request);
        html = html + "\r\n</table>";
        html = html + "<br>" + "<div align=\"center\">"
                + "<input type=\"button\" onClick=\"formCountSearchsubmit()\" value=\"\u5f00\u59cb\u7edf\u8ba1\"></div>";
        html = html + "<br>" + "<div align=\"center\">"
                + "<input type=\"button\" onClick=\"do_add_to_filter_collection()\" value=\"\u6dfb\u52a0\u5230\u6536\u85cf\u5939\"></div>";
        html = html + "<br>" + "<div align=\"center\">"
                + "<input type=\"button\" onClick=\"do_set_filter_item()\" value=\"\u8bbe\u7f6e\u7b5b\u9009\u9879\u76ee\"></div>";
        // The inline script toggles the advanced panel and the selection panel; opening either
        // hides the other, so at most one is visible.
        html = html + "\r\n<SCRIPT LANGUAGE='JavaScript'>";
        html = html + "\r\n   <!--\r\n";
        html = html + " \r\nfunction showAdvance() { ";
        html = html + " \r\n             if(advance.style.display==\"\"){";
        html = html + " \r\n                  advance.style.display=\"none\";";
        html = html + " \r\n             }";
        html = html + " \r\n             else{";
        html = html + " \r\n                  advance.style.display=\"\";";
        html = html + " \r\n                  _user_select_item_area.style.display=\"none\";";
        html = html + " \r\n             }";
        html = html + " \r\n}";
        html = html + " \r\nfunction showUserSelectItem() { ";
        html = html + " \r\n             if(_user_select_item_area.style.display==\"\"){";
        html = html + " \r\n                  _user_select_item_area.style.display=\"none\";";
        html = html + " \r\n             }";
        html = html + " \r\n             else{";
        html = html + " \r\n                  _user_select_item_area.style.display=\"\";";
        html = html + " \r\n                  advance.style.display=\"none\";";
        html = html + " \r\n             }";
        html = html + " \r\n}";
        // buildSelectHtml's output lands inside the script block, before it is closed.
        html = html + listModel.filterTemplate.buildSelectHtml(modulId, request);
        html = html + "\r\n    //-->";
        html = html + "\r\n</SCRIPT>";
        html = html + "</td>" + newLine;
        html = html + "  </tr>" + newLine;
        html = html + "</table>" + newLine;
        html = html + "\r\n</div>";
        // The selection area built by buildSelectArea starts hidden and is shown by
        // showUserSelectItem.
        html = html + newLine + "<div id='_user_select_item_area' style='display:none' >";
        html = html + buildSelectArea(config) + newLine;
        return html + newLine + "</div>";
    }

    /**
     * 按排序统计项目对结果行排序，并只保留前 limitNum 行。
     */
    private static String[] applyLimit(String[] rows, CountConfig config) throws Exception {
        // A null row set, e.g. when querySimpleRows could not build its query, is turned into an
        // exception here.
        if (rows == null) {
            throw new Exception();
        }
        // Without a limit target, or when the target is not among the active metrics, rows keep
        // query order and are not capped.
        if (WebUtil.isBlank(config.chartGroup)) {
            return rows;
        }
        int limitIndex = -1;
        for (int t = 0; t < config.activeMetrics.length; t++) {
            if (config.activeMetrics[t].id.equalsIgnoreCase(config.chartGroup)) {
                limitIndex = t;
                break;
            }
        }
        // limitIndex is the metric's position among the active metrics; its cell sits at
        // activeDimensions.length + limitIndex in each row.
        if (limitIndex < 0) {
            return rows;
        }
        int columnCount = config.activeDimensions.length + config.activeMetrics.length;
        ArrayList<String[]> list = new ArrayList<>();
        // Insertion sort: each row goes before the first existing row that ranksBefore places
        // after it; descending values 5, 9, 7 build [5], [9,5], then [9,7,5]. Equal values keep
        // arrival order when descending.
        for (int r = 0; r < rows.length / columnCount; r++) {
            String[] row = new String[columnCount];
            for (int col = 0; col < columnCount; col++) {
                row[col] = rows[r * columnCount + col];
            }
            double value = WebUtil.parseDoubleSafe(row[config.activeDimensions.length + limitIndex]);
            int position = list.size();
            for (int i = 0; i < list.size(); i++) {
                double existing = WebUtil.parseDoubleSafe(list.get(i)[config.activeDimensions.length + limitIndex]);
                if (ranksBefore(existing, value, config)) {
                    position = i;
                    break;
                }
            }
            list.add(position, row);
        }
        int count;
        // topCount is capped at the number of rows; a topCount of 0 returns an empty array.
        if ((count = config.topCount) > list.size()) {
            count = list.size();
        }
        String[] limited = new String[count * columnCount];
        for (int r = 0; r < count; r++) {
            String[] row = list.get(r);
            for (int col = 0; col < columnCount; col++) {
                limited[r * columnCount + col] = row[col];
            }
        }
        return limited;
    }

    /** limitSeq 为 "0" 时按降序，否则按升序。 */
    private static boolean ranksBefore(double existing, double value, CountConfig config) {
        // Descending ("0"): the new value goes first only when strictly larger, so ties stay
        // behind earlier rows.
        if (config.sortOrder.equalsIgnoreCase("0")) {
            if (value > existing) {
                return true;
            }
            return false;
        }
        // Ascending: the new value goes first when it is smaller or equal, so among equal values
        // the later row comes first.
        if (value > existing) {
            return false;
        }
        return true;
    }

    private static String[] querySimpleRows(String userCondition, CountConfig config, ListModel listModel,
            HttpServletRequest request) throws Exception {
        String[] sqlParts;
        // Only a four-part result is used; anything else yields null, which applyLimit turns into
        // an exception.
        if ((sqlParts = config.buildTopQueryPartsChecked()) != null && sqlParts.length == 4) {
            String fromClause = TableDefinition.buildJoinCondition(listModel.listModul, listModel.tableNames);
            // Part [0] is the select list; the from clause built from the list's table joins is
            // appended to it.
            sqlParts[0] = sqlParts[0] + " from " + fromClause + "  ";
            if (!WebUtil.isBlank(userCondition)) {
                sqlParts[1] = sqlParts[1] + " and " + userCondition;
            }
            sqlParts[1] = sqlParts[1] + " and " + PermissionCheck.buildDataFilterForRequest(config.qxBmCols, config.qxRyCols,
                    config.headGroups, config.leftGroups, request, listModel.tableNames[0]);
            sqlParts[1] = sqlParts[1] + " and " + PermissionHelper.getRelationCondition(listModel.tableNames[0], request);
            // The query is the concatenation of the four parts in order, with the user, permission
            // and relation conditions already and-ed into part [1].
            String sql = sqlParts[0] + sqlParts[1] + sqlParts[2] + sqlParts[3];
            return SqlQuery.queryRows(sql);
        }
        return null;
    }

    /**
     * 生成统计项目、左侧分类、分段定义、排序与对比的选择区域。
     */
    private static String buildSelectArea(CountConfig config) throws Exception {
        String html = "";
        String newLine = "\r\n";
        // The selection form is empty when the cache flag is off.
        if (!PermissionCheck.cacheEnabled) {
            return "";
        }
        html = html
                + "      <table width=\"100%\" class='list_advance_table' border=\"0\" cellspacing=\"0\" cellpadding=\"0\">"
                + newLine;
        html = html + "        <tr >" + newLine;
        html = html
                + "          <td  colspan=5  class='count_search_target_title_td'  align=\"center\" ><input type=\"button\" value=\"\u5f00\u59cb\u7edf\u8ba1\" name=\"B1\" onClick=\"formCountSearchsubmit()\"></td>"
                + newLine;
        html = html + "        </tr>" + newLine;
        html = html + "        <tr>" + newLine;
        html = html + "          <td><table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\">" + newLine;
        html = html + "              <tr>" + newLine;
        html = html + "\t\t\t\t<td colspan=5    class='count_search_target_td'>" + newLine;
        html = html
                + "\t\t\t\t  <div align=\"center\"> &nbsp;&nbsp;&nbsp;&nbsp;\u9009\u62e9\u8868\u5934\u5206\u7c7b\uff1a"
                + newLine;
        // The field names in this form (selectheadgroup, selecttarget, selectleftgroup, the gmopt
        // fields, selectlimitTarget, selectlimitSeq, limitNum, selectCompareTarget and the two
        // checkboxes) are the parameters buildCountResult reads on submit.
        html = html + "                      <select name=\"selectheadgroup\">" + newLine;
        html = html + config.buildDimensionOptions();
        html = html + "                      </select>" + newLine;
        html = html + "                  </div>" + newLine;
        html = html + "\t\t\t\t</td>" + newLine;
        html = html + "              </tr>" + newLine;
        // The move buttons call selectedListItemMove on form1's selecttarget list with 0 for up
        // and 1 for down.
        String targetUpCell = newLine + "<td align=center  class='list_advance_select_title_td'>" + newLine
                + "<input type=\"button\" value=\"  \u4e0a\u79fb  \" name=\"up\" "
                + "onClick=\"selectedListItemMove(form1.selecttarget,0)\">" + newLine + "</td>";
        String targetDownCell = newLine + "<td align=center  class='list_advance_select_title_td'>" + newLine
                + "<input type=\"button\" value=\"  \u4e0b\u79fb  \" name=\"down\" "
                + "onClick=\"selectedListItemMove(form1.selecttarget,1)\">" + newLine + "</td>";
        html = html + "<tr>" + newLine;
        html = html
                + "    <td align=center  class='count_search_target_td'>\u5907\u9009\u62e9\u7edf\u8ba1\u9879\u76ee</td>"
                + newLine;
        html = html + "    <td align=right  class='count_search_target_td'>&nbsp;</td>" + newLine;
        html = html
                + "    <td align=center  class='count_search_target_td'>\u5df2\u9009\u62e9\u7edf\u8ba1\u9879\u76ee</td>"
                + newLine;
        html = html + "    <td align=right  class='count_search_target_td'>&nbsp;</td>" + newLine;
        html = html + " </tr>" + newLine;
        html = html + "  <tr>" + newLine;
        html = html + "<td rowspan=\"2\" align=right  class='count_search_target_td'>" + newLine;
        html = html + "<select name=\"nonselecttarget\" size=\"6\"  multiple style=width:200px>" + newLine;
        // buildMetricOptions returns two option lists: [0] fills the available list and [1] the
        // selected list.
        String[] targetOptions = config.buildMetricOptions();
        html = html + targetOptions[0];
        html = html + "</select>" + newLine;
        html = html + "</td>" + newLine;
        html = html + "<td align=center  class='count_search_target_td'>" + newLine;
        html = html
                + "<input type=\"button\" value=\"  -->  \" name=\"add\" onClick=\"copySelectedListItem(form1.nonselecttarget,form1.selecttarget)\">"
                + newLine;
        html = html + "</td>" + newLine;
        html = html + "<td rowspan=\"2\" align=left  class='count_search_target_td'>" + newLine;
        html = html + "<select name=\"selecttarget\" size=\"6\"  multiple style=width:200px>" + newLine;
        html = html + targetOptions[1];
        html = html + "</select>" + newLine;
        html = html + "</td>" + newLine;
        html = html + targetUpCell + newLine;
        html = html + "  </tr>" + newLine;
        html = html + "<tr>" + newLine;
        html = html + "<td align=center  class='count_search_target_td'>" + newLine;
        html = html
                + "<input type=\"button\" value=\"  <--  \" name=\"del\" onClick=\"copySelectedListItem(form1.selecttarget,form1.nonselecttarget)\">"
                + newLine;
        html = html + "</td>" + newLine;
        html = html + targetDownCell + "</td>";
        html = html + "</tr>" + newLine;
        html = html + "" + newLine;
        html = html + "" + newLine;
        String leftUpCell = newLine + "<td align=center  class='list_advance_select_title_td'>" + newLine
                + "<input type=\"button\" value=\"  \u4e0a\u79fb  \" name=\"up\" "
                + "onClick=\"selectedListItemMove(form1.selectleftgroup,0)\">" + newLine + "</td>";
        String leftDownCell = newLine + "<td align=center  class='list_advance_select_title_td'>" + newLine
                + "<input type=\"button\" value=\"  \u4e0b\u79fb  \" name=\"down\" "
                + "onClick=\"selectedListItemMove(form1.selectleftgroup,1)\">" + newLine + "</td>";
        html = html + "<tr>" + newLine;
        html = html
                + "    <td align=center  class='count_search_target_td'>\u5907\u9009\u62e9\u5de6\u4fa7\u5206\u7c7b</td>"
                + newLine;
        html = html + "    <td align=right  class='count_search_target_td'>&nbsp;</td>" + newLine;
        html = html
                + "    <td align=center  class='count_search_target_td'>\u5df2\u9009\u62e9\u5de6\u4fa7\u5206\u7c7b</td>"
                + newLine;
        html = html + "    <td align=right  class='count_search_target_td'>&nbsp;</td>" + newLine;
        html = html + " </tr>" + newLine;
        html = html + "  <tr>" + newLine;
        html = html + "<td rowspan=\"2\" align=right  class='count_search_target_td'>" + newLine;
        html = html + "<select name=\"nonselectleftgroup\" size=\"6\"  multiple style=width:200px>" + newLine;
        String[] leftGroupOptions = config.buildLeftGroupOptions();
        html = html + leftGroupOptions[0];
        html = html + "</select>" + newLine;
        html = html + "</td>" + newLine;
        html = html + "<td align=center  class='count_search_target_td'>" + newLine;
        html = html
                + "<input type=\"button\" value=\"  -->  \" name=\"add\" onClick=\"copySelectedListItem(form1.nonselectleftgroup,form1.selectleftgroup)\">"
                + newLine;
        html = html + "</td>" + newLine;
        html = html + "<td rowspan=\"2\" align=left  class='count_search_target_td'>" + newLine;
        html = html + "<select name=\"selectleftgroup\" size=\"6\"  multiple style=width:200px>" + newLine;
        html = html + leftGroupOptions[1];
        html = html + "</select>" + newLine;
        html = html + "</td>" + newLine;
        html = html + leftUpCell + newLine;
        html = html + "  </tr>" + newLine;
        html = html + "<tr>" + newLine;
        html = html + "<td align=center  class='count_search_target_td'>" + newLine;
        html = html
                + "<input type=\"button\" value=\"  <--  \" name=\"del\" onClick=\"copySelectedListItem(form1.selectleftgroup,form1.nonselectleftgroup)\">"
                + newLine;
        html = html + "</td>" + newLine;
        html = html + leftDownCell + "</td>";
        html = html + "</tr>" + newLine;
        // Only gmopt dimensions get a segment definition field, named by the dimension id and
        // prefilled with its escaped scaleDefine.
        for (int i = 0; i < config.dimensions.length; i++) {
            if (config.dimensions[i].optionType.equalsIgnoreCase("gmopt")) {
                html = html + "<tr>" + newLine;
                html = html + "    <td align=right  class='count_search_target_td'>" + config.dimensions[i].groupTitle
                        + "\u5206\u6bb5\u5b9a\u4e49\uff1a</td>" + newLine;
                html = html + "    <td align=left  class='count_search_target_td' colspan=2 ><input name='"
                        + config.dimensions[i].id + "'  type='text'   value='"
                        + escapeAttribute(config.dimensions[i].scaleDefine) + "'>" + "</td>" + newLine;
                html = html + " </tr>" + newLine;
            }
        }
        html = html + "<tr>" + newLine;
        html = html
                + "    <td align=right  class='count_search_target_td'>\u6392\u5e8f\u7edf\u8ba1\u9879\u76ee\uff1a</td>"
                + newLine;
        html = html + "    <td align=left  class='count_search_target_td' colspan=3 >";
        html = html + "    <select name=\"selectlimitTarget\">" + newLine;
        html = html + config.buildChartGroupOptions();
        html = html + "  </select>" + newLine;
        html = html + "   \u663e\u793a <select name=\"selectlimitSeq\">" + newLine;
        html = html + config.buildSortOptions();
        html = html + "  </select>" + newLine;
        // limitNum is prefilled with the current topCount; buildCountResult only accepts numeric
        // text back.
        html = html + "<input name='limitNum'  type='text'   value='" + Integer.toString(config.topCount)
                + "'>\u6761 (\u4e0d\u5305\u542b\u5934\u90e8\u5206\u7c7b\u751f\u6548)";
        html = html + "</td>" + newLine;
        html = html + " </tr>" + newLine;
        html = html + "<tr>" + newLine;
        html = html
                + "    <td align=right  class='count_search_target_td'>\u5bf9\u6bd4\u7edf\u8ba1\u9879\u76ee\uff1a</td>"
                + newLine;
        html = html + "    <td align=left  class='count_search_target_td' colspan=3 >";
        html = html + "    <select name=\"selectCompareTarget\">" + newLine;
        html = html + config.buildSortTargetOptions();
        html = html + "  </select>" + newLine;
        // The checkboxes reflect the current flags; on submit only their presence matters, mapping
        // to "1" or "0".
        if (config.sortSecondary.equalsIgnoreCase("1")) {
            html = html
                    + "<input name=\"compareSfIncreaseNum\" type=\"checkbox\" id=\"cb1\" value=\"compareSfIncreaseNum\" checked> \u589e\u91cf";
        } else {
            html = html
                    + "<input name=\"compareSfIncreaseNum\" type=\"checkbox\" id=\"cb1\" value=\"compareSfIncreaseNum\" > \u589e\u91cf";
        }
        if (config.sortTertiary.equalsIgnoreCase("1")) {
            html = html
                    + "<input name=\"compareSfIncreasePersent\" type=\"checkbox\" id=\"cb2\" value=\"compareSfIncreasePersent\" checked> \u589e\u957f\u7387";
        } else {
            html = html
                    + "<input name=\"compareSfIncreasePersent\" type=\"checkbox\" id=\"cb2\" value=\"compareSfIncreasePersent\" > \u589e\u957f\u7387";
        }
        html = html + "(\u5305\u542b\u5934\u90e8\u5206\u7c7b\u751f\u6548)</td>" + newLine;
        html = html + " </tr>" + newLine;
        html = html + "          </table></td>" + newLine;
        html = html + "        </tr>" + newLine;
        return html + "      </table>" + newLine;
    }

    /**
     * 生成统计项目默认设置区域（统计项目与左侧分类的选择）。
     */
    public static String buildDefaultSettingArea(CountConfig config) throws Exception {
        // Builds the same head, target and left-group selectors as buildSelectArea with identical
        // field names, but without the submit button, segment, limit and compare rows and without
        // the cache-flag check.
        String html = "";
        String newLine = "\r\n";
        html = html
                + "      <table width=\"100%\" class='list_advance_table' border=\"0\" cellspacing=\"0\" cellpadding=\"0\">"
                + newLine;
        html = html + "        <tr >" + newLine;
        html = html
                + "          <td  colspan=5  class='count_search_target_title_td'  align=\"center\" >\u9879\u76ee\u7edf\u8ba1\u9ed8\u8ba4\u8bbe\u7f6e</td>"
                + newLine;
        html = html + "        </tr>" + newLine;
        html = html + "        <tr>" + newLine;
        html = html + "          <td><table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\">" + newLine;
        html = html + "              <tr>" + newLine;
        html = html + "\t\t\t\t<td colspan=5    class='count_search_target_td'>" + newLine;
        html = html
                + "\t\t\t\t  <div align=\"center\"> &nbsp;&nbsp;&nbsp;&nbsp;\u9009\u62e9\u8868\u5934\u5206\u7c7b\uff1a"
                + newLine;
        html = html + "                      <select name=\"selectheadgroup\">" + newLine;
        html = html + config.buildDimensionOptions();
        html = html + "                      </select>" + newLine;
        html = html + "                  </div>" + newLine;
        html = html + "\t\t\t\t</td>" + newLine;
        html = html + "              </tr>" + newLine;
        String targetUpCell = newLine + "<td align=center  class='list_advance_select_title_td'>" + newLine
                + "<input type=\"button\" value=\"  \u4e0a\u79fb  \" name=\"up\" "
                + "onClick=\"selectedListItemMove(form1.selecttarget,0)\">" + newLine + "</td>";
        String targetDownCell = newLine + "<td align=center  class='list_advance_select_title_td'>" + newLine
                + "<input type=\"button\" value=\"  \u4e0b\u79fb  \" name=\"down\" "
                + "onClick=\"selectedListItemMove(form1.selecttarget,1)\">" + newLine + "</td>";
        html = html + "<tr>" + newLine;
        html = html
                + "    <td align=center  class='count_search_target_td'>\u5907\u9009\u62e9\u7edf\u8ba1\u9879\u76ee</td>"
                + newLine;
        html = html + "    <td align=right  class='count_search_target_td'>&nbsp;</td>" + newLine;
        html = html
                + "    <td align=center  class='count_search_target_td'>\u5df2\u9009\u62e9\u7edf\u8ba1\u9879\u76ee</td>"
                + newLine;
        html = html + "    <td align=right  class='count_search_target_td'>&nbsp;</td>" + newLine;
        html = html + " </tr>" + newLine;
        html = html + "  <tr>" + newLine;
        html = html + "<td rowspan=\"2\" align=right  class='count_search_target_td'>" + newLine;
        html = html + "<select name=\"nonselecttarget\" size=\"6\"  multiple style=width:200px>" + newLine;
        String[] targetOptions = config.buildMetricOptions();
        html = html + targetOptions[0];
        html = html + "</select>" + newLine;
        html = html + "</td>" + newLine;
        html = html + "<td align=center  class='count_search_target_td'>" + newLine;
        html = html
                + "<input type=\"button\" value=\"  -->  \" name=\"add\" onClick=\"copySelectedListItem(form1.nonselecttarget,form1.selecttarget)\">"
                + newLine;
        html = html + "</td>" + newLine;
        html = html + "<td rowspan=\"2\" align=left  class='count_search_target_td'>" + newLine;
        html = html + "<select name=\"selecttarget\" size=\"6\"  multiple style=width:200px>" + newLine;
        html = html + targetOptions[1];
        html = html + "</select>" + newLine;
        html = html + "</td>" + newLine;
        html = html + targetUpCell + newLine;
        html = html + "  </tr>" + newLine;
        html = html + "<tr>" + newLine;
        html = html + "<td align=center  class='count_search_target_td'>" + newLine;
        html = html
                + "<input type=\"button\" value=\"  <--  \" name=\"del\" onClick=\"copySelectedListItem(form1.selecttarget,form1.nonselecttarget)\">"
                + newLine;
        html = html + "</td>" + newLine;
        html = html + targetDownCell + "</td>";
        html = html + "</tr>" + newLine;
        html = html + "" + newLine;
        html = html + "" + newLine;
        String leftUpCell = newLine + "<td align=center  class='list_advance_select_title_td'>" + newLine
                + "<input type=\"button\" value=\"  \u4e0a\u79fb  \" name=\"up\" "
                + "onClick=\"selectedListItemMove(form1.selectleftgroup,0)\">" + newLine + "</td>";
        String leftDownCell = newLine + "<td align=center  class='list_advance_select_title_td'>" + newLine
                + "<input type=\"button\" value=\"  \u4e0b\u79fb  \" name=\"down\" "
                + "onClick=\"selectedListItemMove(form1.selectleftgroup,1)\">" + newLine + "</td>";
        html = html + "<tr>" + newLine;
        html = html
                + "    <td align=center  class='count_search_target_td'>\u5907\u9009\u62e9\u5de6\u4fa7\u5206\u7c7b</td>"
                + newLine;
        html = html + "    <td align=right  class='count_search_target_td'>&nbsp;</td>" + newLine;
        html = html
                + "    <td align=center  class='count_search_target_td'>\u5df2\u9009\u62e9\u5de6\u4fa7\u5206\u7c7b</td>"
                + newLine;
        html = html + "    <td align=right  class='count_search_target_td'>&nbsp;</td>" + newLine;
        html = html + " </tr>" + newLine;
        html = html + "  <tr>" + newLine;
        html = html + "<td rowspan=\"2\" align=right  class='count_search_target_td'>" + newLine;
        html = html + "<select name=\"nonselectleftgroup\" size=\"6\"  multiple style=width:200px>" + newLine;
        String[] leftGroupOptions = config.buildLeftGroupOptions();
        html = html + leftGroupOptions[0];
        html = html + "</select>" + newLine;
        html = html + "</td>" + newLine;
        html = html + "<td align=center  class='count_search_target_td'>" + newLine;
        html = html
                + "<input type=\"button\" value=\"  -->  \" name=\"add\" onClick=\"copySelectedListItem(form1.nonselectleftgroup,form1.selectleftgroup)\">"
                + newLine;
        html = html + "</td>" + newLine;
        html = html + "<td rowspan=\"2\" align=left  class='count_search_target_td'>" + newLine;
        html = html + "<select name=\"selectleftgroup\" size=\"6\"  multiple style=width:200px>" + newLine;
        html = html + leftGroupOptions[1];
        html = html + "</select>" + newLine;
        html = html + "</td>" + newLine;
        html = html + leftUpCell + newLine;
        html = html + "  </tr>" + newLine;
        html = html + "<tr>" + newLine;
        html = html + "<td align=center  class='count_search_target_td'>" + newLine;
        html = html
                + "<input type=\"button\" value=\"  <--  \" name=\"del\" onClick=\"copySelectedListItem(form1.selectleftgroup,form1.nonselectleftgroup)\">"
                + newLine;
        html = html + "</td>" + newLine;
        html = html + leftDownCell + "</td>";
        html = html + "</tr>" + newLine;
        html = html + "          </table></td>" + newLine;
        html = html + "        </tr>" + newLine;
        return html + "      </table>" + newLine;
    }

    /**
     * 查找展示该统计对应单据的模块 id。
     */
    public static String findDisplayModulId(HttpServletRequest request) throws Exception {
        // The module name is read before the cache-flag check, but the config is only fetched when
        // the flag is on.
        String countTreeId = ModuleCache.getModuleName(request);
        if (!PermissionCheck.cacheEnabled) {
            return "";
        }
        CountConfig config = CountCache.get(countTreeId, request);
        // Looks up modules whose display_bill_id is the config's list id, excluding ids containing
        // print; the first row wins, or an empty string when none match.
        String sql = "select id from xt_modul where display_bill_id = '" + config.listId + "' and id not like '%print%'";
        String[] ids;
        if ((ids = SqlQuery.queryRows(sql)) != null && ids.length > 0) {
            return ids[0];
        }
        return "";
    }

    /**
     * 根据统计单元格生成明细列表的链接（保存外部筛选条件）。
     */
    public static String buildListLink(HttpServletRequest request) throws Exception {
        // Builds the detail-list link for a clicked cell: it rebuilds the count's where condition
        // from the cut parameters, saves it as an outside filter and returns a URL carrying that
        // filter's id.
        String countTreeId = ModuleCache.getModuleName(request);
        CountConfig config = CountCache.get(countTreeId, request);
        UserLogin userLogin = new UserLogin();
        userLogin.fillFromRow((String[]) request.getSession().getAttribute("userInfo"));
        // The user's saved configuration is always loaded here, regardless of ifDefine, before the
        // request parameters override the head and left groups.
        config.loadUserConfig(userLogin.userId);
        ListModel listModel = ConfigCache.getOrCreate(config.listId);
        String modulId = request.getParameter("modul_id");
        MenuItem module = ModuleCache.getModule(modulId);
        String href = "";
        if (module != null) {
            href = module.hrefUrl;
        }
        listModel.init("", "", href, modulId, request);
        if (config != null && listModel != null) {
            // selectleftgroup arrives marker-joined from the list URL builders and is split the
            // same way as in the drill branch.
            config.selectedHead = request.getParameter("selectheadgroup");
            config.selectedLeft = WebUtil.split(request.getParameter("selectleftgroup"), BillSettings.dollarMarker);
            String userCondition = listModel.filterTemplate.buildWhereClause(userLogin);
            // Starting with 1=1 lets every later condition be appended with a leading and.
            String condition = " 1=1";
            if (!WebUtil.isBlank(userCondition)) {
                condition = condition + " and " + userCondition;
            }
            condition = condition + " and " + PermissionCheck.buildDataFilterForRequest(config.qxBmCols, config.qxRyCols,
                    config.headGroups, config.leftGroups, request, listModel.tableNames[0]);
            if (!WebUtil.isBlank(config.selectedHead)) {
                String cutValue = request.getParameter("userCutValue");
                config.userCutLen = request.getParameter("userCutLen");
                config.userCutValue = cutValue;
                // drillCol is set to 99 before the dimensions load, so in the loop below every
                // index differs from it and each dimension contributes buildWhere(false).
                config.drillCol = 99;
                config.loadConfig();
                // In the cross case the head dimension's condition, driven by the cut values, is
                // added before the left dimensions'.
                condition = condition + " and " + config.headDimension.buildWhere(false);
                for (int i = 0; i < config.activeDimensions.length; i++) {
                    if (i == config.drillCol) {
                        condition = condition + " and " + config.activeDimensions[i].buildWhere(true);
                    } else {
                        condition = condition + " and " + config.activeDimensions[i].buildWhere(false);
                    }
                }
            } else {
                String cutValue = request.getParameter("userCutValue");
                config.userCutLen = request.getParameter("userCutLen");
                config.userCutValue = cutValue;
                config.drillCol = 99;
                config.loadDimensions();
                for (int i = 0; i < config.activeDimensions.length; i++) {
                    if (i == config.drillCol) {
                        condition = condition + " and " + config.activeDimensions[i].buildWhere(true);
                    } else {
                        condition = condition + " and " + config.activeDimensions[i].buildWhere(false);
                    }
                }
            }
            String target;
            // When a target is given, the first metric with that id adds its own filter, if any,
            // to the condition.
            if (!WebUtil.isBlank(target = request.getParameter("selecttarget"))) {
                for (int i = 0; i < config.metrics.length; i++) {
                    if (config.metrics[i].id.equalsIgnoreCase(target)) {
                        if (!WebUtil.isBlank(config.metrics[i].filter)) {
                            condition = condition + " and " + config.metrics[i].filter;
                        }
                        break;
                    }
                }
            }
            // The filter title combines the head values and the list's plain title, wrapped in
            // parentheses when non-blank.
            String title = config.concatHeadValues();
            String description;
            if (!WebUtil.isBlank(description = listModel.plainTitle)) {
                title = title + description;
            }
            if (!WebUtil.isBlank(title)) {
                title = "(" + title + ")";
            }
            // save stores the condition and title and returns the id that the list page receives
            // as outfilterid.
            String filterId = new ListOutFilter(condition, title).save();
            String listModulId = ModuleCache.getDisplayModulId(listModel.listId);
            String url = ModuleCache.getModule(listModulId).hrefUrl;
            return url + "?modul_id=" + listModulId + "&outfilterid=" + filterId;
        }
        throw new LFException("error102");
    }

    /**
     * 将只有左侧分类的统计结果导出为 Excel。
     */
    private static void exportSimpleExcel(String userCondition, CountConfig config, ListModel listModel,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (config.selectedLeft != null && config.activeDimensions.length >= 1) {
            if (config.selectedTargetIds != null && config.selectedTargetIds.length >= 1) {
                // The workbook writes straight to the response stream; it is closed in finally,
                // and any exception is printed and rethrown.
                WritableWorkbook workbook = Workbook.createWorkbook(response.getOutputStream());
                try {
                    WritableFont font = new WritableFont(WritableFont.createFont("\u5b8b\u4f53"), 10);
                    WritableCellFormat format = new WritableCellFormat(font);
                    format.setWrap(false);
                    // One sheet is created; rows 0 and 1 hold the caption and description, row 2
                    // the headers, row 3 the totals and data starts at row 4.
                    WritableSheet sheet = workbook.createSheet("1111", 0);
                    int columnCount = config.activeDimensions.length + config.activeMetrics.length;
                    String caption = config.concatDimensionValues() + config.countTitle;
                    // The caption is merged across columns 0 to columnCount, covering every
                    // dimension and metric column.
                    sheet.mergeCells(0, 0, columnCount, 0);
                    sheet.addCell(new Label(0, 0, caption, format));
                    String description;
                    if (!WebUtil.isBlank(description = listModel.plainTitle)) {
                        sheet.mergeCells(0, 1, columnCount, 1);
                        sheet.addCell(new Label(0, 1, description, format));
                    }
                    for (int i = 0; i < config.activeDimensions.length; i++) {
                        sheet.addCell(new Label(i, 2, config.activeDimensions[i].groupTitle, format));
                    }
                    int groupCount = config.activeDimensions.length;
                    for (int t = 0; t < config.activeMetrics.length; t++) {
                        sheet.addCell(new Label(t + groupCount, 2, config.activeMetrics[t].title, format));
                    }
                    // row starts at 3, the totals row, and is incremented before each data row is
                    // written.
                    int row = 3;
                    int formulaColumn = config.activeMetrics.length + groupCount;
                    if (config.validJoinCount > 0) {
                        for (int f = 0; f < config.joins.length; f++) {
                            if (config.joins[f].flag) {
                                sheet.addCell(new Label(formulaColumn++, 2,
                                        config.joins[f].title, format));
                            }
                        }
                    }
                    String[] rows;
                    if ((rows = applyLimit(querySimpleRows(userCondition, config, listModel, request), config)) != null) {
                        double[] totals = new double[columnCount];
                        for (int i = 0; i < columnCount; i++) {
                            totals[i] = 0.0;
                        }
                        for (int r = 0; r < rows.length / columnCount; r++) {
                            for (int col = config.activeDimensions.length; col < columnCount; col++) {
                                totals[col] += WebUtil.parseDoubleSafe(rows[r * columnCount + col]);
                            }
                        }
                        // The totals row mirrors the HTML: empty cells for all but the last
                        // dimension column, which gets the label, then numeric totals and join
                        // results.
                        for (int i = 0; i < config.activeDimensions.length - 1; i++) {
                            sheet.addCell(new Label(i, 3, "", format));
                        }
                        sheet.addCell(new Label(config.activeDimensions.length - 1, 3, "\u5408\u8ba1", format));
                        int cell = config.activeDimensions.length;
                        for (int col = config.activeDimensions.length; col < columnCount; col++) {
                            sheet.addCell(new jxl.write.Number(cell, 3, totals[col]));
                            cell++;
                        }
                        if (config.validJoinCount > 0) {
                            for (int f = 0; f < config.joins.length; f++) {
                                if (config.joins[f].flag) {
                                    String first = Double.toString(totals[config.activeDimensions.length + config.joins[f].index]);
                                    String second = Double.toString(totals[config.activeDimensions.length + config.joins[f].position]);
                                    sheet.addCell(new jxl.write.Number(cell, 3,
                                            WebUtil.parseDoubleSafe(config.joins[f].calculate(first, second))));
                                    cell++;
                                }
                            }
                        }
                        // Data rows go through the same subtotal and ordering steps as the HTML
                        // table, so the sheet and the page list rows alike.
                        String[] sorted = sortRowsByOptionOrder(appendParentSubtotals(rows, config, columnCount), config,
                                columnCount);
                        for (int r = 0; r < sorted.length / columnCount; r++) {
                            row++;
                            int column = 0;
                            for (int col = 0; col < config.activeDimensions.length; col++) {
                                String value = sorted[r * columnCount + col];
                                String text;
                                if (WebUtil.isBlank(text = config.activeDimensions[col].lookupTitle(value))) {
                                    text = "\u672a\u5f55\u5165";
                                }
                                // Titles may carry &nbsp; indentation meant for HTML;
                                // convertIndent turns it into spaces for the cell.
                                String indented = convertIndent(text);
                                sheet.addCell(new Label(column, row, indented, format));
                                column++;
                            }
                            for (int t = 0; t < config.activeMetrics.length; t++) {
                                String value = sorted[r * columnCount + config.activeDimensions.length + t];
                                sheet.addCell(new jxl.write.Number(column, row, WebUtil.parseDoubleSafe(value)));
                                column++;
                            }
                            if (config.validJoinCount > 0) {
                                for (int f = 0; f < config.joins.length; f++) {
                                    if (config.joins[f].flag) {
                                        String first = sorted[r * columnCount + config.activeDimensions.length
                                                + config.joins[f].index];
                                        String second = sorted[r * columnCount + config.activeDimensions.length
                                                + config.joins[f].position];
                                        sheet.addCell(new jxl.write.Number(column, row,
                                                WebUtil.parseDoubleSafe(config.joins[f].calculate(first, second))));
                                        column++;
                                    }
                                }
                            }
                        }
                    }
                    workbook.write();
                } catch (Exception e) {
                    // The stack trace is printed and the exception rethrown, so the caller still
                    // sees the failure after the workbook is closed.
                    e.printStackTrace();
                    throw e;
                } finally {
                    workbook.close();
                }
            }
        }
    }

    /**
     * 将带表头分类（交叉）的统计结果导出为 Excel。
     */
    private static void exportCrossExcel(String userCondition, CountConfig config, ListModel listModel,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (config.selectedLeft != null && config.activeDimensions.length >= 1) {
            if (config.selectedTargetIds != null && config.selectedTargetIds.length >= 1) {
                if (!PermissionCheck.cacheEnabled) {
                    return;
                }
                // Head values are code/title pairs from getItems here, where the HTML table uses
                // getSelectItems.
                String[] headValues = config.headDimension.getItems();
                int columnCount = config.activeDimensions.length + headValues.length / 2 * config.activeMetrics.length;
                // compareColumns counts the increase and growth-rate columns added after the
                // compare metric in each head group after the first.
                int compareColumns = 0;
                if (!WebUtil.isBlank(config.sortTarget)) {
                    if (config.sortSecondary.equalsIgnoreCase("1")) {
                        compareColumns++;
                    }
                    if (config.sortTertiary.equalsIgnoreCase("1")) {
                        compareColumns++;
                    }
                }
                WritableWorkbook workbook = Workbook.createWorkbook(response.getOutputStream());
                try {
                    WritableFont font = new WritableFont(WritableFont.createFont("\u5b8b\u4f53"), 10);
                    WritableCellFormat format = new WritableCellFormat(font);
                    format.setWrap(false);
                    WritableSheet sheet = workbook.createSheet("1111", 0);
                    String caption = config.concatHeadValues() + config.countTitle;
                    // The caption merge width adds compareColumns for every head group to the data
                    // column count.
                    sheet.mergeCells(0, 0, columnCount + headValues.length / 2 * compareColumns, 0);
                    sheet.addCell(new Label(0, 0, caption, format));
                    String description;
                    if (!WebUtil.isBlank(description = listModel.plainTitle)) {
                        sheet.mergeCells(0, 1, columnCount + headValues.length / 2 * compareColumns, 1);
                        sheet.addCell(new Label(0, 1, description, format));
                    }
                    // Row layout: 2 holds group headers, 3 column titles, 4 the totals and data
                    // starts at 5.
                    int row = 2;
                    int groupCount = config.activeDimensions.length;
                    int totalWidth = config.activeMetrics.length + config.validJoinCount;
                    // The dimension columns of the group header row are merged into one blank
                    // block, and the total block spans all metrics plus flagged joins.
                    sheet.mergeCells(0, 2, config.activeDimensions.length - 1, 2);
                    sheet.mergeCells(groupCount, 2, groupCount + totalWidth - 1, 2);
                    sheet.addCell(new Label(groupCount, 2, "\u5408\u8ba1", format));
                    int headColumn = groupCount + totalWidth;
                    for (int h = 0; h < headValues.length / 2; h++) {
                        // As in the HTML header, only head groups after the first are widened by
                        // compareColumns.
                        if (h == 0) {
                            sheet.mergeCells(headColumn, 2, headColumn + config.activeMetrics.length + config.validJoinCount - 1, 2);
                            sheet.addCell(new Label(headColumn, 2, headValues[h * 2 + 1], format));
                            headColumn += config.activeMetrics.length + config.validJoinCount;
                        } else {
                            sheet.mergeCells(headColumn, 2,
                                    headColumn + config.activeMetrics.length + config.validJoinCount + compareColumns - 1, 2);
                            sheet.addCell(new Label(headColumn, 2, headValues[h * 2 + 1], format));
                            headColumn += config.activeMetrics.length + config.validJoinCount + compareColumns;
                        }
                    }
                    // 未指定表头截取值时追加“未录入”列
                    if (WebUtil.isBlank(config.headDimension.filterValue)) {
                        sheet.mergeCells(headColumn, 2,
                                headColumn + config.activeMetrics.length + config.validJoinCount + compareColumns - 1, 2);
                        sheet.addCell(new Label(headColumn, 2, "\u672a\u5f55\u5165", format));
                        // The head list gains a pair with an empty code and the unrecorded label,
                        // so analyze also returns a column block for rows without a head value.
                        String[] extended = new String[headValues.length + 2];
                        for (int i = 0; i < headValues.length; i++) {
                            extended[i] = headValues[i];
                        }
                        extended[headValues.length] = "";
                        extended[headValues.length + 1] = "\u672a\u5f55\u5165";
                        headValues = extended;
                    }
                    row++;
                    int cell = 0;
                    for (int i = 0; i < config.activeDimensions.length; i++) {
                        sheet.addCell(new Label(cell, 3, config.activeDimensions[i].groupTitle, format));
                        cell++;
                    }
                    for (int t = 0; t < config.activeMetrics.length; t++) {
                        sheet.addCell(new Label(cell, 3, config.activeMetrics[t].title, format));
                        cell++;
                    }
                    if (config.validJoinCount > 0) {
                        for (int f = 0; f < config.joins.length; f++) {
                            if (config.joins[f].flag) {
                                sheet.addCell(new Label(cell, 3, config.joins[f].title, format));
                                cell++;
                            }
                        }
                    }
                    // Column titles follow the same order as the data cells: metrics, comparison
                    // columns after the compare target, then joins, per head group.
                    if (headValues != null && headValues.length > 0) {
                        for (int h = 0; h < headValues.length / 2; h++) {
                            for (int t = 0; t < config.activeMetrics.length; t++) {
                                sheet.addCell(new Label(cell, 3, config.activeMetrics[t].title, format));
                                cell++;
                                if (h != 0 && !WebUtil.isBlank(config.sortTarget)
                                        && config.activeMetrics[t].id.equalsIgnoreCase(config.sortTarget)) {
                                    if (config.sortSecondary.equalsIgnoreCase("1")) {
                                        sheet.addCell(new Label(cell, 3, "\u589e\u91cf", format));
                                        cell++;
                                    }
                                    if (config.sortTertiary.equalsIgnoreCase("1")) {
                                        sheet.addCell(new Label(cell, 3, "\u589e\u957f\u7387\uff08%\uff09", format));
                                        cell++;
                                    }
                                }
                            }
                            if (config.validJoinCount > 0) {
                                for (int f = 0; f < config.joins.length; f++) {
                                    if (config.joins[f].flag) {
                                        sheet.addCell(new Label(cell, 3, config.joins[f].title, format));
                                        cell++;
                                    }
                                }
                            }
                        }
                    }
                    String[] rows;
                    // A null result from analyze ends the export early; the finally block still
                    // closes the workbook.
                    if ((rows = AnalysisBuilder.analyze(headValues, userCondition, config, listModel, request)) == null) {
                        return;
                    }
                    // The data width is recomputed after the possible extra head pair; 2
                    // dimensions, 3 head groups and 2 metrics give 8 before the extension and 10
                    // after.
                    int dataColumnCount = config.activeDimensions.length + headValues.length / 2 * config.activeMetrics.length;
                    double[] totals = new double[dataColumnCount];
                    for (int i = 0; i < dataColumnCount; i++) {
                        totals[i] = 0.0;
                    }
                    for (int r = 0; r < rows.length / dataColumnCount; r++) {
                        for (int col = config.activeDimensions.length; col < dataColumnCount; col++) {
                            totals[col] += WebUtil.parseDoubleSafe(rows[r * dataColumnCount + col]);
                        }
                    }
                    row++;
                    for (int i = 0; i < config.activeDimensions.length - 1; i++) {
                        sheet.addCell(new Label(i, 4, "", format));
                    }
                    sheet.addCell(new Label(config.activeDimensions.length - 1, 4, "\u5408\u8ba1", format));
                    int totalCell = config.activeDimensions.length;
                    double[] targetTotals = new double[config.activeMetrics.length];
                    for (int i = 0; i < targetTotals.length; i++) {
                        targetTotals[i] = 0.0;
                    }
                    for (int t = 0; t < config.activeMetrics.length; t++) {
                        for (int h = 0; h < headValues.length / 2; h++) {
                            targetTotals[t] += totals[config.activeDimensions.length + h * config.activeMetrics.length + t];
                        }
                    }
                    for (int t = 0; t < config.activeMetrics.length; t++) {
                        sheet.addCell(new jxl.write.Number(totalCell, 4, targetTotals[t]));
                        totalCell++;
                    }
                    if (config.validJoinCount > 0) {
                        for (int f = 0; f < config.joins.length; f++) {
                            if (config.joins[f].flag) {
                                String first = Double.toString(targetTotals[config.joins[f].index]);
                                String second = Double.toString(targetTotals[config.joins[f].position]);
                                sheet.addCell(new jxl.write.Number(totalCell, 4,
                                        WebUtil.parseDoubleSafe(config.joins[f].calculate(first, second))));
                                totalCell++;
                            }
                        }
                    }
                    // Comparison values in the totals row follow the HTML rules: a blank cell when
                    // either total is near zero, otherwise the difference or the percentage.
                    double previous = 0.0;
                    for (int h = 0; h < headValues.length / 2; h++) {
                        for (int t = 0; t < config.activeMetrics.length; t++) {
                            sheet.addCell(new jxl.write.Number(totalCell, 4,
                                    totals[config.activeDimensions.length + config.activeMetrics.length * h + t]));
                            totalCell++;
                            if (!WebUtil.isBlank(config.sortTarget)
                                    && config.activeMetrics[t].id.equalsIgnoreCase(config.sortTarget)) {
                                if (h == 0) {
                                    previous = totals[config.activeDimensions.length + config.activeMetrics.length * h + t];
                                } else {
                                    double current = totals[config.activeDimensions.length + config.activeMetrics.length * h + t];
                                    if (config.sortSecondary.equalsIgnoreCase("1")) {
                                        if (!(Math.abs(previous - 0.0) < 9.999999974752427e-07)
                                                && !(Math.abs(current - 0.0) < 9.999999974752427e-07)) {
                                            sheet.addCell(new jxl.write.Number(totalCell, 4, current - previous));
                                            totalCell++;
                                        } else {
                                            sheet.addCell(new Label(totalCell, 4, "", format));
                                            totalCell++;
                                        }
                                    }
                                    if (config.sortTertiary.equalsIgnoreCase("1")) {
                                        if (!(Math.abs(previous - 0.0) < 9.999999974752427e-07)
                                                && !(Math.abs(current - 0.0) < 9.999999974752427e-07)) {
                                            sheet.addCell(new jxl.write.Number(totalCell, 4,
                                                    (current - previous) / previous * 100.0));
                                            totalCell++;
                                        } else {
                                            sheet.addCell(new Label(totalCell, 4, "", format));
                                            totalCell++;
                                        }
                                    }
                                    previous = current;
                                }
                            }
                        }
                        if (config.validJoinCount > 0) {
                            for (int f = 0; f < config.joins.length; f++) {
                                if (config.joins[f].flag) {
                                    String first = Double.toString(totals[config.activeDimensions.length
                                            + config.activeMetrics.length * h + config.joins[f].index]);
                                    String second = Double.toString(totals[config.activeDimensions.length
                                            + config.activeMetrics.length * h + config.joins[f].position]);
                                    sheet.addCell(new jxl.write.Number(totalCell, 4,
                                            WebUtil.parseDoubleSafe(config.joins[f].calculate(first, second))));
                                    totalCell++;
                                }
                            }
                        }
                    }
                    String[] sorted;
                    if ((sorted = sortRowsByOptionOrder(appendParentSubtotals(rows, config, dataColumnCount), config,
                            dataColumnCount)) != null) {
                        for (int r = 0; r < sorted.length / dataColumnCount; r++) {
                            row++;
                            int column = 0;
                            for (int col = 0; col < config.activeDimensions.length; col++) {
                                String value = sorted[r * dataColumnCount + col];
                                String text;
                                if (WebUtil.isBlank(text = config.activeDimensions[col].lookupTitle(value))) {
                                    text = "\u672a\u5f55\u5165";
                                }
                                String indented = convertIndent(text);
                                sheet.addCell(new Label(column, row, indented, format));
                                column++;
                            }
                            double[] rowTotals = new double[config.activeMetrics.length];
                            for (int i = 0; i < targetTotals.length; i++) {
                                rowTotals[i] = 0.0;
                            }
                            for (int t = 0; t < config.activeMetrics.length; t++) {
                                for (int h = 0; h < headValues.length / 2; h++) {
                                    rowTotals[t] += WebUtil.parseDoubleSafe(sorted[r * dataColumnCount + config.activeDimensions.length
                                            + h * config.activeMetrics.length + t]);
                                }
                            }
                            for (int t = 0; t < config.activeMetrics.length; t++) {
                                sheet.addCell(new jxl.write.Number(column, row, rowTotals[t]));
                                column++;
                            }
                            if (config.validJoinCount > 0) {
                                for (int f = 0; f < config.joins.length; f++) {
                                    if (config.joins[f].flag) {
                                        String first = Double.toString(rowTotals[config.joins[f].index]);
                                        String second = Double.toString(rowTotals[config.joins[f].position]);
                                        sheet.addCell(new jxl.write.Number(column, row,
                                                WebUtil.parseDoubleSafe(config.joins[f].calculate(first, second))));
                                        column++;
                                    }
                                }
                            }
                            for (int h = 0; h < headValues.length / 2; h++) {
                                for (int t = 0; t < config.activeMetrics.length; t++) {
                                    String value;
                                    if (!WebUtil.isBlank(value = sorted[r * dataColumnCount + config.activeDimensions.length
                                            + config.activeMetrics.length * h + t])
                                            && !value.equalsIgnoreCase("0")
                                            && !(Math.abs(WebUtil.parseDoubleSafe(value) - 0.0) < 9.999999974752427e-07)) {
                                        sheet.addCell(new jxl.write.Number(column, row, WebUtil.parseDoubleSafe(value)));
                                        column++;
                                    } else {
                                        // Unlike the HTML table, blank or zero metric cells are
                                        // written as the number 0 rather than left empty.
                                        sheet.addCell(new jxl.write.Number(column, row, 0.0));
                                        column++;
                                    }
                                    if (!WebUtil.isBlank(config.sortTarget)
                                            && config.activeMetrics[t].id.equalsIgnoreCase(config.sortTarget)) {
                                        if (h == 0) {
                                            // previous restarts from each row's first head group,
                                            // so comparisons stay within one row.
                                            previous = WebUtil.parseDoubleSafe(value);
                                        } else {
                                            double current = WebUtil.parseDoubleSafe(value);
                                            if (config.sortSecondary.equalsIgnoreCase("1")) {
                                                if (!(Math.abs(previous - 0.0) < 9.999999974752427e-07)
                                                        && !(Math.abs(current - 0.0) < 9.999999974752427e-07)) {
                                                    sheet.addCell(new jxl.write.Number(column, row, current - previous));
                                                    column++;
                                                } else {
                                                    sheet.addCell(new Label(column, row, "", format));
                                                    column++;
                                                }
                                            }
                                            if (config.sortTertiary.equalsIgnoreCase("1")) {
                                                if (!(Math.abs(previous - 0.0) < 9.999999974752427e-07)
                                                        && !(Math.abs(current - 0.0) < 9.999999974752427e-07)) {
                                                    sheet.addCell(new jxl.write.Number(column, row,
                                                            (current - previous) / previous * 100.0));
                                                    column++;
                                                } else {
                                                    sheet.addCell(new Label(column, row, "", format));
                                                    column++;
                                                }
                                            }
                                            previous = current;
                                        }
                                    }
                                }
                                if (config.validJoinCount > 0) {
                                    for (int f = 0; f < config.joins.length; f++) {
                                        if (config.joins[f].flag) {
                                            String first = sorted[r * dataColumnCount + config.activeDimensions.length
                                                    + config.activeMetrics.length * h + config.joins[f].index];
                                            String second = sorted[r * dataColumnCount + config.activeDimensions.length
                                                    + config.activeMetrics.length * h + config.joins[f].position];
                                            sheet.addCell(new jxl.write.Number(column, row,
                                                    WebUtil.parseDoubleSafe(config.joins[f].calculate(first, second))));
                                            column++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    workbook.write();
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                } finally {
                    workbook.close();
                }
            }
        }
    }

    /**
     * 把 &nbsp; 缩进换成每级两个空格的缩进，用于 Excel 单元格。
     */
    private static String convertIndent(String text) {
        // index starts at 1 only so the loop body runs at least once.
        int index = 1;
        int count = 0;
        String result = text;
        // Each find removes the first six characters, the length of &nbsp;, so the markers are
        // expected to lead the text. count also counts the final pass that finds none.
        while (index >= 0) {
            if ((index = result.indexOf("&nbsp;")) >= 0) {
                result = result.substring(6);
            }
            count++;
        }
        // count-1 is the number of markers removed; two spaces are prefixed for each, e.g.
        // &nbsp;&nbsp;A becomes four spaces then A.
        for (int i = 0; i < count - 1; i++) {
            result = "  " + result;
        }
        return result;
    }
}
