/*
 * Drives DetailActivity, and the CommentAct and SnapshotActivity pages it launches, in Robolectric
 * against a fresh server from StandIn.start for each test. Asynchronously loaded views are polled
 * with DetailActivityTest.await until they show the expected data. Every detail page built here is
 * added to opened, and stopServer pauses, stops and destroys each one before the server goes down.
 * The helpers read a view's text, check whether an ImageView holds a bitmap, flatten a view tree's
 * texts in order, and find the indicator's white line by intercepting Canvas.drawLine.
 */
package com.telmemex.assistant.mobile.market.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.viewpager.LinePageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import standin.MarketServer;
import standin.StandIn;

/**
 * The detail page against the stand-in market server, reached through the market.server setting
 * (PandaSpace installs it): its comments, a posted comment, and its screenshots with their images.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DetailServerTest {

    private MarketServer server;
    /**
     * Holds the controllers of every detail page opened by openDetail or openFromList, for
     * stopServer to tear down. JUnit makes a new test instance for each test, so the list starts
     * empty every time.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    @Before
    public void startServer() throws Exception {
        server = StandIn.start();
    }

    @After
    public void stopServer() {
        // a live detail page would keep listening to later tests' install events
        for (ActivityController<?> page : opened) {
            page.pause().stop().destroy();
        }
        // Runs after the loop, so every page is destroyed before its server stops.
        StandIn.stop(server);
    }

    /**
     * Returns null instead of throwing when root is null, the id is absent, or the view is not a
     * TextView. This lets await conditions poll views that are not bound yet.
     */
    private static String text(View root, int id) {
        View v = root == null ? null : root.findViewById(id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    /**
     * Passes the package name under the IDENTIFIER extra. setup drives the page through create,
     * start and resume, so it begins loading at once.
     */
    private ActivityController<DetailActivity> openDetail(String pkg) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class);
        intent.putExtra("IDENTIFIER", pkg);
        ActivityController<DetailActivity> page = Robolectric.buildActivity(DetailActivity.class, intent).setup();
        opened.add(page);
        return page;
    }

    @Test
    public void commentsAreListedAndAPostedCommentJoinsThem() throws Exception {
        // Grants every permission the app's manifest requests, so the page's permission checks
        // pass.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.chat";
        // Registers com.example.chat as installed on the shadow package manager before the page
        // opens, so the page finds it on the device.
        shadowOf(app.getPackageManager()).installPackage(installed);
        ActivityController<DetailActivity> page = openDetail("com.example.chat");
        final DetailActivity detail = page.get();
        // The second comment row shows the user name tom only once the comment list has been
        // fetched and bound.
        DetailActivityTest.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "tom".equals(text(detail.findViewById(R.id.detail_comment_content_all_2), R.id.market_comment_item_username));
            }
        });

        // The count beside the score reads 2 before the post and 3 after it.
        assertEquals("2", text(detail.getWindow().getDecorView(), R.id.market_detail_comment_score_num));
        View second = detail.findViewById(R.id.detail_comment_content_all_2);
        assertEquals("2026-12-12", text(second, R.id.market_comment_item_time));
        // tom gave 4 of 5 stars
        ViewGroup stars = (ViewGroup) second.findViewById(R.id.market_comment_item_score_star);
        // Counts the five star children whose background was created from market_star_choose; four
        // chosen stars and one other star give 4.
        int chosen = 0;
        for (int i = 0; i < 5; i++) {
            chosen += shadowOf(stars.getChildAt(i).getBackground()).getCreatedFromResId() == R.drawable.market_star_choose ? 1 : 0;
        }
        assertEquals(4, chosen);

        detail.findViewById(R.id.market_detail_to_comment).performClick();
        // Robolectric records the started intent but does not launch it, so the editor is built by
        // hand from that intent.
        Intent editor = shadowOf(detail).getNextStartedActivity();
        // Paused while the editor is in front, as on a device. The later resume is what the final
        // wait relies on to show the new comment.
        page.pause();
        final CommentAct act = Robolectric.buildActivity(CommentAct.class, editor).setup().get();
        // The editor's title carries the app name of com.example.chat.
        assertEquals("Hello Chat", text(act.getWindow().getDecorView(), R.id.market_nav_title));
        ((EditText) act.findViewById(R.id.comment_content)).setText("Clear voice calls, even abroad.");
        act.findViewById(R.id.comment_star_3).performClick();
        act.findViewById(R.id.comment_add).performClick();
        // a second tap while the first post is on its way posts nothing more
        act.findViewById(R.id.comment_add).performClick();
        // The editor finishes itself once the post returns, so isFinishing marks the end of the
        // round trip.
        DetailActivityTest.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return act.isFinishing();
            }
        });
        assertEquals("评论发表成功", ShadowToast.getTextOfLatestToast());

        // Resuming the page triggers the wait below for the posted comment to appear as the third
        // row.
        page.resume();
        DetailActivityTest.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Clear voice calls, even abroad.".equals(
                        text(detail.findViewById(R.id.detail_comment_content_all_3), R.id.market_comment_item_data));
            }
        });
        assertEquals("3", text(detail.getWindow().getDecorView(), R.id.market_detail_comment_score_num));
    }

    /**
     * True only when the view shows a BitmapDrawable whose bitmap is non-null. An empty view, or a
     * drawable of another type, gives false.
     */
    private static boolean hasBitmap(View image) {
        Drawable shown = ((ImageView) image).getDrawable();
        return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() != null;
    }

    /** The line the indicator draws white (the page it shows as current), from what it draws. */
    private static int litLine(LinePageIndicator indicator) {
        // drawLine is overridden to record each paint's color in call order and draw nothing, so
        // the 1x1 bitmap is only a target. The index of the first white color is the lit line:
        // colors [non-white, white, non-white] give 1, and no white line gives -1.
        final List<Integer> colors = new ArrayList<Integer>();
        indicator.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                colors.add(paint.getColor());
            }
        });
        return colors.indexOf(Color.WHITE);
    }

    @Test
    public void screenshotsOpenFullScreenWithTheIndicatorFollowingThePager() throws Exception {
        final DetailActivity detail = openDetail("com.example.weather").get();
        DetailActivityTest.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Three gallery children are expected, one for each screenshot the server lists
                // for com.example.weather.
                return detail.findViewById(R.id.market_gallery) != null
                        && ((ViewGroup) detail.findViewById(R.id.market_gallery)).getChildCount() == 3;
            }
        });
        final ViewGroup gallery = (ViewGroup) detail.findViewById(R.id.market_gallery);
        DetailActivityTest.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the first and last thumbnails are checked for loaded images before the
                // middle one is tapped.
                return hasBitmap(gallery.getChildAt(0).findViewById(R.id.market_imgView))
                        && hasBitmap(gallery.getChildAt(2).findViewById(R.id.market_imgView));
            }
        });

        // Tapping the thumbnail at index 1 opens the viewer on that page, which the asserts below
        // expect as the current item.
        gallery.getChildAt(1).findViewById(R.id.market_imgView).performClick();
        Intent open = shadowOf(detail).getNextStartedActivity();
        SnapshotActivity shots = Robolectric.buildActivity(SnapshotActivity.class, open).setup().get();

        final ViewPager pager = (ViewPager) shots.findViewById(R.id.market_pager);
        DetailActivityTest.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the pager has created a page that holds a loaded image.
                return pager.getChildCount() > 0 && hasBitmap(pager.getChildAt(0));
            }
        });
        LinePageIndicator indicator = (LinePageIndicator) shots.findViewById(R.id.market_indicator);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, litLine(indicator));
        // Moving the pager moves the indicator's lit line, and setting the indicator moves the
        // pager back, so the two stay linked both ways.
        pager.setCurrentItem(2);
        assertEquals(2, litLine(indicator));
        indicator.setCurrentItem(0);
        assertEquals(0, pager.getCurrentItem());
    }

    /** The texts of the views under root, in order. */
    private static List<String> texts(View root) {
        // Pre-order depth-first walk: a TextView's own text comes before its children's texts, and
        // the loop condition skips views that are not ViewGroups.
        List<String> out = new ArrayList<String>();
        if (root instanceof TextView) {
            out.add(((TextView) root).getText().toString());
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    /** The group headers of the page's safety row, once the detail has loaded. */
    private static List<String> warnings(final DetailActivity page) throws Exception {
        // The safety row fills only after the detail data arrives, so the wait looks for at least
        // one child.
        DetailActivityTest.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.findViewById(R.id.market_warn_icon_layout) != null
                        && ((ViewGroup) page.findViewById(R.id.market_warn_icon_layout)).getChildCount() > 0;
            }
        });
        return texts(page.findViewById(R.id.market_warn_icon_layout));
    }

    /** Opens the detail page the way a list row does (version 2, by package name). */
    private DetailActivity openFromList(String pkg) {
        // A plain Activity acts as the calling list page. The intent it starts is taken from its
        // shadow and replayed into a new DetailActivity.
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        DetailActivity.startFromPackage(list, pkg, 1, true, 1, 0);
        Intent started = shadowOf(list).getNextStartedActivity();
        ActivityController<DetailActivity> page = Robolectric.buildActivity(DetailActivity.class, started).setup();
        opened.add(page);
        return page.get();
    }

    @Test
    public void safetyRowShowsTheAppsOwnScanResults() throws Exception {
        DetailActivity weather = openFromList("com.example.weather");
        // Weather gets three headers and books gets two, so the row reflects each app's own scan
        // results rather than a fixed set.
        assertEquals(Arrays.asList("安全", "有广告", "隐私"), warnings(weather));
        // Tapping the brief makes the market_power panel visible with its detail lines.
        weather.findViewById(R.id.market_power_brief).performClick();
        assertEquals(View.VISIBLE, weather.findViewById(R.id.market_power).getVisibility());
        List<String> shown = texts(weather.findViewById(R.id.market_power));
        // containsAll ignores order and extra lines. On failure, the message prints every text
        // that was found.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("360手机卫士 扫描结果 : 通过", "插屏广告", "读取位置",
                "用于显示所在城市的天气")));

        DetailActivity books = openFromList("com.example.books");
        assertEquals(Arrays.asList("安全", "有广告"), warnings(books));
    }
}
