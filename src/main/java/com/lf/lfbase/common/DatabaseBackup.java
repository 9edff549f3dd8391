/*
 * Backs up the database and the web root's upload folder into a dated folder under a configured
 * path, and writes a batch script there that restores both. Settings live in row '001' of
 * xt_backup; updateBackupSettings saves them from request parameters and either backs up at once
 * (manual) or, through startAutoBackup, schedules this class as a TimerTask that runs daily at the
 * stored hour. The static timer, backupType and backupPath fields are shared between the request
 * thread and the timer thread, and a non-null timer marks an active schedule.
 */
package com.lf.lfbase.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

/**
 * <p>Description: 数据备份</p>
 */
public final class DatabaseBackup extends TimerTask {
  /**
   * Replaced by the stored path when auto backup starts and by the request parameter on each
   * settings update; run() reads it on every timer tick.
   */
  public static String backupPath = "d:/backup/demo";
  /**
   * Non-null only while a daily schedule is active; startAutoBackup returns at once while it is
   * set, so it must be cancelled and nulled before rescheduling.
   */
  public static Timer timer;
  /**
   * Null until the first start; once it holds anything other than auto, startAutoBackup returns
   * without reading the database.
   */
  public static String backupType = null;
  public static void startAutoBackup() throws Exception {
    if (DatabaseBackup.timer != null)
      return;
    // A cached type other than auto skips the query; null, as on the first call, falls through to
    // read the stored row.
    if (DatabaseBackup.backupType != null) {
      if (!DatabaseBackup.backupType.equalsIgnoreCase("auto"))
        return;
    }
 
    String sql = "select id,backuppath,backuptype,backuptime from xt_backup where id='001'";
    String[] result = SqlQuery.queryRows(sql);
    // The result is read as one row of the four selected columns, so result[1] is the path,
    // result[2] the type and result[3] the hour; caching the type lets later calls skip the query.
    DatabaseBackup.backupType = result[2];
    if (result[2].equalsIgnoreCase("auto")) {
      DatabaseBackup.timer = new Timer();
      DatabaseBackup.backupPath = result[1];
      String datetime[] = WebUtil.currentDateParts();
      int year = Integer.parseInt(datetime[0]);
      // Calendar months count from 0, so the month is lowered by one here and raised again in the
      // log text.
      int month = Integer.parseInt(datetime[1]) - 1;
      int day = Integer.parseInt(datetime[2]);
      Calendar cal = Calendar.getInstance();
      // First run is today at the stored hour with minutes and seconds zero, e.g. hour 02 gives
      // 02:00:00. If that time has passed, Timer.schedule runs the task at once, then repeats with
      // a fixed delay of 86,400,000 ms (24 hours).
      cal.set(year, month, day, Integer.parseInt(result[3]), 0, 0);
      DatabaseBackup.timer.schedule(new DatabaseBackup(), cal.getTime(), 1000 *
                                    3600 * 24);

      // 记录日志
      OperationLog operationLog = new OperationLog();
      // The log fields are fixed values rather than request data: the admin account, opt code 5
      // and the loopback address.
      operationLog.logId = WebUtil.generateSerialId();
      operationLog.uid = "admin";
      operationLog.opt = "5";
      operationLog.datetime = WebUtil.nowDateTime();
      operationLog.ip = "127.0.0.1";
      operationLog.ywb = "";
      operationLog.ywId = "";
      operationLog.identifier = "";
      operationLog.content = "系统日志：启动自动备份服务--〉从 " +
          String.valueOf(year) + "-" + (month + 1) + "-" + day + " " + result[3] +
          ":00 开始每24小时执行一次。";
      operationLog.save();
    }

  }

  /**
   * Returns the stored row for id '001' as the four columns id, backuppath, backuptype and
   * backuptime, in that order.
   */
  public static String[] loadBackupConfig() throws Exception{
      String sql = "select id,backuppath,backuptype,backuptime from xt_backup where id='001'";
      String[] result = SqlQuery.queryRows(sql);
      return result;
  }

