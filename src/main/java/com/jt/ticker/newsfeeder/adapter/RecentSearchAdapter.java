/*
 * Shows a list of recent search terms, and tapping a term copies it into the search field. The
 * term list and the CustomEditText come through setters after construction, and getCount and the
 * click handler use them directly, so both must be set before the list is shown or a term is
 * tapped.
 */
package com.jt.ticker.newsfeeder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.views.CustomEditText;

import java.util.ArrayList;

public class RecentSearchAdapter extends BaseAdapter
{
	private ArrayList<String> recentTerms;
	private LayoutInflater inflater;
	private CustomEditText searchView;
	private Context context;

	public RecentSearchAdapter(Context context)
	{
		// Only the application context is kept; the inflater comes from the context passed in.
		this.context = context.getApplicationContext();
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setSearchView(CustomEditText searchView)
	{
		this.searchView = searchView;
	}

	public void setRecentTerms(ArrayList<String> terms)
	{
		recentTerms = terms;
	}

	@Override
	public int getCount()
	{
		return recentTerms.size();
	}

	@Override
	public Object getItem(int position)
	{
		return recentTerms.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup)
	{
		RecentSearchViewHolder holder = new RecentSearchViewHolder();
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.recent_search_layout, viewGroup, false);
			holder.termText = (TextView)convertView.findViewById(R.id.recent_term);
			convertView.setTag(holder);
		}
		else
		{
			// A recycled row reuses the holder stored in its tag.
			holder = (RecentSearchViewHolder) convertView.getTag();
		}

		if (getCount() == 9)
		{
			recentTerms.remove(0);
		}

		holder.termText.setText(recentTerms.get(position));

		holder.termText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The term is read from the list at tap time, using the position captured when the
				// row was bound.
				searchView.setText(recentTerms.get(position));
			}
		});

		return convertView;
	}

	private class RecentSearchViewHolder
	{
		TextView termText;
	}
}
