/*
 * Imports an organisation setup from an uploaded three-sheet .xls workbook: departments, users and
 * company details. importExcel first checks every sheet and gathers all problems into one message,
 * which it throws before any write. Only then does it build a single SQL script. The script
 * replaces company, department and user rows and deletes product, customer and supplier data. It
 * runs through SqlUpdater in one call, and then the OptionService cache is cleared. Department ids
 * come from the indentation of each name, and a name-to-id map filled while inserting departments
 * links each user to its department.
 */
package com.lf.lfbase.product;

import com.lf.lfbase.common.ExcelCellReader;
import com.lf.lfbase.common.FileUploadHelper;
import com.lf.lfbase.common.LowerCaseMap;
import com.lf.lfbase.common.OptionService;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.PinyinInitials;
import com.lf.lfbase.util.WebUtil;

import java.io.InputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * 将导入的sql放到这里
 */
public final class ExcelImporter {

    /**
     * Returns true when xt_bm has at least one row whose id is not '100', the root id that
     * importExcel gives the company row; a null or empty result from queryRows counts as none.
     */
    public static boolean hasDepartments() throws Exception {
        String sql = "select top 1 id from xt_bm where id <> '100'";
        String[] ids;
        if ((ids = SqlQuery.queryRows(sql)) == null || ids.length < 1) {
            return false;
        }
        return true;
    }

