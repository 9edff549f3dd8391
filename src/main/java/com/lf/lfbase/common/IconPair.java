package com.lf.lfbase.common;

/**
 * 模块类型的图标：xt_modul_type 的一行
 * (id, name, sfksq, sfkgcd, link_small_icon, link_big_icon, code_order)
 */
public final class IconPair {
    // 小图标
    public String iconUrl = "";
    // 大图标
    public String altIconUrl = "";

    // 从数据库记录中生成
    public final void parse(String[] fields) {
        iconUrl = fields[4] == null ? "" : fields[4].trim();
        altIconUrl = fields[5] == null ? "" : fields[5].trim();
    }
}
