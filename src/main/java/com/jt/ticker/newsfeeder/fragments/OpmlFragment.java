/*
 * Lets the user import feeds from an OPML file and export the saved feeds to one. The import
 * button gets storage permission on Android 6 and later, then opens a document picker with request
 * code 40. onActivityResult turns the returned URI into a file path with getFilePath, parses it
 * with OpmlParser, and lists feeds whose titles are not yet saved in the RecyclerView, alongside
 * rows ticked earlier. The OK button stores the ticked rows through WidgetUpdateService and closes
 * the activity, and Cancel closes it without storing any. Export builds FeedSource entries from
 * saved titles and their keys, then writes them with OpmlWriter to a timestamped file in Downloads
 * or to a cache file that importFeeds reads back. Permission request codes 116 (import) and 117
 * (export) lead onRequestPermissionsResult back to the picker or to the export.
 */
package com.jt.ticker.newsfeeder.fragments;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.adapter.FeedFinderAdapter;
import com.jt.ticker.newsfeeder.parsers.FeedInfo;
import com.jt.ticker.newsfeeder.parsers.FeedSource;
import com.jt.ticker.newsfeeder.parsers.OpmlParser;
import com.jt.ticker.newsfeeder.parsers.OpmlWriter;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.utils.FeedSearchResult;
import com.jt.ticker.newsfeeder.utils.WrapContentLinearLayoutManager;
import com.jt.ticker.newsfeeder.viewer.NewFeedFinder;
import com.jt.ticker.newsfeeder.viewer.RssMain;
import com.jt.ticker.newsfeeder.widget.WidgetUpdateService;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParserException;

public class OpmlFragment extends Fragment{
    /**
     * Set in onCreateView from getContext(). The click listeners and onRequestPermissionsResult
     * use it, so they rely on onCreateView having run first.
     */
    private Context context;
    /**
     * The list handed to the adapter when it is first created. Each import rebuilds it from the
     * rows still ticked plus the newly parsed feeds.
     */
    private final ArrayList<FeedSearchResult> selectedFeeds = new ArrayList<>();
    /**
     * Made visible once an import fills it.
     */
    private RecyclerView feedList;
    /**
     * Target for snackbar messages, and also set as the adapter's header view.
     */
    private View snackbarView;

