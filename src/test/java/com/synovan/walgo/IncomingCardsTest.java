package com.synovan.walgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.synovan.walgo.domain.Card;

import org.junit.Test;

/** J18: incoming items are reviewed one by one on the incoming page, which closes when none is left; the next sync sends the decisions. */
public class IncomingCardsTest extends CardJobsTestCase {

	@Test
	public void acceptedItemJoinsWalletAndDeclinedOneLeaves() {
		IncomingPageActivity page = signUp(newLocalNumber());
		WalletMain main = WalletMain.getMainActivity();

		Card reward = incoming(4), mock = incoming(1);
		review(page, reward.getHostId(), true);
		// Accepted items hold state 3 until the sync sends the decision.
		assertEquals(3, reward.getState());
		waitSynced(main);
		review(page, mock.getHostId(), false);
		// Declined items hold state 4 until the sync.
		assertEquals(4, mock.getState());
		waitSynced(main);

		// After the sync the accepted card is in state 1 and in the wallet.
		assertEquals(1, reward.getState());
		assertTrue(CardManager.getInstance().getInWalletCards().contains(reward));
		assertNull(CardManager.getInstance().getCard(mock.getHostId(), (byte) 1));
		// One incoming item is left: the one fetched next. Reviewing it empties the list and
		// closes the page.
		assertEquals(1, CardManager.getInstance().getNumberOfIncomingCards());
		assertFalse(page.isFinishing());
		review(page, incoming(6).getHostId(), false);
		assertTrue(page.isFinishing());
	}
}
