package com.lf.lfbase.stub;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.h2.tools.SimpleResultSet;

/**
 * Stands in for SQL Server (test/dev only, never in the war): the stored procedures and functions the code calls,
 * as Java functions that {@link StubDataSource} registers with CREATE ALIAS (a first Connection parameter is the
 * caller's session). Each does what its callers show; {@link #standIn} marks those whose real work (month end,
 * costing, payroll, attendance, tour settlement, system init) would outgrow every caller: it lets the caller run.
 */
public final class StubProcedures {

    /** {SQL name, method}. */
    static final String[][] ALIASES = {
        { "getComplexDJH", "getComplexDjh" },
        { "create_next_three_year", "createNextThreeYear" },
        { "adjust_menu_tree_of_one_branch", "adjustMenuTreeOfOneBranch" },
        { "del_no_user_father_menu", "delNoUserFatherMenu" },
        { "func_get_menu_id_by_table_name", "menuIdByTableName" },
        { "rs_sz_jr_default", "rsSzJrDefault" },
        { "qd_ltjs", "qdLtjs" },
        { "func_get_acbj_bstzy", "acbjBstzy" },
        { "datalength", "dataLength" },
        { "ci_replace", "ciReplace" },
        { "sys_date_clear", "standIn" },
        { "ck_YMCL", "standIn" },
        { "ck_QXYMCL", "standIn" },
        { "scan_cb", "standIn" },
        { "ck_db_cb", "standIn" },
        { "XTYJ", "standIn" },
        { "XTQXYJ", "standIn" },
        { "rs_kqcl", "standIn" },
        { "proc_rs_gz_tjfx", "standIn" },
        { "qd_jstc_prc", "standIn" },
        { "qd_xztc", "standIn" },
        { "scan_cpcbcsh", "standIn" },
    };

    private StubProcedures() {
    }

    /** H2 runs a result-set function twice more to learn its columns: those calls must change nothing. */
    private static boolean columnsOnly(Connection c) throws SQLException {
        return c.getMetaData().getURL().startsWith("jdbc:columnlist:");
    }

    /**
     * getComplexDJH(@djlb, @djmc, @djhbxy, @selectsql, @djh OUTPUT): the next number of counter xt_bill_no.id = djlb:
     * prefix qz + today in date format rqgs (the counter restarts when that changes, start_date keeps it) + lsh
     * zero-padded to lshws digits. An unknown counter gives ''. H2 hands OUT parameter 5 column 5 of the row.
     * djmc, djhbxy and selectsql are passed blank by every caller.
     */
    public static ResultSet getComplexDjh(Connection c, String djlb, String djmc, String djhbxy, String selectsql,
            String djh) throws SQLException {
        SimpleResultSet rs = new SimpleResultSet();
        for (int i = 1; i <= 5; i++) {
            rs.addColumn("p" + i, Types.VARCHAR, 200, 0);
        }
        if (columnsOnly(c)) {
            return rs;
        }
        String no = "";
        try (PreparedStatement ps = c.prepareStatement("select qz, rqgs, lshws, lsh, start_date from xt_bill_no where id = ?")) {
            ps.setString(1, djlb);
            try (ResultSet r = ps.executeQuery()) {
                if (r.next()) {
                    String rqgs = nz(r.getString(2));
                    String period = rqgs.isEmpty() ? "" : new SimpleDateFormat(rqgs).format(new Date());
                    int lsh = period.equals(nz(r.getString(5))) ? r.getInt(4) + 1 : 1;
                    try (PreparedStatement u = c.prepareStatement("update xt_bill_no set lsh = ?, start_date = ? where id = ?")) {
                        u.setInt(1, lsh);
                        u.setString(2, period);
                        u.setString(3, djlb);
                        u.executeUpdate();
                    }
                    String n = String.valueOf(lsh);
                    while (n.length() < r.getInt(3)) {
                        n = "0" + n;
                    }
                    no = nz(r.getString(1)) + period + n;
                }
            }
        }
        rs.addRow(djlb, djmc, djhbxy, selectsql, no);
        return rs;
    }

    /** create_next_three_year (daily): the default calendar (weekends off, rs_sz_jr) of this and the next two years. */
    public static void createNextThreeYear(Connection c) throws SQLException {
        int year = LocalDate.now().getYear();
        for (int y = year; y < year + 3; y++) {
            for (int m = 1; m <= 12; m++) {
                String yf = (m < 10 ? "0" : "") + m;
                try (PreparedStatement ps = c.prepareStatement("select count(*) from rs_sz_jr where id like ?")) {
                    ps.setString(1, y + "-" + yf + "%");
                    try (ResultSet r = ps.executeQuery()) {
                        r.next();
                        if (r.getInt(1) == 0) {
                            rsSzJrDefault(c, String.valueOf(y), yf);
                        }
                    }
                }
            }
        }
    }

