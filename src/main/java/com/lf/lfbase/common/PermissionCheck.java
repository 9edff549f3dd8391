/*
 * Decides whether the logged-in session may run a module action, and turns the user's best
 * data-scope level into record checks or SQL WHERE fragments. Role ids (userQxz) stored in the
 * session at login are looked up in the static permCache, keyed by role id plus module id.
 * checkPermission fills that cache lazily through loadRolePermissions from xt_qxz_qx before
 * reporting access. Most entry points call it first, so that findBestQxz can then pick the highest
 * type (0 to 4) that drives each filter. clearCache must run after role changes so that stale
 * entries are reloaded.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.service.LFException;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
* 权限控制管理类
* 包括权限校验、数据权限过滤、登陆信息管理
*/
public final class PermissionCheck {
    //权限缓存表 permCache key= qxz_id + modul_id , value=SelectionParams的实例
    private static LowerCaseMap permCache = new LowerCaseMap();
    /**
     * Role ids whose rows have already been read, stored with the id as both key and value; when
     * caching is on, checkPermission skips reloading a role marked here.
     */
    private static LowerCaseMap loadedRoles = new LowerCaseMap();
    public static String []     errorSlots = new String[2];
    /**
     * When false, clearCache leaves both maps untouched.
     */
    public static boolean      cacheEnabled = true;

    /**
    * 若权限角色变化则调用此方法，清除权限缓存Map
    */
    public static synchronized void clearCache(){
        // With cacheEnabled off the maps are kept as they are, so changed role data is not picked
        // up here.
        if (!cacheEnabled) return;

        // Both maps are cleared together; a role with no loaded marker and no entry for the module
        // is reloaded by checkPermission on its next use.
        permCache.clear();
        loadedRoles.clear();

        return;
    }

    /**
     * Compares the global enabled flag with the module's openMode; a module missing from
     * ModuleCache or with a blank openMode passes, and so does any pair other than the two checked
     * below.
     */
    private static void checkSystemState(String iModuleId)
        throws Exception{
        MenuItem menuItem;

        menuItem = ModuleCache.getModule(iModuleId);
        if (menuItem == null) return;

        if (WebUtil.isBlank(menuItem.openMode)) return;
        //启用状态：0--系统启用前可以执行的操作；1--系统启用后可以执行的操作
        String str = SystemPreference.getSystemEnabled(); //当前系统的状态
        String str2 = menuItem.openMode;
        // Example: system flag "0" with openMode "1" throws the first message; "0" with "0" or "1"
        // with "1" passes.
        if(str.equalsIgnoreCase("0") && str2.equalsIgnoreCase("1"))
            throw new Exception("系统处于初始化状态,不能执行"+menuItem.title+"的操作,请先进行系统初始化！");
        if(str.equalsIgnoreCase("1") && str2.equalsIgnoreCase("0"))
            throw new Exception("系统处于已启用状态,不能执行"+menuItem.title+"的操作；请先执行系统重置!");
    }

    /**
    * 动作操作权限检查
    * 若没有权限抛出异常Exception,异常内容作为错误信息
    */
    public static boolean isRequestAllowed(HttpServletRequest request) throws Exception {
        // Session problems return false, while a failed permission check throws this message, so
        // callers can tell "not logged in or replaced" apart from "not authorised".
        String sErrorInfo="你无权进行此项操作，请让系统管理员为您授权！";
        String iModuleId;

        iModuleId = request.getParameter("modul_id");
        String listRetId=request.getParameter("listretid");
        // With no modul_id but a listretid and a logged-in account, the request passes before the
        // role, session-replacement and system-state checks.
        if (WebUtil.isBlank(iModuleId) && !WebUtil.isBlank(listRetId)
                && !WebUtil.isBlank((String) request.getSession().getAttribute("zhanghao"))) return true; //已登录且只有listretid时直接允许，不用判断权限

        //登陆时放入session中的权限组信息
        String[] userQxz = (String[])request.getSession().getAttribute("userQxz");
        // No role ids in the session means no login, so the request is refused.
        if (userQxz == null || userQxz.length == 0) return false;

        String zhanghao = (String)request.getSession().getAttribute("zhanghao");
        if(WebUtil.isBlank(zhanghao))return false; //取不到zhanghao则视为session已过期
        // Sweeps every account entry; isNew is called only because an invalidated HttpSession
        // throws on it, and such entries are removed so the lookup below sees live sessions only.
        Enumeration em=UserLogin.sessionsByAccount.keys();
        HttpSession session=null;
        String key=null;
        while(em.hasMoreElements()){
            key=(String)em.nextElement();
            try{
                session=(HttpSession)UserLogin.sessionsByAccount.get(key);
                boolean isNew=session.isNew();
            }catch(Exception e){         //若是SESSION已经被KILL了，则MAP中残留的session就无效而抛出异常，此时将其清除
                UserLogin.sessionsByAccount.remove(key);
            }
        }
        // If this account's entry was missing or was just swept away, the current session is
        // invalidated too and the request is refused.
        if(!UserLogin.sessionsByAccount.containsKey(zhanghao)){ //取不到用于判断的session
            request.getSession().invalidate(); //session已经被KILL了 删除当前session
            return false;
        }
        session=(HttpSession)UserLogin.sessionsByAccount.get(zhanghao); //拿到最后登录的session
        // Only the most recent login per account stays valid: a different session id (compared
        // case-insensitively) invalidates the caller's session.
        if(session!=null && !request.getSession().getId().equalsIgnoreCase(session.getId())){ //判断当前SESSION是否已经被替代，如果是的话就作为非法session处理
        	request.getSession().invalidate(); //当前SESSION不是最后登录的
            return false;
        }

        //若取不到modul_id则使用_control_modul_id
        if (WebUtil.isBlank(iModuleId)) iModuleId = request.getParameter("_control_modul_id");

        // Only the first role id is tested for blankness; a blank one refuses the request.
        if (WebUtil.isBlank(userQxz[0]) || WebUtil.isBlank(iModuleId)) return false;

        // A system-state mismatch throws before any role lookup, so its message reaches the caller
        // instead of the generic one.
        checkSystemState(iModuleId);

        if (checkPermission(userQxz,iModuleId)) {
            return true;
        } else {
            throw new Exception(sErrorInfo);
        }
    }

