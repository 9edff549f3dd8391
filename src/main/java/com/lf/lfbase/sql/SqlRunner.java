/*
 * Runs SQL through CallableStatement, so stored-procedure calls and plain statements share one
 * path. execute discards any result, and query flattens one result set into a row-major String
 * array. queryPage wraps a query in a paging batch handed to the getPage procedure and returns one
 * flattened array per result set. Both private readers fetch CLOB columns in full and turn SQL
 * NULL and blank or "null" text into empty strings. Each public method opens and closes its own
 * connection from ConnectionManager.
 */
package com.lf.lfbase.sql;

import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * sql语句执行类。
 */
public final class SqlRunner {

    /**
     * 执行sql语句。
     * 
     * @param sql
     *            sql语句
     * @throws Exception
     */
    public static void execute(String sql) throws Exception {
        Connection conn = null;
        CallableStatement pcall_stmt = null;
        try {
            conn = ConnectionManager.getConnection();
            pcall_stmt = conn.prepareCall(sql);

            pcall_stmt.execute();
        } catch (Exception e) {
            throw e;
        } finally {
            if (pcall_stmt != null) {
                pcall_stmt.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * 根据sql语句查询记录集
     * 
     * @param sql
     *            sql语句
     * @return 返回记录集
     * @throws Exception
     */
    public static String[] query(String sql) throws Exception {
        Connection conn = null;
        CallableStatement pcall_stmt = null;
        ResultSet rs = null;
        String[] rows = null;
        
        try {
            conn = ConnectionManager.getConnection();
            pcall_stmt = conn.prepareCall(sql);
            rs = pcall_stmt.executeQuery();

            rows = readAllRows(rs);
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (pcall_stmt != null) {
                pcall_stmt.close();
            }
            if (conn != null) {
                conn.close();
            }
        }

        return rows;
    }

    /**
     * 根据sql语句、当前页页码、每页记录数查询记录集并分页
     * 
     * @param sql
     *            sql语句
     * @param pageNum
     *            当前页页码
     * @param pageSize
     *            每页记录数
     * @return 返回记录集
     * @throws Exception
     */
    public static String[][] queryPage(String sql, int pageNum, int pageSize)
            throws Exception {
        CallableStatement pcall_stmt = null;
        
        Connection conn = null;
        
        ResultSet rs = null;
        int i = 0;
        String temptable = "";
        // Page numbers start at 1: pageNum 3 with pageSize 10 gives rows 21 to 30.
        int from_row = (pageNum - 1) * pageSize + 1;
        int to_row = from_row + pageSize - 1;

        // Transact-SQL batch that copies the query's rows into temp table #ttt, numbered by an
        // identity column starting at 1, then selects the total count, then the page slice;
        // identity_id stays as the first column of every page row.
        temptable = "select identity(int,1,1) as identity_id, * into #ttt from ("
                + sql + ")  as x ";
        temptable += " select count(*) from #ttt ";
        temptable += " select * from #ttt where identity_id between  "+ String.valueOf(from_row) + " and "+ String.valueOf(to_row);
        // The batch is sent as the only argument of getPage, and the results it produces are read
        // back in order below.
        sql="{call getPage (?)}";
        // Room for at most 50 result sets; a 51st would throw ArrayIndexOutOfBoundsException.
        String[][] rows = new String[50][];

        try {
            conn = ConnectionManager.getConnection();
            pcall_stmt = conn.prepareCall(sql);
            pcall_stmt.setString(1, temptable);

            pcall_stmt.execute();

            // 跳过更新计数，定位到第一个结果集
            while( pcall_stmt.getUpdateCount()!=-1 ){
                 pcall_stmt.getMoreResults();
            }
            rs = pcall_stmt.getResultSet();
            // With the batch above, the first result set is the count, read as a one-element array
            // such as {"42"}.
            rows[0] = readRows(rs);
        
            i++;
        	// getMoreResults closes the current result set before moving on, so only the last one
        	// is left for the finally block.
        	while (pcall_stmt.getMoreResults()) {
                rs = pcall_stmt.getResultSet();
                rows[i] = readRows(rs);
        		i++;
        	}
        } catch (java.sql.SQLException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (pcall_stmt != null) {
                pcall_stmt.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        // Trims to the result sets actually read: the count plus one page give a length-2 array.
        String[][] tmp = new String[i][];
        for(int j=0;j<i;j++)
        {
        	tmp[j]=rows[j];
        }
        return tmp;
    }

    /**
     * 从语句集中读出字段值
     * 
     * @param rs
     *            语句集
     * @return 返回字段值数组
     * @throws SQLException
     */
    private static String[] readRows(ResultSet rs) throws SQLException {
        int i = 0;
        String value = null;
        Vector v = new Vector();

        int columnCount = rs.getMetaData().getColumnCount();

        while (rs.next()) {
            for (i = 1; i < columnCount + 1; i++) {
                // 若记录值为Clob，则读出其全部内容
                if (rs.getObject(i) instanceof Clob) {
                    Clob clob = rs.getClob(i);
                    value = clob.getSubString(1, Integer.valueOf(String
                            .valueOf(clob.length())).intValue()); // 转换成字符串，转换失败则报错
                } else {
                    // String.valueOf turns a SQL NULL into the text "null", which the next step
                    // maps to "".
                    value = String.valueOf(rs.getObject(i));
                }

                v.addElement((value.equalsIgnoreCase("null") || value
                        .equalsIgnoreCase("")) ? "" : value);
            }
        }

        String[] rows = new String[v.size()];

        v.copyInto(rows);

        return rows;
    }

    /**
     * 从语句集中读出全部字段值
     * 
     * @param rs
     *            语句集
     * @return 返回字段值数组
     * @throws SQLException
     */
    private static String[] readAllRows(ResultSet rs) throws SQLException {
        // Same logic as readRows; query uses this reader and queryPage uses the other, so a change
        // to value handling belongs in both.
        int i = 0;
        String value = null;
        Vector v = new Vector();

        int columnCount = rs.getMetaData().getColumnCount();

        while (rs.next()) {
            for (i = 1; i < columnCount + 1; i++) {
                // 若记录值为Clob，则读出其全部内容
                if (rs.getObject(i) instanceof Clob) {
                    Clob clob = rs.getClob(i);
                    value = clob.getSubString(1, Integer.valueOf(String
                            .valueOf(clob.length())).intValue()); // 转换成字符串，转换失败则报错
                } else {
                    value = String.valueOf(rs.getObject(i));
                }

                v.addElement((value.equalsIgnoreCase("null") || value
                        .equalsIgnoreCase("")) ? "" : value);
            }
        }

        String[] rows = new String[v.size()];

        v.copyInto(rows);

        return rows;
    }
    
}
