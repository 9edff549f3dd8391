/*
 * Tests sign-in and the session it fills, password changes, and the work a sign-in can start:
 * daily upkeep, removal of stale uploads, and the automatic backup timer. Each test starts signed
 * in as admin. Static state in `DailyMaintenance`, `BillSettings` and `DatabaseBackup` decides
 * whether a sign-in repeats that work, so tests reset it to force a run. Tests that change data
 * other tests rely on (the admin password, the backup settings, the timer) restore it in
 * `finally`.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.time.LocalDate;

import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.common.BillSettings;
import com.lf.lfbase.common.DailyMaintenance;
import com.lf.lfbase.common.DatabaseBackup;
import com.lf.lfbase.common.SqlBackup;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;

/** Sign-in and session, and the daily upkeep and backup timer that signing in starts. */
public class SignInTest extends JobSupport {

    @Test
    public void signInFillsTheSession() throws Exception {
        // In `userInfo`, index 1 is the account, 7 is the dept name and 3 matches `getUserInfo`.
        String[] user = (String[]) session.getAttribute("userInfo");
        assertEquals("admin", user[1]);
        assertEquals("公司", user[7]); // dept name through option source '000'
        assertEquals(Serve.getUserInfo("admin", "127.0.0.1")[3], user[3]);
        assertArrayEquals(new String[] {"admin"}, (String[]) session.getAttribute("userQxz"));
        assertArrayEquals(new String[] {"admin"}, Serve.getUserQxz("admin"));
        assertEquals("公司", Serve.getUserBm("admin"));
        // An unknown user gets a message instead of null.
        assertEquals("不存在此部门", Serve.getUserBm("nobody"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        String msg = Serve.userVerify(request("zhanghao", "admin", "pwd", "wrong"), new MockHttpServletResponse());
        assertTrue(msg, msg.contains("密码"));
    }

    @Test
    public void changePasswordChecksTheOldOne() throws Exception {
        // A wrong old password returns -1 and leaves the stored password unchanged.
        assertEquals(-1, Serve.changPassword(request("pwd1", "wrong", "pwd2", "new1")));
        assertEquals("admin", SqlQuery.queryRows("select password from xt_yh where id = 'admin'")[0]);
        try {
            assertEquals(1, Serve.changPassword(request("pwd1", "admin", "pwd2", "new1")));
            assertEquals("new1", SqlQuery.queryRows("select password from xt_yh where id = 'admin'")[0]);
            // The session's stored password follows each change, so the next change must give the
            // new one.
            assertEquals(1, Serve.changPassword(request("pwd1", "new1", "pwd2", "new2"))); // the same session knows the new one
            assertEquals(-1, Serve.changPassword(request("pwd1", "admin", "pwd2", "new3")));
            assertEquals(1, Serve.changPassword(request("pwd1", "new2", "pwd2", "new1")));
            session = new MockHttpSession(CONTEXT);
            assertEquals("", Serve.userVerify(request("zhanghao", "admin", "pwd", "new1"), new MockHttpServletResponse()));
        } finally {
            // Restores the seeded password, since later sign-ins use "admin".
            SqlUpdater.executeUpdate("update xt_yh set password = 'admin' where id = 'admin'");
        }
    }

    @Test
    public void signInRunsTheDailyUpkeepOnceADay() throws Exception {
        String nextYear = String.valueOf(LocalDate.now().getYear() + 1);
        // Two backup rows; only the first is aged, by three days.
        String old = SqlBackup.saveSqlBackup("select 1", "1");
        String fresh = SqlBackup.saveSqlBackup("select 2", "1");
        exec("update xt_sql_bak set jlrq = ? where id = ?", LocalDate.now().minusDays(3).toString(), old);
        // Removes next year's calendar rows so the upkeep must rebuild them.
        exec("delete rs_sz_jr where id like ?", nextYear + "%");

        // The upkeep has already run today, so a sign-in changes nothing.
        signIn(); // same day: the upkeep already ran
        assertEquals("2", SqlQuery.queryRows("select count(*) from xt_sql_bak where id in (?, ?)", old, fresh)[0]);

        // Clearing the last run date makes the next sign-in run the upkeep again.
        DailyMaintenance.lastRunDate = "";
        signIn();
        assertArrayEquals(new String[] {fresh}, SqlQuery.queryRows("select id from xt_sql_bak where id in (?, ?)", old, fresh));
        int weekendDays = Integer.parseInt(SqlQuery.queryRows("select count(*) from rs_sz_jr where id like ?", nextYear + "%")[0]);
        // A year of 365 days is 52 weeks and 1 day, giving 104 or 105 Saturdays and Sundays; a
        // leap year can reach 106.
        assertTrue(String.valueOf(weekendDays), weekendDays >= 104 && weekendDays <= 106);
    }

    @Test
    public void firstSignInAfterARestartRemovesUnattachedUploadsOfEarlierDays() throws Exception {
        // A context rooted on disk; the override adds a trailing separator for folder paths.
        MockServletContext webapp = new MockServletContext("target/webroot", new FileSystemResourceLoader()) {
            @Override
            public String getRealPath(String path) { // as the container answers for a folder
                return super.getRealPath(path) + (path.endsWith("/") ? File.separator : "");
            }
        };
        // The upload folder must exist before a file is stored.
        new File(webapp.getRealPath("/"), "upload").mkdirs();
        session = new MockHttpSession(webapp);
        // The mock sets no multipart content type of its own, so it is forced with boundary B.
        MockHttpServletRequest upload = new MockHttpServletRequest(webapp, "POST", "/api/Serve/uploadFile") {
            @Override
            public String getContentType() {
                return "multipart/form-data; boundary=B";
            }
        };
        upload.setSession(session);
        // One file part, `a.txt` containing "hello", and an empty `old_file_name` part.
        upload.setContent(("--B\r\nContent-Disposition: form-data; name=\"file1\"; filename=\"a.txt\"\r\n\r\nhello\r\n"
            + "--B\r\nContent-Disposition: form-data; name=\"old_file_name\"\r\n\r\n\r\n--B--\r\n").getBytes("UTF-8"));
        String[] saved = Serve.uploadFile(upload); // {title, stored name}, not yet attached to a bill
        File file = new File(webapp.getRealPath("/") + "upload" + File.separator + saved[1]);
        assertTrue(file.exists());
        // Dating the index row to yesterday makes the file count as an unattached upload from an
        // earlier day.
        exec("update xt_file_index set jsrq = ? where id = ?", LocalDate.now().minusDays(1).toString(), saved[1]);

        // Clearing the web root, together with the run date, makes the sign-in act as the first
        // one after a restart.
        BillSettings.webRoot = null; // a restart
        DailyMaintenance.lastRunDate = "";
        Serve.userVerify(request("zhanghao", "admin", "pwd", "admin"), new MockHttpServletResponse());
        // Both the index row and the file on disk are removed.
        assertEquals(0, SqlQuery.queryRows("select id from xt_file_index where id = ?", saved[1]).length);
        assertFalse(file.exists());
    }

    @Test
    public void autoBackupTimerStartsAtSignIn() throws Exception {
        // Switches backup to automatic at hour 3.
        SqlUpdater.executeUpdate("update xt_backup set backuptype = 'auto', backuptime = '3' where id = '001'");
        // Clearing the cached type makes the next sign-in read the settings again.
        DatabaseBackup.backupType = null;
        try {
            signIn();
            assertNotNull(DatabaseBackup.timer);
            // The sign-in logs the timer's start with its time, 3:00.
            assertEquals("1", SqlQuery.queryRows("select count(*) from xt_log where content like '%启动自动备份服务%3:00%'")[0]);
        } finally {
            // Cancels the timer, restores manual backup and signs in again, so that later tests
            // run without a timer.
            if (DatabaseBackup.timer != null) {
                DatabaseBackup.timer.cancel();
            }
            DatabaseBackup.timer = null;
            DatabaseBackup.backupType = null;
            SqlUpdater.executeUpdate("update xt_backup set backuptype = 'manu', backuptime = '2' where id = '001'");
            signIn();
        }
    }

    /**
     * Runs one parameterised statement through the batch method.
     */
    private static void exec(String sql, Object... params) throws Exception {
        SqlUpdater.executeUpdates(new String[] {sql}, new Object[][] {params});
    }
}