    /**
    * 根据用户的权限信息和所需要执行的操作所在系统模块的编号，取得模块地址（直接取url,若url中无modul_id，则把模块id接在参数后）
    */
    public static String getModuleUrl(HttpServletRequest request,String iModuleId) throws Exception{
        // Returns an empty string rather than null when access is refused.
        boolean bRet = hasModuleAccess(request,iModuleId);
        if (bRet) {
            String hrefStr;
            MenuItem menuItem;

            menuItem = ModuleCache.getModule(iModuleId);

            // A URL that already contains the text modul_id anywhere is returned unchanged;
            // otherwise, for module "0102" and URL "a.jsp", the result is "a.jsp?modul_id=0102".
            if(menuItem.hrefUrl.indexOf("modul_id")>=0){
                hrefStr = menuItem.hrefUrl;
            }
            else{
                hrefStr = menuItem.hrefUrl+"?modul_id="+iModuleId;
            }
            return hrefStr;
        } else {
            return "";
        }
    }

    /**
    * 根据用户的权限信息和所需要执行的操作所在系统模块的编号，判断是否有权限
    */
    public static boolean hasModuleAccess(HttpServletRequest request,String iModuleId) throws Exception{
        // Same gate as checkPermission, but an unknown module returns false before the session
        // role list is read.
        String willLoginOrLogined;

        //登陆时放入session中的权限组信息
        String []userQxz = (String[])request.getSession().getAttribute("userQxz");
        //取当前菜单项
        MenuItem menuItem;

        menuItem = ModuleCache.getModule(iModuleId);
        if (menuItem == null) return false;

        willLoginOrLogined = menuItem.loginTime;
        String iconCodeTrue = "0";
        // iconCode "0" or "1" combined with loginTime "0" refuses the module; checkAccess and
        // checkPermission apply the same rule.
        if (menuItem.iconCode.equalsIgnoreCase("0") || menuItem.iconCode.equalsIgnoreCase("1")) {
            iconCodeTrue = "1";
        }

       if (userQxz == null || userQxz.length == 0) {
            return false;
        }

        if (iconCodeTrue.equalsIgnoreCase("1") && willLoginOrLogined.equalsIgnoreCase("0") ) {
            return false;
        }

        if (WebUtil.isBlank(userQxz[0])  || WebUtil.isBlank(iModuleId)) {
            return false;
        }
        // The remaining decision, including loading the role cache, is left to checkPermission.
        return checkPermission(userQxz,iModuleId);
    }

    /**
    * 取符合条件的最高级别的权限信息
    * return SelectionParams对象
    */
    public static SelectionParams findBestQxz(String []qxzes,String iModuleId){
        //返回SelectionParams对象,保存了权限信息
        SelectionParams cacheInfo = new SelectionParams();
        // Starts from a freshly built SelectionParams, which is returned unchanged when no role
        // has a cache entry for the module.
        SelectionParams qxzCache = null;

        //qxz key=qxz_id+modul_id
        for (int i=0;i<qxzes.length;i++) {
          qxzCache =(SelectionParams)(permCache.getIgnoreCase(qxzes[i] + iModuleId.trim()));
          // Only a strictly higher type replaces the current pick, so with roles A (type 1) and B
          // (type 3) B wins, and on a tie the earlier role is kept.
          if (qxzCache != null && qxzCache.type > cacheInfo.type) {
              cacheInfo = qxzCache;
          }
        }
        return cacheInfo;
    }

