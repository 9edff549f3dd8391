/*
 * Loads dictionary definitions from xt_option_source into two static case-insensitive caches and
 * serves their code/title data as flat arrays, HTML option lists, keyword searches, SQL export
 * scripts and code-to-title translations. Value arrays are flat pairs: even index holds the code
 * and the next odd index its title. Each public lookup reloads through loadSourceCache or
 * loadFilteredCache when BillSettings.enabledFlag is not "1", the cache is empty or the id is
 * missing, and then reads the OptionSource back from the cache. Option type "2" marks multi-level
 * dictionaries, whose rows pass through CountTree.buildTree and whose titles get &nbsp;
 * indentation from the code's segment count. Ids "002" and "003" bypass the caches and query xt_yh
 * directly.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.PinyinInitials;
import com.lf.lfbase.util.WebUtil;

/**
 * Static-only holder; the private constructor keeps it from being instantiated, and both caches
 * are shared by every caller.
 */
public final class OptionService {
    // Cache of loaded option sources, keyed by option source id.
    public static LowerCaseMap optionCache = new LowerCaseMap();

    // Cache of option sources loaded with the "enabled" filter part stripped, used to translate codes to titles.
    public static LowerCaseMap filteredCache = new LowerCaseMap();

    private OptionService() {
    }

