/*
 * Holds one warning's values, saves them as a row of xt_warn_result and queues notifications for
 * it. saveWarning builds the id from businessDeptName and businessKey and stamps the current date
 * and time. For types other than "4" it first deletes any row with that id, then inserts the new
 * row. sendWarnings needs settings to be non-null. It queues messages to the contacts looked up
 * from supplierId and businessId, then builds an internal user list from permission filtering and
 * receiverIds, queues one alert to that list and messages each user.
 */
package com.lf.lfbase.common;

public final class WarningSender
{
    
    /** 标识 */
    public String warnId = "";
     /** 表名称 */
    public String tableName = "";
     /** 标题 */
    public String warnTitle = "";
     /** 预警级别 */
    public String warnLevel = "";
     /** 预警日期 */
    public String notifyDate = "";
     /** 预警时间 */
    public String notifyTime = "";
     /** 提醒模版 */
    public String txTemplate = "";
    /** 短信模版 */
    public String dxTemplate = "";
    /** 邮件标题模版 */
    public String titleTemplate = "";
    /** 邮件正文模版 */
    public String bodyTemplate = "";
     /** 预警类型 */
    public String warnType = "";
     /** 提醒部门 */
    public String deptIds = "";
     /** 提醒人员 */
    public String customerId = "";
     /** 提醒客户 */
    public String supplierId = "";
     /** 提醒供应商 */
    public String businessId = "";
     /** 提醒业务KEY */
    public String businessKey = "";
     /** 预警ID */
    public String businessDeptName = "";
     /** 业务部门名称 */
    public String businessStaffName = "";
     /** 业务员名称 */
    public String businessDeptId = "";
     /** 业务部门ID */
    public String staffId = "";
     /** 业务员ID */
    public String staffName = "";
     /** 提醒对象ID */
    public String receiverIds = "";
    
    
    /**
     * Package-access configuration that must be assigned before sendWarnings, which throws while
     * it is null; its flags choose the recipients and channels.
     */
    WarnDefine settings;
    
    
    public final String saveWarning()
    throws Exception
    {
        // The id is businessDeptName followed by businessKey, so "W1" and "88" give "W188"; the
        // same pair always produces the same id.
        warnId = businessDeptName + businessKey;
        notifyDate = com.lf.lfbase.util.WebUtil.today();
        notifyTime = com.lf.lfbase.util.WebUtil.nowDateTime();
      
        String insertSql = "";
       
        //删除同一标识的旧记录
        if( !warnType.equalsIgnoreCase("4") )
        {
            insertSql += " delete xt_warn_result where id = '" + com.lf.lfbase.util.WebUtil.escapeSqlQuote(warnId) + "' \r\n";
        }
        
        // Returning here also discards the delete built above, so when all three templates are
        // blank nothing is written and the empty string is returned.
        if( com.lf.lfbase.util.WebUtil.isBlank(txTemplate) &&
        com.lf.lfbase.util.WebUtil.isBlank(dxTemplate) && 
        com.lf.lfbase.util.WebUtil.isBlank(titleTemplate) )
        {
            return "";
        }
        
        
        // Values follow the column list by position: customerId goes to ryids, supplierId to
        // kh_id, businessId to gys_id, businessKey to yw_id and businessDeptName to yj_id.
        // Reordering either list moves data into other columns.
        insertSql += " insert xt_warn_result (id,table_name,warn_title,warn_level,yjrq,yjsj,tx_template,dx_template,yj_title_template,yj_template,type,bmids,ryids,kh_id,gys_id,yw_id,yj_id,ywbm_mc,ywy_mc,ywbm_id,ywy_id) values('" + 
        com.lf.lfbase.util.WebUtil.escapeSqlQuote(warnId) + "','" + 
        com.lf.lfbase.util.WebUtil.escapeSqlQuote(tableName) + "','" + 
        com.lf.lfbase.util.WebUtil.escapeSqlQuote(warnTitle) + "','" + 
        com.lf.lfbase.util.WebUtil.escapeSqlQuote(warnLevel) + "','" + 
        notifyDate + "','" + 
        notifyTime + "','" + 
        com.lf.lfbase.util.WebUtil.escapeSqlQuote(txTemplate) + "','" + 
        com.lf.lfbase.util.WebUtil.escapeSqlQuote(dxTemplate) + "','" + 
        com.lf.lfbase.util.WebUtil.escapeSqlQuote(titleTemplate) + "','" + 
        com.lf.lfbase.util.WebUtil.escapeSqlQuote(bodyTemplate) + "','" + 
        com.lf.lfbase.util.WebUtil.escapeSqlQuote(warnType) + "','" + 
        com.lf.lfbase.util.WebUtil.escapeSqlQuote(deptIds) + "','" + 
        com.lf.lfbase.util.WebUtil.escapeSqlQuote(customerId) + "','" + 
        com.lf.lfbase.util.WebUtil.escapeSqlQuote(supplierId) + "','" + 
        com.lf.lfbase.util.WebUtil.escapeSqlQuote(businessId) + "','" + 
        com.lf.lfbase.util.WebUtil.escapeSqlQuote(businessKey) + "','" + 
        com.lf.lfbase.util.WebUtil.escapeSqlQuote(businessDeptName) + "','" + 
        com.lf.lfbase.util.WebUtil.escapeSqlQuote(businessStaffName) + "','" + 
        com.lf.lfbase.util.WebUtil.escapeSqlQuote(businessDeptId) + "','" + 
        com.lf.lfbase.util.WebUtil.escapeSqlQuote(staffId) + "','" + 
        com.lf.lfbase.util.WebUtil.escapeSqlQuote(staffName) + "')";
        
       
        
        com.lf.lfbase.sql.SqlUpdater.executeUpdate( insertSql );
        
        return warnId;
    }
    
