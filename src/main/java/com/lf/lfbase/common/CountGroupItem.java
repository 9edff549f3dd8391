/*
 * Describes one grouping dimension of an analysis report: the table column grouped on, the option
 * type that supplies its values, an optional filter value and how far segmentation has gone.
 * fromArray and buildSaveSql read and write the same seven persisted fields in the same order.
 * getSubstringExpr and buildWhere turn the group into SQL fragments for grouping and filtering.
 * getItems, getSelectItems, lookupName and lookupTitle turn codes into labels. For "gmopt" groups,
 * buildSegments must run first, because those methods read caseExpression, optionKeys or
 * optionLabels, and only buildSegments fills them. segmentLength drives most branches: 0 means not
 * segmented, 100 means the whole column value, and other values are prefix lengths.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.util.WebUtil;

/**
 * 描述：   分析报表的分组定义<p>
 */

public final class CountGroupItem {
    public String id;
    public String countId;
    public String groupTitle;
    public String tableName;
    public String tableColName;
    public String optionType;
    /**
     * A blank value means no value has been chosen. buildWhere then returns either an empty-column
     * match or " 1=1 ".
     */
    public String filterValue = "";
    public String[] extraItems = {};
    /**
     * 分析项是否分段统计，默认不分段
     */
    public int segmentLength = 0;
    /**
     * 当前分段下是否还可以细分
     */
    public boolean segmented = false;

    /**
     * 自定义的分段定义
     */
    public String scaleDefine;

    /**
     * case表达式
     */
    public String caseExpression;
    /**
     * 自定义分段的选项值
     */
    public String[] optionKeys;
    public String[] optionLabels;

    /**
     * Returns two statements joined by CRLF: a delete by id, then an insert. Only the seven
     * persisted fields are written, each passed through WebUtil.escapeSqlQuote. segmentLength,
     * filterValue and the case data are not saved.
     */
    public String buildSaveSql() {
        String sql = "";
        String newLine = "\r\n";
        String deleteStatement = "delete xt_count_group where id = '" + WebUtil.escapeSqlQuote(id) + "'";
        sql += deleteStatement + newLine;
        // optionType goes into the option_id column, and the column order matches the indexes
        // fromArray reads (arr[0] to arr[6]).
        deleteStatement = "insert into xt_count_group (id,count_id,group_title,table_name,table_col_name,"
                + "option_id,scale_define)"
                + "values("
                + "'" + WebUtil.escapeSqlQuote(this.id) + "'" + ","
                + "'" + WebUtil.escapeSqlQuote(this.countId) + "'" + ","
                + "'" + WebUtil.escapeSqlQuote(this.groupTitle) + "'" + ","
                + "'" + WebUtil.escapeSqlQuote(this.tableName) + "'" + ","
                + "'" + WebUtil.escapeSqlQuote(this.tableColName) + "'" + ","
                + "'" + WebUtil.escapeSqlQuote(this.optionType) + "'" + ","
                + "'" + WebUtil.escapeSqlQuote(this.scaleDefine) + "'"
                + ")";
        sql += deleteStatement + newLine;
        return sql;
    }

    /**
     * Copies only the seven persisted fields. segmentLength, filterValue, segmented and the case
     * data keep their defaults (0, "", false and null), so a "gmopt" copy needs buildSegments
     * again.
     */
    public CountGroupItem copy() {
        CountGroupItem item = new CountGroupItem();
        item.id = id;
        item.countId = countId;
        item.groupTitle = groupTitle;
        item.tableName = tableName;
        item.tableColName = tableColName;
        item.optionType = optionType;
        item.scaleDefine = scaleDefine;
        return item;
    }

    /**
     * 获取分组选项下的所有选项值和名称
     */
    public String[] getItems() throws Exception {
        // The result is a flat array of value/label pairs. For example, keys {"2","2-4","4a"}
        // become {"2",label0,"2-4",label1,"4a",label2}. Other option types get the children of
        // filterValue from OptionService.
        if (optionType.equalsIgnoreCase("gmopt")) {
            String[] strs = new String[optionKeys.length * 2];
            for (int i = 0; i < optionKeys.length; i++) {
                strs[2 * i] = optionKeys[i];
                strs[2 * i + 1] = optionLabels[i];
            }
            return strs;
        } else {
            return OptionService.getChildOptions(optionType, filterValue);
        }
    }