    /**
     * After this both maps are empty, so the isEmpty test in every load guard is true and the next
     * lookup of any id goes back to the database.
     */
    public static void clearCache() {
        optionCache.clear();
        filteredCache.clear();
    }
    /**
     * Reads the xt_option_source row(s) for the id, builds an OptionSource per row and stores it
     * in optionCache, with its existingValues filled from the dictionary table unless auto upload
     * is disabled; rows whose table has no table type are not cached at all, so lookups for that
     * id reload each time.
     */
    private static void loadSourceCache(String id) throws Exception {
        String sql = "select id,option_name,table_name,value_col_name,titile_col_name,order_col_name,filter,option_type,xtbz,template,sdzd,ifautoupload,if_must_end_node from xt_option_source where id ='" + id + "' ";
        // One buffer is refilled for every row before being handed to loadFromArray.
        String oneRowArr[] = new String[13];
        String rowarr[] = SqlQuery.queryRows(sql);
        // The query returns 13 columns per row in one flat array, so 26 values give two rows; a
        // trailing partial row is not visited.
        for (int i = 0; i < rowarr.length / 13; i++) {
            // Column 0 is the source id, used as the cache key.
            String key = rowarr[i * 13];
            for (int k = 0; k < 13; k++) {
                oneRowArr[k] = rowarr[i * 13 + k];
            }
            // 装载 option_source 表的一行数据到 OptionSource 类
            OptionSource optionSource = new OptionSource();
            optionSource.loadFromArray(oneRowArr);

            // A multi-level dictionary needs at least two template entries for CountTree to split
            // codes into levels; a one-entry template such as ["2"] fails here before anything is
            // cached.
            if (optionSource.optionType.equalsIgnoreCase("2") //多级字典
                    && (optionSource.template == null || optionSource.template.length < 2)) {
                throw new Exception("<" + optionSource.optionName + ">字典为多级字典但其模板<" + WebUtil.joinWithPrefix(optionSource.template, ",") + ">不是多级！");
            }
            // Such sources are cached without values; getOptionSource, getOptionCopy and
            // translateCodes fill existingValues through queryAll when they read them.
            if (optionSource.isAutoUploadDisabled()) {
                optionCache.putIgnoreCase(key, optionSource);
                continue;
            }
            // Skipped sources never reach the cache, so the getIgnoreCase == null guard triggers a
            // reload on every later call for this id.
            if (WebUtil.isBlank(TableMetaUtil.getTableType(optionSource.tableName))) {
                continue;
            }
            // Builds "select value, title from table", then appends "where filter" and "order by
            // column" only when those settings are non-empty.
            String recSql = "select " + optionSource.valueColName + ", " + optionSource.titleColName + " from " + optionSource.tableName;
            if (optionSource.filter != null && optionSource.filter.length() > 0) {
                recSql = recSql + " where " + optionSource.filter;
            }
            if (optionSource.orderColName != null && optionSource.orderColName.length() > 0) {
                recSql = recSql + " order by " + optionSource.orderColName;
            }
            //多级字典
            String[] records = SqlQuery.queryRows(recSql);
            // For multi-level dictionaries the flat result is rebuilt into tree order by CountTree
            // using the template.
            if (optionSource.optionType.equalsIgnoreCase("2")) {
                CountTree cache = new CountTree();
                records = cache.buildTree(records, optionSource.template);
            }
            // Copies the records into existingValues, turning blank entries into empty strings so
            // later length and comparison calls get a real string.
            optionSource.existingValues = new String[records.length];
            for (int j = 0; j < records.length; j++) {
                if (WebUtil.isBlank(records[j])) {
                    optionSource.existingValues[j] = "";
                } else {
                    optionSource.existingValues[j] = records[j];
                }
            }
            optionCache.putIgnoreCase(key, optionSource);
        }
        // Runs even when the query returned no rows: a default OptionSource from resetToDefaults
        // is stored under its own optionId after every load.
        OptionSource cache = new OptionSource();
        cache.resetToDefaults();
        String _optionId = cache.optionId;
        optionCache.putIgnoreCase(_optionId, cache);
    }
    /**
     * Builds a replayable SQL script, one statement per CRLF-terminated line: delete and insert
     * for the xt_option_group row, delete and inserts for all codes of the group, then the
     * source's own toSqlScript. The group name comes from view_user_code by the request's id
     * parameter; missing group or source rows throw.
     */
    public static String exportOptions(HttpServletRequest request) throws Exception {
        String header = "";
        String changeRow = "\r\n";

        String code_group_id = request.getParameter("id");
        // When the parameter is absent, string concatenation puts the text null into the queries
        // below.
        String groupIdLiteral = code_group_id == null ? null : WebUtil.escapeSqlQuote(code_group_id);
        String sql_for_code = "select group_name from view_user_code where id = '" + groupIdLiteral + "'";
        String rowarr[] = SqlQuery.queryRows(sql_for_code);
        String delInsert_sql = null;
        // Exactly one view_user_code row is required; zero or several rows fall to the exception
        // at the end.
        if (rowarr != null && rowarr.length == 1) {
            String group_name = rowarr[0];
            String groupNameLiteral = group_name == null ? null : WebUtil.escapeSqlQuote(group_name);
            sql_for_code = "select id,group_name,template,sdzd from xt_option_group where group_name = '" + groupNameLiteral + "'";
            String[] codes = SqlQuery.queryRows(sql_for_code);
            // The group query returns four columns; only the first row's id, name, template and
            // sdzd are written out.
            if (codes != null && codes.length > 1) {
                if (!WebUtil.isBlank(codes[0])) {
                    // Each delete precedes its insert so that replaying the script replaces the
                    // existing row instead of duplicating it.
                    delInsert_sql = "delete xt_option_group  where id = '" + codes[0] + "'";
                    header = header + delInsert_sql + changeRow;
                    delInsert_sql = "insert xt_option_group (  id,"
                            + "group_name,template,sdzd) values ("
                            + "'" + WebUtil.escapeSqlQuote(codes[0]) + "'"
                            + ",'" + WebUtil.escapeSqlQuote(codes[1]) + "'"
                            + ",'" + codes[2] + "'"
                            + ",'" + codes[3] + "'"
                            + ")";
                    header = header + delInsert_sql + changeRow;
                }
            }

            // The LIKE prefix covers the group and its codes: id "01" matches "01", "0101" and
            // "0102".
            delInsert_sql = "delete xt_option_code where id like '" + groupIdLiteral + "%'";
            header = header + delInsert_sql + changeRow;
            sql_for_code = "select id,group_name ,code_value ,code_title ,code_order ,alter_value,ischild,enabled,autokeyword from xt_option_code where id like '" + groupIdLiteral + "%'";
            String[] all_codes = SqlQuery.queryRows(sql_for_code);
            // Nine columns per code row; each row becomes one insert, and only the title column
            // (index 3) goes through escapeSqlQuote.
            for (int i = 0; i < all_codes.length / 9; i++) {
                delInsert_sql = "insert xt_option_code (id,group_name ,code_value ,code_title ,"
                        + "code_order ,alter_value,ischild,enabled,autokeyword )"
                        + "values("
                        + "'" + all_codes[i * 9 + 0] + "',"
                        + "'" + all_codes[i * 9 + 1] + "',"
                        + "'" + all_codes[i * 9 + 2] + "',"
                        + "'" + (all_codes[i * 9 + 3] == null ? null : WebUtil.escapeSqlQuote(all_codes[i * 9 + 3])) + "',"
                        + "'" + all_codes[i * 9 + 4] + "',"
                        + "'" + all_codes[i * 9 + 5] + "',"
                        + "'" + all_codes[i * 9 + 6] + "',"
                        + "'" + all_codes[i * 9 + 7] + "',"
                        + "'" + all_codes[i * 9 + 8] + "')";
                header = header + delInsert_sql + changeRow;
            }

            // The option source is found by option_name equal to the group name; a missing or
            // blank id aborts the export.
            sql_for_code = "select id from xt_option_source where option_name = '" + groupNameLiteral + "'";
            codes = SqlQuery.queryRows(sql_for_code);
            String optionSourceId;
            if (codes == null || codes.length == 0 || WebUtil.isBlank(codes[0])) {
                throw new Exception("optionSourceId 不存在！");
            } else {
                optionSourceId = codes[0];
            }
            // getOptionSource may load the source into the cache before its script is appended
            // last.
            OptionSource source = OptionService.getOptionSource(optionSourceId);
            header = header + source.toSqlScript() + changeRow;

        } else {
            throw new Exception("代码的分组信息不存在！");
        }
        return header;
    }

    /**
     * Returns whatever OptionSource.queryByPrefix yields for curPath on the source from
     * getOptionSource.
     */
    public static String[] getChildOptions(String optionId, String curPath)
            throws Exception {
        OptionSource option = getOptionSource(optionId);
        return option.queryByPrefix(curPath);
    }

