package standin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.hilauncherdev.webconnect.downloadmanage.model.ServerUtil;
import com.telmemex.assistant.mobile.game.ChildActivities;
import com.telmemex.assistant.mobile.market.PandaSpace;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.core.FlowModeConfig;
import com.telmemex.assistant.mobile.market.util.install.AppUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * For tests (with @LazyApplication ON and a tall screen, e.g. w360dp-h2400dp): the stand-in server, the setting pointed at it and the app started
 * through its launcher intent; what the platform does with the app's forward download service; the network.
 */
public final class AppRun {

    public final MarketServer server;
    public final Application app;
    private final Service service;
    private ActivityController<? extends Activity> started;

    public AppRun() throws Exception {
        // an earlier test class may have run the app without this helper: its process state goes too
        newProcess();
        server = StandIn.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        ChildActivities.enable();
        Intent forward = new Intent(app.getPackageName() + ".FORWARD_SERVICE").setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveService(forward, 0);
        service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class), forward).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(forward,
                new ComponentName(app, info.serviceInfo.name), service.onBind(forward));
    }

    /** Starts the app from the launcher and gives the page it shows once its first list has the app. */
    public Activity launch(final String app) throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(this.app.getPackageName());
        for (ResolveInfo info : this.app.getPackageManager().queryIntentActivities(launch, 0)) {
            if (info.activityInfo.name.endsWith("main.MainActivity")) {
                launch.setClassName(this.app, info.activityInfo.name);
            }
        }
        started = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        final Activity main = started.get();
        // the first start shows a splash ad and then a choice of apps: the user skips them
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return skip(shown(main)) && false || row(shown(main), app) != null;
            }
        });
        return ((ActivityGroup) main).getLocalActivityManager().getCurrentActivity();
    }

    private static View shown(Activity main) {
        Activity child = ((ActivityGroup) main).getLocalActivityManager().getCurrentActivity();
        return (child == null ? main : child).getWindow().getDecorView();
    }

    public void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    /** Hands the started downloads to the forward service, as the platform does, and runs the main looper until done. */
    public void await(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && !done.call(); ) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (started.hasExtra("identification")) {
                    service.onStartCommand(started, 0, 1);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    /** The on-screen list row under root that shows the text, or null. */
    public static View row(View root, String text) {
        if (root instanceof ListView) {
            ListView list = (ListView) root;
            for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
                if (shows(list.getChildAt(i), text)) {
                    return list.getChildAt(i);
                }
            }
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = row(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The state button of the app's row under root. */
    public static Button button(View root, String app) {
        View row = row(root, app);
        return row == null ? null : (Button) row.findViewById(R.id.market_state);
    }

    private static boolean skip(View v) {
        if (v instanceof TextView && v.isShown() && "跳过".equals(((TextView) v).getText().toString())) {
            return v.performClick();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (skip(((ViewGroup) v).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** Whether v or a view inside it shows exactly this text. */
    public static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The APK the stand-in serves for package-versionCode, asked of it directly. */
    public byte[] apk(String name) throws Exception {
        return served("/standin/apk/" + name + ".apk");
    }

    /** What the stand-in serves at the path, asked of it directly. */
    public byte[] served(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection(Proxy.NO_PROXY);
        InputStream in = c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) != -1; ) {
            out.write(b, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** What a new process starts without: the list of installed apps and the once-per-process update notice. */
    private static void newProcess() throws Exception {
        Field installed = AppUtil.class.getDeclaredField("appCache");
        installed.setAccessible(true);
        installed.set(null, null);
        FlowModeConfig.updateNotified = false;
    }

    /**
     * The user leaves the app and its process ends. Its static state stays in this JVM: the app's own teardown
     * clears its part; the list of installed apps and the once-per-process update notice start afresh.
     */
    public void stop() throws Exception {
        if (started != null) {
            started.pause().stop().destroy();
        }
        PandaSpace.stopProcessFromOuter(app);
        newProcess();
        StandIn.stop(server);
        ServerUtil.downloadTasklist.clear();
        ServerUtil.finishTasklist.clear();
    }
}
