/*
 * Process-wide static state: the Android context and resolver, storage roots, the allowed and
 * refused client addresses, the current folder and track, and two shared date formats. The two
 * getters query Android storage each time they are called. StoragePath and PhonePath hold only
 * whatever was last assigned to them. getStoragePath needs androidContext to be set first.
 */
package zte.com.cn.airfiler.common;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class Constants {

    // action类名.请求方法名 -> java方法名
    public static final Map<String, String>     URLMAP          = new ConcurrentHashMap<String, String>();

    // 由GlobalListener从servlet上下文中取得
    public static Context                       androidContext;
    public static ContentResolver               resolver;

    public static String                        StoragePath;    // SD卡根目录，没有SD卡时为null
    public static String                        PhonePath;      // 手机存储根目录

    public static int                           batteryLevel;
    public static String                        authIp;         // 手机允许访问的地址
    public static String                        noAuthIp;       // 手机拒绝访问的地址
    public static String                        current_path;   // 最后列出的目录，上传文件保存到这里
    public static String                        current_music;  // 要播放的音乐路径

    // 文件修改时间
    public static final SimpleDateFormat        ZH_SDF          = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
    // 歌曲时长(毫秒)显示为 分:秒
    public static final SimpleDateFormat        MIC_SDF         = new SimpleDateFormat("mm:ss", Locale.CHINA);
    static {
        // Durations are formatted as instants after the epoch, so the zone must be GMT to keep any
        // offset out; for example 75000 ms prints as 01:15.
        MIC_SDF.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    // 已挂载的可移除SD卡，没有则返回null
    public static String getStoragePath() {
        StorageManager sm = (StorageManager) androidContext.getSystemService(Context.STORAGE_SERVICE);
        // Returns the first removable volume that is mounted; built-in volumes and unmounted cards
        // are skipped.
        for (StorageVolume volume : sm.getStorageVolumes()) {
            if (volume.isRemovable() && Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                return volume.getDirectory().getPath();
            }
        }
        return null;
    }

    // 手机自身存储(主外部存储)，未挂载时返回null
    public static String getPhonePath() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return Environment.getExternalStorageDirectory().getPath();
    }
}
