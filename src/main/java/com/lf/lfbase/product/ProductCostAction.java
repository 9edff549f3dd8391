/*
 * Serves a monthly product cost entry page in three steps: initCostRecords runs the scan_cpcbcsh
 * procedure for a year (nd) and month (yf); buildCostForm renders two hourly rate inputs and, once
 * both rates are non-zero, a table of that period's completion records from scan_cpwgdj with
 * editable hours and outsourcing fee cells; saveCostRecords then rebuilds the month's scan_cpcb
 * rows from the posted values. The form and the save step share state only through the request:
 * hidden nd, yf and rate fields, and inputs named scgs_<id> and wjgf_<id> keyed by the completion
 * record id. Two private helpers escape quotes for SQL string literals and HTML text.
 */
package com.lf.lfbase.product;

import com.lf.lfbase.common.TableDefine;
import com.lf.lfbase.common.TableDefinition;
import com.lf.lfbase.common.TableMetaUtil;
import com.lf.lfbase.service.LFException;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlRunner;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds only static methods and no fields, so calls share no state beyond the database and the
 * request.
 */
public final class ProductCostAction {

    /**
     * Requires both nd and yf to be non-null and non-empty; otherwise it throws LFException before
     * touching the database.
     */
    public static void initCostRecords(HttpServletRequest request) throws Exception {
        String nd = request.getParameter("nd");
        String yf = request.getParameter("yf");
        if (nd == null || yf == null || nd.length() == 0 || yf.length() == 0 ){
            throw new LFException( "必须指定年度和月份。" );
        }
        // Both values are quote-escaped and embedded as quoted string arguments of the
        // scan_cpcbcsh call; what the procedure does with them is defined in the database.
        SqlRunner.execute("{call scan_cpcbcsh '"+escapeSql(nd)+"','"+ escapeSql(yf)+"'}");
        return; 
    }

