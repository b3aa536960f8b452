/*
 * Makes every ticker widget redraw after a device configuration change. It broadcasts
 * ACTION_APPWIDGET_UPDATE with all current TickerWidgetProvider IDs, which routes the request to
 * that provider's onUpdate.
 */
package com.jt.ticker.newsfeeder.widget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;

public class TickerWidget extends Application {

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		final Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this, TickerWidgetProvider.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
				AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, TickerWidgetProvider.class)));
		sendBroadcast(intent);
	}
}
