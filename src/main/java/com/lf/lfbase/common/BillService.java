/*
 * Turns bill forms posted over HTTP into SQL for the tables a BillTemplate describes, and also
 * checks, deletes, reads and renders those bills. Saving runs saveBill, then saveBillData, then
 * persistBill. That path validates the main area and the subareas, then queues the main insert,
 * one insert per non-empty subarea row, summary updates, linkage SQL and file-status updates, and
 * passes them together to SqlUpdater.executeScript. updateBill follows the same pattern:
 * buildSaveSql makes the main update, and each subarea's rows are deleted and inserted again.
 * Subarea cells are read from parameters named "_subarea_<areaId>_<name>_<row>", with
 * "_subarea_<areaId>_maxcount" giving the row count. bill.mainArea.remark is shared scratch: the
 * save builders put the current unique-column condition there, and isDuplicateRecord or
 * hasDuplicateExcluding read it back.
 */
package com.lf.lfbase.common;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

/**
 * 单据业务服务类
 * <p>
 * 负责单据的保存、查询、删除、审核等完整业务流程。
 * </p>
 */
public final class BillService {

    /**
     * Inserts two permission rows for the given id, each with a fresh serial key. The first is an
     * xt_bm_qx row linking bm_id '100' to the id as qxz_id; the second is an xt_qxz_qx row
     * granting module xt_000100 with data_qx '4'. The two inserts run as separate executeUpdate
     * calls, so a failure in the second leaves the first row stored.
     */
    public static void grantDefaultPermission(String departmentId) throws Exception {
        String xtBmQXId = WebUtil.generateSerialId();
        String sql = "";
        sql = "insert xt_bm_qx (id,bm_id,qxz_id) values('" + xtBmQXId + "','100','" + departmentId + "')";
        SqlUpdater.executeUpdate(sql);
        // A new serial id is taken so the second row does not reuse the key of the first.
        xtBmQXId = WebUtil.generateSerialId();
        sql = "insert into xt_qxz_qx (id,qxz_id,modul_id,data_qx ) values ('" + xtBmQXId + "','" + departmentId + "','xt_000100','4')";
        SqlUpdater.executeUpdate(sql);
    }

    /**
     * 检查批量添加记录是否有重复。
     */
    private static void checkUniqueFields(BillTemplate bill, LowerCaseMap uniqueCondition, ArrayList uniqueFileds, LowerCaseMap uniqueLabel) throws Exception {
        // For each multi-column unique group that persistBill collected, counts the existing
        // main-table rows that match the group's ANDed condition. Any match throws with the
        // group's joined item titles. For example, if columns a and b both name group g, the
        // condition is "a='x'  and b='y' " and the message lists both titles.
        String sql = "";
        String condition = "";
        String fieldName = "";
        String uniqueStr[];
        int count = 0;
        // A null group list skips the loop entirely, and execution goes straight to the sequence
        // token.
        for (int i = 0; uniqueFileds != null && i < uniqueFileds.size(); i++) {
            fieldName = (String) uniqueFileds.get(i);
            condition = (String) uniqueCondition.getIgnoreCase(fieldName);
            sql = "select count(*) from " + bill.mainArea.tableName + " where " + condition;
            uniqueStr = SqlQuery.queryRows(sql);
            // The first value returned by the count query is parsed as the number of matching
            // rows.
            count = WebUtil.parseIntSafe(uniqueStr[0]);
            if (count > 0) {
                throw new Exception((String) uniqueLabel.getIgnoreCase(fieldName) + " 不允许同时重复！");
            }
        }
        // The sequence token is generated only after every group has passed, and it is generated
        // even when there were no groups to check.
        bill.generateSequenceToken();
    }

    /**
     * 判断表是否存在自动关键字列。
     */
    private static boolean hasAutoKeyword(String tableName) throws Exception {
        // Returns true when xt_list_keyword_item lists an 'autokeyword' column for the table.
        // persistBill and buildSaveSql use this to decide whether to write the accumulated keyword
        // text into the main row.
        String sql = "select count(*) from xt_list_keyword_item where table_col_name ='autokeyword' and table_name = '" + tableName + "'";
        String tmp[] = SqlQuery.queryRows(sql);
        int count = WebUtil.parseIntSafe(tmp[0]);
        if (count > 0) {
            return true;
        }
        return false;
    }

    /**
     * 判断表是否存在自动关键字视图。
     */
    private static boolean hasAutoKeywordView(String tableName) throws Exception {
        // Subarea counterpart of hasAutoKeyword: it looks the table up in
        // view_subtable_autokeyword. getSqlByUnb uses it to decide whether each inserted row gets
        // an autokeyword value.
        String sql = "select count(*) from view_subtable_autokeyword where  table_name = '" + tableName + "'";
        String tmp[] = SqlQuery.queryRows(sql);
        int count = WebUtil.parseIntSafe(tmp[0]);
        if (count > 0) {
            return true;
        }
        return false;
    }

    /**
     * 检查记录是否已存在（唯一性校验）。
     */
    private static boolean isDuplicateRecord(BillTemplate bill) throws Exception {
        // remark holds the "col=value " fragment that persistBill stored for the latest unique
        // column. A blank fragment means there is nothing to check.
        if (WebUtil.isBlank(bill.mainArea.remark)) {
            return false;
        }
        // No row is excluded from the count because on insert the new record is not in the table
        // yet, so any match is another record.
        String sql = "select count(*) from " + bill.mainArea.tableName + " where " + bill.mainArea.remark;
        String tmp[] = SqlQuery.queryRows(sql);
        int count = WebUtil.parseIntSafe(tmp[0]);
        if (count > 0) {
            return true;
        }
        return false;
    }

    /**
     * 处理表参数。
     */
    public static String resolveTableParam(HttpServletRequest request, String tableName) throws Exception {
        // Chooses a primary key for a few system tables, and returns null for all others so
        // callers generate a serial id. The checks run in sequence, so for a given name at most
        // one branch matches. xt_tables uses the posted table_name as its key; xt_bm and
        // xt_bill_lists use the posted id; xt_option_group and xt_tables_define draw from
        // generators.
        String id = null;
        if (tableName.equalsIgnoreCase("xt_option_group")) {
            id = OptionService2.nextGroupId();
        }
        if (tableName.equalsIgnoreCase("xt_tables")) {
            id = request.getParameter("table_name");
        }
        if (tableName.equalsIgnoreCase("xt_tables_define")) {
            id = SequenceGenerator.nextSequence("xt_tables_define");
        }
        if (tableName.equalsIgnoreCase("xt_bm") || tableName.equalsIgnoreCase("xt_bill_lists")) {
            id = request.getParameter("id");
        }
        return id;
    }

    /**
     * 保存单据数据。
     */
    public static String saveBill(HttpServletRequest request) throws Exception {
        // The template is found by the _control_bill_id_ parameter and refreshed from the request
        // before anything is read from it. The id returned is the key of the new record.
        String modulName = request.getParameter("_control_bill_id_");
        BillTemplate bill = ObjectCache.get(modulName, request);
        ListCache.refreshBill(bill, request);
        return saveBillData(bill, request);
    }

    /**
     * 检查负数单据处理。
     */
    private static void processCzbm(BillTemplate bill, HttpServletRequest request) throws Exception {
        // A bill counts as red only when the czbm parameter names the main table, ignoring case.
        // The main area and then each subarea are then checked so that no required-sum value is
        // positive.
        boolean isRedBill = false;
        String isRed = request.getParameter("czbm");
        if (!WebUtil.isBlank(isRed) && isRed.equalsIgnoreCase(bill.mainArea.tableName)) {
            isRedBill = true;
        }
        if (isRedBill == true) {
            checkRedBillPositive(bill.mainArea, request);
            for (int i = 0; i < bill.subAreas.length; i++) {
                checkRedSubareaPositive(bill.subAreas[i], request);
            }
        }
    }

