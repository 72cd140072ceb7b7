package com.synovan.walgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.synovan.walgo.domain.Card;
import com.synovan.walgo.domain.Issuer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J26, J27, J29, J30: add a card or an offer by issuer, program, preview and on-demand form; issuer list filters. */
public class AddCardTest extends WalletTestCase {

	@Test
	public void issuerProgramPreviewFormCreatesStoredCard() {
		WalletMain main = register(newLocalNumber(), "secret1");
		main.gotoAddCards();
		SelectIssuerActivity issuers = started(SelectIssuerActivity.class);
		pick(issuers.getListView(), "City Books");
		SelectProgramActivity programs = started(SelectProgramActivity.class);
		waitUntil(() -> programs.getListView().getAdapter().getCount() > 0);
		shadowOf(programs.getListView()).performItemClick(0);
		PreviewArtifactActivity preview = started(PreviewArtifactActivity.class);
		assertEquals("City Books Reader", text(preview, R.id.title));
		preview.findViewById(R.id.createButton).performClick();
		OnDemandCardActivity form = started(OnDemandCardActivity.class);
		assertEquals("E-mail address", text(form, R.id.fieldPrompt));
		type(form, R.id.fieldText, "reader.example.com");
		form.onNext(null);
		type(form, R.id.fieldText, "1990-02-28");
		form.onNext(null);
		waitUntil(() -> form.getTask() == null);
		// The server rejects the e-mail address: the form goes back to that field alone, with the error.
		assertEquals("E-mail address", text(form, R.id.fieldPrompt));
		assertEquals("Enter an e-mail address such as name@example.com", text(form, R.id.error_message));
		type(form, R.id.fieldText, "reader@example.com");
		form.onNext(null);
		waitUntil(form::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		Card card = CardManager.getInstance().getInWalletCards().get(0);
		assertEquals("City Books Reader", card.getName());
		assertEquals(2, card.getType());
		returnResult(preview, OnDemandCardActivity.class, Activity.RESULT_OK);
		assertTrue(preview.isFinishing());
		returnResult(programs, PreviewArtifactActivity.class, Activity.RESULT_OK);
		assertTrue(programs.isFinishing());
	}

	@Test
	public void offerWithoutParentCardOffersToCreateTheCardFirst() {
		WalletMain main = register(newLocalNumber(), "secret1");
		main.gotoAddOffers();
		SelectIssuerActivity offers = started(SelectIssuerActivity.class);
		pick(offers.getListView(), "Corner Coffee");
		SelectProgramActivity programs = started(SelectProgramActivity.class);
		waitUntil(() -> programs.getListView().getAdapter().getCount() == 2);
		pick(programs.getListView(), 1); // "Half-price pastry" sorts after "Free coffee..."
		PreviewArtifactActivity preview = started(PreviewArtifactActivity.class);
		assertEquals("Half-price pastry", text(preview, R.id.title));
		preview.findViewById(R.id.createButton).performClick();
		// The offer has no fields: it is asked for at once, and the server wants its card first.
		OnDemandCardActivity offerForm = started(OnDemandCardActivity.class);
		CreateParentActivity createParent = started(CreateParentActivity.class);
		createParent.findViewById(R.id.positiveButton).performClick();
		returnResult(offerForm, CreateParentActivity.class, Activity.RESULT_OK);
		assertTrue(offerForm.isFinishing());
		OnDemandCardActivity cardForm = started(OnDemandCardActivity.class);
		answer(AlertDialog.BUTTON_NEGATIVE); // a new card: its number is generated
		assertEquals("Name on card", text(cardForm, R.id.fieldPrompt));
		type(cardForm, R.id.fieldText, "Ann Smith");
		cardForm.onNext(null);
		waitUntil(cardForm::isFinishing);
		assertNotNull(find("Corner Coffee Club", (byte) 2));
		assertNotNull(find("Half-price pastry", (byte) 4));
	}

	@Test
	public void addOfferShortcutOpensOffersWhenAddingCardsIsOff() throws Exception {
		Field props = Config.class.getDeclaredField("props");
		props.setAccessible(true);
		((Properties) props.get(null)).setProperty("tabs.doNotShowAddCardsTab", "true");
		((Properties) props.get(null)).setProperty("tabs.showAddOffersTab", "true");
		WalletMain main = register(newLocalNumber(), "secret1");
		main.gotoAddOffers();
		assertTrue(started(SelectIssuerActivity.class).getIntent().getBooleanExtra("REWARDS", false));
	}

	@Test
	public void notificationOfferIsAskedForAsNotification() {
		WalletMain main = register(newLocalNumber(), "secret1");
		main.gotoAddOffers();
		SelectIssuerActivity offers = started(SelectIssuerActivity.class);
		pick(offers.getListView(), "Metro Power");
		SelectProgramActivity programs = started(SelectProgramActivity.class);
		pick(programs.getListView(), 0);
		started(PreviewArtifactActivity.class).findViewById(R.id.createButton).performClick();
		OnDemandCardActivity form = started(OnDemandCardActivity.class);
		assertEquals(3, form.getIntent().getIntExtra(OnDemandCardActivity.ARTIFACT_TYPE_KEY, 0));
		type(form, R.id.fieldText, "12345678");
		form.onNext(null);
		type(form, R.id.fieldText, "42.50");
		form.onNext(null);
		waitUntil(form::isFinishing);
		assertNotNull(find("Electricity bill", (byte) 8));
	}

	@Test
	public void countryFilterRefetchesIssuersAndTextFilterSurvivesReload() {
		register(newLocalNumber(), "secret1");
		ActivityController<SelectIssuerActivity> controller = Robolectric.buildActivity(SelectIssuerActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SelectIssuerActivity.class)).setup();
		SelectIssuerActivity issuers = controller.get();
		ListView list = issuers.getListView();
		waitUntil(() -> list.getAdapter().getCount() == 3);
		list.setFilterText("gym");
		waitUntil(() -> list.getAdapter().getCount() == 1);

		issuers.findViewById(R.id.filterBtn).performClick();
		SetResultsFilterActivity filter = started(SetResultsFilterActivity.class);
		shadowOf(shownDialog()).clickOnItem(2); // United Kingdom
		waitUntil(() -> filter.getTask() == null);
		assertEquals("GB", ApplicationSettings.getInstance().getCountryCode());
		controller.pause().stop().restart().start().resume();
		// Only the British issuer is left, and the typed filter still applies to the new list.
		waitUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals("Fit Gym", ((Issuer) list.getAdapter().getItem(0)).getName());
		list.clearTextFilter();
		waitUntil(() -> list.getAdapter().getCount() == 1);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Waits for the list to fill, then clicks the row whose issuer has the given name. */
	static void pick(ListView list, String issuerName) {
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((Issuer) adapter.getItem(i)).getName().equals(issuerName)) {
				pick(list, i);
				return;
			}
		}
		throw new AssertionError("no issuer " + issuerName);
	}

	static void pick(ListView list, int position) {
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(position);
	}

	/** The alert dialog shown last that is still showing, or null. */
	static AlertDialog shownDialog() {
		AlertDialog shown = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
				shown = (AlertDialog) dialog;
			}
		}
		return shown;
	}

	static void answer(int button) {
		shownDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the given result to the activity for the last activity it started for a result. */
	static void returnResult(Activity activity, Class<? extends Activity> type, int resultCode) {
		returnResult(activity, type, resultCode, null);
	}

	static void returnResult(Activity activity, Class<? extends Activity> type, int resultCode, Intent data) {
		shadowOf(activity).receiveResult(STARTED.get(type.getName()), resultCode, data);
	}

	static Card find(String name, byte type) {
		for (Card card : CardManager.getInstance().getInWalletCards()) {
			if (card.getName().equals(name) && card.getType() == type) {
				return card;
			}
		}
		return null;
	}

	/**
	 * Adds a card of the issuer's first program through the add-card screens, answering "new card"
	 * when asked and filling the fields with the values.
	 */
	static Card addCard(WalletMain main, String issuerName, String... values) {
		main.gotoAddCards();
		SelectIssuerActivity issuers = started(SelectIssuerActivity.class);
		pick(issuers.getListView(), issuerName);
		SelectProgramActivity programs = started(SelectProgramActivity.class);
		waitUntil(() -> programs.getListView().getAdapter().getCount() > 0);
		pick(programs.getListView(), 0);
		PreviewArtifactActivity preview = started(PreviewArtifactActivity.class);
		preview.findViewById(R.id.createButton).performClick();
		OnDemandCardActivity form = started(OnDemandCardActivity.class);
		if (shownDialog() != null) {
			answer(AlertDialog.BUTTON_NEGATIVE);
		}
		for (String value : values) {
			type(form, R.id.fieldText, value);
			form.onNext(null);
		}
		waitUntil(form::isFinishing);
		return CardManager.getInstance().getInWalletCards().get(CardManager.getInstance().getInWalletCards().size() - 1);
	}

	private static final Map<String, Intent> STARTED = new HashMap<String, Intent>();

	/** Waits for the app to start an activity of the given type and builds it; others started meanwhile are dropped. */
	static <T extends Activity> T started(Class<T> type) {
		Intent[] found = new Intent[1];
		waitUntil(() -> {
			Intent intent;
			while (found[0] == null && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				STARTED.put(intent.getComponent().getClassName(), intent);
				if (intent.getComponent().getClassName().equals(type.getName())) {
					found[0] = intent;
				}
			}
			return found[0] != null;
		});
		return launch(type, found[0]);
	}
}
