/*
 * Authenticates users against xt_yh and sets up their session. login first checks the trial period
 * through daysUntilExpiry. It then calls checkCredentials, which verifies account, password, role
 * and allowed IP, records the last login time and remembers the session in sessionsByAccount; on
 * success login fills the session attributes and either redirects or writes a script. The userInfo
 * array kept in the session is the row from loadUserRow, and changePassword and currentUser read
 * it back through fillFromRow, so both need a completed login. expiryDate and sessionsByAccount
 * are static and shared by all requests.
 */
package com.lf.lfbase.common;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

/**
 * 用户登录相关业务。
 */
public final class UserLogin {
    public String userId;
    public String account;
    public String userName;
    public String password;
    public String ip;

    /**
     * Trial expiry date as yyyy-MM-dd, cached after daysUntilExpiry first reads it; while it is
     * empty, the next call reads the table.
     */
    public static String expiryDate = "";

    /**
     * Maps each account to the session of its latest successful credential check, so a second
     * login on the same account can report the first session's IP.
     */
    public static Hashtable sessionsByAccount = new Hashtable();

    /**
     * 由 xt_yh 查询返回的一行填充登录用户。
     */
    public final void fillFromRow(String[] row) {
        // Takes indices 0, 1, 3, 5 and 6; in a userInfo array from loadUserRow, index 6 holds the
        // login IP rather than the stored column value.
        this.userId = row[0];
        this.account = row[1];
        this.userName = row[3];
        this.password = row[5];
        this.ip = row[6];
    }

    public static String login(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        String accountParam = request.getParameter("zhanghao");
        String passwordParam = request.getParameter("pwd");
        String errorMsg = "";
        int remainingDays = 0;
        try {
            // A SQLException while reading the expiry date redirects to the database error page
            // and returns an empty message; any other exception propagates.
            remainingDays = daysUntilExpiry();
        } catch (SQLException e) {
            response.sendRedirect("/emadmin/db_error.jsp");
            return errorMsg;
        }
        if (BillSettings.webRoot == null) { // the daily upkeep deletes the expired uploads below it
            BillSettings.webRoot = request.getSession().getServletContext().getRealPath("/");
        }
        DailyMaintenance.refreshDailyCaches();
        // Zero or fewer days left stops the login; the message holds backslash escape sequences,
        // not real line breaks.
        if (remainingDays <= 0) {
            errorMsg += "\\r\\n"
                    + "您软件的试用期限是:"
                    + expiryDate
                    + ", 现在已经过期，请购买正式产品！\\r\\n\\r\\n订购热线：010-55501234 55501235 网址：www.vendor.example.";
            return errorMsg;
        }
        // The client IP is stored before checkCredentials, which compares it with the IP saved in
        // another session of the same account.
        request.getSession().setAttribute("ip", request.getRemoteAddr());
        String checkResult = checkCredentials(accountParam, passwordParam,
                request);
        // Codes 1, 2 and nqx are failures; 0 or any other value (the other session's IP) counts as
        // success.
        if (checkResult.equalsIgnoreCase("1")
                || checkResult.equalsIgnoreCase("2")
                || checkResult.equalsIgnoreCase("nqx")) {
            if (checkResult.equalsIgnoreCase("1")) {
                errorMsg = "对不起，您的用户名或密码输入错误！请输入正确的用户名和密码。";
            } else if (checkResult.equalsIgnoreCase("nqx")) {
                errorMsg = "对不起，您没有权限，请系统管理员为您授权。";
            } else {
                errorMsg = "对不起，您当前在非法的网络地址登录。";
            }
        } else {
            try {
                HttpSession session = request.getSession();
                session.setAttribute("login", "true");
                session.setAttribute("zhanghao", accountParam);
                // loadUserRow runs twice: once for the id at index 0 and once for the full array
                // kept as userInfo.
                session.setAttribute("userId", loadUserRow(accountParam,
                        request.getRemoteAddr())[0]);
                session.setAttribute("userInfo", loadUserRow(accountParam,
                        request.getRemoteAddr()));
                session.setAttribute("userQxz", getUserRoleIds(accountParam));
                UserLogin currentUser = new UserLogin();
                currentUser.userId = (String) request.getSession().getAttribute(
                        "userId");
                currentUser.ip = request.getRemoteAddr();
                OperationLog.logOperation(currentUser);
                // With remainingDays at 10 and a result of 0, a script is still written, but the
                // expiry alert needs fewer than 10 days, so the script only moves the top window.
                if (!checkResult.equalsIgnoreCase("0") || remainingDays <= 10) {
                    response.getWriter().print("<script language=\"javaScript\">\r\n");
                    response.getWriter().print("<!--\r\n");
                    if (!checkResult.equalsIgnoreCase("0")) {
                        response.getWriter().print(
                                "alert(\"警告：有另外一个人在使用同一帐号登录，IP地址为："
                                        + checkResult + "，已经使其退出登录！\");\r\n");
                    }
                    if (remainingDays < 10) {
                        response
                                .getWriter()
                                .print(
                                        "alert(\""
                                                + "\\r\\n您软件的试用期限是:"
                                                + expiryDate
                                                + ", 还有 "
                                                + String.valueOf(remainingDays)
                                                + " 天到期，请尽快购买正式产品！"
                                                + "\\r\\n\\r\\n订购热线：010-55501234 55501235 网址：www.vendor.example."
                                                + "\");\r\n");
                    }
                    response.getWriter().print(
                            "window.top.location.href='/emadmin/index1.jsp';\r\n");
                    response.getWriter().print("-->\r\n");
                    response.getWriter().print("</script>\r\n");
                } else {
                    response.sendRedirect("/emadmin/index1.jsp");
                }
            } catch (IllegalStateException ex) {
                errorMsg = "对不起，登录的用户数已达到最大限额，请退出其他登录再试。";
            }
        }
        return errorMsg;
    }