    /**
     * 持久化单据数据。
     */
    public static void persistBill(BillTemplate bill, HttpServletRequest request, String id) throws Exception {
        // All validations run before any SQL is built, in this order: red-bill sign checks,
        // main-area popup checks, main-area hierarchy code, then subarea popup checks. A throw
        // here leaves the database untouched.
        processCzbm(bill, request);
        checkPopupDataValid(bill.mainArea, request);
        checkHierarchyCodeValid(bill.mainArea, request);
        for (int i = 0; i < bill.subAreas.length; i++) {
            checkPopupValues(bill.subAreas[i], request);
        }
        ArrayList sqlNewList = new ArrayList();
        String sql = "";
        String ls_insertField = "";
        String ls_insertValue = "";
        // The code computed from the id must pass the encryption-key check. It then becomes the
        // first element of qxBmCols while the first column is processed.
        String allidName = CodeCalculator.computeCode(id);
        PermissionCheck.checkEncryptionKey(allidName);
        String tmp = null;
        LowerCaseMap uniqueCondition = new LowerCaseMap();
        LowerCaseMap uniqueLabel = new LowerCaseMap();
        ArrayList uniqueFileds = new ArrayList();
        // remark is cleared so that isDuplicateRecord does not reuse a condition left on the
        // cached template by an earlier save.
        bill.mainArea.remark = "";
        // Collects xt_file_index status updates for uploaded files. They join the batch after the
        // linkage statement.
        ArrayList uld_up_ql_refID = new ArrayList();
        boolean hasKeyword = hasAutoKeyword(bill.mainArea.tableName);
        // Accumulates display text from every column and subarea row, which becomes the
        // autokeyword value.
        String allidValue = "";
        for (int i = 0; i < bill.mainArea.columns.length; i++) {
            if (i == 0) {
                // qxBmCols[0] is set only on the first pass and only when the array has an
                // element, so an empty array is left alone.
                if (bill.qxBmCols.length > 0) {
                    bill.qxBmCols[0] = allidName;
                }
            }
            // Outside xt_tables the autokeyword column is skipped here, because its value is
            // appended after the loop from allidValue. Columns with a blank table name and the
            // primary key column are also skipped; the key is added last with the id.
            if ((bill.mainArea.tableName.equalsIgnoreCase("xt_tables"))
                    || !bill.mainArea.columns[i].tableColName.equalsIgnoreCase("autokeyword")) {
                if (WebUtil.isBlank(bill.mainArea.columns[i].tableColName)) {
                    continue;
                }
                if (bill.mainArea.columns[i].tableColName.equalsIgnoreCase(bill.mainArea.pkColName)) {
                    continue;
                }

                // 031 是多选列表框
                if (bill.mainArea.columns[i].itemType.equalsIgnoreCase("031")) {
                    ls_insertField = ls_insertField + bill.mainArea.columns[i].tableColName + ",";
                    // getParameterValues returns null when nothing was selected, and the column
                    // value then becomes "". The same null array is still handed to
                    // joinWithCommaSuffix for the keyword and stored text.
                    String values[] = request.getParameterValues(bill.mainArea.columns[i].itemName);
                    if (values != null && values.length > 0) {
                        bill.mainArea.columns[i].value = WebUtil.joinWithPrefix(values, ",");
                    } else {
                        bill.mainArea.columns[i].value = "";
                    }

                    // The stored and keyword form uses joinWithCommaSuffix, while column.value
                    // above keeps the joinWithPrefix form.
                    String tmpValue = WebUtil.joinWithCommaSuffix(values, ",");

                    allidValue = allidValue + bill.mainArea.columns[i].lookupDisplay(tmpValue);
                    tmp = bill.mainArea.columns[i].formatValue(tmpValue);
                    ls_insertValue = ls_insertValue + tmp;
                    continue;
                }

                // 131 是日期加时间
                if (bill.mainArea.columns[i].itemType.equalsIgnoreCase("131")) {
                    ls_insertField = ls_insertField + bill.mainArea.columns[i].tableColName + ",";
                    // Date and time arrive as two parameters, the item name and the item name plus
                    // "_time". A blank date yields "" even when a time was sent; a blank time
                    // keeps only the date; otherwise the value is date, a space, then time.
                    String subs = request.getParameter(bill.mainArea.columns[i].itemName);
                    String tmp_hour = request.getParameter(bill.mainArea.columns[i].itemName + "_time");
                    String value = "";
                    if (WebUtil.isBlank(subs)) {
                        value = "";
                    } else if (WebUtil.isBlank(tmp_hour)) {
                        value = subs;
                    } else {
                        value = subs + " " + tmp_hour;
                    }
                    tmp = bill.mainArea.columns[i].formatValue(value);
                    ls_insertValue = ls_insertValue + tmp;
                    continue;
                }

                // 051 是HTML 编辑器类型
                if (bill.mainArea.columns[i].itemType.equalsIgnoreCase("051")) {
                    ls_insertField = ls_insertField + bill.mainArea.columns[i].tableColName + ",";
                    // The editor's text is gathered by collectSubareaValues from the request and
                    // stored on the column so later readers see the same value.
                    String value = bill.mainArea.columns[i].collectSubareaValues(request);
                    bill.mainArea.columns[i].value = value;
                    allidValue = allidValue + bill.mainArea.columns[i].lookupDisplay(value);
                    tmp = bill.mainArea.columns[i].formatValue(value);
                    ls_insertValue = ls_insertValue + tmp;
                    continue;
                }
                // 010 自动编号，在后面统一生成
                if (bill.mainArea.columns[i].itemType.equalsIgnoreCase("010")) {
                    // Auto-number columns are left out here and appended after the uniqueness
                    // checks, so numbers are drawn only for bills that pass validation.
                    continue;
                }
                // 080 是文件上传类型
                if (bill.mainArea.columns[i].itemType.equalsIgnoreCase("080")) {
                    ls_insertField = ls_insertField + bill.mainArea.columns[i].tableColName + ",";
                    // The stored value is the posted "_old_file" id. A non-blank id queues an
                    // update marking that xt_file_index row with status '1'; a blank or missing id
                    // is formatted as the column value with no status update.
                    String old_value = request.getParameter(bill.mainArea.columns[i].itemName + "_old_file");

                    if (!WebUtil.isBlank(old_value)) {
                        uld_up_ql_refID.add("update  xt_file_index set status = '1' where id ='" + escapeValue(old_value) + "'");
                    }

                    bill.mainArea.columns[i].value = old_value;
                    tmp = bill.mainArea.columns[i].formatValue(old_value);
                    ls_insertValue = ls_insertValue + tmp;
                    continue;
                }
                ls_insertField = ls_insertField + bill.mainArea.columns[i].tableColName + ",";

                // Plain columns: a blank posted value falls back to the column's defaultValue. The
                // resulting value feeds the keyword twice, once through lookupDisplay and once
                // through appendTruncatedValue.
                String tmp_value = request.getParameter(bill.mainArea.columns[i].itemName);

                if (WebUtil.isBlank(tmp_value)) {
                    tmp_value = bill.mainArea.columns[i].defaultValue;
                }
                bill.mainArea.columns[i].value = tmp_value;
                allidValue = allidValue + bill.mainArea.columns[i].lookupDisplay(tmp_value);
                allidValue = allidValue
                        + bill.mainArea.appendTruncatedValue(bill.mainArea.columns[i].itemName, tmp_value);

                tmp = bill.mainArea.columns[i].formatValue(tmp_value);
                ls_insertValue = ls_insertValue + tmp;
                // The fragment drops the last character of the formatted value, which is the
                // separator that joins the values list. For example, a formatted value "'abc'," on
                // column code gives "code='abc' ".
                String where_b = bill.mainArea.columns[i].tableColName + "=" + tmp.substring(0, tmp.length() - 1) + " ";
                // Only a column whose isUnique is "1" is checked against the table, and only when
                // the user actually posted a value, so a filled-in default never triggers the
                // check. remark keeps the fragment of the last such column.
                if (bill.mainArea.columns[i].isUnique.equalsIgnoreCase("1")) {
                    bill.mainArea.remark = where_b;
                    String debackTmpValue = request.getParameter(bill.mainArea.columns[i].itemName);
                    if (!WebUtil.isBlank(debackTmpValue)) {

                        if (isDuplicateRecord(bill)) {
                            throw new Exception(bill.mainArea.columns[i].itemTitle + " 不允许重复！ ");
                        }
                    }
                }
                // 判断是否需要在添加的过程中检查唯一性，如果需要把语句累加起来，并加上SQL 的And。
                if (!WebUtil.isBlank(bill.mainArea.columns[i].multicolumnUnique)) {
                    // multicolumnUnique lists the groups this column belongs to. The first member
                    // of a group starts its condition and label; each later member appends " and
                    // <fragment>" to the condition and " ,<title>" to the label. The group list is
                    // searched with contains, while the two maps are case-insensitive.
                    String columns[] = WebUtil.splitTrimmed(bill.mainArea.columns[i].multicolumnUnique, ",");
                    for (int k = 0; k < columns.length; k++) {
                        if (uniqueFileds.contains(columns[k])) {
                            String tmpStr = (String) uniqueCondition.getIgnoreCase(columns[k]);
                            tmpStr = tmpStr + " and " + where_b;
                            uniqueCondition.putIgnoreCase(columns[k], tmpStr);
                            tmpStr = (String) uniqueLabel.getIgnoreCase(columns[k]);
                            tmpStr = tmpStr + " ," + bill.mainArea.columns[i].itemTitle;
                            uniqueLabel.putIgnoreCase(columns[k], tmpStr);
                        } else {
                            uniqueCondition.putIgnoreCase(columns[k], where_b);
                            uniqueLabel.putIgnoreCase(columns[k], bill.mainArea.columns[i].itemTitle);
                            uniqueFileds.add(columns[k]);
                        }
                    }

                }
            }
        }

        // Group checks wait until every main column has been read, so each condition includes all
        // member columns.
        checkUniqueFields(bill, uniqueCondition, uniqueFileds, uniqueLabel);
        UserLogin u = new UserLogin();
        // The session attribute "userInfo" is expected to be a String[] row. Its userName becomes
        // the default auto-number prefix.
        u.fillFromRow((String[]) request.getSession().getAttribute("userInfo"));
        String unitCode = u.userName;
        // 生成自动编码
        BillAreaItem rule;
        // Each auto-number column takes its prefix from the posted itemNoReferBmCol parameter, or
        // from the user name when that field is blank. The suffix comes from the
        // itemNoReferOptionCol parameter, and DjhProcedure receives the source id and
        // "table.column".
        for (int i = 0; i < bill.mainArea.columns.length; i++) {
            rule = bill.mainArea.columns[i];
            if (!rule.itemType.equalsIgnoreCase("010")) {
                continue;
            }
            String prefix;
            if (WebUtil.isBlank(rule.itemNoReferBmCol)) {
                prefix = unitCode;
            } else {
                prefix = request.getParameter(rule.itemNoReferBmCol);
            }
            String suffix = request.getParameter(rule.itemNoReferOptionCol);
            String fullColumn = bill.mainArea.tableName + "." + rule.tableColName;
            String EN = DjhProcedure.callComplexDjh(rule.itemNoSourceId, prefix, suffix, fullColumn);
            ls_insertField = ls_insertField + rule.tableColName + ",";
            tmp = bill.mainArea.columns[i].formatValue(EN);
            ls_insertValue = ls_insertValue + tmp;
        }

        // Keyword text from every non-empty subarea row is added after the main columns, in
        // subarea and then row order.
        for (int i = 0; i < bill.subAreas.length; i++) {
            String strCount = request.getParameter("_subarea_" + bill.subAreas[i].areaId + "_maxcount");
            int count = WebUtil.parseIntSafe(strCount);
            for (int j = 0; j < count; j++) {
                if (isSubareaRowEmpty(request, bill.subAreas[i], j)) {
                    continue;
                }
                allidValue = allidValue + getallidValuesFromChild(request, bill.subAreas[i], j);
            }
        }
        // Text longer than 1470 characters is cut to its first 1460 before the qxRyCols suffix is
        // added. For example, 1500 characters become 1460 plus that suffix.
        if (allidValue.length() > 1470) {
            allidValue = allidValue.substring(0, 1460);
        }
        if (bill.qxRyCols.length > 0) {
            allidValue = allidValue + bill.qxRyCols[0];
        }
        // When the table has an autokeyword column, the field and its quoted, escaped text are
        // appended before the primary key.
        if (hasKeyword) {
            ls_insertField = ls_insertField + "autokeyword,";
            if (WebUtil.isBlank(allidValue)) {
                allidValue = "";
            }
            ls_insertValue = ls_insertValue + "'" + WebUtil.escapeSqlQuote(allidValue) + "',";
        }
        // The primary key column and its id are added last. Trailing commas are trimmed so the
        // field list and value list line up by position.
        String insertFields = (ls_insertField + bill.mainArea.pkColName + ",").trim();
        if (insertFields.endsWith(",")) {
            insertFields = insertFields.substring(0, insertFields.length() - 1);
        }
        String insertValues = (ls_insertValue + "'" + escapeValue(id) + "',").trim();
        if (insertValues.endsWith(",")) {
            insertValues = insertValues.substring(0, insertValues.length() - 1);
        }
        // The main insert goes into the batch first, so the subarea rows that refer to it follow
        // it in the script.
        sqlNewList.add("insert into " + bill.mainArea.tableName + " (" + insertFields + ")   values (" + insertValues + ")");

        for (int i = 0; i < bill.subAreas.length; i++) {
            String allidValueByCh = "";
            // For this voucher subarea, the debit and credit account lists are computed once and
            // shared by every row, so each row's dfkm can take the opposite side.
            if (bill.subAreas[i].areaId.equalsIgnoreCase("sub_cw_jzpz_cw_jzpz_sub")) {
                allidValueByCh = getAllidValueByCh(request);
            }

            String strCount = request.getParameter("_subarea_" + bill.subAreas[i].areaId + "_maxcount");
            int count = WebUtil.parseIntSafe(strCount);

            for (int j = 0; j < count; j++) {
                if (isSubareaRowEmpty(request, bill.subAreas[i], j)) {
                    continue;
                }
                sql = getSqlByUnb(request, bill.subAreas[i], j, id, allidValueByCh);
                sqlNewList.add(sql);
            }
            // The duplicate checks run after the row inserts are queued but before anything
            // executes, so a throw discards the whole batch.
            checkSubareaDuplicates(request, bill.subAreas[i], count, id);
        }

        for (int i = 0; i < bill.subAreas.length; i++) {
            // Each subarea may add one update that copies its totals into the main row. A blank
            // result means no column of that subarea feeds the main table.
            sql = buildSummaryUpdate(request, bill.subAreas[i], id, bill.mainArea.tableName);
            if (!WebUtil.isBlank(sql)) {
                sqlNewList.add(sql);
            }
        }

        // 更新关联单据
        String linkSqls[] = BillLinkage.buildLinkSql(bill.mainArea.tableName, "0", id, bill);
        // The linkage result holds the SQL, the linked table and the linked key, in that order.
        // This path passes "0", updateBill passes "1" and deleteBill passes "2".
        if (!WebUtil.isBlank(linkSqls[0])) {
            sqlNewList.add(linkSqls[0]);
        }
        String tbName = linkSqls[1];
        String keyValue = linkSqls[2];
        BillTemplate subBill = new BillTemplate();
        // The linked bill is loaded before the script runs, so it holds the old state that
        // logModify later compares with the reloaded one.
        if (!WebUtil.isBlank(tbName) && !WebUtil.isBlank(keyValue)) {
            subBill = loadBillDefinition(tbName + "_detailBill", keyValue);
        }
        if (uld_up_ql_refID.size() > 0) {
            for (int k = 0; k < uld_up_ql_refID.size(); k++) {
                sqlNewList.add(uld_up_ql_refID.get(k));
            }
        }
        // 标记之前的红蓝冲单据的情况
        String czbm = request.getParameter("czbm");
        String czhxzd = request.getParameter("czhxzd");
        String cz_id = request.getParameter("cz_id");
        // The earlier record is flagged only when czhxzd is non-blank and not "0", czbm and cz_id
        // are both present, czbm matches word characters and dots, and czhxzd matches word
        // characters. That record's czhxzd column is then set to '1'.
        if (WebUtil.isBlank(czhxzd) == false && czhxzd.equalsIgnoreCase("0") == false) {
            if (WebUtil.isBlank(czbm) == false && WebUtil.isBlank(cz_id) == false
                    && czbm.matches("[\\w.]+") && czhxzd.matches("\\w+")) {
                sqlNewList.add("update " + czbm + " set " + czhxzd + " = '1' where id ='" + escapeValue(cz_id) + "'");
            }
        }
        // Every queued statement goes to executeScript as one array, in the order it was queued.
        String allsqls[] = new String[sqlNewList.size()];
        sqlNewList.toArray(allsqls);
        SqlUpdater.executeScript(allsqls);
        // After execution the linked bill is reloaded and compared with the snapshot taken before
        // the script ran.
        if (WebUtil.isBlank(tbName) == false && WebUtil.isBlank(keyValue) == false) {
            OperationLog.logModify(subBill,
                    BillService.loadBillDefinition(tbName + "_detailBill", keyValue), tbName, keyValue, u);
        }
    }

    /**
     * 保存单据数据。
     */
    public static String saveBillData(BillTemplate bill, HttpServletRequest request) throws Exception {
        String tmp[] = null;
        // The key comes from resolveTableParam, or is a new serial id when that gives none. The
        // same id is passed to persistBill, logged and returned.
        String id = resolveTableParam(request, bill.mainArea.tableName);
        if (WebUtil.isBlank(id)) {
            id = WebUtil.generateSerialId();
        }
        persistBill(bill, request, id);
        // The table's cache is refreshed and the add is logged only after persistBill returns
        // without throwing.
        CacheRefresher.refreshForTable(bill.mainArea.tableName);

        UserLogin u = new UserLogin();
        u.fillFromRow((String[]) request.getSession().getAttribute("userInfo"));
        OperationLog.logAdd(bill.mainArea.tableName,
                id, u);
        return id;
    }

    /**
     * 检查红字单据主区的数值字段不大于0。
     */
    private static void checkRedBillPositive(BillArea subArea, HttpServletRequest request) throws Exception {
        // Reads the table's field metadata. For every field whose isRequiredSum is "1", the
        // main-area parameter with that column name must not be positive. Zero and negative values
        // pass, and the text is parsed with parseDoubleSafe.
        TableDefinition tableDef = TableMetaUtil.getTableInfo(subArea.tableName);
        for (int i = 0; i < tableDef.fields.size(); i++) {
            TableDefine define = (TableDefine) tableDef.fields.get(i);
            if (define.isRequiredSum.equalsIgnoreCase("1") == false) {
                continue;
            }
            double tmpValue = WebUtil.parseDoubleSafe(request.getParameter(define.columnName));
            if (tmpValue > 0) {
                throw new Exception("在回冲的红字单据中，" + tableDef.displayName
                        + "的" + define.displayName + "不允许大于0；");
            }
        }
    }

