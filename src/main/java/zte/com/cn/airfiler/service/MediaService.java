/*
 * Builds lists of MediaObject entries for music, images, videos and installed apps, querying the
 * MediaStore through Constants.resolver and the PackageManager taken from
 * Constants.androidContext. MediaStore lists are sorted newest first by modification date, and
 * every entry gets a mediaType code: 1 audio, 2 image, 3 video, 4 app. Image and video thumbnails
 * come from the system thumbnail table when that file exists and is non-empty; otherwise a
 * thumbnail bitmap is written as PNG into a cache folder by getApkThum, which also stores app
 * icons. Only the image list is paged, using the start index, end index and total count held in
 * Page.
 */
package zte.com.cn.airfiler.service;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zte.com.cn.airfiler.common.Constants;
import zte.com.cn.airfiler.common.FileUtil;
import zte.com.cn.airfiler.domain.MediaObject;
import zte.com.cn.airfiler.domain.Page;

public class MediaService {
    /**
     * Taken once in the constructor, so Constants.androidContext must be set before any
     * MediaService is created.
     */
    private PackageManager mPm;
    
    public MediaService() {
        mPm = Constants.androidContext.getPackageManager();
    }
    
    // 查询音乐列表：包括歌曲名称、路径、歌手、时长、大小、类型
    public List<MediaObject> queryMusicList() {
        List<MediaObject> list = new ArrayList<MediaObject>();
        Cursor cr = null;

        String sortOrder = MediaStore.Audio.AudioColumns.DATE_MODIFIED + " DESC";

        // Only rows that MediaStore flags as music are returned.
        String selection = "is_music==1";
        String[] selectionArgs = null;

        try {
            cr = Constants.resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, selection, selectionArgs, sortOrder);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed query is rethrown unchecked, so callers get a RuntimeException rather than
            // an empty list.
            throw new RuntimeException(e);
        }

        while (cr.moveToNext()) {
            int idx = 0;
            MediaObject obj = new MediaObject();

            idx = cr.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
            obj.setFileName(cr.getString(idx));

            // DATA holds the file path; the OrThrow lookup fails loudly if the column is absent,
            // unlike the getColumnIndex lookups around it.
            int column_index = cr.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA);
            String Path = cr.getString(column_index);

            idx = cr.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
            obj.setExtField("Artist", cr.getString(idx));

