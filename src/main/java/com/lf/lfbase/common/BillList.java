/*
 * Loads one list definition by id: a header row whose first and third values become billId and
 * billName, then its item rows, each of four values parsed into a ColumnGroup.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.sql.SqlQuery;

/**
 * <p>Description: 表单列表定义</p>
 */
public final class BillList {
  public String billId;
  public String billName;
  public ColumnGroup[] items;

  public final void load(String lid) throws Exception {
    String key = String.valueOf(lid).replace("'", "''");
    String sql = "select * from xt_bill_lists where id = '" + key + "'";
    String[] results = SqlQuery.queryRows(sql);
    if (results == null || results.length != 3)
      return;

    billId = results[0];
    billName = results[2];

    sql =
        "select * from xt_bill_lists_items where bill_lists_id = '" + key + "'";
    results = SqlQuery.queryRows(sql);
    // Item rows come back as one flat array of four values per row; a length such as 10 is not a
    // multiple of 4, so items stays unset.
    if (results.length / 4 * 4 != results.length)
      return;
    String[] fields = new String[4];
    items = new ColumnGroup[results.length / 4];
    for (int i = 0; i < results.length / 4; i++) {
      for (int j = 0; j < 4; j++) {
        fields[j] = results[i * 4 + j];
      }
      items[i] = new ColumnGroup();
      items[i].parse(fields);
    }
  }
}