    private static String checkCredentials(String accountParam,
            String passwordParam, HttpServletRequest request) throws Exception,
            SQLException {
        if (BillSettings.webRoot == null) {
            BillSettings.webRoot = request.getSession().getServletContext()
                    .getRealPath("/");
        }
        DatabaseBackup.startAutoBackup();
        String reqIp = request.getRemoteAddr();
        String[] res = SqlQuery
                .queryRows(
                        "select ip from xt_yh,xt_bm  where   xt_yh.bm_id = xt_bm.id and xt_yh.enabled = '1' and xt_bm.enabled = '1' and zhanghao='"
                                + WebUtil.escapeSqlQuote(accountParam)
                                + "' and password='"
                                + WebUtil.escapeSqlQuote(passwordParam) + "'");
        // Exactly one enabled user in an enabled department must match; none or several matches
        // give 1.
        if (res == null || res.length != 1) {
            return "1";
        }
        // The same match through view_xt_yh_have_qx checks that the user holds permissions, and
        // the ip column it returns is the one used below.
        res = SqlQuery.queryRows("select ip from view_xt_yh_have_qx,xt_bm  where   view_xt_yh_have_qx.bm_id = xt_bm.id and view_xt_yh_have_qx.enabled = '1' and xt_bm.enabled = '1' and zhanghao='"
                                + WebUtil.escapeSqlQuote(accountParam)
                                + "' and password='"
                                + WebUtil.escapeSqlQuote(passwordParam) + "'");
        if (res == null || res.length != 1) {
            return "nqx";
        }
        if (!WebUtil.isBlank(res[0])) {
            String[] allowedParts = WebUtil.splitTrimmed(res[0], ".");
            String[] clientParts = WebUtil.splitTrimmed(reqIp, ".");
            if (allowedParts.length != 4 || clientParts.length != 4) {
                return "2";
            }
            for (int i = 0; i < 4; i++) {
                if (!allowedParts[i].equalsIgnoreCase("*")
                        && !allowedParts[i].equalsIgnoreCase(clientParts[i])) {
                    return "2";
                }
            }
        }
        String update = "update xt_yh set lastlogintime = '"
                + WebUtil.nowDateTime() + "' where zhanghao = '"
                + WebUtil.escapeSqlQuote(accountParam) + "'";
        SqlUpdater.charset = "UTF-8";
        SqlUpdater.executeUpdate(update);
        // 0 means there is no conflicting session. When a different session of the same account
        // stored a different IP, the result is that IP; any exception while reading it is
        // swallowed.
        String returnIp = "0";
        if (sessionsByAccount.get(accountParam) != null) {
            String sessionId = ((HttpSession) sessionsByAccount
                    .get(accountParam)).getId();
            if (!sessionId.equalsIgnoreCase(request.getSession().getId())) {
                try {
                    returnIp = (String) ((HttpSession) sessionsByAccount
                            .get(accountParam)).getAttribute("ip");
                    if (returnIp.equalsIgnoreCase((String) request.getSession()
                            .getAttribute("ip"))) {
                        returnIp = "0";
                    }
                } catch (Exception ex) {
                }
            }
        }
        // The current session replaces any earlier one for the account, so only the latest login
        // is remembered.
        sessionsByAccount.put(accountParam, request.getSession());
        return returnIp;
    }

