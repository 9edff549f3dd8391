package com.lf.lfbase.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import com.lf.lfbase.JobSupport;

/** Job 1: sign-in and session. */
public class SignInTest extends JobSupport {

    @Test
    public void signInFillsTheSession() throws Exception {
        String[] user = (String[]) session.getAttribute("userInfo");
        assertEquals("admin", user[1]);
        assertEquals(Serve.getUserInfo("admin", "127.0.0.1")[3], user[3]);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        String msg = Serve.userVerify(request("zhanghao", "admin", "pwd", "wrong"), new MockHttpServletResponse());
        assertTrue(msg, msg.contains("密码"));
    }
}
