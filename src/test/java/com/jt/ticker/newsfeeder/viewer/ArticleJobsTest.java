/*
 * Robolectric tests of the actions on single articles in RssMain. They cover sharing from a row,
 * from the feed and from a link inside the page; saving, listing and removing articles; file
 * downloads and image saves that wait for the storage permission; and full-screen video in the
 * article's web view. Before each test a new activity is launched on a served RSS feed and the
 * test waits until the third story shows; after each test the server closes and Jobs.newProcess
 * runs again. The private helpers drive the row popup menu, find an article's page in the pager,
 * pick web-view context-menu entries and read the text of the last share intent.
 */
package com.jt.ticker.newsfeeder.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;

import com.jt.ticker.newsfeeder.FeedServer;
import com.jt.ticker.newsfeeder.Jobs;
import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.utils.FullscreenVideoClient;
import com.jt.ticker.newsfeeder.utils.GifDecoder;
import com.jt.ticker.newsfeeder.utils.GifEncoder;
import com.jt.ticker.newsfeeder.utils.VideoEnabledWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** J8 save, J9 share, J10 WebView extras: the article actions of RssMain. */
@RunWith(RobolectricTestRunner.class)
public class ArticleJobsTest {
    private final FeedServer server = new FeedServer();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set in launchOnFeed, which runs before every test; every helper reads them, so no helper may
     * run before that setup.
     */
    private RssMain activity;
    private ViewGroup list;

    public ArticleJobsTest() throws Exception {
    }

    @Before
    public void launchOnFeed() throws Exception {
        Jobs.newProcess();
        Jobs.subscribe(context, "Test Feed", server.serveResource("/feed.xml", "/feeds/rss.xml"));
        activity = Robolectric.buildActivity(RssMain.class).setup().get();
        list = activity.findViewById(R.id.rss_recycler_view);
        // The list is not filled until the third story shows, and settle lets the rest of the UI
        // catch up, so row lookups by title find their views.
        assertTrue(Jobs.idleUntil(() -> Jobs.texts(list).contains("Third story")));
        Jobs.settle();
    }

    @After
    public void stopServer() {
        server.close();
        Jobs.newProcess();
    }

    /**
     * Opens the row's more-menu and picks the popup item with this id. It then settles so that
     * toasts, list changes and started intents exist before the caller asserts.
     */
    private void rowMenu(String title, int itemId) throws Exception {
        Jobs.row(list, title).findViewById(R.id.recycler_more).performClick();
        Jobs.clickPopupItem(itemId);
        Jobs.settle();
    }

    /** Taps the article's row and returns the web view of its page in the article pager. */
    private VideoEnabledWebView openArticle(String title, String link) throws Exception {
        Jobs.row(list, title).findViewById(R.id.rss_container).performClick();
        Jobs.settle();
        // The pager can hold several pages. The page whose texts include the Link line with this
        // address is the article's page, and the page's lower web view is returned.
        for (int i = 0; i < activity.articlePager.getChildCount(); i++) {
            View page = activity.articlePager.getChildAt(i);
            if (Jobs.texts(page).contains("Link: " + link)) {
                return page.findViewById(R.id.lower_webview);
            }
        }
        throw new AssertionError("no page for " + link);
    }

