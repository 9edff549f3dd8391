/*
 * Loads the bill-to-bill relation records from view_bill_relate into a static list and uses them
 * to ask whether rows in other tables still point at a given bill. The list is filled by
 * loadRelations and then reused across calls. When BillSettings.enabledFlag is "1" it is loaded
 * only while empty; otherwise every check reloads it first. For a table name, each relation whose
 * source table matches adds one SELECT on its target table, filtered by czbm = source table and
 * cz_id = bill id. The SELECTs are joined with UNION and run as a single query, and any returned
 * row means the bill is referenced.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;

public final class BillRelations {

    public BillRelations() {
    }

    /**
     * Shared by all callers; it is cleared and refilled by clearRelations and loadRelations, and
     * read by the synchronized check methods.
     */
    private static ArrayList relations = new ArrayList();

    /**
     * Each UNION branch built in assertNotReferenced selects four columns (module, id, title,
     * number item), so the flat result holds four values per row.
     */
    private static int columnCount=4;
    /**清空单据关联关系缓冲*/
    public static synchronized void clearRelations(){
        relations.clear();
    }

    /**  
     @label 对象初始化方法
     */ 
    private static void loadRelations() throws Exception {
       
        BillRelation link;

        String sql =
           " select source_table,source_title,target_table,target_title,target_no_item,source_no_item from view_bill_relate " ;

         // One array is reused for every record and is overwritten with the six values of record i
         // before load is called.
         String[] row = new String[6];
        String[] table = com.lf.lfbase.sql.SqlQuery.queryRows(sql);
        relations.clear();
        // queryRows returns all columns in one flat array, six per record, so 12 values give two
        // records: indexes 0–5 and 6–11.
        for (int i = 0; i < table.length / 6; i++) {
            for (int j = 0; j < 6; j++) {
                row[j] = table[i * 6 + j];
            }

              link = new BillRelation();
              link.load(row);
              relations.add(link);
        }
    }

    

    /** 检查单据是否被引用  
     @label 检查单据是否被引用
     */ 
    public static void checkNotReferenced(BillTemplate model,String billId) throws Exception {
       
       // A blank id means there is no saved bill to protect, so no query is made.
       if( com.lf.lfbase.util.WebUtil.isBlank(billId)) return;
       String tableName=model.mainArea.tableName;  
       assertNotReferenced(tableName,billId);       
    }
    
    /** 检查单据子表是否被引用  
     @label 检查单据子表是否被引用
     */ 
    static synchronized public boolean hasOperationRight(String tableName,String czId) throws Exception {
        String sql = "";
        // Flag "1" loads the list only when it is empty, which keeps it until clearRelations is
        // called; any other flag reloads it on each call.
        if(com.lf.lfbase.common.BillSettings.enabledFlag.equalsIgnoreCase("1")){
             if(relations.size()==0){
                 loadRelations();   
             }
          }else{
             loadRelations();   
          } 

          for (int i = 0; i < relations.size(); i++) {
              BillRelation relation =
                  (BillRelation)BillRelations.relations.
                  get(i);
              if (relation.sourceTable.equalsIgnoreCase(tableName)) {
                  if (!com.lf.lfbase.util.WebUtil.isBlank(sql)) {
                      sql = sql + " union ";
                  }

                  String key = "";
                  if (com.lf.lfbase.util.WebUtil.isBlank(relation.
                                           targetNoItem))
                      key = "''";
                  else
                      key = relation.targetNoItem;
                  // A relation whose target is the same table as the source matches every
                  // referencing row. Other targets only count rows with czlx '1' and shzt '1', or
                  // with czlx '2'.
                  if(tableName.equalsIgnoreCase(relation.targetTable)){
                      sql += " select '" + relation.targetDetailModul +
                     "', id,'" +
                     relation.targetTitle + "'," + key + " from " +
                     relation.targetTable + " " +
                     "where czbm = '" + relation.sourceTable + "' and cz_id ='" + com.lf.lfbase.util.WebUtil.escapeSqlQuote(czId) + "' ";

                  }else{
                      sql += " select '" + relation.targetDetailModul +
                      "', id,'" +
                      relation.targetTitle + "'," + key + " from " +
                      relation.targetTable + " " +
                      "where czbm = '" + relation.sourceTable + "' and cz_id ='" + com.lf.lfbase.util.WebUtil.escapeSqlQuote(czId) + "'" +
                      " and ((czlx = '1' and shzt='1') " +
                      " or czlx='2' )";

                  }
                  
                                       

              }
          }
          // No relation has this table as its source, so nothing can reference it and no query is
          // run.
          if(com.lf.lfbase.util.WebUtil.isBlank(sql)) return false;
          
        String[] value = com.lf.lfbase.sql.SqlQuery.queryRows(sql);
        if (!( value == null || value.length <= 0))
            return true;
        else
         return false;
    }

    /**  
     @label Check the table is not Referenced by other table
     */ 
    static synchronized private void assertNotReferenced(String tableName,
                                            String id) throws Exception {
        // if not initialized then initialize it...
        BillRelation link;
         if(com.lf.lfbase.common.BillSettings.enabledFlag.equalsIgnoreCase("1")){
             if(relations.size()==0){
                 loadRelations();   
             }
          }else{
             loadRelations();   
          }

        String sql = "";
        for (int i = 0; i < relations.size(); i++) {
            link = (BillRelation)relations.get(i);
            if (link.sourceTable.equalsIgnoreCase(tableName)) {
                if (!com.lf.lfbase.util.WebUtil.isBlank(sql)) {
                    sql = sql + " union ";
                }
                String key = "";
                if (com.lf.lfbase.util.WebUtil.isBlank(link.
                                           targetNoItem))
                    key = "''";
                else
                    key = link.targetNoItem;
                // Unlike hasOperationRight, a referencing row counts when czlx is '1' or '2',
                // whatever its shzt.
                sql += " select '" + link.targetDetailModul + "', id,'" +
                    link.targetTitle + "'," + key + " from " +
                    link.targetTable + " " +
                    "where czbm = '" + link.sourceTable + "' and cz_id ='" + com.lf.lfbase.util.WebUtil.escapeSqlQuote(id) + "' and (czlx = '1' or czlx='2' )" ;
            }
        }
        if(com.lf.lfbase.util.WebUtil.isBlank(sql)) return;
        
        String[] value = com.lf.lfbase.sql.SqlQuery.queryRows(sql);
        if (!( value == null || value.length <= 0)) {
            String result = "";
            // Example: values {m,1,Order,A01, m,2,Invoice,B07} give ",OrderA01,InvoiceB07", which
            // means title and number are glued together and each row is prefixed by a comma.
            for( int i=0;i<value.length/columnCount;i++){
                result = result+","+value[i*columnCount+2]+value[i*columnCount+3];
            }
            // Strips the leading comma; the list is non-empty here, so the result has at least one
            // row.
            result = result.substring(1);
            throw new Exception("本单据存在相关单据："+result+";不能修改和删除！");
        }
       
    }

  
    static synchronized public String lookupTitle(String tableName) throws Exception {
     if(com.lf.lfbase.common.BillSettings.enabledFlag.equalsIgnoreCase("1")){
         if(relations.size()==0){
             loadRelations();   
         }
      }else{
         loadRelations();   
      } 
    if(com.lf.lfbase.util.WebUtil.isBlank(tableName)) return "";
    for (int i = 0; i < relations.size(); i++) {
        BillRelation link =
            (BillRelation)relations.get(i);
        // The first relation in list order decides the result: if the table is its target,
        // targetNoItem is returned, and if it is its source, sourceNoItem is returned. A blank
        // name returns "" only after the list has been loaded.
        if (link.targetTable.equalsIgnoreCase(tableName))
            return link.targetNoItem;
        else if(link.sourceTable.equalsIgnoreCase(tableName))
            return link.sourceNoItem;
    }
    return "";
}
}
