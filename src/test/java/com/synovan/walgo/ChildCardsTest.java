package com.synovan.walgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.synovan.walgo.domain.Card;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J24: a card's child rewards are listed on their own page, open in the card view, and the flipper shows the reusable ones' barcodes. */
public class ChildCardsTest extends CardJobsTestCase {

	@Test
	public void childRewardsListOpenAndFlip() {
		Card card = cardWithChildRewards();
		WalletMain main = WalletMain.getMainActivity();

		CardViewActivity view = open(main, card);
		assertEquals(View.VISIBLE, view.findViewById(R.id.childCardsButton).getVisibility());
		view.findViewById(R.id.childCardsButton).performClick();
		ChildCardsPageActivity page = next(view, ChildCardsPageActivity.class);
		ListView list = page.getListView();
		List<String> names = new ArrayList<String>();
		int pastry = -1;
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof Card) {
				names.add(((Card) list.getItemAtPosition(i)).getName());
				// Remembers the row of "Half-price pastry" so it can be opened below. It stays -1
				// if that name is absent.
				pastry = "Half-price pastry".equals(names.get(names.size() - 1)) ? i : pastry;
			}
		}
		// The order of child rewards is not fixed, so only membership is checked. The message
		// lists the names found.
		assertTrue(names.toString(), names.containsAll(List.of("Free coffee after 5 stamps", "Half-price pastry")));
		list.performItemClick(null, pastry, pastry);
		CardViewActivity child = next(page, CardViewActivity.class);
		assertEquals("Half-price pastry", ((TextView) child.findViewById(R.id.title)).getText().toString());

		// Only the reusable offer has a barcode to flip through; the single-use punch card does not.
		page.findViewById(R.id.quickScanBtn).performClick();
		ChildCardFlipperActivity flipper = next(page, ChildCardFlipperActivity.class);
		assertFalse(flipper.isFinishing());
		assertEquals("Half-price pastry", ((TextView) flipper.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void cardAfterItsChildRewardsIsDeletedWithThemAndACopyWithoutCategoryKeepsIt() {
		Card card = cardWithChildRewards();
		CardManager cards = CardManager.getInstance();
		String category = cards.getCategory(card.getCategory()).getName();

		// a copy without a category is not stored, so the card in the wallet stays
		cards.addCard(card, null, null, null, "");
		assertNotNull(cards.getCard(card.getHostId(), card.getType()));

		// sent again, the card comes after its child rewards in the wallet
		int others = cards.getNumberOfCards() - 3;
		cards.addCard(card, null, null, null, category);
		cards.deleteCard(card);
		assertNull(cards.getCard(card.getHostId(), card.getType()));
		// Deleting the card also removes its child rewards.
		assertEquals(0, cards.getChildCards(card.getHostId()).size());
		assertEquals(others, cards.getNumberOfCards());
	}

	@Test
	public void pageWithoutParentCardCloses() {
		register(newLocalNumber(), PASSWORD);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChildCardsPageActivity.class);
		// With no parentHostId extra the page closes at once.
		assertTrue(launch(ChildCardsPageActivity.class, intent).isFinishing());
		// An id that matches no card closes it the same way.
		assertTrue(launch(ChildCardsPageActivity.class, intent.putExtra("parentHostId", 12345L)).isFinishing());
	}

	/** A new account's coffee card, once its two child rewards have come. */
	private static Card cardWithChildRewards() {
		declineAll(signUp(newLocalNumber()));
		WalletMain main = WalletMain.getMainActivity();
		Card card = coffeeCard(main);
		main.getChildRewards(card.getProgramId());
		// getChildRewards does not wait for them, so this waits until both children are stored
		// before syncing.
		waitUntil(() -> CardManager.getInstance().getChildCards(card.getHostId()).size() == 2);
		waitSynced(main);
		return card;
	}
}