    /**
    * 登陆后才调用，判断当前操作用户是否有权限进行此项操作
    */
    public static boolean checkAccess(String[] sSuoZShNames,String[] sShenQRIds,String iModuleId,HttpServletRequest request) throws Exception {
        //登陆时放入session中的权限组信息
        String []userQxz = (String[])request.getSession().getAttribute("userQxz");
        // Checks one record's values (sSuoZShNames, sShenQRIds) against the user's best scope;
        // each value may be a single name or a comma list matched by its ",name," form.
        UserLogin userInfo = new UserLogin();

        if (!checkPermission(userQxz,iModuleId)) {
            return false;
        }

        //取出session中的登陆用户信息
        userInfo.fillFromRow((String[]) request.getSession().getAttribute("userInfo"));

        //取当前菜单项
        MenuItem menuItem = ModuleCache.getModule(iModuleId);

        // Modules whose menuName is "3" skip the scope checks once checkPermission has passed.
        if (menuItem.menuName.equalsIgnoreCase("3")) {
            return true;
        }
        String willLoginOrLogined = menuItem.loginTime;

        String iconCodeTrue = "0";
        if (menuItem.iconCode.equalsIgnoreCase("0")|| menuItem.iconCode.equalsIgnoreCase("1")) {
            iconCodeTrue = "1";
        }

        // A session without a userId, or a module refused by the iconCode/loginTime rule, fails
        // here.
        if (WebUtil.isBlank(userInfo.userId) || (iconCodeTrue.equalsIgnoreCase("1") && willLoginOrLogined.equalsIgnoreCase("0"))) {
            return false;
        }

        // checkPermission above has already loaded the user's roles, so the cache lookup is
        // complete.
        SelectionParams cacheInfo = findBestQxz(userQxz,iModuleId);

        /**
        * 权限级别编号：
          0--个人
          1--科/室
          2--部门
          3--院所
          4--全所(院)
        */
        switch(cacheInfo.type){
            // Passes when no sShenQRIds are given, or one equals userId or contains ",userId,";
            // e.g. ",7,12," matches user "12", while "12,7" does not, because no comma precedes
            // 12.
            case 0://个人
            {
                if (sShenQRIds == null || sShenQRIds.length == 0) {
                    return true;
                }
                for (int i=0;i<sShenQRIds.length;i++) {
                    if (!WebUtil.isBlank(sShenQRIds[i]) && (sShenQRIds[i].equalsIgnoreCase(userInfo.userId) || sShenQRIds[i].indexOf("," + userInfo.userId + ",") >= 0)) {
                       return true;
                    }
                }
            }
            break;

            // Same matching as type 0 but against userName and sSuoZShNames; a blank userName
            // refuses.
            case 1://科/室
            {
                if (WebUtil.isBlank(userInfo.userName)) {
                    return false;
                }
                if (sSuoZShNames == null || sSuoZShNames.length == 0) {
                    return true;
                }
                for (int i=0;i<sSuoZShNames.length;i++) {
                    if (!WebUtil.isBlank(sSuoZShNames[i]) && (sSuoZShNames[i].equalsIgnoreCase(userInfo.userName) || sSuoZShNames[i].indexOf("," + userInfo.userName + ",") >= 0)) {
                        return true;
                    }
                }
            }
            break;

            // Compares against the role's configured values: mode "0" needs equality or ",value,";
            // any other mode needs the value at the start or after a comma, so values ["01"] match
            // "0103" and "a,0105".
            case 2://部门
            {
                if (WebUtil.isBlank(userInfo.userName)) {
                    return false;
                }
                if (sSuoZShNames == null || sSuoZShNames.length == 0) {
                    return true;
                }
                for (int i=0;i<sSuoZShNames.length;i++) {
                    for(int j=0;j<cacheInfo.values.length;j++){
                        if (!WebUtil.isBlank(sSuoZShNames[i]) && !WebUtil.isBlank(cacheInfo.values[j]) && !WebUtil.isBlank(cacheInfo.mode)) {
                            if(cacheInfo.mode.equalsIgnoreCase("0")){
                                if (sSuoZShNames[i].equalsIgnoreCase(cacheInfo.values[j]) || sSuoZShNames[i].indexOf("," + cacheInfo.values[j] + ",") >= 0) {
                                    return true;
                                }
                            }else{
                                if(sSuoZShNames[i].indexOf(cacheInfo.values[j],0)==0 || sSuoZShNames[i].indexOf("," + cacheInfo.values[j]) >= 0) {
                                    return true;
                                }
                            }
                        }

                    }
                }
            }
            break;

            // Passes when any non-blank record name starts with userName.
            case 3://院所
            {
                if (WebUtil.isBlank(userInfo.userName)) {
                    return false;
                }
                if (sSuoZShNames == null || sSuoZShNames.length == 0) {
                    return true;
                }
                for (int i=0;i<sSuoZShNames.length;i++) {
                    if(!WebUtil.isBlank(sSuoZShNames[i]) &&sSuoZShNames[i].indexOf(userInfo.userName,0) == 0 ){
                        return true;
                    }
                }
            }
            break;

            // Type 4 accepts every record.
            case 4://全所(院) 不限制
            {
                return true;
            }

        }
        // Reached when a case found no match or the type is outside 0 to 4.
        return false;
    }

