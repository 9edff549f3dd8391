/*
 * Holds one option-source definition taken from an xt_option_source row and serves its options as
 * flat value/title arrays. loadFromArray fills the fields in the same column order that
 * toSqlScript writes back, and a template with more than one segment makes the source tree-typed.
 * The query methods build selects over tableName with filter and orderColName; tree sources run
 * their rows through CountTree, and queryByPrefix fetches only the next level under a code. The
 * template's segment widths drive the level arithmetic in nextSegmentEnd, segmentLength,
 * extractPrefix, countSegments and the completeness checks. isDeletable and assertDeletable probe
 * the tables whose bill items reference this source before a delete or change.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.service.Api;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

/**
 * OptionSource — 选项数据源（数据字典）
 *
 * 对应 xt_option_source 表的一行，提供选项查询、树形编码校验、
 * 删除前引用检查以及 SQL 脚本生成。
 *
 * 【核心字段】
 *   ifMustEndNode — 1=必须选末级, 0=可选中间级
 *   optionType    — 1=简单下拉, 2=树形
 *   template      — 树形字符位数分割模板如 [2,2,2]（根2位、子2位、叶2位）
 */
public final class OptionSource {

    // =================================================================
    // §1  持久化字段（对应 xt_option_source 表各列）
    // =================================================================

    public String    tableName = "";      // 选项数据来源表名
    public String    optionId = "";       // 对应 xt_bill_area_item.item_option_source_id

    public String    optionName = "";

    public String    valueColName = "";   // 选项值列名
    public String    titleColName = "";   // 选项显示文本列名
    public String    orderColName = "";   // 排序列名
    public String    filter = "";         // 额外 WHERE 过滤条件
    public String    optionType = "1";// 选项类型: 1=简单 2=树形
    public String    xtbz = "0";     // 系统标志
    /**
     * Segment widths kept as strings and parsed on each call; the level methods index it directly,
     * so it must be set by loadFromArray or resetToDefaults before they run.
     */
    public String[]  template;       // 树形分割模板, 如 [2,2,2] 表示3级每级2位

    public String    sdzd;
    public String    ifAutoUpload = "1";
    /**
     * Read by queryRecords, where "0" trims tree titles at the first √.
     */
    public String    ifMustEndNode = "1";// 树形必须选末级 1=是 0=否

    // =================================================================
    // §2  已有编码值
    // =================================================================
    public String[]  existingValues; // 已有编码值列表，值与标题交替存放

    // =================================================================
    // §3  反序列化
    // =================================================================

    /**
     * 从数组填充字段（槽位顺序同 toSqlScript 输出顺序）
     */
    public final void loadFromArray(String[] arr) {

        // arr must hold at least 13 slots; indexes 0 to 12 follow the column order that
        // toSqlScript writes.
        this.optionId = arr[0];
        this.optionName = arr[1];
        this.tableName = arr[2];
        this.valueColName = arr[3];
        this.titleColName = arr[4];
        this.orderColName = arr[5];
        this.filter = arr[6];
        this.optionType = arr[7];
        this.xtbz = arr[8];
        this.template = WebUtil.splitTrimmed(arr[9], ",");
        this.sdzd = arr[10];
        // Blank values leave the default "1" in place for both flags instead of overwriting it.
        if (!WebUtil.isBlank(arr[11])) { this.ifAutoUpload = arr[11]; }
        if (!WebUtil.isBlank(arr[12])) { this.ifMustEndNode = arr[12]; }

        // 多级模板即为树形
        if (this.template.length > 1) { this.optionType = "2"; }
    }

