package com.valvoza.emailcommon.outbrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.valvoza.email.AppStarted;
import com.valvoza.email.R;
import com.valvoza.email.activity.ContainerFragmentActivity;
import com.valvoza.email.activity.EmailActivity;
import com.valvoza.email.activity.OutbrainRecommandationSettingsActivity;
import com.valvoza.email.activity.RecommendationsListFragment;
import com.valvoza.email.activity.SphereWebViewFragment;
import com.valvoza.email.activity.Welcome;
import com.valvoza.email.activity.view.SuggestUpgradeToProDialog;
import com.valvoza.email.provider.EmailProviderTest;
import com.valvoza.emailcommon.Preferences;
import com.valvoza.emailcommon.ads.CommercePosition;
import com.valvoza.emailcommon.outbrain.model.Recommendation;
import com.valvoza.emailcommon.outbrain.model.Site;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.Mailbox;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Recommendations load from the Sphere stand-in (stubs/sphere-server, started here on loopback),
 * and like, dislike and site likes reach it; hiding is kept locally. In the app, the inbox shows
 * them where the settings put them (a row, a banner, a top-bar item) and opens them from there;
 * the recommendations list's swiped rows like, dislike and hide; the settings screen saves where
 * recommendations show, Hidden only for Pro.
 */
@RunWith(RobolectricTestRunner.class)
public class SphereManagerTest {
    private Process mServer;
    private int mPort;