    private static int daysUntilExpiry() throws Exception {

        if (expiryDate.equalsIgnoreCase("")) {
            // The flat result puts yxq at index 0; an empty table gives -1, which login treats as
            // expired.
            String[] arr = SqlQuery
                    .queryRows("select top 1 yxq,firstrun from xt_xtxx");
            if (arr.length == 0) {
                return -1;
            }
            // A 10-character yxq is taken as a yyyy-MM-dd date. Any other value is a day count (30
            // if it does not parse), which is turned into a date and written back with firstrun
            // set to today.
            if (arr[0].length() == 10) {
                expiryDate = arr[0];
            } else {
                int validDays = 30;
                try {
                    validDays = Integer.parseInt(arr[0]);
                } catch (Exception e) {
                }
                SqlUpdater
                        .executeUpdate("update xt_xtxx set yxq='"
                                                        + WebUtil.dateAfterDays(validDays)
                                                        + "',firstrun='"
                                                        + WebUtil.today() + "'");
                expiryDate = WebUtil.dateAfterDays(validDays);
            }
        }
        Calendar now = Calendar.getInstance();
        Calendar expiry = Calendar.getInstance();
        // The month is reduced by one because Calendar months start at 0. Both calendars keep the
        // current time of day, so the difference truncates to whole days: an expiry of today gives
        // 0, and one three days ahead gives 3.
        expiry.set(Integer.parseInt(expiryDate.substring(0, 4)), Integer
                .parseInt(expiryDate.substring(5, 7)) - 1, Integer
                .parseInt(expiryDate.substring(8, 10)));
        int daysLeft = (int) ((expiry.getTimeInMillis() - now.getTimeInMillis()) / 1000 / 24 / 60 / 60);
        return daysLeft;
    }

    public static String[] getUserRoleIds(String account) throws Exception,
            SQLException {
        // Returns the distinct ids of enabled roles linked to the account; login stores them in
        // the session as userQxz.
        return SqlQuery
                .queryRows("select distinct qxz_id from  xt_yh_qxz,xt_yh,xt_qxz  where xt_yh_qxz.qxz_id =xt_qxz.id and xt_qxz.enabled ='1'and xt_yh_qxz.yh_id = xt_yh.id and xt_yh.zhanghao= '"
                        + WebUtil.escapeSqlQuote(account) + "'");
    }

    public static String[] loadUserRow(String account, String ip)
            throws Exception, SQLException {

        // select * returns the account's columns as a flat array. Indices 6 and 7 are overwritten
        // with the login IP and with OptionService.getTopLevelText of index 3, so the row needs at
        // least eight columns.
        String[] userInfo = SqlQuery
                .queryRows("select * from xt_yh where zhanghao='" + WebUtil.escapeSqlQuote(account)
                        + "'");
        userInfo[6] = ip;
        userInfo[7] = OptionService.getTopLevelText(userInfo[3]);
        return userInfo;
    }

    public static String getDeptName(String userId) throws Exception,
            SQLException {

        String[] res = SqlQuery
                .queryRows("select xt_bm.name from xt_bm,xt_yh where xt_yh.bm_id = xt_bm.id and xt_yh.id='"
                        + userId + "'");
        // When nothing matches, a fixed placeholder text is returned instead of a name.
        if (res.length == 0) {
            return "不存在此部门";
        } else {
            return res[0];
        }
    }

    public static int changePassword(HttpServletRequest request)
            throws Exception, SQLException {
        String pass1 = request.getParameter("pwd1");
        String pass2 = request.getParameter("pwd2");
        UserLogin checkLogin = new UserLogin();
        checkLogin
                .fillFromRow((String[]) request.getSession()
                        .getAttribute("userInfo"));
        // The old password from the session copy (index 5) is compared with pwd1 ignoring case; a
        // mismatch returns -1 and changes nothing.
        if (!checkLogin.password.equalsIgnoreCase(pass1)) {
            return -1;
        }
        SqlUpdater
                .executeUpdate("update xt_yh set password='"
                                + WebUtil.escapeSqlQuote(pass2) + "' where id = '" + checkLogin.userId
                                + "'");
        ((String[]) request.getSession().getAttribute("userInfo"))[5] = pass2; // the session checks the next change against it
        return 1;
    }

    public static void resetPassword(HttpServletRequest request)
            throws Exception, SQLException {
        String userId = request.getParameter("id");
        // Sets the password of the user named by the id parameter to BillSettings.defaultPassword;
        // this method does not update any session copy.
        SqlUpdater
                .executeUpdate("update xt_yh set password='"
                                + BillSettings.defaultPassword
                                + "' where id = '" + WebUtil.escapeSqlQuote(userId) + "'");
    }

    /**
     * 取得当前登录用户信息
     * 
     * @return 返回对象UserLogin
     */
    public static UserLogin currentUser(HttpServletRequest request)
            throws Exception, SQLException {

        // Built from the session userInfo, so it reflects the values at login plus any password
        // change made through changePassword.
        UserLogin user = new UserLogin();
        user.fillFromRow((String[]) request.getSession().getAttribute(
                "userInfo"));
        return user;
    }
}
