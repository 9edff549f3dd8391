/*
 * Posts hand-built multipart requests to Serve.uploadFile and checks the stored file and its
 * xt_file_index row. upload copies the signed-in session into a session bound to WEB, whose
 * getRealPath("/") ends in a separator. A second upload that names the first file's id as
 * old_file_name sets that file back to status 0.
 */
package com.lf.lfbase.common;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.service.Serve;
import com.lf.lfbase.sql.SqlQuery;

/** File upload (a multipart form with file1 and old_file_name, as the upload page posts it). */
public class FileUploadJobTest extends JobSupport {
    /** A web root whose real path of "/" ends in a separator, as a servlet container gives it. */
    static final MockServletContext WEB = new MockServletContext("target/webroot", new FileSystemResourceLoader()) {
        @Override
        public String getRealPath(String path) {
            // Only "/" gets the extra separator, so the real path of the root ends in one and
            // other paths are unchanged.
            return super.getRealPath(path) + ("/".equals(path) ? File.separator : "");
        }
    };

    /**
     * Writes the multipart body by hand: a file1 part with the file name and content, then an
     * old_file_name field, then the closing boundary.
     */
    MockHttpServletRequest upload(String fileName, String content, String oldFile) throws Exception {
        String b = "----billboundary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String head = "--" + b + "\r\nContent-Disposition: form-data; name=\"file1\"; filename=\"" + fileName + "\"\r\n"
            + "Content-Type: text/plain\r\n\r\n";
        body.write(head.getBytes(StandardCharsets.UTF_8));
        body.write(content.getBytes(StandardCharsets.UTF_8));
        body.write(("\r\n--" + b + "\r\nContent-Disposition: form-data; name=\"old_file_name\"\r\n\r\n" + oldFile + "\r\n--" + b + "--\r\n")
            .getBytes(StandardCharsets.UTF_8));
        // The content type carries the boundary, and the parser needs it to split the body.
        MockHttpServletRequest request = new MockHttpServletRequest(CONTEXT, "POST", "/api/Serve/uploadFile") {
            @Override
            public String getContentType() { // set directly: setContentType needs spring-web's MediaType
                return "multipart/form-data; boundary=" + b;
            }
        };
        MockHttpSession web = new MockHttpSession(WEB); // the signed-in session, in a container-like context
        // Copies every attribute of the JobSupport session, so the upload runs as the same
        // signed-in user.
        for (String name : Collections.list(session.getAttributeNames())) {
            web.setAttribute(name, session.getAttribute(name));
        }
        request.setSession(web);
        request.setContent(body.toByteArray());
        return request;
    }

    @Test
    public void uploadStoresTheFileAndIndexesIt() throws Exception {
        new File(CONTEXT.getRealPath("/"), "upload").mkdirs();
        // The result holds the original title and the stored id, which keeps the extension. The
        // bytes are saved under upload/ with that id, and the index row starts at status 0.
        String[] first = Serve.uploadFile(upload("合同.txt", "第一版", ""));
        assertEquals("合同.txt", first[0]);
        assertTrue(first[1], first[1].endsWith(".txt"));
        assertEquals("第一版", new String(Files.readAllBytes(new File(CONTEXT.getRealPath("/"), "upload/" + first[1]).toPath()), StandardCharsets.UTF_8));
        assertArrayEquals(new String[] {"合同.txt", "0"}, SqlQuery.queryRows("select file_title,status from xt_file_index where id = '" + first[1] + "'"));

        // the bill that keeps the first file marks it in use (status 1); uploading its replacement frees it
        com.lf.lfbase.sql.SqlUpdater.executeUpdate("update xt_file_index set status = '1' where id = '" + first[1] + "'");
        // Naming the first id as old_file_name sets that file back to status 0 and gives the new
        // file a different id.
        String[] second = Serve.uploadFile(upload("合同2.txt", "第二版", first[1]));
        assertNotEquals(first[1], second[1]);
        assertEquals("0", SqlQuery.queryRows("select status from xt_file_index where id = '" + first[1] + "'")[0]);
        assertEquals("合同2.txt", SqlQuery.queryRows("select file_title from xt_file_index where id = '" + second[1] + "'")[0]);
    }

    @Test
    public void emptyFileIsNotIndexedAndPlainPostIsRefused() throws Exception {
        String before = SqlQuery.queryRows("select count(*) from xt_file_index")[0];
        // An empty file yields an empty array and adds no index row.
        assertEquals(0, Serve.uploadFile(upload("空.txt", "", "")).length);
        assertEquals(before, SqlQuery.queryRows("select count(*) from xt_file_index")[0]);
        try {
            // A request that is not multipart is refused with the message checked below.
            Serve.uploadFile(request("file1", "x"));
            fail("not multipart");
        } catch (Exception e) {
            assertEquals("不是文件上传请求", e.getMessage());
        }
    }
}
