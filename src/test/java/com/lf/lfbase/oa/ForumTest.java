/*
 * Tests forum categories and posts through ForumCategoryService and ForumPostService. The new
 * category id is read from the session attribute openId after each add, and child ids add a
 * three-digit segment to the parent's. It also covers moving a parent's posts to its first child,
 * leaf flags, tree scripts, paged thread lists, updates and deletes. A second test logs in as an
 * account whose name has an apostrophe and runs the same steps; a third checks the messages for
 * unknown or missing categories.
 */
package com.lf.lfbase.oa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.service.Serve;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.Pager;

/** Forum categories and posts. */
public class ForumTest extends JobSupport {

    private static List<Object> page(Pager p) {
        // The pager's extraArgs hold the page's rows flattened into one array.
        return Arrays.asList(p.extraArgs);
    }

    @Test
    public void categoriesAndPosts() throws Exception {
        // An empty cid makes a top-level category; its new id is left in the session as openId.
        ForumCategoryService.addCategory(request("cid", "", "name", "oa-top"));
        String top = (String) session.getAttribute("openId");
        ForumPostService.addPost(request("cid", top, "title", "oa-first", "content", "abc", "ishtml", "0"));
        ForumCategoryService.addCategory(request("cid", top, "name", "oa-child"));
        String child = (String) session.getAttribute("openId");
        // The first child of top gets top's id plus "001".
        assertEquals(top + "001", child);
        // the first child takes over its parent's posts, and the parent is no longer a leaf
        assertEquals(child, SqlQuery.queryRows("select cid from oa_forum_paste where title='oa-first'")[0]);
        // Value 7 of the category row is the leaf flag, "0" once the category has a child.
        assertEquals("0", ForumCategoryService.getCategory(request("cid", top))[7]);
        // The full tree nests the child under the parent's folder variable.
        assertTrue(ForumCategoryService.getTree().contains("aux" + child + "=insFld(aux" + top + ",gFld('oa-child'"));
        // When rendered from top, the child sits at the root of foldersTree and links to its title
        // list.
        assertTrue(ForumCategoryService.renderTree(request("cid", top, "cname", "oa-top"))
                .contains("aux" + child + "=insFld(foldersTree,gFld('oa-child','lt_titlelist.jsp?cid=" + child + "'"));

        ForumPostService.addPost(request("cid", child, "title", "oa-second", "content", "defg", "ishtml", "0"));
        String first = SqlQuery.queryRows("select id from oa_forum_paste where title='oa-first'")[0];
        // father makes this a reply to the first post, not a new thread.
        ForumPostService.addPost(request("cid", child, "title", "oa-re", "content", "r", "father", first, "ishtml", "0"));

        // two threads (row: number, id, title, author, time, clicks, replies, last reply, bytes, ip); the first has one reply
        Pager list = ForumPostService.listPosts(request("cid", child), "10");
        // The count is of threads, so the reply is not counted.
        assertEquals(2, list.totalCount);
        List<Object> rows = page(list);
        // Two threads of ten values each give 20.
        assertEquals(20, rows.size());
        // Values are found by their offset from the title, which works wherever the thread falls
        // on the page.
        int at = rows.indexOf("oa-first");
        // The time is taken from the row itself; clicks are 0 and replies 1.
        assertEquals(Arrays.asList("oa-first", "admin", rows.get(at + 2), "0", "1"), rows.subList(at, at + 5));
        // Six after the title is the byte count: "abc" is 3 bytes.
        assertEquals("3", rows.get(at + 6));
        assertEquals("0", rows.get(rows.indexOf("oa-second") + 4));

        Pager thread = ForumPostService.viewPost(request("id", first), "10");
        // The thread view holds the post and its reply.
        assertEquals(2, thread.totalCount);
        assertTrue(page(thread).contains("oa-re"));
        assertEquals("1", ForumPostService.getPost(request("id", first))[5]);

        ForumPostService.updatePost(request("id", first, "title", "oa-first*", "content", "x"));
        assertEquals("oa-first*", ForumPostService.getPost(request("id", first))[2]);
        ForumPostService.deletePost(first, request());
        // A deleted post gives an empty row.
        assertEquals(0, ForumPostService.getPost(request("id", first)).length);

        // departments repeats, and the values are stored as one string wrapped in commas:
        // ",100,101,".
        ForumCategoryService.updateCategory(request("cid", child, "name", "oa-child2", "item_order", "5", "state", "1",
                "is_qx", "1", "departments", "100", "departments", "101"));
        String[] c = ForumCategoryService.getCategory(request("cid", child));
        assertEquals("oa-child2", c[3]);
        assertEquals(",100,101,", c[15]);

        ForumCategoryService.deleteCategory(request("cid", child));
        // Deleting the only child makes top a leaf again and removes the child's posts.
        assertEquals("1", ForumCategoryService.getCategory(request("cid", top))[7]);
        assertEquals(0, SqlQuery.queryRows("select id from oa_forum_paste where cid='" + child + "'").length);
        ForumCategoryService.deleteCategory(request("cid", top));
    }