    /**
     * For a single-level dictionary this returns the cached existingValues array itself, not a
     * copy. For type "2" only pairs whose code length equals the first template entry are kept:
     * with template[0] "2", codes "01", "0101", "02" keep "01" and "02" with their titles.
     */
    public static String[] getOptionValues(String optionId) throws Exception {
        OptionSource source = getOptionSource(optionId);
        String[] result;
        if (!source.optionType.equalsIgnoreCase("2")) {
            //单级字典
            return source.existingValues;
        }
        //多级字典
        int templateLen = WebUtil.parseIntSafe(source.template[0]);

        ArrayList nodeList = new ArrayList();
        for (int i = 0; i < source.existingValues.length / 2; i++) {
            if (source.existingValues[2 * i].length() == templateLen) {
                nodeList.add(source.existingValues[2 * i]);
                nodeList.add(source.existingValues[2 * i + 1]);
            }
        }
        result = new String[nodeList.size()];
        nodeList.toArray(result);
        return result;
    }

    /**
     * Ids "002" and "003" return every xt_yh id/name row unfiltered. Otherwise, if the source's
     * table name occurs as a substring of BillSettings.optionListText, the cached values (or a
     * fresh queryAll when auto upload is disabled) are returned; other tables go through
     * queryAllRaw. Returns null when no source is cached for the id.
     */
    public static String[] getOptions(String optionId) throws Exception {
        String[] options;
        OptionSource source = new OptionSource();


        options = null;
        if (optionId.equalsIgnoreCase("002")) {
            String sql = "select id,name from xt_yh  ";
            options = SqlQuery.queryRows(sql);
            return options;
        }
        if (optionId.equalsIgnoreCase("003")) {
            String sql = "select id,name from xt_yh  ";
            options = SqlQuery.queryRows(sql);
            return options;
        }
        // With enabledFlag not "1" this guard is always true, so every call reloads from the
        // database.
        if (!BillSettings.enabledFlag.equalsIgnoreCase("1")
                || optionCache.isEmpty()
                || optionCache.getIgnoreCase(optionId) == null) {
            loadSourceCache(optionId);
        }

        source = (OptionSource) optionCache.getIgnoreCase(optionId);
        if (source != null) {
            if (BillSettings.optionListText.indexOf(source.tableName) >= 0) {
                if (source.isAutoUploadDisabled()) {
                    options = source.queryAll();
                } else {
                    options = source.existingValues;
                }
            } else {
                options = source.queryAllRaw();
            }
        }

        return options;
    }

    /**
     * Turns the authorized department pairs from PermissionCheck into option tags, id as value and
     * title after two &nbsp;, separated by CRLF; a null list gives "".
     */
    public static String buildOptionHtml(HttpServletRequest request)
            throws Exception {
        String list[] = PermissionCheck.loadAuthorizedDepartments(request);
        String tmpStr = "";
        String push = "\r\n";
        for (int i = 0; list != null && i < list.length; i += 2) {
            tmpStr += "<option value=\"" + list[i] + "\">  ";
            tmpStr += "&nbsp;&nbsp; ";
            tmpStr += list[i + 1];
            tmpStr += "</option>" + push;

        }

        return tmpStr;

    }

    /**
     * Full list mode: empty module id, isUpperCase "0" adds the placeholder and lists all pairs,
     * defHaveSign "0" keeps "√" marks.
     */
    public static String buildSelectOptions(String optionId, String selectVal, HttpServletRequest request) throws Exception {
        String optionHtml = buildSelectHtml("", optionId, request, selectVal, "0", "0");

        return optionHtml;
    }

    /**
     * Works on the array from getOptionCopy, which is freshly allocated for cached sources, so
     * prefixing titles here does not change existingValues.
     */
    public static String[] getOptionsWithPrefix(String optionId)
            throws Exception {
        OptionSource source = getOptionSource(optionId);

        String optionType = source.optionType;
        String[] optionsWithSign = getOptionCopy(optionId);
        String nbspHtml;
        if (optionType.equalsIgnoreCase("2")) {
            // Type "2" titles get &nbsp; indentation sized by the code's segment count; a title
            // already containing that indentation string is left as is, so repeated calls do not
            // indent twice.
            for (int i = 0; optionsWithSign != null && optionsWithSign.length > 0 && i < optionsWithSign.length; i += 2) {
                nbspHtml = WebUtil.nbspIndentForLength(source.countSegments(optionsWithSign[i]));
                if (optionsWithSign[i + 1].indexOf(nbspHtml) < 0) {
                    optionsWithSign[i + 1] = nbspHtml + optionsWithSign[i + 1];
                }
            }
        }
        return optionsWithSign;
    }