    // 转义SQL字符串中的单引号
    private static String escapeSql(String value) {
        // Doubles each single quote so the text can sit between quotes in a SQL literal, e.g.
        // O'Neil becomes O''Neil; null is returned unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Validation and import read the same row ranges: departments from row index 7 and users from
     * index 11, each ending at the first row whose first three cells are blank; the company row is
     * index 6. If any check fails it throws the gathered message, so nothing is written.
     */
    public static void importExcel(HttpServletRequest request) throws Exception {

        //解析上传请求
        Map items = FileUploadHelper.parseUploadForm(request);
        FileItem item;
        //得到上传的文件
        item = (FileItem) items.get("myfile");
        String fname = item.getName();
        int p;
        // Only looks for "xls" anywhere in the name, ignoring case; HSSFWorkbook below reads just
        // the binary .xls format.
        if (fname.toLowerCase().indexOf("xls") < 0) {
            throw new Exception("上传的文件不是EXCEL文件!");
        }
        //读取上传的EXCEL文件
        if (item.getSize() <= 0) return;
        InputStream myxls = item.getInputStream();
        POIFSFileSystem fs;
        //定义输入输出流
        fs = new POIFSFileSystem(myxls);
        HSSFSheet st = null;
        //构建一个POI的Excel对象
        HSSFWorkbook wb = new HSSFWorkbook(fs);
        // Exactly three sheets are required, and each sheet's title in cell A1 is checked below,
        // so the order departments, users, company is fixed.
        if (wb.getNumberOfSheets() != 3) {
            throw new Exception("模板的工作表数量应该是3个,请检查是否使用了正确的模板!");
        }
        st = wb.getSheetAt(0); //定义工作表
        HSSFSheet st2 = wb.getSheetAt(1); //定义工作表
        HSSFSheet st3 = wb.getSheetAt(2); //定义工作表

        String ss = ExcelCellReader.getCellText(st, 0, 0).trim();
        if (!ss.equalsIgnoreCase("部门信息")) {
            throw new Exception("模板的第一个工作表应该是部门信息,请检查是否使用了正确的模板!");
        }
        ss = ExcelCellReader.getCellText(st2, 0, 0).trim();
        if (!ss.equalsIgnoreCase("用户信息")) {
            throw new Exception("模板的第二个工作表应该是用户信息,请检查是否使用了正确的模板!");
        }
        ss = ExcelCellReader.getCellText(st3, 0, 0).trim();
        if (!ss.equalsIgnoreCase("公司信息")) {
            throw new Exception("模板的第三个工作表应该是公司信息,请检查是否使用了正确的模板!");
        }

        final String crlf = "\r\n";
        String sql;
        // Every validation problem is appended here, each ending in ";<br>" and CRLF for display
        // as HTML, so the user sees all errors at once.
        String errmsg = "";
        // 开费读取文件,判断文件的合法性
        //先读取部门信息,再读取用户信息
        // 读取部门信息
        int last = st.getLastRowNum() + 1; // 最后一行的序号
        int i = 7;
        //定义变量记录读取的所有的部门名称
        String deptNames = "";
        //记录读取的部门简称
        String shortNames = "";
        // 从第7行开始读取,如果读出的是空的那就退出
        String s;
        // Names and short names are appended to CRLF-joined strings that the duplicate checks
        // split into arrays. A row blank in its first three cells cuts last to that row, so the
        // import loop stops there as well; a blank name with other cells filled is an error
        // instead.
        for (i = 7; i < last; i++) {
            s = ExcelCellReader.readCellString(st, i, 0);
            deptNames += s.trim() + crlf;
            if (WebUtil.isBlank(s)) {
                if (WebUtil.isBlank(ExcelCellReader.getCellText(st, i, 1)) && WebUtil.isBlank(ExcelCellReader.getCellText(st, i, 2))) {
                    // 说明已经取完了.
                    last = i;
                    break;
                } else {
                    errmsg = errmsg + " 部门信息的第 " + Integer.toString(i + 1) + " 行的部门名称不允许为空" + ";<br> " + crlf;
                }
            }
            // 判断s的合法性,它靠空格个数来表示级别，空格个数必须为偶数
            p = WebUtil.spaceCount(s);
            // Leading spaces give the depth, two per level: 0 spaces is level 1, 2 spaces level 2,
            // so an odd count maps to no level.
            if (p % 2 != 0) {
                errmsg = errmsg + " 部门信息的第 " + Integer.toString(i + 1) + " 行的[" + s + "]前的为表示级别的空格数必须为偶数个" + ";<br> " + crlf;
            }
            // 取部门简称
            s = ExcelCellReader.readCellString(st, i, 1);
            shortNames += s.trim() + crlf;
            if (WebUtil.isBlank(s)) {
                errmsg = errmsg + " 部门信息的第 " + Integer.toString(i + 1) + " 行的“部门简称”为必录项，不能为空。" + ";<br> " + crlf;
            }
        }
        // 第一行的部门名称必须无空白字符
        if (WebUtil.spaceCount(ExcelCellReader.readCellString(st, 7, 0)) > 0) {
            // The first department row, index 7, has no earlier row to act as its parent, so it
            // must be top level.
            errmsg += " 部门信息的第 一 行的部门名称必须是第一级,不允许在前面加空格" + ";<br> " + crlf;
        }
        // 分析两个字符串是否有重复的值
        String[] ns = WebUtil.splitTrimmed(deptNames, crlf);
        String[] sns = WebUtil.splitTrimmed(shortNames, crlf);
        int k;
        // 分析部门是否重复
        if ((k = WebUtil.indexOfDuplicate(ns)) >= 0) {
            // Only the single entry at the index returned by indexOfDuplicate is named in the
            // message.
            errmsg = errmsg + " 部门信息中存在重复的名称: " + ns[k] + " 。部门名称不允许重复，请修改正确" + ";<br> " + crlf;
        }
        if ((k = WebUtil.indexOfDuplicate(sns)) >= 0) {
            errmsg = errmsg + " 部门信息中存在重复的简称: " + sns[k] + " 。部门简称不允许重复，请修改正确" + ";<br> " + crlf;
        }
        // last is still 7 when the loop broke on the first data row or the sheet ended before it,
        // meaning no department was read.
        if (last <= 7) {
            errmsg += " 请录入部门信息;<br> " + crlf;
        }
        // 读取用户信息
        int lastUser = st2.getLastRowNum() + 1; //最后一行的序号
        LowerCaseMap usermap = new LowerCaseMap();
        String s1;
        // Each user needs an account, a name and a department that matches a name from the first
        // sheet. A role other than "所有岗位权限" must exist by name in xt_qxz, unless it is exactly
        // "其他岗位".
        for (i = 11; i < lastUser; i++) {
            // 读第1列
            s = ExcelCellReader.getCellText(st2, i, 0);
            if (WebUtil.isBlank(s)) {
                if (WebUtil.isBlank(ExcelCellReader.getCellText(st2, i, 1)) && WebUtil.isBlank(ExcelCellReader.getCellText(st2, i, 2))) {
                    // 说明已经取完了.
                    lastUser = i;
                    break;
                } else {
                    errmsg = errmsg + " 用户信息的第 " + Integer.toString(i + 1) + " 行的用户登陆帐号不允许为空" + ";<br> " + crlf;
                }
            }
            //判断帐号是否重复
            if (usermap.containsKey(s)) {
                errmsg = errmsg + " 用户信息的第 " + Integer.toString(i + 1) + " 行的帐号重复了" + ";<br> " + crlf;
            }
            usermap.putIgnoreCase(s, s);
            // 读第2列
            s1 = ExcelCellReader.getCellText(st2, i, 1);
            if (WebUtil.isBlank(s1)) {
                errmsg = errmsg + " 用户信息的第 " + Integer.toString(i + 1) + " 行的姓名不允许为空" + ";<br> " + crlf;
            }
            //读第3列
            s1 = ExcelCellReader.getCellText(st2, i, 2).trim();
            if (WebUtil.isBlank(s1)) {
                errmsg = errmsg + " 用户信息的第 " + Integer.toString(i + 1) + " 行的部门名称不允许为空" + ";<br> " + crlf;
            }
            boolean temp = false;
            // Linear search over the department names read from the first sheet, ignoring case,
            // like the name-to-id map used when inserting users.
            for (int j = 0; j < ns.length; j++) {

                if (ns[j].equalsIgnoreCase(s1)) {
                    temp = true;
                    break;
                }
            }
            if (!temp) {
                errmsg = errmsg + " 用户信息的第 " + Integer.toString(i + 1) + " 行的部门名称在部门信息中没有定义" + ";<br> " + crlf;
            }
            //读第四列
            s1 = ExcelCellReader.getCellText(st2, i, 3).trim();
            if (!WebUtil.isBlank(s1) && !s1.equalsIgnoreCase("所有岗位权限")) {
                sql = "select id from xt_qxz where name = '" + escapeSql(s1) + "'";
                String[] qxzs;
                if ((qxzs = SqlQuery.queryRows(sql)) == null || qxzs.length < 1) {
                    if (!s1.equals("其他岗位")) {
                        errmsg = errmsg + " 用户信息的第 " + Integer.toString(i + 1) + " 行的岗位在你购买的产品中不存在,你可能没有购买相关的产品模块" + ";<br> " + crlf;
                    }
                }
            }
        }
        // 读取公司信息
        // 公司简称
        s = ExcelCellReader.getCellText(st3, 6, 0).trim();
        // The company row is fixed at row index 6; short and full name are required, while columns
        // 2 to 7 may be blank.
        if (WebUtil.isBlank(s)) {
            errmsg = errmsg + " 公司信息的公司简称不允许为空;<br> " + crlf;
        }
        //公司全称
        s = ExcelCellReader.getCellText(st3, 6, 1).trim();
        if (WebUtil.isBlank(s)) {
            errmsg = errmsg + " 公司信息的公司全称不允许为空;<br> " + crlf;
        }

        // Any gathered error stops the import here, before the SQL script is built or run.
        if (!WebUtil.isBlank(errmsg)) throw new Exception(errmsg);


        // 开始导入

        sql = "" + "delete xt_gs_da " + crlf; // 首先清空原来的公司信息
        // All writes go into one CRLF-separated script that runs at the end; after the old company
        // data is deleted, the company row always gets id '1'.
        sql += " insert xt_gs_da (id,gsjc,gsqc,gsdz,yzbm,lxdh,gscz,gswz,email)values('1','" + escapeSql(ExcelCellReader.getCellText(st3, 6, 0).trim()) + "'" +
                ",'" + escapeSql(ExcelCellReader.getCellText(st3, 6, 1).trim()) + "'" +
                ",'" + escapeSql(ExcelCellReader.getCellText(st3, 6, 2).trim()) + "'" +
                ",'" + escapeSql(ExcelCellReader.getCellText(st3, 6, 3).trim()) + "'" +
                ",'" + escapeSql(ExcelCellReader.getCellText(st3, 6, 4).trim()) + "'" +
                ",'" + escapeSql(ExcelCellReader.getCellText(st3, 6, 5).trim()) + "'" +
                ",'" + escapeSql(ExcelCellReader.getCellText(st3, 6, 6).trim()) + "'" +
                ",'" + escapeSql(ExcelCellReader.getCellText(st3, 6, 7).trim()) + "'" +
                ")" + crlf;
        sql += "delete xt_bm " + crlf;
        PinyinInitials py = new PinyinInitials();// 中文拼音转换类
        // The root department takes id '100', the id hasDepartments ignores, and uses the company
        // short name as both name and short name; autokeyword holds its pinyin initials.
        sql += "insert xt_bm (id,name,short_name,bm_dh,c1,enabled,code_order,autokeyword)values('100','" + escapeSql(ExcelCellReader.getCellText(st3, 6, 0).trim()) + "','" + escapeSql(ExcelCellReader.getCellText(st3, 6, 0).trim()) + "','','1','1','100','" + escapeSql(py.convertToInitials(ExcelCellReader.getCellText(st3, 6, 0).trim())) + "')" + crlf;
        sql += "update xt_option_code set code_value = '" + escapeSql(ExcelCellReader.getCellText(st3, 6, 0).trim()) + "' where id = '000001'" + crlf;

        // sqlh holds the running hierarchical code, three digits per level; it starts as "100" so
        // the first top-level department raises it to "101".
        String sqlh = "100";
        String htemp;
        // 定义hashtable用于保存部门名称和id的对应
        LowerCaseMap hs = new LowerCaseMap();

        // Excel行,列号都从0 开始
        for (i = 7; i < last; i++) {
            s = ExcelCellReader.readCellString(st, i, 0); //部门全称
            // p is the code length for this row's level: level 1 gives 3, level 2 gives 6, level 3
            // gives 9.
            p = (WebUtil.spaceCount(s) / 2 + 1) * 3;
            // A row more than one level deeper than the previous code has no parent, so the import
            // stops with this row's message; errmsg is empty here because validation already
            // passed.
            if (p > sqlh.length() + 3) {
                // 上级部门不存在
                errmsg = errmsg + " 部门信息的第 " + Integer.toString(i + 1) + " 行的上级部门不存在!" + ";<br> " + crlf;
                throw new Exception(errmsg);
            }
            // One level deeper appends "001"; the same or a shallower level below the top adds 1
            // to the last segment and drops any deeper ones; top level adds 1 to the first
            // segment. Trace: "101", then a level-2 row gives "101001"; another level-2 row parses
            // substring(2,6) "1001" to 1002 and rebuilds "10" + "1002" = "101002"; a following
            // level-1 row parses "101" and gives "102".
            if (p > sqlh.length()) {
                // 要增加一个子级
                sqlh += "001";
            } else if (p > 4) {
                // 在原来的子级上加1
                int k1 = WebUtil.parseIntSafe(sqlh.substring((p - 4), p)) + 1;
                htemp = Integer.toString(k1);
                sqlh = sqlh.substring(0, p - 4) + WebUtil.repeatChar('0', 4 - htemp.length()) + htemp;
            } else {
                int k1 = WebUtil.parseIntSafe(sqlh.substring(0, p)) + 1;
                sqlh = Integer.toString(k1);
            }

            // Stored ids are "100" plus sqlh, e.g. "100101" and "100101001"; code_order is the row
            // index times 10, so rows keep their sheet order.
            sql += "insert xt_bm (id,name,short_name,bm_dh,c1,enabled,code_order,autokeyword)values('100" + sqlh + "'" +
                    ",'" + escapeSql(ExcelCellReader.getCellText(st, i, 0).trim()) + "'" + // 部门全称替
                    ",'" + escapeSql(ExcelCellReader.getCellText(st, i, 1).trim()) + "'" +
                    ",'" + escapeSql(ExcelCellReader.getCellText(st, i, 2).trim()) + "'" +
                    ",'1','1'" +
                    ",'" + String.valueOf(i * 10) + "'" +
                    ",'" + escapeSql(py.convertToInitials(s)) + "'" +
                    ")" + crlf;
            //替换空格
            s = s.trim();
            // Maps the trimmed department name to its id, so the user loop can turn each user's
            // department column into bm_id.
            hs.putIgnoreCase(s, "100" + sqlh);
        }

        //处理用户信息
        sql += "delete  xt_yh where id <> 'admin'  " + crlf; //删除以前的用户
        // Users other than admin are removed first, then the role links whose user no longer
        // exists, so admin keeps its links.
        sql += "delete xt_yh_qxz where yh_id not in (select id from xt_yh) " + crlf; //删除用户权限组
        String depthid; // 部门id
        String psw;
        String yhid;
        String qxz;
        String sql1;
        String[] rs1;
        for (i = 11; i < lastUser; i++) {
            // The default password is the xt_preference row named "用户默认密码", or "111111" when that
            // query gives no row; the query runs again for each user row.
            sql1 = "select value from xt_preference where name = '用户默认密码'";
            s = "111111";
            if ((rs1 = SqlQuery.queryRows(sql1)) != null && rs1.length > 0) {
                s = rs1[0];
            }
            psw = s;
            // 得到部门名称对应的部门id
            s = ExcelCellReader.getCellText(st2, i, 2).trim();
            // The lookup finds an id because validation required the department column to match a
            // department name.
            depthid = (String) hs.getIgnoreCase(s);
            // yhid is the new user's id and is reused for role links: a single role row takes yhid
            // as its own id, while the all-roles case joins yhid with each xt_qxz id so the link
            // ids differ.
            yhid = WebUtil.generateSerialId();
            sql += "insert xt_yh (id,zhanghao,name,bm_id,password,enabled,autokeyword) values(" +
                    "'" + yhid + "'" + //用户id
                    ",'" + escapeSql(ExcelCellReader.getCellText(st2, i, 0)) + "'" + // 用户登陆帐号
                    ",'" + escapeSql(ExcelCellReader.getCellText(st2, i, 1)) + "'" + // 用户姓名
                    ",'" + depthid + "'" + // 用户部门
                    ",'" + escapeSql(psw) + "'" + // 用户密码
                    ",'1'" +
                    ",'" + escapeSql(py.convertToInitials(ExcelCellReader.getCellText(st2, i, 1) + ExcelCellReader.getCellText(st2, i, 2))) + "'" +
                    ")" + crlf;
            // 权限组的确定
            qxz = ExcelCellReader.getCellText(st2, i, 3).trim();
            if (qxz.equalsIgnoreCase("所有岗位权限")) {
                // 将所有的权限组都导入进去,将所有的id的group改成用户的id,型如用户id+岗位组id
                sql += "insert xt_yh_qxz ( id,yh_id,qxz_id )  select  '" + yhid + "' + id ,'" + yhid + "',id from xt_qxz where id not in ('admin','subadmin')" + crlf;
                continue;
            }
            // Any other role name is turned into an id through OptionService.lookupColumnValue
            // with "101"; a blank result leaves the user with no role row.
            qxz = OptionService.lookupColumnValue("101", qxz);
            if (WebUtil.isBlank(qxz)) continue;
            // 添加本用户的权限组
            sql += "insert xt_yh_qxz ( id,yh_id,qxz_id )values(" +
                    "'" + yhid + "'" +
                    ",'" + yhid + "'" +
                    ",'" + qxz + "'" +
                    ")" + crlf;
        } // 对用户信息的处理结束

        if (WebUtil.isBlank(sql)) {
            throw new Exception("没有可以导入的数据！");
        }


        // Also deletes the child options of the "产品类型", "客户类型" and "供应商类型" groups and every row of
        // the other listed tables, so an import resets that data too.
        sql += "delete jc_cksz " + crlf;
        sql += "delete xt_option_code where enabled = '1' and group_name='产品类型' and ischild ='1' " + crlf;
        sql += "delete  jc_chda  " + crlf;
        sql += "delete  jc_ckchdz " + crlf;
        sql += "delete kc_kcspz  " + crlf;
        sql += "delete xt_option_code where group_name='客户类型' and ischild ='1' " + crlf;
        sql += "delete kh_da  " + crlf;
        sql += "delete kh_lxr  " + crlf;
        sql += "delete sf_ysd " + crlf;
        sql += "delete xt_option_code where group_name='供应商类型' and ischild ='1' " + crlf;
        sql += "delete gys_da  " + crlf;
        sql += "delete gys_lxr  " + crlf;
        sql += "delete sf_yfd " + crlf;
        // The whole script goes to the database in one executeUpdate call; the option cache is
        // cleared afterwards so the updated company option and the removed type options are read
        // fresh.
        SqlUpdater.executeUpdate(sql);
        // 清空选项缓存
        OptionService.clearCache();
    }

}