    /**
     * Returns two strings: element 0 is the rate input form with its submit button on every
     * return, and element 1 is empty, a no-records message, or the cost table followed by hidden
     * fields. It throws when the accounting period table is empty or scan_cpcb has no table
     * definition.
     */
    public static String[] buildCostForm(HttpServletRequest request) throws Exception {
        // Line break appended after each generated HTML line; it only shapes the page source.
        String jsld = "\r\n";
        String[] results = new String[2];
        results[0] = "";
        results[1] = "";
        // A missing or blank rate is echoed back as an empty input value; otherwise the submitted
        // text is escaped and shown again.
        String rggsfpbl = request.getParameter("rggsfpbl");
        if (WebUtil.isBlank(rggsfpbl))
        {
            rggsfpbl = "";
        }
        results[0] = results[0] + "本月平均每小时人工费（元）："
                   + "<input onFocus=\"this.select()\"  name=\"rggsfpbl\"  value=\"" 
                   + escapeHtml(rggsfpbl) + "\" type=\"text\" ><br/>";
        String zzgsfpbl = request.getParameter("zzgsfpbl");
        if (WebUtil.isBlank(zzgsfpbl))
        {
            zzgsfpbl = "";
        }
        results[0] = results[0] + "本月平均每小时制造费（元）："
                   + "<input onFocus=\"this.select()\"  name=\"zzgsfpbl\"  value=\""
                   + escapeHtml(zzgsfpbl) + "\" type=\"text\" ><br/><br/>";
        results[0] = results[0] + "<input type='submit' value='确定'> ";

    // The table is built only when neither rate gives 0 from parseDoubleSafe; until then the page
    // shows just the two inputs and an empty element 1.
    if ( WebUtil.parseDoubleSafe(zzgsfpbl) ==0 || WebUtil.parseDoubleSafe(rggsfpbl) ==0 )
        {
            return results;
        }

        // Reads the current accounting period from jc_kjdqq: characters 1-4 of qsrq and the two
        // characters starting at position 6, which the filter below joins with '-' to match the
        // first seven characters of djrq.
        String sql = "select substring (qsrq,1,4),substring(qsrq,6,2) from jc_kjdqq ";
        String[] kjrq = SqlQuery.queryRows(sql);
        if (kjrq == null || kjrq.length < 1)
        {
            throw new Exception("系统未初始化，请找系统管理员！");
        } else {
            // queryRows returns one flat array of column values, so the first row's two columns
            // sit at indexes 0 and 1; any further rows are ignored.
            String strYear = kjrq[0];
            String strQuarter = kjrq[1];

            // Each row yields 11 columns in this order: id, cpph, ckmc, chmc, ggxh, dw, wgsl,
            // scgs, sjwgrq, sccp_ph, wjgf. The loop reads them by offset, so adding or reordering
            // a column means changing the stride and offsets together. scgs and wjgf come from
            // scan_cpcb through wgd_id, so an already saved month shows its stored values.
            sql = "select a.id,a.cpph,b.ckmc ,a.chmc,a.ggxh,a.dw,a.wgsl, ";
            sql += "(select scgs from scan_cpcb where a.id = scan_cpcb.wgd_id) scgs ,a.sjwgrq,a.sccp_ph, ";
            sql += "(select wjgf from scan_cpcb where a.id = scan_cpcb.wgd_id) wjgf ";
            sql += "  from scan_cpwgdj a ,jc_cksz b  where a.ck = b.id and substring (djrq,1,7) = '"
                + strYear + "-" + strQuarter + "'";
            sql += " order by b.ckmc ,a.chmc,a.ggxh ";

            // An empty result returns the rate form with a message in element 1 instead of a
            // table.
            String[] values = SqlQuery.queryRows(sql);
            if (values == null || values.length < 1)
            {
                results[1] = "没有可以登记的生产记录！";
                return results;
            }

            // The decimal places used for the wgsl and scgs columns are taken from the scan_cpcb
            // table definition looked up here.
            TableDefinition ch_tableinfo = TableMetaUtil
                    .getTableInfo("scan_cpcb");
            if (ch_tableinfo == null)
            {
                throw new Exception("系统缺少完工登记的定义!");
            }
            int ipos = 0;
            StringBuilder htmlTable = new StringBuilder(3000);
            htmlTable.append("<table class=\"list_result_table\"  border=\"0\" >"
                    + jsld);
            htmlTable.append("<tr class='list_result_title_tr'>" + jsld);

            // 表格的标题
            htmlTable
                    .append("          <td  align='center' nowrap  width='7%'> 生产单号  </td> "
                            + jsld);
            htmlTable
                    .append("          <td  align='center' nowrap  width='8%'> 仓库名称  </td> "
                            + jsld);
            htmlTable
                    .append("          <td  align='center' nowrap  width='8%'> 存货名称  </td> "
                            + jsld);
            htmlTable
                    .append("          <td  align='center' nowrap  width='8%'> 规格型号  </td> "
                            + jsld);
            htmlTable
                    .append("          <td  align='center' nowrap  width='5%'> 单位  </td> "
                            + jsld);
            htmlTable
                    .append("          <td  align='center' nowrap  width='7%'> 完工数量  </td> "
                            + jsld);
            htmlTable
                    .append("          <td  align='center' nowrap  width='7%'> 生产工时  </td> "
                            + jsld);
            htmlTable
                    .append("          <td  align='center' nowrap  width='7%'> 制造费用  </td> "
                            + jsld);
            htmlTable
                    .append("          <td  align='center' nowrap  width='7%'> 直接人工  </td> "
                            + jsld);
            htmlTable
                    .append("          <td  align='center' nowrap  width='7%'> 外加工费  </td> "
                            + jsld);
            htmlTable
                    .append("          <td  align='center' nowrap  width='7%'> 完工日期  </td> "
                            + jsld);
            htmlTable
                    .append("          <td  align='center' nowrap  width='7%'> 产品批号  </td> "
                            + jsld);
            htmlTable.append("\t\t</tr>" + jsld);
            // 标题结束

            String strRowStyle = "";
            String strTd = "";
            // Integer division by the column count gives the row count, e.g. 33 values give 3
            // rows.
            int rowCount = values.length / 11;

            TableDefine tablefield = ch_tableinfo.findField("wgsl");
            TableDefine rkgs_field = ch_tableinfo.findField("scgs");

            for (int i = 0; i < rowCount; i++)
            {
                // Start of row i in the flat array; for i = 2 it is 22, so that row's scgs is at
                // index 29.
                ipos = i * 11;
                String id = values[ipos];
                String cpph = values[ipos + 1];
                String ckmc = values[ipos + 2];
                String chmc = values[ipos + 3];
                String ggxh = values[ipos + 4];
                String dw = values[ipos + 5];
                String wgsl = values[ipos + 6];
                // wgsl is only displayed, so it goes through the display formatter with the
                // field's decimal places.
                wgsl = WebUtil.formatNumberWithDecimals(wgsl,
                        tablefield.decimalNum);
                String scgs = values[ipos + 7];
                // no thousands separator: scgs is parsed again below (Double.valueOf)
                scgs = WebUtil.formatPlainDecimal(scgs,
                        rkgs_field.decimalNum);
                if (WebUtil.isBlank(scgs))
                {
                    scgs = "";
                }
                String sjwgrq = values[ipos + 8];
                String sccp_ph = values[ipos + 9];
                String wjgf = values[ipos + 10];

                // Alternates the row CSS class: even indexes get list_result_td00, odd ones
                // list_result_td01.
                if (i % 2 == 0)
                    strRowStyle = "'list_result_td00'";
                else
                    strRowStyle = "'list_result_td01'";

                htmlTable.append("\t\t\t<tr >" + jsld);

                strTd = "\t\t\t\t<td  nowrap  class=" + strRowStyle + " >"
                        + escapeHtml(cpph) + "&nbsp;</td>" + jsld;
                htmlTable.append(strTd);

                strTd = "\t\t\t\t<td  nowrap  class=" + strRowStyle + " >"
                        + escapeHtml(ckmc) + "&nbsp;</td>" + jsld;
                htmlTable.append(strTd);

                strTd = "\t\t\t\t<td  nowrap  class=" + strRowStyle + " >"
                        + escapeHtml(chmc) + "&nbsp;</td>" + jsld;
                htmlTable.append(strTd);

                strTd = "\t\t\t\t<td  nowrap  class=" + strRowStyle + " >"
                        + escapeHtml(ggxh) + "&nbsp;</td>" + jsld;
                htmlTable.append(strTd);

                strTd = "\t\t\t\t<td  nowrap  class=" + strRowStyle + " >"
                        + escapeHtml(dw) + "&nbsp;</td>" + jsld;
                htmlTable.append(strTd);

                strTd = "\t\t\t\t<td  nowrap  class=" + strRowStyle + " >"
                        + escapeHtml(wgsl) + "&nbsp;</td>" + jsld;
                htmlTable.append(strTd);

                strTd = "\t\t\t\t<td  nowrap  class=" + strRowStyle + " >";
                // The name scgs_<id> is what saveCostRecords reads back, and onChange passes
                // count_scgs the same id that also names this row's zzfy_ and zjrg_ cells.
                strTd += "<input  onFocus=\"this.select()\"  type='text' name='scgs_"
                        + id
                        + "' value='"
                        + scgs
                        + "' onChange=\"count_scgs('"
                        + id
                        + "');\"   regName =\"生产工时\"  reg = \"_r__real_\" class=\"input_required\" >"
                        + jsld;
                strTd += "<span style=\"color:red;\">&nbsp;*</span></td>"
                        + jsld;
                htmlTable.append(strTd);

                Double d_zzgsfpbl = Double.valueOf(zzgsfpbl);
                Double d_rggsfpbl = Double.valueOf(rggsfpbl);
                Double d_scgs;
                // A blank hours value becomes 0 here, but the money cells below test scgs again
                // and stay empty rather than showing 0.00.
                if (WebUtil.isBlank(scgs))
                {
                    d_scgs = Double.valueOf("0");
                }
                else
                {
                    d_scgs = Double.valueOf(scgs);
                }

                String sMoney;
                if (WebUtil.isBlank(scgs))
                {
                    sMoney = "";
                }
                else
                {
                    // The product is taken in double and shown with two decimals, for example 12.5
                    // × 8 gives "100.00". A blank scgs leaves the cell empty instead of showing 0.
                    Double d_money = Double.valueOf(d_zzgsfpbl
                            .doubleValue()
                            * d_scgs.doubleValue());
                    DecimalFormat df = new DecimalFormat("0.00");
                    sMoney = df.format(d_money.doubleValue());
                }
                strTd = "\t\t\t\t<td  nowrap  class=" + strRowStyle + " > ";
                strTd += "<div id='zzfy_" + id + "'>" + sMoney + "</div></td>"
                        + jsld;
                htmlTable.append(strTd);

                if (WebUtil.isBlank(scgs))
                {
                    sMoney = "";
                }
                else
                {
                    // Direct labour uses the same formula with the labour rate, e.g. rate 30 and 8
                    // hours give 240.00 in the zjrg_<id> cell.
                    Double d_money = Double.valueOf(d_rggsfpbl
                            .doubleValue()
                            * d_scgs.doubleValue());
                    DecimalFormat df = new DecimalFormat("0.00");
                    sMoney = df.format(d_money.doubleValue());
                }
                strTd = "\t\t\t\t<td  nowrap  class=" + strRowStyle + " > ";
                strTd += "<div id='zjrg_" + id + "'>" + sMoney + "</div></td>"
                        + jsld;
                htmlTable.append(strTd);

                // 外加工费

                if (WebUtil.isBlank(wjgf))
                {
                    sMoney = "";
                }
                else
                {
                    // A stored outsourcing fee is reformatted to two decimals, e.g. 15 becomes
                    // 15.00, and placed in the editable wjgf_<id> input that saveCostRecords
                    // reads.
                    Double d_money = Double.valueOf(wjgf);
                    DecimalFormat df = new DecimalFormat("0.00");
                    sMoney = df.format(d_money.doubleValue());
                }

                strTd = "\t\t\t\t<td  nowrap  class=" + strRowStyle + " >";
                strTd += "<input  onFocus=\"this.select()\"  type='text' name='wjgf_"
                        + id
                        + "' value='"
                        + sMoney
                        + "' ;\"   regName =\"外加工费\"  reg = \"_r__real_\" class=\"input_required\" >"
                        + jsld;
                strTd += "<span style=\"color:red;\">&nbsp;*</span></td>"
                        + jsld;
                htmlTable.append(strTd);

                strTd = "\t\t\t\t<td  nowrap  class=" + strRowStyle + " >"
                        + escapeHtml(sjwgrq) + "&nbsp;</td>" + jsld;
                htmlTable.append(strTd);

                strTd = "\t\t\t\t<td  nowrap  class=" + strRowStyle + " >"
                        + escapeHtml(sccp_ph) + "&nbsp;</td>" + jsld;
                htmlTable.append(strTd);

                htmlTable.append("\t\t\t</tr>" + jsld);
            }

            htmlTable.append("</table>");

            // The period and both rates travel with the table as hidden fields, so saveCostRecords
            // receives the nd, yf and rates the displayed amounts were computed with. nd and yf
            // here hold the accounting period read from jc_kjdqq, not request values.
            htmlTable.append("<input type='hidden' name='nd' value='" + strYear
                    + "'>" + jsld);
            htmlTable.append("<input type='hidden' name='yf' value='"
                    + strQuarter + "'>" + jsld);
            htmlTable.append("<input type='hidden' name='zzgsfpbl' value='"
                    + escapeHtml(zzgsfpbl) + "'>" + jsld);
            htmlTable.append("<input type='hidden' name='rggsfpbl' value='"
                    + escapeHtml(rggsfpbl) + "'>" + jsld);

            results[1] = htmlTable.toString();
            return results;

        }

    }

