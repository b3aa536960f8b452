/*
 * Checks whether the app's Play Store listing shows a newer version than the installed one and
 * tells the user. onPreExecute shows a themed progress dialog and sets the static running flag.
 * doInBackground calls checkVersion, which scrapes the listed version and compares it with the
 * installed versionName as floats. onPostExecute calls showResult, which dismisses the dialog and
 * shows either an update dialog linking to the store or a no-update toast.
 */
package com.jt.ticker.newsfeeder.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.settings.Settings;

import java.lang.ref.WeakReference;

import org.jsoup.Jsoup;

public class UpdateChecker extends AsyncTask<Void, Integer, Boolean> {
	private String storeVersion;
    private WeakReference<Context> contextRef;
	private Dialog progressDialog;
	/**
	 * Static, so it is shared by all instances; set true when the progress dialog is shown and
	 * false when it is dismissed.
	 */
	public static boolean running = false;

	public UpdateChecker(Context context) {
		contextRef = new WeakReference<>(context);
	}

	/**
	 * Returns true only when both versions parse as floats and the installed one is smaller, so
	 * "2.05" against "2.1" gives true; any exception, including a version such as "1.2.3" that
	 * parseFloat rejects, gives false.
	 */
	protected Boolean checkVersion(Void... v) {
		try {
			if (Settings.isNetworkAllowed(contextRef.get()
					.getApplicationContext())) {
				// The store page is fetched only when Settings allows network use; otherwise
				// storeVersion stays null and the result is false.
				storeVersion = Jsoup
						.connect("https://play.google.com/store/apps/details?"
								+ "id="
								+ contextRef.get().getResources()
								.getString(R.string.package_name) 
								+ "&hl=en")
						.timeout(7000)
						.userAgent(
								"Mozilla/5.0 (Windows; U; Windows"
								+ "NT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
						.referrer("http://www.google.com").get()
						.select("div[itemprop=softwareVersion]").first()
						.ownText();
				Log.e("PlayStore Version", storeVersion);
			}
			if (storeVersion != null) {
				float pStore = Float.parseFloat(storeVersion);
				PackageInfo pInfo = null;
				try {
					pInfo = contextRef.get().getPackageManager()
							.getPackageInfo(contextRef.get().getPackageName(), 0);

				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();

				}
				// If the package lookup failed, pInfo is null and the exception from this line is
				// caught by the outer catch, giving false.
				String version = pInfo.versionName;
				Log.e("Current Version", version);
				float pCurrent = Float.parseFloat(version);
				return pCurrent < pStore;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	protected void showResult(Boolean result)
	{
		// running is reset only when a progress dialog exists.
		if (progressDialog != null) {
			progressDialog.dismiss();
			running = false;
		}
		if (result) {
			AlertDialog.Builder alert;
			// The dialog theme follows the string preference "currentViewerTheme", while the
			// progress dialog follows the boolean preference "viewer_theme".
			if (Settings.getStringPref(contextRef.get(), "currentViewerTheme")
					.equals("dark")) {
				alert = new AlertDialog.Builder(
						contextRef.get(),
						android.R.style.Theme_Holo_Dialog_NoActionBar_MinWidth);
			} else {
				alert = new AlertDialog.Builder(
						contextRef.get(),
						android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
			}

			alert.setTitle(contextRef.get().getResources().getString(
					R.string.newupdate));
			alert.setMessage(contextRef.get().getResources()
					.getString(R.string.newversion) + " " + storeVersion 
					+ " " 
					+ contextRef.get().getResources()
					.getString(R.string.isavailable)
							+ " " 
							+ contextRef.get().getResources()
							.getString(R.string.updateavailable)
					);

			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					// Tries a market URI first and falls back to the web store page when no
					// activity can handle it.
					try {
						contextRef.get().startActivity(
								new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("market://details?id=com.jt.ticker.newsfeeder")));

					} catch (ActivityNotFoundException anfe) {
						contextRef.get().startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("https://play.google.com/"
												+ "store/apps/details?id=com.jt.ticker.newsfeeder")));
					}

				}
			});

			alert.setNegativeButton(
					contextRef.get().getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			AlertDialog dialog = alert.create();
			// ColorDrawable(0) is fully transparent, so only the theme's dialog content is drawn.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			dialog.show();
		} 
		else {
			Settings.showToast(contextRef.get().getApplicationContext(), contextRef.get()
					.getResources().getString(R.string.noupdate));
		}
		
		
	}

	@Override
	protected void onPreExecute() {
        if (Settings.getBooleanPref(contextRef.get()
                .getApplicationContext(), "viewer_theme")) {
            progressDialog = new Dialog(contextRef.get(),
                    R.style.AppThemeDark);
        } else {
            progressDialog = new Dialog(contextRef.get(),
                    R.style.AppTheme);
        }
        progressDialog.setContentView(R.layout.progress_dialog);
        progressDialog.show();

        // The size is set after show(), fixing the dialog window at 250 by 250 pixels.
        progressDialog.getWindow().setLayout(250, 250);
		running = true;
	}

	@Override
	protected void onPostExecute(Boolean valid) {
		showResult(valid);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return checkVersion(params);
	}

}