    /**
     * Renders option tags for a select: pairs come unfiltered from getOptionCopy when request is
     * null or for module "drck" with option "242", otherwise from getOptionsForUser. isUpperCase
     * "1" writes only the option(s) matching defVal; any other value writes a "请选择" placeholder
     * and every option, marking matches selected. Values pass through escapeHtmlQuote, titles do
     * not.
     */
    public static String buildSelectHtml(String moduleId, String optionId, HttpServletRequest request, String defVal, String isUpperCase, String defHaveSign)
            throws Exception {
        String tmpStr = "";
        String optionsWithSign[];
        // && binds tighter than ||, so this reads (drck and 242) or request == null.
        if (moduleId.equalsIgnoreCase("drck") && optionId.equalsIgnoreCase("242") || request == null) {
            optionsWithSign = OptionService.getOptionCopy(optionId);
        } else {
            optionsWithSign = OptionService.getOptionsForUser(optionId, request);
        }
        //去掉等级码的 对号
        if (!WebUtil.isBlank(defHaveSign) && defHaveSign.equalsIgnoreCase("1")) {
            // Strips every "√" from titles in the returned array when defHaveSign is "1".
            for (int i = 0; optionsWithSign != null && i < (optionsWithSign.length / 2); i++) {
                optionsWithSign[2 * i + 1] = optionsWithSign[2 * i + 1].replace("√", "");
            }
        }
        OptionSource optionSource = OptionService.getOptionSource(optionId);
        String optionType = optionSource.optionType;
        boolean found;
        String nbspStr;
        // Matching is case-insensitive and every matching pair is written, so duplicate codes give
        // several selected options.
        if (isUpperCase.equalsIgnoreCase("1")) {
            // only the selected value is written out
            found = false;
            for (int i = 0; optionsWithSign != null && optionsWithSign.length > 0 && i < optionsWithSign.length; i += 2) {
                if (defVal != null && defVal.equalsIgnoreCase(optionsWithSign[i])) {
                    tmpStr += "      <option value=\"" + WebUtil.escapeHtmlQuote(optionsWithSign[i]) + "\"  selected >";
                    found = true;
                    nbspStr = WebUtil.nbspIndentForLength(optionSource.countSegments(optionsWithSign[i]));
                    //多级字典
                    if (optionType.equalsIgnoreCase("2") && optionsWithSign[i + 1].indexOf(nbspStr) < 0) {
                        tmpStr += nbspStr + optionsWithSign[i + 1] + "</option>";
                    } else {
                        tmpStr += optionsWithSign[i + 1] + "</option>";
                    }
                }
            }
            // Without a match an empty option is written so the select still has one entry.
            if (!found) {
                tmpStr = tmpStr + "  <option value=\"\"></option>";
            }
        } else {
            tmpStr = tmpStr + "      <option value=\"\">请选择</option>";
            for (int i = 0; optionsWithSign != null && optionsWithSign.length > 0 && i < optionsWithSign.length; i += 2) {
                tmpStr = tmpStr + "      <option value=\"" + WebUtil.escapeHtmlQuote(optionsWithSign[i]) + "\"";
                if (defVal != null && defVal.equalsIgnoreCase(optionsWithSign[i])) {
                    tmpStr += " selected";
                }
                // Indentation is computed for every option, but only applied to type "2" titles
                // not already containing it.
                nbspStr = WebUtil.nbspIndentForLength(optionSource.countSegments(optionsWithSign[i]));
                //多级字典
                if (optionType.equalsIgnoreCase("2") && optionsWithSign[i + 1].indexOf(nbspStr) < 0) {
                    tmpStr += ">" + nbspStr + optionsWithSign[i + 1] + "</option>";
                } else {
                    tmpStr += ">" + optionsWithSign[i + 1] + "</option>";
                }
            }
        }
        return tmpStr;
    }

    /**
     * Runs a fresh query rather than reading cached values: keyName is compared to keyWord by
     * prefix LIKE when type is "1" and by equality otherwise, then the source filter, a permission
     * condition and the order clause are added. Returns an empty array when the source is missing,
     * never null.
     */
    public static String[] searchOptions(String optionId,
                                         HttpServletRequest request,
                                         String keyName, String keyWord, String type) throws Exception {
        // keyName is a column name inserted as is, so it must be given; keyWord alone is escaped.
        if (WebUtil.isBlank(keyName)) {
            throw new Exception("搜索的关联控制项目定义错误！");
        }

        String condition;
        // A blank keyword becomes "", which with type "1" matches every row through LIKE '%'.
        if (WebUtil.isBlank(keyWord)) {
            keyWord = "";
        }
        keyWord = WebUtil.escapeSqlQuote(keyWord);
        String orStr = "";
        condition = "";
        if (type.equalsIgnoreCase("1")) {
            condition = condition + orStr + keyName + " like '" + keyWord + "%' ";
        } else {
            condition = condition + orStr + keyName + " = '" + keyWord + "' ";
        }

        OptionSource source = new OptionSource();

        String[] options;
        options = null;
        if (!BillSettings.enabledFlag.equalsIgnoreCase("1")
                || optionCache.isEmpty()
                || optionCache.getIgnoreCase(optionId) == null) {
            loadSourceCache(optionId);
        }

        source = (OptionSource) optionCache.getIgnoreCase(optionId);
        if (source != null) {

            String sql = "select " + source.valueColName + ", " + source.titleColName
                    + " from " + source.tableName;

            sql = sql + " where " + condition;

            if (source.filter != null
                    && source.filter.length() > 0) {
                sql = sql + " and " + source.filter;
            }

            // Tables not listed in optionListText get PermissionHelper's condition for the
            // request, restricting rows to what the current user may see.
            if (BillSettings.optionListText.indexOf(source.tableName) < 0) {
                sql = sql + " and " + PermissionHelper.getListCondition(source.tableName, request);
            }

            if (source.orderColName != null
                    && source.orderColName.length() > 0) {
                sql = sql + " order by " + source.orderColName;
            }
            options = SqlQuery.queryRows(sql);
            // Search hits of a multi-level dictionary are rebuilt into tree order like the cached
            // values.
            if (source.optionType.equalsIgnoreCase("2")) {
                CountTree cache = new CountTree();

                options = cache.buildTree(options, source.template);
            }
        }

        if (options == null) {
            options = new String[0];
        }
        // Blank entries become empty strings so callers always receive strings.
        for (int i = 0; i < options.length; i++) {
            if (WebUtil.isBlank(options[i])) {
                options[i] = "";
            }
        }
        return options;
    }

