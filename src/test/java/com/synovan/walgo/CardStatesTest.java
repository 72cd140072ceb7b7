package com.synovan.walgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.synovan.walgo.domain.Card;
import com.synovan.walgo.domain.IssuedCard;
import com.synovan.walgo.domain.Reward;
import com.synovan.walgo.domain.SecureCard;
import com.synovan.walgo.utils.CMTHostUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.me.JSONObject;
import org.junit.Test;

/** J18, J20: card states through accept and discard, the decisions a sync sends, and what a successful sync makes of them. */
public class CardStatesTest extends WalletTestCase {

	@Test
	public void onlyIncomingCardsAreDecidedAndPendingOnesSettleAfterSync() {
		register(newLocalNumber(), "secret1");
		CardManager cards = CardManager.getInstance();
		// State 2 is incoming and 1 is in the wallet.
		Card mock = add(11, (byte) 1, 2), secure = add(12, (byte) 6, 2), reward = add(13, (byte) 4, 2), active = add(14, (byte) 2, 1);

		// Accepting sets state 3 and discarding 4. The secure card keeps its discard after the
		// later accept; the wrong type leaves the reward alone, and the active card cannot be
		// discarded.
		cards.acceptIncomingCard(11, (byte) 1);
		cards.discardIncomingCard(12, (byte) 6);
		cards.acceptIncomingCard(12, (byte) 6);
		cards.discardIncomingCard(14, (byte) 2);
		cards.acceptIncomingCard(13, (byte) 1);
		assertEquals(List.of(3, 4, 2, 1), List.of(mock.getState(), secure.getState(), reward.getState(), active.getState()));

		cards.discardIncomingCard(13, (byte) 4);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		CMTHostUtils.appendRevisedArtifacts(cards.getPendingCards(), params);
		// Each pending decision is sent as ra[code][hostId], with mc for type 1, ic for type 6 and
		// re for type 4.
		assertEquals("[ra[mc][11]=ACCEPT, ra[ic][12]=DISCARD, ra[re][13]=DISCARD]", params.toString());
		cards.setTotalAvailable(1);
		assertEquals(3, cards.getTotalCardsOnServer());

		// After a successful sync the accepted card becomes active and the discarded ones are
		// removed: two cards remain in the wallet.
		CMTHostUtils.processPendingCards(cards.getPendingCards());
		cards.reload();
		assertEquals(1, cards.getCard(11, (byte) 1).getState());
		assertNull(cards.getCard(12, (byte) 6));
		assertNull(cards.getCard(13, (byte) 4));
		assertEquals(2, cards.getInWalletCards().size());
	}

	@Test
	public void syncContentWithNonNumericTotalOrDeletionIdIsRefusedWithoutThrowing() {
		register(newLocalNumber(), "secret1");
		add(21, (byte) 1, 1);
		// The non-numeric id "x" does not stop id 21 from being deleted.
		CMTHostUtils.processIncomingCards(new JSONObject("{\"artifact_list\":{\"deletion_list\":{\"mc\":[\"21\",\"x\"]}}}"));
		assertNull(CardManager.getInstance().getCard(21, (byte) 1));
		// Empty and non-numeric totals must be refused without an exception.
		for (String total : new String[] { "", "many" }) {
			CMTHostUtils.processIncomingCards(new JSONObject("{\"artifact_list\":{\"addition_list\":{\"total_available\":\"" + total + "\"}}}"));
		}
	}

	private static Card add(long hostId, byte type, int state) {
		Card card = new Card((byte) 1);
		card.setHostId(hostId);
		card.setName("Card " + hostId);
		card.setState(state);
		// Type 1 stays a plain Card; every type other than 1, 2 and 4 becomes a SecureCard.
		card = type == 1 ? card : type == 2 ? new IssuedCard(card) : type == 4 ? new Reward(card) : new SecureCard(card);
		CardManager.getInstance().addCard(card, null, null, null, "Tests");
		return card;
	}
}
