package standin;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telmemex.assistant.mobile.game.ChildActivities;
import com.telmemex.assistant.mobile.market.util.net.ServerSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the stand-in market server and the app in Robolectric, its host here: PandaSpace, then the
 * launcher activity (main.MainActivity, or game.GameMainActivity with -Dstart=game) with the setting
 * market.server pointed at the server and the manifest's permissions granted; prints the first screen.
 * Any other -Dstart names an activity of the manifest (e.g. focus.GuessYouLikeActivity), which is
 * opened by an explicit intent as a host opens it, with a string extra for each -Dextra.KEY=value.
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart=game|activity]
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartApp {

    @Test
    public void start() throws Exception {
        MarketServer server = new MarketServer(0);
        try {
            String start = System.getProperty("start", "main.MainActivity");
            for (String line : firstScreen(server, "game".equals(start) ? "GameMainActivity" : start)) {
                System.out.println(line);
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Points the setting at the server, starts the app and the launcher activity whose name ends with
     * wanted (else the manifest's activity of that name, by an explicit intent), and gives what its first screen shows: the texts above the lists, then the first list's rows.
     * The Application must not exist yet (@LazyApplication), so that PandaSpace reads the setting.
     */
    static List<String> firstScreen(MarketServer server, String wanted) throws Exception {
        System.setProperty(ServerSetting.KEY, server.url());
        Application app = RuntimeEnvironment.getApplication();
        String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        Shadows.shadowOf(app).grantPermissions(asked);
        ChildActivities.enable();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launch, 0)) {
            if (info.activityInfo.name.endsWith(wanted)) {
                launch.setClassName(app, info.activityInfo.name);
            }
        }
        if (launch.getComponent() == null) {
            launch = new Intent();
            for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_ACTIVITIES).activities) {
                if (info.name.endsWith("." + wanted)) {
                    launch.setClassName(app, info.name);
                }
            }
            for (String key : System.getProperties().stringPropertyNames()) {
                if (key.startsWith("extra.")) {
                    launch.putExtra(key.substring(6), System.getProperty(key));
                }
            }
        }
        Activity main = Robolectric.buildActivity(Activity.class.getClassLoader()
                .loadClass(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        Activity shown = main;
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            ShadowLooper.idleMainLooper();
            shown = main instanceof ActivityGroup && ((ActivityGroup) main).getLocalActivityManager().getCurrentActivity() != null
                    ? ((ActivityGroup) main).getLocalActivityManager().getCurrentActivity() : main;
            if (firstList(shown.getWindow().getDecorView()) != null) {
                break;
            }
        }
        View root = shown.getWindow().getDecorView();
        List<String> lines = new ArrayList<String>();
        lines.add("== " + shown.getClass().getName() + " (stand-in server " + server.url() + ")");
        lines.add("tabs/header: " + texts(root, true));
        AdapterView<?> list = firstList(root);
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            lines.add("row " + (i + 1) + ": " + texts(list.getAdapter().getView(i, null, list), false));
        }
        return lines;
    }

    /** The first list on screen that holds rows (more than its header and footer rows). */
    private static AdapterView<?> firstList(View v) {
        if (v instanceof AdapterView && v.isShown() && ((AdapterView<?>) v).getAdapter() != null
                && ((AdapterView<?>) v).getAdapter().getCount() > (v instanceof ListView
                        ? ((ListView) v).getHeaderViewsCount() + ((ListView) v).getFooterViewsCount() : 0)) {
            return (AdapterView<?>) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            AdapterView<?> found = firstList(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The non-empty texts under v (outside lists when outside is set). */
    private static List<String> texts(View v, boolean outside) {
        List<String> out = new ArrayList<String>();
        if (v.getVisibility() != View.VISIBLE || outside && v instanceof AdapterView) {
            return out;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0) {
            out.add(((TextView) v).getText().toString().trim());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) v).getChildAt(i), outside));
        }
        return out;
    }
}
