package com.synovan.walgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.synovan.walgo.domain.Card;
import com.synovan.walgo.ui.AlertListItemWrapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** J17: the cards page lists the wallet's cards under the alert entry as they change, sorts them by type or name and opens one. */
public class CardsPageTest extends CardJobsTestCase {

	@Test
	public void cardsPageListsSortsAndOpensCards() {
		IncomingPageActivity page = signUp(newLocalNumber());
		WalletMain main = WalletMain.getMainActivity();
		Card reward = incoming(4), mock = incoming(1);
		review(page, reward.getHostId(), true);
		waitSynced(main);
		main.gotoCards();
		CardsPageActivity cards = nextOf(main, CardsPageActivity.class);
		ListView list = cards.getListView();
		// Only the accepted reward is listed. Non-card rows such as the alert entry are left out
		// by listedCards.
		assertEquals(List.of(reward.getHostId()), listedCards(list));

		// The open page follows the wallet: a card accepted meanwhile appears once synced.
		review(page, mock.getHostId(), true);
		waitSynced(main);
		// Position 1 holds the alert entry, so card rows start further down.
		assertTrue(list.getItemAtPosition(1) instanceof AlertListItemWrapper);
		// by type: "Samples" before "Shopping"; by name: "5 off your next book" before "Sample loyalty card"
		assertEquals(List.of(mock.getHostId(), reward.getHostId()), listedCards(list));
		cards.findViewById(R.id.sortByName).performClick();
		assertEquals(List.of(reward.getHostId(), mock.getHostId()), listedCards(list));
		cards.findViewById(R.id.sortByType).performClick();
		assertEquals(List.of(mock.getHostId(), reward.getHostId()), listedCards(list));

		// Clicking the alert entry at position 1 opens the alerts page.
		list.performItemClick(null, 1, 1);
		nextOf(cards, AlertsPageActivity.class);
		// Card rows are found by host id because the alert entry shifts their positions.
		int position = positionOf(list, reward.getHostId());
		list.performItemClick(null, position, position);
		CardViewActivity view = next(cards, CardViewActivity.class);
		assertEquals(reward.getName(), ((android.widget.TextView) view.findViewById(R.id.title)).getText().toString());
	}

	/**
	 * Host ids of the card rows in their listed order, skipping every row that is not a Card.
	 */
	private static List<Long> listedCards(ListView list) {
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof Card) {
				ids.add(((Card) list.getItemAtPosition(i)).getHostId());
			}
		}
		return ids;
	}

	/**
	 * Position of the card with that host id. Fails instead of returning a marker value, so a
	 * missing card shows up at once.
	 */
	private static int positionOf(ListView list, long hostId) {
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof Card && ((Card) list.getItemAtPosition(i)).getHostId() == hostId) {
				return i;
			}
		}
		throw new AssertionError("card " + hostId + " not listed");
	}
}
