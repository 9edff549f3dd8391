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
        SqlRunner.execute2(proc);
    }

    public static void runCancelCheckProcedure(HttpServletRequest request) throws Exception {
        String inputId = request.getParameter("id");
        // 单引号加倍，防止注入
        String proc = "{call ck_QXYMCL '" + (inputId == null ? null : inputId.replace("'", "''")) + "' }";
        SqlRunner.execute2(proc);
    }

    public static void runDailyJobs() throws Exception {
        String proc = "{call ck_YMCL }";
        SqlRunner.execute2(proc);

        proc = "{call scan_cb }";
        SqlRunner.execute2(proc);

        proc = "{call ck_db_cb }";
        SqlRunner.execute2(proc);

        proc = "{call XTYJ }";
        SqlRunner.execute2(proc);
    }

    public static void cancelSystemWarnings() throws Exception {
        String proc = "{call XTQXYJ }";
        SqlRunner.execute2(proc);
    }

    public static void clearSysDate() throws Exception {
        String proc = "{call sys_date_clear }";
        SqlRunner.execute2(proc);
    }

}
