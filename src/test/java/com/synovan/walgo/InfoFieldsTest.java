package com.synovan.walgo;

import static com.synovan.walgo.AddCardTest.addCard;
import static com.synovan.walgo.AddCardTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;

import com.synovan.walgo.domain.BaseInfoField;
import com.synovan.walgo.domain.Card;
import com.synovan.walgo.domain.IssuedCard;
import com.synovan.walgo.domain.ImageInfoField;
import com.synovan.walgo.domain.TextInfoField;

import org.junit.Test;

/** J28, J16: dynamic display info fields of a card and of the profile; a card made on demand reaches the card list by sync. */
public class InfoFieldsTest extends WalletTestCase {

	@Test
	public void cardViewAndSyncFetchInfoFieldsForCardAndProfile() {
		WalletMain main = register(newLocalNumber(), "secret1");
		IssuedCard card = (IssuedCard) addCard(main, "Corner Coffee", "Ann Smith");
		// The sync after the new card fetched the profile's fields: one card held so far.
		waitUntil(() -> text(main.getWalletApplication().getProfile().getInfoFields()) != null);
		assertTrue(text(main.getWalletApplication().getProfile().getInfoFields()).endsWith(" cards"));
		main.openCardView(card.getHostId(), (byte) 2, 0);
		CardViewActivity view = started(CardViewActivity.class);
		// The view waits for both of the card's fields to arrive.
		waitUntil(() -> current(card).getInfoFieldCount() == 2);
		// the fields that came in while the view was open are shown at once
		waitUntil(() -> view.findViewById(R.id.infoView).getVisibility() == View.VISIBLE);
		BaseInfoField[] fields = current(card).getInfoFields();
		// The card's text field carries its number.
		assertEquals(card.getNumber(), text(fields));
		// One of the two fields is an image. Their order is not fixed.
		assertTrue(fields[0] instanceof ImageInfoField || fields[1] instanceof ImageInfoField);
	}

	@Test
	public void cardCreatedOnDemandIsListedAfterSync() {
		WalletMain main = register(newLocalNumber(), "secret1");
		Card card = addCard(main, "Fit Gym");
		assertEquals(3, card.getState()); // accepted on the phone; the sync tells the server
		// After the sync the card reaches state 1.
		waitUntil(() -> current(card).getState() == 1);
		main.gotoCards();
		CardsPageActivity cards = started(CardsPageActivity.class);
		ListAdapter list = cards.getListView().getAdapter();
		boolean listed = false;
		for (int i = 0; i < list.getCount(); i++) {
			// Every row is checked. Only Card rows can match.
			listed |= list.getItem(i) instanceof Card && ((Card) list.getItem(i)).getHostId() == card.getHostId();
		}
		assertTrue(listed);
	}

	@Test
	public void answersForACardTheServerNoLongerHoldsLeaveTheConnectionsFree() {
		WalletMain main = register(newLocalNumber(), "secret1");
		IssuedCard card = (IssuedCard) addCard(main, "Corner Coffee", "Ann Smith");
		// discarded, the card leaves the server with the next sync
		card.setState(4);
		CardManager.getInstance().updateCard(card);
		AlertsPushVersionTest.syncAndWait(main);
		// the server answers each request for its fields with "no such card"; two such answers
		// would hold both of the app's connections
		for (int i = 0; i < 2; i++) {
			main.getWalletApplication().syncInfoFields(card);
			AlertsPushVersionTest.syncAndWait(main);
		}
	}

	/**
	 * Re-reads the card from the manager, since the held instance may lag behind stored changes.
	 * The cast assumes the stored card keeps the same class.
	 */
	private static <T extends Card> T current(T card) {
		@SuppressWarnings("unchecked")
		T now = (T) CardManager.getInstance().getCard(card.getHostId(), card.getType());
		return now;
	}

	/**
	 * Value of the first text field. Returns null when the array is null or holds no text field.
	 */
	private static String text(BaseInfoField[] fields) {
		for (BaseInfoField field : fields == null ? new BaseInfoField[0] : fields) {
			if (field instanceof TextInfoField) {
				return ((TextInfoField) field).getValue();
			}
		}
		return null;
	}
}
