/*
 * Checks a feed URL in the background, turns its entries into FeedItem objects and, on success,
 * saves them and starts an AllFeedBuilder; afterwards it updates the matching search-result row on
 * the UI thread. doInBackground calls checkFeed, which runs loadFeed on the given URL and, if that
 * yields nothing, runs it again on the URL reached after following redirects. loadFeed tries four
 * readers in turn: the SAX RSS reader, AtomParser, RssParser, then the rss2json web service. Each
 * reader runs only if the ones before it produced zero items, and at most 50 items are kept. The
 * static loading flag is set in onPreExecute and cleared in handleResult or onCancelled.
 */
package com.jt.ticker.newsfeeder.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.adapter.FeedFinderAdapter;
import com.jt.ticker.newsfeeder.parsers.AtomParser;
import com.jt.ticker.newsfeeder.parsers.AtomParser.AtomEntry;
import com.jt.ticker.newsfeeder.parsers.RssParser;
import com.jt.ticker.newsfeeder.parsers.RssParser.RssEntry;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.viewer.RssMain;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import nl.matshofman.saxrssreader.RssFeed;
import nl.matshofman.saxrssreader.RssItem;
import nl.matshofman.saxrssreader.RssReader;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Reads only urls[0] as the feed address and yields true when at least one item was saved.
 */
public class FeedChecker extends AsyncTask<String, Integer, Boolean> {

    private WeakReference<Context> contextRef;
    private WeakReference<ProgressBar> progressBarRef;
    private WeakReference<ImageView> imageViewRef;
    private WeakReference<CheckBox> checkBoxRef;
	private WeakReference<View> viewRef;
    private String feedName;
	/**
	 * Static, so it is shared by every FeedChecker instance and reflects the most recently started
	 * or finished check.
	 */
	public static boolean loading = false;
	private final String logTag = "CheckFeed";
    /**
     * Rows shared with listAdapter; only the row at feedViewIndex is changed, and only in
     * handleResult.
     */
    private ArrayList<FeedSearchResult> feedViews;
    private FeedFinderAdapter listAdapter;
	private int feedViewIndex;
	private int allFeedsCount;
	private String errorMessage = null;
	private ArrayList<FeedItem> items;
	/**
	 * Counts items across reader attempts and is reset to 0 whenever a reader fails, which is what
	 * makes the next reader run; handleResult also saves it as the feed's item count.
	 */
	private int itemCount = 0;
	private String feedUrl = null;
    /**
     * Kept as a field so onCancelled can close the most recently opened stream.
     */
    private InputStream inputStream = null;
    private ArrayList<String> seenLinks;

    /**
     * The result starts with "&" because it is appended after the rss_url query parameter.
     */
    public static String getApiParams() {
		String apiKey = "YOUR_RSS2JSON_API_KEY";
		String sortMode = "order_by=pubDate";
		return "&api_key=" + apiKey + "&" + sortMode;
	}

    /**
     * Follows redirects one hop at a time and returns the first URL whose response code is not in
     * the redirect list, or whose redirect names no Location. After 20 hops it throws IOException.
     */
    public static String resolveUrl(String shortenedUrl) throws IOException {
		int responseCode;
		for (int hops = 0; hops < 20; hops++) {
			URL url = new URL(shortenedUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			// Automatic following is off so that each Location header is seen here and resolved by
			// hand, one hop per loop pass.
			conn.setInstanceFollowRedirects(false);
			conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U;"
					+ " Windows NT 6.0; ru; rv:1.9.0.11) Gecko/2009060215"
					+ " Firefox/3.0.11 (.NET CLR 3.5.30729)");
			responseCode = conn.getResponseCode();
			Log.d("CheckFeed", "Response: " + responseCode);
			switch (responseCode) {
				case HttpURLConnection.HTTP_MOVED_PERM:
				case HttpURLConnection.HTTP_MOVED_TEMP:
				case HttpURLConnection.HTTP_SEE_OTHER:
				case HttpURLConnection.HTTP_MULT_CHOICE:
				case HttpURLConnection.HTTP_PROXY_AUTH:
					String location = conn.getHeaderField("Location");
					if (location == null) {
						return shortenedUrl;
					}
					URL base = new URL(shortenedUrl);
					URL next = new URL(base, location);  // Deal with relative URLs
					shortenedUrl = next.toExternalForm();
					continue;
				default:
					return shortenedUrl;
			}
		}
		throw new IOException("Too many redirects: " + shortenedUrl);
    }

