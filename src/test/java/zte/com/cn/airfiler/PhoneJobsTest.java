/*
 * Drives the phone web app's info, storage and app-list actions and checks the JSON Payload of
 * each reply. Each test writes its settings or adds packages before calling start(). Some work
 * finishes on other threads of the host, such as the battery broadcast and the installs and
 * uninstalls picked up by its activity watcher. For those results the tests poll with await
 * instead of reading once.
 */
package zte.com.cn.airfiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import zte.com.cn.airfiler.common.FileUtil;

public class PhoneJobsTest extends PhoneHostTestBase {

    /**
     * Only records the folder's path in the phone.sd setting and does not create the folder, so
     * each test calls it before start().
     */
    private File sd() {
        File sd = new File(temp.getRoot(), "sd");
        settings.setProperty("phone.sd", sd.getPath());
        return sd;
    }

    private JSONObject info() throws Exception {
        return action("phone_getinfo", params()).getJSONObject("Payload");
    }

    private static void assertStorage(JSONObject storage, String name, File dir) throws Exception {
        assertTrue(storage.getBoolean("Exists"));
        assertEquals(dir.getPath(), storage.getString("Path"));
        long usable = dir.getUsableSpace();
        // Free space on the disk can change between the host's reading and this one, so VSize only
        // has to fall within 256 MiB (256L << 20 = 268435456 bytes).
        assertEquals(usable, storage.getLong("VSize"), 256L << 20);
        // Use is the usable share of the total as a whole percent, allowed to be off by 1: 30 GB
        // usable of 100 GB total gives 30.
        assertEquals(usable * 100 / dir.getTotalSpace(), Long.parseLong(storage.getString("Use")), 1);
        // DESC must read "name:<size>可用,共<total>". The total comes from FileUtil.formatSize with
        // its dots escaped so they match literally in the regex, while the usable size is only
        // checked to be a number with an optional K, M or G unit.
        assertTrue(storage.getString("DESC"), storage.getString("DESC").matches(name + ":[\\d.]+[KMG]?B可用,共"
                + FileUtil.formatSize(dir.getTotalSpace()).replace(".", "\\.")));
    }

    @Test
    public void storageIsTheSdCardWhenOneIsMounted() throws Exception {
        File sd = sd();
        start();
        // With an SD folder set, the storage root reported is that folder and not the phone
        // folder.
        assertEquals(sd.getPath(), action("phone_storage", params()).getJSONObject("Payload").getString("RootPath"));
    }

    @Test
    public void getinfoReportsBatteryWifiModelAndBothStorages() throws Exception {
        File sd = sd();
        settings.setProperty("phone.battery", "57");
        start();
        // The battery level arrives by broadcast, so the test polls until 57 shows before reading
        // the rest of the info.
        await(() -> info().getJSONObject("Battery").getInt("Leftover") == 57);
        JSONObject info = info();
        // These values come from the test environment, not from any setting the test writes.
        assertEquals("0", info.getJSONObject("Wifi").getString("Strength"));
        assertEquals("robolectric", info.getJSONObject("Model").getString("Model"));
        assertEquals("15", info.getJSONObject("Model").getString("OS"));
        assertStorage(info.getJSONObject("PhoneStorage"), "手机", phone);
        assertStorage(info.getJSONObject("SDCardStorage"), "SD卡", sd);
    }

    @Test
    public void getinfoWithoutSdCardSaysItIsEmpty() throws Exception {
        start();
        JSONObject sd = info().getJSONObject("SDCardStorage");
        // With no phone.sd setting, the card is reported as absent and its DESC falls back to the
        // fixed empty text.
        assertFalse(sd.getBoolean("Exists"));
        assertEquals("SD卡:空", sd.getString("DESC"));
    }

    private File sampleApk() throws Exception {
        File apk = new File(temp.getRoot(), "sample.apk");
        try (InputStream in = getClass().getResourceAsStream("/phone/sample.apk")) {
            // Files.copy without options refuses an existing target, so each test calls this at
            // most once.
            Files.copy(in, apk.toPath());
        }
        return apk;
    }

    private JSONArray apps() throws Exception {
        return action("media_apklist", params()).getJSONObject("Payload").getJSONArray("fileList");
    }

    @Test
    public void installapkInstallsTheUploadedApkThatApklistThenLists() throws Exception {
        File apk = sampleApk();
        start();
        upload("/installapk", apk);
        // The install is carried out by the host's activity watcher, which polls every 50 ms, so
        // the list is polled until the app appears.
        await(() -> apps().length() == 1);
        JSONObject app = apps().getJSONObject(0);
        assertEquals("Sample App", app.getString("fileName"));
        assertEquals("phone.sample", app.getString("packageName"));
        // The listed path is the uploaded copy kept under the phone folder, not the temporary file
        // the test sent.
        assertEquals(new File(phone, "jetty/tmp/sample.apk").getPath(), app.getString("filePath"));
        // The thumbnail only has to be a file that is not empty; its content is not checked.
        assertTrue(new File(app.getString("thumbnail")).length() > 0);
    }

    @Test
    public void apklistListsAnAppWhoseIconIsNotABitmap() throws Exception {
        // The package has no APK and no icon of its own. The list must still write a thumbnail
        // from whatever icon the package manager hands back.
        PackageInfo plain = new PackageInfo();
        plain.packageName = "phone.plain";
        plain.applicationInfo = new ApplicationInfo();
        plain.applicationInfo.packageName = plain.packageName;
        // Sets the same flag the host's installer sets for an APK that holds classes.dex.
        plain.applicationInfo.flags = ApplicationInfo.FLAG_HAS_CODE;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(plain);
        ComponentName launcher = new ComponentName(plain.packageName, "phone.plain.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The launcher activity with its MAIN/LAUNCHER filter is registered the same way the
        // host's installer registers an uploaded APK's first activity.
        pm.addActivityIfNotPresent(launcher);
        pm.addIntentFilterForActivity(launcher, filter);
        start();
        JSONArray apps = apps();
        // Only this package is installed, so exactly one entry is expected.
        assertEquals(1, apps.length());
        assertTrue(new File(apps.getJSONObject(0).getString("thumbnail")).length() > 0);
    }

    @Test
    public void unistallRemovesAnAppButNeverThisAppItself() throws Exception {
        PackageInfo self = new PackageInfo();
        // Registers a package under this app's own name, so the uninstall below has a real target
        // to refuse.
        self.packageName = "zte.com.cn.airfiler";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(self);
        File apk = sampleApk();
        start();
        upload("/installapk", apk);
        await(() -> apps().length() == 1);
        // Asking to uninstall this app's own package must report failure.
        assertFalse(success(new JSONObject(post("127.0.0.1", "unistall", params("packageName", "zte.com.cn.airfiler")))));
        assertTrue(success(action("unistall", params("packageName", "phone.sample"))));
        // Removal also happens on the watcher thread, so the list is polled until it is empty.
        await(() -> apps().length() == 0);
        // getPackageInfo throws NameNotFoundException for an unknown package, so this line fails
        // the test if this app was removed after all.
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo("zte.com.cn.airfiler", 0);
    }
}
