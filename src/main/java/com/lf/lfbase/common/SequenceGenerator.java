/*
 * Hands out per-table sequence numbers stored in xt_sequence by reading the current lsh value and
 * then incrementing it. The method is synchronized, so two calls in this JVM cannot read the same
 * value.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

public final class SequenceGenerator {
   public static int initialSequence = 100;

   public static synchronized String nextSequence(String tablename) throws Exception {
      int nextValue = -1;
      String updateSql = null;
      String selectSql = "select lsh from xt_sequence where tablename = '" + tablename + "'";
      String[] values = SqlQuery.queryRows(selectSql);
      // For an existing row, the stored value is returned before the increment; for example, lsh
      // 105 returns "105" and leaves 106 for the next call.
      if (values != null && values.length != 0) {
         nextValue = WebUtil.parseIntSafe(values[0]);
         updateSql = " update xt_sequence set lsh = lsh+1 where  tablename = '" + tablename + "'";
         SqlUpdater.executeUpdate(updateSql);
      } else {
         // With no row yet, the call returns initialSequence - 1 (99) and creates the row with lsh
         // 100, which the next call returns.
         nextValue = initialSequence - 1;
         String insertSql = "insert xt_sequence (tablename,shortname,lsh)values ('" + tablename + "',''," + Integer.toString(initialSequence) + ")";
         SqlUpdater.executeUpdate(insertSql);
      }

      return Integer.toString(nextValue);
   }
}