    /**
    * 登陆后才调用，判断当前用户在当前模块是否为个人级权限
    */
    public static boolean hasLoginAccess(HttpServletRequest request) throws Exception {
        // True only when the best scope type for the module is 0.
        String iModuleId;

        //取网址中的模块信息号
        iModuleId= request.getParameter("modul_id");
        //若取不到modul_id则使用_control_modul_id
        if(iModuleId==null)
        iModuleId = request.getParameter("_control_modul_id");
         //登陆时放入session中的权限组信息
        String []userQxz = (String[])request.getSession().getAttribute("userQxz");
        UserLogin userInfo = new UserLogin();

        //取出session中的登陆用户信息
        userInfo.fillFromRow((String[]) request.getSession().getAttribute("userInfo"));
        // A missing role list or module id is treated as an expired login.
        if(userQxz==null || iModuleId==null) throw new Exception("您的登陆信息失效，请重新登陆！");
        // checkPermission is not called here, so only roles already loaded by earlier calls are
        // seen.
        SelectionParams cacheInfo = findBestQxz(userQxz,iModuleId);

        /**
        * 权限级别编号：
          0--个人
          1--科/室
          2--部门
          3--院所
          4--全所(院)
        */
        switch(cacheInfo.type){
            case 0://个人
            {
               return true;
            }
            default://非个人权限不允许
                return false;
        }

    }

    /**
     * 构造数据权限条件sql语句
     * 适用于登陆后操作
     */
    public static String buildDataFilter(String[] sSuoZShNames,String[] sShenQRIds,String[] sSuoZShIsEndWithChar,String[] sShenQRIsWithChar,HttpServletRequest request,String iModuleId,String iTableName) throws Exception{
        // Returns a SQL boolean fragment: "1<>1" matches nothing and "1=1" matches all rows.
        // Column names are inserted as given, user values go through escapeSql, and the flag
        // arrays, parallel to the name arrays, choose the comma-list pattern when "1".
        String sRetStr;
        String sCondStr="";

        // Trimming here makes the cache key match the one built from trimmed database values.
        iModuleId = iModuleId.trim();

        //登陆时放入session中的权限组信息
        String []userQxz = (String[])request.getSession().getAttribute("userQxz");
        UserLogin userInfo = new UserLogin();
        // Default result, kept when the scope type is outside 0 to 4.
        sRetStr="1<>1";

        //先检查当前模块的权限，否则中止
        if(!checkPermission(userQxz,iModuleId.trim())) return "1<>1";

        // A table alias "t" becomes the prefix "t."; a blank alias leaves columns unqualified.
        if(!WebUtil.isBlank(iTableName)) iTableName = iTableName+".";
        else iTableName = "";
        //取出session中的登陆用户信息
        userInfo.fillFromRow((String[]) request.getSession().getAttribute("userInfo"));

        //只有登陆后才可以使用，若未登陆则返回1<>1
        SelectionParams cacheInfo;
        // Without a logged-in userId nothing is visible.
        if (WebUtil.isBlank(userInfo.userId)) return sRetStr;

        cacheInfo = findBestQxz(userQxz,iModuleId);

        if(WebUtil.isBlank(userInfo.userName)){ throw new Exception("您的登陆信息已经失效，请重新登陆！"); }
             /**
        * 权限级别编号：
          0--个人
          1--科/室
          2--部门
          3--院所
          4--全所(院)
        */
        switch(cacheInfo.type){
            // Example: sShenQRIds ["sqr"], flag "1", userId "u9", alias "t" gives "( t.sqr like
            // '%,u9,%')".
            case 0://个人
            {
                if (sShenQRIds == null || sShenQRIds.length == 0) {
                    return "1=1";
                }
                //申请人Id中含有登陆人
                for (int i=0;i<sShenQRIds.length;i++) {
                    // sShenQRIsWithChar must have at least as many entries as sShenQRIds.
                    if(sShenQRIsWithChar[i].equalsIgnoreCase("1"))//逗号分割
                        sCondStr = sCondStr + " or " + iTableName + sShenQRIds[i] + " like '%," + escapeSql(userInfo.userId) + ",%'";
                    else
                        sCondStr = sCondStr + " or " + iTableName + sShenQRIds[i] + " like '%" + escapeSql(userInfo.userId) + "%'";
                }
                // substring(3) removes the leading " or" of the first term, leaving one space
                // after the opening parenthesis.
                sRetStr = "(" + sCondStr.substring(3) + ")";
            }
            break;

            // Flag "1" searches for ",userName," inside a comma list; otherwise the column must
            // equal userName exactly.
            case 1://科/室
            {
                if (sSuoZShNames == null || sSuoZShNames.length == 0) {
                    return "1=1";
                }
                for (int i=0;i<sSuoZShNames.length;i++) {
                    if(sSuoZShIsEndWithChar[i].equalsIgnoreCase("1"))//逗号分割
                        sCondStr = sCondStr + " or " + iTableName + sSuoZShNames[i] + " like '%," + escapeSql(userInfo.userName) + ",%'";
                    else
                        sCondStr = sCondStr + " or " + iTableName + sSuoZShNames[i] + " = '" + escapeSql(userInfo.userName) + "'";
                }
                sRetStr = "(" + sCondStr.substring(3) + ")";
            }
            break;

            // Builds one OR term per column and configured value; e.g. column "dept", no flag,
            // values ["01","02"], mode "1" gives "( dept like '01%' or dept like '02%')".
            case 2://部门
            {
                if (WebUtil.isBlank(userInfo.userName)) {
                    return sRetStr;
                }
                // Unlike the other types, missing column names return "1<>1" here instead of
                // "1=1".
                if (sSuoZShNames == null || sSuoZShNames.length == 0 || cacheInfo.values == null || cacheInfo.values.length == 0 || WebUtil.isBlank(cacheInfo.mode)) {
                    return sRetStr;
                }
                //条件为多个部门
                for (int i=0;i<sSuoZShNames.length;i++) {
                    for (int j=0; j<cacheInfo.values.length;j++){
                        if(cacheInfo.mode.equalsIgnoreCase("0")){//精确判断
                            if(sSuoZShIsEndWithChar[i].equalsIgnoreCase("1"))//逗号分割
                                sCondStr = sCondStr + " or " + iTableName + sSuoZShNames[i] + " like '%," + escapeSql(cacheInfo.values[j]) + ",%'";
                            else
                                sCondStr = sCondStr + " or " + iTableName + sSuoZShNames[i] + " = '" + escapeSql(cacheInfo.values[j]) + "'";
                        }else{//包含判断
                            if(sSuoZShIsEndWithChar[i].equalsIgnoreCase("1"))//逗号分割
                                sCondStr = sCondStr + " or " + iTableName + sSuoZShNames[i] + " like '%," +  escapeSql(cacheInfo.values[j]) + "%'";
                            else
                                sCondStr = sCondStr + " or " + iTableName + sSuoZShNames[i] + " like '" +  escapeSql(cacheInfo.values[j]) + "%'";
                        }
                    }
                }
                sRetStr = "(" + sCondStr.substring(3) + ")";
            }
            break;

            // Prefix match on userName: a plain column must start with it, a comma-list column
            // must contain ",userName".
            case 3://院所
            {
                if (sSuoZShNames == null || sSuoZShNames.length == 0) {
                    return "1=1";
                }

                for (int i=0;i<sSuoZShNames.length;i++) {
                    if(sSuoZShIsEndWithChar[i].equalsIgnoreCase("1"))//逗号分割
                        sCondStr = sCondStr + " or " + iTableName + sSuoZShNames[i] + " like '%," + escapeSql(userInfo.userName) + "%'";
                    else
                        sCondStr = sCondStr + " or " + iTableName + sSuoZShNames[i] + " like '" + escapeSql(userInfo.userName) + "%'";
                }
                sRetStr = "(" + sCondStr.substring(3) + ")";
            }
            break;

            case 4://全所
            {
                return "1=1";
            }
        }

        // Holds the built condition, or "1<>1" for a type outside 0 to 4.
        return sRetStr;
    }

