/*
 * Builds and runs the configuration that lets a target table's add form be filled from a source
 * table. copyBillConfig has buildCopySql validate the input and accumulate delete statements in
 * undoSql and matching inserts in redoSql. These cover xt_bill_copy, xt_modul_type, xt_modul,
 * xt_bill_modul_define and xt_qxz_qx. The pair is stored through SpecialDbScripts under a derived
 * name and run at once. Both script strings are static fields shared between calls, and
 * copyBillConfig is synchronized so one call's text is not mixed into another's.
 */
package com.lf.lfbase.create;

import com.lf.lfbase.common.TableDefinition;
import com.lf.lfbase.common.TableMetaUtil;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

/**
 * 根据源表 / 目标表元数据生成"表单参照生成"所需的 UndoSql / RedoSql 脚本，
 * 保存为特殊业务脚本并执行。
 */
public final class BillCopyGenerator
{
    /**
     * Delete statements, saved as the script's delete part, so running the script removes earlier
     * rows before reinserting them.
     */
    private static String undoSql = "";
    /**
     * Insert statements, saved as the script's create part.
     */
    private static String redoSql = "";
    private static String lineBreak = "\r\n";

    /**
     * 以（源表、目标表）、（源字段、目标字段）等列表生成一对 UndoSql/RedoSql 脚本，保存并执行。
     *
     * @param sourceTable 源主表（可带逗号分隔多表，取第一个作为元数据表）
     * @param targetTable 目标主表
     * @param sourceCols 源字段列表（逗号分隔）
     * @param targetCols 目标字段列表
     * @param sourceSubTable 源子表
     * @param targetSubTable 目标子表
     * @param sourceSubCols 源子表字段列表
     * @param targetSubCols 目标子表字段列表
     * @param filter 源表单过滤条件
     * @param linkName 源表单链接名
     */
    public static synchronized void copyBillConfig(String sourceTable, String targetTable,
                                         String sourceCols, String targetCols,
                                         String sourceSubTable, String targetSubTable,
                                         String sourceSubCols, String targetSubCols,
                                         String filter, String linkName) throws Exception
    {
        // Runs first, so any validation failure throws before the old script is deleted and an
        // existing configuration stays in place.
        buildCopySql(sourceTable, targetTable, sourceCols, targetCols,
                      sourceSubTable, targetSubTable, sourceSubCols, targetSubCols,
                      filter, linkName);

        // Uses the trimmed target and the untrimmed full source list, e.g. target 'rk' and source
        // 'po,po2' give 'rk参照po,po2生成'.
        String scriptName = targetTable.trim()
                             + "参照"
                             + sourceTable
                             + "生成";
        // Deleting the same-named script first keeps one stored copy per target and source pair;
        // the new pair is then saved and executed.
        SpecialDbScripts.deleteScriptByName(scriptName);
        SpecialDbScripts.saveScript(scriptName, scriptName, undoSql,redoSql);
        SpecialDbScripts.runScriptsByName(scriptName);
    }

