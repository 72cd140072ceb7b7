package com.synovan.walgo;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.synovan.walgo.domain.Alert;
import com.synovan.walgo.domain.BaseCard;
import com.synovan.walgo.domain.Card;
import com.synovan.walgo.domain.ChildGroup;
import com.synovan.walgo.ui.AlertListItemWrapper;
import com.synovan.walgo.ui.CardListAdapter;

/**
 * The wallet's cards, sectioned by category or by name, with child cards folded under their
 * parent and the alert entry on top. The list follows CardManager while the screen exists.
 */
public class CardsPageActivity extends MenuActivity {

	private static final String LOGTAG = "CardsPageActivity";

	private CardListAdapter adapter;

	/**
	 * CardManager keeps listeners only through soft references, so the instances are held here
	 * until onDestroy unregisters them.
	 */
	private final CardChangeListener cardChangeListener = new CardChangeListener() {
		public void cardCreated(BaseCard card) {
			refreshOnUiThread();
		}

		public void cardUpdated(BaseCard card) {
			refreshOnUiThread();
		}

		public void cardDeleted(BaseCard card) {
			refreshOnUiThread();
		}

		public void cardsReloaded() {
			refreshOnUiThread();
		}
	};

	private final AlertChangeListener alertChangeListener = new AlertChangeListener() {
		public void alertCreated(Alert alert) {
			refreshOnUiThread();
		}

		public void alertDeleted(Alert alert) {
			refreshOnUiThread();
		}

		public void alertUpdated(Alert alert) {
			refreshOnUiThread();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getLayoutInflater().inflate(R.layout.cards_page, frameLayout);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		adapter = new CardListAdapter(this);
		setListAdapter(adapter);

		ListView listView = getListView();
		listView.setEmptyView(findViewById(R.id.empty));
		// Typing into the list filters it through the adapter's filter.
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions count the section rows, so the item is taken from the adapter rather
				// than looked up by index.
				Object item = adapter.getItem(position);
				// A child group is a Card as well, so it is checked first.
				if (item instanceof AlertListItemWrapper) {
					showAlerts();
				} else if (item instanceof ChildGroup) {
					showChildCards(((ChildGroup) item).getParentCardHostId());
				} else if (item instanceof Card) {
					showCard((Card) item);
				}
			}
		});

		findViewById(R.id.sortByType).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Sorting regroups the same cards; nothing is reloaded.
				adapter.sortByType();
			}
		});
		findViewById(R.id.sortByName).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				adapter.sortByName();
			}
		});

		// Registered for the screen's whole life, so the list is also rebuilt while another screen
		// covers it.
		CardManager.getInstance().registerCardChangeListener(cardChangeListener);
		CardManager.getInstance().registerAlertChangeListener(alertChangeListener);
	}

	@Override
	protected String getMenuTitle() {
		return getString(R.string.tabs_cards);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Rebuilt on every start, so alerts viewed or deleted on a screen above show their new state.
		refresh();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering is skipped once the session is closed.
		if (!SessionManager.isSessionClosed()) {
			CardManager.getInstance().unregisterCardChangeListener(cardChangeListener);
			CardManager.getInstance().unregisterAlertChangeListener(alertChangeListener);
		}
	}

	private void refresh() {
		adapter.setCards(CardManager.getInstance().getInWalletCards());
	}

	/**
	 * CardManager may report changes from a sync thread.
	 */
	private void refreshOnUiThread() {
		// runOnUiThread runs the rebuild at once when already on the UI thread and posts it
		// otherwise.
		runOnUiThread(new Runnable() {
			public void run() {
				Log.d(LOGTAG, "rebuild model");
				refresh();
			}
		});
	}

	private void showCard(Card card) {
		Intent intent = new Intent(this, CardViewActivity.class);
		// The card is passed by host id and type rather than as an object, so the next screen
		// loads it again.
		intent.putExtra("hostId", card.getHostId());
		intent.putExtra("type", card.getType());
		// On return, onStart rebuilds the list.
		startActivityForResult(intent, AppConstants.ACTIVITY_ID_CARD_VIEW);
		// Views are counted per program, not per card.
		getWalletApplication().getWalletStats().cardView(card.getProgramId());
	}

	private void showChildCards(long parentHostId) {
		Intent intent = new Intent(this, ChildCardsPageActivity.class);
		intent.putExtra("parentHostId", parentHostId);
		startActivityForResult(intent, AppConstants.ACTIVITY_ID_CHILD_CARD_VIEW);
	}

	private void showAlerts() {
		startActivityForResult(new Intent(this, AlertsPageActivity.class), AppConstants.ACTIVITY_ID_ALERT_VIEW);
	}
}
