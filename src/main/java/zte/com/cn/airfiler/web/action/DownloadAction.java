/*
 * Streams the file named by the "file" request parameter to the client as an attachment. Paths
 * that FileUtil.inStorage rejects get 403 and missing files get 404. The content type is chosen
 * from the file extension, and the bytes are copied in 8 KB chunks.
 */
package zte.com.cn.airfiler.web.action;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zte.com.cn.airfiler.common.FileUtil;

public class DownloadAction extends HttpServlet {
	private static final long serialVersionUID = 1L;
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException{
		doPost(req,resp);
	}
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
			// The decoding must be set before the first getParameter call so that non-ASCII names
			// in a form body decode as UTF-8.
			req.setCharacterEncoding("utf8");
            String file =  req.getParameter("file") ; 
            System.out.println("will download:"+file);
            
            
          //处理简单情况先  fis.read指定缓冲其大小就行  
            File src = new File(file);
            if (!FileUtil.inStorage(src)) {
                resp.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            if(src.exists()){
                // Extension matching is case-sensitive, so "a.JPG" falls through to
                // application/octet-stream.
                if(file.endsWith(".jpg")||file.endsWith(".gif")||file.endsWith(".png")){
                	resp.setContentType("image/*; charset=UTF-8");
                }else if(file.endsWith(".txt")){
                	resp.setContentType("text;charset=UTF-8");
                }else{
                	resp.setContentType("application/octet-stream;charset=UTF-8");
                }
            	
            	// The name's UTF-8 bytes are reinterpreted as ISO-8859-1 characters, so the
            	// header, written as Latin-1, carries the raw UTF-8 bytes. For example, "é"
            	// becomes the two characters for bytes 0xC3 0xA9.
            	String fileName  =   new  String (src.getName().getBytes("utf8"), "ISO_8859_1" );
            	resp.setHeader("Content-disposition", "attachment; filename=" +fileName );
            	
            	FileInputStream fis = null;
            	OutputStream out=null;
        		try {
        			fis = new FileInputStream(src);
        			out = resp.getOutputStream();
        			byte[] buff = new byte[8192];
        			int len = 0;
        			while ((len = fis.read(buff)) != -1) {
        				out.write(buff, 0, len);
        			}
        			out.flush();
        		} catch (Exception e) {
        			e.printStackTrace();
        		}finally{
        			if(fis!=null){
        				fis.close();
        			}
        			if(out!=null){
        				out.close();
        			}
        		}
            }else{
            	resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
    }

}
