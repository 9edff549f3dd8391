/*
 * Describes one arithmetic step that combines two metric values into a derived statistic. parse
 * fills the seven string fields from an xt_count_target_operate row in column order, toSql writes
 * them back as a delete-then-insert script, and copy duplicates them. calculate applies the
 * operator and formats the result using valueType as a DecimalFormat pattern. None of these
 * methods reads or sets flag, index or position, and copy does not carry them over.
 */
package com.lf.lfbase.common;

import java.text.DecimalFormat;

import com.lf.lfbase.util.WebUtil;

/**
 * 指标四则运算单元
 */
public final class CountTarget {
    public String id;
    public String countId;
    public String title;
    public String valueType;
    public String firstTargetId;
    public String secondTargetId;
    public String operate;

    public boolean flag = false;

    public int index = 0;

    public int position = 0;

    /**
     * 生成计算指标的修改Sql语句。
     * 
     * @return 修改语句
     */
    public final String toSql() {
        String lSql = "";
        final String lRet = "\r\n";

        // Every value passes through escapeSqlQuote before being quoted. The statement deletes by
        // id first, so the insert replaces any earlier row.
        lSql += "delete xt_count_target_operate where id = '" + WebUtil.escapeSqlQuote(this.id) + "'" + lRet;
        lSql +=
                "insert into xt_count_target_operate (id,count_id,title,value_type,first_target_id,second_target_id,operate)values('" +
                        WebUtil.escapeSqlQuote(this.id)
                        + "'," + "'" + WebUtil.escapeSqlQuote(this.countId) + "'," + "'" + WebUtil.escapeSqlQuote(this.title) + "'," +
                        "'" + WebUtil.escapeSqlQuote(this.valueType)
                        + "'," + "'" + WebUtil.escapeSqlQuote(this.firstTargetId) + "'," + "'" + WebUtil.escapeSqlQuote(this.secondTargetId) + "'," + "'" +
                        WebUtil.escapeSqlQuote(this.operate) + "'"
                        + ")" + lRet;

        return lSql;
    }

    /**
     * 生成自身的副本。
     * 
     * @return 副本
     */
    public final CountTarget copy() {
        CountTarget lRet = new CountTarget();

        lRet.id = this.id;
        lRet.countId = this.countId;
        lRet.title = this.title;
        lRet.valueType = this.valueType;
        lRet.firstTargetId = this.firstTargetId;
        lRet.secondTargetId = this.secondTargetId;
        lRet.operate = this.operate;

        return lRet;
    }

    /**
     * 解析指标计算信息表的单元定义Array。
     * 
     * @param pCountTarget 指标计算信息
     */
    public final void parse(String[] pCountTarget) {
        // Fewer than seven values leaves the object unchanged. Extra values, such as the eighth
        // slot of the CountCache buffer, are ignored.
        if (pCountTarget.length < 7) {
            return;
        }
        this.id = pCountTarget[0]; // 指标计算ID
        this.countId = pCountTarget[1]; // 统计ID
        this.title = pCountTarget[2]; // 标题
        this.valueType = pCountTarget[3]; // 指标数值显示格式
        this.firstTargetId = pCountTarget[4]; // 第一指标数值表达式
        this.secondTargetId = pCountTarget[5]; // 第二指标数值表达式
        this.operate = pCountTarget[6]; // 运算符
    }

    /**
     * 计算某个指标统计值。
     * 
     * @param pFirstValue 第一指标的统计值
     * @param pSecondValue 第二指标的统计值
     * @return 计算后统计值
     */
    public final String calculate(String pFirstValue, String pSecondValue) {

        // The value starts at 0, so an operator other than the four handled below ends up as
        // "&nbsp;".
        double lValue = WebUtil.parseDoubleSafe("0");
        // valueType must be a valid DecimalFormat pattern such as "0.00". A malformed pattern
        // makes this constructor throw IllegalArgumentException before any operator is checked.
        DecimalFormat lFormat = new DecimalFormat(this.valueType);

        // The operators are compared as exact symbols; ignoring case makes no difference for them.
        if (this.operate.equalsIgnoreCase("+")) {
            lValue = WebUtil.parseDoubleSafe(pFirstValue) + WebUtil.parseDoubleSafe(pSecondValue);
        }
        if (this.operate.equalsIgnoreCase("-")) {
            lValue = WebUtil.parseDoubleSafe(pFirstValue) - WebUtil.parseDoubleSafe(pSecondValue);
        }
        if (this.operate.equalsIgnoreCase("*")) {
            lValue = WebUtil.parseDoubleSafe(pFirstValue) * WebUtil.parseDoubleSafe(pSecondValue);
        }
        if (this.operate.equalsIgnoreCase("/")) {
            // A divisor within 0.000001 of zero leaves the value at 0 instead of dividing.
            if (Math.abs(WebUtil.parseDoubleSafe(pSecondValue) - 0) > 0.000001f) {
                lValue = WebUtil.parseDoubleSafe(pFirstValue) / WebUtil.parseDoubleSafe(pSecondValue);
            }
        }

        // Results within 0.000001 of zero, including skipped divisions, are shown as "&nbsp;". For
        // example, "10"/"4" with pattern "0.00" gives "2.50", while "3"-"3" gives "&nbsp;".
        if (Math.abs(lValue - 0) < 0.000001f) {
            return "&nbsp;";
        } else {
            return lFormat.format(lValue);
        }
    }
}
