/*
 * Holds one warning definition, loaded from a row of xt_warn_define by loadFields. sendNotice runs
 * the definition's list query for a record, or for all records on a timed run, narrows it with the
 * filter scheme, fills the message templates for each matching row and hands each row to a
 * WarningSender. buildCondition caches the scheme's condition on the instance, so sendNotice and
 * findDefine reuse it. updateTemplates and updateKcythTemplates rewrite the bracketed placeholders
 * before and after the business table is rebuilt, then store them with saveTemplates.
 */
package com.lf.lfbase.common;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;

import com.lf.lfbase.sql.ConnectionManager;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

/**
 * 预警定义：xt_warn_define 的一行（列顺序见 WarnDefineCache.loadWarnDefines）
 */
public final class WarnDefine {
    /** 标识 id */
    public String defineId = "";
    /** 业务表 table_name */
    public String tableName = "";
    /** 列表 list_id */
    public String listId = "";
    /** 列表 list_id */
    public String tableKey = "";
    /** 预警标题 warn_title */
    public String modulCode = "";
    /** 预警级别 warn_level */
    public String warnLevel = "";
    /** 着色 image,backgroud_color,word_color,link_color */
    public FilterGroup group;
    /** 筛选方案 scheme_id */
    public String defineKey = "";
    /** 筛选方案 */
    public FilterScheme templateDef;
    /** 前期预警 sf_qryj */
    public String status = "";
    /** 提醒 sf_tx / 提醒次数 txcs */
    public String txFlag = "";
    public String valueField = "";
    /** 短信 sf_dx / 短信次数 dxcs */
    public String dxFlag = "";
    public String yjFlag = "";
    /** 邮件 sf_youjian / 邮件次数 yjcs */
    public String sendMode = "";
    public String sendTarget = "";
    /** 可替换信息 xtkcythxx */
    public String kcythText = "";
    /** 模版 tx_template,dx_template,yj_title_template,yj_template */
    public String txTemplate = "";
    public String dxTemplate = "";
    public String titleTemplate = "";
    public String bodyTemplate = "";
    /** 接收岗位 receive_qxz */
    public String remark = "";
    /** 通知客户供应商 sfkhgys */
    public String sortField = "";
    /** 新增执行 sf_xzzx */
    public String sortOrder = "";
    /** 删除执行 sf_sczx */
    public String columnNames = "";
    /** 修改如下信息执行 xgrxnrzx */
    public String sendStatus = "";
    /** 定时执行 xtdszx */
    public String enableFlag = "";
    /** 特殊指定的接收人列 receive_special_person_col */
    public String[] excludedFields = new String[0];
    /** 业务表有客户 / 供应商字段 */
    public boolean hasCustomer = false;
    public boolean hasSupplier = false;

    // 筛选方案生成的条件，首次使用时生成
    private String condition = null;

    /**
     * The array must have at least 31 entries. Only the id, table, list and scheme ids are
     * trimmed; the rest are stored as read.
     */
    public final void loadFields(String[] fields) throws Exception {
        defineId = fields[0].trim();
        tableName = fields[1].trim();
        listId = fields[2].trim();
        // tableKey always equals listId after loading.
        tableKey = listId;
        modulCode = fields[3];
        warnLevel = fields[4];
        // The colouring group is built from the level and title columns together with four display
        // columns.
        group = new FilterGroup(fields[4], fields[3], fields[5], fields[6], fields[7], fields[8]);
        defineKey = fields[9].trim();
        status = fields[10];
        txFlag = fields[11];
        valueField = fields[12];
        dxFlag = fields[13];
        yjFlag = fields[14];
        sendMode = fields[15];
        sendTarget = fields[16];
        kcythText = fields[17];
        txTemplate = fields[18];
        dxTemplate = fields[19];
        titleTemplate = fields[20];
        bodyTemplate = fields[21];
        remark = fields[22];
        sortField = fields[23];
        sortOrder = fields[24];
        columnNames = fields[25];
        sendStatus = fields[26];
        enableFlag = fields[27];
        excludedFields = WebUtil.splitTrimmed(fields[30], ",");
        // The filter scheme is loaded only when a scheme id is set; otherwise buildCondition
        // yields "".
        templateDef = WebUtil.isBlank(defineKey) ? null : FilterScheme.loadById(defineKey);
        hasCustomer = NotificationSender.isCustomerTable(tableName);
        hasSupplier = NotificationSender.isSupplierTable(tableName);
    }

