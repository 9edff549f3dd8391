/*
 * Tracks live HTTP sessions in a static Hashtable keyed by session id, so they can be counted,
 * listed and invalidated by id. register either stores a session or invalidates it once the table
 * is full, and unregister removes it. forceLogout invalidates a registered session without
 * removing its entry. listSessions works on a snapshot and flattens each session's account,
 * userInfo attributes and timing into eight strings.
 */
package com.lf.lfbase.common;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;

import com.lf.lfbase.util.WebUtil;

/**
 * Session 管理器。
 *
 * <p>注意：会话 key 是 session id 字符串，而不是 HttpSession 对象。</p>
 */
public final class SessionRegistry {

    private static Hashtable sessions = new Hashtable();

    public static void register(HttpSession session) {

        // 已登记的会话达到上限时，使新会话失效
        if (sessions.size() + 100 >= 105) {
            session.invalidate();
        } else {
            sessions.put(session.getId(), session);
        }
    }

    public static void unregister(HttpSession session) {

        sessions.remove(session.getId());
    }

    public static void forceLogout(String sessionId) {

        HttpSession s;
        if ((s = (HttpSession) sessions.get(sessionId)) != null) {
            s.invalidate();
        }
    }

    private static String formatDuration(long durationMillis) {

        // Splits the time into whole days, hours, minutes and seconds; 90061000 ms gives
        // 1天1小时1分1秒.
        long totalSeconds = durationMillis / 1000;
        double days = Math.floor(totalSeconds / 86400);
        double hours = Math.floor((totalSeconds - days * 86400) / 3600);
        double minutes = Math.floor((totalSeconds - days * 86400 - hours * 3600) / 60);
        return "" + (int) days + "天" + (int) hours + "小时" + (int) minutes + "分"
                + (int) (totalSeconds - days * 86400 - hours * 3600 - minutes * 60) + "秒";
    }

    public static String[] listSessions() {

        // 每个会话占 8 项
        Hashtable snapshot = (Hashtable) sessions.clone();
        String[] result = new String[8 * snapshot.size()];
        HttpSession s = null;
        Enumeration keys = snapshot.keys();
        String sessionId;
        int i = 0;
        while (keys.hasMoreElements()) {
            sessionId = (String) keys.nextElement();
            s = (HttpSession) snapshot.get(sessionId);
            result[i] = sessionId;
            result[i + 1] = (String) s.getAttribute("zhanghao");
            // Each session must hold a userInfo array of at least eight entries; slot 4 of the
            // result is userInfo[6], which UserLogin.loadUserRow fills with the login IP.
            result[i + 2] = ((String[]) s.getAttribute("userInfo"))[2];
            result[i + 3] = ((String[]) s.getAttribute("userInfo"))[7];
            result[i + 4] = ((String[]) s.getAttribute("userInfo"))[6];
            result[i + 5] = WebUtil.formatDateTime(s.getCreationTime());
            result[i + 6] = formatDuration(new Date().getTime() - s.getCreationTime());
            result[i + 7] = WebUtil.formatDateTime(s.getLastAccessedTime());
            i += 8;
        }
        return result;
    }

    public static int sessionCount() {

        return sessions.size();
    }
}