    /**
     * 检查字段值合法性。
     */
    private static void checkPopupValues(BillArea subArea, HttpServletRequest request) throws Exception {
        // (1)检查是否是使用设置了检查某个字段的弹出式窗口输入的
        ArrayList inDataList = new ArrayList();
        // For each subarea column that has a popup source, popup controls and both check item
        // names, gathers the distinct non-blank row values of the check item. It then queries the
        // popup source for them, filtered by controls read from the main area. Values the popup
        // does not return are listed by their display labels in the thrown message.
        ArrayList inLabelList = new ArrayList();
        String fildValue = "";
        // A subarea with no posted rows needs no check.
        String strCount = request.getParameter("_subarea_" + subArea.areaId + "_maxcount");
        int maxCount = WebUtil.parseIntSafe(strCount);
        if (maxCount < 1) {
            return;
        }
        for (int i = 0; i < subArea.columns.length; i++) {
            if (WebUtil.isBlank(subArea.columns[i].popupSourceId)) {
                continue;
            }
            if (subArea.columns[i].popupControls == null || subArea.columns[i].popupControls.length < 1) {
                continue;
            }
            if (!WebUtil.isBlank(subArea.columns[i].popupCtrlChkDispItemName)
                    && !WebUtil.isBlank(subArea.columns[i].popupCtrlChkItemName)) {
                String vColumn = subArea.columns[i].popupCtrlChkItemName;
                String lColumn = subArea.columns[i].popupCtrlChkDispItemName;
                String controlFieldStr = "";
                String vFieldStr = "";
                // Value item ids and value indexes are parallel lists, and the index at the check
                // item's position names the popup field to filter on. Not finding it is treated as
                // a definition error.
                String vFileds[] = WebUtil.splitTrimmed(subArea.columns[i].popupValueItemIds, ",");
                String vIndextr[] = WebUtil.splitTrimmed(subArea.columns[i].popupValueIndexs, ",");
                for (int j = 0; j < vFileds.length; j++) {
                    if (vFileds[j].equalsIgnoreCase(vColumn)) {
                        vFieldStr = vIndextr[j];
                        break;
                    }
                }
                if (WebUtil.isBlank(vFieldStr)) {
                    throw new Exception("系统定义错误，弹出检查字段必须是弹出带入字段！");
                }
                String pancaoref = "";
                // Only controls whose source area is "main" add filter terms. Any control column
                // containing "ck" adds a hint to the error text.
                for (int j = 0; j < subArea.columns[i].popupControls.length; j++) {
                    if (subArea.columns[i].popupControls[j].popFromAreaType.equalsIgnoreCase("main")) {
                        controlFieldStr = controlFieldStr + "and " + subArea.columns[i].popupControls[j].popColName + "='"
                                + escapeValue(request.getParameter(subArea.columns[i].popupControls[j].popColNameFromAreaItem)) + "' ";
                    }
                    if (subArea.columns[i].popupControls[j].popColName.toLowerCase().indexOf("ck") >= 0) {
                        pancaoref = "可能是仓库中，无此产品，或产品不足";
                    }
                }
                // Without a main-area control the column is not checked at all.
                if (WebUtil.isBlank(controlFieldStr)) {
                    continue;
                }
                String lFieldStr = "";
                for (int j = 0; j < subArea.columns.length; j++) {
                    if (subArea.columns[j].itemName.equalsIgnoreCase(lColumn)) {
                        lFieldStr = subArea.columns[j].itemTitle;
                        break;
                    }
                }
                inDataList.clear();
                inLabelList.clear();
                String dataList = "";
                // Values are kept distinct by searching the built list for the quoted value, and
                // labels stay parallel to the values. For example, rows A, B, A give the list
                // ",'A','B'" and values [A, B] with their two labels.
                for (int j = 0; j < maxCount; j++) {
                    fildValue = request.getParameter("_subarea_" + subArea.areaId + "_" + vColumn + "_" + Integer.toString(j));
                    if (WebUtil.isBlank(fildValue)) {
                        continue;
                    }
                    if (dataList.indexOf("'" + escapeValue(fildValue) + "'") >= 0) {
                        continue;
                    }
                    dataList = dataList + ",'" + escapeValue(fildValue) + "'";
                    inDataList.add(fildValue);
                    fildValue = request.getParameter("_subarea_" + subArea.areaId + "_" + lColumn + "_" + Integer.toString(j));
                    if (WebUtil.isBlank(fildValue)) {
                        fildValue = "";
                    }
                    inLabelList.add(fildValue);
                }
                // substring(1) removes the leading comma of the list before it goes into the IN
                // clause.
                String sql = vFieldStr + " in (" + dataList.substring(1)
                        + ")" + controlFieldStr;
                Popup pSpec = PopupBuilder.getPopupSpec(subArea.columns[i].popupSourceId, request);
                String[] msg = pSpec.queryDistinctValues(vFieldStr, sql, request);// 检查已经输入的值是否都存在
                // When the popup returns as many values as were posted, all are taken as valid.
                // Otherwise each posted value is matched case-insensitively against the result to
                // find the missing ones.
                if (msg.length == inDataList.size()) {
                    continue;
                }
                dataList = "";
                boolean hasData = false;
                for (int j = 0; j < inDataList.size(); j++) {
                    hasData = false;
                    for (int k = 0; k < msg.length; k++) {
                        if (msg[k].equalsIgnoreCase((String) inDataList.get(j))) {
                            hasData = true;
                            break;
                        }
                    }
                    if (hasData == false) {
                        dataList = dataList + (String) inLabelList.get(j) + ",";
                    }
                }
                // The trailing comma of the label list is removed before it is put into the
                // message.
                dataList = dataList.substring(0, dataList.length() - 1);
                throw new Exception("下面的数据不合法：" + lFieldStr + " 为 " + dataList + ";   请重新选择输入！" + pancaoref);
            }
        }
    }

    /**
     * 对负数单据的子区进行检查
     */
    private static void checkRedSubareaPositive(BillArea subArea, HttpServletRequest request) throws Exception {
        // Subarea version of the red-bill check. Every posted row of each isRequiredSum field must
        // be zero or negative. It uses Double.parseDouble, so non-numeric text throws
        // NumberFormatException rather than counting as zero.
        String strCount = request.getParameter("_subarea_" + subArea.areaId + "_maxcount");
        int maxCount = WebUtil.parseIntSafe(strCount);
        if (maxCount < 1) {
            return;
        }
        TableDefinition tableDef = TableMetaUtil.getTableInfo(subArea.tableName);
        for (int i = 0; i < tableDef.fields.size(); i++) {
            TableDefine define = (TableDefine) tableDef.fields.get(i);
            if (define.isRequiredSum.equalsIgnoreCase("1") == false) {
                continue;
            }
            String colume_name = define.columnName;
            String value = "";
            double tmpValue = 0;

            for (int j = 0; j < maxCount; j++) {
                value = request.getParameter("_subarea_" + subArea.areaId + "_" + colume_name + "_" + Integer.toString(j));

                if (WebUtil.isBlank(value)) {
                    continue;
                }

                tmpValue = Double.parseDouble(request.getParameter("_subarea_" + subArea.areaId + "_" + colume_name + "_" + Integer.toString(j)));
                if (tmpValue > 0) {
                    throw new Exception("在回冲的红字单据中，" + tableDef.displayName + "的" + define.displayName + "不允许大于0；");
                }

            }
        }
    }

    /**
     * 检查层次码项目是否还有子项目。
     */
    public static void checkNoChildren(BillArea subArea) throws Exception {
        // Before a delete, finds the first column with a level source, which must be an option
        // source of type "2". It then counts rows whose code starts with this column's value and
        // is longer. For example, code "01" finds child "0101", so the delete is refused.
        OptionSource os = null;
        String tmpSql = "";
        String tmp[] = null;
        String code = "";
        for (int i = 0; i < subArea.columns.length; i++) {
            if (WebUtil.isBlank(subArea.columns[i].itemLevelSourceId))// 判断有没有层次码源
            {
                continue;
            }
            os = OptionService.getOptionSource(subArea.columns[i].itemLevelSourceId);
            if (os == null || os.optionType.equalsIgnoreCase("2") == false) {
                throw new Exception(subArea.columns[i].itemTitle + "列上定义的层次码源不正确,或者不是层次码，请联系系统管理人员！");
            }
            code = subArea.columns[i].value;
            tmpSql = "select count(*) from  " + os.tableName
                    + " where  " + os.valueColName + " like '" + code
                    + "%' and len(" + os.valueColName + ")>" + code.length();
            tmp = SqlQuery.queryRows(tmpSql);
            if (WebUtil.parseIntSafe(tmp[0]) > 0) {
                throw new Exception(" 中间项目不允许直接删除，请先删除其子项目！ ");
            }
            // Only the first column with a level source is examined.
            break; // 只检查一个
        }
    }

    /**
     * 检查表的层级码是否符合规则。
     */
    private static void checkHierarchyCodeValid(BillArea subArea, HttpServletRequest request) throws Exception {
        // Validates the hierarchy code of the first main-area column that has a level source. The
        // source's sdzd set to "1" ends the check at once; otherwise the code must fit the
        // template, its parent must exist and be allowed to take children, and code and name must
        // be unique among siblings.
        OptionSource os = null;
        String cfatherCode = "";
        String tmp[] = null;
        String code = "";
        for (int i = 0; i < subArea.columns.length; i++) {
            if (WebUtil.isBlank(subArea.columns[i].itemLevelSourceId))// 判断有没有层次码源
            {
                continue;
            }
            os = OptionService.getOptionSource(subArea.columns[i].itemLevelSourceId);
            if (os == null || os.optionType.equalsIgnoreCase("2") == false) {
                throw new Exception(subArea.columns[i].itemTitle + "列上定义的层次码源不正确,或者不是层次码，请联系系统管理人员！");
            }
            if (os.sdzd.equalsIgnoreCase("1")) {
                return;
            }
            code = request.getParameter(subArea.columns[i].itemName);

            if (WebUtil.isBlank(code)) {
                throw new Exception(subArea.columns[i].itemTitle + " 是层次码字段，不允许为空！ ");
            }

            // 计算父级编码的长度
            int kipLen = 0;
            // The template holds segment lengths. The loop adds up lengths until the prefix plus
            // the next segment equals the code's length, leaving kipLen as the parent's length.
            // With template [2,2,2], "0102" stops at k=1 with parent "01"; "010" throws at k=1
            // because 4 > 3; "01" gives an empty parent.
            int k = 0;
            for (; k < os.template.length
                    && kipLen + WebUtil.parseIntSafe(os.template[k]) != code.length(); kipLen += WebUtil
                            .parseIntSafe(os.template[k]), k++) {
                if (k == os.template.length - 1
                        || kipLen + WebUtil.parseIntSafe(os.template[k]) > code.length()) {
                    throw new Exception(
                            "层次码不符合其模板要求，其模板是："
                                    + WebUtil.joinWithPrefix(os.template, ","));
                }
            }

            cfatherCode = code.substring(0, kipLen);// 取父亲项目编码
            // The parent must pass assertDeletable; when it returns false the parent is taken as
            // already in use and cannot take children.
            if (!os.assertDeletable(cfatherCode)) {
                throw new Exception(" 层次码的父项目[" + cfatherCode
                        + "]已经使用，不允许在其下边再添加项目 !");
            }
            tmp = null;
            // Top-level codes have an empty parent and skip the parent-existence query.
            if (!WebUtil.isBlank(cfatherCode)) {
                String tmpSql = "select count(*) from  " + os.tableName
                        + " where  " + os.valueColName + " = '" + escapeValue(cfatherCode)
                        + "'";
                tmp = SqlQuery.queryRows(tmpSql);
                if (WebUtil.parseIntSafe(tmp[0]) < 1) {
                    throw new Exception(
                            " 层次码的父亲项目不存在，请先登记其父亲项目["
                                    + cfatherCode + "]！ ");
                }

            }
            // The item name is read from the parameter named by the source's title column.
            String name = request.getParameter(os.titleColName);
            if (WebUtil.isBlank(name)) {
                throw new Exception("层次码的名称字段，不允许为空！ ");
            }

            // 同一级别编码不能重复
            String tmpSql = "select count(*) from  " + os.tableName
                    + " where ( " + os.valueColName + " = '" + escapeValue(code) + "' or "
                    + os.titleColName + " ='" + escapeValue(name) + "' ) and len( "
                    + os.valueColName + ")= " + code.length() + "  and  "
                    + os.valueColName + " like '" + escapeValue(cfatherCode) + "%'";
            tmp = SqlQuery.queryRows(tmpSql);
            if (WebUtil.parseIntSafe(tmp[0]) > 0) {
                throw new Exception(" 层次码的编码和名称在同一层不允许重复！ ");
            }

            break; // 只检查一个
        }
    }

    /**
     * 检查表是否已被审核。
     */
    private static void checkNotAudited(String tableName, String id, String itemId) throws Exception {
        // Only tables whose auditFlag is "1" are checked. The shzt of the row found by the given
        // key column must not be "1"; no row, or any other value, passes.
        TableDefinition tableDef = TableMetaUtil.getTableInfo(tableName);
        if (tableDef.auditFlag.equalsIgnoreCase("1") == false) {
            return;
        }
        String sql = "select shzt from " + tableName + " where " + id + " ='" + escapeValue(itemId) + "'";
        String auditStr[] = SqlQuery.queryRows(sql);
        if (auditStr == null || auditStr.length == 0) {
            return;
        }
        if (auditStr[0].equalsIgnoreCase("1") == false) {
            return;
        }
        throw new Exception("已审核的单据，不允许修改！请先取消审核");
    }

