/*
 * Parses a multipart HTTP request with Commons FileUpload and returns a LowerCaseMap from each
 * part's field name to its FileItem, covering form fields as well as uploaded files. A request
 * that is not multipart is rejected with an exception before any parsing.
 */
package com.lf.lfbase.util;

import com.lf.lfbase.common.LowerCaseMap;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;

public final class UploadRequestParser {
    public static Map parseUpload(HttpServletRequest request) throws Exception {

        LowerCaseMap map = new LowerCaseMap();

        DiskFileUpload fu = new DiskFileUpload();

        if (!FileUpload.isMultipartContent(request))
            throw new Exception("不是文件上传请求");

        // parseRequest consumes the request body, so the request stream cannot be read again
        // afterwards.
        List fileItems = fu.parseRequest(request);

        Iterator iter = fileItems.iterator();
        // 依次处理每个上传的文件
        while (iter.hasNext()) {

            FileItem item = (FileItem) iter.next();

            map.putIgnoreCase(item.getFieldName(), item);

        }

        return map;
    }

}