    // =================================================================
    // §4 业务方法 — 序列化
    // =================================================================
    /**
     * 序列化为可执行的 SQL 脚本（DELETE + INSERT 两条语句）
     *
     * 【SQL 格式】
     *   1. DELETE xt_option_source where id = '{optionId}'
     *   2. INSERT INTO xt_option_source (id, option_name, table_name, ...) values(...)
     */
    public final String toSqlScript() {
        String sfh = "\r\n";
        String result = "";
        // Deletes any row with the same id first, so running the script replaces the source rather
        // than adding a second row.
        result += "delete xt_option_source where id = '" + optionId + "'" + sfh;
        // optionName and filter go through escapeSqlQuote, and the template array is joined back
        // into one comma string.
        result += "insert into xt_option_source (id               ,option_name      ,table_name       ,value_col_name   ,titile_col_name  ,order_col_name   ,filter           ,option_type      ,xtbz             ,template\t       ,sdzd             ,ifautoupload    , if_must_end_node )values('"
        + optionId + "'" + ","
        + "'" + WebUtil.escapeSqlQuote(optionName) + "'" + ","
        + "'" + tableName + "'" + ","
        + "'" + valueColName + "'" + ","
        + "'" + titleColName + "'" + ","
        + "'" + orderColName + "'" + ","
        + "'" + WebUtil.escapeSqlQuote(filter) + "'" + ","
        + "'" + optionType + "'" + ","
        + "'" + xtbz + "'" + ","
        + "'" + WebUtil.joinWithPrefix(template, ",")   + "'" + ","
        + "'" + sdzd + "'" + ","
        + "'" + ifAutoUpload + "'" + ","
        + "'" + ifMustEndNode + "'" + ")"
        + sfh;
        return result;

    }

    /**
     * 选项源 002、003 或未开启自动上传时返回 true
     */
    public final boolean isAutoUploadDisabled() {
        // Returns false only when the id is neither 002 nor 003 (case-insensitively) and
        // ifAutoUpload is "1"; every other combination returns true.
        if (!optionId.equalsIgnoreCase("002") && !optionId.equalsIgnoreCase("003") && ifAutoUpload.equalsIgnoreCase("1")) {
            return false;
        }
        return true;
    }

    // =================================================================
    // §5 业务方法 — 校验（修改 / 删除前的引用关系检查）
    // =================================================================

    /**
     * 判断整个选项源是否可以删除
     * 检查所有引用此选项源的字段对应的表中是否有数据使用
     *
     * @return true 可删除（没有数据引用），false 不可删除
     *
     */
    public final boolean isDeletable() throws Exception {

        // Item columns named xt_yh.bm_id are left out of the check.
        String[] exceptArr     = {"xt_yh.bm_id", "xt_yh.bm_id"};

        String sql = "select   xt_bill_area_item.table_col_name,xt_bill_area.table_name from xt_bill_area_item,xt_bill_area where xt_bill_area.area_id = xt_bill_area_item.area_id and    item_option_source_id = '" + optionId + "'" +
                "order by xt_bill_area_item.id";
        // The result is flat pairs of column name and table name, one pair per referencing bill
        // item.
        String[] rets = SqlQuery.queryRows(sql);
        if (rets == null) { return true; }
        ArrayList<String> selectSql = new ArrayList<String>();
        for (int i = 0; i < rets.length / 2; i++) {
            String    colName    = rets[i * 2];
            String    tabName    = rets[i * 2 + 1];
            boolean   doCheck    = true;
            for (int e = 0; e < exceptArr.length; e++) {
                if (colName.equalsIgnoreCase(exceptArr[e])) {
                    doCheck = false; break;
                }
            }
            // Each probe counts every row of the referencing table, not only the rows holding this
            // source's values, so any data there blocks the delete.
            if (doCheck) { selectSql.add("select count(*) from " + tabName); }
        }
        if (selectSql.size() == 0) { return true; }
        for (int i = 0; i < selectSql.size(); i++) {
            rets = SqlQuery.queryRows( selectSql.get(i));
            // One count above zero makes the whole source non-deletable; a null result or one not
            // of length 1 is treated as no data.
            if ( (rets != null)
                 &&
                 (rets.length == 1)
                 &&
                 (WebUtil.parseIntSafe(rets[0]) > 0)) {
                return false;
            }
        }
        return true;
    }


