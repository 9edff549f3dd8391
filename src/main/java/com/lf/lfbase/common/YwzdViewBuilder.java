/*
 * Keeps the rows of xt_ywzd_template as YwzdTemplate objects in a case-insensitive map keyed by
 * each row's first column, and uses them in two ways. rebuildView reloads the templates and
 * redefines the database view view_ywzd as a union of one select per template. queryRecordValues
 * uses one template to read a record's main values and, for bills with a single sub area, its sub
 * rows, mapped onto a BillTemplate's columns. The map fills on first use and is reloaded on every
 * lookup while BillSettings.enabledFlag is not "1".
 */
package com.lf.lfbase.common;

import java.util.Iterator;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

public final class YwzdViewBuilder {
   private static LowerCaseMap templateMap = new LowerCaseMap();

   public static void clearTemplateCache() {
      templateMap.clear();
   }

   /**
    * Values arrive flattened with nine per row. dbValues is reused for each row, and each row's
    * trimmed first value becomes the map key.
    */
   private static void loadTemplates() throws Exception {
      String strSql = "select * from xt_ywzd_template ";
      String[] dbValues = new String[9];
      String[] dbTmpValues = SqlQuery.queryRows(strSql);

      for(int i = 0; i < dbTmpValues.length / 9; ++i) {
         for(int j = 0; j < 9; ++j) {
            dbValues[j] = dbTmpValues[i * 9 + j];
         }

         String key = dbTmpValues[i * 9];
         YwzdTemplate templateNew = new YwzdTemplate();
         templateNew.load(dbValues);
         templateMap.putIgnoreCase(key.trim(), templateNew);
      }

   }

   /**
    * Clears and reloads the templates first, so the view reflects the current table contents. Each
    * select yields the columns id, ywdj, djh, djrq, mbmc and autokeyword. When the main table has
    * its own autokeyword column, that column is appended to the template's keyword.
    */
   public static void rebuildView() throws Exception {
      String viewSql = "ALTER  view view_ywzd as ";
      clearTemplateCache();
      loadTemplates();
      YwzdTemplate[] templates = loadAllTemplates();

      for(int i = 0; i < templates.length; ++i) {
         String[] workTables = WebUtil.splitTrimmed(templates[i].ywbName, ",");
         // The first name in ywbName is the main table, whose id and display name are used in the
         // select.
         TableDefinition tableInfo = TableMetaUtil.getTableInfo(workTables[0]);
         String sql = "select '" + templates[i].id + "'+'fgfgfg'+" + workTables[0] + ".id id, '" + tableInfo.displayName + "' ywdj," + templates[i].djhColName + " djh," + templates[i].rqColName + " djrq,'" + templates[i].title + "' mbmc,'" + templates[i].autoKeyword + "'" + (TableMetaUtil.hasColumn(workTables[0], "autokeyword") ? "+" + workTables[0] + ".autokeyword" : "") + " autokeyword from " + templates[i].ywbName + " where  1=1 ";
         if (!WebUtil.isBlank(templates[i].filter)) {
            sql = sql + " and " + templates[i].filter;
         }

         // The selects are joined with union, so every select has to produce the same columns in
         // the same order.
         if (i > 0) {
            viewSql = viewSql + " union ";
         }

         viewSql = viewSql + sql;
      }

      SqlUpdater.executeUpdate(viewSql);
   }

   /**
    * Returns the templates in the map's key iteration order, fetching each one through
    * loadTemplate.
    */
   private static YwzdTemplate[] loadAllTemplates() throws Exception {
      if (!BillSettings.enabledFlag.equalsIgnoreCase("1")) {
         loadTemplates();
      } else if (templateMap.isEmpty()) {
         loadTemplates();
      }

      Iterator it = templateMap.keySet().iterator();
      YwzdTemplate[] result = new YwzdTemplate[templateMap.size()];

      int i;
      for(i = 0; it.hasNext(); ++i) {
         String key = (String)it.next();
         result[i] = loadTemplate(key);
      }

      return result;
   }

   /**
    * Returns null when no template has this id (ignoring case).
    */
   private static YwzdTemplate loadTemplate(String id) throws Exception {
      if (!BillSettings.enabledFlag.equalsIgnoreCase("1")) {
         loadTemplates();
      } else if (templateMap.isEmpty()) {
         loadTemplates();
      }

      YwzdTemplate template = (YwzdTemplate)templateMap.getIgnoreCase(id);
      return template;
   }

