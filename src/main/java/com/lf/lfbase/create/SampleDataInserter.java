/*
 * Fills tables with generated rows laid out like each table's add form. insertForEachTable splits
 * a comma-separated list and calls insertSampleRows per table. That method finds the template,
 * builds one main insert and two inserts per sub area for each row, and runs them as one script
 * per row. Values come from TableMetaUtil.getDefaultValue fed with numbers from seeded Random
 * instances. buildInsertSql links each sub row to the new main key.
 */
package com.lf.lfbase.create;

import com.lf.lfbase.common.BillArea;
import com.lf.lfbase.common.BillTemplate;
import com.lf.lfbase.common.ObjectCache;
import com.lf.lfbase.common.TableMetaUtil;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

import java.util.ArrayList;
import java.util.Random;

/**
 * 根据表单模板自动生成示例数据。
 */
public final class SampleDataInserter
{
    /** 按逗号分隔的表名逐表插入示例数据。 */
    public static void insertForEachTable(String tableNames, int rows) throws Exception
    {
        String[] ss;
        // A null or empty list does nothing; names are handled in order, and the first failing
        // table stops the rest.
        if (((ss = WebUtil.splitTrimmed(tableNames,",")) != null) && (ss.length > 0))
        {
            for (int i = 0; i < ss.length; i++)
            {
                insertSampleRows(ss[i], rows);
            }
        }
    }

    /** 为单表插入 rows 行示例数据（以该表对应的新增表单模板为模板），每行主表另附每个子表两行。 */
    public static void insertSampleRows(String tableName, int rows) throws Exception
    {
        // Takes the first bill whose id contains 'add' and has an area on this table; no match
        // throws.
        String sql = "  select a.id from  xt_bills a,xt_bill_area b  where a.id = b.bill_id "
                    + " and a.id like '%add%' and b.table_name = '" + WebUtil.escapeSqlQuote(tableName) + "'";
        String[] values;
        if (((values = SqlQuery.queryRows(sql)) == null) || (values.length < 1))
        {
           throw new Exception("没有找到表：" + tableName);
        }
        String billId = values[0];
        BillTemplate bill = ObjectCache.get(billId);
        ArrayList sqlList = new ArrayList();
        String sqls = null;
        String[] sqlArray = null;
        // A fixed seed gives each call the same number sequence for the same template.
        Random r = new Random(1000);
        int r2 = 0;
        for (int i = 0; i < rows; i++)
        {
            sqlList.clear();

            String insertTablesSql = "";
            String insertValuesSql = "";
            for (int j = 0; j < bill.mainArea.columns.length; j++)
            {
                // Skips unbound columns and the primary key, whose generated value is appended
                // last.
                if (!WebUtil.isBlank(bill.mainArea.columns[j].tableColName)
                     && (!bill.mainArea.columns[j].tableColName.trim()
                     .equalsIgnoreCase(bill.mainArea.pkColName.trim())))
                {
                    insertTablesSql += bill.mainArea.columns[j].tableColName + ",";
                    r2 = r.nextInt();
                    if (r2 < 0)
                    {
                        r2 = r2 * -1;
                    }
                    String csNumber = TableMetaUtil.getDefaultValue(tableName,bill.mainArea.columns[j].itemName,r2);
                    sqls = bill.mainArea.columns[j].toSqlValue(csNumber);
                    insertValuesSql += sqls;
                }
            }
            // The key column goes last and the trailing comma is removed, e.g. columns name and
            // qty give 'name,qty,id'.
            insertTablesSql = (insertTablesSql + bill.mainArea.pkColName + ",").trim();
            if (insertTablesSql.endsWith(","))
            {
                insertTablesSql = insertTablesSql.substring(0, insertTablesSql.length() - 1);
            }
            // The main key is also passed to every sub insert as its foreign-key value.
            String mainKey = WebUtil.generateSerialId();
            insertValuesSql = (insertValuesSql + "'" + mainKey + "'" + ",").trim();
            if (insertValuesSql.endsWith(","))
            {
                insertValuesSql = insertValuesSql.substring(0, insertValuesSql.length() - 1);
            }

            sqls = "insert into " + bill.mainArea.tableName
                  + " (" + insertTablesSql + ")  "
                  + " values (" + insertValuesSql + ")";

            sqlList.add(sqls);

            //子表示例数据
            for (int j = 0; j < bill.subAreas.length; j++)
            {
                // Two sub rows per sub area, each picking a skip count from 0 to 9 for
                // buildInsertSql.
                for (int k = 0; k < 2; k++)
                {
                    r2 = r.nextInt();
                    if (r2 < 0)
                    {
                        r2 = r2 * -1;
                    }
                    r2 = r2 % 10;
                    sqls = buildInsertSql(bill.subAreas[j], mainKey, r2);
                    sqlList.add(sqls);
                }
            }

            sqlArray = new String[sqlList.size()];
            sqlList.toArray(sqlArray);
            // Each main row and its sub rows run as one script, separate from other rows.
            SqlUpdater.executeScript(sqlArray);
        }
    }

    /** 生成子表的一条插入语句；maxRows 决定随机序列先跳过多少个值。 */
    private static String buildInsertSql(BillArea sub, String masterKey, int maxRows) throws Exception
    {
        BillArea sa = null;
        String insertTablesSql = "";
        String insertValuesSql = "";
        String subKey = "";
        subKey = WebUtil.generateSerialId();
        sa = sub;
        String fkId = sa.fkColName;
        String sqls = null;
        // A new generator with a fixed seed on every call, advanced maxRows times, so with maxRows
        // from 0 to 9 sub rows draw from one of ten fixed sequences.
        Random r = new Random(2000);
        int r2 = 0;
        for(int i=0;i<maxRows;i++)
        {
           r2 = r.nextInt();
        }
        for (int j = 0; j < sa.columns.length; j++)
        {
            // Primary and foreign key columns are excluded here and appended at the end.
            if (!WebUtil.isBlank(sa.columns[j].tableColName)
                 && (!sa.columns[j].tableColName.trim().equalsIgnoreCase(sa.pkColName))
                 &&(!sa.columns[j].tableColName.trim().equalsIgnoreCase(sa.fkColName)))
            {
                r2 = r.nextInt();
                if (r2 < 0)
                {
                    r2 = r2 * -1;
                }
                String csNumber = TableMetaUtil.getDefaultValue(sa.tableName,sa.columns[j].itemName,r2);
                sqls = sa.columns[j].toSqlValue(csNumber);
                insertValuesSql += sqls;
                insertTablesSql += sa.columns[j].tableColName + ",";
            }
        }
        // The column list ends with the foreign key and then the primary key, matching the values
        // masterKey and then subKey.
        insertTablesSql = insertTablesSql+fkId;
        insertValuesSql = insertValuesSql+"'"+masterKey+"'"+",";
        insertTablesSql = insertTablesSql+","+sa.pkColName;
        insertValuesSql = insertValuesSql+"'"+subKey+"'";
        sqls = "insert into " + sa.tableName
              + " (" + insertTablesSql + ")  "
              + " values (" + insertValuesSql + ")";
        return sqls;
    }
}