            idx = cr.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION);
            // Duration is stored in milliseconds and is shown by formatting it as a Date through
            // MIC_SDF.
            obj.setExtField("Duration", Constants.MIC_SDF.format(new Date(cr.getLong(idx))));

            idx = cr.getColumnIndex(MediaStore.Audio.AudioColumns.SIZE);
            obj.setExtField("Size", FileUtil.formatSize(cr.getInt(idx)));

            idx = cr.getColumnIndex(MediaStore.Audio.AudioColumns.MIME_TYPE);
            obj.setExtField("mimeType", cr.getString(idx));

            obj.setFilePath(Path);
            obj.setMediaType(1);
            list.add(obj);
        }
        cr.close();
        return list;
    }

    // 查询图片列表：包括缩略图路径、名称、路径、类型
    public List<MediaObject> queryImageList(Page<MediaObject> page) {

        List<MediaObject> list = new ArrayList<MediaObject>();
        Cursor cr = null;

        String sortOrder = MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC";
        String selection = null;
        String[] selectionArgs = null;

        try {
            cr = Constants.resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, selection, selectionArgs, sortOrder);
            // The total row count is stored before paging, so the caller sees the size of the full
            // result and not just this page.
            page.setTotleSize(cr.getCount());
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        
        String ThumPath = null;
        int startNum = page.getStartNum();
        int endNum = page.getEndNum();
        // Reads rows from startNum up to but not including endNum, and stops early once
        // moveToPosition fails; for example, start 20 and end 40 over 25 rows yields rows 20 to
        // 24, five items.
        for(int i=startNum;i<endNum && cr.moveToPosition(i);++i){
            ThumPath = null;
            int idx = 0;
            MediaObject obj = new MediaObject();

            long orgId = cr.getLong(cr.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));
            int column_index = cr.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
            String Path = cr.getString(column_index);

            // 只读取图片的宽高，不解码像素
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only the header is read and no bitmap is returned;
            // outWidth and outHeight are filled, or left at -1 if the file cannot be decoded.
            BitmapFactory.decodeFile(Path, options);
            
            obj.setImageHeight(options.outHeight);
            obj.setImageWidth(options.outWidth);

          //缩略图调整
            
            options.inJustDecodeBounds = false;
            // Bounds-only mode was switched off just above, so the reused options now produce a
            // real bitmap, undithered and in full 32-bit colour.
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;/* 这个是设置解码大图的质量*/

     
            Bitmap bitmap = null;
    		try
            {
        		// Any failure is swallowed and leaves bitmap null, which later means no fallback
        		// thumbnail can be written.
        		bitmap = MediaStore.Images.Thumbnails.getThumbnail(Constants.resolver, orgId, MediaStore.Images.Thumbnails.MINI_KIND, options);
            }catch(Exception e){}

            // Looks up the system thumbnail row for this image id; the id is a long read from the
            // cursor and is concatenated into the selection.
            Cursor br = Constants.resolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, null, "image_id = " + orgId, null, null);

            if (br.moveToNext()) {
                ThumPath = br.getString(br.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
            }

            File thumFile = ThumPath == null ? null : new File(ThumPath);
            // The system thumbnail is used only if its file exists and holds bytes; otherwise the
            // decoded bitmap is cached under "<id>.yy" (for example 1234.yy), or the thumbnail is
            // left null.
            if (thumFile == null || !thumFile.exists()||thumFile.length()<=0) {
            	if(bitmap!=null)
            	{
                    ThumPath = orgId + ".yy";
                    ThumPath = getApkThum(bitmap, ThumPath);            		
            	}else
            	{
            		ThumPath=null;
            	}
            }
            
            try
            {
            // If reading DISPLAY_NAME throws, the catch falls back to the last segment of the file
            // path.
            idx = cr.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
            obj.setFileName(cr.getString(idx));
            }catch(Exception e)
            {
            	File f = new File(Path);

                obj.setFileName(f.getName());
            }
            obj.setMediaType(2);
            obj.setFilePath(Path);
            obj.setThumbnail(ThumPath);
            list.add(obj);
            
            // The thumbnail cursor is closed on every row so that cursors do not pile up across a
            // page.
            br.close();
        }
        cr.close();
        return list;
    }

    // 查询视频列表：包括缩略图路径、名称、路径、类型
    public List<MediaObject> queryVideoList() {

        List<MediaObject> list = new ArrayList<MediaObject>();
        Cursor cr = null;

        String sortOrder = MediaStore.Video.VideoColumns.DATE_MODIFIED + " DESC";
        String selection = null;
        String[] selectionArgs = null;

        try {
            cr = Constants.resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, selection, selectionArgs, sortOrder);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        String ThumPath = null;
        while (cr.moveToNext()) {
            ThumPath = null;
            int idx = 0;

            long orgId = cr.getLong(cr.getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID));
            int column_index = cr.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA);
            String Path = cr.getString(column_index);

            // 缩略图调整
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;/* 这个是设置解码大图的质量*/
            // Unlike the image path, this call is not wrapped, so an exception here ends the whole
            // query.
            Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(Constants.resolver, orgId, MediaStore.Video.Thumbnails.MINI_KIND, options);
            
            Cursor br = Constants.resolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, null, "video_id = " + orgId,
                    null, null);

            if (br.moveToNext()) {
                ThumPath = br.getString(br.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA));
            }

            File thumFile = ThumPath == null ? null : new File(ThumPath);
            if (thumFile == null || !thumFile.exists()||thumFile.length()<=0) {
                ThumPath = null;
                if (bitmap != null) {
                    // Video fallbacks use ".vv", keeping them apart from image and app files in
                    // the same cache folder, which use ".yy".
                    ThumPath = orgId + ".vv";
                    ThumPath = getApkThum(bitmap, ThumPath);
                }
            }
            MediaObject obj = new MediaObject();

            idx = cr.getColumnIndex(MediaStore.Video.VideoColumns.DISPLAY_NAME);
            obj.setFileName(cr.getString(idx));

            obj.setMediaType(3);
            obj.setFilePath(Path);
            obj.setThumbnail(ThumPath);
            list.add(obj);

            br.close();
        }
        cr.close();
        return list;
    }

    // 查询软件列表：包括缩略图路径、名称、路径、类型、包名
    public List<MediaObject> queryApkList() {

        List<MediaObject> list = new ArrayList<MediaObject>();

    	// Holds only the apps kept by getAppList: user-installed or updated system apps that have
    	// code and a launcher entry.
    	List<ApplicationInfo> mAppList = getAppList();
        String Path = null;
        String ThumPath = null;
        String packageName = null;
        for (ApplicationInfo appInfo : mAppList) {
            String appName = "default";
            if (appInfo == null) {
                appName = "default";
            } else {
                appName = appInfo.loadLabel(mPm).toString();
                Drawable appIcon = appInfo.loadIcon(mPm);
                Bitmap bm;
                // A BitmapDrawable already holds a bitmap; any other icon type is drawn onto a new
                // ARGB bitmap of its intrinsic size.
                if (appIcon instanceof BitmapDrawable) {
                    bm=((BitmapDrawable) appIcon).getBitmap();
                } else {
                    // 自适应图标、矢量图标等先画到位图上
                    bm = Bitmap.createBitmap(appIcon.getIntrinsicWidth(), appIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    appIcon.setBounds(0, 0, bm.getWidth(), bm.getHeight());
                    appIcon.draw(new Canvas(bm));
                }
                // The icon is cached as "<package>.yy"; if a file with that name already exists it
                // is reused and not rewritten.
                ThumPath=getApkThum(bm, appInfo.packageName + ".yy");
                // sourceDir is the path of the installed APK, so the entry points at the package
                // file itself.
                Path = appInfo.sourceDir;
                packageName = appInfo.packageName;
            }
            MediaObject obj = new MediaObject();
            obj.setFileName(appName);
            obj.setMediaType(4);
            obj.setFilePath(Path);
            obj.setThumbnail(ThumPath);
            obj.setPackageName(packageName);
            list.add(obj);
        }

        return list;
    }

    private String getApkThum(Bitmap b, String appName) {
        // Concatenating a null StoragePath yields "null/jetty/tmp/ApkThum", which is why the check
        // below replaces the whole path with the phone-storage one.
        String ApkThumPath = Constants.StoragePath + "/jetty/tmp/ApkThum";
        if (Constants.StoragePath == null) {
            ApkThumPath = Constants.PhonePath + "/jetty/tmp/ApkThum";
        }
        File f = new File(ApkThumPath);
        if (!f.exists()) {
            f.mkdirs();
        }
        
        // A file that already exists is kept as is, which makes the folder a cache keyed by file
        // name.
        File pf=new File(ApkThumPath + File.separator + appName);
        if(!pf.exists()){
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(ApkThumPath + File.separator + appName);
                if (fos != null) {
                    // PNG is lossless, so the quality value of 90 has no effect on the output.
                    b.compress(Bitmap.CompressFormat.PNG, 90, fos);
                    fos.flush();
                    fos.close();
                    fos = null;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } 
        }
        // The path is returned even if writing failed, because the catch blocks only print the
        // exception.
        return ApkThumPath + File.separator + appName;
    }

    private List<ApplicationInfo> getAppList() {
        // GET_UNINSTALLED_PACKAGES also returns apps that were removed but whose data was kept.
        List<ApplicationInfo> installedAppList = mPm.getInstalledApplications(
                PackageManager.GET_UNINSTALLED_PACKAGES);

        List<ApplicationInfo> retList = new ArrayList<ApplicationInfo>();
        if (installedAppList != null) {
            for (ApplicationInfo appInfo : installedAppList) {
                // Skips factory system apps but keeps system apps that have been updated.
                if (((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                        && ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0)) {
                    // System application
                    continue;
                }
                if(((appInfo.flags & ApplicationInfo.FLAG_HAS_CODE) == 0)){
                    // App without code
                    continue;
                }
                
                // Keeps only packages with a launcher activity for that exact package.
                Intent mainIntent=new Intent(Intent.ACTION_MAIN,null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                mainIntent.setPackage(appInfo.packageName);
                List<ResolveInfo> apps=mPm.queryIntentActivities(mainIntent, 0);
                if(apps.size()==0){
                   continue;
                }
                
                retList.add(appInfo);
            }
            
            List<ApplicationInfo> mAppList = new ArrayList<ApplicationInfo>();
            for(ApplicationInfo applicationInfo : retList){
                // When the process name equals the package name, the info is fetched again; if the
                // package is no longer found, the info already held is kept.
                if(applicationInfo.packageName.equals(applicationInfo.processName)){
                    try {
                        applicationInfo = mPm.getApplicationInfo(applicationInfo.packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                
                // The system-app filter is applied again to the re-fetched info.
                if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && (applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
                    // System application
                    continue;
                }
                mAppList.add(applicationInfo);
            }
            return mAppList;
        } else {
            // If the PackageManager returns null, the result is an empty list.
            return retList;
        }
    }

    
}
