/*
 * Gets the next composite document number by calling the stored procedure getComplexDJH with four
 * string inputs and reading its fifth parameter, a VARCHAR output. Blank rule and query arguments
 * are sent as empty strings. The statement and then the connection are closed in finally, whether
 * the call succeeds or throws.
 */
package com.lf.lfbase.common;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import com.lf.lfbase.sql.ConnectionManager;
import com.lf.lfbase.util.WebUtil;

public final class DjhProcedure {

    /**
     * 通过存储过程获取新的复合单据号。
     * 
     * @param djlb 单据标识
     * @param djmc 单据名称
     * @param djhbxy 单据号命名规则生成方式
     * @param selectsql 查询单据规则
     * @return 下一个单据号String
     * @throws Exception 调用失败时抛出异常
     * @throws SQLException 数据库失败时抛出异常
     */
    public static String callComplexDjh(String djlb, String djmc, String djhbxy, String selectsql) throws Exception,
            SQLException {
        Connection lConn = null;
        CallableStatement lStmt = null;
        String lNoRec;

        if (WebUtil.isBlank(djhbxy)) {
            djhbxy = "";
        }

        if (WebUtil.isBlank(selectsql)) {
            selectsql = "";
        }

        try {
            String lSql = "{call getComplexDJH (?,?,?,?,?)}";
            lConn = ConnectionManager.getConnection();
            lStmt = lConn.prepareCall(lSql);

            lStmt.setString(1, djlb);
            lStmt.setString(2, djmc);
            lStmt.setString(3, djhbxy);
            lStmt.setString(4, selectsql);
            // Parameter 5 must be registered as an output before execute for getString(5) to
            // return it.
            lStmt.registerOutParameter(5, Types.VARCHAR);

            lStmt.execute();
            // JDBC getString returns null here if the procedure leaves the output as SQL NULL.
            lNoRec = lStmt.getString(5);
            return lNoRec;
        } catch (Exception exp) {
            throw exp;
        } finally {
            // The statement is closed before the connection that created it.
            if (lStmt != null) {
                lStmt.close();
            }
            if (lConn != null) {
                lConn.close();
            }
        }
    }
}
