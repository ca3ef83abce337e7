package com.valvoza.ui.text.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.BulletSpan;
import android.text.style.ImageSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StrikethroughSpan;

import com.sun.net.httpserver.HttpServer;
import com.valvoza.ui.utils.TextViewHtmlUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Message HTML as the conversation view renders it (RenderEngineConversationUtil,
 * AtomicMessageViewModel): the application tags become the spans the text view draws, images show
 * the placeholder until their download is in the image cache.
 */
@RunWith(RobolectricTestRunner.class)
public class RenderTextUtilTest {

    private final ApplicationTagsHandler mTagHandler = new ApplicationTagsHandler() {
        @Override
        public void onUnknownTag(String tag) {
        }
    };

    private static String spanned(Spanned text, Object span) {
        return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
    }

    @Test
    public void customTagsAndImagesBecomeSpans() {
        Application app = RuntimeEnvironment.getApplication();
        Spanned text = RenderTextUtil.createFastSpannableHtml(
                "<html><body><center>Weekly report</center><ul><li>first</li><li>second</li></ul>"
                        + "<div><strike>old price</strike> new price <img src=\"http://images.example/a.png\"></div>"
                        + "</body></html>", mTagHandler, app);

        assertTrue(text.toString(), text.toString().startsWith("Weekly report\n"));
        AlignmentSpan[] centered = text.getSpans(0, text.length(), AlignmentSpan.class);
        assertEquals(1, centered.length);
        assertEquals(Layout.Alignment.ALIGN_CENTER, centered[0].getAlignment());
        assertEquals("Weekly report\n", spanned(text, centered[0]));

        BulletSpan[] items = text.getSpans(0, text.length(), BulletSpan.class);
        assertEquals(2, items.length);
        assertEquals("first", spanned(text, items[0]).trim());
        assertEquals("second", spanned(text, items[1]).trim());

        StrikethroughSpan[] struck = text.getSpans(0, text.length(), StrikethroughSpan.class);
        assertEquals(1, struck.length);
        assertEquals("old price", spanned(text, struck[0]));

        ImageSpan[] images = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, images.length);
        assertSame(FastUrlImageParser.DEAFULT_IMAGE, images[0].getDrawable());
        int size = URLImageParser.dpToPixels(app, 24);
        assertEquals(new Rect(0, 0, size, size), images[0].getDrawable().getBounds());
    }

    /**
     * What the handler does when the platform's parser hands it the tags it does not know itself
     * (older platforms pass strike, s, del and li too).
     */
    @Test
    public void handlerPairsNestedTagsAndSkipsIgnoredOnes() {
        Editable out = new SpannableStringBuilder();
        out.append("a ");
        mTagHandler.handleTag(true, "strike", out, null);
        out.append("b ");
        mTagHandler.handleTag(true, "DEL", out, null);
        out.append("c");
        mTagHandler.handleTag(false, "DEL", out, null);
        out.append(" d");
        mTagHandler.handleTag(false, "strike", out, null);
        mTagHandler.handleTag(true, "div", out, null);
        mTagHandler.handleTag(true, "li", out, null);
        out.append("item");
        mTagHandler.handleTag(false, "li", out, null);
        mTagHandler.handleTag(false, "div", out, null);
        mTagHandler.handleTag(true, "center", out, null);
        mTagHandler.handleTag(false, "center", out, null);
        mTagHandler.handleTag(true, "blink", out, null);

        assertEquals("a b c d\nitem\n", out.toString());
        StrikethroughSpan[] struck = out.getSpans(0, out.length(), StrikethroughSpan.class);
        assertEquals(2, struck.length);
        assertEquals("[b c d, c]", new TreeSet<String>(Arrays.asList(spanned(out, struck[0]),
                spanned(out, struck[1]))).toString());
        BulletSpan[] items = out.getSpans(0, out.length(), BulletSpan.class);
        assertEquals(1, items.length);
        assertEquals("item\n", spanned(out, items[0]));
        assertEquals(Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, out.getSpanFlags(items[0]));
        LeadingMarginSpan[] margins = out.getSpans(0, out.length(), LeadingMarginSpan.Standard.class);
        assertEquals(1, margins.length);
        assertEquals("item\n", spanned(out, margins[0]));
        // the empty center leaves no span, and no open mark is left behind
        assertEquals(0, out.getSpans(0, out.length(), AlignmentSpan.class).length);
        for (Object span : out.getSpans(0, out.length(), Object.class)) {
            assertTrue(out.getSpanFlags(span) != Spanned.SPAN_MARK_MARK);
        }
    }

    /** The clean-up steps run before rendering: styles after a Wingdings tag, every run of blank lines. */
    @Test
    public void cleanUpReachesTheWholeMessage() {
        String html = TextViewHtmlUtil.preProcess("<p>smile <span style=\"font-family:Wingdings\">J</span>"
                + " <span style=\"color:red\">late</span></p>");
        assertTrue(html, html.contains("\u263A") && html.contains("<font color=\"red\">late</font>"));
        assertEquals("a\n\nb\n\nend", TextViewHtmlUtil.cleanExtraSpaces(
                new SpannableStringBuilder("a\n\n\n\nb\n\n\n\nend")).toString());
    }

    @Test
    public void downloadedImageReplacesThePlaceholder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bitmap bitmap = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] body = png.toByteArray();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/logo.png", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/logo.png";
            String html = "<div>logo <img src=\"" + url + "\"></div>";
            URLImageDownloadManager manager = URLImageDownloadManager.getInstance(app);

            Spanned before = RenderTextUtil.createSpannableHtml(html, mTagHandler, app);
            assertSame(URLImageParser.DEAFULT_IMAGE, before.getSpans(0, before.length(), ImageSpan.class)[0].getDrawable());
            assertFalse(manager.isDownloadedOrPending(url));

            final CountDownLatch loaded = new CountDownLatch(2);
            final int[] amIds = new int[2];
            URLImageDownloadManager.UrlImageLoadedCallback callback = info -> {
                amIds[(int) loaded.getCount() - 1] = info.mAmId;
                loaded.countDown();
            };
            manager.loadImageIfNeeded(new UrlImageInfo(url, 7, callback));
            manager.loadImageIfNeeded(new UrlImageInfo(url, 8, callback));
            assertTrue(manager.isDownloadedOrPending(url));
            assertTrue(loaded.await(10, TimeUnit.SECONDS));
            assertEquals(15, amIds[0] + amIds[1]);

            Spanned after = RenderTextUtil.createSpannableHtml(html, mTagHandler, app);
            ImageSpan image = after.getSpans(0, after.length(), ImageSpan.class)[0];
            assertEquals(new Rect(0, 0, URLImageParser.dpToPixels(app, 100), URLImageParser.dpToPixels(app, 50)),
                    image.getDrawable().getBounds());
        } finally {
            server.stop(0);
        }
    }

    /**
     * A body cut off mid-transfer is not kept as the cached image, and the URL may be fetched again.
     */
    @Test
    public void cutOffDownloadIsNotCached() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/cut.png", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[1000]);
            exchange.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        server.createContext("/next.png", exchange -> {
            exchange.sendResponseHeaders(200, 1);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(1);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/cut.png";
            URLImageDownloadManager manager = URLImageDownloadManager.getInstance(app);
            final CountDownLatch loaded = new CountDownLatch(1);
            manager.loadImageIfNeeded(new UrlImageInfo(url, 1, null));
            // one worker thread: once the next download is done, the cut one is over too
            manager.loadImageIfNeeded(new UrlImageInfo(url.replace("cut", "next"), 2, info -> loaded.countDown()));
            assertTrue(loaded.await(10, TimeUnit.SECONDS));

            assertNull(manager.getImage(url));
            assertFalse(manager.isDownloadedOrPending(url));
        } finally {
            server.stop(0);
        }
    }
}