   /**
    * Returns two arrays. Element [0] holds the main record's values in the order of billTemp's
    * main columns. Element [1] holds the sub rows flattened, and it is filled only when the bill
    * has exactly one sub area. Returns a zero-length array when the record is not found. Each
    * target column is looked up in targetCols and takes the sourceCols entry at the same index;
    * unmapped columns select the literal ''.
    */
   public static String[][] queryRecordValues(BillTemplate billTemp, String mbId, String id) throws Exception {
      String[][] result = new String[2][];
      YwzdTemplate template = loadTemplate(mbId);
      int mainColsCount = billTemp.mainArea.columns.length;
      String[] sourceFieldNames = new String[mainColsCount];

      int i;
      int iIndex;
      for(i = 0; i < sourceFieldNames.length; ++i) {
         if (!billTemp.mainArea.columns[i].tableColName.equalsIgnoreCase("zdrq")) {
            iIndex = WebUtil.indexOfIgnoreCase(billTemp.mainArea.columns[i].tableColName, template.targetCols);
            if (iIndex != -1) {
               sourceFieldNames[i] = template.sourceCols[iIndex];
               // Columns with dateFormat "03" are selected through convert(varchar(100), ...), so
               // their values come back as text.
               if (billTemp.mainArea.columns[i].dateFormat.equalsIgnoreCase("03")) {
                  sourceFieldNames[i] = " convert(varchar(100), " + sourceFieldNames[i] + ") ";
               }
            } else {
               sourceFieldNames[i] = "''";
            }
         }
      }

      String strFields = "";

      for(i = 0; i < sourceFieldNames.length; ++i) {
         strFields = strFields + sourceFieldNames[i] + ",";
      }

      // Removes the trailing comma; for example "a,b," becomes "a,b".
      if (!WebUtil.isBlank(strFields)) {
         strFields = strFields.substring(0, strFields.length() - 1);
      }

      String mainTable = "";
      String[] workTables = WebUtil.splitTrimmed(template.ywbName, ",");
      mainTable = workTables[0];
      // Quotes are doubled so the id stays inside the quoted literal, and String.valueOf turns a
      // null id into the text null.
      String safeId = String.valueOf(id).replace("'", "''");
      String sql = "select " + strFields + " from " + template.ywbName + " where " + mainTable + ".id='" + safeId + "'";
      if (!WebUtil.isBlank(template.filter)) {
         sql = sql + " and " + template.filter;
      }

      result[0] = SqlQuery.queryRows(sql);
      if (result[0].length < 1) {
         return new String[0][0];
      } else if (billTemp.subAreas.length != 1) {
         return result;
      } else {
         BillArea subArea = billTemp.subAreas[0];
         String[] sourceFieldNames_sub = new String[subArea.columns.length];
         String strSubSql = "";

         // Builds one select per sub-template, joins them with union, and keys every select on the
         // same main record id. Each sub-template's autoKeyword is added as an extra condition.
         // Every entry of sourceFieldNames_sub is rewritten on each pass, so mappings do not carry
         // over between sub-templates.
         for(i = 0; i < template.subTemplates.length; ++i) {
            for(int k = 0; k < sourceFieldNames_sub.length; ++k) {
               iIndex = WebUtil.indexOfIgnoreCase(subArea.columns[k].tableColName, template.subTemplates[i].targetCols);
               if (iIndex != -1) {
                  sourceFieldNames_sub[k] = template.subTemplates[i].sourceCols[iIndex];
                  if (subArea.columns[k].dateFormat.equalsIgnoreCase("03")) {
                     sourceFieldNames_sub[k] = " convert(varchar(100), " + sourceFieldNames_sub[k] + ") ";
                  }
               } else {
                  sourceFieldNames_sub[k] = "''";
               }
            }

            String strFields_sub = "";

            for(int j = 0; j < sourceFieldNames_sub.length; ++j) {
               strFields_sub = strFields_sub + sourceFieldNames_sub[j] + ",";
            }

            if (!WebUtil.isBlank(strFields_sub)) {
               strFields_sub = strFields_sub.substring(0, strFields_sub.length() - 1);
            }

            if (i > 0) {
               strSubSql = strSubSql + " union ";
            }

            strSubSql = strSubSql + " select " + strFields_sub + " from " + template.ywbName + " where " + mainTable + ".id='" + safeId + "' ";
            if (!WebUtil.isBlank(template.subTemplates[i].autoKeyword)) {
               strSubSql = strSubSql + " and " + template.subTemplates[i].autoKeyword;
            }

            if (!WebUtil.isBlank(template.filter)) {
               strSubSql = strSubSql + " and " + template.filter;
            }
         }

         result[1] = SqlQuery.queryRows(strSubSql);

         // Sub values are trimmed, while main values are returned as queried.
         for(i = 0; result[1] != null && i < result[1].length; ++i) {
            result[1][i] = result[1][i].trim();
         }

         return result;
      }
   }
}