    /**
     * Rebuilds scan_cpcb for one month: returns without changes when nd or yf is blank or either
     * rate is zero, throws when the month has no completion records, and otherwise runs one
     * delete, one insert and one update per record.
     */
    public static void saveCostRecords(HttpServletRequest request) throws Exception {
        String nd = request.getParameter("nd");
        String yf = request.getParameter("yf");
        String zzgsfpbl = request.getParameter("zzgsfpbl");
        String rggsfpbl = request.getParameter("rggsfpbl");
        if (WebUtil.isBlank(nd) || WebUtil.isBlank(yf)) {
            return;
        }
       
        if (WebUtil.parseDoubleSafe(zzgsfpbl) == 0
                || WebUtil.parseDoubleSafe(rggsfpbl) == 0) {
            return;// 如果每小时制造费和人工费为0则不进行保存处理
        }

        // 拼入SQL前转义字符串，费率以数值形式写入
        nd = escapeSql(nd);
        yf = escapeSql(yf);
        // Both rates are rewritten through Double.toString and placed in the SQL unquoted as
        // numbers, e.g. 8 becomes 8.0 and 12.5 stays 12.5.
        zzgsfpbl = Double.toString(WebUtil.parseDoubleSafe(zzgsfpbl));
        rggsfpbl = Double.toString(WebUtil.parseDoubleSafe(rggsfpbl));

        // 统计当月的完工登记id
        String sql = "select a.id from scan_cpwgdj a ,jc_cksz b  where a.ck = b.id and substring (djrq,1,7) = '"
                + nd + "-" + yf + "'";
        sql += " order by b.ckmc ,a.chmc,a.ggxh ";
        // The id list uses the same djrq filter as the insert below, plus the join on jc_cksz, and
        // drives the per-record updates.
        String[] idvalues = SqlQuery.queryRows(sql);
        if (idvalues == null || idvalues.length < 1) {
            throw new Exception(" 没有可以登记的生产记录！ ");
        }
        ArrayList cmds = new ArrayList();
        // Deleting the month's rows first lets the page be saved repeatedly without duplicating
        // rows, so this command must precede the insert.
        String updatesql = "delete scan_cpcb where nd = '" + nd
                + "' and yf = '" + yf + "'";
        cmds.add(updatesql);
        // Copies the month's completion records into scan_cpcb with all cost figures set to 0,
        // reusing the completion id as both id and wgd_id; the updates below match on id and the
        // form's subqueries match on wgd_id.
        updatesql = "insert scan_cpcb ( id,nd,yf,ck,cpph,chbm,chmc,ggxh,dw,sccp_ph, wgsl,sjwgrq,scgs,rggsfpbl,zzgsfpbl,clcb,zzfy,zzrg,cbhj,dwcb,ch_id, bz,wgd_id,autokeyword) select id,'"
                + nd
                + "' nd,'"
                + yf
                + "' yf,ck,cpph,chbm,chmc,ggxh,dw,sccp_ph, wgsl,djrq, 0 scgs, 0 rggsfpbl,0 zzgsfpbl,0 clcb,0 zzfy,0 zzrg,0 cbhj,0 dwcb,ch_id,'' bz, id wgd_id,autokeyword from scan_cpwgdj";
        
        updatesql += " where substring (djrq,1,7) =  '" + nd + "-" + yf + "'";
        cmds.add(updatesql);

        // For each id, reads the posted scgs_<id> and wjgf_<id> inputs that buildCostForm
        // generated from the same completion ids.
        for (int i = 0; i < idvalues.length; i++) {
            String id = idvalues[i];
            String scgs = request.getParameter("scgs_" + id);
            scgs = Double.toString(WebUtil.parseDoubleSafe(scgs));
            String wjgf = request.getParameter("wjgf_" + id);
            // A blank outsourcing fee or blank hours are stored as 0.
            if (WebUtil.isBlank(wjgf)) {
                wjgf = "0";
            }
            wjgf = Double.toString(WebUtil.parseDoubleSafe(wjgf));

            // The database computes the two amounts, e.g. scgs 8.0 and zzgsfpbl 12.5 give zzfy =
            // 8.0 * 12.5 = 100; the labour amount is stored in column zzrg, while the form shows
            // it in zjrg_<id> cells.
            updatesql = "update scan_cpcb set scgs=" + scgs + ",wjgf=" + wjgf
                    + ",rggsfpbl =" + rggsfpbl + ",zzgsfpbl =" + zzgsfpbl
                    + ",zzfy =" + scgs + " * " + zzgsfpbl + ",zzrg =" + scgs
                    + " * " + rggsfpbl + " where id = '" + id + "'";

            cmds.add(updatesql);

        }

        // Copies the raw ArrayList into a String array, keeping the delete, the insert and the
        // updates in the order they were added.
        String[] ss = new String[cmds.size()];
        for (int i = 0; i < ss.length; i++) {
            ss[i] = (String) cmds.get(i);
        }

        // All commands go to SqlUpdater in one call, in the order built above.
        SqlUpdater.executeScript(ss);
    }

    // 转义SQL字符串常量中的单引号
    private static String escapeSql(String value) {
        // Doubling a single quote keeps it inside a quoted SQL literal, e.g. it's becomes it''s;
        // null is returned unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    // 转义输出到HTML属性中的字符
    private static String escapeHtml(String value) {
        // Null is returned as is; string concatenation at the call sites would then print it as
        // the text null.
        if (value == null) {
            return null;
        }
        // & is replaced first so the entities added by the later replacements are not escaped
        // again. For example, <a&b> becomes &lt;a&amp;b&gt;.
        return value.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

}