    /**
     * 判断编码是否可以修改或删除
     * 检查是否被其他业务表使用过
     *
     * @param value 要检查的编码值
     * @return 未被引用时返回 true；已被引用时抛出异常
     */
    public final boolean assertDeletable(String value) throws Exception {
        // A blank value is accepted without running any query.
        if (WebUtil.isBlank(value)) { return true; }
        String[] exceptArr = {"xt_yh.bm_id", "xt_yh.bm_id"};
        // Candidate tables exclude this source's own table, names matching 'xt_%' and tables
        // listed in xt_dynamic_table.
        String sql = "select   distinct    xt_bill_area_item.table_col_name,xt_bill_area.table_name from xt_bill_area_item,xt_bill_area where xt_bill_area.area_id = xt_bill_area_item.area_id and    item_option_source_id = '" + optionId + "' and xt_bill_area.table_name <> '" + tableName + "' and xt_bill_area.table_name not like 'xt_%' and xt_bill_area.table_name not in (select table_name from xt_dynamic_table)";

        String[] rets = SqlQuery.queryRows(sql);
        if (rets == null) { return true; }
        ArrayList<String> selectSql = new ArrayList<String>();
        for (int i = 0; i < rets.length / 2; i++) {
            String    colName    = rets[i * 2];
            String    tabName    = rets[i * 2 + 1];
            String    tabLabel   = TableMetaUtil.getTableName(tabName);

            // Tables for which MasterSubLinkCache.findTargetKey returns "1" against this source's
            // table are not probed.
            if (!MasterSubLinkCache.findTargetKey(this.tableName, tabName).
                equalsIgnoreCase("1")) {
                boolean   doCheck    = true;
                for (int e = 0; e < exceptArr.length; e++) {
                    if (colName.equalsIgnoreCase(exceptArr[e])) {
                        doCheck = false; break;
                    }
                }
                if (doCheck) {
                    // Tree and simple sources both probe for an exact match of the value; the only
                    // selected column is the table label.
                    if (optionType.equalsIgnoreCase("2")) {
                        selectSql.add(
                                "select  top 1 '" + tabLabel +
                                "'  from " + tabName + " where " + colName +
                                " = '" + WebUtil.escapeSqlQuote(value) + "'");

                    }
                    else {
                        selectSql.add(
                                "select  top 1 '" + tabLabel +
                                "'  from " + tabName + " where " + colName + " = '" +
                                WebUtil.escapeSqlQuote(value) + "'");
                    }
                }
            }
        }
        if (selectSql.size() == 0) { return true; }
        for (int i = 0; i < selectSql.size(); i++) {
            // Each probe SQL is printed to stdout when Api.debug is "1".
            if (Api.debug.equalsIgnoreCase("1"))
            {
                System.out.println(selectSql.get(i));
            }
            rets = SqlQuery.queryRows( selectSql.get(i));
            // Any returned row aborts with an exception naming the table label from its first
            // cell; the method returns true only when no probe finds the value.
            if ( (rets != null)
                 &&
                 (rets.length > 0)
                ) {
                throw new Exception(
                        "该记录作为数据字典在[" + rets[0] +
                        "]中，已经被启用，不允许删除和变更！");
            }
        }
        return true;
   }


    // =================================================================
    // §6 业务方法 — 查询
    // =================================================================