    /**
     * 获取分组选项下的所有选项值和名称
     */
    public String[] getSelectItems() throws Exception {
        String[] strs = {};
        // The limit is read from system preferences on every call.
        int maxNum =  WebUtil.parseIntSafe(SystemPreference.getPreference("max_count_head_cols"));
        // This return skips the blank pair appended below, so "countontimeopt" yields a
        // zero-length array rather than two entries.
        if (optionType.equalsIgnoreCase("countontimeopt")) {
            return strs;
        } else {
            if (!optionType.equalsIgnoreCase("gmopt")) {
                if (!WebUtil.isBlank(filterValue)) {
                    strs = OptionService.getChildOptions(optionType, filterValue);
                } else {
                    strs = OptionService.getOptionValues(optionType);
                }
                // strs.length / 2 is the number of pairs: 60 entries are 30 items, and with maxNum
                // 20 they are replaced by a one-element message. After the blank pair is appended,
                // that result has 3 elements and is no longer in pairs.
                if (strs.length / 2 > (maxNum)) {
                    strs = new String[1];
                    strs[0] = this.groupTitle + "的分析项目超过了最大限度" + Integer.toString(maxNum) + "个，请通过筛选，取部分项目进行分析！";
                }
            } else {
                strs = new String[optionKeys.length * 2];
                for (int i = 0; i < optionKeys.length; i++) {
                    strs[2 * i] = optionKeys[i];
                    strs[2 * i + 1] = optionLabels[i];
                }
            }
        }
        // Appends an extra pair made of an empty value and the "未录入" label, giving strs.length + 2
        // entries, so rows with an empty column get their own bucket.
        String[] result = new String[strs.length + 2];
        for (int loop = 0; loop < strs.length; loop++) {
            result[loop] = strs[loop];
        }
        result[strs.length] = "";
        result[strs.length + 1] = "未录入";

        return result;
    }

    /**
     * The default is a prefix of the column: tableName "xt_bm", column "id" and segmentLength 6
     * give " substring(xt_bm.id,1,6)". The date special group drops the table alias, and 100 uses
     * the whole column. For "gmopt", length 0 yields a zero-length substring, which puts all rows
     * in one group; otherwise it uses the case expression built by buildSegments.
     */
    public String getSubstringExpr() throws Exception {
        String tableAlias = tableName;
        String expr = " substring(" + tableAlias + "." + tableColName + ",1," + this.segmentLength + ")";
        if (tableName.equalsIgnoreCase(BillSettings.dateSpecialGroup)) {
            expr = " substring(" + tableColName + ",1," + this.segmentLength + ")";
        } else if (segmentLength == 100) {
            expr = " " + tableAlias + "." + tableColName;
        }
        if (optionType.equalsIgnoreCase("gmopt")) {
            // 分段项目
            if (segmentLength == 0) {
                expr = " substring( convert(varchar(30)," + tableAlias + "." + tableColName + "),1,0)";
            } else {
                expr = " " + caseExpression;
            }
        }

        return expr;
    }