    // 筛选方案的条件，没有方案时为空
    private String buildCondition(ListModel model) throws Exception {
        // The first call's model decides the cached condition, and later calls return it without
        // using their model. An empty string is cached too, so a definition without a scheme is
        // not rebuilt.
        if (condition == null) {
            String where = "";
            if (templateDef != null) {
                FilterTemplate template = TemplateCache.getTemplate(templateDef.templateId);
                template.applyValues(templateDef.defaultValue);
                template.addItem(model);
                where = template.buildWhereClause(null);
            }
            condition = where;
        }
        return condition;
    }

    /**
     * 发送预警
     * @param type 1 新增, 2 修改, 3 删除, 4 定时
     * @param id 业务记录的id，定时执行时为空
     */
    public final void sendNotice(String type, String id) throws Exception {
        ListModel model = ConfigCache.getOrCreate(listId);
        String sql = WarnRuleRunner.buildQuerySql(model, id, defineId);
        // A blank query from WarnRuleRunner means nothing to send for this definition.
        if (WebUtil.isBlank(sql)) {
            return;
        }
        String where = buildCondition(model);
        if (!WebUtil.isBlank(where)) {
            // The scheme condition is appended with "and", narrowing the query's existing WHERE
            // clause.
            sql = sql + " and (" + where + ")";
        }
        String[] rows = SqlQuery.queryRows(sql);
        int recordSize = model.listItems.size();
        // With no list items the row width is zero. Returning here avoids dividing by zero below.
        if (recordSize == 0) {
            return;
        }
        // Receivers for the configured positions are loaded once and shared by every row's sender.
        ArrayList permissions = UserPermission.loadPermissions(remark, tableName + "_detailModul");
        // Values are flattened by row. For example, three list items and nine values give three
        // rows.
        for (int i = 0; i < rows.length / recordSize; i++) {
            WarningSender sender = new WarningSender();
            sender.settings = this;
            sender.tableName = tableName;
            sender.warnTitle = modulCode;
            sender.warnLevel = warnLevel;
            sender.warnType = type;
            sender.txTemplate = WarnRuleRunner.formatBracketPlaceholders(txTemplate, model, rows, i);
            sender.dxTemplate = WarnRuleRunner.formatBracketPlaceholders(dxTemplate, model, rows, i);
            sender.titleTemplate = WarnRuleRunner.formatBracketPlaceholders(titleTemplate, model, rows, i);
            sender.bodyTemplate = WarnRuleRunner.formatBracketPlaceholders(bodyTemplate, model, rows, i);
            sender.deptIds = WarnRuleRunner.buildFilterValues(model, rows, i);
            sender.customerId = WarnRuleRunner.buildRowValues(model, rows, i);
            sender.receiverIds = WarnRuleRunner.buildColumnValues(model, rows, i, excludedFields);
            // Each of these takes the first column's value and falls back to the second when it is
            // blank.
            sender.supplierId = firstValue(model, rows, i, "kh_id", "kh");
            sender.businessId = firstValue(model, rows, i, "gys_id", "gys");
            sender.businessKey = firstValue(model, rows, i, "id", "id");
            // If no id column is listed, the record id passed in is used. On timed runs that id is
            // blank.
            if (WebUtil.isBlank(sender.businessKey)) {
                sender.businessKey = id;
            }
            sender.businessDeptName = defineId;
            sender.businessStaffName = WarnRuleRunner.getColumnValue(model, rows, i, "ywbm_mc");
            sender.businessDeptId = WarnRuleRunner.getColumnValue(model, rows, i, "ywy_mc");
            sender.staffId = WarnRuleRunner.getColumnValue(model, rows, i, "ywbm_id");
            sender.staffName = WarnRuleRunner.getColumnValue(model, rows, i, "ywy_id");
            // The warning is saved before it is sent to the receivers.
            sender.saveWarning();
            sender.sendWarnings(permissions);
        }
    }

    private static String firstValue(ListModel model, String[] rows, int i, String column, String otherColumn) {
        // WarnRuleRunner looks up the column by name within row i.
        String value = WarnRuleRunner.getColumnValue(model, rows, i, column);
        if (WebUtil.isBlank(value)) {
            value = WarnRuleRunner.getColumnValue(model, rows, i, otherColumn);
        }
        return value;
    }

