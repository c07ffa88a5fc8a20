/*
 * Describes one media item for a listing: name, path, a numeric type, thumbnail, package name,
 * image dimensions, and a JSON object of extra fields.
 */
package zte.com.cn.airfiler.domain;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaObject {

    private String      fileName;
    private String      filePath;
    private int         mediaType;      // 1:音乐 2:图片 3:视频 4:软件
    private String      thumbnail;
    private String      packageName;
    private int         imageWidth;
    private int         imageHeight;
    /**
     * Starts empty so that setExtField can add keys without a null check; getExtField hands out
     * this same object, so changes made through it show here.
     */
    private JSONObject  extField = new JSONObject();

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public JSONObject getExtField() {
        return extField;
    }

    /**
     * Stores a string under key, replacing any earlier value for that key; a JSONException is
     * printed and not passed on to the caller.
     */
    public void setExtField(String key, String value) {
        try {
            extField.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