    /**
     * 检查弹出值的有效性。
     */
    private static void checkPopupDataValid(BillArea subArea, HttpServletRequest request) throws Exception {
        // (1)检查是否是使用设置了检查某个字段的弹出式窗口输入的
        String fildValue = "";
        // Main-area counterpart of checkPopupValues. Each checked column has one posted value,
        // every popup control adds a filter regardless of its source area, and the check passes
        // only when the popup returns exactly one value.
        for (int i = 0; i < subArea.columns.length; i++) {
            if (WebUtil.isBlank(subArea.columns[i].popupSourceId)) {
                continue;
            }
            if (subArea.columns[i].popupControls == null || subArea.columns[i].popupControls.length < 1) {
                continue;
            }
            if (!WebUtil.isBlank(subArea.columns[i].popupCtrlChkDispItemName)
                    && !WebUtil.isBlank(subArea.columns[i].popupCtrlChkItemName)) {
                String vColumn = subArea.columns[i].popupCtrlChkItemName;
                String lColumn = subArea.columns[i].popupCtrlChkDispItemName;
                String controlFieldStr = "";
                String vFieldStr = "";
                String vFileds[] = WebUtil.splitTrimmed(subArea.columns[i].popupValueItemIds, ",");
                String vIndextr[] = WebUtil.splitTrimmed(subArea.columns[i].popupValueIndexs, ",");
                for (int j = 0; j < vFileds.length; j++) {
                    if (vFileds[j].equalsIgnoreCase(vColumn)) {
                        vFieldStr = vIndextr[j];
                        break;
                    }
                }
                if (WebUtil.isBlank(vFieldStr)) {
                    throw new Exception("系统定义错误，弹出检查字段必须是弹出带入字段！");
                }
                for (int j = 0; j < subArea.columns[i].popupControls.length; j++) {
                    controlFieldStr = controlFieldStr + "and " + subArea.columns[i].popupControls[j].popColName + "='"
                            + escapeValue(request.getParameter(subArea.columns[i].popupControls[j].popColNameFromAreaItem))
                            + "' ";
                }
                if (WebUtil.isBlank(controlFieldStr)) {
                    continue;
                }
                String lFieldStr = "";
                for (int j = 0; j < subArea.columns.length; j++) {
                    if (subArea.columns[j].itemName.equalsIgnoreCase(lColumn)) {
                        lFieldStr = subArea.columns[j].itemTitle;
                        break;
                    }
                }
                fildValue = "";
                fildValue = request.getParameter(vColumn);
                if (WebUtil.isBlank(fildValue)) {
                    fildValue = "";
                }
                String valueStr = "";
                valueStr = valueStr + ",'" + escapeValue(fildValue) + "'";
                String lValue = request.getParameter(lColumn);
                // A blank display value skips the check for this column.
                if (WebUtil.isBlank(lValue)) {
                    continue;
                }
                if (WebUtil.isBlank(valueStr)) {
                    continue;
                }
                String sql = vFieldStr + " in (" + valueStr.substring(1)
                        + ")" + controlFieldStr;
                Popup pSpec = PopupBuilder.getPopupSpec(subArea.columns[i].popupSourceId, request);
                String[] msg = pSpec.queryDistinctValues(vFieldStr, sql, request);// 检查已经输入的值是否都存在
                // Exactly one match passes. No match, or more than one, throws with the display
                // value.
                if (msg.length == 1) {
                    continue;
                }
                throw new Exception("下面的数据不合法：" + lFieldStr + " 为 " + lValue + ";   重新选择输入！");
            }
        }
    }

    /**
     * 生成子区汇总到主表的更新语句。
     */
    private static String buildSummaryUpdate(HttpServletRequest request, BillArea subArea, String id, String mainTable) throws Exception {
        // Collects subarea columns that name a main-table column. The "dw" column is held aside
        // and placed right after "sl" only when it comes earlier in column order; otherwise it is
        // not summed. The array is sized to the column count, which covers every entry added.
        int sumCount = 0;
        boolean hasZdzy = false;
        BillAreaItem sumCols[] = new BillAreaItem[subArea.columns.length];
        boolean hasUnit = false;
        BillAreaItem unitCol = new BillAreaItem();
        for (int i = 0; i < subArea.columns.length; i++) {
            if (WebUtil.isBlank(subArea.columns[i].uploadMainColName)) {
                continue;
            }
            if (subArea.columns[i].itemName.equalsIgnoreCase("dw")) {
                hasUnit = true;
                unitCol = subArea.columns[i];
            } else {
                sumCols[sumCount] = subArea.columns[i];
                sumCount++;
                // 单位紧跟在数量之后
                if (subArea.columns[i].itemName.equalsIgnoreCase("sl") && hasUnit) {
                    sumCols[sumCount] = unitCol;
                    sumCount++;
                }
            }
        }
        if (sumCount == 0) {
            return "";
        }
        // Type "2" totals start at "0" and are summed; other totals start empty and are
        // concatenated.
        String totals[] = new String[sumCount];
        for (int i = 0; i < sumCount; i++) {
            if (sumCols[i].uploadMainColName.equalsIgnoreCase("zdzy")) {
                hasZdzy = true;
            }
            if (sumCols[i].uploadMainColType.equalsIgnoreCase("2")) {
                totals[i] = "0";
            } else {
                totals[i] = "";
            }
        }
        int maxCount = WebUtil.parseIntSafe(request.getParameter("_subarea_" + subArea.areaId + "_maxcount"));
        String summary = "";
        // Each non-empty row adds a comma to summary, and "zdzy" values are added to it with a
        // leading space. Numeric totals are formatted again after every row, so rounding builds
        // up: with format "0", rows 1.4 and 1.4 give "1" and then "2", not 3.
        for (int row = 0; row < maxCount; row++) {
            if (isSubareaRowEmpty(request, subArea, row)) {
                continue;
            }
            summary = summary + ",";
            for (int k = 0; k < sumCount; k++) {
                String value = request.getParameter("_subarea_" + subArea.areaId + "_" + sumCols[k].itemName + "_" + row);
                if (WebUtil.isBlank(value)) {
                    continue;
                }
                if (sumCols[k].uploadMainColName.equalsIgnoreCase("zdzy")) {
                    summary = summary + " " + value;
                } else if (sumCols[k].uploadMainColType.equalsIgnoreCase("2")) {
                    DecimalFormat format;
                    if (sumCols[k].dateFormat.equalsIgnoreCase("02")) {
                        format = new DecimalFormat("0");
                    } else {
                        format = new DecimalFormat(WebUtil.zeroFractionPattern(sumCols[k].decimalNum));
                    }
                    totals[k] = format.format(WebUtil.parseDoubleSafe(value) + WebUtil.parseDoubleSafe(totals[k]));
                } else {
                    totals[k] = totals[k] + value;
                }
            }
        }
        String setClause = "";
        // The leading comma is dropped, and a summary longer than 1500 characters is cut to 1499.
        if (!WebUtil.isBlank(summary) && (summary = summary.substring(1)).length() > 1500) {
            summary = summary.substring(0, 1499);
        }
        for (int k = 0; k < sumCount; k++) {
            if (sumCols[k].uploadMainColName.equalsIgnoreCase("zdzy")) {
                continue;
            }
            if (sumCols[k].uploadMainColType.equalsIgnoreCase("2")) {
                setClause = setClause + "," + sumCols[k].uploadMainColName + "=" + totals[k];
            } else {
                setClause = setClause + "," + sumCols[k].uploadMainColName + "='" + escapeValue(totals[k]) + "'";
            }
        }
        // zdzy takes the joined row text rather than a total, and it is added only when some
        // summed column targets it.
        if (hasZdzy) {
            setClause = setClause + ",zdzy='" + escapeValue(summary) + "'";
        }
        // Every set term starts with a comma, so the first character is removed. The update
        // targets the main row by its id column.
        String sets = setClause.substring(1);
        return "update " + mainTable + " set " + sets + " where id = '" + escapeValue(id) + "'";
    }

    /**
     * 取出凭证子区的借方科目和贷方科目，格式为 借方科目&&&贷方科目。
     */
    private static String getAllidValueByCh(HttpServletRequest request) throws Exception {
        // Reads the voucher rows that have an account code. A row with jfje above zero adds its
        // code to the debit map, and any other row adds it to the credit map, so duplicates
        // collapse ignoring case. The result is "debits&&&credits"; for example, 1001 debit and
        // 2001 credit give "1001&&&2001".
        String areaId = "sub_cw_jzpz_cw_jzpz_sub";
        int count = WebUtil.parseIntSafe(request.getParameter("_subarea_" + areaId + "_maxcount"));
        LowerCaseMap creditMap = new LowerCaseMap();
        LowerCaseMap debitMap = new LowerCaseMap();
        for (int i = 0; i < count; i++) {
            String kmbm = request.getParameter("_subarea_" + areaId + "_kmbm_" + i);
            if (WebUtil.isBlank(kmbm)) {
                continue;
            }
            String jfje = request.getParameter("_subarea_" + areaId + "_jfje_" + i);
            if (WebUtil.parseDoubleSafe(jfje) > 0.0) {
                debitMap.putIgnoreCase(kmbm, kmbm);
            } else {
                creditMap.putIgnoreCase(kmbm, kmbm);
            }
        }
        String debitList = "";
        for (String key : (Set<String>) debitMap.keySet()) {
            debitList = debitList + "," + (String) debitMap.getIgnoreCase(key);
        }
        if (!WebUtil.isBlank(debitList)) {
            debitList = debitList.substring(1);
        }
        String result = "" + debitList + "&&&";
        String creditList = "";
        for (String key : (Set<String>) creditMap.keySet()) {
            creditList = creditList + "," + (String) creditMap.getIgnoreCase(key);
        }
        if (!WebUtil.isBlank(creditList)) {
            creditList = creditList.substring(1);
        }
        return result + creditList;
    }

    /**
     * 检查子区中不输入重复的数据。
     */
    private static void checkSubareaDuplicates(HttpServletRequest request, BillArea subArea, int count, String id) throws Exception {
        // Columns whose isUnique is "1" or "2" must not repeat within the posted rows; values are
        // compared pairwise ignoring case, so "A" and "a" clash. Columns with "1" are also checked
        // against stored subarea rows.
        if (count <= 0) {
            return;
        }
        String values[] = new String[count];
        for (int j = 0; j < count; j++) {
            values[j] = "";
        }
        for (int i = 0; i < subArea.columns.length; i++) {
            BillAreaItem col = subArea.columns[i];
            if (col.isUnique != null && (col.isUnique.equalsIgnoreCase("2") || col.isUnique.equalsIgnoreCase("1"))) {
                for (int j = 0; j < count; j++) {
                    values[j] = request.getParameter("_subarea_" + subArea.areaId + "_" + col.itemName + "_" + j);
                }
                for (int j = 0; j < count; j++) {
                    if (WebUtil.isBlank(values[j])) {
                        continue;
                    }
                    for (int k = j + 1; k < count; k++) {
                        if (values[j].equalsIgnoreCase(values[k])) {
                            throw new Exception(col.itemTitle + " 在本记录内不允许重复！");
                        }
                    }
                }
            }
            if (col.isUnique != null && col.isUnique.equalsIgnoreCase("1")) {
                for (int j = 0; j < count; j++) {
                    values[j] = request.getParameter("_subarea_" + subArea.areaId + "_" + col.itemName + "_" + j);
                }
                String condition = "";
                for (int j = 0; j < count; j++) {
                    if (WebUtil.isBlank(values[j])) {
                        continue;
                    }
                    String insertValue = col.formatValue(values[j]);
                    // Fragments are built the way persistBill builds them and joined with " or ",
                    // so one query covers every posted value.
                    String where_b = col.tableColName + "=" + insertValue.substring(0, insertValue.length() - 1) + " ";
                    if (!WebUtil.isBlank(condition)) {
                        condition = condition + " or ";
                    }
                    condition = condition + where_b;
                }
                if (WebUtil.isBlank(condition)) {
                    continue;
                }
                // Rows belonging to this parent are excluded because the check runs before
                // updateBill's delete of the old rows executes.
                String where = "(" + condition + ") and " + subArea.fkColName + "<>'" + escapeValue(id) + "'";
                String sql = "select  " + col.tableColName + " from " + subArea.tableName + " where " + where;
                String dup[] = SqlQuery.queryRows(sql);
                if (dup.length > 0) {
                    throw new Exception(col.itemTitle + " 不允许重复！重复的数据是：" + dup[0]);
                }
            }
        }
    }

    /**
     * 取出子区某一行的关键字。
     */
    private static String getallidValuesFromChild(HttpServletRequest request, BillArea subArea, int row) throws Exception {
        // Builds keyword text for one subarea row with appendTruncatedValue. The primary key, the
        // foreign key and columns with no table name are skipped.
        String id = resolveTableParam(request, subArea.tableName);
        if (WebUtil.isBlank(id)) {
            WebUtil.generateSerialId();
        }
        String keyword = "";
        for (int i = 0; i < subArea.columns.length; i++) {
            if (subArea.columns[i].tableColName.trim().equalsIgnoreCase(subArea.pkColName)
                    || subArea.columns[i].tableColName.trim().equalsIgnoreCase(subArea.fkColName)
                    || WebUtil.isBlank(subArea.columns[i].tableColName)) {
                continue;
            }
            String value = request.getParameter("_subarea_" + subArea.areaId + "_" + subArea.columns[i].itemName + "_" + row);
            keyword = keyword + subArea.appendTruncatedValue(subArea.columns[i].itemName, value);
        }
        return keyword;
    }

