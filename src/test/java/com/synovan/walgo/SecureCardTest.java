package com.synovan.walgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.synovan.walgo.domain.Card;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J23: a secure card is activated by answering its prompts (its form's task runs against the server
 * and reports completion); it becomes the issued card it unlocks, or is dropped after too many wrong answers.
 */
public class SecureCardTest extends CardJobsTestCase {

	/**
	 * A wrong postcode is refused with the form kept open; the right one turns the secure card at
	 * index 6 into the issued card at index 2.
	 */
	@Test
	public void secureCardBecomesIssuedCardOnRightAnswers() {
		IncomingPageActivity page = signUp(newLocalNumber());
		WalletMain main = WalletMain.getMainActivity();
		Card secure = incoming(6);
		SecureCardFormActivity form = openForm(page, secure);

		type(form, 1, "40001234");
		type(form, 2, "NW1 6XE");
		form.findViewById(R.id.accept).performClick();
		waitForError(form, R.string.incoming_card_auth_failed_message);
		assertFalse(form.isFinishing());

		// Only the postcode is retyped; the first answer is still in its field.
		type(form, 2, "sw1a 1aa");
		form.findViewById(R.id.accept).performClick();
		waitUntil(form::isFinishing);
		assertEquals(AppConstants.ACTIVITY_RESULT_SECURE_CARD_ACTIVATED, shadowOf(form).getResultCode());
		// The page takes the form's result before the sync that brings the issued card.
		returnResult(page, form);
		waitSynced(main);

		assertNull(CardManager.getInstance().getCard(secure.getHostId(), (byte) 6));
		Card issued = CardManager.getInstance().getCard(secure.getHostId(), (byte) 2);
		assertEquals("Fit Gym Member", issued.getName());
		assertEquals(1, issued.getState());
	}

	@Test
	public void secureCardIsDroppedAfterTooManyWrongAnswers() {
		IncomingPageActivity page = signUp(newLocalNumber());
		Card secure = incoming(6);
		SecureCardFormActivity form = openForm(page, secure);
		type(form, 1, "40001234");
		// Two wrong answers leave the form open; the third gets the invalid-state message and ends
		// it.
		for (int i = 0; i < 2; i++) {
			form.findViewById(R.id.accept).performClick();
			waitForError(form, R.string.incoming_card_auth_failed_message);
		}
		form.findViewById(R.id.accept).performClick();
		waitForError(form, R.string.incoming_card_auth_invalid_state_message);
		assertTrue(form.isFinishing());
		assertNull(CardManager.getInstance().getCard(secure.getHostId(), (byte) 6));
		returnResult(page, form);
		assertEquals(2, CardManager.getInstance().getNumberOfIncomingCards());
	}

	private static SecureCardFormActivity openForm(IncomingPageActivity page, Card secure) {
		ListView list = page.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// Compared by identity: the row must hold the very Card object that incoming(6)
			// returned.
			if (list.getItemAtPosition(i) == secure) {
				list.performItemClick(null, i, i);
			}
		}
		return next(page, SecureCardFormActivity.class);
	}

	/** Waits for the form's error dialog with the given message, then closes it with OK. */
	private static void waitForError(SecureCardFormActivity form, int messageId) {
		String expected = form.getString(messageId);
		waitUntil(() -> {
			TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.error_message);
			// The latest dialog may still be an earlier one, so its message must be shown and must
			// match.
			return message != null && message.isShown() && expected.equals(message.getText().toString());
		});
		answerYes();
	}
}