    /**
     * 生成分组的匹配条件
     */
    public String buildWhere(boolean filterApplied) throws Exception {
        String tableAlias = tableName;
        // When segmentation has started but no value is chosen and no filter is applied, the
        // condition matches only rows whose column is empty. Its shape mirrors getSubstringExpr.
        if ((!filterApplied) && (this.segmentLength > 0) && (WebUtil.isBlank(this.filterValue))) {
            String result = tableAlias + "." + tableColName + " = ''";
            if (tableName.equalsIgnoreCase(BillSettings.dateSpecialGroup)) {
                result = tableColName + " = ''";
            } else if (segmentLength == 100) {
                result = tableAlias + "." + tableColName + " = ''";
            }
            if (optionType.equalsIgnoreCase("gmopt")) {
                result = " " + caseExpression + " = ''";
            }
            return result;
        }
        if (WebUtil.isBlank(this.filterValue)) {
            return " 1=1 ";
        }
        // A filterValue of "0" means no restriction whenever segmentLength is positive, 100
        // included.
        if ((filterValue.equalsIgnoreCase("0")) && (this.segmentLength == 100)) {
            return " 1=1 ";
        }
        if ((filterValue.equalsIgnoreCase("0")) && (this.segmentLength > 0)) {
            return " 1=1 ";
        }
        // The value is escaped once here and reused in every branch below.
        String value = WebUtil.escapeSqlQuote(this.filterValue);
        String result = tableAlias + "." + tableColName + " = '" + value + "'";
        if (tableName.equalsIgnoreCase(BillSettings.dateSpecialGroup)) {
            result = tableColName + " = '" + value + "'";
        } else if (optionType.equalsIgnoreCase("countontimeopt")) {
            // 当前时间作为值
            result = tableAlias + "." + tableColName + " = '" + value + "'";
        } else {
            // For tree-type option sources (type "2") under prefix segmentation, a prefix LIKE is
            // used: value "001" becomes col like '001%', which matches every descendant code. With
            // segmentLength 100, the match is exact.
            if ((segmentLength != 100) && (OptionService.getOptionType(optionType).equalsIgnoreCase("2"))) {
                // 分段项目,并且是树型结构
                result = tableAlias + "." + tableColName + " like '" + value + "%'";
            } else {
                result = tableAlias + "." + tableColName + " = '" + value + "'";
            }
        }
        // For "gmopt", this replaces any earlier result and compares the case output with a
        // segment key, such as " case ... end  = '2-4'".
        if (optionType.equalsIgnoreCase("gmopt")) {
            result = " " + caseExpression + " = '" + value + "'";
        }

        return result;
    }

    /**
     * "gmopt" groups, and option sources whose template starts with "0", jump straight to 100, the
     * full value. Otherwise segmentLength grows by the step os.segmentLength returns for the
     * current length, so each call goes one level deeper.
     */
    public void adjustSegment() throws Exception {
        if (optionType.equalsIgnoreCase("gmopt")) {
            this.segmentLength = 100;
            return;
        }
        OptionSource os = OptionService.getOptionSource(optionType);
        if (os.template.length >= 1 && os.template[0].equalsIgnoreCase("0")) {
            this.segmentLength = 100;
            return;
        }
        this.segmentLength += os.segmentLength(this.segmentLength);
    }

    /**
     * A blank code gives "全部" when not segmented and "未录入" otherwise. "countontimeopt" codes are
     * their own names. "gmopt" uses a case-insensitive linear search over optionKeys and returns
     * "" when nothing matches. Every other type goes to OptionService.translateCodes.
     */
    public String lookupName(String code) throws Exception {
        // code 转换成名称
        if (WebUtil.isBlank(code)) {
            // 没有值
            if (this.segmentLength == 0) {
                return "全部";
            } else {
                return "未录入";
            }
        }

        if (optionType.equalsIgnoreCase("countontimeopt")) {
            // 当前时间作为值
            return code;
        }

        if (optionType.equalsIgnoreCase("gmopt")) {
            for (int i = 0; i < optionKeys.length; i++) {
                if (optionKeys[i].equalsIgnoreCase(code)) {
                    return optionLabels[i];
                }
            }
            return "";
        }
        return OptionService.translateCodes(optionType, code);
    }

    /**
     * Same branches as lookupName, except that the final fallback asks
     * OptionService.getDisplayText.
     */
    public String lookupTitle(String code) throws Exception {
        // code 转换成标签名称
        if (WebUtil.isBlank(code)) {
            // 没有值
            if (this.segmentLength == 0) {
                return "全部";
            } else {
                return "未录入";
            }
        }

        if (optionType.equalsIgnoreCase("countontimeopt")) {
            // 当前时间作为值
            return code;
        }

        if (optionType.equalsIgnoreCase("gmopt")) {
            for (int i = 0; i < optionKeys.length; i++) {
                if (optionKeys[i].equalsIgnoreCase(code)) {
                    return optionLabels[i];
                }
            }
            return "";
        }
        return OptionService.getDisplayText(optionType, code);
    }

