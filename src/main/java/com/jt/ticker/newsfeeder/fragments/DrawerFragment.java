/*
 * A navigation drawer that lists feed titles from the saved title file and opens an edit dialog
 * where feeds are checked, staged for deletion or renamed, then written back on OK. The static
 * lists feedItems, selectedFeeds, selectedPositions and pendingDeleteFeeds are shared between the
 * edit grid actions, the dialogs and the edit adapter, which reports drags back through this
 * fragment. onAttach binds the host listener and onCreate sets the activity reference and the
 * static lists, both before onCreateView builds the drawer. showEditFeedsDialog resets the
 * selection lists before any grid action runs. OK calls applyPendingChanges, and every dismissal
 * reopens the drawer and reloads it through refreshFeedList.
 */
package com.jt.ticker.newsfeeder.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jt.ticker.newsfeeder.R;
import com.jt.ticker.newsfeeder.adapter.DrawerEditAdapter;
import com.jt.ticker.newsfeeder.adapter.DrawerItemsAdapter;
import com.jt.ticker.newsfeeder.adapter.ThemedIconGridAdapter;
import com.jt.ticker.newsfeeder.settings.Settings;
import com.jt.ticker.newsfeeder.utils.ItemTouchCallback;
import com.jt.ticker.newsfeeder.utils.NamedFlag;
import com.jt.ticker.newsfeeder.utils.ViewHolderCallback;
import com.jt.ticker.newsfeeder.utils.WrapContentLinearLayoutManager;
import com.jt.ticker.newsfeeder.viewer.DeleteFeedsTask;
import com.jt.ticker.newsfeeder.viewer.NewFeedFinder;
import com.jt.ticker.newsfeeder.viewer.RssMain;
import com.jt.ticker.newsfeeder.views.CustomRecyclerView;
import com.jt.ticker.newsfeeder.widget.WidgetUpdateService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements ViewHolderCallback so the edit adapter can start row drags through onItemSelected.
 */
public class DrawerFragment extends Fragment implements ViewHolderCallback {

    /**
     * When true, the next OK in the edit dialog rewrites the feedTitleList file from feedItems,
     * and the flag is then cleared.
     */
    public static boolean feedListDirty = false;
	/**
	 * Drawer row of the current feed, set by findCurrentFeedIndex and by selectFeed.
	 */
	public static int currentFeedIndex = 0;
	/**
	 * Index of the stored currentFeed title in the saved title list, or -1 when that title is not
	 * in the list.
	 */
	public static int currentFeedPosition = 0;
	
	/**
	 * Loaded from the navigation_drawer_learned preference in onCreate, then set and saved on the
	 * first drawer open or feed selection.
	 */
	public static boolean drawerLearned = false;
	private DrawerCallbacks callbacks;
	public ActionBarDrawerToggle drawerToggle;
	public DrawerLayout drawerLayout;
	public RelativeLayout drawerRoot = null;
	public View topView;
	private static boolean darkTheme;
	public View drawerContainer;
    private RssMain mainActivity;
    public DrawerItemsAdapter feedAdapter;
    public CustomRecyclerView feedList;
    public CustomRecyclerView editFeedList;
    public DrawerEditAdapter editAdapter;
    /**
     * Titles of the checked rows; edit actions 0 and 2 act only when it holds exactly one title.
     */
    public static ArrayList<String> selectedFeeds;
    /**
     * Titles staged for deletion; the list is cleared when the edit dialog is cancelled.
     */
    public static ArrayList<String> pendingDeleteFeeds;
    /**
     * Adapter positions of checked rows, kept as strings and parsed back when removals are
     * notified.
     */
    public static ArrayList<String> selectedPositions;
    /**
     * Set by the delete action and cleared on cancel, or once the delete task has started.
     */
    public static boolean feedsDeleted;
    public GridView editGrid;
    /**
     * Restored onto feedList at the end of refreshFeedList.
     */
    public static int scrollPosition;
    private Context windowContext;
    public GridView toolbarActions;
    /**
     * Rows of the edit dialog; the list object is replaced in showEditFeedsDialog and
     * refreshFeedList.
     */
    public static List<NamedFlag> feedItems;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Parallel to originalFeeds: entry i of originalFeeds is renamed to entry i of this list. Both
     * lists are recreated for each edit dialog.
     */
    private List<String> renamedFeeds;
    public static boolean feedsRenamed;
    private List<String> originalFeeds;
    /**
     * Set by refreshFeedList.
     */
    public static boolean needsRefresh = false;


