/*
 * Accepts an uploaded APK through a multipart POST and opens the Android package installer on it.
 * init prepares a temporary directory under the storage root. doPost lets MultipartRequest save
 * the upload there, builds a file path from the saved name, and starts an ACTION_VIEW activity
 * through Constants.androidContext. GET requests get an empty response.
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

public class InstallApkAction extends HttpServlet {
	private static final long serialVersionUID = 1L;

	File uploadFile;

    private String uploadPath = Constants.StoragePath+"/jetty/tmp";

    /**
     * Prepares the directory that uploaded files are saved to
     */
    public void init() throws ServletException {

    	// The path is recomputed here rather than taken from the field initializer, because
    	// concatenating a null StoragePath gives the text null/jetty/tmp; when there is no storage
    	// path the phone path is used instead.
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

    /**
     * Receives an uploaded apk and starts its installation
     *
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        request.setCharacterEncoding("utf-8");
        response.setContentType("text/html; charset=utf-8");
               
        String saveDirectory =  uploadPath;
        
        // 1024 * 1024 * 1024 = 1073741824 bytes, so uploads up to 1 GiB are accepted;
        // MultipartRequest writes each file part into saveDirectory while it is constructed.
        int maxPostSize = 1024 * 1024 * 1024;
        MultipartRequest multipart = new MultipartRequest(request, saveDirectory, maxPostSize, "utf-8");
          
        Enumeration files = multipart.getFileNames();
        String fileName = null;
        // Only the last file part's saved name survives the loop, so with several files just that
        // one is installed; with no file parts fileName stays null and the method returns without
        // a body.
        while (files.hasMoreElements()) {
            String name = (String) files.nextElement();
            fileName = multipart.getFilesystemName(name);
        }
        
        if (fileName == null) {
            return;
        }
        File file = new File(saveDirectory+"/"+fileName);
        // Open the saved file with ACTION_VIEW as an Android package archive

        Intent intent = new Intent();
        // NEW_TASK starts the installer in its own task, which Android requires when the calling
        // context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);       
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        Constants.androidContext.startActivity(intent);
    }
	

}