    /**
     * 以 [value, title, value, title, ...] 格式返回所有选项数据
     * 树形选项经 CountTree 构建后返回
     */
    public final String[] queryAll() throws Exception {
        //  1. 构建 SELECT: SELECT valueCol, titleCol FROM tableName
        String selectSql = "select " + this.valueColName + ", " +
                           this.titleColName + " from " + this.tableName;

        //  2. 构建 WHERE: 1=1
        String selectSql1 = selectSql + " where 1=1 ";

        //  3. 追加 AND filter
        if ( (this.filter != null) && (this.filter.length() > 0)) {
            // filter is appended verbatim after and, so it must be a complete SQL boolean
            // expression.
            selectSql1 += " and " + this.filter;
        }

        //  4. 追加 ORDER BY orderColName（可选）
        if ( (this.orderColName != null) && (this.orderColName.length() > 0)) {
            selectSql1 += " order by " + this.orderColName;
        }

        // Rows come back flat, as value, title, value, title.
        String[] rets = SqlQuery.queryRows(selectSql1);
        // 5. 树形: CountTree.buildTree() → 生成树形文本字符串
        if (this.optionType
            .equalsIgnoreCase("2")) {
                // For tree sources, the raw rows are replaced by the output of CountTree.buildTree
                // using the segment template.
                CountTree count = new CountTree();
                rets = count.buildTree(rets,
                                       this.template);
        }

        return rets;
    }

    /**
     * 返回原始选项数据，不做树形构建。
     *
     * 与 queryAll() 的不同：只执行 SQL + filter + orderBy，
     * 不经过 CountTree.buildTree()，因此返回原始 key,title,key,title...
     */
    public final String[] queryAllRaw() throws Exception {
        String selectSql = "select " + this.valueColName + ", " +
                           this.titleColName + " from " + this.tableName;
        String selectSql1 = selectSql + " where 1=1 ";
        if ( (this.filter != null) && (this.filter.length() > 0)) {
            selectSql1 += " and " + this.filter;
        }
        if ( (this.orderColName != null) && (this.orderColName.length() > 0)) {
            selectSql1 += " order by " + this.orderColName;
        }
        // Runs the same select as queryAll but returns the flat rows without the tree step.
        return SqlQuery.queryRows(selectSql1);
    }

    /**
     * Like queryAll, but the where clause starts with the list condition PermissionHelper builds
     * for tableName and the request, so only rows the user may list are offered.
     */
    public final String[] queryRecords(HttpServletRequest req) throws Exception {
        //  1. 构建 SELECT: SELECT valueCol, titleCol FROM tableName
        String selectSql = "select " + this.valueColName + ", " +
                           this.titleColName + " from " + this.tableName;

        //  2. 构建 WHERE: PermissionHelper.getListCondition(tabKey, req)
        String selectSql1 = selectSql + " where " + PermissionHelper.getListCondition(this.tableName, req);

        //  3. 追加 AND filter
        if ( (this.filter != null) && (this.filter.length() > 0)) {
            selectSql1 += " and " + this.filter;
        }

        //  4. 追加 ORDER BY orderColName（可选）
        if ( (this.orderColName != null) && (this.orderColName.length() > 0)) {
            selectSql1 += " order by " + this.orderColName;
        }

        String[] rets = SqlQuery.queryRows(selectSql1);
        // 5. 树形: CountTree.buildTree() → 生成树形文本字符串
        if (this.optionType.equalsIgnoreCase("2")) {
            CountTree count = new CountTree();
           rets =count.buildTree(rets, this.template);
            // 若 mustEndNode=0，标题截取到第一个 '√' 之前
            if ("0".equals(this.ifMustEndNode)) {
                // When ifMustEndNode is "0", each title is cut before its first √, and the
                // character just before it is dropped too. For example, "Sales √" with √ at index
                // 6 becomes "Sales". Titles that start with √ or have none are kept as they are.
                int middleTreePos = -1;
                for(int i=0;i<rets.length/2;i++)
                {
                  middleTreePos = rets[i*2+1].indexOf("√");
                  if (middleTreePos > 0)
                      rets[i*2+1] = rets[i*2+1].substring(0,middleTreePos-1);
                }
            }
       }

        return rets;
    }

    // =================================================================
    // §6b  static 工具方法
    // =================================================================

