package com.synovan.walgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synovan.walgo.domain.DemographicProfile.DemographicField;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J5, J6, J8: EULA accept/decline, the demographic form with server-fetched choices, security questions setup. */
public class NewAccountSetupTest extends WalletTestCase {

	/** The EULA screen that the registration's settings opened over the main screen. */
	private static EulaPageActivity eula(WalletMain main) {
		// Fails unless the EULA text mentions "terms of use".
		EulaPageActivity eula = next(main, EulaPageActivity.class);
		assertTrue(((TextView) eula.findViewById(R.id.eulaText)).getText().toString().contains("terms of use"));
		return eula;
	}

	/**
	 * Opens the view's choice dialog and clicks the item equal to the name. Fails if the dialog
	 * does not offer it.
	 */
	private static void pick(TextView enumView, String name) {
		enumView.performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
			if (name.equals(dialog.getListView().getAdapter().getItem(i))) {
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError(name + " not offered");
	}

	/**
	 * Looks up a field of the session's demographic profile by name. Fails with the name if no
	 * field has it.
	 */
	private static DemographicField field(String name) {
		for (DemographicField f : SessionManager.getInstance().getDemographicProfile().getFields()) {
			if (f.getFieldName().equals(name)) {
				return f;
			}
		}
		throw new AssertionError(name);
	}

	/** Waits for an activity of the given type among those started (last first), passing over later ones, and builds it. */
	static <T extends Activity> T nextOf(Activity from, Class<T> type) {
		waitUntil(() -> {
			Intent intent;
			// Intents of other types are taken off the queue for good. The wait retries until the
			// wanted one is queued.
			while ((intent = shadowOf(from).peekNextStartedActivity()) != null && !type.getName().equals(intent.getComponent().getClassName())) {
				shadowOf(from).getNextStartedActivity();
			}
			return intent != null;
		});
		return next(from, type);
	}

	/** Answers the first questions of the setup list, as many as the server asks for, which sends them. */
	static SecurityQuestionsSetupActivity answerSecurityQuestions(WalletMain main) {
		SecurityQuestionsActivity fetch = nextOf(main, SecurityQuestionsActivity.class);
		waitUntil(fetch::isFinishing);
		SecurityQuestionsSetupActivity setup = nextOf(main, SecurityQuestionsSetupActivity.class);
		// Two answers meet the server's count here. With one, the accept button stays hidden, as
		// the last test shows.
		for (int i = 0; i < 2; i++) {
			setup.getListView().performItemClick(null, i, i);
			SecurityQuestionAnswerActivity answer = next(setup, SecurityQuestionAnswerActivity.class);
			type(answer, R.id.answer, "answer" + i);
			answer.onOk(null);
			// The answer's result is handed back to the setup page by hand.
			shadowOf(setup).receiveResult(answer.getIntent(), Activity.RESULT_OK, shadowOf(answer).getResultIntent());
		}
		return setup;
	}

	@Test
	public void acceptedEulaLeadsToDemographicForm() {
		WalletMain main = register(newLocalNumber(), "secret1");
		EulaPageActivity eula = eula(main);
		eula.accept(null);
		assertTrue(eula.isFinishing());
		assertNotNull(ApplicationSettings.getInstance().getEulaAcceptedDate());
		next(main, DemographicInfoActivity.class);
	}

	@Test
	public void onlyConfirmedEulaDeclineWipesTheWalletAndEndsTheApp() {
		WalletMain main = register(newLocalNumber(), "secret2");
		EulaPageActivity declined = eula(main);
		main.onPause(); // the EULA screen covers the main one, as on a device
		declined.onBackPressed();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button keeps the EULA open and the wallet registered.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the work the dialog posted before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(declined.isFinishing());
		assertTrue(ApplicationSettings.getInstance().isRegistered());

		// Declining again brings back the same confirmation.
		declined.decline(null);
		assertTrue(confirm.isShowing());
		// Only the positive button wipes the registration and closes the app.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(declined).getResultCode());
		assertTrue(main.isFinishing());
		assertFalse(ApplicationSettings.getInstance().isRegistered());
		waitUntil(() -> !SessionManager.getInstance().isLoggedIn());
	}

	@Test
	public void demographicAnswersWithServerChoicesAreAccepted() {
		WalletMain main = register(newLocalNumber(), "secret1");
		eula(main).accept(null);
		DemographicInfoActivity form = next(main, DemographicInfoActivity.class);
		ViewGroup fields = (ViewGroup) form.findViewById(R.id.demographicFieldContainer);
		pick((TextView) fields.getChildAt(0), "United States");
		// Region choices come from the server after a country is picked. This waits for the three
		// offered for it.
		waitUntil(() -> field("region").getEnumValues() != null && field("region").getEnumValues().size() == 3);
		pick((TextView) fields.getChildAt(1), "New York");
		((TextView) fields.getChildAt(2)).setText("10001");
		form.submitDemographicInfo(null);
		waitUntil(form::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		// The session's demographic profile is cleared once the form is sent.
		assertNull(SessionManager.getInstance().getDemographicProfile());
	}

	@Test
	public void securityAnswersAreSentAndSyncFollows() {
		WalletMain main = register(newLocalNumber(), "secret1");
		assertTrue(ApplicationSettings.getInstance().isNoSecurityAnswers());
		// Feeding a registration result to the main screen starts the security questions.
		shadowOf(main).receiveResult(new Intent(main, RegistrationFormActivity.class), Activity.RESULT_OK, null);
		SecurityQuestionsSetupActivity setup = answerSecurityQuestions(main);
		waitUntil(setup::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
		assertFalse(ApplicationSettings.getInstance().isNoSecurityAnswers());
		nextOf(main, IncomingPageActivity.class);
		// The sync after the answers brings incoming cards.
		assertTrue(CardManager.getInstance().getNumberOfIncomingCards() > 0);
	}
	@Test
	public void regionMustBeChosenAgainAfterCountryChangesBeforeSubmitting() {
		WalletMain main = register(newLocalNumber(), "secret1");
		eula(main).accept(null);
		DemographicInfoActivity form = next(main, DemographicInfoActivity.class);
		ViewGroup fields = (ViewGroup) form.findViewById(R.id.demographicFieldContainer);
		TextView region = (TextView) fields.getChildAt(1);
		pick((TextView) fields.getChildAt(0), "United States");
		waitUntil(() -> field("region").getEnumValues() != null && field("region").getEnumValues().size() == 3);
		pick(region, "New York");
		// Changing the country clears the chosen region. The field falls back to its "State or
		// region" prompt.
		pick((TextView) fields.getChildAt(0), "United Kingdom");
		waitUntil(() -> field("region").getEnumValues().get(0).getName().equals("England"));
		assertEquals("State or region", region.getText().toString());
		((TextView) fields.getChildAt(2)).setText("EH1");

		form.submitDemographicInfo(null);
		// Submitting with the region empty names that field in the error and keeps the form open.
		assertEquals(form.getString(R.string.demographic_choice_empty, "State or region"),
				((TextView) form.findViewById(R.id.error_message)).getText().toString());
		assertFalse(form.isFinishing());
	}

	@Test
	public void securityAnswersNeedTwoCharactersAndTheServersMinimumCount() {
		WalletMain main = register(newLocalNumber(), "secret1");
		shadowOf(main).receiveResult(new Intent(main, RegistrationFormActivity.class), Activity.RESULT_OK, null);
		SecurityQuestionsActivity fetch = nextOf(main, SecurityQuestionsActivity.class);
		waitUntil(fetch::isFinishing);
		SecurityQuestionsSetupActivity setup = nextOf(main, SecurityQuestionsSetupActivity.class);
		setup.getListView().performItemClick(null, 0, 0);
		SecurityQuestionAnswerActivity answer = next(setup, SecurityQuestionAnswerActivity.class);
		type(answer, R.id.answer, "x");
		answer.onOk(null);
		// A single-character answer is refused and the answer page stays open.
		assertFalse(answer.isFinishing());
		type(answer, R.id.answer, "Rex");
		answer.onOk(null);
		shadowOf(setup).receiveResult(answer.getIntent(), Activity.RESULT_OK, shadowOf(answer).getResultIntent());

		// One answer is below the server's minimum, so accept stays hidden and no answers are
		// marked as given.
		assertEquals(View.INVISIBLE, setup.findViewById(R.id.accept).getVisibility());
		assertFalse(setup.isFinishing());
		assertTrue(ApplicationSettings.getInstance().isNoSecurityAnswers());
		// Declining offers to exit the app.
		setup.findViewById(R.id.decline).performClick();
		assertEquals(setup.getString(R.string.dialog_exit_msg), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}
}
