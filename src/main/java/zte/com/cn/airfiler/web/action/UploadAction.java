/*
 * Receives files from a multipart POST, saves them in Constants.current_path when that is set or
 * else in a temporary storage directory, and notifies Android about them. For each saved file it
 * writes the name into the response and asks the media scanner to index it. After two seconds it
 * sends a broadcast with an app-specific action and finishes the body with end. GET requests get
 * an empty response.
 */
package zte.com.cn.airfiler.web.action;

import android.content.Intent;
import android.net.Uri;

import com.oreilly.servlet.MultipartRequest;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zte.com.cn.airfiler.common.Constants;

public class UploadAction extends HttpServlet {
    private static final long serialVersionUID = 1L;

    File uploadFile;

    private String uploadPath = Constants.StoragePath+"/jetty/tmp";

    public void init() throws ServletException {
    	
    	// The path is recomputed at init, as in the installer servlet, because a null StoragePath
    	// would otherwise leave the text null/jetty/tmp.
    	uploadPath = Constants.StoragePath+"/jetty/tmp"; 
		if (Constants.StoragePath == null) {
			uploadPath = Constants.PhonePath+"/jetty/tmp";
		}      
        uploadFile = new File(uploadPath);
        if(!uploadFile.exists()) {
        	uploadFile.mkdirs();
        }

    }

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		System.out.println("upload GO");
		
        request.setCharacterEncoding("utf-8");
        response.setContentType("text/html; charset=utf-8");
               
		String saveDirectory = uploadPath;
		// A non-empty current_path takes precedence; null or an empty string falls back to
		// uploadPath.
		if (Constants.current_path != null && Constants.current_path.length() >0) {
			saveDirectory =Constants.current_path;
		}
		System.out.println(saveDirectory);
        int maxPostSize = 1024 * 1024 * 1024;
        MultipartRequest multipart = new MultipartRequest(request, saveDirectory, maxPostSize, "utf-8");
        System.out.println("upload succeed");
        
        Enumeration<String> files = multipart.getFileNames();
        while (files.hasMoreElements()) {        	
            String name = files.nextElement();
            // This is the name the file was saved under, and it is also used to build the scan
            // URI.
            String fileName = multipart.getFilesystemName(name);
            response.getWriter().print(fileName);
            // Ask the media scanner to index the new file
            Uri dataUri = Uri.fromFile(new File(saveDirectory, fileName));
            Constants.androidContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,dataUri));                     
        }       
        try {
			// The broadcast comes 2000 ms after the scan requests; if the sleep is interrupted,
			// the broadcast is skipped but the response still ends with end.
			Thread.sleep(2000);    
			Constants.androidContext.sendBroadcast(new Intent("zte.com.cn.airfiler.catReset"));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        response.getWriter().print("end");
        response.getWriter().close();
    }
}
