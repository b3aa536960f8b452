package com.jt.ticker.newsfeeder.viewer;

import android.os.Handler;

/**
 * Handler that belongs to the article web view. RssMain holds it in webViewHandler and drops it
 * together with the web view in onDestroy.
 */
public class WebViewHandler extends Handler {
}
