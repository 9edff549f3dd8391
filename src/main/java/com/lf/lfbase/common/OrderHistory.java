/*
 * Returns the most recent purchase-order dates and tax-inclusive unit prices for a goods code, as
 * one text line. It returns "" for a blank code or no matches. `BillSettings.priceHistoryRows`
 * caps how many orders are listed.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

/*
 * 历史成交价格：按商品编码取最近几次采购订单的日期和含税单价。
 */
public final class OrderHistory
{
    public static String getRecentOrders(String goodsCode) throws Exception
    {
        if (WebUtil.isBlank(goodsCode))
        {
            return "";
        }
		

        // Joins order headers to their lines, takes the newest first and doubles any single quote
        // in the code.
        String[] rows = SqlQuery.queryRows(" select top " 
            + Integer.toString(BillSettings.priceHistoryRows) 
            + " "
            + " ddrq ,hsdj from cg_dd,cg_dd_sub " 
            + "where cg_dd.id = cg_dd_sub.fid and chbm = "
            + "'" 
            + goodsCode.replace("'", "''") + "'"
            + " order by ddrq desc ");
        String result = "";
        // The result comes back flat with two cells per row, date then price, so the loop steps by
        // two.
        for (int i = 0; rows != null && i < rows.length; i += 2)
        {
            result = result + ";" + rows[i] + ": " + rows[i + 1];
        }
        if (!WebUtil.isBlank(result))
        {
            // Drops the leading separator, so two rows give "d1: p1;d2: p2".
            result = result.substring(1);
        }
        return result;
    }
}
