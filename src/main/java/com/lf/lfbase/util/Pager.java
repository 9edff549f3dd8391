/*
 * Builds an HTML bar of first, previous, next and last links for a paged listing. renderPager
 * derives the page count, puts sum_count into the request's query string, then rewrites start_page
 * for each link via setQueryParam and escapes each URL with escapeHtml. Callers set the public
 * fields before calling renderPager; extraArgs and pageStyle are not read here.
 */
package com.lf.lfbase.util;

import javax.servlet.http.HttpServletRequest;

public final class Pager {
    public int pageSize = 20; // 每页的记录数
    public int pageMultiplier = 1; // 每页记录数的倍数
    public int currentPage = 1; // 当前页数
    public int totalCount = 0; // 记录总数
    public Object[] extraArgs = null; // 扩展参数
    public int pageStyle = 1; // 分页样式

    public final String renderPager(HttpServletRequest request) throws Exception {
        int pageCount; // 总页数
        String paramList, newParamList, prefix = "";
        StringBuffer pageInfo;

        // With totalCount 45, pageSize 20 and pageMultiplier 1, ceil(45 / 20) gives 3 pages; a
        // totalCount of 0 gives 0 pages.
        pageCount = (int) Math.ceil((double) totalCount / (double) (pageSize * pageMultiplier));
        paramList = request.getQueryString();
        // sum_count is set once on the base string, so every link built from paramList below
        // carries it.
        paramList = setQueryParam(paramList, "sum_count", String.valueOf(totalCount));
        prefix = request.getRequestURI() + "?";
        pageInfo = new StringBuffer();
        // With zero or one page nothing is appended, and the method returns an empty string.
        if (pageCount > 1) {
            pageInfo.append("<div class='turntopage'>");
            // On the first page the first and previous labels are plain text with no link; the
            // last-page branch does the same for next and last.
            if (currentPage == 1) {
                pageInfo.append(" 首页 上一页 ");
                newParamList = setQueryParam(paramList, "start_page", String.valueOf(currentPage + 1));
                pageInfo.append("<a href='" + escapeHtml(prefix + newParamList) + "' class='turntopage'>下一页</a> ");
                newParamList = setQueryParam(paramList, "start_page", String.valueOf(pageCount));
                pageInfo.append("<a href='" + escapeHtml(prefix + newParamList) + "'>尾页</a> ");
            } else if (currentPage == pageCount) {
                newParamList = setQueryParam(paramList, "start_page", "1");
                pageInfo.append("<a href='" + escapeHtml(prefix + newParamList) + "'>首页</a>  ");
                newParamList = setQueryParam(paramList, "start_page", String.valueOf(currentPage - 1));
                pageInfo.append("<a href='" + escapeHtml(prefix + newParamList) + "'>上一页</a> 下一页 尾页 ");
            } else {
                newParamList = setQueryParam(paramList, "start_page", "1");
                pageInfo.append("<a href='" + escapeHtml(prefix + newParamList) + "'>首页</a>  ");
                newParamList = setQueryParam(paramList, "start_page", String.valueOf(currentPage - 1));
                pageInfo.append("<a href='" + escapeHtml(prefix + newParamList) + "'>上一页</a> ");
                newParamList = setQueryParam(paramList, "start_page", String.valueOf(currentPage + 1));
                pageInfo.append("<a href='" + escapeHtml(prefix + newParamList) + "'>下一页</a> ");
                newParamList = setQueryParam(paramList, "start_page", String.valueOf(pageCount));
                pageInfo.append("<a href='" + escapeHtml(prefix + newParamList) + "'>尾页</a> ");
            }
            pageInfo.append(" 总共").append(String.valueOf(currentPage));
            pageInfo.append("/").append(String.valueOf(pageCount)).append("页").append("</div>");
        }
        return pageInfo.toString();
    }

    /**
     * 设置指定 name 参数的值，并移除 userSelectOrder 参数
     */
    private static String setQueryParam(String paramList, String name, String value) {
        int idx1 = 0, idx2 = 0, idx3 = 0;

        // A missing or empty query yields just the single pair, with no leading '&'.
        if ((paramList == null) || (paramList.length() == 0)) {
            return name + "=" + value;
        }

        // When the name already exists, its value is replaced up to the next '&' or the end. For
        // example, "a=1&start_page=2&b=3" with value 3 becomes "a=1&start_page=3&b=3".
        idx1 = paramList.indexOf(name + "=");
        if (idx1 < 0) {
            paramList += "&" + name + "=" + value;
        } else {
            idx2 = paramList.indexOf("&", idx1);
            if (idx2 < 0) {
                paramList = paramList.substring(0, idx1) + name + "=" + value;
            } else {
                paramList = paramList.substring(0, idx1) + name + "=" + value + paramList.substring(idx2);
            }
        }
        // The userSelectOrder pair is cut from its name up to, but not including, the next '&'.
        idx2 = paramList.indexOf("userSelectOrder=");
        if (idx2 >= 0) {
            idx3 = paramList.indexOf("&", idx2);
            if (idx3 >= 0) {
                paramList = paramList.substring(0, idx2) + paramList.substring(idx3);
            } else {
                paramList = paramList.substring(0, idx2);
            }
        }
        return paramList;
    }

    /**
     * 转义 HTML 属性值中的特殊字符
     */
    private static String escapeHtml(String value) {
        // '&' is replaced first so the entities added by the later replacements are not escaped a
        // second time.
        return value.replace("&", "&amp;").replace("'", "&#39;").replace("\"", "&quot;")
                .replace("<", "&lt;").replace(">", "&gt;");
    }
}
