package com.jt.ticker.newsfeeder.utils;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.viewer.RssMain;
import com.jt.ticker.newsfeeder.widget.WidgetUpdateService;

public class FeedWebViewClient extends WebViewClient {

    private static String pendingLogin = null;

    // Page state saved when a Disqus page starts loading
    private Bundle savedState;

    private RssMain rssMain;

    public FeedWebViewClient(RssMain rssMain) {
        this.rssMain = rssMain;
    }

    public static void setPendingLogin(String url) {
        pendingLogin = url;
    }

    @Override
    public void onPageFinished(final WebView view, String url) {
        if (url.contains("disqus.com/next/login-success") && pendingLogin != null) {

            // Allow third-party cookies for the login
            if (Build.VERSION.SDK_INT >= 21) {
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptThirdPartyCookies(view, true);
            }

            // Restore the pre-login state
            if (savedState != null) {
                view.restoreState(savedState);
            }
        }
    }

    @Override
    public void onPageStarted(final WebView view, String url, Bitmap favicon) {
        if (url.contains("disqus.com")) {
            savedState = new Bundle();
            view.saveState(savedState);

        }

        if (!url.contains("feeds.foxnews.com") && !url.contains("redirect")) {
            RssMain.lastArticleUrl = url;
            super.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (RssMain.allowAllLinks) {
            view.loadUrl(url);
        } else {

            String dHostname = null;
            String cHostname = null;


            if (!RssMain.allFeedsActive) {
                try {
                    dHostname = Settings
                            .getHostName(WidgetUpdateService.getFeedKey(view.getContext(), Settings.getFeedName(view
                                    .getContext()).toString()));
                    cHostname = Settings.getHostName(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    dHostname = Settings.getHostName(RssMain.articles.get(RssMain.articlePosition)
                            .getLink());
                    cHostname = Settings.getHostName(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                String cHostnamenosuffix = cHostname.substring(0, cHostname.lastIndexOf("."));
                if (cHostnamenosuffix.startsWith("m.")) {
                    cHostnamenosuffix = cHostnamenosuffix.substring(2);
                }
                Log.e(dHostname, cHostname);

                // Only follow links on the feed's own host or a few known exceptions
                if (dHostname.contains(cHostname) || cHostname.contains(dHostname) || dHostname.equals("feeds.feedburner.com") || dHostname.equals("drudgereportfeed.com") || cHostname.contains("marsdaily") || cHostname.contains("robodaily") || cHostname.contains("gpsdaily") || dHostname.contains("acme.com")) {
                    view.loadUrl(url);
                }

                if (url.contains("disqus.com")) {
                    view.loadUrl(url);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;

    }

}