    /** 校验字段数量、查找相关列表和表单，生成 UndoSql/RedoSql。 */
    private static void buildCopySql(String sourceTable, String targetTable,
                                         String sourceCols, String targetCols,
                                         String sourceSubTable, String targetSubTable,
                                         String sourceSubCols, String targetSubCols,
                                         String filter, String linkName) throws Exception
    {
        // Reset because the static fields still hold the previous call's text.
        undoSql = "";
        redoSql = "";

        String[] sourceArray;
        String sourceTableStr = "";

        if ((sourceArray = WebUtil.splitTrimmed(sourceTable,",")) == null)
        {
            throw new Exception("source_table 不存在");
        }
        // Only the first table of a comma-separated source list is used for metadata and lookups;
        // the full list is still written to source_table.
        sourceTableStr = sourceArray[0];

        // ---- 主字段数量一致性校验 ----
        String[] sourceColsAry = WebUtil.splitTrimmed(sourceCols,",");
        String[] targetColsAry = WebUtil.splitTrimmed(targetCols,",");
        // Columns are paired by position, so counts must match, e.g. 'a,b' against 'x' throws
        // reporting 2 and 1.
        if (sourceColsAry.length != targetColsAry.length)
        {
            String msg = " 复制主表 "
                + "项目数量为 "
                + Integer.toString(sourceColsAry.length)
                + ";目标主表的数量为"
                + Integer.toString(targetColsAry.length)
                + " 不一致!";
            throw new Exception(msg);
        }

        String[] sourceSubAry = WebUtil.splitTrimmed(sourceSubCols,",");
        String[] targetSubAry = WebUtil.splitTrimmed(targetSubCols,",");
        if (sourceSubAry.length != targetSubAry.length)
        {
            String msg = " 复制子表 "
                + "项目数量为 "
                + Integer.toString(sourceSubAry.length)
                + ";目标子表的数量为"
                + Integer.toString(targetSubAry.length)
                + " 不一致!";
            throw new Exception(msg);
        }

        // ---- 表存在性校验 ----
        TableDefinition sourceTf = TableMetaUtil.getTableInfo(sourceTableStr);
        TableDefinition targetTf = TableMetaUtil.getTableInfo(targetTable);
        // Both tables need metadata; otherwise nothing is generated and the else branch throws.
        if ((sourceTf != null) && (targetTf != null))
        {
            String sql;
            // ---- 生成脚本 ----
            String id = sourceTableStr + "_" + targetTable;

            undoSql += "delete xt_bill_copy where id = '" + WebUtil.escapeSqlQuote(id) + "'" + lineBreak;

             String[] rd;
             // The source list must exist as '<source>_List'; its id becomes source_list_id.
             sql = "select id from xt_list where id ='" + WebUtil.escapeSqlQuote(sourceTableStr.trim() + "_List") + "'";
             if (((rd = SqlQuery.queryRows(sql)) == null)
                  || (rd.length < 1))
             {
                 throw new Exception("源头列表不存在 ：" + sourceTableStr.trim());
             }
             String sourceListId = rd[0];
             String billName = targetTf.displayName.trim()
                             + "参照"
                             + sourceTf.displayName
                             + "生成";
             String billId;
             // The target must have a bill named '<target>_add', whose id becomes target_bill_id.
             if (((rd = SqlQuery.queryRows(sql = "select id from xt_bills where bill_name = '" + WebUtil.escapeSqlQuote(targetTable + "_add") + "'")) == null)
                  || (rd.length < 1))
             {
                 throw new Exception("目标的新增表单不存在 ：" + targetTable);
             }
             billId = rd[0];
             redoSql += "insert into xt_bill_copy ("
                 + "id,bill_name,source_list_id,source_table,target_table,source_cols,target_cols,"
                 + "source_sub_table,target_sub_table,source_sub_cols,target_sub_cols,target_bill_id,"
                 + "source_list_filter,source_list_link_name"
                 + ")"
                 + "values("
                 + "'" + WebUtil.escapeSqlQuote(id) + "',"
                 + "'" + WebUtil.escapeSqlQuote(billName) + "',"
                 + "'" + WebUtil.escapeSqlQuote(sourceListId) + "',"
                 + "'" + WebUtil.escapeSqlQuote(sourceTable) + "',"
                 + "'" + WebUtil.escapeSqlQuote(targetTable) + "',"
                 + "'" + WebUtil.escapeSqlQuote(sourceCols) + "',"
                 + "'" + WebUtil.escapeSqlQuote(targetCols) + "',"
                 + "'" + WebUtil.escapeSqlQuote(sourceSubTable) + "',"
                 + "'" + WebUtil.escapeSqlQuote(targetSubTable) + "',"
                 + "'" + WebUtil.escapeSqlQuote(sourceSubCols) + "',"
                 + "'" + WebUtil.escapeSqlQuote(targetSubCols) + "',"
                 + "'" + WebUtil.escapeSqlQuote(billId) + "',"
                 + "'" + WebUtil.escapeSqlQuote(filter) + "',"
                 + "'" + WebUtil.escapeSqlQuote(linkName) + "')"
                 + lineBreak;

             String modulTypeId;
             String modulTypeName = "参照"
                              + sourceTf.displayName
                              + "生成";
             // A module type with this name is reused and left out of both scripts; otherwise a
             // new one is scripted.
             if (((rd = SqlQuery.queryRows(sql = "select id from xt_modul_type where name = '" + WebUtil.escapeSqlQuote(modulTypeName) + "'")) == null)
                  || (rd.length < 1))
             {
                  // The new id is the current row count, e.g. 12 rows give id '12', also written
                  // as the last column; the delete part removes it by that id.
                  sql = "select count(*) from xt_modul_type";
                  rd = SqlQuery.queryRows(sql);
                  modulTypeId = rd[0];
                  undoSql += "delete xt_modul_type where id = '" + WebUtil.escapeSqlQuote(modulTypeId) + "'" + lineBreak;
                  redoSql += "insert into xt_modul_type values ("
                        + "'" + WebUtil.escapeSqlQuote(modulTypeId) + "',"
                        + "'" + WebUtil.escapeSqlQuote(modulTypeName) +"',"
                        + "'1',"
                        + "'0',"
                        + "'',"
                        + "'',"
                        + "'" + WebUtil.escapeSqlQuote(modulTypeId) +"'"
                        + ")" + lineBreak;
             }
             else
             {
                modulTypeId = rd[0];
             }

             String srcModulId = id + "_m";
             // The new module's next_modul_id is '<target>_listModul', so that module must exist
             // or the call throws.
             if (((rd = SqlQuery.queryRows(sql = "select xt_modul.id from xt_modul where id = '" + WebUtil.escapeSqlQuote(targetTable + "_listModul") + "' ")) == null)
               || (rd.length < 1))
             {
                throw new Exception("目标的列表模块ID不存在 ");
             }
             String listModulId = rd[0];
             undoSql += "delete xt_modul where id = '" + WebUtil.escapeSqlQuote(srcModulId) + "'" + lineBreak;
             // Module '<id>_m' opens bill_copy_select.jsp with display_bill_id set to the copy id
             // and is tied to the module type and target table.
             redoSql += "insert into xt_modul ("
                    + "id,"
                    + "modul_name,"
                    + "pages"
                    + ",script_function"
                    + ",link_addr,"
                    + "pk_index"
                    + "," + "filter"
                    + ",display_bill_id"
                    + ",display_bill_type"
                    + "," + "modul_type"
                    + "," + "next_modul_id"
                    + "," + "xtbz"
                    + "," + "table_name"
                    + ")"
                    + "values("
                    + "'" + WebUtil.escapeSqlQuote(srcModulId) + "',"
                    + "'" + WebUtil.escapeSqlQuote(billName) + "',"
                    + "'',"
                    + "'',"
                    + "'" + "/emadmin/jsp/common/bill_copy_select.jsp"
                    + "',"
                    + "'0',"
                    + "'',"
                    + "'" + WebUtil.escapeSqlQuote(id) +"',"
                    + "'3',"
                    + "'" + WebUtil.escapeSqlQuote(modulTypeId) + "',"
                    + "'" + WebUtil.escapeSqlQuote(listModulId) + "',"
                    + "'0',"
                      + "'" + WebUtil.escapeSqlQuote(targetTable) +"'"
                    + ")"
                    + lineBreak;

            String defineId = id + "_m_d";
            undoSql += "delete xt_bill_modul_define where id = '" + WebUtil.escapeSqlQuote(defineId) + "'" + lineBreak;
            // Attaches the new module to the target's '<target>_List' bill with row_index 200.
            redoSql += "insert into xt_bill_modul_define ("
                    + "id,"
                    + "bill_id,"
                    + "type"
                    + ",modul_id,"
                    + "modul_display_name"
                    + ",is_pop_up"
                    + ",link_type"
                    + ",link_place"
                    + ",id_table_col_name"
                    + ",row_index"
                    + "," + "is_depand "
                    + ")"
                    + "values("
                    + "'" + WebUtil.escapeSqlQuote(defineId) + "',"
                    + "'" + WebUtil.escapeSqlQuote(targetTable + "_List") +"',"
                    + "'1',"
                    + "'"+WebUtil.escapeSqlQuote(srcModulId)+"',"
                    + "'',"
                    + "'0',"
                    + "'0',"
                    + "'1',"
                    + "'id',"
                    + "'200',"
                    + "'1'"
                    + ")"
                    + lineBreak;

            String qxId = id + "_m_q";
            // Grants the admin permission group the new module; the delete part removes only that
            // admin row.
            undoSql += "delete xt_qxz_qx where id = '" + WebUtil.escapeSqlQuote(qxId) + "' and qxz_id='admin' " + lineBreak;
            redoSql += "insert xt_qxz_qx values("
                    + "'"+WebUtil.escapeSqlQuote(qxId)+"','admin',"
                    + "'"+WebUtil.escapeSqlQuote(srcModulId)+"','4','','1')"
                    + lineBreak;
        }
        else
        {
            throw new Exception("表不存在 ");
        }
    }
}
