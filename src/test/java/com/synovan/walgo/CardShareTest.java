package com.synovan.walgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.synovan.walgo.domain.Card;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J21, J22: a card is shared through the share dialog or sent, copied or transferred to another registered phone, whose sync receives it. */
public class CardShareTest extends CardJobsTestCase {

	@Test
	public void rewardIsSharedByLinkOrToAnotherWallet() {
		IncomingPageActivity page = signUp(newLocalNumber());
		WalletMain main = WalletMain.getMainActivity();
		String other = newLocalNumber();
		// Full number of the same country as this phone.
		String otherNumber = ApplicationSettings.getInstance().getPhoneNumber().getCountryCode() + other;
		String otherToken = registerOtherPhone(otherNumber);
		Card reward = incoming(4);
		review(page, reward.getHostId(), true);
		waitSynced(main);

		CardViewActivity view = open(main, reward);
		view.findViewById(R.id.sendButton).performClick();
		// Position 1 of the share list leads to a chooser around an SMS intent.
		shareOption(1);
		Intent chooser = shadowOf(view).getNextStartedActivity();
		// The chooser wraps the SMS intent in EXTRA_INTENT.
		String sms = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra("sms_body");
		assertTrue(sms, sms.contains(reward.getShareUrl()));

		view.findViewById(R.id.sendButton).performClick();
		// Position 4 sends the card to another wallet by phone number.
		shareOption(4);
		TransferCardFormActivity form = next(view, TransferCardFormActivity.class);
		send(form, other);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		assertTrue(otherPhoneSync(otherNumber, otherToken).contains(reward.getName()));
	}

	@Test
	public void cardIsCopiedAndTransferredToRegisteredPhoneOnly() {
		signUp(newLocalNumber());
		WalletMain main = WalletMain.getMainActivity();
		String other = newLocalNumber();
		String otherNumber = ApplicationSettings.getInstance().getPhoneNumber().getCountryCode() + other;
		Card card = coffeeCard(main);
		CardViewActivity view = open(main, card);

		view.findViewById(R.id.transferButton).performClick();
		TransferCardFormActivity form = next(view, TransferCardFormActivity.class);
		// The other phone is not registered yet, so the transfer is refused with the "use another
		// method" message and the form stays open.
		send(form, other);
		assertTrue(!form.isFinishing());
		assertEquals(form.getString(R.string.dialog_share_use_another_method),
				((TextView) form.findViewById(R.id.error_message)).getText().toString());

		String otherToken = registerOtherPhone(otherNumber);
		view.findViewById(R.id.copyButton).performClick();
		form = next(view, TransferCardFormActivity.class);
		send(form, other);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		view.findViewById(R.id.transferButton).performClick();
		form = next(view, TransferCardFormActivity.class);
		send(form, other);
		// A transfer deletes the card here; handing the result back finishes the card view.
		assertEquals(TransferCardFormActivity.RESULT_TRANSFERED_AND_DELETED, shadowOf(form).getResultCode());
		returnResult(view, form);
		assertTrue(view.isFinishing());
		assertNull(CardManager.getInstance().getCard(card.getHostId(), (byte) 2));

		List<String> received = otherPhoneSync(otherNumber, otherToken);
		// The copy and the transfer each deliver one item with the card's name.
		assertEquals(2, received.stream().filter(card.getName()::equals).count());
	}

	/** Types the recipient's local number, sends, and waits for the server's answer. */
	private static void send(TransferCardFormActivity form, String localNumber) {
		type(form, R.id.phone_field, localNumber);
		form.findViewById(R.id.send).performClick();
		// Returns on either outcome: the form finishes, or its error message appears.
		waitUntil(() -> form.isFinishing() || form.findViewById(R.id.error_message).getVisibility() == View.VISIBLE);
	}

	private static void shareOption(int position) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = findList(dialog.getWindow().getDecorView());
		list.performItemClick(null, position, position);
	}

	/**
	 * Depth-first search; returns the first ListView found, or null.
	 */
	private static ListView findList(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = findList(((ViewGroup) view).getChildAt(i));
			if (list != null) {
				return list;
			}
		}
		return null;
	}
}
