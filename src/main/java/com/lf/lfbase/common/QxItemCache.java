/*
 * Caches the rows of xt_qxz_qx_items in a case-insensitive map keyed by each row's first column.
 * Lookups build their key from a menu id, BillSettings.tripleDollarMarker and a gw id. The map is
 * filled on first use, and it is cleared and refilled on every lookup while
 * BillSettings.enabledFlag is not "1".
 */
package com.lf.lfbase.common;

import java.sql.SQLException;
import java.util.ArrayList;

import com.lf.lfbase.sql.SqlQuery;

public final class QxItemCache {
   private static LowerCaseMap qxItemMap = new LowerCaseMap();

   public static synchronized void clearCache() {
      qxItemMap.clear();
   }

   /**
    * Values arrive flattened with two per row, so row i occupies indexes 2i and 2i+1; a leftover
    * odd value is ignored.
    */
   private static void loadQxItems() throws Exception, SQLException {
      String strSql = "select * from xt_qxz_qx_items ";
      String[] dbValues = new String[2];
      String[] dbTmpValues = SqlQuery.queryRows(strSql);

      for(int i = 0; i < dbTmpValues.length / 2; ++i) {
         for(int j = 0; j < 2; ++j) {
            dbValues[j] = dbTmpValues[i * 2 + j];
         }

         String key = dbTmpValues[i * 2].trim();
         DelimitedList dl = new DelimitedList();
         dl.splitValues(dbValues);
         qxItemMap.putIgnoreCase(key.trim(), dl);
      }

   }

   /**
    * Returns null when either id is null or when no row matches the key.
    */
   public static synchronized ArrayList getQxItems(String gwId, String menuId) throws Exception, SQLException {
      if (gwId != null && menuId != null) {
         String key = menuId.trim() + BillSettings.tripleDollarMarker + gwId.trim();
         if (!BillSettings.enabledFlag.equalsIgnoreCase("1")) {
            qxItemMap.clear();
            loadQxItems();
         } else if (qxItemMap.isEmpty()) {
            loadQxItems();
         }

         DelimitedList dl = (DelimitedList)qxItemMap.getIgnoreCase(key);
         return dl == null ? null : dl.values;
      } else {
         return null;
      }
   }
}
