/*
 * Base activity that wraps each subclass's screen in a navigation drawer with a toolbar action bar
 * supplied through an AppCompatDelegate. buildMenu assembles the drawer entries in a fixed order
 * (profile menu, cards, optional add card and add offer, profile web links, settings unless in
 * demo mode, sign out) and hands them to MenuAdapter. The list is rebuilt in onCreate, in every
 * onStart and whenever a profile-updated event arrives. A tap, or a call to one of the goto
 * methods, goes through selectItem, which runs the entry's own click listener and then closes the
 * drawer. Sign out raises a confirmation dialog whose yes button returns to WalletMain with an
 * exit flag.
 */
package com.synovan.walgo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatCallback;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.synovan.walgo.domain.WebLink;
import com.synovan.walgo.ui.MenuAdapter;
import com.synovan.walgo.ui.dialog.Dialogs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MenuActivity extends DynamicLinksActivity implements AppCompatCallback {
	private static final String TAG = MenuActivity.class.getSimpleName();

	/**
	 * Subclasses place their own views in frameLayout, the content_frame container of the drawer
	 * layout.
	 */
	protected ListView mDrawerList;

	protected MenuAdapter menuAdapter;

	protected FrameLayout frameLayout;

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Shown as the action bar title while the drawer is open; mTitle is shown while it is closed
	 * and follows setTitle.
	 */
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;

	/**
	 * Supplies the support action bar and content view for this activity; this class acts as its
	 * AppCompatCallback.
	 */
	protected AppCompatDelegate delegate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		delegate = AppCompatDelegate.create(this, this);
		delegate.onCreate(savedInstanceState);
		// The layout must be set through the delegate before findViewById can locate the toolbar,
		// drawer and content frame.
		delegate.setContentView(R.layout.navigation_drawer_base_layout);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		delegate.setSupportActionBar(toolbar);

		// Both titles start from the subclass's getMenuTitle, which is empty unless overridden.
		mTitle = mDrawerTitle = getMenuTitle();


		frameLayout = (FrameLayout) findViewById(R.id.content_frame);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		menuAdapter = new MenuAdapter(this);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		mDrawerList.setAdapter(menuAdapter);

		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// Must run after the adapter is attached, since buildMenu passes the new list to
		// menuAdapter.
		buildMenu();

		// getSupportActionBar returns the toolbar only after the setSupportActionBar call above.
		delegate.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		delegate.getSupportActionBar().setHomeButtonEnabled(true);
		delegate.getSupportActionBar().setTitle(mTitle);

		mDrawerToggle = new ActionBarDrawerToggle(
			this,                  /* host Activity */
			mDrawerLayout,         /* DrawerLayout object */
			toolbar,
			R.string.drawer_open,  /* "open drawer" description for accessibility */
			R.string.drawer_close  /* "close drawer" description for accessibility */
		) {
			public void onDrawerClosed(View view) {
				delegate.getSupportActionBar().setTitle(mTitle);
				invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
			}

			public void onDrawerOpened(View drawerView) {
				delegate.getSupportActionBar().setTitle(mDrawerTitle);
				invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the drawer toggle handles items; it returns true for the home button and false for
		// anything else.
		return mDrawerToggle.onOptionsItemSelected(item);

	}

	@Override
	public void onSupportActionModeStarted(ActionMode actionMode) {

	}

	@Override
	public void onSupportActionModeFinished(ActionMode actionMode) {

	}

	@Nullable
	@Override
	public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
		// Returning null leaves action mode creation to the default behaviour.
		return null;
	}

	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			selectItem(position);
		}
	}

	protected String getMenuTitle() {
		return "";
	}

	protected void selectItem(int position) {
		// Positions map straight to buildMenu's list order, so an index past the end of that list
		// fails here.
		final com.synovan.walgo.domain.MenuItem item = (com.synovan.walgo.domain.MenuItem) menuAdapter.getItem(position);
		// The click listener is called with a null view; none of the listeners built in buildMenu
		// read it.
		item.getOnClickListener().onClick(null);

		// Clearing the check stops the list from highlighting the chosen entry after navigation.
		mDrawerList.setItemChecked(position, false);
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		// Writing through the delegate keeps the toolbar in step; onDrawerClosed restores mTitle
		// as well.
		delegate.getSupportActionBar().setTitle(mTitle);
	}


	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Brings the toggle's indicator in line with the drawer's restored open or closed state.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}


	/**
	 * These indexes depend on buildMenu's order: 0 menu, 1 cards, then add card and add offer.
	 * When add cards is disabled, index 2 is add offer; a disabled entry is not selected.
	 */
	public void gotoCards() {
		selectItem(1);
	}

	public void gotoMenu() {
		selectItem(0);
	}

	public void gotoAddCards() {
		if (!Config.instance().isAddCardsDisabled()) {
			selectItem(2);
		}
	}

	public void gotoAddOffers() {
		if (!Config.instance().isAddOffersDisabled()) {
			// With both add entries enabled the order is menu 0, cards 1, add card 2, add offer 3;
			// dropping add card shifts add offer down to 2.
			selectItem(Config.instance().isAddCardsDisabled() ? 2 : 3);
		}
	}

	public void onBackPressed() {
		// Back only toggles the drawer and never leaves the activity.
		if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
			mDrawerLayout.closeDrawer(mDrawerList);
		} else {
			mDrawerLayout.openDrawer(mDrawerList);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Rebuilding on each start picks up Config and profile changes made while another screen
		// was in front; subscribe is paired with unsubscribe in onStop.
		buildMenu();
		subscribe();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unsubscribe();
	}

	@Override
	protected void onMessage(String source, int eventId, long rowId, Serializable extra) {
		super.onMessage(source, eventId, rowId, extra);
		switch (eventId) {
			case WalletApplication.EVID_PROFILE_UPDATED:
				// A profile update can change the web links, so the whole list is rebuilt.
				buildMenu();
				break;
		}
	}

	private void buildMenu() {
		// A new list is built on each call and replaces the adapter's contents instead of editing
		// them.
		final List<com.synovan.walgo.domain.MenuItem> mMenuItems = new ArrayList<com.synovan.walgo.domain.MenuItem>();
		int textColor = getResources().getColor(R.color.more_links_text_color);
		com.synovan.walgo.domain.MenuItem item;
		// menu
		item = new com.synovan.walgo.domain.MenuItem(getResources().getString(R.string.tabs_menu), getResources().getString(R.string.tabs_menu_icon), textColor);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MenuActivity.this, ProfileViewActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		mMenuItems.add(item);

		// cards
		item = new com.synovan.walgo.domain.MenuItem(getResources().getString(R.string.tabs_cards), getResources().getString(R.string.tabs_cards_icon), textColor);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MenuActivity.this, CardsPageActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		mMenuItems.add(item);


		// add card

		if (!Config.instance().isAddCardsDisabled()) {
			item = new com.synovan.walgo.domain.MenuItem(getResources().getString(R.string.tabs_add), getResources().getString(R.string.tabs_add_icon), textColor);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(MenuActivity.this, SelectIssuerActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}

			});
			mMenuItems.add(item);
		}

		// add offer

		if (!Config.instance().isAddOffersDisabled()) {
			item = new com.synovan.walgo.domain.MenuItem(getResources().getString(R.string.tabs_add_offer), getResources().getString(R.string.tabs_add_offer_icon), textColor);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(MenuActivity.this, SelectIssuerActivity.class);
					intent.putExtra("REWARDS", true);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}

			});
			mMenuItems.add(item);
		}

		// more / web links
		final WebLink[] mWebLinks = getWalletApplication().getProfile().getMoreTabLinksToDisplay();
		for (int i = 0; i < mWebLinks.length; i++) {
			final WebLink webLink = mWebLinks[i];
			// The shared link text colour is passed in as the default for getTextColor.
			item = new com.synovan.walgo.domain.MenuItem(webLink.getLabel(), webLink.getIcon(), webLink.getTextColor(R.color.more_links_text_color));
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					processWebLink(webLink);
					// stats
					getWalletApplication().getWalletStats().webLink(0, webLink.getUrlTag());
				}
			});
			mMenuItems.add(item);
		}

		// settings
		if (!Config.instance().isDemoMode()) {
			item = new com.synovan.walgo.domain.MenuItem(getResources().getString(R.string.tabs_settings), getResources().getString(R.string.tabs_settings_icon), textColor);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(MenuActivity.this, SettingsPageActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
			mMenuItems.add(item);
		}

		// sign out
		item = new com.synovan.walgo.domain.MenuItem(getResources().getString(R.string.tabs_signout_title), getResources().getString(R.string.tabs_signout_icon), textColor);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Goes through managed dialogs, so the dialog is built once in onCreateDialog and
				// reused on later calls.
				MenuActivity.this.showDialog(Dialogs.DIALOG_ID_EXIT_CONFIRMATION);
			}
		});
		mMenuItems.add(item);

		menuAdapter.setItems(mMenuItems);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case Dialogs.DIALOG_ID_EXIT_CONFIRMATION:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.dialog_exit_title);
				builder.setMessage(R.string.dialog_exit_msg);
				// A null listener makes no simply dismiss the dialog.
				builder.setNegativeButton(R.string.no, null);
				builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
											int which) {
							final Intent startActivityIntent;
							startActivityIntent = new Intent(MenuActivity.this, WalletMain.class);
							// CLEAR_TOP removes the activities above WalletMain, and the EXIT
							// extra is passed to it.
							startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivityIntent.putExtra("EXIT", true);
							MenuActivity.this.startActivity(startActivityIntent);
						}
					});
				dialog = builder.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case Dialogs.DIALOG_ID_EXIT_CONFIRMATION:
				// The exit dialog has fixed text, so nothing is prepared and super is skipped for
				// it.
				break;
			default:
				super.onPrepareDialog(id, dialog);
		}
	}
}
