/*
 * Lists animation names as radio-button rows in a chooser dialog and stores the choice in the
 * "jazzy" string preference. Each bind checks the radio whose name matches the saved value and
 * colors the row from the "viewer_theme" preference. Tapping a row's text or radio saves that name
 * and dismisses the dialog. Context and dialog are held through weak references and read with
 * get() without a null check, so both must still be alive whenever a row is bound or clicked.
 */
package com.jt.ticker.newsfeeder.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.settings.Settings;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 *
 * Adapter listing the pager animations in the chooser dialog
 *
 */
public class JazzyAnimationAdapter extends BaseAdapter
{
	private WeakReference<Context> contextRef;
	private LayoutInflater         inflater;
	private List<String>animationNames;
	private WeakReference<Dialog> dialogRef;

	public JazzyAnimationAdapter(Context context, List<String> items, Dialog dialog)
	{
		contextRef = new WeakReference<>(context);
		animationNames = items;
		dialogRef = new WeakReference<>(dialog);
		// The inflater is fetched once here and reused for every newly inflated row.
		inflater = (LayoutInflater) contextRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount()
	{
		return animationNames.size();
	}

	@Override
	public Object getItem(int position)
	{
		return animationNames.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Positions serve as ids because the name list has no ids of its own.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		AnimationViewHolder holder = new AnimationViewHolder();
		if(convertView == null)
		{
			// This a new view we inflate the new layout
			convertView = inflater.inflate(R.layout.anim_dialog_list, parent, false);
			holder.radio = (RadioButton)convertView.findViewById(R.id.anim_radio);
			holder.title = (TextView)convertView.findViewById(R.id.anim_text);
			holder.container = (RelativeLayout)convertView.findViewById(R.id.anim_container);
			convertView.setTag(holder);
		}
		else
		{
			// Recycled rows reuse the holder stored in their tag, so views are looked up only when
			// a row is inflated.
			holder = (AnimationViewHolder) convertView.getTag();
		}

		//Mark the saved animation
		String savedAnimation = Settings.getStringPref(contextRef.get().getApplicationContext(), "jazzy");
		// With no saved animation every radio is unchecked; otherwise only the row whose name
		// matches exactly is checked.
		if(savedAnimation != null)
		{
			holder.radio.setChecked(savedAnimation.equals(animationNames.get(position)));
		}
		else
		{
			holder.radio.setChecked(false);
		}

		//Handle theme
		boolean dark = Settings.getBooleanPref(contextRef.get().getApplicationContext(), "viewer_theme");
		// Dark theme uses textColorPrimary and light uses textColorPrimaryDark, for both the radio
		// tint (API 21 and up only) and the title.
		if(Build.VERSION.SDK_INT >= 21)
		{
			holder.radio.setButtonTintList(ColorStateList.valueOf(dark ? ContextCompat.getColor(contextRef.get().getApplicationContext(), R.color.textColorPrimary) : ContextCompat.getColor(contextRef.get().getApplicationContext(), R.color.textColorPrimaryDark)));
		}
		holder.title.setTextColor(dark ? ContextCompat.getColor(contextRef.get().getApplicationContext(), R.color.textColorPrimary) : ContextCompat.getColor(contextRef.get().getApplicationContext(), R.color.textColorPrimaryDark));

		holder.title.setText(animationNames.get(position));
		// A final copy lets the click listener reach this row's holder.
		final AnimationViewHolder boundHolder = holder;

		View.OnClickListener listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Radios on other rows are left as they are; the dialog closes right after the
				// choice is saved.
				Settings.saveString(contextRef.get().getApplicationContext(), "jazzy", animationNames.get(position));
				boundHolder.radio.setChecked(true);
				dialogRef.get().dismiss();
			}
		};

		holder.title.setOnClickListener(listener);
		holder.radio.setOnClickListener(listener);
		return convertView;
	}

	private final class AnimationViewHolder
	{
		TextView  title;
		RadioButton radio;
		RelativeLayout container;
	}
}