    /**
     * Reads the module id from modul_id or _control_modul_id and hands all arguments to
     * buildDataFilter.
     */
    public static String buildDataFilterForRequest(String[] sSuoZShNames,String[] sShenQRIds,String[] sSuoZShIsEndWithChar,String[] sShenQRIsWithChar,HttpServletRequest request,String iTableName)throws Exception{
        String iModuleId;

        //取网址中的模块信息号
        iModuleId= request.getParameter("modul_id");
        //若取不到modul_id则使用_control_modul_id
        if(iModuleId==null) iModuleId = request.getParameter("_control_modul_id");

        // Only an absent parameter throws; an empty one is passed on.
        if(iModuleId==null) throw new LFException("访问的地址未包含正确的参数！");
        return buildDataFilter( sSuoZShNames, sShenQRIds, sSuoZShIsEndWithChar, sShenQRIsWithChar, request,iModuleId, iTableName);

    }

    /**
     * Case-insensitive membership test; a null array yields false.
     */
    public static boolean containsValue(String[] arrayStrs,String str) throws Exception{
        if(arrayStrs==null) return false;
        for(int i=0;i<arrayStrs.length;i++){
        	if(arrayStrs[i].equalsIgnoreCase(str)) return true;
        }
        return false;
    }

    //判断所给的日期(sTime)是否在sPowerName所指的时间段内
    private static boolean isDateAllowed(String sPowerName,String sTime)throws Exception {
        // Dates are compared as strings, so the order is right only when sTime has the same layout
        // as WebUtil.today().
        int limitDays = 0;
        String minTime = null;
        String todayTime = WebUtil.today();

        if (sPowerName.equalsIgnoreCase("day")) {
            minTime = todayTime;
        } else if(sPowerName.equalsIgnoreCase("week")) {
            minTime = WebUtil.getWeekStartDate(todayTime);
        } else if(sPowerName.equalsIgnoreCase("month")){
            // Month start: the last two characters of today are replaced by "01".
            minTime = todayTime.substring(0, todayTime.length() - 2) + "01";
        } else if (sPowerName.equalsIgnoreCase("year")) {
            // Year start: the first four characters of today followed by "-01-01".
            minTime = todayTime.substring(0, 4) + "-01-01";
        } else {
            // Any other value is read as a day count; e.g. "30" sets the limit to 30 days before
            // today.
            limitDays = WebUtil.parseIntSafe(sPowerName);

            if (limitDays == 0) {
                return true; //若权限参数为零则为不限制
            }
            //从当天算起最长可以查询或修改近（权限参数）天的数据
             minTime = WebUtil.addDaysToDate(todayTime, -1 * limitDays);
        }//判断日期是否不早于限制的起始日期
        // A date equal to the limit start is still allowed.
        if(sTime.compareTo(minTime) < 0) {
            return false;
        }
        return true;
    }