    @Before
    public void startServer() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            mPort = s.getLocalPort();
        }
        mServer = new ProcessBuilder("node", new File("stubs/sphere-server/server.js").getAbsolutePath(), Integer.toString(mPort))
                .redirectErrorStream(true).start();
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                get("/state");
                break;
            } catch (IOException notYet) {
                if (System.currentTimeMillis() > deadline) {
                    throw notYet;
                }
                Thread.sleep(50);
            }
        }
        System.setProperty("sphere.server", "http://127.0.0.1:" + mPort + "/api/v1");
        // the app's Sphere client starts with this test's app and server, as in a new process
        ReflectionHelpers.setStaticField(SphereManager.class, "sInstance", null);
    }

    @After
    public void stopServer() throws Exception {
        mServer.destroy();
        mServer.waitFor();
    }

    @Test
    public void loadsRecommendationsAndSendsLikesDislikesAndSiteLikes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SphereManager sphere = SphereManager.getInstance(app);
        final CountDownLatch loaded = new CountDownLatch(1);
        sphere.registerCallback(new SphereManager.CacheUpdatedCallback() {
            @Override
            public void onRecommendationsCacheUpdated(String categoryId) {
                if ("news".equals(categoryId)) {
                    loaded.countDown();
                }
            }

            @Override
            public void onCategoriesCacheUpdated() {
            }

            @Override
            public void onSiteCacheUpdated() {
            }
        });
        sphere.initIfNeeded();
        sphere.loadRecommendations("news");
        assertTrue(loaded.await(10, TimeUnit.SECONDS));

        List<Recommendation> news = sphere.getUnhiddenRecommendations("news");
        assertEquals(20, news.size());
        Recommendation liked = news.get(0);
        Recommendation disliked = news.get(1);
        Recommendation hidden = news.get(2);
        sphere.setInteresetdInRecommendation(liked.getId(), true);
        sphere.setInteresetdInRecommendation(disliked.getId(), false);
        sphere.likeSite(liked.getSite().getId());
        sphere.hideRecommendation(hidden.getId());

        JSONObject interest = waitForInterest(3);
        assertEquals(Boolean.TRUE, interest.getJSONObject("documents").get(docId(liked)));
        assertEquals(Boolean.FALSE, interest.getJSONObject("documents").get(docId(disliked)));
        assertEquals(Boolean.TRUE, interest.getJSONObject("sites").get(liked.getSite().getId()));
        assertFalse(sphere.getUnhiddenRecommendations("news").contains(hidden));
        assertEquals(19, sphere.getUnhiddenRecommendations("news").size());
    }

    @Test
    public void theInboxShowsTheRecommendationsWhereTheSettingsPutThemAndTheListsRowsLikeDislikeAndHide()
            throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStarted.settle(app);
        Account account = EmailProviderTest.saveAccount(app, "dana@example.com");
        Mailbox mailbox = EmailProviderTest.saveMailbox(app, account.mId, Mailbox.TYPE_INBOX, "INBOX");
        for (int i = 1; i <= 3; i++) {
            // the row takes its place among three conversations at least
            EmailProviderTest.saveMessage(app, account, mailbox, "Mail " + i, "Text " + i, i * 1000L);
        }
        Preferences prefs = Preferences.getPreferences(app);

        // in the list, then below it: a recommendation of the server's, whose tap opens its page
        for (CommercePosition position : new CommercePosition[] { CommercePosition.List, CommercePosition.Banner }) {
            prefs.setCommercePosition(position);
            EmailActivity inbox = Robolectric.buildActivity(EmailActivity.class).setup().get();
            tapRecommendation((ListView) inbox.findViewById(android.R.id.list));
            Fragment page = inbox.getFragmentManager().findFragmentById(R.id.fragment_container);
            assertTrue(String.valueOf(page), page instanceof SphereWebViewFragment);
            assertTrue(((SphereWebViewFragment) page).getUrl().startsWith("http://127.0.0.1:" + mPort + "/"));
        }

        // in the top bar: its item opens the list
        prefs.setCommercePosition(CommercePosition.Actionbar);
        EmailActivity inbox = Robolectric.buildActivity(EmailActivity.class).setup().get();
        Menu menu = new MenuBuilder(inbox);
        inbox.onCreateOptionsMenu(menu);
        inbox.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.recommendations).isVisible());
        assertTrue(inbox.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.recommendations, 0));
        RecommendationsListFragment fragment = (RecommendationsListFragment) inbox.getFragmentManager()
                .findFragmentById(R.id.fragment_container);
        ListView list = fragment.getListView();
        long deadline = System.currentTimeMillis() + 10000;
        while (list.getAdapter().getCount() - list.getFooterViewsCount() < 20 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(20, list.getAdapter().getCount() - list.getFooterViewsCount());
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        Recommendation liked = (Recommendation) list.getItemAtPosition(0);
        Recommendation disliked = (Recommendation) list.getItemAtPosition(1);
        Recommendation hidden = (Recommendation) list.getItemAtPosition(2);

        swipe(list, 0, true).findViewById(R.id.interested_button).performClick();
        swipe(list, 1, true).findViewById(R.id.not_interested_button).performClick();
        swipe(list, 2, false);
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject interest = waitForInterest(2);
        assertEquals(Boolean.TRUE, interest.getJSONObject("documents").get(docId(liked)));
        assertEquals(Boolean.FALSE, interest.getJSONObject("documents").get(docId(disliked)));
        assertEquals(19, list.getAdapter().getCount() - list.getFooterViewsCount());
        for (int i = 0; i < 19; i++) {
            assertFalse(hidden.getId().equals(((Recommendation) list.getItemAtPosition(i)).getId()));
        }
        assertEquals(Typeface.createFromAsset(app.getAssets(), "fonts/sphere_fonts.ttf"),
                ((TextView) list.getChildAt(0).findViewById(R.id.source_heart_icon)).getTypeface());
    }

    /** Waits for the conversation list to show a recommendation (row or banner) and taps it. */
    private static void tapRecommendation(ListView list) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (row.getVisibility() == View.VISIBLE && row.findViewById(R.id.discover_button) != null) {
                    float x = list.getWidth() / 2f;
                    float y = row.getTop() + row.getHeight() / 2f;
                    long t = SystemClock.uptimeMillis();
                    list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                    list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                    shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
                    return;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no recommendation shown");
    }

    /** Scrolls to the top, drags the row at the position more than half its width sideways; returns the row. */
    private static View swipe(ListView list, int position, boolean right) {
        list.setSelection(0);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = list.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        float dx = (right ? 0.7f : -0.7f) * row.getWidth();
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x + dx, y, 0));
        return row;
    }

    @Test
    public void theSettingsScreenSavesThePositionAndKeepsHiddenForPro() {
        Application app = RuntimeEnvironment.getApplication();
        OutbrainRecommandationSettingsActivity settings = Robolectric.buildActivity(OutbrainRecommandationSettingsActivity.class)
                .setup().get();
        Preferences prefs = Preferences.getPreferences(app);

        settings.findViewById(R.id.radio_below_list).performClick();
        assertEquals(CommercePosition.Banner, prefs.getCommercePosition());
        settings.findViewById(R.id.radio_in_top_bar).performClick();
        assertEquals(CommercePosition.Actionbar, prefs.getCommercePosition());

        // a free user: Hidden suggests the upgrade and the top bar stays chosen
        settings.findViewById(R.id.radio_hidden).performClick();
        settings.getFragmentManager().executePendingTransactions();
        assertTrue(settings.getFragmentManager().findFragmentByTag("SuggestUpgrade") instanceof SuggestUpgradeToProDialog);
        assertEquals(CommercePosition.Actionbar, prefs.getCommercePosition());
        assertTrue(((android.widget.RadioButton) settings.findViewById(R.id.radio_in_top_bar)).isChecked());

        // leaving reopens the inbox with the new position
        settings.onBackPressed();
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertNotNull(restart);
        assertEquals(Welcome.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /** The tutorial that the recommendations list opens the first time shows the sites, hearts dimmed. */
    @Test
    public void theFirstTutorialShowsTheSites() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SphereManager sphere = SphereManager.getInstance(app);
        sphere.initIfNeeded();
        sphere.loadRecommendedSites();
        Intent intent = new Intent(app, ContainerFragmentActivity.class)
                .putExtra(ContainerFragmentActivity.TUTORIAL_TYPE_KEY_STRING, 1);
        ContainerFragmentActivity tutorial = Robolectric.buildActivity(ContainerFragmentActivity.class, intent).setup().get();
        View page = ((DialogFragment) tutorial.getSupportFragmentManager().findFragmentByTag("Tutorial"))
                .getDialog().getWindow().getDecorView();
        GridView sites = (GridView) page.findViewById(R.id.gridview);
        long deadline = System.currentTimeMillis() + 10000;
        while (sites.getChildCount() < 4 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            page.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            page.layout(0, 0, 480, 800);
            Thread.sleep(20);
        }
        assertEquals(4, sites.getChildCount());
        assertEquals(210, Color.alpha(((TextView) sites.getChildAt(0).findViewById(R.id.heart_icon)).getCurrentTextColor()));
    }

    /** The preloaded sites' prefetch reports its end only once every site is in the cache. */
    @Test
    public void thePrefetchEndsOnceEverySiteIsCached() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final SphereDataCache cache = new SphereDataCache(Preferences.getPreferences(app));
        TaskContext taskContext = new TaskContext(cache);
        List<Site> sites = new ArrayList<Site>();
        for (String site : new String[] { "forbes", "espn" }) {
            sites.add(new Site(site, site, "http://127.0.0.1:" + mPort + "/api/v1/sites/" + site, false, null, true));
        }
        final int[] cachedAtEnd = { -1 };
        final CountDownLatch ended = new CountDownLatch(1);
        PrefetchSitesTaskManager.prefetch(app, taskContext, new SphereRequestFactory(), sites, new SphereDataLoader.Callback() {
            public void onRecommendationsLoaded(String categoryId) { }
            public void onMoreRecommendationsLoaded(String categoryId) { }
            public void onRecommendedCategoriesLoaded() { }
            public void onRecommendedSitesLoaded() {
                cachedAtEnd[0] = cache.getSites().size();
                ended.countDown();
            }
        });
        // the fetches wait for the client to start, as they do in the app
        Thread.sleep(300);
        taskContext.getWaitForInitLatch().countDown();
        assertTrue(ended.await(10, TimeUnit.SECONDS));
        assertEquals(2, cachedAtEnd[0]);
    }

    private static String docId(Recommendation recommendation) {
        return recommendation.getId().substring(recommendation.getId().lastIndexOf('/') + 1);
    }

    private JSONObject waitForInterest(int count) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            JSONObject interest = new JSONObject(get("/state")).getJSONObject("interest");
            int recorded = interest.getJSONObject("documents").length() + interest.getJSONObject("sites").length();
            if (recorded >= count || System.currentTimeMillis() > deadline) {
                return interest;
            }
            Thread.sleep(50);
        }
    }

    private String get(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + mPort + path).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