    public final void sendWarnings( java.util.ArrayList cinfos )
    throws Exception
    {
        if( settings == null )
            throw new Exception("没有进行初始化,不能发送提醒");
            
        // With all three templates blank, nothing is queued.
        if( com.lf.lfbase.util.WebUtil.isBlank(txTemplate) && 
        com.lf.lfbase.util.WebUtil.isBlank(dxTemplate) && 
        com.lf.lfbase.util.WebUtil.isBlank(titleTemplate) )
        {
            return;
        }
        
        //发送客户提醒
        if( settings.hasCustomer  && !com.lf.lfbase.util.WebUtil.isBlank(supplierId) && settings.sortField.equalsIgnoreCase("1") )
        {
            
            String[] ca = NotificationSender.getCustomerContact( supplierId );
            
            String mobile,email;
            mobile = ca[0];
            email = ca[1];
            
            if( settings.dxFlag.equalsIgnoreCase("1") && !com.lf.lfbase.util.WebUtil.isBlank(mobile) )
            {
                NotificationSender.queueShortMessage(mobile,dxTemplate,com.lf.lfbase.util.WebUtil.parseIntSafe(settings.yjFlag));
            }
            if( settings.sendMode.equalsIgnoreCase("1") && !com.lf.lfbase.util.WebUtil.isBlank(email) )
            {
                NotificationSender.queueEmail(email,titleTemplate,bodyTemplate,com.lf.lfbase.util.WebUtil.parseIntSafe(settings.sendTarget));
            }
        }
        
        
        //发送供应商提醒
        if( settings.hasSupplier && !com.lf.lfbase.util.WebUtil.isBlank(businessId) && settings.sortField.equalsIgnoreCase("1") ) 
        {
            String[] ca = NotificationSender.getSupplierContact( businessId );
            
            
            String mobile,email;
            mobile = ca[0];
            email = ca[1];
            
            if( settings.dxFlag.equalsIgnoreCase("1") && !com.lf.lfbase.util.WebUtil.isBlank(mobile) )
            {
                NotificationSender.queueShortMessage(mobile,dxTemplate,com.lf.lfbase.util.WebUtil.parseIntSafe(settings.yjFlag));
            }
            if( settings.sendMode.equalsIgnoreCase("1") && !com.lf.lfbase.util.WebUtil.isBlank(email) )
            {
                NotificationSender.queueEmail(email,titleTemplate,bodyTemplate,com.lf.lfbase.util.WebUtil.parseIntSafe(settings.sendTarget));
            }
        }
        
        
        
        
        
        // When remark is blank and excludedFields is empty, the internal step is skipped entirely,
        // and receiverIds is ignored as well.
        if( com.lf.lfbase.util.WebUtil.isBlank(settings.remark) && settings.excludedFields.length == 0 )
        {
            return;
        }
        
        
        //发送到内部人员
        java.util.ArrayList users
        = new java.util.ArrayList();
        
        // Only a non-blank remark fills users through filterByPermission with cinfos, deptIds and
        // customerId; otherwise users starts empty and only the comma-split receiverIds are added.
        if( !com.lf.lfbase.util.WebUtil.isBlank(settings.remark) )
        {
            users = UserPermission.filterByPermission(cinfos,deptIds,customerId);
        }
        
        if( !com.lf.lfbase.util.WebUtil.isBlank(receiverIds) )
        {
            com.lf.lfbase.util.WebUtil.addAllIfAbsent(users,com.lf.lfbase.util.WebUtil.splitTrimmed(receiverIds,",") );
        }
        
        //推送提醒
         if( settings.txFlag.equalsIgnoreCase("1") )
        {
            NotificationSender.queueAlert(users,txTemplate,com.lf.lfbase.util.WebUtil.parseIntSafe(settings.valueField),tableName,businessKey);
        }
        // Each user's contact gets a short message and an email under the same dxFlag and sendMode
        // rules as the external contacts.
        for( int i = 0; i < users.size(); i ++ )
        {
           
            String[] ca = NotificationSender.getUserContact( (String)users.get(i) );
            
            
            String mobile,email;
            mobile = ca[0];
            email = ca[1];
            
            if( settings.dxFlag.equalsIgnoreCase("1") && !com.lf.lfbase.util.WebUtil.isBlank(mobile) )
            {
                NotificationSender.queueShortMessage(mobile,dxTemplate,com.lf.lfbase.util.WebUtil.parseIntSafe(settings.yjFlag));
            }
            if( settings.sendMode.equalsIgnoreCase("1") && !com.lf.lfbase.util.WebUtil.isBlank(email) )
            {
                NotificationSender.queueEmail(email,titleTemplate,bodyTemplate,com.lf.lfbase.util.WebUtil.parseIntSafe(settings.sendTarget));
            }
        }
        
        
      
    }

    
   
    
  
    
}