    /**
     * 生成日期选项（值、标题交替）
     * 空或不足4位: 截至今年的若干年；4位年份: 该年12个月；7位年月: 该月每一天
     */
    private static String[] buildPeriodOptions(String period) {
        // A blank period, or one shorter than 4 characters, falls through to the year list at the
        // end.
        if (!WebUtil.isBlank(period) && period.length() >= 4) {
            if (period.length() == 4) {
                // A 4-character year YYYY gives 12 pairs: values YYYY-01 to YYYY-12 with titles
                // YYYY年01月 and so on.
                String[] rets = new String[24];
                String[] months = WebUtil.splitTrimmed("01,02,03,04,05,06,07,08,09,10,11,12", ",");
                for (int i = 0; i < 12; i++) {
                    rets[i * 2] = period + "-" + months[i];
                    rets[i * 2 + 1] = period + "年" + months[i] + "月";
                }
                return rets;
            }
            if (period.length() == 7) {
                // For a 7-character YYYY-MM input, characters 8 to 10 of the month end from
                // WebUtil.monthEndDate give the day count; a 30-day month yields 60 slots.
                String firstDay = period + "-" + "01";
                String lastDay = WebUtil.monthEndDate(firstDay);
                int dayCount = WebUtil.parseIntSafe(lastDay.substring(8, 10));
                String[] rets = new String[dayCount * 2];
                String monthLabel = period.substring(0, 4) + "年" + period.substring(5, 7) + "月";
                for (int i = 0; i < dayCount; i++) {
                    // Days 1 to 9 get a leading zero, so index 0 gives -01 and index 9 gives -10.
                    if (i < 9) {
                        rets[i * 2] = period + "-0" + Integer.toString(i + 1);
                    } else {
                        rets[i * 2] = period + "-" + Integer.toString(i + 1);
                    }
                    if (i < 9) {
                        rets[i * 2 + 1] = monthLabel + "-0" + Integer.toString(i + 1);
                    } else {
                        rets[i * 2 + 1] = monthLabel + "-" + Integer.toString(i + 1);
                    }
                }
                return rets;
            }
            // Any length of 4 or more other than 4 and 7 produces null.
            return null;
        }
        String today = WebUtil.today();
        String[] rets = new String[BillSettings.yearCount * 2];
        // Years run from this year minus yearCount plus one up to this year; with yearCount 3 that
        // is this year and the two before, each given as value N and title N年.
        int startYear = WebUtil.parseIntSafe(today.substring(0, 4)) - BillSettings.yearCount + 1;
        for (int i = 0; i < BillSettings.yearCount; i++) {
            rets[i * 2] = Integer.toString(startYear + i);
            rets[i * 2 + 1] = Integer.toString(startYear + i) + "年";
        }
        return rets;
    }



    /**
     * 校验给定编码是否可选择为本级别的编码
     *
     * @param  unitCode 要检查的编码
     * @return true 可选；false 不可选
     */
    public final boolean isValidValue(String unitCode) throws Exception {
        if (WebUtil.isBlank(unitCode)) { return false; }
        // With template [2,2,2], "01" gives 4, so its children are queried; "010101" gives 6,
        // meaning no deeper level exists, and it is accepted at once.
        int nextLevelCode = nextSegmentEnd(unitCode.length());
        if (nextLevelCode <= unitCode.length()) { return true; }
        String[] rets = queryByPrefix(unitCode);
        // A code that has a deeper level is selectable only when no rows exist under it at that
        // level.
        if (rets == null || rets.length == 0) { return true; }
        else { return false; }
    }