    /**
     * Unlike getOptionsForUser, the UserLogin here is not filled from a session; ids "002" and
     * "003" use whatever userName the new object holds. For cached sources this returns a newly
     * allocated array (empty when the source is missing), so callers may modify entries without
     * touching the cache.
     */
    public static String[] getOptionCopy(String optionId) throws Exception {

        OptionSource source = new OptionSource();

        String[] options;
        options = null;
        UserLogin user = new UserLogin();
        String oid = user.userName;
        // "002" matches users whose bm_id starts with the name; "003" requires an exact bm_id.
        if (optionId.equalsIgnoreCase("002")) {
            String sql = "select id,name from xt_yh where bm_id like '" + oid + "%' ";
            options = SqlQuery.queryRows(sql);
            return options;
        }
        if (optionId.equalsIgnoreCase("003")) {
            String sql = "select id,name from xt_yh where bm_id = '" + oid + "' ";
            options = SqlQuery.queryRows(sql);
            return options;
        }
        if (!BillSettings.enabledFlag.equalsIgnoreCase("1")
                || optionCache.isEmpty()
                || optionCache.getIgnoreCase(optionId) == null) {
            loadSourceCache(optionId);
        }

        source = (OptionSource) optionCache.getIgnoreCase(optionId);
        if (source != null) {
            // Auto-upload-disabled sources are queried fresh; others reuse the cached
            // existingValues.
            if (source.isAutoUploadDisabled()) {
                options = source.queryAll();
            } else {
                options = source.existingValues;
            }
        }

        String[] finalOptions;
        if (options == null) {
            finalOptions = new String[0];
        } else {
            finalOptions = new String[options.length];
            for (int i = 0; i < options.length; i++) {
                finalOptions[i] = options[i];
            }
        }
        return finalOptions;
    }

    /**
     * Same as getOptionCopy, but the user comes from the session attribute "userInfo", and tables
     * not listed in optionListText are read through queryRecords with the request instead of the
     * cache.
     */
    public static String[] getOptionsForUser(String optionId,
                                             HttpServletRequest request) throws Exception {

        OptionSource source = new OptionSource();

        String[] options;
        options = null;
        UserLogin user = new UserLogin();
        // The session attribute must be a String[] row, or the cast fails.
        user.fillFromRow((String[]) request.getSession().getAttribute("userInfo"));
        String oid = user.userName;
        if (optionId.equalsIgnoreCase("002")) {
            String sql = "select id,name from xt_yh where bm_id like '" + oid + "%' ";
            options = SqlQuery.queryRows(sql);
            return options;
        }
        if (optionId.equalsIgnoreCase("003")) {
            String sql = "select id,name from xt_yh where bm_id = '" + oid + "' ";
            options = SqlQuery.queryRows(sql);
            return options;
        }
        if (!BillSettings.enabledFlag.equalsIgnoreCase("1")
                || optionCache.isEmpty()
                || optionCache.getIgnoreCase(optionId) == null) {
            loadSourceCache(optionId);
        }

        source = (OptionSource) optionCache.getIgnoreCase(optionId);
        if (source != null) {
            if (BillSettings.optionListText.indexOf(source.tableName) >= 0) {
                if (source.isAutoUploadDisabled()) {
                    options = source.queryAll();
                } else {
                    options = source.existingValues;
                }
            } else {
                options = source.queryRecords(request);
            }
        }

        String[] finalOptions;
        if (options == null) {
            finalOptions = new String[0];
        } else {
            finalOptions = new String[options.length];
            for (int i = 0; i < options.length; i++) {
                finalOptions[i] = options[i];
            }
        }
        return finalOptions;
    }

    /**
     * Returns the source when exactly one xt_option_source row has this option name; no match or
     * several give a blank new OptionSource, never null.
     */
    public static OptionSource findOptionSourceByName(String name) throws Exception {
        String[] sourceId;
        OptionSource result = null;
        String sql = "select id from xt_option_source  where option_name = '" + name + "'";
        sourceId = SqlQuery.queryRows(sql);
        if (sourceId != null && sourceId.length == 1) {
            result = getOptionSource(sourceId[0]);
        } else {
            result = new OptionSource();
        }
        return result;
    }

    /**
     * Joins the code's group_name to the source's option_name; like findOptionSourceByName it
     * falls back to a blank OptionSource unless exactly one id is found.
     */
    public static OptionSource findOptionSourceByCode(String code) throws Exception {
        String[] sourceId;
        OptionSource result = null;
        String sql = "select xt_option_source.id from xt_option_code,xt_option_source "
                + "where xt_option_code.id ='" + code + "' "
                + " and xt_option_code.group_name = xt_option_source.option_name";

        sourceId = SqlQuery.queryRows(sql);
        if (sourceId != null && sourceId.length == 1) {
            result = getOptionSource(sourceId[0]);
        } else {
            result = new OptionSource();
        }
        return result;
    }

