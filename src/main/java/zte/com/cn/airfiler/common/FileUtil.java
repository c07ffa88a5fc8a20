/*
 * Helpers for presenting files: human-readable sizes, icon names chosen by extension, Chinese type
 * labels for those icons, and a check that a path lies under the phone or SD card root. Extensions
 * map to icon names such as ic_audio, and icon names map to labels. Both steps fall back to
 * ic_file.
 */
package zte.com.cn.airfiler.common;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FileUtil {

    private static final String[]               UNITS       = { "B", "KB", "MB", "GB" };
    private static final Map<String, String>    ICONS       = new HashMap<String, String>();
    private static final Map<String, String>    TYPE_DESCS  = new HashMap<String, String>();

    static {
        for (String ext : new String[] { "m4a", "mp3", "wma", "mid", "xmf", "ogg", "wav", "amr" }) {
            ICONS.put(ext, "ic_audio");
        }
        for (String ext : new String[] { "3gp", "mp4", "avi", "mkv", "rm", "rmvb" }) {
            ICONS.put(ext, "ic_video");
        }
        for (String ext : new String[] { "jpg", "gif", "png", "jpeg", "bmp" }) {
            ICONS.put(ext, "ic_image");
        }
        ICONS.put("apk", "ic_apk");
        ICONS.put("txt", "ic_txt");
        TYPE_DESCS.put("ic_dir", "文件夹");
        TYPE_DESCS.put("ic_audio", "音频");
        TYPE_DESCS.put("ic_video", "视频");
        TYPE_DESCS.put("ic_image", "图片");
        TYPE_DESCS.put("ic_apk", "安装包");
        TYPE_DESCS.put("ic_txt", "文本");
        TYPE_DESCS.put("ic_file", "文件");
    }

    // 字节数显示为B/KB/MB/GB，保留一位小数
    public static String formatSize(long size) {
        float value = size;
        int unit = 0;
        // Divides while the value stays above 1024, up to GB: 1536 becomes 1.5KB and 5 stays 5.0B.
        // Exactly 1024 stays 1024.0B, because the test is strictly greater.
        while (value / 1024 > 1 && unit < UNITS.length - 1) {
            value = value / 1024;
            unit++;
        }
        BigDecimal bd = new BigDecimal(value).setScale(1, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue() + UNITS[unit];
    }

    // 文件是否在手机存储或SD卡之内
    public static boolean inStorage(File file) throws IOException {
        // Canonical paths resolve .. and symbolic links. The trailing separator keeps a root such
        // as /phone from matching /phone2, and a null root is skipped.
        String path = file.getCanonicalPath() + File.separator;
        for (String root : new String[] { Constants.PhonePath, Constants.StoragePath }) {
            if (root != null && path.startsWith(new File(root).getCanonicalPath() + File.separator)) {
                return true;
            }
        }
        return false;
    }

    // 按扩展名取文件图标名
    public static String getFileIcon(String fileName) {
        // Without a dot, lastIndexOf gives -1, so the whole name is taken as the extension and
        // usually maps to ic_file; lowercasing makes A.MP3 match mp3.
        String ext = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase(Locale.ENGLISH);
        String icon = ICONS.get(ext);
        return icon == null ? "ic_file" : icon;
    }

    // 图标对应的类型描述
    public static String getFileTypeDesc(String icon) {
        String desc = TYPE_DESCS.get(icon);
        return desc == null ? TYPE_DESCS.get("ic_file") : desc;
    }
}