    @Test
    public void anAccountWithAnApostropheManagesItsCategoryAndPosts() throws Exception {
        // The account name is bound as a parameter so the apostrophe needs no escaping; the second
        // statement takes no parameters.
        SqlUpdater.executeUpdates(new String[] {"insert into xt_yh (id, zhanghao, name, bm_id, enabled, password) values ('oa_apos', ?, 'oa', '100', '1', 'pw')",
            "insert into xt_yh_qxz (id, yh_id, qxz_id) values ('oa_apos_admin', 'oa_apos', 'admin')"}, new Object[][] {{"oa_o'k"}, null});
        try {
            // A fresh session, so the login below sets up this account rather than the one the
            // test started with.
            session = new MockHttpSession(CONTEXT);
            // An empty string back from userVerify means the login worked.
            assertEquals("", Serve.userVerify(request("zhanghao", "oa_o'k", "pwd", "pw"), new MockHttpServletResponse()));
            ForumCategoryService.addCategory(request("cid", "", "name", "oa-apos"));
            String cid = (String) session.getAttribute("openId");
            // Value 9 of the category row holds the creating account.
            assertEquals("oa_o'k", ForumCategoryService.getCategory(request("cid", cid))[9]);
            ForumPostService.addPost(request("cid", cid, "title", "oa-apos", "content", "a", "ishtml", "0"));
            String id = SqlQuery.queryRows("select id from oa_forum_paste where title='oa-apos'")[0];
            // Value 4 of the post row holds the author account.
            assertEquals("oa_o'k", ForumPostService.getPost(request("id", id))[4]);
            ForumPostService.updatePost(request("id", id, "title", "oa-apos*", "content", "b"));
            assertEquals("oa-apos*", ForumPostService.getPost(request("id", id))[2]);
            ForumPostService.deletePost(id, request());
            assertEquals(0, ForumPostService.getPost(request("id", id)).length);
            ForumCategoryService.deleteCategory(request("cid", cid));
        } finally {
            // Runs even when an assertion fails, so the test account does not stay in xt_yh.
            SqlUpdater.executeScript(new String[] {"delete from xt_yh_qxz where id = 'oa_apos_admin'", "delete from xt_yh where id = 'oa_apos'"});
        }
    }

    @Test
    public void unknownOrMissingCategoryIsRefused() throws Exception {
        // An unknown cid fails with the message about a missing node.
        assertEquals("不能装载栏目节点,该节点在数据库中不存在！",
                error(() -> ForumCategoryService.getCategory(request("cid", "oa-none"))));
        // Adding without any cid is refused, unlike an empty cid, which makes a top-level
        // category.
        assertEquals("创建栏目错误，传入的栏目cid参数不正确！", error(() -> ForumCategoryService.addCategory(request("name", "x"))));
    }
}
