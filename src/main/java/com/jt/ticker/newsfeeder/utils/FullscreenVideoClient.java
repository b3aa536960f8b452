package com.jt.ticker.newsfeeder.utils;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.RelativeLayout;

import com.jt.ticker.newsfeeder.viewer.RssMain;

/**
 * Chrome client that shows a page's video full screen: the video's view goes into the video
 * container while the rest of the activity is hidden, until the page leaves full screen, the
 * video ends or back is pressed.
 */
public class FullscreenVideoClient extends WebChromeClient {

    public interface FullscreenListener {
        void onFullscreenChanged(boolean isFullscreen);
    }

    private View nonVideoView;
    private ViewGroup videoContainer;
    private View loadingView;
    private VideoEnabledWebView webView;
    private RssMain main;
    private RelativeLayout videoLayout; // the article page's bar, hidden with the rest
    private int videoLayoutVisibility;
    private FullscreenListener listener;
    private boolean fullscreen;
    private View videoView;
    private CustomViewCallback videoCallback;

    public FullscreenVideoClient(View nonVideoView, ViewGroup videoContainer, View loadingView,
                                 VideoEnabledWebView webView, RssMain main) {
        this.nonVideoView = nonVideoView;
        this.videoContainer = videoContainer;
        this.loadingView = loadingView;
        this.webView = webView;
        this.main = main;
    }

    public void setVideoLayout(RelativeLayout videoLayout) {
        this.videoLayout = videoLayout;
    }

    public void setMain(RssMain main) {
        this.main = main;
    }

    public void setFullscreenListener(FullscreenListener listener) {
        this.listener = listener;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        fullscreen = true;
        // Each page of the pager has its own client; back goes to the one that is full screen
        main.videoClient = this;
        videoView = view;
        videoCallback = callback;
        nonVideoView.setVisibility(View.INVISIBLE);
        videoLayoutVisibility = videoLayout.getVisibility();
        videoLayout.setVisibility(View.GONE);
        videoContainer.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        videoContainer.setVisibility(View.VISIBLE);
        // The page tells the web view's script interface when its videos end
        webView.loadUrl("javascript:(function(){var v=document.getElementsByTagName('video');"
                + "for(var i=0;i<v.length;i++){v[i].addEventListener('ended',function(){"
                + "_VideoEnabledWebView.notifyVideoEnd();});}})()");
        listener.onFullscreenChanged(true);
    }

    @Override
    public void onHideCustomView() {
        // A video that ends outside full screen also lands here
        if (!fullscreen) {
            return;
        }
        fullscreen = false;
        videoContainer.setVisibility(View.GONE);
        videoContainer.removeView(videoView);
        nonVideoView.setVisibility(View.VISIBLE);
        videoLayout.setVisibility(videoLayoutVisibility);
        videoCallback.onCustomViewHidden();
        videoView = null;
        videoCallback = null;
        listener.onFullscreenChanged(false);
    }

    @Override
    public View getVideoLoadingProgressView() {
        return loadingView;
    }

    /** Leaves full screen if a video is shown; returns whether the press was used so. */
    public boolean handleBackPressed() {
        boolean wasFullscreen = fullscreen;
        onHideCustomView();
        return wasFullscreen;
    }
}
