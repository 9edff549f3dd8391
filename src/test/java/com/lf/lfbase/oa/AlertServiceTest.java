/*
 * Tests the alert service on the oa_alert table. Alerts are sent for a chosen user, for the sender
 * alone when no receiver type is given, or for the whole department. Each alert is read, answered,
 * delayed or confirmed, and then deleted. Each step is checked through the row's state ("1"
 * unread, "0" read) and alert_time, through the reply or receipt alerts sent back to the sender,
 * and through getAlerts, which leaves out alerts not yet due.
 */
package com.lf.lfbase.oa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.sql.SqlQuery;

/** Alerts (short messages) between users. */
public class AlertServiceTest extends JobSupport {

    private String[] rows(String where) throws Exception {
        // Rows are flattened five values each and ordered by state descending, so unread alerts
        // come before the sender's read copy.
        return SqlQuery.queryRows("select receiver_title,receiver,state,sender,alert_content from oa_alert where " + where + " order by state desc");
    }

    @Test
    public void sentAlertIsReadRepliedAndDeleted() throws Exception {
        MockHttpServletRequest req = request("receiver_type", "5", "receiver_user", "admin", "alert_type_dm", "001",
                "is_timer", "0", "alert_content", "oa-alert 1", "fj", "");
        AlertService.sendAlert(req);
        // one message to the chosen user, unread, and the sender's own record, read
        String[] r = rows("alert_content like '%oa-alert 1'");
        // Ten values are two rows: the receiver's alert and the sender's own record.
        assertEquals(10, r.length);
        assertArrayEquals(new String[] { "指定人员", "admin", "1", "admin", "oa-alert 1" }, java.util.Arrays.copyOf(r, 5));
        assertEquals("本人的发送记录", r[5]);
        assertEquals("0", r[7]);
        // The sender's copy starts with the receiver list and ends with the original text.
        assertTrue(r[9], r[9].startsWith("** 接收人:[") && r[9].endsWith("oa-alert 1"));

        // The unread row is the receiver's alert.
        String id = SqlQuery.queryRows("select id from oa_alert where state='1' and alert_content='oa-alert 1'")[0];
        String[] due = AlertService.getAlerts(session);
        assertTrue(java.util.Arrays.asList(due).contains("oa-alert 1"));
        // Value 5 of the detail row is the alert content.
        assertEquals("oa-alert 1", AlertService.getAlertDetail(request("id", id))[5]);

        // reading it with a reply: read, and the sender gets the reply
        AlertService.handleAlertClick(request("id", id, "reply", "1", "reply_alert_content", "oa-reply", "sender", "admin"));
        // Value 2 is state, now read.
        assertEquals("0", rows("id='" + id + "'")[2]);
        assertArrayEquals(new String[] { "回复信息", "admin", "1", "admin", "oa-reply" }, rows("alert_content='oa-reply'"));

        AlertService.deleteAlert(request("id", id));
        assertEquals(0, rows("id='" + id + "'").length);
    }

    @Test
    public void timedAlertWaitsAndUnknownIdFindsNothing() throws Exception {
        // Date, hour and minute are joined into one alert time; a far-off date keeps the alert
        // from coming due.
        AlertService.sendAlert(request("alert_type_dm", "001", "is_timer", "1", "alert_date", "2999-01-01",
                "alert_time1", "08", "alert_time2", "30", "alert_content", "oa-alert later", "fj", ""));
        // no receiver_type: the sender himself, no copy
        assertArrayEquals(new String[] { "本人", "admin", "1", "admin", "oa-alert later" }, rows("alert_content like '%oa-alert later'"));
        assertEquals("2999-01-01 08:30:00", SqlQuery.queryRows("select alert_time from oa_alert where alert_content='oa-alert later'")[0]);
        assertTrue(!java.util.Arrays.asList(AlertService.getAlerts(session)).contains("oa-alert later"));
        // An unknown id gives an empty row, not an error.
        assertEquals(0, AlertService.getAlertDetail(request("id", "oa-no-such-id")).length);
        // own department: each enabled user with rights whose bm_id is the sender's (admin is in 100)
        AlertService.sendAlert(request("receiver_type", "3", "alert_type_dm", "001", "is_timer", "0", "alert_content", "oa-alert dept", "fj", ""));
        assertArrayEquals(new String[] { "本部门", "admin", "1", "admin", "oa-alert dept" }, rows("alert_content = 'oa-alert dept' and receiver='admin'"));
        // Receivers match the enabled users with rights in department 100, one alert each.
        assertArrayEquals(SqlQuery.queryRows("select id from view_xt_yh_have_qx where enabled='1' and bm_id='100' order by id"),
                SqlQuery.queryRows("select receiver from oa_alert where alert_content = 'oa-alert dept' order by receiver"));
    }

    @Test
    public void remindAgainAndReceipt() throws Exception {
        // Asking for a receipt sets receipt to 1 on the alert.
        AlertService.sendAlert(request("alert_type_dm", "001", "is_timer", "0", "alert_content", "oa-alert 2", "fj", "", "receipt", "1"));
        String id = SqlQuery.queryRows("select id from oa_alert where alert_content='oa-alert 2'")[0];
        // remind again later: unread, due at the new time
        AlertService.handleAlertClick(request("id", id, "clickType", "realert", "alert_date", "2999-02-03", "alert_time1", "09", "alert_time2", "15"));
        // Delaying makes the alert unread again, due at the new time, and clears the receipt flag.
        assertArrayEquals(new String[] { "1", "2999-02-03 09:15:00", "0" }, SqlQuery.queryRows("select state,alert_time,receipt from oa_alert where id='" + id + "'"));
        assertTrue(!java.util.Arrays.asList(AlertService.getAlerts(session)).contains("oa-alert 2"));
        // read with a receipt asked for: the sender is told it was received
        AlertService.handleAlertClick(request("id", id, "receipt", "1", "sender", "admin", "old_alert_content", "oa-alert 2"));
        assertEquals("0", rows("id='" + id + "'")[2]);
        String[] receipt = rows("receiver_title='回执信息' and alert_content like '%oa-alert 2'");
        // One receipt alert of five values goes back to the sender.
        assertEquals(5, receipt.length);
        assertTrue(receipt[4], receipt[4].startsWith("*****  确认已收到了如下信息："));
    }
}
