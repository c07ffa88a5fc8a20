/*
 * Stand-in for the phone app that embeds Jetty, and for the parts of the phone that Robolectric lacks.
 * Under Robolectric (the phone) it makes the setting's folders the phone's storage and SD card, registers
 * their disk figures for StatFs, sends the battery level, registers the media store stand-in, answers the
 * web app's broadcasts and intents as the phone would (access prompt, package installer and uninstaller),
 * and serves src/main/webapp with embedded Jetty and the two context attributes that GlobalListener reads.
 *
 * The main looper runs on its own thread (LooperMode INSTRUMENTATION_TEST), so broadcasts arrive while it serves.
 *
 * Settings (system properties): phone.host (127.0.0.1), phone.port (8080), phone.dir (target/phone),
 * phone.sd (none), phone.battery (80), phone.access (allow or refuse).
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class PhoneHost {

    /** The README's start: runs {@link #serve()} in the Robolectric sandbox. */
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("java.awt.headless", "true");
        Result result = JUnitCore.runClasses(PhoneHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void serve() throws Exception {
        start(System.getProperties());
        System.out.println("phone app serving the web app at " + url() + "  (Ctrl+C stops it)");
        server.join();
    }

    private Application app;
    private Server server;
    private String host;
    private Thread activityWatcher;
    /** allow or refuse: how the phone's user answers an access request. */
    private String access;

    public PhoneHost start(Properties settings) throws Exception {
        app = RuntimeEnvironment.getApplication();
        access = settings.getProperty("phone.access", "allow");
        File phoneDir = new File(settings.getProperty("phone.dir", "target/phone")).getAbsoluteFile();
        phoneDir.mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(phoneDir.toPath());
        registerStats(phoneDir);
        String sd = settings.getProperty("phone.sd", "");
        File sdDir = sd.isEmpty() ? null : new File(sd).getAbsoluteFile();
        if (sdDir != null) {
            sdDir.mkdirs();
            shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                    new StorageVolumeBuilder("sdcard", sdDir, "SD", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                            .setIsRemovable(true).build());
            registerStats(sdDir);
        }

        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(settings.getProperty("phone.battery", "80")));
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        // The level is sent once at start and never changes, unlike a device, whose battery
        // broadcast is renewed as the charge moves.
        app.sendStickyBroadcast(battery);

        ProviderInfo media = new ProviderInfo();
        media.authority = "media";
        final MediaStoreStub store = Robolectric.buildContentProvider(MediaStoreStub.class).create(media).get();
        store.scan(phoneDir);
        if (sdDir != null) {
            store.scan(sdDir);
        }
        IntentFilter scanFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanFilter.addDataScheme("file");
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                store.scan(new File(intent.getData().getPath()));
            }
        }, scanFilter);
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String ip = intent.getStringExtra("ip");
                // Each access request is answered at once from the phone.access setting, without
                // showing any prompt.
                boolean allow = "allow".equals(access);
                System.out.println("access asked by " + ip + ": " + (allow ? "allowed" : "refused"));
                Intent answer = new Intent("zte.com.cn.airfiler.authResult");
                answer.putExtra("auth", allow);
                answer.putExtra("ip", ip);
                context.sendBroadcast(answer);
            }
        }, new IntentFilter("zte.com.cn.airfiler.auth"));

        activityWatcher = new Thread("phone activities") {
            public void run() {
                while (!isInterrupted()) {
                    Intent intent;
                    while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        activityWatcher.setDaemon(true);
        activityWatcher.start();

        host = settings.getProperty("phone.host", "127.0.0.1");
        server = new Server(new InetSocketAddress(host,
                Integer.parseInt(settings.getProperty("phone.port", "8080"))));
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        webapp.setAttribute("org.mortbay.ijetty.context", app);
        webapp.setAttribute("org.mortbay.ijetty.contentResolver", app.getContentResolver());
        server.setHandler(webapp);
        server.start();
        return this;
    }

    public String url() {
        ServerConnector connector = (ServerConnector) server.getConnectors()[0];
        return "http://" + host + ":" + connector.getLocalPort();
    }

    public void stop() throws Exception {
        activityWatcher.interrupt();
        server.stop();
    }

    /** The phone's package installer and uninstaller. */
    private void startActivity(Intent intent) throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Installs at once, without the confirmation screen Android's package installer shows the
        // user.
        if (Intent.ACTION_VIEW.equals(intent.getAction())
                && "application/vnd.android.package-archive".equals(intent.getType())) {
            String apk = intent.getData().getPath();
            PackageInfo info = app.getPackageManager().getPackageArchiveInfo(apk, PackageManager.GET_ACTIVITIES);
            info.applicationInfo.sourceDir = apk;
            info.applicationInfo.publicSourceDir = apk;
            try (ZipFile zip = new ZipFile(apk)) {
                if (zip.getEntry("classes.dex") != null) {
                    info.applicationInfo.flags |= ApplicationInfo.FLAG_HAS_CODE;
                }
            }
            ActivityInfo[] activities = info.activities;
            info.activities = null;     // added below, with the launcher's intent filter
            // the APK's own label and icon: read before the package manager knows it, kept once it does
            Resources resources = app.getPackageManager().getResourcesForApplication(info.applicationInfo);
            pm.installPackage(info);
            ShadowPackageManager.resources.put(info.packageName, resources);
            if (activities != null && activities.length > 0) {
                // Only the APK's first activity gets a launcher filter, whatever filters its
                // manifest declares. Android registers the filters the manifest lists.
                ComponentName launcher = new ComponentName(info.packageName, activities[0].name);
                IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
                filter.addCategory(Intent.CATEGORY_LAUNCHER);
                pm.addActivityIfNotPresent(launcher);
                pm.addIntentFilterForActivity(launcher, filter);
            }
            System.out.println("installed " + info.packageName + " from " + apk);
        } else if (Intent.ACTION_DELETE.equals(intent.getAction())) {
            // Removes the package with no confirmation, whereas Android's uninstall screen asks
            // the user first.
            pm.removePackage(intent.getData().getSchemeSpecificPart());
            System.out.println("uninstalled " + intent.getData().getSchemeSpecificPart());
        }
    }

    private static void registerStats(File dir) {
        int block = ShadowStatFs.BLOCK_SIZE;
        // The disk figures are read once here and stay fixed, while Android's StatFs reports
        // current values on each call.
        ShadowStatFs.registerStats(dir, (int) (dir.getTotalSpace() / block), (int) (dir.getFreeSpace() / block),
                (int) (dir.getUsableSpace() / block));
    }
}