  public static void updateBackupSettings(HttpServletRequest request) throws Exception{
      // backupDatabase copies upload from webRoot and the restore script writes back into it, so
      // it is taken from the servlet context here, on the first call only.
      if (BillSettings.webRoot == null) {
        BillSettings.webRoot = request.getSession().getServletContext().
            getRealPath("/");
      }

      String backupPath = request.getParameter("path");
      DatabaseBackup.backupPath = backupPath; //为定时启动的备份服务使用
      if (backupPath == null)
        throw new Exception("传入的参数不正确！属于非正常调用。");
      String backupType = request.getParameter("backuptype");
      // A missing value or anything other than manu or auto (case ignored) becomes manu, which
      // also means an immediate backup.
      if (backupType == null ||
          (!backupType.equalsIgnoreCase("manu") &&
           !backupType.equalsIgnoreCase("auto"))) {
        backupType = "manu";
      }
      String executeTime = request.getParameter("time");
      if (executeTime == null) {
        // Default hour when none is given; it is stored as text and later parsed as the hour of
        // day by startAutoBackup.
        executeTime = "02";
      }
      // The directory is created first, so a path that cannot be made fails before the settings
      // row is changed.
      File backup = new File(backupPath);
      if (!backup.exists()) {
        if (!backup.mkdirs())
          throw new Exception("无法创建指定的目录:“" + request.getParameter("path") +
                              "”，请检查目录填写是否正确。");
      }
      String sql = "update xt_backup set " +
                   " backuppath='" + WebUtil.escapeSqlQuote(backupPath) +
                   "',";
      // backupType is concatenated without escaping; by this point it can only be manu or auto in
      // some letter case.
      sql += "backuptype='" + backupType + "',backuptime='" +
          WebUtil.escapeSqlQuote(executeTime) + "' where id='001'";
      // Manual mode backs up, stops any schedule, then saves; if the backup throws, the row is not
      // updated and the timer keeps running.
      if (backupType.equalsIgnoreCase("manu")) {
        DatabaseBackup.backupDatabase(backupPath);
        if (DatabaseBackup.timer != null) {
          DatabaseBackup.timer.cancel();
          DatabaseBackup.timer = null;
        }
        SqlUpdater.executeUpdate(sql);
        return;
      }
      // Auto mode saves first because startAutoBackup reads path and hour back from the row; the
      // old timer is dropped so its non-null guard lets it schedule anew, and backupType is set to
      // auto so its type guard passes.
      if (backupType.equalsIgnoreCase("auto")) {
        SqlUpdater.executeUpdate(sql);
        if (DatabaseBackup.timer != null) {
          DatabaseBackup.timer.cancel();
          DatabaseBackup.timer = null;
        }
        DatabaseBackup.backupType = backupType;
        startAutoBackup();
      }


  }

  /**
   * Each run writes into backupPath plus a folder named by WebUtil.today(), so later runs on the
   * same day reuse that folder. Steps run in order: make the folder, issue the backup statement,
   * copy upload, write restore.bat, log; a failure skips every step after it.
   */
  private static void backupDatabase(String backupPath) {
    try {
      File todayDir = new File(backupPath + "\\" + WebUtil.today());
      if (!todayDir.exists()) {
        if (!todayDir.mkdirs())
          throw new Exception("无法创建指定的目录:“" + todayDir.getAbsolutePath() +
                              "”，请检查目录填写是否正确。");
      }

      // The database server writes the .bak file itself, so the path must be valid on that
      // server's machine; quotes in it are escaped for the string literal.
      String sql = "backup database lfem to disk = '" +
          WebUtil.
          escapeSqlQuote(backupPath + "\\" + WebUtil.today() +
                         "\\demo_db.bak") + "'";
      SqlUpdater.executeUpdate(sql);

      //uploadDir
      File uploadDir = new File(BillSettings.webRoot, "upload");
      // copyDirectoryToDirectory nests upload inside the dated folder, which is where the restore
      // script's xcopy reads it from.
      FileUtils.copyDirectoryToDirectory(uploadDir,
          new File(backupPath + "\\" + WebUtil.today()));

      //restore data script
      DatabaseBackup.writeRestoreScript(backupPath, WebUtil.today());

      // 记录日志
      OperationLog operationLog = new OperationLog();
      operationLog.logId = WebUtil.generateSerialId();
      operationLog.uid = "admin";
      operationLog.opt = "5";
      operationLog.datetime = WebUtil.nowDateTime();
      operationLog.ip = "127.0.0.1";
      operationLog.ywb = "";
      operationLog.ywId = "";
      operationLog.identifier = "";
      operationLog.content = "系统日志：执行数据备份--〉已成功备份在 " +
          backupPath + "\\" + WebUtil.today() + " 目录下。";
      operationLog.save();
    }
    catch (Exception ex) {
      ex.printStackTrace();
      // Rethrown unchecked so run(), which cannot throw checked exceptions, can catch it and keep
      // the timer alive; a manual backup passes it up to the request.
      throw new RuntimeException(ex.getMessage(), ex);
    }
  }

