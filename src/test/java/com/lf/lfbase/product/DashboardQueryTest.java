/*
 * Checks DashboardQuery.loadDashboard, which returns four arrays: forum posts, alerts, tasks and
 * to-dos. The test first creates a post and two alerts through the forum and alert services, and
 * inserts two task rows directly. A second test empties the session's role list and expects the
 * call to be refused.
 */
package com.lf.lfbase.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.oa.AlertService;
import com.lf.lfbase.oa.ForumCategoryService;
import com.lf.lfbase.oa.ForumPostService;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;

/** The home page's forum posts, alerts, tasks and to-dos. */
public class DashboardQueryTest extends JobSupport {

    @Test
    public void dashboardShowsForumAlertsAndTasks() throws Exception {
        // The category is added only when cid '001' is absent, so a repeated run does not add
        // another.
        if (SqlQuery.queryRows("select cid from oa_forum_category where cid='001'").length == 0) {
            ForumCategoryService.addCategory(request("cid", "", "name", "oa-news"));
        }
        ForumPostService.addPost(request("cid", "001", "title", "oa-dash post", "content", "c", "ishtml", "0"));
        for (String text : new String[] { "oa-dash alert 1", "oa-dash alert 2" }) {
            AlertService.sendAlert(request("alert_type_dm", "001", "is_timer", "0", "alert_content", text, "fj", ""));
        }
        // a task made as TaskServiceTest does (no page creates one); another user's closed task stays out
        SqlUpdater.executeUpdate("insert into oa_rw (id,rwzt,ywy_id,lrr,lrrq) values ('oa-d1','oa-dash task','admin','admin','2999-01-01')");
        // This row sets gbr and has no ywy_id, so it must not appear among the tasks.
        SqlUpdater.executeUpdate("insert into oa_rw (id,rwzt,lrr,lrrq,gbr) values ('oa-d2','oa-closed','admin','2999-01-02','admin')");

        // The limit is passed as a string, and the last assertion allows at most five values for
        // each of 50 rows in the to-do list.
        String[][] d = DashboardQuery.loadDashboard(request(), "50");
        assertEquals(4, d.length);
        assertTrue(Arrays.asList(d[0]).contains("oa-dash post"));
        List<String> alerts = Arrays.asList(d[1]);
        assertTrue(alerts.contains("oa-dash alert 1") && alerts.contains("oa-dash alert 2"));
        // newest task first: id, subject, state, date
        assertEquals(Arrays.asList("oa-d1", "oa-dash task", "待签收", "2999-01-01"), Arrays.asList(d[2]).subList(0, 4));
        assertTrue(!Arrays.asList(d[2]).contains("oa-closed"));
        assertTrue(d[3].length <= 5 * 50);
    }

    @Test
    public void userWithoutRoleIsRefused() throws Exception {
        MockHttpServletRequest req = request();
        // An empty role array stands for a user with no post permissions.
        session.setAttribute("userQxz", new String[0]);
        try {
            DashboardQuery.loadDashboard(req, "5");
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("找不到该用户的所属岗位权限"));
        }
    }
}