	/**
	* 字段权限检查：依据字段配置的时间段判断给定的日期值是否允许
	*/
    public static boolean checkFieldAccess(HttpServletRequest request,String moduleId,String dateVal) throws Exception{
        // Reads limit rules from TableUseLimitCache for the module and decides whether dateVal may
        // be used by this user's roles.
        if(WebUtil.isBlank(dateVal) || WebUtil.isBlank(moduleId)) return true; //字段名称或字段值为空则视作无权限检查
        String []userQxz = (String[])request.getSession().getAttribute("userQxz");
        if(userQxz==null)	throw new Exception("您的登陆信息失效，请重新登陆！");
        TableUseLimit []temp;

        // No configured limits means no restriction.
        temp = TableUseLimitCache.getLimits();
        if(temp ==null || temp.length<1){ return true; }

        boolean bJudgeResult=true;
        for(int si=0; si<temp.length;si++){
             if(moduleId.equalsIgnoreCase(temp[si].modulId)){
                //此sql字段存在于检查表中,再比对日期
                if(!WebUtil.isBlank(temp[si].freeQxzIds)){
                    for(int i=0;i<userQxz.length; i++){
                        // indexOf is a substring test, so role "1" also matches a list containing
                        // "10".
                        if(temp[si].freeQxzIds.indexOf(userQxz[i])>=0)	return true;
                    }
                    bJudgeResult=isDateAllowed(temp[si].period,dateVal);
                    if( bJudgeResult)	return true;
                }else if(!WebUtil.isBlank(temp[si].limitQxzIds)){
                    for(int i=0;i<userQxz.length; i++){
                        if(temp[si].limitQxzIds.indexOf(userQxz[i])>=0){
                            bJudgeResult=isDateAllowed(temp[si].period,dateVal);
                            if( bJudgeResult )	return true;
                        }
                    }
                }
            }
        }
        // True unless the last date check ran and failed.
        return bJudgeResult;
    }
    /**
    * 单据数据域检查
    * 输入：request 申请人信息都在request,
    *         table 数据域表名称
    *        column 要查询的列名
    * 返回true或者false
    */
    public static  boolean checkBillAreaAccess(HttpServletRequest request,String table,String column) throws Exception {
      // Decides whether column may be used for table given the restricted column lists of the
      // user's roles; a column listed in QxItemCache counts as restricted.
      boolean bResult=false;
        String []userQxz = (String[])request.getSession().getAttribute("userQxz");
        if (userQxz == null || userQxz.length < 1) throw new Exception("你的登陆信息已经失效，请重新登陆！");
        // The dateSpecialGroup table is never restricted.
        if (table.equalsIgnoreCase(BillSettings.dateSpecialGroup))  return true;
        // Columns named in fieldListText are always allowed.
        String[] inputEnable = WebUtil.splitTrimmed(BillSettings.fieldListText,",");
        for (int i = 0; i < inputEnable.length; i++) {
              if (inputEnable[i].equalsIgnoreCase(column))  return true;
        }
        // When the table holds the column itself, one role with no list or without the column in
        // its list grants access.
        if(TableMetaUtil.hasColumn( table, column)){ //table表中存有column列
          for(int i=0; i<userQxz.length; i++){
            ArrayList lst = QxItemCache.getQxItems(userQxz[i], table);
            if(lst ==null )   return true;
            if(!lst.contains(column)) return true;
          }
        }else{ //若table表中无column列
          //根据主从表关系筛选出包含该列的数据域，可能为多个
          String qrySql="select distinct table_name,area_id from xt_bill_area where area_id in (select area_id from xt_bill_area_item where upload_main_col_name = '" + escapeSql(column) + "')"
                                 +" and table_name in (select sub_table_name from xt_table_relation where main_table_name = '" + escapeSql(table) + "' )";
          // Result rows are flat pairs: table_name at even positions, area_id at odd ones.
          String [] tblAreaIds=SqlQuery.queryRows(qrySql);
          if(tblAreaIds==null || tblAreaIds.length<1)  return true;
          //此数据域中的有效列名,null视作无限制
          for(int i=0;i<1;i++){ //只检查第一个权限组和第一个数据域
            // Index 0 is the first area's table name and index 1 its area id.
            ArrayList lst=QxItemCache.getQxItems(userQxz[i],tblAreaIds[i*2]);
            if(lst==null)  return true;
            qrySql ="select table_col_name from xt_bill_area_item "
                 + " where upload_main_col_name = '" + escapeSql(column) +"' and area_id = '"+escapeSql(tblAreaIds[i*2+1]) +"'";
            String[] tabCols = SqlQuery.queryRows(qrySql);
            if(tabCols==null || tabCols.length<1)  return true;
            for(int ti=0; ti<tabCols.length;ti++){
               // If any mapped table column is in the role's restricted list, access is refused.
               if(lst.contains(tabCols[ti])) return false;
            }
            return true;
          }
        }
        // False only when every role's list for the table contains the column.
        return bResult;
    }

