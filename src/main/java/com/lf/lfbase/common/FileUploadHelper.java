/*
 * Handles a multipart upload in three steps: parseUploadForm splits the request into items keyed
 * by field name, saveFile writes the "file1" part under the web app's upload directory with a
 * generated name, and saveUploadedFiles records it in xt_file_index. The stored file keeps its
 * extension only when isSafeExtension accepts it. An "old_file_name" field, when given, names an
 * earlier index row; its status is set to '0' in the same script as the new insert.
 */
package com.lf.lfbase.common;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import com.lf.lfbase.sql.SqlUpdater;
import com.lf.lfbase.util.WebUtil;

/**
 * 文件上传处理
 */
public final class FileUploadHelper {

	/** 服务器可执行的扩展名，不保留 */
	private static final List<String> EXECUTABLE_EXTENSIONS = Arrays.asList(
		"jsw", "jsv", "jtml", "cgi", "pl", "py", "sh", "shtml", "shtm", "stm",
		"cer", "cdx", "asa", "ascx", "ashx", "asmx", "axd", "cfm", "cfml", "war", "xsp");

	/**
	 * Only letters and digits pass, compared in lower case with Locale.ROOT. For example, "PDF"
	 * passes, "JSPX" fails on the "jsp" prefix, and "cgi" fails on the list.
	 */
	private static boolean isSafeExtension(String ext) {
		if (!ext.matches("[A-Za-z0-9]+")) {
			return false;
		}
		String e = ext.toLowerCase(Locale.ROOT);
		return !e.startsWith("jsp") && !e.startsWith("php") && !e.startsWith("asp")
			&& !e.startsWith("phtm") && !EXECUTABLE_EXTENSIONS.contains(e);
	}

	/**
	 * 保存已上传的文件内容到附件中
	 * @return String[]
	 */
	public static String[] saveUploadedFiles(HttpServletRequest request)throws Exception{

		 Map maps = parseUploadForm(request);

		 // Gives "originalName|storedName" for a non-empty file, or "" when the file is empty.
		 String param = saveFile((FileItem)maps.get("file1"), request);

		 String [] v = WebUtil.splitTrimmed(param,"|");

		 // For a plain form field saveFile just returns its text, which here is the id of the
		 // index row being replaced.
		 String old_file_name = saveFile( (FileItem) maps.get("old_file_name") , request );

		 ArrayList sqlList = new ArrayList();

		 // Any result other than exactly two parts, such as an empty upload, returns before any
		 // database write.
		 if (v == null || v.length != 2) {
			 return v;
		 }

		 if(!WebUtil.isBlank(old_file_name)){
			 sqlList.add("update  xt_file_index set status = '0' where id ='"+old_file_name.replace("'", "''")+"'");
		 }

		 // The stored name becomes the row id and the original name its title, with status '0' and
		 // today's date.
		 sqlList.add(
		 "insert into xt_file_index (id,file_title,status,jsrq) values " +
		 "('" + WebUtil.escapeSqlQuote(v[1]) + "','"+ WebUtil.escapeSqlQuote(v[0]) +"','0','" + WebUtil.today() + "')");

		 String[] sqls = new String[sqlList.size()];
		 sqlList.toArray(sqls);
		 SqlUpdater.executeScript(sqls);
		 return v;
	}

	/**
	 * 保存文件到服务器中
	 * @param item FileItem
	 * @param request HttpServletRequest
	 * @return String
	 */
	private static String saveFile(FileItem item, HttpServletRequest request) throws Exception{

		String returnStr = "";

		// Form fields return their string value unchanged.
		if (item.isFormField()) {
			String value = item.getString();

			returnStr = value;

		} else {
			long size = item.getSize();
			if((size > 0)){

				//文件名称
				String fileName = item.getName();

				//生成新的文件名称
				String newFileName = WebUtil.generateSerialId();
				//文件名称加上扩展名,以免下载时丢掉其扩展名
				int dot = fileName.lastIndexOf('.');
				// The extension, dot included, is appended only if allowed: "report.pdf" gives the
				// serial plus ".pdf", while "a.jsp" keeps the bare serial.
				if (dot >= 0 && isSafeExtension(fileName.substring(dot + 1))) {
					newFileName += fileName.substring(dot);
				}

				//获取上传文件的真实的名称
				String trueFileName = fileName.substring(fileName.lastIndexOf(File.separator)+1,fileName.length());

				String filepath = new File(request.getSession().getServletContext().getRealPath("/"), "upload" + File.separator + newFileName).getPath();

				File uploadedFile = new File(filepath);
				item.write(uploadedFile);

				returnStr = trueFileName + "|" + newFileName;
			}
		}

		return returnStr;
	}

	/**
	 * 当需要传送的类型为文件时，就调用此方法
	 * @param request HttpServletRequest
	 * @throws Exception
	 * @return Map
	 */
	public static Map parseUploadForm(HttpServletRequest request) throws Exception {

		//结果
		LowerCaseMap map = new LowerCaseMap();

		//获取服务器的硬盘工厂类
		DiskFileItemFactory factory = new DiskFileItemFactory();

		//表单解析类，实例化
		ServletFileUpload upload = new ServletFileUpload(factory);

		//判断是否为文件上传请求
		if (!ServletFileUpload.isMultipartContent(request)) {
			// Requests that are not multipart are rejected before any parsing.
			throw new Exception("不是文件上传请求");
		}

		//解析请求
		List<FileItem> lstUploadedFiles = upload.parseRequest(request);

		// Form fields and files alike are stored through putIgnoreCase under their field names.
		for (FileItem file : lstUploadedFiles) {
			map.putIgnoreCase( file.getFieldName() , file);
		}

		return map;
	}

}
