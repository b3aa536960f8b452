package com.jt.ticker.newsfeeder.viewer;

import android.os.AsyncTask;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jt.ticker.newsfeeder.utils.FeedWebViewClient;

import org.jsoup.Jsoup;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads an article's page, finds the Disqus thread it embeds and shows that thread in RssMain's
 * comments popup. A page without a thread leaves the popup closed.
 */
public class CommentLoader extends AsyncTask<String, Void, String[]> {
    private static final Pattern SHORTNAME = Pattern.compile("disqus_shortname\\s*=\\s*['\"]([^'\"]+)|([\\w-]+)\\.disqus\\.com/embed\\.js");
    private static final Pattern IDENTIFIER = Pattern.compile("disqus_identifier\\s*=\\s*['\"]([^'\"]+)");
    private final WeakReference<RssMain> mainRef;

    public CommentLoader(RssMain main) {
        mainRef = new WeakReference<>(main);
    }

    // Returns {identifier, shortname}; without an identifier on the page Disqus keys the thread by
    // the page's address, so that is used instead.
    @Override
    protected String[] doInBackground(String... urls) {
        try {
            String page = Jsoup.connect(urls[0]).get().html();
            Matcher shortname = SHORTNAME.matcher(page);
            if (!shortname.find()) {
                return null;
            }
            Matcher identifier = IDENTIFIER.matcher(page);
            return new String[]{identifier.find() ? identifier.group(1) : urls[0],
                    shortname.group(1) != null ? shortname.group(1) : shortname.group(2)};
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String[] thread) {
        RssMain main = mainRef.get();
        // Back may have closed the popup while the page was loading.
        if (main == null || main.popupWindow == null) {
            return;
        }
        if (thread == null) {
            RssMain.commentsShowing = false;
            return;
        }
        WebView webView = new WebView(main);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new FeedWebViewClient(main));
        webView.loadDataWithBaseURL("http://" + thread[1] + ".disqus.com/", main.buildDisqusHtml(thread[0], thread[1]),
                "text/html", "utf-8", null);
        main.popupWindow.setContentView(webView);
        main.popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        main.popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // Not focusable, so back still reaches RssMain.onBackPressed, which closes the popup.
        main.popupWindow.showAtLocation(main.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
}