    /**
     * Always reports false.
     */
    public static boolean isEnabled() throws Exception {
        return false;
    }

    /**
     * Throws when deleting the row would remove an intermediate node. For xt_option_code the
     * code's value is checked against every source sharing its group name; for other tables every
     * source built on the table reads the row's value column by id, throwing if the row is missing
     * or if isUniqueCode rejects the value.
     */
    public static void validateDelete(String tabName, String optionId) throws Exception {
        String[] ids;
        OptionSource options;
        int i;
        if (tabName.trim().equalsIgnoreCase("xt_option_code")) {

            String sql = "select xt_option_source.id ,xt_option_code.code_value from xt_option_code,xt_option_source "
                    + "where xt_option_code.id ='" + optionId + "' "
                    + " and xt_option_code.group_name = xt_option_source.option_name";

            ids = SqlQuery.queryRows(sql);
            // The join returns source id and code value pairs, two columns per row.
            for (i = 0; ids != null && i < ids.length / 2; i++) {
                options = getOptionSource(ids[i * 2]);
                if (!options.isUniqueCode(ids[i * 2 + 1])) {//不是末级
                    throw new Exception("字典的中间接点，不允许直接删除，请先删除其下级接点！");
                }
            }

        } else {
            String sql = "select id from xt_option_source  where table_name = '" + tabName + "'";

            ids = SqlQuery.queryRows(sql);
            for (i = 0; ids != null && i < ids.length; i++) {
                options = getOptionSource(ids[i]);
                sql = "select " + options.valueColName + " from " + tabName
                        + "  where id = '" + optionId + "'";
                String[] values = SqlQuery.queryRows(sql);
                if (values == null || values.length < 1) {
                    throw new Exception("字典的值不存在！");
                }
                if (!options.isUniqueCode(values[0])) {
                    throw new Exception("字典的中间接点，不允许直接删除，请先删除其下级接点！");
                }
            }
        }

    }