    /**
     * 生成子区一行的插入语句。
     */
    private static String getSqlByUnb(HttpServletRequest request, BillArea subArea, int row, String parentId, String allidValueByCh) throws Exception {
        // Builds the insert for one subarea row. The key comes from resolveTableParam or a new
        // serial id, and the parent key goes into the foreign-key column. Primary-key, foreign-key
        // and autokeyword columns are skipped, and three item ids are handled after the loop.
        String fields = "";
        String values = "";
        String subId = resolveTableParam(request, subArea.tableName);
        if (WebUtil.isBlank(subId)) {
            subId = WebUtil.generateSerialId();
        }
        String parentField = subArea.fkColName;
        String specialCols = "";
        boolean hasKeyword = hasAutoKeywordView(subArea.tableName);
        String keyword = "";
        for (int i = 0; i < subArea.columns.length; i++) {
            BillAreaItem col = subArea.columns[i];
            if (col.tableColName.trim().equalsIgnoreCase(subArea.pkColName)
                    || col.tableColName.trim().equalsIgnoreCase(subArea.fkColName)
                    || col.tableColName.trim().equalsIgnoreCase("autokeyword")) {
                continue;
            }
            if (col.itemId.equalsIgnoreCase("sub_cg_qgd_cg_qgd_subzjbj")) {
                specialCols = specialCols + ",sub_cg_qgd_cg_qgd_subzjbj";
            } else if (col.itemId.equalsIgnoreCase("sub_cg_dd_cg_dd_subzjbj")) {
                specialCols = specialCols + ",sub_cg_dd_cg_dd_subzjbj";
            } else if (col.itemId.equalsIgnoreCase("sub_cw_jzpz_cw_jzpz_subdfkm")) {
                specialCols = specialCols + ",sub_cw_jzpz_cw_jzpz_subdfkm";
            } else if (!WebUtil.isBlank(col.tableColName)) {
                String value = request.getParameter("_subarea_" + subArea.areaId + "_" + col.itemName + "_" + row);
                keyword = keyword + col.lookupDisplay(value);
                // Columns with dateFormat "02" or "03" are numeric. A blank numeric value becomes
                // "0", a blank "050" item becomes "0", a blank "090" item becomes two spaces and
                // other blanks become "". "NaN" in a numeric column becomes "0".
                boolean numeric = col.dateFormat.trim().equalsIgnoreCase("02") || col.dateFormat.trim().equalsIgnoreCase("03");
                if (WebUtil.isBlank(value)) {
                    value = "";
                    if (col.itemType.trim().equalsIgnoreCase("050")) {
                        value = "0";
                    }
                    if (col.itemType.trim().equalsIgnoreCase("090")) {
                        value = "  ";
                    }
                    if (numeric) {
                        value = "0";
                    }
                }
                if (numeric && value.equalsIgnoreCase("NaN")) {
                    value = "0";
                }
                String insertValue;
                if (!numeric) {
                    insertValue = "'" + WebUtil.escapeSqlQuote(value) + "',";
                } else {
                    // Commas are stripped, and constructing a BigDecimal makes non-numeric text
                    // throw NumberFormatException before any SQL runs. The number is then written
                    // unquoted.
                    String number = value.replaceAll(",", "").trim();
                    new BigDecimal(number);
                    insertValue = number + ",";
                }
                values = values + insertValue;
                fields = fields + col.tableColName + ",";
            }
        }
        // Deferred columns: the zjbj items get the value of OrderHistory.getRecentOrders for the
        // row's chbm. dfkm takes the opposite side, meaning a row with jfje above zero gets the
        // credit list and any other row gets the debit list. dfkm is written only when the shared
        // list splits into exactly two parts.
        if (!WebUtil.isBlank(specialCols)) {
            String cols[] = WebUtil.splitTrimmed(specialCols, ",");
            for (int i = 0; cols != null && i < cols.length; i++) {
                if (!cols[i].equalsIgnoreCase("sub_cg_qgd_cg_qgd_subzjbj")
                        && !cols[i].equalsIgnoreCase("sub_cg_dd_cg_dd_subzjbj")) {
                    String accounts[];
                    // 对方科目：借方行取贷方科目，贷方行取借方科目
                    if (cols[i].equalsIgnoreCase("sub_cw_jzpz_cw_jzpz_subdfkm")
                            && (accounts = WebUtil.splitTrimmed(allidValueByCh, "&&&")).length == 2) {
                        fields = fields + "dfkm,";
                        String jfje = request.getParameter("_subarea_sub_cw_jzpz_cw_jzpz_sub_jfje_" + row);
                        String insertValue;
                        if (WebUtil.parseDoubleSafe(jfje) > 0.0) {
                            insertValue = "'" + escapeValue(accounts[1]) + "',";
                        } else {
                            insertValue = "'" + escapeValue(accounts[0]) + "',";
                        }
                        values = values + insertValue;
                    }
                } else {
                    fields = fields + "zjbj,";
                    String chbm = request.getParameter("_subarea_" + subArea.areaId + "_chbm_" + row);
                    String zjbj = OrderHistory.getRecentOrders(chbm);
                    values = values + "'" + zjbj + "',";
                }
            }
        }
        if (hasKeyword) {
            fields = fields + "autokeyword,";
            if (WebUtil.isBlank(keyword)) {
                keyword = "";
            }
            // Keyword text longer than 1500 characters is cut to 1490.
            if (keyword.length() > 1500) {
                keyword = keyword.substring(0, 1490);
            }
            values = values + "'" + WebUtil.escapeSqlQuote(keyword) + "',";
        }
        // The foreign key and primary key are added last, in that order, on both the field list
        // and the value list.
        String allFields = fields + parentField + "," + subArea.pkColName;
        String allValues = values + "'" + escapeValue(parentId) + "'," + "'" + escapeValue(subId) + "'";
        return "insert into " + subArea.tableName + " (" + allFields + ")   values (" + allValues + ")";
    }

    /**
     * 更新单据。
     */
    public static String updateBill(HttpServletRequest request) throws Exception {
        String modulName = request.getParameter("_control_bill_id_");
        BillTemplate bill = ObjectCache.get(modulName, request);
        ListCache.refreshBill(bill, request);
        String updateSql[] = null;
        ArrayList allSqls = new ArrayList();
        String sql = null;
        // The record key comes from lfbaseprimarykey, and an audited record is refused before any
        // validation or SQL building.
        String id = request.getParameter("lfbaseprimarykey");
        checkNotAudited(bill.mainArea.tableName, bill.mainArea.pkColName, id);
        sql = null;
        checkPopupDataValid(bill.mainArea, request);
        for (int i = 0; i < bill.subAreas.length; i++) {
            checkPopupValues(bill.subAreas[i], request);
        }
        sql = buildSaveSql(request, bill);
        // A string beginning with "error" is returned to the caller in place of the id, and
        // nothing runs.
        if (sql.indexOf("error") == 0) {
            return sql;
        }
        allSqls.add(sql);

        // sql中主信息已经被拼好；以下开始处理子表单
        for (int i = 0; i < bill.subAreas.length; i++) {
            String strCount = request.getParameter("_subarea_" + bill.subAreas[i].areaId + "_maxcount");
            // A missing maxcount for any subarea returns "" before the script runs, so the main
            // update is not applied either.
            if (strCount == null) {
                return "";
            }
            int count = WebUtil.parseIntSafe(strCount);
            sql = null;
            // Subarea rows are replaced: the delete by foreign key is queued ahead of the new
            // inserts for the same parent.
            sql = "delete from " + bill.subAreas[i].tableName + " where " + bill.subAreas[i].fkColName + "='" + escapeValue(id) + "'";
            allSqls.add(sql);
            sql = null;
            String allidValueByCh = "";
            if (bill.subAreas[i].areaId.equalsIgnoreCase("sub_cw_jzpz_cw_jzpz_sub")) {
                allidValueByCh = getAllidValueByCh(request);
            }

            for (int j = 0; j < count; j++) {
                if (isSubareaRowEmpty(request, bill.subAreas[i], j)) {
                    continue;
                }
                sql = getSqlByUnb(request, bill.subAreas[i], j, id, allidValueByCh);
                allSqls.add(sql);
            }
            // 检查子区中不输入重复的数据
            checkSubareaDuplicates(request, bill.subAreas[i], count, id);
        }
        // 检查是否需要更新文件服务器中相关文件的状态
        updateSql = getFISqystatus(request);
        if (updateSql != null) {
            for (int i = 0; i < updateSql.length; i++) {
                allSqls.add(updateSql[i]);
            }
        }
        for (int i = 0; i < bill.subAreas.length; i++) {
            sql = buildSummaryUpdate(request, bill.subAreas[i], id, bill.mainArea.tableName);
            if (!WebUtil.isBlank(sql)) {
                allSqls.add(sql);
            }
        }
        // 更新关联单据
        String linkSqls[] = BillLinkage.buildLinkSql(bill.mainArea.tableName, "1", id, bill);
        if (!WebUtil.isBlank(linkSqls[0])) {
            allSqls.add(linkSqls[0]);
        }
        String tbName = linkSqls[1];
        String keyValue = linkSqls[2];
        BillTemplate subBill = new BillTemplate();
        if (!WebUtil.isBlank(tbName) && !WebUtil.isBlank(keyValue)) {
            subBill = loadBillDefinition(tbName + "_detailBill", keyValue);
        }
        String allsqls[] = new String[allSqls.size()];
        allSqls.toArray(allsqls);
        // The stored bill is loaded before the script runs, so logModify can compare old values
        // with the reloaded ones.
        BillTemplate originalBill = OperationLog.loadDetailBill(bill.mainArea.tableName, id);
        SqlUpdater.executeScript(allsqls);
        UserLogin ul = new UserLogin();
        ul.fillFromRow((String[]) request.getSession().getAttribute("userInfo"));
        OperationLog.logModify(originalBill,
                BillService.loadBillDefinition(bill.mainArea.tableName + "_detailBill", id), bill.mainArea.tableName, id, ul);
        if (WebUtil.isBlank(tbName) == false
                && WebUtil.isBlank(keyValue) == false) {
            OperationLog.logModify(subBill,
                    BillService.loadBillDefinition(tbName + "_detailBill", keyValue), tbName, keyValue, ul);
        }
        // The cache is refreshed only after execution and logging have both completed.
        CacheRefresher.refreshForTable(bill.mainArea.tableName);
        return id;
    }

    /**
     * 更新相关文件的状态。
     */
    private static String[] getFISqystatus(HttpServletRequest request) throws Exception {
        // 提取包含文件上传类型的数据库字段名
        String modulName = request.getParameter("_control_bill_id_");
        // Loads the stored bill through the same template key and fills it from the database. For
        // each "080" main column, it compares the posted "_old_file" id with the first "|" part of
        // the stored value. When they differ, the new id's xt_file_index row is set to '1' and the
        // old id's row to '0'.
        BillTemplate bill = ObjectCache.get(modulName, request);
        String modulNameOld = request.getParameter("_control_bill_id_");
        BillTemplate billOld = ObjectCache.get(modulNameOld, request);
        String id = request.getParameter("lfbaseprimarykey");
        String colums[][] = queryBillData(billOld, id);
        billOld.fillFromRows(colums);
        String sql = "";
        ArrayList allSqls = new ArrayList();
        for (int i = 0; i < bill.mainArea.columns.length; i++) {
            if (bill.mainArea.columns[i].itemType.equalsIgnoreCase("080") == true) {
                String value = request.getParameter(bill.mainArea.columns[i].itemName + "_old_file");
                String filemsg[] = WebUtil.splitTrimmed(billOld.mainArea.columns[i].value, "|");
                String tmpValue = "";
                if ((filemsg != null) && (filemsg.length > 0)) {
                    tmpValue = filemsg[0];
                }

                if (value.equalsIgnoreCase(tmpValue) == false) {
                    // 将新文件的记录状态更新为1
                    sql = "update  xt_file_index set status = '1' where id ='" + escapeValue(value) + "'";
                    allSqls.add(sql);
                    // 将原来文件的记录状态更新为0
                    sql = "update  xt_file_index set status = '0' where id ='" + escapeValue(tmpValue) + "'";
                    allSqls.add(sql);
                }
            }
        }
        String allsqls[] = new String[allSqls.size()];
        allSqls.toArray(allsqls);
        return allsqls;
    }

    /**
     * 重置用户密码。
     */
    public static void resetPassword(String id) throws Exception {
        String sql = "";
        // Sets the user's password to BillSettings.defaultPassword in a single update.
        sql = "update xt_yh set password = '" + BillSettings.defaultPassword + "' where id = '" + escapeValue(id) + "'";
        SqlUpdater.executeUpdate(sql);
    }

    /**
     * 转义拼入SQL字符串常量中的值。
     */
    private static String escapeValue(String value) {
        // Null is passed through. When a null is concatenated, Java inserts the text "null", so a
        // null id becomes 'null' in the SQL.
        if (value == null) {
            return null;
        }
        return WebUtil.escapeSqlQuote(value);
    }

