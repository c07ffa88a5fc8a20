/*
 * Streams the audio file whose path is held in the shared Constants.current_music, sent as an
 * "audio/x-mpeg" attachment. No request parameter is read, so the file served is whatever
 * current_music holds at that moment. Paths that FileUtil.inStorage rejects get 403 and a missing
 * file gets 404.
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

import zte.com.cn.airfiler.common.Constants;
import zte.com.cn.airfiler.common.FileUtil;

public class GetMusicAction extends HttpServlet{
	
	private static final long serialVersionUID = 5221463484390157971L;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException{
		doPost(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		FileInputStream fis = null;
		try{
			File f = new File(Constants.current_music);
			if (!FileUtil.inStorage(f)) {
				resp.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			System.out.println(f.getAbsolutePath());
			resp.setContentType("audio/x-mpeg");
        	resp.setHeader("Content-disposition", "attachment; filename=" +f.getName() );
			fis = new FileInputStream(f);

			byte[] buffer = new byte[8192];
			int len = 0;
			// Copies 8 KB at a time until read returns -1 at end of file.
			while ((len = fis.read(buffer, 0, buffer.length)) != -1) {
				resp.getOutputStream().write(buffer, 0, len);
			}
			resp.getOutputStream().flush();
		}catch(FileNotFoundException e){
			e.printStackTrace();
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try {
				if(fis!=null)fis.close();
				// Closing in finally ends the response on every path, including after sendError.
				resp.getOutputStream().close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} 
	}
	
}
