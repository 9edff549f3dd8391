/*
 * Runs a fixed series of housekeeping tasks at most once per calendar date. refreshDailyCaches
 * compares today's date with the static lastRunDate and returns at once when they match. The date
 * is stored before any task runs, so a later call on the same date returns early even if an
 * earlier call threw part way. After the stored procedure and backup purge, removeExpiredFiles
 * deletes expired upload files and their index rows in one batched statement, and then the caches
 * and preferences are reloaded.
 */
package com.lf.lfbase.common;

/**
 * Daily housekeeping tasks run on a new calendar date.
 */
public final class DailyMaintenance
{
    
    
    /**
     * Blank until the first run, so the first call always proceeds; it is compared with today's
     * date string ignoring case.
     */
    public static String lastRunDate = "";
    public static String pendingPath = "";
    
      public static void refreshDailyCaches()
    throws Exception
    {
        String today = com.lf.lfbase.util.WebUtil.today();
        
        if( com.lf.lfbase.util.WebUtil.isBlank(lastRunDate) || !today.equalsIgnoreCase(lastRunDate) )
        {
            lastRunDate = today;
        }
        else
        {
            return;
        }
        
        com.lf.lfbase.sql.SqlUpdater.executeUpdate(" exec create_next_three_year ");
        
        //每天跑一次
        SqlBackup.purgeOldBackups();
        
        
        //删除过期的文件
        removeExpiredFiles();
        
        //表定义缓存
        //列定义缓存
		DictionaryCache.refresh();
        
        //过期的查询模板数据
        FilterTemplate.cleanupTemplates();
        
        //加载用户的默认密码
        
        BillSettings.loadUserDefaultPassword();
        
        //刷新所有缓存。
        CacheRefresher.refreshAllCaches();
        //从参数表里面加载一下配置的变量。
        SystemPreference.loadPreferences();
        
    }
    
   
	
	private static void removeExpiredFiles()
	throws Exception
	{
	    // Selects only ids whose status is '0' and whose jsrq is earlier than the database's
	    // getdate(); since one column is selected, each array entry is one id.
	    String[] fids = com.lf.lfbase.sql.SqlQuery.queryRows( "select id from xt_file_index where status = '0' and jsrq < getdate()" );
        
        String sql = "";
        String codesBase = BillSettings.webRoot;
		for( int i = 0; i < fids.length; i++ )
		{
		    try{
                //删除文件
                 String fname = codesBase + "/upload/" + fids[i];
                 java.io.File f = new java.io.File(fname);
                 // The boolean result of delete is ignored, so the index row is still removed when
                 // the file is already gone; an exception for one id skips only that id.
                 f.delete();
                 sql += "delete from xt_file_index where id = '" + fids[i] + "' \r\n";
             }catch( Exception ee ){ee.printStackTrace(); }
		}
        
         // The deletes are joined with CRLF into one batch, which runs only when at least one id
         // was collected.
         if( !com.lf.lfbase.util.WebUtil.isBlank(sql) )
        {
           
            com.lf.lfbase.sql.SqlUpdater.executeUpdate( sql );
        }
        
	}
    
}