    /**
     * Returns true when any reader produced at least one item, after saving the items and
     * scheduling the combined-feed rebuild; returns false with errorMessage set when nothing could
     * be read.
     */
    private boolean loadFeed(String url) {
		try {
			// The cache folder is cleared once folderSize reports more than 100,000,000 (1000 *
			// 100000); a failure here is only logged and loading continues.
			if (Settings.folderSize(contextRef.get().getCacheDir()) >
					1000 * 100000) {
				Settings.clearCache(contextRef.get()
						.getApplicationContext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(logTag, url);
		feedUrl = url;
		items = new ArrayList<>();
		try {
			// A failed open is only logged, and the SAX attempt below still runs with whatever
			// inputStream holds; any resulting failure is caught and hands over to the next
			// reader.
			inputStream = new URL(url).openStream();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// SAX parser
		try {
			Log.d(logTag, "Sax parser");
			RssFeed feed = RssReader.read(inputStream);
			ArrayList<RssItem> rssItems = feed.getRssItems();
			for (RssItem rssItem : rssItems) {

				FeedItem item = new FeedItem();
				// Runs of two or more whitespace characters become one space, so "Big  \n News "
				// becomes "Big News".
				item.setTitle(rssItem.getTitle().replaceAll("\\s{2,}", " ")
						.trim());
				Document doc = null;
				try {
					doc = Jsoup.parse(rssItem.getDescription());
					item.setDescription(doc.html());
				} catch (NullPointerException | IllegalArgumentException e) {
					item.setDescription(rssItem.getTitle());
					e.printStackTrace();
				}
				try {
					if (rssItem.getImage() != null && !rssItem.getImage().isEmpty()) {
						item.setImageUrl(rssItem.getImage());
					} else {
						// If doc is null here, the NullPointerException is caught below and the
						// fixed placeholder string is stored as the image URL.
						item.setImageUrl(RssMain.extractThumbnail(doc.html()));
					}

				} catch (NullPointerException e) {
					e.printStackTrace();
					item.setImageUrl("text-over-5-characters");
				}
				try {
					item.setLink(rssItem.getLink());
				} catch (Exception e) {
					item.setLink("link");
					e.printStackTrace();
				}
				// Every item is stamped with the current time, not with a date taken from the
				// feed.
				item.setDate(new Date(Settings.now()));
				item.setFeedUrl(url);
				items.add(item);
				itemCount++;
				// Caps the list at 50 items.
				if (itemCount == 50) {
					break;
				}
			}
		} catch (Exception e) {
			itemCount = 0;
			items.clear();
		}

		// FEEDER
		if (itemCount == 0) {
			AtomParser parser = new AtomParser();
			try {
				// A new stream is opened because the SAX attempt has already consumed or failed on
				// the earlier one.
				inputStream = new URL(url).openStream();
				List<AtomEntry> entries = parser.parse(inputStream);

                Log.d(logTag, "FeedParser");
				for (AtomEntry e : entries) {
					FeedItem item = new FeedItem();
					item.setTitle(e.title.replaceAll("\\s{2,}",
							" ").trim());
					Document doc = null;
					try {
						doc = Jsoup.parse(e.summary);
						item.setDescription(doc.html());
					} catch (Exception ex) {
						item.setDescription(e.title);
					}

                    try {
                        if (e.thumbnail != null && !e.thumbnail.isEmpty()) {
                            item.setImageUrl(e.thumbnail);
                        } else {
                            item.setImageUrl(RssMain.extractThumbnail(doc.html()));
                        }
                    } catch (Exception ex) {
                            ex.printStackTrace();
                            item.setImageUrl("text-over-5-characters");
                        }
                        try {
                            item.setLink(e.link);
                        } catch (Exception ex) {
                            item.setLink("link");
                            ex.printStackTrace();
                        }

					item.setDate(new Date(Settings.now()));
					item.setFeedUrl(url);
					items.add(item);
					itemCount++;
					if (itemCount == 50) {
						break;
					}
				}
			} catch (Exception e) {
				itemCount = 0;
				items.clear();
				e.printStackTrace();
			}
		}
		if (itemCount == 0) {
			RssParser parser = new RssParser();
			try {
				// Only URLs containing this prefix are switched to https; the rewritten url is
				// also the one saved in setFeedUrl, saveFeedList and setLastUpdate, while feedUrl
				// keeps the original.
				if (url.contains("http://www.popsci")) {
					url = url.replace("http://", "https://");
				}
				List<RssEntry> entries = parser.parse(new URL(url)
						.openStream());
				Log.d(logTag, "AtomParser");
				for (RssEntry e : entries) {
					FeedItem item = new FeedItem();
					item.setTitle(e.getTitle()
							.replaceAll("\\s{2,}", " ").trim());
					Document doc = null;
					try {
						doc = Jsoup.parse(e.description);
						item.setDescription(doc.html());
					} catch (Exception ex) {
						item.setDescription(e.title);
					}
					try {
						item.setImageUrl(RssMain.extractThumbnail(doc.html()));
					} catch (Exception ex) {
						ex.printStackTrace();
						item.setImageUrl("text-over-5-characters");
					}
					try {
						item.setLink(e.link);
					} catch (Exception ex) {
						item.setLink("link");
						ex.printStackTrace();
					}

					item.setDate(new Date(Settings.now()));
					item.setFeedUrl(url);
					items.add(item);
					itemCount++;
					if (itemCount == 50) {
						break;
					}
				}
			} catch (Exception e) {
				itemCount = 0;
				items.clear();
				e.printStackTrace();
			}
		}

		// JSON PARSER
		if (itemCount == 0) {
			String json = null;
			try {
				json = Jsoup
						.connect(
								"https://api.rss2json.com/v1/api.json?rss_url="
										+ url.replace(":", "%3A").replace("/", "%2F")
										.replace("-", "%2D").replace("=", "%3D")
										.replace("?", "%3F") + getApiParams())
						.ignoreContentType(true).execute().body();
				Gson gson = new Gson();
				com.jt.ticker.newsfeeder.parsers.RssItem rss = gson.fromJson(json,
						com.jt.ticker.newsfeeder.parsers.RssItem.class);
				for (com.jt.ticker.newsfeeder.parsers.RssItem jsonItem : rss.items) {
					Log.d(logTag, "JSON Parser");
					FeedItem item = new FeedItem();
					// Entries without a title are skipped and not counted toward the 50-item cap.
					if (jsonItem.getTitle() != null) {
						item.setTitle(jsonItem.getTitle().replaceAll("\\s{2,}", " ")
								.trim());
						Document doc = null;
						try {
							doc = Jsoup.parse(jsonItem.description);
							item.setDescription(doc.html());
						} catch (Exception ex) {
							item.setDescription(jsonItem.title);
						}

                        try {
                            item.setImageUrl(RssMain.extractThumbnail(doc.html()));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            item.setImageUrl("text-over-5-characters");
                        }
                        try {
                            item.setLink(jsonItem.link);
                        } catch (Exception ex) {
                            item.setLink("link");
                            ex.printStackTrace();
                        }

						item.setDate(new Date(Settings.now()));
						item.setFeedUrl(url);
						items.add(item);
						itemCount++;
						if (itemCount == 50) {
							break;
						}
					}
				}
			} catch (FileNotFoundException e) {
				errorMessage = contextRef.get().getResources()
						.getString(R.string.no_valid_feed);
				return false;
			} catch (MalformedURLException e) {
				errorMessage = contextRef.get().getResources()
						.getString(R.string.invalid_url);
				return false;
			} catch (RuntimeException e) {
				errorMessage = contextRef.get()
						.getResources()
						.getString(R.string.unable_document);
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				errorMessage = contextRef.get()
						.getResources()
						.getString(R.string.error_cannot_resolve);
				return false;
			}
		}

		// Check if any item was retrieved
        boolean ok;
		// Reached with zero items only when every reader came back empty without triggering an
		// early return.
		if (itemCount == 0) {
			errorMessage = contextRef.get().getResources()
					.getString(R.string.no_valid_feed);
            ok = false;
		} else {
			// The cached article titles are reloaded before the new items are saved.
			RssMain.cachedTitles = Settings.loadArticleList(contextRef.get()
						.getApplicationContext());
			Log.d("RssMain", "Cache size is "
					+ Settings.folderSize(contextRef.get().getCacheDir())
					+ " :" + Settings
					.formatBytes(
							contextRef.get()
									.getApplicationContext(),
							Settings.folderSize(contextRef.get().getCacheDir())));	
				
			RssMain.saveFeedList(contextRef.get(), url, items);
			RssMain.setLastUpdate(contextRef.get()
					.getApplicationContext(), url, Settings.now());

			// Uses the thread pool executor, so the rebuild runs in parallel instead of queueing
			// behind other AsyncTasks on the default serial executor.
			AllFeedBuilder allFeedBuilder = new AllFeedBuilder(contextRef.get());
			allFeedBuilder.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
            ok = true;
		}

        return ok;
    }
	
	/**
	 * Redirects are resolved only when the direct load fails; a redirect failure is logged and
	 * reported as false.
	 */
	protected Boolean checkFeed(String... urls) {
		String feedLink = urls[0];
		if (!loadFeed(feedLink)){
			try {
				return loadFeed(resolveUrl(feedLink));
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
    public String getFeedName() {
		return feedName;
	}
	
	public void setView(View view) {
		viewRef = new WeakReference<>(view);
	}
    /**
     * Runs on the UI thread; every step sits inside the outer try, so an exception such as one
     * from a cleared weak reference stops the remaining steps and is only logged.
     */
    protected void handleResult(Boolean result) {
		try {
			loading = false;
			try {
				progressBarRef.get().setVisibility(View.GONE);
			} catch (Exception e) {e.printStackTrace();}

			if (result) {
				feedViews.get(feedViewIndex).setBookmarked(true);
				// The row title becomes feedUrl, the address passed to loadFeed before any https
				// rewrite.
				feedViews.get(feedViewIndex).setTitle(feedUrl);
				if (getFeedName() != null) {
					// The per-feed count is stored only when setFeedName was called; the count for
					// all feeds is stored on every success.
					Settings.saveCount(contextRef.get()
									.getApplicationContext(),
							getFeedName(), itemCount);
				}
				Settings.saveCount(contextRef.get()
								.getApplicationContext(),
						contextRef.get().getResources()
								.getString(R.string.all_feeds),
						allFeedsCount);

			} else {
				if (errorMessage != null) {
					Settings.showToast(
							contextRef.get().getApplicationContext(),
							feedName + ": " + errorMessage);
					errorMessage = null;
				}
				// A feed that failed has its checkbox unchecked and disabled so it cannot be
				// selected.
				checkBoxRef.get().setEnabled(false);
				checkBoxRef.get().setChecked(false);
				feedViews.get(feedViewIndex).setBookmarked(false);
			}
			// The row is hidden whether the check succeeded or failed.
			feedViews.get(feedViewIndex).setHidden(true);
			listAdapter.notifyDataSetChanged();
			seenLinks = new ArrayList<>();
			if (seenLinks.size() > 0) {
				LinkedHashSet<String> hashSet = new LinkedHashSet<>(seenLinks);
				seenLinks.clear();
				seenLinks.addAll(hashSet);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Context and views are held weakly; feedRecyclers is kept by reference, and index selects the
     * row that handleResult updates.
     */
    public FeedChecker(Context context,
			ProgressBar progressBar,
			ImageView imageView,
			ArrayList<FeedSearchResult> feedRecyclers,
			int index,
			CheckBox checkBox,
			FeedFinderAdapter listAdapter) {
    	contextRef = new WeakReference<>(context);
		progressBarRef = new WeakReference<>(progressBar);
		imageViewRef = new WeakReference<>(imageView);
		this.feedViews = feedRecyclers;
		this.feedViewIndex = index;
		checkBoxRef = new WeakReference<>(checkBox);
		this.listAdapter = listAdapter;
    }

	@Override
	protected Boolean doInBackground(String... urls) {
		return checkFeed(urls);
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground, so the progress bar shows before any
		// network work starts.
		progressBarRef.get().setVisibility(View.VISIBLE);
		loading = true;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		try {
			if (inputStream != null) {
				inputStream.close();
			}
			loading = false;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		handleResult(result);

	}

    public void setFeedName(String title) {
        this.feedName = title;
    }
}