    //转义sql字符串值中的单引号
    private static String escapeSql(String value){
        // Doubles single quotes so the value stays inside a quoted SQL literal; O'Neil becomes
        // O''Neil; null passes through.
        if(value==null) return null;
        return value.replace("'", "''");
    }

    //取有权限的部门树数组，并去掉部门名称中√及其前一个字符
    public static String[] getUserQxzList(HttpServletRequest request)throws Exception{
      // Works on the {id, name, ...} pairs in place.
      String [] deptLst=loadAuthorizedDepartments(request);
      for(int i=0;deptLst!=null && i<deptLst.length/2;i++){
        int delIdx=deptLst[2*i+1].indexOf("√");
        // Requires the mark at index 1 or later; the substring drops the mark and the character
        // before it.
        if(delIdx>0) deptLst[2*i+1]=deptLst[2*i+1].substring(0,delIdx-1);
      }
      return deptLst;
    }

    //取当前用户有权限的部门树信息，返回{id,名称,id,名称,……}
    public static String[] loadAuthorizedDepartments(HttpServletRequest request)   throws Exception{
        // Builds an xt_bm id filter from the best scope type, then orders and indents the matches
        // by the "000" option list.
        String iModuleId;

        //取网址中的模块信息号
        iModuleId= request.getParameter("modul_id");
        //若取不到modul_id则使用_control_modul_id
        if(iModuleId==null)
            iModuleId = request.getParameter("_control_modul_id");

          //登陆时放入session中的权限组信息
        String []userQxz = (String[])request.getSession().getAttribute("userQxz");
        UserLogin userInfo = new UserLogin();

        //取出session中的登陆用户信息
        userInfo.fillFromRow((String[]) request.getSession().getAttribute("userInfo"));
        //只有登陆后才可以使用，若未登陆则返回null
        if(WebUtil.isBlank(userInfo.userId) ) return null;

        String fltQueryValue="";
        // checkPermission is not called, so the cache must already hold the user's roles.
        SelectionParams cacheInfo = findBestQxz(userQxz,iModuleId);
        switch(cacheInfo.type){ //根据当前用户的权限等级差别进行权限过滤
            case 0://个人
            {
                   // Types 0 and 1 both limit the list to the department id equal to userName.
                   fltQueryValue="id ='"+escapeSql(userInfo.userName)+"'";
            }
            break;
            case 1:{//科/室
                fltQueryValue="id ='"+escapeSql(userInfo.userName)+"'";
            }
            break;
            case 2:{//部门
                // Type 2 without configured values or mode yields null instead of a list.
                if(cacheInfo.values==null || cacheInfo.values.length==0||WebUtil.isBlank(cacheInfo.mode)) return null;
                for(int i=0; i<cacheInfo.values.length;i++){
                    if(cacheInfo.mode.equalsIgnoreCase("0")){//精确判断
                        fltQueryValue=fltQueryValue+" or id ='"+escapeSql(cacheInfo.values[i])+"'";
                    }else{//包含判断
                        fltQueryValue=fltQueryValue+" or id like'"+escapeSql(cacheInfo.values[i])+"%'";
                    }
                }
                // Drops the leading " or" from the first term.
                fltQueryValue=fltQueryValue.substring(3);
            }
            break;
            case 3:{//院所
                fltQueryValue=" id like '"+escapeSql(userInfo.userName)+"%'";
            }
            break;
            case 4: {//全所
                fltQueryValue=" 1=1 ";
            }
            break;
        }
        String sql="select id,name from xt_bm where ("+fltQueryValue+") and  enabled = '1' order by id";
        String[] deptStrs = SqlQuery.queryRows(sql);
        if (deptStrs == null || deptStrs.length < 1)  return deptStrs;

        String separator="\r\n";
        String previous="";
        // Walks the option list in its own order, keeping ids returned by the query, so the output
        // follows that order and not the SQL ordering.
        String[] depts = OptionService.getOptions("000");
        for(int i=0;i<(depts.length/2);i++){
            for(int j=0;j<deptStrs.length/2;j++){
            if(depts[i*2].equalsIgnoreCase(deptStrs[j*2])){
                // Each kept entry adds the id, then the name indented by id length/3 - 1 levels;
                // e.g. a 6-character id gets one level.
                previous=previous+depts[i*2]+separator+WebUtil.treeIndentHtml(depts[i*2].length()/3-1)+depts[i*2+1]+separator;
                break;
            }
            }
        }
        // Splitting on the separator restores the flat {id, label, ...} layout.
        String[]rets=WebUtil.splitTrimmed(previous, separator);
        return rets;
    }
    /*
    *判断权限组是否具有指定模块的权限.
    */
    public static boolean checkPermission(String []userQxz,String iModuleId)throws Exception{

        // When the flag is not "1", every role is reloaded from the database on each call.
        if (!BillSettings.enabledFlag.equalsIgnoreCase("1")) { //不启用缓存时每次重新加载权限
            for(int i=0;i<userQxz.length;i++){
                loadRolePermissions(userQxz[i]);
            }
        }else{
            //启用缓存时只加载尚未缓存的权限组
            for(int i=0;i<userQxz.length;i++){
                // In cached mode, a role is loaded only when it carries no loaded marker and has
                // no entry for this module.
                if(WebUtil.isBlank((String)loadedRoles.getIgnoreCase(userQxz[i].trim())) &&permCache.getIgnoreCase(userQxz[i].trim()+iModuleId.trim())==null)
                loadRolePermissions(userQxz[i]);
            }
        }

        //取当前菜单项
        MenuItem menuItem = ModuleCache.getModule(iModuleId);
        // A module unknown to ModuleCache is refused even when a role entry exists.
        if(menuItem==null)	return false;
        String willLoginOrLogined = menuItem.loginTime;

        String iconCodeTrue = "0";
        if (menuItem.iconCode.equalsIgnoreCase("0")|| menuItem.iconCode.equalsIgnoreCase("1") ) {
            iconCodeTrue = "1";
        }
        // Rejects a blank first role, a blank module id, or the iconCode/loginTime combination.
        if (WebUtil.isBlank(userQxz[0])  || WebUtil.isBlank(iModuleId) || (iconCodeTrue.equalsIgnoreCase("1") && willLoginOrLogined.equalsIgnoreCase("0")) ) return false;

        //进行前提模块的权限检查
        String menuListModule = ModuleCache.getListModulName(iModuleId);
        if (!WebUtil.isBlank(menuListModule)) {//存在前提模块时须同时具有其权限
            // The prerequisite module goes through the same check recursively, so both modules
            // must be granted.
            boolean bhane=checkPermission(userQxz,menuListModule);
            if (!bhane) return false;
        }

        for(int i=0;i<userQxz.length;i++){
            // Any single role with an entry for the module grants access.
            if (permCache.getIgnoreCase(userQxz[i].trim() + iModuleId.trim()) != null) return true;
        }

        return false;
    }