    /**
     * Android recreates fragments through a public no-argument constructor, so this one must stay.
     */
    public DrawerFragment() {
	}

    public static interface DrawerCallbacks {


        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onFeedSelected(int position);
    }

    /**
     * Builds the five-icon action row of the edit dialog: info, delete, rename, uncheck all, check
     * all. The grid position of a tap is passed unchanged as the action number to onEditAction.
     */
    private void setupEditGrid(GridView editGrid, List<NamedFlag> feeds) {

		// The two icon arrays are index-aligned with each other and with the action numbers in
		// onEditAction; reordering one requires reordering the others.
		int[] darkIcons = new int[]{R.drawable.info, R.drawable.trash_white, R.drawable.rename_white, R.drawable.uncheckall_white, R.drawable.checkall_white};
        int[] dayIcons = new int[]{R.drawable.info_black, R.drawable.trash_black, R.drawable.rename_black, R.drawable.uncheckall_black, R.drawable.checkall_black};
        editGrid.setNumColumns(5);

        final ThemedIconGridAdapter tigAdapter = new ThemedIconGridAdapter(getWindowContext(), darkIcons, dayIcons);
		editGrid.setAdapter(tigAdapter);
        editGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Positions outside 0 to 4 match no case and do nothing.
				switch (position) {
				case 0:
					onEditAction(parent.getContext(), 0);
					break;
				case 1:
					onEditAction(parent.getContext(), 1);
					break;
				case 2:
					onEditAction(parent.getContext(), 2);
					break;
				case 3:
					onEditAction(parent.getContext(), 3);
					break;
				case 4:
					onEditAction(parent.getContext(), 4);
					break;
				}
			}
		});
	}

    /**
     * Replaces the primary clip with a plain-text clip labelled "label".
     */
    public static void copyToClipboard(Context context, String text) {
        android.content.ClipboardManager clipboard;
        clipboard = (android.content.ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        android.content.ClipData clip = android.content.ClipData.newPlainText("label",
                text);
        clipboard.setPrimaryClip(clip);
    }
	
	/**
	 * Applies one edit-grid action to the shared selection state. Deletions and renames change
	 * only the in-memory rows here; files and preferences are touched later in
	 * applyPendingChanges.
	 */
	private void onEditAction(Context context, int action) {
		switch (action) {
		case 0:
			// get feed information
            if (selectedFeeds.size() == 1) {
                showFeedInfo(getWindowContext());
            }
			break;
		case 1:
            // Staged only; nothing on disk changes until OK runs applyPendingChanges.
            pendingDeleteFeeds.addAll(selectedFeeds);
            // remove checked feeds from display
            ArrayList<NamedFlag> itemsCopy = new ArrayList<>(feedItems);
            for (NamedFlag feedItem : itemsCopy) {
                feedItem.setChecked(false);
                for (String pendingFeed : pendingDeleteFeeds) {
                    if (feedItem.getName().equals(pendingFeed)) {
                        feedItems.remove(feedItem);
                    }
                }
            }
            // Each recorded position is announced as removed, in the order the positions were
            // collected.
            for (String pos : selectedPositions) {
                editAdapter.notifyItemRemoved(Integer.valueOf(pos));
            }
            // clear all checked positions/selected feeds
            selectedFeeds.clear();
            selectedPositions.clear();
            // Makes applyPendingChanges start the deletion when OK is pressed.
            feedsDeleted = true;
			break;
		case 2:
			// rename
            if (selectedFeeds.size() == 1) {
                showRenameDialog(getWindowContext());
            }
            break;
		case 3:
			// feedItems holds the rows shown, which a staged deletion leaves fewer than the
			// stored titles.
			for (int i = 0; i < feedItems.size(); i++) {
				feedItems.get(i).setChecked(false);
			}
			// A full refresh is used because every row's check state may have changed.
			editAdapter.notifyDataSetChanged();

			selectedFeeds.clear();
			break;
		case 4:
			// Clearing first keeps names unique: with three feeds and one already checked, the
			// list ends with three titles, not four.
			selectedFeeds.clear();
			for (int i = 0; i < feedItems.size(); i++) {
				feedItems.get(i).setChecked(true);
				selectedFeeds.add(feedItems.get(i).getName());
			}
			editAdapter.notifyDataSetChanged();

			break;
		}

	}

    /**
     * Runs on OK and commits changes in a fixed order: deletions, then renames, then the
     * dirty-list rewrite. Renames rebuild feedItems from the file, so the later rewrite sees the
     * renamed titles.
     */
    private void applyPendingChanges(Context context) {
        // commit changes to feed and feed name list

        // commit feed deletions
        if (feedsDeleted) {
            if (!pendingDeleteFeeds.isEmpty()) {
                // While another DeleteFeedsTask is busy, this block is skipped and feedsDeleted
                // stays true, so the staged deletions remain for a later commit.
                if (!DeleteFeedsTask.busy) {
                    new DeleteFeedsTask(mainActivity, pendingDeleteFeeds, feedAdapter).execute();
                    // The file is deleted before the loop so that appended titles replace the old
                    // list rather than extend it. feedItems no longer holds the deleted rows.
                    File f = new File(context.getFilesDir(), "feedTitleList");
                    f.delete();
                    for (int i = 0; i < feedItems.size(); i++) {
                        WidgetUpdateService.appendFeedTitle(context, feedItems.get(i).getName());
                    }
                    // clear all checks
                    for (NamedFlag feedItem : feedItems) {
                        feedItem.setChecked(false);
                    }
                    feedAdapter.notifyDataSetChanged();
                    feedsDeleted = false;
                }
            }

        }

        // commit feed renames
        if(feedsRenamed) {
            if (renamedFeeds.size() > 0) {
                // Pairs are applied in the order they were recorded, so a later pair sees the
                // title file and preferences as an earlier pair left them.
                for (int i = 0; i < originalFeeds.size(); i++) {


                    boolean renamedCurrentFeed = false;
                    // Compared before the old preference is removed, while the old title still
                    // names the current feed.
                    if (originalFeeds.get(i).equals(Settings.getFeedName(context).toString())) {
                        renamedCurrentFeed = true;
                    }

                    // The feed URL is stored under its title as the key. It is read here before
                    // the old key is removed, then saved under the new title.
                    String feedUrl = WidgetUpdateService.getFeedKey(getWindowContext(), originalFeeds.get(i));
                    Settings.removePreference(getWindowContext(), originalFeeds.get(i));

                    Settings.saveString(getWindowContext(), renamedFeeds.get(i), feedUrl);

                    // update the feedtitle list (change the selected title)
                    WidgetUpdateService.replaceTitleLine(getWindowContext(), originalFeeds.get(i), renamedFeeds.get(i));


                    // When the renamed feed is the current one, both the stored currentFeed and
                    // the action bar title follow the new name.
                    if (renamedCurrentFeed) {
                        Settings.saveString(context, "currentFeed", renamedFeeds.get(i));
                        mainActivity.showActionBarTitle(context, renamedFeeds.get(i));
                    }
                }

                // Rebuilds the rows from the rewritten title file so the dialog matches disk, with
                // nothing checked.
                feedItems.clear();
                selectedFeeds.clear();
                ArrayList<String> feedTitles = WidgetUpdateService.loadFeedTitles(getWindowContext());
                for (int i = 0; i < feedTitles.size(); i++) {
                    NamedFlag namedFlag = new NamedFlag();
                    namedFlag.setName(feedTitles.get(i));
                    namedFlag.setChecked(false);
                    feedItems.add(namedFlag);
                }

                editAdapter.notifyDataSetChanged();
            }

            // Cleared even when no rename pair was recorded.
            feedsRenamed = false;
        }

        // rewrite the saved feed title list when it is marked dirty
        if (feedListDirty) {
            File f = new File(context.getFilesDir(), "feedTitleList");
            f.delete();
            for (int i = 0; i < feedItems.size(); i++) {
                WidgetUpdateService.appendFeedTitle(context, feedItems.get(i).getName());
            }
            feedListDirty = false;
        }

    }
    /**
     * Shows details for the first selected title: its favicon, looked up by the feed URL, the
     * underlined URL, and the last update time. A copy button puts the URL on the clipboard.
     */
    private void showFeedInfo(Context context) {
        AlertDialog.Builder builder;
        if (RssMain.darkTheme) {
            builder = new AlertDialog.Builder(context,
                    R.style.DialogThemeDark);
        } else {
            builder = new AlertDialog.Builder(context,
                    R.style.DialogThemeDay);
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        final View layout = inflater.inflate(R.layout.feed_info, null);
        builder.setView(layout);
        BitmapDrawable favicon = new BitmapDrawable(getResources(), RssMain.loadFavicon(context, WidgetUpdateService.getFeedKey(context.getApplicationContext(), selectedFeeds.get(0))));
        builder.setIcon(favicon);
        builder.setTitle(selectedFeeds.get(0));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog alert = builder.create();
        TextView feedUrlView = (TextView) layout.findViewById(R.id.feed_url);
        TextView updatedView = (TextView) layout.findViewById(R.id.feed_updated);
        // The primary text color is applied only to the update label.
        int feedFontColor = Settings.getTextColorPrimary(getContext().getApplicationContext(), RssMain.darkTheme);

        updatedView.setTextColor(feedFontColor);

        Button copyBtn = (Button) layout.findViewById(R.id.copy);

        copyBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                copyToClipboard(getActivity(), WidgetUpdateService.getFeedKey(getActivity(), selectedFeeds.get(0)));
                Settings.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.urlCopied));

            }
        });



        // The <u> tags passed through Html.fromHtml underline the URL text.
        feedUrlView.setText(Html.fromHtml("<u>" + WidgetUpdateService.getFeedKey(context.getApplicationContext(), selectedFeeds.get(0)) + "</u>"));
        long updated;
        try {
            updated = RssMain.getLastUpdate(context.getApplicationContext(),
                    WidgetUpdateService.getFeedKey(context, selectedFeeds.get(0)));

            // A value of 0 is shown as "never"; any other value is shown as a relative time.
            if (updated != 0) {
                updatedView.setText(context.getResources().getString(R.string.last_updated) + " " + Settings.relativeTimeLabel(context.getApplicationContext(), updated));
            } else {
                updatedView.setText(context.getResources().getString(R.string.last_updated) + " " + context.getResources().getString(R.string.never));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        alert.show();
    }
    /**
     * Clearing the field and then appending the current title leaves the cursor at the end of the
     * name.
     */
    private void showRenameDialog(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.rename_dialog,
                null);
        AlertDialog.Builder builder;
        if (RssMain.darkTheme) {
            builder = new AlertDialog.Builder(context,
                    R.style.DialogThemeDark);
            builder.setIcon(R.drawable.rename_white);
        } else {
            builder = new AlertDialog.Builder(context,
                    R.style.DialogThemeDay);
            builder.setIcon(R.drawable.rename_black);
        }
        builder.setView(layout);
        builder.setTitle(getString(R.string.rename));

        final EditText input = (EditText) layout.findViewById(R.id.dialog_terms);
        input.setTextColor(Settings.getTextColorPrimary(context, RssMain.darkTheme));

        input.setText("");

        final String selected = selectedFeeds.get(0);

        input.append(selected);

        builder.setCancelable(true).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                // Records the pair in the parallel lists; the keys are moved only when OK is
                // pressed in the edit dialog.
                renamedFeeds.add(input.getText().toString());
                originalFeeds.add(selected);
                int position = -1;
                        // Every row whose name matches is renamed, and position ends at the last
                        // match. selectedFeeds is cleared so the stale title cannot be renamed
                        // again.
                        for (int i = 0; i < feedItems.size(); i++) {
                            if (feedItems.get(i).getName().equals(selected)) {
                                feedItems.get(i).setName(input.getText().toString());
                                // The URL is looked up under the old title, which is still its key
                                // at this point.
                                editAdapter.setFallbackUrl(WidgetUpdateService.getFeedKey(context, selected));
                                position = i;
                                selectedFeeds.clear();
                            }
                        }

                feedsRenamed = true;

                editAdapter.setFeeds(feedItems);
                if (position != -1) {
                    editAdapter.notifyItemChanged(position);
                }
            }

        })
                .setNegativeButton(getWindowContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                    }
                });

        AlertDialog myDialog = builder.create();

        // Opens the soft keyboard together with the dialog.
        myDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        myDialog.show();
    }
    /**
     * Portrait, and landscape below 600dp smallest width, use the standard layout; only wider
     * landscape screens use the _ls layout. mainActivity must already be set by onCreate.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            drawerRoot = (RelativeLayout) inflater.inflate(
                    R.layout.new_drawer_layout, container, false);
        } else if (mainActivity.getSmallestWidthDp()
                >= 600) {

                drawerRoot = (RelativeLayout) inflater.inflate(
                        R.layout.new_drawer_layout_ls, container, false);
        } else {
            drawerRoot = (RelativeLayout) inflater.inflate(
                    R.layout.new_drawer_layout, container, false);
        }

        // The theme is read before the badge and logo are styled below.
        RssMain.darkTheme = Settings.getBooleanPref(getWindowContext().getApplicationContext(), "viewer_theme");

        topView = drawerRoot.findViewById(R.id.topDrawerView);
        toolbarActions = (GridView) drawerRoot
                .findViewById(R.id.toolbar_actions);
        feedList = (CustomRecyclerView) drawerRoot.findViewById(R.id.drawer_listview);
        editGrid = (GridView) drawerRoot
                .findViewById(R.id.drawer_edit_grid);

        windowContext = getWindowContext();


        TextView tv = (TextView) drawerRoot.findViewById(R.id.unread_count);
        ImageView feedLogo = (ImageView) drawerRoot.findViewById(R.id.drawer_all_feeds_logo);
        feedLogo.setImageResource(Settings.getWidgetBoxDrawable(RssMain.darkTheme));


        tv.setBackgroundResource(RssMain.darkTheme ? R.drawable.toast_shape : R.drawable.toast_shape_day);
        tv.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.textColorPrimary));

        editGrid.setVerticalScrollBarEnabled(false);


        ArrayList<String> feedTitles = WidgetUpdateService.loadFeedTitles(getWindowContext());
        feedAdapter = new DrawerItemsAdapter(mainActivity, feedTitles);
        feedList.setAdapter(feedAdapter);
        // Called after the adapter is attached because it reads titles through feedList's adapter.
        currentFeedIndex = findCurrentFeedIndex();

        RssMain.getSmallestScreenDp(mainActivity);

        return drawerRoot;
    }

    /**
     * Must run before onConfigurationChanged, which uses drawerToggle without a null check.
     */
    public void setupDrawerToggle(int frameId, DrawerLayout drawerLayout, final View fragmentContainerView) {
        drawerContainer = getActivity().findViewById(frameId);
        this.drawerLayout = drawerLayout;

        drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout,
                R.drawable.ic_drawer, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                // When isAdded() is false the menu is not invalidated.
                if (!DrawerFragment.this.isAdded()) {
                    return;
                }

                // The first open is saved so the learned state survives a restart.
                if (!drawerLearned) {
                    drawerLearned = true;
                    Settings.saveBoolean(getWindowContext(), "navigation_drawer_learned", true);
                }

                DrawerFragment.this.getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Focus returns to the content view even when the fragment is no longer added.
                fragmentContainerView.requestFocus();

                if (!DrawerFragment.this.isAdded()) {
                    return;
                }

                DrawerFragment.this.getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * The host activity must implement DrawerCallbacks; otherwise the cast failure is rethrown
     * with a message.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (DrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    "Activity must implement NavigationDrawerCallbacks.");
        }
    }

	/**
	 * A position of -1 opens the editor with nothing checked; any other position checks that row
	 * and scrolls to it. Every call rebuilds the rows and the rename and selection lists, so
	 * nothing carries over from an earlier dialog.
	 */
	public void showEditFeedsDialog(Context context, final int position) {
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.edit_feeds,
                null);
        AlertDialog.Builder builder;
		if (RssMain.darkTheme) {
			builder = new AlertDialog.Builder(context, R.style.DialogThemeDark);
            builder.setIcon(R.drawable.edit_white);
		} else {
			builder = new AlertDialog.Builder(context, R.style.DialogThemeDay);
            builder.setIcon(R.drawable.edit_black);
        }
		builder.setView(layout);
		builder.setTitle(context.getString(R.string.editFeeds));

        ArrayList<String> feedTitles = WidgetUpdateService.loadFeedTitles(getWindowContext());

		feedItems = new ArrayList<NamedFlag>();
        selectedFeeds = new ArrayList<String>();
        selectedPositions = new ArrayList<>();

        if (feedItems.size() == 0) {
            for (int i = 0; i < feedTitles.size(); i++) {
                NamedFlag namedFlag = new NamedFlag();
                namedFlag.setName(feedTitles.get(i));
                namedFlag.setChecked(false);
                feedItems.add(namedFlag);
            }
        }

        editFeedList = (CustomRecyclerView) layout.findViewById(R.id.drawer_listview);
		GridView editGrid = (GridView) layout.findViewById(R.id.drawer_edit_grid);
		setupEditGrid(editGrid, feedItems);

		// Passing this as the callback routes drag starts to onItemSelected, which uses the
		// itemTouchHelper attached at the end of this method.
		editAdapter = new DrawerEditAdapter(context.getApplicationContext(), feedItems, this);
        editAdapter.setSelectedPosition(position);
        editFeedList.setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));
        editFeedList.setAdapter(editAdapter);

        originalFeeds = new ArrayList<>();
        renamedFeeds = new ArrayList<>();


		builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// cancel
				dialog.cancel();

			}
		});

		// Cancel, Back and a tap outside the dialog all drop the staged deletions.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingDeleteFeeds.clear();
				feedsDeleted = false;
			}
		});

		builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
                // user clicked ok
                applyPendingChanges(getContext());

			}
		});

        final AlertDialog dialog = builder.create();
        // Fires after OK and after cancel alike, so the drawer reopens and the list reloads from
        // disk either way.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mainActivity.openDrawer();
                refreshFeedList(getWindowContext());
            }
        });

        // In the non-landscape layout the drawer is closed first, and the dialog appears 300 ms
        // later.
        if (!RssMain.isLandscapeLayout) {
            mainActivity.closeDrawer();
        }

        android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // position must lie within feedItems, or get throws IndexOutOfBoundsException
                // inside the runnable.
                if (position != -1) {
                    selectedFeeds.add(feedItems.get(position).getName());
                    selectedPositions.add(String.valueOf(position));
                    editFeedList.scrollToPosition(position);
                }

                dialog.show();
            }
        }, 300);

        // The runnable runs after this method returns, so the helper is attached before the dialog
        // is shown.
        ItemTouchCallback callback = new ItemTouchCallback(editAdapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(editFeedList);

 }
	
	 /**
	  * Runs before onCreateView and sets mainActivity and the static lists that the other methods
	  * dereference without null checks.
	  */
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
            mainActivity = (RssMain) getActivity();
            drawerLearned = Settings.getBooleanPref(getWindowContext(), "navigation_drawer_learned");
            darkTheme = true;
            selectedFeeds = new ArrayList<String>();
            pendingDeleteFeeds = new ArrayList<>();
            selectedPositions = new ArrayList<>();
            feedItems = new ArrayList<NamedFlag>();
	    }

	/**
	 * Requires showEditFeedsDialog to have run, because only that method creates itemTouchHelper.
	 */
	@Override
    public void onItemSelected(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    public CustomRecyclerView getFeedList() {
		return feedList;
	}

	public GridView getToolbarActions() {
		return toolbarActions;
	}
	
	public GridView getEditGrid() {
		return editGrid;
	}

    /**
     * Restyles the unread badge for the current RssMain.darkTheme. It needs drawerRoot from
     * onCreateView.
     */
    public void refreshTheme() {
        TextView tv = (TextView) drawerRoot.findViewById(R.id.unread_count);
        tv.setBackgroundResource(RssMain.darkTheme ? R.drawable.toast_shape : R.drawable.toast_shape_day);
        tv.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.textColorPrimary));
    }

    /**
     * Returns the first adapter row whose title equals the stored feed name, checking as many rows
     * as the title file holds. For titles [A, B, C] with current feed B, it returns 1. No match,
     * or a NullPointerException, returns 0.
     */
    public int findCurrentFeedIndex() {
		CharSequence[] feeds;
		try {
			feeds = WidgetUpdateService.loadFeedTitlesArray(getWindowContext());

			for (int i = 0; i < feeds.length; i++) {
				if(Settings.getFeedName(getWindowContext()).toString().equals(((DrawerItemsAdapter) feedList.getAdapter()).getFeedTitle(i))) {
					return i;
                }
			}
		} catch (NullPointerException e) {

		}

		return 0;
		// return feed list adapters position using current feed name
	}

	/**
	 * Needs an attached activity, since getActivity() is dereferenced directly.
	 */
	public Context getWindowContext() {
		return getActivity().getWindow().getContext();
	}

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerContainer);
    }

    public View getTopView() {
        return topView;
    }

	/**
	 * Reloads the drawer from the title file with the current unread counts and resets feedItems
	 * to unchecked rows. selectedFeeds is cleared, but selectedPositions is left as it is.
	 */
	public void refreshFeedList(Context context) {
        RssMain.exitPending = false;

        needsRefresh = true;

        ArrayList<String> feedTitles = WidgetUpdateService.loadFeedTitles(getWindowContext().getApplicationContext());
        DrawerItemsAdapter feedItemsAdapter = new DrawerItemsAdapter(mainActivity, feedTitles);
        feedItemsAdapter.setUnreadCounts(RssMain.unreadCounts);
        feedList.setAdapter(feedItemsAdapter);

        // reset feedItems and update
        selectedFeeds.clear();
        feedItems = new ArrayList<NamedFlag>();
        for (int i = 0; i < feedTitles.size(); i++) {
            NamedFlag namedFlag = new NamedFlag();
            namedFlag.setName(feedTitles.get(i));
            namedFlag.setChecked(false);
            feedItems.add(namedFlag);
        }

        feedList.restoreScrollPosition(scrollPosition);
	}

	/**
	 * Records the position, resolves the current feed, and notifies the host. If the position is
	 * past the end of the title list, the first title is stored as current and the activity
	 * selects feed 0, but the listener still receives the original position.
	 */
	public void selectFeed(Context context, int position) {
        if (!drawerLearned) {
            drawerLearned = true;
            Settings.saveBoolean(getWindowContext(), "navigation_drawer_learned", true);
        }

		currentFeedIndex = position;

        String feedTitle = null;
        try {
            feedTitle = WidgetUpdateService.loadFeedTitles(getWindowContext()).get(position);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            // position out of range, fall back to the first feed
            try {
                Settings.saveString(getWindowContext(), "currentFeed", WidgetUpdateService.loadFeedTitles(getWindowContext()).get(0));
                ((RssMain)getActivity()).selectFeed(0);

            } catch(IndexOutOfBoundsException f) {
                // end of feed items
            }
        }



		String currentFeed = Settings.getStringPref(getWindowContext(), "currentFeed");
		
		// indexOf yields -1 when the stored title is no longer in the list.
		currentFeedPosition = WidgetUpdateService.loadFeedTitles(getWindowContext()).indexOf(currentFeed);

		try {
			// callbacks is null after onDetach(), so selections made then reach no listener. Listener
			// exceptions are logged and not rethrown.
			if (callbacks != null) {
				callbacks.onFeedSelected(position);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    /**
     * Launches the NewFeedFinder activity.
     */
    public void openFeedFinder(Context context) {
        Intent intent = new Intent(context, NewFeedFinder.class);
        startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Rebuilds the drawer adapter from the title file on each resume, so changes made elsewhere
     * appear, and attaches a fresh layout manager.
     */
    @Override
    public void onResume() {
        super.onResume();
        feedAdapter = new DrawerItemsAdapter(mainActivity, WidgetUpdateService.loadFeedTitles(getWindowContext()));
        feedList.setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));
        feedAdapter.setUnreadCounts(RssMain.unreadCounts);
        feedList.setAdapter(feedAdapter);
    }

}
