package com.valvoza.emailcommon.outbrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.valvoza.emailcommon.outbrain.model.Recommendation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Recommendations load from the Sphere stand-in (stubs/sphere-server, started here on loopback),
 * and like, dislike and site likes reach it; hiding is kept locally.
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
