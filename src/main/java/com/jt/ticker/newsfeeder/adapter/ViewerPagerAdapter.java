/*
 * Builds one pager page per article: a layout holding a video-capable WebView, a progress bar, a
 * navigation strip and a link to the full article. instantiateItem themes the page, configures the
 * WebView, and attaches a FullscreenVideoClient that it also stores on the RssMain activity. It
 * then loads article HTML from RssMain.buildArticleHtml. The fullscreen listener hides or restores
 * the toolbar, drawer, navigation strip and paging, and changes window flags and margins on the
 * shared activity. The activity is held weakly and read through get() without checks, so it must
 * be alive while pages are built or used.
 */
package com.jt.ticker.newsfeeder.adapter;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.utils.FeedItem;
import com.jt.ticker.newsfeeder.utils.FeedWebViewClient;
import com.jt.ticker.newsfeeder.utils.FullscreenVideoClient;
import com.jt.ticker.newsfeeder.utils.VideoEnabledWebView;
import com.jt.ticker.newsfeeder.viewer.RssMain;
import com.jt.ticker.newsfeeder.views.JazzyViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ViewerPagerAdapter extends android.support.v4.view.PagerAdapter
{
	private JazzyViewPager pager;
	private WeakReference<RssMain> activityRef;
	private ArrayList<FeedItem> articles;
	public int position;
	/**
	 * Read once at construction; other theme checks below read the preference again, or
	 * RssMain.darkTheme, at the time each page is built.
	 */
	private boolean darkTheme;

	public ViewerPagerAdapter(RssMain rssMain, ArrayList<FeedItem> articles, JazzyViewPager viewPager)
	{
		this.darkTheme   = Settings.getBooleanPref(rssMain.getApplicationContext(), "viewer_theme");
		this.articles    = articles;
		this.activityRef = new WeakReference<>(rssMain);
		this.pager       = viewPager;
	}

	public FeedItem getArticle(int position)
	{
		// Throws IndexOutOfBoundsException for a position outside the article list.
		return articles.get(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position)
	{
		// set the layout
		ViewGroup layout = (ViewGroup) LayoutInflater.from(activityRef.get()).inflate(R.layout.lower_webview, container, false);
		final VideoEnabledWebView webView = (VideoEnabledWebView) layout.findViewById(R.id.lower_webview);
		final ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.pb_lowerwebview);
		final RelativeLayout navContainer = (RelativeLayout) layout.findViewById(R.id.nav_container);
		TextView seeFullArticle = (TextView) layout.findViewById(R.id.see_full_article);

		int linkColor = darkTheme ? ContextCompat.getColor(activityRef.get().getApplicationContext(), R.color.linkColorPrimary) : ContextCompat.getColor(activityRef.get().getApplicationContext(), R.color.linkColorPrimaryDark);
		// Masking with 0xFFFFFF drops the alpha byte so the font tag gets a six-digit hex color;
		// for example, 0xFF3366CC becomes "#3366CC".
		String linkString = activityRef.get().getResources().getString(R.string.link) + " <u><font color='"+ String.format("#%06X", 0xFFFFFF & linkColor) + "'>" + articles.get(position).getLink();
		// The fromHtml overload that takes a mode exists only from API 24; older devices use the
		// one-argument form.
		if(Build.VERSION.SDK_INT >= 24)
		{
			seeFullArticle.setText(Html.fromHtml(linkString, Html.FROM_HTML_MODE_LEGACY));
		}
		else
		{
			seeFullArticle.setText(Html.fromHtml(linkString));
		}

		//Handle Theme
		int textColor = darkTheme ? ContextCompat.getColor(activityRef.get().getApplicationContext(), R.color.textColorPrimary) : ContextCompat.getColor(activityRef.get().getApplicationContext(), R.color.textColorPrimaryDark);
		seeFullArticle.setTextColor(textColor);

		// The navigation strip is colorPrimary in the light theme and black in the dark theme; the
		// WebView background below follows the same rule.
		if(!Settings.getBooleanPref(activityRef.get().getApplicationContext(), "viewer_theme"))
		{
			navContainer.setBackgroundColor(ContextCompat.getColor(activityRef.get().getApplicationContext(), R.color.colorPrimary));
		}
		else
		{
			navContainer.setBackgroundColor(Color.BLACK);
		}
		navContainer.setVisibility(View.VISIBLE);

		int bgColor = Settings.getBooleanPref(activityRef.get().getApplicationContext(), "viewer_theme") ? Color.BLACK : ContextCompat.getColor(activityRef.get().getApplicationContext(), R.color.colorPrimary);
		webView.setBackgroundColor(bgColor);

		progressBar.setProgressDrawable(activityRef.get().getResources().getDrawable(R.drawable.progress));

		// Set the context menu to activity
		activityRef.get().registerForContextMenu(webView);

		// Set the webview settings
		WebSettings webSettings = webView.getSettings();
		// JavaScript and DOM storage are on so article pages can run their scripts.
		// LOAD_CACHE_ELSE_NETWORK serves any cached copy before going to the network.
		webSettings.setEnableSmoothTransition(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setAppCacheEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setUseWideViewPort(true);
		webSettings.setSaveFormData(true);
		webSettings.setSavePassword(true);
		webSettings.setGeolocationEnabled(false);

		// API 16 and below render this WebView with a software layer.
		if(Build.VERSION.SDK_INT <= 16)
		{
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		//Handle video views
		DrawerLayout drawerLayout = activityRef.get().drawerLayout;
		View loadingView = activityRef.get().getLayoutInflater().inflate(R.layout.view_loading_video, null);
		ViewGroup videoLayout = (ViewGroup) activityRef.get().findViewById(R.id.videoLayout);
		// Every instantiated page replaces the activity's videoClient, so the activity holds the
		// client of the page built last, which may be one built ahead of the visible page.
		activityRef.get().videoClient = new FullscreenVideoClient(drawerLayout,
													videoLayout, loadingView, webView, activityRef.get())
		{
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				super.onProgressChanged(view, newProgress);
				// WebChromeClient reports progress from 0 to 100, matching this max.
				progressBar.setMax(100);
				if(RssMain.showLoadingProgress)
				{
					// Below 95 the bar shows the progress; from 95 to 99 nothing changes; at 100
					// it fills, fades out and is hidden after 1000 ms. For example, a report of 97
					// leaves the bar at its last value.
					if(newProgress < 95)
					{
						progressBar.setVisibility(View.VISIBLE);
						progressBar.setProgress(newProgress);
					}
					else if(newProgress == 100)
					{
						progressBar.setProgress(100);
						Animation fadeOut = AnimationUtils.loadAnimation(activityRef.get(), R.anim.fadeout);
						progressBar.startAnimation(fadeOut);

						//delay the animation hide for 1 sec
						new Handler().postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								progressBar.setVisibility(View.INVISIBLE);
							}
						}, 1000);
					}

				}
			}
		};

		activityRef.get().videoClient.setVideoLayout(navContainer);
		activityRef.get().videoClient.setMain(activityRef.get());
		activityRef.get().videoClient.setFullscreenListener(new FullscreenVideoClient.FullscreenListener()
		{
			@Override
			public void onFullscreenChanged(boolean isFullscreen)
			{
				// Entering fullscreen: in pager mode, the navigation strip and overlay are hidden
				// and paging is disabled, so a swipe cannot change the article during a video.
				if(isFullscreen)
				{
					progressBar.setVisibility(View.INVISIBLE);
					if(RssMain.pagerMode)
					{
						navContainer.setVisibility(View.GONE);
						activityRef.get().contentOverlay.setVisibility(View.GONE);
						activityRef.get().articlePager.setPagingEnabled(false);
					}
					WindowManager.LayoutParams attrs = activityRef.get().getWindow().getAttributes();
					// Flags are OR-ed in here and cleared with AND-NOT on exit, leaving other
					// window flags untouched.
					attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
					attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					activityRef.get().getWindow().setAttributes(attrs);
					// IMMERSIVE_STICKY exists only from API 19; older devices only hide the
					// navigation bar.
					if (android.os.Build.VERSION.SDK_INT >= 19)
					{
						activityRef.get().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
					}
					else
					{
						activityRef.get().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
					}
					activityRef.get().toolbar.setVisibility(View.GONE);
					activityRef.get().updateDrawerMargins(0);
				}
				else
				{
					WindowManager.LayoutParams attrs = activityRef.get().getWindow().getAttributes();
					attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
					activityRef.get().getWindow().setAttributes(attrs);
					activityRef.get().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
					// Leaving fullscreen in landscape with a smallest width of at least 360dp
					// shows the drawer again and sets fullscreenEnabled.
					if(activityRef.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
							&& activityRef.get().getSmallestWidthDp() >= 360)
					{
						activityRef.get().drawerLayout.setVisibility(View.VISIBLE);
						RssMain.fullscreenEnabled = true;
					}
					activityRef.get().toolbar.setVisibility(View.VISIBLE);
					if(RssMain.pagerMode)
					{
						navContainer.setVisibility(View.VISIBLE);
						activityRef.get().contentOverlay.setVisibility(View.VISIBLE);
						activityRef.get().articlePager.setPagingEnabled(true);
					}
					// Outside the landscape layout, the content gets its top margin back equal to
					// the action bar height, now that the toolbar is visible again.
					if(!RssMain.isLandscapeLayout)
					{
						DrawerLayout.LayoutParams ll =  (DrawerLayout.LayoutParams) activityRef.get().contentContainer.getLayoutParams();
						ll.setMargins(0, activityRef.get().getActionBarSize(),0,0);
						activityRef.get().contentContainer.setLayoutParams(ll);
					}
					activityRef.get().updateDrawerMargins(0);
				}

				// Entering fullscreen in landscape at 360dp or more clears content_frame's left
				// margin and hides the drawer. Leaving in landscape restores
				// drawer_content_padding. Any exception in either branch is printed and the layout
				// is left as it was.
				if(isFullscreen && activityRef.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
						&& activityRef.get().getSmallestWidthDp() >= 360)
				{
					try
					{
						FrameLayout fr = (FrameLayout) activityRef.get().findViewById(R.id.content_frame);
						FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)fr.getLayoutParams();
						params.leftMargin = 0;
						activityRef.get().drawerLayout.setVisibility(View.GONE);
						fr.setLayoutParams(params);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else if(isFullscreen && activityRef.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
						&& activityRef.get().getSmallestWidthDp() >= 360)
				{
					RssMain.fullscreenEnabled = true;
				}
				else if(!isFullscreen && activityRef.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				{

					try
					{
						FrameLayout fr = (FrameLayout) activityRef.get().findViewById(R.id.content_frame);
						FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)fr.getLayoutParams();
						params.leftMargin = (int) activityRef.get().getResources().getDimension(R.dimen.drawer_content_padding);
						fr.setLayoutParams(params);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else if(!isFullscreen && activityRef.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				{
					RssMain.fullscreenEnabled = true;
				}
			}
		});

		webView.setDownloadListener(activityRef.get().downloadListener);

		// Set the webview client and chromeClient
		webView.setWebViewClient(new FeedWebViewClient(activityRef.get()));
		webView.setWebChromeClient(activityRef.get().videoClient);

		// If getDate fails, timeStamp stays 0 and the relative time string is computed for epoch
		// 0.
		webView.loadUrl("about:blank");
		long timeStamp = 0;
		try
		{
			timeStamp = articles.get(position).getDate().getTime();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		webView.loadData(RssMain.buildArticleHtml(activityRef.get(), articles.get(position).getTitle(), articles.get(position).getDescription(), Settings.relativeTimeString(activityRef.get(), timeStamp)),  "text/html;charset=UTF-8", "UTF-8");

		// Only the article shown is marked read and titles the screen, not the pages built ahead,
		// also after the article view has closed; a swipe titles from onPageSelected.
		try
		{
			if (position == RssMain.articlePosition)
			{
				// The screen title is the feed's URL resolved through Settings.
				String feedTitle = Settings.resolveFeedUrl(activityRef.get().getApplicationContext(), articles.get(RssMain.articlePosition).getFeedUrl());
				activityRef.get().showActionBarTitle(activityRef.get().getApplicationContext(), feedTitle);
				Settings.addArticle(activityRef.get().getApplicationContext(), articles.get(RssMain.articlePosition).getLink(), articles.get(RssMain.articlePosition).getTitle());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		seeFullArticle.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A tap opens the full article in this page's own WebView and navigation strip.
				activityRef.get().openArticle(webView, navContainer);
			}
		});

		seeFullArticle.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				// A long press sends the article link to whatever app handles ACTION_VIEW.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(articles.get(position).getLink()));
				// started from the application context, so it needs its own task
				browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activityRef.get().getApplicationContext().startActivity(browserIntent);
				// consumed, so the click does not load the full article in the app as well
				return true;
			}
		});

		// Add the view to viewpager
		container.addView(layout);
		// Registers the page with JazzyViewPager for its transition animations.
		pager.setObjectForPosition(layout, position);
		// The pager background is set on every instantiation from RssMain.darkTheme:
		// colorPrimaryDark when dark, colorAccent otherwise.
		int color = RssMain.darkTheme ? ContextCompat.getColor(activityRef.get().getApplicationContext(), R.color.colorPrimaryDark) : ContextCompat.getColor(activityRef.get().getApplicationContext(), R.color.colorAccent);
		pager.setBackgroundColor(color);
		return layout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		// Identity comparison works because instantiateItem returns the page layout itself as the
		// key.
		return view == object;
	}

	@Override
	public int getCount()
	{
		return articles.size();
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		// The page title is the article's feed URL, not its title.
		return articles.get(position).getFeedUrl();
	}
}
