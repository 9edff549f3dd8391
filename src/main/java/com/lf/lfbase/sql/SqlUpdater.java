/*
 * Runs data-changing SQL inside explicit transactions on connections from ConnectionManager. It
 * handles a single statement and returns its affected-row count, a list of parameterized
 * statements committed together or not at all, and a script joined into one statement.
 */
package com.lf.lfbase.sql;

import com.lf.lfbase.service.Api;
import com.lf.lfbase.util.CharsetUtil;
import com.lf.lfbase.util.WebUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * sql语句修改类。
 */
public final class SqlUpdater {
    private static String convertEnabled = "false";
    private static String sourceCharset = "ISO8859_1";
    public static String charset = "GB2312";

    /**
     * 根据sql语句修改表数据
     * 
     * @param sql
     *            sql语句
     * @return 返回修改数据记录数
     * @throws Exception
     */
    public static int executeUpdate(String sql) throws Exception {
        // Blank SQL returns 0 without opening a connection.
        if (WebUtil.isBlank(sql)) {
            return 0;
        }

        Connection conn = null;
        PreparedStatement pstmt = null;
        int rows = 0;

        if (Api.debug.equalsIgnoreCase("1")) {
            System.out.println(sql);
        }

      
        if (convertEnabled.equalsIgnoreCase("true")) { // 为中文化,转换字符集
            sql = CharsetUtil.convertCharset(sql, sourceCharset, charset);
        }

        try {
            conn = ConnectionManager.getConnection();
        	
            // Autocommit is off, so the commit below or the rollback in the catch decides the
            // outcome as one unit.
            conn.setAutoCommit(false);

            pstmt = conn.prepareStatement(sql);
            charset = "GBK";
            if (charset.equalsIgnoreCase("GBK")) {
                rows = pstmt.executeUpdate(); 
            }
            conn.commit();

        } catch (Exception e) {
        	if(conn!=null){
            conn.rollback();
        	}
            e.printStackTrace();
            // The original exception is printed above and replaced by a plain Exception carrying
            // only its message.
            throw new Exception(e.getMessage());
        } finally {
            if (pstmt != null) {
                pstmt.close();
            }
            if (conn != null) {
                conn.close();
            }
        }

        return rows; // 修改数据记录数
    }

    /**
     * 在一个事务中依次执行带参数（?）的sql语句，params[i] 为第 i 条语句的参数。
     * 
     * @param sql
     *            sql语句数组
     * @param params
     *            各语句的参数值
     * @throws Exception
     */
    public static void executeUpdates(String[] sql, Object[][] params) throws Exception {
        Connection conn = ConnectionManager.getConnection();
        try {
            conn.setAutoCommit(false);
            for (int i = 0; i < sql.length; i++) {
                if (Api.debug.equalsIgnoreCase("1")) {
                    System.out.println(sql[i]);
                }
                try (PreparedStatement pstmt = conn.prepareStatement(sql[i])) {
                    // A null params[i] runs statement i with no bindings, and params needs at
                    // least sql.length entries; for example {{5, "a"}, null} binds two values into
                    // the first statement and none into the second.
                    for (int j = 0; params[i] != null && j < params[i].length; j++) {
                        pstmt.setObject(j + 1, params[i][j]);
                    }
                    pstmt.executeUpdate();
                }
            }
            conn.commit();
        } catch (Exception e) {
            // Any failing statement undoes all earlier ones in the list before the error is
            // rethrown.
            conn.rollback();
            throw e;
        } finally {
            conn.close();
        }
    }

    /**
     * 执行sql脚本
     * 
     * @param sql
     *            sql语句数组
     * @throws Exception
     */
    public static void executeScript(String[] sql) throws Exception {
        String br = "\r\n";
        String tmp = "";

        // Joins with CRLF into one string, so {"delete a","delete b"} becomes "delete a\r\ndelete
        // b\r\n" and runs as a single executeUpdate whose row count is discarded.
        for (int i = 0; i < sql.length; i++) {
            tmp += sql[i] + br;
        }

         executeUpdate(tmp);
    }
}