    /** Long-presses the web view on a hit of this type and picks the context menu entry. */
    private void contextMenu(VideoEnabledWebView webView, int hitType, String extra, String entry) {
        // Sets the hit-test result the web view will report, so the context menu it shows is built
        // for this hit type and extra. The menu is taken as the latest dialog, and entries are
        // matched by their label text.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(hitType, extra));
        webView.showContextMenu();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (entries.getAdapter().getItem(i).toString().equals(entry)) {
                // Clicks the entry by its position with no view. Only the first label that matches
                // is clicked; if no label matches, the method throws after the loop.
                entries.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /** The text that the chooser started last shares. */
    private String sharedText() {
        // Takes the next started activity, so each call consumes one started intent. That intent
        // must be a chooser wrapping an ACTION_SEND, and the SEND's text is what gets returned.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareArticleFeedAndLink() throws Exception {
        // Sharing from a row sends that article's link.
        rowMenu("Second story", R.id.share);
        assertEquals("http://127.0.0.1/two", sharedText());

        Jobs.openFeed(activity, "Test Feed");
        GridView drawerIcons = activity.findViewById(R.id.toolbar_actions);
        // Position 2 of the toolbar actions grid shares the open feed, and what it sends is the
        // feed's address on the server.
        drawerIcons.performItemClick(drawerIcons.getChildAt(2), 2, 2);
        assertEquals(server.url("/feed.xml"), sharedText());

        VideoEnabledWebView webView = openArticle("First story", "http://127.0.0.1/one");
        // A long-press on an anchor shares the anchor's target, not the article's own link.
        contextMenu(webView, WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://127.0.0.1/elsewhere", "Share Link");
        assertEquals("http://127.0.0.1/elsewhere", sharedText());
    }

    /** A GIF of two frames, one red and one blue, as GifEncoder writes it. */
    private static byte[] twoFrameGif() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GifEncoder encoder = new GifEncoder();
        // The encoder writes into the byte stream. Frames are added between start and finish, and
        // finish must run before the bytes are taken, or the stream is incomplete.
        encoder.start(out);
        for (int color : new int[]{Color.RED, Color.BLUE}) {
            // Each frame is a 4 by 4 bitmap filled with one colour, so the two frames differ. Each
            // setDelay call comes after its frame's addFrame.
            Bitmap frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            frame.eraseColor(color);
            encoder.addFrame(frame);
            encoder.setDelay(100);
        }
        encoder.finish();
        return out.toByteArray();
    }

    private static int frameCount(File gif) {
        try (InputStream in = new FileInputStream(gif)) {
            GifDecoder decoder = new GifDecoder();
            // Uses the file's length as the size. Any exception, including a file that does not
            // exist yet, returns -1, so the idleUntil polls that call this keep waiting instead of
            // failing.
            decoder.read(in, (int) gif.length());
            return decoder.getFrameCount();
        } catch (Exception e) {
            return -1;
        }
    }

    @Test
    public void downloadSaveImageAndFullScreenVideo() throws Exception {
        VideoEnabledWebView webView = openArticle("First story", "http://127.0.0.1/one");

        // A file link: the download waits for the storage permission, then goes to the DownloadManager
        shadowOf(webView).getDownloadListener().onDownloadStart(server.url("/files/guide.pdf"), "", "", "application/pdf", 10);
        // At first the download only asks for the permission: the last request carries code 114,
        // and the DownloadManager has no request yet.
        assertEquals(114, shadowOf(activity).getLastRequestedPermission().requestCode);
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(downloads).getRequestCount());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is granted in the shadow and the result is delivered with the same code
        // 114. Only then is exactly one request queued, for the file's address, with a destination
        // ending in Download/guide.pdf.
        activity.onRequestPermissionsResult(114, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
        assertEquals(server.url("/files/guide.pdf"), request.getUri().toString());
        assertTrue(request.getDestination().getPath(), request.getDestination().getPath().endsWith("/Download/guide.pdf"));

        // An animated image keeps both its frames when saved to Download/
        File saved = new File(Environment.getExternalStorageDirectory(), "Download/anim.gif");
        // The Download directory is created up front. The saved file is then polled until it
        // decodes to two frames, which shows the saved image kept both frames of the animation.
        saved.getParentFile().mkdirs();
        contextMenu(webView, WebView.HitTestResult.IMAGE_TYPE, server.serve("/img/anim.gif", twoFrameGif()), "Save Image");
        assertTrue(Jobs.idleUntil(() -> frameCount(saved) == 2));

        // A page video goes full screen and comes back when it ends
        FullscreenVideoClient client = (FullscreenVideoClient) shadowOf(webView).getWebChromeClient();
        View video = new View(activity);
        AtomicBoolean hidden = new AtomicBoolean();
        client.onShowCustomView(video, () -> hidden.set(true));
        // Masking with both flags checks that each one is set on the window while other window
        // flags are ignored.
        int fullScreen = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals(fullScreen, activity.getWindow().getAttributes().flags & fullScreen);
        assertEquals(video.getParent(), activity.findViewById(R.id.videoLayout));
        ((VideoEnabledWebView.VideoJsInterface) shadowOf(webView).getJavascriptInterface("_VideoEnabledWebView")).notifyVideoEnd();
        Jobs.settle();
        assertEquals(0, activity.getWindow().getAttributes().flags & fullScreen);
        assertEquals(View.VISIBLE, activity.toolbar.getVisibility());
        assertTrue(hidden.get());
    }

    @Test
    public void saveListAndRemoveArticles() throws Exception {
        rowMenu("First story", R.id.save);
        assertEquals("Saved: First story", ShadowToast.getTextOfLatestToast());
        rowMenu("Second story", R.id.save);

        GridView drawerIcons = activity.findViewById(R.id.toolbar_actions);
        // Position 0 of the toolbar actions grid opens the saved list. The list shows both saved
        // stories in the order they were saved, under the title Saved Articles.
        drawerIcons.performItemClick(drawerIcons.getChildAt(0), 0, 0);
        Jobs.settle();
        assertEquals(Arrays.asList("First story", "Second story"), Jobs.texts(list));
        assertEquals("Saved Articles", activity.getActionBarTitle().toString());

        rowMenu("First story", R.id.remove);
        // The removed row is polled for because it leaves the list only after the list updates.
        // The stored saved list then holds one article.
        assertTrue(Jobs.idleUntil(() -> !Jobs.texts(list).contains("First story")));
        assertEquals(1, RssMain.loadSavedArticles(context).size());
    }

    @Test
    public void savedListWhenEmptyAndSharingFromIt() throws Exception {
        GridView drawerIcons = activity.findViewById(R.id.toolbar_actions);
        drawerIcons.performItemClick(drawerIcons.getChildAt(0), 0, 0);
        // Opening the saved list with nothing saved shows the empty text, and the action-bar title
        // stays All Feeds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(Jobs.texts(activity.rootView).contains("No saved articles"));
        assertEquals("All Feeds", activity.getActionBarTitle().toString());

        rowMenu("Third story", R.id.save);
        drawerIcons.performItemClick(drawerIcons.getChildAt(0), 0, 0);
        Jobs.settle();
        // Saving the same story again, this time from inside the saved list, is refused with a
        // toast and leaves one stored article. Sharing from that list still sends the story's
        // link.
        rowMenu("Third story", R.id.save);
        assertEquals("This article is already saved", ShadowToast.getTextOfLatestToast());
        assertEquals(1, RssMain.loadSavedArticles(context).size());
        rowMenu("Third story", R.id.share);
        assertEquals("http://127.0.0.1/three", sharedText());
    }

    @Test
    public void storagePermissionRefusedThenGrantedLater() throws Exception {
        VideoEnabledWebView webView = openArticle("First story", "http://127.0.0.1/one");
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        shadowOf(webView).getDownloadListener().onDownloadStart(server.url("/files/guide.pdf"), "", "", "application/pdf", 10);
        // A denied result leaves nothing queued with the DownloadManager.
        activity.onRequestPermissionsResult(114, storage, new int[]{PackageManager.PERMISSION_DENIED});
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(downloads).getRequestCount());

        // The image waits for the permission and is saved once it is granted
        File saved = new File(Environment.getExternalStorageDirectory(), "Download/later.gif");
        saved.getParentFile().mkdirs();
        contextMenu(webView, WebView.HitTestResult.IMAGE_TYPE, server.serve("/img/later.gif", twoFrameGif()), "Save Image");
        // Saving an image asks again, under code 115, and no file is written while the permission
        // is missing. Delivering the grant with 115 starts the save, which is then polled to
        // completion.
        assertEquals(115, shadowOf(activity).getLastRequestedPermission().requestCode);
        Jobs.settle();
        assertTrue(!saved.exists());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        activity.onRequestPermissionsResult(115, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(Jobs.idleUntil(() -> frameCount(saved) == 2));
    }

    @Test
    public void backLeavesFullScreenVideoThenTheArticle() throws Exception {
        VideoEnabledWebView webView = openArticle("First story", "http://127.0.0.1/one");
        ((FullscreenVideoClient) shadowOf(webView).getWebChromeClient()).onShowCustomView(new View(activity), () -> { });
        // Showing the custom view hides the toolbar. The first Back leaves full screen and keeps
        // the article open (descShowing stays true); the second Back closes the article and
        // returns to the All Feeds list.
        assertEquals(View.GONE, activity.toolbar.getVisibility());

        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.toolbar.getVisibility());
        assertTrue(RssMain.descShowing);
        activity.onBackPressed();
        assertTrue(!RssMain.descShowing);
        assertEquals("All Feeds", activity.getActionBarTitle().toString());
    }
}