    public  static void checkEncryptionKey(String encryptionCodes) throws Exception {
        // An odd parsed value throws; e.g. 3 fails and 4 passes.
        int encryptionCodeLen = WebUtil.parseIntSafe( encryptionCodes );

        if(encryptionCodeLen%2==1) throw new RuntimeException("您的加密狗不正确,请检查加密狗!");
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //权限缓存加载
    /////////////////////////////////////////////////////////////////////////////////////////////

    /*
    @param qxzcode 权限组代码
    */
    private static synchronized void loadRolePermissions(String qxzcode) throws Exception,SQLException{
       // Synchronized on the class like clearCache, so loading and clearing do not interleave.
       if(WebUtil.isBlank(qxzcode))	return;

       SelectionParams cacheInfo = null;
       String [] rows;

       // Each row yields five columns: role id, module id, then the three values handed to
       // SelectionParams.load.
       String whereclause="select qxz_id,modul_id,data_qx,data_tdbmsqx,data_tdbmqxlx from xt_qxz_qx where qxz_id = '"+escapeSql(qxzcode)+"'";
       String orderby="order by qxz_id,modul_id";
       rows=SqlQuery.queryRows(whereclause+"  "+orderby);

       String [] temps = new String[3]; //一行的权限参数
       // Rows come back flat, five entries per record, so the loop runs rows.length/5 times.
       for(int i=0;i<rows.length/5;i++){  //每行5列
           temps[0]=rows[i*5+2];
           temps[1]=rows[i*5+3];
           temps[2]=rows[i*5+4];
           cacheInfo =new SelectionParams();
           cacheInfo.load(temps);
           //key = qxz_id + modul_id
           String ky=rows[i*5].trim()+rows[i*5+1].trim();
           permCache.putIgnoreCase(ky,cacheInfo);
       }
       // Marked even when no rows were found, so in cached mode the role is not queried again
       // until clearCache.
       loadedRoles.putIgnoreCase( qxzcode,qxzcode);

       return;
     }
}
