/*
 * Describes a module menu entry loaded from a database row. It carries its icon pair from
 * ModuleTypeCache and a query-parameter string that callers build with appendParam. render turns
 * the entry into an HTML anchor, taking the label, icon choice and window mode as arguments rather
 * than from its own fields.
 */
package com.lf.lfbase.common;

import java.sql.SQLException;
import com.lf.lfbase.util.WebUtil;

final public class MenuItem {
    // 菜单ID
    public String    moduleId;
    // 名称
    public String    title;
    // Onclick事件
    public String    onclickAction;
    // 链接地址
    public String    hrefUrl;
    // 上级菜单
    public String    parentId;
    // 菜单类型
    public String    menuName;
    // 图标代号
    public String    iconCode;
    // 菜单索引值
    public String    sortIndex;
    // 扩展参数
    public String    extraParams;
    // 更新时间
    public String    loginTime;
    // 是否新窗口
    public String    openMode;
    // 图标
    public IconPair  icons;

    public MenuItem() {
    }

    // 从数据库记录中生成
    public final void load(String[] fields) throws Exception, SQLException {
        String loginTime = ModuleCache.getVersion();
        // Every column index below is shifted by this parsed setting; within the shifted range,
        // columns 2, 5, 6, 11 and 13 are not read.
        int offset = WebUtil.parseIntSafe(BillSettings.zeroCountZ);
        if (fields.length < 14)
            return;
        moduleId        = fields[ 0 + offset ];
        title           = fields[ 1 + offset ];
        onclickAction   = fields[ 3 + offset ];
        hrefUrl         = fields[ 4 + offset ];
        parentId        = fields[ 7 + offset ];
        menuName        = fields[ 8 + offset ];
        iconCode        = fields[ 9 + offset ];
        sortIndex       = fields[ 10 + offset ];
        openMode        = fields[ 12 + offset ];
        this.loginTime  = loginTime;
        // extraParams is reset on each load, so appendParam calls must come after load to survive.
        this.extraParams = "";
        this.icons = ModuleTypeCache.get(iconCode);
    }

    // 查询字段扩展参数
    public final void appendParam(String param) {
        // Blank parameters are skipped; others are joined with &, e.g. a=1 then b=2 gives a=1&b=2.
        if (WebUtil.isBlank(param)) return;
        if (!WebUtil.isBlank(extraParams))
            extraParams = extraParams + "&" + param;
        else
            extraParams = extraParams + param;
    }

    public final String render(String label, String iconCode, String openMode) throws Exception {
        String linkBody = "";
        String linkLabel = "";
        // Uses the iconCode argument, not the field; "1" and any value other than "0" read from
        // icons, which must then be non-null.
        if (iconCode.trim().equalsIgnoreCase("0")) {
            linkLabel = label;
        }
        else if (iconCode.trim().equalsIgnoreCase("1")) {
            linkLabel = "<img src ='" + icons.iconUrl + "' boder='0'>";
        }
        else {
            linkLabel = "<img src ='" + icons.altIconUrl + "' boder='0'>";
        }
        if (WebUtil.isBlank(hrefUrl)) {
            linkBody = "<a href='#'";
        } else {
            linkBody = "<a href='" + hrefUrl;
            // Unlike ListMenuAction, no check is made for an existing ? in hrefUrl before adding
            // modul_id.
            linkBody += "?modul_id=" + moduleId;
            if (! WebUtil.isBlank(extraParams)){
                linkBody += "&" + extraParams;
            }
            linkBody += "'";
        }
        if (!WebUtil.isBlank(onclickAction)) linkBody += "onclick='return " + onclickAction + "'";
        String html = "";
        if (WebUtil.isBlank(openMode) == false && openMode.trim().equalsIgnoreCase("1")) {
            html = linkBody + " target= _blank>" + linkLabel + "</a>";
        }
        else
        {
            html =  linkBody  + ">" + linkLabel + "</a>";
        }
        return html;
    }
}
