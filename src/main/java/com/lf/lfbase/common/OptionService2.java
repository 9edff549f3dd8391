/*
 * Creates, edits and lists hierarchical option codes in xt_option_code, with group definitions in
 * xt_option_group and coding rules in xt_option_source. An option id is a three-character group
 * prefix followed by code_value. code_value is built from segments whose lengths come from the
 * source's template through segmentLength. addOption and updateOption read form fields through a
 * cached BillTemplate, build SQL text, reject duplicate codes or titles, write the row and then
 * clear the OptionService cache. fillAutoCode and nextCode propose a child's code, the group
 * methods create, copy, re-template and delete whole groups, and the template checks guard the
 * rule strings those groups carry.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.service.LFException;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

public final class OptionService2 {

    /**
     * Returns true or throws LFException, so callers use it as a guard. fatherId is the parent's
     * code without the group prefix. With parent code "01" and a segment length of 2, the only
     * accepted codes are four characters long and start with "01", such as "0103".
     */
    private static boolean checkCodeFormat(String optionName, String newOptionId, String fatherId)
            throws Exception {
        String sql = "select id from xt_option_source where option_name = '"
                + WebUtil.escapeSqlQuote(optionName.trim()) + "'";
        String[] tmp = SqlQuery.queryRows(sql);
        // The group name must map to exactly one option source; none, several or a blank id all
        // fail with error105.
        if (tmp == null || tmp.length != 1 || WebUtil.isBlank(tmp[0])) {
            throw new com.lf.lfbase.service.LFException("error105");
        }
        OptionSource os = OptionService.getOptionSource(tmp[0]);
        // A template of the single value "0" imposes no length or prefix rule, so any code is
        // accepted.
        if (os.template.length == 1 && os.template[0].equalsIgnoreCase("0")) {
            return true;
        }
        if (os == null) {
            throw new com.lf.lfbase.service.LFException("error105");
        }
        // segmentLength is given the parent code's length, and the result is the length of the
        // segment a child adds beneath it.
        int len = os.segmentLength(fatherId.length());
        if (newOptionId.length() != len + fatherId.length()) {
            throw new com.lf.lfbase.service.LFException("error105代码长度不正确");
        }
        // The comparison ignores case, so a parent "0A" also accepts the child "0a1".
        if (!fatherId.equalsIgnoreCase(newOptionId.substring(0,
                fatherId.length()))) {
            throw new com.lf.lfbase.service.LFException("error107在下级编码中应该包含父编码");
        }
        return true;
    }

    /**
     * Inserts a child option under the request's father_id and returns the new id. It returns
     * "error101" for a duplicate and "" when the father row is not found exactly once, and a bad
     * code format surfaces as an exception.
     */
    public static String addOption(HttpServletRequest request)
            throws Exception {
        String bill_id = request.getParameter("_control_bill_id_");
        BillTemplate billTemplate = ObjectCache.get(bill_id,
                request);
        String cols = "";
        String vals = "";
        String code_value = "";
        String code_title = "";
        String autokeyword = "";
        // cols and vals are built in step, so the Nth column name pairs with the Nth value. This
        // loop skips columns that have no table column, and it skips the primary key, which is
        // added later from the computed id.
        for (int i = 0; i < billTemplate.mainArea.columns.length; i++) {
            if (WebUtil.isBlank(billTemplate.mainArea.columns[i].tableColName))
                continue;
            if (billTemplate.mainArea.columns[i].tableColName.trim()
                    .equalsIgnoreCase(billTemplate.mainArea.pkColName
                            .trim()))
                continue;
            cols = cols + billTemplate.mainArea.columns[i].tableColName
                    + ",";
            String param = request
                    .getParameter(billTemplate.mainArea.columns[i].itemName);
            // autokeyword gathers each field's lookup display text and its truncated value into
            // one searchable string, stored in its own column.
            autokeyword = autokeyword
                    + billTemplate.mainArea.columns[i]
                    .lookupDisplay(param);
            autokeyword = autokeyword
                    + billTemplate.mainArea.appendTruncatedValue(
                    billTemplate.mainArea.columns[i].itemName,
                    param);
            if (billTemplate.mainArea.columns[i].tableColName
                    .equalsIgnoreCase("code_value")) {
                code_value = param;
            }
            if (billTemplate.mainArea.columns[i].tableColName
                    .equalsIgnoreCase("code_title")) {
                code_title = param;
            }
            // formatValue's result is appended with no separator of its own, so it supplies the
            // trailing comma between values. The last comma is trimmed at the end.
            String pp = billTemplate.mainArea.columns[i].formatValue(param);
            vals = vals + pp;
        }
        cols = cols + "autokeyword,";
        vals = vals + "'" + WebUtil.escapeSqlQuote(autokeyword) + "',";
        String fatherId = request.getParameter("father_id");

        // The duplicate check runs before any lookup or format check, so a repeated code or title
        // is reported as error101 even when the code is also malformed.
        boolean codeValue = isDuplicateCode(fatherId, code_value,
                code_title);
        if (codeValue) {
            return "error101";
        }

        String groupName = "";
        String sql = "select group_name from xt_option_code where id ='"
                + WebUtil.escapeSqlQuote(fatherId) + "' ";
        String[] tmp = SqlQuery.queryRows(sql);
        if (tmp == null || tmp.length != 1) {
            return "";
        }
        groupName = tmp[0];
        // The primary key and group_name go last, matching the order in which their values are
        // appended after the format check.
        cols = cols + billTemplate.mainArea.pkColName + ",";
        cols = cols + "group_name,";

        cols = cols.trim();
        if (cols.endsWith(",")) {
            cols = cols.substring(0, cols.length() - 1);
        }

        // The format check needs the parent's code without the prefix, so it runs before fatherId
        // is overwritten with the new id.
        checkCodeFormat(groupName, code_value, fatherId.substring(3));
        // the first three characters of an id are the group prefix
        fatherId = fatherId.substring(0, 3);
        // For example, father "10201" and code_value "0107" give the id "1020107".
        fatherId = fatherId + code_value;

        vals = vals + "'" + WebUtil.escapeSqlQuote(fatherId) + "','"
                + WebUtil.escapeSqlQuote(groupName) + "'";

        vals = vals.trim();
        if (vals.endsWith(",")) {
            vals = vals.substring(0, vals.length() - 1);
        }

        String sqlInsert = "insert into "
                + billTemplate.mainArea.tableName + " (" + cols
                + ")   values (" + vals + ")";
        SqlUpdater.executeUpdate(sqlInsert);
        // Clearing the cache after the insert makes later option lookups see the new row.
        OptionService.clearCache();
        return fatherId;
    }

    /**
     * Counts rows under fatherId's id prefix that have the same code length and either the same
     * code_value or the same title. Any count above zero is a duplicate, and the count is read
     * from the first returned value.
     */
    private static boolean isDuplicateCode(String fatherId,
                                           String code_value, String code_title) throws Exception {
        String val = Integer.toString(code_value.length());
        String sql = "select count(*) from xt_option_code where ( code_value = '"
                + WebUtil.escapeSqlQuote(code_value)
                + "' or code_title ='"
                + WebUtil.escapeSqlQuote(code_title)
                + "' ) and len(code_value)= "
                + val
                + "  and  id like '" + WebUtil.escapeSqlQuote(fatherId) + "%'";
        String[] tmp = SqlQuery.queryRows(sql);
        if (WebUtil.parseIntSafe(tmp[0]) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Pre-fills the code_value field of the entry form for a new child of optionId. It returns
     * false when no template is given or no single option source matches. With the manual flag
     * sdzd "0" and a single-segment template, it returns true and leaves the form unchanged.
     */
    public static boolean fillAutoCode(String optionId,
                                       BillTemplate billTemplate) throws Exception {
        if (billTemplate == null) {
            return false;
        }
        String sql = "select xt_option_source.id from xt_option_code ,xt_option_source where xt_option_source.option_name = xt_option_code.group_name and xt_option_code.id = '"
                + WebUtil.escapeSqlQuote(optionId.trim()) + "'";
        String[] tmp = SqlQuery.queryRows(sql);
        if (tmp == null || tmp.length != 1) {
            return false;
        }
        OptionSource os = OptionService.getOptionSource(tmp[0]);
        // The prefix is stripped from optionId's length, so the segment length is based on the
        // parent's code length alone.
        int len = os.segmentLength(optionId.length() - 3);
        if (os.sdzd.equalsIgnoreCase("0")
                && os.template.length == 1) {
            return true;
        }
        if (os.sdzd.equalsIgnoreCase("0")) {
            // manual coding: show a placeholder mask for the next segment
            String code = "";
            // A group root has a three-character id and no code of its own, so its mask is only
            // the x placeholders. For parent "10101" and length 2, the mask is "01xx".
            if (optionId.length() > 3) {
                code = optionId.substring(3);
            }
            for (int i = 0; i < len; i++) {
                code = code + "x";
            }
            for (int i = 0; i < billTemplate.mainArea.columns.length; i++) {
                if (billTemplate.mainArea.columns[i].itemName
                        .equalsIgnoreCase("code_value")) {
                    billTemplate.mainArea.columns[i].value = code;
                    break;
                }
            }
            return true;
        }

        // In automatic mode the code is generated, and the field is made read-only so the user
        // cannot change it.
        String code = nextCode(optionId, os);
        if (WebUtil.isBlank(code)) {
            return false;
        }
        for (int i = 0; i < billTemplate.mainArea.columns.length; i++) {
            if (billTemplate.mainArea.columns[i].itemName
                    .equalsIgnoreCase("code_value")) {
                billTemplate.mainArea.columns[i].isReadonly = "1";
                billTemplate.mainArea.columns[i].value = code;
            }
            if (billTemplate.mainArea.columns[i].itemName
                    .equalsIgnoreCase("code_order")) {
                // code_order defaults to the new code with a trailing "0", so "01008" gets the
                // order value "010080".
                billTemplate.mainArea.columns[i].value = code + "0";
            }
        }

        return true;
    }

    /**
     * Computes the next free child code under fatherId from the highest code_value among the ids
     * that are exactly one segment longer. The result is returned without the group prefix. It
     * returns "" for a blank father.
     */
    private static String nextCode(String fatherId,
                                   OptionSource os) throws Exception {
        if (WebUtil.isBlank(fatherId)) {
            return "";
        }
        int len = os.segmentLength(fatherId.length() - 3);
        int fatherLen = fatherId.length() + len;

        String sql = "select max(code_value) from xt_option_code where  id like '"
                + WebUtil.escapeSqlQuote(fatherId)
                + "%' and len(id) =  "
                + Integer.toString(fatherLen);
        String[] tmp = SqlQuery.queryRows(sql);
        // When there are no children yet, the first code is the segment padded with zeros and
        // ending in 1. Length 3 gives "001", and under parent code "01" that becomes "01001".
        if (tmp == null || tmp.length != 1 || WebUtil.isBlank(tmp[0])) {
            String codeSuffix = "";
            for (int i = 0; i < len - 1; i++) {
                codeSuffix = codeSuffix + "0";
            }
            codeSuffix = codeSuffix + "1";
            if (fatherId.length() > 3) {
                return fatherId.substring(3) + codeSuffix;
            }
            return codeSuffix;
        }
        String code = tmp[0];
        // Only the last segment is incremented. With max "01007" and length 3, "007" becomes 8,
        // then "008", and the result is "01008".
        code = code.substring(code.length() - len);
        int iCode = WebUtil.parseIntSafe(code);
        iCode = iCode + 1;
        String sCode = Integer.toString(iCode);
        // A segment that overflows its width fails rather than growing. With length 2, "99"
        // becomes 100, which is three digits, so error105 is thrown.
        if (sCode.length() > len) {
            throw new LFException("error105");
        }
        for (int i = sCode.length(); i < len; i++) {
            sCode = "0" + sCode;
        }
        return fatherId.substring(3) + sCode;
    }

    /**
     * Updates the option whose id is in lfbaseprimarykey and returns that id, or "error101" for a
     * duplicate. For a type "2" source, it also cascades the enabled flag along the hierarchy.
     */
    public static String updateOption(HttpServletRequest request)
            throws Exception {
        BillTemplate billTemplate = ObjectCache.get(
                request.getParameter("_control_bill_id_"), request);
        String update = "";
        BillArea ba = billTemplate.mainArea;
        String id = request.getParameter("lfbaseprimarykey");
        String code_value = "";
        String code_title = "";
        // Only the group prefix is kept, so the duplicate check covers the whole group and not
        // just the siblings.
        String father_id = id.substring(0, 3);
        String m_enabled = "";
        String autokeyword = "";
        for (int i = 0; i < ba.columns.length; i++) {
            if (WebUtil.isBlank(ba.columns[i].tableColName))
                continue;
            if (ba.columns[i].tableColName.trim().equalsIgnoreCase(ba.pkColName))
                continue;
            String param = request.getParameter(ba.columns[i].itemName);

            autokeyword = autokeyword
                    + billTemplate.mainArea.columns[i]
                    .lookupDisplay(param);
            autokeyword = autokeyword
                    + billTemplate.mainArea.appendTruncatedValue(
                    billTemplate.mainArea.columns[i].itemName,
                    param);
            if (billTemplate.mainArea.columns[i].tableColName
                    .equalsIgnoreCase("enabled")) {
                m_enabled = param;
            }
            if (billTemplate.mainArea.columns[i].tableColName
                    .equalsIgnoreCase("code_value")) {
                code_value = param;
            }
            if (billTemplate.mainArea.columns[i].tableColName
                    .equalsIgnoreCase("code_title")) {
                code_title = param;
            }
            // Each toSqlValue result is joined directly to the next column name, so it must carry
            // the separating comma itself.
            String pp = ba.columns[i].toSqlValue(param);

            update = update + ba.columns[i].tableColName + "=" + pp;
        }
        // The edited row's own id is excluded, so saving an option with its unchanged code and
        // title is not reported as a duplicate.
        boolean va = isDuplicateCodeExcluding(father_id, code_value,
                code_title, id);

        if (va) {
            return "error101";
        }

        update = update + "autokeyword='" + WebUtil.escapeSqlQuote(autokeyword) + "',";
        if (update.length() > 0) {
            // The last character removed here is the comma appended after autokeyword.
            update = update.substring(0, update.length() - 1);
            update = "update " + ba.tableName + " set " + update
                    + "   where " + ba.pkColName + "='"
                    + WebUtil.escapeSqlQuote(id) + "'";
        }
        String cascade = "";
        OptionSource opt = OptionService
                .findOptionSourceByCode(id);
        if (opt != null && opt.optionType.equalsIgnoreCase("2")) {
            // propagate the enabled flag to ancestors or descendants
            if (m_enabled.equalsIgnoreCase("1")) {
                // This condition matches every row whose id is a prefix of the edited id, which
                // means the option itself and all its ancestors. For edited id "1010102", row
                // "10101" matches because substring('1010102',1,5) is "10101". Enabling a node
                // therefore enables its parents.
                cascade = "update xt_option_code set enabled ='1' where id = substring('"
                        + WebUtil.escapeSqlQuote(id) + "',1,len(id))";
            } else {
                // Disabling works the other way, turning off the option and every descendant whose
                // id starts with it.
                cascade = "update xt_option_code set enabled ='0' where id like '"
                        + WebUtil.escapeSqlQuote(id) + "%'";
            }
        }

        String[] sql;
        if (cascade.length() > 0) {
            // The cascade runs after the row update in the same script, so it sees the row's new
            // values.
            sql = new String[] { update.trim(), cascade };
        } else {
            sql = new String[] { update.trim() };
        }
        SqlUpdater.executeScript(sql);
        OptionService.clearCache();
        return id;
    }

    /**
     * Same as isDuplicateCode, but the row with the given id is excluded so that an option does
     * not clash with itself.
     */
    private static boolean isDuplicateCodeExcluding(String father_id,
                                                    String code_value, String code_title, String id)
            throws Exception {
        String val = Integer.toString(code_value.length());
        String sql = "select count(*) from xt_option_code where ( code_value = '"
                + WebUtil.escapeSqlQuote(code_value)
                + "' or code_title ='"
                + WebUtil.escapeSqlQuote(code_title)
                + "' ) and len(code_value)= "
                + val
                + " and id like '"
                + WebUtil.escapeSqlQuote(father_id) + "%' and id <> '"
                + WebUtil.escapeSqlQuote(id) + "'";
        String[] tmp = SqlQuery.queryRows(sql);
        if (WebUtil.parseIntSafe(tmp[0]) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the lowest three-digit number from 100 to 999 that is not yet used as a group root
     * id. With 100 and 101 taken, it returns "102". Ids are trimmed before comparison, and the
     * method throws once all 900 are used.
     */
    public static String nextGroupId() throws Exception {
        String sql = "select id from xt_option_code where len(id)=3 ";

        String[] tmp = SqlQuery.queryRows(sql);
        ArrayList m_arrStr = new ArrayList();
        for (int i = 0; i < tmp.length; i++) {
            m_arrStr.add(tmp[i].trim());
        }
        for (int i = 100; i <= 999; i++) {
            String ids = Integer.toString(i);
            if (!m_arrStr.contains(ids)) {
                return ids;
            }
        }
        throw new Exception("代码类型资源已使用完，请联系系统管理人员1");
    }

    /**
     * Creates an option group. It validates the template, saves the group record from the request
     * under an id taken from the request or newly generated, then copies it into a root code row
     * and an option source.
     */
    public static void addOptionGroup(HttpServletRequest request)
            throws Exception {
        if (!OptionService2.isValidTemplate(request)) {
            throw new Exception(
                    "模板类型不正确，应该是:'3,2,1'; 注意不能用汉字的的逗号分隔符");
        }
        String bill_id = request.getParameter("_control_bill_id_");
        BillTemplate billTemplate = ObjectCache.get(bill_id,
                request);
        String myNum = BillService.resolveTableParam(request,
                billTemplate.mainArea.tableName);
        if (WebUtil.isBlank(myNum)) {
            myNum = WebUtil.generateSerialId();
        }
        BillService.persistBill(billTemplate, request, myNum);
        // The copy statements select the group row by myNum, so they run only after persistBill
        // has saved it.
        String sql = "" + buildGroupCopySql(myNum);
        SqlUpdater.executeUpdate(sql);
        OptionService.clearCache();
    }

    /**
     * Builds two INSERT…SELECT statements in one string. The first creates the group's root row in
     * xt_option_code with ischild '0'. The second creates an option source over xt_option_code
     * with a new serial id, copying template and sdzd from the group.
     */
    private static String buildGroupCopySql(String myNum)
            throws Exception {
        String insertSql = "";
        String copySql = "insert xt_option_code (id,group_name,ischild)  (select id,group_name,'0' from  xt_option_group where id = '"
                + WebUtil.escapeSqlQuote(myNum) + "'       )";
        insertSql = insertSql + copySql + "   ";
        String optionId = WebUtil.generateSerialId();
        copySql = "insert xt_option_source(id,option_name,table_name,value_col_name,titile_col_name,order_col_name,filter,option_type,xtbz,template,sdzd)  ( select '"
                + optionId
                + "',group_name,'xt_option_code','code_value','code_title','code_order',"
                + "'enabled = ''1'' and group_name='''+ group_name +''' and ischild =''1''',"
                + " '1','0',template,sdzd from xt_option_group where id = '"
                + WebUtil.escapeSqlQuote(myNum) + "'       )";
        insertSql = insertSql + copySql + "   ";

        return insertSql;
    }

    /**
     * Does the same job as buildGroupCopySql, but it reads the group's values in Java first and
     * inserts them as literals. It then refreshes the caches for xt_option_code.
     */
    public static void copyOptionGroup(String id)
            throws Exception {
        String sql = "select id ,group_name,template,sdzd from xt_option_group where id = '"
                + WebUtil.escapeSqlQuote(id) + "'";
        String[] tmp = SqlQuery.queryRows(sql);
        // The values are read by position in select-list order: id, group_name, template, then
        // sdzd.
        String groupName = tmp[1];
        String template = tmp[2];
        String sdzd = tmp[3];

        String insertSql = "insert xt_option_code (id,group_name,ischild) values ('"
                + WebUtil.escapeSqlQuote(id) + "','" + WebUtil.escapeSqlQuote(groupName) + "','0')";

        SqlUpdater.executeUpdate(insertSql);

        String optionId = WebUtil.generateSerialId();
        insertSql = "insert xt_option_source(id,option_name,table_name,value_col_name,titile_col_name,order_col_name,filter,option_type,xtbz,template,sdzd) values ('"
                + optionId
                + "','"
                + WebUtil.escapeSqlQuote(groupName)
                + "','xt_option_code','code_value','code_title','code_order' "
                + ",'enabled = ''1'' and group_name=''"
                + WebUtil.escapeSqlQuote(groupName)
                + "'' and ischild =''1''','1','0','"
                + WebUtil.escapeSqlQuote(template) + "','" + WebUtil.escapeSqlQuote(sdzd) + "')";
        SqlUpdater.executeUpdate(insertSql);

        CacheRefresher.refreshForTable("xt_option_code");
    }

    /**
     * Copies the group's current template onto every option source named after the group, then
     * refreshes the xt_option_source caches.
     */
    public static void updateOptionSourceTemplate(String id)
            throws Exception {
        String sql = "select group_name,template from xt_option_group where id = '"
                + WebUtil.escapeSqlQuote(id) + "'";
        String[] tmp = SqlQuery.queryRows(sql);
        String groupName = tmp[0];
        String template = tmp[1];

        String insertSql = "update xt_option_source set template = '"
                + WebUtil.escapeSqlQuote(template) + "' where option_name = '" + WebUtil.escapeSqlQuote(groupName) + "'";

        SqlUpdater.executeUpdate(insertSql);

        CacheRefresher.refreshForTable("xt_option_source");
    }

    /**
     * Removes a group in three steps: all its codes, its group rows, and the option sources whose
     * filter names it. All three are matched by group name, not by id.
     */
    public static void deleteOptionGroup(String id)
            throws Exception {
        String sql = "select id ,group_name from xt_option_group where id = '"
                + WebUtil.escapeSqlQuote(id) + "'";
        String[] tmp = SqlQuery.queryRows(sql);
        String groupName = tmp[1];
        String insertSql = "delete from xt_option_code where group_name = '"
                + WebUtil.escapeSqlQuote(groupName) + "'";

        SqlUpdater.executeUpdate(insertSql);

        insertSql = "delete from xt_option_group where group_name = '"
                + WebUtil.escapeSqlQuote(groupName) + "'";

        SqlUpdater.executeUpdate(insertSql);

        insertSql = "delete from xt_option_source where table_name = 'xt_option_code' and filter like '%group_name=''"
                + WebUtil.escapeSqlQuote(escapeLike(groupName)) + "''%'";

        SqlUpdater.executeUpdate(insertSql);
        CacheRefresher.refreshForTable("xt_option_code");
    }

    /**
     * Uses square-bracket escaping for LIKE patterns. "[" is replaced first so the brackets added
     * for % and _ are not escaped again. For example, "a_b" becomes "a[_]b", and null becomes "".
     */
    private static String escapeLike(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("[", "[[]").replace("%", "[%]").replace("_", "[_]");
    }

    /**
     * "&" is replaced first so the entities produced by the later replacements are not escaped a
     * second time. null becomes "".
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Takes the parent id from father_id, then from id, then from the list model's default filter.
     * It throws if all three are blank and returns the value trimmed.
     */
    private static String resolveFatherId(ListModel listModel,
                                          HttpServletRequest request) throws Exception {
        String fatherId = request.getParameter("father_id");
        if (WebUtil.isBlank(fatherId)) fatherId = request
                .getParameter("id");
        if (WebUtil.isBlank(fatherId)) {
            fatherId = listModel.defaultFilter;
        }
        if (WebUtil.isBlank(fatherId)) {
            throw new Exception("编码的类型不存在！");
        }
        fatherId = fatherId.trim();
        return fatherId;
    }

    /**
     * Renders the option list page for one parent as an HTML table holding the search form and the
     * list. It returns "" when the parent maps to no single option source.
     */
    public static String buildOptionTreeHtml(HttpServletRequest request) throws Exception {
        String result = "";
        String module_name = ModuleCache
                .getModuleName(request);
        OptionSource m_os = null;

        String m_enterLine = "\r\n";

        ListModel listModel = ConfigCache.getOrCreate(module_name);
        String modul_id = request.getParameter("modul_id");
        MenuItem menuItem = ModuleCache.getModule(modul_id);

        String pkValue = "";
        String submitUrl = "";
        if (menuItem != null) submitUrl = menuItem.hrefUrl;
        // init runs before the parent is resolved, because resolveFatherId may fall back to
        // listModel.defaultFilter.
        listModel.init(pkValue, pkValue, submitUrl, modul_id, request);

        String fatherId = resolveFatherId(listModel, request);
        listModel.optionCode = fatherId;

        String sql = "select xt_option_source.id from xt_option_code ,xt_option_source where xt_option_source.option_name = xt_option_code.group_name and xt_option_code.id = '"
                + WebUtil.escapeSqlQuote(fatherId.trim()) + "'";
        String[] tmp = SqlQuery.queryRows(sql);
        if (tmp == null || tmp.length != 1) {
            return "";
        }
        m_os = OptionService.getOptionSource(tmp[0]);
        int len = m_os.segmentLength(fatherId.length() - 3);
        int fatherLen = fatherId.length() + len;
        // With a multi-segment template, only direct children are listed: ids that start with the
        // parent and are exactly one segment longer. Otherwise every coded row of the group is
        // listed, meaning any id longer than the three-character prefix.
        if (m_os.template.length > 1) {
            listModel.defaultFilter = " id like '" + WebUtil.escapeSqlQuote(fatherId)
                    + "%' and len(id) = " + Integer.toString(fatherLen);
        } else {
            listModel.defaultFilter = " id like '" + WebUtil.escapeSqlQuote(fatherId)
                    + "%' and len(id) >3 ";
        }

        result = result
                + " <table width=\"100%\"  border=\"0\" cellspacing=\"0\" cellpadding=\"5\">"
                + m_enterLine;
        result = result + "<form name=\"form1\" action=\"list.jsp\" method=\"get\">"
                + m_enterLine;
        result = result + "  <tr>" + m_enterLine;
        result = result + "    <td>" + m_enterLine;
        result = result + listModel.buildSearchForm(request) + m_enterLine;
        result = result + "\t</td>" + m_enterLine;
        result = result + "  </tr><input type=\"hidden\" name=\"modul_id\" value=\" "
                + escapeHtml(request.getParameter("modul_id")) + "\">" + m_enterLine;
        result = result
                + "  </tr><input type=\"hidden\" name=\"father_id\" value=\" " + fatherId
                + "\">" + m_enterLine;
        result = result
                + "<input type=\"hidden\" name=\"father_id\" value=\" " + fatherId + "\">"
                + m_enterLine;
        result = result + "</form> " + m_enterLine;
        result = result + "  <tr>" + m_enterLine;
        result = result + "    <td height=\"5\"></td>" + m_enterLine;
        result = result + "  </tr>" + m_enterLine;
        result = result + "  <tr>" + m_enterLine;
        result = result + "    <td>" + m_enterLine;
        // render runs after defaultFilter has been replaced, so the list shows only the rows
        // chosen above.
        result = result + listModel.render(request) + m_enterLine;
        result = result + "\t</td>" + m_enterLine;
        result = result + "  </tr>" + m_enterLine;
        result = result + "</table>" + m_enterLine;
        result = result + "" + m_enterLine;
        return result;
    }

    /**
     * Checks the template and sdzd request parameters. Every comma-separated part must be an
     * integer. A template with several parts needs every part above zero, and so does any template
     * when sdzd is "1". For example, "3,2,1" passes, and "0" passes unless sdzd is "1".
     */
    public static boolean isValidTemplate(HttpServletRequest request)
            throws Exception {
        String templateStr = request.getParameter("template");
        String sdzd = request.getParameter("sdzd");

        String[] tmp = WebUtil.splitTrimmed(templateStr, ",");
        for (int i = 0; i < tmp.length; i++) {
            if (!WebUtil.isIntegerString(tmp[i])) {
                return false;
            }
        }

        // A blank sdzd is checked by the same rule as any value other than "1".
        if (WebUtil.isBlank(sdzd)) {
            if (tmp.length > 1) {
                for (int i = 0; i < tmp.length; i++) {
                    if (WebUtil.parseIntSafe(tmp[i]) <= 0) {
                        return false;
                    }
                }
            }
            return true;
        }
        if (sdzd.equalsIgnoreCase("1")) {
            for (int i = 0; i < tmp.length; i++) {
                if (WebUtil.parseIntSafe(tmp[i]) <= 0) {
                    return false;
                }
            }
        } else {
            if (tmp.length > 1) {
                for (int i = 0; i < tmp.length; i++) {
                    if (WebUtil.parseIntSafe(tmp[i]) <= 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Decides whether a group's template may be changed to the request's template. It returns
     * false when the group row is not found, when the stored template is the single value "0", or
     * when the new text is longer and the source is not deletable. Otherwise the new text must
     * begin with the old one.
     */
    public static boolean isTemplateAllowed(HttpServletRequest request) throws Exception {
        String templateStr = request.getParameter("template");
        String myNum = request.getParameter("lfbaseprimarykey");
        String sql = "select template,group_name from xt_option_group where id = '"
                + WebUtil.escapeSqlQuote(myNum) + "'";
        String[] oldVal = SqlQuery.queryRows(sql);

        // The select asks for two values, template and group_name, so any other count means no
        // usable group row.
        if (oldVal == null || oldVal.length != 2) {
            return false;
        }
        String oldTemplateStr = oldVal[0];
        String[] tmp = WebUtil.splitTrimmed(oldTemplateStr, ",");
        if (tmp.length < 2 && tmp[0].equalsIgnoreCase("0")) {
            return false;
        }
        String groupName = oldVal[1];
        if (templateStr.length() > oldTemplateStr.length()) {
            OptionSource source = OptionService.findOptionSourceByName(groupName);
            if (!source.isDeletable()) {
                return false;
            }
        }
        // a new template may only extend the old one
        if (templateStr.regionMatches(true, 0, oldTemplateStr, 0, oldTemplateStr.length())) {
            return true;
        }
        return false;
    }

}