    /**
     * 计算给定编码在模板中已完整覆盖的级数（剩余长度仍大于0的级数）
     *
     * @param value 编码
     * @return int 级数；非树形或编码为空时为 0
     */
    public final int countSegments(String value) throws Exception
    {
        if (WebUtil.isBlank(value)) { return 0; }
        // Simple sources report zero segments.
        if (optionType.equalsIgnoreCase("1")) { return 0; }
        int leftCount = value.length();
        int segmentCount = 0;
        for (int i = 0;
             template != null && i < template.length; i++) {
            // Counts the segments passed while characters are still left; with [2,2,2], length 4
            // leaves 2 then 0 and returns 1, while length 6 returns 2.
            leftCount -= WebUtil.parseIntSafe(template[i]);
            if (leftCount > 0) { segmentCount++; }
            else { break; }
        }
        return segmentCount;
    }



    // 取以给定编码为前缀的下一级选项；日期选项源返回日期选项
    public final String[] queryByPrefix(String prefix) throws Exception
    {
        String selectSql;
        // The date source set by resetToDefaults skips SQL and returns period options for the
        // prefix.
        if (BillSettings.dateOptionName.equals(this.optionId)) {
            return buildPeriodOptions(prefix);
        }

        selectSql = "select " + this.valueColName + ", " + this.titleColName + " from " + this.tableName;
        String filtrering = " where 1=1 "; if (!WebUtil.isBlank(prefix)) {
            if (template != null && template.length > 1) {
                // The prefix LIKE and the length filter apply only to multi-segment templates; a
                // simple source returns all its rows whatever the prefix.
                filtrering += " and " + this.valueColName + " like '" + WebUtil.escapeSqlQuote(prefix) + "%' ";
            }
        }

        if ( (this.filter != null) && (this.filter.length() > 0)) {
            filtrering += " and " + this.filter;
        }

        // The target length is the prefix length plus the next segment width. With [2,2,2], ""
        // selects length 2 and "01" selects length 4; a 6-character prefix stays at 6 because
        // segmentLength gives 0.
        int prefixLen = prefix.length();
        prefixLen = prefixLen + segmentLength(prefixLen);
        if (template != null && template.length > 1) {
            filtrering += " and len(" + this.valueColName + ") = " +
                    Integer.toString(prefixLen) +
                    " ";
        }

        selectSql += filtrering;
        String ordersql = "";
        if ( (this.orderColName != null) && (this.orderColName.length() > 0)) {
            ordersql = " order by " + this.orderColName;
        }
        selectSql += ordersql;
        String[] rets = SqlQuery.queryRows(selectSql);



        return rets;
    }

    /**
     * 重置为系统默认的日期选项源
     */
    public final void resetToDefaults() {
        // Only the fields below are reset; sdzd, ifAutoUpload, ifMustEndNode and existingValues
        // keep their current values.
        this.optionId = BillSettings.dateOptionName;
        this.optionName = "日期";
        this.tableName = "";
        this.valueColName = "";
        this.titleColName = "";
        this.orderColName = "";
        this.filter = "";
        this.optionType = "2";
        this.xtbz = "";
        // Template [4,3,3] makes the date source a three-level tree.
        this.template = WebUtil.splitTrimmed("4,3,3", ",");
    }


    /**
     * 取给定长度编码的下一级编码的总长度；无下一级时返回原长度
     *
     * @param  currentLength 当前编码长度
     * @return 下一级编码的总长度
     */
    private int nextSegmentEnd(int currentLength) {
        int len = 0;
        // An empty code maps to the first segment's width. Otherwise cumulative widths are summed
        // until one equals the length; [2,2,2] maps 2 to 4 and 4 to 6, while 6, or a non-boundary
        // length such as 3, is returned unchanged.
        if (currentLength == 0) { return WebUtil.parseIntSafe(template[0]); }
        for (int i = 0; i < template.length; i++) {
            len += WebUtil.parseIntSafe(template[i]);
            if (len == currentLength && i < template.length - 1) {
                len +=
                WebUtil.parseIntSafe(template[ (i + 1)]);
                return len;
            }
        }
        return currentLength;
    }


