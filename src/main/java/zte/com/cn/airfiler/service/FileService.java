/*
 * Carries out file operations on paths and returns results as JSON: listing a directory, reading
 * one file's details, renaming, making directories, deleting, and passing copy and move on to
 * FileSystem. Deletion walks each tree children first, removes the matching MediaStore row for
 * every deleted path, and sends one catReset broadcast after the whole batch. List, rename and
 * mkdir failures surface as plain Exceptions with short messages. Constants must already hold the
 * Android context, content resolver and date format.
 */
package zte.com.cn.airfiler.service;

import android.content.Intent;
import android.provider.MediaStore;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zte.com.cn.airfiler.common.Constants;
import zte.com.cn.airfiler.common.FileSystem;
import zte.com.cn.airfiler.common.FileUtil;
import zte.com.cn.airfiler.common.FilerSorter;
import zte.com.cn.airfiler.domain.CopyMoveObject;

public class FileService {
    
    public FileService() {
    }
    
    /**
     * Builds {"fileList":[...]} with one object per visible entry; size is blank for directories
     * and a formatted length for files.
     */
    public JSONObject listFile(String rootPath) throws Exception {
        JSONObject payload = new JSONObject();
        File root = new File(rootPath);
        File[] files = root.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read, so that case
        // becomes an exception rather than an empty list.
        if(files == null){
            throw new Exception("can not list dir!");
        }
        //首先按名字排序的方式先排序下
        Arrays.sort(files);
        // Arrays.sort on objects is stable, so the natural path order from the first sort decides
        // the order of entries that the name comparator treats as equal.
        Arrays.sort(files, FilerSorter.mFileComparatorByName);
        
        JSONArray arr = new JSONArray();
        for (File file : files) {
            // Names starting with a dot are hidden entries and are left out, so a .nomedia file
            // never appears.
            if(file.getName().startsWith(".")) continue;
            JSONObject item = new JSONObject();
            item.put("isDir", file.isDirectory());
            item.put("fileName", file.getName());
            if(file.isDirectory()){
                item.put("size", "");
                item.put("icon", "ic_dir");
                item.put("typeDesc", "文件夹");
            }else{
                item.put("size", FileUtil.formatSize(file.length()));
                item.put("icon", FileUtil.getFileIcon(file.getName()));
                // The description is looked up from the icon key just chosen rather than from the
                // name, so icon and description always agree.
                item.put("typeDesc", FileUtil.getFileTypeDesc(item.getString("icon")));
            }
            item.put("modifyTime", Constants.ZH_SDF.format(new Date(file.lastModified())));
            arr.put(item);
        }
        payload.put("fileList", arr);
        return payload;
    }
    
    public void deleteFiles(List<String> files){
        for(String string : files){
            deleteFile(string);
        }
        // Sent once after every path in the list has been processed, not once per file.
        Constants.androidContext.sendBroadcast(new Intent("zte.com.cn.airfiler.catReset"));
    }
    
    private void deleteFile(String path){
        File f = new File(path);
        // The type depends only on the name and is worked out before deletion; for example,
        // "Song.MP3" gives audio.
        String type=getDisplayType(f);
        if(f.isDirectory()){
            // Children go first because File.delete removes only an empty directory; a null
            // listing for an unreadable directory simply skips the recursion.
            File[] files = f.listFiles();
            if(files != null && files.length > 0){
                for (File file : files) {
                    deleteFile(file.getAbsolutePath());
                }
            }
        }
        f.delete();
        // Removes the MediaStore row for the same path; directories also get a type from their
        // name, just as files do.
        deleteMediaFile(path, type);
    }
    
    public String copyFile(CopyMoveObject obj){
        // Uses a new FileSystem for each call and passes its returned string through unchanged.
        return new FileSystem().copy(obj);
    }
    
    public String moveFile(CopyMoveObject obj){
        return new FileSystem().move(obj);
    }
    
    
    private String getDisplayType(File f){
        String fName=f.getName();
        // Takes the text after the last dot, lowercased; with no dot, lastIndexOf gives -1, so the
        // whole name is used, for example "README" becomes "readme" and falls through to "*".
        String end=fName.substring(fName.lastIndexOf(".")+1,fName.length()).toLowerCase();
        String type;
        if(end.equals("m4a")||end.equals("mp3")||end.equals("wma")
                ||end.equals("mid")||end.equals("xmf")||end.equals("ogg")||end.equals("wav")||end.equals("amr")){
            type="audio";
        }else if(end.equals("3gp")||end.equals("mp4")||end.equals("avi")
                ||end.equals("mkv")||end.equals("rm")||end.equals("rmvb")){
            type="video";
        }else if(end.equals("jpg")||end.equals("gif")||end.equals("png")
                ||end.equals("jpeg")||end.equals("bmp")){
            type="image";
        }else if(end.equals("apk")){
            // apk and "*" are returned, but deleteMediaFile acts only on audio, video and image.
            type="apk";
        }else{
            type="*";
        }
        return type;
    }
    
    private void deleteMediaFile(String dir,String type){
        File f=new File(dir);
        String orgPath=f.getPath();
        // Matches rows whose stored data path equals the given path exactly, with the path passed
        // as a bind argument.
        String selection = MediaStore.Files.FileColumns.DATA + "=?";
        if(type.equals("audio")){
            Constants.resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selection, new String[] { orgPath });
        }else if(type.equals("video")){
            Constants.resolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, selection, new String[] { orgPath });
        }else if(type.equals("image")){
            Constants.resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, new String[] { orgPath });
        }
    }

    public JSONObject infoFile(String filePath) throws JSONException {
        JSONObject payload = new JSONObject();
        File file = new File(filePath);
        // Existence is not checked; for a missing path File reports a length of 0 and a time of 0,
        // so the epoch gets formatted.
        payload.put("size", FileUtil.formatSize(file.length()));
        payload.put("modifyTime", Constants.ZH_SDF.format(new Date(file.lastModified())));
        payload.put("fileName", file.getName());
        payload.put("path", file.getAbsolutePath());
        payload.put("isDir", file.isDirectory());
        return payload;
    }

    public void renameFile(String srcPath, String destPath) throws Exception {
        File src = new File(srcPath);
        File dest = new File(destPath);
        // The destination is checked before the source, so an existing target is reported even
        // when the source is missing.
        if(dest.exists()){
            throw new Exception("file exists!");
        }
        if(!src.exists()){
            throw new Exception("src file error!");
        }
        if(!src.renameTo(dest)){
            throw new Exception("can not rename file!");
        }
    }

    public void makeDir(String filePath) throws Exception {
        File destDir = new File(filePath);
        // An existing directory is rejected; an existing plain file passes this check, but then
        // mkdirs returns false and the result is "can not make dir!". mkdirs also creates any
        // missing parents.
        if(destDir.exists() && !destDir.isFile()){
            throw new Exception("dir is exists!");
        }
        if(!destDir.mkdirs()){
            throw new Exception("can not make dir!");
        }
    }
}