    /**
     * Uses the same lookups as validateDelete, but returns true as soon as assertDeletable is
     * false for any source and false when all pass or no source applies; a missing table row still
     * throws.
     */
    public static boolean canDelete(String tabName, String optionId)
            throws Exception {
        String[] ids;
        OptionSource options;
        int i;
        if (tabName.trim().equalsIgnoreCase("xt_option_code")) {

            String sql = "select xt_option_source.id ,xt_option_code.code_value from xt_option_code,xt_option_source "
                    + "where xt_option_code.id ='" + optionId + "' "
                    + " and xt_option_code.group_name = xt_option_source.option_name";

            ids = SqlQuery.queryRows(sql);
            for (i = 0; ids != null && i < ids.length / 2; i++) {
                options = getOptionSource(ids[i * 2]);
                if (!options.assertDeletable(ids[i * 2 + 1])) {
                    return true;
                }
            }
            return false;
        } else {
            String sql = "select id from xt_option_source  where table_name = '" + tabName + "'";

            ids = SqlQuery.queryRows(sql);
            for (i = 0; ids != null && i < ids.length; i++) {
                options = getOptionSource(ids[i]);
                sql = "select " + options.valueColName + " from " + tabName
                        + "  where id = '" + optionId + "'";
                String[] values = SqlQuery.queryRows(sql);
                if (values == null || values.length < 1) {
                    throw new Exception("字典的值不存在！");
                }
                if (!options.assertDeletable(values[0])) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * True when at least one source built on the table has option_type "2"; a blank name gives
     * false without querying.
     */
    public static boolean isTreeTable(String tableName) throws Exception {
        String rowarr[];
        if (WebUtil.isBlank(tableName)) {
            return false;
        }
        String sql = "select option_type from xt_option_source where table_name = '"
                + tableName + "' and option_type ='2' ";
        rowarr = SqlQuery.queryRows(sql);
        if (rowarr == null || rowarr.length <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns "" when no source is cached for the id after loading.
     */
    public static String getOptionType(String optionId) throws Exception {

        OptionSource source = new OptionSource();

        if (!BillSettings.enabledFlag.equalsIgnoreCase("1")
                || optionCache.isEmpty()
                || optionCache.getIgnoreCase(optionId) == null) {
            loadSourceCache(optionId);
        }
        source = (OptionSource) optionCache.getIgnoreCase(optionId);
        if (source == null) {
            return "";
        }
        return source.optionType;
    }


    /**
     * Never returns null: a missing id yields a new OptionSource with template ["0"], so callers
     * reading template[0], such as getOptionValues, still get a value. Auto-upload-disabled
     * sources have existingValues replaced by a fresh queryAll on every call, changing the cached
     * object.
     */
    public static OptionSource getOptionSource(String optionId) throws Exception {
        OptionSource source = new OptionSource();

        if (!BillSettings.enabledFlag.equalsIgnoreCase("1")
                || optionCache.isEmpty()
                || optionCache.getIgnoreCase(optionId) == null) {
            loadSourceCache(optionId);
        }
        source = (OptionSource) optionCache.getIgnoreCase(optionId);
        if (source == null) {
            OptionSource result = new OptionSource();
            result.template = new String[1];
            result.template[0] = "0";
            return result;
        } else {
            if (source.isAutoUploadDisabled()) {
                source.existingValues = source.queryAll();
            }
            return source;
        }
    }

    /**
     * Removes the clause containing "enabled" around the first "and" from an already lowercased
     * filter. "type='1' and enabled='1'" gives "type='1' " (text before "and"); "enabled='1' and
     * type='1'" gives "type='1'" (skipping "and" plus one character). No "enabled" keeps the
     * filter; "enabled" without "and" gives "".
     */
    private static String extractFilterCondition(String filter) {
        if (WebUtil.isBlank(filter)) {
            return "";
        }
        int idIndex = filter.indexOf("enabled");
        if (idIndex < 0) {
            return filter;
        }

        int pos_and = filter.indexOf("and");
        if (pos_and < 0) {
            return "";
        } else if (idIndex > pos_and) {
            return filter.substring(0, pos_and);
        } else {
            return filter.substring(pos_and + 4, filter.length());
        }
    }

    /**
     * Blank gives "全部" and under four characters gives " ". Lengths 4, 7 and 10 take characters
     * 0-3 as year, 5-6 as month and 8-9 as day, skipping the separator positions, and add 年, 月, 日;
     * any other length is returned unchanged.
     */
    private static String formatDateValue(String src) throws Exception {
        if (WebUtil.isBlank(src)) {
            return "全部";
        } else if (src.length() < 4) {
            return " ";
        } else if (src.length() == 4) {
            return src + "年";
        } else if (src.length() == 7) {
            return src.substring(0, 4) + "年" + src.substring(5, 7) + "月";
        } else if (src.length() == 10) {
            return src.substring(0, 4) + "年" + src.substring(5, 7) + "月" + src.substring(8, 10) + "日";
        }
        return src;
    }

    /**
     * The first argument is used as an option id; the check is OptionSource.isCompleteLength on
     * that source.
     */
    public static boolean checkLevel(String optionType, int validLevel) throws Exception {
        OptionSource optionSource;
        optionSource = getOptionSource(optionType);
        return optionSource.isCompleteLength(validLevel);
    }

    /**
     * Delegates to isValidValue on the source loaded for the id.
     */
    public static boolean checkValue(String optionType, String value) throws Exception {
        OptionSource optionSource;
        optionSource = getOptionSource(optionType);
        return optionSource.isValidValue(value);
    }

    // Returns "title,initials of title,code"
    public static String getValueWithName(String optionId, String code) throws Exception {
        // Blank id or code gives ""; the title comes from translateCodes and its initials from
        // PinyinInitials.
        String stroage = "";
        if (WebUtil.isBlank(optionId)
                || WebUtil.isBlank(code)) {
            return "";
        }
        String valueName = translateCodes(optionId, code);
        PinyinInitials helper = new PinyinInitials();
        stroage += valueName + ",";
        stroage += helper.convertToInitials(valueName) + ",";
        stroage += code;
        return stroage;
    }

    /**
     * Translates through dictionary "000"; a blank code returns "" without loading anything.
     */
    public static String getTopLevelText(String code) throws Exception {
        if (WebUtil.isBlank(code)) {
            return "";
        }
        return translateCodes("000", code);
    }

    /**
     * Translates through dictionary "001"; a blank code returns "" without loading anything.
     */
    public static String getSecondLevelText(String code) throws Exception {
        if (WebUtil.isBlank(code)) {
            return "";
        }
        return translateCodes("001", code);
    }

    /**
     * Fills filteredCache like loadSourceCache fills optionCache, with differences: no multi-level
     * template check, no tree build, no order by, and the filter is lowercased and stripped of its
     * "enabled" clause so codes outside it can still be translated. Keys of queried sources are
     * trimmed; auto-upload-disabled sources are stored under the untrimmed key.
     */
    private static void loadFilteredCache(String id) throws Exception {
        //从数据库中存取 字符数据
        String sql = "select id,option_name,table_name,value_col_name,titile_col_name,order_col_name,filter,option_type,xtbz,template,sdzd,ifautoupload,if_must_end_node from xt_option_source where id = '" + id + "' ";
        String oneRowArr[] = new String[13];
        String rowarr[] = SqlQuery.queryRows(sql);
        for (int i = 0; i < rowarr.length / 13; i++) {
            String key = rowarr[i * 13];
            for (int k = 0; k < 13; k++) {
                oneRowArr[k] = rowarr[i * 13 + k];
            }
            // 装载 option_source 表的一行数据到 OptionSource 类
            OptionSource optionSource = new OptionSource();
            optionSource.loadFromArray(oneRowArr);
            if (optionSource.isAutoUploadDisabled()) { //使用 缓存 直接载入

                filteredCache.putIgnoreCase(key, optionSource);
                continue;
            }
            if (WebUtil.isBlank(TableMetaUtil.getTableType(optionSource.tableName))) {
                continue;
            }
            String recSql = "select " + optionSource.valueColName + ", " + optionSource.titleColName + " from " + optionSource.tableName;
            // drop the "enabled" part of the filter
            String condition = extractFilterCondition(optionSource.filter == null ? null : optionSource.filter.toLowerCase());
            if (!WebUtil.isBlank(condition)) {
                recSql = recSql + " where " + condition;
            }
            String records[] = SqlQuery.queryRows(recSql);

            optionSource.existingValues = new String[records.length];
            for (int j = 0; j < records.length; j++) {
                if (WebUtil.isBlank(records[j])) {
                    optionSource.existingValues[j] = "";
                } else {
                    optionSource.existingValues[j] = records[j];
                }
            }
            filteredCache.putIgnoreCase(key.trim(), optionSource);
        }
        OptionSource cache;
        cache = new OptionSource();

        // As in loadSourceCache, the default source is stored after every load, whether or not
        // rows were found.
        cache.resetToDefaults();
        String _optionId = cache.optionId;
        filteredCache.putIgnoreCase(_optionId.trim(), cache);

    }

    /**
     * Translates value into its title, except that the date option returns the formatted date.
     * "002" and "003" use source "001" for indentation, matching translateCodes, which has already
     * loaded that entry into filteredCache; type "2" titles get &nbsp; indentation by the value's
     * segment count.
     */
    public static String getDisplayText(String optionId, String value) throws Exception {
        String valueName = translateCodes(optionId, value);
        if (optionId.equalsIgnoreCase(BillSettings.dateOptionName)) {
            return formatDateValue(value);
        } else if (optionId.equalsIgnoreCase("002")) {
            optionId = "001";
        } else if (optionId.equalsIgnoreCase("003")) {
            optionId = "001";
        }
        OptionSource cache = (OptionSource) filteredCache.getIgnoreCase(optionId);
        //多级字典才加空格
        if (cache != null && cache.optionType.equalsIgnoreCase("2")) {
            valueName = WebUtil.nbspIndentForLength(cache.countSegments(value)) + valueName;

        }
        return valueName;
    }

    /**
     * Reverse lookup from title to code: queries the value column where the title column equals
     * the trimmed, escaped title, with the source's full filter, and returns the first value or ""
     * when none matches.
     */
    public static String lookupColumnValue(String optionId, String titleStr) throws Exception {
        if (!BillSettings.enabledFlag.equalsIgnoreCase("1")
                || filteredCache.isEmpty()
                || filteredCache.getIgnoreCase(optionId) == null) {
            loadFilteredCache(optionId);
        }
        OptionSource cache = (OptionSource) filteredCache.getIgnoreCase(optionId);
        String recSql = "select " + cache.valueColName + " from " + cache.tableName;
        recSql += " where 1=1 ";
        if (cache.filter != null && cache.filter.length() > 0) {
            recSql += " and " + cache.filter;
        }
        recSql += " and " + cache.titleColName + " = '" + WebUtil.escapeSqlQuote(titleStr.trim()) + "'";
        String arrValue[] = SqlQuery.queryRows(recSql);
        if (arrValue != null && arrValue.length > 0) {
            return arrValue[0];
        }
        return "";
    }

    /**
     * Translates a comma-separated list of codes into a comma-separated list of titles using
     * filteredCache. With pairs 01→A and 02→B, src "01, 03" gives "A": codes are trimmed, matched
     * case-insensitively, only the first match counts, unknown codes are dropped. The date option
     * is formatted instead; "002" and "003" read source "001".
     */
    public static String translateCodes(String optionId, String src) throws Exception {
        if (WebUtil.isBlank(src)) {
            return "";
        }
        OptionSource cache;
        String cacheId;
        cache = null;
        if (optionId.equalsIgnoreCase(BillSettings.dateOptionName)) {
            return formatDateValue(src);
        } else if (optionId.equalsIgnoreCase("002")) {
            cacheId = "001";
        } else if (optionId.equalsIgnoreCase("003")) {
            cacheId = "001";
        } else {
            cacheId = optionId;
        }
        if (!BillSettings.enabledFlag.equalsIgnoreCase("1")
                || filteredCache.isEmpty()
                || filteredCache.getIgnoreCase(cacheId) == null) {
            loadFilteredCache(cacheId);
        }
        cache = (OptionSource) filteredCache.getIgnoreCase(cacheId);
        // Auto-upload-disabled sources are refreshed with queryAll on each call, changing the
        // cached object.
        if (cache != null && cache.isAutoUploadDisabled()) {
            cache.existingValues = cache.queryAll();
        }
        // A missing source or fewer than one full pair gives "".
        if (cache == null
                || cache.existingValues == null
                || cache.existingValues.length < 2) {
            return "";
        }
        String values[] = WebUtil.splitTrimmed(src, ",");
        String out_value = "";
        for (int i = 0; i < values.length; i++) {
            for (int j = 0; j < cache.existingValues.length / 2; j++) {
                if (!cache.existingValues[j * 2].equalsIgnoreCase(values[i])) {
                    continue;
                }
                // The separator is added only after a non-blank result, so an empty title is
                // followed by the next title without a comma.
                if (!WebUtil.isBlank(out_value)) {
                    out_value += ",";
                }
                out_value += cache.existingValues[j * 2 + 1];
                break;
            }

        }
        return out_value;
    }

}
