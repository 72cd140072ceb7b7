package com.synovan.walgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synovan.walgo.domain.Card;
import com.synovan.walgo.domain.IssuedCard;
import com.synovan.walgo.domain.Reward;

import org.junit.Test;

/** J19, J20: the card view flips, shows a single-use reward's barcode once, shows the links page; its maintenance page saves toggles and deletes. */
public class CardViewTest extends CardJobsTestCase {

	/**
	 * Accepting the reward and syncing first puts it in the wallet, so it can be opened in the
	 * card view.
	 */
	@Test
	public void cardViewFlipsUsesSingleUseRewardAndShowsLinks() {
		IncomingPageActivity page = signUp(newLocalNumber());
		WalletMain main = WalletMain.getMainActivity();
		Reward reward = (Reward) incoming(4);
		review(page, reward.getHostId(), true);
		waitSynced(main);

		CardViewActivity view = open(main, reward);
		view.findViewById(R.id.backButton).performClick();
		assertEquals(R.id.cardImageBack, ((com.synovan.walgo.ui.CardFlipper) view.findViewById(R.id.cardFlipper)).getCurrentView().getId());
		// Scanning a single-use reward asks for confirmation. The yes answer uses it up and
		// records a "reward_use" stat.
		view.findViewById(R.id.scanButton).performClick();
		answerYes();
		assertEquals(View.VISIBLE, view.findViewById(R.id.scanView).getVisibility());
		assertTrue(reward.isUsed());
		assertTrue(main.getWalletApplication().getWalletStats().getAllStats().contains("reward_use"));
		view.findViewById(R.id.frontButton).performClick();
		// Once used, the reward's front side no longer offers the scan button.
		assertEquals(View.GONE, view.findViewById(R.id.scanButton).getVisibility());

		CardViewActivity coffee = open(main, coffeeCard(main));
		coffee.findViewById(R.id.linksButton).performClick();
		assertEquals(View.VISIBLE, coffee.findViewById(R.id.webLinksView).getVisibility());
		assertTrue(showsText(coffee.findViewById(R.id.webLinksView), "Opening hours"));
	}

	@Test
	public void maintenancePageSavesTogglesAndDeleteIsSyncedAway() {
		signUp(newLocalNumber());
		WalletMain main = WalletMain.getMainActivity();
		IssuedCard card = (IssuedCard) coffeeCard(main);
		CardViewActivity view = open(main, card);
		view.findViewById(R.id.settingsButton).performClick();
		assertEquals(View.VISIBLE, view.findViewById(R.id.maintenanceView).getVisibility());

		view.findViewById(R.id.fastAccessToggle).performClick();
		view.findViewById(R.id.autoDiscardRewardsToggle).performClick();
		// Reloading re-reads the stored cards, so the checks below see what the toggles saved.
		CardManager.getInstance().reload();
		IssuedCard saved = (IssuedCard) CardManager.getInstance().getCard(card.getHostId(), (byte) 2);
		assertTrue(saved.isFastAccessCard());
		assertEquals(card.getHostId(), CardManager.getInstance().getAutoDiscardRewardsIds()[0]);

		view = open(main, saved);
		view.findViewById(R.id.deleteButton).performClick();
		answerYes();
		// The view closes on the confirmed delete. The card only disappears from the manager after
		// the next sync.
		assertTrue(view.isFinishing());
		waitSynced(main);
		assertNull(CardManager.getInstance().getCard(card.getHostId(), (byte) 2));
		assertFalse(CardManager.getInstance().getInWalletCards().contains(saved));
	}

	/**
	 * Searches the view tree depth-first for a TextView whose text equals the given text exactly.
	 * A match counts only if it and all its ancestors are visible.
	 */
	private static boolean showsText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view.isShown();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (showsText(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
