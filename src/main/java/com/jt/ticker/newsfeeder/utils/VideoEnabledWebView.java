/*
 * WebView that registers a JavaScript bridge so page scripts can report a finished video and close
 * the full-screen video view, and that builds its own long-press menu. Each load method first
 * calls addJsInterface, which registers the bridge once per view. setWebChromeClient enables
 * JavaScript and keeps the client when it is a FullscreenVideoClient, which notifyVideoEnd later
 * hides. The context menu offers saving an image, or sharing and opening a link, depending on what
 * was pressed.
 */
package com.jt.ticker.newsfeeder.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.viewer.RssMain;

import java.util.Map;

public class VideoEnabledWebView extends WebView
{

    /**
     * Chrome client that handles the custom (typically full-screen) video view
     */
    private FullscreenVideoClient customViewClient;

	/**
	 * Set from getContext() only while a menu action runs and cleared afterwards, so those actions
	 * need the view to be hosted in an RssMain.
	 */
	private  RssMain rssMain;



    // the JavaScript interface is added lazily, on the first load
    private boolean jsInterfaceAdded = false;
    
    public VideoEnabledWebView(Context context)
    {
        super(context);
    }
    
    public VideoEnabledWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    /**
     * Adds the JavaScript interface once.
     */
    private void addJsInterface()
    {
    	if (!jsInterfaceAdded) {
    		addJavascriptInterface(new VideoEnabledWebView.VideoJsInterface(), "_VideoEnabledWebView");
    		jsInterfaceAdded = true;
    	}
    }
    
    @Override
    public void loadData(String data, String mimeType, String encoding)
    {
        addJsInterface();
        super.loadData(data, mimeType, encoding);
    }
    
    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl)
    {
    	addJsInterface();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
    
    @Override
    public void loadUrl(String url)
    {
    	addJsInterface();
        super.loadUrl(url);
    }
    
    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders)
    {
    	addJsInterface();
        super.loadUrl(url, additionalHttpHeaders);
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);
        // Read when the menu opens and captured by the handler, so each action uses the pressed
        // element's URL from getExtra().
        final HitTestResult hitTestResult = getHitTestResult();

		MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {

					case 0:
						if (rssMain == null) {
							rssMain = (RssMain) getContext();
						}
						// If requestStoragePermission(115) returns true the image downloads at
						// once; otherwise its URL is kept in RssMain.cachedFeedName.
						if (rssMain.requestStoragePermission(115)) {
							new ImageDownloadTask(getContext()).execute(new String[]{hitTestResult.getExtra()});
						}else {
							RssMain.cachedFeedName = hitTestResult.getExtra();
						}
						rssMain = null;
						break;
					case 3:
						// Sends the link as both subject and text through a chooser titled with
						// the share string.
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						shareIntent.putExtra(Intent.EXTRA_SUBJECT, hitTestResult.getExtra());
						shareIntent.putExtra(Intent.EXTRA_TEXT, hitTestResult.getExtra());
						getContext().startActivity(Intent.createChooser(shareIntent, getContext().getResources().getString(R.string.share)));
						break;
					case 4:
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(hitTestResult.getExtra()));
						getContext().startActivity(browserIntent);
						break;
					default:
						break;
					case 1:
						if (rssMain == null) {
							rssMain = (RssMain) getContext();
						}
						RssMain.dirtyFlag = true;
						rssMain = null;
				}
				return true;
			}
		};


        if (hitTestResult.getType() == HitTestResult.IMAGE_TYPE ||
            	hitTestResult.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            // The greedy .* runs to the last slash, so only the file name stays in the header; for
            // example, a/b/pic.jpg becomes pic.jpg.
            menu.setHeaderTitle(hitTestResult.getExtra().replaceAll(".*/", ""));
            // Item ids must match the handler's switch cases: 0 saves an image, 3 shares a link,
            // and 4 opens it in a browser.
            menu.add(0, 0, 0, "Save Image").setOnMenuItemClickListener(handler);

        } else if (hitTestResult.getType() == HitTestResult.SRC_ANCHOR_TYPE ||
                	hitTestResult.getType() == HitTestResult.ANCHOR_TYPE) {
            menu.setHeaderTitle(hitTestResult.getExtra());
            menu.add(0, 3, 0, "Share Link").setOnMenuItemClickListener(handler);
            menu.add(0, 4, 0, "Open In Browser").setOnMenuItemClickListener(handler);
        }
    }
    
    @Override
    public boolean performClick()
    {
        // Returns true whatever the superclass reports.
        super.performClick();
        return true;
    }
    
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void setWebChromeClient(WebChromeClient client)
    {
        getSettings().setJavaScriptEnabled(true);
        
        // Other client types are still installed but not kept, so notifyVideoEnd then has nothing
        // to hide.
        if (client instanceof FullscreenVideoClient){
            this.customViewClient = (FullscreenVideoClient) client;

        }
        
        super.setWebChromeClient(client);
    }
    
    /**
     * Interface exposed to JavaScript to notify that a video has ended.
     */
    public class VideoJsInterface
    {
        /**
         * Hides the custom video view on the main thread.
         */
        @JavascriptInterface
        public void notifyVideoEnd()
        {
            Log.d("___", "GOT IT");
            // Must run this on the UI thread
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                public void run()
                {
                    // Null when no FullscreenVideoClient was set, in which case the posted task
                    // does nothing.
                    if (customViewClient != null)
                    {
                        customViewClient.onHideCustomView();
                    }
                }
            });
        }
    }
    
}
