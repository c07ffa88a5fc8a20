/*
 * Streams a video file from device storage to the HTTP client as a download. GET and POST take the
 * same path. The path in the video parameter is decoded and checked with FileUtil.inStorage. An
 * accepted file is copied to the response in 8 KB chunks; any other path gets 403.
 */
package zte.com.cn.airfiler.web.action;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zte.com.cn.airfiler.common.FileUtil;

public class GetVideoAction extends HttpServlet {
    private static final long serialVersionUID = 1L;

    protected void doGet(HttpServletRequest req, HttpServletResponse resp)  throws ServletException, IOException{  
		doPost(req, resp);
    }

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)  throws ServletException, IOException{  
		FileInputStream fis = null;
		// Let Jetty decode the query string as GBK
		req.setAttribute("org.eclipse.jetty.server.Request.queryEncoding", "GBK");
		String filePath = req.getParameter("video");
		filePath = new String(filePath.getBytes("utf8"));
		System.out.println("file:" + filePath);
		File file = new File(filePath);
		if (!FileUtil.inStorage(file)) {
			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		resp.setContentType("video/x-mpeg");
		resp.setHeader("Content-disposition", "attachment; filename=" + file.getName());

		try {
			fis = new FileInputStream(file);

			// read returns up to 8192 bytes per call and -1 at end of file, which ends the loop; a
			// short read writes only len bytes.
			byte[] buf = new byte[8 * 1024];// 8K buffer
			int len = 0;
			while (true) {
				len = fis.read(buf, 0, buf.length);
				if (len == -1) {
					break;
				}
				resp.getOutputStream().write(buf, 0, len);
			}
			resp.getOutputStream().flush();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// A file that passed the storage check but cannot be opened ends as 404; other read or
			// write failures are only logged.
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Both the file stream and the response stream are closed whether or not copying
			// succeeded.
			try {
				if (fis != null) {
					fis.close();
				}
				resp.getOutputStream().close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