  /**
   * Builds a Windows batch file whose optional first argument names a dated folder under
   * backupPath; with none it uses the nowDateTime folder. It asks for y, stops a service, restores
   * the database from demo_db.bak, restarts the service and copies upload back under webRoot. It
   * is saved as restore.bat inside the dated folder, which must already exist.
   */
  private static void writeRestoreScript(String backupPath,
                                         String nowDateTime) throws Exception {
    String writeString = "";
    writeString += "\r\n @echo off                                                                                                        ";
    writeString += "\r\n cls                                                                                                              ";
    // With no argument control jumps to :default; e.g. running restore.bat X sets restorepath to
    // backupPath\X instead.
    writeString += "\r\n if \"%1\"==\"\" goto default";
    writeString += "\r\n set restorepath=" + backupPath + "\\%1";
    writeString += "\r\n goto beigin_restore ";
    writeString += "\r\n :default";
    writeString += "\r\n set restorepath=" + backupPath + "\\" + nowDateTime + "";
    writeString += "\r\n :beigin_restore";
    writeString += "\r\n @echo _______________________________________________________________                                            ";
    writeString += "\r\n @echo *  ************** !!! 警告!!! *******************             *                                            ";
    writeString += "\r\n @echo *                                                             *                                            ";
    writeString += "\r\n @echo *  该程序将自动从备份中恢复\"示例管理系统\" 的数据库数据.   *                                          ";
    writeString += "\r\n @echo *  数据恢复操作将覆盖系统现有的数据库,并且不可恢复.           *                                            ";
    writeString += "\r\n @echo *  请确认您打算进行数据恢复操作                               *                                            ";
    writeString += "\r\n @echo *_____________________________________________________________*                                            ";
    // keyinput starts as n, so an empty answer to set /p leaves it n and the script ends at
    // :finished.
    writeString += "\r\n set keyinput=n";
    writeString +=
        "\r\n set /p keyinput=确定恢复数据请输入“y”,退出请输入“n”: ";
    writeString += "\r\n if %keyinput%==y goto beigin_do                                                                                  ";
    writeString += "\r\n goto finished                                                                                                    ";
    writeString += "\r\n                                                                                                                  ";
    writeString += "\r\n :beigin_do                                                                                                       ";
    writeString += "\r\n                                                                                                                  ";
    writeString += "\r\n echo 正在停止服务程序，请稍等。。。。                                                                            ";
    writeString += "\r\n @net stop LFEM                                                                                                   ";
    writeString += "\r\n echo 正在执行数据恢复，请稍等。。。。                                                                            ";

    // Only the msde setting adds -S with a named instance on the loopback address; otherwise the
    // tool connects to its default server. Both forms use Windows authentication (-E) and a
    // 600-second login timeout (-l).
    if (SystemPreference.getPreference("dbType").equalsIgnoreCase("msde")) {
      writeString += "\r\n @osql.exe -E -S 127.0.0.1\\LFEM -l 600 -Q\"RESTORE DATABASE lfem FROM DISK ='%restorepath%\\demo_db.bak'\"    ";
    }
    else {
      writeString += "\r\n @osql.exe -E  -l 600 -Q\"RESTORE DATABASE lfem FROM DISK ='%restorepath%\\demo_db.bak'\"    ";
    }

    writeString += "\r\n echo 数据恢复完成，正在启动服务程序，请稍等。。。。                                                              ";
    writeString += "\r\n @net start LFEM                                                                                                  ";
    writeString += "\r\n echo 正在拷贝相关文件，请稍等。。。。                                                                            ";
    writeString += "\r\n @xcopy %restorepath%\\upload\\. \"" +
        BillSettings.webRoot +
        "upload\\.\"   /e/y                          ";
    writeString += "\r\n                                                                                                                  ";
    writeString += "\r\n echo  数据备份恢复完成。。。                                                                                     ";
    writeString += "\r\n :finished                                                                                                        ";

    File projectRoot = new File(backupPath + "/" +
                                nowDateTime + "/" +
                                "restore.bat");
    // FileOutputStream replaces any existing restore.bat, and PrintWriter uses the platform
    // default charset, which decides how the Chinese prompts are encoded.
    FileOutputStream out = new FileOutputStream(projectRoot);
    PrintWriter printWriter = new PrintWriter(out);
    printWriter.println(writeString);
    printWriter.flush();
    printWriter.close();
    out.flush();
    out.close();

  }

  /**
   * Backs up to the current static backupPath, so a path changed by updateBackupSettings applies
   * from the next tick. The exception is swallowed because one escaping run() would end the Timer
   * thread and stop all later backups.
   */
  @Override
  public final void run() {
    try {
      DatabaseBackup.backupDatabase(DatabaseBackup.backupPath);
    }
    catch (RuntimeException ex) {
      // 错误已在 backupDatabase 中输出，定时任务继续执行
    }

  }
}