    /**
     * Turns a picked URI into a file system path, or returns null when no path can be found. On
     * KitKat and later, document URIs from the external storage, downloads and media providers are
     * first turned into a path or into a content URI with an _id selection. Content URIs are then
     * queried for their DATA column, and file URIs give their path directly. Any other scheme
     * gives null.
     */
    public static String getFilePath(final Context context, final Uri uri) {

        // selection and selectionArgs stay null unless a provider branch sets them, so a plain
        // content URI is queried with no filter.
        String selection = null;
        String[] selectionArgs = null;
        String filePath = null;
        Uri documentUri = uri;
        // DocumentProvider
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
            // ExternalStorageProvider
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                // Only the part after the first colon is kept and the volume name is not checked.
                // For example, "primary:Download/feeds.xml" becomes the external storage directory
                // plus "/Download/feeds.xml".
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
            // DownloadsProvider
            else if (isDownloadsDocument(uri)) {

                String id = DocumentsContract.getDocumentId(uri);
                Log.e("OPMLTab", "getFilePath: " + id);
                try {
                    documentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                }catch(NumberFormatException e){
                    // Non-numeric download ids make Long.valueOf throw. A "raw:" id such as
                    // "raw:/storage/emulated/0/Download/a.xml" is returned minus its prefix, here
                    // "/storage/emulated/0/Download/a.xml". Any other, such as "msf:123" on newer
                    // systems, names the file's _id in the media store's files table.
                    if (id.startsWith("raw:")) {
                        return id.replace("raw:","");
                    }
                    // The id after the first colon selects the row, so "msf:123" queries _id=123.
                    documentUri = MediaStore.Files.getContentUri("external");
                    selection = "_id=?";
                    selectionArgs = new String[] {
                            id.substring(id.indexOf(':') + 1)
                    };
                }

            }
            // MediaProvider
            else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                // The part before the colon picks the table. For example, "image:57" queries the
                // images table with _id=57. For any other type, documentUri stays the document URI
                // itself, but the _id selection is still applied.
                final String type = split[0];

                if ("image".equals(type)) {
                    documentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    documentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    documentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                selection = "_id=?";
                selectionArgs = new String[] {
                        split[1]
                };
            }
        }
        if ("content".equalsIgnoreCase(documentUri.getScheme())) {
            // Only the DATA column is asked for, since it holds the file path on devices that fill
            // it.
            String[] projection = {
                    MediaStore.Images.Media.DATA
            };
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver()
                        .query(documentUri, projection, selection, selectionArgs, null);
                // A null cursor or a missing DATA column throws here. The catch below turns either
                // case into a null path.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // An empty result leaves filePath null, so the caller shows the "unable" message.
                if (cursor.moveToFirst()) {
                    filePath = cursor.getString(column_index);
                    cursor.close();
                } else {
                    cursor.close();
                }
            } catch (Exception e) {
                // Any failure during the query yields null rather than an exception, and the
                // caller reports it with a snackbar.
                filePath = null;
            }
        }
        else if ("file".equalsIgnoreCase(documentUri.getScheme())) {
            // File URIs carry the path directly and need no lookup.
            filePath = documentUri.getPath();
        }
        return filePath;
    }
    /**
     * Writes every saved feed as OPML. When toCache is true, the output goes to "tempfeeds" in the
     * cache directory, the same file importFeeds reads. When it is false, the output goes to the
     * Downloads folder under a name carrying the local time down to the second. Two exports within
     * one second therefore share a name, and the later one overwrites the earlier.
     */
    public static void exportOpml(Context context, boolean toCache) {
        ArrayList<FeedSource> sources = new ArrayList<>();

        FileWriter writer;
        try {

            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            if(toCache) writer = new FileWriter(new File(context.getCacheDir(), "tempfeeds"));
            else writer = new FileWriter(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + "NewsFeeder_opml_" + formatter.format(new Date()) + ".xml");
            // Titles are read in their stored order, and each title's URL is looked up with
            // getFeedKey under that title.
            ArrayList<String> feedNames = WidgetUpdateService.loadFeedTitles(context.getApplicationContext());
            for(int i = 0; i < feedNames.size(); i++) {
                FeedSource source = new FeedSource();
                source.setName(feedNames.get(i));
                source.setUrl(WidgetUpdateService.getFeedKey(context.getApplicationContext(), feedNames.get(i)));
                sources.add(source);
            }
            new OpmlWriter(context.getApplicationContext()).write(sources, writer);
        } catch (IOException e) {
            // Read or write errors are only printed, and the caller gets no signal of them.
            e.printStackTrace();
        }
    }
    public static boolean isExternalStorageDocument(Uri uri) {
        // Matches the authority used by the system's external storage document provider.
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }
    /**
     * Opens the same picker as the import button on KitKat and later. It is called once the
     * request with code 116 comes back.
     */
    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/xml");
        Intent chooser = Intent.createChooser(intent, "Choose OPML file");
        // Request code 40 is the only code onActivityResult acts on.
        startActivityForResult(chooser, 40);
    }
    /**
     * Reads the OPML written to the cache file "tempfeeds" and saves each feed whose title is not
     * already stored. The title is appended to the saved list and the URL is stored under it.
     * Parse and read errors are printed and stop the import.
     */
    public static void importFeeds(Context context)  {
        FileReader reader;
        try {
            reader = new FileReader(new File(context.getCacheDir(), "tempfeeds"));
            OpmlParser parser = new OpmlParser();
            ArrayList<FeedInfo> feedInfoArrayList = parser.parse(reader);
            // Loaded once before the loop, so the check compares against the titles saved when the
            // import started.
            ArrayList<String> currentFeeds = WidgetUpdateService.loadFeedTitles(context.getApplicationContext());
            for(FeedInfo feedInfo : feedInfoArrayList) {
                if(!currentFeeds.contains(feedInfo.getTitle())) {
                    FeedSearchResult item = new FeedSearchResult();
                    item.setUrl(feedInfo.getTitle());
                    item.setTitle(feedInfo.getUrl());
                    WidgetUpdateService.appendFeedTitle(context.getApplicationContext(), feedInfo.getTitle());
                    WidgetUpdateService.saveFeedUrl(context.getApplicationContext(), feedInfo.getTitle(), feedInfo.getUrl());
                }
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public static boolean isDownloadsDocument(Uri uri) {
        // Matches the authority of the system downloads document provider.
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }
    public static boolean isMediaDocument(Uri uri) {
        // Matches the authority of the system media document provider.
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        final View view = inflater.inflate(R.layout.tab3, container, false);
        final AppCompatButton importButton = (AppCompatButton)view.findViewById(R.id.import_button);
        final AppCompatButton exportButton = (AppCompatButton)view.findViewById(R.id.export_button);

        final AppCompatButton okButton = (AppCompatButton)view.findViewById(R.id.okButton);
        final AppCompatButton cancelButton = (AppCompatButton)view.findViewById(R.id.cancelButton);

        feedList = (RecyclerView)view.findViewById(R.id.feed_finder_opml_result_list);
        snackbarView = view.findViewById(R.id.snackbar_view);
        feedList.setHasFixedSize(true);
        feedList.setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Android 6 and later must hold the storage permission before picking. API 19 to
                // 22 opens the document picker directly. Older systems fall back to
                // ACTION_GET_CONTENT, since ACTION_OPEN_DOCUMENT needs API 19.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    // When permission is missing, this returns false after asking for it. The
                    // picker then opens from onRequestPermissionsResult with code 116.
                    if(ensureStoragePermission(116)) {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("text/xml");
                        Intent chooser = Intent.createChooser(intent, "Choose OPML file");
                        startActivityForResult(chooser, 40);
                    }
                }
                else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("text/xml");
                    Intent chooser = Intent.createChooser(intent, "Choose OPML file");
                    startActivityForResult(chooser, 40);
                }
                else {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.setType("text/xml");
                    Intent chooser = Intent.createChooser(intent, "Choose OPML file");
                    startActivityForResult(chooser, 40);
                }
            }
        });
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileWriter writer;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(ensureStoragePermission(117)) {
                        try {

                            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                            writer = new FileWriter(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + "NewsFeeder_opml_" + formatter.format(new Date()) + ".xml");
                            ArrayList<FeedSource> sources = new ArrayList<>();
                            ArrayList<String> feedNames = WidgetUpdateService.loadFeedTitles(getActivity().getApplicationContext());
                            for(int i = 0; i < feedNames.size(); i++) {
                                FeedSource source = new FeedSource();
                                source.setName(feedNames.get(i));
                                source.setUrl(WidgetUpdateService.getFeedKey(getActivity().getApplicationContext(), feedNames.get(i)));
                                sources.add(source);
                            }
                            new OpmlWriter(getActivity().getApplicationContext()).write(sources, writer);
                            Settings.showSnackbar(snackbarView, getResources().getString(R.string.exported));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                else {
                    try {

                        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                        writer = new FileWriter(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + "NewsFeeder_opml_" + formatter.format(new Date()) + ".xml");
                        ArrayList<FeedSource> sources = new ArrayList<>();
                        ArrayList<String> feedNames = WidgetUpdateService.loadFeedTitles(getActivity().getApplicationContext());
                        for(int i = 0; i < feedNames.size(); i++) {
                            FeedSource source = new FeedSource();
                            source.setName(feedNames.get(i));
                            source.setUrl(WidgetUpdateService.getFeedKey(getActivity().getApplicationContext(), feedNames.get(i)));
                            sources.add(source);
                        }
                        new OpmlWriter(getActivity().getApplicationContext()).write(sources, writer);
                        Settings.showSnackbar(snackbarView, getResources().getString(R.string.exported));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter is null until an import has filled the list, so OK does nothing
                // before then.
                FeedFinderAdapter adapter = (FeedFinderAdapter) feedList.getAdapter();
                if (adapter != null) {
                    ArrayList<FeedSearchResult> items = adapter.getFeeds();
                    boolean shouldRefresh = false;
                    // A valid widgetId means the finder was opened for a widget. Only the first
                    // ticked row taken from a feed is considered for that widget.
                    if (NewFeedFinder.widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        for (FeedSearchResult item : items) {
                            if (item.isFromFeed() && item.isBookmarked()) {
                                // Only when launched for a widget that has no current feed yet does
                                // the first item that the loop below stores become its feed, both per
                                // widget and globally. The widget is then redrawn after the feeds are
                                // saved.
                                if (Settings.getFeedName(context.getApplicationContext()) == null) {
                                    Settings.saveWidgetString(context.getApplicationContext(), "currentFeed", item.getUrl(), NewFeedFinder.widgetId);
                                    Settings.saveString(context.getApplicationContext(), "currentFeed", item.getUrl());
                                    shouldRefresh = true;
                                }
                                break;
                            }
                        }
                    }
                    // Each row flagged from-feed and ticked is stored. Its getUrl value, which
                    // holds the title, is appended to the saved titles and queued in
                    // RssMain.pendingUrls, and its getTitle value is saved as the URL.
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i).isFromFeed()) {
                            if (items.get(i).isBookmarked()) {
                                WidgetUpdateService.appendFeedTitle(context.getApplicationContext(), items.get(i).getUrl());
                                WidgetUpdateService.saveFeedUrl(context.getApplicationContext(), items.get(i).getUrl(), items.get(i).getTitle());
                                RssMain.pendingUrls.add(items.get(i).getUrl());
                            }
                        }
                    }

                    WidgetUpdateService.loadFeedTitles(context.getApplicationContext());
                    // Marks that the finder needs a refresh and records that feeds were added.
                    // Cancel sets the same refresh flag but stores addedFeeds as false.
                    NewFeedFinder.refreshPending = true;
                    Settings.saveBoolean(context.getApplicationContext(), "addedFeeds", true);
                    InputMethodManager imm = (InputMethodManager) context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    RssMain.addFeedShowing = false;
                    // The widget is redrawn only when a current feed was assigned above, and only
                    // after all rows are saved.
                    if(shouldRefresh)  {
                        WidgetUpdateService.refreshWidget(context.getApplicationContext(), NewFeedFinder.widgetId);
                    }
                    getActivity().finish();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard and clears the add-feed flag like OK does, but stores no
                // feeds.
                InputMethodManager imm = (InputMethodManager) context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                RssMain.addFeedShowing = false;
                Settings.saveBoolean(context.getApplicationContext(), "addedFeeds", false);
                NewFeedFinder.refreshPending = true;
                getActivity().finish();
            }
        });
        return view;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(data != null) {
            if (requestCode == 40) {
                try {

                    // A null path skips parsing and shows the "unable to open document" snackbar.
                    String filePath = getFilePath(getActivity(), data.getData());
                    if(filePath != null) {

                        FileReader reader = new FileReader(filePath);
                        OpmlParser parser = new OpmlParser();
                        ArrayList<FeedInfo> feedInfoArrayList = parser.parse(reader);
                        FeedFinderAdapter adapter = (FeedFinderAdapter) feedList.getAdapter();
                        if (adapter != null) {
                            // The adapter shows selectedFeeds itself, so its rows are copied out and
                            // the list is emptied before the ticked ones are put back.
                            ArrayList<FeedSearchResult> toCopy = new ArrayList<>(adapter.getFeeds());
                            selectedFeeds.clear();
                            int size = toCopy.size();
                            for (int i = 0; i < size; i++) {
                                if (toCopy.get(i).isFromFeed()) {
                                    if (toCopy.get(i).isBookmarked()) selectedFeeds.add(toCopy.get(i));
                                }
                            }
                        } else {
                            // On the first import, the adapter is built directly around
                            // selectedFeeds, and snackbarView is used as its header.
                            adapter = new FeedFinderAdapter(getActivity(), selectedFeeds);
                            adapter.setHeaderView(snackbarView);
                            feedList.setAdapter(adapter);
                        }

                        // Feeds whose title is already saved are left out. For example, a file
                        // listing A, B and C with only B saved adds rows for A and C.
                        ArrayList<String> currentFeeds = WidgetUpdateService.loadFeedTitles(getContext().getApplicationContext());
                        for (FeedInfo feedInfo : feedInfoArrayList) {
                            if (!currentFeeds.contains(feedInfo.getTitle())) {
                                FeedSearchResult item = new FeedSearchResult();
                                // getUrl() holds the feed title and getTitle() the feed URL, as
                                // everywhere in the finder.
                                item.setUrl(feedInfo.getTitle());
                                item.setTitle(feedInfo.getUrl());
                                item.setHidden(false);
                                // New rows start visible and not marked as coming from a feed.
                                item.setFromFeed(false);
                                selectedFeeds.add(item);
                            }
                        }

                        // Hands the rebuilt list to the adapter, shows the list and redraws every
                        // row.
                        adapter.setFeeds(selectedFeeds);
                        feedList.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged();
                    }
                    else {
                        Settings.showSnackbar(snackbarView, Settings.getStringResource(getActivity().getApplicationContext(), R.string.unable_document));
                    }
                } catch (XmlPullParserException | IOException e) {
                    Settings.showSnackbar(snackbarView, Settings.getStringResource(getActivity().getApplicationContext(), R.string.unable_document));
                }
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 116:
                openFilePicker();
                break;
            case 117:
                exportOpml(context, false);
                break;
        }
    }
    /**
     * Returns true when running below Android 6 or when write access to external storage is
     * already granted. Otherwise it asks for the permission with the given request code and
     * returns false, so the caller stops and waits for onRequestPermissionsResult. Import and
     * export both use this write permission.
     */
    public boolean ensureStoragePermission(int requestCode) {
        boolean valid = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                valid = false;
            }
        }
        return valid;
    }
}
