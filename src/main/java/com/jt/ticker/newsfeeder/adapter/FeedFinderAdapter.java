/*
 * Binds feed search results into a RecyclerView list where each row has a checkbox, a favicon and
 * a status image. Tapping an unchecked row checks it and, unless the result is flagged hidden,
 * starts a FeedChecker on the AsyncTask thread pool. The checker gets that row's views, the shared
 * feeds list, the row position, the header view and this adapter, so it can update both the row
 * and the list while it runs. Hidden rows show a green check if bookmarked, otherwise a red cross
 * with the checkbox disabled. The static createSaveTarget builds a Picasso target that writes a
 * loaded bitmap into app storage.
 */
package com.jt.ticker.newsfeeder.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.fragments.FeedSearchFragment;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.utils.FeedChecker;
import com.jt.ticker.newsfeeder.utils.FeedSearchResult;
import com.jt.ticker.newsfeeder.viewer.RssMain;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class FeedFinderAdapter extends RecyclerView.Adapter
{
	/**
	 * Handed to every FeedChecker through setView; it stays null until setHeaderView is called.
	 */
	public  View                headerView;
	/**
	 * The same list object is given to each FeedChecker, so flags it changes show up here on the
	 * next bind; setFeeds swaps the reference without notifying the RecyclerView.
	 */
	public  ArrayList<FeedSearchResult> feeds;
	private Button              actionButton;
	public final Context        context;

	public FeedFinderAdapter(Context context, ArrayList<FeedSearchResult> feeds)
	{
		this.feeds = feeds;
		this.context = context;
	}

	@Override
	public int getItemCount()
	{
		return feeds.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return newHolder(parent, viewType);
	}

	public FeedFinderViewHolder newHolder(ViewGroup parent, int viewType)
	{
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_finder_recycler_layout, parent, false);
		return new FeedFinderViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		bindHolder((FeedFinderViewHolder) holder, position);
	}

	public void setHeaderView(View view){headerView = view;}

	public void setActionButton(Button button){actionButton = button;}

	public void bindHolder(final FeedFinderViewHolder holder, int position)
	{
		// Every view state is set on each bind, because recycled holders would otherwise keep the
		// previous row's state.
		holder.titleText.setText(feeds.get(position).getUrl());
		holder.urlText.setText(feeds.get(position).getTitle());
		// Checked state starts from isFromFeed and is forced off below for hidden results that are
		// not bookmarked.
		holder.checkBox.setChecked(feeds.get(position).isFromFeed());
		holder.titleText.setTextColor(Settings.getTextColorPrimary(context.getApplicationContext(), FeedSearchFragment.viewerTheme));
		// setButtonTintList exists only from API 21.
		if(Build.VERSION.SDK_INT >= 21)
		{
			holder.checkBox.setButtonTintList(Settings.getColorStateList(context.getApplicationContext(), FeedSearchFragment.viewerTheme));
		}

		//If its already hidden, check feed status
		if(feeds.get(position).isHidden())
		{
			if(feeds.get(position).isBookmarked())
			{
				holder.statusImage.setImageResource(R.drawable.greencheck);
				holder.checkBox.setEnabled(true);
			}
			else
			{
				// Hidden and not bookmarked: the box is unchecked and disabled, and any spinner is
				// removed.
				holder.checkBox.setChecked(false);
				holder.checkBox.setEnabled(false);
				holder.progressBar.setVisibility(View.GONE);
				holder.statusImage.setImageResource(R.drawable.redx);
			}
		}
		else
		{
			//Clear the status image if it isnt going to be displayed
			//Can get used when item's view is used for new item
			holder.statusImage.setImageDrawable(null);
			// Re-enables a checkbox that a recycled view may have had disabled for an earlier
			// hidden row.
			holder.checkBox.setEnabled(true);
		}

		// The getTitle value is the source for faviconUrl, and the same value is later passed to
		// FeedChecker.
		String imageUrl = feeds.get(position).getTitle();
		// The placeholder follows the viewer_theme preference; if the favicon fails to load,
		// onError loads rss_icon0 into the same view.
		Picasso.with(context)
				.load(Uri.parse(RssMain.faviconUrl(imageUrl)))
				.placeholder(Settings.getBooleanPref(context, "viewer_theme") ?
						R.drawable.feed_icon : R.drawable.feed_icon_light)
				.into(holder.iconImage, new Callback()
				{
					@Override
					public void onSuccess()
					{

					}

					@Override
					public void onError()
					{
						Picasso.with(context)
								.load(R.drawable.rss_icon0)
								.into(holder.iconImage);
					}
				});

		View.OnClickListener clickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The position is read at click time, since rows may have moved since binding;
				// NO_POSITION means the holder is detached from any item, and the click is
				// ignored.
				if(holder.getAdapterPosition() != RecyclerView.NO_POSITION)
				{
					// A checked row is unchecked only when its result is both hidden and
					// bookmarked, which also clears isFromFeed; any other checked row is left as
					// it is.
					if(holder.checkBox.isChecked())
					{
						//Hidden but also bookmarked
						if(feeds.get(holder.getAdapterPosition()).isHidden() && feeds.get(holder.getAdapterPosition()).isBookmarked())
						{
							holder.checkBox.setChecked(false);
							feeds.get(holder.getAdapterPosition()).setFromFeed(false);
						}
					}
					else
					{
						//Feed has been chosen
						holder.checkBox.setChecked(true);
						if(!feeds.get(holder.getAdapterPosition()).isHidden())
						{
							// THREAD_POOL_EXECUTOR lets checks for several rows run in parallel
							// instead of queuing on AsyncTask's default serial executor.
							FeedChecker checker = new FeedChecker(context, holder.progressBar, holder.statusImage, feeds, holder.getAdapterPosition(), holder.checkBox, self());
							checker.setFeedName(holder.titleText.getText().toString());
							checker.setView(headerView);
							checker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, feeds.get(holder.getAdapterPosition()).getTitle());
							// isFromFeed is set as soon as the check starts, without waiting for
							// its result.
							feeds.get(holder.getAdapterPosition()).setFromFeed(true);
						}
						else
						{
							feeds.get(holder.getAdapterPosition()).setFromFeed(true);
						}
					}
				}
			}
		};

		// Row and checkbox share one listener, so a tap on either runs the same logic.
		holder.container.setOnClickListener(clickListener);
		holder.checkBox.setOnClickListener(clickListener);
	}

	public void setFeeds(ArrayList<FeedSearchResult> feeds)
	{
		this.feeds = feeds;
	}

	public ArrayList<FeedSearchResult> getFeeds()
	{
		return feeds;
	}

	/**
	 * Lets the anonymous listener pass the adapter, since this inside it refers to the listener.
	 */
	public FeedFinderAdapter self(){return this;}

	class FeedFinderViewHolder extends RecyclerView.ViewHolder
	{
		final TextView     titleText;
		final TextView     urlText;
		final CheckBox     checkBox;
		final ImageView    iconImage;
		final ImageView    statusImage;
		final RelativeLayout container;
		final ProgressBar progressBar;

		FeedFinderViewHolder(View itemView)
		{
			super(itemView);
			checkBox = (CheckBox) itemView.findViewById(R.id.feed_finder_recycler_checkbox);
			checkBox.setTag(this);
			titleText = (TextView) itemView.findViewById(R.id.feed_finder_results_title);
			titleText.setTag(this);
			urlText = (TextView) itemView.findViewById(R.id.feed_finder_results_url);
			urlText.setTag(this);
			iconImage = (ImageView) itemView.findViewById(R.id.feed_finder_feed_icon);
			iconImage.setTag(this);
			statusImage = (ImageView) itemView.findViewById(R.id.feed_finder_checked_status);
			container = (RelativeLayout) itemView.findViewById(R.id.feed_finder_recycler_container);
			statusImage.setTag(this);
			progressBar = (ProgressBar)itemView.findViewById(R.id.feed_finder_checking_progress);
			progressBar.setTag(this);
		}
	}

	/**
	 * The bitmap is written as a PNG in getFilesDir under id with every slash removed; for
	 * example, id "a/b.png" becomes file "ab.png". The write runs on a new thread, off the thread
	 * that delivers the callback.
	 */
	public static Target createSaveTarget(final Context context, final String id)
	{
		return new Target()
		{
			@Override
			public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from)
			{
				new Thread(new Runnable()
				{

					@Override
					public void run()
					{
						File saveFile = new File(context.getFilesDir(), id.replace("/", ""));
						try
						{
							// createNewFile only returns false if the file already exists;
							// FileOutputStream then overwrites it.
							saveFile.createNewFile();
							FileOutputStream ostream = new FileOutputStream(saveFile);
							// Marking the bitmap as having alpha keeps transparency in the PNG;
							// the quality value 80 has no effect on lossless PNG.
							bitmap.setHasAlpha(true);
							bitmap.compress(Bitmap.CompressFormat.PNG, 80, ostream);
							ostream.flush();
							ostream.close();
						}
						catch (IOException e)
						{
							Log.e("IOException", e.getLocalizedMessage());
						}
					}
				}).start();
			}

			// A failed load writes nothing.
			@Override
			public void onBitmapFailed(Drawable errorDrawable)
			{

			}

			@Override
			public void onPrepareLoad(Drawable placeHolderDrawable)
			{

			}
		};
	}
}