    /**
     * "gmopt" values are accepted without checking; every other type is validated by
     * OptionService.
     */
    public boolean checkValue(String code) throws Exception {
        if (!optionType.equalsIgnoreCase("gmopt")) {
            return OptionService.checkValue(optionType, code);
        }
        return true;

    }

    /**
     * 将分段定义转换为case的表达式。
     * <p/>
     * 例如:若分段点定义为 2,4
     * case选项的值为：
     * new String[]{"2","2-4","4a"};
     * new String[]{"标题:   < 2","2 - 3"," >= 4"};
     */
    public void buildSegments() throws Exception {
        // With scaleDefine "2,4", title "Age", table t and column c, this produces keys
        // {"2","2-4","4a"}, labels {"Age:   < 2","2 - 3"," >= 4"} and " case  when t.c<2 then '2'
        // when t.c>=2 and t.c<4 then '2-4' else '4a' end ". Types other than "gmopt" return
        // without change.
        if (!optionType.equalsIgnoreCase("gmopt")) {
            return;
        }
        if (WebUtil.isBlank(scaleDefine)) {
            throw new Exception("分段没有定义！");
        }
        // 检测是否整数
        String[] segs = WebUtil.splitTrimmed(this.scaleDefine, ",");
        for (int i = 0; i < segs.length; i++) {
            if (!WebUtil.isIntegerString(segs[i])) {
                throw new Exception("分段定义应该为整数！");
            }
        }

        // There is one bucket per boundary plus one open-ended bucket, hence segs.length + 1
        // entries.
        caseExpression = " case ";
        optionKeys = new String[segs.length + 1];
        optionLabels = new String[segs.length + 1];

        for (int i = 0; i < segs.length; i++) {
            if (i == 0) {
                optionKeys[0] = segs[0];
                caseExpression += " when " + tableName + "." + tableColName + "<" + segs[0] + " then '" + optionKeys[0] + "'";
                optionLabels[0] = groupTitle + ":   < " + segs[0];
            } else {
                optionKeys[i] = segs[i - 1] + "-" + segs[i];
                caseExpression += " when " + tableName + "." + tableColName + ">=" + segs[i - 1] + " and " + tableName + "." + tableColName + "<" + segs[i] + " then '" + optionKeys[i] + "'";
                // Intervals are half-open, so the label shows the upper bound minus one: segs
                // "2","4" give "2 - 3".
                optionLabels[i] = segs[i - 1] + " - " + String.valueOf(WebUtil.parseIntSafe(segs[i]) - 1);

            }
        }
        // The "a" suffix keeps the last key distinct from the first when there is only one
        // boundary: "2" becomes "2" and "2a".
        optionKeys[segs.length] = segs[segs.length - 1] + "a";
        caseExpression += " else '" + optionKeys[segs.length] + "' end ";
        optionLabels[segs.length] = " >= " + segs[segs.length - 1];

    }


    /**
     * An array shorter than 7 leaves every field untouched.
     */
    public void fromArray(String[] arr) {
        if (arr.length < 7) {
            return;
        }
        id = arr[0];
        countId = arr[1];
        groupTitle = arr[2];
        tableName = arr[3];
        tableColName = arr[4];
        optionType = arr[5];
        scaleDefine = arr[6];
    }

    /**
     * A blank optionType leaves segmented as it was. For "gmopt", this only ever sets it to true,
     * once segmentLength is positive; other types take the answer from OptionService.checkLevel.
     */
    public void updateSegmented() throws Exception {
        if (WebUtil.isBlank(this.optionType)) return;
        if (optionType.equalsIgnoreCase("gmopt")) {
            // 针对手工定义的分段
            if (this.segmentLength > 0) {
                segmented = true;
            }
        } else {
            this.segmented = OptionService.checkLevel(optionType, this.segmentLength);
        }
    }

}
