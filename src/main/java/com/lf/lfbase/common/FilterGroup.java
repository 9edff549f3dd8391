/*
 * Holds one warning level's colour scheme, built from the six columns of a level row.
 */
package com.lf.lfbase.common;

/**
 * 警示级别的着色方案（xt_warn_level_define 一行：code,name,image,backgroud_color,word_color,link_color），
 * 用于给预警记录和筛选方案着色
 */
public final class FilterGroup {
    /** 级别代码 */
    public String code;
    /** 级别名称 */
    public String name;
    /** 图标 */
    public String image;
    /** 背景色 */
    public String bgColor;
    /** 文字颜色 */
    public String fontColor;
    /** 链接颜色 */
    public String linkColor;
    /** 方案的标示颜色，即背景色 */
    public String color;

    public FilterGroup(String code, String name, String image, String bgColor, String fontColor, String linkColor) {
        this.code = code;
        this.name = name;
        this.image = image;
        this.bgColor = bgColor;
        this.fontColor = fontColor;
        this.linkColor = linkColor;
        // The scheme colour starts equal to the background colour.
        this.color = bgColor;
    }

    /**
     * Rebuilds from the six constructor values, so a changed color is not carried over; the copy's
     * color is reset to bgColor.
     */
    public final FilterGroup copy() {
        return new FilterGroup(this.code, this.name, this.image, this.bgColor, this.fontColor, this.linkColor);
    }
}
