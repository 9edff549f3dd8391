package com.lf.lfbase.oa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.sql.SqlQuery;
import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

/** A task is signed for, worked on and completed. */
public class TaskServiceTest extends JobSupport {

    /**
     * The program has no page that creates oa_rw rows (the task bill module is not in the project), so the
     * test writes the one row it needs, with the columns the task pages read.
     */
    static void task(String id, String lrrq) throws Exception {
        SqlUpdater.executeUpdate("insert into oa_rw (id,rwlx,rwzt,rwnr,ywy_id,lrr,lrrq) values ('" + id
                + "','001','" + id + " subject','do it','admin','admin','" + lrrq + "')");
    }

    @Test
    public void signRecordComplete() throws Exception {
        task("oa-t1", "2020-01-01");
        String[] t = TaskService.getTask(request("id", "oa-t1"));
        assertEquals(23, t.length);
        assertEquals("oa-t1 subject", t[5]);

        TaskService.signTask(request("id", "oa-t1", "qssm", "on it"));
        TaskService.addTaskRecord(request("id", "oa-t1", "zxqk", "half done"));
        TaskService.addTaskRecord(request("id", "oa-t1", "zxqk", "almost"));
        TaskService.completeTask(request("id", "oa-t1", "wcsm", "done"));

        t = TaskService.getTask(request("id", "oa-t1"));
        String today = WebUtil.today();
        assertArrayEquals(new String[] { "admin", today, "on it", "admin", today, "done" }, Arrays.copyOfRange(t, 8, 14));
        assertArrayEquals(new String[] { "admin", "1" }, Arrays.copyOfRange(t, 21, 23));
        assertArrayEquals(new String[] { "admin", "almost", "admin", "half done" },
                SqlQuery.queryRows("select jlr,zxqk from oa_rw_sub where fid='oa-t1' and jlrq='" + today + "' order by zxqk"));
    }

    @Test
    public void unknownTaskIsRefused() throws Exception {
        try {
            TaskService.getTask(request("id", "oa-none"));
            fail();
        } catch (Exception e) {
            assertEquals("没有找到指定的任务！", e.getMessage());
        }
    }
}
