/*
 * Runs one of two stored procedures for a period named by the nd and yf request parameters, each
 * method rejecting missing or empty values before building the call string.
 */
package com.lf.lfbase.product;

import com.lf.lfbase.service.LFException;
import com.lf.lfbase.sql.SqlRunner;

import javax.servlet.http.HttpServletRequest;

public final class SettlementProcedures {

    // doubles single quotes so request values can be embedded in a SQL string literal
    private static String escapeSql(String value) {
        // Both callers reject null values before calling this.
        return value.replace("'", "''");
    }

    /**
     * Throws LFException when nd or yf is null or empty, otherwise calls qd_jstc_prc with both
     * values quoted.
     */
    public static void runCommissionSettle(HttpServletRequest request) throws Exception {
        String nd = request.getParameter("nd");
        String yf = request.getParameter("yf");
        if (nd == null || yf == null || nd.length() == 0 || yf.length() == 0) {
            throw new LFException("必须指定年度和月份。");
        }
        SqlRunner.execute("{call qd_jstc_prc '" + escapeSql(nd) + "','" + escapeSql(yf) + "'}");
    }

    /**
     * Same checks as runCommissionSettle, but calls qd_xztc.
     */
    public static void runCommissionCalc(HttpServletRequest request) throws Exception {
        String nd = request.getParameter("nd");
        String yf = request.getParameter("yf");
        if (nd == null || yf == null || nd.length() == 0 || yf.length() == 0) {
            throw new LFException("必须指定年度和月份。");
        }
        SqlRunner.execute("{call qd_xztc '" + escapeSql(nd) + "','" + escapeSql(yf) + "'}");
    }
}