    /**
     * 取上一级的编码
     */
    public final String extractPrefix(String currentValue) {
        String prePrefix = null;
        // Simple sources, blank values and values of at most 3 characters have no parent and yield
        // the empty string.
        if (optionType.equalsIgnoreCase("1")) { return "";}
        if (WebUtil.isBlank(currentValue) || currentValue.length() <= 3) { return ""; }

        // Finds the level whose cumulative width equals the length minus 3 and drops that level's
        // width from the end. With [4,3,3], a 10-character value matches at 7 (width 3) and
        // returns its first 7 characters. When no level matches, the first 3 characters are
        // returned.
        int indexLevel = currentValue.length() - 3;
        int iEnd = 0;
        int allLength = 0;
        int i = 0;
        for (i = 0; i < template.length; i++) {
            allLength += Integer.parseInt(template[i]);
            if (allLength == indexLevel) {
                iEnd = Integer.parseInt(template[i]);
                break;
            }
        }
        if (iEnd == 0) {
            prePrefix = currentValue.substring(0, 3);
        } else {
            prePrefix = currentValue.substring(0, currentValue.length() - iEnd);
        }


        return prePrefix;
    }


    /**
     * 取给定长度编码的下一级编码的段长度
     *
     * @param  currentLength 当前编码长度
     * @return 下一级段长度；无下一级时为 0
     */
    public final int segmentLength(int currentLength)
    {
        int len = 0;
        // Uses Integer.parseInt, so a non-numeric template entry throws NumberFormatException.
        // With [2,2,2], 0, 2 and 4 each give 2, while 6 or any non-boundary length gives 0.
        if (currentLength == 0) { return Integer.parseInt(template[0]); }
        for (int i = 0; i < template.length; i++) {
            len += Integer.parseInt(template[i]);
            if (len == currentLength && i < template.length - 1) {
                return Integer.parseInt(template[ (i + 1)]);
            }
        }
        return 0;
    }

    /**
     * 判断给定编码是否唯一的编码（不是其它编码的前缀）
     *
     * @param unitCode 给定的编码
     * @return true 是唯一的编码；false 不是唯一的编码
     */
    public final boolean isUniqueCode(String unitCode) {
        // existingValues alternates value and title, so only the even slots are scanned.
        if (WebUtil.isBlank(unitCode)) { return true; }
        unitCode = unitCode.trim();
        boolean found = true;
        for (int i = 0;
             existingValues != null && i < existingValues.length; i += 2) {
            // A longer existing value that starts with the code marks the code as a prefix: "01"
            // against an existing "0102" returns false, but an equal value does not count.
            if ( (existingValues[i].indexOf(unitCode) == 0) &&
                (existingValues[i].length() > unitCode.length())) {
                found = false; break;
            }
        }
        return found;
    }


    /**
     * 判断给定长度的编码是否是完整的编码
     *
     * @param  len 要检查的编码长度
     * @return true 完整；false 不完整
     */
    public final boolean isCompleteLength(int len) {
        int length = 0;
        // Zero is never complete, and a template of one segment or none accepts any other length.
        // Otherwise only the total width counts, e.g. 6 for [2,2,2].
        if (len == 0) { return false; }
        if (template.length <= 1) { return true; }
        for (int i = 0; i < template.length; i++) {
            length += Integer.parseInt(template[i]);
        }
        if (len == length) { return true; }
        else { return false; }
    }



    /**
     * 判断给定是否为完整的编码
     *
     * @param code 完整编码
     * @return true 是完整编码；false 不是完整编码
     */
    public final boolean isFullLength(String code) {
        int length = 0;
        // Applies the isCompleteLength rule to the code's length; a blank code returns false.
        if (WebUtil.isBlank(code)) return false;
        if (template.length <= 1) { return true; }
        for (int i = 0; i < template.length; i++) {
            length += Integer.parseInt(template[i]);
        }
        if (code.length() == length) { return true; }
        else { return false; }
    }

}