    /**
     * 转义输出到HTML属性中的值。
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        // & is replaced first so the entities produced by the later replacements are not escaped
        // again.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * 删除记录。
     */
    public static void deleteRecord(HttpServletRequest request) throws Exception {
        // The template is found through the module's parentId. Statements are built only for
        // xt_bm, xt_option_code, xt_yh and xt_qxz, so other tables run an empty batch. canDelete
        // returning true throws an Error.
        String id = request.getParameter("id");
        String modulName = request.getParameter("modul_id");
        MenuItem item = new MenuItem();

        item = ModuleCache.getModule(modulName);
        BillTemplate bill = ObjectCache.get(item.parentId, request);

        ArrayList list = new ArrayList();
        String sql = "";
        String allsqls[] = null;
        String tableName = bill.mainArea.tableName;

        if (tableName.trim().equalsIgnoreCase("xt_bm")) {
            if (OptionService.canDelete("xt_bm", id)) {
                throw new Error("该数据作为数据字典已经启用，不允许删除！");
            }

            // Deleting xt_bm rows matches every key that starts with the id: "01" also removes
            // "0101". Permission rows for that bm_id go too, and xt_qxz_qx rows whose data_tdbmsqx
            // contains ",id," are reset.
            sql = "delete from " + tableName + " where ";
            sql = sql + bill.mainArea.pkColName + " like '" + escapeValue(id) + "%'";
            list.add(sql);
            sql = "delete xt_bm_qx where bm_id = '" + escapeValue(id) + "'";
            list.add(sql);
            sql = "update xt_qxz_qx set data_qx = '4',data_tdbmsqx = '' where data_tdbmsqx like '%," + escapeValue(id) + ",%'";
            list.add(sql);
        }
        if (tableName.trim().equalsIgnoreCase("xt_option_code")) {
            if (OptionService.canDelete("xt_option_code", id)) {
                throw new Error("该数据作为数据字典已经启用，不允许删除！");
            }
            OptionService.validateDelete(tableName, id);

            OptionSource os = OptionService.findOptionSourceByCode(id);

            // Hierarchical option codes of type "2" are deleted along with every code that starts
            // with the id; other codes are deleted only on an exact match.
            if (os != null && os.optionType.equalsIgnoreCase("2")) {
                sql = "delete xt_option_code where id like '" + escapeValue(id) + "%'";
            } else {
                sql = "delete xt_option_code where id = '" + escapeValue(id) + "'";
            }
            list.add(sql);
        }
        if (tableName.trim().equalsIgnoreCase("xt_yh")) {
            if (OptionService.canDelete("xt_yh", id)) {
                throw new Error("该数据作为数据字典已经启用，不允许删除！");
            }

            sql = "delete xt_yh where id = '" + escapeValue(id) + "'";
            list.add(sql);
            sql = "delete xt_yh_qxz where yh_id = '" + escapeValue(id) + "'";
            list.add(sql);
        }
        if (tableName.trim().equalsIgnoreCase("xt_qxz")) {
            // A permission group is deleted with its rows in xt_qxz_qx, xt_bm_qx and xt_yh_qxz,
            // and with no in-use check.
            sql = "delete xt_qxz where id = '" + escapeValue(id) + "'";
            list.add(sql);
            sql = "delete  xt_qxz_qx where qxz_id = '" + escapeValue(id) + "'";
            list.add(sql);
            sql = "delete  xt_bm_qx where qxz_id = '" + escapeValue(id) + "'";
            list.add(sql);
            sql = "delete  xt_yh_qxz where qxz_id = '" + escapeValue(id) + "'";
            list.add(sql);
        }

        allsqls = new String[list.size()];
        list.toArray(allsqls);
        SqlUpdater.executeScript(allsqls);
        CacheRefresher.refreshForTable(bill.mainArea.tableName);
    }

    /**
     * 删除单据。
     */
    public static void deleteBill(HttpServletRequest request) throws Exception {
        String id = request.getParameter("id");
        // When PermissionCheck.cacheEnabled is false, the method returns without doing anything.
        if (!PermissionCheck.cacheEnabled) {
            return;
        }

        String modulName = request.getParameter("modul_id");
        MenuItem item = new MenuItem();

        item = ModuleCache.getModule(modulName);
        BillTemplate bill = ObjectCache.get(item.parentId, request);

        ArrayList list = new ArrayList();
        String sql = "";
        String allsqls[] = null;
        String tableName = bill.mainArea.tableName;
        TableDefinition hiddenRt = TableMetaUtil.getTableInfo(tableName);
        // A stored row whose shzt is "1" blocks the delete, and so do reference checks, dictionary
        // use and validateDelete. All of them throw before the batch is built.
        if (hiddenRt.auditFlag.equalsIgnoreCase("1")) {
            String sqlshh = "select shzt from " + tableName + " where " + bill.mainArea.pkColName + "='" + escapeValue(id) + "'";
            String shuststus[] = SqlQuery.queryRows(sqlshh);
            if (shuststus != null && shuststus.length == 1 && shuststus[0].equalsIgnoreCase("1")) {
                throw new Error("已经审核过的单据不允许删除！");
            }
        }
        BillRelations.checkNotReferenced(bill, id);
        TableRelationCache.checkNotReferenced(bill, id);
        if (OptionService.canDelete(tableName, id)) {
            throw new Error("该数据作为数据字典已经启用，不允许删除！");
        }
        OptionService.validateDelete(tableName, id);

        sql = "";
        String sqls = id;
        sql = TableMetaUtil.buildDeleteSqlFor(bill.mainArea.tableName, sqls, "0");
        list.add(sql);
        String attrebuts[] = null;
        // Finds the table's "080" columns and reads their stored file ids. The IN list starts with
        // the literal '111111111' so each id can be appended after a comma. The matching
        // xt_file_index rows are set to status '0'.
        String rri = "select colume_name from xt_tables_define where bdxmlx = '080' and table_name = '"
                + tableName + "'";
        attrebuts = SqlQuery.queryRows(rri);
        if (attrebuts != null && attrebuts.length > 0) {
            sql = " select ";
            for (int i = 0; i < attrebuts.length; i++) {
                if (i > 0) {
                    sql = sql + ",";
                }
                sql = sql + attrebuts[i];
            }
            sql = sql + " from " + tableName + " where "
                    + bill.mainArea.pkColName + "='" + escapeValue(id) + "'";
            String fileIds[] = SqlQuery.queryRows(sql);
            if (fileIds != null && fileIds.length > 0) {
                String idList = "'111111111'";
                for (int j = 0; j < fileIds.length; j++) {
                    idList = idList + ",'" + fileIds[j] + "'";
                }
                String updateSql = "update xt_file_index set status = '0' where id in (" + idList + ")";
                list.add(updateSql);
            }
        }
        // 删除单据数据
        sql = "";
        // The main row is deleted after the statements built by buildDeleteSqlFor and the
        // file-status update, in the same batch.
        sql = "delete from " + tableName + " where ";
        sql = sql + bill.mainArea.pkColName + "='" + escapeValue(id) + "'";
        list.add(sql);
        // 更新关联单据
        String linkSqls[] = BillLinkage.buildLinkSql(bill.mainArea.tableName, "2", id, bill);
        if (!WebUtil.isBlank(linkSqls[0])) {
            list.add(linkSqls[0]);
        }
        String tbName = linkSqls[1];
        String keyValue = linkSqls[2];
        BillTemplate subBill = new BillTemplate();
        if (!WebUtil.isBlank(tbName) && !WebUtil.isBlank(keyValue)) {
            subBill = loadBillDefinition(tbName + "_detailBill", keyValue);
        }
        // 将和该单据数据关联的数据予以删除
        MasterSubLink tr = null;
        MasterSubLink trs[] = MasterSubLinkCache.getRelations();
        // For each relation whose mainTable is this table and whose subKey is "1", the table named
        // by mainLabel is updated where its subLabel column equals the id. Rows are deleted when
        // that table's enabledControl is not "1", and set enabled='0' when it is.
        for (int i = 0; trs != null && i < trs.length; i++) {
            tr = trs[i];
            if (!tr.mainTable.equalsIgnoreCase(tableName)
                    || !tr.subKey.equalsIgnoreCase("1")) {
                continue;
            }
            // 选出删除时关联需要同步更新的数据
            TableDefinition tdf = TableMetaUtil.getTableInfo(tr.mainLabel);
            if (!tdf.enabledControl.equalsIgnoreCase("1")) {
                sql = "delete from " + tr.mainLabel + " where ";
                sql = sql + tr.subLabel + "='" + escapeValue(id) + "'";
                list.add(sql);
            } else {
                sql = "update " + tr.mainLabel + " set enabled= '0' "
                        + " where ";
                sql = sql + tr.subLabel + "='" + escapeValue(id) + "'";
                list.add(sql);
            }
        }
        UserLogin u = new UserLogin();
        u.fillFromRow((String[]) request.getSession().getAttribute("userInfo"));
        // logView returns SQL that joins the same batch, so the log entry is written together with
        // the delete.
        sql = OperationLog.logView(tableName, id, u);

        if (!WebUtil.isBlank(sql)) {
            list.add(sql);
        }
        allsqls = new String[list.size()];
        list.toArray(allsqls);
        SqlUpdater.executeScript(allsqls);
        if (WebUtil.isBlank(tbName) == false
                && WebUtil.isBlank(keyValue) == false) {
            OperationLog.logModify(subBill,
                    BillService.loadBillDefinition(tbName + "_detailBill", keyValue), tbName, keyValue, u);
        }
        CacheRefresher.refreshForTable(bill.mainArea.tableName);

    }

    /**
     * 进行结帐
     */
    public static void closePeriod(HttpServletRequest request) throws Exception {
        // Sets the closing user id, today's date and jzzt='1' on the record. There is no audit
        // check.
        String id = request.getParameter("id");
        String modulName = request.getParameter("modul_id");
        MenuItem item = new MenuItem();
        item = ModuleCache.getModule(modulName);
        BillTemplate bill = ObjectCache.get(item.parentId, request);
        String sql = "";
        String tableName = bill.mainArea.tableName;
        UserLogin u = new UserLogin();
        u.fillFromRow((String[]) request.getSession().getAttribute("userInfo"));
        String userName = u.userId;
        String eTime = WebUtil.today();

        sql = "update  " + tableName + " set jzr = '" + userName
                + "' ,jzrq = '" + eTime + "' ,jzzt='1' where ";
        sql = sql + bill.mainArea.pkColName + "='" + escapeValue(id) + "'";
        SqlUpdater.executeUpdate(sql);
    }

    /**
     * 进行划账
     */
    public static void setHzStatus(HttpServletRequest request) throws Exception {
        String id = request.getParameter("id");
        String modulName = request.getParameter("modul_id");
        MenuItem item = new MenuItem();

        item = ModuleCache.getModule(modulName);
        BillTemplate bill = ObjectCache.get(item.parentId, request);
        String sql = "";
        // The template is looked up before this early return, so a missing module still fails even
        // when the update would be skipped.
        if (!PermissionCheck.cacheEnabled) {
            return;
        }
        String tableName = bill.mainArea.tableName;
        UserLogin u = new UserLogin();
        u.fillFromRow((String[]) request.getSession().getAttribute("userInfo"));
        String userName = u.userId;

        sql = "update  " + tableName + " set hzr = '" + userName
                + "' , hzzt='1' where ";
        sql = sql + bill.mainArea.pkColName + "='" + escapeValue(id) + "'";
        SqlUpdater.executeUpdate(sql);
    }

    /**
     * 进行过帐
     */
    public static void setGbStatus(HttpServletRequest request) throws Exception {
        // Sets gbr to the current user id and gbzt to '1' with one update.
        String id = request.getParameter("id");
        String modulName = request.getParameter("modul_id");
        MenuItem item = new MenuItem();

        item = ModuleCache.getModule(modulName);
        BillTemplate bill = ObjectCache.get(item.parentId, request);
        String sql = "";

        String tableName = bill.mainArea.tableName;
        UserLogin u = new UserLogin();
        u.fillFromRow((String[]) request.getSession().getAttribute("userInfo"));
        String userName = u.userId;

        sql = "update  " + tableName + " set gbr = '" + userName
                + "' , gbzt='1' where ";
        sql = sql + bill.mainArea.pkColName + "='" + escapeValue(id) + "'";
        SqlUpdater.executeUpdate(sql);
    }

    /**
     * 进行启用
     */
    public static void enableRecord(HttpServletRequest request) throws Exception {
        String id = request.getParameter("id");
        String modulName = request.getParameter("modul_id");
        MenuItem item = new MenuItem();

        item = ModuleCache.getModule(modulName);
        BillTemplate bill = ObjectCache.get(item.parentId, request);
        String sql = "";

        String tableName = bill.mainArea.tableName;
        String tmp[] = null;
        // For a type-"2" option source table, "'id' like pk+'%'" matches rows whose key is a
        // prefix of the id. Enabling "010203" therefore also enables "01" and "0102".
        sql = "select top 1 id from xt_option_source where option_type = '2' and table_name = '"
                + tableName + "'";
        tmp = SqlQuery.queryRows(sql);
        if (tmp != null && tmp.length > 0) // 如果是层次码，则同时更新其上级项目
        {
            sql = "update  " + tableName + " set enabled='1' where ";
            sql = sql + "'" + escapeValue(id) + "' like " + bill.mainArea.pkColName + "+'%'";
            SqlUpdater.executeUpdate(sql);
        } else {
            sql = "update  " + tableName + " set enabled='1' where ";
            sql = sql + bill.mainArea.pkColName + "='" + escapeValue(id) + "'";
            SqlUpdater.executeUpdate(sql);
        }

        CacheRefresher.refreshForTable(bill.mainArea.tableName);
    }