    /**
     * 删除本定义产生的、早于指定月数的预警结果的条件
     */
    public final String buildYjCondition(int months) {
        // For example, defineId "W1" and months 6 give " yj_id = 'W1' and datediff(month, yjrq,
        // getdate()) >= 6".
        return " yj_id = '" + WebUtil.escapeSqlQuote(defineId) + "' and datediff(month, yjrq, getdate()) >= " + months;
    }

    /**
     * 业务表重建前：把模版中的 [标题] 换成 [列表项id]，重建后标题变了也能对应上
     */
    public final void updateTemplates() throws Exception {
        // The cached model still describes the old table at this point, so titles resolve against
        // the current columns.
        ListModel model = ConfigCache.getOrCreate(listId);
        txTemplate = replacePlaceholders(txTemplate, model, true);
        dxTemplate = replacePlaceholders(dxTemplate, model, true);
        titleTemplate = replacePlaceholders(titleTemplate, model, true);
        bodyTemplate = replacePlaceholders(bodyTemplate, model, true);
        saveTemplates();
    }

    /**
     * 业务表重建后：把模版中的 [列表项id] 换回新的 [标题]，并更新可替换信息
     */
    public final void updateKcythTemplates() throws Exception {
        // A freshly loaded model is used instead of the cache, so the lookups see the rebuilt
        // list.
        ListModel model = new ListModel();
        model.load(listId);
        txTemplate = replacePlaceholders(txTemplate, model, false);
        dxTemplate = replacePlaceholders(dxTemplate, model, false);
        titleTemplate = replacePlaceholders(titleTemplate, model, false);
        bodyTemplate = replacePlaceholders(bodyTemplate, model, false);
        kcythText = model.getOrderLabels();
        saveTemplates();
    }

    /**
     * toName maps each bracketed text with columnNameOfTitle; otherwise it uses columnTitleOfName.
     * Unknown text is kept. For example, "[A] and [B]" with only A known becomes "[a_col] and
     * [B]". A "[" without a later "]" stops scanning, and the rest is copied unchanged.
     */
    private static String replacePlaceholders(String text, ListModel model, boolean toName) {
        String result = "";
        int from = 0;
        while (true) {
            int leftPos = text.indexOf("[", from);
            int rightPos = leftPos < 0 ? -1 : text.indexOf("]", leftPos);
            if (leftPos < 0 || rightPos < 0) {
                break;
            }
            String placeholder = text.substring(leftPos + 1, rightPos);
            String replaced = toName ? model.columnNameOfTitle(placeholder) : model.columnTitleOfName(placeholder);
            if (WebUtil.isBlank(replaced)) {
                replaced = placeholder;
            }
            result = result + text.substring(from, leftPos) + "[" + replaced + "]";
            from = rightPos + 1;
        }
        return result + text.substring(from);
    }

    private void saveTemplates() throws Exception {
        Connection conn = ConnectionManager.getConnection();
        try {
            // With autocommit off, the update is committed only after executeUpdate returns. The
            // statement and connection are closed in either case.
            conn.setAutoCommit(false);
            PreparedStatement pstmt = conn.prepareStatement("update xt_warn_define set tx_template = ?, dx_template = ?,"
                    + " yj_title_template = ?, yj_template = ?, xtkcythxx = ? where id = ?");
            try {
                pstmt.setString(1, txTemplate);
                pstmt.setString(2, dxTemplate);
                pstmt.setString(3, titleTemplate);
                pstmt.setString(4, bodyTemplate);
                pstmt.setString(5, kcythText);
                pstmt.setString(6, defineId);
                pstmt.executeUpdate();
                conn.commit();
            } finally {
                pstmt.close();
            }
        } finally {
            conn.close();
        }
    }

    /**
     * 在预警定义中查找与记录相符的定义，返回其着色；没有时返回null
     * @param sql 只取这一条记录的查询语句
     */
    public static FilterGroup findDefine(ArrayList defines, String sql) throws Exception {
        // Definitions are tried in list order, and the first one whose condition still returns the
        // record decides the colouring.
        for (int i = 0; defines != null && i < defines.size(); i++) {
            WarnDefine define = (WarnDefine) defines.get(i);
            String where = define.buildCondition(ConfigCache.getOrCreate(define.listId));
            String checkSql = sql;
            // A definition without a scheme condition matches whenever the record query itself
            // returns rows.
            if (!WebUtil.isBlank(where)) {
                checkSql = checkSql + " and (" + where + ")";
            }
            String[] rows = SqlQuery.queryRows(checkSql);
            if (rows != null && rows.length > 0) {
                return define.group;
            }
        }
        return null;
    }
}
