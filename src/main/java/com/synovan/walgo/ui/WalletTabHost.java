/*
 * Tab host that builds the wallet's tabs and lets a user who is not logged in switch only to the
 * cards tab. It keeps tags in the order they were added so that tags and indexes map both ways;
 * each goto method resolves a tag to an index and ends in the overridden setCurrentTab. A blocked
 * switch stores the tag in tabRequested and asks WalletMain for a password, and setRequestedTab
 * later replays that stored tag. initTabs must run before the goto methods, because addTabs fills
 * the tag list and the start tab depends on login, configuration and card count.
 */
package com.synovan.walgo.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.synovan.walgo.CardManager;
import com.synovan.walgo.CardsPageActivity;
import com.synovan.walgo.Config;
import com.synovan.walgo.ProfileViewActivity;
import com.synovan.walgo.R;
import com.synovan.walgo.SelectIssuerActivity;
import com.synovan.walgo.SessionManager;
import com.synovan.walgo.SettingsPageActivity;
import com.synovan.walgo.WalletMain;

import java.util.ArrayList;

public class WalletTabHost extends TabHost {
    private static final String LOGTAG = "WalletTabHost";

    private static final String TABID_CARDS = "tab_cards";
    private static final String TABID_MENU = "tab_menu";
    private static final String TABID_ADD = "tab_add";
    private static final String TABID_ADD_OFFERS = "tab_offers";
    private static final String TABID_SETTINGS = "tab_settings";

    /**
     * Tags in order of addition; they match TabHost's own indexes because addTab appends to both.
     */
    private ArrayList<String> tabTags = new ArrayList<String>();

    /**
     * Tab to open once a password is given; it starts as cards, so setRequestedTab has a target
     * even when nothing was blocked.
     */
    private String tabRequested = TABID_CARDS;

    public WalletTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addTab(TabSpec tabSpec) {
        super.addTab(tabSpec);
        // Every tab must be added through this override, or the indexes in tabTags would drift
        // from the ones TabHost uses.
        tabTags.add(tabSpec.getTag());
    }

    private int findTabIndexByTag(String tagToFind) {
        // Stays -1 when no tag matches, for example when configuration left out one of the add
        // tabs.
        int res = -1;
        for (int i = 0; i < tabTags.size(); i++) {
            String tag = getTagByIndex(i);
            if (tagToFind.equals(tag)) {
                res = i;
                break;
            }
        }
        return res;
    }

    private String getTagByIndex(int index) {
        // Null while no tag has been recorded. That includes the switch TabHost makes when the
        // first tab is added, which runs before this class records that tag, and setCurrentTab
        // lets a null tag through.
        return tabTags.size() > 0 ? tabTags.get(index) : null;
    }

    @Override
    public void setCurrentTab(int index) {
        Log.d(LOGTAG, "setCurrentTab(): " + index);
        String tag = getTagByIndex(index);

        // Only the cards tab is reachable without being logged in
        if (TABID_CARDS.equals(tag) || tag == null || SessionManager.getInstance().isLoggedIn()) {
            super.setCurrentTab(index);
        } else {
            Log.d(LOGTAG, "tab change is not allowed. Requesting password");
            // The tag is stored instead of the index so that setRequestedTab can look it up again.
            // The host's context must be a WalletMain for the password request.
            tabRequested = tag;
            ((WalletMain) getContext()).requestPasswordForTab();
        }
    }

    public void gotoCards() {
        setCurrentTab(findTabIndexByTag(TABID_CARDS));
    }

    public void gotoMenu() {
        setCurrentTab(findTabIndexByTag(TABID_MENU));
    }

    public void gotoAddCards() {
        setCurrentTab(findTabIndexByTag(TABID_ADD));
    }

    public void gotoAddOffers() {
        setCurrentTab(findTabIndexByTag(TABID_ADD_OFFERS));
    }