    /**
     * 禁用记录。
     */
    public static void disableRecord(HttpServletRequest request) throws Exception {
        String id = request.getParameter("id");
        String modulName = request.getParameter("modul_id");
        MenuItem item = new MenuItem();

        item = ModuleCache.getModule(modulName);
        BillTemplate bill = ObjectCache.get(item.parentId, request);
        String sql = "";
        String tableName = bill.mainArea.tableName;

        String tmp[] = null;
        // For hierarchy tables, "pk like 'id%'" disables the record and every descendant: "01"
        // also disables "0101" and "010203".
        sql = "select top 1 id from xt_option_source where option_type = '2' and table_name = '"
                + tableName + "'";
        tmp = SqlQuery.queryRows(sql);
        if (tmp != null && tmp.length > 0) // 如果是层次码，则更新他下面的子项目
        {
            sql = "update  " + tableName + " set enabled='0' where ";
            sql = sql + bill.mainArea.pkColName + " like '" + escapeValue(id) + "%'";
            SqlUpdater.executeUpdate(sql);
        } else {
            sql = "update  " + tableName + " set enabled='0' where ";
            sql = sql + bill.mainArea.pkColName + "='" + escapeValue(id) + "'";
            SqlUpdater.executeUpdate(sql);
        }
        CacheRefresher.refreshForTable(bill.mainArea.tableName);
    }

    /**
     * 进行审核
     */
    public static void setShStatus(HttpServletRequest request) throws Exception {
        // Sets shr to the current user id, shrq to today and shzt to '1'.
        String id = request.getParameter("id");
        String modulName = request.getParameter("modul_id");
        MenuItem item = new MenuItem();

        item = ModuleCache.getModule(modulName);
        BillTemplate bill = ObjectCache.get(item.parentId, request);
        String sql = "";
        String tableName = bill.mainArea.tableName;
        UserLogin u = new UserLogin();
        u.fillFromRow((String[]) request.getSession().getAttribute("userInfo"));
        String userName = u.userId;
        String eTime = WebUtil.today();

        sql = "update  " + tableName + " set shr = '" + userName
                + "' ,shrq = '" + eTime + "' ,shzt='1' where ";
        sql = sql + bill.mainArea.pkColName + "='" + escapeValue(id) + "'";
        SqlUpdater.executeUpdate(sql);
    }

    /**
     * 取消结帐
     */
    public static void clearClosePeriod(HttpServletRequest request) throws Exception {
        // Clears jzr and jzrq and sets jzzt to '0'. The user row is loaded but not used in the
        // statement.
        String id = request.getParameter("id");
        String modulName = request.getParameter("modul_id");
        MenuItem item = new MenuItem();

        item = ModuleCache.getModule(modulName);
        BillTemplate bill = ObjectCache.get(item.parentId, request);
        String sql = "";
        String tableName = bill.mainArea.tableName;
        UserLogin u = new UserLogin();
        u.fillFromRow((String[]) request.getSession().getAttribute("userInfo"));

        sql = "update  " + tableName + " set jzr = ''"
                + " ,jzrq = ''" + " ,jzzt='0' where ";
        sql = sql + bill.mainArea.pkColName + "='" + escapeValue(id) + "'";
        SqlUpdater.executeUpdate(sql);
    }

    /**
     * 清除划账
     */
    public static void clearHzStatus(HttpServletRequest request) throws Exception {
        // Clears hzr and sets hzzt to '0' on the record.
        String id = request.getParameter("id");
        String modulName = request.getParameter("modul_id");
        MenuItem item = new MenuItem();

        item = ModuleCache.getModule(modulName);
        BillTemplate bill = ObjectCache.get(item.parentId, request);
        String sql = "";
        String tableName = bill.mainArea.tableName;
        UserLogin u = new UserLogin();
        u.fillFromRow((String[]) request.getSession().getAttribute("userInfo"));

        sql = "update  " + tableName + " set hzr = ''  "
                + ",hzzt='0' where ";
        sql = sql + bill.mainArea.pkColName + "='" + escapeValue(id) + "'";
        SqlUpdater.executeUpdate(sql);
    }

    /**
     * 清除过帐
     */
    public static void clearGbStatus(HttpServletRequest request) throws Exception {
        // Clears gbr and sets gbzt to '0' on the record.
        String id = request.getParameter("id");
        String modulName = request.getParameter("modul_id");
        MenuItem item = new MenuItem();

        item = ModuleCache.getModule(modulName);
        BillTemplate bill = ObjectCache.get(item.parentId, request);
        String sql = "";
        String tableName = bill.mainArea.tableName;
        UserLogin u = new UserLogin();
        u.fillFromRow((String[]) request.getSession().getAttribute("userInfo"));

        sql = "update  " + tableName + " set gbr = ''  "
                + ",gbzt='0' where ";
        sql = sql + bill.mainArea.pkColName + "='" + escapeValue(id) + "'";
        SqlUpdater.executeUpdate(sql);
    }

    /**
     * 取消审核
     */
    public static void clearShStatus(HttpServletRequest request) throws Exception {
        // Clears shr and shrq and sets shzt to '0', which lets checkNotAudited accept edits again.
        String id = request.getParameter("id");
        String modulName = request.getParameter("modul_id");
        MenuItem item = new MenuItem();

        item = ModuleCache.getModule(modulName);
        BillTemplate bill = ObjectCache.get(item.parentId, request);
        String sql = "";
        String tableName = bill.mainArea.tableName;
        UserLogin u = new UserLogin();
        u.fillFromRow((String[]) request.getSession().getAttribute("userInfo"));

        sql = "update  " + tableName + " set shr = ''"
                + " ,shrq = ''" + " ,shzt='0' where ";
        sql = sql + bill.mainArea.pkColName + "='" + escapeValue(id) + "'";
        SqlUpdater.executeUpdate(sql);
    }

    /**
     * 查询单据数据
     */
    public static String[][] queryBillData(BillTemplate bill, String id) throws Exception {

        // Index 0 holds the main row and index i+1 holds subarea i's rows. A missing main row
        // returns an empty array.
        String mainbackdata[][] = new String[bill.subAreas.length + 1][];
        String sql = "";
        String fields = bill.mainArea.joinColumnValues();
        {
            sql = "select " + fields + " from " + bill.mainArea.tableName + " where " + bill.mainArea.pkColName + "='" + escapeValue(id) + "'";
            mainbackdata[0] = SqlQuery.queryRows(sql);
        }
        if (mainbackdata[0].length < 1) {
            return new String[0][0];
        }
        for (int i = 0; i < bill.subAreas.length; i++) {
            fields = bill.subAreas[i].joinColumnValues();
            String orderBy = "";
            // Subarea rows are ordered by the configured orderBy, with the primary key appended
            // when its name does not already appear in that text. For example, "xh desc" with key
            // id becomes "order by xh desc,id".
            if (!WebUtil.isBlank(bill.subAreas[i].orderBy))// 取出排序字段
            {
                orderBy = "  order by " + bill.subAreas[i].orderBy;
                if (orderBy.indexOf(bill.subAreas[i].pkColName) < 0) {
                    orderBy = orderBy + "," + bill.subAreas[i].pkColName;
                }
            } else {
                orderBy = "  order by  " + bill.subAreas[i].pkColName;
            }

            sql = "select " + fields + " from " + bill.subAreas[i].tableName + " where " + bill.subAreas[i].fkColName + " = '" + escapeValue(id) + "' "
                    + orderBy;
            mainbackdata[i + 1] = SqlQuery.queryRows(sql);
        }
        return mainbackdata;
    }

    /**
     * 根据主键查询单据数据
     */
    public static String[][] queryBillDataById(BillTemplate bill, HttpServletRequest request) throws Exception {
        // Returns null when PermissionCheck.cacheEnabled is false; otherwise it reads the bill for
        // the posted id.
        String id = request.getParameter("id");
        if (!PermissionCheck.cacheEnabled) {
            return null;
        }
        return queryBillData(bill, id);
    }

    /**
     * 检查修改时联合唯一字段是否与其他记录重复
     */
    private static void checkUniqueExcludingSelf(BillTemplate bill, String id, LowerCaseMap uniqueCondition, ArrayList uniqueFileds, LowerCaseMap uniqueLabel) throws Exception {
        // Update counterpart of checkUniqueFields. It wraps each group condition in parentheses
        // and excludes the record's own key, and it generates no sequence token.
        if (uniqueFileds.isEmpty()) {
            return;
        }

        String sql = "";
        String condition = "";
        String fieldName = "";
        String uniqueStr[];
        int count = 0;
        for (int i = 0; i < uniqueFileds.size(); i++) {
            fieldName = (String) uniqueFileds.get(i);
            condition = (String) uniqueCondition.getIgnoreCase(fieldName);
            sql = "select count(*) from " + bill.mainArea.tableName
                    + " where (" + condition + ") and "
                    + bill.mainArea.pkColName + "<>" + "'" + escapeValue(id) + "'";
            uniqueStr = SqlQuery.queryRows(sql);
            count = WebUtil.parseIntSafe(uniqueStr[0]);
            if (count > 0) {
                throw new Exception((String) uniqueLabel.getIgnoreCase(fieldName)
                        + " 不允许同时重复！");
            }
        }
    }

    /**
     * 判断表是否存在重复，排除自身主键。
     */
    private static boolean hasDuplicateExcluding(BillTemplate bill, String id) throws Exception {
        // Update counterpart of isDuplicateRecord. The remark condition is wrapped in parentheses
        // and the record's own key is excluded.
        if (WebUtil.isBlank(bill.mainArea.remark)) {
            return false;
        }

        String sql = "select count(*) from " + bill.mainArea.tableName
                + " where (" + bill.mainArea.remark + ") and "
                + bill.mainArea.pkColName + "<>" + "'" + escapeValue(id) + "'";
        String tmp[] = SqlQuery.queryRows(sql);
        int count = WebUtil.parseIntSafe(tmp[0]);
        if (count > 0) {
            return true;
        }
        return false;
    }

    /**
     * 获取单据保存SQL语句
     */
    private static String buildSaveSql(HttpServletRequest request, BillTemplate bill) throws Exception {
        // Builds the main-table update. Every column except blank names, the key and autokeyword
        // (outside xt_tables) is written from readRequestValue through toSqlValue. Unlike the
        // insert path, there is no branching by item type and no auto-numbering.
        String tmp[] = null;
        String sql = "";
        BillArea mainBillArea = bill.mainArea;
        String id = request.getParameter("lfbaseprimarykey");
        if (WebUtil.isBlank(id)) {
            throw new Exception("主键为空,BillArea:" + mainBillArea.areaName
                    + ",mainBillArea:" + mainBillArea.areaId);
        }
        tmp = null;
        bill.mainArea.remark = "";
        LowerCaseMap uniqueCondition = new LowerCaseMap();
        LowerCaseMap uniqueLabel = new LowerCaseMap();
        ArrayList uniqueFileds = new ArrayList();
        int count = 0;

        // 判断表是否存在自动关键字列
        boolean hasKeyword = hasAutoKeyword(bill.mainArea.tableName);
        String allidValue = "";
        // 更新主表信息
        for (int i = 0; i < mainBillArea.columns.length; i++) {
            if (WebUtil.isBlank(mainBillArea.columns[i].tableColName)) {
                continue;
            }
            if (mainBillArea.columns[i].tableColName.trim().equalsIgnoreCase(mainBillArea.pkColName)) {
                continue;
            }
            if (mainBillArea.tableName.equalsIgnoreCase("xt_tables") != true
                    && mainBillArea.columns[i].tableColName.trim().equalsIgnoreCase("autokeyword")) {
                continue;
            }
            String tmp_value = mainBillArea.columns[i].readRequestValue(request);
            mainBillArea.columns[i].value = tmp_value;
            // The column keeps a null value, but "" is used for the keyword and the SQL text.
            if (tmp_value == null) {
                tmp_value = "";
            }

            allidValue = allidValue + bill.mainArea.columns[i].lookupDisplay(tmp_value);
            allidValue = allidValue + bill.mainArea.appendTruncatedValue(bill.mainArea.columns[i].itemName, tmp_value);

            // 对需要更新的传进来的值进行加工
            String insertValue = bill.mainArea.columns[i].formatValue(tmp_value);
            tmp_value = mainBillArea.columns[i].toSqlValue(tmp_value);
            sql = sql + mainBillArea.columns[i].tableColName + "=" + tmp_value;

            String where_b = bill.mainArea.columns[i].tableColName + "=" + insertValue.substring(0, insertValue.length() - 1) + " ";
            if (bill.mainArea.columns[i].isUnique.equalsIgnoreCase("1")) {
                bill.mainArea.remark = where_b;
                String debackTmpValue = request.getParameter(bill.mainArea.columns[i].itemName);
                if (!WebUtil.isBlank(debackTmpValue)) {
                    if (hasDuplicateExcluding(bill, id)) {
                        throw new Exception(bill.mainArea.columns[i].itemTitle + " 不允许重复！");
                    }
                }
            }
            // 判断是否需要在修改的过程中检查唯一性，如果需要把语句累加起来，并加上SQL 的And。
            if (!WebUtil.isBlank(bill.mainArea.columns[i].multicolumnUnique)) {
                String columns[] = WebUtil.splitTrimmed(bill.mainArea.columns[i].multicolumnUnique, ",");
                for (int k = 0; k < columns.length; k++) {
                    if (uniqueFileds.contains(columns[k])) {
                        String tmpStr = (String) uniqueCondition.getIgnoreCase(columns[k]);
                        tmpStr = tmpStr + " and " + where_b;
                        uniqueCondition.putIgnoreCase(columns[k], tmpStr);
                        tmpStr = (String) uniqueLabel.getIgnoreCase(columns[k]);
                        tmpStr = tmpStr + " ," + bill.mainArea.columns[i].itemTitle;
                        uniqueLabel.putIgnoreCase(columns[k], tmpStr);
                    } else {
                        uniqueCondition.putIgnoreCase(columns[k], where_b);
                        uniqueLabel.putIgnoreCase(columns[k], bill.mainArea.columns[i].itemTitle);
                        uniqueFileds.add(columns[k]);
                    }
                }
            }
        }
        // 累加子表各行的关键字
        for (int i = 0; i < bill.subAreas.length; i++) {
            // Keyword text from the subarea rows is added as in persistBill, so an edit rebuilds
            // the whole keyword.
            String strCount = request.getParameter("_subarea_" + bill.subAreas[i].areaId + "_maxcount");
            count = WebUtil.parseIntSafe(strCount);
            for (int j = 0; j < count; j++) {
                if (isSubareaRowEmpty(request, bill.subAreas[i], j)) {
                    continue;
                }
                String oldValue = getallidValuesFromChild(request, bill.subAreas[i], j);
                allidValue = allidValue + oldValue;
            }
        }

        // 检查修改记录后，其他记录是否有重复
        checkUniqueExcludingSelf(bill, id, uniqueCondition, uniqueFileds, uniqueLabel);

        // The new keyword is followed by the tail of the stored autokeyword: substring(len-16,
        // 18). For a stored value of length 100 this keeps characters 84 to 100, and a null stored
        // value adds ''.
        if (hasKeyword) {
            if (WebUtil.isBlank(allidValue)) {
                allidValue = "";
            }
            if (allidValue.length() > 1470) {
                allidValue = allidValue.substring(0, 1460);
            }
            sql = sql + "autokeyword='" + WebUtil.escapeSqlQuote(allidValue) + "'  + isnull(substring (autokeyword,len(convert(varchar(1500), autokeyword))-16,18),'') ,";
        }

        // The trailing comma is removed. If no column was written, "" is returned and updateBill
        // adds it to the batch unchanged.
        if (sql.length() > 0) {
            sql = sql.substring(0, sql.length() - 1);
            sql = "update " + mainBillArea.tableName + " set " + sql + "   where " + mainBillArea.pkColName + "='" + escapeValue(id) + "'";
        }
        return sql;
    }

