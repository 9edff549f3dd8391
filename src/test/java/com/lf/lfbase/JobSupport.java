package com.lf.lfbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Before;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

import com.lf.lfbase.service.Serve;
import com.lf.lfbase.sql.SqlQuery;

/** Base of the job tests: signs in as the seeded admin through Serve.userVerify, as a page does, and makes requests in that session. */
public abstract class JobSupport {
    protected static final MockServletContext CONTEXT = webRoot();
    protected MockHttpSession session;

    private static MockServletContext webRoot() {
        new File("target/webroot").mkdirs();
        return new MockServletContext("target/webroot", new FileSystemResourceLoader());
    }

    @Before
    public void signIn() throws Exception {
        session = new MockHttpSession(CONTEXT);
        Serve.userVerify(request("zhanghao", "admin", "pwd", "admin"), new MockHttpServletResponse());
        assertEquals("true", session.getAttribute("login"));
    }

    /** A request in the signed-in session with the given parameters (name, value, name, value ...). */
    protected MockHttpServletRequest request(String... params) {
        MockHttpServletRequest request = new MockHttpServletRequest(CONTEXT);
        request.setSession(session);
        for (int i = 0; i + 1 < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
        }
        return request;
    }

    /** The first value the query returns, or null. */
    protected static String one(String sql) throws Exception {
        String[] r = SqlQuery.queryRows(sql);
        return r.length == 0 ? null : r[0];
    }

    /** The message of the exception the call throws; fails when it throws none. */
    protected static String error(Call call) {
        try {
            call.run();
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("no error");
        return null;
    }

    protected interface Call {
        void run() throws Exception;
    }
}