    /**
     * Shows the host and adds the tabs before choosing the start tab. A user who is not logged in
     * always starts on cards. A logged-in user goes to the menu tab if the config says so;
     * otherwise, with zero cards, to add cards, or to add offers when adding cards is disabled;
     * otherwise to cards.
     */
    public void initTabs() {
        setVisibility(View.VISIBLE);
        addTabs();

        if (SessionManager.getInstance().isLoggedIn()) {
            if (Config.instance().isMakeMenuTabPrimaryView()) {
                gotoMenu();
            } else if (CardManager.getInstance().getNumberOfCards() == 0 && !Config.instance().isAddCardsDisabled()) {
                gotoAddCards();
            } else if (CardManager.getInstance().getNumberOfCards() == 0 && !Config.instance().isAddOffersDisabled()) {
                gotoAddOffers();
            } else {
                gotoCards();
            }
        } else {
            gotoCards();
        }
    }

    private void addTabs() {
        Resources r = getResources();
        // The intents and indicators use the main activity rather than this view's own context.
        Context context = WalletMain.getMainActivity();

        addTab(
                newTabSpec(TABID_CARDS).setContent(new Intent(context, CardsPageActivity.class))
                        .setIndicator(getTabIndicator(R.string.tabs_cards, r.getDrawable(R.drawable.tab_icon_cards)))
        );

        addTab(
                newTabSpec(TABID_MENU).setContent(new Intent(context, ProfileViewActivity.class))
                        .setIndicator(getTabIndicator(R.string.tabs_menu, r.getDrawable(R.drawable.tab_icon_menu)))
        );

        // The two add tabs are added only when configuration allows them, so the settings tab's
        // index shifts with configuration.
        if (!Config.instance().isAddCardsDisabled()) {
            Intent intent = new Intent(context, SelectIssuerActivity.class);
            // CLEAR_TOP closes activities stacked above an existing instance of the issuer screen
            // instead of starting another copy on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            addTab(
                    newTabSpec(TABID_ADD).setContent(intent)
                            .setIndicator(getTabIndicator(R.string.tabs_add, r.getDrawable(R.drawable.tab_icon_add_card)))
            );
        }

        if (!Config.instance().isAddOffersDisabled()) {
            Intent intent = new Intent(context, SelectIssuerActivity.class);
            // Both add tabs open SelectIssuerActivity; only this extra tells the offers tab apart
            // from the cards tab.
            intent.putExtra("REWARDS", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            addTab(
                    newTabSpec(TABID_ADD_OFFERS).setContent(intent)
                            .setIndicator(getTabIndicator(R.string.tabs_add_offer, r.getDrawable(R.drawable.tab_icon_add_offer)))
            );
        }

        addTab(
                newTabSpec(TABID_SETTINGS).setContent(new Intent(context, SettingsPageActivity.class))
                        .setIndicator(getTabIndicator(R.string.tabs_settings, r.getDrawable(R.drawable.tab_icon_settings)))
        );

    }

    private View getTabIndicator(int label, Drawable icon) {
        TabWidget tabWidget = (TabWidget) findViewById(android.R.id.tabs);

        // The tab widget is passed as parent for layout parameters but the view is not attached,
        // since TabHost attaches the indicator itself.
        View tabIndicator = WalletMain.getMainActivity().getLayoutInflater().inflate(
                R.layout.tab_layout, tabWidget, false);

        TextView tv = (TextView) tabIndicator.findViewById(R.id.title);
        tv.setText(label);

        ImageView iconView = (ImageView) tabIndicator.findViewById(R.id.icon);
        iconView.setImageDrawable(icon);

        return tabIndicator;
    }

    /**
     * Called after a password prompt to open the tab that setCurrentTab blocked, or the cards tab
     * if none was blocked.
     */
    public void setRequestedTab() {
        setCurrentTab(findTabIndexByTag(tabRequested));
    }

    /**
     * Focus changes are passed on only while the host is visible, so the host ignores them until
     * initTabs shows it.
     */
    public void dispatchWindowFocusChanged (boolean hasFocus){
        if (getVisibility() == View.VISIBLE) {
            super.dispatchWindowFocusChanged(hasFocus);
        }
    }
}
