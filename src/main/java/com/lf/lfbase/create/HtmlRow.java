/*
 * Builds the HTML for one table row of a bill form. Each HtmlRow holds a control name and its
 * label, and the two static builders turn one or two of them into a four-column tr element whose
 * cell classes alternate with the row index.
 */
package com.lf.lfbase.create;

import com.lf.lfbase.common.BillSettings;

/**
 * 单据表单中生成一行的HTML
 */
public final class HtmlRow {

    /** 控件名称 */
    public String controlName = "";
    /** 控件标题 */
    public String label = "";

    /**
     * 构造表单行单元项
     * 
     * @param controlName 控件名称
     * @param label 控件标题
     */
    public HtmlRow(String controlName, String label) {
        this.controlName = controlName;
        this.label = label;
    }

    /**
     * 生成表单中中两个控件所在的一行HTML
     * 
     * @param left 左边单元项控件（允许为null）
     * @param right 右边单元项控件（允许为null）
     * @param rowIndex 当前的行索引（用于交替样式）
     * @return 生成的一行HTML字符串
     */
    public static String buildRowPair(HtmlRow left, HtmlRow right, int rowIndex) {
        String nl = " \r\n ";
        String str = "";
        str = str + "  <tr>" + nl;
        String tdClass = null;
        String per2 = null;
        // Even indexes use tdBill00/tdBill01 and odd ones use tdBill10/tdBill11, so row 3 gets the
        // odd pair. A negative odd index gives -1 here and also takes the odd pair.
        if (rowIndex % 2 == 0) {
            tdClass = BillSettings.tdBill00;
            per2 = BillSettings.tdBill01;
        } else {
            tdClass = BillSettings.tdBill10;
            per2 = BillSettings.tdBill11;
        }

        // A present item fills a 20% label cell and a 30% input cell. The label is also the
        // input's initial value, and the input name is control_id_ followed by the control name.
        if (left != null) {
            str = str + "    <td  class=\"" + tdClass + "\" width=\"20%\"" + " align=\""
                    + "right" + "\">" + left.label + ":</td>" + nl;
            str = str + "    <td  class=\"" + per2 + "\" width=\"30%\"" + " align=\""
                    + "left" + "\">" + "<input " + "type=\"text\" name=\"control_id_" + left.controlName
                    + "\" " + " value=\"" + left.label + "\"></td>  " + nl;
        } else {
            // A missing side still yields two empty cells, so every row has four cells and lines
            // up with the others.
            str = str + "    <td>&nbsp;</td>" + nl;
            str = str + "    <td>&nbsp;</td>" + nl;
        }

        if (right != null) {
            str = str + "    <td  class=\"" + tdClass + "\" width=\"20%\"" + " align=\""
                    + "right" + "\">" + right.label + ":</td>" + nl;
            str = str + "    <td  class=\"" + per2 + "\" width=\"30%\"" + " align=\""
                    + "left" + "\">" + "<input " + "type=\"text\" name=\"control_id_" + right.controlName
                    + "\" " + " value=\"" + right.label + "\"></td>  " + nl;
        } else {
            str = str + "    <td>&nbsp;</td>" + nl;
            str = str + "    <td>&nbsp;</td>" + nl;
        }

        str = str + "  </tr>" + nl;
        return str;
    }

    /**
     * 生成表单中只有一个控件所在的一行HTML（该控件占两个单元项宽度）
     * 
     * @param item 单元项控件（允许为null）
     * @param rowIndex 当前的行索引（用于交替样式）
     * @return 生成的一行HTML字符串
     */
    public static String buildRowSingle(HtmlRow item, int rowIndex) {
        String nl = " \r\n ";
        String str = "";
        str = str + "  <tr>" + nl;
        String tdClass = null;
        String per2 = null;
        if (rowIndex % 2 == 0) {
            tdClass = BillSettings.tdBill00;
            per2 = BillSettings.tdBill01;
        } else {
            tdClass = BillSettings.tdBill10;
            per2 = BillSettings.tdBill11;
        }

        // The input cell spans three columns, so together with the label cell the row is four
        // columns wide, like the rows from buildRowPair.
        if (item != null) {
            str = str + "    <td  class=\"" + tdClass + "\" width=\"20%\"" + " align=\""
                    + "right" + "\">" + item.label + ":</td>" + nl;
            str = str + "    <td  class=\"" + per2 + "\" " + " align=\""
                    + "left" + "\"  colspan=\"3\"  >" + "<input " + "type=\"text\" name=\"control_id_"
                    + item.controlName + "\" " + " value=\"" + item.label + "\"></td>  " + nl;
        } else {
            str = str + "    <td>&nbsp;</td>" + nl;
            // The empty filler uses the same one-plus-three layout, keeping the row four columns
            // wide.
            str = str + "    <td colspan=\"3\" >&nbsp;</td>" + nl;
        }

        str = str + "  </tr>" + nl;
        return str;
    }
}