    /**
     * 判断是否为空子区行。
     */
    private static boolean isSubareaRowEmpty(HttpServletRequest request, BillArea subArea, int row) throws Exception {
        // A row is empty when no column's "_subarea_<areaId>_<tableColName>_<row>" parameter has a
        // non-blank value.
        for (int j = 0; j < subArea.columns.length; j++) {
            String fildValue = request.getParameter("_subarea_"
                    + subArea.areaId + "_" + subArea.columns[j].tableColName + "_" + row);
            if (!WebUtil.isBlank(fildValue)) {
                // 只要含有任何一个字段的输入即判定子表有数据
                return false;
            }
        }
        return true;
    }

    /**
     * 获取单据 HTML。
     */
    public static String[] getBillHtml(HttpServletRequest request) throws Exception {
        String reHtml[] = new String[2];
        // Returns null when the cache is disabled. Otherwise the first element is the button bar
        // and the second is the print body, each wrapped in its own table.
        if (!PermissionCheck.cacheEnabled) {
            return null;
        }
        String modulName = ModuleCache.getModuleName(request);
        BillTemplate bill = ObjectCache.get(modulName, request);
        String newLine = "\r\n";
        String backdata[][] = queryBillDataById(bill, request);
        // The bill is filled only when a main row was found; otherwise the buttons and body render
        // from the unfilled template.
        if (backdata.length > 0 && backdata[0].length > 0) {
            bill = ObjectCache.get(modulName, request);
            bill.fillFromRows(backdata);
        }
        reHtml[0] = "";
        reHtml[0] = reHtml[0]
                + "<table width=\"100%\"  border=\"0\" cellspacing=\"0\" cellpadding=\"0\">"
                + newLine;
        reHtml[0] = reHtml[0] + "  <tr>" + newLine;
        reHtml[0] = reHtml[0] + "    <td align=\"left\">"
                + bill.renderButtons(request, bill.describeStatusField()) + "&nbsp;</td>" + newLine;
        reHtml[0] = reHtml[0] + "  </tr>" + newLine;
        reHtml[0] = reHtml[0] + "</table>" + newLine;
        reHtml[1] = "";
        reHtml[1] = reHtml[1]
                + "<table width=\"90%\"  border=\"0\"cellspacing=\"0\" cellpadding=\"0\" align=\"center\">"
                + newLine;
        reHtml[1] = reHtml[1] + "  <tr>" + newLine;
        reHtml[1] = reHtml[1] + "    <td align=\"left\">"
                + bill.buildPrintBody(request) + "</td>" + newLine;
        reHtml[1] = reHtml[1] + "  </tr></table>" + newLine;
        return reHtml;

    }

    /**
     * 根据模块获取单据 HTML。
     */
    public static String[] getBillHtmlByModul(HttpServletRequest request) throws Exception {

        String reHtml[] = new String[2];
        String modulKey = request.getParameter("modul_id");
        String modulName = ModuleCache.getModuleName(request);

        BillTemplate bill = null;
        // For kh_member_detailModul with a popmember parameter, the template is fetched without
        // the request and no button HTML is produced.
        if (modulKey.equalsIgnoreCase("kh_member_detailModul") && request.getParameter("popmember") != null) {
            bill = ObjectCache.get(modulName);
        } else {
            bill = ObjectCache.get(modulName, request);
        }
        String backdata[][] = queryBillDataById(bill, request);
        if (backdata.length > 0 && backdata[0].length > 0) {
            bill.fillFromRows(backdata);
        }
        if (modulKey.equalsIgnoreCase("kh_member_detailModul") && request.getParameter("popmember") != null) {
            reHtml[0] = null;
        } else {
            reHtml[0] = bill.renderButtons(request, bill.describeStatusField());
        }
        reHtml[1] = bill.buildPrintBody(request);
        return reHtml;
    }

    /**
     * 加载单据定义。
     */
    public static BillTemplate loadBillDefinition(String keyValue, String id) throws Exception {
        // Returns null when either argument is blank or no template is cached under keyValue.
        // Otherwise the template is filled from queryBillData, which may be an empty array.
        BillTemplate subBill = null;
        if (!WebUtil.isBlank(keyValue) && !WebUtil.isBlank(id)) {
            subBill = ObjectCache.get(keyValue);
        } else {
            return null;
        }
        if (subBill == null) {
            return null;
        }
        subBill.fillFromRows(queryBillData(subBill, id));
        return subBill;
    }

    /**
     * 获取修改单据的表单 HTML。
     */
    public static String getBillPrintHtml(HttpServletRequest request) throws Exception {
        String reHtml = "";
        String newLine = "\r\n";
        String backdata[][] = null;
        String modulName = ModuleCache.getModuleName(request);
        BillTemplate bill = null;
        bill = ObjectCache.get(modulName, request);
        backdata = queryBillDataById(bill, request);
        String id = request.getParameter("id");
        // Checks run in this order before rendering: audit status from the database, cw_kjkm in
        // use, filling the form, shzt of the filled row, then references. Any failure throws
        // before HTML is built.
        checkNotAudited(bill.mainArea.tableName, bill.mainArea.pkColName, id);
        if (bill.billId.equalsIgnoreCase("cw_kjkm_updateBill") && OptionService.canDelete("cw_kjkm", id)) {
            throw new Error("该会计科目已经使用，不允许修改！");
        }

        if (backdata.length > 0) {
            bill.fillFromRows(backdata);
        }
        TableDefinition hiddenRt = TableMetaUtil.getTableInfo(bill.mainArea.tableName);
        if (hiddenRt.auditFlag.equalsIgnoreCase("1")) {
            for (int i = 0; i < bill.mainArea.columns.length; i++) {
                if (!bill.mainArea.columns[i].tableColName.equalsIgnoreCase("shzt")) {
                    continue;
                }
                String shuststus = bill.mainArea.columns[i].value;
                if (shuststus.equalsIgnoreCase("1") == false) {
                    continue;
                }
                throw new Error("已经审核过的单据不允许修改！");
            }
        }
        BillRelations.checkNotReferenced(bill, id);

        reHtml = reHtml + "" + newLine;
        reHtml = reHtml + bill.buildFormHtml(request) + newLine;
        reHtml = reHtml
                + "<table width=\"100%\"  border=\"0\">" + newLine;
        reHtml = reHtml + "  <tr>" + newLine;
        // The url parameter goes into a hidden field after HTML escaping, and a space comes before
        // it in the value attribute.
        reHtml = reHtml + "    <td align=\"center\">"
                + "<input type=\"hidden\" name=\"url\" value=\" "
                + escapeHtml(request.getParameter("url")) + "\">" + "</td>" + newLine;
        reHtml = reHtml + "  </tr>" + newLine;
        reHtml = reHtml + "</table>" + newLine;
        reHtml = reHtml + "" + newLine;
        return reHtml;
    }

    /**
     * 查询复制单据数据
     */
    public static String[][] queryCopiedBill(BillTemplate bill, FormDefinition querySpec, String id) throws Exception {
        String[][] copiedData = new String[2][];
        // Each main column maps, by its position in valueFields, to the matching keyFields
        // expression. Unmatched columns select the literal '', so the result row lines up with the
        // template's columns.
        String[] sensitiveWords = new String[bill.mainArea.columns.length];
        String sql = "";
        int mainbackdata = -1;
        for (int i = 0; i < sensitiveWords.length; i++) {
            mainbackdata = WebUtil.indexOfIgnoreCase(bill.mainArea.columns[i].tableColName, querySpec.valueFields);
            if (mainbackdata != -1) {
                sensitiveWords[i] = querySpec.keyFields[mainbackdata];
            } else {
                sensitiveWords[i] = "''";
            }
        }
        sql = "";
        for (int i = 0; i < sensitiveWords.length; i++) {
            sql = sql + sensitiveWords[i] + ",";
        }

        if (!WebUtil.isBlank(sql)) {
            sql = sql.substring(0, sql.length() - 1);
        }
        String mainFrom = "";
        String[] tableNames = null;
        if (true) {
            tableNames = WebUtil.splitTrimmed(querySpec.tableNames, ",");
            sql = "select " + sql + " from " + querySpec.tableNames;
            // With several source tables, the first table's id is filtered and the tables are
            // joined through buildJoinClause; a single table is filtered on id alone.
            if (tableNames.length > 1) {
                sql = sql + " where " + tableNames[0] + ".id='" + escapeValue(id) + "'";
                sql = sql + " and "
                        + TableDefinition.buildJoinClause(tableNames);
            } else {
                sql = sql + " where id='" + escapeValue(id) + "'";
            }

        }
        mainFrom = sql;

        copiedData[0] = SqlQuery.queryRows(mainFrom);
        if (copiedData[0].length < 1) {
            return new String[0][0];
        }
        // Subarea data is copied only when the template has exactly one subarea; otherwise only
        // the main row is returned.
        if (bill.subAreas.length != 1) {
            return copiedData;
        }
        BillArea subArea = bill.subAreas[0];
        String orderBy = "";
        String orderTy = "";
        String orderField = "";
        // Only the first orderBy entry is used, split into field and optional direction. For
        // example, "xh desc, id" gives field xh and direction desc.
        if (!WebUtil.isBlank(subArea.orderBy)) {
            String ods[] = WebUtil.splitTrimmed(subArea.orderBy, ",");
            if (ods != null && ods.length > 0) {
                ods = WebUtil.splitTrimmed(ods[0], " ");
                if (ods != null && ods.length > 0) {
                    orderField = ods[0];
                    if (ods.length == 2) {
                        orderTy = ods[1];
                    }
                }
            }
        }

        sensitiveWords = new String[subArea.columns.length];
        for (int i = 0; i < sensitiveWords.length; i++) {
            // Subarea columns map from linkFields to joinFields. When the mapped column is the
            // order field, its joined expression becomes the sort expression.
            mainbackdata = WebUtil.indexOfIgnoreCase(subArea.columns[i].tableColName, querySpec.linkFields);
            if (mainbackdata != -1) {
                sensitiveWords[i] = querySpec.joinFields[mainbackdata];
                if (subArea.columns[i].tableColName.equalsIgnoreCase(orderField) == true) {
                    orderBy = querySpec.joinFields[mainbackdata];
                }
            } else {
                sensitiveWords[i] = "''";
            }
        }
        sql = "";
        for (int i = 0; i < sensitiveWords.length; i++) {
            sql = sql + sensitiveWords[i] + ",";
        }
        if (!WebUtil.isBlank(sql)) {
            sql = sql.substring(0, sql.length() - 1);
        }
        sql = "select " + sql + " from " + querySpec.nameFields;
        String r_mainkey = "";

        String subField[] = WebUtil.splitTrimmed(querySpec.nameFields, ",");
        // The foreign key comes from the master-sub link between the first main table and the
        // first sub table. Without one, the copy is refused.
        r_mainkey = MasterSubLinkCache.findForeignKey(tableNames[0], subField[0]);
        if (WebUtil.isBlank(r_mainkey) == true) {
            throw new Exception("被复制表的主子关系没有建立，请重新启用系统！");
        }

        sql = sql + " where " + r_mainkey + "='" + escapeValue(id) + "'";
        if (subField.length > 1) {
            sql = sql + " and " + TableDefinition.buildJoinClause(subField);
        }
        if (!WebUtil.isBlank(orderBy)) {
            sql = sql + " order by " + orderBy + " " + orderTy;
        } // 按照子表的排序字段排序

        copiedData[1] = SqlQuery.queryRows(sql);
        return copiedData;
    }
}