    /** rs_sz_jr_default @nd, @yf: the month's Saturdays and Sundays as days off (rs_sz_jr.id 'yyyy-mm-dd'). */
    public static void rsSzJrDefault(Connection c, String nd, String yf) throws SQLException {
        LocalDate d = LocalDate.of(Integer.parseInt(nd.trim()), Integer.parseInt(yf.trim()), 1);
        for (; d.getDayOfMonth() <= d.lengthOfMonth() && d.getMonthValue() == Integer.parseInt(yf.trim()); d = d.plusDays(1)) {
            if (d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY) {
                String id = nd.trim() + "-" + yf.trim() + "-" + (d.getDayOfMonth() < 10 ? "0" : "") + d.getDayOfMonth();
                try (PreparedStatement ps = c.prepareStatement(
                        "insert into rs_sz_jr(id) select ? where not exists (select 1 from rs_sz_jr where id = ?)")) {
                    ps.setString(1, id);
                    ps.setString(2, id);
                    ps.executeUpdate();
                }
            }
        }
    }

    /**
     * adjust_menu_tree_of_one_branch @id ('245100'): renumbers the 6-character nodes of branch substring(id,1,3) from
     * id on, in their order (their sub-nodes follow), so the next free number max(id)+1 stays low.
     */
    public static void adjustMenuTreeOfOneBranch(Connection c, String id) throws SQLException {
        String branch = id.substring(0, 3);
        List<String> ids = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement("select id from xt_menu_tree where id like ? and len(id) = 6 order by id")) {
            ps.setString(1, branch + "%");
            try (ResultSet r = ps.executeQuery()) {
                while (r.next()) {
                    ids.add(r.getString(1));
                }
            }
        }
        int next = Integer.parseInt(id);
        for (String old : ids) { // ascending, so a node never moves onto one not yet moved
            if (Integer.parseInt(old) < next) {
                continue;
            }
            if (Integer.parseInt(old) > next) {
                try (PreparedStatement ps = c.prepareStatement(
                        "update xt_menu_tree set id = concat(?, substring(id, 7, len(id))) where id like ?")) {
                    ps.setString(1, String.valueOf(next));
                    ps.setString(2, old + "%");
                    ps.executeUpdate();
                }
            }
            next++;
        }
    }

    /**
     * del_no_user_father_menu @menu_id: drops the menu folder handed in (a generated table's own folder, a report's
     * folder, an Excel or Word business's folder) with its sub-folders when no module lies beneath it; nothing above it.
     */
    public static void delNoUserFatherMenu(Connection c, String menuId) throws SQLException {
        if (menuId == null || menuId.length() < 3) {
            return;
        }
        try (PreparedStatement ps = c.prepareStatement("delete from xt_menu_tree where id like ?"
                + " and not exists (select 1 from xt_menu_tree b where b.id like ? and b.modul_id <> '')")) {
            ps.setString(1, menuId + "%");
            ps.setString(2, menuId + "%");
            ps.executeUpdate();
        }
    }

    /** dbo.func_get_menu_id_by_table_name(table_name): the first menu node whose module shows that table, or ''. */
    public static String menuIdByTableName(Connection c, String tableName) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "select min(a.id) from xt_menu_tree a, xt_modul b where a.modul_id = b.id and b.table_name = ?")) {
            ps.setString(1, tableName);
            try (ResultSet r = ps.executeQuery()) {
                return r.next() ? nz(r.getString(1)) : "";
            }
        }
    }

    /** qd_ltjs @th_id: (column_name, value) pairs for the tour settlement bill. Stand-in: no pairs. */
    public static ResultSet qdLtjs(Connection c, String thId) {
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("column_name", Types.VARCHAR, 100, 0);
        rs.addColumn("value", Types.VARCHAR, 200, 0);
        return rs;
    }

    /** dbo.func_get_acbj_bstzy(num_p, num_a, dj): sales commission figure. Stand-in: 0. */
    public static BigDecimal acbjBstzy(BigDecimal numP, BigDecimal numA, BigDecimal dj) {
        return BigDecimal.ZERO;
    }

    /** DATALENGTH(x): bytes of x as SQL Server (Chinese collation, varchar/text) stores it. */
    public static Integer dataLength(String s) {
        return s == null ? null : s.getBytes(Charset.forName("GBK")).length;
    }

    /** REPLACE(s, find, by) under SQL Server's case-insensitive collation: find matches in any letter case. */
    public static String ciReplace(String s, String find, String by) {
        if (s == null || find == null || by == null || find.isEmpty()) {
            return find == null || by == null ? null : s;
        }
        return java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(find),
                java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE).matcher(s)
                .replaceAll(java.util.regex.Matcher.quoteReplacement(by));
    }

    /** Plain stand-in (see the class comment): does nothing, so the caller's code runs on. */
    public static void standIn() {
    }

    public static void standIn(String a) {
    }

    public static void standIn(String a, String b) {
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
