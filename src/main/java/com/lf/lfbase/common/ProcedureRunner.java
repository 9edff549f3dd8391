/*
 * Static wrappers that run stored procedures through SqlRunner using JDBC call-escape syntax. Two
 * of them pass the request's "id" parameter as a quoted literal; the others take no arguments.
 */
package com.lf.lfbase.common;

import javax.servlet.http.HttpServletRequest;

import com.lf.lfbase.sql.SqlRunner;

/**
 * 描述：   调用数据库存储过程<p>
 */
public final class ProcedureRunner {

    public static void runCheckProcedure(HttpServletRequest request) throws Exception {
        String inputId = request.getParameter("id");
        // 单引号加倍，防止注入
        String proc = "{call ck_YMCL '" + (inputId == null ? null : inputId.replace("'", "''")) + "' }";
        SqlRunner.execute(proc);
    }

    public static void runCancelCheckProcedure(HttpServletRequest request) throws Exception {
        String inputId = request.getParameter("id");
        // 单引号加倍，防止注入
        String proc = "{call ck_QXYMCL '" + (inputId == null ? null : inputId.replace("'", "''")) + "' }";
        SqlRunner.execute(proc);
    }

    /**
     * Runs four procedures in a fixed order; an exception in one stops the rest.
     */
    public static void runDailyJobs() throws Exception {
        String proc = "{call ck_YMCL }";
        SqlRunner.execute(proc);

        proc = "{call scan_cb }";
        SqlRunner.execute(proc);

        proc = "{call ck_db_cb }";
        SqlRunner.execute(proc);

        proc = "{call XTYJ }";
        SqlRunner.execute(proc);
    }

    public static void cancelSystemWarnings() throws Exception {
        String proc = "{call XTQXYJ }";
        SqlRunner.execute(proc);
    }

    public static void clearSysDate() throws Exception {
        String proc = "{call sys_date_clear }";
        SqlRunner.execute(proc);
    }

}
