/*
 * Static helpers behind the ticker widgets, plus a RemoteViewsService. The feed list lives in the
 * text file "feedTitleList" in the files directory, one title per line, while each feed's URL is
 * stored in Settings under its title. Loading, appending, deduplicating, renaming and clearing
 * work on these two stores. bindWidget wires a widget's buttons to the PendingIntent builders,
 * picks the feed and its icon, and pushes the views through applyViews. refreshWidget redraws one
 * widget through RssMain and queues an UpdateWidget task when offline. Started as a service, the
 * class runs a FeedDownloadTask, and its views factory reports no items.
 */
package com.jt.ticker.newsfeeder.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.viewer.FeedDownloadTask;
import com.jt.ticker.newsfeeder.viewer.NewFeedFinder;
import com.jt.ticker.newsfeeder.viewer.RssMain;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class WidgetUpdateService extends RemoteViewsService {
	public static int refreshCount = 0;

	private Context context;

	/**
	 * The task stack places RssMain's parent activities under it for back navigation. SINGLE_TOP
	 * with CLEAR_TOP reuses a running RssMain instead of stacking a new one. For widget 7 the
	 * action is "feed7", while its other targets use "settings7", "selector7" and so on.
	 */
	public static PendingIntent createFeedPendingIntent(Context context, int appWidgetId) {
		Intent clickIntent = new Intent(context, RssMain.class);
		// An action naming the target and the widget makes each widget's Intent distinct.
		// FLAG_UPDATE_CURRENT with request code 0 then cannot overwrite the pending intent built for
		// another widget or target.
		clickIntent.setAction("feed" + appWidgetId);
		clickIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		clickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(RssMain.class);
		stackBuilder.addNextIntent(clickIntent);
		stackBuilder.getIntentCount();
		return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Gives every widget of TickerWidgetProvider the plain no-feeds layout; with no widgets
	 * placed, it does nothing.
	 */
	public static void refreshEmptyWidgets(Context context) {
		ComponentName thisWidget = new ComponentName(context, TickerWidgetProvider.class);

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

		for (int appWidgetId : allWidgetIds) {
			showNoFeeds(context, appWidgetId);
		}
	}

	/**
	 * One RemoteViews object serves all widgets. bindWidget adds the current widget's click
	 * intents and icon to it just before applying it to that widget.
	 */
	public static void updateAllWidgets(Context context, RemoteViews remoteViews) {
		ComponentName thisWidget = new ComponentName(context, TickerWidgetProvider.class);

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

		for (int appWidgetId : allWidgetIds) {
			bindWidget(context, remoteViews, appWidgetId);
		}
	}

	/**
	 * Resolves click targets, then the feed, then the icon, and applies the views last. The title
	 * and ticker actions use codes 0 for the feed in RssMain, 1 for Settings, 2 for Selector and 3
	 * for the download broadcast; any other code leaves that view without a click intent. On first
	 * use the ticker is set to 0 and the title to 2.
	 */
	public static void bindWidget(Context context, RemoteViews remoteViews, int appWidgetId) {
		if (!Settings.hasWidgetSetting(context, "widget_ticker_action", appWidgetId)) {
			Settings.putWidgetInt(context, "widget_ticker_action", 0, appWidgetId);
			Settings.putWidgetInt(context, "widget_title_action", 2, appWidgetId);
		}

		remoteViews.setOnClickPendingIntent(R.id.widget_settings_button, createWidgetSettingsPendingIntent(context, appWidgetId));
		remoteViews.setOnClickPendingIntent(R.id.widget_theme_button, createFeedFinderPendingIntent(context, appWidgetId));
		remoteViews.setOnClickPendingIntent(R.id.widget_prev_button, createChangeFeedPendingIntent(context, "com.jt.ticker.newsfeeder.WIDGET_PREV_FEED", appWidgetId));
		remoteViews.setOnClickPendingIntent(R.id.widget_next_button, createChangeFeedPendingIntent(context, "com.jt.ticker.newsfeeder.WIDGET_NEXT_FEED", appWidgetId));

		switch (Settings.getWidgetInt(context, "widget_title_action", appWidgetId)) {
			case 0:
				remoteViews.setOnClickPendingIntent(R.id.appwidget_title, createFeedPendingIntent(context, appWidgetId));
				break;
			case 1:
				remoteViews.setOnClickPendingIntent(R.id.appwidget_title, createSettingsPendingIntent(context, appWidgetId));
				break;
			case 2:
				remoteViews.setOnClickPendingIntent(R.id.appwidget_title, createSelectorPendingIntent(context, appWidgetId));
				break;
			case 3:
				remoteViews.setOnClickPendingIntent(R.id.appwidget_title, createDownloadPendingIntent(context, appWidgetId));
				break;
		}

		switch (Settings.getWidgetInt(context, "widget_ticker_action", appWidgetId)) {
			case 0:
				remoteViews.setOnClickPendingIntent(R.id.desc, createFeedPendingIntent(context, appWidgetId));
				break;
			case 1:
				remoteViews.setOnClickPendingIntent(R.id.desc, createSettingsPendingIntent(context, appWidgetId));
				break;
			case 2:
				remoteViews.setOnClickPendingIntent(R.id.desc, createSelectorPendingIntent(context, appWidgetId));
				break;
			case 3:
				remoteViews.setOnClickPendingIntent(R.id.desc, createDownloadPendingIntent(context, appWidgetId));
				break;
		}

		remoteViews.setInt(R.id.appwidget_title, "setBackgroundResource", TickerWidgetProvider.getTitleShape(context, appWidgetId));

		remoteViews.setInt(R.id.desc_container, "setBackgroundResource", TickerWidgetProvider.getDescShape(context, appWidgetId));

		// The feed falls back from the widget's own feed to the app's current feed, then to the
		// first title in the file. For example, with neither set and a file listing "A" then "B",
		// the widget shows "A".
		CharSequence thisFeed = Settings.getWidgetFeed(context, appWidgetId);

		if (thisFeed == null) {
			thisFeed = Settings.getCurrentFeed(context);

			if (thisFeed == null) {
				File titles = new File(context.getFilesDir(), "feedTitleList");

				// If the title file is missing or empty, every widget is switched to the no-feeds
				// layout, not just this one.
				if (titles.length() == 0) {
					refreshEmptyWidgets(context);
					return;
				} else {
					thisFeed = loadFeedTitles(context.getApplicationContext()).get(0);
				}
			}
		}

		String thisFeedTitle = thisFeed.toString();

		String urlName = getFeedKey(context, thisFeedTitle);

		// "All Feeds" has no URL, so it takes the fixed all-feeds icon. Other feeds get their
		// favicon only when a URL key is known; a failure while loading it is printed and the icon
		// is left as it was.
		if (thisFeedTitle.equals("All Feeds")) {
			remoteViews.setImageViewResource(R.id.widget_title_icon, Settings.getAllFeedsIcon(context));
		} else {
			if (urlName != null) {
				try {
					remoteViews.setImageViewBitmap(R.id.widget_title_icon, RssMain.loadFavicon(context, urlName));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		applyViews(context, remoteViews, appWidgetId);
	}

	/**
	 * Append mode keeps the titles already in the file and creates the file if it is missing.
	 * Duplicates are not checked here; saveFeeds removes them later. On an IOException the title
	 * is not stored.
	 */
	public static void appendFeedTitle(Context context, String title) {
		try {
			FileWriter outputStreamWriter = new FileWriter(new File(context.getFilesDir(), "feedTitleList"), true);
			outputStreamWriter.append(title + "\n");
			outputStreamWriter.flush();
			outputStreamWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Stores a feed's URL under its title as the key, where getFeedKey reads it. */
	public static void saveFeedUrl(Context context, String title, String url) {
		Settings.saveString(context, title, url);
	}

	/**
	 * Writes the title file back with each title once, in the order first added. A missing file
	 * stays missing.
	 */
	public static void saveFeeds(Context context) {
		File titleFile = new File(context.getFilesDir(), "feedTitleList");
		if (!titleFile.exists()) return;
		try {
			// The titles must be read before the FileWriter is opened, because opening it
			// truncates the file. For example, "A", "B", "A" is written back as "A", "B".
			LinkedHashSet<String> titles = new LinkedHashSet<>(loadFeedTitles(context));
			FileWriter writer = new FileWriter(titleFile);
			for (String title : titles) {
				writer.append(title + "\n");
			}
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Creates the title file empty. */
	public static void createFeedTitleList(Context context) {
		try {
			// An existing file is left untouched, because createNewFile only creates the file when
			// it is absent.
			new File(context.getFilesDir(), "feedTitleList").createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only Settings change here: the old title's key gets the new name, and the new title's key
	 * gets "new". The title file is changed separately, by replaceTitleLine.
	 */
	public static void renameFeedTitle(Context context, String oldName, String newName) {
		Settings.putString(context, oldName, newName);
		Settings.putString(context, newName, "new");
	}

	/**
	 * Opens Settings with the extra "settings", whereas the widget-settings intent carries
	 * "widget_settings"; the action "settings" plus the widget id keeps it apart from that intent.
	 */
	public static PendingIntent createSettingsPendingIntent(Context context, int appWidgetId) {
		Intent clickIntent = new Intent(context, Settings.class);
		clickIntent.setAction("settings" + appWidgetId);
		clickIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		clickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		clickIntent.putExtra("settings", 206);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(Settings.class);
		stackBuilder.addNextIntent(clickIntent);
		stackBuilder.getIntentCount();
		return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * "All Feeds" maps to the fixed key "allfeeds"; any other title yields the URL stored in
	 * Settings. bindWidget treats a null result as "no icon".
	 */
	public static String getFeedKey(Context context, String thisFeed) {
		String urlName;
		if (thisFeed.equals("All Feeds")) {
			urlName = "allfeeds";
		} else {
			urlName = Settings.getFeedUrl(context, thisFeed);
		}
		return urlName;
	}


	/**
	 * The titles are read before the file is deleted, so each title's stored URL can be removed.
	 * The file is then recreated empty, so later readers find an empty list rather than a missing
	 * file; for example, bindWidget sees length 0 and shows the no-feeds layout.
	 */
	public static void clearFeeds(Context context) {
		List<String> titleList = loadFeedTitles(context.getApplicationContext());

		for (String title : titleList) {
			Settings.removeSetting(context.getApplicationContext(), title);
		}

		File titleFile = new File(context.getFilesDir(), "feedTitleList");
		File cacheFile = new File(context.getCacheDir(), "all");
		File tempCacheFile = new File(context.getCacheDir(), "all.tmp");
		titleFile.delete();
		cacheFile.delete();
		tempCacheFile.delete();
		try {
			titleFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Settings.removeSetting(context.getApplicationContext(), "currentArticleUrl");
		Settings.removeSetting(context.getApplicationContext(), "currentFeed");
	}

	/**
	 * A full update: the widget's current views are replaced by these.
	 */
	public static void applyViews(Context context, RemoteViews remoteViews, int appWidgetId) {
		AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, remoteViews);
	}

	/**
	 * Copies the file line by line into "feedTitleList.tmp", replacing each line whose trimmed
	 * text equals first with second, then renames the copy over the original. Every matching line
	 * is replaced, and the other lines keep their whitespace. A missing file raises an
	 * IOException, which is printed, and nothing changes.
	 */
	public static void replaceTitleLine(Context context, String first, String second) {
		File file = new File(context.getFilesDir(), "feedTitleList");

		try {
			File temp = new File(context.getFilesDir(), "feedTitleList.tmp");
			BufferedReader br = new BufferedReader(new FileReader(file));
			BufferedWriter bw = new BufferedWriter(new FileWriter(temp));
			String line;

			while ((line = br.readLine()) != null) {
				if (line.trim().equals(first)) {
					bw.write(second + System.getProperty("line.separator"));
				} else {
					bw.write(line + System.getProperty("line.separator"));
				}
			}

			bw.close();
			br.close();

			temp.renameTo(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Broadcast carrying the widget-update action and a "downloader" extra. It is used for action
	 * code 3. The widget id is the request code, so each widget keeps its own.
	 */
	public static PendingIntent createDownloadPendingIntent(Context context, int appWidgetId) {
		Intent intent = new Intent();
		intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.putExtra("downloader", true);

		// FLAG_UPDATE_CURRENT swaps the extras into an existing PendingIntent that has the same
		// request code and an equal Intent.
		return PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	/**
	 * Returns the same lines as loadFeedTitles, as an array, including blank lines and duplicates;
	 * a missing or unreadable file gives an empty array.
	 */
	public static CharSequence[] loadFeedTitlesArray(Context context) {
		CharSequence[] feedTitles;
		ArrayList<CharSequence> titleLines = new ArrayList<>();
		File feedTitleFile = new File(context.getFilesDir(), "feedTitleList");

		try {
			FileInputStream fis = new FileInputStream(feedTitleFile);

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(fis));

			String strLine;
			while ((strLine = reader.readLine()) != null) {
				titleLines.add(strLine);
			}
			reader.close();
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		feedTitles = new CharSequence[titleLines.size()];
		feedTitles = titleLines.toArray(feedTitles);
		return feedTitles;
	}

	/**
	 * Broadcast to ChangeFeed for the widget's previous or next feed. The widget id is the request
	 * code, so each widget keeps its own.
	 */
	public static PendingIntent createChangeFeedPendingIntent(Context context, String action, int appWidgetId) {
		Intent intent = new Intent(context, ChangeFeed.class);
		intent.setAction(action);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

		// Previous and next share the widget id as request code, but their actions differ, so they
		// remain two separate PendingIntents.
		return PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Same broadcast as the download one, but with a "stop" extra. The negated widget id is the
	 * request code, so it never replaces a download one's extras.
	 */
	public static PendingIntent createStopPendingIntent(Context context, int appWidgetId) {
		Intent intent = new Intent();
		intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.putExtra("stop", true);

		return PendingIntent.getBroadcast(context, -appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * One title per line, in file order. Any IOException, including a missing file, returns the
	 * lines read so far, so the result may be empty but is never null.
	 */
	public static ArrayList<String> loadFeedTitles(Context context) {
		ArrayList<String> titles = new ArrayList<>();
		File feedTitleFile = new File(context.getApplicationContext().getFilesDir(), "feedTitleList");

		try {
			FileInputStream fis = new FileInputStream(feedTitleFile);

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(fis));

			String strLine;
			while ((strLine = reader.readLine()) != null) {
				titles.add(strLine);
			}
			reader.close();
			fis.close();

			return titles;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return titles;
	}

	/**
	 * Opens Selector for this widget; the action "selector" plus the widget id keeps each widget's
	 * intent separate.
	 */
	public static PendingIntent createSelectorPendingIntent(Context context, int appWidgetId) {
		Intent clickIntent = new Intent(context, Selector.class);
		clickIntent.setAction("selector" + appWidgetId);
		clickIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		clickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(Selector.class);
		stackBuilder.addNextIntent(clickIntent);
		stackBuilder.getIntentCount();
		return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static void deleteArticleCaches(Context context) {
		List<String> titles = loadFeedTitles(context);
		ArrayList<String> urls = new ArrayList<>();

		for (String title : titles) {
			urls.add(getFeedKey(context, title));
		}

		for (String url : urls) {
			File cachesFile = new File(context.getCacheDir(), url.replace("/", "") + "articles");
			cachesFile.delete();
		}
	}

	/**
	 * Bound to the theme button in both bindWidget and showNoFeeds, and opens NewFeedFinder.
	 */
	public static PendingIntent createFeedFinderPendingIntent(Context context, int appWidgetId) {
		Intent clickIntent = new Intent(context, NewFeedFinder.class);
		clickIntent.setAction("feed_finder" + appWidgetId);
		clickIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		clickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(NewFeedFinder.class);
		stackBuilder.addNextIntent(clickIntent);
		stackBuilder.getIntentCount();
		return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Opens Settings with the extra "widget_settings" set to 1 and the action "widget_settings"
	 * plus the widget id.
	 */
	public static PendingIntent createWidgetSettingsPendingIntent(Context context, int appWidgetId) {
		Intent clickIntent = new Intent(context, Settings.class);
		clickIntent.setAction("widget_settings" + appWidgetId);
		clickIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		clickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		clickIntent.putExtra("widget_settings", 1);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(Settings.class);
		stackBuilder.addNextIntent(clickIntent);
		stackBuilder.getIntentCount();
		return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Builds the fixed no-feeds layout instead of the widget's stored one. It sets only the
	 * settings, feed finder and ticker click intents and a fixed icon, because it does not go
	 * through bindWidget.
	 */
	public static void showNoFeeds(Context context, int appWidgetId) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_nofeeds);
		remoteViews.setOnClickPendingIntent(R.id.widget_settings_button, createWidgetSettingsPendingIntent(context, appWidgetId));
		remoteViews.setOnClickPendingIntent(R.id.widget_theme_button, createFeedFinderPendingIntent(context, appWidgetId));
		remoteViews.setOnClickPendingIntent(R.id.desc, createFeedPendingIntent(context, appWidgetId));
		remoteViews.setImageViewResource(R.id.widget_title_icon, R.drawable.rss_icon1);
		applyViews(context, remoteViews, appWidgetId);
	}

	/**
	 * Both branches redraw the widget in the same way: single-feed widgets through
	 * updateWidgetViews with these views, all-feeds widgets through updateWidget. When offline, it
	 * also queues an UpdateWidget task on Lollipop and later, unless one is still pending.
	 */
	public static void refreshWidget(Context context, int appWidgetId) {
		int widgetLayout = Settings.getWidgetLayout(context, appWidgetId);
		RemoteViews remoteViews;
		remoteViews = new RemoteViews(context.getPackageName(), widgetLayout);
		boolean allShowing = Settings.getWidgetBoolean(context.getApplicationContext(), "allFeedsShowing", appWidgetId);

		try {
			if (Settings.isConnected(context)) {
				if (!allShowing) {
					RssMain.updateWidgetViews(context, remoteViews, appWidgetId);
				} else {
					RssMain.updateWidget(context.getApplicationContext(), appWidgetId);
				}
			} else {
				if (!allShowing) {
					if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
						RssMain.updateWidgetViews(context, remoteViews, appWidgetId);
				} else {
					RssMain.updateWidget(context.getApplicationContext(), appWidgetId);
				}
				if (!UpdateWidget.updating) {
					Log.d("Settings", "isConnected false: scheduling update.");

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
						UpdateWidget.scheduleUpdate(context.getApplicationContext());
				}
			}
		} catch (Exception e) {
			// The fallback runs only when the title file does not exist. bindWidget may itself
			// switch all widgets to the plain no-feeds layout when no feed is known; the
			// updateAppWidget call after it then pushes these views to this widget.
			File feedTitleList = new File(context.getFilesDir(), "feedTitleList");

			if (!feedTitleList.exists()) {
				remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_nofeeds);
				remoteViews.setTextViewText(R.id.title, context.getResources().getString(R.string.app_name));
				remoteViews.setTextViewText(R.id.desc, context.getResources().getString(R.string.nofeedsWidgetDesc));
				bindWidget(context, remoteViews, appWidgetId);
				AppWidgetManager manager = AppWidgetManager.getInstance(context);
				manager.updateAppWidget(appWidgetId, remoteViews);
			}
			e.printStackTrace();
		}
	}

	public void updateFeeds(Intent intent, int startId) {
		context = getApplicationContext();

		// Each start launches a new download of all feeds with the application context.
		new FeedDownloadTask(context, true, true, null).execute();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new RemoteFeedsFactory(getApplicationContext(), intent);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Because onStartCommand is overridden without calling super, the system does not reach
		// this method through it, so each start runs updateFeeds once.
		updateFeeds(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		updateFeeds(intent, startId);
		// START_STICKY has the service recreated after its process is killed, possibly with a null
		// intent; updateFeeds does not read the intent.
		return START_STICKY;
	}

	/**
	 * Reports zero items and no views, so a collection bound to this service shows nothing. The
	 * widget id is read from the intent and defaults to 0.
	 */
	class RemoteFeedsFactory implements RemoteViewsFactory {
		private Context context;
		private int appWidgetId;

		public RemoteFeedsFactory(Context context, Intent intent) {
			this.context = context;
			appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		}

		@Override
		public int getCount() {
			return 0;
		}

		@Override
		public RemoteViews getLoadingView() {
			return null;
		}

		@Override
		public RemoteViews getViewAt(int position) {
			return null;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public void onCreate() {

		}

		@Override
		public void onDataSetChanged() {

		}

		@Override
		public void onDestroy() {

		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
	}
}
