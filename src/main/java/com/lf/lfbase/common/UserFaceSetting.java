/*
 * Reads one user's display settings for a list from xt_list_filter_scheme_user_face. Each
 * four-column row becomes a UserFaceSetting holding the scheme id, display place, hidden flag and
 * integer row index. A blank user or list id returns an empty list without querying.
 */
package com.lf.lfbase.common;

import java.util.ArrayList;

import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.util.WebUtil;

public final class UserFaceSetting {
    /**
     * The constructor is private, so only listForUser creates instances. The row index goes
     * through parseIntSafe.
     */
    private UserFaceSetting(String pSchemeId, String pDisplayPlace, String pHidden, String pRowIndex) {
        this.schemeId = pSchemeId;
        this.displayPlace = pDisplayPlace;
        this.hidden = pHidden;
        this.rowIndex = WebUtil.parseIntSafe(pRowIndex);
    }

    /**
     * 展现方案Id。
     */
    public String schemeId;

    /**
     * 展现位置。
     */
    public String displayPlace;

    /**
     * 是否隐藏。
     */
    public String hidden;

    /**
     * 行号。
     */
    public int rowIndex;

    /**
     * 根据用户ID和列表ID获取当前用户展现设置。
     * 
     * @param pUserId 用户ID
     * @param pListId 列表ID
     * @return 展现设置数组
     * @throws Exception 处理失败时抛出异常
     */
    public static ArrayList listForUser(String pUserId, String pListId) throws Exception {
        ArrayList lRet = new ArrayList();

        if (WebUtil.isBlank(pUserId) || WebUtil.isBlank(pListId)) {
            return lRet;
        }

        String lSql = "select  xt_list_filter_scheme_id,display_place,is_hidden,row_index  from ";
        // Single quotes in both ids are doubled before the values are placed inside the quoted
        // literals. The query has no order by, so settings come back in whatever order the
        // database returns them.
        lSql += " xt_list_filter_scheme_user_face where yh_id = '" + pUserId.replace("'", "''")
                + "' and list_id = '" + pListId.replace("'", "''") + "' ";

        String[] lArr = null;
        lArr = SqlQuery.queryRows(lSql);
        // A null result gives an empty list. Otherwise the flat array holds 4 values per row, so 8
        // values give 2 settings.
        if (lArr == null) {
            return lRet;
        }

        UserFaceSetting lItem;
        for (int i = 0; i < lArr.length / 4; i++) {
            lItem =
                    new UserFaceSetting(
                            lArr[i * 4], lArr[i * 4 + 1], lArr[i * 4 + 2],
                            lArr[i * 4 + 3]);
            lRet.add(lItem);
        }

        return lRet;
    }
}
