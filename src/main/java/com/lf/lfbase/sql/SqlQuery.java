/*
 * Runs SELECT statements and flattens each result into one String array in row-major order: the
 * column values of the first row, then those of the second, and so on. Callers must therefore know
 * the column count to split the array back into rows. Each call opens its own connection through
 * ConnectionManager and closes it before returning. SQL NULL comes back as an empty string, and
 * the three variants differ in parameter binding, null handling and error reporting.
 */
package com.lf.lfbase.sql;

import com.lf.lfbase.service.Api;
import com.lf.lfbase.util.CharsetUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * sql语句查询类。
 */
public final class SqlQuery {
    private static String convertEnabled = "false";
    private static String charset = "GBK";
    private static String sourceCharset = "ISO8859_1";
    
    /**
     * 执行sql语句获取记录集。
     * 
     * @param sql
     *            sql语句
     * @return 返回记录集
     * @throws Exception
     */
    public static String[] queryRows(String sql) throws Exception {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        String[] rows = null;
        int i = 0;
        String value = null;
        Vector v = new Vector();

        if (sql.toLowerCase().indexOf("alert") < 0
                && Api.debug.equalsIgnoreCase("1")) {// 用于系统调试
            System.out.println(sql);
        }


        try {
            conn = ConnectionManager.getConnection();

            if (convertEnabled.equalsIgnoreCase("true")) { // 为中文化,转换字符集
                sql = CharsetUtil.convertCharset(sql, charset, sourceCharset);
            }

            pstmt = conn.prepareStatement(sql);
            rs = pstmt.executeQuery();


            int columnCount = rs.getMetaData().getColumnCount();

            while (rs.next()) {
                for (i = 1; i < columnCount + 1; i++) {
                    value = rs.getString(i);

                    // SQL NULL and any text equal to "null" in any letter case both become "", so
                    // a column holding the word NULL cannot be told apart from a real null.
                    v.addElement((value == null || value
                            .equalsIgnoreCase("null")) ? "" : (value
                            .equalsIgnoreCase("") ? "" : value));
                }
            }

            // Length is rows times columns: 3 rows of 4 columns give 12 elements, with row r,
            // column c at index r*4+c; no rows give an empty array, not null.
            rows = new String[v.size()];

            v.copyInto(rows);

        } finally {
            if (rs != null) {
                rs.close();
            }
            if (pstmt != null) {
                pstmt.close();
            }
            if (conn != null) {
                conn.close();
            }
        }

        return rows;
    }

    /**
     * 执行带参数（?）的sql语句获取记录集，参数按顺序绑定。
     * 
     * @param sql
     *            sql语句
     * @param params
     *            参数值
     * @return 返回记录集，空值为 ""
     * @throws Exception
     */
    public static String[] queryRows(String sql, Object... params) throws Exception {
        if (Api.debug.equalsIgnoreCase("1")) {// 用于系统调试
            System.out.println(sql);
        }
        Vector v = new Vector();
        // Obtained before the try, so a connection failure leaves nothing to close; once obtained,
        // the finally below closes it whatever happens.
        Connection conn = ConnectionManager.getConnection();
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC indexes are 1-based, so params[0] binds the first ?. A call with no params
                // resolves to the one-argument overload, because Java chooses fixed-arity methods
                // before varargs ones.
                pstmt.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = pstmt.executeQuery()) {
                int columnCount = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    for (int i = 1; i <= columnCount; i++) {
                        String value = rs.getString(i);
                        // Only SQL NULL maps to "" here; a stored text "null" is returned as is,
                        // unlike in the other two variants.
                        v.addElement(value == null ? "" : value);
                    }
                }
            }
        } finally {
            conn.close();
        }
        String[] rows = new String[v.size()];
        v.copyInto(rows);
        return rows;
    }

    /**
     * 执行sql语句获取记录集，出错时抛出统一的异常信息。
     * 
     * @param sql
     *            sql语句
     * @return 返回记录集
     * @throws Exception
     */
    public static String[] queryRowsOrThrow(String sql) throws Exception {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        String[] rows = null;
        int i = 0;
        String value = null;
        Vector v = new Vector();

        if (sql.toLowerCase().indexOf("alert") < 0
                && Api.debug.equalsIgnoreCase("1")) {// 用于系统调试
            System.out.println(sql);
        }

        try {
            conn = ConnectionManager.getConnection();

            if (convertEnabled.equalsIgnoreCase("true")) { // 为中文化,转换字符集
                sql = CharsetUtil.convertCharset(sql, charset, sourceCharset);
            }

            pstmt = conn.prepareStatement(sql);
            rs = pstmt.executeQuery();


            int columnCount = rs.getMetaData().getColumnCount();

            while (rs.next()) {
                for (i = 1; i < columnCount + 1; i++) {
                    value = rs.getString(i);

                    v.addElement((value == null || value
                            .equalsIgnoreCase("null")) ? "" : (value
                            .equalsIgnoreCase("") ? "" : value));
                }
            }

            rows = new String[v.size()];

            v.copyInto(rows);

        } catch(SQLException e) {
        	// Both catches replace whatever was thrown, including ConnectionManager's busy
        	// message, with the same message and no cause, so callers cannot tell a connection
        	// failure from a bad statement.
        	throw new Exception("sql拼写错误");
        } catch(Exception e) {
        	throw new Exception("sql拼写错误");
        }
        finally {
            if (rs != null) {
                rs.close();
            }
            if (pstmt != null) {
                pstmt.close();
            }
            if (conn != null) {
                conn.close();
            }
        }

        return rows;
    }

}
